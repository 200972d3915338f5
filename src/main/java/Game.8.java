/*
 * Draws every screen of the game on one canvas: paint switches on the static state code and shows
 * either a full-screen text page, the equipment shop, or the map scene. The map scene is layered
 * in a fixed order: the scrolled map buffer, the animated corner icons, the actors sorted by
 * depth, the effects, any popup, the HUD, and then the open Menu panels. Most game state is held
 * in static fields that other classes share, such as the actor and effect pools, the shop cursor,
 * player2 and the tick counter behind the two-frame animations. updateDialogs runs apart from
 * paint and drops Menu panels whose finished flag is set. paint always ends by setting frameReady
 * to 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {

    private String[] helpTexts;

    public Image screenImage;
    /**
     * Together with baseDamage, this is the top-left corner at which drawEquipShop draws the
     * pulsing 24 by 24 cursor border.
     */
    public static int cursorX = 70;
    public static int baseDamage = 55;
    /**
     * Indexes itemPrices and the item name and description arrays, so it must stay within 0 to 15
     * to match the 16 prices.
     */
    public static byte cursorIndex = 0;
    /**
     * Besides its name, drawEquipShop reads this flag to choose between the item description and
     * the purchase-success message.
     */
    public static boolean musicOn = true;

    public static String forwardUrl = "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4";
    /**
     * Shop prices, indexed by cursorIndex and compared against player2.gauge.
     */
    public static final int[] itemPrices = new int[]{
            1000, 2500, 5000, 1500, 2000, 3000,
            4000, 5000, 3000, 4000, 5000, 6000,
            7000, 8000, 8500, 9000
    };

    public static boolean active = false;
    public static final String[] statNames = new String[]{
            "金钱", "等级", "经验", "生命", "攻击", "防御"
    };
    private String[] textLines = null;
    public static final String[] actionLabels = new String[]{"使用", "取消"};
    public static String[] menuOptions = new String[]{ "返回游戏", "声音：", "保存游戏", "退出游戏"};
    public static final String[] onOffLabels = new String[]{"关", "开"};
    public static final String[] statNames2 = new String[]{"生命", "攻击", "防御", "内力提升", "需要等级"};
    public static final String[] greetingTexts = new String[]{"你好!请先去完成新手任务吧!"};
    public static byte bagType;
    public static byte state;
    public static boolean isGameOver;
    /**
     * Set once in the static block and applied in paint, so every width computed from fontHeight
     * and charWidth matches the text actually drawn.
     */
    public static final Font font;
    public static final int fontHeight;
    public static final int charWidth;
    public static int screenWidth;
    public static int screenHeight;

    public static Image logoImage = null;
    public static Image[] actorFrames = null;
    public static Image[] cornerImages = null;
    public static Image[] attackFrames = null;
    public static Image[] centerLeftImages = null;
    public static Image[] centerRightImages = null;
    public static Image[] centerImages = null;
    public static Image[] cornerImages2;

    public static Image arrowImage;
    public static Image frameImage;
    public static Image equipImage;
    public static Actor player2;
    public static int actorCount;
    public static int entityCount;
    /**
     * Fixed pool of 200 slots, of which only the first actorCount are scanned when drawing.
     */
    public static Actor[] actors = new Actor[200];
    /**
     * Only the first entityCount slots are drawn, and null slots among them are skipped.
     */
    public static Effect[] effects = new Effect[90];
    public int cameraX;
    public int cameraY;
    public int selectedIndex2;
    /**
     * Drives the two-frame icon animation through (tick / 2) % 2, which switches between frame 0
     * and frame 1 every two ticks. It also times the end-of-battle banner.
     */
    public static int tick;
    /**
     * Grows by one on each drawPulsingBorder call, which moves the colour gradient around the
     * border.
     */
    public int borderPhase;
    public boolean equipChanged = false;
    /**
     * Counts the paints of the weapon-swap prompt, and it is cleared after the eleventh one.
     */
    public int promptTimer = 0;
    public static String[] creditLines;
    /**
     * Used as the popup width, with cloudOffset as its height. The popup is centred at
     * ((screenWidth - bgOffset) / 2, (screenHeight - cloudOffset) / 2).
     */
    public static int bgOffset;
    public static int cloudOffset;
    public Menu mainMenu;
    public Menu dialogPanel;
    public Menu healthPanel;
    public Menu attackPanel;
    public Menu defensePanel;
    public Menu backPanel;
    public Menu innerPanel;
    public static byte[] bagCounts;
    public static byte[] bagStock;
    public static byte[] bagData;
    public static byte[] effectData;
    /**
     * paint sets this to 1 once it has drawn a frame.
     */
    public static int frameReady = 0;

    boolean hasAllWeapons = false;

    static {
        // Asks MIDP for the system face (0), the bold style (1) and the small size (8).
        font = Font.getFont(0, 1, 8);
        fontHeight = font.getHeight();
        // The width of one CJK glyph. The soft-key labels use it: getWidth() - charWidth * 2
        // right-aligns a two-character label such as the cancel text.
        charWidth = font.charWidth('口');
    }

    public void drawCoinInfo(Graphics g) {
        // Anchor 17 is HCENTER | TOP, so these lines are centred on x; anchor 0 falls back to TOP
        // | LEFT.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("金币可以购买高级装备", getWidth() / 2, 20, 17);
        g.drawString("发送短信赢得游戏金币", getWidth() / 2, 40, 17);
        g.drawString("每条短信换10000金币", getWidth() / 2, 60, 17);
        g.drawString("资费3元，精彩不断", getWidth() / 2, 80, 17);
        g.drawString("确定", 5, getHeight() - 20, 0);
        g.drawString("取消", getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
    }

    public void drawFeatureOpened(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("功能已经开启", getWidth() / 2, 20, 17);
        g.drawString("现在您可以更", getWidth() / 2, 40, 17);
        g.drawString("好的进行游戏了", getWidth() / 2, 60, 17);
    }

    public void drawSmsRecover(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);

        g.drawString("很抱歉，你挂了", getWidth() / 2, 20, 17);
        g.drawString("发送短信选择复活", getWidth() / 2, 40, 17);
        g.drawString("本功能资费3元", getWidth() / 2, 60, 17);
        g.drawString("确定", 5, getHeight() - 20, 0);
        g.drawString("取消", getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
    }

    public void drawEquipShop(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(49, 0, 3);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(screenImage, 0, 0, 20);
        int k = 70;
        int l = 55;
        int j1 = 48;
        int k1 = 48;
        int l1 = 4;
        try {
            if (equipImage == null) {
                // Loaded the first time the shop is drawn, then cached in the static field for
                // later frames.
                equipImage = Image.createImage("/equipImg.png");
            }
        } catch (Exception _ex) {
        }
        g.drawImage(equipImage, k, l, 0);
        // Limits drawing to the 48 by 48 area to the right of the equipment image.
        // drawPulsingBorder then sets its own clip around the cursor.
        g.setClip(equipImage.getWidth() + k, l, j1, k1);
        g.setClip(equipImage.getWidth() + k, l, j1, k1);
        drawPulsingBorder(cursorX, baseDamage, l1 * 6, l1 * 6, g);
        // Resets the clip to a fixed 240 by 320 area rather than the canvas size.
        g.setClip(0, 0, 240, 320);
        // 金币回显区域
        g.setColor(255, 0, 0);
        g.setColor(255, 255, 255);
        g.drawString(itemNames[cursorIndex], 20, 186, 0);
        g.drawString("价格", 126, 186, 0);
        g.drawString("" + itemPrices[cursorIndex], 176, 186, 0);
        g.drawString("金钱：" + player2.gauge, getWidth() / 2, 275, 17);

        g.drawString("返回", getWidth() - charWidth * 3, 275, 0);
        // 真实数值显示区域
        helpTexts = TextWrapper.wrap(itemDescriptions[cursorIndex], getWidth() - 20 * 2);
        // The comparison is strict, so a balance exactly equal to the price falls into the
        // insufficient-funds branch.
        if (player2.gauge > itemPrices[cursorIndex]) {
            if (musicOn) {
                for (int i2 = 0; i2 < helpTexts.length; i2++) {
                    g.drawString(helpTexts[i2], getWidth() / 2, 214 + i2 * fontHeight, 17);
                    g.drawString("购买", 20, 275, 0);
                }
            } else {
                g.drawString("物品购买成功", getWidth() / 2, 214, 17);
                g.drawString("请在属性栏查收", getWidth() / 2 - 10, 214 + fontHeight, 17);
                g.drawString("继续", 20, 275, 0);
            }
        } else {
            g.drawString("金币", 20, 275, 0);
            g.drawString("余额不足请返回游戏", getWidth() / 2, 214, 17);
            g.drawString("按9键进入购买金币", getWidth() / 2, 214 + fontHeight, 17);
        }
    }

    /**
     * The border is drawn as 1-pixel-wide strips, 2 pixels thick, with green falling from 255
     * towards 0 along each edge, giving a yellow-to-red gradient. totalWidth and totalHeight must
     * be positive because both are used as divisors.
     */
    public void drawPulsingBorder(int x, int y, int totalWidth, int totalHeight, Graphics g) {
        g.setClip(x, y, totalWidth + 8, totalHeight + 8);
        for (int i = 0; i < totalWidth; i++) {
            // 上边框
            g.setColor(255, 255 * ((totalWidth - i + borderPhase) % totalWidth) / totalWidth, 0);
            g.fillRect(x + i, y, 1, 2);
            // 下边框
            g.fillRect(x + totalWidth - 1 - i, y + totalHeight, 1, 2);

        }
        for (int i = 0; i < totalHeight; i++) {
            // 右边框
            g.setColor(255, 255 * ((totalHeight - i + borderPhase) % totalHeight) / totalHeight, 0);
            g.fillRect(x + totalWidth - 1, y + i, 2, 1);
            // 左边框
            g.fillRect(x, y + totalHeight - 1 - i, 2, 1);
        }
        borderPhase++;
    }

    public void drawMonsterTooStrong(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("怪物太强大无法战胜？", getWidth() / 2, 20, 17);
        g.drawString("发送短信直接升级", getWidth() / 2, 40, 17);
        g.drawString(" 提高主角属性值", getWidth() / 2, 60, 17);
        g.drawString("本功能资费3元", getWidth() / 2, 80, 17);
        g.drawString("确定", 5, getHeight() - 20, 0);
        g.drawString("取消", getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
    }

    public void drawWeaponHint(Graphics g) {
        String s3 = "游戏中还有两种武器";
        String s1 = "发送短信获得枪和弓";
        String s2 = "资费3元，精彩不断";
        String s5 = "换武器?";
        String ok = "确定";
        String cancel = "取消";
        if (hasAllWeapons) {
            if (equipChanged) {
                promptTimer++;
                // Centres the frame image on the screen and clips to it, so the short swap prompt
                // is drawn on top of the current scene instead of over a cleared screen.
                g.setClip(screenWidth / 2 - frameImage.getWidth() / 2, screenHeight / 2 - frameImage.getHeight() / 2, frameImage.getWidth(), frameImage.getHeight());
                g.drawImage(frameImage, screenWidth / 2 - frameImage.getWidth() / 2, screenHeight / 2 - frameImage.getHeight() / 2, 20);
                g.setColor(255, 0, 0);
                g.drawString(s5, screenWidth / 2 - frameImage.getWidth() / 2 + 8, screenHeight / 2 - frameImage.getHeight() / 2 + 4, 20);
                // promptTimer counts 1 to 11 across paints; on the eleventh it resets and clears
                // equipChanged, so the prompt shows for 11 frames.
                if (promptTimer > 10) {
                    promptTimer = 0;
                    equipChanged = false;
                }
            }
        } else {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.drawString(s3, getWidth() / 2, 20, 17);
            g.drawString(s1, getWidth() / 2, 40, 17);
            g.drawString(s2, getWidth() / 2, 60, 17);
            g.drawString(ok, 5, getHeight() - 20, 0);
            g.drawString(cancel, getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
        }
    }

    public void drawLevelCleared(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("恭喜！本关敌人已经消灭", getWidth() / 2, 20, 17);
        g.drawString("下边的游戏更精彩", getWidth() / 2, 40,17);
        g.drawString("发送短信继续游戏", getWidth() / 2, 60, 17);
        g.drawString("本功能资费3元", getWidth() / 2, 80, 17);
        g.drawString("确定", 5, getHeight() - 20, 0);
        g.drawString("取消", getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
    }

    //绘制方法
    protected void paint(Graphics g) {
        // 设置固定的字体
        g.setFont(font);
        // Each state code selects one screen. States not listed here draw nothing, but frameReady
        // is still set.
        switch (state) {
            case 0:
                drawMusicPrompt(g);
                break;

            case 1:
                drawSplash(g);
                break;

            case 2:
            case 4:
                drawTitleScreen(g);
                break;

            case 41:
                drawEquipShop(g);
                break;
            case 44:
                drawWeaponHint(g);
                break;

            case 42:
                drawFeatureOpened(g);
                break;
            case 40:
                drawCoinInfo(g);
                break;
            case 43:
                drawMonsterTooStrong(g);
                break;
            case 13:
                drawSmsRecover(g);
                break;
            case 45:
                drawLevelCleared(g);
                break;
            case 3:
                drawCreditsScreen(g);
                break;

            case 31:
                drawTimerBar(g);
                break;

            case 32:
                drawIntroAnimation(g);
                break;

            case 9:
                drawHealthBar(g);
                break;

            case 6:
            case 8:
            case 11:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 33:
            case 34:
                // The map and actors are drawn for every state in this group except 18, 20 and 24
                // to 28. When the state is 17, 19 or 21, the first clause is already true, so the
                // panel fields after it are not read.
                if (state != 18 && state != 20 && state != 24 && state != 25 && state != 26 && state != 27 && state != 28
                        || state == 17 && attackPanel.state != 0 || state == 19 && defensePanel.state != 0 || state == 21 && innerPanel.state != 0) {
                    scrollMap();
                    paintMapBuffer(g);
                    // The four animated icons along the bottom edge each flip between frame 0 and
                    // frame 1. Index 1 is used only to measure widths for centring.
                    g.drawImage(cornerImages[(tick / 2) % 2], getWidth() - 30, getHeight() - 20, 0);
                    g.drawImage(attackFrames[(tick / 2) % 2], 8, getHeight() - 20, 0);
                    g.drawImage(centerLeftImages[(tick / 2) % 2], (getWidth() - centerLeftImages[1].getWidth()) / 2 + 25, getHeight() - 22, 0);
                    g.drawImage(centerRightImages[(tick / 2) % 2], (getWidth() - centerRightImages[1].getWidth()) / 2 - 25, getHeight() - 22, 0);
                    g.drawImage(centerImages[(tick / 2) % 2], (getWidth() - centerImages[1].getWidth()) / 2, getHeight() - 22, 0);
                    int j1 = 0;
                    // Both arrays are sized for every actor, but only the first j1 entries are
                    // filled, one per actor that isOnScreen accepts.
                    int i2[] = new int[actorCount];
                    int j2[] = new int[actorCount];
                    for (int i3 = 0; i3 < j2.length; i3++) {
                        if (isOnScreen(actors[i3])) {
                            // The sort key is the actor's bottom edge, posY + frameH.
                            j2[j1] = actors[i3].posY + actors[i3].frameH;
                            i2[j1] = i3;
                            j1++;
                        }
                    }

                    // 按纵坐标排序，由远及近绘制
                    for (int o = 0; o < j1; o++) {
                        for (int k2 = o + 1; k2 < j1; k2++) {
                            // An exchange sort in ascending order of bottom edge. For example,
                            // keys 120, 80, 100 become 80, 100, 120, so actors lower on screen are
                            // drawn later and cover those behind them.
                            if (j2[o] > j2[k2]) {
                                int l2 = j2[o];
                                j2[o] = j2[k2];
                                j2[k2] = l2;
                                int i3 = i2[o];
                                i2[o] = i2[k2];
                                i2[k2] = i3;
                            }
                        }
                    }

                    for (int q = 0; q < j1; q++) {
                        actors[i2[q]].draw(g, cameraX, cameraY);
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xff0000);
                // Effects are drawn after the actors, so they always appear above them.
                for (int j = 0; j < entityCount; j++) {
                    if (effects[j] != null) {
                        effects[j].draw(g, cameraX, cameraY);
                    }
                }

                if (state == 11)
                    drawMenu(g, (screenWidth - bgOffset) / 2, (screenHeight - cloudOffset) / 2);
                else if (state == 13 || state == 30) {
                    // For the first 20 ticks, a red screen with a bordered popup shows either the
                    // defeat or the mission-complete message.
                    if (tick <= 20) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(255, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        drawBorderImage(g, arrowImage, (screenWidth - bgOffset) / 2, (screenHeight - cloudOffset) / 2, bgOffset, cloudOffset);
                        g.setColor(0xffffff);
                        g.setClip((screenWidth - bgOffset) / 2, (screenHeight - cloudOffset) / 2, bgOffset, cloudOffset);
                        String s = "";
                        if (state == 13) {
                            s = "战斗失败";
                        } else {
                            s = "任务完成！";
                        }
                        g.drawString(s, (screenWidth - bgOffset) / 2 + 2, (screenHeight - cloudOffset) / 2 + 2, 20);
                    }

                    // From tick 20 onwards, the bag arrays are replaced with new zeroed ones (4,
                    // 36, 36 and 12 bytes), the level is cleared and scene 31 is set. The break
                    // then leaves the outer switch, so neither the HUD nor the panels are drawn on
                    // this frame.
                    if (tick >= 20) {
                        bagCounts = new byte[4];
                        bagStock = new byte[36];
                        bagData = new byte[36];
                        effectData = new byte[12];
                        clearLevel(true);
                        setScene((byte) 31);
                        break;
                    }
                }

                // 画界面
                if (state != 13 && state != 30)
                    drawHud(g);

                // Menus are advanced and painted after the HUD, so they cover it.
                switch (state) {
                    default:
                        break;

                    case 8:
                        // advance runs before paint and activate runs after it, and this order
                        // repeats on every frame while state is 8.
                        mainMenu.advance();
                        mainMenu.paint(g);
                        mainMenu.activate();
                        break;

                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        // Each panel that is still referenced is stepped and drawn. They are
                        // painted in a fixed order, so backPanel is painted last and ends up on
                        // top.
                        if (dialogPanel != null) {
                            dialogPanel.advance();
                            dialogPanel.paint(g);
                        }
                        if (healthPanel != null) {
                            healthPanel.advance();
                            healthPanel.paint(g);
                        }
                        if (attackPanel != null) {
                            attackPanel.advance();
                            attackPanel.paint(g);
                        }
                        if (defensePanel != null) {
                            defensePanel.advance();
                            defensePanel.paint(g);
                        }
                        if (innerPanel != null) {
                            innerPanel.advance();
                            innerPanel.paint(g);
                        }
                        if (backPanel != null) {
                            backPanel.advance();
                            backPanel.paint(g);
                        }
                        if (state == 18 || state == 20 || state == 24 || state == 25) {
                            // creditLines is shown as a centred list popup, using bgOffset by
                            // cloudOffset as its size.
                            drawListPanel(g, creditLines, (screenWidth - bgOffset) / 2, (screenHeight - cloudOffset) / 2, bgOffset, cloudOffset);
                        }
                        if (state == 26 || state == 27 || state == 28 || state == 29) {
                            int i1 = (screenWidth - bgOffset) / 2;
                            int k = (screenHeight - cloudOffset) / 2;
                            drawBorderImage(g, arrowImage, i1, k, bgOffset, cloudOffset);
                            g.setColor(0xffffff);
                            g.setClip(i1 + 4, k + 4, bgOffset, cloudOffset);
                            if (state == 26) {
                                g.drawString("金钱不够！", i1 + 4, k + 4, 20);
                            } else if (state == 27) {
                                g.drawString("等级不够！", i1 + 4, k + 4, 20);
                            } else if (state == 28) {
                                g.drawString("箱子已满！", i1 + 4, k + 4, 20);
                            } else if (state == 29) {
                                // Saving happens inside paint, right after the message is drawn.
                                // Setting state to 6 straight away means saveRole runs only once.
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.drawString("正在保存数据...", i1 + 4, k + 4, 20);
                                saveRole();
                                state = 6;
                            }
                        }
                        break;
                }
                if (state == 33 || state == 34) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // States 33 and 34 overlay a text box at the origin on top of everything drawn
                    // before it.
                    drawTextBox(g, 0, 0);
                }
                break;

            default:
                break;
        }
        frameReady = 1;
    }

    /**
     * Should run regularly while panels are open. A panel whose finished flag is set stays
     * referenced, and keeps being painted, until this method clears it in state 6 or 15.
     */
    public void updateDialogs() {
        switch (state) {
            default:
                break;

            case 6:
                if (dialogPanel != null && dialogPanel.finished) {
                    dialogPanel = null;
                }
                if (mainMenu != null && mainMenu.finished) {
                    // The spare value of the closed main menu chooses the area: 10 enters area 0
                    // and 15 enters area 1, while any other value only closes the menu.
                    if (mainMenu.spare == 10) {
                        enterArea(0);
                    } else if (mainMenu.spare == 15) {
                        enterArea(1);
                    }
                    mainMenu = null;
                    // Resets the selection index to -1 together with dropping the menu.
                    selectedIndex2 = -1;
                }
                if (backPanel != null && backPanel.finished) {
                    backPanel = null;
                    // Closing the back panel also resets bagType to 0.
                    bagType = 0;
                }
                break;

            // In state 15 only the attack, defence and inner panels are released.
            case 15:
                if (attackPanel != null && attackPanel.finished) {
                    attackPanel = null;
                }
                if (defensePanel != null && defensePanel.finished) {
                    defensePanel = null;
                }
                if (innerPanel != null && innerPanel.finished) {
                    innerPanel = null;
                }
                break;
        }
    }


    //绘制血量
    public void drawHud(Graphics g) {
        int x = 11;
        int y = 7;
        int i3 = 67;
        int l1 = 9;

        g.setClip(x, y, i3, l1);
        g.setColor(0x0);
        g.fillRect(x, y, i3, l1);
        // Clips the red fill to the share of health left. For example, hp 50 of maxHp 100 gives 50
        // * 67 / 100 = 33 pixels of the 67-pixel bar.
        g.setClip(x, y, player2.hp * i3 / player2.maxHp, l1);
        g.setColor(0xff0000);
        g.fillRect(x, y, i3, l1);

        int i = 64;
        int j = 3;
        int x1 = 8;
        int y1 = 19;
        g.setClip(x1, y1, i, j);
        g.setColor(0x000000);
        g.fillRect(x1, y1, i, j);
        // The second bar is scaled against 40, so drawOffset - flipCount = 40 fills all 64 pixels,
        // and 20 fills 32 pixels.
        g.setClip(x1, y1, (player2.drawOffset - player2.flipCount) * i / 40, j);
        g.setColor(0xCAC67C);
        g.fillRect(x1, y1, i, j);

        g.setClip(0, 0, cornerImages2[0].getWidth(), cornerImages2[0].getHeight());
        g.drawImage(cornerImages2[0], 0, 0, 0);
        g.setClip(screenWidth - cornerImages2[1].getWidth(), 0, cornerImages2[1].getWidth(), cornerImages2[1].getHeight());
        g.drawImage(cornerImages2[1], screenWidth - cornerImages2[1].getWidth(), 0, 0);
        g.setClip(screenWidth - cornerImages2[1].getWidth() + 6, 6, logoImage.getWidth(), logoImage.getHeight() / 3);
        // logoImage holds three stacked frames of equal height. The clip shows a single frame, and
        // Actor.variant shifts the image up by variant thirds, so variant 0 to 2 selects which
        // frame appears.
        g.drawImage(logoImage, screenWidth - cornerImages2[1].getWidth() + 6, 6 - Actor.variant * logoImage.getHeight() / 3, 0);
    }
}
