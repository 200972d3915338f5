/*
 * A game canvas whose static fields hold the shared game state: the screen code in state, the
 * frame counter tick, the key-held flags, the inventory arrays and the actor pool. keyReleased
 * clears the key flags that handleMoveInput reads to pick a walk direction and, on a double tap,
 * an extra step with a shadow effect. showItemInfo and showResultMessage switch state to a detail
 * or message screen and size its box through bgOffset and cloudOffset. The four enemy update
 * methods share one pattern: measure the distance to player2 in cells, pick a facing from the
 * phase of tick, then move, or reverse or change action when blocked.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {

    public static boolean musicOn = true;

    public Image screenImage;

    private Thread gameThread;

    private String[] helpTexts;

    /**
     * initMenuPanel uses this to start the menu panel just below the screen and to end it above
     * the bottom edge, each shifted by the height of the first boss image.
     */
    public static int screenHeight;

    public static int baseDamage = 55;

    public static byte cursorIndex = 0;

    // Holds the state that was active before the current one was entered
    public static byte currentStage;

    public static Image[] bossImages;

    /**
     * Numeric code of the active screen; the methods here set 15 for the menu panel, 18, 20, 24
     * and 25 for item details, and 13 and 26 to 30 for result messages.
     */
    public static byte state;

    public static Image equipImage;

    /**
     * All enemy AI methods measure distance against this actor, its state and stateTime drive
     * updateHeroActions, and it supplies the shadow and projectile images for the effects spawned
     * here.
     */
    public static Actor player2;

    /**
     * Fixed pool of 200 slots; handleMoveInput places its shadow effects relative to the position
     * of slot 0.
     */
    public static Actor[] actors = new Actor[200];

    public static String forwardUrl = "http://games.example/forward.jsp?from=kjavagame&bid=4";

    /**
     * isBattle, downPressed, downHeld and leftHeld are tested in that order by handleMoveInput, so
     * only the first flag that is set picks the direction; keyReleased clears them all unless
     * Actor.keysLocked is set.
     */
    public static boolean isBattle;

    public static boolean downPressed;

    public static boolean downHeld;

    public static boolean leftHeld;

    public static boolean fireHeld;

    public static boolean guardHeld;

    public static boolean actionHeld;

    public static boolean specialHeld;

    /**
     * When set, handleMoveInput makes an extra walk call before the normal one, so a move covers
     * more ground.
     */
    public static boolean doubleTap = false;

    public int cellWidth;

    public int cellHeight;

    /**
     * In MIDP constants, getFont(0, 1, 8) is the system face, bold style, small size; its height
     * sizes every message box below.
     */
    public static final Font font = Font.getFont(0, 1, 8);

    public static final int fontHeight = font.getHeight();

    /**
     * Read by every enemy AI method when tryMove fails: aggressive makes the enemy turn to the
     * opposite direction, otherwise isJumping switches it to action 1.
     */
    public boolean aggressive;

    public boolean isJumping;

    /**
     * updatePausingAi sets this during ticks 25 to 35 of each 60-tick cycle and clears it after;
     * as an instance field it is shared by every enemy updated through this object.
     */
    public boolean isFlying = false;

    /**
     * Frame counter that acts as the phase clock of the enemy AI; initMenuPanel, showItemInfo and
     * the -1 and 0 result messages reset it to 0.
     */
    public static int tick;

    public static boolean battleStarted = false;

    public static boolean isLoading = false;

    /**
     * Increased once per call of updateChasingAi for each live enemy, so it counts across all
     * chasing enemies.
     */
    public static int chaseCounter;

    public static final String[] detailTabs = {"属性", "说明"};

    public static String noRecordText = "没有记录";

    /**
     * Wrapped lines of the current item detail text, built by showItemInfo with a wrap width of
     * 100.
     */
    public static String[] creditLines;

    /**
     * Room for five text lines plus 26 pixels; with a 12-pixel font this is 86.
     */
    public static final int dialogWidth = (fontHeight * 5) + 26;

    /**
     * Labels in the order showItemInfo prints them, matching equipmentTable columns 1 to 4 and
     * then 6.
     */
    public static final String[] statNames2 = {"生命", "攻击", "防御", "内力提升", "需要等级"};

    public static final String[] resourceNames = {"血", "内力"};

    public static int bgOffset;

    public static int cloudOffset;

    public boolean confirmed;

    public Menu dialogPanel;

    /**
     * The item id arrays are one-based: showItemInfo subtracts 1 from each stored id before
     * indexing the stat tables.
     */
    public static byte[] bagCounts;

    public static byte[] bagFlags;

    public static byte[] enemyData;

    public static byte[] equipItems;

    /**
     * In showItemInfo a value below 4 picks one of the first four bagCounts entries directly; from
     * 4 upward, bagCursor minus bagScroll picks an entry from bagFlags.
     */
    public static int cameraY2;

    public static int bagCursor;

    public static int bagScroll;

    public static int bagRow;

    /**
     * showItemInfo turns these cursor values into flat array indices, for example bagIndex 7 with
     * bagRow 2 reads enemyData[7 - 2 * 3], which is enemyData[1].
     */
    public static int bagIndex;

    public static int actionCursor;

    public static int bagSlot;

    public static int cursorRow;

    public static int alternateSlot;

    public static int alternateRow;

    public int loadProgress = 0;

    /**
     * Variants 0 and 1 map player2 states 1, 2 and 3 to icons 2 to 4 and 5 to 7; states 1 and 2
     * add an icon on every call once stateTime passes 1, and state 3 adds one only when stateTime
     * is 1. Variant 2 always uses icon 1, and in state 3 adds it at stateTime 1 and again at 2.
     */
    public void updateHeroActions() {
        if (Actor.variant == 0) {
            if (player2.state == 1 && player2.stateTime > 1) {
                addSkillIcon(2);
            }
            if (player2.state == 2 && player2.stateTime > 1) {
                addSkillIcon(3);
            }
            if (player2.state == 3 && player2.stateTime == 1) {
                addSkillIcon(4);
            }
        }
        if (Actor.variant == 1) {
            if (player2.state == 1 && player2.stateTime > 1) {
                addSkillIcon(5);
            }
            if (player2.state == 2 && player2.stateTime > 1) {
                addSkillIcon(6);
            }
            if (player2.state == 3 && player2.stateTime == 1) {
                addSkillIcon(7);
            }
        }
        if (Actor.variant == 2) {
            if ((player2.state == 1 || player2.state == 2) && player2.stateTime > 1) {
                addSkillIcon(1);
            }
            if (player2.state == 3) {
                if (player2.stateTime == 1) {
                    addSkillIcon(1);
                }
                if (player2.stateTime == 2) {
                    addSkillIcon(1);
                }
            }
        }
    }

    // Draws a number from a horizontal strip of digit glyphs ('-' is the eleventh glyph)
    public static void drawDigits(Graphics g, String text, Image digitsImage, int x, int y, int digitWidth) {
        int firstDigit = 0;
        int height = digitsImage.getHeight();
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '-') {
                firstDigit = 10;
            } else {
                // Every character other than '-' is used as a digit, so text must hold only 0 to 9
                // and '-'.
                firstDigit = text.charAt(i) - '0';
            }
            // The clip limits drawing to one digit cell, and the strip is shifted left by the
            // glyph index so that glyph falls in the cell; for "42" with width 8 at x 0, the '2'
            // clips to x 8 to 16 and draws the strip at (1 - 2) * 8 = -8. The clip stays set after
            // the method returns, so later drawing must set its own.
            g.setClip(x + i * digitWidth, y, digitWidth, height);
            g.drawImage(digitsImage, x + (i - firstDigit) * digitWidth, y, 20);
        }
    }

    /**
     * The returned slots match the file numbers p0 to p2 under /ui.
     */
    public Image[] loadPanelImages() {
        Image[] images = new Image[3];
        for (int i = 0; i <= 2; i++) {
            images[i] = loadImage("/ui/p" + i + ".png");
        }
        return images;
    }

    /**
     * bossImages must already be loaded, since the height of its first image places the panel;
     * state 15 is then entered with the frame counter restarted.
     */
    public void initMenuPanel() {
        dialogPanel = new Menu(bossImages, null, 0, screenHeight + bossImages[0].getHeight(), 0, screenHeight - bossImages[0].getHeight(), 0, -5, 20, (byte) 1);
        state = 15;
        tick = 0;
    }

    protected void keyReleased(int keyCode) {
        // fireHeld is dropped only for a release that follows a double tap, and this happens even
        // while keys are locked.
        if (doubleTap) {
            fireHeld = false;
        }
        if (!Actor.keysLocked) {
            doubleTap = false;
        }
        // Every release clears confirmed, whatever the key and whether or not keys are locked.
        confirmed = false;
        if (!Actor.keysLocked) {
            specialHeld = false;
            actionHeld = false;
            guardHeld = false;
            leftHeld = false;
            downHeld = false;
            downPressed = false;
            isBattle = false;
        }
        // Fire key or the 5 key
        if (keyCode == -5 || keyCode == 53) {
            // This runs even while keys are locked, so releasing fire always lets the actor act
            // again and zeroes its movement.
            Actor.canAct = true;
            Actor.moveX = 0;
            Actor.moveY = 0;
            battleStarted = false;
            isLoading = false;
        }
    }

    /**
     * a is the step size passed to walkPlayer; the flags map to walk codes 2, 1, 4 and 3 in test
     * order, and when no flag is set player2.startMoving is called instead.
     */
    public void handleMoveInput(int a) {
        if (isBattle) {
            if (doubleTap) {
                // For variant 2 in state 3 the extra step goes the opposite way at twice the size:
                // with leftHeld and a = 3 it walks 6 in direction 4 before the normal 3 in
                // direction 3.
                if (Actor.variant != 2 || player2.state != 3) {
                    walkPlayer(2, a);
                    // Shadow effects appear only on the double-tap path, at fixed offsets from
                    // actors[0] chosen for each direction.
                    addItem(new Effect(-1, player2.shadowImage, 3, actors[0].posX + 4, actors[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPlayer(1, 2 * a);
                }
            }
            walkPlayer(2, a);
        } else if (downPressed) {
            if (doubleTap) {
                if (Actor.variant != 2 || player2.state != 3) {
                    walkPlayer(1, a);
                    addItem(new Effect(-1, player2.shadowImage, 3, actors[0].posX + 3, actors[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
                } else {
                    walkPlayer(2, 2 * a);
                    addItem(new Effect(-1, player2.shadowImage, 3, actors[0].posX + 4, actors[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPlayer(1, a);
        } else if (downHeld) {
            if (doubleTap) {
                if (Actor.variant != 2 || player2.state != 3) {
                    walkPlayer(4, a);
                    addItem(new Effect(-1, player2.shadowImage, 3, actors[0].posX + 13, actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPlayer(3, 2 * a);
                    addItem(new Effect(-1, player2.shadowImage, 3, actors[0].posX - 6, actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPlayer(4, a);
        } else if (leftHeld) {
            if (doubleTap) {
                if (Actor.variant != 2 || player2.state != 3) {
                    walkPlayer(3, a);
                    addItem(new Effect(-1, player2.shadowImage, 3, actors[0].posX - 6, actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPlayer(4, 2 * a);
                    addItem(new Effect(-1, player2.shadowImage, 3, actors[0].posX + 13, actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPlayer(3, a);
        } else {
            player2.startMoving();
        }
    }

    public void refreshScreen() {
        repaint();
        // serviceRepaints blocks until the queued repaint has been painted, so the caller
        // continues only after the frame is drawn.
        serviceRepaints();
    }

    /**
     * itemType picks the source array and the target state: 0, 4 and 5 read equipment ids
     * described through equipmentTable and equipTypes; 1 to 3 read ids described through
     * itemStatTable and potionTable. Any other type leaves startIdx at 0 and builds no text.
     */
    public void showItemInfo(int itemType) {
        int price = 0;
        tick = 0;
        actionCursor = 0;
        int startIdx = 0;
        loadProgress = 0;
        currentStage = state;
        if (itemType == 0) {
            if (cameraY2 < 4) {
                startIdx = bagCounts[cameraY2] - 1;
            } else {
                startIdx = bagFlags[bagCursor - bagScroll] - 1;
            }
            state = 18;
        } else if (itemType == 1) {
            // Rows hold three entries here and two for types 2 to 5, so the row times the row
            // width is taken from the flat cursor; bagSlot 5 with cursorRow 2 reads entry 1.
            startIdx = enemyData[bagIndex - bagRow * 3] - 1;
            state = 20;
        } else if (itemType == 2) {
            startIdx = enemyData[bagSlot - cursorRow * 2] - 1;
            state = 24;
        } else if (itemType == 3) {
            startIdx = equipItems[alternateSlot - alternateRow * 2] - 1;
            state = 25;
        } else if (itemType == 4) {
            startIdx = bagFlags[bagSlot - cursorRow * 2] - 1;
            state = 24;
        } else if (itemType == 5) {
            startIdx = equipItems[alternateSlot - alternateRow * 2] - 1;
            state = 25;
        }
        if (itemType == 0 || itemType == 4 || itemType == 5) {
            // Column 5 holds the price; type 4 shows half of it with integer division, so 75
            // becomes 37.
            price = equipmentTable[startIdx][5];
            if (itemType == 4) {
                price /= 2;
            }
            creditLines = wrapText(detailTabs[0] + "：" + equipTypes[startIdx][2] + "\n" + detailTabs[1] + "：" + equipTypes[startIdx][3] + "\n" + statNames2[0] + "：" + "+" + equipmentTable[startIdx][1] + "\n" + statNames2[1] + "：" + "+" + equipmentTable[startIdx][2] + "\n" + statNames2[2] + "：" + "+" + equipmentTable[startIdx][3] + "\n" + statNames2[3] + "：" + equipmentTable[startIdx][4] + "\n" + statNames2[4] + "：" + "+" + equipmentTable[startIdx][6] + "\n" + "价格" + "：" + price + "金币", 100);
        } else if (itemType >= 1 && itemType <= 3) {
            price = itemStatTable[startIdx][5];
            // Type 2 halves the price the same way.
            if (itemType == 2) {
                price /= 2;
            }
            String resourcestr = "";
            // Column 0 chooses the resource line: 0 prints column 1 under the first name, 1 prints
            // column 4 under the second, and any other value adds no line.
            if (itemStatTable[startIdx][0] == 0) {
                resourcestr = resourceNames[0] + "：" + "+" + itemStatTable[startIdx][1] + "\n";
            } else if (itemStatTable[startIdx][0] == 1) {
                resourcestr = resourceNames[1] + "：" + "+" + itemStatTable[startIdx][4] + "\n";
            }
            creditLines = wrapText(detailTabs[0] + "：" + potionTable[startIdx][1] + "\n" + detailTabs[1] + "：" + potionTable[startIdx][2] + "\n" + resourcestr + "价格" + "：" + price + "金币", 100);
        }
        // The detail box is 124 wide and dialogWidth + fontHeight + 8 tall; with a 12-pixel font
        // that is 60 + 26 + 12 + 8 = 106.
        bgOffset = 124;
        cloudOffset = dialogWidth + fontHeight + 8;
    }

    /**
     * Each status sets the box width to its message's text width plus 4 and the height to one line
     * plus 8, then picks state 30, 13 or 26 to 29; only -1 and 0 reset tick, and any other status
     * changes nothing.
     */
    public void showResultMessage(int statusType) {
        if (statusType == -1) {
            tick = 0;
            bgOffset = font.stringWidth("任务完成！") + 4;
            cloudOffset = fontHeight + 8;
            state = 30;
        } else if (statusType == 0) {
            tick = 0;
            bgOffset = font.stringWidth("战斗失败") + 4;
            cloudOffset = fontHeight + 8;
            state = 13;
        } else if (statusType == 1) {
            bgOffset = font.stringWidth("金钱不够！") + 4;
            cloudOffset = fontHeight + 8;
            state = 26;
        } else if (statusType == 2) {
            bgOffset = font.stringWidth("等级不够！") + 4;
            cloudOffset = fontHeight + 8;
            state = 27;
        } else if (statusType == 3) {
            bgOffset = font.stringWidth("箱子已满！") + 4;
            cloudOffset = fontHeight + 8;
            state = 28;
        } else if (statusType == 4) {
            bgOffset = font.stringWidth("正在保存数据...") + 4;
            cloudOffset = fontHeight + 8;
            state = 29;
        }
    }

    // Enemy that walks towards the player and shoots when in line
    public boolean updateShooterAi(Actor enemy) {
        if (enemy.dead) {
            return false;
        }
        // Distances are counted in whole cells, so 50 pixels with cellWidth 16 gives dx 3, and dx
        // 0 means less than one cell apart on that axis.
        int dx = Math.abs(enemy.posX - player2.posX) / cellWidth;
        int dy = Math.abs(enemy.posY - player2.posY) / cellHeight;
        // Ticks 0 to 9 of each 20-tick cycle prefer horizontal alignment and 10 to 19 vertical; a
        // shot is fired only within one cell on the preferred axis and when tick is a multiple of
        // 8.
        if (tick % 20 < 10) {
            if (dx <= 3 && dx >= 0) {
                if (enemy.posX > player2.posX) {
                    enemy.face(3);
                    if (dx <= 1 && dx >= 0 && tick % 8 == 0) {
                        // Columns are picked by enemy.direction - 1 (1 faces lower y, 2 higher y,
                        // 3 lower x, 4 higher x): rows 0 and 1 offset the spawn point and rows 2
                        // and 3 give a unit step along the facing, so direction 3 spawns at (posX
                        // - 18, posY + 10) with step (-1, 0).
                        int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                        int power = enemy.attackPower;
                        addItem(new Effect(10, player2.projectileImages[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1],
                                offsets[2][enemy.direction - 1], offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                    }
                } else if (enemy.posX < player2.posX) {
                    enemy.face(4);
                    if (dx <= 1 && dx >= 0 && tick % 8 == 0) {
                        int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                        int power = enemy.attackPower;
                        addItem(new Effect(10, player2.projectileImages[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1],
                                offsets[2][enemy.direction - 1], offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                    }
                }
            } else if (dx == 0 && dy <= 3 && dy >= 0) {
                if (enemy.posY > player2.posY) {
                    enemy.face(1);
                } else if (enemy.posY < player2.posY) {
                    enemy.face(2);
                }
            }
        } else if (dy <= 3 && dy >= 0) {
            if (enemy.posY > player2.posY) {
                enemy.face(1);
                if (dy <= 1 && dy >= 0 && tick % 8 == 0) {
                    int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                    int power = enemy.attackPower;
                    addItem(new Effect(10, player2.projectileImages[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1],
                            offsets[2][enemy.direction - 1], offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                }
            } else if (enemy.posY < player2.posY) {
                enemy.face(2);
                if (dy <= 1 && dy >= 0 && tick % 8 == 0) {
                    int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                    int power = enemy.attackPower;
                    addItem(new Effect(10, player2.projectileImages[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1],
                            offsets[2][enemy.direction - 1], offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                }
            }
        } else if (dy == 0 && dx <= 3 && dx >= 0) {
            if (enemy.posX > player2.posX) {
                enemy.face(3);
            } else if (enemy.posX < player2.posX) {
                enemy.face(4);
            }
        }
        // The facing chosen above is applied through tryMove; on success onMoved follows, and the
        // method returns false on every path.
        if (!tryMove(enemy)) {
            // reverse stays 1 if the direction is not 1 to 4.
            int reverse = 1;
            if (aggressive) {
                // Turn to the opposite direction
                switch (enemy.direction) {
                    case 1:
                        reverse = 2;
                        break;
                    case 2:
                        reverse = 1;
                        break;
                    case 3:
                        reverse = 4;
                        break;
                    case 4:
                        reverse = 3;
                        break;
                    default:
                        break;
                }
                turnActor(enemy, (byte) reverse);
            } else if (isJumping) {
                enemy.setAction((byte) 1);
            }
        } else {
            onMoved(enemy);
        }
        return false;
    }

    // Large enemy whose centre is offset by (20, 10) from its position
    public boolean updateLargeAi(Actor enemy) {
        int dx = 0;
        int dy = 0;
        if (enemy.dead) {
            return false;
        }
        // At 20 hp or less dx and dy stay 0, so both range tests pass and the enemy turns
        // horizontally in the first phase and vertically in the second, wherever the player is.
        if (enemy.hp > 20) {
            dx = Math.abs(enemy.posX + 20 - player2.posX) / cellWidth;
            dy = Math.abs(enemy.posY + 10 - player2.posY) / cellHeight;
        }
        // The enemy is measured from posX + 20 and posY + 10; ticks 0 to 34 of each 60 prefer
        // horizontal facing and 35 to 59 vertical, and this enemy never fires.
        if (tick % 60 < 35) {
            if (dx <= 3 && dx >= 0) {
                if (enemy.posX + 20 > player2.posX) {
                    enemy.face(3);
                } else if (enemy.posX + 20 < player2.posX) {
                    enemy.face(4);
                }
            } else if (dx == 0 && dy <= 3 && dy >= 0) {
                if (enemy.posY + 10 > player2.posY) {
                    enemy.face(1);
                } else if (enemy.posY + 10 < player2.posY) {
                    enemy.face(2);
                }
            }
        }
        if (tick % 60 >= 35) {
            if (dy <= 3 && dy >= 0) {
                if (enemy.posY + 10 > player2.posY) {
                    enemy.face(1);
                } else if (enemy.posY + 10 < player2.posY) {
                    enemy.face(2);
                }
            } else if (dy == 0 && dx <= 3 && dx >= 0) {
                if (enemy.posX + 20 > player2.posX) {
                    enemy.face(3);
                } else if (enemy.posX + 20 < player2.posX) {
                    enemy.face(4);
                }
            }
        }
        if (!tryMove(enemy)) {
            int reverse = 1;
            if (aggressive) {
                switch (enemy.direction) {
                    case 1:
                        reverse = 2;
                        break;
                    case 2:
                        reverse = 1;
                        break;
                    case 3:
                        reverse = 4;
                        break;
                    case 4:
                        reverse = 3;
                        break;
                    default:
                        break;
                }
                turnActor(enemy, (byte) reverse);
            } else if (isJumping) {
                enemy.setAction((byte) 1);
            }
        } else {
            onMoved(enemy);
        }
        return false;
    }

    // Enemy that pauses (isFlying) for part of each 60-tick cycle
    public boolean updatePausingAi(Actor enemy) {
        if (enemy.dead) {
            return false;
        }
        // Distance is measured from posX + 20 and posY + 30, with a range of 4 cells.
        int dx = Math.abs(enemy.posX + 20 - player2.posX) / cellWidth;
        int dy = Math.abs(enemy.posY + 30 - player2.posY) / cellHeight;
        // Only ticks 0 to 24 turn the enemy horizontally and only 36 to 59 turn it vertically; in
        // between isFlying is set and the facing is kept, though tryMove is still called.
        if (tick % 60 < 25 && dx <= 4 && dx >= 0) {
            if (enemy.posX + 20 > player2.posX) {
                enemy.face(3);
            } else if (enemy.posX + 20 < player2.posX) {
                enemy.face(4);
            }
        }
        if (tick % 60 >= 25 && tick % 60 <= 35) {
            isFlying = true;
        }
        if (tick % 60 > 35) {
            isFlying = false;
            if (dy <= 4 && dy >= 0) {
                if (enemy.posY + 30 > player2.posY) {
                    enemy.face(1);
                } else if (enemy.posY + 30 < player2.posY) {
                    enemy.face(2);
                }
            }
        }
        if (!tryMove(enemy)) {
            int reverse = 1;
            if (aggressive) {
                switch (enemy.direction) {
                    case 1:
                        reverse = 2;
                        break;
                    case 2:
                        reverse = 1;
                        break;
                    case 3:
                        reverse = 4;
                        break;
                    case 4:
                        reverse = 3;
                        break;
                    default:
                        break;
                }
                turnActor(enemy, (byte) reverse);
            } else if (isJumping) {
                enemy.setAction((byte) 1);
            }
        } else {
            onMoved(enemy);
        }
        return false;
    }

    public boolean updateChasingAi(Actor enemy) {
        if (enemy.dead) {
            return false;
        }
        chaseCounter++;
        // Distance is measured from posX + 20 and posY + 25, and the up/down choice compares posY
        // + 35.
        int dx = Math.abs(enemy.posX + 20 - player2.posX) / cellWidth;
        int dy = Math.abs(enemy.posY + 25 - player2.posY) / cellHeight;
        // Tick 15 of each 30-tick cycle matches neither phase, so no turn happens then; 0 to 14
        // prefer horizontal and 16 to 29 vertical.
        if (tick % 30 <= 14) {
            // The range tests need a distance above 0, so within one cell on an axis the enemy
            // does not turn along that axis.
            if (dx <= 4 && dx > 0) {
                if (enemy.posX + 20 > player2.posX) {
                    enemy.face(3);
                } else if (enemy.posX + 20 < player2.posX) {
                    enemy.face(4);
                }
            } else if (dx == 0 && dy <= 4 && dy > 0) {
                if (enemy.posY + 35 > player2.posY) {
                    enemy.face(1);
                } else if (enemy.posY + 35 < player2.posY) {
                    enemy.face(2);
                }
            }
        }
        if (tick % 30 > 15) {
            if (dy <= 4 && dy > 0) {
                if (enemy.posY + 35 > player2.posY) {
                    enemy.face(1);
                } else if (enemy.posY + 35 < player2.posY) {
                    enemy.face(2);
                }
            } else if (dy == 0 && dx <= 4 && dx > 0) {
                if (enemy.posX + 20 > player2.posX) {
                    enemy.face(3);
                } else if (enemy.posX + 20 < player2.posX) {
                    enemy.face(4);
                }
            }
        }
        if (!tryMove(enemy)) {
            int reverse = 1;
            if (aggressive) {
                switch (enemy.direction) {
                    case 1:
                        reverse = 2;
                        break;
                    case 2:
                        reverse = 1;
                        break;
                    case 3:
                        reverse = 4;
                        break;
                    case 4:
                        reverse = 3;
                        break;
                    default:
                        break;
                }
                turnActor(enemy, (byte) reverse);
            } else if (isJumping) {
                enemy.setAction((byte) 1);
            }
        } else {
            onMoved(enemy);
        }
        return false;
    }

}
