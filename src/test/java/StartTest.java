/*
 * Boots the game, checks that it ticked, loaded a map and made a player, then that holding Right
 * for 20 ticks moves the player.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts GameMidlet in MicroEmulator's headless device, as the host does. */
public class StartTest {

    @Test(timeout = 20000)
    public void theLevelLoadsAndThePlayerWalksRight() throws Exception {
        Game.start();
        assertTrue(Game.ticked);
        assertTrue(GameWorld.mapWidth > 0);
        assertNotNull(GameWorld.player);
        Actor p = Game.place(5, 14);
        int x = p.posX;
        Game.hold(Game.RIGHT, 20);
        // Positions carry 10 fraction bits, so 8 << 10 is 8 px.
        assertTrue("moved " + (p.posX - x), p.posX > x + (8 << 10));
    }
}
