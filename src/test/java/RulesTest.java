/*
 * The rules that combat rests on: damage less the target's defence with a floor of 1, a fifth of
 * it for the wrong weapon, which weapon fully hurts which enemy, kill rewards, and level-up
 * thresholds and caps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * There is no fixed order here, so each test puts back what it changes: the hero, the bag, the
 * worn ring and the weapon variant.
 */
public class RulesTest {
    static Game game;

    @BeforeClass
    public static void start() {
        game = Phone.newGame();
        Phone.readText();
        // A large hp keeps the room's enemies from ending the game while the tests run.
        Game.player.hp = 100000;
    }

    /**
     * Builds a damage effect at the target's position; the tests call its hit methods directly, so
     * the effect never enters the game.
     */
    static Effect strike(Actor target, int damage) {
        return new Effect(1, Game.player.sharpFrames[0], 1, target.posX, target.posY, 0, 0, 1, damage, (byte) 1, (byte) 1, 1);
    }

    @Test
    public void damageHasAFloorOfOneAndAWeakHitTakesAFifth() {
        // A new type-1 enemy outside the room's actor list; the assertions below show it starts at
        // 150 hp with 50 defence.
        Actor target = new Actor(1, 900);
        target.posX = 100;
        target.posY = 100;
        strike(target, 10).hitEnemy(target);
        // 10 - 50 is below 1, so the floor applies: 150 becomes 149.
        assertEquals("10 against defence 50 still takes 1", 149, target.hp);
        strike(target, 65).hitEnemyWeak(target);
        // The weak hit takes (65 - 50) / 5 = 3, so 149 becomes 146.
        assertEquals("(65 - 50) / 5", 146, target.hp);
        // With 2 hp, a full hit of 15 takes the enemy below 0.
        target.hp = 2;
        strike(target, 65).hitEnemy(target);
        assertTrue("below 0 hp the enemy dies", target.dead);
    }

    @Test
    public void eachWeaponFullyHurtsItsOwnEnemyTypes() {
        // Each pair is a variant and the hp it costs a type-1 enemy: variant 1 deals the full 65 -
        // 50 = 15, and variants 0 and 2 deal a fifth, 3.
        int[][] cases = {{1, 15}, {0, 3}, {2, 3}};
        for (int[] c : cases) {
            Actor.variant = c[0];
            Actor enemy = null;
            for (int i = 0; i < Game.actorCount; i++) {
                // Takes the last on-screen type-1 enemy in slot order, so that the game loop
                // applies the effect added below.
                if (Game.actors[i].typeId == 1 && game.isOnScreen(Game.actors[i])) {
                    enemy = Game.actors[i];
                }
            }
            int hp = enemy.hp;
            Actor target = enemy;
            game.addEffect(new Effect(0, Game.player.sharpFrames[0], 1, target.posX, target.posY, 0, 0, 1, 65,
                    (byte) 1, (byte) 1, 1));
            Phone.waitFor("the hit", () -> target.hp < hp);
            assertEquals("weapon " + c[0] + " against type 1", c[1], hp - target.hp);
        }
        // Puts back the starting weapon.
        Actor.variant = 0;
    }

    @Test
    public void killRewardsGiveMoneyOrItemsAndSayWhenTheBagIsFull() {
        // A new hero takes the rewards in place of the playing one, which the finally block
        // restores along with the bag.
        Actor hero = new Actor(0, 902);
        Actor playing = Game.player;
        Game.player = hero;
        byte[] bag = Game.itemBag.clone();
        try {
            Actor enemy = new Actor(1, 903);
            // Attack 10 gives 10 / 25 = 0 experience, so no roll can level the hero up.
            enemy.attack = 10;
            java.util.Arrays.fill(Game.itemBag, (byte) 0);
            boolean item = false;
            boolean money = false;
            // Rewards are random, so up to 5000 rolls are tried to see an item and money at least
            // once each.
            for (int i = 0; i < 5000 && !(item && money); i++) {
                hero.message = "";
                game.rollReward(enemy);
                // An item reward lands in the emptied slot 0, and the message names the
                // potionTable row that the slot's 1-based value selects.
                item |= hero.message.startsWith("得到") && Game.itemBag[0] != 0
                        && hero.message.equals("得到" + Game.potionTable[Game.itemBag[0] - 1][0]);
                money |= hero.message.equals("得到金币 1");
                java.util.Arrays.fill(Game.itemBag, (byte) 0);
            }
            assertTrue("an item lands in the bag", item);
            assertTrue("money", money);
            // Every slot taken means any item reward finds the bag full.
            java.util.Arrays.fill(Game.itemBag, (byte) 1);
            boolean full = false;
            for (int i = 0; i < 5000 && !full; i++) {
                game.rollReward(enemy);
                full = hero.message.equals("箱子已满！");
            }
            assertTrue(full);
            assertEquals("no level up at 0 experience", 1, hero.level);
        } finally {
            System.arraycopy(bag, 0, Game.itemBag, 0, bag.length);
            Game.player = playing;
        }
    }

    @Test
    public void levelsNeedFiftyExperienceEachAndStatsStopAtTheirCaps() {
        Actor hero = new Actor(0, 901);
        Actor playing = Game.player;
        Game.player = hero;
        try {
            // At level 3, 150 experience is needed; 149 falls one short.
            hero.level = 3;
            hero.exp = 149;
            assertFalse(game.levelUp(3));
            hero.exp = 150;
            // Each stat sits just below its cap: 1490 + 20 stops at 1500 and 998 stops at 1000.
            hero.maxHp = 1490;
            hero.attack = 998;
            hero.defense = 950;
            // A worn ring adds 100 defence; the cap applies to the base without it.
            Game.equipped[3] = 13;
            game.applyItemStats(12, 1);
            assertTrue(game.levelUp(3));
            assertEquals(4, hero.level);
            assertEquals(1500, hero.maxHp);
            assertEquals(1000, hero.attack);
            // The base defence ends at 955, and the worn ring's 100 is added on top.
            assertEquals(955 + 100, hero.defense);
            // The level-up refills hp to the new max.
            assertEquals(1500, hero.hp);
            // prevExp records the 150 threshold just passed.
            assertEquals(150, hero.prevExp);
        } finally {
            // Takes the ring off again for the other tests.
            Game.equipped[3] = 0;
            Game.player = playing;
        }
    }
}
