import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The lane chase (level 1: triggers 100 and 102 at the start, lanes at y 112, 160, 208 px, an
 * obstacle in lane 1 at x 700, trigger 111 at x 960 sends a chaser), the rope scene (level 2:
 * trigger 104 at the start, the middle rope at x 424, the side ropes at 344 and 504, hanging from
 * y 128; on the shaft floor the window 114 at column 27, the partner at 24 and trigger 106 at
 * columns 28-30) and the arena (level 3: trigger 115 at column 12, trigger 106 at columns 35-37).
 */
public class LaneRopeTest {
    /**
     * Counts every actor of the kind, dying ones included, so a spark or explosion that is still
     * fading is counted.
     */
    private static int count(int kind) {
        int n = 0;
        for (int i = 0; i < GameWorld.actorCount; i++) if (GameWorld.actors[i].unitType == kind) n++;
        return n;
    }

    /** Ticks until a chaser (kind 90) is out of its hidden place, at most n ticks; null if none. */
    private static Actor chaser(int n) {
        // Ticks before it looks, so at least one tick always runs, even when a chaser is already
        // out.
        for (int i = 0; i < n; i++) {
            Game.tick(1);
            for (int k = 0; k < GameWorld.actorCount; k++) {
                Actor a = GameWorld.actors[k];
                // A chaser counts as out only when both flag bits 0x100 and 0x200 are clear.
                if (a.unitType == 90 && (a.flags & 0x300) == 0) return a;
            }
        }
        return null;
    }

    /** Level 1, the lane chase, played afresh with full hit points. */
    private static void startChase() throws Exception {
        Game.start();
        Game.level(1);
        // Full hit points, so the crash and the chase cannot end the round before the assertions.
        Actor.hitPoints = 200;
    }

    @Test(timeout = 30000)
    public void ridesTheLanesCrashesAndWrecksAChaser() throws Exception {
        startChase();
        Game.tick(1);
        Actor v = GameWorld.mainActor;
        assertNotNull(v);
        // Trigger 102 hid the player and started the vehicle in lane 0; the player rides along.
        assertEquals(0, v.flags & 0x200);
        // Flag 0x100 is the player's hidden bit, the same bit that is set when the death pit hides
        // the player.
        assertTrue((GameWorld.player.flags & 0x100) != 0);
        // Trigger 100 made it the player a boarding rider marks.
        assertTrue(GameWorld.playerActor == GameWorld.player);
        // Positions are in 1/1024 px, so lane 0 at 112 px is 114688.
        assertEquals(112 << 10, v.posY);
        assertEquals(3, GameWorld.barrierCount);
        // A two-tick DOWN moves the vehicle one lane, and the 8 ticks that follow let it settle 48
        // px lower, at 160 px.
        Game.hold(Game.DOWN, 2);
        Game.tick(8);
        assertEquals(160 << 10, v.posY);
        // The hidden player is carried at the vehicle's x.
        assertEquals(v.posX, GameWorld.player.posX);
        // The obstacle ahead in lane 1: a crash costs the vehicle 50 hit points, throws a spark and
        // shakes the view.
        int hp = Actor.secondaryHp;
        int sparks = count(15);
        // Stops on the first change of the vehicle's hit points, so a second crash would show up
        // as a loss other than 50.
        for (int i = 0; i < 150 && Actor.secondaryHp == hp; i++) Game.tick(1);
        assertEquals(hp - 50, Actor.secondaryHp);
        assertTrue(count(15) > sparks);
        assertTrue(GameWorld.effects.offsetX != 0);
        // Trigger 111 sends a chaser; run into an obstacle, it is wrecked: it explodes and is parked.
        Actor chaser = chaser(200);
        assertNotNull(chaser);
        // It comes from behind or ahead, off screen; it collides only once in view.
        for (int i = 0; i < 200 && (chaser.posX < GameWorld.cameraX + (32 << 10) || chaser.posX > GameWorld.cameraX + (200 << 10)); i++) {
            Game.tick(1);
        }
        // Takes the obstacle (kind 91) farthest right. The level must hold at least one, or rock
        // stays null.
        Actor rock = null;
        for (int k = 0; k < GameWorld.actorCount; k++) {
            Actor a = GameWorld.actors[k];
            if (a.unitType == 91 && (rock == null || a.posX > rock.posX)) rock = a;
        }
        // Puts the obstacle 12 px ahead of the chaser in its lane, so the next ticks run it into
        // it.
        rock.posX = chaser.posX + (12 << 10);
        rock.posY = chaser.posY;
        int blasts = count(18);
        // Bit 0x100 set is the parked chaser. stats[0] 3 is its wrecked state, and an explosion
        // (kind 18) is added.
        for (int i = 0; i < 30 && (chaser.flags & 0x100) == 0; i++) Game.tick(1);
        assertTrue((chaser.flags & 0x100) != 0);
        assertEquals(3, chaser.stats[0]);
        assertTrue(count(18) > blasts);
    }

