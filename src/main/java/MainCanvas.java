

import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {
    /**
     * The one open player: replaced by openPlayer, closed and set to null by closeMedia, and while
     * it is null updatePlayback does nothing.
     */
    /**
     * Shared by playSound and startMusic, which fetch its VolumeControl, and by resetAudio, which
     * stops it and then closes it.
     */
    // A grid cell whose low five bits are 31, or whose 0x20 flag is set, is blocked and ends a word.
    // Direction 0 walks along the first grid index, direction 1 along the second one.
    /**
     * Shared state: everything apart from dataInput is static, so every MainCanvas instance reads
     * and writes the same values.
     */
    public static Player player = null;
    /**
     * Resource stream the player was created on, so it stays open for the player's life and is
     * closed together with it in closeMedia.
     */
    public static InputStream dataStream = null;
    // Playback request flags: 1 = rewind, 2 = stop, 4 = restart, 8 = loop
    public static int loadIndex = 0;
    // 1 while a playback request is pending, reset by playerUpdate or when the call fails
    public static int phase = 0;
    /**
     * Registered as the listener of every player that openPlayer creates, so playerUpdate runs on
     * this object for all playback events.
     */
    public static MainCanvas instance;
    /**
     * Clock snapshot taken for the current frame; run() measures elapsed time against it.
     */
    /**
     * loadNames reads this after resetFrameTime to measure how many milliseconds each polling pass
     * took.
     */
    public static long clockMillis;
    /**
     * Start time of the previous frame; 0 means no frame has run yet.
     */
    public static long lastFrameTime = 0L;
    /**
     * Bit field read by the loop: bit 0 set means running, bits 0 and 1 both set mean paused, and
     * bit 2 is added on start and resume. pauseGame stores 3, resumeGame stores 5 and stopGame
     * stores 0.
     */
    /**
     * When both low bits are set, every sound method returns at once; for example level 7 gives 7
     * & 3 = 3 and is silent, while level 1 can play.
     */
    public static int level = 1;
    public static boolean blinkPending = false;
    public static byte[][] palettes;
    public static byte[][][] mapLayers;
    public static byte[] imageBuffer;
    public static byte[] audioBuffer;
    public static int bufferPos = 1;
    public static int chunkStart;
    public static int[] crcTable = null;
    /**
     * Fixed leading bytes of every built image; createSprite copies them to the start of
     * imageBuffer and then fills in the width and height bytes at offsets 19 and 23.
     */
    // PNG signature followed by the start of an IHDR chunk
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 3, 0, 0, 0};
    /**
     * Closing bytes appended after the pixel data of every built image.
     */
    public static byte[] pngFooter = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static int[] pixelBuffer = null;
    public static int frameIndex;
    public static int frameCount;
    /**
     * Due time of each queued key entry; 0 means due at once.
     */
    public static long[] keyTimes;
    /**
     * Queued key masks, each copied from a keyMap entry; scrollOffset counts them, up to 6.
     */
    public static int[] keyQueue;
    public static int scrollOffset = 0;
    /**
     * 0 means every queued entry is used for a single frame; 1 means due entries repeat every 1000
     * ms until the key is released.
     */
    public static byte keyMode;
    /**
     * A key code's position in this table is its bit number in key masks; where a code appears
     * twice, indexOfKey only ever finds the first position.
     */
    public static short[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6, 53, -5, 0, 0, -7, 0, 35, 42, -3, -4, -1,
            -2, 52, 54, 50, 56, 0, 0, 0, 0};
    /**
     * Masks collected for the current frame; keyCount of them are valid until clearPendingKeys.
     */
    /**
     * Holds keyEventCount queued key codes that updateMenu handles in order; a successful select
     * returns at once, so events queued after it in the same frame are not handled.
     */
    /**
     * Holds the key codes buffered since the last update. Only the first keyCount entries are
     * valid, and every update method handles them in order within one call.
     */
    /**
     * Only the first keyCount entries are meaningful, and each input handler loops over exactly
     * that prefix.
     */
    /**
     * updateState fills only index 0 and sets keyCount to 1 before each updateAnimation call, so
     * one pending code is seen at a time.
     */
    public static int[] keyCodes2;
    /**
     * Count of valid entries in keyCodes2. loadNames and runLoadScene set it to zero so that
     * pending keys are dropped.
     */
    public static int keyCount = 0;
    public static int cheatFlags;
    /**
     * Pixel width of each font code, minus one; drawing and measuring add one pixel of spacing per
     * character.
     */
    public static byte[] charWidths;
    public static byte[] glyphHeights;
    public static byte[] glyphBaselines;
    public static byte[] fontTable;
    public static byte[] dataBufferB;
    public static Image fontImage;
    /**
     * Offset from the top of a line to the y passed to drawGlyph; baseline-anchored text is raised
     * by this amount.
     */
    public static int stepCount;
    public static byte[][] letterData = new byte[26][];
    public static int[] letterValues = new int[26];
    public static String[] letterNames = new String[26];
    /**
     * Character of each glyph slot; moveCount slots are in use.
     */
    /**
     * Font character set: a character's byte code is its index here, and encodeText searches only
     * the first moveCount entries.
     */
    public static char[] charBuffer;
    public static int selectedIndex = -1;
    public static int moveCount;
    /**
     * Number of glyph slots, which is the count stored in the font file plus 2.
     */
    public static int countdown;
    /**
     * Pen advance given to the 254 code wherever text is drawn, measured or wrapped.
     */
    public static byte difficulty = 1;
    /**
     * Vertical step between wrapped lines, also used for bottom and vertical-centre anchors.
     */
    public static int rowHeight = 0;
    /**
     * Expanded page text per cache slot, kept so loadPage can detect that a fresh expansion differs.
     */
    public static byte[][] bitmapRows;
    /**
     * Ring of the five most recently checked pages, -1 when empty; pendingAction is the next entry
     * to overwrite.
     */
    public static short[] enemyPositions;
    public static int pendingAction = 0;
    /**
     * Encoded text by page number, filled by loadPack and cleared by unloadPack.
     */
    public static byte[][] gridBytes;
    public static byte currentPack;
    public static byte[][] packData;
    public static short[] wordLetters = new short[27];
    public static short[][] glyphMaps = new short[12][];
    public static byte menuState = 0;
    public static int menuIndex = 0;
    public static int menuCount;
    public static int menuTop;
    public static int menuSelection;
    public static int[] menuItems;
    public static int menuOffset;
    public static short[] menuTexts = {5, 6, -1, 0, -1, 0, -1, 28, 30, 31, 32, 76, 35, 34, 33, 60, -1, 38, 39, 40, -1, 7, 41,
            42, -1, 5, 6, -1, 51, 78, 77, 50, 105, -1, 43, 44, -1, 55, 56, 57, -1, 79, 80, 81, -1, 85, 86, 87, 88, 89,
            90, 91, 92, 93, 94, 95, -1, 52, 53, 54, -1, 61, -1, 49, -1, 0, -1, 0, -1, 46, 47, 48, -1, 63, -1, 0, -1, 96,
            98, 76, 7, 99, 103, -1, 5, 6, -1, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, -1, 62, -1, 100, -1,
            101, -1, 104, -1, 102, -1, 79, -1, 65, 66, 67, 68, 69, 70, 71, -1, 0, -1, 7, -1};
    /**
     * Value passed to dispatchAction for each group number.
     */
    /**
     * Menu type per menuId: openMenu treats types 0 and 6 specially, and drawMenuItem paints no
     * highlight bar for type 3.
     */
    /**
     * Holds a scene type for each page. Types 1 to 4 have their own update and paint methods, and
     * every other value, including 0, 5 and 6, uses the default scene.
     */
    /**
     * Indexed by currentPage in drawBackdrop, where a value of 6 on gameScreen 7 bypasses the
     * cached background buffer.
     */
    public static short[] menuTypes = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 5, 1, 2, 0, 4, 4, 4, 4, 4, 4, 4,
            6, 1, 2};
    // title text of each menu, -1 for the header image
    public static short[] menuTitles = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 33, -1, 4, 7,
            105, -1, 98, 99, 103, -1, -1, 41, -1, 4};
    /**
     * Ten masks; menuKeyMasks below repeats the first four of them.
     */
    /**
     * updateState hands bitmasks to setKeyMap when currentState is 9 and commandCodes otherwise.
     * The first four values of the two tables match, so those codes map under either table.
     */
    /**
     * Passed to setKeyMap by resetGame3 and by switchScreen case 0.
     */
    public static int[] actionKeyMasks = {17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072};
    /**
     * Holds exactly the key-command codes that the update methods compare keyCodes2 entries
     * against.
     */
    /**
     * These are the codes handed to setKeyMap in processMenuEvents. The last three also appear as
     * the case labels in handleBoardKeys and processMenuEvents, and the first four are matched by
     * applyTriggers.
     */
    public static int[] menuKeyMasks = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled;
    public static int scoreValue = 0;
    public static short wordIndex;
    /**
     * Together with blinkOn and cardIds[0], decides which layers paintBoard() leaves out and
     * whether paintTiles() highlights the slot at boardX.
     */
    public static boolean paused = false;
    public static boolean gameOver;
    public static long startTime;
    public static boolean needsRepaint;
    public static boolean loading;
    public static int lastKey = -1;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static boolean dragging;
    public static int[] highScores;
    public static int score = 0;
    public static int multiplier = 1;
    public static long lastTick;
    public static byte stateIdle = 0;
    public static byte stateFinished = 3;
    public static byte stateRunning = 2;
    public static byte stateStarting = 1;
    public static int timeLeft;
    public static Image[] tileImages;
    public static int tileCount = 0;
    public static String[] textLines = new String[10];
    public static String playerName = null;
    public static String statusText = null;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * boardX, boardY and boardSize together name the tutorial target: boardX indexes attrTable
     * columns, boardY and boardSize index board's row and column, and -1 in any of them means no
     * target.
     */
    /**
     * Index of the bottom slot that paintTiles() hands to drawCellHighlight() in the listed paused
     * states.
     */
    /**
     * Hand slot that the scripted steps require when confirming; advanceTutorial only advances the
     * script while this is -1.
     */
    public static int boardX;
    /**
     * Cell the cursor must be on before a cell can be taken or confirmed during the scripted
     * tutorial states.
     */
    public static int boardY;
    public static int tileSize;
    /** Randomizer. */
    public static Random random = new Random();
    public static int schemeIndex = 0;
    public static int[][] colorSchemes = {{5807346, 15883352, 6842472, 1617743, 10901720, 16672724, 16748338},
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
     * alphaModes and bitmapOffsets both have seven entries indexed by paletteIndex, so
     * paletteIndex must stay in 0 to 6. Each value is split into a high and a low byte for
     * loadImages; for example, 0x203 gives 2 and 3.
     */
    public static int[] boardTileFrames = {0, 515, 256, 512, 514, 513, 768};
    /**
     * loadIcons reads the entry at paletteIndex and splits it into high and low bytes for the
     * image request.
     */
    public static int[] borderTileFrames = {1024, 2560, 1280, 1536, 2304, 2048, 1792};
    /**
     * Packed values; loadFrames splits the entry chosen by paletteIndex into its high and low byte
     * for each of the four frame requests.
     */
    public static int[] cornerTileFrames = {2816, 3075, 3072, 3073, 3074, 3329, 3328};
    public static short bonusCount = 0;
    public static short comboCount;
    public static int[] highlightColors = {16628735, 16606975, 10961832, 11245291, 11175916, 9994457, 11175916, 16700136, 16677815,
            10702709, 11247820, 11244231, 10324925, 11244231, 16694187, 16682867, 11362638, 11248815, 11246757,
            10261406, 8430527, 16767616, 16755726, 12550410, 11252359, 11250547, 10527602, 8497830};
    public static boolean showHint;
    public static int hintCount = 0;
    public static boolean hintActive = false;
    public static int[] wordScores;
    public static int wordCount;
    public static int foundWord = -1;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static long popupTime;
    public static int animFrame;
    /**
     * Number of blank rows that setLines and paintLines place between list entries.
     */
    public static int animStep = 1;
    public static int animDelay;
    public static boolean animating = false;
    public static byte[] levelData;
    public static int levelIndex;
    public static byte[] levelFlags;
    public static byte levelStatus;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static Image backgroundImage = null;
    public static Image logoImage;
    public static Image titleImage;
    public static Image frameImage;
    public static Image arrowImage;
    public static Image cursorImage = null;
    public static int[] rgbBuffer = null;
    public static boolean transitionActive;
    public static long transitionStart;
    public static int transitionStep;
    public static short transitionLength;
    public static byte transitionType;
    public static boolean menuVisible = false;
    public static boolean menuChanged = false;
    public static Image[] iconImages = null;
    /**
     * paintLines sizes its arrows and margins from element 0, so this array must be set before
     * scrollable text is painted.
     */
    public static Image[] buttonImages = null;
    public static Image[] letterImages = null;
    public static Image splashImage = null;
    public static boolean splashShown;
    public static boolean introDone;
    public static Image[] digitImages;
    public static int digitWidth;
    public static int digitHeight;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean firePressed;
    public static int pressX;
    public static int pressY;
    public static int repeatCount;
    public static boolean keyRepeat = false;
    public static int listX;
    public static int listY;
    public static int listWidth;
    public static int listHeight;
    public static int listTop;
    public static int listSize;
    public static int listSelection;
    public static byte[] textBuffer;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static String messageText;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static String titleText;
    public static int titleX;
    public static int titleY;
    public static int titleWidth;
    public static int titleHeight;
    public static long messageTime;
    public static int timerSeconds;
    public static int timerLimit;
    public static long timerStart;
    public static Image timerImage;
    public static int timerX;
    public static int timerY;
    public static boolean timerRunning;
    public static Image panelImage;
    public static byte language;
    public static char[] alphabet = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00fc', '\u00f1'};
    public static byte[][] dictionary;
    public static byte[] dictionaryIndex;
    public static short dictionaryStart = 0;
    public static short dictionaryEnd = 0;
    public static byte[] currentWord;
    public static int wordX;
    public static int wordY;
    public static int[] letterPositions;
    public static byte firstLetter;
    public static byte lastLetter;
    public static int gridX;
    public static int gridY;
    public static int gridWidth;
    public static int gridHeight;
    public static int[] rowOffsets;
    public static int[] columnOffsets;
    public static int rowCount;
    public static int columnCount;
    public static byte[] cellStates;
    public static int cellCount;
    public static byte[] cellLetters;
    public static short[] cellScores;
    public static int selectionStart;
    public static int selectionEnd;
    public static int selectionLength;
    public static int selectionScore;
    public static short bestWordScore;
    public static boolean wordValid;
    public static MainCanvas activeCanvas;
    public static short[][] wordLists;
    public static short[][] solvedWords;
    public static int[] statistics = new int[24];
    public static Image boardImage;
    public static Image tileImage;
    public static Image tileSelectedImage;
    public static Image tileLockedImage;
    public static Image bombImage;
    public static Image starImage;
    public static Image clockImage;
    public static Image heartImage;
    public static Image coinImage;
    public static Image bonusImage;
    public static Image barImage;
    public static Image barFillImage;
    public static Image[] effectImages;
    public static Image menuBackgroundImage;
    public static Image menuFrameImage;
    public static Image menuArrowImage;
    public static Image menuCursorImage;
    public static Image softkeyLeftImage;
    public static Image softkeyRightImage;
    public static Image scoreboardImage;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static int effectType;
    public static byte effectCount;
    public static int effectDuration;
    public static long effectStart;
    public static byte optionSound;
    public static byte optionMusic;
    public static byte optionVibration;
    public static byte optionLanguage;
    public static boolean optionsChanged = false;
    public static long lastSaveTime;
    public static boolean saveRequired;
    public static boolean saveInProgress = false;
    public static Image[] characterImages;
    public static Image characterImage;
    public static byte[] saveData;
    public static int unlockedLevel;
    public static int currentLevel;
    public static int maxLevel;
    public static boolean levelComplete = false;
    public static int levelScore;
    public static long levelStartTime;
    public static boolean levelFailed;
    public static boolean levelPerfect;
    public static long levelEndTime;
    public static int levelTarget;
    public static boolean bonusRound;
    public static boolean bonusEarned = false;
    public static boolean bonusShown = false;
    public static byte bonusTime;
    public static int bonusX;
    /**
     * bonusY and animOffset hold the width and height of one frame, worked out by loadAnimation.
     */
    public static int bonusY;
    public static int bonusValue;
    public static int bonusFrame;
    public static int bonusStep;
    public static long shakeTime;
    public static int shakeX;
    public static int shakeY;
    public static boolean shaking;
    public static int fadeLevel;
    /**
     * Pixel height of the text block for the item currently being laid out. Each layout pass
     * rewrites it before using it for positions.
     */
    public static int itemHeight;
    public static int fadeTarget;
    public static Image loadingImage;
    public static Image loadingBarImage;
    public static Image loadingFrameImage;
    public static Image creditsImage;
    public static Image helpImage;
    public static boolean resourcesLoaded = false;
    public static byte[] resourceData = null;
    public static Image screenBuffer = null;
    public static int loadProgress;
    public static long loadStart;
    public static int softkeyLeft;
    public static int softkeyRight;
    public static int softkeyWidth;
    public static int softkeyHeight;
    public static int pressedSoftkey = -1;
    public static int softkeyTimer;
    public static boolean softkeysVisible;
    public static int[] movementPaths = {208, 104, 0, 104, 3000, 1000, 0, 104, 208, 104, 3000, 1000, 208, 104, 0, 104, 3000, 1000,
            208, 104, 0, 104, 3000, 1000, 0, 104, 208, 104, 3000, 1000, 208, 104, 0, 104, 3000, 1000, 0, 104, 208, 104,
            3000, 1000, 208, 104, 0, 104, 3000, 1000, 104, 104, 104, 104, 3000, 1000, 104, 104, 104, 104, 3000, 1000, 0,
            104, 208, 104, 3000, 1000, 0, 104, 208, 104, 3000, 1000, 0, 166, 208, 41, 3000, 1000, 0, 104, 208, 104,
            3000, 1000, 0, 104, 208, 104, 3000, 1000, 104, 104, 104, 104, 3000, 1000, 208, 166, 0, 41, 3000, 1000, 104,
            104, 104, 104, 3000, 1000, 208, 104, 0, 104, 3000, 1000, 208, 104, 0, 104, 3000, 1000};
    public static boolean exitRequested = false;
    public static String versionText;
    public static long idleTime;
    public static Image overlayImage = null;
    public static boolean overlayVisible = false;
    public DataInputStream input;
    public int readOffset;
    public int readLength;
    public int readCount;
    public int readLimit;
    public String resourceName;
    public byte resourceType;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Its class loads sound resources in openPlayer; if it is unset, the call throws inside
     * openPlayer's try and no sound is opened.
     */
    public static M midlet;
    public static MainCanvas currentCanvas;
    public static Display display;
    public static long frameTime;
    public static int[] keyMap = null;
    /**
     * Per-text caches for indexes 0 to 25: the encoded bytes, the measured width (glyphCrcs) and
     * the string that the cache was built from (labels).
     */
    public static byte[][] cachedTiles = new byte[26][];
    public static int[] glyphCrcs = new int[26];
    public static String[] labels = new String[26];
    /**
     * Group number of the current position, counted as separators passed in charMap.
     */
    /**
     * Index into charWidths2 that picks the scene type. Pages 21 and 22 get special handling in
     * updateInput and runLoadScene.
     */
    public static int currentPage;
    /**
     * Index into charMap of the current page's first item. combo2 - firstIndex gives the selected
     * item's position on the page, which indexes cellIcons, frameImages and paletteIndex.
     */
    public static int firstIndex;
    /**
     * Current position in charMap.
     */
    public static int combo2;
    public static int anim = 0;
    public static int currentState;
    public static int hitY;
    // bits 0..2 mark the items with text 52, 53 and 54
    /**
     * Bits 0 and 1 decide how many replayed key presses updateState performs on page 16, and
     * loading a stored round sets bit 3. Only the low byte is saved, and readByte sign-extends it,
     * so a set bit 7 reads back as a negative value.
     */
    public static int flags = 0;
    public static MainCanvas canvas;
    public static long clock;
    public static int playerState = 0;
    public static byte[] imageData;
    public static byte[] paletteData;
    public static int[] palette;
    // PNG IEND chunk
    // closing IEND chunk of a PNG file
    // PNG IEND chunk: zero length, "IEND" and its CRC
    public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static long[] timers;
    public static int[] timerStates;
    public static int frame = 0;
    public static byte keyIndex;
    public static int keyPressed = 0;
    public static int keyHeld;
    public static byte[] glyphX;
    public static byte[] glyphY;
    public static byte[][] textSlots = new byte[26][];
    public static String[] stringSlots = new String[26];
    public static byte[][] glyphBitmaps;
    /**
     * Indexed by section, section+9 and section+18; initCaches resets only the first nine to -1.
     */
    /**
     * Sized 6 * 3 + 9 = 27 entries, while animFrames gets 12 rows whose inner arrays start null.
     */
    public static short[] keyStates = new short[27];
    /**
     * Twelve cache slots: element 0 is the page, element 1 the wrap width or -1 while no wrap is
     * stored, then line end and width pairs.
     */
    public static short[][] animFrames = new short[12][];
    /**
     * Next slot to evict when a page has none, cycling round-robin through twelve.
     */
    public static byte cacheSlot = 0;
    /**
     * Top of the saved-position stack in hiScores; -1 when empty.
     */
    public static int maxCombo;
    public static int[] hiScores;
    public static int maxLines = 1;
    /**
     * Gates both updateFrame and paintScene. enterScene clears it while a scene is being rebuilt.
     */
    public static boolean active2 = true;
    public static Image hudIcon4;
    public static Image hudIcon3;
    public static int cursorX2;
    /**
     * One entry per slot; zero or nonzero picks which counting rule countFreeCells and
     * countFlankingCells use.
     */
    /**
     * The board cursor is drawn only while the entry for activeIndex is 0.
     */
    /**
     * Indexed by activeIndex and by player index below choice: zero routes a turn to
     * handleHumanTurn, and a non-zero value is passed to setDifficulty in endRound.
     */
    public static byte[] cellFlags;
    /**
     * startGame creates this as a one-element array and resetSession sets it back to null.
     * cardIds[0] is the value that beginLevel, applyTileMap and the cursorRow 31 and
     * handleMenuSelection branches switch on.
     */
    /**
     * Element 0 is the tutorial step number; advanceTutorial raises it by one per call and halts
     * at 132, 142 or 151.
     */
    /**
     * Only element 0 is read here, compared with fixed codes in paintBoard() and paintTiles().
     */
    public static int[] cardIds;
    public static boolean bitsReady;
    /**
     * Total line count of the list stored by setLines, counting the gap rows between entries.
     */
    public static int baseLevel;
    public static Image hudIcon2;
    public static Image hudIcon1;
    /**
     * Bit 1 decides whether the default scene resets or plays audio. Higher bits hold the settings
     * that updateSettings writes and refreshClock reads back.
     */
    /**
     * Bit 1 must be set for any sound to play, since (flags2 & 2) >> 1 has to equal 1.
     */
    /**
     * Saved as a short in both record 1 and record 3. Bit 1 keeps its current value when a stored
     * round is loaded, instead of taking the stored one.
     */
    public static short flags2;
    /**
     * Reference time for animate; beginPlay sets it to clock so the 500 ms period restarts.
     */
    public static long deadline;
    /**
     * Mode switch: 5 makes growTile() act on bottom slots, 6 changes revealTiles() and the drawing
     * of bit-5 cells, and 2 swaps shapes 1 and 3 in paintCells().
     */
    public static int bannerY;
    public static byte difficulty2;
    /**
     * Tutorial mode code: 4 after a plain step, 5 at a halt step, and 17, 19 or 26 to 30 choose
     * the branch in updateTutorialTarget.
     */
    public static int cursorRow;
    /**
     * Player index written into cells from bit 6 up and used to pick the playerModes entry.
     */
    public static int activeIndex;
    /**
     * Line width in pixels used by setLines and paintLines when counting and drawing lines.
     */
    public static int elapsedTicks;
    /**
     * Height in pixels of the scrolling text area, set from setLines' third argument.
     */
    public static int drawOffsetY;
    public static int selection;
    public static boolean fullScreen;
    public static byte animFrameB = 3;
    public static byte animFrameA = 0;
    /**
     * Milliseconds left before the open dialog ends; a value of zero or below means there is no
     * timeout.
     */
    public static long nextEventTime;
    public static int cursorCol = -1;
    public static boolean upArrowPressed;
    public static boolean downArrowPressed;
    public static boolean forceSelect = false;
    public static boolean suspended;
    /**
     * paintBoard() skips the timer when this is 26.
     */
    public static int nextState;
    public static boolean dirty;
    public static int choice;
    public static boolean configValid = false;
    public static byte animFrameC = 2;
    public static Image offscreenImage;
    public static byte[][] pageData = new byte[26][];
    public static boolean busy;
    public static short cursor;
    public static boolean doneFlag;
    /**
     * Highest allowed scrollOffset; zero makes paintLines compute it again on its next call.
     */
    public static int bestScore2;
    public static int[] lines;
    public static boolean active = false;
    public static long delayMs;
    /**
     * inSequence, fullScreen and alertShown are all cleared at the end of updateState, and
     * loadMenuImages does nothing while fullScreen or alertShown is set.
     */
    public static boolean inSequence = false;
    public static int textScroll;
    public static int countdown2;
    /**
     * When false and the game is not paused, paintBoard() returns before drawing the timer.
     */
    public static boolean hasSelection;
    public static int scrollDir;
    public static int gridX2;
    public static byte animFrameD = 1;
    public static int soundMode = 1;
    public static int gameState;
    public static int frameDelay;
    public static Image bufferImage;
    public static String[] textCache = new String[26];
    public static char[] textChars;
    public static short[] textOffsets = new short[27];
    public static short menuParam;
    /**
     * While this is not -1, drawMenuItem draws no side arrows beside the selection.
     */
    public static int editIndex = -1;
    public static int pageCount = 1;
    public static int mascotX;
    public static Image[] frameImages;
    public static int keyState;
    /**
     * Column index into colorPalette; drawFrame reads rows 18, 19 and 20 with it.
     */
    /** Selects the column of colorPalette used for every colour lookup. */
    public static short paletteIndex = 0;
    public static short savedThemeIndex;
    public static int stateTimer;
    public static Image[] arrowImages = null;
    public static Image headerImage = null;
    public static Image[] scrollArrowsPressed;
    /**
     * Signed swing counter; the draw methods use only its absolute value as extra horizontal
     * distance between an item and its side arrows.
     */
    /**
     * Cycles so that its absolute value bounces between 0 and half the arrow width. paintTimeValue
     * pushes the arrows outward by that amount.
     */
    public static int arrowOffset;
    public static boolean mascotShown;
    public static boolean alertShown;
    public static boolean scrollingList;
    /**
     * Row of the selected item within the visible rows; drawScrollingItems starts drawing this
     * many items before the selection.
     */
    /**
     * The row within the visible window where the selection sits. paintSelectedRows starts drawing
     * cursorOffset items before combo2.
     */
    public static int cursorOffset;
    /**
     * Number of item rows visible at once in the price scene, which also sets how the spare
     * vertical space is divided.
     */
    public static int visibleCount;
    public static Image lockIcon;
    public static Image mascotImage;
    public static long mascotTime;
    public static int bestTime;
    public static boolean digitsPlain;
    public static int spaceBuilt;
    public static int statusIndex;
    /**
     * Holds ten name slots, where an empty string marks a free slot. addName needs every slot to
     * be non-null, which loadNames ensures first.
     */
    /**
     * labelFor serves these ten strings for label indexes 16 upward, so index 16 reads labels2[0].
     */
    public static String[] labels2 = new String[10];
    public static String clockText = null;
    public static String message = null;
    /**
     * Stepped by 5 within 15 to 60 by updateSettings. refreshClock seeds it from bits 8 to 12 of
     * flags2.
     */
    public static int priceAmount;
    /**
     * hourValue and minuteValue together hold one duration. updateSettings steps the total in
     * 5-minute steps and stops lowering at 25 minutes and raising at 180.
     */
    public static int hourValue;
    public static int minuteValue;
    public static int bestScore;
    public static int aimIndex;
    public static Image[] cellIcons = null;
    public static int lastRowCount;
    public static int altDir;
    public static boolean sliding;
    /**
     * Name bytes stored in 7-byte slots, scanned by loadNames on every polling pass.
     */
    /**
     * Ten slots of seven bytes. A slot whose first byte is -1 is free, and solutionScores holds one
     * score per slot.
     */
    public static byte[] solutionData;
    public static byte defaultLevel;
    public static byte defaultTimer;
    public static int soundTrack = 0;
    public static int tickCount;
    public static int loadStep = 0;
    public static int selectedItem = -1;
    public static int lineCount;
    public static int lineSpacing;
    public static int cursorStep;
    public static int pageOffset;
    public static boolean endingFlag = false;
    /**
     * A value of -1 means no stage is running; handleMenuSelection restores it after the last
     * stage. Values 5, 6 and 7 select the scripted boards.
     */
    public static int stage = -1;
    public static int iX;
    public static int iY;
    public static int mapW;
    public static int mapH;
    public static long timerMs;
    public static int boardSize;
    /**
     * When set while paused with cardIds[0] equal to 120, drawPanel2 skips drawing for that frame.
     */
    public static boolean blinkOn = false;
    /**
     * bufferA, bufferB and cellFlags hold one byte per entry for the first choice entries and are
     * saved as triples in that order. initUnitArrays gives bufferA and bufferB four entries, which
     * bounds choice when saving and loading.
     */
    /**
     * Per-slot scores, drawn as two digits; bufferB holds units still to be moved into them.
     */
    public static byte[] bufferA;
    public static byte[] bufferB;
    public static int highScore;
    public static int[] scoreTable = null;
    public static int tileIndex;
    public static int tileOffset;
    public static int messageTimer;
    /**
     * Start of the run in revealTiles(), used as the first board index.
     */
    /**
     * Start cell of the scripted word that advanceTutorial sets up.
     */
    public static int cursorRow3;
    /**
     * Start of the run in revealTiles(), used as the second board index.
     */
    public static int cursorCol3;
    /**
     * 0 makes revealTiles() walk its run along the first board index; any other value walks the
     * second.
     */
    public static int bestDir;
    /**
     * Letters of the string being built, with charQueue[0] lying at grid position (edgeRowPos,
     * edgeColPos). It must hold at least one more entry than the longest run, because prependLetter
     * shifts into index wordSize.
     */
    /**
     * Scratch buffer for one run of letters in packWords; it needs room for at least 7 bytes,
     * since a run can fill a whole row or column.
     */
    public static byte[] wordBuffer;
    public static int wordLength;
    public static int messageIndex;
    /**
     * Each cell packs two fields into a short. The scripted writes keep the high byte through &
     * 0xff00 and replace only the low byte.
     */
    /**
     * Only the low five bits of a cell are compared, against attrTable[1] in updateTutorialTarget.
     */
    /**
     * Indexed [first][second] with both in 0..6. Low five bits give a charMapping index, 31 or bit
     * 0x20 marks a blocked cell.
     */
    /**
     * Save and load index it as 7 by 7. A cell whose low five bits are 0x1F counts as holding no
     * card.
     */
    /**
     * 7x7 cells, indexed [row][column], packed as letter, new-placement bit and owner bits.
     */
    // Low 5 bits of a cell hold the letter (31 = empty), bit 5 marks a selected cell.
    /**
     * 7x7 cells. Bits 0-4: value (31 = empty), bit 5: special flag,
     * bits 6-7: colour set, bit 10 and bit 14: spreading flags,
     * bits 11-13: special shape / growth stage.
     */
    /**
     * Writes keep the upper byte with & 0xff00; resetBoard also clears bits 10, 11 to 13 and 14 of
     * every cell.
     */
    /**
     * Each cell is a short bit set; endRound clears bits 5, 10, 11–13 and 14 in every cell before
     * the next round.
     */
    /**
     * Each cell packs fields into bits: bits 0-4 (the value 31 acts as a marker), bit 5 a flag,
     * bits 6-7 an owner index, bits 10 and 14 flags, and bits 11-13 an animation phase.
     */
    public static short[][] board;
    /**
     * Row 0 entries carry flag bits 0x100, 0x200 and 0x1c00 above a low-byte value. applyTileMap
     * copies those low bytes into row 1.
     */
    /**
     * Row 1 holds the six candidate letters, whose low byte is a charMapping index.
     */
    /**
     * Row 0 is the rack: the low byte of each entry is a letter index, or 0xff once used.
     */
    /** Row 0: bottom row slots (bits 0-7 value, bits 8/9 flags, bits 10-12 stage). */
    /**
     * Row 0 is the live hand, with the tile in each slot's low byte and 0xff marking it empty;
     * copyDeckToHand restores row 0's low bytes from row 1.
     */
    /**
     * Row 0 holds the six hand slots: the low byte is the tile type (0xFF, read as byte -1, marks
     * an empty slot), bits 8 and 9 are flags and bits 10–12 form a 3-bit field. Row 1 keeps a
     * sign-extended copy of the types.
     */
    public static short[][] attrTable;
    /**
     * Tutorial mode 27 advances only while this is nonzero, and mode 28 only while it is zero.
     */
    // 0=not selected; 1=firstPartSelected; 2=secondPartSelected
    public static int lockA = 0;
    /**
     * cursorRow2 and cursorCol2 are compared with boardY and boardSize to see if the player stands
     * on the target.
     */
    // Cursor position
    public static int cursorRow2;
    public static int cursorCol2;
    public static boolean hintVisible = false;
    public static int hintX;
    public static int hintY;
    public static int hintStep;
    public static int hintTimer;
    public static boolean canAct;
    /**
     * Animation phase: 0 is about to play, 1 is playing, 2 is stopped and 3 is reset on the next
     * tick.
     */
    public static int animPhase;
    /**
     * animY and animTargetY are the left and top of the clip where drawAnimation shows the frame;
     * advanceTutorial copies them into mapW and mapH.
     */
    public static int animY;
    public static int animTargetY;
    public static int slideX;
    public static int slideY;
    public static int animWidth;
    /**
     * In looping mode, advanceFrame wraps the frame back to animWidth once it passes animHeight.
     */
    public static int animHeight;
    public static int animOffset;
    public static int slideStep;
    public static int slideTimer;
    public static int lastSound = -1;
    public int boardCol;
    public int boardCount;
    public int instanceC;
    public int bitPos;
    public static int decodeDepth = 0;
    public static int ax;
    public static int ay;
    public static int animTimer;
    /**
     * Two parallel rows indexed by a 5-bit symbol: row 0 holds the first input byte, and row 1
     * holds the second or -1 when the symbol matches one byte.
     */
    public static byte[][] decodeTables;
    /**
     * Tree nodes of three bytes each; in byte 0, bit 7 is tested on a first child, bit 6 marks the
     * last sibling, bits 5 to 1 hold the symbol, and bit 0 joins bytes 1 and 2 to form a 17-bit
     * child index.
     */
    public static byte[] compressedData;
    /**
     * Outcome of the last lookup: startDecode presets 3 for no match, 2 means a prefix matched,
     * and 1 means a full match.
     */
    /**
     * Read after every searchInFolio call. Value 1 counts as a full match in canPlaceLetter and
     * recordSolution, 2 lets the search go on without recording, and 3 makes fillWordForward drop
     * the last letter.
     */
    public static short decodeResult = 0;
    public static int decodeIndex;
    /**
     * Node index per tree depth; it is sized 7 by allocateBuffers, which bounds the depth a lookup
     * can reach.
     */
    public static int[] decodeStack;
    /**
     * Candidate index chosen at each depth of the forward backtracking, indexed by wordQueueIndex.
     * The stored value is also where the next retry resumes.
     */
    public static int[] newCharWords;
    /**
     * Same as newCharWords for the letters in front of the word, indexed by innerLoopCount.
     */
    public static int[] crossingWords;
    /**
     * Scratch buffer for the crossing word built by canPlaceLetter.
     */
    public static byte[] cryptWord;
    public static short[] solutionScores;
    /**
     * Counts matches since the current start cell was found; findNextStartCell and generateGrid
     * reset it to 0.
     */
    public static int fieldIndex;
    /**
     * Start cell and direction at which generateGrid stopped. A row of -1 means a fresh search from
     * the top.
     */
    public static int lastRow;
    public static int lastCol;
    /**
     * True while recordSolution stores matches. It is false while a resumed search is still skipping
     * matches that were already stored.
     */
    public static boolean recordingSolution;
    public static long frameElapsed;
    /**
     * Current frame number within the strip.
     */
    public static int animStep3;
    public static int animCount;
    public static long frameDuration;
    public static boolean animReversed;
    public static int animMode;
    public static Image animImage;
    public static Image cornerBottomLeft;
    public static Image cornerTopRight;
    public static Image cornerBottomRight;
    /**
     * Selects altCompressedData instead of compressedData as the tree that decodeBytes walks.
     */
    public static boolean bonusMode = false;
    public static byte[] altCompressedData = null;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int frameCounter;
    public static int keyCode;
    public static int[] letterCounts = new int[26];
    public static int dialogState;
    public static int timer;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int buttonX;
    public static int buttonY;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int bonusPoints;
    public static int levelNumber;
    public static int levelCount;
    /**
     * Indexed by the low five bits of a grid cell, so only indices 0 to 29 map to a character; 31 is
     * the blocked marker and never reaches this table in the shown code.
     */
    /**
     * Indexed by the 5-bit letter code of a board cell, so codes 0 to 25 are a to z and 26 to 29
     * are the four accented letters; code 31 marks an empty cell and is never looked up.
     */
    /**
     * indexOfLetter returns a position in this table, so 30 letters map to 0..29, and the last
     * four are accented letters.
     */
    /**
     * Thirty symbols, so an index into this array fits in bitLength(29) = 5 bits when read by
     * readBits.
     */
    public static char[] letters = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
      'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00fc', '\u00f1'};
    /**
     * 0 or 1; any other value makes the search methods fall through their default cases and do
     * nothing.
     */
    public static short direction = 0;
    /**
     * Bit i is set while candidate i of attrTable[1] is used after the word. Six candidates need
     * bits 0 to 5 of the byte.
     */
    public static byte charInUse;
    /**
     * Bit i is set while candidate i is used in front of the word. tryPlaceLetter checks both masks,
     * so each candidate is placed at most once per string.
     */
    public static byte crossingInUse;
    /**
     * Scan position of findNextStartCell. A word found there begins at this cell.
     */
    public static int currentRow;
    public static int currentCol;
    /**
     * Grid position of charQueue[0]. prependLetter moves it back and advanceWordStart moves it
     * forward, so that edge plus wordSize always gives the cell just after the string.
     */
    public static int edgeRowPos;
    public static int edgeColPos;
    public static int wordQueueIndex;
    public static int innerLoopCount;
    public static int cryptWordSize;
    /**
     * Number of the match at which the last search stopped. On the next call, matches up to this
     * count are skipped before storing starts again.
     */
    public static int savedFieldIndex;
    public static short prevDir;
    public static int foundCount;
    public static int targetCount;
    public static int points;
    /**
     * Works as a played-once latch. Pages 2, 16 and 30 call playSound("a0.mid") only while it is
     * false and then set it, and nothing here sets it back.
     */
    public static boolean stateReady = false;
    public int chunkIndex;
    /**
     * Set true only after a stored round has been read completely in loadSaveData.
     */
    /** When true, initGame() keeps the existing board and attribute tables. */
    public static boolean initialized = false;
    public static int turnCount;
    public static int failCount;
    public static int alpha;
    /**
     * With bannerY 6, added to the y of cells carrying bit 5 in paintCells(); those cells stop
     * being drawn once bannerX + 24 reaches 208.
     */
    public static int bannerX = -1;
    public static Image highlightTile;
    public static Image coinImage2;
    public static Image bulletImage;
    public static Image explosionImage;
    public static Image doorImage;
    public static Image boostImage;
    public static Image altIcon;
    public static Image arrowLeft;
    public static Image arrowRight;
    public static Image hudIcon5;
    public static Image altArrowLeft;
    public static Image bannerImage;
    public static int animStep2;
    public static int animX;
    public static int animLimit;
    public static int animCounter;
    public static int bonusTotal;
    public static int currentBgId;
    public static int currentPalette;
    public static int width;
    public static int height;
    public static int width2;
    public static int height2;
    /**
     * Counts finished turns; endRound deals a fresh deck at every multiple of choice and resets
     * the count at choice * 2.
     */
    public static int cursorBottom;
    /**
     * Indexed by the card values found in board and attrTable. Loading a round decrements it once
     * per restored card.
     */
    /**
     * Per-tile counters: endTurn takes one away for each tile still in the hand, and
     * pickRandomSlot adds back one for each draw it rejects.
     */
    /**
     * Remaining tiles per type, 30 entries; drawRandomTile weights its pick by these counts.
     */
    public static byte[] cardCounts;
    /**
     * The only per-instance field.
     */
    public int tick;
    public static int loopCount = 0;
    public static int speedLevel = 1;
    public static byte[][] resourceBlocks = new byte[26][];
    public static int itemCount;
    public static byte loadStage = 0;
    public static int[] baseModes = {
        0, 515, 256, 512, 514, 513, 768
    };
    public static int[] extraModes = {
        2816, 3075, 3072, 3073, 3074, 3329, 3328
    };
    public static int[] paletteCache = null;
    public static long elapsedMs;
    public static boolean optionEnabled;
    public static boolean secondaryOption;
    public static int fadeLevel2;
    public static int bonusPerCell;
    public static int bonusPerUnit;
    /**
     * Best search score so far, paired with cursorRow3, cursorCol3, bestDir and bestWord; the alt
     * fields hold the candidate with the largest random key.
     */
    public static int ammo;
    public static String bestWord;
    public static int altRow;
    public static int altCol;
    public static int altScore;
    public static String altWord;
    public static int maxUnits;
    public static int combo;
    public static int panelOffset;
    public static int roundCount;
    public static Image iconSix;
    public static Image iconTen;
    public static Image iconSeven;
    public static Image iconEight;
    public static Image iconFirst;
    public static boolean inputHeld;
    /**
     * Result code of tryPlaceWord; 0 means the word was accepted.
     */
    public static int lastError;
    public DataInputStream dataInput;
    public static int screenMode;
    public static int currentScreen;
    public static boolean soundOn = true;
    public static int pendingKey;
    public static int[] tileBag;
    public static int[] savedScores = null;
    /**
     * growTile() advances a stage only while this is above 60.
     */
    public static long animTicks2;
    public static long slideTime;
    public static Image sceneImage;
    public static byte nextLevel;
    public static int totalScore;
    public static int wordScore;
    public static int cursorFrame;
    /**
     * Each word found by packWords takes a 5-bit slot, slot n at bits 5n to 5n+4; the slot is
     * cleared before it is written, so the initial all-ones value is replaced slot by slot.
     */
    public static int lastPlayedCard = -1;
    public static int bitShift;
    public static int shapeY;
    public static int lockA1;
    public static int cursorRow2b;
    public static int cursorRow2c;
    public static int lockE;
    public static int lockF;
    public static int boardX3;
    /** Tile colours, four per colour set. */
    public static int[] channelVolumes = new int[24];
    /**
     * Set by loadImage() and cleared by releaseImage(); it stays null if loading fails.
     */
    /**
     * setSubScreen points iconA and carImage at altIcon and one of the other loaded images, and
     * clearImages drops both references.
     */
    public static Image background2;
    public static Image carImage;
    public static Image iconA;
    public static Image[] frameImages2;
    public DataInputStream dataReader;
    public static boolean repaintPending;
    /**
     * dealCard and pickRandomSlot use these as counters: a special deal lowers cursorRight and
     * raises cursorLeft, other deals lower cursorTop, and a counter at zero or below makes
     * pickRandomSlot refuse.
     */
    /**
     * cursorLeft counts special tiles in the hand; cursorRight and cursorTop (set by countDeck)
     * count special and other tiles left in the deck.
     */
    public static int cursorLeft;
    public static int cursorTop;
    public static int cursorRight;
    public static int roundScore;
    public static int penaltyPoints;
    public static int timerTicks;
    public static M dialog;
    /**
     * Hand slot in use while a cell is held; moveNext and movePrevious keep it within 0..6, and
     * drawHeldMarker marks it under the board.
     */
    public static int attempts;
    /**
     * Low five bits of the cell taken by toggleHold, which is 31 when an empty cell was taken, or
     * -1 after resetPhase.
     */
    public static byte heldCard;
    public static int animDir;
    public static int baseX;
    public static int baseY;
    public static long blinkTimer;
    public static boolean isBusy;
    public static boolean canAdvance;
    public static int gridRow;
    public static int colCount;
    public static int crossLength;
    public static long elapsedMs2;
    /**
     * modeA holds whole minutes and modeB seconds of the countdown; defaultLevel and defaultTimer
     * are the values they restart from.
     */
    public static byte modeA;
    public static byte modeB;
    public static boolean blinkOn2 = false;
    public static long blinkMs;
    public static boolean timeOver;
    public static boolean hitFlag = false;
    public static long frozenTime;
    public static boolean musicQueued = false;
    public static int animCount2;
    public static int deckReady;
    public static int animGroup;
    public int boardRow;
    public int bytesRead;
    private static final int STATE_MENU1 = 0;
    private static final int STATE_MENU3 = 2;
    private static final int STATE_MENU5 = 4;
    private static final int STATE_LOADING_SPLASH = 5;
    private static final int STATE_LOADING_IN_GAME = 6;
    private static final int STATE_INIT_GAME = 8;
    private static final int STATE_INGAME = 9;
    private static final int STATE_INGAME_ANIM = 12;
    private static final int STATE_INGAME_STATUS = 17;
    private static final int STATE_INGAME_OVERVIEW = 22;
    private static final int STATE_INGAME_OVERVIEW2 = 23;
    private static final int STATE_INGAME_GAMECLEAR = 26;
    private static final int WIDTH = 208;
    private static final int HEIGHT = 208;
    public static int count;
    public static int baseState;
    /**
     * Each nonzero entry packs a larger value above bit 7 and a small value in the low bits; 1 <<
     * 8 equals 2 << 7, so all entries share one layout.
     */
    public static int[] cursorImageIndex = { 0,
			4 << 7 | 3,
			1 << 8 | 0,
			4 << 7 | 0,
			4 << 7 | 2,
			4 << 7 | 1,
			6 << 7 | 0 };
    public static boolean markerFlag;
    public static long cursorTime;
    public static String buildTag;
    public static long introTimer;
    public static boolean hasBackground = false;
    public String dataName;
    public byte bitBuffer;

    /*
     * Holds the game's shared state as static fields and drives sound playback through the Mobile
     * Media API. A sound starts with playSound, which resolves a content type from the file extension.
     * It then calls openPlayer, which loads the resource, creates and realizes a Player and stores the
     * request flags in loadIndex, but does not start anything. updatePlayback is called repeatedly and
     * carries out the rewind, restart and stop bits one step at a time; after each stop or start it
     * sets phase to 1 and then waits until playerUpdate, the listener on every player, resets phase on
     * an event other than end of media or device unavailable. closeMedia releases the single player
     * and its stream, and openPlayer always calls it first, so at most one sound is open at once.
     */
    /**
     * Closes the player before the stream it reads from and ignores any failure of either close.
     * Both fields are set to null, so a later updatePlayback returns at once and a later
     * openPlayer starts fresh. Does nothing when both are already null.
     */
    
    public static final void closeMedia() {
        if (player != null) {
            try{player.close();}catch(Exception e){}
            player = null;
        }
        if (dataStream != null) {
            try{dataStream.close();}catch(Exception e){}
            dataStream = null;
        }
    }
    /**
     * Maps a file name to a content type the device reports supporting. The extension after the
     * last dot is upper-cased and looked up, then checked against
     * Manager.getSupportedContentTypes(null), which lists types for all protocols; with no dot,
     * lastIndexOf gives -1 and the whole name becomes the extension. Example: for "tune.mid" the
     * extension is "MID" and the guess is "audio/midi"; a device listing "audio/midi" returns it
     * in the first pass, while one listing only "audio/x-midi" fails that pass and matches in the
     * second, so "audio/x-midi" is returned.
     */
    
    public static final String getMimeType(String url)
    {
        // Fallback for unknown extensions; it matches no reported type in the first pass, so it is
        // returned as is and openPlayer hands it unchanged to Manager.createPlayer.
        String mime = "no mime defined";
        // Upper-casing here lets every test below compare against an upper-cased literal, so
        // "Mid", "mid" and "MID" all map the same way.
        String format = url.substring(url.lastIndexOf('.') +
                                      1, url.length()).toUpperCase();
        if (format.equals("amr".toUpperCase()))      {
            mime = "audio/amr";
        }
        else if (format.equals("wav".toUpperCase())) {
            mime = "audio/x-wav";
        }
        else if (format.equals("mid".toUpperCase()) ||
          format.equals("midi".toUpperCase())) {
            mime = "audio/midi";
        }
        else if (format.equals("ott".toUpperCase())) {
            mime = "audio/ott";
        }
        else if (format.equals("mmf".toUpperCase())) {
            mime = "application/x-smaf";
        }
        else if (format.equals("bin".toUpperCase())) {
            mime = "audio/x-tone-seq";
        }
        else if (format.equals("mp3".toUpperCase())) {
            mime = "audio/mpeg";
        }

        // Let's check if the fileformat is really supported by the device:
        try {
            // Any failure of the query or of the loops lands in the empty catch, and the guessed
            // type from the table above is returned.
            String[] contentTypes = Manager.getSupportedContentTypes(null);
            // First pass: an exact match ignoring case, which returns the guessed type itself.
            for (int i = 0; i < contentTypes.length; i++) {
                if (contentTypes[i].toUpperCase().equals(mime.toUpperCase())) {
                    return mime;  // so lets play it
                }
            }
// if not, maybe the complete mime type doesn't match so lets search after
// file format:
            for (int i = 0; i < contentTypes.length; i++) {
                // Second pass: the upper-cased extension must appear inside a reported type after
                // its first character, so a device string that names the format under another
                // prefix is still found; for MMF, types containing SMAF also qualify. The first
                // listed type that qualifies is returned in the device's own spelling. BIN has no
                // row here, so it keeps its guessed type when the exact pass fails.
                if (  (format.equals("AMR")  &&
                       contentTypes[i].toUpperCase().indexOf("AMR") > 0) ||
                      (format.equals("WAV")  &&
                       contentTypes[i].toUpperCase().indexOf("WAV") > 0) ||
                      (format.equals("MID")  &&
                       contentTypes[i].toUpperCase().indexOf("MID") > 0) ||
                      (format.equals("MIDI") &&
                       contentTypes[i].toUpperCase().indexOf("MIDI") > 0) ||
                      (format.equals("OTT")  &&
                       contentTypes[i].toUpperCase().indexOf("OTT") > 0) ||
                      (format.equals("MMF")  &&
                       contentTypes[i].toUpperCase().indexOf("MMF") > 0) ||
                      (format.equals("MMF")  &&
                       contentTypes[i].toUpperCase().indexOf("SMAF") > 0) ||
                      (format.equals("MP3")  &&
                       contentTypes[i].toUpperCase().indexOf("MP3") > 0)
                      ) {
                    return contentTypes[i];  // so lets play it
                }
            }
        }
        catch (Exception f) {}
        // Reached when neither pass matches or the query fails, so the returned type may not be
        // one the device lists.
        return mime;
    }
    /**
     * Opens a sound from the application's resources and prepares it without starting it;
     * starting, rewinding and stopping happen later in updatePlayback, driven by the flags stored
     * here. Example: nAction = 4 | 8 = 12 asks for a looping restart, where bit 8 is read below
     * and bit 4 makes the next updatePlayback prefetch and start the player.
     */
    
    public static final void openPlayer(int nLoopEnd,
                                        String url, String mime, int nAction) {
        // Only one player is kept, so the previous player and its stream are released before these
        // fields are overwritten.
        closeMedia();  // close previous, just to be sure
        // Replaces any flags still pending from the previous sound instead of merging with them.
        loadIndex = nAction;  // set action
        try {
            // The leading slash makes the name absolute from the root of the application's
            // resources rather than relative to the class's package.
            dataStream = midlet.getClass().getResourceAsStream(
              "/"+url); // get stream
            player = Manager.createPlayer(dataStream, mime);  // open it
            // Registered before the player is ever started, so the STARTED event that clears phase
            // after the first start is delivered.
            player.addPlayerListener(instance);  // add playerlistener
            // In the Mobile Media API a loop count of -1 repeats the sound indefinitely; without
            // bit 8 the default of one play applies.
            if ((loadIndex & 8) == 8) {
                player.setLoopCount( -1);        // set loop
            }
            // Realizing is required before a control can be fetched; prefetching is left to
            // updatePlayback.
            player.realize();
            // get control for volume
            VolumeControl vc = (VolumeControl)
                               ( (Controllable) player).getControl(
              "VolumeControl");
            // A device may offer no volume control, and then the default volume stays; 50 is the
            // middle of the 0 to 100 level range.
            if (vc != null) {
                vc.setLevel(50);
            }
        }
        catch (Exception e) {
            // On any failure the stream and the player opened so far are closed, each only if it
            // was created.
            if (dataStream != null) {
                try{dataStream.close();}catch(Exception f){}
            }
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }
    /**
     * Entry point for sounds: resolves the content type from the name with getMimeType, then opens
     * the player with the given action bits. Example: playSound(0, "music.mid", 12) opens a
     * looping MIDI player that the next updatePlayback starts.
     */
    
    public static final void playSound(int nLoopEnd,
                                       String url,
                                       int nAction) {
        String mime = getMimeType(url);
        openPlayer(nLoopEnd, url, mime, nAction);
    }
    /**
     * Only sets the bit; a later updatePlayback carries out the rewind, first stopping a playing
     * sound and then starting it again from the beginning.
     */
    
    public static final void requestRewind() {
        loadIndex |= 1;  // set rewind action
    }
    /**
     * Only sets the bit; if a rewind or restart is also pending, updatePlayback handles that
     * first, so the stop happens on a later call.
     */
    
    public static final void requestStop() {
        loadIndex |= 2;  // set stop action
    }
    /**
     * Carries out at most one pending request per call and is meant to be called repeatedly. Each
     * call that starts the player or stops a started one sets phase to 1, and later calls return at
     * once until playerUpdate clears it on the resulting event. Trace with flags 1 | 2 = 3 on a
     * playing sound: the first call stops it; after the STOPPED event the next call prefetches,
     * seeks to 0, clears bit 1 and starts it; after the STARTED event the third call clears bit 2
     * and stops it again.
     */
    
    public static final void updatePlayback() {
        if (phase == 1) { // a request is still pending
            return;
        }
        // Nothing to act on after closeMedia or a failed open; the flags stay set as they are.
        if (player == null){
            return;
        }
        // Rewind and restart share the path below, and rewind is handled first when both are set.
        // Bit 8 is never touched here, so the loop setting stays as openPlayer left it.
        if ( ( (loadIndex & 1) == 1) || ( (loadIndex & 4) == 4)) {
            // A playing sound is stopped first and the call ends; the request bits stay set, so
            // the rewind or restart runs on the first call after the STOPPED event clears phase.
            if (player != null && player.getState() == 400) { // STARTED
                phase = 1;
                try {player.stop();}catch(Exception e){phase = 0;}
                return;
            }
            // Deallocating and prefetching again releases and reacquires the player's resources
            // before the start; failures are ignored and the start below is still tried.
            try {
                player.deallocate();
                player.prefetch();
            }
            catch (Exception f) {}
            // Only rewind seeks to the beginning; restart skips the seek and just clears its own
            // bit.
            if ( (loadIndex & 1) == 1) {  // set to start of media
                loadIndex &= ~1;
                try {
                    player.setMediaTime(0);
                }
                catch (Exception e) {}
            }
            else if ( (loadIndex & 4) == 4) {
                loadIndex &= ~4;
            }
            // Set before start so that calls made before the STARTED event arrives do nothing; a
            // start that fails sends no event, so the wait ends at once.
            phase = 1;
            try {player.start();}catch(Exception e){phase = 0;}
        }
        else if ( (loadIndex & 2) == 2) { // really stop
            // The bit is cleared before stopping, so a stop that fails is not tried again by later
            // calls.
            loadIndex &= ~2;
            // Blocks further requests until the STOPPED event reaches playerUpdate. Only a started
            // player sends that event, and a stop that fails sends none.
            if (player.getState() == 400) // STARTED
                phase = 1;
            try {player.stop();}catch(Exception f){phase = 0;}
        }
    }
    /**
     * Receives every event of the current player, which is passed in as the parameter and hides
     * the static field of the same name. Events are compared by reference with the PlayerListener
     * constants.
     */
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        // For these two events phase is left as it is, so a request that is still waiting on phase
        // keeps updatePlayback idle until some other event arrives.
        if (event == PlayerListener.DEVICE_UNAVAILABLE ||
          event == PlayerListener.END_OF_MEDIA) {
            // Errors from the explicit stop at the end of the media are ignored.
            if (event == PlayerListener.END_OF_MEDIA) {
                try {player.stop();}catch(Exception e){}
            }
        }
        else {
            // Any other event, such as STARTED or STOPPED following the calls in updatePlayback,
            // ends the wait so the next pending flag can be acted on.
            phase = 0;  // ready for the next request
        }
    }

    /*
     * Runs a full-screen FullCanvas game. A loop thread repaints, paces each frame to at least 65 ms
     * from the shared clock value, then hands queued key masks to the scene update; a Timer task is
     * scheduled every 2 ms. Sprites are built on the fly by wrapping raw page data from packed
     * resources into an indexed PNG byte stream in imageBuffer, using palettes and colour-swap styles
     * from /Pal.bin and /Sty.bin and checksums from a lazily built table. Text is drawn glyph by glyph
     * from a font atlas whose metrics and character slots come from a /fn resource. All state is
     * static and shared, so initBuffers must run before any sprite is built, and a font must be loaded
     * before glyphs are drawn.
     */
    
    
    
    
    
    
    
    
    
    
    /**
     *  Main game canvas: runs the game loop, handles key input, builds sprite
     * images from packed resources and draws bitmap font glyphs.
     */
    /**
     * @param display the MIDlet's display
     */
    
    public MainCanvas(Display display) {
        instance = this;
        // clock is zeroed first; run() derives all frame timing from this value.
        clock = 0L;
        new Timer().scheduleAtFixedRate(new Ticker(), 0L, 2L);
        initInputState();
        // Sets bit 2 without touching the running bit; the loop in run() still needs bit 0 set
        // before it does anything.
        level |= 4;
    }
    /**
     *  The main loop: repaints, waits for the frame time (at least 65 ms per
     * frame), then updates input and game state while the game is running.
     */
    
    public final void run() {
        while ((level & 1) == 1) {
            // State 13 ends the game: exit is called and the loop thread returns without drawing
            // again; paint also skips drawing in this state.
            if (currentState == 13) {
                M.exit();
                return;
            }
            // The repaint is forced and waited for before the timing step, so a frame's drawing
            // always finishes before the next update.
            repaint();
            serviceRepaints();
            try {
                // While paused, the loop only repaints every 100 ms, with no input or scene
                // update. resumeGame later resets lastFrameTime, so the pause isn't counted as
                // elapsed time. An interrupted sleep is ignored.
                if ((level & 3) == 3) {
                    Thread.sleep(100);
                    continue;
                }
            } catch (Exception exception) {
            }
            clockMillis = clock;
            // On the first frame the current clock becomes the start, giving an elapsed time of 0.
            if (lastFrameTime == 0) {
                lastFrameTime = clockMillis;
            }
            long elapsed;
            // Frames shorter than 65 ms are padded. For example, an elapsed time of 40 sleeps 25
            // ms, and elapsed is then re-read from clock so updateScene gets the real span. An
            // elapsed time of 0 skips the wait.
            if (((elapsed = clockMillis - lastFrameTime) != 0) &&
                    (elapsed < 65)) {
                try {
                    Thread.sleep(65 - elapsed);
                } catch (Exception exception) {
                }
                elapsed = (clockMillis = clock) - lastFrameTime;
            }
            // The order matters: due keys are collected into keyCodes2 before updateScene reads
            // them, and clearPendingKeys empties that list only afterwards, so each collected mask
            // reaches exactly one update.
            updatePlayback();
            collectPendingKeys();
            updateScene(elapsed);
            clearPendingKeys();
            // The next frame is measured from this frame's clock snapshot, which was taken before
            // the update ran.
            lastFrameTime = clockMillis;
        }
    }
    /**
     *  Draws the scene, and the paused overlay while the game is paused.
     */
    
    public final void paint(Graphics g) {
        if (currentState == 13) {
            return;
        }
        renderScene(g);
        // The HUD overlay is drawn only while paused.
        if ((level & 3) == 3) {
            drawHud(g);
        }
        g.setColor(0);
    }
    /**
     *  Invokes the repaint() and serviceRepaints() methods to repaint a 
     * single frame of the UI.
     */
    
    public static void repaintCanvas() {
        // Skipped while paused. It draws through the static canvas field rather than instance, so
        // canvas must be set before this is called.
        if ((level & 3) == 3) {
            return;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }
    /**
     *  Resets the frame timing so the next frame starts from the current
     * clock value.
     */
    
    public static void resetFrameTime() {
        lastFrameTime = (clockMillis = clock);
    }
    /**
     *  Pauses the game when the canvas is hidden.
     */
    
    public final void hideNotify() {
        pauseGame();
    }
    /**
     *  Pauses the game if it is running and not already paused.
     */
    
    private static void pauseGame() {
        // Acts only when running and not yet paused, so repeated hide events call refreshView
        // once; storing 3 also clears bit 2.
        if (((level & 1) == 1) && ((level & 3) != 3)) {
            refreshView();
            level = 3;
        }
    }
    /**
     *  resume function of the game
     */
    
    public static void resumeGame() {
        // Only a paused game is reset. Frame time and key state are cleared so that neither the
        // pause length nor keys pressed before it reach the next update. blinkPending is set even
        // when the game was not paused.
        if ((level & 3) == 3) {
            resetGame();
            level = 1;
            level |= 4;
            resetFrameTime();
            resetKeyState();
        }
        blinkPending = true;
    }
    /**
     *  Stops the game loop.
     */
    
    public static final void stopGame() {
        // Storing 0 clears bit 0, so run() leaves its loop at the next check.
        if ((level & 1) == 1) {
            enterMenuScene();
            level = 0;
        }
    }
    /**
     *  Initializes the CRC32 lookup table. This table is used to speed up 
     * the CRC32 calculation.
     */
    
    public static final void initCrcTable() {
        // Built once and reused until releaseBuffers2 drops it.
        if (crcTable != null) {
            return;
        }

        crcTable = new int[256];
        // Each entry is the checksum of one byte value after eight shift-and-xor steps with the
        // reflected CRC-32 polynomial, the checksum that PNG chunks use.
        for (int n = 0; n < 256; n++) {
            int c = n;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }
    /**
     *  Loads the palettes from /Pal.bin, unless they are already loaded.
     */
    
    public static final void loadPalettes() {
        if (palettes != null) {
            return;
        }

        try {
            DataInputStream d = new DataInputStream(Class.forName("M").
                    getResourceAsStream("/Pal.bin"));

            // File layout: one count byte, then for each palette a big-endian short length
            // followed by that many bytes. Each stored palette ends with four bytes that
            // createSprite writes as the palette chunk's checksum, which is why its users subtract
            // 4. Any failure is swallowed, leaving palettes null or with null entries.
            palettes = new byte[d.read()][];
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = new byte[d.readShort()];
                int counter = 0;
                int lengthToRead = palettes[i].length;
                while ((counter = d.read(palettes[i], counter, lengthToRead)) <
                        lengthToRead) {
                    lengthToRead -= counter;
                }
            }
            d.close();
        } catch (Exception exception) {
        }
    }
    /**
     *  Loads the palette swap styles from /Sty.bin, unless they are already
     * loaded. The first entry of each style is one byte longer than the others.
     */
    
    public static final void loadStyles() {
        if (mapLayers != null) {
            return;
        }

        try {
            DataInputStream d = new DataInputStream(Class.forName("M").
                    getResourceAsStream("/Sty.bin"));

            // Layout: a count byte, then for each style an entry-count byte and an entry-size
            // byte, then the entries. Entry 0 has one extra leading byte, the palette id the style
            // applies to, followed by source colour triplets; the other entries hold replacement
            // triplets in the same order.
            mapLayers = new byte[d.read()][][];
            for (int i = 0; i < mapLayers.length; i++) {
                mapLayers[i] = new byte[d.read()][];
                int curindex = d.read();
                for (int j = 0; j < mapLayers[i].length; j++) {
                    int curpos = 0;
                    int lengthToRead = curindex + ((j == 0) ? 1 : 0);
                    mapLayers[i][j] = new byte[lengthToRead];
                    while ((curpos = d.read(mapLayers[i][j], curpos,
                            lengthToRead)) <
                            lengthToRead) {
                        lengthToRead -= curpos;
                    }
                }
            }
            d.close();
        } catch (Exception exception) {
        }
    }
    /**
     *  Takes the palette specified by "id" and applies the color swaps of
     * the styles selected by colorDat to the original palette.
     * @param id
     * @param colorDat
     * @return the modified color palette array
     */
    
    public static byte[] applyPaletteSwaps(byte id, short[] colorDat) {
        // The copy leaves out the four trailing checksum bytes, and the stored palette is never
        // modified.
        byte[] palette = new byte[palettes[id].length - 4];
        System.arraycopy(palettes[id], 0, palette, 0, palette.length);
        for (int i = 0; i < colorDat.length; i++) {
            if (colorDat[i] == -1) {
                continue;
            }

            // Each entry packs a style index in the high byte and a variant in the low byte. For
            // example, 0x0203 selects style 2 and its replacement array mapLayers[2][4], because
            // slot 0 holds the source colours.
            int n1 = (colorDat[i] >>> 8) & 0xff;
            int n2 = colorDat[i] & 0xff;
            byte[] paletteSwaps;
            // Styles made for a different palette id are ignored.
            if ((paletteSwaps = mapLayers[n1][0])[0] != id) {
                continue;
            }

            byte[] newColors = mapLayers[n1][n2 + 1];
            // Source triplet j..j+2 of the first array maps to bytes j-1..j+1 of the variant
            // array, because the first array has the extra id byte. Every palette entry equal to
            // the source colour is overwritten.
            for (int j = 1; j < paletteSwaps.length - 1; j += 3) {
                for (int k = 0; k < palette.length; k += 3) {
                    if ((palette[k] != paletteSwaps[j]) ||
                            (palette[k + 1] != paletteSwaps[j + 1]) ||
                            (palette[k + 2] != paletteSwaps[j + 2])) {
                        continue;
                    }
                    System.arraycopy(newColors, j - 1, palette, k, 3);
                }
            }
        }
        return palette;
    }
    /**
     *  Writes a 4-byte unsigned value into imageBuffer in big-endian order.
     */
    
    public static final void writeLong(long val) {
        // Always advances bufferPos by 4; for example, 0x1234 is written as 00 00 12 34.
        imageBuffer[bufferPos++] = (byte) ((val >>> 24) & 255);
        imageBuffer[bufferPos++] = (byte) ((val >>> 16) & 255);
        imageBuffer[bufferPos++] = (byte) ((val >>> 8) & 255);
        imageBuffer[bufferPos++] = (byte) (val & 255);
    }
    /**
     *  Calculates the CRC32 checksum of a byte array.
     * @param bytes
     * @param offest
     * @param length
     * @return CRC32 checksum
     */
    
    public static long crc32(byte[] bytes, int offest, int length) {
        // Starts from all ones and inverts at the end. The mask returns the 32 bits as a
        // non-negative long for writeLong. crcTable must already be built.
        int n = -1;
        while (--length >= 0) {
            n = crcTable[(n ^ bytes[offest++]) & 255] ^ (n >>> 8);
        }
        return ~n & 0xffffffffL;
    }
    /**
     *  Builds an indexed PNG in imageBuffer from the sprite data in
     * audioBuffer and decodes it.
     * @param palette
     * @param colorDat
     * @return The created image
     */
    
    public static final Image createSprite(byte palette, short[] colorDat) {
        // audioBuffer holds one page as loaded by loadSpriteImages: width and height in bytes 0
        // and 1, a default palette id in byte 2, pixel indices row by row from byte 4, then 8
        // trailing bytes.
        int width = audioBuffer[0] & 0xff;
        int height = audioBuffer[1] & 0xff;

        // A palette of -1 means the page's own palette is used; if that is also -1, palette 0 is
        // used.
        if (palette == -1) {
            palette = audioBuffer[2];
        }
        if (palette == -1) {
            palette = 0;
        }
        int paletteLength = palettes[palette].length - 4;
        System.arraycopy(pngHeader, 0, imageBuffer, 0, pngHeader.length);
        // Only the low byte of each big-endian size field is set, so width and height are limited
        // to 255.
        imageBuffer[16 + 3] = (byte) width;
        imageBuffer[20 + 3] = (byte) height;
        // Offset 29 is the end of the header chunk, whose checksum covers the 4 type bytes from
        // offset 12 plus the 13 data bytes.
        bufferPos = 16 + 13;
        writeLong(crc32(imageBuffer, 16 - 4, 4 + 13));
        // The palette chunk is written as length, type, colour bytes and checksum. Without swaps,
        // the stored palette is copied along with its own 4 trailing bytes as the checksum. With
        // swaps, the recoloured bytes get a freshly computed checksum over type and data from
        // chunkStart.
        writeLong(paletteLength);
        chunkStart = bufferPos;
        writeLong(0x504c5445);
        if (colorDat == null) {
            System.arraycopy(palettes[palette], 0, imageBuffer, bufferPos,
                    paletteLength + 4);
            bufferPos += paletteLength + 4;
        } else {
            byte[] swappedPal = applyPaletteSwaps(palette, colorDat);
            System.arraycopy(swappedPal, 0, imageBuffer, bufferPos,
                    paletteLength);
            bufferPos += paletteLength;
            writeLong(crc32(imageBuffer, chunkStart,
                    (bufferPos - chunkStart)));
        }
        // tRNS chunk: palette entry 0 is fully transparent
        writeLong(1);
        chunkStart = bufferPos;
        writeLong(0x74524e53);
        imageBuffer[bufferPos++] = (byte) 0;
        writeLong(crc32(imageBuffer, chunkStart, (bufferPos - chunkStart)));
        int length;

        int num_pixels;
        // Each row gets a leading 0 filter byte, hence width + 1. The extra 11 bytes are the 7
        // written next plus 4 of the 8 trailing sprite bytes. For example, a 10x4 sprite gives 44
        // pixel bytes and a chunk length of 55.
        length = 11 + (num_pixels = (width + 1) * height);
        writeLong(length);
        chunkStart = bufferPos;
        writeLong(0x49444154);
        // The data is stored uncompressed: two fixed bytes and a 1, then num_pixels as two bytes
        // (low byte first), then the complement of each of those two bytes. For example, 44 gives
        // 2C 00 D3 FF, so num_pixels must fit in 16 bits.
        imageBuffer[bufferPos++] = (byte) 120;
        imageBuffer[bufferPos++] = (byte) 218;
        imageBuffer[bufferPos++] = (byte) 1;
        imageBuffer[bufferPos++] = (byte) (num_pixels & 0xff);
        imageBuffer[bufferPos++] = (byte) ((num_pixels >>> 8) & 0xff);
        imageBuffer[bufferPos] = (byte) (~imageBuffer[bufferPos - 2]);
        bufferPos++;
        imageBuffer[bufferPos] = (byte) (~imageBuffer[bufferPos - 2]);
        bufferPos++;

        int pos_pixels;
        int pos_rectan;
        // Each pass writes the 0 filter byte and then one packed row; pos_pixels walks the rows in
        // audioBuffer.
        for (pos_pixels = 4, pos_rectan = 0; pos_rectan < height; pos_rectan++) {
            imageBuffer[bufferPos++] = (byte) 0;
            System.arraycopy(audioBuffer, pos_pixels, imageBuffer, bufferPos,
                    width);
            bufferPos += width;
            pos_pixels += width;
        }
        // The 8 bytes after the pixels are copied unchanged from the sprite data. The last 4 sit
        // where the chunk checksum goes, which is not computed here.
        System.arraycopy(audioBuffer, pos_pixels, imageBuffer, bufferPos, 8);
        bufferPos += 8;
        System.arraycopy(pngFooter, 0, imageBuffer, bufferPos,
                pngFooter.length);
        bufferPos += pngFooter.length;
        Image retImg;

        // imageBuffer is reused by the next call, so sprites are built one at a time.
        retImg = Image.createImage(imageBuffer, 0, bufferPos);
        return retImg;
    }
    /**
     * Two nulls count as equal; otherwise both lengths and all elements must match.
     */
    
    public static final boolean sameShorts(short[] arr1, short[] arr2) {
        if ((arr1 == null) && (arr2 == null)) {
            return true;
        }
        if ((arr1 == null) || (arr2 == null)) {
            return false;
        }
        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }
        return true;
    }
    /**
     * A copy is kept so that the caller changing its array later cannot change what
     * loadSpriteImages compares against.
     */
    
    public static short[] copyShorts(short[] org) {
        if (org == null) {
            return null;
        }
        short[] cop = new short[org.length];
        System.arraycopy(org, 0, cop, 0, org.length);
        return cop;
    }

    public static void initDefault() {
        initBuffers(8000);
    }
    /**
     * Buffers are allocated only when null, so a later call with a larger size keeps the old
     * arrays. imageBuffer is larger than audioBuffer because it adds the image framing around the
     * page data. This must run before createSprite or loadSpriteImages.
     */
    
    public static void initBuffers(int max_param_size) {
        loadPalettes();
        loadStyles();
        if (imageBuffer == null) {
            imageBuffer = new byte[max_param_size + 861];
        }
        if (audioBuffer == null) {
            audioBuffer = new byte[max_param_size];
        }
        initCrcTable();
    }
    /**
     * Drops all sprite-building data; the next initBuffers reloads both files and rebuilds the
     * table.
     */
    
    public static void releaseBuffers2() {
        palettes = null;
        mapLayers = null;
        imageBuffer = null;
        audioBuffer = null;
        crcTable = null;
    }

    public static Image[] loadImages(byte pack, Image[] imgs, short[] ids,
            short[][] imgData, byte id_pal, short[] pal) {
        return loadSpriteImages(pack, imgs, ids, imgData, id_pal, pal);
    }

    public static Image[] loadSpriteImages(byte pack, Image[] imgs,
            short[] ids, short[][] imgData, byte id_pal, short[] pal) {
        DataInputStream d = null;
        try {
            // The resource name is /0 plus the pack for packs 1 to 9, and / plus the pack
            // otherwise. For example, pack 3 opens /03 and pack 12 opens /12.
            d = new DataInputStream(Class.forName(
                    "M").getResourceAsStream(((pack > 0) &&
                            (pack < 10) ? new StringBuffer().
                    append("/0").
                    append(pack).
                    append("").
                    toString() : new StringBuffer().
                    append("/").
                    append(pack).
                    append("").
                    toString())));
            // After one byte comes an int x counted from the start of the file. Skipping x - 5
            // more, after the 1 + 4 bytes already read, lands at offset x, where the pages begin.
            // Each page is a big-endian short length followed by that many bytes.
            d.skip(1);
            int x = d.readInt();
            d.skip(x - 5);
            int pagePos = 0;
            short lastPage = -1;
            Image lastImg = null;
            short[] lastPal = null;
            // Ids of -1 and images already present are skipped, so a partly filled array is only
            // completed.
            for (short id : ids) {
                short curId;
                if (((curId = id) == -1) || (imgs[curId] != null)) {
                    continue;
                }

                // imgData[id] gives the page in slot 0 and an optional default style and variant
                // in slots 2 and 3. These are used only when no pal is passed and both are set.
                short page = (short) (imgData[curId][0]);

                short[] tmpPal = pal;
                {
                    if ((pal == null) && (imgData[curId][2] != -1) &&
                            (imgData[curId][3] != -1)) {
                        tmpPal = new short[1];
                        tmpPal[0] = (short) ((imgData[curId][2] << 8) +
                                imgData[curId][3]);
                    }
                }

                // When the page and palette match the previous image, the same Image object is
                // shared instead of being built again.
                if ((page == lastPage) && sameShorts(tmpPal, lastPal)) {
                    imgs[curId] = lastImg;
                } else {
                    // only a new page is read; the same page with another palette reuses the loaded data
                    if ((page != lastPage) || sameShorts(tmpPal, lastPal)) {
                        if (page == lastPage) {
                            continue;
                        }
                        lastPage = page;
                        // Pages are found by skipping forward from pagePos, the index of the next
                        // unread page in the stream. The wanted page is then read into audioBuffer
                        // for createSprite.
                        while (pagePos != page) {
                            d.skip(d.readShort());
                            pagePos++;
                        }

                        short len = d.readShort();
                        int curpos = 0;
                        int lengthToRead = len;
                        while ((curpos = d.read(audioBuffer, curpos,
                                lengthToRead)) <
                                lengthToRead) {
                            lengthToRead -= curpos;
                        }
                        pagePos++;
                    }
                    // When only the palette differs, audioBuffer still holds the previous page, so
                    // the sprite is rebuilt from it with the new palette.
                    imgs[curId] = createSprite(id_pal, tmpPal);
                    lastImg = imgs[curId];
                    lastPal = copyShorts(tmpPal);
                }
            }
            d.close();
        } catch (Exception ex) {
            // A failed read or image build still closes the stream.
            try {
                d.close();
            } catch (Exception e2) {}
        }
        return imgs;
    }
    /**
     * Returns the index of a key code in keyCodes, or 31 if it is not there.
     * @param keyCode
     * @return
     */
    
    public static final int indexOfKey(int keyCode) {
        int n = 0;
        while (n < keyCodes.length) {
            if (keyCodes[n] == keyCode) {
                return n;
            }
            ++n;
        }
        // 31 makes the bit 1 << 31, which is negative, so the (x & n) <= 0 tests treat an unknown
        // key as matching nothing.
        return 31;
    }
    /**
     *  Removes the queued entries that match the given key.
     * @param key
     */
    
    private static final void removeKeyBits(int key) {
        if (keyMap == null) {
            return;
        }
        // Every queued mask containing the key's bit is removed by shifting later entries down;
        // i-- re-examines the slot that received the next entry.
        int n2 = 1 << indexOfKey(key);
        for (int i = 0; i < scrollOffset; ++i) {

            if ((keyQueue[i] & n2) <= 0) {
                continue;
            }
            if (i < 5) {
                System.arraycopy(keyQueue, i + 1, keyQueue, i, scrollOffset - i - 1);
                System.arraycopy(keyTimes, i + 1, keyTimes, i, scrollOffset - i - 1);
            }
            --scrollOffset;
            i--;
        }
    }
    /**
     *  Handles key press events. It takes a keyCode parameter which 
     * represents the key that was pressed. The method checks if the game is 
     * paused and if so, resumes the game.
     * <br> 
     *  Otherwise, digit keys are collected for cheat codes and the entries of
     * the key map that match the key are queued.
     */
    
    public final void keyPressed(int keyCode) {
        // While paused, any key only resumes the game and is not queued.
        if ((level & 3) == 3) {
            resumeGame();
            return;
        }
        // Digit keys build a number from the last eight digits typed, because frameCount is 10^8;
        // for example, typing 1 then 2 gives 12. Reaching one of the two fixed values sets a cheat
        // flag bit and starts over.
        if ((keyCode >= 48) && (keyCode <= 57)) {
            frameIndex *= 10;
            frameIndex += keyCode - 48;
            frameIndex %= frameCount;

            switch (frameIndex) {
                case 84836316:
                    cheatFlags |= 1;
                    frameIndex = 0;
                    break;
                case 99999995:
                    cheatFlags |= 2;
                    frameIndex = 0;
                    break;
            }
        }
        if (keyMap == null) {
            return;
        }
        {

            if (scrollOffset < 6) {
                // Each keyMap entry is a mask of key bits. Every entry containing this key's bit
                // is queued with time 0, so it is due on the next frame.
                int n = 1 << indexOfKey(keyCode);
                for (int i = 0; i < keyMap.length && scrollOffset < 6; ++i) {

                    if ((keyMap[i] & n) <= 0) {
                        continue;
                    }
                    keyQueue[scrollOffset] = keyMap[i];
                    keyTimes[scrollOffset] = 0;
                    ++scrollOffset;
                }
            }
        }
    }
    /**
     * called upon continuous key press. Does not do anything here.
     * @param keyCode the code of the form key associated with a given key pressed.
     */
    
    public final void keyRepeated(int keyCode) {
    }
    /**
     *  Removes the released key from the queue unless every key is only
     * processed once.
     */
    
    public final void keyReleased(int keyCode) {
        // In mode 0, entries are dropped after one frame anyway, so a release has nothing to
        // remove.
        if (keyMode != 0) {
            removeKeyBits(keyCode);
        }
    }
    /**
     * Sets up the cheat code state and the key queues.
     */
    
    private static void initInputState() {
        frameCount = 1;
        cheatFlags = 0;
        frameIndex = 0;
        int n = 0;
        // frameCount becomes 10^8, which is 1 multiplied by 10 eight times.
        while (n < 8) {
            frameCount *= 10;
            ++n;
        }
        // All key arrays hold 6 entries, matching the queue limit in keyPressed and the per-frame
        // limit in collectPendingKeys.
        keyTimes = new long[6];
        keyQueue = new int[6];
        keyCodes2 = new int[6];
    }
    /**
     *  processes the pressed keys
     */
    
    private static final void collectPendingKeys() {
        if (keyMap == null) {
            return;
        }
        // collect the queued keys that are due
        int n = 0;
        while ((n < scrollOffset) && (keyCount < 6)) {
            if (keyTimes[n] <= clockMillis) {
                // add the key to the current keys
                keyCodes2[keyCount++] = keyQueue[n];
                // order the key to be processed after a delay if the key isn't removed meanwhile
                if ((keyMode == 1) || (keyTimes[n] == 0)) {
                    // This equals clockMillis + 1000; for example, an entry taken at 5000 is due
                    // again at 6000. In mode 1 every due entry repeats each second. In other modes
                    // only the first take of a fresh press (time 0) sets the delay.
                    keyTimes[n] += clockMillis - keyTimes[n] + 1000;
                }
            }
            ++n;
        }
        // the keys collected this way will be only processed once
        if (keyMode == 0) {
            scrollOffset = 0;
        }
    }
    /**
     *  clears the pressed keys
     */
    
    private static final void clearPendingKeys() {
        keyCount = 0;
    }
    /**
     * Installing a map always empties the queue, whatever keyMode is, so no mask from the old map
     * is applied under the new one.
     */
    
    public static void setKeyMap(int[] n) {
        keyMap = n;
        resetKeyState();
        scrollOffset = 0;
    }
    /**
     *  Resets the key states.
     */
    
    public static void resetKeyState() {
        keyCount = 0;
        // Queued entries survive in modes other than 0, so a held key stays queued across the
        // reset.
        if (keyMode == 0) {
            scrollOffset = 0;
        }
    }

    public static final void allocFontArrays() {
        // One slot per glyph, sized by countdown; the font image is dropped until loadFontImage
        // sets it again.
        charWidths = new byte[countdown];
        glyphHeights = new byte[countdown];
        fontTable = new byte[countdown];
        dataBufferB = new byte[countdown];
        glyphBaselines = new byte[countdown];
        fontImage = null;
    }
    /**
     *
     * @param fontImagePath the resource path of the font image.
     */
    
    public static final void loadFontImage(String fontImagePath) {
        try {
            // A read failure is swallowed and fontImage stays null.
            fontImage = Image.createImage(fontImagePath);
        } catch (IOException ex) {
        }
    }

    public static final void loadFontMetrics(String strFontImgPath,
            DataInputStream din) {
        try {
            // The stored count plus 2 gives the slot count, and resetFont resizes every font array
            // to it.
            countdown = din.readShort() + 2;
            resetFont();
            // Reads count entries, since i starts at 2. Each entry is a char followed by width,
            // height, atlas x, atlas y and baseline bytes, stored in the slot charIndex assigns.
            // New chars therefore take slots in file order after the 11 prefilled ones.
            for (int i = 2; i < countdown; ++i) {
                char citem;
                int n2 = charIndex(citem = din.readChar());
                charWidths[n2] = din.readByte();
                glyphHeights[n2] = din.readByte();
                fontTable[n2] = din.readByte();
                dataBufferB[n2] = din.readByte();
                glyphBaselines[n2] = din.readByte();
            }
        } catch (IOException iOException) {
        }
        // The image is loaded even when reading the metrics failed.
        loadFontImage(strFontImgPath);
    }
    /**
     *  Writes a character to the graphic object.
     * @param g:
     *            Screen graph object to print out.
     * @param charIndex:
     *            index of the character in the font arrays
     * @param xVal:
     *            X position of the character.
     * @param yVal:
     *            Y position of the character's baseline.
     */
    
    public static final void drawGlyph(Graphics g, int charIndex, int xVal,
            int yVal) {
        int curChar = charIndex;
        int curX = xVal;
        // yVal is the baseline, so the glyph's top is the baseline minus its baseline offset.
        int curY = yVal - glyphBaselines[curChar];
        int charRegionW = charWidths[curChar];
        int charH = glyphHeights[curChar];
        // Atlas offsets are read unsigned, from 0 to 255.
        int charXOfs = fontTable[curChar] & 0xFF;
        int charyOfs = dataBufferB[curChar] & 0xFF;
        // Zero-height glyphs draw nothing, but their width is still used by callers.
        if (charH == 0) {
            return;
        }
        // The whole atlas is drawn shifted so that the glyph's cell lands at (curX, curY), and the
        // clip hides the rest; anchor 20 is TOP | LEFT. The clip is left set when this returns.
        g.setClip(curX, curY, charRegionW, charH);
        g.drawImage(fontImage, curX - charXOfs, curY - charyOfs, 20);
    }
    /**
     *  Drops the font image and reallocates the glyph metric arrays.
     */
    
    public static final void resetFontArrays() {
        fontImage = null;
        charWidths = new byte[countdown];
        glyphHeights = new byte[countdown];
        fontTable = new byte[countdown];
        dataBufferB = new byte[countdown];
        glyphBaselines = new byte[countdown];
    }
    /**
     * Returns the measured width of the text with the given index.
     * @param index index of the text
     * @return the width of the text
     */
    
    public static final int glyphWidth(int index) {
        // The cache is refreshed first, so the width always matches the index's current text.
        ensureGlyph(index);
        return glyphCrcs[index];
    }
    /**
     *  Draws the text with the given index.
     * @param g to specify the graphic we draw to
     * @param index of the text
     * @param x and y are the coordinates of the cursor
     * @return the width of the text
     */
    
    public static final int drawChar(Graphics g, int index, int x, int y) {
        // glyphData and glyphWidth both call ensureGlyph; the second call finds the cache already
        // current.
        drawEncodedTextAt(g, glyphData(index), x, y);
        return glyphWidth(index);
    }
    /**
     *  Returns the text with the given index.
     * @param index
     * @return
     */
    
    public static final String glyphName(int index) {
        return labelFor(index);
    }
    /**
     *  Returns the encoded text with the given index.
     * @param index
     * @return the encoded text
     */
    
    public static byte[] glyphData(int index) {
        ensureGlyph(index);
        return cachedTiles[index];
    }
    /**
     * Re-encodes and re-measures the text with the given index if it has
     * changed since it was cached.
     * @param index
     * @return true if the cached text was still current
     */
    
    public static final boolean ensureGlyph(int index) {
        String curGlyph;
        boolean rtr;
        // The cache is keyed by string equality with the last text seen for this index. labels
        // starts out null, so the first call for each index always encodes. The index must be 0 to
        // 25.
        if (!(rtr = (curGlyph = labelFor(index)).equals(labels[index]))) {
            byte[] data = encodeText(curGlyph);
            labels[index] = curGlyph;
            glyphCrcs[index] = measureText(data);
            cachedTiles[index] = data;
        }
        return rtr;
    }
    /**
     *  Replaces every placeholder (0xFF followed by a text index) in the
     * encoded string with the encoded text of that index.
     * @param data
     * @return 
     */
    
    public static byte[] expandPlaceholders(byte[] data) {
        byte[] result = null;
        int newLength = data.length;
        int i = 0;
        while (i < data.length) {
            if ((data[i] & 0xFF) != 0xFF) {
                ++i;
                continue;
            }
            // The first pass sizes the result: each two-byte placeholder is replaced by the length
            // of that text's string. For example, a 5-byte input with one placeholder for a 4-char
            // text gives 7 bytes.
            newLength -= 2;
            newLength += labelFor(data[++i]).length();
            ++i;
        }
        result = new byte[newLength];
        int installedChars = 0;
        int j = 0;
        while (j < data.length) {
            if ((data[j] & 0xFF) != 0xFF) {
                result[installedChars++] = data[j++];
                continue;
            }
            // The second pass copies the encoded bytes from glyphData; this fills the size exactly
            // only while encoding gives one byte per char.
            byte[] toInstall = glyphData(data[++j]);
            int k = 0;
            while (k < toInstall.length) {
                result[installedChars++] = toInstall[k];
                ++k;
            }
            ++j;
        }
        return result;
    }
    /**
     * Tells whether the encoded string contains a placeholder byte (0xFF).
     * @param data
     * @return 
     */
    
    public static final boolean hasPlaceholder(byte[] data) {
        int i = 0;
        while (i < data.length) {
            if ((data[i] & 0xFF) == 255) {
                return true;
            }
            ++i;
        }
        return false;
    }
    /**
     *  Load a font image pack, performed after parsing the parameters set.
     * @param strFontPackPath Font image pack path.
     * @param strFontImgPath Font image path.
     */
    
    public static final void loadFont(String strFontPackPath,
            String strFontImgPath) {
        try {
            DataInputStream din = new DataInputStream(Class.
                    forName("M").getResourceAsStream(strFontPackPath));
            // The header is three signed bytes, stored as rowHeight, stepCount and difficulty,
            // followed by the metrics that loadFontMetrics reads.
            int h = din.readByte();
            int s = din.readByte();
            difficulty = din.readByte();
            stepCount = s;
            rowHeight = h;
            loadFontMetrics(strFontImgPath, din);
            // Space and no-break space get the third header byte as their width, overriding the
            // metrics; charIndex adds them if the font file lacked them.
            int n = charIndex(' ');
            charWidths[n] = difficulty;
            n = charIndex('\u00a0');
            charWidths[n] = difficulty;
            din.close();
            System.gc();
        } catch (Exception exception) {
        }
    }

    public static final void buildCharTable() {
        charBuffer = new char[countdown];
        // With fewer than 11 slots, no characters are prefilled and moveCount is left as it was.
        if (countdown < 11) {
            return;
        }
        int n = 0;
        while (n < 10) {
            charBuffer[n] = (char) (48 + n);
            ++n;
        }
        // Slots 0 to 9 hold '0' to '9' and slot 10 holds '-', so these have the same indices in
        // every font.
        charBuffer[10] = 45;
        moveCount = 11;
    }

    public static final int charIndex(char ch) {
        int i = 0;
        while (i < moveCount) {
            if (charBuffer[i] == ch) {
                return i;
            }
            ++i;
        }
        // An unknown char is appended and gets the next slot, so charBuffer must have room: at
        // most countdown distinct characters.
        charBuffer[moveCount] = ch;
        ++moveCount;
        return moveCount - 1;
    }

    public static void resetFont() {
        // Does nothing before a slot count is known. Both allocFontArrays and resetFontArrays
        // allocate the metric arrays, so the arrays kept are those from the second call.
        // selectedIndex is cleared.
        if (countdown == 0) {
            return;
        }
        allocFontArrays();
        buildCharTable();
        selectedIndex = -1;
        resetFontArrays();
    }
    /**
     *  Loads the character set and image atlas for the font. These files define 
     * how text glyphs are displayed within game.
     * fontImage is used by the drawGlyph method to draw text to the Graphics 
     * object
     * @param index
     */
    
    public static void loadFontIndex(int index) {
        // For example, index 2 loads metrics from /fn2 and the atlas from /fn2.png.
        loadFont(new StringBuffer().append("/fn").append(index).append("").toString(),
                new StringBuffer().append("/fn").append(index).append(".png").
                toString());
    }
    /**
     *  Loads the font with the given index unless it is already selected.
     * @param index
     */
    
    public static void setFontIndex(int index) {
        // selectedIndex is also cleared to -1 by resetFont, which loadFont runs through
        // loadFontMetrics.
        if (index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        loadFontIndex(index);
    }

    /*
     * Draws, measures, wraps and stores text for a full-screen canvas, using strings encoded as byte
     * indices into a font character set. Text pages are loaded on demand from resource packs into
     * gridBytes. A ring of recently checked pages and a twelve-slot cache, keyed by page number, hold
     * expanded text and wrap results so pages are not rewrapped on every draw. A second group of
     * routines walks charMap, where -1 entries separate groups, and keeps a stack of saved positions
     * in hiScores. Record-store helpers read and write numbered records of one store.
     */
  // Encoded text: 254 is a line break, 255 is followed by the index of a special glyph.
  
    public static void drawEncodedText(final Graphics g, final byte[] text, final int x, final int y, final int from, final int to) {
    int penX = x;
    final int baseline = y + stepCount;

    for (int pos = from; pos <= to; ++pos) {
      nextChar:
      {
        int code;
        if ((code = text[pos] & 255) != 255) {
          if (code == 254) {
            penX += difficulty;
            break nextChar;
          }

          drawGlyph(g, code, penX, baseline);
          penX += (code & 255) == 254 ? difficulty : charWidths[code & 255] + 1;
          break nextChar;
        }

        // Pre-incrementing pos means the loop's own increment steps past the index byte that
        // follows 255.
        penX += drawChar(g, text[++pos], penX, y);
      }
    }

  }
  // Anchor bits follow Graphics: 64 baseline, 32 bottom, 2 vcenter, 1 hcenter, 8 right.
  
    public static void drawEncodedTextAligned(final Graphics g, final byte[] text, int x, int y, final int from, final int to, final int anchor) {
    if ((anchor & 64) != 0) {
      y -= stepCount;
    } else if ((anchor & 32) != 0) {
      y -= rowHeight;
    } else if ((anchor & 2) != 0) {
      y -= rowHeight >> 1;
    }

    if ((anchor & 1) != 0) {
      x -= measureRange(text, from, to) >> 1;
    } else if ((anchor & 8) != 0) {
      x -= measureRange(text, from, to);
    }

    drawEncodedText(g, text, x, y, from, to);
  }
  /**
   * The string must use only characters of charBuffer, because the encoding is passed straight on
   * and a null one has no length.
   */
  
    public static void drawText(final Graphics g, final String text, final int x, final int y, final int anchor) {
    drawEncodedTextLine(g, encodeText(text), x, y, anchor);
  }

    public static void drawEncodedTextLine(final Graphics g, final byte[] text, final int x, final int y, final int anchor) {
    drawEncodedTextAligned(g, text, x, y, 0, text.length - 1, anchor);
  }

    public static void drawEncodedTextAt(final Graphics g, final byte[] text, final int x, final int y) {
    drawEncodedText(g, text, x, y, 0, text.length - 1);
  }
  /**
   * Null text measures 0.
   */
  
    public static int measureText(final byte[] text) {
    return text == null ? 0 : measureRange(text, 0, text.length - 1);
  }
  /**
   * Sums the same advances that drawEncodedText uses, so the result matches the drawn width; a 255
   * pair counts glyphWidth of its index byte, and an empty range gives 0.
   */
  
    public static int measureRange(final byte[] text, final int from, final int to) {
    if (text == null) {
      return 0;
    }
    int width = 0;

    for (int pos = from; pos <= to; ++pos) {
      if ((text[pos] & 255) == 255) {
        width += glyphWidth(text[++pos]);
      } else {
        width += (text[pos] & 255) == 254
            ? difficulty
            : charWidths[text[pos] & 255] + 1;
      }
    }

    return width;
  }
  // Returns null when a character is missing from the font.
  
    public static byte[] encodeText(final String text) {
    final char[] chars;
    final int length = (chars = text.toCharArray()).length;
    final byte[] encoded = new byte[length];

    for (int pos = 0; pos < length; ++pos) {
      char c;
      if ((c = chars[pos]) == '\n') {
        encoded[pos] = -2;
      } else if (c == '\uffff') {
        // The marker and its index byte take two positions, so the output keeps the input length.
        encoded[pos++] = -1;
        encoded[pos] = (byte) chars[pos];
      } else {
        int index;
        for (index = 0; index < moveCount; ++index) {
          if (c == charBuffer[index]) {
            encoded[pos] = (byte) (index & 255);
            break;
          }
        }
        // index reaching moveCount means the search found no match.
        if (index == moveCount) {
          return null;
        }
      }
    }

    return encoded;
  }
  /**
   * Inverse of encodeText: 254 becomes a newline, a 255 pair becomes glyphName of its index byte,
   * and null gives an empty string.
   */
  
    public static String decodeText(final byte[] text) {
    final StringBuffer buffer = new StringBuffer();
    if (text == null) {
      return "";
    }
    final int length = text.length;

    for (int pos = 0; pos < length; ++pos) {
      if ((text[pos] & 255) == 254) {
        buffer.append('\n');
      } else if ((text[pos] & 255) == 255) {
        buffer.append(glyphName(text[++pos]));
      } else {
        buffer.append(charBuffer[text[pos] & 255]);
      }
    }

    return buffer.toString();
  }
  /**
   * Two nulls, or one null, compare unequal; otherwise lengths must match and bytes are compared
   * from the end.
   */
  
    public static boolean arraysEqual(final byte[] first, final byte[] second) {
    if (first != null && second != null) {
      final int length;
      boolean equal;
      if ((length = first.length) == second.length) {
        equal = true;

        for (int pos = length - 1; pos >= 0; --pos) {
          if (first[pos] != second[pos]) {
            equal = false;
            break;
          }
        }

        return equal;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
  /**
   * Returns the raw page, or for pages flagged by isRecentPage the result of expandPlaceholders. A
   * slot with no stored copy, or with a wrap entry whose stored copy differs from the new
   * expansion, gets the new copy and a wrap entry of page and -1, which makes wrapPage rewrap.
   */
  
    public static byte[] loadPage(final int page) {
    byte[] text = gridBytes[page];
    if (isRecentPage(page)) {
      final int slot = findCacheSlot(page);
      text = expandPlaceholders(text);
      if (bitmapRows[slot] == null
          || (animFrames[slot] != null && !arraysEqual(text, bitmapRows[slot]))) {
        bitmapRows[slot] = text;
        animFrames[slot] = new short[2];
        animFrames[slot][0] = (short) page;
        animFrames[slot][1] = -1;
      }
    }

    return text;
  }
  // Remembers the last five pages; the high bit marks pages holding placeholders.
  
    public static final boolean isRecentPage(final int page) {
    for (int pos = 0; pos < enemyPositions.length; ++pos) {
      // The low 15 bits hold the page, so an empty entry of -1 reads as 32767 and never matches a
      // real page.
      if ((enemyPositions[pos] & 0x7fff) == page) {
        if ((enemyPositions[pos] & 0x8000) == 32768) {
          return true;
        }

        return false;
      }
    }

    final boolean placeholder = hasPlaceholder(gridBytes[page]);
    enemyPositions[pendingAction] = (short) page;
    if (placeholder) {
      enemyPositions[pendingAction] |= 0x8000;
    }

    ++pendingAction;
    pendingAction %= 5;
    return placeholder;
  }
  /**
   * Any read failure, including end of stream, gives null instead of an exception.
   */
  
    public static final String readString(final DataInputStream stream) {
    try {
      return stream.readUTF();
    } catch (IOException e) {
      return null;
    }
  }
  // Returns {page, width, end0, width0, end1, width1, ...} for the page wrapped to the given width.
  
    public static short[] wrapPage(final int page, final int maxWidth) {
    final int slot = findCacheSlot(page);
    if (animFrames[slot] == null || animFrames[slot][1] != maxWidth) {
      // A space must exist in charBuffer; its code is compared with each byte.
      final byte[] spaceText = encodeText(" ");
      final byte space = spaceText[0];
      // Resetting the slot first keeps element 0 on this page while loadPage runs.
      animFrames[slot] = new short[2];
      animFrames[slot][0] = (short) page;
      animFrames[slot][1] = -1;
      final byte[] text = loadPage(page);
      final int[] breaks = new int[text.length * 2 + 2];
      breaks[0] = page;
      breaks[1] = maxWidth;
      int count = 2;
      int lineStart = 0;
      int lineWidth = 0;
      int lastSpace = 0;
      int widthAtSpace = 0;

      for (short pos = 0; pos < text.length; ++pos) {
        if ((text[pos] & 255) == 254) {
          breaks[count++] = pos;
          breaks[count++] = lineWidth;
          lineStart = pos + 1;
          lineWidth = 0;
          // Pointing lastSpace at the line break lets the test below see that the new line has no
          // space of its own.
          lastSpace = pos;
          widthAtSpace = 0;
        } else {
          if (text[pos] == space) {
            lastSpace = pos;
            widthAtSpace = lineWidth;
          }

          lineWidth += (text[pos] & 255) == 254
              ? difficulty
              : charWidths[text[pos] & 255] + 1;
          if (lineWidth > maxWidth) {
            // no usable space on this line: break inside the word
            if (lastSpace == 0 || (count > 2 && lastSpace == breaks[count - 2])) {
              // Ending at pos-1 leaves the overflowing code to start the next line.
              lastSpace = pos - 1;
              widthAtSpace = measureRange(text, lineStart, pos - 1);
            }

            breaks[count++] = lastSpace;
            breaks[count++] = widthAtSpace;
            lineStart = lastSpace + 1;
            lineWidth = measureRange(text, lineStart, pos);
          }
        }
      }

      // The trailing segment is stored unless the text ended exactly after a break; an empty page
      // yields only the header, meaning zero lines.
      if (text.length > 0 && lineStart != text.length) {
        breaks[count++] = text.length - 1;
        breaks[count++] = lineWidth;
      }

      animFrames[slot] = new short[count];

      for (int pos = 0; pos < count; ++pos) {
        animFrames[slot][pos] = (short) breaks[pos];
      }
    }

    return animFrames[slot];
  }
  /**
   * A page already in a slot keeps it. Otherwise the round-robin slot is cleared and handed out,
   * evicting its page, while bitmapRows of that slot keeps its old contents.
   */
  
    public static final int findCacheSlot(final int page) {
    for (int slot = 0; slot < 12; ++slot) {
      if (animFrames[slot] != null && animFrames[slot][0] == page) {
        return slot;
      }
    }

    animFrames[cacheSlot] = null;
    final int slot = cacheSlot;
    ++cacheSlot;
    cacheSlot %= 12;
    return slot;
  }
  /**
   * Must run before pages are loaded or drawn. It sizes the page table, marks the nine sections
   * unloaded and empties the recent-page ring.
   */
  
    public static void initCaches() {
    gridBytes = new byte[177][];

    int pos;
    for (pos = 0; pos < 9; ++pos) {
      keyStates[pos] = -1;
    }

    bitmapRows = new byte[12][];
    enemyPositions = new short[5];

    for (pos = 0; pos < 5; ++pos) {
      enemyPositions[pos] = -1;
    }

  }
  /**
   * Reads a count byte, then that many strings in readUTF form; any failure is ignored and can
   * leave glyphBitmaps partly filled.
   */
  
    public static void loadIndex() {
    try {
      final DataInputStream stream = new DataInputStream(
          Class.forName("M").getResourceAsStream("/Index"));
      final byte count = stream.readByte();
      glyphBitmaps = new byte[count][];

      for (int pos = 0; pos < count; ++pos) {
        glyphBitmaps[pos] = encodeText(readString(stream));
      }

      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }
  // keyStates holds the loaded pack per section, then its first page, then its page count.
  
    public static void loadPack(final int section) {
    if (keyStates[section] != currentPack) {
      try {
        final DataInputStream stream = new DataInputStream(Class.forName("M")
            .getResourceAsStream(new StringBuffer().append("/Pack").append(currentPack).toString()));
        stream.skip(2 * section);
        stream.skip(stream.readShort());
        short count = 0;
        short page = 0;

        // If these shorts cannot be read, page and count stay 0 and no strings load, but the
        // section is still marked with currentPack.
        try {
          page = stream.readShort();
          count = stream.readShort();
        } catch (IOException e) {
        }

        keyStates[section + 9] = page;
        keyStates[section + 18] = count;

        for (int pos = 0; pos < count; ++pos) {
          final String text = readString(stream);
          gridBytes[page] = encodeText(text);
          page++;
        }

        stream.close();
        System.gc();
        keyStates[section] = (short) currentPack;
        return;
      } catch (Exception e) {
        return;
      }

    }
  }
  /**
   * Nulls the pages the section loaded and marks it -1, so a later loadPack reads it again even
   * for the same pack.
   */
  
    public static void unloadPack(final int section) {
    if (keyStates[section] != -1) {
      int page = keyStates[section + 9];
      final short count = keyStates[section + 18];

      for (int pos = 0; pos < count; ++pos) {
        gridBytes[page++] = null;
      }

      keyStates[section] = -1;
    }
  }
  // Returns false when the lines did not fit into the given height.
  
    public static boolean drawPageLines(final Graphics g, final int page, final int x, int y,
      final int width,
      final int height, final int firstLine, final int anchor) {
    final byte[] text = loadPage(page);
    final short[] lines = wrapPage(page, width);
    final int lineCount = (lines.length - 2) / 2;
    // A start line past the end draws nothing and counts as fitting.
    if (firstLine >= lineCount) {
      return true;
    } else {
      int lineX = x;
      final int step = rowHeight;
      int start = 0;
      final int bottom = height + (y - step);
      boolean centered = false;
      boolean rightAligned = false;
      if ((anchor & 1) != 0) {
        lineX += width >> 1;
        centered = true;
      } else if ((anchor & 8) != 0) {
        lineX += width;
        rightAligned = true;
      }

      if (firstLine != 0) {
        start = lines[2 * (firstLine - 1) + 2] + 1;
      }

      for (int line = firstLine; line < lineCount; ++line) {
        int offset = 0;
        final int entry = 2 * line + 2;
        if (centered) {
          offset = lines[entry + 1] / 2;
        }

        if (rightAligned) {
          offset = lines[entry + 1];
        }

        drawEncodedText(g, text, lineX - offset, y, start, lines[entry]);
        if ((y += step) > bottom && line < lineCount - 1) {
          return false;
        }

        start = lines[entry] + 1;
      }

      return true;
    }
  }
  /**
   * Counts the end and width pairs after the two header entries.
   */
  
    public static int countLines(final int page, final int width) {
    final short[] lines;
    return ((lines = wrapPage(page, width)).length - 2) / 2;
  }
  /**
   * Decodes the raw page, without placeholder expansion.
   */
  
    public static String pageText(final int page) {
    return decodeText(gridBytes[page]);
  }
  /**
   * Treats each charMap value in the current group as a page number. The loop body always runs
   * once, so firstIndex must name a page, not a separator.
   */
  
    public static void computeMaxLines(final int width) {
    int index = firstIndex;
    maxLines = 0;

    do {
      final int lines;
      if ((lines = countLines(menuTexts[index], width)) > maxLines) {
        maxLines = lines;
      }

      index = nextIndex(index);
    } while (menuTexts[index] != -1);
  }
  /**
   * Counts entries from firstIndex up to the group's separator; 0 if firstIndex is itself a
   * separator.
   */
  
    public static int countPages() {
    int index = firstIndex;
    int count = 0;

    while (menuTexts[index] != -1) {
      index = nextIndex(index);
      ++count;
    }

    return count;
  }
  /**
   * Steps forward to the next entry that canSelect accepts. From the last index it returns
   * charMap.length without any check.
   */
  
    public static int nextIndex(int index) {
    if (index == menuTexts.length - 1) {
      return index + 1;
    } else {
      do {
        index++;
      } while (!canSelect(menuTexts[index]));

      return index;
    }
  }
  /**
   * Like nextIndex, but wraps to firstIndex at the group's separator or the array end; the group
   * needs at least one selectable entry.
   */
  
    public static int wrapNextIndex(int index) {
    index++;
    if (index == menuTexts.length || menuTexts[index] == -1) {
      index = firstIndex;
    }

    while (!canSelect(menuTexts[index])) {
      index++;
      if (index == menuTexts.length || menuTexts[index] == -1) {
        index = firstIndex;
      }
    }

    return index;
  }
  /**
   * Returns -1 from index 0; otherwise steps back to the previous entry that canSelect accepts.
   */
  
    public static int prevIndex(int index) {
    if (index == 0) {
      return index - 1;
    } else {
      do {
        index--;
      } while (!canSelect(menuTexts[index]));

      return index;
    }
  }
  /**
   * Steps back within the group containing start, wrapping from its first entry to its last entry
   * before the separator, and skips entries that canSelect rejects.
   */
  
    public static int wrapPrevIndex(final int start) {
    int index = start;

    do {
      // before the first entry of the group: jump to its last entry
      if (--index < 0 || menuTexts[index] == -1) {
        // From index -1 this scan starts at charMap[0]; from a separator it starts at the entry
        // after it.
        while (menuTexts[index + 1] != -1) {
          index++;
        }
      }
    } while (!canSelect(menuTexts[index]));

    return index;
  }
  /**
   * hiScores is sized to charMap.length by initNavigation, which must run before any push.
   */
  
    public static void pushIndex(final int index) {
    hiScores[++maxCombo] = index;
  }
  /**
   * Expects a non-empty stack; maxCombo drops to -1 after the last entry.
   */
  
    public static int popIndex() {
    --maxCombo;
    return hiScores[maxCombo + 1];
  }

    public static void initNavigation() {
    active2 = false;
    hiScores = new int[menuTexts.length];
    maxCombo = -1;
    currentPage = -1;
    combo2 = -1;
  }

    public static void clearNavigation() {
    hiScores = null;
  }
  /**
   * Counts -1 separators at positions 0 to index, which is the group number of index. Example:
   * charMap {5, -1, 7, 8, -1} and index 3 give 1.
   */
  
    public static int countVisible(final int index) {
    int count = 0;

    for (int pos = 0; pos <= index; ++pos) {
      if (menuTexts[pos] == -1) {
        ++count;
      }
    }

    return count;
  }
  /**
   * A saved position in the requested group is resumed through restoreIndex. Otherwise the current
   * position is pushed, and a walk from 0 counts separators until it reaches group section.
   * firstIndex is set just after the latest separator, which leaves combo2 on the group's first
   * selectable entry.
   */
  
    public static void seekIndex(final int section) {
    active2 = false;
    if (maxCombo >= 0) {
      for (int pos = 0; pos <= maxCombo; ++pos) {
        if (countVisible(hiScores[pos]) == section) {
          // Cutting the stack back to pos makes restoreIndex pop exactly this entry and discard
          // later ones.
          maxCombo = pos;
          restoreIndex();
          active2 = true;
          return;
        }
      }
    }

    if (combo2 != -1) {
      pushIndex(combo2);
    }

    currentPage = 0;
    combo2 = 0;
    firstIndex = 0;

    while (currentPage != section) {
      if (menuTexts[combo2] == -1) {
        ++currentPage;
        firstIndex = nextIndex(combo2);
      }

      combo2 = nextIndex(combo2);
    }

    enterScene(menuTypes[section]);
  }
  /**
   * Pops a saved position and recomputes its group. It then walks back with prevIndex to the
   * separator, or to -1, to find the group's first selectable entry.
   */
  
    public static void restoreIndex() {
    active2 = false;
    final int index = popIndex();
    currentPage = countVisible(index);
    combo2 = index;

    int pos = combo2;
    while (pos >= 0 && menuTexts[pos] != -1) {
      pos = prevIndex(pos);
    }

    firstIndex = pos == 0 ? pos : nextIndex(pos);

    enterScene(menuTypes[currentPage]);
  }
  /**
   * Advances combo2 within its group. At the separator it stays put without wrap, or walks back to
   * the group's first selectable entry with wrap, and returns the resulting combo2.
   */
  
    public static int moveForward(final boolean wrap) {
    int next = nextIndex(combo2);
    if (menuTexts[next] == -1) {
      if (wrap) {
        while ((next = prevIndex(next)) > 0 && menuTexts[next] != -1) {
        }

        if (next != 0) {
          next = nextIndex(next);
        }

        combo2 = next;
      }
    } else {
      combo2 = next;
    }

    return combo2;
  }
  /**
   * At the group's start, wrap walks forward to the separator and steps back once, landing on the
   * group's last selectable entry.
   */
  
    public static int moveBackward(final boolean wrap) {
    int previous;
    if ((previous = prevIndex(combo2)) < 0 || menuTexts[previous] == -1) {
      if (wrap) {
        do {
          previous = nextIndex(previous);
        } while (menuTexts[previous] != -1);

        previous = prevIndex(previous);
        combo2 = previous;
      }
    } else {
      combo2 = previous;
    }

    return combo2;
  }

    public static boolean hasStack() {
    return maxCombo >= 0;
  }
  /**
   * Linear search returning the first index holding value, or -1 when absent.
   */
  
    public static int indexOf2(final int value) {
    int index;
    for (index = 0; index < menuTexts.length && menuTexts[index] != value; ++index) {
    }

    if (index >= menuTexts.length) {
      index = -1;
    }

    return index;
  }
  /**
   * Opens the store only if listRecordStores names it, so reading never creates it. Returns null
   * when the store or record is missing or any call fails.
   */
  
    public static ByteArrayInputStream readRecord(final int recordId) {
    ByteArrayInputStream stream = null;
    String[] storeNames = null;

    try {
      storeNames = RecordStore.listRecordStores();
    } catch (Exception e) {
    }

    if (storeNames != null) {
      RecordStore store = null;

      try {
        for (int pos = 0; pos < storeNames.length; ++pos) {
          if (storeNames[pos].compareTo("WordoxRMS") == 0) {
            store = RecordStore.openRecordStore("WordoxRMS", false);
            final byte[] record;
            if ((record = store.getRecord(recordId)) != null) {
              stream = new ByteArrayInputStream(record);
            }

            store.closeRecordStore();
            break;
          }
        }
      } catch (Exception e) {
      }
    }

    return stream;
  }
  /**
   * Creates the store if absent and overwrites the record in place; any failure returns false.
   */
  
    public static boolean writeRecord(final int recordId, final ByteArrayOutputStream data) {
    boolean written = false;
    RecordStore store = null;
    byte[] bytes = null;

    try {
      bytes = data.toByteArray();
      store = RecordStore.openRecordStore("WordoxRMS", true);
      // a new store gets four empty records first
      if (store.getNextRecordID() == 1) {
        final byte[] empty = new byte[0];
        store.addRecord(empty, 0, empty.length);
        store.addRecord(empty, 0, empty.length);
        store.addRecord(empty, 0, empty.length);
        store.addRecord(empty, 0, empty.length);
      }

      store.setRecord(recordId, bytes, 0, bytes.length);
      store.closeRecordStore();
      written = true;
    } catch (Exception e) {
      // A failed write still closes the store.
      try {
        store.closeRecordStore();
      } catch (Exception e2) {
      }
    }

    return written;
  }
  /**
   * True only when hasOptionsMenu is false and currentPage is none of the listed group numbers.
   */
  
    public static boolean isInteractiveState() {
    return !isPaused()
        && currentPage != 1
        && currentPage != 2
        && currentPage != 9
        && currentPage != 10
        && currentPage != 11
        && currentPage != 14
        && currentPage != 15
        && currentPage != 16
        && currentPage != 18
        && currentPage != 19
        && currentPage != 22
        && currentPage != 28
        && currentPage != 30;
  }

    /*
     * Handles menu choices page by page, decides which menu entries may be picked, and runs timed or
     * key-dismissed message dialogs inside a 208x208 area, including scrollable multi-line text and a
     * level-intro panel with an icon. All state is held in shared static fields. startEvent opens a
     * dialog by setting selection, cursor and the timers; update counts time down and polls keys;
     * handleTriggers then runs the action for that selection and clears the dialog. setLines must run
     * before scrollStep or paintLines, because both read the list, line total and scroll limit that it
     * stores.
     */
	/**
	 * Looks up the entry under combo2 in charMap and acts according to the current page. Most
	 * entries store a value first (choice, cursorCol, difficulty2, forceSelect or bit 0x2 of
	 * flags2) and then call seekIndex, so the stored value is in place before the call. Pages or
	 * entries not listed here return with nothing changed.
	 */
	
    public static void handleAction() {
		int action;
		int flag;
		switch (currentPage) {
		case 0:
			action = menuTexts[combo2];
			switch (action) {
			case 5:
				// flags2 is widened to int, bit 0x2 is set, and the result is cast back to short;
				// entry 6 clears the same bit, and pages 6 and 21 repeat this pair.
				flag=flags2;
				flag |= 0x2;
				flags2 = (short) flag;
				seekIndex(2);
				return;
			case 6:
				flag=flags2;
				flag &= ~0x2;
				flags2 = (short) flag;
				seekIndex(2);
				return;
			default:
				return;
			}
		case 3:
			action = menuTexts[combo2];
			switch (action) {
			case 28:
				forceSelect=true;
				seekIndex(15);
				return;
			case 30:
				choice=1;
				seekIndex(17);
				return;
			case 31:
				seekIndex(4);
				return;
			case 32:
				seekIndex(23);
				return;
			case 33:
				seekIndex(19);
				return;
			case 34:
				seekIndex(14);
				return;
			case 35:
				seekIndex(5);
				return;
			case 60:
				seekIndex(13);
				return;
			case 76:
				seekIndex(7);
				return;
			default:
				return;
			}
		case 4:
			action = menuTexts[combo2];
			switch (action) {
			case 38:
				choice=2;
				seekIndex(15);
				return;
			case 39:
				choice=3;
				seekIndex(15);
				return;
			case 40:
				choice=4;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 5:
			action = menuTexts[combo2];
			switch (action) {
			case 7:
				seekIndex(6);
				return;
			case 41:
				seekIndex(29);
				return;
			case 42:
				seekIndex(8);
				return;
			default:
				return;
			}
		case 6:
			action = menuTexts[combo2];
			switch (action) {
			case 5:
				flag=flags2;
				flag |= 0x2;
				flags2 = (short) flag;
				seekIndex(5);
				return;
			case 6:
				flag=flags2;
				flag &= ~0x2;
				flags2 = (short) flag;
				seekIndex(5);
				return;
			default:
				return;
			}
		case 7:
			action = menuTexts[combo2];
			switch (action) {
			case 50:
				seekIndex(9);
				return;
			case 51:
				seekIndex(12);
				return;
			case 77:
				seekIndex(10);
				return;
			case 78:
				seekIndex(11);
				return;
			case 105:
				seekIndex(22);
				return;
			default:
				return;
			}
		case 8:
			action = menuTexts[combo2];
			switch (action) {
			case 43:
				seekIndex(5);
				return;
			case 44:
				seekIndex(5);
				return;
			default:
				return;
			}
		case 12:
			action = menuTexts[combo2];
			switch (action) {
			case 52:
				cursorCol=5;
				seekIndex(15);
				return;
			case 53:
				cursorCol=6;
				seekIndex(15);
				return;
			case 54:
				cursorCol=7;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 13:
			// Unlike the other pages, this entry sets currentState directly and makes no seekIndex
			// call.
			switch (menuTexts[combo2]) {
			case 61:
				currentState=12;
				return;
			default:
				return;
			}
		case 17:
			action = menuTexts[combo2];
			switch (action) {
			case 46:
				difficulty2=1;
				seekIndex(15);
				return;
			case 47:
				difficulty2=2;
				seekIndex(15);
				return;
			case 48:
				difficulty2=3;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 20:
			action = menuTexts[combo2];
			switch (action) {
			case 7:
				seekIndex(21);
				return;
			case 76:
				seekIndex(7);
				return;
			case 96:
				switchScreen(0);
				return;
			case 98:
				seekIndex(24);
				return;
			case 99:
				seekIndex(25);
				return;
			case 103:
				seekIndex(26);
				return;
			default:
				return;
			}
		case 21:
			action = menuTexts[combo2];
			switch (action) {
			// This page toggles bit 0x2 but makes no seekIndex call.
			case 5:
				flag=flags2;
				flag |= 0x2;
				flags2 = (short) flag;
				return;
			case 6:
				flag=flags2;
				flag &= ~0x2;
				flags2 =(short) flag;
				return;
			default:
				return;
			}
		case 23:
			switch (menuTexts[combo2]) {
			case 62:
				M.launchUrl();
				return;
			default:
				return;
			}
		case 24:
			switch (menuTexts[combo2]) {
			case 100:
				switchScreen(5);
				return;
			default:
				return;
			}
		case 25:
			switch (menuTexts[combo2]) {
			case 101:
				switchScreen(3);
				return;
			default:
				return;
			}
		case 26:
			switch (menuTexts[combo2]) {
			case 104:
				switchScreen(1);
				return;
			default:
				return;
			}
		case 27:
			switch (menuTexts[combo2]) {
			case 102:
				switchScreen(6);
				return;
			default:
				return;
			}
		case 29:
			action = menuTexts[combo2];
			switch (action) {
			// All seven entries from 65 to 71 lead to the same seekIndex target, 30.
			case 65:
				seekIndex(30);
				return;
			case 66:
				seekIndex(30);
				return;
			case 67:
				seekIndex(30);
				return;
			case 68:
				seekIndex(30);
				return;
			case 69:
				seekIndex(30);
				return;
			case 70:
				seekIndex(30);
				return;
			case 71:
				seekIndex(30);
				return;
			default:
				return;
			}
		case 31:
			action = menuTexts[combo2];
			switch (action) {
			case 7:
				seekIndex(21);
				return;
			default:
				return;
			}
		default:
			return;
		}
	}
	// Whether a menu entry may be chosen on the current page
	
    public static boolean canSelect(int action) {
		if (currentPage == 3 && action == 28) {
			// Bit 13 of flags2 (mask 0x2000) must be set before entry 28 can be chosen.
			if (((flags2 & 0x2000) >> 13) != 1) {
				return false;
			}
		}
		if (currentPage == 3 && action == 32) {
			if (!configValid) {
				return false;
			}
		}
		if (currentPage == 7 && action == 51) {
			if (fullScreen) {
				return false;
			}	
		}
		if (currentPage == 7 && action == 50) {
			if (fullScreen) {
				return false;
			}	
		}
		if (currentPage == 7 && action == 105) {
			// All five conditions must hold. cellFlags is indexed by activeIndex, so activeIndex
			// must be inside the array.
			if (!(fullScreen && difficulty2==1 && isSinglePlayer()&& nextState==0 && cellFlags[activeIndex]==0)) {
				return false;
			}
		}
		if (currentPage == 20 && action == 98) {
			if (paused) {
				return false;
			}	
		}
		if (currentPage == 23 && action == 62) {
			if (!configValid) {
				return false;
			}	
		}
		return true;
	}
	/**
	 * delta is subtracted only while a timeout is pending. Example: with nextEventTime 300 and
	 * delta 400, the value is clamped to 0 and doneFlag is set. A dialog started with -1 never
	 * expires and ends only through a key.
	 */
	
    public static final void update(long delta) {
		if (nextEventTime > 0) {
			nextEventTime -= delta;
			if (nextEventTime <= 0) {
				nextEventTime = 0;
				doneFlag = true;
			}
		}
		// The cursor value chooses which keys end the dialog. Code 32768 marks it dirty unless
		// cursor is 1 or 10. Codes 6176 and 1024 set doneFlag only for cursor values 0, 1, 3, 4, 5
		// and 7, so cursor 1 ignores 32768 but accepts 1024.
		for (int i = 0; i < keyCount; i++) {
			switch (keyCodes2[i]) {
			case 32768:
				if (cursor == 1 || cursor == 10) {
					continue;
				}
				dirty = true;
				continue;
			case 6176:
			case 1024:
				if (cursor == 1 || cursor == 0 || cursor == 3 || cursor == 5 || cursor == 7
						|| cursor == 4) {
					doneFlag = true;
				}
				continue;
			}
		}
		// gameOver is set by startEvent only for text too tall for the screen, so keys scroll the
		// text instead of ending the dialog.
		if (gameOver) {
			scrollStep();
		}
		if (doneFlag || dirty) {
			handleTriggers();
		}
	}
	/**
	 * Runs the follow-up for the dialog that has just ended. doneFlag (the time ran out or a
	 * confirm key was pressed) and dirty (another key) pick different branches. Afterwards all
	 * dialog flags are cleared and selection becomes -1.
	 */
	
    public static void handleTriggers() {
		if (currentState == 7) {
			updateButtons();
		}
		switch (selection) {
		case 14:
		case 15:
		case 16:
		case 18:
			setSubScreen(7);
			nextState = 16;
			delayMs=0;
			bannerY = 0;
			break;
		case 17:
			nextState = 17;
			break;
		case 19:
			if (doneFlag) {
				paused = true;
				startGame(5, false);
			} else {
				nextState = 0;
				flags|=8;
				// The early return skips the reset at the end of this method. The reset would
				// otherwise clear the dialog 20 that startEvent has just opened.
				startEvent(20, (short)1, -1, true);
				return;
			}
			break;
		case 21:
			if (doneFlag) {
				cursorRow=5;
				cardIds[0] = 21;
				flags|= 8;
			} else {
				setSubScreen(3);
			}
			nextState = 0;
			break;
		case 22:
		case 23:
		case 24:
			if (doneFlag) {
				nextState = 18;
			}
			break;
		case 25:
			if (doneFlag) {
				nextState = 13;
			}
			break;
		case 27:
			if (!hasSelection) {
				nextState = 0;
				hasSelection = true;
			}
			break;
		// default comes before case 64 here, but the switch matches by value, so 64 still reaches
		// its own branch.
		default:
			break;
		case 64:
			if (doneFlag) {
				choice=1;
				seekIndex(17);
			}
		}
		
		// Clearing these flags lets the next startEvent begin from a clean state and stops update
		// from firing again.
		gameOver = false;
		busy = false;
		doneFlag = false;
		dirty = false;
		suspended = false;
		selection = -1;
		resetKeyState();
	}
	/**
	 * Opens the dialog for text entry selected. A time of -1 gives no timeout. The box height is
	 * the number of lines times rowHeight plus 10, kept between 69 and 208.
	 */
	
    public static void startEvent(int selected, short cursorValue, long time, boolean dirtyFlag) {
		busy = true;
		selection = selected;
		cursor = cursorValue;
		nextEventTime = time;
		doneFlag = false;
		dirty = false;
		suspended = dirtyFlag;
		setSubScreen(cursorValue);
		active = false;
		gameOver = false;
		nextState = 19;
		int height = countLines(selection, 163) * rowHeight + 10;
		// Example with rowHeight 12: 4 lines give 58, which is raised to 69; 20 lines give 250,
		// which is capped at 208 and shown as a scroll list.
		int visible = Math.min(208, Math.max(69, height));
		// Text taller than the screen is shown as a scrollable list
		if (visible >= 208) {
			int[] arr = new int[1];
			arr[0] = selection;
			// The margin is 5 plus half of any unused rows. When visible is 208 the text fills at
			// least 198 pixels, so the unused-row term is at most 0 and the margin stays 5, giving
			// an area height of 198.
			setLines(arr, 163, visible - 2 * (5 + Math.max(0,
					((visible - 5 - 5) / rowHeight - countLines(selection, 163)) * rowHeight / 2)), 0);
			gameOver = true;
		}
	}
	/**
	 * Paints nothing while no dialog is open. Selections 22 to 24 are painted only while
	 * inSequence is true, and selection 17 uses the level-intro layout.
	 */
	
    public static final void paintDialog(Graphics g) {
		if (selection < 0) {
			return;
		}
		if (!inSequence && (selection == 22 || selection == 23 || selection == 24)) {
			return;
		}		
		g.setClip(0, 0, 208, 208);
		if (selection == 17) {
			paintHandOver(g);
			return;
		} else {
			try {
				// The box sits at x 17 with width 173 and is centred vertically. Example: 2 lines
				// at rowHeight 12 give a height of 69 and a top of 69. The margin is ((69-10)/12 -
				// 2)*12/2 + 5 = 17, so the text begins at y 86 and is 35 pixels tall.
				drawFrame(g, 17, (208 - Math.min(208,
						Math.max(69, countLines(selection, 163) * rowHeight + 10)))
						/ 2, 173, Math.min(208, Math.max(69, countLines(selection, 163) * rowHeight + 10)));
				// Scrollable dialogs draw through paintLines, which uses the state stored by
				// setLines; short ones draw the page text directly.
				if (gameOver) {
					paintLines(g, 22, (208 - Math.min(208,
							Math.max(69, countLines(selection, 163) * rowHeight + 10)))
							/ 2 + (5 + Math.max(0,
									((Math.min(208, Math.max(69,
											countLines(selection, 163) * rowHeight + 10)) - 5 - 5)
											/ rowHeight - countLines(selection, 163)) * rowHeight / 2)));
				} else {

					drawPageLines(g, selection, 22,
							(208 - Math.min(208,
									Math.max(69, countLines(selection, 163) * rowHeight + 10))) / 2
									+ (5 + Math.max(0,
											((Math.min(208, Math.max(69,
													countLines(selection, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(selection, 163))
													* rowHeight / 2)),
							163, Math.min(208,
									Math.max(69, countLines(selection, 163) * rowHeight + 10))
									- (5 + Math.max(0,
											((Math.min(208, Math.max(69,
													countLines(selection, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(selection, 163))
													* rowHeight / 2))
									- (5 + Math.max(0,
											((Math.min(208, Math.max(69,
													countLines(selection, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(selection, 163))
													* rowHeight / 2)),
							0, 3);
				}
				g.setClip(0, 0, 208, 208);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * The box height is the text box height plus the height of hudIcon1. That sum has no 208 cap,
	 * and the same height is used whichever icon is drawn.
	 */
	
    public static final void paintHandOver(Graphics g) {
		int height = hudIcon1.getHeight()
				+ Math.max(69, countLines(selection, 163) * rowHeight + 10);

		int y = (208 - height) / 2;
		int x = 17;
		drawFrame(g, x, y, 173, height);
		drawPageLines(g, selection, 22,
				y + (5 + Math.max(0,
						((Math.min(208, Math.max(69, countLines(selection, 163) * rowHeight + 10))
								- 5 - 5) / rowHeight - countLines(selection, 163)) * rowHeight / 2)),
				163, height
						- (5 + Math.max(0,
								((Math.min(208,
										Math.max(69, countLines(selection, 163) * rowHeight + 10))
										- 5 - 5) / rowHeight - countLines(selection, 163))
										* rowHeight / 2))
						- (5 + Math.max(0,
								((Math.min(208,
										Math.max(69, countLines(selection, 163) * rowHeight + 10))
										- 5 - 5) / rowHeight - countLines(selection, 163))
										* rowHeight / 2)),
				0, 3);

		g.setClip(0, 0, 208, 208);
		
		Image adontrai_kieu;
		// An activeIndex outside 0 to 3 falls back to hudIcon1.
		switch (activeIndex) {
		case 0:
		default:
			adontrai_kieu = hudIcon1;
			break;
		case 1:
			adontrai_kieu = hudIcon2;
			break;
		case 2:
			adontrai_kieu = hudIcon3;
			break;
		case 3:
			adontrai_kieu = hudIcon4;
			break;
		}

		// The icon rests on the bottom text margin, one icon height above it.
		int iconY = y + height 
				- (5 + Math.max(0, ((Math.min(208,
						Math.max(69, countLines(selection, 163) * rowHeight + 10)) - 5 - 5) / rowHeight
						- countLines(selection, 163)) * rowHeight / 2)) 	
						- adontrai_kieu.getHeight();

		// Anchor 17 is Graphics.TOP | HCENTER, so x 104 centres the icon on the 208-pixel width.
		g.drawImage(adontrai_kieu, x + 87, iconY, 17);

		// Moves down so that an 8-pixel glyph row is centred against the icon's height.
		iconY += (adontrai_kieu.getHeight() - 8) >> 1;
		// Subtracting 65 ('A') turns the page text's first letter into glyph index 0 upward; the
		// second glyph index is 33 plus activeIndex.
		drawNumberImage(g, 0 + (pageText(10 + activeIndex).charAt(0) - 65), 96, iconY);
		drawNumberImage(g, 32 + activeIndex + 1, 104, iconY);
	}
	/**
	 * Stores the entries, line width, area height and gap rows for paintLines. Example: entries of
	 * 2, 3 and 1 lines with a gap of 1 give baseLevel 6 + 2 = 8. bestScore2 is reset so the scroll
	 * limit is recomputed.
	 */
	
    public static void setLines(int[] qIds, int lineWidth, int maxLines, int cursorRowY) {
		textScroll = 0;
		drawOffsetY = maxLines;
		elapsedTicks = lineWidth;
		lines = null;
		lines = qIds;
		bestScore2 = 0;
		animStep = cursorRowY;
		baseLevel = 0;
		int count = 0;
		for (int i = count; i < lines.length; i++) {
			baseLevel += countLines(lines[i], elapsedTicks - 0 - 0 - 0 - 0);
			if (lines.length != 1 && i != lines.length - 1) {
				baseLevel += animStep;
			}
		}
	}
	/**
	 * One key code moves scrollOffset up, stopping at 0, and the other moves it down, stopping at
	 * bestScore2. hasFocus or finished is set even when the limit was already reached.
	 */
	
    public static void scrollStep() {
		for (int i = 0; i < keyCount; i++) {
			switch (keyCodes2[i]) {
			case 35651588:
				if (textScroll > 0) {
					textScroll--;
				}
				upArrowPressed = true;
				break;
			case 71303424:
				if (textScroll < bestScore2) {
					textScroll++;
				}
				downArrowPressed = true;
				break;
			}
		}
	}

    public static void paintLines(Graphics g, int x, int y) {
		if (lines == null) {
			return;
		}
		// Arrow rows are reserved when the box would run past the bottom button band, or when
		// paused and not full screen.
		bitsReady = y + drawOffsetY > 208 - buttonImages[0].getHeight() || paused && !fullScreen;
		// The division applies to the result of the conditional. Example: baseLevel 20,
		// drawOffsetY 198, rowHeight 12 and no arrow rows give 20 - 16 = 4.
		if (bestScore2 == 0) {
			bestScore2 = baseLevel
					- (bitsReady ? (drawOffsetY - 0 - 0 - buttonImages[0].getHeight()
							- buttonImages[0].getHeight())
							: drawOffsetY) 
					/ rowHeight;
		}
		int rowX = x + 0;
		int rowW = elapsedTicks - 0 - 0 - 0 - 0;
		int rowY = y + 0;
		int remaining = drawOffsetY;
		rowY += bitsReady ? buttonImages[0].getHeight() : 0;
		remaining -= bitsReady ? buttonImages[0].getHeight() + buttonImages[0].getHeight() : 0;
		if (paused) {
			drawFrame(g, x - 4, y, elapsedTicks + 8, drawOffsetY);
		}
		//Line Display Start
		if (lines.length == 1 && bestScore2 <= 0) {
			if (bitsReady) {
				rowY -= buttonImages[0].getHeight();
			}
			rowY += (drawOffsetY - countLines(lines[0],
					elapsedTicks - 0 - 0 - 0 - 0) * rowHeight) >> 1;
			drawPageLines(g, lines[0], rowX, rowY, rowW, remaining, textScroll, 3);
		} else {
			// end is the line index just past entry i, gaps included. Entries ending at or before
			// scrollOffset are skipped; when scrollOffset equals end exactly, the gap rows after
			// the entry still move rowY. span is the number of lines of entry i already scrolled
			// off the top.
			int span = 0;
			int end = 0;
			for (int i = 0; i < lines.length; i++) {
				end += countLines(lines[i],
						elapsedTicks - 0 - 0 - 0 - 0);
				if (i > 0) {
					end+=animStep;
				}
				if (textScroll >= end) {
					if (end != textScroll) {
						continue;
					}
				} else {
					span = end - countLines(lines[i],
							elapsedTicks - 0 - 0 - 0 - 0);
					span = textScroll - span;
					if (span < 0) {
						span = 0;
					}
					// Entries starting below the last usable row are skipped, but the loop still
					// runs to the end of the list.
					if (rowY > y + drawOffsetY - (bitsReady ? buttonImages[0].getHeight() : 0)
							- buttonImages[0].getHeight() - 0) {
						continue;
					}
					drawPageLines(g, lines[i], rowX, rowY, rowW, remaining, span, 6);
					rowY += rowHeight * (countLines(lines[i],
							elapsedTicks - 0 - 0 - 0 - 0) - span);
					remaining -= rowHeight * (countLines(lines[i],
							elapsedTicks - 0 - 0 - 0 - 0) - span);
				}
				rowY += rowHeight * animStep;
				remaining -= rowHeight * animStep;
			}
		}
		//End Line Display
		g.setClip(0, 0, 208, 208);
		// Flash 0 is drawn above the text while scrolled down, and flash 1 below it while more
		// lines remain.
		if (textScroll > 0) {
			int arrowX = x + ((elapsedTicks) - buttonImages[0].getWidth()) / 2;
			int arrowY = y - (bitsReady ? 0 : buttonImages[0].getHeight());
			drawScrollArrow(g, arrowX,
					arrowY - (0),
					0);
		}
		if (textScroll < bestScore2) {
			int arrowX = x + ((elapsedTicks) - buttonImages[0].getWidth()) / 2;
			int arrowY = y + drawOffsetY;
			arrowY -= bitsReady ? buttonImages[0].getHeight() : 0;
			drawScrollArrow(g, arrowX,
					arrowY - (0),
					1);
		}
	}
	/**
	 * Syncs deadline with clock before entering state 7, so animate counts its period from this
	 * moment.
	 */
	
    public static void beginPlay() {
		deadline = clock;
		resetKeyState();
		currentState = 7;
		repaintCanvas();
		changeState(currentPage);
	}
	// Advances the four corner animation frames every 500 ms
	
    public static void animate() {
		int step;
		long current = clock;
		if ((step = (int) (current - deadline)) >= 500) {
			// deadline moves forward by the whole elapsed step, so a late call gives one frame
			// step and never a burst of catch-up steps. Each frame wraps from 3 back to 0, and the
			// staggered starting values 0, 3, 2 and 1 stay out of step.
			deadline += step;
			animFrameA = (byte) (animFrameA + 1 > 3 ? 0 : (animFrameA + 1));
			animFrameB = (byte) (animFrameB + 1 > 3 ? 0 : (animFrameB + 1));
			animFrameC = (byte) (animFrameC + 1 > 3 ? 0 : (animFrameC + 1));
			animFrameD = (byte) (animFrameD + 1 > 3 ? 0 : (animFrameD + 1));
			repaintCanvas();
		}
	}
	/**
	 * Draws a 2x2 grid of 13-pixel animated borders with a label underneath. Example with
	 * rowHeight 12: the grid rows are at y 76 and 90 and the label at 107. Nothing is drawn when
	 * charMap is null or the current entry is negative.
	 */
	
    public static void paintMenu(Graphics g) {
		if (menuTexts == null || menuTexts[combo2] < 0) {
			return;
		}

		drawBorder(g, 91, ((177) - rowHeight * 2) / 2, 13, 13, animFrameA, 0);
		drawBorder(g, 105, ((177) - rowHeight * 2) / 2, 13, 13, animFrameB, 1);
		drawBorder(g, 91, ((177) - rowHeight * 2) / 2 + 13 + 1, 13, 13, animFrameD, 3);
		drawBorder(g, 105, ((177) - rowHeight * 2) / 2 + 13 + 1, 13, 13, animFrameC, 2);
		drawPageLines(g, menuTexts[combo2], 0,
				(177 - rowHeight * 2) / 2 + 26 + 5,
				208, rowHeight * 2,
				0, 3);
	}

    /*
     * Draws and drives a themed menu screen on a 208 by 208 canvas. layoutMenu and openMenu pick the
     * selection and measure how many items fit. Each frame, updateMenu consumes queued key events and
     * animates the side arrows and a sliding mascot image, then drawMenu paints the header, items,
     * scroll arrows, mascot bubble and soft keys. Nearly all state is shared through static fields, so
     * scrollOffset, visibleCount, listHeight and itemHeight written during layout or update are read
     * back while drawing. Digit image building and a cell grid painter also draw with the current
     * theme's colors.
     */
    
    
    
    
    
    /**
     * Canvas holding the shared menu state; every method is static and communicates only through the
     * fields below.
     */
    /**
     * Each color index owns seven consecutive colorTable entries, so color 2 uses entries 14 to
     * 20. Type 0 draws a box with entries 0 to 2 plus a shadow, type 1 draws one with entries 3 to
     * 5, and type 2 is a flat fill with entry 6. The fill loops cover the h - 2 inner rows: with y
     * 0 and h 10, that is rows 1 to 8.
     */
    
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int type, int color) {
        switch (type) {
            case 0: {
                g.setColor(highlightColors[color * 7]);
                g.drawLine(x, y, x + w - 2, y);
                g.drawLine(x, y, x, y + h - 2);
                g.setColor(highlightColors[color * 7 + 2]);
                g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                g.setColor(highlightColors[color * 7 + 1]);
                for (int i = y + 1; i < y + 1 + h - 2; i++) {
                    g.drawLine(x + 1, i, x + 1 + w - 2, i);
                }
                // This shadow is drawn one pixel outside the right and bottom edges, so a type 0
                // box covers w + 1 by h + 1 pixels.
                g.setColor(4220320);
                g.drawLine(x + w, y + 1, x + w, y + h - 1);
                g.drawLine(x + 1, y + h, x + w - 1, y + h);
                return;
            }
            case 1: {
                g.setColor(highlightColors[color * 7 + 3]);
                g.drawLine(x, y, x + w - 2, y);
                g.drawLine(x, y, x, y + h - 2);
                g.setColor(highlightColors[color * 7 + 5]);
                g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                g.setColor(highlightColors[color * 7 + 4]);
                for (int i = y + 1; i < y + 1 + h - 2; i++) {
                    g.drawLine(x + 1, i, x + 1 + w - 2, i);
                }
                break;
            }
            case 2: {
                g.setColor(highlightColors[color * 7 + 6]);
                for (int i = y; i < y + h - 1; i++) {
                    g.drawLine(x, i, x + w - 1, i);
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * A title index of -1 selects the header image, centered on x 104 by anchor 17 (HCENTER |
     * TOP); that image is left out while an overlay or dialog is active.
     */
    
    public static void drawHeader(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 208, 208);
        if (menuTitles[currentPage] != -1) {
            drawPageLines(g, menuTitles[currentPage], x + 5, y + 2,
                    w - 5 - 5, h - 2 - 2, 0, 3);
            return;
        }
        if (!fullScreen && !alertShown) {
            g.drawImage(headerImage, 104, y, 17);
        }
    }
    /**
     * Only the selected item gets the highlight bar and side arrows; its bar color comes from
     * theme row 2, or row 21 under an overlay or dialog. An item counts as locked when its text is
     * 52, 53 or 54 and the matching bit 0, 1 or 2 of lockedItems is set. A locked item loses its
     * right arrow and gains the lock icon.
     */
    
    public static void drawMenuItem(Graphics g, int x, int y, int w, int h, int index) {
        g.setClip(0, 0, 208, 208);
        if (index == combo2) {
            if (menuTypes[currentPage] != 3) {
                g.setColor(colorSchemes[!fullScreen && !alertShown ? 2 : 21][paletteIndex]);
                for (int i = y; i < y + h; i++) {
                    g.drawLine(x, i, x + w, i);
                }
            }
            if (editIndex == -1 && currentPage != 8) {
                // arrowImages[1] goes on the left and arrowImages[0] on the right; both are placed
                // and centered using arrowImages[0]'s size, with anchor 20 (TOP | LEFT).
                g.drawImage(arrowImages[1], x - arrowImages[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                        y + (h - arrowImages[0].getHeight()) / 2, 20);
                if ((menuTexts[index] != 52 || (flags & 1) != 1) && (menuTexts[index] != 53 || (flags & 2) >> 1 != 1)
                        && (menuTexts[index] != 54 || (flags & 4) >> 2 != 1)) {
                    g.drawImage(arrowImages[0], x + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                            y + (h - arrowImages[0].getHeight()) / 2, 20);
                }
            }
        }
        drawPageLines(g, menuTexts[index], x + 2, y + 0, w - 2 - 2, h - 0 - 0, 0, 3);
        if (menuTexts[index] == 52 && (flags & 1) == 1 || menuTexts[index] == 53 && (flags & 2) >> 1 == 1
                || menuTexts[index] == 54 && (flags & 4) >> 2 == 1) {
            // The icon starts at the right end of the text area and is pulled left if it would
            // pass the screen edge: with x 49, w 110 and a 60 pixel icon, 157 + 60 > 208 moves it
            // to 148.
            int iconX = x + 2 + w - 2 - 2;
            if (iconX + lockIcon.getWidth() > 208) {
                iconX = 208 - lockIcon.getWidth();
            }
            g.setClip(iconX, y + (h - lockIcon.getHeight()) / 2, lockIcon.getWidth(), lockIcon.getHeight());
            g.drawImage(lockIcon, iconX, y + (h - lockIcon.getHeight()) / 2, 20);
        }
    }

    public static void drawOptionItem(Graphics g, int x, int y, int w, int h, int index) {
        g.setClip(0, 0, 208, 208);
        // The arrow images sit the other way round than in drawMenuItem: [1] on the right and [0]
        // on the left.
        g.drawImage(arrowImages[1], x + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                y + (h - arrowImages[0].getHeight()) / 2, 20);
        g.drawImage(arrowImages[0], x - arrowImages[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                y + (h - arrowImages[0].getHeight()) / 2, 20);
        // Box built from theme rows 4 (outline), 3 (inner fill) and 5 (two light lines), with the
        // text centered vertically by lineHeight.
        g.setColor(colorSchemes[4][paletteIndex]);
        for (int i = y; i < y + h; i++) {
            g.drawLine(x, i, x + w, i);
        }
        g.setColor(colorSchemes[3][paletteIndex]);
        for (int i = y + 1; i < y + 1 + h - 2; i++) {
            g.drawLine(x + 1, i, x + 1 + w - 2, i);
        }
        g.setColor(colorSchemes[5][paletteIndex]);
        g.drawLine(x + 4, y + 2, x + w - 4, y + 2);
        g.drawLine(x + 2, y + 4, x + 2, y + h - 4);
        drawPageLines(g, menuTexts[index], x + 2, y + 0 + (h - rowHeight) / 2, w - 2 - 2, h - 0 - 0, 0, 3);
    }
    // index 0 is the up arrow, 1 the down arrow
    
    public static void drawScrollArrow(Graphics g, int x, int y, int index) {
        g.setClip(0, 0, 208, 208);
        // Anchor 40 is BOTTOM | RIGHT, so passing x + width and y + height puts the image's
        // top-left at (x, y). A pressed flag is cleared after one draw, so the pressed image shows
        // for one frame per key press.
        if (index == 0 ? upArrowPressed : downArrowPressed) {
            g.drawImage(scrollArrowsPressed[index], x + buttonImages[index].getWidth(),
                    y + buttonImages[index].getHeight(), 40);
            if (index == 0) {
                upArrowPressed = false;
                return;
            }
            downArrowPressed = false;
            return;
        }
        g.drawImage(buttonImages[index], x + buttonImages[index].getWidth(), y + buttonImages[index].getHeight(), 40);
    }
    // moves the selection offset down until the items after the selection fill the visible list
    
    public static void fitScrollOffset() {
        // Trying offsets from 0 upward always ends, since at visibleCount - 1 the inner loop runs
        // zero times. For example, with visibleCount 4 and a -1 text two steps after the
        // selection, offsets 0 and 1 reach it, and offset 2 needs only one step and is kept.
        cursorOffset = -1;
        boolean hitEnd;
        do {
            cursorOffset++;
            int index = combo2;
            hitEnd = false;
            for (int i = 0; i < visibleCount - cursorOffset - 1; i++) {
                index = nextIndex(index);
                if (menuTexts[index] == -1) {
                    hitEnd = true;
                    break;
                }
            }
        } while (hitEnd);
    }

    public static void layoutMenu() {
        // The first measure runs with scrollingList false, from firstItem. If not every item fits,
        // the list switches to scrolling mode and is measured again forward from the selection,
        // with wrapping, since scrollOffset is 0.
        loadMenuImages();
        scrollingList = false;
        measureVisibleItems(110, 0);
        if (visibleCount < countPages()) {
            scrollingList = true;
            cursorOffset = 0;
            measureVisibleItems(110, 0);
        } else {
            scrollingList = false;
            fitScrollOffset();
        }
        // Resets the mascot to its resting x of 189 minus its width, visible, with the slide timer
        // cleared.
        if (mascotImage != null) {
            mascotX = 189 - mascotImage.getWidth();
            mascotShown = true;
            mascotTime = 0L;
        }
        updateButtons();
    }

    public static void drawMenu(Graphics g) {
        // The header starts at y 4 and is three text lines plus 4 pixels tall.
        drawHeader(g, 2, Math.max(0, 4), 204, 3 * rowHeight + 2 + 2);
        if (menuTitles[currentPage] != -1) {
            Math.max(0, 4);
        }
        if (scrollingList) {
            int arrowX = (208 - buttonImages[0].getWidth()) / 2;
            // The list top works out to 69, so the up arrow ends right above it.
            int arrowY = 208 - Math.max(0, 4) - 170 + 35 - buttonImages[0].getHeight() + 0;
            buttonImages[0].getWidth();
            buttonImages[0].getHeight();
            drawScrollArrow(g, arrowX, arrowY, 0);
        }
        int top = 208 - Math.max(0, 4) - 170 + 35;
        // The bottom y returned by the item pass places the down arrow, so the items must be drawn
        // before it.
        int bottom = scrollingList ? drawScrollingItems(g, top) : drawItems(g, top);
        if (mascotImage != null) {
            g.setClip(0, 0, 208, 208);
            // The speech bubble is drawn only while mascotX lies strictly between its resting
            // position and the right edge, and it is drawn before the mascot so the image covers
            // it.
            if (mascotX > 189 - mascotImage.getWidth() && mascotX < 208) {
                drawArrow(g, mascotImage.getWidth(), 4 * mascotImage.getHeight() / 5,
                        mascotX + mascotImage.getWidth() / 2,
                        208 - Math.max(0, 4) - 4 * mascotImage.getHeight() / 5, mascotShown ? 1 : 0);
            }
            g.drawImage(mascotImage, mascotX, 208 - Math.max(0, 4) - mascotImage.getHeight(), 20);
        }
        if (scrollingList) {
            int arrowX = (208 - buttonImages[0].getWidth()) / 2;
            buttonImages[0].getWidth();
            buttonImages[0].getHeight();
            drawScrollArrow(g, arrowX, bottom - 0, 1);
        }
        paintOverlays(g);
    }

    public static int drawItems(Graphics g, int top) {
        // Centers the block in the 100 pixel list area. With listHeight 80, drawing starts at top
        // + 10, ends at top + 90 and returns top + 100. The width 106 passed to countLines matches
        // measureVisibleItems(110), which subtracts 4 from its width.
        int y = top + (100 - listHeight) / 2;
        int index = firstIndex;
        for (int i = 0; i < visibleCount; i++) {
            itemHeight = countLines(menuTexts[index], 106) * rowHeight + 0 + 0;
            // The clip stops at row 193, so items cannot paint below it.
            g.setClip(0, 0, 208, 193);
            drawMenuItem(g, 49, y + 0, 110, itemHeight, index);
            y += itemHeight + 0 + 0;
            // The mascot is marked hidden when the selected item's bottom passes the mascot's top,
            // and shown again when it is above it.
            if (mascotImage != null && combo2 == index) {
                if (y > 208 - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = false;
                } else if (y < 208 - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = true;
                }
            }
            index = nextIndex(index);
        }
        return y + (100 - listHeight) / 2;
    }
    // counts how many items fit into the 100 pixel high list
    
    public static void measureVisibleItems(int width, int gap) {
        // Stops at a -1 text or at the first item that would push the total past 100. With
        // lineHeight 14 and items of 2, 1, 3 and 2 lines (28, 14, 42 and 28 pixels), it stops at
        // 84 + 28 = 112, leaving visibleCount 3 and listHeight 84.
        int index = scrollingList ? combo2 : firstIndex;
        int total = 0;
        visibleCount = 0;
        itemHeight = 0;
        while (menuTexts[index] != -1) {
            itemHeight = countLines(menuTexts[index], width - 2 - 2) * rowHeight + 0 + 0;
            if (total + (itemHeight + 0 + 0) + gap > 100) {
                break;
            }
            total += itemHeight + 0 + 0 + gap;
            visibleCount++;
            // In scrolling mode it counts from the selection forward when scrollOffset is 0 and
            // backward otherwise, wrapping either way.
            if (scrollingList) {
                if (cursorOffset == 0) {
                    index = wrapNextIndex(index);
                } else {
                    index = wrapPrevIndex(index);
                }
            } else {
                index = nextIndex(index);
            }
        }
        listHeight = total;
    }

    public static int drawScrollingItems(Graphics g, int top) {
        int y = top + (100 - listHeight) / 2;
        // Steps back scrollOffset items, with wrapping, so the selection lands on row
        // scrollOffset.
        int index = combo2;
        for (int i = 0; i < cursorOffset; i++) {
            index = wrapPrevIndex(index);
        }
        for (int i = 0; i < visibleCount; i++) {
            itemHeight = countLines(menuTexts[index], 106) * rowHeight + 0 + 0;
            g.setClip(0, 0, 208, 193);
            drawMenuItem(g, 49, y + 0, 110, itemHeight, index);
            y += itemHeight + 0 + 0;
            if (mascotImage != null && combo2 == index) {
                if (y > 208 - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = false;
                } else if (y < 208 - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = true;
                }
            }
            index = wrapNextIndex(index);
        }
        return y + (100 - listHeight) / 2;
    }

    public static void updateListMenu(long elapsed) {
        for (int i = 0; i < keyCount; i++) {
            switch (keyCodes2[i]) {
                case 1024:
                case 6176:
                    // If bit 13 of optionFlags is set and the selected text is 30, the select
                    // starts transition 64 instead of selectItem. Either way the method returns,
                    // which also skips this frame's arrow swing and mascot animation.
                    if (isInteractiveState()) {
                        if ((flags2 & 0x2000) >> 13 == 1 && menuTexts[combo2] == 30) {
                            startEvent(64, (short) 0, 0L, true);
                            return;
                        }
                        handleAction();
                        return;
                    }
                    break;
                case 32768:
                    if (hasStack()) {
                        restoreIndex();
                    }
                    break;
                case 35651588: {
                    moveBackward(true);
                    updateButtons();
                    // Moving up from row 0 re-measures forward from the new selection in scrolling
                    // mode, which keeps it on the top row; a fixed list wraps it to the last row.
                    if (cursorOffset - 1 < 0) {
                        if (scrollingList) {
                            measureVisibleItems(110, 0);
                        } else {
                            cursorOffset = visibleCount - 1;
                        }
                    } else {
                        cursorOffset = cursorOffset - 1;
                    }
                    upArrowPressed = true;
                    break;
                }
                case 71303424: {
                    moveForward(true);
                    updateButtons();
                    int offset;
                    // Moving down past the last row normally leaves scrollOffset nonzero, so
                    // measureVisibleItems walks backward from the new selection and that item
                    // becomes the last row. A fixed list wraps it to row 0.
                    if (cursorOffset + 1 >= visibleCount) {
                        if (scrollingList) {
                            measureVisibleItems(110, 0);
                            offset = visibleCount - 1;
                        } else {
                            offset = 0;
                        }
                    } else {
                        offset = cursorOffset + 1;
                    }
                    cursorOffset = offset;
                    downArrowPressed = true;
                    break;
                }
                default:
                    break;
            }
        }
        // side arrows swing back and forth by half their width
        arrowOffset = (arrowOffset > 0 ? arrowOffset : -arrowOffset) < arrowImages[0].getWidth() / 2 ? arrowOffset + 1
                : arrowOffset > 0 ? -arrowOffset + 1 : -arrowOffset - 1;
        if (mascotImage == null) {
            return;
        }
        int target;
        // The time accumulates across frames, so each step grows and the slide speeds up. With a
        // 40 pixel mascot the distance is 59: frames of 100 ms move it 11 and then 23 pixels. Past
        // the target it snaps there and resets the timer.
        if (mascotShown && mascotX > 189 - mascotImage.getWidth()) {
            mascotTime += elapsed;
            mascotX -= (int) (mascotTime * (208 - (189 - mascotImage.getWidth())) / 500L);
            if (mascotX > 189 - mascotImage.getWidth()) {
                return;
            }
            target = 189 - mascotImage.getWidth();
        } else {
            // Slides off to x 208 only while the mascot is marked hidden and is not already off
            // screen.
            if (mascotShown || mascotX >= 208) {
                return;
            }
            mascotTime += elapsed;
            mascotX += (int) (mascotTime * (208 - (189 - mascotImage.getWidth())) / 500L);
            if (mascotX < 208) {
                return;
            }
            target = 208;
        }
        mascotX = target;
        mascotTime = 0L;
    }

    public static void openMenu() {
        computeMaxLines(106);
        itemHeight = maxLines * rowHeight;
        // Type 0 menus select firstItem when bit 1 of optionFlags is set, and otherwise the item
        // after it.
        if (menuTypes[currentPage] == 0) {
            combo2 = (flags2 & 2) >> 1 == 1 ? firstIndex : firstIndex + 1;
        }
        // Theme menus save the current theme so it can be restored, select the row matching it and
        // apply it.
        if (menuTypes[currentPage] == 6) {
            savedThemeIndex = paletteIndex;
            combo2 = firstIndex + paletteIndex;
            initGame();
        }
        loadMenuImages();
        updateButtons();
    }
    // builds ten digit images, recolored unless their bit in digitHighlight is set
    
    public static void buildDigitImages(int offset) {
        short[] frames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        short[][] colors = new short[10][4];
        int color;
        int imageId;
        int base;
        // Offsets below 10 use image 97, base 24832 and one color, while other offsets use image
        // 96 and base 24576. The ten results fill digitImages[offset] to digitImages[offset + 9].
        if (offset < 10) {
            color = 3584;
            imageId = 97;
            base = 24832;
        } else {
            color = 3840;
            imageId = 96;
            base = 24576;
        }
        Image[] images = new Image[10];
        for (int i = 0; i < 10; i++) {
            // The addition binds before & 0xff, and both bases are multiples of 256, so this entry
            // is just i.
            colors[i][0] = (short) (base + i & 0xff);
            colors[i][1] = 0;
            if (digitsPlain) {
                colors[i][2] = -1;
                colors[i][3] = -1;
            } else {
                // The color is split into its high and low bytes, so 3584 gives 14 and 0. A -1
                // marker survives >> 8 because the shift keeps the sign.
                colors[i][2] = (short) (((bestTime & 1 << i + offset) == 1 << i + offset ? -1 : color & 0xff00) >> 8);
                colors[i][3] = (short) ((bestTime & 1 << i + offset) == 1 << i + offset ? -1 : color & 0xff);
            }
        }
        Image[] created = loadImages((byte) imageId, images, frames, colors, (byte) -1, null);
        for (int i = 0; i < 10; i++) {
            frameImages[i + offset] = created[i];
        }
    }
    /**
     * Fills the area with theme row 12, adds 4 pixel bands from rows 14 and 15 down the left and
     * rows 17 and 16 along the bottom, and paints fixed-color 16 pixel squares in the top-left,
     * bottom-left and bottom-right corners.
     */
    
    public static void drawGrid(Graphics g, int width, int height, int x, int y) {
        g.setColor(colorSchemes[12][paletteIndex]);
        for (int i = y + 1; i < y + 1 + height - 1; i++) {
            g.drawLine(x + 1, i, x + 1 + width - 1, i);
        }
        g.setColor(colorSchemes[14][paletteIndex]);
        for (int i = y + 1; i < y + 1 + height; i++) {
            g.drawLine(x + 1, i, x + 1 + 4, i);
        }
        g.setColor(colorSchemes[15][paletteIndex]);
        for (int i = y + 1 + 4; i < y + 1 + 4 + height - 4; i++) {
            g.drawLine(x + 1 + 4, i, x + 1 + 4 + 4 - 1, i);
        }
        g.setColor(colorSchemes[17][paletteIndex]);
        for (int i = y + height - 4 + 1; i < y + height - 4 + 1 + 4 - 1; i++) {
            g.drawLine(x + 1, i, x + 1 + width, i);
        }
        g.setColor(colorSchemes[16][paletteIndex]);
        for (int i = y + height - 4 - 4 + 1; i < y + height - 4 - 4 + 1 + 4; i++) {
            g.drawLine(x + 1, i, x + 1 + width - 4, i);
        }
        g.setColor(16606975);
        for (int i = y + 1; i < y + 1 + 16 - 1; i++) {
            g.drawLine(x + 1, i, x + 1 + 16 - 1, i);
        }
        for (int i = y + 1 + height - 16; i < y + 1 + height - 16 + 16 - 1; i++) {
            g.drawLine(x + 1, i, x + 1 + 16 - 1, i);
        }
        for (int i = y + 1 + height - 16; i < y + 1 + height - 16 + 16 - 1; i++) {
            g.drawLine(x + 1 + width - 16, i, x + 1 + width - 16 + 16 - 1, i);
        }
        g.setColor(16755726);
        // Colors the diagonal cells between the corners: with width 96, cells 1 to 4.
        for (int cell = 1; cell < width / 16 - 1; cell++) {
            for (int i = y + 1 + 16 * cell; i < y + 1 + 16 * cell + 16 - 1; i++) {
                g.drawLine(x + 1 + 16 * cell, i, x + 1 + 16 * cell + 16 - 1, i);
            }
        }
        // Draws the top and left edge of every 16 pixel cell with theme row 13, then closes the
        // last row and column with lines at y + height and x + width.
        g.setColor(colorSchemes[13][paletteIndex]);
        for (int col = 0; col < width / 16; col++) {
            for (int row = 0; row < width / 16; row++) {
                g.drawLine(x + col * 16 + 1, y + row * 16, x + (col + 1) * 16 - 1, y + row * 16);
                g.drawLine(x + col * 16, y + row * 16 + 1, x + col * 16, y + (row + 1) * 16 - 1);
            }
        }
        int bottom = height + y;
        for (int col = 0; col < height / 16; col++) {
            g.drawLine(x + col * 16 + 1, bottom, x + (col + 1) * 16 - 1, bottom);
        }
        int right = width + x;
        for (int row = 0; row < width / 16; row++) {
            g.drawLine(right, y + row * 16 + 1, right, y + (row + 1) * 16 - 1);
        }
    }

    /*
     * Runs a fixed 208 by 208 pixel full-screen canvas whose behaviour depends on the scene type
     * stored in charWidths2 at currentPage. enterScene prepares a scene, updateFrame passes each
     * tick's buffered key codes (keyCodes2, keyCount) to that scene's update method, and paintScene
     * draws the matching scene. The update and paint sides share all their state through static
     * fields. Scene type 3 edits a price and a time and packs them into flags2. Type 4 shows text
     * lines and can gather up to ten names from colData. The other types share one default item view.
     */
    
    
    
    
    
    /**
     * Every field and method is static, so the update and paint methods below share the scene state
     * directly rather than passing it as arguments.
     */
    /**
     * Draws the header, then a 56-pixel square filled in palette colour at x 76 to 132, then
     * content that depends on the scene type, then the selected item's text below. The repeated
     * term top + (44 - (fadeStep + 8)) / 2 is the square's top edge. With fadeStep 10 it gives 69
     * + 13 = 82, so the item row lands at 69 + 56 + 13 + 13 + 2 = 153.
     */
    
    public static void paintDefaultScene(Graphics g) {
        drawHeader(g, 2, Math.max(0, 4), 204, 3 * rowHeight + 2 + 2);
        // This always evaluates to 69, and every vertical position in the list, price and default
        // scenes hangs from it.
        int top = 208 - Math.max(0, 4) - 170 + 35;
        g.setClip(0, 0, 208, 193);
        // Uses row 1 of colorPalette in full-screen mode and row 0 otherwise, with paletteIndex
        // choosing the colour within that row.
        g.setColor(colorSchemes[!fullScreen ? 0 : 1][paletteIndex]);

        // Fills the square by drawing one horizontal line per pixel row, 56 rows in all.
        for (int y = top + (44 - (itemHeight + 4 + 2 + 2)) / 2; y < top + (44 - (itemHeight + 4 + 2 + 2)) / 2 + 56; y++) {
            g.drawLine(76, y, 132, y);
        }

        switch (menuTypes[currentPage]) {
            case 0:
                // Centres the icon for the selected item's position inside the square, using
                // cellIcons[0]'s size for every icon.
                if (cellIcons != null) {
                    g.drawImage(cellIcons[combo2 - firstIndex], 76 + (56 - cellIcons[0].getWidth()) / 2,
                            top + (44 - (itemHeight + 4 + 2 + 2)) / 2 + (56 - cellIcons[0].getHeight()) / 2, 20);
                }
                break;
            case 5:
                // For type 5 the fill grows 3 pixels on each side and becomes 63 rows tall, making
                // a frame around the image.
                for (int y = top + (44 - (itemHeight + 4 + 2 + 2)) / 2 - 3; y < top + (44 - (itemHeight + 4 + 2 + 2)) / 2 - 3 + 63; y++) {
                    g.drawLine(73, y, 136, y);
                }

                if (frameImages != null) {
                    // Picks the image by item position plus anim, which runs from 0 to 19. Anchor
                    // 3 is HCENTER|VCENTER, so the image is centred on x 104, the middle of the
                    // square.
                    g.drawImage(frameImages[combo2 + anim - firstIndex], 104,
                            top + (44 - (itemHeight + 4 + 2 + 2)) / 2 + 28, 3);
                }
                break;
            case 6: {
                int panelWidth = 80;
                int panelHeight = 80;
                int panelX = 64;
                int panelY;
                // use a smaller panel when the large one would reach past the item row
                if ((panelY = top + (44 - (itemHeight + 4 + 2 + 2)) / 2 - 12) + 80
                        > top + (56 + (44 - (itemHeight + 4 + 2 + 2)) / 2 + (44 - (itemHeight + 4 + 2 + 2)) / 2) + 2) {
                    // Example: with fadeStep 30 the square's top is 72, so panelY is 60 and the
                    // large panel ends at 140. The item row starts at 133, so the 64-pixel panel
                    // at x 72 is used instead. Both sizes stay centred on x 104.
                    panelWidth = 64;
                    panelHeight = 64;
                    panelX = 72;
                }

                drawGrid(g, panelWidth, panelHeight, panelX, panelY);
                break;
            }
            default:
                break;
        }

        // The text box is fadeStep + 4 pixels tall and starts two pixels below the square's lower
        // margin.
        drawOptionItem(g, 49, top + (56 + (44 - (itemHeight + 4 + 2 + 2)) / 2 + (44 - (itemHeight + 4 + 2 + 2)) / 2) + 2,
                110, itemHeight + 4, combo2);
        paintOverlays(g);
    }
    /**
     * Handles the keys for the default scene types. Each recognised code confirms, leaves the
     * page, or steps the selection (or the animation frame for type 5). After that the arrow
     * offset advances once per call, whether or not any key was pressed.
     */
    
    public static void updateInput() {
        for (int n = 0; n < keyCount; n++) {
            switch (keyCodes2[n]) {
                case 1024:
                case 6176:
                    if (isInteractiveState()) {
                        // Records the page type and page before handleAction runs, because
                        // handleAction can change currentPage and the audio decision depends on
                        // the page that was left.
                        short pageType = menuTypes[currentPage];
                        int previousPage = currentPage;
                        handleAction();
                        if (pageType == 0) {
                            if (currentPage == 21) {
                                restoreIndex();
                            }

                            if (!fullScreen) {
                                // The break below only leaves the switch, so any remaining
                                // buffered keys are still processed.
                                if ((flags2 & 2) >> 1 != 1) {
                                    resetAudio();
                                    break;
                                }

                                if (previousPage != 0) {
                                    playSound("a0.mid");
                                }
                            }
                        }
                    }
                    break;
                case 32768:
                    // When hasStack allows, leaving a page first undoes its preview. Type 6
                    // restores the saved palette index. Type 5 resets audio if flags2 bit 1 is set
                    // and releases its images.
                    if (hasStack()) {
                        if (menuTypes[currentPage] == 6) {
                            paletteIndex = savedThemeIndex;
                        }

                        if (menuTypes[currentPage] == 5) {
                            if ((flags2 & 2) >> 1 == 1) {
                                resetAudio();
                            }

                            releaseImages2();
                        }

                        restoreIndex();
                    }
                    break;
                case 8912912:
                    if (menuTypes[currentPage] == 5) {
                        // On type 5 pages this key steps anim backwards with wrap-around (0 goes
                        // to 19) instead of moving the selection.
                        anim = anim > 0 ? anim - 1 : 19;
                        break;
                    }

                    moveBackward(true);
                    if (menuTypes[currentPage] == 6) {
                        // On type 6 pages the selected item's position becomes the live palette
                        // index, which previews the colour.
                        paletteIndex = (short) (combo2 - firstIndex);
                    }

                    updateButtons();
                    break;
                case 17825856:
                    if (menuTypes[currentPage] == 5) {
                        anim = anim < 19 ? anim + 1 : 0;
                        break;
                    }

                    moveForward(true);
                    if (menuTypes[currentPage] == 6) {
                        paletteIndex = (short) (combo2 - firstIndex);
                    }

                    updateButtons();
                    break;
                default:
                    break;
            }
        }

        // If the absolute value is below half the arrow width, it adds 1. Otherwise it flips sign
        // and moves one step back toward zero. With a half-width of 3 the sequence is 0, 1, 2, 3,
        // -2, -1, 0, so the absolute value bounces between 0 and 3. arrowImages must already be
        // loaded.
        arrowOffset =
                (arrowOffset > 0 ?
                        arrowOffset :
                        -arrowOffset) < arrowImages[0].getWidth() / 2 ?
                        arrowOffset + 1 :
                        (arrowOffset > 0 ?
                                -arrowOffset + 1 :
                                -arrowOffset - 1);
    }
    /**
     * Copies the charMap codes of the current page's items and lays them out as text lines. For
     * page 22 it first collects names through the blocking loadNames, keeping the scene active so
     * the progress can be painted in the meantime.
     */
    
    public static void runLoadScene() {
        // countPages gives how many items the page holds, so indices covers charMap from
        // firstIndex onward.
        int[] indices = new int[countPages()];

        for (int n = 0; n < indices.length; ++n) {
            indices[n] = menuTexts[firstIndex + n];
        }

        if (currentPage == 22) {
            active2 = true;
            active = true;
            setSubScreen(10);
            repaintCanvas();
            loadNames();
            // loadNames clears active when the user cancels, in which case no lines are built.
            if (!active) {
                return;
            }

            active = false;
            // Rounds 100 down to a whole number of text rows. For example, rowHeight 12 gives 96.
            setLines(indices, 110, 100 / rowHeight * rowHeight, 0);
        } else if (alertShown) {
            // With an alert shown, the lines use the 188 by 188 area, and pending keys are
            // discarded so that the keypress that opened the alert cannot dismiss it.
            setLines(indices, 188, 188, 1);
            keyCount = 0;
        } else {
            setLines(indices, 110, 100 / rowHeight * rowHeight, 1);
        }

        loadMenuImages();
        updateButtons();
    }
    /**
     * Adds a name unless it is already present. It fills the first empty slot, and when all ten
     * are taken it replaces the last of the shortest names, but only with a longer name. For
     * example, if the shortest stored length is 3, a 5-character name replaces the last
     * 3-character entry and a 3-character name is dropped.
     */
    
    public static final void addName(String name) {
        for (int n = 0; n < 10; n++) {
            if (labels2[n].equals(name)) {
                return;
            }
        }

        for (int n = 0; n < 10; n++) {
            if (labels2[n].length() == 0) {
                labels2[n] = name;
                return;
            }
        }

        // all slots taken: replace the last of the shortest names with a longer one
        int shortest = 7;
        for (int n = 0; n < 10; n++) {
            if (labels2[n].length() < shortest) {
                shortest = labels2[n].length();
            }
        }

        if (name.length() <= shortest) {
            return;
        }

        for (int n = 9; n >= 0; n--) {
            if (labels2[n].length() == shortest) {
                labels2[n] = name;
                return;
            }
        }
    }
    /**
     * Blocks until generateGrid reports completion, polling every 100 ms. Each pass advances the
     * timer, checks for cancellation, repaints, and feeds every colData slot to addName. Finally
     * it upper-cases all ten names.
     */
    
    public static final void loadNames() {
        for (int n = 0; n < 10; ++n) {
            labels2[n] = "";
        }

        resetGame2();
        // The grid is generated at difficulty 3 and restarts from a fresh game state each time
        // names are loaded.
        setDifficulty(3);
        long lastTime = clock;
        resetKeyState();

        boolean done;
        do {
            done = generateGrid();

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            resetFrameTime();
            // The elapsed milliseconds since the previous pass are cast through int before being
            // passed to updateTimer.
            updateTimer((long) (int) (clockMillis - lastTime));

            for (int n = 0; n < keyCount; ++n) {
                // A cancel key is only honoured when hasStack allows going back. In that case
                // active is cleared so runLoadScene stops before building lines.
                if (keyCodes2[n] == 32768 && hasStack()) {
                    active = false;
                    restoreIndex();
                    return;
                }
            }

            if (keyCount != 0) {
                keyCount = 0;
            }

            lastTime = clockMillis;
            repaintCanvas();

            // names are stored in 7-byte slots, terminated early by -1
            for (int start = 0; start < solutionData.length; start += 7) {
                int length;
                // Stops at the first -1 byte or after 7 bytes. The scan relies on colData's length
                // being a multiple of 7.
                for (length = 0; length < 7 && solutionData[start + length] != -1; ++length) {
                }

                if (length > 7) {
                    length = 7;
                }

                // The bytes are turned into characters with the platform's default encoding.
                addName(new String(solutionData, start, length));
            }
        } while (!done);

        for (int n = 0; n < 10; ++n) {
            labels2[n] = labels2[n].toUpperCase();

            // After toUpperCase, each of ä, ö, ü and ñ is replaced with its capital explicitly.
            // replace changes every occurrence at once, so the string keeps its length and the
            // loop index stays valid.
            for (int pos = 0; pos < labels2[n].length(); ++pos) {
                if (labels2[n].charAt(pos) == 228) {
                    labels2[n] = labels2[n].replace('ä', 'Ä');
                } else if (labels2[n].charAt(pos) == 246) {
                    labels2[n] = labels2[n].replace('ö', 'Ö');
                } else if (labels2[n].charAt(pos) == 252) {
                    labels2[n] = labels2[n].replace('ü', 'Ü');
                } else if (labels2[n].charAt(pos) == 241) {
                    labels2[n] = labels2[n].replace('ñ', 'Ñ');
                }
            }
        }
    }
    /**
     * While page 22 is still loading names, only the timer is shown. Otherwise the text lines go
     * into the full alert area or the normal content area.
     */
    
    public static void paintListScene(Graphics g) {
        drawHeader(g, 2, Math.max(0, 4), 204, 3 * rowHeight + 2 + 2);
        if (currentPage == 22 && active) {
            paintTimer(g);
            return;
        }

        int top = 208 - Math.max(0, 4) - 170 + 35;
        if (alertShown) {
            paintLines(g, 10, 10);
        } else {
            paintLines(g, 49, top);
        }

        paintOverlays(g);
    }
    /**
     * Handles keys for the text-line scene. With an alert shown, most keys return to screen 0, and
     * only the two codes left out below scroll it.
     */
    
    public static void updateSceneKeys(long time) {
        for (int n = 0; n < keyCount; ++n) {
            switch (keyCodes2[n]) {
                default:
                    if (alertShown && keyCodes2[n] != 35651588 &&
                            keyCodes2[n] != 71303424) {
                        switchScreen(0);
                        return;
                    }

                    scrollStep();
                    break;
                case 1024:
                case 6176:
                    if (alertShown) {
                        switchScreen(0);
                        return;
                    }

                    if (isInteractiveState()) {
                        handleAction();
                    }
                    break;
                case 32768:
                    // A cancel key is ignored when the page's first item code is 102.
                    if (menuTexts[firstIndex] == 102) {
                        return;
                    }

                    if (alertShown) {
                        switchScreen(0);
                        return;
                    }

                    if (hasStack()) {
                        restoreIndex();
                    }
            }
        }
    }
    /**
     * Lays out the price scene. It measures in non-circular mode first and re-measures in circular
     * mode when fewer rows fit than the page has items. It then loads the stored price and time
     * and formats them for display.
     */
    
    public static void refreshClock() {
        loadMenuImages();
        scrollingList = false;
        measureVisibleItems(110, rowHeight + 0 + 0 + 2 + 2);
        if (visibleCount < countPages()) {
            scrollingList = true;
            measureVisibleItems(110, rowHeight + 0 + 0 + 2 + 2);
        } else {
            scrollingList = false;
        }

        fitScrollOffset();
        // Example: if bits 8 to 12 hold 6, the price is 30.
        priceAmount = ((flags2 & 7936) >> 8) * 5;
        hourValue = defaultLevel;
        minuteValue = defaultTimer;
        // Minutes are printed as two digits, so hour 1 and minute 5 give "1:05".
        clockText = "" + hourValue + ":" + minuteValue / 10 + minuteValue % 10;
        message = "" + priceAmount;
        updateButtons();
    }
    /**
     * In circular mode, scroll buttons are drawn above the first row (its bottom touching y 69)
     * and below the last row, using the y value that paintSelectedRows returns.
     */
    
    public static void paintPriceScene(Graphics g) {
        drawHeader(g, 2, Math.max(0, 4), 204, 3 * rowHeight + 2 + 2);
        if (scrollingList) {
            int x = (208 - buttonImages[0].getWidth()) / 2;
            int y = 208 - Math.max(0, 4) - 170 + 35 - buttonImages[0].getHeight();
            drawScrollArrow(g, x, y, 0);
        }

        int top = 208 - Math.max(0, 4) - 170 + 35;
        int bottom =
                scrollingList ?
                        paintSelectedRows(g, top) :
                        paintListRows(g, top);
        if (scrollingList) {
            int x = (208 - buttonImages[0].getWidth()) / 2;
            drawScrollArrow(g, x, bottom, 1);
        }

        paintOverlays(g);
    }
    /**
     * Draws the page's rows from firstIndex until blinkPhase items are done, with at least one row
     * always drawn. Each row is the item's wrapped text, 106 pixels wide, followed by its value
     * line. The gap (100 - colOffset) / (blinkPhase + 1) spreads the spare height evenly. For
     * example, colOffset 70 and blinkPhase 2 give 10-pixel gaps. It returns the y position below
     * the last gap.
     */
    
    public static int paintListRows(Graphics g, int top) {
        int index = firstIndex;
        int y = top + (100 - listHeight) / (visibleCount + 1);

        do {
            itemHeight = countLines(menuTexts[index], 106) * rowHeight + 0 + 0;
            g.setClip(0, 0, 208, 193);
            drawMenuItem(g, 49, y + 2, 110, itemHeight, index);
            int valueY = y + (itemHeight + 2 + 2);
            paintTimeValue(g, 49, valueY + 2, 110, index);
            y = valueY + (rowHeight + 0 + 0 + 2 + 2) + (100 - listHeight) / (visibleCount + 1);
        } while ((index = nextIndex(index)) - firstIndex < visibleCount);

        return y;
    }
    /**
     * Draws the value line under item codes 43 (time) and 44 (price), with a highlight bar when
     * the item is selected. The side arrows appear only on the selected item, and only when a
     * further step is allowed. The bounds 25 and 180 minutes, and 15 and 60 for the price, match
     * updateSettings.
     */
    
    public static void paintTimeValue(Graphics g, int x, int y, int width, int index) {
        g.setClip(0, 0, 208, 208);
        if (index == combo2) {
            g.setColor(colorSchemes[2][paletteIndex]);

            for (int line = y; line < y + (rowHeight + 0 + 0); ++line) {
                g.drawLine(x, line, x + width, line);
            }
        }

        String text;
        switch (menuTexts[index]) {
            case 43:
                if (menuTexts[combo2] == 43) {
                    if (hourValue * 60 + minuteValue < 180) {
                        // The right arrow sits just past the row's right edge and the left arrow
                        // just before its left edge. Both move outward by the absolute value of
                        // arrowOffset and are centred vertically using arrowImages[0]'s height.
                        g.drawImage(arrowImages[1], x + width + (arrowOffset > 0 ?
                                        arrowOffset :
                                        -arrowOffset),
                                y + (rowHeight + 0 + 0 -
                                        arrowImages[0].getHeight()) / 2,
                                20);
                    }

                    if (hourValue * 60 + minuteValue > 25) {
                        g.drawImage(arrowImages[0],
                                x - arrowImages[0].getWidth() - (arrowOffset > 0 ?
                                        arrowOffset :
                                        -arrowOffset),
                                y + (rowHeight + 0 + 0 -
                                        arrowImages[0].getHeight()) / 2,
                                20);
                    }
                }

                text = clockText;
                break;
            case 44:
                if (menuTexts[combo2] == 44) {
                    if (priceAmount != 60) {
                        g.drawImage(arrowImages[1], x + width + (arrowOffset > 0 ?
                                        arrowOffset :
                                        -arrowOffset),
                                y + (rowHeight + 0 + 0 -
                                        arrowImages[0].getHeight()) / 2,
                                20);
                    }

                    if (priceAmount != 15) {
                        g.drawImage(arrowImages[0],
                                x - arrowImages[0].getWidth() - (arrowOffset > 0 ?
                                        arrowOffset :
                                        -arrowOffset),
                                y + (rowHeight + 0 + 0 -
                                        arrowImages[0].getHeight()) / 2,
                                20);
                    }
                }

                text = message;
                break;
            default:
                return;
        }

        drawText(g, text, x + width / 2, y, 1);
    }
    /**
     * Wraps backwards cursorOffset items from combo2, then draws blinkPhase rows while wrapping
     * forwards. This keeps the selection on visible row cursorOffset and lets the list cycle past
     * its ends.
     */
    
    public static int paintSelectedRows(Graphics g, int top) {
        int y = top + (100 - listHeight) / (visibleCount + 1);
        int index = combo2;

        for (int n = 0; n < cursorOffset; ++n) {
            index = wrapPrevIndex(index);
        }

        for (int n = 0; n < visibleCount; ++n) {
            itemHeight = countLines(menuTexts[index], 106) * rowHeight + 0 + 0;
            drawMenuItem(g, 49, y + 2, 110, itemHeight, index);
            int valueY = y + (itemHeight + 2 + 2);
            paintTimeValue(g, 49, valueY + 2, 110, index);
            y = valueY + (rowHeight + 0 + 0 + 2 + 2) + (100 - listHeight) / (visibleCount + 1);
            index = wrapNextIndex(index);
        }

        return y;
    }
    /**
     * Handles the price scene's keys. Confirm stores the edited values and leaves. Left and right
     * adjust the price or the time in steps of 5. Up and down move the selection and keep
     * cursorOffset in step with the visible window. The arrow offset advances once per call.
     */
    
    public static void updateSettings() {
        for (int n = 0; n < keyCount; ++n) {
            switch (keyCodes2[n]) {
                case 1024:
                case 6176:
                    if (isInteractiveState()) {
                        // pack the price (bits 8-12) and the time in 5-minute steps (bits 2-7) into the flags
                        flags2 = (short) ((flags2 & ~0x1f00) + (priceAmount / 5 << 8));
                        // bonusTime gets the price itself, while flags2 keeps the price divided by
                        // 5.
                        bonusTime = (byte) priceAmount;
                        defaultLevel = (byte) hourValue;
                        defaultTimer = (byte) minuteValue;
                        // Example: 1 hour 30 minutes is 90 / 5 = 18, and 18 shifted left by 2
                        // gives 72. The 6-bit field holds up to 63 steps, or 315 minutes, which
                        // covers the 180-minute cap.
                        flags2 = (short) ((flags2 & ~0xfc) +
                                ((defaultLevel * 60 + defaultTimer) / 5 << 2));
                        handleAction();
                        return;
                    }
                    break;
                case 32768:
                    if (hasStack()) {
                        restoreIndex();
                    }
                    break;
                case 8912912:
                    if (menuTexts[combo2] == 44) {
                        if (priceAmount > 15) {
                            priceAmount -= 5;
                            message = "" + priceAmount;
                        }
                        break;
                    }

                    if (menuTexts[combo2] == 43 &&
                            hourValue * 60 + minuteValue > 25) {
                        // Subtracting can leave minuteValue negative. For example, 1:00 becomes
                        // hour (60 - 5) / 60 = 0 and minute -5, which is then corrected to 55,
                        // giving "0:55".
                        minuteValue -= 5;
                        hourValue = (hourValue * 60 + minuteValue) / 60;
                        minuteValue =
                                minuteValue >= 0 ?
                                        minuteValue % 60 : 60 + minuteValue;
                        clockText =
                                "" + hourValue + ":" + minuteValue / 10 + minuteValue % 10;
                    }
                    break;
                case 17825856:
                    if (menuTexts[combo2] == 44) {
                        if (priceAmount < 60) {
                            priceAmount += 5;
                            message = "" + priceAmount;
                        }
                        break;
                    }

                    if (menuTexts[combo2] == 43 &&
                            hourValue * 60 + minuteValue < 180) {
                        // Adding carries into the hour. For example, 1:55 becomes minute 60, then
                        // hour 120 / 60 = 2 and minute 0, giving "2:00".
                        minuteValue += 5;
                        hourValue = (hourValue * 60 + minuteValue) / 60;
                        minuteValue %= 60;
                        clockText =
                                "" + hourValue + ":" + minuteValue / 10 + minuteValue % 10;
                    }
                    break;
                case 35651588:
                    moveBackward(true);
                    updateButtons();
                    // When the cursor is already on the top row, circular mode re-measures the
                    // window. Non-circular mode wraps the cursor to the bottom row.
                    if (cursorOffset - 1 < 0) {
                        if (scrollingList) {
                            measureVisibleItems(110, rowHeight + 0 + 0 + 2 + 2);
                        } else {
                            cursorOffset = visibleCount - 1;
                        }
                    } else {
                        cursorOffset = cursorOffset - 1;
                    }

                    upArrowPressed = true;
                    break;
                case 71303424: {
                    moveForward(true);
                    updateButtons();
                    int nextOffset;
                    // When the cursor is already on the bottom row, circular mode re-measures and
                    // keeps it on the last row. Non-circular mode wraps it back to row 0.
                    if (cursorOffset + 1 >= visibleCount) {
                        if (scrollingList) {
                            measureVisibleItems(110, rowHeight + 0 + 0 + 2 + 2);
                            nextOffset = visibleCount - 1;
                        } else {
                            nextOffset = 0;
                        }
                    } else {
                        nextOffset = cursorOffset + 1;
                    }

                    cursorOffset = nextOffset;
                    downArrowPressed = true;
                    break;
                }
                default:
                    break;
            }
        }

        arrowOffset =
                (arrowOffset > 0 ?
                        arrowOffset : -arrowOffset) < arrowImages[0].getWidth() / 2 ?
                        arrowOffset + 1 :
                        (arrowOffset > 0 ?
                                -arrowOffset + 1 : -arrowOffset - 1);
    }
    /**
     * Draws the background first: a backdrop when the scene is neither full-screen nor an alert, a
     * border around the whole screen in full-screen mode, or a border inset by 5 pixels for an
     * alert. It then passes drawing to the scene type's painter, the same one that updateFrame
     * picks for updates.
     */
    
    public static void paintScene(Graphics g) {
        if (!active2) {
            return;
        }

        if (!fullScreen && !alertShown) {
            drawBackdrop(g);
            if (menuTypes[currentPage] != 1 && menuTypes[currentPage] != 6) {
                drawFrames(g);
            }
        } else if (fullScreen) {
            drawFrame(g, 0, 0, 208, 208);
        } else {
            drawFrame(g, 5, 5, 198, 198);
        }

        switch (menuTypes[currentPage]) {
            case 1:
                paintMenu(g);
                // When a type 1 slide is running, it is painted on top of the menu.
                if (sliding) {
                    paintSlide(g);
                    return;
                }
                break;
            case 2:
                drawMenu(g);
                return;
            case 3:
                paintPriceScene(g);
                return;
            case 4:
                paintListScene(g);
                return;
            default:
                paintDefaultScene(g);
                break;
        }
    }
    /**
     * Clears active2 while the new scene is set up, so updateFrame and paintScene skip a
     * half-built scene, and sets it again when setup is done. Type 1 and runLoadScene's page 22
     * path turn it on earlier so they can run or paint during setup.
     */
    
    public static void enterScene(int sceneType) {
        active2 = false;
        switch (sceneType) {
            case 1:
                active2 = true;
                beginPlay();
                break;
            case 2:
                layoutMenu();
                break;
            case 3:
                refreshClock();
                break;
            case 4:
                runLoadScene();
                break;
            default:
                openMenu();
                break;
        }

        active2 = true;
    }

    public static boolean isPaused() {
        return false;
    }
    /**
     * Runs one tick for the current scene type, choosing the update method in the same way
     * paintScene chooses the painter. A running type 1 slide takes the whole tick.
     */
    
    public static void updateFrame(long time) {
        if (!active2) {
            return;
        }

        switch (menuTypes[currentPage]) {
            case 1:
                if (sliding) {
                    advanceSlide(time);
                    return;
                }
                animate();
                return;
            case 2:
                updateListMenu(time);
                return;
            case 3:
                updateSettings();
                return;
            case 4:
                updateSceneKeys(time);
                return;
            default:
                updateInput();
                return;
        }
    }
    /**
     * Picks the sub-screen from whether an action and a step back are possible. Both give 0, or 1
     * when the first item code is 102. An action alone gives 1, going back alone gives 2, and
     * neither gives 10.
     */
    
    public static void updateButtons() {
        int buttons;
        if (isInteractiveState() && hasStack()) {
            buttons = menuTexts[firstIndex] == 102 ?
                    1 :
                    0;
        } else if (isInteractiveState()) {
            buttons = 1;
        } else if (hasStack()) {
            buttons = 2;
        } else {
            if (isInteractiveState() || hasStack()) {
                return;
            }

            buttons = 10;
        }

        setSubScreen(buttons);
    }

    /*
     * Runs a single game screen as a state machine. updateScene moves currentState each tick through
     * loading, two background countdowns and navigation, and into state 9, which is the game;
     * renderScene paints whatever the current state needs. Almost all state is held in public static
     * fields that every method shares, so the order of calls matters. Key input sits in
     * keyCodes2[0..keyCount) and is read by handleBoardKeys, processMenuEvents and applyTriggers,
     * which change cursorRow, nextState and flags. While paused in state 9, updateGame runs a
     * per-stage sub-machine keyed on cursorRow, and it uses stage and cardIds[0] to choose the
     * scripted board contents.
     */
    
    
    
    
    
    /**
     * All game state is static, so every instance of the canvas shares one game. The four instance
     * fields at the end are the only per-object state.
     */
    /**
     * Maps a label index to display text. Indexes 10 and 11, and anything below 16 without a case,
     * fall through to the empty string.
     */
    
    public static String labelFor(int index) {
        switch (index) {
            case 0: return new StringBuffer().append("").append(highScore).toString();
            case 1: return new StringBuffer().append("").append(aimIndex).toString();
            case 2: return "2";
            case 3: return "8";
            case 4: return "4";
            case 5: return "6";
            case 6: return "5";
            case 7: return "0";
            case 8: return pageText(84);
            case 9: {
                // This builds a string from the first wordLength bytes of wordBuffer, using the
                // platform's default charset, and then uppercases it.
                String s = new String(wordBuffer, 0, wordLength).toUpperCase();
                // Any lowercase ä, ö, ü or ñ left after toUpperCase is swapped for its capital.
                // replace changes every occurrence at once, so later iterations find nothing more
                // to change for that letter.
                for (int _i = 0; _i < s.length(); _i++) {
                    if(s.charAt(_i) == ('ä')) {
                        s = s.replace('ä', 'Ä');
                    } else if(s.charAt(_i) == ('ö')) {
                        s = s.replace('ö', 'Ö');
                    } else if(s.charAt(_i) == ('ü')) {
                        s = s.replace('ü', 'Ü');
                    } else if(s.charAt(_i) == ('ñ')) {
                        s = s.replace('ñ', 'Ñ');
                    }
                }
                return s;
            }
            case 12: return pageText(10 + activeIndex);
            case 13: return "*";
            case 14: return "0.5.1";
            // In the game state 9 this shows bonusTime. Everywhere else it shows anim plus one, so
            // an anim of 0 displays as "1".
            case 15: return currentState == 9?new StringBuffer().append("").append(bonusTime).toString():new StringBuffer().append("").append(anim + 1).toString();
            default: {
                if(index >= 16 && index <= 25) {
                    return new StringBuffer().append("").append(labels2[index - 16]).toString();
                }
                return "";
            }
        }
    }
    /**
     * Runs once per tick with the elapsed milliseconds. busy work runs even while suspended, but
     * nothing else does.
     */
    
    private static final void updateScene(long _ms) {
        if(busy) MainCanvas.update(_ms);
        if(suspended) {
            return;
        }
        switch (currentState) {
            // The state is switched to 1 before the loads run, so this one-time setup never
            // repeats on the next tick. Pack 0 is loaded last, and a collection is requested after
            // the loads.
            case 0: {
                MainCanvas.currentState = 1;
                MainCanvas.initCaches();
                MainCanvas.setFontIndex(0);
                MainCanvas.initDefault();
                MainCanvas.loadIndex();
                MainCanvas.loadPack(0);
                System.gc();
                break;
            }
            case 1: {
                // The second argument is the state to go to next. States 1 to 4 alternate between
                // loading a background and counting down into the following state.
                MainCanvas.loadBackground("/v.png", 2);
                break;
            }
            case 2: {
                MainCanvas.countdownToState(_ms, 3);
                break;
            }
            case 3: {
                MainCanvas.loadBackground("/d.png", 4);
                break;
            }
            case 4: {
                // The countdown after the second background jumps straight to state 6, skipping 5.
                // Any state without a case, such as 5 or 8, hits the default and restarts loading
                // from state 0.
                MainCanvas.countdownToState(_ms, 6);
                break;
            }
            case 6: {
                MainCanvas.initNavigation();
                MainCanvas.seekIndex(1);
                currentState = 7;
                break;
            }
            case 7: {
                MainCanvas.checkInputFlags();
                MainCanvas.updateFrame(_ms);
                break;
            }
            case 9: {
                // While a stage is paused and no full-screen frame or alert is showing, only the
                // stage sub-machine in updateGame runs. The return skips the state and flow
                // updates below.
                if(paused && !fullScreen && !alertShown) {
                    endRound();
                    MainCanvas.updateGame(_ms);
                    return;
                }
                endRound();
                checkPlayerTurn();
                MainCanvas.updateState(_ms);
                MainCanvas.advanceGameFlow();
                break;
            }
            case 12: {
                // Saving happens on both this tick and the next one in state 13, and the
                // application quits only after the second save.
                MainCanvas.resetAudio();
                MainCanvas.saveGameData(3);
                currentState = 13;
                break;
            }
            case 13: {
                MainCanvas.saveGameData(3);
                M.exit();
                break;
            }
            default: {
                currentState = 0;
                break;
            }
        }
    }

    public static final void enterMenuScene() {
        // State 13 saves and quits on the next tick, so the level is unloaded first.
        currentState = 13;
        MainCanvas.unloadLevel();
    }

    public static final void refreshView() {
        MainCanvas.resetAudio();
    }

    public static final void resetGame() {
        MainCanvas.resetKeyState();
        MainCanvas.resetFrameTime();
        active2 = true;
    }
    /**
     * The audio reset comes first, before any drawing. Before state 4 (the splashes) the game
     * resumes at once instead of showing the pause text.
     */
    
    private static final void drawHud(Graphics g) {
        MainCanvas.resetAudio();
        if(currentState < 4) {
            MainCanvas.resumeGame();
            return;
        }
        g.setClip(0, 0, 208, 208);
        MainCanvas.drawFrame(g, 0, 0, 208, 208);
        // The text is centred vertically around y 104. For example, if measureText returns 3 lines
        // and rowHeight is 16, the text starts at 104 - 3*8 = 80 and ends at 128.
        MainCanvas.drawPageLines(g, 9, 5, 104 - countLines(9, 198) * (rowHeight >> 1), 198, 104 + countLines(9, 198) * (rowHeight >> 1), 0, 3);
        g.setClip(0, 0, 208, 208);
    }

    private static final void renderScene(Graphics g) {
        // Nothing is painted when both low bits of level are set, for example when level is 3 or
        // 7. The same happens when active2 is false; resetGame turns active2 back on.
        if((level & 3) == 3) {
            return;
        }
        if(!active2) {
            return;
        }
        switch (currentState) {
            case 2: 
            case 4: {
                MainCanvas.paintBackground(g);
                break;
            }
            case 7: {
                MainCanvas.paintScene(g);
                break;
            }
            case 9: {
                // A pending blink paints the screen one extra time and then clears the flag, so
                // this extra paint happens once per request.
                if(blinkPending) {
                    MainCanvas.paintScreen(g);
                    blinkPending = !blinkPending;
                }
                // The layers are drawn back to front: screen, board and board cursor, then the
                // menu and the second board pass. A full-screen frame or alert replaces the board
                // layers.
                if(!fullScreen && !alertShown) {
                    MainCanvas.paintScreen(g);
                    MainCanvas.paintBoard(g);
                    MainCanvas.drawBoardCursor(g);
                }
                if(!paused) {
                    MainCanvas.paintMenu3(g);
                }
                if(!fullScreen && !alertShown) {
                    MainCanvas.drawBoard(g);
                }
                if(nextState == 26) {
                    MainCanvas.paintLevelIntro(g);
                }
                if(sliding) {
                    MainCanvas.paintSlide(g);
                } else if(fullScreen || alertShown) {
                    MainCanvas.paintScene(g);
                }
                if(paused) {
                    MainCanvas.paintLines(g);
                }
                MainCanvas.paintOverlays(g);
                break;
            }
        }
        // The dialog and overlays are drawn after the scene so they appear on top. In state 9,
        // when busy is set, paintOverlays therefore runs twice.
        if(busy) {
            MainCanvas.paintDialog(g);
        }
        if(busy) {
            MainCanvas.paintOverlays(g);
        }
    }
    /**
     * Keys are ignored while nextState is 23 or 24. In those states updateGame is driving the flow
     * itself.
     */
    
    public static final void handleBoardKeys() {
        if(nextState != 24 && nextState != 23) {
            for(int _i = 0; _i < keyCount; _i++) {
                switch (keyCodes2[_i]) {
                    case 6176: 
                    case 1024: {
                        // When the card is 148 the row goes to 25, which waits for the board to
                        // settle. Every other card goes to row 3.
                        cursorRow = cardIds[0] == 148?25:3;
                        MainCanvas.setSubScreen(7);
                        break;
                    } 
                    case 32768: {
                        // Code 32768 only starts the event while the stage is in its play row,
                        // cursorRow 2.
                        if(cursorRow == 2) {
                            MainCanvas.startEvent(21, (short)5, -1L, true);
                        }
                        break;
                    } 
                }
            }
        }
    }

    public static final void checkInputFlags() {
        // An odd cursorCount is consumed here and reset to 0. active3 is only raised if this
        // happens while currentPage is 3.
        if((cheatFlags & 1) == 1) {
            if(currentPage == 3) {
                digitsPlain = true;
            }
            cheatFlags = 0;
        }
    }

    public static final void processMenuEvents() {
        for(int _i = 0; _i < keyCount; _i++) {
            switch (keyCodes2[_i]) {
                case 32768: {
                    if(!fullScreen && !sliding && (bestScore == 7 || bestScore == 8)) {
                        MainCanvas.setKeyMap(menuKeyMasks);
                        MainCanvas.loadScene();
                    }
                    break;
                }
                case 262144: {
                    // alertShown is set before navigation is rebuilt, so pressing the key again
                    // cannot reopen the alert. The alert is also refused in single-player mode,
                    // when nextState is 19, or while paused.
                    if(!alertShown && !isSinglePlayer() && nextState != 19 && !paused) {
                        MainCanvas.resetAudio();
                        alertShown = true;
                        MainCanvas.clearNavigation();
                        MainCanvas.initNavigation();
                        MainCanvas.loadPack(3);
                        MainCanvas.seekIndex(28);
                    }
                    break;
                }
            }
        }
    }

    public static final void applyTriggers() {
        // Inside the switch, continue moves on to the next buffered key. The last case reaches the
        // end of the loop body without it.
        for(int _i = 0; _i < keyCount; _i++) {
            switch (keyCodes2[_i]) {
                case 1: {
                    // Key code 1 resets the board and clears lockA only when the game is not
                    // paused.
                    if(paused) {
                        continue;
                    }
                    resetBoard();
                    lockA = 0;
                    continue;
                }
                case 1024: {
                    advanceTutorial();
                    continue;
                }
                case 6176: {
                    toggleHold();
                    continue;
                }
                case 8912912: {
                    movePrevious();
                    continue;
                }
                case 17825856: {
                    moveNext();
                    continue;
                }
                case 35651588: {
                    moveLeft();
                    continue;
                }
                case 71303424: {
                    moveRight();
                }
            }
        }
    }
    /**
     * Prepares a stage run after clearing the previous session. cursorRow 0 makes the next
     * updateGame call beginLevel. The final iX is 21. isMultiplayer is stored in endingFlag, which
     * makes handleMenuSelection return to navigation instead of starting the next stage.
     */
    
    public static void startGame(int gameNumber, boolean isMultiplayer) {
        resetSession();
        paused = true;
        hintVisible = false;
        MainCanvas.setLevel2(2);
        iX = 0;
        iY = 0;
        cardIds = new int[1];
        stage = gameNumber;
        endingFlag = isMultiplayer;
        cursorRow = 0;
        MainCanvas.setSubScreen(3);
        choice = 2;
        blinkOn = false;
        iX = 21;
        cursorRow2 = 3;
        cursorCol2 = 3;
        MainCanvas.resetFrameTime();
    }

    public static void resetSession() {
        // cardIds becomes null here, so it must be recreated before anything reads cardIds[0].
        // startGame does this right after calling this method.
        cardIds = null;
        paused = false;
        MainCanvas.unloadPack(5);
        MainCanvas.unloadPack(6);
        MainCanvas.unloadPack(7);
        MainCanvas.clearAnimation();
    }
    /**
     * The stage sub-machine. Each cursorRow value is one phase, and the phases hand over to each
     * other by writing cursorRow.
     */
    
    public static void updateGame(long _ms) {
        // While a slide is running, nothing else updates. On the tick when the slide ends, the
        // full-screen frame turns on with navigation at index 20, and delayMs is cleared.
        if(sliding) {
            MainCanvas.advanceSlide(_ms);
            if(!sliding) {
                fullScreen = true;
                MainCanvas.initNavigation();
                MainCanvas.seekIndex(20);
                delayMs = 0L;
            }
            return;
        }
        // toggles the cursor blink every 200 ms
        timerMs += _ms;
        // Because the timer resets to 0 rather than subtracting 200, each blink phase lasts at
        // least 200 ms plus whatever the current frame overshoots.
        if(timerMs > 200L) {
            timerMs = 0L;
            blinkOn = !blinkOn;
        }
        switch (cursorRow) {
            case 0: {
                beginLevel();
                break;
            }
            case 1: {
                MainCanvas.updateMenu(_ms);
                // When the intro animation reaches phase 1, the buttons are laid out at the top
                // and play begins in row 2.
                if(animPhase == 1) {
                    MainCanvas.setSubScreen(3);
                    MainCanvas.layoutImages(true);
                    cursorRow = 2;
                }
                MainCanvas.updateState(_ms);
                break;
            }
            case 2: {
                MainCanvas.scrollStep();
                // When nextState is 23, the general state update runs instead of the animation
                // update. Board keys are checked last, after these updates.
                if(nextState == 24) {
                    MainCanvas.advanceGameFlow();
                }
                if(nextState == 23) {
                    MainCanvas.updateState(_ms);
                } else {
                    MainCanvas.updateAnimation2(_ms);
                }
                handleBoardKeys();
                break;
            }
            case 3: {
                if(MainCanvas.advanceTutorial(_ms)) {
                    return;
                }
                break;
            }
            case 4: {
                moveToTarget(_ms);
                break;
            }
            case 5: {
                handleMenuSelection(_ms);
                break;
            }
            case 17: 
            case 19: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: {
                MainCanvas.updateTutorialTarget();
                break;
            }
            case 18: {
                cursorRow3 = 4;
                cursorCol3 = 1;
                wordLength = 3;
                // The low byte becomes 64 + value + 32, so a value of 5 gives 101. Because of the
                // cast to byte, a low byte above 127 is added as a negative number.
                board[5][1] = (short)((board[5][1] & 0xff00) + (64 + (byte)(attrTable[0][3] & 0xff) + 32));
                board[6][1] = (short)((board[6][1] & 0xff00) + (64 + (byte)(attrTable[0][4] & 0xff) + 32));
                // Entries 3 and 4 are then marked as spent. Each gets a low byte of 0xff, a
                // matching 255 in row 1, and its 0x100, 0x200 and 0x1c00 bits cleared.
                attrTable[0][3] = (short)(attrTable[0][3] & 0xff00 | 0xff);
                attrTable[1][3] = 255;
                attrTable[0][3] &= ~0x200;
                attrTable[0][3] &= ~0x100;
                attrTable[0][3] = (short)((attrTable[0][3] & ~0x1c00) + 0);
                attrTable[0][4] = (short)(attrTable[0][4] & 0xff00 | 0xff);
                attrTable[1][4] = 255;
                attrTable[0][4] &= ~0x200;
                attrTable[0][4] &= ~0x100;
                attrTable[0][4] = (short)((attrTable[0][4] & ~0x1c00) + 0);
                bestDir = 0;
                nextState = 7;
                cursorRow = 31;
                break;
            }
            case 25: {
                MainCanvas.updateState(_ms);
                MainCanvas.advanceGameFlow();
                // The stage moves to row 3 only once no cells are unfinished, no delay is pending,
                // and the low five bits of board[3][3] are all set, that is, equal to 31.
                if(!hasUnfinishedCells() && delayMs == 0L && (board[3][3] & 0x1f) == 31) {
                    cursorRow = 3;
                }
                break;
            }
            case 31: {
                MainCanvas.updateState(_ms);
                MainCanvas.advanceGameFlow();
                // On card 147, a settled board with nextState 0 moves to the scripted row 18, and
                // nextState 17 moves to the slide row 4.
                if(cardIds[0] == 147) {
                    if(nextState == 0 && !hasUnfinishedCells()) {
                        cursorRow = 18;
                        break;
                    }
                    if(nextState == 17) {
                        cursorRow = 4;
                    }
                    break;
                }
                if(cardIds[0] == 148) {
                    // On card 148, a settled board places the board cursor at boardX 2, boardY 6,
                    // boardSize 0 and goes to row 19. nextState 8 goes to row 4 instead.
                    if(nextState == 0 && !hasUnfinishedCells()) {
                        boardY = 6;
                        boardSize = 0;
                        boardX = 2;
                        cursorRow = 19;
                        break;
                    }
                    if(nextState == 8) {
                        cursorRow = 4;
                    }
                    break;
                }
                // Every other card slides on to row 4 as soon as the cells are finished and no
                // delay is pending.
                if(!hasUnfinishedCells() && delayMs == 0L) {
                    cursorRow = 4;
                }
                break;
            }
        }
    }

    public static void paintLines(Graphics g) {
        // The menu layer is drawn for the ordinary phases 0 to 5. Only row 2 also draws the menu
        // items at iX, iY, with the clip widened to the full 208 by 208 area.
        if(cursorRow == 0 || cursorRow == 1 || cursorRow == 2 || cursorRow == 3 || cursorRow == 4 || cursorRow == 5) {
            paintMenu3(g);
        }
        switch (cursorRow) {
            case 2:
                g.setClip(0, 0, 208, 208);
                paintLines(g, iX, iY);
                break;
        }
    }

    public static void drawCursor(Graphics g) {
        // Cells are only highlighted while paused, and only in row 2 with card 117 or 130, or in
        // rows 15, 17, 19 and 26 to 30. A -1 in any board coordinate hides the cursor.
        if(paused && ((cursorRow == 2 && (cardIds[0] == 117 || cardIds[0] == 130)) || cursorRow == 15 || cursorRow == 17 || cursorRow == 19 || cursorRow == 26 || cursorRow == 27 || cursorRow == 28 || cursorRow == 29 || cursorRow == 30)) {
            if(boardX == -1 || boardY == -1 || boardSize == -1) {
                return;
            }
            // Skipping the fill while blinkOn is set makes the cursor flash at the rate updateGame
            // toggles it.
            if(blinkOn) {
                return;
            }
            g.setColor(colorSchemes[47][paletteIndex]);
            // This fills a 16 by 15 pixel block, where boardY sets x and boardSize sets y. For
            // example, boardY 2 and boardSize 0 cover x 81 to 96 and y 25 to 39.
            for(int _i = 25 + (16 * boardSize); _i < 25 + (16 * boardSize) + 16 - 1; _i++) {
                g.drawLine(49 + (16 * boardY), _i, 49 + (16 * boardY) + 16 - 1, _i);
            }
        }
    }
    /**
     * Fills 16 rows, each 17 pixels wide because drawLine includes both ends. It then draws the
     * digit offset by 4 across and 3 down, but only when blinkOn is clear and value is not -1.
     */
    
    public static void drawCellHighlight(Graphics g, int selected, byte value, int px, int py) {
        g.setColor(colorSchemes[47][paletteIndex]);
        for(int r = py; r < py + 16; r++) {
            g.drawLine(px, r, px + 16, r);
        }
        if(blinkOn) {
            return;
        }
        if(value != -1) {
            drawNumberImage(g, value, px + 8 - 4 + 0, py + 8 - 5 + 0);
        }
    }
    /**
     * Writes a fixed board for stage 6. Only the low byte of each cell is set, so existing flags
     * stay. activeIndex 0 makes labelFor(12) show pageText(10).
     */
    
    public static void loadSceneA() {
        bufferA[0] = 3;
        bufferA[1] = 6;
        bufferB[1] = 2;
        board[2][3] = (short)((board[2][3] & 0xff00) + 0);
        board[3][3] = (short)((board[3][3] & 0xff00) + 1);
        board[4][3] = (short)((board[4][3] & 0xff00) + 11);
        board[5][3] = (short)((board[5][3] & 0xff00) + 68);
        board[5][1] = (short)((board[5][1] & 0xff00) + 65);
        board[5][2] = (short)((board[5][2] & 0xff00) + 68);
        board[5][4] = (short)((board[5][4] & 0xff00) + 83);
        board[5][5] = (short)((board[5][5] & 0xff00) + 75);
        board[5][6] = (short)((board[5][6] & 0xff00) + 68);
        cellFlags[1] = 0;
        activeIndex = 0;
    }
    /**
     * Writes the fixed board for the stages beginLevel does not script as 5 or 6, which gives them
     * card 143. It keeps high bytes just as loadSceneA does.
     */
    
    public static void loadSceneB() {
        bufferA[0] = 2;
        bufferA[1] = 3;
        bufferB[1] = 0;
        board[2][3] = (short)((board[2][3] & 0xff00) + 68);
        board[3][3] = (short)((board[3][3] & 0xff00) + 0);
        board[4][3] = (short)((board[4][3] & 0xff00) + 19);
        board[2][4] = (short)((board[2][4] & 0xff00) + 64);
        board[2][5] = (short)((board[2][5] & 0xff00) + 81);
        cellFlags[1] = 0;
        activeIndex = 0;
    }
    /**
     * The block being placed is 3*rowHeight plus two button heights tall. The top layout centres
     * it on y 34. For example, with rowHeight 14 and a button height of 10, the block is 62 tall
     * and iY is 3. A result of 0 or less is pushed down to one button height.
     */
    
    public static void layoutImages(boolean top) {
        if(top) {
            iY = 34 - ((3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight()) / 2);
            if(iY <= 0) {
                iY = buttonImages[0].getHeight();
            }
        } else {
            // The bottom layout centres the block on y 173 and then lifts it 7 pixels. If the
            // block would reach y 208, it is pulled up to end 14 pixels above that line.
            iY = 173 - ((3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight()) / 2) - 7;
            if(iY + 3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight() >= 208) {
                iY = 208 - 3 * rowHeight - buttonImages[0].getHeight() - buttonImages[0].getHeight() - 14;
            }
        }
    }
    /**
     * mapW receives the x target and mapH the y target. moveToTarget then eases animY toward mapW
     * and animTargetY toward mapH.
     */
    
    public static void setTarget(int targetX, int targetY) {
        mapH = targetY;
        mapW = targetX;
    }

    public static void applyTileMap() {
        if(stage == 5 && cardIds[0] == 117) {
            // & binds tighter than |, so this keeps the high byte of the entry and replaces its
            // low byte. Here the low byte becomes 9.
            attrTable[0][0] = (short)(attrTable[0][0] & 65280 | 9 & 255);
            attrTable[0][1] = (short)(attrTable[0][1] & 65280 | 10 & 255);
            attrTable[0][2] = (short)(attrTable[0][2] & 65280 | 2 & 255);
            attrTable[0][3] = (short)(attrTable[0][3] & 65280 | 4 & 255);
            attrTable[0][4] = (short)(attrTable[0][4] & 65280 | 18 & 255);
            attrTable[0][5] = (short)(attrTable[0][5] & 65280 | 0 & 255);
        } else if(stage == 6 && cardIds[0] == 133) {
            attrTable[0][0] = (short)(attrTable[0][0] & 65280 | 19 & 255);
            attrTable[0][1] = (short)(attrTable[0][1] & 65280 | 4 & 255);
            attrTable[0][2] = (short)(attrTable[0][2] & 65280 | 1 & 255);
            attrTable[0][3] = (short)(attrTable[0][3] & 65280 | 20 & 255);
            attrTable[0][4] = (short)(attrTable[0][4] & 65280 | 4 & 255);
            attrTable[0][5] = (short)(attrTable[0][5] & 65280 | 2 & 255);
        } else if(stage == 7 && cardIds[0] == 143) {
            attrTable[0][0] = (short)(attrTable[0][0] & 65280 | 0 & 255);
            attrTable[0][1] = (short)(attrTable[0][1] & 65280 | 11 & 255);
            attrTable[0][2] = (short)(attrTable[0][2] & 65280 | 5 & 255);
            attrTable[0][3] = (short)(attrTable[0][3] & 65280 | 0 & 255);
            attrTable[0][4] = (short)(attrTable[0][4] & 65280 | 13 & 255);
            attrTable[0][5] = (short)(attrTable[0][5] & 65280 | 0 & 255);
        } else if(stage == 7 && cardIds[0] != 143) {
            attrTable[0][0] = (short)(attrTable[0][0] & 65280 | 3 & 255);
            attrTable[0][1] = (short)(attrTable[0][1] & 65280 | 6 & 255);
            attrTable[0][2] = (short)(attrTable[0][2] & 65280 | 0 & 255);
            attrTable[0][5] = (short)(attrTable[0][5] & 65280 | 18 & 255);
        }
        fillHand();
        for(int _i = 0; _i < 6; _i++) {
            // The byte cast sign-extends, so a low byte of 0xff is copied into row 1 as -1, not
            // 255.
            attrTable[1][_i] = (short)((byte)(attrTable[0][_i] & 255));
        }
    }
    /**
     * Sets up the stage chosen by stage and then moves to the intro row 1. Stage 5 starts with the
     * board cursor hidden by setting all three coordinates to -1. The other stages get a scripted
     * board and 3 attempts.
     */
    
    public static void beginLevel() {
        loadPack(stage);
        restoreDefaults();
        dealHand();
        resetGame3();
        nextState = 0;
        canAct = true;
        if(stage == 5) {
            cardIds[0] = 117;
            blinkOn = true;
            boardX = -1;
            boardY = -1;
            boardSize = -1;
        } else {
            if(stage == 6) {
                cardIds[0] = 133;
                resetBoard();
                dealHand();
                loadSceneA();
            } else {
                endTurn();
                loadSceneB();
                cardIds[0] = 143;
            }
            cursorRow2 = 3;
            cursorCol2 = 3;
        }
        // The lines are laid out 166 wide and as tall as the button block that layoutImages
        // positions.
        setLines(cardIds, 166, 3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight(), 0);
        cursorRow = 1;
    }

    public static void moveToTarget(long interval) {
        // Each tick closes half of the remaining gap, truncated. Going from 0 to 40 gives 20, 30,
        // 35, 37, 38 and 39. Once half the gap is 0, the values snap to the target and play
        // resumes in row 2.
        animY += ((mapW - animY) >> 1);
        animTargetY += ((mapH - animTargetY) >> 1);
        if(((mapW - animY) >> 1) == 0 && ((mapH - animTargetY) >> 1) == 0) {
            animY = mapW;
            animTargetY = mapH;
            MainCanvas.setSubScreen(3);
            cursorRow = 2;
        }
        MainCanvas.updateAnimation2(interval);
    }
    /**
     * Runs when a stage finishes. The unload and the animation update happen every time it is
     * called.
     */
    
    public static void handleMenuSelection(long interval) {
        unloadPack(stage);
        MainCanvas.updateAnimation2(interval);
        // Finishing a stage on its matching card sets a bit in flags before the save: bit 0 for
        // stage 5 with card 132, bit 1 for stage 6 with card 142, and bit 2 for stage 7 with card
        // 151.
        if(stage == 5 && cardIds[0] == 132) {
            flags |= (1 << 0);
        } else if(stage == 6 && cardIds[0] == 142) {
            flags |= (1 << 1);
        } else if(stage == 7 && cardIds[0] == 151) {
            flags |= (1 << 2);
        }
        MainCanvas.saveGameData(1);
        // In multiplayer, the game returns to navigation at index 16 in state 7, and no next stage
        // starts.
        if(endingFlag) {
            paused = false;
            MainCanvas.initNavigation();
            MainCanvas.seekIndex(16);
            currentState = 7;
        } else {
            // After stage 7, or on card 21, the session ends. stage goes back to -1 and choice is
            // set to 1.
            if(stage == 7 || cardIds[0] == 21) {
                resetSession();
                stage = -1;
                choice = 1;
                resetGame3();
                return;
            }
            // Otherwise the animation is reset to slide in the next stage. animTargetY is assigned
            // again after toggleAnimReversed, so it starts at -animOffset whatever that call
            // leaves. Row 0 then makes beginLevel load the stage++ pack.
            resetAnimation2();
            animTargetY = -animOffset;
            animWidth = 5;
            animHeight = 8;
            MainCanvas.toggleAnimReversed();
            stage++;
            animTargetY = -animOffset;
            animY = 0;
            cursorRow = 0;
        }
    }

    /*
     * Drives a puzzle game on a full-screen canvas, keeping nearly all of its state in static fields
     * that every method reads and writes. advanceTutorial steps a scripted tutorial through the
     * numbered steps in cardIds[0] and sets a target cell; updateTutorialTarget then moves that target
     * once the board cell matches the attribute tables. The sound helpers gate a shared Player on
     * settings bits. drawFrame and drawArrow paint UI pieces, and a sprite-strip animation is loaded,
     * ticked by updateAnimation2 and painted by drawAnimation. decodeBytes looks up byte strings in a
     * packed letter tree, and allocateBuffers must run before startDecode.
     */
    
    
    
    
    
    
    
    /**
     * All fields except frameCount and tickCount are static, so every method shares one set of game
     * state whichever instance calls it.
     */
    /**
     * Returns true when the tutorial pauses (at a halt step or a step that waits for the player)
     * and false after a plain step, which also ticks the animation. The step number is raised
     * before the switch, so each case names the step being entered; for example 123 becomes 124,
     * which sets a target and returns true.
     */
    
    public static boolean advanceTutorial(long elapsed) {
        blinkOn = false;
        // Halt steps return before the increment, so further calls leave the step number
        // unchanged.
        if (cardIds[0] == 151 || cardIds[0] == 132 || cardIds[0] == 142) {
            cursorRow = 5;
            return true;
        }
        // The current animation position is saved first; steps 139, 145 and 146 pass mapW back to
        // movePointer.
        mapW = animY;
        mapH = animTargetY;
        ++cardIds[0];
        // The y argument is three rowHeight plus twice the height of buttonImages[0], so
        // buttonImages must be loaded before any step runs.
        MainCanvas.setLines(cardIds, 166, 3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight(), 0);
        switch (cardIds[0]) {
            case 118: {
                setTarget(-16, 104);
                break;
            }
            case 119: {
                MainCanvas.layoutImages(false);
                setTarget(0, 104 - animOffset);
                break;
            }
            case 120: {
                MainCanvas.layoutImages(true);
                setTarget(0, 208 - animOffset);
                break;
            }
            case 121: {
                // The offset scales with the frame width; with bonusY = 32 the x argument is 104 -
                // 16 = 88.
                setTarget(104 - (bonusY >> 1), 0);
                MainCanvas.layoutImages(false);
                break;
            }
            case 122: {
                MainCanvas.layoutImages(true);
                setTarget(104 - bonusY + 16, 104 - (animOffset >> 1));
                break;
            }
            case 124: {
                // boardY is derived as boardSize - 1 = 2, and column 7 is above 6, so
                // updateTutorialTarget skips the cell test and starts walking mode 26 from (2, 3).
                boardX = 7;
                boardSize = 3;
                boardY = boardSize - 1;
                cursorRow = 26;
                setSubScreen(7);
                return true;
            }
            case 125: {
                setTarget(-16, 104 - (animOffset >> 1));
                boardX = 7;
                boardSize = 3;
                boardY = 3;
                cursorRow = 27;
                setSubScreen(7);
                return true;
            }
            case 127: {
                boardX = 2;
                boardSize = 3;
                boardY = 3;
                cursorRow = 28;
                setSubScreen(7);
                return true;
            }
            case 129: {
                boardX = 3;
                boardSize = 3;
                boardY = 3;
                cursorRow = 29;
                setSubScreen(7);
                return true;
            }
            case 137: {
                setTarget(0, 104);
                MainCanvas.layoutImages(false);
                break;
            }
            case 139: {
                boardX = 5;
                boardY = 3;
                boardSize = 1;
                setTarget(mapW, 0);
                MainCanvas.layoutImages(false);
                cursorRow = 30;
                setSubScreen(7);
                return true;
            }
            case 140: {
                activeIndex = 1;
                setTarget(104 - (bonusY >> 1), 104);
                MainCanvas.layoutImages(false);
                break;
            }
            case 141: {
                MainCanvas.layoutImages(true);
                setTarget(0, 208 - animOffset);
                nextState = 17;
                advanceGameFlow();
                break;
            }
            case 144: {
                setTarget(104 - (bonusY >> 1), 0);
                MainCanvas.layoutImages(false);
                break;
            }
            // Unlike the other target steps, this one returns true without calling setSubScreen.
            case 145: {
                boardX = 2;
                boardY = 4;
                boardSize = 1;
                cursorRow = 17;
                setTarget(mapW, 69);
                MainCanvas.layoutImages(false);
                return true;
            }
            case 146: {
                cursorRow = 17;
                setTarget(mapW, 69);
                MainCanvas.layoutImages(false);
                break;
            }
            case 147: {
                cursorRow2 = 3;
                cursorCol2 = 3;
                cursorRow = 31;
                nextState = 17;
                advanceGameFlow();
                return true;
            }
            case 148: {
                nextState = 17;
                cursorRow = 31;
                advanceGameFlow();
                return true;
            }
            // Step 149 only flips the pointer and then goes down the plain-step path below.
            case 149: {
                MainCanvas.layoutImages(true);
            }
        }
        // Reached by plain steps and by any number with no case; the animation advances by the
        // elapsed time.
        updateAnimation2(elapsed);
        cursorRow = 4;
        return false;
    }
    /**
     * Calls checkPlayerTurn first (board keys and the game menu), then moves the target onward
     * only when it is set and the cell test passes.
     */
    
    public static void updateTutorialTarget() {
        MainCanvas.checkPlayerTurn();
        // An unset target returns here before any table is indexed with -1.
        if (boardX == -1 || boardY == -1 || boardSize == -1) {
            return;
        }
        // the highlighted cell is checked against the attribute table before the tutorial moves on
        if (!(boardX > 6 || (byte)(attrTable[0][boardX] & 0xFF) == -1 && attrTable[1][boardX] == (board[boardY][boardSize] & 0x1F))) {
            return;
        }
        // Columns above 6 pass without looking at the tables; otherwise the low byte of
        // attrTable[0] must be all ones and attrTable[1] must equal the cell's low five bits.
        switch (cursorRow) {
            // Walks columns 2, 5, 0, 1 and then clears the target; starting from step 145 (boardX
            // 2, boardSize 1), boardSize goes to 2, then 4, then 5.
            case 17: {
                switch (boardX) {
                    case 0: {
                        boardX = 1;
                        ++boardSize;
                        break;
                    }
                    case 1: {
                        boardX = -1;
                        boardY = -1;
                        boardSize = -1;
                        break;
                    }
                    case 2: {
                        boardX = 5;
                        ++boardSize;
                        break;
                    }
                    case 5: {
                        boardX = 0;
                        boardSize += 2;
                        break;
                    }
                }
                break;
            }
            case 19: {
                switch (boardX) {
                    case 0: {
                        boardX = -1;
                        boardY = -1;
                        boardSize = -1;
                        break;
                    }
                    case 2: {
                        boardX = 0;
                        boardSize += 2;
                        break;
                    }
                }
                break;
            }
            // Leads the player along (2,3), (2,2), (3,2), (3,3), moving only when the cursor is on
            // the current cell; reaching (3,3) clears the target and sets mode 4.
            case 26: {
                if (boardY == 2 && boardSize == 3) {
                    if (boardY == cursorRow2 && boardSize == cursorCol2) {
                        --boardSize;
                    }
                    break;
                }
                if (boardY == 2 && boardSize == 2) {
                    if (boardY == cursorRow2 && boardSize == cursorCol2) {
                        ++boardY;
                    }
                    break;
                }
                if (boardY == 3 && boardSize == 2) {
                    if (boardY == cursorRow2 && boardSize == cursorCol2) {
                        ++boardSize;
                    }
                    break;
                }
                if (boardY == 3 && boardSize == 3 && boardY == cursorRow2 && boardSize == cursorCol2) {
                    boardX = -1;
                    boardY = -1;
                    boardSize = -1;
                    cursorRow = 4;
                }
                break;
            }
            case 27: {
                if (boardY == cursorRow2 && boardSize == cursorCol2 && lockA != 0) {
                    boardX = -1;
                    boardY = -1;
                    boardSize = -1;
                    cursorRow = 4;
                }
                break;
            }
            case 28: {
                if (boardY == cursorRow2 && boardSize == cursorCol2 && lockA == 0) {
                    boardX = -1;
                    boardY = -1;
                    boardSize = -1;
                    cursorRow = 4;
                }
                break;
            }
            // The first passing check ends this mode at once.
            case 29: {
                boardX = -1;
                boardY = -1;
                boardSize = -1;
                cursorRow = 4;
                break;
            }
            // Starting from step 139 (boardX 5, boardY 3), this goes to column 3 row 4, then
            // column 4 row 6, then clears.
            case 30: {
                switch (boardX) {
                    case 3: {
                        boardY += 2;
                        boardX = 4;
                        break;
                    }
                    case 4: {
                        boardX = -1;
                        boardY = -1;
                        boardSize = -1;
                        break;
                    }
                    case 5: {
                        ++boardY;
                        boardX = 3;
                        break;
                    }
                }
                break;
            }
        }
    }
    /**
     * Four gates in turn: the level bits, the sound flag, a running sequence, and the fullScreen,
     * animating or alertShown states. The player is created, started and then set to volume 50.
     * Any failure, including getControl returning no VolumeControl, is caught and skips the sound.
     */
    
    public static void playSound(String name) {
        if ((level & 3) == 3) {
            return;
        }
        if ((flags2 & 0x2) >> 1 != 1) {
            return;
        }
        if (inSequence) {
            return;
        }
        if (fullScreen || sliding || alertShown) {
            return;
        }
        try {
            MainCanvas.playSound(0, name, 0);
            System.out.println(new StringBuffer().append("playing sound : ").append(name).toString());
            MainCanvas.requestRewind();
            VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            vc.setLevel(50);
        }
        catch (Exception e) {
            // sound is optional
        }
    }
    /**
     * Only creates the player and never starts it, and checks neither inSequence nor the screen
     * states, so a later startMusic can start what it prepared.
     */
    
    public static void playEffect(String name) {
        if ((flags2 & 0x2) >> 1 != 1) {
            return;
        }
        if ((level & 3) == 3) {
            return;
        }
        try {
            MainCanvas.playSound(0, name, 0);
        }
        catch (Exception e) {
            // sound is optional
        }
    }
    /**
     * Starts whatever player already exists, with the same gates as playSound apart from
     * inSequence.
     */
    
    public static void startMusic() {
        if ((flags2 & 0x2) >> 1 != 1) {
            return;
        }
        if ((level & 3) == 3) {
            return;
        }
        if (fullScreen || sliding || alertShown) {
            return;
        }
        try {
            MainCanvas.requestRewind();
            VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            vc.setLevel(50);
        }
        catch (Exception e) {
            // sound is optional
        }
    }
    /**
     * Stops before closing; the catch also covers there being no player to stop.
     */
    
    public static void resetAudio() {
        try {
            MainCanvas.requestStop();
            MainCanvas.closeMedia();
        }
        catch (Exception e) {
            // sound is optional
        }
    }
    /**
     * Without corner images, three filled layers make a flat box. With them, a rounded box is
     * built from edge strips plus four corner images, with coinImage as the top-left corner. Only
     * cornerBottomRight is tested, so the other three images must be loaded along with it.
     */
    
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        if (cornerBottomRight == null) {
            // Colour 20 fills rows y to y+h-1, colour 19 covers the top-left part up to 3 px short
            // on the right and 2 px short on the bottom, and colour 18 fills the inset. With w =
            // 40 and h = 20, colour 20 stays visible only along the right and bottom edges.
            g.setColor(colorSchemes[20][paletteIndex]);
            int i = y;
            while (i < y + h) {
                g.drawLine(x, i, x + w, i);
                ++i;
            }
            g.setColor(colorSchemes[19][paletteIndex]);
            i = y;
            while (i < y + h - 2) {
                g.drawLine(x, i, x + w - 3, i);
                ++i;
            }
            g.setColor(colorSchemes[18][paletteIndex]);
            i = y + 1;
            while (i < y + 1 + h - 2 - 2) {
                g.drawLine(x + 1, i, x + 1 + w - 3 - 2, i);
                ++i;
            }
        } else {
            int i;
            g.setColor(colorSchemes[18][paletteIndex]);
            // A panel shorter than two corner heights gets only one fill strip of corner height,
            // with no edges or corners.
            if (h < 2 * cornerTopRight.getHeight()) {
                i = y + 2;
                while (i < y + 2 + cornerTopRight.getHeight()) {
                    g.drawLine(x + 3, i, x + 3 + w - 6, i);
                    ++i;
                }
                return;
            }
            i = y + 2;
            while (i < y + 2 + h - 4) {
                g.drawLine(x + 3, i, x + 3 + w - 6, i);
                ++i;
            }
            g.setColor(colorSchemes[19][paletteIndex]);
            i = y + coinImage.getHeight();
            while (i < y + coinImage.getHeight() + h - (coinImage.getHeight() + cornerBottomLeft.getHeight())) {
                g.drawLine(x, i, x + 3, i);
                ++i;
            }
            i = y + cornerTopRight.getHeight();
            while (i < y + cornerTopRight.getHeight() + h - (cornerTopRight.getHeight() + cornerBottomRight.getHeight())) {
                g.drawLine(x + w - 3 - 2, i, x + w - 3 - 2 + 3, i);
                ++i;
            }
            i = y;
            while (i < y + 2) {
                g.drawLine(x + coinImage.getWidth(), i, x + coinImage.getWidth() + w - (coinImage.getWidth() + cornerTopRight.getWidth()), i);
                ++i;
            }
            i = y + h - 2 - 2;
            while (i < y + h - 2 - 2 + 2) {
                g.drawLine(x + cornerBottomLeft.getWidth(), i, x + cornerBottomLeft.getWidth() + w - (cornerBottomLeft.getWidth() + cornerBottomRight.getWidth()), i);
                ++i;
            }
            g.setColor(colorSchemes[20][paletteIndex]);
            i = y + h - 2;
            while (i < y + h - 2 + 2) {
                g.drawLine(x + cornerBottomLeft.getWidth(), i, x + cornerBottomLeft.getWidth() + w - (cornerBottomLeft.getWidth() + cornerBottomRight.getWidth()), i);
                ++i;
            }
            i = y + cornerTopRight.getHeight();
            while (i < y + cornerTopRight.getHeight() + h - (cornerTopRight.getHeight() + cornerBottomRight.getHeight())) {
                g.drawLine(x + w - 2, i, x + w - 2 + 2, i);
                ++i;
            }
            // Corners are drawn last so they cover the ends of the edge lines; anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            g.drawImage(coinImage, x, y, 20);
            g.drawImage(cornerBottomLeft, x, y + h - cornerBottomLeft.getHeight(), 20);
            g.drawImage(cornerTopRight, x + w - cornerTopRight.getWidth(), y, 20);
            g.drawImage(cornerBottomRight, x + w - cornerBottomRight.getWidth(), y + h - cornerBottomRight.getHeight(), 20);
        }
    }
    /**
     * Clearing first leaves the phase at 2 and the position at 0, so nothing plays until animPhase
     * is changed. Frame size follows the mode: for example a 96x96 image in mode 0 gives 32x32
     * frames. frames and duration are stored even when loading fails.
     */
    
    public static void loadAnimation(String path, int frames, long duration, int mode) {
        MainCanvas.clearAnimation();
        try {
            animImage = Image.createImage(path);
            animMode = mode;
            // the frame size depends on how the frames are laid out in the strip
            if (animMode == 0) {
                bonusY = animImage.getWidth() / 3;
                animOffset = animImage.getHeight() / 3;
            } else if (animMode == 1) {
                bonusY = animImage.getWidth() >> 2;
                animOffset = animImage.getHeight();
            } else {
                bonusY = animImage.getWidth();
                animOffset = animImage.getHeight() / 5;
            }
        }
        catch (Exception e) {
            // a missing image leaves the animation empty
        }
        animCount = frames;
        frameDuration = duration;
    }

    public static void enterPlayingPhase() {
        animPhase = 1;
    }

    public static void resetAnimation2() {
        frameElapsed = 0L;
        animStep3 = 0;
        animReversed = false;
        animPhase = 2;
    }
    /**
     * Draws five white dashes spaced size/5 apart. Directions 0 and 1 step down rows with dashes
     * that end at or left of x (sign 1 for 0, -1 for 1), and directions 2 and 3 step across
     * columns. With baseLen 30, size 20 and direction 0, the first dash runs from x-30 to x-15,
     * and the third is moved a further size/10 = 2 px.
     */
    
    public static void drawArrow(Graphics g, int baseLen, int size, int x, int y, int direction) {
        g.setColor(0xFFFFFF);
        int sign = 1;
        if (direction == 1 || direction == 3) {
            sign = -1;
        }
        if (direction == 1 || direction == 0) {
            g.drawLine(x - sign * baseLen, y, x - sign * baseLen / 2, y);
            int py = y + size / 5;
            g.drawLine(x - sign * 2 * baseLen / 3, py, x - sign * baseLen / 3, py);
            py += size / 5;
            g.drawLine(x - sign * baseLen / 3, py + size / 10, x, py + size / 10);
            py += size / 5;
            g.drawLine(x - sign * baseLen / 2, py, x, py);
            py += size / 5;
            g.drawLine(x - 2 * sign * baseLen / 3, py, x - sign * baseLen / 3, py);
        } else {
            g.drawLine(x, y, x, y - sign * baseLen);
            int px = x + size / 5;
            g.drawLine(px, y - sign * 2 * baseLen / 3, px, y - sign * baseLen / 3);
            px += size / 5;
            g.drawLine(px + size / 10, y - sign * baseLen / 3, px + size / 10, y);
            px += size / 5;
            g.drawLine(px, y - sign * baseLen / 2, px, y);
            px += size / 5;
            g.drawLine(px, y - 2 * sign * baseLen / 3, px, y - sign * baseLen / 3);
        }
    }
    /**
     * The clip is set to one frame and not restored, so later drawing by the caller stays clipped
     * until it resets the clip.
     */
    
    public static void drawAnimation(Graphics g) {
        if (animImage == null) {
            return;
        }
        g.setClip(animY, animTargetY, bonusY, animOffset);
        int drawX;
        int drawY;
        // shift the strip so that the current frame falls inside the clip
        if (animMode == 0) {
            // In mode 0, frame 4 with 32x32 frames is column 4 % 3 = 1 and row 4 / 3 = 1, so the
            // strip is drawn 32 px left of and 32 px above the clip.
            drawX = animY - animStep3 % 3 * bonusY;
            drawY = animTargetY - animStep3 / 3 * animOffset;
        } else if (animMode == 1) {
            drawX = animY - animStep3 * bonusY;
            drawY = animTargetY;
        } else {
            drawX = animY;
            drawY = animTargetY - animStep3 * animOffset;
        }
        g.drawImage(animImage, drawX, drawY, 20);
    }

    public static void toggleAnimReversed() {
        animReversed = !animReversed;
    }

    public static void clearAnimation() {
        MainCanvas.resetAnimation2();
        animImage = null;
        animY = 0;
        animTargetY = 0;
        bonusY = 0;
        animOffset = 0;
    }
    /**
     * The forward mode stops at the last frame by setting phase 2. When animReversed is set it
     * loops instead: with animWidth 2 and animHeight 4 the frames run 2, 3, 4, 2, 3, and so on.
     */
    
    public static void advanceFrame() {
        if (!animReversed) {
            if (animStep3 < animCount - 1) {
                ++animStep3;
            } else {
                animPhase = 2;
            }
        } else {
            ++animStep3;
            if (animStep3 > animHeight) {
                animStep3 = animWidth;
            }
        }
    }
    /**
     * At most one frame moves per call, and time left over beyond frameDuration is dropped when
     * the timer resets.
     */
    
    public static void updateFrameTimer() {
        if (frameElapsed >= frameDuration) {
            frameElapsed = 0L;
            MainCanvas.advanceFrame();
        }
    }
    /**
     * Time is added before the switch, so the tick that moves phase 0 to 1 already counts toward
     * the first frame; phase 3 resets to the stopped phase 2.
     */
    
    public static void updateAnimation2(long dt) {
        if (animPhase != 2) {
            frameElapsed += dt;
            switch (animPhase) {
                case 0: {
                    enterPlayingPhase();
                    return;
                }
                case 1: {
                    updateFrameTimer();
                    return;
                }
                case 3: {
                    resetAnimation2();
                    return;
                }
            }
        }
    }
    /**
     * Maps a signed byte to 0 to 255; for example -1 becomes 255.
     */
    
    public static int toUnsigned(byte value) {
        if (value < 0) {
            return value + 256;
        }
        return value;
    }
    /**
     * Must run before startDecode; the size 7 caps how deep decodeBytes can go.
     */
    
    public static void allocateBuffers() {
        wordBuffer = new byte[7];
        cryptWord = new byte[7];
        decodeStack = new int[7];
        newCharWords = new int[7];
        crossingWords = new int[7];
        solutionData = new byte[70];
        solutionScores = new short[10];
    }

    public static void releaseBuffers() {
        compressedData = null;
        altCompressedData = null;
        wordBuffer = null;
        cryptWord = null;
        decodeStack = null;
        newCharWords = null;
        crossingWords = null;
        solutionData = null;
        // The two table rows are dropped before the outer array, and System.gc then asks for the
        // memory back.
        if (decodeTables != null) {
            decodeTables[0] = null;
            decodeTables[1] = null;
        }
        decodeTables = null;
        System.gc();
    }

    public static void resetGame2() {
        MainCanvas.clearSolutionTable();
        // -1 marks that no row or column has been recorded yet.
        lastRow = -1;
        lastCol = -1;
        recordingSolution = true;
        decodeDepth = 0;
        fieldIndex = 0;
    }
    /**
     * decodeStack[0] starts at -1 so that the first pre-increment in decodeBytes lands on node 0.
     * The input needs at least one byte.
     */
    
    public static void startDecode(byte[] input, int length) {
        decodeResult = 3;
        decodeStack[0] = -1;
        MainCanvas.decodeBytes(input, length);
    }
    /*
     * Walks the packed letter tree of the active table (three bytes per node)
     * along the input and leaves the outcome in decodeResult.
     */
    
    public static void decodeBytes(byte[] input, int length) {
        int pos = 0;
        decodeIndex = 0;
        // Siblings sit next to each other, and a child index points at a node's first child. For
        // example, bytes 0x03, 0x01, 0x02 give symbol 1 and child 65794, which is (1 << 16) + (1
        // << 8) + 2.
        byte[] tbl = bonusMode ? altCompressedData : compressedData;
        do {
            // Each pass moves to the next sibling at the current depth, then tests it against the
            // input at pos.
            ++decodeStack[decodeIndex];
            int symbol = (tbl[decodeStack[decodeIndex] * 3] & 0x3E) >> 1;
            // A one-byte symbol has -1 in row 1 and matches input[pos] alone.
            if (decodeTables[1][symbol] == -1) {
                if (input[pos] == decodeTables[0][symbol]) {
                    if (pos != length - 1) {
                        // If the node matches but more input remains and it has no children, the
                        // lookup stops with the result it already has.
                        if (((tbl[decodeStack[decodeIndex] * 3] & 1) << 16) + (MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 1]) << 8) + MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 2]) == 0) {
                            return;
                        }
                        ++pos;
                        ++decodeIndex;
                        decodeStack[decodeIndex] = ((tbl[decodeStack[decodeIndex - 1] * 3] & 1) << 16) + (MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex - 1] * 3 + 1]) << 8) + MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex - 1] * 3 + 2]) - 1;
                        continue;
                    }
                    // On the last input byte the match is full when the node has no children or
                    // its first child has bit 7 set. Otherwise it becomes a prefix (2) and the
                    // search goes on through later siblings, which may still find a full match.
                    if (((tbl[decodeStack[decodeIndex] * 3] & 1) << 16) + (MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 1]) << 8) + MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 2]) == 0 || (tbl[(((tbl[decodeStack[decodeIndex] * 3] & 1) << 16) + (MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 1]) << 8) + MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 2])) * 3] & 0x80) >> 7 == 1) {
                        decodeResult = 1;
                        return;
                    }
                    decodeResult = 2;
                }
            } else if (pos < length - 1) {
                if (input[pos] == decodeTables[0][symbol] && input[pos + 1] == decodeTables[1][symbol]) {
                    if (pos != length - 2) {
                        if (((tbl[decodeStack[decodeIndex] * 3] & 1) << 16) + (MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 1]) << 8) + MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 2]) == 0) {
                            return;
                        }
                        ++decodeIndex;
                        decodeStack[decodeIndex] = ((tbl[decodeStack[decodeIndex - 1] * 3] & 1) << 16) + (MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex - 1] * 3 + 1]) << 8) + MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex - 1] * 3 + 2]) - 1;
                        pos += 2;
                        continue;
                    }
                    if (((tbl[decodeStack[decodeIndex] * 3] & 1) << 16) + (MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 1]) << 8) + MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 2]) == 0 || (tbl[(((tbl[decodeStack[decodeIndex] * 3] & 1) << 16) + (MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 1]) << 8) + MainCanvas.toUnsigned(tbl[decodeStack[decodeIndex] * 3 + 2])) * 3] & 0x80) >> 7 == 1) {
                        decodeResult = 1;
                        return;
                    }
                    decodeResult = 2;
                }
            } else if (input[pos] == decodeTables[0][symbol]) {
                decodeResult = 2;
            }
            // climb back up while the current node is the last of its siblings
            while ((tbl[decodeStack[decodeIndex] * 3] & 0x40) >> 6 == 1 && decodeIndex != 0) {
                --decodeIndex;
                // The parent's symbol width decides whether pos goes back by 1 or by 2 on the way
                // up.
                if (decodeTables[1][(tbl[decodeStack[decodeIndex] * 3] & 0x3E) >> 1] == -1) {
                    --pos;
                    continue;
                }
                pos -= 2;
            }
        } while ((tbl[decodeStack[decodeIndex] * 3] & 0x40) >> 6 != 1 || decodeIndex != 0);
    }

    /*
     * Finds the words that can be made on a 7x7 letter grid by putting up to six candidate letters
     * from attrTable[1] onto blocked cells before and after each run of grid letters, and runs the
     * staged loading and freeing of game resources. generateGrid gets start cells from
     * findNextStartCell, first for direction 0 and then for direction 1. tryPlaceWord backtracks over
     * letters put in front of a run, and fillWordForward backtracks over letters put after it.
     * canPlaceLetter checks each placed letter's crossing word, searchInFolio looks up every candidate
     * string, and decodeResult steers the search. recordSolution pages the matches into a ten-slot
     * table, and the methods pass their data through shared static fields rather than parameters.
     */
  /**
   * Moves (currentRow, currentCol) to the next cell where a word can start in the current
   * direction and returns false once the scan leaves the grid. Scanning begins at index 1 of the
   * walked axis, so the cell before it is always in range.
   */
  
    public static boolean findNextStartCell()
  {
    switch (direction)
    {
      case 0:
      {
        boolean scanCell;
        // When the walked index has run off the end, it restarts at 1. scanCell false means the
        // other index must first be advanced by one, while a value already at 7 ends the scan.
        if (currentRow >= 7)
        {
          currentRow = 1;
          scanCell = currentCol >= 7;
        }
        else
        {
          scanCell = true;
        }

        while (true)
        {
          if (scanCell)
          {
            // With a letter in the current cell, it counts as a start only if the cell before it
            // is blocked. A blocked cell counts as a start only if a letter sits next to it across
            // the walked direction.
            if (currentCol < 7)
            {
              // not the first free cell of a word in this direction
              if (((board[currentRow - 1][currentCol] & 0x1f) != 31 && (board[currentRow - 1][currentCol] & 0x20) >> 5 != 1
                  || (board[currentRow][currentCol] & 0x1f) == 31 || (board[currentRow][currentCol] & 0x20) >> 5 == 1) && (currentCol <= 0
                  || (board[currentRow][currentCol] & 0x1f) != 31 && (board[currentRow][currentCol] & 0x20) >> 5 != 1
                  || (board[currentRow][currentCol - 1] & 0x1f) == 31 || (board[currentRow][currentCol - 1] & 0x20) >> 5 == 1)
                  && (currentCol >= 6 || (board[currentRow][currentCol] & 0x1f) != 31 && (board[currentRow][currentCol] & 0x20) >> 5 != 1
                  || (board[currentRow][currentCol + 1] & 0x1f) == 31 || (board[currentRow][currentCol + 1] & 0x20) >> 5 == 1))
              {
                // Only indices 1 to 5 are tested here. For example, skipping at currentRow 5
                // resets it to 1 and moves currentCol on by one.
                currentRow++;
                if (currentRow >= 6)
                {
                  currentRow = 1;
                  scanCell = currentCol >= 7;
                  continue;
                }
                scanCell = true;
                continue;
              }
              // The match counter restarts for every start cell, and recordSolution's paging
              // depends on that.
              fieldIndex = 0;
              return true;
            }
            return false;
          }
          currentCol++;
          scanCell = true;
        }
      }

      case 1:
      {
        boolean scanCell;
        if (currentCol >= 7)
        {
          currentCol = 1;
          scanCell = currentRow >= 7;
        }
        else
        {
          scanCell = true;
        }

        while (true)
        {
          if (scanCell)
          {
            if (currentRow < 7)
            {
              // not the first free cell of a word in this direction
              if (((board[currentRow][currentCol - 1] & 0x1f) != 31 && (board[currentRow][currentCol - 1] & 0x20) >> 5 != 1
                  || (board[currentRow][currentCol] & 0x1f) == 31 || (board[currentRow][currentCol] & 0x20) >> 5 == 1) && (currentRow <= 0
                  || (board[currentRow][currentCol] & 0x1f) != 31 && (board[currentRow][currentCol] & 0x20) >> 5 != 1
                  || (board[currentRow - 1][currentCol] & 0x1f) == 31 || (board[currentRow - 1][currentCol] & 0x20) >> 5 == 1)
                  && (currentRow >= 6 || (board[currentRow][currentCol] & 0x1f) != 31 && (board[currentRow][currentCol] & 0x20) >> 5 != 1
                  || (board[currentRow + 1][currentCol] & 0x1f) == 31 || (board[currentRow + 1][currentCol] & 0x20) >> 5 == 1))
              {
                // Mirrors direction 0 with the two indices swapped.
                currentCol++;
                if (currentCol >= 6)
                {
                  currentCol = 1;
                  scanCell = currentRow >= 7;
                  continue;
                }
                scanCell = true;
                continue;
              }
              fieldIndex = 0;
              return true;
            }
            return false;
          }
          currentRow++;
          scanCell = true;
        }
      }

      default:
        break;
    }
    return false;
  }
  /**
   * Picks the next unused candidate for the current depth. The search starts at that depth's
   * stored index, so retries never try the same candidate twice. Mode 0 serves letters after the
   * word, mode 1 letters in front. It returns false when candidates up to 5 are exhausted.
   */
  
    public static boolean tryPlaceLetter(int mode)
  {
    switch (mode)
    {
      case 0:
      {
        // letters of the word itself
        for (int i = newCharWords[wordQueueIndex]; i < 6; i++)
        {
          // A candidate already placed on either side of the word is passed over.
          if ((charInUse & 1 << i) != 1 << i && (crossingInUse & 1 << i) != 1 << i)
          {
            charInUse |= 1 << i;
            newCharWords[wordQueueIndex] = i;
            return true;
          }
        }
      }
        break;

      case 1:
      {
        // letters placed in front of the word
        for (int i = crossingWords[innerLoopCount]; i < 6; i++)
        {
          if ((crossingInUse & 1 << i) != 1 << i && (charInUse & 1 << i) != 1 << i)
          {
            crossingInUse |= 1 << i;
            crossingWords[innerLoopCount] = i;
            return true;
          }
        }
      }
        break;

      default:
        break;
    }

    return false;
  }
  /**
   * Runs the whole search for one start cell at (i, j). It gathers the letters already in the
   * grid, extends them forward, then tries every chain of candidate letters in front of them. Each
   * chain is checked crosswise and looked up, and every usable prefix is extended forward again.
   * It returns false only when recordSolution stops the search because the table is full.
   */
  
    public static boolean tryPlaceWord(int i, int j)
  {
    try
    {
      // collect the letters already in the grid from the start position on
      int k = 0;
      switch (direction)
      {
        case 0:
          // wordSize is not reset here; generateGrid sets it to 0 before each call.
          for (; i + k < 7 && (board[i + k][j] & 0x1f) != 31 && (board[i + k][j] & 0x20) >> 5 != 1; k++)
          {
            wordBuffer[k] = (byte) letters[board[i + k][j] & 0x1f];
            wordLength++;
          }
          break;

        case 1:
          for (; j + k < 7 && (board[i][j + k] & 0x1f) != 31 && (board[i][j + k] & 0x20) >> 5 != 1; k++)
          {
            wordBuffer[k] = (byte) letters[board[i][j + k] & 0x1f];
            wordLength++;
          }
          break;

        default:
          break;
      }

      // Sets decodeResult for the bare grid run, which the first end-of-line check in
      // fillWordForward reads.
      startDecode(wordBuffer, wordLength);
      edgeRowPos = currentRow;
      edgeColPos = currentCol;

      // If the start cell is blocked, no letters were gathered and the first letter in front of
      // the word will go onto this cell. Moving the edge one step ahead lets prependLetter step
      // back onto it.
      if ((board[i][j] & 0x1f) != 31 && (board[i][j] & 0x20) >> 5 != 1)
      {
        if (!fillWordForward())
          return false;
      }
      else
      {
        switch (direction)
        {
          case 0:
            edgeRowPos++;
            break;

          case 1:
            edgeColPos++;
            break;

          default:
            break;
        }
      }

      // Depth 0 of the backward search starts with candidate 0 and nothing used in front.
      crossingInUse = 0;
      innerLoopCount = 0;
      crossingWords[innerLoopCount] = 0;

      boolean done = false;

      // backtracking over the letters put in front of the word
      while (!done)
      {
        // No cell is left in front of the string, so the last letter placed in front must be taken
        // back. A depth of 0 means every chain has been tried.
        if ((direction == 0 ? edgeRowPos : edgeColPos) <= 0)
        {
          if (innerLoopCount == 0)
            return true;

          innerLoopCount--;
          while (!advanceWordStart()) ;
        }

        // When depth 0 has no candidates left, the backward search is complete.
        while (!tryPlaceLetter(1))
        {
          if (innerLoopCount == 0)
          {
            done = true;
            break;
          }

          innerLoopCount--;
          while (!advanceWordStart()) ;
        }

        if (done)
          return true;

        // Puts the candidate in front, moving the edge onto the cell it occupies; canPlaceLetter
        // then checks that same cell.
        prependLetter((byte) letters[(byte) (attrTable[1][crossingWords[innerLoopCount]] & 0xff)]);

        if (!canPlaceLetter(edgeRowPos, edgeColPos,
            (byte) letters[(byte) (attrTable[1][crossingWords[innerLoopCount]] & 0xff)]))
        {
          // Removes the rejected letter and moves that depth on to its next candidate.
          advanceWordStart();
        }
        else
        {
          // Pulls in any grid letters lying directly before the new letter, and after the string
          // if the start cell was blocked, so that the looked-up string covers the full run.
          prependCrossingLetters();
          if ((board[i][j] & 0x1f) == 31 || (board[i][j] & 0x20) >> 5 == 1)
            appendCrossingLetters();
          startDecode(wordBuffer, wordLength);

          switch (decodeResult)
          {
            case 1:
              if (!recordSolution())
                return false;
            // Falls through from case 1, so a full match is recorded and then also extended
            // forward.
            case 2:
              if (!fillWordForward())
                return false;
              break;

            default:
              break;
          }

          // The search goes one level deeper for every decodeResult, not only 1 and 2.
          crossingWords[++innerLoopCount] = 0;
        }
      }

      return true;
    }
    catch (Exception ex)
    {
      // Any exception ends the search for this start cell as if it had finished, so generateGrid
      // goes on to the next one.
      return true;
    }
  }
  /**
   * Backtracking search that appends candidate letters after the current string and looks up each
   * result. Letters in front, tracked by crossingInUse, stay excluded. It returns false only when
   * recordSolution stops the search.
   */
  
    public static boolean fillWordForward()
  {
    // Only the forward mask is cleared, so letters already placed in front of the word remain
    // unavailable.
    charInUse = 0;
    wordQueueIndex = 0;
    newCharWords[wordQueueIndex] = 0;
    boolean done = false;

    // backtracking over the letters appended to the word
    while (true)
    {
      // The string reaches the grid's end; for example, edgeRowPos 2 with wordSize 5 gives 7, with
      // no cell left after the word.
      if ((direction == 0 ? edgeRowPos : edgeColPos) + wordLength >= 7)
      {
        // end of the line reached
        if (wordQueueIndex == 0)
          return true;

        // The string is stripped back, dropping grid letters, until a placed letter is freed for
        // its next candidate.
        if ((decodeResult == 1) || (decodeResult == 2))
        {
          wordQueueIndex--;
          while (!backtrackLetter()) ;
        }
      }

      // When depth 0 has no candidates left, every forward extension has been tried.
      while (!tryPlaceLetter(0))
      {
        if (wordQueueIndex == 0)
        {
          done = true;
          break;
        }

        wordQueueIndex--;
        while (!backtrackLetter()) ;
      }

      if (done)
        return true;

      // Appends the candidate; its cell is edge plus wordSize minus 1 along the current direction.
      appendLetter((byte) letters[(byte) (attrTable[1][newCharWords[wordQueueIndex]] & 0xff)]);

      // The new letter must also form a valid crossing word; if not, it is removed and the same
      // depth tries its next candidate.
      if (!canPlaceLetter(edgeRowPos + (direction == 0 ? wordLength - 1 : 0),
          edgeColPos + (direction == 1 ? wordLength - 1 : 0),
          (byte) letters[(byte) (attrTable[1][newCharWords[wordQueueIndex]] & 0xff)]))
      {
        backtrackLetter();
        continue;
      }

      // Grid letters directly after the new letter join the string, so the lookup sees the whole
      // run up to the next blocked cell.
      appendCrossingLetters();
      startDecode(wordBuffer, wordLength);

      switch (decodeResult)
      {
        case 1:
          if (!recordSolution())
            return false;
          break;

        case 2:
          break;

        // Strips the string back to the last placed letter and advances that depth.
        case 3:
          while (!backtrackLetter()) ;
          continue;

        default:
          continue;
      }

      // Cases 1 and 2 go one depth deeper with candidate 0.
      newCharWords[++wordQueueIndex] = 0;
    }
  }
  /**
   * Inserts a letter at the front of the string and moves the edge back one cell, so the string
   * still ends at the same cell.
   */
  
    public static void prependLetter(byte ri)
  {
    for (int i = wordLength; i > 0; i--)
      wordBuffer[i] = wordBuffer[i - 1];

    wordBuffer[0] = ri;
    wordLength++;

    switch (direction)
    {
      case 0:
        edgeRowPos--;
        return;

      case 1:
        edgeColPos--;
        break;

      default:
        break;
    }
  }

    public static void appendLetter(byte ri)
  {
    wordBuffer[++wordLength - 1] = ri;
  }
  /**
   * Appends the grid letters that follow the string, stopping at a blocked cell or the grid's
   * edge.
   */
  
    public static void appendCrossingLetters()
  {
    switch (direction)
    {
      case 0:
      {
        int i;
        // The cell just after the string; for example, edgeRowPos 1 with wordSize 3 starts at
        // index 4.
        if ((i = edgeRowPos + wordLength) >= 7)
          return;

        while ((board[i][edgeColPos] & 0x1f) != 31 && (board[i][edgeColPos] & 0x20) >> 5 != 1)
        {
          wordBuffer[++wordLength - 1] = (byte) letters[board[i][edgeColPos] & 0x1f];
          if (++i >= 7)
            return;
        }
      }
        break;

      case 1:
      {
        int i;
        if ((i = edgeColPos + wordLength) >= 7)
          return;

        while ((board[edgeRowPos][i] & 0x1f) != 31 && (board[edgeRowPos][i] & 0x20) >> 5 != 1)
        {
          wordBuffer[++wordLength - 1] = (byte) letters[board[edgeRowPos][i] & 0x1f];
          if (++i >= 7)
            return;
        }
      }
        break;

      default:
        break;
    }
  }
  /**
   * Prepends the grid letters directly before the string, stopping at a blocked cell or index 0.
   * Each prependLetter moves the edge back, so the loop always looks one cell further.
   */
  
    public static void prependCrossingLetters()
  {
    switch (direction)
    {
      case 0:
        if (edgeRowPos - 1 < 0)
          return;

        while ((board[edgeRowPos - 1][edgeColPos] & 0x1f) != 31 && (board[edgeRowPos - 1][edgeColPos] & 0x20) >> 5 != 1)
        {
          prependLetter((byte) letters[board[edgeRowPos - 1][edgeColPos] & 0x1f]);
          if (edgeRowPos - 1 < 0)
            return;
        }
        break;

      case 1:
        if (edgeColPos - 1 < 0)
          return;

        while ((board[edgeRowPos][edgeColPos - 1] & 0x1f) != 31 && (board[edgeRowPos][edgeColPos - 1] & 0x20) >> 5 != 1)
        {
          prependLetter((byte) letters[board[edgeRowPos][edgeColPos - 1] & 0x1f]);
          if (edgeColPos - 1 < 0)
            return;
        }
        break;

      default:
        break;
    }
  }
  /**
   * Removes the last letter of the string. It returns false when that letter came from the grid,
   * so callers loop until a placed letter is freed. A freed candidate's index is raised so the
   * next try starts after it.
   */
  
    public static boolean backtrackLetter()
  {
    // Grid position of the last letter, at edge plus wordSize minus 1 along the current direction.
    int i = edgeRowPos + (direction == 0 ? wordLength - 1 : 0);
    int j = edgeColPos + (direction == 1 ? wordLength - 1 : 0);
    if ((board[i][j] & 0x1f) != 31 && (board[i][j] & 0x20) >> 5 != 1)
    {
      // the last letter came from the grid, just drop it
      wordLength--;
      return false;
    }

    // free the current letter and move on to the next candidate
    charInUse &= ~(1 << newCharWords[wordQueueIndex]);
    // Raising the stored index makes tryPlaceLetter resume with the next candidate at this depth.
    newCharWords[wordQueueIndex]++;
    wordLength--;

    return true;
  }
  /**
   * Removes the first letter of the string and moves the edge forward. It returns false for a grid
   * letter, so callers loop until a placed letter is freed. With an empty string it returns true
   * at once.
   */
  
    public static boolean advanceWordStart()
  {
    if ((board[edgeRowPos][edgeColPos] & 0x1f) != 31 && (board[edgeRowPos][edgeColPos] & 0x20) >> 5 != 1)
    {
      // the first letter came from the grid, just drop it
      if (wordLength == 0)
        return true;

      for (int i = 0; i < wordLength - 1; i++)
        wordBuffer[i] = wordBuffer[i + 1];

      wordLength--;

      switch (direction)
      {
        case 0:
          edgeRowPos++;
          break;

        case 1:
          edgeColPos++;
          break;

        default:
          break;
      }

      return false;
    }

    // free the current letter and move on to the next candidate
    crossingInUse &= ~(1 << crossingWords[innerLoopCount]);
    // The next tryPlaceLetter at this depth starts after the freed candidate.
    crossingWords[innerLoopCount]++;

    for (int i = 0; i < wordLength - 1; i++)
      wordBuffer[i] = wordBuffer[i + 1];

    wordLength--;

    switch (direction)
    {
      case 0:
        edgeRowPos++;
        break;

      case 1:
        edgeColPos++;
        break;

      default:
        break;
    }

    return true;
  }
  /**
   * Checks the word that runs across the current direction through cell (i, j) with letter ri in
   * it. A lone letter with no neighbours always passes, otherwise it passes only if the lookup
   * gives decodeResult 1.
   */
  
    public static boolean canPlaceLetter(int i, int j, byte ri)
  {
    cryptWordSize = 0;
    switch (direction)
    {
      case 0:
      {
        // check the word running across the placed letter
        int start = j;
        int end = j;

        // Extends across to the first and last neighbouring grid letters. For example, placing at
        // (4,2) with letters at (4,3) and (4,4) and (4,1) blocked gives start 2 and end 4, a
        // three-letter word.
        for (; start > 0 && (board[i][start - 1] & 0x1f) != 31 && (board[i][start - 1] & 0x20) >> 5 != 1; start--) ;
        for (; end < 6 && (board[i][end + 1] & 0x1f) != 31 && (board[i][end + 1] & 0x20) >> 5 != 1; end++) ;

        if (end - start == 0)
          return true;

        for (int l = start; l <= end; l++)
          cryptWord[cryptWordSize++] = (l == j ? ri : (byte) letters[board[i][l] & 0x1f]);

        startDecode(cryptWord, cryptWordSize);
        return decodeResult == 1;
      }

      case 1:
      {
        // check the word running across the placed letter
        int start = i;
        int end = i;

        for (; start > 0 && (board[start - 1][j] & 0x1f) != 31 && (board[start - 1][j] & 0x20) >> 5 != 1; start--) ;
        for (; end < 6 && (board[end + 1][j] & 0x1f) != 31 && (board[end + 1][j] & 0x20) >> 5 != 1; end++) ;

        if (end - start == 0)
          return true;

        for (int l = start; l <= end; l++)
          cryptWord[cryptWordSize++] = (l == i ? ri : (byte) letters[board[l][j] & 0x1f]);

        startDecode(cryptWord, cryptWordSize);
        return decodeResult == 1;
      }

      default:
        return false;
    }
  }
  /**
   * Searches every start cell, first in direction 0 and then in direction 1. It returns false when
   * the solution table fills, leaving row, col and prevDir so the next call resumes at that cell.
   * It returns true when the whole grid is done.
   */
  
    public static boolean generateGrid()
  {
    wordLength = 0;
    clearSolutionTable();
    fieldIndex = 0;
    boolean finished = false;
    short startDirection = 0;

    // a search that stopped early resumes from row, col and prevDir
    lines:
    while (true)
    {
      direction = startDirection;
      while (!finished)
      {
        // Fresh search: the walked index starts at 1 and the other index at 0.
        if (lastRow == -1)
        {
          if (direction == 0)
          {
            currentRow = 1;
            currentCol = 0;
          }
          else
          {
            currentRow = 0;
            currentCol = 1;
          }

          // No start cell was found in this direction. Direction 1 ends the search, and with a
          // letter in the centre cell the search restarts directly in direction 1.
          if (!findNextStartCell())
          {
            if (direction == 1)
              return true;

            if ((board[3][3] & 0x1f) != 31 && (board[3][3] & 0x20) >> 5 != 1)
            {
              startDirection = 1;
              continue lines;
            }
            // With the centre cell blocked, (3,3) is used as the only start cell for direction 0.
            currentCol = 3;
            currentRow = 3;
          }
        }
        else
        {
          // Resuming at the stopped cell. tail is cleared so that recordSolution skips matches up
          // to savedFieldIndex before storing again.
          direction = prevDir;
          currentRow = lastRow;
          currentCol = lastCol;
          recordingSolution = false;
        }

        // Per start cell, the string and both candidate masks are cleared before the search.
        do
        {
          edgeRowPos = currentRow;
          edgeColPos = currentCol;
          wordLength = 0;
          charInUse = 0;
          crossingInUse = 0;
          if (!tryPlaceWord(currentRow, currentCol))
          {
            lastRow = currentRow;
            lastCol = currentCol;
            prevDir = direction;
            return false;
          }
          // Steps past the current start cell so that findNextStartCell does not return it again.
          if (direction == 0)
            currentRow++;
          else
            currentCol++;
        } while (findNextStartCell());

        if (direction == 0)
          direction = 1;
        else
          finished = true;
        // The next direction, or the next call, begins with a fresh scan.
        lastRow = -1;
      }

      resetKeyState();
      resetFrameTime();
      return true;
    }
  }
  /**
   * Counts a match and stores it while tail is set. When writing reaches byte 63 it saves the
   * count and returns false to stop the search. While tail is clear, it only counts until the
   * saved count is reached, then clears the table and starts storing.
   */
  
    public static boolean recordSolution()
  {
    fieldIndex++;
    if (recordingSolution)
    {
      // With a blocked start cell, a string ending before index 3 is not stored; for example, edge
      // 1 and wordSize 2 give 3, letters at indices 1 and 2 only.
      if (((board[currentRow][currentCol] & 0x1f) == 31 || (board[currentRow][currentCol] & 0x20) >> 5 == 1)
          && (direction == 0 ? edgeRowPos : edgeColPos) + wordLength <= 3)
        return true;

      // find a free slot of seven letters
      int slot;
      // Takes the first slot whose first byte is -1.
      for (slot = 0; solutionData[slot * 7] != -1; slot++) ;

      solutionScores[slot] = (short) evaluateBestMove();
      int pos = slot * 7;
      for (int k = 0; k < wordLength; k++)
        solutionData[pos++] = wordBuffer[k];

      // Slot 9 starts at byte 63, so storing anything there stops the search. Slot 8 stops it only
      // with a seven-letter word.
      if (pos >= 63)
      {
        savedFieldIndex = fieldIndex;
        recordingSolution = false;
        return false;
      }
    }
    else if (savedFieldIndex == fieldIndex)
    {
      // The match at which the last search stopped is not stored again, and the table is emptied
      // for the next page.
      recordingSolution = true;
      clearSolutionTable();
    }

    return true;
  }
  /**
   * Marks all ten seven-byte slots free.
   */
  
    public static void clearSolutionTable()
  {
    for (int i = 0; i < 70; i++)
      solutionData[i] = -1;
  }
  /**
   * Runs the loading or freeing steps for the given phase, with animate() between steps. Phase 15
   * returns early and skips the closing animate() and updateState().
   */
  
    public static void changeState(int phase)
  {
    animate();
    System.gc();
    beginStateChange();
    // Cleared before loading so that nothing treats the state as ready mid-change.
    stateReady = false;

    switch (phase)
    {
      case 1:
        initDefault();
        animate();

        readConfig();
        animate();
        animate();

        loadSaveData(1);
        animate();

        loadSaveData(2);
        animate();

        loadSpriteSheet();
        animate();

        createCanvasBuffer();

        break;

      case 2:
        bonusMode = false;
        // A fresh instance holds the chunk reader; three chunks are read now and the rest in phase
        // 15.
        activeCanvas = new MainCanvas();
        activeCanvas.loadDictionary();
        animate();

        for (int i = 0; i < 3; i++)
        {
          activeCanvas.readChunk();
          animate();
        }

        animate();

        loadPack(2);
        animate();

        loadPack(3);
        animate();

        break;

      case 15:
        // Reads the remaining chunks until readChunk returns 0, then switches bonusMode on and
        // reads the second dictionary completely before closing the stream and dropping the
        // instance.
        if (activeCanvas != null)
        {
          while (activeCanvas.readChunk() != 0)
          {
            animate();
          }

          bonusMode = true;

          activeCanvas.loadDictionary();

          while (activeCanvas.readChunk() != 0)
          {
            animate();
          }

          activeCanvas.closeStream();
          activeCanvas = null;
        }

        animate();

        if (forceSelect)
        {
          loadSaveData(4);
          animate();
          forceSelect = false;
        }

        loadMainMenu();

        // Picks the next state: 33 for single player with no pending menu choice and textIndex 0;
        // otherwise a pending menuState starts the game with sounds on.
        if (isSinglePlayer() && (cursorCol == -1) && (flags == 0))
        {
          nextState = 33;
        }
        else if (cursorCol != -1)
        {
          paused = true;
          startGame(cursorCol, true);
        }
        else
        {
          paused = false;
        }

        animate();

        loadScene();

        return;

      case 16:
        animate();

        loadGameAssets();

        loadPack(2);
        animate();

        loadPack(3);
        animate();
        animate();

        loadMenuImages();

        break;

      case 19:
        releaseImages2();

        // A new 20-entry array and index 0 before the icons are loaded.
        frameImages = new Image[20];
        anim = 0;

        animate();

        buildDigitImages(0);
        animate();

        buildDigitImages(10);

        System.gc();

        break;

      case 30:
        // Game data is saved before the images are released and the sprite sheet is reloaded.
        saveGameData(1);
        animate();

        releaseAllImages();
        animate();

        releaseSpriteSheet();
        animate();

        loadSpriteSheet();
        animate();

        loadMenuImages();

        break;

      default:
        break;
    }

    animate();

    updateState();
  }
  /**
   * Frees the level's resources. loadGameAssets and loadTitleAssets, as called here, release and
   * reset rather than load.
   */
  
    public static final void unloadLevel()
  {
    loadGameAssets();
    loadTitleAssets();
    releaseSpriteSheet();

    unloadPack(0);
    unloadPack(3);

    releaseImages();
    releaseBuffers2();

    System.gc();
  }
  /**
   * Prepares the main menu; packs 1 and 4 loaded here are the ones loadGameAssets unloads.
   */
  
    public static final void loadMainMenu()
  {
    animate();
    animate();

    resetPhase();
    animate();

    loadImage();
    animate();

    loadIcons();
    animate();

    allocateBuffers();
    animate();

    resetGame3();
    animate();

    loadPack(1);
    animate();

    loadPack(4);
    animate();
  }
  /**
   * Releases tiles, deck, board, icons, background, scene and animation, and unloads packs 1 and
   * 4, with garbage collection before and after.
   */
  
    public static final void loadGameAssets()
  {
    System.gc();

    clearTiles();
    releaseImage();
    animate();

    clearDeck();
    animate();
    animate();

    releaseUnitArrays();
    unloadIcons();
    animate();

    releaseBoard();
    animate();

    // Dropping the reference lets the garbage collection at the end reclaim the image.
    overlayImage = null;
    clearScene();
    clearAnimation();
    animate();

    finishFrame();
    resetSession();
    releaseImages2();
    unloadPack(1);
    animate();

    unloadPack(4);
    animate();

    System.gc();
  }

    public static final void releaseImages()
  {
    releaseBuffers();

    System.gc();
  }
  /**
   * Resets the second session between two garbage collection calls.
   */
  
    public static final void loadTitleAssets()
  {
    System.gc();

    resetSession2();

    System.gc();
  }

    /*
     * Holds nearly all game state in static fields of one full-screen canvas, and runs the steps
     * around that state: loading and dropping image sets, switching pages, scoring a round and
     * persisting data. Image sets load lazily behind null checks, and their release methods null every
     * reference so a later load call rebuilds them. Persistence uses three records chosen by a bit
     * mask: record 1 holds flags2, paletteIndex and flags, record 2 holds highScore and bestTime, and
     * record 3 holds the round in progress. Each reader must keep its writer's field order. Scoring
     * accumulates into aimIndex through addBonusScore, and computeFinalScore turns that sum into the
     * final clamped score.
     */
    
    
    
    
    
    
    
    
    
    /**
     * Every field except tick is static, so all methods share one copy of the game state whatever
     * instance is used, and callers exchange data through these fields instead of through parameters.
     */
    /**
     * backgroundImage2 is nulled here, so the next loadMenuImages call loads "/h" again.
     */
    
    public static void resetSession2() {
        clearNavigation();
        unloadPack(2);
        releaseImages2();
        releaseFrames();
        headerImage = null;
    }
    /**
     * restartScene always runs first. Pages not listed in the switch get only the common tail
     * after it, which always runs.
     */
    
    public static void updateState() {
        animate();

        int i = 0;
        int j = 0;

        switch (currentPage) {
            case 1:
                clearNavigation();
                initNavigation();
                seekIndex(0);
                break;
            case 2:
                clearNavigation();
                initNavigation();
                seekIndex(3);

                if (!stateReady) {
                    playSound("a0.mid");
                    stateReady = true;
                }
                break;
            case 15:
                // Page 15 sets currentState to 9 before the tail, so the key map chosen below is
                // bitmasks.
                setSubScreen(10);

                currentState = 9;

                loadTitleAssets();
                break;
            case 16:
                // j counts replayed presses. For example, cursorCol 5 with flags bit 0 set gives
                // 1, cursorCol 6 gives 1 when flags bit 1 is clear and 2 when it is set, cursorCol
                // 7 gives 2, and any other column gives 0, so nothing is replayed.
                if (endingFlag && cursorCol != -1) {
                    if ((cursorCol == 5 && (flags & 1) == 1) || (cursorCol == 6 && ((flags & 2) >> 1) != 1)) {
                        j = 1;
                    } else if ((cursorCol == 6 && ((flags & 2) >> 1) == 1) || cursorCol == 7) {
                        j = 2;
                    }

                    clearNavigation();
                    initNavigation();

                    seekIndex(3);
                    // combo2 is assigned twice, and only the result for 0x33 stays in it.
                    combo2 = indexOf2(0x4C);
                    seekIndex(7);
                    combo2 = indexOf2(0x33);
                    seekIndex(12);

                    // Each pass offers 0x4400100 (DOWN) as the only pending key and advances
                    // updateAnimation once with a zero argument. resetKeyState and cursorCol = -1
                    // afterwards stop the replay from repeating on the next call.
                    for (i = 0; i < j; i++) {
                        keyCount = 1;
                        keyCodes2[0] = 0x4400100;

                        updateListMenu(0L);
                    }

                    resetKeyState();
                    cursorCol = -1;
                } else {
                    clearNavigation();
                    initNavigation();
                    seekIndex(3);
                }

                if (!stateReady) {
                    playSound("a0.mid");
                    stateReady = true;
                }
                break;
            case 19:
                clearNavigation();
                initNavigation();

                seekIndex(3);
                combo2 = indexOf2(0x21);

                seekIndex(18);
                break;
            case 30:
                seekIndex(3);
                combo2 = indexOf2(0x23);
                seekIndex(5);
                combo2 = indexOf2(0x29);

                if (!stateReady) {
                    playSound("a0.mid");
                    stateReady = true;
                }
                break;
        }

        // The table is chosen from currentState as it stands after the switch, not before it.
        setKeyMap(currentState == 9 ? actionKeyMasks : menuKeyMasks);

        resetFrameTime();

        fullScreen = false;
        alertShown = false;
        inSequence = false;
    }
    /**
     * A non-null highlightTile marks the whole sheet as loaded. releaseSpriteSheet nulls it, which
     * lets this method load again.
     */
    
    public static void loadSpriteSheet() {
        if (highlightTile != null) {
            return;
        }

        Image[] images = null;

        // Slot indices 0 to 22. loadImages returns images in this order, so images[n] matches row
        // n of args.
        short[] array = new short[23];

        for (short i = 0; i < array.length; i++) {
            array[i] = i;
        }

        // Each row holds an id, a 0, and the high and low bytes of alphaModes[paletteIndex]. The
        // id column runs 0 to 18 and then 20 to 23, so the image in slot n does not always carry
        // id n.
        short[][] args = {
                {0, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {1, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {2, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {3, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {4, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {5, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {6, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {7, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {8, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {9, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {10, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {11, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {12, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {13, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {14, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {15, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {16, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {17, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {18, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {0x14, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {0x15, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {0x16, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)},
                {0x17, 0, (short) (byte) ((boardTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (boardTileFrames[paletteIndex] & 0xFF)}
        };

        // The fields below pick images by slot. Changing the row order of args changes which
        // picture each field receives.
        images = loadImages((byte) 0x62, new Image[array.length], array, args, (byte) - 1, null);

        highlightTile = images[0];
        altIcon = images[1];
        coinImage2 = images[2];
        explosionImage = images[3];
        bulletImage = images[4];
        lockIcon = images[8];
        doorImage = images[5];

        buttonImages = new Image[2];
        buttonImages[0] = images[6];
        buttonImages[1] = images[7];

        hudIcon5 = images[9];
        arrowLeft = images[10];
        arrowRight = images[11];
        coinImage = images[12];
        cornerBottomLeft = images[13];
        cornerTopRight = images[14];
        cornerBottomRight = images[15];

        arrowImages = new Image[2];
        arrowImages[0] = images[16];
        arrowImages[1] = images[17];

        bannerImage = images[18];

        scrollArrowsPressed = new Image[2];
        scrollArrowsPressed[0] = images[19];
        scrollArrowsPressed[1] = images[20];

        altArrowLeft = images[21];
        boostImage = images[22];
    }
    /**
     * Nulling highlightTile is what lets loadSpriteSheet reload the sheet.
     */
    
    public static void releaseSpriteSheet() {
        highlightTile = null;
        altIcon = null;
        coinImage2 = null;
        explosionImage = null;
        bulletImage = null;
        doorImage = null;
        hudIcon5 = null;
        bannerImage = null;
        coinImage = null;
        cornerBottomLeft = null;
        cornerTopRight = null;
        cornerBottomRight = null;
        arrowRight = null;
        arrowLeft = null;
        boostImage = null;
        altArrowLeft = null;

        // The slots are cleared before the array references are dropped, so any other holder of
        // the same arrays also loses the images.
        if (buttonImages != null) {
            buttonImages[0] = null;
            buttonImages[1] = null;
        }
        if (arrowImages != null) {
            arrowImages[0] = null;
            arrowImages[1] = null;
        }

        buttonImages = null;
        arrowImages = null;

        if (scrollArrowsPressed != null) {
            scrollArrowsPressed[0] = null;
            scrollArrowsPressed[1] = null;
        }

        scrollArrowsPressed = null;
    }
    /**
     * Nothing is loaded while fullScreen, animating2 or alertShown is set. The caller must call
     * again once those flags are cleared.
     */
    
    public static void loadMenuImages() {
        if (fullScreen || sliding || alertShown) {
            return;
        }

        // A failed load is ignored and leaves backgroundImage2 null, so the next call tries again.
        try {
            if (headerImage == null) {
                headerImage = Image.createImage("/h");
            }
        } catch (Exception e) {
        }

        loadFrames();

        if (cellIcons == null) {
            Image[] images = null;

            short[] array = new short[2];

            for (short i = 0; i < array.length; i++) {
                array[i] = i;
            }

            // Ids 1 and 2 use the split bytes of bitmapOffsets[paletteIndex]; for example,
            // paletteIndex 0 gives 0x400, which splits into 4 and 0.
            short[][] args = {{1, 0, (short) (byte) ((borderTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (borderTileFrames[paletteIndex] & 0xFF)},
                    {2, 0, (short) (byte) ((borderTileFrames[paletteIndex] & 0xFF00) >> 8), (short) (byte) (borderTileFrames[paletteIndex] & 0xFF)}};

            images = loadImages((byte) 0x63, new Image[array.length], array, args, (byte) - 1, null);

            // cellIcons is filled only when null, so a palette change shows only after
            // releaseAllImages.
            cellIcons = new Image[2];
            cellIcons[0] = images[0];
            cellIcons[1] = images[1];
        }

        createCanvasBuffer();
    }
    /**
     * Undoes loadMenuImages, with a collection requested both before and after the references are
     * dropped.
     */
    
    public static void releaseAllImages() {
        System.gc();

        headerImage = null;

        if (cellIcons != null) {
            cellIcons[0] = null;
            cellIcons[1] = null;
        }

        cellIcons = null;

        releaseCanvasBuffer();

        releaseFrames();
        clearImages();

        System.gc();
    }
    /**
     * The bits of type are handled in the order 1, 2, 4. So flags2 read from record 1 in the same
     * call decides whether record 3 is read. An IOException ends the load silently and keeps any
     * fields already assigned.
     */
    
    public static void loadSaveData(int type) {
        if (type == 0) {
            return;
        }

        try {
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;

            byte b = 0;
            boolean b2 = false;

            if ((type & 0x1) == 0x1) {
                byteArrayInputStream = readRecord(1);

                if (byteArrayInputStream != null) {
                    dataInputStream = new DataInputStream(byteArrayInputStream);

                    flags2 = dataInputStream.readShort();
                    paletteIndex = dataInputStream.readShort();

                    // bits 2-7 of flags2 hold the level time in 5-second steps, bits 8-12 the bonus time
                    defaultLevel = (byte) (((flags2 & 0xFC) >> 2) * 5 / 60);
                    defaultTimer = (byte) (((flags2 & 0xFC) >> 2) * 5 % 60);
                    bonusTime = (byte) (((flags2 & 0x1F00) >> 8) * 5);

                    // A record holding only the two shorts is accepted, and flags then keeps its
                    // current value.
                    if (dataInputStream.available() >= 1) {
                        flags = dataInputStream.readByte();
                    }

                    byteArrayInputStream.close();
                    dataInputStream.close();
                } else {
                    // Defaults when record 1 is absent. 72 is 0x48, so bits 2 to 7 hold 18, which
                    // is 90 seconds: defaultLevel 90 / 60 = 1 and defaultTimer 90 % 60 = 30. 1280
                    // is 0x500, so bits 8 to 12 hold 5, and 5 * 5 gives bonusTime 25. Adding works
                    // because those bits were cleared first.
                    flags2 |= 0x1;
                    flags2 |= 0x2;

                    defaultLevel = 1;
                    defaultTimer = 30;
                    flags2 = (short) ((flags2 & ~0xFC) + 72);

                    bonusTime = 25;
                    flags2 = (short) ((flags2 & ~0x1F00) + 1280);

                    paletteIndex = 0;
                }
            }

            if ((type & 0x2) == 0x2) {
                byteArrayInputStream = readRecord(2);

                if (byteArrayInputStream != null) {
                    dataInputStream = new DataInputStream(byteArrayInputStream);

                    // Each int is read only when bytes remain. With no record, highScore becomes 0
                    // and bestTime is left unchanged.
                    if (dataInputStream.available() >= 1) {
                        highScore = dataInputStream.readInt();
                    }

                    if (dataInputStream.available() >= 1) {
                        bestTime = dataInputStream.readInt();
                    }

                    byteArrayInputStream.close();
                    dataInputStream.close();
                } else {
                    highScore = 0;
                }
            }

            if ((type & 0x4) == 0x4) {
                // bit 13 of flags2 marks a stored game in progress
                if (((flags2 & 0x2000) >> 13) == 1) {
                    byteArrayInputStream = readRecord(3);

                    if (byteArrayInputStream != null) {
                        dataInputStream = new DataInputStream(byteArrayInputStream);

                        // Called before any stored value is copied in. The reads below then fill
                        // the arrays in the exact order saveGameData wrote them.
                        resetGame3();

                        // choice bounds the triple loop, so it must not exceed the length of
                        // cellFlags, bufferA or bufferB.
                        choice = dataInputStream.readByte();

                        for (int i = 0; i < choice; i++) {
                            cellFlags[i] = dataInputStream.readByte();
                            bufferA[i] = dataInputStream.readByte();
                            bufferB[i] = dataInputStream.readByte();
                        }

                        if (isSinglePlayer()) {
                            difficulty2 = cellFlags[1];
                        }

                        activeIndex = dataInputStream.readByte();

                        for (int i = 0; i < attrTable[0].length; i++) {
                            b = dataInputStream.readByte();

                            // Only the low byte was saved, so the current high byte is kept.
                            // attrTable[1] receives the sign-extended low byte, and only positive
                            // values reduce cardCounts.
                            attrTable[0][i] = (short) ((attrTable[0][i] & 0xFF00) | (b & 0x00FF));
                            attrTable[1][i] = (short) (byte) (attrTable[0][i] & 0x00FF);

                            if ((byte) (attrTable[0][i] & 0x00FF) > 0) {
                                cardCounts[(byte) (attrTable[0][i] & 0x00FF)]--;
                            }
                        }

                        for (int i = 0; i < 7; i++) {
                            for (int j = 0; j < 7; j++) {
                                board[i][j] = dataInputStream.readShort();
                                // Empty cells were saved as 255. After masking to the low byte,
                                // their low five bits are 0x1F, so they skip the decrement.
                                board[i][j] &= 0x00FF;

                                if ((board[i][j] & 0x1F) != 0x1F) {
                                    cardCounts[board[i][j] & 0x1F]--;
                                }
                            }
                        }

                        cursorBottom = dataInputStream.readInt();
                        turnCount = dataInputStream.readInt();
                        aimIndex = dataInputStream.readInt();
                        failCount = dataInputStream.readInt();

                        // Captures bit 1 of the current flags2 before the stored flags2 overwrites
                        // it, then restores it, so the current setting wins over the saved one.
                        b2 = false;

                        if (((flags2 & 0x2) >> 1) == 1) {
                            b2 = true;
                        }

                        flags2 = dataInputStream.readShort();

                        flags2 &= (int) (~0x02);

                        if (b2) {
                            flags2 |= (int) 0x02;
                        }

                        flags |= 0x8;

                        // Recomputed with the same formula as record 1, because the stored flags2
                        // may carry other time settings.
                        defaultLevel = (byte) (((flags2 & 0xFC) >> 2) * 5 / 60);
                        defaultTimer = (byte) (((flags2 & 0xFC) >> 2) * 5 % 60);
                        bonusTime = (byte) (((flags2 & 0x1F00) >> 8) * 5);

                        byteArrayInputStream.close();
                        dataInputStream.close();

                        // Clears the stored-round bit only in memory. Record 1 keeps it until a
                        // later saveGameData(1).
                        flags2 &= (int) (~0x2000);

                        initialized = true;
                    }
                } else if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                    dataInputStream.close();
                }
            }
        } catch (IOException ioe) {
        }
    }
    /**
     * Mirrors loadSaveData bit for bit. Any Exception is swallowed, so a failed write leaves the
     * earlier records in place and gives no signal.
     */
    
    public static void saveGameData(int type) {
        if (type == 0) {
            return;
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = null;
            DataOutputStream dataOutputStream = null;

            int i = 0;
            int j = 0;
            short cell = 0;

            if ((type & 0x1) == 0x1) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                dataOutputStream.writeShort(flags2);
                dataOutputStream.writeShort(paletteIndex);
                // Only the low eight bits of flags fit in this byte.
                dataOutputStream.writeByte((byte) flags);

                dataOutputStream.flush();
                byteArrayOutputStream.flush();

                writeRecord(1, byteArrayOutputStream);

                dataOutputStream.close();
                byteArrayOutputStream.close();
            }

            if ((type & 0x2) == 0x2) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                dataOutputStream.writeInt(highScore);
                dataOutputStream.writeInt(bestTime);

                dataOutputStream.flush();
                byteArrayOutputStream.flush();

                writeRecord(2, byteArrayOutputStream);

                dataOutputStream.close();
                byteArrayOutputStream.close();
            }

            if ((type & 0x4) == 0x4) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                dataOutputStream.writeByte((byte) choice);

                for (i = 0; i < choice; i++) {
                    dataOutputStream.writeByte(cellFlags[i]);
                    dataOutputStream.writeByte(bufferA[i]);
                    dataOutputStream.writeByte(bufferB[i]);
                }

                dataOutputStream.writeByte((byte) activeIndex);

                for (i = 0; i < attrTable[0].length; i++) {
                    dataOutputStream.writeByte((byte) (attrTable[0][i] & 0x00FF));
                }

                for (i = 0; i < 7; i++) {
                    for (j = 0; j < 7; j++) {
                        cell = board[i][j];

                        // Cells with low bits 0x1F or with bit 5 set are written as 255, so a
                        // bit-5 cell comes back empty after a reload.
                        if ((board[i][j] & 0x1F) == 0x1F || (board[i][j] & 0x20) >> 5 == 1) {
                            cell = 255;
                        }

                        dataOutputStream.writeShort(cell);
                    }
                }

                dataOutputStream.writeInt(cursorBottom);
                dataOutputStream.writeInt(turnCount);
                dataOutputStream.writeInt(aimIndex);
                dataOutputStream.writeInt(failCount);

                // Set in memory before writing, so both the flags2 in record 3 and the next type-1
                // save carry the stored-round bit that loadSaveData checks.
                flags2 |= (int) 0x2000;

                dataOutputStream.writeShort(flags2);

                dataOutputStream.flush();
                byteArrayOutputStream.flush();

                // writeRecord receives the stream before it is closed. Flushing beforehand puts
                // every written value into the byte array.
                writeRecord(3, byteArrayOutputStream);

                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
        }
    }
    /**
     * releaseUnitArrays runs first, and the new arrays are allocated before clearUnitLevels, which
     * reads bufferB.length and needs it non-null.
     */
    
    public static void initUnitArrays() {
        releaseUnitArrays();

        bufferA = new byte[4];
        bufferB = new byte[4];

        for (int i = 0; i < bufferA.length; i++) {
            bufferA[i] = 0;
        }

        clearUnitLevels();

        aimIndex = 0;
        failCount = 0;
    }
    /**
     * Adds two table values to aimIndex. A countFreeCells result of 2 to 6 adds 4 doubling up to
     * 64, while 1 or any other value adds nothing.
     */
    
    public static void addBonusScore() {
        switch (countFreeCells()) {
            case 1:
                aimIndex += 0;
                break;
            case 2:
                aimIndex += 4;
                break;
            case 3:
                aimIndex += 8;
                break;
            case 4:
                aimIndex += 16;
                break;
            case 5:
                aimIndex += 32;
                break;
            case 6:
                aimIndex += 64;
                break;
            default:
                break;
        }

        // A countFlankingCells result of 0 to 7 maps through the table, and any other value,
        // including 8 or more, adds 850.
        switch (countFlankingCells()) {
            case 0:
                aimIndex += 1;
                break;
            case 1:
                aimIndex += 15;
                break;
            case 2:
                aimIndex += 25;
                break;
            case 3:
                aimIndex += 42;
                break;
            case 4:
                aimIndex += 78;
                break;
            case 5:
                aimIndex += 150;
                break;
            case 6:
                aimIndex += 250;
                break;
            case 7:
                aimIndex += 465;
                break;
            default:
                aimIndex += 850;
                break;
        }
    }
    /**
     * Example: aimIndex 400 and moveCount 10 give 40. With cellFlags[activeIndex] 0 and bonusTime
     * 25, the limit is 8, and since 10 exceeds it the value becomes 40 * 14 = 560. difficulty2 2
     * gives 8400, scoreDivisor 0 skips the division, and doubling gives 16800.
     */
    
    public static void computeFinalScore() {
        // A moveCount of 0 skips the average, so the raw sum is kept.
        if (turnCount != 0) {
            aimIndex /= turnCount;
        }

        if (cellFlags[activeIndex] == 0) {
            // Integer division; bonusTime 25 gives a limit of 8 moves.
            if (turnCount <= (bonusTime / 3)) {
                aimIndex *= 15;
            } else {
                aimIndex *= 14;
            }
        } else {
            if (turnCount <= (bonusTime / 3)) {
                aimIndex *= 9;
            } else {
                aimIndex *= 8;
            }
        }

        // difficulty2 values other than 1 and 2, including 0, take the largest factor.
        switch (difficulty2) {
            case 1:
                aimIndex *= 10;
                break;
            case 2:
                aimIndex *= 15;
                break;
            default:
                aimIndex *= 20;
                break;
        }

        if (failCount > 0) {
            aimIndex /= failCount;
        }

        aimIndex *= 2;

        // Clamped to 0 to 99999 before highScore is compared, so highScore never exceeds 99999
        // through this path.
        if (aimIndex < 0) {
            aimIndex = 0;
        }

        if (aimIndex > 99999) {
            aimIndex = 99999;
        }

        if (highScore < aimIndex) {
            highScore = aimIndex;
        }
    }
    /**
     * bufferB must already be allocated. animating is cleared together with the levels.
     */
    
    public static void clearUnitLevels() {
        for (int i = 0; i < bufferB.length; i++) {
            bufferB[i] = 0;
        }

        animating = false;
    }
    /**
     * After this call, clearUnitLevels and the save or load of record 3 need initUnitArrays again
     * before they touch these arrays.
     */
    
    public static void releaseUnitArrays() {
        bufferA = null;
        bufferB = null;
    }

    /*
     * Runs a two-to-four-slot word game on a 7x7 board of packed short cells and draws each slot's
     * icon, letter, score and pending units on a 208x208 canvas. A move search is driven from outside:
     * for each candidate in rowCursor, colCursor, direction, wordBuffer and wordLength,
     * evaluateBestMove scores it against the rack in attrTable[0] and keeps the best and a random
     * alternative. placeBestWord then picks one and writes it into board through writeWordToBoard. In
     * board cells, bits 0-4 hold a letter index with 31 meaning free, bit 5 marks a letter placed this
     * move, and bits 6-7 hold the owning slot. advanceAnimation moves pending units in bufferB into
     * the active slot's bufferA score.
     */
    /**
     * Loads ten images in one loadImages call, with indices 0..9 and a row per image holding a
     * source number and the high and low bytes of alphaModes[paletteIndex], then hands them out to
     * the icon fields; the first two also fill digitImages.
     */
    
    public static void loadIcons()
    {
        Image aimage[] = null;
        digitImages = new Image[2];
        short aword0[] = new short[10];
        for (short word0 = 0; word0 < aword0.length; word0 = (short)(word0 + 1))
            aword0[word0] = word0;

        short aword1[][] = {
            {
                0, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                3, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                4, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                5, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                6, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                7, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                8, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                9, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                10, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }, {
                11, 0, (byte)((borderTileFrames[paletteIndex] & 0xff00) >> 8), (byte)(borderTileFrames[paletteIndex] & 0xff)
            }
        };
        aimage = loadImages((byte)99, new Image[aword0.length], aword0, aword1, (byte)-1, null);
        digitImages[0] = aimage[0];
        digitImages[1] = aimage[1];
        // iconFirst shares the same image object as digitImages[0], so clearing one field does not
        // release the image.
        iconFirst = digitImages[0];
        hudIcon4 = aimage[2];
        hudIcon1 = aimage[3];
        hudIcon2 = aimage[4];
        hudIcon3 = aimage[5];
        iconSix = aimage[6];
        iconSeven = aimage[7];
        iconEight = aimage[8];
        iconTen = aimage[9];
    }
    /**
     * Drops the references set by loadIcons; hudIcon5 and bannerImage are not touched here.
     */
    
    public static void unloadIcons()
    {
        hudIcon1 = null;
        hudIcon2 = null;
        hudIcon3 = null;
        hudIcon4 = null;
        // The null check lets this run before loadIcons or twice in a row without a
        // NullPointerException.
        if (digitImages != null)
        {
            digitImages[0] = null;
            digitImages[1] = null;
            digitImages = null;
        }
        iconFirst = null;
        iconSix = null;
        iconTen = null;
        iconSeven = null;
        iconEight = null;
    }
    /**
     * Draws slot i (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right): its icon centred in a
     * 48-pixel column, its unit row below, then a letter and slot number and a two-digit score
     * near the icon centre, and a banner for the active slot. i must be 0..3, since paletteCache
     * has four entries.
     */
    
    public static void drawSlot(int i, Graphics graphics)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        graphics.setClip(0, 0, 208, 208);
        switch (i)
        {
        case 0:
            l = 9;
            // Centres the icon in the 48-pixel left column; anchor 20 is TOP|LEFT. For a
            // 30-pixel-wide icon, x = (48 - 30) >> 1 = 9.
            j = (48 - MainCanvas.hudIcon1.getWidth()) >> 1;
            k = hudIcon1.getHeight();
            i1 = hudIcon1.getWidth();
            graphics.drawImage(MainCanvas.hudIcon1, j, l, 20);
            break;

        case 1:
            l = 9;
            // Right-hand slots start at 112 + 48 = 160, so the same 30-pixel icon lands at x =
            // 169.
            j = 112 + ((48 - MainCanvas.hudIcon2.getWidth()) >> 1) + 48;
            k = hudIcon2.getHeight();
            i1 = hudIcon2.getWidth();
            graphics.drawImage(MainCanvas.hudIcon2, j, l, 20);
            break;

        case 2:
            l = 97;
            j = (48 - MainCanvas.hudIcon3.getWidth()) >> 1;
            k = hudIcon3.getHeight();
            i1 = hudIcon3.getWidth();
            graphics.drawImage(MainCanvas.hudIcon3, j, l, 20);
            break;

        case 3:
            l = 97;
            j = 112 + ((48 - MainCanvas.hudIcon4.getWidth()) >> 1) + 48;
            k = hudIcon4.getHeight();
            i1 = hudIcon4.getWidth();
            graphics.drawImage(MainCanvas.hudIcon4, j, l, 20);
            break;

        default:
            break;
        }
        drawUnitRow(graphics, j, l + k, i);
        // Moves to about the icon's centre so the two 8-pixel glyph columns and the 10-pixel rows
        // below sit on it.
        l += k / 2 - 10;
        j += i1 / 2 - 8;
        switch (i)
        {
        case 0:
            j += 0;
            l += 0;
            break;

        case 1:
            j += 0;
            l += 0;
            break;

        case 2:
            j += 0;
            l += 0;
            break;

        case 3:
            j += 0;
            l += 0;
            break;

        default:
            break;
        }
        // Built once, from the first character of texts 10..13, minus 65 ('A'), giving one letter
        // index per slot; it stays cached until set back to null.
        if (paletteCache == null)
        {
            paletteCache = new int[4];
            for (int j1 = 0; j1 < 4; j1++)
                paletteCache[j1] = 0 + (pageText(10 + j1).charAt(0) - 65);

        }
        drawNumberImage(graphics, paletteCache[i], j, l);
        // Glyph codes from 32 up are digits here, so 32 + (i + 1) shows the slot number 1..4.
        drawNumberImage(graphics, 32 + (i + 1), j + 8, l);
        l += 10;
        // While paused the score blinks, hidden on blink-on frames only when cardIds[0] is 140.
        if (!paused || !blinkOn || cardIds[0] != 140)
        {
            // Splits bufferA[i] into tens and ones: a score of 27 draws glyphs 34 and 39; values
            // above 99 would give a tens glyph past 32 + 9.
            drawNumberImage(graphics, 32 + bufferA[i] / 10, j, l);
            drawNumberImage(graphics, 32 + (bufferA[i] - (bufferA[i] / 10) * 10), j + 8, l);
        }
        if (anyItemReady())
            return;
        // The banner goes under the score row for top slots and above the icon for bottom slots,
        // so it stays inside the 208-pixel clip.
        if (i == activeIndex)
        {
            if (i < 2)
                l += 10;
            else
                l -= 10 + bannerImage.getHeight();
            graphics.drawImage(MainCanvas.bannerImage, j, l, 20);
        }
    }
    /**
     * Draws bufferB[k] copies of hudIcon5 in rows of three, starting 7 pixels below y j; 5 units
     * give a row of three and a row of two.
     */
    
    public static void drawUnitRow(Graphics graphics, int i, int j, int k)
    {
        j += 6;
        // Blinks this row only for slot 0 while paused with cursorRow 2 and cardIds[0] 145; the
        // single & acts as a logical and on booleans.
        if (k == 0 && paused && blinkOn & cursorRow == 2 && cardIds[0] == 145)
            return;
        // Keeps the row at least half an icon in from the left edge, and from x 160 for the
        // right-hand slots 1 and 3.
        if (i < hudIcon5.getWidth() / 2)
            i = hudIcon5.getWidth() / 2;
        if ((k == 1 || k == 3) && i < 160 + hudIcon5.getWidth() / 2)
            i = 160 + hudIcon5.getWidth() / 2;
        int l = bufferB[k];
        byte byte0 = 0;
        int i1 = i;
        j++;
        for (int j1 = 0; j1 < l; j1++)
        {
            graphics.drawImage(hudIcon5, i, j, 20);
            i += hudIcon5.getWidth();
            // byte0 counts icons in the current row; after the third it wraps x back to the start
            // and moves down one icon height.
            if (byte0 == 2)
            {
                i = i1;
                byte0 = 0;
                j += hudIcon5.getHeight();
            } else
            {
                byte0++;
            }
        }

    }
    /**
     * Starting at frame 2 means the first 100 ms step reaches frame 3, so the first unit moves
     * without waiting a full cycle.
     */
    
    public static void resetAnimation()
    {
        elapsedMs = 0L;
        animating = true;
        animFrame = 2;
    }
    /**
     * Adds l milliseconds; every step of at least 100 ms advances animFrame through 0..3, and on
     * frame 3 moves one unit from bufferB to bufferA for the active slot. Example: bufferA 10 and
     * bufferB 3 end at 13 and 0 after three transfers, and animating turns false.
     */
    
    public static void advanceAnimation(long l)
    {
        elapsedMs += l;
        if (elapsedMs >= 100L)
        {
            animFrame = (animFrame + 1) % 4;
            if (animFrame == 3)
            {
                for (int i = 0; i < choice; i++)
                    if (i == activeIndex)
                    {
                        if (bufferB[i] > 0)
                        {
                            bufferA[i]++;
                            bufferB[i]--;
                        }
                        if (bufferB[i] <= 0)
                        {
                            bufferB[i] = 0;
                            animating = false;
                        }
                    } else
                    {
                        // Pending units of slots other than the active one are discarded, not
                        // counted.
                        bufferB[i] = 0;
                    }

            }
            // Time past 100 ms is dropped, so one call advances at most one step however large l
            // is.
            elapsedMs = 0L;
        }
    }
    /**
     * Draws every slot below choice; nothing is drawn while paused on a blink-on frame with
     * cardIds[0] 121, and in state 9 slots whose score has reached bonusTime blink.
     */
    
    public static void drawBoard(Graphics graphics)
    {
        if (paused && blinkOn && cardIds[0] == 121)
            return;
        for (int i = 0; i < choice; i++)
            if (!blinkOn || currentState != 9 || (int)bufferA[i] < (int)bonusTime)
                drawSlot(i, graphics);

    }
    /**
     * For a slot whose cellFlags entry is nonzero, counts bit positions set in decodeShift or
     * decodeMode; otherwise counts rack entries whose low byte is 0xff, the mark writeWordToBoard
     * leaves on a used tile, minus one. Example: three marked entries give 2.
     */
    
    public static int countFreeCells()
    {
        int i = 0;
        for (int j = 0; j < attrTable[0].length; j++)
            if (cellFlags[activeIndex] != 0)
            {
                if ((charInUse & 1 << j) == 1 << j || (crossingInUse & 1 << j) == 1 << j)
                    i++;
            } else
            if ((byte)(attrTable[0][j] & 0xff) == -1)
                i++;

        if (cellFlags[activeIndex] == 0)
            i--;
        return i;
    }
    /**
     * Sums countFreeCells and countFlankingCells, adds one per word cell that is free or newly
     * placed and passes isThreeApart or isCompatible, and adds the unit bonus once, at the first
     * such cell that isCompatible. Directions other than 0 (down) and 1 (across) get only the base
     * sum.
     */
    
    public static int scoreDirectionPlacement()
    {
        int i = 0;
        i += countFreeCells();
        i += countFlankingCells();
        switch (direction)
        {
        case 0:
            for (int j = 0; j < wordLength; j++)
                if (((board[edgeRowPos + j][edgeColPos] & 0x1f) == 31 || (board[edgeRowPos + j][edgeColPos] & 0x20) >> 5 == 1) && (isThreeApart((byte)(edgeRowPos + j), (byte)edgeColPos) || isCompatible((byte)(edgeRowPos + j), (byte)edgeColPos)))
                    i++;

            for (int k = 0; k < wordLength; k++)
                if (((board[edgeRowPos + k][edgeColPos] & 0x1f) == 31 || (board[edgeRowPos + k][edgeColPos] & 0x20) >> 5 == 1) && isCompatible((byte)(edgeRowPos + k), (byte)edgeColPos))
                {
                    // The break adds this bonus at most once per word; with bonusPerUnit and
                    // bonusPerCell both 0 at difficulty 1 it adds nothing.
                    i += bufferB[activeIndex] * bonusPerUnit + bufferB[0] * bonusPerCell;
                    break;
                }

            break;

        case 1:
            for (int l = 0; l < wordLength; l++)
                if (((board[edgeRowPos][edgeColPos + l] & 0x1f) == 31 || (board[edgeRowPos][edgeColPos + l] & 0x20) >> 5 == 1) && (isThreeApart((byte)edgeRowPos, (byte)(edgeColPos + l)) || isCompatible((byte)edgeRowPos, (byte)(edgeColPos + l))))
                    i++;

            for (int i1 = 0; i1 < wordLength; i1++)
                if (((board[edgeRowPos][edgeColPos + i1] & 0x1f) == 31 || (board[edgeRowPos][edgeColPos + i1] & 0x20) >> 5 == 1) && isCompatible((byte)edgeRowPos, (byte)(edgeColPos + i1)))
                {
                    i += bufferB[activeIndex] * bonusPerUnit + bufferB[0] * bonusPerCell;
                    break;
                }

            break;
        }
        return i;
    }
    /**
     * For a slot with nonzero cellFlags, walks the word's cells: an occupied cell counts if
     * another slot owns it, and a free cell counts the other-owned cells in the unbroken runs to
     * each side, stopping at a free cell or the 7-cell edge. Otherwise it counts every cell on the
     * board that is not newly placed, is owned by another slot and has bit 10 set.
     */
    
    public static int countFlankingCells()
    {
        int i = 0;
        if (cellFlags[activeIndex] != 0)
        {
            if (direction == 0)
            {
                for (int j = edgeRowPos; j < edgeRowPos + wordLength; j++)
                    if (((board[j][edgeColPos] & 0x1f) == 31 ? 1 : 0) == 0)
                    {
                        if ((board[j][edgeColPos] & 0xc0) >> 6 != activeIndex)
                            i++;
                    } else
                    {
                        for (int l = edgeColPos - 1; l >= 0 && ((board[j][l] & 0x1f) == 31 ? 1 : 0) != 1; l--)
                            if ((board[j][l] & 0xc0) >> 6 != activeIndex)
                                i++;

                        for (int i1 = edgeColPos + 1; i1 < 7 && ((board[j][i1] & 0x1f) == 31 ? 1 : 0) != 1; i1++)
                            if ((board[j][i1] & 0xc0) >> 6 != activeIndex)
                                i++;

                    }

            } else
            {
                for (int k = edgeColPos; k < edgeColPos + wordLength; k++)
                    if (((board[edgeRowPos][k] & 0x1f) == 31 ? 1 : 0) == 0)
                    {
                        if ((board[edgeRowPos][k] & 0xc0) >> 6 != activeIndex)
                            i++;
                    } else
                    {
                        for (int j1 = edgeRowPos - 1; j1 >= 0 && ((board[j1][k] & 0x1f) == 31 ? 1 : 0) != 1; j1--)
                            if ((board[j1][k] & 0xc0) >> 6 != activeIndex)
                                i++;

                        for (int k1 = edgeRowPos + 1; k1 < 7 && ((board[k1][k] & 0x1f) == 31 ? 1 : 0) != 1; k1++)
                            if ((board[k1][k] & 0xc0) >> 6 != activeIndex)
                                i++;

                    }

            }
        } else
        {
            for (int i2 = 0; i2 < 7; i2++)
            {
                for (int j2 = 0; j2 < 7; j2++)
                    if ((board[i2][j2] & 0x20) >> 5 != 1 && (board[i2][j2] & 0xc0) >> 6 != activeIndex && (board[i2][j2] & 0x400) >> 10 == 1)
                        i++;

            }

        }
        return i;
    }
    /**
     * Does nothing once initialized is set; otherwise it makes a fresh four-entry cellFlags of
     * zeros. With choice 1 it adds a second slot whose cellFlags entry is difficulty2, so later
     * code takes the nonzero branches for it.
     */
    
    public static void startRound()
    {
        if (initialized)
            return;
        releaseBoard();
        cellFlags = new byte[4];
        for (byte byte0 = 0; byte0 < choice; byte0++)
            cellFlags[byte0] = 0;

        if (choice == 1)
        {
            choice++;
            cellFlags[1] = difficulty2;
        }
        // Bit 0 of flags2 is cleared only when difficulty2 is 1 and isSinglePlayer() holds; in
        // every other case it is set.
        flags2 = (short)(difficulty2 != 1 || !isSinglePlayer() ? flags2 | 1 : flags2 & 0xfffffffe);
    }

    public static void releaseBoard()
    {
        cellFlags = null;
    }
    /**
     * Resets the move search: -1 in ammo and altScore lets the first candidate with a score of 0
     * or more replace them, and null bestWord means no move has been found yet.
     */
    
    public static void resetSearchState()
    {
        cursorRow3 = -1;
        cursorCol3 = -1;
        bestDir = -1;
        ammo = -1;
        bestWord = null;
        altRow = -1;
        altCol = -1;
        altDir = -1;
        altScore = -1;
        altWord = null;
        inputHeld = false;
    }
    /**
     * Loads the search weights for levels 1..3; any other value returns and leaves all of them as
     * they were. animStep2 and bonusTotal are the least number of scored candidates needed before
     * a word is placed on the first move and on later moves; fadeLevel2 is the percent chance of
     * taking the random choice.
     */
    
    public static void setDifficulty(int i)
    {
        if (i == 1)
        {
            cellWidth = 5;
            cellHeight = -1;
            animTimer = 7;
            fadeLevel2 = 19;
            combo = 17;
            bonusPerUnit = 0;
            bonusPerCell = 0;
            maxUnits = 3;
            bonusTotal = 9;
            i = 5;
        } else
        if (i == 2)
        {
            cellWidth = 5;
            cellHeight = 2;
            animTimer = 3;
            fadeLevel2 = 11;
            combo = 6;
            bonusPerUnit = 1;
            bonusPerCell = 0;
            maxUnits = 4;
            bonusTotal = 5;
            i = 3;
        } else
        if (i == 3)
        {
            cellWidth = 0;
            cellHeight = 7;
            // A negative flanking weight turns the penalty in evaluateBestMove into a reward at
            // level 3.
            animTimer = -2;
            fadeLevel2 = 2;
            combo = 0;
            bonusPerUnit = 1;
            bonusPerCell = 1;
            maxUnits = 5;
            bonusTotal = 3;
            i = 1;
        } else
        {
            return;
        }
        animStep2 = i;
    }
    /**
     * Skips candidates whose countFreeCells is above maxUnits and returns 0 for them; others are
     * counted in decodeDepth and scored as cellWidth*free + cellHeight*placement -
     * animTimer*flanking. Example at level 2: free 3, placement 6, flanking 2 give 15 + 12 - 6 =
     * 21.
     */
    
    public static int evaluateBestMove()
    {
        int i = 0;
        int j = countFreeCells();
        if (j > maxUnits)
            return 0;
        decodeDepth++;
        i += cellWidth * j;
        i += cellHeight * scoreDirectionPlacement();
        i -= animTimer * countFlankingCells();
        // Strictly greater keeps the first of equal scores; the word is copied out because
        // wordBuffer is reused for the next candidate.
        if (i > ammo)
        {
            ammo = i;
            cursorRow3 = edgeRowPos;
            cursorCol3 = edgeColPos;
            bestDir = direction;
            bestWord = new String(wordBuffer, 0, wordLength);
        }
        // The sign test and the kept value come from separate draws, so k can still be negative.
        // The largest key picks one candidate at random as the alternative.
        int k = random.nextInt() <= 0 ? -random.nextInt() : random.nextInt();
        if (k > altScore)
        {
            altScore = k;
            altRow = edgeRowPos;
            altCol = edgeColPos;
            altDir = direction;
            altWord = new String(wordBuffer, 0, wordLength);
        }
        return i;
    }
    /**
     * Places nothing unless enough candidates were scored: animStep2 when the centre cell (3,3) is
     * free, bonusTotal otherwise. Then, with a chance of fadeLevel2 out of 101 and an alternative
     * on hand, it swaps in the random candidate; at level 1 that is rolls 0..18.
     */
    
    public static void placeBestWord()
    {
        if ((board[3][3] & 0x1f) == 31 ? animStep2 > decodeDepth : bonusTotal > decodeDepth)
            bestWord = null;
        if (bestWord == null)
            return;
        int i = 0;
        i = (i + (random.nextInt() & 0x7fffffff) % 101) % 101;
        if (i < fadeLevel2 && altScore != -1)
        {
            cursorRow3 = altRow;
            cursorCol3 = altCol;
            bestWord = altWord;
            bestDir = altDir;
        }
        try
        {
            wordLength = bestWord.length();
            // On the first move a coin flip sets the direction, and swapping row and column turns
            // the word about the board's main diagonal so it still crosses the same cells on that
            // diagonal.
            if ((board[3][3] & 0x1f) == 31)
            {
                int j = 0;
                j = (j + (random.nextInt() & 0x7fffffff) % 2) % 2;
                if (j == 1 && bestDir != 0)
                {
                    bestDir = 0;
                    int k = cursorRow3;
                    cursorRow3 = cursorCol3;
                    cursorCol3 = k;
                } else
                if (j == 0 && bestDir != 1)
                {
                    bestDir = 1;
                    int l = cursorRow3;
                    cursorRow3 = cursorCol3;
                    cursorCol3 = l;
                }
                // Short words are moved so they cover the centre: length 3 starts at 2 (cells
                // 2..4), length 2 also starts at 2.
                if (wordLength <= 3)
                    if (bestDir == 0)
                        cursorRow3 = 3 - wordLength / 2;
                    else
                        cursorCol3 = 3 - wordLength / 2;
            }
            writeWordToBoard();
        }
        catch (Exception _ex)
        {
            return;
        }
    }
    /**
     * Walks bestWord from (cursorRow3, cursorCol3) in bestDir; occupied cells are stepped over and
     * keep their letter. A free cell keeps its high byte and gets owner << 6, the letter index and
     * bit 5; slot 1 with letter 4 gives low byte 64 + 4 + 32 = 100.
     */
    
    public static void writeWordToBoard()
    {
        int i = cursorRow3;
        int j = cursorCol3;
        for (int k = 0; k < bestWord.length(); k++)
        {
            if ((board[i][j] & 0x1f) == 31)
            {
                byte byte0 = indexOfLetter(bestWord.charAt(k));
                board[i][j] = (short)((board[i][j] & 0xff00) + (((activeIndex << 6) + byte0) - 0 + 32));
                // Marks the first of the six rack entries holding this letter as used; the break,
                // and the used entry no longer matching, make repeated letters use different
                // tiles.
                for (int l = 0; l < 6; l++)
                    if (byte0 == (byte)(attrTable[0][l] & 0xff))
                    {
                        attrTable[0][l] = (short)((attrTable[0][l] & 0xff00) | 0xff);
                        break;
                    }

            }
            if (bestDir == 0)
                i++;
            else
                j++;
        }

    }
    /**
     * Runs the checks in order and leaves a code in lastError: 5 when countLinkedCells fails, 1
     * for the direction, free-centre or connection checks, 2 when packWords fails, and 0 on
     * success. findStartCell must run before the later checks, since it sets cursorRow3 and
     * cursorCol3.
     */
    
    public static boolean tryPlaceWord()
    {
        lastError = 1;
        if (!countLinkedCells())
        {
            lastError = 5;
            return false;
        }
        if (!findLineDirection())
            return false;
        findStartCell();
        // A move that leaves the centre cell free is refused.
        if (((board[3][3] & 0x1f) == 31 ? 1 : 0) == 1)
            return false;
        if (!isConnectedToCenter())
            return false;
        if (!packWords())
        {
            lastError = 2;
            return false;
        } else
        {
            lastError = 0;
            return true;
        }
    }
    /**
     * For each newly placed letter in row-major order, walks back up (bestDir 0) or left along the
     * occupied run to its first letter. The last placed cell scanned decides the result: letters
     * at rows 2..4 of column 3 under a letter at row 1 give (1, 3).
     */
    
    public static void findStartCell()
    {
        if (bestDir == 0)
        {
            for (int i = 0; i < 7; i++)
            {
                for (int k = 0; k < 7; k++)
                    if ((board[i][k] & 0x20) >> 5 == 1 && ((board[i][k] & 0x1f) == 31 ? 1 : 0) != 1)
                    {
                        for (int i1 = i; i1 >= 0 && ((board[i1][k] & 0x1f) == 31 ? 1 : 0) != 1; i1--)
                            if (((board[i1][k] & 0x1f) == 31 ? 1 : 0) != 1)
                            {
                                cursorRow3 = i1;
                                cursorCol3 = k;
                            }

                    }

            }

        } else
        {
            for (int j = 0; j < 7; j++)
            {
                for (int l = 0; l < 7; l++)
                    if ((board[j][l] & 0x20) >> 5 == 1 && ((board[j][l] & 0x1f) == 31 ? 1 : 0) != 1)
                    {
                        for (int j1 = l; j1 >= 0 && ((board[j][j1] & 0x1f) == 31 ? 1 : 0) != 1; j1--)
                            if (((board[j][j1] & 0x1f) == 31 ? 1 : 0) != 1)
                            {
                                cursorRow3 = j;
                                cursorCol3 = j1;
                            }

                    }

            }

        }
    }

    /*
     * Holds validation checks for a 7×7 letter board, and the slide-in scene and animated panels drawn
     * on a 208-pixel square canvas, all sharing static state. findLineDirection sets colCount, and
     * isConnectedToCenter reads colCount to choose whether it walks a column or a row from (attrComp,
     * attrHeight). packWords reads runs of letters across the board and packs the decoded word ids
     * into packedWords. advancePhase sets flag bits in board cells and attrTable entries, and
     * hasUnfinishedCells and canMoveTo read those bits. loadScene primes the slide fields used by
     * advanceSlide and paintSlide, and setLevel2 picks the branch that updateMenu and paintMenu3
     * follow.
     */
    
    
    
    
    
    
    // Board-logic checks, the scene and menu drawing and update code, and the shared static state they use.
    // Checks that the selected cells lie in one gap-free row or column and records its direction.
    
    public static boolean findLineDirection() {
        // horizontal and vertical stay 0 until a second selected cell fixes the direction; prevI
        // and prevJ track the last selected cell seen.
        int horizontal = 0;
        int vertical = 0;
        int prevI = -1;
        int prevJ = -1;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                // Only occupied cells with the selection bit set take part; an empty cell that is
                // flagged as selected is ignored.
                if ((board[i][j] & 32) >> 5 != 1 || (board[i][j] & 31) == 31) continue;
                if (prevI == -1) {
                    prevI = i;
                    prevJ = j;
                    continue;
                }
                // The second selected cell decides the direction. Cells are scanned row by row, so
                // a later cell in the same row means horizontal, and otherwise it must share the
                // column. Cells between the two may hold unselected letters, but an empty cell
                // breaks the line. For example, (2,1) and (2,3) with a letter at (2,2) pass, and
                // with (2,2) empty they fail.
                if (horizontal == 0 && vertical == 0) {
                    if (prevI == i) {
                        horizontal = 1;
                        for (int k = prevJ + 1; k < j; ++k)
                            if ((board[i][k] & 31) == 31) return false;
                        prevJ = j;
                    } else {
                        if (prevJ != j) return false;
                        vertical = 1;
                        for (int k = prevI + 1; k < i; ++k)
                            if ((board[k][j] & 31) == 31) return false;
                        prevI = i;
                    }
                    continue;
                }
                // Once a row is fixed, any later selected cell must be in the same row with no
                // empty cell between it and the previous one; a selected cell in a later row
                // returns false.
                if (horizontal != 0) {
                    for (int k = prevJ + 1; k < j; ++k)
                        if ((board[i][k] & 31) == 31) return false;
                    prevJ = j;
                    if (prevI != i) return false;
                    continue;
                }
                if (vertical == 0) continue;
                for (int k = prevI + 1; k < i; ++k)
                    if ((board[k][j] & 31) == 31) return false;
                prevI = i;
                if (prevJ != j) return false;
            }
        }
        if (horizontal != 0 && vertical != 0) return false;
        // A single selected cell has no direction of its own, so it takes one from its occupied
        // neighbours: vertical if a letter sits above or below, else horizontal if one sits left
        // or right.
        if (horizontal == 0 && vertical == 0 && prevI != -1) {
            if (
                    (
                            prevI - 1 >= 0
                                    && (board[prevI - 1][prevJ] & 31) != 31
                    )
                            ||
                            (
                                    prevI + 1 < 7
                                            && (board[prevI + 1][prevJ] & 31) != 31
                            )
            ) vertical = 1;
            else if (
                    (
                            prevJ - 1 >= 0
                                    && (board[prevI][prevJ - 1] & 31) != 31
                    )
                            ||
                            (
                                    prevJ + 1 < 7
                                            && (board[prevI][prevJ + 1] & 31) != 31
                            )
            ) horizontal = 1;
        }
        // colCount is 0 for a column and 1 for a row. With no selection, or with one isolated
        // cell, the result is true and colCount keeps its previous value.
        if (vertical != 0) bestDir = 0;
        else if (horizontal == 0) return true;
        else bestDir = 1;

        return true;
    }
    /**
     * Scans every row, then every column, for a run of two or more letters that includes a
     * selected cell. For each such run it requires startDecode to leave wordIndex at 1, otherwise
     * it returns false, and it stores the id from decodeChar in the next packedWords slot. For
     * example, a row reading c,a,t,blank with a selected gives the run "cat" of length 3.
     */
    
    public static boolean packWords() {
        boolean blankSpace;
        boolean containsInput;
        for (int i = 0; i < 7; i++) {
            wordLength = 0;
            containsInput = false;
            for (int j = 0; j < 7; j++) {
                blankSpace = (board[i][j] & 31) == 31;
                if (!blankSpace) {
                    if ((board[i][j] & 32) >> 5 == 1) containsInput = true;
                    // The cast keeps the low 8 bits of the char, which for all 30 entries of
                    // letters equals the character code itself.
                    wordBuffer[wordLength] = (byte) letters[board[(byte) i][(byte) j] & 31];
                    wordLength++;
                }
                // A run ends at an empty cell or at the last column; a run that is too short, or
                // has no selected cell, is discarded so that the next run starts fresh.
                if (blankSpace || j == 6) {
                    if (wordLength > 1 && containsInput) {
                        startDecode(wordBuffer, wordLength);
                        if (decodeResult != 1) return false;
                        cursorFrame = decodeChar(wordBuffer, wordLength);
                        if (cursorFrame != -1) {
                            lastPlayedCard &= ~(31 << (5 * bitShift));
                            lastPlayedCard |= cursorFrame << (5 * bitShift);
                            ++bitShift;
                        }
                        // Only the first qualifying run in each row is decoded, after which the
                        // scan moves to the next row.
                        break;
                    } else {
                        wordLength = 0;
                        containsInput = false;
                    }
                }
            }
        }
        // Same scan as above but down each column, indexing board[j][i] so that i is the column.
        for (int i = 0; i < 7; i++) {
            wordLength = 0;
            containsInput = false;
            for (int j = 0; j < 7; j++) {
                blankSpace = (board[j][i] & 31) == 31;
                if (!blankSpace) {
                    if ((board[j][i] & 32) >> 5 == 1) containsInput = true;
                    wordBuffer[wordLength] = (byte) letters[board[j][i] & 31];
                    wordLength++;
                }
                if (blankSpace || j == 6) {
                    if (wordLength > 1 && containsInput) {
                        startDecode(wordBuffer, wordLength);
                        if (decodeResult != 1) return false;
                        cursorFrame = decodeChar(wordBuffer, wordLength);
                        if (cursorFrame != -1) {
                            lastPlayedCard &= ~(31 << (5 * bitShift));
                            lastPlayedCard |= cursorFrame << (5 * bitShift);
                            ++bitShift;
                        }
                        break;
                    } else {
                        wordLength = 0;
                        containsInput = false;
                    }
                }
            }
        }

        return true;
    }

    public static boolean countLinkedCells() {

        // Counts selected occupied cells into selectedCount. When the centre cell (3,3) is
        // selected, it alone is not enough, so more than one is needed; otherwise one is enough.
        // For example, a selection of only (3,3) returns false.
        lastRowCount = 0;
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                if ((board[i][j] & 32) >> 5 == 1 && (board[i][j] & 31) != 31)
                    ++lastRowCount;
        if ((board[3][3] & 32) >> 5 == 1) {
            if (lastRowCount > 1) return true;
        } else if (lastRowCount >= 1) return true;
        return false;
    }
    /**
     * Walks from (attrComp, attrHeight) to the board edge: down column attrHeight when colCount is
     * 0, along row attrComp when it is 1. Cells before the start are not checked.
     */
    
    public static boolean isConnectedToCenter() {
        if (bestDir == 0) {
            boolean free = false;
            boolean tooMuch = false;
            for (int i = cursorRow3; i < 7; i++) {
                // free becomes true once a selected letter touches an occupied, unselected
                // orthogonal neighbour, meaning the new letters join ones already on the board.
                if (
                        (board[i][cursorCol3] & 32) >> 5 == 1
                                && (board[i][cursorCol3] & 31) != 31
                                && (
                                (
                                        i - 1 >= 0
                                                && (board[i - 1][cursorCol3] & 32) >> 5 != 1
                                                && (board[i - 1][cursorCol3] & 31) != 31
                                )
                                        ||
                                        (
                                                cursorCol3 - 1 >= 0
                                                        && (board[i][cursorCol3 - 1] & 32) >> 5 != 1
                                                        && (board[i][cursorCol3 - 1] & 31) != 31
                                        )
                                        ||
                                        (
                                                i + 1 < 7
                                                        && (board[i + 1][cursorCol3] & 32) >> 5 != 1
                                                        && (board[i + 1][cursorCol3] & 31) != 31
                                        )
                                        ||
                                        (
                                                cursorCol3 + 1 < 7
                                                        && (board[i][cursorCol3 + 1] & 32) >> 5 != 1
                                                        && (board[i][cursorCol3 + 1] & 31) != 31
                                        )
                        )
                )
                    free = true;
                // After the first empty cell, any further selected letter means the selection has
                // a gap. For example, with rows 1 and 2 selected, row 3 empty and row 5 selected,
                // the result is false at row 5.
                if ((board[i][cursorCol3] & 31) == 31)
                    tooMuch = true;
                if (
                        (board[i][cursorCol3] & 32) >> 5 == 1
                                && (board[i][cursorCol3] & 31) != 31
                                && tooMuch
                )
                    return false;
            }
            // A selection covering the centre cell needs no contact with existing letters; any
            // other selection must touch at least one.
            if ((board[3][3] & 32) >> 5 == 1)
                return true;
            if (!free)
                return false;
        } else {
            // Row version of the column walk above, with the roles of i and attrHeight swapped.
            boolean free = false;
            boolean tooMuch = false;
            for (int i = cursorCol3; i < 7; i++) {
                if (
                        (board[cursorRow3][i] & 31) != 31
                                && (board[cursorRow3][i] & 32) >> 5 == 1
                                && (
                                (
                                        cursorRow3 - 1 >= 0
                                                && (board[cursorRow3 - 1][i] & 32) >> 5 != 1
                                                && (board[cursorRow3 - 1][i] & 31) != 31
                                )
                                        ||
                                        (
                                                i - 1 >= 0
                                                        && (board[cursorRow3][i - 1] & 32) >> 5 != 1
                                                        && (board[cursorRow3][i - 1] & 31) != 31
                                        )
                                        ||
                                        (
                                                cursorRow3 + 1 < 7
                                                        && (board[cursorRow3 + 1][i] & 32) >> 5 != 1
                                                        && (board[cursorRow3 + 1][i] & 31) != 31
                                        )
                                        ||
                                        (
                                                i + 1 < 7
                                                        && (board[cursorRow3][i + 1] & 32) >> 5 != 1
                                                        && (board[cursorRow3][i + 1] & 31) != 31
                                        )
                        )
                )
                    free = true;
                if ((board[cursorRow3][i] & 31) == 31)
                    tooMuch = true;
                if (
                        (board[cursorRow3][i] & 32) >> 5 == 1
                                && (board[cursorRow3][i] & 31) != 31
                                && tooMuch
                )
                    return false;
            }
            if ((board[3][3] & 32) >> 5 == 1)
                return true;
            if (!free)
                return false;
        }
        return true;
    }
    /**
     * Sets up a slide for one of two modes. When fontIndex is 9, only the overlay is animated,
     * starting at (104, 5). Otherwise a 207-pixel offscreen copy of the screen and board is
     * rendered, and the slide starts at the bottom-right corner (208, 208). In both modes
     * slideTime is set to -1, so the first advanceSlide call only starts the clock.
     */
    
    public static void loadScene() {
        if (currentState == 9) {

            resetAudio();
            slideX = 104;
            slideY = 5;
            try {
                // The overlay is loaded once and then reused; a failed load is ignored here, and
                // paintSlide draws nothing while overlayImage is null.
                if (overlayImage == null)
                    overlayImage = Image.createImage("/g");
            } catch (Exception e) {
            }
            slideTime = -1L;
            sliding = true;
            return;
        }
        // The offscreen image is drawn through paintScreen, drawBoard and paintBoard in that
        // order, so later layers paint over earlier ones.
        sceneImage = Image.createImage(207, 207);
        Graphics ggg = sceneImage.getGraphics();

        setSubScreen(7);

        animate();

        paintScreen(ggg);
        drawBoard(ggg);
        paintBoard(ggg);

        animate();
        try {
            if (overlayImage == null)
                overlayImage = Image.createImage("/g");
        } catch (Exception e) {

            clearScene();
            updateState();
            return;
        }

        animate();
        slideX = 208;
        slideY = 208;
        slideTime = -1L;
        sliding = true;
    }
    /**
     * Moves the slide by elapsed milliseconds. The first call after loadScene only switches
     * slideTime from -1 to 0, so the time passed before the slide started is not counted.
     */
    
    public static final void advanceSlide(long elapsed) {
        if (!sliding) return;
        if (slideTime == -1L) {
            slideTime = 0L;
            return;
        }
        slideTime += elapsed;
        if (currentState == 9) {
            // The panel grows 208 pixels per 500 ms: after 250 ms slideY is 104. It stops at 198,
            // where clearScene ends sliding.
            slideY = (int) slideTime * 208 / 500;
            if (slideY >= 198) {
                clearScene();
                slideY = 198;
            }
        } else {
            // slideX moves from 208 to 0 over 1000 ms and keeps going negative, and slideY follows
            // the same value. For example, at 500 ms both are 104. The slide ends, calling
            // updateState and then clearScene, once the overlay's half-width has passed the left
            // edge.
            slideX = (int) (208L - slideTime * 208L / 1000L);
            slideY = 208 * slideX / 208;
            if (slideX < -overlayImage.getWidth() / 2
                    && slideY <= 0) {

                updateState();
                clearScene();
            }
        }
    }
    /**
     * Draws the current slide frame; anchor 20 is TOP|LEFT and anchor 40 is BOTTOM|RIGHT.
     */
    
    public static final void paintSlide(Graphics g) {
        g.setClip(0, 0, 208, 208);
        if (overlayImage == null) return;
        if (currentState == 9) {
            // A frame grows down from (5,5) to slideY. The clip shows only the left half of the
            // overlay, and its height is cut so it never runs past the bottom edge at 208.
            drawFrame(g, 5, 5, 198, slideY);
            if (slideY - 9 < 208 - overlayImage.getHeight())
                g.setClip(
                        slideX - overlayImage.getWidth() / 4,
                        slideY - 9,
                        overlayImage.getWidth() / 2,
                        overlayImage.getHeight()
                );
            else
                g.setClip(
                        slideX - overlayImage.getWidth() / 4,
                        slideY - 9,
                        overlayImage.getWidth() / 2,
                        208 - slideY - -9
                );
            g.drawImage(
                    overlayImage,
                    slideX - overlayImage.getWidth() / 4,
                    slideY - 9,
                    20);
        } else {
            // The scene image is shown only from (slideX, slideY) to the bottom-right corner, so
            // it is revealed as the point moves toward the top-left, and shown whole once either
            // coordinate goes negative.
            if (slideX < 0 || slideY < 0) {
                g.setClip(
                        0,
                        0,
                        208,
                        208
                );
            } else {
                g.setClip(
                        slideX,
                        slideY,
                        208 - slideX,
                        208 - slideY
                );
            }
            g.drawImage(
                    sceneImage,
                    0,
                    0,
                    20);

            // The overlay's bottom-right corner sits at (slideX+5, slideY+13); nothing is drawn
            // while that corner is still off screen.
            if (slideX - -5 >= 208) return;
            if (slideY - -13 >= 208) return;
            // The clip covers the right half of the overlay, the half that ends at its
            // bottom-right anchor.
            g.setClip(
                    slideX - overlayImage.getWidth() / 2 - -5,
                    slideY - overlayImage.getHeight() - -13,
                    overlayImage.getWidth() / 2,
                    overlayImage.getHeight()
            );
            g.drawImage(
                    overlayImage,
                    slideX - -5,
                    slideY - -13,
                    40);
        }
    }
    /**
     * Dropping sceneImage releases the offscreen copy; setting sliding to false makes advanceSlide
     * a no-op until the next loadScene.
     */
    
    public static final void clearScene() {
        sceneImage = null;
        sliding = false;
    }
    /**
     * nextLevel chooses the branch that updateMenu and paintMenu3 follow. The resting position
     * used here is the frame top plus two text rows plus 2. For example, with animOffset 40 and
     * rowHeight 15, the frame is 40+30+7 = 77 high, its top is 131>>1 = 65, and the rest position
     * is 97.
     */
    
    public static void setLevel2(int i) {
        nextLevel = (byte) i;
        switch (nextLevel) {
            case 0:
                loadAnimation("/j", 9, 100L, 0);
                animY = (208 - bonusY) >> 1;
                // Cases 0 and 2 start the animation above the screen at -animOffset so that
                // updateMenu can move it down; case 2 leaves animY unchanged.
                animTargetY = -animOffset;
                animWidth = 5;
                animHeight = 8;
                toggleAnimReversed();
                playSound("a1.mid");
                break;
            case 1:
                loadAnimation("/k", 4, 100L, 1);
                animY = (208 - bonusY) >> 1;
                animTargetY = 2 * rowHeight + 2 + ((208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1);
                enterPlayingPhase();
                animWidth = 0;
                animHeight = 3;
                toggleAnimReversed();
                playSound("a2.mid");
                break;
            case 2:
                loadAnimation("/i", 9, 100L, 0);
                animTargetY = -animOffset;
                animWidth = 5;
                animHeight = 8;
                toggleAnimReversed();
                playEffect("a9.mid");
                break;
            case 3:
                loadAnimation("/n", 5, 140L, 2);
                animY = (208 - bonusY) >> 1;
                // Case 3 centres the animation vertically and enters the playing phase at once,
                // with no movement step.
                animTargetY = (208 - animOffset) >> 1;
                enterPlayingPhase();
                animWidth = 0;
                animHeight = 4;
                animReversed = false;
                break;
            default:
                break;
        }
    }
    /**
     * Moves the animation by half its height on each call, whatever the elapsed time, then passes
     * elapsed to updateAnimation2.
     */
    
    public static void updateMenu(long elapsed) {
        if (animImage == null) return;
        switch (nextLevel) {
            case 0:
                // The limit works out to frame top plus animOffset. With the numbers above the
                // limit is 105 and the step is 20, so y goes -40, -20, 0, ..., 80, 100 and then
                // snaps to the rest position 97.
                if (animTargetY + animOffset / 2 < ((208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1) + (animOffset + 2 * rowHeight + 2 + 5) - 2 * rowHeight - 5 - 2) {
                    animTargetY += animOffset / 2;
                    if (animTargetY + animOffset / 2 >= ((208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1) + (animOffset + 2 * rowHeight + 2 + 5) - 2 * rowHeight - 5 - 2) {
                        animTargetY = 2 * rowHeight + 2 + ((208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1);
                        enterPlayingPhase();
                    }
                }
                break;
            case 2:
                // Case 2 drops until the bottom edge reaches 208, snaps exactly there, then enters
                // the playing phase and starts the music.
                if (animTargetY + animOffset < 208) {
                    animTargetY += animOffset / 2;
                    if (animTargetY + animOffset >= 208) {
                        animTargetY = 208 - animOffset;
                        enterPlayingPhase();
                        startMusic();
                    }

                }
                break;
            default:
                break;
        }
        updateAnimation2(elapsed);
    }
    /**
     * Cases 0 and 1 draw a centred frame at least 173 pixels wide and, unless animPhase is 2, the
     * text for level inside it; the animation is always drawn last, on top.
     */
    
    public static final void paintMenu3(Graphics g) {
        if (animImage == null) return;
        int frameY;
        switch (nextLevel) {
            case 0:
            case 1:
                frameY = (208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1;
                drawFrame(g, (208 - Math.max(173, bonusY + 2 + 2)) >> 1, frameY, Math.max(173, bonusY + 2 + 2), (animOffset + 2 * rowHeight + 2 + 5));
                if (animPhase != 2) {
                    if (selection < 0) return;
                    // plus is how far hudIcon1 is wider than the left margin, and the text area
                    // shrinks by that on both sides. For example, width 173 gives a margin of 17;
                    // an icon 25 wide gives plus 8 and a text width of 173-4-16 = 153.
                    int plus = hudIcon1.getWidth() - ((208 - Math.max(173, bonusY + 2 + 2)) >> 1);
                    if (plus < 0) plus = 0;
                    int lines = countLines(selection, Math.max(173, bonusY + 2 + 2) - 2 - 2 - 2 * plus);

                    // The frame holds two rows of text; a single line is pushed down half a row to
                    // centre it, and two or more lines start at the top. rowHeight must not be
                    // zero here.
                    int additionalOffset = (lines > (2 * rowHeight / rowHeight))
                            ? 0 : ((2 * rowHeight / rowHeight) - lines) * rowHeight / 2;

                    drawPageLines(g, selection,
                            ((208 - Math.max(173, bonusY + 2 + 2)) >> 1) + 2 + plus,
                            frameY + 2 + additionalOffset,
                            Math.max(173, bonusY + 2 + 2) - 2 - 2 - 2 * plus,
                            2 * rowHeight,
                            0,
                            3
                    );
                }
                break;
            default:
                break;
        }
        // The arrow appears only in phase 2 and never for levels 1 and 3.
        if (animPhase == 2 && (nextLevel != 1)
                && (nextLevel != 3)
        )
            drawArrow(g, animOffset, 4 * bonusY / 5, animY, animTargetY, 2);
        drawAnimation(g);
    }
    /**
     * Moves decodeState to its next state and resets stageComp for the timed stages. Bit 0x0400
     * flags a board cell for hasUnfinishedCells, and bit 0x4000 makes canMoveTo refuse it. Values
     * not listed leave all state unchanged.
     */
    
    public static void advancePhase() {
        switch (nextState) {
            case 3:
                animTicks2 = 0L;
                bannerY = 2;
                // State 3 flags every occupied cell with both bits, then moves to state 4.
                for (int i = 0; i < board.length; i++)
                    for (int j = 0; j < board[i].length; j++) {
                        if ((board[i][j] & 31) != 31) {
                            board[i][j] |= 0x4000;
                            board[i][j] |= 0x0400;
                        }
                    }
                nextState = 4;
                break;
            case 6:
                nextState = 22;
                bannerX = 0;
                animTicks2 = 0L;
                bannerY = 6;
                revealTiles(wordLength);
                break;
            case 7:
                animTicks2 = 0L;
                bannerY = 1;
                // State 7 flags only the cell at (attrComp, attrHeight), then moves to state 2.
                board[cursorRow3][cursorCol3] |= 0x4000;
                board[cursorRow3][cursorCol3] |= 0x0400;
                revealTiles(wordLength);
                nextState = 2;
                break;
            case 9:
                animTicks2 = 0L;
                bannerY = 2;
                for (byte i = 0; i < board.length; i++)
                    for (byte j = 0; j < board[i].length; j++) {
                        if ((board[i][j] & 31) != 31) {
                            // Unlike state 3, only cells that pass isCompatible get the 0x4000
                            // bit; every occupied cell still gets 0x0400.
                            if (isCompatible(i, j)) {
                                board[i][j] |= 0x4000;
                            }
                            board[i][j] |= 0x0400;
                            board[i][j] |= 0x0400;
                        }
                    }
                nextState = 4;
                break;
            case 11:
                resetAnimation();
                nextState = 12;
                break;
            case 24:
                animTicks2 = 0L;
                bannerY = 5;
                for (int i = 0; i < 6; i++) {
                    // Only the first six entries of attrTable row 0 whose low byte is 0xff are
                    // flagged, with bit 0x0100 marking them for hasUnfinishedCells.
                    if ((byte) (attrTable[0][i] & 0xff) == -1) {
                        attrTable[0][i] |= 0x0200;
                        attrTable[0][i] |= 0x0100;
                    }
                }
                nextState = 23;
                break;
            default:
                break;
        }
    }
    /**
     * Returns true while any flagged item still has a 3-bit progress field other than 4. For
     * example, a cell holding 0x0400|0x2000 has field 4 and is finished, while 0x0400|0x1800 has
     * field 3 and is not. In stage 5 the field is bits 10 to 12 of attrTable row 0; otherwise it
     * is bits 11 to 13 of each board cell.
     */
    
    public static boolean hasUnfinishedCells() {
        if (bannerY == 5) {
            for (int i = 0; i < 6; i++) {
                if (
                        (attrTable[0][i] & 0x0100) >> 8 == 1
                                && (attrTable[0][i] & 0x1C00) >> 10 != 4
                ) return true;
            }
        } else {
            for (int i = 0; i < board.length; i++)
                for (int j = 0; j < board[i].length; j++) {
                    if (
                            (board[i][j] & 0x0400) >> 10 == 1
                                    && (board[i][j] & 0x3800) >> 11 != 4
                    ) return true;
                }
        }
        return false;
    }
    /**
     * The bounds check comes first, so callers may probe neighbours such as (i-1, j) at the edge
     * without indexing outside the board.
     */
    
    public static boolean canMoveTo(int i, int j) {
        if (
                (i < 0 || i >= 7) ||
                        (j < 0 || j >= 7)
        ) return false;

        if ((board[i][j] & 31) == 31) return false;

        // A cell qualifies only if it holds a letter, is flagged with 0x0400 and lacks the 0x4000
        // bit.
        if ((board[i][j] & 0x0400) >> 10 != 1) return false;

        if ((board[i][j] & 0x4000) >> 14 == 1) return false;
        return true;
    }

    /*
     * Keeps the state of a 7x7 tile puzzle in static fields and paints it with a Graphics context.
     * Board cells and a row of seven bottom slots each pack a value, a colour set, flags and a growth
     * stage into the bits of a short, and the paint methods decode those bits on every frame.
     * initGame() loads the 24-entry tile colour table from colorPalette at paletteIndex and, unless
     * initialized is set, allocates and empties board and attrTable. growTile() and revealTiles()
     * change flag and stage bits. paintBoard() draws the frame, highlights, grid, bottom slots and
     * cells in that order, so each later layer covers the earlier ones.
     */
    
    
    
    
    
    /**
     * All fields and methods are static, so every instance shares one game state, and that state
     * persists until initGame() rebuilds it.
     */
    /**
     * Advances a 3-bit growth stage by one step, capped at 4, and only while both of its flags are
     * set and animTicks2 exceeds 60. With bannerY 5 it works on bottom slot attrTable[0][x] and
     * ignores y; in every other mode it works on board[x][y]. A stage of 4 is drawn as a plain
     * tile again by paintTiles() and paintCells().
     */
    
    public static void growTile(int x, int y) {
        if (bannerY == 5) {
            if (((attrTable[0][x] & 0x0100) >> 8) == 1) {
                if (((attrTable[0][x] & 0x0200) >> 9) == 1) {
                    if (animTicks2 > 60L) {
                        if ((((attrTable[0][x] & 0x1c00) >> 10)) < 4) {
                            // Clears the stage bits and adds stage + 1 in their place; for example
                            // 0x0907 (stage 2) becomes 0x0D07 (stage 3), and value and flags are
                            // kept.
                            attrTable[0][x] = (short) (
                                (attrTable[0][x] & ~0x1c00) +
                                ((((attrTable[0][x] & 0x1c00) >> 10) + 1) << 10)
                            );
                        }
                    }
                }
            }
        } else {
            if (((board[x][y] & 0x0400) >> 10) == 1) {
                if (((board[x][y] & 0x4000) >> 14) == 1) {
                    if (animTicks2 > 60L) {
                        if ((((board[x][y] & 0x3800) >> 11)) < 4) {
                            // Same step on bits 11-13; for example 0x5405 (stage 2, both flags)
                            // becomes 0x5C05 (stage 3).
                            board[x][y] = (short) (
                                (board[x][y] & ~0x3800) +
                                ((((board[x][y] & 0x3800) >> 11) + 1) << 11)
                            );
                        }
                        // At stage 2 the effect spreads to the four neighbours.
                        if (((board[x][y] & 0x3800) >> 11) == 2) {
                            // The test follows the increment, so neighbours are marked only on the
                            // call that moves the stage from 1 to 2. Only the neighbours that
                            // canMoveTo accepts get bits 14 and 10, and each such neighbour then
                            // grows on later calls from whatever stage it already holds.
                            if (canMoveTo(x - 1, y)) {
                                board[x - 1][y] |= 0x4000;
                                board[x - 1][y] |= 0x0400;
                            }
                            if (canMoveTo(x + 1, y)) {
                                board[x + 1][y] |= 0x4000;
                                board[x + 1][y] |= 0x0400;
                            }
                            if (canMoveTo(x, y - 1)) {
                                board[x][y - 1] |= 0x4000;
                                board[x][y - 1] |= 0x0400;
                            }
                            if (canMoveTo(x, y + 1)) {
                                board[x][y + 1] |= 0x4000;
                                board[x][y + 1] |= 0x0400;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Sets bit 10 on a group of cells. With bannerY 6 it marks every cell whose bit 5 is set,
     * scanning indices 0-6 on both axes. In all other modes it marks b cells from (cursorRow3,
     * cursorCol3), and each marked cell that has bit 5 also marks outward at right angles to the
     * run until an empty cell stops it. Callers must keep the start plus b within 7, because the
     * run indexes board directly.
     */
    
    public static void revealTiles(int b) {
        int x, y;

        if (bannerY == 6) {
            for (y = 0; y < 7; y++) {
                for (x = 0; x < 7; x++) {
                    if (((board[x][y] & 0x0020) >> 5) == 1) {
                        board[x][y] |= 0x0400;
                    }
                }
            }
        } else {
            // Example: bestDir 0, cursorRow3 2, cursorCol3 3 and b 3 mark board[2][3], board[3][3]
            // and board[4][3]; if board[3][3] has bit 5 and board[3][1] is empty, the left scan
            // marks board[3][2] and stops there.
            if (bestDir == 0) {
                for (y = cursorRow3; y < (cursorRow3 + b); y++) {
                    board[y][cursorCol3] |= 0x0400;

                    if (((board[y][cursorCol3] & 0x0020) >> 5) == 1) {
                        for (x = cursorCol3 - 1; x >= 0; x--) {
                            // The empty cell (value 31) that stops the scan is not marked, and
                            // nothing beyond it is marked either.
                            if ((board[y][x] & 0x001f) == 0x1f) {
                                break;
                            } else {
                                board[y][x] |= 0x0400;
                            }
                        }
                        for (x = cursorCol3 + 1; x < 7; x++) {
                            if ((board[y][x] & 0x001f) == 0x1f) {
                                break;
                            } else {
                                board[y][x] |= 0x0400;
                            }
                        }
                    }
                }
            } else {
                for (x = cursorCol3; x < (cursorCol3 + b); x++) {
                    board[cursorRow3][x] |= 0x0400;

                    if (((board[cursorRow3][x] & 0x0020) >> 5) == 1) {
                        for (y = cursorRow3 - 1; y >= 0; y--) {
                            if ((board[y][x] & 0x001f) == 0x1f) {
                                break;
                            } else {
                                board[y][x] |= 0x0400;
                            }
                        }
                        for (y = cursorRow3 + 1; y < 7; y++) {
                            if ((board[y][x] & 0x001f) == 0x1f) {
                                break;
                            } else {
                                board[y][x] |= 0x0400;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Draws one of three fixed shapes for kind 1-3 in colour set bg, using channelVolumes[bg*4] to
     * channelVolumes[bg*4+3]; any other kind draws nothing. The shapes reach up to 3 px above y
     * and 1 px below y+16, so they overdraw the edge rows of neighbouring cells. For example, bg 4
     * uses entries 16-19.
     */
    
    public static void drawSpecialTile(Graphics graphics, int kind, int bg, int x, int y) {
        final int CELL = 16;
        int colBase      = bg * 4;
        // Uses the same offsets as drawTile(): +0 fill, +1 top and left edge, +2 bottom and right
        // edge, +3 corner.
        int colHighlight = colBase + 3;
        int colShadow    = colBase + 1;
        int colMain      = colBase;
        int colDark      = colBase + 2;
        // setColor(0) selects black.
        int colEdge      = 0;

        switch (kind) {
            // A wide column: a highlight fill from x+6 to x+13 over rows y-1 to y+14, a shadow
            // strip from x+3 to x+6, then dark and black lines for the base.
            case 1:
                graphics.setColor(channelVolumes[colHighlight]);
                for (int py = y - 1; py < y - 1 + CELL; py++)
                    graphics.drawLine(x + CELL / 2 - 2, py, x + CELL / 2 - 2 + 5 + 2, py);
                graphics.drawLine(x + CELL / 2 - 1, y - 2, x + CELL / 2 + 5, y);

                graphics.setColor(channelVolumes[colShadow]);
                for (int py = y - 1; py < y - 1 + CELL - 1; py++)
                    graphics.drawLine(x + CELL / 2 - 3 - 2, py, x + CELL / 2 - 3 - 2 + 3, py);
                graphics.drawLine(x + CELL / 2 - 2, y - 3, x + CELL / 2 - 3 - 1, y - 1);

                graphics.setColor(channelVolumes[colMain]);
                graphics.drawLine(x + CELL / 2 - 2, y - 2, x + CELL / 2 - 2, y + CELL - 3);

                graphics.setColor(channelVolumes[colShadow]);
                graphics.drawLine(x + CELL / 2 - 2, y - 3, x + CELL / 2 + 5 - 1, y - 1);

                graphics.setColor(channelVolumes[colDark]);
                graphics.drawLine(x + CELL / 2 + 5, y, x + CELL / 2 + 5, y + CELL);
                graphics.drawLine(x + CELL / 2 - 1, y + CELL - 2, x + CELL / 2 + 5 - 1, y + CELL - 1);
                graphics.drawLine(x + CELL / 2 - 3, y + CELL - 1, x + CELL / 2 + 5 - 1, y + CELL + 1);

                graphics.setColor(colEdge);
                graphics.drawLine(x + CELL / 2 - 3, y + CELL - 2, x + CELL / 2 + 5 - 1, y + CELL);
                graphics.drawLine(x + CELL / 2 - 4, y + CELL - 2, x + CELL / 2 - 3, y + CELL - 2);
                break;

            // A thin column: a highlight fill from x+8 to x+10, shadow on the left, dark on the
            // right, and a black base 2 rows deep.
            case 2:
                graphics.setColor(channelVolumes[colHighlight]);
                for (int py = y - 1; py < y - 1 + CELL; py++)
                    graphics.drawLine(x + CELL / 2, py, x + CELL / 2 + 2, py);
                graphics.setColor(channelVolumes[colShadow]);
                graphics.drawLine(x + CELL / 2, y - 2,      x + CELL / 2 + 1, y - 2);
                graphics.drawLine(x + CELL / 2 - 1, y - 1, x + CELL / 2 - 1, y + CELL);
                graphics.setColor(channelVolumes[colDark]);
                graphics.drawLine(x + CELL / 2 + 2, y - 1, x + CELL / 2 + 2, y + CELL);
                graphics.drawLine(x + CELL / 2 - 1, y + CELL - 3, x + CELL / 2 + 2, y + CELL - 1);
                graphics.setColor(colEdge);
                for (int py = y + CELL - 1; py < y + CELL - 1 + 2; py++)
                    graphics.drawLine(x + CELL / 2 - 1, py, x + CELL / 2 - 1 + 4, py);
                graphics.drawLine(x + CELL / 2 - 1, y + CELL - 2, x + CELL / 2 + 2, y + CELL);
                graphics.setColor(channelVolumes[colDark]);
                graphics.drawLine(x + CELL / 2 - 1, y + CELL, x + CELL / 2 + 1, y + CELL + 1);
                break;

            // A main fill from x+4 to x+10, with a taller highlight strip from x+9 to x+13 (rows
            // y-2 to y+14) on top of it.
            case 3:
                graphics.setColor(channelVolumes[colMain]);
                for (int py = y - 1; py < y - 1 + CELL; py++)
                    graphics.drawLine(x + CELL / 2 - 5 + 1, py, x + CELL / 2 - 5 + 1 + 5 + 1, py);

                graphics.setColor(channelVolumes[colHighlight]);
                for (int py = y - 2; py < y - 2 + CELL + 1; py++)
                    graphics.drawLine(x + CELL / 2 + 1, py, x + CELL / 2 + 1 + 3 + 1, py);

                graphics.setColor(channelVolumes[colShadow]);
                graphics.drawLine(x + CELL / 2 - 5, y, x + CELL / 2 + 1, y - 3);

                graphics.drawLine(x + CELL / 2 - 5, y, x + CELL / 2 - 5, y + CELL - 1);
                graphics.setColor(channelVolumes[colDark]);
                graphics.drawLine(x + CELL / 2 - 5 + 1, y + CELL - 1, x + CELL / 2 + 2, y + CELL - 3);

                graphics.setColor(channelVolumes[colDark]);
                graphics.drawLine(x + CELL / 2 + 2, y - 3, x + CELL / 2 + 3 + 2, y - 1);
                graphics.drawLine(x + CELL / 2 + 3 + 2, y, x + CELL / 2 + 3 + 2, y + CELL - 2);

                graphics.drawLine(x + CELL / 2 - 5 + 1, y + CELL + 1, x + CELL / 2 + 3, y + CELL - 1);
                graphics.setColor(channelVolumes[colDark]);
                graphics.drawLine(x + CELL / 2 + 1, y + CELL - 2, x + CELL / 2 + 3 + 2, y + CELL - 2);

                graphics.drawLine(x + CELL / 2 + 1, y + CELL - 2, x + CELL / 2 + 1, y - 2);
                graphics.setColor(colEdge);
                graphics.drawLine(x + CELL / 2 - 5 + 1, y + CELL, x + CELL / 2 + 2, y + CELL - 2);
                break;

            default:
                break;
        }
    }
    /**
     * The colour table is rebuilt on every call, so setting paletteIndex and calling this again
     * recolours tiles even while initialized keeps the board.
     */
    
    public static void initGame() {
        // Copies the tile colours of the selected palette column.
        channelVolumes[0] = colorSchemes[31][paletteIndex];
        channelVolumes[1] = colorSchemes[32][paletteIndex];
        channelVolumes[2] = colorSchemes[33][paletteIndex];
        channelVolumes[3] = colorSchemes[34][paletteIndex];
        channelVolumes[4] = colorSchemes[35][paletteIndex];
        channelVolumes[5] = colorSchemes[36][paletteIndex];
        channelVolumes[6] = colorSchemes[37][paletteIndex];
        channelVolumes[7] = colorSchemes[38][paletteIndex];
        channelVolumes[8] = colorSchemes[39][paletteIndex];
        channelVolumes[9] = colorSchemes[40][paletteIndex];
        channelVolumes[10] = colorSchemes[41][paletteIndex];
        channelVolumes[11] = colorSchemes[42][paletteIndex];
        channelVolumes[12] = colorSchemes[43][paletteIndex];
        channelVolumes[13] = colorSchemes[44][paletteIndex];
        channelVolumes[14] = colorSchemes[45][paletteIndex];
        channelVolumes[15] = colorSchemes[46][paletteIndex];
        // Entries 16-19 form colour set 4, which draws bottom slots and bit-5 cells. Rows 29 and
        // 30 are read in swapped order, so the dark edge (entry 18) comes from row 30 and the
        // corner (entry 19) comes from row 29.
        channelVolumes[16] = colorSchemes[27][paletteIndex];
        channelVolumes[17] = colorSchemes[28][paletteIndex];
        channelVolumes[18] = colorSchemes[30][paletteIndex];
        channelVolumes[19] = colorSchemes[29][paletteIndex];
        // Fixed grey set.
        channelVolumes[20] = 0x858585;
        channelVolumes[21] = 0xE6E6E6;
        channelVolumes[22] = 0x3A3A3A;
        channelVolumes[23] = 0x6B6B6B;
        // With initialized set, board and attrTable keep their contents, and if they were never
        // allocated they stay null.
        if (initialized) {
            return;
        }
        // Rebuilds the 7x7 board and the 2x7 attribute table.
        clearTiles();
        // clearTiles() has just nulled the old arrays, so the rows are always new and start at
        // zero before fillTiles().
        board = new short[7][];
        for (int i = 0; i < board.length; i++) {
            board[i] = new short[7];
        }
        // Fills every cell with the empty sentinel (255).
        fillTiles();
        // The new table is all zeros, so resetTileInfo() leaves every slot at exactly 0x00FF.
        attrTable = new short[2][7];
        resetTileInfo();
    }
    /** Drops the board and attribute tables. */
    
    public static void clearTiles() {
        // The null checks let this run before the first allocation.
        if (board != null) {
            for (int i = 0; i < board.length; i++) {
                board[i] = null;
            }
        }
        board = (short[][]) null;
        if (attrTable != null) {
            attrTable[0] = null;
            attrTable[1] = null;
        }
        attrTable = (short[][]) null;
    }
    /** Sets every board cell to the empty sentinel (255). */
    
    public static final void fillTiles() {
        // Requires board to be allocated. 255 puts 31 in the value bits, which marks a cell as
        // empty, but it also sets bit 5 and colour bits 6-7, so with bannerY 6 revealTiles() also
        // sets bit 10 on empty cells.
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
                board[i][j] = 255;
            }
        }
    }
    /**
     * Resets every slot of the attribute table: value to the sentinel,
     * flags 0x100 and 0x200 cleared, stage bits zeroed.
     */
    
    public static final void resetTileInfo() {
        // Example: 0x0B07 (stage 2, both flags, value 7) becomes 0x0BFF, then 0x09FF, then 0x08FF,
        // and finally 0x00FF. Bits 13-15 of a slot survive the reset.
        for (int i = 0; i < attrTable[0].length; i++) {
            attrTable[0][i] = (short) ((attrTable[0][i] & 0xFF00) | 0x00FF);
            attrTable[1][i] = 255;
            attrTable[0][i] &= ~0x0200;
            attrTable[0][i] &= ~0x0100;
            attrTable[0][i] = (short) ((attrTable[0][i] & ~0x1c00) + 0);
        }
    }
    /**
     * Discards the image loaded by loadImage().
     */
    
    public static void releaseImage() {
        background2 = null;
    }
    /**
     * Loads the image resource "/f". Silent on failure.
     */
    
    public static void loadImage() {
        // A missing or undecodable resource leaves background2 unchanged, so readers must check it
        // for null.
        try {
            background2 = Image.createImage("/f");
        } catch (Exception e) {
            // ignored
        }
    }
    /**
     * Paints the play field: frame, highlights, grid, bottom row and cells.
     */
    
    public static void paintBoard(Graphics graphics) {
        // The frame, highlights, cursor and grid are left out only on blinkOn frames while paused
        // with cardIds[0] 0x77.
        if (!paused || !blinkOn || cardIds[0] != 0x77) {
            // Fills x 49-160 and y 25-135 with row 12, then adds the bevels: row 14 on the outer
            // left and top, row 15 just inside them, row 17 on the outer right and bottom, and row
            // 16 just inside those. Each later strip overdraws the corners of the strips before
            // it.
            graphics.setColor(colorSchemes[12][paletteIndex]);
            for (int _j = 25; _j < 25 + 111; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 111, _j);
            }
            graphics.setColor(colorSchemes[14][paletteIndex]);
            for (int _j = 25; _j < 25 + 112; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 4, _j);
            }
            for (int _j = 25; _j < 25 + 4; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 112, _j);
            }
            graphics.setColor(colorSchemes[15][paletteIndex]);
            for (int _j = 25 + 4; _j < 25 + 112; _j++) {
                graphics.drawLine(25 + 24 + 4, _j, 25 + 24 + 7, _j);
            }
            for (int _j = 25 + 4; _j < 25 + 8; _j++) {
                graphics.drawLine(25 + 24 + 4, _j, 25 + 24 + 112, _j);
            }
            graphics.setColor(colorSchemes[17][paletteIndex]);
            for (int _j = 25; _j < 25 + 112; _j++) {
                graphics.drawLine(25 + 24 + 108, _j, 25 + 24 + 111, _j);
            }
            for (int _j = 25 + 108; _j < 25 + 111; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 112, _j);
            }
            graphics.setColor(colorSchemes[16][paletteIndex]);
            for (int _j = 25; _j < 25 + 108; _j++) {
                graphics.drawLine(25 + 24 + 104, _j, 25 + 24 + 108, _j);
            }
            for (int _j = 25 + 104; _j < 25 + 108; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 108, _j);
            }
            // The highlights go over the frame fill, and the grid lines are drawn last so they
            // stay visible over the highlights.
            paintHighlights(graphics);

            drawCursor(graphics);
            paintGridLines(graphics);
        }
        // The bottom slots are left out on blinkOn frames while paused with cardIds[0] 118; cells
        // are drawn in every case.
        if (!paused || !blinkOn || cardIds[0] != 118) {
            paintTiles(graphics);
        }
        paintCells(graphics);
        // The timer is drawn last, and only when none of the following early returns applies.
        if (paused && blinkOn && (cardIds[0] == 120 || cardIds[0] == 135)) {
            return;
        }
        if (anyItemReady()) {
            return;
        }
        if (nextState == 26) {
            return;
        }
        if (!hasSelection && !paused) {
            return;
        }
        paintTimer(graphics);
    }
    /** Fills the cells accepted by isCompatible() and isThreeApart() in two colours. */
    
    public static void paintHighlights(Graphics graphics) {
        // isCompatible cells are filled first and isThreeApart cells second, so a cell that passes
        // both tests ends in orange. Each fill is 16 px wide and 15 rows tall, leaving the bottom
        // row of the cell for the grid line.
        int y;

        graphics.setColor(0xFD66FF);
        // The byte counters are locals that shadow the static lockE and lockF, so the static
        // fields are not changed. Calls pass the column first and the row second.
        for (byte lockE = 0; lockE < 7; lockE++) {
            for (byte i = 0; i < 7; i++) {
                if (isCompatible(lockE, i)) {
                    for (y = 25 + (16 * i); y < (25 + (16 * i) + 16) - 1; y++) {
                        graphics.drawLine(25 + 24 + (16 * lockE), y, (25 + 24 + (16 * lockE) + 16) - 1, y);
                    }
                }
            }
        }
        graphics.setColor(0xFFAC0E);
        for (byte lockF = 0; lockF < 7; lockF++) {
            for (byte i = 0; i < 7; i++) {
                if (isThreeApart(lockF, i)) {
                    for (y = 25 + (16 * i); y < (25 + (16 * i) + 16) - 1; y++) {
                        graphics.drawLine(25 + 24 + (16 * lockF), y, (25 + 24 + (16 * lockF) + 16) - 1, y);
                    }
                }
            }
        }
    }
    /** Draws the 7x7 grid lines. */
    
    public static void paintGridLines(Graphics g) {
        int x, y;

        g.setColor(colorSchemes[13][paletteIndex]);
        // Each cell draws its top and left edges with a 1 px gap at both ends, so grid corners
        // stay unpainted; the next two loops add the bottom edge at y 136 and the right edge at x
        // 160.
        for (y = 0; y < 7; y++) {
            for (x = 0; x < 7; x++) {
                g.drawLine(25 + 23 + (x * 16) + 1, 24 + (y * 16), (25 + 23 + ((x + 1) * 16)) - 1, 24 + (y * 16));
                g.drawLine(25 + 23 + (x * 16), (24 + (y * 16)) + 1, 25 + 23 + (x * 16), (24 + ((y + 1) * 16)) - 1);
            }
        }
        for (x = 0; x < 7; x++) {
            g.drawLine(25 + 23 + (x * 16) + 1, 24 + (7 * 16), (25 + 23 + ((x + 1) * 16)) - 1, 24 + (7 * 16));
        }
        for (y = 0; y < 7; y++) {
            g.drawLine((25 + 23 + (7 * 16)), 24 + (y * 16) + 1, (25 + 23 + (7 * 16)), (24 + ((y + 1) * 16)) - 1);
        }
        drawNumberImage(g, 25 + 17, 25 + 76, 25 + 51);
    }
    /** Draws the row of slots below the board. */
    
    public static void paintTiles(Graphics graphics) {
        // Slot i is drawn at x = 48 + 16*i, y = 148, which is 12 px below the last board row.
        for (int lockF = 0; lockF <= 6; lockF++) {
            // In these states the slot at boardX is drawn highlighted.
            if (paused && ((cursorRow == 2 && (cardIds[0] == 0x75 || cardIds[0] == 0x82)) || cursorRow == 0x0F || cursorRow == 0x11 || cursorRow == 0x13 || cursorRow == 0x1A || cursorRow == 0x1B || cursorRow == 0x1C || cursorRow == 0x1D || cursorRow == 0x1E) && lockF == boardX) {
                drawCellHighlight(graphics, 4, (byte) (attrTable[0][lockF] & 0x00FF), 25 + 23 + (16 * lockF), 25 + 23 + 100);
            }
            else {
                int slotSrf;
                // slotSrf is assigned inside the test. Stages 1-3 draw the matching shape in set
                // 4, except in slot 6; stages 0 and 4 draw a plain tile showing the low byte. For
                // example, 0x0805 has stage 2, so it is drawn with shape 2, while 0x1005 has stage
                // 4 and is drawn as a plain tile showing 5.
                if (((slotSrf = (attrTable[0][lockF] & 0x1C00) >> 10) != 0 && slotSrf != 4) && lockF != 6) {
                    drawSpecialTile(graphics, slotSrf, 4, (25 + 23 + (16 * lockF)), 25 + 23 + 100);
                }
                else {
                    drawTile(graphics, 4, (byte) (attrTable[0][lockF] & 0x00FF), (25 + 23 + (16 * lockF)), 25 + 23 + 100);
                }
                // The last slot is always covered; empty plain slots are shaded.
                if (lockF == 6) {
                    graphics.setColor(colorSchemes[12][paletteIndex]);
                    for (int _j = (25 + 23 + 100 + 1); _j < (25 + 23 + 100 + 1) + 13; _j++) {
                        graphics.drawLine(25 + 23 + (16 * lockF) + 1, _j, (25 + 23 + (16 * lockF) + 1) + (16 - 3), _j);
                    }
                } else if (((byte) (attrTable[0][lockF] & 0x00FF)) == -1 && (slotSrf == 0 || slotSrf == 4 || lockF == 6)) {
                    graphics.setColor(colorSchemes[26][paletteIndex]);
                    for (int _j = (25 + 23 + 100 + 1); _j < (25 + 23 + 100 + 1) + 13; _j++) {
                        graphics.drawLine(25 + 23 + (16 * lockF) + 1, _j, (25 + 23 + (16 * lockF) + 1) + (16 - 3), _j);
                    }
                }
            }
        }
    }
    /** Draws every non-empty board cell. */
    
    public static void paintCells(Graphics g) {
        int kind;

        // The first board index is the column (x = 48 + 16*i) and the second is the row (y = 24 +
        // 16*j); cells with value 31 are skipped.
        for (int lockF = 0; lockF < board.length; lockF++) {
            for (int lockE = 0; lockE < board[lockF].length; lockE++) {
                if ((board[lockF][lockE] & 0x001F) != 0x1F) {
                    byte kb = (byte) (board[lockF][lockE] & 0x001F);
                    kind = (board[lockF][lockE] & 0x3800) >> 11;
                    int colMain;
                    // For example, 0x0083 (value 3, bit 5 clear, colour bits 2) is drawn in set 2,
                    // which uses entries 8-11.
                    if (((board[lockF][lockE] & 0x0020) >> 5) == 1) {
                        colMain = 4;
                    } else {
                        colMain = (board[lockF][lockE] & 0x00C0) >> 6;
                    }
                    // In this mode bit-5 cells always draw as plain tiles in grey set 5, shifted
                    // down by bannerX, and any special shape they carry is ignored.
                    if (bannerY == 6 && ((board[lockF][lockE] & 0x0020) >> 5) == 1) {
                        if (bannerX + 24 < 208) {
                            drawTile(g, 5, kb, 25 + 23 + (16 * lockF), bannerX + 24 + (16 * lockE));
                        }
                    } else {
                        switch (bannerY) {
                            case 2: // shapes 1 and 3 are swapped
                                if (kind == 1) {
                                    kind = 3;
                                }
                                else {
                                    if (kind == 3) {
                                        kind = 1;
                                    }
                                }
                                break;
                        }
                        // Stages 0 and 4 give a plain tile. Stages 5-7 would reach the default
                        // case of drawSpecialTile() and draw nothing.
                        if ((kind != 0 && kind != 4)) {
                            drawSpecialTile(g, kind, colMain, (25 + 23 + (16 * lockF)), 24 + (16 * lockE));
                        } else {
                            drawTile(g, colMain, kb, (25 + 23 + (16 * lockF)), 24 + (16 * lockE));
                        }
                    }
                }
            }
        }
    }
    /** Draws a plain 16x16 tile in colour set slotSrf, with its value unless it is -1. */
    
    public static void drawTile(Graphics g, int slotSrf, byte value, int x, int y) {
        // Fills a 13x13 interior from (x+1, y+1) with colour +0, draws the top and left edges in
        // +1, the inner bottom and right edges in +2, and the outer right edge and a corner pixel
        // in +3, then adds black along the bottom row; nothing is drawn outside the 16x16 cell.
        int colJ = slotSrf * 4;

        g.setColor(channelVolumes[colJ]);
        for (int yy = y + 1; yy < y + 1 + (16 - 3); yy++) {
            g.drawLine(x + 1, yy, (x + 1) + (16 - 3), yy);
        }
        g.setColor(channelVolumes[colJ + 1]);
        g.drawLine(x + 1, y, x + (16 - 3), y);
        g.drawLine(x, y + 1, x, y + (16 - 3));
        g.setColor(channelVolumes[colJ + 2]);
        g.drawLine(x + 1, y + (16 - 2), x + (16 - 3), y + (16 - 2));
        g.drawLine(x + (16 - 2), y + 1, x + (16 - 2), y + (16 - 3));
        g.setColor(channelVolumes[colJ + 3]);
        g.drawLine(x + (16 - 3), y, x + (16 - 3), y);
        g.drawLine(x + (16 - 1), y + 1, x + (16 - 1), y + (16 - 2));
        g.drawLine(x + (16 - 2), y + (16 - 2), (x + (16 - 1)), y + (16 - 2));
        g.setColor(0x000000);
        g.drawLine(x + 1, y + (16 - 1), x + (16 - 2), y + (16 - 1));
        g.drawLine(x, y + (16 - 2), x, y + (16 - 2));
        // (byte)255 is -1, the empty marker used by bottom slots. Any other value is passed to
        // drawDigit at x+4, y+3.
        if (value != (byte) 255) {
            drawNumberImage(g, value, ((x + (16 / 2)) - 4) + 0, ((y + (16 / 2)) - 5) + 0);
        }
    }

    /*
     * Holds the shared static state and drawing routines for a grid tile game drawn on a 208x208
     * full-screen canvas. Each board cell is a short with a tile index in its low five bits, bit 5
     * marking a tile placed this turn, and the player index added from bit 6 up; attrTable[0] is the
     * hand, with one tile per slot in the low byte and 0xff meaning an empty slot. Cursor moves,
     * toggleHold and moveNext/movePrevious coordinate through lockA. At 0 the cursor roams freely;
     * once a cell is held, the next/previous keys cycle hand slots and write the chosen tile into the
     * held cell as a preview. The drawing helpers share fixed layout numbers: board origin (48,24), 16
     * px cells, a hand row at y 148, and a clip restored to the full 208x208 after every partial draw.
     */
    /**
     * background2 is a strip of 8x10 glyphs, and the 8x10 clip shows exactly one of them. Digits 0
     * to 21 come from the top row at offset digit*8; larger digits come from the row below, e.g.
     * 25 gives ((25-21)-1)*8 = 24 px across and the image shifted up 10 px.
     */
    
    public static void drawNumberImage(Graphics g, int digit, int x, int y) {
        if (background2 == null) {
            return;
        }
        g.setClip(x, y, 8, 10);
        if (digit <= 21) {
            g.drawImage(background2, x - (digit * 8), y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(background2, x - (((digit - 21) - 1) * 8), y - 10, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 208, 208);
    }
    /**
     * Linear search that returns -1 for any character not in letters, such as an uppercase letter.
     */
    
    public static final byte indexOfLetter(char letter) {
        for (int i = 0; i < letters.length; i++) {
            if (letters[i] == letter) {
                return (byte) i;
            }
        }
        return (byte) -1;
    }
    /**
     * Symmetric test: true exactly when both values are in {0, 3, 6} and not both 3, so (0,3)
     * passes but (3,3) fails.
     */
    
    public static final boolean isCompatible(byte match1, byte match2) {
        if (match1 == 0 && match2 == 0) {
            return true;
        }
        if (match1 == 0 && match2 == 6) {
            return true;
        }
        if (match1 == 6 && match2 == 0) {
            return true;
        }
        if (match1 == 6 && match2 == 6) {
            return true;
        }
        if (match1 == 0 && match2 == 3) {
            return true;
        }
        if (match1 == 6 && match2 == 3) {
            return true;
        }
        if (match1 == 3 && match2 == 0) {
            return true;
        }
        if (match1 == 3 && match2 == 6) {
            return true;
        }
        return false;
    }
    /**
     * 0 and 6 never qualify. Otherwise a pair passes when the values sum to 3 or 9 or differ by 3,
     * e.g. (1,2), (4,1) and (4,5) are true while (2,2) is false.
     */
    
    public static final boolean isThreeApart(byte match1, byte match2) {
        if (match1 == 0 || match1 == 6) {
            return false;
        }
        if (match2 == 0 || match2 == 6) {
            return false;
        }

        if (match1 + match2 == 3) {
            return true;
        }
        if (match1 - match2 == 3) {
            return true;
        }
        if (match2 - match1 == 3) {
            return true;
        }
        if (match1 + match2 == 9) {
            return true;
        }

        return false;
    }
    /**
     * Centres the cursor at (3,3) and releases any hold, but unlike resetPhase it leaves attempts
     * and heldCard alone.
     */
    
    public static void resetCursor() {
        lockA = 0;
        cursorRow2 = 3;
        cursorCol2 = 3;
    }
    /**
     * The first argument is used as the horizontal cell index (drawBoardCursor passes cursorRow2
     * there), placing a cell at 48+x*16, 24+y*16 with arrows centred 9 px below the cell top.
     * States 2 and 3 last for one paint only: they draw boostImage or altArrowLeft once and then
     * fall back to 1.
     */
    
    public static void drawSelection(Graphics g, int x, int y) {
        if (lockA == 1) {
            if (arrowLeft != null) {
                g.drawImage(arrowLeft,
                        48 + (x * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            if (arrowRight != null) {
                g.drawImage(arrowRight,
                        48 + ((x + 1) * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }
        } else if (lockA == 2) {
            if (arrowLeft != null) {
                g.drawImage(arrowLeft, 48 + (x * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            if (boostImage != null) {
                g.drawImage(boostImage,
                        48 + ((x + 1) * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            // Drops back to plain arrows, so the highlight from moveNext shows for a single frame.
            lockA = 1;
        } else if (lockA == 0 && highlightTile != null) {
            // First part
            drawCornerMarks(g, 48 + (x * 16), 24 + (y * 16));
        } else if (lockA == 3) {
            if (altArrowLeft != null) {
                g.drawImage(altArrowLeft, 48 + (x * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            if (arrowRight != null) {
                g.drawImage(arrowRight,
                        48 + ((x + 1) * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            // Same one-frame reset for the highlight set by movePrevious.
            lockA = 1;
        }
    }
    // Draws the four corners of the highlight image around a 16x16 cell
    
    public static void drawCornerMarks(Graphics g, int x, int y) {
        // Each corner is a 7x7 clip at a corner of the cell grown by s, plus one extra pixel right
        // and down, with the whole highlight image anchored to that corner so only its matching
        // corner shows. For x = 48, the top-left clip starts at 46 and the right-hand clips start
        // at 48+16+2-7+1 = 60.
        int s = 2;
        int highlight_size = 16;
        // Top-left
        g.setClip(x - s, y - s, 8 - 1, 8 - 1);
        g.drawImage(highlightTile, x - s, y - s, Graphics.LEFT | Graphics.TOP);
        // Bottom-left
        g.setClip(x - s, y + highlight_size + s - (8 - 1) + 1, (8 - 1), (8 - 1));
        g.drawImage(highlightTile, x - s,
                y + highlight_size + s + 1, Graphics.BOTTOM | Graphics.LEFT);
        // Top-right
        g.setClip(x + highlight_size + s - (8 - 1) + 1, y - s, (8 - 1), (8 - 1));
        g.drawImage(highlightTile, x + highlight_size + s + 1,
                y - s, Graphics.TOP | Graphics.RIGHT);
        // Bottom-right
        g.setClip(x + highlight_size + s - (8 - 1) + 1,
                y + highlight_size + s - (8 - 1) + 1, (8 - 1), (8 - 1));
        g.drawImage(highlightTile, x + highlight_size + s + 1,
                y + highlight_size + s + 1, Graphics.BOTTOM | Graphics.RIGHT);
        // Reset clip
        g.setClip(0, 0, 208, 208);
    }
    /**
     * Marks hand slot 'slot' on the row at y 148 with the same 48 + slot*16 spacing, and only
     * while a cell is held.
     */
    
    public static void drawHeldMarker(Graphics g, int slot) {
        if (highlightTile != null && lockA != 0) {
            drawCornerMarks(g, 48 + (slot * 16), 148);
        }
    }
    /**
     * Like resetCursor, but also resets the hand slot and heldCard; activeIndex returns to 0 only
     * before initialization.
     */
    
    public static void resetPhase() {
        cursorRow2 = 3;
        cursorCol2 = 3;
        attempts = 0;
        heldCard = -1;
        lockA = 0;
        if (!initialized) {
            activeIndex = 0;
        }
    }
    /**
     * Draws nothing unless the active player's mode is 0 and nextState is 0.
     */
    
    public static void drawBoardCursor(Graphics g) {
        if (cellFlags[activeIndex] == 0) {
            if (nextState == 0) {
                drawSelection(g, cursorRow2, cursorCol2);
                drawHeldMarker(g, attempts);
            }
        }
    }
    /**
     * With nothing held, moves the cursor down a row and wraps from 6 to 0. While a cell is held,
     * steps attempts forward (wrapping 7 to 0) past empty slots, stopping at slot 6 even if it is
     * empty, then rewrites the held cell with that slot's tile. When the hand is empty the cell is
     * left as it is.
     */
    
    public static void moveNext() {
        if (lockA == 0) {
            if (cursorRow2 == 6) {
                cursorRow2 = 0;
            } else {
                cursorRow2++;
            }
        } else {
            if (isHandEmpty()) {
                return;
            }
            do {
                attempts++;
                if (attempts == 7) {
                    attempts = 0;
                }
            } while (((byte) (attrTable[0][attempts] & 0xff) == -1) && (attempts != 6));
            // Keeps the cell's upper byte and adds activeIndex<<6, the tile and 32 for the
            // this-turn flag, e.g. player 1 with tile 5 gives 64+5+32 = 101.
            board[cursorRow2][cursorCol2] = (short) ((board[cursorRow2][cursorCol2] & 0xff00)
                    + (((activeIndex << 6)
                    + (byte) (attrTable[0][attempts] & 0xff) + 32)));
            // State 2 makes drawSelection show boostImage on the right for one frame.
            lockA = 2;
        }
    }
    /**
     * Mirror of moveNext: moves up a row wrapping 0 to 6, or steps attempts backward wrapping -1
     * to 6.
     */
    
    public static void movePrevious() {
        if (lockA == 0) {
            if (cursorRow2 == 0) {
                cursorRow2 = 6;
            } else {
                cursorRow2--;
            }
        } else {
            if (isHandEmpty()) {
                return;
            }
            do {
                attempts--;
                if (attempts == -1) {
                    attempts = 6;
                }
            } while (((byte) (attrTable[0][attempts] & 0xff) == -1) && (attempts != 6));
            board[cursorRow2][cursorCol2] = (short) ((board[cursorRow2][cursorCol2] & 0xff00)
                    + (((activeIndex << 6) + (byte) (attrTable[0][attempts] & 0xff) + 32)));
            // State 3 makes drawSelection show altArrowLeft for one frame.
            lockA = 3;
        }
    }
    /**
     * Column moves only while nothing is held; moveRight and moveLeft do nothing during a hold.
     */
    
    public static void moveRight() {
        if (lockA == 0) {
            if (cursorCol2 == 6) {
                cursorCol2 = 0;
            } else {
                cursorCol2++;
            }
        }
    }

    public static void moveLeft() {
        if (lockA == 0) {
            if (cursorCol2 == 0) {
                cursorCol2 = 6;
            } else {
                cursorCol2--;
            }
        }
    }
    /**
     * The first press takes a cell and the second press confirms it; both presses are restricted
     * by the scripted tutorial states when paused.
     */
    
    public static void toggleHold() {
        if (lockA == 0) {
            // In the tutorial steps only the target cell may be picked
            if (paused && (cursorRow == 2 && (cardIds[0] == 117 || cardIds[0] == 130) || cursorRow == 15 || cursorRow == 17 || cursorRow == 19 || cursorRow == 26 || cursorRow == 27 || cursorRow == 28 || cursorRow == 29 || cursorRow == 30)) {
                if (cursorRow2 != boardY || cursorCol2 != boardSize) {
                    return;
                }
            }
            // Only an empty cell (31) or a cell flagged with bit 0x20 can be taken
            if ((board[cursorRow2][cursorCol2] & 0x1f) != 31
                    && ((board[cursorRow2][cursorCol2] & 0x20) >> 5) != 1) {
                return;
            }
            // An empty cell cannot be taken with no tiles in hand, because there would be nothing
            // to preview.
            if ((board[cursorRow2][cursorCol2] & 0x1f) == 31
                    && isHandEmpty()) {
                return;
            }
            lockA = 1;
            heldCard = (byte) (board[cursorRow2][cursorCol2] & 0x1f);
            if ((board[cursorRow2][cursorCol2] & 0x1f) == 31) {
                // For an empty cell, the first non-empty slot's tile is written into the cell at
                // once as a flagged preview; the tile stays in its hand slot until confirmed.
                selectFirstCard();
                board[cursorRow2][cursorCol2] = (short) ((board[cursorRow2][cursorCol2] & 0xff00)
                        + (((activeIndex << 6)
                        + (byte) (attrTable[0][attempts] & 0xff) + 32)));
            } else {
                // Taking back a tile placed this turn puts it into the first empty hand slot and
                // points attempts there, so the cell and the slot show the same tile while it is
                // held.
                for (int i = 0; i < attrTable[0].length; i++) {
                    if ((byte) (attrTable[0][i] & 0xff) == -1) {
                        attempts = i;
                        attrTable[0][attempts] = (short) ((attrTable[0][attempts] & 0xff00)
                                | heldCard & 0xff);
                        break;
                    }
                }
            }
        } else {
            if (paused && (cursorRow == 2 && (cardIds[0] == 117 || cardIds[0] == 130)
                    || cursorRow == 15
                    || cursorRow == 17
                    || cursorRow == 19
                    || cursorRow == 26
                    || cursorRow == 27
                    || cursorRow == 28
                    || cursorRow == 29
                    || cursorRow == 30)) {
                // The tutorial accepts confirmation only with the expected slot on the target
                // cell, except when attempts is 6.
                if ((boardX != attempts || cursorRow2 != boardY
                        || cursorCol2 != boardSize) && attempts != 6) {
                    return;
                }
            }
            // Empties the slot, so the confirmed tile now lives only on the board.
            attrTable[0][attempts] = (short) ((attrTable[0][attempts]
                    & 0xff00) | 0xff);
            clearHeldMark();
            lockA = 0;
        }
    }
    /**
     * Leaves attempts unchanged if every slot is empty; toggleHold avoids that case with
     * isHandEmpty beforehand.
     */
    
    public static void selectFirstCard() {
        for (int i = 0; i < attrTable[0].length; i++) {
            if ((byte) (attrTable[0][i] & 0xff) != -1) {
                attempts = i;
                break;
            }
        }
    }
    /**
     * Any held cell is confirmed through toggleHold first. Then, in a paused scripted state with
     * selection at -1, sets up a word: start cell, length, bestDir, nextState 7 and inputHeld.
     * States 2 and 26 to 29 pass the check but match no case, so they change nothing; outside a
     * pause only inputHeld is set.
     */
    
    public static void advanceTutorial() {
        if (lockA != 0) {
            toggleHold();
        }
        if (paused) {
            if (paused && (cursorRow == 2 && (cardIds[0] == 117 || cardIds[0] == 130) || cursorRow == 15 || cursorRow == 17 || cursorRow == 19 || cursorRow == 26 || cursorRow == 27 || cursorRow == 28 || cursorRow == 29 || cursorRow == 30) && boardX == -1) {
                switch (cursorRow) {
                    case 15:
                        // Unlike the other cases, state 15 moves on to 20 instead of 31.
                        cursorRow = 20;
                        cursorRow3 = 3 - 1;
                        cursorCol3 = 3;
                        wordLength = 3;
                        bestDir = 0;
                        nextState = 7;
                        inputHeld = true;
                        break;
                    case 17:
                        cursorRow = 31;
                        cursorRow3 = 5 - 1;
                        cursorCol3 = 2 - 1;
                        wordLength = 5;
                        bestDir = 1;
                        nextState = 7;
                        inputHeld = true;
                        break;
                    case 19:
                        cursorRow = 31;
                        cursorRow3 = 7 - 1;
                        cursorCol3 = 1 - 1;
                        wordLength = 3;
                        bestDir = 1;
                        nextState = 7;
                        inputHeld = true;
                        break;
                    case 30:
                        cursorRow3 = 3;
                        cursorCol3 = 2 - 1;
                        wordLength = 4;
                        bestDir = 0;
                        nextState = 7;
                        inputHeld = true;
                        cursorRow = 31;
                        break;
                }
            }
        } else {
            inputHeld = true;
        }
    }
    /**
     * Returns at once for 31. Only a heldCard of -1 is written, which stores 0xff and empties the
     * current slot; any other value leaves the hand as it is.
     */
    
    public static void clearHeldMark() {
        if (heldCard == 31) {
            return;
        }
        if (heldCard == -1) {
            attrTable[0][attempts] = (short) ((attrTable[0][attempts]
                    & 0xff00) | heldCard & 0xff);
        }
    }
    /**
     * True when every slot's low byte reads as -1 (0xff), and also for a zero-length hand.
     */
    
    public static boolean isHandEmpty() {
        for (int i = 0; i < attrTable[0].length; i++) {
            if ((byte) (attrTable[0][i] & 0xff) != -1) {
                return false;
            }
        }
        return true;
    }
    /**
     * Restores only the low bytes from row 1; the upper bytes of row 0 are kept.
     */
    
    public static void copyDeckToHand() {
        for (int i = 0; i < attrTable[0].length; i++) {
            attrTable[0][i] = (short) ((attrTable[0][i] & 0xff00) | (attrTable[1][i] & 0xff));
        }
    }
    /**
     * Each flagged non-empty cell gets the low byte 0xff, and clearing bit 5 then leaves 0xdf,
     * whose low five bits are 31, the empty value; the upper byte is kept. Every cell then loses
     * bits 5, 10, 11 to 13 and 14, and the hand is restored from row 1.
     */
    
    public static void resetBoard() {
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
                // Tile placed this turn: return it and empty the cell
                if ((board[i][j] & 0x1f) != 31 && ((board[i][j] & 0x20) >> 5) == 1) {
                    heldCard = (byte) (board[i][j] & 0x1f);
                    clearHeldMark();
                    board[i][j] = (short) (board[i][j] & 0xff00 | 0xff);
                }
                // Clear the cell's state bits
                board[i][j] = (short) ((board[i][j] & ~(1 << 5)));
                board[i][j] = (short) ((board[i][j] & ~(1 << 14)));
                board[i][j] = (short) ((board[i][j] & ~(1 << 10)));
                // ~(7 << 11) clears bits 11 to 13; adding 0 changes nothing.
                board[i][j] = (short) ((board[i][j] & ~(7 << 11)) + 0);
            }
        }
        copyDeckToHand();
    }
    /**
     * After fillTiles and initDeck, lowers cardCounts once for each tile still in the hand.
     */
    
    public static void endTurn() {
        fillTiles();
        initDeck();
        for (int i = 0; i < attrTable[0].length; i++) {
            byte tile;
            if ((tile = (byte) (attrTable[0][i] & 0xff)) != -1) {
                cardCounts[tile]--;
            }
        }
    }

    public static void resetProgress() {
        dealHand();
        fillHand();
    }
    /**
     * Counts empty slots, excluding the last slot, then picks k in 1..options and fills the k-th
     * empty slot. With empty slots 1, 4 and 5 and k = 2, target reaches 0 at slot 4. At least one
     * such slot must be empty, because with none the modulo by zero throws ArithmeticException.
     */
    
    public static void dealCard(int newCard, boolean bs) {
        int options = 0;
        for (int i = 0; i < attrTable[0].length - 1; i++) {
            if ((byte) (attrTable[0][i] & 0xff) == -1) {
                options++;
            }
        }
        // The mask clears the sign bit so the remainder is never negative; (options - 1 + 1) is
        // simply options.
        int target = 1 + (random.nextInt() & 0x7fffffff) % (options - 1 + 1);
        for (int i = 0; i < attrTable[0].length - 1; i++) {
            if ((byte) (attrTable[0][i] & 0xff) == -1) {
                target--;
            }
            if (target == 0) {
                attrTable[0][i] = (short) ((attrTable[0][i] & 0xff00) | newCard & 0xff);
                // These counters are what pickRandomSlot checks before drawing.
                if (bs) {
                    cursorRight--;
                    cursorLeft++;
                } else {
                    cursorTop--;
                }
                break;
            }
        }
    }
    /**
     * Returns -1 once the counter for the requested kind is used up. Otherwise it keeps drawing
     * until isSpecialTile matches 'special', returning each rejected tile to cardCounts, and
     * returns the tile index.
     */
    
    public static int pickRandomSlot(boolean special) {
        if ((cursorRight <= 0 && special) || (cursorTop <= 0 && !special)) {
            return -1;
        }
        int newCard = drawRandomTile();
        while (isSpecialTile(newCard) != special) {
            cardCounts[newCard]++;
            newCard = drawRandomTile();
        }
        return newCard;
    }

    public static void clearImages() {
        carImage = null;
        iconA = null;
    }
    /**
     * Stores the state in bestScore and pairs iconA with carImage; a value with no case, such as
     * 9, leaves both images as they were.
     */
    
    public static void setSubScreen(int state) {
        bestScore = state;
        switch (bestScore) {
            case 0:
                iconA = altIcon;
                carImage = coinImage2;
                break;
            case 1:
                iconA = altIcon;
                carImage = null;
                break;
            case 2:
                iconA = null;
                carImage = coinImage2;
                break;
            case 3:
                iconA = altIcon;
                carImage = explosionImage;
                break;
            case 4:
                iconA = null;
                carImage = explosionImage;
                break;
            case 5:
                iconA = altIcon;
                carImage = doorImage;
                break;
            case 6:
                iconA = null;
                carImage = doorImage;
                break;
            case 7:
                iconA = altIcon;
                carImage = bulletImage;
                break;
            case 8:
                iconA = null;
                carImage = bulletImage;
                break;
            case 10:
                iconA = null;
                carImage = null;
                break;
        }
    }
    /**
     * Lays iconSix, iconSeven, iconEight and iconTen edge to edge along the bottom edge from x 22,
     * advancing by each image's width; only iconSix is null-checked.
     */
    
    public static void drawPanel2(Graphics g) {
        if (paused && blinkOn && (cardIds[0] == 120)) {
            return;
        }
        g.setClip(0, 0, 208, 208);
        if (iconSix == null) {
            return;
        }
        int x = 22;
        g.drawImage(iconSix, x, 208, Graphics.BOTTOM | Graphics.LEFT);
        x += iconSix.getWidth();
        g.drawImage(iconSeven, x, 208, Graphics.BOTTOM | Graphics.LEFT);
        x += iconSeven.getWidth();
        g.drawImage(iconEight, x, 208, Graphics.BOTTOM | Graphics.LEFT);
        x += iconEight.getWidth();
        g.drawImage(iconTen, x, 208, Graphics.BOTTOM | Graphics.LEFT);
    }
    /**
     * Paints the background once into a 208x208 offscreen image, which drawBackdrop then copies
     * until releaseCanvasBuffer drops it.
     */
    
    public static void createCanvasBuffer() {
        if (arrowImage == null) {
            arrowImage = Image.createImage(208, 208);
            paintBackground2(arrowImage.getGraphics());
        }
    }

    public static void releaseCanvasBuffer() {
        arrowImage = null;
    }
    /**
     * Loads only once. Each request row holds the frame index, 0, and the high and low byte of the
     * current palette entry, sign-extended by the byte cast. Exceptions are ignored; frameImages2
     * is assigned only after loadImages returns, so a failed load leaves it null and the next call
     * retries.
     */
    
    public static void loadFrames() {
        try {
            if (frameImages2 == null) {
                mascotImage = Image.createImage("/l");
                short[] a1 = {0, 1, 2, 3};
                short[][] a2 = {
                    {0, 0, (short) (byte) ((cornerTileFrames[paletteIndex] & 0xff00) >> 8), (short) (byte) (cornerTileFrames[paletteIndex] & 0xff)},
                    {1, 0, (short) (byte) ((cornerTileFrames[paletteIndex] & 0xff00) >> 8), (short) (byte) (cornerTileFrames[paletteIndex] & 0xff)},
                    {2, 0, (short) (byte) ((cornerTileFrames[paletteIndex] & 0xff00) >> 8), (short) (byte) (cornerTileFrames[paletteIndex] & 0xff)},
                    {3, 0, (short) (byte) ((cornerTileFrames[paletteIndex] & 0xff00) >> 8), (short) (byte) (cornerTileFrames[paletteIndex] & 0xff)}
                };
                Image[] images = loadImages((byte) 95, new Image[a1.length], a1, a2, (byte) -1, null);
                frameImages2 = new Image[4];
                frameImages2[0] = images[0];
                frameImages2[1] = images[1];
                frameImages2[2] = images[2];
                frameImages2[3] = images[3];
            }
        } catch (Exception e) {
        }
    }
    /**
     * Clears the slots before dropping the array, so any other holder of the array also loses the
     * images.
     */
    
    public static void releaseFrames() {
        mascotImage = null;
        if (frameImages2 != null) {
            frameImages2[0] = null;
            frameImages2[1] = null;
            frameImages2[2] = null;
            frameImages2[3] = null;
        }
        frameImages2 = null;
    }
    /**
     * All four frames share one anchor point at x 104, 4 px plus frame 1's height above the bottom
     * edge. The anchors place frame 0 above-left, 1 above-right, 2 below-left and 3 below-right of
     * that point.
     */
    
    public static void drawFrames(Graphics g) {
        if (frameImages2 == null) {
            return;
        }
        if (frameImages2[0] == null) {
            return;
        }
        g.drawImage(frameImages2[0], 104, 208 - Math.max(0, 4) - frameImages2[1].getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(frameImages2[1], 104, 208 - Math.max(0, 4) - frameImages2[1].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(frameImages2[2], 104, 208 - Math.max(0, 4) - frameImages2[1].getHeight(), Graphics.TOP | Graphics.RIGHT);
        g.drawImage(frameImages2[3], 104, 208 - Math.max(0, 4) - frameImages2[1].getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Copies the cached buffer unless there is none, or gameScreen 7 is showing a page whose
     * charWidths2 entry is 6; in those cases it repaints directly.
     */
    
    public static void drawBackdrop(Graphics g) {
        if (arrowImage != null) {
            if (currentState != 7
                    || menuTypes[currentPage] != 6) {
                g.drawImage(arrowImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                return;
            }
        }
        paintBackground2(g);
    }
    /**
     * Fills the whole canvas with palette row 6 one line at a time, then overlays fixed rectangles
     * in rows 11, 10, 7, 8 and 9, each taking its column from paletteIndex; lines outside 0..208
     * are clipped away.
     */
    
    public static void paintBackground2(Graphics g) {
        g.setColor(colorSchemes[6][paletteIndex]);
        g.setClip(0, 0, 208, 208);
        for (int i = 0; i < 208; i++) {
            g.drawLine(0, i, 208, i);
        }
        g.setColor(colorSchemes[11][paletteIndex]);
        for (int i = 124; i < 168; i++) {
            g.drawLine(8, i, 52, i);
        }
        for (int i = 164; i < 208; i++) {
            g.drawLine(8, i, 52, i);
        }
        for (int i = 156; i < 217; i++) {
            g.drawLine(138, i, 199, i);
        }
        for (int i = 69; i < 138; i++) {
            g.drawLine(174, i, 207, i);
        }
        g.setColor(colorSchemes[10][paletteIndex]);
        for (int i = 56; i < 66; i++) {
            g.drawLine(0, i, 52, i);
        }
        g.setColor(colorSchemes[7][paletteIndex]);
        for (int i = -8; i < 50; i++) {
            g.drawLine(-8, i, 50, i);
        }
        for (int i = -8; i < 50; i++) {
            g.drawLine(-8, i, 50, i);
        }
        for (int i = 8; i < 49; i++) {
            g.drawLine(138, i, 179, i);
        }
        g.setColor(colorSchemes[8][paletteIndex]);
        for (int i = 112; i < 153; i++) {
            g.drawLine(156, i, 0, i);
        }
        for (int i = -4; i < -1; i++) {
            g.drawLine(78, i, 71, i);
        }
        g.setColor(colorSchemes[9][paletteIndex]);
        for (int i = 124; i < 193; i++) {
            g.drawLine(60, i, 129, i);
        }
        for (int i = 18; i < 56; i++) {
            g.drawLine(61, i, 67, i);
        }
    }
    /**
     * Draws the backdrop first so the bottom panel icons end up on top.
     */
    
    public static void paintScreen(Graphics g) {
        drawBackdrop(g);
        drawPanel2(g);
    }

    /*
     * Runs a turn-based tile game on a 208x208 full-screen canvas, with all state held in static
     * fields. A deck of 30 tile types (cardCounts) feeds a six-slot hand in attrTable, and a
     * minutes:seconds countdown is kept and painted by updateTimer and paintTimer. resetGame3 sets up
     * the deck and timer. endRound clears the board marks, refills the hand and restarts the clock. On
     * each tick, checkPlayerTurn sends the current player to human input or computer search.
     * advanceGameFlow then steps the nextState machine until state 17 sets canAct, which lets endRound
     * run again.
     */
    
    
    
    
    
    
    /**
     * Slot i's entry in cellFlags decides whose turn it is: zero takes the human input path and
     * non-zero takes the generateGrid path. Nearly every method reads or writes the shared statics, so
     * call order matters more than arguments.
     */
    /**
     * Draws carImage anchored bottom-right at (203,203) and altIcon anchored bottom-left at
     * (5,203). The two early returns skip altIcon when the canvas is not full screen, paused is
     * set and cursorRow, cardIds[0], blinkOn and the board fields match the listed cases.
     */
    
    public static void paintOverlays(Graphics g) {
        g.setClip(0, 0, 208, 208);
        if (carImage != null)
            g.drawImage(carImage, 203, 203, 40);
        if (!fullScreen && paused && (cursorRow == 2 && (cardIds[0] == 117 || cardIds[0] == 130) || cursorRow == 15
                || cursorRow == 17 || cursorRow == 19 || cursorRow == 26 || cursorRow == 27 || cursorRow == 28
                || cursorRow == 29 || cursorRow == 30) && blinkOn && boardX == -1 && boardY == -1 && boardSize == -1
                && selection != 21)
            return;
        if (!fullScreen && paused && cursorRow >= 15 && cursorRow <= 30 && (!paused
                || (cursorRow != 2 || cardIds[0] != 117 && cardIds[0] != 130) && cursorRow != 15 && cursorRow != 17
                && cursorRow != 19 && cursorRow != 26 && cursorRow != 27 && cursorRow != 28 && cursorRow != 29
                && cursorRow != 30 || boardX != -1))
            return;
        if (iconA != null)
            g.drawImage(iconA, 5, 203, 36);
    }
    /**
     * Rewinds the countdown to its configured start. elapsedMs2 is zeroed first so blinkMs copies
     * zero, and the warning sound is re-armed by clearing musicQueued.
     */
    
    public static void restoreDefaults() {
        modeA = defaultLevel;
        modeB = defaultTimer;
        elapsedMs2 = 0L;
        blinkMs = elapsedMs2;
        timeOver = false;
        musicQueued = false;
    }
    /**
     * Has two modes. In waiting states (page 22, state 9 heading to 5/17/24/23, a non-zero player
     * flag, or busy), it only swaps iconFirst between the first two digit images every 500 ms and
     * sets active so paintTimer shows that icon. Otherwise it runs the countdown.
     */
    
    public static void updateTimer(long dt) {
        if (currentPage == 22 || currentState == 9 && (nextState == 5 || nextState == 17 || nextState == 24 || nextState == 23) || cellFlags[activeIndex] != 0 || busy) {
            elapsedMs2 += dt;
            if (elapsedMs2 > 500L) {
                iconFirst = (iconFirst == digitImages[0]) ? digitImages[1] : digitImages[0];
                elapsedMs2 = 0L;
            }
            active = true;
            return;
        }
        active = false;
        if (timeOver)
            return;
        elapsedMs2 += dt;
        // minutes in modeA, seconds in modeB; elapsed milliseconds are turned into seconds by >> 10
        if (elapsedMs2 >= 1024L) {
            // In the last minute, with 4 or fewer seconds shown, a8.mid is started once;
            // musicQueued stops it repeating on later ticks until restoreDefaults clears it.
            if (modeB <= 4 && modeA == 0 && !musicQueued) {
                playSound("a8.mid");
                musicQueued = true;
            }
            elapsedMs2 >>= 10;
            // If the whole seconds fit in modeB they are subtracted: 2100 ms gives 2, so 1:03
            // becomes 1:01. The leftover 52 ms is dropped when elapsedMs2 is reset below.
            if (elapsedMs2 <= modeB) {
                modeB = (byte) (modeB - ((elapsedMs2 == 0L) ? 1L : elapsedMs2));
                if (modeB < 0)
                    modeB = 0;
                repaintCanvas();
            } else if (modeA > 0) {
                modeB = (byte) (60L - (elapsedMs2 - modeB));
                modeA--;
                repaintCanvas();
            } else {
                // With no minutes left and more seconds elapsed than shown, the clock stops at
                // timeOver. advanceGameFlow checks that flag to end the turn.
                timeOver = true;
                blinkOn2 = false;
                musicQueued = false;
                return;
            }
            elapsedMs2 = 0L;
        }
        blinkMs += dt;
        // At exactly 0:45 and 0:30, and at 0:15 or less, blinkOn2 flips every 500 ms; at any other
        // time it is forced off so the digits stay visible.
        if (modeA == 0 && modeB == 45 || modeA == 0 && modeB == 30 || modeA <= 0 && modeB <= 15) {
            if (blinkMs >= 500L) {
                blinkMs = 0L;
                blinkOn2 = !blinkOn2;
            }
        } else {
            blinkOn2 = false;
        }
    }
    /**
     * In waiting states the flashing icon is centred on screen for page 22, or centred on the
     * digit row otherwise. In normal play, four glyphs are drawn 8 px apart at y 193, using index
     * 32 plus the value, with glyph 31 between minutes and seconds. For example, 2:07 draws 34,
     * 31, 32, 39.
     */
    
    public static void paintTimer(Graphics g) {
        if (active) {
            g.setClip(0, 0, 208, 208);
            if (currentPage == 22) {
                g.drawImage(iconFirst, 104 - iconFirst.getWidth() / 2, 104 - iconFirst.getHeight() / 2, 20);
            } else {
                g.drawImage(iconFirst, 104 - iconFirst.getWidth() / 2, 208 - digitImages[0].getHeight() / 2 - iconFirst.getHeight() / 2, 20);
            }
            return;
        }
        // blinkOn2 hides the digits, so toggling it in updateTimer makes the clock flash.
        if (blinkOn2)
            return;
        drawNumberImage(g, 32 + modeA, 88, 193);
        drawNumberImage(g, 31, 96, 193);
        drawNumberImage(g, 32 + modeB / 10, 104, 193);
        drawNumberImage(g, 32 + modeB % 10, 112, 193);
    }
    /**
     * Replaces the count array with a new 30-entry one, fills it with the starting counts and
     * clears the special-in-hand counter.
     */
    
    public static void resetDeck() {
        clearDeck();
        cardCounts = new byte[30];
        initDeck();
        cursorLeft = 0;
    }

    public static void clearDeck() {
        cardCounts = null;
    }
    /**
     * The five types 0, 4, 8, 14 and 20 are tallied apart from the rest by countDeck and fillHand.
     */
    
    public static boolean isSpecialTile(int type) {
        return type == 0 || type == 4 || type == 8 || type == 14 || type == 20;
    }
    // picks a tile type weighted by how many of each are left in the deck
    
    public static int drawRandomTile() {
        // Sums the remaining counts; an empty deck returns -1.
        int n = 0;
        for (int i = 0; i < 30; i++)
            n += cardCounts[i];
        if (n == 0)
            return -1;
        // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is non-negative,
        // giving a roll from 1 to n inclusive.
        n = 1 + (random.nextInt() & Integer.MAX_VALUE) % (n - 1 + 1);
        // Walks the cumulative counts until the roll fits. With counts 2, 0, 3 and a roll of 4,
        // the running total goes 2 then 5, so type 2 is drawn and its count drops to 2.
        for (int j = 0, k = 0; j < 30; j++)
            if (cardCounts[j] > 0) {
                k += cardCounts[j];
                if (n <= k) {
                    cardCounts[j]--;
                    return j;
                }
            }
        // Runs only if the roll is past the cumulative total, which the roll range above rules
        // out.
        return drawRandomTile();
    }
    /**
     * Returns the tile types held in non-empty hand slots to the counts, clears tile info through
     * resetTileInfo, then resets the counts to the starting set and recounts the special and other
     * totals.
     */
    
    public static void dealHand() {
        for (int i = 0; i < attrTable[0].length; i++) {
            byte b;
            if ((b = (byte) (attrTable[0][i] & 0xFF)) != -1)
                cardCounts[b]++;
        }
        resetTileInfo();
        initDeck();
        countDeck();
        cursorLeft = 0;
    }
    /**
     * Tops up empty hand slots. It aims for at least one special tile and at least one other tile
     * while the deck has them, then fills the remaining gaps with any tile canPlaceTile accepts.
     */
    
    public static void fillHand() {
        cursorLeft = 0;
        int k = 0;
        countDeck();
        // k ends as the number of empty slots, and cursorLeft as the number of special tiles held.
        for (int i = 5; i >= 0; i--) {
            if ((byte) (attrTable[0][i] & 0xFF) == -1) {
                k++;
                continue;
            }
            if (isSpecialTile((byte) (attrTable[0][i] & 0xFF)))
                cursorLeft++;
        }
        if (k == 0)
            return;
        // Runs while no special tile is held and special tiles remain; a pick that canPlaceTile
        // rejects is returned to the deck by raising its count.
        while (cursorLeft < 1 && cursorRight > 0) {
            int j;
            if (canPlaceTile(j = pickRandomSlot(true))) {
                dealCard(j, true);
                k--;
                continue;
            }
            cardCounts[j]++;
        }
        // 6 - cursorLeft - k is the number of non-special tiles held, so this runs until at least
        // one is held or none remain in the deck.
        while (6 - cursorLeft - k < 1 && cursorTop > 0) {
            int j;
            if (canPlaceTile(j = pickRandomSlot(false))) {
                dealCard(j, false);
                k--;
                continue;
            }
            cardCounts[j]++;
        }
        for (int j = 5; j >= 0; j--) {
            if ((byte) (attrTable[0][j] & 0xFF) == -1) {
                int b;
                // drawRandomTile has already taken one from the count, so a rejected type is put
                // back before drawing again. An empty deck (-1) leaves the other slots empty.
                while ((b = drawRandomTile()) != -1 && !canPlaceTile(b))
                    cardCounts[b]++;
                if (b == -1)
                    break;
                // Keeps the high byte's flags and field and replaces only the low byte with the
                // drawn type.
                attrTable[0][j] = (short) (attrTable[0][j] & 0xFF00 | b & 0xFF);
                if (isSpecialTile(b)) {
                    cursorLeft++;
                    cursorRight--;
                } else {
                    cursorTop--;
                }
            }
        }
        // Refreshes row 1 so it mirrors the final hand; empty slots are stored as -1 through the
        // byte cast.
        for (int i = 5; i >= 0; i--)
            attrTable[1][i] = (short) (byte) (attrTable[0][i] & 0xFF);
    }
    /**
     * Splits the remaining tiles into special (cursorRight) and other (cursorTop) totals, which
     * fillHand and canPlaceTile read.
     */
    
    public static void countDeck() {
        cursorRight = 0;
        cursorTop = 0;
        for (int i = 0; i < cardCounts.length; i++) {
            if (isSpecialTile(i)) {
                cursorRight += cardCounts[i];
                continue;
            }
            cursorTop += cardCounts[i];
        }
    }
    /**
     * Starting counts cover types 0–25 and total 98 tiles: 42 special (9+12+9+8+4) and 56 others,
     * so countDeck leaves cursorRight 42 and cursorTop 56.
     */
    
    public static void initDeck() {
        cardCounts[0] = 9;
        cardCounts[1] = 2;
        cardCounts[2] = 2;
        cardCounts[3] = 4;
        cardCounts[4] = 12;
        cardCounts[5] = 2;
        cardCounts[6] = 3;
        cardCounts[7] = 2;
        cardCounts[8] = 9;
        cardCounts[9] = 1;
        cardCounts[10] = 1;
        cardCounts[11] = 4;
        cardCounts[12] = 2;
        cardCounts[13] = 6;
        cardCounts[14] = 8;
        cardCounts[15] = 2;
        cardCounts[16] = 1;
        cardCounts[17] = 6;
        cardCounts[18] = 4;
        cardCounts[19] = 6;
        cardCounts[20] = 4;
        cardCounts[21] = 2;
        cardCounts[22] = 2;
        cardCounts[23] = 1;
        cardCounts[24] = 2;
        cardCounts[25] = 1;
        cardCounts[26] = 0;
        cardCounts[27] = 0;
        cardCounts[28] = 0;
        cardCounts[29] = 0;
        cursorLeft = 0;
        countDeck();
    }
    /**
     * Counts copies of type in every hand slot but the last. A type already held three or more
     * times is refused unless its remaining count, with the drawn tile, is at least cursorTop +
     * cursorRight. For example, with three held, 9 of that type left and 40 tiles in total, it is
     * refused.
     */
    
    public static boolean canPlaceTile(int type) {
        int m = 0;
        for (int i = 0; i < attrTable[0].length - 1; i++) {
            if ((byte) (attrTable[0][i] & 0xFF) == type)
                m++;
        }
        if (m >= 3 && cardCounts[type] + 1 < cursorTop + cursorRight)
            return false;
        return true;
    }
    /**
     * Always re-initialises the game, cursor, key map and round, and clears the per-turn markers.
     * While initialized is set, it returns before resetting the timer, player state, unit arrays
     * and deck.
     */
    
    public static void resetGame3() {
        initGame();
        resetCursor();
        setKeyMap(actionKeyMasks);
        startRound();
        animGroup = 0;
        lastPlayedCard = -1;
        bitShift = 0;
        cursorFrame = -1;
        hasSelection = false;
        nextState = -1;
        if (initialized)
            return;
        restoreDefaults();
        hitFlag = false;
        canAct = true;
        cursorBottom = 0;
        turnCount = 0;
        activeIndex = 0;
        initUnitArrays();
        resetDeck();
        // In a one-computer game, bit 13 of flags2 is cleared at start; advanceGameFlow case 5
        // clears the same bit when a game ends.
        if (isSinglePlayer() && (flags2 & 0x2000) >> 13 == 1)
            flags2 = (short) (flags2 & 0xFFFFDFFF);
    }
    /**
     * Cases fall through on purpose: 1 sets canAdvance and then runs case 3, and 6 saves data
     * (when not paused) and then runs case 7. Case 7 goes to case 2 when canAdvance is set, and to
     * case 4 otherwise.
     */
    
    public static void switchScreen(int mode) {
        switch (mode) {
            case 1:
                canAdvance = true;
            case 3:
                if (isSinglePlayer() && !paused) {
                    if (cellFlags[activeIndex] == 0 && nextState == 0)
                        resetBoard();
                    // Drives the state machine to state 17 in one call, using 500 ms updateState
                    // steps. inSequence lets advanceGameFlow skip its overlay guards during this,
                    // and states 14 and 15 are cut short to 17 so no end-of-game event is shown.
                    if (nextState != 0) {
                        inSequence = true;
                        while (nextState != 17) {
                            updateState(500L);
                            if (nextState == 15 || nextState == 14) {
                                nextState = 17;
                                continue;
                            }
                            advanceGameFlow();
                        }
                        inSequence = false;
                    }
                    if (anyItemReady()) {
                        switchScreen(7);
                        return;
                    }
                    seekIndex(27);
                    return;
                }
                switchScreen(7);
                return;
            case 0:
                clearNavigation();
                fullScreen = false;
                alertShown = false;
                resetFrameTime();
                resetKeyState();
                // Sub-screen 7 is used when the active slot's flag is zero and 8 otherwise,
                // matching the choice made in endRound.
                setSubScreen((cellFlags[activeIndex] == 0) ? 7 : 8);
                setKeyMap(actionKeyMasks);
                if (paused)
                    setLines(cardIds, 166, 3 * rowHeight + buttonImages[0]
                            .getHeight() + buttonImages[0]
                            .getHeight(), 0);
                return;
            case 4:
                cursorCol = -1;
                fullScreen = false;
                alertShown = false;
                // State 13 makes advanceGameFlow save data, rebuild navigation and move
                // currentState to 7.
                nextState = 13;
                delayMs = 0L;
                return;
            case 6:
                if (!paused) {
                    saveGameData(4);
                    saveGameData(1);
                }
            case 7:
                if (paused)
                    flags |= 0x8;
                if (paused && !endingFlag)
                    cursorCol = -1;
                if (canAdvance) {
                    switchScreen(2);
                    return;
                }
                switchScreen(4);
                return;
            case 5:
                clearNavigation();
                fullScreen = false;
                alertShown = false;
                if (isSinglePlayer())
                    choice = 1;
                selection = -1;
                finishFrame();
                clearAnimation();
                resetGame3();
                setSubScreen(7);
                return;
            case 2:
                clearNavigation();
                fullScreen = false;
                alertShown = false;
                currentState = 12;
                return;
            default:
                break;
        }
    }
    /**
     * Runs once per tick after prepareTurn. It does nothing while a delay is pending, an overlay
     * or animation is up, or the state machine is not idle at 0.
     */
    
    public static final void checkPlayerTurn() {
        processMenuEvents();
        if (delayMs > 0L)
            return;
        if (fullScreen || sliding || alertShown)
            return;
        if (nextState != 0)
            return;
        if (cellFlags[activeIndex] == 0) {
            applyTriggers();
            return;
        }
        // generateGrid is retried each tick until it returns true; inputHeld then latches so the
        // search is not repeated, and advanceGameFlow state 0 picks it up.
        if (!inputHeld &&
                generateGrid())
            inputHeld = true;
    }
    /**
     * Runs only after state 17 has set canAct. Without a selection, outside paused mode, it shows
     * event 27 for 3000 ms and keeps the round open.
     */
    
    public static final void endRound() {
        if (!canAct)
            return;
        if (nextState == 33)
            return;
        if (!hasSelection && !paused) {
            startEvent(27, (short) 1, 3000L, true);
            return;
        }
        cursorRow2 = 3;
        cursorCol2 = 3;
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
                board[i][j] = (short) (board[i][j] & 0xFFFFFFDF);
                board[i][j] = (short) (board[i][j] & 0xFFFFBFFF);
                board[i][j] = (short) (board[i][j] & 0xFFFFFBFF);
                // The mask reads 0xFFFFC7FF, clearing bits 11–13.
                board[i][j] = (short) (board[i][j] & 0xFFFFC7FF + 0);
            }
        }
        // Precedence makes this (cursorBottom % choice) * 1. With choice 2, a count of 2 redeals
        // unless the hand is kept or was just read back from record 3 (its redeal was saved with
        // it), and a count of 4 (choice * 2) always redeals and resets to 0.
        if (!initialized && !isHandKept() && cursorBottom != 0 && cursorBottom % choice * 1 == 0)
            dealHand();
        if (cursorBottom == choice * 2) {
            dealHand();
            cursorBottom = 0;
        }
        for (int j = 0; j < 6; j++) {
            // An empty hand slot whose bits 10–12 field is not 4 sends the flow to state 24 and
            // stops the round from restarting.
            if ((byte) (attrTable[0][j] & 0xFF) == -1 && (attrTable[0][j] & 0x1C00) >> 10 != 4) {
                nextState = 24;
                hitY = 24;
                canAct = false;
                return;
            }
        }
        // Clears bits 8 and 9 and the bits 10–12 field on each slot and resyncs row 1, before the
        // hand is refilled.
        for (int k = 0; k < 6; k++) {
            attrTable[0][k] = (short) (attrTable[0][k] & 0xFFFFFDFF);
            attrTable[0][k] = (short) (attrTable[0][k] & 0xFFFFFEFF);
            attrTable[0][k] = (short) (attrTable[0][k] & 0xFFFFE3FF + 0);
            attrTable[1][k] = (short) (byte) (attrTable[0][k] & 0xFF);
        }
        resetSearchState();
        if (isSinglePlayer() && cellFlags[activeIndex] == 0)
            turnCount++;
        if (cellFlags[activeIndex] != 0) {
            setDifficulty(cellFlags[activeIndex]);
            resetGame2();
        }
        lastPlayedCard = -1;
        bitShift = 0;
        cursorFrame = -1;
        bonusMode = false;
        // Exactly one refill path runs. resetProgress is used at a multiple of choice when not
        // initialized, applyTileMap in paused mode, and fillHand otherwise.
        if (!initialized && cursorBottom != 0 && cursorBottom % choice * 1 == 0) {
            resetProgress();
        } else if (paused) {
            applyTileMap();
        } else {
            fillHand();
        }
        if (initialized)
            initialized = false;
        restoreDefaults();
        canAct = false;
        nextState = 0;
        hitY = 0;
        lockA = 0;
        delayMs = 0L;
        bannerY = 0;
        // Marks the turn start; advanceGameFlow measures the computer's thinking delay from this.
        frozenTime = clock;
        if (cellFlags[activeIndex] != 0) {
            // Gives a roll from 0 to 100, so a combo of 30 lets inputHeld be set on 31 of 101
            // rolls. The computer then plays with no bestWord.
            int ru = 0 + (random.nextInt() & Integer.MAX_VALUE) % 101;
            if (combo >= ru) {
                bestWord = null;
                inputHeld = true;
            }
            if (currentPage != 27)
                setSubScreen(8);
        } else if (paused) {
            if (cardIds[0] == 117 || cardIds[0] == 133 || cardIds[0] == 143)
                setSubScreen(3);
        } else if (currentPage != 27) {
            setSubScreen(7);
        }
        repaintCanvas();
    }
    /**
     * Moves the turn one step through nextState. Most states play a sound and call advancePhase,
     * or start a timed event. Each call handles one state, and a pending delay or a visible
     * overlay holds it back unless inSequence is set.
     */
    
    public static final void advanceGameFlow() {
        if (delayMs > 0L)
            return;
        if (!inSequence && ((fullScreen &&
                currentState != 11) || sliding || alertShown))
            return;
        // When time runs out and no input is pending, the human path calls advanceTutorial, the
        // computer path sets inputHeld, and the state returns to 0.
        if (timeOver)
            if (!inputHeld) {
                if (cellFlags[activeIndex] == 0) {
                    advanceTutorial();
                } else {
                    inputHeld = true;
                }
                nextState = 0;
            }
        switch (nextState) {
            case 0:
                if (inputHeld) {
                    if (cellFlags[activeIndex] != 0 && clock - frozenTime < 2700L) {
                        // Makes a computer move land between 2700 and 4600 ms after frozenTime.
                        // With 1000 ms already gone and a roll of 500, the delay is 2700 + 500 -
                        // 1000 = 2200 ms.
                        long t = 2700 + (random.nextInt() & Integer.MAX_VALUE) % 1901 - (clock - frozenTime);
                        setTimerDelay((int) t, 1);
                    } else {
                        nextState = 1;
                    }
                    musicQueued = true;
                }
                return;
            case 1:
                finishFrame();
                if (cellFlags[activeIndex] != 0)
                    placeBestWord();
                // A human move succeeds when moveToFreeCell returns true, and a computer move when
                // placeBestWord left a bestWord.
                if ((cellFlags[activeIndex] == 0 && moveToFreeCell()) || (cellFlags[activeIndex] != 0 && bestWord != null)) {
                    nextState = 7;
                } else {
                    // lastError 3 marks a computer with no word and 4 a human with no rows; for
                    // these, advancePhase is skipped so state 6 handles them directly.
                    if (cellFlags[activeIndex] != 0 && bestWord == null)
                        lastError = 3;
                    if (cellFlags[activeIndex] == 0 && lastRowCount == 0)
                        lastError = 4;
                    nextState = 6;
                }
                if (nextState != 7) {
                    playSound("a5.mid");
                    if (lastError != 4 && lastError != 3)
                        advancePhase();
                    return;
                }
                break;
            case 3:
                playSound("a3.mid");
                advancePhase();
                return;
            case 7:
                playSound("a6.mid");
                advancePhase();
                if (isSinglePlayer() && cellFlags[activeIndex] == 0)
                    addBonusScore();
                cursorBottom = 0;
                return;
            case 8:
                hitFlag = false;
                if (bufferB[activeIndex] == 0 && !paused) {
                    setTimerDelay(2000, 11);
                } else {
                    setTimerDelay(1000, 11);
                }
                return;
            case 9:
                playSound("a3.mid");
                advancePhase();
                return;
            case 11:
                if (bufferB[activeIndex] > 0 && !paused)
                    playSound("a7.mid");
                advancePhase();
                return;
            case 6:
                // Errors 1, 2, 3 and 5 each show their own event for 3000 ms. Error 4 and any
                // other value go on to state 16.
                switch (lastError) {
                    case 1:
                        startEvent(16, (short) 1, 3000L, false);
                        return;
                    case 2:
                        if (isSinglePlayer() && cellFlags[activeIndex] == 0 && (flags2 & 0x1) == 1)
                            failCount++;
                        startEvent(14, (short) 1, 3000L, false);
                        return;
                    case 3:
                        startEvent(18, (short) 1, 3000L, false);
                        return;
                    case 5:
                        startEvent(15, (short) 1, 3000L, false);
                        return;
                    case 4:
                        nextState = 16;
                        break;
                    default:
                        nextState = 16;
                        return;
                }
                return;
            case 16:
                resetBoard();
                // A human without bit 0 of flags2, with time left and rows counted, gets another
                // try: state 0, or 17 when driven from switchScreen.
                if ((flags2 & 0x1) != 1 && cellFlags[activeIndex] == 0 && !timeOver && lastRowCount > 0) {
                    inputHeld = false;
                    nextState = inSequence ? 17 : 0;
                    musicQueued = false;
                    return;
                }
                // Otherwise the turn counts. Reaching choice * 2 goes to state 3; anything else
                // goes to state 5 to check for the end of the game.
                cursorBottom++;
                if (cursorBottom == choice * 2) {
                    nextState = 3;
                    return;
                }
                nextState = 5;
                break;
            case 5:
                // When anyItemReady reports true, the game ends with state 14 if the active flag
                // is zero and 15 otherwise. If not, finishTurn hands over and state 17 waits for
                // endRound.
                if (anyItemReady()) {
                    flags2 = (short) (flags2 & 0xFFFFDFFF);
                    if (isSinglePlayer())
                        computeFinalScore();
                    nextState = (cellFlags[activeIndex] == 0) ? 14 : 15;
                    break;
                }
                advanceCursor();
                nextState = 17;
                if (noHumanSlots() && !paused) {
                    startEvent(17, (short) 1, -1L, false);
                    break;
                }
                return;
            case 13:
                saveGameData(2);
                clearNavigation();
                initNavigation();
                seekIndex(16);
                canAdvance = false;
                currentState = 7;
                break;
            case 14: {
                blinkTimer = 0L;
                blinkOn = false;
                int eventId = isSinglePlayer() ? 22 : 24;
                setLevel2(0);
                startEvent(eventId, (short) 1, -1L, false);
                break;
            }
            case 15:
                blinkTimer = 0L;
                blinkOn = false;
                setLevel2(1);
                startEvent(23, (short) 1, -1L, false);
                break;
            case 18:
                blinkOn = false;
                clearAnimation();
                if (!isSinglePlayer() && currentState == 9) {
                    nextState = 13;
                    return;
                }
                startEvent(25, (short) 1, -1L, false);
                break;
            case 19:
                return;
            case 24:
                if (!paused || cardIds == null || cardIds[0] != 117 && cardIds[0] != 133 && cardIds[0] != 143)
                    playSound("a4.mid");
                advancePhase();
                return;
            case 17:
                // Re-enables endRound, which rejects calls until canAct is set here.
                canAct = true;
                System.gc();
                return;
            case 33:
                startEvent(19, (short) 5, -1L, true);
                return;
            default:
                return;
        }
    }
    /**
     * Returns true only when each of the first choice entries of cellFlags is zero, including when
     * choice is 0.
     */
    
    public static final boolean noHumanSlots() {
        for (int i = 0; i < choice; i++) {
            if (cellFlags[i] != 0)
                return false;
        }
        return true;
    }
    /**
     * Returns true when exactly one of the first choice players has a non-zero flag; for example,
     * flags 0 and 3 with choice 2 give true.
     */
    
    public static final boolean isSinglePlayer() {
        int count = 0;
        for (int i = 0; i < choice; i++) {
            if (cellFlags[i] != 0)
                count++;
        }
        return (count == 1);
    }

    /*
     * Runs a game canvas whose per-frame update advances a countdown timer, a board of packed short
     * cells and a level-intro sprite that glides between waypoints. It also reads a small config
     * resource and bit-packed dictionary resources. All game state is static and shared by the update
     * and paint methods, and nextState selects which branch of updateState runs. setTimerDelay and
     * tickTimer switch nextState once a delay expires. Dictionary loading needs a fixed order:
     * loadDictionary reads the header from "<name>.0", then repeated readChunk calls fill 3-byte
     * records from "<name>.1", "<name>.2" and so on until it returns 0, and closeStream resets the
     * reader fields.
     */
	/**
	 * A zero delay switches nextState at once; otherwise tickTimer switches it to yTile when the
	 * delay runs out.
	 */
	
    public static void setTimerDelay(int delay, int yTile) {
		delayMs = (long)delay;
		hitY = yTile;
		if (delayMs == 0)
			nextState = hitY;
	}
	/**
	 * The delayMs > 0 guard makes the switch happen once. For example, a 1000 ms delay ticked by
	 * 400 ms goes 600, 200, then clamps to 0 and sets nextState on the third tick.
	 */
	
    public static final void tickTimer(long delta) {
		if (delayMs > 0) {
			delayMs = delayMs - delta;
			if (delayMs < 0)
				delayMs = 0;
			if (delayMs == 0)
				nextState = hitY;
		}
	}
	/**
	 * Order matters: the second animation takes precedence over everything, and full-screen or
	 * alert overlays block the board logic unless a sequence is running.
	 */
	
    public static final void updateState(long delta) {
		if (sliding) {
			advanceSlide(delta);
			if (!sliding) {
				fullScreen = true;
				initNavigation();
				seekIndex(20);
				// Cancels any pending timer so an old target state cannot fire after the overlay
				// opens.
				delayMs = 0;
			}
			return;
		}
		if (!inSequence && (fullScreen || alertShown)) {
			updateFrame(delta);
			return;
		}
		if (inSequence && busy)
			update(delta);

		if (!anyItemReady() && !paused)
			updateTimer(delta);

		tickTimer(delta);
		updateMenu(delta);
		// While an item is ready, the blink flag flips every 400 ms of accumulated time.
		if (anyItemReady() && selection != 25) {
			blinkTimer += delta;
			if (blinkTimer > 400) {
				blinkTimer = 0;
				blinkOn = !blinkOn;
			}
		}
		switch (nextState) {
		case STATE_MENU3:
		case STATE_MENU5:
			animTicks2 += delta;
			for (int i = 0; i < board.length; i++)
				for (int j = 0; j < board[i].length; j++) {
					growTile(i, j);
					updateTile(i, j);
				}
			// Subtracts 60 once per frame to keep the tick counter near one 60 ms cycle.
			if (animTicks2 > 60)
				animTicks2 -= 60;
			// Runs only after every cell has finished and the timer is idle. The setTimerDelay
			// call at the end makes delayMs nonzero, so this block does not run again before the
			// state changes.
			if ((!hasUnfinishedCells()) && (delayMs == 0)) {
				resetAudio();
				// A pending intro frame restarts the intro chain from its first 5-bit slot before
				// the level-clear state.
				if (cursorFrame != -1) {
					repaintCanvas();
					bitShift = 0;
					loadNextLevel();
					nextState = STATE_INGAME_GAMECLEAR;
					break;
				}
				if (hitFlag) {
					nextState = STATE_INIT_GAME;
					break;
				}
				if (nextState == STATE_MENU5) {
					clearUnitLevels();
					endTurn();
				}
				setTimerDelay(1000, STATE_LOADING_SPLASH);
			}
			break;
		case STATE_INGAME_ANIM:
			advanceAnimation(delta);
			if (!animating) {
				nextState = STATE_INGAME;
			}
			break;
		case STATE_INGAME_OVERVIEW:
			animTicks2 += delta;
			// Multiplication binds tighter than the shift, so the step is (208 * animTicks2) >>
			// 11. animTicks2 keeps growing here, so the banner speeds up; at animTicks2 = 100 the
			// step is 10 pixels.
			bannerX += WIDTH * animTicks2 >> 11;
			if (bannerX > WIDTH) {
				nextState = STATE_LOADING_IN_GAME;
			}
			break;
		case STATE_INGAME_OVERVIEW2:
			animTicks2 += delta;
			// Only column 0 of the first six rows animates here, so the board needs at least six
			// rows.
			for (int slot = 0; slot < 6; slot++)
				growTile(slot, 0);
			if (animTicks2 > 60)
				animTicks2 -= 60;
			if ((!hasUnfinishedCells()) && (delayMs == 0)) {
				if (paused) {
					nextState = STATE_MENU1;
					canAct = true;
				} else {
					nextState = STATE_INGAME_STATUS;
				}
			}
			break;
		case STATE_INGAME_GAMECLEAR:
			updateLevelMove(delta);
			if (cursorFrame == -1) {
				nextState = STATE_MENU3;
			}
			break;
		}
	}
	/**
	 * Finalizes only cells whose phase field (bits 11-13) has reached 4 or more.
	 */
	
    public static final void updateTile(int i, int j) {
		if ((((board[i][j]) & (7 << 11)) >> (11)) >= 4) {
			if ((nextState == STATE_MENU3)
					&& (((board[i][j]) & (31)) != (31))) {
				processTile(i, j);
				// The mask 0xff3f clears bits 6 and 7 so the active index becomes the cell's
				// owner.
				board[i][j] = (short)(((board[i][j]) & (0xff3f)) + (activeIndex << 6));
			}
			// 255 sets the low eight bits; clearing bit 5 below leaves 223, whose low five bits
			// are still 31.
			if (nextState == STATE_MENU5)
				board[i][j] = 255;
			// löschen
			board[i][j] &= ~(1 << (0x0e));
			board[i][j] &= ~(1 << (0x0a));
			// Animationsphase löschen
			board[i][j] = (short)(((board[i][j]) & (~(7 << (0x0b)))) + (0 << (11)));
			board[i][j] &= ~(1 << (0x05));
		}
	}
	/**
	 * Always false outside the in-game state, and false when choice is 0; otherwise true once any
	 * of the first choice counters reaches bonusTime.
	 */
	
    public static boolean anyItemReady() {
		for (int i = 0; i < choice; i++) {
			if (currentState == STATE_INGAME) {
				if (bufferA[i] >= bonusTime)
					return true;
			}
		}
		return false;
	}
	/**
	 * Counts cells from the cursor, down the column when bestDir is 0 and along the row otherwise,
	 * and stops at the first cell whose low five bits are 31 or at index 7. Starting at row 4 with
	 * row 6 marked, wordLength becomes 2. The board must be at least 7 by 7.
	 */
	
    public static boolean moveToFreeCell()
	{
		if (tryPlaceWord())
		{
			int i = 0;

			if (bestDir == 0)
			{

				for (int ap1 = cursorRow3; ap1 < 7; ap1++)
				{
					if (((((board[(ap1)][(cursorCol3)]) & (31)) == (31)) ? 1 : 0) != 1)
					{
						i++;
						continue;
					}
					break;
				}
			}
			else
			{

				for (int aq1 = cursorCol3; aq1 < 7; aq1++)
				{
					if (((((board[(cursorRow3)][(aq1)]) & (31)) == (31)) ? 1 : 0) != 1)
					{
						i++;
						continue;
					}
					break;
				}
			}
			wordLength = i;
			return true;
		}
		return false;
	}
	/**
	 * A flagged cell (bit 5) scores for the active index; an unflagged cell owned by another index
	 * changes hands; a cell already owned by the active index is left alone.
	 */
	
    public static void processTile(int i, int j) {
		if ((((board[i][j]) & (1 << (5))) >> (5)) == 1)
			countTileHit(i, j);
		else if ((((board[i][j]) & (3 << (6))) >> (6)) != activeIndex)
			releaseTile(i, j);
	}

    public static void countTileHit(int i, int j) {
		bufferA[activeIndex]++;
		if (isThreeApart((byte) i, (byte) j))
			bufferB[activeIndex]++;
		if (isCompatible((byte) i, (byte) j))
			hitFlag = true;
	}
	/**
	 * Moves one point from the previous owner to the active index, and clamps the loser at zero.
	 */
	
    public static void releaseTile(int i, int j) {
		int tileVal = (((board[i][j]) & (3 << (6))) >> (6));
		bufferA[activeIndex]++;
		bufferA[tileVal]--;
		if (bufferA[tileVal] < 0)
			bufferA[tileVal] = 0;
	}
	/**
	 * Cycles through 0 to choice - 1; with choice 3, index 2 wraps to 0.
	 */
	
    public static void advanceCursor() {
		if (activeIndex < choice - 1)
			activeIndex++;
		else
			activeIndex = 0;
	}
	/**
	 * bonusMode is held true only while decodeBytes runs and is cleared on every return path.
	 * decodeResult is preset to 3, and only a result of 1 continues.
	 */
	
    public static int decodeChar(byte[] data, int pos) {
		bonusMode = true;
		decodeResult = 3;
		decodeStack[0] = -1;
		decodeBytes(data, pos);
		if (decodeResult != 1) {
			bonusMode = false;
			return -1;
		}
		// Each 3-byte record keeps a 17-bit child index in bit 0 of its first byte and the next
		// two bytes; bytes 0x01, 0x02, 0x03 give (1 << 16) + (2 << 8) + 3 = 66051.
		int node = (((altCompressedData[decodeStack[decodeIndex] * 3]) & (1)) << (16))
				+ (toUnsigned(altCompressedData[decodeStack[decodeIndex] * 3 + 1]) << (8))
				+ (toUnsigned(altCompressedData[decodeStack[decodeIndex] * 3 + 2]));
		if (node != 0) {
			int check;
			// The decrement cancels the loop's first increment, so the scan starts at the child
			// record itself.
			node--;
			do {
				node++;
				check = ((((altCompressedData[node * 3]) & (1)) << (16))
						+ (toUnsigned(altCompressedData[node * 3 + 1]) << (8))
						+ (toUnsigned(altCompressedData[node * 3 + 2])));
				if (check == 0) {
					// Bits 1-5 index the first letter table; the result is that letter's offset
					// from 'a'.
					int value = (((altCompressedData[node * 3]) & (31 << (1))) >> (1));
					int letter = decodeTables[0][value] - 'a';
					bonusMode = false;
					return letter;
				}
			} while ((((((altCompressedData[node * 3]) & (1 << (6))) >> (6))) != 1));
		}
		bonusMode = false;
		return -1;
	}
	/**
	 * timingTable holds six ints per frame: start x, start y, end x, end y, a duration d and a
	 * hold h, and the whole move lasts 3d/2.
	 */
	
    public static void updateLevelMove(long deltaTime)
	{
		int j, k, l;

		if (cursorFrame < 0)
			return;

		// The -1 sentinel from loadNextLevel makes the first frame after loading start the clock
		// at 0 instead of adding that frame's delta.
		if (cursorTime == -1)
		{
			cursorTime = 0;
			return;
		}
		cursorTime += deltaTime;
		if (cursorTime > 3 * movementPaths[cursorFrame * 6 + 4] / 2)
		{
			clearAnimation();

			// bitShift was already advanced by loadNextLevel, so this looks at the next queued
			// slot; 20 or more, including the all-ones value of -1, ends the chain.
			if ((((lastPlayedCard) & (31 << (bitShift * 5))) >> (bitShift * 5)) >= 20)
			{

				lastPlayedCard = -1;
				bitShift = 0;
				cursorFrame = -1;
				return;
			}
			loadNextLevel();
			return;
		}
		if (animPhase == 2) {
			animImage = null;
		}

		// With d = 1000 and h = 100, k = 1300: the sprite moves halfway from 0 to 650 ms, holds at
		// the midpoint until 850 ms, then finishes by 1500 ms, where (1500 - 200) / 1300 gives the
		// end point.
		k = (3 * movementPaths[cursorFrame * 6 + 4] / 2) - (2 * movementPaths[cursorFrame * 6 + 5]);
		if (cursorTime < k / 2) {
			j = (movementPaths[cursorFrame * 6] + (movementPaths[cursorFrame * 6 + 2] - movementPaths[cursorFrame * 6])
					* (int) (cursorTime) / k);
			l = (movementPaths[cursorFrame * 6 + 1] + (movementPaths[cursorFrame * 6 + 3] - movementPaths[cursorFrame * 6 + 1])
					* (int) (cursorTime) / k);

			animCount2 = j;
			deckReady = l;

			return;
		}
		k = (3 * movementPaths[cursorFrame * 6 + 4] / 2) - (2 * movementPaths[cursorFrame * 6 + 5]);
		if (cursorTime > 3 * movementPaths[cursorFrame * 6 + 4] / 2 - (k / 2)) {
			j = (movementPaths[cursorFrame * 6] + (movementPaths[cursorFrame * 6 + 2] - movementPaths[cursorFrame * 6])
					* ((int) cursorTime - (2 * movementPaths[cursorFrame * 6 + 5])) / k);
			l = (movementPaths[cursorFrame * 6 + 1] + (movementPaths[cursorFrame * 6 + 3] - movementPaths[cursorFrame * 6 + 1])
					* ((int) cursorTime - (2 * movementPaths[cursorFrame * 6 + 5])) / k);

			animCount2 = j;
			deckReady = l;

			return;
		}
	}
	/**
	 * lastPlayedCard is a queue of 5-bit frame indices consumed from bitShift upward; frames
	 * already set in animGroup are skipped, and any value of 20 or more empties the queue.
	 */
	
    public static void loadNextLevel()
	{
		do
		{
			cursorFrame = (((lastPlayedCard) & (31 << (bitShift * 5))) >> (bitShift * 5));

			bitShift++;
			if (cursorFrame >= 20)
			{

				lastPlayedCard = -1;
				bitShift = 0;
				cursorFrame = -1;
				finishFrame();
				return;
			}

		} while ((animGroup & (1 << cursorFrame)) == (1 << cursorFrame));

		setSubScreen(8);
		playSound("01.mid");
		int fileID;
		int animID;
		// Frames 0-9 and 10-19 load from two sprite files; only the low byte of animID is passed
		// on, so frame 12 yields 0x6002 and then 2.
		if (cursorFrame < 10) {
			animID = 0x6100 + cursorFrame;
			fileID = 'a';
		} else {
			animID = 0x6000 + (cursorFrame - 10);
			fileID = 'a' - 1;
		}

		short[] procSeq = { 0 };
		short[][] procSpecial = { { (short)(animID & 0x00FF), 0, -1, -1 } };
		Image[] animImages = loadSpriteImages((byte) fileID, new Image[procSeq.length],
				procSeq, procSpecial, (byte) -1, null);
		cursorImage = null;
		cursorImage = animImages[0];

		// the intro text box is shown only the first time a level is reached
		selection = -1;
		// bestTime remembers every frame ever shown, so the text box (selection 26) appears only
		// on the first visit.
		if ((((bestTime) & (1 << cursorFrame)) != (1 << cursorFrame))) {
			selection = 26;
			setLevel2(3);
		}

		animCount2 = movementPaths[cursorFrame * 6];
		deckReady = movementPaths[cursorFrame * 6 + 1];

		bestTime |= (1 << cursorFrame);
		animGroup |= (1 << cursorFrame);

		// Marks the new frame so updateLevelMove skips one delta before timing starts.
		cursorTime = -1;
	}

    public static final void releaseImages2() {
		cursorImage = null;
		if (frameImages != null) {
			// Assumes frameImages has at least 20 slots.
			for (int idx = 0; idx < 20; idx++)
				frameImages[idx] = null;
			frameImages = null;
		}
		System.gc();
	}
	/**
	 * Draws nothing until the move clock has really started.
	 */
	
    public static void paintLevelIntro(Graphics g)
	{
		int j;
		if (cursorTime <= 0)
			return;
		if (cursorFrame < 0)
			return;

		if (selection == 26)
		{
			// The box is at least 173 pixels wide, and is centered and raised by a quarter of the
			// text height.
			int boxW = Math.max(173, bonusY + 2 + 2);
			int boxH = animOffset + 2 * rowHeight + 2 + 5;

			j = countLines(selection, boxW - 2 - 2);
			drawFrame(g, WIDTH - boxW >> 1,
					(HEIGHT - boxH >> 1) - (animOffset >> 2),
					boxW,
					boxH + (animOffset >> 1));
			drawPageLines(g, selection, (WIDTH - boxW >> 1) + 2,
					(HEIGHT - boxH >> 1) - (animOffset >> 2) + 2
							+ (j > 2 * rowHeight / rowHeight ? 0 : (2 * rowHeight / rowHeight - j) * rowHeight / 2),
					boxW - 2 - 2,
					j > 2 * rowHeight / rowHeight ? 1 : 2 * rowHeight,
					0,
					3);
			g.setClip(0, 0, WIDTH, HEIGHT);
			g.drawImage(cursorImage, WIDTH / 2 - (cursorImage.getWidth() / 2),
					HEIGHT / 2 - (cursorImage.getHeight() / 2),
					(Graphics.TOP | Graphics.LEFT));
			paintMenu3(g);
			g.setClip(
					0,
					0,
					WIDTH,
					HEIGHT);
			return;
		}

		g.setClip(0, 0, WIDTH, HEIGHT);
		g
				.drawImage(cursorImage, animCount2
						- (cursorImage.getWidth() / 2), deckReady
						- (cursorImage.getHeight() / 2),
						(Graphics.TOP | Graphics.LEFT));

		// An arrow is drawn only for horizontal moves, and not during a hold while x is in 87-121
		// around the screen center.
		if (movementPaths[cursorFrame * 6 + 3] != movementPaths[cursorFrame * 6 + 1])
			return;

		if ((2 * movementPaths[cursorFrame * 6 + 5] != 0) && (animCount2 >= 87
				&& animCount2 <= 121))
			return;

		// Argument 0 is passed when x increases and 1 when it decreases; a move with no x change
		// gets no arrow.
		if (movementPaths[cursorFrame * 6 + 2] - movementPaths[cursorFrame * 6] > 0)
			drawArrow( g,cursorImage.getWidth(),
					4 * cursorImage.getHeight() / 5,
					animCount2, deckReady - (cursorImage.getHeight() / 3),
					0);
		else if (movementPaths[cursorFrame * 6 + 2]
				- movementPaths[cursorFrame * 6] < 0)
			drawArrow(g,cursorImage.getWidth(),
					4 * cursorImage.getHeight() / 5,
					animCount2, deckReady - (cursorImage.getHeight() / 3),
					1);
	}
	/**
	 * Expects a first character, two skipped characters, then the tag. configValid becomes true
	 * only when the first character is 't' and the trimmed tag is not "Null"; any exception clears
	 * it, and buildTag is null whenever the config is invalid.
	 */
	
    public final static void readConfig()
	{

		try
		{
			DataInputStream bufferedInputStream = new DataInputStream(java.lang.Class.forName("M").getResourceAsStream("/gmg"));
			InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream);
			int fileSize = bufferedInputStream.available();
			int value1 = inputStreamReader.read();
			inputStreamReader.skip(2);
			int readStatus;
			char[] chArray;
			if (fileSize > 3)
			{

				if ((readStatus = inputStreamReader.read(chArray = new char[fileSize - 3], 0, fileSize - 3)) != -1)
				{

					buildTag = new String(chArray, 0, fileSize - 3);
					buildTag = buildTag.trim();

					if ((value1 == 't') && (buildTag.compareTo("Null") != 0))
						configValid = true;
				}
			}
			else if (fileSize == 0)
			{

				int index2 = 0;
				chArray = new char[256];

				while (inputStreamReader.read(chArray, index2++, 1) != -1)
					;

				if (index2 > 1)
				{
					buildTag = new String(chArray, 0, index2);
					buildTag = buildTag.trim();
					if ((value1 == 't') && (buildTag.compareTo("Null") != 0))
						configValid = true;
				}
			}

			bufferedInputStream.close();
		}
		catch (Exception ex)
		{
			configValid = false;
		}

		if (!configValid)
			buildTag = null;
	}
	/**
	 * The parameter shadows the static nextState; it sets currentState. A failed image load is
	 * ignored and leaves backgroundImage null.
	 */
	
    public final static void loadBackground(String file,int nextState)
	{

		try {
			InputStream probe = java.lang.Class.forName("M").getResourceAsStream("/blackBG");
			if (probe != null) {
				hasBackground = true;
				probe.close();
			}
			else
				hasBackground = false;
		}
		catch (Exception ex) {
			hasBackground = false;

		}

		try
		{

			if (backgroundImage != null)
				backgroundImage = null;
			backgroundImage = Image.createImage(file);
		}
		catch (Exception ex)
		{

		}

		introTimer = 0;

		currentState = nextState;
	}
	/**
	 * Switches state and frees the background once more than 2000 ms have built up.
	 */
	
    public final static void countdownToState(long delta, int state) {
		introTimer += delta;

		if (introTimer > 2000) {
			currentState = (byte) state;
			releaseBackground();
			introTimer = 0;
		}
	}

    public final static void paintBackground(Graphics g) {
		g.setClip(0, 0, WIDTH, HEIGHT);

		// Black fills only in state 4 when the /blackBG resource exists; otherwise white.
		g.setColor(((currentState == STATE_MENU5) && (hasBackground)) ? 0x000000
				: 0xFFFFFF);
		for (int i = 0; i < HEIGHT; i++)
			g.drawLine(0, i, WIDTH, i);

		g.drawImage(backgroundImage, WIDTH / 2, HEIGHT / 2,
				(Graphics.HCENTER | Graphics.VCENTER));

	}

    public final static void releaseBackground() {
		backgroundImage = null;
		System.gc();
	}

    public void resetStream() {
		bitPos = 0;
		bytesRead = 0;
	}
	/**
	 * Returns the smallest n with 2^n > value: 0 gives 0, 4 gives 3, 255 gives 8. For 0x7FFFFFFF,
	 * tmpNum overflows to Integer.MIN_VALUE, whose value minus one is the largest int, so the loop
	 * stops at 31.
	 */
	
    public static int bitLength(int value) {
		int bits = 0;
		int tmpNum = 1;
		while (value > (tmpNum - 1)) {

			tmpNum <<= 1;
			bits++;
		}

		return bits;
	}
	/**
	 * Bits are read most significant first, and a new byte is fetched only after all eight are
	 * used; bytesRead counts bits, not bytes.
	 */
	
    public int readBit() {
		if (bitPos == 0) {
			try {
				bitBuffer = dataReader.readByte();
				bitPos = 8;

			} catch (Exception ex) {

			}
		}

		bitPos--;
		bytesRead++;

		return (((bitBuffer) & (1 << (bitPos))) >> (bitPos));
	}
	/**
	 * Reads exactly bitLength(maxVal) bits, most significant first; readBits(4) reads 3 bits.
	 */
	
    public int readBits(int maxVal) {

		int bits = bitLength(maxVal);
		int value = 0;

		for (int i = bits - 1; i >= 0; i--)
			value += readBit() << i;

		return value;
	}
	/**
	 * A name that is already set is reused. Otherwise bonusMode picks "dicBonus" or "dic".
	 */
	
    public void loadDictionary()
	{

		if (dataName == null)
		{

			if (bonusMode)
			{
				dataName = (new String("dicBonus"));
			}
			else
			{
				dataName = (new String("dic"));
			}
		}

		try
		{

			dataReader = new DataInputStream(java.lang.Class.forName("M").getResourceAsStream((new StringBuffer().append(dataName).append(".0")).toString()));

			// The header holds a 3-bit field, a 31-bit record count (boardRow), a 31-bit chunk
			// size in bits (boardCol) and an 8-bit field.
			readBits(4);

			boardRow = readBits(0x7FFFFFFF);

			boardCol = readBits(0x7FFFFFFF);

			readBits(255);

			// An optional letter table follows: a 31-bit count, then per entry an 8-bit length and
			// 5-bit letter indices. Only the first two bytes are kept, and 0xFF in the second
			// table marks a single-byte entry.
			if ((!bonusMode) && (readBit() == 1))
			{

				int lettersCount = readBits(0x7FFFFFFF);

				decodeTables = new byte[2][];
				decodeTables[0] = new byte[lettersCount];
				decodeTables[1] = new byte[lettersCount];

				for (int i = 0; i < lettersCount; i++)
					decodeTables[1][i] = (byte) 0xFF;

				for (int i = 0; i < lettersCount; i++) {
					int letterCount = readBits(255);
					StringBuffer tmpStrBuf = (new StringBuffer());

					for (int j = 0; j < letterCount; j++) {

						int index = readBits(letters.length - 1);
						tmpStrBuf.append(letters[index]);
					}

					byte[] tmpStr = tmpStrBuf.toString().getBytes();
					decodeTables[0][i] = tmpStr[0];
					if (tmpStr.length == 2)
						decodeTables[1][i] = tmpStr[1];
				}
			}

			dataReader.close();
			dataReader = null;

			// The next chunk file is "<name>.1".
			boardCount = 1;

			if (bonusMode) {
				altCompressedData = (new byte[boardRow * 3]);
				for (int i = 0; i < (altCompressedData.length); i++)
					altCompressedData[i] = 0;
			}
			else {
				compressedData = (new byte[boardRow * 3]);
				for (int i = 0; i < (compressedData.length); i++)
					compressedData[i] = 0;
			}

			instanceC = 0;

		} catch (Exception ex)
		{
		}

		System.gc();
	}
	/**
	 * Returns 0 and clears dataName and bonusMode once all records are loaded, otherwise 1. Each
	 * call reads one chunk file until boardCol bits are counted, so boardCol 240 gives ten 24-bit
	 * records per file, all into the table that bonusMode chose.
	 */
	
    public int readChunk() {
		byte[] comprData = (bonusMode) ? altCompressedData
				: compressedData;

		try {

			if (instanceC == boardRow) {
				dataName = null;
				bonusMode = false;
				return 0;
			}

			dataReader = new DataInputStream(java.lang.Class.forName("M")
					.getResourceAsStream((new StringBuffer().append(dataName)
							.append(".").append(boardCount)).toString()));

			this.resetStream();

			for (int i = instanceC; i < boardRow; i++) {
				comprData[i * 3] = dataReader.readByte();
				comprData[i * 3 + 1] = dataReader.readByte();
				comprData[i * 3 + 2] = dataReader.readByte();

				bytesRead += 3 * 8;
				instanceC++;

				if ((bytesRead >= boardCol) && (boardCol > 0)) {

					break;
				}
			}

			dataReader.close();
			dataReader = null;
			boardCount++;

		} catch (Exception ex) {
		}

		System.gc();
		return 1;
	}

    public void closeStream() {
		dataReader = null;
		boardRow = 0;
		boardCol = 0;
		boardCount = 0;
		instanceC = 0;
		bitBuffer = 0;
		bitPos = 0;
		bytesRead = 0;

		System.gc();
	}
	/**
	 * A null name makes the first loadDictionary choose a file from bonusMode.
	 */
	
    public MainCanvas() {
		dataName = null;
	}

    /**
     * Runs before the loads of a loading page: the page shows no soft keys while it loads.
     */
    public static void beginStateChange() {
        setSubScreen(10);
    }

    /**
     * The tutorial deals its own scripted hand, and a hand already emptied by the redeal after all
     * players passed has nothing left to return, so endRound keeps it instead of redealing.
     */
    public static boolean isHandKept() {
        return paused || isHandEmpty();
    }

    /**
     * Ends the intro sprite: its picture is dropped and no frame is pending any more.
     */
    public static void finishFrame() {
        cursorImage = null;
        cursorFrame = -1;
    }
}
