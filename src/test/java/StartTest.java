import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts GameMidlet in MicroEmulator's headless device, as the host does. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void levelLoadsAndThePlayerWalksRight() throws Exception {
        assertTrue(GameWorld.mapWidth > 0);
        assertNotNull(GameWorld.player);
        Game.waitTicks(5);
        int x = GameWorld.player.posX;
        Game.hold(-4, 20);
        assertTrue("moved " + (GameWorld.player.posX - x), GameWorld.player.posX > x + (8 << 10));
    }
}
