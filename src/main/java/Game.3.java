/*
 * Drives a full-screen MIDP game canvas. The constructor sizes the screen, allocates the shared
 * static tables and starts a thread on this object; the static byte state then selects which
 * routine runs. Loading is spread across frames: loadSceneImages and onSceneEnter key each
 * resource batch to the static tick counter, which setScene resets to zero. updateGame consumes
 * pendingAction codes, counts dead actors to decide when a room is cleared, and pairs every
 * on-screen actor with every live effect. Background music goes through one Player whose start and
 * stop are gated by currentDirection, which doubles as the sound flag that saveSoundSetting
 * persists.
 */
import java.io.InputStream;

import javassist.runtime.DotClass;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class Game extends Canvas implements Runnable {
   public static String[] mainMenuItems = new String[] {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
   private String[] helpTexts;
   public Image screenImage;
   public boolean loaded = false;
   public static boolean musicOn = true;
   public static String forwardUrl = "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4";
   public static boolean active = false;
   private int charsPerLine;
   private int cursorY;
   private int lineOffset;
   private boolean hasMoreText = false;
   private String[] textLines = null;
   private boolean autoFight = false;
   private int selectedIndex = 0;
   /**
    * Codes read by updateGame: 1 (only with gameOver) and 3 open scene 33, and 2 counts a death or
    * room clear. setScene case 33 also reads it as a one-based mission index, so it must be at
    * least 1 before that scene is entered.
    */
   public static int pendingAction = 0;
   public static boolean gameOver = false;
   public static int frameCount = 0;
   public Runtime runtime;
   public static final String[] actionLabels = new String[] {"使用", "取消"};
   public static String[] menuOptions = new String[] {"返回游戏", "声音：", "保存游戏", "退出游戏"};
   public static final String[] onOffLabels = new String[] {"关", "开"};
   public static final String[] greetingTexts = new String[] {"你好!请先去完成新手任务吧!"};
   public static byte state;
   private Thread gameThread;
   public static int frameDelay;
   public static int screenWidth;
   public static int screenHeight;
   public static Image bgImage = null;
   public static Image introBackground = null;
   public static Image endingBackground = null;
   public static Image actorSheet = null;
   public static Image actorFrames2 = null;
   public static Image effectImage = null;
   public static Image bgImage2 = null;
   public static Image panelImage;
   public static Image[] menuImages;
   public static Image[] buttonImages;
   public static Image loadIcon = null;
   public static Image barSprite = null;
   /**
    * Acts as the sound switch: 0 means off and makes playMusic and pauseMusic return at once, and
    * toggleSound flips it between 0 and 1.
    */
   public static byte currentDirection = 1;
   public static Image[] borderImages;
   public static Actor player2;
   public static int actorCount;
   public static int entityCount;
   /**
    * Fixed-size pools. Loops visit only the first actorCount actors and entityCount effects, and
    * finished effects leave null slots inside that range, so effect loops null-check every entry.
    */
   public static Actor[] actors = new Actor[200];
   public static Effect[] effects = new Effect[90];
   public int cameraX;
   public int cameraY;
   public int cellWidth;
   public int cellHeight;
   public int selectedIndex2;
   public static int tick;
   public boolean isFlashing = false;
   public boolean borderDone = false;
   public int[] panelAnim = new int[4];
   public static int lastKey;
   public static int lastAction;
   public int currentRoom;
   /**
    * Per-room tile pairs. There are nine rows, so the row index matches currentRoom 0 to 8, and
    * each row holds two {x, y} pairs.
    */
   public final int[][][] upperTiles = {{{29, 22}, {29, 23}}, {{36, 39}, {37, 39}}, {{11, 1}, {12, 1}}, {{0, 31}, {0, 32}},
         {{8, 1}, {9, 1}}, {{2, 39}, {3, 39}}, {{6, 38}, {7, 38}}, {{4, 19}, {5, 19}}, {{-1, -1}, {-1, -1}}};
   public final int[][][] lowerTiles = {{{-1, -1}, {-1, -1}}, {{35, 39}, {38, 39}}, {{13, 1}, {13, 1}}, {{27, 39}, {28, 39}},
         {{10, 1}, {10, 1}}, {{4, 39}, {4, 39}}, {{8, 38}, {8, 38}}, {{19, 3}, {19, 4}}, {{-1, -1}, {-1, -1}}};
   public final int[][][] leftTiles = {{{-1, -1}, {-1, -1}}, {{13, 1}, {14, 1}}, {{16, 19}, {17, 19}}, {{29, 39}, {29, 39}},
         {{2, 19}, {3, 19}}, {{20, 19}, {20, 19}}, {{0, 18}, {0, 19}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
   public final int[][][] rightTiles = {{{-1, -1}, {-1, -1}}, {{12, 1}, {15, 1}}, {{18, 19}, {18, 19}}, {{-1, -1}, {-1, -1}},
         {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}, {{0, 20}, {0, 20}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
   /**
    * One row of four room numbers per room, indexed like currentRoom, with -1 in slots that hold
    * no room.
    */
   public int[][] roomTransitions = {{1, -1, -1, -1}, {2, 2, 0, 0}, {1, 1, 3, 3}, {2, 4, 4, -1}, {3, 3, 5, -1}, {4, 4, 6, -1},
         {5, 5, 7, 7}, {8, 6, -1, -1}, {-1, -1, -1, -1}};
   public int[][] indexTable;
   public final int[][] tileCoords = {{13, 2}, {-1, -1}, {-1, -1}, {-1, -1}, {12, 2}, {12, 2}, {28, 22}, {28, 22}, {36, 38},
         {36, 38}, {1, 31}, {1, 31}, {17, 18}, {9, 2}, {9, 2}, {-1, -1}, {28, 38}, {28, 38}, {3, 38}, {-1, -1},
         {2, 18}, {2, 18}, {7, 37}, {-1, -1}, {20, 20}, {20, 20}, {17, 4}, {17, 4}, {11, 5}, {1, 19}, {-1, -1},
         {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
   public final byte[] frameCounts = {2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3};
   public int[] gridSize;
   public byte animSpeed;
   public boolean busy;
   public boolean confirmed;
   public int lastKey2;
   public Player bgMusicPlayer;
   public Image mapBuffer;
   public Image scratchImage;
   public Graphics bufferGraphics;
   public Graphics screenGraphics;
   public int bonusPoints;
   public int lastTileY;
   public boolean inGame;
   public static int backSide;
   /**
    * Parallel to keyMapped: translateKey returns keyMapped[k] when the absolute key code equals
    * keyCodes[k].
    */
   public static final byte[] keyCodes = {1, 6, 2, 5, 20, 22, 21};
   public static final byte[] keyMapped = {-1, -2, -3, -4, -5, -6, -7};
   public Menu mainMenu;
   public Menu dialogPanel;
   public Menu healthPanel;
   public Menu attackPanel;
   public Menu defensePanel;
   public Menu backPanel;
   public Menu innerPanel;
   /**
    * slotXs and slotYs are parallel arrays, so index i gives the x and y of slot i.
    */
   public int[] slotXs = new int[] {68, 21, 67, 114, 45, 74, 103};
   public int[] slotYs = new int[] {18, 48, 83, 46, 145, 145, 145};
   public int menuTop = 72;
   public int menuLeft = 55;
   public static final byte[][] menuIndexTable = new byte[][]{new byte[]{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
   public static final byte[] indexRange16 = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
   public static final byte[] baseItemIds = new byte[] {0, 1, 2, 3, 4, 5, 6, 7};
   public static byte[] bagCounts;
   public static byte[] bagFlags;
   public static byte[] bagStock;
   public static byte[] enemyData;
   public static byte[] bagData;
   public static byte[] equipItems;
   public static byte[] effectData;
   public static int mapTileTotal;
   public static int cameraX2;
   public static int cameraY2;
   public static int bagCursor;
   public static int bagScroll;
   public static int bagRow;
   public static int bagIndex;
   public static int actionCursor;
   public static int bagSlot;
   public static int cursorRow;
   public static int alternateSlot;
   public boolean firstLoad = true;
   public int loadProgress = 0;
   public int cursorOffset = -4;
   public static int frameReady = 0;
   public boolean musicEnabled = true;
   public boolean hasRecord = false;
   public int fightPower;
   public int auxTimer;
   public int animFrame;
   public boolean forceRefresh;
   public int mapTileTotal2;
   public boolean firstFrame = true;
   /**
    * A byte counter; updateGame only tests its parity, which is unchanged by wraparound from 127
    * to -128.
    */
   public static byte deathCount = 0;
   public InputStream resourceStream = null;
   public byte saveVersion = 0;
   public boolean hasAllWeapons = false;

   public Game() {

      // Full-screen mode is set before getHeight, so the height read is the full-screen one.
      this.setFullScreenMode(true);
      // Width is fixed at 240 whatever the device reports. Three known heights select backSide and
      // the logical height; for example, a reported 144 gives backSide 0 and height 208. Any other
      // height keeps the reported value, and backSide keeps its previous value (0 on first
      // construction).
      screenWidth = 240;
      screenHeight = this.getHeight();
      this.runtime = Runtime.getRuntime();
      if(screenHeight == 182) {
         backSide = 1;
         screenHeight = 204;
      } else if(screenHeight == 144) {
         backSide = 0;
         screenHeight = 208;
      } else if(screenHeight == 220) {
         backSide = 2;
         screenHeight = 220;
      }

      // With backSide 3 the sound entries are dropped from both menus, and showNotify and
      // hideNotify also skip music.
      if(backSide == 3) {
         mainMenuItems = new String[] {"新的开始", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"};
         menuOptions = new String[] {"返回游戏", "保存游戏", "退出游戏"};
      } else if(backSide == 1) {
         introTexts[0] = "\n故事背景：几千年以来，人类一直为了自己的信仰与利益而不断的进行着一场场正义或邪恶的战争。在一次巨大的浩劫之后，一群有正义感人成立了一个秘密组织，目标就是要铲除那些为了获得财富和权力而疯狂杀戮的人们。他们拥有强大的意念力和近身格斗技巧，他们并不直接使用魔法，而是借助某些有魔力的物品来施展类似元素魔法的威力。虽然关于他们的传说已广为人知，但几乎没有人在战场上见识过这些神秘的人物。。。。。。而今，一场灾难正在悄悄的降临，而这些神秘强大的斗士已经作好了战斗的准备。\n\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：系统菜单、取消\n右软键：游戏菜单、确定\nOk和5键：砍杀\n";
      }

      this.gridSize = new int[2];
      this.gridSize[0] = 16;
      this.gridSize[1] = 14;
      this.animSpeed = 3;
      bagCounts = new byte[4];
      bagStock = new byte[36];
      bagData = new byte[36];
      effectData = new byte[12];
      panelImage = loadImage("/cp.png");
      this.screenImage = loadImage("/ba.png");
      state = 1;

      int idx;
      // Clears every pool slot, including slots left by an earlier Game instance, since the arrays
      // are static.
      for(idx = 0; idx < actors.length; ++idx) {
         actors[idx] = null;
      }

      for(idx = 0; idx < effects.length; ++idx) {
         effects[idx] = null;
      }

      frameDelay = 80;
      // The thread starts last, after every field above is set.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   protected void showNotify() {
      // Music only plays from state 2 on, which loadSceneImages sets once its batches finish.
      if(state >= 2 && backSide != 3) {
         this.playMusic();
      }

      frameReady = 1;
   }

   protected void hideNotify() {
      if(state >= 2 && backSide != 3) {
         this.pauseMusic();
      }

      frameReady = 1;
      // Passing lastKey2 to keyReleased keeps a key from staying held while the canvas is hidden.
      this.keyReleased(this.lastKey2);
   }

   // Maps device-specific key codes onto the standard soft-key codes.
   public static int translateKey(int key) {
      if(backSide == 1) {
         key = Math.abs(key);

         for(int k = 0; k < keyCodes.length; ++k) {
            if(key == keyCodes[k]) {
               return keyMapped[k];
            }
         }
      }

      if(key == -11) {
         return -7;
      } else {
         return key;
      }
   }

   public void createMusicPlayer() {
      try {
         // The checks below pick the class whose getResourceAsStream opens "/bg.mid"; in the final
         // branch that class is String.
         String probe = "0";
         Object placeholder = null;
         Class<?> cls;
         if((Object) probe instanceof XMessage) {
            try {
               cls = Class.forName("javax.wireless.messaging.TextMessage");
            } catch(ClassNotFoundException ex) {
               throw DotClass.fail(ex);
            }
         } else if((Object) probe instanceof XConnection) {
            try {
               cls = Class.forName("javax.wireless.messaging.MessageConnection");
            } catch(ClassNotFoundException ex) {
               throw DotClass.fail(ex);
            }
         } else {
            cls = probe.getClass();
         }

         // A loop count of -1 repeats without end. Any failure is swallowed and can leave
         // bgMusicPlayer null or unprefetched; the catch blocks in playMusic and pauseMusic absorb
         // the resulting exceptions.
         this.bgMusicPlayer = Manager.createPlayer(cls.getResourceAsStream("/bg.mid"), "audio/midi");
         this.bgMusicPlayer.realize();
         this.bgMusicPlayer.setLoopCount(-1);
         this.bgMusicPlayer.prefetch();
      } catch(Exception ex) {
         ;
      }

   }

   public void playMusic() {
      // Does nothing while sound is off, and exceptions, including those from a null player, are
      // swallowed.
      if(currentDirection != 0) {
         try {
            this.bgMusicPlayer.start();
         } catch(Exception ex) {
            ;
         }
      }

   }

   public void pauseMusic() {
      if(currentDirection != 0) {
         try {
            // MMAPI stop keeps the media position, so the next start resumes where the music
            // paused.
            this.bgMusicPlayer.stop();
            this.bgMusicPlayer.realize();
         } catch(Exception ex) {
            ;
         }
      }

   }

   public void releaseMusic() {
      if(this.bgMusicPlayer != null) {
         try {
            // 400 is Player.STARTED
            if(this.bgMusicPlayer.getState() == 400) {
               this.bgMusicPlayer.stop();
            }
         } catch(Exception ex) {
            ;
         }

         // deallocate and close run even if stop threw. The field is nulled, so a second
         // releaseMusic does nothing.
         this.bgMusicPlayer.deallocate();
         this.bgMusicPlayer.close();
         this.bgMusicPlayer = null;
      }

   }

   public void toggleSound() {
      // Turning sound on sets the flag before playMusic, and turning it off pauses before clearing
      // the flag. Both calls return early while the flag is 0, so this order matters.
      if(currentDirection == 0) {
         currentDirection = 1;
         this.playMusic();
      } else {
         this.pauseMusic();
         currentDirection = 0;
      }

   }

   public void saveSoundSetting() {
      byte[] bytes = new byte[1];
      bytes[0] = currentDirection;

      try {
         // Store "SND" holds one one-byte record. Record id 1 is the first record added, so every
         // save after the first overwrites it instead of appending.
         RecordStore store = RecordStore.openRecordStore("SND", true);
         if(store.getNumRecords() > 0) {
            store.setRecord(1, bytes, 0, bytes.length);
         } else {
            store.addRecord(bytes, 0, bytes.length);
         }

         store.closeRecordStore();
      } catch(Exception ex) {
         ;
      }

   }

   // Loads one batch of resources per tick while the loading screen is shown.
   private void loadSceneImages() {
      // These resets run on every frame of the loading scene, not only the first.
      pendingAction = 0;
      this.cameraY = 0;
      this.cameraX = 0;
      this.autoFight = false;
      this.selectedIndex = 0;
      active = false;
      // Ticks 0, 1 and 2 each rebuild menuImages from scratch, so the load on tick 2 is the one
      // kept.
      if(tick < 3) {
         panelImage = null;
         menuImages = new Image[1];

         for(int idx = 0; idx < menuImages.length; ++idx) {
            menuImages[idx] = loadImage("/menu/m" + idx + ".png");
         }
      } else if(tick == 3) {
         buttonImages = new Image[1];
         buttonImages[0] = loadImage("/menu/menu0.png");
      } else if(tick == 4) {
         // The array is new at tick 4, so the slot 0 check always passes there. Ticks 5 to 10 each
         // fill one more slot of the same array.
         borderImages = new Image[7];
         if(borderImages[0] == null) {
            borderImages[0] = loadImage("/ui/k0.png");
         }
      } else if(tick == 5) {
         if(borderImages[1] == null) {
            borderImages[1] = loadImage("/ui/k1.png");
         }
      } else if(tick == 6) {
         if(borderImages[2] == null) {
            borderImages[2] = loadImage("/ui/k2.png");
         }
      } else if(tick == 7) {
         if(borderImages[3] == null) {
            borderImages[3] = loadImage("/ui/k3.png");
         }
      } else if(tick == 8) {
         if(borderImages[4] == null) {
            borderImages[4] = loadImage("/ui/k4.png");
         }
      } else if(tick == 9) {
         if(borderImages[5] == null) {
            borderImages[5] = loadImage("/ui/k5.png");
         }
      } else if(tick == 10) {
         if(borderImages[6] == null) {
            borderImages[6] = loadImage("/ui/k6.png");
         }
      } else if(tick > 10 && tick <= 13) {
         ;
      } else if(tick == 14) {
         // Tick 14 resets the border animation counters and refreshes hasRecord before the scene
         // images load.
         this.borderDone = false;

         for(int idx = 0; idx < this.panelAnim.length; ++idx) {
            this.panelAnim[idx] = 0;
         }

         this.checkSaveRecord();
      } else if(tick == 15) {
         bgImage = loadImage("/sence/horse.png");
      } else if(tick == 16) {
         introBackground = loadImage("/sence/back.png");
      } else if(tick == 17) {
         endingBackground = loadImage("/sence/back2.png");
      } else if(tick == 18) {
         actorSheet = loadImage("/sence/fire.png");
         actorFrames2 = loadImage("/sence/child.png");
         effectImage = loadImage("/sence/man.png");
      } else if(tick == 19) {
         bgImage2 = loadImage("/sence/now.png");
      } else if(tick >= 20) {
         loadIcon = null;
         barSprite = null;
         state = 2;
      }

   }

   public void checkSaveRecord() {
      try {
         // hasRecord becomes true when store "ROLE" has any record. Opening with create set to
         // true makes an empty store if none exists, and on an exception hasRecord keeps its
         // previous value.
         RecordStore store = RecordStore.openRecordStore("ROLE", true);
         if(store.getNumRecords() > 0) {
            this.hasRecord = true;
         } else {
            this.hasRecord = false;
         }

         store.closeRecordStore();
      } catch(Exception ex) {
         ;
      }

   }

   private void setScene(byte scene) {
      state = scene;
      // Every scene change restarts tick at 0, which the tick-keyed loaders depend on.
      tick = 0;
      switch(state) {
         case 0:
            loadIcon = null;
            barSprite = null;
            return;
         case 31:
            if(loadIcon == null) {
               loadIcon = loadImage("/loadIcon.png");
            }

            if(barSprite == null) {
               barSprite = loadImage("/loadIcon2.png");
            }

            return;
         case 32:
            frameCount = 0;
            return;
         case 33:
            // Mission text for the current room, wrapped to the dialog width.
            this.textLines = wrapText(missionTexts[this.currentRoom][pendingAction - 1], screenWidth - 50);
            this.lineOffset = 0;
            this.cursorY = 0;
            this.charsPerLine = 0;
            this.hasMoreText = false;

            return;
         case 34:
            // Hint text for the selected actor, wrapped to the dialog width.
            Actor actor = findActorById(this.selectedIndex2);
            // Hints are indexed from typeId 11, so the selected actor must have typeId 11 or more;
            // typeId 11 maps to hints[0].
            this.textLines = wrapText(hints[actor.typeId - 11], screenWidth - 50);
            this.lineOffset = 0;
            this.cursorY = 0;
            this.charsPerLine = 0;
            this.hasMoreText = false;

            return;
         default:

      }
   }

   private void onSceneEnter() {
      // Sound is switched off before the player is created, so playMusic does nothing until
      // toggleSound turns it on. After tick 20 this moves to scene 0.
      if(tick == 4) {
         currentDirection = 0;
         this.createMusicPlayer();
      } else {
         if(tick == 5) {
            panelImage = loadImage("/menu/cp.png");
            return;
         }

         if(tick == 10) {
            panelImage = loadImage("/menu/sp.png");
            return;
         }

         if(tick > 20) {
            setScene((byte)0);
            return;
         }
      }

   }

   private void updateGame() {
      if(gameOver && pendingAction == 1) {
         setScene((byte)33);
         pendingAction = 0;
      }

      if(pendingAction == 2) {
         // Deaths alternate. On the first, deathCount becomes 1 (odd), so scene 33 opens and
         // pendingAction is cleared. On the second it is 2 (even), so state is set to 45 directly,
         // without setScene: tick is not reset and pendingAction stays 2.
         ++deathCount;
         if(deathCount % 2 == 0 && deathCount != 0) {
            state = 45;
         } else {
            setScene((byte)33);
            pendingAction = 0;
         }

         if(this.currentRoom == 8) {
            active = true;
         }
      }

      if(pendingAction == 3) {
         setScene((byte)33);
         pendingAction = 0;
      }

      // posY / 24 <= 10 holds for every posY below 264.
      if(player2.posY / 24 <= 10) {
         this.isFlashing = false;
      }
      handleMoveInput(1);
      // lastKey is reloaded from lastAction every frame and then decremented once per dead actor,
      // so it reaches 0 when the dead count equals lastAction. For example, lastAction 3 with
      // three dead actors sets pendingAction to 2 once, and autoFight blocks repeats.
      lastKey = lastAction;

      for(int idx = 0; idx < actorCount; ++idx) {
         int tileX = player2.posX / this.cellWidth;
         int tileY = player2.posY / this.cellHeight;
         // Rooms 0 to 4 and 7 also advance selectedIndex on a clear; room 8 only sets
         // pendingAction.
         if(this.currentRoom < 5 || this.currentRoom == 7) {
            if(actors[idx].dead) {
               --lastKey;
            }

            if(lastKey == 0 && !this.autoFight) {
               pendingAction = 2;
               this.autoFight = true;
               ++this.selectedIndex;
            }
         }

         if(this.currentRoom == 5 || this.currentRoom == 6) {
            ;
         }

         if(this.currentRoom == 7) {
            ;
         }

         if(this.currentRoom == 8) {
            if(actors[idx].dead) {
               --lastKey;
            }

            if(lastKey == 0 && !this.autoFight) {
               pendingAction = 2;
               this.autoFight = true;
            }
         }

         // Dead or off-screen actors skip all collisions and movement.
         if(!actors[idx].dead && isOnScreen(actors[idx])) {
            if(actors[idx].typeId > 0) {
               for(int j = 0; j < entityCount; ++j) {
                  if(effects[j] != null) {
                     // A full hit applies when Actor.variant matches the actor's type group:
                     // variant 0 with types 2 and 3, variant 1 with types 1 and 5, variant 2 with
                     // types 4 and 6, and any variant except 2 with types 7 to 10. Every other
                     // pairing gets hitPlayerWeak.
                     if(Actor.variant == 0 && (actors[idx].typeId == 2 || actors[idx].typeId == 3) || Actor.variant == 1 && (actors[idx].typeId == 1 || actors[idx].typeId == 5) || Actor.variant == 2 && (actors[idx].typeId == 4 || actors[idx].typeId == 6) || Actor.variant != 2 && (actors[idx].typeId == 7 || actors[idx].typeId == 8 || actors[idx].typeId == 9 || actors[idx].typeId == 10)) {
                        effects[j].hitPlayer(actors[idx]);
                     } else {
                        effects[j].hitPlayerWeak(actors[idx]);
                     }
                  }
               }
            }

            if(actors[idx].typeId == 0) {
               for(int j = 0; j < entityCount; ++j) {
                  if(effects[j] != null) {
                     effects[j].fire(actors[idx]);
                  }
               }
            }

            // Types 1 to 10 and 17 move toward the hero only on even ticks, half as often as the
            // other behaviors.
            if(actors[idx].typeId != 0 && (actors[idx].typeId < 11 || actors[idx].typeId == 17) && tick % 2 == 0) {
               approachHeroAndStrike(actors[idx]);
            }

            if(actors[idx].typeId == 21) {
               patrolAndChase(actors[idx]);
            }

            if(actors[idx].typeId == 22) {
               advanceFromRange(actors[idx]);
            }

            if(actors[idx].typeId == 23) {
               circleHero(actors[idx]);
            }
         }
      }

      // Finished effects are nulled, not compacted. entityCount stays unchanged, and later loops
      // keep skipping the null slots.
      for(int idx = 0; idx < entityCount; ++idx) {
         if(effects[idx] != null) {
            if(effects[idx].finished) {
               effects[idx] = null;
            } else {
               effects[idx].update();
            }
         }
      }
   }

   // Reveals the dialog text one character per call, at most two lines at a time.
   private void advanceText() {
      if(this.charsPerLine <= this.textLines[this.cursorY + this.lineOffset].length() - 1) {
         ++this.charsPerLine;
      } else {
         ++this.lineOffset;
         if(this.lineOffset > 1 || this.cursorY + this.lineOffset > this.textLines.length - 1) {
            --this.lineOffset;
            this.hasMoreText = true;
         } else {
            this.charsPerLine = 0;
         }
      }

   }

}
