/*
 * Runs a full-screen MIDP canvas whose thread repeats one loop: repaint, wait for the paint to
 * finish, pace the frame to at least 65 ms, then advance sound and game logic through preTick,
 * tick and postTick. Sound uses a single shared Player. loadSound replaces it,
 * requestPlayFromStart and requestStop only set bits in soundFlags, and updateSound, called once
 * per frame, turns those bits into at most one start or stop and then waits for playerUpdate to
 * clear awaitingPlayerEvent. The bits of runState are shared by the loop, paint, pause, resume and
 * shutdown, so the loop sleeps instead of ticking while paused and ends once shutdown clears the
 * running bit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable lets the canvas drive the game loop on its own thread, and PlayerListener lets it
 * receive the sound player's events through playerUpdate.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  /**
   * Only one player exists at a time: loadSound closes the previous one through closeSound before
   * creating another, and updateSound does nothing while this is null.
   */
  // ---------------------------------------------------------
    // Sound playback
    // ---------------------------------------------------------
  public static Player player = null;
    public static int mode = 0;
  public static int counter = 0;
	public static int playerState = 0;
  public static int soundState = 0;
  /**
   * Resource stream that feeds the player, kept so closeSound can close it together with the
   * player.
   */
  public static InputStream dataStream = null;
  // Bit 1: play from start, bit 2: stop, bit 4: resume, bit 8: loop forever
  public static int playerFlags = 0;
  // Set to 1 once a start, or a stop of a started player, was issued; cleared by the next player
  // event, or at once when the call fails
  public static int mode2 = 0;
  /**
   * Set by the constructor and registered as the listener of every player that loadSound creates,
   * so playerUpdate runs on this object.
   */
  public static GameCanvas instance;
  /**
   * Time at which the current frame's logic starts, read again from the clock after any pacing
   * sleep.
   */
  /**
     * Current time used by collectDueKeys: a queued entry fires once its keyTimes value is less
     * than or equal to this.
     */
  public static long clockTime;
  /**
   * Zero means no frame has run yet, so run makes the first elapsed time zero. resetFrameTimer
   * sets it to now, so time spent paused is not reported as one long frame.
   */
  public static long lastFrameTime = 0L;
  // Bit 1: running, bit 2: paused (both set while paused), bit 4: needs refresh
  /**
     * keyPressed tests only the low two bits; when both are set, a key press calls resumeGame and
     * nothing else.
     */
  /**
	 * drawCurrentScene draws nothing while both of the two low bits are set.
	 */
  public static int runState = 1;
  /**
   * Set by every call to resume, even when the canvas was not paused.
   */
  /**
	 * When set during play, drawCurrentScene paints the scene one extra time and then clears this
	 * flag, so it lasts a single frame.
	 */
  public static boolean blinking = false;
  // palette blocks from /Pal.bin
  public static byte[][] imageBlocks;
  // /Sty.bin: [i][0] = palette index and colours to replace, [i][j>0] = replacement colours
  public static byte[][][] levelData;
  // PNG build buffer
  public static byte[] rawData;
  // raw sprite data read from the sprite files
  public static byte[] dataBuffer;
  // write cursor into {@link #buffer}
  public static int cols;
  // start of the current chunk's CRC range
  public static int count;
  /**
   * Null until initCrcTable fills it with 256 entries.
   */
  /**
     * Must be filled before computeCrc runs, which indexes it with values 0 to 255.
     */
  // per-byte CRC32 table
  public static int[] crcTable;
  // PNG signature followed by the start of an IHDR chunk
  /**
     * PNG signature followed by the IHDR length, type and 13 data bytes with bit depth 8 and
     * colour type 3 (indexed); buildPngImage patches the width and height low bytes at offsets 19
     * and 23.
     */
  public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
      8, 3, 0, 0, 0};
  // Empty IEND chunk that closes a PNG file
  /**
     * A zero-length IEND chunk with its fixed CRC, copied unchanged after IDAT.
     */
  // IEND chunk
  // IEND chunk that ends a PNG file (length, type, CRC)
  public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
  /**
     * Each entry is a bit mask over positions in keyCodeMap; while this is null, key presses only
     * update the digit tracking.
     */
  public static int[] palette = null;
  /**
     * The last typed digits as a decimal number, kept below gridSize, so at most eight digits are
     * held.
     */
  public static int cursorDepth;
  public static int gridSize;
  /**
     * Due time of each queued entry, parallel to colorTable; 0 means due at the next collect.
     */
  public static long[] timestamps;
  /**
     * Queued keyMap masks; only the first eventIndex slots are live.
     */
  public static int[] colorTable;
  public static int eventReadIndex = 0;
  /**
     * In mode 0 the queue is emptied after every collect and key releases are ignored; in mode 1
     * every fired entry is re-armed.
     */
  public static byte keyState;
  /**
     * A code's position is its bit in a keyMap mask. indexOfKey returns the first match, so for a
     * code listed twice (such as 53) only the lower position is ever used.
     */
  public static short[] keyCodeMap = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6, 53, -5, 0, 0, -7, 0, 35, 42, -3, -4, -1,
      -2, 52, 54, 50, 56, 0, 0, 0, 0};
  /**
     * Masks collected by collectDueKeys; eventCount of them are valid, at most six.
     */
  /**
     * Only the first eventCount entries are read, by updateTimers and scrollByKeys.
     */
  /**
     * Read by every key handler up to eventCount; clearing eventCount, as openPageList does, makes
     * the remaining loops see no events.
     */
  // queued key events
  /**
	 * Only the first eventCount entries are current; every event loop stops at eventCount, not at
	 * the array length.
	 */
  public static int[] eventCodes;
  // events queued this frame
  public static int eventCount = 0;
  /**
     * Bit 1 or bit 2 is set when cursorDepth reaches one of the two values checked in keyPressed.
     */
  public static int flags3;
	public static byte[] fontWidths;
	public static byte[] fontOffsets;
  /**
     * The glyph arrays are indexed by the index from charIndex: width, height, baseline shift, x
     * and y of the cell in fontImage.
     */
  public static byte[] charWidths;
  public static byte[] glyphHeights;
  public static byte[] glyphBaselines;
  public static byte[] dictBytes;
  public static byte[] glyphOffsetY;
  public static Image fontImage;
  /**
     * Second byte of the font header; drawBytes adds it to y, and alignment flag 0x40 subtracts
     * it.
     */
  public static int fontHeight;
  /**
     * Per-string cache with 26 slots: encoded bytes, width and the text they were built from; a
     * slot is valid while labels[i] equals getText(i).
     */
  /**
	 * Twenty-six slots, each null until something stores a page in it.
	 */
  /**
     * Shared static state: every method reads and writes these fields directly, so the order of
     * calls decides what each one sees.
     */
  public static byte[][] encodedStrings = new byte[26][];
  public static int[] letterCounts = new int[26];
  public static String[] labels = new String[26];
  /**
     * Maps a glyph index back to its character; only the first charCount entries are used.
     */
  public static char[] charBuffer;
  /**
     * Font page number recorded by setFontPage; resetFont sets it back to -1.
     */
  public static int selectedIndex = -1;
  public static int charCount;
  /**
	 * Glyph table size: the glyph count read from the font data plus 2.
	 */
  public static int cursor2;
	/**
	 * Advance width used for 0xFE bytes and given to space and non-breaking space by loadFont.
	 */
	public static byte lineBreakWidth; 
  public static byte newlineWidth;
  public static int lineHeight;
  public static byte[][] levelRows;
  /**
   * Decoded text for each layout slot, parallel to lineLayouts, so getText can tell when an
   * encoded text's decoded bytes change.
   */
  public static byte[][] decodedTexts;
  // recently checked text ids, high bit set when the text is encoded
  /**
     * Not read anywhere in this class.
     */
  public static short[] encodedFlags;
  /**
   * Next position in the five-entry encodedFlags ring; the oldest entry is overwritten first.
   */
  public static int phase = 0;
  /**
   * Text bytes indexed by global text id (177 ids); loadPack fills a pack's range and unloadPack
   * nulls it.
   */
  public static byte[][] texts;
  /**
   * Language number appended to the pack resource name and stored in packState to skip reloading a
   * pack already loaded for this language.
   */
  public static byte currentPack;
  public static byte[][] indexEntries;
  // [0..8] loaded language per pack, [9..17] first text id, [18..26] text count
  public static short[] cellValues = new short[27];
  /**
   * Twelve cached layouts; entry [0] is the text id and [1] the width used, -1 meaning not yet
   * laid out, so layoutLines always rebuilds it.
   */
  public static short[][] lineLayouts = new short[12][];
  /**
   * Round-robin victim for layoutSlot when no slot holds the requested id.
   */
  public static byte nextLayoutSlot = 0;
  /**
   * Current menu number, equal to the count of -1 separators before its items in menuItems.
   */
  // current page
  public static int current;
  /**
   * Index in menuItems of the current menu's first item.
   */
  // first row of the current page
  public static int cursorIndex;
    public static int combo;
  /**
   * Index in menuItems of the selected item; -1 after initMenu so the first openMenu pushes
   * nothing.
   */
  public static int selectedAction;
  /**
   * Top of the history stack; -1 when empty.
   */
  public static int scrollOffset;
  public static int[] navStack;
  public static int maxLineCount;
  public static short[] menuTable = {5, 6, -1, 0, -1, 0, -1, 28, 30, 31, 32, 76, 35, 34, 60, -1, 38, 39, 40, -1, 7, 41, 42,
      -1, 5, 6, -1, 51, 78, 77, 50, -1, 43, 44, -1, 55, 56, 57, -1, 79, 80, 81, -1, 85, 86, 87, 88, 89, 90, 91,
      92, 93, -1, 52, 53, 54, -1, 61, -1, 49, -1, 0, -1, 0, -1, 46, 47, 48, -1, 96, 98, 76, 7, 99, 103, -1, 5, 6,
      -1, 62, -1, 100, -1, 101, -1, 104, -1, 102, -1, 79, -1, 65, 66, 67, 68, 69, 70, 71, -1, 0, -1, 7, -1};
  /**
   * Indexed by menu number; openMenu and goBack pass the entry to setMenuLevel.
   */
  /**
     * Indexed by current; paintSlot draws no selection bar when the entry is 3.
     */
  /**
     * Kinds used here: 0 shows an item picture for the focused row, and 5 shows a colour tile and
     * makes the focused row's offset from cursorIndex the colour index.
     */
  // page kind per page
  /**
	 * Indexed by current; drawScene and updateScene read it. 1 selects the control screen, 2 the
	 * menu, 3 the settings adjuster, 4 the title and tick handlers, and any other value the card
	 * panel.
	 */
  public static short[] menuLevels = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 2, 0, 4, 4, 4, 4, 4, 4, 5, 1, 2};
  /**
     * Indexed by current; -1 means no text, and paintIconSlot then draws backgroundImage instead
     * of text.
     */
  /**
     * An entry of -1 makes the page header 30 pixels tall; any other value makes it 2 * lineHeight
     * + 4, which changes the usable height in every layout formula below.
     */
  public static short[] actionTable2 = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 4, 7, -1, 98, 99,
      103, -1, -1, 41, -1, 4};
  /**
   * Key map that setupScreen passes to setKeyMap when dialogCode is 9; bonusTable is used
   * otherwise.
   */
  public static int[] flagMasks = {17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072};
  /**
	 * Every value here is also a case in the adjustSettings and processActions switches;
	 * handleOverlayKeys passes the whole table to setKeyMap.
	 */
  public static int[] bonusTable = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
  public static int rows;
  public static int score;
  /**
   * Set by openMenu only when the target menu was found in history and restored by goBack.
   */
  public static boolean menuRestored = true;
  public static int cursorX;
  public static int cursorY;
  public static int cursorStep;
  public static boolean actionPending;
  public static int actionId;
  public static short actionParam;
  public static boolean gameOver2;
  public static boolean hitFlag;
  /**
     * Remaining countdown, in the same units as the elapsed value passed to updateTimers; a value
     * of 0 or below is never counted down, so startAction(..., -1L, ...) opens a panel with no
     * timeout.
     */
  public static long startTime;
  public static boolean dirty;
  /**
     * True while the panel text is shown as a scrolling list; it turns on key scrolling in
     * updateTimers and the paintList branch in paintPanel.
     */
  public static boolean exitRequested;
    public static int panelWidth;
    public static int panelX;
  /**
     * First visible list line, kept between 0 and bottom by scrollByKeys.
     */
  public static int eventY;
  /**
     * Largest scroll offset; 0 after setList tells paintList to compute it on the next paint.
     */
  public static int bottom;
  public static int loadProgress;
  public static int anchor;
  public static boolean dropDown;
  public static int[] spawnTimes2;
  public static int enemyCount;
  /**
     * Used by setList and paintList as the number of blank lines placed between list entries.
     */
  public static int currentLevel = 1;
  public static long lastInputTime;
  /**
     * The four phases start one step apart and each cycles 0..3, so the four boxes in
     * paintControls never show the same stage together.
     */
  public static byte animPhaseA = 0;
  public static byte animPhaseB = 3;
  public static byte animPhaseC = 2;
  public static byte animPhaseD = 1;
  public static String clockText = null;
  public static String countText = null;
  public static int hiScore;
  public static int coins;
  public static int secondsSetting;
  public static int dialogCode;
    public static int iconState;
  public static int leather;
  public static boolean resumeEncounter;
  public static int menuScreen;
  public static int nextState;
  public static int currentAction;
  public static int nextAction;
  public static boolean restrictedMode;
  public static int pendingState;
  public static Random random = new Random();
  public static int stateTimer = 0;
  public static int[][] colorThemes = {{5807346, 15883352, 6842472, 1617743, 10901720, 16672724, 16748338},
      {16694618, 16768926, 0, 8704634, 16768926, 16768926, 8179711},
      {16092195, 16703387, 16505240, 1617743, 16636316, 2534911, 5028601},
      {2184890, 13112076, 3947580, 1079606, 8656064, 15408026, 15821824},
      {2733823, 16720222, 5395026, 8122534, 7086591, 16730609, 16733754},
      {3502528, 15680578, 6184542, 5750140, 12211450, 16740813, 16754278},
      {4625116, 15818086, 6250335, 10144874, 10901720, 16727250, 16754432},
      {6600447, 16746644, 9474192, 13037974, 13404159, 16752105, 16767120},
      {5744107, 16742020, 8158332, 11790204, 12942842, 16747236, 16762724},
      {5417460, 16476793, 7566195, 11591806, 12482292, 16546013, 16499802},
      {4625130, 15943500, 6842472, 10673778, 12279789, 16672724, 16762958},
      {3046108, 15221067, 5197647, 7255864, 9914059, 16733656, 16748288},
      {8118527, 16756156, 13092807, 9426825, 14460671, 16760555, 16760201},
      {32741, 15007821, 5789784, 95573, 7143601, 11731164, 11620096},
      {13301503, 16768742, 15263976, 13362630, 15653887, 16770553, 16769488},
      {11006975, 16763096, 14277081, 11919275, 14861567, 16766198, 16764081},
      {4443124, 16745370, 11184810, 6735197, 13269759, 16752354, 16750926},
      {3712713, 16736638, 9671571, 5481293, 11957217, 16092371, 15958570},
      {16749094, 16760636, 6842472, 1617743, 16760636, 16764011, 3057919},
      {16756575, 16768926, 9474192, 5234531, 16768926, 16768152, 8179711},
      {13158, 13107209, 2763306, 95573, 10165936, 15408026, 13983488},
      {2733823, 15746900, 8158332, 7454312, 12018915, 15368935, 15767888},
      {3692743, 13172745, 3158064, 1617743, 8656064, 15408026, 15821824},
      {8099839, 16716390, 4276545, 1962281, 7086591, 16730609, 16733754},
      {11636, 16727629, 5000268, 5564038, 12211450, 16740813, 16754278},
      {0, 15010329, 3750201, 2737246, 9643734, 16722355, 16742936},
      {2184890, 13172745, 5000268, 359985, 8656064, 12583029, 14440192},
      {3184603, 15285845, 9211020, 438354, 11881970, 15809188, 16742431},
      {14084855, 16439773, 15198183, 4051840, 15785212, 16504813, 16770002},
      {809931, 9699370, 5329233, 32547, 7667887, 11206806, 11491072},
      {1393248, 7810101, 3947580, 2436864, 6096779, 8137562, 8535313},
      {14364749, 16750181, 16740397, 16740397, 16740397, 16750181, 15278369},
      {16242396, 16765887, 16758677, 16758677, 16758677, 16765887, 16744319},
      {13306904, 16211993, 16211993, 16211993, 16211993, 16211993, 11927552},
      {6296865, 13912071, 13912071, 13912071, 13912071, 13912071, 9306112},
      {6500571, 7405818, 573969, 16402849, 573969, 6603272, 16402849},
      {14669559, 10769407, 3338556, 16764390, 3338556, 10546772, 16761312},
      {5835979, 5898440, 35847, 14817661, 35847, 301067, 14879863},
      {2889056, 4325523, 97543, 12387424, 97543, 31238, 11602525},
      {4763954, 1945087, 1945087, 1945087, 121567, 1945087, 2184890},
      {14348246, 9558015, 9558015, 9558015, 9558015, 9558015, 6462198},
      {1678350, 106411, 106411, 106411, 106411, 106411, 2184890},
      {2182935, 158373, 158373, 158373, 158373, 158373, 539029},
      {10040091, 6603272, 15278369, 15278369, 15278369, 15278369, 573969},
      {16112336, 10546772, 16744319, 16744319, 16744319, 16744319, 3338556},
      {8209945, 301067, 11927552, 11927552, 11927552, 11927552, 35847},
      {5190427, 31238, 9306112, 9306112, 9306112, 9306112, 97543},
      {5592558, 9835974, 2434341, 15918187, 8148204, 7476921, 16729661}};
  /**
   * One entry per colour scheme, indexed by colorIndex (0 to 6); each loader splits the chosen
   * entry into its high and low byte, e.g. 0x0203 becomes 2 and 3, for the last two fields of
   * every descriptor row.
   */
  public static int[] blendModes = {0, 515, 256, 512, 514, 513, 768};
  /**
   * Same layout as blendModes, used by loadEffectImages and loadDigitImages; e.g. 0x0A00 splits
   * into 10 and 0.
   */
  public static int[] blendFlags = {1024, 2560, 1280, 1536, 2304, 2048, 1792};
  /**
     * Second index into every palette row, so changing it recolours all drawing at once.
     */
  // selected colour row of the palette
  /**
   * Indexes blendModes and blendFlags, so it must stay in 0 to 6; stored in record 1.
   */
  public static short colorIndex;
  // colour row saved to restore on back
  public static short fadeLevel2;
  /**
     * Seven colours per box: box j1 uses entries j1*7 to j1*7+6, so the four boxes need 28
     * entries.
     */
  public static int[] blendTable;
  public static boolean inGame;
  // 标志位
  public static int flagBits;
    public static int bonusTotal;
  public static boolean finished;
  /**
	 * Null outside an encounter; beginEncounter makes it a single slot, and only actionQueue[0] is
	 * ever read.
	 */
  public static int[] actionQueue;
  /**
	 * Step of the encounter sequence in updateEncounter; 0 makes the next tick call startLevel.
	 */
  public static int levelId;
    /**
     * targetSlot, cursorCol and cursorCol2 give the one hand slot and board cell that toggleSelect
     * accepts on the restricted levels; -1 is the "none" value that advanceLevel and paintCorners
     * test for.
     */
    public static int selectedSlot;
  public static int lastMove;
  public static int bonusA;
  public static int bonusB;
  public static boolean inputLocked;
  public static int menuX;
  public static int menuY;
  public static int posX;
  public static int posY;
  public static long elapsed;
  public static int cursorDir;
  public static int cursorCol;
  public static int cursorRow;
  public static boolean blinkOn;
  public static byte[] cellTally;
  public static int hintLevel;
  public static byte[] cellCheck;
  /**
   * Bits 8 to 12 of flags2 times five; finalizeScore compares bestTime against a third of it.
   */
  public static byte threshold;
	/**
   * Running score for the current game: addTierScore adds to it, finalizeScore turns it into the
   * result, and record 3 carries it between sessions.
   */
	public static int scoreValue;
  public static int cursorX2;
  // 最高分
  public static int recordValue;
  public static int dragOffset;
  public static int totalValue;
  public static int bonusValue;
  public static Image buttonImage;
  public static Image cursorImage2;
  public static Image iconBottomLeft;
  public static Image iconBottomRight;
  // 方块
  public static Image cellImage;
  public static Image cellHighlight;
  public static Image cursorImage3;
  public static int[] history;
  public static boolean animating;
  public static long elapsed2;
  public static int animFrame;
  public static int animIndex;
  public static int navIndex;
  public static int poolA;
  /**
   * Bit 1 (value 2) is set and cleared by items 5 and 6; bit 13 decides whether item 28 shows in
   * menu 3.
   */
  // settings bit flags
  // bits 8-12: count / 5, bits 2-7: total seconds / 5
  /**
   * Packed settings word: bits 0 and 1 are flags, bits 2 to 7 hold a time in steps of five, bits 8
   * to 12 hold threshold in steps of five, and bit 13 marks that record 3 holds a saved game.
   */
  public static short flags2;
  /**
   * Set only after loadState has restored a game from record 3.
   */
  public static boolean hasSavedGame;
  public static byte bgType;
  public static boolean optionsLocked;
  public static boolean flashing;
  public static Image[] frameImages;
  /**
     * Both arrows are vertically centred using the height of arrowFrames[0], so the two images are
     * expected to match in height.
     */
  // {left, right}
  public static Image[] arrowFrames;
  public static Image[] itemImages;
  public static Image backgroundImage;
  public static int bonusC;
  /**
     * buttonDown and boardFull are one-frame highlight flags for the top and bottom arrows;
     * scrollByKeys sets them and paintArrow clears them after drawing.
     */
  public static boolean buttonDown;
  public static boolean boardFull;
  public static Image[] arrowHighlights;
  /**
     * Drawn through its absolute value, so arrows move away from and back toward their text as it
     * cycles.
     */
  // arrow bounce offset
  public static int arrowOffset;
    public static int cellY;                        // total height of the laid-out rows
  public static int hintChance;
  public static int hintY;
  public static boolean paused;
    public static boolean disabled;   
    public static boolean fading;
    public static int dataLen;
  public static int actionPoints;
  public static int delay;
    // rows scroll as a wrapping list
    public static boolean bonusMode;    
    public static int carouselIndex;
    // number of rows that fit on the page
    public static int bufferLen;
  public static boolean rightPressed;
  public static boolean overlayShown;
  public static boolean downPressed;
  /**
     * Also set by confirmSelection to the height of the focused row's box on selection pages.
     */
  // height of the current row
  public static int cellX;
  public static int dragY;
  public static int listScroll;
  public static boolean resumeRequested;
  public static boolean extrasEnabled;
  public static int delayTicks;
  public static int launchX;
  public static int launchY;
  public static int targetScrollY;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewMargin;
  /**
   * Per-slot bytes saved with the game; hintLevel says how many slots are in use.
   */
  public static byte[] infoBytes;
  public static Image bannerLeft;
  /**
     * Best-scoring candidate found by evaluateMove. resetCursor sets these to -1/null, and
     * placeWord and fillWord read them.
     */
  /**
     * bestRow, bestCol, wordLength and bestDir are written only by advanceLevel, always together
     * with nextState 7.
     */
  public static int bestRow;
  public static int bestCol;
  public static int bestDir;
  public static int bestScore4;
  public static String bestWord;
  /**
     * Alternative candidate, chosen by a random roll rather than by score. It stays unused while
     * altScore is still -1.
     */
  public static int altRow;
  public static int altCol;
  public static int altDir;
  public static int altScore;
  public static Image cornerTL;
  public static Image cornerBL;
    public static Image checkImage;
  public static String altWord;
  public static int animFrame2;
  public static int hintWeight;
  public static int chosenState;
  public static int actionCode;
  /**
     * Milliseconds since the transition started; -1 means the first frame has not yet been
     * counted.
     */
  public static long elapsedMs;
  public static Image logoImage;
  /**
     * During a transition this is the x position of the moving image, counted down from 128.
     */
  public static int actionTimer;
  /**
     * During a transition this is the y position or panel height, derived from elapsedMs.
     */
  public static int bonus;
  /**
     * True while a transition is running; updateTransition does nothing when it is false.
     */
  public static boolean busyFlag;
  public static Image backImage;
  public static char[] alphabet;
  public static byte[][] dictionary;
  /**
   * Counts indexed by piece value; loadState takes one from an entry for each piece it restores to
   * boardFlags or the board.
   */
  /**
     * Remaining count for each of the 30 tile kinds, indexed by tile value; drawRandomTile draws
     * from it.
     */
  public static byte[] cursorData;
  public static short decodeStatus;
  public static short decodeMode;
  public static byte[] wordBuffer;
  public static int wordLength;
	public static int wordCursor;
  public static int maxAmmo;
  public static int[] wordScores;
  /**
   * Bitmask of candidate slots 0 to 5 used by the forward search; inputSubmode holds the slots of
   * the backward search.
   */
  public static byte horizMask;
  public static byte inputSubmode;
  /**
   * Row of the start cell that generateBoard hands to placeWordAt; bestScore2 is its column.
   */
  public static int cellCount;
  public static int bestScore2;
  /**
   * First cell of the word in wordBuffer; prependLetter and backtrackB move it.
   */
  public static int curRow;
  public static int curCol;
  /**
   * Per depth, the candidate slot the forward search is trying; spawnTimes does the same for the
   * backward search.
   */
  public static int[] spawnTable;
  public static int[] spawnTimes;
  public static int depthA;
  public static int depthB;
  public static byte[] lineBuffer;
  public static int lineLength;
    public static int lineCount;
  /**
   * Saved words in seven-byte slots; bytes left unused stay NONE.
   */
  public static byte[] messageData;
  public static short[] messageOffsets;
  /**
   * Word count at which the last generation stopped; gridColumns counts words in the current one.
   */
  public static int gridRows;
  public static int gridColumns;
  /**
   * Resume point for generateBoard; -1 means a fresh pass.
   */
  public static int hintStep;
  public static int hintRow;
  public static short resumeDirection;
  /**
   * While false, recordWord only counts words and saves none.
   */
  public static boolean hidden;
  public static GameCanvas instance2;
  /**
   * Cells whose low five bits index alphabet; BLANK marks an empty cell.
   */
  /**
   * 7 by 7 grid; the low five bits of a cell hold a piece value, with 31 for empty, and bit 0x0020
   * keeps a cell out of the save.
   */
  /**
     * Cells are indexed [row][col]. The low 5 bits hold a letter index, and 31 means blank. Bit
     * 0x0020 marks a letter placed this turn, bits 0xC0 hold the owning slot (0 to 3), and bit
     * 0x0400 is a flag read by countOpenNeighbors. fillWord keeps the high byte of a cell when it
     * writes one.
     */
  /**
     * Indexed [x][y]: the first index becomes the horizontal pixel position in drawCells, so
     * bestRow is an x index on screen.
     */
  /**
     * Each cell packs several fields: the low five bits hold a tile value (31 means no tile), bit
     * 5 (32) marks a tile placed this turn, activeItem is added shifted left by 6, and every write
     * here keeps the high byte.
     */
  public static short[][] board;
  /**
   * Row 1 maps a candidate slot to an alphabet index.
   */
  /**
   * Two parallel rows: the low byte of row 0 is saved and restored, and row 1 holds a copy of it
   * after loading.
   */
  /**
     * Row 0 is the rack: six entries whose low byte is a letter index, or 0xFF once fillWord has
     * used that letter.
     */
  /**
     * boardFlags[0] holds the hand in the low byte of each entry, with 0xFF (read as byte -1)
     * marking an empty slot; boardFlags[1] is the copy that fillHandFromPool writes and
     * syncHandFromBackup reads back. The last slot, 6, is left out of the dealing and counting
     * loops.
     */
  public static short[][] boardFlags;
  /**
     * Twenty colours, four per tile style 0–4, filled by loadPalette and read by drawTile at
     * style*4.
     */
  public static int[] history2;
  public static Image fontImage2;
  public static Image bannerRight;
  public static Image bannerMidLeft;
  public static Image bannerMidRight;
  public static Image imgDoor;
  public static Image imgKey;
  public static Image soundOffIcon;
  public static Image enemyImage;
  public static Image ballImage;
  public static Image iconWide;
  public static Image doorImage;
  public static Image cornerTR;
  public static Image cornerBR;
  public static Image imgFire;
  public static Image arrowRight;
  public static Image arrowLeft;
  public static Image arrowUp;
  public static Image arrowDown;
  public static Image clockIcon;
  /**
     * 0 means the board cursor moves freely; 1 means a hand tile is shown in the selected cell;
     * moveDown and moveUp set 2 and 3 so drawCursor shows another arrow pair for one frame before
     * dropping back to 1.
     */
  public static int bonusFlag;
  public static int bestScore3;
  /**
     * bestScore3 and boardHeight are the board cursor's first and second index, each wrapping over
     * 0..6 and starting at 3; bonusCount is the hand slot currently on offer.
     */
  public static int boardHeight;
  public static int bonusCount;
  public static int callDepth;
  /**
   * Set once setupScreen has started music; changeState clears it.
   */
  public static boolean autoJump;
	public static int penaltyCount;
	public static int roundCount;
  /**
     * Low five bits of the selected cell at selection time: 31 when an empty cell was picked,
     * otherwise the tile lifted back into the hand; -1 after resetBoardCursor.
     */
  public static byte pendingTile;
  public static int activeItem;
    public static boolean gameOver;
  public static int selectedLevel;
  public static int ammo;
  /**
     * Milliseconds gathered toward the next clock tick, or toward the next image flip while the
     * clock is frozen.
     */
  public static long deathTime;
  /**
     * alarmType is the clock's single leading digit and alarmLevel its two-digit part, both drawn
     * by paintTimer; alarmMode and alarmSpeed hold their starting values for resetTimer2.
     */
  public static byte alarmType;
  public static byte alarmLevel;
  /**
   * Quotient by 60 of the flags2 time field times five; alarmSpeed is the remainder. Field 18
   * gives 90, so 1 and 30.
   */
  public static byte alarmMode;
  public static byte alarmSpeed;
  public static boolean blinkOn2;
  public static long blinkTimer;
  /**
     * Set once the clock runs out; from then on updateTimer3 stops counting until resetTimer2
     * clears it.
     */
  public static boolean autoPlay;
  /**
     * True while the clock is frozen, which makes paintTimer draw the flipping cursorImage instead
     * of digits.
     */
  public static boolean bossEnraged;
	public static int moveCount;
	public static int hintCount;
  public static Image[] digitFrames;
  /**
   * finalizeScore divides boxY by it when nonzero and picks the larger multiplier when it is at
   * most threshold / 3.
   */
  public static int bestTime;
  public static Image cursorImage;
  public static byte[] recordData;
  /**
     * matchCount counts special kinds in the hand. animStep and poolB are the special and ordinary
     * counts still in cursorData, as recomputed by recountPools.
     */
  public static int matchCount;
  public static int poolB;
  public static int poolC;
  public static int activeCount;
  public static int animStep;
  public static boolean recordDirty;
  public static int animTarget;
  public static long animStartTime;
	public static int comboCount;
    public static boolean autoFire;
  public static boolean demoMode;
  public static boolean demoRunning;
  public static long demoStart;
  public static int aiMode;
  public static boolean bonusActive;
  public static boolean bonusCollected;
  public static long bonusStart;
  public static int animPhase;
  public static int confirmPick;
  public static int nodeZ;
  public static int fadeLevel;
  public static int frameTotal;
  public static long bonusEndTime;
  public static int loopStart;
  public static int bgColor;
  public static boolean comboVisible;
  public static int fgColor;
  public static int borderColor;
  public static Image comboImage;
  public static Image bonusImage;
  public static Image fallbackImage;
  public static Image glowImage;
  public static boolean glowVisible;
  public static String versionText;
  public static long glowStart;
  public static Image cachedImage;
  public static boolean imageCached;
  public DataInputStream dataInput;
  public int readPosition;
  public int readLength;
  public int readMark;
  public int readLimit;
  public String resourceName;
  public byte readFlags;
  public int bitsLeft;
  public int bytesRead;
  /**
   * Canvas that repaintNow repaints synchronously, so it must be set before repaintNow is called.
   */
  public static GameCanvas canvasInstance;
  /**
   * loadSound uses its class to open sound resources, so it must be set before any sound loads.
   */
  public static MainMidlet menuHost;
  public static Display display;
  public static final int MAX_BOARD_SIZE = 7;
  /**
   * Highest board index; scans that look one cell ahead stop here so the next index stays on the
   * board.
   */
  public static final int MAX_BOARD_POS = 6;
  /** Letter index of an empty board cell (low five bits of a cell). */
  public static final int BLANK = 31;
  /** Word runs down the rows. */
  public static final int MODE_NUMBER = 0;
  /** Word runs along the columns. */
  public static final int MODE_LETTER = 1;
  /**
   * Byte value that marks a free slot in messageData.
   */
  private static final int NONE = -1;
    /**
     * 0xFF has all five glyph bits set (31, the empty marker), bit 5 set and style bits 6–7 equal
     * to 3; code tests emptiness by the glyph bits alone.
     */
    public final static short EMPTY = 0xFF;
    /**
     * Fixed to 7; the pixel layouts below (12-pixel pitch from 22,19) and the anchor cells at
     * indexes 0, 3 and 6 rely on this value.
     */
    public final static int BOARD_SIZE = 7;

  static {
    int[] codes = {2816, 3075, 3072, 3073, 3074, 3329, 3328};
    colorIndex = 0;
    blendTable = new int[]{16628735, 16606975, 10961832, 11245291, 11175916, 9994457, 11175916, 16700136, 16677815,
        10702709, 11247820, 11244231, 10324925, 11244231, 16694187, 16682867, 11362638, 11248815, 11246757,
        10261406, 8430527, 16767616, 16755726, 12550410, 11252359, 11250547, 10527602, 8497830};
    flagBits = 0;
    finished = false;
    lastMove = -1;
    blinkOn = false;
    history = null;
    optionsLocked = false;
    flashing = false;
    frameImages = null;
    arrowFrames = null;
    itemImages = null;
    backgroundImage = null;
    resumeRequested = false;
    // The 26 lowercase Latin letters followed by four accented letters, 30 entries in all.
    alphabet = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
        't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00fc', '\u00f1'};
    decodeStatus = 0;
    decodeMode = 0;
    history2 = new int[24];
    blinkOn2 = false;
    bossEnraged = false;
    recordDirty = false;
    bonusCollected = false;
    glowVisible = false;
    cachedImage = null;
    imageCached = false;
  }

  /**
   * Releases the current player and then its stream, ignoring any failure. Both are nulled, so a
   * second call does nothing and loadSound always starts from an empty slot.
   */
  public static final void closeSound() {
    if (player != null) {
      try {
        player.close();
      } catch (Exception e) {}
      player = null;
    }
    if (dataStream != null) {
      try {
        dataStream.close();
      } catch (Exception e) {}
      dataStream = null;
    }
  }

  // Picks a MIME type from the file extension, preferring a type the device reports as supported
  public static final String mimeTypeFor(String fileName) {
    // Unknown extensions keep this placeholder, and it is what comes back, because the second loop
    // below tests only the listed extensions.
    String mimeType = "no mime defined";
    String extension;
    // The extension is everything after the last dot, uppercased, so "Theme.Mid" gives "MID". A
    // name without a dot yields the whole name, because lastIndexOf returns -1 and the substring
    // starts at 0.
    if ((extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toUpperCase()).equals("amr".toUpperCase())) {
      mimeType = "audio/amr";
    } else if (extension.equals("wav".toUpperCase())) {
      mimeType = "audio/x-wav";
    } else if (!extension.equals("mid".toUpperCase()) && !extension.equals("midi".toUpperCase())) {
      if (extension.equals("ott".toUpperCase())) {
        mimeType = "audio/ott";
      } else if (extension.equals("mmf".toUpperCase())) {
        mimeType = "application/x-smaf";
      } else if (extension.equals("bin".toUpperCase())) {
        mimeType = "audio/x-tone-seq";
      } else if (extension.equals("mp3".toUpperCase())) {
        mimeType = "audio/mpeg";
      }
    } else {
      mimeType = "audio/midi";
    }
    try {
      // Passing null asks the Manager for the content types it supports over all protocols.
      String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
      for (int i = 0; i < supportedContentTypes.length; i++) {
        // An exact, case-insensitive match with the guessed type wins first.
        if (supportedContentTypes[i].toUpperCase().equals(mimeType.toUpperCase())) {
          return mimeType;
        }
      }
      // Otherwise the first device type whose uppercased text contains the extension past its
      // first character is returned. For example, for a .mid file with no exact match,
      // "audio/x-midi" contains "MID" at index 8, so "audio/x-midi" is returned. MMF files also
      // accept a type that names SMAF.
      for (int i = 0; i < supportedContentTypes.length; i++) {
        if (extension.equals("AMR") && supportedContentTypes[i].toUpperCase().indexOf("AMR") > 0
            || extension.equals("WAV") && supportedContentTypes[i].toUpperCase().indexOf("WAV") > 0
            || extension.equals("MID") && supportedContentTypes[i].toUpperCase().indexOf("MID") > 0
            || extension.equals("MIDI") && supportedContentTypes[i].toUpperCase().indexOf("MIDI") > 0
            || extension.equals("OTT") && supportedContentTypes[i].toUpperCase().indexOf("OTT") > 0
            || extension.equals("MMF") && supportedContentTypes[i].toUpperCase().indexOf("MMF") > 0
            || extension.equals("MMF") && supportedContentTypes[i].toUpperCase().indexOf("SMAF") > 0
            || extension.equals("MP3") && supportedContentTypes[i].toUpperCase().indexOf("MP3") > 0) {
          return supportedContentTypes[i];
        }
      }
      return mimeType;
    } catch (Exception e) {
      return mimeType;
    }
  }

  /**
   * Builds a new player for the named resource but does not start it. The flags replace
   * soundFlags, so passing bit 1 or 4 here makes the next updateSound start playback.
   */
  public static final void loadSound(int slot, String fileName, String mimeType, int flags) {
    closeSound();
    playerFlags = flags;
    try {
      // The leading slash makes the name absolute, so the file is looked up from the resource root
      // rather than relative to the class's package.
      dataStream = menuHost.getClass().getResourceAsStream("/" + fileName);
      player = Manager.createPlayer(dataStream, mimeType);
      player.addPlayerListener(instance);
      // Bit 8 is read only here, while the player is built. -1 is the MMAPI value for looping
      // indefinitely.
      if ((playerFlags & 8) == 8) {
        player.setLoopCount(-1);
      }
      // Realizing now does the resource setup at load time, so the later start in updateSound has
      // less to do.
      player.realize();
      VolumeControl control;
      // A player may offer no volume control, hence the null check. The level uses the MMAPI scale
      // of 0 to 100, so 20 is a fifth of full volume.
      if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
        control.setLevel(20);
      }
      return;
    } catch (Exception e) {
      if (dataStream != null) {
        try {
          dataStream.close();
        } catch (Exception e2) {}
      }
      if (player != null) {
        player.close();
        player = null;
      }
      return;
    }
  }

  /**
   * Same as loadSound, with the MIME type chosen by mimeTypeFor from the file name.
   */
  public static final void loadSoundByExtension(int slot, String fileName, int flags) {
    loadSound(slot, fileName, mimeTypeFor(fileName), flags);
  }

  /**
   * Only marks the request. On a later frame, updateSound rewinds the player and starts it.
   */
  public static final void requestPlayFromStart() {
    playerFlags |= 1;
  }

  /**
   * Only marks the request. updateSound stops the player on a later frame, and a pending play or
   * resume request is handled before it.
   */
  public static final void requestStop() {
    playerFlags |= 2;
  }

  // Carries out the pending play/stop request, at most one per player event
  public static final void updateSound() {
    // Nothing more is issued until playerUpdate has seen an event for the previous start or stop.
    if (mode2 == 1) {
      return;
    }
    if (player == null) {
      return;
    }
    // With neither the play bit 1 nor the resume bit 4 set, only a stop request is handled. Its
    // bit is cleared before stopping, so the stop is issued once. Only a started player sends an
    // event for it, so only then is the event waited for; a failed call waits for none.
    if ((playerFlags & 1) != 1 && (playerFlags & 4) != 4) {
      if ((playerFlags & 2) == 2) {
        playerFlags &= ~2;
        if (player.getState() == Player.STARTED) {
          mode2 = 1;
        }
        try {
          player.stop();
          return;
        } catch (Exception e) {
          mode2 = 0;
          return;
        }
      }
      return;
    }
    // A play or resume request on a running player first stops it and returns, leaving the request
    // bit set. Example: soundFlags is 1 while STARTED. The first frame stops the player. After the
    // stop event, the next frame finds it stopped, rewinds it to 0 and starts it.
    if (player != null && player.getState() == Player.STARTED) {
      mode2 = 1;
      try {
        player.stop();
        return;
      } catch (Exception e) {
        mode2 = 0;
        return;
      }
    }
    // Play from start rewinds to time zero, while resume keeps the current media time. If both
    // bits are set, bit 1 is served and bit 4 stays set for a later frame.
    if ((playerFlags & 1) == 1) {
      playerFlags &= ~1;
      try {
        player.setMediaTime(0L);
      } catch (Exception e) {}
    } else if ((playerFlags & 4) == 4) {
      playerFlags &= ~4;
    }
    // Set before start, so the next call waits for the event that start produces.
    mode2 = 1;
    try {
      player.start();
      return;
    } catch (Exception e) {
      mode2 = 0;
      return;
    }
  }

  /**
   * Any event other than deviceUnavailable or endOfMedia, such as started or stopped, clears
   * awaitingPlayerEvent so updateSound may issue its next call. At end of media the player is
   * stopped explicitly and the flag is left as it is. deviceUnavailable causes no action.
   */
  public final void playerUpdate(Player eventPlayer, String event, Object eventData) {
    if (event != "deviceUnavailable" && event != "endOfMedia") {
      mode2 = 0;
      return;
    }
    if (event == "endOfMedia") {
      try {
        eventPlayer.stop();
        return;
      } catch (Exception e) {
        return;
      }
    }
  }

  /**
   * Stores itself in instance first, so the static reference exists before initializeApp runs and
   * before loadSound registers it as a player listener. It then takes the full screen and sets bit
   * 4 of runState.
   */
  public GameCanvas(Display display) {
    instance = this;
    setFullScreenMode(true);
    initKeyboard();
    runState |= 4;
  }

  /**
   * Runs until bit 1 of runState is cleared or phase reaches 13. Each pass paints synchronously,
   * then either sleeps 100 ms while paused or paces the frame and advances sound and logic with
   * the measured elapsed time.
   */
  public final void run() {
    while ((runState & 1) == 1) {
      // Phase 13 leaves through GameMidlet.exit and ends this thread.
      if (dialogCode == 13) {
        MainMidlet.quit();
        return;
      }
      repaint();
      // serviceRepaints returns only after pending paints have completed, so each frame is drawn
      // before this thread changes game state.
      serviceRepaints();
      try {
        // While paused (bits 1 and 2 both set), the loop keeps repainting every 100 ms but skips
        // timing and logic, so frameTime does not advance.
        if ((runState & 3) == 3) {
          Thread.sleep(100L);
          continue;
        }
      } catch (Exception e) {}
      clockTime = System.currentTimeMillis();
      if (lastFrameTime == 0L) {
        lastFrameTime = clockTime;
      }
      long elapsed;
      // Keep each frame at least 65 ms long
      if ((elapsed = clockTime - lastFrameTime) != 0L && elapsed < 65L) {
        try {
          Thread.sleep(65L - elapsed);
        } catch (Exception e) {}
        clockTime = System.currentTimeMillis();
        elapsed = clockTime - lastFrameTime;
      }
      // Sound runs before the logic, so a play or stop requested during a tick is carried out at
      // the start of the next frame.
      updateSound();
      collectDueKeys();
      updateStage(elapsed);
      clearPendingKeys();
      // Updated after the logic, so the next frame's elapsed time includes the time spent in this
      // tick.
      lastFrameTime = clockTime;
    }
  }

  /**
   * Draws nothing once phase is 13. Otherwise it paints the game and, while paused, draws the
   * pause screen on top of it.
   */
  public final void paint(Graphics graphics) {
    if (dialogCode == 13) {
      return;
    }
    drawCurrentScene(graphics);
    if ((runState & 3) == 3) {
      drawResults(graphics);
    }
    graphics.setColor(0);
  }

  /**
   * Forces an immediate, blocking repaint of mainCanvas. It is skipped while paused, because the
   * loop then keeps repainting on its own 100 ms cycle.
   */
  public static void repaintNow() {
    if ((runState & 3) == 3) {
      return;
    }
    canvasInstance.repaint();
    canvasInstance.serviceRepaints();
  }

  /**
   * Makes the next elapsed interval start from now, so the gap before this call is not passed to
   * tick.
   */
  public static void resetFrameTimer() {
    clockTime = System.currentTimeMillis();
    lastFrameTime = clockTime;
  }

  /**
   * The platform calls this when the canvas leaves the screen, and it pauses the game.
   */
  public final void hideNotify() {
    pause();
  }

  /**
   * Only a running game that is not already paused pauses, so repeated hideNotify calls run
   * onPause once. Setting runState to exactly 3 also drops the refresh bit 4.
   */
  private static void pause() {
    if ((runState & 1) == 1 && (runState & 3) != 3) {
      restartLevel();
      runState = 3;
    }
  }

  /**
   * Acts only from the paused state. It clears the pause bit, sets bit 4, and restarts the frame
   * timer before refreshAfterResume, so the length of the pause is not counted as one frame's
   * elapsed time.
   */
  public static void resume() {
    if ((runState & 3) == 3) {
      resetAndStart();
      runState = 1;
      runState |= 4;
      resetFrameTimer();
      resetAndStart();
    }
    blinking = true;
  }

  /**
   * Clears every runState bit, which ends the run loop after its current pass. onShutdown runs
   * once, because a second call finds bit 1 already clear. A paused game (state 3) still has bit 1
   * set, so it shuts down too.
   */
  public static final void shutdown() {
    if ((runState & 1) == 1) {
      startGame();
      runState = 0;
    }
  }

  // Builds the lookup table for CRC-32 (as used in PNG chunks)
  public static final void initCrcTable() {
    // Built only once; later calls reuse the table.
    if (crcTable != null) {
      return;
    }
    crcTable = new int[256];
    // Each entry is the reflected CRC of one byte value, found by eight shift steps that XOR in
    // the polynomial whenever the low bit is set. Example: n = 0 stays 0, so crcTable[0] is 0. For
    // n = 128, seven plain shifts bring the value down to 1, and the eighth step gives 0xedb88320.
    for (int n = 0; n < 256; n++) {
      int c = n;
      int bit = 8;
      // Pre-decrementing runs the body exactly eight times, for bit values 7 down to 0.
      while (--bit >= 0) {
        if ((c & 1) != 0) {
          c = 0xedb88320 ^ c >>> 1;
          continue;
        }
        c >>>= 1;
      }
      crcTable[n] = c;
    }
  }
    /**
     * Sets gridSize to 10^8, clears the digit state and allocates the six-slot key queue.
     */
    private static void initKeyboard() {
        gridSize = 1;
        flags3 = 0;
        cursorDepth = 0;
        for (int i = 0; i < 8; i++) {
            gridSize *= 10;
        }
        // Pending key queue, its timestamps and the collected events: six slots each
        timestamps        = new long[6];
        colorTable        = new int[6];
        eventCodes = new int[6];
    }
    

    /**
     * Loads once; later calls return at once. /Pal.bin holds a count byte, then for each block a
     * big-endian short length and that many bytes. Each block is PLTE data followed by its 4-byte
     * CRC, which is why buildPngImage subtracts 4. Any exception is swallowed, which may leave
     * imageBlocks partly filled.
     */
    public static final void loadPalettes() {
        if (imageBlocks != null) {
            return;
        }

        try {
            // The resource is looked up through the class named M.
            InputStream is = Class.forName("M").getResourceAsStream("/Pal.bin");

            DataInputStream dis = new DataInputStream(is);

            // Read number of palette slots (byte) and allocate container
            int count = dis.read();
            // read() gives 0 to 255, or -1 at end of stream, which throws here and is caught
            // below.
            imageBlocks = new byte[count][];

            // Each slot: short length followed by exactly `length` bytes, loop until fully read
            for (int i = 0; i < count; i++) {
                int length = dis.readShort();
                imageBlocks[i] = new byte[length];
                int bytesRead = 0, offset = 0;
                // Keeps reading until one read returns all the bytes still missing.
                while ((bytesRead = dis.read(imageBlocks[i], offset, length - offset)) < (length - offset)) {
                    offset += bytesRead;
                }
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads /Sty.bin once into levelData; any exception is swallowed, as in loadPalettes.
     */
    public static final void loadStyles() {
        if (levelData != null) {
            return;
        }

        try {
            InputStream is = Class.forName("M").getResourceAsStream("/Sty.bin");
            DataInputStream dis = new DataInputStream(is);

            // Read number of outer slots and allocate container
            levelData = new byte[dis.read()][][];

            // Each outer slot: byte sub-count, byte slot length, then sub-slots
            // Sub-slot 0: slot length + 1 bytes (palette index, then the colours to replace)
            // Sub-slots 1+: replacement colours, slot length bytes each
            for (int i = 0; i < levelData.length; i++) {
                int subCount = dis.read();
                levelData[i] = new byte[subCount][];
                int slotLength = dis.read();

                for (int j = 0; j < subCount; j++) {
                    // Example: with slotLength 6, sub-slot 0 has 7 bytes (palette index plus two
                    // RGB triples to replace) and each replacement sub-slot has 6 bytes.
                    int length = (j == 0) ? slotLength + 1 : slotLength;
                    levelData[i][j] = new byte[length];
                    int bytesRead = 0, offset = 0;
                    while ((bytesRead = dis.read(levelData[i][j], offset, length - offset)) < (length - offset)) {
                        offset += bytesRead;
                    }
                }
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Applies a color style to a palette block and returns a new byte array.
     * Returns a copy of the palette block with the colours of every matching
     * style from levelData replaced, based on the provided indices.
     */
    public static byte[] applyStyle(byte paletteIndex, short[] styleParams) {
        // Copy palette block without its trailing 4 bytes
        byte[] result = new byte[imageBlocks[paletteIndex].length - 4];
        System.arraycopy(imageBlocks[paletteIndex], 0, result, 0, result.length);

        for (int i = 0; i < styleParams.length; i++) {
            if (styleParams[i] != -1) {
                int styleIndex = (styleParams[i] >>> 8) & 0xFF;
                int styleVariant = styleParams[i] & 0xFF;

                byte[] styleData = levelData[styleIndex][0];
                // A style applies only to the palette it names in its first byte.
                if (styleData[0] == paletteIndex) {
                    byte[] colorRange = levelData[styleIndex][styleVariant + 1];

                    // Replace every palette entry equal to a listed colour
                    for (int k = 1; k < styleData.length - 1; k += 3) {
                        for (int pixel = 0; pixel < result.length; pixel += 3) {
                            if (result[pixel] == styleData[k] && result[pixel + 1] == styleData[k + 1] && result[pixel + 2] == styleData[k + 2]) {
                                System.arraycopy(colorRange, k - 1, result, pixel, 3);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes a 32-bit value to the PNG buffer in big-endian order
     */
    public static final void writeInt2(long value) {
        rawData[cols++] = (byte) ((value >>> 24) & 0xFF);
        rawData[cols++] = (byte) ((value >>> 16) & 0xFF);
        rawData[cols++] = (byte) ((value >>> 8) & 0xFF);
        rawData[cols++] = (byte) (value & 0xFF);
    }

    /**
     * Computes CRC32 for a byte array region for PNG chunk checksums
     */
    public static long computeCrc(byte[] data, int offset, int length) {
        int size = length;
        int index = offset;
        int crc = -1;
        // For each byte of data
        do {
            if (--size < 0) {
                return ~crc & 4294967295L;
            }

            crc = crcTable[(crc ^ data[index++]) & 255] ^ (crc >>> 8);
        } while (true);
    }

    /**
     * Builds an indexed PNG from the sprite data in dataBuffer, using the given
     * palette, optionally restyled, and creates an Image from it.
     *
     * @param width       palette index, or -1 for the sprite's own palette
     * @param styleParams style index array or null
     * @return the generated Image
     */
    public static final Image buildPngImage(byte width, short[] styleParams) {
        // Extract sprite dimensions from dataBuffer header
        int imageWidth = dataBuffer[0] & 0xFF;
        int imageHeight = dataBuffer[1] & 0xFF;
        
        if (width == -1) {
            width = dataBuffer[2];
        }

        // A sprite with no palette of its own uses palette 0.
        if (width == -1) {
            width = 0;
        }

        // The last 4 bytes of every block are its stored CRC.
        int paletteLength = imageBlocks[width].length - 4;

        // 1) Copy PNG header
        System.arraycopy(pngHeader, 0, rawData, 0, pngHeader.length);

        // Patch in actual width/height
        rawData[19] = (byte) imageWidth;
        rawData[23] = (byte) imageHeight;

        // cols is 29, the header's length; the IHDR CRC covers bytes 12 to 28, the chunk type and
        // its 13 data bytes.
        cols = 12 + 17;
        // IHDR CRC
        writeInt2(computeCrc(rawData, 12, 17));

        // 2) Write PLTE chunk from style or in-place palette
        writeInt2(paletteLength);
        // count marks the chunk-type start, because a PNG chunk CRC covers type and data but not
        // the length.
        count = cols;
        writeInt2(1347179589L);    // "PLTE"

        // An unstyled palette keeps its stored CRC, so no CRC is computed for it.
        if (styleParams == null) {
            // palette together with its stored CRC
            System.arraycopy(imageBlocks[width], 0, rawData, cols, paletteLength + 4);
            cols += paletteLength + 4;
        } else {
            byte[] stylePalette = applyStyle(width, styleParams);
            System.arraycopy(stylePalette, 0, rawData, cols, paletteLength);
            cols += paletteLength;
            // PLTE CRC
            writeInt2(computeCrc(rawData, count, cols - count));
        }

        // 3) tRNS chunk: palette entry 0 fully transparent
        writeInt2(1L);
        count = cols;
        writeInt2(1951551059L);    // "tRNS"
        // Alpha 0 for entry 0; entries beyond the tRNS data stay opaque under PNG rules.
        rawData[cols++] = 0;

        // tRNS CRC
        writeInt2(computeCrc(rawData, count, cols - count));

        // 4) IDAT chunk: zlib stream with one stored block
        int scanlineBytes = (imageWidth + 1) * imageHeight;
        // 11 counts the 2 zlib header bytes, the 5 block-header bytes and 4 of the 8 trailing
        // sprite bytes. The other 4 follow the chunk as its CRC, so the sprite data must carry
        // both values precomputed.
        writeInt2(11 + scanlineBytes);
        count = cols;
        writeInt2(1229209940L);    // "IDAT"
        // zlib header and deflate block header
        rawData[cols++] = 120;      // zlib CMF
        rawData[cols++] = -38;      // zlib FLG
        rawData[cols++] = 1;        // final stored block
        rawData[cols++] = (byte) (scanlineBytes & 0xFF);
        rawData[cols++] = (byte) ((scanlineBytes >>> 8) & 0xFF);
        // NLEN low byte
        rawData[cols] = (byte) ~rawData[cols - 2];
        cols++;
        // NLEN high byte
        rawData[cols] = (byte) ~rawData[cols - 2];
        cols++;

        // write scanlines, each with filter type 0
        int srcPos = 4;
        for (int y = 0; y < imageHeight; y++) {
            rawData[cols++] = 0;
            System.arraycopy(dataBuffer, srcPos, rawData, cols, imageWidth);
            cols += imageWidth;
            srcPos += imageWidth;
        }
        // the 8 bytes stored after the rows end the IDAT chunk
        System.arraycopy(dataBuffer, srcPos, rawData, cols, 8);
        cols += 8;

        // 5) Write IEND trailer and build image
        System.arraycopy(pngTrailer, 0, rawData, cols, pngTrailer.length);
        cols += pngTrailer.length;

        // Decoding failures throw here; loadImagesFromResource catches them.
        Image result = Image.createImage(rawData, 0, cols);
        return result;
    }

    /**
     * Compares two short arrays for equality, handling null arrays.
     * Returns true only when both arrays have the same length and elements.
     */
    public static final boolean equalArrays(short[] a, short[] b) {
        // Two nulls count as equal, so unstyled images can be reused.
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        }

        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a copy of a short array. Returns null if input is null.
     */
    public static short[] copyShorts(short[] src) {
        if (src == null) {
            return null;
        }

        short[] dst = new short[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * The sprite buffer gets 4000 bytes and the PNG buffer 4861.
     */
    public static void initDefaults() {
        initBuffers(4000);
    }

    /**
     * Initializes all data buffers: palette, styles, PNG buffer, sprite buffer, and CRC table.
     */
    public static void initBuffers(int size) {
        // Load compressed resources
        loadPalettes();
        loadStyles();
        // Allocate PNG build buffer if needed
        if (rawData == null) {
            // The 861 extra bytes hold the PNG chunks written around the sprite rows.
            rawData = new byte[size + 861];
        }
        // Allocate sprite data buffer if needed
        if (dataBuffer == null) {
            dataBuffer = new byte[size];
        }

        initCrcTable();
    }

    /**
     * Releases all data buffers to free memory.
     */
    public static void releaseBuffers2() {
        imageBlocks = (byte[][]) null;
        levelData = (byte[][][]) null;
        rawData = null;
        dataBuffer = null;
        crcTable = null;
    }

    public static Image[] loadImages(byte spriteHeader, Image[] targetImages, short[] outKeys,
				       short[][] imageCaches, byte bytesDataType, short[] dataOffsets) {
        return loadImagesFromResource(spriteHeader, targetImages, outKeys, imageCaches, bytesDataType, dataOffsets);
    }

    /**
     * Loads images from a resource file, applies palette styling, and generates
     * PNG images. Reuses the last built image for consecutive entries with the
     * same sprite and style.
     * @param spriteHeader resource identifier (converted to file path)
     * @param targetImages output array to populate with loaded images
     * @param outKeys indices of the images to load
     * @param imageCaches per image: sprite index and optional style pair
     * @param bytesDataType palette index passed to buildPngImage
     * @param dataOffsets optional style parameters
     * @return the populated images array
     */
    public static Image[] loadImagesFromResource(byte spriteHeader, Image[] targetImages, short[] outKeys,
						  short[][] imageCaches, byte bytesDataType, short[] dataOffsets) {
        // Load indexed images from compressed file
        DataInputStream sprite = null;

        try {
            // Image loading variables
            // int lastKey: sprite index of the block currently held in dataBuffer
            int lastKey = -1;
            // Image currentImage: Currently built image for reuse in consecutive entries with same key and palette
            Image currentImage = null;
            // short[] lastStyle: styling parameters of the last built image
            short[] lastStyle = null;
            // Indices 1 to 9 get a leading zero: 3 gives "/03", while 12 gives "/12" and 0 gives
            // "/0".
            String path = spriteHeader > 0 && spriteHeader < 10 ? new StringBuffer().append("/0").append(spriteHeader).append("").toString() : new StringBuffer().append("/").append(spriteHeader).append("").toString();

            sprite = new DataInputStream(Class.forName("M").getResourceAsStream(path));
            sprite.skip(1L);
            // The int counts itself and the byte skipped before it. Example: a value of 105 skips
            // 100 more bytes, which leaves the stream 105 bytes from the start, at the first
            // sprite record.
            sprite.skip(sprite.readInt() - 5);

            // Index of the next record in the stream. The stream only moves forward, so sprite
            // indices must not decrease along outKeys.
            int headerLength = 0;

            for (int i = 0; i < outKeys.length; i++) {
                short imageIndex = outKeys[i];
                // Only empty slots are filled; images already present are kept.
                if (imageIndex != -1 && targetImages[imageIndex] == null) {
                    short spriteIndex = imageCaches[imageIndex][0];
                    // short[] newKey: Current palette styling parameters
                    short[] newKey = dataOffsets;
                    // With no shared style, columns 2 and 3 are packed as applyStyle expects.
                    // Example: 3 and 2 give 0x0302 = 770.
                    if (dataOffsets == null && imageCaches[imageIndex][2] != -1 && imageCaches[imageIndex][3] != -1) {
                        newKey = new short[1];
                        newKey[0] = (short) ((imageCaches[imageIndex][2] << 8) + imageCaches[imageIndex][3]);
                    }

                    // Same sprite and same style as the last image: the Image object is shared.
                    if (spriteIndex == lastKey && equalArrays(newKey, lastStyle)) {
                        targetImages[imageIndex] = currentImage;
                    } else {
                        // Same sprite with another style: rebuild from the data already loaded
                        if (spriteIndex != lastKey || equalArrays(newKey, lastStyle)) {
                            if (spriteIndex == lastKey) {
                                continue;
                            }

                            lastKey = spriteIndex;

                            // Records before the wanted one are skipped by their short length
                            // prefix.
                            while (headerLength != spriteIndex) {
                                headerLength++;
                                short spriteSize = sprite.readShort();
                                sprite.skip(spriteSize);
                            }

                            // The whole record must fit in dataBuffer.
                            short readSize = sprite.readShort();
                            int bytesRead = 0;
                            int offset = 0;
                            do {
                                bytesRead = sprite.read(dataBuffer, offset, readSize - offset);
                                if (bytesRead >= (readSize - offset)) {
                                    break;
                                }
                                offset += bytesRead;
                            } while (true);

                            // The record has been consumed, so the stream now stands at the next
                            // index.
                            headerLength++;
                        }

                        // A bytesDataType of -1 makes each sprite use its own palette byte.
                        targetImages[imageIndex] = buildPngImage(bytesDataType, newKey);
                        currentImage = targetImages[imageIndex];
                        lastStyle = copyShorts(newKey);
                    }
                }
            }

            sprite.close();
        } catch (Exception e) {
            // A failed read or image build still closes the stream.
            try {
                sprite.close();
            } catch (Exception e2) {}
        }

        return targetImages;
    }

    /**
     * Finds the index of a key code in the key map.
     * Returns 31 if not found.
     */
    public static final int indexOfKey(int keyCode) {
        for (int i = 0; i < keyCodeMap.length; i++) {
            if (keyCodeMap[i] == keyCode) {
                return i;
            }
        }

        return 31;
    }

    /**
     * Removes a key event from the pending key queue.
     */
    private static final void removeKey(int keyCode) {
        if (palette == null) {
            return;
        }

        int keyFlag = 1 << indexOfKey(keyCode);

        for (int i = 0; i < eventReadIndex; i++) {
            // Check if this key matches
            int jbeg = colorTable[i];
            if ((jbeg & keyFlag) > 0) {
                if (i < 5) {
                    System.arraycopy(colorTable, i + 1, colorTable, i, eventReadIndex - i - 1);
                    System.arraycopy(timestamps, i + 1, timestamps, i, eventReadIndex - i - 1);
                }
                eventReadIndex--;
                i--;
            }
        }
    }

    /**
     * Handles key press events. Tracks typed digit sequences and queues the
     * mapped key codes with timing information.
     */
    public final void keyPressed(int keyCode) {
        // Both low state bits set: the key press only calls resumeGame()
        if ((runState & 3) == 3) {
            resume();
            return;
        }

        // Example: with cursorDepth 12345678, pressing 9 gives 123456789 % 10^8 = 23456789, so the
        // oldest digit drops out.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            cursorDepth *= 10;
            cursorDepth += keyCode - 48;
            cursorDepth %= gridSize;
            // Reaching either value sets its flag bit and clears the digits.
            if (cursorDepth == 84836316) {
                flags3 |= 1;
                cursorDepth = 0;
            } else if (cursorDepth == 99999995) {
                flags3 |= 2;
                cursorDepth = 0;
            } 
        }

        if (palette == null) {
            return;
        }

        // Every keyMap entry whose mask includes this key's bit is queued with time 0, so it fires
        // at the next collect.
        if (eventReadIndex < 6) {
            int keyFlag = 1 << indexOfKey(keyCode);
            for (int i = 0; i < palette.length && eventReadIndex < 6; i++) {
                if ((palette[i] & keyFlag) > 0) {
                    colorTable[eventReadIndex] = palette[i];
                    timestamps[eventReadIndex] = 0;
                    eventReadIndex++;
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {

    }

    /**
     * In mode 0 releases are ignored, because collectDueKeys empties the queue anyway.
     */
    public final void keyReleased(int keyCode) {
        if (keyState == 0) {
            return;
        }
        removeKey(keyCode);
    }

    /**
     * Copies the masks of due entries into eventCodes, at most six per collect, until
     * clearPendingKeys or resetPending resets eventCount.
     */
    private static final void collectDueKeys() {
        if (palette == null) {
            return;
        }
        for (int i = 0; i < eventReadIndex && eventCount < 6; i++) {
            if (timestamps[i] <= clockTime) {
                eventCodes[eventCount++] = colorTable[i];

                if (keyState != 1 && timestamps[ i ] != 0) {
                    continue;
                }
                // This sets the due time to clockTime + 1000. Example: clockTime 5000 with time 0
                // gives 6000. Re-arming happens in mode 1, or outside mode 1 only for an entry
                // firing for the first time.
                timestamps[i] += clockTime - timestamps[i] + (long) 1000;
            
            }
        }
        // In mode 0 each press fires once and is then dropped.
        if (keyState == 0) {
            eventReadIndex = 0;
        }

    }

    private static final void clearPendingKeys() {
        eventCount = 0;
    }

    /**
     * A new mask set invalidates both the queue and the collected events.
     */
    public static void setKeyMap(int[] buttonCodes) {
        palette = buttonCodes;
        resetPending();
        eventReadIndex = 0;
    }

    /**
     * Clears pending key events, preparing for next keyboard check.
     */
    public static void resetPending() {
        eventCount = 0;
        if (keyState == 0) {
            eventReadIndex = 0;
        }
    }
    
    
    /**
     * All five arrays are sized by cursor2, so cursor2 must be set first.
     */
    public static final void allocGlyphTables() {
        // Allocate glyph arrays and set image reference to null
        charWidths = new byte[cursor2];
        glyphHeights = new byte[cursor2];
        dictBytes = new byte[cursor2];
        glyphOffsetY = new byte[cursor2];
        glyphBaselines = new byte[cursor2];
        fontImage = null;
    }

    /**
     * On failure fontImage stays null, as resetFont left it.
     */
    public static final void loadFontImage(String imagePath) {
        // Load font image
        try {
            fontImage = Image.createImage(imagePath);
        } catch (IOException ioe) {
           
        }
    }

    /**
     * Each entry is a char followed by five bytes: width, height, x and y of the cell in the font
     * image, and baseline shift. Each character's index comes from charIndex, so new characters
     * follow the preset entries in the order they are read.
     */
    public static final void loadGlyphTable(String imagePath, DataInputStream data) {
        // Read each glyph entry (6 fields)
        try {
            cursor2 = data.readShort() + 2;

            // Must come after cursor2 is set, so the arrays and charset are sized for this font.
            resetFont();

            int x = 2;
            while (x < cursor2) {
                char glyphChar = data.readChar();
                int index = charIndex(glyphChar);
                charWidths[index] = data.readByte();
                glyphHeights[index] = data.readByte();
                dictBytes[index] = data.readByte();
                glyphOffsetY[index] = data.readByte();
                glyphBaselines[index] = data.readByte();
                x++;
            }

        } catch (IOException ioe) {
           
        }

        // Load the font image
        loadFontImage(imagePath);
    }

    /**
     * Clips to the glyph cell and draws the whole font image shifted so the cell lands at (x, y -
     * baseline). Example: cell x 20 drawn at x 50 places the image at 30. The clip is left
     * changed.
     */
    public static final void drawGlyph(Graphics g, int index, int x, int y) {
        // Calculate position and dimensions
        int glyphX = x;
        int glyphY = y - glyphBaselines[index];
        byte glyphW = charWidths[index];
        byte glyphH = glyphHeights[index];
        int clipX = dictBytes[index] & 0x00FF;
        int clipY = glyphOffsetY[index] & 0x00FF;

        // Skip glyph if height is zero
        if (glyphH == 0) {
            return;
        }

        // Restrict drawing to glyph bounds and draw from font image
        g.setClip(glyphX, glyphY, glyphW, glyphH);
        g.drawImage(fontImage, glyphX - clipX, glyphY - clipY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void reallocGlyphTables() {
        // Discard old image and allocate arrays sized to glyph count
        fontImage = null;
        charWidths = new byte[cursor2];
        glyphHeights = new byte[cursor2];
        dictBytes = new byte[cursor2];
        glyphOffsetY = new byte[cursor2];
        glyphBaselines = new byte[cursor2];
    }

    /**
     * Width from the cache, rebuilt if the text has changed.
     */
    public static final int getStringWidth(int strIndex) {
        // Ensure string data is cached and return its width
        ensureStringCached(strIndex);
        return letterCounts[strIndex];
    }

    /**
     * Returns the width so the caller can advance x past the spliced string.
     */
    public static final int drawEncodedString(Graphics g, int strIndex, int x, int y) {
        // Draw the encoded string bytes and return their width
        drawStringAt(g, getEncodedString(strIndex), x, y);
        return getStringWidth(strIndex);
    }

    public static final String getStringText(int strIndex) {
        // Retrieve string by index
        return getLabel(strIndex);
    }

    public static byte[] getEncodedString(int strIndex) {
        ensureStringCached(strIndex);
        return encodedStrings[strIndex];
    }

    /**
     * Re-encodes and re-measures when the text differs from the cached label; returns true when
     * the cache was already valid. If encodeString returns null, the cached bytes are null and the
     * width is 0.
     */
    public static final boolean ensureStringCached(int index) {
        String label = getLabel(index);
        boolean isCached = label.equals(labels[index]);

        if (!isCached) {
            byte[] data = encodeString(label);
            labels[index] = label;
            letterCounts[index] = measureEncoded(data);
            encodedStrings[index] = data;
        }

        return isCached;
    }

    /**
     * Replaces each 0xFF marker and the string index after it with that
     * string's encoded bytes.
     */
    public static byte[] expandMarkers(byte[] encodedStrings) {
        byte[] result = null;
        byte[] str = null;

        // Count expanded length
        int len = encodedStrings.length;
        for (int i = 0; i < encodedStrings.length; i++) {
            if ((encodedStrings[i] & 0x00FF) == 0xFF) {
                len -= 2;
                i++;
                len += getLabel(encodedStrings[i]).length();
            }
        }

        // Build expanded array
        int pos = 0;
        result = new byte[len];
        for (int i = 0; i < encodedStrings.length; i++) {
            if ((encodedStrings[i] & 0x00FF) == 0xFF) {
                i++;
                str = getEncodedString(encodedStrings[i]);
                for (int j = 0; j < str.length; j++) {
                    result[pos] = str[j];
                    pos++;
                }
            } else {
                result[pos] = encodedStrings[i];
                pos++;
            }
        }

        return result;
    }

    /**
     * Checks if encoded string contains special marker bytes (0xFF).
     * Returns true if any byte is 0xFF, indicating special markup.
     */
    public static final boolean hasMarker(byte[] encodedStrings) {
        // Scan for special marker byte 0xFF (255)
        for (int i = 0; i < encodedStrings.length; i++) {
            if ((encodedStrings[i] & 0x00FF) == 0xFF) {
                return true;
            }
        }

        return false;
    }


    public static int measureEncoded(byte[] encodedStrings) {
        // Return 0 for null input, otherwise measure full string
        if (encodedStrings == null) {
            return 0;
        } else {
            // The range is inclusive, so the last index is length - 1.
            return measureRange(encodedStrings, 0, encodedStrings.length - 1);
        }
    }

    /**
     * Header: line height byte, the byte stored in cursor, then lineBreakWidth; the glyph table
     * follows. Any failure is swallowed.
     */
    public static final void loadFont(String resourcePath, String imagePath) {
        try {
            // Load metadata
            DataInputStream data = new DataInputStream(Class.forName("M").getResourceAsStream(resourcePath));

            byte byte_v = data.readByte();
            byte horizontalSpacing = data.readByte();
            lineBreakWidth = data.readByte();

            fontHeight = horizontalSpacing;
            lineHeight = byte_v;

            loadGlyphTable(imagePath, data);

            // Set default widths for space and non-breaking space
            int index = charIndex(' ');
            charWidths[index] = lineBreakWidth;
            index = charIndex((char) 0xA0);
            charWidths[index] = lineBreakWidth;

            data.close();

            System.gc();
        } catch (Exception e) {
           
        }
    }

    /**
     * Fixes indices 0 to 9 as the digits and 10 as '-'; with fewer than 11 slots it returns
     * without these presets and leaves charCount unchanged.
     */
    public static final void initCharset() {
        charBuffer = new char[cursor2];
        if (cursor2 < 11) {
            return;
        }
        for (int x = 0; x < 10; x++) {
            charBuffer[x] = (char) (0x30 + x);
        }
        charBuffer[10] = '-';
        charCount = 11;
    }

    /**
     * Linear search; an unknown character is appended. Example: the first new character after the
     * presets gets index 11.
     */
    public static final int charIndex(char c) {
        // Search for character in existing charset
        for (int i = 0; i < charCount; i++) {
            if (charBuffer[i] == c) {
                return i;
            }
        }

        // Add character if not found and return its new index
        charBuffer[charCount] = c;
        charCount++;
        return charCount - 1;
    }

    /**
     * Does nothing while cursor2 is 0.
     */
    public static void resetFont() {
        if (cursor2 == 0) {
            return;
        }
        allocGlyphTables();
        initCharset();
        selectedIndex = -1;
        reallocGlyphTables();
    }

    public static void loadFontPage(int page) {
        // Example: page 2 loads "/fn2" and "/fn2.png".
        loadFont(new StringBuffer().append("/fn").append(page).append("").toString(), new StringBuffer().append("/fn").append(page).append(".png").toString());
    }

    public static void setFontPage(int page) {
        // Skip if font page is already loaded
        if (page == selectedIndex) {
            return;
        }

        selectedIndex = page;
        loadFontPage(page);
    }

    public static void drawBytes(Graphics g, byte[] encodedStrings, int x, int y, int startIndex, int endIndex) {
        // Glyphs are placed with y shifted by cursor; a spliced string gets the unshifted y,
        // because its drawBytes call adds cursor itself.
        int glyphY = y + fontHeight;
        for (int i = startIndex; i <= endIndex; i++) {
            int index = encodedStrings[i] & 0x00FF;
            if (index != 0xFF) {
                if (index == 0xFE) {
                    x += lineBreakWidth;
                } else {
                    drawGlyph(g, index, x, glyphY);
                    // Each glyph advances by its width plus 1 pixel of spacing.
                    x += (index & 0x00FF) == 0xFE ? lineBreakWidth : charWidths[index & 0x00FF] + 1;
                }
            } else {
                i++;
                x += drawEncodedString(g, encodedStrings[i], x, y);
            }
        }
    }

    /**
     * The flags match the MIDP Graphics constants: BASELINE 0x40, BOTTOM 0x20 and VCENTER 0x02 for
     * vertical; HCENTER 0x01 and RIGHT 0x08 for horizontal. Example: width 40 centred at x 100
     * starts at 80.
     */
    public static void drawAligned(Graphics g, byte[] encodedStrings, int x, int y, int startIndex, int endIndex, int alignment) {
        // Apply vertical alignment offset
        if ((alignment & 0x40) != 0) {
            y -= fontHeight;
        } else if ((alignment & 0x20) != 0) {
            y -= lineHeight;
        } else if ((alignment & 0x02) != 0) {
            y -= lineHeight >> 1;
        }

        // Apply horizontal alignment offset
        if ((alignment & 0x01) != 0) {
            x -= measureRange(encodedStrings, startIndex, endIndex) >> 1;
        } else if ((alignment & 0x08) != 0) {
            x -= measureRange(encodedStrings, startIndex, endIndex);
        }

        // Draw the string range
        drawBytes(g, encodedStrings, x, y, startIndex, endIndex);
    }

    public static void drawStringAt(Graphics g, String str, int x, int y, int alignment) {
        // Encode string and delegate to drawEncoded
        drawEncoded(g, encodeString(str), x, y, alignment);
    }

    public static void drawEncoded(Graphics g, byte[] encodedStrings, int x, int y, int alignment) {
        // Delegate to drawAligned for full string range with alignment
        drawAligned(g, encodedStrings, x, y, 0, encodedStrings.length - 1, alignment);
    }

    public static void drawStringAt(Graphics g, byte[] encodedStrings, int x, int y) {
        drawBytes(g, encodedStrings, x, y, 0, encodedStrings.length - 1);
    }

    /**
     * Uses the same advance rule as drawBytes, so the measured width matches the drawn width.
     * Example: glyphs of width 5 and 3 measure 6 + 4 = 10.
     */
    public static int measureRange(byte[] encodedStrings, int startIndex, int endIndex) {
        if (encodedStrings == null) {
            return 0;
        }

        int width = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            width += ((encodedStrings[i] & 0x00FF) == 0xFF ? getStringWidth(encodedStrings[++i]) : (encodedStrings[i] & 0x00FF) == 0xFE ? lineBreakWidth : charWidths[encodedStrings[i] & 0x00FF] + 1);
        }

        return width;
    }

    public static byte[] encodeString(String strText) {
        char[] charArray = strText.toCharArray();
        byte[] encodedChars = new byte[charArray.length];

        for (int y = 0; y < encodedChars.length; y++) {
            // Special case: escaped character marks special byte sequence
            if (charArray[y] == '\uFFFF') {
                encodedChars[y] = (byte) 0xFF;
                y++;
                encodedChars[y] = (byte) charArray[y];
                continue;
            } else if (charArray[y] == '\n') {
                encodedChars[y] = (byte) 0xFE;
                continue;
            }

            int x;
            // Search for character in charset and store its index
            for (x = 0; x < charCount; x++) {
                if (charArray[y] == charBuffer[x]) {
                    encodedChars[y] = (byte) (x & 0x00FF);
                    break;
                }
            }

            // Return null if character not found in charset
            if (x != charCount) continue;
            return null;
        }

        return encodedChars;
    }

    /**
     * Reverses encodeString, except that marker pairs expand to the referenced string's current
     * text.
     */
    public static String decodeString(byte[] encodedStrings) {
        StringBuffer sb = new StringBuffer();
        if (encodedStrings == null) {
            return "";
        }

        int len = encodedStrings.length;
        for (int i = 0; i < len; i++) {
            if ((encodedStrings[i] & 0x00FF) == 0xFE) {
                sb.append('\n');
            } else if ((encodedStrings[i] & 0x00FF) == 0xFF) {
                sb.append(getStringText(encodedStrings[++i]));
            } else {
                sb.append((char) charBuffer[encodedStrings[i] & 0x00FF]);
            }
        }

        return sb.toString();
    }

  /**
   * Null on either side gives false; otherwise lengths must match and bytes are compared from the
   * end, with index = -1 ending the loop at the first difference.
   */
  public static boolean bytesEqual(byte[] first, byte[] second) {
    boolean equal = false;
    if (first != null && second != null) {
      int length;
      if ((length = first.length) == second.length) {
        equal = true;
        for (int index = length - 1; index >= 0; index--) {
          if (first[index] != second[index]) {
            equal = false;
            index = -1;
          }
        }
      }
      return equal;
    }
    return false;
  }

  /**
   * Plain texts are returned as stored. Encoded ones are decoded into a new array each call and
   * kept in the id's layout slot. When that slot had no decoded text, or its layout exists but the
   * decoded bytes differ, the layout is reset to width -1 so layoutLines rebuilds it.
   */
  public static byte[] getText(int id) {
    byte[] text = texts[id];
    if (isEncoded(id)) {
      int slot = layoutSlot(id);
      text = expandMarkers(text);
      if (decodedTexts[slot] == null || lineLayouts[slot] != null && !bytesEqual(text, decodedTexts[slot])) {
        decodedTexts[slot] = text;
        lineLayouts[slot] = new short[2];
        lineLayouts[slot][0] = (short) id;
        lineLayouts[slot][1] = -1;
      }
    }
    return text;
  }

  /**
   * Remembers the last five ids checked: the low 15 bits hold the id and the high bit the answer.
   * For example, encoded id 12 is stored as 12 | 0x8000. The -1 set by initTexts masks to 0x7fff,
   * which no id below 177 matches, so empty entries never hit.
   */
  public static final boolean isEncoded(int id) {
    for (int index = 0; index < encodedFlags.length; index++) {
      if ((encodedFlags[index] & 0x7fff) == id) {
        if ((encodedFlags[index] & 0x8000) == 32768) {
          return true;
        }
        return false;
      }
    }
    boolean encoded = hasMarker(texts[id]);
    encodedFlags[phase] = (short) id;
    if (encoded) {
      encodedFlags[phase] |= 0x8000;
    }
    phase++;
    phase %= 5;
    return encoded;
  }

  /**
   * Gives null on any IOException, including end of stream, instead of throwing.
   */
  public static final String readString(DataInputStream stream) {
    String value = null;
    try {
      value = stream.readUTF();
    } catch (IOException e) {
    }
    return value;
  }

  // splits a text into lines: [id, width, (end index, line width)...]
  public static short[] layoutLines(int id, int maxWidth) {
    // Entries after the header are pairs of the line's last byte index and its width. Each char
    // counts charWidths + 1, byte 254 forces a break, and a line that grows past maxWidth breaks
    // at its last space. Example with width 20 and 5 per char on "AB CD": the space at 2 records
    // width 10, D reaches 25, so the pair (2, 10) is written and the next line starts at 3.
    int slot = layoutSlot(id);
    if (lineLayouts[slot] == null || lineLayouts[slot][1] != maxWidth) {
      byte[] spaceBytes;
      // The space byte comes from toBytes so it matches the byte form that texts are stored in.
      byte space = (spaceBytes = encodeString(" "))[0];
      // Claims the slot for this id before getText runs, so getText's own layoutSlot lookup finds
      // the same slot and stores the decoded text there.
      lineLayouts[slot] = new short[2];
      lineLayouts[slot][0] = (short) id;
      lineLayouts[slot][1] = -1;
      byte[] text;
      int[] layout;
      (layout = new int[(text = getText(id)).length * 2 + 2])[0] = id;
      layout[1] = maxWidth;
      int count = 2;
      int lineStart = 0;
      int lineWidth = 0;
      int breakPos = 0;
      int breakWidth = 0;
      short pos = 0;
      while (true) {
        short current = pos;
        if (pos >= text.length) {
          break;
        }
        // A forced break ends the line at the 254 byte itself, so the next line starts after it
        // and the marker is not drawn.
        if ((text[current] & 0xff) == 254) {
          layout[count] = current;
          count++;
          layout[count] = lineWidth;
          count++;
          lineStart = current + 1;
          lineWidth = 0;
          breakPos = current;
          breakWidth = 0;
        } else {
          // A space is the preferred break point; its width excludes the space, which is dropped
          // from both lines.
          if (text[current] == space) {
            breakPos = current;
            breakWidth = lineWidth;
          }
          if ((lineWidth += (text[current] & 0xff) == 254 ? (int) newlineWidth
              : charWidths[text[current] & 0xff] + 1) > maxWidth) {
            // No space since the line began (breakPos still 0 or equal to the previous line's
            // end), so the word is cut just before the char that overflowed.
            if (breakPos == 0 || count > 2 && breakPos == layout[count - 2]) {
              breakPos = current - 1;
              breakWidth = measureRange(text, lineStart, current - 1);
            }
            layout[count] = breakPos;
            count++;
            layout[count] = breakWidth;
            count++;
            lineStart = breakPos + 1;
            // The new line already holds the chars after the break up to the current one, so its
            // width is measured again rather than reset to zero.
            lineWidth = measureRange(text, lineStart, current);
          }
        }
        pos = (short) (current + 1);
      }
      // Adds the final line unless the text ended exactly at a break.
      if (text.length > 0 && lineStart != text.length) {
        layout[count] = text.length - 1;
        count++;
        layout[count] = lineWidth;
        count++;
      }
      // The layout is copied into an array of exactly count shorts, so lineCount can derive the
      // number of lines from its length.
      lineLayouts[slot] = new short[count];
      for (int index = 0; index < count; index++) {
        lineLayouts[slot][index] = (short) layout[index];
      }
    }
    return lineLayouts[slot];
  }

  /**
   * Returns the slot already tagged with id, or else evicts the next slot in rotation by clearing
   * its layout. The caller must write the id into the new slot's entry [0] to claim it.
   */
  public static final int layoutSlot(int id) {
    for (int index = 0; index < 12; index++) {
      if (lineLayouts[index] != null && lineLayouts[index][0] == id) {
        return index;
      }
    }
    lineLayouts[nextLayoutSlot] = null;
    byte slot = nextLayoutSlot;
    nextLayoutSlot++;
    nextLayoutSlot %= 12;
    return slot;
  }

  /**
   * Must run before any text or pack call. It marks all nine packs as unloaded and makes the
   * encodedFlags ring empty.
   */
  public static void initTexts() {
    texts = new byte[177][];
    for (int index = 0; index < 9; index++) {
      cellValues[index] = -1;
    }
    decodedTexts = new byte[12][];
    encodedFlags = new short[5];
    for (int index = 0; index < 5; index++) {
      encodedFlags[index] = -1;
    }
  }

  /**
   * Reads a count byte and that many UTF strings from the /Index resource, loaded through class M.
   * Any failure is swallowed, leaving the entries read so far.
   */
  public static void loadIndex() {
    try {
      DataInputStream stream;
      byte count;
      indexEntries = new byte[count = (stream = new DataInputStream(Class.forName("M").getResourceAsStream("/Index")))
          .readByte()][];
      for (int index = 0; index < count; index++) {
        indexEntries[index] = encodeString(readString(stream));
      }
      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Returns at once if this pack is already loaded for the current language.
   */
  public static void loadPack(int pack) {
    if (cellValues[pack] == currentPack) {
      return;
    }
    try {
      DataInputStream stream;
      (stream = new DataInputStream(Class.forName("M")
          .getResourceAsStream(new StringBuffer().append("/Pack").append(currentPack).toString()))).skip(2 * pack);
      // The short read is a byte distance counted from just after itself, leading to this pack's
      // first id and text count.
      stream.skip(stream.readShort());
      short count = 0;
      short firstId = 0;
      try {
        firstId = stream.readShort();
        count = stream.readShort();
      } catch (IOException e) {
      }
      // Records the id range so unloadPack can clear exactly these texts.
      cellValues[pack + 9] = firstId;
      cellValues[pack + 18] = count;
      for (int index = 0; index < count; index++) {
        String value = readString(stream);
        texts[firstId] = encodeString(value);
        firstId++;
      }
      stream.close();
      System.gc();
      // Set only after all texts are read, so an exception part way leaves the pack marked
      // unloaded and a later call retries.
      cellValues[pack] = (short) currentPack;
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Frees the texts loaded for a pack and marks it unloaded, so the next loadPack reads it again.
   */
  public static void unloadPack(int pack) {
    if (cellValues[pack] == -1) {
      return;
    }
    int id = cellValues[pack + 9];
    short count = cellValues[pack + 18];
    for (int index = 0; index < count; index++) {
      texts[id++] = null;
    }
    cellValues[pack] = -1;
  }

  // returns false when the text did not fit into the given height
  public static boolean drawText(Graphics graphics, int id, int x, int y, int width, int height, int firstLine,
      int anchor) {
    // Anchor bit 1 (Graphics.HCENTER) centers each line within width and bit 8 (Graphics.RIGHT)
    // right-aligns it, using the widths stored in the layout.
    byte[] text = getText(id);
    short[] layout;
    int lines = ((layout = layoutLines(id, width)).length - 2) / 2;
    // Asking to start past the last line draws nothing and counts as fitting.
    if (firstLine >= lines) {
      return true;
    }
    int lineX = x;
    int step = lineHeight;
    int start = 0;
    // Tops below bottom no longer leave room for a whole line; y = 0, height = 30 and lineHeight
    // 10 give a bottom of 20.
    int bottom = height + (y - step);
    int centered = 0;
    int rightAligned = 0;
    if ((anchor & 1) != 0) {
      lineX += width >> 1;
      centered = 1;
    } else if ((anchor & 8) != 0) {
      lineX += width;
      rightAligned = 1;
    }
    if (firstLine != 0) {
      // Starting part way into the text begins one byte after the previous line's recorded end.
      start = layout[2 * (firstLine - 1) + 2] + 1;
    }
    for (int line = firstLine; line < lines; line++) {
      int offset = 0;
      int entry = 2 * line + 2;
      if (centered != 0) {
        offset = layout[entry + 1] / 2;
      }
      if (rightAligned != 0) {
        offset = layout[entry + 1];
      }
      drawBytes(graphics, text, lineX - offset, y, start, layout[entry]);
      // The check runs after a line is drawn, so false means later lines were cut off.
      if ((y += step) > bottom && line < lines - 1) {
        return false;
      }
      start = layout[entry] + 1;
    }
    return true;
  }

  /**
   * The layout holds two header shorts and then one pair per line.
   */
  public static int lineCount(int id, int width) {
    short[] layout;
    return ((layout = layoutLines(id, width)).length - 2) / 2;
  }

  /**
   * Returns the stored bytes without the decoding that getText applies.
   */
  public static String getString(int id) {
    return decodeString(texts[id]);
  }

  /**
   * Walks the visible items of the current menu from menuStart up to the -1 separator. The
   * do-while assumes the menu has at least one item.
   */
  public static void computeMaxLines(int width) {
    int item = cursorIndex;
    maxLineCount = 0;
    do {
      int count;
      if ((count = lineCount(menuTable[item], width)) > maxLineCount) {
        maxLineCount = count;
      }
      item = nextItem(item);
    } while (menuTable[item] != -1);
  }

  /**
   * Counts visible items from menuStart; hidden ones are skipped by nextItem.
   */
  public static int menuItemCount() {
    int item = cursorIndex;
    int count = 0;
    while (menuTable[item] != -1) {
      item = nextItem(item);
      count++;
    }
    return count;
  }

  /**
   * Steps forward over hidden items. Separators count as visible, so the walk always halts at the
   * end of a menu. From the last array index it returns one past the end.
   */
  public static int nextItem(int item) {
    if (item == menuTable.length - 1) {
      return item + 1;
    }
    int next;
    for (next = item + 1; !isItemVisible(menuTable[next]); next++) {
    }
    return next;
  }

  /**
   * Cycles inside the current menu: reaching the array end or a separator jumps back to menuStart.
   * The menu needs at least one visible item or this never returns.
   */
  public static int nextItemWrap(int item) {
    int next = item;
    do {
      next++;
      if (next == menuTable.length || menuTable[next] == -1) {
        next = cursorIndex;
      }
    } while (!isItemVisible(menuTable[next]));
    return next;
  }

  /**
   * Mirror of nextItem; from index 0 it returns -1, which callers treat as before the first menu.
   */
  public static int prevItem(int item) {
    if (item == 0) {
      return item - 1;
    }
    int previous;
    for (previous = item - 1; !isItemVisible(menuTable[previous]); previous--) {
    }
    return previous;
  }

  /**
   * Stepping before the menu's start, whether below 0 or onto a separator, moves forward to the
   * last entry before the next separator, then keeps stepping back past hidden items.
   */
  public static int prevItemWrap(int item) {
    int previous = item;
    do {
      if (--previous < 0 || menuTable[previous] == -1) {
        for (; menuTable[previous + 1] != -1; previous++) {
        }
      }
    } while (!isItemVisible(menuTable[previous]));
    return previous;
  }

  /**
   * Stores an item index; history has one slot per menu entry, and callers pop only after checking
   * hasHistory.
   */
  public static void pushHistory(int item) {
    navStack[++scrollOffset] = item;
  }

  public static int popHistory() {
    scrollOffset--;
    return navStack[scrollOffset + 1];
  }

  /**
   * Must be called before openMenu so the history exists and the first open pushes nothing.
   */
  public static void initMenu() {
    menuRestored = false;
    navStack = new int[menuTable.length];
    scrollOffset = -1;
    current = -1;
    selectedAction = -1;
  }

  public static void releaseMenu() {
    navStack = null;
  }

  // number of the menu that holds the given item position
  public static int menuNumberAt(int item) {
    int number = 0;
    for (int index = 0; index <= item; index++) {
      if (menuTable[index] == -1) {
        number++;
      }
    }
    return number;
  }

  /**
   * If the target menu is already in history, the stack is cut back to that entry and goBack
   * restores the selection it remembered.
   */
  public static void openMenu(int menu) {
    menuRestored = false;
    if (scrollOffset >= 0) {
      for (int index = 0; index <= scrollOffset; index++) {
        if (menuNumberAt(navStack[index]) == menu) {
          scrollOffset = index;
          goBack();
          menuRestored = true;
          return;
        }
      }
    }
    if (selectedAction != -1) {
      // Remembers where the user was so goBack can return to it.
      pushHistory(selectedAction);
    }
    current = 0;
    selectedAction = 0;
    cursorIndex = 0;
    // The scan keeps menuId equal to the menu it is crossing, so isItemVisible applies each menu's
    // own rules. The loop ends with menuSelection equal to menuStart.
    while (current != menu) {
      if (menuTable[selectedAction] == -1) {
        current++;
        cursorIndex = nextItem(selectedAction);
      }
      selectedAction = nextItem(selectedAction);
    }
    showScreen(menuLevels[menu]);
  }

  /**
   * Pops the remembered item and rebuilds menuId and menuStart around it. It walks back to the
   * menu's separator or the array start, then takes the next item.
   */
  public static void goBack() {
    menuRestored = false;
    int item;
    int number;
    current = number = menuNumberAt(item = popHistory());
    selectedAction = item;
    int pos = selectedAction;
    int first;
    while (true) {
      first = pos;
      if (pos < 0 || menuTable[first] == -1) {
        break;
      }
      pos = prevItem(first);
    }
    cursorIndex = first == 0 ? first : nextItem(first);
    showScreen(menuLevels[current]);
  }

  /**
   * At the menu's end it wraps to the first item only when wrap is true; otherwise the selection
   * stays put. Either way the returned value is menuSelection.
   */
  public static int selectNext(boolean wrap) {
    int next = nextItem(selectedAction);
    int item;
    if (menuTable[next] == -1) {
      if (wrap) {
        while ((next = prevItem(next)) > 0 && menuTable[next] != -1) {
        }
        if (next != 0) {
          next = nextItem(next);
        }
        item = next;
        selectedAction = item;
      }
    } else {
      item = next;
      selectedAction = item;
    }
    return selectedAction;
  }

  /**
   * At the menu's start, wrapping walks forward to the closing separator and steps back once to
   * the last visible item.
   */
  public static int selectPrevious(boolean wrap) {
    int previous;
    if ((previous = prevItem(selectedAction)) < 0 || menuTable[previous] == -1) {
      if (wrap) {
        do {
          previous = nextItem(previous);
        } while (menuTable[previous] != -1);
        previous = prevItem(previous);
        selectedAction = previous;
      }
    } else {
      selectedAction = previous;
    }
    return selectedAction;
  }

  public static boolean hasHistory() {
    if (scrollOffset >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns the first position of itemId in menuItems, or -1 when it is absent.
   */
  public static int findItem(int itemId) {
    int index;
    for (index = 0; index < menuTable.length && menuTable[index] != itemId; index++) {
    }
    if (index >= menuTable.length) {
      index = -1;
    }
    return index;
  }

  /**
   * Opens the store only if it is listed, so a missing store yields null without creating it. An
   * empty record, for which getRecord returns null, or any exception also gives null.
   */
  public static ByteArrayInputStream loadRecord(int recordId) {
    ByteArrayInputStream stream = null;
    String[] names = null;
    try {
      names = RecordStore.listRecordStores();
    } catch (Exception e) {
    }
    if (names != null) {
      try {
        for (int index = 0; index < names.length; index++) {
          if (names[index].compareTo("WordoxRMS") == 0) {
            RecordStore store;
            byte[] record;
            if ((record = (store = RecordStore.openRecordStore("WordoxRMS", false)).getRecord(recordId)) != null) {
              stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
            return stream;
          }
        }
        return stream;
      } catch (Exception e) {
      }
    }
    return stream;
  }

  public static boolean saveRecord(int recordId, ByteArrayOutputStream stream) {
    boolean saved = false;
    RecordStore store = null;
    try {
      byte[] data = stream.toByteArray();
      // a new store gets its four record slots first
      if ((store = RecordStore.openRecordStore("WordoxRMS", true)).getNextRecordID() == 1) {
        store.addRecord(null, 0, 0);
        store.addRecord(null, 0, 0);
        store.addRecord(null, 0, 0);
        store.addRecord(null, 0, 0);
      }
      store.setRecord(recordId, data, 0, data.length);
      store.closeRecordStore();
      saved = true;
    } catch (Exception e) {
      // A failed write still closes the store.
      try {
        store.closeRecordStore();
      } catch (Exception e2) {
      }
    }
    // False when opening, adding or setting failed; the error itself is dropped.
    return saved;
  }

  /**
   * Back is refused while isGameRunning reports true and in the menus listed below.
   */
  public static boolean isBackAllowed() {
    if (isPaused()) {
      return false;
    }
    if (current == 1) {
      return false;
    }
    if (current == 2) {
      return false;
    }
    if (current == 9) {
      return false;
    }
    if (current == 10) {
      return false;
    }
    if (current == 11) {
      return false;
    }
    if (current == 14) {
      return false;
    }
    if (current == 15) {
      return false;
    }
    if (current == 16) {
      return false;
    }
    if (current == 25) {
      return false;
    }
    if (current == 27) {
      return false;
    }
    return true;
  }

  /**
   * Acts on the item under menuSelection according to the current menu. Unknown items return with
   * nothing changed. Items 5 and 6 set and clear settings bit 2 in menus 0, 6 and 19, moving on to
   * menu 2, back to menu 5, or staying put.
   */
  public static void selectItem() {
    switch (current) {
      case 0: {
        int value;
        switch (menuTable[selectedAction]) {
          case 5:
            value = flags2 | 2;
            break;
          case 6:
            value = flags2 & ~2;
            break;
          default:
            return;
        }
        flags2 = (short) value;
        openMenu(2);
        return;
      }
      case 3: {
        int target;
        switch (menuTable[selectedAction]) {
          case 28:
            // Flag only; this method does nothing else with it.
            resumeRequested = true;
            target = 15;
            break;
          case 30:
            hintLevel = 1;
            target = 17;
            break;
          case 31:
            target = 4;
            break;
          case 32:
            target = 20;
            break;
          case 34:
            target = 14;
            break;
          case 35:
            target = 5;
            break;
          case 60:
            target = 13;
            break;
          case 76:
            target = 7;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 4: {
        int count;
        switch (menuTable[selectedAction]) {
          case 38:
            count = 2;
            break;
          case 39:
            count = 3;
            break;
          case 40:
            count = 4;
            break;
          default:
            return;
        }
        hintLevel = count;
        openMenu(15);
        return;
      }
      case 5: {
        int target;
        switch (menuTable[selectedAction]) {
          case 7:
            target = 6;
            break;
          case 41:
            target = 26;
            break;
          case 42:
            target = 8;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 6: {
        int value;
        switch (menuTable[selectedAction]) {
          case 5:
            value = flags2 | 2;
            break;
          case 6:
            value = flags2 & ~2;
            break;
          default:
            return;
        }
        flags2 = (short) value;
        openMenu(5);
        return;
      }
      case 7: {
        int target;
        switch (menuTable[selectedAction]) {
          case 50:
            target = 9;
            break;
          case 51:
            target = 12;
            break;
          case 77:
            target = 10;
            break;
          case 78:
            target = 11;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 8: {
        int target;
        switch (menuTable[selectedAction]) {
          case 43:
            target = 5;
            break;
          case 44:
            target = 5;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 12: {
        int option;
        switch (menuTable[selectedAction]) {
          case 52:
            option = 5;
            break;
          case 53:
            option = 6;
            break;
          case 54:
            option = 7;
            break;
          default:
            return;
        }
        lastMove = option;
        openMenu(15);
        return;
      }
      case 13:
        switch (menuTable[selectedAction]) {
          case 61:
            // Changes dialogCode without opening another menu.
            dialogCode = 12;
            break;
          default:
            break;
        }
        return;
      case 17: {
        byte level;
        switch (menuTable[selectedAction]) {
          case 46:
            level = 1;
            break;
          case 47:
            level = 2;
            break;
          case 48:
            level = 3;
            break;
          default:
            return;
        }
        bgType = level;
        openMenu(15);
        return;
      }
      case 18: {
        int target;
        switch (menuTable[selectedAction]) {
          case 7:
            target = 19;
            break;
          case 76:
            target = 7;
            break;
          case 96:
            // Runs the action and returns without calling openMenu.
            performAction(0);
            return;
          case 98:
            target = 21;
            break;
          case 99:
            target = 22;
            break;
          case 103:
            target = 23;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 19: {
        int value;
        switch (menuTable[selectedAction]) {
          case 5:
            value = flags2 | 2;
            break;
          case 6:
            value = flags2 & ~2;
            break;
          default:
            return;
        }
        flags2 = (short) value;
        return;
      }
      case 20:
        switch (menuTable[selectedAction]) {
          case 62:
            MainMidlet.openExtras();
            break;
          default:
            break;
        }
        return;
      case 21:
        switch (menuTable[selectedAction]) {
          case 100:
            performAction(5);
            break;
          default:
            break;
        }
        return;
      case 22:
        switch (menuTable[selectedAction]) {
          case 101:
            performAction(3);
            break;
          default:
            break;
        }
        return;
      case 23:
        switch (menuTable[selectedAction]) {
          case 104:
            performAction(1);
            break;
          default:
            break;
        }
        return;
      case 24:
        switch (menuTable[selectedAction]) {
          case 102:
            performAction(6);
            break;
          default:
            break;
        }
        return;
      case 26: {
        int target;
        switch (menuTable[selectedAction]) {
          case 65:
            target = 27;
            break;
          case 66:
            target = 27;
            break;
          case 67:
            target = 27;
            break;
          case 68:
            target = 27;
            break;
          case 69:
            target = 27;
            break;
          case 70:
            target = 27;
            break;
          case 71:
            target = 27;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 28:
        switch (menuTable[selectedAction]) {
          case 7:
            openMenu(19);
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * The rules depend on the current menuId, so the same item id can be hidden in one menu and
   * shown in another. The -1 separator always passes, which lets the navigation loops stop there.
   * Item 28 in menu 3 needs settings bit 13: 0x2002 shifted right by 13 and masked gives 1, so it
   * shows.
   */
  public static boolean isItemVisible(int itemId) {
    if (current == 3 && itemId == 28 && (flags2 & 0x2000) >> 13 != 1) {
      return false;
    }
    if (current == 3 && itemId == 32 && !extrasEnabled) {
      return false;
    }
    if (current == 7 && itemId == 51 && paused) {
      return false;
    }
    if (current == 7 && itemId == 50 && paused) {
      return false;
    }
    if (current == 18 && itemId == 98 && inGame) {
      return false;
    }
    if (current == 20 && itemId == 62 && !extrasEnabled) {
      return false;
    }
    return true;
  }
    
  
 
    public static final void updateTimers(long elapsed)
    {
        int i;
        // Only a positive countdown runs: with startTime 300 and elapsed 400 it drops to -100, is
        // clamped to 0, and gameOver2 is set.
        if (startTime > 0)
        {
            startTime -= elapsed;
            if (startTime <= 0)
            {
                startTime = 0;
                gameOver2 = true;
            }
        }
        // Codes 6176 or 1024 end the action with gameOver2 only for parameters 0, 1, 3, 4, 5 and
        // 7; code 32768 sets hitFlag for any parameter except 1 and 10.
        for ( i = 0; i < eventCount; ++i )
        {
            if (    eventCodes[i] == 6176 || eventCodes[i] == 6176
                    || eventCodes[i] == 1024 || eventCodes[i] == 1024
            )
            {
                if ( actionParam == 1 || actionParam == 0 || actionParam == 3 || actionParam == 5
                        || actionParam == 7 || actionParam == 4 )
                {
                    gameOver2 = true;
                }
            }
            else if ( eventCodes[i] == 32768 || eventCodes[i] == 32768 )
            {
                if (
                        actionParam != 1 && actionParam != 10
                )
                {
                    hitFlag = true;
                }
            }
            
        }
        // Key scrolling is active only while the panel is in list mode.
        if (exitRequested)
        {
            scrollByKeys();
        }
        // finishAction runs in the same call, so it can still read which of the two flags ended
        // the action.
        if (gameOver2 || hitFlag)
        {
            finishAction();
        }
    }
    
    public static void finishAction()
    {
        
        // dialogCode 7 is set by enterScreen, so the first action finished after entering a screen
        // refreshes the HUD before the state switch.
        if(dialogCode ==7) refreshHud();
        switch(actionId)
        {
            case 14:
            case 15:
            case 16:
            case 18:
            {
                
                setIconSet(7); 
                nextState = 16;
                animStartTime = 0;
                break;
                
            }
            case 17:
            {
                nextState = 17;
                break;
            }
            case 19:
            {
                // With gameOver2 set, action 19 starts an encounter and falls through to the
                // common reset; otherwise it opens action 20 and leaves.
                if(gameOver2)
                { 
                    inGame = true;   
                    beginEncounter(5, false); 
                    break;
                } 
                nextState = 0;
                flagBits |= 8;
                startAction(20, (short) 1, -1L, true);
                // Returning here skips the reset below, which would otherwise clear the action
                // startAction just opened.
                return;
            }
            case 21:
            {
                if ( gameOver2 )
                {
                    levelId = 5; 
                    // actionQueue must already be allocated, since slot 0 is written directly.
                    actionQueue[0] = 21;
                    flagBits |= 8;   
                }
                else setIconSet(3);
                nextState = 0;   
                break;
            }
            case 22:
            case 23:
            case 24:
            {
                if ( gameOver2 )
                {
                    nextState = 18;
                }
                break;
            }
            case 25:
            {
                if ( gameOver2 )
                {          
                   nextState = 13;
                }
                break;
            }
            case 27:
            {
                // The autoFire flag makes this switch to state 0 happen only the first time action
                // 27 finishes.
                if ( !autoFire )
                {                   
                    nextState = 0;   
                    autoFire = true;
                }
                break;
            }
            
            case 64:
            {
                if (gameOver2)
                {
                    hintLevel = 1; 
                    openMenu(17); 
                }
                break;
            }
        }
        // With actionId set to -1, paintPanel draws nothing until the next startAction.
        exitRequested = false;
        actionPending = false;
        gameOver2 = false;
        hitFlag = false;
        dirty = false;
        actionId = -1;
        resetPending();
    }
    
    public static void startAction(int encodedId, short param, long duration, boolean setDirty)
    {
        actionPending = true;
        actionId = encodedId;          
        actionParam = param;
        // A duration of 0 or below gives a panel with no countdown; it closes only through events.
        startTime = duration;        
        gameOver2 = false;
        hitFlag = false;
        dirty =  setDirty;
        setIconSet(param);
        bossEnraged =false;    
        exitRequested = false;
        nextState = 19;    
        int cont =  lineCount(actionId, 118);
        // Worked example with lineHeight 12: 3 lines give 10+36=46, raised to 53; 13 lines give
        // 166, capped at 160, which switches to list mode.
        int height = Math.min(160,  Math.max(53, 10+(cont)*lineHeight )  );
        if(height>=160) 
        {
            int[] ids = {actionId};
            // The list height is the panel height minus a top and bottom margin of 5 plus half the
            // unused lines. At height 160, with lineHeight 12 and 13 lines, (150/12 - 13) is
            // negative and becomes 0, so the margin is 5 and the list gets 150.
            setList( ids, 118, height-2*(5+( Math.max(0, ((height-5-5)/lineHeight-cont)*lineHeight/2 ) )), 0 );
            exitRequested = true;
        }    
    }
    
    
    //<editor-fold defaultstate="collapsed" desc="paint">
    public static final void paintPanel( Graphics g )
    {
        // Nothing is open while actionId is negative.
        if(actionId<0) return;
        g.setClip(0,0,128,160);
        // Action 17 uses the taller header layout.
        if(actionId==17) paintHeader(g);
        else
        {
            try{
                // This repeats the startAction geometry for each frame: for height 53 the panel
                // starts at y=(160-53)/2=53.
                drawPanel( g, 0, (160-Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight) )  )/2, 128, Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight) ) );
            // Plain text sits 5 pixels in and is 118 wide, with the same margin formula as
            // startAction; list mode uses paintList at the same origin.
            if(!exitRequested) drawText(g, actionId, 5, (160-Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))  )/2+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ), 118, Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight) ) - (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) -  (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) , 0, 3);
            else paintList(g, 5, (160-Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))  )/2+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight) )-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) ); 
            g.setClip(0,0,128,160);
            } catch(Exception e){e.printStackTrace();}
        }   
    }
    
    
    public static final void paintHeader( Graphics g )
    {
        // This panel is buttonImage's height taller than the text needs and is not capped at 160.
        int height = buttonImage.getHeight() +Math.max(53, 10+(lineCount(actionId, 118))*lineHeight ) ;
        int i = (160-height)/2;
        drawPanel( g, 0, i, 128, height );
        drawText(g, actionId, 5, i+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ), 118, height - (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) -  (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) , 0, 3);  
        g.setClip(0,0,128, 160);
        Image newHeader = null;
        int j = 128/2;
        // activeItem 1, 2 or 3 picks an icon and shifts it slightly left; any other value uses
        // buttonImage centred.
        switch ( activeItem )
        {
            case 2:
            {
                newHeader = iconBottomLeft;
                break;
            }
            case 3:
            {
                newHeader = iconBottomRight;
                j -= 2;
                break;
            }
            case 1:
            {
                newHeader = cursorImage2;
                --j;
                break;
            }
            default:
            {
                newHeader = buttonImage;
                break;
            }
        }
        // The icon's bottom edge rests on the panel's bottom text margin.
        int k = i+height -(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) - newHeader.getHeight();
        g.drawImage(newHeader, j, k, Graphics.TOP|Graphics.HCENTER);
        j -= 5;
        // Subtraction binds tighter than the shift, so this is (h-5)>>1: a 15-pixel icon moves the
        // glyph down by 5.
        k += newHeader.getHeight()-5>>1;
        int tmp = 'A';
        // The first glyph index is the first character of getPageText(10+activeItem) counted from
        // 'A', so 'A' gives 0 and 'C' gives 2; the second glyph index is 33+activeItem.
        drawGlyph2(g, 0 + (getString(10 + activeItem).charAt(0) - tmp), j, k);
        drawGlyph2(g, 32 + activeItem + 1, j + 5, k);
    }
    
    public static void setList(int[] ids, int width, int height, int spacing)
    { 
        // bottom is reset to 0 so the next paintList recomputes the scroll limit for the new list.
        eventY = 0; loadProgress = height;
        anchor = width;
        spawnTimes2 = null;
        spawnTimes2 = ids;    
        bottom = 0;
        currentLevel = spacing;
        enemyCount = 0;
         
        for ( int i = 0; i < spawnTimes2.length; i++ )
        {        
            // Total line count, including gaps: entries of 2, 4 and 1 lines with spacing 1 give
            // 2+1+4+1+1=9.
            enemyCount += lineCount(spawnTimes2[i], anchor-0-0-0-0 );
            // No gap follows the last entry.
            if ( (spawnTimes2.length == 1) || (i == spawnTimes2.length - 1) )
            {
                continue;
            }
            enemyCount += currentLevel;
        }  
    }  
    
    public static void scrollByKeys()
    {
        for ( int i = 0; i < eventCount; ++i )
        {
            switch ( eventCodes[i] )
            {
                // This code moves the list one line later, up to bottom, and lights the lower
                // arrow even when the limit has already been reached.
                case 71303424:
                {
                    if ( eventY < bottom )
                    {
                        ++eventY;
                    }
                    boardFull = true;
                    break;
                }
                // This code moves the list one line earlier, down to 0, and lights the upper
                // arrow.
                case 35651588:
                {
                    if ( eventY > 0 )
                    {
                        --eventY;
                    }
                    buttonDown = true;
                    break;
                }
            }
                
        }
    }
    
    public static void paintList(Graphics g, int i, int j)
    {  
        if(spawnTimes2 == null) return;
        // In drop-down layout, a frame-image height is kept clear at the top and bottom for the
        // arrows.
        dropDown = (j + loadProgress) > 160-frameImages[0].getHeight()
                || ( inGame && !paused);
        if ( bottom == 0 )
        {
            // Computed once per list: the total lines minus the lines that fit. With 20 lines,
            // bonus3 150 and lineHeight 12, that is 20-12=8; 0 or less means everything fits.
            bottom = (dropDown) ? (enemyCount - (loadProgress -0-0-frameImages[0].getHeight() -frameImages[0].getHeight()) /lineHeight) : (enemyCount - loadProgress /lineHeight);
        }
        int k = i+0+0;
        int l = anchor-0-0-0-0;
        int i1 = (dropDown) ? (j+0+frameImages[0].getHeight() ) : j + 0;
        int j1 = (dropDown) ? (loadProgress -frameImages[0].getHeight() -frameImages[0].getHeight()) : loadProgress;
        int k1 = j1 - 0 - 0;
        if (inGame)
        {
            drawPanel(g, i - 4, j, (anchor + 8), loadProgress);
        }
        // A single entry that fits needs no scrolling.
        if ( (spawnTimes2.length == 1) && (bottom <= 0) )
        {
            if(dropDown) i1 -= frameImages[0].getHeight();
            // centering in that case
            int yy = i1+(( loadProgress -(lineCount(spawnTimes2[0], anchor-0-0-0-0 ) *lineHeight)) >> 1);
            drawText(g, spawnTimes2[0], k, yy, l, k1, eventY, 3);
        }
        else
        {
            int j2 = 0;
            int k2 = 0;        
            for ( int l2 = 0; l2 < spawnTimes2.length; l2++ )
            {
                // k2 is the running line count up to the end of entry l2, including the gap before
                // it.
                k2 += lineCount(spawnTimes2[l2], anchor-0-0-0-0 );
                if ( l2 > 0 )
                {
                    k2 += currentLevel;
                }
                if ( eventY >= k2 )
                {
                    // When the scroll position sits exactly at an entry's end, the next entry is
                    // moved down by one gap.
                    if ( k2 == eventY )
                    {
                        i1 += lineHeight * currentLevel;        
                        k1 -= lineHeight * currentLevel;
                    }
                    continue;
                }
                if ( eventY < k2 )
                {
                    // j2 is the number of this entry's lines scrolled above the top; it is clamped
                    // to 0 when eventY falls inside the preceding gap.
                    j2 = eventY - (k2 - lineCount(spawnTimes2[l2], anchor-0-0-0-0 ) );
                    if ( j2 < 0 )
                    {
                        j2 = 0;
                    }
                }
                // Entries that would start below the visible area, minus the arrow room, are
                // skipped.
                if ( i1 > j + loadProgress -  ((dropDown) ? frameImages[0].getHeight() : 0) -frameImages[0].getHeight() - 0 )
                {
                    continue;
                }
                drawText(g, spawnTimes2[l2], k, i1, l, k1, j2, 6);
                // The pen moves down by the lines drawn plus one gap, and the height left for
                // later entries shrinks by the same amount.
                i1 += lineHeight * (lineCount(spawnTimes2[l2], anchor-0-0-0-0 ) - j2);
                k1 -= lineHeight * (lineCount(spawnTimes2[l2], anchor-0-0-0-0 ) - j2);
                i1 += lineHeight * currentLevel;        
                k1 -= lineHeight * currentLevel;
            }
        }
        g.setClip(0, 0 ,128,160);
        // The upper arrow is drawn only when the list is scrolled, and the lower arrow only when
        // more lines lie below; both are centred over the list width.
        if ( eventY > 0 )
        {
            int l1 = (i + (anchor - (frameImages[0].getWidth() )) / 2+0 );
            paintArrow(g, l1, j - ((dropDown) ? 0 : frameImages[0].getHeight()), 0);
        }
        if ( eventY < bottom )
        {
            int i2 = (i + (anchor - (frameImages[0].getWidth() )) / 2+0 );
            paintArrow(g, i2, j+loadProgress - ((dropDown) ? frameImages[0].getHeight() : 0), 1);
        }
    }    
    //</editor-fold>
 
    
    public static void enterScreen()
    { 
        
        // This restarts the time base for animateTick.
        lastInputTime = System.currentTimeMillis();
        resetPending();
        dialogCode = 7;   
        repaintNow();
        changeState(current);
        
    }
    
    public static void animateTick()
    {
        {        
            long l = System.currentTimeMillis();
            // The elapsed time is added to the base, so a late call advances the phases only once:
            // from base 1000 at time 1700, the base becomes 1700.
            int i = (int)(l - lastInputTime);
            if ( i < 500 )
            {
                return;
            }
            lastInputTime += i;
            // Each phase wraps from 3 back to 0.
            animPhaseA = (byte)(animPhaseA + 1 > 3 ? 0 : animPhaseA + 1);
            animPhaseB = (byte)(animPhaseB + 1 > 3 ? 0 : animPhaseB + 1);
            animPhaseC = (byte)(animPhaseC + 1 > 3 ? 0 : animPhaseC + 1);
            animPhaseD = (byte)(animPhaseD + 1 > 3 ? 0 : animPhaseD + 1);
            repaintNow();
        }
    }
    
    public static void paintControls(Graphics g)
    {    
        // The boxes and text are drawn only when the selected slot has an action.
        if ( menuTable != null &&  menuTable[selectedAction]>=0 )
        {
            paintItemBox(g, 54, (135-lineHeight*2)/2, 10, 10, animPhaseA, 0);
            paintItemBox(g, 65, (135-lineHeight*2)/2, 10, 10, animPhaseB, 1);
            // The lower row pairs phase D with box 3 and phase C with box 2.
            paintItemBox(g, 54, (135-lineHeight*2)/2+10+1, 10, 10, animPhaseD, 3);
            paintItemBox(g, 65, (135-lineHeight*2)/2+10+1, 10, 10, animPhaseC, 2);
            drawText(g, menuTable[selectedAction], 0, (135-lineHeight*2)/2+20+5, 128, lineHeight*2, 0, Graphics.VCENTER|Graphics.HCENTER);
        }
    }
    
    public static void paintItemBox(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {  
        // The phase picks the style. 0 draws a bevel with a fixed-colour shadow outside the box. 1
        // draws a bevel only. 2 draws a flat fill one pixel smaller. 3 draws nothing.
        switch ( i1 )
        {
            case 0:
            {
                g.setColor(blendTable[j1 * 7]);
                g.drawLine(i, j, i + k - 2, j);
                g.drawLine(i, j, i, j + l - 2);
                g.setColor(blendTable[j1 * 7 + 2]);
                g.drawLine(i + k - 1, j, i + k - 1, j + l - 1);
                g.drawLine(i, j + l - 1, i + k - 1, j + l - 1);
                g.setColor(blendTable[j1 * 7 + 1]);
                g.fillRect(i + 1, j + 1, k - 2, l - 2);
                g.setColor(4220320);
                g.drawLine(i + k, j + 1, i + k, j + l - 1);
                g.drawLine(i + 1, j + l, i + k - 1, j + l);        
                break;
            }
            case 1:
            {
                g.setColor(blendTable[j1 * 7 + 3]);
                g.drawLine(i, j, i + k - 2, j);
                g.drawLine(i, j, i, j + l - 2);
                g.setColor(blendTable[j1 * 7 + 5]);
                g.drawLine(i + k - 1, j, i + k - 1, j + l - 1);
                g.drawLine(i, j + l - 1, i + k - 1, j + l - 1);
                g.setColor(blendTable[j1 * 7 + 4]);
                g.fillRect(i + 1, j + 1, k - 2, l - 2 );
                break;
            }
            case 2:
            {
                g.setColor(blendTable[j1 * 7 + 6]);
                g.fillRect(i, j, k - 1, l - 1 );
                break;
            }
            case 3:
            {
                break;
            }                
        }
    }    
    public static void paintIconSlot(Graphics g, int i, int j, int k, int l)
    {
        g.setClip(0,0,128,160);
        // If current has a text entry, that text is drawn; otherwise backgroundImage is drawn, but
        // only when the game is neither paused nor disabled.
        if ( 
                actionTable2[current] !=-1
        )
        {
            drawText(g, actionTable2[current], i+5, j+2, k-5-5, l-2-2, 0, Graphics.VCENTER|Graphics.HCENTER);
        }
        else if (  !paused && !disabled )
        {
            g.drawImage(backgroundImage, 128/2, j + 0, Graphics.TOP|Graphics.HCENTER);
        }
    }
    public static void paintSlot(Graphics g, int i, int j, int k, int l, int iii)
    {          
        g.setClip(0,0,128,160);
        
        // The selection bar uses palette row 2, or row 21 while paused or disabled, and is left
        // out on menu level 3.
        if ( iii == selectedAction && (menuLevels[current]!=3) ) 
        {
            g.setColor( (!paused && !disabled) ? colorThemes[2][colorIndex] : colorThemes[21][colorIndex] );
            g.fillRect(i, j, k, l);
        }
            
        drawText(g, menuTable[iii], i+2, j+0, k-2-2, l-0-0, 0, Graphics.VCENTER|Graphics.HCENTER);
        // Actions 52, 53 and 54 show a check mark when flagBits bit 0, 1 or 2 is set.
        if ( (menuTable[iii] == 52&& (flagBits&1)==1 ) 
                || ( menuTable[iii] ==53 &&  ((flagBits&2)>>1)==1 )
                || menuTable[iii] ==54 && ((flagBits&4)>>2)==1
        )
        {
            int x = i+2+k-2-2;
            // The check mark is pulled back so it stays inside the 128-pixel width.
            if(x+checkImage.getWidth()>128) x=128-checkImage.getWidth();
            // The clip stays narrowed after this call; each painter here resets it to the full
            // screen before drawing.
            g.setClip(x , j+(l-checkImage.getHeight())/2 ,checkImage.getWidth() ,checkImage.getHeight()   );
            g.drawImage(checkImage, x, j+(l-checkImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
        }       
    }
    public static void paintButton(Graphics g, int i, int j, int k, int l, int selected)
    {     
       g.setClip(0,0,128,160);
        // The absolute value of arrowOffset pushes both arrows outward by the same distance
        // whatever its sign.
        g.drawImage(arrowFrames[1], i + k+( (arrowOffset>0) ? arrowOffset : -arrowOffset ), j+(l-arrowFrames[0].getHeight())/2 , Graphics.TOP|Graphics.LEFT);
        g.drawImage(arrowFrames[0], i - arrowFrames[0].getWidth() -( (arrowOffset>0) ? arrowOffset : -arrowOffset ), j+(l-arrowFrames[0].getHeight())/2 , Graphics.TOP|Graphics.LEFT);            
        // The button is built in layers: palette row 4 as the border, row 3 as the face and row 5
        // for two highlight lines.
        g.setColor(colorThemes[4][colorIndex]);
        g.fillRoundRect(i, j, k, l, 2, 2 );
        g.setColor(colorThemes[3][colorIndex]);
        g.fillRoundRect(i+1, j+1, k-2, l-2, 2, 2 );
        g.setColor(colorThemes[5][colorIndex]);
        g.drawLine(i+4, j+2, i+k-4, j+2); g.drawLine(i+2, j+4, i+2, j+l-4);
        drawText(g, menuTable[selected ], i+2, j+0+(l-lineHeight)/2, k-2-2, l-0-0, 0, Graphics.VCENTER|Graphics.HCENTER);
    }
    
    public static void paintArrow( Graphics g, int i, int j, int k)
    {
        g.setClip(0,0,128,160);
        // k 0 is the upper arrow and 1 the lower. The highlight shows for one frame per scroll
        // event, because its flag is cleared right after drawing.
        if ( ( k == 0 ) ? buttonDown : boardFull )
        {
            // BOTTOM|RIGHT anchoring at (i+w, j+h) puts the image's top-left corner at (i, j).
            g.drawImage( arrowHighlights[k], i + frameImages[k].getWidth(), j + frameImages[k].getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
            if ( k == 0 )
            {
                buttonDown = false;
            }
            else
            {
                boardFull = false;
            }
        }
        else
        {
            g.drawImage( frameImages[k], i + frameImages[k].getWidth(), j + frameImages[k].getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
        }
    }
    // Advances the carousel offset until no empty slot lies within the visible range
    public static void findNextSlot()
    {
        // Starting at -1 means the first pass tests offset 0. Each pass checks fewer steps, so the
        // loop stops by offset bufferLen-1 at the latest.
        carouselIndex = -1;
        boolean flag1;
        do
        {
            ++carouselIndex;
            int l = selectedAction;
            flag1 = false;
            for ( int i = 0; i < bufferLen - carouselIndex - 1; ++i )
            {
                l = nextItem(l);
                if ( menuTable[l] == -1 )
                {
                    flag1 = true;
                    break;
                }
            }
        }
        while ( flag1 );
    }
    
    public static void resetSlots()
    {
        // bufferLen is compared with the choice count only after the first layoutItems(123, 0)
        // call.
        loadEffectImages();
        bonusMode = false;
        layoutItems(123, 0);
        if ( bufferLen < menuItemCount() )
        { 
            // With more choices than slots, the menu becomes a carousel that starts at offset 0
            // and is laid out again.
            bonusMode = true;
            carouselIndex = 0;
            layoutItems(123, 0);
        }
        else
        {
            bonusMode = false;
            findNextSlot();
        }
        refreshHud();
    }
    
    
    public static void paintMenu(Graphics g)
    {    
        
        int i = 0 ; 
        // The y argument reduces to frame-image height divided by 4; for example, an 8-pixel frame
        // gives 2.
        paintIconSlot(g, 0+2, Math.max(0, ((160-((actionTable2[current]!=-1 )? (lineHeight*2+2+2) : 30)-(160-((actionTable2[current]!=-1 )? (lineHeight*2+2+2) : 30))+frameImages[0].getHeight()/2)/2) ), 128-4, 0+lineHeight*2+2+2 );
        
        int i1 = (actionTable2[current] != -1 ) ? i + 0 + (lineHeight * 2) + 2 + 2 : i + 30;
        // The 160 terms cancel, so top is frameHeight/2/2. With lineHeight 12 and an 8-pixel
        // frame: i1=28, top=2, j1=26 and l1=34.
        int top = Math.max(0, (160 - i1 - (160 - i1) + frameImages[0].getHeight()/2)/2);
        int j1 = 160 - top - (160 - i1) + frameImages[0].getHeight() - frameImages[0].getHeight() + 0;      
        if ( bonusMode )
        {
            int k1 = (128-(frameImages[0].getWidth() ))/2;
            paintArrow(g, k1+0, j1, 0);
        }
        int l1 = 160 - top - (160 - i1) + frameImages[0].getHeight() ;
        // Rows are drawn from y l1, in reverse order in carousel mode, and the returned y places
        // the lower arrow.
        l1 = !bonusMode ? drawRow(g, l1 ) : drawRowReversed(g, l1);        
        if ( bonusMode )
        { 
            int i2 = (128-(frameImages[0].getWidth() ))/2;
            paintArrow(g, i2+0, l1 - 0 , 1);
        }
        // The corners are painted last, so they sit on top of everything else.
        paintCorners(g);
    }

    /** Draws the visible rows from the first row of the page downward, centred vertically; returns the y below them. */
    public static int drawRow(Graphics g, int panelX) {
        // Usable height is 160 minus the header minus two frame image heights; half the space it
        // leaves over cellY is the top padding. With lineHeight 10, a non-(-1) action (header 24)
        // and frame height 8, that is 120; with cellY 90 the rows start 15 below panelX.
        int rowY = panelX + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - cellY) / 2;
        int j = cursorIndex;
        for (int i = 0; i < bufferLen; i++) {
            cellX = (lineCount(menuTable[j], 119) * lineHeight + 0 + 0);
            // The clip is reset before each row so every slot starts from the same region even if
            // the previous slot narrowed it.
            g.setClip(0, 0, 128, 150);
            paintSlot(g, 2, rowY + 0, 123, cellX, j);
            rowY += (cellX + 0 + 0);
            j = nextItem(j);
        }

        // Adds the same padding again, so the returned y also includes the empty band below the
        // rows and callers can place content after it.
        return rowY + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - cellY) / 2;
    }

    /** Counts how many rows of the given width fit on the page and stores their total height in {@link #cellY}. */
    public static void layoutItems(int limit, int step) {
        // The wrapping list measures from the focused row; the plain list measures from the first
        // row of the page.
        int[] k = {bonusMode ? selectedAction : cursorIndex};
        int h = 0;
        bufferLen = 0;
        cellX = 0;
        // An entry of -1 ends the page's rows; the loop can also stop earlier when the next row
        // would overflow.
        while (menuTable[k[0]] != -1) {

            cellX = 0 + (lineCount(menuTable[k[0]], limit - 2 - 2) * lineHeight + 0 + 0);
            // Each row costs its text height plus step. With 120 usable pixels, 20-pixel rows and
            // step 10, rows end at 30, 60, 90 and 120; 120 still fits, a fifth row would reach
            // 150, so bufferLen is 4.
            if (h + (cellX + 0 + 0) + step > 160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() + 0) {
                break;
            }
            h += (cellX + 0 + 0 + step);
            bufferLen++;

            // In wrapping mode carouselIndex 0 counts rows forward from the focused row, and any
            // other value counts backward. That lets a caller fit the focused row at the top or at
            // the bottom of the page.
            if (bonusMode) {
                if (carouselIndex == 0) {
                    k[0] = nextItemWrap(k[0]);
                } else {
                    k[0] = prevItemWrap(k[0]);
                }
            } else {
                k[0] = nextItem(k[0]);
            }

        }
        // cellY includes step for each counted row, and cellX is left holding the height of the
        // last row measured.
        cellY = h;
    }

    /** Draws the visible rows of the wrapping list, starting carouselIndex rows above the focused one; returns the y below them. */
    public static int drawRowReversed(Graphics g, int panelX) {
        int rowY = panelX + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - cellY) / 2;

        int k = selectedAction;
        // Stepping back carouselIndex rows puts the focused row at position carouselIndex among
        // the drawn rows.
        for (int i = 0; i < carouselIndex; i++) {
            k = prevItemWrap(k);
        }
        for (int i = 0; i < bufferLen; i++) {

            cellX = (lineCount(menuTable[k], 119) * lineHeight + 0 + 0);
            g.setClip(0, 0, 128, 150);
            paintSlot(g, 2, rowY + 0, 123, cellX, k);
            rowY += (cellX + 0 + 0);
            k = nextItemWrap(k);
        }

        return rowY + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - cellY) / 2;
    }

    /** Key handling for the scrolling text page. */
    public static void handleKeys() {
        for (int i = 0; i < eventCount; i++) {
            switch (eventCodes[i]) {
                case 1024:
                case 6176: {
                    // Codes 1024 and 6176 share this path. Returning right after the action skips
                    // the rest of this frame's events, since the action may have changed the page.
                    if (isBackAllowed()) {
                        // With bit 13 of flags2 set, a focused row whose entry is 30 starts action
                        // 64 instead of the row's normal action.
                        if ((flags2 & 8192) >> 13 == 1) {
                            if (menuTable[selectedAction] == 30) {

                                startAction(64, (short) 0, 0L, true);
                                return;
                            }
                        }
                        selectItem();
                        return;
                    }
                    break;
                }
                case 32768: {

                    if (hasHistory()) {
                        goBack();
                    }

                    break;
                }
                case 35651588: {

                    selectPrevious(true);
                    refreshHud();
                    // Only true when carouselIndex is already 0. The wrapping list then keeps the
                    // focused row at the top and relays out forward from it, while the plain list
                    // moves the highlight to the last visible row.
                    if (carouselIndex - 1 < 0) {
                        if (bonusMode) {
                            layoutItems(123, 0);

                        } else {
                            carouselIndex = bufferLen - 1;
                        }
                    } else {
                        carouselIndex--;
                    }

                    buttonDown = true;
                    break;
                }
                case 71303424: {

                    selectNext(true);
                    refreshHud();
                    carouselIndex++;
                    // On overflow, the wrapping list relays out with carouselIndex non-zero, which
                    // counts backward from the new focused row. Setting carouselIndex to bufferLen
                    // - 1 then pins that row to the bottom; the plain list returns to the top row.
                    if (carouselIndex >= bufferLen) {
                        if (bonusMode) {
                            layoutItems(123, 0);
                            carouselIndex = bufferLen - 1;
                        } else {
                            carouselIndex = 0;
                        }
                    }

                    boardFull = true;
                    break;
                }

                default: {
                    break;
                }
            }
        }
        // Makes |arrowOffset| a triangle wave between 0 and half the arrow width. With half width
        // 3: 0, 1, 2, 3, then -2, -1, 0, 1, and so on, so the drawn offset runs 3, 2, 1, 0, 1, 2,
        // 3.
        arrowOffset = ((arrowOffset > 0 ? arrowOffset : -arrowOffset) < (arrowFrames[0].getWidth() / 2) ? (arrowOffset + 1) : (arrowOffset > 0 ? (-arrowOffset + 1) : (-arrowOffset - 1)));
    }

    /** Prepares a selection page: row height, focused row and, on colour pages, the saved colour. */
    public static void confirmSelection() {
        computeMaxLines(119);
        // The row box height drawCardPanel lays out around comes from delay lines of text.
        cellX = maxLineCount * lineHeight;
        if (menuLevels[current] == 0) {
            // Bit 1 of flags2 decides whether the first row or the second row of the page gets the
            // initial focus.
            selectedAction = ((flags2 & 2) >> 1) == 1 ? cursorIndex : cursorIndex + 1;
        }
        if (menuLevels[current] == 5) {
            // The current colour is kept in fadeLevel2 so that the back key in handleInput can
            // undo any colour previewed while moving.
            fadeLevel2 = colorIndex;
            selectedAction = cursorIndex + colorIndex;
            requestStop();
        }
        loadEffectImages();
        refreshHud();
    }

    /** Draws a colour preview tile with bevelled bars and a 12-pixel grid. */
    public static void drawFrame(Graphics g, int width, int height, int x, int y) {
        // Palette rows 12 to 17 give the tile body, bars and grid line colours for the selected
        // colour row.
        g.setColor(colorThemes[12][colorIndex]);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
        g.setColor(colorThemes[14][colorIndex]);
        g.fillRect(x + 1, y + 1, 4, height);
        g.setColor(colorThemes[15][colorIndex]);
        g.fillRect(x + 1 + 4, y + 1 + 4, 3, height - 4);
        g.setColor(colorThemes[17][colorIndex]);
        g.fillRect(x + 1, y + height - 4 + 1, width, 3);
        g.setColor(colorThemes[16][colorIndex]);
        g.fillRect(x + 1, y + height - 4 - 4 + 1, width - 4, 4);
        // corner cells
        g.setColor(16606975);
        // Cells are 11 pixels inside a 12-pixel pitch, leaving one pixel for the grid line between
        // them; the top-right corner gets no corner cell.
        g.fillRect(x + 1, y + 1, 11, 11);
        g.fillRect(x + 1, y + 1 + height - 12, 11, 11);
        g.fillRect(x + 1 + width - 12, y + 1 + height - 12, 11, 11);
        // diagonal cells
        g.setColor(16755726);
        // Runs from 1 to width / 12 - 2, so the diagonal skips both corner cells. A 48-wide tile
        // has 4 cells and fills diagonal cells 1 and 2.
        for (int k = 1; k < width / 12 - 1; k++) {
            g.fillRect(x + 1 + 12 * k, y + 1 + 12 * k, 11, 11);
        }
        g.setColor(colorThemes[13][colorIndex]);
        // Both loops use width / 12 and draw only top and left edges of each cell, so the grid is
        // square only when callers pass equal width and height, as drawCardPanel does.
        for (int j = 0; j < width / 12; j++) {
            for (int i = 0; i < width / 12; i++) {
                g.drawLine(x + j * 12 + 1, y + i * 12, x + (j + 1) * 12 - 1, y + i * 12);    // top
                g.drawLine(x + j * 12, y + i * 12 + 1, x + j * 12, y + (i + 1) * 12 - 1);    // left
            }
        }
        int i = height + y;
        // The cell loops never draw the bottom and right edges, so these two loops close the grid.
        for (int k = 0; k < height / 12; k++) {        // bottom edge
            g.drawLine(x + k * 12 + 1, i, x + (k + 1) * 12 - 1, i);
        }
        int j = width + x;
        for (int k = 0; k < width / 12; k++) {        // right edge
            g.drawLine(j, y + k * 12 + 1, j, y + (k + 1) * 12 - 1);
        }
    }

    /** Draws a selection page: title, picture or colour tile of the focused row, and the row itself. */
    public static void drawCardPanel(Graphics g) {
        int w = 0;
        // The inner subtraction cancels, so the header's top is the frame height divided by 4
        // (integer division), and its height matches the non-(-1) header size.
        paintIconSlot(g, 2, Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
        Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2);
        // Simplifies to header height + frame height - frame height / 4. With header 24 and frame
        // height 8 that is 24 + 8 - 2 = 30, the first y below the header.
        int bot = 160 - Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight();

        g.setClip(0, 0, 128, 150);
        g.setColor(paused ? colorThemes[1][colorIndex] : colorThemes[0][colorIndex]);
        // The 38x38 box and the row button below it are centred together in the usable height.
        // With 120 usable pixels and cellX 20, the padding is (120 - 38 - 28) / 2 = 27, the box
        // starts at bot + 27 and the button at bot + 94.
        g.fillRect(45, bot + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2, 38, 38);
        switch (menuLevels[current]) {
            case 0:
                if (itemImages != null) {
                    // Pictures are indexed by the focused row's offset from the page's first row,
                    // and each is centred in the 38-pixel box.
                    g.drawImage(itemImages[selectedAction - cursorIndex], 45 + (38 - itemImages[0].getWidth()) / 2, bot + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2 + (38 - itemImages[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 5: {
                // The 48-pixel tile starts 5 pixels left of and above the 38-pixel box, so it
                // surrounds the box.
                int cw = 48, ch = 48, cx0 = 45 - 5, cy1 = bot + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2 - 5;
                // shrink the tile when it would reach the row below
                if (cy1 + cw > bot + (38 + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2 + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2) + 2) {
                    // With padding p, the tile bottom is bot + p + 43 and the button top is bot +
                    // 2p + 40, so shrinking happens only when p is below 3. It then drops one
                    // 12-pixel cell and shifts 6 pixels right to stay centred.
                    cw = cw - 12;
                    ch = ch - 12;
                }
                drawFrame(g, cw, ch, cx0 + (48 - cw) / 2, cy1);
                break;
            }
            default:
                break;
        }
        paintButton(g, 14, bot + (38 + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2 + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2) + 2, 100, cellX + 4, selectedAction);

        paintCorners(g);
    }

    /** Key handling for a selection page. */
    public static void handleInput() {
        for (int i = 0; i < eventCount; i++) {
            switch (eventCodes[i]) {
                case 1024:
                case 6176: {
                    if (isBackAllowed()) {

                        // The page kind and page index are captured first, because handleAction
                        // may switch to another page and change `current`.
                        short interpre2 = menuLevels[current];
                        int mode2temp = current;
                        selectItem();
                        if (interpre2 == 0) {
                            // A kind-0 page whose action leads to page 19 returns straight to the
                            // previous page instead.
                            if (current == 19) {
                                goBack();
                            }
                            if (!paused) {
                                if (((flags2 & 2) >> 1) == 1) {
                                    if (mode2temp != 0) {
                                        // Not attempted when the action was taken from page 0.
                                        tryLaunch("a0.mid");
                                    }
                                } else {
                                    requestStop();
                                }
                            }
                        }
                    }

                    break;
                }
                case 32768: {

                    if (hasHistory()) {
                        if (menuLevels[current] == 5) {
                            // Leaving a colour page without confirming brings back the colour
                            // saved by confirmSelection.
                            colorIndex = fadeLevel2;
                        }
                        goBack();
                    }
                    break;
                }
                case 8912912: {

                    selectPrevious(true);
                    if (menuLevels[current] == 5) {
                        // Keeps the live preview in step with the focus: the colour index is the
                        // focused row's offset from the page's first row.
                        colorIndex = (short) (selectedAction - cursorIndex);
                    }
                    refreshHud();
                    break;
                }
                case 17825856: {

                    selectNext(true);
                    if (menuLevels[current] == 5) {
                        colorIndex = (short) (selectedAction - cursorIndex);
                    }
                    refreshHud();
                    break;
                }

                default: {
                    break;
                }

            }

        }
        arrowOffset = ((arrowOffset > 0 ? arrowOffset : -arrowOffset) < (arrowFrames[0].getWidth() / 2) ? (arrowOffset + 1) : (arrowOffset > 0 ? (-arrowOffset + 1) : (-arrowOffset - 1)));
    }

    /** Hands the rows of the current page to the text list. */
    public static void openPageList() {
        // Copies countChoices() consecutive entries starting at the page's first row.
        int[] k = new int[menuItemCount()];
        for (int i = 0; i < k.length; i++) {
            k[i] = menuTable[cursorIndex + i];
        }

        if (disabled) {
            setList(k, 108, 140, 1);
            // Clearing the count ends the key loop of the current frame, so the events already
            // queued are not handled by the newly opened list.
            eventCount = 0;
        } else {
            // The list height is the usable height rounded down to whole text lines. With 120
            // usable pixels and lineHeight 11, it is 10 * 11 = 110.
            setList(k, 107, ((160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight()) / lineHeight) * lineHeight, 1);
        }

        loadEffectImages();
        refreshHud();
    }

    /** Draws the text list page. */
    public static void drawTitle(Graphics g) {
        int w = 0;
        paintIconSlot(g, 2, Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
        Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2);
        int bot = 160 - Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight();

        if (disabled) {
            // As a popup the list is drawn at a fixed position near the top-left corner; otherwise
            // it sits just below the header.
            paintList(g, 2 + 8, 5 + 5);
        } else {
            paintList(g, 2 + 8, bot);
        }
        paintCorners(g);

    }

    /** Key handling for the text list page; any other key closes it when it is shown as a popup. */
    public static void onTick(long tick) {
        for (int i = 0; i < eventCount; i++) {
            switch (eventCodes[i]) {
                case 1024:
                case 6176: {
                    if (disabled) {
                        // In a popup both confirm and back close it and resume the game (as the in-game
                        // menu's resume does) and stop processing further events.
                        performAction(0);
                        return;
                    }
                    if (isBackAllowed()) {
                        selectItem();
                    }

                    break;
                }
                case 32768: {
                    // When the page's first entry is 102, the back key is ignored and the
                    // remaining events of the frame are dropped.
                    if (menuTable[cursorIndex] == 102) {
                        return;
                    }
                    if (disabled) {
                        performAction(0);
                        return;
                    }
                    if (hasHistory()) {
                        goBack();
                    }
                    break;
                }

                default: {
                    if (disabled) {
                        // The two codes excluded here are the same scroll codes handleKeys uses,
                        // so a popup closes on any key except scrolling.
                        if ((eventCodes[i] != 35651588) && (eventCodes[i] != 71303424)) {
                            performAction(0);
                            return;
                        }
                    }

                    // Called once for every event that matched no case, including the scroll keys.
                    scrollByKeys();
                    break;
                }
            }
        }
    }

    /** Lays out the settings page and builds its time and number texts. */
    public static void updateClock() {
        loadEffectImages();
        bonusMode = false;
        // The step of one line reserves room for the value line drawn under each row.
        layoutItems(100, 0 + 0 + 0 + lineHeight + 0 + 0);
        // If not every row fits, the page switches to the wrapping list and measures again from
        // the focused row.
        if (bufferLen < menuItemCount()) {
            bonusMode = true;
            layoutItems(100, 0 + 0 + 0 + lineHeight + 0 + 0);
        } else {
            bonusMode = false;
        }
        refreshScores();
        // Bits 8 to 12 of flags2 hold the value in fives: a field of 6 gives 30.
        hiScore = (((flags2 & 7936) >> 8) * 5);
        coins = alarmMode;
        secondsSetting = alarmSpeed;
        // minutes:seconds with two-digit seconds
        clockText = "" + (coins) + ":" + ((secondsSetting) / 10) + ((secondsSetting) % 10);
        countText = "" + hiScore;
        refreshHud();

    }

    /** Draws the settings page, with scroll arrows above and below when the list wraps. */
    public static void drawScreen(Graphics g) {
        int w = 0, x = 0;
        paintIconSlot(g, 2, Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
        if (actionTable2[current] != -1) {
            Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2);
        }

        if (bonusMode) {
            x = (128 - frameImages[0].getWidth()) / 2;
            // The top arrow sits 5 pixels plus one frame height above the list start, centred
            // horizontally on the frame image width.
            w = 160 - Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() - 5 - frameImages[0].getHeight();
            int fw = frameImages[0].getWidth(), fh = frameImages[0].getHeight();
            paintArrow(g, x, w, 0);
        }
        // The rows start 5 pixels above the first y below the header, matching the extra 5 pixels
        // of usable height in drawEntries.
        int amp = 160 - Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() - 5;
        int gap = bonusMode ? drawEntriesReversed(g, amp) : drawEntries(g, amp);

        if (bonusMode) {
            x = (128 - frameImages[0].getWidth()) / 2;
            w = gap;
            int fw = frameImages[0].getWidth(), fh = frameImages[0].getHeight();
            // The bottom arrow is placed at the y returned by the row drawing, just below the last
            // gap.
            paintArrow(g, x, w, 1);
        }
        paintCorners(g);
    }

    /** Draws each visible row with its value line below, spacing the rows evenly; returns the y below them. */
    public static int drawEntries(Graphics g, int rowY) {
        int amp = rowY;
        int j = cursorIndex;
        // The leftover height is split into bufferLen + 1 equal gaps: one above the first row, one
        // between each pair and one below the last. With 120 usable pixels, cellY 80 and 3 rows,
        // each gap is (125 - 80) / 4 = 11.
        int gapStep = amp + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() + 5 - cellY) / (bufferLen + 1);

        do {
            int w = (lineCount(menuTable[j], 96) * lineHeight + 0 + 0);
            cellX = w;

            {
                g.setClip(0, 0, 128, 150);
                paintSlot(g, 14, gapStep + 0, 100, w + 0, j);
                // The value line is drawn directly under the row's text, and each row then
                // advances by its text height plus one line plus a gap.
                drawEntry(g, 14, gapStep + (w + 0), 100, j);
            }
            gapStep = gapStep + (w + 0) + (0 + 0 + lineHeight + 0 + 0) + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() + 5 - cellY) / (bufferLen + 1);

        } while ((j = nextItem(j)) - cursorIndex < bufferLen);

        return gapStep;
    }

    /** Draws the value line of row {@code i} (time or number), with arrows when that row is focused and can still change. */
    public static void drawEntry(Graphics g, int modeIn, int y, int w, int i) {
        g.setClip(0, 0, 128, 160);
        // The value line is highlighted only for the focused row, using the same width as the row
        // slot.
        if (i == selectedAction) {
            g.setColor(colorThemes[2][colorIndex]);
            g.fillRect(modeIn, y, w, lineHeight + 0 + 0);
        }
        switch (menuTable[i]) {

            case 43: {
                if (menuTable[selectedAction] == 43) {
                    // Arrows appear only on the focused row of this kind. The right arrow shows
                    // while the total time is under 180 seconds, so 2:55 (175) still shows it and
                    // 3:00 hides it; the left arrow shows above 25 seconds.
                    if (coins * 60 + secondsSetting < 180) {
                        g.drawImage(arrowFrames[1], (modeIn + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    if (coins * 60 + secondsSetting > 25) {
                        g.drawImage(arrowFrames[0], (modeIn - arrowFrames[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawStringAt(g, clockText, modeIn + w / 2, y, 1);
                break;
            }
            case 44: {
                if (menuTable[selectedAction] == 44) {
                    // The right arrow is hidden exactly at 60 and the left arrow exactly at 15,
                    // matching the ends of the range this value steps through.
                    if (hiScore != 60) {
                        g.drawImage(arrowFrames[1], (modeIn + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    if (hiScore != 15) {
                        g.drawImage(arrowFrames[0], (modeIn - arrowFrames[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawStringAt(g, countText, modeIn + w / 2, y, 1);
                break;
            }
            default: {
                // Rows of any other kind get no value line text, though the highlight above may
                // already have been drawn.
                return;
            }
        }

    }

    /** Wrapping-list counterpart of {@link #drawEntries(Graphics, int)}. */
    public static int drawEntriesReversed(Graphics g, int rowY) {
        int amp = rowY;
        // Uses the same gap formula as drawEntries, so the wrapping list has the same spacing.
        int gapStep = amp + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() + 5 - cellY) / (bufferLen + 1);

        int k = selectedAction;
        // Starting carouselIndex rows before the focused row keeps the focused row where
        // handleKeys placed it among the visible rows.
        for (int i = 0; i < carouselIndex; i++) {
            k = prevItemWrap(k);
        }
        for (int i = 0; i < bufferLen; i++) {
            int w = (lineCount(menuTable[k], 96) * lineHeight + 0 + 0);
            cellX = w;
            {
                paintSlot(g, 14, gapStep + 0, 100, w + 0, k);
                drawEntry(g, 14, gapStep + (w + 0), 100, k);
            }
            gapStep = gapStep + (w + 0) + (0 + 0 + lineHeight + 0 + 0) + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() + 5
                    - cellY) / (bufferLen + 1);
            k = nextItemWrap(k);
        }
        return gapStep;
    }

	/**
	 * Edits the setting chosen by actionTable[selectedAction]. Action 44 steps countSetting by 5
	 * within 15..60 and rebuilds countText. Action 43 steps the clock by 5 seconds and keeps the
	 * total between 25 and 180 seconds when it starts on a multiple of 5.
	 */
	public static void adjustSettings() {
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 17825856:
				if (menuTable[selectedAction] == 44) {
					if (hiScore < 60) {
						hiScore += 5;
						countText = "" + hiScore;
					}
				} else if (menuTable[selectedAction] == 43
						&& ((coins * 60) + secondsSetting) < 180) {
					// Minutes are recomputed from the total before the seconds wrap. From 2:55,
					// seconds become 60, minutes (120+60)/60 = 3, seconds 60%60 = 0, giving
					// "3:00".
					secondsSetting += 5;
					coins = ((coins * 60) + secondsSetting) / 60;
					secondsSetting %= 60;
					// Seconds are written as a tens digit and a units digit, so 5 seconds shows as
					// "05".
					clockText = "" + coins + ":" + (secondsSetting / 10)
							+ (secondsSetting % 10);
				}
				break;
			case 8912912:
				if (menuTable[selectedAction] == 44) {
					if (hiScore > 15) {
						hiScore -= 5;
						countText = "" + hiScore;
					}
				} else if (menuTable[selectedAction] == 43
						&& ((coins * 60) + secondsSetting) > 25) {
					secondsSetting -= 5;
					coins = ((coins * 60) + secondsSetting) / 60;
					// From 3:00, seconds become -5 and minutes (180-5)/60 = 2. The negative
					// seconds are then mapped to 60-5 = 55, giving "2:55".
					secondsSetting = secondsSetting >= 0 ? secondsSetting % 60
							: 60 + secondsSetting;
					clockText = "" + coins + ":" + (secondsSetting / 10)
							+ (secondsSetting % 10);
				}
				break;
			case 35651588:
				selectPrevious(true);
				refreshHud();
				// Moving back from index 0 wraps to the last item, except in bonusMode, where the
				// view scrolls instead and the index stays at 0.
				if (carouselIndex - 1 < 0) {
					if (bonusMode) {
						layoutItems(100, lineHeight);
					} else {
						carouselIndex = bufferLen - 1;
					}
				} else {
					carouselIndex = carouselIndex - 1;
				}
				buttonDown = true;
				break;
			case 71303424:
				selectNext(true);
				refreshHud();
				// Moving past the last item wraps to 0, except in bonusMode, where the view
				// scrolls and the index stays clamped to the last item.
				if (carouselIndex + 1 >= bufferLen) {
					if (bonusMode) {
						layoutItems(100, lineHeight);
						carouselIndex = bufferLen - 1;
					} else {
						carouselIndex = 0;
					}
				} else {
					carouselIndex = carouselIndex + 1;
				}
				boardFull = true;
				break;
			case 1024:
			case 6176:
				if (isBackAllowed()) {
					// Clears the field's bits before adding the new values. Count 30 stores 30/5 =
					// 6 in bits 8-12. A clock of 1:30 stores 90/5 = 18 in bits 2-7. The maximums
					// 60/5 = 12 and 180/5 = 36 fit their 5 and 6 bits.
					flags2 = (short) ((flags2 & ~0x1f00) + ((hiScore / 5) << 8));
					threshold = (byte) hiScore;
					alarmMode = (byte) coins;
					alarmSpeed = (byte) secondsSetting;
					flags2 = (short) ((flags2 & ~0xfc) + (((alarmMode * 60) + alarmSpeed) / 5 << 2));
					selectItem();
					// Returning here skips the remaining events of this tick and the arrow
					// animation step below.
					return;
				}
				break;
			case 32768:
				if (hasHistory()) {
					goBack();
				}
				break;
			default:
				break;
			}
		}
		// Steps arrowOffset up by one each tick until its magnitude reaches half the arrow frame
		// width, then flips it to the other side. With width 8 the sequence runs -3, -2, ..., 4,
		// then -4+1 = -3 again.
		arrowOffset = (arrowOffset > 0 ? arrowOffset : -arrowOffset) < (arrowFrames[0]
				.getWidth() / 2) ? arrowOffset + 1
				: (arrowOffset > 0 ? -arrowOffset + 1 : -arrowOffset - 1);
	}

	/**
	 * Skips everything while drawEnabled is false. Paused shows a full-screen panel and disabled
	 * an inset one, in place of the background, before the content for menuLevels[current] is
	 * drawn.
	 */
	public static void drawScene(Graphics g) {
		if (!menuRestored)
			return;
		if (paused || disabled) {
			if (paused)
				drawPanel(g, 0, 0, 128, 160);
			else
				drawPanel(g, 5, 5, 118, 150);
		} else {
			paintBackground(g);
			switch (menuLevels[current]) {
			case 1:
			case 5:
				break;
			}
		}
		switch (menuLevels[current]) {
		case 1:
			paintControls(g);
			if (busyFlag)
				drawTransition(g);
			break;
		case 4:
			drawTitle(g);
			break;
		case 3:
			drawScreen(g);
			break;
		case 2:
			paintMenu(g);
			break;
		default:
			drawCardPanel(g);
			break;
		}
	}

	/**
	 * drawEnabled stays false while the handler for c runs, so drawScene and updateScene return
	 * early if called in that time. Only case 1 turns it back on before its handler, and every
	 * path ends with it true.
	 */
	public static void showScreen(int c) {
		menuRestored = false;
		switch (c) {
		case 1:
			menuRestored = true;
			enterScreen();
			break;
		case 2:
			resetSlots();
			break;
		case 3:
			updateClock();
			break;
		case 4:
			openPageList();
			break;
		default:
			confirmSelection();
			break;
		}
		menuRestored = true;
	}

	/**
	 * Always returns false.
	 */
	public static boolean isPaused() {
		return false;
	}

	/**
	 * Per-tick counterpart of drawScene, keyed on the same menuLevels[current]. Level 3 is where
	 * adjustSettings runs.
	 */
	public static void updateScene(long dt) {
		if (!menuRestored)
			return;
		switch (menuLevels[current]) {
		case 1:
			if (busyFlag)
				updateTransition(dt);
			else
				animateTick();
			break;
		case 2:
			handleKeys();
			break;
		case 3:
			adjustSettings();
			break;
		case 4:
			onTick(dt);
			break;
		default:
			handleInput();
			break;
		}
	}

	/**
	 * Chooses an icon set from which actions are available. With both a move and nav history, it
	 * picks 1 if the cursor's action is 102, else 0. A move alone gives 1, history alone gives 2,
	 * and neither gives 10.
	 */
	public static void refreshHud() {
		int k = -1;
		if (isBackAllowed() && hasHistory())
			k = menuTable[cursorIndex] == 102 ? 1 : 0;
		else if (isBackAllowed())
			k = 1;
		else if (hasHistory())
			k = 2;
		else if (!isBackAllowed() && !hasHistory())
			k = 10;
		else
			return;
		setIconSet(k);
	}

	/**
	 * Unknown ids, and id 15 outside dialog 9, return an empty string rather than null.
	 */
	public static String getLabel(int labelId) {
		switch (labelId) {
		case 0:
			return "" + recordValue;
		case 1:
			return "" + scoreValue;
		case 2:
			return "2";
		case 3:
			return "8";
		case 4:
			return "4";
		case 5:
			return "6";
		case 6:
			return "5";
		case 7:
			return "0";
		case 8:
			return getString(84);
		case 9:
			// The String constructor decodes the first wordLength bytes of wordBuffer with the
			// platform default encoding.
			String s = new String(wordBuffer, 0, wordLength).toUpperCase();
			// upper-case the accented letters toUpperCase() may leave untouched
			for (int i = 0; i < s.length(); i++) {
				// replace changes every occurrence at once, so later checks for the same letter
				// find none left.
				if (s.charAt(i) == '\u00e4')
					s = s.replace('\u00e4', '\u00c4');
				else if (s.charAt(i) == '\u00f6')
					s = s.replace('\u00f6', '\u00d6');
				else if (s.charAt(i) == '\u00fc')
					s = s.replace('\u00fc', '\u00dc');
				else if (s.charAt(i) == '\u00f1')
					s = s.replace('\u00f1', '\u00d1');
			}
			return s;
		case 12:
			return getString(10 + activeItem);
		case 13:
			return "*";
		case 14:
			return "0.5.1";
		case 15:
			if (dialogCode == 9)
				return "" + threshold;
			return "";
		default:
			break;
		}
		return "";
	}

	/**
	 * When dirty is set, this tick skips the state machine, though the overlay still updates
	 * first. Codes with no case fall back to 0, which restarts loading.
	 */
	private static final void updateStage(long dt) {
		if (actionPending)
			updateTimers(dt);
		if (dirty)
			return;
		switch (dialogCode) {
		default:
			dialogCode = 0;
			break;
		case 0:
			// The code advances before the loading calls, so the next tick moves on without
			// reloading.
			dialogCode = 1;
			resetFont();
			setFontPage(0);
			initTexts();
			loadIndex();
			loadPack(0);
			System.gc();
			break;
		case 2:
			timedTransition(dt, 3);
			break;
		case 4:
			timedTransition(dt, 6);
			break;
		case 6:
			initMenu();
			openMenu(1);
			dialogCode = 7;
			break;
		case 9:
			if (inGame && !paused && !disabled) {
				updateFrame();
				updateEncounter(dt);
			} else {
				updateFrame();
				updateIdle();
				update(dt);
				updateState();
			}
			break;
		case 7:
			clearFlagBit();
			updateScene(dt);
			break;
		case 13:
			saveState(3);
			MainMidlet.quit();
			break;
		case 1: {
			loadImage("/v.png", 2);
			break;
		}
		case 12: {
			// Saves here and again in case 13 on the next tick, which then exits.
			requestStop();
			saveState(3);
			dialogCode = 13;
			break;
		}
		case 3: {
			loadImage("/d.png", 4);
			break;
		}
		}
	}

	/**
	 * Sets dialogCode 13, so the next updateStage pass saves and calls GameMidlet.exitApp.
	 */
	public static final void startGame() {
		dialogCode = 13;
		releaseAssets();
	}

	public static final void restartLevel() {
		requestStop();
	}

	public static final void resetAndStart() {
		resetPending();
		resetFrameTimer();

		menuRestored = true;
	}

	/**
	 * Below dialog 4 it resumes the game and draws nothing. Otherwise text block 9 is centred on
	 * y=80: with 3 lines at lineHeight 12 it spans 80-18 = 62 to 98.
	 */
	private static final void drawResults(Graphics g) {
		requestStop();
		if (dialogCode < 4) {
			resume();
			return;
		}
		g.setClip(0, 0, 128, 160);
		drawPanel(g, 0, 0, 128, 160);
		drawText(g, 9, 5, 80 - lineCount(9, 118) * (lineHeight >> 1), 118,
				80 + lineCount(9, 118) * (lineHeight >> 1), 0, 3);
		g.setClip(0, 0, 128, 160);
	}

	private static final void drawCurrentScene(Graphics g) {
		if ((runState & 0x3) == 3)
			return;
		if (!menuRestored)
			return;

		switch (dialogCode) {
		default:
			break;
		case 2:
		case 4:
			paintFade(g);
			break;
		case 7:
			drawScene(g);
			break;
		case 9:
			if (blinking) {
				paintScene(g);
				// Toggling a true flag clears it, so the extra paint happens for one frame only.
				blinking = !blinking;
			}
			if (!paused && !disabled) {
				paintScene(g);
				drawBoard(g);
				paintBoard(g);
			}
			if (!paused && !disabled) {
				drawSlots(g);
			}

			if (busyFlag) {
				drawTransition(g);
			} else if (paused || disabled) {
				drawScene(g);
			}
			if (inGame) {
				drawEncounter(g);
			}
			paintCorners(g);
			break;
		}

		if (actionPending) {
			paintPanel(g);
		}
		if (actionPending) {
			paintCorners(g);
		}
	}

	/**
	 * Does nothing while nextState is 23 or 24. A confirm event sends the encounter to step 25
	 * when the queued action is 148, else to step 3. The back event starts action 21 only during
	 * step 2.
	 */
	public static final void checkRetry() {
		if ((nextState == 24) || (nextState == 23))
			return;
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 1024:
			case 6176:
				levelId = actionQueue[0] == 148 ? 25 : 3;
				setIconSet(7);
				break;
			case 32768:
				if (levelId == 2)
					startAction(21, (short) 5, -1L, true);
				break;
			}
		}
	}

	/**
	 * Clears every flag bit at once, but only when bit 0 is set.
	 */
	public static final void clearFlagBit() {
		if ((flags3 & 0x1) == 1) {
			flags3 = 0;
		}
	}

	public static final void handleOverlayKeys() {
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 32768:
				if (!paused && !busyFlag) {
					if (iconState == 7 || iconState == 8) {
						setKeyMap(bonusTable);
						initScreen();
					}
				}
				break;
			// The overlay opens only when it is not already open, no fade is running, nextState is
			// not 19 and no encounter is active. Setting disabled first stops repeated events from
			// reopening it.
			case 262144:
				if (!disabled && !isPaused() && nextState != 19 && !inGame) {
					requestStop();
					disabled = true;
					releaseMenu();
					initMenu();
					loadPack(3);
					openMenu(25);
				}
				break;
			}
		}
	}

	/**
	 * Routes each event to one board action. Code 1 resets board flags only outside an encounter.
	 */
	public static final void processActions() {
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 1:
				if (inGame)
					break;
				resetBoardFlags();
				bonusFlag = 0;
				break;
			case 1024:
				advanceLevel();
				break;
			case 6176:
				toggleSelect();
				break;
			case 8912912:
				moveUp();
				break;
			case 17825856:
				moveDown();
				break;
			case 35651588:
				moveLeft();
				break;
			case 71303424:
				moveRight();
				break;
			default:
				continue;
			}
		}
	}

	/**
	 * resetEncounter runs first, so any earlier queue is dropped and packs 5-7 are unloaded. Then
	 * the encounter starts at step 0, which calls startLevel on the next tick.
	 */
	public static void beginEncounter(int move, boolean done) {
		resetEncounter();
		inGame = true;
		bossEnraged = false;
		menuX = 0;
		menuY = 0;
		actionQueue = new int[1];
		lastMove = move;
		finished = done;
		levelId = 0;

		setIconSet(3);
		hintLevel = 2;

		blinkOn = false;
		menuX = 3;
		bestScore3 = 3;
		boardHeight = 3;

		resetFrameTimer();
	}

	public static void resetEncounter() {
		actionQueue = null;
		inGame = false;
		unloadPack(5);
		unloadPack(6);
		unloadPack(7);
	}

	public static void updateEncounter(long dt) {
		int newState;
		// While a transition runs nothing else advances. On the tick it ends, the game pauses and
		// opens choice 18.
		if (busyFlag) {
			updateTransition(dt);
			if (!busyFlag) {
				paused = true;
				initMenu();
				openMenu(18);
				animStartTime = 0L;
			}
			return;
		}
		elapsed += dt;
		// blinkOn flips once more than 200 ms of dt has built up, and the count restarts from 0
		// rather than keeping the excess.
		if (elapsed > 200L) {
			elapsed = 0L;
			blinkOn = !blinkOn;
		}

		// Cases that reach the break hand newState to levelId below; cases that return leave
		// levelId unchanged.
		switch (levelId) {
		case 0:
			startLevel();
			return;
		case 1:
			animPhase = 1;
			if (animPhase == 1) {
				setIconSet(3);
				positionMenu(true);

				levelId = 2;
			}

			update(dt);
			return;
		case 2:
			scrollByKeys();
			updateTimer2(dt);
			checkRetry();
			return;
		case 3:
			if (stepScript(dt))
				return;
			return;
		case 4:
			slideToTarget(dt);
			return;
		case 5:
			advanceStage(dt);
			return;
		case 17:
		case 19:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			updateCursor();
			return;
		case 18:
			bestRow = 4;
			bestCol = 1;
			wordLength = 3;
			// Writes 64+32 plus the cell's low byte into the low byte of boardFlags, keeping the
			// high byte. The (byte) cast sign-extends, so a low byte of 0xff gives 96-1 = 95.
			board[5][1] = (short) ((board[5][1] & 0xff00) + (64 + (byte) (boardFlags[0][3] & 0xff) + 32));
			board[6][1] = (short) ((board[6][1] & 0xff00) + (64 + (byte) (boardFlags[0][4] & 0xff) + 32));
			// Resets each cell's low byte to 0xff and clears bits 8, 9 and 10-12.
			boardFlags[0][3] = (short) (boardFlags[0][3] & 0xff00 | 0xff);
			boardFlags[1][3] = 255;
			boardFlags[0][3] &= ~0x200;
			boardFlags[0][3] &= ~0x100;
			boardFlags[0][3] = (short) ((boardFlags[0][3] & ~0x1c00) + 0);
			boardFlags[0][4] = (short) (boardFlags[0][4] & 0xff00 | 0xff);
			boardFlags[1][4] = 255;
			boardFlags[0][4] &= ~0x200;
			boardFlags[0][4] &= ~0x100;
			boardFlags[0][4] = (short) ((boardFlags[0][4] & ~0x1c00) + 0);

			bestDir = 0;
			nextState = 7;
			newState = 31;

			break;
		case 25:
			update(dt);
			updateState();
			if (!isComplete() && animStartTime == 0L
					&& (board[3][3] & 0x1f) == 31) {
				newState = 3;
				break;
			}
			return;
		case 31:
			update(dt);
			updateState();
			if (actionQueue[0] == 147) {
				if (nextState == 0 && !isComplete()) {
					levelId = 18;
					return;
				}
				if (nextState == 17) {
					levelId = 4;
					return;
				}
				return;
			}
			if (actionQueue[0] == 148) {
				if (nextState == 0 && !isComplete()) {
					cursorCol = 6;
					cursorRow = 0;
					selectedSlot = 2;
					levelId = 19;
					return;
				}
				if (nextState == 8) {
					levelId = 4;
					return;
				}
				return;
			}
			if (!isComplete() && animStartTime == 0L) {
				newState = 4;
				break;
			}
			return;
		default:
			return;
		}

		levelId = newState;

	}

	public static void drawEncounter(Graphics g) {
		switch (levelId) {
		case 0:
			return;

		case 1:
			return;

		case 2:
			g.setClip(0, 0, 128, 160);
			paintList(g, menuX, menuY);

			break;
		}
	}

	/**
	 * Cells sit on a 12-pixel grid from (23, 20) and the 11x11 fill leaves a 1-pixel gap. Cell (6,
	 * 0), set for step 19, is at x=95, y=20. Nothing is drawn during the blink-on half or while
	 * any cursor field is -1.
	 */
	public static void drawTargetCell(Graphics g) {
		if (inGame) {
			if ((levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130))
					|| levelId == 15 || levelId == 17 || levelId == 19
					|| levelId == 26 || levelId == 27 || levelId == 28
					|| levelId == 29 || levelId == 30) {
				if (selectedSlot == -1 || cursorCol == -1 || cursorRow == -1)
					return;
				if (blinkOn) {

					return;
				}
				g.setColor(colorThemes[47][colorIndex]);
				g.fillRect(23 + (12 * cursorCol), 20 + (12 * cursorRow),
						11, 11);
			}
		}
	}

	/**
	 * The background is always filled, but during the blink-on half the glyph is left off. A glyph
	 * is drawn at (x+3, y+2), and ch of -1 means no glyph.
	 */
	public static void drawCell(Graphics g, int row, byte ch, int x, int y) {
		g.setColor(colorThemes[47][colorIndex]);
		g.fillRect(x, y, 12, 12);
		if (blinkOn) {

			return;
		}
		if (ch != -1) {
			drawGlyph(g, ch
					+ 0, x + 6 - (2) - 1, y + 6 - 3 - 1);
		}
	}

	/**
	 * Each boardFlags write keeps the high byte and replaces only the low byte, since the added
	 * values are all below 256.
	 */
	public static void setupPalette1() {

		cellTally[0] = 3;
		cellTally[1] = 6;
		cellCheck[1] = 2;
		board[2][3] = (short) ((board[2][3] & 0xff00) + (0));
		board[3][3] = (short) ((board[3][3] & 0xff00) + (1));
		board[4][3] = (short) ((board[4][3] & 0xff00) + (11));
		board[5][3] = (short) ((board[5][3] & 0xff00) + (68));
		board[5][1] = (short) ((board[5][1] & 0xff00) + (65));
		board[5][2] = (short) ((board[5][2] & 0xff00) + (68));
		board[5][4] = (short) ((board[5][4] & 0xff00) + (83));
		board[5][5] = (short) ((board[5][5] & 0xff00) + (75));
		board[5][6] = (short) ((board[5][6] & 0xff00) + (68));
		infoBytes[1] = 0;
		activeItem = 0;
	}

	public static void setupPalette2() {

		cellTally[0] = 2;
		cellTally[1] = 3;
		cellCheck[1] = 0;
		board[2][3] = (short) ((board[2][3] & 0xff00) + (68));
		board[3][3] = (short) ((board[3][3] & 0xff00) + (0));
		board[4][3] = (short) ((board[4][3] & 0xff00) + (19));
		board[2][4] = (short) ((board[2][4] & 0xff00) + (64));
		board[2][5] = (short) ((board[2][5] & 0xff00) + (81));
		infoBytes[1] = 0;
		activeItem = 0;
	}

	/**
	 * The block height is three lines plus two frame heights. At the top it is centred on y=26:
	 * with lineHeight 12 and frame 8, the height is 52 and menuY = 26-26 = 0, which is not above
	 * 0, so it becomes 8.
	 */
	public static void positionMenu(boolean top) {
		if (top) {
			menuY = 26
					- (((3 * lineHeight) + frameImages[0].getHeight() + frameImages[0]
							.getHeight()) / 2);
			if (menuY > 0) {
				return;
			}
			menuY = frameImages[0].getHeight();
			return;
		}

		// Bottom position
		menuY = 133
				- (((3 * lineHeight) + frameImages[0].getHeight() + frameImages[0]
						.getHeight()) / 2) - 4;
		if (menuY
				+ ((3 * lineHeight) + frameImages[0].getHeight() + frameImages[0]
						.getHeight()) < 160) {
			return;
		}
		menuY = 160 - (3 * lineHeight) - frameImages[0].getHeight()
				- frameImages[0].getHeight() - 9;
	}

	public static void setOrigin(int x, int y) {
		posY = y;
		posX = x;
	}

  /**
   * Picks the next free slot for the top of one stack: index 0 uses spawnTable[depthA] and
   * horizMask, index 1 uses spawnTimes[depthB] and inputSubmode. Scanning starts at the slot saved
   * for that depth, so after a backtrack advances it, tried slots are passed over. A slot set in
   * either mask is skipped: from 0, with horizMask bits 0 and 1 and inputSubmode bit 2 set, slot 3
   * is taken and recorded. Returns false without touching the masks when no slot up to 5 is free.
   */
  public static boolean tryPlaceDirection(int index)
  {
      switch (index) 
      {
	case 0:
	    for (int i = spawnTable[depthA]; i < 6; ++i)
	    {
		if ((horizMask & (1 << i)) == ((short)(1 << i))  ||(inputSubmode & (1 << i )) == (short)(1 << i))
		{
			continue;
		}
		horizMask |= (short)(1 << i);
		spawnTable[depthA]=i;
		return true;
	    }
	    return false;
	case 1:
	    for (int i = spawnTimes[depthB]; i<6; ++i)
	    {
		if ((inputSubmode & (1 << i)) == ((short)(1 << i)) || (horizMask & (1 << i)) == ((short)(1 << i))  )
		{
			continue;
		}
		inputSubmode|=(short)(1 << i);
		spawnTimes[depthB]=i;
		return true;
	    }
	    return false;
	    default:
		return false;
	}
    }
    
    public static boolean placeWordAt(int row, int col)
    {
	try
	{
	    int i = 0;
	    int j = 0;
	    switch (decodeMode)
	    {
	    case MODE_NUMBER:
		// Copies the board letters from (row, col) onward until a blank or the edge; wordLength is
		// added to, so callers must zero it first, as generateBoard does.
		for (i = 0; row+ i < MAX_BOARD_SIZE && (board[row+i][col]&31)!=31; ++i)
		{
		    wordBuffer[i] = (byte) alphabet[board[row + i][col]&31];
		    ++wordLength;
		}
		break;
	    case MODE_LETTER:
		for (i = 0; col + i < MAX_BOARD_SIZE && (board[row][col + i]&31)!=31; ++i)
		{
		    wordBuffer[i] = (byte) alphabet[board[row][col + i]&31];
		    ++wordLength;
		}
		break;
	    }
	    startDecode(wordBuffer, wordLength);
	    curRow = cellCount;
	    curCol = bestScore2;
	    // If the start cell holds a letter, the forward search runs first. If it is blank, the
	    // start steps one cell ahead so the first prependLetter moves it back: MODE_NUMBER at row
	    // 2 makes curRow 3, and prepending returns it to 2.
	    if ((board[row][col]&31) != BLANK)
	    {
		if (!continueWord())
		{
		    return false;
		}
	    }
	    else
	    {
		    switch (decodeMode)
		    {
		    case MODE_NUMBER:
			    curRow ++;
			    break;
		    case MODE_LETTER:
			    curCol ++;
			    break;
		    }
	    }
	    // Resets the backward stack; only backtrackB releases inputSubmode bits after this.
	    inputSubmode = 0;
	    depthB = 0;
	    spawnTimes[depthB] = 0;
	    while (j == 0 )
	    {
		// With the start at row or column 0 nothing more can be prepended, so the stack pops; at
		// depth 0 the search ends as success.
		if ( ((decodeMode == MODE_NUMBER) ?curRow : curCol) <= 0)
		{
		    if ( depthB == 0 )
		    {
			return true;
		    }
		    --depthB;
		    while (!backtrackB())
		    {
		    }
		}
		// Pops levels until a free slot turns up; running out at depth 0 finishes the search.
		while (!tryPlaceDirection(1))
		{
		    if (depthB == 0)
		    {
			j = 1;
			break;
		    }
		    --depthB;
		    while (!backtrackB())
		    {
		    }
		}
		if(j==1)
		{
		    return true;
		}
		// The slot's letter goes before the word and is then checked against the run crossing its
		// cell.
		prependLetter((byte)alphabet[(byte)(boardFlags[1][spawnTimes[depthB]]&0xFF)]);
	        if(placeLetterCross(curRow,curCol,(byte)alphabet[(byte)(boardFlags[1][spawnTimes[depthB]]&0xFF)]))
	        {
		      // Absorbs board letters lying before the new start and rescores the whole word,
		      // because placeLetterCross left decodeStatus holding the crossing run's result.
		      extendWordBackward();
		      // When the start cell was blank, the letters after the word were never read, so
		      // they are absorbed before the word is scored.
		      if ((board[row][col]&31) == BLANK)
		      {
			      extendWordForward();
		      }
		      startDecode(wordBuffer, wordLength);
		      switch (decodeStatus)
		      {
		      // Status 1 saves the word and then, like status 2, extends forward; a false
		      // recordWord aborts generation. Any other status still pushes a new level.
		      case 1:
			   if(!recordWord())
			   {
				return false;
			   }
			   // falls through
		      case 2:
			      if (!continueWord())
			      {
				      return false;
			      }
			      break;
		      default:
			      break;
		      }
		      spawnTimes[++depthB] = 0;
		}
	        else
		{
		    // Removes the rejected letter and advances its slot, so the next tryPlaceDirection(1)
		    // tries the following slot.
		    backtrackB();
		}
	    }
	    return true;
	}
	catch (Exception e)
	{
	    return true;
	}
    }
    
    /**
     * Appends slot letters after the word, recording each accepted word. Returns false only when
     * recordWord reports the saved-word buffer full, and true once the forward stack is exhausted.
     */
    public static boolean continueWord()
    {
	int j = 0;
	horizMask = 0;
	depthA = 0;
	spawnTable[depthA] = 0;
	while (true)
	{
	    // No room after the word: MODE_LETTER with curCol 2 and wordLength 5 reaches 7. After
	    // status 1 or 2, the top letter and any board letters absorbed after it are undone before
	    // another slot is tried.
	    if ( ((decodeMode == MODE_NUMBER) ?curRow : curCol) + wordLength >= MAX_BOARD_SIZE)
	    {
		if (depthA == 0)
		{
		    return true;
		}
		if (decodeStatus == 1 || decodeStatus == 2)
		{
		    --depthA;
		    while (!backtrackA())
		    {
			
		    }
		}
	    }
	    while (!tryPlaceDirection(0))
	    {
		if (depthA == 0)
		{
		    j = 1;
		    break;
		}
		--depthA;
		while (!backtrackA())
		{
		    
		}
	    }
	    if (j == 1)
	    {
		return true;
	    }
	    appendLetter((byte)alphabet[(byte)(boardFlags[1][spawnTable[depthA]]&0xFF)]);
	    // The new letter sits at the word's last cell, wordLength-1 steps from the start along the
	    // current direction.
	    if(!placeLetterCross(curRow+(decodeMode==MODE_NUMBER?(wordLength-1):0),curCol+(decodeMode==MODE_LETTER?(wordLength-1):0),(byte)alphabet[(byte)(boardFlags[1][spawnTable[depthA]]&0xFF)]))
	    {
		backtrackA();
		continue;
	    }
	    // Board letters that follow the new one join the word before it is scored.
	    extendWordForward();
	    startDecode(wordBuffer, wordLength);
	    switch (decodeStatus)
	    {
	    case 1:
		if(!recordWord())
		{
		    return false;
		}
		break;
	    case 2:
		break;
	    // Status 3 undoes the letter and any letters absorbed with it, then retries at the same
	    // depth; other statuses go straight back to choosing a slot at the same depth.
	    case 3:
		while (!backtrackA())
		{
		    
		}
		continue;
	    default:
		continue;
	    }
	    // Statuses 1 and 2 keep the letter and push a level that scans from slot 0.
	    spawnTable[++depthA] = 0;
	}
    }
    
    /**
     * Shifts the buffer one place right and writes the letter at index 0. The start moves one cell
     * back, so curRow/curCol stay on the first letter. wordBuffer needs room for wordLength+1
     * bytes.
     */
    public static void prependLetter(byte letter)
    {
	int i = wordLength;
	for (; i > 0; --i)
	{
	    wordBuffer[i] = wordBuffer[i - 1];
	}
	wordBuffer[0] = letter;
	++wordLength;
	switch (decodeMode)
	{
	case MODE_NUMBER:
		--curRow;
		break;
	case MODE_LETTER:
		-- curCol;
		break;
	}
    }
    
    /**
     * The start cell stays put because the word grows forward.
     */
    public static void appendLetter(byte letter)
    {
	++wordLength;
	wordBuffer[wordLength - 1] = letter;
    }
    
    /**
     * Absorbs board letters right after the word's last cell until a blank or the edge. With
     * MODE_NUMBER, curRow 2 and wordLength 3, reading begins at row 5 and can add rows 5 and 6.
     */
    public static void extendWordForward()
    {
	switch (decodeMode)
	{
	case MODE_NUMBER:
	  {
	    int i = curRow + wordLength;
	    if (i >= MAX_BOARD_SIZE)
	    {
		return;
	    }
		for (; (board[i][curCol]&31) != 31; ++i)
	    {
		++wordLength;
		wordBuffer[wordLength - 1] = (byte) alphabet[board[i][curCol]&31];
		if (i + 1 >= MAX_BOARD_SIZE)
		{
		    return;
		}
	    }
	  }
	    break;
	case MODE_LETTER:
	  {
	    int i = curCol + wordLength;
	    if (i >= MAX_BOARD_SIZE)
	    {
		return;
	    }
	    for (; (board[curRow][i]&31) != 31; ++i)
	    {
		++wordLength;
		wordBuffer[wordLength - 1] = (byte) alphabet[board[curRow][i]&31];
		if (i + 1 >= MAX_BOARD_SIZE)
		{
		    return;
		}
		}
	  }
	    break;
	}
    }
  
    // prependLetter moves curRow / curCol back by one cell on every call
    public static void extendWordBackward()
    {
	// The loop rechecks the cell before the start each time because every prepend has moved the
	// start back one cell; it stops at a blank or at index 0.
	switch (decodeMode)
	{
	case MODE_NUMBER:
	    if (curRow - 1 < 0)
	    {
		return;
	    }
	    while ((board[curRow - 1][curCol]&31) != 31)
	    {
		prependLetter((byte) alphabet[board[curRow - 1][curCol]&31]);
		if (curRow - 1 < 0)
		{
		    return;
		}
	    }
	    break;
	case MODE_LETTER:
	    if (curCol - 1 < 0)
	    {
		return;
	    }
	    while ((board[curRow][curCol - 1]&31) != 31)
	    {
		prependLetter((byte) alphabet[board[curRow][curCol - 1]&31]);
		if (curCol - 1 < 0)
		{
		    return;
		}
	    }
	    break;
	}
    }

    
   /**
    * Undoes the word's last letter. If that cell is blank on the board, the letter came from a
    * slot: its bit is freed, the slot for this depth is advanced, and true is returned. A letter
    * found on the board was absorbed, so it is dropped and false returned; callers loop until true
    * to peel such letters off down to the placed one.
    */
   public static boolean backtrackA()
    {
	if( (board[curRow + ((decodeMode==MODE_NUMBER)?(wordLength-1):0)][curCol + ((decodeMode==MODE_LETTER)?(wordLength-1):0)]&31) == BLANK)
	{
	    horizMask &= (short)(~ (1 << spawnTable[depthA]));
	    ++spawnTable[depthA];
	    --wordLength;
	    return true;
	}
	else
	{
	    --wordLength;
	    return false;
	}
    }
   
    /**
     * Mirror of backtrackA at the word's start: removes the first letter, shifts the buffer left
     * and moves the start one cell forward. It frees and advances the slot only for a blank cell,
     * and returns true on an empty word so callers' loops end.
     */
    public static boolean backtrackB()
    {
	if ((board[ curRow ][ curCol ]&31) == BLANK)
	{
	    inputSubmode &= ( ~ (1 << spawnTimes[ depthB ] ) );
	    ++ spawnTimes[depthB ];
	    for (int i = 0; i < wordLength - 1; ++i)
	{
	    wordBuffer[i] = wordBuffer[i + 1];
	}
	    -- wordLength;
	    switch( decodeMode )
	    { 
		case MODE_NUMBER:
		    ++curRow;
		    break;
		case MODE_LETTER:
		     ++curCol;
		     break;
	    }
	    return true;
	}
	else if(wordLength==0)
	{
	    return true;
	}
    else
	{
	  for (int i = 0; i < wordLength - 1; ++i)
	{
	    wordBuffer[i] = wordBuffer[i + 1];
	}
	    -- wordLength;
	    switch( decodeMode )
	    { 
		case MODE_NUMBER:
		    ++curRow;
		    break;
		case MODE_LETTER:
		     ++curCol;
		     break;
	    }
	    return false;
	}
    }
     
    // Checks the crossing run through (row, col) with the letter placed there
    public static boolean placeLetterCross( int row, int col, byte letter)
    {
	// A word running down the rows is crossed by the run along its row, and the reverse. The run
	// grows through non-blank neighbours, with end capped at MAX_BOARD_POS. A lone cell is
	// accepted without scoring; otherwise the run, holding the new letter at its cell, must decode
	// with status 1. decodeStatus keeps this run's result.
	int start;
	int end;
	lineLength = 0;
	switch (decodeMode)
	{
	case MODE_NUMBER:
	    start = col;
	    end = col;
	    while (start > 0 && (board[row][start - 1]&31) != BLANK)
	    {
		-- start;
	    }
	    while (end < MAX_BOARD_POS && (board[row][end + 1]&31) != BLANK)
	    {
		++end;
	    }
	    if (end - start == 0)
	    {
		return true;
	    }
	    for (int i = start; i <= end; ++i)
	    {
		lineBuffer[lineLength++] = (i == col) ? letter :((byte) alphabet[board[row][i]&31]);
	    }
	    startDecode(lineBuffer, lineLength);
	    return decodeStatus == 1;
	case MODE_LETTER:
	    start = row;
	    end = row;
	    while (start > 0 && (board[start - 1][col]&31) != BLANK)
	    {
		-- start;
	    }
	    while (end < MAX_BOARD_POS && (board[end + 1][col]&31) != BLANK)
	    {
		++end;
	    }
	    if (end - start == 0)
	    {
		return true;
	    }
	    for (int i = start; i <= end; ++i)
	    {
		lineBuffer[lineLength++] = (i == row) ? letter :((byte) alphabet[board[i][col]&31]);
	    }
	    startDecode(lineBuffer, lineLength);
	    return decodeStatus == 1;
	default:
	    return false;
	}
    }
    
    // Resumes from the saved hintStep / hintRow / resumeDirection when hintStep != -1
    public static boolean generateBoard()
    {
	// Every call starts from an empty word, a cleared saved-word buffer and a word count of zero.
	wordLength=0;
	clearSavedWords();
	gridColumns = 0;
	int i = 0;
	short direction = 0;
	restart:
	while (true)
	{
	    decodeMode = direction;
	    while ( i== 0 )
	    {
		if (hintStep == -1)
		{
		    // A fresh pass seeds the start at row 1, column 0 for MODE_NUMBER, or row 0, column 1
		    // for MODE_LETTER, before findMatch runs.
		    if ( decodeMode == MODE_NUMBER )
		    {
			cellCount = 1;
			bestScore2 = 0;
		    }
		    else
		    {
			cellCount = 0;
			bestScore2 = 1;
		    }
		    // If findMatch fails in MODE_LETTER, generation is done. In MODE_NUMBER an occupied
		    // centre cell (3,3) switches to MODE_LETTER; otherwise the word starts at the centre.
		    if(!findMatch())
		    {
			if (decodeMode == MODE_LETTER)
			{
			    return true;
			}
			if((board[3][3]&31)!=BLANK)
			{
			    direction = MODE_LETTER;
			    continue restart;
			}
			bestScore2 = 3;
			cellCount = 3;
		    }
		}
		else
		{
		    decodeMode = resumeDirection;
		    cellCount = hintStep;
		    bestScore2 = hintRow ;
		    hidden = false;
		}
		// Each start is searched with both masks cleared. On failure the start and direction are
		// saved so the next call resumes there; on success the start moves one cell along the
		// direction.
		do
		{
		    curRow = cellCount;
		    curCol = bestScore2;
		    wordLength = 0;
		    horizMask = 0;
		    inputSubmode = 0;
		    if (!placeWordAt(cellCount, bestScore2))
		    {
			hintStep = cellCount;
			hintRow = bestScore2;
			resumeDirection = decodeMode;
			return false;
		    }
		    if (decodeMode == MODE_NUMBER)
		    {
			++cellCount;
		    }
		    else
		    {
			++bestScore2;
		    }
		}
		while ( findMatch() );
		// The MODE_LETTER pass follows MODE_NUMBER, then the loop ends; hintStep is reset so a
		// resume point is used only once.
		if(decodeMode== MODE_NUMBER)
		{
		    decodeMode = MODE_LETTER;
		}
		else
		{
		    i = 1;
		}
		hintStep = -1;
	    }
	    resetPending();
	    resetFrameTimer();
	    return true;
	}
    }	
    
    // Saves found words in slots of seven bytes until the buffer is full
    public static boolean recordWord()
    {
	// gridColumns counts every accepted word. While hidden is false words are only counted; once
	// the count equals gridRows, saving starts with an emptied buffer.
	++gridColumns;
	if(hidden)
	{
	    // A word from a blank start cell is not saved when its start coordinate plus length is at
	    // most 3, for example curRow 0 with wordLength 3.
	    if((board[cellCount][bestScore2]&31)==BLANK)
	    {
		if((decodeMode==MODE_NUMBER?curRow:curCol)+wordLength<=3)
		{
		return true;
		}
	    }
	    int i = 0;
	    // Finds the first slot whose first byte is still NONE; slot i begins at byte 7*i, and a
	    // shorter word is ended by NONE bytes left by clearSavedWords.
	    for(; messageData[7*i]!=NONE; ++i)
	    {
		
	    }
	    messageOffsets[i]=(short)evaluateMove();
	    i*=7;
	    for(int j=0; j<wordLength; ++j)
	    {
		messageData[i++]=wordBuffer[j];
	    }
	    // At byte 63 or beyond, the buffer counts as full; a four-letter word in slot 9 ends at
	    // 67. The count is kept in gridRows and saving stops. Returning false makes generateBoard
	    // save its resume point.
	    if(i>=63)
	    {
		gridRows = gridColumns;
		hidden=false;
			return false;
	    }
	}
	else if(gridRows == gridColumns)
	{
	    hidden=true;
	    clearSavedWords();
	}
	return true;
    }
    
    /**
     * Marks all 70 bytes, ten slots of seven, as NONE so every slot reads as free.
     */
    public static void clearSavedWords()
    {
	for(int i=0; i<70; ++i)
	{
	    messageData[i]=NONE;
	}
    }
    
    /**
     * Prepares state i with animateTick between steps. Clearing autoJump lets setupScreen start
     * music again. Case 2 opens the dictionary in a new instance2 and reads three chunks. Case 15
     * reads the rest until readChunk returns 0 and then drops instance2; it returns after showMenu
     * without calling setupScreen.
     */
    public static void changeState( int i )
    {
	animateTick();
	System.gc();
	unloadEffectImages();
	autoJump = false;
        switch( i )
        {
            case 1:
		initDefaults();
		animateTick();
		loadConfig();
		animateTick();
		animateTick();
		loadState(1);
		animateTick();
		loadState(2);
		animateTick();
		loadGameImages();
		animateTick();
		break;
            case 2:
		instance2 = new GameCanvas();
		instance2.openDictionary();
		animateTick();
		for (int j = 0; j < 3; ++j)
		{
		    instance2.readChunk();
		    animateTick();
		}
		animateTick();
		loadPack( 2 );
		animateTick();
		loadPack( 3 );
		animateTick();
		break;
            case 15:
		if (instance2 != null)
		{
		    while (instance2.readChunk() != 0)
		    {
			animateTick();
		    }
		    instance2.resetDictionary();
		    instance2 = null;
		}
		animateTick();
		if(resumeRequested)
		{
		    loadState( 4 );
		    animateTick();
		    resumeRequested = false;
		}
		initGame();
		// With exactly one active item, no pending move and no flag bits, nextState becomes 33
		// (the tutorial offer); a pending lastMove instead resumes that encounter.
		if(exactlyOneActive() && lastMove == -1 && flagBits == 0)
		{
		    nextState = 33;
		}
		else if(lastMove!=-1)
		{
		    resumeEncounter = true;
		    beginEncounter(lastMove, true);
		}
		else
		{
		    resumeEncounter = false;
		}
		animateTick();
		initScreen();
		return;
            case 16:
		animateTick();
		loadLevelAssets();
		loadPack( 2 );
		animateTick();
		loadPack( 3 );
		animateTick();
		animateTick();
		loadEffectImages();
                break;
            case 27:
		saveState(1);
		animateTick();
		loadPalette();
		animateTick();
		releaseGameImages();
		animateTick();
		loadGameImages();
		animateTick();
		loadEffectImages();
		break;
            default:
		break;
        }
    	animateTick();
	setupScreen();
    }
    
    /**
     * Frees the level, background, game images, packs 0 and 3 and buffers, then collects.
     */
    public static final void releaseAssets()
    {
	loadLevelAssets();
	freeImages();
	releaseGameImages();
	unloadPack(0);
	unloadPack( 3);
	releaseAssets2();
	releaseBuffers2();
	System.gc();
    }
    
    public static final void initGame()
    {
	animateTick();
	animateTick();
	resetBoardCursor( );
	animateTick();
	loadTileFont();
	animateTick();
	loadDigitImages();
	animateTick();
	allocBuffers();
	animateTick();
	resetGame2();
	animateTick();
	loadPack( 1 );
	animateTick();
	loadPack( 4 );
	animateTick();
    }
    
    /**
     * Releases boards, font, tile pool, item arrays, block images, the level and back image,
     * resets counters and the encounter, and unloads packs 1 and 4.
     */
    public static final void loadLevelAssets()
    {
	System.gc();
	releaseBoards();
	releaseFont( );
	animateTick();
	releaseTilePool();
	animateTick();
	animateTick();
	releaseItemArrays();
	releaseBlockImages();
	animateTick();
	releaseLevel();
	animateTick();
	backImage = null;
	stopTransition();
	resetCursor();
	animateTick();
	finishAction();
	resetEncounter();
	unloadPack( 1 );
	animateTick();
	unloadPack( 4 );
	animateTick();
	System.gc();
    }
    
    public static final void releaseAssets2()
    {
	releaseBuffers();
	System.gc();
    }
    
    public static final void freeImages()
    {
	System.gc();
	freeBackground();
	System.gc();
    }
     
    public static void freeBackground()
    {
	releaseMenu();
	unloadPack( 2 );
	backgroundImage = null;
    }
    
    /**
     * Rebuilds navigation for current, then sets the key map, resets the frame timer and clears
     * the paused, disabled and inputLocked flags. a0.mid starts at most once per changeState
     * because autoJump stays true until then.
     */
    public static void setupScreen()
    {
	animateTick();
	switch (current)
	{
	case 1:
	    releaseMenu();
	    initMenu();
	    openMenu(0);
	    break;
	case 2:
	    releaseMenu();
	    initMenu();
	    openMenu(3);
	    if(!autoJump)
	    {
		tryLaunch("a0.mid");
		autoJump = true;
	    }
	    break;
	case 15:
	    setIconSet(10);
	    dialogCode =9;
	    freeImages();
	    break;
	case 16:
	    // i is how often one key event is fed through handleKeys. lastMove 5 with flag bit 0 gives
	    // 1; lastMove 6 gives 2 with flag bit 1 set and 1 without; lastMove 7 gives 2; anything
	    // else gives 0. lastMove is then cleared, so this happens once.
	    if(finished&&lastMove != -1)
	    {
		int i = 0;
		if(lastMove == 5&& (flagBits&1)==1)
		{
		    i = 1;
		}
		else if(lastMove == 6&& (flagBits&2)>>1==1)
		{
		    i=2;
		}
		else if(lastMove == 6 && (flagBits&2)>>1!=1)
		{
		    i = 1;
		}
		else if(lastMove == 7)
		{
		    i = 2;
		}
		 releaseMenu();
		 initMenu();
		 openMenu(3);
		 selectedAction = findItem( 76 );
		 openMenu(7);
		 selectedAction = findItem( 51 );
		 openMenu(12);
		 for(int j =0; j <i; ++j)
		 {
		     eventCount = 1;
		     eventCodes[0] = 0x04400100;
		     handleKeys();
		 }
		 resetPending();
		 lastMove = -1;
	    }
	    else
	    {
		releaseMenu();
		initMenu();
		openMenu(3);
	    }
	    if(!autoJump)
	    {
		tryLaunch("a0.mid");
		autoJump=true;
	    }
	    break;
	case 27:
	    openMenu(3);
	    selectedAction = findItem( 35 );
	    openMenu(5);
	    selectedAction = findItem( 41 );
	    if(!autoJump)
	    {
		tryLaunch("a0.mid");
		autoJump=true;
	    }
	    break;
	default:
	    break;
	}
	// dialogCode 9, set by case 15, selects flagMasks; any other value selects bonusTable.
	setKeyMap(dialogCode==9?flagMasks:bonusTable);
	resetFrameTimer();
	paused=false;
	disabled= false;
	inputLocked = false;
    }

  // 初始化游戏图片
  public static void loadGameImages() {
    // 检查图片是否已加载
    if (imgFire != null)
      return;

    // 图片
    Image[] image = null;
    // The imgFire check above makes repeat calls do nothing until releaseGameImages clears
    // imgFire; imagex just numbers the 23 output slots 0 to 22.
    short[] imagex = new short[23];
    for (short i = 0; i < imagex.length; i++)
      imagex[i] = i;
    // Each row is an image number, a zero, then the two bytes of the current blendModes entry; the
    // numbers run 0 to 18 and then 20 to 23, skipping 19, so the 23 rows fill the 23 slots.
    short[][] imagey = new short[][] {
        { 0, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 1, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 2, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 3, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 4, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 5, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 6, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 7, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 8, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 9, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 10, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 11, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 12, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 13, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 14, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 15, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 16, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 17, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 18, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 20, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 21, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 22, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 23, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) } };

    // Group 98 is read into a fresh 23-slot array; the slot positions below follow the row order
    // of imagey, so inserting a row shifts every later assignment.
    image = loadImages((byte) 98, new Image[imagex.length], imagex, imagey, (byte) -1, null);

    imgFire = image[0];
    checkImage = image[1];
    enemyImage = image[2];
    iconWide = image[3];
    ballImage = image[4];
    doorImage = image[5];
    // Two-frame sets are built as small arrays from consecutive slots, e.g. slots 6 and 7.
    frameImages = new Image[2];
    frameImages[0] = image[6];
    frameImages[1] = image[7];
    cellHighlight = image[8];
    cellImage = image[9];
    arrowLeft = image[10];
    arrowRight = image[11];
    cornerTL = image[12];
    cornerBL = image[13];
    cornerTR = image[14];
    cornerBR = image[15];
    arrowFrames = new Image[2];
    arrowFrames[0] = image[16];
    arrowFrames[1] = image[17];
    cursorImage3 = image[18];
    arrowHighlights = new Image[2];
    arrowHighlights[0] = image[19];
    arrowHighlights[1] = image[20];
    arrowDown = image[21];
    arrowUp = image[22];
  }

  // 清空游戏图片资源
  public static void releaseGameImages() {
    // imgFire is cleared along with the rest, so the next loadGameImages call reloads everything.
    imgFire = null;
    checkImage = null;
    enemyImage = null;
    iconWide = null;
    ballImage = null;
    doorImage = null;
    cellImage = null;
    cellHighlight = null;
    cursorImage3 = null;
    cornerTL = null;
    cornerBL = null;
    cornerTR = null;
    cornerBR = null;
    arrowRight = null;
    arrowLeft = null;
    arrowUp = null;
    arrowDown = null;
    // Slots are cleared before the arrays are dropped; the null checks let this run when nothing
    // was loaded.
    if (frameImages != null) {
      frameImages[0] = null;
      frameImages[1] = null;
    }
    if (arrowFrames != null) {
      arrowFrames[0] = null;
      arrowFrames[1] = null;
    }
    frameImages = null;
    arrowFrames = null;
    if (arrowHighlights != null) {
      arrowHighlights[0] = null;
      arrowHighlights[1] = null;
    }
    arrowHighlights = null;
  }

  // 加载背景及效果图片
  public static void loadEffectImages() {
    // Loads nothing while paused, busy or disabled, so a caller must call again once those flags
    // clear.
    if (paused || busyFlag || disabled)
      return;

    // 图片
    Image[] image = null;
    short[] imagex = null;
    short[][] imagey = null;

    // 加载背景
    try {
      // A failed background load is swallowed, leaving backgroundImage null while the item images
      // still load.
      if (backgroundImage == null)
        backgroundImage = Image.createImage("/h");
    } catch (Exception e) {
    }

    // Loads only when itemImages is null, reading rows 1 and 2 of group 99 tinted with blendFlags.
    if (itemImages == null) {
      imagex = new short[] { 0, 1 };
      imagey = new short[][] { { 1, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8),
          (byte) (blendFlags[colorIndex] & 0xFF) },
          { 2, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) } };

      image = loadImages((byte) 99, new Image[imagex.length], imagex, imagey, (byte) -1, null);
      itemImages = new Image[2];
      itemImages[0] = image[0];
      itemImages[1] = image[1];
    }
  }

  // 清空图片资源
  public static void unloadEffectImages() {
    // Collection runs both before and after the references are dropped, with clearIcons in
    // between.
    System.gc();
    backgroundImage = null;
    if (itemImages != null) {
      itemImages[0] = null;
      itemImages[1] = null;
    }
    itemImages = null;
    clearIcons();
    System.gc();
  }

  // 读取游戏状态
  public static void loadState(int flag) {
    // flag is a mask: 1 reads settings from record 1, 2 the best score from record 2, 4 a saved
    // game from record 3; zero does nothing.
    if (flag == 0x0)
      return;

    // Any IOException, including a record shorter than expected, ends loading silently and keeps
    // every field read so far.
    try {
      ByteArrayInputStream byteArrayInputStream = null;
      DataInputStream dataInputStream = null;

      if ((flag & 0x0001) == 0x0001) {
        byteArrayInputStream = loadRecord(1);

        if (byteArrayInputStream != null) {
          dataInputStream = new DataInputStream(byteArrayInputStream);

          // 读取
          flags2 = dataInputStream.readShort();
          colorIndex = dataInputStream.readShort();

          // The six-bit field in bits 2 to 7 counts steps of five; e.g. field 18 is 90, giving
          // alarmMode 1 and alarmSpeed 30. threshold takes bits 8 to 12 times five, so field 5
          // gives 25.
          alarmMode = (byte) ((((flags2 & 0x00FC) >> 2) * 5) / 60);
          alarmSpeed = (byte) ((((flags2 & 0x00FC) >> 2) * 5) % 60);
          threshold = (byte) (((flags2 & 0x1F00) >> 8) * 5);

          // The trailing flagBits byte is optional; a record without it leaves flagBits unchanged.
          if (dataInputStream.available() >= 1)
            flagBits = dataInputStream.readByte();

          byteArrayInputStream.close();
          dataInputStream.close();
        } else {
          // 默认设置
          flags2 = (short) (flags2 | 0x0001);
          flags2 = (short) (flags2 | 0x0002);
          alarmMode = 1;
          alarmSpeed = 30;
          // The time field is cleared and set to 72, which is field 18, the value alarmMode 1 and
          // alarmSpeed 30 come from; the next two lines do the same for threshold with field 5.
          // Bits outside these fields keep their earlier values.
          flags2 = (short) ((flags2 & ~0x00FC) + 72);
          threshold = 5 * 5;
          flags2 = (short) ((flags2 & ~0x1F00) + 0x5 * 256);

          colorIndex = 0;
        }
      }

      if ((flag & 0x0002) == 0x0002) {
        // A missing record resets bestScore to 0, but a record with no bytes leaves it unchanged.
        byteArrayInputStream = loadRecord(2);

        if (byteArrayInputStream != null) {
          dataInputStream = new DataInputStream(byteArrayInputStream);

          // 读取
          if (dataInputStream.available() >= 1)
            recordValue = dataInputStream.readInt();

          byteArrayInputStream.close();
          dataInputStream.close();
        } else
          recordValue = 0;
      }

      // 读取游戏状态
      if ((flag & 0x0004) == 0x0004) {
        // Attempted only when bit 13 of flags2 is set; if flag 1 is in the same call, that flags2
        // comes from the record 1 just read.
        if (((flags2 & 0x2000) >> 13) == 1) {
          byteArrayInputStream = loadRecord(3);

          if (byteArrayInputStream != null) {
            dataInputStream = new DataInputStream(byteArrayInputStream);

            // resetGame2 runs before reading, so the restored values overwrite a fresh game state.
            resetGame2();

            // 读取
            hintLevel = dataInputStream.readByte();
            // hintLevel comes from the record and bounds this loop, so it must not exceed the
            // lengths of infoBytes, cellTally and cellCheck (4 each after resetItemArrays).
            for (int i = 0; i < hintLevel; i++) {
              infoBytes[i] = dataInputStream.readByte();
              cellTally[i] = dataInputStream.readByte();
              cellCheck[i] = dataInputStream.readByte();
            }
            if (exactlyOneActive()) {
              bgType = infoBytes[1];
            }

            activeItem = dataInputStream.readByte();
            // Only the low byte of each boardFlags[0] entry is replaced and the high byte is kept;
            // boardFlags[1] gets a byte copy, and each positive value takes one from its
            // cursorData count.
            for (int i = 0; i < boardFlags[0].length; i++) {
              byte value = dataInputStream.readByte();
              boardFlags[0][i] = (short) ((boardFlags[0][i] & 0xFF00) | (value & 0xFF));
              boardFlags[1][i] = (byte) (boardFlags[0][i] & 0xFF);
              if ((byte) (boardFlags[0][i] & 0xFF) > 0)
                cursorData[(byte) (boardFlags[0][i] & 0xFF)]--;
            }
            for (int i = 0; i < 7; i++)
              for (int j = 0; j < 7; j++) {
                // Each saved short is cut to its low byte. Low five bits of 31 mean empty and are
                // not counted, so a cell saved as 0xFF loads as empty.
                board[i][j] = dataInputStream.readShort();
                board[i][j] = (short) (board[i][j] & 0xFF);
                if ((board[i][j] & 0x001F) != 31)
                  cursorData[board[i][j] & 0x001F]--;
              }

            // These four ints, then flags2, follow in the order saveState writes them.
            animTarget = dataInputStream.readInt();
            bestTime = dataInputStream.readInt();
            scoreValue = dataInputStream.readInt();
            bonusTotal = dataInputStream.readInt();

            // 保留当前的 0x0002 位
            int temp = 0;
            // Bit 1 of flags2 comes from the current settings, not the save: if it is set now and
            // clear in the record, it stays set.
            if (((flags2 & 0x0002) >> 1) == 1)
              temp = 1;
            flags2 = dataInputStream.readShort();
            flags2 = (short) ((temp != 0) ? flags2 | 0x0002 : flags2 & ~0x0002);

            // Marks in flagBits that a game was restored, then derives the time values and
            // threshold from the loaded flags2 as for record 1.
            flagBits |= 0x0008;
            alarmMode = (byte) ((((flags2 & 0x00FC) >> 2) * 5) / 60);
            alarmSpeed = (byte) ((((flags2 & 0x00FC) >> 2) * 5) % 60);
            threshold = (byte) (((flags2 & 0x1F00) >> 8) * 5);

            byteArrayInputStream.close();
            dataInputStream.close();

            // 消除存档标志
            flags2 &= ~0x2000;
            // Bit 13 was just cleared in memory only; record 1 keeps it until saveState(1) writes
            // flags2 again.
            hasSavedGame = true;
          }
        } else if (byteArrayInputStream != null) {
          byteArrayInputStream.close();
          dataInputStream.close();
        }
      }
    } catch (IOException e) {
    }
  }

  // 保存游戏状态
  public static void saveState(int flag) {
    // Same mask as loadState; each set bit writes one record through a new in-memory stream.
    if (flag == 0x0)
      return;

    // Any exception, from a write or from saveRecord, silently skips the records not yet written.
    try {
      ByteArrayOutputStream byteArrayOutputStream = null;
      DataOutputStream dataOutputStream = null;

      if ((flag & 0x0001) == 0x0001) {
        byteArrayOutputStream = new ByteArrayOutputStream();

        dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        // Layout read back by loadState: flags2, colorIndex, then flagBits as one byte, so only
        // its low eight bits are kept.
        dataOutputStream.writeShort(flags2);
        dataOutputStream.writeShort(colorIndex);
        dataOutputStream.writeByte(flagBits);

        dataOutputStream.flush();
        byteArrayOutputStream.flush();

        saveRecord(1, byteArrayOutputStream);

        dataOutputStream.close();
        byteArrayOutputStream.close();
      }

      if ((flag & 0x0002) == 0x0002) {
        byteArrayOutputStream = new ByteArrayOutputStream();

        dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        dataOutputStream.writeInt(recordValue);

        dataOutputStream.flush();
        byteArrayOutputStream.flush();

        saveRecord(2, byteArrayOutputStream);

        dataOutputStream.close();
        byteArrayOutputStream.close();
      }

      // 存档
      if ((flag & 0x0004) == 0x0004) {
        byteArrayOutputStream = new ByteArrayOutputStream();

        dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        // 写入
        dataOutputStream.writeByte(hintLevel);
        // Writes hintLevel triples of infoBytes, cellTally and cellCheck; loadState reads them
        // back in the same interleaved order.
        for (int i = 0; i < hintLevel; i++) {
          dataOutputStream.writeByte(infoBytes[i]);
          dataOutputStream.writeByte(cellTally[i]);
          dataOutputStream.writeByte(cellCheck[i]);
        }

        dataOutputStream.writeByte(activeItem);

        // Only the low byte of each boardFlags[0] entry is saved, the part loadState replaces.
        for (int i = 0; i < boardFlags[0].length; i++)
          dataOutputStream.writeByte(boardFlags[0][i] & 0xFF);

        // 空格或带 0x0020 位的格子写为 0xFF
        for (int i = 0; i < 7; i++)
          for (int j = 0; j < 7; j++) {
            int temp = board[i][j];
            // Empty cells and cells with bit 0x0020 become 0xFF, whose low five bits are 31, so
            // loadState treats them as empty; e.g. 0x0025 is saved as 0xFF.
            if (((board[i][j] & 0x001F) == 31) || (((board[i][j] & 0x0020) >> 5) == 1))
              temp = 0xFF;
            dataOutputStream.writeShort(temp);
          }

        dataOutputStream.writeInt(animTarget);
        dataOutputStream.writeInt(bestTime);
        dataOutputStream.writeInt(scoreValue);
        dataOutputStream.writeInt(bonusTotal);

        // 存档标志
        flags2 |= 0x2000;
        // flags2 gains bit 13 before it is written, so record 3 carries it. Record 1 is written
        // earlier in the call, and loadState checks the copy in record 1, so that copy has the bit
        // only if record 1 is saved again after this.
        dataOutputStream.writeShort(flags2);

        dataOutputStream.flush();
        byteArrayOutputStream.flush();

        saveRecord(3, byteArrayOutputStream);

        dataOutputStream.close();
        byteArrayOutputStream.close();
      }
    } catch (Exception e) {
    }
  }

  // 重新分配道具数组并清零
  public static void resetItemArrays() {
    // Drops the old arrays and allocates four-slot cellTally and cellCheck, then zeroes boxY and
    // bonusTotal for a new game.
    releaseItemArrays();
    cellTally = new byte[4];
    cellCheck = new byte[4];
    for (int i = 0; i < cellTally.length; i++)
      cellTally[i] = 0;
    // Also clears animating.
    clearItemCounts();
    scoreValue = 0;
    bonusTotal = 0;
  }

  // 按两个等级累加分数
  public static void addTierScore() {
    // Adds by level tier 1 to 6 (0, 4, 8, 16, 32, 64) and by combo tier 0 to 7, with 850 for any
    // other combo tier; e.g. tiers 3 and 2 add 8 + 25 = 33.
    switch (countMarks()) {
      case 1:
        scoreValue += 0;
        break;
      case 2:
        scoreValue += 4;
        break;
      case 3:
        scoreValue += 8;
        break;
      case 4:
        scoreValue += 16;
        break;
      case 5:
        scoreValue += 32;
        break;
      case 6:
        scoreValue += 64;
        break;
      default:
        break;
    }
    switch (countOpenNeighbors()) {
      case 0:
        scoreValue += 1;
        break;
      case 1:
        scoreValue += 15;
        break;
      case 2:
        scoreValue += 25;
        break;
      case 3:
        scoreValue += 42;
        break;
      case 4:
        scoreValue += 78;
        break;
      case 5:
        scoreValue += 150;
        break;
      case 6:
        scoreValue += 250;
        break;
      case 7:
        scoreValue += 465;
        break;
      default:
        scoreValue += 850;
        break;
    }
  }

  // 计算最终分数并更新最高分
  public static void finalizeScore() {
    // Worked example: boxY 330, bestTime 6, threshold 25 gives 330 / 6 = 55; infoBytes[activeItem]
    // 0 and 6 <= 25 / 3 = 8 gives 825; bgType 1 gives 8250; with bonusTotal 0, doubling gives
    // 16500.
    if (bestTime != 0)
      scoreValue /= bestTime;
    // All steps use integer division, so threshold / 3 rounds down and boxY loses any remainder.
    if (infoBytes[activeItem] == 0) {
      if (bestTime <= threshold / 3)
        scoreValue *= 15;
      else
        scoreValue *= 14;
    } else if (bestTime <= threshold / 3)
      scoreValue *= 9;
    else
      scoreValue *= 8;
    // bgType 1 and 2 pick 10 and 15; any other value multiplies by 20.
    switch (bgType) {
      case 1:
        scoreValue *= 10;
        break;
      case 2:
        scoreValue *= 15;
        break;
      default:
        scoreValue *= 20;
        break;
    }
    if (bonusTotal > 0)
      scoreValue /= bonusTotal;
    scoreValue *= 2;
    // The result is held to 0 through 99999 before it may replace bestScore.
    if (scoreValue < 0)
      scoreValue = 0;
    if (scoreValue > 99999)
      scoreValue = 99999;
    if (recordValue < scoreValue)
      recordValue = scoreValue;
  }

  /**
   * Zeroes cellCheck in place, so the array must already be allocated, as resetItemArrays does.
   */
  public static void clearItemCounts() {
    for (int i = 0; i < cellCheck.length; i++)
      cellCheck[i] = 0;
    animating = false;
  }

  /**
   * After this, clearItemCounts, loadState and saveState need the arrays allocated again before
   * they use them.
   */
  public static void releaseItemArrays() {
    cellTally = null;
    cellCheck = null;
  }

  public static void loadDigitImages() {
    Image[] image = null;
    short[] imagex = null;
    short[][] imagey = null;

    digitFrames = new Image[2];
    // Ten rows of group 99 tinted by blendFlags, with image numbers 0 and then 3 to 11; output
    // slot k follows row k.
    imagex = new short[10];
    for (short i = 0; i < imagex.length; i++)
      imagex[i] = i;

    imagey = new short[][] { { 0, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8),
        (byte) (blendFlags[colorIndex] & 0xFF) },
        { 3, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 4, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 5, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 6, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 7, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 8, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 9, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 10, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 11, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) } };

    image = loadImages((byte) 99, new Image[imagex.length], imagex, imagey, (byte) -1, null);
    // Slots 0 and 1 go to tempImages, and slot 0 is also used as cursorImage.
    digitFrames[0] = image[0];
    digitFrames[1] = image[1];

    cursorImage = digitFrames[0];
    iconBottomRight = image[2];
    iconBottomLeft = image[3];
    cursorImage2 = image[4];
    buttonImage = image[5];

    bannerLeft = image[6];
    bannerMidLeft = image[7];
    bannerMidRight = image[8];
    bannerRight = image[9];
  }

  /**
   * Clears every image loadDigitImages sets, including both tempImages slots.
   */
  public static void releaseBlockImages() {
    iconBottomLeft = null;
    cursorImage2 = null;
    buttonImage = null;
    iconBottomRight = null;

    if (digitFrames != null) {
      digitFrames[0] = null;
      digitFrames[1] = null;
      digitFrames = null;
    }
    cursorImage = null;
    bannerLeft = null;
    bannerRight = null;
    bannerMidLeft = null;
    bannerMidRight = null;
  }


    /**
     * Draws one of the four corner slots. Slots 0 and 1 sit at y 11 and slots 2 and 3 at y 61. The
     * image is centred in a 22-pixel column, and the right-hand slots are shifted by 84+22. Since
     * shift binds looser than minus, a 16-pixel-wide image gets x = (22-16)>>1 = 3, or 109 on the
     * right. Anchor 20 is TOP|LEFT.
     */
    public static void drawSlot(int n, Graphics g) {
        int x = 0, y = 0, h = 0, w = 0;
        g.setClip(0, 0, 128, 160);

        switch (n) {
            case 0:
                y = 11;
                x = (22 - buttonImage.getWidth() >> 1);
                g.drawImage(buttonImage, x, y, 20);
                h = buttonImage.getHeight();
                w = buttonImage.getWidth();
                break;
            case 1:
                y = 11;
                x = (22 - cursorImage2.getWidth() >> 1) + 84;
                x += 22;
                g.drawImage(cursorImage2, x, y, 20);
                h = cursorImage2.getHeight();
                w = cursorImage2.getWidth();
                break;
            case 2:
                y = 61;
                x = (22 - iconBottomLeft.getWidth() >> 1);
                g.drawImage(iconBottomLeft, x, y, 20);
                h = iconBottomLeft.getHeight();
                w = iconBottomLeft.getWidth();
                break;
            case 3:
                y = 61;
                x = (22 - iconBottomRight.getWidth() >> 1) + 84;
                x += 22;
                g.drawImage(iconBottomRight, x, y, 20);
                h = iconBottomRight.getHeight();
                w = iconBottomRight.getWidth();
                break;
        }

        // The row of cells is drawn directly under the slot image, starting at its left edge.
        drawScoreRow(g, x, y + h, n);

        // text position, centred on the slot image
        int textY = y + ((h >> 1) - 7);
        int textX = x + ((w >> 1) - 5);

        switch (n) {
            case 0:
                textX += 0;
                textY += 0;
                break;
            case 1:
                textX += 1;
                textY += 0;
                break;
            case 2:
                textX += 0;
                textY += 0;
                break;
            case 3:
                textX += 2;
                textY += 0;
                break;
        }

        // Built lazily on the first draw: each slot's letter glyph is the first character of page
        // text 10 to 13, offset from 'A'. After that it is never rebuilt.
        if (history == null) {
            history = new int[4];
            for (int i = 0; i < 4; i++)
                history[i] = 0 + (getString(10 + i).charAt(0) - 65);
        }

        // draw letter
        drawGlyph2(g, history[n], textX, textY);

        // draw number
        drawGlyph2(g, 32 + (n + 1), textX + 5, textY);
        // The second text line, 7 pixels lower, holds the tally.
        textY += 7;

        // draw the two-digit tally
        if (!inGame || !blinkOn || actionQueue[0] != 140) {
            // Splits the tally into tens and units: 37 gives glyphs for 3 and 7. Only values from
            // 0 to 99 fit in the two glyphs. The tally is hidden in game while blinking when
            // actionQueue[0] is 140.
            drawGlyph2(g, 32 + cellTally[n] / 10, textX, textY);
            drawGlyph2(g, 32 + cellTally[n] - cellTally[n] / 10 * 10, textX + 5, textY);
        }

        // Once any slot has reached the threshold, no turn cursor is drawn.
        if (anyReachedThreshold()) return;

        // The cursor marks the active slot. It goes below the text for the top slots and above the
        // image for the bottom slots, so it stays on screen.
        if (n == activeItem) {
            if (n < 2) {
                textY += 7;
            } else {
                textY = textY - (7 + cursorImage3.getHeight());
            }
            g.drawImage(cursorImage3, textX, textY, 20);
        }
    }

    /**
     * Lays out cellCheck[slotIndex] cells, four per line. Each cell is centred on its point, so x
     * is clamped to keep half a cell inside the screen edge, or past 106 for the right-hand slots.
     * For example, 6 pending cells draw 4 on the first line and 2 on the next.
     */
    public static void drawScoreRow(Graphics g, int x, int y, int slotIndex) {


        y += 0;

        // Slot 0's row is hidden in one blinking in-game state, when levelId is 2 and
        // actionQueue[0] is 145.
        if (slotIndex == 0 && inGame && blinkOn & levelId == 2
                && actionQueue[0] == 145)
            return;
        if (x < cellImage.getWidth() / 2)
            x = cellImage.getWidth() / 2;
        if ((slotIndex == 1 || slotIndex == 3) &&
                x < 106 + cellImage.getWidth() / 2) {
            x = 106 + cellImage.getWidth() / 2;
        }
        byte cells = cellCheck[slotIndex];
        int column = 0;
        int xx = x;
        y += 1;
        // four cells per line
        for (int i = 0; i < cells; ) {
            drawScoreCell(g, slotIndex, xx, y, i);
            xx += cellImage.getWidth();
            if (column == 3) {
                xx = x;
                y += cellImage.getHeight();
                column = 0;
            } else {
                ++column;
            }

            ++i;
        }
    }

    /**
     * Starts the cell transfer at frame 2, so the very next 100 ms tick reaches frame 3 and moves
     * the first cell.
     */
    public static void resetTimer() {
        elapsed2 = 0;
        animating = true;
        animFrame = 2;
    }

    /**
     * Advances one frame per tick of at least 100 ms, cycling through frames 0 to 3. On each frame
     * 3, one pending cell of the active slot moves from cellCheck to cellTally; other slots simply
     * have their pending count cleared. The animation stops when the active slot has none left.
     * elapsed2 is zeroed rather than reduced by 100, so any surplus time is dropped.
     */
    public static void updateTimer2(long elapsedMillis) {
        elapsed2 += elapsedMillis;
        if (elapsed2 < 100)
            return;

        animFrame = ((animFrame + 1) % 4);

        if (animFrame == 3) {
            int i;
            for (i = 0; i < hintLevel; ++i) {
                if (i == activeItem) {
                    if (cellCheck[i] > 0) {
                        cellTally[i]++;
                        cellCheck[i]--;
                    }

                    // Also clamps a negative pending count to zero, which ends the animation.
                    if (cellCheck[i] <= 0) {
                        cellCheck[i] = 0;
                        animating = false;
                    }
                } else {
                    cellCheck[i] = 0;
                }
            }
        }

        elapsed2 = 0;
    }

    /**
     * While animating, frames 0 and 1 show every slot's cells. Frames 2 and 3 show only the active
     * slot, and frame 2 highlights its last pending cell, the one about to move. Slots that are
     * not active vanish on frames 2 and 3, so the active row appears to blink.
     */
    public static void drawScoreCell(Graphics g, int slotIndex, int x, int y, int cellIndex) {
        if (animating) {
            switch (animFrame) {
                case 0:
                case 1:
                    g.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 2:
                    if (slotIndex == activeItem) {
                        if (cellIndex == cellCheck[slotIndex] - 1)
                            g.drawImage(cellHighlight, x, y, Graphics.HCENTER | Graphics.VCENTER);
                        else
                            g.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    return;
                case 3:
                    if (slotIndex == activeItem)
                        g.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                default:
                    return;
            }
        }
        g.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws each of the first hintLevel slots. While blinking with dialogCode 9, slots whose tally
     * has reached threshold are left out; in game with actionQueue[0] at 121, nothing is drawn at
     * all.
     */
    public static void drawSlots(Graphics g) {
        if (inGame && blinkOn && actionQueue[0] == 121)
            return;
        for (int i = 0; i < hintLevel; ++i) {
            if (!blinkOn || dialogCode != 9 || cellTally[i] < threshold)
                drawSlot(i, g);
        }
    }

    /**
     * Counts the letters a move uses. If infoBytes[activeItem] is nonzero, it counts rack
     * positions set in horizMask or inputSubmode. Otherwise it counts rack entries fillWord has
     * set to 0xFF, minus one. For example, 2 used entries give 1.
     */
    public static int countMarks() {
        int markCount = 0;

        for (int index = 0; index < boardFlags[0].length; ++index)
        {
            if (infoBytes[activeItem] != 0)
            {
                boolean isCheckMarkSet = (horizMask & (1 << index)) == (1 << index);
                boolean isSubModeSet = (inputSubmode & (1 << index)) == (1 << index);

                if (isCheckMarkSet == true || isSubModeSet == true)
                {
                    markCount++;
                }
            }
            else if ((byte)(boardFlags[0][index] & 0xFF) == -1)
            {
                markCount++;
            }
        }

        if (infoBytes[activeItem] == 0)
        {
            markCount--;
        }

        return markCount;
    }

    /**
     * Base score is countMarks plus countOpenNeighbors. Then each blank cell in the word's span
     * that is matchable or an anchor adds 1. The span runs down from curRow/curCol when decodeMode
     * is 0 and across when it is 1. If any blank in the span is an anchor, pending cells weighted
     * by bonusA (active slot) and bonusB (slot 0) are added and the method returns at once.
     */
    public static int scoreMove() {
        int score = 0;
        int tmpScore = 0;

        int count = countMarks();
        tmpScore += count;
        score += tmpScore + countOpenNeighbors();
        switch (decodeMode) {
            case 0:
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow + i][curCol] & 0x001F) == 31
                            && (isMatchable((byte) (curRow + i), (byte) curCol)
                            || isAnchorCell((byte) (curRow + i), (byte) curCol))) {
                        score += 1;
                    }
                }
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow + i][curCol] & 0x001F) == 31
                            && isAnchorCell((byte) (curRow + i), (byte) curCol)) {
                        return score + cellCheck[activeItem] * bonusA
                                + cellCheck[0] * bonusB;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow][curCol + i] & 0x001F) == 31
                            && (isMatchable((byte) curRow, (byte) (curCol + i))
                            || isAnchorCell((byte) curRow, (byte) (curCol + i)))) {
                        score += 1;
                    }
                }
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow][curCol + i] & 0x001F) == 31
                            && isAnchorCell((byte) curRow, (byte) (curCol + i))) {
                        return score + cellCheck[activeItem] * bonusA
                                + cellCheck[0] * bonusB;
                    }
                }
                break;
        }
        return score;
    }

    /**
     * With infoBytes[activeItem] nonzero, it counts filled cells in the word's span that belong to
     * another slot. For each blank cell in the span, it also counts other-owned filled cells along
     * the crossing line in both directions, until a blank or the edge. Otherwise it scans the
     * whole board for unmarked cells owned by another slot that have the 0x0400 flag set.
     */
    public static int countOpenNeighbors() {
        int count = 0;

        if (infoBytes[activeItem] != 0) {
            switch (decodeMode) {
                case 0:
                    for (int y = curRow; y < curRow + wordLength; y++) {
                        boolean p1 = ((board[y][curCol] & 0x001F) == 31);
                        if (p1 == false) {
                            int owner = (board[y][curCol] & 0xC0) >> 6;
                            if (owner != activeItem)
                                count++;
                        } else {
                            for (int x = curCol - 1; x >= 0; x--) {
                                if ((board[y][x] & 0x001F) == 31)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != activeItem)
                                    count++;
                            }
                            for (int x = curCol + 1; x < 7; x++) {
                                if ((board[y][x] & 0x001F) == 31)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != activeItem)
                                    count++;
                            }
                        }
                    }

                    break;

                default:

                    for (int x = curCol; x < curCol + wordLength; x++) {
                        boolean p1 = ((board[curRow][x] & 0x001F) == 31);
                        if (p1 == false) {
                            int owner = (board[curRow][x] & 0xC0) >> 6;
                            if (owner != activeItem)
                                count++;
                        } else {
                            for (int y = curRow - 1; y >= 0; y--) {
                                if ((board[y][x] & 0x001F) == 31)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != activeItem)
                                    count++;
                            }
                            for (int y = curRow + 1; y < 7; y++) {
                                if ((board[y][x] & 0x001F) == 31)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != activeItem)
                                    count++;
                            }
                        }
                    }
                    break;

            }

        } else {
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 7; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if (mark != 1) {
                        int owner = (board[y][x] & 0xC0) >> 6;
                        if (owner != activeItem) {
                            int flag = (board[y][x] & 0x0400) >> 10;
                            if (flag == 1)
                                count++;
                        }
                    }

                }

        }
        return count;
    }

    /**
     * Does nothing while a saved game exists. Otherwise it replaces infoBytes with four zeroed
     * entries. A one-slot game is raised to two slots, and the second slot takes bgType. Bit 0 of
     * flags2 is cleared only when bgType is 1 and exactlyOneActive holds; in every other case it
     * is set.
     */
    public static void startLevel2() {
        if (hasSavedGame == true) {
            return;
        }

        releaseLevel();

        infoBytes = new byte[4];

        for (int i = 0; i < hintLevel; i = ((byte) i)) {
            infoBytes[i] = 0;

            i++;
        }

        if (hintLevel == 1) {
            hintLevel++;
            infoBytes[1] = bgType;
        }

        if (bgType == 1 && exactlyOneActive() == true) {
            flags2 = (short) (flags2 & ~(1));
        } else
            flags2 = (short) (flags2 | 1);

    }

    public static void releaseLevel()
    {
        infoBytes = null;
    }

    /**
     * The -1 sentinels mean evaluateMove stores only scores above -1, and placeWord treats
     * altScore == -1 as having no alternative.
     */
    public static void resetCursor() {
        bestRow = -1;
        bestCol = -1;
        bestDir = -1;
        bestScore4 = -1;
        bestWord = null;

        altRow = -1;
        altCol = -1;
        altDir = -1;
        altScore = -1;
        altWord = null;
        gameOver = false;
    }


    /**
     * Loads the search weights for difficulty 1, 2 or 3. Any other value returns with every weight
     * unchanged. actionCode becomes the number of candidates placeWord needs when the centre is
     * empty; chosenState is the number it needs otherwise.
     */
    public static void setDifficulty(int difficulty) {
        int code = 0;
        if (difficulty == 1) {
            dataLen = 5;
            ammo = -1;
            maxAmmo = 7;
            hintChance = 19;
            hintWeight = 17;
            bonusA = 0;
            bonusB = 0;
            animFrame2 = 3;
            chosenState = 9;
            code = 5;
        } else if (difficulty == 2) {
            dataLen = 5;
            ammo = 2;
            maxAmmo = 3;
            hintChance = 11;
            hintWeight = 6;
            bonusA = 1;
            bonusB = 0;
            animFrame2 = 4;
            chosenState = 5;
            code = 3;
        } else {
            if (difficulty != 3)
                return;

            dataLen = 0;
            ammo = 7;
            maxAmmo = -2;
            hintChance = 2;
            hintWeight = 0;
            bonusA = 1;
            bonusB = 1;
            animFrame2 = 5;
            chosenState = 3;
            code = 1;
        }

        actionCode = code;
    }

    /**
     * Rates the candidate held in curRow, curCol, decodeMode and wordBuffer. Only moves using at
     * most animFrame2 letters count. Difficulty 2 with 2 letters, scoreMove 6 and 1 open neighbour
     * gives 5*2 + 2*6 - 3*1 = 19. Note that scoreMove calls countMarks and countOpenNeighbors
     * again, and collected counts every qualifying candidate.
     */
    public static int evaluateMove() {
        int score = 0;

        int turn = countMarks();
        if (turn <= animFrame2) {
            stateTimer++;

            score = dataLen * turn + ammo * scoreMove()
                    - maxAmmo * countOpenNeighbors();

            if (score > bestScore4) {
                bestScore4 = score;

                bestRow = curRow;
                bestCol = curCol;

                bestDir = decodeMode;

                bestWord = new String(wordBuffer, 0, wordLength);

            }

            // a random candidate, kept as an alternative to the best one
            int roll;
            // The sign of one draw decides whether a second draw is used as it is or negated, so
            // roll can take any int value.
            if (random.nextInt() > 0)
                roll = random.nextInt();
            else roll = -random.nextInt();
            if (roll > altScore) {
                altScore = roll;

                altRow = curRow;
                altCol = curCol;

                altDir = decodeMode;

                altWord = new String(wordBuffer, 0, wordLength);

            }
        }
        return score;
    }

    /**
     * Gives up, by clearing bestWord, when too few candidates were collected: at least actionCode
     * are needed on an empty centre, and chosenState otherwise. A roll from 0 to 100 below
     * hintChance swaps in the alternative; at difficulty 1 that is 19 rolls in 101.
     */
    public static void placeWord() {
        if ((board[3][3] & 0x001F) == 31) {
            if (actionCode > stateTimer)
                bestWord = null;
        } else if (chosenState > stateTimer)
            bestWord = null;

        if (bestWord == null)
            return;

        int roll = 0 + (random.nextInt() & 0x7FFFFFFF) % 101;
        if (roll < hintChance && altScore != -1) {
            bestRow = altRow;
            bestCol = altCol;
            bestWord = altWord;
            bestDir = altDir;

        }
        try {
            wordLength = bestWord.length();
            // On an empty centre, a change of direction swaps row and column, mirroring the start
            // across the diagonal. A word of length 3 or less is then centred on index 3; length 3
            // gives start 3 - 1 = 2, covering 2 to 4.
            if ((board[3][3] & 0x001F) == 31) {
                // on an empty centre the direction is picked at random
                int newDir = (random.nextInt() & 0x7FFFFFFF) % 2 == 1 ? 0 : 1;
                if (bestDir != newDir) {
                    bestDir = newDir;
                    int swap = bestRow;
                    bestRow = bestCol;
                    bestCol = swap;
                }
                if (wordLength <= 3)

                {
                    if (bestDir == 0)
                        bestRow = 3 - wordLength / 2;
                    else
                        bestCol = 3 - wordLength / 2;
                }
            }

            // Any exception from the placement ends the method without propagating, leaving the
            // cells written so far in place.
            fillWord();

        } catch (Exception e) {
        }

    }

    /**
     * Writes bestWord from bestRow/bestCol, moving down when bestDir is 0 and across otherwise.
     * Filled cells are skipped but still advance the position, so existing letters become part of
     * the word. A new cell gets the active slot as owner and letter+32, which sets the 0x0020 mark
     * bit for letter indices below 32.
     */
    public static void fillWord() {
        int row = bestRow;
        int col = bestCol;
        for (int ndx = 0; ndx < bestWord.length(); ndx++) {
            if ((board[row][col] & 0x001F) == 31) {
                byte letter = findCharIndex(bestWord.charAt(ndx));
                board[row][col] = (short) (((board[row][col] & 0xFF00)) +
                        ((activeItem << 6) + letter + 32));

                // the used letter leaves the rack
                for (int i = 0; i < 6; i++) {
                    // Only the first matching rack entry is used up, so a repeated letter consumes
                    // a separate entry for each use.
                    int flagLetter = (byte) (boardFlags[0][i] & 0xff);
                    if (letter == flagLetter) {
                        boardFlags[0][i] = (short) ((boardFlags[0][i] & 0xFF00) | 0xFF);
                        break;
                    }
                }
            }
            if (bestDir == 0) {
                row++;
            } else {
                col++;
            }
        }
    }

    /**
     * Validates the letters placed this turn. aiMode ends as 5 when there are no active pieces, 2
     * when a word is not in the dictionary, 0 on success, and 1 for any other failure. checkShape
     * has to run before findStart because it sets bestDir, which findStart reads.
     */
    public static boolean generateBoard2() {
        aiMode = 1;
        if (hasActivePieces() == false) {
            aiMode = 5;
            return false;
        }

        if (checkShape() == false)
            return false;

        findStart();
        // the centre cell has to be filled
        if ((board[3][3] & 0x001F) == 31)
            return false;

        if (isPlacementValid() == false)
            return false;
        if (checkWords() == false) {
            aiMode = 2;
            return false;
        }
        aiMode = 0;
        return true;
    }

    /**
     * Every marked cell ends on the same start when the marks form one line, which checkShape has
     * already ensured. The values left are those from the last marked cell in row-major order.
     */
    public static void findStart() {
        // walk back from each newly placed letter to the start of its word
        if (bestDir == 0)
        {
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 7; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if ((mark == 1) && ((board[y][x] & 0x001F) != 31)) {
                        for (int row = y; row >= 0; --row) {
                            if ((board[row][x] & 0x001F) == 31)
                                break;

                            if ((board[row][x] & 0x001F) != 31) {
                                bestRow = row;
                                bestCol = x;
                            }
                        }
                    }
                }
        } else {
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 7; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if ((mark == 1) && ((board[y][x] & 0x001F) != 31)) {
                        for (int col = x; col >= 0; --col) {
                            if ((board[y][col] & 0x001F) == 31)
                                break;

                            if ((board[y][col] & 0x001F) != 31) {
                                bestRow = y;
                                bestCol = col;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Scans marked, filled cells in row-major order. The first two decide the direction, and every
     * later cell must stay on that line. Cells between consecutive marks must be filled, so
     * existing letters can bridge gaps: marks at (2,1) and (2,4) pass only if (2,2) and (2,3) hold
     * letters, giving bestDir 1.
     */
    public static boolean checkShape() {
        boolean horizontal = false;
        boolean vertical = false;

        int prevRow = -1;
        int prevCol = -1;

        // Pass 1: Validate line shape and no internal gaps
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // Check if cell is marked
                int mark = (board[row][col] & 0x0020) >> 5;
                if ((mark == 1) && ((board[row][col] & 0x001F) != 31)) {
                    if (prevRow == -1) {
                        prevRow = row;
                        prevCol = col;
                    } else if (horizontal == false && vertical == false) {
                        // Determine initial direction
                        if (prevRow == row) {
                            horizontal = true;
                            // Check for gaps in between
                            if (col - prevCol > 1) {
                                for (int k = prevCol + 1; k < col; k++) {
                                    if ((board[row][k] & 0x001F) == 31)
                                        return false;  // Internal gap
                                }
                            }
                            prevCol = col;
                        } else if (prevCol == col) {
                            vertical = true;
                            // Check for gaps in between
                            if (row - prevRow > 1) {
                                for (int k = prevRow + 1; k < row; k++) {
                                    if ((board[k][col] & 0x001F) == 31)
                                        return false;  // Internal gap
                                }
                            }
                            prevRow = row;
                        } else {
                            return false;  // Diagonal not allowed
                        }
                    } else if (horizontal == true) {
                        // Horizontal mode: check same row and no gaps
                        if (col - prevCol > 1) {
                            for (int k = prevCol + 1; k < col; k++) {
                                if ((board[row][k] & 0x001F) == 31)
                                    return false;  // Internal gap
                            }
                        }
                        prevCol = col;
                        if (prevRow != row)
                            return false;  // Different row
                    } else if (vertical == true) {
                        // Vertical mode: check same column and no gaps
                        if (row - prevRow > 1) {
                            for (int k = prevRow + 1; k < row; k++) {
                                if ((board[k][col] & 0x001F) == 31)
                                    return false;  // Internal gap
                            }
                        }
                        prevRow = row;
                        if (prevCol != col)
                            return false;  // Different column
                    }
                }
            }
        }

        // Check if both horizontal and vertical detected (shouldn't happen after previous checks)
        if (horizontal != false && vertical != false) {
            return false;
        }

        // Only one marked cell: determine direction from its neighbours
        if (horizontal == false && vertical == false && prevRow != -1) {
            // A lone mark is taken as vertical if a letter sits above or below it, otherwise as
            // horizontal if one sits beside it. With no marks at all, prevRow stays -1 and the
            // method returns true.
            if (prevRow - 1 >= 0 && (board[prevRow - 1][prevCol] & 0x001F) != 31) {
                vertical = true;
            } else if (prevRow + 1 < 7 && (board[prevRow + 1][prevCol] & 0x001F) != 31) {
                vertical = true;
            } else if ((prevCol - 1 >= 0 && (board[prevRow][prevCol - 1] & 0x001F) != 31) ||
                    (prevCol + 1 < 7 && (board[prevRow][prevCol + 1] & 0x001F) != 31)) {
                horizontal = true;
            }
        }

        // Set final direction
        if (vertical) {
            bestDir = 0;  // Vertical
            return true;
        } else if (horizontal) {
            bestDir = 1;  // Horizontal
            return true;
        }

        // No direction found: the current one is kept
        return true;
    }

    /**
     * Checks rows, then columns. Each run of letters ends at a blank or the edge and is built into
     * wordBuffer through alphabet. Runs longer than one letter that include a mark go to
     * startDecode, and only a decodeStatus of 1 passes. After one run passes, the rest of that row
     * or column is skipped. wordLength keeps its last value.
     */
    public static boolean checkWords() {
        // Check horizontal words
        for (int row = 0; row < 7; row++) {
            wordLength = 0;
            boolean hasMark = false;

            for (int col = 0; col < 7; col++) {
                if ((board[row][col] & 0x001F) != 31) {
                    // Mark bit lookup
                    int mark = (board[row][col] & 0x0020) >> 5;
                    if (mark == 1) {
                        hasMark = true;
                    }
                    byte letterCode = (byte) (board[(byte) row][(byte) col] & 0x001F);
                    wordBuffer[wordLength] = (byte) alphabet[letterCode];
                    wordLength++;
                }
                // A blank cell or the end of the row closes the current word
                if ((board[row][col] & 0x001F) == 31 || col == 6) {
                    if (wordLength > 1 && hasMark) {
                        startDecode(wordBuffer, wordLength);
                        // Check if word is in dictionary
                        if (decodeStatus != 1) {
                            return false;
                        }
                        break;
                    }
                    wordLength = 0;
                    hasMark = false;
                }
            }
        }

        // Check vertical words
        for (int col = 0; col < 7; col++) {
            wordLength = 0;
            boolean hasMark = false;

            for (int row = 0; row < 7; row++) {
                if ((board[row][col] & 0x001F) != 31) {
                    // Mark bit lookup
                    int mark = (board[row][col] & 0x0020) >> 5;
                    if (mark == 1) {
                        hasMark = true;
                    }
                    wordBuffer[wordLength] = (byte) alphabet[board[row][col] & 0x001F];
                    wordLength++;
                }
                // A blank cell or the end of the column closes the current word
                if ((board[row][col] & 0x001F) == 31 || row == 6) {
                    if (wordLength > 1 && hasMark) {
                        startDecode(wordBuffer, wordLength);
                        if (decodeStatus != 1) {
                            return false;
                        }
                        break;
                    }
                    wordLength = 0;
                    hasMark = false;
                }
            }
        }
        return true;
    }

    /**
     * Counts non-empty cells with bit 5 set into activeCount. If the centre cell (3,3) has bit 5,
     * it needs at least two such cells, so the centre alone does not count; otherwise one is
     * enough. Example: only (3,3) flagged gives count 1 and false.
     */
    public static boolean hasActivePieces() {
        activeCount = 0;
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                if (((board[i][j] & 32) >> 5) == 1 && !((board[i][j] & 31) == 31)) {
                    activeCount++;
                }
            }
        }
        if (((board[3][3] & 32) >> 5) == 1) {
            if (activeCount > 1) {
                return true;
            }
        } else {
            if (activeCount >= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks from (bestRow,bestCol) to the board edge, along the first index when bestDir is 0 and
     * along the second index otherwise. flag records that some flagged cell touches a non-empty
     * unflagged neighbour; flag2 records that an empty cell has been passed. A flagged cell after
     * a gap fails at once.
     */
    public static boolean isPlacementValid() {
        if (bestDir == 0) {
            boolean flag = false;
            boolean flag2 = false;
            for (int i = bestRow; i < BOARD_SIZE; i++) {
                if ((((board[i][bestCol] & 32) >> 5) == 1) && !((board[i][bestCol] & 31) == 31)) {
                    // Each neighbour test checks the bounds first, so the short-circuit keeps
                    // indexes in 0..6.
                    if (((i - 1 >= 0) && (((board[i - 1][bestCol] & 32) >> 5) != 1) && !((board[i - 1][bestCol] & 31) == 31))
                            || ((bestCol - 1 >= 0) && (((board[i][bestCol - 1] & 32) >> 5) != 1) && !((board[i][bestCol - 1] & 31) == 31))
                            || ((i + 1 < BOARD_SIZE) && (((board[i + 1][bestCol] & 32) >> 5) != 1) && !((board[i + 1][bestCol] & 31) == 31))
                            || ((bestCol + 1 < BOARD_SIZE) && (((board[i][bestCol + 1] & 32) >> 5) != 1) && !((board[i][bestCol + 1] & 31) == 31))) {
                        flag = true;
                    }
                }
                if ((board[i][bestCol] & 31) == 31) {
                    flag2 = true;
                }
                // Example: bestDir 0, bestRow 2; cells 2 and 3 flagged, 4 empty, 5 flagged returns
                // false at i = 5.
                if ((((board[i][bestCol] & 32) >> 5) == 1) && !((board[i][bestCol] & 31) == 31) && flag2) {
                    return false;
                }
            }
            // With the centre flagged, adjacency is not required; otherwise the line must touch an
            // existing unflagged tile.
            if (((board[3][3] & 32) >> 5) == 1) {
                return true;
            } else if (!flag) {
                return false;
            }
        } else {
            boolean flag = false;
            boolean flag2 = false;
            for (int j = bestCol; j < BOARD_SIZE; j++) {
                if (!((board[bestRow][j] & 31) == 31)) {
                    if ((board[bestRow][j] & 32) >> 5 == 1) {
                        if (((bestRow - 1 >= 0) && (((board[bestRow - 1][j] & 32) >> 5) != 1) && !((board[bestRow - 1][j] & 31) == 31))
                                || ((j - 1 >= 0) && (((board[bestRow][j - 1] & 32) >> 5) != 1) && !((board[bestRow][j - 1] & 31) == 31))
                                || ((bestRow + 1 < BOARD_SIZE) && (((board[bestRow + 1][j] & 32) >> 5) != 1) && !((board[bestRow + 1][j] & 31) == 31))
                                || ((j + 1 < BOARD_SIZE) && (((board[bestRow][j + 1] & 32) >> 5) != 1) && !((board[bestRow][j + 1] & 31) == 31))) {
                            flag = true;
                        }
                    }
                }
                if ((board[bestRow][j] & 31) == 31) {
                    flag2 = true;
                }
                if ((((board[bestRow][j] & 32) >> 5) == 1) && !((board[bestRow][j] & 31) == 31) && flag2) {
                    return false;
                }
            }
            if (((board[3][3] & 32) >> 5) == 1) {
                return true;
            } else if (!flag) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dialog 9 reloads state and starts the panel-growing transition at x 64 and height 5. Every
     * other case first renders the current screen into a 127×159 offscreen logoImage, which is
     * then wiped in from the corner. Both paths set elapsedMs to -1 so that the first update only
     * starts the clock.
     */
    public static void initScreen() {
        if (dialogCode == 9) {
            requestStop();
            actionTimer = 64;
            bonus = 5;
            try {
                if (backImage == null) {
                    // A load failure is ignored here; drawTransition returns early while backImage
                    // is null.
                    backImage = Image.createImage("/g");
                }
            } catch (Exception e) {
            }
            elapsedMs = -1;
            busyFlag = true;
        } else {
            // Snapshot of the scene drawn once; drawTransition only blits it inside a moving clip.
            logoImage = Image.createImage(127, 159);
            Graphics g = logoImage.getGraphics();
            setIconSet(7);
            animateTick();
            paintScene(g);
            drawSlots(g);
            drawBoard(g);
            animateTick();
            try {
                if (backImage == null) {
                    backImage = Image.createImage("/g");
                }
            } catch (Exception e) {
                stopTransition();
                setupScreen();
                return;
            }
            animateTick();
            // Starting at 128,160 puts the wipe corner at the bottom-right screen corner, so the
            // clip starts empty.
            actionTimer = 128;
            bonus = 160;
            elapsedMs = -1;
            busyFlag = true;
        }
    }

    /**
     * Advances the transition by delta milliseconds. The first call after initScreen only zeroes
     * elapsedMs, so a long delta spent in setup is not counted.
     */
    public static final void updateTransition(long delta) {
        if (!busyFlag) {
            return;
        }
        if (elapsedMs == -1) {
            elapsedMs = 0;
            return;
        } else {
            elapsedMs += delta;
        }
        if (dialogCode == 9) {
            // The cast applies to elapsedMs before the multiply. Example: 469 ms gives 469*160/500
            // = 150, which ends the transition, so it lasts about 469 ms.
            bonus = (int) elapsedMs * 160 / 500;
            if (bonus >= 150) {
                stopTransition();
                bonus = 150;
                return;
            }
        } else {
            // actionTimer falls linearly from 128 at 0 ms to 0 at 1000 ms and keeps going
            // negative, while bonus follows it scaled to 160. Example: 500 ms gives 64 and 80.
            actionTimer = (int) (128 - (elapsedMs * 128) / 1000);
            bonus = 160 * actionTimer / 128;
            // Ends only after the image has moved past the left edge by half its width. Example: a
            // 40-pixel-wide image needs actionTimer below -20, which first happens at 1164 ms.
            if ((actionTimer < -backImage.getWidth() / 2) && (bonus <= 0)) {
                setupScreen();
                stopTransition();
            }
        }
    }

    public static final void drawTransition(Graphics g) {
        // Limits all drawing to the 128×160 screen before any early return.
        g.setClip(0, 0, 128, 160);
        if (backImage == null) {
            return;
        }
        if (dialogCode == 9) {
            // The panel grows with bonus; the image is then drawn at its lower edge.
            drawPanel(g, 5, 5, 118, bonus);
            // When the image would pass the bottom of the screen, the clip height is cut to the
            // rows left below bonus - 6.
            if (bonus - 6 < 160 - backImage.getHeight()) {
                // The clip is half the image wide, starting where the image starts, so only its
                // left half shows.
                g.setClip(actionTimer - backImage.getWidth() / 4,
                        bonus - 6,
                        backImage.getWidth() / 2,
                        backImage.getHeight());
            } else {
                g.setClip(actionTimer - backImage.getWidth() / 4,
                        bonus - 6,
                        backImage.getWidth() / 2,
                        160 - bonus - (-6));
            }
            g.drawImage(backImage,
                    actionTimer - backImage.getWidth() / 4,
                    bonus - 6, Graphics.TOP | Graphics.LEFT);
        } else {
            // The clip runs from the corner (actionTimer,bonus) to the bottom-right of the screen,
            // so the snapshot grows from nothing at 128,160 to the full screen at 0,0; once either
            // value is negative the whole snapshot shows.
            if ((actionTimer >= 0) && (bonus >= 0)) {
                g.setClip(actionTimer, bonus,
                        128 - actionTimer, 160 - bonus);
            } else {
                g.setClip(0, 0, 128, 160);
            }
            g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Skips the overlay while its anchor point, 3 pixels right and 8 below the corner, is
            // still at or past the screen edge.
            if (actionTimer - (-3) >= 128) {
                return;
            }
            if (bonus - (-8) >= 160) {
                return;
            }
            // The clip covers the half-width to the left of the bottom-right anchor, so only the
            // right half of backImage shows.
            g.setClip(actionTimer - backImage.getWidth() / 2 - (-3),
                    bonus - backImage.getHeight() - (-8),
                    backImage.getWidth() / 2,
                    backImage.getHeight());
            g.drawImage(backImage,
                    actionTimer - (-3),
                    bonus - (-8), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static final void stopTransition() {
        logoImage = null;
        busyFlag = false;
    }

    /**
     * Sets marker bits for the current nextState and moves to the following state. Any other
     * nextState value leaves the state unchanged, but the final pass still runs.
     */
    public static void advanceStage() {
        switch (nextState) {
            case 3: {
                for (int i = 0; i < board.length; i++) {
                    for (int j = 0; j < board[i].length; j++) {
                        if (!((board[i][j] & 31) == 31)) {
                            // Every non-empty cell gets both bit 14 and bit 10; empty cells are
                            // never marked.
                            board[i][j] |= 16384;
                            board[i][j] |= 1024;
                        }
                    }
                }
                nextState = 4;
            }
            break;
            case 11: {
                resetTimer();
                nextState = 12;
            }
            break;
            case 9: {
                for (byte i = 0; i < board.length; i++) {
                    for (byte j = 0; j < board[i].length; j++) {
                        if (!((board[i][j] & 31) == 31)) {
                            // Here only the eight anchor cells get bit 14, while every non-empty
                            // cell gets bit 10.
                            if (isAnchorCell(i, j)) {
                                board[i][j] |= 16384;
                            }
                            board[i][j] |= 1024;
                            board[i][j] |= 1024;
                        }
                    }
                }
                nextState = 4;
            }
            break;
            case 7: {
                // The cell at bestRow,bestCol is marked before markLine, because markLine only
                // sets bit 10.
                board[bestRow][bestCol] |= 16384;
                board[bestRow][bestCol] |= 1024;
                markLine(wordLength);
                nextState = 2;
            }
            break;
        }
        // Each cell with bit 10 has its three-bit field at bits 11–13 set to 4: the mask 14336
        // clears the field and 8192 is 4 << 11. Runs for every state.
        for (byte i = 0; i < board.length; i++) {
            for (byte j = 0; j < board[i].length; j++) {
                if (((board[i][j] & 1024) >> 10) == 1) {
                    board[i][j] = (short) ((board[i][j] & ~14336) + 8192);
                }
            }
        }
    }

    public static boolean isComplete() {
        return false;
    }

    /**
     * Sets bit 10 on length cells from (bestRow,bestCol), along the first index when bestDir is 0.
     * For each such cell with bit 5, it also spreads across the other index in both directions
     * until it reaches an empty cell or the edge. The start plus length must not pass 7, or the
     * index goes out of range.
     */
    public static void markLine(int length) {
        if (bestDir == 0) {
            for (int i = bestRow;
                    i < bestRow + length;
                    i++) {
                board[i][bestCol] |= 1024;
                // Example: bestDir 0, bestCol 2 with (4,2) flagged marks (4,1) and (4,0), unless
                // an empty cell ends the run first, then (4,3) onward.
                if (((board[i][bestCol] & 32) >> 5) == 1) {
                    for (int j = bestCol - 1;
                            j >= 0 && !((board[i][j] & 31) == 31);
                            j--) {
                        board[i][j] |= 1024;
                    }
                    for (int j = bestCol + 1;
                            j < BOARD_SIZE && !((board[i][j] & 31) == 31);
                            j++) {
                        board[i][j] |= 1024;
                    }
                }
            }
        } else {
            for (int j = bestCol;
                    j < bestCol + length;
                    j++) {
                board[bestRow][j] |= 1024;
                if (((board[bestRow][j] & 32) >> 5) == 1) {
                    for (int i = bestRow - 1;
                            i >= 0 && !((board[i][j] & 31) == 31);
                            i--) {
                        board[i][j] |= 1024;
                    }
                    for (int i = bestRow + 1;
                            i < BOARD_SIZE && !((board[i][j] & 31) == 31);
                            i++) {
                        board[i][j] |= 1024;
                    }
                }
            }
        }
    }

    /**
     * Builds history2 from palette columns chosen by colorIndex. Rows 31–46 become styles 0–3, and
     * rows 27, 28, 30, 29 in that order become style 4. The board is rebuilt only when there is no
     * saved game, so a restored board is kept.
     */
    public static void loadPalette() {
        history2[0] = colorThemes[31][colorIndex];
        history2[1] = colorThemes[32][colorIndex];
        history2[2] = colorThemes[33][colorIndex];
        history2[3] = colorThemes[34][colorIndex];

        history2[4] = colorThemes[35][colorIndex];
        history2[5] = colorThemes[36][colorIndex];
        history2[6] = colorThemes[37][colorIndex];
        history2[7] = colorThemes[38][colorIndex];

        history2[8] = colorThemes[39][colorIndex];
        history2[9] = colorThemes[40][colorIndex];
        history2[10] = colorThemes[41][colorIndex];
        history2[11] = colorThemes[42][colorIndex];

        history2[12] = colorThemes[43][colorIndex];
        history2[13] = colorThemes[44][colorIndex];
        history2[14] = colorThemes[45][colorIndex];
        history2[15] = colorThemes[46][colorIndex];

        history2[16] = colorThemes[27][colorIndex];
        history2[17] = colorThemes[28][colorIndex];
        history2[18] = colorThemes[30][colorIndex];
        history2[19] = colorThemes[29][colorIndex];
        if (hasSavedGame) {
            return;
        }
        // Old arrays are dropped before the new ones are made; clearBoard and clearSlots then need
        // the new arrays to exist.
        releaseBoards();
        board = new short[BOARD_SIZE][];
        for (int i = 0; i < board.length; i++) {
            board[i] = new short[BOARD_SIZE];
        }
        clearBoard();
        // Two rows of seven slot words; row 0 holds glyph and flag bits, and row 1 is reset to
        // EMPTY by clearSlots.
        boardFlags = new short[2][BOARD_SIZE];
        clearSlots();
    }

    public static void releaseBoards() {
        // Nulls each row before the outer references; either array may already be null.
        if (board != null) {
            for (int i = 0;
                    i < board.length;
                    i++) {
                board[i] = null;
            }
        }
        board = null;
        if (boardFlags != null) {
            boardFlags[0] = null;
            boardFlags[1] = null;
        }
        boardFlags = null;
    }

    public static final void clearBoard() {
        for (int i = 0;
                i < board.length;
                i++) {
            for (int j = 0;
                    j < board[i].length;
                    j++) {
                // Every cell gets glyph 31, the value all emptiness tests look for.
                board[i][j] = (short) EMPTY;
            }
        }
    }

    public static final void clearSlots() {
        for (int i = 0;
                i < boardFlags[0].length;
                i++) {
            // (short)0xFF00 keeps the high byte and the low byte becomes 0xFF, which drawSlots2
            // reads as glyph -1 through the byte cast.
            boardFlags[0][i] = (short) ((boardFlags[0][i] & (short) 0xFF00) | EMPTY);
            boardFlags[1][i] = (short) EMPTY;
            // Clears bits 9 and 8, then clears bits 10–12 and sets them to 0, leaving only bits
            // 13–15 from before.
            boardFlags[0][i] &= ~(0x200);
            boardFlags[0][i] &= ~(0x100);
            boardFlags[0][i] = (short) ((boardFlags[0][i] & (~(7 << 10))) + (0 << 10));
        }
    }

    public static void releaseFont() {
        fontImage2 = null;
    }

    /**
     * If loading fails, fontImage2 stays null and drawGlyph2 then draws nothing.
     */
    public static void loadTileFont() {
        try {
            fontImage2 = Image.createImage("/f");
        } catch (Exception e) {
        }
    }

    /**
     * When inGame and blinkOn, action code 119 hides the frame, highlights, cursor and grid, and
     * 118 hides the slot row, so these parts flash on alternate frames. Cells are always drawn.
     * Codes 120 and 135, or anyReachedThreshold, stop before paintTimer.
     */
    public static void drawBoard(Graphics g) {
        if (!inGame || !blinkOn || (actionQueue[0] != (119))) {
            g.setColor(colorThemes[12][colorIndex]);
            // Frame geometry: an 83×83 area at 23,20 with four-pixel outer and three- or
            // four-pixel inner bevels on each side.
            g.fillRect(23, 20, 83, 83);

            g.setColor(colorThemes[14][colorIndex]);
            g.fillRect(23, 20, 4, 84); // left
            g.fillRect(23, 20, 84, 4); // top

            g.setColor(colorThemes[15][colorIndex]);
            g.fillRect(27, 24, 3, 80); // inner left
            g.fillRect(27, 24, 80, 4); // inner top

            g.setColor(colorThemes[17][colorIndex]);
            g.fillRect(103, 20, 3, 84); // right
            g.fillRect(23, 100, 84, 3); // bottom

            g.setColor(colorThemes[16][colorIndex]);
            g.fillRect(99, 20, 4, 80); // inner right
            g.fillRect(23, 96, 80, 4); // inner bottom
            drawHighlights(g);
            drawTargetCell(g);
            drawGrid(g);
        }
        if (!inGame || !blinkOn || (actionQueue[0] != (118))) {
            drawSlots2(g);
        }
        drawCells(g);
        if (inGame && blinkOn) {
            switch (actionQueue[0]) {
                case 120:
                case 135:
                    return;
            }
        }
        if (anyReachedThreshold()) {
            return;
        }
        if (autoFire || inGame) {
            {
                paintTimer(g);
            }
        }
    }

    /**
     * Anchor squares are filled first and matchable squares second, so a cell that is both shows
     * the second colour.
     */
    public static void drawHighlights(Graphics g) {
        g.setColor(0xFD66FF);
        for (byte x = 0; x < BOARD_SIZE; x++) {
            for (byte y = 0; y < BOARD_SIZE; y++) {
                if (isAnchorCell(x, y)) {
                    // x is the horizontal index here, matching drawCells, with an 11-pixel square
                    // inside each 12-pixel cell.
                    g.fillRect(23 + 12 * x, 20 + 12 * y, 11, 11);
                }
            }
        }
        g.setColor(0xFFAC0E);
        for (byte x = 0; x < BOARD_SIZE; x++) {
            for (byte y = 0; y < BOARD_SIZE; y++) {
                if (isMatchable(x, y)) {
                    g.fillRect(23 + 12 * x, 20 + 12 * y, 11, 11);
                }
            }
        }

    }

    /**
     * For each cell, draws its top and left edges one pixel short at each end, leaving the grid
     * corners as gaps. The two loops after it close the bottom row and right column at index
     * BOARD_SIZE.
     */
    public static void drawGrid(Graphics g) {
        g.setColor(colorThemes[13][colorIndex]); // grid
        int y;
        for (int x = 0; x < BOARD_SIZE; x++) {
            for (y = 0; y < BOARD_SIZE; y++) {
                g.drawLine(22 + x * 12 + 0 + 1,
                        19 + y * 12 + 0,
                        22 + (x + 1) * 12 + 0 - 1,
                        19 + y * 12 + 0);
                g.drawLine(22 + x * 12 + 0,
                        19 + y * 12 + 0 + 1,
                        22 + x * 12 + 0,
                        19 + (y + 1) * 12 + 0 - 1);
            }
        }
        for (int x = 0; x < BOARD_SIZE; x++) {
            g.drawLine(22 + x * 12 + 0 + 1,
                    19 + BOARD_SIZE * 12 + 0,
                    22 + (x + 1) * 12 + 0 - 1,
                    19 + BOARD_SIZE * 12 + 0);
        }
        for (y = 0; y < BOARD_SIZE; y++) {
            g.drawLine(22 + BOARD_SIZE * 12 + 0,
                    19 + y * 12 + 0 + 1,
                    22 + BOARD_SIZE * 12 + 0,
                    19 + (y + 1) * 12 + 0 - 1);
        }
        // Glyph 42 falls on the second font row and lands inside the centre cell (3,3), whose
        // square spans 58–69 by 55–66.
        drawGlyph2(g, 42, 62, 58);
    }

    public static void drawSlots2(Graphics g) {
        for (int x = 0; x <= (BOARD_SIZE - 1); x++) {
            // By precedence the level test is grouped, so this reads: inGame, and level 2 with
            // action 117 or 130 or one of the listed levels, and this is the selected slot.
            if (inGame && ((levelId == (2)) && ((actionQueue[0] == (117)) || (actionQueue[0] == (130))) || (levelId == (15)) || (levelId == (17)) || (levelId == (19)) || (levelId == (26)) || (levelId == (27)) || (levelId == (28)) || (levelId == (29)) || (levelId == (30))) && (x == selectedSlot)) {
                drawCell(g, 4, (byte) (boardFlags[0][x] & (short) 0x00FF), 22 + x * 12, 119);
            } else {
                // Slots always use style 4, and the glyph byte is the slot's low byte, where 0xFF
                // becomes -1.
                drawTile(g, 4, (byte) (boardFlags[0][x] & (short) 0x00FF), 22 + x * 12, 119);
                if (x == (BOARD_SIZE - 1)) {
                    g.setColor(colorThemes[12][colorIndex]);
                    // The seventh slot is always overpainted in the board background colour,
                    // whatever it holds.
                    g.fillRect(22 + x * 12 + 1, 120, 9, 9);
                } else if ((byte) (boardFlags[0][x] & (short) 0x00FF) == -1) {
                    g.setColor(colorThemes[26][colorIndex]); // empty slot
                    g.fillRect(22 + x * 12 + 1, 120, 9, 9);
                }
            }
        }
    }

    /**
     * Draws each non-empty cell with style 4 when bit 5 is set, otherwise with bits 6–7. Example:
     * 0x45 has bit 5 clear, style 1 and glyph 5, so it uses history2[4..7].
     */
    public static void drawCells(Graphics g) {
        for (byte x = 0; x < board.length; x++) {
            for (byte y = 0; y < board[x].length; y++) {
                if (!((board[x][y] & 31) == 31)) {
                    byte glyph = (byte) (board[x][y] & 31);
                    drawTile(g,
                            (((board[x][y] & 32) >> 5) == 1) ? 4
                                    : (board[x][y] & (3 << 6)) >> 6,
                            (byte) (glyph),
                            22 + x * 12,
                            19 + y * 12);
                }
            }
        }
    }

    /**
     * Draws a 12-pixel bevelled tile with its top-left at x,y, using four consecutive colours from
     * history2 starting at style*4: the interior fill, the top and left edges, the inner bottom
     * and right, and the outer right edge with corner pixels. The black shadow is drawn last.
     */
    public static void drawTile(Graphics g, int style, byte glyph, int x, int y) {
        int i = style * 4;
        g.setColor(history2[i++]);
        g.fillRect(x + 1, y + 1, 9, 9);
        g.setColor(history2[i++]);
        g.drawLine(x + 1,
                y, x + 12 - 3, y);
        g.drawLine(x, y + 1,
                x, y + 12 - 3);
        g.setColor(history2[i++]);
        g.drawLine(x + 1,
                y + 12 - 2, x + 12 - 3, y + 12 - 2);
        g.drawLine(x + 12 - 2,
                y + 1,
                x + 12 - 2,
                y + 12 - 3);
        g.setColor(history2[i]);
        g.drawLine(x + 12 - 3,
                y, x + 12 - 3, y);
        g.drawLine(x + 12 - 1,
                y + 1,
                x + 12 - 1,
                y + 12 - 2);
        g.drawLine(x + 12 - 2,
                y + 12 - 2,
                x + 12 - 1,
                y + 12 - 2);
        g.setColor(0x000000);
        g.drawLine(x + 1, y + 12 - 1,
                x + 12 - 2, y + 12 - 1); // shadow
        g.drawLine(x, y + 12 - 2, x, y + 12 - 2);
        // -1 means an empty slot; the glyph is placed at x+3, y+2 so the 5×7 glyph sits within the
        // 9×9 face.
        if (glyph != -1) {
            drawGlyph2(g, glyph,
                    x + 6 - 2 - 1, y + 6 - 3 - 1);
        }
    }

    /**
     * Shows one 5×7 glyph by clipping to its box and shifting the font strip left. Ids 0–21 use
     * the first row; larger ids use the second row starting from 22. Example: id 25 draws at x-15,
     * y-7.
     */
    public static void drawGlyph2(Graphics g, int id, int x, int y) {
        if (fontImage2 == null) {
            return;
        }
        g.setClip(x, y, 5, 7);
        if (id <= 21) { // glyphs past 21 are on the second row of the font image
            g.drawImage(fontImage2, x - id * 5, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(fontImage2, x - (id - 21 - 1) * 5, y - 7, Graphics.TOP | Graphics.LEFT);
        }
        // Always restores a full-screen clip, so callers cannot rely on a clip they set before
        // calling.
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Linear search returning the first matching position as a byte, or -1 when the character is
     * absent.
     */
    public static final byte findCharIndex(char cha) {
        for (int i = 0; i < alphabet.length; i++) {
            if (alphabet[i] == cha) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * True for the four corners and four edge midpoints of the 7×7 board; the centre (3,3) is not
     * included.
     */
    public static final boolean isAnchorCell(byte x, byte y) {
        if (x == 0 && y == 0) {
            {
                return true;
            }
        } else if (x == 0 && y == 6) {
            {
                return true;
            }
        } else if (x == 6 && y == 0) {
            {
                return true;
            }
        } else if (x == 6 && y == 6) {
            {
                return true;
            }
        } else if (x == 0 && y == 3) {
            {
                return true;
            }
        } else if (x == 6 && y == 3) {
            {
                return true;
            }
        } else if (x == 3 && y == 0) {
            {
                return true;
            }
        } else if (x == 3 && y == 6) {
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Values 0 and 6 never match. Otherwise a pair matches when it sums to 3 or 9 or differs by
     * exactly 3: 1 and 2 sum to 3, 4 and 5 sum to 9, 7 and 4 differ by 3, while 2 and 2 fail every
     * test.
     */
    public static final boolean isMatchable(byte first, byte second)
    {
        if (first == 0 || first == 6) return false;
        if (second == 0 || second == 6) return false;
        int sum = first + second;
        if (sum == 3) return true;
        if (first - second == 3) return true;
        if (second - first == 3) return true;
        return sum == 9;
    }

    public static void resetCursor2()
    {
        bonusFlag   = 0;
        bestScore3  = 3;
        boardHeight = 3;
    }

    /**
     * Cells are 12 pixels on a side, with the grid origin at (22, 19). The arrow y of row*12 + 26
     * is the cell's vertical centre plus one pixel, and the arrows are anchored just outside the
     * cell's left and right edges.
     */
    public static void drawCursor(Graphics g, int col, int row)
    {
        switch(bonusFlag)
        {
            case 0:
                if(imgFire != null)
                    drawSelectionFrame(g, col * 12 + 22, 19 + row * 12);
                break;
            case 1:
                if(arrowLeft != null)
                    g.drawImage(arrowLeft, col * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.RIGHT);
                if(arrowRight != null)
                    g.drawImage(arrowRight, (col + 1) * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.LEFT);
                break;
            case 2:
                if(arrowLeft != null)
                    g.drawImage(arrowLeft, col * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.RIGHT);
                if(arrowUp != null)
                    g.drawImage(arrowUp, (col + 1) * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.LEFT);
                // State 2 draws for a single paint only: after the left and up arrows are shown,
                // the plain left and right pair returns.
                bonusFlag = 1;
                break;
            case 3:
                if(arrowDown != null)
                    g.drawImage(arrowDown, col * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.RIGHT);
                if(arrowRight != null)
                    g.drawImage(arrowRight, (col + 1) * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.LEFT);
                bonusFlag = 1;
                break;
        }
    }

    public static void drawSelectionFrame(Graphics g, int col, int row)
    {
        // top-left corner
        g.setClip(col - 1, row - 1, 6, 6);
        // Each clip keeps only a 6x6 corner of imgFire. Anchoring the image at each corner in turn
        // builds a frame around a 12-pixel cell from one image, sitting one pixel outside the cell
        // at the top and left.
        g.drawImage(imgFire, col - 1, row - 1, Graphics.TOP | Graphics.LEFT);

        // bottom-left corner
        g.setClip(col - 1, row + 6, 6, 6);
        g.drawImage(imgFire, col - 1, row + 12, Graphics.BOTTOM | Graphics.LEFT);

        // top-right corner
        g.setClip(col + 6, row - 1, 6, 6);
        g.drawImage(imgFire, col + 12, row - 1, Graphics.TOP | Graphics.RIGHT);

        // bottom-right corner
        g.setClip(col + 6, row + 6, 6, 6);
        g.drawImage(imgFire, col + 12, row + 12, Graphics.BOTTOM | Graphics.RIGHT);

        // Restores the full-screen clip so later drawing is not confined to the last corner.
        g.setClip(0, 0, 128, 160);
    }

    public static void drawHandSlot(Graphics g, int slot)
    {
        // The hand row sits at y 119, with the same x spacing as the board. The frame only appears
        // while a selection is active.
        if(imgFire != null && bonusFlag != 0)
            drawSelectionFrame(g, slot * 12 + 22, 119);
    }

    public static void resetBoardCursor()
    {
        boardHeight = 3;
        bestScore3 = 3;
        bonusCount  = 0;
        pendingTile = -1;
        bonusFlag = 0;
        if(!hasSavedGame)
            activeItem = 0;
    }

    public static void paintBoard(Graphics g)
    {
        // No cursor is drawn while the current item's info byte is set or another state is
        // pending.
        if(infoBytes[activeItem] != 0) return;
        if(nextState != 0) return;
        drawCursor(g, bestScore3, boardHeight);
        drawHandSlot(g, bonusCount);
    }

    public static void moveDown()
    {
        // With nothing selected, down moves the first index and wraps 6 to 0. With a selection, it
        // instead offers the next hand tile in the selected cell.
        if(bonusFlag == 0)
            bestScore3 = (bestScore3 == 6) ? 0 : bestScore3 + 1;
        else if(isHandEmpty())
            return;
        else
        {
            // Steps forward past empty slots, wrapping 7 to 0. The loop also stops at slot 6
            // whether it is empty or not, so it always ends.
            do
            {
                bonusCount++;
                if(bonusCount == 7)
                    bonusCount = 0;
            }
            while((byte)(boardFlags[0][bonusCount] & 255) == -1 && bonusCount != 6);
            // Replaces the low byte of the cell with the offered tile value plus the
            // placed-this-turn bit 32 and activeItem shifted by 6, leaving the high byte alone.
            board[bestScore3][boardHeight] = (short)((board[bestScore3][boardHeight] & 0xFF00) + ((activeItem << 6) + (byte)(boardFlags[0][bonusCount] & 255) + 32));
            bonusFlag = 2;
        }
    }

    public static void moveUp()
    {
        // Mirror of moveDown: up wraps the first index 0 to 6, or cycles the offered hand tile
        // backwards (wrapping -1 to 6) and sets bonusFlag to 3.
        if(bonusFlag == 0)
            bestScore3 = (bestScore3 == 0) ? 6 : bestScore3 - 1;
        else if(isHandEmpty())
            return;
        else
        {
            do
            {
                bonusCount--;
                if(bonusCount == -1)
                    bonusCount = 6;
            }
            while((byte)(boardFlags[0][bonusCount] & 255) == -1 && bonusCount != 6);
            board[bestScore3][boardHeight] = (short)((board[bestScore3][boardHeight] & 0xFF00) + ((activeItem << 6) + (byte)(boardFlags[0][bonusCount] & 255) + 32));
            bonusFlag = 3;
        }
    }

    public static void moveRight()
    {
        // Left and right only move the second index, and only while nothing is selected; with a
        // selection they are ignored.
        if(bonusFlag == 0)
            boardHeight = (boardHeight == 6) ? 0 : boardHeight + 1;
    }

    public static void moveLeft()
    {
        if(bonusFlag == 0)
            boardHeight = (boardHeight == 0) ? 6 : boardHeight - 1;
    }

    public static void toggleSelect()
    {
        if(bonusFlag == 0)
        {
            // On the listed levels while inGame, a selection may only start on the cell
            // (cursorCol, cursorCol2).
            if(inGame && (levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130) || levelId == 15 || levelId == 17 || levelId == 19 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 29 || levelId == 30))
                if(bestScore3 != cursorCol || boardHeight != cursorRow)
                    return;
            // Only an empty cell (value 31) or a tile placed this turn (bit 32) can be selected;
            // anything else is a fixed tile.
            if((board[bestScore3][boardHeight] & 31) != 31 && (board[bestScore3][boardHeight] & 32) >> 5 != 1)
                return;
            // An empty cell cannot be selected when there is nothing in the hand to offer.
            if((board[bestScore3][boardHeight] & 31) == 31 && isHandEmpty())
                return;
            bonusFlag = 1;
            pendingTile = (byte)(board[bestScore3][boardHeight] & 31);
            // Empty cell: the first occupied hand slot is offered and written into the cell at
            // once. A tile placed this turn: its value goes back into the first empty hand slot,
            // so it can be cycled again.
            if((board[bestScore3][boardHeight] & 31) == 31)
            {
                selectFirstTile();
                board[bestScore3][boardHeight] = (short)((board[bestScore3][boardHeight] & 0xFF00) + ((activeItem << 6) + (byte)(boardFlags[0][bonusCount] & 255) + 32));
            }
            else
                for(int i = 0; i < boardFlags[0].length; i++)
                    if((byte)(boardFlags[0][i] & 255) == -1)
                    {
                        bonusCount = i;
                        boardFlags[0][bonusCount] = (short)(boardFlags[0][bonusCount] & 0xFF00 | pendingTile & 255);
                        break;
                    }
        }
        else
        {
            // On the listed levels, confirming needs the offered slot to be targetSlot and the
            // cursor to be on the target cell, except when the offered slot is 6.
            if(inGame && (levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130) || levelId == 15 || levelId == 17 || levelId == 19 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 29 || levelId == 30))
                if(selectedSlot != bonusCount || bestScore3 != cursorCol || boardHeight != cursorRow)
                    if(bonusCount != 6)
                        return;
            // Confirming empties the hand slot whose tile now sits in the cell, so that tile lives
            // only on the board.
            boardFlags[0][bonusCount] = (short)(boardFlags[0][bonusCount] & 0xFF00 | 0xFF);
            clearPendingTile();
            bonusFlag = 0;
        }
    }

    public static void selectFirstTile()
    {
        for(int i = 0; i < boardFlags[0].length; i++)
            if((byte)(boardFlags[0][i] & 255) != -1)
            {
                bonusCount = i;
                break;
            }
    }

    public static void advanceLevel()
    {
        // Any open selection is confirmed first, so the hand and board are settled before the
        // level check.
        if(bonusFlag != 0)
            toggleSelect();
        if(!inGame)
        {
            gameOver = true;
            return;
        }
        // With no target slot left on one of these levels, levels 15, 17, 19 and 30 each jump to a
        // fixed levelId with preset values and set nextState 7; the other listed levels fall
        // through with no change.
        if(inGame && levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130) || levelId == 15 || levelId == 17 || levelId == 19 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 29 || levelId == 30)
            if(selectedSlot == -1)
            {
                switch(levelId)
                {
                    case 15:
                        levelId = 20;
                        bestRow = 2;
                        bestCol = 3;
                        wordLength = 3;
                        bestDir = 0;
                        nextState = 7;
                        gameOver = true;
                        break;

                    case 17:
                        levelId = 31;
                        bestRow = 4;
                        bestCol = 1;
                        wordLength = 5;
                        bestDir = 1;
                        nextState = 7;
                        gameOver = true;
                        break;

                    case 19:
                        levelId = 31;
                        bestRow = 6;
                        bestCol = 0;
                        wordLength = 3;
                        bestDir = 1;
                        nextState = 7;
                        gameOver = true;
                        break;

                    case 30:
                        bestRow = 3;
                        bestCol = 1;
                        wordLength = 4;
                        bestDir = 0;
                        nextState = 7;
                        gameOver = true;
                        levelId = 31;
                        break;
                }
                return;
            }
    }

    public static void clearPendingTile()
    {
        // A pendingTile of 31 means an empty cell was picked, and nothing is written. Only a
        // pendingTile of -1 writes 0xFF, marking slot bonusCount empty; any other value leaves the
        // hand untouched.
        if(pendingTile == 31) return;
        if(pendingTile == -1)
            boardFlags[0][bonusCount] = (short)(boardFlags[0][bonusCount] & 0xFF00 | pendingTile & 255);
    }

    public static boolean isHandEmpty()
    {
        // The hand is empty only when every slot, including slot 6, reads byte -1.
        for(int i = 0; i < boardFlags[0].length; i++)
            if((byte)(boardFlags[0][i] & 255) != -1)
                return false;
        return true;
    }

    public static void syncHandFromBackup()
    {
        // Copies only the low byte from the backup row, keeping each entry's high byte in row 0.
        for(int i = 0; i < boardFlags[0].length; i++)
            boardFlags[0][i] = (short)(boardFlags[0][i] & 0xFF00 | boardFlags[1][i] & 255);
    }

    public static void resetBoardFlags()
    {
        for(int row = 0; row < board.length; row++)
            for(int col = 0; col < board[row].length; col++)
            {
                // A tile placed this turn is lifted off: the low byte becomes 255, whose low five
                // bits are 31 (no tile), and bit 32 is cleared just below, leaving 223.
                if((board[row][col] & 31) != 31 && (board[row][col] & 32) >> 5 == 1)
                {
                    pendingTile = (byte)(board[row][col] & 31);
                    clearPendingTile();
                    board[row][col] = (short)(board[row][col] & 0xFF00 | 255);
                }
                // Every cell then loses the placed-this-turn bit and the bits masked by 0x4000,
                // 1024 and 0x3800, ending the turn's marks.
                board[row][col] &= ~32;
                board[row][col] &= ~0x4000;
                board[row][col] &= ~1024;
                board[row][col] = (short)(board[row][col] & ~0x3800);
            }
        // Restores the hand as it was when fillHandFromPool last filled it, undoing all placements
        // of the turn.
        syncHandFromBackup();
    }

    public static void releaseTilesFromBoard()
    {
        clearBoard();
        // After the pool is reset to full counts, one copy of each tile still in the hand is taken
        // back out, so the pool never counts tiles that are held.
        initTilePool();
        for(int i = 0; i < boardFlags[0].length; i++)
        {
            byte tile;
            if((tile = (byte)(boardFlags[0][i] & 255)) == -1) continue;
            cursorData[tile]--;
        }
    }

    public static void refillHand()
    {
        restoreTiles();
        fillHandFromPool();
    }

    public static void dealTile(int type, boolean redDeal)
    {
        int emptyCount = 0;
        for(int i = 0; i < boardFlags[0].length - 1; i++)
            if((byte)(boardFlags[0][i] & 255) == -1)
                emptyCount++;
        // Picks the target-th empty slot among slots 0..5, with target uniform in 1..emptyCount;
        // the mask clears the sign bit so the remainder is never negative. Example: slots 1 and 4
        // empty gives emptyCount 2; target 2 passes slot 1 (target 1) and lands on slot 4.
        int target = 1 + (random.nextInt() & 2147483647) % (emptyCount - 1 + 1);
        for(int i = 0; i < boardFlags[0].length - 1; i++)
        {
            if((byte)(boardFlags[0][i] & 255) == -1) target--;
            if(target == 0)
            {
                boardFlags[0][i] = (short)(boardFlags[0][i] & 0xFF00 | type & 255);
                // A special tile lowers the special pool count and raises the hand's special
                // count; an ordinary one lowers only poolB. The tile itself was already taken from
                // cursorData by the draw.
                if(redDeal)
                {
                    animStep--;
                    matchCount++;
                }
                else
                    poolB--;
                break;
            }
        }
    }

    public static int drawFromPool(boolean redDraw)
    {
        int type;
        // Draws only if the wanted category still has tiles: animStep for special, poolB for
        // ordinary. Each wrong-kind tile drawn is put back by raising its count, so the counts are
        // unchanged apart from the one returned tile.
        if((animStep > 0 || !redDraw) && (poolB > 0 || redDraw))
            while(isSpecialKind(type = drawRandomTile()) != redDraw)
                cursorData[type]++;
        else
            return -1;
        return type;
    }

    public static void clearIcons()
    {
        imgDoor = null;
        imgKey = null;
    }

    public static void setIconSet(int state)
    {
        Image door;
        // iconState records every request, even 9 or an unknown value, which return before imgDoor
        // is touched and so leave both corner images as they were.
        switch(iconState = state)
        {
            case 0:
                imgKey = checkImage;
                door = enemyImage;
                break;

            case 1:
                imgKey = checkImage;
                door = null;
                break;

            case 2:
                imgKey = null;
                door = enemyImage;
                break;

            case 3:
                imgKey = checkImage;
                door = iconWide;
                break;

            case 4:
                imgKey = null;
                door = iconWide;
                break;

            case 5:
                imgKey = checkImage;
                door = doorImage;
                break;

            case 6:
                imgKey = null;
                door = doorImage;
                break;

            case 7:
                imgKey = checkImage;
                door = ballImage;
                break;

            case 8:
                imgKey = null;
                door = ballImage;
                break;

            case 9:
            default:
                return;

            case 10:
                // State 10 clears both corner images.
                imgKey = door = null;
                break;
        }
        imgDoor = door;
    }

    public static void paintBanner(Graphics g)
    {
        // While inGame, the banner is hidden during the blinkOn phase whenever the first queued
        // action is 120.
        if(inGame && blinkOn && actionQueue[0] == 120)
            return;
        g.setClip(0, 0, 128, 160);

        // Only the first piece is null-checked; the other three are drawn without checks, so they
        // must be loaded whenever bannerLeft is.
        if(bannerLeft == null)
            return;

        // Pieces are laid left to right from x 10, bottom-aligned to the screen's bottom edge,
        // each starting where the previous one's width ends.
        int x = 10;
        g.drawImage(bannerLeft, x, 160, Graphics.BOTTOM | Graphics.LEFT);
        x += bannerLeft.getWidth();

        g.drawImage(bannerMidLeft, x, 160, Graphics.BOTTOM | Graphics.LEFT);
        x += bannerMidLeft.getWidth();

        g.drawImage(bannerMidRight, x, 160, Graphics.BOTTOM | Graphics.LEFT);
        x += bannerMidRight.getWidth();

        g.drawImage(bannerRight, x, 160, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void paintBackground(Graphics g)
    {
        fillBackground(g);
    }

    public static void fillBackground(Graphics g)
    {
        // Row 6 of palette, indexed by colorIndex, gives the fill colour for the whole 128x160
        // screen.
        g.setColor(colorThemes[6][colorIndex]);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 160);
    }

    public static void paintScene(Graphics g)
    {
        paintBackground(g);
        paintBanner(g);
    }

    public static void paintCorners(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        // The door icon sits 3 pixels in from the bottom-right corner, and the key icon 3 pixels
        // in from the bottom-left.
        if(imgDoor != null)
            g.drawImage(imgDoor, 128 - 3, 160 - 3, Graphics.BOTTOM | Graphics.RIGHT);
        // On the listed levels, the key is hidden in the blinkOn phase once no target slot or cell
        // remains, unless actionId is 21.
        if(!paused && inGame && (levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130) || levelId == 15 || levelId == 17 || levelId == 19 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 29 || levelId == 30) && blinkOn && selectedSlot == -1 && cursorCol == -1 && cursorRow == -1 && actionId != 21)
            return;
        // On levels 15..30 while inGame and not paused, the key is also hidden unless the level is
        // one of the listed ones with no target slot left.
        if(!paused && inGame && levelId >= 15 && levelId <= 30 && (!inGame || (levelId != 2 || actionQueue[0] != 117 && actionQueue[0] != 130) && levelId != 15 && levelId != 17 && levelId != 19 && levelId != 26 && levelId != 27 && levelId != 28 && levelId != 29 && levelId != 30 || selectedSlot != -1))
            return;
        if(imgKey != null)
            g.drawImage(imgKey, 3, 160 - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void resetTimer2()
    {
        alarmType = alarmMode;
        alarmLevel = alarmSpeed;
        blinkTimer = deathTime = 0L;
        autoPlay = false;
    }

    public static void updateTimer3(long elapsed)
    {
        // The clock freezes while a dialog or state listed here is showing, an info byte is set,
        // or an action is pending. Meanwhile cursorImage flips between the two digit frames every
        // 500 ms or so.
        if(dialogCode == 9 && (nextState == 5 || nextState == 17 || nextState == 24 || nextState == 23) || infoBytes[activeItem] != 0 || actionPending)
        {
            deathTime += elapsed;
            if(deathTime > 500L)
            {
                cursorImage = cursorImage == digitFrames[0] ? digitFrames[1] : digitFrames[0];
                deathTime = 0L;
            }
            bossEnraged = true;
            return;
        }
        bossEnraged = false;
        if(autoPlay) return;
        deathTime += elapsed;
        // Ticks happen in 1024 ms units: the shift turns the total into whole ticks, and the
        // remainder below 1024 is not carried into the next tick.
        if(deathTime >= 1024L)
        {
            deathTime >>= 10;
            if(deathTime > alarmLevel)
            {
                // Borrow: with alarmType 2 and alarmLevel 0, a 1-tick step gives alarmLevel 60 -
                // (1 - 0) = 59 and alarmType 1, so 2:00 becomes 1:59.
                if(alarmType > 0)
                {
                    alarmLevel = (byte) (60L - (deathTime - alarmLevel));
                    alarmType--;
                    repaintNow();
                }
                else
                {
                    // Time has run out at 0 with no higher digit to borrow from: counting stops
                    // for good and the digits stay visible.
                    autoPlay = true;
                    blinkOn2 = false;
                    return;
                }
            }
            else
            {
                // The usual path subtracts the ticks and clamps at 0; for example, 1:30 minus one
                // tick gives 1:29.
                alarmLevel = (byte) (alarmLevel - (deathTime == 0L ? 1L : deathTime));
                if(alarmLevel < 0)
                    alarmLevel = 0;
                repaintNow();
            }
            deathTime = 0L;
        }
        blinkTimer += elapsed;
        // The digits blink every 500 ms when the leading digit is 0 and the low part is exactly 45
        // or 30, or at 15 and below; otherwise they are kept steady.
        if((alarmType == 0 && alarmLevel == 45) || (alarmType == 0 && alarmLevel == 30) || (alarmType <= 0 && alarmLevel <= 15))
        {
            if(blinkTimer >= 500L)
            {
                blinkTimer = 0L;
                blinkOn2 = !blinkOn2;
            }
        }
        else
            blinkOn2 = false;
    }

    public static void paintTimer(Graphics g)
    {
        if(bossEnraged)
        {
            g.setClip(0, 0, 128, 160);
            // The flipping image is centred at x 64 and vertically on a line half a digit frame's
            // height above the screen bottom.
            g.drawImage(cursorImage, 64 - cursorImage.getWidth() / 2, 160 - (digitFrames[0].getHeight() / 2) - cursorImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            if(blinkOn2) return;
            drawGlyph2(g, 32 + alarmType, 54, 160 - 8);
            drawGlyph2(g, 31, 59, 160 - 8);
            drawGlyph2(g, 32 + alarmLevel / 10, 64, 160 - 8);
            drawGlyph2(g, 32 + alarmLevel % 10, 69, 160 - 8);
        }
    }

    public static void initTiles()
    {
        releaseTilePool();
        // A fresh 30-entry count array is filled with the starting counts before any draw can
        // happen.
        cursorData = new byte[30];
        initTilePool();
        matchCount = 0;
    }

    public static void releaseTilePool()
    {
        cursorData = null;
    }

    public static boolean isSpecialKind(int type)
    {
        // Exactly five kinds (0, 4, 8, 14, 20) count as special; both pool totals and the hand's
        // balance rules use this split.
        return type == 0 || type == 4 || type == 8 || type == 14 || type == 20;
    }

    public static int drawRandomTile()
    {
        int total = 0;
        for(int i = 0; i < 30; i++)
            total += cursorData[i];
        // An empty pool returns -1 without drawing.
        if(total == 0)
            return -1;
        // Weighted pick: pick is uniform in 1..total, and the walk returns the first kind whose
        // running total reaches it. For example, with counts 2, 0, 3 and pick 3, kind 0 brings the
        // total to 2, kind 2 brings it to 5, so kind 2 is drawn and its count drops to 4.
        int pick = 1 + (random.nextInt() & 2147483647) % (total - 1 + 1);
        int cum = 0;
        for(int i = 0; i < 30; i++)
            if(cursorData[i] > 0)
            {
                cum += cursorData[i];
                if(pick <= cum)
                {
                    cursorData[i]--;
                    return i;
                }
            }
        return drawRandomTile();
    }

    public static void restoreTiles()
    {
        for(int i = 0; i < boardFlags[0].length; i++)
        {
            byte tile;
            if((tile = (byte)(boardFlags[0][i] & 255)) != -1)
                cursorData[tile]++;
        }
        clearSlots();
        initTilePool();
        recountPools();
        // The hand's special count is zeroed, ready for fillHandFromPool to recount it.
        matchCount = 0;
    }

    public static void fillHandFromPool()
    {
        matchCount = 0;
        int emptyCount = 0;
        recountPools();
        // Only slots 5..0 are counted and filled here; slot 6 is never dealt.
        for(int i = 5; i >= 0; i--)
        {
            if((byte)(boardFlags[0][i] & 255) == -1)
                emptyCount++;
            else if(isSpecialKind((byte)(boardFlags[0][i] & 255)))
                matchCount++;
        }
        // With a full hand nothing is drawn, and the backup row is left as it was.
        if(emptyCount == 0)
            return;
        // First makes sure the hand holds at least one special tile, as long as specials remain in
        // the pool.
        while(matchCount < 1 && animStep > 0)
        {
            int type;
            if(canUseKind(type = drawFromPool(true)))
            {
                dealTile(type, true);
                emptyCount--;
            }
            else
                cursorData[type]++;
        }
        // 6 - matchCount - emptyCount is the number of ordinary tiles held. This loop makes sure
        // there is at least one, while ordinary tiles remain.
        while(6 - matchCount - emptyCount < 1 && poolB > 0)
        {
            int type;
            if(canUseKind(type = drawFromPool(false)))
            {
                dealTile(type, false);
                emptyCount--;
            }
            else
                cursorData[type]++;
        }
        // Remaining empty slots get any tile that canUseKind allows; rejected draws go back into
        // the pool, and the pool counters follow each placement. An empty pool (-1) leaves the
        // other slots empty.
        for(int i = 5; i >= 0; i--)
        {
            if((byte)(boardFlags[0][i] & 255) != -1) continue;
            int type;
            while((type = drawRandomTile()) != -1 && !canUseKind(type))
                cursorData[type]++;
            if(type == -1)
                break;
            boardFlags[0][i] = (short)(boardFlags[0][i] & 0xFF00 | type & 255);
            if(isSpecialKind(type))
            {
                matchCount++;
                animStep--;
            }
            else
                poolB--;
        }
        // Snapshots the dealt hand into row 1 so resetBoardFlags can restore it. The byte cast
        // stores an empty slot as -1, whose low byte is still 0xFF.
        for(int i = 5; i >= 0; i--)
            boardFlags[1][i] = (short)(byte)(boardFlags[0][i] & 255);
    }

    public static void recountPools()
    {
        animStep = 0;
        poolB = 0;
        for(int i = 0; i < cursorData.length; i++)
        {
            if(isSpecialKind(i))
                animStep += cursorData[i];
            else
                poolB += cursorData[i];
        }
    }

    public static void initTilePool()
    {
        // The starting counts sum to 98 tiles: the five special kinds hold 9 + 12 + 9 + 8 + 4 =
        // 42, and the other kinds hold 56. Kinds 26..29 start empty.
        cursorData[0] = 9;
        cursorData[1] = 2;
        cursorData[2] = 2;
        cursorData[3] = 4;
        cursorData[4] = 12;
        cursorData[5] = 2;
        cursorData[6] = 3;
        cursorData[7] = 2;
        cursorData[8] = 9;
        cursorData[9] = 1;
        cursorData[10] = 1;
        cursorData[11] = 4;
        cursorData[12] = 2;
        cursorData[13] = 6;
        cursorData[14] = 8;
        cursorData[15] = 2;
        cursorData[16] = 1;
        cursorData[17] = 6;
        cursorData[18] = 4;
        cursorData[19] = 6;
        cursorData[20] = 4;
        cursorData[21] = 2;
        cursorData[22] = 2;
        cursorData[23] = 1;
        cursorData[24] = 2;
        cursorData[25] = 1;
        cursorData[26] = 0;
        cursorData[27] = 0;
        cursorData[28] = 0;
        cursorData[29] = 0;
        matchCount = 0;
        recountPools();
    }

    public static boolean canUseKind(int type)
    {
        int count = 0;
        // Counts copies of the kind in slots 0..5.
        for(int i = 0; i < boardFlags[0].length - 1; i++)
            if((byte)(boardFlags[0][i] & 255) == type)
                count++;
        // A fourth copy is refused unless the pool holds nothing but that kind. The tile was
        // already drawn, so it is counted back. For example, with 3 copies held and 40 tiles left
        // of which 5 are this kind, 4 + 1 < 40, so it is refused.
        if(count >= 3 && cursorData[type] + 1 < poolB + animStep)
            return false;
        return true;
    }

  /**
   * URL of the extras page, read from /gmg by loadConfig; MainMidlet.openExtras opens it.
   */
  public static String extrasUrl;
  /**
   * Milliseconds a splash screen has been shown, counted by timedTransition.
   */
  public static long splashTime;

  /**
   * The dictionary reader made in changeState(2): openDictionary, readChunk and resetDictionary
   * work on this instance's fields.
   */
  public GameCanvas() {
  }

  /**
   * Loads a splash image into backgroundImage (a failed load leaves it null), restarts the splash
   * timer and moves dialogCode on to next.
   */
  public static void loadImage(String name, int next) {
    try {
      backgroundImage = null;
      backgroundImage = Image.createImage(name);
    } catch (Exception e) {
    }
    splashTime = 0L;
    dialogCode = next;
  }

  /**
   * Switches dialogCode to next and frees the splash image once more than 2000 ms have built up.
   */
  public static void timedTransition(long dt, int next) {
    splashTime += dt;
    if (splashTime > 2000L) {
      dialogCode = next;
      backgroundImage = null;
      System.gc();
      splashTime = 0L;
    }
  }

  /**
   * Paints the splash: a white screen with backgroundImage centred on it.
   */
  public static void paintFade(Graphics g) {
    g.setClip(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 128, 160);
    if (backgroundImage != null)
      g.drawImage(backgroundImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * A framed box in colours 18 to 20 of the current theme. Without the corner images it is three
   * flat layers; with them, a rounded box of edge strips with cornerTL/BL/TR/BR drawn last.
   */
  public static void drawPanel(Graphics g, int x, int y, int w, int h) {
    if (cornerBR == null) {
      g.setColor(colorThemes[20][colorIndex]);
      g.fillRect(x, y, w + 1, h);
      g.setColor(colorThemes[19][colorIndex]);
      g.fillRect(x, y, w - 2, h - 2);
      g.setColor(colorThemes[18][colorIndex]);
      g.fillRect(x + 1, y + 1, w - 4, h - 4);
      return;
    }
    g.setColor(colorThemes[18][colorIndex]);
    // A panel shorter than two corners gets one fill strip and no frame.
    if (h < 2 * cornerTR.getHeight()) {
      g.fillRect(x + 3, y + 2, w - 5, cornerTR.getHeight());
      return;
    }
    g.fillRect(x + 3, y + 2, w - 5, h - 4);
    g.setColor(colorThemes[19][colorIndex]);
    g.fillRect(x, y + cornerTL.getHeight(), 4, h - cornerTL.getHeight() - cornerBL.getHeight());
    g.fillRect(x + w - 5, y + cornerTR.getHeight(), 4, h - cornerTR.getHeight() - cornerBR.getHeight());
    g.fillRect(x + cornerTL.getWidth(), y, w - cornerTL.getWidth() - cornerTR.getWidth() + 1, 2);
    g.fillRect(x + cornerBL.getWidth(), y + h - 4, w - cornerBL.getWidth() - cornerBR.getWidth() + 1, 2);
    g.setColor(colorThemes[20][colorIndex]);
    g.fillRect(x + cornerBL.getWidth(), y + h - 2, w - cornerBL.getWidth() - cornerBR.getWidth() + 1, 2);
    g.fillRect(x + w - 2, y + cornerTR.getHeight(), 3, h - cornerTR.getHeight() - cornerBR.getHeight());
    g.drawImage(cornerTL, x, y, 20);
    g.drawImage(cornerBL, x, y + h - cornerBL.getHeight(), 20);
    g.drawImage(cornerTR, x + w - cornerTR.getWidth(), y, 20);
    g.drawImage(cornerBR, x + w - cornerBR.getWidth(), y + h - cornerBR.getHeight(), 20);
  }

  /**
   * Reads /gmg: a first character, two skipped characters, then the URL. The extras item is
   * enabled only when the first character is 't' and the trimmed URL is not "Null".
   */
  public static void loadConfig() {
    extrasEnabled = false;
    extrasUrl = null;
    try {
      DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/gmg"));
      java.io.InputStreamReader reader = new java.io.InputStreamReader(in);
      int size = in.available();
      int first = reader.read();
      reader.skip(2);
      char[] chars = new char[size > 3 ? size - 3 : 256];
      int n = 0;
      while (n < chars.length && reader.read(chars, n, 1) != -1)
        n++;
      extrasUrl = new String(chars, 0, n).trim();
      if (first == 't' && extrasUrl.length() > 0 && extrasUrl.compareTo("Null") != 0)
        extrasEnabled = true;
      in.close();
    } catch (Exception e) {
      extrasEnabled = false;
    }
    if (!extrasEnabled)
      extrasUrl = null;
  }

  /**
   * The computer's search buffers: the word being built, the line read back for a cross check,
   * the two candidate stacks, the saved words with their offsets, and the dictionary walk stack.
   */
  public static void allocBuffers() {
    wordBuffer = new byte[8];
    lineBuffer = new byte[7];
    spawnTable = new int[8];
    spawnTimes = new int[8];
    messageData = new byte[70];
    messageOffsets = new short[10];
    wordScores = new int[8];
  }

  public static void releaseBuffers() {
    wordBuffer = null;
    lineBuffer = null;
    spawnTable = null;
    spawnTimes = null;
    messageData = null;
    messageOffsets = null;
    wordScores = null;
  }

  /**
   * Makes the board, rack, players, scores and tile bag exist, and lets the turn driver start
   * the first turn (with the points-to-win text). Once a saved game has been restored, the board
   * and players are kept (loadPalette and startLevel2 check hasSavedGame) and so are the scores,
   * the counters, the clock and the bag. A new game against the computer drops a saved one.
   */
  public static void resetGame2() {
    loadPalette();
    startLevel2();
    autoFire = false;
    nextState = -1;
    canAct = true;
    animStartTime = 0L;
    if (hasSavedGame)
      return;
    resetTimer2();
    animTarget = 0;
    bestTime = 0;
    resetItemArrays();
    initTiles();
    if (exactlyOneActive())
      flags2 &= ~0x2000;
  }

  /**
   * True when exactly one of the hintLevel players is the computer (a non-zero infoBytes entry).
   */
  public static boolean exactlyOneActive() {
    int count = 0;
    for (int i = 0; i < hintLevel; i++) {
      if (infoBytes[i] != 0)
        count++;
    }
    return count == 1;
  }

  /**
   * True in a game (dialogCode 9) once any player's score has reached threshold.
   */
  public static boolean anyReachedThreshold() {
    for (int i = 0; i < hintLevel; i++) {
      if (dialogCode == 9 && cellTally[i] >= threshold)
        return true;
    }
    return false;
  }

  /**
   * Turn time (alarmMode minutes, alarmSpeed seconds) and points to win from flags2, as loadState
   * decodes them.
   */
  public static void refreshScores() {
    alarmMode = (byte) ((((flags2 & 0x00FC) >> 2) * 5) / 60);
    alarmSpeed = (byte) ((((flags2 & 0x00FC) >> 2) * 5) % 60);
    threshold = (byte) (((flags2 & 0x1F00) >> 8) * 5);
  }

  /**
   * The in-game menu's actions. 0 resumes the turn. 5 restarts the game
   * with the same players through the game loader (menu 15). 3 (main menu) and 1 (exit) first
   * play a turn in progress on to its end; a game against the computer that is not over then
   * asks to be saved (menu 24, whose 6 saves it to records 3 and 1). Leaving goes back to the
   * menus through loader 16 (3) or quits (1).
   */
  public static void performAction(int action) {
    switch (action) {
      case 0:
        releaseMenu();
        changeState(0);
        setIconSet(infoBytes[activeItem] == 0 ? 7 : 8);
        return;
      case 5:
        if (exactlyOneActive())
          hintLevel = 1;
        hasSavedGame = false;
        openMenu(15);
        return;
      case 1:
        canAdvance = true;
      case 3:
        if (exactlyOneActive() && !inGame) {
          if (infoBytes[activeItem] == 0 && nextState == 0)
            resetBoardFlags();
          // Runs the turn machine on to the next turn's start, without the result pages.
          if (nextState != 0) {
            inSequence = true;
            while (nextState != 17) {
              update(500L);
              if (nextState == 15 || nextState == 14) {
                nextState = 17;
                continue;
              }
              updateState();
            }
            inSequence = false;
          }
          if (!anyReachedThreshold()) {
            openMenu(24);
            return;
          }
        }
        break;
      case 6:
        if (!inGame) {
          saveState(4);
          saveState(1);
        }
        break;
      default:
        return;
    }
    if (canAdvance) {
      canAdvance = false;
      dialogCode = 12;
      return;
    }
    paused = false;
    saveState(2);
    releaseMenu();
    initMenu();
    openMenu(16);
  }

  /**
   * Starts the named music, looping, when sound is on (bit 1 of flags2).
   */
  public static void tryLaunch(String name) {
    if ((flags2 & 2) >> 1 != 1)
      return;
    loadSoundByExtension(0, name, 1 | 8);
  }

  // ---- The dictionary: dic.0 (header and symbol table), then dic.1, dic.2, ... (3-byte nodes) ----

  public int readBit() {
    if (bitsLeft == 0) {
      try {
        readFlags = dataInput.readByte();
        bitsLeft = 8;
      } catch (Exception e) {
      }
    }
    bitsLeft--;
    bytesRead++;
    return (readFlags & (1 << bitsLeft)) >> bitsLeft;
  }

  /**
   * Reads as many bits as maxValue needs, most significant first.
   */
  public int readBits(int maxValue) {
    int bits = 0;
    for (int n = 1; maxValue > n - 1 && bits < 31; n <<= 1)
      bits++;
    int value = 0;
    for (int i = bits - 1; i >= 0; i--)
      value += readBit() << i;
    return value;
  }

  /**
   * Reads the header of dic.0: node count (readLength), bits per chunk file (readLimit) and the
   * optional symbol table. A one-letter symbol becomes that letter's byte in dictionary[1]; with
   * no table, symbol i is alphabet[i].
   */
  public final void openDictionary() {
    resourceName = "dic";
    try {
      dataInput = new DataInputStream(Class.forName("M").getResourceAsStream(resourceName + ".0"));
      bitsLeft = 0;
      bytesRead = 0;
      readBits(4);
      readLength = readBits(0x7FFFFFFF);
      readLimit = readBits(0x7FFFFFFF);
      readBits(255);
      dictionary = new byte[2][];
      if (readBit() == 1) {
        int count = readBits(0x7FFFFFFF);
        dictionary[1] = new byte[count];
        for (int i = 0; i < count; i++) {
          int length = readBits(255);
          for (int j = 0; j < length; j++) {
            int index = readBits(alphabet.length - 1);
            dictionary[1][i] = (length == 1) ? (byte) alphabet[index] : 0;
          }
        }
      } else {
        dictionary[1] = new byte[alphabet.length];
        for (int i = 0; i < alphabet.length; i++)
          dictionary[1][i] = (byte) alphabet[i];
      }
      dataInput.close();
      dataInput = null;
      readMark = 1;
      dictionary[0] = new byte[readLength * 3];
      readPosition = 0;
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * Reads the next chunk file; returns 0 once every node is in, otherwise 1.
   */
  public final int readChunk() {
    try {
      if (readPosition == readLength) {
        resourceName = null;
        return 0;
      }
      dataInput = new DataInputStream(Class.forName("M").getResourceAsStream(resourceName + "." + readMark));
      bitsLeft = 0;
      bytesRead = 0;
      for (int i = readPosition; i < readLength; i++) {
        dictionary[0][i * 3] = dataInput.readByte();
        dictionary[0][i * 3 + 1] = dataInput.readByte();
        dictionary[0][i * 3 + 2] = dataInput.readByte();
        bytesRead += 3 * 8;
        readPosition++;
        if (bytesRead >= readLimit && readLimit > 0)
          break;
      }
      dataInput.close();
      dataInput = null;
      readMark++;
    } catch (Exception e) {
    }
    System.gc();
    return 1;
  }

  /**
   * Drops the reader's stream and counters; the node table in dictionary stays.
   */
  public final void resetDictionary() {
    dataInput = null;
    readLength = 0;
    readLimit = 0;
    readMark = 0;
    readPosition = 0;
    readFlags = 0;
    bitsLeft = 0;
    bytesRead = 0;
  }

  /**
   * Looks up the first len bytes of word in the letter tree and leaves the result in
   * decodeStatus: 1 a whole word, 2 only the start of longer words, 3 neither. A node is three
   * bytes: bit 7 marks a word end, bit 6 the last sibling, bits 5..1 the symbol, and bit 0 with
   * the next two bytes the index of the first child (0 for none).
   */
  public static void startDecode(byte[] word, int len) {
    decodeStatus = 3;
    byte[] nodes = dictionary[0];
    byte[] symbols = dictionary[1];
    int depth = 0;
    int pos = 0;
    wordScores[0] = -1;
    do {
      int node = ++wordScores[depth];
      int child = ((nodes[node * 3] & 1) << 16) + ((nodes[node * 3 + 1] & 0xFF) << 8) + (nodes[node * 3 + 2] & 0xFF);
      if (word[pos] == symbols[(nodes[node * 3] & 0x3E) >> 1]) {
        if (pos != len - 1) {
          if (child == 0)
            return;
          ++pos;
          wordScores[++depth] = child - 1;
          continue;
        }
        if (child == 0 || (nodes[child * 3] & 0x80) != 0) {
          decodeStatus = 1;
          return;
        }
        decodeStatus = 2;
      }
      // Climbs back while the current node is the last of its siblings.
      while ((nodes[wordScores[depth] * 3] & 0x40) != 0 && depth != 0) {
        --depth;
        --pos;
      }
    } while ((nodes[wordScores[depth] * 3] & 0x40) == 0 || depth != 0);
  }

  /**
   * Moves (cellCount, bestScore2) to the next cell where a word can start along decodeMode and
   * returns false once the scan leaves the board. A cell is a start when it holds a letter with a
   * free cell before it, or when it is free next to a letter across the direction.
   */
  public static boolean findMatch() {
    if (decodeMode == MODE_NUMBER) {
      boolean scan = true;
      if (cellCount >= 7) {
        cellCount = 1;
        scan = bestScore2 >= 7;
      }
      while (true) {
        if (scan) {
          if (bestScore2 >= 7)
            return false;
          if ((isTaken(cellCount - 1, bestScore2) || !isTaken(cellCount, bestScore2))
              && (bestScore2 <= 0 || isTaken(cellCount, bestScore2) || !isTaken(cellCount, bestScore2 - 1))
              && (bestScore2 >= 6 || isTaken(cellCount, bestScore2) || !isTaken(cellCount, bestScore2 + 1))) {
            cellCount++;
            if (cellCount >= 6) {
              cellCount = 1;
              scan = bestScore2 >= 7;
            }
            continue;
          }
          gridColumns = 0;
          return true;
        }
        bestScore2++;
        scan = true;
      }
    }
    boolean scan = true;
    if (bestScore2 >= 7) {
      bestScore2 = 1;
      scan = cellCount >= 7;
    }
    while (true) {
      if (scan) {
        if (cellCount >= 7)
          return false;
        if ((isTaken(cellCount, bestScore2 - 1) || !isTaken(cellCount, bestScore2))
            && (cellCount <= 0 || isTaken(cellCount, bestScore2) || !isTaken(cellCount - 1, bestScore2))
            && (cellCount >= 6 || isTaken(cellCount, bestScore2) || !isTaken(cellCount + 1, bestScore2))) {
          bestScore2++;
          if (bestScore2 >= 6) {
            bestScore2 = 1;
            scan = cellCount >= 7;
          }
          continue;
        }
        gridColumns = 0;
        return true;
      }
      cellCount++;
      scan = true;
    }
  }

  /**
   * A cell counts as taken when it holds a letter that was not placed this turn.
   */
  public static boolean isTaken(int row, int col) {
    return (board[row][col] & 31) != BLANK && (board[row][col] & 0x20) == 0;
  }

  /**
   * The turn driver's state: canAct lets the next turn start, animStartTime counts down to a
   * switch of nextState to delayState (a lesson's step waits on it), turnTime is when the turn began
   * (the computer's move lands 2.7 to 4.6 s after it), anchorHit marks a captured anchor cell,
   * canAdvance makes leaving the game quit the application, and inSequence runs the machine from
   * the in-game menu past its guards.
   */
  public static boolean canAct;
  public static int delayState;
  public static long turnTime;
  public static boolean anchorHit;
  public static boolean canAdvance;
  public static boolean inSequence;

  /**
   * A new turn, once canAct is set. The first one of a game shows
   * the points to win (text 27). Then the cursor and the marks are reset, the rack is refilled
   * (redealt after a round of passes, a lesson's own rack in a tutorial) and the clock restarts.
   */
  public static void updateFrame() {
    if (!canAct || nextState == 33)
      return;
    if (!autoFire && !inGame) {
      startAction(27, (short) 1, 3000L, true);
      return;
    }
    resetCursor2();
    for (int i = 0; i < 7; i++)
      for (int j = 0; j < 7; j++)
        board[i][j] &= ~(32 | 1024 | 0x3800 | 0x4000);
    if (animTarget == hintLevel * 2) {
      restoreTiles();
      animTarget = 0;
    }
    resetCursor();
    if (exactlyOneActive() && infoBytes[activeItem] == 0)
      bestTime++;
    if (infoBytes[activeItem] != 0) {
      setDifficulty(infoBytes[activeItem]);
      clearSavedWords();
      hintStep = -1;
      hidden = true;
      stateTimer = 0;
    }
    if (!hasSavedGame && !inGame && animTarget != 0 && animTarget % hintLevel == 0)
      refillHand();
    else if (inGame)
      setupHand();
    else
      fillHandFromPool();
    hasSavedGame = false;
    resetTimer2();
    canAct = false;
    nextState = 0;
    anchorHit = false;
    turnTime = clockTime;
    if (infoBytes[activeItem] != 0) {
      // The computer passes at once on hintWeight rolls in 101.
      if (hintWeight >= (random.nextInt() & Integer.MAX_VALUE) % 101)
        gameOver = true;
      setIconSet(8);
    } else if (!inGame)
      setIconSet(7);
    else if (actionQueue[0] == 117 || actionQueue[0] == 133 || actionQueue[0] == 143)
      setIconSet(3);
    repaintNow();
  }

  /**
   * The in-game menu and key-help keys; then, on an idle turn (nextState 0, no delay, no menu,
   * popup or slide), the human's board keys, or one step of the computer's search until it has
   * finished (gameOver then holds the move).
   */
  public static void updateIdle() {
    handleOverlayKeys();
    if (animStartTime > 0L || paused || busyFlag || disabled || nextState != 0)
      return;
    if (infoBytes[activeItem] == 0) {
      processActions();
      return;
    }
    if (!gameOver && generateBoard())
      gameOver = true;
  }

  /**
   * The turn driver's timing part: while the in-game menu picture slides in nothing else runs,
   * and when it ends the game pauses and opens menu 18; the open menu or key-help popup takes the
   * ticks. Otherwise the clock and the pending delay run, the marked cells are taken (2) or
   * cleared (4), and the bonus points move into the score (12).
   */
  public static void update(long dt) {
    if (busyFlag) {
      updateTransition(dt);
      if (!busyFlag) {
        paused = true;
        initMenu();
        openMenu(18);
        animStartTime = 0L;
      }
      return;
    }
    if (!inSequence && (paused || disabled)) {
      updateScene(dt);
      return;
    }
    if (inSequence && actionPending)
      updateTimers(dt);
    if (!anyReachedThreshold() && !inGame)
      updateTimer3(dt);
    if (animStartTime > 0L) {
      animStartTime -= dt;
      if (animStartTime <= 0L) {
        animStartTime = 0L;
        nextState = delayState;
      }
    }
    switch (nextState) {
      case 2:
      case 4:
        for (int i = 0; i < 7; i++)
          for (int j = 0; j < 7; j++) {
            if ((board[i][j] & 0x3800) >> 11 < 4)
              continue;
            if (nextState == 2 && (board[i][j] & 31) != 31) {
              // A letter placed this turn scores for the player; another player's letter in the
              // word changes hands with its point.
              int owner = (board[i][j] & 0xC0) >> 6;
              if ((board[i][j] & 32) >> 5 == 1) {
                cellTally[activeItem]++;
                if (isMatchable((byte) i, (byte) j))
                  cellCheck[activeItem]++;
                if (isAnchorCell((byte) i, (byte) j))
                  anchorHit = true;
              } else if (owner != activeItem) {
                cellTally[activeItem]++;
                if (--cellTally[owner] < 0)
                  cellTally[owner] = 0;
              }
              board[i][j] = (short) ((board[i][j] & 0xFF3F) + (activeItem << 6));
            }
            if (nextState == 4)
              board[i][j] = 255;
            board[i][j] &= ~(32 | 1024 | 0x3800 | 0x4000);
          }
        if (animStartTime == 0L) {
          if (anchorHit) {
            nextState = 8;
            break;
          }
          if (nextState == 4) {
            clearItemCounts();
            releaseTilesFromBoard();
          }
          animStartTime = 1000L;
          delayState = 5;
        }
        break;
      case 12:
        updateTimer2(dt);
        if (!animating)
          nextState = 9;
        break;
    }
  }

  /**
   * Moves the turn on by one step of nextState: 0 waits for
   * the move (OK, the clock or the computer), 1 checks or plays it, 6 shows why it failed, 16
   * takes it back and passes, 7/2 take the word's letters, 8/11/12/9/4 pay the bonus of a
   * captured anchor cell and clear the board, 3/4 clear it after two rounds of passes, 5 ends the
   * game or hands over to the next player (17 lets the next turn start), 14/15/18 show the result
   * and 13 goes back to the menus.
   */
  public static void updateState() {
    if (animStartTime > 0L || !inSequence && (paused || busyFlag || disabled))
      return;
    // When the time is up, the human's placed letters are sent as they are and the computer
    // plays what it has.
    if (autoPlay && !gameOver) {
      if (infoBytes[activeItem] == 0)
        advanceLevel();
      else
        gameOver = true;
      nextState = 0;
    }
    switch (nextState) {
      case 0:
        if (gameOver) {
          if (infoBytes[activeItem] != 0 && clockTime - turnTime < 2700L) {
            animStartTime = 2700L + (random.nextInt() & Integer.MAX_VALUE) % 1901 - (clockTime - turnTime);
            delayState = 1;
          } else
            nextState = 1;
        }
        return;
      case 1:
        if (infoBytes[activeItem] != 0)
          placeWord();
        if (infoBytes[activeItem] == 0 ? generateBoard2() : bestWord != null) {
          // The human's word runs from its start to the next empty cell.
          if (infoBytes[activeItem] == 0)
            for (wordLength = 0; (bestDir == 0 ? bestRow : bestCol) + wordLength < 7
                && (board[bestDir == 0 ? bestRow + wordLength : bestRow][bestDir == 0 ? bestCol : bestCol + wordLength] & 31) != 31; wordLength++)
              ;
          nextState = 7;
          return;
        }
        if (infoBytes[activeItem] != 0)
          aiMode = 3;
        if (infoBytes[activeItem] == 0 && activeCount == 0)
          aiMode = 4;
        nextState = 6;
        return;
      case 3:
      case 9:
      case 11:
        advanceStage();
        return;
      case 7:
        advanceStage();
        if (exactlyOneActive() && infoBytes[activeItem] == 0)
          addTierScore();
        animTarget = 0;
        // The marked letters are taken at once, so a lesson's step sees the pause pending.
        update(0L);
        return;
      case 8:
        anchorHit = false;
        animStartTime = cellCheck[activeItem] == 0 && !inGame ? 2000L : 1000L;
        delayState = 11;
        return;
      case 6:
        switch (aiMode) {
          case 1:
            startAction(16, (short) 1, 3000L, false);
            return;
          case 2:
            if (exactlyOneActive() && infoBytes[activeItem] == 0 && (flags2 & 1) == 1)
              bonusTotal++;
            startAction(14, (short) 1, 3000L, false);
            return;
          case 3:
            startAction(18, (short) 1, 3000L, false);
            return;
          case 5:
            startAction(15, (short) 1, 3000L, false);
            return;
          default:
            nextState = 16;
            return;
        }
      case 16:
        resetBoardFlags();
        // On the easy level a human with time left may try again.
        if ((flags2 & 1) != 1 && infoBytes[activeItem] == 0 && !autoPlay && activeCount > 0) {
          gameOver = false;
          nextState = inSequence ? 17 : 0;
          return;
        }
        animTarget++;
        nextState = animTarget == hintLevel * 2 ? 3 : 5;
        return;
      case 5:
        if (anyReachedThreshold()) {
          flags2 &= ~0x2000;
          if (exactlyOneActive())
            finalizeScore();
          nextState = infoBytes[activeItem] == 0 ? 14 : 15;
          return;
        }
        activeItem = activeItem < hintLevel - 1 ? activeItem + 1 : 0;
        nextState = 17;
        if (!exactlyOneActive() && !inGame)
          startAction(17, (short) 1, -1L, false);
        return;
      case 13:
        saveState(2);
        releaseMenu();
        initMenu();
        openMenu(16);
        canAdvance = false;
        return;
      case 14:
        startAction(exactlyOneActive() ? 22 : 24, (short) 1, -1L, false);
        return;
      case 15:
        startAction(23, (short) 1, -1L, false);
        return;
      case 18:
        if (!exactlyOneActive()) {
          nextState = 13;
          return;
        }
        startAction(25, (short) 1, -1L, false);
        return;
      case 17:
        canAct = true;
        return;
      case 33:
        startAction(19, (short) 5, -1L, true);
        return;
    }
  }

  /**
   * Sets up lesson lastMove (5, 6 or 7) and moves to step 1: its texts (pack 5, 6 or 7), a fresh
   * game and the lesson's first text. Lesson 1 starts on an empty board with no target cell;
   * lessons 2 and 3 get a scripted board and the cursor in the centre.
   */
  public static void startLevel() {
    loadPack(lastMove);
    resetTimer2();
    restoreTiles();
    resetGame2();
    nextState = 0;
    if (lastMove == 5) {
      actionQueue[0] = 117;
      blinkOn = true;
      selectedSlot = -1;
      cursorCol = -1;
      cursorRow = -1;
    } else {
      if (lastMove == 6) {
        actionQueue[0] = 133;
        resetBoardFlags();
        restoreTiles();
        setupPalette1();
      } else {
        releaseTilesFromBoard();
        setupPalette2();
        actionQueue[0] = 143;
      }
      bestScore3 = 3;
      boardHeight = 3;
    }
    setList(actionQueue, 122, 3 * lineHeight + frameImages[0].getHeight() + frameImages[0].getHeight(), 0);
    levelId = 1;
  }

  /**
   * Moves the lesson on to its next text (step 3, after OK). Returns true at a lesson's last text
   * (132, 142, 151; step 5 ends it) and at steps that wait for the player's moves on a target
   * cell (26-30, 17) or for a scripted move (31); otherwise the next text shows after step 4.
   */
  public static boolean stepScript(long dt) {
    blinkOn = false;
    if (actionQueue[0] == 151 || actionQueue[0] == 132 || actionQueue[0] == 142) {
      levelId = 5;
      return true;
    }
    ++actionQueue[0];
    setList(actionQueue, 122, 3 * lineHeight + frameImages[0].getHeight() + frameImages[0].getHeight(), 0);
    switch (actionQueue[0]) {
    case 120:
    case 122:
    case 149:
      positionMenu(true);
      break;
    case 119:
    case 121:
    case 137:
    case 144:
    case 146:
      positionMenu(false);
      break;
    case 124:
      // Column 7 is no rack slot, so updateCursor walks the cursor from (2, 3) without a tile.
      selectedSlot = 7;
      cursorRow = 3;
      cursorCol = cursorRow - 1;
      levelId = 26;
      setIconSet(7);
      return true;
    case 125:
      selectedSlot = 7;
      cursorRow = 3;
      cursorCol = 3;
      levelId = 27;
      setIconSet(7);
      return true;
    case 127:
    case 129:
      selectedSlot = actionQueue[0] == 127 ? 2 : 3;
      cursorRow = 3;
      cursorCol = 3;
      levelId = actionQueue[0] == 127 ? 28 : 29;
      setIconSet(7);
      return true;
    case 139:
      selectedSlot = 5;
      cursorCol = 3;
      cursorRow = 1;
      positionMenu(false);
      levelId = 30;
      setIconSet(7);
      return true;
    case 140:
      activeItem = 1;
      positionMenu(false);
      break;
    case 141:
      positionMenu(true);
      nextState = 17;
      updateState();
      break;
    case 145:
      selectedSlot = 2;
      cursorCol = 4;
      cursorRow = 1;
      levelId = 17;
      positionMenu(false);
      return true;
    case 147:
      bestScore3 = 3;
      boardHeight = 3;
    case 148:
      levelId = 31;
      nextState = 17;
      updateState();
      return true;
    }
    levelId = 4;
    return false;
  }

  /**
   * Step 4: this version has no pointer to slide, so the next text shows at once (step 2).
   */
  public static void slideToTarget(long dt) {
    setIconSet(3);
    levelId = 2;
  }

  /**
   * Step 5, the end of a lesson: a lesson finished at its last text sets its bit in flagBits
   * (record 1). Started from the tutorial menu (finished), it goes back to the menus through
   * loader 16; in the chain offered before a first game, the next lesson starts, and after the
   * third or on leaving, the game itself.
   */
  public static void advanceStage(long dt) {
    unloadPack(lastMove);
    if (lastMove == 5 && actionQueue[0] == 132)
      flagBits |= 1;
    else if (lastMove == 6 && actionQueue[0] == 142)
      flagBits |= 2;
    else if (lastMove == 7 && actionQueue[0] == 151)
      flagBits |= 4;
    saveState(1);
    if (finished) {
      inGame = false;
      initMenu();
      openMenu(16);
      dialogCode = 7;
      return;
    }
    if (lastMove == 7 || actionQueue[0] == 21) {
      resetEncounter();
      lastMove = -1;
      hintLevel = 1;
      resetGame2();
      return;
    }
    lastMove++;
    levelId = 0;
  }

  /**
   * Steps 17, 19 and 26-30: the board keys work, and the target cell (cursorCol, cursorRow) moves
   * on once the cursor stands on it (26-29) or the tile of rack slot selectedSlot lies on it (17,
   * 19, 30). Clearing the target lets the player confirm (advanceLevel); 26-29 end in step 4.
   */
  public static void updateCursor() {
    processActions();
    if (selectedSlot == -1 || cursorCol == -1 || cursorRow == -1)
      return;
    if (!(selectedSlot > 6 || (byte) (boardFlags[0][selectedSlot] & 0xFF) == -1
        && boardFlags[1][selectedSlot] == (board[cursorCol][cursorRow] & 0x1F)))
      return;
    boolean onTarget = cursorCol == bestScore3 && cursorRow == boardHeight;
    switch (levelId) {
    case 17:
      switch (selectedSlot) {
      case 0:
        selectedSlot = 1;
        ++cursorRow;
        break;
      case 1:
        selectedSlot = cursorCol = cursorRow = -1;
        break;
      case 2:
        selectedSlot = 5;
        ++cursorRow;
        break;
      case 5:
        selectedSlot = 0;
        cursorRow += 2;
        break;
      }
      break;
    case 19:
      if (selectedSlot == 0) {
        selectedSlot = cursorCol = cursorRow = -1;
      } else if (selectedSlot == 2) {
        selectedSlot = 0;
        cursorRow += 2;
      }
      break;
    case 26:
      // The cursor is led along (2, 3), (2, 2), (3, 2) and (3, 3).
      if (!onTarget)
        break;
      if (cursorCol == 2 && cursorRow == 3)
        --cursorRow;
      else if (cursorCol == 2 && cursorRow == 2)
        ++cursorCol;
      else if (cursorCol == 3 && cursorRow == 2)
        ++cursorRow;
      else if (cursorCol == 3 && cursorRow == 3) {
        selectedSlot = cursorCol = cursorRow = -1;
        levelId = 4;
      }
      break;
    case 27:
    case 28:
    case 29:
      // 27 waits for a tile picked up on the target cell, 28 for it put down there.
      if (levelId == 27 && !(onTarget && bonusFlag != 0) || levelId == 28 && !(onTarget && bonusFlag == 0))
        break;
      selectedSlot = cursorCol = cursorRow = -1;
      levelId = 4;
      break;
    case 30:
      switch (selectedSlot) {
      case 3:
        cursorCol += 2;
        selectedSlot = 4;
        break;
      case 4:
        selectedSlot = cursorCol = cursorRow = -1;
        break;
      case 5:
        ++cursorCol;
        selectedSlot = 3;
        break;
      }
      break;
    }
  }

  /**
   * The rack of a lesson's scripted turn, dealt at the start of its turn (instead of
   * fillHandFromPool, which then fills the slots left empty): slot values are tile ids.
   */
  public static void setupHand() {
    if (lastMove == 5 && actionQueue[0] == 117) {
      boardFlags[0][0] = (short) (boardFlags[0][0] & 0xFF00 | 9);
      boardFlags[0][1] = (short) (boardFlags[0][1] & 0xFF00 | 10);
      boardFlags[0][2] = (short) (boardFlags[0][2] & 0xFF00 | 2);
      boardFlags[0][3] = (short) (boardFlags[0][3] & 0xFF00 | 4);
      boardFlags[0][4] = (short) (boardFlags[0][4] & 0xFF00 | 18);
      boardFlags[0][5] = (short) (boardFlags[0][5] & 0xFF00 | 0);
    } else if (lastMove == 6 && actionQueue[0] == 133) {
      boardFlags[0][0] = (short) (boardFlags[0][0] & 0xFF00 | 19);
      boardFlags[0][1] = (short) (boardFlags[0][1] & 0xFF00 | 4);
      boardFlags[0][2] = (short) (boardFlags[0][2] & 0xFF00 | 1);
      boardFlags[0][3] = (short) (boardFlags[0][3] & 0xFF00 | 20);
      boardFlags[0][4] = (short) (boardFlags[0][4] & 0xFF00 | 4);
      boardFlags[0][5] = (short) (boardFlags[0][5] & 0xFF00 | 2);
    } else if (lastMove == 7 && actionQueue[0] == 143) {
      boardFlags[0][0] = (short) (boardFlags[0][0] & 0xFF00 | 0);
      boardFlags[0][1] = (short) (boardFlags[0][1] & 0xFF00 | 11);
      boardFlags[0][2] = (short) (boardFlags[0][2] & 0xFF00 | 5);
      boardFlags[0][3] = (short) (boardFlags[0][3] & 0xFF00 | 0);
      boardFlags[0][4] = (short) (boardFlags[0][4] & 0xFF00 | 13);
      boardFlags[0][5] = (short) (boardFlags[0][5] & 0xFF00 | 0);
    } else if (lastMove == 7) {
      boardFlags[0][0] = (short) (boardFlags[0][0] & 0xFF00 | 3);
      boardFlags[0][1] = (short) (boardFlags[0][1] & 0xFF00 | 6);
      boardFlags[0][2] = (short) (boardFlags[0][2] & 0xFF00 | 0);
      boardFlags[0][5] = (short) (boardFlags[0][5] & 0xFF00 | 18);
    }
    fillHandFromPool();
    for (int i = 0; i < 6; i++)
      boardFlags[1][i] = (short) (byte) (boardFlags[0][i] & 0xFF);
  }

}
