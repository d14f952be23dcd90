import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Hit points, death and the round flow, the special powers and their price (section_rounds in
 * tools/make_level.py: the platform at 362-365, the health pickup at 368, the death pit at
 * 372-374, a person at 397; the level end at 590-598).
 */
public class RoundTest {
    @Before
    public void freshLevel() throws Exception {
        Game.start();
        Game.level(0);
    }

    /** No test leaves the player dead or a round ending behind. */
    @After
    public void letGo() {
        GameWorld.instance.keyReleased(Game.RIGHT);
        // 35 is the '#' key that pressPound presses.
        GameWorld.instance.keyReleased(35);
        // hardMode is static and carries over, so it is turned off before the next test.
        GameWorld.hardMode = false;
        Game.level(0);
    }

    /** Ticks until the level is loaded afresh (a new player); true if that happened. */
    private static boolean tickUntilReload(Actor old, int n) {
        // A level load makes a new player object, and that is what this detects.
        for (int i = 0; i < n && GameWorld.player == old; i++) Game.tick(1);
        return GameWorld.player != old;
    }

    /** Places the player in the air in row r over the floor at column 368. */
    private static Actor dropFrom(int row) {
        Actor p = Game.place(368, 14);
        // Sets the feet 15 px into row r, as Game.place does for floor row 14.
        p.posY = (row << 14) + (15 << 10);
        // Setting the state to -1 before entering 0 starts the drop from a plain stand, even if a
        // hang or fall was under way.
        Actor.currentState = -1;
        p.enterState(0);
        return p;
    }

