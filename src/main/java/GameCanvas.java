/*
 * Runs a full-screen MIDP canvas whose thread repeats one loop: repaint, wait for the paint to
 * finish, pace the frame to at least 65 ms, then advance sound and game logic through collectDueKeys,
 * updateStage and clearPendingKeys. Sound uses a single shared Player. loadSound replaces it,
 * requestPlayFromStart and requestStop only set bits in playerFlags, and updateSound, called once
 * per frame, turns those bits into at most one start or stop and then waits for playerUpdate to
 * clear waitingForPlayerEvent. The bits of runState are shared by the loop, paint, pause, resume and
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
  public static int waitingForPlayerEvent = 0;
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
     * Current time used by collectDueKeys: a queued entry fires once its queuedKeyDueTimes value is less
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
     * keyPressed tests only the low two bits; when both are set, a key press calls resume and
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
  public static boolean justResumed = false;
  // palette blocks from /Pal.bin
  public static byte[][] paletteBlocks;
  // /Sty.bin: [i][0] = palette index and colours to replace, [i][j>0] = replacement colours
  public static byte[][][] styleTables;
  // PNG build buffer
  public static byte[] pngBuffer;
  // raw sprite data read from the sprite files
  public static byte[] spriteRecord;
  // write cursor into {@link #buffer}
  public static int pngLength;
  // start of the current chunk's CRC range
  public static int chunkStart;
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
  public static int[] activeKeyMasks = null;
  /**
     * The last typed digits as a decimal number, kept below digitModulus, so at most eight digits are
     * held.
     */
  public static int typedDigits;
  public static int digitModulus;
  /**
     * Due time of each queued entry, parallel to queuedKeyMasks; 0 means due at the next collect.
     */
  public static long[] queuedKeyDueTimes;
  /**
     * Queued activeKeyMasks masks; only the first queuedKeyCount slots are live.
     */
  public static int[] queuedKeyMasks;
  public static int queuedKeyCount = 0;
  /**
     * In mode 0 the queue is emptied after every collect and key releases are ignored; in mode 1
     * every fired entry is re-armed.
     */
  public static byte keyRepeatMode;
  /**
     * A code's position is its bit in an activeKeyMasks mask. indexOfKey returns the first match, so for a
     * code listed twice (such as 53) only the lower position is ever used.
     */
  public static short[] keyCodeMap = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6, 53, -5, 0, 0, -7, 0, 35, 42, -3, -4, -1,
      -2, 52, 54, 50, 56, 0, 0, 0, 0};
  /**
     * Masks collected by collectDueKeys; eventCount of them are valid, at most six.
     */
  /**
     * Only the first eventCount entries are read, by updatePanel and scrollByKeys.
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
     * Bit 1 or bit 2 is set when typedDigits reaches one of the two values checked in keyPressed.
     */
  public static int digitCodeFlags;
	public static byte[] fontWidths;
	public static byte[] fontOffsets;
  /**
     * The glyph arrays are indexed by the index from charIndex: width, height, baseline shift, x
     * and y of the cell in fontImage.
     */
  public static byte[] charWidths;
  public static byte[] glyphHeights;
  public static byte[] glyphBaselines;
  public static byte[] glyphImageX;
  public static byte[] glyphImageY;
  public static Image fontImage;
  /**
     * Second byte of the font header; drawBytes adds it to y, and alignment flag 0x40 subtracts
     * it.
     */
  public static int fontAscent;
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
  public static int[] labelWidths = new int[26];
  public static String[] labels = new String[26];
  /**
     * Maps a glyph index back to its character; only the first charCount entries are used.
     */
  public static char[] charBuffer;
  /**
     * Font page number recorded by setFontPage; resetFont sets it back to -1.
     */
  public static int fontPage = -1;
  public static int charCount;
  /**
	 * Glyph table size: the glyph count read from the font data plus 2.
	 */
  public static int glyphCount;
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
  public static short[] markerChecks;
  /**
   * Next position in the five-entry markerChecks ring; the oldest entry is overwritten first.
   */
  public static int nextMarkerCheck = 0;
  /**
   * Text bytes indexed by global text id (177 ids); loadPack fills a pack's range and unloadPack
   * nulls it.
   */
  public static byte[][] texts;
  /**
   * Language number appended to the pack resource name and stored in packInfo to skip reloading a
   * pack already loaded for this language.
   */
  public static byte packLanguage;
  public static byte[][] indexEntries;
  // [0..8] loaded language per pack, [9..17] first text id, [18..26] text count
  public static short[] packInfo = new short[27];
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
   * Current menu number, equal to the count of -1 separators before its items in menuTable.
   */
  // current page
  public static int currentMenu;
  /**
   * Index in menuTable of the current menu's first item.
   */
  // first row of the current page
  public static int menuFirstItem;
    public static int combo;
  /**
   * Index in menuTable of the selected item; -1 after initMenu so the first openMenu pushes
   * nothing.
   */
  public static int selectedItem;
  /**
   * Top of the history stack; -1 when empty.
   */
  public static int navStackTop;
  public static int[] navStack;
  public static int maxLineCount;
  public static short[] menuTable = {5, 6, -1, 0, -1, 0, -1, 28, 30, 31, 32, 76, 35, 34, 60, -1, 38, 39, 40, -1, 7, 41, 42,
      -1, 5, 6, -1, 51, 78, 77, 50, -1, 43, 44, -1, 55, 56, 57, -1, 79, 80, 81, -1, 85, 86, 87, 88, 89, 90, 91,
      92, 93, -1, 52, 53, 54, -1, 61, -1, 49, -1, 0, -1, 0, -1, 46, 47, 48, -1, 96, 98, 76, 7, 99, 103, -1, 5, 6,
      -1, 62, -1, 100, -1, 101, -1, 104, -1, 102, -1, 79, -1, 65, 66, 67, 68, 69, 70, 71, -1, 0, -1, 7, -1};
  /**
   * Indexed by menu number; openMenu and goBack pass the entry to showScreen.
   */
  /**
     * Indexed by current; paintSlot draws no selection bar when the entry is 3.
     */
  /**
     * Kinds used here: 0 shows an item picture for the focused row, and 5 shows a colour tile and
     * makes the focused row's offset from menuFirstItem the colour index.
     */
  // page kind per page
  /**
	 * Indexed by current; drawScene and updateScene read it. 1 selects the control screen, 2 the
	 * menu, 3 the settings adjuster, 4 the title and tick handlers, and any other value the card
	 * panel.
	 */
  public static short[] menuKinds = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 2, 0, 4, 4, 4, 4, 4, 4, 5, 1, 2};
  /**
     * Indexed by current; -1 means no text, and paintPageHeader then draws splashImage instead
     * of text.
     */
  /**
     * An entry of -1 makes the page header 30 pixels tall; any other value makes it 2 * lineHeight
     * + 4, which changes the usable height in every layout formula below.
     */
  public static short[] menuTitles = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 4, 7, -1, 98, 99,
      103, -1, -1, 41, -1, 4};
  /**
   * Key map that setupScreen passes to setKeyMap when appState is 9; menuKeyMasks is used
   * otherwise.
   */
  public static int[] playKeyMasks = {17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072};
  /**
	 * Every value here is also a case in the adjustSettings and processActions switches;
	 * handleOverlayKeys passes the whole table to setKeyMap.
	 */
  public static int[] menuKeyMasks = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
  public static int rows;
  public static int score;
  /**
   * Set by openMenu only when the target menu was found in history and restored by goBack.
   */
  public static boolean screenReady = true;
  public static int cursorX;
  public static int cursorY;
  public static int cursorStep;
  public static boolean actionPending;
  public static int actionId;
  public static short actionParam;
  public static boolean panelConfirmed;
  public static boolean panelCancelled;
  /**
     * Remaining countdown, in the same units as the elapsed value passed to updatePanel; a value
     * of 0 or below is never counted down, so startAction(..., -1L, ...) opens a panel with no
     * timeout.
     */
  public static long panelTimeLeft;
  public static boolean panelModal;
  /**
     * True while the panel text is shown as a scrolling list; it turns on key scrolling in
     * updatePanel and the paintList branch in paintPanel.
     */
  public static boolean panelListMode;
    public static int panelWidth;
    public static int panelX;
  /**
     * First visible list line, kept between 0 and bottom by scrollByKeys.
     */
  public static int listTopLine;
  /**
     * Largest scroll offset; 0 after setList tells paintList to compute it on the next paint.
     */
  public static int listMaxScroll;
  public static int listHeight;
  public static int listWidth;
  public static boolean listArrowsInside;
  public static int[] listIds;
  public static int listLineCount;
  /**
     * Used by setList and paintList as the number of blank lines placed between list entries.
     */
  public static int listSpacing = 1;
  public static long loadAnimTime;
  /**
     * The four phases start one step apart and each cycles 0..3, so the four boxes in
     * paintLoadingScreen never show the same stage together.
     */
  public static byte animPhaseA = 0;
  public static byte animPhaseB = 3;
  public static byte animPhaseC = 2;
  public static byte animPhaseD = 1;
  public static String clockText = null;
  public static String countText = null;
  public static int thresholdSetting;
  public static int minutesSetting;
  public static int secondsSetting;
  public static int appState;
    public static int iconState;
  public static int leather;
  public static boolean resumeEncounter;
  public static int menuScreen;
  public static int turnState;
  public static int currentAction;
  public static int nextAction;
  public static boolean restrictedMode;
  public static int pendingState;
  public static Random random = new Random();
  public static int candidateCount = 0;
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
  public static int[] gameImageStyles = {0, 515, 256, 512, 514, 513, 768};
  /**
   * Same layout as gameImageStyles, used by loadMenuImages and loadHudImages; e.g. 0x0A00 splits
   * into 10 and 0.
   */
  public static int[] effectImageStyles = {1024, 2560, 1280, 1536, 2304, 2048, 1792};
  /**
     * Second index into every palette row, so changing it recolours all drawing at once.
     */
  // selected colour row of the palette
  /**
   * Indexes gameImageStyles and effectImageStyles, so it must stay in 0 to 6; stored in record 1.
   */
  public static short colorIndex;
  // colour row saved to restore on back
  public static short savedColorIndex;
  /**
     * Seven colours per box: box j1 uses entries j1*7 to j1*7+6, so the four boxes need 28
     * entries.
     */
  public static int[] loadingBoxColors;
  public static boolean inTutorial;
  // 标志位
  public static int tutorialFlags;
    public static int invalidWordCount;
  public static boolean fromTutorialMenu;
  /**
	 * Null outside an encounter; beginTutorial makes it a single slot, and only lessonTextIds[0] is
	 * ever read.
	 */
  public static int[] lessonTextIds;
  /**
	 * Step of the encounter sequence in updateTutorial; 0 makes the next tick call startLesson.
	 */
  public static int lessonStep;
    /**
     * lessonTargetSlot, lessonTargetCol and lessonTargetRow give the one hand slot and board cell that toggleSelect
     * accepts on the restricted levels; -1 is the "none" value that submitMove and paintCorners
     * test for.
     */
    public static int lessonTargetSlot;
  public static int lessonNumber;
  public static int activePendingWeight;
  public static int firstPlayerPendingWeight;
  public static boolean inputLocked;
  public static int lessonTextX;
  public static int lessonTextY;
  public static int posX;
  public static int posY;
  public static long blinkElapsed;
  public static int cursorDir;
  public static int lessonTargetCol;
  public static int lessonTargetRow;
  public static boolean blinkOn;
  public static byte[] playerScores;
  public static int playerCount;
  public static byte[] pendingPoints;
  /**
   * Bits 8 to 12 of packedSettings times five; finalizeScore compares humanTurns against a third of it.
   */
  public static byte threshold;
	/**
   * Running score for the current game: addTierScore adds to it, finalizeScore turns it into the
   * result, and record 3 carries it between sessions.
   */
	public static int scoreValue;
  public static int cursorX2;
  // 最高分
  public static int highScore;
  public static int dragOffset;
  public static int totalValue;
  public static int bonusValue;
  public static Image iconTopLeft;
  public static Image iconTopRight;
  public static Image iconBottomLeft;
  public static Image iconBottomRight;
  // 方块
  public static Image pendingPointImage;
  public static Image pendingPointHighlight;
  public static Image turnMarkerImage;
  public static int[] slotLetterGlyphs;
  public static boolean animating;
  public static long scoreAnimElapsed;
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
  public static short packedSettings;
  /**
   * Set only after loadState has restored a game from record 3.
   */
  public static boolean gameRestored;
  public static byte aiLevel;
  public static boolean optionsLocked;
  public static boolean flashing;
  public static Image[] listArrows;
  /**
     * Both arrows are vertically centred using the height of arrowFrames[0], so the two images are
     * expected to match in height.
     */
  // {left, right}
  public static Image[] arrowFrames;
  public static Image[] itemImages;
  public static Image splashImage;
  public static int bonusC;
  /**
     * upArrowLit and downArrowLit are one-frame highlight flags for the top and bottom arrows;
     * scrollByKeys sets them and paintArrow clears them after drawing.
     */
  public static boolean upArrowLit;
  public static boolean downArrowLit;
  public static Image[] arrowHighlights;
  /**
     * Drawn through its absolute value, so arrows move away from and back toward their text as it
     * cycles.
     */
  // arrow bounce offset
  public static int arrowOffset;
    public static int rowsHeight;                        // total height of the laid-out rows
  public static int altChance;
  public static int hintY;
  public static boolean paused;
    public static boolean helpPopupOpen;   
    public static boolean fading;
    public static int letterWeight;
  public static int actionPoints;
  public static int delay;
    // rows scroll as a wrapping list
    public static boolean carouselMode;    
    public static int carouselIndex;
    // number of rows that fit on the page
    public static int visibleRows;
  public static boolean rightPressed;
  public static boolean overlayShown;
  public static boolean downPressed;
  /**
     * Also set by initChoicePage to the height of the focused row's box on selection pages.
     */
  // height of the current row
  public static int rowHeight;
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
   * Per-slot bytes saved with the game; playerCount says how many slots are in use.
   */
  public static byte[] aiLevels;
  public static Image bannerLeft;
  /**
     * Best-scoring candidate found by evaluateMove. resetCandidates sets these to -1/null, and
     * placeWord and fillWord read them.
     */
  /**
     * bestRow, bestCol, wordLength and bestDir are written only by submitMove, always together
     * with turnState 7.
     */
  public static int bestRow;
  public static int bestCol;
  public static int bestDir;
  public static int bestMoveScore;
  public static String bestWord;
  /**
     * Alternative candidate, chosen by a random roll rather than by score. It stays unused while
     * altRoll is still -1.
     */
  public static int altRow;
  public static int altCol;
  public static int altDir;
  public static int altRoll;
  public static Image cornerTL;
  public static Image cornerBL;
    public static Image checkImage;
  public static String altWord;
  public static int maxMoveLetters;
  public static int passChance;
  public static int minCandidates;
  public static int minOpeningCandidates;
  /**
     * Milliseconds since the transition started; -1 means the first frame has not yet been
     * counted.
     */
  public static long elapsedMs;
  public static Image sceneSnapshot;
  /**
     * During a transition this is the x position of the moving image, counted down from 128.
     */
  public static int transitionX;
  /**
     * During a transition this is the y position or panel height, derived from elapsedMs.
     */
  public static int transitionY;
  /**
     * True while a transition is running; updateTransition does nothing when it is false.
     */
  public static boolean transitionRunning;
  public static Image transitionImage;
  public static char[] alphabet;
  public static byte[][] dictionary;
  /**
   * Counts indexed by piece value; loadState takes one from an entry for each piece it restores to
   * handTiles or the board.
   */
  /**
     * Remaining count for each of the 30 tile kinds, indexed by tile value; drawRandomTile draws
     * from it.
     */
  public static byte[] tilePool;
  public static short decodeStatus;
  public static short searchDir;
  public static byte[] wordBuffer;
  public static int wordLength;
	public static int wordCursor;
  public static int openNeighborPenalty;
  public static int[] nodeStack;
  /**
   * Bitmask of candidate slots 0 to 5 used by the forward search; backwardSlotMask holds the slots of
   * the backward search.
   */
  public static byte forwardSlotMask;
  public static byte backwardSlotMask;
  /**
   * Row of the start cell that searchMoves hands to searchWordsAt; startCol is its column.
   */
  public static int startRow;
  public static int startCol;
  /**
   * First cell of the word in wordBuffer; prependLetter and dropFirstLetter move it.
   */
  public static int curRow;
  public static int curCol;
  /**
   * Per depth, the candidate slot the forward search is trying; backwardSlots does the same for the
   * backward search.
   */
  public static int[] forwardSlots;
  public static int[] backwardSlots;
  public static int forwardDepth;
  public static int backwardDepth;
  public static byte[] lineBuffer;
  public static int lineLength;
    public static int lineCount;
  /**
   * Saved words in seven-byte slots; bytes left unused stay NONE.
   */
  public static byte[] savedWords;
  public static short[] savedWordScores;
  /**
   * Word count at which the last generation stopped; wordsCounted counts words in the current one.
   */
  public static int resumeWordCount;
  public static int wordsCounted;
  /**
   * Resume point for searchMoves; -1 means a fresh pass.
   */
  public static int resumeRow;
  public static int resumeCol;
  public static short resumeDirection;
  /**
   * While false, recordWord only counts words and saves none.
   */
  public static boolean savingWords;
  public static GameCanvas dictionaryReader;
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
     * 0x0400 is a flag read by countCapturedLetters. fillWord keeps the high byte of a cell when it
     * writes one.
     */
  /**
     * Indexed [x][y]: the first index becomes the horizontal pixel position in drawCells, so
     * bestRow is an x index on screen.
     */
  /**
     * Each cell packs several fields: the low five bits hold a tile value (31 means no tile), bit
     * 5 (32) marks a tile placed this turn, currentPlayer is added shifted left by 6, and every write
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
     * handTiles[0] holds the hand in the low byte of each entry, with 0xFF (read as byte -1)
     * marking an empty slot; handTiles[1] is the copy that fillHandFromPool writes and
     * syncHandFromBackup reads back. The last slot, 6, is left out of the dealing and counting
     * loops.
     */
  public static short[][] handTiles;
  /**
     * Twenty colours, four per tile style 0–4, filled by loadPalette and read by drawTile at
     * style*4.
     */
  public static int[] tileColors;
  public static Image tileFontImage;
  public static Image bannerRight;
  public static Image bannerMidLeft;
  public static Image bannerMidRight;
  public static Image rightSoftKeyIcon;
  public static Image leftSoftKeyIcon;
  public static Image soundOffIcon;
  public static Image backIcon;
  public static Image menuIcon;
  public static Image iconWide;
  public static Image doorImage;
  public static Image cornerTR;
  public static Image cornerBR;
  public static Image selectionFrameImage;
  public static Image arrowRight;
  public static Image arrowLeft;
  public static Image arrowUp;
  public static Image arrowDown;
  public static Image clockIcon;
  /**
     * 0 means the board cursor moves freely; 1 means a hand tile is shown in the selected cell;
     * moveCursorRight and moveCursorLeft set 2 and 3 so drawCursor shows another arrow pair for one frame before
     * dropping back to 1.
     */
  public static int cursorMode;
  public static int boardCursorCol;
  /**
     * boardCursorCol and boardCursorRow are the board cursor's first and second index, each wrapping over
     * 0..6 and starting at 3; handSlot is the hand slot currently on offer.
     */
  public static int boardCursorRow;
  public static int handSlot;
  public static int callDepth;
  /**
   * Set once setupScreen has started music; changeState clears it.
   */
  public static boolean musicStarted;
	public static int penaltyCount;
	public static int roundCount;
  /**
     * Low five bits of the selected cell at selection time: 31 when an empty cell was picked,
     * otherwise the tile lifted back into the hand; -1 after resetBoardCursor.
     */
  public static byte pendingTile;
  public static int currentPlayer;
    public static boolean moveDone;
  public static int selectedLevel;
  public static int scoreWeight;
  /**
     * Milliseconds gathered toward the next clock tick, or toward the next image flip while the
     * clock is frozen.
     */
  public static long clockElapsed;
  /**
     * clockMinutes is the clock's single leading digit and clockSeconds its two-digit part, both drawn
     * by paintTimer; turnMinutes and turnSeconds hold their starting values for resetTurnClock.
     */
  public static byte clockMinutes;
  public static byte clockSeconds;
  /**
   * Quotient by 60 of the packedSettings time field times five; turnSeconds is the remainder. Field 18
   * gives 90, so 1 and 30.
   */
  public static byte turnMinutes;
  public static byte turnSeconds;
  public static boolean clockDigitsHidden;
  public static long blinkTimer;
  /**
     * Set once the clock runs out; from then on updateTurnClock stops counting until resetTurnClock
     * clears it.
     */
  public static boolean timeUp;
  /**
     * True while the clock is frozen, which makes paintTimer draw the flipping waitImage instead
     * of digits.
     */
  public static boolean clockFrozen;
	public static int moveCount;
	public static int hintCount;
  public static Image[] waitFrames;
  /**
   * finalizeScore divides scoreValue by it when nonzero and picks the larger multiplier when it is at
   * most threshold / 3.
   */
  public static int humanTurns;
  public static Image waitImage;
  public static byte[] recordData;
  /**
     * handVowels counts special kinds in the hand. poolVowels and poolConsonants are the special and ordinary
     * counts still in tilePool, as recomputed by recountPools.
     */
  public static int handVowels;
  public static int poolConsonants;
  public static int poolC;
  public static int activeCount;
  public static int poolVowels;
  public static boolean recordDirty;
  public static int passCount;
  public static long delayLeft;
	public static int comboCount;
    public static boolean goalShown;
  public static boolean demoMode;
  public static boolean demoRunning;
  public static long demoStart;
  public static int moveResult;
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
  public int chunkNumber;
  public int readLimit;
  public String resourceName;
  public byte currentByte;
  public int bitsLeft;
  public int bitsRead;
  /**
   * Canvas that repaintNow repaints synchronously, so it must be set before repaintNow is called.
   */
  public static GameCanvas canvasInstance;
  /**
   * loadSound uses its class to open sound resources, so it must be set before any sound loads.
   */
  public static MainMidlet midlet;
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
  public static final int DIR_DOWN = 0;
  /** Word runs along the columns. */
  public static final int DIR_ACROSS = 1;
  /**
   * Byte value that marks a free slot in savedWords.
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
    loadingBoxColors = new int[]{16628735, 16606975, 10961832, 11245291, 11175916, 9994457, 11175916, 16700136, 16677815,
        10702709, 11247820, 11244231, 10324925, 11244231, 16694187, 16682867, 11362638, 11248815, 11246757,
        10261406, 8430527, 16767616, 16755726, 12550410, 11252359, 11250547, 10527602, 8497830};
    tutorialFlags = 0;
    fromTutorialMenu = false;
    lessonNumber = -1;
    blinkOn = false;
    slotLetterGlyphs = null;
    optionsLocked = false;
    flashing = false;
    listArrows = null;
    arrowFrames = null;
    itemImages = null;
    splashImage = null;
    resumeRequested = false;
    // The 26 lowercase Latin letters followed by four accented letters, 30 entries in all.
    alphabet = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
        't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00fc', '\u00f1'};
    decodeStatus = 0;
    searchDir = 0;
    tileColors = new int[24];
    clockDigitsHidden = false;
    clockFrozen = false;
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
   * playerFlags, so passing bit 1 or 4 here makes the next updateSound start playback.
   */
  public static final void loadSound(int slot, String fileName, String mimeType, int flags) {
    closeSound();
    playerFlags = flags;
    try {
      // The leading slash makes the name absolute, so the file is looked up from the resource root
      // rather than relative to the class's package.
      dataStream = midlet.getClass().getResourceAsStream("/" + fileName);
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
    if (waitingForPlayerEvent == 1) {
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
          waitingForPlayerEvent = 1;
        }
        try {
          player.stop();
          return;
        } catch (Exception e) {
          waitingForPlayerEvent = 0;
          return;
        }
      }
      return;
    }
    // A play or resume request on a running player first stops it and returns, leaving the request
    // bit set. Example: playerFlags is 1 while STARTED. The first frame stops the player. After the
    // stop event, the next frame finds it stopped, rewinds it to 0 and starts it.
    if (player != null && player.getState() == Player.STARTED) {
      waitingForPlayerEvent = 1;
      try {
        player.stop();
        return;
      } catch (Exception e) {
        waitingForPlayerEvent = 0;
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
    waitingForPlayerEvent = 1;
    try {
      player.start();
      return;
    } catch (Exception e) {
      waitingForPlayerEvent = 0;
      return;
    }
  }

  /**
   * Any event other than deviceUnavailable or endOfMedia, such as started or stopped, clears
   * waitingForPlayerEvent so updateSound may issue its next call. At end of media the player is
   * stopped explicitly and the flag is left as it is. deviceUnavailable causes no action.
   */
  public final void playerUpdate(Player eventPlayer, String event, Object eventData) {
    if (event != "deviceUnavailable" && event != "endOfMedia") {
      waitingForPlayerEvent = 0;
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
   * Stores itself in instance first, so the static reference exists before initKeyboard runs and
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
      // appState 13 leaves through MainMidlet.quit and ends this thread.
      if (appState == 13) {
        MainMidlet.quit();
        return;
      }
      repaint();
      // serviceRepaints returns only after pending paints have completed, so each frame is drawn
      // before this thread changes game state.
      serviceRepaints();
      try {
        // While paused (bits 1 and 2 both set), the loop keeps repainting every 100 ms but skips
        // timing and logic, so lastFrameTime does not advance.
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
   * Draws nothing once appState is 13. Otherwise it paints the game and, while paused, draws the
   * pause screen on top of it.
   */
  public final void paint(Graphics graphics) {
    if (appState == 13) {
      return;
    }
    drawCurrentScene(graphics);
    if ((runState & 3) == 3) {
      drawPauseScreen(graphics);
    }
    graphics.setColor(0);
  }

  /**
   * Forces an immediate, blocking repaint of canvasInstance. It is skipped while paused, because the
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
   * updateStage.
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
   * pauseSound once. Setting runState to exactly 3 also drops the refresh bit 4.
   */
  private static void pause() {
    if ((runState & 1) == 1 && (runState & 3) != 3) {
      pauseSound();
      runState = 3;
    }
  }

  /**
   * Acts only from the paused state. It clears the pause bit, sets bit 4, and restarts the frame
   * timer before resetAndStart, so the length of the pause is not counted as one frame's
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
    justResumed = true;
  }

  /**
   * Clears every runState bit, which ends the run loop after its current pass. shutdownGame runs
   * once, because a second call finds bit 1 already clear. A paused game (state 3) still has bit 1
   * set, so it shuts down too.
   */
  public static final void shutdown() {
    if ((runState & 1) == 1) {
      shutdownGame();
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
     * Sets digitModulus to 10^8, clears the digit state and allocates the six-slot key queue.
     */
    private static void initKeyboard() {
        digitModulus = 1;
        digitCodeFlags = 0;
        typedDigits = 0;
        for (int i = 0; i < 8; i++) {
            digitModulus *= 10;
        }
        // Pending key queue, its timestamps and the collected events: six slots each
        queuedKeyDueTimes        = new long[6];
        queuedKeyMasks        = new int[6];
        eventCodes = new int[6];
    }
    

    /**
     * Loads once; later calls return at once. /Pal.bin holds a count byte, then for each block a
     * big-endian short length and that many bytes. Each block is PLTE data followed by its 4-byte
     * CRC, which is why buildPngImage subtracts 4. Any exception is swallowed, which may leave
     * paletteBlocks partly filled.
     */
    public static final void loadPalettes() {
        if (paletteBlocks != null) {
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
            paletteBlocks = new byte[count][];

            // Each slot: short length followed by exactly `length` bytes, loop until fully read
            for (int i = 0; i < count; i++) {
                int length = dis.readShort();
                paletteBlocks[i] = new byte[length];
                int bytesRead = 0, offset = 0;
                // Keeps reading until one read returns all the bytes still missing.
                while ((bytesRead = dis.read(paletteBlocks[i], offset, length - offset)) < (length - offset)) {
                    offset += bytesRead;
                }
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads /Sty.bin once into styleTables; any exception is swallowed, as in loadPalettes.
     */
    public static final void loadStyles() {
        if (styleTables != null) {
            return;
        }

        try {
            InputStream is = Class.forName("M").getResourceAsStream("/Sty.bin");
            DataInputStream dis = new DataInputStream(is);

            // Read number of outer slots and allocate container
            styleTables = new byte[dis.read()][][];

            // Each outer slot: byte sub-count, byte slot length, then sub-slots
            // Sub-slot 0: slot length + 1 bytes (palette index, then the colours to replace)
            // Sub-slots 1+: replacement colours, slot length bytes each
            for (int i = 0; i < styleTables.length; i++) {
                int subCount = dis.read();
                styleTables[i] = new byte[subCount][];
                int slotLength = dis.read();

                for (int j = 0; j < subCount; j++) {
                    // Example: with slotLength 6, sub-slot 0 has 7 bytes (palette index plus two
                    // RGB triples to replace) and each replacement sub-slot has 6 bytes.
                    int length = (j == 0) ? slotLength + 1 : slotLength;
                    styleTables[i][j] = new byte[length];
                    int bytesRead = 0, offset = 0;
                    while ((bytesRead = dis.read(styleTables[i][j], offset, length - offset)) < (length - offset)) {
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
     * style from styleTables replaced, based on the provided indices.
     */
    public static byte[] applyStyle(byte paletteIndex, short[] styleParams) {
        // Copy palette block without its trailing 4 bytes
        byte[] result = new byte[paletteBlocks[paletteIndex].length - 4];
        System.arraycopy(paletteBlocks[paletteIndex], 0, result, 0, result.length);

        for (int i = 0; i < styleParams.length; i++) {
            if (styleParams[i] != -1) {
                int styleIndex = (styleParams[i] >>> 8) & 0xFF;
                int styleVariant = styleParams[i] & 0xFF;

                byte[] styleData = styleTables[styleIndex][0];
                // A style applies only to the palette it names in its first byte.
                if (styleData[0] == paletteIndex) {
                    byte[] colorRange = styleTables[styleIndex][styleVariant + 1];

                    // Replace every palette entry equal to a listed colour
                    for (int k = 1; k < styleData.length - 1; k += 3) {
                        for (int paletteEntry = 0; paletteEntry < result.length; paletteEntry += 3) {
                            if (result[paletteEntry] == styleData[k] && result[paletteEntry + 1] == styleData[k + 1] && result[paletteEntry + 2] == styleData[k + 2]) {
                                System.arraycopy(colorRange, k - 1, result, paletteEntry, 3);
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
    public static final void writePngInt(long value) {
        pngBuffer[pngLength++] = (byte) ((value >>> 24) & 0xFF);
        pngBuffer[pngLength++] = (byte) ((value >>> 16) & 0xFF);
        pngBuffer[pngLength++] = (byte) ((value >>> 8) & 0xFF);
        pngBuffer[pngLength++] = (byte) (value & 0xFF);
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
     * Builds an indexed PNG from the sprite data in spriteRecord, using the given
     * palette, optionally restyled, and creates an Image from it.
     *
     * @param width       palette index, or -1 for the sprite's own palette
     * @param styleParams style index array or null
     * @return the generated Image
     */
    public static final Image buildPngImage(byte paletteIndex, short[] styleParams) {
        // Extract sprite dimensions from spriteRecord header
        int imageWidth = spriteRecord[0] & 0xFF;
        int imageHeight = spriteRecord[1] & 0xFF;
        
        if (paletteIndex == -1) {
            paletteIndex = spriteRecord[2];
        }

        // A sprite with no palette of its own uses palette 0.
        if (paletteIndex == -1) {
            paletteIndex = 0;
        }

        // The last 4 bytes of every block are its stored CRC.
        int paletteLength = paletteBlocks[paletteIndex].length - 4;

        // 1) Copy PNG header
        System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);

        // Patch in actual width/height
        pngBuffer[19] = (byte) imageWidth;
        pngBuffer[23] = (byte) imageHeight;

        // pngLength is 29, the header's length; the IHDR CRC covers bytes 12 to 28, the chunk type and
        // its 13 data bytes.
        pngLength = 12 + 17;
        // IHDR CRC
        writePngInt(computeCrc(pngBuffer, 12, 17));

        // 2) Write PLTE chunk from style or in-place palette
        writePngInt(paletteLength);
        // count marks the chunk-type start, because a PNG chunk CRC covers type and data but not
        // the length.
        chunkStart = pngLength;
        writePngInt(1347179589L);    // "PLTE"

        // An unstyled palette keeps its stored CRC, so no CRC is computed for it.
        if (styleParams == null) {
            // palette together with its stored CRC
            System.arraycopy(paletteBlocks[paletteIndex], 0, pngBuffer, pngLength, paletteLength + 4);
            pngLength += paletteLength + 4;
        } else {
            byte[] stylePalette = applyStyle(paletteIndex, styleParams);
            System.arraycopy(stylePalette, 0, pngBuffer, pngLength, paletteLength);
            pngLength += paletteLength;
            // PLTE CRC
            writePngInt(computeCrc(pngBuffer, chunkStart, pngLength - chunkStart));
        }

        // 3) tRNS chunk: palette entry 0 fully transparent
        writePngInt(1L);
        chunkStart = pngLength;
        writePngInt(1951551059L);    // "tRNS"
        // Alpha 0 for entry 0; entries beyond the tRNS data stay opaque under PNG rules.
        pngBuffer[pngLength++] = 0;

        // tRNS CRC
        writePngInt(computeCrc(pngBuffer, chunkStart, pngLength - chunkStart));

        // 4) IDAT chunk: zlib stream with one stored block
        int scanlineBytes = (imageWidth + 1) * imageHeight;
        // 11 counts the 2 zlib header bytes, the 5 block-header bytes and 4 of the 8 trailing
        // sprite bytes. The other 4 follow the chunk as its CRC, so the sprite data must carry
        // both values precomputed.
        writePngInt(11 + scanlineBytes);
        chunkStart = pngLength;
        writePngInt(1229209940L);    // "IDAT"
        // zlib header and deflate block header
        pngBuffer[pngLength++] = 120;      // zlib CMF
        pngBuffer[pngLength++] = -38;      // zlib FLG
        pngBuffer[pngLength++] = 1;        // final stored block
        pngBuffer[pngLength++] = (byte) (scanlineBytes & 0xFF);
        pngBuffer[pngLength++] = (byte) ((scanlineBytes >>> 8) & 0xFF);
        // NLEN low byte
        pngBuffer[pngLength] = (byte) ~pngBuffer[pngLength - 2];
        pngLength++;
        // NLEN high byte
        pngBuffer[pngLength] = (byte) ~pngBuffer[pngLength - 2];
        pngLength++;

        // write scanlines, each with filter type 0
        int srcPos = 4;
        for (int y = 0; y < imageHeight; y++) {
            pngBuffer[pngLength++] = 0;
            System.arraycopy(spriteRecord, srcPos, pngBuffer, pngLength, imageWidth);
            pngLength += imageWidth;
            srcPos += imageWidth;
        }
        // the 8 bytes stored after the rows end the IDAT chunk
        System.arraycopy(spriteRecord, srcPos, pngBuffer, pngLength, 8);
        pngLength += 8;

        // 5) Write IEND trailer and build image
        System.arraycopy(pngTrailer, 0, pngBuffer, pngLength, pngTrailer.length);
        pngLength += pngTrailer.length;

        // Decoding failures throw here; loadImagesFromResource catches them.
        return Image.createImage(pngBuffer, 0, pngLength);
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
    public static void initImageBuffers() {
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
        if (pngBuffer == null) {
            // The 861 extra bytes hold the PNG chunks written around the sprite rows.
            pngBuffer = new byte[size + 861];
        }
        // Allocate sprite data buffer if needed
        if (spriteRecord == null) {
            spriteRecord = new byte[size];
        }

        initCrcTable();
    }

    /**
     * Releases all data buffers to free memory.
     */
    public static void releaseImageBuffers() {
        paletteBlocks = null;
        styleTables = null;
        pngBuffer = null;
        spriteRecord = null;
        crcTable = null;
    }

    public static Image[] loadImages(byte fileNumber, Image[] targetImages, short[] wantedImages,
				       short[][] imageSpecs, byte paletteIndex, short[] sharedStyle) {
        return loadImagesFromResource(fileNumber, targetImages, wantedImages, imageSpecs, paletteIndex, sharedStyle);
    }

    /**
     * Loads images from a resource file, applies palette styling, and generates
     * PNG images. Reuses the last built image for consecutive entries with the
     * same sprite and style.
     * @param fileNumber resource identifier (converted to file path)
     * @param targetImages output array to populate with loaded images
     * @param wantedImages indices of the images to load
     * @param imageSpecs per image: sprite index and optional style pair
     * @param paletteIndex palette index passed to buildPngImage
     * @param sharedStyle optional style parameters
     * @return the populated images array
     */
    public static Image[] loadImagesFromResource(byte fileNumber, Image[] targetImages, short[] wantedImages,
						  short[][] imageSpecs, byte paletteIndex, short[] sharedStyle) {
        // Load indexed images from compressed file
        DataInputStream spriteFile = null;

        try {
            // Image loading variables
            // int loadedSprite: sprite index of the block currently held in spriteRecord
            int loadedSprite = -1;
            // Image currentImage: Currently built image for reuse in consecutive entries with same key and palette
            Image currentImage = null;
            // short[] lastStyle: styling parameters of the last built image
            short[] lastStyle = null;
            // Indices 1 to 9 get a leading zero: 3 gives "/03", while 12 gives "/12" and 0 gives
            // "/0".
            String path = fileNumber > 0 && fileNumber < 10 ? new StringBuffer().append("/0").append(fileNumber).append("").toString() : new StringBuffer().append("/").append(fileNumber).append("").toString();

            spriteFile = new DataInputStream(Class.forName("M").getResourceAsStream(path));
            spriteFile.skip(1L);
            // The int counts itself and the byte skipped before it. Example: a value of 105 skips
            // 100 more bytes, which leaves the stream 105 bytes from the start, at the first
            // sprite record.
            spriteFile.skip(spriteFile.readInt() - 5);

            // Index of the next record in the stream. The stream only moves forward, so sprite
            // indices must not decrease along wantedImages.
            int nextRecord = 0;

            for (int i = 0; i < wantedImages.length; i++) {
                short imageIndex = wantedImages[i];
                // Only empty slots are filled; images already present are kept.
                if (imageIndex != -1 && targetImages[imageIndex] == null) {
                    short spriteIndex = imageSpecs[imageIndex][0];
                    // short[] imageStyle: Current palette styling parameters
                    short[] imageStyle = sharedStyle;
                    // With no shared style, columns 2 and 3 are packed as applyStyle expects.
                    // Example: 3 and 2 give 0x0302 = 770.
                    if (sharedStyle == null && imageSpecs[imageIndex][2] != -1 && imageSpecs[imageIndex][3] != -1) {
                        imageStyle = new short[1];
                        imageStyle[0] = (short) ((imageSpecs[imageIndex][2] << 8) + imageSpecs[imageIndex][3]);
                    }

                    // Same sprite and same style as the last image: the Image object is shared.
                    if (spriteIndex == loadedSprite && equalArrays(imageStyle, lastStyle)) {
                        targetImages[imageIndex] = currentImage;
                    } else {
                        // Same sprite with another style: rebuild from the data already loaded
                        if (spriteIndex != loadedSprite || equalArrays(imageStyle, lastStyle)) {
                            if (spriteIndex == loadedSprite) {
                                continue;
                            }

                            loadedSprite = spriteIndex;

                            // Records before the wanted one are skipped by their short length
                            // prefix.
                            while (nextRecord != spriteIndex) {
                                nextRecord++;
                                short spriteSize = spriteFile.readShort();
                                spriteFile.skip(spriteSize);
                            }

                            // The whole record must fit in spriteRecord.
                            short readSize = spriteFile.readShort();
                            int bytesRead = 0;
                            int offset = 0;
                            do {
                                bytesRead = spriteFile.read(spriteRecord, offset, readSize - offset);
                                if (bytesRead >= (readSize - offset)) {
                                    break;
                                }
                                offset += bytesRead;
                            } while (true);

                            // The record has been consumed, so the stream now stands at the next
                            // index.
                            nextRecord++;
                        }

                        // A paletteIndex of -1 makes each sprite use its own palette byte.
                        targetImages[imageIndex] = buildPngImage(paletteIndex, imageStyle);
                        currentImage = targetImages[imageIndex];
                        lastStyle = copyShorts(imageStyle);
                    }
                }
            }

            spriteFile.close();
        } catch (Exception e) {
            // A failed read or image build still closes the stream.
            try {
                spriteFile.close();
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
        if (activeKeyMasks == null) {
            return;
        }

        int keyFlag = 1 << indexOfKey(keyCode);

        for (int i = 0; i < queuedKeyCount; i++) {
            // Check if this key matches
            int queuedMask = queuedKeyMasks[i];
            if ((queuedMask & keyFlag) > 0) {
                if (i < 5) {
                    System.arraycopy(queuedKeyMasks, i + 1, queuedKeyMasks, i, queuedKeyCount - i - 1);
                    System.arraycopy(queuedKeyDueTimes, i + 1, queuedKeyDueTimes, i, queuedKeyCount - i - 1);
                }
                queuedKeyCount--;
                i--;
            }
        }
    }

    /**
     * Handles key press events. Tracks typed digit sequences and queues the
     * mapped key codes with timing information.
     */
    public final void keyPressed(int keyCode) {
        // Both low state bits set: the key press only calls resume()
        if ((runState & 3) == 3) {
            resume();
            return;
        }

        // Example: with typedDigits 12345678, pressing 9 gives 123456789 % 10^8 = 23456789, so the
        // oldest digit drops out.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            typedDigits *= 10;
            typedDigits += keyCode - KEY_NUM0;
            typedDigits %= digitModulus;
            // Reaching either value sets its flag bit and clears the digits.
            if (typedDigits == 84836316) {
                digitCodeFlags |= 1;
                typedDigits = 0;
            } else if (typedDigits == 99999995) {
                digitCodeFlags |= 2;
                typedDigits = 0;
            } 
        }

        if (activeKeyMasks == null) {
            return;
        }

        // Every activeKeyMasks entry whose mask includes this key's bit is queued with time 0, so it fires
        // at the next collect.
        if (queuedKeyCount < 6) {
            int keyFlag = 1 << indexOfKey(keyCode);
            for (int i = 0; i < activeKeyMasks.length && queuedKeyCount < 6; i++) {
                if ((activeKeyMasks[i] & keyFlag) > 0) {
                    queuedKeyMasks[queuedKeyCount] = activeKeyMasks[i];
                    queuedKeyDueTimes[queuedKeyCount] = 0;
                    queuedKeyCount++;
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
        if (keyRepeatMode == 0) {
            return;
        }
        removeKey(keyCode);
    }

    /**
     * Copies the masks of due entries into eventCodes, at most six per collect, until
     * clearPendingKeys or resetPending resets eventCount.
     */
    private static final void collectDueKeys() {
        if (activeKeyMasks == null) {
            return;
        }
        for (int i = 0; i < queuedKeyCount && eventCount < 6; i++) {
            if (queuedKeyDueTimes[i] <= clockTime) {
                eventCodes[eventCount++] = queuedKeyMasks[i];

                if (keyRepeatMode != 1 && queuedKeyDueTimes[ i ] != 0) {
                    continue;
                }
                // This sets the due time to clockTime + 1000. Example: clockTime 5000 with time 0
                // gives 6000. Re-arming happens in mode 1, or outside mode 1 only for an entry
                // firing for the first time.
                queuedKeyDueTimes[i] += clockTime - queuedKeyDueTimes[i] + 1000L;
            
            }
        }
        // In mode 0 each press fires once and is then dropped.
        if (keyRepeatMode == 0) {
            queuedKeyCount = 0;
        }

    }

    private static final void clearPendingKeys() {
        eventCount = 0;
    }

    /**
     * A new mask set invalidates both the queue and the collected events.
     */
    public static void setKeyMap(int[] buttonCodes) {
        activeKeyMasks = buttonCodes;
        resetPending();
        queuedKeyCount = 0;
    }

    /**
     * Clears pending key events, preparing for next keyboard check.
     */
    public static void resetPending() {
        eventCount = 0;
        if (keyRepeatMode == 0) {
            queuedKeyCount = 0;
        }
    }
    
    
    /**
     * All five arrays are sized by glyphCount, so glyphCount must be set first.
     */
    public static final void allocGlyphTables() {
        // Allocate glyph arrays and set image reference to null
        charWidths = new byte[glyphCount];
        glyphHeights = new byte[glyphCount];
        glyphImageX = new byte[glyphCount];
        glyphImageY = new byte[glyphCount];
        glyphBaselines = new byte[glyphCount];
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
            glyphCount = data.readShort() + 2;

            // Must come after glyphCount is set, so the arrays and charset are sized for this font.
            resetFont();

            int x = 2;
            while (x < glyphCount) {
                char glyphChar = data.readChar();
                int index = charIndex(glyphChar);
                charWidths[index] = data.readByte();
                glyphHeights[index] = data.readByte();
                glyphImageX[index] = data.readByte();
                glyphImageY[index] = data.readByte();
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
        int sourceX = glyphImageX[index] & 0x00FF;
        int sourceY = glyphImageY[index] & 0x00FF;

        // Skip glyph if height is zero
        if (glyphH == 0) {
            return;
        }

        // Restrict drawing to glyph bounds and draw from font image
        g.setClip(glyphX, glyphY, glyphW, glyphH);
        g.drawImage(fontImage, glyphX - sourceX, glyphY - sourceY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void reallocGlyphTables() {
        // Discard old image and allocate arrays sized to glyph count
        fontImage = null;
        charWidths = new byte[glyphCount];
        glyphHeights = new byte[glyphCount];
        glyphImageX = new byte[glyphCount];
        glyphImageY = new byte[glyphCount];
        glyphBaselines = new byte[glyphCount];
    }

    /**
     * Width from the cache, rebuilt if the text has changed.
     */
    public static final int getStringWidth(int strIndex) {
        // Ensure string data is cached and return its width
        ensureStringCached(strIndex);
        return labelWidths[strIndex];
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
            labelWidths[index] = measureEncoded(data);
            encodedStrings[index] = data;
        }

        return isCached;
    }

    /**
     * Replaces each 0xFF marker and the string index after it with that
     * string's encoded bytes.
     */
    public static byte[] expandMarkers(byte[] encodedText) {
        byte[] result = null;
        byte[] str = null;

        // Count expanded length
        int len = encodedText.length;
        for (int i = 0; i < encodedText.length; i++) {
            if ((encodedText[i] & 0x00FF) == 0xFF) {
                len -= 2;
                i++;
                len += getLabel(encodedText[i]).length();
            }
        }

        // Build expanded array
        int pos = 0;
        result = new byte[len];
        for (int i = 0; i < encodedText.length; i++) {
            if ((encodedText[i] & 0x00FF) == 0xFF) {
                i++;
                str = getEncodedString(encodedText[i]);
                for (int j = 0; j < str.length; j++) {
                    result[pos] = str[j];
                    pos++;
                }
            } else {
                result[pos] = encodedText[i];
                pos++;
            }
        }

        return result;
    }

    /**
     * Checks if encoded string contains special marker bytes (0xFF).
     * Returns true if any byte is 0xFF, indicating special markup.
     */
    public static final boolean hasMarker(byte[] encodedText) {
        // Scan for special marker byte 0xFF (255)
        for (int i = 0; i < encodedText.length; i++) {
            if ((encodedText[i] & 0x00FF) == 0xFF) {
                return true;
            }
        }

        return false;
    }


    public static int measureEncoded(byte[] encodedText) {
        // Return 0 for null input, otherwise measure full string
        if (encodedText == null) {
            return 0;
        } else {
            // The range is inclusive, so the last index is length - 1.
            return measureRange(encodedText, 0, encodedText.length - 1);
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

            byte fontLineHeight = data.readByte();
            byte baselineOffset = data.readByte();
            lineBreakWidth = data.readByte();

            fontAscent = baselineOffset;
            lineHeight = fontLineHeight;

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
        charBuffer = new char[glyphCount];
        if (glyphCount < 11) {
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
     * Does nothing while glyphCount is 0.
     */
    public static void resetFont() {
        if (glyphCount == 0) {
            return;
        }
        allocGlyphTables();
        initCharset();
        fontPage = -1;
        reallocGlyphTables();
    }

    public static void loadFontPage(int page) {
        // Example: page 2 loads "/fn2" and "/fn2.png".
        loadFont(new StringBuffer().append("/fn").append(page).append("").toString(), new StringBuffer().append("/fn").append(page).append(".png").toString());
    }

    public static void setFontPage(int page) {
        // Skip if font page is already loaded
        if (page == fontPage) {
            return;
        }

        fontPage = page;
        loadFontPage(page);
    }

    public static void drawBytes(Graphics g, byte[] encodedText, int x, int y, int startIndex, int endIndex) {
        // Glyphs are placed with y shifted by cursor; a spliced string gets the unshifted y,
        // because its drawBytes call adds cursor itself.
        int glyphY = y + fontAscent;
        for (int i = startIndex; i <= endIndex; i++) {
            int index = encodedText[i] & 0x00FF;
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
                x += drawEncodedString(g, encodedText[i], x, y);
            }
        }
    }

    /**
     * The flags match the MIDP Graphics constants: BASELINE 0x40, BOTTOM 0x20 and VCENTER 0x02 for
     * vertical; HCENTER 0x01 and RIGHT 0x08 for horizontal. Example: width 40 centred at x 100
     * starts at 80.
     */
    public static void drawAligned(Graphics g, byte[] encodedText, int x, int y, int startIndex, int endIndex, int alignment) {
        // Apply vertical alignment offset
        if ((alignment & 0x40) != 0) {
            y -= fontAscent;
        } else if ((alignment & 0x20) != 0) {
            y -= lineHeight;
        } else if ((alignment & 0x02) != 0) {
            y -= lineHeight >> 1;
        }

        // Apply horizontal alignment offset
        if ((alignment & 0x01) != 0) {
            x -= measureRange(encodedText, startIndex, endIndex) >> 1;
        } else if ((alignment & 0x08) != 0) {
            x -= measureRange(encodedText, startIndex, endIndex);
        }

        // Draw the string range
        drawBytes(g, encodedText, x, y, startIndex, endIndex);
    }

    public static void drawStringAt(Graphics g, String str, int x, int y, int alignment) {
        // Encode string and delegate to drawEncoded
        drawEncoded(g, encodeString(str), x, y, alignment);
    }

    public static void drawEncoded(Graphics g, byte[] encodedText, int x, int y, int alignment) {
        // Delegate to drawAligned for full string range with alignment
        drawAligned(g, encodedText, x, y, 0, encodedText.length - 1, alignment);
    }

    public static void drawStringAt(Graphics g, byte[] encodedText, int x, int y) {
        drawBytes(g, encodedText, x, y, 0, encodedText.length - 1);
    }

    /**
     * Uses the same advance rule as drawBytes, so the measured width matches the drawn width.
     * Example: glyphs of width 5 and 3 measure 6 + 4 = 10.
     */
    public static int measureRange(byte[] encodedText, int startIndex, int endIndex) {
        if (encodedText == null) {
            return 0;
        }

        int width = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            width += ((encodedText[i] & 0x00FF) == 0xFF ? getStringWidth(encodedText[++i]) : (encodedText[i] & 0x00FF) == 0xFE ? lineBreakWidth : charWidths[encodedText[i] & 0x00FF] + 1);
        }

        return width;
    }

    public static byte[] encodeString(String strText) {
        char[] charArray = strText.toCharArray();
        byte[] encodedChars = new byte[charArray.length];

        for (int pos = 0; pos < encodedChars.length; pos++) {
            // Special case: escaped character marks special byte sequence
            if (charArray[pos] == '\uFFFF') {
                encodedChars[pos] = (byte) 0xFF;
                pos++;
                encodedChars[pos] = (byte) charArray[pos];
                continue;
            } else if (charArray[pos] == '\n') {
                encodedChars[pos] = (byte) 0xFE;
                continue;
            }

            int glyph;
            // Search for character in charset and store its index
            for (glyph = 0; glyph < charCount; glyph++) {
                if (charArray[pos] == charBuffer[glyph]) {
                    encodedChars[pos] = (byte) (glyph & 0x00FF);
                    break;
                }
            }

            // Return null if character not found in charset
            if (glyph != charCount) continue;
            return null;
        }

        return encodedChars;
    }

    /**
     * Reverses encodeString, except that marker pairs expand to the referenced string's current
     * text.
     */
    public static String decodeString(byte[] encodedText) {
        StringBuffer sb = new StringBuffer();
        if (encodedText == null) {
            return "";
        }

        int len = encodedText.length;
        for (int i = 0; i < len; i++) {
            if ((encodedText[i] & 0x00FF) == 0xFE) {
                sb.append('\n');
            } else if ((encodedText[i] & 0x00FF) == 0xFF) {
                sb.append(getStringText(encodedText[++i]));
            } else {
                sb.append(charBuffer[encodedText[i] & 0x00FF]);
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
    for (int index = 0; index < markerChecks.length; index++) {
      if ((markerChecks[index] & 0x7fff) == id) {
        if ((markerChecks[index] & 0x8000) == 32768) {
          return true;
        }
        return false;
      }
    }
    boolean encoded = hasMarker(texts[id]);
    markerChecks[nextMarkerCheck] = (short) id;
    if (encoded) {
      markerChecks[nextMarkerCheck] |= 0x8000;
    }
    nextMarkerCheck++;
    nextMarkerCheck %= 5;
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
      // The space byte comes from encodeString so it matches the byte form that texts are stored in.
      byte space = encodeString(" ")[0];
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
        short charPos = pos;
        if (pos >= text.length) {
          break;
        }
        // A forced break ends the line at the 254 byte itself, so the next line starts after it
        // and the marker is not drawn.
        if ((text[charPos] & 0xff) == 254) {
          layout[count] = charPos;
          count++;
          layout[count] = lineWidth;
          count++;
          lineStart = charPos + 1;
          lineWidth = 0;
          breakPos = charPos;
          breakWidth = 0;
        } else {
          // A space is the preferred break point; its width excludes the space, which is dropped
          // from both lines.
          if (text[charPos] == space) {
            breakPos = charPos;
            breakWidth = lineWidth;
          }
          if ((lineWidth += (text[charPos] & 0xff) == 254 ? (int) newlineWidth
              : charWidths[text[charPos] & 0xff] + 1) > maxWidth) {
            // No space since the line began (breakPos still 0 or equal to the previous line's
            // end), so the word is cut just before the char that overflowed.
            if (breakPos == 0 || count > 2 && breakPos == layout[count - 2]) {
              breakPos = charPos - 1;
              breakWidth = measureRange(text, lineStart, charPos - 1);
            }
            layout[count] = breakPos;
            count++;
            layout[count] = breakWidth;
            count++;
            lineStart = breakPos + 1;
            // The new line already holds the chars after the break up to the current one, so its
            // width is measured again rather than reset to zero.
            lineWidth = measureRange(text, lineStart, charPos);
          }
        }
        pos = (short) (charPos + 1);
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
   * markerChecks ring empty.
   */
  public static void initTexts() {
    texts = new byte[177][];
    for (int index = 0; index < 9; index++) {
      packInfo[index] = -1;
    }
    decodedTexts = new byte[12][];
    markerChecks = new short[5];
    for (int index = 0; index < 5; index++) {
      markerChecks[index] = -1;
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
    if (packInfo[pack] == packLanguage) {
      return;
    }
    try {
      DataInputStream stream;
      (stream = new DataInputStream(Class.forName("M")
          .getResourceAsStream(new StringBuffer().append("/Pack").append(packLanguage).toString()))).skip(2 * pack);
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
      packInfo[pack + 9] = firstId;
      packInfo[pack + 18] = count;
      for (int index = 0; index < count; index++) {
        texts[firstId] = encodeString(readString(stream));
        firstId++;
      }
      stream.close();
      System.gc();
      // Set only after all texts are read, so an exception part way leaves the pack marked
      // unloaded and a later call retries.
      packInfo[pack] = packLanguage;
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Frees the texts loaded for a pack and marks it unloaded, so the next loadPack reads it again.
   */
  public static void unloadPack(int pack) {
    if (packInfo[pack] == -1) {
      return;
    }
    int id = packInfo[pack + 9];
    short count = packInfo[pack + 18];
    for (int index = 0; index < count; index++) {
      texts[id++] = null;
    }
    packInfo[pack] = -1;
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
    return (layoutLines(id, width).length - 2) / 2;
  }

  /**
   * Returns the stored bytes without the decoding that getText applies.
   */
  public static String getString(int id) {
    return decodeString(texts[id]);
  }

  /**
   * Walks the visible items of the current menu from menuFirstItem up to the -1 separator. The
   * do-while assumes the menu has at least one item.
   */
  public static void computeMaxLines(int width) {
    int item = menuFirstItem;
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
   * Counts visible items from menuFirstItem; hidden ones are skipped by nextItem.
   */
  public static int menuItemCount() {
    int item = menuFirstItem;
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
   * Cycles inside the current menu: reaching the array end or a separator jumps back to menuFirstItem.
   * The menu needs at least one visible item or this never returns.
   */
  public static int nextItemWrap(int item) {
    int next = item;
    do {
      next++;
      if (next == menuTable.length || menuTable[next] == -1) {
        next = menuFirstItem;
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
    navStack[++navStackTop] = item;
  }

  public static int popHistory() {
    navStackTop--;
    return navStack[navStackTop + 1];
  }

  /**
   * Must be called before openMenu so the history exists and the first open pushes nothing.
   */
  public static void initMenu() {
    screenReady = false;
    navStack = new int[menuTable.length];
    navStackTop = -1;
    currentMenu = -1;
    selectedItem = -1;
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
    screenReady = false;
    if (navStackTop >= 0) {
      for (int index = 0; index <= navStackTop; index++) {
        if (menuNumberAt(navStack[index]) == menu) {
          navStackTop = index;
          goBack();
          screenReady = true;
          return;
        }
      }
    }
    if (selectedItem != -1) {
      // Remembers where the user was so goBack can return to it.
      pushHistory(selectedItem);
    }
    currentMenu = 0;
    selectedItem = 0;
    menuFirstItem = 0;
    // The scan keeps currentMenu equal to the menu it is crossing, so isItemVisible applies each menu's
    // own rules. The loop ends with selectedItem equal to menuFirstItem.
    while (currentMenu != menu) {
      if (menuTable[selectedItem] == -1) {
        currentMenu++;
        menuFirstItem = nextItem(selectedItem);
      }
      selectedItem = nextItem(selectedItem);
    }
    showScreen(menuKinds[menu]);
  }

  /**
   * Pops the remembered item and rebuilds currentMenu and menuFirstItem around it. It walks back to the
   * menu's separator or the array start, then takes the next item.
   */
  public static void goBack() {
    screenReady = false;
    int item;
    currentMenu = menuNumberAt(item = popHistory());
    selectedItem = item;
    int pos = selectedItem;
    int first;
    while (true) {
      first = pos;
      if (pos < 0 || menuTable[first] == -1) {
        break;
      }
      pos = prevItem(first);
    }
    menuFirstItem = first == 0 ? first : nextItem(first);
    showScreen(menuKinds[currentMenu]);
  }

  /**
   * At the menu's end it wraps to the first item only when wrap is true; otherwise the selection
   * stays put. Either way the returned value is selectedItem.
   */
  public static int selectNext(boolean wrap) {
    int next = nextItem(selectedItem);
    if (menuTable[next] == -1) {
      if (wrap) {
        while ((next = prevItem(next)) > 0 && menuTable[next] != -1) {
        }
        if (next != 0) {
          next = nextItem(next);
        }
        selectedItem = next;
      }
    } else {
      selectedItem = next;
    }
    return selectedItem;
  }

  /**
   * At the menu's start, wrapping walks forward to the closing separator and steps back once to
   * the last visible item.
   */
  public static int selectPrevious(boolean wrap) {
    int previous;
    if ((previous = prevItem(selectedItem)) < 0 || menuTable[previous] == -1) {
      if (wrap) {
        do {
          previous = nextItem(previous);
        } while (menuTable[previous] != -1);
        previous = prevItem(previous);
        selectedItem = previous;
      }
    } else {
      selectedItem = previous;
    }
    return selectedItem;
  }

  public static boolean hasHistory() {
    if (navStackTop >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns the first position of itemId in menuTable, or -1 when it is absent.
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
   * Back is refused while isPaused reports true and in the menus listed below.
   */
  public static boolean isSelectAllowed() {
    if (isPaused()) {
      return false;
    }
    if (currentMenu == 1) {
      return false;
    }
    if (currentMenu == 2) {
      return false;
    }
    if (currentMenu == 9) {
      return false;
    }
    if (currentMenu == 10) {
      return false;
    }
    if (currentMenu == 11) {
      return false;
    }
    if (currentMenu == 14) {
      return false;
    }
    if (currentMenu == 15) {
      return false;
    }
    if (currentMenu == 16) {
      return false;
    }
    if (currentMenu == 25) {
      return false;
    }
    if (currentMenu == 27) {
      return false;
    }
    return true;
  }

  /**
   * Acts on the item under selectedItem according to the current menu. Unknown items return with
   * nothing changed. Items 5 and 6 set and clear settings bit 2 in menus 0, 6 and 19, moving on to
   * menu 2, back to menu 5, or staying put.
   */
  public static void selectItem() {
    switch (currentMenu) {
      case 0: {
        int value;
        switch (menuTable[selectedItem]) {
          case 5:
            value = packedSettings | 2;
            break;
          case 6:
            value = packedSettings & ~2;
            break;
          default:
            return;
        }
        packedSettings = (short) value;
        openMenu(2);
        return;
      }
      case 3: {
        int target;
        switch (menuTable[selectedItem]) {
          case 28:
            // Flag only; this method does nothing else with it.
            resumeRequested = true;
            target = 15;
            break;
          case 30:
            playerCount = 1;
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
        switch (menuTable[selectedItem]) {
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
        playerCount = count;
        openMenu(15);
        return;
      }
      case 5: {
        int target;
        switch (menuTable[selectedItem]) {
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
        switch (menuTable[selectedItem]) {
          case 5:
            value = packedSettings | 2;
            break;
          case 6:
            value = packedSettings & ~2;
            break;
          default:
            return;
        }
        packedSettings = (short) value;
        openMenu(5);
        return;
      }
      case 7: {
        int target;
        switch (menuTable[selectedItem]) {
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
        switch (menuTable[selectedItem]) {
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
        switch (menuTable[selectedItem]) {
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
        lessonNumber = option;
        openMenu(15);
        return;
      }
      case 13:
        switch (menuTable[selectedItem]) {
          case 61:
            // Changes appState without opening another menu.
            appState = 12;
            break;
          default:
            break;
        }
        return;
      case 17: {
        byte level;
        switch (menuTable[selectedItem]) {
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
        aiLevel = level;
        openMenu(15);
        return;
      }
      case 18: {
        int target;
        switch (menuTable[selectedItem]) {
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
        switch (menuTable[selectedItem]) {
          case 5:
            value = packedSettings | 2;
            break;
          case 6:
            value = packedSettings & ~2;
            break;
          default:
            return;
        }
        packedSettings = (short) value;
        return;
      }
      case 20:
        switch (menuTable[selectedItem]) {
          case 62:
            MainMidlet.openExtras();
            break;
          default:
            break;
        }
        return;
      case 21:
        switch (menuTable[selectedItem]) {
          case 100:
            performAction(5);
            break;
          default:
            break;
        }
        return;
      case 22:
        switch (menuTable[selectedItem]) {
          case 101:
            performAction(3);
            break;
          default:
            break;
        }
        return;
      case 23:
        switch (menuTable[selectedItem]) {
          case 104:
            performAction(1);
            break;
          default:
            break;
        }
        return;
      case 24:
        switch (menuTable[selectedItem]) {
          case 102:
            performAction(6);
            break;
          default:
            break;
        }
        return;
      case 26: {
        int target;
        switch (menuTable[selectedItem]) {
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
        switch (menuTable[selectedItem]) {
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
   * The rules depend on currentMenu, so the same item id can be hidden in one menu and
   * shown in another. The -1 separator always passes, which lets the navigation loops stop there.
   * Item 28 in menu 3 needs settings bit 13: 0x2002 shifted right by 13 and masked gives 1, so it
   * shows.
   */
  public static boolean isItemVisible(int itemId) {
    if (currentMenu == 3 && itemId == 28 && (packedSettings & 0x2000) >> 13 != 1) {
      return false;
    }
    if (currentMenu == 3 && itemId == 32 && !extrasEnabled) {
      return false;
    }
    if (currentMenu == 7 && itemId == 51 && paused) {
      return false;
    }
    if (currentMenu == 7 && itemId == 50 && paused) {
      return false;
    }
    if (currentMenu == 18 && itemId == 98 && inTutorial) {
      return false;
    }
    if (currentMenu == 20 && itemId == 62 && !extrasEnabled) {
      return false;
    }
    return true;
  }
    
  
 
    public static final void updatePanel(long elapsed)
    {
        int i;
        // Only a positive countdown runs: with panelTimeLeft 300 and elapsed 400 it drops to -100, is
        // clamped to 0, and panelConfirmed is set.
        if (panelTimeLeft > 0)
        {
            panelTimeLeft -= elapsed;
            if (panelTimeLeft <= 0)
            {
                panelTimeLeft = 0;
                panelConfirmed = true;
            }
        }
        // Codes 6176 or 1024 end the action with panelConfirmed only for parameters 0, 1, 3, 4, 5 and
        // 7; code 32768 sets panelCancelled for any parameter except 1 and 10.
        for ( i = 0; i < eventCount; ++i )
        {
            if (    eventCodes[i] == 6176 || eventCodes[i] == 6176
                    || eventCodes[i] == 1024 || eventCodes[i] == 1024
            )
            {
                if ( actionParam == 1 || actionParam == 0 || actionParam == 3 || actionParam == 5
                        || actionParam == 7 || actionParam == 4 )
                {
                    panelConfirmed = true;
                }
            }
            else if ( eventCodes[i] == 32768 || eventCodes[i] == 32768 )
            {
                if (
                        actionParam != 1 && actionParam != 10
                )
                {
                    panelCancelled = true;
                }
            }
            
        }
        // Key scrolling is active only while the panel is in list mode.
        if (panelListMode)
        {
            scrollByKeys();
        }
        // finishAction runs in the same call, so it can still read which of the two flags ended
        // the action.
        if (panelConfirmed || panelCancelled)
        {
            finishAction();
        }
    }
    
    public static void finishAction()
    {
        
        // appState 7 is set by enterScreen, so the first action finished after entering a screen
        // refreshes the HUD before the state switch.
        if(appState ==7) refreshHud();
        switch(actionId)
        {
            case 14:
            case 15:
            case 16:
            case 18:
            {
                
                setIconSet(7); 
                turnState = 16;
                delayLeft = 0;
                break;
                
            }
            case 17:
            {
                turnState = 17;
                break;
            }
            case 19:
            {
                // With panelConfirmed set, action 19 starts an encounter and falls through to the
                // common reset; otherwise it opens action 20 and leaves.
                if(panelConfirmed)
                { 
                    inTutorial = true;   
                    beginTutorial(5, false); 
                    break;
                } 
                turnState = 0;
                tutorialFlags |= 8;
                startAction(20, (short) 1, -1L, true);
                // Returning here skips the reset below, which would otherwise clear the action
                // startAction just opened.
                return;
            }
            case 21:
            {
                if ( panelConfirmed )
                {
                    lessonStep = 5; 
                    // lessonTextIds must already be allocated, since slot 0 is written directly.
                    lessonTextIds[0] = 21;
                    tutorialFlags |= 8;   
                }
                else setIconSet(3);
                turnState = 0;   
                break;
            }
            case 22:
            case 23:
            case 24:
            {
                if ( panelConfirmed )
                {
                    turnState = 18;
                }
                break;
            }
            case 25:
            {
                if ( panelConfirmed )
                {          
                   turnState = 13;
                }
                break;
            }
            case 27:
            {
                // The goalShown flag makes this switch to state 0 happen only the first time action
                // 27 finishes.
                if ( !goalShown )
                {                   
                    turnState = 0;   
                    goalShown = true;
                }
                break;
            }
            
            case 64:
            {
                if (panelConfirmed)
                {
                    playerCount = 1; 
                    openMenu(17); 
                }
                break;
            }
        }
        // With actionId set to -1, paintPanel draws nothing until the next startAction.
        panelListMode = false;
        actionPending = false;
        panelConfirmed = false;
        panelCancelled = false;
        panelModal = false;
        actionId = -1;
        resetPending();
    }
    
    public static void startAction(int textId, short param, long duration, boolean setDirty)
    {
        actionPending = true;
        actionId = textId;          
        actionParam = param;
        // A duration of 0 or below gives a panel with no countdown; it closes only through events.
        panelTimeLeft = duration;        
        panelConfirmed = false;
        panelCancelled = false;
        panelModal =  setDirty;
        setIconSet(param);
        clockFrozen =false;    
        panelListMode = false;
        turnState = 19;    
        int lineTotal =  lineCount(actionId, 118);
        // Worked example with lineHeight 12: 3 lines give 10+36=46, raised to 53; 13 lines give
        // 166, capped at 160, which switches to list mode.
        int height = Math.min(160,  Math.max(53, 10+(lineTotal)*lineHeight )  );
        if(height>=160) 
        {
            int[] ids = {actionId};
            // The list height is the panel height minus a top and bottom margin of 5 plus half the
            // unused lines. At height 160, with lineHeight 12 and 13 lines, (150/12 - 13) is
            // negative and becomes 0, so the margin is 5 and the list gets 150.
            setList( ids, 118, height-2*(5+( Math.max(0, ((height-5-5)/lineHeight-lineTotal)*lineHeight/2 ) )), 0 );
            panelListMode = true;
        }    
    }
    
    
    //<editor-fold defaultstate="collapsed" desc="paint">
    public static final void paintPanel( Graphics g )
    {
        // Nothing is open while actionId is negative.
        if(actionId<0) return;
        g.setClip(0,0,128,160);
        // Action 17 uses the taller header layout.
        if(actionId==17) paintPlayerPanel(g);
        else
        {
            try{
                // This repeats the startAction geometry for each frame: for height 53 the panel
                // starts at y=(160-53)/2=53.
                drawPanel( g, 0, (160-Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight) )  )/2, 128, Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight) ) );
            // Plain text sits 5 pixels in and is 118 wide, with the same margin formula as
            // startAction; list mode uses paintList at the same origin.
            if(!panelListMode) drawText(g, actionId, 5, (160-Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))  )/2+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ), 118, Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight) ) - (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) -  (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) , 0, 3);
            else paintList(g, 5, (160-Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))  )/2+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight) )-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) ); 
            g.setClip(0,0,128,160);
            } catch(Exception e){e.printStackTrace();}
        }   
    }
    
    
    public static final void paintPlayerPanel( Graphics g )
    {
        // This panel is iconTopLeft's height taller than the text needs and is not capped at 160.
        int height = iconTopLeft.getHeight() +Math.max(53, 10+(lineCount(actionId, 118))*lineHeight ) ;
        int panelTop = (160-height)/2;
        drawPanel( g, 0, panelTop, 128, height );
        drawText(g, actionId, 5, panelTop+(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ), 118, height - (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) -  (5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) , 0, 3);  
        g.setClip(0,0,128, 160);
        Image playerIcon = null;
        int iconX = 128/2;
        // currentPlayer 1, 2 or 3 picks an icon and shifts it slightly left; any other value uses
        // iconTopLeft centred.
        switch ( currentPlayer )
        {
            case 2:
            {
                playerIcon = iconBottomLeft;
                break;
            }
            case 3:
            {
                playerIcon = iconBottomRight;
                iconX -= 2;
                break;
            }
            case 1:
            {
                playerIcon = iconTopRight;
                --iconX;
                break;
            }
            default:
            {
                playerIcon = iconTopLeft;
                break;
            }
        }
        // The icon's bottom edge rests on the panel's bottom text margin.
        int iconY = panelTop+height -(5+( Math.max(0, ((Math.min(160,  Math.max(53, 10+(lineCount(actionId, 118))*lineHeight))-5-5)/lineHeight-lineCount(actionId, 118))*lineHeight/2 ) ) ) - playerIcon.getHeight();
        g.drawImage(playerIcon, iconX, iconY, Graphics.TOP|Graphics.HCENTER);
        iconX -= 5;
        // Subtraction binds tighter than the shift, so this is (h-5)>>1: a 15-pixel icon moves the
        // glyph down by 5.
        iconY += playerIcon.getHeight()-5>>1;
        // The first glyph index is the first character of getString(10+currentPlayer) counted from
        // 'A', so 'A' gives 0 and 'C' gives 2; the second glyph index is 33+currentPlayer.
        drawTileGlyph(g, 0 + (getString(10 + currentPlayer).charAt(0) - 'A'), iconX, iconY);
        drawTileGlyph(g, 32 + currentPlayer + 1, iconX + 5, iconY);
    }
    
    public static void setList(int[] ids, int width, int height, int spacing)
    { 
        // listMaxScroll is reset to 0 so the next paintList recomputes the scroll limit for the new list.
        listTopLine = 0; listHeight = height;
        listWidth = width;
        listIds = null;
        listIds = ids;    
        listMaxScroll = 0;
        listSpacing = spacing;
        listLineCount = 0;
         
        for ( int i = 0; i < listIds.length; i++ )
        {        
            // Total line count, including gaps: entries of 2, 4 and 1 lines with spacing 1 give
            // 2+1+4+1+1=9.
            listLineCount += lineCount(listIds[i], listWidth-0-0-0-0 );
            // No gap follows the last entry.
            if ( (listIds.length == 1) || (i == listIds.length - 1) )
            {
                continue;
            }
            listLineCount += listSpacing;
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
                    if ( listTopLine < listMaxScroll )
                    {
                        ++listTopLine;
                    }
                    downArrowLit = true;
                    break;
                }
                // This code moves the list one line earlier, down to 0, and lights the upper
                // arrow.
                case 35651588:
                {
                    if ( listTopLine > 0 )
                    {
                        --listTopLine;
                    }
                    upArrowLit = true;
                    break;
                }
            }
                
        }
    }
    
    public static void paintList(Graphics g, int x, int y)
    {  
        if(listIds == null) return;
        // In drop-down layout, a frame-image height is kept clear at the top and bottom for the
        // arrows.
        listArrowsInside = (y + listHeight) > 160-listArrows[0].getHeight()
                || ( inTutorial && !paused);
        if ( listMaxScroll == 0 )
        {
            // Computed once per list: the total lines minus the lines that fit. With 20 lines,
            // bonus3 150 and lineHeight 12, that is 20-12=8; 0 or less means everything fits.
            listMaxScroll = (listArrowsInside) ? (listLineCount - (listHeight -0-0-listArrows[0].getHeight() -listArrows[0].getHeight()) /lineHeight) : (listLineCount - listHeight /lineHeight);
        }
        int textX = x+0+0;
        int textWidth = listWidth-0-0-0-0;
        int lineY = (listArrowsInside) ? (y+0+listArrows[0].getHeight() ) : y + 0;
        int j1 = (listArrowsInside) ? (listHeight -listArrows[0].getHeight() -listArrows[0].getHeight()) : listHeight;
        int heightLeft = j1 - 0 - 0;
        if (inTutorial)
        {
            drawPanel(g, x - 4, y, (listWidth + 8), listHeight);
        }
        // A single entry that fits needs no scrolling.
        if ( (listIds.length == 1) && (listMaxScroll <= 0) )
        {
            if(listArrowsInside) lineY -= listArrows[0].getHeight();
            // centering in that case
            int yy = lineY+(( listHeight -(lineCount(listIds[0], listWidth-0-0-0-0 ) *lineHeight)) >> 1);
            drawText(g, listIds[0], textX, yy, textWidth, heightLeft, listTopLine, 3);
        }
        else
        {
            int skippedLines = 0;
            int linesSoFar = 0;        
            for ( int n = 0; n < listIds.length; n++ )
            {
                // linesSoFar is the running line count up to the end of entry n, including the gap before
                // it.
                linesSoFar += lineCount(listIds[n], listWidth-0-0-0-0 );
                if ( n > 0 )
                {
                    linesSoFar += listSpacing;
                }
                if ( listTopLine >= linesSoFar )
                {
                    // When the scroll position sits exactly at an entry's end, the next entry is
                    // moved down by one gap.
                    if ( linesSoFar == listTopLine )
                    {
                        lineY += lineHeight * listSpacing;        
                        heightLeft -= lineHeight * listSpacing;
                    }
                    continue;
                }
                if ( listTopLine < linesSoFar )
                {
                    // skippedLines is the number of this entry's lines scrolled above the top; it is clamped
                    // to 0 when listTopLine falls inside the preceding gap.
                    skippedLines = listTopLine - (linesSoFar - lineCount(listIds[n], listWidth-0-0-0-0 ) );
                    if ( skippedLines < 0 )
                    {
                        skippedLines = 0;
                    }
                }
                // Entries that would start below the visible area, minus the arrow room, are
                // skipped.
                if ( lineY > y + listHeight -  ((listArrowsInside) ? listArrows[0].getHeight() : 0) -listArrows[0].getHeight() - 0 )
                {
                    continue;
                }
                drawText(g, listIds[n], textX, lineY, textWidth, heightLeft, skippedLines, 6);
                // The pen moves down by the lines drawn plus one gap, and the height left for
                // later entries shrinks by the same amount.
                lineY += lineHeight * (lineCount(listIds[n], listWidth-0-0-0-0 ) - skippedLines);
                heightLeft -= lineHeight * (lineCount(listIds[n], listWidth-0-0-0-0 ) - skippedLines);
                lineY += lineHeight * listSpacing;        
                heightLeft -= lineHeight * listSpacing;
            }
        }
        g.setClip(0, 0 ,128,160);
        // The upper arrow is drawn only when the list is scrolled, and the lower arrow only when
        // more lines lie below; both are centred over the list width.
        if ( listTopLine > 0 )
        {
            int upArrowX = (x + (listWidth - (listArrows[0].getWidth() )) / 2+0 );
            paintArrow(g, upArrowX, y - ((listArrowsInside) ? 0 : listArrows[0].getHeight()), 0);
        }
        if ( listTopLine < listMaxScroll )
        {
            int downArrowX = (x + (listWidth - (listArrows[0].getWidth() )) / 2+0 );
            paintArrow(g, downArrowX, y+listHeight - ((listArrowsInside) ? listArrows[0].getHeight() : 0), 1);
        }
    }    
    //</editor-fold>
 
    
    public static void enterScreen()
    { 
        
        // This restarts the time base for animateTick.
        loadAnimTime = System.currentTimeMillis();
        resetPending();
        appState = 7;   
        repaintNow();
        changeState(currentMenu);
        
    }
    
    public static void animateTick()
    {
        {        
            // The elapsed time is added to the base, so a late call advances the phases only once:
            // from base 1000 at time 1700, the base becomes 1700.
            int waited = (int)(System.currentTimeMillis() - loadAnimTime);
            if ( waited < 500 )
            {
                return;
            }
            loadAnimTime += waited;
            // Each phase wraps from 3 back to 0.
            animPhaseA = (byte)(animPhaseA + 1 > 3 ? 0 : animPhaseA + 1);
            animPhaseB = (byte)(animPhaseB + 1 > 3 ? 0 : animPhaseB + 1);
            animPhaseC = (byte)(animPhaseC + 1 > 3 ? 0 : animPhaseC + 1);
            animPhaseD = (byte)(animPhaseD + 1 > 3 ? 0 : animPhaseD + 1);
            repaintNow();
        }
    }
    
    public static void paintLoadingScreen(Graphics g)
    {    
        // The boxes and text are drawn only when the selected slot has an action.
        if ( menuTable != null &&  menuTable[selectedItem]>=0 )
        {
            paintItemBox(g, 54, (135-lineHeight*2)/2, 10, 10, animPhaseA, 0);
            paintItemBox(g, 65, (135-lineHeight*2)/2, 10, 10, animPhaseB, 1);
            // The lower row pairs phase D with box 3 and phase C with box 2.
            paintItemBox(g, 54, (135-lineHeight*2)/2+10+1, 10, 10, animPhaseD, 3);
            paintItemBox(g, 65, (135-lineHeight*2)/2+10+1, 10, 10, animPhaseC, 2);
            drawText(g, menuTable[selectedItem], 0, (135-lineHeight*2)/2+20+5, 128, lineHeight*2, 0, Graphics.VCENTER|Graphics.HCENTER);
        }
    }
    
    public static void paintItemBox(Graphics g, int x, int y, int width, int height, int stage, int boxIndex)
    {  
        // The phase picks the style. 0 draws a bevel with a fixed-colour shadow outside the box. 1
        // draws a bevel only. 2 draws a flat fill one pixel smaller. 3 draws nothing.
        switch ( stage )
        {
            case 0:
            {
                g.setColor(loadingBoxColors[boxIndex * 7]);
                g.drawLine(x, y, x + width - 2, y);
                g.drawLine(x, y, x, y + height - 2);
                g.setColor(loadingBoxColors[boxIndex * 7 + 2]);
                g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
                g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
                g.setColor(loadingBoxColors[boxIndex * 7 + 1]);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                g.setColor(4220320);
                g.drawLine(x + width, y + 1, x + width, y + height - 1);
                g.drawLine(x + 1, y + height, x + width - 1, y + height);        
                break;
            }
            case 1:
            {
                g.setColor(loadingBoxColors[boxIndex * 7 + 3]);
                g.drawLine(x, y, x + width - 2, y);
                g.drawLine(x, y, x, y + height - 2);
                g.setColor(loadingBoxColors[boxIndex * 7 + 5]);
                g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
                g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
                g.setColor(loadingBoxColors[boxIndex * 7 + 4]);
                g.fillRect(x + 1, y + 1, width - 2, height - 2 );
                break;
            }
            case 2:
            {
                g.setColor(loadingBoxColors[boxIndex * 7 + 6]);
                g.fillRect(x, y, width - 1, height - 1 );
                break;
            }
            case 3:
            {
                break;
            }                
        }
    }    
    public static void paintPageHeader(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(0,0,128,160);
        // If current has a text entry, that text is drawn; otherwise splashImage is drawn, but
        // only when the game is neither paused nor helpPopupOpen.
        if ( 
                menuTitles[currentMenu] !=-1
        )
        {
            drawText(g, menuTitles[currentMenu], x+5, y+2, width-5-5, height-2-2, 0, Graphics.VCENTER|Graphics.HCENTER);
        }
        else if (  !paused && !helpPopupOpen )
        {
            g.drawImage(splashImage, 128/2, y + 0, Graphics.TOP|Graphics.HCENTER);
        }
    }
    public static void paintSlot(Graphics g, int slotX, int slotY, int slotWidth, int slotHeight, int item)
    {          
        g.setClip(0,0,128,160);
        
        // The selection bar uses palette row 2, or row 21 while paused or helpPopupOpen, and is left
        // out on menu level 3.
        if ( item == selectedItem && (menuKinds[currentMenu]!=3) ) 
        {
            g.setColor( (!paused && !helpPopupOpen) ? colorThemes[2][colorIndex] : colorThemes[21][colorIndex] );
            g.fillRect(slotX, slotY, slotWidth, slotHeight);
        }
            
        drawText(g, menuTable[item], slotX+2, slotY+0, slotWidth-2-2, slotHeight-0-0, 0, Graphics.VCENTER|Graphics.HCENTER);
        // Actions 52, 53 and 54 show a check mark when tutorialFlags bit 0, 1 or 2 is set.
        if ( (menuTable[item] == 52&& (tutorialFlags&1)==1 ) 
                || ( menuTable[item] ==53 &&  ((tutorialFlags&2)>>1)==1 )
                || menuTable[item] ==54 && ((tutorialFlags&4)>>2)==1
        )
        {
            int x = slotX+2+slotWidth-2-2;
            // The check mark is pulled back so it stays inside the 128-pixel width.
            if(x+checkImage.getWidth()>128) x=128-checkImage.getWidth();
            // The clip stays narrowed after this call; each painter here resets it to the full
            // screen before drawing.
            g.setClip(x , slotY+(slotHeight-checkImage.getHeight())/2 ,checkImage.getWidth() ,checkImage.getHeight()   );
            g.drawImage(checkImage, x, slotY+(slotHeight-checkImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
        }       
    }
    public static void paintButton(Graphics g, int x, int y, int width, int height, int selected)
    {     
       g.setClip(0,0,128,160);
        // The absolute value of arrowOffset pushes both arrows outward by the same distance
        // whatever its sign.
        g.drawImage(arrowFrames[1], x + width+( (arrowOffset>0) ? arrowOffset : -arrowOffset ), y+(height-arrowFrames[0].getHeight())/2 , Graphics.TOP|Graphics.LEFT);
        g.drawImage(arrowFrames[0], x - arrowFrames[0].getWidth() -( (arrowOffset>0) ? arrowOffset : -arrowOffset ), y+(height-arrowFrames[0].getHeight())/2 , Graphics.TOP|Graphics.LEFT);            
        // The button is built in layers: palette row 4 as the border, row 3 as the face and row 5
        // for two highlight lines.
        g.setColor(colorThemes[4][colorIndex]);
        g.fillRoundRect(x, y, width, height, 2, 2 );
        g.setColor(colorThemes[3][colorIndex]);
        g.fillRoundRect(x+1, y+1, width-2, height-2, 2, 2 );
        g.setColor(colorThemes[5][colorIndex]);
        g.drawLine(x+4, y+2, x+width-4, y+2); g.drawLine(x+2, y+4, x+2, y+height-4);
        drawText(g, menuTable[selected ], x+2, y+0+(height-lineHeight)/2, width-2-2, height-0-0, 0, Graphics.VCENTER|Graphics.HCENTER);
    }
    
    public static void paintArrow( Graphics g, int x, int y, int arrowIndex)
    {
        g.setClip(0,0,128,160);
        // arrowIndex 0 is the upper arrow and 1 the lower. The highlight shows for one frame per scroll
        // event, because its flag is cleared right after drawing.
        if ( ( arrowIndex == 0 ) ? upArrowLit : downArrowLit )
        {
            // BOTTOM|RIGHT anchoring at (x+w, y+h) puts the image's top-left corner at (x, y).
            g.drawImage( arrowHighlights[arrowIndex], x + listArrows[arrowIndex].getWidth(), y + listArrows[arrowIndex].getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
            if ( arrowIndex == 0 )
            {
                upArrowLit = false;
            }
            else
            {
                downArrowLit = false;
            }
        }
        else
        {
            g.drawImage( listArrows[arrowIndex], x + listArrows[arrowIndex].getWidth(), y + listArrows[arrowIndex].getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
        }
    }
    // Advances the carousel offset until no empty slot lies within the visible range
    public static void locateFocusRow()
    {
        // Starting at -1 means the first pass tests offset 0. Each pass checks fewer steps, so the
        // loop stops by offset visibleRows-1 at the latest.
        carouselIndex = -1;
        boolean reachesEnd;
        do
        {
            ++carouselIndex;
            int item = selectedItem;
            reachesEnd = false;
            for ( int i = 0; i < visibleRows - carouselIndex - 1; ++i )
            {
                item = nextItem(item);
                if ( menuTable[item] == -1 )
                {
                    reachesEnd = true;
                    break;
                }
            }
        }
        while ( reachesEnd );
    }
    
    public static void resetSlots()
    {
        // visibleRows is compared with the choice count only after the first layoutItems(123, 0)
        // call.
        loadMenuImages();
        carouselMode = false;
        layoutItems(123, 0);
        if ( visibleRows < menuItemCount() )
        { 
            // With more choices than slots, the menu becomes a carousel that starts at offset 0
            // and is laid out again.
            carouselMode = true;
            carouselIndex = 0;
            layoutItems(123, 0);
        }
        else
        {
            carouselMode = false;
            locateFocusRow();
        }
        refreshHud();
    }
    
    
    public static void paintMenu(Graphics g)
    {    
        
        int i = 0 ; 
        // The y argument reduces to frame-image height divided by 4; for example, an 8-pixel frame
        // gives 2.
        paintPageHeader(g, 0+2, Math.max(0, ((160-((menuTitles[currentMenu]!=-1 )? (lineHeight*2+2+2) : 30)-(160-((menuTitles[currentMenu]!=-1 )? (lineHeight*2+2+2) : 30))+listArrows[0].getHeight()/2)/2) ), 128-4, 0+lineHeight*2+2+2 );
        
        int headerHeight = (menuTitles[currentMenu] != -1 ) ? i + 0 + (lineHeight * 2) + 2 + 2 : i + 30;
        // The 160 terms cancel, so top is listArrows[0].getHeight()/2/2. With lineHeight 12 and an 8-pixel
        // frame: headerHeight=28, top=2, upperArrowY=26 and rowsY=34.
        int top = Math.max(0, (160 - headerHeight - (160 - headerHeight) + listArrows[0].getHeight()/2)/2);
        int upperArrowY = 160 - top - (160 - headerHeight) + listArrows[0].getHeight() - listArrows[0].getHeight() + 0;      
        if ( carouselMode )
        {
            int upArrowX = (128-(listArrows[0].getWidth() ))/2;
            paintArrow(g, upArrowX+0, upperArrowY, 0);
        }
        int rowsY = 160 - top - (160 - headerHeight) + listArrows[0].getHeight() ;
        // Rows are drawn from y rowsY, in reverse order in carousel mode, and the returned y places
        // the lower arrow.
        rowsY = !carouselMode ? drawRows(g, rowsY ) : drawRowsWrapped(g, rowsY);        
        if ( carouselMode )
        { 
            int downArrowX = (128-(listArrows[0].getWidth() ))/2;
            paintArrow(g, downArrowX+0, rowsY - 0 , 1);
        }
        // The corners are painted last, so they sit on top of everything else.
        paintCorners(g);
    }

    /** Draws the visible rows from the first row of the page downward, centred vertically; returns the y below them. */
    public static int drawRows(Graphics g, int startY) {
        // Usable height is 160 minus the header minus two frame image heights; half the space it
        // leaves over rowsHeight is the top padding. With lineHeight 10, a non-(-1) action (header 24)
        // and frame height 8, that is 120; with rowsHeight 90 the rows start 15 below startY.
        int rowY = startY + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - rowsHeight) / 2;
        int item = menuFirstItem;
        for (int i = 0; i < visibleRows; i++) {
            rowHeight = (lineCount(menuTable[item], 119) * lineHeight + 0 + 0);
            // The clip is reset before each row so every slot starts from the same region even if
            // the previous slot narrowed it.
            g.setClip(0, 0, 128, 150);
            paintSlot(g, 2, rowY + 0, 123, rowHeight, item);
            rowY += (rowHeight + 0 + 0);
            item = nextItem(item);
        }

        // Adds the same padding again, so the returned y also includes the empty band below the
        // rows and callers can place content after it.
        return rowY + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - rowsHeight) / 2;
    }

    /** Counts how many rows of the given width fit on the page and stores their total height in {@link #rowsHeight}. */
    public static void layoutItems(int rowWidth, int step) {
        // The wrapping list measures from the focused row; the plain list measures from the first
        // row of the page.
        int[] item = {carouselMode ? selectedItem : menuFirstItem};
        int h = 0;
        visibleRows = 0;
        rowHeight = 0;
        // An entry of -1 ends the page's rows; the loop can also stop earlier when the next row
        // would overflow.
        while (menuTable[item[0]] != -1) {

            rowHeight = 0 + (lineCount(menuTable[item[0]], rowWidth - 2 - 2) * lineHeight + 0 + 0);
            // Each row costs its text height plus step. With 120 usable pixels, 20-pixel rows and
            // step 10, rows end at 30, 60, 90 and 120; 120 still fits, a fifth row would reach
            // 150, so visibleRows is 4.
            if (h + (rowHeight + 0 + 0) + step > 160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() + 0) {
                break;
            }
            h += (rowHeight + 0 + 0 + step);
            visibleRows++;

            // In wrapping mode carouselIndex 0 counts rows forward from the focused row, and any
            // other value counts backward. That lets a caller fit the focused row at the top or at
            // the bottom of the page.
            if (carouselMode) {
                if (carouselIndex == 0) {
                    item[0] = nextItemWrap(item[0]);
                } else {
                    item[0] = prevItemWrap(item[0]);
                }
            } else {
                item[0] = nextItem(item[0]);
            }

        }
        // rowsHeight includes step for each counted row, and rowHeight is left holding the height of the
        // last row measured.
        rowsHeight = h;
    }

    /** Draws the visible rows of the wrapping list, starting carouselIndex rows above the focused one; returns the y below them. */
    public static int drawRowsWrapped(Graphics g, int startY) {
        int rowY = startY + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - rowsHeight) / 2;

        int item = selectedItem;
        // Stepping back carouselIndex rows puts the focused row at position carouselIndex among
        // the drawn rows.
        for (int i = 0; i < carouselIndex; i++) {
            item = prevItemWrap(item);
        }
        for (int i = 0; i < visibleRows; i++) {

            rowHeight = (lineCount(menuTable[item], 119) * lineHeight + 0 + 0);
            g.setClip(0, 0, 128, 150);
            paintSlot(g, 2, rowY + 0, 123, rowHeight, item);
            rowY += (rowHeight + 0 + 0);
            item = nextItemWrap(item);
        }

        return rowY + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - rowsHeight) / 2;
    }

    /** Key handling for the scrolling text page. */
    public static void handleListKeys() {
        for (int i = 0; i < eventCount; i++) {
            switch (eventCodes[i]) {
                case 1024:
                case 6176: {
                    // Codes 1024 and 6176 share this path. Returning right after the action skips
                    // the rest of this frame's events, since the action may have changed the page.
                    if (isSelectAllowed()) {
                        // With bit 13 of packedSettings set, a focused row whose entry is 30 starts action
                        // 64 instead of the row's normal action.
                        if ((packedSettings & 8192) >> 13 == 1) {
                            if (menuTable[selectedItem] == 30) {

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
                        if (carouselMode) {
                            layoutItems(123, 0);

                        } else {
                            carouselIndex = visibleRows - 1;
                        }
                    } else {
                        carouselIndex--;
                    }

                    upArrowLit = true;
                    break;
                }
                case 71303424: {

                    selectNext(true);
                    refreshHud();
                    carouselIndex++;
                    // On overflow, the wrapping list relays out with carouselIndex non-zero, which
                    // counts backward from the new focused row. Setting carouselIndex to visibleRows
                    // - 1 then pins that row to the bottom; the plain list returns to the top row.
                    if (carouselIndex >= visibleRows) {
                        if (carouselMode) {
                            layoutItems(123, 0);
                            carouselIndex = visibleRows - 1;
                        } else {
                            carouselIndex = 0;
                        }
                    }

                    downArrowLit = true;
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
    public static void initChoicePage() {
        computeMaxLines(119);
        // The row box height drawCardPanel lays out around comes from delay lines of text.
        rowHeight = maxLineCount * lineHeight;
        if (menuKinds[currentMenu] == 0) {
            // Bit 1 of packedSettings decides whether the first row or the second row of the page gets the
            // initial focus.
            selectedItem = ((packedSettings & 2) >> 1) == 1 ? menuFirstItem : menuFirstItem + 1;
        }
        if (menuKinds[currentMenu] == 5) {
            // The current colour is kept in savedColorIndex so that the back key in handleChoiceKeys can
            // undo any colour previewed while moving.
            savedColorIndex = colorIndex;
            selectedItem = menuFirstItem + colorIndex;
            requestStop();
        }
        loadMenuImages();
        refreshHud();
    }

    /** Draws a colour preview tile with bevelled bars and a 12-pixel grid. */
    public static void drawColorPreview(Graphics g, int width, int height, int x, int y) {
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
        paintPageHeader(g, 2, Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
        Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2);
        // Simplifies to header height + frame height - frame height / 4. With header 24 and frame
        // height 8 that is 24 + 8 - 2 = 30, the first y below the header.
        int bot = 160 - Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight();

        g.setClip(0, 0, 128, 150);
        g.setColor(paused ? colorThemes[1][colorIndex] : colorThemes[0][colorIndex]);
        // The 38x38 box and the row button below it are centred together in the usable height.
        // With 120 usable pixels and rowHeight 20, the padding is (120 - 38 - 28) / 2 = 27, the box
        // starts at bot + 27 and the button at bot + 94.
        g.fillRect(45, bot + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - 38 - (rowHeight + 4 + 2 + 2)) / 2, 38, 38);
        switch (menuKinds[currentMenu]) {
            case 0:
                if (itemImages != null) {
                    // Pictures are indexed by the focused row's offset from the page's first row,
                    // and each is centred in the 38-pixel box.
                    g.drawImage(itemImages[selectedItem - menuFirstItem], 45 + (38 - itemImages[0].getWidth()) / 2, bot + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - 38 - (rowHeight + 4 + 2 + 2)) / 2 + (38 - itemImages[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 5: {
                // The 48-pixel tile starts 5 pixels left of and above the 38-pixel box, so it
                // surrounds the box.
                int cw = 48, ch = 48, cx0 = 45 - 5, cy1 = bot + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - 38 - (rowHeight + 4 + 2 + 2)) / 2 - 5;
                // shrink the tile when it would reach the row below
                if (cy1 + cw > bot + (38 + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - 38 - (rowHeight + 4 + 2 + 2)) / 2 + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - 38 - (rowHeight + 4 + 2 + 2)) / 2) + 2) {
                    // With padding p, the tile bottom is bot + p + 43 and the button top is bot +
                    // 2p + 40, so shrinking happens only when p is below 3. It then drops one
                    // 12-pixel cell and shifts 6 pixels right to stay centred.
                    cw = cw - 12;
                    ch = ch - 12;
                }
                drawColorPreview(g, cw, ch, cx0 + (48 - cw) / 2, cy1);
                break;
            }
            default:
                break;
        }
        paintButton(g, 14, bot + (38 + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - 38 - (rowHeight + 4 + 2 + 2)) / 2 + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() - 38 - (rowHeight + 4 + 2 + 2)) / 2) + 2, 100, rowHeight + 4, selectedItem);

        paintCorners(g);
    }

    /** Key handling for a selection page. */
    public static void handleChoiceKeys() {
        for (int i = 0; i < eventCount; i++) {
            switch (eventCodes[i]) {
                case 1024:
                case 6176: {
                    if (isSelectAllowed()) {

                        // The page kind and page index are captured first, because selectItem
                        // may switch to another page and change `current`.
                        short pageKind = menuKinds[currentMenu];
                        int pageBefore = currentMenu;
                        selectItem();
                        if (pageKind == 0) {
                            // A kind-0 page whose action leads to page 19 returns straight to the
                            // previous page instead.
                            if (currentMenu == 19) {
                                goBack();
                            }
                            if (!paused) {
                                if (((packedSettings & 2) >> 1) == 1) {
                                    if (pageBefore != 0) {
                                        // Not attempted when the action was taken from page 0.
                                        playMusic("a0.mid");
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
                        if (menuKinds[currentMenu] == 5) {
                            // Leaving a colour page without confirming brings back the colour
                            // saved by initChoicePage.
                            colorIndex = savedColorIndex;
                        }
                        goBack();
                    }
                    break;
                }
                case 8912912: {

                    selectPrevious(true);
                    if (menuKinds[currentMenu] == 5) {
                        // Keeps the live preview in step with the focus: the colour index is the
                        // focused row's offset from the page's first row.
                        colorIndex = (short) (selectedItem - menuFirstItem);
                    }
                    refreshHud();
                    break;
                }
                case 17825856: {

                    selectNext(true);
                    if (menuKinds[currentMenu] == 5) {
                        colorIndex = (short) (selectedItem - menuFirstItem);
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
        // Copies menuItemCount() consecutive entries starting at the page's first row.
        int[] ids = new int[menuItemCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = menuTable[menuFirstItem + i];
        }

        if (helpPopupOpen) {
            setList(ids, 108, 140, 1);
            // Clearing the count ends the key loop of the current frame, so the events already
            // queued are not handled by the newly opened list.
            eventCount = 0;
        } else {
            // The list height is the usable height rounded down to whole text lines. With 120
            // usable pixels and lineHeight 11, it is 10 * 11 = 110.
            setList(ids, 107, ((160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight()) / lineHeight) * lineHeight, 1);
        }

        loadMenuImages();
        refreshHud();
    }

    /** Draws the text list page. */
    public static void drawTextPage(Graphics g) {
        int w = 0;
        paintPageHeader(g, 2, Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
        Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2);
        int bot = 160 - Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight();

        if (helpPopupOpen) {
            // As a popup the list is drawn at a fixed position near the top-left corner; otherwise
            // it sits just below the header.
            paintList(g, 2 + 8, 5 + 5);
        } else {
            paintList(g, 2 + 8, bot);
        }
        paintCorners(g);

    }

    /** Key handling for the text list page; any other key closes it when it is shown as a popup. */
    public static void handleTextPageKeys(long tick) {
        for (int i = 0; i < eventCount; i++) {
            switch (eventCodes[i]) {
                case 1024:
                case 6176: {
                    if (helpPopupOpen) {
                        // In a popup both confirm and back close it and resume the game (as the in-game
                        // menu's resume does) and stop processing further events.
                        performAction(0);
                        return;
                    }
                    if (isSelectAllowed()) {
                        selectItem();
                    }

                    break;
                }
                case 32768: {
                    // When the page's first entry is 102, the back key is ignored and the
                    // remaining events of the frame are dropped.
                    if (menuTable[menuFirstItem] == 102) {
                        return;
                    }
                    if (helpPopupOpen) {
                        performAction(0);
                        return;
                    }
                    if (hasHistory()) {
                        goBack();
                    }
                    break;
                }

                default: {
                    if (helpPopupOpen) {
                        // The two codes excluded here are the same scroll codes handleListKeys uses,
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
    public static void initSettingsPage() {
        loadMenuImages();
        carouselMode = false;
        // The step of one line reserves room for the value line drawn under each row.
        layoutItems(100, 0 + 0 + 0 + lineHeight + 0 + 0);
        // If not every row fits, the page switches to the wrapping list and measures again from
        // the focused row.
        if (visibleRows < menuItemCount()) {
            carouselMode = true;
            layoutItems(100, 0 + 0 + 0 + lineHeight + 0 + 0);
        } else {
            carouselMode = false;
        }
        decodeSettings();
        // Bits 8 to 12 of packedSettings hold the value in fives: a field of 6 gives 30.
        thresholdSetting = (((packedSettings & 7936) >> 8) * 5);
        minutesSetting = turnMinutes;
        secondsSetting = turnSeconds;
        // minutes:seconds with two-digit seconds
        clockText = "" + (minutesSetting) + ":" + ((secondsSetting) / 10) + ((secondsSetting) % 10);
        countText = "" + thresholdSetting;
        refreshHud();

    }

    /** Draws the settings page, with scroll arrows above and below when the list wraps. */
    public static void drawSettingsPage(Graphics g) {
        int arrowY = 0, x = 0;
        paintPageHeader(g, 2, Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
        if (menuTitles[currentMenu] != -1) {
            Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2);
        }

        if (carouselMode) {
            x = (128 - listArrows[0].getWidth()) / 2;
            // The top arrow sits 5 pixels plus one frame height above the list start, centred
            // horizontally on the frame image width.
            arrowY = 160 - Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() - 5 - listArrows[0].getHeight();
            int fw = listArrows[0].getWidth(), fh = listArrows[0].getHeight();
            paintArrow(g, x, arrowY, 0);
        }
        // The rows start 5 pixels above the first y below the header, matching the extra 5 pixels
        // of usable height in drawEntries.
        int rowsY = 160 - Math.max(0, (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() / 2) / 2) - (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + listArrows[0].getHeight() - 5;
        int rowsEndY = carouselMode ? drawEntriesWrapped(g, rowsY) : drawEntries(g, rowsY);

        if (carouselMode) {
            x = (128 - listArrows[0].getWidth()) / 2;
            arrowY = rowsEndY;
            int fw = listArrows[0].getWidth(), fh = listArrows[0].getHeight();
            // The bottom arrow is placed at the y returned by the row drawing, just below the last
            // rowsEndY.
            paintArrow(g, x, arrowY, 1);
        }
        paintCorners(g);
    }

    /** Draws each visible row with its value line below, spacing the rows evenly; returns the y below them. */
    public static int drawEntries(Graphics g, int rowY) {
        int item = menuFirstItem;
        // The leftover height is split into visibleRows + 1 equal gaps: one above the first row, one
        // between each pair and one below the last. With 120 usable pixels, rowsHeight 80 and 3 rows,
        // each gap is (125 - 80) / 4 = 11.
        int nextY = rowY + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() + 5 - rowsHeight) / (visibleRows + 1);

        do {
            int entryHeight = (lineCount(menuTable[item], 96) * lineHeight + 0 + 0);
            rowHeight = entryHeight;

            {
                g.setClip(0, 0, 128, 150);
                paintSlot(g, 14, nextY + 0, 100, entryHeight + 0, item);
                // The value line is drawn directly under the row's text, and each row then
                // advances by its text height plus one line plus a gap.
                drawEntry(g, 14, nextY + (entryHeight + 0), 100, item);
            }
            nextY = nextY + (entryHeight + 0) + (0 + 0 + lineHeight + 0 + 0) + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() + 5 - rowsHeight) / (visibleRows + 1);

        } while ((item = nextItem(item)) - menuFirstItem < visibleRows);

        return nextY;
    }

    /** Draws the value line of row {@code i} (time or number), with arrows when that row is focused and can still change. */
    public static void drawEntry(Graphics g, int x, int y, int w, int item) {
        g.setClip(0, 0, 128, 160);
        // The value line is highlighted only for the focused row, using the same width as the row
        // slot.
        if (item == selectedItem) {
            g.setColor(colorThemes[2][colorIndex]);
            g.fillRect(x, y, w, lineHeight + 0 + 0);
        }
        switch (menuTable[item]) {

            case 43: {
                if (menuTable[selectedItem] == 43) {
                    // Arrows appear only on the focused row of this kind. The right arrow shows
                    // while the total time is under 180 seconds, so 2:55 (175) still shows it and
                    // 3:00 hides it; the left arrow shows above 25 seconds.
                    if (minutesSetting * 60 + secondsSetting < 180) {
                        g.drawImage(arrowFrames[1], (x + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    if (minutesSetting * 60 + secondsSetting > 25) {
                        g.drawImage(arrowFrames[0], (x - arrowFrames[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawStringAt(g, clockText, x + w / 2, y, 1);
                break;
            }
            case 44: {
                if (menuTable[selectedItem] == 44) {
                    // The right arrow is hidden exactly at 60 and the left arrow exactly at 15,
                    // matching the ends of the range this value steps through.
                    if (thresholdSetting != 60) {
                        g.drawImage(arrowFrames[1], (x + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    if (thresholdSetting != 15) {
                        g.drawImage(arrowFrames[0], (x - arrowFrames[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawStringAt(g, countText, x + w / 2, y, 1);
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
    public static int drawEntriesWrapped(Graphics g, int rowY) {
        // Uses the same gap formula as drawEntries, so the wrapping list has the same spacing.
        int nextY = rowY + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() + 5 - rowsHeight) / (visibleRows + 1);

        int item = selectedItem;
        // Starting carouselIndex rows before the focused row keeps the focused row where
        // handleListKeys placed it among the visible rows.
        for (int i = 0; i < carouselIndex; i++) {
            item = prevItemWrap(item);
        }
        for (int i = 0; i < visibleRows; i++) {
            int entryHeight = (lineCount(menuTable[item], 96) * lineHeight + 0 + 0);
            rowHeight = entryHeight;
            {
                paintSlot(g, 14, nextY + 0, 100, entryHeight + 0, item);
                drawEntry(g, 14, nextY + (entryHeight + 0), 100, item);
            }
            nextY = nextY + (entryHeight + 0) + (0 + 0 + lineHeight + 0 + 0) + (160 - (menuTitles[currentMenu] != -1 ? 2 * lineHeight + 2 + 2 : 30) - listArrows[0].getHeight() - listArrows[0].getHeight() + 5
                    - rowsHeight) / (visibleRows + 1);
            item = nextItemWrap(item);
        }
        return nextY;
    }

	/**
	 * Edits the setting chosen by menuTable[selectedItem]. Action 44 steps thresholdSetting by 5
	 * within 15..60 and rebuilds countText. Action 43 steps the clock by 5 seconds and keeps the
	 * total between 25 and 180 seconds when it starts on a multiple of 5.
	 */
	public static void adjustSettings() {
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 17825856:
				if (menuTable[selectedItem] == 44) {
					if (thresholdSetting < 60) {
						thresholdSetting += 5;
						countText = "" + thresholdSetting;
					}
				} else if (menuTable[selectedItem] == 43
						&& ((minutesSetting * 60) + secondsSetting) < 180) {
					// Minutes are recomputed from the total before the seconds wrap. From 2:55,
					// seconds become 60, minutes (120+60)/60 = 3, seconds 60%60 = 0, giving
					// "3:00".
					secondsSetting += 5;
					minutesSetting = ((minutesSetting * 60) + secondsSetting) / 60;
					secondsSetting %= 60;
					// Seconds are written as a tens digit and a units digit, so 5 seconds shows as
					// "05".
					clockText = "" + minutesSetting + ":" + (secondsSetting / 10)
							+ (secondsSetting % 10);
				}
				break;
			case 8912912:
				if (menuTable[selectedItem] == 44) {
					if (thresholdSetting > 15) {
						thresholdSetting -= 5;
						countText = "" + thresholdSetting;
					}
				} else if (menuTable[selectedItem] == 43
						&& ((minutesSetting * 60) + secondsSetting) > 25) {
					secondsSetting -= 5;
					minutesSetting = ((minutesSetting * 60) + secondsSetting) / 60;
					// From 3:00, seconds become -5 and minutes (180-5)/60 = 2. The negative
					// seconds are then mapped to 60-5 = 55, giving "2:55".
					secondsSetting = secondsSetting >= 0 ? secondsSetting % 60
							: 60 + secondsSetting;
					clockText = "" + minutesSetting + ":" + (secondsSetting / 10)
							+ (secondsSetting % 10);
				}
				break;
			case 35651588:
				selectPrevious(true);
				refreshHud();
				// Moving back from index 0 wraps to the last item, except in carouselMode, where the
				// view scrolls instead and the index stays at 0.
				if (carouselIndex - 1 < 0) {
					if (carouselMode) {
						layoutItems(100, lineHeight);
					} else {
						carouselIndex = visibleRows - 1;
					}
				} else {
					carouselIndex = carouselIndex - 1;
				}
				upArrowLit = true;
				break;
			case 71303424:
				selectNext(true);
				refreshHud();
				// Moving past the last item wraps to 0, except in carouselMode, where the view
				// scrolls and the index stays clamped to the last item.
				if (carouselIndex + 1 >= visibleRows) {
					if (carouselMode) {
						layoutItems(100, lineHeight);
						carouselIndex = visibleRows - 1;
					} else {
						carouselIndex = 0;
					}
				} else {
					carouselIndex = carouselIndex + 1;
				}
				downArrowLit = true;
				break;
			case 1024:
			case 6176:
				if (isSelectAllowed()) {
					// Clears the field's bits before adding the new values. Count 30 stores 30/5 =
					// 6 in bits 8-12. A clock of 1:30 stores 90/5 = 18 in bits 2-7. The maximums
					// 60/5 = 12 and 180/5 = 36 fit their 5 and 6 bits.
					packedSettings = (short) ((packedSettings & ~0x1f00) + ((thresholdSetting / 5) << 8));
					threshold = (byte) thresholdSetting;
					turnMinutes = (byte) minutesSetting;
					turnSeconds = (byte) secondsSetting;
					packedSettings = (short) ((packedSettings & ~0xfc) + (((turnMinutes * 60) + turnSeconds) / 5 << 2));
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
	 * Skips everything while screenReady is false. Paused shows a full-screen panel and helpPopupOpen
	 * an inset one, in place of the background, before the content for menuKinds[currentMenu] is
	 * drawn.
	 */
	public static void drawScene(Graphics g) {
		if (!screenReady)
			return;
		if (paused || helpPopupOpen) {
			if (paused)
				drawPanel(g, 0, 0, 128, 160);
			else
				drawPanel(g, 5, 5, 118, 150);
		} else {
			paintBackground(g);
			switch (menuKinds[currentMenu]) {
			case 1:
			case 5:
				break;
			}
		}
		switch (menuKinds[currentMenu]) {
		case 1:
			paintLoadingScreen(g);
			if (transitionRunning)
				drawTransition(g);
			break;
		case 4:
			drawTextPage(g);
			break;
		case 3:
			drawSettingsPage(g);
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
	 * screenReady stays false while the handler for kind runs, so drawScene and updateScene return
	 * early if called in that time. Only case 1 turns it back on before its handler, and every
	 * path ends with it true.
	 */
	public static void showScreen(int kind) {
		screenReady = false;
		switch (kind) {
		case 1:
			screenReady = true;
			enterScreen();
			break;
		case 2:
			resetSlots();
			break;
		case 3:
			initSettingsPage();
			break;
		case 4:
			openPageList();
			break;
		default:
			initChoicePage();
			break;
		}
		screenReady = true;
	}

	/**
	 * Always returns false.
	 */
	public static boolean isPaused() {
		return false;
	}

	/**
	 * Per-tick counterpart of drawScene, keyed on the same menuKinds[currentMenu]. Level 3 is where
	 * adjustSettings runs.
	 */
	public static void updateScene(long dt) {
		if (!screenReady)
			return;
		switch (menuKinds[currentMenu]) {
		case 1:
			if (transitionRunning)
				updateTransition(dt);
			else
				animateTick();
			break;
		case 2:
			handleListKeys();
			break;
		case 3:
			adjustSettings();
			break;
		case 4:
			handleTextPageKeys(dt);
			break;
		default:
			handleChoiceKeys();
			break;
		}
	}

	/**
	 * Chooses an icon set from which actions are available. With both a move and nav history, it
	 * picks 1 if the cursor's action is 102, else 0. A move alone gives 1, history alone gives 2,
	 * and neither gives 10.
	 */
	public static void refreshHud() {
		int iconSet = -1;
		if (isSelectAllowed() && hasHistory())
			iconSet = menuTable[menuFirstItem] == 102 ? 1 : 0;
		else if (isSelectAllowed())
			iconSet = 1;
		else if (hasHistory())
			iconSet = 2;
		else if (!isSelectAllowed() && !hasHistory())
			iconSet = 10;
		else
			return;
		setIconSet(iconSet);
	}

	/**
	 * Unknown ids, and id 15 outside dialog 9, return an empty string rather than null.
	 */
	public static String getLabel(int labelId) {
		switch (labelId) {
		case 0:
			return "" + highScore;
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
			return getString(10 + currentPlayer);
		case 13:
			return "*";
		case 14:
			return "0.5.1";
		case 15:
			if (appState == 9)
				return "" + threshold;
			return "";
		default:
			break;
		}
		return "";
	}

	/**
	 * When panelModal is set, this tick skips the state machine, though the overlay still updates
	 * first. Codes with no case fall back to 0, which restarts loading.
	 */
	private static final void updateStage(long dt) {
		if (actionPending)
			updatePanel(dt);
		if (panelModal)
			return;
		switch (appState) {
		default:
			appState = 0;
			break;
		case 0:
			// The code advances before the loading calls, so the next tick moves on without
			// reloading.
			appState = 1;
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
			appState = 7;
			break;
		case 9:
			if (inTutorial && !paused && !helpPopupOpen) {
				startTurn();
				updateTutorial(dt);
			} else {
				startTurn();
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
			appState = 13;
			break;
		}
		case 3: {
			loadImage("/d.png", 4);
			break;
		}
		}
	}

	/**
	 * Sets appState 13, so the next updateStage pass saves and calls MainMidlet.quit.
	 */
	public static final void shutdownGame() {
		appState = 13;
		releaseAssets();
	}

	public static final void pauseSound() {
		requestStop();
	}

	public static final void resetAndStart() {
		resetPending();
		resetFrameTimer();

		screenReady = true;
	}

	/**
	 * Below dialog 4 it resumes the game and draws nothing. Otherwise text block 9 is centred on
	 * y=80: with 3 lines at lineHeight 12 it spans 80-18 = 62 to 98.
	 */
	private static final void drawPauseScreen(Graphics g) {
		requestStop();
		if (appState < 4) {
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
		if (!screenReady)
			return;

		switch (appState) {
		default:
			break;
		case 2:
		case 4:
			paintSplash(g);
			break;
		case 7:
			drawScene(g);
			break;
		case 9:
			if (justResumed) {
				paintScene(g);
				// Toggling a true flag clears it, so the extra paint happens for one frame only.
				justResumed = !justResumed;
			}
			if (!paused && !helpPopupOpen) {
				paintScene(g);
				drawBoard(g);
				paintCursors(g);
			}
			if (!paused && !helpPopupOpen) {
				drawPlayerPanels(g);
			}

			if (transitionRunning) {
				drawTransition(g);
			} else if (paused || helpPopupOpen) {
				drawScene(g);
			}
			if (inTutorial) {
				drawLessonText(g);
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
	 * Does nothing while turnState is 23 or 24. A confirm event sends the encounter to step 25
	 * when the queued action is 148, else to step 3. The back event starts action 21 only during
	 * step 2.
	 */
	public static final void checkRetry() {
		if ((turnState == 24) || (turnState == 23))
			return;
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 1024:
			case 6176:
				lessonStep = lessonTextIds[0] == 148 ? 25 : 3;
				setIconSet(7);
				break;
			case 32768:
				if (lessonStep == 2)
					startAction(21, (short) 5, -1L, true);
				break;
			}
		}
	}

	/**
	 * Clears every flag bit at once, but only when bit 0 is set.
	 */
	public static final void clearFlagBit() {
		if ((digitCodeFlags & 0x1) == 1) {
			digitCodeFlags = 0;
		}
	}

	public static final void handleOverlayKeys() {
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 32768:
				if (!paused && !transitionRunning) {
					if (iconState == 7 || iconState == 8) {
						setKeyMap(menuKeyMasks);
						startTransition();
					}
				}
				break;
			// The overlay opens only when it is not already open, no fade is running, turnState is
			// not 19 and no encounter is active. Setting helpPopupOpen first stops repeated events from
			// reopening it.
			case 262144:
				if (!helpPopupOpen && !isPaused() && turnState != 19 && !inTutorial) {
					requestStop();
					helpPopupOpen = true;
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
				if (inTutorial)
					break;
				resetBoardFlags();
				cursorMode = 0;
				break;
			case 1024:
				submitMove();
				break;
			case 6176:
				toggleSelect();
				break;
			case 8912912:
				moveCursorLeft();
				break;
			case 17825856:
				moveCursorRight();
				break;
			case 35651588:
				moveCursorUp();
				break;
			case 71303424:
				moveCursorDown();
				break;
			default:
				continue;
			}
		}
	}

	/**
	 * endTutorial runs first, so any earlier queue is dropped and packs 5-7 are unloaded. Then
	 * the encounter starts at step 0, which calls startLesson on the next tick.
	 */
	public static void beginTutorial(int tutorial, boolean returnToMenu) {
		endTutorial();
		inTutorial = true;
		clockFrozen = false;
		lessonTextX = 0;
		lessonTextY = 0;
		lessonTextIds = new int[1];
		lessonNumber = tutorial;
		fromTutorialMenu = returnToMenu;
		lessonStep = 0;

		setIconSet(3);
		playerCount = 2;

		blinkOn = false;
		lessonTextX = 3;
		boardCursorCol = 3;
		boardCursorRow = 3;

		resetFrameTimer();
	}

	public static void endTutorial() {
		lessonTextIds = null;
		inTutorial = false;
		unloadPack(5);
		unloadPack(6);
		unloadPack(7);
	}

	public static void updateTutorial(long dt) {
		int newState;
		// While a transition runs nothing else advances. On the tick it ends, the game pauses and
		// opens choice 18.
		if (transitionRunning) {
			updateTransition(dt);
			if (!transitionRunning) {
				paused = true;
				initMenu();
				openMenu(18);
				delayLeft = 0L;
			}
			return;
		}
		blinkElapsed += dt;
		// blinkOn flips once more than 200 ms of dt has built up, and the count restarts from 0
		// rather than keeping the excess.
		if (blinkElapsed > 200L) {
			blinkElapsed = 0L;
			blinkOn = !blinkOn;
		}

		// Cases that reach the break hand newState to lessonStep below; cases that return leave
		// lessonStep unchanged.
		switch (lessonStep) {
		case 0:
			startLesson();
			return;
		case 1:
			animPhase = 1;
			if (animPhase == 1) {
				setIconSet(3);
				positionLessonText(true);

				lessonStep = 2;
			}

			update(dt);
			return;
		case 2:
			scrollByKeys();
			updateScoreAnimation(dt);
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
			finishLesson(dt);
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
			// Writes 64+32 plus the cell's low byte into the low byte of handTiles, keeping the
			// high byte. The (byte) cast sign-extends, so a low byte of 0xff gives 96-1 = 95.
			board[5][1] = (short) ((board[5][1] & 0xff00) + (64 + (byte) (handTiles[0][3] & 0xff) + 32));
			board[6][1] = (short) ((board[6][1] & 0xff00) + (64 + (byte) (handTiles[0][4] & 0xff) + 32));
			// Resets each cell's low byte to 0xff and clears bits 8, 9 and 10-12.
			handTiles[0][3] = (short) (handTiles[0][3] & 0xff00 | 0xff);
			handTiles[1][3] = 255;
			handTiles[0][3] &= ~0x200;
			handTiles[0][3] &= ~0x100;
			handTiles[0][3] = (short) ((handTiles[0][3] & ~0x1c00) + 0);
			handTiles[0][4] = (short) (handTiles[0][4] & 0xff00 | 0xff);
			handTiles[1][4] = 255;
			handTiles[0][4] &= ~0x200;
			handTiles[0][4] &= ~0x100;
			handTiles[0][4] = (short) ((handTiles[0][4] & ~0x1c00) + 0);

			bestDir = 0;
			turnState = 7;
			newState = 31;

			break;
		case 25:
			update(dt);
			updateState();
			if (!isComplete() && delayLeft == 0L
					&& (board[3][3] & 0x1f) == BLANK) {
				newState = 3;
				break;
			}
			return;
		case 31:
			update(dt);
			updateState();
			if (lessonTextIds[0] == 147) {
				if (turnState == 0 && !isComplete()) {
					lessonStep = 18;
					return;
				}
				if (turnState == 17) {
					lessonStep = 4;
					return;
				}
				return;
			}
			if (lessonTextIds[0] == 148) {
				if (turnState == 0 && !isComplete()) {
					lessonTargetCol = 6;
					lessonTargetRow = 0;
					lessonTargetSlot = 2;
					lessonStep = 19;
					return;
				}
				if (turnState == 8) {
					lessonStep = 4;
					return;
				}
				return;
			}
			if (!isComplete() && delayLeft == 0L) {
				newState = 4;
				break;
			}
			return;
		default:
			return;
		}

		lessonStep = newState;

	}

	public static void drawLessonText(Graphics g) {
		switch (lessonStep) {
		case 0:
			return;

		case 1:
			return;

		case 2:
			g.setClip(0, 0, 128, 160);
			paintList(g, lessonTextX, lessonTextY);

			break;
		}
	}

	/**
	 * Cells sit on a 12-pixel grid from (23, 20) and the 11x11 fill leaves a 1-pixel gap. Cell (6,
	 * 0), set for step 19, is at x=95, y=20. Nothing is drawn during the blink-on half or while
	 * any cursor field is -1.
	 */
	public static void drawTargetCell(Graphics g) {
		if (inTutorial) {
			if ((lessonStep == 2 && (lessonTextIds[0] == 117 || lessonTextIds[0] == 130))
					|| lessonStep == 15 || lessonStep == 17 || lessonStep == 19
					|| lessonStep == 26 || lessonStep == 27 || lessonStep == 28
					|| lessonStep == 29 || lessonStep == 30) {
				if (lessonTargetSlot == -1 || lessonTargetCol == -1 || lessonTargetRow == -1)
					return;
				if (blinkOn) {

					return;
				}
				g.setColor(colorThemes[47][colorIndex]);
				g.fillRect(23 + (12 * lessonTargetCol), 20 + (12 * lessonTargetRow),
						11, 11);
			}
		}
	}

	/**
	 * The background is always filled, but during the blink-on half the glyph is left off. A glyph
	 * is drawn at (x+3, y+2), and ch of -1 means no glyph.
	 */
	public static void drawCell(Graphics g, int tileStyle, byte ch, int x, int y) {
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
	 * Each handTiles write keeps the high byte and replaces only the low byte, since the added
	 * values are all below 256.
	 */
	public static void setupLesson2Board() {

		playerScores[0] = 3;
		playerScores[1] = 6;
		pendingPoints[1] = 2;
		board[2][3] = (short) ((board[2][3] & 0xff00) + (0));
		board[3][3] = (short) ((board[3][3] & 0xff00) + (1));
		board[4][3] = (short) ((board[4][3] & 0xff00) + (11));
		board[5][3] = (short) ((board[5][3] & 0xff00) + (68));
		board[5][1] = (short) ((board[5][1] & 0xff00) + (65));
		board[5][2] = (short) ((board[5][2] & 0xff00) + (68));
		board[5][4] = (short) ((board[5][4] & 0xff00) + (83));
		board[5][5] = (short) ((board[5][5] & 0xff00) + (75));
		board[5][6] = (short) ((board[5][6] & 0xff00) + (68));
		aiLevels[1] = 0;
		currentPlayer = 0;
	}

	public static void setupLesson3Board() {

		playerScores[0] = 2;
		playerScores[1] = 3;
		pendingPoints[1] = 0;
		board[2][3] = (short) ((board[2][3] & 0xff00) + (68));
		board[3][3] = (short) ((board[3][3] & 0xff00) + (0));
		board[4][3] = (short) ((board[4][3] & 0xff00) + (19));
		board[2][4] = (short) ((board[2][4] & 0xff00) + (64));
		board[2][5] = (short) ((board[2][5] & 0xff00) + (81));
		aiLevels[1] = 0;
		currentPlayer = 0;
	}

	/**
	 * The block height is three lines plus two frame heights. At the top it is centred on y=26:
	 * with lineHeight 12 and frame 8, the height is 52 and lessonTextY = 26-26 = 0, which is not above
	 * 0, so it becomes 8.
	 */
	public static void positionLessonText(boolean top) {
		if (top) {
			lessonTextY = 26
					- (((3 * lineHeight) + listArrows[0].getHeight() + listArrows[0]
							.getHeight()) / 2);
			if (lessonTextY > 0) {
				return;
			}
			lessonTextY = listArrows[0].getHeight();
			return;
		}

		// Bottom position
		lessonTextY = 133
				- (((3 * lineHeight) + listArrows[0].getHeight() + listArrows[0]
						.getHeight()) / 2) - 4;
		if (lessonTextY
				+ ((3 * lineHeight) + listArrows[0].getHeight() + listArrows[0]
						.getHeight()) < 160) {
			return;
		}
		lessonTextY = 160 - (3 * lineHeight) - listArrows[0].getHeight()
				- listArrows[0].getHeight() - 9;
	}

	public static void setOrigin(int x, int y) {
		posY = y;
		posX = x;
	}

  /**
   * Picks the next free slot for the top of one stack: index 0 uses forwardSlots[forwardDepth] and
   * forwardSlotMask, index 1 uses backwardSlots[backwardDepth] and backwardSlotMask. Scanning starts at the slot saved
   * for that depth, so after a backtrack advances it, tried slots are passed over. A slot set in
   * either mask is skipped: from 0, with forwardSlotMask bits 0 and 1 and backwardSlotMask bit 2 set, slot 3
   * is taken and recorded. Returns false without touching the masks when no slot up to 5 is free.
   */
  public static boolean takeFreeSlot(int index)
  {
      switch (index) 
      {
	case 0:
	    for (int i = forwardSlots[forwardDepth]; i < 6; ++i)
	    {
		if ((forwardSlotMask & (1 << i)) == ((short)(1 << i))  ||(backwardSlotMask & (1 << i )) == (short)(1 << i))
		{
			continue;
		}
		forwardSlotMask |= (short)(1 << i);
		forwardSlots[forwardDepth]=i;
		return true;
	    }
	    return false;
	case 1:
	    for (int i = backwardSlots[backwardDepth]; i<6; ++i)
	    {
		if ((backwardSlotMask & (1 << i)) == ((short)(1 << i)) || (forwardSlotMask & (1 << i)) == ((short)(1 << i))  )
		{
			continue;
		}
		backwardSlotMask|=(short)(1 << i);
		backwardSlots[backwardDepth]=i;
		return true;
	    }
	    return false;
	    default:
		return false;
	}
    }
    
    public static boolean searchWordsAt(int row, int col)
    {
	try
	{
	    int i = 0;
	    int searchDone = 0;
	    switch (searchDir)
	    {
	    case DIR_DOWN:
		// Copies the board letters from (row, col) onward until a blank or the edge; wordLength is
		// added to, so callers must zero it first, as searchMoves does.
		for (i = 0; row+ i < MAX_BOARD_SIZE && (board[row+i][col]&31)!=BLANK; ++i)
		{
		    wordBuffer[i] = (byte) alphabet[board[row + i][col]&31];
		    ++wordLength;
		}
		break;
	    case DIR_ACROSS:
		for (i = 0; col + i < MAX_BOARD_SIZE && (board[row][col + i]&31)!=BLANK; ++i)
		{
		    wordBuffer[i] = (byte) alphabet[board[row][col + i]&31];
		    ++wordLength;
		}
		break;
	    }
	    lookUpWord(wordBuffer, wordLength);
	    curRow = startRow;
	    curCol = startCol;
	    // If the start cell holds a letter, the forward search runs first. If it is blank, the
	    // start steps one cell ahead so the first prependLetter moves it back: DIR_DOWN at row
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
		    switch (searchDir)
		    {
		    case DIR_DOWN:
			    curRow ++;
			    break;
		    case DIR_ACROSS:
			    curCol ++;
			    break;
		    }
	    }
	    // Resets the backward stack; only dropFirstLetter releases backwardSlotMask bits after this.
	    backwardSlotMask = 0;
	    backwardDepth = 0;
	    backwardSlots[backwardDepth] = 0;
	    while (searchDone == 0 )
	    {
		// With the start at row or column 0 nothing more can be prepended, so the stack pops; at
		// depth 0 the search ends as success.
		if ( ((searchDir == DIR_DOWN) ?curRow : curCol) <= 0)
		{
		    if ( backwardDepth == 0 )
		    {
			return true;
		    }
		    --backwardDepth;
		    while (!dropFirstLetter())
		    {
		    }
		}
		// Pops levels until a free slot turns up; running out at depth 0 finishes the search.
		while (!takeFreeSlot(1))
		{
		    if (backwardDepth == 0)
		    {
			searchDone = 1;
			break;
		    }
		    --backwardDepth;
		    while (!dropFirstLetter())
		    {
		    }
		}
		if(searchDone==1)
		{
		    return true;
		}
		// The slot's letter goes before the word and is then checked against the run crossing its
		// cell.
		prependLetter((byte)alphabet[(byte)(handTiles[1][backwardSlots[backwardDepth]]&0xFF)]);
	        if(checkCrossWord(curRow,curCol,(byte)alphabet[(byte)(handTiles[1][backwardSlots[backwardDepth]]&0xFF)]))
	        {
		      // Absorbs board letters lying before the new start and rescores the whole word,
		      // because checkCrossWord left decodeStatus holding the crossing run's result.
		      extendWordBackward();
		      // When the start cell was blank, the letters after the word were never read, so
		      // they are absorbed before the word is scored.
		      if ((board[row][col]&31) == BLANK)
		      {
			      extendWordForward();
		      }
		      lookUpWord(wordBuffer, wordLength);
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
		      backwardSlots[++backwardDepth] = 0;
		}
	        else
		{
		    // Removes the rejected letter and advances its slot, so the next takeFreeSlot(1)
		    // tries the following slot.
		    dropFirstLetter();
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
	int searchDone = 0;
	forwardSlotMask = 0;
	forwardDepth = 0;
	forwardSlots[forwardDepth] = 0;
	while (true)
	{
	    // No room after the word: DIR_ACROSS with curCol 2 and wordLength 5 reaches 7. After
	    // status 1 or 2, the top letter and any board letters absorbed after it are undone before
	    // another slot is tried.
	    if ( ((searchDir == DIR_DOWN) ?curRow : curCol) + wordLength >= MAX_BOARD_SIZE)
	    {
		if (forwardDepth == 0)
		{
		    return true;
		}
		if (decodeStatus == 1 || decodeStatus == 2)
		{
		    --forwardDepth;
		    while (!dropLastLetter())
		    {
			
		    }
		}
	    }
	    while (!takeFreeSlot(0))
	    {
		if (forwardDepth == 0)
		{
		    searchDone = 1;
		    break;
		}
		--forwardDepth;
		while (!dropLastLetter())
		{
		    
		}
	    }
	    if (searchDone == 1)
	    {
		return true;
	    }
	    appendLetter((byte)alphabet[(byte)(handTiles[1][forwardSlots[forwardDepth]]&0xFF)]);
	    // The new letter sits at the word's last cell, wordLength-1 steps from the start along the
	    // current direction.
	    if(!checkCrossWord(curRow+(searchDir==DIR_DOWN?(wordLength-1):0),curCol+(searchDir==DIR_ACROSS?(wordLength-1):0),(byte)alphabet[(byte)(handTiles[1][forwardSlots[forwardDepth]]&0xFF)]))
	    {
		dropLastLetter();
		continue;
	    }
	    // Board letters that follow the new one join the word before it is scored.
	    extendWordForward();
	    lookUpWord(wordBuffer, wordLength);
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
		while (!dropLastLetter())
		{
		    
		}
		continue;
	    default:
		continue;
	    }
	    // Statuses 1 and 2 keep the letter and push a level that scans from slot 0.
	    forwardSlots[++forwardDepth] = 0;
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
	switch (searchDir)
	{
	case DIR_DOWN:
		--curRow;
		break;
	case DIR_ACROSS:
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
     * DIR_DOWN, curRow 2 and wordLength 3, reading begins at row 5 and can add rows 5 and 6.
     */
    public static void extendWordForward()
    {
	switch (searchDir)
	{
	case DIR_DOWN:
	  {
	    int i = curRow + wordLength;
	    if (i >= MAX_BOARD_SIZE)
	    {
		return;
	    }
		for (; (board[i][curCol]&31) != BLANK; ++i)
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
	case DIR_ACROSS:
	  {
	    int i = curCol + wordLength;
	    if (i >= MAX_BOARD_SIZE)
	    {
		return;
	    }
	    for (; (board[curRow][i]&31) != BLANK; ++i)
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
	switch (searchDir)
	{
	case DIR_DOWN:
	    if (curRow - 1 < 0)
	    {
		return;
	    }
	    while ((board[curRow - 1][curCol]&31) != BLANK)
	    {
		prependLetter((byte) alphabet[board[curRow - 1][curCol]&31]);
		if (curRow - 1 < 0)
		{
		    return;
		}
	    }
	    break;
	case DIR_ACROSS:
	    if (curCol - 1 < 0)
	    {
		return;
	    }
	    while ((board[curRow][curCol - 1]&31) != BLANK)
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
   public static boolean dropLastLetter()
    {
	if( (board[curRow + ((searchDir==DIR_DOWN)?(wordLength-1):0)][curCol + ((searchDir==DIR_ACROSS)?(wordLength-1):0)]&31) == BLANK)
	{
	    forwardSlotMask &= (short)(~ (1 << forwardSlots[forwardDepth]));
	    ++forwardSlots[forwardDepth];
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
     * Mirror of dropLastLetter at the word's start: removes the first letter, shifts the buffer left
     * and moves the start one cell forward. It frees and advances the slot only for a blank cell,
     * and returns true on an empty word so callers' loops end.
     */
    public static boolean dropFirstLetter()
    {
	if ((board[ curRow ][ curCol ]&31) == BLANK)
	{
	    backwardSlotMask &= ( ~ (1 << backwardSlots[ backwardDepth ] ) );
	    ++ backwardSlots[backwardDepth ];
	    for (int i = 0; i < wordLength - 1; ++i)
	{
	    wordBuffer[i] = wordBuffer[i + 1];
	}
	    -- wordLength;
	    switch( searchDir )
	    { 
		case DIR_DOWN:
		    ++curRow;
		    break;
		case DIR_ACROSS:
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
	    switch( searchDir )
	    { 
		case DIR_DOWN:
		    ++curRow;
		    break;
		case DIR_ACROSS:
		     ++curCol;
		     break;
	    }
	    return false;
	}
    }
     
    // Checks the crossing run through (row, col) with the letter placed there
    public static boolean checkCrossWord( int row, int col, byte letter)
    {
	// A word running down the rows is crossed by the run along its row, and the reverse. The run
	// grows through non-blank neighbours, with end capped at MAX_BOARD_POS. A lone cell is
	// accepted without scoring; otherwise the run, holding the new letter at its cell, must decode
	// with status 1. decodeStatus keeps this run's result.
	int start;
	int end;
	lineLength = 0;
	switch (searchDir)
	{
	case DIR_DOWN:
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
	    lookUpWord(lineBuffer, lineLength);
	    return decodeStatus == 1;
	case DIR_ACROSS:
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
	    lookUpWord(lineBuffer, lineLength);
	    return decodeStatus == 1;
	default:
	    return false;
	}
    }
    
    // Resumes from the saved resumeRow / resumeCol / resumeDirection when resumeRow != -1
    public static boolean searchMoves()
    {
	// Every call starts from an empty word, a cleared saved-word buffer and a word count of zero.
	wordLength=0;
	clearSavedWords();
	wordsCounted = 0;
	int searchDone = 0;
	short direction = 0;
	restart:
	while (true)
	{
	    searchDir = direction;
	    while ( searchDone== 0 )
	    {
		if (resumeRow == -1)
		{
		    // A fresh pass seeds the start at row 1, column 0 for DIR_DOWN, or row 0, column 1
		    // for DIR_ACROSS, before findNextStart runs.
		    if ( searchDir == DIR_DOWN )
		    {
			startRow = 1;
			startCol = 0;
		    }
		    else
		    {
			startRow = 0;
			startCol = 1;
		    }
		    // If findNextStart fails in DIR_ACROSS, generation is done. In DIR_DOWN an occupied
		    // centre cell (3,3) switches to DIR_ACROSS; otherwise the word starts at the centre.
		    if(!findNextStart())
		    {
			if (searchDir == DIR_ACROSS)
			{
			    return true;
			}
			if((board[3][3]&31)!=BLANK)
			{
			    direction = DIR_ACROSS;
			    continue restart;
			}
			startCol = 3;
			startRow = 3;
		    }
		}
		else
		{
		    searchDir = resumeDirection;
		    startRow = resumeRow;
		    startCol = resumeCol ;
		    savingWords = false;
		}
		// Each start is searched with both masks cleared. On failure the start and direction are
		// saved so the next call resumes there; on success the start moves one cell along the
		// direction.
		do
		{
		    curRow = startRow;
		    curCol = startCol;
		    wordLength = 0;
		    forwardSlotMask = 0;
		    backwardSlotMask = 0;
		    if (!searchWordsAt(startRow, startCol))
		    {
			resumeRow = startRow;
			resumeCol = startCol;
			resumeDirection = searchDir;
			return false;
		    }
		    if (searchDir == DIR_DOWN)
		    {
			++startRow;
		    }
		    else
		    {
			++startCol;
		    }
		}
		while ( findNextStart() );
		// The DIR_ACROSS pass follows DIR_DOWN, then the loop ends; resumeRow is reset so a
		// resume point is used only once.
		if(searchDir== DIR_DOWN)
		{
		    searchDir = DIR_ACROSS;
		}
		else
		{
		    searchDone = 1;
		}
		resumeRow = -1;
	    }
	    resetPending();
	    resetFrameTimer();
	    return true;
	}
    }	
    
    // Saves found words in slots of seven bytes until the buffer is full
    public static boolean recordWord()
    {
	// wordsCounted counts every accepted word. While savingWords is false words are only counted; once
	// the count equals resumeWordCount, saving starts with an emptied buffer.
	++wordsCounted;
	if(savingWords)
	{
	    // A word from a blank start cell is not saved when its start coordinate plus length is at
	    // most 3, for example curRow 0 with wordLength 3.
	    if((board[startRow][startCol]&31)==BLANK)
	    {
		if((searchDir==DIR_DOWN?curRow:curCol)+wordLength<=3)
		{
		return true;
		}
	    }
	    int i = 0;
	    // Finds the first slot whose first byte is still NONE; slot i begins at byte 7*i, and a
	    // shorter word is ended by NONE bytes left by clearSavedWords.
	    for(; savedWords[7*i]!=NONE; ++i)
	    {
		
	    }
	    savedWordScores[i]=(short)evaluateMove();
	    i*=7;
	    for(int j=0; j<wordLength; ++j)
	    {
		savedWords[i++]=wordBuffer[j];
	    }
	    // At byte 63 or beyond, the buffer counts as full; a four-letter word in slot 9 ends at
	    // 67. The count is kept in resumeWordCount and saving stops. Returning false makes searchMoves
	    // save its resume point.
	    if(i>=63)
	    {
		resumeWordCount = wordsCounted;
		savingWords=false;
			return false;
	    }
	}
	else if(resumeWordCount == wordsCounted)
	{
	    savingWords=true;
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
	    savedWords[i]=NONE;
	}
    }
    
    /**
     * Prepares state i with animateTick between steps. Clearing musicStarted lets setupScreen start
     * music again. Case 2 opens the dictionary in a new dictionaryReader and reads three chunks. Case 15
     * reads the rest until readChunk returns 0 and then drops dictionaryReader; it returns after startTransition
     * without calling setupScreen.
     */
    public static void changeState( int targetMenu )
    {
	animateTick();
	System.gc();
	unloadMenuImages();
	musicStarted = false;
        switch( targetMenu )
        {
            case 1:
		initImageBuffers();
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
		dictionaryReader = new GameCanvas();
		dictionaryReader.openDictionary();
		animateTick();
		for (int j = 0; j < 3; ++j)
		{
		    dictionaryReader.readChunk();
		    animateTick();
		}
		animateTick();
		loadPack( 2 );
		animateTick();
		loadPack( 3 );
		animateTick();
		break;
            case 15:
		if (dictionaryReader != null)
		{
		    while (dictionaryReader.readChunk() != 0)
		    {
			animateTick();
		    }
		    dictionaryReader.resetDictionary();
		    dictionaryReader = null;
		}
		animateTick();
		if(resumeRequested)
		{
		    loadState( 4 );
		    animateTick();
		    resumeRequested = false;
		}
		initGame();
		// With exactly one active item, no pending move and no flag bits, turnState becomes 33
		// (the tutorial offer); a pending lessonNumber instead resumes that encounter.
		if(isAgainstComputer() && lessonNumber == -1 && tutorialFlags == 0)
		{
		    turnState = 33;
		}
		else if(lessonNumber!=-1)
		{
		    resumeEncounter = true;
		    beginTutorial(lessonNumber, true);
		}
		else
		{
		    resumeEncounter = false;
		}
		animateTick();
		startTransition();
		return;
            case 16:
		animateTick();
		releaseGameAssets();
		loadPack( 2 );
		animateTick();
		loadPack( 3 );
		animateTick();
		animateTick();
		loadMenuImages();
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
		loadMenuImages();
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
	releaseGameAssets();
	freeImages();
	releaseGameImages();
	unloadPack(0);
	unloadPack( 3);
	releaseBuffersAndCollect();
	releaseImageBuffers();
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
	loadHudImages();
	animateTick();
	allocBuffers();
	animateTick();
	resetGame();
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
    public static final void releaseGameAssets()
    {
	System.gc();
	releaseBoards();
	releaseTileFont( );
	animateTick();
	releaseTilePool();
	animateTick();
	animateTick();
	releaseScoreArrays();
	releaseHudImages();
	animateTick();
	releasePlayerKinds();
	animateTick();
	transitionImage = null;
	stopTransition();
	resetCandidates();
	animateTick();
	finishAction();
	endTutorial();
	unloadPack( 1 );
	animateTick();
	unloadPack( 4 );
	animateTick();
	System.gc();
    }
    
    public static final void releaseBuffersAndCollect()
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
	splashImage = null;
    }
    
    /**
     * Rebuilds navigation for current, then sets the key map, resets the frame timer and clears
     * the paused, helpPopupOpen and inputLocked flags. a0.mid starts at most once per changeState
     * because musicStarted stays true until then.
     */
    public static void setupScreen()
    {
	animateTick();
	switch (currentMenu)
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
	    if(!musicStarted)
	    {
		playMusic("a0.mid");
		musicStarted = true;
	    }
	    break;
	case 15:
	    setIconSet(10);
	    appState =9;
	    freeImages();
	    break;
	case 16:
	    // downPresses is how often one key event is fed through handleListKeys. lessonNumber 5 with flag bit 0 gives
	    // 1; lessonNumber 6 gives 2 with flag bit 1 set and 1 without; lessonNumber 7 gives 2; anything
	    // else gives 0. lessonNumber is then cleared, so this happens once.
	    if(fromTutorialMenu&&lessonNumber != -1)
	    {
		int downPresses = 0;
		if(lessonNumber == 5&& (tutorialFlags&1)==1)
		{
		    downPresses = 1;
		}
		else if(lessonNumber == 6&& (tutorialFlags&2)>>1==1)
		{
		    downPresses=2;
		}
		else if(lessonNumber == 6 && (tutorialFlags&2)>>1!=1)
		{
		    downPresses = 1;
		}
		else if(lessonNumber == 7)
		{
		    downPresses = 2;
		}
		 releaseMenu();
		 initMenu();
		 openMenu(3);
		 selectedItem = findItem( 76 );
		 openMenu(7);
		 selectedItem = findItem( 51 );
		 openMenu(12);
		 for(int j =0; j <downPresses; ++j)
		 {
		     eventCount = 1;
		     eventCodes[0] = 0x04400100;
		     handleListKeys();
		 }
		 resetPending();
		 lessonNumber = -1;
	    }
	    else
	    {
		releaseMenu();
		initMenu();
		openMenu(3);
	    }
	    if(!musicStarted)
	    {
		playMusic("a0.mid");
		musicStarted=true;
	    }
	    break;
	case 27:
	    openMenu(3);
	    selectedItem = findItem( 35 );
	    openMenu(5);
	    selectedItem = findItem( 41 );
	    if(!musicStarted)
	    {
		playMusic("a0.mid");
		musicStarted=true;
	    }
	    break;
	default:
	    break;
	}
	// appState 9, set by case 15, selects playKeyMasks; any other value selects menuKeyMasks.
	setKeyMap(appState==9?playKeyMasks:menuKeyMasks);
	resetFrameTimer();
	paused=false;
	helpPopupOpen= false;
	inputLocked = false;
    }

  // 初始化游戏图片
  public static void loadGameImages() {
    // 检查图片是否已加载
    if (selectionFrameImage != null)
      return;

    // 图片
    Image[] image = null;
    // The selectionFrameImage check above makes repeat calls do nothing until releaseGameImages clears
    // selectionFrameImage; imagex just numbers the 23 output slots 0 to 22.
    short[] slotIndexes = new short[23];
    for (short i = 0; i < slotIndexes.length; i++)
      slotIndexes[i] = i;
    // Each row is an image number, a zero, then the two bytes of the current gameImageStyles entry; the
    // numbers run 0 to 18 and then 20 to 23, skipping 19, so the 23 rows fill the 23 slots.
    short[][] imageRows = new short[][] {
        { 0, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 1, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 2, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 3, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 4, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 5, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 6, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 7, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 8, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 9, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 10, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 11, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 12, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 13, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 14, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 15, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 16, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 17, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 18, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 20, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 21, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 22, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) },
        { 23, 0, (byte) ((gameImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (gameImageStyles[colorIndex] & 0xFF) } };

    // Group 98 is read into a fresh 23-slot array; the slot positions below follow the row order
    // of imagey, so inserting a row shifts every later assignment.
    image = loadImages((byte) 98, new Image[slotIndexes.length], slotIndexes, imageRows, (byte) -1, null);

    selectionFrameImage = image[0];
    checkImage = image[1];
    backIcon = image[2];
    iconWide = image[3];
    menuIcon = image[4];
    doorImage = image[5];
    // Two-frame sets are built as small arrays from consecutive slots, e.g. slots 6 and 7.
    listArrows = new Image[2];
    listArrows[0] = image[6];
    listArrows[1] = image[7];
    pendingPointHighlight = image[8];
    pendingPointImage = image[9];
    arrowLeft = image[10];
    arrowRight = image[11];
    cornerTL = image[12];
    cornerBL = image[13];
    cornerTR = image[14];
    cornerBR = image[15];
    arrowFrames = new Image[2];
    arrowFrames[0] = image[16];
    arrowFrames[1] = image[17];
    turnMarkerImage = image[18];
    arrowHighlights = new Image[2];
    arrowHighlights[0] = image[19];
    arrowHighlights[1] = image[20];
    arrowDown = image[21];
    arrowUp = image[22];
  }

  // 清空游戏图片资源
  public static void releaseGameImages() {
    // selectionFrameImage is cleared along with the rest, so the next loadGameImages call reloads everything.
    selectionFrameImage = null;
    checkImage = null;
    backIcon = null;
    iconWide = null;
    menuIcon = null;
    doorImage = null;
    pendingPointImage = null;
    pendingPointHighlight = null;
    turnMarkerImage = null;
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
    if (listArrows != null) {
      listArrows[0] = null;
      listArrows[1] = null;
    }
    if (arrowFrames != null) {
      arrowFrames[0] = null;
      arrowFrames[1] = null;
    }
    listArrows = null;
    arrowFrames = null;
    if (arrowHighlights != null) {
      arrowHighlights[0] = null;
      arrowHighlights[1] = null;
    }
    arrowHighlights = null;
  }

  // 加载背景及效果图片
  public static void loadMenuImages() {
    // Loads nothing while paused, transitionRunning or helpPopupOpen, so a caller must call again once those flags
    // clear.
    if (paused || transitionRunning || helpPopupOpen)
      return;

    // 图片
    Image[] image = null;
    short[] slotIndexes = null;
    short[][] imageRows = null;

    // 加载背景
    try {
      // A failed background load is swallowed, leaving splashImage null while the item images
      // still load.
      if (splashImage == null)
        splashImage = Image.createImage("/h");
    } catch (Exception e) {
    }

    // Loads only when itemImages is null, reading rows 1 and 2 of group 99 tinted with effectImageStyles.
    if (itemImages == null) {
      slotIndexes = new short[] { 0, 1 };
      imageRows = new short[][] { { 1, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8),
          (byte) (effectImageStyles[colorIndex] & 0xFF) },
          { 2, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) } };

      image = loadImages((byte) 99, new Image[slotIndexes.length], slotIndexes, imageRows, (byte) -1, null);
      itemImages = new Image[2];
      itemImages[0] = image[0];
      itemImages[1] = image[1];
    }
  }

  // 清空图片资源
  public static void unloadMenuImages() {
    // Collection runs both before and after the references are dropped, with clearIcons in
    // between.
    System.gc();
    splashImage = null;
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
          packedSettings = dataInputStream.readShort();
          colorIndex = dataInputStream.readShort();

          // The six-bit field in bits 2 to 7 counts steps of five; e.g. field 18 is 90, giving
          // turnMinutes 1 and turnSeconds 30. threshold takes bits 8 to 12 times five, so field 5
          // gives 25.
          turnMinutes = (byte) ((((packedSettings & 0x00FC) >> 2) * 5) / 60);
          turnSeconds = (byte) ((((packedSettings & 0x00FC) >> 2) * 5) % 60);
          threshold = (byte) (((packedSettings & 0x1F00) >> 8) * 5);

          // The trailing tutorialFlags byte is optional; a record without it leaves tutorialFlags unchanged.
          if (dataInputStream.available() >= 1)
            tutorialFlags = dataInputStream.readByte();

          byteArrayInputStream.close();
          dataInputStream.close();
        } else {
          // 默认设置
          packedSettings = (short) (packedSettings | 0x0001);
          packedSettings = (short) (packedSettings | 0x0002);
          turnMinutes = 1;
          turnSeconds = 30;
          // The time field is cleared and set to 72, which is field 18, the value turnMinutes 1 and
          // turnSeconds 30 come from; the next two lines do the same for threshold with field 5.
          // Bits outside these fields keep their earlier values.
          packedSettings = (short) ((packedSettings & ~0x00FC) + 72);
          threshold = 5 * 5;
          packedSettings = (short) ((packedSettings & ~0x1F00) + 0x5 * 256);

          colorIndex = 0;
        }
      }

      if ((flag & 0x0002) == 0x0002) {
        // A missing record resets highScore to 0, but a record with no bytes leaves it unchanged.
        byteArrayInputStream = loadRecord(2);

        if (byteArrayInputStream != null) {
          dataInputStream = new DataInputStream(byteArrayInputStream);

          // 读取
          if (dataInputStream.available() >= 1)
            highScore = dataInputStream.readInt();

          byteArrayInputStream.close();
          dataInputStream.close();
        } else
          highScore = 0;
      }

      // 读取游戏状态
      if ((flag & 0x0004) == 0x0004) {
        // Attempted only when bit 13 of packedSettings is set; if flag 1 is in the same call, that packedSettings
        // comes from the record 1 just read.
        if (((packedSettings & 0x2000) >> 13) == 1) {
          byteArrayInputStream = loadRecord(3);

          if (byteArrayInputStream != null) {
            dataInputStream = new DataInputStream(byteArrayInputStream);

            // resetGame runs before reading, so the restored values overwrite a fresh game state.
            resetGame();

            // 读取
            playerCount = dataInputStream.readByte();
            // playerCount comes from the record and bounds this loop, so it must not exceed the
            // lengths of aiLevels, playerScores and pendingPoints (4 each after resetScoreArrays).
            for (int i = 0; i < playerCount; i++) {
              aiLevels[i] = dataInputStream.readByte();
              playerScores[i] = dataInputStream.readByte();
              pendingPoints[i] = dataInputStream.readByte();
            }
            if (isAgainstComputer()) {
              aiLevel = aiLevels[1];
            }

            currentPlayer = dataInputStream.readByte();
            // Only the low byte of each handTiles[0] entry is replaced and the high byte is kept;
            // handTiles[1] gets a byte copy, and each positive value takes one from its
            // tilePool count.
            for (int i = 0; i < handTiles[0].length; i++) {
              byte value = dataInputStream.readByte();
              handTiles[0][i] = (short) ((handTiles[0][i] & 0xFF00) | (value & 0xFF));
              handTiles[1][i] = (byte) (handTiles[0][i] & 0xFF);
              if ((byte) (handTiles[0][i] & 0xFF) > 0)
                tilePool[(byte) (handTiles[0][i] & 0xFF)]--;
            }
            for (int i = 0; i < BOARD_SIZE; i++)
              for (int j = 0; j < BOARD_SIZE; j++) {
                // Each saved short is cut to its low byte. Low five bits of 31 mean empty and are
                // not counted, so a cell saved as 0xFF loads as empty.
                board[i][j] = dataInputStream.readShort();
                board[i][j] = (short) (board[i][j] & 0xFF);
                if ((board[i][j] & 0x001F) != BLANK)
                  tilePool[board[i][j] & 0x001F]--;
              }

            // These four ints, then packedSettings, follow in the order saveState writes them.
            passCount = dataInputStream.readInt();
            humanTurns = dataInputStream.readInt();
            scoreValue = dataInputStream.readInt();
            invalidWordCount = dataInputStream.readInt();

            // 保留当前的 0x0002 位
            int soundWasOn = 0;
            // Bit 1 of packedSettings comes from the current settings, not the save: if it is set now and
            // clear in the record, it stays set.
            if (((packedSettings & 0x0002) >> 1) == 1)
              soundWasOn = 1;
            packedSettings = dataInputStream.readShort();
            packedSettings = (short) ((soundWasOn != 0) ? packedSettings | 0x0002 : packedSettings & ~0x0002);

            // Marks in tutorialFlags that a game was restored, then derives the time values and
            // threshold from the loaded packedSettings as for record 1.
            tutorialFlags |= 0x0008;
            turnMinutes = (byte) ((((packedSettings & 0x00FC) >> 2) * 5) / 60);
            turnSeconds = (byte) ((((packedSettings & 0x00FC) >> 2) * 5) % 60);
            threshold = (byte) (((packedSettings & 0x1F00) >> 8) * 5);

            byteArrayInputStream.close();
            dataInputStream.close();

            // 消除存档标志
            packedSettings &= ~0x2000;
            // Bit 13 was just cleared in memory only; record 1 keeps it until saveState(1) writes
            // packedSettings again.
            gameRestored = true;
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

        // Layout read back by loadState: packedSettings, colorIndex, then tutorialFlags as one byte, so only
        // its low eight bits are kept.
        dataOutputStream.writeShort(packedSettings);
        dataOutputStream.writeShort(colorIndex);
        dataOutputStream.writeByte(tutorialFlags);

        dataOutputStream.flush();
        byteArrayOutputStream.flush();

        saveRecord(1, byteArrayOutputStream);

        dataOutputStream.close();
        byteArrayOutputStream.close();
      }

      if ((flag & 0x0002) == 0x0002) {
        byteArrayOutputStream = new ByteArrayOutputStream();

        dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        dataOutputStream.writeInt(highScore);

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
        dataOutputStream.writeByte(playerCount);
        // Writes playerCount triples of aiLevels, playerScores and pendingPoints; loadState reads them
        // back in the same interleaved order.
        for (int i = 0; i < playerCount; i++) {
          dataOutputStream.writeByte(aiLevels[i]);
          dataOutputStream.writeByte(playerScores[i]);
          dataOutputStream.writeByte(pendingPoints[i]);
        }

        dataOutputStream.writeByte(currentPlayer);

        // Only the low byte of each handTiles[0] entry is saved, the part loadState replaces.
        for (int i = 0; i < handTiles[0].length; i++)
          dataOutputStream.writeByte(handTiles[0][i] & 0xFF);

        // 空格或带 0x0020 位的格子写为 0xFF
        for (int i = 0; i < BOARD_SIZE; i++)
          for (int j = 0; j < BOARD_SIZE; j++) {
            int cellValue = board[i][j];
            // Empty cells and cells with bit 0x0020 become 0xFF, whose low five bits are 31, so
            // loadState treats them as empty; e.g. 0x0025 is saved as 0xFF.
            if (((board[i][j] & 0x001F) == BLANK) || (((board[i][j] & 0x0020) >> 5) == 1))
              cellValue = EMPTY;
            dataOutputStream.writeShort(cellValue);
          }

        dataOutputStream.writeInt(passCount);
        dataOutputStream.writeInt(humanTurns);
        dataOutputStream.writeInt(scoreValue);
        dataOutputStream.writeInt(invalidWordCount);

        // 存档标志
        packedSettings |= 0x2000;
        // packedSettings gains bit 13 before it is written, so record 3 carries it. Record 1 is written
        // earlier in the call, and loadState checks the copy in record 1, so that copy has the bit
        // only if record 1 is saved again after this.
        dataOutputStream.writeShort(packedSettings);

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
  public static void resetScoreArrays() {
    // Drops the old arrays and allocates four-slot playerScores and pendingPoints, then zeroes scoreValue and
    // invalidWordCount for a new game.
    releaseScoreArrays();
    playerScores = new byte[4];
    pendingPoints = new byte[4];
    for (int i = 0; i < playerScores.length; i++)
      playerScores[i] = 0;
    // Also clears animating.
    clearPendingPoints();
    scoreValue = 0;
    invalidWordCount = 0;
  }

  // 按两个等级累加分数
  public static void addTierScore() {
    // Adds by level tier 1 to 6 (0, 4, 8, 16, 32, 64) and by combo tier 0 to 7, with 850 for any
    // other combo tier; e.g. tiers 3 and 2 add 8 + 25 = 33.
    switch (countTilesUsed()) {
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
    switch (countCapturedLetters()) {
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
    // Worked example: scoreValue 330, humanTurns 6, threshold 25 gives 330 / 6 = 55; aiLevels[currentPlayer]
    // 0 and 6 <= 25 / 3 = 8 gives 825; aiLevel 1 gives 8250; with invalidWordCount 0, doubling gives
    // 16500.
    if (humanTurns != 0)
      scoreValue /= humanTurns;
    // All steps use integer division, so threshold / 3 rounds down and scoreValue loses any remainder.
    if (aiLevels[currentPlayer] == 0) {
      if (humanTurns <= threshold / 3)
        scoreValue *= 15;
      else
        scoreValue *= 14;
    } else if (humanTurns <= threshold / 3)
      scoreValue *= 9;
    else
      scoreValue *= 8;
    // aiLevel 1 and 2 pick 10 and 15; any other value multiplies by 20.
    switch (aiLevel) {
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
    if (invalidWordCount > 0)
      scoreValue /= invalidWordCount;
    scoreValue *= 2;
    // The result is held to 0 through 99999 before it may replace highScore.
    if (scoreValue < 0)
      scoreValue = 0;
    if (scoreValue > 99999)
      scoreValue = 99999;
    if (highScore < scoreValue)
      highScore = scoreValue;
  }

  /**
   * Zeroes pendingPoints in place, so the array must already be allocated, as resetScoreArrays does.
   */
  public static void clearPendingPoints() {
    for (int i = 0; i < pendingPoints.length; i++)
      pendingPoints[i] = 0;
    animating = false;
  }

  /**
   * After this, clearPendingPoints, loadState and saveState need the arrays allocated again before
   * they use them.
   */
  public static void releaseScoreArrays() {
    playerScores = null;
    pendingPoints = null;
  }

  public static void loadHudImages() {
    Image[] image = null;
    short[] slotIndexes = null;
    short[][] imageRows = null;

    waitFrames = new Image[2];
    // Ten rows of group 99 tinted by effectImageStyles, with image numbers 0 and then 3 to 11; output
    // slot k follows row k.
    slotIndexes = new short[10];
    for (short i = 0; i < slotIndexes.length; i++)
      slotIndexes[i] = i;

    imageRows = new short[][] { { 0, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8),
        (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 3, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 4, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 5, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 6, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 7, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 8, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 9, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 10, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) },
        { 11, 0, (byte) ((effectImageStyles[colorIndex] & 0xFF00) >> 8), (byte) (effectImageStyles[colorIndex] & 0xFF) } };

    image = loadImages((byte) 99, new Image[slotIndexes.length], slotIndexes, imageRows, (byte) -1, null);
    // Slots 0 and 1 go to waitFrames, and slot 0 is also used as waitImage.
    waitFrames[0] = image[0];
    waitFrames[1] = image[1];

    waitImage = waitFrames[0];
    iconBottomRight = image[2];
    iconBottomLeft = image[3];
    iconTopRight = image[4];
    iconTopLeft = image[5];

    bannerLeft = image[6];
    bannerMidLeft = image[7];
    bannerMidRight = image[8];
    bannerRight = image[9];
  }

  /**
   * Clears every image loadHudImages sets, including both waitFrames slots.
   */
  public static void releaseHudImages() {
    iconBottomLeft = null;
    iconTopRight = null;
    iconTopLeft = null;
    iconBottomRight = null;

    if (waitFrames != null) {
      waitFrames[0] = null;
      waitFrames[1] = null;
      waitFrames = null;
    }
    waitImage = null;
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
    public static void drawPlayerPanel(int n, Graphics g) {
        int x = 0, y = 0, h = 0, w = 0;
        g.setClip(0, 0, 128, 160);

        switch (n) {
            case 0:
                y = 11;
                x = (22 - iconTopLeft.getWidth() >> 1);
                g.drawImage(iconTopLeft, x, y, 20);
                h = iconTopLeft.getHeight();
                w = iconTopLeft.getWidth();
                break;
            case 1:
                y = 11;
                x = (22 - iconTopRight.getWidth() >> 1) + 84;
                x += 22;
                g.drawImage(iconTopRight, x, y, 20);
                h = iconTopRight.getHeight();
                w = iconTopRight.getWidth();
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
        if (slotLetterGlyphs == null) {
            slotLetterGlyphs = new int[4];
            for (int i = 0; i < 4; i++)
                slotLetterGlyphs[i] = 0 + (getString(10 + i).charAt(0) - 65);
        }

        // draw letter
        drawTileGlyph(g, slotLetterGlyphs[n], textX, textY);

        // draw number
        drawTileGlyph(g, 32 + (n + 1), textX + 5, textY);
        // The second text line, 7 pixels lower, holds the tally.
        textY += 7;

        // draw the two-digit tally
        if (!inTutorial || !blinkOn || lessonTextIds[0] != 140) {
            // Splits the tally into tens and units: 37 gives glyphs for 3 and 7. Only values from
            // 0 to 99 fit in the two glyphs. The tally is hidden in game while blinking when
            // lessonTextIds[0] is 140.
            drawTileGlyph(g, 32 + playerScores[n] / 10, textX, textY);
            drawTileGlyph(g, 32 + playerScores[n] - playerScores[n] / 10 * 10, textX + 5, textY);
        }

        // Once any slot has reached the threshold, no turn cursor is drawn.
        if (anyReachedThreshold()) return;

        // The cursor marks the active slot. It goes below the text for the top slots and above the
        // image for the bottom slots, so it stays on screen.
        if (n == currentPlayer) {
            if (n < 2) {
                textY += 7;
            } else {
                textY = textY - (7 + turnMarkerImage.getHeight());
            }
            g.drawImage(turnMarkerImage, textX, textY, 20);
        }
    }

    /**
     * Lays out pendingPoints[slotIndex] cells, four per line. Each cell is centred on its point, so x
     * is clamped to keep half a cell inside the screen edge, or past 106 for the right-hand slots.
     * For example, 6 pending cells draw 4 on the first line and 2 on the next.
     */
    public static void drawScoreRow(Graphics g, int x, int y, int slotIndex) {


        y += 0;

        // Slot 0's row is hidden in one blinking in-game state, when lessonStep is 2 and
        // lessonTextIds[0] is 145.
        if (slotIndex == 0 && inTutorial && blinkOn & lessonStep == 2
                && lessonTextIds[0] == 145)
            return;
        if (x < pendingPointImage.getWidth() / 2)
            x = pendingPointImage.getWidth() / 2;
        if ((slotIndex == 1 || slotIndex == 3) &&
                x < 106 + pendingPointImage.getWidth() / 2) {
            x = 106 + pendingPointImage.getWidth() / 2;
        }
        byte cells = pendingPoints[slotIndex];
        int column = 0;
        int xx = x;
        y += 1;
        // four cells per line
        for (int i = 0; i < cells; ) {
            drawScoreCell(g, slotIndex, xx, y, i);
            xx += pendingPointImage.getWidth();
            if (column == 3) {
                xx = x;
                y += pendingPointImage.getHeight();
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
    public static void startScoreAnimation() {
        scoreAnimElapsed = 0;
        animating = true;
        animFrame = 2;
    }

    /**
     * Advances one frame per tick of at least 100 ms, cycling through frames 0 to 3. On each frame
     * 3, one pending cell of the active slot moves from pendingPoints to playerScores; other slots simply
     * have their pending count cleared. The animation stops when the active slot has none left.
     * scoreAnimElapsed is zeroed rather than reduced by 100, so any surplus time is dropped.
     */
    public static void updateScoreAnimation(long elapsedMillis) {
        scoreAnimElapsed += elapsedMillis;
        if (scoreAnimElapsed < 100)
            return;

        animFrame = ((animFrame + 1) % 4);

        if (animFrame == 3) {
            int i;
            for (i = 0; i < playerCount; ++i) {
                if (i == currentPlayer) {
                    if (pendingPoints[i] > 0) {
                        playerScores[i]++;
                        pendingPoints[i]--;
                    }

                    // Also clamps a negative pending count to zero, which ends the animation.
                    if (pendingPoints[i] <= 0) {
                        pendingPoints[i] = 0;
                        animating = false;
                    }
                } else {
                    pendingPoints[i] = 0;
                }
            }
        }

        scoreAnimElapsed = 0;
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
                    g.drawImage(pendingPointImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 2:
                    if (slotIndex == currentPlayer) {
                        if (cellIndex == pendingPoints[slotIndex] - 1)
                            g.drawImage(pendingPointHighlight, x, y, Graphics.HCENTER | Graphics.VCENTER);
                        else
                            g.drawImage(pendingPointImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    return;
                case 3:
                    if (slotIndex == currentPlayer)
                        g.drawImage(pendingPointImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                default:
                    return;
            }
        }
        g.drawImage(pendingPointImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws each of the first playerCount slots. While blinking with appState 9, slots whose tally
     * has reached threshold are left out; in game with lessonTextIds[0] at 121, nothing is drawn at
     * all.
     */
    public static void drawPlayerPanels(Graphics g) {
        if (inTutorial && blinkOn && lessonTextIds[0] == 121)
            return;
        for (int i = 0; i < playerCount; ++i) {
            if (!blinkOn || appState != 9 || playerScores[i] < threshold)
                drawPlayerPanel(i, g);
        }
    }

    /**
     * Counts the letters a move uses. If aiLevels[currentPlayer] is nonzero, it counts rack
     * positions set in forwardSlotMask or backwardSlotMask. Otherwise it counts rack entries fillWord has
     * set to 0xFF, minus one. For example, 2 used entries give 1.
     */
    public static int countTilesUsed() {
        int markCount = 0;

        for (int index = 0; index < handTiles[0].length; ++index)
        {
            if (aiLevels[currentPlayer] != 0)
            {
                boolean usedForward = (forwardSlotMask & (1 << index)) == (1 << index);
                boolean usedBackward = (backwardSlotMask & (1 << index)) == (1 << index);

                if (usedForward == true || usedBackward == true)
                {
                    markCount++;
                }
            }
            else if ((byte)(handTiles[0][index] & 0xFF) == -1)
            {
                markCount++;
            }
        }

        if (aiLevels[currentPlayer] == 0)
        {
            markCount--;
        }

        return markCount;
    }

    /**
     * Base score is countTilesUsed plus countCapturedLetters. Then each blank cell in the word's span
     * that is matchable or an anchor adds 1. The span runs down from curRow/curCol when searchDir
     * is 0 and across when it is 1. If any blank in the span is an anchor, pending cells weighted
     * by activePendingWeight (active slot) and firstPlayerPendingWeight (slot 0) are added and the method returns at once.
     */
    public static int scoreMove() {
        int score = 0;

        score += countTilesUsed() + countCapturedLetters();
        switch (searchDir) {
            case 0:
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow + i][curCol] & 0x001F) == BLANK
                            && (isBonusCell((byte) (curRow + i), (byte) curCol)
                            || isAnchorCell((byte) (curRow + i), (byte) curCol))) {
                        score += 1;
                    }
                }
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow + i][curCol] & 0x001F) == BLANK
                            && isAnchorCell((byte) (curRow + i), (byte) curCol)) {
                        return score + pendingPoints[currentPlayer] * activePendingWeight
                                + pendingPoints[0] * firstPlayerPendingWeight;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow][curCol + i] & 0x001F) == BLANK
                            && (isBonusCell((byte) curRow, (byte) (curCol + i))
                            || isAnchorCell((byte) curRow, (byte) (curCol + i)))) {
                        score += 1;
                    }
                }
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow][curCol + i] & 0x001F) == BLANK
                            && isAnchorCell((byte) curRow, (byte) (curCol + i))) {
                        return score + pendingPoints[currentPlayer] * activePendingWeight
                                + pendingPoints[0] * firstPlayerPendingWeight;
                    }
                }
                break;
        }
        return score;
    }

    /**
     * With aiLevels[currentPlayer] nonzero, it counts filled cells in the word's span that belong to
     * another slot. For each blank cell in the span, it also counts other-owned filled cells along
     * the crossing line in both directions, until a blank or the edge. Otherwise it scans the
     * whole board for unmarked cells owned by another slot that have the 0x0400 flag set.
     */
    public static int countCapturedLetters() {
        int count = 0;

        if (aiLevels[currentPlayer] != 0) {
            switch (searchDir) {
                case 0:
                    for (int y = curRow; y < curRow + wordLength; y++) {
                        if ((board[y][curCol] & 0x001F) != BLANK) {
                            int owner = (board[y][curCol] & 0xC0) >> 6;
                            if (owner != currentPlayer)
                                count++;
                        } else {
                            for (int x = curCol - 1; x >= 0; x--) {
                                if ((board[y][x] & 0x001F) == BLANK)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != currentPlayer)
                                    count++;
                            }
                            for (int x = curCol + 1; x < BOARD_SIZE; x++) {
                                if ((board[y][x] & 0x001F) == BLANK)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != currentPlayer)
                                    count++;
                            }
                        }
                    }

                    break;

                default:

                    for (int x = curCol; x < curCol + wordLength; x++) {
                        if ((board[curRow][x] & 0x001F) != BLANK) {
                            int owner = (board[curRow][x] & 0xC0) >> 6;
                            if (owner != currentPlayer)
                                count++;
                        } else {
                            for (int y = curRow - 1; y >= 0; y--) {
                                if ((board[y][x] & 0x001F) == BLANK)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != currentPlayer)
                                    count++;
                            }
                            for (int y = curRow + 1; y < BOARD_SIZE; y++) {
                                if ((board[y][x] & 0x001F) == BLANK)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != currentPlayer)
                                    count++;
                            }
                        }
                    }
                    break;

            }

        } else {
            for (int y = 0; y < BOARD_SIZE; y++)
                for (int x = 0; x < BOARD_SIZE; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if (mark != 1) {
                        int owner = (board[y][x] & 0xC0) >> 6;
                        if (owner != currentPlayer) {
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
     * Does nothing while a saved game exists. Otherwise it replaces aiLevels with four zeroed
     * entries. A one-slot game is raised to two slots, and the second slot takes aiLevel. Bit 0 of
     * packedSettings is cleared only when aiLevel is 1 and isAgainstComputer holds; in every other case it
     * is set.
     */
    public static void setupPlayers() {
        if (gameRestored == true) {
            return;
        }

        releasePlayerKinds();

        aiLevels = new byte[4];

        for (int i = 0; i < playerCount; i = ((byte) i)) {
            aiLevels[i] = 0;

            i++;
        }

        if (playerCount == 1) {
            playerCount++;
            aiLevels[1] = aiLevel;
        }

        if (aiLevel == 1 && isAgainstComputer() == true) {
            packedSettings = (short) (packedSettings & ~(1));
        } else
            packedSettings = (short) (packedSettings | 1);

    }

    public static void releasePlayerKinds()
    {
        aiLevels = null;
    }

    /**
     * The -1 sentinels mean evaluateMove stores only scores above -1, and placeWord treats
     * altRoll == -1 as having no alternative.
     */
    public static void resetCandidates() {
        bestRow = -1;
        bestCol = -1;
        bestDir = -1;
        bestMoveScore = -1;
        bestWord = null;

        altRow = -1;
        altCol = -1;
        altDir = -1;
        altRoll = -1;
        altWord = null;
        moveDone = false;
    }


    /**
     * Loads the search weights for difficulty 1, 2 or 3. Any other value returns with every weight
     * unchanged. minOpeningCandidates becomes the number of candidates placeWord needs when the centre is
     * empty; minCandidates is the number it needs otherwise.
     */
    public static void setDifficulty(int difficulty) {
        int code = 0;
        if (difficulty == 1) {
            letterWeight = 5;
            scoreWeight = -1;
            openNeighborPenalty = 7;
            altChance = 19;
            passChance = 17;
            activePendingWeight = 0;
            firstPlayerPendingWeight = 0;
            maxMoveLetters = 3;
            minCandidates = 9;
            code = 5;
        } else if (difficulty == 2) {
            letterWeight = 5;
            scoreWeight = 2;
            openNeighborPenalty = 3;
            altChance = 11;
            passChance = 6;
            activePendingWeight = 1;
            firstPlayerPendingWeight = 0;
            maxMoveLetters = 4;
            minCandidates = 5;
            code = 3;
        } else {
            if (difficulty != 3)
                return;

            letterWeight = 0;
            scoreWeight = 7;
            openNeighborPenalty = -2;
            altChance = 2;
            passChance = 0;
            activePendingWeight = 1;
            firstPlayerPendingWeight = 1;
            maxMoveLetters = 5;
            minCandidates = 3;
            code = 1;
        }

        minOpeningCandidates = code;
    }

    /**
     * Rates the candidate held in curRow, curCol, searchDir and wordBuffer. Only moves using at
     * most maxMoveLetters letters count. Difficulty 2 with 2 letters, scoreMove 6 and 1 open neighbour
     * gives 5*2 + 2*6 - 3*1 = 19. Note that scoreMove calls countTilesUsed and countCapturedLetters
     * again, and collected counts every qualifying candidate.
     */
    public static int evaluateMove() {
        int score = 0;

        int tilesUsed = countTilesUsed();
        if (tilesUsed <= maxMoveLetters) {
            candidateCount++;

            score = letterWeight * tilesUsed + scoreWeight * scoreMove()
                    - openNeighborPenalty * countCapturedLetters();

            if (score > bestMoveScore) {
                bestMoveScore = score;

                bestRow = curRow;
                bestCol = curCol;

                bestDir = searchDir;

                bestWord = new String(wordBuffer, 0, wordLength);

            }

            // a random candidate, kept as an alternative to the best one
            int roll;
            // The sign of one draw decides whether a second draw is used as it is or negated, so
            // roll can take any int value.
            if (random.nextInt() > 0)
                roll = random.nextInt();
            else roll = -random.nextInt();
            if (roll > altRoll) {
                altRoll = roll;

                altRow = curRow;
                altCol = curCol;

                altDir = searchDir;

                altWord = new String(wordBuffer, 0, wordLength);

            }
        }
        return score;
    }

    /**
     * Gives up, by clearing bestWord, when too few candidates were collected: at least minOpeningCandidates
     * are needed on an empty centre, and minCandidates otherwise. A roll from 0 to 100 below
     * altChance swaps in the alternative; at difficulty 1 that is 19 rolls in 101.
     */
    public static void placeWord() {
        if ((board[3][3] & 0x001F) == BLANK) {
            if (minOpeningCandidates > candidateCount)
                bestWord = null;
        } else if (minCandidates > candidateCount)
            bestWord = null;

        if (bestWord == null)
            return;

        int roll = 0 + (random.nextInt() & 0x7FFFFFFF) % 101;
        if (roll < altChance && altRoll != -1) {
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
            if ((board[3][3] & 0x001F) == BLANK) {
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
            if ((board[row][col] & 0x001F) == BLANK) {
                byte letter = findCharIndex(bestWord.charAt(ndx));
                board[row][col] = (short) (((board[row][col] & 0xFF00)) +
                        ((currentPlayer << 6) + letter + 32));

                // the used letter leaves the rack
                for (int i = 0; i < 6; i++) {
                    // Only the first matching rack entry is used up, so a repeated letter consumes
                    // a separate entry for each use.
                    if (letter == (byte) (handTiles[0][i] & 0xff)) {
                        handTiles[0][i] = (short) ((handTiles[0][i] & 0xFF00) | EMPTY);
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
     * Validates the letters placed this turn. moveResult ends as 5 when there are no active pieces, 2
     * when a word is not in the dictionary, 0 on success, and 1 for any other failure. checkShape
     * has to run before findStart because it sets bestDir, which findStart reads.
     */
    public static boolean checkPlayerMove() {
        moveResult = 1;
        if (hasActivePieces() == false) {
            moveResult = 5;
            return false;
        }

        if (checkShape() == false)
            return false;

        findStart();
        // the centre cell has to be filled
        if ((board[3][3] & 0x001F) == BLANK)
            return false;

        if (isPlacementValid() == false)
            return false;
        if (checkWords() == false) {
            moveResult = 2;
            return false;
        }
        moveResult = 0;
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
            for (int y = 0; y < BOARD_SIZE; y++)
                for (int x = 0; x < BOARD_SIZE; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if ((mark == 1) && ((board[y][x] & 0x001F) != BLANK)) {
                        for (int row = y; row >= 0; --row) {
                            if ((board[row][x] & 0x001F) == BLANK)
                                break;

                            if ((board[row][x] & 0x001F) != BLANK) {
                                bestRow = row;
                                bestCol = x;
                            }
                        }
                    }
                }
        } else {
            for (int y = 0; y < BOARD_SIZE; y++)
                for (int x = 0; x < BOARD_SIZE; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if ((mark == 1) && ((board[y][x] & 0x001F) != BLANK)) {
                        for (int col = x; col >= 0; --col) {
                            if ((board[y][col] & 0x001F) == BLANK)
                                break;

                            if ((board[y][col] & 0x001F) != BLANK) {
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
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int col = 0; col < BOARD_SIZE; col++) {
                // Check if cell is marked
                int mark = (board[row][col] & 0x0020) >> 5;
                if ((mark == 1) && ((board[row][col] & 0x001F) != BLANK)) {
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
                                    if ((board[row][k] & 0x001F) == BLANK)
                                        return false;  // Internal gap
                                }
                            }
                            prevCol = col;
                        } else if (prevCol == col) {
                            vertical = true;
                            // Check for gaps in between
                            if (row - prevRow > 1) {
                                for (int k = prevRow + 1; k < row; k++) {
                                    if ((board[k][col] & 0x001F) == BLANK)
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
                                if ((board[row][k] & 0x001F) == BLANK)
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
                                if ((board[k][col] & 0x001F) == BLANK)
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
            if (prevRow - 1 >= 0 && (board[prevRow - 1][prevCol] & 0x001F) != BLANK) {
                vertical = true;
            } else if (prevRow + 1 < BOARD_SIZE && (board[prevRow + 1][prevCol] & 0x001F) != BLANK) {
                vertical = true;
            } else if ((prevCol - 1 >= 0 && (board[prevRow][prevCol - 1] & 0x001F) != BLANK) ||
                    (prevCol + 1 < BOARD_SIZE && (board[prevRow][prevCol + 1] & 0x001F) != BLANK)) {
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
     * lookUpWord, and only a decodeStatus of 1 passes. After one run passes, the rest of that row
     * or column is skipped. wordLength keeps its last value.
     */
    public static boolean checkWords() {
        // Check horizontal words
        for (int row = 0; row < BOARD_SIZE; row++) {
            wordLength = 0;
            boolean hasMark = false;

            for (int col = 0; col < BOARD_SIZE; col++) {
                if ((board[row][col] & 0x001F) != BLANK) {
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
                if ((board[row][col] & 0x001F) == BLANK || col == MAX_BOARD_POS) {
                    if (wordLength > 1 && hasMark) {
                        lookUpWord(wordBuffer, wordLength);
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
        for (int col = 0; col < BOARD_SIZE; col++) {
            wordLength = 0;
            boolean hasMark = false;

            for (int row = 0; row < BOARD_SIZE; row++) {
                if ((board[row][col] & 0x001F) != BLANK) {
                    // Mark bit lookup
                    int mark = (board[row][col] & 0x0020) >> 5;
                    if (mark == 1) {
                        hasMark = true;
                    }
                    wordBuffer[wordLength] = (byte) alphabet[board[row][col] & 0x001F];
                    wordLength++;
                }
                // A blank cell or the end of the column closes the current word
                if ((board[row][col] & 0x001F) == BLANK || row == MAX_BOARD_POS) {
                    if (wordLength > 1 && hasMark) {
                        lookUpWord(wordBuffer, wordLength);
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
                if (((board[i][j] & 32) >> 5) == 1 && !((board[i][j] & 31) == BLANK)) {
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
            boolean touchesExisting = false;
            boolean passedBlank = false;
            for (int i = bestRow; i < BOARD_SIZE; i++) {
                if ((((board[i][bestCol] & 32) >> 5) == 1) && !((board[i][bestCol] & 31) == BLANK)) {
                    // Each neighbour test checks the bounds first, so the short-circuit keeps
                    // indexes in 0..6.
                    if (((i - 1 >= 0) && (((board[i - 1][bestCol] & 32) >> 5) != 1) && !((board[i - 1][bestCol] & 31) == BLANK))
                            || ((bestCol - 1 >= 0) && (((board[i][bestCol - 1] & 32) >> 5) != 1) && !((board[i][bestCol - 1] & 31) == BLANK))
                            || ((i + 1 < BOARD_SIZE) && (((board[i + 1][bestCol] & 32) >> 5) != 1) && !((board[i + 1][bestCol] & 31) == BLANK))
                            || ((bestCol + 1 < BOARD_SIZE) && (((board[i][bestCol + 1] & 32) >> 5) != 1) && !((board[i][bestCol + 1] & 31) == BLANK))) {
                        touchesExisting = true;
                    }
                }
                if ((board[i][bestCol] & 31) == BLANK) {
                    passedBlank = true;
                }
                // Example: bestDir 0, bestRow 2; cells 2 and 3 flagged, 4 empty, 5 flagged returns
                // false at i = 5.
                if ((((board[i][bestCol] & 32) >> 5) == 1) && !((board[i][bestCol] & 31) == BLANK) && passedBlank) {
                    return false;
                }
            }
            // With the centre flagged, adjacency is not required; otherwise the line must touch an
            // existing unflagged tile.
            if (((board[3][3] & 32) >> 5) == 1) {
                return true;
            } else if (!touchesExisting) {
                return false;
            }
        } else {
            boolean touchesExisting = false;
            boolean passedBlank = false;
            for (int j = bestCol; j < BOARD_SIZE; j++) {
                if (!((board[bestRow][j] & 31) == BLANK)) {
                    if ((board[bestRow][j] & 32) >> 5 == 1) {
                        if (((bestRow - 1 >= 0) && (((board[bestRow - 1][j] & 32) >> 5) != 1) && !((board[bestRow - 1][j] & 31) == BLANK))
                                || ((j - 1 >= 0) && (((board[bestRow][j - 1] & 32) >> 5) != 1) && !((board[bestRow][j - 1] & 31) == BLANK))
                                || ((bestRow + 1 < BOARD_SIZE) && (((board[bestRow + 1][j] & 32) >> 5) != 1) && !((board[bestRow + 1][j] & 31) == BLANK))
                                || ((j + 1 < BOARD_SIZE) && (((board[bestRow][j + 1] & 32) >> 5) != 1) && !((board[bestRow][j + 1] & 31) == BLANK))) {
                            touchesExisting = true;
                        }
                    }
                }
                if ((board[bestRow][j] & 31) == BLANK) {
                    passedBlank = true;
                }
                if ((((board[bestRow][j] & 32) >> 5) == 1) && !((board[bestRow][j] & 31) == BLANK) && passedBlank) {
                    return false;
                }
            }
            if (((board[3][3] & 32) >> 5) == 1) {
                return true;
            } else if (!touchesExisting) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dialog 9 reloads state and starts the panel-growing transition at x 64 and height 5. Every
     * other case first renders the current screen into a 127×159 offscreen sceneSnapshot, which is
     * then wiped in from the corner. Both paths set elapsedMs to -1 so that the first update only
     * starts the clock.
     */
    public static void startTransition() {
        if (appState == 9) {
            requestStop();
            transitionX = 64;
            transitionY = 5;
            try {
                if (transitionImage == null) {
                    // A load failure is ignored here; drawTransition returns early while transitionImage
                    // is null.
                    transitionImage = Image.createImage("/g");
                }
            } catch (Exception e) {
            }
            elapsedMs = -1;
            transitionRunning = true;
        } else {
            // Snapshot of the scene drawn once; drawTransition only blits it inside a moving clip.
            sceneSnapshot = Image.createImage(127, 159);
            Graphics g = sceneSnapshot.getGraphics();
            setIconSet(7);
            animateTick();
            paintScene(g);
            drawPlayerPanels(g);
            drawBoard(g);
            animateTick();
            try {
                if (transitionImage == null) {
                    transitionImage = Image.createImage("/g");
                }
            } catch (Exception e) {
                stopTransition();
                setupScreen();
                return;
            }
            animateTick();
            // Starting at 128,160 puts the wipe corner at the bottom-right screen corner, so the
            // clip starts empty.
            transitionX = 128;
            transitionY = 160;
            elapsedMs = -1;
            transitionRunning = true;
        }
    }

    /**
     * Advances the transition by delta milliseconds. The first call after startTransition only zeroes
     * elapsedMs, so a long delta spent in setup is not counted.
     */
    public static final void updateTransition(long delta) {
        if (!transitionRunning) {
            return;
        }
        if (elapsedMs == -1) {
            elapsedMs = 0;
            return;
        } else {
            elapsedMs += delta;
        }
        if (appState == 9) {
            // The cast applies to elapsedMs before the multiply. Example: 469 ms gives 469*160/500
            // = 150, which ends the transition, so it lasts about 469 ms.
            transitionY = (int) elapsedMs * 160 / 500;
            if (transitionY >= 150) {
                stopTransition();
                transitionY = 150;
                return;
            }
        } else {
            // transitionX falls linearly from 128 at 0 ms to 0 at 1000 ms and keeps going
            // negative, while transitionY follows it scaled to 160. Example: 500 ms gives 64 and 80.
            transitionX = (int) (128 - (elapsedMs * 128) / 1000);
            transitionY = 160 * transitionX / 128;
            // Ends only after the image has moved past the left edge by half its width. Example: a
            // 40-pixel-wide image needs transitionX below -20, which first happens at 1164 ms.
            if ((transitionX < -transitionImage.getWidth() / 2) && (transitionY <= 0)) {
                setupScreen();
                stopTransition();
            }
        }
    }

    public static final void drawTransition(Graphics g) {
        // Limits all drawing to the 128×160 screen before any early return.
        g.setClip(0, 0, 128, 160);
        if (transitionImage == null) {
            return;
        }
        if (appState == 9) {
            // The panel grows with transitionY; the image is then drawn at its lower edge.
            drawPanel(g, 5, 5, 118, transitionY);
            // When the image would pass the bottom of the screen, the clip height is cut to the
            // rows left below transitionY - 6.
            if (transitionY - 6 < 160 - transitionImage.getHeight()) {
                // The clip is half the image wide, starting where the image starts, so only its
                // left half shows.
                g.setClip(transitionX - transitionImage.getWidth() / 4,
                        transitionY - 6,
                        transitionImage.getWidth() / 2,
                        transitionImage.getHeight());
            } else {
                g.setClip(transitionX - transitionImage.getWidth() / 4,
                        transitionY - 6,
                        transitionImage.getWidth() / 2,
                        160 - transitionY - (-6));
            }
            g.drawImage(transitionImage,
                    transitionX - transitionImage.getWidth() / 4,
                    transitionY - 6, Graphics.TOP | Graphics.LEFT);
        } else {
            // The clip runs from the corner (transitionX,transitionY) to the bottom-right of the screen,
            // so the snapshot grows from nothing at 128,160 to the full screen at 0,0; once either
            // value is negative the whole snapshot shows.
            if ((transitionX >= 0) && (transitionY >= 0)) {
                g.setClip(transitionX, transitionY,
                        128 - transitionX, 160 - transitionY);
            } else {
                g.setClip(0, 0, 128, 160);
            }
            g.drawImage(sceneSnapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Skips the overlay while its anchor point, 3 pixels right and 8 below the corner, is
            // still at or past the screen edge.
            if (transitionX - (-3) >= 128) {
                return;
            }
            if (transitionY - (-8) >= 160) {
                return;
            }
            // The clip covers the half-width to the left of the bottom-right anchor, so only the
            // right half of transitionImage shows.
            g.setClip(transitionX - transitionImage.getWidth() / 2 - (-3),
                    transitionY - transitionImage.getHeight() - (-8),
                    transitionImage.getWidth() / 2,
                    transitionImage.getHeight());
            g.drawImage(transitionImage,
                    transitionX - (-3),
                    transitionY - (-8), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static final void stopTransition() {
        sceneSnapshot = null;
        transitionRunning = false;
    }

    /**
     * Sets marker bits for the current turnState and moves to the following state. Any other
     * turnState value leaves the state unchanged, but the final pass still runs.
     */
    public static void advanceStage() {
        switch (turnState) {
            case 3: {
                for (int i = 0; i < board.length; i++) {
                    for (int j = 0; j < board[i].length; j++) {
                        if (!((board[i][j] & 31) == BLANK)) {
                            // Every non-empty cell gets both bit 14 and bit 10; empty cells are
                            // never marked.
                            board[i][j] |= 16384;
                            board[i][j] |= 1024;
                        }
                    }
                }
                turnState = 4;
            }
            break;
            case 11: {
                startScoreAnimation();
                turnState = 12;
            }
            break;
            case 9: {
                for (byte i = 0; i < board.length; i++) {
                    for (byte j = 0; j < board[i].length; j++) {
                        if (!((board[i][j] & 31) == BLANK)) {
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
                turnState = 4;
            }
            break;
            case 7: {
                // The cell at bestRow,bestCol is marked before markLine, because markLine only
                // sets bit 10.
                board[bestRow][bestCol] |= 16384;
                board[bestRow][bestCol] |= 1024;
                markLine(wordLength);
                turnState = 2;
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
                            j >= 0 && !((board[i][j] & 31) == BLANK);
                            j--) {
                        board[i][j] |= 1024;
                    }
                    for (int j = bestCol + 1;
                            j < BOARD_SIZE && !((board[i][j] & 31) == BLANK);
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
                            i >= 0 && !((board[i][j] & 31) == BLANK);
                            i--) {
                        board[i][j] |= 1024;
                    }
                    for (int i = bestRow + 1;
                            i < BOARD_SIZE && !((board[i][j] & 31) == BLANK);
                            i++) {
                        board[i][j] |= 1024;
                    }
                }
            }
        }
    }

    /**
     * Builds tileColors from palette columns chosen by colorIndex. Rows 31–46 become styles 0–3, and
     * rows 27, 28, 30, 29 in that order become style 4. The board is rebuilt only when there is no
     * saved game, so a restored board is kept.
     */
    public static void loadPalette() {
        tileColors[0] = colorThemes[31][colorIndex];
        tileColors[1] = colorThemes[32][colorIndex];
        tileColors[2] = colorThemes[33][colorIndex];
        tileColors[3] = colorThemes[34][colorIndex];

        tileColors[4] = colorThemes[35][colorIndex];
        tileColors[5] = colorThemes[36][colorIndex];
        tileColors[6] = colorThemes[37][colorIndex];
        tileColors[7] = colorThemes[38][colorIndex];

        tileColors[8] = colorThemes[39][colorIndex];
        tileColors[9] = colorThemes[40][colorIndex];
        tileColors[10] = colorThemes[41][colorIndex];
        tileColors[11] = colorThemes[42][colorIndex];

        tileColors[12] = colorThemes[43][colorIndex];
        tileColors[13] = colorThemes[44][colorIndex];
        tileColors[14] = colorThemes[45][colorIndex];
        tileColors[15] = colorThemes[46][colorIndex];

        tileColors[16] = colorThemes[27][colorIndex];
        tileColors[17] = colorThemes[28][colorIndex];
        tileColors[18] = colorThemes[30][colorIndex];
        tileColors[19] = colorThemes[29][colorIndex];
        if (gameRestored) {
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
        handTiles = new short[2][BOARD_SIZE];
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
        if (handTiles != null) {
            handTiles[0] = null;
            handTiles[1] = null;
        }
        handTiles = null;
    }

    public static final void clearBoard() {
        for (int i = 0;
                i < board.length;
                i++) {
            for (int j = 0;
                    j < board[i].length;
                    j++) {
                // Every cell gets glyph 31, the value all emptiness tests look for.
                board[i][j] = EMPTY;
            }
        }
    }

    public static final void clearSlots() {
        for (int i = 0;
                i < handTiles[0].length;
                i++) {
            // (short)0xFF00 keeps the high byte and the low byte becomes 0xFF, which drawHand
            // reads as glyph -1 through the byte cast.
            handTiles[0][i] = (short) ((handTiles[0][i] & (short) 0xFF00) | EMPTY);
            handTiles[1][i] = EMPTY;
            // Clears bits 9 and 8, then clears bits 10–12 and sets them to 0, leaving only bits
            // 13–15 from before.
            handTiles[0][i] &= ~(0x200);
            handTiles[0][i] &= ~(0x100);
            handTiles[0][i] = (short) ((handTiles[0][i] & (~(7 << 10))) + (0 << 10));
        }
    }

    public static void releaseTileFont() {
        tileFontImage = null;
    }

    /**
     * If loading fails, tileFontImage stays null and drawTileGlyph then draws nothing.
     */
    public static void loadTileFont() {
        try {
            tileFontImage = Image.createImage("/f");
        } catch (Exception e) {
        }
    }

    /**
     * When inTutorial and blinkOn, action code 119 hides the frame, highlights, cursor and grid, and
     * 118 hides the slot row, so these parts flash on alternate frames. Cells are always drawn.
     * Codes 120 and 135, or anyReachedThreshold, stop before paintTimer.
     */
    public static void drawBoard(Graphics g) {
        if (!inTutorial || !blinkOn || (lessonTextIds[0] != (119))) {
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
        if (!inTutorial || !blinkOn || (lessonTextIds[0] != (118))) {
            drawHand(g);
        }
        drawCells(g);
        if (inTutorial && blinkOn) {
            switch (lessonTextIds[0]) {
                case 120:
                case 135:
                    return;
            }
        }
        if (anyReachedThreshold()) {
            return;
        }
        if (goalShown || inTutorial) {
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
                if (isBonusCell(x, y)) {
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
        drawTileGlyph(g, 42, 62, 58);
    }

    public static void drawHand(Graphics g) {
        for (int x = 0; x <= (BOARD_SIZE - 1); x++) {
            // By precedence the level test is grouped, so this reads: inTutorial, and level 2 with
            // action 117 or 130 or one of the listed levels, and this is the selected slot.
            if (inTutorial && ((lessonStep == (2)) && ((lessonTextIds[0] == (117)) || (lessonTextIds[0] == (130))) || (lessonStep == (15)) || (lessonStep == (17)) || (lessonStep == (19)) || (lessonStep == (26)) || (lessonStep == (27)) || (lessonStep == (28)) || (lessonStep == (29)) || (lessonStep == (30))) && (x == lessonTargetSlot)) {
                drawCell(g, 4, (byte) (handTiles[0][x] & (short) 0x00FF), 22 + x * 12, 119);
            } else {
                // Slots always use style 4, and the glyph byte is the slot's low byte, where 0xFF
                // becomes -1.
                drawTile(g, 4, (byte) (handTiles[0][x] & (short) 0x00FF), 22 + x * 12, 119);
                if (x == (BOARD_SIZE - 1)) {
                    g.setColor(colorThemes[12][colorIndex]);
                    // The seventh slot is always overpainted in the board background colour,
                    // whatever it holds.
                    g.fillRect(22 + x * 12 + 1, 120, 9, 9);
                } else if ((byte) (handTiles[0][x] & (short) 0x00FF) == -1) {
                    g.setColor(colorThemes[26][colorIndex]); // empty slot
                    g.fillRect(22 + x * 12 + 1, 120, 9, 9);
                }
            }
        }
    }

    /**
     * Draws each non-empty cell with style 4 when bit 5 is set, otherwise with bits 6–7. Example:
     * 0x45 has bit 5 clear, style 1 and glyph 5, so it uses tileColors[4..7].
     */
    public static void drawCells(Graphics g) {
        for (byte x = 0; x < board.length; x++) {
            for (byte y = 0; y < board[x].length; y++) {
                if (!((board[x][y] & 31) == BLANK)) {
                    byte glyph = (byte) (board[x][y] & 31);
                    drawTile(g,
                            (((board[x][y] & 32) >> 5) == 1) ? 4
                                    : (board[x][y] & (3 << 6)) >> 6,
                            glyph,
                            22 + x * 12,
                            19 + y * 12);
                }
            }
        }
    }

    /**
     * Draws a 12-pixel bevelled tile with its top-left at x,y, using four consecutive colours from
     * tileColors starting at style*4: the interior fill, the top and left edges, the inner bottom
     * and right, and the outer right edge with corner pixels. The black shadow is drawn last.
     */
    public static void drawTile(Graphics g, int style, byte glyph, int x, int y) {
        int i = style * 4;
        g.setColor(tileColors[i++]);
        g.fillRect(x + 1, y + 1, 9, 9);
        g.setColor(tileColors[i++]);
        g.drawLine(x + 1,
                y, x + 12 - 3, y);
        g.drawLine(x, y + 1,
                x, y + 12 - 3);
        g.setColor(tileColors[i++]);
        g.drawLine(x + 1,
                y + 12 - 2, x + 12 - 3, y + 12 - 2);
        g.drawLine(x + 12 - 2,
                y + 1,
                x + 12 - 2,
                y + 12 - 3);
        g.setColor(tileColors[i]);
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
            drawTileGlyph(g, glyph,
                    x + 6 - 2 - 1, y + 6 - 3 - 1);
        }
    }

    /**
     * Shows one 5×7 glyph by clipping to its box and shifting the font strip left. Ids 0–21 use
     * the first row; larger ids use the second row starting from 22. Example: id 25 draws at x-15,
     * y-7.
     */
    public static void drawTileGlyph(Graphics g, int id, int x, int y) {
        if (tileFontImage == null) {
            return;
        }
        g.setClip(x, y, 5, 7);
        if (id <= 21) { // glyphs past 21 are on the second row of the font image
            g.drawImage(tileFontImage, x - id * 5, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(tileFontImage, x - (id - 21 - 1) * 5, y - 7, Graphics.TOP | Graphics.LEFT);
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
    public static final boolean isBonusCell(byte first, byte second)
    {
        if (first == 0 || first == 6) return false;
        if (second == 0 || second == 6) return false;
        int sum = first + second;
        if (sum == 3) return true;
        if (first - second == 3) return true;
        if (second - first == 3) return true;
        return sum == 9;
    }

    public static void centreCursor()
    {
        cursorMode   = 0;
        boardCursorCol  = 3;
        boardCursorRow = 3;
    }

    /**
     * Cells are 12 pixels on a side, with the grid origin at (22, 19). The arrow y of row*12 + 26
     * is the cell's vertical centre plus one pixel, and the arrows are anchored just outside the
     * cell's left and right edges.
     */
    public static void drawCursor(Graphics g, int col, int row)
    {
        switch(cursorMode)
        {
            case 0:
                if(selectionFrameImage != null)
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
                cursorMode = 1;
                break;
            case 3:
                if(arrowDown != null)
                    g.drawImage(arrowDown, col * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.RIGHT);
                if(arrowRight != null)
                    g.drawImage(arrowRight, (col + 1) * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.LEFT);
                cursorMode = 1;
                break;
        }
    }

    public static void drawSelectionFrame(Graphics g, int frameX, int frameY)
    {
        // top-left corner
        g.setClip(frameX - 1, frameY - 1, 6, 6);
        // Each clip keeps only a 6x6 corner of selectionFrameImage. Anchoring the image at each corner in turn
        // builds a frame around a 12-pixel cell from one image, sitting one pixel outside the cell
        // at the top and left.
        g.drawImage(selectionFrameImage, frameX - 1, frameY - 1, Graphics.TOP | Graphics.LEFT);

        // bottom-left corner
        g.setClip(frameX - 1, frameY + 6, 6, 6);
        g.drawImage(selectionFrameImage, frameX - 1, frameY + 12, Graphics.BOTTOM | Graphics.LEFT);

        // top-right corner
        g.setClip(frameX + 6, frameY - 1, 6, 6);
        g.drawImage(selectionFrameImage, frameX + 12, frameY - 1, Graphics.TOP | Graphics.RIGHT);

        // bottom-right corner
        g.setClip(frameX + 6, frameY + 6, 6, 6);
        g.drawImage(selectionFrameImage, frameX + 12, frameY + 12, Graphics.BOTTOM | Graphics.RIGHT);

        // Restores the full-screen clip so later drawing is not confined to the last corner.
        g.setClip(0, 0, 128, 160);
    }

    public static void drawHandSlot(Graphics g, int slot)
    {
        // The hand row sits at y 119, with the same x spacing as the board. The frame only appears
        // while a selection is active.
        if(selectionFrameImage != null && cursorMode != 0)
            drawSelectionFrame(g, slot * 12 + 22, 119);
    }

    public static void resetBoardCursor()
    {
        boardCursorRow = 3;
        boardCursorCol = 3;
        handSlot  = 0;
        pendingTile = -1;
        cursorMode = 0;
        if(!gameRestored)
            currentPlayer = 0;
    }

    public static void paintCursors(Graphics g)
    {
        // No cursor is drawn while the current item's info byte is set or another state is
        // pending.
        if(aiLevels[currentPlayer] != 0) return;
        if(turnState != 0) return;
        drawCursor(g, boardCursorCol, boardCursorRow);
        drawHandSlot(g, handSlot);
    }

    public static void moveCursorRight()
    {
        // With nothing selected, down moves the first index and wraps 6 to 0. With a selection, it
        // instead offers the next hand tile in the selected cell.
        if(cursorMode == 0)
            boardCursorCol = (boardCursorCol == MAX_BOARD_POS) ? 0 : boardCursorCol + 1;
        else if(isHandEmpty())
            return;
        else
        {
            // Steps forward past empty slots, wrapping 7 to 0. The loop also stops at slot 6
            // whether it is empty or not, so it always ends.
            do
            {
                handSlot++;
                if(handSlot == 7)
                    handSlot = 0;
            }
            while((byte)(handTiles[0][handSlot] & 255) == -1 && handSlot != 6);
            // Replaces the low byte of the cell with the offered tile value plus the
            // placed-this-turn bit 32 and currentPlayer shifted by 6, leaving the high byte alone.
            board[boardCursorCol][boardCursorRow] = (short)((board[boardCursorCol][boardCursorRow] & 0xFF00) + ((currentPlayer << 6) + (byte)(handTiles[0][handSlot] & 255) + 32));
            cursorMode = 2;
        }
    }

    public static void moveCursorLeft()
    {
        // Mirror of moveCursorRight: up wraps the first index 0 to 6, or cycles the offered hand tile
        // backwards (wrapping -1 to 6) and sets cursorMode to 3.
        if(cursorMode == 0)
            boardCursorCol = (boardCursorCol == 0) ? MAX_BOARD_POS : boardCursorCol - 1;
        else if(isHandEmpty())
            return;
        else
        {
            do
            {
                handSlot--;
                if(handSlot == -1)
                    handSlot = 6;
            }
            while((byte)(handTiles[0][handSlot] & 255) == -1 && handSlot != 6);
            board[boardCursorCol][boardCursorRow] = (short)((board[boardCursorCol][boardCursorRow] & 0xFF00) + ((currentPlayer << 6) + (byte)(handTiles[0][handSlot] & 255) + 32));
            cursorMode = 3;
        }
    }

    public static void moveCursorDown()
    {
        // Left and right only move the second index, and only while nothing is selected; with a
        // selection they are ignored.
        if(cursorMode == 0)
            boardCursorRow = (boardCursorRow == MAX_BOARD_POS) ? 0 : boardCursorRow + 1;
    }

    public static void moveCursorUp()
    {
        if(cursorMode == 0)
            boardCursorRow = (boardCursorRow == 0) ? MAX_BOARD_POS : boardCursorRow - 1;
    }

    public static void toggleSelect()
    {
        if(cursorMode == 0)
        {
            // On the listed levels while inTutorial, a selection may only start on the cell
            // (lessonTargetCol, lessonTargetRow).
            if(inTutorial && (lessonStep == 2 && (lessonTextIds[0] == 117 || lessonTextIds[0] == 130) || lessonStep == 15 || lessonStep == 17 || lessonStep == 19 || lessonStep == 26 || lessonStep == 27 || lessonStep == 28 || lessonStep == 29 || lessonStep == 30))
                if(boardCursorCol != lessonTargetCol || boardCursorRow != lessonTargetRow)
                    return;
            // Only an empty cell (value 31) or a tile placed this turn (bit 32) can be selected;
            // anything else is a fixed tile.
            if((board[boardCursorCol][boardCursorRow] & 31) != BLANK && (board[boardCursorCol][boardCursorRow] & 32) >> 5 != 1)
                return;
            // An empty cell cannot be selected when there is nothing in the hand to offer.
            if((board[boardCursorCol][boardCursorRow] & 31) == BLANK && isHandEmpty())
                return;
            cursorMode = 1;
            pendingTile = (byte)(board[boardCursorCol][boardCursorRow] & 31);
            // Empty cell: the first occupied hand slot is offered and written into the cell at
            // once. A tile placed this turn: its value goes back into the first empty hand slot,
            // so it can be cycled again.
            if((board[boardCursorCol][boardCursorRow] & 31) == BLANK)
            {
                selectFirstTile();
                board[boardCursorCol][boardCursorRow] = (short)((board[boardCursorCol][boardCursorRow] & 0xFF00) + ((currentPlayer << 6) + (byte)(handTiles[0][handSlot] & 255) + 32));
            }
            else
                for(int i = 0; i < handTiles[0].length; i++)
                    if((byte)(handTiles[0][i] & 255) == -1)
                    {
                        handSlot = i;
                        handTiles[0][handSlot] = (short)(handTiles[0][handSlot] & 0xFF00 | pendingTile & 255);
                        break;
                    }
        }
        else
        {
            // On the listed levels, confirming needs the offered slot to be lessonTargetSlot and the
            // cursor to be on the target cell, except when the offered slot is 6.
            if(inTutorial && (lessonStep == 2 && (lessonTextIds[0] == 117 || lessonTextIds[0] == 130) || lessonStep == 15 || lessonStep == 17 || lessonStep == 19 || lessonStep == 26 || lessonStep == 27 || lessonStep == 28 || lessonStep == 29 || lessonStep == 30))
                if(lessonTargetSlot != handSlot || boardCursorCol != lessonTargetCol || boardCursorRow != lessonTargetRow)
                    if(handSlot != 6)
                        return;
            // Confirming empties the hand slot whose tile now sits in the cell, so that tile lives
            // only on the board.
            handTiles[0][handSlot] = (short)(handTiles[0][handSlot] & 0xFF00 | EMPTY);
            clearPendingTile();
            cursorMode = 0;
        }
    }

    public static void selectFirstTile()
    {
        for(int i = 0; i < handTiles[0].length; i++)
            if((byte)(handTiles[0][i] & 255) != -1)
            {
                handSlot = i;
                break;
            }
    }

    public static void submitMove()
    {
        // Any open selection is confirmed first, so the hand and board are settled before the
        // level check.
        if(cursorMode != 0)
            toggleSelect();
        if(!inTutorial)
        {
            moveDone = true;
            return;
        }
        // With no target slot left on one of these levels, levels 15, 17, 19 and 30 each jump to a
        // fixed lessonStep with preset values and set turnState 7; the other listed levels fall
        // through with no change.
        if(inTutorial && lessonStep == 2 && (lessonTextIds[0] == 117 || lessonTextIds[0] == 130) || lessonStep == 15 || lessonStep == 17 || lessonStep == 19 || lessonStep == 26 || lessonStep == 27 || lessonStep == 28 || lessonStep == 29 || lessonStep == 30)
            if(lessonTargetSlot == -1)
            {
                switch(lessonStep)
                {
                    case 15:
                        lessonStep = 20;
                        bestRow = 2;
                        bestCol = 3;
                        wordLength = 3;
                        bestDir = 0;
                        turnState = 7;
                        moveDone = true;
                        break;

                    case 17:
                        lessonStep = 31;
                        bestRow = 4;
                        bestCol = 1;
                        wordLength = 5;
                        bestDir = 1;
                        turnState = 7;
                        moveDone = true;
                        break;

                    case 19:
                        lessonStep = 31;
                        bestRow = 6;
                        bestCol = 0;
                        wordLength = 3;
                        bestDir = 1;
                        turnState = 7;
                        moveDone = true;
                        break;

                    case 30:
                        bestRow = 3;
                        bestCol = 1;
                        wordLength = 4;
                        bestDir = 0;
                        turnState = 7;
                        moveDone = true;
                        lessonStep = 31;
                        break;
                }
                return;
            }
    }

    public static void clearPendingTile()
    {
        // A pendingTile of 31 means an empty cell was picked, and nothing is written. Only a
        // pendingTile of -1 writes 0xFF, marking slot handSlot empty; any other value leaves the
        // hand untouched.
        if(pendingTile == 31) return;
        if(pendingTile == -1)
            handTiles[0][handSlot] = (short)(handTiles[0][handSlot] & 0xFF00 | pendingTile & 255);
    }

    public static boolean isHandEmpty()
    {
        // The hand is empty only when every slot, including slot 6, reads byte -1.
        for(int i = 0; i < handTiles[0].length; i++)
            if((byte)(handTiles[0][i] & 255) != -1)
                return false;
        return true;
    }

    public static void syncHandFromBackup()
    {
        // Copies only the low byte from the backup row, keeping each entry's high byte in row 0.
        for(int i = 0; i < handTiles[0].length; i++)
            handTiles[0][i] = (short)(handTiles[0][i] & 0xFF00 | handTiles[1][i] & 255);
    }

    public static void resetBoardFlags()
    {
        for(int row = 0; row < board.length; row++)
            for(int col = 0; col < board[row].length; col++)
            {
                // A tile placed this turn is lifted off: the low byte becomes 255, whose low five
                // bits are 31 (no tile), and bit 32 is cleared just below, leaving 223.
                if((board[row][col] & 31) != BLANK && (board[row][col] & 32) >> 5 == 1)
                {
                    pendingTile = (byte)(board[row][col] & 31);
                    clearPendingTile();
                    board[row][col] = (short)(board[row][col] & 0xFF00 | EMPTY);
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
        for(int i = 0; i < handTiles[0].length; i++)
        {
            byte tile;
            if((tile = (byte)(handTiles[0][i] & 255)) == -1) continue;
            tilePool[tile]--;
        }
    }

    public static void refillHand()
    {
        restoreTiles();
        fillHandFromPool();
    }

    public static void dealTile(int type, boolean vowel)
    {
        int emptyCount = 0;
        for(int i = 0; i < handTiles[0].length - 1; i++)
            if((byte)(handTiles[0][i] & 255) == -1)
                emptyCount++;
        // Picks the target-th empty slot among slots 0..5, with target uniform in 1..emptyCount;
        // the mask clears the sign bit so the remainder is never negative. Example: slots 1 and 4
        // empty gives emptyCount 2; target 2 passes slot 1 (target 1) and lands on slot 4.
        int target = 1 + (random.nextInt() & 2147483647) % (emptyCount - 1 + 1);
        for(int i = 0; i < handTiles[0].length - 1; i++)
        {
            if((byte)(handTiles[0][i] & 255) == -1) target--;
            if(target == 0)
            {
                handTiles[0][i] = (short)(handTiles[0][i] & 0xFF00 | type & 255);
                // A special tile lowers the special pool count and raises the hand's special
                // count; an ordinary one lowers only poolConsonants. The tile itself was already taken from
                // tilePool by the draw.
                if(vowel)
                {
                    poolVowels--;
                    handVowels++;
                }
                else
                    poolConsonants--;
                break;
            }
        }
    }

    public static int drawFromPool(boolean vowel)
    {
        int type;
        // Draws only if the wanted category still has tiles: poolVowels for special, poolConsonants for
        // ordinary. Each wrong-kind tile drawn is put back by raising its count, so the counts are
        // unchanged apart from the one returned tile.
        if((poolVowels > 0 || !vowel) && (poolConsonants > 0 || vowel))
            while(isVowel(type = drawRandomTile()) != vowel)
                tilePool[type]++;
        else
            return -1;
        return type;
    }

    public static void clearIcons()
    {
        rightSoftKeyIcon = null;
        leftSoftKeyIcon = null;
    }

    public static void setIconSet(int state)
    {
        Image door;
        // iconState records every request, even 9 or an unknown value, which return before rightSoftKeyIcon
        // is touched and so leave both corner images as they were.
        switch(iconState = state)
        {
            case 0:
                leftSoftKeyIcon = checkImage;
                door = backIcon;
                break;

            case 1:
                leftSoftKeyIcon = checkImage;
                door = null;
                break;

            case 2:
                leftSoftKeyIcon = null;
                door = backIcon;
                break;

            case 3:
                leftSoftKeyIcon = checkImage;
                door = iconWide;
                break;

            case 4:
                leftSoftKeyIcon = null;
                door = iconWide;
                break;

            case 5:
                leftSoftKeyIcon = checkImage;
                door = doorImage;
                break;

            case 6:
                leftSoftKeyIcon = null;
                door = doorImage;
                break;

            case 7:
                leftSoftKeyIcon = checkImage;
                door = menuIcon;
                break;

            case 8:
                leftSoftKeyIcon = null;
                door = menuIcon;
                break;

            case 9:
            default:
                return;

            case 10:
                // State 10 clears both corner images.
                leftSoftKeyIcon = door = null;
                break;
        }
        rightSoftKeyIcon = door;
    }

    public static void paintBanner(Graphics g)
    {
        // While inTutorial, the banner is hidden during the blinkOn phase whenever the first queued
        // action is 120.
        if(inTutorial && blinkOn && lessonTextIds[0] == 120)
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
        if(rightSoftKeyIcon != null)
            g.drawImage(rightSoftKeyIcon, 128 - 3, 160 - 3, Graphics.BOTTOM | Graphics.RIGHT);
        // On the listed levels, the key is hidden in the blinkOn phase once no target slot or cell
        // remains, unless actionId is 21.
        if(!paused && inTutorial && (lessonStep == 2 && (lessonTextIds[0] == 117 || lessonTextIds[0] == 130) || lessonStep == 15 || lessonStep == 17 || lessonStep == 19 || lessonStep == 26 || lessonStep == 27 || lessonStep == 28 || lessonStep == 29 || lessonStep == 30) && blinkOn && lessonTargetSlot == -1 && lessonTargetCol == -1 && lessonTargetRow == -1 && actionId != 21)
            return;
        // On levels 15..30 while inTutorial and not paused, the key is also hidden unless the level is
        // one of the listed ones with no target slot left.
        if(!paused && inTutorial && lessonStep >= 15 && lessonStep <= 30 && (!inTutorial || (lessonStep != 2 || lessonTextIds[0] != 117 && lessonTextIds[0] != 130) && lessonStep != 15 && lessonStep != 17 && lessonStep != 19 && lessonStep != 26 && lessonStep != 27 && lessonStep != 28 && lessonStep != 29 && lessonStep != 30 || lessonTargetSlot != -1))
            return;
        if(leftSoftKeyIcon != null)
            g.drawImage(leftSoftKeyIcon, 3, 160 - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void resetTurnClock()
    {
        clockMinutes = turnMinutes;
        clockSeconds = turnSeconds;
        blinkTimer = clockElapsed = 0L;
        timeUp = false;
    }

    public static void updateTurnClock(long frameMillis)
    {
        // The clock freezes while a dialog or state listed here is showing, an info byte is set,
        // or an action is pending. Meanwhile waitImage flips between the two digit frames every
        // 500 ms or so.
        if(appState == 9 && (turnState == 5 || turnState == 17 || turnState == 24 || turnState == 23) || aiLevels[currentPlayer] != 0 || actionPending)
        {
            clockElapsed += frameMillis;
            if(clockElapsed > 500L)
            {
                waitImage = waitImage == waitFrames[0] ? waitFrames[1] : waitFrames[0];
                clockElapsed = 0L;
            }
            clockFrozen = true;
            return;
        }
        clockFrozen = false;
        if(timeUp) return;
        clockElapsed += frameMillis;
        // Ticks happen in 1024 ms units: the shift turns the total into whole ticks, and the
        // remainder below 1024 is not carried into the next tick.
        if(clockElapsed >= 1024L)
        {
            clockElapsed >>= 10;
            if(clockElapsed > clockSeconds)
            {
                // Borrow: with clockMinutes 2 and clockSeconds 0, a 1-tick step gives clockSeconds 60 -
                // (1 - 0) = 59 and clockMinutes 1, so 2:00 becomes 1:59.
                if(clockMinutes > 0)
                {
                    clockSeconds = (byte) (60L - (clockElapsed - clockSeconds));
                    clockMinutes--;
                    repaintNow();
                }
                else
                {
                    // Time has run out at 0 with no higher digit to borrow from: counting stops
                    // for good and the digits stay visible.
                    timeUp = true;
                    clockDigitsHidden = false;
                    return;
                }
            }
            else
            {
                // The usual path subtracts the ticks and clamps at 0; for example, 1:30 minus one
                // tick gives 1:29.
                clockSeconds = (byte) (clockSeconds - (clockElapsed == 0L ? 1L : clockElapsed));
                if(clockSeconds < 0)
                    clockSeconds = 0;
                repaintNow();
            }
            clockElapsed = 0L;
        }
        blinkTimer += frameMillis;
        // The digits blink every 500 ms when the leading digit is 0 and the low part is exactly 45
        // or 30, or at 15 and below; otherwise they are kept steady.
        if((clockMinutes == 0 && clockSeconds == 45) || (clockMinutes == 0 && clockSeconds == 30) || (clockMinutes <= 0 && clockSeconds <= 15))
        {
            if(blinkTimer >= 500L)
            {
                blinkTimer = 0L;
                clockDigitsHidden = !clockDigitsHidden;
            }
        }
        else
            clockDigitsHidden = false;
    }

    public static void paintTimer(Graphics g)
    {
        if(clockFrozen)
        {
            g.setClip(0, 0, 128, 160);
            // The flipping image is centred at x 64 and vertically on a line half a digit frame's
            // height above the screen bottom.
            g.drawImage(waitImage, 64 - waitImage.getWidth() / 2, 160 - (waitFrames[0].getHeight() / 2) - waitImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            if(clockDigitsHidden) return;
            drawTileGlyph(g, 32 + clockMinutes, 54, 160 - 8);
            drawTileGlyph(g, 31, 59, 160 - 8);
            drawTileGlyph(g, 32 + clockSeconds / 10, 64, 160 - 8);
            drawTileGlyph(g, 32 + clockSeconds % 10, 69, 160 - 8);
        }
    }

    public static void initTiles()
    {
        releaseTilePool();
        // A fresh 30-entry count array is filled with the starting counts before any draw can
        // happen.
        tilePool = new byte[30];
        initTilePool();
        handVowels = 0;
    }

    public static void releaseTilePool()
    {
        tilePool = null;
    }

    public static boolean isVowel(int type)
    {
        // Exactly five kinds (0, 4, 8, 14, 20) count as special; both pool totals and the hand's
        // balance rules use this split.
        return type == 0 || type == 4 || type == 8 || type == 14 || type == 20;
    }

    public static int drawRandomTile()
    {
        int total = 0;
        for(int i = 0; i < 30; i++)
            total += tilePool[i];
        // An empty pool returns -1 without drawing.
        if(total == 0)
            return -1;
        // Weighted pick: pick is uniform in 1..total, and the walk returns the first kind whose
        // running total reaches it. For example, with counts 2, 0, 3 and pick 3, kind 0 brings the
        // total to 2, kind 2 brings it to 5, so kind 2 is drawn and its count drops to 4.
        int pick = 1 + (random.nextInt() & 2147483647) % (total - 1 + 1);
        int cum = 0;
        for(int i = 0; i < 30; i++)
            if(tilePool[i] > 0)
            {
                cum += tilePool[i];
                if(pick <= cum)
                {
                    tilePool[i]--;
                    return i;
                }
            }
        return drawRandomTile();
    }

    public static void restoreTiles()
    {
        for(int i = 0; i < handTiles[0].length; i++)
        {
            byte tile;
            if((tile = (byte)(handTiles[0][i] & 255)) != -1)
                tilePool[tile]++;
        }
        clearSlots();
        initTilePool();
        recountPools();
        // The hand's special count is zeroed, ready for fillHandFromPool to recount it.
        handVowels = 0;
    }

    public static void fillHandFromPool()
    {
        handVowels = 0;
        int emptyCount = 0;
        recountPools();
        // Only slots 5..0 are counted and filled here; slot 6 is never dealt.
        for(int i = 5; i >= 0; i--)
        {
            if((byte)(handTiles[0][i] & 255) == -1)
                emptyCount++;
            else if(isVowel((byte)(handTiles[0][i] & 255)))
                handVowels++;
        }
        // With a full hand nothing is drawn, and the backup row is left as it was.
        if(emptyCount == 0)
            return;
        // First makes sure the hand holds at least one special tile, as long as specials remain in
        // the pool.
        while(handVowels < 1 && poolVowels > 0)
        {
            int type;
            if(canUseKind(type = drawFromPool(true)))
            {
                dealTile(type, true);
                emptyCount--;
            }
            else
                tilePool[type]++;
        }
        // 6 - handVowels - emptyCount is the number of ordinary tiles held. This loop makes sure
        // there is at least one, while ordinary tiles remain.
        while(6 - handVowels - emptyCount < 1 && poolConsonants > 0)
        {
            int type;
            if(canUseKind(type = drawFromPool(false)))
            {
                dealTile(type, false);
                emptyCount--;
            }
            else
                tilePool[type]++;
        }
        // Remaining empty slots get any tile that canUseKind allows; rejected draws go back into
        // the pool, and the pool counters follow each placement. An empty pool (-1) leaves the
        // other slots empty.
        for(int i = 5; i >= 0; i--)
        {
            if((byte)(handTiles[0][i] & 255) != -1) continue;
            int type;
            while((type = drawRandomTile()) != -1 && !canUseKind(type))
                tilePool[type]++;
            if(type == -1)
                break;
            handTiles[0][i] = (short)(handTiles[0][i] & 0xFF00 | type & 255);
            if(isVowel(type))
            {
                handVowels++;
                poolVowels--;
            }
            else
                poolConsonants--;
        }
        // Snapshots the dealt hand into row 1 so resetBoardFlags can restore it. The byte cast
        // stores an empty slot as -1, whose low byte is still 0xFF.
        for(int i = 5; i >= 0; i--)
            handTiles[1][i] = (short)(byte)(handTiles[0][i] & 255);
    }

    public static void recountPools()
    {
        poolVowels = 0;
        poolConsonants = 0;
        for(int i = 0; i < tilePool.length; i++)
        {
            if(isVowel(i))
                poolVowels += tilePool[i];
            else
                poolConsonants += tilePool[i];
        }
    }

    public static void initTilePool()
    {
        // The starting counts sum to 98 tiles: the five special kinds hold 9 + 12 + 9 + 8 + 4 =
        // 42, and the other kinds hold 56. Kinds 26..29 start empty.
        tilePool[0] = 9;
        tilePool[1] = 2;
        tilePool[2] = 2;
        tilePool[3] = 4;
        tilePool[4] = 12;
        tilePool[5] = 2;
        tilePool[6] = 3;
        tilePool[7] = 2;
        tilePool[8] = 9;
        tilePool[9] = 1;
        tilePool[10] = 1;
        tilePool[11] = 4;
        tilePool[12] = 2;
        tilePool[13] = 6;
        tilePool[14] = 8;
        tilePool[15] = 2;
        tilePool[16] = 1;
        tilePool[17] = 6;
        tilePool[18] = 4;
        tilePool[19] = 6;
        tilePool[20] = 4;
        tilePool[21] = 2;
        tilePool[22] = 2;
        tilePool[23] = 1;
        tilePool[24] = 2;
        tilePool[25] = 1;
        tilePool[26] = 0;
        tilePool[27] = 0;
        tilePool[28] = 0;
        tilePool[29] = 0;
        handVowels = 0;
        recountPools();
    }

    public static boolean canUseKind(int type)
    {
        int count = 0;
        // Counts copies of the kind in slots 0..5.
        for(int i = 0; i < handTiles[0].length - 1; i++)
            if((byte)(handTiles[0][i] & 255) == type)
                count++;
        // A fourth copy is refused unless the pool holds nothing but that kind. The tile was
        // already drawn, so it is counted back. For example, with 3 copies held and 40 tiles left
        // of which 5 are this kind, 4 + 1 < 40, so it is refused.
        if(count >= 3 && tilePool[type] + 1 < poolConsonants + poolVowels)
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
   * Loads a splash image into splashImage (a failed load leaves it null), restarts the splash
   * timer and moves appState on to next.
   */
  public static void loadImage(String name, int next) {
    try {
      splashImage = null;
      splashImage = Image.createImage(name);
    } catch (Exception e) {
    }
    splashTime = 0L;
    appState = next;
  }

  /**
   * Switches appState to next and frees the splash image once more than 2000 ms have built up.
   */
  public static void timedTransition(long dt, int next) {
    splashTime += dt;
    if (splashTime > 2000L) {
      appState = next;
      splashImage = null;
      System.gc();
      splashTime = 0L;
    }
  }

  /**
   * Paints the splash: a white screen with splashImage centred on it.
   */
  public static void paintSplash(Graphics g) {
    g.setClip(0, 0, 128, 160);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 128, 160);
    if (splashImage != null)
      g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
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
    forwardSlots = new int[8];
    backwardSlots = new int[8];
    savedWords = new byte[70];
    savedWordScores = new short[10];
    nodeStack = new int[8];
  }

  public static void releaseBuffers() {
    wordBuffer = null;
    lineBuffer = null;
    forwardSlots = null;
    backwardSlots = null;
    savedWords = null;
    savedWordScores = null;
    nodeStack = null;
  }

  /**
   * Makes the board, rack, players, scores and tile bag exist, and lets the turn driver start
   * the first turn (with the points-to-win text). Once a saved game has been restored, the board
   * and players are kept (loadPalette and setupPlayers check gameRestored) and so are the scores,
   * the counters, the clock and the bag. A new game against the computer drops a saved one.
   */
  public static void resetGame() {
    loadPalette();
    setupPlayers();
    goalShown = false;
    turnState = -1;
    canAct = true;
    delayLeft = 0L;
    if (gameRestored)
      return;
    resetTurnClock();
    passCount = 0;
    humanTurns = 0;
    resetScoreArrays();
    initTiles();
    if (isAgainstComputer())
      packedSettings &= ~0x2000;
  }

  /**
   * True when exactly one of the playerCount players is the computer (a non-zero aiLevels entry).
   */
  public static boolean isAgainstComputer() {
    int count = 0;
    for (int i = 0; i < playerCount; i++) {
      if (aiLevels[i] != 0)
        count++;
    }
    return count == 1;
  }

  /**
   * True in a game (appState 9) once any player's score has reached threshold.
   */
  public static boolean anyReachedThreshold() {
    for (int i = 0; i < playerCount; i++) {
      if (appState == 9 && playerScores[i] >= threshold)
        return true;
    }
    return false;
  }

  /**
   * Turn time (turnMinutes minutes, turnSeconds seconds) and points to win from packedSettings, as loadState
   * decodes them.
   */
  public static void decodeSettings() {
    turnMinutes = (byte) ((((packedSettings & 0x00FC) >> 2) * 5) / 60);
    turnSeconds = (byte) ((((packedSettings & 0x00FC) >> 2) * 5) % 60);
    threshold = (byte) (((packedSettings & 0x1F00) >> 8) * 5);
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
        setIconSet(aiLevels[currentPlayer] == 0 ? 7 : 8);
        return;
      case 5:
        if (isAgainstComputer())
          playerCount = 1;
        gameRestored = false;
        openMenu(15);
        return;
      case 1:
        quitRequested = true;
      case 3:
        if (isAgainstComputer() && !inTutorial) {
          if (aiLevels[currentPlayer] == 0 && turnState == 0)
            resetBoardFlags();
          // Runs the turn machine on to the next turn's start, without the result pages.
          if (turnState != 0) {
            fastForwarding = true;
            while (turnState != 17) {
              update(500L);
              if (turnState == 15 || turnState == 14) {
                turnState = 17;
                continue;
              }
              updateState();
            }
            fastForwarding = false;
          }
          if (!anyReachedThreshold()) {
            openMenu(24);
            return;
          }
        }
        break;
      case 6:
        if (!inTutorial) {
          saveState(4);
          saveState(1);
        }
        break;
      default:
        return;
    }
    if (quitRequested) {
      quitRequested = false;
      appState = 12;
      return;
    }
    paused = false;
    saveState(2);
    releaseMenu();
    initMenu();
    openMenu(16);
  }

  /**
   * Starts the named music, looping, when sound is on (bit 1 of packedSettings).
   */
  public static void playMusic(String name) {
    if ((packedSettings & 2) >> 1 != 1)
      return;
    loadSoundByExtension(0, name, 1 | 8);
  }

  // ---- The dictionary: dic.0 (header and symbol table), then dic.1, dic.2, ... (3-byte nodes) ----

  public int readBit() {
    if (bitsLeft == 0) {
      try {
        currentByte = dataInput.readByte();
        bitsLeft = 8;
      } catch (Exception e) {
      }
    }
    bitsLeft--;
    bitsRead++;
    return (currentByte & (1 << bitsLeft)) >> bitsLeft;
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
      bitsRead = 0;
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
      chunkNumber = 1;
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
      dataInput = new DataInputStream(Class.forName("M").getResourceAsStream(resourceName + "." + chunkNumber));
      bitsLeft = 0;
      bitsRead = 0;
      for (int i = readPosition; i < readLength; i++) {
        dictionary[0][i * 3] = dataInput.readByte();
        dictionary[0][i * 3 + 1] = dataInput.readByte();
        dictionary[0][i * 3 + 2] = dataInput.readByte();
        bitsRead += 3 * 8;
        readPosition++;
        if (bitsRead >= readLimit && readLimit > 0)
          break;
      }
      dataInput.close();
      dataInput = null;
      chunkNumber++;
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
    chunkNumber = 0;
    readPosition = 0;
    currentByte = 0;
    bitsLeft = 0;
    bitsRead = 0;
  }

  /**
   * Looks up the first len bytes of word in the letter tree and leaves the result in
   * decodeStatus: 1 a whole word, 2 only the start of longer words, 3 neither. A node is three
   * bytes: bit 7 marks a word end, bit 6 the last sibling, bits 5..1 the symbol, and bit 0 with
   * the next two bytes the index of the first child (0 for none).
   */
  public static void lookUpWord(byte[] word, int len) {
    decodeStatus = 3;
    byte[] nodes = dictionary[0];
    byte[] symbols = dictionary[1];
    int depth = 0;
    int pos = 0;
    nodeStack[0] = -1;
    do {
      int node = ++nodeStack[depth];
      int child = ((nodes[node * 3] & 1) << 16) + ((nodes[node * 3 + 1] & 0xFF) << 8) + (nodes[node * 3 + 2] & 0xFF);
      if (word[pos] == symbols[(nodes[node * 3] & 0x3E) >> 1]) {
        if (pos != len - 1) {
          if (child == 0)
            return;
          ++pos;
          nodeStack[++depth] = child - 1;
          continue;
        }
        if (child == 0 || (nodes[child * 3] & 0x80) != 0) {
          decodeStatus = 1;
          return;
        }
        decodeStatus = 2;
      }
      // Climbs back while the current node is the last of its siblings.
      while ((nodes[nodeStack[depth] * 3] & 0x40) != 0 && depth != 0) {
        --depth;
        --pos;
      }
    } while ((nodes[nodeStack[depth] * 3] & 0x40) == 0 || depth != 0);
  }

  /**
   * Moves (startRow, startCol) to the next cell where a word can start along searchDir and
   * returns false once the scan leaves the board. A cell is a start when it holds a letter with a
   * free cell before it, or when it is free next to a letter across the direction.
   */
  public static boolean findNextStart() {
    if (searchDir == DIR_DOWN) {
      boolean scan = true;
      if (startRow >= BOARD_SIZE) {
        startRow = 1;
        scan = startCol >= BOARD_SIZE;
      }
      while (true) {
        if (scan) {
          if (startCol >= BOARD_SIZE)
            return false;
          if ((isTaken(startRow - 1, startCol) || !isTaken(startRow, startCol))
              && (startCol <= 0 || isTaken(startRow, startCol) || !isTaken(startRow, startCol - 1))
              && (startCol >= MAX_BOARD_POS || isTaken(startRow, startCol) || !isTaken(startRow, startCol + 1))) {
            startRow++;
            if (startRow >= MAX_BOARD_POS) {
              startRow = 1;
              scan = startCol >= BOARD_SIZE;
            }
            continue;
          }
          wordsCounted = 0;
          return true;
        }
        startCol++;
        scan = true;
      }
    }
    boolean scan = true;
    if (startCol >= BOARD_SIZE) {
      startCol = 1;
      scan = startRow >= BOARD_SIZE;
    }
    while (true) {
      if (scan) {
        if (startRow >= BOARD_SIZE)
          return false;
        if ((isTaken(startRow, startCol - 1) || !isTaken(startRow, startCol))
            && (startRow <= 0 || isTaken(startRow, startCol) || !isTaken(startRow - 1, startCol))
            && (startRow >= MAX_BOARD_POS || isTaken(startRow, startCol) || !isTaken(startRow + 1, startCol))) {
          startCol++;
          if (startCol >= MAX_BOARD_POS) {
            startCol = 1;
            scan = startRow >= BOARD_SIZE;
          }
          continue;
        }
        wordsCounted = 0;
        return true;
      }
      startRow++;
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
   * The turn driver's state: canAct lets the next turn start, delayLeft counts down to a
   * switch of turnState to delayState (a lesson's step waits on it), turnTime is when the turn began
   * (the computer's move lands 2.7 to 4.6 s after it), anchorHit marks a captured anchor cell,
   * quitRequested makes leaving the game quit the application, and fastForwarding runs the machine from
   * the in-game menu past its guards.
   */
  public static boolean canAct;
  public static int delayState;
  public static long turnTime;
  public static boolean anchorHit;
  public static boolean quitRequested;
  public static boolean fastForwarding;

  /**
   * A new turn, once canAct is set. The first one of a game shows
   * the points to win (text 27). Then the cursor and the marks are reset, the rack is refilled
   * (redealt after a round of passes, a lesson's own rack in a tutorial) and the clock restarts.
   */
  public static void startTurn() {
    if (!canAct || turnState == 33)
      return;
    if (!goalShown && !inTutorial) {
      startAction(27, (short) 1, 3000L, true);
      return;
    }
    centreCursor();
    for (int i = 0; i < BOARD_SIZE; i++)
      for (int j = 0; j < BOARD_SIZE; j++)
        board[i][j] &= ~(32 | 1024 | 0x3800 | 0x4000);
    if (passCount == playerCount * 2) {
      restoreTiles();
      passCount = 0;
    }
    resetCandidates();
    if (isAgainstComputer() && aiLevels[currentPlayer] == 0)
      humanTurns++;
    if (aiLevels[currentPlayer] != 0) {
      setDifficulty(aiLevels[currentPlayer]);
      clearSavedWords();
      resumeRow = -1;
      savingWords = true;
      candidateCount = 0;
    }
    if (!gameRestored && !inTutorial && passCount != 0 && passCount % playerCount == 0)
      refillHand();
    else if (inTutorial)
      setupHand();
    else
      fillHandFromPool();
    gameRestored = false;
    resetTurnClock();
    canAct = false;
    turnState = 0;
    anchorHit = false;
    turnTime = clockTime;
    if (aiLevels[currentPlayer] != 0) {
      // The computer passes at once on passChance rolls in 101.
      if (passChance >= (random.nextInt() & Integer.MAX_VALUE) % 101)
        moveDone = true;
      setIconSet(8);
    } else if (!inTutorial)
      setIconSet(7);
    else if (lessonTextIds[0] == 117 || lessonTextIds[0] == 133 || lessonTextIds[0] == 143)
      setIconSet(3);
    repaintNow();
  }

  /**
   * The in-game menu and key-help keys; then, on an idle turn (turnState 0, no delay, no menu,
   * popup or slide), the human's board keys, or one step of the computer's search until it has
   * finished (moveDone then holds the move).
   */
  public static void updateIdle() {
    handleOverlayKeys();
    if (delayLeft > 0L || paused || transitionRunning || helpPopupOpen || turnState != 0)
      return;
    if (aiLevels[currentPlayer] == 0) {
      processActions();
      return;
    }
    if (!moveDone && searchMoves())
      moveDone = true;
  }

  /**
   * The turn driver's timing part: while the in-game menu picture slides in nothing else runs,
   * and when it ends the game pauses and opens menu 18; the open menu or key-help popup takes the
   * ticks. Otherwise the clock and the pending delay run, the marked cells are taken (2) or
   * cleared (4), and the bonus points move into the score (12).
   */
  public static void update(long dt) {
    if (transitionRunning) {
      updateTransition(dt);
      if (!transitionRunning) {
        paused = true;
        initMenu();
        openMenu(18);
        delayLeft = 0L;
      }
      return;
    }
    if (!fastForwarding && (paused || helpPopupOpen)) {
      updateScene(dt);
      return;
    }
    if (fastForwarding && actionPending)
      updatePanel(dt);
    if (!anyReachedThreshold() && !inTutorial)
      updateTurnClock(dt);
    if (delayLeft > 0L) {
      delayLeft -= dt;
      if (delayLeft <= 0L) {
        delayLeft = 0L;
        turnState = delayState;
      }
    }
    switch (turnState) {
      case 2:
      case 4:
        for (int i = 0; i < BOARD_SIZE; i++)
          for (int j = 0; j < BOARD_SIZE; j++) {
            if ((board[i][j] & 0x3800) >> 11 < 4)
              continue;
            if (turnState == 2 && (board[i][j] & 31) != BLANK) {
              // A letter placed this turn scores for the player; another player's letter in the
              // word changes hands with its point.
              int owner = (board[i][j] & 0xC0) >> 6;
              if ((board[i][j] & 32) >> 5 == 1) {
                playerScores[currentPlayer]++;
                if (isBonusCell((byte) i, (byte) j))
                  pendingPoints[currentPlayer]++;
                if (isAnchorCell((byte) i, (byte) j))
                  anchorHit = true;
              } else if (owner != currentPlayer) {
                playerScores[currentPlayer]++;
                if (--playerScores[owner] < 0)
                  playerScores[owner] = 0;
              }
              board[i][j] = (short) ((board[i][j] & 0xFF3F) + (currentPlayer << 6));
            }
            if (turnState == 4)
              board[i][j] = EMPTY;
            board[i][j] &= ~(32 | 1024 | 0x3800 | 0x4000);
          }
        if (delayLeft == 0L) {
          if (anchorHit) {
            turnState = 8;
            break;
          }
          if (turnState == 4) {
            clearPendingPoints();
            releaseTilesFromBoard();
          }
          delayLeft = 1000L;
          delayState = 5;
        }
        break;
      case 12:
        updateScoreAnimation(dt);
        if (!animating)
          turnState = 9;
        break;
    }
  }

  /**
   * Moves the turn on by one step of turnState: 0 waits for
   * the move (OK, the clock or the computer), 1 checks or plays it, 6 shows why it failed, 16
   * takes it back and passes, 7/2 take the word's letters, 8/11/12/9/4 pay the bonus of a
   * captured anchor cell and clear the board, 3/4 clear it after two rounds of passes, 5 ends the
   * game or hands over to the next player (17 lets the next turn start), 14/15/18 show the result
   * and 13 goes back to the menus.
   */
  public static void updateState() {
    if (delayLeft > 0L || !fastForwarding && (paused || transitionRunning || helpPopupOpen))
      return;
    // When the time is up, the human's placed letters are sent as they are and the computer
    // plays what it has.
    if (timeUp && !moveDone) {
      if (aiLevels[currentPlayer] == 0)
        submitMove();
      else
        moveDone = true;
      turnState = 0;
    }
    switch (turnState) {
      case 0:
        if (moveDone) {
          if (aiLevels[currentPlayer] != 0 && clockTime - turnTime < 2700L) {
            delayLeft = 2700L + (random.nextInt() & Integer.MAX_VALUE) % 1901 - (clockTime - turnTime);
            delayState = 1;
          } else
            turnState = 1;
        }
        return;
      case 1:
        if (aiLevels[currentPlayer] != 0)
          placeWord();
        if (aiLevels[currentPlayer] == 0 ? checkPlayerMove() : bestWord != null) {
          // The human's word runs from its start to the next empty cell.
          if (aiLevels[currentPlayer] == 0)
            for (wordLength = 0; (bestDir == 0 ? bestRow : bestCol) + wordLength < BOARD_SIZE
                && (board[bestDir == 0 ? bestRow + wordLength : bestRow][bestDir == 0 ? bestCol : bestCol + wordLength] & 31) != BLANK; wordLength++)
              ;
          turnState = 7;
          return;
        }
        if (aiLevels[currentPlayer] != 0)
          moveResult = 3;
        if (aiLevels[currentPlayer] == 0 && activeCount == 0)
          moveResult = 4;
        turnState = 6;
        return;
      case 3:
      case 9:
      case 11:
        advanceStage();
        return;
      case 7:
        advanceStage();
        if (isAgainstComputer() && aiLevels[currentPlayer] == 0)
          addTierScore();
        passCount = 0;
        // The marked letters are taken at once, so a lesson's step sees the pause pending.
        update(0L);
        return;
      case 8:
        anchorHit = false;
        delayLeft = pendingPoints[currentPlayer] == 0 && !inTutorial ? 2000L : 1000L;
        delayState = 11;
        return;
      case 6:
        switch (moveResult) {
          case 1:
            startAction(16, (short) 1, 3000L, false);
            return;
          case 2:
            if (isAgainstComputer() && aiLevels[currentPlayer] == 0 && (packedSettings & 1) == 1)
              invalidWordCount++;
            startAction(14, (short) 1, 3000L, false);
            return;
          case 3:
            startAction(18, (short) 1, 3000L, false);
            return;
          case 5:
            startAction(15, (short) 1, 3000L, false);
            return;
          default:
            turnState = 16;
            return;
        }
      case 16:
        resetBoardFlags();
        // On the easy level a human with time left may try again.
        if ((packedSettings & 1) != 1 && aiLevels[currentPlayer] == 0 && !timeUp && activeCount > 0) {
          moveDone = false;
          turnState = fastForwarding ? 17 : 0;
          return;
        }
        passCount++;
        turnState = passCount == playerCount * 2 ? 3 : 5;
        return;
      case 5:
        if (anyReachedThreshold()) {
          packedSettings &= ~0x2000;
          if (isAgainstComputer())
            finalizeScore();
          turnState = aiLevels[currentPlayer] == 0 ? 14 : 15;
          return;
        }
        currentPlayer = currentPlayer < playerCount - 1 ? currentPlayer + 1 : 0;
        turnState = 17;
        if (!isAgainstComputer() && !inTutorial)
          startAction(17, (short) 1, -1L, false);
        return;
      case 13:
        saveState(2);
        releaseMenu();
        initMenu();
        openMenu(16);
        quitRequested = false;
        return;
      case 14:
        startAction(isAgainstComputer() ? 22 : 24, (short) 1, -1L, false);
        return;
      case 15:
        startAction(23, (short) 1, -1L, false);
        return;
      case 18:
        if (!isAgainstComputer()) {
          turnState = 13;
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
   * Sets up lesson lessonNumber (5, 6 or 7) and moves to step 1: its texts (pack 5, 6 or 7), a fresh
   * game and the lesson's first text. Lesson 1 starts on an empty board with no target cell;
   * lessons 2 and 3 get a scripted board and the cursor in the centre.
   */
  public static void startLesson() {
    loadPack(lessonNumber);
    resetTurnClock();
    restoreTiles();
    resetGame();
    turnState = 0;
    if (lessonNumber == 5) {
      lessonTextIds[0] = 117;
      blinkOn = true;
      lessonTargetSlot = -1;
      lessonTargetCol = -1;
      lessonTargetRow = -1;
    } else {
      if (lessonNumber == 6) {
        lessonTextIds[0] = 133;
        resetBoardFlags();
        restoreTiles();
        setupLesson2Board();
      } else {
        releaseTilesFromBoard();
        setupLesson3Board();
        lessonTextIds[0] = 143;
      }
      boardCursorCol = 3;
      boardCursorRow = 3;
    }
    setList(lessonTextIds, 122, 3 * lineHeight + listArrows[0].getHeight() + listArrows[0].getHeight(), 0);
    lessonStep = 1;
  }

  /**
   * Moves the lesson on to its next text (step 3, after OK). Returns true at a lesson's last text
   * (132, 142, 151; step 5 ends it) and at steps that wait for the player's moves on a target
   * cell (26-30, 17) or for a scripted move (31); otherwise the next text shows after step 4.
   */
  public static boolean stepScript(long dt) {
    blinkOn = false;
    if (lessonTextIds[0] == 151 || lessonTextIds[0] == 132 || lessonTextIds[0] == 142) {
      lessonStep = 5;
      return true;
    }
    ++lessonTextIds[0];
    setList(lessonTextIds, 122, 3 * lineHeight + listArrows[0].getHeight() + listArrows[0].getHeight(), 0);
    switch (lessonTextIds[0]) {
    case 120:
    case 122:
    case 149:
      positionLessonText(true);
      break;
    case 119:
    case 121:
    case 137:
    case 144:
    case 146:
      positionLessonText(false);
      break;
    case 124:
      // Column 7 is no rack slot, so updateCursor walks the cursor from (2, 3) without a tile.
      lessonTargetSlot = 7;
      lessonTargetRow = 3;
      lessonTargetCol = lessonTargetRow - 1;
      lessonStep = 26;
      setIconSet(7);
      return true;
    case 125:
      lessonTargetSlot = 7;
      lessonTargetRow = 3;
      lessonTargetCol = 3;
      lessonStep = 27;
      setIconSet(7);
      return true;
    case 127:
    case 129:
      lessonTargetSlot = lessonTextIds[0] == 127 ? 2 : 3;
      lessonTargetRow = 3;
      lessonTargetCol = 3;
      lessonStep = lessonTextIds[0] == 127 ? 28 : 29;
      setIconSet(7);
      return true;
    case 139:
      lessonTargetSlot = 5;
      lessonTargetCol = 3;
      lessonTargetRow = 1;
      positionLessonText(false);
      lessonStep = 30;
      setIconSet(7);
      return true;
    case 140:
      currentPlayer = 1;
      positionLessonText(false);
      break;
    case 141:
      positionLessonText(true);
      turnState = 17;
      updateState();
      break;
    case 145:
      lessonTargetSlot = 2;
      lessonTargetCol = 4;
      lessonTargetRow = 1;
      lessonStep = 17;
      positionLessonText(false);
      return true;
    case 147:
      boardCursorCol = 3;
      boardCursorRow = 3;
    case 148:
      lessonStep = 31;
      turnState = 17;
      updateState();
      return true;
    }
    lessonStep = 4;
    return false;
  }

  /**
   * Step 4: this version has no pointer to slide, so the next text shows at once (step 2).
   */
  public static void slideToTarget(long dt) {
    setIconSet(3);
    lessonStep = 2;
  }

  /**
   * Step 5, the end of a lesson: a lesson finished at its last text sets its bit in tutorialFlags
   * (record 1). Started from the tutorial menu (finished), it goes back to the menus through
   * loader 16; in the chain offered before a first game, the next lesson starts, and after the
   * third or on leaving, the game itself.
   */
  public static void finishLesson(long dt) {
    unloadPack(lessonNumber);
    if (lessonNumber == 5 && lessonTextIds[0] == 132)
      tutorialFlags |= 1;
    else if (lessonNumber == 6 && lessonTextIds[0] == 142)
      tutorialFlags |= 2;
    else if (lessonNumber == 7 && lessonTextIds[0] == 151)
      tutorialFlags |= 4;
    saveState(1);
    if (fromTutorialMenu) {
      inTutorial = false;
      initMenu();
      openMenu(16);
      appState = 7;
      return;
    }
    if (lessonNumber == 7 || lessonTextIds[0] == 21) {
      endTutorial();
      lessonNumber = -1;
      playerCount = 1;
      resetGame();
      return;
    }
    lessonNumber++;
    lessonStep = 0;
  }

  /**
   * Steps 17, 19 and 26-30: the board keys work, and the target cell (lessonTargetCol, lessonTargetRow) moves
   * on once the cursor stands on it (26-29) or the tile of rack slot lessonTargetSlot lies on it (17,
   * 19, 30). Clearing the target lets the player confirm (submitMove); 26-29 end in step 4.
   */
  public static void updateCursor() {
    processActions();
    if (lessonTargetSlot == -1 || lessonTargetCol == -1 || lessonTargetRow == -1)
      return;
    if (!(lessonTargetSlot > 6 || (byte) (handTiles[0][lessonTargetSlot] & 0xFF) == -1
        && handTiles[1][lessonTargetSlot] == (board[lessonTargetCol][lessonTargetRow] & 0x1F)))
      return;
    boolean onTarget = lessonTargetCol == boardCursorCol && lessonTargetRow == boardCursorRow;
    switch (lessonStep) {
    case 17:
      switch (lessonTargetSlot) {
      case 0:
        lessonTargetSlot = 1;
        ++lessonTargetRow;
        break;
      case 1:
        lessonTargetSlot = lessonTargetCol = lessonTargetRow = -1;
        break;
      case 2:
        lessonTargetSlot = 5;
        ++lessonTargetRow;
        break;
      case 5:
        lessonTargetSlot = 0;
        lessonTargetRow += 2;
        break;
      }
      break;
    case 19:
      if (lessonTargetSlot == 0) {
        lessonTargetSlot = lessonTargetCol = lessonTargetRow = -1;
      } else if (lessonTargetSlot == 2) {
        lessonTargetSlot = 0;
        lessonTargetRow += 2;
      }
      break;
    case 26:
      // The cursor is led along (2, 3), (2, 2), (3, 2) and (3, 3).
      if (!onTarget)
        break;
      if (lessonTargetCol == 2 && lessonTargetRow == 3)
        --lessonTargetRow;
      else if (lessonTargetCol == 2 && lessonTargetRow == 2)
        ++lessonTargetCol;
      else if (lessonTargetCol == 3 && lessonTargetRow == 2)
        ++lessonTargetRow;
      else if (lessonTargetCol == 3 && lessonTargetRow == 3) {
        lessonTargetSlot = lessonTargetCol = lessonTargetRow = -1;
        lessonStep = 4;
      }
      break;
    case 27:
    case 28:
    case 29:
      // 27 waits for a tile picked up on the target cell, 28 for it put down there.
      if (lessonStep == 27 && !(onTarget && cursorMode != 0) || lessonStep == 28 && !(onTarget && cursorMode == 0))
        break;
      lessonTargetSlot = lessonTargetCol = lessonTargetRow = -1;
      lessonStep = 4;
      break;
    case 30:
      switch (lessonTargetSlot) {
      case 3:
        lessonTargetCol += 2;
        lessonTargetSlot = 4;
        break;
      case 4:
        lessonTargetSlot = lessonTargetCol = lessonTargetRow = -1;
        break;
      case 5:
        ++lessonTargetCol;
        lessonTargetSlot = 3;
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
    if (lessonNumber == 5 && lessonTextIds[0] == 117) {
      handTiles[0][0] = (short) (handTiles[0][0] & 0xFF00 | 9);
      handTiles[0][1] = (short) (handTiles[0][1] & 0xFF00 | 10);
      handTiles[0][2] = (short) (handTiles[0][2] & 0xFF00 | 2);
      handTiles[0][3] = (short) (handTiles[0][3] & 0xFF00 | 4);
      handTiles[0][4] = (short) (handTiles[0][4] & 0xFF00 | 18);
      handTiles[0][5] = (short) (handTiles[0][5] & 0xFF00 | 0);
    } else if (lessonNumber == 6 && lessonTextIds[0] == 133) {
      handTiles[0][0] = (short) (handTiles[0][0] & 0xFF00 | 19);
      handTiles[0][1] = (short) (handTiles[0][1] & 0xFF00 | 4);
      handTiles[0][2] = (short) (handTiles[0][2] & 0xFF00 | 1);
      handTiles[0][3] = (short) (handTiles[0][3] & 0xFF00 | 20);
      handTiles[0][4] = (short) (handTiles[0][4] & 0xFF00 | 4);
      handTiles[0][5] = (short) (handTiles[0][5] & 0xFF00 | 2);
    } else if (lessonNumber == 7 && lessonTextIds[0] == 143) {
      handTiles[0][0] = (short) (handTiles[0][0] & 0xFF00 | 0);
      handTiles[0][1] = (short) (handTiles[0][1] & 0xFF00 | 11);
      handTiles[0][2] = (short) (handTiles[0][2] & 0xFF00 | 5);
      handTiles[0][3] = (short) (handTiles[0][3] & 0xFF00 | 0);
      handTiles[0][4] = (short) (handTiles[0][4] & 0xFF00 | 13);
      handTiles[0][5] = (short) (handTiles[0][5] & 0xFF00 | 0);
    } else if (lessonNumber == 7) {
      handTiles[0][0] = (short) (handTiles[0][0] & 0xFF00 | 3);
      handTiles[0][1] = (short) (handTiles[0][1] & 0xFF00 | 6);
      handTiles[0][2] = (short) (handTiles[0][2] & 0xFF00 | 0);
      handTiles[0][5] = (short) (handTiles[0][5] & 0xFF00 | 18);
    }
    fillHandFromPool();
    for (int i = 0; i < 6; i++)
      handTiles[1][i] = (short) (byte) (handTiles[0][i] & 0xFF);
  }

}
