/*
 * Draws the game's menu screens on a MIDP canvas and hands out kill rewards. The static state
 * value chooses the layout: drawPanel draws the status sheet, equipment slots, the 3x3 bag,
 * credits or the two-grid shop, and drawListPanel draws a scrolling text panel and the item detail
 * popup with its two buttons. Shared static cursors pick the highlighted cell, and the item arrays
 * hold 1-based sprite numbers where 0 means empty. tick drives every blink and scroll. rollReward
 * feeds experience, money and items into player2, and addItem keeps the effects pool.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {
	/**
	 * rollReward sets this on a level-up, and from then on it forces the title animation reset
	 * whenever titleAnim has reached 20.
	 */
	public boolean isTalking = false;
	public static boolean[] achievedFlags = new boolean[2];
	public static byte bagType;
	public static byte state;
	/**
	 * MIDP constants: face 0 is system, style 1 is bold, size 8 is small.
	 */
	public static final Font font = Font.getFont(0, 1, 8);
	public static final int fontHeight = font.getHeight(); // 字体高
	public static int width, height;
	public static String s = " ";
	public static Random random = new Random();
	public static Image buttonImage;
	public static Actor player2;
	public static Image bridgeImage;
	public static Image[] boxImages;
	public static Image[] boxIndexImages;
	public static Image armImage;
	public static Image equipImage;
	public static int length;
	/**
	 * Pool of active effects; only indices below length are ever scanned or filled by addItem.
	 */
	public static Effect[] effects = new Effect[90];
	public static int tick;
	public static String[] creditLines;
	/**
	 * Seven slot offsets from the panel origin; slots 0-3 show bagCounts and slots 4-6 show
	 * bagFlags.
	 */
	public int[] slotXs = { 68, 21, 67, 114, 45, 74, 103 };
	public int[] slotYs = { 18, 48, 83, 46, 145, 145, 145 };
	/**
	 * Used as the horizontal offset of the slot-name label in drawPanel, while menuLeft is used as
	 * its vertical offset.
	 */
	public int menuTop = 72;
	public int menuLeft = 55;
	public static byte[] bagCounts;
	public static byte[] bagFlags;
	public static byte[] enemyData;
	public static byte[] equipItems;
	public static int cameraY2;
	public static int bagCursor;
	public static int bagScroll;
	public static int bagRow;
	public static int bagIndex;
	public static int actionCursor;
	public static int bagSlot;
	public static int cursorRow;
	public static int alternateSlot;
	public static int alternateRow;
	public static final String[] statNames = { "金钱", "等级", "经验", "生命", "攻击", "防御" };
	public int loadProgress = 0;
	public static final String[] equipSlotNames = { "项链", "战靴", "铠甲", "戒指", "装备" };
	public static final String[] shopNames = { "物品店铺", "装备店铺" };
	/**
	 * The text viewport in drawListPanel is dialogWidth - 26 tall, which is five font lines.
	 */
	public static final int dialogWidth = fontHeight * 5 + 26;
	public static int backOnLeft;
	public static final String[] buyButtons = { "买进", "取消" };
	public static final String[] sellButtons = { "卖出", "取消" };
	public static final String[] actionLabels = { "使用", "取消" };
	public static final String[] unequipButtons = { "卸下", "取消" };
	/**
	 * Added to loadProgress on every even tick, so the text panel rises 4 px per two ticks.
	 */
	public int cursorOffset = -4;
	/**
	 * 0 puts the shop cursor on the left grid (bagSlot/cursorRow), 1 on the right grid
	 * (alternateSlot/alternateRow).
	 */
	public static byte listMode; // 是否是选中商店
	public static final byte[] indexSequence = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	/**
	 * Reward picks index into potionTable; rollReward skips the entry at index 3 entirely.
	 */
	public static final byte[] equipTypes = { 0, 1, 1, 4, 5 };

	// 大端序读取4字节整数
	public static int bytesToInt(byte[] ia) {
		// Needs at least four bytes. Only the first byte is left unmasked, so its sign carries
		// into the result: {1,2,3,4} gives 0x01020304, and a first byte of 0xFF gives a negative
		// int.
		return (ia[0] << 24) | ((ia[1] & 255) << 16) | ((ia[2] & 255) << 8) | ia[3] & 255;
	}

	public void drawPanel(Graphics g, int x1, int y1, int x2, int y2) {

		int space = 0;
		switch (state) {
		case 16:
			g.setClip(0, 0, width, height);
			// Portrait is centred vertically, then raised 10 px, with the name drawn just below
			// it.
			g.drawImage(buttonImage, x1 + 10, y1 + (height - buttonImage.getHeight()) / 2 - 10,
					Graphics.TOP | Graphics.LEFT);

			g.setColor(256 * 256 * 0xFF + 256 * 0xB4);
			g.drawString("罗宾", x1 + 15, y1 + (height + buttonImage.getHeight()) / 2 - 10, 0);
			g.setColor(256 * 256 * 0xFF + 256 * 0xEA);
			for (int i = 0; i < 6; i++) {
				g.drawString(statNames[i], x1 + 18 + buttonImage.getWidth(), 20 * i + y1 + 20, 0);
			}
			// drawDigits gets the digit strip and one eleventh of its width as the cell width.
			int bcw = bridgeImage.getWidth() / 11;
			// Values sit 3 px below the matching statNames rows, 20 px apart, so the order of
			// these calls must follow statNames.
			drawDigits(g, "" + player2.gauge, bridgeImage, x1 + 22 + buttonImage.getWidth() + 30 + 20, y1 + 20 + 3,
					bcw);

			drawDigits(g, "" + player2.sheetIndex, bridgeImage, x1 + 22 + buttonImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20, bcw);

			drawDigits(g, "" + player2.drawOffset, bridgeImage, x1 + 22 + buttonImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20 * 2, bcw);
			drawDigits(g, "" + player2.hp + "/" + player2.maxHp, bridgeImage, x1 + 22 + buttonImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20 * 3, bcw);

			drawDigits(g, "" + player2.detectRange, bridgeImage, x1 + 22 + buttonImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20 * 4, bcw);

			drawDigits(g, "" + player2.attackRange, bridgeImage, x1 + 22 + buttonImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20 * 5, bcw);
			break;
		case 17:
		case 18:
		case 27:
			// equipImage is a sheet of 24x24 icons, and eicw is the number of icons per row.
			int eicw = equipImage.getWidth() / 24;
			int j = 0;
			for (j = 0; j < slotXs.length; j++) {
				int x = x1 + slotXs[j];
				int y = y1 + slotYs[j];
				int flag = 0;
				if (j >= 4) {
					flag = 1;
				}

				g.setClip(x, y, boxImages[0].getWidth(), boxImages[0].getWidth());
				g.drawImage(boxImages[0], x, y, Graphics.LEFT | Graphics.TOP);

				// 光标闪烁
				if (tick / 2 % 2 == 0 && state == 17) {
					// Below 4, cameraY2 is an equipment slot; otherwise the cursor is in the bag
					// row, mapped as bagCursor - bagScroll + 4, e.g. bagCursor 5, bagScroll 4
					// gives slot 5.
					if (cameraY2 < 4 && j == cameraY2) {
						g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
					} else if (cameraY2 >= 4 && j == bagCursor - bagScroll + 4) {
						g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
					}
				}

				int v = 0;
				if ((j < 4 && bagCounts[j] >= 1) || (j >= 4 && bagFlags[j - 4] >= 1)) {

					if (j < 4 && bagCounts[j] >= 1) {
						v = bagCounts[j];
					} else {
						v = bagFlags[j - 4];
					}
					// Centres the icon in the box. Shifting the sheet by 24 per column/row inside
					// a 24x24 clip shows icon v-1: with eicw 8 and v 10, the sheet moves 24 px
					// left and 24 px up.
					int x_ = x + (boxImages[0].getWidth() - 24) / 2;
					int y_ = y + (boxImages[0].getHeight() - 24) / 2;
					g.setClip(x_, y_, 24, 24);
					g.drawImage(equipImage, x_ - 24 * ((v - 1) % eicw), y_ - 24 * ((v - 1) / eicw), Graphics.LEFT
							| Graphics.TOP);
				}
			}

			g.setClip(x1 + menuTop, y1 + menuLeft, 50, 30);
			// The index is clamped to the last name, so any bag slot (cameraY2 >= 4) shows
			// equipSlotNames[4].
			drawOutlinedText(
					g,
					equipSlotNames[cameraY2 > (equipSlotNames.length - 1) ? (equipSlotNames.length - 1) : cameraY2], x1
							+ menuTop, y1 + menuLeft, 256 * 256 * 0xCC + 256 * 0xFF, 256 * 256 * 0x4A + 256 * 0x41
							+ 0x14, Graphics.LEFT | Graphics.TOP);
			break;
		case 19:
		case 20:
			int eicw2 = armImage.getWidth() / 24;
			g.setClip(0, 0, width, height);
			int size = 3;
			int size2 = 3;
			// 3x3 grid centred horizontally, starting 60 px below y1.
			int skipX = (width - size * boxImages[0].getWidth()) / 2;
			int skipY = 0;
			for (int i = 0; i < size * size2; i++) {
				int x = x1 + skipX + boxImages[0].getWidth() * ((i) % size);
				int y = y1 + 60 + boxImages[0].getHeight() * ((i) / size);
				g.setClip(x, y, boxImages[0].getWidth(), boxImages[0].getHeight());
				g.drawImage(boxImages[0], x, y, Graphics.LEFT | Graphics.TOP);

				// bagIndex - bagRow * 3 turns the absolute cursor into a visible cell, e.g.
				// bagIndex 7, bagRow 1 gives cell 4. Only state 19 blinks; state 20 redraws the
				// grid under the popup.
				if (state == 19 && bagIndex - bagRow * size == i && tick / 2 % 2 == 0) {
					g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
				}

				// Only enemyData[0..8] is read here, 0 meaning an empty cell.
				if (enemyData[i] >= 1) {
					int x_ = x + (boxImages[0].getWidth() - 24) / 2;
					int y_ = y + (boxImages[0].getHeight() - 24) / 2;
					g.setClip(x_, y_, 24, 24);
					g.drawImage(armImage, x_ - 24 * ((enemyData[i] - 1) % eicw2), y_ - 24 * ((enemyData[i] - 1) / eicw2),
							Graphics.LEFT | Graphics.TOP);
				}
			}

			break;
		case 21:
			g.setClip(0, 0, width, height);
			g.setColor(256 * 256 * 0xCC + 256 * 0xFF);
			// Lines are centred and start 20 px above mid-height, and only when y1 is not
			// negative.
			if (y1 >= 0) {
				for (int i = 0; i < creditLines.length; i++) {
					g.drawString(creditLines[i], width >> 1, ((height >> 1) - 20) + i * 20, Graphics.HCENTER
							| Graphics.TOP);
				}
			}
			break;
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 28:
			// Shop is two 2x3 grids, the left one at x1+10 and the right one at x1+100.
			int dialogw = boxImages[0].getWidth();
			int dialogh = boxImages[0].getHeight();
			eicw2 = armImage.getWidth() / 24;

			j = 0;
			int x, y, x_, y_;
			int v2 = 0;
			byte v3 = 0;
			g.setClip(x1, y1, width, 60);
			// bagType 22 selects title 0 and 23 selects title 1; any other value keeps 0.
			if (bagType == 22)
				v3 = 0;
			else if (bagType == 23)
				v3 = 1;
			drawOutlinedText(g, shopNames[v3], x1 + (width - font.stringWidth(shopNames[v3])) / 2, y1 + 10, 256 * 256
					* 0xCC + 256 * 0xFF, 256 * 256 * 0x4A + 256 * 0x41 + 0x14, Graphics.LEFT | Graphics.TOP);

			// 金钱
			g.setColor(256 * 256 * 0x22 + 256 * 0xC8 + 0xF1);
			g.drawString("金钱", x1 + 10 + 5, y1 + 40, 0);

			// Money uses a fixed 7 px glyph width rather than the strip-derived width.
			drawDigits(g, "" + player2.gauge, bridgeImage, x1 + 10 + 5 + 40 + 5, y1 + 40 + 2, 7);
			for (j = 0; j < 6; j++) {
				x = x1 + 10 + (j % 2) * dialogw;
				y = y1 + 60 + (j / 2) * dialogh;
				g.setClip(x, y, dialogw, dialogh);
				g.drawImage(boxImages[0], x, y, Graphics.LEFT | Graphics.TOP);

				// bagSlot - cursorRow * 2 maps into the visible 2-wide grid, e.g. bagSlot 5,
				// cursorRow 1 gives cell 3.
				if ((state == 22 || state == 23) && listMode == 0 && bagSlot - cursorRow * 2 == j && tick / 2 % 2 == 0) {
					g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
				}
				// If bagType is neither 22 nor 23, v2 stays 0 and the left grid shows no icons.
				if (bagType == 22) {
					v2 = enemyData[j];
				} else if (bagType == 23) {
					v2 = bagFlags[j];
				}
				if (v2 >= 1) {
					x_ = x + (dialogw - 24) / 2;
					y_ = y + (dialogh - 24) / 2;
					g.setClip(x_, y_, 24, 24);
					g.drawImage(armImage, x_ - 24 * ((v2 - 1) % eicw2), y_ - 24 * ((v2 - 1) / eicw2), Graphics.LEFT
							| Graphics.TOP);
				}
			}
			// The right grid always shows equipItems, and its blink follows listMode 1.
			for (j = 0; j < 6; j++) {
				x = x1 + 100 + (j % 2) * dialogw;
				y = y1 + 60 + (j / 2) * dialogh;
				g.setClip(x, y, dialogw, dialogh);
				g.drawImage(boxImages[0], x, y, Graphics.LEFT | Graphics.TOP);

				if ((state == 22 || state == 23) && listMode == 1 && alternateSlot - alternateRow * 2 == j
						&& tick / 2 % 2 == 0) {
					g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
				}
				if (equipItems[j] >= 1) {
					x_ = x + (dialogw - 24) / 2;
					y_ = y + (dialogh - 24) / 2;
					g.setClip(x_, y_, 24, 24);
					g.drawImage(armImage, x_ - 24 * ((equipItems[j] - 1) % eicw2), y_ - 24 * ((equipItems[j] - 1) / eicw2),
							Graphics.LEFT | Graphics.TOP);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the whole canvas with pure red, then draws list text in white. State 3 scrolls once to
	 * fit the list; other states scroll text up from below the viewport. State 18/20/24/25 adds an
	 * icon, a name and two buttons, and a back label is always drawn.
	 */
	public void drawListPanel(Graphics g, String[] list, int x, int y, int widthTotal, int widthList) {
		g.setColor(255 * 256 * 256 + 0 * 256 + 0);
		g.fillRect(0, 0, width, height);
		// Colour in effect after the fill, restored at the end.
		int c = g.getColor();
		g.setColor(255, 255, 255);
		if (state == 3) {
			g.setClip(x, y + 5, widthTotal, widthList - 30);
			// 如果底部在panel底部之外
			if (30 + fontHeight * list.length > height - loadProgress) {
				loadProgress -= 2;
				// 如果滚过了底部则撤销这次滚动
				if (30 + fontHeight * list.length <= height - loadProgress) {
					loadProgress += 2;
				}
			}
			for (int i = 0; i < list.length; i++) {
				g.drawString(list[i], x + 4, y + (loadProgress) + 5 + fontHeight * i, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// Viewport starts 26 px below y and ends at y + dialogWidth.
			g.setClip(x + 2, y + 26, widthTotal - 4, dialogWidth - 26);

			if (tick % 2 == 0) {
				loadProgress += cursorOffset;
				// 如果整个正文长度不足以铺满panel
				if ((creditLines.length) * fontHeight <= dialogWidth - 26) {
					// 则一旦完全向上滚动，禁止再向上滚动,
					if (loadProgress < -(dialogWidth - 26)) {
						loadProgress -= cursorOffset;
					}
				} else {// 如果完全被滚上去了
					if (loadProgress < -creditLines.length * fontHeight) {
						loadProgress -= cursorOffset;
					}
				}
			}

			for (int i = 0; i < list.length; i++) {
				g.drawString(list[i], x + 5, y + dialogWidth + (loadProgress) + fontHeight * i, Graphics.TOP
						| Graphics.LEFT);
			}
		}

		int v = 0;
		if (state == 18 || state == 20 || state == 24 || state == 25) {
			g.setClip(x + 2, y + 2, 24 + 2, 24 + 2);
			g.setColor(256 * 256 * 0x4A + 256 * 0x41 + 0x14);
			g.fillRect(x + 2, y + 2, 24, 24);
			// 255 is pure blue, used for the icon frame.
			g.setColor(255);
			g.drawRect(x + 2, y + 2, 24, 24);
		}

		switch (state) {
		case 18:
			int eicw = equipImage.getWidth() / 24;
			// Item shown is the equipment slot when cameraY2 < 4, otherwise the visible bag cell;
			// v is its 0-based sprite index.
			if (cameraY2 < 4) {
				v = bagCounts[cameraY2] - 1;
			} else {
				v = bagFlags[bagCursor - bagScroll] - 1;
			}

			g.drawImage(equipImage, x + 2 - ((v) % eicw) * 24, y + 2 - ((v) / eicw) * 24, Graphics.LEFT | Graphics.TOP);
			g.setClip(x, y, widthTotal, widthList);
			g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
			g.drawString(equipmentTable[v][1], x + 2 + 24 + 10, y + 2, Graphics.LEFT | Graphics.TOP);

			int h = 0;
			String[] list2;
			// An equipment slot offers unequipButtons and a bag item offers actionLabels.
			if (cameraY2 < 4) {
				list2 = unequipButtons;
			} else {
				list2 = actionLabels;
			}
			for (int j = 0; j < list2.length; j++) {
				g.setColor(256 * 256 * 0x4A + 256 * 0x41 + 0x14);
				h = 0;
				if (actionCursor == j) {
					g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
					h = tick / 2 % 2;
				}
				// Button 0 sits at x+5 and button 1 is right-aligned: x + 5 + (widthTotal -
				// textWidth - 5) = x + widthTotal - textWidth. The selected one shifts 1 px on
				// alternate tick pairs.
				g.drawString(list2[j], x + 5 + j * (widthTotal - font.stringWidth(list2[j]) - 5) + h, y + widthList
						- fontHeight - 4, Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 20:
			eicw = armImage.getWidth() / 24;
			// Same 3x3 cell mapping as the bag grid in drawPanel.
			v = enemyData[bagIndex - bagRow * 3] - 1;

			g.drawImage(armImage, x + 2 - ((v) % eicw) * 24, y + 2 - ((v) / eicw) * 24, Graphics.LEFT | Graphics.TOP);
			g.setClip(x, y, widthTotal, widthList);
			g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
			g.drawString(potionTable[v][0], x + 2 + 24 + 10, y + 2, Graphics.LEFT | Graphics.TOP);
			for (int j = 0; j < actionLabels.length; j++) {
				g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
				h = 0;
				if (actionCursor == j) {
					g.setColor(256 * 256 * 0x00 + 256 * 0x00);
					h = tick / 2 % 2;
				}
				g.drawString(actionLabels[j],
						x + 5 + j * (widthTotal - font.stringWidth(actionLabels[j]) - 5) + h, y + widthList
								- fontHeight - 4, Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 24:
		case 25:
			eicw = armImage.getWidth() / 24;
			// State 24 reads the left shop grid (source chosen by bagType) and state 25 reads
			// equipItems on the right.
			if (state == 24) {
				if (bagType == 22) {
					v = enemyData[bagSlot - cursorRow * 2] - 1;
				} else if (bagType == 23) {
					v = bagFlags[bagSlot - cursorRow * 2] - 1;
				}
			} else if (state == 25) {
				v = equipItems[alternateSlot - alternateRow * 2] - 1;
			}
			g.drawImage(armImage, x + 2 - ((v) % eicw) * 24, y + 2 - ((v) / eicw) * 24, Graphics.LEFT | Graphics.TOP);
			g.setClip(x, y, widthTotal, widthList);
			g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
			// 根据ship/bag模式选择
			String str = "";
			if (bagType == 22) {
				str = potionTable[v][0];
			} else if (bagType == 23) {
				str = equipmentTable[v][1];
			}
			g.drawString(str, x + 2 + 24 + 10, y + 2, Graphics.LEFT | Graphics.TOP);
			// 按钮切换，一卖出,二买进
			String[] list3 = sellButtons;
			if (state == 25) {
				list3 = buyButtons;
			}
			for (int j = 0; j < list3.length; j++) {
				g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
				h = 0;
				if (actionCursor == j) {
					g.setColor(256 * 256 * 0x00 + 256 * 0x00);
					h = tick / 2 % 2;
				}
				g.drawString(list3[j],
						x + 5 + j * (widthTotal - font.stringWidth(list3[j]) - 5) + h, y + widthList
								- fontHeight - 4, Graphics.LEFT | Graphics.TOP);
			}
			break;
		default:
			break;
		}

		// 指示返回键
		g.setClip(0, 0, 176, 220);
		// Drawn twice, black 1 px down-right as a shadow and then in colour; backOnLeft 1 puts it
		// bottom-left, otherwise 44 px from the right edge.
		if (backOnLeft == 1) {
			g.setColor(0);
			g.drawString("返回", 1, getHeight() - 22 + 1, 0);
			g.setColor(256 * 256 * 0xCC + 256 * 0xFF);
			g.drawString("返回", 0, getHeight() - 22, 0);
		} else {
			g.setColor(0);
			g.drawString("返回", getWidth() - 44 + 1, getHeight() - 22 + 1, 0);
			g.setColor(256 * 256 * 0xCC + 256 * 0xFF);
			g.drawString("返回", getWidth() - 44, getHeight() - 22, 0);
		}

		g.setColor(c);
	}

	/**
	 * Experience (third stat row) grows by detectRange / 25, then a 0-99 roll picks the reward: 0
	 * gives money, 1-7 an item from potionTable, 9 an equipmentTable item, 8 and 10-99 nothing.
	 * With detectRange 250 that is +10 experience and 25 money.
	 */
	public void rollReward(Actor pl) {
		player2.drawOffset += (pl.detectRange / 25);
		int v = Math.abs(random.nextInt()) % 100;
		int eType = 0;
		// 给出奖励
		if (v == 0) {// 给钱
			player2.gauge += pl.detectRange / 10;
			player2.levelUpText = "得到金币 " + (pl.detectRange / 10);
		} else if (v < 8) {
			eType = Math.abs(random.nextInt()) % equipTypes.length;
			// Index 3 gives nothing, not even a message. Items are stored 1-based so that 0 can
			// mean empty.
			if (eType != 3) {
				// A false result means no room, which sets the full-box message instead.
				if (addShopItem((byte) (equipTypes[eType] + 1))) {
					player2.levelUpText = "得到" + potionTable[equipTypes[eType]][0];
				} else {
					player2.levelUpText = "箱子已满！";
				}
			}
		} else if (v == 9) {
			eType = Math.abs(random.nextInt()) % indexSequence.length;
			// The result is ignored, so the text is set even if the item did not fit.
			addBagItem((byte) (indexSequence[eType] + 1));
			player2.levelUpText = "得到" + equipmentTable[indexSequence[eType]][1];
		}
		// 升级判定
		if (levelUp(player2.sheetIndex)) {
			isTalking = true;
			player2.levelUpText = "等级提升！";
		}

		// The title animation restarts only if it has reached 20, on rolls 0-2 or after a
		// level-up.
		if ((v <= 2 || isTalking) && player2.titleAnim >= 20) {
			player2.titleAnim = 0;
		}
	}

	/**
	 * Reuses the first null slot below length, otherwise appends at length and grows it. Adding
	 * the same effect twice takes two slots, and once 90 slots are filled with none null, the
	 * append throws ArrayIndexOutOfBoundsException.
	 */
	public void addItem(Effect effect) {
		boolean put = false;
		for (int i = 0; i < length; i++) {
			if (effects[i] == null) {// 能放下就放下，防止浪费
				effects[i] = effect;
				put = true;
				break;
			}
		}
		if (put == false) {
			effects[length++] = effect;
		}
	}
}
