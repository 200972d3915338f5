/*
 * Holds the game canvas's shared state and its fixed text tables: shop item data, character stat
 * labels, mission goals and story texts, help screens and menu labels. Most fields are static, so
 * every Game instance reads and writes the same values. The tables are plain arrays that other
 * code looks up by index. Several arrays line up index for index, so an entry added to one must be
 * added to its partners at the same position.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {

	/**
	 * Created once when the class loads and shared as a constant.
	 */
	public static final Font boldFont = Font
			.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public int counter;
	private String[] helpTexts;

	public Image screenImage;
	public boolean busy = false;

	public static int cursorX = 70;
	public static int baseDamage = 55;
	public static byte cursorIndex = 0;
	public static boolean musicOn = true;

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
	public static boolean active = false;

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

	private int charsPerLine;
	private int lineOffset;
	private int cursorY;
	private boolean hasMoreText = false;
	private String[] textLines = null;
	private boolean autoFight = false;

	private int selectedIndex = 0;
	public static int pendingAction = 0;
	public static boolean gameOver = false;

	public int fontSize = 16;

	public static boolean hasSave = false;
	public static boolean muted = false;
	public static int frameCount = 0;
	public Runtime runtime;
	public static String[] dialogLines = null;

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

}
