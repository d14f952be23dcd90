import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ending scene with the searchlight (level columns 520-589, see section_ending in
 * tools/make_level.py), and saving and restoring the game.
 */
public class EndingSaveTest {

    private final java.util.Random random = GameWorld.random;

    @Before
    public void noSave() throws Exception {
        Game.start();
        GameWorld.deleteSave();
    }

    /** No save, and the level afresh: no scene running for the tests that follow. */
    @After
    public void fresh() {
        GameWorld.instance.keyReleased(Game.RIGHT);
        GameWorld.instance.keyReleased(Game.DOWN);
        GameWorld.random = random;
        GameWorld.deleteSave();
        Game.level(0);
    }

    /** The level afresh (no scene running) with the player at (col, 14) and full hit points. */
    private static Actor start(int col) {
        // The scene's counters are statics that outlive a scene: two ticks of a scene with the
        // player behind the wall at 527 zero them (a tick the player is covered does).
        Game.level(0);
        Game.place(527, 14);
        Actor.triggerEnding();
        Game.tick(2);
        Game.level(0);
        Actor p = Game.place(col, 14);
        Actor.hitPoints = 200;
        return p;
    }

    /** The first level actor of the kind whose x is in the column. */
    private static Actor at(int kind, int col) {
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a.unitType == kind && a.posX >> 14 == col) return a;
        }
        return null;
    }

    /** Ticks until the hit points drop (at most n ticks); the number of ticks it took, or -1. */
    private static int ticksToHit(int n) {
        int hp = Actor.hitPoints;
        for (int i = 1; i <= n; i++) {
            Game.tick(1);
            if (Actor.hitPoints != hp) return i;
        }
        return -1;
    }

    @Test(timeout = 30000)
    public void theTriggerStartsTheSearchlightWhichFindsAnExposedPlayer() throws Exception {
        Game.start();
        start(520);
        assertFalse(Actor.endingSceneActive);
        Game.hold(Game.RIGHT, 14);
        assertTrue("the scene started at column 522", Actor.endingSceneActive);
        Actor marker = Actor.searchlightMarker;
        assertNotNull(marker);
        assertEquals(96, marker.unitType);
        assertEquals("the marker shows", 0, marker.flags & 0x300);
        // It comes over the player and costs 25 hit points after 16 ticks in its light, again
        // and again.
        int first = ticksToHit(60);
        assertTrue("hit after " + first, first > 16);
        assertEquals(175, Actor.hitPoints);
        assertTrue("the marker on the player", GameWorld.player.getBounds()[0] <= marker.posX
                && marker.posX <= GameWorld.player.getBounds()[2]);
        assertEquals(16, ticksToHit(40));
        assertEquals(150, Actor.hitPoints);
    }

    @Test(timeout = 30000)
    public void theCrosshairTurnsRedOnThePlayer() throws Exception {
        Game.start();
        start(522);
        Actor.triggerEnding();
        Image image = Image.createImage(240, 320);
        int[] pixel = new int[1];
        for (int i = 0; i < 12; i++) {
            Game.tick(1);
            Actor m = Actor.searchlightMarker;
            for (int k = 0; k < 4; k++) Actor.refreshDrawOrder();
            GameWorld.instance.paint(image.getGraphics());
            image.getRGB(pixel, 0, 1, (m.posX - GameWorld.cameraX >> 10) + 5, (m.posY - GameWorld.cameraY >> 10) + 8, 1, 1);
        }
        assertEquals("red, over the player", 0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test(timeout = 30000)
    public void aWallInFrontHidesAStandingPlayer() throws Exception {
        Game.start();
        Actor p = start(527);
        Actor.triggerEnding();
        // The wall counts as cover from its first update in the scene on.
        Game.tick(1);
        Actor.hitPoints = 200;
        assertEquals("no hit behind the wall", -1, ticksToHit(120));
        // Out in the open the light finds it.
        p.posX = (531 << 14) + 8192;
        assertTrue(ticksToHit(80) > 0);
    }

    @Test(timeout = 30000)
    public void cratesHideACrouchingPlayerTillTheLightBreaksThem() throws Exception {
        Game.start();
        start(534);
        Game.hold(Game.DOWN, 2);
        assertEquals(15, Actor.currentState);
        GameWorld.random = new java.util.Random(5);
        Actor.triggerEnding();
        Actor crate = at(97, 534);
        int hit = ticksToHit(300);
        assertTrue("no hit while the crate stood", hit > 22);
        assertTrue("the light broke the crate in front", crate.isDying);
    }

    @Test(timeout = 30000)
    public void aPlayerWhoWaitsBehindEachWallCrossesTheLight() throws Exception {
        Game.start();
        Actor p = start(527);
        Actor.triggerEnding();
        // From wall to wall, and past the light's end at 587.
        for (int col : new int[]{537, 545, 553, 561, 569, 577, 583, 588}) {
            // Behind the wall till the light's sweep is 100 px or more to the left, then on.
            Game.tick(20);
            for (int i = 0; i < 400 && Actor.searchlightMarker.posX > p.posX - (100 << 10); i++) Game.tick(1);
            Game.press(Game.RIGHT);
            while (Game.col(p) < col && GameWorld.player == p) Game.tick(1);
            Game.release(Game.RIGHT);
        }
        assertTrue("in one life", GameWorld.player == p && Actor.hitPoints > 0);
        assertFalse("the light is out", Actor.endingSceneActive);
    }

    @Test(timeout = 30000)
    public void aDeathInTheLightPlaysTheLevelAgain() throws Exception {
        Game.start();
        Actor p = start(522);
        Actor.triggerEnding();
        Actor.hitPoints = 25;
        // The light goes on over the dead player until the round is over and the level loads.
        for (int i = 0; i < 400 && GameWorld.player == p; i++) Game.tick(1);
        assertTrue("the level loaded", GameWorld.player != p);
        assertEquals(0, GameWorld.currentLevel);
    }

    @Test(timeout = 30000)
    public void theLightGoesOutAtTheEndOfTheSection() throws Exception {
        Game.start();
        Actor p = start(585);
        Actor.triggerEnding();
        Game.tick(2);
        Game.hold(Game.RIGHT, 16);
        assertTrue("past column 587", Game.col(p) >= 587);
        assertFalse(Actor.endingSceneActive);
        assertEquals("the marker hidden", 0x300, Actor.searchlightMarker.flags & 0x300);
        // A lost round plays the level afresh with the light off until the trigger.
        Actor.triggerEnding();
        Game.level(0);
        assertFalse(Actor.endingSceneActive);
    }

    @Test(timeout = 30000)
    public void aSaveGivesBackThePlayerAndACrate() throws Exception {
        Game.start();
        Actor p = start(530);
        Actor.energy = 120;
        Actor.level = 2;
        Actor crate = at(97, 533);
        crate.flags |= 0x300;
        crate.stats[1] = 7;
        int x = p.posX;
        GameWorld.save();

        // Another start of the game: the level afresh, the player at its start.
        GameWorld.currentLevel = 0;
        Game.level(0);
        Actor.energy = 0;
        Actor.level = 0;
        assertTrue(GameWorld.restore());
        p = GameWorld.player;
        assertEquals(0, GameWorld.currentLevel);
        assertEquals(x >> 10, p.posX >> 10);
        assertEquals(14, Game.row(p));
        assertEquals(200, Actor.hitPoints);
        assertEquals(120, Actor.energy);
        assertEquals(2, Actor.level);
        crate = at(97, 533);
        assertEquals(0x300, crate.flags & 0x300);
        assertEquals(7, crate.stats[1]);
        assertEquals("the untouched crate beside it", -1, at(97, 534).stats[1]);
        GameWorld.deleteSave();
        assertFalse("nothing to restore", GameWorld.restore());
    }

    @Test(timeout = 30000)
    public void aRestoredGamePlaysOnIntoTheLaneChase() throws Exception {
        Game.start();
        Game.level(0);
        // Trigger 100 at the start fires, then the game is saved.
        Game.tick(1);
        GameWorld.save();
        // Another start of the game: none of what the trigger set is there.
        GameWorld.playerActor = null;
        GameWorld.cornerIcon = null;
        assertTrue(GameWorld.restore());
        assertNotNull("the trigger's icon", GameWorld.cornerIcon);
        Game.place(588, 14);
        Game.hold(Game.RIGHT, 10);
        for (int i = 0; i < 100 && GameWorld.currentLevel == 0; i++) Game.tick(1);
        assertEquals(1, GameWorld.currentLevel);
        Actor.hitPoints = 200;
        // The chaser's rider boards (about 240 ticks in).
        Game.tick(300);
    }

    @Test(timeout = 30000)
    public void aSaveInTheSceneGoesOnWithTheSearchlight() throws Exception {
        Game.start();
        start(522);
        Actor.triggerEnding();
        Game.tick(10);
        int mx = Actor.searchlightMarker.posX >> 10;
        int my = Actor.searchlightMarker.posY >> 10;
        GameWorld.save();
        Game.level(0);
        assertFalse(Actor.endingSceneActive);
        assertTrue(GameWorld.restore());
        assertTrue("the scene goes on", Actor.endingSceneActive);
        Actor marker = Actor.searchlightMarker;
        assertEquals(0, marker.flags & 0x300);
        // The searchlight's record keeps the marker in pixels, and it comes back where it was.
        assertEquals(mx, marker.posX >> 10);
        assertEquals(my, marker.posY >> 10);
        Actor.hitPoints = 200;
        assertTrue(ticksToHit(60) > 0);
    }
}
