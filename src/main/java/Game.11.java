/*
 * Keeps the game canvas together with the static inventory, equipment and shop state that its
 * menus work on. loadMenu1 opens a bag: it fills a six-entry view (music or artIds) from a backing
 * array (bagData or artImages) and builds the shop list artImages2. switchMenuState then acts on
 * the confirmed choice according to state, calling equip, unequip, useItem or the buy and sell
 * branches, and refills the view afterwards. Item ids are stored 1-based so that 0 marks an empty
 * slot, and every lookup into itemConfig or consumableConfig subtracts one. Equipment bonuses go
 * on and come off in matching pairs through applyItemStats, which levelUp relies on to raise base
 * stats without the bonuses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas
  implements Runnable
{
 private String[] lines;
 public static boolean enabled = true;
 public static String forwardUrl = "http://portal.example/forward.jsp?from=kjavagame&bid=4";
 public static final String[] statLabels = { "\u91d1\u94b1", "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u751f\u547d", "\u653b\u51fb",
   "\u9632\u5fa1" };
 public static String[] extraTexts = null;
 public static final String[] confirmLabels = { "\u4f7f\u7528", "\u53d6\u6d88" };
 public static final String[] itemStatLabels = { "\u751f\u547d", "\u653b\u51fb", "\u9632\u5fa1", "\u5185\u529b\u63d0\u5347",
   "\u9700\u8981\u7b49\u7ea7" };
 public static final String[] restoreLabels = { "\u8840", "\u5185\u529b" };
 public static final byte[] indexTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
 public static byte indexPage;
 public static boolean[] achieved = new boolean[2];
 public static boolean optionFlag = false;
 // Menu state
 public static byte bagType; // Bag type
 /**
  * State that the buy and sell dialogs return to once they finish.
  */
 public static byte currentStage;
 /**
  * Screen or dialog selector read by switchMenuState: 18 confirms equipping, 20 using an item, 24
  * selling and 25 buying, while loadMenu1 sets 22 for the item bag and 23 for the equipment bag.
  */
 public static byte state;
 
 /**
  * MIDP face 0, style 1 and size 8 give the system face, bold and small; wrapText measures
  * character widths with it.
  */
 public static final Font font = Font.getFont(0, 1, 8);
 private Thread thread;
 public static int screenWidth;
 public static int screenHeight;
 public static String sep = " ";
 public static Image menuText;
 public static Image itemTitleImage;
 public static Image equipTitleImage;
 public static Image[] menuTextImages;
 public static Image[] borderImages;
 public static Player player2;
 /**
  * actors[0] supplies the position that addFloatEffect places effects around.
  */
 public static Player[] actors = new Player[200];
 public int cellWidth;
 public int cellHeight;
 public boolean ready = false;
 /**
  * Animation progress for drawOpeningFrame: tmp[0] is the current half width, tmp[1] advances
  * alongside it, and tmp[2] is the current half height.
  */
 public int[] tmp = new int[4];
 /**
  * Computed once at class initialisation as five font heights plus 26 pixels.
  */
 public static final int textWidth = Game.fontHeight * 5 + 26;
 public int currentRoom;
 public Menu menuPanel2;
 /**
  * Shop lists for the equipment bag, one row per group; loadArt2 uses row 0 while player2.type is
  * 5 or less and row 1 above that. Entries are 0-based item indices.
  */
 public static final byte[][] delayTable = { { 0, 1, 2, 5, 6, 7, 10, 13, 14 }, { 2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16 } };
 /**
  * Shop list for the item bag, as 0-based consumable indices.
  */
 public static final byte[] fixed = { 0, 1, 2, 3, 4, 5, 6, 7 };
 // Items currently equipped, one per slot
 public static byte[] equipSlots;
 /**
  * Six-entry window onto artImages shown in the equipment bag, refilled by loadMusic2.
  */
 public static byte[] artIds;
 /**
  * Equipment bag contents as 1-based item ids, with 0 marking a free slot.
  */
 public static byte[] artImages;
 /**
  * Six-entry window onto bagData shown in the item bag, refilled by loadMusic1.
  */
 public static byte[] music;
 /**
  * Item bag contents as 1-based consumable ids, with 0 marking a free slot.
  */
 public static byte[] bagData;
 /**
  * Shop entries for the open bag, stored as id plus one and padded with 0 past the end of the
  * list.
  */
 public static byte[] artImages2;
 /**
  * A cursor value below 4 points at a worn slot; higher values select a bag entry.
  */
 public static int equipCursor;
 public static int equipSelected;
 public static int equipOffset;
 /**
  * Start index of the item bag window and the absolute index of the selected item.
  */
 public static int bagOffset;
 public static int bagSelected;
 public static int confirmIndex;
 /**
  * itemRow is the bag index being sold, and backX * 2 is the window start used to refresh the view
  * after a sale or purchase.
  */
 public static int itemRow;
 public static int backX;
 /**
  * shopCursor - shopPage * 2 gives the entry of artImages2 being bought.
  */
 public static int shopCursor;
 public static int shopPage;
 /**
  * Destination room and tile written by useItem when a passage is opened.
  */
 public int targetRoom;
 public int targetX;
 public int targetY;
 
 /**
  * Spawns one Effect near actors[0] for types 1 to 7; types 8 to 10 pass the range check but match
  * no case, so nothing is added. Each offset table is read by column player2.direction - 1, so
  * direction must be 1 to 4. Rows 0 and 1 shift the start position, and rows 2 and 3 are two
  * further values handed to Effect. For example, type 1 with direction 3 starts at posX - 4 and
  * posY + 10 and passes -15 and 0.
  */
 public void addFloatEffect(int type)
  {
   int playerPlaneIndex = 0;
   if ((type <= 0) || (type > 10)) {
     return;
   }
   // detectRange, which slot-1 items raise through applyItemStats, is passed to every effect.
   int scale = player2.detectRange;
   switch (type) {
   case 1: 
     int[][] offset1 = { { 6, 6, -4, 8 }, { -2, 15, 10, 10 }, { 0, 0, -15, 15 }, 
       { -15, 15, 0, 0 } };
     addItem(new Effect(0, player2.coinImage, 1, actors[0].posX + offset1[0][(player2.direction - 1)], 
       actors[0].posY + offset1[1][(player2.direction - 1)], offset1[2][(player2.direction - 1)], offset1[3][(player2.direction - 1)], 4, scale, (byte)1, (byte)1, player2.direction));
     break;
   case 2: 
     int[][] offset2 = { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, 
       { -1, 1, 0, 0 } };
     addItem(new Effect(1, player2.sharpFrames[playerPlaneIndex], 1, actors[0].posX + offset2[0][(player2.direction - 1)], 
       actors[0].posY + offset2[1][(player2.direction - 1)], offset2[2][(player2.direction - 1)], offset2[3][(player2.direction - 1)], 1, scale, (byte)1, (byte)1, player2.direction));
     break;
   case 3: 
     int[][] offset3 = { { -2, -2, -17, 21 }, { -10, 31, 5, 5 }, { 0, 0, -1, 1 }, 
       { -1, 1, 0, 0 } };
     addItem(new Effect(2, player2.sharpFrames[1], 1, actors[0].posX + offset3[0][(player2.direction - 1)], 
       actors[0].posY + offset3[1][(player2.direction - 1)], offset3[2][(player2.direction - 1)], offset3[3][(player2.direction - 1)], 1, scale, (byte)1, (byte)1, player2.direction));
     break;
   case 4: 
     int[][] offset4 = { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -5, 5 }, 
       { -5, 5, 0, 0 } };
     addItem(new Effect(3, player2.sharpFrames[playerPlaneIndex], 1, actors[0].posX + offset4[0][(player2.direction - 1)], 
       actors[0].posY + offset4[1][(player2.direction - 1)], offset4[2][(player2.direction - 1)], offset4[3][(player2.direction - 1)], 2, scale, (byte)1, (byte)1, player2.direction));
     break;
   // Types 5 and 6 share their offsets and frame and differ only in the effect id.
   case 5: case 6:
     int[][] offset5 = { { 4, 4, -13, 8 }, { -15, 18, 15, 15 }, { 0, 0, -1, 1 }, 
       { -1, 1, 0, 0 } };
     if (type == 5) {
       addItem(new Effect(4, player2.sharpFrames[2], 1, actors[0].posX + offset5[0][(player2.direction - 1)], 
         actors[0].posY + offset5[1][(player2.direction - 1)], offset5[2][(player2.direction - 1)], offset5[3][(player2.direction - 1)], 1, scale, (byte)1, (byte)1, player2.direction));
     }
     
     if (type == 6) {
       addItem(new Effect(5, player2.sharpFrames[2], 1, actors[0].posX + offset5[0][(player2.direction - 1)], 
         actors[0].posY + offset5[1][(player2.direction - 1)], offset5[2][(player2.direction - 1)], offset5[3][(player2.direction - 1)], 1, scale, (byte)1, (byte)1, player2.direction));
     }
     break;
   case 7: 
     int[][] offset6 = { { -2, -2, -17, 21 }, { -10, 31, 5, 5 }, { 0, 0, -5, 5 }, 
       { -5, 5, 0, 0 } };
     addItem(new Effect(2, player2.sharpFrames[1], 1, actors[0].posX + offset6[0][(player2.direction - 1)], 
       actors[0].posY + offset6[1][(player2.direction - 1)], offset6[2][(player2.direction - 1)], offset6[3][(player2.direction - 1)], 2, scale, (byte)1, (byte)1, player2.direction));
     break;
   }
 }

   // Opens the item bag (0) or the equipment bag (otherwise)
   public void loadMenu1(int forward)
   {
     // Resets every page and cursor index, so the bag always opens on its first page.
     indexPage = 0;
     backX = 0;
     itemRow = 0;
     shopPage = 0;
     shopCursor = 0;
     // The item bag views bagData and offers consumables from fixed; the equipment bag views
     // artImages and offers equipment from delayTable.
     if (forward == 0) {
       music = new byte[6];
       loadMusic1(0);
       loadArt1(0);
       menuText = itemTitleImage;
       state = 22;
       bagType = 22;
     } else {
       artIds = new byte[6];
       loadMusic2(0);
       loadArt2(0);
       menuText = equipTitleImage;
       state = 23;
       bagType = 23;
     }
     menuPanel2 = new Menu(menuTextImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
     menuPanel2.update(-6);
   }
   
   /**
    * Copies six consecutive bag entries starting at selectedIndex into artIds; selectedIndex + 5
    * must lie inside artImages, or ArrayIndexOutOfBoundsException is thrown.
    */
   public void loadMusic2(int selectedIndex)
   {
     for (int i = 0; i < artIds.length; i++) {
       artIds[i] = artImages[(selectedIndex + i)];
     }
   }
   
   /**
    * Same windowing as loadMusic2, but from bagData into music.
    */
   public void loadMusic1(int selectedIndex) {
     for (int i = 0; i < music.length; i++) {
       music[i] = bagData[(selectedIndex + i)];
     }
   }
   
   /**
    * Stores each listed index plus one and pads with 0 once the list runs out. With six slots and
    * selectedIndex 4, artImages2 becomes 5, 6, 7, 8, 0, 0.
    */
   public void loadArt1(int selectedIndex)
   {
     for (int i = 0; i < artImages2.length; i++) {
       if (i + selectedIndex < fixed.length)
         artImages2[i] = ((byte)(fixed[(i + selectedIndex)] + 1));
       else
         artImages2[i] = 0;
     }
   }
   
   /**
    * The row choice follows player2.type, so a level-up past 5 changes the shop list. With row 1
    * and selectedIndex 8, the entries become 15, 16, 17 and then zeros.
    */
   public void loadArt2(int selectedIndex) {
     int type = 0;
     if (player2.type > 5) {
       type = 1;
     }
     for (int i = 0; i < artImages2.length; i++) {
       if (i + selectedIndex < delayTable[type].length)
         artImages2[i] = ((byte)(delayTable[type][(i + selectedIndex)] + 1));
       else
         artImages2[i] = 0;
     }
   }
   
   // Carries out the choice confirmed in the current menu dialog
   public void switchMenuState()
   {
     // confirmIndex 0 is the first of the confirmLabels; any other value cancels and only moves
     // state back.
     switch (state) {
     case 18: 
       if (confirmIndex == 0) {
         int result = 0;
         boolean done;
         // equip takes a window position, so equipSelected - equipOffset converts the absolute
         // selection. If either call fails, message 2 is shown and state stays at 18.
         if (equipCursor < 4) {
           done = unequip(equipCursor);
         } else {
           done = equip(equipSelected - equipOffset);
         }
         if (!done) {
           showMessage(2);
           break;
         }
         state = 17;
         break;
       }
       state = 17;
       break;
     case 20: 
       if (confirmIndex == 0) {
         // The id is read from the visible window, and the bagData slot is emptied afterwards
         // whatever kind of item it was.
         useItem(music[bagSelected - bagOffset * 3] - 1);
         bagData[bagSelected] = 0;
         loadMusic1(bagOffset);
       }
       state = 19;
       break;
     case 24: 
       // Selling returns half of the price
       if (confirmIndex == 0) {
         if (bagType == 22) {
           // Column 5 of a config row is the price, and integer division rounds down, so a price
           // of 15 returns 7.
           player2.gauge += consumableConfig[bagData[itemRow] - 1][5] / 2;
           bagData[itemRow] = 0;
           loadMusic1(backX * 2);
         } else if (bagType == 23) {
           player2.gauge += itemConfig[artImages[itemRow] - 1][5] / 2;
           artImages[itemRow] = 0;
           loadMusic2(backX * 2);
         }
       }
       state = currentStage;
       break;
     case 25: 
       if (confirmIndex == 0) {
         // 1: not enough money, 2: bag full
         int result = 0;
         int found = 0;
         // Only the first empty slot is tried, and money is checked only after one is found. A
         // full bag therefore reports result 2 even when money is also short.
         if (bagType == 22) {
           int i = 0;
           while (i < bagData.length) {
             if (bagData[i] != 0) {
               i++;
               continue;
             }
             // Money is taken only when the price is covered; otherwise the slot stays empty and
             // result becomes 1.
             if (player2.gauge >= consumableConfig[artImages2[shopCursor - shopPage * 2] - 1][5]) {
               bagData[i] = artImages2[shopCursor - shopPage * 2];
               player2.gauge -= consumableConfig[artImages2[shopCursor - shopPage * 2] - 1][5];
             } else {
               result = 1;
             }
             found = 1;
             break;
           }
           if (found != 0) {
             loadMusic1(backX * 2);
           } else {
             result = 2;
           }
         } else if (bagType == 23) {
           int i = 0;
           while (i < artImages.length) {
             if (artImages[i] != 0) {
               i++;
               continue;
             }
             if (player2.gauge >= itemConfig[artImages2[shopCursor - shopPage * 2] - 1][5]) {
               artImages[i] = artImages2[shopCursor - shopPage * 2];
               player2.gauge -= itemConfig[artImages2[shopCursor - shopPage * 2] - 1][5];
             } else {
               result = 1;
             }
             found = 1;
             break;
           }
           if (found != 0) {
             loadMusic2(backX * 2);
           } else {
             result = 2;
           }
         }
         // On failure the message is shown and state stays at 25 instead of returning to
         // currentStage.
         if (result == 1) {
           showMessage(1);
           break;
         }
         if (result == 2) {
           showMessage(3);
           break;
         }
         state = currentStage;
         break;
       }
       state = currentStage;
       break;
     default:
       break;
     }
   }

   // Moves the item in the given slot back into the equipment bag
   public boolean unequip(int slot)
   {
     int found = 0;
     int i = 0;
     while (i < artImages.length) {
       if (artImages[i] != 0) {
         i++;
         continue;
       }
       artImages[i] = equipSlots[slot];
       if (slot == 1) {
         player2.weaponStyle = 0;
       }
       found = 1;
       break;
     }
     if (found != 0) {
       applyItemStats(equipSlots[slot] - 1, -1);
       equipSlots[slot] = 0;
       loadMusic2(equipOffset);
       return true;
     }
     return false;
   }

   // Equips the listed item if the level is high enough, swapping out the one worn
   public boolean equip(int index)
   {
     // Column 0 of an itemConfig row names the slot, and column 6 is the level required, compared
     // with player2.type. index is a window position, while equipSelected is the matching
     // artImages position that is cleared or receives the old item.
     int slot = itemConfig[artIds[index] - 1][0];
     if (player2.type >= itemConfig[artIds[index] - 1][6]) {
       if (equipSlots[slot] == 0) {
         equipSlots[slot] = artIds[index];
         artImages[equipSelected] = 0;
         applyItemStats(equipSlots[slot] - 1, 1);
       } else {
         // The old bonuses come off before the new ones go on, so stats stay equal to base plus
         // worn items.
         byte old = equipSlots[slot];
         applyItemStats(equipSlots[slot] - 1, -1);
         equipSlots[slot] = artIds[index];
         artImages[equipSelected] = old;
         applyItemStats(equipSlots[slot] - 1, 1);
       }
       // In slot 1, 0-based ids 5 to 7 give weaponStyle 1 to 3; for example, the stored value 7
       // (id 6) gives style 2.
       if (slot == 1 && equipSlots[slot] - 1 >= 5 && equipSlots[slot] - 1 <= 7) {
         player2.weaponStyle = equipSlots[slot] - 1 - 4;
       }
       loadMusic2(equipOffset);
       return true;
     }
     return false;
   }

   // Adds (sign 1) or removes (sign -1) an item's bonuses
   public void applyItemStats(int item, int sign)
   {
     // Slots 0, 2 and 3 change maxHp by column 1 and defense by column 3, and slot 1 changes
     // detectRange by column 2. A call with 1 followed by one with -1 for the same item restores
     // the stats exactly, and hp is not adjusted here.
     switch (itemConfig[item][0]) {
     case 0:
     case 2:
     case 3:
       player2.maxHp += sign * itemConfig[item][1];
       player2.defense += sign * itemConfig[item][3];
       break;
     case 1:
       player2.detectRange += sign * itemConfig[item][2];
       break;
     default:
       break;
     }
   }

   public void useItem(int item)
   {
     // Kind 0 heals by column 1, kind 3 opens a passage, and all other kinds do nothing.
     switch (consumableConfig[item][0]) {
     case 0:
       heal(consumableConfig[item][1]);
       break;
     case 3:
       {
         // Converts the pixel position to a tile. Directions are tried up, down, left, then right:
         // the first one whose tile two cells away is passable gets tile 17 one cell away and a
         // target in currentRoom + 1. In room 0, or when none is passable, nothing changes.
         int col = player2.posX / cellWidth;
         int row = player2.posY / cellHeight;
         if (currentRoom > 0) {
           if (isPassable(col, row - 2)) {
             placeTile(17, 1, col, row - 1);
             targetX = col - 1;
             targetY = row - 1;
             targetRoom = currentRoom + 1;
             break;
           }
           if (isPassable(col, row + 2)) {
             placeTile(17, 1, col, row + 1);
             targetX = col;
             targetY = row + 1;
             targetRoom = currentRoom + 1;
             break;
           }
           if (isPassable(col - 2, row)) {
             placeTile(17, 1, col - 1, row);
             targetX = col - 1;
             targetY = row;
             targetRoom = currentRoom + 1;
             break;
           }
           if (isPassable(col + 2, row)) {
             placeTile(17, 1, col + 1, row);
             targetX = col + 1;
             targetY = row;
             targetRoom = currentRoom + 1;
           }
         }
         break;
       }
     default:
       break;
     }
   }

   public void heal(int amount)
   {
     // Only the upper bound is enforced; hp is capped at maxHp.
     player2.hp += amount;
     if (player2.hp > player2.maxHp) {
       player2.hp = player2.maxHp;
     }
   }

   /**
    * Uses the first empty slot and returns false when the bag is full.
    */
   public boolean addToBag(byte item)
   {
     for (int i = 0; i < bagData.length; i++) {
       if (bagData[i] == 0) {
         bagData[i] = item;
         return true;
       }
     }
     return false;
   }

   /**
    * Same search as addToBag on the equipment bag, but when the bag is full the item is dropped
    * with no result.
    */
   public void addToEquipBag(byte item)
   {
     for (int i = 0; i < artImages.length; i++) {
       if (artImages[i] == 0) {
         artImages[i] = item;
         break;
       }
     }
   }

   // Experience needed for the given level
   public int expForLevel(int level)
   {
     // Levels up to 100 need 50 per level, so level 12 needs 600. Above 100 the current exp is
     // returned, which meets the check in levelUp.
     if (level <= 100) {
       return level * 50;
     }
     return player2.exp;
   }

   public boolean levelUp(int level)
   {
     // The threshold comes from the current level, player2.type; the level argument only decides
     // whether base stats grow. Each call raises at most one level.
     player2.nextExp = expForLevel(player2.type);
     if (player2.exp < player2.nextExp) {
       return false;
     }
     player2.type++;
     // Take the equipment bonuses off while raising the base stats
     byte[] saved = new byte[4];
     for (int i = 0; i < 4; i++) {
       saved[i] = equipSlots[i];
       if (equipSlots[i] > 0) {
         applyItemStats(equipSlots[i] - 1, -1);
       }
     }
     if (level <= 100) {
       player2.maxHp += 20;
       player2.detectRange += 5;
       player2.defense += 5;
       if (player2.maxHp > 1500) {
         player2.maxHp = 1500;
       }
       if (player2.detectRange > 1000) {
         player2.detectRange = 1000;
       }
       if (player2.defense > 1000) {
         player2.defense = 1000;
       }
       // hp is refilled to the base maxHp before worn hp bonuses are added back, so it can end
       // below the full total.
       if (player2.hp < player2.maxHp) {
         player2.hp = player2.maxHp;
       }
     }
     for (int i = 0; i < 4; i++) {
       if (saved[i] > 0) {
         applyItemStats(saved[i] - 1, 1);
       }
     }
     // Going from level 12 to 13 sets both nextExp, computed before the increment, and prevExp to
     // 600.
     player2.prevExp = expForLevel(player2.type - 1);
     return true;
   }

   // Draws a frame that grows step by step until it reaches the given half size
   public void drawOpeningFrame(Graphics g, int halfWidth, int halfHeight, int centerX, int centerY)
   {
     int unusedX = 0;
     int unusedY = 0;
     int x = centerX;
     int y = centerY;
     // Each call draws one frame: the half width grows by 12 until it equals halfWidth, and only
     // then does the half height grow by 12. With halfWidth 30, the width goes 12, 24, then 36
     // clamped to 30, and the height starts growing on the following call. tmp is never reset
     // here, so it must be zero when an opening starts.
     if (tmp[0] != halfWidth) {
       tmp[0] += 12;
       tmp[1] += 24;
     }
     if (tmp[0] == halfWidth) {
       tmp[2] += 12;
     }
     if (tmp[0] > halfWidth) {
       tmp[0] = halfWidth;
     }
     if (tmp[2] > halfHeight) {
       tmp[2] = halfHeight;
     }
     if (tmp[2] == halfHeight) {
       ready = true;
     }
     // Fills the inside first, then clips to each edge strip in turn so the 22-pixel tiles of
     // menuTextImages[1] and the 18-pixel tiles of menuTextImages[2] appear only within the
     // current frame.
     g.setClip(x - menuTextImages[1].getWidth() / 2 - tmp[0] + 5, y - tmp[2] - 5, 22 + tmp[0] * 2 - 10,
       tmp[2] * 2 + 10);
     g.setColor(15850399);
     g.fillRect(0, 0, screenWidth, screenHeight);
     g.setClip(x - menuTextImages[1].getWidth() / 2 - tmp[0], y - 9 - tmp[2], 22 + tmp[0] * 2, 9);
     for (int i = 0; i < 8; i++) {
       g.drawImage(menuTextImages[1], 0 + i * 22, y - 9 - tmp[2], 20);
     }
     g.setClip(x - menuTextImages[1].getWidth() / 2 - tmp[0], y + tmp[2], 22 + tmp[0] * 2, 9);
     for (int i = 0; i < 8; i++) {
       g.drawImage(menuTextImages[1], 0 + i * 22, y - 9 + tmp[2], 20);
     }
     g.setClip(x - menuTextImages[1].getWidth() / 2 - tmp[0], y - tmp[2], 11, tmp[2] * 2);
     for (int i = 0; i < 12; i++) {
       g.drawImage(menuTextImages[2], x - menuTextImages[1].getWidth() / 2 - tmp[0], 0 + i * 18, 20);
     }
     g.setClip(x - menuTextImages[1].getWidth() / 2 + 11 + tmp[0], y - tmp[2], 11, tmp[2] * 2);
     for (int i = 0; i < 12; i++) {
       g.drawImage(menuTextImages[2], x - menuTextImages[1].getWidth() / 2 + tmp[0], 0 + i * 18, 20);
     }
     // Corner pieces are drawn only once the frame is fully open.
     if (ready) {
       g.setClip(x - menuTextImages[1].getWidth() / 2 - tmp[0], y - tmp[2] - 9, 24, 24);
       g.drawImage(menuTextImages[0], x - menuTextImages[1].getWidth() / 2 - tmp[0], y - tmp[2] - 9, 20);
       g.setClip(x - menuTextImages[1].getWidth() / 2 - tmp[0], y + tmp[2] - 15, 24, 24);
       g.drawImage(menuTextImages[0], x - menuTextImages[1].getWidth() / 2 - tmp[0], y + tmp[2] - 15 - menuTextImages[0].getWidth() / 2,
         20);
       g.setClip(x - menuTextImages[1].getWidth() / 2 - tmp[0] + 22 + tmp[0] * 2 - 24, y + tmp[2] - 15, 24, 24);
       g.drawImage(menuTextImages[0],
         x - menuTextImages[1].getWidth() / 2 - tmp[0] + 22 + tmp[0] * 2 - 24 - menuTextImages[0].getWidth() / 2,
         y + tmp[2] - 15 - menuTextImages[0].getWidth() / 2, 20);
       g.setClip(x - menuTextImages[1].getWidth() / 2 - tmp[0] + 22 + tmp[0] * 2 - 24, y - tmp[2] - 9, 24, 24);
       g.drawImage(menuTextImages[0],
         x - menuTextImages[1].getWidth() / 2 - tmp[0] + 22 + tmp[0] * 2 - 24 - menuTextImages[0].getWidth() / 2, y - tmp[2] - 9,
         20);
     }
   }

   // Draws a box from 16x16 border tiles, clamped to the screen size
   public void drawBorderBox(Graphics g, int x, int y, int width, int height)
   {
     // Width is clamped to 32 through screenWidth and height to 16 through screenHeight, and only
     // whole 16-pixel tiles are drawn. A width of 50 draws top tiles at x, x + 16 and x + 32 and
     // puts the right edge at x + 34.
     int w = width;
     int h = height;
     if (w < 32) {
       w = 32;
     } else if (w > screenWidth) {
       w = screenWidth;
     }
     if (h <= 16) {
       h = 16;
     } else if (h > screenHeight) {
       h = screenHeight;
     }
     for (int i = 0; i < w / 16; i++) {
       g.drawImage(borderImages[1], x + 16 * i, y, 20);
       // A box 16 pixels high draws its bottom row at y + 8, overlapping the top row by half a
       // tile.
       if (h == 16) {
         drawImageFxH(g, borderImages[1], x + 16 * i, y + 8, 20);
       } else {
         drawImageFxH(g, borderImages[1], x + 16 * i, y + h - 16, 20);
       }
     }
     for (int i = 0; i < h / 16; i++) {
       g.drawImage(borderImages[2], x, y + i * 16, 20);
       drawImageFxV(g, borderImages[2], x + w - 16, y + i * 16, 20);
     }
     // Corners are drawn last so they cover the ends of the edge tiles.
     g.drawImage(borderImages[0], x, y, 20);
     drawImageFxV(g, borderImages[0], x + w - 16, y, 20);
     if (h == 16) {
       drawImageFxH(g, borderImages[0], x, y + 8, 20);
       drawImageFxHV(g, borderImages[0], x + w - 16, y + 8, 20);
     } else {
       drawImageFxH(g, borderImages[0], x, y + h - 16, 20);
       drawImageFxHV(g, borderImages[0], x + w - 16, y + h - 16, 20);
     }
   }

   /**
    * Any failure while loading yields null, so callers have to check the result.
    */
   private Image loadImage(String fileName)
   {
     try {
       return Image.createImage(fileName);
     }
     catch (Exception e) {
       return null;
     }
   }
   
   // Transform 1: mirrored and rotated 180 degrees
   private void drawImageFxH(Graphics g, Image img, int x, int y, int anchor) {
     g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 1, x, y, anchor);
   }
   
   // Transform 2: mirrored
   private void drawImageFxV(Graphics g, Image img, int x, int y, int anchor) {
     g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, anchor);
   }
   
   // Transform 3: rotated 180 degrees
   private void drawImageFxHV(Graphics g, Image img, int x, int y, int anchor) {
     g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 3, x, y, anchor);
   }

   // Draws text with a black shadow, an outline and the text color on top
   private static void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor)
   {
     // The shadow strokes, 2 to 4 pixels down and right, go first and the text last, so later
     // strokes paint over earlier ones; the Graphics color is left at textColor.
     g.setColor(0);
     g.drawString(text, x + 2, y + 2, anchor);
     g.drawString(text, x + 3, y + 3, anchor);
     g.drawString(text, x + 4, y + 4, anchor);
     g.setColor(outlineColor);
     g.drawString(text, x - 1, y, anchor);
     g.drawString(text, x + 1, y, anchor);
     g.drawString(text, x, y - 1, anchor);
     g.drawString(text, x, y + 1, anchor);
     g.setColor(textColor);
     g.drawString(text, x, y, anchor);
   }

   /**
    * Breaks txt at each newline and wherever the running width reaches width pixels. The character
    * that overflows starts the next line, while a newline is dropped. The appended newline flushes
    * the last line, so an input that ends in a newline yields a final empty string.
    */
   public static String[] wrapText(String txt, int width)
   {
     int charWidth = 0;
     int p = 0;int charCount = 0;
     
     Vector v = new Vector();
     String newFlag = txt + '\n';
     for (int q = 0; q < newFlag.length(); q++)
     {
       charWidth += font.charWidth(newFlag.charAt(q));
       if ((charWidth >= width) || (newFlag.charAt(q) == '\n'))
       {
         v.addElement(new String(newFlag.substring(p, q)));
         p = q;
         if (newFlag.charAt(q) == '\n') {
           p++;
         }
         charCount++;
         charWidth = 0;
       } }
     String strs[] = new String[v.size()];
     for (int q = 0; q < v.size(); q++) {
       strs[q] = ((String)v.elementAt(q));
     }
     return strs;
   }
 }
