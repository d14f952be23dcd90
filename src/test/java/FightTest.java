import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fights (columns 200-299 of the level): a fighter with bare hands in the room 201-219, the
 * boss in the room 281-299; and the partner, who waits at the cutscene window (436).
 */
public class FightTest {

    /** The person (kind 50) nearest column col. */
    private static Actor person(int col) {
        Actor best = null;
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a.unitType == 50 && (best == null || Math.abs(a.posX - (col << 14)) < Math.abs(best.posX - (col << 14)))) best = a;
        }
        return best;
    }

    /** A fresh level with the player standing at col, full hit points and no energy. */
    private static Actor start(int col) throws Exception {
        Game.start();
        Game.level(0);
        Actor p = Game.place(col, 14);
        Actor.hitPoints = 200;
        Actor.energy = 0;
        return p;
    }

    @Test(timeout = 30000)
    public void fireHitsAnEnemyUntilItDiesAndEachHitGivesEnergy() throws Exception {
        start(209);
        Actor enemy = person(212);
        int hp = enemy.stats[2];
        boolean hurt = false;
        for (int i = 0; i < 40 && !enemy.isDying; i++) {
            Actor.hitPoints = 200;
            Game.hold(Game.FIRE, 1);
            Game.tick(8);
            hurt |= enemy.stats[2] < hp;
        }
        assertTrue("hit", hurt);
        assertEquals("no hit points left", 0, enemy.stats[2]);
        assertTrue("died and fell", enemy.isDying);
        assertTrue("energy for the hits", Actor.energy > 0);
    }

    @Test(timeout = 30000)
    public void anEnemyHitCostsHitPointsThenTheHeroIsInvincibleAWhile() throws Exception {
        start(209);
        int i = 0;
        while (i++ < 300 && Actor.hitPoints == 200) Game.tick(1);
        int hp = Actor.hitPoints;
        assertTrue("hit by the enemy", hp == 190 || hp == 180);
        // the hit frame lasts two ticks: without the invincibility the second tick hits again
        Game.tick(4);
        assertEquals("invincible", hp, Actor.hitPoints);
    }

    @Test(timeout = 30000)
    public void aHitKnocksTheHeroDownAndHeGetsUpAgain() throws Exception {
        Actor p = start(209);
        int i = 0;
        while (i++ < 300 && Actor.currentState != 54) Game.tick(1);
        assertEquals("knocked down", 54, Actor.currentState);
        assertTrue("falling animation", p.currentAnim == 34 || p.currentAnim == 61);
        i = 0;
        while (i++ < 40 && Actor.currentState == 54) Game.tick(1);
        assertTrue("up again", i < 40);
    }

    @Test(timeout = 30000)
    public void theBossesDeathCompletesTheLevel() throws Exception {
        start(287);
        Actor boss = person(292);
        assertEquals("the boss", 4, boss.stats[1]);
        Actor[] level = GameWorld.actors;
        for (int i = 0; i < 60 && !boss.isDying; i++) {
            Actor.hitPoints = 200;
            Game.hold(Game.FIRE, 1);
            Game.tick(8);
        }
        assertTrue("the boss died", boss.isDying);
        assertSame("the level goes on a while", level, GameWorld.actors);
        Game.tick(40);
        assertTrue("the next level started", level != GameWorld.actors);
        assertTrue("the player in its start state", Actor.currentState == 0 && Actor.hitPoints == 200);
    }

    @Test(timeout = 30000)
    public void inPracticeTheBossBackInItsBoundsGoesAfterThePlayer() throws Exception {
        start(270);
        Actor boss = person(292);
        GameWorld.practiceMode = true;
        // while a scene holds the people (scriptIndex), the player is out of their sight
        Actor.scriptIndex = 0;
        try {
            // state 3: back to the patrol, which he stands in
            boss.stats[0] = 3;
            Game.tick(1);
            assertEquals("after the player", 4, boss.stats[0]);
        } finally {
            GameWorld.practiceMode = false;
            Actor.scriptIndex = -1;
        }
    }

    @Test(timeout = 30000)
    public void thePartnerFollows() throws Exception {
        Actor.level = 0;
        start(434);
        Actor partner = Actor.partnerUnit;
        assertNotNull("the partner", partner);
        assertSame("the person at 436", person(436), partner);
        try {
            // it waits at the cutscene window; after the player has thrown it there, it goes after
            // him to his new place on the right
            for (int i = 0; i < 100 && Actor.active; i++) {
                Actor.hitPoints = 200;
                Game.tick(1);
            }
            Game.place(443, 14);
            int x = partner.posX;
            int i = 0;
            while (i++ < 100 && partner.posX < x + (48 << 10)) {
                Actor.hitPoints = 200;
                Game.tick(1);
            }
            assertTrue("followed him", partner.posX >= x + (48 << 10));
            assertTrue("still up", !partner.isDying && partner.stats[2] > 0);
        } finally {
            Actor.level = 0;
            Game.level(0);
        }
    }
}
