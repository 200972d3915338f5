/*
 * A new game loads room 0, the hero walks and dashes, walls block, an exit
 * taken early is refused, every second clear asks to continue, and each exit of a cleared room
 * leads to the next room's arrival tile, through all nine rooms to the end of the mission.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {
    static Game game;

    @Test
    public void a_newGameLoadsRoomZeroWithTheHeroAtItsStart() {
        game = Phone.newGame();
        assertEquals(0, game.currentRoom);
        assertArrayEquals(new int[] {1, 28}, Phone.heroTile());
        assertEquals("the hero and three enemies", 4, Game.actorCount);
        assertEquals("the briefing", 33, Game.state);
        Phone.readText();
        assertEquals(6, Game.state);
    }

    @Test
    public void b_walkingMovesTheHeroAndScrollsTheMapUntilAWallBlocks() {
        int cameraY = game.cameraY;
        Phone.walkTo(1, 5, false);
        assertArrayEquals(new int[] {1, 5}, Phone.heroTile());
        assertNotEquals("the map scrolled", cameraY, game.cameraY);
        Phone.walkTo(1, 25, false);
        assertEquals("the wall in column 29 stops the hero", 28, Phone.walkTo(29, 25, true)[0]);
    }

    @Test
    public void c_aQuickSecondTapDashesWithAShadow() {
        int x = Game.player.posX;
        Phone.hold(-3, 6);
        int walked = x - Game.player.posX;
        Phone.sleep(400);
        x = Game.player.posX;
        Phone.press(-3);
        Phone.hold(-3, 6);
        boolean shadow = false;
        for (int i = 0; i < Game.effectCount; i++) {
            shadow |= Game.effects[i] != null && Game.effects[i].image == Game.player.shadowImage;
        }
        assertTrue("a shadow effect", shadow);
        assertTrue("two steps a frame", x - Game.player.posX > walked * 3 / 2);
    }

    @Test
    public void d_leavingBeforeTheRoomIsClearedIsRefused() {
        Phone.walkTo(28, 22, false);
        Phone.walkTo(29, 22, true);
        Phone.hold(-4, 3);
        assertEquals(33, Game.state);
        assertEquals(0, game.currentRoom);
        Phone.frames(30);
        assertTrue(String.join("", Phone.screen()).contains("任务尚未完成!不能离开!"));
        Phone.readText();
        Phone.walkTo(27, 22, true);
    }

    @Test
    public void e_exitsOfClearedRoomsLeadThroughAllNineRooms() {
        // {exit col, exit row, columns first, next room, arrival col, arrival row, key into the exit}
        int[][] legs = {{29, 22, 0, 1, 13, 2, -4}, {36, 39, 1, 2, 12, 2, -2}, {17, 19, 1, 3, 1, 31, -2},
                {28, 39, 1, 4, 9, 2, -2}, {2, 19, 1, 5, 3, 38, -2}, {20, 19, 0, 6, 7, 37, -4}, {0, 19, 0, 7, 17, 4, -3},
                {4, 19, 1, 8, 11, 5, -2}};
        for (int[] leg : legs) {
            clearRoom();
            Phone.walkTo(leg[0], leg[1], leg[2] == 1);
            Phone.walkThrough(leg[6], leg[3]);
            assertArrayEquals("arrival in room " + leg[3], new int[] {leg[4], leg[5]}, Phone.heroTile());
            Phone.readText();
        }
    }

    @Test
    public void f_theLastBossEndsTheMissionAndReturnsToTheTitle() {
        Phone.killEnemies();
        Phone.waitFor("the won text", () -> Game.state == 33);
        Phone.readText();
        assertEquals(30, Game.state);
        assertTrue(Phone.screen().contains("任务完成！"));
        Phone.waitFor("the title", () -> Game.state == 2);
    }

    static int clears;

    /**
     * Kills the room's enemies and closes the won text; every second clear asks for the SMS
     * continue first, which the test pays for. Rooms 5 and 6 count no clear.
     */
    static void clearRoom() {
        boolean counts = game.currentRoom != 5 && game.currentRoom != 6;
        Phone.killEnemies();
        Phone.frames(2);
        if (counts) {
            assertEquals("clear " + (clears + 1), ++clears % 2 == 0 ? 45 : 33, Game.state);
        }
        if (Game.state == 45) {
            assertTrue(Phone.screen().contains("发送短信继续游戏"));
            game.loaded = true;
            Phone.press(-5);
        }
        Phone.readText();
        assertEquals(6, Game.state);
    }
}