    private static Actor person() {
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i].unitType == 50) return GameWorld.actors[i];
        }
        return null;
    }

    /** How many of n ticks the actor was updated on (its animation clock moved). */
    private static int updates(Actor a, int n) throws Exception {
        // animTicks is a private byte. A change between ticks means the actor was updated on that
        // tick.
        Field clock = Actor.class.getDeclaredField("animTicks");
        clock.setAccessible(true);
        int count = 0;
        for (int i = 0; i < n; i++) {
            byte before = clock.getByte(a);
            Game.tick(1);
            if (clock.getByte(a) != before) count++;
        }
        return count;
    }

    private static void pressPound(int times) {
        // Press and release each get a tick of their own, so every press is read as a separate
        // press.
        for (int i = 0; i < times; i++) {
            GameWorld.instance.keyPressed(35);
            Game.tick(1);
            GameWorld.instance.keyReleased(35);
            Game.tick(1);
        }
    }

    @Test(timeout = 30000)
    public void dyingPlaysTheRoundAgain() throws Exception {
        Actor p = dropFrom(4);
        for (int i = 0; i < 20 && Actor.currentState != 100; i++) Game.tick(1);
        // The fall kills: state 100 plays the death (animation 28) to its held last frame.
        assertEquals(0, Actor.hitPoints);
        assertEquals(100, Actor.currentState);
        assertEquals(28, p.currentAnim);
        for (int i = 0; i < 20 && Actor.lives <= 0; i++) Game.tick(1);
        // Then the lost round's transition: 30 ticks on red, with the lost-round jingle.
        assertEquals(30, Actor.lives);
        assertEquals(0x800000, GameWorld.ambientColor);
        // autoPlay is set here only to check that the reload clears it.
        Actor.autoPlay = true;
        Game.tick(2);
        // 0x8002 is the lost-round jingle, and 0x8001 the won-round jingle.
        assertEquals(0x8002, GameWorld.soundPlayer.lastId);
        assertTrue(tickUntilReload(p, 30));
        // The same level from its start, a new player with 200 hit points, no forced run.
        p = GameWorld.player;
        assertEquals(0, GameWorld.currentLevel);
        assertEquals(5, Game.col(p));
        assertEquals(200, Actor.hitPoints);
        assertEquals(0, Actor.currentState);
        assertEquals(0, Actor.lives);
        assertEquals(0, GameWorld.ambientColor);
        assertFalse(Actor.autoPlay);
    }

    @Test(timeout = 30000)
    public void completingTheLevelLoadsTheNext() throws Exception {
        // Column 587 is three columns before the level end at 590.
        Actor p = Game.place(587, 14);
        GameWorld.hardMode = true;
        GameWorld.stageIndex = 0;
        int score = GameWorld.score;
        GameWorld.instance.keyPressed(Game.RIGHT);
        for (int i = 0; i < 30 && Actor.lives == 0; i++) Game.tick(1);
        GameWorld.instance.keyReleased(Game.RIGHT);
        // Trigger 106: the won round's transition, on grey, with its jingle.
        assertEquals(30, Actor.lives);
        assertEquals(0x222222, GameWorld.ambientColor);
        Game.tick(2);
        assertEquals(0x8001, GameWorld.soundPlayer.lastId);
        assertTrue(tickUntilReload(p, 30));
        // The next level, or after the last one the first; the hard mode's bonus for stage 0.
        boolean next = GameWorld.class.getResourceAsStream("/level1.txt") != null;
        assertEquals(next ? 1 : 0, GameWorld.currentLevel);
        assertEquals(next ? 1 : 0, GameWorld.stageIndex);
        // On hard mode, stage 0 pays a bonus of 9750, added to the score at once.
        assertEquals(9750, GameWorld.roundBonus);
        assertEquals(score + 9750, GameWorld.score);
        // shownScore has already caught up with the score, so no count-up is left.
        assertEquals(GameWorld.score, GameWorld.shownScore);
        assertEquals(200, Actor.hitPoints);
        assertEquals(0, Actor.lives);
        assertEquals(0, GameWorld.ambientColor);
    }

    @Test(timeout = 30000)
    public void slowPowerSlowsThePeopleAndIsPaidAtTheEnd() throws Exception {
        Game.place(386, 14);
        Actor person = person();
        Actor.level = 2;
        // 179 is the energy cap of power level 2.
        Actor.energy = 179;
        assertEquals(16, updates(person, 16));
        // # twice within the window: the slow power, 100 ticks, once the window has run out.
        pressPound(2);
        // The 20 ticks let the window for further presses run out, and only then does the slow
        // power start.
        Game.tick(20);
        assertTrue(Actor.slowTimer > 70);
        int n = updates(person, 64);
        // Seven to nine updates out of 64 ticks is about one update in every 8 ticks.
        assertTrue("updated " + n + " of 64 ticks", n >= 7 && n <= 9);
        assertEquals(179, Actor.energy);
        // Four ticks of presses, 20, 64 and 40 make 128 ticks, well past the power's 100.
        Game.tick(40);
        // Its price, 120, is paid when it ends; then people act every tick again.
        assertEquals(0, Actor.slowTimer);
        // The price is paid only when the power ends: 179 - 120 = 59.
        assertEquals(59, Actor.energy);
        assertEquals(16, updates(person, 16));
    }

    @Test(timeout = 30000)
    public void fallOf160PxCostsAllHitPoints() throws Exception {
        // From row 6 the fall measures 144 px (to the floor row the feet reach): it is survived.
        Actor p = dropFrom(6);
        // Each row higher adds 16 px of fall. Row 6 gives 144 px, which is survived, and row 5
        // gives 160 px, which kills.
        Game.tick(12);
        assertEquals(200, Actor.hitPoints);
        assertEquals(14, Game.row(p));
        // From row 5 it measures 160 px.
        p = dropFrom(5);
        for (int i = 0; i < 20 && Actor.currentState != 100; i++) Game.tick(1);
        assertEquals(0, Actor.hitPoints);
        assertEquals(100, Actor.currentState);
    }

    @Test(timeout = 30000)
    public void droppingOffThePlatformKills() throws Exception {
        // Off the platform's right edge the player turns and hangs; down lets go, and the drop
        // from the hang measures 160 px.
        Actor p = Game.place(365, 2);
        // Column 365 is the platform's right end, and row 2 its top.
        Game.press(Game.RIGHT);
        for (int i = 0; i < 20 && Actor.currentState != 32; i++) Game.tick(1);
        Game.release(Game.RIGHT);
        assertEquals(32, Actor.currentState);
        Game.hold(Game.DOWN, 1);
        for (int i = 0; i < 20 && Actor.currentState != 100; i++) Game.tick(1);
        assertEquals(0, Actor.hitPoints);
        assertEquals(14, Game.row(p));
    }

    @Test(timeout = 30000)
    public void theDeathPitEndsTheRound() throws Exception {
        // Over the pit: the player falls in, trigger 108 starts state 101 (animation 108).
        Actor p = Game.place(373, 14);
        // Column 373 is over the death pit at 372-374.
        for (int i = 0; i < 4 && Actor.currentState != 101; i++) Game.tick(1);
        assertEquals(101, Actor.currentState);
        assertEquals(108, p.currentAnim);
        int y = p.posY;
        Game.tick(8);
        // The player sinks 3 px (3072) a tick, so 8 ticks move 24 px.
        assertEquals(y + 8 * 3072, p.posY);
        // 48 px down the hit points are gone, the player is hidden and everything else stops.
        Game.tick(10);
        assertEquals(0, Actor.hitPoints);
        assertTrue((p.flags & 0x100) != 0);
        // Bit 0x200 on the other actors is the stop that the pit's end sets.
        assertTrue((person().flags & 0x200) != 0);
        Game.tick(1);
        assertEquals(100, Actor.currentState);
        assertTrue(tickUntilReload(p, 60));
        assertEquals(200, Actor.hitPoints);
    }

    @Test(timeout = 30000)
    public void energyIsCappedByThePowerLevel() throws Exception {
        Game.place(386, 14);
        Method add = Actor.class.getDeclaredMethod("addEnergy", int.class);
        add.setAccessible(true);
        // Energy caps for power levels 0 to 3.
        int[] caps = {59, 119, 179, 180};
        for (int level = 0; level < 4; level++) {
            Actor.level = level;
            // Each level starts 10 below its cap. +4 keeps it at 6 below, and +30 is clamped to
            // the cap. At level 1: 109 + 4 = 113, then 119.
            Actor.energy = caps[level] - 10;
            add.invoke(null, 4);
            assertEquals(caps[level] - 6, Actor.energy);
            add.invoke(null, 30);
            assertEquals(caps[level], Actor.energy);
        }
        // Below 60 no power can be paid: # starts nothing.
        Actor.level = 0;
        // 59 is one short of the freeze's price of 60.
        Actor.energy = 59;
        pressPound(1);
        Game.tick(20);
        assertEquals(0, Actor.freezeTimer);
        assertEquals(59, Actor.energy);
        // At 60 one press freezes for 150 ticks and costs 60 when it ends.
        Actor.energy = 60;
        pressPound(1);
        Game.tick(20);
        assertTrue(Actor.freezeTimer > 120);
        // Paying for the freeze is deferred, so the energy is still 60 while it runs.
        assertEquals(60, Actor.energy);
        // With the 20 ticks already run, 150 more ticks end the 150-tick freeze, and paying 60
        // leaves 0.
        Game.tick(150);
        assertEquals(0, Actor.freezeTimer);
        assertEquals(0, Actor.energy);
    }

    @Test(timeout = 30000)
    public void healthPickupRefills() throws Exception {
        // Two columns before the health pickup at 368. Sixteen ticks of walking right reach it.
        Game.place(366, 14);
        Actor.hitPoints = 50;
        Game.hold(Game.RIGHT, 16);
        assertEquals(200, Actor.hitPoints);
    }
}
