import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Scripted sequences, hint boxes, the cutscene window, the arena, the chase on foot and the reset
 * (columns 400-519, see section_scripts in tools/make_level.py).
 */
public class ScriptTest {
    /**
     * Static game state carries over between tests. Keys are let go and any reset request is
     * dropped before level 0 is loaded again, so no test starts with a key still held.
     */
    @After
    public void freshLevel() {
        GameWorld.instance.keyReleased(Game.UP);
        GameWorld.instance.keyReleased(Game.RIGHT);
        GameWorld.resetRequested = false;
        Game.level(0);
    }

    /** The first actor of the kind in the section (column 400 on). */
    private static Actor find(int kind) {
        // This returns null when no actor of the kind stands at column 400 or beyond. posX >> 14
        // is the tile column, since one 16 px tile is 16 << 10.
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a.unitType == kind && a.posX >> 14 >= 400) return a;
        }
        return null;
    }

    /** The colour of a pixel of the screen as painted now. */
    private static int pixel(int x, int y) {
        // The image is 240x300, the size of the screen the tests measure against. It is painted
        // afresh on every call, so it shows the state after the last tick.
        Image img = Image.createImage(240, 300);
        GameWorld.instance.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether the colour shows within 12 px of screen point (x, y). */
    private static boolean shows(int colour, int x, int y) {
        Image img = Image.createImage(240, 300);
        GameWorld.instance.paint(img.getGraphics());
        int[] rgb = new int[24 * 24];
        // The 24x24 square must lie wholly inside the 240x300 image, or getRGB throws. That means
        // x must be 12-228 and y 12-288.
        img.getRGB(rgb, 0, 24, x - 12, y - 12, 24, 24);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) return true;
        }
        return false;
    }

    private static int px(int col) {
        // This gives the centre of a column in sub-pixels: 8192 is 8 px << 10. For example,
        // px(407) = 407 * 16384 + 8192.
        return (col << 14) + 8192;
    }

    @Test(timeout = 30000)
    public void scriptRunsToItsEndAndReleasesItsUnit() throws Exception {
        Game.start();
        Game.level(0);
        Actor script = find(107);
        Actor a = find(50);
        // This relies on the level giving B to F the five ids that follow A's.
        Actor b = Actor.findUnitById(a.uniqueId + 1);
        Actor c = Actor.findUnitById(a.uniqueId + 2);
        Actor d = Actor.findUnitById(a.uniqueId + 3);
        Actor e = Actor.findUnitById(a.uniqueId + 4);
        Actor f = Actor.findUnitById(a.uniqueId + 5);
        // Standing in column 403 starts the script, and the first step runs on tick 1 + 3.
        Actor p = Game.place(403, 12);
        assertEquals(0, Actor.scriptIndex);
        // the letterbox comes in over 3 ticks, then step n of the script runs on tick n + 1
        Game.tick(9);
        assertEquals(3, Actor.currentRow);          // the letterbox is in, over the floor
        assertEquals(0, pixel(120, 236));
        assertEquals(102, Actor.currentState);      // opcode 5: the player looks on
        assertEquals(101, p.currentAnim);
        assertEquals(3, a.stats[0]);                // opcode 0: A walks to column 407
        assertEquals(px(407), a.stats[5]);
        assertEquals(20, GameWorld.soundPlayer.lastId);     // opcode 2: runEvents
        assertEquals(1, b.flags & 1);               // opcode 13: B turned
        assertEquals(87, b.stats[0]);               // opcode 7
        Game.tick(4);
        assertEquals(90, b.stats[0]);               // opcode 8
        assertEquals(46, b.currentAnim);
        Game.tick(4);
        assertEquals(88, b.stats[0]);               // opcode 15
        Game.tick(4);
        assertEquals(89, b.stats[0]);               // opcode 16
        Game.tick(2);
        assertTrue((b.flags & 0x800) != 0);         // opcode 14: B's trigger fired
        Game.tick(2);
        assertEquals(20, b.stats[0]);               // opcode 9: killed
        Game.tick(2);
        assertTrue(c.isDying || (c.flags & 0x300) == 0x300);   // opcode 12: removed
        assertTrue((d.flags & 0x100) != 0);         // opcode 17: hidden
        Game.tick(2);
        assertEquals(103, Actor.currentState);      // opcode 6: the player strikes E and F down
        assertEquals(85, e.stats[0]);
        assertEquals(86, f.stats[0]);
        // opcode 4: the camera panned to centre column 409
        assertEquals((409 * 16 - 120) << 10, GameWorld.cameraX);
        Game.tick(4);
        assertEquals(15, Actor.currentState);       // opcode 10
        Game.tick(4);
        assertEquals(0, Actor.currentState);        // opcode 11
        // The loop is bounded so that a script which never ends fails the assertion instead of
        // running into the timeout.
        for (int i = 0; i < 20 && Actor.scriptIndex >= 0; i++) Game.tick(1);
        assertEquals(-1, Actor.scriptIndex);
        assertTrue(script.isDying || (script.flags & 0x300) == 0x300);
        assertTrue((a.flags & 0x800) != 0);         // A is let go
        Game.tick(1);
        assertEquals(0x786450, pixel(120, 236));    // the letterbox is out
        // Once the script is done, the camera follows the player again, to within 1 px (1024) of
        // centring it.
        assertTrue(Math.abs(GameWorld.cameraX - (p.posX - (120 << 10))) < 1024);
    }

    @Test(timeout = 30000)
    public void starSkipsTheScript() throws Exception {
        Game.start();
        Game.level(0);
        Actor a = find(50);
        Actor e = Actor.findUnitById(a.uniqueId + 4);
        Game.place(403, 12);
        Game.tick(4);
        assertEquals(102, Actor.currentState);
        // 42 is the '*' key code (Canvas.KEY_STAR).
        Game.hold(42, 1);
        // every command left runs at once: A stands at its target, E is gone, the player stands
        assertEquals(px(407), a.posX);
        assertTrue(e.isDying || (e.flags & 0x300) == 0x300);
        assertEquals(0, Actor.currentState);
        for (int i = 0; i < 10 && Actor.scriptIndex >= 0; i++) Game.tick(1);
        assertEquals(-1, Actor.scriptIndex);
        assertTrue((a.flags & 0x800) != 0);
    }

    @Test(timeout = 30000)
    public void playerWalksOnAfterTheScript() throws Exception {
        Game.start();
        Game.level(0);
        Actor p = Game.place(403, 12);
        for (int i = 0; i < 60 && Actor.scriptIndex >= 0; i++) Game.tick(1);
        assertEquals(-1, Actor.scriptIndex);
        // D, hidden by opcode 17, no longer stands in the way (column 414)
        Game.hold(Game.RIGHT, 80);
        assertTrue(Game.col(p) > 414);
    }

    @Test(timeout = 30000)
    public void hintBoxShowsItsKeyUntilPressed() throws Exception {
        Game.start();
        Game.level(0);
        Actor hint = find(109);
        Game.place(425, 14);
        Game.tick(4);
        assertEquals(hint, Actor.activeHint);
        assertEquals(7, Actor.hintIcon.currentAnim);   // the UP icon
        int x = (Actor.hintIcon.posX - GameWorld.cameraX) >> 10;
        int y = ((Actor.hintIcon.posY - GameWorld.cameraY) >> 10);
        assertTrue(shows(0xFFF078, x, y));
        Game.tick(16);
        assertEquals(hint, Actor.activeHint);
        Game.hold(Game.UP, 1);
        Game.tick(15);
        assertNull(Actor.activeHint);
        assertTrue((hint.flags & 0x300) == 0x300);
        Game.tick(4);
        assertFalse(shows(0xFFF078, x, y));
    }

    @Test(timeout = 30000)
    public void windowLocksTheViewLevelsUpThePowerAndHashFreezes() throws Exception {
        Game.start();
        Game.level(0);
        // Actor.level is static, so it is zeroed first and restored in finally, whatever the
        // outcome.
        Actor.level = 0;
        try {
            Game.place(434, 14);
            assertTrue(GameWorld.arenaLocked);
            assertTrue(GameWorld.hasLevelWall);
            assertEquals(432 * 16, GameWorld.arenaLeft);
            // The arena is exactly one screen wide (240 px) from its left wall.
            assertEquals(432 * 16 + 240, GameWorld.arenaRight);
            assertEquals(1, Actor.level);
            assertEquals(60, Actor.energy);
            // The camera's left edge sits on the arena's left wall.
            assertEquals(432 * 16 << 10, GameWorld.cameraX);
            // the player throws the partner down a step ahead and can walk off; then # (one press)
            // freezes
            for (int i = 0; i < 100 && Actor.active; i++) Game.tick(1);
            assertFalse(Actor.active);
            int x = GameWorld.player.posX;
            Game.hold(Game.LEFT, 10);
            assertTrue(GameWorld.player.posX < x);
            Game.pressPower(1);
            assertTrue(Actor.freezeTimer > 0);
        } finally {
            Actor.level = 0;
        }
    }

    @Test(timeout = 30000)
    public void arenaClosesSendsFightersAndOpens() throws Exception {
        Game.start();
        Game.level(0);
        Game.place(439, 14);
        assertTrue(GameWorld.arenaLocked);
        assertEquals(432 * 16, GameWorld.arenaLeft);
        assertEquals(432 * 16 + 240, GameWorld.arenaRight);
        assertEquals(432 * 16 << 10, GameWorld.cameraX);
        // two at a time, at the walls, one a tick
        Game.tick(1);
        Actor left = Actor.leftFighter;
        Actor right = Actor.rightFighter;
        assertNotNull(left);
        assertNotNull(right);
        assertEquals(50, left.unitType);
        // (they start at the walls and may already have stepped in)
        assertTrue(Math.abs(left.posX - (432 * 16 << 10)) <= 8 << 10);
        assertTrue(Math.abs(right.posX - ((432 * 16 + 240) << 10)) <= 8 << 10);
        assertEquals(1, right.stats[1]);
        // beating one brings the next
        left.isDying = true;
        Game.tick(2);
        assertNotNull(Actor.leftFighter);
        assertTrue(Actor.leftFighter != left);
        assertTrue(GameWorld.arenaLocked);
        Actor.leftFighter.isDying = true;
        Game.tick(2);
        Actor.leftFighter.isDying = true;
        Actor.rightFighter.isDying = true;
        Game.tick(2);
        assertFalse(GameWorld.arenaLocked);
        assertNull(Actor.leftFighter);
    }

    @Test(timeout = 30000)
    public void chaseOnFootSendsAPursuerAfterAnIdlePlayer() throws Exception {
        Game.start();
        Game.level(0);
        Actor p = Game.place(460, 14);
        assertTrue(Actor.autoPlay);
        // the player runs on by itself up to the wall at column 466
        for (int i = 0; i < 40 && Actor.currentState != 0; i++) Game.tick(1);
        assertEquals(465, Game.col(p));
        assertNull(Actor.runPursuer);
        Game.tick(10);
        // The alarm sound id climbs 16, 17, 18 at intervals of 30 ticks while the player stays
        // still.
        assertEquals(16, GameWorld.soundPlayer.lastId);     // the alarm rises while it stands
        Game.tick(30);
        assertEquals(17, GameWorld.soundPlayer.lastId);
        Game.tick(30);
        assertEquals(18, GameWorld.soundPlayer.lastId);
        for (int i = 0; i < 30 && Actor.runPursuer == null; i++) Game.tick(1);
        Actor pursuer = Actor.runPursuer;
        assertNotNull(pursuer);
        assertEquals(50, pursuer.unitType);
        // The pursuer appears more than 40 px behind the player, on the same floor.
        assertTrue(pursuer.posX < p.posX - (40 << 10));
        assertEquals(p.posY, pursuer.posY);
    }

    @Test(timeout = 30000)
    public void resetEndsTheChaseAndRestartsTheRound() throws Exception {
        Game.start();
        Game.level(0);
        Actor reset = find(103);
        Game.place(460, 14);
        assertTrue(Actor.autoPlay);
        Game.place(480, 14);
        assertFalse(Actor.autoPlay);
        assertEquals(0, reset.flags & 0x800);       // re-armed
        // with a reset asked for, the round ends and starts again (the box refires while the
        // player stands in it, so the player steps out)
        Actor[] level = GameWorld.actors;
        GameWorld.resetRequested = true;
        Game.place(460, 14);
        Game.place(480, 14);
        assertFalse(Actor.autoPlay);
        assertEquals(0x222222, GameWorld.ambientColor);
        // This moves the player out of the reset box, which would otherwise fire again on every
        // tick.
        GameWorld.player.posX = px(482);
        for (int i = 0; i < 40 && GameWorld.actors == level; i++) Game.tick(1);
        assertTrue(GameWorld.actors != level);
        Game.tick(1);
        assertEquals(0, Actor.lives);
        assertFalse(Actor.autoPlay);
        assertEquals(0, GameWorld.ambientColor);
        assertEquals(-1, Actor.scriptIndex);
    }
}
