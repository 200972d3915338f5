/*
 * The SMS prompts through the GameHost stand-in, which answers unpaid, so each prompt stays
 * until right soft cancels it; and the paid branches, whose answer the tests set
 * through the flag the prompts read (Game.loaded), with what each grants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: a_ starts the game, and each later test builds on the money, level, weapons
 * and screen left by the test before it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromptsTest {
    /**
     * The game started by a_ and shared by every later test.
     */
    static Game game;

    /** Pays for the prompt shown now and confirms it. */
    static void pay() {
        // The flag is set just before fire so that this prompt takes the paid branch; b_ shows
        // that the branch clears it again.
        game.loaded = true;
        Phone.press(-5);
    }

    @Test
    public void a_unpaidPromptsStayUntilCancelled() {
        game = Phone.newGame();
        Phone.readText();
        // Keeps the room's enemy shots from reaching the defeat screen while the prompts are open.
        Game.player.hp = 100000;
        // Each pair is a key and the state it opens; star and 7 both open state 44, the weapons
        // prompt.
        int[][] prompts = {{Game.KEY_NUM9, 40}, {Game.KEY_POUND, 43}, {Game.KEY_STAR, 44}, {Game.KEY_NUM7, 44}};
        for (int[] p : prompts) {
            Phone.press(p[0]);
            assertEquals(p[1], Game.state);
            Phone.press(-5);
            // Neither fire nor left soft gets past an unpaid prompt.
            Phone.press(-6);
            assertEquals("unpaid, the prompt stays", p[1], Game.state);
            Phone.press(-7);
            assertEquals(6, Game.state);
        }
        // Nothing was granted: money, level and weapon are still at their starting values.
        assertEquals(100, Game.player.money);
        assertEquals(1, Game.player.level);
        assertEquals(0, Actor.variant);
    }

    @Test
    public void b_paidGoldAddsTenThousand() {
        Phone.press(Game.KEY_NUM9);
        assertTrue(Phone.screen().contains("每条短信换10000金币"));
        pay();
        assertEquals(6, Game.state);
        // The starting 100 plus 10000.
        assertEquals(10100, Game.player.money);
        assertFalse("the next prompt asks again", game.loaded);
    }

    @Test
    public void c_paidLevelUpRaisesTheLevelAndItsStats() {
        int maxHp = Game.player.maxHp;
        Phone.press(Game.KEY_POUND);
        pay();
        assertEquals(6, Game.state);
        assertEquals(2, Game.player.level);
        assertEquals(maxHp + 20, Game.player.maxHp);
    }

    @Test
    public void d_paidWeaponsUnlockSwitchingAndTheHudIconFollows() {
        Phone.press(Game.KEY_STAR);
        assertTrue(Phone.screen().contains("发送短信获得枪和弓"));
        pay();
        assertEquals(6, Game.state);
        assertEquals(1, Actor.variant);
        assertTrue(game.hasAllWeapons);
        // The weapon icon image holds three frames stacked vertically, and frame is the height of
        // one.
        int frame = Game.weaponIcons.getHeight() / 3;
        // Once all weapons are unlocked, star cycles the variant 1 to 2 to 0 and back to 1.
        for (int variant : new int[] {2, 0, 1}) {
            Phone.press(Game.KEY_STAR);
            assertEquals(6, Game.state);
            assertEquals(variant, Actor.variant);
            Phone.screen();
            // The strip is drawn at 6 - variant * frame, so variant 2 draws two frames higher and
            // shows its own frame through the strip.
            assertEquals(6 - variant * frame, Phone.weaponIconY);
        }
        Phone.press(Game.KEY_NUM7);
        assertEquals("key 7 opens nothing once unlocked", 6, Game.state);
    }

    /**
     * Sets hp to 1 and keeps walking up to the left side of the last living enemy in slot order
     * until a shot ends play.
     */
    static void beDefeated() {
        Game.player.hp = 1;
        for (int tries = 0; tries < 40 && Game.state == 6; tries++) {
            Actor enemy = null;
            for (int i = 0; i < Game.actorCount; i++) {
                // typeId 0 is the hero, so only other living actors are chosen.
                if (Game.actors[i].typeId > 0 && !Game.actors[i].dead) {
                    enemy = Game.actors[i];
                }
            }
            int[] t = Phone.tileOf(enemy);
            Phone.walkTo(t[0] - 1, t[1], false);
            Phone.frames(10);
        }
        Phone.waitFor("the defeat screen", () -> Game.state == 13);
    }

    @Test
    public void e_defeatOffersARevive() {
        beDefeated();
        Phone.press(-6);
        // Left soft revives only when paid.
        assertEquals("unpaid, the hero stays dead", 13, Game.state);
        game.loaded = true;
        Phone.press(-6);
        assertEquals(6, Game.state);
        assertFalse(Game.player.dead);
        // Shots may land between the revive and the check, so only more than half of max hp is
        // required.
        assertTrue("revived at full hp, less any shot since", Game.player.hp > Game.player.maxHp / 2);
        beDefeated();
        // Right soft on the defeat screen goes back to the title.
        Phone.press(-7);
        Phone.waitFor("the title", () -> Game.state == 2);
    }

    @Test
    public void f_unpaidContinueAfterASecondClearQuitsToTheTitle() {
        // Fire on the title opens the main menu, where startNewGame begins.
        Phone.press(-5);
        Phone.startNewGame();
        Phone.readText();
        // With deathCount at 1, the first clear of this new game brings the continue prompt (state
        // 45).
        Game.deathCount = 1;
        Phone.killEnemies();
        Phone.waitFor("the continue prompt", () -> Game.state == 45);
        Phone.press(-5);
        assertEquals(45, Game.state);
        Phone.press(-7);
        Phone.waitFor("the title", () -> Game.state == 2);
    }
}
