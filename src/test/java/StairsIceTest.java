import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stairs (tiles 6 and 7, states 35 up / 36 down) and ice (tile 4, states 75 slide / 76 push). */
public class StairsIceTest {

    /** Holds a key until the player is in the given state, at most n ticks. */
    private static void holdUntil(int keyCode, int state, int n) {
        // The key is released even when the state is never reached, so callers must assert the
        // state themselves.
        GameWorld.instance.keyPressed(keyCode);
        for (int i = 0; i < n && Actor.currentState != state; i++) Game.tick(1);
        GameWorld.instance.keyReleased(keyCode);
    }

    @Test(timeout = 20000)
    public void upTheStairsAndDownAt45Degrees() throws Exception {
        Game.start();
        // Tile 7 rises to the right, from column 164 to the platform in columns 168-173.
        Actor p = Game.place(162, 14);
        GameWorld.instance.keyPressed(Game.RIGHT);
        for (int i = 0; i < 20 && Actor.currentState != 35; i++) Game.tick(1);
        assertEquals(35, Actor.currentState);
        int x = p.posX, y = p.posY;
        // Twelve ticks of at least 1 px each.
        Game.tick(12);
        assertEquals(35, Actor.currentState);
        assertTrue("climbed " + (p.posX - x), p.posX - x >= 12 << 10);
        // Equal rise and run is the 45-degree slope: x grows by exactly as much as y falls.
        assertEquals(p.posX - x, y - p.posY);
        for (int i = 0; i < 60 && Actor.currentState == 35; i++) Game.tick(1);
        GameWorld.instance.keyReleased(Game.RIGHT);
        assertEquals(0, Actor.currentState);
        assertEquals(10, Game.row(p));
        assertTrue(Game.col(p) >= 168);

        // Tile 6 falls to the right, from the platform back to the floor at column 178.
        p = Game.place(172, 10);
        GameWorld.instance.keyPressed(Game.RIGHT);
        for (int i = 0; i < 20 && Actor.currentState != 36; i++) Game.tick(1);
        assertEquals(36, Actor.currentState);
        x = p.posX;
        y = p.posY;
        Game.tick(12);
        assertTrue("went down " + (p.posX - x), p.posX - x >= 12 << 10);
        // Going down, y grows by exactly as much as x.
        assertEquals(p.posX - x, p.posY - y);
        for (int i = 0; i < 60 && Actor.currentState == 36; i++) Game.tick(1);
        GameWorld.instance.keyReleased(Game.RIGHT);
        assertEquals(0, Actor.currentState);
        assertEquals(14, Game.row(p));
        assertEquals(178, Game.col(p));
    }

    @Test(timeout = 20000)
    public void slidesOnIce() throws Exception {
        Game.start();
        // Ice floor in columns 184-196: holding the key pushes (76, anim 74) up to 8 px a tick.
        Actor p = Game.place(182, 14);
        holdUntil(Game.RIGHT, 76, 20);
        assertEquals(76, Actor.currentState);
        // holdUntil let the key go, so it is pressed again. The first 3 ticks let the push reach
        // speed before measuring.
        GameWorld.instance.keyPressed(Game.RIGHT);
        Game.tick(3);
        int x = p.posX;
        Game.tick(2);
        GameWorld.instance.keyReleased(Game.RIGHT);
        assertEquals(74, p.currentAnim);
        // Two ticks at the top speed of 8 px give 16 px.
        assertEquals(16 << 10, p.posX - x);
        // Let go, the player slides on (75) and slows down, still on the ice.
        x = p.posX;
        Game.tick(1);
        assertEquals(75, Actor.currentState);
        int first = p.posX - x;
        x = p.posX;
        Game.tick(10);
        int later = p.posX - x;
        Game.tick(1);
        // This is the movement of the twelfth tick alone: the total since x, minus the first ten
        // ticks.
        int last = p.posX - x - later;
        assertTrue("slid " + first + " then " + last, first > 0 && last > 0 && last < first);
        assertEquals(75, Actor.currentState);
        Game.tick(60);
        // Sliding stops before the ice ends at column 196.
        assertTrue(Game.col(p) <= 196);
    }
}
