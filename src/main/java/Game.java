/*
 * Holds the game canvas's shared state and its fixed text tables: shop item data, character stat
 * labels, mission goals and story texts, help screens and menu labels. Most fields are static, so
 * every Game instance reads and writes the same values. The tables are plain arrays that other
 * code looks up by index. Several arrays line up index for index, so an entry added to one must be
 * added to its partners at the same position.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Game extends Canvas implements Runnable {


	/**
	 * Created once when the class loads and shared as a constant.
	 */
	public static final Font boldFont = Font
			.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public int counter;
	private String[] descriptionLines;

	public Image gridShopBackground;
	public boolean busy = false;

	public static int shopCursorX = 70;
	public static int shopCursorY = 55;
	public static byte shopCursorIndex = 0;
	public static boolean buyReady = true;

	public GameHost host;

	public static String portalUrl = "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4";

	/**
	 * Lines up with itemPrices and itemDescriptions: index i in each of the three arrays describes
	 * the same item, and each holds 16 entries. For example, index 0 pairs the first name with
	 * price 1000 and the first description.
	 */
	public static final String[] itemNames = { "琥珀项链", "猛犸项链", "黄金项链", "武士皮靴",
			"勇者战靴", "龙鳞靴", "黑武战靴 ", "天神战靴", "武士皮甲", "勇者铠甲", "龙鳞甲", "黑武铠甲",
			"天神战甲", "黄金戒指", "白玉戒指 ", "勇士戒指" };
	/**
	 * Prices follow the item order in itemNames. For example, index 3 costs 1500 and index 15
	 * costs 9000.
	 */
	public static final int[] itemPrices = { 1000, 2500, 5000, 1500, 2000,
			3000, 4000, 5000, 3000, 4000, 5000, 6000, 7000, 8000, 8500, 9000 };
	public static final String[] itemDescriptions = { "稀有琥珀制作而成，是贵族常带的饰品", "稀有的猛犸象象牙制作而成，极其珍贵",
			"黄金制成可以激发自身的潜在能量", "商店出售的最普通的防具", "铁匠专门为勇士定制的战靴",
			"外形像龙鳞一样的战靴，很强的防御力", "是上古年代黑武士所穿着的战靴", "神器，只有受天神眷顾的人才能得到的",
			"商店出售的最普通的皮甲", "铁匠专门为勇士定制的皮甲", "外形像龙鳞一样的皮甲，很强的防御力",
			"上古年代黑武士所穿着的铠甲", "神器，只有受天神眷顾的人才能得到的", "用上等黄金所加工成的戒指",
			"新疆所产上等白玉加工而成，十分名贵", "勇士所佩戴的戒指，能使人精神振奋" };

	public static boolean soundOn = false;
	public static boolean finalRoomCleared = false;

	/**
	 * Six stat labels, in the order the stats are listed.
	 */
	public static final String[] statNames = { "金钱", "等级", "经验", "生命",
			"攻击", "防御" };

	/**
	 * One goal per stage, nine in all, matching the nine rows of missionTexts by index.
	 */
	public static final String[] missionGoals = { "消灭所有敌人！", "消灭所有敌人！",
			"打败里约克郡主！", "消灭所有敌人！", "打败科洛博特将军！", "前往王国都城麦瑟亚!", "找到暴君柯伦多三世!",
			"消灭安德勒斯团长!", "消灭暴君!" };
	public String[] hints = {
			"好样的罗宾，继续前进吧！老师为你骄傲！",
			"这里是药品补给的地方，欢迎来到这里！",
			"这里已经被银翼之鹰占领！", };
	/**
	 * Each non-empty row holds three strings: the stage briefing, the message shown when the stage
	 * is won, and the refusal shown when leaving before the task is done. The rows at index 5 and
	 * 6 have length zero.
	 */
	public String[][] missionTexts = {
			new String[] {
					"银翼之鹰根据地附近的卡尔多村遭到王国军队的袭击，罗宾奉命前往支援。消灭村内所有的敌人！注意！！！不同的敌人要用不同的武器来对付,按*键切换武器！选择合适的武器会给敌人带来有效的伤害！相反，则伤害会很低！当掉血显示为大字体时就是为有效伤害！如果遇到很强大的敌人时可以按下#键快速升级游戏中按数字1、7、9键可以实现购买装备、切换武器、和购买金币功能，罗宾很需要，连续按键可以实现快速奔跑",
					"这里已经恢复了平静! 银翼之鹰收复了村庄，罗宾开始继续前进!游戏中按数字1、7、9键可以实现购买装备、切换武器、和购买金币功能。",
					"任务尚未完成!不能离开!" },
			new String[] {
					"王国军队来自附近的王国军事重镇里约克郡。为了防止根据地再次遭到袭击，银翼之鹰决定趁里约克郡有军事调动，兵力相对空虚的时候，奇袭里约克郡。",
					"军队已经消灭!继续前进打败里约克郡领主！按*键切换武器",
					"任务尚未完成!不能离开!" },
			new String[] { "打败里约克郡领主波萨雷克，就能控制里约克郡了！",
					"银翼之鹰收复了里约克郡!罗宾开始继续征途!按下#键快速升级",
					"任务尚未完成!不能离开!" },
			new String[] {
					"银翼之鹰的根据地继续发展，与王国军队在莫茵斯河形成的对峙局面。罗宾奉命获取加尔布托城敌军补给物资。",
					"敌人已经消灭继续前进打败科洛博特将军！游戏中按数字1、7、9键可以实现购买装备、切换武器、和购买金币功能，罗宾很需要",
					"任务尚未完成!不能离开!" },
			new String[] { "打败科洛博特将军！就能控制加尔布托城！",
					"银翼之鹰控制补给物资!罗宾开始前往王国都城麦瑟亚!",
					"任务尚未完成!不能离开!" }, new String[] {}, new String[] {},

			new String[] { "打败王国禁卫骑士团的团长安德勒斯!这是打败暴君的前提！",
					"安德勒斯被打倒了!接下来就是暴君的房间!在这之前最好做好充分的准备！任务很艰巨记得使用短信功能",
					"任务尚未完成!不能离开!" },
			new String[] { "打败暴君柯伦多三世！", "暴君终于倒下了，一个新的时代来临了。英雄就是你了！",
					"任务尚未完成!不能离开!" }, };

	private int charsShown;
	private int lineOffset;
	private int topLine;
	private boolean hasMoreText = false;
	private String[] textLines = null;
	private boolean roomCleared = false;

	private int missionProgress = 0;
	public static int missionEvent = 0;
	public static boolean anyKeyPressed = false;

	public int tileSize = 16;

	public static boolean hasSave = false;
	public static boolean muted = false;
	public static int introFrame = 0;
	public Runtime runtime;
	public static String[] storyLines = null;

	public static final String[] storyIntro = {
			"\n中世纪的欧洲，骑士的铁蹄践踏下的，深处在水深火热中的贫苦百姓。黄昏，在已经化作废墟的小村塞尔克斯，空气中弥漫着浓重的血腥和焦糊气味。有孩子稚嫩的哭声远远的传来，透着深深的恐惧和无助。一个一身黑衣的身影走来，抱起了孩子，然后带着这个可怜的孤儿转身离去。\n",
			"\n又是一个黄昏，被人遗忘的小村塞尔克斯附近的山崖上，一个一身黑衣的青年面对着小村的废墟静静矗立。当年那个可怜的孤儿如今已经成长为一个身手矫健的战士。\n" };

	// help text and about text
	public static final String[] helpAndAbout = {
			"\n中世纪的欧洲，骑士的铁蹄践踏下的，深处在水深火热中的贫苦百姓。黄昏，在已经化作废墟的小村塞尔克斯，空气中弥漫着浓重的血腥和焦糊气味。有孩子稚嫩的哭声远远的传来，透着深深的恐惧和无助。一个一身黑衣的身影走来，抱起了孩子，然后带着这个可怜的孤儿转身离去。20年后的一个黄昏，被人遗忘的小村塞尔克斯附近的山崖上，一个一身黑衣的青年面对着小村的废墟静静矗立。当年那个可怜的孤儿如今已经成长为一个身手矫健的战士。\n\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单、确定\n右软键：系统菜单、取消\n5键：砍杀\n*键：切换武器\n",
			"\n发行商：\nXXXXXX\n客服电话：\nXXXXXX\n客服手机：\nXXXXXX\n客服信箱：\nXXX@XXXX\n公司网址：\nwww.XXX.cn\n " };

	/**
	 * Six title-screen entries. The third label ends with a colon and has no value after it in
	 * this array.
	 */
	public static String[] titleMenu = { "新的开始", "旧的回忆", "声音：", "游戏帮助",
			"关于游戏", "退出游戏" };
	public static String noRecordText = "没有记录";

	public static final String[] menuTabs = { "状态", "装备", "物品", "技能" };
	public static final String[] equipSlotNames = { "颈链", "战靴", "胸甲", "戒指", "装备" };

	public static final String[] shopNames = { "物品店铺", "装备店铺" };

	/**
	 * Like the other two-button arrays, the confirm label is at index 0 and the cancel label at
	 * index 1.
	 */
	public static final String[] buyButtons = { "买进", "取消" };
	public static final String[] sellButtons = { "卖出", "取消" };

	public static final String[] actionLabels = { "使用", "取消" };
	public static final String[] unequipButtons = { "卸下", "取消" };

	/**
	 * As in titleMenu, the sound label ends with a colon.
	 */
	public static String[] menuOptions = { "返回游戏", "声音：", "保存游戏", "退出游戏" };

	/**
	 * Index 0 is the off label and index 1 the on label, so a 0 or 1 value selects the matching
	 * text.
	 */
	public static final String[] onOffLabels = { "关", "开" };

	public static final String[] detailTabs = { "属性", "说明" };

    /*
    * Holds the game's shared state for a MIDP canvas that also runs as a thread. It keeps the fixed
    * Chinese text tables, the equipment and potion tables, the loaded images, a fixed actor and
    * effect pool, and two name-keyed image caches. Nearly every field is public, and most are static,
    * so any other class reads and writes them directly as one global store. Static fields are shared
    * by every Game instance, while instance fields such as the map grids and camera belong to the one
    * canvas object.
    */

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
    public static final String[] itemStatNames = {"生命", "攻击", "防御", "内力提升", "需要等级"};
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
    public static final byte[] itemDrops = {0, 1, 1, 4, 5};
    /**
     * Lists the sixteen indices 0 to 15 in order, one for each row of equipmentTable and
     * equipStatTable.
     */
    public static final byte[] indexSequence = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Sixteen rows of seven ints, one row per equipment entry. The rows line up with
     * equipmentTable by position, so both tables must keep the same order and length.
     */
    public static final int[][] equipStatTable = {{0, 0, 0, 50, 0, 1000, 0}, {0, 0, 0, 50, 0, 2500, 2}, {0, 0, 0, 50, 0, 5000, 5}, {1, 0, 0, 20, 0, 1500, 0}, {1, 0, 0, 35, 0, 2000, 4}, {1, 0, 0, 40, 0, 3000, 6}, {1, 0, 0, 60, 0, 4000, 12}, {1, 0, 0, 80, 0, 5000, 15}, {2, 0, 0, 20, 0, 3000, 0}, {2, 0, 0, 35, 0, 4000, 4}, {2, 0, 0, 60, 0, 5000, 8}, {2, 0, 0, 80, 0, 6000, 15}, {3, 0, 0, 100, 0, 7000, 0}, {3, 0, 0, 100, 20, 8000, 6}, {3, 0, 0, 120, 30, 8500, 9}, {3, 0, 0, 140, 35, 9000, 15}};

    /**
     * Eight rows of six ints, one more row than potionTable has.
     */
    public static final int[][] itemStatTable = {{0, 30, 10, 0, 0, 500}, {0, 60, 20, 0, 0, 1000}, {0, 90, 30, 0, 0, 1500}, {3, 0, 0, 0, 0, 20}, {0, 30, 0, 0, 0, 10}, {0, 60, 0, 0, 0, 20}, {0, 100, 0, 0, 0, 30}, {0, 100, 0, 0, 0, 30}};

    public static byte scene;
    public static boolean[] comboPressed = new boolean[2];
    public static final String[] greetingTexts = {"你好!请先去完成新手任务吧!"};
    public static boolean doubleTap = false;
    public static byte mapId;
    public static byte returnState;
    public static byte state;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean inputLocked;
    public static boolean fireHeld;
    public static boolean isSoundOn;
    public static boolean guardHeld;
    /**
     * The two fields below are measured from this font when the class loads, so changing it
     * changes them too.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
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
    public static GameContext pak;
    public static int screenWidth;
    public static int screenHeight;
    public static String separator = " ";
    public static Image tabCursorImage;
    public static Image horseImage = null;
    public static Image introBackImage = null;
    public static Image secondSceneImage = null;
    public static Image fireImage = null;
    public static Image childImage = null;
    public static Image manImage = null;
    public static Image nowImage = null;
    public static Image weaponIcons = null;
    public static Image[] spriteFrames = null;
    public static Image[] tileFrames = null;
    public static Image[] iconFrames = null;
    public static Image[] effectFrames = null;
    public static Image[] weaponFrames = null;
    public static Image[] enemyFrames = null;
    public static Image splashImage;
    public static Image[] titleImages;
    public static Image[] titleArrows;
    public static Image[] arrowImages;
    public static Image[] digitImages;
    public static Image hudImage;
    public static Image swapBoxImage;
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

    public static byte soundSetting = 1;
    public static Image[] directionImages;

    public byte soundIndex = 0;

    public byte[][] mapTiles;

    public byte[][] blockMap;

    public static byte playerSpeedLimit = 28;

    public Image tileSheet;

    /**
     * Fixed pool of 200 actor slots and 90 effect slots. Any index past 199 or 89 throws
     * ArrayIndexOutOfBoundsException, so the counters above must stay below those sizes.
     */
    public static Actor hero;
    public static int actorCount;
    public static int effectCount;
    public static Actor[] actors = new Actor[200];
    public static Effect[] effects = new Effect[90];

    public byte hudStyle = 2;
    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public int cellWidth;

    public int cellHeight;

    public int screenRows;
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
    public boolean blockedByMap;
    public boolean blockedByHero;
    public int flags;
    public int dataPos;
    public String mapImagePath;
    public int spawnCount;
    public int moveDelay = 6;
    public static boolean inputEnabled = true;

    public String message;
    public static int tick;
    public static int totalFrames;
    public boolean isFlashing = false;

    public boolean borderDone = false;
    public int[] panelAnim = new int[4];

    public int selectedMenu = 0;

    public boolean leveledUp = false;
    public int playerHP;
    public boolean isMoving = false;
    public int nearbyActorIndex;
    public boolean isHurt = false;
    public boolean isDead = false;

    public static boolean hasSaved = false;

    public int exitCode;
    public static int chaseCounter;

    public boolean spritesHidden = false;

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
    public static int enemiesLeft;
    public static int enemyCount;
    public static boolean battleStarted = false;
    public boolean weaponSwitched = false;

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
    public int menuRow = 0;

    public static int gold;
    public static String[] pageLines;
    // Five text lines plus padding
    public static final int detailTextBottom = fontHeight * 5 + 26;

    /**
     * Static scroll positions, shared by every instance and starting at zero.
     */
    public static int boxWidth;
    public static int boxHeight;

    /**
     * Instance counters that start at zero each time a Game is constructed.
     */
    public int currentRoom;
    public int loadStep;

    /**
     * Hero attack and hit flags that Actor sets and clears while it draws the hero: attackPlaying
     * while an attack sheet shows, specialMode and one special flag per direction during the third
     * combo strike, heroHit when an enemy shot lands (the hero then plays its hit state).
     * useImageDigits is set by a full-strength hit and draws the next damage numbers from the digit
     * image; textOffset raises damage and level-up texts above the actor.
     */
    public static boolean attackPlaying;
    public static boolean specialMode;
    public static boolean heroHit;
    public static boolean specialRight;
    public static boolean specialLeft;
    public static boolean specialDown;
    public static boolean specialUp;
    public static boolean useImageDigits;
    public static int textOffset;
    /**
     * Read and written by Effect when an enemy dies: mode 5 counts lives down, and the death of a
     * type 21 or 22 actor marks the level cleared.
     */
    public int gameMode;
    public int lives;
    public boolean levelCleared;


    /*
    * Drives a full-screen MIDP game canvas. The constructor sizes the screen, allocates the shared
    * static tables and starts a thread on this object; the static byte state then selects which
    * routine runs. Loading is spread across frames: loadSceneImages and updateSplash key each
    * resource batch to the static tick counter, which setScene resets to zero. updateGame consumes
    * missionEvent codes, counts dead actors to decide when a room is cleared, and pairs every
    * on-screen actor with every live effect. Background music goes through one Player whose start and
    * stop are gated by soundSetting, which doubles as the sound flag that saveSoundSetting
    * persists.
    */

   public static String[] mainMenuItems = new String[] {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
   public boolean loaded = false;
   public static String forwardUrl = "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4";
   public static Image loadIcon = null;
   public static Image barSprite = null;
   public static Image[] borderImages;
   public static Actor player;
   public int nearbyActorId;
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
   public int[][] exitTiles;
   public final int[][] arrivalTiles = {{13, 2}, {-1, -1}, {-1, -1}, {-1, -1}, {12, 2}, {12, 2}, {28, 22}, {28, 22}, {36, 38},
         {36, 38}, {1, 31}, {1, 31}, {17, 18}, {9, 2}, {9, 2}, {-1, -1}, {28, 38}, {28, 38}, {3, 38}, {-1, -1},
         {2, 18}, {2, 18}, {7, 37}, {-1, -1}, {20, 20}, {20, 20}, {17, 4}, {17, 4}, {11, 5}, {1, 19}, {-1, -1},
         {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
   public final byte[] arrivalDirections = {2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3};
   public int[] startTile;
   public byte startDirection;
   public boolean keyPending;
   public int pressedKey;
   public Player bgMusicPlayer;
   public Image mapBuffer;
   public Image scratchImage;
   public Graphics bufferGraphics;
   public Graphics screenGraphics;
   public int lastTileX;
   public int lastTileY;
   public boolean mapRebuildPending;
   public static int deviceProfile;
   /**
    * Parallel to keyMapped: translateKey returns keyMapped[k] when the absolute key code equals
    * keyCodes[k].
    */
   public static final byte[] keyCodes = {1, 6, 2, 5, 20, 22, 21};
   public static final byte[] keyMapped = {-1, -2, -3, -4, -5, -6, -7};
   public Menu dialogMenu;
   public Menu tabMenu;
   public Menu statusPanel;
   public Menu equipPanel;
   public Menu itemPanel;
   public Menu shopPanel;
   public Menu missionPanel;
   /**
    * slotXs and slotYs are parallel arrays, so index i gives the x and y of slot i.
    */
   public int[] slotXs = new int[] {68, 21, 67, 114, 45, 74, 103};
   public int[] slotYs = new int[] {18, 48, 83, 46, 145, 145, 145};
   public int slotLabelX = 72;
   public int slotLabelY = 55;
   public static final byte[][] equipShopLists = new byte[][]{new byte[]{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
   public static final byte[] indexRange16 = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
   public static final byte[] itemShopList = new byte[] {0, 1, 2, 3, 4, 5, 6};
   public static byte[] equipped;
   public static byte[] equipWindow;
   public static byte[] equipBag;
   public static byte[] itemWindow;
   public static byte[] itemBag;
   public static byte[] shopList;
   public static byte[] savedFlags;
   public static int equipOffset;
   public static int equipCursor;
   public static int bagCursor;
   public static int bagScroll;
   public static int bagRow;
   public static int bagIndex;
   public static int actionCursor;
   public static int bagSlot;
   public static int bagSlotRow;
   public static int shopSlot;
   public boolean firstLoad = true;
   public int pageScroll = 0;
   public int pageScrollStep = -4;
   public static int frameReady = 0;
   public boolean musicEnabled = true;
   public boolean hasRecord = false;
   public int portalRoom;
   public int portalCol;
   public int portalRow;
   public boolean warping;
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
      // Width is fixed at 240 whatever the device reports. Three known heights select
      // deviceProfile and the logical height; for example, a reported 144 gives deviceProfile 0
      // and height 208. Any other height keeps the reported value, and deviceProfile keeps its
      // previous value (0 on first construction).
      screenWidth = 240;
      screenHeight = this.getHeight();
      this.runtime = Runtime.getRuntime();
      if(screenHeight == 182) {
         deviceProfile = 1;
         screenHeight = 204;
      } else if(screenHeight == 144) {
         deviceProfile = 0;
         screenHeight = 208;
      } else if(screenHeight == 220) {
         deviceProfile = 2;
         screenHeight = 220;
      }

      // With deviceProfile 3 the sound entries are dropped from both menus, and showNotify and
      // hideNotify also skip music.
      if(deviceProfile == 3) {
         mainMenuItems = new String[] {"新的开始", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"};
         menuOptions = new String[] {"返回游戏", "保存游戏", "退出游戏"};
      } else if(deviceProfile == 1) {
         helpAndAbout[0] = "\n故事背景：几千年以来，人类一直为了自己的信仰与利益而不断的进行着一场场正义或邪恶的战争。在一次巨大的浩劫之后，一群有正义感人成立了一个秘密组织，目标就是要铲除那些为了获得财富和权力而疯狂杀戮的人们。他们拥有强大的意念力和近身格斗技巧，他们并不直接使用魔法，而是借助某些有魔力的物品来施展类似元素魔法的威力。虽然关于他们的传说已广为人知，但几乎没有人在战场上见识过这些神秘的人物。。。。。。而今，一场灾难正在悄悄的降临，而这些神秘强大的斗士已经作好了战斗的准备。\n\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：系统菜单、取消\n右软键：游戏菜单、确定\nOk和5键：砍杀\n";
      }

      this.startTile = new int[2];
      this.startTile[0] = 16;
      this.startTile[1] = 14;
      this.startDirection = 3;
      equipped = new byte[4];
      equipBag = new byte[36];
      itemBag = new byte[36];
      savedFlags = new byte[12];
      splashImage = loadImage("/cp.png");
      this.gridShopBackground = loadImage("/ba.png");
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
      if(state >= 2 && deviceProfile != 3) {
         this.playMusic();
      }

      frameReady = 1;
   }

   protected void hideNotify() {
      if(state >= 2 && deviceProfile != 3) {
         this.pauseMusic();
      }

      frameReady = 1;
      // Passing pressedKey to keyReleased keeps a key from staying held while the canvas is hidden.
      this.keyReleased(this.pressedKey);
   }

   // Maps device-specific key codes onto the standard soft-key codes.
   public static int translateKey(int key) {
      if(deviceProfile == 1) {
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
         Class<?> cls;
         if((Object) probe instanceof TextMessage) {
            try {
               cls = Class.forName("javax.wireless.messaging.TextMessage");
            } catch(ClassNotFoundException ex) {
               throw new NoClassDefFoundError(ex.getMessage());
            }
         } else if((Object) probe instanceof MessageConnection) {
            try {
               cls = Class.forName("javax.wireless.messaging.MessageConnection");
            } catch(ClassNotFoundException ex) {
               throw new NoClassDefFoundError(ex.getMessage());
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
      if(soundSetting != 0) {
         try {
            this.bgMusicPlayer.start();
         } catch(Exception ex) {
            ;
         }
      }

   }

   public void pauseMusic() {
      if(soundSetting != 0) {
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
            if(this.bgMusicPlayer.getState() == Player.STARTED) {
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
      if(soundSetting == 0) {
         soundSetting = 1;
         this.playMusic();
      } else {
         this.pauseMusic();
         soundSetting = 0;
      }

   }

   public void saveSoundSetting() {
      byte[] bytes = new byte[1];
      bytes[0] = soundSetting;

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
      missionEvent = 0;
      this.cameraY = 0;
      this.cameraX = 0;
      this.roomCleared = false;
      this.missionProgress = 0;
      finalRoomCleared = false;
      // Ticks 0, 1 and 2 each rebuild titleImages from scratch, so the load on tick 2 is the one
      // kept.
      if(tick < 3) {
         splashImage = null;
         titleImages = new Image[1];

         for(int idx = 0; idx < titleImages.length; ++idx) {
            titleImages[idx] = loadImage("/menu/m" + idx + ".png");
         }
      } else if(tick == 3) {
         titleArrows = new Image[1];
         titleArrows[0] = loadImage("/menu/menu0.png");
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
         horseImage = loadImage("/sence/horse.png");
      } else if(tick == 16) {
         introBackImage = loadImage("/sence/back.png");
      } else if(tick == 17) {
         secondSceneImage = loadImage("/sence/back2.png");
      } else if(tick == 18) {
         fireImage = loadImage("/sence/fire.png");
         childImage = loadImage("/sence/child.png");
         manImage = loadImage("/sence/man.png");
      } else if(tick == 19) {
         nowImage = loadImage("/sence/now.png");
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
            introFrame = 0;
            return;
         case 33:
            // Mission text for the current room, wrapped to the dialog width.
            this.textLines = wrapText(missionTexts[this.currentRoom][missionEvent - 1], screenWidth - 50);
            this.lineOffset = 0;
            this.topLine = 0;
            this.charsShown = 0;
            this.hasMoreText = false;

            return;
         case 34:
            // Hint text for the selected actor, wrapped to the dialog width.
            Actor actor = findActorById(this.nearbyActorId);
            // Hints are indexed from typeId 11, so the selected actor must have typeId 11 or more;
            // typeId 11 maps to hints[0].
            this.textLines = wrapText(hints[actor.typeId - 11], screenWidth - 50);
            this.lineOffset = 0;
            this.topLine = 0;
            this.charsShown = 0;
            this.hasMoreText = false;

            return;
         default:

      }
   }

   private void updateSplash() {
      // Sound is switched off before the player is created, so playMusic does nothing until
      // toggleSound turns it on. After tick 20 this moves to scene 0.
      if(tick == 4) {
         soundSetting = 0;
         this.createMusicPlayer();
      } else {
         if(tick == 5) {
            splashImage = loadImage("/menu/cp.png");
            return;
         }

         if(tick == 10) {
            splashImage = loadImage("/menu/sp.png");
            return;
         }

         if(tick > 20) {
            setScene((byte)0);
            return;
         }
      }

   }

   private void updateGame() {
      if(anyKeyPressed && missionEvent == 1) {
         setScene((byte)33);
         missionEvent = 0;
      }

      if(missionEvent == 2) {
         // Deaths alternate. On the first, deathCount becomes 1 (odd), so scene 33 opens and
         // missionEvent is cleared. On the second it is 2 (even), so state is set to 45 directly,
         // without setScene: tick is not reset and missionEvent stays 2.
         ++deathCount;
         if(deathCount % 2 == 0 && deathCount != 0) {
            state = 45;
         } else {
            setScene((byte)33);
            missionEvent = 0;
         }

         if(this.currentRoom == 8) {
            finalRoomCleared = true;
         }
      }

      if(missionEvent == 3) {
         setScene((byte)33);
         missionEvent = 0;
      }

      // posY / 24 <= 10 holds for every posY below 264.
      if(player.posY / 24 <= 10) {
         this.isFlashing = false;
      }
      handleMoveInput(1);
      // enemiesLeft is reloaded from enemyCount every frame and then decremented once per dead
      // actor, so it reaches 0 when the dead count equals enemyCount. For example, enemyCount 3 with
      // three dead actors sets missionEvent to 2 once, and roomCleared blocks repeats.
      enemiesLeft = enemyCount;

      for(int idx = 0; idx < actorCount; ++idx) {
         // Rooms 0 to 4 and 7 also advance missionProgress on a clear; room 8 only sets
         // missionEvent.
         if(this.currentRoom < 5 || this.currentRoom == 7) {
            if(actors[idx].dead) {
               --enemiesLeft;
            }

            if(enemiesLeft == 0 && !this.roomCleared) {
               missionEvent = 2;
               this.roomCleared = true;
               ++this.missionProgress;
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
               --enemiesLeft;
            }

            if(enemiesLeft == 0 && !this.roomCleared) {
               missionEvent = 2;
               this.roomCleared = true;
            }
         }

         // Dead or off-screen actors skip all collisions and movement.
         if(!actors[idx].dead && isOnScreen(actors[idx])) {
            if(actors[idx].typeId > 0) {
               for(int j = 0; j < effectCount; ++j) {
                  if(effects[j] != null) {
                     // A full hit applies when Actor.variant matches the actor's type group:
                     // variant 0 with types 2 and 3, variant 1 with types 1 and 5, variant 2 with
                     // types 4 and 6, and any variant except 2 with types 7 to 10. Every other
                     // pairing gets hitEnemyWeak.
                     if(Actor.variant == 0 && (actors[idx].typeId == 2 || actors[idx].typeId == 3) || Actor.variant == 1 && (actors[idx].typeId == 1 || actors[idx].typeId == 5) || Actor.variant == 2 && (actors[idx].typeId == 4 || actors[idx].typeId == 6) || Actor.variant != 2 && (actors[idx].typeId == 7 || actors[idx].typeId == 8 || actors[idx].typeId == 9 || actors[idx].typeId == 10)) {
                        effects[j].hitEnemy(actors[idx]);
                     } else {
                        effects[j].hitEnemyWeak(actors[idx]);
                     }
                  }
               }
            }

            if(actors[idx].typeId == 0) {
               for(int j = 0; j < effectCount; ++j) {
                  if(effects[j] != null) {
                     effects[j].hitHero(actors[idx]);
                  }
               }
            }

            // Types 1 to 10 and 17 move toward the hero only on even ticks, half as often as the
            // other behaviors.
            if(actors[idx].typeId != 0 && (actors[idx].typeId < 11 || actors[idx].typeId == 17) && tick % 2 == 0) {
               updateShooterAi(actors[idx]);
            }

            if(actors[idx].typeId == 21) {
               updateLargeAi(actors[idx]);
            }

            if(actors[idx].typeId == 22) {
               updatePausingAi(actors[idx]);
            }

            if(actors[idx].typeId == 23) {
               updateChasingAi(actors[idx]);
            }
         }
      }

      // Finished effects are nulled, not compacted. effectCount stays unchanged, and later loops
      // keep skipping the null slots.
      for(int idx = 0; idx < effectCount; ++idx) {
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
      if(this.charsShown <= this.textLines[this.topLine + this.lineOffset].length() - 1) {
         ++this.charsShown;
      } else {
         ++this.lineOffset;
         if(this.lineOffset > 1 || this.topLine + this.lineOffset > this.textLines.length - 1) {
            --this.lineOffset;
            this.hasMoreText = true;
         } else {
            this.charsShown = 0;
         }
      }

   }

    /*
    * Runs a MIDP canvas game on a worker thread, keeps the player role in a record store, and loads
    * each room's map, images and actors. The run loop advances the counters and calls the updater
    * chosen by state. It then asks for a repaint and waits until frameReady turns nonzero before it
    * pads the frame out to frameDelay. enterLevel must go in order: saved role or fresh bag arrays,
    * then loadPak (which creates the GameContext in pak), then loadMapData (which reads through
    * pak), then the UI images, actor spawning and exitTiles. saveRole and loadRole write and read
    * one record in the same fixed field order.
    */

    public int weaponsUnlocked;
    /**
     * Count of tile columns that loadMapData derives from screenWidth; it sizes mapBuffer and
     * scratchImage.
     */
    public int screenCols;
    public static Image[] moreMarkerImages = null;
    public static Image[] bottomRightIcons = null;
    public static Image[] bottomLeftIcons = null;
    public static Image[] rightOfCenterIcons = null;
    public static Image[] leftOfCenterIcons = null;
    public static Image[] centerIcons = null;
    public static Image[] hudCorners = null;
    public static Image[] tabBarImages = null;
    public static Image boxBorderImage = null;
    public static Image roleImage = null;
    public static Image statDigitsImage = null;
    public static Image damageDigitsImage = null;
    public static Image[] boxImages = null;
    public static Image[] boxIndexImages = null;
    public static Image iconSheet = null;
    public int heroType;
    public static Image equipIcons = null;
    public static Image itemIcons;
    public static Image[] panelFrameImages;
    public boolean running = true;
    /**
     * Number of whole cells in the tile sheet, computed in loadMapData.
     */
    public int mapTileTotal;

    /**
     * Loops forever; when running is false it keeps cycling without updating, repainting or
     * waiting on a frame.
     */
    public void run() {
        while (true) {
            if (this.running) {
                long frameStart = System.currentTimeMillis();
                if (tick < 500) {
                    ++tick;
                } else {
                    tick = 0;
                }
                ++totalFrames;
                // handleKey runs before the state updater and dropClosedPanels after it, so both wrap
                // whatever per-state work the frame does.
                this.handleKey();
                switch (state) {
                    case 1:
                        this.updateSplash();
                        break;
                    case 2:
                        this.playMusic();
                        break;
                    case 6:
                        // In state 6, updateGame runs before updateHeroActions within the same frame.
                        this.updateGame();
                        this.updateHeroActions();
                        break;
                    case 31:
                        this.loadSceneImages();
                        break;
                    case 33:
                    case 34:
                        this.advanceText();
                        break;
                    default:
                        break;
                }
                this.dropClosedPanels();
                this.repaint();
                // wait until the frame has been painted
                while (frameReady == 0) {
                    Thread.yield();
                }
                frameReady = 0;
                // hold the frame rate
                while (System.currentTimeMillis() - frameStart < frameDelay) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Reads record 1 of the "ROLE" store in exactly the order saveRole writes it. Opening with
     * create set to true means a missing store is made empty and nothing is read. Any exception is
     * caught and only printed, so fields read before the failure keep their new values.
     */
    public void loadRole() {
        try {
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                this.weaponsUnlocked = in.readInt();
                this.exitCode = in.readInt();
                this.heroType = in.readInt();
                hasSaved = in.readBoolean();
                this.currentRoom = in.readInt();
                gold = in.readInt();
                // The saved tile column and row become startTile, which enterLevel later hands to
                // centerOnTile.
                this.startTile = new int[2];
                this.startTile[0] = in.readInt();
                this.startTile[1] = in.readInt();
                player.money = in.readInt();
                player.level = in.readInt();
                player.exp = in.readInt();
                player.prevExp = in.readInt();
                player.hp = in.readInt();
                player.maxHp = in.readInt();
                missionEvent = in.readInt();
                this.missionProgress = in.readInt();
                this.roomCleared = in.readBoolean();
                finalRoomCleared = in.readBoolean();
                player.attack = in.readInt();
                player.defense = in.readInt();

                // Each array comes as an int length and then that many bytes. The bytes go into
                // arrays that must already exist and be at least that long.
                int bagCount = in.readInt();
                for (int idx = 0; idx < bagCount; ++idx) {
                    equipped[idx] = in.readByte();
                }
                int stockCount = in.readInt();
                for (int idx = 0; idx < stockCount; ++idx) {
                    equipBag[idx] = in.readByte();
                }
                int dataCount = in.readInt();
                for (int i = 0; i < dataCount; ++i) {
                    itemBag[i] = in.readByte();
                }

                in.close();
                bytes.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't load Role RMS");
        }
    }

    /**
     * Writes the role as one record in the field order that loadRole reads. If the store already
     * holds a record it overwrites record 1; otherwise it adds the first record, which the record
     * store numbers 1.
     */
    public void saveRole() {
        try {
            RecordStore record = RecordStore.openRecordStore("ROLE", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(this.weaponsUnlocked);
            out.writeInt(this.exitCode);
            out.writeInt(this.heroType);
            out.writeBoolean(hasSaved);
            out.writeInt(this.currentRoom);
            out.writeInt(gold);
            // Pixel position becomes a tile position; for example, posX 100 with cellWidth 24
            // gives column 4, and posY 50 with cellHeight 24 gives row 2 + 1 = 3.
            out.writeInt(player.posX / this.cellWidth);
            out.writeInt(player.posY / this.cellHeight + 1);
            out.writeInt(player.money);
            out.writeInt(player.level);
            out.writeInt(player.exp);
            out.writeInt(player.prevExp);
            out.writeInt(player.hp);
            out.writeInt(player.maxHp);
            out.writeInt(missionEvent);
            out.writeInt(this.missionProgress);
            out.writeBoolean(this.roomCleared);
            out.writeBoolean(finalRoomCleared);
            out.writeInt(player.attack);
            out.writeInt(player.defense);
            // Each array is written with its length first, so loadRole knows how many bytes
            // follow.
            out.writeInt(equipped.length);
            for (int idx = 0; idx < equipped.length; ++idx) {
                out.writeByte(equipped[idx]);
            }
            out.writeInt(equipBag.length);
            for (int idx = 0; idx < equipBag.length; ++idx) {
                out.writeByte(equipBag[idx]);
            }
            out.writeInt(itemBag.length);
            for (int idx = 0; idx < itemBag.length; ++idx) {
                out.writeByte(itemBag[idx]);
            }
            byte[] data = bout.toByteArray();
            // Updating record 1 in place keeps a single role record, so loadRole always reads ID
            // 1.
            if (record.getNumRecords() > 0) {
                record.setRecord(1, data, 0, data.length);
            } else {
                record.addRecord(data, 0, data.length);
            }
            out.close();
            bout.close();
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Loads the current room. With replayCurrent true, the role comes from loadRole; otherwise, on
     * the first load only, the bag arrays are newly allocated. Each loadStep change followed by
     * refreshScreen lets the loading screen show progress.
     */
    public void enterLevel(boolean replayCurrent) {
        Actor.busy = false;
        Actor.attacking = false;
        // State 9 is not dispatched by run, so no updater runs while the room loads.
        state = 9;
        enemyCount = 0;
        introFrame = 0;
        // While inputLocked is true, keyPressed ignores all input.
        inputLocked = true;
        loadStep = 0;
        chaseCounter = 0;

        if (loadIcon == null) {
            loadIcon = loadImage("/loadIcon.png");
        }
        if (barSprite == null) {
            barSprite = loadImage("/loadIcon2.png");
        }
        refreshScreen();
        if (!hasSaved) {
            this.isFlashing = true;
        }
        loadStep = 1;
        refreshScreen();
        busy = false;
        pageLines = null;
        // Dropping credit text and collecting here frees memory before the pak and map are loaded.
        System.gc();
        loadStep = 2;
        refreshScreen();
        // The player actor is created only once and reused across rooms; loadMapData resets it.
        if (player == null) {
            player = new Actor(0, 0);
            player.kind = 1;
        }
        this.cameraX = 0;
        this.cameraY = 0;
        loadStep = 3;
        refreshScreen();
        if (!replayCurrent) {
            if (this.firstLoad) {
                equipped = new byte[4];
                equipBag = new byte[36];
                itemBag = new byte[36];
                savedFlags = new byte[12];
            }
        } else {
            this.loadRole();
        }
        // Only rooms 0 to 8 pick a pak. Rooms that share a tile set load the same pak: 1 and 2, 3
        // and 4, and 6, 7 and 8.
        this.showMessage("");
        switch (this.currentRoom) {
            case 0:
                this.loadPak("/map/0.pak");
                break;
            case 1:
                this.loadPak("/map/1.pak");
                break;
            case 2:
                this.loadPak("/map/1.pak");
                break;
            case 3:
                this.loadPak("/map/2.pak");
                break;
            case 4:
                this.loadPak("/map/2.pak");
                break;
            case 5:
                this.loadPak("/map/3.pak");
                break;
            case 6:
                this.loadPak("/map/4.pak");
                break;
            case 7:
                this.loadPak("/map/4.pak");
                break;
            case 8:
                this.loadPak("/map/4.pak");
                break;
        }
        loadStep = 4;
        refreshScreen();

        // Must follow loadPak, because loadMapData reads the map bytes through the GameContext
        // that loadPak stores in pak. Rooms 2, 4, 7 and 8 use boss map files with their group's
        // tile image.
        switch (currentRoom) {
            case 0:
                loadMapData("/0.map", "/map/0.png");
                break;
            case 1:
                loadMapData("/1.map", "/map/1.png");
                break;
            case 2:
                loadMapData("/boss1.map", "/map/1.png");
                break;
            case 3:
                loadMapData("/2.map", "/map/2.png");
                break;
            case 4:
                loadMapData("/boss2.map", "/map/2.png");
                break;
            case 5:
                loadMapData("/3.map", "/map/3.png");
                break;
            case 6:
                loadMapData("/4.map", "/map/4.png");
                break;
            case 7:
                loadMapData("/boss3.map", "/map/4.png");
                break;
            case 8:
                loadMapData("/boss4.map", "/map/4.png");
                break;
        }
        loadStep = 5;
        refreshScreen();
        tabBarImages = new Image[1];

        int idx;
        for (idx = 0; idx < tabBarImages.length; ++idx) {
            tabBarImages[idx] = loadImage(new StringBuffer().append("/ui/m").append(idx).append("1.png").toString());
        }
        hudCorners = new Image[2];
        hudCorners[0] = loadImage("/ui/hp0.png");
        hudCorners[1] = loadImage("/ui/hp1.png");
        weaponIcons = loadImage("/ui/wq.png");
        moreMarkerImages = new Image[2];
        moreMarkerImages[0] = loadImage("/ui/b0.png");
        moreMarkerImages[1] = loadImage("/ui/b1.png");
        bottomRightIcons = new Image[2];
        bottomRightIcons[0] = loadImage("/ui/c0.png");
        bottomRightIcons[1] = loadImage("/ui/c1.png");
        bottomLeftIcons = new Image[2];
        bottomLeftIcons[0] = loadImage("/ui/d0.png");
        bottomLeftIcons[1] = loadImage("/ui/d1.png");
        rightOfCenterIcons = new Image[2];
        rightOfCenterIcons[0] = loadImage("/ui/e0.png");
        rightOfCenterIcons[1] = loadImage("/ui/e1.png");
        leftOfCenterIcons = new Image[2];
        leftOfCenterIcons[0] = loadImage("/ui/f0.png");
        leftOfCenterIcons[1] = loadImage("/ui/f1.png");
        centerIcons = new Image[2];
        centerIcons[0] = loadImage("/ui/g0.png");
        centerIcons[1] = loadImage("/ui/g1.png");
        swapBoxImage = loadImage("/title.png");
        loadStep = 6;
        panelFrameImages = loadPanelImages();
        statDigitsImage = loadImage("/ui/number.png");
        damageDigitsImage = loadImage("/ui/number1.png");
        roleImage = loadImage("/ui/role.png");
        loadStep = 7;
        equipIcons = loadImage("/equipImg.png");
        tabCursorImage = loadImage("/ui/dao.png");
        itemIcons = loadImage("/arm.png");
        loadStep = 8;
        iconSheet = itemIcons;
        boxImages = new Image[1];
        boxIndexImages = new Image[1];
        boxImages[0] = loadImage("/ui/box1.png");
        boxBorderImage = loadImage("/ui/box1.png");
        boxIndexImages[0] = loadImage("/ui/boxIndex1.png");
        loadStep = 9;
        // startTile comes from loadRole on a replay; otherwise it keeps the value it already had.
        centerOnTile(this.startTile[0], this.startTile[1]);
        player.setDirection(this.startDirection);
        loadStep = 10;
        refreshScreen();
        int col;
        int row;

        if (this.currentRoom == 0) {
            // In room 0, missionProgress 0 spawns the fight from tile codes 1 and 2 as kinds 1 and
            // 2. Any other value spawns codes 3 to 5 as kinds 11 to 13. enemyCount counts every
            // actor spawned.
            if (this.missionProgress == 0) {
                missionEvent = 1;
                this.roomCleared = false;
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.mapTiles[col][row] == 1 || this.mapTiles[col][row] == 2) {
                            // The unsigned shift clears the sign bit, so the direction is always 1
                            // to 4; for example, nextInt -7 shifts to 2147483644, and % 4 + 1
                            // gives 1.
                            spawnActor(this.mapTiles[col][row], (random.nextInt() >>> 1) % 4 + 1, col, row);
                            ++enemyCount;
                        }
                    }
                }
            } else {
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.mapTiles[col][row] == 3 || this.mapTiles[col][row] == 4 || this.mapTiles[col][row] == 5) {
                            spawnActor(this.mapTiles[col][row] + 8, 1, col, row);
                            ++enemyCount;
                        }
                    }
                }
            }
        }

        if (this.currentRoom == 1) {
            // Room 1 spawns its fight only while missionProgress is below 2, mapping block codes 25
            // and 26 to kinds 1 and 2 (25 - 24 = 1). Otherwise each block code 42 becomes a kind
            // 13 actor.
            if (this.missionProgress < 2) {
                missionEvent = 1;
                this.roomCleared = false;
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.blockMap[col][row] == 25 || this.blockMap[col][row] == 26) {
                            spawnActor(this.blockMap[col][row] - 24, (random.nextInt() >>> 1) % 4 + 1, col, row);
                            ++enemyCount;
                        }
                    }
                }
            } else {
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.blockMap[col][row] == 42) {
                            spawnActor(13, 1, col, row);
                            ++enemyCount;
                        }
                    }
                }
            }
        }

        loadStep = 11;

        // Rooms 2, 4, 7 and 8 each spawn one actor at tile (10, 10), of kind 7, 8, 9 or 10. Each
        // does so only while missionProgress is below 3, 5, 6 or 7 respectively.
        if (this.currentRoom == 2 && this.missionProgress < 3) {
            missionEvent = 1;
            this.roomCleared = false;
            spawnActor(7, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
            ++enemyCount;
        }

        if (this.currentRoom == 3) {
            // While missionProgress is below 4, block codes 30 and 37 spawn kinds 3 and 4; otherwise
            // block code 35 spawns kind 13.
            if (this.missionProgress < 4) {
                missionEvent = 1;
                this.roomCleared = false;

                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.blockMap[col][row] == 30) {
                            spawnActor(3, (random.nextInt() >>> 1) % 4 + 1, col, row);
                            ++enemyCount;
                        }

                        if (this.blockMap[col][row] == 37) {
                            spawnActor(4, (random.nextInt() >>> 1) % 4 + 1, col, row);
                            ++enemyCount;
                        }
                    }
                }
            } else {
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.blockMap[col][row] == 35) {
                            spawnActor(13, 1, col, row);
                            ++enemyCount;
                        }
                    }
                }
            }
        }

        loadStep = 12;

        if (this.currentRoom == 4 && this.missionProgress < 5) {
            missionEvent = 1;
            this.roomCleared = false;

            spawnActor(8, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
            ++enemyCount;
        }

        // Rooms 5 and 6 spawn kinds 5 and 6 on every entry without touching missionEvent. Room 5
        // reads block codes 35 and 42, and room 6 reads tile codes 1 and 2.
        if (this.currentRoom == 5) {
            for (col = 0; col < this.mapCols; ++col) {
                for (row = 0; row < this.mapRows; ++row) {
                    if (this.blockMap[col][row] == 35) {
                        spawnActor(5, (random.nextInt() >>> 1) % 4 + 1, col, row);
                        ++enemyCount;
                    }

                    if (this.blockMap[col][row] == 42) {
                        spawnActor(6, (random.nextInt() >>> 1) % 4 + 1, col, row);
                        ++enemyCount;
                    }
                }
            }
        }

        if (this.currentRoom == 6) {
            for (col = 0; col < this.mapCols; ++col) {
                for (row = 0; row < this.mapRows; ++row) {
                    if (this.mapTiles[col][row] == 1) {
                        spawnActor(5, (random.nextInt() >>> 1) % 4 + 1, col, row);
                        ++enemyCount;
                    }

                    if (this.mapTiles[col][row] == 2) {
                        spawnActor(6, (random.nextInt() >>> 1) % 4 + 1, col, row);
                        ++enemyCount;
                    }
                }
            }
        }

        if (this.currentRoom == 7 && this.missionProgress < 6) {
            missionEvent = 1;
            this.roomCleared = false;
            spawnActor(9, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
            ++enemyCount;
        }

        if (this.currentRoom == 8 && this.missionProgress < 7) {
            missionEvent = 1;
            this.roomCleared = false;
            spawnActor(10, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
            ++enemyCount;
        }

        loadStep = 13;
        refreshScreen();
        // When both conditions hold, a kind 17 actor is placed two columns left of the saved tile
        // position.
        if (this.warping && this.portalRoom >= 1) {
            spawnActor(17, 1, this.startTile[0] - 2, this.startTile[1]);
        }

        loadStep = 14;
        refreshScreen();
        // Needs mapCols from loadMapData. Each per-room [col, row] pair becomes col + row *
        // mapCols; for example, with mapCols 40, the pair (3, 5) becomes 203.
        this.exitTiles = new int[4][];
        this.exitTiles[0] = new int[this.upperTiles[this.currentRoom].length];

        for (idx = 0; idx < this.exitTiles[0].length; ++idx) {
            this.exitTiles[0][idx] = this.upperTiles[this.currentRoom][idx][0] + this.upperTiles[this.currentRoom][idx][1] * this.mapCols;
        }

        loadStep = 15;
        refreshScreen();
        this.exitTiles[1] = new int[this.lowerTiles[this.currentRoom].length];

        for (idx = 0; idx < this.exitTiles[1].length; ++idx) {
            this.exitTiles[1][idx] = this.lowerTiles[this.currentRoom][idx][0] + this.lowerTiles[this.currentRoom][idx][1] * this.mapCols;
        }

        this.exitTiles[2] = new int[this.leftTiles[this.currentRoom].length];

        for (idx = 0; idx < this.exitTiles[2].length; ++idx) {
            this.exitTiles[2][idx] = this.leftTiles[this.currentRoom][idx][0] + this.leftTiles[this.currentRoom][idx][1] * this.mapCols;
        }

        this.exitTiles[3] = new int[this.rightTiles[this.currentRoom].length];

        for (idx = 0; idx < this.exitTiles[3].length; ++idx) {
            this.exitTiles[3][idx] = this.rightTiles[this.currentRoom][idx][0] + this.rightTiles[this.currentRoom][idx][1] * this.mapCols;
        }

        this.hideMessage();
        loadStep = 16;
        // After this point the pak loader is released and pak is null, so nothing later in this
        // load can read pak data.
        loadIcon = null;
        barSprite = null;
        pak.release();
        pak = null;
        System.gc();
        // These arrays are allocated only on the first load; clearing firstLoad makes later rooms
        // keep their contents.
        if (this.firstLoad) {
            equipWindow = new byte[3];
            itemWindow = new byte[9];
            shopList = new byte[6];
            this.firstLoad = false;
        }
        // Steps 17 to 19 pass with no refresh, so the next screen update shows step 20 directly.
        loadStep = 17;
        loadStep = 18;
        loadStep = 19;
        loadStep = 20;
        refreshScreen();
        // Clearing inputLocked lets keyPressed take input again.
        inputLocked = false;
    }

    /**
     * Nulls the first actorCount actor slots but leaves actorCount unchanged. It then replaces
     * both cache arrays, collecting in between so the old images can be freed before new arrays
     * are allocated.
     */
    public static void clearImageCache() {
        int idx;
        for (idx = 0; idx < actorCount; ++idx) {
            actors[idx] = null;
        }

        cachedKeys = null;
        cachedImages = null;
        System.gc();
        cachedKeys = new String[maxImageCache];
        cachedImages = new Image[maxImageCache];
        cachedImageTotal = 0;
    }

    /**
     * Looks up path with a linear compareTo search over the filled slots only, so no null key is
     * compared. On a miss it stores the path and its image in the next slot; for example, the
     * first "/a.png" goes to slot 0, and a second call for it returns slot 0. The context argument
     * is not used.
     */
    public static Image loadCachedImage(GameContext context, String path) {
        boolean found = false;

        int idx;
        for (idx = 0; idx < cachedImageTotal; ++idx) {
            if (path.compareTo(cachedKeys[idx]) == 0) {
                found = true;
                break;
            }
        }

        if (!found) {
            cachedKeys[cachedImageTotal] = path;
            cachedImages[cachedImageTotal] = iApp.game.loadImage(path);
            ++cachedImageTotal;
            return cachedImages[cachedImageTotal - 1];
        } else {
            return cachedImages[idx];
        }
    }

    /**
     * Same pattern as clearImageCache: drop both arrays, collect, and reallocate at maxPakCache
     * capacity.
     */
    public static void clearPakCache() {
        pakKeys = null;
        pakImages = null;
        System.gc();
        pakKeys = new String[maxPakCache];
        pakImages = new Image[maxPakCache][];
        pakCount = 0;
    }

    /**
     * Frees the map images and image cache before creating the new GameContext, so the old images
     * can be collected before the new pak is opened.
     */
    public void loadPak(String pakPath) {
        this.clearMapImages();
        clearImageCache();
        System.gc();
        pak = new GameContext(pakPath);
    }

    /**
     * Map bytes start with four header bytes (cols, rows, cell width, cell height), each read as a
     * signed byte and so at most 127. Then come rows × cols cell pairs in row-major order. For
     * example, 20 × 15 cells take 4 + 600 = 604 bytes.
     */
    public boolean loadMapData(String mapPath, String imagePath) {
        this.cameraX = 0;
        this.cameraY = 0;
        this.mapRebuildPending = true;
        clearImageCache();
        System.gc();
        this.spawnCount = 0;
        // player is appended after the existing actorCount entries and reset before the map is
        // read.
        actors[actorCount++] = player;
        player.reset();
        this.dataPos = 0;
        // tileSheet must be loaded here, because mapTileTotal below is computed from its size.
        this.loadMapImage(imagePath);
        byte[] mapData = pak.loadData(mapPath);
        this.mapCols = mapData[this.dataPos++];
        this.mapRows = mapData[this.dataPos++];
        this.cellWidth = mapData[this.dataPos++];
        this.cellHeight = mapData[this.dataPos++];
        this.mapTiles = new byte[this.mapCols][this.mapRows];
        this.blockMap = new byte[this.mapCols][this.mapRows];

        for (int row = 0; row < this.mapRows; ++row) {
            for (int col = 0; col < this.mapCols; ++col) {
                this.mapTiles[col][row] = mapData[this.dataPos++];
                this.blockMap[col][row] = mapData[this.dataPos++];
            }
        }

        mapData = null;
        this.mapImagePath = imagePath;

        // Adds one spare column unless the screen is narrower than one cell; for example, 176 / 24
        // = 7 becomes 8, but 20 / 24 stays 0.
        if (screenWidth / this.cellWidth == 0) {
            this.screenCols = screenWidth / this.cellWidth;
        } else {
            this.screenCols = screenWidth / this.cellWidth + 1;
        }

        if (screenHeight / this.cellHeight == 0) {
            this.screenRows = screenHeight / this.cellHeight;
        } else {
            this.screenRows = screenHeight / this.cellHeight + 1;
        }

        // The buffers use a fixed 24-pixel cell and are created only once, so later maps reuse the
        // first map's size; for example, 8 columns and 9 rows give a 216 × 240 image.
        if (this.mapBuffer == null) {
            this.mapBuffer = Image.createImage((this.screenCols + 1) * 24, (this.screenRows + 1) * 24);
        }

        // The scratch image is one cell row tall and as wide as mapBuffer.
        if (this.scratchImage == null) {
            this.scratchImage = Image.createImage((this.screenCols + 1) * 24, this.cellHeight);
        }

        this.bufferGraphics = this.mapBuffer.getGraphics();
        this.screenGraphics = this.scratchImage.getGraphics();
        // Counts whole cells in the tile sheet; for example, a 240 × 96 image with 24-pixel cells
        // holds 10 × 4 = 40.
        this.mapTileTotal = this.tileSheet.getWidth() / this.cellWidth * (this.tileSheet.getHeight() / this.cellHeight);
        return true;
    }

    /**
     * Nulls the first effectCount effect slots without changing effectCount, then drops tileSheet
     * and collects.
     */
    public void clearMapImages() {
        for (int idx = 0; idx < effectCount; ++idx) {
            effects[idx] = null;
        }

        tileSheet = null;
        System.gc();
    }

    public void loadMapImage(String imagePath) {
        this.clearMapImages();
        tileSheet = loadImage(imagePath);
        System.gc();
    }

    /**
     * Maps key codes to the negative codes the game uses. Digit keys follow their character codes:
     * '2' (50) maps to -1, '8' (56) to -2, '4' (52) to -3, '6' (54) to -4, and '5' (53) to -5. -6
     * also gives -5, and -7 passes through. Any unlisted code gives -1, the same as '2'.
     */
    public static int toGameKey(int keyCode) {
        int gameKey;
        switch (keyCode) {
            case -7:
                gameKey = -7;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                gameKey = -5;
                break;
            case -4:
            case KEY_NUM6:
                gameKey = -4;
                break;
            case -3:
            case KEY_NUM4:
                gameKey = -3;
                break;
            case -2:
            case KEY_NUM8:
                gameKey = -2;
                break;
            case -1:
            case KEY_NUM2:
                gameKey = -1;
                break;
            default:
                gameKey = -1;
        }

        return gameKey;
    }

    /**
     * Ignored while inputLocked. Otherwise it sets both keyPending and anyKeyPressed and stores
     * translateKey's result, not toGameKey's.
     */
    public void keyPressed(int keyCode) {
        if (!inputLocked) {
            this.keyPending = true;
            anyKeyPressed = true;
            this.pressedKey = translateKey(keyCode);
        }
    }

    /*
    * Turns each confirmed key press into a change of screen or game data, using the static byte state
    * as a state machine that covers the title, main menu, help pages, free play, the pause menu, the
    * tabbed status, equipment, item and mission panels, two shops, text pages and several prompts
    * gated on GameHost. keyPressed stores the press in pressedKey and sets keyPending.
    * handleKey then runs exactly one state branch and clears keyPending. Cursors, inventory arrays and
    * the player reference are static, so they survive every state change. The instance field
    * menuRow is reused as the highlighted row in both the main menu and the pause menu.
    */

    public static byte shopPane;
    public static byte shopType;
    public boolean lastMissionStarted = false;
    public boolean finished = false;
    public static int shopRow;

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key.
    public void handleKey() {
        // Handles only a press that has not been consumed yet, and none while a panel is loading.
        if (keyPending && !inputLocked) {
            switch (state) {
                // On the title screen, each soft key sets soundSetting (right soft to 0, left
                // soft to 1) and then starts transition 31.
                case 0:
                    switch (pressedKey) {
                        case -7:
                            soundSetting = 0;
                            setScene((byte) 31);
                            break;
                        case -6:
                            soundSetting = 1;
                            setScene((byte) 31);
                            break;
                        default:
                            break;
                    }
                    break;
                // Any key on this screen resets the menu row to 0 and opens the main menu.
                case 2:
                    menuRow = 0;
                    state = 4;
                    break;
                // Help or about page: right soft or a key that maps to fire drops the wrapped
                // lines and returns to the main menu. The repaint runs on every key, even those
                // that do not close the page.
                case 3:
                    if (pressedKey == -7 || toGameKey(pressedKey) == -5) {
                        pageLines = null;
                        state = 4;
                    }
                    repaint();
                    break;
                case 4:
                    switch (toGameKey(pressedKey)) {
                        case -5:
                            switch (menuRow) {
                                // New game: drops the menu images, starts in room 0 with startTile
                                // 1,28, and asks for garbage collection before transition 32. In
                                // state 32, right soft then calls enterLevel(false).
                                case 0:
                                    titleArrows = null;
                                    titleImages = null;
                                    currentRoom = 0;
                                    heroType = 0;
                                    hasSaved = false;
                                    startTile = new int[2];
                                    startTile[0] = 1;
                                    startTile[1] = 28;
                                    System.gc();
                                    setScene((byte) 32);
                                    break;
                                case 1:
                                    // Loading is available only when hasRecord is true; otherwise
                                    // the fire press does nothing.
                                    if (hasRecord) {
                                        titleArrows = null;
                                        titleImages = null;
                                        enterLevel(true);
                                    }
                                    break;
                                case 2:
                                    toggleSound();
                                    break;
                                case 3:
                                case 4:
                                    // Rows 3 and 4 map to helpAndAbout[0] and helpAndAbout[1], wrapped
                                    // to the screen width minus a 20-pixel margin.
                                    // pageScroll restarts at 0 for the new page.
                                    pageLines = wrapText(helpAndAbout[menuRow - 3], screenWidth - 20);
                                    pageScroll = 0;
                                    state = 3;
                                    break;
                                case 5:
                                    iApp.exit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                            // Right and left wrap around the six entries: from row 5, right goes
                            // to 0, and from row 0, left goes to 5.
                            if (++menuRow > mainMenuItems.length - 1) {
                                menuRow = 0;
                            }
                            break;
                        case -3:
                            if (--menuRow < 0) {
                                menuRow = mainMenuItems.length - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Free play: soft keys open the pause menu or the tab menu, fire interacts,
                // direction keys set movement flags, and number keys open the shop and prompts.
                case 6:
                    switch (pressedKey) {
                        case -7:
                            // The box is the widest option plus 8 pixels wide, and one font line
                            // per option plus 10 pixels high. With a 14-pixel font that is 4 × 14
                            // + 10 = 66 pixels.
                            boxWidth = font.stringWidth(menuOptions[0]);
                            for (int i = 0; i < menuOptions.length; i++) {
                                if (font.stringWidth(menuOptions[i]) > boxWidth) {
                                    boxWidth = font.stringWidth(menuOptions[i]);
                                }
                            }
                            boxWidth += 8;
                            boxHeight = fontHeight * menuOptions.length + 10;
                            menuRow = 0;
                            state = 11;
                            break;
                        case -6:
                            openTabMenu();
                            break;
                        // Fire first marks the area achievements, then acts on the actor recorded
                        // in nearbyActorId if one is set (id above 0) and not dead. Types 11..16
                        // open dialogue, 17 warps, 20 is interacted with when reachable, and any
                        // other case makes the player idle.
                        case -5:
                        case KEY_NUM5:
                            battleStarted = true;
                            if (player.state == 1) {
                                comboPressed[0] = true;
                            }
                            if (player.state == 2) {
                                comboPressed[1] = true;
                            }
                            if (nearbyActorId > 0 && !findActorById(nearbyActorId).dead) {
                                if (findActorById(nearbyActorId).typeId >= 11 && findActorById(nearbyActorId).typeId <= 16) {
                                    findActorById(nearbyActorId);
                                    setScene((byte) 34);
                                    // Talking to an actor of types 11..16 while in room 7 also
                                    // records lastMissionStarted.
                                    if (currentRoom == 7) {
                                        lastMissionStarted = true;
                                    }
                                    break;
                                }
                                if (findActorById(nearbyActorId).typeId == 17) {
                                    // Type 17 sends the player back to room 0 with startTile 7,9,
                                    // but only from a room above 0. warping stays true just for
                                    // the clearLevel and enterLevel pair.
                                    if (currentRoom > 0) {
                                        warping = true;
                                        currentRoom = 0;
                                        startTile = new int[2];
                                        startTile[0] = 7;
                                        startTile[1] = 9;
                                        clearLevel(false);
                                        enterLevel(false);
                                        warping = false;
                                    }
                                    break;
                                }
                                if (findActorById(nearbyActorId).typeId == 20) {
                                    player.setState((byte) 1);
                                    Actor target = findActorById(nearbyActorId);
                                    // The target is turned to the player's direction, then
                                    // advanceActor runs only if the two boxes overlap and canMove
                                    // agrees.
                                    target.setDirection(player.direction);
                                    if (player.overlaps(target.posX, target.posY, target.frameW, target.frameH) && canMove(target)) {
                                        advanceActor(target);
                                    }
                                    break;
                                }
                                player.setState((byte) 1);
                                Actor.busy = false;
                                break;
                            }
                            // With no valid nearby actor, fire sets player state 1 and clears
                            // Actor.busy, the same as the fallback above.
                            player.setState((byte) 1);
                            Actor.busy = false;
                            break;
                        case -4:
                        case KEY_NUM6:
                            // Movement input is dropped while an Effect is enabled or an Actor
                            // attack is running. A second press within 300 ms sets doubleTap:
                            // presses at 1000 ms and 1250 ms are 250 ms apart, which counts.
                            if (!Effect.enabled && !Actor.attacking) {
                                rightHeld = true;
                                if (System.currentTimeMillis() - lastTapTime[3] < 300L) {
                                    doubleTap = true;
                                }
                                lastTapTime[3] = System.currentTimeMillis();
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (!Effect.enabled && !Actor.attacking) {
                                leftHeld = true;
                                if (System.currentTimeMillis() - lastTapTime[2] < 300L) {
                                    doubleTap = true;
                                }
                                lastTapTime[2] = System.currentTimeMillis();
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (!Effect.enabled && !Actor.attacking) {
                                downHeld = true;
                                if (System.currentTimeMillis() - lastTapTime[1] < 300L) {
                                    doubleTap = true;
                                }
                                lastTapTime[1] = System.currentTimeMillis();
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (!Effect.enabled && !Actor.attacking) {
                                upHeld = true;
                                if (System.currentTimeMillis() - lastTapTime[0] < 300L) {
                                    doubleTap = true;
                                }
                                lastTapTime[0] = System.currentTimeMillis();
                            }
                            break;
                        // The pound key opens the state 43 prompt, which grants experience.
                        case KEY_POUND:
                            state = 43;
                            break;
                        // Once weaponsUnlocked is 1, the star key cycles Actor.variant through 0, 1, 2
                        // and back to 0. From 2 the increment gives 3, which the next test resets
                        // to 0. Before that, the star key opens prompt 44.
                        case KEY_STAR:
                            if (weaponsUnlocked == 1) {
                                weaponSwitched = true;
                                if (Actor.variant < 3) {
                                    Actor.variant++;
                                }
                                if (Actor.variant == 3) {
                                    Actor.variant = 0;
                                }
                                break;
                            }
                            state = 44;
                            break;
                        // Key 1 opens the grid shop in state 41 with the cursor on cell 0.
                        case KEY_NUM1:
                            state = 41;
                            shopCursorX = 70;
                            shopCursorY = 55;
                            shopCursorIndex = 0;
                            break;
                        // Key 7 opens prompt 44 only while weaponsUnlocked is still 0.
                        case KEY_NUM7:
                            if (weaponsUnlocked == 0) {
                                state = 44;
                            }
                            break;
                        case KEY_NUM9:
                            state = 40;
                            break;
                        default:
                            break;
                    }
                    break;
                // When the dialog menu is done and the key is not right soft, borderDone and all
                // four panelAnim are cleared before the key reaches the menu.
                case 8:
                    if (pressedKey != -7 && dialogMenu.done) {
                        borderDone = false;
                        for (int i = 0; i < panelAnim.length; i++) {
                            panelAnim[i] = 0;
                        }
                    }
                    dialogMenu.handleInput(pressedKey);
                    break;
                // Pause menu: right soft resumes. Fire acts on row 0 resume, 1 sound toggle, 2
                // showResultMessage(4), or 3 quit to the title. Up and down wrap over the four
                // rows.
                case 11:
                    switch (toGameKey(pressedKey)) {
                        case -7:
                            menuRow = 0;
                            state = 6;
                            break;
                        case -5:
                            switch (menuRow) {
                                case 0:
                                    menuRow = 0;
                                    state = 6;
                                    break;
                                case 1:
                                    toggleSound();
                                    break;
                                case 2:
                                    showResultMessage(4);
                                    break;
                                case 3:
                                    // Quitting replaces the inventory and flag arrays with new
                                    // zeroed ones and clears the level before transition 31, so
                                    // nothing from this session remains in them.
                                    equipped = new byte[4];
                                    equipBag = new byte[36];
                                    itemBag = new byte[36];
                                    savedFlags = new byte[12];
                                    clearLevel(true);
                                    setScene((byte) 31);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                            if (++menuRow > menuOptions.length - 1) {
                                menuRow = 0;
                            }
                            break;
                        case -1:
                            if (--menuRow < 0) {
                                menuRow = menuOptions.length - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Defeat screen: right soft quits to the title the same way the pause menu does.
                // Left soft, once the host reports a connection, restores hp, mp and power to
                // their maximums, marks the player alive and resumes play.
                case 13:
                    switch (pressedKey) {
                        case -7:
                            equipped = new byte[4];
                            equipBag = new byte[36];
                            itemBag = new byte[36];
                            savedFlags = new byte[12];
                            clearLevel(true);
                            setScene((byte) 31);
                            break;
                        case -6:
                            if (!loaded) {
                                host = GameHost.create();
                                host.connect("5550100000", "0000000000");
                                loaded = host.isConnected();
                            }
                            if (loaded) {
                                player.hp = player.maxHp;
                                player.mp = player.maxMp;
                                player.power = player.maxPower;
                                player.dead = false;
                                state = 6;
                                loaded = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The key goes to tabMenu first. Right soft then sends -6 so the menu closes
                // itself. Fire sets inputLocked, builds the panel for the selected tab at
                // -screenHeight, closes the tab menu and stores the panel's state in nextState.
                case 15:
                    tabMenu.handleInput(pressedKey);
                    switch (toGameKey(pressedKey)) {
                        case -7:
                            tabMenu.handleInput(-6);
                            break;
                        case -5:
                            inputLocked = true;
                            switch (tabMenu.index) {
                                case 0:
                                    statusPanel = new Menu(panelFrameImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    tabMenu.handleInput(-6);
                                    state = 16;
                                    tabMenu.nextState = 16;
                                    break;
                                case 1:
                                    // The equipment panel opens with the cursor on the first worn
                                    // slot and the list window starting at entry 0.
                                    equipOffset = 0;
                                    equipCursor = 0;
                                    loadEquipWindow(0);
                                    equipPanel = new Menu(panelFrameImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    tabMenu.handleInput(-6);
                                    state = 17;
                                    tabMenu.nextState = 17;
                                    break;
                                case 2:
                                    bagRow = 0;
                                    bagIndex = 0;
                                    // The item panel opens at row 0, with a fresh nine-cell window
                                    // filled from bag index 0.
                                    itemWindow = new byte[9];
                                    loadItemWindow(0);
                                    itemPanel = new Menu(panelFrameImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    tabMenu.handleInput(-6);
                                    state = 19;
                                    tabMenu.nextState = 19;
                                    break;
                                case 3:
                                    // The mission tab wraps either the completion text or the
                                    // current room's goal into pageLines, the same way the help
                                    // pages are wrapped.
                                    pageLines = wrapText(roomCleared ? "任务完成！" : missionGoals[currentRoom], screenWidth - 20);
                                    missionPanel = new Menu(panelFrameImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    tabMenu.handleInput(-6);
                                    state = 21;
                                    tabMenu.nextState = 21;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Right soft rebuilds the tab menu through openTabMenu and closes the status
                // panel with nextState 15, so control returns to the tab menu.
                case 16:
                    if (pressedKey == -7) {
                        openTabMenu();
                        statusPanel.handleInput(-6);
                        statusPanel.nextState = 15;
                    }
                    break;
                case 17:
                    // pressedKey is replaced by toGameKey's result, so every test below compares
                    // the mapped code.
                    pressedKey = toGameKey(pressedKey);
                    if (pressedKey == -7) {
                        openTabMenu();
                        equipPanel.handleInput(-6);
                        equipPanel.nextState = 15;
                        tabMenu.index = 1;
                        break;
                    }
                    // equipCursor 0..3 are the four worn slots and 4 means the list below them. In
                    // the slots, up stops at 0; from the list, up jumps back to slot 3.
                    if (pressedKey == -1) {
                        if (equipCursor < 4) {
                            if (--equipCursor < 0) {
                                equipCursor = 0;
                            }
                            break;
                        }
                        equipCursor = 3;
                        break;
                    }
                    // Down moves through the slots, and from slot 3 it enters the list at value 4.
                    // Once in the list it does not move further.
                    if (pressedKey == -2) {
                        if (equipCursor < 4) {
                            equipCursor++;
                        }
                        break;
                    }
                    // In the slots, left behaves like up. In the list it moves one entry back,
                    // stopping at 0, and scrolls the three-entry window up when the cursor passes
                    // its top.
                    if (pressedKey == -3) {
                        if (equipCursor < 4) {
                            if (--equipCursor < 0) {
                                equipCursor = 0;
                            }
                            break;
                        }
                        if (--bagCursor < 0) {
                            bagCursor = 0;
                        }
                        if (bagCursor < bagScroll) {
                            bagScroll--;
                            if (bagScroll < 0) {
                                bagScroll = 0;
                            }
                            loadEquipWindow(bagScroll);
                        }
                        break;
                    }
                    if (pressedKey == -4) {
                        if (equipCursor < 4) {
                            if (equipCursor < 4) {
                                equipCursor++;
                            }
                            break;
                        }
                        // The list has 36 entries and shows three, so the scroll stops at 33.
                        // Example: scroll 0 and cursor 2 to 3 gives 3 - 0 = 3 > 2, so scroll
                        // becomes 1 and loadEquipWindow(1) refills the window.
                        if (++bagCursor > 35) {
                            bagCursor = 35;
                        }
                        if (bagCursor - bagScroll > 2) {
                            bagScroll++;
                            if (bagScroll > 33) {
                                bagScroll = 33;
                            }
                            loadEquipWindow(bagScroll);
                        }
                        break;
                    }
                    // Fire opens the info popup only if the chosen worn slot, or the list entry at
                    // its position relative to the window, holds a value of 1 or more.
                    if (pressedKey == -5) {
                        boolean hasItem = false;
                        if (equipCursor < 4) {
                            if (equipped[equipCursor] >= 1) {
                                hasItem = true;
                            }
                        } else if (equipWindow[bagCursor - bagScroll] >= 1) {
                            hasItem = true;
                        }
                        if (hasItem) {
                            showItemInfo(0);
                            state = 18;
                        }
                    }
                    break;
                // Info popup: left and right choose action 0 or 1, left soft applies it through
                // confirmAction, and right soft returns to the list.
                case 18:
                    if (pressedKey == -7) {
                        state = 17;
                        break;
                    }
                    if (pressedKey == -3) {
                        actionCursor = 0;
                        break;
                    }
                    if (pressedKey == -4) {
                        actionCursor = 1;
                        break;
                    }
                    if (pressedKey == -6) {
                        confirmAction();
                    }
                    break;
                case 19:
                    // The item grid is three columns wide. Up moves back three cells and undoes
                    // the move if that would go below 0.
                    pressedKey = toGameKey(pressedKey);
                    if (pressedKey == -7) {
                        openTabMenu();
                        itemPanel.handleInput(-6);
                        itemPanel.nextState = 15;
                        tabMenu.index = 2;
                        break;
                    }
                    if (pressedKey == -1) {
                        bagIndex -= 3;
                        if (bagIndex < 0) {
                            bagIndex += 3;
                        }
                        // When the cursor's row (bagIndex / 3) goes above the first visible row,
                        // the window scrolls up one row and reloads from bagRow * 3.
                        if (bagIndex / 3 < bagRow) {
                            bagRow--;
                            if (bagRow < 0) {
                                bagRow = 0;
                            }
                            loadItemWindow(bagRow * 3);
                        }
                        break;
                    }
                    // Down moves three cells and is undone past itemBag's last index. Example:
                    // cursor 6 to 9 is row 3, and 3 - 0 > 2, so bagRow becomes 1 and the
                    // window reloads from index 3. Scroll is capped at (36 - 1) / 3 = 11.
                    if (pressedKey == -2) {
                        bagIndex += 3;
                        if (bagIndex > itemBag.length - 1) {
                            bagIndex -= 3;
                        }
                        if (bagIndex / 3 - bagRow > 2) {
                            bagRow++;
                            if (bagRow > (itemBag.length - 1) / 3) {
                                bagRow = (itemBag.length - 1) / 3;
                            }
                            loadItemWindow(bagRow * 3);
                        }
                        break;
                    }
                    // Left and right stay inside the current row. For cursor 7 the row runs from 6
                    // to 8, so left stops at 6 and right stops at 8.
                    if (pressedKey == -3) {
                        if (bagIndex > bagIndex / 3 * 3) {
                            bagIndex--;
                        }
                        break;
                    }
                    if (pressedKey == -4) {
                        if (bagIndex < bagIndex / 3 * 3 + 2) {
                            bagIndex++;
                        }
                        break;
                    }
                    // The grid cell is found relative to the window (cursor - bagRow * 3), and
                    // only a value of 1 or more opens the popup.
                    if (pressedKey == -5 && itemWindow[bagIndex - bagRow * 3] >= 1) {
                        showItemInfo(1);
                        state = 20;
                    }
                    break;
                // Same popup handling as state 18, but closing returns to the item grid.
                case 20:
                    if (pressedKey == -7) {
                        state = 19;
                        break;
                    }
                    if (pressedKey == -3) {
                        actionCursor = 0;
                        break;
                    }
                    if (pressedKey == -4) {
                        actionCursor = 1;
                        break;
                    }
                    if (pressedKey == -6) {
                        confirmAction();
                    }
                    break;
                // Right soft closes the mission panel back to the tab menu with tab 3 still
                // selected.
                case 21:
                    if (pressedKey == -7) {
                        openTabMenu();
                        missionPanel.handleInput(-6);
                        missionPanel.nextState = 15;
                        tabMenu.index = 3;
                    }
                    break;
                // Shop lists: state 22 loads items and 23 loads equipment. There are two panes, 0
                // and 1; each is two columns wide with rows of index / 2 and a three-row window.
                // The working index and row are copied from the active pane, changed, then written
                // back.
                case 22:
                case 23:
                {
                    pressedKey = toGameKey(pressedKey);
                    int paneSlot;
                    int paneRow;
                    if (shopPane == 0) {
                        paneSlot = bagSlot;
                        paneRow = bagSlotRow;
                    } else {
                        paneSlot = shopSlot;
                        paneRow = shopRow;
                    }
                    // originalSlot keeps the index from before the move, so originalSlot / 2 * 2 is
                    // the first cell of the original row. For example, index 5 gives row start 4.
                    int originalSlot = paneSlot;
                    switch (pressedKey) {
                        case -7:
                            shopPanel.handleInput(-6);
                            break;
                        // Fire tests the cell relative to the window (index - row * 2). In pane 0
                        // it reads itemWindow or equipWindow depending on shopType; in pane 1 it
                        // reads shopList. The popup mode is 2..5.
                        case -5:
                            if (shopPane == 0) {
                                if (shopType == 22) {
                                    if (itemWindow[paneSlot - paneRow * 2] >= 1) {
                                        showItemInfo(2);
                                    }
                                    break;
                                }
                                if (shopType == 23 && equipWindow[paneSlot - paneRow * 2] >= 1) {
                                    showItemInfo(4);
                                }
                                break;
                            }
                            if (shopPane == 1 && shopList[paneSlot - paneRow * 2] >= 1) {
                                if (shopType == 22) {
                                    showItemInfo(3);
                                } else if (shopType == 23) {
                                    showItemInfo(5);
                                }
                            }
                            break;
                        // Right from the second column of pane 0 moves to pane 1 on the same
                        // visible line. Example: bagSlot 5, bagSlotRow 1, shopRow 0 gives
                        // shopSlot 0 + (2 - 1) * 2 = 2.
                        case -4:
                            if (paneSlot < originalSlot / 2 * 2 + 2) {
                                paneSlot++;
                            }
                            if (shopPane == 0) {
                                if (paneSlot >= originalSlot / 2 * 2 + 2) {
                                    bagSlot = originalSlot / 2 * 2 + 1;
                                    bagSlotRow = paneRow;
                                    shopSlot = shopRow * 2 + (bagSlot / 2 - bagSlotRow) * 2;
                                    shopPane = 1;
                                    break;
                                }
                                bagSlot = paneSlot;
                                bagSlotRow = paneRow;
                                break;
                            }
                            // In pane 1, right at the second column is pulled back to row start +
                            // 1, so the cursor stays there.
                            if (paneSlot >= originalSlot / 2 * 2 + 2) {
                                paneSlot = originalSlot / 2 * 2 + 1;
                            }
                            shopSlot = paneSlot;
                            shopRow = paneRow;
                            break;
                        case -3:
                            // Left from the first column of pane 1 moves to pane 0's second column
                            // on the same visible line: bagSlotRow * 2 + visible offset * 2 + 1. In
                            // pane 0 the cursor is held at the row start.
                            if (paneSlot >= originalSlot / 2 * 2) {
                                paneSlot--;
                            }
                            if (shopPane == 1) {
                                if (paneSlot < originalSlot / 2 * 2) {
                                    shopSlot = originalSlot / 2 * 2;
                                    shopRow = paneRow;
                                    bagSlot = bagSlotRow * 2 + (shopSlot / 2 - shopRow) * 2 + 1;
                                    shopPane = 0;
                                    break;
                                }
                                shopSlot = paneSlot;
                                shopRow = paneRow;
                                break;
                            }
                            if (paneSlot < originalSlot / 2 * 2) {
                                paneSlot = originalSlot / 2 * 2;
                            }
                            bagSlot = paneSlot;
                            bagSlotRow = paneRow;
                            break;
                        case -2:
                            // Down adds one row and is undone past index 35. When the row moves
                            // more than two below the window, the window scrolls, capped at (35 /
                            // 2) - 2 = 15. Both panes use itemBag.length as their bound.
                            paneSlot += 2;
                            if (paneSlot > itemBag.length - 1) {
                                paneSlot -= 2;
                            }
                            if (paneSlot / 2 - paneRow > 2) {
                                paneRow++;
                                if (paneRow > (itemBag.length - 1) / 2 - 2) {
                                    paneRow = (itemBag.length - 1) / 2 - 2;
                                }
                                // The loader depends on both pane and screen: pane 0 refills
                                // equipWindow or itemWindow, and pane 1 refills the matching sell
                                // list.
                                if (shopPane == 0) {
                                    if (state == 23) {
                                        loadEquipWindow(paneRow * 2);
                                    } else {
                                        loadItemWindow(paneRow * 2);
                                    }
                                } else if (state == 23) {
                                    loadEquipShopList(paneRow * 2);
                                } else {
                                    loadItemShopList(paneRow * 2);
                                }
                            }
                            if (shopPane == 0) {
                                bagSlot = paneSlot;
                                bagSlotRow = paneRow;
                                break;
                            }
                            shopSlot = paneSlot;
                            shopRow = paneRow;
                            break;
                        case -1:
                            // Up subtracts one row and is undone below 0. When the row goes above
                            // the window, the window scrolls up, stopping at 0, and reloads
                            // through the same choice of loader.
                            paneSlot -= 2;
                            if (paneSlot < 0) {
                                paneSlot += 2;
                            }
                            if (paneSlot / 2 < paneRow) {
                                if (--paneRow < 0) {
                                    paneRow = 0;
                                }
                                if (shopPane == 0) {
                                    if (state == 23) {
                                        loadEquipWindow(paneRow * 2);
                                    } else {
                                        loadItemWindow(paneRow * 2);
                                    }
                                } else if (state == 23) {
                                    loadEquipShopList(paneRow * 2);
                                } else {
                                    loadItemShopList(paneRow * 2);
                                }
                            }
                            if (shopPane == 0) {
                                bagSlot = paneSlot;
                                bagSlotRow = paneRow;
                                break;
                            }
                            shopSlot = paneSlot;
                            shopRow = paneRow;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Shop info popup: the same action choice as states 18 and 20, but right soft
                // returns to the state saved in returnState.
                case 24:
                case 25:
                    if (pressedKey == -7) {
                        state = returnState;
                        break;
                    }
                    if (pressedKey == -3) {
                        actionCursor = 0;
                        break;
                    }
                    if (pressedKey == -4) {
                        actionCursor = 1;
                        break;
                    }
                    if (pressedKey == -6) {
                        confirmAction();
                    }
                    break;
                // Message screens close only on fire, returning to returnState.
                case 26:
                case 27:
                case 28:
                    if (pressedKey == -5) {
                        state = returnState;
                    }
                    break;
                case 32:
                    switch (pressedKey) {
                        case -7:
                            enterLevel(false);
                            break;
                        default:
                            break;
                    }
                    break;
                // Text page: it counts as the last page once topLine + lineOffset reaches the
                // last line index. For 5 lines, topLine 2 plus lineOffset 2 gives 4 ≥ 4. Earlier
                // pages advance two lines and reset the reveal counters.
                case 33:
                    if (hasMoreText) {
                        if (topLine + lineOffset >= textLines.length - 1) {
                            switch (pressedKey) {
                                case -5:
                                case KEY_NUM5:
                                    if (!finalRoomCleared) {
                                        state = 6;
                                        break;
                                    }
                                    showResultMessage(-1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (pressedKey) {
                            case -5:
                            case KEY_NUM5:
                                hasMoreText = false;
                                topLine += 2;
                                lineOffset = 0;
                                charsShown = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Dialogue paging works the same way as state 33. On the last page, fire opens
                // shop 0 when the nearby actor has type 12; any other type returns to play.
                case 34:
                    if (hasMoreText) {
                        if (topLine + lineOffset >= textLines.length - 1) {
                            switch (pressedKey) {
                                case -5:
                                case KEY_NUM5:
                                    if (findActorById(nearbyActorId).typeId == 12) {
                                        openShop(0);
                                        break;
                                    }
                                    state = 6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (pressedKey) {
                            case -5:
                            case KEY_NUM5:
                                hasMoreText = false;
                                topLine += 2;
                                lineOffset = 0;
                                charsShown = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Right soft cancels. Fire or left soft adds 10000 money after the host reports a
                // connection.
                case 40:
                    switch (pressedKey) {
                        case -7:
                            state = 6;
                            break;
                        case -6:
                        case -5:
                            if (!loaded) {
                                host = GameHost.create();
                                host.connect("5550100000", "0000000000");
                                loaded = host.isConnected();
                            }
                            if (loaded) {
                                player.money += 10000;
                                state = 6;
                                loaded = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 41:
                    switch (pressedKey) {
                        case -7:
                            state = 6;
                            shopCursorX = 70;
                            shopCursorY = 55;
                            shopCursorIndex = 0;
                            break;
                        case -6:
                        case -5:
                        {
                            byte selected = shopCursorIndex;
                            // The price must be affordable, and buyReady must be true, before any
                            // money is taken.
                            if (buyReady && player.money >= itemPrices[shopCursorIndex]) {
                                player.money -= itemPrices[shopCursorIndex];
                                // Every case follows one pattern: cell n adds item id n + 1 and
                                // names equipmentTable[n][1], because indexRange16 and indexSequence
                                // both map n to n. For example, cell 3 costs 1500 and calls
                                // addToEquipBag(4).
                                switch (selected) {
                                    case 0:
                                        addToEquipBag((byte) (indexRange16[0] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[0]][1])
                                                .toString();
                                        break;
                                    case 1:
                                        addToEquipBag((byte) (indexRange16[1] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[1]][1])
                                                .toString();
                                        break;
                                    case 2:
                                        addToEquipBag((byte) (indexRange16[2] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[2]][1])
                                                .toString();
                                        break;
                                    case 3:
                                        addToEquipBag((byte) (indexRange16[3] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[3]][1])
                                                .toString();
                                        break;
                                    case 4:
                                        addToEquipBag((byte) (indexRange16[4] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[4]][1])
                                                .toString();
                                        break;
                                    case 5:
                                        addToEquipBag((byte) (indexRange16[5] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[5]][1])
                                                .toString();
                                        break;
                                    case 6:
                                        addToEquipBag((byte) (indexRange16[6] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[6]][1])
                                                .toString();
                                        break;
                                    case 7:
                                        addToEquipBag((byte) (indexRange16[7] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[7]][1])
                                                .toString();
                                        break;
                                    case 8:
                                        addToEquipBag((byte) (indexRange16[8] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[8]][1])
                                                .toString();
                                        break;
                                    case 9:
                                        addToEquipBag((byte) (indexRange16[9] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[9]][1])
                                                .toString();
                                        break;
                                    case 10:
                                        addToEquipBag((byte) (indexRange16[10] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[10]][1])
                                                .toString();
                                        break;
                                    case 11:
                                        addToEquipBag((byte) (indexRange16[11] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[11]][1])
                                                .toString();
                                        break;
                                    case 12:
                                        addToEquipBag((byte) (indexRange16[12] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[12]][1])
                                                .toString();
                                        break;
                                    case 13:
                                        addToEquipBag((byte) (indexRange16[13] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[13]][1])
                                                .toString();
                                        break;
                                    case 14:
                                        addToEquipBag((byte) (indexRange16[14] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[14]][1])
                                                .toString();
                                        break;
                                    case 15:
                                        addToEquipBag((byte) (indexRange16[15] + 1));
                                        player.message = new StringBuffer().append("得到").append(equipmentTable[indexSequence[15]][1])
                                                .toString();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Runs whether or not the purchase succeeded, so a failed attempt also
                            // flips buyReady. The cursor always returns to cell 0.
                            buyReady = !buyReady;
                            shopCursorX = 70;
                            shopCursorY = 55;
                            shopCursorIndex = 0;
                            break;
                        }
                        case -4:
                        case KEY_NUM6:
                            // Each move is bounded to the four columns or four rows, and
                            // shopCursorIndex changes by 1 per column or 4 per row so it stays equal
                            // to column + 4 × row.
                            if (shopCursorX < 142) {
                                shopCursorX += 24;
                                shopCursorIndex++;
                            }
                            buyReady = true;
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (shopCursorX > 70) {
                                shopCursorX -= 24;
                                shopCursorIndex--;
                            }
                            buyReady = true;
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (shopCursorY < 107) {
                                shopCursorY += 24;
                                shopCursorIndex += 4;
                            }
                            buyReady = true;
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (shopCursorY > 55) {
                                shopCursorY -= 24;
                                shopCursorIndex -= 4;
                            }
                            buyReady = true;
                            break;
                        default:
                            break;
                    }
                    break;
                // After a connection, expGain is set to expForLevel for the current level and
                // added to exp, then levelUp is called with the level from before the gain.
                case 43:
                    switch (pressedKey) {
                        case -7:
                            state = 6;
                            break;
                        case -6:
                        case -5:
                            if (!loaded) {
                                host = GameHost.create();
                                host.connect("5550100000", "0000000000");
                                loaded = host.isConnected();
                            }
                            if (loaded) {
                                player.nextExp = expForLevel(player.level);
                                player.exp = player.nextExp + player.exp;
                                levelUp(player.level);
                                state = 6;
                                loaded = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The first successful use while weaponsUnlocked is 0 needs a connection. It sets
                // weaponsUnlocked to 1 and hasAllWeapons, and moves Actor.variant one step through 0,
                // 1, 2. After that, confirming cycles the mode with no connection.
                case 44:
                    switch (pressedKey) {
                        case -7:
                            state = 6;
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            if (weaponsUnlocked == 0) {
                                if (!loaded) {
                                    host = GameHost.create();
                                    host.connect("5550100000", "0000000000");
                                    loaded = host.isConnected();
                                }
                                if (loaded) {
                                    weaponsUnlocked = 1;
                                    hasAllWeapons = true;
                                    weaponSwitched = true;
                                    if (Actor.variant < 3) {
                                        Actor.variant++;
                                    }
                                    if (Actor.variant == 3) {
                                        Actor.variant = 0;
                                    }
                                    loaded = false;
                                    state = 6;
                                }
                                break;
                            }
                            hasAllWeapons = true;
                            weaponSwitched = true;
                            if (Actor.variant < 3) {
                                Actor.variant++;
                            }
                            if (Actor.variant == 3) {
                                Actor.variant = 0;
                            }
                            state = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                // Right soft quits to the title with fresh inventory arrays. Fire or left soft,
                // once connected, starts transition 33 and resets missionEvent.
                case 45:
                    switch (pressedKey) {
                        case -7:
                            equipped = new byte[4];
                            equipBag = new byte[36];
                            itemBag = new byte[36];
                            savedFlags = new byte[12];
                            clearLevel(true);
                            setScene((byte) 31);
                            break;
                        case -6:
                        case -5:
                            if (!loaded) {
                                host = GameHost.create();
                                host.connect("5550100000", "0000000000");
                                loaded = host.isConnected();
                            }
                            if (loaded) {
                                setScene((byte) 33);
                                missionEvent = 0;
                                loaded = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Marks the press as consumed, so it is not handled again.
            keyPending = false;
            return;
        }
    }

    /*
    * A game canvas whose static fields hold the shared game state: the screen code in state, the
    * frame counter tick, the key-held flags, the inventory arrays and the actor pool. keyReleased
    * clears the key flags that handleMoveInput reads to pick a walk direction and, on a double tap,
    * an extra step with a shadow effect. showItemInfo and showResultMessage switch state to a detail
    * or message screen and size its box through boxWidth and boxHeight. The four enemy update
    * methods share one pattern: measure the distance to player in cells, pick a facing from the
    * phase of tick, then move, or reverse or change action when blocked.
    */


    public static boolean actionHeld;

    public static boolean specialHeld;

    /**
     * Variants 0 and 1 map player states 1, 2 and 3 to icons 2 to 4 and 5 to 7; states 1 and 2
     * add an icon on every call once stateTime passes 1, and state 3 adds one only when stateTime
     * is 1. Variant 2 always uses icon 1, and in state 3 adds it at stateTime 1 and again at 2.
     */
    public void updateHeroActions() {
        if (Actor.variant == 0) {
            if (player.state == 1 && player.stateTime > 1) {
                addAttackEffect(2);
            }
            if (player.state == 2 && player.stateTime > 1) {
                addAttackEffect(3);
            }
            if (player.state == 3 && player.stateTime == 1) {
                addAttackEffect(4);
            }
        }
        if (Actor.variant == 1) {
            if (player.state == 1 && player.stateTime > 1) {
                addAttackEffect(5);
            }
            if (player.state == 2 && player.stateTime > 1) {
                addAttackEffect(6);
            }
            if (player.state == 3 && player.stateTime == 1) {
                addAttackEffect(7);
            }
        }
        if (Actor.variant == 2) {
            if ((player.state == 1 || player.state == 2) && player.stateTime > 1) {
                addAttackEffect(1);
            }
            if (player.state == 3) {
                if (player.stateTime == 1) {
                    addAttackEffect(1);
                }
                if (player.stateTime == 2) {
                    addAttackEffect(1);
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
            g.drawImage(digitsImage, x + (i - firstDigit) * digitWidth, y, Graphics.TOP | Graphics.LEFT);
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
     * tabBarImages must already be loaded, since the height of its first image places the panel;
     * state 15 is then entered with the frame counter restarted.
     */
    public void openTabMenu() {
        tabMenu = new Menu(tabBarImages, null, 0, screenHeight + tabBarImages[0].getHeight(), 0, screenHeight - tabBarImages[0].getHeight(), 0, -5, 20, (byte) 1);
        state = 15;
        tick = 0;
    }

    protected void keyReleased(int keyCode) {
        // fireHeld is dropped only for a release that follows a double tap, and this happens even
        // while keys are locked.
        if (doubleTap) {
            fireHeld = false;
        }
        if (!Actor.busy) {
            doubleTap = false;
        }
        // Every release clears keyPending, whatever the key and whether or not keys are locked.
        keyPending = false;
        if (!Actor.busy) {
            specialHeld = false;
            actionHeld = false;
            guardHeld = false;
            rightHeld = false;
            leftHeld = false;
            downHeld = false;
            upHeld = false;
        }
        // Fire key or the 5 key
        if (keyCode == -5 || keyCode == KEY_NUM5) {
            // This runs even while keys are locked, so releasing fire always lets the actor act
            // again and zeroes its movement.
            Actor.inited = true;
            Actor.spare = 0;
            Actor.sharedCounter = 0;
            battleStarted = false;
            isLoading = false;
        }
    }

    /**
     * step is the step size passed to walkPlayer; the flags map to walk codes 2, 1, 4 and 3 in test
     * order, and when no flag is set player.startMoving is called instead.
     */
    public void handleMoveInput(int step) {
        if (upHeld) {
            if (doubleTap) {
                // For variant 2 in state 3 the extra step goes the opposite way at twice the size:
                // with rightHeld and step = 3 it walks 6 in direction 4 before the normal 3 in
                // direction 3.
                if (Actor.variant != 2 || player.state != 3) {
                    walkPlayer(2, step);
                    // Shadow effects appear only on the double-tap path, at fixed offsets from
                    // actors[0] chosen for each direction.
                    addEffect(new Effect(-1, player.shadowImage, 3, actors[0].posX + 4, actors[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPlayer(1, 2 * step);
                    addEffect(new Effect(-1, player.shadowImage, 3, actors[0].posX + 3, actors[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
                }
            }
            walkPlayer(2, step);
        } else if (downHeld) {
            if (doubleTap) {
                if (Actor.variant != 2 || player.state != 3) {
                    walkPlayer(1, step);
                    addEffect(new Effect(-1, player.shadowImage, 3, actors[0].posX + 3, actors[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
                } else {
                    walkPlayer(2, 2 * step);
                    addEffect(new Effect(-1, player.shadowImage, 3, actors[0].posX + 4, actors[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPlayer(1, step);
        } else if (leftHeld) {
            if (doubleTap) {
                if (Actor.variant != 2 || player.state != 3) {
                    walkPlayer(4, step);
                    addEffect(new Effect(-1, player.shadowImage, 3, actors[0].posX + 13, actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPlayer(3, 2 * step);
                    addEffect(new Effect(-1, player.shadowImage, 3, actors[0].posX - 6, actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPlayer(4, step);
        } else if (rightHeld) {
            if (doubleTap) {
                if (Actor.variant != 2 || player.state != 3) {
                    walkPlayer(3, step);
                    addEffect(new Effect(-1, player.shadowImage, 3, actors[0].posX - 6, actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPlayer(4, 2 * step);
                    addEffect(new Effect(-1, player.shadowImage, 3, actors[0].posX + 13, actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPlayer(3, step);
        } else {
            player.startMoving();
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
     * described through equipStatTable and equipmentTable; 1 to 3 read ids described through
     * itemStatTable and potionTable. Any other type leaves startIdx at 0 and builds no text.
     */
    public void showItemInfo(int itemType) {
        int price = 0;
        tick = 0;
        actionCursor = 0;
        int startIdx = 0;
        pageScroll = 0;
        returnState = state;
        if (itemType == 0) {
            if (equipCursor < 4) {
                startIdx = equipped[equipCursor] - 1;
            } else {
                startIdx = equipWindow[bagCursor - bagScroll] - 1;
            }
            state = 18;
        } else if (itemType == 1) {
            // Rows hold three entries here and two for types 2 to 5, so the row times the row
            // width is taken from the flat cursor; bagSlot 5 with bagSlotRow 2 reads entry 1.
            startIdx = itemWindow[bagIndex - bagRow * 3] - 1;
            state = 20;
        } else if (itemType == 2) {
            startIdx = itemWindow[bagSlot - bagSlotRow * 2] - 1;
            state = 24;
        } else if (itemType == 3) {
            startIdx = shopList[shopSlot - shopRow * 2] - 1;
            state = 25;
        } else if (itemType == 4) {
            startIdx = equipWindow[bagSlot - bagSlotRow * 2] - 1;
            state = 24;
        } else if (itemType == 5) {
            startIdx = shopList[shopSlot - shopRow * 2] - 1;
            state = 25;
        }
        if (itemType == 0 || itemType == 4 || itemType == 5) {
            // Column 5 holds the price; type 4 shows half of it with integer division, so 75
            // becomes 37.
            price = equipStatTable[startIdx][5];
            if (itemType == 4) {
                price /= 2;
            }
            pageLines = wrapText(detailTabs[0] + "：" + equipmentTable[startIdx][2] + "\n" + detailTabs[1] + "：" + equipmentTable[startIdx][3] + "\n" + itemStatNames[0] + "：" + "+" + equipStatTable[startIdx][1] + "\n" + itemStatNames[1] + "：" + "+" + equipStatTable[startIdx][2] + "\n" + itemStatNames[2] + "：" + "+" + equipStatTable[startIdx][3] + "\n" + itemStatNames[3] + "：" + equipStatTable[startIdx][4] + "\n" + itemStatNames[4] + "：" + "+" + equipStatTable[startIdx][6] + "\n" + "价格" + "：" + price + "金币", 100);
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
            pageLines = wrapText(detailTabs[0] + "：" + potionTable[startIdx][1] + "\n" + detailTabs[1] + "：" + potionTable[startIdx][2] + "\n" + resourcestr + "价格" + "：" + price + "金币", 100);
        }
        // The detail box is 124 wide and detailTextBottom + fontHeight + 8 tall; with a 12-pixel font
        // that is 60 + 26 + 12 + 8 = 106.
        boxWidth = 124;
        boxHeight = detailTextBottom + fontHeight + 8;
    }

    /**
     * Each status sets the box width to its message's text width plus 4 and the height to one line
     * plus 8, then picks state 30, 13 or 26 to 29; only -1 and 0 reset tick, and any other status
     * changes nothing.
     */
    public void showResultMessage(int statusType) {
        if (statusType == -1) {
            tick = 0;
            boxWidth = font.stringWidth("任务完成！") + 4;
            boxHeight = fontHeight + 8;
            state = 30;
        } else if (statusType == 0) {
            tick = 0;
            boxWidth = font.stringWidth("战斗失败") + 4;
            boxHeight = fontHeight + 8;
            state = 13;
        } else if (statusType == 1) {
            boxWidth = font.stringWidth("金钱不够！") + 4;
            boxHeight = fontHeight + 8;
            state = 26;
        } else if (statusType == 2) {
            boxWidth = font.stringWidth("等级不够！") + 4;
            boxHeight = fontHeight + 8;
            state = 27;
        } else if (statusType == 3) {
            boxWidth = font.stringWidth("箱子已满！") + 4;
            boxHeight = fontHeight + 8;
            state = 28;
        } else if (statusType == 4) {
            boxWidth = font.stringWidth("正在保存数据...") + 4;
            boxHeight = fontHeight + 8;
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
        int dx = Math.abs(enemy.posX - player.posX) / cellWidth;
        int dy = Math.abs(enemy.posY - player.posY) / cellHeight;
        // Ticks 0 to 9 of each 20-tick cycle prefer horizontal alignment and 10 to 19 vertical; a
        // shot is fired only within one cell on the preferred axis and when tick is a multiple of
        // 8.
        if (tick % 20 < 10) {
            if (dx <= 3 && dx >= 0) {
                if (enemy.posX > player.posX) {
                    enemy.setDirection(3);
                    if (dx <= 1 && dx >= 0 && tick % 8 == 0) {
                        // Columns are picked by enemy.direction - 1 (1 faces lower y, 2 higher y,
                        // 3 lower x, 4 higher x): rows 0 and 1 offset the spawn point and rows 2
                        // and 3 give a unit step along the facing, so direction 3 spawns at (posX
                        // - 18, posY + 10) with step (-1, 0).
                        int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                        int power = enemy.attack;
                        addEffect(new Effect(10, player.sharpFrames[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1],
                                offsets[2][enemy.direction - 1], offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                    }
                } else if (enemy.posX < player.posX) {
                    enemy.setDirection(4);
                    if (dx <= 1 && dx >= 0 && tick % 8 == 0) {
                        int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                        int power = enemy.attack;
                        addEffect(new Effect(10, player.sharpFrames[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1],
                                offsets[2][enemy.direction - 1], offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                    }
                }
            } else if (dx == 0 && dy <= 3 && dy >= 0) {
                if (enemy.posY > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY < player.posY) {
                    enemy.setDirection(2);
                }
            }
        } else if (dy <= 3 && dy >= 0) {
            if (enemy.posY > player.posY) {
                enemy.setDirection(1);
                if (dy <= 1 && dy >= 0 && tick % 8 == 0) {
                    int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                    int power = enemy.attack;
                    addEffect(new Effect(10, player.sharpFrames[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1],
                            offsets[2][enemy.direction - 1], offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                }
            } else if (enemy.posY < player.posY) {
                enemy.setDirection(2);
                if (dy <= 1 && dy >= 0 && tick % 8 == 0) {
                    int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                    int power = enemy.attack;
                    addEffect(new Effect(10, player.sharpFrames[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1],
                            offsets[2][enemy.direction - 1], offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                }
            }
        } else if (dy == 0 && dx <= 3 && dx >= 0) {
            if (enemy.posX > player.posX) {
                enemy.setDirection(3);
            } else if (enemy.posX < player.posX) {
                enemy.setDirection(4);
            }
        }
        // The facing chosen above is applied through canMove; on success advanceActor follows, and the
        // method returns false on every path.
        if (!canMove(enemy)) {
            // reverse stays 1 if the direction is not 1 to 4.
            int reverse = 1;
            if (blockedByMap) {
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
                setActorDirection(enemy, (byte) reverse);
            } else if (blockedByHero) {
                enemy.setState((byte) 1);
            }
        } else {
            advanceActor(enemy);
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
            dx = Math.abs(enemy.posX + 20 - player.posX) / cellWidth;
            dy = Math.abs(enemy.posY + 10 - player.posY) / cellHeight;
        }
        // The enemy is measured from posX + 20 and posY + 10; ticks 0 to 34 of each 60 prefer
        // horizontal facing and 35 to 59 vertical, and this enemy never fires.
        if (tick % 60 < 35) {
            if (dx <= 3 && dx >= 0) {
                if (enemy.posX + 20 > player.posX) {
                    enemy.setDirection(3);
                } else if (enemy.posX + 20 < player.posX) {
                    enemy.setDirection(4);
                }
            } else if (dx == 0 && dy <= 3 && dy >= 0) {
                if (enemy.posY + 10 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 10 < player.posY) {
                    enemy.setDirection(2);
                }
            }
        }
        if (tick % 60 >= 35) {
            if (dy <= 3 && dy >= 0) {
                if (enemy.posY + 10 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 10 < player.posY) {
                    enemy.setDirection(2);
                }
            } else if (dy == 0 && dx <= 3 && dx >= 0) {
                if (enemy.posX + 20 > player.posX) {
                    enemy.setDirection(3);
                } else if (enemy.posX + 20 < player.posX) {
                    enemy.setDirection(4);
                }
            }
        }
        if (!canMove(enemy)) {
            int reverse = 1;
            if (blockedByMap) {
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
                setActorDirection(enemy, (byte) reverse);
            } else if (blockedByHero) {
                enemy.setState((byte) 1);
            }
        } else {
            advanceActor(enemy);
        }
        return false;
    }

    // Enemy that pauses (spritesHidden) for part of each 60-tick cycle
    public boolean updatePausingAi(Actor enemy) {
        if (enemy.dead) {
            return false;
        }
        // Distance is measured from posX + 20 and posY + 30, with a range of 4 cells.
        int dx = Math.abs(enemy.posX + 20 - player.posX) / cellWidth;
        int dy = Math.abs(enemy.posY + 30 - player.posY) / cellHeight;
        // Only ticks 0 to 24 turn the enemy horizontally and only 36 to 59 turn it vertically; in
        // between spritesHidden is set and the facing is kept, though canMove is still called.
        if (tick % 60 < 25 && dx <= 4 && dx >= 0) {
            if (enemy.posX + 20 > player.posX) {
                enemy.setDirection(3);
            } else if (enemy.posX + 20 < player.posX) {
                enemy.setDirection(4);
            }
        }
        if (tick % 60 >= 25 && tick % 60 <= 35) {
            spritesHidden = true;
        }
        if (tick % 60 > 35) {
            spritesHidden = false;
            if (dy <= 4 && dy >= 0) {
                if (enemy.posY + 30 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 30 < player.posY) {
                    enemy.setDirection(2);
                }
            }
        }
        if (!canMove(enemy)) {
            int reverse = 1;
            if (blockedByMap) {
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
                setActorDirection(enemy, (byte) reverse);
            } else if (blockedByHero) {
                enemy.setState((byte) 1);
            }
        } else {
            advanceActor(enemy);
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
        int dx = Math.abs(enemy.posX + 20 - player.posX) / cellWidth;
        int dy = Math.abs(enemy.posY + 25 - player.posY) / cellHeight;
        // Tick 15 of each 30-tick cycle matches neither phase, so no turn happens then; 0 to 14
        // prefer horizontal and 16 to 29 vertical.
        if (tick % 30 <= 14) {
            // The range tests need a distance above 0, so within one cell on an axis the enemy
            // does not turn along that axis.
            if (dx <= 4 && dx > 0) {
                if (enemy.posX + 20 > player.posX) {
                    enemy.setDirection(3);
                } else if (enemy.posX + 20 < player.posX) {
                    enemy.setDirection(4);
                }
            } else if (dx == 0 && dy <= 4 && dy > 0) {
                if (enemy.posY + 35 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 35 < player.posY) {
                    enemy.setDirection(2);
                }
            }
        }
        if (tick % 30 > 15) {
            if (dy <= 4 && dy > 0) {
                if (enemy.posY + 35 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 35 < player.posY) {
                    enemy.setDirection(2);
                }
            } else if (dy == 0 && dx <= 4 && dx > 0) {
                if (enemy.posX + 20 > player.posX) {
                    enemy.setDirection(3);
                } else if (enemy.posX + 20 < player.posX) {
                    enemy.setDirection(4);
                }
            }
        }
        if (!canMove(enemy)) {
            int reverse = 1;
            if (blockedByMap) {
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
                setActorDirection(enemy, (byte) reverse);
            } else if (blockedByHero) {
                enemy.setState((byte) 1);
            }
        } else {
            advanceActor(enemy);
        }
        return false;
    }

    /*
    * Keeps the visible part of a two-layer tile map in the off-screen image mapBuffer and draws the
    * game's full-screen pictures. rebuildMapBuffer paints every visible cell. scrollMap then only
    * shifts the buffer by one cell and repaints the strip that came into view, and paintMapBuffer
    * blits the result with the camera's sub-tile remainder. cameraX/cameraY, lastTileX/lastTileY
    * and mapRebuildPending are the state these three share. The other painters read the shared
    * counters tick and introFrame and the static screen size, so screenWidth, screenHeight and the
    * images they draw must be set before any of them runs.
    */


    /**
     * Each branch shifts the buffer by exactly one cell and repaints a single edge strip, so it
     * matches a change of one tile column or row since the last call. A horizontal change is
     * handled first, and only one branch runs per call.
     */
    public void scrollMap() {
        if (mapRebuildPending) {
            rebuildMapBuffer();
            mapRebuildPending = false;
            return;
        }
        // Integer division truncates toward zero: cameraX = -35 with 16-pixel tiles gives startX =
        // 2.
        int startX = -cameraX / tileSize;
        int startY = -cameraY / tileSize;
        int visibleCols = screenCols + 1;
        int visibleRows = screenRows + 1;
        int bottomRow = startY + visibleRows - 1;
        int rightCol = startX + visibleCols - 1;

        // Example: a 128-pixel-wide sheet with 16-pixel tiles gives 8 tiles per row, so tile 10
        // (index 9) sits at sheet column 1, row 1.
        int tilesPerRow = tileSheet.getWidth() / tileSize;
        bufferGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());

        // The camera moved one column right, so the contents shift left by one cell and the new
        // right-hand column is painted.
        if (lastTileX < startX) {
            // Rows are copied through scratchImage, which is filled and drawn via screenGraphics,
            // because an image cannot reliably be drawn onto itself. Each strip is read at
            // -cellWidth and pasted at x = 0.
            for (int row = screenRows; row >= 0; row--) {
                int pixelY = row * cellWidth;
                screenGraphics.fillRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
                screenGraphics.drawImage(mapBuffer, -cellWidth, -pixelY, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(scratchImage, 0, pixelY, Graphics.TOP | Graphics.LEFT);
            }
            bufferGraphics.setColor(0);
            if (rightCol >= 0 && rightCol < mapCols) {
                for (int tileY = startY; tileY < startY + visibleRows; tileY++) {
                    if (tileY < 0 || tileY >= mapRows) continue;
                    int tileId = Math.abs(mapTiles[rightCol][tileY]);
                    int screenY = (tileY - startY) * tileSize;
                    // Clipping to the cell makes the sheet, drawn offset so the wanted tile lands
                    // on the cell, show just that tile.
                    bufferGraphics.setClip((rightCol - startX) * tileSize, screenY, cellWidth, cellHeight);
                    if (tileId != 0) {
                        // Subtracting the tile's sheet position moves the sheet so tile (tileId -
                        // 1) falls exactly on the cell; with tile 10 and 8 tiles per row, the
                        // sheet is drawn 16 pixels left and 16 pixels up of the cell.
                        bufferGraphics.drawImage(tileSheet, (rightCol - startX) * tileSize - (tileId - 1) % tilesPerRow * tileSize, screenY - (tileId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                    }
                    int blockId = Math.abs(blockMap[rightCol][tileY]);
                    if (blockId != 0) {
                        bufferGraphics.drawImage(tileSheet, (rightCol - startX) * tileSize - (blockId - 1) % tilesPerRow * tileSize, screenY - (blockId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Records the new column so the next call compares against it.
            lastTileX = startX;
        } else if (lastTileX > startX) {
            for (int row = screenRows; row >= 0; row--) {
                screenGraphics.fillRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
                screenGraphics.drawImage(mapBuffer, 0, -(row * tileSize), Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(scratchImage, cellWidth, row * tileSize, Graphics.TOP | Graphics.LEFT);
            }
            if (startX >= 0 && startX < mapCols) {
                for (int tileY = startY; tileY < startY + visibleRows; tileY++) {
                    if (tileY < 0 || tileY >= mapRows) continue;
                    int tileId = Math.abs(mapTiles[startX][tileY]);
                    int screenY = (tileY - startY) * tileSize;
                    bufferGraphics.setClip(0, screenY, cellWidth, cellHeight);
                    if (tileId != 0) {
                        bufferGraphics.drawImage(tileSheet, -((tileId - 1) % tilesPerRow * tileSize), screenY - (tileId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                    }
                    int blockId = Math.abs(blockMap[startX][tileY]);
                    if (blockId != 0) {
                        bufferGraphics.drawImage(tileSheet, -((blockId - 1) % tilesPerRow * tileSize), screenY - (blockId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            lastTileX = startX;
        } else if (lastTileY < startY) {
            for (int row = 1; row <= screenRows; row++) {
                screenGraphics.fillRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
                screenGraphics.drawImage(mapBuffer, 0, -row * cellHeight, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(scratchImage, 0, (row - 1) * cellHeight, Graphics.TOP | Graphics.LEFT);
            }
            // Only the new bottom row is painted, and only when it lies inside the map; outside
            // rows keep whatever the copy left there.
            if (bottomRow >= 0 && bottomRow < mapRows) {
                for (int tileX = startX; tileX < startX + visibleCols; tileX++) {
                    if (tileX < 0 || tileX >= mapCols) continue;
                    int tileId = Math.abs(mapTiles[tileX][bottomRow]);
                    int screenY = (bottomRow - startY) * tileSize;
                    bufferGraphics.setClip((tileX - startX) * tileSize, screenY, cellWidth, cellHeight);
                    if (tileId != 0) {
                        bufferGraphics.drawImage(tileSheet, (tileX - startX) * tileSize - (tileId - 1) % tilesPerRow * tileSize, screenY - (tileId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                    }
                    int blockId = Math.abs(blockMap[tileX][bottomRow]);
                    if (blockId != 0) {
                        bufferGraphics.drawImage(tileSheet, (tileX - startX) * tileSize - (blockId - 1) % tilesPerRow * tileSize, screenY - (blockId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            lastTileY = startY;
        } else if (lastTileY > startY) {
            for (int row = screenRows; row >= 0; row--) {
                screenGraphics.fillRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());
                screenGraphics.drawImage(mapBuffer, 0, -(row * tileSize), Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(scratchImage, 0, (row + 1) * tileSize, Graphics.TOP | Graphics.LEFT);
            }
            if (startY >= 0 && startY < mapRows) {
                for (int tileX = startX; tileX < startX + visibleCols; tileX++) {
                    if (tileX < 0 || tileX >= mapCols) continue;
                    int tileId = Math.abs(mapTiles[tileX][startY]);
                    bufferGraphics.setClip((tileX - startX) * tileSize, 0, cellWidth, cellHeight);
                    if (tileId != 0) {
                        bufferGraphics.drawImage(tileSheet, (tileX - startX) * tileSize - (tileId - 1) % tilesPerRow * tileSize, -((tileId - 1) / tilesPerRow * tileSize), Graphics.TOP | Graphics.LEFT);
                    }
                    int blockId = Math.abs(blockMap[tileX][startY]);
                    if (blockId != 0) {
                        bufferGraphics.drawImage(tileSheet, (tileX - startX) * tileSize - (blockId - 1) % tilesPerRow * tileSize, -((blockId - 1) / tilesPerRow * tileSize), Graphics.TOP | Graphics.LEFT);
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
        int startX = -cameraX / tileSize;
        int startY = -cameraY / tileSize;
        int endX = startX + screenCols + 1;
        int endY = startY + screenRows + 1;
        int tilesPerRow = tileSheet.getWidth() / tileSize;
        for (int tileY = startY; tileY < endY; tileY++) {
            int screenY = (tileY - startY) * tileSize;
            // screenY is worked out before this range check, but rows outside the map still draw
            // nothing.
            if (tileY < 0 || tileY >= mapRows) continue;
            for (int tileX = startX; tileX < endX; tileX++) {
                if (tileX < 0 || tileX >= mapCols) continue;
                int tileId = Math.abs(mapTiles[tileX][tileY]);
                int screenX = (tileX - startX) * tileSize;
                bufferGraphics.setClip(screenX, screenY, cellWidth, cellHeight);
                if (tileId != 0) {
                    bufferGraphics.drawImage(tileSheet, screenX - (tileId - 1) % tilesPerRow * tileSize, screenY - (tileId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                }
                int blockId = Math.abs(blockMap[tileX][tileY]);
                if (blockId != 0) {
                    bufferGraphics.drawImage(tileSheet, screenX - (blockId - 1) % tilesPerRow * tileSize, screenY - (blockId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        lastTileX = startX;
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
        int offsetX = cameraX + -cameraX / tileSize * tileSize;
        int offsetY = cameraY + -cameraY / tileSize * tileSize;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(mapBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws nothing until splashImage is loaded. Once it is, it fills the screen white (16777215 is
     * 0xFFFFFF) and centres the image.
     */
    private void drawSplash(Graphics graphics) {
        if (splashImage != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The prompt is centred horizontally at its top edge. The two labels sit at the bottom
     * corners, the right one inset by one wide-character width.
     */
    private void drawMusicPrompt(Graphics graphics) {
        String prompt = "是否开启音乐？";
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawOutlinedString(graphics, prompt, screenWidth / 2, screenHeight / 2, 16777215, 0, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        if (deviceProfile != 1) {
            graphics.drawString("是", 0, screenHeight - fontHeight, 0);
            graphics.drawString("否", screenWidth - charWidth, screenHeight - fontHeight, 0);
        }

        if (deviceProfile == 1) {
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
        graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The start prompt appears only once tick reaches 24, then blinks in three-tick steps:
        // visible for ticks 24 to 26, hidden for 27 to 29, and so on.
        if (state == 2 && tick >= 24 && tick / 3 % 2 == 0) {
            drawOutlinedString(graphics, "按任意键开始", screenWidth / 2, screenHeight - 30, 14145518, 5001569, Graphics.HCENTER | Graphics.TOP);
        }

        // Menu mode: menuRow is the selected index into mainMenuItems, shown in a red bar 50 pixels
        // high at the bottom with a frame drawn over it.
        if (state == 4) {
            graphics.setColor(16711680);
            graphics.fillRect(cameraX, screenHeight - 50, screenWidth, 50);
            drawBorderBox(graphics, cameraX, screenHeight - 50, screenWidth, 50);
            String label = mainMenuItems[menuRow];
            // The sound entry (index 2) gets the on/off label appended unless deviceProfile is 3.
            if (deviceProfile != 3 && menuRow == 2) {
                label = new StringBuffer().append(label).append(onOffLabels[soundSetting]).toString();
            }
            // The load entry (index 1) is replaced by noRecordText when no saved record exists.
            if (menuRow == 1 && !hasRecord) {
                label = noRecordText;
            }
            // The layout is centred on the width of entry 1 whatever label is shown, so the arrows
            // stay put as the selection changes.
            int stringWidth = font.stringWidth(mainMenuItems[1]);
            int startX = (screenWidth - stringWidth) / 2 - 21 - 5;
            int rowY = screenHeight - 40;

            // Each arrow is clipped to a 13x12 area and nudged one pixel every other tick. The
            // right arrow is the same image drawn mirrored.
            graphics.setClip(startX + tick % 2 - 5, rowY + 5, 13, 12);
            graphics.drawImage(titleArrows[0], startX + tick % 2 - 5, rowY + 5, 0);
            graphics.setClip(startX + 90 + 40 + tick % 2, rowY + 5, 13, 12);
            graphics.drawRegion(titleArrows[0], 0, 0, 13, 12, Sprite.TRANS_MIRROR, startX + 90 + 40 + tick % 2, rowY + 5, 0);

            rowY -= 5;
            graphics.setClip(startX + 26, rowY + 7, stringWidth, 25);
            drawOutlinedString(graphics, label, startX + 26, rowY + 7, 14145518, 5001569, Graphics.TOP | Graphics.LEFT);
        }

        if (animTick >= 44) animTick = 0;
    }

    private void drawHelpPage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawListPanel(graphics, pageLines, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a progress bar driven by loadStep. The fill width is loadStep * screenWidth / 20, so
     * with a 176-pixel screen step 5 fills 44 pixels. Two icons ride on the fill's right edge.
     */
    private void drawLevelLoadBar(Graphics graphics) {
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
     * Same drawing as drawLevelLoadBar but driven by the shared tick, so it fills after 20 ticks
     * and then runs past the right edge.
     */
    private void drawSceneLoadBar(Graphics graphics) {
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
     * Advances the static introFrame once per call. Frames 0 to 19 show a still scene. Frames 20
     * to 109 walk five sprites right, and 110 to 118 wipe to black. Frames 119 to 121 match no
     * branch and stay black. From frame 122 the second scene runs its timed events. Every scene
     * keeps black bars of 20 pixels at the top and 70 at the bottom.
     */
    private void drawIntroAnimation(Graphics graphics) {
        introFrame++;
        int introEnd = 20;
        int panEnd = 110;
        int fadeEnd = 119;
        int endStart = 122;
        int frameWidth = horseImage.getWidth() / 3;
        int bgHeight = horseImage.getHeight();
        int[] bobX = {0, 10, 20, 10, 0};
        // bobX and bobY give each walker's offset within the group; the whole group enters from x
        // = -80 and moves 3 pixels per frame.
        int[] bobY = {80, 90, 100, 110, 120};

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (introFrame >= 0 && introFrame < introEnd) {
            graphics.drawImage(introBackImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
        } else if (introFrame >= introEnd && introFrame < panEnd) {
            // Animated sprites move across the scene, each with an oval shadow
            graphics.drawImage(introBackImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            for (int s = 0; s < bobX.length; s++) {
                graphics.setColor(0);
                // The shadow is a filled 20x8 oval placed 28 pixels below the sprite's top.
                graphics.setClip(-80 + introFrame * 3 + bobX[s], 0 + bobY[s] + 28, 24, 8);
                graphics.fillArc(-80 + introFrame * 3 + bobX[s], 0 + bobY[s] + 28, 20, 8, 0, 360);
                graphics.setClip(-80 + introFrame * 3 + bobX[s], 0 + bobY[s], frameWidth, bgHeight);
                // horseImage is used as a three-frame strip and tick % 3 picks the frame.
                graphics.drawImage(horseImage, -80 + introFrame * 3 + bobX[s] - frameWidth * (tick % 3), 0 + bobY[s], 0);
            }
        } else if (introFrame >= panEnd && introFrame < fadeEnd) {
            // Wipe the scene to black
            graphics.drawImage(introBackImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            graphics.setColor(0);
            // The black rectangle grows 20 pixels per frame: at frame 118 it is 160 pixels wide.
            graphics.fillRect(0, 0, 0 + (introFrame - panEnd) * 20, screenHeight - 50);
        } else if (introFrame >= endStart) {
            // Second scene with animated sprites
            graphics.drawImage(secondSceneImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            int sheetW = fireImage.getWidth() / 3;
            int sheetHeight = fireImage.getHeight();
            // Fixed positions of seven animated figures, each cycling through the three frames of
            // fireImage.
            int[] sheetX = {0, 28, 42, 106, 106, 155, 155};
            int[] sheetY = {58, 58, 58, 33, 50, 27, 44};
            for (int s = 0; s < sheetX.length; s++) {
                graphics.setClip(sheetX[s], sheetY[s], sheetW, sheetHeight);
                graphics.drawImage(fireImage, sheetX[s] - tick % 3 * sheetW, sheetY[s], 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            int actorW = childImage.getWidth() / 2;
            int actorH = childImage.getHeight();
            // The two-frame figure at (88, 118) alternates every three ticks and appears only for
            // the first 70 frames of this scene.
            if (introFrame < endStart + 70) {
                graphics.setClip(88, 118, actorW, actorH);
                graphics.drawImage(childImage, 88 - tick / 3 % 2 * actorW, 118, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // Scene transition: horizontal wipe reveal
            if (introFrame - endStart < 9) {
                graphics.setColor(0);
                // Reveal wipe: the black cover starts at x = (introFrame - 122) * 20, so at 122 it
                // covers everything and by 130 it begins at x = 160.
                graphics.fillRect(0 + (introFrame - endStart) * 20, 0, screenWidth, screenHeight - 50);
            }
            // The effect image flashes at (28, 68) on one frame, stays at (68, 108) for frames 153
            // to 201, and flashes at (158, 48) on frame 202.
            if (introFrame == endStart + 29) {
                graphics.drawImage(manImage, 28, 68, 0);
            }
            if (introFrame > endStart + 30 && introFrame < endStart + 80) {
                graphics.drawImage(manImage, 68, 108, 0);
            }
            if (introFrame == endStart + 80) {
                graphics.drawImage(manImage, 158, 48, 0);
            }
            // Screen wipe to new scene
            if (introFrame > endStart + 100 && introFrame <= endStart + 150) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 0 + (introFrame - (endStart + 100)) * 20, screenHeight - 50);
            }
            // The caption appears from frame 263 on, over the wipe and the next scene.
            if (introFrame > endStart + 140) {
                graphics.setColor(16777215);
                graphics.drawString("20年后......", screenWidth >> 1, 50, Graphics.HCENTER | Graphics.TOP);
            }
            // 20年后场景：新背景从下向上平移
            if (introFrame > endStart + 150 && introFrame <= endStart + 220) {
                // The background rises one pixel per frame, from y = -1 at frame 273 to y = -70 at
                // frame 342, which is where the next block holds it.
                graphics.drawImage(nowImage, 0, 0 - (introFrame - (endStart + 150)), 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 20);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            }
            // 20年后场景：停留稳定显示
            if (introFrame > endStart + 220) {
                graphics.drawImage(nowImage, 0, -70, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 20);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            }
        }
        // Story text scrolls upward in two passes
        if (tick > 2 && introFrame <= endStart + 140) {
            storyLines = wrapText(storyIntro[0], screenWidth - 20);
            graphics.setClip(0, screenHeight - 65, screenWidth, 60);
            graphics.setColor(16777215);
            for (int line = 0; line < storyLines.length; line++) {
                graphics.drawString(storyLines[line], screenWidth >> 1, screenHeight - introFrame + 22 * (line - 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The second passage restarts its scroll from the bottom at frame 262, as the first
        // passage stops.
        if (introFrame > endStart + 140) {
            storyLines = wrapText(storyIntro[1], screenWidth - 20);
            graphics.setClip(0, screenHeight - 65, screenWidth, 60);
            graphics.setColor(16777215);
            for (int line = 0; line < storyLines.length; line++) {
                graphics.drawString(storyLines[line], screenWidth >> 1, screenHeight - (introFrame - (endStart + 140)) + 22 * (line - 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
        // After frame 432 the sequence hands over to enterLevel; introFrame is static and is not
        // reset here.
        if (introFrame > endStart + 310) {
            enterLevel(false);
        }
    }

    /**
     * Draws a 50-pixel box across the screen and prints the wrapped text held in textLines,
     * starting at line topLine. Each string is drawn twice, one pixel apart, to thicken it.
     */
    private void drawTextBox(Graphics graphics, int x, int y) {
        graphics.setColor(15850399);
        graphics.fillRect(x, y, screenWidth, 50);
        drawBorderBox(graphics, x, y, screenWidth, 50);
        graphics.setColor(0);
        if (lineOffset == 0) {
            // The partly revealed line shows its first charsShown characters.
            graphics.drawString(textLines[topLine].substring(0, charsShown), x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(textLines[topLine].substring(0, charsShown), x + 10 + 1, y + 4, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(textLines[topLine], x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(textLines[topLine], x + 10 + 1, y + 4, Graphics.TOP | Graphics.LEFT);
            // Needs topLine + 1 to be a valid line; the second line is drawn 20 pixels below the
            // first.
            graphics.drawString(textLines[topLine + 1].substring(0, charsShown), x + 10, y + 4 + 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(textLines[topLine + 1].substring(0, charsShown), x + 10 + 1, y + 4 + 20, Graphics.TOP | Graphics.LEFT);
        }

        // While more text follows, a marker in the lower right alternates between moreMarkerImages[0]
        // and moreMarkerImages[1] every two ticks.
        if (hasMoreText) {
            graphics.drawImage(moreMarkerImages[(tick / 2) % 2], x + screenWidth - moreMarkerImages[0].getWidth() - 5, y + 20 + 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    /*
    * Draws every screen of the game on one canvas: paint switches on the static state code and shows
    * either a full-screen text page, the equipment shop, or the map scene. The map scene is layered
    * in a fixed order: the scrolled map buffer, the animated corner icons, the actors sorted by
    * depth, the effects, any popup, the HUD, and then the open Menu panels. Most game state is held
    * in static fields that other classes share, such as the actor and effect pools, the shop cursor,
    * player and the tick counter behind the two-frame animations. dropClosedPanels runs apart from
    * paint and drops Menu panels whose finished flag is set. paint always ends by setting frameReady
    * to 1.
    */


    public void drawCoinInfo(Graphics g) {
        // These lines are centred on x; anchor 0 falls back to TOP | LEFT.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("金币可以购买高级装备", getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("发送短信赢得游戏金币", getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
        g.drawString("每条短信换10000金币", getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
        g.drawString("资费3元，精彩不断", getWidth() / 2, 80, Graphics.HCENTER | Graphics.TOP);
        g.drawString("确定", 5, getHeight() - 20, 0);
        g.drawString("取消", getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
    }

    public void drawFeatureOpened(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("功能已经开启", getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("现在您可以更", getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
        g.drawString("好的进行游戏了", getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawSmsRecover(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);

        g.drawString("很抱歉，你挂了", getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("发送短信选择复活", getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
        g.drawString("本功能资费3元", getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
        g.drawString("确定", 5, getHeight() - 20, 0);
        g.drawString("取消", getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
    }

    public void drawEquipShop(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(49, 0, 3);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(gridShopBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        int gridX = 70;
        int gridY = 55;
        int clipWidth = 48;
        int clipHeight = 48;
        int l1 = 4;
        try {
            if (equipIcons == null) {
                // Loaded the first time the shop is drawn, then cached in the static field for
                // later frames.
                equipIcons = Image.createImage("/equipImg.png");
            }
        } catch (Exception _ex) {
        }
        g.drawImage(equipIcons, gridX, gridY, 0);
        // Limits drawing to the 48 by 48 area to the right of the equipment image.
        // drawPulsingBorder then sets its own clip around the cursor.
        g.setClip(equipIcons.getWidth() + gridX, gridY, clipWidth, clipHeight);
        g.setClip(equipIcons.getWidth() + gridX, gridY, clipWidth, clipHeight);
        drawPulsingBorder(shopCursorX, shopCursorY, l1 * 6, l1 * 6, g);
        // Resets the clip to a fixed 240 by 320 area rather than the canvas size.
        g.setClip(0, 0, 240, 320);
        // 金币回显区域
        g.setColor(255, 0, 0);
        g.setColor(255, 255, 255);
        g.drawString(itemNames[shopCursorIndex], 20, 186, 0);
        g.drawString("价格", 126, 186, 0);
        g.drawString("" + itemPrices[shopCursorIndex], 176, 186, 0);
        g.drawString("金钱：" + player.money, getWidth() / 2, 275, Graphics.HCENTER | Graphics.TOP);

        g.drawString("返回", getWidth() - charWidth * 3, 275, 0);
        // 真实数值显示区域
        descriptionLines = TextWrapper.wrap(itemDescriptions[shopCursorIndex], getWidth() - 20 * 2);
        // A balance equal to the price can buy, as the purchase itself allows.
        if (player.money >= itemPrices[shopCursorIndex]) {
            if (buyReady) {
                for (int i2 = 0; i2 < descriptionLines.length; i2++) {
                    g.drawString(descriptionLines[i2], getWidth() / 2, 214 + i2 * fontHeight, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("购买", 20, 275, 0);
                }
            } else {
                g.drawString("物品购买成功", getWidth() / 2, 214, Graphics.HCENTER | Graphics.TOP);
                g.drawString("请在属性栏查收", getWidth() / 2 - 10, 214 + fontHeight, Graphics.HCENTER | Graphics.TOP);
                g.drawString("继续", 20, 275, 0);
            }
        } else {
            g.drawString("金币", 20, 275, 0);
            g.drawString("余额不足请返回游戏", getWidth() / 2, 214, Graphics.HCENTER | Graphics.TOP);
            g.drawString("按9键进入购买金币", getWidth() / 2, 214 + fontHeight, Graphics.HCENTER | Graphics.TOP);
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
        g.drawString("怪物太强大无法战胜？", getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("发送短信直接升级", getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
        g.drawString(" 提高主角属性值", getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
        g.drawString("本功能资费3元", getWidth() / 2, 80, Graphics.HCENTER | Graphics.TOP);
        g.drawString("确定", 5, getHeight() - 20, 0);
        g.drawString("取消", getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
    }

    public void drawWeaponHint(Graphics g) {
        String line1 = "游戏中还有两种武器";
        String line2 = "发送短信获得枪和弓";
        String line3 = "资费3元，精彩不断";
        String swapPrompt = "换武器?";
        String ok = "确定";
        String cancel = "取消";
        if (hasAllWeapons) {
            if (weaponSwitched) {
                promptTimer++;
                // Centres the frame image on the screen and clips to it, so the short swap prompt
                // is drawn on top of the current scene instead of over a cleared screen.
                g.setClip(screenWidth / 2 - swapBoxImage.getWidth() / 2, screenHeight / 2 - swapBoxImage.getHeight() / 2, swapBoxImage.getWidth(), swapBoxImage.getHeight());
                g.drawImage(swapBoxImage, screenWidth / 2 - swapBoxImage.getWidth() / 2, screenHeight / 2 - swapBoxImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 0, 0);
                g.drawString(swapPrompt, screenWidth / 2 - swapBoxImage.getWidth() / 2 + 8, screenHeight / 2 - swapBoxImage.getHeight() / 2 + 4, Graphics.TOP | Graphics.LEFT);
                // promptTimer counts 1 to 11 across paints; on the eleventh it resets and clears
                // weaponSwitched, so the prompt shows for 11 frames.
                if (promptTimer > 10) {
                    promptTimer = 0;
                    weaponSwitched = false;
                }
            }
        } else {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.drawString(line1, getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
            g.drawString(line2, getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
            g.drawString(line3, getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
            g.drawString(ok, 5, getHeight() - 20, 0);
            g.drawString(cancel, getWidth() - charWidth * 2, getHeight() - fontHeight, 0);
        }
    }

    public void drawLevelCleared(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("恭喜！本关敌人已经消灭", getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("下边的游戏更精彩", getWidth() / 2, 40,Graphics.HCENTER | Graphics.TOP);
        g.drawString("发送短信继续游戏", getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
        g.drawString("本功能资费3元", getWidth() / 2, 80, Graphics.HCENTER | Graphics.TOP);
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
                drawHelpPage(g);
                break;

            case 31:
                drawSceneLoadBar(g);
                break;

            case 32:
                drawIntroAnimation(g);
                break;

            case 9:
                drawLevelLoadBar(g);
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
                        || state == 17 && equipPanel.state != 0 || state == 19 && itemPanel.state != 0 || state == 21 && missionPanel.state != 0) {
                    scrollMap();
                    paintMapBuffer(g);
                    // The four animated icons along the bottom edge each flip between frame 0 and
                    // frame 1. Index 1 is used only to measure widths for centring.
                    g.drawImage(bottomRightIcons[(tick / 2) % 2], getWidth() - 30, getHeight() - 20, 0);
                    g.drawImage(bottomLeftIcons[(tick / 2) % 2], 8, getHeight() - 20, 0);
                    g.drawImage(rightOfCenterIcons[(tick / 2) % 2], (getWidth() - rightOfCenterIcons[1].getWidth()) / 2 + 25, getHeight() - 22, 0);
                    g.drawImage(leftOfCenterIcons[(tick / 2) % 2], (getWidth() - leftOfCenterIcons[1].getWidth()) / 2 - 25, getHeight() - 22, 0);
                    g.drawImage(centerIcons[(tick / 2) % 2], (getWidth() - centerIcons[1].getWidth()) / 2, getHeight() - 22, 0);
                    int visibleCount = 0;
                    // Both arrays are sized for every actor, but only the first visibleCount
                    // entries are filled, one per actor that isOnScreen accepts.
                    int drawOrder[] = new int[actorCount];
                    int sortKeys[] = new int[actorCount];
                    for (int actorIndex = 0; actorIndex < sortKeys.length; actorIndex++) {
                        if (isOnScreen(actors[actorIndex])) {
                            // The sort key is the actor's bottom edge, posY + frameH.
                            sortKeys[visibleCount] = actors[actorIndex].posY + actors[actorIndex].frameH;
                            drawOrder[visibleCount] = actorIndex;
                            visibleCount++;
                        }
                    }

                    // 按纵坐标排序，由远及近绘制
                    for (int o = 0; o < visibleCount; o++) {
                        for (int k2 = o + 1; k2 < visibleCount; k2++) {
                            // An exchange sort in ascending order of bottom edge. For example,
                            // keys 120, 80, 100 become 80, 100, 120, so actors lower on screen are
                            // drawn later and cover those behind them.
                            if (sortKeys[o] > sortKeys[k2]) {
                                int swapKey = sortKeys[o];
                                sortKeys[o] = sortKeys[k2];
                                sortKeys[k2] = swapKey;
                                int actorIndex = drawOrder[o];
                                drawOrder[o] = drawOrder[k2];
                                drawOrder[k2] = actorIndex;
                            }
                        }
                    }

                    for (int q = 0; q < visibleCount; q++) {
                        actors[drawOrder[q]].draw(g, cameraX, cameraY);
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xff0000);
                // Effects are drawn after the actors, so they always appear above them.
                for (int j = 0; j < effectCount; j++) {
                    if (effects[j] != null) {
                        effects[j].draw(g, cameraX, cameraY);
                    }
                }

                if (state == 11)
                    drawPauseMenu(g, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2);
                else if (state == 13 || state == 30) {
                    // For the first 20 ticks, a red screen with a bordered popup shows either the
                    // defeat or the mission-complete message.
                    if (tick <= 20) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(255, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        drawBorderImage(g, boxBorderImage, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                        g.setColor(0xffffff);
                        g.setClip((screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                        String message = "";
                        if (state == 13) {
                            message = "战斗失败";
                        } else {
                            message = "任务完成！";
                        }
                        g.drawString(message, (screenWidth - boxWidth) / 2 + 2, (screenHeight - boxHeight) / 2 + 2, Graphics.TOP | Graphics.LEFT);
                    }

                    // From tick 20 onwards, the bag arrays are replaced with new zeroed ones (4,
                    // 36, 36 and 12 bytes), the level is cleared and scene 31 is set. The break
                    // then leaves the outer switch, so neither the HUD nor the panels are drawn on
                    // this frame.
                    if (tick >= 20) {
                        equipped = new byte[4];
                        equipBag = new byte[36];
                        itemBag = new byte[36];
                        savedFlags = new byte[12];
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
                        dialogMenu.advance();
                        dialogMenu.paint(g);
                        dialogMenu.activate();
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
                        // painted in a fixed order, so shopPanel is painted last and ends up on
                        // top.
                        if (tabMenu != null) {
                            tabMenu.advance();
                            tabMenu.paint(g);
                        }
                        if (statusPanel != null) {
                            statusPanel.advance();
                            statusPanel.paint(g);
                        }
                        if (equipPanel != null) {
                            equipPanel.advance();
                            equipPanel.paint(g);
                        }
                        if (itemPanel != null) {
                            itemPanel.advance();
                            itemPanel.paint(g);
                        }
                        if (missionPanel != null) {
                            missionPanel.advance();
                            missionPanel.paint(g);
                        }
                        if (shopPanel != null) {
                            shopPanel.advance();
                            shopPanel.paint(g);
                        }
                        if (state == 18 || state == 20 || state == 24 || state == 25) {
                            // pageLines is shown as a centred list popup, using boxWidth by
                            // boxHeight as its size.
                            drawListPanel(g, pageLines, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                        }
                        if (state == 26 || state == 27 || state == 28 || state == 29) {
                            int boxX = (screenWidth - boxWidth) / 2;
                            int boxY = (screenHeight - boxHeight) / 2;
                            drawBorderImage(g, boxBorderImage, boxX, boxY, boxWidth, boxHeight);
                            g.setColor(0xffffff);
                            g.setClip(boxX + 4, boxY + 4, boxWidth, boxHeight);
                            if (state == 26) {
                                g.drawString("金钱不够！", boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
                            } else if (state == 27) {
                                g.drawString("等级不够！", boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
                            } else if (state == 28) {
                                g.drawString("箱子已满！", boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
                            } else if (state == 29) {
                                // Saving happens inside paint, right after the message is drawn.
                                // Setting state to 6 straight away means saveRole runs only once.
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.drawString("正在保存数据...", boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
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
    public void dropClosedPanels() {
        switch (state) {
            default:
                break;

            case 6:
                if (tabMenu != null && tabMenu.finished) {
                    tabMenu = null;
                }
                if (dialogMenu != null && dialogMenu.finished) {
                    // The spare value of the closed main menu chooses the area: 10 enters area 0
                    // and 15 enters area 1, while any other value only closes the menu.
                    if (dialogMenu.tag == 10) {
                        openShop(0);
                    } else if (dialogMenu.tag == 15) {
                        openShop(1);
                    }
                    dialogMenu = null;
                    // Resets the selection index to -1 together with dropping the menu.
                    nearbyActorId = -1;
                }
                if (shopPanel != null && shopPanel.finished) {
                    shopPanel = null;
                    // Closing the back panel also resets shopType to 0.
                    shopType = 0;
                }
                break;

            // In state 15 only the attack, defence and inner panels are released.
            case 15:
                if (equipPanel != null && equipPanel.finished) {
                    equipPanel = null;
                }
                if (itemPanel != null && itemPanel.finished) {
                    itemPanel = null;
                }
                if (missionPanel != null && missionPanel.finished) {
                    missionPanel = null;
                }
                break;
        }
    }


    //绘制血量
    public void drawHud(Graphics g) {
        int x = 11;
        int y = 7;
        int hpBarWidth = 67;
        int hpBarHeight = 9;

        g.setClip(x, y, hpBarWidth, hpBarHeight);
        g.setColor(0x0);
        g.fillRect(x, y, hpBarWidth, hpBarHeight);
        // Clips the red fill to the share of health left. For example, hp 50 of maxHp 100 gives 50
        // * 67 / 100 = 33 pixels of the 67-pixel bar.
        g.setClip(x, y, player.hp * hpBarWidth / player.maxHp, hpBarHeight);
        g.setColor(0xff0000);
        g.fillRect(x, y, hpBarWidth, hpBarHeight);

        int expBarWidth = 64;
        int expBarHeight = 3;
        int expBarX = 8;
        int expBarY = 19;
        g.setClip(expBarX, expBarY, expBarWidth, expBarHeight);
        g.setColor(0x000000);
        g.fillRect(expBarX, expBarY, expBarWidth, expBarHeight);
        // The second bar is scaled against 40, so exp - prevExp = 40 fills all 64 pixels,
        // and 20 fills 32 pixels.
        g.setClip(expBarX, expBarY, (player.exp - player.prevExp) * expBarWidth / 40, expBarHeight);
        g.setColor(0xCAC67C);
        g.fillRect(expBarX, expBarY, expBarWidth, expBarHeight);

        g.setClip(0, 0, hudCorners[0].getWidth(), hudCorners[0].getHeight());
        g.drawImage(hudCorners[0], 0, 0, 0);
        g.setClip(screenWidth - hudCorners[1].getWidth(), 0, hudCorners[1].getWidth(), hudCorners[1].getHeight());
        g.drawImage(hudCorners[1], screenWidth - hudCorners[1].getWidth(), 0, 0);
        g.setClip(screenWidth - hudCorners[1].getWidth() + 6, 6, weaponIcons.getWidth(), weaponIcons.getHeight() / 3);
        // weaponIcons holds three stacked frames of equal height. The clip shows a single frame, and
        // Actor.variant shifts the image up by variant thirds, so variant 0 to 2 selects which
        // frame appears.
        g.drawImage(weaponIcons, screenWidth - hudCorners[1].getWidth() + 6, 6 - Actor.variant * weaponIcons.getHeight() / 3, 0);
    }

    /*
    * Implements a tile-map game screen on a MIDP Canvas, with most of its state held in static fields
    * that all instances share. Walking runs through walkPlayer, which checks exit tiles against
    * exitTiles and then asks canMove to probe the map and nearby actors before movePlayer chooses
    * between scrolling the camera and moving the player on screen. A room change goes through
    * clearLevel, which drops the actors, effects, images and maps, and then enterLevel, so the map
    * arrays are only usable between those two calls. The remaining methods draw the nine-slice menu
    * border and the framed panel, and set the message flags read by the game loop.
    */

    public int checkIndex;
    /**
     * Tile index from the previous walk step, so an exit tile fires only once on the step that
     * enters it and not again while the player stays on it.
     */
    public int lastTile;
    
    /**
     * Draws the border 5 pixels outside the area, then clips text to the boxWidth by boxHeight
     * rectangle at (x, y); those two statics serve as the menu's width and height here.
     */
    public void drawPauseMenu(final Graphics g, final int x, final int y) {
        drawBorderImage(g, Game.boxBorderImage, x - 5, y - 5, Game.boxWidth + 10, Game.boxHeight + 10);
        g.setClip(x, y, Game.boxWidth, Game.boxHeight);
        for (int i = 0; i < Game.menuOptions.length; ++i) {
            g.setColor(16777215);
            String label = Game.menuOptions[i];
            // Option 1 gets the current on/off label appended, except when deviceProfile is 3.
            if (Game.deviceProfile != 3 && i == 1) {
                label = new StringBuffer().append(Game.menuOptions[i]).append(Game.onOffLabels[Game.soundSetting]).toString();
            }
            // The row whose index equals menuRow is the highlighted one and is drawn with
            // drawOutlinedString; rows are fontHeight apart, starting 5 pixels below y with anchor
            // 20 (TOP|LEFT).
            if (i == this.menuRow) {
                drawOutlinedString(g, label, x + 4, y + 5 + i * Game.fontHeight, 13434624, 4866324, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawString(label, x + 4, y + 5 + i * Game.fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Makes up to steps single steps in direction and stops early only when an exit tile triggers
     * a room change. nearbyActorId is cleared first so that only a collision found in this call is
     * reported.
     */
    public void walkPlayer(final int direction, final int steps) {
        Game.player.turn(direction);
        this.nearbyActorId = -1;
        for (int i = 0; i < steps; ++i) {
            // tile index under the centre of the player's collision box
            final int tile = (Game.player.posY + Game.player.boxY + Game.player.boxH / 2) / this.cellHeight * this.mapCols + (Game.player.posX + Game.player.boxX + Game.player.boxW / 2) / this.cellWidth;
            int onExit = 0;
            int exitSide = -1;
            for (int j = 0; j < this.exitTiles.length; ++j) {
                for (int k = 0; k < this.exitTiles[j].length; ++k) {
                    if (tile == this.exitTiles[j][k]) {
                        onExit = 1;
                        exitSide = j;
                        // The break leaves only the inner loop, so when an index appears in more
                        // than one row, the last matching row sets exitSide.
                        break;
                    }
                }
            }
            if (onExit != 0 && this.lastTile != tile) {
                // With roomCleared set, the exit changes room at once; otherwise missionEvent 3 is
                // left for the game loop.
                if (this.roomCleared) {
                    (this.startTile = new int[2])[0] = this.arrivalTiles[this.currentRoom * 4 + exitSide][0];
                    this.startTile[1] = this.arrivalTiles[this.currentRoom * 4 + exitSide][1];
                    this.startDirection = this.arrivalDirections[this.currentRoom * 2 + exitSide];
                    // startTile and startDirection are read with the old currentRoom, so they must be
                    // taken before this line replaces it.
                    this.currentRoom = this.roomTransitions[this.currentRoom][exitSide];
                    this.clearLevel(false);
                    this.enterLevel(false);
                    // The level was just rebuilt, so the rest of the loop, which would use the old
                    // position and maps, is skipped.
                    return;
                }
                Game.missionEvent = 3;
            }
            this.lastTile = tile;
            // The player moves only when nothing blocks the way and neither isBlocking nor
            // isCharging is set; a blocked step still counts toward steps.
            if (this.canMove(Game.player) && !this.isBlocking && !this.isCharging) {
                this.movePlayer(direction);
            }
        }
    }
    
    /**
     * Tests the actor's position one moveStep ahead without changing it. It fails on the map
     * bounds, then on nine points of the moved collision box (the four corners, the four edge
     * midpoints and the centre) checked with isWalkable, and then on nearby actors. The side flags
     * blockedByMap, blockedByHero, checkIndex and nearbyActorId tell the caller why the move failed.
     */
    public boolean canMove(final Actor actor) {
        this.checkIndex = -1;
        this.blockedByMap = false;
        this.blockedByHero = false;
        int n = 0;
        int boxLeft = actor.posX + actor.boxX;
        int boxTop = actor.posY + actor.boxY;
        int posX = actor.posX;
        int posY = actor.posY;
        switch (actor.direction) {
            case 1: {
                boxTop -= actor.moveStep;
                posY -= actor.moveStep;
                break;
            }
            case 2: {
                boxTop += actor.moveStep;
                posY += actor.moveStep;
                break;
            }
            case 3: {
                boxLeft -= actor.moveStep;
                posX -= actor.moveStep;
                break;
            }
            case 4: {
                boxLeft += actor.moveStep;
                posX += actor.moveStep;
                break;
            }
        }
        // The bounds test uses the full frame size, not the collision box, and the far edge is
        // exclusive; for example, with 20 columns of 16 pixels a 24-wide frame can reach posX 295
        // but not 296.
        if (posX < 0 || posY < 0 || posX + actor.frameW >= this.mapCols * this.cellWidth || posY + actor.frameH >= this.mapRows * this.cellHeight) {
            if (actor.slot == 0) {
                this.nearbyActorId = -1;
            }
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((boxLeft + actor.boxW / 2) / this.cellWidth, boxTop / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((boxLeft + actor.boxW / 2) / this.cellWidth, (boxTop + actor.boxH) / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable(boxLeft / this.cellWidth, (boxTop + actor.boxH / 2) / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((boxLeft + actor.boxW) / this.cellWidth, (boxTop + actor.boxH / 2) / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable(boxLeft / this.cellWidth, boxTop / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((boxLeft + actor.boxW) / this.cellWidth, boxTop / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((boxLeft + actor.boxW) / this.cellWidth, (boxTop + actor.boxH) / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable(boxLeft / this.cellWidth, (boxTop + actor.boxH) / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((boxLeft + actor.boxW / 2) / this.cellWidth, (boxTop + actor.boxH / 2) / this.cellHeight)) {
            this.blockedByMap = true;
            return false;
        }
        // Only visible actors within 4 cells on both axes are probed, which keeps the test to
        // those close enough to touch.
        int free = 1;
        for (int i = 0; i < Game.actorCount; ++i) {
            if (this.isOnScreen(Game.actors[i])) {
                final int dx = Math.abs(Game.actors[i].posX - actor.posX) / this.cellWidth;
                final int dy = Math.abs(Game.actors[i].posY - actor.posY) / this.cellHeight;
                if (Game.actors[i].slot != actor.slot && dx < 4 && dy < 4) {
                    // probe points on and inside the moved collision box against the nearby actor
                    if (Game.actors[i].contains(boxLeft + actor.boxW / 4, boxTop)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + 3 * actor.boxW / 4, boxTop)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW / 4, boxTop + actor.boxH)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + 3 * actor.boxW / 4, boxTop + actor.boxH)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft, boxTop)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW, boxTop)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft, boxTop + actor.boxH)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW, boxTop + actor.boxH)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW / 2, boxTop + actor.boxH / 2)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft, boxTop + actor.boxH / 2)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW, boxTop + actor.boxH / 2)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW / 2, boxTop)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW / 2, boxTop + actor.boxH)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW, boxTop + actor.boxH / 4)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft, boxTop + actor.boxH / 4)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft + actor.boxW, boxTop + 3 * actor.boxH / 4)) {
                        free = 0;
                    }
                    else if (Game.actors[i].contains(boxLeft, boxTop + 3 * actor.boxH / 4)) {
                        free = 0;
                    }
                    if (free == 0) {
                        // A kind 1 mover records the living actor it hit; any other kind that hits
                        // actor index 0 while alive sets blockedByHero and records its own slot.
                        if (actor.kind == 1 && Game.actors[i].hp > 0) {
                            this.nearbyActorId = Game.actors[i].slot;
                        }
                        else if (actor.kind != 1 && i == 0 && actor.hp > 0) {
                            this.blockedByHero = true;
                            this.nearbyActorId = actor.slot;
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Passes directions 1 to 4 straight to setDirection and ignores any other value.
     */
    public void setActorDirection(final Actor actor, final byte direction) {
        switch (direction) {
            case 1: {
                actor.setDirection(1);
                break;
            }
            case 2: {
                actor.setDirection(2);
                break;
            }
            case 3: {
                actor.setDirection(3);
                break;
            }
            case 4: {
                actor.setDirection(4);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Advances the actor's tick on every call, but moves it one moveStep only while it is active;
     * there is no map or collision test here, since canMove does that.
     */
    public void advanceActor(final Actor actor) {
        if (actor == null) {
            return;
        }
        ++actor.tick;
        if (actor.active) {
            switch (actor.direction) {
                case 1: {
                    actor.posY -= actor.moveStep;
                    break;
                }
                case 2: {
                    actor.posY += actor.moveStep;
                    break;
                }
                case 3: {
                    actor.posX -= actor.moveStep;
                    break;
                }
                case 4: {
                    actor.posX += actor.moveStep;
                    break;
                }
            }
        }
    }
    
    /**
     * Returns false for coordinates outside the map, so the edge probes in canMove count off-map
     * cells as walls instead of raising an index error.
     */
    public boolean isWalkable(final int col, final int row) {
        return col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && this.mapTiles[col][row] > 0 && this.blockMap[col][row] >= 0;
    }
    
    public boolean isOnScreen(final Actor actor) {
        // Tests whether the frame rectangle overlaps the view, with strict edges; null or dead
        // actors always count as off screen.
        return actor != null && !actor.dead && actor.posX + actor.frameW > Math.abs(this.cameraX) && actor.posY + actor.frameH > Math.abs(this.cameraY) && actor.posX < Math.abs(this.cameraX) + Game.screenWidth && actor.posY < Math.abs(this.cameraY) + Game.screenHeight;
    }
    
    /**
     * Compares the centre of the player's travelX/travelY frame with the screen centre along the
     * axis of direction; directions other than 1 to 4 return true.
     */
    public boolean isPlayerPastCenter(final int direction) {
        final int centerX = Game.player.travelX + Game.player.frameW / 2;
        final int centerY = Game.player.travelY + Game.player.frameH / 2;
        final int screenCenterX = Game.screenWidth / 2;
        final int screenCenterY = Game.screenHeight / 2;
        if (direction == 3) {
            return centerX >= screenCenterX;
        }
        if (direction == 4) {
            return centerX <= screenCenterX;
        }
        if (direction == 1) {
            return centerY >= screenCenterY;
        }
        if (direction == 2) {
            return centerY <= screenCenterY;
        }
        return true;
    }
    
    /**
     * Linear search by slot that returns the first match; it returns null for negative ids or when
     * nothing matches.
     */
    public Actor findActorById(final int id) {
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].slot == id) {
                return Game.actors[i];
            }
        }
        return null;
    }
    
    /**
     * Moves the camera by distance in direction and reports whether it moved. For direction 1 the test
     * reduces to cameraY > screenHeight - mapHeight; for example, with a 220-pixel screen and 20
     * rows of 16 pixels, cameraY can fall only while it is above -100. Directions 2 and 4 move the
     * camera only while its offset is below 0, and unknown directions return true without moving
     * it.
     */
    public boolean scrollCamera(final int direction, final int distance) {
        switch (direction) {
            case 1: {
                if (this.cameraY - distance > Game.screenHeight - this.mapRows * this.cellHeight - distance) {
                    this.cameraY -= distance;
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.cameraY < 0) {
                    this.cameraY = this.cameraY + distance;
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.cameraX - distance > Game.screenWidth - this.mapCols * this.cellWidth - distance) {
                    this.cameraX -= distance;
                    return true;
                }
                return false;
            }
            case 4: {
                if (this.cameraX < 0) {
                    this.cameraX = this.cameraX + distance;
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Scrolls the world when the player has passed the screen centre and the camera can still
     * move; otherwise the player walks inside the screen rectangle.
     */
    public void movePlayer(final int direction) {
        if (this.isPlayerPastCenter(direction)) {
            if (this.scrollCamera(direction, Game.player.moveStep)) {
                Game.player.moveByDir(direction);
            }
            else {
                Game.player.moveWithin(direction, 0, 0, Game.screenWidth, Game.screenHeight);
            }
        }
        else {
            Game.player.moveWithin(direction, 0, 0, Game.screenWidth, Game.screenHeight);
        }
    }
    
    /**
     * Places the player by replaying steps from the top-left corner, so the camera ends up
     * scrolled just as if the player had walked there. It needs a positive moveStep, or the loops
     * never end. Example: tile column 2, 16-pixel cells, a 12-wide frame and step 4 give a target
     * of 34, reached after 9 calls (36 pixels).
     */
    public void centerOnTile(final int col, final int row) {
        this.cameraX = (this.cameraY = 0);
        Game.player.reset();
        for (int i = 0; i < col * this.cellWidth + (this.cellWidth - Game.player.frameW) / 2; i += Game.player.moveStep) {
            this.movePlayer(3);
        }
        for (int j = 0; j < row * this.cellHeight - Game.player.frameH + this.cellHeight / 2; j += Game.player.moveStep) {
            this.movePlayer(1);
        }
    }
    
    /**
     * With dropPlayer true the player is dropped as well; with false it is kept across a room change. The
     * map arrays are null afterwards, so isWalkable and canMove cannot be used until the next
     * level is loaded.
     */
    public void clearLevel(final boolean dropPlayer) {
        if (dropPlayer) {
            Game.player = null;
        }
        // Only the slots below the counts are cleared, which covers every entry that spawnActor
        // filled.
        for (int i = 0; i < Game.actorCount; ++i) {
            Game.actors[i] = null;
        }
        for (int j = 0; j < Game.effectCount; ++j) {
            Game.effects[j] = null;
        }
        Game.actorCount = 0;
        Game.effectCount = 0;
        Game.statDigitsImage = null;
        Game.damageDigitsImage = null;
        Game.panelFrameImages = null;
        Game.equipIcons = null;
        this.mapImagePath = null;
        this.tileSheet = null;
        Game.hudCorners = null;
        Game.moreMarkerImages = null;
        Game.bottomRightIcons = null;
        Game.bottomLeftIcons = null;
        Game.rightOfCenterIcons = null;
        Game.leftOfCenterIcons = null;
        Game.centerIcons = null;
        Game.swapBoxImage = null;
        this.mapBuffer = null;
        this.scratchImage = null;
        Game.roleImage = null;
        Game.tabBarImages = null;
        Game.tabCursorImage = null;
        clearImageCache();
        clearPakCache();
        this.blockMap = null;
        this.mapTiles = null;
        Game.iconSheet = null;
        Game.itemIcons = null;
        Game.boxImages = null;
        Game.boxIndexImages = null;
        Game.boxBorderImage = null;
        // Requests a collection so the released images can be reclaimed before the next level
        // loads.
        System.gc();
    }
    
    /**
     * Creates an actor of typeId facing direction on tile (col, row). It is centred across the
     * cell, with the frame bottom at the cell's vertical middle; for example, with 16x16 cells and a 12x24 frame
     * on tile (2, 3), posX = 32+2 = 34 and posY = 48-24+8 = 32.
     */
    public Actor spawnActor(final int typeId, final int direction, final int col, final int row) {
        ++this.spawnCount;
        final Actor actor = new Actor(typeId, this.spawnCount);
        actor.setDirection(direction);
        actor.posX = col * this.cellWidth + (this.cellWidth - actor.frameW) / 2;
        actor.posY = row * this.cellHeight - actor.frameH + this.cellHeight / 2;
        Game.actors[Game.actorCount++] = actor;
        return actor;
    }
    
    /**
     * Blocks input until hideMessage is called; tick is reset so the message display starts
     * counting from 0.
     */
    public void showMessage(final String message) {
        Game.inputLocked = true;
        Game.tick = 0;
        this.message = message;
        Game.inputEnabled = false;
    }
    
    public void hideMessage() {
        Game.state = 6;
        Game.inputEnabled = true;
        Game.inputLocked = false;
    }
    
    // nine-slice border: the image is split into a 3x3 grid of tiles
    public static void drawBorderImage(final Graphics g, final Image image, final int x, final int y, final int width, final int height) {
        g.setClip(x, y, width, height);
        g.setColor(7093770);
        g.fillRect(x, y, width, height);
        // Each tile is one third of the image; for example, a 24x24 image gives 8x8 tiles.
        final int tileW = image.getWidth() / 3;
        final int tileH = image.getHeight() / 3;
        // Edge tiles start after the corner, and the count rounds up: a 60-pixel width with
        // 8-pixel tiles draws (60-16)/8+1 = 6 tiles. The overlap with the right corner is painted
        // over later, because corners are drawn last.
        for (int i = 0; i < (width - 2 * tileW) / tileW + 1; ++i) {
            g.setClip(x + tileW + tileW * i, y, tileW, tileH);
            // Shifting the image left by one tile puts its middle column inside the clip; the
            // bottom edge is also shifted up two tiles to show the bottom row.
            g.drawImage(image, x + tileW + tileW * i - tileW, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + tileW + tileW * i, y + height - tileH, tileW, tileH);
            g.drawImage(image, x + tileW + tileW * i - tileW, y + height - tileH - 2 * tileH, Graphics.TOP | Graphics.LEFT);
        }
        for (int j = 0; j < (height - 2 * tileH) / tileH + 1; ++j) {
            g.setClip(x, y + tileH + tileH * j, tileW, tileH);
            g.drawImage(image, x, y + tileH + tileH * j - tileH, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + width - tileW, y + tileH + tileH * j, tileW, tileH);
            g.drawImage(image, x + width - tileW - 2 * tileW, y + tileH + tileH * j - tileH, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is left set to the last corner, so callers must set their own clip afterwards,
        // as drawPauseMenu does.
        g.setClip(x, y, tileW, tileH);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - tileW, y, tileW, tileH);
        g.drawImage(image, x + width - tileW - tileW * 2, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + height - tileH, tileW, tileH);
        g.drawImage(image, x, y + height - tileH - 2 * tileH, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - tileW, y + height - tileH, tileW, tileH);
        g.drawImage(image, x + width - tileW - 2 * tileW, y + height - tileH - 2 * tileH, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * images[1] supplies the top and bottom strips from its upper and lower halves, images[2] the
     * side strips from its left and right halves, and images[0] the four corners from its
     * quadrants. All of these are drawn over a filled background, before the interior.
     */
    public void drawPanel(final Graphics graphics, final Image[] images, final int x, final int y, final int width, final int height) {
        graphics.setColor(9207079);
        graphics.fillRect(x, y, width, height);
        final int stripW = images[1].getWidth();
        final int stripH = images[1].getHeight() / 2;
        // Integer division drops any remainder narrower than one strip, so that gap shows only the
        // fill colour unless a corner covers it.
        for (int i = 0; i < width / stripW; ++i) {
            graphics.setClip(x + i * stripW, y, stripW, stripH);
            graphics.drawImage(images[1], x + i * stripW, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x + i * stripW, y + height - stripH, stripW, stripH);
            graphics.drawImage(images[1], x + i * stripW, y + height - stripH * 2, Graphics.TOP | Graphics.LEFT);
        }
        final int sideW = images[1].getWidth() / 2;
        final int sideH = images[1].getHeight() / 2;
        for (int j = 0; j < height / sideH; ++j) {
            graphics.setClip(x, y + j * sideH, sideW, sideH);
            graphics.drawImage(images[2], x, y + j * sideH, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x + width - sideW, y + j * sideH, sideW, sideH);
            graphics.drawImage(images[2], x + width - sideW - sideW, y + j * sideH, Graphics.TOP | Graphics.LEFT);
        }
        final int cornerW = images[0].getWidth() / 2;
        final int cornerH = images[0].getHeight() / 2;
        graphics.setClip(x, y, cornerW, cornerH);
        graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + width - cornerW, y, cornerW, cornerH);
        graphics.drawImage(images[0], x + width - cornerW - cornerW, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, y + height - cornerH, cornerW, cornerH);
        graphics.drawImage(images[0], x, y + height - cornerH - cornerH, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + width - cornerW, y + height - cornerH, cornerW, cornerH);
        graphics.drawImage(images[0], x + width - cornerW - cornerW, y + height - cornerH - cornerH, Graphics.TOP | Graphics.LEFT);
        this.drawPanelInterior(graphics, x, y, width, height);
        // Resets the clip to a fixed 176x220 area, no matter what size the canvas is.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16777215);
        // The label is drawn only while the panel's top is below -20. Each label is drawn twice:
        // once in the first colour offset by one pixel as a shadow, then in the second colour at
        // the spot itself.
        if (y > -20) {
            graphics.setClip(0, 0, 176, 220);
            // deviceProfile 1 puts the label at the bottom-left; every other profile puts it 44
            // pixels in from the right edge.
            if (Game.deviceProfile == 1) {
                graphics.setColor(0);
                graphics.drawString("\u8fd4\u56de", 1, this.getHeight() - 22 + 1, 0);
                graphics.setColor(13434624);
                graphics.drawString("\u8fd4\u56de", 0, this.getHeight() - 22, 0);
            }
            else {
                graphics.setColor(0);
                graphics.drawString("\u8fd4\u56de", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
                graphics.setColor(13434624);
                graphics.drawString("\u8fd4\u56de", this.getWidth() - 44, this.getHeight() - 22, 0);
            }
        }
    }

    /*
    * Draws the game's menu screens on a MIDP canvas and hands out kill rewards. The static state
    * value chooses the layout: drawPanelInterior draws the status sheet, equipment slots, the 3x3
    * bag, the mission text or the two-grid shop, and drawListPanel draws a scrolling text panel and the item detail
    * popup with its two buttons. Shared static cursors pick the highlighted cell, and the item arrays
    * hold 1-based sprite numbers where 0 means empty. tick drives every blink and scroll. rollReward
    * feeds experience, money and items into player, and addEffect keeps the effects pool.
    */


	// 大端序读取4字节整数
	public static int bytesToInt(byte[] ia) {
		// Needs at least four bytes. Only the first byte is left unmasked, so its sign carries
		// into the result: {1,2,3,4} gives 0x01020304, and a first byte of 0xFF gives a negative
		// int.
		return (ia[0] << 24) | ((ia[1] & 255) << 16) | ((ia[2] & 255) << 8) | ia[3] & 255;
	}

	public void drawPanelInterior(Graphics g, int x1, int y1, int x2, int y2) {

		switch (state) {
		case 16:
			g.setClip(0, 0, screenWidth, screenHeight);
			// Portrait is centred vertically, then raised 10 px, with the name drawn just below
			// it.
			g.drawImage(roleImage, x1 + 10, y1 + (screenHeight - roleImage.getHeight()) / 2 - 10,
					Graphics.TOP | Graphics.LEFT);

			g.setColor(256 * 256 * 0xFF + 256 * 0xB4);
			g.drawString("罗宾", x1 + 15, y1 + (screenHeight + roleImage.getHeight()) / 2 - 10, 0);
			g.setColor(256 * 256 * 0xFF + 256 * 0xEA);
			for (int i = 0; i < 6; i++) {
				g.drawString(statNames[i], x1 + 18 + roleImage.getWidth(), 20 * i + y1 + 20, 0);
			}
			// drawDigits gets the digit strip and one eleventh of its width as the cell width.
			int digitWidth = statDigitsImage.getWidth() / 11;
			// Values sit 3 px below the matching statNames rows, 20 px apart, so the order of
			// these calls must follow statNames.
			drawDigits(g, "" + player.money, statDigitsImage, x1 + 22 + roleImage.getWidth() + 30 + 20, y1 + 20 + 3,
					digitWidth);

			drawDigits(g, "" + player.level, statDigitsImage, x1 + 22 + roleImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20, digitWidth);

			drawDigits(g, "" + player.exp, statDigitsImage, x1 + 22 + roleImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20 * 2, digitWidth);
			drawDigits(g, "" + player.hp + "/" + player.maxHp, statDigitsImage, x1 + 22 + roleImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20 * 3, digitWidth);

			drawDigits(g, "" + player.attack, statDigitsImage, x1 + 22 + roleImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20 * 4, digitWidth);

			drawDigits(g, "" + player.defense, statDigitsImage, x1 + 22 + roleImage.getWidth() + 30 + 20,
					y1 + 20 + 3 + 20 * 5, digitWidth);
			break;
		case 17:
		case 18:
		case 27:
			// equipIcons is a sheet of 24x24 icons, and equipIconsPerRow is the number of icons per row.
			int equipIconsPerRow = equipIcons.getWidth() / 24;
			int j = 0;
			for (j = 0; j < slotXs.length; j++) {
				int x = x1 + slotXs[j];
				int y = y1 + slotYs[j];
				g.setClip(x, y, boxImages[0].getWidth(), boxImages[0].getWidth());
				g.drawImage(boxImages[0], x, y, Graphics.LEFT | Graphics.TOP);

				// 光标闪烁
				if (tick / 2 % 2 == 0 && state == 17) {
					// Below 4, equipCursor is an equipment slot; otherwise the cursor is in the bag
					// row, mapped as bagCursor - bagScroll + 4, e.g. bagCursor 5, bagScroll 4
					// gives slot 5.
					if (equipCursor < 4 && j == equipCursor) {
						g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
					} else if (equipCursor >= 4 && j == bagCursor - bagScroll + 4) {
						g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
					}
				}

				int v = 0;
				if ((j < 4 && equipped[j] >= 1) || (j >= 4 && equipWindow[j - 4] >= 1)) {

					if (j < 4 && equipped[j] >= 1) {
						v = equipped[j];
					} else {
						v = equipWindow[j - 4];
					}
					// Centres the icon in the box. Shifting the sheet by 24 per column/row inside
					// a 24x24 clip shows icon v-1: with equipIconsPerRow 8 and v 10, the sheet moves 24 px
					// left and 24 px up.
					int iconX = x + (boxImages[0].getWidth() - 24) / 2;
					int iconY = y + (boxImages[0].getHeight() - 24) / 2;
					g.setClip(iconX, iconY, 24, 24);
					g.drawImage(equipIcons, iconX - 24 * ((v - 1) % equipIconsPerRow), iconY - 24 * ((v - 1) / equipIconsPerRow), Graphics.LEFT
							| Graphics.TOP);
				}
			}

			g.setClip(x1 + slotLabelX, y1 + slotLabelY, 50, 30);
			// The index is clamped to the last name, so any bag slot (equipCursor >= 4) shows
			// equipSlotNames[4].
			drawOutlinedString(
					g,
					equipSlotNames[equipCursor > (equipSlotNames.length - 1) ? (equipSlotNames.length - 1) : equipCursor], x1
							+ slotLabelX, y1 + slotLabelY, 256 * 256 * 0xCC + 256 * 0xFF, 256 * 256 * 0x4A + 256 * 0x41
							+ 0x14, Graphics.LEFT | Graphics.TOP);
			break;
		case 19:
		case 20:
			int itemIconsPerRow = iconSheet.getWidth() / 24;
			g.setClip(0, 0, screenWidth, screenHeight);
			int cols = 3;
			int gridRows = 3;
			// 3x3 grid centred horizontally, starting 60 px below y1.
			int skipX = (screenWidth - cols * boxImages[0].getWidth()) / 2;
			for (int i = 0; i < cols * gridRows; i++) {
				int x = x1 + skipX + boxImages[0].getWidth() * ((i) % cols);
				int y = y1 + 60 + boxImages[0].getHeight() * ((i) / cols);
				g.setClip(x, y, boxImages[0].getWidth(), boxImages[0].getHeight());
				g.drawImage(boxImages[0], x, y, Graphics.LEFT | Graphics.TOP);

				// bagIndex - bagRow * 3 turns the absolute cursor into a visible cell, e.g.
				// bagIndex 7, bagRow 1 gives cell 4. Only state 19 blinks; state 20 redraws the
				// grid under the popup.
				if (state == 19 && bagIndex - bagRow * cols == i && tick / 2 % 2 == 0) {
					g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
				}

				// Only itemWindow[0..8] is read here, 0 meaning an empty cell.
				if (itemWindow[i] >= 1) {
					int iconX = x + (boxImages[0].getWidth() - 24) / 2;
					int iconY = y + (boxImages[0].getHeight() - 24) / 2;
					g.setClip(iconX, iconY, 24, 24);
					g.drawImage(iconSheet, iconX - 24 * ((itemWindow[i] - 1) % itemIconsPerRow), iconY - 24 * ((itemWindow[i] - 1) / itemIconsPerRow),
							Graphics.LEFT | Graphics.TOP);
				}
			}

			break;
		case 21:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(256 * 256 * 0xCC + 256 * 0xFF);
			// Lines are centred and start 20 px above mid-height, and only when y1 is not
			// negative.
			if (y1 >= 0) {
				for (int i = 0; i < pageLines.length; i++) {
					g.drawString(pageLines[i], screenWidth >> 1, ((screenHeight >> 1) - 20) + i * 20, Graphics.HCENTER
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
			int boxW = boxImages[0].getWidth();
			int boxH = boxImages[0].getHeight();
			itemIconsPerRow = iconSheet.getWidth() / 24;

			j = 0;
			int x, y, iconX, iconY;
			int itemId = 0;
			byte titleIndex = 0;
			g.setClip(x1, y1, screenWidth, 60);
			// shopType 22 selects title 0 and 23 selects title 1; any other value keeps 0.
			if (shopType == 22)
				titleIndex = 0;
			else if (shopType == 23)
				titleIndex = 1;
			drawOutlinedString(g, shopNames[titleIndex], x1 + (screenWidth - font.stringWidth(shopNames[titleIndex])) / 2, y1 + 10, 256 * 256
					* 0xCC + 256 * 0xFF, 256 * 256 * 0x4A + 256 * 0x41 + 0x14, Graphics.LEFT | Graphics.TOP);

			// 金钱
			g.setColor(256 * 256 * 0x22 + 256 * 0xC8 + 0xF1);
			g.drawString("金钱", x1 + 10 + 5, y1 + 40, 0);

			// Money uses a fixed 7 px glyph width rather than the strip-derived width.
			drawDigits(g, "" + player.money, statDigitsImage, x1 + 10 + 5 + 40 + 5, y1 + 40 + 2, 7);
			for (j = 0; j < 6; j++) {
				x = x1 + 10 + (j % 2) * boxW;
				y = y1 + 60 + (j / 2) * boxH;
				g.setClip(x, y, boxW, boxH);
				g.drawImage(boxImages[0], x, y, Graphics.LEFT | Graphics.TOP);

				// bagSlot - bagSlotRow * 2 maps into the visible 2-wide grid, e.g. bagSlot 5,
				// bagSlotRow 1 gives cell 3.
				if ((state == 22 || state == 23) && shopPane == 0 && bagSlot - bagSlotRow * 2 == j && tick / 2 % 2 == 0) {
					g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
				}
				// If shopType is neither 22 nor 23, itemId stays 0 and the left grid shows no icons.
				if (shopType == 22) {
					itemId = itemWindow[j];
				} else if (shopType == 23) {
					itemId = equipWindow[j];
				}
				if (itemId >= 1) {
					iconX = x + (boxW - 24) / 2;
					iconY = y + (boxH - 24) / 2;
					g.setClip(iconX, iconY, 24, 24);
					g.drawImage(iconSheet, iconX - 24 * ((itemId - 1) % itemIconsPerRow), iconY - 24 * ((itemId - 1) / itemIconsPerRow), Graphics.LEFT
							| Graphics.TOP);
				}
			}
			// The right grid always shows shopList, and its blink follows shopPane 1.
			for (j = 0; j < 6; j++) {
				x = x1 + 100 + (j % 2) * boxW;
				y = y1 + 60 + (j / 2) * boxH;
				g.setClip(x, y, boxW, boxH);
				g.drawImage(boxImages[0], x, y, Graphics.LEFT | Graphics.TOP);

				if ((state == 22 || state == 23) && shopPane == 1 && shopSlot - shopRow * 2 == j
						&& tick / 2 % 2 == 0) {
					g.drawImage(boxIndexImages[0], x, y, Graphics.LEFT | Graphics.TOP);
				}
				if (shopList[j] >= 1) {
					iconX = x + (boxW - 24) / 2;
					iconY = y + (boxH - 24) / 2;
					g.setClip(iconX, iconY, 24, 24);
					g.drawImage(iconSheet, iconX - 24 * ((shopList[j] - 1) % itemIconsPerRow), iconY - 24 * ((shopList[j] - 1) / itemIconsPerRow),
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
	public void drawListPanel(Graphics g, String[] list, int x, int y, int width, int height) {
		g.setColor(255 * 256 * 256 + 0 * 256 + 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Colour in effect after the fill, restored at the end.
		int savedColor = g.getColor();
		g.setColor(255, 255, 255);
		if (state == 3) {
			g.setClip(x, y + 5, width, height - 30);
			// 如果底部在panel底部之外
			if (30 + fontHeight * list.length > screenHeight - pageScroll) {
				pageScroll -= 2;
				// 如果滚过了底部则撤销这次滚动
				if (30 + fontHeight * list.length <= screenHeight - pageScroll) {
					pageScroll += 2;
				}
			}
			for (int i = 0; i < list.length; i++) {
				g.drawString(list[i], x + 4, y + (pageScroll) + 5 + fontHeight * i, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// Viewport starts 26 px below y and ends at y + detailTextBottom.
			g.setClip(x + 2, y + 26, width - 4, detailTextBottom - 26);

			if (tick % 2 == 0) {
				pageScroll += pageScrollStep;
				// 如果整个正文长度不足以铺满panel
				if ((pageLines.length) * fontHeight <= detailTextBottom - 26) {
					// 则一旦完全向上滚动，禁止再向上滚动,
					if (pageScroll < -(detailTextBottom - 26)) {
						pageScroll -= pageScrollStep;
					}
				} else {// 如果完全被滚上去了
					if (pageScroll < -pageLines.length * fontHeight) {
						pageScroll -= pageScrollStep;
					}
				}
			}

			for (int i = 0; i < list.length; i++) {
				g.drawString(list[i], x + 5, y + detailTextBottom + (pageScroll) + fontHeight * i, Graphics.TOP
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
			int iconsPerRow = equipIcons.getWidth() / 24;
			// Item shown is the equipment slot when equipCursor < 4, otherwise the visible bag cell;
			// v is its 0-based sprite index.
			if (equipCursor < 4) {
				v = equipped[equipCursor] - 1;
			} else {
				v = equipWindow[bagCursor - bagScroll] - 1;
			}

			g.drawImage(equipIcons, x + 2 - ((v) % iconsPerRow) * 24, y + 2 - ((v) / iconsPerRow) * 24, Graphics.LEFT | Graphics.TOP);
			g.setClip(x, y, width, height);
			g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
			g.drawString(equipmentTable[v][1], x + 2 + 24 + 10, y + 2, Graphics.LEFT | Graphics.TOP);

			int shift = 0;
			String[] buttons;
			// An equipment slot offers unequipButtons and a bag item offers actionLabels.
			if (equipCursor < 4) {
				buttons = unequipButtons;
			} else {
				buttons = actionLabels;
			}
			for (int j = 0; j < buttons.length; j++) {
				g.setColor(256 * 256 * 0x4A + 256 * 0x41 + 0x14);
				shift = 0;
				if (actionCursor == j) {
					g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
					shift = tick / 2 % 2;
				}
				// Button 0 sits at x+5 and button 1 is right-aligned: x + 5 + (width -
				// textWidth - 5) = x + width - textWidth. The selected one shifts 1 px on
				// alternate tick pairs.
				g.drawString(buttons[j], x + 5 + j * (width - font.stringWidth(buttons[j]) - 5) + shift, y + height
						- fontHeight - 4, Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 20:
			iconsPerRow = iconSheet.getWidth() / 24;
			// Same 3x3 cell mapping as the bag grid in drawPanelInterior.
			v = itemWindow[bagIndex - bagRow * 3] - 1;

			g.drawImage(iconSheet, x + 2 - ((v) % iconsPerRow) * 24, y + 2 - ((v) / iconsPerRow) * 24, Graphics.LEFT | Graphics.TOP);
			g.setClip(x, y, width, height);
			g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
			g.drawString(potionTable[v][0], x + 2 + 24 + 10, y + 2, Graphics.LEFT | Graphics.TOP);
			for (int j = 0; j < actionLabels.length; j++) {
				g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
				shift = 0;
				if (actionCursor == j) {
					g.setColor(256 * 256 * 0x00 + 256 * 0x00);
					shift = tick / 2 % 2;
				}
				g.drawString(actionLabels[j],
						x + 5 + j * (width - font.stringWidth(actionLabels[j]) - 5) + shift, y + height
								- fontHeight - 4, Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 24:
		case 25:
			iconsPerRow = iconSheet.getWidth() / 24;
			// State 24 reads the left shop grid (source chosen by shopType) and state 25 reads
			// shopList on the right.
			if (state == 24) {
				if (shopType == 22) {
					v = itemWindow[bagSlot - bagSlotRow * 2] - 1;
				} else if (shopType == 23) {
					v = equipWindow[bagSlot - bagSlotRow * 2] - 1;
				}
			} else if (state == 25) {
				v = shopList[shopSlot - shopRow * 2] - 1;
			}
			g.drawImage(iconSheet, x + 2 - ((v) % iconsPerRow) * 24, y + 2 - ((v) / iconsPerRow) * 24, Graphics.LEFT | Graphics.TOP);
			g.setClip(x, y, width, height);
			g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
			// 根据ship/bag模式选择
			String str = "";
			if (shopType == 22) {
				str = potionTable[v][0];
			} else if (shopType == 23) {
				str = equipmentTable[v][1];
			}
			g.drawString(str, x + 2 + 24 + 10, y + 2, Graphics.LEFT | Graphics.TOP);
			// 按钮切换，一卖出,二买进
			String[] shopButtons = sellButtons;
			if (state == 25) {
				shopButtons = buyButtons;
			}
			for (int j = 0; j < shopButtons.length; j++) {
				g.setColor(256 * 256 * 0x00 + 256 * 0xFF);
				shift = 0;
				if (actionCursor == j) {
					g.setColor(256 * 256 * 0x00 + 256 * 0x00);
					shift = tick / 2 % 2;
				}
				g.drawString(shopButtons[j],
						x + 5 + j * (width - font.stringWidth(shopButtons[j]) - 5) + shift, y + height
								- fontHeight - 4, Graphics.LEFT | Graphics.TOP);
			}
			break;
		default:
			break;
		}

		// 指示返回键
		g.setClip(0, 0, 176, 220);
		// Drawn twice, black 1 px down-right as a shadow and then in colour; deviceProfile 1 puts it
		// bottom-left, otherwise 44 px from the right edge.
		if (deviceProfile == 1) {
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

		g.setColor(savedColor);
	}

	/**
	 * Experience (third stat row) grows by attack / 25, then a 0-99 roll picks the reward: 0
	 * gives money, 1-7 an item from potionTable, 9 an equipmentTable item, 8 and 10-99 nothing.
	 * With attack 250 that is +10 experience and 25 money.
	 */
	public void rollReward(Actor enemy) {
		player.exp += (enemy.attack / 25);
		int roll = Math.abs(random.nextInt()) % 100;
		int drop = 0;
		// 给出奖励
		if (roll == 0) {// 给钱
			player.money += enemy.attack / 10;
			player.message = "得到金币 " + (enemy.attack / 10);
		} else if (roll < 8) {
			drop = Math.abs(random.nextInt()) % itemDrops.length;
			// Index 3 gives nothing, not even a message. Items are stored 1-based so that 0 can
			// mean empty.
			if (drop != 3) {
				// A false result means no room, which sets the full-box message instead.
				if (addToBag((byte) (itemDrops[drop] + 1))) {
					player.message = "得到" + potionTable[itemDrops[drop]][0];
				} else {
					player.message = "箱子已满！";
				}
			}
		} else if (roll == 9) {
			drop = Math.abs(random.nextInt()) % indexSequence.length;
			// The result is ignored, so the text is set even if the item did not fit.
			addToEquipBag((byte) (indexSequence[drop] + 1));
			player.message = "得到" + equipmentTable[indexSequence[drop]][1];
		}
		// 升级判定
		if (levelUp(player.level)) {
			leveledUp = true;
			player.message = "等级提升！";
		}

		// The title animation restarts only if it has reached 20, on rolls 0-2 or after a
		// level-up.
		if ((roll <= 2 || leveledUp) && player.messageAnim >= 20) {
			player.messageAnim = 0;
		}
	}

	/**
	 * Reuses the first null slot below length, otherwise appends at length and grows it. Adding
	 * the same effect twice takes two slots, and once 90 slots are filled with none null, the
	 * append throws ArrayIndexOutOfBoundsException.
	 */
	public void addEffect(Effect effect) {
		boolean put = false;
		for (int i = 0; i < effectCount; i++) {
			if (effects[i] == null) {// 能放下就放下，防止浪费
				effects[i] = effect;
				put = true;
				break;
			}
		}
		if (put == false) {
			effects[effectCount++] = effect;
		}
	}

    /*
    * Keeps the game canvas together with the static inventory, equipment and shop state that its
    * menus work on. openShop opens a bag: it fills a six-entry view (itemWindow or equipWindow)
    * from a backing array (itemBag or equipBag) and builds shopList. confirmAction then acts on
    * the confirmed choice according to state, calling equip, unequip, useItem or the buy and sell
    * branches, and refills the view afterwards. Item ids are stored 1-based so that 0 marks an empty
    * slot, and every lookup into equipStatTable or itemStatTable subtracts one. Equipment bonuses go
    * on and come off in matching pairs through applyItemStats, which levelUp relies on to raise base
    * stats without the bonuses.
    */

 
 /**
  * Spawns one Effect near actors[0] for types 1 to 7; types 8 to 10 pass the range check but match
  * no case, so nothing is added. Each offset table is read by column player.direction - 1, so
  * direction must be 1 to 4. Rows 0 and 1 shift the start position, and rows 2 and 3 are two
  * further values handed to Effect. For example, type 1 with direction 3 starts at posX - 4 and
  * posY + 10 and passes -15 and 0.
  */
 public void addAttackEffect(int type)
  {
   int playerPlaneIndex = 0;
   if ((type <= 0) || (type > 10)) {
     return;
   }
   // attack, which slot-1 items raise through applyItemStats, is passed to every effect.
   int scale = player.attack;
   switch (type) {
   case 1: 
     int[][] offset1 = { { 6, 6, -4, 8 }, { -2, 15, 10, 10 }, { 0, 0, -15, 15 }, 
       { -15, 15, 0, 0 } };
     addEffect(new Effect(0, player.coinImage, 1, actors[0].posX + offset1[0][(player.direction - 1)], 
       actors[0].posY + offset1[1][(player.direction - 1)], offset1[2][(player.direction - 1)], offset1[3][(player.direction - 1)], 4, scale, (byte)1, (byte)1, player.direction));
     break;
   case 2: 
     int[][] offset2 = { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, 
       { -1, 1, 0, 0 } };
     addEffect(new Effect(1, player.sharpFrames[playerPlaneIndex], 1, actors[0].posX + offset2[0][(player.direction - 1)], 
       actors[0].posY + offset2[1][(player.direction - 1)], offset2[2][(player.direction - 1)], offset2[3][(player.direction - 1)], 1, scale, (byte)1, (byte)1, player.direction));
     break;
   case 3: 
     int[][] offset3 = { { -2, -2, -17, 21 }, { -10, 31, 5, 5 }, { 0, 0, -1, 1 }, 
       { -1, 1, 0, 0 } };
     addEffect(new Effect(2, player.sharpFrames[1], 1, actors[0].posX + offset3[0][(player.direction - 1)], 
       actors[0].posY + offset3[1][(player.direction - 1)], offset3[2][(player.direction - 1)], offset3[3][(player.direction - 1)], 1, scale, (byte)1, (byte)1, player.direction));
     break;
   case 4: 
     int[][] offset4 = { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -5, 5 }, 
       { -5, 5, 0, 0 } };
     addEffect(new Effect(3, player.sharpFrames[playerPlaneIndex], 1, actors[0].posX + offset4[0][(player.direction - 1)], 
       actors[0].posY + offset4[1][(player.direction - 1)], offset4[2][(player.direction - 1)], offset4[3][(player.direction - 1)], 2, scale, (byte)1, (byte)1, player.direction));
     break;
   // Types 5 and 6 share their offsets and frame and differ only in the effect id.
   case 5: case 6:
     int[][] offset5 = { { 4, 4, -13, 8 }, { -15, 18, 15, 15 }, { 0, 0, -1, 1 }, 
       { -1, 1, 0, 0 } };
     if (type == 5) {
       addEffect(new Effect(4, player.sharpFrames[2], 1, actors[0].posX + offset5[0][(player.direction - 1)], 
         actors[0].posY + offset5[1][(player.direction - 1)], offset5[2][(player.direction - 1)], offset5[3][(player.direction - 1)], 1, scale, (byte)1, (byte)1, player.direction));
     }
     
     if (type == 6) {
       addEffect(new Effect(5, player.sharpFrames[2], 1, actors[0].posX + offset5[0][(player.direction - 1)], 
         actors[0].posY + offset5[1][(player.direction - 1)], offset5[2][(player.direction - 1)], offset5[3][(player.direction - 1)], 1, scale, (byte)1, (byte)1, player.direction));
     }
     break;
   case 7: 
     int[][] offset6 = { { -2, -2, -17, 21 }, { -10, 31, 5, 5 }, { 0, 0, -5, 5 }, 
       { -5, 5, 0, 0 } };
     addEffect(new Effect(2, player.sharpFrames[1], 1, actors[0].posX + offset6[0][(player.direction - 1)], 
       actors[0].posY + offset6[1][(player.direction - 1)], offset6[2][(player.direction - 1)], offset6[3][(player.direction - 1)], 2, scale, (byte)1, (byte)1, player.direction));
     break;
   }
 }

   // Opens the item bag (0) or the equipment bag (otherwise)
   public void openShop(int forward)
   {
     // Resets every page and cursor index, so the bag always opens on its first page.
     shopPane = 0;
     bagSlotRow = 0;
     bagSlot = 0;
     shopRow = 0;
     shopSlot = 0;
     // The item bag views itemBag and offers consumables from itemShopList; the equipment bag views
     // equipBag and offers equipment from equipShopLists.
     if (forward == 0) {
       itemWindow = new byte[6];
       loadItemWindow(0);
       loadItemShopList(0);
       iconSheet = itemIcons;
       state = 22;
       shopType = 22;
     } else {
       equipWindow = new byte[6];
       loadEquipWindow(0);
       loadEquipShopList(0);
       iconSheet = equipIcons;
       state = 23;
       shopType = 23;
     }
     shopPanel = new Menu(panelFrameImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
     shopPanel.handleInput(-6);
   }
   
   /**
    * Copies six consecutive bag entries starting at selectedIndex into equipWindow; selectedIndex + 5
    * must lie inside equipBag, or ArrayIndexOutOfBoundsException is thrown.
    */
   public void loadEquipWindow(int start)
   {
     for (int i = 0; i < equipWindow.length; i++) {
       equipWindow[i] = equipBag[(start + i)];
     }
   }
   
   /**
    * Same windowing as loadEquipWindow, but from itemBag into itemWindow.
    */
   public void loadItemWindow(int start) {
     for (int i = 0; i < itemWindow.length; i++) {
       itemWindow[i] = itemBag[(start + i)];
     }
   }
   
   /**
    * Stores each listed index plus one and pads with 0 once the list runs out. With six slots and
    * selectedIndex 4, shopList becomes 5, 6, 7, 8, 0, 0.
    */
   public void loadItemShopList(int start)
   {
     for (int i = 0; i < shopList.length; i++) {
       if (i + start < itemShopList.length)
         shopList[i] = ((byte)(itemShopList[(i + start)] + 1));
       else
         shopList[i] = 0;
     }
   }
   
   /**
    * The row choice follows player.level, so a level-up past 5 changes the shop list. With row 1
    * and selectedIndex 8, the entries become 15, 16, 17 and then zeros.
    */
   public void loadEquipShopList(int start) {
     int type = 0;
     if (player.level > 5) {
       type = 1;
     }
     for (int i = 0; i < shopList.length; i++) {
       if (i + start < equipShopLists[type].length)
         shopList[i] = ((byte)(equipShopLists[type][(i + start)] + 1));
       else
         shopList[i] = 0;
     }
   }
   
   // Carries out the choice confirmed in the current menu dialog
   public void confirmAction()
   {
     // actionCursor 0 is the first of the actionLabels; any other value cancels and only moves
     // state back.
     switch (state) {
     case 18: 
       if (actionCursor == 0) {
         boolean done;
         // equip takes a window position, so bagCursor - bagScroll converts the absolute
         // selection. If either call fails, message 2 is shown and state stays at 18.
         if (equipCursor < 4) {
           done = unequip(equipCursor);
         } else {
           done = equip(bagCursor - bagScroll);
         }
         if (!done) {
           showResultMessage(2);
           break;
         }
         state = 17;
         break;
       }
       state = 17;
       break;
     case 20: 
       if (actionCursor == 0) {
         // The id is read from the visible window, and the itemBag slot is emptied afterwards
         // whatever kind of item it was.
         useItem(itemWindow[bagIndex - bagRow * 3] - 1);
         itemBag[bagIndex] = 0;
         loadItemWindow(bagRow * 3);
       }
       state = 19;
       break;
     case 24: 
       // Selling returns half of the price
       if (actionCursor == 0) {
         if (shopType == 22) {
           // Column 5 of a config row is the price, and integer division rounds down, so a price
           // of 15 returns 7.
           player.money += itemStatTable[itemBag[bagSlot] - 1][5] / 2;
           itemBag[bagSlot] = 0;
           loadItemWindow(bagSlotRow * 2);
         } else if (shopType == 23) {
           player.money += equipStatTable[equipBag[bagSlot] - 1][5] / 2;
           equipBag[bagSlot] = 0;
           loadEquipWindow(bagSlotRow * 2);
         }
       }
       state = returnState;
       break;
     case 25: 
       if (actionCursor == 0) {
         // 1: not enough money, 2: bag full
         int result = 0;
         int found = 0;
         // Only the first empty slot is tried, and money is checked only after one is found. A
         // full bag therefore reports result 2 even when money is also short.
         if (shopType == 22) {
           int i = 0;
           while (i < itemBag.length) {
             if (itemBag[i] != 0) {
               i++;
               continue;
             }
             // Money is taken only when the price is covered; otherwise the slot stays empty and
             // result becomes 1.
             if (player.money >= itemStatTable[shopList[shopSlot - shopRow * 2] - 1][5]) {
               itemBag[i] = shopList[shopSlot - shopRow * 2];
               player.money -= itemStatTable[shopList[shopSlot - shopRow * 2] - 1][5];
             } else {
               result = 1;
             }
             found = 1;
             break;
           }
           if (found != 0) {
             loadItemWindow(bagSlotRow * 2);
           } else {
             result = 2;
           }
         } else if (shopType == 23) {
           int i = 0;
           while (i < equipBag.length) {
             if (equipBag[i] != 0) {
               i++;
               continue;
             }
             if (player.money >= equipStatTable[shopList[shopSlot - shopRow * 2] - 1][5]) {
               equipBag[i] = shopList[shopSlot - shopRow * 2];
               player.money -= equipStatTable[shopList[shopSlot - shopRow * 2] - 1][5];
             } else {
               result = 1;
             }
             found = 1;
             break;
           }
           if (found != 0) {
             loadEquipWindow(bagSlotRow * 2);
           } else {
             result = 2;
           }
         }
         // On failure the message is shown and state stays at 25 instead of returning to
         // returnState.
         if (result == 1) {
           showResultMessage(1);
           break;
         }
         if (result == 2) {
           showResultMessage(3);
           break;
         }
         state = returnState;
         break;
       }
       state = returnState;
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
     while (i < equipBag.length) {
       if (equipBag[i] != 0) {
         i++;
         continue;
       }
       equipBag[i] = equipped[slot];
       if (slot == 1) {
         player.weaponStyle = 0;
       }
       found = 1;
       break;
     }
     if (found != 0) {
       applyItemStats(equipped[slot] - 1, -1);
       equipped[slot] = 0;
       loadEquipWindow(bagScroll);
       return true;
     }
     return false;
   }

   // Equips the listed item if the level is high enough, swapping out the one worn
   public boolean equip(int index)
   {
     // Column 0 of an equipStatTable row names the slot, and column 6 is the level required, compared
     // with player.level. index is a window position, while bagCursor is the matching
     // equipBag position that is cleared or receives the old item.
     int slot = equipStatTable[equipWindow[index] - 1][0];
     if (player.level >= equipStatTable[equipWindow[index] - 1][6]) {
       if (equipped[slot] == 0) {
         equipped[slot] = equipWindow[index];
         equipBag[bagCursor] = 0;
         applyItemStats(equipped[slot] - 1, 1);
       } else {
         // The old bonuses come off before the new ones go on, so stats stay equal to base plus
         // worn items.
         byte old = equipped[slot];
         applyItemStats(equipped[slot] - 1, -1);
         equipped[slot] = equipWindow[index];
         equipBag[bagCursor] = old;
         applyItemStats(equipped[slot] - 1, 1);
       }
       // In slot 1, 0-based ids 5 to 7 give weaponStyle 1 to 3; for example, the stored value 7
       // (id 6) gives style 2.
       if (slot == 1 && equipped[slot] - 1 >= 5 && equipped[slot] - 1 <= 7) {
         player.weaponStyle = equipped[slot] - 1 - 4;
       }
       loadEquipWindow(bagScroll);
       return true;
     }
     return false;
   }

   // Adds (sign 1) or removes (sign -1) an item's bonuses
   public void applyItemStats(int item, int sign)
   {
     // Slots 0, 2 and 3 change maxHp by column 1 and defense by column 3, and slot 1 changes
     // attack by column 2. A call with 1 followed by one with -1 for the same item restores
     // the stats exactly, and hp is not adjusted here.
     switch (equipStatTable[item][0]) {
     case 0:
     case 2:
     case 3:
       player.maxHp += sign * equipStatTable[item][1];
       player.defense += sign * equipStatTable[item][3];
       break;
     case 1:
       player.attack += sign * equipStatTable[item][2];
       break;
     default:
       break;
     }
   }

   public void useItem(int item)
   {
     // Kind 0 heals by column 1, kind 3 opens a passage, and all other kinds do nothing.
     switch (itemStatTable[item][0]) {
     case 0:
       heal(itemStatTable[item][1]);
       break;
     case 3:
       {
         // Converts the pixel position to a tile. Directions are tried up, down, left, then right:
         // the first one whose tile two cells away is passable gets tile 17 one cell away and a
         // target in currentRoom + 1. In room 0, or when none is passable, nothing changes.
         int col = player.posX / cellWidth;
         int row = player.posY / cellHeight;
         if (currentRoom > 0) {
           if (isWalkable(col, row - 2)) {
             spawnActor(17, 1, col, row - 1);
             portalCol = col - 1;
             portalRow = row - 1;
             portalRoom = currentRoom + 1;
             break;
           }
           if (isWalkable(col, row + 2)) {
             spawnActor(17, 1, col, row + 1);
             portalCol = col;
             portalRow = row + 1;
             portalRoom = currentRoom + 1;
             break;
           }
           if (isWalkable(col - 2, row)) {
             spawnActor(17, 1, col - 1, row);
             portalCol = col - 1;
             portalRow = row;
             portalRoom = currentRoom + 1;
             break;
           }
           if (isWalkable(col + 2, row)) {
             spawnActor(17, 1, col + 1, row);
             portalCol = col + 1;
             portalRow = row;
             portalRoom = currentRoom + 1;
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
     player.hp += amount;
     if (player.hp > player.maxHp) {
       player.hp = player.maxHp;
     }
   }

   /**
    * Uses the first empty slot and returns false when the bag is full.
    */
   public boolean addToBag(byte item)
   {
     for (int i = 0; i < itemBag.length; i++) {
       if (itemBag[i] == 0) {
         itemBag[i] = item;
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
     for (int i = 0; i < equipBag.length; i++) {
       if (equipBag[i] == 0) {
         equipBag[i] = item;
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
     return player.exp;
   }

   public boolean levelUp(int level)
   {
     // The threshold comes from the current level, player.level; the level argument only decides
     // whether base stats grow. Each call raises at most one level.
     player.nextExp = expForLevel(player.level);
     if (player.exp < player.nextExp) {
       return false;
     }
     player.level++;
     // Take the equipment bonuses off while raising the base stats
     byte[] saved = new byte[4];
     for (int i = 0; i < 4; i++) {
       saved[i] = equipped[i];
       if (equipped[i] > 0) {
         applyItemStats(equipped[i] - 1, -1);
       }
     }
     if (level <= 100) {
       player.maxHp += 20;
       player.attack += 5;
       player.defense += 5;
       if (player.maxHp > 1500) {
         player.maxHp = 1500;
       }
       if (player.attack > 1000) {
         player.attack = 1000;
       }
       if (player.defense > 1000) {
         player.defense = 1000;
       }
       // hp is refilled to the base maxHp before worn hp bonuses are added back, so it can end
       // below the full total.
       if (player.hp < player.maxHp) {
         player.hp = player.maxHp;
       }
     }
     for (int i = 0; i < 4; i++) {
       if (saved[i] > 0) {
         applyItemStats(saved[i] - 1, 1);
       }
     }
     // Going from level 12 to 13 sets both nextExp, computed before the increment, and prevExp to
     // 600.
     player.prevExp = expForLevel(player.level - 1);
     return true;
   }

   // Draws a frame that grows step by step until it reaches the given half size
   public void drawOpeningFrame(Graphics g, int halfWidth, int halfHeight, int centerX, int centerY)
   {
     int x = centerX;
     int y = centerY;
     // Each call draws one frame: the half width grows by 12 until it equals halfWidth, and only
     // then does the half height grow by 12. With halfWidth 30, the width goes 12, 24, then 36
     // clamped to 30, and the height starts growing on the following call. panelAnim is never reset
     // here, so it must be zero when an opening starts.
     if (panelAnim[0] != halfWidth) {
       panelAnim[0] += 12;
       panelAnim[1] += 24;
     }
     if (panelAnim[0] == halfWidth) {
       panelAnim[2] += 12;
     }
     if (panelAnim[0] > halfWidth) {
       panelAnim[0] = halfWidth;
     }
     if (panelAnim[2] > halfHeight) {
       panelAnim[2] = halfHeight;
     }
     if (panelAnim[2] == halfHeight) {
       borderDone = true;
     }
     // Fills the inside first, then clips to each edge strip in turn so the 22-pixel tiles of
     // panelFrameImages[1] and the 18-pixel tiles of panelFrameImages[2] appear only within the
     // current frame.
     g.setClip(x - panelFrameImages[1].getWidth() / 2 - panelAnim[0] + 5, y - panelAnim[2] - 5, 22 + panelAnim[0] * 2 - 10,
       panelAnim[2] * 2 + 10);
     g.setColor(15850399);
     g.fillRect(0, 0, screenWidth, screenHeight);
     g.setClip(x - panelFrameImages[1].getWidth() / 2 - panelAnim[0], y - 9 - panelAnim[2], 22 + panelAnim[0] * 2, 9);
     for (int i = 0; i < 8; i++) {
       g.drawImage(panelFrameImages[1], 0 + i * 22, y - 9 - panelAnim[2], Graphics.TOP | Graphics.LEFT);
     }
     g.setClip(x - panelFrameImages[1].getWidth() / 2 - panelAnim[0], y + panelAnim[2], 22 + panelAnim[0] * 2, 9);
     for (int i = 0; i < 8; i++) {
       g.drawImage(panelFrameImages[1], 0 + i * 22, y - 9 + panelAnim[2], Graphics.TOP | Graphics.LEFT);
     }
     g.setClip(x - panelFrameImages[1].getWidth() / 2 - panelAnim[0], y - panelAnim[2], 11, panelAnim[2] * 2);
     for (int i = 0; i < 12; i++) {
       g.drawImage(panelFrameImages[2], x - panelFrameImages[1].getWidth() / 2 - panelAnim[0], 0 + i * 18, Graphics.TOP | Graphics.LEFT);
     }
     g.setClip(x - panelFrameImages[1].getWidth() / 2 + 11 + panelAnim[0], y - panelAnim[2], 11, panelAnim[2] * 2);
     for (int i = 0; i < 12; i++) {
       g.drawImage(panelFrameImages[2], x - panelFrameImages[1].getWidth() / 2 + panelAnim[0], 0 + i * 18, Graphics.TOP | Graphics.LEFT);
     }
     // Corner pieces are drawn only once the frame is fully open.
     if (borderDone) {
       g.setClip(x - panelFrameImages[1].getWidth() / 2 - panelAnim[0], y - panelAnim[2] - 9, 24, 24);
       g.drawImage(panelFrameImages[0], x - panelFrameImages[1].getWidth() / 2 - panelAnim[0], y - panelAnim[2] - 9, Graphics.TOP | Graphics.LEFT);
       g.setClip(x - panelFrameImages[1].getWidth() / 2 - panelAnim[0], y + panelAnim[2] - 15, 24, 24);
       g.drawImage(panelFrameImages[0], x - panelFrameImages[1].getWidth() / 2 - panelAnim[0], y + panelAnim[2] - 15 - panelFrameImages[0].getWidth() / 2,
         Graphics.TOP | Graphics.LEFT);
       g.setClip(x - panelFrameImages[1].getWidth() / 2 - panelAnim[0] + 22 + panelAnim[0] * 2 - 24, y + panelAnim[2] - 15, 24, 24);
       g.drawImage(panelFrameImages[0],
         x - panelFrameImages[1].getWidth() / 2 - panelAnim[0] + 22 + panelAnim[0] * 2 - 24 - panelFrameImages[0].getWidth() / 2,
         y + panelAnim[2] - 15 - panelFrameImages[0].getWidth() / 2, Graphics.TOP | Graphics.LEFT);
       g.setClip(x - panelFrameImages[1].getWidth() / 2 - panelAnim[0] + 22 + panelAnim[0] * 2 - 24, y - panelAnim[2] - 9, 24, 24);
       g.drawImage(panelFrameImages[0],
         x - panelFrameImages[1].getWidth() / 2 - panelAnim[0] + 22 + panelAnim[0] * 2 - 24 - panelFrameImages[0].getWidth() / 2, y - panelAnim[2] - 9,
         Graphics.TOP | Graphics.LEFT);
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
       g.drawImage(borderImages[1], x + 16 * i, y, Graphics.TOP | Graphics.LEFT);
       // A box 16 pixels high draws its bottom row at y + 8, overlapping the top row by half a
       // tile.
       if (h == 16) {
         drawImageFxH(g, borderImages[1], x + 16 * i, y + 8, Graphics.TOP | Graphics.LEFT);
       } else {
         drawImageFxH(g, borderImages[1], x + 16 * i, y + h - 16, Graphics.TOP | Graphics.LEFT);
       }
     }
     for (int i = 0; i < h / 16; i++) {
       g.drawImage(borderImages[2], x, y + i * 16, Graphics.TOP | Graphics.LEFT);
       drawImageFxV(g, borderImages[2], x + w - 16, y + i * 16, Graphics.TOP | Graphics.LEFT);
     }
     // Corners are drawn last so they cover the ends of the edge tiles.
     g.drawImage(borderImages[0], x, y, Graphics.TOP | Graphics.LEFT);
     drawImageFxV(g, borderImages[0], x + w - 16, y, Graphics.TOP | Graphics.LEFT);
     if (h == 16) {
       drawImageFxH(g, borderImages[0], x, y + 8, Graphics.TOP | Graphics.LEFT);
       drawImageFxHV(g, borderImages[0], x + w - 16, y + 8, Graphics.TOP | Graphics.LEFT);
     } else {
       drawImageFxH(g, borderImages[0], x, y + h - 16, Graphics.TOP | Graphics.LEFT);
       drawImageFxHV(g, borderImages[0], x + w - 16, y + h - 16, Graphics.TOP | Graphics.LEFT);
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
   
   // Mirrored and rotated 180 degrees
   private void drawImageFxH(Graphics g, Image img, int x, int y, int anchor) {
     g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
   }
   
   // Mirrored
   private void drawImageFxV(Graphics g, Image img, int x, int y, int anchor) {
     g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
   }
   
   // Rotated 180 degrees
   private void drawImageFxHV(Graphics g, Image img, int x, int y, int anchor) {
     g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x, y, anchor);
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
     int p = 0;
     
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
         // The character that overflowed starts the next line, so its width counts there.
         charWidth = newFlag.charAt(q) == '\n' ? 0 : font.charWidth(newFlag.charAt(q));
       } }
     String strs[] = new String[v.size()];
     for (int q = 0; q < v.size(); q++) {
       strs[q] = ((String)v.elementAt(q));
     }
     return strs;
   }
}
