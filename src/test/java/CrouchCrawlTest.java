import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Crouch, crawl, roll and the crawl zone (tile 5), in level columns 80-119. */
public class CrouchCrawlTest {

    /** Ticks until the player is in the given state, at most max ticks; false if it never is. */
    private static boolean until(int state, int max) {
        for (int i = 0; i < max && Actor.currentState != state; i++) Game.tick(1);
        return Actor.currentState == state;
    }

    @Test(timeout = 20000)
    public void crouchCrawlAndStandUp() throws Exception {
        Game.start();
        Actor p = Game.place(82, 14);
        Game.hold(Game.DOWN, 2);
        assertEquals(15, Actor.currentState);
        assertEquals(9, p.currentAnim);
        int x = p.posX;
        Game.hold(Game.RIGHT, 20);
        assertTrue("crawled " + (p.posX - x), p.posX > x + (16 << 10));
        Game.tick(4);
        assertEquals("still crouched after letting go", 15, Actor.currentState);
        Game.hold(Game.UP, 1);
        assertEquals(17, Actor.currentState);
        assertEquals(0, p.currentAnim);
        assertTrue(until(0, 6));
    }

    @Test(timeout = 20000)
    public void theLowPassageLetsOnlyACrawlerThrough() throws Exception {
        Game.start();
        Actor p = Game.place(85, 14);
        Game.hold(Game.RIGHT, 20);
        assertTrue("walked under the ceiling", Game.col(p) < 88);
        Game.place(85, 14);
        Game.hold(Game.DOWN, 2);
        Game.hold(Game.RIGHT, 40);
        assertTrue("crawled to " + Game.col(p), Game.col(p) >= 89 && Game.col(p) <= 92);
        until(15, 6);
        Game.hold(Game.UP, 3);
        assertEquals("stood up under the ceiling", 15, Actor.currentState);
    }

    @Test(timeout = 20000)
    public void rollBothWaysAndEndCrouched() throws Exception {
        Game.start();
        Actor p = Game.place(84, 14);
        int x = p.posX;
        Game.hold('9', 1);
        assertEquals(7, Actor.currentState);
        assertEquals(11, p.currentAnim);
        assertTrue(until(15, 12));
        assertTrue("rolled " + (p.posX - x), p.posX >= x + (24 << 10));
        x = p.posX;
        Game.hold('7', 1);
        assertEquals(7, Actor.currentState);
        assertEquals(1, p.flags & 1);
        assertTrue(until(15, 12));
        assertTrue("rolled " + (p.posX - x), p.posX <= x - (24 << 10));
        // A roll ends crouched, so it can end under the low ceiling (columns 88-93).
        Game.place(86, 14);
        Game.hold('9', 1);
        assertTrue(until(15, 12));
        assertTrue(Game.col(p) >= 88);
        Game.hold(Game.UP, 3);
        assertEquals(15, Actor.currentState);
    }

    @Test(timeout = 20000)
    public void throughTheCrawlZone() throws Exception {
        Game.start();
        // In from below: up under the zone (rows 12-13, columns 100-107).
        Actor p = Game.place(101, 14);
        Game.hold(Game.UP, 1);
        assertEquals(25, p.currentAnim);
        assertTrue(until(20, 10));
        assertEquals(13, Game.row(p));
        assertEquals(5, GameWorld.tileAt(p.posX, p.posY));
        // A step moves a whole tile.
        Game.hold(Game.RIGHT, 1);
        assertEquals(102, Game.col(p));
        assertEquals(20, Actor.currentState);
        // Out the top: standing on the zone.
        Game.tick(2);
        Game.hold(Game.UP, 1);
        Game.tick(1);
        assertEquals(22, p.currentAnim);
        assertTrue(until(0, 12));
        assertEquals(11, Game.row(p));
        // In from above.
        Game.hold(Game.DOWN, 1);
        assertEquals(24, p.currentAnim);
        assertTrue(until(20, 12));
        assertEquals(13, Game.row(p));
        assertEquals(102, Game.col(p));
        // Out the bottom: a tap of down (within three ticks of the re-armed timer) drops to the floor.
        Game.tick(1);
        Game.hold(Game.DOWN, 4);
        assertEquals(23, p.currentAnim);
        assertTrue(until(0, 10));
        assertEquals(14, Game.row(p));
        assertEquals(0, p.flags & 0x400);
    }
}
