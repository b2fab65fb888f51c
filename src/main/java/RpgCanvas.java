import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RpgCanvas extends FullCanvas implements Runnable {

    /**
     * Page shown by drawHelp; the left soft key on the help screen flips it between 0 and 1, and
     * it also indexes helpTitles for the heading.
     */
    public int helpPage;
    /**
     * Set by endBattle on a defeat. paint then shows the defeat message for up to 30 paints,
     * counted in bannerTimer, and goes back to the title; any key in handleDialogKey jumps the
     * count to its end.
     */
    private boolean showBanner = false;
    private byte bannerTimer = 0;
    /**
     * Raised when the chosen spell costs more than the caster's current points in slot 4 of its
     * stat block; drawBattle shows a message, and the next key only clears this flag.
     */
    private boolean notEnoughSpirit = false;
    /**
     * How many wide glyphs fit in 98 pixels, set once by the constructor; handleGameKey treats two
     * lines of this many characters as one page of event text.
     */
    public static byte charsPerLine;
    private static String[] helpTitles = {"游戏简介", "按键说明", "关于"};
    /**
     * Counts title paints so that the arrows around the current choice are drawn only on every
     * seventh frame, which makes them blink.
     */
    private int titleFrame;
    /**
     * Pixel progress of the wipe transitions. drawWipeClose adds 1 per call and drawWipeOpen adds
     * 2, and callers run them only while the value is at most 64, half the screen width.
     */
    private int wipeProgress;
    /**
     * Message lines for drawError, wrapped once by the constructor so the error screen only has to
     * draw them.
     */
    private String[] errorLines;
    /**
     * Picture of the splash or title screen. It is set to null before a game starts so the heap
     * can reclaim it, and showTitle loads it again.
     */
    private Image titleImage;
    public static byte ambientLevel = 0;
    public static byte extraState = 0;
    public static byte battleSpeed = 0;
    /**
     * All scenes of the current level, created by loadLevel; currentScene indexes the one on
     * screen, and the save format walks all mapCount of them in order.
     */
    private static GameMap[] mapLevels;
    private static byte currentScene;
    /**
     * Shared sheet for menus, icons and battle poses, loaded once from the jar by loadSprites on
     * the game thread before the splash loop.
     */
    public static SpriteSheet sprites;
    /**
     * Per-level sheet of enemy pictures; drawBattle indexes it with enemyKind plus the enemy's
     * pose flag.
     */
    private static SpriteSheet enemySprites;
    /**
     * Hero tile column in the current scene; prevX and prevY hold the last settled position, and
     * canRunEvent refuses every group while they differ.
     */
    public byte heroX;
    public byte heroY;
    /**
     * Settled position that walking and scripted moves copy from heroX and heroY after each step.
     */
    public static byte prevX;
    public static byte prevY;
    /**
     * Hero facing and pose: the walking keys set 0, 2, 4 and 6 for left, up, right and down, and a
     * scripted walk in runEvent uses the next odd value (1, 3, 5, 7) for its mid-step frame.
     */
    public static byte heroDirection;
    /**
     * Number of scenes in the level, read from the third byte of the map stream and used to size
     * mapLevels and to walk the scenes when saving and loading.
     */
    private static byte mapCount;
    /**
     * Tile the hero faced when fire was pressed, matched by condition type 3 in canRunEvent; it is
     * -1 when nothing is pending, and tryEvent clears it as soon as an event starts so one press
     * triggers once.
     */
    private static byte interactX;
    private static byte interactY;
    /**
     * Enemy id of the battle whose result screen was just dismissed, matched by condition type 5
     * so an event can follow up a fight; -1 at other times.
     */
    private static byte triggerId;
    /**
     * Text shown by the quest row of the main menu; event part 19 replaces it, and saves store it
     * in its own record.
     */
    private static String questText;
    public static byte drawnCameraX;
    public static byte drawnScene;
    public static byte drawnCameraY;
    public static byte highlightFrame;
    /**
     * True from a level load until the first event check has run, and during the recheck after a
     * scene change. It lets handleKey pass the no-key code -1000 through once and makes condition
     * type 1 hold only in that window.
     */
    private static boolean initialized;
    /**
     * Cleared after each walking key and set again by keyPressed or when handleKey drops the
     * queued key.
     */
    public static boolean inputAccepted = true;
    /**
     * Which overlay the world screen shows and which branch of handleGameKey takes keys: 0 walking
     * or event, 1 system menu, 2 main menu, 3 stats, 4 inventory, 5 item detail, 6 spell list, 7
     * spell target, 8 quest text, 9 shop, 10 read-only item detail, 11 equipment.
     */
    private static byte menuState;
    /**
     * Group of the running event in the current scene, or -1 when none runs; while it is set, keys
     * go to the waiting event part instead of moving the hero.
     */
    public byte eventIndex;
    /**
     * Position in the running event's part list, mapLevels[currentScene].eventParts[eventIndex].
     */
    public static byte eventStep;
    /**
     * 1 with only the hero, 2 when the partner has joined; menus, battle turn order and targeting
     * all read it.
     */
    private static byte partyCount;
    /**
     * Page of a waiting text part. The inventory detail (menuState 5) reuses it as the party
     * member index, 0 hero or 1 partner.
     */
    public static byte textPage;
    /**
     * Stats in blocks of ten: 0 to 9 hero, 10 to 19 partner, 20 to 29 the current enemy, each as
     * level, max HP, HP, max MP, MP, attack, defense and three more, of which 7 and 8 feed spell
     * damage and 9 is the critical chance out of 999. Slots 30 and 31 are hero and partner
     * experience.
     */
    public static short[] playerStats = new short[32];
    /**
     * Walking steps toward the next random encounter check; it is set to -5 after an encounter or
     * certain event parts, so the next fight needs several steps, and compared with randomInt(6).
     */
    private static byte stepsSinceEncounter = 0;
    /**
     * Starting values for playerStats 0 to 19, copied by resetState for a new game.
     */
    private static byte[] initialStats = {1, 100, 100, 100, 100, 20, 20, 0, 0, 0, 3, 42, 42, 42, 42, 42, 93, 45, 98, 25};
    /**
     * Cursor of the current menu. It also serves as the member index on the stats, equipment and
     * spell pages, as the shop page in state 9, and as -1 or -2 while the saving messages show.
     */
    private static byte menuCursor;
    private static byte listCursor;
    /**
     * Level loaded last; runEvent adds one to it to reach the next level, and saves write it as
     * the slot number.
     */
    private static byte currentLevel;
    public static byte selectedSlot = 0;
    /**
     * Item or spell id the open detail, spell list or spell target page refers to.
     */
    private static byte selectedItem;
    /**
     * Target row on the spell target page: 0 hero, 1 partner.
     */
    private static byte subCursor;
    /**
     * 1 while runEvent auto-saves before a level change, which makes drawWorld show a notice
     * during the save.
     */
    private static byte savingNotice;
    /**
     * Where the read-only item detail returns to: 1 back to the shop page, 0 back to the battle
     * screen.
     */
    private static byte useMode;
    private static byte useItemId;
    /**
     * Title choice 0 to 4; the cursor keys skip choice 1 while no save store exists.
     */
    private static byte titleCursor;
    /**
     * Thickness step of the black shutter bands paint draws over everything; 0 hides them and 4
     * covers the screen.
     */
    private static byte shutterLevel = 0;
    /**
     * Story switches tested by condition type 4 and set by part type 2. Flags 0 to 9 survive level
     * changes, 7 to 9 mirror hero stats 7 to 9 through updateFlags, and 10 to 63 are cleared by
     * every loadLevel.
     */
    private static boolean[] flags = new boolean[64];
    /**
     * Owned count per item id; buying, loot and event rewards keep it at most 99. Id 0 is the
     * empty gear slot.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * Item ids worn: 0 to 2 are the hero's weapon, shield and accessory, 3 to 5 the partner's, and
     * 0 means the slot is empty.
     */
    private static byte[] equipped = new byte[6];
    public static boolean soundOn = true;
    /**
     * Money; selling and battle rewards cap it at 9999.
     */
    private static short gold;
    /**
     * Ids shown by the current inventory tab or shop page, rebuilt by openItemsFor.
     */
    private static byte[] listItems;
    /**
     * Learned spells by id, 1 meaning known; hero spells are ids 1 to 6 and partner spells 7 to
     * 13, the ranges buildSpellList and drawBattle scan.
     */
    private static byte[] unlocks = new byte[14];
    /**
     * Fibonacci numbers that levelUp indexes by the old and new level to scale stat growth.
     */
    private static final short[] growthTable = new short[]{1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
    /**
     * First item id of each inventory tab or shop page: weapons, shields, accessories, food, and
     * for the sell page every id.
     */
    private byte[] itemRangeStart = {1, 9, 15, 20, 1};
    /**
     * Last id of each range, inclusive for the inventory tabs; the shop list subtracts one, so
     * shop page 0 sells ids 1 to 7 while the weapon tab lists owned ids 1 to 8.
     */
    private byte[] itemRangeEnd = {8, 14, 19, 29, 30};
    /**
     * Headers of the five shop pages, indexed by menuCursor while menuState is 9.
     */
    private String[] shopPageTitles = {"购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品"};
    /**
     * Names by item id: 1 to 8 weapons, 9 to 14 shields, 15 to 19 accessories and 20 to 29 food,
     * matching itemRangeStart and itemRangeEnd.
     */
    private static String[] itemNames = {"空", "生铁剑", "青铜剑", "飞虹剑", "龙泉剑", "钢剑", "真武剑", "魔之刃", "惊天斧", "木盾", "棉布袍", "锁子甲", "黄金盾", "星之盾", "神披风", "皮手套", "清神环", "护心镜", "神风符", "神龙佩", "小面包", "大面包", "灵芝粉", "雪参", "兰花露", "狼牙末", "豹肝", "蓝圣水", "圣芝", "神水"};
    /**
     * Buying price per id; selling pays half, rounded down.
     */
    private static short[] itemPrices = {0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
    // packed item bonuses, decoded by statBonus
    private static int[] itemStatBits = new int[]{0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1946177536, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
    /**
     * Description per item id, wrapped to the panel width by drawItemDetail on each paint.
     */
    private static String[] itemDescriptions = new String[]{"", "生铁所铸之剑，一般为打铁学徒练习所铸。攻击力+2", "青铜打造，已可称之为剑，但硬度一般。攻击力+5", "剑身轻盈却有一定杀伤力，一般为女性配剑。攻击力+10", "舞此剑时有高山流水之声，对武林人士来说已是上品。攻击力+15", "战场上所用之剑，硬度和攻击力不同一般。攻击力+25", "出色猎人才配拥有之剑。攻击力+30，敏捷-3", "魔神所赐。攻击力+29。", "由神奇的锟铁冶炼而成。攻击力+47", "一般硬木所制，实用和美观性都一般。防御力+3", "相比其防御效果，防寒效果更佳。防御力+7", "将士出征时所穿之护甲，防御效果甚佳。防御力+13", "经名家千锤百炼而成，盾身呈金色。防御力+22", "陨石中发现金属所铸，传说被神赐福过。防御力+30。", "用白狐皮所做之披风人间难得一见。防御力+25，魔防+15， 敏捷+10", "狼皮手套。防御力+2", "由得道高僧所制的耳环，带上之后神清气爽。敏捷+10", "罕见金属锻造，属防御中极品。防御力+9，魔防+6", "传说带上此符可健步如飞。敏捷+12，魔攻+6", "宫廷名匠所制，皇室宝物之一。具有神力。敏捷+15，魔攻+10，魔防+10", "小面包，味道还不错。单人生命值+10", "比小面包略大，味道差不多。单人生命+20", "罕见珍稀补药。单人生命+50", "由北极生长参提炼。单人生命全满", "一般由村民野外采集。单人法力值+10", "山中狼精提炼而成。单人法力值+20", "由野山豹肝精炼而成。单人法力值+40", "由野地第一滴圣水风干。单人法力值全满", "由圣水和灵芝提炼而成。单人生命值+30，法力值+30", "禁药，请少用。单人生命值全满，法力值全满"};
    /**
     * Progress of loadLevel in steps up to 360; drawLoading fills a third of it in pixels, so 360
     * fills the whole 120-pixel bar.
     */
    private int loadProgress;
    /**
     * Flipped on each cursor-tab draw and by the loading thread, so the battle action tab frame
     * appears on every other paint.
     */
    private boolean blinkOn;
    /**
     * When false, paint redraws only the battle stats panel instead of the whole battle; handleKey
     * sets it true for each key, and the game loop clears it after a tick of the battle action
     * choice.
     */
    private boolean needsRedraw = true;
    private String[] actionNames = new String[]{"攻击", "物品", "法术", "逃跑"};
    /**
     * Small plain proportional system font; every paint sets it.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = font.getHeight();
    /**
     * Size of the centered menu panels. Every use offsets by (128 - panelWidth) >> 1, because
     * shift binds looser than minus, which is 0 for 127.
     */
    public static int panelWidth = 127;
    public static int panelHeight = 127;
    /**
     * Off-screen 128 by 128 images created by the constructor.
     */
    public static Image bufferA;
    public static Image bufferB;
    /**
     * Set by the first run; later threads that loadLevel starts see it and only animate the
     * loading screen.
     */
    private boolean threadStarted;
    /**
     * Set by the title's exit choice; the game loop then ends and the MIDlet is destroyed.
     */
    private boolean quitRequested;
    public static RpgCanvas instance;
    /**
     * Image that prepareScene builds for the scene on screen.
     */
    public Image sceneArt;
    /**
     * Spell ids on the spell page, filled by buildSpellList for the hero or the partner.
     */
    private byte[] spellList;
    /**
     * Names by spell id; the same ids index spellCost and spellPowerFactor, with 0 as the plain
     * attack.
     */
    private static String[] spellNames = new String[]{"", "旋风刺", "武仙剑", "伏魔剑", "梦回真武", "地呼啸", "乾坤一击", "致命地裂", "轮回神气", "飞玉漫天", "圆光附体", "强化", "金光护体", "玄天真气", "无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军", "三昧真火", "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃", "三昧真火", "土灵爪", "狂浪袭", "魔焰气"};
    /**
     * Multiplier on the caster's stat 7 in spell damage; it is 0 for plain and skill attacks 0 to
     * 3 and for the healing ids 10 to 13.
     */
    private static final byte[] spellPowerFactor = new byte[]{0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};
    /**
     * Points taken from the caster's slot 4 when an action with this id runs; id 0, the plain
     * attack, costs nothing.
     */
    private static final byte[] spellCost = new byte[]{0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100};
    /**
     * Per enemy id, the spell id the enemy casts on about half of its turns; 0 means it always
     * attacks plainly.
     */
    private static final byte[] enemySpell = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Enemy stats per enemy id, one byte each in an int, unpacked by startBattle into playerStats
     * 20 to 25.
     */
    private static final int[] enemyStatsA = new int[]{0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844};
    /**
     * More enemy stats per enemy id, one byte each, unpacked by startBattle into playerStats 26 to
     * 29.
     */
    private static final int[] enemyStatsB = new int[]{0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    /**
     * Experience each party member in the battle earns for beating this enemy id.
     */
    private static final short[] expGain = new short[]{0, 4, 3, 4, 5, 6, 6, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35, 73, 39, 121, 50, 222, 18, 28, 33, 40, 385};
    /**
     * Divided by 320 when paid out, so an entry of 660 yields 2 gold.
     */
    private static final short[] goldGain = new short[]{0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};
    /**
     * Total experience needed for each level; applyLevelUps compares against the entry at level +
     * 1, and the last entry lies above the 28000 experience cap.
     */
    private static final short[] levelThresholds = new short[]{0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
    /**
     * Id of the enemy in the current battle, indexing the enemy tables; applyAttack also divides
     * damage for some ids.
     */
    private static byte enemyId;
    /**
     * partyCount - 1, refreshed at battle start and on each battle paint: 1 when the partner
     * fights and can be targeted.
     */
    private static byte partnerFlag;
    /**
     * Frame of the enemy picture in enemySprites.
     */
    private static byte enemyKind;
    /**
     * -1 while actions animate, 0 choosing an action, 1 spell list, 2 item list, 3 choosing a
     * target, 4 result screen.
     */
    private static byte battleMode;
    private static byte battleCursor;
    /**
     * Action id whose name drawBattle shows in a banner during its animation; 0 hides the banner.
     */
    private static byte lastSkill;
    /**
     * Which floating number shows: defender * 3 plus 0 for damage, 1 for HP gained and 2 for MP
     * gained, or -1 for none. It chooses the position and the hitColors entry.
     */
    private static byte damageFloatKind;
    /**
     * Target picked on the target page, 0 hero or 1 partner; chooseAction also keeps it equal to
     * the member whose turn it is.
     */
    private static byte partyTarget;
    /**
     * Action picked from the battle list: a positive spell id, or the negative of an item id.
     */
    private static byte chosenId;
    /**
     * Whose turn it is: 0 hero, 1 partner, 2 enemy.
     */
    private static byte activeFighter;
    /**
     * 0 won, 1 lost, 2 fled.
     */
    private static byte battleResult;
    /**
     * Set during a physical hit on the partner; drawBattle then draws the enemy picture 28 pixels
     * right and 29 down.
     */
    private static byte enemyLunge;
    /**
     * Selected row of the battle list; keys move it freely and drawBattle clamps it into range on
     * the next paint.
     */
    private static byte menuIndex;
    /**
     * Defender of the running action.
     */
    private static byte actionTarget;
    /**
     * Spell effect frame drawn over the enemy while it is above 0.
     */
    private static byte effectFrame;
    /**
     * Pose per fighter during an action: 0 idle, 1 physical, 2 casting. Index 2 also shifts the
     * enemy frame and draws the enemy in front of the party.
     */
    private static byte[] actionFlags = new byte[]{0, 0, 0};
    private static short damageShown;
    /**
     * Lines of the victory panel; resultCount holds how many are filled.
     */
    private static String[] resultLines;
    private static byte resultCount;
    /**
     * Colors for damage, HP gain and MP gain, indexed by damageFloatKind % 3.
     */
    private static final int[] hitColors = new int[]{0xcc0000, 0x00cc00, 0x0000cc};
    /**
     * Whose name and stats drawBattleStats shows: 0 hero, 1 partner.
     */
    private byte heroIndex;
    /**
     * Set when the partner falls in battle; dismissing the result screen puts the partner back in
     * the party with at least 1 HP.
     */
    private boolean pendingPartyJoin;
    /**
     * Key waiting for the game loop, or -1000 when none; keyPressed and keyRepeated set it, and
     * handleKey resets it once the key should not act again.
     */
    private static int lastKey = -1000;
    /**
     * True when the queued key must be dropped after one handling. keyReleased and hideNotify set
     * it, and handleKey sets it for every key except walking on the map, so only walking repeats
     * until release.
     */
    private static boolean dropKey;
    /**
     * Top-level screen: 1 world, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 error, 16
     * handled by keys but not drawn, 17 about, 18 and 19 wipe animations.
     */
    private static byte screenState;
    /**
     * 100 ms ticks of the splash: after 10 the second splash image loads, at 30 a fake press ends
     * it, and 40 is the upper limit.
     */
    private static byte splashTicks;
    private static Random random = new Random();

    /**
     * Publishes this canvas in instance before anything else, creates the off-screen images and
     * starts the game thread; all game data loads later on that thread.
     */
    public RpgCanvas() {
        instance = this;
        bufferA = Image.createImage(128, 128);
        bufferB = Image.createImage(128, 128);
        // charsPerLine is 98 pixels divided by the width of a wide glyph, e.g. 8 for 12-pixel
        // glyphs; a zero width would divide by zero, so 12 is assumed then.
        if (font.charWidth('\u4e2d') != 0) {
            charsPerLine = (byte) (98 / font.charWidth('\u4e2d'));
        } else {
            charsPerLine = 12;
        }

        // Starts on the splash screen, which paint fills white with titleImage centered.
        screenState = 12;
        // The message is wrapped to 104 pixels here, once, for drawError.
        errorLines = wrapText("\u672c\u6e38\u620f\u9700\u8981\u901a\u8fc7GPRS\u7f51\u7edc\u4e0b\u8f7d\u8d44\u6e90\u3002\u5982\u679c\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\uff0c\u5219\u53ef\u80fd\u662f\u7531\u4e8e\u60a8\u7684\u7f51\u7edc\u5fd9\u9020\u6210\u7684\u3002\u60a8\u53ef\u4ee5\u91cd\u65b0\u5c1d\u8bd5\u6216\u5728\u7f51\u7edc\u901a\u7545\u65f6\u518d\u8bd5", 104, font, '\n');
        titleImage = loadImage("/net.png");
        new Thread(this).start();
    }

    /**
     * Puts party size, learned spells, global flags, inventory, gear, gold and stats back to a
     * fresh game; startNewGame calls it before loading level 0.
     */
    private void resetState() {
        partyCount = 1;

        for (int i = unlocks.length - 1; i >= 0; --i) {
            unlocks[i] = 0;
        }

        // Spells 4 and 7 are known from the start, one in the hero's range 1 to 6 and one in the
        // partner's range 7 to 13.
        unlocks[4] = 1;
        unlocks[7] = 1;

        // Only flags 0 to 9 are cleared here, the ones that carry across levels; loadLevel clears
        // the others.
        for (int i = 9; i >= 0; --i) {
            flags[i] = false;
        }

        for (int i = itemCounts.length - 1; i >= 0; --i) {
            itemCounts[i] = 0;
        }

        for (int i = equipped.length - 1; i >= 0; --i) {
            equipped[i] = 0;
        }

        // The hero starts with weapon 1 and shield 9 and no accessory, plus three of food 20 and
        // one of food 21.
        equipped[0] = 1;
        equipped[1] = 9;
        equipped[2] = 0;
        itemCounts[20] = 3;
        itemCounts[21] = 1;
        gold = 0;

        for (int i = 19; i >= 0; --i) {
            playerStats[i] = initialStats[i];
        }

        // Hero experience starts at 0 and the partner's at 62, which equals levelThresholds[3] and
        // so matches the partner's starting level 3 in initialStats.
        playerStats[30] = 0;
        playerStats[31] = 62;
    }

    /**
     * Loads the shared sprite sheet from the jar; an IOException is swallowed and leaves sprites
     * unset.
     */
    private void loadSprites() {
        try {
            sprites = new SpriteSheet(1, this.getClass().getResourceAsStream("/man.png"), 128, 128);
        } catch (IOException ex) {
        }
    }

    /**
     * Reads one level: the map stream with every scene and the start tile, then the scene sprite
     * sheet and the enemy sheet, and resets the world state. Because it runs on the game
     * thread, it first shows the loading screen and starts a second thread that repaints it while
     * loadProgress climbs. IOException reaches the callers, which show the error screen.
     */
    private void loadLevel(byte level) throws IOException {
        InputStream mapStream;
        InputStream spriteStream;
        InputStream enemyStream;

        currentLevel = level;
        GameMap.sprites = null;
        // The loading screen must be on before the helper thread starts, since that thread stops
        // as soon as screenState is no longer 14.
        screenState = 14;
        loadProgress = 0;
        // repaint and serviceRepaints show the loading screen at once, before the blocking reads
        // begin.
        repaint();
        serviceRepaints();
        new Thread(this).start();
        savingNotice = 0;

        // levels above 5 are downloaded, the first ones ship in the jar
        if (level > 5) {
            mapStream = openResource("m" + level + ".png");
        } else {
            mapStream = this.getClass().getResourceAsStream("/m" + level + ".png");
        }

        loadProgress = 40;
        // The first two bytes of the map stream are skipped and the third holds the scene count.
        mapStream.skip(2L);

        mapCount = (byte) mapStream.read();
        loadProgress = 50;
        // Pending interaction, battle trigger and quest text start fresh for each level.
        interactX = -1;
        interactY = -1;
        triggerId = -1;
        questText = "离开这鬼地方";
        mapLevels = new GameMap[mapCount];

        // Each GameMap reads its own section of the stream in turn, so the scenes lie back to back
        // in the file.
        for (byte i = 0; i < mapCount; ++i) {
            mapLevels[i] = new GameMap();
            mapLevels[i].load(mapStream, i);
        }

        loadProgress = 110;
        // After the scenes come the start column and row, copied into prevX and prevY so event
        // checks can pass on the first tick.
        prevX = heroX = (byte) mapStream.read();
        prevY = heroY = (byte) mapStream.read();

        // Level 0 starts with the camera row forced to 10 instead of the hero's row.
        if (level == 0) {
            mapLevels[0].cameraX = heroX;
            mapLevels[0].cameraY = 10;
        } else {
            mapLevels[0].cameraX = heroX;
            mapLevels[0].cameraY = heroY;
        }

        heroDirection = 0;
        mapStream.close();
        loadProgress = 120;

        // Downloaded levels have their own p<level> sheet; all jar levels share p0.
        if (level > 5) {
            spriteStream = openResource("p" + level + ".png");
        } else {
            spriteStream = this.getClass().getResourceAsStream("/p0.png");
        }

        loadProgress = 160;
        currentScene = 0;

        // GameMap.sprites stayed null from the start of the load until this new sheet is ready.
        GameMap.sprites = new SpriteSheet(0, spriteStream, 128, 128);
        for (int i = 10; i < flags.length; ++i) {
            flags[i] = false;
        }

        spriteStream.close();
        enemyStream = null;
        loadProgress = 260;

        // Downloaded levels read their enemy sheet from 60b<level>; every jar level uses b0,
        // whichever case of the switch it takes.
        if (level > 5) {
            enemyStream = openResource("60b" + level + ".png");
        } else {
            switch (level) {
                case 0:
                case 1:
                case 2:
                    enemyStream = this.getClass().getResourceAsStream("/b0.png");
                    break;
                case 3:
                case 4:
                case 5:
                    enemyStream = this.getClass().getResourceAsStream("/b0.png");
                    break;
            }
        }

        loadProgress = 300;
        enemySprites = new SpriteSheet(1, enemyStream, 128, 128);
        enemyStream.close();
        loadProgress = 360;
        // Only scene 0 is prepared now; scene changes in runEvent and loadGame call prepareScene
        // again.
        prepareScene(0);

        // Leaving state 14 also ends the loading thread's loop.
        screenState = 1;
        menuCursor = 0;
        listCursor = 0;
        menuState = 0;
        eventIndex = -1;
        eventStep = -1;
        textPage = -1;
        drawnCameraX = -1;
        drawnCameraY = -1;
        highlightFrame = -1;
        // With the counter at -1, the earliest possible encounter is on the second step, when it
        // reaches 1 and randomInt(6) can be 0.
        stepsSinceEncounter = -1;
        // initialized lets the next idle tick through handleKey so that condition type 1 events
        // run on arrival.
        initialized = true;
    }

    /**
     * Keeps in memory only the sprite frames the given scene uses, then builds its composed image.
     * Every frame is released first; then tile frames chosen by the low three bits of each tile
     * are loaded, followed by each frame a scene object uses, counted per frame in blockCounts.
     */
    private void prepareScene(int sceneIndex) {
        GameMap gameMap = mapLevels[sceneIndex];
        int frameCount = GameMap.sprites.getFrameCount();
        byte[] blockCounts = new byte[frameCount];

        for (byte i = 0; i < blockCounts.length; ++i) {
            GameMap.sprites.releaseImage(i);
        }

        boolean[] blockUsed = new boolean[8];

        for (byte y = 0; y < gameMap.height; ++y) {
            for (byte x = 0; x < gameMap.width; ++x) {
                // The low three bits of a tile pick its frame, e.g. tile value 11 uses frame 3.
                blockUsed[gameMap.tiles[x][y] & 7] = true;
            }
        }

        for (byte i = 0; i < 7; ++i) {
            if (blockUsed[i]) {
                GameMap.sprites.loadImage(i);
            }
        }

        for (byte i = 0; i < gameMap.objectCount; ++i) {
            // Object frames beyond the sheet's frame count are not counted, so they cannot index
            // past blockCounts.
            if (gameMap.objectFrame[i] < blockCounts.length) {
                blockCounts[gameMap.objectFrame[i]]++;
            }
        }

        for (byte i = 0; i < blockCounts.length; ++i) {
            if (blockCounts[i] > 0) {
                GameMap.sprites.loadImage(i);
            }
        }

        // The composed image depends on the scene's effectMode and is rebuilt on every scene
        // change.
        sceneArt = SpriteSheet.instance.buildImage(gameMap.effectMode);
    }

    /**
     * Handles one key on the world screen according to menuState: walking and event input in state
     * 0, then the system menu, the main menu and its pages, the shop and the read-only item
     * detail. The key arrives as a game action already mapped by handleKey: 1 up, 2 left, 5 right,
     * 6 down, 8 fire, -6 and -7 the left and right soft keys, -1000 none. Moving between pages is
     * done by changing menuState, which drawWorld follows.
     */
    private void handleGameKey(int key) {

        switch (menuState) {
            case 0:

                // With no running event, keys move the hero; a running event only takes keys that
                // advance its waiting part.
                if (eventIndex < 0) {
                    boolean moved = false;
                    switch (key) {
                        // The right soft key opens the main menu and the left soft key the system
                        // menu, both with the cursor on the first row.
                        case -7:
                            menuState = 2;
                            menuCursor = 0;
                            break;
                        case -6:
                            menuState = 1;
                            menuCursor = 0;
                            break;
                        case UP:
                            // A blocked step still turns the hero and recenters the camera; only a
                            // real step counts toward an encounter and sets moved.
                            if (mapLevels[currentScene].isPassable(heroX, heroY - 1)) {
                                heroY--;
                                stepsSinceEncounter++;
                                moved = true;
                            }
                            mapLevels[currentScene].cameraX = heroX;
                            mapLevels[currentScene].cameraY = heroY;
                            inputAccepted = false;
                            heroDirection = 2;
                            // prevY follows heroY at once, so the settled-position test in
                            // canRunEvent passes on the new tile in this same key handling.
                            prevY = heroY;
                            break;
                        case LEFT:
                            if (mapLevels[currentScene].isPassable(heroX - 1, heroY)) {
                                heroX--;
                                stepsSinceEncounter++;
                                moved = true;
                            }
                            mapLevels[currentScene].cameraX = heroX;
                            mapLevels[currentScene].cameraY = heroY;
                            inputAccepted = false;
                            heroDirection = 0;
                            prevX = heroX;
                            break;
                        case RIGHT:
                            if (mapLevels[currentScene].isPassable(heroX + 1, heroY)) {
                                heroX++;
                                stepsSinceEncounter++;
                                moved = true;
                            }
                            mapLevels[currentScene].cameraX = heroX;
                            mapLevels[currentScene].cameraY = heroY;
                            inputAccepted = false;
                            heroDirection = 4;
                            prevX = heroX;
                            break;
                        case DOWN:
                            if (mapLevels[currentScene].isPassable(heroX, heroY + 1)) {
                                heroY++;
                                stepsSinceEncounter++;
                                moved = true;
                            }
                            mapLevels[currentScene].cameraX = heroX;
                            mapLevels[currentScene].cameraY = heroY;
                            inputAccepted = false;
                            heroDirection = 6;
                            prevY = heroY;
                            break;
                        case FIRE:
                            // the tile the hero is facing
                            interactX = (byte) (heroX + (heroDirection == 0 ? -1 : 0) + (heroDirection == 4 ? 1 : 0));
                            // For example, facing right (direction 4) from column 5, row 7 records
                            // column 6, row 7; tryEvent below consumes it in this same key
                            // handling.
                            interactY = (byte) (heroY + (heroDirection == 2 ? -1 : 0) + (heroDirection == 6 ? 1 : 0));
                            break;
                    }

                    // random encounter
                    if (randomInt(6) < stepsSinceEncounter && moved) {
                        // Reaching here needs a real step and randomInt(6) below the step count:
                        // at a count of 1 the chance is 1 in 6, and from 6 on it is certain. The
                        // count restarts at -5 even when the scene has no encounters, so the next
                        // chance comes six steps later.
                        stepsSinceEncounter = -5;
                        if (mapLevels[currentScene].effectCount > 0) {
                            // A random entry of the scene's encounter list gives the enemy id
                            // (effectIds) and picture frame (effectArgs); key handling ends
                            // with the battle started.
                            int i = randomInt(mapLevels[currentScene].effectCount);
                            startBattle(mapLevels[currentScene].effectIds[i], mapLevels[currentScene].effectArgs[i]);
                            return;
                        }
                    }

                    // Events are checked after every handled key. The idle tick only gets here
                    // right after a load, while initialized is true, and clearing the flag
                    // afterwards limits type 1 conditions to that single check.
                    if (initialized) {
                        tryEvent();
                        initialized = false;
                    } else {
                        tryEvent();
                    }
                } else {
                    // Waiting part types 6, 7 and 8 advance on fire or the left soft key; other
                    // part types ignore keys here.
                    switch (mapLevels[currentScene].partType[mapLevels[currentScene].eventParts[eventIndex][eventStep]]) {

                        case 6:
                            if (key == FIRE || key == -6) {
                                // The part index selects a slice of the scene's text, with textEnd
                                // inclusive.
                                byte textIndex = mapLevels[currentScene].partIndex[mapLevels[currentScene].eventParts[eventIndex][eventStep]];

                                String s = mapLevels[currentScene].text.substring(mapLevels[currentScene].textStart[textIndex], mapLevels[currentScene].textEnd[textIndex] + 1);

                                // partData 1 or 2 adds one of two speaker prefixes, which then
                                // count toward the page math below.
                                if (mapLevels[currentScene].partData[mapLevels[currentScene].eventParts[eventIndex][eventStep]] == 1) {
                                    s = "阿尔: " + s;
                                }

                                if (mapLevels[currentScene].partData[mapLevels[currentScene].eventParts[eventIndex][eventStep]] == 2) {
                                    s = "吉鲁: " + s;
                                }

                                // Each page holds two lines of charsPerLine characters, e.g. a
                                // 40-character text at 8 per line has pages 0 to 2 since (40 - 1)
                                // / 16 = 2; past the last page the event continues.
                                byte lastPage = (byte) ((s.length() - 1) / (charsPerLine << 1));

                                if (textPage < lastPage) {
                                    ++textPage;
                                } else {
                                    runEvent(currentScene, true);
                                }
                            }
                            break;
                        case 7:
                            if (key == FIRE || key == -6) {
                                runEvent(currentScene, true);
                            }
                            break;
                        case 8:
                            if (key == FIRE || key == -6) {
                                runEvent(currentScene, true);
                            }
                            break;
                    }
                }

                break;
            // System menu rows: 0 continue, 1 save, 2 back to the title; the cursor wraps over
            // these three.
            case 1:

                switch (key) {
                    case -7:
                        if (menuCursor >= 0) {
                            menuState = 0;
                        }
                        break;
                    case -6:
                    case FIRE:
                        if (menuCursor == 0) {
                            menuState = 0;
                        } else if (menuCursor == 1) {
                            // The save runs on the game thread; menuCursor -1, -2 and -3 make
                            // drawWorld show the saving, finished and failed messages, and each
                            // waitFrame paints one of them before moving on.
                            menuCursor = -1;
                            waitFrame(100);
                            // A manual save uses the level number, below 100, as its slot, so
                            // saveGame also writes the map state record.
                            menuCursor = saveGame(currentLevel) ? (byte) -2 : (byte) -3;
                            waitFrame(200);
                            menuState = 0;
                        } else if (menuCursor == 3) {
                            try {
                                RecordStore.deleteRecordStore("sound");
                            } catch (RecordStoreException ex) {
                            }

                            try {
                                RecordStore rs = RecordStore.openRecordStore("sound", true);
                                byte[] sound = new byte[1];
                                rs.addRecord(sound, 0, sound.length);
                                rs.closeRecordStore();
                            } catch (RecordStoreException ex) {
                            }
                        } else if (menuCursor == 2) {
                            // Going back to the title does not save.
                            showTitle();
                        }
                        break;

                    case UP:
                        --menuCursor;
                        if (menuCursor == -1) {
                            menuCursor = 2;
                        }
                        break;
                    case DOWN:
                        ++menuCursor;
                        if (menuCursor == 3) {
                            menuCursor = 0;
                        }
                        break;
                }

                break;
            // Main menu rows: 0 stats, 1 items, 2 equipment, 3 quest text; the cursor wraps over
            // these four.
            case 2:
                switch (key) {
                    case -7:
                        menuState = 0;
                        break;
                    case -6:
                    case FIRE:
                        if (menuCursor == 0) {
                            menuState = 3;
                            menuCursor = 0;
                        } else if (menuCursor == 4) {
                            menuState = 6;
                            menuCursor = 0;
                            buildSpellList();
                        } else if (menuCursor == 1) {
                            openItemMenu(0);
                        } else if (menuCursor == 2) {
                            menuState = 11;
                            menuCursor = 0;
                        } else if (menuCursor == 3) {
                            menuState = 8;
                        }
                        break;

                    case UP:
                        --menuCursor;
                        if (menuCursor == -1) {
                            menuCursor = 3;
                        }
                        break;
                    case DOWN:
                        ++menuCursor;
                        if (menuCursor == 4) {
                            menuCursor = 0;
                        }
                        break;
                }

                break;

            // The stats and equipment pages share keys: the right soft key returns to the main
            // menu with the cursor on their row, up shows the hero, and down shows the partner
            // only in a party of two.
            case 3:
            case 11:
                switch (key) {
                    case -7:
                        menuCursor = (menuState == 3) ? (byte) 0 : (byte) 2;
                        menuState = 2;
                        break;
                    case UP:
                        menuCursor = 0;
                        break;
                    case DOWN:
                        if (partyCount == 2) {
                            menuCursor = 1;
                        }
                        break;
                }

                break;

            // Inventory list: fire opens the detail of the selected id, up and down move within
            // listItems, and other keys go to MenuBar.
            case 4:
                switch (key) {
                    case -7:
                        menuState = 2;
                        menuCursor = 1;
                        break;
                    case -6:
                    case FIRE:
                        // An empty tab has nothing to open.
                        if (listItems.length > 0) {
                            menuState = 5;
                            // textPage 0 makes the detail act on the hero; up and down there
                            // switch between hero and partner.
                            textPage = 0;
                            selectedItem = listItems[listCursor];
                        }
                        break;
                    case UP:
                        if (listCursor > 0) {
                            --listCursor;
                        }
                        break;
                    case DOWN:
                        if (listCursor < listItems.length - 1) {
                            ++listCursor;
                        }
                        break;
                    default:
                        // When MenuBar.handleKey reports true, listItems is rebuilt for the range
                        // of MenuBar.selectedIndex, with the cursor on its first row.
                        if (MenuBar.handleKey(key)) {
                            listItems = openItemsFor(itemRangeStart[MenuBar.selectedIndex], itemRangeEnd[MenuBar.selectedIndex], false);
                            listCursor = 0;
                        }
                        break;
                }
                break;
            // Item detail: fire eats food on the member in textPage, or equips gear into that
            // member's slot.
            case 5:
                switch (key) {
                    case -7:
                        menuState = 4;
                        break;
                    case -6:
                    case FIRE:
                        if (MenuBar.selectedIndex == 3) {
                            // Food adds its packed HP and MP bonuses to slots 2 and 4 of the
                            // member; they are then capped at the maxima in slots 1 and 3.
                            playerStats[2 + 10 * textPage] += statBonus(selectedItem, 1);
                            playerStats[4 + 10 * textPage] += statBonus(selectedItem, 3);
                            if (playerStats[2 + 10 * textPage] > playerStats[1 + 10 * textPage]) {
                                playerStats[2 + 10 * textPage] = playerStats[1 + 10 * textPage];
                            }
                            if (playerStats[4 + 10 * textPage] > playerStats[3 + 10 * textPage]) {
                                playerStats[4 + 10 * textPage] = playerStats[3 + 10 * textPage];
                            }
                        } else {
                            // The tab index doubles as the slot index, offset by 3 for the
                            // partner, e.g. a shield (tab 1) for the partner goes into
                            // equipped[4]. The worn item returns to the inventory first, so an
                            // empty slot adds to itemCounts[0].
                            byte slot = (byte) (MenuBar.selectedIndex + 3 * textPage);
                            ++itemCounts[equipped[slot]];
                            equipped[slot] = selectedItem;
                        }
                        // One of the used or equipped item leaves the inventory; at zero the tab
                        // is rebuilt and openItemMenu moves the page back to the list.
                        --itemCounts[selectedItem];
                        if (itemCounts[selectedItem] == 0) {
                            openItemMenu(MenuBar.selectedIndex);
                        }
                        break;
                    case UP:
                        textPage = 0;
                        break;
                    case DOWN:
                        if (partyCount == 2) {
                            textPage = 1;
                        }
                        break;
                }
                break;
            // Spell list: up and down walk spellList, left and right switch between hero
            // (menuCursor 0) and partner (1) and rebuild the list, and fire opens the target page
            // only for healing ids 10 to 13 the member can pay for.
            case 6:
                switch (key) {
                    case -7:
                        menuState = 2;
                        menuCursor = 3;
                        break;
                    case UP:
                        if (listCursor > 0) {
                            --listCursor;
                            selectedItem = spellList[listCursor];
                        }
                        break;
                    case LEFT:
                        if (menuCursor > 0) {
                            menuCursor = 0;
                            buildSpellList();
                        }
                        break;
                    case RIGHT:
                        if (partyCount == 2 && menuCursor == 0) {
                            menuCursor = 1;
                            buildSpellList();
                        }
                        break;
                    case DOWN:
                        if (listCursor < spellList.length - 1) {
                            ++listCursor;
                            selectedItem = spellList[listCursor];
                        }
                        break;
                    case FIRE:
                        if (selectedItem >= 10 && selectedItem <= 13 && spellCost[selectedItem] <= playerStats[4 + menuCursor * 10]) {
                            menuState = 7;
                            subCursor = 0;
                        }
                        break;
                }
                break;
            // Spell target page: up and down pick the row, and fire heals and charges the cost
            // with the same shares drawSkillDetail previews.
            case 7:
                switch (key) {
                    case -7:
                        menuState = 6;
                        break;
                    case UP:
                        subCursor = 0;
                        break;
                    case DOWN:
                        subCursor = 1;
                        break;
                    case FIRE:
                        short oldHp = playerStats[2];
                        short oldPartnerHp = playerStats[12];
                        // healShare counts twentieths of max HP: id 10 heals 4/20, 11 heals 16/20,
                        // 12 heals 7/20 and 13 heals 12/20; e.g. max HP 120 with id 12 adds 120 *
                        // 7 / 20 = 42.
                        int healShare = 0;
                        if (selectedItem == 10) {
                            healShare = 4;
                        }
                        if (selectedItem == 11) {
                            healShare = 16;
                        }
                        if (selectedItem == 12) {
                            healShare = 7;
                        }
                        if (selectedItem == 13) {
                            healShare = 12;
                        }
                        short newHp = (short) (playerStats[2] + playerStats[1] * healShare / 20);
                        short newPartnerHp = (short) (playerStats[12] + playerStats[11] * healShare / 20);
                        if (newHp > playerStats[1]) {
                            newHp = playerStats[1];
                        }
                        if (newPartnerHp > playerStats[11]) {
                            newPartnerHp = playerStats[11];
                        }
                        // Ids 10 and 11 heal only the chosen row; 12 and 13 heal both members.
                        if (selectedItem <= 11) {
                            if (subCursor == 0) {
                                playerStats[2] = newHp;
                            } else {
                                playerStats[12] = newPartnerHp;
                            }
                        } else {
                            playerStats[2] = newHp;
                            playerStats[12] = newPartnerHp;
                        }
                        // The cost comes from slot 14, the partner's MP, since the healing ids 10
                        // to 13 lie in the partner's spell range.
                        playerStats[14] -= spellCost[selectedItem];
                        menuState = 6;
                        break;
                }
                break;
            // Quest text: the right soft key or fire returns to the main menu on the quest row.
            case 8:
                switch (key) {
                    case -7:
                    case FIRE:
                        menuState = 2;
                        menuCursor = 3;
                        break;
                    default:
                        break;
                }
                break;
            // Shop, with the page in menuCursor set by event part 14: the right soft key closes it
            // and resumes the event, fire buys or sells the selected id, and right opens its
            // read-only detail.
            case 9:
                switch (key) {
                    case -7:
                        menuState = 0;
                        runEvent(currentScene, true);
                        break;
                    case -6:
                    case FIRE:
                        if (listItems.length == 0) {
                            break;
                        }
                        selectedItem = listItems[listCursor];
                        if (menuCursor == 4) {
                            // Selling pays half price rounded down, e.g. 35 gives 17, and gold
                            // stops at 9999; the sell page only lists owned ids.
                            gold += itemPrices[selectedItem] / 2;
                            if (gold > 9999) {
                                gold = 9999;
                            }
                            --itemCounts[selectedItem];
                            // At zero the id leaves the list, so the cursor goes back to the
                            // first row, as in the inventory.
                            if (itemCounts[selectedItem] == 0) {
                                listCursor = 0;
                            }
                        } else if (itemPrices[selectedItem] <= gold && itemCounts[selectedItem] < 99) {
                            gold -= itemPrices[selectedItem];
                            ++itemCounts[selectedItem];
                        }
                        break;
                    case UP:
                        if (listCursor > 0) {
                            --listCursor;
                        }
                        break;
                    case RIGHT:
                        if (listItems.length > 0) {
                            menuState = 10;
                            useMode = 1;
                            useItemId = listItems[listCursor];
                        }
                        break;
                    case DOWN:
                        if (listCursor < listItems.length - 1) {
                            ++listCursor;
                        }
                        break;
                }
                break;
            // Any confirm or back key leaves the read-only detail: to the shop when opened from
            // there, otherwise back to the battle screen.
            case 10:
                switch (key) {
                    case -7:
                    case -6:
                    case FIRE:
                        if (useMode == 1) {
                            menuState = 9;
                            break;
                        }
                        screenState = 2;
                        menuState = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Fills spellList with the learned spell ids of the member menuCursor names, hero ids 1 to 6
     * or partner ids 7 to 13, using a counting pass to size the array and a second pass to fill
     * it, then selects the first entry.
     */
    private void buildSpellList() {
        byte count = 0;
        if (menuCursor == 0) {
            for (byte i = 1; i <= 6; ++i) {
                if (unlocks[i] == 1) {
                    ++count;
                }
            }

            spellList = new byte[count];
            byte filled = 0;

            for (byte i = 1; i <= 6; ++i) {
                if (unlocks[i] == 1) {
                    spellList[filled++] = i;
                }
            }
        } else {
            for (byte i = 7; i <= 13; ++i) {
                if (unlocks[i] == 1) {
                    ++count;
                }
            }

            spellList = new byte[count];
            byte filled = 0;

            for (byte i = 7; i <= 13; ++i) {
                if (unlocks[i] == 1) {
                    spellList[filled++] = i;
                }
            }
        }
        listCursor = 0;
        selectedItem = spellList[listCursor];
    }

    /**
     * Opens the inventory on tab i: gives MenuBar the four tab names with their icon frames 22 to
     * 25, then lists the owned ids of that tab's range.
     */
    private void openItemMenu(int i) {
        menuState = 4;
        listCursor = 0;
        MenuBar.setItems(0, new String[]{"武器", "盾牌", "饰品", "食品"}, new int[]{22, 23, 24, 25}, panelWidth / 5);
        MenuBar.selectedIndex = i;
        listItems = openItemsFor(itemRangeStart[MenuBar.selectedIndex], itemRangeEnd[MenuBar.selectedIndex], false);
    }

    /**
     * Raises one member a level, up to 20. Max HP and max MP grow by the ratio of growthTable at
     * the old and new level times the larger of two stats, and then current HP gains a flat 100
     * and attack and defense 15 each.
     */
    private void levelUp(byte hero) {
        if (playerStats[hero * 10] >= 20) {
            return;
        }

        playerStats[hero * 10]++;

        if (hero == 0) {
            // For example, the hero going from level 1 to 2 with attack and defense 20 gains 1 *
            // 20 * 13 / (2 * 2 * 10) = 6 max HP.
            playerStats[hero * 10 + 1] = (short) (playerStats[hero * 10 + 1] + growthTable[playerStats[hero * 10] - 1] * Math.max(playerStats[hero * 10 + 5], playerStats[hero * 10 + 6]) * 13 / (growthTable[playerStats[hero * 10]] * playerStats[hero * 10] * 10));
            playerStats[hero * 10 + 3] = (short) (playerStats[hero * 10 + 3] + growthTable[playerStats[hero * 10] - 1] * Math.max(playerStats[hero * 10 + 7], playerStats[hero * 10 + 8]) * 3 / (growthTable[playerStats[hero * 10]] * playerStats[hero * 10] * 2));
        } else {
            // The partner grows by other factors, 3/2 for HP and 6/5 for MP, against 13/10 and 3/2
            // for the hero.
            playerStats[hero * 10 + 1] = (short) (playerStats[hero * 10 + 1] + growthTable[playerStats[hero * 10] - 1] * Math.max(playerStats[hero * 10 + 5], playerStats[hero * 10 + 6]) * 3 / (growthTable[playerStats[hero * 10]] * playerStats[hero * 10] * 2));
            playerStats[hero * 10 + 3] = (short) (playerStats[hero * 10 + 3] + growthTable[playerStats[hero * 10] - 1] * Math.max(playerStats[hero * 10 + 7], playerStats[hero * 10 + 8]) * 6 / (growthTable[playerStats[hero * 10]] * playerStats[hero * 10] * 5));
        }

        playerStats[hero * 10 + 2] = (short) (playerStats[hero * 10 + 2] + 100);
        playerStats[hero * 10 + 5] = (short) (playerStats[hero * 10 + 5] + 15);
        playerStats[hero * 10 + 6] = (short) (playerStats[hero * 10 + 6] + 15);
    }

    /**
     * Returns item ids from typeStart to typeEnd inclusive, in ascending order: every id when
     * allIds is true, which the buying pages use, otherwise only ids with a count above 0,
     * sized by a counting pass before the filling pass.
     */
    private byte[] openItemsFor(int typeStart, int typeEnd, boolean allIds) {
        byte[] items;

        // all ids of the range, or only those the party owns
        if (allIds) {
            items = new byte[typeEnd - typeStart + 1];
            for (int i = items.length - 1; i >= 0; --i) {
                items[i] = (byte) (i + typeStart);
            }
            return items;
        }

        byte count = 0;
        for (int typeIdx = typeStart; typeIdx <= typeEnd; ++typeIdx) {
            if (itemCounts[typeIdx] > 0) {
                ++count;
            }
        }

        items = new byte[count];
        byte filled = 0;
        for (int typeIdx = typeStart; typeIdx <= typeEnd; ++typeIdx) {
            if (itemCounts[typeIdx] > 0) {
                items[filled] = (byte) typeIdx;
                filled++;
            }
        }

        return items;
    }

    /**
     * Unpacks one bonus of an item from itemStatBits: types 1 and 2 read bits 6 to 11, 3 and 4
     * bits 0 to 5, 5 bits 26 to 31 and 6 bits 21 to 25, and any other type gives 0. In the two
     * 6-bit HP and MP fields the value 63 stands for 300, so an entry with 63 in bits 6 to 11
     * restores 300 HP.
     */
    private short statBonus(byte item, int statType) {
        short bonus = 0;

        switch (statType) {
            case 1:
            case 2:
                bonus = (short) (itemStatBits[item] >> 6 & 0x3F);
                if (bonus == 63) {
                    bonus = 300;
                }
                break;
            case 3:
            case 4:
                bonus = (short) (itemStatBits[item] & 0x3F);
                if (bonus == 63) {
                    bonus = 300;
                }
                break;
            case 5:
                // Shifting a negative entry keeps its sign bits, but the 0x3F mask leaves only the
                // six field bits, so the result is always 0 to 63.
                bonus = (short) (itemStatBits[item] >> 26 & 0x3F);
                break;
            case 6:
                bonus = (short) (itemStatBits[item] >> 21 & 0x1F);
                break;
            default:
                break;
        }

        return bonus;
    }

    /**
     * Returns a stat including gear. Indices 0 to 19 add the bonuses of the member's three
     * equipped items for stat type index % 10, e.g. partner attack, index 15, adds type 5 of
     * equipped[3] to [5]; enemy slots from 20 come back unchanged.
     */
    public short totalStat(int index) {
        if (index > 19) {
            return playerStats[index];
        }

        // base value plus the bonuses of the three equipped items
        return (short) (playerStats[index] + statBonus(equipped[0 + (index >= 10 ? 3 : 0)], index % 10) + statBonus(equipped[1 + (index >= 10 ? 3 : 0)], index % 10) + statBonus(equipped[2 + (index >= 10 ? 3 : 0)], index % 10));
    }

    /**
     * Draws the map through the scene's drawHud, then the overlay for menuState, mirroring the
     * pages handleGameKey moves between.
     */
    private void drawWorld(Graphics graphics) {
        mapLevels[currentScene].drawHud(graphics, heroDirection, heroX, heroY);

        switch (menuState) {
            case 0:
                // The notice shows while runEvent auto-saves before a level change.
                if (savingNotice == 1) {
                    drawMessage(graphics, "自动存盘中...");
                }
                break;
            case 1:
                if (menuCursor == -1) {
                    drawMessage(graphics, "存盘中请稍候");
                    break;
                }
                if (menuCursor == -2) {
                    drawMessage(graphics, "存盘完毕");
                    break;
                }
                if (menuCursor == -3) {
                    drawMessage(graphics, "存盘失败");
                    break;
                }
                drawMenu(graphics, new String[]{"继续游戏", "保存进度", "返回主菜单"}, menuCursor, 64, 64, true);
                break;
            case 2:
                drawMenu(graphics, new String[]{"属性", "物品", "装备", "任务"}, menuCursor, 64, 64, true);

                // Gold is right-aligned by hand from its digit count times the width of '0', and
                // four one-pixel offset copies in grey outline the white text.
                String s = Integer.toString(gold);
                int goldX = 128 - s.length() * font.charWidth('0');

                sprites.drawFrameOffset(graphics, 21, goldX - 40, 6);
                graphics.setColor(192, 192, 192);
                graphics.drawString(s, goldX - 1 - 5, 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(s, goldX + 1 - 5, 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(s, goldX - 5, 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(s, goldX - 5, 3, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(s, goldX - 5, 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                drawStatsPage(graphics, menuCursor);
                break;
            case 4:
                drawItemList(graphics, -1);
                break;
            case 5:
                drawItemDetail(graphics, true, selectedItem, MenuBar.selectedIndex);
                break;
            case 6:
                drawSpellList(graphics);
                break;
            case 7:
                drawSkillDetail(graphics);
                break;
            case 8:
                drawMessage(graphics, questText);
                break;
            case 9:
                mapLevels[currentScene].drawHud(graphics, heroDirection, heroX, heroY);
                drawItemList(graphics, menuCursor);
                break;
            case 10:
                // With useMode 1 the detail works out the tab from the item id; from battle it is
                // given tab 3, food.
                drawItemDetail(graphics, false, useItemId, (useMode == 1) ? -1 : 3);
                break;
            case 11:
                drawEquipPage(graphics, menuCursor);
                break;
        }

        graphics.translate(0, 0);
    }

    /**
     * Checks each member below level 20 against the threshold for the next level and raises at
     * most one level each, returning bit 1 for the hero and bit 2 for the partner, so 3 means both.
     * Spells unlock by the hero's level in playerStats[0]: ids 1 and 2 when the hero levels, ids
     * 8, 9 and 13 when the partner does.
     */
    private byte applyLevelUps() {
        byte levelsUp = 0;
        // For example, the hero at level 2 with 70 experience reaches levelThresholds[3] = 62 and
        // goes up one level.
        if (playerStats[0] < 20 && playerStats[30] >= levelThresholds[playerStats[0] + 1]) {
            levelUp((byte) 0);
            ++levelsUp;
            if (playerStats[0] >= 4) {
                unlocks[1] = 1;
            }
            if (playerStats[0] >= 11) {
                unlocks[2] = 1;
            }
        }
        if (playerStats[10] < 20 && playerStats[31] >= levelThresholds[playerStats[10] + 1]) {
            levelUp((byte) 1);
            levelsUp += 2;
            if (playerStats[0] >= 8) {
                unlocks[8] = 1;
            }
            if (playerStats[0] >= 15) {
                unlocks[9] = 1;
            }
            if (playerStats[0] >= 16) {
                unlocks[13] = 1;
            }
        }
        return levelsUp;
    }

    /**
     * Starts a battle with enemy id and picture frame kind: plays four 100 ms frames of the
     * shutter closing, unpacks the enemy's stats into playerStats 20 to 29, resets the turn state
     * and switches to screenState 2. It blocks the game thread while the shutter runs.
     */
    private void startBattle(byte id, byte kind) {
        shutterLevel = 1;
        while (shutterLevel <= 4) {
            waitFrame(100);
            ++shutterLevel;
        }
        shutterLevel = 0;

        // partnerFlag decides whether the partner gets a turn and can be hit.
        partnerFlag = (byte) (partyCount - 1);

        enemyId = id;
        enemyKind = kind;

        // enemy stats are packed one byte each
        playerStats[20] = (short) (enemyStatsA[id] >> 24 & 0xFF);
        playerStats[21] = (short) (enemyStatsA[id] >> 16 & 0xFF);
        // Enemy HP and MP start at their maximums.
        playerStats[22] = playerStats[21];
        playerStats[23] = (short) (enemyStatsA[id] >> 8 & 0xFF);
        playerStats[24] = playerStats[23];
        playerStats[25] = (short) (enemyStatsA[id] & 0xFF);
        playerStats[26] = (short) (enemyStatsB[id] >> 24 & 0xFF);
        playerStats[27] = (short) (enemyStatsB[id] >> 16 & 0xFF);
        playerStats[28] = (short) (enemyStatsB[id] >> 8 & 0xFF);
        playerStats[29] = (short) (enemyStatsB[id] & 0xFF);

        highlightFrame = -1;
        screenState = 2;
        battleMode = 0;
        battleCursor = 0;
        effectFrame = 0;
        activeFighter = 0;
        partyTarget = 0;
        System.gc();
    }

    /**
     * Draws the battle: background, enemy, spell effect and party sprites, then either the result
     * panel, the animation overlays (spell name and floating number), or the action panel with the
     * spell or item list. It also sets chosenId from the clamped list row, so handleDialogKey acts
     * on the row drawn last.
     */
    private void drawBattle(Graphics graphics) {
        partnerFlag = (byte) (partyCount - 1);

        int enemyX = 10;
        int enemyY = 46;
        // enemyLunge 1 draws the enemy 28 pixels right and 29 down.
        if (enemyLunge == 1) {
            enemyX += 28;
            enemyY += 29;
        }

        int enemyFrame = enemyKind;
        // While an action animates, the enemy's pose flag is added to its frame.
        if (battleMode < 0) {
            enemyFrame += actionFlags[2];
        }

        graphics.setColor(160, 160, 160);
        graphics.fillRect(0, 0, 128, 128);
        // A defeated enemy is not drawn; otherwise it is drawn behind the party while idle and in
        // front of it while it acts.
        if (playerStats[22] > 0 && actionFlags[2] == 0) {
            enemySprites.drawFrameOffset(graphics, enemyFrame, enemyX, enemyY);
        }
        if (effectFrame > 0) {
            sprites.drawFrameOffset(graphics, effectFrame, 10, 46);
        }

        if (partnerFlag == 1) {
            // Poses come from actionFlags only while animating; the partner uses frames 12 to 14
            // and the hero 9 to 11.
            sprites.drawFrameOffset(graphics, (battleMode >= 0 ? 0 : actionFlags[1]) + 12, 128, 95);
        }

        sprites.drawFrameOffset(graphics, (battleMode >= 0 ? 0 : actionFlags[0]) + 9, 100, 76);

        if (playerStats[22] > 0 && actionFlags[2] > 0) {
            enemySprites.drawFrameOffset(graphics, enemyFrame, enemyX, enemyY);
        }

        // Result screen: a bottom bar names the outcome and, after a win, a centered panel lists
        // resultLines.
        if (battleMode == 4) {
            graphics.setColor(7833753);
            graphics.fillRect(0, 128 - font.getHeight() - 6, 128, font.getHeight() + 6);
            graphics.setColor(11119017);
            graphics.drawLine(0, 128 - font.getHeight() - 6, 127, 128 - font.getHeight() - 6);
            graphics.drawLine(127, 127, 127, 128 - font.getHeight() - 6);
            graphics.drawLine(0, 128 - font.getHeight() - 6, 0, 127);
            graphics.drawLine(0, 127, 127, 127);
            graphics.setColor(128);

            graphics.drawString(((battleResult == 0) ? "战斗胜利" : ((battleResult == 1) ? "战斗失败" : "脱离战斗")), 64, 128 - font.getHeight() - 3, Graphics.TOP | Graphics.HCENTER);

            if (battleResult == 0) {
                int longest = 0;
                for (byte i = 0; i < resultCount; ++i) {
                    if (resultLines[i].length() > longest) {
                        longest = resultLines[i].length();
                    }
                }
                longest *= 12;
                // The victory panel grows with the line count, font height + 2 per line plus 10
                // above and below the middle.
                drawPanel(graphics, 0, 64 - (font.getHeight() + 2) * resultCount / 2 - 10, 128, 64 + (font.getHeight() + 2) * resultCount / 2 + 10, true);
                graphics.setColor(16777215);

                for (byte i = 0; i < resultCount; ++i) {
                    graphics.drawString(resultLines[i], 64, 64 - (font.getHeight() + 2) * resultCount / 2 - 10 + i * (font.getHeight() + 2) + 13, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }

        if (battleMode < 0) {
            // During an action no tab is selected in the stats panel.
            if (actionTarget < 2) {
                drawBattleStats(graphics, actionTarget, -1);
            } else {
                drawBattleStats(graphics, activeFighter, -1);
            }

            if (lastSkill > 0) {
                // The banner reaches half a wide glyph per character on each side of the center.
                drawPanel(graphics, 58 - spellNames[lastSkill].length() * (font.charWidth('中') >> 1), 4, 70 + spellNames[lastSkill].length() * (font.charWidth('中') >> 1), 4 + font.getHeight() + 6, true);
                graphics.setColor(16777215);
                graphics.drawString(spellNames[lastSkill], 64, 7, Graphics.TOP | Graphics.HCENTER);
            }
            if (damageFloatKind >= 0) {
                int textX;
                int textY;

                // damageFloatKind / 3 picks the fighter: below 3 the hero, below 6 the partner,
                // otherwise the enemy.
                if (damageFloatKind < 3) {
                    textX = 110;
                    textY = 56;
                } else if (damageFloatKind < 6) {
                    textX = 142;
                    textY = 90;
                } else {
                    textX = 34;
                    textY = 86;
                }

                graphics.setColor(255, 255, 255);
                // Damage of 0 reads as a dodge; gains of 0 never reach here, since applyAttack
                // only floats positive gains.
                String s = (damageShown == 0 && damageFloatKind % 3 == 0) ? "躲闪" : String.valueOf(damageShown);
                // Four white copies one pixel off in each direction outline the colored number.
                graphics.drawString(s, textX - 1, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(s, textX, textY - 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(s, textX + 1, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(s, textX, textY + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(hitColors[damageFloatKind % 3]);
                graphics.drawString(s, textX, textY, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawBattleStats(graphics, activeFighter, battleCursor);
            // The spell or item list is rebuilt on every paint, from unlocks for the active member
            // or from owned food ids 20 to 29.
            if (battleMode == 1 || battleMode == 2) {
                byte count = 0;
                byte[] ids;
                byte listSize;
                String[] names;
                byte[] values;

                if (battleMode == 1) {
                    if (activeFighter == 0) {
                        for (byte id = 1; id <= 6; ++id) {
                            if (unlocks[id] == 1) {
                                ++count;
                            }
                        }

                        ids = new byte[count];
                        listSize = 0;

                        for (byte id = 1; id <= 6; ++id) {
                            if (unlocks[id] == 1) {
                                ids[listSize] = id;
                                listSize++;
                            }
                        }
                    } else {
                        for (byte id = 7; id <= 13; ++id) {
                            if (unlocks[id] == 1) {
                                ++count;
                            }
                        }

                        ids = new byte[count];
                        listSize = 0;

                        for (byte id = 7; id <= 13; ++id) {
                            if (unlocks[id] == 1) {
                                ids[listSize] = id;
                                listSize++;
                            }
                        }
                    }

                    names = new String[listSize];
                    values = new byte[listSize];

                    for (byte i = 0; i < listSize; ++i) {
                        names[i] = spellNames[ids[i]];
                        values[i] = spellCost[ids[i]];
                    }
                } else {
                    ids = openItemsFor(20, 29, false);
                    listSize = (byte) ids.length;
                    names = new String[listSize];
                    values = new byte[listSize];

                    for (byte i = 0; i < listSize; ++i) {
                        names[i] = itemNames[ids[i]];
                        values[i] = itemCounts[ids[i]];
                    }
                }
                drawPanel(graphics, 128 - panelWidth >> 1, 128 - panelHeight >> 1, (128 - panelWidth >> 1) + panelWidth, (128 - panelHeight >> 1) + panelHeight, true);

                if (listSize != 0) {
                    // menuIndex is clamped here, because the keys only step it; the clamped row
                    // then sets chosenId.
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                    if (menuIndex >= listSize) {
                        menuIndex = (byte) (listSize - 1);
                    }
                    chosenId = ids[menuIndex];
                    // items are passed on as negative ids
                    if (battleMode == 2) {
                        chosenId = (byte) -chosenId;
                    }
                    // Rows fill the panel, e.g. (127 - 8) / (13 + 2) = 7 rows for a 13-pixel font,
                    // and the window keeps the selection second from the top until the end of the
                    // list.
                    int rows = (panelHeight - 8) / (font.getHeight() + 2);
                    byte first = (byte) (menuIndex - 1);
                    if (first > listSize - rows) {
                        first = (byte) (listSize - rows);
                    }
                    if (first < 0) {
                        first = 0;
                    }

                    fillPanel(graphics, (128 - panelWidth >> 1) + 5, (menuIndex - first) * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 6, (128 - panelWidth >> 1) + panelWidth - 10, (menuIndex - first) * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 4 + font.getHeight());

                    for (byte i = 0; i < rows && first + i < listSize; ++i) {
                        graphics.setColor((first + i == menuIndex) ? 128 : 16777215);

                        // Spells the active member cannot afford are drawn in a separate warning
                        // color.
                        if (battleMode == 1 && spellCost[ids[first + i]] > playerStats[4 + activeFighter * 10]) {
                            graphics.setColor(16275456);
                        }

                        graphics.drawString(names[first + i], (128 - panelWidth >> 1) + 9, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 7, Graphics.TOP | Graphics.LEFT);

                        graphics.drawString(String.valueOf(values[first + i]), (128 - panelWidth >> 1) + panelWidth - 20, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 7, Graphics.TOP | Graphics.RIGHT);

                        // Three vertical lines of shrinking height draw a small right arrow beside
                        // the selected item, the key that opens its detail.
                        if (battleMode == 2 && first + i == menuIndex) {
                            graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 50, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 4, (128 - panelWidth >> 1) + panelWidth - 50, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 8);
                            graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 49, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 5, (128 - panelWidth >> 1) + panelWidth - 49, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 7);
                            graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 48, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 6, (128 - panelWidth >> 1) + panelWidth - 48, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 6);
                        }
                    }

                    // The scroll bar appears only when the list is longer than the visible rows.
                    if (listSize > rows) {
                        drawScrollBar(graphics, (128 - panelWidth >> 1) + panelWidth - 10, 34, 3, (font.getHeight() + 2) * rows, first, listSize - first - rows, rows);
                    }
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString("空", (128 - panelWidth >> 1) + (panelWidth >> 1), (128 - panelHeight >> 1) + (panelHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (notEnoughSpirit) {
            drawMessage(graphics, "士气不足");
        }

        System.gc();
    }

    /**
     * Handles battle keys by battleMode: action choice, spell list, item list, target choice and
     * result screen. A completed choice goes to chooseAction, which runs the whole round on the
     * game thread before returning.
     */
    private void handleDialogKey(int key) {
        // During the defeat banner any key jumps the timer to its end, so paint returns to the
        // title, and does nothing else.
        if (showBanner) {
            bannerTimer = 30;
            repaint();
            return;
        }

        // A pending cost message uses up the key that dismisses it.
        if (notEnoughSpirit) {
            notEnoughSpirit = false;
            return;
        }

        switch (battleMode) {

            case 0:
                switch (key) {
                    case -6:
                    case FIRE:
                        switch (battleCursor) {
                            // Attack targets the enemy, fighter 2, with action 0.
                            case 0:
                                chooseAction(activeFighter, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battleMode = 2;
                                menuIndex = 0;
                                break;
                            case 2:
                                battleMode = 1;
                                menuIndex = 0;
                                break;
                            case 3:
                                endBattle(2);
                                break;
                        }
                        break;
                    // Up or left and down or right toggle between the first two actions;
                    // needsRedraw false repaints only the stats panel.
                    case UP:
                    case LEFT:
                        if (--battleCursor < 0) {
                            battleCursor = 1;
                        }
                        needsRedraw = false;
                        break;
                    case RIGHT:
                    case DOWN:
                        if (++battleCursor > 1) {
                            battleCursor = 0;
                        }
                        needsRedraw = false;
                        break;
                }
                break;

            case 1:
                switch (key) {
                    case -7:
                        battleMode = 0;
                        break;
                    case -6:
                    case FIRE:
                        // chosenId is positive in spell mode, so spellCost can index it directly.
                        if (spellCost[chosenId] > playerStats[4 + activeFighter * 10]) {
                            notEnoughSpirit = true;
                            break;
                        }
                        // Healing spells need a target and go to the target page; the others hit
                        // the enemy.
                        if (chosenId >= 10 && chosenId <= 13) {
                            battleMode = 3;
                            partyTarget = 0;
                        } else {
                            chooseAction(activeFighter, (byte) 2, chosenId);
                        }
                        break;
                    case UP:
                        --menuIndex;
                        break;
                    case DOWN:
                        ++menuIndex;
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -7:
                        battleMode = 0;
                        break;
                    case -6:
                    case FIRE:
                        // The list is built again to make sure some food is owned before chosenId
                        // is used.
                        if (openItemsFor(20, 29, false).length == 0) {
                            break;
                        }
                        // With a partner the item needs a target; alone it goes to the hero.
                        if (partnerFlag == 1) {
                            battleMode = 3;
                            partyTarget = 0;
                        } else {
                            chooseAction(activeFighter, (byte) 0, chosenId);
                        }
                        break;
                    case UP:
                        --menuIndex;
                        break;
                    case RIGHT:
                        // Right shows the item's detail on the world screen's read-only page;
                        // leaving that page returns to screenState 2.
                        if (openItemsFor(20, 29, false).length > 0) {
                            screenState = 1;
                            menuState = 10;
                            useMode = 0;
                            // chosenId holds the negated item id, so negating it again gives the
                            // id.
                            useItemId = (byte) -chosenId;
                        }
                        break;
                    case DOWN:
                        ++menuIndex;
                        break;
                }
                break;
            case 3:
                switch (key) {
                    case -7:
                        // Back returns to the list the choice came from: a positive chosenId means
                        // a spell, a negative one an item.
                        if (chosenId > 0) {
                            battleMode = 1;
                            break;
                        }
                        battleMode = 2;
                        break;
                    case -6:
                    case FIRE:
                        chooseAction(activeFighter, partyTarget, chosenId);
                        break;
                    case UP:
                    case RIGHT:
                        // Row 1, the partner, can only be picked when partnerFlag is 1; heroIndex
                        // follows so the stats panel shows the target.
                        if (partnerFlag == 1) {
                            partyTarget = 1;
                            heroIndex = partyTarget;
                        }
                        break;
                    case LEFT:
                    case DOWN:
                        partyTarget = 0;
                        heroIndex = partyTarget;
                        break;
                }
                break;
            case 4:
                // Dismissing the result restores a fallen partner, returns to the world and runs
                // tryEvent with triggerId set to this enemy, so a type 5 condition can follow up
                // the fight.
                if (key == FIRE || key == -6) {
                    if (pendingPartyJoin) {
                        pendingPartyJoin = false;
                        partyCount = 2;
                        if (playerStats[12] == 0) {
                            playerStats[12] = 1;
                        }
                    }
                    screenState = 1;
                    triggerId = enemyId;
                    tryEvent();
                    waitFrame(200);
                }
                break;
        }
    }

    /**
     * Runs one party action and, after the last party member's turn, the enemy's reply, all with
     * blocking waitFrame pauses. target is 0 hero, 1 partner or 2 enemy; action is a spell id, 0
     * for a plain attack, or a negative item id.
     */
    private void chooseAction(byte attacker, byte target, byte action) {
        battleMode = -1;
        applyAttack(attacker, target, action);

        battleCursor = 0;
        // Enemy HP at 0 wins at once and skips the enemy's turn.
        if (playerStats[22] <= 0) {
            endBattle(0);
        } else {
            ++activeFighter;
            // After the hero, the partner acts when partnerFlag is 1; otherwise the turn passes to
            // the enemy.
            if (activeFighter > partnerFlag) {
                activeFighter = 2;
            } else {
                partyTarget = activeFighter;
            }
            // the enemy's turn
            if (activeFighter == 2) {
                // The enemy hits a random party member, using its enemySpell entry when
                // randomInt(2) is 0; for most enemies that entry is 0, a plain attack.
                applyAttack(2, randomInt(partnerFlag + 1), (randomInt(2) == 0) ? enemySpell[enemyId] : 0);
                // The hero at 0 HP loses the battle even while the partner stands.
                if (playerStats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                // A fallen partner leaves the party for the rest of the battle; pendingPartyJoin
                // brings it back afterwards.
                if (playerStats[12] <= 0) {
                    partyCount = 1;
                    pendingPartyJoin = true;
                }
                // The round starts again with the hero.
                activeFighter = 0;
                partyTarget = 0;
                heroIndex = 0;
            }
            battleMode = 0;
        }
    }

    /**
     * Resolves one action of attacker on defender and animates it: a negative kind uses an item, 0
     * to 3 is a physical strike, 10 to 13 heals, and the remaining ids are damaging spells.
     * Fighter f reads stats from playerStats[f * 10 + k], with 2 for the enemy, and each stage
     * waits with waitFrame so paint shows poses and numbers in order.
     */
    private void applyAttack(int attacker, int defender, int kind) {
        int damage = 0;

        actionTarget = (byte) defender;
        lastSkill = (byte) kind;
        enemyLunge = 0;
        damageFloatKind = -1;

        // Spell ids pay their cost up front; the plain attack, id 0, costs nothing.
        if (kind >= 0) {
            playerStats[4 + attacker * 10] = (short) (playerStats[4 + attacker * 10] - spellCost[kind]);
        }
        // negative kinds are items
        if (kind < 0) {
            // Item use: one is consumed and its packed HP and MP bonuses go to the defender, each
            // capped at its maximum.
            actionFlags[attacker] = 0;
            itemCounts[-kind]--;

            short oldHp = playerStats[2 + defender * 10];
            short oldMp = playerStats[4 + defender * 10];

            playerStats[2 + 10 * defender] = (short) (playerStats[2 + 10 * defender] + statBonus((byte) -kind, 1));
            playerStats[4 + 10 * defender] = (short) (playerStats[4 + 10 * defender] + statBonus((byte) -kind, 3));
            if (playerStats[2 + 10 * defender] > playerStats[1 + 10 * defender]) {
                playerStats[2 + 10 * defender] = playerStats[1 + 10 * defender];
            }
            if (playerStats[4 + 10 * defender] > playerStats[3 + 10 * defender]) {
                playerStats[4 + 10 * defender] = playerStats[3 + 10 * defender];
            }

            short hpGain = (short) (playerStats[2 + 10 * defender] - oldHp);
            short mpGain = (short) (playerStats[4 + 10 * defender] - oldMp);

            // Only positive gains float, HP first then MP, each for 500 ms.
            if (hpGain > 0) {
                damageShown = hpGain;
                damageFloatKind = (byte) (1 + defender * 3);
                waitFrame(500);
            }

            if (mpGain > 0) {
                damageShown = mpGain;
                damageFloatKind = (byte) (2 + defender * 3);
                waitFrame(500);
            }
        } else if (kind <= 3) {
            // enemyLunge 1 shifts the enemy picture while it strikes the partner.
            if (defender == 0) {
                enemyLunge = -1;
            }
            if (defender == 1) {
                enemyLunge = 1;
            }
            actionFlags[attacker] = 1;

            waitFrame(500);

            damageFloatKind = (byte) (defender * 3);

            // One strike in nine misses for 0 damage.
            if (randomInt(9) < 1) {
                damage = 0;
            } else {
                // If attack is less than 10 over defense, damage is attack squared over three
                // times defense; otherwise the difference is scaled by the two levels. Both add
                // randomInt of twice the attacker's level, e.g. attack 20 on defense 15 at level 1
                // gives 400 / 45 = 8 plus 0 or 1.
                if (totalStat(5 + attacker * 10) - totalStat(6 + defender * 10) < 10) {
                    damage = totalStat(5 + attacker * 10) * totalStat(5 + attacker * 10) / (totalStat(6 + defender * 10) * 3) + randomInt(playerStats[attacker * 10] * 2);
                } else {
                    damage = (playerStats[attacker * 10] + 2) * (totalStat(5 + attacker * 10) - totalStat(6 + defender * 10)) / (playerStats[defender * 10] + 2) + randomInt(playerStats[attacker * 10] * 2);
                }

                // Skill ids 1 to 3 multiply the strike by 4/3, 8/5 and 23/10.
                if (kind == 1) {
                    damage = damage * 4 / 3;
                }

                if (kind == 2) {
                    damage = damage * 8 / 5;
                }

                if (kind == 3) {
                    damage = damage * 23 / 10;
                }

                // A plain attack doubles when randomInt(999) falls below the attacker's stat 9,
                // e.g. 50 gives about a 5 percent chance.
                if (kind == 0 && randomInt(999) < totalStat(9 + attacker * 10)) {
                    damage *= 2;
                }

                // Damage is at least 1, a defense above 250 always takes exactly 1, and while the
                // enemy id is above 26 every physical hit in that battle, by either side, is
                // divided by 3.
                if (damage < 1) {
                    damage = 1;
                }

                if (totalStat(6 + defender * 10) > 250) {
                    damage = 1;
                }
                if (enemyId > 26) {
                    damage /= 3;
                }
            }

            // HP drops by the shown amount and stops at 0.
            damageShown = (short) damage;

            waitFrame(500);
            playerStats[2 + 10 * defender] = (short) (playerStats[2 + 10 * defender] - damageShown);

            if (playerStats[2 + 10 * defender] < 0) {
                playerStats[2 + 10 * defender] = 0;
            }
        } else if (kind > 9 && kind <= 13) {
            // Healing: ids 10 and 11 restore a fifth and all of the target's max HP, ids 12 and 13
            // restore 7/20 and 12/20 of each member's max HP, and both are then capped at the
            // maximum.
            actionFlags[attacker] = 2;

            waitFrame(500);

            short oldHp = playerStats[2];
            short oldPartnerHp = playerStats[12];

            if (kind <= 11) {
                playerStats[2 + 10 * defender] = (short) (playerStats[2 + 10 * defender] + playerStats[1 + 10 * defender] * (1 + (kind - 10) * 4) / 5);
            } else {
                playerStats[2] = (short) (playerStats[2] + playerStats[1] * (7 + (kind - 12) * 5) / 20);
                playerStats[12] = (short) (playerStats[12] + playerStats[11] * (7 + (kind - 12) * 5) / 20);
            }

            if (playerStats[2] > playerStats[1]) {
                playerStats[2] = playerStats[1];
            }

            if (playerStats[12] > playerStats[11]) {
                playerStats[12] = playerStats[11];
            }

            // Gains are measured after capping, so only healing that took effect floats.
            short hpGain = (short) (playerStats[2] - oldHp);
            short partnerGain = (short) (playerStats[12] - oldPartnerHp);

            if (hpGain > 0) {
                damageShown = hpGain;
                damageFloatKind = 1;
                waitFrame(500);
            }

            if (partnerGain > 0) {
                damageShown = partnerGain;
                damageFloatKind = 4;
                waitFrame(500);
            }
        } else {
            // Damaging spells: ids 4 to 9 show an effect frame from 15 to 19; ids above 13, which
            // here come only from enemySpell, show none.
            if (kind > 13) {
                enemyLunge = 0;
            }

            if (kind <= 13) {
                switch (kind) {
                    case 4:
                        effectFrame = 15;
                        break;
                    case 5:
                        effectFrame = 16;
                        break;
                    case 6:
                    case 7:
                        effectFrame = 17;
                        break;
                    case 8:
                        effectFrame = 18;
                        break;
                    case 9:
                        effectFrame = 19;
                        break;
                }
            }

            actionFlags[attacker] = 2;

            waitFrame(500);

            effectFrame = 0;

            // Spell damage pits stat 7 of the attacker times spellPowerFactor against stat 8 of
            // the defender, e.g. 30 * 2 - 40 = 20, not below 10, gives 30 * 20 * 2 / (40 * 5) = 6,
            // plus randomInt of twice the level.
            if (totalStat(7 + attacker * 10) * spellPowerFactor[kind] - totalStat(8 + defender * 10) < 10) {
                damage = totalStat(7 + attacker * 10) * spellPowerFactor[kind] * totalStat(7 + attacker * 10) / (totalStat(8 + defender * 10) * 3) + randomInt(playerStats[attacker * 10] * 2);
            } else {
                damage = totalStat(7 + attacker * 10) * (totalStat(7 + attacker * 10) * spellPowerFactor[kind] - totalStat(8 + defender * 10)) * 2 / (totalStat(8 + defender * 10) * 5) + randomInt(playerStats[attacker * 10] * 2);
            }

            // In a battle with enemy id 30, all spell damage, by either side, is divided by 3.
            if (enemyId == 30) {
                damage /= 3;
            }

            damageShown = (short) damage;

            damageFloatKind = (byte) (defender * 3);

            waitFrame(500);
            playerStats[2 + 10 * defender] = (short) (playerStats[2 + 10 * defender] - damageShown);

            if (playerStats[2 + 10 * defender] < 0) {
                playerStats[2 + 10 * defender] = 0;
            }

            // these spells also hit the other side member
            if (kind > 22) {
                // The second hit lands on 1 - defender; since only the enemy casts ids above 22
                // here, its defender is 0 or 1 and both party members are hit.
                damageFloatKind = (byte) ((1 - defender) * 3);

                if (totalStat(7 + attacker * 10) * spellPowerFactor[kind] - totalStat(8 + (1 - defender) * 10) < 10) {
                    damage = totalStat(7 + attacker * 10) * spellPowerFactor[kind] * totalStat(7 + attacker * 10) / (totalStat(8 + (1 - defender) * 10) * 3) + randomInt(playerStats[attacker * 10] * 2);
                } else {
                    damage = totalStat(7 + attacker * 10) * (totalStat(7 + attacker * 10) * spellPowerFactor[kind] - totalStat(8 + (1 - defender) * 10)) * 2 / (totalStat(8 + (1 - defender) * 10) * 5) + randomInt(playerStats[attacker * 10] * 2);
                }

                if (enemyId == 30) {
                    damage /= 3;
                }

                damageShown = (short) damage;

                waitFrame(500);

                playerStats[2 + 10 * (1 - defender)] = (short) (playerStats[2 + 10 * (1 - defender)] - damageShown);

                if (playerStats[2 + 10 * (1 - defender)] < 0) {
                    playerStats[2 + 10 * (1 - defender)] = 0;
                }
            }
        }
        // Poses, offsets, floats and banner are reset, and a last pause lets paint show the idle
        // state.
        actionFlags[attacker] = 0;
        enemyLunge = 0;
        damageFloatKind = -1;
        lastSkill = 0;
        waitFrame(500);
    }

    /**
     * Closes a battle with result 0 win, 1 loss or 2 flight and shows the result screen through
     * battleMode 4. Flight returns to the world at once with both members at no less than 1 HP; a
     * loss starts the defeat banner; a win pays experience, levels, gold and maybe food, each
     * listed in resultLines.
     */
    private void endBattle(int result) {
        if (result == -1) {
            partyCount = 2;
        }

        battleResult = (byte) result;
        battleMode = 4;
        if (result == 2) {
            waitFrame(500);
            screenState = 1;
            if (playerStats[2] == 0) {
                playerStats[2] = 1;
            }

            if (playerStats[12] == 0) {
                playerStats[12] = 1;
            }

            waitFrame(200);
        } else if (result == 1) {
            showBanner = true;
            repaint();
        } else {
            activeFighter = 0;
            partyTarget = 0;
            heroIndex = 0;

            resultLines = new String[10];
            resultCount = 0;
            resultLines[0] = "获得" + expGain[enemyId] + "点经验值";

            // Experience is capped at 28000, inside the short range; the partner earns only if it
            // fought.
            playerStats[30] += expGain[enemyId];

            if (playerStats[30] > 28000) {
                playerStats[30] = 28000;
            }

            if (partnerFlag == 1) {
                playerStats[31] += expGain[enemyId];
            }

            if (playerStats[31] > 28000) {
                playerStats[31] = 28000;
            }

            // The bits from applyLevelUps choose the lines: odd for a hero level, 2 or more for a
            // partner level.
            byte leveled = applyLevelUps();

            if (leveled % 2 == 1) {
                ++resultCount;
                resultLines[resultCount] = "阿尔升级";
            }
            if (leveled >= 2) {
                ++resultCount;
                resultLines[resultCount] = "吉鲁升级";
            }

            // Gold paid is goldGain / 320, e.g. 984 gives 3.
            gold += goldGain[enemyId] / 320;
            if (gold > 9999) {
                gold = 9999;
            }

            ++resultCount;
            resultLines[resultCount] = "获得" + goldGain[enemyId] / 320 + "金币";

            // The food reward is id 21 when randomInt(5) is 3 or 4, 2 times in 5, else id 20;
            // enemies above id 18 always drop it and the others 6 times in 10.
            int loot = 20;
            if (randomInt(5) > 2) {
                loot = 21;
            }

            if (loot > 0 && (enemyId > 18 || randomInt(10) < 6)) {
                ++itemCounts[loot];
                if (itemCounts[loot] > 99) {
                    itemCounts[loot] = 99;
                }
                ++resultCount;
                resultLines[resultCount] = "获得" + itemNames[loot];
            }

            // resultCount turns from the last used index into the line count.
            resultCount = (byte) (resultCount + 1);
        }
    }

    /**
     * Draws a track line and a thumb: the thumb height is the visible share cur / (before + len +
     * cur) of height, and its offset the share before / (before + len) of the free space. For
     * example height 60, before 2, len 3, cur 5 gives a 30-pixel thumb 12 pixels down.
     */
    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int before, int len, int cur) {
        int thumbHeight = height * cur / (before + len + cur);
        graphics.setColor(10608633);
        graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        int thumbOffset = (height - thumbHeight) * before / (before + len);
        graphics.setColor(11119017);
        graphics.fillRect(x, y + thumbOffset, width, thumbHeight);
    }

    /**
     * Draws the framed panel every menu uses: an optional black backing one pixel wider, a light
     * border fill, a darker inner area inset by 3, two outlines and square studs at the corners.
     */
    public static void drawPanel(Graphics graphics, int x1, int y1, int x2, int y2, boolean around) {
        if (around) {
            graphics.setColor(0);
            graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
        }
        graphics.setColor(11119017);
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
        graphics.setColor(7833753);
        graphics.fillRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
        graphics.setColor(4915330);
        graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
        graphics.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
        graphics.fillRect(x1 - 1, y1 - 1, 6, 6);
        graphics.fillRect(x2 - 4, y1 - 1, 6, 6);
        graphics.fillRect(x1 - 1, y2 - 4, 6, 6);
        graphics.fillRect(x2 - 4, y2 - 4, 6, 6);
        graphics.setColor(11119017);
        graphics.fillRect(x1, y1, 4, 4);
        graphics.fillRect(x2 - 3, y1, 4, 4);
        graphics.fillRect(x1, y2 - 3, 4, 4);
        graphics.fillRect(x2 - 3, y2 - 3, 4, 4);
    }

    /**
     * Fills the highlight bar drawn behind a selected row.
     */
    private static void fillPanel(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setColor(11584734);
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Draws a menu centered on centerX and centerY with rows lineHeight + 4 apart, as wide as the
     * longest item times a wide glyph. The selected row gets the highlight bar and is drawn one
     * pixel up and left in the selection color; framed decides whether the panel frame is
     * drawn.
     */
    public static void drawMenu(Graphics graphics, String[] items, int selectedIndex, int centerX, int centerY, boolean framed) {
        int lineStep = lineHeight + 4;
        int maxLen = 0;
        for (byte i = 0; i < items.length; ++i) {
            if (items[i].length() > maxLen) {
                maxLen = items[i].length();
            }
        }
        int menuWidth = maxLen * font.charWidth('勇');
        if (framed) {
            drawPanel(graphics, centerX - (menuWidth >> 1) - 11, centerY - (lineStep * items.length >> 1) - 10, centerX + (menuWidth >> 1) + 10, centerY + (lineStep * items.length >> 1) + 10, false);
        }

        // Row i's bar starts at the top of the item area plus i rows, and its text sits 3 pixels
        // lower.
        int selectedY = centerY - (lineStep * items.length >> 1) - 10 + selectedIndex * lineStep + 10;
        fillPanel(graphics, centerX - (menuWidth >> 1) - 6, selectedY, centerX + (menuWidth >> 1) + 5, selectedY + lineStep + 1);

        for (byte i = 0; i < items.length; ++i) {
            int itemY = centerY - (lineStep * items.length >> 1) - 10 + i * lineStep + 13;
            if (i == selectedIndex) {
                graphics.setColor(128);
                graphics.drawString(items[i], centerX - 1, itemY - 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.setColor(16777215);
                graphics.drawString(items[i], centerX, itemY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the spell page for the member in menuCursor: portraits, the member's name, a scrolling
     * list of names and costs from spellList, and a scroll bar when the list does not fit.
     */
    private void drawSpellList(Graphics graphics) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        // The panel reaches 10 pixels past both sides of the translated origin.
        drawPanel(graphics, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);
        sprites.drawFrameOffset(graphics, 20, 0, 5);

        if (partyCount == 2) {
            sprites.drawFrameOffset(graphics, 8, 39, 4);
        }

        graphics.setColor(128);
        graphics.drawString(((menuCursor == 0) ? "阿尔" : "吉鲁"), 82, 6, Graphics.TOP | Graphics.LEFT);

        int length = spellList.length;
        int firstRow = listCursor - 1;
        int listHeight = panelHeight - 60;
        // Rows fit listHeight, an exact fit drops one row, and rowHeight spreads the height
        // evenly, e.g. a height of 67 with 13-pixel lines gives 5 rows of 13.
        int visibleRows = listHeight / lineHeight;

        if (listHeight % lineHeight == 0) {
            visibleRows--;
        }
        int rowHeight = listHeight / visibleRows;
        // The window keeps the cursor on the second visible row while the list allows.
        if (firstRow > length - visibleRows) {
            firstRow = length - visibleRows;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        int thumbY = (listCursor - firstRow) * rowHeight + 53;

        fillPanel(graphics, 10, thumbY, panelWidth - 14, thumbY + rowHeight + 1);

        for (byte i = 0; i < visibleRows && firstRow + i < length; ++i) {
            // Spells this member cannot afford take the warning color even under the cursor.
            if (spellCost[spellList[firstRow + i]] > playerStats[4 + menuCursor * 10]) {
                graphics.setColor(16275456);
            } else if (firstRow + i == listCursor) {
                graphics.setColor(128);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(spellNames[spellList[firstRow + i]], 14, i * rowHeight + 56, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Integer.toString(spellCost[spellList[firstRow + i]]), panelWidth - 20, i * rowHeight + 56, Graphics.TOP | Graphics.RIGHT);
        }

        if (length > visibleRows) {
            drawScrollBar(graphics, panelWidth - 10, 54, 3, listHeight, listCursor, length - firstRow - visibleRows, visibleRows);
        }
    }

    /**
     * Draws the bottom battle panel with heroIndex's name, HP, attack and defense, plus the two
     * action tabs; tab is the selected tab, drawn by drawCursorRow, or -1 for none.
     */
    private void drawBattleStats(Graphics graphics, int hero, int tab) {
        int topY = 94;
        drawPanel(graphics, 0, topY, 126, 126, true);
        String heroName = (heroIndex == 0) ? "阿尔" : "卡温";
        graphics.setColor(0);
        // Four black copies one pixel off outline the name.
        graphics.drawString(heroName, 97, topY + 3, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(heroName, 95, topY + 3, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(heroName, 96, topY + 4, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(heroName, 96, topY + 2, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(10608633);
        graphics.drawString(heroName, 96, topY + 3, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(128);
        // Both rows are centered in the space below topY, two font heights plus a small gap.
        graphics.drawString("生命", 5, topY + 2 + (128 - topY - 2 - (font.getHeight() << 1) - 2 >> 1) + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawString("攻", 86, topY + 2 + (128 - topY - 2 - (font.getHeight() << 1) - 2 >> 1), Graphics.TOP | Graphics.LEFT);
        graphics.drawString("防", 86, topY + 2 + (128 - topY - 2 - (font.getHeight() << 1) - 2 >> 1) + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16275456);
        graphics.drawString(Integer.toString(playerStats[heroIndex * 10 + 2]), 27, topY + 2 + (128 - topY - 2 - (font.getHeight() << 1) - 2 >> 1) + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(Integer.toString(totalStat(heroIndex * 10 + 5)), 99, topY + 2 + (128 - topY - 2 - (font.getHeight() << 1) - 2 >> 1), Graphics.TOP | Graphics.LEFT);
        graphics.drawString(Integer.toString(totalStat(heroIndex * 10 + 6)), 99, topY + 2 + (128 - topY - 2 - (font.getHeight() << 1) - 2 >> 1) + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);

        // Unselected tabs use frames 27 and 28 at 20-pixel steps; the selected one is left to
        // drawCursorRow.
        int row = 1;

        while (row >= 0) {
            if (row != tab) {
                sprites.drawFrameOffset(graphics, row + 27, 64, row * 20);
            }
            --row;
        }

        if (tab >= 0) {
            drawCursorRow(graphics, tab);
            graphics.drawString(actionNames[tab], 10, 98, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one action tab and its frame rectangle on every other call, since blinkOn flips on
     * each call.
     */
    private void drawCursorRow(Graphics graphics, int row) {
        sprites.drawFrameOffset(graphics, 27 + row, 64, row * 20);

        if (blinkOn) {
            graphics.setColor(11119017);
            graphics.drawRect(65, row * 20 + 1, 47, 17);
        }
        blinkOn = !blinkOn;
    }

    /**
     * Previews a healing spell on the target page: HP before and after for hero and partner,
     * computed with the same twentieths as state 7 of handleGameKey. Ids 10 and 11 highlight the
     * chosen row, 12 and 13 both rows.
     */
    private void drawSkillDetail(Graphics graphics) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);

        drawPanel(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);

        graphics.setColor(16777215);
        graphics.drawString("法术", 15, 40, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(128);
        graphics.drawString(spellNames[selectedItem], 60, 40, Graphics.TOP | Graphics.LEFT);

        short oldHp = playerStats[2];
        short oldPartnerHp = playerStats[12];

        int healShare = 0;

        if (selectedItem == 10) {
            healShare = 4;
        }

        if (selectedItem == 11) {
            healShare = 16;
        }

        if (selectedItem == 12) {
            healShare = 7;
        }

        if (selectedItem == 13) {
            healShare = 12;
        }

        short newHp = (short) (playerStats[2] + playerStats[1] * healShare / 20);
        short newPartnerHp = (short) (playerStats[12] + playerStats[11] * healShare / 20);

        if (newHp > playerStats[1]) {
            newHp = playerStats[1];
        }

        if (newPartnerHp > playerStats[11]) {
            newPartnerHp = playerStats[11];
        }

        int rowStep = lineHeight + 4;

        if (selectedItem <= 11) {
            int rowY = 57 + subCursor * rowStep;

            fillPanel(graphics, -2, rowY, panelWidth + 2, rowY + lineHeight + 5);

            graphics.setColor((subCursor == 0) ? 128 : 16777215);
            graphics.drawString("阿尔 命: " + playerStats[2] + "->" + newHp, 2, 60, Graphics.TOP | Graphics.LEFT);

            graphics.setColor((subCursor == 1) ? 128 : 16777215);
            graphics.drawString("吉鲁 命: " + playerStats[12] + "->" + newPartnerHp, 2, 60 + rowStep, Graphics.TOP | Graphics.LEFT);
        } else {
            fillPanel(graphics, -2, 57, panelWidth + 2, 72 + rowStep);

            graphics.setColor(128);
            graphics.drawString("阿尔 命:" + playerStats[2] + "->" + newHp, 2, 60, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("吉鲁 命:" + playerStats[12] + "->" + newPartnerHp, 2, 60 + rowStep, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Error screen after a failed download or load: a heading, the wrapped message lines and a
     * back label at the bottom right.
     */
    private void drawError(Graphics graphics) {
        drawPanel(graphics, 0, 0, 126, 126, true);

        graphics.setColor(16777215);
        graphics.drawString("出错了", 64, 9, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < errorLines.length; ++i) {
            graphics.drawString(errorLines[i], 9, 26 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(128);
        graphics.drawString("返回", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws 17 black bands 8 pixels apart, each 2 * shutterLevel lines thick, so level 1 covers a
     * quarter of the screen and level 4 all of it.
     */
    private void drawShutter(Graphics graphics) {
        graphics.setColor(0);
        for (byte i = 0; i < 17; ++i) {
            for (byte j = 0; j <= (shutterLevel << 1) - 1; ++j) {
                graphics.drawLine(0, (i << 3) + j, 128, (i << 3) + j);
            }
        }
    }

    /**
     * Loading screen with a bar filled to loadProgress / 3 of its 120 pixels.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);

        graphics.setColor(16777215);
        graphics.drawString("加载中...", 64, 64, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(7833753);
        graphics.fillRect(4, 134, 120, 7);
        graphics.setColor(11119017);
        graphics.fillRect(4, 134, loadProgress / 3, 7);
    }

    /**
     * Draws text in a panel centered on the screen, 12 pixels wider and 10 taller than the text.
     */
    public static void drawMessage(Graphics graphics, String info) {
        drawPanel(graphics, 128 - font.stringWidth(info) - 12 >> 1, 128 - lineHeight - 10 >> 1, 128 + font.stringWidth(info) + 12 >> 1, 128 + lineHeight + 10 >> 1, false);
        graphics.setColor(16777215);
        graphics.drawString(info, 64, 128 - lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Equipment page: member tabs, then icons 22 to 24 beside the names of the member's weapon,
     * shield and accessory from equipped[hero * 3 + slot].
     */
    private void drawEquipPage(Graphics graphics, int hero) {
        drawHeroTabs(graphics, hero);
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        int left = 19;
        int top = 38;

        sprites.drawFrameOffset(graphics, 22, left - 15, top + 8);
        sprites.drawFrameOffset(graphics, 23, left - 15, top + 34);
        sprites.drawFrameOffset(graphics, 24, left - 15, top + 60);

        graphics.setColor(16777215);
        graphics.drawString("武器：", left + 20, top + 9, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("盾牌：", left + 20, top + 35, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("饰品：", left + 20, top + 60, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(128);

        int labelWidth = font.stringWidth("武器：") + 3;
        graphics.drawString(itemNames[equipped[0 + hero * 3]], left + 9 + labelWidth, top + 9, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(itemNames[equipped[1 + hero * 3]], left + 9 + labelWidth, top + 35, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(itemNames[equipped[2 + hero * 3]], left + 9 + labelWidth, top + 60, Graphics.TOP | Graphics.LEFT);

        graphics.translate(0, 0);
    }

    /**
     * Draws the page frame with a portrait and one row per member with name and level; the active
     * row takes the selection color, and the partner row appears only in a party of two.
     */
    private void drawHeroTabs(Graphics graphics, int tab) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        drawPanel(graphics, 0, 0, panelWidth, panelHeight, true);
        sprites.drawFrame(graphics, (tab == 0) ? 20 : 8, 5, 8, Graphics.TOP | Graphics.LEFT, false);

        graphics.setColor((tab == 0) ? 128 : 16777215);
        graphics.drawString("阿尔", 50, 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(playerStats[0] + "级", panelWidth - 12, 5, Graphics.TOP | Graphics.RIGHT);
        if (partyCount == 2) {
            graphics.setColor((tab == 1) ? 128 : 16777215);
            graphics.drawString("吉鲁", 50, 5 + lineHeight + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(playerStats[10] + "级", panelWidth - 12, 5 + lineHeight + 1, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.translate(0, 0);
    }

    /**
     * Stats page: HP from the member's slot 2, and values with gear from totalStat for attack,
     * defense and slots 7 to 9.
     */
    private void drawStatsPage(Graphics graphics, int hero) {
        drawHeroTabs(graphics, hero);
        int leftX = 7;
        int rightX = 82;
        int top = 42;
        int rowStep = 19;
        graphics.setColor(16777215);
        // One buffer serves every line, cleared before each.
        StringBuffer sb1 = new StringBuffer();
        graphics.drawString(sb1.append("生命: ").append(playerStats[hero * 10 + 2]).toString(), leftX, top + rowStep, Graphics.TOP | Graphics.LEFT);
        sb1.setLength(0);
        graphics.drawString(sb1.append("攻击: ").append(totalStat(hero * 10 + 5)).toString(), leftX, top + rowStep * 2, Graphics.TOP | Graphics.LEFT);
        sb1.setLength(0);
        graphics.drawString(sb1.append("防御: ").append(totalStat(hero * 10 + 6)).toString(), leftX, top + rowStep * 3, Graphics.TOP | Graphics.LEFT);
        sb1.setLength(0);
        graphics.drawString(sb1.append("黄钥匙").append(totalStat(hero * 10 + 7)).toString(), rightX, top + rowStep, Graphics.TOP | Graphics.LEFT);
        sb1.setLength(0);
        graphics.drawString(sb1.append("蓝钥匙").append(totalStat(hero * 10 + 8)).toString(), rightX, top + rowStep * 2, Graphics.TOP | Graphics.LEFT);
        sb1.setLength(0);
        graphics.drawString(sb1.append("红钥匙").append(totalStat(hero * 10 + 9)).toString(), rightX, top + rowStep * 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Detail panel of one item: name, owned count, price, wrapped description and, when drawHeader
     * is true, a box labelled use for food or equip otherwise. menuSelected is the tab, and -1
     * derives it from the id ranges.
     */
    private void drawItemDetail(Graphics graphics, boolean drawHeader, byte itemId, int menuSelected) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);

        if (menuSelected == -1) {
            if (itemId < 9) {
                menuSelected = 0;
            } else if (itemId < 15) {
                menuSelected = 1;
            } else if (itemId < 20) {
                menuSelected = 2;
            } else {
                menuSelected = 3;
            }
        }

        drawPanel(graphics, 0, 0, panelWidth, panelHeight, false);
        int rowStep = lineHeight + 1;
        int charWidth = font.charWidth('勇');
        int boxX = 74;
        int boxY = 6;
        int boxWidth = charWidth * 3 + 10;
        if (drawHeader) {
            graphics.setColor(11119017);
            graphics.drawRect(boxX, boxY, boxWidth, (lineHeight << 1) + 7);
            graphics.drawRect(boxX, boxY, boxWidth, lineHeight + 3);
            graphics.drawString(((menuSelected == 3) ? "使 用" : "装 备"), boxX + (boxWidth >> 1), 8, Graphics.TOP | Graphics.HCENTER);
            int rowY = boxY + lineHeight + 3;

            fillPanel(graphics, boxX + 2, rowY, boxX + boxWidth - 3, rowY + lineHeight + 1);

            graphics.setColor(128);
            graphics.drawString("阿尔", boxX + (boxWidth >> 1), boxY + lineHeight + 5, Graphics.TOP | Graphics.HCENTER);
        }

        int textY = 5;
        graphics.setColor(128);
        if (charWidth < 14) {
            graphics.drawString(itemNames[itemId], 27, textY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(itemNames[itemId], 12, textY, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(16777215);
        graphics.drawString(((drawHeader) ? "数量:" : "拥有数量:") + String.valueOf(itemCounts[itemId]), 5, textY + rowStep - 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(((drawHeader) ? "价格:" : "购买价格:") + String.valueOf(itemPrices[itemId]), 5, textY + (rowStep << 1) - 5, Graphics.TOP | Graphics.LEFT);

        // The description is wrapped to the panel width minus 8 on every paint.
        String[] lines = wrapText(itemDescriptions[itemId], panelWidth - 8, font, '\n');

        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 4, i * lineHeight + 70, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Help screen: one of two text pages, soft key labels, and the opening wipe while wipeProgress
     * is at most 64.
     */
    private void drawHelp(Graphics graphics) {
        int top = 1;
        int rowStep = lineHeight + 1;
        graphics.setColor(7833753);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(11119017);
        graphics.fillRect(4, 4, 120, 120);
        graphics.setColor(16777215);
        graphics.drawString(helpTitles[helpPage], 64, top, Graphics.TOP | Graphics.HCENTER);
        if (helpPage == 0) {
            graphics.drawString("神秘的古老高塔", 64, top + rowStep, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("强大的魔法机关", 64, top + rowStep * 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("凶残的恶魔怪兽", 64, top + rowStep * 3, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("巨大的财富宝物", 64, top + rowStep * 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("阿尔将身披宝甲", 64, top + rowStep * 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("手执钢剑探索这", 64, top + rowStep * 6, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("未知的危险世界", 64, top + rowStep * 7, Graphics.TOP | Graphics.HCENTER);
        } else if (helpPage == 1) {
            graphics.drawString("1,4键:左上移动", 64, top + rowStep, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("2,3键:右上移动", 64, top + rowStep * 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("6,9键:右下移动", 64, top + rowStep * 3, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("7,8键:左下移动", 64, top + rowStep * 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("确认键：触发剧情", 64, top + rowStep * 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("左软键：调出菜单", 64, top + rowStep * 6, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("右软键：调出剧情", 64, top + rowStep * 7, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawString("翻页", 3, 128 - rowStep, 0);
        graphics.drawString("返回", 96, 128 - rowStep, 0);
        if (wipeProgress <= 64) {
            drawWipeOpen(graphics);
        }
    }

    // shop < 0 shows the inventory, otherwise one of the shop pages
    private void drawItemList(Graphics graphics, int shop) {
        // Shop pages rebuild listItems on every paint: every id of the page for buying on pages 0
        // to 3, owned ids for the sell page 4; the inventory keeps the list built by the tab code.
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        if (shop < 0) {
            MenuBar.paint(graphics, false);
        } else {
            listItems = openItemsFor(itemRangeStart[shop], itemRangeEnd[shop] - 1, shop < 4);
            drawPanel(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false);
            graphics.setColor(11119017);
            graphics.drawLine(1, lineHeight + 8, panelWidth - 1, lineHeight + 8);
            graphics.setColor(16777215);
            graphics.drawString(shopPageTitles[shop], 3, 6, Graphics.TOP | Graphics.LEFT);
            String goldText = Integer.toString(gold);
            int goldWidth = font.stringWidth(goldText);
            sprites.drawFrame(graphics, 21, panelWidth - goldWidth - 20, 6, Graphics.TOP | Graphics.LEFT, false);
            graphics.drawString(goldText, panelWidth - goldWidth - 5, 6, Graphics.TOP | Graphics.LEFT);
        }
        // The window starts one row above the cursor and is pulled back so it never runs past the
        // end of the list.
        int firstRow = listCursor - 1;
        int listHeight = panelHeight - 38;
        int visibleRows = listHeight / lineHeight;
        if (listHeight % lineHeight == 0) {
            visibleRows--;
        }
        int rowHeight = listHeight / visibleRows;
        if (listItems.length != 0) {
            if (firstRow + visibleRows > listItems.length) {
                firstRow = listItems.length - visibleRows;
            }
            if (firstRow < 0) {
                firstRow = 0;
            }
            for (int i = 0; i < visibleRows; i++) {
                int rowY = 32 + i * rowHeight;
                if (firstRow + i >= listItems.length) {
                    break;
                }
                if (firstRow + i == listCursor) {
                    fillPanel(graphics, 7, 29 + i * rowHeight, panelWidth - 5, 29 + i * rowHeight + lineHeight + 5);
                }
                graphics.setColor(firstRow + i == listCursor ? 128 : 16777215);
                if (firstRow + i == listCursor && shop >= 0) {
                    graphics.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
                    graphics.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
                    graphics.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
                }
                // On a buying page, items the party cannot afford take the warning color.
                if (shop >= 0 && shop < 4 && itemPrices[listItems[firstRow + i]] > gold) {
                    graphics.setColor(16275456);
                }
                if (shop < 0) {
                    graphics.drawString(itemNames[listItems[firstRow + i]], 8, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(Integer.toString(itemCounts[listItems[firstRow + i]]), panelWidth - 22, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(itemNames[listItems[firstRow + i]] + " (" + itemCounts[listItems[firstRow + i]] + ")", 8, rowY, Graphics.TOP | Graphics.LEFT);
                    // The sell page shows half the price, matching what selling pays.
                    graphics.drawString(Integer.toString(shop == 4 ? itemPrices[listItems[firstRow + i]] >> 1 : itemPrices[listItems[firstRow + i]]), panelWidth - 22, rowY, Graphics.TOP | Graphics.RIGHT);
                }
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString("空", panelWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
        }
        if (listItems.length > visibleRows) {
            drawScrollBar(graphics, panelWidth - 7, 32, 3, listHeight, firstRow, listItems.length - firstRow - 5, 5);
        }
    }

    /**
     * Title screen: the image and the current choice between arrows drawn on every seventh paint.
     */
    private void drawTitle(Graphics graphics) {
        graphics.drawImage(titleImage, 0, 0, 0);
        String[] menuItems = {"新的游戏", "旧的足迹", "游戏帮助", "关于游戏", "退出游戏"};
        ++titleFrame;
        graphics.setColor(200, 200, 0);
        if (titleFrame % 7 == 0) {
            graphics.drawString("<<", 38, 128 - lineHeight, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(">>", 90, 128 - lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(255, 255, 80);
        graphics.drawString(menuItems[titleCursor], 64, 128 - lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Static credits page, with the opening wipe while wipeProgress is at most 64.
     */
    private void drawAbout(Graphics graphics) {
        int textY = 8;
        graphics.setColor(7833753);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(11119017);
        graphics.fillRect(4, 4, 120, 120);
        graphics.setColor(16777215);
        graphics.drawString("关于", 64, textY, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("发行:示例公司", 64, textY + lineHeight, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("数字娱乐", 64, textY + lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("客服热线:", 64, textY + lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("000-00000000", 64, textY + lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("客服邮箱", 64, textY + lineHeight * 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("support@publisher.example", 64, textY + lineHeight * 6, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("返回", 96, 128 - lineHeight - 4, 0);

        if (wipeProgress <= 64) {
            drawWipeOpen(graphics);
        }
    }

    /**
     * Closes the screen from both edges one pixel per call; state 18 moves to the title after 65
     * calls.
     */
    public void drawWipeClose(Graphics g) {
        ++wipeProgress;
        g.setColor(7833753);
        g.fillRect(0, 0, wipeProgress, 128);
        g.fillRect(128 - wipeProgress, 0, 128, 128);
    }

    /**
     * Opens the screen from the middle, each bar shrinking 2 pixels per call, so 32 calls uncover
     * it.
     */
    public void drawWipeOpen(Graphics g) {
        wipeProgress += 2;
        g.setColor(7833753);
        g.fillRect(0, 0, 64 - wipeProgress, 128);
        g.fillRect(64 + wipeProgress, 0, 128, 128);
    }

    /**
     * Starts the first event group in the current scene that is enabled and whose conditions all
     * hold, clearing the pending interaction and trigger so each fires once. If the event finishes
     * without waiting, the scan goes on with later groups; if it waits, the scan stops and keys
     * drive it onward.
     */
    private void tryEvent() {
        if (eventIndex >= 0) {
            return;
        }
        byte scene = currentScene;
        byte count = mapLevels[scene].eventCount;

        for (byte i = 0; i < count; ++i) {
            if (mapLevels[scene].groupType[i] >= 0 && canRunEvent(scene, i)) {
                eventIndex = i;
                eventStep = 0;
                interactX = -1;
                interactY = -1;
                triggerId = -1;

                if (!runEvent(scene, false)) {
                    return;
                }
            }
        }
    }

    /**
     * Checks every condition unit of a group; all must hold. Type 1 holds only while initialized
     * is true, 2 needs the hero inside a tile rectangle, 3 the faced tile, 4 a flag equal to a
     * wanted value, and 5 the enemy id of the battle just dismissed; a position that differs from
     * prevX and prevY rejects every group.
     */
    private boolean canRunEvent(int scene, byte group) {
        if (heroX != prevX || heroY != prevY) {
            return false;
        }
        for (byte c = 0; c < mapLevels[scene].eventUnits[group].length; ++c) {
            byte unit = mapLevels[scene].eventUnits[group][c];

            switch (mapLevels[scene].unitType[unit]) {
                case 1:
                    if (!initialized) {
                        return false;
                    }
                    break;
                case 2:
                    // Type 2 takes unitFlag to unitArg as the inclusive column range and
                    // unitParam to unitExtra as the row range.
                    if (heroX > mapLevels[scene].unitArg[unit] || heroX < mapLevels[scene].unitFlag[unit] || heroY > mapLevels[scene].unitExtra[unit] || heroY < mapLevels[scene].unitParam[unit]) {
                        return false;
                    }
                    break;
                case 3:
                    if (interactX != mapLevels[scene].unitFlag[unit]) {
                        return false;
                    }
                    if (interactY != mapLevels[scene].unitParam[unit]) {
                        return false;
                    }
                    break;
                case 4:
                    // unitParam above 0 wants the flag set; 0 or less wants it clear.
                    if (flags[mapLevels[scene].unitFlag[unit]] != mapLevels[scene].unitParam[unit] > 0) {
                        return false;
                    }
                    break;
                case 5:
                    if (triggerId != mapLevels[scene].unitFlag[unit]) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Mirrors hero stats 7 to 9 into flags 7 to 9, true when positive, so type 4 conditions can
     * test them; runEvent calls it after each stat change part.
     */
    private void updateFlags() {
        if (playerStats[7] <= 0) {
            flags[7] = false;
        } else {
            flags[7] = true;
        }

        if (playerStats[8] <= 0) {
            flags[8] = false;
        } else {
            flags[8] = true;
        }

        if (playerStats[9] <= 0) {
            flags[9] = false;
        } else {
            flags[9] = true;
        }
    }

    // returns false while the event waits for the player
    private boolean runEvent(int scene, boolean advance) {
        // Runs the parts of group eventIndex from eventStep on; advance skips the part that was
        // waiting. Waiting parts return false with eventStep left on them, and reaching the end
        // disables a type 0 group for good and clears eventIndex.
        if (advance) {
            ++eventStep;
        }
        while (eventStep < mapLevels[scene].eventParts[eventIndex].length) {
            byte part = mapLevels[scene].eventParts[eventIndex][eventStep];

            // Each part starts at page 0 of its text.
            textPage = 0;
            switch (mapLevels[scene].partType[part]) {
                // Part 1 goes to the next level after an auto-save under slot currentLevel + 101,
                // e.g. 104 when leaving level 3, which loadGame reads back as level 4; on level 2
                // it returns to the title instead.
                case 1:
                    if (currentLevel == 2) {
                        showTitle();
                        return false;
                    }

                    stepsSinceEncounter = -5;
                    savingNotice = 1;
                    waitFrame(300);
                    saveGame((byte) (currentLevel + 101));
                    savingNotice = 0;
                    // The shutter closes, GameMap.sprites is dropped, and the shutter opens again
                    // over the loading screen before loadLevel runs.
                    shutterLevel = 1;
                    while (shutterLevel <= 4) {
                        waitFrame(100);
                        ++shutterLevel;
                    }
                    shutterLevel = 0;
                    screenState = 14;

                    GameMap.sprites = null;
                    shutterLevel = 4;
                    while (shutterLevel >= 0) {
                        waitFrame(100);
                        --shutterLevel;
                    }

                    try {
                        loadLevel((byte) (currentLevel + 1));
                    } catch (IOException ex) {
                        // A failed load shows the error screen.
                        screenState = 15;
                    }

                    repaint();
                    return false;

                case 2:
                    // Part 2 sets flag partData to whether partIndex is nonzero.
                    flags[mapLevels[scene].partData[part]] = (mapLevels[scene].partIndex[part] != 0);
                    break;
                // Part 3 moves the hero to another scene at column partIndex, row partParam,
                // facing partExtra, then prepares its frames and camera; a negative column gives
                // scenes 1 and 2 a fixed camera. The event ends here, and entering a different
                // scene rechecks events while initialized is true.
                case 3:
                    stepsSinceEncounter = -5;

                    byte oldScene = currentScene;
                    currentScene = mapLevels[oldScene].partData[part];

                    heroX = mapLevels[oldScene].partIndex[part];
                    heroY = mapLevels[oldScene].partParam[part];
                    prevX = heroX;
                    prevY = heroY;
                    heroDirection = mapLevels[oldScene].partExtra[part];
                    initialized = true;

                    prepareScene(currentScene);
                    if (heroX >= 0) {
                        mapLevels[currentScene].cameraX = heroX;
                        mapLevels[currentScene].cameraY = heroY;
                    } else if (currentScene == 1) {
                        mapLevels[1].cameraX = 3;
                        mapLevels[1].cameraY = 4;
                    } else if (currentScene == 2) {
                        mapLevels[2].cameraY = 5;
                        mapLevels[2].cameraX = 5;
                    }

                    eventIndex = -1;

                    if (oldScene != currentScene) {
                        tryEvent();
                    }

                    waitFrame(200);
                    initialized = false;
                    return true;

                case 4:
                    // Part 4 walks the hero one tile at a time, columns before rows, showing the
                    // odd mid-step pose for 200 ms and the settled pose for another 200 ms, so
                    // going from column 3 to 6 takes three steps and 1.2 s.
                    byte targetX = mapLevels[scene].partData[part];
                    byte targetY = mapLevels[scene].partIndex[part];

                    waitFrame(200);
                    while (heroX != targetX) {
                        heroDirection = (heroX > targetX) ? (byte) 1 : (byte) 5;
                        // (target - hero) / |target - hero| is +1 or -1.
                        heroX += (targetX - heroX) / Math.abs(targetX - heroX);
                        mapLevels[scene].cameraX = heroX;
                        mapLevels[scene].cameraY = heroY;
                        waitFrame(200);
                        heroDirection = (heroDirection == 1) ? (byte) 0 : (byte) 4;
                        prevX = heroX;
                        waitFrame(200);
                    }
                    while (heroY != targetY) {
                        heroDirection = (heroY > targetY) ? (byte) 3 : (byte) 7;
                        heroY += (targetY - heroY) / Math.abs(targetY - heroY);
                        mapLevels[scene].cameraX = heroX;
                        mapLevels[scene].cameraY = heroY;
                        waitFrame(200);
                        heroDirection = (heroDirection == 3) ? (byte) 2 : (byte) 6;
                        prevY = heroY;
                        waitFrame(200);
                    }
                    break;
                case 5:
                    // Part 5 pans the camera one tile per 200 ms, columns before rows, until it
                    // reaches the target.
                    targetX = mapLevels[scene].partData[part];
                    targetY = mapLevels[scene].partIndex[part];
                    // -1 means follow an object, or the hero when no object is given
                    if (targetX == -1) {
                        if (targetY != -1) {
                            targetX = mapLevels[scene].objectX[targetY];
                            targetY = mapLevels[scene].objectY[targetY];
                        } else {
                            targetX = heroX;
                            targetY = heroY;
                        }
                    }
                    while (mapLevels[scene].cameraX > targetX) {
                        --mapLevels[scene].cameraX;
                        waitFrame(200);
                    }
                    while (mapLevels[scene].cameraX < targetX) {
                        ++mapLevels[scene].cameraX;
                        waitFrame(200);
                    }
                    while (mapLevels[scene].cameraY > targetY) {
                        --mapLevels[scene].cameraY;
                        waitFrame(200);
                    }
                    while (mapLevels[scene].cameraY < targetY) {
                        ++mapLevels[scene].cameraY;
                        waitFrame(200);
                    }
                    break;
                // Parts 6, 7 and 8 wait for a confirm key, which handleGameKey handles in state 0.
                case 6:
                    textPage = 0;
                    return false;
                case 7:
                    textPage = 0;
                    return false;
                case 8:
                    textPage = 0;
                    return false;
                case 9:
                    // Part 9 sets tile [partData][partIndex], column then row, to partParam.
                    mapLevels[scene].tiles[mapLevels[scene].partData[part]][mapLevels[scene].partIndex[part]] = mapLevels[scene].partParam[part];
                    break;
                case 10:
                    // Part 10 changes an object's frame and part 11 its visibility; both reset
                    // highlightFrame.
                    mapLevels[scene].objectFrame[mapLevels[scene].partData[part]] = mapLevels[scene].partIndex[part];
                    highlightFrame = -1;
                    break;
                case 11:
                    mapLevels[scene].objectVisible[mapLevels[scene].partData[part]] = mapLevels[scene].partIndex[part];
                    highlightFrame = -1;
                    break;
                case 12:
                    // ids from 40 up are gold amounts
                    if (mapLevels[scene].partData[part] >= 40) {
                        // For example, id 45 adds (45 - 40) * 10 = 50 gold; lower ids add one item
                        // unless 99 are owned.
                        gold += (mapLevels[scene].partData[part] - 40) * 10;
                        break;
                    }
                    if (itemCounts[mapLevels[scene].partData[part]] < 99) {
                        ++itemCounts[mapLevels[scene].partData[part]];
                    }
                    break;
                case 13:
                    // Part 13 only starts the battle, so any later parts run at once, before the
                    // first turn; a follow-up after the fight needs a type 5 condition.
                    startBattle(mapLevels[scene].partData[part], mapLevels[scene].partIndex[part]);
                    break;
                case 14:
                    // Part 14 opens shop page partData and waits; closing the shop resumes the
                    // event.
                    menuState = 9;
                    menuCursor = mapLevels[scene].partData[part];
                    listCursor = 0;
                    return false;
                case 15:
                    return false;
                case 17:
                    // 99 brings the partner up to the hero's level
                    if (mapLevels[scene].partData[part] == 99) {
                        // For example, with the hero at level 5 and the partner at 3, two
                        // level-ups run, then partner experience becomes levelThresholds[5] = 207.
                        while (playerStats[10] < playerStats[0]) {
                            levelUp((byte) 1);
                        }
                        playerStats[31] = levelThresholds[playerStats[10]];
                    } else {
                        // Other values add partIndex to that playerStats slot, e.g. partData 5
                        // with partIndex 3 raises hero attack by 3.
                        playerStats[mapLevels[scene].partData[part]] = (short) (playerStats[mapLevels[scene].partData[part]] + mapLevels[scene].partIndex[part]);
                    }
                    updateFlags();
                    break;
                case 18:
                    // Part 18 turns the hero, 19 sets questText from the scene text, 20 learns
                    // spell partData and 21 sets the party size.
                    heroDirection = mapLevels[scene].partData[part];
                    break;
                case 19:
                    questText = mapLevels[scene].text.substring(mapLevels[scene].textStart[mapLevels[scene].partData[part]], mapLevels[scene].textEnd[mapLevels[scene].partData[part]] + 1);
                    break;
                case 20:
                    unlocks[mapLevels[scene].partData[part]] = 1;
                    break;
                case 21:
                    partyCount = mapLevels[scene].partData[part];
                    break;
            }
            ++eventStep;
        }
        // Group type 0 runs once: it becomes -1, which tryEvent skips, and manual saves keep that
        // in the groupType bytes.
        if (mapLevels[scene].groupType[eventIndex] == 0) {
            mapLevels[scene].groupType[eventIndex] = -1;
        }
        eventIndex = -1;

        return true;
    }

    /**
     * Writes the game to the GameSaveRMS store, replacing the old one. Record 1 is a 176-byte
     * block of position, party, gold, stats, items, gear, spells and flags, record 2 the quest
     * text, and record 3, for manual saves only, every scene's tiles, object frames, visibility
     * and group states. Returns false when the store cannot be written.
     */
    private boolean saveGame(byte slot) {
        try {
            // Deleting the store first makes the new records come back as ids 1 to 3, which
            // loadGame reads by number.
            RecordStore.deleteRecordStore("GameSaveRMS");
        } catch (RecordStoreException ex) {
        }

        RecordStore out = null;
        try {
            out = RecordStore.openRecordStore("GameSaveRMS", true);

            // values are stored as hundreds and remainder
            byte[] buf = new byte[176];
            buf[0] = slot;
            buf[1] = currentScene;
            buf[2] = heroX;
            buf[3] = heroY;
            buf[4] = partyCount;
            buf[5] = (byte) questText.getBytes().length;
            // For example gold 1234 is stored as 12 and 34 and read back as 12 * 100 + 34.
            buf[6] = (byte) (gold / 100);
            buf[7] = (byte) (gold % 100);
            for (int i = 0; i < 20; ++i) {
                buf[8 + i * 2] = (byte) (playerStats[i] / 100);
                buf[8 + i * 2 + 1] = (byte) (playerStats[i] % 100);
            }
            // Experience reaches 28000, whose 280 hundreds pass a byte: the hundreds byte keeps
            // their low eight bits and the remainder byte, below 100, carries the ninth as 128.
            buf[48] = (byte) (playerStats[30] / 100);
            buf[49] = (byte) (playerStats[30] % 100 | playerStats[30] / 100 >> 8 << 7);
            buf[50] = (byte) (playerStats[31] / 100);
            buf[51] = (byte) (playerStats[31] % 100 | playerStats[31] / 100 >> 8 << 7);

            // Byte 51 holds the partner's experience, so the counts start at id 1 in byte 52;
            // id 0, the empty gear slot, is not kept.
            for (int i = 1; i < 32; ++i) {
                buf[51 + i] = itemCounts[i];
            }

            for (int i = 0; i < 6; ++i) {
                buf[83 + i] = equipped[i];
            }

            for (int i = 0; i < 14; ++i) {
                buf[89 + i] = unlocks[i];
            }

            for (int i = 0; i < 64; ++i) {
                buf[103 + i] = flags[i] ? (byte) 1 : (byte) 0;
            }

            // Current HP and MP of both members are stored again at 167 to 174, and loadGame
            // applies these last.
            buf[167] = (byte) (playerStats[2] / 100);
            buf[168] = (byte) (playerStats[2] % 100);
            buf[169] = (byte) (playerStats[4] / 100);
            buf[170] = (byte) (playerStats[4] % 100);
            buf[171] = (byte) (playerStats[12] / 100);
            buf[172] = (byte) (playerStats[12] % 100);
            buf[173] = (byte) (playerStats[14] / 100);
            buf[174] = (byte) (playerStats[14] % 100);
            buf[175] = heroDirection;

            out.addRecord(buf, 0, buf.length);

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            // writeUTF stores a length before the text, so readUTF gets it back from the record
            // alone.
            dataOut.writeUTF(questText);
            buf = byteOut.toByteArray();
            out.addRecord(buf, 0, buf.length);

            // slots of 100 and above are auto saves without map state
            if (slot < 100) {
                // The stream is reset and reused, so record 3 holds only map data.
                byteOut.reset();
                // Scene order and sizes must match the level file, since loading reads the bytes
                // back into the same arrays.
                for (int scene = 0; scene < mapCount; ++scene) {
                    for (byte y = 0; y < mapLevels[scene].height; ++y) {
                        for (byte x = 0; x < mapLevels[scene].width; ++x) {
                            dataOut.writeByte(mapLevels[scene].tiles[x][y]);
                        }
                    }
                    dataOut.write(mapLevels[scene].objectFrame);
                    dataOut.write(mapLevels[scene].objectVisible);
                    dataOut.write(mapLevels[scene].groupType);
                }
                buf = byteOut.toByteArray();
                out.addRecord(buf, 0, buf.length);
            }

            return true;
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        } finally {
            try {
                if (out != null) {
                    out.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
        return false;
    }

    /**
     * Restores a save by loading the level given by the slot modulo 100 from its files and then
     * overlaying the stored state. Manual saves (slot below 100) restore scene, position, all
     * flags and map state; auto-saves keep the new level's start position and only flags 0 to 8.
     * An IOException or a store that cannot be read shows the error screen.
     */
    private void loadGame() {
        if (hasSave("GameSaveRMS")) {
            RecordStore in = null;
            try {
                in = RecordStore.openRecordStore("GameSaveRMS", false);

                byte[] buf = in.getRecord(1);

                // The level loads first, because that resets maps, flags above 9 and the position,
                // which the save then overwrites.
                loadLevel((byte) (buf[0] % 100));
                if (buf[0] < 100) {
                    currentScene = buf[1];
                    heroX = buf[2];
                    heroY = buf[3];
                    for (int i = 0; i < 64; ++i) {
                        flags[i] = (buf[103 + i] == 1);
                    }
                } else {
                    for (int i = 0; i < 9; ++i) {
                        flags[i] = (buf[103 + i] == 1);
                    }
                }
                partyCount = buf[4];
                gold = (short) (buf[6] * 100 + buf[7]);
                for (int i = 0; i < 20; ++i) {
                    playerStats[i] = (short) (buf[8 + i * 2] * 100 + buf[8 + i * 2 + 1]);
                }
                playerStats[30] = (short) ((buf[48] & 0xFF | (buf[49] & 0x80) << 1) * 100 + (buf[49] & 0x7F));
                playerStats[31] = (short) ((buf[50] & 0xFF | (buf[51] & 0x80) << 1) * 100 + (buf[51] & 0x7F));
                playerStats[2] = (short) (buf[167] * 100 + buf[168]);
                playerStats[4] = (short) (buf[169] * 100 + buf[170]);
                playerStats[12] = (short) (buf[171] * 100 + buf[172]);
                playerStats[14] = (short) (buf[173] * 100 + buf[174]);
                heroDirection = buf[175];

                for (int i = 1; i < 32; ++i) {
                    itemCounts[i] = buf[51 + i];
                }

                for (int i = 0; i < 6; ++i) {
                    equipped[i] = buf[83 + i];
                }

                for (int i = 0; i < 14; ++i) {
                    unlocks[i] = buf[89 + i];
                }

                byte[] textRecord = in.getRecord(2);
                questText = new DataInputStream(new ByteArrayInputStream(textRecord)).readUTF();

                if (buf[0] < 100) {
                    byte[] mapRecord = in.getRecord(3);

                    ByteArrayInputStream byteIn = new ByteArrayInputStream(mapRecord);
                    DataInputStream dataIn = new DataInputStream(byteIn);

                    for (int scene = 0; scene < mapCount; ++scene) {
                        for (byte y = 0; y < mapLevels[scene].height; ++y) {
                            for (byte x = 0; x < mapLevels[scene].width; ++x) {
                                mapLevels[scene].tiles[x][y] = dataIn.readByte();
                            }
                        }

                        dataIn.read(mapLevels[scene].objectFrame);
                        dataIn.read(mapLevels[scene].objectVisible);
                        dataIn.read(mapLevels[scene].groupType);
                    }
                }

                // Camera and scene frames follow the restored position.
                prevX = heroX;
                prevY = heroY;
                mapLevels[currentScene].cameraX = heroX;
                mapLevels[currentScene].cameraY = heroY;
                prepareScene(currentScene);
            } catch (IOException ex) {
                screenState = 15;
                repaint();

                // A key already released is dropped so it does not act on the error screen.
                if (dropKey) {
                    lastKey = -1000;
                }
            } catch (RecordStoreException ex) {
                screenState = 15;
                repaint();
            } finally {
                try {
                    if (in != null) {
                        in.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {
                }
            }
        }
    }

    /**
     * Fetches a level file over HTTP from a fixed base address plus path and returns its stream.
     * Any failure, including a SecurityException when network access is refused, ends in a plain
     * IOException that loadLevel passes on.
     */
    private static InputStream openResource(String path) throws IOException {
        HttpConnection hc = null;
        InputStream in = null;
        try {
            hc = (HttpConnection) Connector.open("http://content.example/rpg/" + path);
            in = hc.openInputStream();
        } catch (IOException ex) {
        } catch (SecurityException ex) {
        }
        // Closing the connection object leaves the stream opened from it usable; the caller closes
        // that stream.
        if (hc != null) {
            try {
                hc.close();
            } catch (IOException ex) {
            }
        }
        if (in == null) {
            throw new IOException();
        }
        return in;
    }

    /**
     * Draws the screen screenState selects with the game font, then the shutter bands when
     * shutterLevel is above 0. Some states advance timers here, so paint calls drive the defeat
     * banner and the wipes.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
            case 1:
                drawWorld(g);
                break;
            case 2:
                // needsRedraw false draws only the stats panel, enough for the tab blink.
                if (needsRedraw) {
                    drawBattle(g);
                } else {
                    drawBattleStats(g, activeFighter, battleCursor);
                }
                if (showBanner) {
                    // The defeat banner counts paints up to 30 and then returns to the title;
                    // repaint keeps the count moving without any key.
                    if (bannerTimer < 30) {
                        ++bannerTimer;
                        drawMessage(g, "英雄从头来过吧");
                    }
                    if (bannerTimer == 30) {
                        showBanner = false;
                        bannerTimer = 0;
                        showTitle();
                    }
                    repaint();
                }
                break;
            case 11:
                drawTitle(g);
                break;
            case 12:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(titleImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 13:
                drawHelp(g);
                break;
            case 14:
                drawLoading(g);
                break;
            case 15:
                drawError(g);
                break;
            case 17:
                drawAbout(g);
                break;
            case 18:
                // State 18 closes with drawWipeClose and then shows the title.
                if (wipeProgress <= 64) {
                    drawWipeClose(g);
                    break;
                }
                wipeProgress = 0;
                screenState = 11;
                break;
            case 19:
                // State 19 opens with drawWipeOpen and then stays in place.
                if (wipeProgress <= 64) {
                    drawWipeOpen(g);
                    break;
                }
                wipeProgress = 0;
                break;
        }

        if (shutterLevel > 0) {
            drawShutter(g);
        }
    }

    /**
     * A repeat queues the key like a press, kept until handled.
     */
    protected void keyRepeated(int keyCode) {
        lastKey = keyCode;
        dropKey = false;
    }

    /**
     * Queues the key for the game loop; dropKey false keeps it queued until handleKey decides to
     * drop it.
     */
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        dropKey = false;
        inputAccepted = true;
    }

    /**
     * Release lets handleKey drop the queued key after its next handling, which ends a walking
     * repeat.
     */
    protected void keyReleased(int keyCode) {
        dropKey = true;
    }

    /**
     * Runs one input tick on the game thread: maps the raw code to a game action, decides whether
     * the key repeats, dispatches by screenState, and afterwards drops the key unless it is a
     * walking key still down. It always returns true.
     */
    private boolean handleKey(int keyCode) {
        needsRedraw = true;
        // The no-key code -1000 passes only while initialized is true, so that tick runs the
        // arrival events.
        if (keyCode == -1000 && !initialized) {
            return true;
        }
        int action = 0;
        // Soft key codes pass as they are; raw codes 6 and 7 are treated as the left and right
        // soft keys.
        if (keyCode == -1000 || keyCode == -6 || keyCode == -7 || keyCode == 6 || keyCode == 7) {
            action = keyCode;
            if (keyCode == 6) {
                action = -6;
            }
            if (keyCode == 7) {
                action = -7;
            }
        } else {
            try {
                // getGameAction rejects unknown codes with an exception, which is printed and
                // leaves action 0.
                action = getGameAction(keyCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // number keys for diagonal walking
            if (keyCode == KEY_NUM3) {
                // Keys 3, 1, 9 and 7 become up, left, right and down, the same actions keys 2, 4,
                // 6 and 8 give.
                action = UP;
            } else if (keyCode == KEY_NUM1) {
                action = LEFT;
            } else if (keyCode == KEY_NUM9) {
                action = RIGHT;
            } else if (keyCode == KEY_NUM7) {
                action = DOWN;
            }
        }
        // only walking on the map repeats while the key is held
        if (screenState != 1 || menuState != 0 || (action != LEFT && action != RIGHT && action != UP && action != DOWN)) {
            // A walking key stays queued until keyReleased, so the loop repeats the step every 400
            // ms.
            dropKey = true;
        }
        switch (screenState) {
            case 1:
                handleGameKey(action);
                break;
            case 2:
                handleDialogKey(action);
                break;
            case 11:
                switch (action) {
                    case -6:
                    case FIRE:
                        // Choice 0 starts a new game and choice 1 loads the save; both drop the
                        // title image first to free memory for the level.
                        switch (titleCursor) {
                            case 0:
                                titleImage = null;
                                System.gc();
                                startNewGame();
                                break;
                            case 1:
                                titleImage = null;
                                System.gc();
                                loadGame();
                                break;
                            case 2:
                                screenState = 13;
                                helpPage = 0;
                                break;
                            case 3:
                                screenState = 17;
                                break;
                            case 4:
                                quitRequested = true;
                                break;
                            case 5:
                                screenState = 16;
                                break;
                        }
                        break;
                    case LEFT:
                        --titleCursor;
                        // The cursor skips choice 1 in both directions when no save store exists,
                        // and wraps between 0 and 4.
                        if (titleCursor == 1 && !hasSave("GameSaveRMS")) {
                            --titleCursor;
                        }
                        if (titleCursor == -1) {
                            titleCursor = 4;
                        }
                        break;
                    case RIGHT:
                        ++titleCursor;
                        if (titleCursor == 1 && !hasSave("GameSaveRMS")) {
                            ++titleCursor;
                        }
                        if (titleCursor == 5) {
                            titleCursor = 0;
                        }
                        break;
                }
                break;
            case 12:
                // Any key on the splash opens the title.
                showTitle();
                break;
            case 13:
                switch (action) {
                    case -7:
                        screenState = 11;
                        wipeProgress = 0;
                        break;
                    case -6:
                        helpPage = 1 - helpPage;
                        break;
                }
                break;
            case 15:
                if (action == -7) {
                    showTitle();
                }
                break;
            case 16:
                switch (action) {
                    case -7:
                        screenState = 11;
                        wipeProgress = 0;
                        break;
                }
                break;
            case 17:
                if (action == -7) {
                    wipeProgress = 0;
                    screenState = 11;
                }
                break;
        }

        // Dropping the key here makes each press act once.
        if (dropKey) {
            lastKey = -1000;
            inputAccepted = true;
        }
        return true;
    }

    /**
     * Returns to the title: reloads its image, which starting a game dropped, and puts the cursor
     * on the first choice.
     */
    private void showTitle() {
        titleImage = loadImage("/title.png");
        screenState = 11;
        titleCursor = 0;
    }

    /**
     * Fresh state then level 0; a failed load shows the error screen.
     */
    private void startNewGame() {
        resetState();
        try {
            loadLevel((byte) 0);
        } catch (IOException ex) {
            screenState = 15;
            repaint();
        }
    }

    /**
     * Body of both threads. The first loads the shared sprites, runs the splash for up to 40 ticks
     * of 100 ms, then loops on handleKey until exit is chosen and destroys the MIDlet. Any later
     * thread, started by loadLevel, only repaints the loading screen every 100 ms and ends once
     * screenState leaves 14.
     */
    public void run() {
        try {
            // a second thread only animates the loading screen
            if (threadStarted) {
                while (screenState == 14) {
                    repaint();
                    blinkOn = !blinkOn;
                    Thread.sleep(100L);
                }
                return;
            }
            threadStarted = true;
            loadSprites();
            // The splash ends on a key, or at tick 30 with a fake press of key 5, code 53, which
            // the splash state turns into the title.
            while (lastKey == -1000 && splashTicks < 40) {
                ++splashTicks;

                if (splashTicks > 10) {
                    titleImage = loadImage("/sp.png");
                }

                repaint();
                Thread.sleep(100L);

                if (splashTicks == 30) {
                    lastKey = KEY_NUM5;
                }
            }
            while (!quitRequested) {
                handleKey(lastKey);
                // Tick length by state: 300 ms for the battle action choice, after which only the
                // panel redraws; 400 ms for other game states; 20 ms for menu screens, 170 ms in
                // all on the title.
                if (screenState == 2 && battleMode == 0) {
                    waitFrame(300);
                    needsRedraw = false;
                } else if (screenState != 11 && screenState != 17 && screenState != 13 && screenState != 16) {
                    waitFrame(400);
                } else {
                    repaint();
                    Thread.sleep(20L);
                    if (screenState == 11) {
                        Thread.sleep(150L);
                    }
                }
            }

            RPGMIDlet.instance.destroyApp(true);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Paints synchronously and then sleeps the rest of interval, so a 30 ms paint in a 100 ms
     * frame leaves a 70 ms sleep and a slower paint skips the sleep. Every animation runs through
     * it on the game thread.
     */
    private void waitFrame(int interval) {
        long i = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        if ((i = System.currentTimeMillis() - i) < interval) {
            try {
                Thread.sleep(interval - i);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Returns 0 to n - 1: the unsigned shift makes the random int non-negative before the
     * remainder, so n must be positive.
     */
    private static int randomInt(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * True when a record store with this name exists; listRecordStores returns null when the
     * MIDlet has none.
     */
    private static boolean hasSave(String rms) {
        String[] save = RecordStore.listRecordStores();
        if (save != null) {
            for (byte i = 0; i < save.length; ++i) {
                if (save[i].equals(rms)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Loads an image from the jar, or returns null when it cannot be read.
     */
    public Image loadImage(String url) {
        try {
            return Image.createImage(url);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Splits text into lines at the delimiter, or where the next character would push a line past
     * width pixels measured with font. A delimiter at a line start gives an empty line, and
     * whatever remains becomes the last line; e.g. 12-pixel glyphs in 104 pixels make lines of 8,
     * since 9 need 108.
     */
    private static String[] wrapText(String text, int width, Font font, char delimiter) {
        Vector lines = new Vector();
        int start = 0;

        int end = text.length();
        while (start < end) {
            if (text.charAt(start) == delimiter) {
                lines.addElement("");
                ++start;
                continue;
            }
            boolean full = false;
            for (int i = 1; start + i < end; ++i) {
                if (text.charAt(start + i) == delimiter) {
                    lines.addElement(text.substring(start, start + i));
                    start += i + 1;
                    full = true;
                    break;
                }

                // The width is measured for i + 1 characters; when that is too wide, the first i
                // go to the line and the next line starts at the overflowing one.
                if (font.charsWidth(text.toCharArray(), start, i + 1) > width) {
                    lines.addElement(text.substring(start, start + i));
                    start += i;
                    full = true;
                    break;
                }
            }

            if (!full) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        String[] lineArray = new String[lines.size()];

        for (int j = 0; j < lineArray.length; ++j) {
            lineArray[j] = (String) lines.elementAt(j);
        }

        return lineArray;
    }

    /**
     * When the canvas is hidden, the queued key is dropped after its next handling, so a key held
     * at that moment stops repeating.
     */
    protected void hideNotify() {
        dropKey = true;
    }

    /**
     * Coming back forces a full repaint, the whole battle screen included.
     */
    protected void showNotify() {
        needsRedraw = true;
        repaint();
    }
}
