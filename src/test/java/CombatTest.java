/*
 * Attacks and combos, enemies that turn, approach and shoot, rewards and levels, and the defeat
 * and victory screens; then the rules these rest on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order runs a_ to f_ in turn, and each test goes on from the room, hero and
 * enemies that the one before it left, so renaming a test can break the ones after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Set by a_ and read by every later test; it stays null until a_ has run.
     */
    static Game game;

    /** Keeps the hero alive between the tests, as a potion would. */
    @org.junit.Before
    public void heal() {
        // Before a_ has started a game there is no hero to heal, so the first test skips this.
        if (game != null) {
            Game.player.hp = Game.player.maxHp;
        }
    }

    /**
     * Scans the slots in order and returns the first living actor of that type, or null when there
     * is none.
     */
    static Actor enemy(int type) {
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i].typeId == type && !Game.actors[i].dead) {
                return Game.actors[i];
            }
        }
        return null;
    }

    /** Walks up to the enemy's left side, turns to it and swings until a hit lands. */
    static void fightUntilHit(Actor enemy) {
        int hp = enemy.hp;
        // The loop ends as soon as the enemy's hp changes, or after 40 tries if no hit lands.
        for (int tries = 0; tries < 40 && enemy.hp == hp; tries++) {
            int[] t = Phone.tileOf(enemy);
            Phone.walkTo(t[0] - 1, t[1], false);
            // Holding right (-4) for one frame turns the hero towards the enemy standing to its
            // right, and fire (-5) then swings.
            Phone.hold(-4, 1);
            Phone.press(-5);
            Phone.frames(3);
        }
    }

    @Test
    public void a_fireSwingsTheWeaponAndHurtsAnEnemy() {
        game = Phone.newGame();
        Phone.readText();
        Actor enemy = enemy(2);
        // A large hp keeps enemy shots from ending the game while the hero closes in.
        Game.player.hp = 10000;
        fightUntilHit(enemy);
        assertTrue("the enemy lost hp", enemy.hp < enemy.maxHp);
        assertEquals("variant 0 hits type 2 fully: 65 - 55", 10, enemy.damageShown);
    }

    @Test
    public void b_fireAgainMidSwingChainsTheCombo() {
        // At the phone's 80 ms a frame, the second press can arrive while the first swing is still
        // running; the 20 ms set by Phone.start is restored before the assertion.
        Game.frameDelay = 80;
        boolean chained = false;
        for (int tries = 0; tries < 20 && !chained; tries++) {
            Phone.press(-5);
            // Player state 1 is taken as the first swing and state 2 as the chained second swing.
            if (Phone.within(3, () -> Game.player.state == 1)) {
                Phone.press(-5);
                chained = Phone.within(8, () -> Game.player.state == 2);
            }
        }
        Game.frameDelay = 20;
        assertTrue("the second swing follows the first", chained);
    }

    @Test
    public void c_enemiesTurnToTheHeroAndShootIt() {
        int hp = Game.player.hp;
        Phone.waitFor("a shot to land", () -> Game.player.hp < hp);
        // Several shots may land before the check, so only a multiple of 5 is required.
        assertEquals("each shot costs 5 hp", 0, (hp - Game.player.hp) % 5);
    }

    @Test
    public void d_aKilledEnemyPaysExperience() {
        Actor enemy = enemy(2);
        int exp = Game.player.exp;
        // With 1 hp left, the next landed hit kills the enemy.
        enemy.hp = 1;
        fightUntilHit(enemy);
        assertTrue(enemy.dead);
        // Integer division gives 90 / 25 = 3 experience.
        assertEquals("attack 90 / 25", exp + 3, Game.player.exp);
    }

    @Test
    public void e_enoughExperienceLevelsUp() {
        Actor hero = Game.player;
        int maxHp = hero.maxHp;
        // At 49, the experience from one type-1 reward reaches the 50 needed for level 2, which
        // also adds 20 max hp.
        hero.exp = 49;
        game.rollReward(enemy(1));
        assertEquals(2, hero.level);
        assertEquals(maxHp + 20, hero.maxHp);
        assertEquals("等级提升！", hero.message);
    }

    @Test
    public void f_atZeroHpTheDefeatScreenShows() {
        // At 1 hp, the first enemy shot that lands takes the hero out of play (state 6).
        Game.player.hp = 1;
        Actor enemy = enemy(1);
        for (int tries = 0; tries < 40 && Game.state == 6; tries++) {
            int[] t = Phone.tileOf(enemy);
            Phone.walkTo(t[0] - 1, t[1], false);
            Phone.frames(10);
        }
        // State 13 is the defeat screen.
        Phone.waitFor("the defeat screen", () -> Game.state == 13);
        assertTrue(Game.player.dead);
        assertTrue(Phone.screen().contains("很抱歉，你挂了"));
    }
}
