/*
 * The pause menu (sound, save, quit), loading the role again, NPC talk, the
 * item shop, the key-1 grid shop, the tab menu's panels and the return scroll; with the rules
 * they rest on (too little money, a full bag, half-price sales, equip bonuses on and off, a menu
 * that leaves the keys free once it has slid away).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: a_ starts the game, and each later test goes on from the screen, room, money
 * and bag that the test before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
    static Game game;

    /**
     * Right soft opens the pause menu, and each down press moves one entry before fire picks it;
     * entry 1 is sound, 2 is save and 3 is quit.
     */
    static void pauseEntry(int entry) {
        Phone.press(-7);
        assertEquals(11, Game.state);
        for (int i = 0; i < entry; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    /** Waits for the sliding panels to come to rest, when keys are taken again. */
    static void settle() {
        // Two frames let the slide start and lock input; after the unlock, eight more frames pass
        // before the next key.
        Phone.frames(2);
        Phone.waitFor("the panels to settle", () -> !Game.inputLocked);
        Phone.frames(8);
    }

    @Test
    public void a_pauseMenuSwitchesSoundSavesAndQuitsAndTheRoleLoadsAgain() {
        game = Phone.newGame();
        Phone.readText();
        // Clearing room 0 makes it the town, with only its NPCs left, and lets the hero leave it
        // later.
        Phone.killEnemies();
        Phone.waitFor("the won text", () -> Game.state == 33);
        Phone.readText();
        pauseEntry(1);
        // newGame turned the music on, and the fire in pauseEntry has already switched it off; the
        // next fire switches it back on.
        assertEquals(0, Game.soundSetting);
        assertTrue(Phone.screen().contains("声音：关"));
        Phone.press(-5);
        assertEquals(1, Game.soundSetting);
        Phone.press(-7);
        assertEquals(6, Game.state);

        // Set to values that a load can be checked against.
        Game.player.money = 5777;
        Game.itemBag[0] = 1;
        // The tile is taken before the save, so the hero's column can be compared after loading.
        int[] tile = Phone.heroTile();
        pauseEntry(2);
        Phone.waitFor("the save", () -> Game.state == 6);
        pauseEntry(3);
        Phone.waitFor("the title", () -> Game.state == 2);
        // Quitting empties the bag, so the 1 seen after the load can only come from the save.
        assertEquals("quitting empties the bag", 0, Game.itemBag[0]);
        // Fire leaves the title for the main menu, and right moves to row 1, the load entry.
        Phone.press(-5);
        Phone.press(-4);
        assertTrue(game.hasRecord);
        assertTrue(Phone.screen().contains("旧的回忆"));
        Phone.press(-5);
        // Both conditions are waited for: play state, and input free once the room has loaded.
        Phone.waitFor("the saved room", () -> Game.state == 6 && !Game.inputLocked);
        assertEquals(0, game.currentRoom);
        assertEquals(5777, Game.player.money);
        assertEquals(1, Game.itemBag[0]);
        assertEquals(tile[0], Phone.heroTile()[0]);
        // The hero and three NPCs; the enemies killed before the save do not come back.
        assertEquals("the cleared town holds three NPCs", 4, Game.actorCount);
    }

    @Test
    public void b_theShopkeeperTalksPageByPageThenOpensTheItemShop() {
        // Column 7 first, then up to row 20 beside the shopkeeper, where fire starts the talk.
        Phone.walkTo(7, 25, true);
        Phone.walkTo(7, 20, false);
        Phone.press(-5);
        assertEquals(34, Game.state);
        // The page runs for 40 frames before its text is read from the screen.
        Phone.frames(40);
        assertTrue(String.join("", Phone.screen()).contains("这里是药品补给的地方"));
        Phone.readText();
        // Closing the talk opens the item shop, state 22.
        assertEquals(22, Game.state);
        settle();
    }

    @Test
    public void c_itemShopBuysWithMoneyAndRoomAndSellsAtHalfPrice() {
        // Two presses of right move the cursor from the bag pane (0) to the shop pane (1).
        Phone.press(-4);
        Phone.press(-4);
        assertEquals("the cursor is in the shop pane", 1, Game.shopPane);
        Phone.press(-5);
        assertEquals(25, Game.state);
        // Left soft confirms the purchase in state 25.
        Phone.press(-6);
        assertEquals(22, Game.state);
        // The first item costs 500.
        assertEquals(5777 - 500, Game.player.money);
        // It lands in slot 1 because slot 0 still holds the item loaded back in a_.
        assertEquals(1, Game.itemBag[1]);

        // With 100, which is less than the 500 price, the purchase opens the shortage note, state
        // 26.
        Game.player.money = 100;
        Phone.press(-5);
        Phone.press(-6);
        assertEquals(26, Game.state);
        assertTrue(Phone.screen().contains("金钱不够！"));
        Phone.press(-5);
        assertEquals(22, Game.state);

        Game.player.money = 5000;
        byte[] bag = Game.itemBag.clone();
        // A bag with every slot taken gives the bag-full note, state 28; the bag is restored
        // afterwards.
        java.util.Arrays.fill(Game.itemBag, (byte) 1);
        Phone.press(-5);
        Phone.press(-6);
        assertEquals(28, Game.state);
        assertTrue(Phone.screen().contains("箱子已满！"));
        Phone.press(-5);
        System.arraycopy(bag, 0, Game.itemBag, 0, bag.length);

        // Three downs and a right put the shop cursor on cell 7, a cell with no item.
        for (int i = 0; i < 3; i++) {
            Phone.press(-2);
        }
        Phone.press(-4);
        assertEquals("past the seventh item", 7, Game.shopSlot);
        Phone.press(-5);
        assertEquals("an empty cell opens nothing", 22, Game.state);
        // Three ups and two lefts bring the cursor back into the bag pane on slot 1, the item just
        // bought.
        for (int i = 0; i < 3; i++) {
            Phone.press(-1);
        }
        Phone.press(-3);
        Phone.press(-3);
        assertEquals(0, Game.shopPane);
        assertEquals(1, Game.bagSlot);
        Phone.press(-5);
        assertEquals(24, Game.state);
        Phone.press(-6);
        // Selling returns half of 500: 5000 + 250 = 5250.
        assertEquals("sold for half of 500", 5250, Game.player.money);
        assertEquals(0, Game.itemBag[1]);
        // Right soft closes the shop, and play resumes once it has slid away.
        Phone.press(-7);
        Phone.waitFor("play", () -> Game.state == 6);
    }

    @Test
    public void d_gridShopSellsEquipmentForItsPrice() {
        // Key 1 opens the grid shop, state 41, and fire buys its first cell.
        Phone.press(Game.KEY_NUM1);
        assertEquals(41, Game.state);
        Phone.press(-5);
        // The first cell costs 1000: 5250 - 1000 = 4250.
        assertEquals(4250, Game.player.money);
        assertEquals(1, Game.equipBag[0]);
        assertEquals("得到琥珀项链 ", Game.player.message);
        assertTrue(Phone.screen().contains("物品购买成功"));
        // Fire closes the success note, and two rights move to another cell, which 4000 cannot pay
        // for.
        Phone.press(-5);
        Phone.press(-4);
        Phone.press(-4);
        Game.player.money = 4000;
        assertTrue(Phone.screen().contains("余额不足请返回游戏"));
        // The purchase is refused, so the money stays at 4000.
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(4000, Game.player.money);
        Phone.press(-7);
        assertEquals(6, Game.state);
    }

    /**
     * Left soft opens the tab menu (15), right moves the tab index, and fire opens that tab's
     * panel; a wait for the slide comes after each step.
     */
    static void openTab(int tab) {
        Phone.press(-6);
        assertEquals(15, Game.state);
        settle();
        while (game.tabMenu.index != tab) {
            Phone.press(-4);
        }
        Phone.press(-5);
        settle();
    }

    /**
     * The first right soft returns to the tab menu and the second returns to play.
     */
    static void closePanel() {
        Phone.press(-7);
        settle();
        Phone.press(-7);
        Phone.waitFor("play", () -> Game.state == 6);
        settle();
    }

    @Test
    public void e_tabMenuShowsStatusAndEquipsAndTakesOffWithTheLevelCheck() {
        openTab(0);
        assertEquals(16, Game.state);
        assertTrue(Phone.screen().contains("罗宾"));
        closePanel();

        // Places item 3 in the second equipment slot, next to the necklace bought in d_.
        Game.equipBag[1] = 3;
        openTab(1);
        assertEquals(17, Game.state);
        // Four downs move the cursor onto the necklace; fire then opens state 18, and left soft
        // wears it.
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        int defence = Game.player.defense;
        Phone.press(-5);
        assertEquals(18, Game.state);
        Phone.press(-6);
        assertEquals(17, Game.state);
        assertEquals(1, Game.equipped[0]);
        assertEquals("the necklace adds 50 defence", defence + 50, Game.player.defense);

        // The next cell holds item 3, which needs level 5, and the level-1 hero gets state 27.
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(-6);
        assertEquals("the gold necklace needs level 5", 27, Game.state);
        Phone.press(-5);

        // Four ups take the cursor to cell 0, the worn necklace, which fire and left soft take
        // off.
        for (int i = 0; i < 4; i++) {
            Phone.press(-1);
        }
        assertEquals(0, Game.equipCursor);
        Phone.press(-5);
        Phone.press(-6);
        assertEquals(0, Game.equipped[0]);
        assertEquals(defence, Game.player.defense);
        closePanel();
    }

    @Test
    public void f_itemPanelUsesAPotionAndTheMissionPanelShowsTheGoal() {
        // Slot 7 is filled next to the potion in slot 9, so the refilled window cell, expected to
        // be 0, can be told apart from a neighbour's item.
        Game.itemBag[7] = 2;
        Game.itemBag[9] = 1;
        // From 10 hp, the small potion's 30 gives 40.
        Game.player.hp = 10;
        openTab(2);
        assertEquals(19, Game.state);
        for (int i = 0; i < 3; i++) {
            Phone.press(-2);
        }
        assertEquals("the window scrolled a row", 1, Game.bagRow);
        Phone.press(-5);
        assertEquals(20, Game.state);
        Phone.press(-6);
        assertEquals(19, Game.state);
        assertEquals("a small potion heals 30", 40, Game.player.hp);
        assertEquals(0, Game.itemBag[9]);
        assertEquals("the window is refilled from its own row", 0, Game.itemWindow[6]);
        // Slot 7 is emptied again so that later tests see the bag as it was.
        Game.itemBag[7] = 0;
        closePanel();

        // Tab 3 is the mission panel, state 21.
        openTab(3);
        assertEquals(21, Game.state);
        assertTrue(Phone.screen().contains("任务完成！"));
        closePanel();
    }

    @Test
    public void g_theReturnScrollOpensAPortalBackToTown() {
        // Room 1's enemies cannot end the game at this hp.
        Game.player.hp = 100000;
        // The same exit out of room 0 as in the rooms test: tile (29, 22), entered by walking
        // right.
        Phone.walkTo(28, 22, false);
        Phone.walkTo(29, 22, true);
        Phone.walkThrough(-4, 1);
        Phone.readText();
        // Room 1's enemies would knock the hero about; clearing it is the second clear, paid here.
        Phone.killEnemies();
        // This clear of room 1 comes after the town clear in a_, so it is the second clear and
        // brings the continue prompt, which is paid here.
        Phone.waitFor("the continue prompt", () -> Game.state == 45);
        game.loaded = true;
        Phone.press(-5);
        Phone.readText();
        Phone.walkTo(13, 10, false);
        // Slot 0 now holds item 4, the return scroll; the item panel opens with its cursor on that
        // slot, and fire and left soft use it.
        Game.itemBag[0] = 4;
        openTab(2);
        Phone.press(-5);
        Phone.press(-6);
        closePanel();
        Actor portal = null;
        for (int i = 0; i < Game.actorCount; i++) {
            // typeId 17 is the portal the scroll opens.
            if (Game.actors[i].typeId == 17) {
                portal = Game.actors[i];
            }
        }
        // 32 pixels is two 16-pixel tiles.
        assertTrue("a portal beside the hero", portal != null && Math.abs(portal.posX - Game.player.posX) < 32);
        // Walks up into the portal (it turns to the hero and shoots it, as enemies do).
        int slot = portal.slot;
        game.keyPressed(-1);
        // Holds up for at most 100 frames, until the hero touches the portal's slot.
        boolean touched = Phone.within(100, () -> game.nearbyActorId == slot);
        game.keyReleased(-1);
        assertTrue("the hero walked into the portal", touched);
        // Fire on the touched portal goes back to town.
        Phone.press(-5);
        Phone.waitFor("town", () -> game.currentRoom == 0 && !Game.inputLocked);
        assertEquals(0, game.currentRoom);
        // The arrays are compared as strings, so a failure shows both tiles.
        assertEquals(java.util.Arrays.toString(new int[] {7, 9}), java.util.Arrays.toString(Phone.heroTile()));
    }

    @Test
    public void h_aMenuThatSlidesAwaySidewaysReleasesTheKeys() {
        // A menu built here and advanced by hand, outside the game loop, so its slide can be
        // stepped to the end.
        Menu menu = new Menu(null, null, Game.screenWidth, 0, 0, 0, -20, 0, 20, (byte) 2);
        // Finishing leads back to the current state, so the game itself does not change.
        menu.nextState = (byte) Game.state;
        // Steps the menu until it has slid in and is ready for keys.
        while (!menu.done) {
            menu.advance();
        }
        menu.handleInput(-5);
        assertTrue("confirming locks the keys", Game.inputLocked);
        // Steps it until it has slid away.
        while (!menu.finished) {
            menu.advance();
        }
        assertFalse("the keys are free once it has left", Game.inputLocked);
    }
}