    @Test(timeout = 30000)
    public void aChaserWaitsForAFreeRider() throws Exception {
        startChase();
        Game.tick(1);
        Actor rider = null;
        // Keeps the last kind-50 actor, which is the level's one rider.
        for (int k = 0; k < GameWorld.actorCount; k++) if (GameWorld.actors[k].unitType == 50) rider = GameWorld.actors[k];
        // the level's one rider is taken: trigger 111 sends no chaser
        rider.setFlag(0x800);
        assertNull(chaser(400));
        rider.flags &= ~0x800;
        // Once the rider is free, the chaser must appear within two ticks.
        Actor chaser = chaser(2);
        assertNotNull(chaser);
        // stats[5] holds the rider's index into GameWorld.actors.
        assertSame(rider, GameWorld.actors[chaser.stats[5]]);
    }

    @Test(timeout = 30000)
    public void strikesAnEnemyOffItsRopeAndDescends() throws Exception {
        Game.start();
        Game.level(2);
        Actor.hitPoints = 200;
        Actor p = GameWorld.player;
        // Trigger 104: the player runs to the middle rope and takes it (state 81).
        for (int i = 0; i < 80 && Actor.currentState != 81; i++) Game.tick(1);
        assertEquals(81, Actor.currentState);
        // The player is exactly at the middle rope's x of 424 px.
        assertEquals(424 << 10, p.posX);
        assertTrue(Actor.onMiddleRope);
        // The enemy of the right rope, level with the player: RIGHT strikes it off the rope.
        Actor enemy = Actor.rightRopeEnemy;
        // Puts the right rope's enemy on its rope (504 px) at the player's height, so the strike
        // can reach him.
        enemy.posX = 504 << 10;
        enemy.posY = p.posY;
        Game.hold(Game.RIGHT, 1);
        // stats[0] 36 is the enemy's struck-off state, and animation 70 goes with it.
        for (int i = 0; i < 20 && enemy.stats[0] != 36; i++) Game.tick(1);
        assertEquals(36, enemy.stats[0]);
        assertEquals(70, enemy.currentAnim);
        // DOWN slides down the rope to its foot, then the player drops to the shaft floor (row 35).
        Game.tick(10);
        int y = p.posY;
        // DOWN stays pressed through the slide and is released only after the player leaves the
        // rope.
        GameWorld.instance.keyPressed(Game.DOWN);
        Game.tick(20);
        assertEquals(82, Actor.currentState);
        assertTrue(p.posY > y);
        for (int i = 0; i < 250 && Actor.onMiddleRope; i++) Game.tick(1);
        GameWorld.instance.keyReleased(Game.DOWN);
        Game.tick(30);
        assertTrue(!Actor.onMiddleRope);
        // Row 35 is the shaft floor.
        assertEquals(35, Game.row(p));
        assertEquals(0, Actor.currentState);
    }

