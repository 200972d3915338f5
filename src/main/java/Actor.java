/*
 * Models one game actor, either the player hero (type 0) or another type such as a monster or a
 * static object. It takes its stats from a per-type table, loads its sprite sheets, draws itself
 * each frame, and runs a small timed state machine: idle/walk (0), two combo steps (1, 2), a
 * special (3), a stun (4, stored as 2) and a hit (5). The constructor fills stats and images and
 * then calls reset. Each draw call increments stateTime, renders the current sheet cell, and lets
 * setState end expired states. setState refuses any change until stateTime exceeds stateDuration,
 * so a timed state can only end while draw keeps being called. The hero shares its combo, special
 * and hit flags with Game through static fields, and shares busy, attacking, stunned, phase and
 * rageTick with every other Actor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instance fields hold one actor's stats, sheet geometry and animation counters. The static fields
 * are shared by every Actor, so any instance that writes them changes what all the others see.
 */
public class Actor {
    /**
     * Picks which loaded hero sheet draw uses in states 1 to 3. Values 0, 1 and 2 have branches;
     * any other value draws nothing for those states.
     */
    public static int variant = 0;
    public int[][] offsetTable = {{0, 0, -18, 0}, {-2, -2, -17, 21}, {4, 4, -13, 8}};
    public int[][] rectTable = {{-10, 5, 10, 10}, {-10, 31, 5, 5}, {-15, 18, 15, 15}};
    /**
     * draw indexes this with tick % 4, so the walk loop shows columns 0, 1, 2, 1 and only the
     * first four entries are reached.
     */
    public int[] frameCycle = {0, 1, 2, 1, 0};
    public static int spare = 0;
    public int[][][] waypoints = {{{0, 2}, {15, 3}, {5, 7}, {13, 11}, {6, 14}, {2, 20}, {14, 20}}, {{0, 4}, {8, 3}, {15, 5}, {5, 9}, {2, 13}, {10, 11}, {13, 13}, {6, 16}, {2, 22}, {14, 22}}};
    public int weaponStyle = 0;
    public int[] cooldowns = {0, 0, 0, 0};
    public int[] hurtTimers = {0, 0, 0, 0};
    /**
     * Written by setState for type 23 in states 1 and 4, and set back to zero when the actor
     * returns to idle.
     */
    public int[] sheetOffsets = {0, 0, 0, 0};
    public int maxHp;
    public int maxMp;
    public int maxPower;
    public static int sharedCounter;
    public static int rageTick;
    /**
     * rows and columns give the grid of the sheet in use. setState rewrites both for each state,
     * and frameW and frameH are derived from them.
     */
    public int rows;
    public int columns;
    public int moveStep;
    /**
     * Every accepted setState adds velX and velY to the position and boxVelX and boxVelY to the
     * box. The return to idle negates all four first.
     */
    public int velX;
    public int velY;
    public int boxVelX;
    public int boxVelY;
    /**
     * A timed state ends on the first draw in which stateTime is greater than this value. Idle
     * sets it to 0.
     */
    public int stateDuration;
    /**
     * A value of 20 or more means no damage number is showing. Setting it to 0 starts the rising
     * number.
     */
    public int damageAnim;
    public int levelUpMax;
    public int damageShown;
    public int damageX;
    /**
     * Works like damageAnim but for the hero's message text. A value of 20 or more means it is
     * idle.
     */
    public int messageAnim;
    public int messageX;
    public String message = "等级提升";
    public static final int[] greenColors = {65280, 1440533, 2619687, 4323649, 5831256, 7207277, 9042310, 10680738, 12384700, 13760721};
    /**
     * Ten packed RGB colours indexed by animation progress. Both the damage number and the hero's
     * message read from this table.
     */
    public static final int[] damageColors = {16711680, 16584977, 16584977, 16584977, 16589089, 16593201, 16597313, 16601425, 16605537, 16609649};
    public byte[] byteFlags = new byte[2];
    /**
     * Set when state 3 starts. Cleared when the special or the hit state ends.
     */
    public static boolean busy;
    /**
     * True from the hero's state 1 until the hero returns to idle.
     */
    public static boolean attacking;
    /**
     * Set by state 4 on any actor and cleared by any actor's return to idle, because the field is
     * static.
     */
    public static boolean stunned;
    // per type: kind, hp, mp, power, rows, columns, move step, attack, defense, box x, box y, box w, box h
    public int[][] statTable = {{1, 150, 100, 200, 3, 3, 4, 65, 40, 2, 22, 12, 10}, {2, 150, 20, 100, 3, 3, 2, 70, 50, 3, 22, 17, 8}, {2, 200, 20, 100, 3, 3, 2, 90, 55, 0, 24, 17, 8}, {2, 250, 20, 100, 3, 3, 2, 80, 60, 0, 22, 16, 8}, {2, 300, 20, 100, 3, 3, 2, 100, 65, 0, 17, 16, 8}, {2, 350, 20, 100, 3, 3, 2, 110, 70, 0, 21, 20, 8}, {2, 400, 20, 100, 3, 3, 2, 120, 100, 3, 20, 20, 8}, {2, 1000, 20, 500, 3, 3, 3, 350, 200, 2, 22, 19, 8}, {2, 2000, 20, 800, 3, 3, 4, 450, 250, 2, 29, 18, 8}, {2, 2500, 20, 1500, 3, 3, 4, 650, 300, 2, 32, 18, 8}, {2, 4000, 20, 2000, 3, 3, 4, 800, 380, 0, 26, 18, 8}, {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 25, 16, 8}, {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 23, 16, 8}, {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8}, {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8}, {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8}, {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8}, {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8}};
    public String[] roleNames = {"主角", "僵尸", "骷髅", "女巫"};
    public String[] spriteNames = {"r", "a", "b", "c", "d", "e", "f", "boss1", "boss2", "boss3", "boss4", "i", "j", "k", "", "", "", "door", "tree", "trap", "n", "o", "door", "tree", "trap"};
    public int timeout;
    /**
     * Indexes statTable and spriteNames, and selects the type-specific branches in draw and
     * setState.
     */
    public int typeId;
    public int slot;
    public int kind;
    public int hp;
    public int mp;
    public int power;
    public int attack;
    public int defense;
    public int money;
    public int level;
    public int exp;
    public int nextExp;
    public int prevExp;
    public String imagePath;
    public int scale;
    /**
     * When false, draw skips the actor and both hit tests return false. reset sets it back to
     * true.
     */
    public boolean active;
    public byte state;
    /**
     * Counts draws since the current state began. draw increments it before drawing, so the first
     * frame of a new state sees 1.
     */
    public int stateTime;
    /**
     * Displacement since reset. moveWithin compares it with its bounds and changes it in step with
     * posX and posY.
     */
    public int travelX;
    public int travelY;
    /**
     * Offset from the origin passed to draw. Hit tests combine it with the box or the frame size.
     */
    public int posX;
    public int posY;
    /**
     * 1 moves down, 2 up, 3 right and 4 left, as in moveByDir. The sheet row is (direction - 1) %
     * rows, and 4 mirrors row 2.
     */
    public byte direction;
    /**
     * Sheets indexed by state, so state 1 reads frames[1].
     */
    public Image[] frames;
    public Image shadowImage;
    /**
     * A single two-column sheet that the hero draws while idle and Game.specialMode is on.
     * rageHalfW is the width of one column.
     */
    public Image[] rageFrames;
    /**
     * Static, so each construction of a type-0 actor replaces this pair for every instance.
     */
    public static Image[] rfFrames;
    public Image[] sharpFrames;
    public Image coinImage;
    /**
     * A one-column, three-row sheet drawn in state 5.
     */
    public Image hitEffect;
    /**
     * Updated only when setState recomputes the frame size, which means states 3 and 5 never write
     * it.
     */
    public byte lastState;
    public int frameW;
    public int frameH;
    public int rageHalfW;
    public int rageFrameH;
    /**
     * The collision box, relative to posX and posY. The black ellipse drawn under the sprite also
     * fills this box.
     */
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    /**
     * Animation counter. For the walk cycle the column is frameCycle[tick % 4].
     */
    public int tick;
    public boolean dead;
    public static boolean inited;
    /**
     * A static pass counter shared by the endings of state 3 and state 5. Each ending sets it back
     * to 0.
     */
    public static int phase;

