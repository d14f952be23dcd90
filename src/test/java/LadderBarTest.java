import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Ladders (tile 2) and hang bars (tile 3) in section_climb: a ladder in column 128, rows 8-13,
 * with a platform on its right at its top (stand in row 7) and a ledge on its left halfway
 * (stand in row 10); hang bars in row 11, columns 140-150.
 */
public class LadderBarTest {
    static final int LADDER = 128;

    /** Puts the player on the ladder: standing above a ladder tile hands over to state 70. */
    private static Actor onLadder() {
        Actor p = Game.place(LADDER, 12);
        assertEquals(70, Actor.currentState);
        return p;
    }

    @Test(timeout = 20000)
    public void climbsALadderUpAndOffAtTheTop() throws Exception {
        Game.start();
        Actor p = onLadder();
        int y = p.posY;
        Game.press(Game.UP);
        Game.tick(10);
        assertEquals(72, Actor.currentState);
        assertTrue("climbed " + (y - p.posY), y - p.posY >= (12 << 10));
        Game.tick(60);
        // At the top the player stands on the ladder in state 70 while UP is held.
        assertEquals(70, Actor.currentState);
        assertEquals(7, Game.row(p));
        assertEquals((7 << 14) + (15 << 10), p.posY);
        Game.release(Game.UP);
        Game.hold(Game.RIGHT, 3);
        assertEquals(0, Actor.currentState);
        assertEquals(LADDER + 1, Game.col(p));
        assertEquals((7 << 14) + (15 << 10), p.posY);
    }

    @Test(timeout = 20000)
    public void leavesTheLadderAtTheSide() throws Exception {
        Game.start();
        Actor p = onLadder();
        Game.hold(Game.UP, 24);
        assertEquals(10, Game.row(p));
        // Left: a step aside onto the ledge (states 71, 74).
        Game.hold(Game.LEFT, 4);
        Game.tick(10);
        assertEquals(0, Actor.currentState);
        assertEquals(LADDER - 1, Game.col(p));
        assertEquals((10 << 14) + (15 << 10), p.posY);

        // Right, at the same height: nothing but air beside, so the step aside drops to the floor.
        p = onLadder();
        Game.hold(Game.UP, 24);
        // One tick back to state 70, one in 71 turning, then the step.
        Game.hold(Game.RIGHT, 4);
        assertEquals(74, Actor.currentState);
        Game.tick(40);
        assertEquals(0, Actor.currentState);
        assertEquals(LADDER + 1, Game.col(p));
        assertEquals(14, Game.row(p));
    }

    /** Walking onto the top of the ladder mounts it; without UP the player slides down and off. */
    @Test(timeout = 20000)
    public void slidesDownTheLadderOntoTheFloor() throws Exception {
        Game.start();
        Actor p = Game.place(LADDER + 2, 7);
        Game.press(Game.LEFT);
        for (int i = 0; i < 60 && Actor.currentState != 70; i++) Game.tick(1);
        Game.release(Game.LEFT);
        assertEquals(70, Actor.currentState);
        assertEquals(LADDER, Game.col(p));
        int y = p.posY;
        Game.tick(10);
        assertTrue("slid " + (p.posY - y), p.posY - y >= (14 << 10));
        Game.tick(60);
        // Off the bottom the player drops the last row and stands on the floor (not back on top).
        assertEquals(0, Actor.currentState);
        assertEquals(14, Game.row(p));
        assertEquals(LADDER, Game.col(p));
    }

    /** A jump at the foot of the ladder (tile 2 one row above the floor) catches it. */
    @Test(timeout = 20000)
    public void aJumpAtTheFootMountsTheLadder() throws Exception {
        Game.start();
        Actor p = Game.place(LADDER, 14);
        Game.press(Game.UP);
        Game.tick(30);
        Game.release(Game.UP);
        assertEquals(72, Actor.currentState);
        assertTrue(Game.row(p) < 13);
    }

    @Test(timeout = 20000)
    public void crossesTheBarsHandOverHandAndDrops() throws Exception {
        Game.start();
        Actor p = Game.place(141, 14);
        // UP (a jump) grabs the bar three rows above the feet: anim 39, then hang in state 40.
        Game.hold(Game.UP, 2);
        assertEquals(99, Actor.currentState);
        assertEquals(39, p.currentAnim);
        Game.tick(6);
        assertEquals(40, Actor.currentState);
        assertEquals(38, p.currentAnim);
        assertEquals(11, Game.row(p));
        int x = p.posX;
        Game.hold(Game.RIGHT, 32);
        assertEquals(41, Actor.currentState);
        assertTrue("moved " + (p.posX - x >> 10), p.posX - x >= (24 << 10));
        assertEquals(11 << 14, p.posY);
        Game.tick(1);
        assertEquals(40, Actor.currentState);
        x = p.posX;
        // DOWN lets go: three rows down, a short fall and a crouched landing.
        Game.hold(Game.DOWN, 2);
        Game.tick(30);
        assertEquals(0, Actor.currentState);
        assertEquals(14, Game.row(p));
        assertEquals(x, p.posX);
    }

    /** Moving past the last bar tile lets go. */
    @Test(timeout = 20000)
    public void theEndOfTheBarsLetsGo() throws Exception {
        Game.start();
        Actor p = Game.place(149, 14);
        Game.hold(Game.UP, 8);
        assertEquals(40, Actor.currentState);
        Game.hold(Game.RIGHT, 40);
        Game.tick(30);
        assertEquals(0, Actor.currentState);
        assertEquals(151, Game.col(p));
        assertEquals(14, Game.row(p));
    }
}