    @Test(timeout = 30000)
    public void theLaneChaseEndsIntoTheRopeScene() throws Exception {
        startChase();
        // The vehicle just before trigger 106 (x 3040): the won round's transition, then level 2.
        GameWorld.mainActor.posX = 3000 << 10;
        // The vehicle is put at 3000 px, 40 px short of trigger 106 at 3040. Actor.lives is the
        // transition counter, and 0 after the load means it ran out.
        for (int i = 0; i < 60 && GameWorld.currentLevel == 1; i++) Game.tick(1);
        assertEquals(2, GameWorld.currentLevel);
        assertEquals(0, Actor.lives);
    }

    /** Puts the player standing on the floor row (row) of column col of the level loaded. */
    private static void stand(int col, int row) {
        Actor p = GameWorld.player;
        // Puts the player at the middle of the column and 15 px into the row, where the feet rest
        // on the floor. Column 27 gives 27*16384+8192 = 450560.
        p.posX = (col << 14) + 8192;
        p.posY = (row << 14) + (15 << 10);
        // Setting the state to -1 first means enterState(0) never starts from the state the player
        // was in, for example 81 on the rope.
        Actor.currentState = -1;
        p.enterState(0);
    }

    @Test(timeout = 30000)
    public void theRopeSceneIsWonThenTheArenaThenTheFirstLevel() throws Exception {
        Game.start();
        Game.level(2);
        Actor.hitPoints = 200;
        // Down the shaft, the player walks right on its floor into trigger 106: level 3 follows.
        stand(27, 35);
        // Column 27 is the window's column, and trigger 106 lies at columns 28-30 just to the
        // right.
        Game.press(Game.RIGHT);
        for (int i = 0; i < 80 && GameWorld.currentLevel == 2; i++) Game.tick(1);
        Game.release(Game.RIGHT);
        assertEquals(3, GameWorld.currentLevel);
        // Level 3 starts the player at column 2.
        assertEquals(2, Game.col(GameWorld.player));
        // Past the arena, into its trigger 106: after the last level, the first.
        stand(33, 14);
        // Column 33 is two columns before the arena's trigger 106 at 35.
        Game.press(Game.RIGHT);
        for (int i = 0; i < 80 && GameWorld.currentLevel == 3; i++) Game.tick(1);
        Game.release(Game.RIGHT);
        assertEquals(0, GameWorld.currentLevel);
        // After level 3 comes level 0, which starts the player at column 5.
        assertEquals(5, Game.col(GameWorld.player));
    }

    @Test(timeout = 30000)
    public void aPlayerWhoSlidesDownLateAndWalksRightLevelsUpAndWinsTheRopeScene() throws Exception {
        Game.start();
        Game.level(2);
        Actor.hitPoints = 200;
        // Actor.level is static and carries over into later tests, so the finally block puts it
        // back to 0.
        Actor.level = 1;
        try {
            // He waits on the rope till the rope enemies are near the floor, slides down and walks
            // right: the window's scene with the partner plays through, and nobody stands between
            // him and the level end.
            for (int i = 0; i < 80 && Actor.currentState != 81; i++) Game.tick(1);
            // Waits 90 ticks on the rope, so the rope enemies are near the floor before the slide.
            Game.tick(90);
            Game.press(Game.DOWN);
            for (int i = 0; i < 300 && Actor.onMiddleRope; i++) Game.tick(1);
            Game.release(Game.DOWN);
            Game.press(Game.RIGHT);
            for (int i = 0; i < 400 && GameWorld.currentLevel == 2; i++) Game.tick(1);
            Game.release(Game.RIGHT);
            assertEquals(3, GameWorld.currentLevel);
            // The window's scene raised the power level from 1 to 2 on the way.
            assertEquals(2, Actor.level);
        } finally {
            Actor.level = 0;
        }
    }