    /**
     * Copies the stats row for typeId, loads images through Game.loadCachedImage, derives the cell
     * size, and then calls reset. stateTime and stateDuration both start at 0, so setState refuses
     * any call made before the first draw.
     */
    public Actor(int typeId, int slot) {
        this.level = 1;
        this.exp = 0;
        this.nextExp = 1;
        this.state = 0;
        this.damageAnim = 20;
        this.levelUpMax = 20;
        this.messageAnim = 20;
        this.prevExp = 0;
        this.timeout = 99;
        this.slot = slot;
        this.typeId = typeId;
        // typeId indexes statTable, which has 18 rows (14 to 17 share the NPC row; 17 is the
        // portal), so it must stay below 18 even though spriteNames is longer.
        this.kind = this.statTable[this.typeId][0];
        this.hp = this.maxHp = this.statTable[this.typeId][1];
        this.mp = this.maxMp = this.statTable[this.typeId][2];
        this.power = this.maxPower = this.statTable[this.typeId][3];
        this.money = 100;
        this.rows = this.statTable[this.typeId][4];
        this.columns = this.statTable[this.typeId][5];
        this.moveStep = this.statTable[this.typeId][6];
        this.attack = this.statTable[this.typeId][7];
        this.defense = this.statTable[this.typeId][8];
        this.boxX = this.statTable[this.typeId][9];
        this.boxY = this.statTable[this.typeId][10];
        this.boxW = this.statTable[this.typeId][11];
        this.boxH = this.statTable[this.typeId][12];
        // For example, typeId 1 gives "/r/a", which later becomes "/r/a.png" for the idle sheet
        // and "/r/af.png" for the state 1 sheet.
        this.imagePath = new StringBuffer().append("/r/").append(this.spriteNames[typeId]).toString();
        this.dead = false;
        inited = true;
        this.scale = 1;
        // frames[2] is the same image as frames[1]. Variant 0 in states 1 and 2 and variant 1 in
        // state 3 therefore all show ra0.
        if (this.typeId == 0) {
            this.shadowImage = Game.loadCachedImage(null, "/dI.png");
            this.frames = new Image[5];
            this.frames[0] = Game.loadCachedImage(null, "/r/r.png");
            this.frames[1] = Game.loadCachedImage(null, "/r/ra0.png");
            this.frames[2] = this.frames[1];
            this.frames[3] = Game.loadCachedImage(null, "/r/ra1.png");
            this.frames[4] = Game.loadCachedImage(null, "/r/ra2.png");
            this.hitEffect = Game.loadCachedImage(null, "/r/rh.png");
            this.rageFrames = new Image[1];
            this.rageFrames[0] = Game.loadCachedImage(null, "/r/rr.png");
            // The width is halved because the sheet has two columns. The height is divided by
            // rows, which is 3 for type 0 from statTable.
            this.rageHalfW = this.rageFrames[0].getWidth() / 2;
            this.rageFrameH = this.rageFrames[0].getHeight() / this.rows;
            this.coinImage = Game.loadCachedImage(null, "/cI.png");
            this.sharpFrames = new Image[3];
            this.sharpFrames[0] = Game.loadCachedImage(null, "/sharp0.png");
            this.sharpFrames[1] = Game.loadCachedImage(null, "/sharp1.png");
            this.sharpFrames[2] = Game.loadCachedImage(null, "/sharp2.png");
            rfFrames = new Image[2];
            rfFrames[0] = Game.loadCachedImage(null, "/rf1.png");
            rfFrames[1] = Game.loadCachedImage(null, "/rf3.png");
        } else if (this.typeId >= 11 && this.typeId <= 20) {
            this.frames = new Image[1];
            this.frames[0] = Game.loadCachedImage(null, new StringBuffer().append(this.imagePath).append(".png").toString());
        } else if (this.typeId == 17) {
            this.frames = new Image[1];
            this.frames[0] = Game.loadCachedImage(null, new StringBuffer().append(this.imagePath).append(".png").toString());
        } else {
            // All other types load an idle sheet and an "f" sheet used as frames[1] in state 1.
            this.frames = new Image[2];
            this.frames[0] = Game.loadCachedImage(null, new StringBuffer().append(this.imagePath).append(".png").toString());
            this.frames[1] = Game.loadCachedImage(null, new StringBuffer().append(this.imagePath).append("f.png").toString());
        }
        // The cell size is the sheet size divided by the grid from statTable. For example, a
        // 48-pixel-wide sheet with 3 columns gives frameW 16. Type 20 uses the whole image as one
        // cell.
        if (this.typeId != 20) {
            this.frameW = this.frames[0].getWidth() / this.columns;
            this.frameH = this.frames[0].getHeight() / this.rows;
        }
        if (this.typeId == 20) {
            this.frameW = this.frames[0].getWidth();
            this.frameH = this.frames[0].getHeight();
        }
        reset();
    }

