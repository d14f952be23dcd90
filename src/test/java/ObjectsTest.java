import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Weapons, things to carry and throw, and the objects of the level (section_fights): the gun
 * fighter in the room 241-259, the crate at 304, the item at 308, the barrel at 312, the jar at 316, the mine at 344.
 */
public class ObjectsTest {

    /** The actor of a kind nearest column col. */
    private static Actor nearest(int kind, int col) {
        Actor best = null;
        // Distance is measured from the column's left edge, col << 14, not its middle. On a tie
        // the earlier actor in the list wins.
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a.unitType == kind && (best == null || Math.abs(a.posX - (col << 14)) < Math.abs(best.posX - (col << 14)))) best = a;
        }
        return best;
    }

    /** No test leaves a weapon or a held key behind (the weapon stays over a new level). */
    @After
    public void letGo() {
        // Releases every key, because a key still held would be read by the next test's first
        // ticks.
        for (int key : new int[]{Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT, Game.FIRE}) GameWorld.instance.keyReleased(key);
        GameWorld.player.setWeapon(0, 0);
        // The weapon survives a level load, so it is cleared before level 0 is reloaded.
        Game.level(0);
    }

    private static int count(int kind) {
        int n = 0;
        // Unlike the count in LaneRopeTest, dying actors are left out, so a finished explosion
        // counts as gone.
        for (int i = 0; i < GameWorld.actorCount; i++) if (GameWorld.actors[i].unitType == kind && !GameWorld.actors[i].isDying) n++;
        return n;
    }

    /** A fresh level with the player standing at col, full hit points and bare hands. */
    private static Actor start(int col) throws Exception {
        Game.start();
        Game.level(0);
        Actor p = Game.place(col, 14);
        // Sets bare hands explicitly, because a weapon would survive from an earlier level.
        p.setWeapon(0, 0);
        Actor.hitPoints = 200;
        return p;
    }

    private static void press(int key) {
        // Press and release come before any tick, so the next tick sees exactly one press.
        GameWorld.instance.keyPressed(key);
        GameWorld.instance.keyReleased(key);
    }

    /** A crouched shot: DOWN held, then FIRE with it; true if the player crouched to shoot. */
    private static boolean crouchAndShoot() {
        GameWorld.instance.keyPressed(Game.DOWN);
        // Four ticks of DOWN crouch the player before FIRE comes.
        Game.tick(4);
        Game.hold(Game.FIRE, 1);
        GameWorld.instance.keyReleased(Game.DOWN);
        // State 57 is the crouched shot.
        boolean shooting = Actor.currentState == 57;
        // the bullet leaves on the shot's second frame
        Game.tick(3);
        return shooting;
    }

    @Test(timeout = 30000)
    public void fireBesideAGunmanTakesHisGunWhichThenShootsHim() throws Exception {
        Actor p = start(248);
        Actor enemy = nearest(50, 252);
        // walk up behind him and take the gun (FIRE within 32 px)
        GameWorld.instance.keyPressed(Game.RIGHT);
        // the grab succeeds 81 times in 101 (a roll); a missed one strikes him instead
        for (int i = 0; i < 600 && Actor.weaponClass == 0; i++) {
            // The hit points of both sides are refilled every tick, so missed grabs and his blows
            // cannot end the fight within 600 ticks.
            Actor.hitPoints = 200;
            enemy.stats[2] = 50;
            // 30 px is inside the 32 px reach of the grab.
            if (Math.abs(enemy.posX - p.posX) < 30 << 10) {
                GameWorld.instance.keyReleased(Game.RIGHT);
                press(Game.FIRE);
            } else if (Actor.currentState == 0) {
                // RIGHT is pressed again only while the player stands, in state 0.
                GameWorld.instance.keyPressed(Game.RIGHT);
            }
            Game.tick(1);
        }
        GameWorld.instance.keyReleased(Game.RIGHT);
        assertEquals("took the gun", 69, Actor.currentState);
        assertEquals("weapon class", 2, Actor.weaponClass);
        // The player gets the gunman's 12 rounds, and his stats[11] drops to 0.
        assertEquals("his ammo", 12, Actor.ammo);
        assertEquals("he has none", 0, enemy.stats[11]);
        assertEquals("the player's look with a gun", 12, p.animSet);
        // The weapon display, hud[1], takes 12 ticks to change. Animation 5 is the gun and 1 is
        // bare hands.
        Game.tick(12);
        assertEquals("the weapon display shows the gun", 5, GameWorld.hud[1].currentAnim);
        // taken at the player's x, he staggers back out of the 32 px a person keeps in front
        // (closer, his shouldBackOff holds the player still)
        assertTrue("clear of the player", Math.abs(enemy.posX - p.posX) >= 32 << 10);
        // six tiles from him, crouched: the shot spends a bullet, flies and hits him
        Game.place(Game.col(enemy) - 6, 14);
        // Sets bit 0 of the gunman's flags.
        enemy.flags |= 1;
        int hp = enemy.stats[2];
        assertTrue("crouched shot", crouchAndShoot());
        assertEquals("a bullet spent", 11, Actor.ammo);
        // Kind 60 is the bullet.
        Actor shot = nearest(60, Game.col(p));
        assertTrue("a bullet", shot != null && !shot.isDying);
        int x = shot.posX;
        Game.tick(1);
        assertTrue("it flies", shot.posX > x);
        for (int i = 0; i < 12 && !shot.isDying; i++) Game.tick(1);
        assertTrue("it hit him", enemy.stats[2] < hp);
        // standing, with nobody in reach: another bullet
        Game.place(Game.col(p), 14);
        // He is moved 150 px off, so that FIRE finds nobody in reach and shoots.
        enemy.posX = p.posX + (150 << 10);
        press(Game.FIRE);
        Game.tick(3);
        assertEquals("standing shot", 56, Actor.currentState);
        assertEquals("another bullet spent", 10, Actor.ammo);
    }

    @Test(timeout = 30000)
    public void aBulletHitsTheNearerOfTwoPeopleInItsWay() throws Exception {
        Actor p = start(246);
        // Weapon class 2 with 12 rounds.
        p.setWeapon(2, 12);
        Actor near = nearest(50, 252);
        // a person later in the level's list stands 8 px behind him
        Actor far = nearest(50, 352);
        // Both people at one height, so one bullet's line crosses them both.
        far.posY = near.posY;
        int nearHp = near.stats[2], farHp = far.stats[2];
        assertTrue("crouched shot", crouchAndShoot());
        for (int i = 0; i < 12 && near.stats[2] == nearHp && far.stats[2] == farHp; i++) {
            // Put back 8 px (8192) behind the near one on every tick, because both can move.
            far.posX = near.posX + 8192;
            Game.tick(1);
        }
        assertTrue("the nearer one is hit", near.stats[2] < nearHp);
        assertEquals("the one behind him is not", farHp, far.stats[2]);
    }

    @Test(timeout = 30000)
    public void theLastBulletDropsTheGunAndBulletsStopAtWalls() throws Exception {
        Actor p = start(244);
        // A single round, so this shot is the last one.
        p.setWeapon(2, 1);
        // Bit 0 set turns the player toward the wall at column 240, four columns to the left.
        p.flags |= 1;
        assertTrue("crouched shot", crouchAndShoot());
        assertEquals("no gun", 0, Actor.weaponClass);
        assertEquals("bare-handed look", 0, p.animSet);
        Actor shot = nearest(60, 244);
        for (int i = 0; i < 10 && !shot.isDying; i++) Game.tick(1);
        assertTrue("stopped", shot.isDying);
        // The bullet stops at or right of column 240's left edge, so it does not fly through the
        // wall.
        assertTrue("at the wall of column 240", shot.posX >= 240 << 14);
        Game.tick(12);
        assertEquals("the display shows bare hands", 1, GameWorld.hud[1].currentAnim);
    }

    @Test(timeout = 30000)
    public void upLiftsAPersonFireThrowsHimAndTheThrowKillsHim() throws Exception {
        Actor p = start(209);
        Actor enemy = nearest(50, 212);
        // 36 px ahead, close enough for UP to lift him.
        enemy.posX = p.posX + (36 << 10);
        GameWorld.instance.keyPressed(Game.UP);
        Game.tick(1);
        GameWorld.instance.keyReleased(Game.UP);
        assertEquals("lifts", 42, Actor.currentState);
        // His stats[0] is 8 while lifted and 10 once thrown.
        assertEquals("lifted", 8, enemy.stats[0]);
        for (int i = 0; i < 20 && Actor.currentState == 42; i++) Game.tick(1);
        assertEquals("holds", 43, Actor.currentState);
        assertEquals("on the player", p.posX, enemy.posX);
        press(Game.FIRE);
        Game.tick(1);
        assertEquals("throws", 44, Actor.currentState);
        assertEquals("thrown", 10, enemy.stats[0]);
        for (int i = 0; i < 30 && !enemy.isDying; i++) Game.tick(1);
        assertTrue("the throw killed him", enemy.isDying);
        assertTrue("ahead of the player", enemy.posX > p.posX);
    }

    @Test(timeout = 30000)
    public void fireTakesTheItemAndThrowsItAndItFallsAndGoes() throws Exception {
        Actor p = start(307);
        Actor item = nearest(21, 308);
        press(Game.FIRE);
        Game.tick(1);
        // The item's stats[0] is 1 held, 2 thrown and 8 when it lies blinking on the floor. After
        // that it goes.
        assertEquals("held", 1, item.stats[0]);
        assertEquals("in the hand", p.posX, item.posX);
        GameWorld.instance.keyPressed(Game.RIGHT);
        Game.tick(10);
        GameWorld.instance.keyReleased(Game.RIGHT);
        Game.tick(3);
        assertEquals("carried along", p.posX, item.posX);
        press(Game.FIRE);
        Game.tick(1);
        assertEquals("throws", 68, Actor.currentState);
        assertEquals("thrown", 2, item.stats[0]);
        int x = p.posX;
        for (int i = 0; i < 60 && item.stats[0] != 8; i++) Game.tick(1);
        assertEquals("fell to the floor and blinks", 8, item.stats[0]);
        // The throw carries the item more than 64 px from where it left the hand.
        assertTrue("far ahead", item.posX - x > 64 << 10);
        for (int i = 0; i < 20 && !item.isDying; i++) Game.tick(1);
        assertTrue("gone", item.isDying);
    }

    @Test(timeout = 30000)
    public void aThrownItemHitsAPerson() throws Exception {
        Actor p = start(307);
        Actor item = nearest(21, 308);
        press(Game.FIRE);
        Game.tick(1);
        Actor enemy = nearest(50, 352);
        // beyond 64 px: nearer, FIRE uses this item on him instead (his state 18)
        enemy.posX = p.posX + (80 << 10);
        // Within 64 px, FIRE would use the item on him instead, so he is put at 80 px.
        int hp = enemy.stats[2];
        // Setting the state to -1 before entering 0 puts the player back to a plain stand before
        // the throw.
        Actor.currentState = -1;
        p.enterState(0);
        press(Game.FIRE);
        for (int i = 0; i < 30 && enemy.stats[2] == hp; i++) Game.tick(1);
        // The thrown item costs him 30 hit points.
        assertEquals("hit by the item", hp - 30, enemy.stats[2]);
    }

    @Test(timeout = 30000)
    public void aKickSlidesTheCrateUntilItStops() throws Exception {
        start(302);
        Actor crate = nearest(10, 304);
        int x = crate.posX;
        press(Game.FIRE);
        Game.tick(1);
        // State 50 is the kick.
        assertEquals("kick", 50, Actor.currentState);
        for (int i = 0; i < 6 && crate.stats[0] != 3; i++) Game.tick(1);
        // stats[0] 3 is the crate's slide.
        assertEquals("sliding", 3, crate.stats[0]);
        for (int i = 0; i < 40 && crate.stats[0] == 3; i++) Game.tick(1);
        // 16 << 10 is one tile, 16 px.
        assertTrue("slid a tile or more", crate.posX - x >= 16 << 10);
        int stop = crate.posX;
        Game.tick(5);
        // The x is unchanged over 5 ticks, so the crate has stopped.
        assertEquals("stopped", stop, crate.posX);
    }

    @Test(timeout = 30000)
    public void aKickFromCloseByRollsTheBarrel() throws Exception {
        Actor p = start(309);
        Actor barrel = nearest(11, 312);
        // 16 px before it: FIRE kicks (tryBombard looks 16 px ahead for a barrel)
        p.posX = barrel.posX - (16 << 10);
        // Exactly 16 px before the barrel, the distance at which FIRE finds it.
        Game.tick(1);
        int x = barrel.posX;
        press(Game.FIRE);
        Game.tick(1);
        assertEquals("kick", 50, Actor.currentState);
        Game.tick(20);
        assertTrue("rolled away", barrel.posX - x >= 16 << 10);
    }

    @Test(timeout = 30000)
    public void aBrokenJarExplodesAndTheBlastHurtsWhoStandsBeside() throws Exception {
        start(314);
        Actor jar = nearest(16, 316);
        Actor enemy = nearest(50, 352);
        // beside the jar, down after a throw (state 14), so the blow finds the jar
        enemy.posX = jar.posX + (8 << 10);
        // State 14 is down after a throw, so the blow misses him and lands on the jar.
        enemy.stats[0] = 14;
        // With 120 hit points the blast's 100 leaves a countable 20.
        enemy.stats[2] = 120;
        press(Game.FIRE);
        for (int i = 0; i < 6 && !jar.isDying; i++) Game.tick(1);
        assertTrue("broken", jar.isDying);
        // Kind 18 is the explosion.
        assertEquals("an explosion", 1, count(18));
        for (int i = 0; i < 12 && enemy.stats[2] == 120; i++) Game.tick(1);
        assertEquals("the blast", 20, enemy.stats[2]);
        Game.tick(12);
        // Twelve ticks later the explosion is dying, and count() leaves it out.
        assertEquals("the explosion is over", 0, count(18));
    }

    @Test(timeout = 30000)
    public void aMineGoesOffUnderThePlayer() throws Exception {
        // Column 343 is one column before the mine, so the player's feet are at it.
        start(343);
        Actor mine = nearest(120, 344);
        Game.tick(1);
        // stats[0] 1 is the armed mine.
        assertEquals("armed", 1, mine.stats[0]);
        for (int i = 0; i < 40 && !mine.isDying; i++) Game.tick(1);
        assertTrue("went off", mine.isDying);
        for (int i = 0; i < 10 && Actor.hitPoints == 200; i++) Game.tick(1);
        // The mine's blast takes half of the 200 hit points.
        assertEquals("the blast", 100, Actor.hitPoints);
        assertFalse("knocked down", Actor.currentState == 0);
    }

    @Test(timeout = 30000)
    public void aSpentMineGoesOffOnce() throws Exception {
        start(343);
        Actor mine = nearest(120, 344);
        for (int i = 0; i < 40 && !mine.isDying; i++) Game.tick(1);
        // its blast finds the spent mine in its box
        Game.tick(30);
        assertEquals("the blasts are over", 0, count(18));
        // Hit points of 100 mean the player was hit by exactly one blast.
        assertEquals("one blast", 100, Actor.hitPoints);
    }

    @Test(timeout = 30000)
    public void aMineFarFromTheFeetStaysQuiet() throws Exception {
        // Column 338 is six columns, 96 px, from the mine, too far to arm it.
        start(338);
        Actor mine = nearest(120, 344);
        Game.tick(20);
        assertEquals("not armed", 0, mine.stats[0]);
    }
}
