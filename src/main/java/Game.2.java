/*
 * Holds the game's shared state for a MIDP canvas that also runs as a thread. It keeps the fixed
 * Chinese text tables, the equipment and potion tables, the loaded images, a fixed actor and
 * effect pool, and two name-keyed image caches. Nearly every field is public, and most are static,
 * so any other class reads and writes them directly as one global store. Static fields are shared
 * by every Game instance, while instance fields such as the map grids and camera belong to the one
 * canvas object. The class declares no methods, so all behaviour lives in code that uses these
 * fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {
    /**
     * One shared random source, so every caller draws from the same sequence.
     */
    public static Random random = new Random();

    /**
     * Each array holds whole lines of dialogue, one per entry, and is picked by index.
     */
    public static final String[] tutorialTexts = {"你是第一次来到这里吧！在去做任务之前，先做一下练习吧！面朝南方，然后连续3次按5键可以发动连击！", "很好！接下来按1或7键可以选择技能魔法，选择后按0键发动魔法", "很好！接下来按住5键，当能量槽满的时候松开，就会发动补冲魔法值技能", "很好！去找将军完成你的任务吧!他就在我西面！", "很好！去找将军完成你的任务吧!他就在我西面！"};
    public static final String[] shopTexts = {"看看我的东西吧！能给你带来想不到的惊喜", "城外有许多传说的怪物,既有物理攻击的，也有魔法攻击的，对付他们要用相应的办法！！","你已经领完任务了吗？赶快行动吧！！", "有什么需要？要买什么对我说吧！我这里的东西是最好的！"};
    public static final String[] guardTexts = {"我是这里的卫兵，负责保卫城里安全。你还没有接到任务，我不能让你过去！", "在大坟墓的正前方按攻击键可以开启坟墓机关，这样才能通过机关密布的坟场！注意！在坟场里保存后再读档会被送回入口的！", "在巨石正前方按攻击键可以使他移动，这样才能顺利的通过迷宫！注意！在这个迷宫里保存后再读档会被送回入口的！", "走上闪烁的圆盘，就能将你传送到下一个地点，直到走出迷宫！", "你好！我就是卫兵统领。来到这里很不容易吧！我的任务也完成了，可以回去了！"};
    public static final String[] rumorTexts = {"", "城外南方的坟场最近有异常情况发生！好像幽灵又复活了！为了城镇的安全去消灭他们吧！", "城外北方神坛好像又有怪物出没，去消灭它们！", "我们的卫兵统领去了城外东方，只有将他找回才能完成最后的任务", "卫兵统领已经回来了，去城外西方完成最后的任务，让城镇恢复以前的样子吧！"};
    public static final String[] helloTexts = {"你好！"};
    /**
     * Labels are matched to table columns by position, so reordering them mislabels every entry.
     */
    public static final String[] statNames2 = {"生命", "攻击", "防御", "内力提升", "需要等级"};
    public static final String[] resourceNames = {"血", "内力"};
    public static final String[] itemColumnNames = {"ID", "道具名字", "生命", "力量", "防御", "内力", "佩带部位", "道具描述"};
    /**
     * Each row is {index as text, name, body slot, description}, and its first element equals its
     * row position, 0 to 15. The rows carry no stat columns even though itemColumnNames lists
     * eight headings.
     */
    public static final String[][] equipmentTable = {{"0", "琥珀项链 ", "颈链", "由稀有的琥珀制作而成，是贵族常带的饰品。"}, {"1", "猛犸项链 ", "颈链", "由稀有的猛犸象象牙制作而成，极其珍贵，一般为王公贵族所有，据说佩带后有神秘效果，能提高自身的能力。"}, {"2", "黄金项链 ", "颈链", "由黄金制成，是身份的象征，可以激发自己身体内的潜在能量。"}, {"3", "武士皮靴", "战靴", "商店出售的最普通的防具，防御力普通。"}, {"4", "勇者战靴", "战靴", "铁匠为人专门为勇士定制的战靴，能承受较高的攻击。"}, {"5", "龙鳞靴", "战靴", "外形像龙鳞一样的战靴，打造极其困难，但具有很强的防御力。"}, {"6", "黑武士战靴", "战靴", "防御力极高，据传说还有提升使用人战斗力的效果，是上古年代黑武士所穿着的战靴。"}, {"7", "天神战靴", "战靴", "神器，只有受天神眷顾的人才能得到的。威力无穷。"}, {"8", "武士皮甲", "胸甲", "商店出售的最普通的防具，防御力普通。"}, {"9", "勇者铠甲", "胸甲", "铁匠为人专门为勇士定制的盔甲，能承受较高的攻击。"}, {"10", "龙鳞甲", "胸甲", "外形像龙鳞一样的铠甲，打造极其困难，但具有很强的防御力。"}, {"11", "黑武士铠甲", "胸甲", "防御力极高，据传说还有提升使用人战斗力的效果，是上古年代黑武士所穿着的铠甲。"}, {"12", "天神战甲", "胸甲", "神器，只有受天神眷顾的人才能得到的。威力无穷。"}, {"13", "黄金戒指 ", "戒指", "用上等黄金所加工成的戒指，佩带后可以增加精力。"}, {"14", "白玉戒指 ", "戒指", "新疆和田所产上等白玉加工而成，十分名贵，能提高使用者的气血值，使其精力旺盛。"}, {"15", "勇士戒指 ", "戒指", "传说中勇士所佩戴的戒指，能使人精神振奋，提高攻击力。"}};
    /**
     * Seven rows of {name, kind, description}, with the kind text the same in every row.
     */
    public static final String[][] potionTable = {{"小血瓶", "使用物品", "能迅速恢复体力。"}, {"中血瓶", "使用物品", "迅速恢复体力，效果比小血瓶更加明显。"}, {"大血瓶", "使用物品", "强力恢复体力药水，效果最好的药品。"}, {"回程卷", "使用物品", "可以召唤一道时空之门，往返于战场与城市之间。"}, {"小蓝瓶", "使用物品", "能迅速恢复法力。"}, {"中蓝瓶", "使用物品", "可以迅速恢复法力，效果比小瓶更好。"}, {"大蓝瓶", "使用物品", "强力恢复法力药水，效果最好的药品。"}};
    public static final byte[] equipTypes = {0, 1, 1, 4, 5};
    /**
     * Lists the sixteen indices 0 to 15 in order, one for each row of equipmentTable and
     * levelTable.
     */
    public static final byte[] indexSequence = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Sixteen rows of seven ints, one row per equipment entry. The rows line up with
     * equipmentTable by position, so both tables must keep the same order and length.
     */
    public static final int[][] levelTable = {{0, 0, 0, 50, 0, 1000, 0}, {0, 0, 0, 50, 0, 2500, 2}, {0, 0, 0, 50, 0, 5000, 5}, {1, 0, 0, 20, 0, 1500, 0}, {1, 0, 0, 35, 0, 2000, 4}, {1, 0, 0, 40, 0, 3000, 6}, {1, 0, 0, 60, 0, 4000, 12}, {1, 0, 0, 80, 0, 5000, 15}, {2, 0, 0, 20, 0, 3000, 0}, {2, 0, 0, 35, 0, 4000, 4}, {2, 0, 0, 60, 0, 5000, 8}, {2, 0, 0, 80, 0, 6000, 15}, {3, 0, 0, 100, 0, 7000, 0}, {3, 0, 0, 100, 20, 8000, 6}, {3, 0, 0, 120, 30, 8500, 9}, {3, 0, 0, 140, 35, 9000, 15}};

    /**
     * Eight rows of six ints, one more row than potionTable has.
     */
    public static final int[][] itemStatTable = {{0, 30, 10, 0, 0, 500}, {0, 60, 20, 0, 0, 1000}, {0, 90, 30, 0, 0, 1500}, {3, 0, 0, 0, 0, 20}, {0, 30, 0, 0, 0, 10}, {0, 60, 0, 0, 0, 20}, {0, 100, 0, 0, 0, 30}, {0, 100, 0, 0, 0, 30}};

    public static boolean musicOn = true;

    public static byte scene;
    public static boolean[] achievedFlags = new boolean[2];
    public static final String[] greetingTexts = {"你好!请先去完成新手任务吧!"};
    public static boolean doubleTap = false;
    public static byte mapId;
    public static byte currentStage;
    public static byte state;
    public static boolean isBattle;
    public static boolean downPressed;
    public static boolean isGameOver;
    public static boolean downHeld;
    public static boolean loading;
    public static boolean fireHeld;
    public static boolean isSoundOn;
    public static boolean guardHeld;
    /**
     * With the standard MIDP constants these arguments ask for the system face, bold style and
     * small size. The two fields below are measured from this font when the class loads, so
     * changing it changes them too.
     */
    public static final Font font = Font.getFont(0, 1, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * Width of one full-width CJK glyph. For monospaced Chinese text, a line of n characters is n
     * times this value.
     */
    public static final int charWidth = font.charWidth('口');
    public static boolean isThreadRunning = false;
    /**
     * Instance thread paired with the static isThreadRunning flag, since the class itself is the
     * Runnable.
     */
    private Thread gameThread;
    public static int frameDelay;
    public static GameContext player;
    public static int screenWidth;
    public static int screenHeight;
    public static String separator = " ";
    public static Image backgroundImage;
    public static Image bgImage = null;
    public static Image introBackground = null;
    public static Image endingBackground = null;
    public static Image actorSheet = null;
    public static Image actorFrames2 = null;
    public static Image effectImage = null;
    public static Image bgImage2 = null;
    public static Image logoImage = null;
    public static Image[] spriteFrames = null;
    public static Image[] tileFrames = null;
    public static Image[] iconFrames = null;
    public static Image[] effectFrames = null;
    public static Image[] weaponFrames = null;
    public static Image[] enemyFrames = null;
    public static Image panelImage;
    public static Image[] menuImages;
    public static Image[] buttonImages;
    public static Image[] arrowImages;
    public static Image[] digitImages;
    public static Image hudImage;
    public static Image frameImage;
    public static Image dialogImage;
    public static Image cursorImage;
    public static Image shadowImage;
    public static Image[] skillImages;
    public static Image[] itemImages;
    public static Image titleImage;
    public static Image mapImage;
    public static Image borderImage;
    public static Image portraitImage = null;
    public static Image messageImage = null;
    public static Image[] npcImages;

    public static byte currentDirection = 1;
    public static Image[] directionImages;

    public byte soundIndex = 0;

    public byte[][] mapTiles;

    public byte[][] blockMap;

    public static byte playerSpeedLimit = 28;

    public Image backBuffer;

    /**
     * Fixed pool of 200 actor slots and 90 effect slots. Any index past 199 or 89 throws
     * ArrayIndexOutOfBoundsException, so the counters above must stay below those sizes.
     */
    public static Actor hero;
    public static int actorCount;
    public static int entityCount;
    public static Actor[] actors = new Actor[200];
    public static Effect[] effects = new Effect[90];

    public byte hudStyle = 2;
    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public int cellWidth;

    public int cellHeight;

    public int hitCount;
    public int scrollOffset;
    /**
     * Image cache kept as two parallel arrays: cachedKeys[i] names cachedImages[i], and
     * cachedImageTotal counts the slots in use. maxImageCache must stay declared above the arrays,
     * because static initializers run in textual order and it sets their size to 30. Changing it
     * later does not resize them.
     */
    public static byte cachedImageTotal;
    /**
     * This is a byte, so any size above 127 would not fit.
     */
    public static byte maxImageCache = 30;
    public static String[] cachedKeys = new String[maxImageCache];
    public static Image[] cachedImages = new Image[maxImageCache];
    /**
     * Second cache in the same parallel form. Each key maps to a whole Image array rather than a
     * single image, and there are 30 slots.
     */
    public static byte pakCount;
    public static byte maxPakCache = 30;
    public static String[] pakKeys = new String[maxPakCache];
    public static Image[][] pakImages = new Image[maxPakCache][];
    public int activeWeapon;
    public int projectileCount;
    public boolean aggressive;
    public boolean isJumping;
    public int flags;
    public int dataPos;
    public String currentName;
    public int level;
    public int moveDelay = 6;
    public static boolean inputEnabled = true;

    public String message;
    public static int tick;
    public static int frameCount2;
    public boolean isFlashing = false;

    public boolean borderDone = false;
    public int[] panelAnim = new int[4];

    public int selectedMenu = 0;

    public boolean isTalking = false;
    public int playerHP;
    public boolean isMoving = false;
    public int nearbyActorIndex;
    public boolean isHurt = false;
    public boolean isDead = false;

    public static boolean hasSaved = false;

    public int exitCode;
    public static int chaseCounter;

    public boolean isFlying = false;

    public boolean isTransforming = false;
    public boolean isCharging = false;

    public boolean isBlocking = false;
    public boolean isSwimming = false;

    public int rotation = 0;
    public int animFrame2 = 0;
    public int soundVolume = 50;
    public int stepCount = 1;
    public int gravity = -38;

    /**
     * Eight int slots, which start at zero when the canvas is constructed.
     */
    public int[] skillCooldowns = new int[8];
    public static int shakeOffset = 0;

    public int borderPhase;
    public int timeLimit = 999;
    public static int lastKey;
    public static int lastAction;
    public static boolean battleStarted = false;
    public boolean equipChanged = false;

    public static boolean isLoading = false;
    public int animTick = 0;
    public long startTime = 0L;

    /**
     * Four long slots, each meant to hold a time value, and all zero until written.
     */
    public long[] lastTapTime = new long[4];
    public int promptTimer = 0;
    public static boolean isPlaying = false;
    public static int savedSlot = 0;
    public int kills = 0;

    public static int gold;
    public static String[] creditLines;
    // Five text lines plus padding
    public static final int dialogWidth = fontHeight * 5 + 26;

    /**
     * Static scroll positions, shared by every instance and starting at zero.
     */
    public static int bgOffset;
    public static int cloudOffset;

    /**
     * Instance counters that start at zero each time a Game is constructed.
     */
    public int currentRoom;
    public int loadStep;

}