    /**
     * Puts the actor back at the draw origin, facing up (row 1), idle and active. stateTime,
     * stateDuration, tick and columns keep their values.
     */
    public void reset() {
        this.travelY = 0;
        this.travelX = 0;
        this.posY = 0;
        this.posX = 0;
        this.direction = 2;
        this.state = 0;
        this.lastState = 0;
        this.active = true;
    }

    /**
     * Draws the shadow, the body, the health bar and the damage number, and the hero's message. It
     * also advances the state machine, so it has to be called once per frame for timed states to
     * end.
     */
    public void draw(Graphics g, int cx, int cy) {
        if (this.dead || !this.active) {
            return;
        }
        int drawX = cx + this.posX;
        int drawY = cy + this.posY;
        // Incremented before anything else, so every later check in this call sees the new value.
        this.stateTime++;
        g.setColor(0);
        // The clip is set to the collision box, and the box is filled with a black ellipse under
        // the sprite.
        g.setClip(drawX + this.boxX, drawY + this.boxY, this.boxW, this.boxH);
        g.fillArc(drawX + this.boxX, drawY + this.boxY, this.boxW, this.boxH, 0, 360);
        // direction 4 reuses the third row of the sheet, mirrored
        if (this.typeId == 0) {
            // Variants 0 and 1 of the special always show column 1 because of the fixed fw offset.
            // Only variant 2 animates over stateTime.
            if (this.state == 3) {
                if (variant == 0) {
                    int fw = this.frames[3].getWidth() / this.columns;
                    int fh = this.frames[3].getHeight() / this.rows;
                    Game.attackPlaying = true;
                    g.setClip(drawX, drawY + 3, fw, fh);
                    if (this.direction == 4) {
                        // Direction 4 has no row of its own. Row 2 is drawn mirrored
                        // instead.
                        g.drawRegion(this.frames[3], fw, 2 * fh, fw, fh, Sprite.TRANS_MIRROR, drawX, drawY + 3, 0);
                    } else {
                        // The row is (direction - 1) % rows: direction 1 uses row 0, 2 uses row 1
                        // and 3 uses row 2. The sheet is drawn with a top-left anchor and
                        // shifted up and left so that only the wanted cell falls inside the clip.
                        g.drawImage(this.frames[3], drawX - fw, drawY - (((this.direction - 1) % this.rows) * fh) + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (variant == 1) {
                    int fw2 = this.frames[2].getWidth() / this.columns;
                    int fh2 = this.frames[2].getHeight() / this.rows;
                    Game.attackPlaying = true;
                    g.setClip(drawX, drawY + 3, fw2, fh2);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[2], fw2, 2 * fh2, fw2, fh2, Sprite.TRANS_MIRROR, drawX, drawY + 3, 0);
                    } else {
                        g.drawImage(this.frames[2], drawX - fw2, drawY - (((this.direction - 1) % this.rows) * fh2) + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Variant 2 animates by stateTime / 2 and, unlike the other two variants, is drawn
                // without the 3-pixel drop.
                if (variant == 2) {
                    int fw3 = this.frames[4].getWidth() / this.columns;
                    int fh3 = this.frames[4].getHeight() / this.rows;
                    g.setClip(drawX, drawY, fw3, fh3);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[4], (this.stateTime / 2) * fw3, 2 * fh3, fw3, fh3, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                    } else {
                        g.drawImage(this.frames[4], drawX - ((this.stateTime / 2) * fw3), drawY - (((this.direction - 1) % this.rows) * fh3), 0);
                    }
                }
            }
            if (this.state == 1) {
                if (variant == 0) {
                    int fw4 = this.frames[1].getWidth() / this.columns;
                    int fh4 = this.frames[1].getHeight() / this.rows;
                    g.setClip(drawX, drawY, fw4, fh4);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[1], (this.stateTime / 2) * fw4, 2 * fh4, fw4, fh4, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                    } else {
                        g.drawImage(this.frames[1], drawX - ((this.stateTime / 2) * fw4), drawY - (((this.direction - 1) % this.rows) * fh4), 0);
                    }
                }
                if (variant == 1) {
                    int fw5 = this.frames[3].getWidth() / this.columns;
                    int fh5 = this.frames[3].getHeight() / this.rows;
                    g.setClip(drawX, drawY, fw5, fh5);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[3], (this.stateTime / 2) * fw5, 2 * fh5, fw5, fh5, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                    } else {
                        g.drawImage(this.frames[3], drawX - ((this.stateTime / 2) * fw5), drawY - (((this.direction - 1) % this.rows) * fh5), 0);
                    }
                }
                if (variant == 2) {
                    int fw6 = this.frames[4].getWidth() / this.columns;
                    int fh6 = this.frames[4].getHeight() / this.rows;
                    g.setClip(drawX, drawY, fw6, fh6);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[4], (this.stateTime / 2) * fw6, 2 * fh6, fw6, fh6, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                    } else {
                        g.drawImage(this.frames[4], drawX - ((this.stateTime / 2) * fw6), drawY - (((this.direction - 1) % this.rows) * fh6), 0);
                    }
                }
            }
            // Variants 0 and 1 play the second combo step backwards. 1 - stateTime / 2 gives
            // columns 1, 0 and 0 for stateTime 1, 2 and 3.
            if (this.state == 2) {
                if (variant == 0) {
                    int fw7 = this.frames[2].getWidth() / this.columns;
                    int fh7 = this.frames[2].getHeight() / this.rows;
                    g.setClip(drawX, drawY, fw7, fh7);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[2], (1 - (this.stateTime / 2)) * fw7, 2 * fh7, fw7, fh7, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                    } else {
                        g.drawImage(this.frames[2], drawX - ((1 - (this.stateTime / 2)) * fw7), drawY - (((this.direction - 1) % this.rows) * fh7), 0);
                    }
                }
                if (variant == 1) {
                    int fw8 = this.frames[3].getWidth() / this.columns;
                    int fh8 = this.frames[3].getHeight() / this.rows;
                    g.setClip(drawX, drawY, fw8, fh8);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[3], (1 - (this.stateTime / 2)) * fw8, 2 * fh8, fw8, fh8, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                    } else {
                        g.drawImage(this.frames[3], drawX - ((1 - (this.stateTime / 2)) * fw8), drawY - (((this.direction - 1) % this.rows) * fh8), 0);
                    }
                }
                if (variant == 2) {
                    int fw9 = this.frames[4].getWidth() / this.columns;
                    int fh9 = this.frames[4].getHeight() / this.rows;
                    g.setClip(drawX, drawY, fw9, fh9);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[4], (this.stateTime / 2) * fw9, 2 * fh9, fw9, fh9, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                    } else {
                        g.drawImage(this.frames[4], drawX - ((this.stateTime / 2) * fw9), drawY - (((this.direction - 1) % this.rows) * fh9), 0);
                    }
                }
            }
            // While the special is active the idle hero flips between the two rage columns on
            // every draw, counted by the static rageTick. Otherwise the walk cycle follows tick.
            if (this.state == 0) {
                if (Game.specialMode) {
                    rageTick++;
                    Game.attackPlaying = true;
                    g.setClip(drawX, drawY + 3, this.rageHalfW, this.rageFrameH);
                    if (this.direction == 4) {
                        g.drawRegion(this.rageFrames[0], (rageTick % 2) * this.rageHalfW, 2 * this.rageFrameH, this.rageHalfW, this.rageFrameH, Sprite.TRANS_MIRROR, drawX, drawY + 3, 0);
                    } else {
                        g.drawImage(this.rageFrames[0], drawX - ((rageTick % 2) * this.rageHalfW), drawY - (((this.direction - 1) % this.rows) * this.rageFrameH) + 3, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.setClip(drawX, drawY + 3, this.frameW, this.frameH);
                    if (this.direction == 4) {
                        g.drawRegion(this.frames[this.state], this.frameCycle[this.tick % 4] * this.frameW, 2 * this.frameH, this.frameW, this.frameH, Sprite.TRANS_MIRROR, drawX, drawY + 3, 0);
                    } else {
                        g.drawImage(this.frames[this.state], drawX - (this.frameCycle[this.tick % 4] * this.frameW), drawY - (((this.direction - 1) % this.rows) * this.frameH) + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (this.state == 5) {
                int fw10 = this.hitEffect.getWidth();
                int fh10 = this.hitEffect.getHeight() / this.rows;
                g.setClip(drawX, drawY + 3, fw10, fh10);
                if (this.direction == 4) {
                    g.drawRegion(this.hitEffect, 0, 2 * fh10, fw10, fh10, Sprite.TRANS_MIRROR, drawX, drawY + 3, 0);
                } else {
                    g.drawImage(this.hitEffect, drawX, drawY - (((this.direction - 1) % this.rows) * fh10) + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // All other types share one path, which draws cell frameCycle[tick % 4] of frames[state]
        // in the direction's row. Types 18 and 20 are skipped, and game.spritesHidden hides every
        // type that uses this path.
        if (this.typeId != 0 && this.typeId != 18 && this.typeId != 20 && !iApp.game.spritesHidden) {
            g.setClip(drawX, drawY + 3, this.frameW, this.frameH);
            if (this.direction == 4) {
                // The cell is taken modulo the sheet's columns and rows, so one-column attack
                // sheets and the one-frame portal stay inside their image.
                g.drawRegion(this.frames[this.state], (this.frameCycle[this.tick % 4] % this.columns) * this.frameW, (2 % this.rows) * this.frameH, this.frameW, this.frameH, Sprite.TRANS_MIRROR, drawX, drawY + 3, 0);
            } else {
                g.drawImage(this.frames[this.state], drawX - (this.frameCycle[this.tick % 4] * this.frameW), drawY - (((this.direction - 1) % this.rows) * this.frameH) + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Type 20 is drawn as a single whole image with no grid.
        if (this.typeId == 20) {
            g.setClip(drawX, drawY + 3, this.frames[0].getWidth(), this.frames[0].getHeight());
            g.drawImage(this.frames[0], drawX, drawY + 3, Graphics.TOP | Graphics.LEFT);
        }
        // A pending heroHit asks for state 5. setState accepts it only once any timed state has
        // expired, so an attack in progress finishes first and the request is tried again on each
        // draw.
        if (this.typeId == 0) {
            if (Game.heroHit && this.state != 5) {
                setState((byte) 5);
            }
            if (this.state == 5) {
                // phase is static and counts two passes through this check before the hit may end;
                // it ends once its duration has run out, so setState takes the return to idle and
                // phase is left at 0. Then every special flag, busy and heroHit are cleared.
                if (phase < 2) {
                    phase++;
                }
                if (phase == 2 && this.stateTime > this.stateDuration) {
                    Game.attackPlaying = false;
                    Game.specialRight = false;
                    Game.specialLeft = false;
                    Game.specialDown = false;
                    Game.specialUp = false;
                    phase = 0;
                    Game.heroHit = false;
                    Game.specialMode = false;
                    busy = false;
                    setState((byte) 0);
                }
            }
        }
        // Idle has a stateDuration of 0 and skips this block.
        if (this.stateDuration > 0) {
            if (this.typeId == 0) {
                if (this.stateTime > this.stateDuration) {
                    // Combos are consumed here. A pending first press turns attack 1 into attack
                    // 2, except in variant 2. A pending second press turns an expired attack 2
                    // into state 3. Each flag is cleared once it has been used.
                    if (this.state == 1 && variant != 2 && Game.comboPressed[0]) {
                        setState((byte) 2);
                        Game.comboPressed[0] = false;
                    } else if (this.state == 2 && Game.comboPressed[1]) {
                        setState((byte) 3);
                        Game.comboPressed[1] = false;
                    }
                    if (this.state == 3) {
                        // If the combo has just switched into state 3 with phase at 0, this same
                        // pass raises phase to 1, so the special ends at its next expiry after two
                        // columns.
                        if (phase < 2) {
                            phase++;
                        }
                        if (phase == 2) {
                            Game.attackPlaying = false;
                            // Only the special flag for the current direction is cleared here,
                            // while the end of the hit state clears all four.
                            if (this.direction == 3) {
                                Game.specialRight = false;
                            }
                            if (this.direction == 4) {
                                Game.specialLeft = false;
                            }
                            if (this.direction == 1) {
                                Game.specialDown = false;
                            }
                            if (this.direction == 2) {
                                Game.specialUp = false;
                            }
                            Game.specialMode = false;
                            phase = 0;
                            busy = false;
                            setState((byte) 0);
                        }
                    } else {
                        // After a combo switch into state 2, stateTime is 0 again, so setState's
                        // guard refuses this call and the new step keeps running.
                        setState((byte) 0);
                    }
                } else {
                    // During a hero attack, tick rises by one at stateTime 2 and 3 in states 1 and
                    // 3 and in the horizontal state 2. It falls instead in the vertical state 2.
                    if ((this.state == 1 || (this.state == 2 && this.direction != 2 && this.direction != 1) || this.state == 3) && this.stateTime / 2 == 1) {
                        this.tick++;
                    }
                    if (this.state == 2 && (this.direction == 2 || this.direction == 1) && this.stateTime / 2 == 1) {
                        this.tick--;
                    }
                    if (this.state == 0) {
                        this.tick++;
                    }
                }
            }
            // Other types return to idle when the state expires. In state 1, tick rises only while
            // stateTime is 3 to 5.
            if (this.typeId != 0) {
                if (this.stateTime > this.stateDuration) {
                    setState((byte) 0);
                } else {
                    if (this.state == 1 && this.stateTime / 3 == 1) {
                        this.tick++;
                    }
                    if (this.state == 0) {
                        this.tick++;
                    }
                }
            }
        }
        if (this.typeId != 0) {
            // The clip is reset to the whole screen so that the bar and the text are not cut by
            // the sprite clip.
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (this.typeId >= 11 && this.typeId <= 20) {
                return;
            }
            // health bar above the sprite
            int barWidth = 20;
            // The bar is green while hp * 20 / maxHp is above 5 and red otherwise. For example,
            // with maxHp 150, hp 45 gives 6 (green) and hp 40 gives 5 (red).
            g.setColor(((this.hp * 20) / this.maxHp) > 5 ? 0 : 255, ((this.hp * 20) / this.maxHp) > 5 ? 255 : 0, 0);
            // The bar is centred over the frame and its width is 20 * hp / maxHp; for example, 75
            // of 150 gives 10 pixels. Type 23 in state 1 is shifted left by 43, matching the
            // sheetOffsets value set for that state.
            g.fillRect(drawX + ((this.frameW - barWidth) / 2) - ((this.typeId == 23 && this.state == 1) ? 43 : 0), drawY - 6, (barWidth * this.hp) / this.maxHp, 3);
            g.setColor(0);
            // drawRect covers width + 1 pixels, so the 22-by-5 outline frames the full 20-by-3 bar
            // with a one-pixel border.
            g.drawRect((drawX + ((this.frameW - barWidth) / 2)) - 1 - ((this.typeId == 23 && this.state == 1) ? 43 : 0), drawY - 7, barWidth + 1, 4);
            if (this.damageAnim < 20) {
                // The damage text x position is fixed on the first frame only, so the number rises
                // straight up even if the actor moves. Setting damageAnim to 0 starts the effect.
                if (this.damageAnim == 0) {
                    damageX = ((drawX + ((this.frameW - Game.font.stringWidth(new StringBuffer().append("-").append(this.damageShown).toString())) / 2)) - ((this.typeId == 23 && this.state == 1) ? 43 : 0));
                }
                // damageAnim runs 5, 10, 15, 20, which gives colour indices 1, 4, 6 and 9. These
                // always fall inside the ten-entry table, and the effect stops at 20.
                this.damageAnim += 5;
                g.setFont(Game.font);
                g.setColor(damageColors[(this.damageAnim / 2) - 1]);
                if (Game.useImageDigits) {
                    String str = new StringBuffer().append("").append(this.damageShown).toString();
                    // The digit sheet is cut into 11 equal cells. The minus sign is drawn 12
                    // pixels to the left of the number.
                    Game.drawDigits(g, str, Game.damageDigitsImage, this.damageX, (drawY - Game.textOffset) - this.damageAnim, Game.damageDigitsImage.getWidth() / 11);
                    Game.drawDigits(g, "-", Game.damageDigitsImage, this.damageX - 12, (drawY - Game.textOffset) - this.damageAnim, Game.damageDigitsImage.getWidth() / 11);
                } else {
                    g.drawString(new StringBuffer().append("-").append(this.damageShown).toString(), this.damageX, (drawY - Game.textOffset) - this.damageAnim, Graphics.TOP | Graphics.LEFT);
                }
                g.setFont(Game.font);
            }
        }
        // Only the hero shows the message text.
        if (this.typeId == 0) {
            if (this.messageAnim >= 20) {
                // When the animation is idle (messageAnim of 20 or more), the level-up flag on the
                // game is cleared on every draw.
                iApp.game.leveledUp = false;
            }
            if (this.messageAnim < 20) {
                // The text position is fixed when messageAnim is 0. After that messageAnim steps 2 to
                // 20, giving colour indices 0 to 9.
                if (this.messageAnim == 0) {
                    this.messageX = drawX + ((this.frameW - Game.font.stringWidth(this.message)) / 2);
                }
                this.messageAnim += 2;
                g.setFont(Game.font);
                g.setColor(damageColors[(this.messageAnim / 2) - 1]);
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                g.drawString(this.message, this.messageX, (drawY - Game.textOffset) - this.messageAnim, Graphics.TOP | Graphics.LEFT);
                g.setFont(Game.font);
            }
        }
    }

    /**
     * Refuses every change while stateTime is at or below stateDuration. An accepted change sets
     * the sheet grid and duration, applies the velocities, and, except in states 3 and 5,
     * recomputes the cell size from frames[state].
     */
    public void setState(byte newState) {
        if (this.stateTime <= this.stateDuration) {
            return;
        }
        this.state = newState;
        switch (this.state) {
            case 0:
                // Types 11 and above go back to a single-row sheet; every other type uses three
                // rows.
                this.rows = this.typeId >= 11 ? 1 : 3;
                stunned = false;
                if (this.typeId == 0) {
                    attacking = false;
                }
                this.stateDuration = 0;
                this.stateTime = 0;
                // Negating before the shared addition below means that one timed state followed by
                // idle leaves the position where it was. For example, with velX 4, entering state
                // 1 adds 4 and returning to idle adds -4. The sign then stays flipped for the next
                // cycle.
                this.velX = -this.velX;
                this.velY = -this.velY;
                this.boxVelX = -this.boxVelX;
                this.boxVelY = -this.boxVelY;
                this.sheetOffsets[0] = 0;
                this.sheetOffsets[1] = 0;
                if (this.typeId == 0) {
                    this.tick = 0;
                    this.columns = 3;
                    break;
                } else {
                    if (this.typeId >= 11) {
                        this.tick = 0;
                        this.columns = 1;
                    } else {
                        this.tick = 0;
                        this.columns = 3;
                    }
                    break;
                }
            // The duration equals the column count. The hero's 2 columns last until the draw with
            // stateTime 3, while the single-column types 1 to 10 end at stateTime 2.
            case 1:
                if (this.typeId == 0) {
                    attacking = true;
                }
                this.tick = 0;
                this.stateTime = 0;
                if (this.typeId == 0) {
                    this.columns = 2;
                } else if (this.typeId > 0 && this.typeId < 11) {
                    this.columns = 1;
                } else if (this.typeId == 22) {
                    this.columns = 3;
                    this.rows = 1;
                } else if (this.typeId == 23) {
                    this.sheetOffsets[0] = 43;
                    this.sheetOffsets[1] = 27;
                    this.columns = 2;
                } else {
                    if (this.typeId == 1) {
                        this.sheetOffsets[0] = 11;
                        this.sheetOffsets[1] = 4;
                    } else {
                        this.sheetOffsets[0] = 0;
                        this.sheetOffsets[1] = 0;
                    }
                    this.columns = 1;
                }
                this.stateDuration = this.columns;
                break;
            case 2:
                this.tick = 0;
                this.stateTime = 0;
                this.columns = 2;
                this.stateDuration = this.columns;
                break;
            // Raises the special flag for the current facing, along with specialMode and busy. All
            // of these stay set until the state 3 ending in draw clears them.
            case 3:
                if (this.direction == 3) {
                    Game.specialRight = true;
                }
                if (this.direction == 4) {
                    Game.specialLeft = true;
                }
                if (this.direction == 1) {
                    Game.specialDown = true;
                }
                if (this.direction == 2) {
                    Game.specialUp = true;
                }
                Game.specialMode = true;
                busy = true;
                this.tick = 0;
                this.stateTime = 0;
                this.columns = 2;
                this.stateDuration = this.columns;
                break;
            // A stun is stored as state 2, facing down on a single-row sheet. It lasts columns + 4
            // draws; for example, type 21 gets 2 columns and a duration of 6. Other types keep
            // their current columns.
            case 4:
                stunned = true;
                this.state = 2;
                this.direction = 1;
                this.tick = 0;
                this.stateTime = 0;
                if (this.typeId == 23) {
                    this.columns = 1;
                    this.sheetOffsets[0] = 10;
                    this.sheetOffsets[1] = 28;
                }
                if (this.typeId == 21) {
                    this.columns = 2;
                }
                this.rows = 1;
                this.stateDuration = this.columns + 4;
                break;
            // A duration of 1 lets the sheet expire at stateTime 2. The hit ending in draw also
            // waits for phase to reach 2.
            case 5:
                this.rows = 3;
                this.tick = 0;
                this.stateTime = 0;
                this.columns = 1;
                this.stateDuration = 1;
                break;
        }
        this.posX += this.velX;
        this.posY += this.velY;
        this.boxX += this.boxVelX;
        this.boxY += this.boxVelY;
        // States 3 and 5 return before the cell size is recomputed, because draw measures their
        // sheets itself. lastState is not updated for them either.
        if (this.state == 3 || this.state == 5) {
            return;
        }
        // State 4 was stored as 2 above, so its cell comes from frames[2].
        this.frameW = this.frames[this.state].getWidth() / this.columns;
        this.frameH = this.frames[this.state].getHeight() / this.rows;
        this.lastState = this.state;
    }

    /**
     * The bound is checked before the step, so the travel can pass it by less than one step. For
     * example, travelY 8, maxY 10 and moveStep 4 end at 12. The facing is not changed.
     */
    public void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
        switch (dir) {
            case 1:
                if (this.travelY < maxY) {
                    this.travelY += this.moveStep;
                    moveByDir(dir);
                    return;
                }
                return;
            case 2:
                if (this.travelY > minY) {
                    this.travelY -= this.moveStep;
                    moveByDir(dir);
                    return;
                }
                return;
            case 3:
                if (this.travelX < maxX) {
                    this.travelX += this.moveStep;
                    moveByDir(dir);
                    return;
                }
                return;
            case 4:
                if (this.travelX > minX) {
                    this.travelX -= this.moveStep;
                    moveByDir(dir);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * tick is advanced for every call, even with an unknown dir, so the walk cycle moves on one
     * cell.
     */
    public void moveByDir(int dir) {
        this.tick++;
        switch (dir) {
            case 1:
                this.posY += this.moveStep;
                return;
            case 2:
                this.posY -= this.moveStep;
                return;
            case 3:
                this.posX += this.moveStep;
                return;
            case 4:
                this.posX -= this.moveStep;
                return;
            default:
                return;
        }
    }

    /**
     * Tests the point against the collision box with strict comparisons, so a point lying exactly
     * on an edge counts as outside.
     */
    public boolean contains(int px, int py) {
        if (!this.active || px <= this.posX + this.boxX || py <= this.posY + this.boxY || px >= this.posX + this.boxX + this.boxW || py >= this.posY + this.boxY + this.boxH) {
            return false;
        }
        return true;
    }

    /**
     * Tests against the whole frame rectangle rather than the collision box. The comparisons are
     * inclusive, so rectangles that only touch count as overlapping.
     */
    public boolean overlaps(int rx, int ry, int rw, int rh) {
        if (this.active) {
            return rx <= this.posX + this.frameW && rx + rw >= this.posX && ry <= this.posY + this.frameH && ry + rh >= this.posY;
        }
        return false;
    }

    /**
     * In idle this jumps straight to walk cell frameCycle[1] rather than starting from 0.
     */
    public void startMoving() {
        if (this.state == 0) {
            this.tick = 1;
        }
    }

    /**
     * Values outside 1 to 4 leave the facing unchanged.
     */
    public void setDirection(int dir) {
        switch (dir) {
            case 1:
                this.direction = 1;
                return;
            case 2:
                this.direction = 2;
                return;
            case 3:
                this.direction = 3;
                return;
            case 4:
                this.direction = 4;
                return;
            default:
                return;
        }
    }

    /**
     * Faces the opposite way to dir: 1 and 2 swap, and 3 and 4 swap.
     */
    public void turn(int dir) {
        switch (dir) {
            case 1:
                setDirection(2);
                return;
            case 2:
                setDirection(1);
                return;
            case 3:
                setDirection(4);
                return;
            case 4:
                setDirection(3);
                return;
            default:
                return;
        }
    }
}
