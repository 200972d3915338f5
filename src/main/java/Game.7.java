/*
 * Keeps the visible part of a two-layer tile map in the off-screen image mapBuffer and draws the
 * game's full-screen pictures. rebuildMapBuffer paints every visible cell. scrollMap then only
 * shifts the buffer by one cell and repaints the strip that came into view, and paintMapBuffer
 * blits the result with the camera's sub-tile remainder. cameraX/cameraY, bonusPoints/lastTileY
 * and inGame are the state these three share. The other painters read the shared counters tick and
 * frameCount and the static screen size, so screenWidth, screenHeight and the images they draw
 * must be set before any of them runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: map scrolling and redraw, the splash, music prompt, title, credits, bar and
// intro screens, and a wrapped text box.
public class Game extends Canvas implements Runnable {
    public Image canvasImage;
    public static boolean musicOn = true;
    public static String forwardUrl = "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4";
    public static final String[] statNames = {"\u91d1\u94b1", "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u751f\u547d", "\u653b\u51fb", "\u9632\u5fa1"};
    /**
     * Number of characters of the current line that drawTextBox shows; it must not exceed that
     * line's length, or substring throws.
     */
    private int charsPerLine;
    private int cursorY;
    /**
     * Zero means drawTextBox shows only the partly revealed line cursorY; any other value shows
     * line cursorY in full plus the partly revealed next line.
     */
    private int lineOffset;
    private boolean hasMoreText = false;
    private String[] textLines = null;

    /** Tile edge length in pixels. */
    public int fontSize = 16;

    public static int frameCount = 0;
    public static String[] dialogLines = null; // 换行后的剧情文本缓存
    public static String[] mainMenuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
    public static String noRecordText = "没有记录";
    public static String[] menuOptions = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
    public static final String[] onOffLabels = {"关", "开"};
    /**
     * Screen selector; drawTitleScreen treats 2 as the blinking start prompt and 4 as the menu.
     */
    public static byte state;
    /**
     * Face 0, style 1, size 8 are the MIDP constants for the system face, bold and small;
     * fontHeight and charWidth below come from this font and place the softkey labels.
     */
    public static final Font font = Font.getFont(0, 1, 8);
    public static final int fontHeight = font.getHeight();
    public static final int charWidth = font.charWidth('\u53e3');
    public static int screenWidth;
    public static int screenHeight;
    public static Image bgImage = null;
    public static Image introBackground = null;
    public static Image endingBackground = null;
    public static Image actorSheet = null;
    public static Image actorFrames2 = null;
    public static Image effectImage = null;
    public static Image bgImage2 = null;
    public static Image[] actorFrames = null;
    public static Image panelImage;

    public static Image[] menuImages;
    public static Image[] buttonImages;
    public static Image loadIcon = null;
    public static Image barSprite = null;
    /**
     * Index into onOffLabels (0 or 1) that the sound menu entry shows.
     */
    public static byte currentDirection = 1;
    /**
     * Indexed [column][row]; each value is a 1-based tile number into backBuffer, zero means
     * nothing is drawn, and only the absolute value is used.
     */
    public byte[][] mapTiles;
    /**
     * Second layer with the same indexing as mapTiles, drawn over it in the same cell.
     */
    public byte[][] blockMap;
    /**
     * Tile sheet: tiles are laid out left to right in rows of backBuffer.getWidth() / fontSize
     * tiles each.
     */
    public Image backBuffer;
    /**
     * Camera offset in pixels; the first visible tile column is -cameraX / fontSize, so the map
     * scrolls right as this grows more negative.
     */
    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    /**
     * cellWidth and cellHeight are the clip size for one cell, so only one tile of the sheet shows
     * through.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * gold2 and hitCount are the visible column and row counts minus one; the map code walks gold2
     * + 1 columns and hitCount + 1 rows.
     */
    public int gold2;
    public int hitCount;
    public static int tick;
    public int animTick = 0;
    public int kills = 0;
    public static String[] creditLines;
    /**
     * Progress step for drawHealthBar; 20 steps fill the whole bar width.
     */
    public int loadStep;
    public Image mapBuffer;
    public Image scratchImage;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    /**
     * Tile column that mapBuffer was last drawn for; scrollMap compares it with the current column
     * to pick the shift direction.
     */
    public int bonusPoints;
    /**
     * Tile row that mapBuffer was last drawn for, used the same way as bonusPoints for vertical
     * moves.
     */
    public int lastTileY;
    /**
     * When set, the next scrollMap call does a full rebuild instead of a shift and then clears the
     * flag.
     */
    public boolean inGame;
    /**
     * A value of 1 swaps the yes/no softkey labels in the music prompt; a value of 3 hides the
     * on/off suffix in the menu.
     */
    public static int backSide;
    public boolean hasRecord = false;

    /**
     * Each branch shifts the buffer by exactly one cell and repaints a single edge strip, so it
     * matches a change of one tile column or row since the last call. A horizontal change is
     * handled first, and only one branch runs per call.
     */
    public void scrollMap() {
        if (inGame) {
            rebuildMapBuffer();
            inGame = false;
            return;
        }
        // Integer division truncates toward zero: cameraX = -35 with 16-pixel tiles gives startX =
        // 2.
        int startX = -cameraX / fontSize;
        int startY = -cameraY / fontSize;
        int visibleCols = gold2 + 1;
        int visibleRows = hitCount + 1;
        int bottomRow = startY + visibleRows - 1;
        int rightCol = startX + visibleCols - 1;
        int padX = 0;
        int padY = 0;

        // Example: a 128-pixel-wide sheet with 16-pixel tiles gives 8 tiles per row, so tile 10
        // (index 9) sits at sheet column 1, row 1.
        int tilesPerRow = backBuffer.getWidth() / fontSize;
        bufferGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());

        // The camera moved one column right, so the contents shift left by one cell and the new
        // right-hand column is painted.
        if (bonusPoints < startX) {
            // Rows are copied through scratchImage, which is filled and drawn via screenGraphics,
            // because an image cannot reliably be drawn onto itself. Each strip is read at
            // -cellWidth and pasted at x = 0.
            for (int row = hitCount; row >= 0; row--) {
                int pixelY = row * cellWidth;
                screenGraphics.fillRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
                screenGraphics.drawImage(mapBuffer, -cellWidth, -pixelY, 20);
                bufferGraphics.drawImage(scratchImage, 0, pixelY, 20);
            }
            bufferGraphics.setColor(0);
            if (rightCol >= 0 && rightCol < mapCols) {
                for (int tileY = startY; tileY < startY + visibleRows; tileY++) {
                    if (tileY < 0 || tileY >= mapRows) continue;
                    int tileId = Math.abs(mapTiles[rightCol][tileY]);
                    int screenY = (tileY - startY) * fontSize;
                    // Clipping to the cell makes the sheet, drawn offset so the wanted tile lands
                    // on the cell, show just that tile.
                    bufferGraphics.setClip((rightCol - startX) * fontSize, screenY, cellWidth, cellHeight);
                    if (tileId != 0) {
                        // Subtracting the tile's sheet position moves the sheet so tile (tileId -
                        // 1) falls exactly on the cell; with tile 10 and 8 tiles per row, the
                        // sheet is drawn 16 pixels left and 16 pixels up of the cell.
                        bufferGraphics.drawImage(backBuffer, (rightCol - startX) * fontSize - (tileId - 1) % tilesPerRow * fontSize, screenY - (tileId - 1) / tilesPerRow * fontSize, 20);
                    }
                    int blockId = Math.abs(blockMap[rightCol][tileY]);
                    if (blockId != 0) {
                        bufferGraphics.drawImage(backBuffer, (rightCol - startX) * fontSize - (blockId - 1) % tilesPerRow * fontSize, screenY - (blockId - 1) / tilesPerRow * fontSize, 20);
                    }
                }
            }
            // Records the new column so the next call compares against it.
            bonusPoints = startX;
        } else if (bonusPoints > startX) {
            for (int row = hitCount; row >= 0; row--) {
                screenGraphics.fillRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
                screenGraphics.drawImage(mapBuffer, 0, -(row * fontSize), 20);
                bufferGraphics.drawImage(scratchImage, cellWidth, row * fontSize, 20);
            }
            if (startX >= 0 && startX < mapCols) {
                for (int tileY = startY; tileY < startY + visibleRows; tileY++) {
                    if (tileY < 0 || tileY >= mapRows) continue;
                    int tileId = Math.abs(mapTiles[startX][tileY]);
                    int screenY = (tileY - startY) * fontSize;
                    bufferGraphics.setClip(0, screenY, cellWidth, cellHeight);
                    if (tileId != 0) {
                        bufferGraphics.drawImage(backBuffer, -((tileId - 1) % tilesPerRow * fontSize), screenY - (tileId - 1) / tilesPerRow * fontSize, 20);
                    }
                    int blockId = Math.abs(blockMap[startX][tileY]);
                    if (blockId != 0) {
                        bufferGraphics.drawImage(backBuffer, -((blockId - 1) % tilesPerRow * fontSize), screenY - (blockId - 1) / tilesPerRow * fontSize, 20);
                    }
                }
            }
            bonusPoints = startX;
        } else if (lastTileY < startY) {
            for (int row = 1; row <= hitCount; row++) {
                screenGraphics.fillRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
                screenGraphics.drawImage(mapBuffer, 0, -row * cellHeight, 20);
                bufferGraphics.drawImage(scratchImage, 0, (row - 1) * cellHeight, 20);
            }
            // Only the new bottom row is painted, and only when it lies inside the map; outside
            // rows keep whatever the copy left there.
            if (bottomRow >= 0 && bottomRow < mapRows) {
                for (int tileX = startX; tileX < startX + visibleCols; tileX++) {
                    if (tileX < 0 || tileX >= mapCols) continue;
                    int tileId = Math.abs(mapTiles[tileX][bottomRow]);
                    int screenY = (bottomRow - startY) * fontSize;
                    bufferGraphics.setClip((tileX - startX) * fontSize, screenY, cellWidth, cellHeight);
                    if (tileId != 0) {
                        bufferGraphics.drawImage(backBuffer, (tileX - startX) * fontSize - (tileId - 1) % tilesPerRow * fontSize, screenY - (tileId - 1) / tilesPerRow * fontSize, 20);
                    }
                    int blockId = Math.abs(blockMap[tileX][bottomRow]);
                    if (blockId != 0) {
                        bufferGraphics.drawImage(backBuffer, (tileX - startX) * fontSize - (blockId - 1) % tilesPerRow * fontSize, screenY - (blockId - 1) / tilesPerRow * fontSize, 20);
                    }
                }
            }
            lastTileY = startY;
        } else if (lastTileY > startY) {
            for (int row = hitCount; row >= 0; row--) {
                screenGraphics.fillRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
                screenGraphics.drawImage(mapBuffer, 0, -(row * fontSize), 20);
                bufferGraphics.drawImage(scratchImage, 0, (row + 1) * fontSize, 20);
            }
            if (startY >= 0 && startY < mapRows) {
                for (int tileX = startX; tileX < startX + visibleCols; tileX++) {
                    if (tileX < 0 || tileX >= mapCols) continue;
                    int tileId = Math.abs(mapTiles[tileX][startY]);
                    bufferGraphics.setClip((tileX - startX) * fontSize, 0, cellWidth, cellHeight);
                    if (tileId != 0) {
                        bufferGraphics.drawImage(backBuffer, (tileX - startX) * fontSize - (tileId - 1) % tilesPerRow * fontSize, -((tileId - 1) / tilesPerRow * fontSize), 20);
                    }
                    int blockId = Math.abs(blockMap[tileX][startY]);
                    if (blockId != 0) {
                        bufferGraphics.drawImage(backBuffer, (tileX - startX) * fontSize - (blockId - 1) % tilesPerRow * fontSize, -((blockId - 1) / tilesPerRow * fontSize), 20);
                    }
                }
            }
            lastTileY = startY;
        }
    }

    /**
     * Clears the buffer to black and draws every visible cell of both layers. Cells outside the
     * map are skipped and stay black. It then records the column and row the buffer now starts at,
     * so scrollMap's later comparisons start from here.
     */
    public void rebuildMapBuffer() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int startX = -cameraX / fontSize;
        int startY = -cameraY / fontSize;
        int endX = startX + gold2 + 1;
        int endY = startY + hitCount + 1;
        int padA = 0, padB = 0, padC = 0;
        int tilesPerRow = backBuffer.getWidth() / fontSize;
        for (int tileY = startY; tileY < endY; tileY++) {
            int screenY = (tileY - startY) * fontSize;
            // screenY is worked out before this range check, but rows outside the map still draw
            // nothing.
            if (tileY < 0 || tileY >= mapRows) continue;
            for (int tileX = startX; tileX < endX; tileX++) {
                if (tileX < 0 || tileX >= mapCols) continue;
                int tileId = Math.abs(mapTiles[tileX][tileY]);
                int screenX = (tileX - startX) * fontSize;
                bufferGraphics.setClip(screenX, screenY, cellWidth, cellHeight);
                if (tileId != 0) {
                    bufferGraphics.drawImage(backBuffer, screenX - (tileId - 1) % tilesPerRow * fontSize, screenY - (tileId - 1) / tilesPerRow * fontSize, 20);
                }
                int blockId = Math.abs(blockMap[tileX][tileY]);
                if (blockId != 0) {
                    bufferGraphics.drawImage(backBuffer, screenX - (blockId - 1) % tilesPerRow * fontSize, screenY - (blockId - 1) / tilesPerRow * fontSize, 20);
                }
            }
        }
        bonusPoints = startX;
        lastTileY = startY;
        // Resets the clip left over from the last cell so later drawing on this buffer is not
        // confined to one tile.
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The buffer starts on a tile boundary, so it is drawn at the camera's remainder within one
     * tile: cameraX = -35 with 16-pixel tiles gives -35 + 32 = -3, shifting it 3 pixels left.
     */
    public void paintMapBuffer(Graphics graphics) {
        int offsetX = cameraX + -cameraX / fontSize * fontSize;
        int offsetY = cameraY + -cameraY / fontSize * fontSize;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(mapBuffer, offsetX, offsetY, 20);
    }

    /**
     * Draws nothing until panelImage is loaded. Once it is, it fills the screen white (16777215 is
     * 0xFFFFFF) and centres the image with anchor 3 (horizontal and vertical centre).
     */
    private void drawSplash(Graphics graphics) {
        if (panelImage != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(panelImage, screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * Anchor 17 centres the prompt horizontally at its top edge. The two labels sit at the bottom
     * corners, the right one inset by one wide-character width.
     */
    private void drawMusicPrompt(Graphics graphics) {
        String prompt = "是否开启音乐？";
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawOutlinedText(graphics, prompt, screenWidth / 2, screenHeight / 2, 16777215, 0, 17);
        graphics.setColor(16777215);
        if (backSide != 1) {
            graphics.drawString("是", 0, screenHeight - fontHeight, 0);
            graphics.drawString("否", screenWidth - charWidth, screenHeight - fontHeight, 0);
        }

        if (backSide == 1) {
            graphics.drawString("否", 0, screenHeight - fontHeight, 0);
            graphics.drawString("是", screenWidth - charWidth, screenHeight - fontHeight, 0);
        }
    }

    /**
     * animTick counts calls and wraps to zero after reaching 44.
     */
    private void drawTitleScreen(Graphics graphics) {
        animTick++;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(menuImages[0], 0, 0, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int offsetX = 0;
        int offsetY = 0;
        // The start prompt appears only once tick reaches 24, then blinks in three-tick steps:
        // visible for ticks 24 to 26, hidden for 27 to 29, and so on.
        if (state == 2 && tick >= 24 && tick / 3 % 2 == 0) {
            drawOutlinedText(graphics, "按任意键开始", screenWidth / 2, screenHeight - 30, 14145518, 5001569, 17);
        }

        // Menu mode: kills is the selected index into mainMenuItems, shown in a red bar 50 pixels
        // high at the bottom with a frame drawn over it.
        if (state == 4) {
            graphics.setColor(16711680);
            graphics.fillRect(cameraX, screenHeight - 50, screenWidth, 50);
            drawFrame(graphics, cameraX, screenHeight - 50, screenWidth, 50);
            int spareX = 0;
            int spareY = 0;
            String emptyLabel = "";
            String label = mainMenuItems[kills];
            // The sound entry (index 2) gets the on/off label appended unless backSide is 3.
            if (backSide != 3 && kills == 2) {
                label = new StringBuffer().append(label).append(onOffLabels[currentDirection]).toString();
            }
            // The load entry (index 1) is replaced by noRecordText when no saved record exists.
            if (kills == 1 && !hasRecord) {
                label = noRecordText;
            }
            // The layout is centred on the width of entry 1 whatever label is shown, so the arrows
            // stay put as the selection changes.
            int stringWidth = font.stringWidth(mainMenuItems[1]);
            int startX = (screenWidth - stringWidth) / 2 - 21 - 5;
            int rowY = screenHeight - 40;

            // Each arrow is clipped to a 13x12 area and nudged one pixel every other tick. The
            // right arrow is the same image drawn with transform 2, the MIDP horizontal mirror.
            graphics.setClip(startX + tick % 2 - 5, rowY + 5, 13, 12);
            graphics.drawImage(buttonImages[0], startX + tick % 2 - 5, rowY + 5, 0);
            graphics.setClip(startX + 90 + 40 + tick % 2, rowY + 5, 13, 12);
            graphics.drawRegion(buttonImages[0], 0, 0, 13, 12, 2, startX + 90 + 40 + tick % 2, rowY + 5, 0);

            rowY -= 5;
            graphics.setClip(startX + 26, rowY + 7, stringWidth, 25);
            drawOutlinedText(graphics, label, startX + 26, rowY + 7, 14145518, 5001569, 20);
        }

        if (animTick >= 44) animTick = 0;
    }

    private void drawCreditsScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawListPanel(graphics, creditLines, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a progress bar driven by loadStep. The fill width is loadStep * screenWidth / 20, so
     * with a 176-pixel screen step 5 fills 44 pixels. Two icons ride on the fill's right edge.
     */
    private void drawHealthBar(Graphics graphics) {
        int[] spriteOffsets = {0, 14, 32};
        int[] clipWidths = {14, 18, 20};
        int originX = 0;
        int barY = screenHeight - 50;
        int screenW = screenWidth;
        int barHeight = 10;
        int frameWidth = barSprite.getWidth() / 3;
        int frameHeight = barSprite.getHeight();

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, barY, loadStep * screenWidth / 20, barHeight);
        graphics.setColor(16777215);
        graphics.drawRect(-1, barY, screenW + 2, barHeight);
        // loadStep % 3 picks one of three frames in loadIcon; spriteOffsets gives each frame's x
        // position and clipWidths its width.
        graphics.setClip(originX + loadStep * screenWidth / 20, barY - 22, clipWidths[loadStep % 3], 20);
        graphics.drawImage(loadIcon, originX + loadStep * screenWidth / 20 - spriteOffsets[loadStep % 3], barY - 22, 0);
        graphics.setClip(originX + loadStep * screenWidth / 20 - 30, barY - 30, frameWidth, frameHeight);
        // barSprite holds three equal frames side by side; it is shifted by frameWidth times the
        // frame index so the clip shows one frame, 30 pixels behind the fill edge.
        graphics.drawImage(barSprite, originX + loadStep * screenWidth / 20 - frameWidth * (loadStep % 3) - 30, barY - 30, 0);
    }

    /**
     * Same drawing as drawHealthBar but driven by the shared tick, so it fills after 20 ticks and
     * then runs past the right edge.
     */
    private void drawTimerBar(Graphics graphics) {
        int[] spriteOffsets = {0, 14, 32};
        int[] clipWidths = {14, 18, 20};
        int originX = 0;
        int barY = screenHeight - 50;
        int screenW = screenWidth;
        int barHeight = 10;
        int frameWidth = barSprite.getWidth() / 3;
        int frameHeight = barSprite.getHeight();

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, barY, tick * screenWidth / 20, barHeight);
        graphics.setColor(16777215);
        graphics.drawRect(-1, barY, screenW + 2, barHeight);
        graphics.setClip(originX + tick * screenWidth / 20, barY - 22, clipWidths[tick % 3], 20);
        graphics.drawImage(loadIcon, originX + tick * screenWidth / 20 - spriteOffsets[tick % 3], barY - 22, 0);
        graphics.setClip(originX + tick * screenWidth / 20 - 30, barY - 30, frameWidth, frameHeight);
        graphics.drawImage(barSprite, originX + tick * screenWidth / 20 - frameWidth * (tick % 3) - 30, barY - 30, 0);
    }

    /**
     * Advances the static frameCount once per call. Frames 0 to 19 show a still scene. Frames 20
     * to 109 walk five sprites right, and 110 to 118 wipe to black. Frames 119 to 121 match no
     * branch and stay black. From frame 122 the second scene runs its timed events. Every scene
     * keeps black bars of 20 pixels at the top and 70 at the bottom.
     */
    private void drawIntroAnimation(Graphics graphics) {
        frameCount++;
        int introEnd = 20;
        int panEnd = 110;
        int fadeEnd = 119;
        int endStart = 122;
        int frameWidth = bgImage.getWidth() / 3;
        int bgHeight = bgImage.getHeight();
        int[] bobX = {0, 10, 20, 10, 0};
        // bobX and bobY give each walker's offset within the group; the whole group enters from x
        // = -80 and moves 3 pixels per frame.
        int[] bobY = {80, 90, 100, 110, 120};

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (frameCount >= 0 && frameCount < introEnd) {
            graphics.drawImage(introBackground, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
        } else if (frameCount >= introEnd && frameCount < panEnd) {
            // Animated sprites move across the scene, each with an oval shadow
            graphics.drawImage(introBackground, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            for (int s = 0; s < bobX.length; s++) {
                graphics.setColor(0);
                // The shadow is a filled 20x8 oval placed 28 pixels below the sprite's top.
                graphics.setClip(-80 + frameCount * 3 + bobX[s], 0 + bobY[s] + 28, 24, 8);
                graphics.fillArc(-80 + frameCount * 3 + bobX[s], 0 + bobY[s] + 28, 20, 8, 0, 360);
                graphics.setClip(-80 + frameCount * 3 + bobX[s], 0 + bobY[s], frameWidth, bgHeight);
                // bgImage is used as a three-frame strip and tick % 3 picks the frame.
                graphics.drawImage(bgImage, -80 + frameCount * 3 + bobX[s] - frameWidth * (tick % 3), 0 + bobY[s], 0);
            }
        } else if (frameCount >= panEnd && frameCount < fadeEnd) {
            // Wipe the scene to black
            graphics.drawImage(introBackground, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            graphics.setColor(0);
            // The black rectangle grows 20 pixels per frame: at frame 118 it is 160 pixels wide.
            graphics.fillRect(0, 0, 0 + (frameCount - panEnd) * 20, screenHeight - 50);
        } else if (frameCount >= endStart) {
            // Second scene with animated sprites
            graphics.drawImage(endingBackground, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            int sheetW = actorSheet.getWidth() / 3;
            int sheetHeight = actorSheet.getHeight();
            // Fixed positions of seven animated figures, each cycling through the three frames of
            // actorSheet.
            int[] sheetX = {0, 28, 42, 106, 106, 155, 155};
            int[] sheetY = {58, 58, 58, 33, 50, 27, 44};
            for (int s = 0; s < sheetX.length; s++) {
                graphics.setClip(sheetX[s], sheetY[s], sheetW, sheetHeight);
                graphics.drawImage(actorSheet, sheetX[s] - tick % 3 * sheetW, sheetY[s], 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            int actorW = actorFrames2.getWidth() / 2;
            int actorH = actorFrames2.getHeight();
            // The two-frame figure at (88, 118) alternates every three ticks and appears only for
            // the first 70 frames of this scene.
            if (frameCount < endStart + 70) {
                graphics.setClip(88, 118, actorW, actorH);
                graphics.drawImage(actorFrames2, 88 - tick / 3 % 2 * actorW, 118, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // Scene transition: horizontal wipe reveal
            if (frameCount - endStart < 9) {
                graphics.setColor(0);
                // Reveal wipe: the black cover starts at x = (frameCount - 122) * 20, so at 122 it
                // covers everything and by 130 it begins at x = 160.
                graphics.fillRect(0 + (frameCount - endStart) * 20, 0, screenWidth, screenHeight - 50);
            }
            // The effect image flashes at (28, 68) on one frame, stays at (68, 108) for frames 153
            // to 201, and flashes at (158, 48) on frame 202.
            if (frameCount == endStart + 29) {
                graphics.drawImage(effectImage, 28, 68, 0);
            }
            if (frameCount > endStart + 30 && frameCount < endStart + 80) {
                graphics.drawImage(effectImage, 68, 108, 0);
            }
            if (frameCount == endStart + 80) {
                graphics.drawImage(effectImage, 158, 48, 0);
            }
            // Screen wipe to new scene
            if (frameCount > endStart + 100 && frameCount <= endStart + 150) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 0 + (frameCount - (endStart + 100)) * 20, screenHeight - 50);
            }
            // The caption appears from frame 263 on, over the wipe and the next scene.
            if (frameCount > endStart + 140) {
                graphics.setColor(16777215);
                graphics.drawString("20年后......", screenWidth >> 1, 50, 17);
            }
            // 20年后场景：新背景从下向上平移
            if (frameCount > endStart + 150 && frameCount <= endStart + 220) {
                // The background rises one pixel per frame, from y = -1 at frame 273 to y = -70 at
                // frame 342, which is where the next block holds it.
                graphics.drawImage(bgImage2, 0, 0 - (frameCount - (endStart + 150)), 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 20);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            }
            // 20年后场景：停留稳定显示
            if (frameCount > endStart + 220) {
                graphics.drawImage(bgImage2, 0, -70, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 20);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            }
        }
        // Story text scrolls upward in two passes
        if (tick > 2 && frameCount <= endStart + 140) {
            dialogLines = wrapText(storyIntro[0], screenWidth - 20);
            graphics.setClip(0, screenHeight - 65, screenWidth, 60);
            graphics.setColor(16777215);
            for (int line = 0; line < dialogLines.length; line++) {
                graphics.drawString(dialogLines[line], screenWidth >> 1, screenHeight - frameCount + 22 * (line - 1), 17);
            }
        }
        // The second passage restarts its scroll from the bottom at frame 262, as the first
        // passage stops.
        if (frameCount > endStart + 140) {
            dialogLines = wrapText(storyIntro[1], screenWidth - 20);
            graphics.setClip(0, screenHeight - 65, screenWidth, 60);
            graphics.setColor(16777215);
            for (int line = 0; line < dialogLines.length; line++) {
                graphics.drawString(dialogLines[line], screenWidth >> 1, screenHeight - (frameCount - (endStart + 140)) + 22 * (line - 1), 17);
            }
        }
        // After frame 432 the sequence hands over to enterLevel; frameCount is static and is not
        // reset here.
        if (frameCount > endStart + 310) {
            enterLevel(false);
        }
    }

    /**
     * Draws a 50-pixel box across the screen and prints the wrapped text held in textLines,
     * starting at line cursorY. Each string is drawn twice, one pixel apart, to thicken it.
     */
    private void drawTextBox(Graphics graphics, int x, int y) {
        graphics.setColor(15850399);
        graphics.fillRect(x, y, screenWidth, 50);
        drawFrame(graphics, x, y, screenWidth, 50);
        graphics.setColor(0);
        if (lineOffset == 0) {
            // The partly revealed line shows its first charsPerLine characters.
            graphics.drawString(textLines[cursorY].substring(0, charsPerLine), x + 10, y + 4, 20);
            graphics.drawString(textLines[cursorY].substring(0, charsPerLine), x + 10 + 1, y + 4, 20);
        } else {
            graphics.drawString(textLines[cursorY], x + 10, y + 4, 20);
            graphics.drawString(textLines[cursorY], x + 10 + 1, y + 4, 20);
            // Needs cursorY + 1 to be a valid line; the second line is drawn 20 pixels below the
            // first.
            graphics.drawString(textLines[cursorY + 1].substring(0, charsPerLine), x + 10, y + 4 + 20, 20);
            graphics.drawString(textLines[cursorY + 1].substring(0, charsPerLine), x + 10 + 1, y + 4 + 20, 20);
        }

        // While more text follows, a marker in the lower right alternates between actorFrames[0]
        // and actorFrames[1] every two ticks.
        if (hasMoreText) {
            graphics.drawImage(actorFrames[(tick / 2) % 2], x + screenWidth - actorFrames[0].getWidth() - 5, y + 20 + 10, 20);
        }
    }

}