    @Test(timeout = 30000)
    public void theShaftsWindowRaisesThePowerAndHashTwiceSlows() throws Exception {
        Game.start();
        Game.level(2);
        Actor.level = 1;
        try {
            // the partner waits on the shaft floor with story step 4: the power level 1 goes to 2
            stand(27, 35);
            // A single tick on the window column is enough to start the scene.
            Game.tick(1);
            assertEquals(2, Actor.level);
            // At power level 2 the scene leaves an energy of 120.
            assertEquals(120, Actor.energy);
            // Actor.active is true while the scene plays. The slow power can only be started after
            // it ends.
            for (int i = 0; i < 100 && Actor.active; i++) Game.tick(1);
            assertFalse(Actor.active);
            assertEquals(0, Actor.slowTimer);
            // Two presses start the slow power.
            Game.pressPower(2);
            assertTrue(Actor.slowTimer > 0);
        } finally {
            Actor.level = 0;
        }
    }

    @Test(timeout = 30000)
    public void theArenaWithThePartnerPaysAStunAndHashThriceStuns() throws Exception {
        Game.start();
        Game.level(3);
        Actor.level = 2;
        try {
            // the partner has story step 5: at power level 2 the arena's stun scene gives energy 180
            stand(12, 14);
            // Column 12 is trigger 115, which starts the arena's stun scene.
            Game.tick(1);
            assertEquals(180, Actor.energy);
            assertTrue(Actor.stunTicks > 0);
            for (int i = 0; i < 150 && Actor.active; i++) Game.tick(1);
            assertFalse(Actor.active);
            assertEquals(0, Actor.stunTicks);
            // Three presses start the stun power.
            Game.pressPower(3);
            assertTrue(Actor.stunTicks > 0);
        } finally {
            Actor.level = 0;
        }
    }

    @Test(timeout = 30000)
    public void aGameSavedInTheLaneChaseSendsAChaserAfterTheRestore() throws Exception {
        startChase();
        // 150 ticks into the chase, the save happens before any chaser is out.
        Game.tick(150);
        GameWorld.save();
        try {
            // Another start of the game: the chase's limit of chasers out as a new process has it.
            Field spawnLimit = Actor.class.getDeclaredField("spawnLimit");
            // spawnLimit is private static. Setting it to 0 resets it the way a fresh process
            // would, so only the restore can bring back the chase's count.
            spawnLimit.setAccessible(true);
            spawnLimit.setInt(null, 0);
            assertTrue(GameWorld.restore());
            assertNotNull(chaser(400));
        } finally {
            // Deletes the save, so no other test restores this one.
            GameWorld.deleteSave();
        }
    }

    @Test(timeout = 30000)
    public void aGameSavedAtTheTopOfTheRopeScenePlaysItAfterTheRestore() throws Exception {
        Game.start();
        try {
            // Saved down on the shaft floor, the player stays there.
            Game.level(2);
            // Column 25 on row 35 is the shaft floor, left of the window at 27.
            stand(25, 35);
            Game.tick(1);
            GameWorld.save();
            assertTrue(GameWorld.restore());
            assertEquals(25, Game.col(GameWorld.player));
            assertEquals(35, Game.row(GameWorld.player));
            // Saved at the top, once trigger 104 fired: the run to the middle rope, and the rope
            // enemies come.
            Game.level(2);
            // Level 2 is reloaded at the top, and one tick lets trigger 104 fire before the save.
            Game.tick(1);
            GameWorld.save();
            assertTrue(GameWorld.restore());
            for (int i = 0; i < 80 && Actor.currentState != 81; i++) Game.tick(1);
            assertEquals(81, Actor.currentState);
            assertEquals(424 << 10, GameWorld.player.posX);
            // Bit 0x100 clear on both rope enemies means they are not hidden.
            assertEquals(0, Actor.leftRopeEnemy.flags & 0x100);
            assertEquals(0, Actor.rightRopeEnemy.flags & 0x100);
        } finally {
            GameWorld.deleteSave();
        }
    }
}
