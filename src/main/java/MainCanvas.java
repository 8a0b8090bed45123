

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
    public static int playbackRequests = 0;
    // 1 while a playback request is pending, reset by playerUpdate or when the call fails
    public static int playbackPending = 0;
    /**
     * Registered as the listener of every player that openPlayer creates, so playerUpdate runs on
     * this object for all playback events.
     */
    public static MainCanvas instance;
    /**
     * Clock snapshot taken for the current frame; run() measures elapsed time against it.
     */
    /**
     * collectHintWords reads this after resetFrameTime to measure how many milliseconds each polling pass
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
     * When both low bits are set, every sound method returns at once; for example runFlags 7 gives 7
     * & 3 = 3 and is silent, while runFlags 1 can play.
     */
    public static int runFlags = 1;
    public static boolean repaintAfterResume = false;
    public static byte[][] palettes;
    public static byte[][][] colorStyles;
    public static byte[] imageBuffer;
    public static byte[] pageBuffer;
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
    public static int cheatDigits;
    public static int cheatModulus;
    /**
     * Due time of each queued key entry; 0 means due at once.
     */
    public static long[] keyTimes;
    /**
     * Queued key masks, each copied from a keyMap entry; queuedKeyCount counts them, up to 6.
     */
    public static int[] keyQueue;
    public static int queuedKeyCount = 0;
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
     * Holds keyCount queued key codes that updateListMenu handles in order; a successful select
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
     * finishLoadingPage fills only index 0 and sets keyCount to 1 before each updateListMenu call, so
     * one pending code is seen at a time.
     */
    public static int[] pendingKeys;
    /**
     * Count of valid entries in pendingKeys. collectHintWords and layoutListScene set it to zero so that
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
    public static byte[] glyphAtlasX;
    public static byte[] glyphAtlasY;
    public static Image fontImage;
    /**
     * Offset from the top of a line to the y passed to drawGlyph; baseline-anchored text is raised
     * by this amount.
     */
    public static int baselineOffset;
    public static byte[][] letterData = new byte[26][];
    public static int[] letterValues = new int[26];
    public static String[] letterNames = new String[26];
    /**
     * Character of each glyph slot; fontCharCount slots are in use.
     */
    /**
     * Font character set: a character's byte code is its index here, and encodeText searches only
     * the first fontCharCount entries.
     */
    public static char[] fontChars;
    public static int loadedFont = -1;
    public static int fontCharCount;
    /**
     * Number of glyph slots, which is the count stored in the font file plus 2.
     */
    public static int glyphSlotCount;
    /**
     * Pen advance given to the 254 code wherever text is drawn, measured or wrapped.
     */
    public static byte spaceAdvance = 1;
    /**
     * Vertical step between wrapped lines, also used for bottom and vertical-centre anchors.
     */
    public static int rowHeight = 0;
    /**
     * Expanded page text per cache slot, kept so loadPage can detect that a fresh expansion differs.
     */
    public static byte[][] expandedPages;
    /**
     * Ring of the five most recently checked pages, -1 when empty; nextRecentSlot is the next entry
     * to overwrite.
     */
    public static short[] recentPages;
    public static int nextRecentSlot = 0;
    /**
     * Encoded text by page number, filled by loadPack and cleared by unloadPack.
     */
    public static byte[][] pageTexts;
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
     * Value passed to enterScene for each group number.
     */
    /**
     * Menu type per currentPage: openMenu treats types 0 and 6 specially, and drawMenuItem paints no
     * highlight bar for type 3.
     */
    /**
     * Holds a scene type for each page. Types 1 to 4 have their own update and paint methods, and
     * every other value, including 0, 5 and 6, uses the default scene.
     */
    /**
     * Indexed by currentPage in drawBackdrop, where a value of 6 on currentState 7 bypasses the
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
     * finishLoadingPage hands actionKeyMasks to setKeyMap when currentState is 9 and menuKeyMasks otherwise.
     * The first four values of the two tables match, so those codes map under either table.
     */
    /**
     * Passed to setKeyMap by resetGameState and by switchScreen case 0.
     */
    public static int[] actionKeyMasks = {17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072};
    /**
     * Holds exactly the key-command codes that the update methods compare pendingKeys entries
     * against.
     */
    /**
     * These are the codes handed to setKeyMap in processMenuEvents. The last three also appear as
     * the case labels in handleTutorialKeys and processMenuEvents, and the first four are matched by
     * handleTurnKeys.
     */
    public static int[] menuKeyMasks = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled;
    public static int scoreValue = 0;
    public static short wordIndex;
    /**
     * Together with blinkOn and tutorialStep[0], decides which layers paintBoard() leaves out and
     * whether paintHandSlots() highlights the slot at targetSlot.
     */
    public static boolean tutorialActive = false;
    public static boolean dialogScrolls;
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
     * targetSlot, targetRow and tutorialTargetCol together name the tutorial target: targetSlot indexes handTiles
     * columns, targetRow and tutorialTargetCol index board's row and column, and -1 in any of them means no
     * target.
     */
    /**
     * Index of the bottom slot that paintHandSlots() hands to drawCellHighlight() in the listed tutorial
     * states.
     */
    /**
     * Hand slot that the scripted steps require when confirming; advanceTutorial only advances the
     * script while this is -1.
     */
    public static int targetSlot;
    /**
     * Cell the cursor must be on before a cell can be taken or confirmed during the scripted
     * tutorial states.
     */
    public static int targetRow;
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
     * sheetStyles and iconStyles both have seven entries indexed by paletteIndex, so
     * paletteIndex must stay in 0 to 6. Each value is split into a high and a low byte for
     * loadImages; for example, 0x203 gives 2 and 3.
     */
    public static int[] sheetStyles = {0, 515, 256, 512, 514, 513, 768};
    /**
     * loadIcons reads the entry at paletteIndex and splits it into high and low bytes for the
     * image request.
     */
    public static int[] iconStyles = {1024, 2560, 1280, 1536, 2304, 2048, 1792};
    /**
     * Packed values; loadFrames splits the entry chosen by paletteIndex into its high and low byte
     * for each of the four frame requests.
     */
    public static int[] frameStyles = {2816, 3075, 3072, 3073, 3074, 3329, 3328};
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
    public static int entryGap = 1;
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
    public static Image backdropBuffer;
    public static Image introSprite = null;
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
    public static Image[] scrollArrows = null;
    public static Image[] letterImages = null;
    public static Image splashImage = null;
    public static boolean splashShown;
    public static boolean introDone;
    public static Image[] hourglassImages;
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
    public static MainCanvas dictionaryReader;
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
    public static Image cornerTopLeft;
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
    public static byte pointsToWin;
    public static int bonusX;
    /**
     * frameWidth and animFrameHeight hold the width and height of one frame, worked out by loadAnimation.
     */
    public static int frameWidth;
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
     * Per-text caches for indexes 0 to 25: the encoded bytes, the measured width (labelWidths) and
     * the string that the cache was built from (labels).
     */
    public static byte[][] encodedLabels = new byte[26][];
    public static int[] labelWidths = new int[26];
    public static String[] labels = new String[26];
    /**
     * Group number of the current position, counted as separators passed in menuTexts.
     */
    /**
     * Index into menuTypes that picks the scene type. Pages 21 and 22 get special handling in
     * updateInput and layoutListScene.
     */
    public static int currentPage;
    /**
     * Index into menuTexts of the current page's first item. currentItem - firstIndex gives the selected
     * item's position on the page, which indexes soundIcons, galleryImages and paletteIndex.
     */
    public static int firstIndex;
    /**
     * Current position in menuTexts.
     */
    public static int currentItem;
    public static int pictureIndex = 0;
    public static int currentState;
    public static int delayedState;
    // bits 0..2 mark the items with text 52, 53 and 54
    /**
     * Bits 0 and 1 decide how many replayed key presses finishLoadingPage performs on page 16, and
     * loading a stored round sets bit 3. Only the low byte is saved, and readByte sign-extends it,
     * so a set bit 7 reads back as a negative value.
     */
    public static int tutorialFlags = 0;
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
    public static byte[][] indexNames;
    /**
     * Indexed by section, section+9 and section+18; initCaches resets only the first nine to -1.
     */
    /**
     * Sized 6 * 3 + 9 = 27 entries, while wrapCache gets 12 rows whose inner arrays start null.
     */
    public static short[] sectionTable = new short[27];
    /**
     * Twelve cache slots: element 0 is the page, element 1 the wrap width or -1 while no wrap is
     * stored, then line end and width pairs.
     */
    public static short[][] wrapCache = new short[12][];
    /**
     * Next slot to evict when a page has none, cycling round-robin through twelve.
     */
    public static byte cacheSlot = 0;
    /**
     * Top of the saved-position stack in positionStack; -1 when empty.
     */
    public static int stackTop;
    public static int[] positionStack;
    public static int maxLines = 1;
    /**
     * Gates both updateFrame and paintScene. enterScene clears it while a scene is being rebuilt.
     */
    public static boolean sceneReady = true;
    public static Image hudIcon4;
    public static Image hudIcon3;
    public static int cursorX2;
    /**
     * One entry per slot; zero or nonzero picks which counting rule countTilesUsed and
     * countFlankingCells use.
     */
    /**
     * The board cursor is drawn only while the entry for currentPlayer is 0.
     */
    /**
     * Indexed by currentPlayer and by player index below playerCount: zero routes a turn to
     * handleTurnKeys, and a non-zero value is passed to setDifficulty in startNextTurn.
     */
    public static byte[] playerLevels;
    /**
     * startTutorial creates this as a one-element array and resetSession sets it back to null.
     * tutorialStep[0] is the value that beginLevel, fillTutorialHand and the tutorialPhase 31 and
     * finishStage branches switch on.
     */
    /**
     * Element 0 is the tutorial step number; advanceTutorial raises it by one per call and halts
     * at 132, 142 or 151.
     */
    /**
     * Only element 0 is read here, compared with fixed codes in paintBoard() and paintHandSlots().
     */
    public static int[] tutorialStep;
    public static boolean arrowRowsReserved;
    /**
     * Total line count of the list stored by setLines, counting the gap rows between entries.
     */
    public static int totalLines;
    public static Image hudIcon2;
    public static Image hudIcon1;
    /**
     * Bit 1 decides whether the default scene resets or plays audio. Higher bits hold the settings
     * that updateSettings writes and layoutSettingsScene reads back.
     */
    /**
     * Bit 1 must be set for any sound to play, since (settingsFlags & 2) >> 1 has to equal 1.
     */
    /**
     * Saved as a short in both record 1 and record 3. Bit 1 keeps its current value when a stored
     * round is loaded, instead of taking the stored one.
     */
    public static short settingsFlags;
    /**
     * Reference time for animate; startLoadingPage sets it to clock so the 500 ms period restarts.
     */
    public static long lastAnimateTime;
    /**
     * Mode switch: 5 makes growTile() act on bottom slots, 6 changes revealTiles() and the drawing
     * of bit-5 cells, and 2 swaps shapes 1 and 3 in paintCells().
     */
    public static int tileEffectMode;
    public static byte computerLevel;
    /**
     * Tutorial mode code: 4 after a plain step, 5 at a halt step, and 17, 19 or 26 to 30 choose
     * the branch in updateTutorialTarget.
     */
    public static int tutorialPhase;
    /**
     * Player index written into cells from bit 6 up and used to pick the playerLevels entry.
     */
    public static int currentPlayer;
    /**
     * Line width in pixels used by setLines and paintLines when counting and drawing lines.
     */
    public static int textAreaWidth;
    /**
     * Height in pixels of the scrolling text area, set from setLines' third argument.
     */
    public static int textAreaHeight;
    public static int dialogText;
    public static boolean inGameMenu;
    public static byte animFrameB = 3;
    public static byte animFrameA = 0;
    /**
     * Milliseconds left before the open dialog ends; a value of zero or below means there is no
     * timeout.
     */
    public static long dialogTimeLeft;
    public static int requestedStage = -1;
    public static boolean upArrowPressed;
    public static boolean downArrowPressed;
    public static boolean resumeSavedGame = false;
    public static boolean dialogModal;
    /**
     * paintBoard() skips the timer when this is 26.
     */
    public static int nextState;
    public static boolean dialogDismissed;
    public static int playerCount;
    public static boolean configValid = false;
    public static byte animFrameC = 2;
    public static Image offscreenImage;
    public static byte[][] pageData = new byte[26][];
    public static boolean dialogOpen;
    public static short dialogKeyMode;
    public static boolean doneFlag;
    /**
     * Highest allowed textScroll; zero makes paintLines compute it again on its next call.
     */
    public static int maxScroll;
    public static int[] listTexts;
    public static boolean hourglassShown = false;
    public static long delayMs;
    /**
     * finishingRound, inGameMenu and alertShown are all cleared at the end of finishLoadingPage, and
     * loadMenuImages does nothing while inGameMenu or alertShown is set.
     */
    public static boolean finishingRound = false;
    public static int textScroll;
    public static int countdown2;
    /**
     * When false and tutorialActive is not set, paintBoard() returns before drawing the timer.
     */
    public static boolean startMessageShown;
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
    public static Image[] galleryImages;
    public static int keyState;
    /**
     * Column index into colorSchemes; drawFrame reads rows 18, 19 and 20 with it.
     */
    /** Selects the column of colorSchemes used for every colour lookup. */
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
     * Cycles so that its absolute value bounces between 0 and half the arrow width. paintOptionValue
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
     * The row within the visible window where the selection sits. paintScrollingRows starts drawing
     * cursorOffset items before currentItem.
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
    public static int seenPictures;
    public static boolean galleryUnlocked;
    public static int spaceBuilt;
    public static int statusIndex;
    /**
     * Holds ten name slots, where an empty string marks a free slot. addHintWord needs every slot to
     * be non-null, which collectHintWords ensures first.
     */
    /**
     * labelFor serves these ten strings for label indexes 16 upward, so index 16 reads hintWords[0].
     */
    public static String[] hintWords = new String[10];
    public static String clockText = null;
    public static String pointsText = null;
    /**
     * Stepped by 5 within 15 to 60 by updateSettings. layoutSettingsScene seeds it from bits 8 to 12 of
     * settingsFlags.
     */
    public static int pointsSetting;
    /**
     * editMinutes and editSeconds together hold one duration. updateSettings steps the total in
     * 5-minute steps and stops lowering at 25 minutes and raising at 180.
     */
    public static int editMinutes;
    public static int editSeconds;
    public static int softKeyMode;
    public static int currentScore;
    public static Image[] soundIcons = null;
    public static int selectedCellCount;
    public static int altDir;
    public static boolean sliding;
    /**
     * Name bytes stored in 7-byte slots, scanned by collectHintWords on every polling pass.
     */
    /**
     * Ten slots of seven bytes. A slot whose first byte is -1 is free, and solutionScores holds one
     * score per slot.
     */
    public static byte[] solutionData;
    public static byte turnMinutes;
    public static byte turnSeconds;
    public static int soundTrack = 0;
    public static int tickCount;
    public static int loadStep = 0;
    public static int selectedItem = -1;
    public static int lineCount;
    public static int lineSpacing;
    public static int cursorStep;
    public static int pageOffset;
    public static boolean tutorialFromMenu = false;
    /**
     * A value of -1 means no stage is running; finishStage restores it after the last
     * stage. Values 5, 6 and 7 select the scripted boards.
     */
    public static int stage = -1;
    public static int tutorialTextX;
    public static int tutorialTextY;
    public static int animTargetLeft;
    public static int animTargetTop;
    public static long timerMs;
    public static int tutorialTargetCol;
    /**
     * When set in tutorial mode with tutorialStep[0] of 120, drawBottomIcons skips drawing for that frame.
     */
    public static boolean blinkOn = false;
    /**
     * playerScores, pendingUnits and playerLevels hold one byte per entry for the first playerCount entries
     * and are saved as triples in that order. initUnitArrays gives playerScores and pendingUnits four
     * entries, which bounds playerCount when saving and loading.
     */
    /**
     * Per-slot scores, drawn as two digits; pendingUnits holds units still to be moved into them.
     */
    public static byte[] playerScores;
    public static byte[] pendingUnits;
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
    public static int moveStartRow;
    /**
     * Start of the run in revealTiles(), used as the second board index.
     */
    public static int moveStartCol;
    /**
     * 0 makes revealTiles() walk its run along the first board index; any other value walks the
     * second.
     */
    public static int moveDirection;
    /**
     * Letters of the string being built, with wordBuffer[0] lying at grid position (edgeRowPos,
     * edgeColPos). It must hold at least one more entry than the longest run, because prependLetter
     * shifts into index wordLength.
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
     * Only the low five bits of a cell are compared, against handTiles[1] in updateTutorialTarget.
     */
    /**
     * Indexed [first][second] with both in 0..6. Low five bits give a letters index, 31 or bit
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
     * Writes keep the upper byte with & 0xff00; takeBackTiles also clears bits 10, 11 to 13 and 14 of
     * every cell.
     */
    /**
     * Each cell is a short bit set; startNextTurn clears bits 5, 10, 11–13 and 14 in every cell before
     * the next round.
     */
    /**
     * Each cell packs fields into bits: bits 0-4 (the value 31 acts as a marker), bit 5 a flag,
     * bits 6-7 an owner index, bits 10 and 14 flags, and bits 11-13 an animation phase.
     */
    public static short[][] board;
    /**
     * Row 0 entries carry flag bits 0x100, 0x200 and 0x1c00 above a low-byte value. fillTutorialHand
     * copies those low bytes into row 1.
     */
    /**
     * Row 1 holds the six candidate letters, whose low byte is a letters index.
     */
    /**
     * Row 0 is the rack: the low byte of each entry is a letter index, or 0xff once used.
     */
    /** Row 0: bottom row slots (bits 0-7 value, bits 8/9 flags, bits 10-12 stage). */
    /**
     * Row 0 is the live hand, with the tile in each slot's low byte and 0xff marking it empty;
     * restoreHand restores row 0's low bytes from row 1.
     */
    /**
     * Row 0 holds the six hand slots: the low byte is the tile type (0xFF, read as byte -1, marks
     * an empty slot), bits 8 and 9 are flags and bits 10–12 form a 3-bit field. Row 1 keeps a
     * sign-extended copy of the types.
     */
    public static short[][] handTiles;
    /**
     * Tutorial mode 27 advances only while this is nonzero, and mode 28 only while it is zero.
     */
    // 0=nothing held; 1=cell held; 2/3=one-frame arrow after moveNext/movePrevious
    public static int holdState = 0;
    /**
     * boardCursorRow and boardCursorCol are compared with targetRow and tutorialTargetCol to see if the player stands
     * on the target.
     */
    // Cursor position
    public static int boardCursorRow;
    public static int boardCursorCol;
    public static boolean hintVisible = false;
    public static int hintX;
    public static int hintY;
    public static int hintStep;
    public static int hintTimer;
    public static boolean newTurnPending;
    /**
     * Animation phase: 0 is about to play, 1 is playing, 2 is stopped and 3 is reset on the next
     * tick.
     */
    public static int animPhase;
    /**
     * animLeft and animTop are the left and top of the clip where drawAnimation shows the frame;
     * advanceTutorial copies them into animTargetLeft and animTargetTop.
     */
    public static int animLeft;
    public static int animTop;
    public static int slideX;
    public static int slideY;
    public static int animLoopStart;
    /**
     * In looping mode, advanceFrame wraps the frame back to animLoopStart once it passes animLoopEnd.
     */
    public static int animLoopEnd;
    public static int animFrameHeight;
    public static int slideStep;
    public static int slideTimer;
    public static int lastSound = -1;
    public int chunkSizeBits;
    public int chunkFileNumber;
    public int nodesRead;
    public int bitPos;
    public static int scoredCandidates = 0;
    public static int ax;
    public static int ay;
    public static int flankingWeight;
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
     * Outcome of the last lookup: lookUpWord presets 3 for no match, 2 means a prefix matched,
     * and 1 means a full match.
     */
    /**
     * Read after every lookUpWord call. Value 1 counts as a full match in canPlaceLetter and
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
     * Candidate index chosen at each depth of the forward backtracking, indexed by appendDepth.
     * The stored value is also where the next retry resumes.
     */
    public static int[] appendChoices;
    /**
     * Same as appendChoices for the letters in front of the word, indexed by prependDepth.
     */
    public static int[] prependChoices;
    /**
     * Scratch buffer for the crossing word built by canPlaceLetter.
     */
    public static byte[] crossWord;
    public static short[] solutionScores;
    /**
     * Counts matches since the current start cell was found; findNextStartCell and findPlayableWords
     * reset it to 0.
     */
    public static int matchCount;
    /**
     * Start cell and direction at which findPlayableWords stopped. A row of -1 means a fresh search from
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
    public static int animFrameIndex;
    public static int animCount;
    public static long frameDuration;
    public static boolean animLooping;
    public static int animMode;
    public static Image animImage;
    public static Image cornerBottomLeft;
    public static Image cornerTopRight;
    public static Image cornerBottomRight;
    /**
     * Selects bonusCompressedData instead of compressedData as the tree that searchWordTree walks.
     */
    public static boolean bonusMode = false;
    public static byte[] bonusCompressedData = null;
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
    public static int tilesUsedWeight;
    public static int placementWeight;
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
     * Bit i is set while candidate i of handTiles[1] is used after the word. Six candidates need
     * bits 0 to 5 of the byte.
     */
    public static byte appendUsedMask;
    /**
     * Bit i is set while candidate i is used in front of the word. pickNextCandidate checks both masks,
     * so each candidate is placed at most once per string.
     */
    public static byte prependUsedMask;
    /**
     * Scan position of findNextStartCell. A word found there begins at this cell.
     */
    public static int currentRow;
    public static int currentCol;
    /**
     * Grid position of wordBuffer[0]. prependLetter moves it back and advanceWordStart moves it
     * forward, so that edge plus wordLength always gives the cell just after the string.
     */
    public static int edgeRowPos;
    public static int edgeColPos;
    public static int appendDepth;
    public static int prependDepth;
    public static int crossWordLength;
    /**
     * Number of the match at which the last search stopped. On the next call, matches up to this
     * count are skipped before storing starts again.
     */
    public static int savedMatchCount;
    public static short prevDir;
    public static int foundCount;
    public static int targetCount;
    public static int points;
    /**
     * Works as a played-once latch. Pages 2, 16 and 30 call playSound("a0.mid") only while it is
     * false and then set it, and nothing here sets it back.
     */
    public static boolean menuMusicPlayed = false;
    public int chunkIndex;
    /**
     * Set true only after a stored round has been read completely in loadSaveData.
     */
    /** When true, initGame() keeps the existing board and attribute tables. */
    public static boolean savedRoundLoaded = false;
    public static int turnCount;
    public static int failCount;
    public static int alpha;
    /**
     * With tileEffectMode 6, added to the y of cells carrying bit 5 in paintCells(); those cells stop
     * being drawn once rejectedTileDrop + 24 reaches 208.
     */
    public static int rejectedTileDrop = -1;
    public static Image highlightTile;
    public static Image backKeyIcon;
    public static Image menuKeyIcon;
    public static Image exitKeyIcon;
    public static Image noKeyIcon;
    public static Image arrowRightPressed;
    public static Image okKeyIcon;
    public static Image arrowLeft;
    public static Image arrowRight;
    public static Image bonusUnitIcon;
    public static Image arrowLeftPressed;
    public static Image activeSlotMarker;
    public static int minCandidatesFirstMove;
    public static int animX;
    public static int animLimit;
    public static int animCounter;
    public static int minCandidates;
    public static int currentBgId;
    public static int currentPalette;
    public static int width;
    public static int height;
    public static int width2;
    public static int height2;
    /**
     * Counts turns in a row without a valid move; startNextTurn deals a fresh deck at every multiple
     * of playerCount and resets the count at playerCount * 2.
     */
    public static int passesInRow;
    /**
     * Indexed by the card values found in board and handTiles. Loading a round decrements it once
     * per restored card.
     */
    /**
     * Per-tile counters: resetBoardAndDeck takes one away for each tile still in the hand, and
     * drawTileOfKind adds back one for each draw it rejects.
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
    public static int[] slotLetters = null;
    public static long elapsedMs;
    public static boolean optionEnabled;
    public static boolean secondaryOption;
    public static int randomPickChance;
    public static int firstPlayerUnitWeight;
    public static int bonusPerUnit;
    /**
     * Best search score so far, paired with moveStartRow, moveStartCol, moveDirection and bestWord; the alt
     * fields hold the candidate with the largest random key.
     */
    public static int bestMoveScore;
    public static String bestWord;
    public static int altRow;
    public static int altCol;
    public static int altRandomKey;
    public static String altWord;
    public static int maxTilesUsed;
    public static int passChance;
    public static int panelOffset;
    public static int roundCount;
    public static Image bottomBarPart1;
    public static Image bottomBarPart4;
    public static Image bottomBarPart2;
    public static Image bottomBarPart3;
    public static Image waitIcon;
    public static boolean moveSubmitted;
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
    public static long cellAnimMs;
    public static long slideTime;
    public static Image sceneImage;
    public static byte overlayAnimKind;
    public static int totalScore;
    public static int wordScore;
    public static int bonusPicture;
    /**
     * Each word found by packWords takes a 5-bit slot, slot n at bits 5n to 5n+4; the slot is
     * cleared before it is written, so the initial all-ones value is replaced slot by slot.
     */
    public static int pictureQueue = -1;
    public static int pictureQueueSlot;
    public static int shapeY;
    public static int lockA1;
    public static int cursorRow2b;
    public static int cursorRow2c;
    public static int lockE;
    public static int lockF;
    public static int boardX3;
    /** Tile colours, four per colour set. */
    public static int[] tileColors = new int[24];
    /**
     * Set by loadGlyphStrip() and cleared by releaseGlyphStrip(); it stays null if loading fails.
     */
    /**
     * setSoftKeys points leftKeyIcon and rightKeyIcon at okKeyIcon and one of the other loaded images, and
     * clearSoftKeys drops both references.
     */
    public static Image digitStripImage;
    public static Image rightKeyIcon;
    public static Image leftKeyIcon;
    public static Image[] menuQuarterImages;
    public DataInputStream dataReader;
    public static boolean repaintPending;
    /**
     * dealCard and drawTileOfKind use these as counters: a special deal lowers vowelsInDeck and
     * raises vowelsInHand, other deals lower consonantsInDeck, and a counter at zero or below makes
     * drawTileOfKind refuse.
     */
    /**
     * vowelsInHand counts special tiles in the hand; vowelsInDeck and consonantsInDeck (set by countDeck)
     * count special and other tiles left in the deck.
     */
    public static int vowelsInHand;
    public static int consonantsInDeck;
    public static int vowelsInDeck;
    public static int roundScore;
    public static int penaltyPoints;
    public static int timerTicks;
    public static M dialog;
    /**
     * Hand slot in use while a cell is held; moveNext and movePrevious keep it within 0..6, and
     * drawHeldMarker marks it under the board.
     */
    public static int handSlot;
    /**
     * Low five bits of the cell taken by toggleHold, which is 31 when an empty cell was taken, or
     * -1 after resetCursorAndSlot.
     */
    public static byte heldCard;
    public static int animDir;
    public static int baseX;
    public static int baseY;
    public static long blinkTimer;
    public static boolean isBusy;
    public static boolean quitAfterGame;
    public static int gridRow;
    public static int colCount;
    public static int crossLength;
    public static long timerElapsedMs;
    /**
     * countdownMinutes holds whole minutes and countdownSeconds seconds of the countdown; turnMinutes and turnSeconds
     * are the values they restart from.
     */
    public static byte countdownMinutes;
    public static byte countdownSeconds;
    public static boolean timerHidden = false;
    public static long blinkMs;
    public static boolean timeOver;
    public static boolean cornerCaptured = false;
    public static long turnStartTime;
    public static boolean timeWarningDone = false;
    public static int glideX;
    public static int glideY;
    public static int picturesShown;
    public int nodeCount;
    public int bitsRead;
    private static final int STATE_INGAME_AWAIT_MOVE = 0;
    private static final int STATE_INGAME_CAPTURE_ANIM = 2;
    private static final int STATE_INGAME_CLEAR_ANIM = 4;
    private static final int STATE_INGAME_CHECK_END = 5;
    private static final int STATE_INGAME_MOVE_ERROR = 6;
    private static final int STATE_INGAME_CORNER_CAPTURED = 8;
    private static final int STATE_INGAME = 9;
    private static final int STATE_INGAME_ANIM = 12;
    private static final int STATE_INGAME_TURN_OVER = 17;
    private static final int STATE_INGAME_REJECT_DROP = 22;
    private static final int STATE_INGAME_EMPTY_HAND_ANIM = 23;
    private static final int STATE_INGAME_PICTURE_GLIDE = 26;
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
    public static long glideTime;
    public static String moreGamesUrl;
    public static long introTimer;
    public static boolean blackSplashBackground = false;
    public String dataName;
    public byte bitBuffer;

    /*
     * Holds the game's shared state as static fields and drives sound playback through the Mobile
     * Media API. A sound starts with playSound, which resolves a content type from the file extension.
     * It then calls openPlayer, which loads the resource, creates and realizes a Player and stores the
     * request flags in playbackRequests, but does not start anything. updatePlayback is called repeatedly and
     * carries out the rewind, restart and stop bits one step at a time; after each stop or start it
     * sets playbackPending to 1 and then waits until playerUpdate, the listener on every player, resets it on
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
                                        String soundFile, String mime, int nAction) {
        // Only one player is kept, so the previous player and its stream are released before these
        // fields are overwritten.
        closeMedia();  // close previous, just to be sure
        // Replaces any flags still pending from the previous sound instead of merging with them.
        playbackRequests = nAction;  // set action
        try {
            // The leading slash makes the name absolute from the root of the application's
            // resources rather than relative to the class's package.
            dataStream = midlet.getClass().getResourceAsStream(
              "/"+soundFile); // get stream
            player = Manager.createPlayer(dataStream, mime);  // open it
            // Registered before the player is ever started, so the STARTED event that clears playbackPending
            // after the first start is delivered.
            player.addPlayerListener(instance);  // add playerlistener
            // In the Mobile Media API a loop count of -1 repeats the sound indefinitely; without
            // bit 8 the default of one play applies.
            if ((playbackRequests & 8) == 8) {
                player.setLoopCount( -1);        // set loop
            }
            // Realizing is required before a control can be fetched; prefetching is left to
            // updatePlayback.
            player.realize();
            // get control for volume
            VolumeControl vc = (VolumeControl)
                               player.getControl(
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
                                       String soundFile,
                                       int nAction) {
        openPlayer(nLoopEnd, soundFile, getMimeType(soundFile), nAction);
    }
    /**
     * Only sets the bit; a later updatePlayback carries out the rewind, first stopping a playing
     * sound and then starting it again from the beginning.
     */
    
    public static final void requestRewind() {
        playbackRequests |= 1;  // set rewind action
    }
    /**
     * Only sets the bit; if a rewind or restart is also pending, updatePlayback handles that
     * first, so the stop happens on a later call.
     */
    
    public static final void requestStop() {
        playbackRequests |= 2;  // set stop action
    }
    /**
     * Carries out at most one pending request per call and is meant to be called repeatedly. Each
     * call that starts the player or stops a started one sets playbackPending to 1, and later calls return at
     * once until playerUpdate clears it on the resulting event. Trace with flags 1 | 2 = 3 on a
     * playing sound: the first call stops it; after the STOPPED event the next call prefetches,
     * seeks to 0, clears bit 1 and starts it; after the STARTED event the third call clears bit 2
     * and stops it again.
     */
    
    public static final void updatePlayback() {
        if (playbackPending == 1) { // a request is still pending
            return;
        }
        // Nothing to act on after closeMedia or a failed open; the flags stay set as they are.
        if (player == null){
            return;
        }
        // Rewind and restart share the path below, and rewind is handled first when both are set.
        // Bit 8 is never touched here, so the loop setting stays as openPlayer left it.
        if ( ( (playbackRequests & 1) == 1) || ( (playbackRequests & 4) == 4)) {
            // A playing sound is stopped first and the call ends; the request bits stay set, so
            // the rewind or restart runs on the first call after the STOPPED event clears playbackPending.
            if (player != null && player.getState() == 400) { // STARTED
                playbackPending = 1;
                try {player.stop();}catch(Exception e){playbackPending = 0;}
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
            if ( (playbackRequests & 1) == 1) {  // set to start of media
                playbackRequests &= ~1;
                try {
                    player.setMediaTime(0);
                }
                catch (Exception e) {}
            }
            else if ( (playbackRequests & 4) == 4) {
                playbackRequests &= ~4;
            }
            // Set before start so that calls made before the STARTED event arrives do nothing; a
            // start that fails sends no event, so the wait ends at once.
            playbackPending = 1;
            try {player.start();}catch(Exception e){playbackPending = 0;}
        }
        else if ( (playbackRequests & 2) == 2) { // really stop
            // The bit is cleared before stopping, so a stop that fails is not tried again by later
            // calls.
            playbackRequests &= ~2;
            // Blocks further requests until the STOPPED event reaches playerUpdate. Only a started
            // player sends that event, and a stop that fails sends none.
            if (player.getState() == 400) // STARTED
                playbackPending = 1;
            try {player.stop();}catch(Exception f){playbackPending = 0;}
        }
    }
    /**
     * Receives every event of the current player, which is passed in as the parameter and hides
     * the static field of the same name. Events are compared by reference with the PlayerListener
     * constants.
     */
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        // For these two events playbackPending is left as it is, so a request still waiting on it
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
            playbackPending = 0;  // ready for the next request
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
        runFlags |= 4;
    }
    /**
     *  The main loop: repaints, waits for the frame time (at least 65 ms per
     * frame), then updates input and game state while the game is running.
     */
    
    public final void run() {
        while ((runFlags & 1) == 1) {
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
                if ((runFlags & 3) == 3) {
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
            // The order matters: due keys are collected into pendingKeys before updateScene reads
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
        if ((runFlags & 3) == 3) {
            drawPauseScreen(g);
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
        if ((runFlags & 3) == 3) {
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
        // Acts only when running and not yet paused, so repeated hide events call stopAudio
        // once; storing 3 also clears bit 2.
        if (((runFlags & 1) == 1) && ((runFlags & 3) != 3)) {
            stopAudio();
            runFlags = 3;
        }
    }
    /**
     *  resume function of the game
     */
    
    public static void resumeGame() {
        // Only a paused game is reset. Frame time and key state are cleared so that neither the
        // pause length nor keys pressed before it reach the next update. repaintAfterResume is set even
        // when the game was not paused.
        if ((runFlags & 3) == 3) {
            resumeScene();
            runFlags = 1;
            runFlags |= 4;
            resetFrameTime();
            resetKeyState();
        }
        repaintAfterResume = true;
    }
    /**
     *  Stops the game loop.
     */
    
    public static final void stopGame() {
        // Storing 0 clears bit 0, so run() leaves its loop at the next check.
        if ((runFlags & 1) == 1) {
            requestExit();
            runFlags = 0;
        }
    }
    /**
     *  Initializes the CRC32 lookup table. This table is used to speed up 
     * the CRC32 calculation.
     */
    
    public static final void initCrcTable() {
        // Built once and reused until releaseSpriteBuffers drops it.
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
        if (colorStyles != null) {
            return;
        }

        try {
            DataInputStream d = new DataInputStream(Class.forName("M").
                    getResourceAsStream("/Sty.bin"));

            // Layout: a count byte, then for each style an entry-count byte and an entry-size
            // byte, then the entries. Entry 0 has one extra leading byte, the palette id the style
            // applies to, followed by source colour triplets; the other entries hold replacement
            // triplets in the same order.
            colorStyles = new byte[d.read()][][];
            for (int i = 0; i < colorStyles.length; i++) {
                colorStyles[i] = new byte[d.read()][];
                int entrySize = d.read();
                for (int j = 0; j < colorStyles[i].length; j++) {
                    int curpos = 0;
                    int lengthToRead = entrySize + ((j == 0) ? 1 : 0);
                    colorStyles[i][j] = new byte[lengthToRead];
                    while ((curpos = d.read(colorStyles[i][j], curpos,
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
            // example, 0x0203 selects style 2 and its replacement array colorStyles[2][4], because
            // slot 0 holds the source colours.
            int styleIndex = (colorDat[i] >>> 8) & 0xff;
            int variantIndex = colorDat[i] & 0xff;
            byte[] sourceColors;
            // Styles made for a different palette id are ignored.
            if ((sourceColors = colorStyles[styleIndex][0])[0] != id) {
                continue;
            }

            byte[] newColors = colorStyles[styleIndex][variantIndex + 1];
            // Source triplet j..j+2 of the first array maps to bytes j-1..j+1 of the variant
            // array, because the first array has the extra id byte. Every palette entry equal to
            // the source colour is overwritten.
            for (int j = 1; j < sourceColors.length - 1; j += 3) {
                for (int k = 0; k < palette.length; k += 3) {
                    if ((palette[k] != sourceColors[j]) ||
                            (palette[k + 1] != sourceColors[j + 1]) ||
                            (palette[k + 2] != sourceColors[j + 2])) {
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
     * pageBuffer and decodes it.
     * @param palette
     * @param colorDat
     * @return The created image
     */
    
    public static final Image createSprite(byte palette, short[] colorDat) {
        // pageBuffer holds one page as loaded by loadSpriteImages: width and height in bytes 0
        // and 1, a default palette id in byte 2, pixel indices row by row from byte 4, then 8
        // trailing bytes.
        int width = pageBuffer[0] & 0xff;
        int height = pageBuffer[1] & 0xff;

        // A palette of -1 means the page's own palette is used; if that is also -1, palette 0 is
        // used.
        if (palette == -1) {
            palette = pageBuffer[2];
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
            System.arraycopy(applyPaletteSwaps(palette, colorDat), 0, imageBuffer, bufferPos,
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

        int num_pixels;
        // Each row gets a leading 0 filter byte, hence width + 1. The extra 11 bytes are the 7
        // written next plus 4 of the 8 trailing sprite bytes. For example, a 10x4 sprite gives 44
        // pixel bytes and a chunk length of 55.
        writeLong(11 + (num_pixels = (width + 1) * height));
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
        int pixelRow;
        // Each pass writes the 0 filter byte and then one packed row; pos_pixels walks the rows in
        // pageBuffer.
        for (pos_pixels = 4, pixelRow = 0; pixelRow < height; pixelRow++) {
            imageBuffer[bufferPos++] = (byte) 0;
            System.arraycopy(pageBuffer, pos_pixels, imageBuffer, bufferPos,
                    width);
            bufferPos += width;
            pos_pixels += width;
        }
        // The 8 bytes after the pixels are copied unchanged from the sprite data. The last 4 sit
        // where the chunk checksum goes, which is not computed here.
        System.arraycopy(pageBuffer, pos_pixels, imageBuffer, bufferPos, 8);
        bufferPos += 8;
        System.arraycopy(pngFooter, 0, imageBuffer, bufferPos,
                pngFooter.length);
        bufferPos += pngFooter.length;

        // imageBuffer is reused by the next call, so sprites are built one at a time.
        return Image.createImage(imageBuffer, 0, bufferPos);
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
     * arrays. imageBuffer is larger than pageBuffer because it adds the image framing around the
     * page data. This must run before createSprite or loadSpriteImages.
     */
    
    public static void initBuffers(int max_param_size) {
        loadPalettes();
        loadStyles();
        if (imageBuffer == null) {
            imageBuffer = new byte[max_param_size + 861];
        }
        if (pageBuffer == null) {
            pageBuffer = new byte[max_param_size];
        }
        initCrcTable();
    }
    /**
     * Drops all sprite-building data; the next initBuffers reloads both files and rebuilds the
     * table.
     */
    
    public static void releaseSpriteBuffers() {
        palettes = null;
        colorStyles = null;
        imageBuffer = null;
        pageBuffer = null;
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
            // After one byte comes an int firstPageOffset counted from the start of the file. Skipping firstPageOffset - 5
            // more, after the 1 + 4 bytes already read, lands at offset firstPageOffset, where the pages begin.
            // Each page is a big-endian short length followed by that many bytes.
            d.skip(1);
            int firstPageOffset = d.readInt();
            d.skip(firstPageOffset - 5);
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
                short page = imgData[curId][0];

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
                        // unread page in the stream. The wanted page is then read into pageBuffer
                        // for createSprite.
                        while (pagePos != page) {
                            d.skip(d.readShort());
                            pagePos++;
                        }

                        short len = d.readShort();
                        int curpos = 0;
                        int lengthToRead = len;
                        while ((curpos = d.read(pageBuffer, curpos,
                                lengthToRead)) <
                                lengthToRead) {
                            lengthToRead -= curpos;
                        }
                        pagePos++;
                    }
                    // When only the palette differs, pageBuffer still holds the previous page, so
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
        int keyBit = 1 << indexOfKey(key);
        for (int i = 0; i < queuedKeyCount; ++i) {

            if ((keyQueue[i] & keyBit) <= 0) {
                continue;
            }
            if (i < 5) {
                System.arraycopy(keyQueue, i + 1, keyQueue, i, queuedKeyCount - i - 1);
                System.arraycopy(keyTimes, i + 1, keyTimes, i, queuedKeyCount - i - 1);
            }
            --queuedKeyCount;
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
        if ((runFlags & 3) == 3) {
            resumeGame();
            return;
        }
        // Digit keys build a number from the last eight digits typed, because cheatModulus is 10^8;
        // for example, typing 1 then 2 gives 12. Reaching one of the two fixed values sets a cheat
        // flag bit and starts over.
        if ((keyCode >= 48) && (keyCode <= 57)) {
            cheatDigits *= 10;
            cheatDigits += keyCode - 48;
            cheatDigits %= cheatModulus;

            switch (cheatDigits) {
                case 84836316:
                    cheatFlags |= 1;
                    cheatDigits = 0;
                    break;
                case 99999995:
                    cheatFlags |= 2;
                    cheatDigits = 0;
                    break;
            }
        }
        if (keyMap == null) {
            return;
        }
        {

            if (queuedKeyCount < 6) {
                // Each keyMap entry is a mask of key bits. Every entry containing this key's bit
                // is queued with time 0, so it is due on the next frame.
                int n = 1 << indexOfKey(keyCode);
                for (int i = 0; i < keyMap.length && queuedKeyCount < 6; ++i) {

                    if ((keyMap[i] & n) <= 0) {
                        continue;
                    }
                    keyQueue[queuedKeyCount] = keyMap[i];
                    keyTimes[queuedKeyCount] = 0;
                    ++queuedKeyCount;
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
        cheatModulus = 1;
        cheatFlags = 0;
        cheatDigits = 0;
        int n = 0;
        // cheatModulus becomes 10^8, which is 1 multiplied by 10 eight times.
        while (n < 8) {
            cheatModulus *= 10;
            ++n;
        }
        // All key arrays hold 6 entries, matching the queue limit in keyPressed and the per-frame
        // limit in collectPendingKeys.
        keyTimes = new long[6];
        keyQueue = new int[6];
        pendingKeys = new int[6];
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
        while ((n < queuedKeyCount) && (keyCount < 6)) {
            if (keyTimes[n] <= clockMillis) {
                // add the key to the current keys
                pendingKeys[keyCount++] = keyQueue[n];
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
            queuedKeyCount = 0;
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
    
    public static void setKeyMap(int[] masks) {
        keyMap = masks;
        resetKeyState();
        queuedKeyCount = 0;
    }
    /**
     *  Resets the key states.
     */
    
    public static void resetKeyState() {
        keyCount = 0;
        // Queued entries survive in modes other than 0, so a held key stays queued across the
        // reset.
        if (keyMode == 0) {
            queuedKeyCount = 0;
        }
    }

    public static final void allocFontArrays() {
        // One slot per glyph, sized by glyphSlotCount; the font image is dropped until loadFontImage
        // sets it again.
        charWidths = new byte[glyphSlotCount];
        glyphHeights = new byte[glyphSlotCount];
        glyphAtlasX = new byte[glyphSlotCount];
        glyphAtlasY = new byte[glyphSlotCount];
        glyphBaselines = new byte[glyphSlotCount];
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
            glyphSlotCount = din.readShort() + 2;
            resetFont();
            // Reads count entries, since i starts at 2. Each entry is a char followed by width,
            // height, atlas x, atlas y and baseline bytes, stored in the slot charIndex assigns.
            // New chars therefore take slots in file order after the 11 prefilled ones.
            for (int i = 2; i < glyphSlotCount; ++i) {
                int glyphSlot = charIndex(din.readChar());
                charWidths[glyphSlot] = din.readByte();
                glyphHeights[glyphSlot] = din.readByte();
                glyphAtlasX[glyphSlot] = din.readByte();
                glyphAtlasY[glyphSlot] = din.readByte();
                glyphBaselines[glyphSlot] = din.readByte();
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
        int charXOfs = glyphAtlasX[curChar] & 0xFF;
        int charyOfs = glyphAtlasY[curChar] & 0xFF;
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
        charWidths = new byte[glyphSlotCount];
        glyphHeights = new byte[glyphSlotCount];
        glyphAtlasX = new byte[glyphSlotCount];
        glyphAtlasY = new byte[glyphSlotCount];
        glyphBaselines = new byte[glyphSlotCount];
    }
    /**
     * Returns the measured width of the text with the given index.
     * @param index index of the text
     * @return the width of the text
     */
    
    public static final int placeholderWidth(int index) {
        // The cache is refreshed first, so the width always matches the index's current text.
        refreshPlaceholder(index);
        return labelWidths[index];
    }
    /**
     *  Draws the text with the given index.
     * @param g to specify the graphic we draw to
     * @param index of the text
     * @param x and y are the coordinates of the cursor
     * @return the width of the text
     */
    
    public static final int drawPlaceholder(Graphics g, int index, int x, int y) {
        // encodedPlaceholder and placeholderWidth both call refreshPlaceholder; the second call finds the cache already
        // current.
        drawEncodedTextAt(g, encodedPlaceholder(index), x, y);
        return placeholderWidth(index);
    }
    /**
     *  Returns the text with the given index.
     * @param index
     * @return
     */
    
    public static final String placeholderText(int index) {
        return labelFor(index);
    }
    /**
     *  Returns the encoded text with the given index.
     * @param index
     * @return the encoded text
     */
    
    public static byte[] encodedPlaceholder(int index) {
        refreshPlaceholder(index);
        return encodedLabels[index];
    }
    /**
     * Re-encodes and re-measures the text with the given index if it has
     * changed since it was cached.
     * @param index
     * @return true if the cached text was still current
     */
    
    public static final boolean refreshPlaceholder(int index) {
        String currentText;
        boolean wasCurrent;
        // The cache is keyed by string equality with the last text seen for this index. labels
        // starts out null, so the first call for each index always encodes. The index must be 0 to
        // 25.
        if (!(wasCurrent = (currentText = labelFor(index)).equals(labels[index]))) {
            byte[] data = encodeText(currentText);
            labels[index] = currentText;
            labelWidths[index] = measureText(data);
            encodedLabels[index] = data;
        }
        return wasCurrent;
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
            // The second pass copies the encoded bytes from encodedPlaceholder; this fills the size exactly
            // only while encoding gives one byte per char.
            byte[] toInstall = encodedPlaceholder(data[++j]);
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
            // The header is three signed bytes, stored as rowHeight, baselineOffset and spaceAdvance,
            // followed by the metrics that loadFontMetrics reads.
            int h = din.readByte();
            int s = din.readByte();
            spaceAdvance = din.readByte();
            baselineOffset = s;
            rowHeight = h;
            loadFontMetrics(strFontImgPath, din);
            // Space and no-break space get the third header byte as their width, overriding the
            // metrics; charIndex adds them if the font file lacked them.
            int n = charIndex(' ');
            charWidths[n] = spaceAdvance;
            n = charIndex('\u00a0');
            charWidths[n] = spaceAdvance;
            din.close();
            System.gc();
        } catch (Exception exception) {
        }
    }

    public static final void buildCharTable() {
        fontChars = new char[glyphSlotCount];
        // With fewer than 11 slots, no characters are prefilled and fontCharCount is left as it was.
        if (glyphSlotCount < 11) {
            return;
        }
        int n = 0;
        while (n < 10) {
            fontChars[n] = (char) (48 + n);
            ++n;
        }
        // Slots 0 to 9 hold '0' to '9' and slot 10 holds '-', so these have the same indices in
        // every font.
        fontChars[10] = 45;
        fontCharCount = 11;
    }

    public static final int charIndex(char ch) {
        int i = 0;
        while (i < fontCharCount) {
            if (fontChars[i] == ch) {
                return i;
            }
            ++i;
        }
        // An unknown char is appended and gets the next slot, so fontChars must have room: at
        // most glyphSlotCount distinct characters.
        fontChars[fontCharCount] = ch;
        ++fontCharCount;
        return fontCharCount - 1;
    }

    public static void resetFont() {
        // Does nothing before a slot count is known. Both allocFontArrays and resetFontArrays
        // allocate the metric arrays, so the arrays kept are those from the second call.
        // loadedFont is cleared.
        if (glyphSlotCount == 0) {
            return;
        }
        allocFontArrays();
        buildCharTable();
        loadedFont = -1;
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
        // loadedFont is also cleared to -1 by resetFont, which loadFont runs through
        // loadFontMetrics.
        if (index == loadedFont) {
            return;
        }
        loadedFont = index;
        loadFontIndex(index);
    }

    /*
     * Draws, measures, wraps and stores text for a full-screen canvas, using strings encoded as byte
     * indices into a font character set. Text pages are loaded on demand from resource packs into
     * pageTexts. A ring of recently checked pages and a twelve-slot cache, keyed by page number, hold
     * expanded text and wrap results so pages are not rewrapped on every draw. A second group of
     * routines walks menuTexts, where -1 entries separate groups, and keeps a stack of saved positions
     * in positionStack. Record-store helpers read and write numbered records of one store.
     */
  // Encoded text: 254 is a line break, 255 is followed by the index of a special glyph.
  
    public static void drawEncodedText(final Graphics g, final byte[] text, final int x, final int y, final int from, final int to) {
    int penX = x;
    final int baseline = y + baselineOffset;

    for (int pos = from; pos <= to; ++pos) {
      nextChar:
      {
        int code;
        if ((code = text[pos] & 255) != 255) {
          if (code == 254) {
            penX += spaceAdvance;
            break nextChar;
          }

          drawGlyph(g, code, penX, baseline);
          penX += (code & 255) == 254 ? spaceAdvance : charWidths[code & 255] + 1;
          break nextChar;
        }

        // Pre-incrementing pos means the loop's own increment steps past the index byte that
        // follows 255.
        penX += drawPlaceholder(g, text[++pos], penX, y);
      }
    }

  }
  // Anchor bits follow Graphics: 64 baseline, 32 bottom, 2 vcenter, 1 hcenter, 8 right.
  
    public static void drawEncodedTextAligned(final Graphics g, final byte[] text, int x, int y, final int from, final int to, final int anchor) {
    if ((anchor & 64) != 0) {
      y -= baselineOffset;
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
   * The string must use only characters of fontChars, because the encoding is passed straight on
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
   * pair counts placeholderWidth of its index byte, and an empty range gives 0.
   */
  
    public static int measureRange(final byte[] text, final int from, final int to) {
    if (text == null) {
      return 0;
    }
    int width = 0;

    for (int pos = from; pos <= to; ++pos) {
      if ((text[pos] & 255) == 255) {
        width += placeholderWidth(text[++pos]);
      } else {
        width += (text[pos] & 255) == 254
            ? spaceAdvance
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
        for (index = 0; index < fontCharCount; ++index) {
          if (c == fontChars[index]) {
            encoded[pos] = (byte) (index & 255);
            break;
          }
        }
        // index reaching fontCharCount means the search found no match.
        if (index == fontCharCount) {
          return null;
        }
      }
    }

    return encoded;
  }
  /**
   * Inverse of encodeText: 254 becomes a newline, a 255 pair becomes placeholderText of its index byte,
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
        buffer.append(placeholderText(text[++pos]));
      } else {
        buffer.append(fontChars[text[pos] & 255]);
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
   * Returns the raw page, or for pages flagged by pageHasPlaceholder the result of expandPlaceholders. A
   * slot with no stored copy, or with a wrap entry whose stored copy differs from the new
   * expansion, gets the new copy and a wrap entry of page and -1, which makes wrapPage rewrap.
   */
  
    public static byte[] loadPage(final int page) {
    byte[] text = pageTexts[page];
    if (pageHasPlaceholder(page)) {
      final int slot = findCacheSlot(page);
      text = expandPlaceholders(text);
      if (expandedPages[slot] == null
          || (wrapCache[slot] != null && !arraysEqual(text, expandedPages[slot]))) {
        expandedPages[slot] = text;
        wrapCache[slot] = new short[2];
        wrapCache[slot][0] = (short) page;
        wrapCache[slot][1] = -1;
      }
    }

    return text;
  }
  // Remembers the last five pages; the high bit marks pages holding placeholders.
  
    public static final boolean pageHasPlaceholder(final int page) {
    for (int pos = 0; pos < recentPages.length; ++pos) {
      // The low 15 bits hold the page, so an empty entry of -1 reads as 32767 and never matches a
      // real page.
      if ((recentPages[pos] & 0x7fff) == page) {
        if ((recentPages[pos] & 0x8000) == 32768) {
          return true;
        }

        return false;
      }
    }

    final boolean placeholder = hasPlaceholder(pageTexts[page]);
    recentPages[nextRecentSlot] = (short) page;
    if (placeholder) {
      recentPages[nextRecentSlot] |= 0x8000;
    }

    ++nextRecentSlot;
    nextRecentSlot %= 5;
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
    if (wrapCache[slot] == null || wrapCache[slot][1] != maxWidth) {
      // A space must exist in fontChars; its code is compared with each byte.
      final byte space = encodeText(" ")[0];
      // Resetting the slot first keeps element 0 on this page while loadPage runs.
      wrapCache[slot] = new short[2];
      wrapCache[slot][0] = (short) page;
      wrapCache[slot][1] = -1;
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
              ? spaceAdvance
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

      wrapCache[slot] = new short[count];

      for (int pos = 0; pos < count; ++pos) {
        wrapCache[slot][pos] = (short) breaks[pos];
      }
    }

    return wrapCache[slot];
  }
  /**
   * A page already in a slot keeps it. Otherwise the round-robin slot is cleared and handed out,
   * evicting its page, while expandedPages of that slot keeps its old contents.
   */
  
    public static final int findCacheSlot(final int page) {
    for (int slot = 0; slot < 12; ++slot) {
      if (wrapCache[slot] != null && wrapCache[slot][0] == page) {
        return slot;
      }
    }

    wrapCache[cacheSlot] = null;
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
    pageTexts = new byte[177][];

    int pos;
    for (pos = 0; pos < 9; ++pos) {
      sectionTable[pos] = -1;
    }

    expandedPages = new byte[12][];
    recentPages = new short[5];

    for (pos = 0; pos < 5; ++pos) {
      recentPages[pos] = -1;
    }

  }
  /**
   * Reads a count byte, then that many strings in readUTF form; any failure is ignored and can
   * leave indexNames partly filled.
   */
  
    public static void playbackRequests() {
    try {
      final DataInputStream stream = new DataInputStream(
          Class.forName("M").getResourceAsStream("/Index"));
      final byte count = stream.readByte();
      indexNames = new byte[count][];

      for (int pos = 0; pos < count; ++pos) {
        indexNames[pos] = encodeText(readString(stream));
      }

      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }
  // sectionTable holds the loaded pack per section, then its first page, then its page count.
  
    public static void loadPack(final int section) {
    if (sectionTable[section] != currentPack) {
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

        sectionTable[section + 9] = page;
        sectionTable[section + 18] = count;

        for (int pos = 0; pos < count; ++pos) {
          pageTexts[page] = encodeText(readString(stream));
          page++;
        }

        stream.close();
        System.gc();
        sectionTable[section] = (short) currentPack;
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
    if (sectionTable[section] != -1) {
      int page = sectionTable[section + 9];
      final short count = sectionTable[section + 18];

      for (int pos = 0; pos < count; ++pos) {
        pageTexts[page++] = null;
      }

      sectionTable[section] = -1;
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
    return (wrapPage(page, width).length - 2) / 2;
  }
  /**
   * Decodes the raw page, without placeholder expansion.
   */
  
    public static String pageText(final int page) {
    return decodeText(pageTexts[page]);
  }
  /**
   * Treats each menuTexts value in the current group as a page number. The loop body always runs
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
   * menuTexts.length without any check.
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
        // From index -1 this scan starts at menuTexts[0]; from a separator it starts at the entry
        // after it.
        while (menuTexts[index + 1] != -1) {
          index++;
        }
      }
    } while (!canSelect(menuTexts[index]));

    return index;
  }
  /**
   * positionStack is sized to menuTexts.length by initNavigation, which must run before any push.
   */
  
    public static void pushIndex(final int index) {
    positionStack[++stackTop] = index;
  }
  /**
   * Expects a non-empty stack; stackTop drops to -1 after the last entry.
   */
  
    public static int popIndex() {
    --stackTop;
    return positionStack[stackTop + 1];
  }

    public static void initNavigation() {
    sceneReady = false;
    positionStack = new int[menuTexts.length];
    stackTop = -1;
    currentPage = -1;
    currentItem = -1;
  }

    public static void clearNavigation() {
    positionStack = null;
  }
  /**
   * Counts -1 separators at positions 0 to index, which is the group number of index. Example:
   * menuTexts {5, -1, 7, 8, -1} and index 3 give 1.
   */
  
    public static int pageOfIndex(final int index) {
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
   * firstIndex is set just after the latest separator, which leaves currentItem on the group's first
   * selectable entry.
   */
  
    public static void seekIndex(final int page) {
    sceneReady = false;
    if (stackTop >= 0) {
      for (int pos = 0; pos <= stackTop; ++pos) {
        if (pageOfIndex(positionStack[pos]) == page) {
          // Cutting the stack back to pos makes restoreIndex pop exactly this entry and discard
          // later ones.
          stackTop = pos;
          restoreIndex();
          sceneReady = true;
          return;
        }
      }
    }

    if (currentItem != -1) {
      pushIndex(currentItem);
    }

    currentPage = 0;
    currentItem = 0;
    firstIndex = 0;

    while (currentPage != page) {
      if (menuTexts[currentItem] == -1) {
        ++currentPage;
        firstIndex = nextIndex(currentItem);
      }

      currentItem = nextIndex(currentItem);
    }

    enterScene(menuTypes[page]);
  }
  /**
   * Pops a saved position and recomputes its group. It then walks back with prevIndex to the
   * separator, or to -1, to find the group's first selectable entry.
   */
  
    public static void restoreIndex() {
    sceneReady = false;
    final int index = popIndex();
    currentPage = pageOfIndex(index);
    currentItem = index;

    int pos = currentItem;
    while (pos >= 0 && menuTexts[pos] != -1) {
      pos = prevIndex(pos);
    }

    firstIndex = pos == 0 ? pos : nextIndex(pos);

    enterScene(menuTypes[currentPage]);
  }
  /**
   * Advances currentItem within its group. At the separator it stays put without wrap, or walks back to
   * the group's first selectable entry with wrap, and returns the resulting currentItem.
   */
  
    public static int moveForward(final boolean wrap) {
    int next = nextIndex(currentItem);
    if (menuTexts[next] == -1) {
      if (wrap) {
        while ((next = prevIndex(next)) > 0 && menuTexts[next] != -1) {
        }

        if (next != 0) {
          next = nextIndex(next);
        }

        currentItem = next;
      }
    } else {
      currentItem = next;
    }

    return currentItem;
  }
  /**
   * At the group's start, wrap walks forward to the separator and steps back once, landing on the
   * group's last selectable entry.
   */
  
    public static int moveBackward(final boolean wrap) {
    int previous;
    if ((previous = prevIndex(currentItem)) < 0 || menuTexts[previous] == -1) {
      if (wrap) {
        do {
          previous = nextIndex(previous);
        } while (menuTexts[previous] != -1);

        previous = prevIndex(previous);
        currentItem = previous;
      }
    } else {
      currentItem = previous;
    }

    return currentItem;
  }

    public static boolean hasStack() {
    return stackTop >= 0;
  }
  /**
   * Linear search returning the first index holding value, or -1 when absent.
   */
  
    public static int indexOfEntry(final int value) {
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
   * True only when isPaused() is false and currentPage is none of the listed group numbers.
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
     * dialog by setting dialogText, dialogKeyMode and the timers; updateDialog counts time down and polls
     * keys; finishDialog then runs the action for that dialogText and clears the dialog. setLines must run
     * before scrollStep or paintLines, because both read the list, line total and scroll limit that it
     * stores.
     */
	/**
	 * Looks up the entry under currentItem in menuTexts and acts according to the current page. Most
	 * entries store a value first (playerCount, requestedStage, computerLevel, resumeSavedGame or bit 0x2 of
	 * settingsFlags) and then call seekIndex, so the stored value is in place before the call. Pages or
	 * entries not listed here return with nothing changed.
	 */
	
    public static void handleAction() {
		int action;
		int flag;
		switch (currentPage) {
		case 0:
			action = menuTexts[currentItem];
			switch (action) {
			case 5:
				// settingsFlags is widened to int, bit 0x2 is set, and the result is cast back to short;
				// entry 6 clears the same bit, and pages 6 and 21 repeat this pair.
				flag=settingsFlags;
				flag |= 0x2;
				settingsFlags = (short) flag;
				seekIndex(2);
				return;
			case 6:
				flag=settingsFlags;
				flag &= ~0x2;
				settingsFlags = (short) flag;
				seekIndex(2);
				return;
			default:
				return;
			}
		case 3:
			action = menuTexts[currentItem];
			switch (action) {
			case 28:
				resumeSavedGame=true;
				seekIndex(15);
				return;
			case 30:
				playerCount=1;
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
			action = menuTexts[currentItem];
			switch (action) {
			case 38:
				playerCount=2;
				seekIndex(15);
				return;
			case 39:
				playerCount=3;
				seekIndex(15);
				return;
			case 40:
				playerCount=4;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 5:
			action = menuTexts[currentItem];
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
			action = menuTexts[currentItem];
			switch (action) {
			case 5:
				flag=settingsFlags;
				flag |= 0x2;
				settingsFlags = (short) flag;
				seekIndex(5);
				return;
			case 6:
				flag=settingsFlags;
				flag &= ~0x2;
				settingsFlags = (short) flag;
				seekIndex(5);
				return;
			default:
				return;
			}
		case 7:
			action = menuTexts[currentItem];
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
			action = menuTexts[currentItem];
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
			action = menuTexts[currentItem];
			switch (action) {
			case 52:
				requestedStage=5;
				seekIndex(15);
				return;
			case 53:
				requestedStage=6;
				seekIndex(15);
				return;
			case 54:
				requestedStage=7;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 13:
			// Unlike the other pages, this entry sets currentState directly and makes no seekIndex
			// call.
			switch (menuTexts[currentItem]) {
			case 61:
				currentState=12;
				return;
			default:
				return;
			}
		case 17:
			action = menuTexts[currentItem];
			switch (action) {
			case 46:
				computerLevel=1;
				seekIndex(15);
				return;
			case 47:
				computerLevel=2;
				seekIndex(15);
				return;
			case 48:
				computerLevel=3;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 20:
			action = menuTexts[currentItem];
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
			action = menuTexts[currentItem];
			switch (action) {
			// This page toggles bit 0x2 but makes no seekIndex call.
			case 5:
				flag=settingsFlags;
				flag |= 0x2;
				settingsFlags = (short) flag;
				return;
			case 6:
				flag=settingsFlags;
				flag &= ~0x2;
				settingsFlags =(short) flag;
				return;
			default:
				return;
			}
		case 23:
			switch (menuTexts[currentItem]) {
			case 62:
				M.launchUrl();
				return;
			default:
				return;
			}
		case 24:
			switch (menuTexts[currentItem]) {
			case 100:
				switchScreen(5);
				return;
			default:
				return;
			}
		case 25:
			switch (menuTexts[currentItem]) {
			case 101:
				switchScreen(3);
				return;
			default:
				return;
			}
		case 26:
			switch (menuTexts[currentItem]) {
			case 104:
				switchScreen(1);
				return;
			default:
				return;
			}
		case 27:
			switch (menuTexts[currentItem]) {
			case 102:
				switchScreen(6);
				return;
			default:
				return;
			}
		case 29:
			action = menuTexts[currentItem];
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
			action = menuTexts[currentItem];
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
			// Bit 13 of settingsFlags (mask 0x2000) must be set before entry 28 can be chosen.
			if (((settingsFlags & 0x2000) >> 13) != 1) {
				return false;
			}
		}
		if (currentPage == 3 && action == 32) {
			if (!configValid) {
				return false;
			}
		}
		if (currentPage == 7 && action == 51) {
			if (inGameMenu) {
				return false;
			}	
		}
		if (currentPage == 7 && action == 50) {
			if (inGameMenu) {
				return false;
			}	
		}
		if (currentPage == 7 && action == 105) {
			// All five conditions must hold. playerLevels is indexed by currentPlayer, so currentPlayer
			// must be inside the array.
			if (!(inGameMenu && computerLevel==1 && isSinglePlayer()&& nextState==0 && playerLevels[currentPlayer]==0)) {
				return false;
			}
		}
		if (currentPage == 20 && action == 98) {
			if (tutorialActive) {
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
	 * delta is subtracted only while a timeout is pending. Example: with dialogTimeLeft 300 and
	 * delta 400, the value is clamped to 0 and doneFlag is set. A dialog started with -1 never
	 * expires and ends only through a key.
	 */
	
    public static final void updateDialog(long delta) {
		if (dialogTimeLeft > 0) {
			dialogTimeLeft -= delta;
			if (dialogTimeLeft <= 0) {
				dialogTimeLeft = 0;
				doneFlag = true;
			}
		}
		// The dialogKeyMode value chooses which keys end the dialog. Code 32768 sets dialogDismissed
		// unless dialogKeyMode is 1 or 10. Codes 6176 and 1024 set doneFlag only for dialogKeyMode values
		// 0, 1, 3, 4, 5 and 7, so dialogKeyMode 1 ignores 32768 but accepts 1024.
		for (int i = 0; i < keyCount; i++) {
			switch (pendingKeys[i]) {
			case 32768:
				if (dialogKeyMode == 1 || dialogKeyMode == 10) {
					continue;
				}
				dialogDismissed = true;
				continue;
			case 6176:
			case 1024:
				if (dialogKeyMode == 1 || dialogKeyMode == 0 || dialogKeyMode == 3 || dialogKeyMode == 5 || dialogKeyMode == 7
						|| dialogKeyMode == 4) {
					doneFlag = true;
				}
				continue;
			}
		}
		// dialogScrolls is set by startEvent only for text too tall for the screen, so keys scroll the
		// text instead of ending the dialog.
		if (dialogScrolls) {
			scrollStep();
		}
		if (doneFlag || dialogDismissed) {
			finishDialog();
		}
	}
	/**
	 * Runs the follow-up for the dialog that has just ended. doneFlag (the time ran out or a
	 * confirm key was pressed) and dialogDismissed (another key) pick different branches. Afterwards all
	 * dialog flags are cleared and dialogText becomes -1.
	 */
	
    public static void finishDialog() {
		if (currentState == 7) {
			updateButtons();
		}
		switch (dialogText) {
		case 14:
		case 15:
		case 16:
		case 18:
			setSoftKeys(7);
			nextState = 16;
			delayMs=0;
			tileEffectMode = 0;
			break;
		case 17:
			nextState = 17;
			break;
		case 19:
			if (doneFlag) {
				tutorialActive = true;
				startTutorial(5, false);
			} else {
				nextState = 0;
				tutorialFlags|=8;
				// The early return skips the reset at the end of this method. The reset would
				// otherwise clear the dialog 20 that startEvent has just opened.
				startEvent(20, (short)1, -1, true);
				return;
			}
			break;
		case 21:
			if (doneFlag) {
				tutorialPhase=5;
				tutorialStep[0] = 21;
				tutorialFlags|= 8;
			} else {
				setSoftKeys(3);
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
			if (!startMessageShown) {
				nextState = 0;
				startMessageShown = true;
			}
			break;
		// default comes before case 64 here, but the switch matches by value, so 64 still reaches
		// its own branch.
		default:
			break;
		case 64:
			if (doneFlag) {
				playerCount=1;
				seekIndex(17);
			}
		}
		
		// Clearing these flags lets the next startEvent begin from a clean state and stops updateDialog
		// from firing again.
		dialogScrolls = false;
		dialogOpen = false;
		doneFlag = false;
		dialogDismissed = false;
		dialogModal = false;
		dialogText = -1;
		resetKeyState();
	}
	/**
	 * Opens the dialog for text entry selected. A time of -1 gives no timeout. The box height is
	 * the number of lines times rowHeight plus 10, kept between 69 and 208.
	 */
	
    public static void startEvent(int selected, short cursorValue, long time, boolean blocking) {
		dialogOpen = true;
		dialogText = selected;
		dialogKeyMode = cursorValue;
		dialogTimeLeft = time;
		doneFlag = false;
		dialogDismissed = false;
		dialogModal = blocking;
		setSoftKeys(cursorValue);
		hourglassShown = false;
		dialogScrolls = false;
		nextState = 19;
		int height = countLines(dialogText, 163) * rowHeight + 10;
		// Example with rowHeight 12: 4 lines give 58, which is raised to 69; 20 lines give 250,
		// which is capped at 208 and shown as a scroll list.
		int visible = Math.min(HEIGHT, Math.max(69, height));
		// Text taller than the screen is shown as a scrollable list
		if (visible >= HEIGHT) {
			int[] arr = new int[1];
			arr[0] = dialogText;
			// The margin is 5 plus half of any unused rows. When visible is 208 the text fills at
			// least 198 pixels, so the unused-row term is at most 0 and the margin stays 5, giving
			// an area height of 198.
			setLines(arr, 163, visible - 2 * (5 + Math.max(0,
					((visible - 5 - 5) / rowHeight - countLines(dialogText, 163)) * rowHeight / 2)), 0);
			dialogScrolls = true;
		}
	}
	/**
	 * Paints nothing while no dialog is open. dialogText values 22 to 24 are painted only while
	 * finishingRound is true, and dialogText 17 uses the level-intro layout.
	 */
	
    public static final void paintDialog(Graphics g) {
		if (dialogText < 0) {
			return;
		}
		if (!finishingRound && (dialogText == 22 || dialogText == 23 || dialogText == 24)) {
			return;
		}		
		g.setClip(0, 0, WIDTH, HEIGHT);
		if (dialogText == 17) {
			paintHandOver(g);
			return;
		} else {
			try {
				// The box sits at x 17 with width 173 and is centred vertically. Example: 2 lines
				// at rowHeight 12 give a height of 69 and a top of 69. The margin is ((69-10)/12 -
				// 2)*12/2 + 5 = 17, so the text begins at y 86 and is 35 pixels tall.
				drawFrame(g, 17, (HEIGHT - Math.min(HEIGHT,
						Math.max(69, countLines(dialogText, 163) * rowHeight + 10)))
						/ 2, 173, Math.min(HEIGHT, Math.max(69, countLines(dialogText, 163) * rowHeight + 10)));
				// Scrollable dialogs draw through paintLines, which uses the state stored by
				// setLines; short ones draw the page text directly.
				if (dialogScrolls) {
					paintLines(g, 22, (HEIGHT - Math.min(HEIGHT,
							Math.max(69, countLines(dialogText, 163) * rowHeight + 10)))
							/ 2 + (5 + Math.max(0,
									((Math.min(HEIGHT, Math.max(69,
											countLines(dialogText, 163) * rowHeight + 10)) - 5 - 5)
											/ rowHeight - countLines(dialogText, 163)) * rowHeight / 2)));
				} else {

					drawPageLines(g, dialogText, 22,
							(HEIGHT - Math.min(HEIGHT,
									Math.max(69, countLines(dialogText, 163) * rowHeight + 10))) / 2
									+ (5 + Math.max(0,
											((Math.min(HEIGHT, Math.max(69,
													countLines(dialogText, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(dialogText, 163))
													* rowHeight / 2)),
							163, Math.min(HEIGHT,
									Math.max(69, countLines(dialogText, 163) * rowHeight + 10))
									- (5 + Math.max(0,
											((Math.min(HEIGHT, Math.max(69,
													countLines(dialogText, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(dialogText, 163))
													* rowHeight / 2))
									- (5 + Math.max(0,
											((Math.min(HEIGHT, Math.max(69,
													countLines(dialogText, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(dialogText, 163))
													* rowHeight / 2)),
							0, 3);
				}
				g.setClip(0, 0, WIDTH, HEIGHT);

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
				+ Math.max(69, countLines(dialogText, 163) * rowHeight + 10);

		int y = (HEIGHT - height) / 2;
		int x = 17;
		drawFrame(g, x, y, 173, height);
		drawPageLines(g, dialogText, 22,
				y + (5 + Math.max(0,
						((Math.min(HEIGHT, Math.max(69, countLines(dialogText, 163) * rowHeight + 10))
								- 5 - 5) / rowHeight - countLines(dialogText, 163)) * rowHeight / 2)),
				163, height
						- (5 + Math.max(0,
								((Math.min(HEIGHT,
										Math.max(69, countLines(dialogText, 163) * rowHeight + 10))
										- 5 - 5) / rowHeight - countLines(dialogText, 163))
										* rowHeight / 2))
						- (5 + Math.max(0,
								((Math.min(HEIGHT,
										Math.max(69, countLines(dialogText, 163) * rowHeight + 10))
										- 5 - 5) / rowHeight - countLines(dialogText, 163))
										* rowHeight / 2)),
				0, 3);

		g.setClip(0, 0, WIDTH, HEIGHT);
		
		Image playerIcon;
		// An currentPlayer outside 0 to 3 falls back to hudIcon1.
		switch (currentPlayer) {
		case 0:
		default:
			playerIcon = hudIcon1;
			break;
		case 1:
			playerIcon = hudIcon2;
			break;
		case 2:
			playerIcon = hudIcon3;
			break;
		case 3:
			playerIcon = hudIcon4;
			break;
		}

		// The icon rests on the bottom text margin, one icon height above it.
		int iconY = y + height 
				- (5 + Math.max(0, ((Math.min(HEIGHT,
						Math.max(69, countLines(dialogText, 163) * rowHeight + 10)) - 5 - 5) / rowHeight
						- countLines(dialogText, 163)) * rowHeight / 2)) 	
						- playerIcon.getHeight();

		// Anchor 17 is Graphics.TOP | HCENTER, so x 104 centres the icon on the 208-pixel width.
		g.drawImage(playerIcon, x + 87, iconY, 17);

		// Moves down so that an 8-pixel glyph row is centred against the icon's height.
		iconY += (playerIcon.getHeight() - 8) >> 1;
		// Subtracting 65 ('A') turns the page text's first letter into glyph index 0 upward; the
		// second glyph index is 33 plus currentPlayer.
		drawStripGlyph(g, 0 + (pageText(10 + currentPlayer).charAt(0) - 65), 96, iconY);
		drawStripGlyph(g, 32 + currentPlayer + 1, 104, iconY);
	}
	/**
	 * Stores the entries, line width, area height and gap rows for paintLines. Example: entries of
	 * 2, 3 and 1 lines with a gap of 1 give totalLines 6 + 2 = 8. maxScroll is reset so the scroll
	 * limit is recomputed.
	 */
	
    public static void setLines(int[] pages, int lineWidth, int areaHeight, int gapRows) {
		textScroll = 0;
		textAreaHeight = areaHeight;
		textAreaWidth = lineWidth;
		listTexts = null;
		listTexts = pages;
		maxScroll = 0;
		entryGap = gapRows;
		totalLines = 0;
		for (int i = 0; i < listTexts.length; i++) {
			totalLines += countLines(listTexts[i], textAreaWidth - 0 - 0 - 0 - 0);
			if (listTexts.length != 1 && i != listTexts.length - 1) {
				totalLines += entryGap;
			}
		}
	}
	/**
	 * One key code moves textScroll up, stopping at 0, and the other moves it down, stopping at
	 * maxScroll. upArrowPressed or downArrowPressed is set even when the limit was already reached.
	 */
	
    public static void scrollStep() {
		for (int i = 0; i < keyCount; i++) {
			switch (pendingKeys[i]) {
			case 35651588:
				if (textScroll > 0) {
					textScroll--;
				}
				upArrowPressed = true;
				break;
			case 71303424:
				if (textScroll < maxScroll) {
					textScroll++;
				}
				downArrowPressed = true;
				break;
			}
		}
	}

    public static void paintLines(Graphics g, int x, int y) {
		if (listTexts == null) {
			return;
		}
		// Arrow rows are reserved when the box would run past the bottom button band, or when
		// tutorialActive is set and inGameMenu is not.
		arrowRowsReserved = y + textAreaHeight > HEIGHT - scrollArrows[0].getHeight() || tutorialActive && !inGameMenu;
		// The division applies to the result of the conditional. Example: totalLines 20,
		// textAreaHeight 198, rowHeight 12 and no arrow rows give 20 - 16 = 4.
		if (maxScroll == 0) {
			maxScroll = totalLines
					- (arrowRowsReserved ? (textAreaHeight - 0 - 0 - scrollArrows[0].getHeight()
							- scrollArrows[0].getHeight())
							: textAreaHeight) 
					/ rowHeight;
		}
		int rowX = x + 0;
		int rowW = textAreaWidth - 0 - 0 - 0 - 0;
		int rowY = y + 0;
		int remaining = textAreaHeight;
		rowY += arrowRowsReserved ? scrollArrows[0].getHeight() : 0;
		remaining -= arrowRowsReserved ? scrollArrows[0].getHeight() + scrollArrows[0].getHeight() : 0;
		if (tutorialActive) {
			drawFrame(g, x - 4, y, textAreaWidth + 8, textAreaHeight);
		}
		//Line Display Start
		if (listTexts.length == 1 && maxScroll <= 0) {
			if (arrowRowsReserved) {
				rowY -= scrollArrows[0].getHeight();
			}
			rowY += (textAreaHeight - countLines(listTexts[0],
					textAreaWidth - 0 - 0 - 0 - 0) * rowHeight) >> 1;
			drawPageLines(g, listTexts[0], rowX, rowY, rowW, remaining, textScroll, 3);
		} else {
			// end is the line index just past entry i, gaps included. Entries ending at or before
			// textScroll are skipped; when textScroll equals end exactly, the gap rows after
			// the entry still move rowY. span is the number of lines of entry i already scrolled
			// off the top.
			int span = 0;
			int end = 0;
			for (int i = 0; i < listTexts.length; i++) {
				end += countLines(listTexts[i],
						textAreaWidth - 0 - 0 - 0 - 0);
				if (i > 0) {
					end+=entryGap;
				}
				if (textScroll >= end) {
					if (end != textScroll) {
						continue;
					}
				} else {
					span = end - countLines(listTexts[i],
							textAreaWidth - 0 - 0 - 0 - 0);
					span = textScroll - span;
					if (span < 0) {
						span = 0;
					}
					// Entries starting below the last usable row are skipped, but the loop still
					// runs to the end of the list.
					if (rowY > y + textAreaHeight - (arrowRowsReserved ? scrollArrows[0].getHeight() : 0)
							- scrollArrows[0].getHeight() - 0) {
						continue;
					}
					drawPageLines(g, listTexts[i], rowX, rowY, rowW, remaining, span, 6);
					rowY += rowHeight * (countLines(listTexts[i],
							textAreaWidth - 0 - 0 - 0 - 0) - span);
					remaining -= rowHeight * (countLines(listTexts[i],
							textAreaWidth - 0 - 0 - 0 - 0) - span);
				}
				rowY += rowHeight * entryGap;
				remaining -= rowHeight * entryGap;
			}
		}
		//End Line Display
		g.setClip(0, 0, WIDTH, HEIGHT);
		// Flash 0 is drawn above the text while scrolled down, and flash 1 below it while more
		// lines remain.
		if (textScroll > 0) {
			int arrowX = x + ((textAreaWidth) - scrollArrows[0].getWidth()) / 2;
			int arrowY = y - (arrowRowsReserved ? 0 : scrollArrows[0].getHeight());
			drawScrollArrow(g, arrowX,
					arrowY - (0),
					0);
		}
		if (textScroll < maxScroll) {
			int arrowX = x + ((textAreaWidth) - scrollArrows[0].getWidth()) / 2;
			int arrowY = y + textAreaHeight;
			arrowY -= arrowRowsReserved ? scrollArrows[0].getHeight() : 0;
			drawScrollArrow(g, arrowX,
					arrowY - (0),
					1);
		}
	}
	/**
	 * Syncs lastAnimateTime with clock before entering state 7, so animate counts its period from this
	 * moment.
	 */
	
    public static void startLoadingPage() {
		lastAnimateTime = clock;
		resetKeyState();
		currentState = 7;
		repaintCanvas();
		runLoadingPage(currentPage);
	}
	// Advances the four corner animation frames every 500 ms
	
    public static void animate() {
		int step;
		if ((step = (int) (clock - lastAnimateTime)) >= 500) {
			// lastAnimateTime moves forward by the whole elapsed step, so a late call gives one frame
			// step and never a burst of catch-up steps. Each frame wraps from 3 back to 0, and the
			// staggered starting values 0, 3, 2 and 1 stay out of step.
			lastAnimateTime += step;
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
	 * menuTexts is null or the current entry is negative.
	 */
	
    public static void paintLoadingPage(Graphics g) {
		if (menuTexts == null || menuTexts[currentItem] < 0) {
			return;
		}

		drawLoadingSquare(g, 91, ((177) - rowHeight * 2) / 2, 13, 13, animFrameA, 0);
		drawLoadingSquare(g, 105, ((177) - rowHeight * 2) / 2, 13, 13, animFrameB, 1);
		drawLoadingSquare(g, 91, ((177) - rowHeight * 2) / 2 + 13 + 1, 13, 13, animFrameD, 3);
		drawLoadingSquare(g, 105, ((177) - rowHeight * 2) / 2 + 13 + 1, 13, 13, animFrameC, 2);
		drawPageLines(g, menuTexts[currentItem], 0,
				(177 - rowHeight * 2) / 2 + 26 + 5,
				WIDTH, rowHeight * 2,
				0, 3);
	}

    /*
     * Draws and drives a themed menu screen on a 208 by 208 canvas. layoutMenu and openMenu pick the
     * selection and measure how many items fit. Each frame, updateListMenu consumes queued key events and
     * animates the side arrows and a sliding mascot image, then drawMenu paints the header, items,
     * scroll arrows, mascot bubble and soft keys. Nearly all state is shared through static fields, so
     * cursorOffset, visibleCount, listHeight and itemHeight written during layout or update are read
     * back while drawing. Digit image building and a cell grid painter also draw with the current
     * theme's colors.
     */
    
    
    
    
    
    /**
     * Canvas holding the shared menu state; every method is static and communicates only through the
     * fields below.
     */
    /**
     * Each color index owns seven consecutive highlightColors entries, so color 2 uses entries 14 to
     * 20. Type 0 draws a box with entries 0 to 2 plus a shadow, type 1 draws one with entries 3 to
     * 5, and type 2 is a flat fill with entry 6. The fill loops cover the h - 2 inner rows: with y
     * 0 and h 10, that is rows 1 to 8.
     */
    
    public static void drawLoadingSquare(Graphics g, int x, int y, int w, int h, int type, int color) {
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
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (menuTitles[currentPage] != -1) {
            drawPageLines(g, menuTitles[currentPage], x + 5, y + 2,
                    w - 5 - 5, h - 2 - 2, 0, 3);
            return;
        }
        if (!inGameMenu && !alertShown) {
            g.drawImage(headerImage, 104, y, 17);
        }
    }
    /**
     * Only the selected item gets the highlight bar and side arrows; its bar color comes from
     * theme row 2, or row 21 under an overlay or dialog. An item counts as locked when its text is
     * 52, 53 or 54 and the matching bit 0, 1 or 2 of tutorialFlags is set. A locked item loses its
     * right arrow and gains the lock icon.
     */
    
    public static void drawMenuItem(Graphics g, int x, int y, int w, int h, int index) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (index == currentItem) {
            if (menuTypes[currentPage] != 3) {
                g.setColor(colorSchemes[!inGameMenu && !alertShown ? 2 : 21][paletteIndex]);
                for (int i = y; i < y + h; i++) {
                    g.drawLine(x, i, x + w, i);
                }
            }
            if (editIndex == -1 && currentPage != 8) {
                // arrowImages[1] goes on the left and arrowImages[0] on the right; both are placed
                // and centered using arrowImages[0]'s size, with anchor 20 (TOP | LEFT).
                g.drawImage(arrowImages[1], x - arrowImages[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                        y + (h - arrowImages[0].getHeight()) / 2, 20);
                if ((menuTexts[index] != 52 || (tutorialFlags & 1) != 1) && (menuTexts[index] != 53 || (tutorialFlags & 2) >> 1 != 1)
                        && (menuTexts[index] != 54 || (tutorialFlags & 4) >> 2 != 1)) {
                    g.drawImage(arrowImages[0], x + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                            y + (h - arrowImages[0].getHeight()) / 2, 20);
                }
            }
        }
        drawPageLines(g, menuTexts[index], x + 2, y + 0, w - 2 - 2, h - 0 - 0, 0, 3);
        if (menuTexts[index] == 52 && (tutorialFlags & 1) == 1 || menuTexts[index] == 53 && (tutorialFlags & 2) >> 1 == 1
                || menuTexts[index] == 54 && (tutorialFlags & 4) >> 2 == 1) {
            // The icon starts at the right end of the text area and is pulled left if it would
            // pass the screen edge: with x 49, w 110 and a 60 pixel icon, 157 + 60 > 208 moves it
            // to 148.
            int iconX = x + 2 + w - 2 - 2;
            if (iconX + lockIcon.getWidth() > WIDTH) {
                iconX = WIDTH - lockIcon.getWidth();
            }
            g.setClip(iconX, y + (h - lockIcon.getHeight()) / 2, lockIcon.getWidth(), lockIcon.getHeight());
            g.drawImage(lockIcon, iconX, y + (h - lockIcon.getHeight()) / 2, 20);
        }
    }

    public static void drawOptionItem(Graphics g, int x, int y, int w, int h, int index) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        // The arrow images sit the other way round than in drawMenuItem: [1] on the right and [0]
        // on the left.
        g.drawImage(arrowImages[1], x + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                y + (h - arrowImages[0].getHeight()) / 2, 20);
        g.drawImage(arrowImages[0], x - arrowImages[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                y + (h - arrowImages[0].getHeight()) / 2, 20);
        // Box built from theme rows 4 (outline), 3 (inner fill) and 5 (two light lines), with the
        // text centered vertically by rowHeight.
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
        g.setClip(0, 0, WIDTH, HEIGHT);
        // Anchor 40 is BOTTOM | RIGHT, so passing x + width and y + height puts the image's
        // top-left at (x, y). A pressed flag is cleared after one draw, so the pressed image shows
        // for one frame per key press.
        if (index == 0 ? upArrowPressed : downArrowPressed) {
            g.drawImage(scrollArrowsPressed[index], x + scrollArrows[index].getWidth(),
                    y + scrollArrows[index].getHeight(), 40);
            if (index == 0) {
                upArrowPressed = false;
                return;
            }
            downArrowPressed = false;
            return;
        }
        g.drawImage(scrollArrows[index], x + scrollArrows[index].getWidth(), y + scrollArrows[index].getHeight(), 40);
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
            int index = currentItem;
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
        // The first measure runs with scrollingList false, from firstIndex. If not every item fits,
        // the list switches to scrolling mode and is measured again forward from the selection,
        // with wrapping, since cursorOffset is 0.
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
            int arrowX = (WIDTH - scrollArrows[0].getWidth()) / 2;
            // The list top works out to 69, so the up arrow ends right above it.
            int arrowY = HEIGHT - Math.max(0, 4) - 170 + 35 - scrollArrows[0].getHeight() + 0;
            scrollArrows[0].getWidth();
            scrollArrows[0].getHeight();
            drawScrollArrow(g, arrowX, arrowY, 0);
        }
        int top = HEIGHT - Math.max(0, 4) - 170 + 35;
        // The bottom y returned by the item pass places the down arrow, so the items must be drawn
        // before it.
        int bottom = scrollingList ? drawScrollingItems(g, top) : drawItems(g, top);
        if (mascotImage != null) {
            g.setClip(0, 0, WIDTH, HEIGHT);
            // The speech bubble is drawn only while mascotX lies strictly between its resting
            // position and the right edge, and it is drawn before the mascot so the image covers
            // it.
            if (mascotX > 189 - mascotImage.getWidth() && mascotX < WIDTH) {
                drawSpeedLines(g, mascotImage.getWidth(), 4 * mascotImage.getHeight() / 5,
                        mascotX + mascotImage.getWidth() / 2,
                        HEIGHT - Math.max(0, 4) - 4 * mascotImage.getHeight() / 5, mascotShown ? 1 : 0);
            }
            g.drawImage(mascotImage, mascotX, HEIGHT - Math.max(0, 4) - mascotImage.getHeight(), 20);
        }
        if (scrollingList) {
            int arrowX = (WIDTH - scrollArrows[0].getWidth()) / 2;
            scrollArrows[0].getWidth();
            scrollArrows[0].getHeight();
            drawScrollArrow(g, arrowX, bottom - 0, 1);
        }
        paintSoftKeys(g);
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
            g.setClip(0, 0, WIDTH, 193);
            drawMenuItem(g, 49, y + 0, 110, itemHeight, index);
            y += itemHeight + 0 + 0;
            // The mascot is marked hidden when the selected item's bottom passes the mascot's top,
            // and shown again when it is above it.
            if (mascotImage != null && currentItem == index) {
                if (y > HEIGHT - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = false;
                } else if (y < HEIGHT - Math.max(0, 4) - mascotImage.getHeight()) {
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
        // rowHeight 14 and items of 2, 1, 3 and 2 lines (28, 14, 42 and 28 pixels), it stops at
        // 84 + 28 = 112, leaving visibleCount 3 and listHeight 84.
        int index = scrollingList ? currentItem : firstIndex;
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
            // In scrolling mode it counts from the selection forward when cursorOffset is 0 and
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
        // Steps back cursorOffset items, with wrapping, so the selection lands on row
        // cursorOffset.
        int index = currentItem;
        for (int i = 0; i < cursorOffset; i++) {
            index = wrapPrevIndex(index);
        }
        for (int i = 0; i < visibleCount; i++) {
            itemHeight = countLines(menuTexts[index], 106) * rowHeight + 0 + 0;
            g.setClip(0, 0, WIDTH, 193);
            drawMenuItem(g, 49, y + 0, 110, itemHeight, index);
            y += itemHeight + 0 + 0;
            if (mascotImage != null && currentItem == index) {
                if (y > HEIGHT - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = false;
                } else if (y < HEIGHT - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = true;
                }
            }
            index = wrapNextIndex(index);
        }
        return y + (100 - listHeight) / 2;
    }

    public static void updateListMenu(long elapsed) {
        for (int i = 0; i < keyCount; i++) {
            switch (pendingKeys[i]) {
                case 1024:
                case 6176:
                    // If bit 13 of settingsFlags is set and the selected text is 30, the select
                    // starts transition 64 instead of handleAction. Either way the method returns,
                    // which also skips this frame's arrow swing and mascot animation.
                    if (isInteractiveState()) {
                        if ((settingsFlags & 0x2000) >> 13 == 1 && menuTexts[currentItem] == 30) {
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
                    // Moving down past the last row normally leaves cursorOffset nonzero, so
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
            mascotX -= (int) (mascotTime * (WIDTH - (189 - mascotImage.getWidth())) / 500L);
            if (mascotX > 189 - mascotImage.getWidth()) {
                return;
            }
            target = 189 - mascotImage.getWidth();
        } else {
            // Slides off to x 208 only while the mascot is marked hidden and is not already off
            // screen.
            if (mascotShown || mascotX >= WIDTH) {
                return;
            }
            mascotTime += elapsed;
            mascotX += (int) (mascotTime * (WIDTH - (189 - mascotImage.getWidth())) / 500L);
            if (mascotX < WIDTH) {
                return;
            }
            target = WIDTH;
        }
        mascotX = target;
        mascotTime = 0L;
    }

    public static void openMenu() {
        computeMaxLines(106);
        itemHeight = maxLines * rowHeight;
        // Type 0 menus select firstIndex when bit 1 of settingsFlags is set, and otherwise the item
        // after it.
        if (menuTypes[currentPage] == 0) {
            currentItem = (settingsFlags & 2) >> 1 == 1 ? firstIndex : firstIndex + 1;
        }
        // Theme menus save the current theme so it can be restored, select the row matching it and
        // apply it.
        if (menuTypes[currentPage] == 6) {
            savedThemeIndex = paletteIndex;
            currentItem = firstIndex + paletteIndex;
            initGame();
        }
        loadMenuImages();
        updateButtons();
    }
    // builds ten gallery images, recolored unless their bit in seenPictures is set
    
    public static void buildGalleryImages(int offset) {
        short[] frames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        short[][] colors = new short[10][4];
        int color;
        int imageId;
        int base;
        // Offsets below 10 use image 97, base 24832 and one color, while other offsets use image
        // 96 and base 24576. The ten results fill galleryImages[offset] to galleryImages[offset + 9].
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
            if (galleryUnlocked) {
                colors[i][2] = -1;
                colors[i][3] = -1;
            } else {
                // The color is split into its high and low bytes, so 3584 gives 14 and 0. A -1
                // marker survives >> 8 because the shift keeps the sign.
                colors[i][2] = (short) (((seenPictures & 1 << i + offset) == 1 << i + offset ? -1 : color & 0xff00) >> 8);
                colors[i][3] = (short) ((seenPictures & 1 << i + offset) == 1 << i + offset ? -1 : color & 0xff);
            }
        }
        Image[] created = loadImages((byte) imageId, images, frames, colors, (byte) -1, null);
        for (int i = 0; i < 10; i++) {
            galleryImages[i + offset] = created[i];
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
     * stored in menuTypes at currentPage. enterScene prepares a scene, updateFrame passes each
     * tick's buffered key codes (pendingKeys, keyCount) to that scene's update method, and paintScene
     * draws the matching scene. The update and paint sides share all their state through static
     * fields. Scene type 3 edits a price and a time and packs them into settingsFlags. Type 4 shows text
     * lines and can gather up to ten names from solutionData. The other types share one default item view.
     */
    
    
    
    
    
    /**
     * Every field and method is static, so the update and paint methods below share the scene state
     * directly rather than passing it as arguments.
     */
    /**
     * Draws the header, then a 56-pixel square filled in palette colour at x 76 to 132, then
     * content that depends on the scene type, then the selected item's text below. The repeated
     * term top + (44 - (itemHeight + 8)) / 2 is the square's top edge. With itemHeight 10 it gives 69
     * + 13 = 82, so the item row lands at 69 + 56 + 13 + 13 + 2 = 153.
     */
    
    public static void paintDefaultScene(Graphics g) {
        drawHeader(g, 2, Math.max(0, 4), 204, 3 * rowHeight + 2 + 2);
        // This always evaluates to 69, and every vertical position in the list, price and default
        // scenes hangs from it.
        int top = HEIGHT - Math.max(0, 4) - 170 + 35;
        g.setClip(0, 0, WIDTH, 193);
        // Uses row 1 of colorSchemes in full-screen mode and row 0 otherwise, with paletteIndex
        // choosing the colour within that row.
        g.setColor(colorSchemes[!inGameMenu ? 0 : 1][paletteIndex]);

        // Fills the square by drawing one horizontal line per pixel row, 56 rows in all.
        for (int y = top + (44 - (itemHeight + 4 + 2 + 2)) / 2; y < top + (44 - (itemHeight + 4 + 2 + 2)) / 2 + 56; y++) {
            g.drawLine(76, y, 132, y);
        }

        switch (menuTypes[currentPage]) {
            case 0:
                // Centres the icon for the selected item's position inside the square, using
                // soundIcons[0]'s size for every icon.
                if (soundIcons != null) {
                    g.drawImage(soundIcons[currentItem - firstIndex], 76 + (56 - soundIcons[0].getWidth()) / 2,
                            top + (44 - (itemHeight + 4 + 2 + 2)) / 2 + (56 - soundIcons[0].getHeight()) / 2, 20);
                }
                break;
            case 5:
                // For type 5 the fill grows 3 pixels on each side and becomes 63 rows tall, making
                // a frame around the image.
                for (int y = top + (44 - (itemHeight + 4 + 2 + 2)) / 2 - 3; y < top + (44 - (itemHeight + 4 + 2 + 2)) / 2 - 3 + 63; y++) {
                    g.drawLine(73, y, 136, y);
                }

                if (galleryImages != null) {
                    // Picks the image by item position plus pictureIndex, which runs from 0 to 19. Anchor
                    // 3 is HCENTER|VCENTER, so the image is centred on x 104, the middle of the
                    // square.
                    g.drawImage(galleryImages[currentItem + pictureIndex - firstIndex], 104,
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
                    // Example: with itemHeight 30 the square's top is 72, so panelY is 60 and the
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

        // The text box is itemHeight + 4 pixels tall and starts two pixels below the square's lower
        // margin.
        drawOptionItem(g, 49, top + (56 + (44 - (itemHeight + 4 + 2 + 2)) / 2 + (44 - (itemHeight + 4 + 2 + 2)) / 2) + 2,
                110, itemHeight + 4, currentItem);
        paintSoftKeys(g);
    }
    /**
     * Handles the keys for the default scene types. Each recognised code confirms, leaves the
     * page, or steps the selection (or the animation frame for type 5). After that the arrow
     * offset advances once per call, whether or not any key was pressed.
     */
    
    public static void updateInput() {
        for (int n = 0; n < keyCount; n++) {
            switch (pendingKeys[n]) {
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

                            if (!inGameMenu) {
                                // The break below only leaves the switch, so any remaining
                                // buffered keys are still processed.
                                if ((settingsFlags & 2) >> 1 != 1) {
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
                    // restores the saved palette index. Type 5 resets audio if settingsFlags bit 1 is set
                    // and releases its images.
                    if (hasStack()) {
                        if (menuTypes[currentPage] == 6) {
                            paletteIndex = savedThemeIndex;
                        }

                        if (menuTypes[currentPage] == 5) {
                            if ((settingsFlags & 2) >> 1 == 1) {
                                resetAudio();
                            }

                            releasePictures();
                        }

                        restoreIndex();
                    }
                    break;
                case 8912912:
                    if (menuTypes[currentPage] == 5) {
                        // On type 5 pages this key steps pictureIndex backwards with wrap-around (0 goes
                        // to 19) instead of moving the selection.
                        pictureIndex = pictureIndex > 0 ? pictureIndex - 1 : 19;
                        break;
                    }

                    moveBackward(true);
                    if (menuTypes[currentPage] == 6) {
                        // On type 6 pages the selected item's position becomes the live palette
                        // index, which previews the colour.
                        paletteIndex = (short) (currentItem - firstIndex);
                    }

                    updateButtons();
                    break;
                case 17825856:
                    if (menuTypes[currentPage] == 5) {
                        pictureIndex = pictureIndex < 19 ? pictureIndex + 1 : 0;
                        break;
                    }

                    moveForward(true);
                    if (menuTypes[currentPage] == 6) {
                        paletteIndex = (short) (currentItem - firstIndex);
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
     * Copies the menuTexts codes of the current page's items and lays them out as text lines. For
     * page 22 it first collects names through the blocking collectHintWords, keeping the scene active so
     * the progress can be painted in the meantime.
     */
    
    public static void layoutListScene() {
        // countPages gives how many items the page holds, so indices covers menuTexts from
        // firstIndex onward.
        int[] indices = new int[countPages()];

        for (int n = 0; n < indices.length; ++n) {
            indices[n] = menuTexts[firstIndex + n];
        }

        if (currentPage == 22) {
            sceneReady = true;
            hourglassShown = true;
            setSoftKeys(10);
            repaintCanvas();
            collectHintWords();
            // collectHintWords clears hourglassShown when the user cancels, in which case no lines are built.
            if (!hourglassShown) {
                return;
            }

            hourglassShown = false;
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
    
    public static final void addHintWord(String name) {
        for (int n = 0; n < 10; n++) {
            if (hintWords[n].equals(name)) {
                return;
            }
        }

        for (int n = 0; n < 10; n++) {
            if (hintWords[n].length() == 0) {
                hintWords[n] = name;
                return;
            }
        }

        // all slots taken: replace the last of the shortest names with a longer one
        int shortest = 7;
        for (int n = 0; n < 10; n++) {
            if (hintWords[n].length() < shortest) {
                shortest = hintWords[n].length();
            }
        }

        if (name.length() <= shortest) {
            return;
        }

        for (int n = 9; n >= 0; n--) {
            if (hintWords[n].length() == shortest) {
                hintWords[n] = name;
                return;
            }
        }
    }
    /**
     * Blocks until findPlayableWords reports completion, polling every 100 ms. Each pass advances the
     * timer, checks for cancellation, repaints, and feeds every solutionData slot to addHintWord. Finally
     * it upper-cases all ten names.
     */
    
    public static final void collectHintWords() {
        for (int n = 0; n < 10; ++n) {
            hintWords[n] = "";
        }

        resetSolutionSearch();
        // The grid is generated at difficulty 3 and restarts from a fresh game state each time
        // names are loaded.
        setDifficulty(3);
        long lastTime = clock;
        resetKeyState();

        boolean done;
        do {
            done = findPlayableWords();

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
                // hourglassShown is cleared so layoutListScene stops before building lines.
                if (pendingKeys[n] == 32768 && hasStack()) {
                    hourglassShown = false;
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
                // Stops at the first -1 byte or after 7 bytes. The scan relies on solutionData's length
                // being a multiple of 7.
                for (length = 0; length < 7 && solutionData[start + length] != -1; ++length) {
                }

                if (length > 7) {
                    length = 7;
                }

                // The bytes are turned into characters with the platform's default encoding.
                addHintWord(new String(solutionData, start, length));
            }
        } while (!done);

        for (int n = 0; n < 10; ++n) {
            hintWords[n] = hintWords[n].toUpperCase();

            // After toUpperCase, each of ä, ö, ü and ñ is replaced with its capital explicitly.
            // replace changes every occurrence at once, so the string keeps its length and the
            // loop index stays valid.
            for (int pos = 0; pos < hintWords[n].length(); ++pos) {
                if (hintWords[n].charAt(pos) == 228) {
                    hintWords[n] = hintWords[n].replace('ä', 'Ä');
                } else if (hintWords[n].charAt(pos) == 246) {
                    hintWords[n] = hintWords[n].replace('ö', 'Ö');
                } else if (hintWords[n].charAt(pos) == 252) {
                    hintWords[n] = hintWords[n].replace('ü', 'Ü');
                } else if (hintWords[n].charAt(pos) == 241) {
                    hintWords[n] = hintWords[n].replace('ñ', 'Ñ');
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
        if (currentPage == 22 && hourglassShown) {
            paintTimer(g);
            return;
        }

        int top = HEIGHT - Math.max(0, 4) - 170 + 35;
        if (alertShown) {
            paintLines(g, 10, 10);
        } else {
            paintLines(g, 49, top);
        }

        paintSoftKeys(g);
    }
    /**
     * Handles keys for the text-line scene. With an alert shown, most keys return to screen 0, and
     * only the two codes left out below scroll it.
     */
    
    public static void updateSceneKeys(long time) {
        for (int n = 0; n < keyCount; ++n) {
            switch (pendingKeys[n]) {
                default:
                    if (alertShown && pendingKeys[n] != 35651588 &&
                            pendingKeys[n] != 71303424) {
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
    
    public static void layoutSettingsScene() {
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
        pointsSetting = ((settingsFlags & 7936) >> 8) * 5;
        editMinutes = turnMinutes;
        editSeconds = turnSeconds;
        // Minutes are printed as two digits, so hour 1 and minute 5 give "1:05".
        clockText = "" + editMinutes + ":" + editSeconds / 10 + editSeconds % 10;
        pointsText = "" + pointsSetting;
        updateButtons();
    }
    /**
     * In circular mode, scroll buttons are drawn above the first row (its bottom touching y 69)
     * and below the last row, using the y value that paintScrollingRows returns.
     */
    
    public static void paintSettingsScene(Graphics g) {
        drawHeader(g, 2, Math.max(0, 4), 204, 3 * rowHeight + 2 + 2);
        if (scrollingList) {
            int x = (WIDTH - scrollArrows[0].getWidth()) / 2;
            int y = HEIGHT - Math.max(0, 4) - 170 + 35 - scrollArrows[0].getHeight();
            drawScrollArrow(g, x, y, 0);
        }

        int top = HEIGHT - Math.max(0, 4) - 170 + 35;
        int bottom =
                scrollingList ?
                        paintScrollingRows(g, top) :
                        paintListRows(g, top);
        if (scrollingList) {
            int x = (WIDTH - scrollArrows[0].getWidth()) / 2;
            drawScrollArrow(g, x, bottom, 1);
        }

        paintSoftKeys(g);
    }
    /**
     * Draws the page's rows from firstIndex until visibleCount items are done, with at least one row
     * always drawn. Each row is the item's wrapped text, 106 pixels wide, followed by its value
     * line. The gap (100 - listHeight) / (visibleCount + 1) spreads the spare height evenly. For
     * example, listHeight 70 and visibleCount 2 give 10-pixel gaps. It returns the y position below
     * the last gap.
     */
    
    public static int paintListRows(Graphics g, int top) {
        int index = firstIndex;
        int y = top + (100 - listHeight) / (visibleCount + 1);

        do {
            itemHeight = countLines(menuTexts[index], 106) * rowHeight + 0 + 0;
            g.setClip(0, 0, WIDTH, 193);
            drawMenuItem(g, 49, y + 2, 110, itemHeight, index);
            int valueY = y + (itemHeight + 2 + 2);
            paintOptionValue(g, 49, valueY + 2, 110, index);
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
    
    public static void paintOptionValue(Graphics g, int x, int y, int width, int index) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (index == currentItem) {
            g.setColor(colorSchemes[2][paletteIndex]);

            for (int line = y; line < y + (rowHeight + 0 + 0); ++line) {
                g.drawLine(x, line, x + width, line);
            }
        }

        String text;
        switch (menuTexts[index]) {
            case 43:
                if (menuTexts[currentItem] == 43) {
                    if (editMinutes * 60 + editSeconds < 180) {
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

                    if (editMinutes * 60 + editSeconds > 25) {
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
                if (menuTexts[currentItem] == 44) {
                    if (pointsSetting != 60) {
                        g.drawImage(arrowImages[1], x + width + (arrowOffset > 0 ?
                                        arrowOffset :
                                        -arrowOffset),
                                y + (rowHeight + 0 + 0 -
                                        arrowImages[0].getHeight()) / 2,
                                20);
                    }

                    if (pointsSetting != 15) {
                        g.drawImage(arrowImages[0],
                                x - arrowImages[0].getWidth() - (arrowOffset > 0 ?
                                        arrowOffset :
                                        -arrowOffset),
                                y + (rowHeight + 0 + 0 -
                                        arrowImages[0].getHeight()) / 2,
                                20);
                    }
                }

                text = pointsText;
                break;
            default:
                return;
        }

        drawText(g, text, x + width / 2, y, 1);
    }
    /**
     * Wraps backwards cursorOffset items from currentItem, then draws visibleCount rows while wrapping
     * forwards. This keeps the selection on visible row cursorOffset and lets the list cycle past
     * its ends.
     */
    
    public static int paintScrollingRows(Graphics g, int top) {
        int y = top + (100 - listHeight) / (visibleCount + 1);
        int index = currentItem;

        for (int n = 0; n < cursorOffset; ++n) {
            index = wrapPrevIndex(index);
        }

        for (int n = 0; n < visibleCount; ++n) {
            itemHeight = countLines(menuTexts[index], 106) * rowHeight + 0 + 0;
            drawMenuItem(g, 49, y + 2, 110, itemHeight, index);
            int valueY = y + (itemHeight + 2 + 2);
            paintOptionValue(g, 49, valueY + 2, 110, index);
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
            switch (pendingKeys[n]) {
                case 1024:
                case 6176:
                    if (isInteractiveState()) {
                        // pack the price (bits 8-12) and the time in 5-minute steps (bits 2-7) into the flags
                        settingsFlags = (short) ((settingsFlags & ~0x1f00) + (pointsSetting / 5 << 8));
                        // pointsToWin gets the price itself, while settingsFlags keeps the price divided by
                        // 5.
                        pointsToWin = (byte) pointsSetting;
                        turnMinutes = (byte) editMinutes;
                        turnSeconds = (byte) editSeconds;
                        // Example: 1 hour 30 minutes is 90 / 5 = 18, and 18 shifted left by 2
                        // gives 72. The 6-bit field holds up to 63 steps, or 315 minutes, which
                        // covers the 180-minute cap.
                        settingsFlags = (short) ((settingsFlags & ~0xfc) +
                                ((turnMinutes * 60 + turnSeconds) / 5 << 2));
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
                    if (menuTexts[currentItem] == 44) {
                        if (pointsSetting > 15) {
                            pointsSetting -= 5;
                            pointsText = "" + pointsSetting;
                        }
                        break;
                    }

                    if (menuTexts[currentItem] == 43 &&
                            editMinutes * 60 + editSeconds > 25) {
                        // Subtracting can leave editSeconds negative. For example, 1:00 becomes
                        // hour (60 - 5) / 60 = 0 and minute -5, which is then corrected to 55,
                        // giving "0:55".
                        editSeconds -= 5;
                        editMinutes = (editMinutes * 60 + editSeconds) / 60;
                        editSeconds =
                                editSeconds >= 0 ?
                                        editSeconds % 60 : 60 + editSeconds;
                        clockText =
                                "" + editMinutes + ":" + editSeconds / 10 + editSeconds % 10;
                    }
                    break;
                case 17825856:
                    if (menuTexts[currentItem] == 44) {
                        if (pointsSetting < 60) {
                            pointsSetting += 5;
                            pointsText = "" + pointsSetting;
                        }
                        break;
                    }

                    if (menuTexts[currentItem] == 43 &&
                            editMinutes * 60 + editSeconds < 180) {
                        // Adding carries into the hour. For example, 1:55 becomes minute 60, then
                        // hour 120 / 60 = 2 and minute 0, giving "2:00".
                        editSeconds += 5;
                        editMinutes = (editMinutes * 60 + editSeconds) / 60;
                        editSeconds %= 60;
                        clockText =
                                "" + editMinutes + ":" + editSeconds / 10 + editSeconds % 10;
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
        if (!sceneReady) {
            return;
        }

        if (!inGameMenu && !alertShown) {
            drawBackdrop(g);
            if (menuTypes[currentPage] != 1 && menuTypes[currentPage] != 6) {
                drawFrames(g);
            }
        } else if (inGameMenu) {
            drawFrame(g, 0, 0, WIDTH, HEIGHT);
        } else {
            drawFrame(g, 5, 5, 198, 198);
        }

        switch (menuTypes[currentPage]) {
            case 1:
                paintLoadingPage(g);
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
                paintSettingsScene(g);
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
     * Clears sceneReady while the new scene is set up, so updateFrame and paintScene skip a
     * half-built scene, and sets it again when setup is done. Type 1 and layoutListScene's page 22
     * path turn it on earlier so they can run or paint during setup.
     */
    
    public static void enterScene(int sceneType) {
        sceneReady = false;
        switch (sceneType) {
            case 1:
                sceneReady = true;
                startLoadingPage();
                break;
            case 2:
                layoutMenu();
                break;
            case 3:
                layoutSettingsScene();
                break;
            case 4:
                layoutListScene();
                break;
            default:
                openMenu();
                break;
        }

        sceneReady = true;
    }

    public static boolean isPaused() {
        return false;
    }
    /**
     * Runs one tick for the current scene type, choosing the update method in the same way
     * paintScene chooses the painter. A running type 1 slide takes the whole tick.
     */
    
    public static void updateFrame(long time) {
        if (!sceneReady) {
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

        setSoftKeys(buttons);
    }

    /*
     * Runs a single game screen as a state machine. updateScene moves currentState each tick through
     * loading, two background countdowns and navigation, and into state 9, which is the game;
     * renderScene paints whatever the current state needs. Almost all state is held in public static
     * fields that every method shares, so the order of calls matters. Key input sits in
     * pendingKeys[0..keyCount) and is read by handleTutorialKeys, processMenuEvents and handleTurnKeys,
     * which change tutorialPhase, nextState and tutorialFlags. In tutorial mode in state 9, updateTutorial runs a
     * per-stage sub-machine keyed on tutorialPhase, and it uses stage and tutorialStep[0] to choose the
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
            case 1: return new StringBuffer().append("").append(currentScore).toString();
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
            case 12: return pageText(10 + currentPlayer);
            case 13: return "*";
            case 14: return "0.5.1";
            // In the game state 9 this shows pointsToWin. Everywhere else it shows pictureIndex plus one, so
            // a pictureIndex of 0 displays as "1".
            case 15: return currentState == 9?new StringBuffer().append("").append(pointsToWin).toString():new StringBuffer().append("").append(pictureIndex + 1).toString();
            default: {
                if(index >= 16 && index <= 25) {
                    return new StringBuffer().append("").append(hintWords[index - 16]).toString();
                }
                return "";
            }
        }
    }
    /**
     * Runs once per tick with the elapsed milliseconds. dialogOpen work runs even while dialogModal, but
     * nothing else does.
     */
    
    private static final void updateScene(long _ms) {
        if(dialogOpen) MainCanvas.updateDialog(_ms);
        if(dialogModal) {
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
                MainCanvas.playbackRequests();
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
                MainCanvas.checkCheatFlags();
                MainCanvas.updateFrame(_ms);
                break;
            }
            case 9: {
                // While a tutorial stage runs and no full-screen frame or alert is showing, only the
                // stage sub-machine in updateTutorial runs. The return skips the state and flow
                // updates below.
                if(tutorialActive && !inGameMenu && !alertShown) {
                    startNextTurn();
                    MainCanvas.updateTutorial(_ms);
                    return;
                }
                startNextTurn();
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

    public static final void requestExit() {
        // State 13 saves and quits on the next tick, so the level is unloaded first.
        currentState = 13;
        MainCanvas.unloadLevel();
    }

    public static final void stopAudio() {
        MainCanvas.resetAudio();
    }

    public static final void resumeScene() {
        MainCanvas.resetKeyState();
        MainCanvas.resetFrameTime();
        sceneReady = true;
    }
    /**
     * The audio reset comes first, before any drawing. Before state 4 (the splashes) the game
     * resumes at once instead of showing the pause text.
     */
    
    private static final void drawPauseScreen(Graphics g) {
        MainCanvas.resetAudio();
        if(currentState < 4) {
            MainCanvas.resumeGame();
            return;
        }
        g.setClip(0, 0, WIDTH, HEIGHT);
        MainCanvas.drawFrame(g, 0, 0, WIDTH, HEIGHT);
        // The text is centred vertically around y 104. For example, if measureText returns 3 lines
        // and rowHeight is 16, the text starts at 104 - 3*8 = 80 and ends at 128.
        MainCanvas.drawPageLines(g, 9, 5, 104 - countLines(9, 198) * (rowHeight >> 1), 198, 104 + countLines(9, 198) * (rowHeight >> 1), 0, 3);
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    private static final void renderScene(Graphics g) {
        // Nothing is painted when both low bits of level are set, for example when level is 3 or
        // 7. The same happens when sceneReady is false; resumeScene turns sceneReady back on.
        if((runFlags & 3) == 3) {
            return;
        }
        if(!sceneReady) {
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
                if(repaintAfterResume) {
                    MainCanvas.paintScreen(g);
                    repaintAfterResume = !repaintAfterResume;
                }
                // The layers are drawn back to front: screen, board and board cursor, then the
                // menu and the second board pass. A full-screen frame or alert replaces the board
                // layers.
                if(!inGameMenu && !alertShown) {
                    MainCanvas.paintScreen(g);
                    MainCanvas.paintBoard(g);
                    MainCanvas.drawBoardCursor(g);
                }
                if(!tutorialActive) {
                    MainCanvas.paintSpriteAnimation(g);
                }
                if(!inGameMenu && !alertShown) {
                    MainCanvas.drawSlots(g);
                }
                if(nextState == 26) {
                    MainCanvas.paintBonusPicture(g);
                }
                if(sliding) {
                    MainCanvas.paintSlide(g);
                } else if(inGameMenu || alertShown) {
                    MainCanvas.paintScene(g);
                }
                if(tutorialActive) {
                    MainCanvas.paintTutorial(g);
                }
                MainCanvas.paintSoftKeys(g);
                break;
            }
        }
        // The dialog and overlays are drawn after the scene so they appear on top. In state 9,
        // when dialogOpen is set, paintSoftKeys therefore runs twice.
        if(dialogOpen) {
            MainCanvas.paintDialog(g);
        }
        if(dialogOpen) {
            MainCanvas.paintSoftKeys(g);
        }
    }
    /**
     * Keys are ignored while nextState is 23 or 24. In those states updateTutorial is driving the flow
     * itself.
     */
    
    public static final void handleTutorialKeys() {
        if(nextState != 24 && nextState != 23) {
            for(int _i = 0; _i < keyCount; _i++) {
                switch (pendingKeys[_i]) {
                    case 6176: 
                    case 1024: {
                        // When the card is 148 the row goes to 25, which waits for the board to
                        // settle. Every other card goes to row 3.
                        tutorialPhase = tutorialStep[0] == 148?25:3;
                        MainCanvas.setSoftKeys(7);
                        break;
                    } 
                    case 32768: {
                        // Code 32768 only starts the event while the stage is in its play row,
                        // tutorialPhase 2.
                        if(tutorialPhase == 2) {
                            MainCanvas.startEvent(21, (short)5, -1L, true);
                        }
                        break;
                    } 
                }
            }
        }
    }

    public static final void checkCheatFlags() {
        // An odd cheatFlags value is consumed here and reset to 0. galleryUnlocked is only raised if this
        // happens while currentPage is 3.
        if((cheatFlags & 1) == 1) {
            if(currentPage == 3) {
                galleryUnlocked = true;
            }
            cheatFlags = 0;
        }
    }

    public static final void processMenuEvents() {
        for(int _i = 0; _i < keyCount; _i++) {
            switch (pendingKeys[_i]) {
                case 32768: {
                    if(!inGameMenu && !sliding && (softKeyMode == 7 || softKeyMode == 8)) {
                        MainCanvas.setKeyMap(menuKeyMasks);
                        MainCanvas.loadScene();
                    }
                    break;
                }
                case 262144: {
                    // alertShown is set before navigation is rebuilt, so pressing the key again
                    // cannot reopen the alert. The alert is also refused in single-player mode,
                    // when nextState is 19, or in tutorial mode.
                    if(!alertShown && !isSinglePlayer() && nextState != 19 && !tutorialActive) {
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

    public static final void handleTurnKeys() {
        // Inside the switch, continue moves on to the next buffered key. The last case reaches the
        // end of the loop body without it.
        for(int _i = 0; _i < keyCount; _i++) {
            switch (pendingKeys[_i]) {
                case 1: {
                    // Key code 1 resets the board and clears holdState only when not in tutorial
                    // mode.
                    if(tutorialActive) {
                        continue;
                    }
                    takeBackTiles();
                    holdState = 0;
                    continue;
                }
                case 1024: {
                    submitMove();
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
     * Prepares a stage run after clearing the previous session. tutorialPhase 0 makes the next
     * updateTutorial call beginLevel. The final tutorialTextX is 21. singleStage is stored in tutorialFromMenu, which
     * makes finishStage return to navigation instead of starting the next stage.
     */
    
    public static void startTutorial(int stageNumber, boolean singleStage) {
        resetSession();
        tutorialActive = true;
        hintVisible = false;
        MainCanvas.startSpriteAnimation(2);
        tutorialTextX = 0;
        tutorialTextY = 0;
        tutorialStep = new int[1];
        stage = stageNumber;
        tutorialFromMenu = singleStage;
        tutorialPhase = 0;
        MainCanvas.setSoftKeys(3);
        playerCount = 2;
        blinkOn = false;
        tutorialTextX = 21;
        boardCursorRow = 3;
        boardCursorCol = 3;
        MainCanvas.resetFrameTime();
    }

    public static void resetSession() {
        // tutorialStep becomes null here, so it must be recreated before anything reads tutorialStep[0].
        // startTutorial does this right after calling this method.
        tutorialStep = null;
        tutorialActive = false;
        MainCanvas.unloadPack(5);
        MainCanvas.unloadPack(6);
        MainCanvas.unloadPack(7);
        MainCanvas.clearAnimation();
    }
    /**
     * The stage sub-machine. Each tutorialPhase value is one phase, and the phases hand over to each
     * other by writing tutorialPhase.
     */
    
    public static void updateTutorial(long _ms) {
        // While a slide is running, nothing else updates. On the tick when the slide ends, the
        // full-screen frame turns on with navigation at index 20, and delayMs is cleared.
        if(sliding) {
            MainCanvas.advanceSlide(_ms);
            if(!sliding) {
                inGameMenu = true;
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
        switch (tutorialPhase) {
            case 0: {
                beginLevel();
                break;
            }
            case 1: {
                MainCanvas.updateSpriteAnimation(_ms);
                // When the intro animation reaches phase 1, the buttons are laid out at the top
                // and play begins in row 2.
                if(animPhase == 1) {
                    MainCanvas.setSoftKeys(3);
                    MainCanvas.placeTutorialText(true);
                    tutorialPhase = 2;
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
                    MainCanvas.advanceSpriteFrames(_ms);
                }
                handleTutorialKeys();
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
                finishStage(_ms);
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
                moveStartRow = 4;
                moveStartCol = 1;
                wordLength = 3;
                // The low byte becomes 64 + value + 32, so a value of 5 gives 101. Because of the
                // cast to byte, a low byte above 127 is added as a negative number.
                board[5][1] = (short)((board[5][1] & 0xff00) + (64 + (byte)(handTiles[0][3] & 0xff) + 32));
                board[6][1] = (short)((board[6][1] & 0xff00) + (64 + (byte)(handTiles[0][4] & 0xff) + 32));
                // Entries 3 and 4 are then marked as spent. Each gets a low byte of 0xff, a
                // matching 255 in row 1, and its 0x100, 0x200 and 0x1c00 bits cleared.
                handTiles[0][3] = (short)(handTiles[0][3] & 0xff00 | 0xff);
                handTiles[1][3] = 255;
                handTiles[0][3] &= ~0x200;
                handTiles[0][3] &= ~0x100;
                handTiles[0][3] = (short)((handTiles[0][3] & ~0x1c00) + 0);
                handTiles[0][4] = (short)(handTiles[0][4] & 0xff00 | 0xff);
                handTiles[1][4] = 255;
                handTiles[0][4] &= ~0x200;
                handTiles[0][4] &= ~0x100;
                handTiles[0][4] = (short)((handTiles[0][4] & ~0x1c00) + 0);
                moveDirection = 0;
                nextState = 7;
                tutorialPhase = 31;
                break;
            }
            case 25: {
                MainCanvas.updateState(_ms);
                MainCanvas.advanceGameFlow();
                // The stage moves to row 3 only once no cells are unfinished, no delay is pending,
                // and the low five bits of board[3][3] are all set, that is, equal to 31.
                if(!hasUnfinishedCells() && delayMs == 0L && (board[3][3] & 0x1f) == 31) {
                    tutorialPhase = 3;
                }
                break;
            }
            case 31: {
                MainCanvas.updateState(_ms);
                MainCanvas.advanceGameFlow();
                // On card 147, a settled board with nextState 0 moves to the scripted row 18, and
                // nextState 17 moves to the slide row 4.
                if(tutorialStep[0] == 147) {
                    if(nextState == 0 && !hasUnfinishedCells()) {
                        tutorialPhase = 18;
                        break;
                    }
                    if(nextState == 17) {
                        tutorialPhase = 4;
                    }
                    break;
                }
                if(tutorialStep[0] == 148) {
                    // On card 148, a settled board places the board cursor at targetSlot 2, targetRow 6,
                    // tutorialTargetCol 0 and goes to row 19. nextState 8 goes to row 4 instead.
                    if(nextState == 0 && !hasUnfinishedCells()) {
                        targetRow = 6;
                        tutorialTargetCol = 0;
                        targetSlot = 2;
                        tutorialPhase = 19;
                        break;
                    }
                    if(nextState == 8) {
                        tutorialPhase = 4;
                    }
                    break;
                }
                // Every other card slides on to row 4 as soon as the cells are finished and no
                // delay is pending.
                if(!hasUnfinishedCells() && delayMs == 0L) {
                    tutorialPhase = 4;
                }
                break;
            }
        }
    }

    public static void paintTutorial(Graphics g) {
        // The menu layer is drawn for the ordinary phases 0 to 5. Only row 2 also draws the menu
        // items at tutorialTextX, tutorialTextY, with the clip widened to the full 208 by 208 area.
        if(tutorialPhase == 0 || tutorialPhase == 1 || tutorialPhase == 2 || tutorialPhase == 3 || tutorialPhase == 4 || tutorialPhase == 5) {
            paintSpriteAnimation(g);
        }
        switch (tutorialPhase) {
            case 2:
                g.setClip(0, 0, WIDTH, HEIGHT);
                paintLines(g, tutorialTextX, tutorialTextY);
                break;
        }
    }

    public static void drawCursor(Graphics g) {
        // Cells are only highlighted in tutorial mode, and only in row 2 with card 117 or 130, or in
        // rows 15, 17, 19 and 26 to 30. A -1 in any board coordinate hides the cursor.
        if(tutorialActive && ((tutorialPhase == 2 && (tutorialStep[0] == 117 || tutorialStep[0] == 130)) || tutorialPhase == 15 || tutorialPhase == 17 || tutorialPhase == 19 || tutorialPhase == 26 || tutorialPhase == 27 || tutorialPhase == 28 || tutorialPhase == 29 || tutorialPhase == 30)) {
            if(targetSlot == -1 || targetRow == -1 || tutorialTargetCol == -1) {
                return;
            }
            // Skipping the fill while blinkOn is set makes the cursor flash at the rate updateTutorial
            // toggles it.
            if(blinkOn) {
                return;
            }
            g.setColor(colorSchemes[47][paletteIndex]);
            // This fills a 16 by 15 pixel block, where targetRow sets x and tutorialTargetCol sets y. For
            // example, targetRow 2 and tutorialTargetCol 0 cover x 81 to 96 and y 25 to 39.
            for(int _i = 25 + (16 * tutorialTargetCol); _i < 25 + (16 * tutorialTargetCol) + 16 - 1; _i++) {
                g.drawLine(49 + (16 * targetRow), _i, 49 + (16 * targetRow) + 16 - 1, _i);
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
            drawStripGlyph(g, value, px + 8 - 4 + 0, py + 8 - 5 + 0);
        }
    }
    /**
     * Writes a fixed board for stage 6. Only the low byte of each cell is set, so existing flags
     * stay. currentPlayer 0 makes labelFor(12) show pageText(10).
     */
    
    public static void loadStage6Board() {
        playerScores[0] = 3;
        playerScores[1] = 6;
        pendingUnits[1] = 2;
        board[2][3] = (short)((board[2][3] & 0xff00) + 0);
        board[3][3] = (short)((board[3][3] & 0xff00) + 1);
        board[4][3] = (short)((board[4][3] & 0xff00) + 11);
        board[5][3] = (short)((board[5][3] & 0xff00) + 68);
        board[5][1] = (short)((board[5][1] & 0xff00) + 65);
        board[5][2] = (short)((board[5][2] & 0xff00) + 68);
        board[5][4] = (short)((board[5][4] & 0xff00) + 83);
        board[5][5] = (short)((board[5][5] & 0xff00) + 75);
        board[5][6] = (short)((board[5][6] & 0xff00) + 68);
        playerLevels[1] = 0;
        currentPlayer = 0;
    }
    /**
     * Writes the fixed board for the stages beginLevel does not script as 5 or 6, which gives them
     * card 143. It keeps high bytes just as loadStage6Board does.
     */
    
    public static void loadStage7Board() {
        playerScores[0] = 2;
        playerScores[1] = 3;
        pendingUnits[1] = 0;
        board[2][3] = (short)((board[2][3] & 0xff00) + 68);
        board[3][3] = (short)((board[3][3] & 0xff00) + 0);
        board[4][3] = (short)((board[4][3] & 0xff00) + 19);
        board[2][4] = (short)((board[2][4] & 0xff00) + 64);
        board[2][5] = (short)((board[2][5] & 0xff00) + 81);
        playerLevels[1] = 0;
        currentPlayer = 0;
    }
    /**
     * The block being placed is 3*rowHeight plus two button heights tall. The top layout centres
     * it on y 34. For example, with rowHeight 14 and a button height of 10, the block is 62 tall
     * and tutorialTextY is 3. A result of 0 or less is pushed down to one button height.
     */
    
    public static void placeTutorialText(boolean top) {
        if(top) {
            tutorialTextY = 34 - ((3 * rowHeight + scrollArrows[0].getHeight() + scrollArrows[0].getHeight()) / 2);
            if(tutorialTextY <= 0) {
                tutorialTextY = scrollArrows[0].getHeight();
            }
        } else {
            // The bottom layout centres the block on y 173 and then lifts it 7 pixels. If the
            // block would reach y 208, it is pulled up to end 14 pixels above that line.
            tutorialTextY = 173 - ((3 * rowHeight + scrollArrows[0].getHeight() + scrollArrows[0].getHeight()) / 2) - 7;
            if(tutorialTextY + 3 * rowHeight + scrollArrows[0].getHeight() + scrollArrows[0].getHeight() >= HEIGHT) {
                tutorialTextY = HEIGHT - 3 * rowHeight - scrollArrows[0].getHeight() - scrollArrows[0].getHeight() - 14;
            }
        }
    }
    /**
     * animTargetLeft receives the x target and animTargetTop the y target. moveToTarget then eases animLeft toward animTargetLeft
     * and animTop toward animTargetTop.
     */
    
    public static void setTarget(int targetX, int targetY) {
        animTargetTop = targetY;
        animTargetLeft = targetX;
    }

    public static void fillTutorialHand() {
        if(stage == 5 && tutorialStep[0] == 117) {
            // & binds tighter than |, so this keeps the high byte of the entry and replaces its
            // low byte. Here the low byte becomes 9.
            handTiles[0][0] = (short)(handTiles[0][0] & 65280 | 9 & 255);
            handTiles[0][1] = (short)(handTiles[0][1] & 65280 | 10 & 255);
            handTiles[0][2] = (short)(handTiles[0][2] & 65280 | 2 & 255);
            handTiles[0][3] = (short)(handTiles[0][3] & 65280 | 4 & 255);
            handTiles[0][4] = (short)(handTiles[0][4] & 65280 | 18 & 255);
            handTiles[0][5] = (short)(handTiles[0][5] & 65280 | 0 & 255);
        } else if(stage == 6 && tutorialStep[0] == 133) {
            handTiles[0][0] = (short)(handTiles[0][0] & 65280 | 19 & 255);
            handTiles[0][1] = (short)(handTiles[0][1] & 65280 | 4 & 255);
            handTiles[0][2] = (short)(handTiles[0][2] & 65280 | 1 & 255);
            handTiles[0][3] = (short)(handTiles[0][3] & 65280 | 20 & 255);
            handTiles[0][4] = (short)(handTiles[0][4] & 65280 | 4 & 255);
            handTiles[0][5] = (short)(handTiles[0][5] & 65280 | 2 & 255);
        } else if(stage == 7 && tutorialStep[0] == 143) {
            handTiles[0][0] = (short)(handTiles[0][0] & 65280 | 0 & 255);
            handTiles[0][1] = (short)(handTiles[0][1] & 65280 | 11 & 255);
            handTiles[0][2] = (short)(handTiles[0][2] & 65280 | 5 & 255);
            handTiles[0][3] = (short)(handTiles[0][3] & 65280 | 0 & 255);
            handTiles[0][4] = (short)(handTiles[0][4] & 65280 | 13 & 255);
            handTiles[0][5] = (short)(handTiles[0][5] & 65280 | 0 & 255);
        } else if(stage == 7 && tutorialStep[0] != 143) {
            handTiles[0][0] = (short)(handTiles[0][0] & 65280 | 3 & 255);
            handTiles[0][1] = (short)(handTiles[0][1] & 65280 | 6 & 255);
            handTiles[0][2] = (short)(handTiles[0][2] & 65280 | 0 & 255);
            handTiles[0][5] = (short)(handTiles[0][5] & 65280 | 18 & 255);
        }
        fillHand();
        for(int _i = 0; _i < 6; _i++) {
            // The byte cast sign-extends, so a low byte of 0xff is copied into row 1 as -1, not
            // 255.
            handTiles[1][_i] = (short)((byte)(handTiles[0][_i] & 255));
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
        resetHandAndDeck();
        resetGameState();
        nextState = 0;
        newTurnPending = true;
        if(stage == 5) {
            tutorialStep[0] = 117;
            blinkOn = true;
            targetSlot = -1;
            targetRow = -1;
            tutorialTargetCol = -1;
        } else {
            if(stage == 6) {
                tutorialStep[0] = 133;
                takeBackTiles();
                resetHandAndDeck();
                loadStage6Board();
            } else {
                resetBoardAndDeck();
                loadStage7Board();
                tutorialStep[0] = 143;
            }
            boardCursorRow = 3;
            boardCursorCol = 3;
        }
        // The lines are laid out 166 wide and as tall as the button block that placeTutorialText
        // positions.
        setLines(tutorialStep, 166, 3 * rowHeight + scrollArrows[0].getHeight() + scrollArrows[0].getHeight(), 0);
        tutorialPhase = 1;
    }

    public static void moveToTarget(long interval) {
        // Each tick closes half of the remaining gap, truncated. Going from 0 to 40 gives 20, 30,
        // 35, 37, 38 and 39. Once half the gap is 0, the values snap to the target and play
        // resumes in row 2.
        animLeft += ((animTargetLeft - animLeft) >> 1);
        animTop += ((animTargetTop - animTop) >> 1);
        if(((animTargetLeft - animLeft) >> 1) == 0 && ((animTargetTop - animTop) >> 1) == 0) {
            animLeft = animTargetLeft;
            animTop = animTargetTop;
            MainCanvas.setSoftKeys(3);
            tutorialPhase = 2;
        }
        MainCanvas.advanceSpriteFrames(interval);
    }
    /**
     * Runs when a stage finishes. The unload and the animation update happen every time it is
     * called.
     */
    
    public static void finishStage(long interval) {
        unloadPack(stage);
        MainCanvas.advanceSpriteFrames(interval);
        // Finishing a stage on its matching card sets a bit in flags before the save: bit 0 for
        // stage 5 with card 132, bit 1 for stage 6 with card 142, and bit 2 for stage 7 with card
        // 151.
        if(stage == 5 && tutorialStep[0] == 132) {
            tutorialFlags |= (1 << 0);
        } else if(stage == 6 && tutorialStep[0] == 142) {
            tutorialFlags |= (1 << 1);
        } else if(stage == 7 && tutorialStep[0] == 151) {
            tutorialFlags |= (1 << 2);
        }
        MainCanvas.saveGameData(1);
        // In multiplayer, the game returns to navigation at index 16 in state 7, and no next stage
        // starts.
        if(tutorialFromMenu) {
            tutorialActive = false;
            MainCanvas.initNavigation();
            MainCanvas.seekIndex(16);
            currentState = 7;
        } else {
            // After stage 7, or on card 21, the session ends. stage goes back to -1 and playerCount is
            // set to 1.
            if(stage == 7 || tutorialStep[0] == 21) {
                resetSession();
                stage = -1;
                playerCount = 1;
                resetGameState();
                return;
            }
            // Otherwise the animation is reset to slide in the next stage. animTop is assigned
            // again after toggleAnimLooping, so it starts at -animFrameHeight whatever that call
            // leaves. Row 0 then makes beginLevel load the stage++ pack.
            stopSpriteAnimation();
            animTop = -animFrameHeight;
            animLoopStart = 5;
            animLoopEnd = 8;
            MainCanvas.toggleAnimLooping();
            stage++;
            animTop = -animFrameHeight;
            animLeft = 0;
            tutorialPhase = 0;
        }
    }

    /*
     * Drives a puzzle game on a full-screen canvas, keeping nearly all of its state in static fields
     * that every method reads and writes. advanceTutorial steps a scripted tutorial through the
     * numbered steps in tutorialStep[0] and sets a target cell; updateTutorialTarget then moves that target
     * once the board cell matches the attribute tables. The sound helpers gate a shared Player on
     * settings bits. drawFrame and drawSpeedLines paint UI pieces, and a sprite-strip animation is loaded,
     * ticked by advanceSpriteFrames and painted by drawAnimation. searchWordTree looks up byte strings in a
     * packed letter tree, and allocateBuffers must run before lookUpWord.
     */
    
    
    
    
    
    
    
    /**
     * All fields except cheatModulus and tickCount are static, so every method shares one set of game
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
        if (tutorialStep[0] == 151 || tutorialStep[0] == 132 || tutorialStep[0] == 142) {
            tutorialPhase = 5;
            return true;
        }
        // The current animation position is saved first; steps 139, 145 and 146 pass animTargetLeft back to
        // setTarget.
        animTargetLeft = animLeft;
        animTargetTop = animTop;
        ++tutorialStep[0];
        // The y argument is three rowHeight plus twice the height of scrollArrows[0], so
        // scrollArrows must be loaded before any step runs.
        MainCanvas.setLines(tutorialStep, 166, 3 * rowHeight + scrollArrows[0].getHeight() + scrollArrows[0].getHeight(), 0);
        switch (tutorialStep[0]) {
            case 118: {
                setTarget(-16, 104);
                break;
            }
            case 119: {
                MainCanvas.placeTutorialText(false);
                setTarget(0, 104 - animFrameHeight);
                break;
            }
            case 120: {
                MainCanvas.placeTutorialText(true);
                setTarget(0, HEIGHT - animFrameHeight);
                break;
            }
            case 121: {
                // The offset scales with the frame width; with frameWidth = 32 the x argument is 104 -
                // 16 = 88.
                setTarget(104 - (frameWidth >> 1), 0);
                MainCanvas.placeTutorialText(false);
                break;
            }
            case 122: {
                MainCanvas.placeTutorialText(true);
                setTarget(104 - frameWidth + 16, 104 - (animFrameHeight >> 1));
                break;
            }
            case 124: {
                // targetRow is derived as tutorialTargetCol - 1 = 2, and column 7 is above 6, so
                // updateTutorialTarget skips the cell test and starts walking mode 26 from (2, 3).
                targetSlot = 7;
                tutorialTargetCol = 3;
                targetRow = tutorialTargetCol - 1;
                tutorialPhase = 26;
                setSoftKeys(7);
                return true;
            }
            case 125: {
                setTarget(-16, 104 - (animFrameHeight >> 1));
                targetSlot = 7;
                tutorialTargetCol = 3;
                targetRow = 3;
                tutorialPhase = 27;
                setSoftKeys(7);
                return true;
            }
            case 127: {
                targetSlot = 2;
                tutorialTargetCol = 3;
                targetRow = 3;
                tutorialPhase = 28;
                setSoftKeys(7);
                return true;
            }
            case 129: {
                targetSlot = 3;
                tutorialTargetCol = 3;
                targetRow = 3;
                tutorialPhase = 29;
                setSoftKeys(7);
                return true;
            }
            case 137: {
                setTarget(0, 104);
                MainCanvas.placeTutorialText(false);
                break;
            }
            case 139: {
                targetSlot = 5;
                targetRow = 3;
                tutorialTargetCol = 1;
                setTarget(animTargetLeft, 0);
                MainCanvas.placeTutorialText(false);
                tutorialPhase = 30;
                setSoftKeys(7);
                return true;
            }
            case 140: {
                currentPlayer = 1;
                setTarget(104 - (frameWidth >> 1), 104);
                MainCanvas.placeTutorialText(false);
                break;
            }
            case 141: {
                MainCanvas.placeTutorialText(true);
                setTarget(0, HEIGHT - animFrameHeight);
                nextState = 17;
                advanceGameFlow();
                break;
            }
            case 144: {
                setTarget(104 - (frameWidth >> 1), 0);
                MainCanvas.placeTutorialText(false);
                break;
            }
            // Unlike the other target steps, this one returns true without calling setSoftKeys.
            case 145: {
                targetSlot = 2;
                targetRow = 4;
                tutorialTargetCol = 1;
                tutorialPhase = 17;
                setTarget(animTargetLeft, 69);
                MainCanvas.placeTutorialText(false);
                return true;
            }
            case 146: {
                tutorialPhase = 17;
                setTarget(animTargetLeft, 69);
                MainCanvas.placeTutorialText(false);
                break;
            }
            case 147: {
                boardCursorRow = 3;
                boardCursorCol = 3;
                tutorialPhase = 31;
                nextState = 17;
                advanceGameFlow();
                return true;
            }
            case 148: {
                nextState = 17;
                tutorialPhase = 31;
                advanceGameFlow();
                return true;
            }
            // Step 149 only flips the pointer and then goes down the plain-step path below.
            case 149: {
                MainCanvas.placeTutorialText(true);
            }
        }
        // Reached by plain steps and by any number with no case; the animation advances by the
        // elapsed time.
        advanceSpriteFrames(elapsed);
        tutorialPhase = 4;
        return false;
    }
    /**
     * Calls checkPlayerTurn first (board keys and the game menu), then moves the target onward
     * only when it is set and the cell test passes.
     */
    
    public static void updateTutorialTarget() {
        MainCanvas.checkPlayerTurn();
        // An unset target returns here before any table is indexed with -1.
        if (targetSlot == -1 || targetRow == -1 || tutorialTargetCol == -1) {
            return;
        }
        // the highlighted cell is checked against the attribute table before the tutorial moves on
        if (!(targetSlot > 6 || (byte)(handTiles[0][targetSlot] & 0xFF) == -1 && handTiles[1][targetSlot] == (board[targetRow][tutorialTargetCol] & 0x1F))) {
            return;
        }
        // Columns above 6 pass without looking at the tables; otherwise the low byte of
        // handTiles[0] must be all ones and handTiles[1] must equal the cell's low five bits.
        switch (tutorialPhase) {
            // Walks columns 2, 5, 0, 1 and then clears the target; starting from step 145 (targetSlot
            // 2, tutorialTargetCol 1), tutorialTargetCol goes to 2, then 4, then 5.
            case 17: {
                switch (targetSlot) {
                    case 0: {
                        targetSlot = 1;
                        ++tutorialTargetCol;
                        break;
                    }
                    case 1: {
                        targetSlot = -1;
                        targetRow = -1;
                        tutorialTargetCol = -1;
                        break;
                    }
                    case 2: {
                        targetSlot = 5;
                        ++tutorialTargetCol;
                        break;
                    }
                    case 5: {
                        targetSlot = 0;
                        tutorialTargetCol += 2;
                        break;
                    }
                }
                break;
            }
            case 19: {
                switch (targetSlot) {
                    case 0: {
                        targetSlot = -1;
                        targetRow = -1;
                        tutorialTargetCol = -1;
                        break;
                    }
                    case 2: {
                        targetSlot = 0;
                        tutorialTargetCol += 2;
                        break;
                    }
                }
                break;
            }
            // Leads the player along (2,3), (2,2), (3,2), (3,3), moving only when the cursor is on
            // the current cell; reaching (3,3) clears the target and sets mode 4.
            case 26: {
                if (targetRow == 2 && tutorialTargetCol == 3) {
                    if (targetRow == boardCursorRow && tutorialTargetCol == boardCursorCol) {
                        --tutorialTargetCol;
                    }
                    break;
                }
                if (targetRow == 2 && tutorialTargetCol == 2) {
                    if (targetRow == boardCursorRow && tutorialTargetCol == boardCursorCol) {
                        ++targetRow;
                    }
                    break;
                }
                if (targetRow == 3 && tutorialTargetCol == 2) {
                    if (targetRow == boardCursorRow && tutorialTargetCol == boardCursorCol) {
                        ++tutorialTargetCol;
                    }
                    break;
                }
                if (targetRow == 3 && tutorialTargetCol == 3 && targetRow == boardCursorRow && tutorialTargetCol == boardCursorCol) {
                    targetSlot = -1;
                    targetRow = -1;
                    tutorialTargetCol = -1;
                    tutorialPhase = 4;
                }
                break;
            }
            case 27: {
                if (targetRow == boardCursorRow && tutorialTargetCol == boardCursorCol && holdState != 0) {
                    targetSlot = -1;
                    targetRow = -1;
                    tutorialTargetCol = -1;
                    tutorialPhase = 4;
                }
                break;
            }
            case 28: {
                if (targetRow == boardCursorRow && tutorialTargetCol == boardCursorCol && holdState == 0) {
                    targetSlot = -1;
                    targetRow = -1;
                    tutorialTargetCol = -1;
                    tutorialPhase = 4;
                }
                break;
            }
            // The first passing check ends this mode at once.
            case 29: {
                targetSlot = -1;
                targetRow = -1;
                tutorialTargetCol = -1;
                tutorialPhase = 4;
                break;
            }
            // Starting from step 139 (targetSlot 5, targetRow 3), this goes to column 3 row 4, then
            // column 4 row 6, then clears.
            case 30: {
                switch (targetSlot) {
                    case 3: {
                        targetRow += 2;
                        targetSlot = 4;
                        break;
                    }
                    case 4: {
                        targetSlot = -1;
                        targetRow = -1;
                        tutorialTargetCol = -1;
                        break;
                    }
                    case 5: {
                        ++targetRow;
                        targetSlot = 3;
                        break;
                    }
                }
                break;
            }
        }
    }
    /**
     * Four gates in turn: the level bits, the sound flag, a running sequence, and the inGameMenu,
     * animating or alertShown states. The player is created, started and then set to volume 50.
     * Any failure, including getControl returning no VolumeControl, is caught and skips the sound.
     */
    
    public static void playSound(String name) {
        if ((runFlags & 3) == 3) {
            return;
        }
        if ((settingsFlags & 0x2) >> 1 != 1) {
            return;
        }
        if (finishingRound) {
            return;
        }
        if (inGameMenu || sliding || alertShown) {
            return;
        }
        try {
            MainCanvas.playSound(0, name, 0);
            System.out.println(new StringBuffer().append("playing sound : ").append(name).toString());
            MainCanvas.requestRewind();
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            vc.setLevel(50);
        }
        catch (Exception e) {
            // sound is optional
        }
    }
    /**
     * Only creates the player and never starts it, and checks neither finishingRound nor the screen
     * states, so a later startMusic can start what it prepared.
     */
    
    public static void playEffect(String name) {
        if ((settingsFlags & 0x2) >> 1 != 1) {
            return;
        }
        if ((runFlags & 3) == 3) {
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
     * finishingRound.
     */
    
    public static void startMusic() {
        if ((settingsFlags & 0x2) >> 1 != 1) {
            return;
        }
        if ((runFlags & 3) == 3) {
            return;
        }
        if (inGameMenu || sliding || alertShown) {
            return;
        }
        try {
            MainCanvas.requestRewind();
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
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
     * built from edge strips plus four corner images, with cornerTopLeft as the top-left corner. Only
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
            i = y + cornerTopLeft.getHeight();
            while (i < y + cornerTopLeft.getHeight() + h - (cornerTopLeft.getHeight() + cornerBottomLeft.getHeight())) {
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
                g.drawLine(x + cornerTopLeft.getWidth(), i, x + cornerTopLeft.getWidth() + w - (cornerTopLeft.getWidth() + cornerTopRight.getWidth()), i);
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
            g.drawImage(cornerTopLeft, x, y, 20);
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
                frameWidth = animImage.getWidth() / 3;
                animFrameHeight = animImage.getHeight() / 3;
            } else if (animMode == 1) {
                frameWidth = animImage.getWidth() >> 2;
                animFrameHeight = animImage.getHeight();
            } else {
                frameWidth = animImage.getWidth();
                animFrameHeight = animImage.getHeight() / 5;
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

    public static void stopSpriteAnimation() {
        frameElapsed = 0L;
        animFrameIndex = 0;
        animLooping = false;
        animPhase = 2;
    }
    /**
     * Draws five white dashes spaced size/5 apart. Directions 0 and 1 step down rows with dashes
     * that end at or left of x (sign 1 for 0, -1 for 1), and directions 2 and 3 step across
     * columns. With baseLen 30, size 20 and direction 0, the first dash runs from x-30 to x-15,
     * and the third is moved a further size/10 = 2 px.
     */
    
    public static void drawSpeedLines(Graphics g, int baseLen, int size, int x, int y, int direction) {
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
        g.setClip(animLeft, animTop, frameWidth, animFrameHeight);
        int drawX;
        int drawY;
        // shift the strip so that the current frame falls inside the clip
        if (animMode == 0) {
            // In mode 0, frame 4 with 32x32 frames is column 4 % 3 = 1 and row 4 / 3 = 1, so the
            // strip is drawn 32 px left of and 32 px above the clip.
            drawX = animLeft - animFrameIndex % 3 * frameWidth;
            drawY = animTop - animFrameIndex / 3 * animFrameHeight;
        } else if (animMode == 1) {
            drawX = animLeft - animFrameIndex * frameWidth;
            drawY = animTop;
        } else {
            drawX = animLeft;
            drawY = animTop - animFrameIndex * animFrameHeight;
        }
        g.drawImage(animImage, drawX, drawY, 20);
    }

    public static void toggleAnimLooping() {
        animLooping = !animLooping;
    }

    public static void clearAnimation() {
        MainCanvas.stopSpriteAnimation();
        animImage = null;
        animLeft = 0;
        animTop = 0;
        frameWidth = 0;
        animFrameHeight = 0;
    }
    /**
     * The forward mode stops at the last frame by setting phase 2. When animLooping is set it
     * loops instead: with animLoopStart 2 and animLoopEnd 4 the frames run 2, 3, 4, 2, 3, and so on.
     */
    
    public static void advanceFrame() {
        if (!animLooping) {
            if (animFrameIndex < animCount - 1) {
                ++animFrameIndex;
            } else {
                animPhase = 2;
            }
        } else {
            ++animFrameIndex;
            if (animFrameIndex > animLoopEnd) {
                animFrameIndex = animLoopStart;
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
    
    public static void advanceSpriteFrames(long dt) {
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
                    stopSpriteAnimation();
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
     * Must run before lookUpWord; the size 7 caps how deep searchWordTree can go.
     */
    
    public static void allocateBuffers() {
        wordBuffer = new byte[7];
        crossWord = new byte[7];
        decodeStack = new int[7];
        appendChoices = new int[7];
        prependChoices = new int[7];
        solutionData = new byte[70];
        solutionScores = new short[10];
    }

    public static void releaseBuffers() {
        compressedData = null;
        bonusCompressedData = null;
        wordBuffer = null;
        crossWord = null;
        decodeStack = null;
        appendChoices = null;
        prependChoices = null;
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

    public static void resetSolutionSearch() {
        MainCanvas.clearSolutionTable();
        // -1 marks that no row or column has been recorded yet.
        lastRow = -1;
        lastCol = -1;
        recordingSolution = true;
        scoredCandidates = 0;
        matchCount = 0;
    }
    /**
     * decodeStack[0] starts at -1 so that the first pre-increment in searchWordTree lands on node 0.
     * The input needs at least one byte.
     */
    
    public static void lookUpWord(byte[] input, int length) {
        decodeResult = 3;
        decodeStack[0] = -1;
        MainCanvas.searchWordTree(input, length);
    }
    /*
     * Walks the packed letter tree of the active table (three bytes per node)
     * along the input and leaves the outcome in decodeResult.
     */
    
    public static void searchWordTree(byte[] input, int length) {
        int pos = 0;
        decodeIndex = 0;
        // Siblings sit next to each other, and a child index points at a node's first child. For
        // example, bytes 0x03, 0x01, 0x02 give symbol 1 and child 65794, which is (1 << 16) + (1
        // << 8) + 2.
        byte[] tbl = bonusMode ? bonusCompressedData : compressedData;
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
     * from handTiles[1] onto blocked cells before and after each run of grid letters, and runs the
     * staged loading and freeing of game resources. findPlayableWords gets start cells from
     * findNextStartCell, first for direction 0 and then for direction 1. searchWordsAt backtracks over
     * letters put in front of a run, and fillWordForward backtracks over letters put after it.
     * canPlaceLetter checks each placed letter's crossing word, lookUpWord looks up every candidate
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
              matchCount = 0;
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
              matchCount = 0;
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
  
    public static boolean pickNextCandidate(int mode)
  {
    switch (mode)
    {
      case 0:
      {
        // letters of the word itself
        for (int i = appendChoices[appendDepth]; i < 6; i++)
        {
          // A candidate already placed on either side of the word is passed over.
          if ((appendUsedMask & 1 << i) != 1 << i && (prependUsedMask & 1 << i) != 1 << i)
          {
            appendUsedMask |= 1 << i;
            appendChoices[appendDepth] = i;
            return true;
          }
        }
      }
        break;

      case 1:
      {
        // letters placed in front of the word
        for (int i = prependChoices[prependDepth]; i < 6; i++)
        {
          if ((prependUsedMask & 1 << i) != 1 << i && (appendUsedMask & 1 << i) != 1 << i)
          {
            prependUsedMask |= 1 << i;
            prependChoices[prependDepth] = i;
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
  
    public static boolean searchWordsAt(int i, int j)
  {
    try
    {
      // collect the letters already in the grid from the start position on
      int k = 0;
      switch (direction)
      {
        case 0:
          // wordLength is not reset here; findPlayableWords sets it to 0 before each call.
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
      lookUpWord(wordBuffer, wordLength);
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
      prependUsedMask = 0;
      prependDepth = 0;
      prependChoices[prependDepth] = 0;

      boolean done = false;

      // backtracking over the letters put in front of the word
      while (!done)
      {
        // No cell is left in front of the string, so the last letter placed in front must be taken
        // back. A depth of 0 means every chain has been tried.
        if ((direction == 0 ? edgeRowPos : edgeColPos) <= 0)
        {
          if (prependDepth == 0)
            return true;

          prependDepth--;
          while (!advanceWordStart()) ;
        }

        // When depth 0 has no candidates left, the backward search is complete.
        while (!pickNextCandidate(1))
        {
          if (prependDepth == 0)
          {
            done = true;
            break;
          }

          prependDepth--;
          while (!advanceWordStart()) ;
        }

        if (done)
          return true;

        // Puts the candidate in front, moving the edge onto the cell it occupies; canPlaceLetter
        // then checks that same cell.
        prependLetter((byte) letters[(byte) (handTiles[1][prependChoices[prependDepth]] & 0xff)]);

        if (!canPlaceLetter(edgeRowPos, edgeColPos,
            (byte) letters[(byte) (handTiles[1][prependChoices[prependDepth]] & 0xff)]))
        {
          // Removes the rejected letter and moves that depth on to its next candidate.
          advanceWordStart();
        }
        else
        {
          // Pulls in any grid letters lying directly before the new letter, and after the string
          // if the start cell was blocked, so that the looked-up string covers the full run.
          prependGridLetters();
          if ((board[i][j] & 0x1f) == 31 || (board[i][j] & 0x20) >> 5 == 1)
            appendGridLetters();
          lookUpWord(wordBuffer, wordLength);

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
          prependChoices[++prependDepth] = 0;
        }
      }

      return true;
    }
    catch (Exception ex)
    {
      // Any exception ends the search for this start cell as if it had finished, so findPlayableWords
      // goes on to the next one.
      return true;
    }
  }
  /**
   * Backtracking search that appends candidate letters after the current string and looks up each
   * result. Letters in front, tracked by prependUsedMask, stay excluded. It returns false only when
   * recordSolution stops the search.
   */
  
    public static boolean fillWordForward()
  {
    // Only the forward mask is cleared, so letters already placed in front of the word remain
    // unavailable.
    appendUsedMask = 0;
    appendDepth = 0;
    appendChoices[appendDepth] = 0;
    boolean done = false;

    // backtracking over the letters appended to the word
    while (true)
    {
      // The string reaches the grid's end; for example, edgeRowPos 2 with wordLength 5 gives 7, with
      // no cell left after the word.
      if ((direction == 0 ? edgeRowPos : edgeColPos) + wordLength >= 7)
      {
        // end of the line reached
        if (appendDepth == 0)
          return true;

        // The string is stripped back, dropping grid letters, until a placed letter is freed for
        // its next candidate.
        if ((decodeResult == 1) || (decodeResult == 2))
        {
          appendDepth--;
          while (!backtrackLetter()) ;
        }
      }

      // When depth 0 has no candidates left, every forward extension has been tried.
      while (!pickNextCandidate(0))
      {
        if (appendDepth == 0)
        {
          done = true;
          break;
        }

        appendDepth--;
        while (!backtrackLetter()) ;
      }

      if (done)
        return true;

      // Appends the candidate; its cell is edge plus wordLength minus 1 along the current direction.
      appendLetter((byte) letters[(byte) (handTiles[1][appendChoices[appendDepth]] & 0xff)]);

      // The new letter must also form a valid crossing word; if not, it is removed and the same
      // depth tries its next candidate.
      if (!canPlaceLetter(edgeRowPos + (direction == 0 ? wordLength - 1 : 0),
          edgeColPos + (direction == 1 ? wordLength - 1 : 0),
          (byte) letters[(byte) (handTiles[1][appendChoices[appendDepth]] & 0xff)]))
      {
        backtrackLetter();
        continue;
      }

      // Grid letters directly after the new letter join the string, so the lookup sees the whole
      // run up to the next blocked cell.
      appendGridLetters();
      lookUpWord(wordBuffer, wordLength);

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
      appendChoices[++appendDepth] = 0;
    }
  }
  /**
   * Inserts a letter at the front of the string and moves the edge back one cell, so the string
   * still ends at the same cell.
   */
  
    public static void prependLetter(byte letter)
  {
    for (int i = wordLength; i > 0; i--)
      wordBuffer[i] = wordBuffer[i - 1];

    wordBuffer[0] = letter;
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

    public static void appendLetter(byte letter)
  {
    wordBuffer[++wordLength - 1] = letter;
  }
  /**
   * Appends the grid letters that follow the string, stopping at a blocked cell or the grid's
   * edge.
   */
  
    public static void appendGridLetters()
  {
    switch (direction)
    {
      case 0:
      {
        int i;
        // The cell just after the string; for example, edgeRowPos 1 with wordLength 3 starts at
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
  
    public static void prependGridLetters()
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
    // Grid position of the last letter, at edge plus wordLength minus 1 along the current direction.
    int i = edgeRowPos + (direction == 0 ? wordLength - 1 : 0);
    int j = edgeColPos + (direction == 1 ? wordLength - 1 : 0);
    if ((board[i][j] & 0x1f) != 31 && (board[i][j] & 0x20) >> 5 != 1)
    {
      // the last letter came from the grid, just drop it
      wordLength--;
      return false;
    }

    // free the current letter and move on to the next candidate
    appendUsedMask &= ~(1 << appendChoices[appendDepth]);
    // Raising the stored index makes pickNextCandidate resume with the next candidate at this depth.
    appendChoices[appendDepth]++;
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
    prependUsedMask &= ~(1 << prependChoices[prependDepth]);
    // The next pickNextCandidate at this depth starts after the freed candidate.
    prependChoices[prependDepth]++;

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
  
    public static boolean canPlaceLetter(int i, int j, byte placedLetter)
  {
    crossWordLength = 0;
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
          crossWord[crossWordLength++] = (l == j ? placedLetter : (byte) letters[board[i][l] & 0x1f]);

        lookUpWord(crossWord, crossWordLength);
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
          crossWord[crossWordLength++] = (l == i ? placedLetter : (byte) letters[board[l][j] & 0x1f]);

        lookUpWord(crossWord, crossWordLength);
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
  
    public static boolean findPlayableWords()
  {
    wordLength = 0;
    clearSolutionTable();
    matchCount = 0;
    boolean finished = false;
    short startDirection = 0;

    // a search that stopped early resumes from row, col and prevDir
    listTexts:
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
              continue listTexts;
            }
            // With the centre cell blocked, (3,3) is used as the only start cell for direction 0.
            currentCol = 3;
            currentRow = 3;
          }
        }
        else
        {
          // Resuming at the stopped cell. tail is cleared so that recordSolution skips matches up
          // to savedMatchCount before storing again.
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
          appendUsedMask = 0;
          prependUsedMask = 0;
          if (!searchWordsAt(currentRow, currentCol))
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
    matchCount++;
    if (recordingSolution)
    {
      // With a blocked start cell, a string ending before index 3 is not stored; for example, edge
      // 1 and wordLength 2 give 3, letters at indices 1 and 2 only.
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
        savedMatchCount = matchCount;
        recordingSolution = false;
        return false;
      }
    }
    else if (savedMatchCount == matchCount)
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
   * returns early and skips the closing animate() and finishLoadingPage().
   */
  
    public static void runLoadingPage(int page)
  {
    animate();
    System.gc();
    hideSoftKeys();
    // Cleared before loading so that nothing treats the state as ready mid-change.
    menuMusicPlayed = false;

    switch (page)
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
        dictionaryReader = new MainCanvas();
        dictionaryReader.loadDictionary();
        animate();

        for (int i = 0; i < 3; i++)
        {
          dictionaryReader.readChunk();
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
        if (dictionaryReader != null)
        {
          while (dictionaryReader.readChunk() != 0)
          {
            animate();
          }

          bonusMode = true;

          dictionaryReader.loadDictionary();

          while (dictionaryReader.readChunk() != 0)
          {
            animate();
          }

          dictionaryReader.closeStream();
          dictionaryReader = null;
        }

        animate();

        if (resumeSavedGame)
        {
          loadSaveData(4);
          animate();
          resumeSavedGame = false;
        }

        loadGameResources();

        // Picks the next state: 33 for single player with no pending menu choice and tutorialFlags 0;
        // otherwise a pending requestedStage starts the game with sounds on.
        if (isSinglePlayer() && (requestedStage == -1) && (tutorialFlags == 0))
        {
          nextState = 33;
        }
        else if (requestedStage != -1)
        {
          tutorialActive = true;
          startTutorial(requestedStage, true);
        }
        else
        {
          tutorialActive = false;
        }

        animate();

        loadScene();

        return;

      case 16:
        animate();

        releaseGameResources();

        loadPack(2);
        animate();

        loadPack(3);
        animate();
        animate();

        loadMenuImages();

        break;

      case 19:
        releasePictures();

        // A new 20-entry array and index 0 before the icons are loaded.
        galleryImages = new Image[20];
        pictureIndex = 0;

        animate();

        buildGalleryImages(0);
        animate();

        buildGalleryImages(10);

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

    finishLoadingPage();
  }
  /**
   * Frees the level's resources. releaseGameResources and releaseMenuResources, as called here, release and
   * reset rather than load.
   */
  
    public static final void unloadLevel()
  {
    releaseGameResources();
    releaseMenuResources();
    releaseSpriteSheet();

    unloadPack(0);
    unloadPack(3);

    releaseDictionary();
    releaseSpriteBuffers();

    System.gc();
  }
  /**
   * Prepares the main menu; packs 1 and 4 loaded here are the ones releaseGameResources unloads.
   */
  
    public static final void loadGameResources()
  {
    animate();
    animate();

    resetCursorAndSlot();
    animate();

    loadGlyphStrip();
    animate();

    loadIcons();
    animate();

    allocateBuffers();
    animate();

    resetGameState();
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
  
    public static final void releaseGameResources()
  {
    System.gc();

    clearTiles();
    releaseGlyphStrip();
    animate();

    clearDeck();
    animate();
    animate();

    releaseUnitArrays();
    unloadIcons();
    animate();

    releasePlayerTypes();
    animate();

    // Dropping the reference lets the garbage collection at the end reclaim the image.
    overlayImage = null;
    clearScene();
    clearAnimation();
    animate();

    endPictureGlide();
    resetSession();
    releasePictures();
    unloadPack(1);
    animate();

    unloadPack(4);
    animate();

    System.gc();
  }

    public static final void releaseDictionary()
  {
    releaseBuffers();

    System.gc();
  }
  /**
   * Resets the second session between two garbage collection calls.
   */
  
    public static final void releaseMenuResources()
  {
    System.gc();

    clearMenuResources();

    System.gc();
  }

    /*
     * Holds nearly all game state in static fields of one full-screen canvas, and runs the steps
     * around that state: loading and dropping image sets, switching pages, scoring a round and
     * persisting data. Image sets load lazily behind null checks, and their release methods null every
     * reference so a later load call rebuilds them. Persistence uses three records chosen by a bit
     * mask: record 1 holds settingsFlags, paletteIndex and flags, record 2 holds highScore and seenPictures, and
     * record 3 holds the round in progress. Each reader must keep its writer's field order. Scoring
     * accumulates into currentScore through addBonusScore, and computeFinalScore turns that sum into the
     * final clamped score.
     */
    
    
    
    
    
    
    
    
    
    /**
     * Every field except tick is static, so all methods share one copy of the game state whatever
     * instance is used, and callers exchange data through these fields instead of through parameters.
     */
    /**
     * headerImage is nulled here, so the next loadMenuImages call loads "/h" again.
     */
    
    public static void clearMenuResources() {
        clearNavigation();
        unloadPack(2);
        releasePictures();
        releaseFrames();
        headerImage = null;
    }
    /**
     * animate always runs first. Pages not listed in the switch get only the common tail
     * after it, which always runs.
     */
    
    public static void finishLoadingPage() {
        animate();

        int i = 0;
        int replayCount = 0;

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

                if (!menuMusicPlayed) {
                    playSound("a0.mid");
                    menuMusicPlayed = true;
                }
                break;
            case 15:
                // Page 15 sets currentState to 9 before the tail, so the key map chosen below is
                // bitmasks.
                setSoftKeys(10);

                currentState = STATE_INGAME;

                releaseMenuResources();
                break;
            case 16:
                // replayCount counts replayed presses. For example, requestedStage 5 with flags bit 0 set gives
                // 1, requestedStage 6 gives 1 when flags bit 1 is clear and 2 when it is set, requestedStage
                // 7 gives 2, and any other column gives 0, so nothing is replayed.
                if (tutorialFromMenu && requestedStage != -1) {
                    if ((requestedStage == 5 && (tutorialFlags & 1) == 1) || (requestedStage == 6 && ((tutorialFlags & 2) >> 1) != 1)) {
                        replayCount = 1;
                    } else if ((requestedStage == 6 && ((tutorialFlags & 2) >> 1) == 1) || requestedStage == 7) {
                        replayCount = 2;
                    }

                    clearNavigation();
                    initNavigation();

                    seekIndex(3);
                    // currentItem is assigned twice, and only the result for 0x33 stays in it.
                    currentItem = indexOfEntry(0x4C);
                    seekIndex(7);
                    currentItem = indexOfEntry(0x33);
                    seekIndex(12);

                    // Each pass offers 0x4400100 (DOWN) as the only pending key and advances
                    // updateListMenu once with a zero argument. resetKeyState and requestedStage = -1
                    // afterwards stop the replay from repeating on the next call.
                    for (i = 0; i < replayCount; i++) {
                        keyCount = 1;
                        pendingKeys[0] = 0x4400100;

                        updateListMenu(0L);
                    }

                    resetKeyState();
                    requestedStage = -1;
                } else {
                    clearNavigation();
                    initNavigation();
                    seekIndex(3);
                }

                if (!menuMusicPlayed) {
                    playSound("a0.mid");
                    menuMusicPlayed = true;
                }
                break;
            case 19:
                clearNavigation();
                initNavigation();

                seekIndex(3);
                currentItem = indexOfEntry(0x21);

                seekIndex(18);
                break;
            case 30:
                seekIndex(3);
                currentItem = indexOfEntry(0x23);
                seekIndex(5);
                currentItem = indexOfEntry(0x29);

                if (!menuMusicPlayed) {
                    playSound("a0.mid");
                    menuMusicPlayed = true;
                }
                break;
        }

        // The table is chosen from currentState as it stands after the switch, not before it.
        setKeyMap(currentState == STATE_INGAME ? actionKeyMasks : menuKeyMasks);

        resetFrameTime();

        inGameMenu = false;
        alertShown = false;
        finishingRound = false;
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

        // Each row holds an id, a 0, and the high and low bytes of sheetStyles[paletteIndex]. The
        // id column runs 0 to 18 and then 20 to 23, so the image in slot n does not always carry
        // id n.
        short[][] args = {
                {0, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {1, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {2, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {3, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {4, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {5, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {6, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {7, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {8, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {9, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {10, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {11, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {12, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {13, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {14, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {15, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {16, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {17, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {18, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {0x14, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {0x15, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {0x16, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)},
                {0x17, 0, (short) (byte) ((sheetStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (sheetStyles[paletteIndex] & 0xFF)}
        };

        // The fields below pick images by slot. Changing the row order of args changes which
        // picture each field receives.
        images = loadImages((byte) 0x62, new Image[array.length], array, args, (byte) - 1, null);

        highlightTile = images[0];
        okKeyIcon = images[1];
        backKeyIcon = images[2];
        exitKeyIcon = images[3];
        menuKeyIcon = images[4];
        lockIcon = images[8];
        noKeyIcon = images[5];

        scrollArrows = new Image[2];
        scrollArrows[0] = images[6];
        scrollArrows[1] = images[7];

        bonusUnitIcon = images[9];
        arrowLeft = images[10];
        arrowRight = images[11];
        cornerTopLeft = images[12];
        cornerBottomLeft = images[13];
        cornerTopRight = images[14];
        cornerBottomRight = images[15];

        arrowImages = new Image[2];
        arrowImages[0] = images[16];
        arrowImages[1] = images[17];

        activeSlotMarker = images[18];

        scrollArrowsPressed = new Image[2];
        scrollArrowsPressed[0] = images[19];
        scrollArrowsPressed[1] = images[20];

        arrowLeftPressed = images[21];
        arrowRightPressed = images[22];
    }
    /**
     * Nulling highlightTile is what lets loadSpriteSheet reload the sheet.
     */
    
    public static void releaseSpriteSheet() {
        highlightTile = null;
        okKeyIcon = null;
        backKeyIcon = null;
        exitKeyIcon = null;
        menuKeyIcon = null;
        noKeyIcon = null;
        bonusUnitIcon = null;
        activeSlotMarker = null;
        cornerTopLeft = null;
        cornerBottomLeft = null;
        cornerTopRight = null;
        cornerBottomRight = null;
        arrowRight = null;
        arrowLeft = null;
        arrowRightPressed = null;
        arrowLeftPressed = null;

        // The slots are cleared before the array references are dropped, so any other holder of
        // the same arrays also loses the images.
        if (scrollArrows != null) {
            scrollArrows[0] = null;
            scrollArrows[1] = null;
        }
        if (arrowImages != null) {
            arrowImages[0] = null;
            arrowImages[1] = null;
        }

        scrollArrows = null;
        arrowImages = null;

        if (scrollArrowsPressed != null) {
            scrollArrowsPressed[0] = null;
            scrollArrowsPressed[1] = null;
        }

        scrollArrowsPressed = null;
    }
    /**
     * Nothing is loaded while inGameMenu, animating2 or alertShown is set. The caller must call
     * again once those flags are cleared.
     */
    
    public static void loadMenuImages() {
        if (inGameMenu || sliding || alertShown) {
            return;
        }

        // A failed load is ignored and leaves headerImage null, so the next call tries again.
        try {
            if (headerImage == null) {
                headerImage = Image.createImage("/h");
            }
        } catch (Exception e) {
        }

        loadFrames();

        if (soundIcons == null) {
            Image[] images = null;

            short[] array = new short[2];

            for (short i = 0; i < array.length; i++) {
                array[i] = i;
            }

            // Ids 1 and 2 use the split bytes of iconStyles[paletteIndex]; for example,
            // paletteIndex 0 gives 0x400, which splits into 4 and 0.
            short[][] args = {{1, 0, (short) (byte) ((iconStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (iconStyles[paletteIndex] & 0xFF)},
                    {2, 0, (short) (byte) ((iconStyles[paletteIndex] & 0xFF00) >> 8), (short) (byte) (iconStyles[paletteIndex] & 0xFF)}};

            images = loadImages((byte) 0x63, new Image[array.length], array, args, (byte) - 1, null);

            // soundIcons is filled only when null, so a palette change shows only after
            // releaseAllImages.
            soundIcons = new Image[2];
            soundIcons[0] = images[0];
            soundIcons[1] = images[1];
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

        if (soundIcons != null) {
            soundIcons[0] = null;
            soundIcons[1] = null;
        }

        soundIcons = null;

        releaseCanvasBuffer();

        releaseFrames();
        clearSoftKeys();

        System.gc();
    }
    /**
     * The bits of type are handled in the order 1, 2, 4. So settingsFlags read from record 1 in the same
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
            boolean soundWasOn = false;

            if ((type & 0x1) == 0x1) {
                byteArrayInputStream = readRecord(1);

                if (byteArrayInputStream != null) {
                    dataInputStream = new DataInputStream(byteArrayInputStream);

                    settingsFlags = dataInputStream.readShort();
                    paletteIndex = dataInputStream.readShort();

                    // bits 2-7 of settingsFlags hold the level time in 5-second steps, bits 8-12 the bonus time
                    turnMinutes = (byte) (((settingsFlags & 0xFC) >> 2) * 5 / 60);
                    turnSeconds = (byte) (((settingsFlags & 0xFC) >> 2) * 5 % 60);
                    pointsToWin = (byte) (((settingsFlags & 0x1F00) >> 8) * 5);

                    // A record holding only the two shorts is accepted, and flags then keeps its
                    // current value.
                    if (dataInputStream.available() >= 1) {
                        tutorialFlags = dataInputStream.readByte();
                    }

                    byteArrayInputStream.close();
                    dataInputStream.close();
                } else {
                    // Defaults when record 1 is absent. 72 is 0x48, so bits 2 to 7 hold 18, which
                    // is 90 seconds: turnMinutes 90 / 60 = 1 and turnSeconds 90 % 60 = 30. 1280
                    // is 0x500, so bits 8 to 12 hold 5, and 5 * 5 gives pointsToWin 25. Adding works
                    // because those bits were cleared first.
                    settingsFlags |= 0x1;
                    settingsFlags |= 0x2;

                    turnMinutes = 1;
                    turnSeconds = 30;
                    settingsFlags = (short) ((settingsFlags & ~0xFC) + 72);

                    pointsToWin = 25;
                    settingsFlags = (short) ((settingsFlags & ~0x1F00) + 1280);

                    paletteIndex = 0;
                }
            }

            if ((type & 0x2) == 0x2) {
                byteArrayInputStream = readRecord(2);

                if (byteArrayInputStream != null) {
                    dataInputStream = new DataInputStream(byteArrayInputStream);

                    // Each int is read only when bytes remain. With no record, highScore becomes 0
                    // and seenPictures is left unchanged.
                    if (dataInputStream.available() >= 1) {
                        highScore = dataInputStream.readInt();
                    }

                    if (dataInputStream.available() >= 1) {
                        seenPictures = dataInputStream.readInt();
                    }

                    byteArrayInputStream.close();
                    dataInputStream.close();
                } else {
                    highScore = 0;
                }
            }

            if ((type & 0x4) == 0x4) {
                // bit 13 of settingsFlags marks a stored game in progress
                if (((settingsFlags & 0x2000) >> 13) == 1) {
                    byteArrayInputStream = readRecord(3);

                    if (byteArrayInputStream != null) {
                        dataInputStream = new DataInputStream(byteArrayInputStream);

                        // Called before any stored value is copied in. The reads below then fill
                        // the arrays in the exact order saveGameData wrote them.
                        resetGameState();

                        // playerCount bounds the triple loop, so it must not exceed the length of
                        // playerLevels, playerScores or pendingUnits.
                        playerCount = dataInputStream.readByte();

                        for (int i = 0; i < playerCount; i++) {
                            playerLevels[i] = dataInputStream.readByte();
                            playerScores[i] = dataInputStream.readByte();
                            pendingUnits[i] = dataInputStream.readByte();
                        }

                        if (isSinglePlayer()) {
                            computerLevel = playerLevels[1];
                        }

                        currentPlayer = dataInputStream.readByte();

                        for (int i = 0; i < handTiles[0].length; i++) {
                            b = dataInputStream.readByte();

                            // Only the low byte was saved, so the current high byte is kept.
                            // handTiles[1] receives the sign-extended low byte, and only positive
                            // values reduce cardCounts.
                            handTiles[0][i] = (short) ((handTiles[0][i] & 0xFF00) | (b & 0x00FF));
                            handTiles[1][i] = (short) (byte) (handTiles[0][i] & 0x00FF);

                            if ((byte) (handTiles[0][i] & 0x00FF) > 0) {
                                cardCounts[(byte) (handTiles[0][i] & 0x00FF)]--;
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

                        passesInRow = dataInputStream.readInt();
                        turnCount = dataInputStream.readInt();
                        currentScore = dataInputStream.readInt();
                        failCount = dataInputStream.readInt();

                        // Captures bit 1 of the current settingsFlags before the stored settingsFlags overwrites
                        // it, then restores it, so the current setting wins over the saved one.
                        soundWasOn = false;

                        if (((settingsFlags & 0x2) >> 1) == 1) {
                            soundWasOn = true;
                        }

                        settingsFlags = dataInputStream.readShort();

                        settingsFlags &= ~0x02;

                        if (soundWasOn) {
                            settingsFlags |= 0x02;
                        }

                        tutorialFlags |= 0x8;

                        // Recomputed with the same formula as record 1, because the stored settingsFlags
                        // may carry other time settings.
                        turnMinutes = (byte) (((settingsFlags & 0xFC) >> 2) * 5 / 60);
                        turnSeconds = (byte) (((settingsFlags & 0xFC) >> 2) * 5 % 60);
                        pointsToWin = (byte) (((settingsFlags & 0x1F00) >> 8) * 5);

                        byteArrayInputStream.close();
                        dataInputStream.close();

                        // Clears the stored-round bit only in memory. Record 1 keeps it until a
                        // later saveGameData(1).
                        settingsFlags &= ~0x2000;

                        savedRoundLoaded = true;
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

                dataOutputStream.writeShort(settingsFlags);
                dataOutputStream.writeShort(paletteIndex);
                // Only the low eight bits of flags fit in this byte.
                dataOutputStream.writeByte((byte) tutorialFlags);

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
                dataOutputStream.writeInt(seenPictures);

                dataOutputStream.flush();
                byteArrayOutputStream.flush();

                writeRecord(2, byteArrayOutputStream);

                dataOutputStream.close();
                byteArrayOutputStream.close();
            }

            if ((type & 0x4) == 0x4) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                dataOutputStream.writeByte((byte) playerCount);

                for (i = 0; i < playerCount; i++) {
                    dataOutputStream.writeByte(playerLevels[i]);
                    dataOutputStream.writeByte(playerScores[i]);
                    dataOutputStream.writeByte(pendingUnits[i]);
                }

                dataOutputStream.writeByte((byte) currentPlayer);

                for (i = 0; i < handTiles[0].length; i++) {
                    dataOutputStream.writeByte((byte) (handTiles[0][i] & 0x00FF));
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

                dataOutputStream.writeInt(passesInRow);
                dataOutputStream.writeInt(turnCount);
                dataOutputStream.writeInt(currentScore);
                dataOutputStream.writeInt(failCount);

                // Set in memory before writing, so both the settingsFlags in record 3 and the next type-1
                // save carry the stored-round bit that loadSaveData checks.
                settingsFlags |= 0x2000;

                dataOutputStream.writeShort(settingsFlags);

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
     * reads pendingUnits.length and needs it non-null.
     */
    
    public static void initUnitArrays() {
        releaseUnitArrays();

        playerScores = new byte[4];
        pendingUnits = new byte[4];

        for (int i = 0; i < playerScores.length; i++) {
            playerScores[i] = 0;
        }

        clearUnitLevels();

        currentScore = 0;
        failCount = 0;
    }
    /**
     * Adds two table values to currentScore. A countTilesUsed result of 2 to 6 adds 4 doubling up to
     * 64, while 1 or any other value adds nothing.
     */
    
    public static void addBonusScore() {
        switch (countTilesUsed()) {
            case 1:
                currentScore += 0;
                break;
            case 2:
                currentScore += 4;
                break;
            case 3:
                currentScore += 8;
                break;
            case 4:
                currentScore += 16;
                break;
            case 5:
                currentScore += 32;
                break;
            case 6:
                currentScore += 64;
                break;
            default:
                break;
        }

        // A countFlankingCells result of 0 to 7 maps through the table, and any other value,
        // including 8 or more, adds 850.
        switch (countFlankingCells()) {
            case 0:
                currentScore += 1;
                break;
            case 1:
                currentScore += 15;
                break;
            case 2:
                currentScore += 25;
                break;
            case 3:
                currentScore += 42;
                break;
            case 4:
                currentScore += 78;
                break;
            case 5:
                currentScore += 150;
                break;
            case 6:
                currentScore += 250;
                break;
            case 7:
                currentScore += 465;
                break;
            default:
                currentScore += 850;
                break;
        }
    }
    /**
     * Example: currentScore 400 and turnCount 10 give 40. With playerLevels[currentPlayer] 0 and pointsToWin
     * 25, the limit is 8, and since 10 exceeds it the value becomes 40 * 14 = 560. computerLevel 2
     * gives 8400, failCount 0 skips the division, and doubling gives 16800.
     */
    
    public static void computeFinalScore() {
        // A turnCount of 0 skips the average, so the raw sum is kept.
        if (turnCount != 0) {
            currentScore /= turnCount;
        }

        if (playerLevels[currentPlayer] == 0) {
            // Integer division; pointsToWin 25 gives a limit of 8 moves.
            if (turnCount <= (pointsToWin / 3)) {
                currentScore *= 15;
            } else {
                currentScore *= 14;
            }
        } else {
            if (turnCount <= (pointsToWin / 3)) {
                currentScore *= 9;
            } else {
                currentScore *= 8;
            }
        }

        // computerLevel values other than 1 and 2, including 0, take the largest factor.
        switch (computerLevel) {
            case 1:
                currentScore *= 10;
                break;
            case 2:
                currentScore *= 15;
                break;
            default:
                currentScore *= 20;
                break;
        }

        if (failCount > 0) {
            currentScore /= failCount;
        }

        currentScore *= 2;

        // Clamped to 0 to 99999 before highScore is compared, so highScore never exceeds 99999
        // through this path.
        if (currentScore < 0) {
            currentScore = 0;
        }

        if (currentScore > 99999) {
            currentScore = 99999;
        }

        if (highScore < currentScore) {
            highScore = currentScore;
        }
    }
    /**
     * pendingUnits must already be allocated. animating is cleared together with the levels.
     */
    
    public static void clearUnitLevels() {
        for (int i = 0; i < pendingUnits.length; i++) {
            pendingUnits[i] = 0;
        }

        animating = false;
    }
    /**
     * After this call, clearUnitLevels and the save or load of record 3 need initUnitArrays again
     * before they touch these arrays.
     */
    
    public static void releaseUnitArrays() {
        playerScores = null;
        pendingUnits = null;
    }

    /*
     * Runs a two-to-four-slot word game on a 7x7 board of packed short cells and draws each slot's
     * icon, letter, score and pending units on a 208x208 canvas. A move search is driven from outside:
     * for each candidate in currentRow, currentCol, direction, wordBuffer and wordLength,
     * evaluateBestMove scores it against the rack in handTiles[0] and keeps the best and a random
     * alternative. placeBestWord then picks one and writes it into board through writeWordToBoard. In
     * board cells, bits 0-4 hold a letter index with 31 meaning free, bit 5 marks a letter placed this
     * move, and bits 6-7 hold the owning slot. advanceAnimation moves pending units in pendingUnits into
     * the active slot's playerScores score.
     */
    /**
     * Loads ten images in one loadImages call, with indices 0..9 and a row per image holding a
     * source number and the high and low bytes of iconStyles[paletteIndex], then hands them out to
     * the icon fields; the first two also fill hourglassImages.
     */
    
    public static void loadIcons()
    {
        Image images[] = null;
        hourglassImages = new Image[2];
        short ids[] = new short[10];
        for (short i = 0; i < ids.length; i = (short)(i + 1))
            ids[i] = i;

        short requests[][] = {
            {
                0, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                3, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                4, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                5, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                6, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                7, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                8, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                9, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                10, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }, {
                11, 0, (byte)((iconStyles[paletteIndex] & 0xff00) >> 8), (byte)(iconStyles[paletteIndex] & 0xff)
            }
        };
        images = loadImages((byte)99, new Image[ids.length], ids, requests, (byte)-1, null);
        hourglassImages[0] = images[0];
        hourglassImages[1] = images[1];
        // waitIcon shares the same image object as hourglassImages[0], so clearing one field does not
        // release the image.
        waitIcon = hourglassImages[0];
        hudIcon4 = images[2];
        hudIcon1 = images[3];
        hudIcon2 = images[4];
        hudIcon3 = images[5];
        bottomBarPart1 = images[6];
        bottomBarPart2 = images[7];
        bottomBarPart3 = images[8];
        bottomBarPart4 = images[9];
    }
    /**
     * Drops the references set by loadIcons; bonusUnitIcon and activeSlotMarker are not touched here.
     */
    
    public static void unloadIcons()
    {
        hudIcon1 = null;
        hudIcon2 = null;
        hudIcon3 = null;
        hudIcon4 = null;
        // The null check lets this run before loadIcons or twice in a row without a
        // NullPointerException.
        if (hourglassImages != null)
        {
            hourglassImages[0] = null;
            hourglassImages[1] = null;
            hourglassImages = null;
        }
        waitIcon = null;
        bottomBarPart1 = null;
        bottomBarPart4 = null;
        bottomBarPart2 = null;
        bottomBarPart3 = null;
    }
    /**
     * Draws slot i (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right): its icon centred in a
     * 48-pixel column, its unit row below, then a letter and slot number and a two-digit score
     * near the icon centre, and a banner for the active slot. i must be 0..3, since slotLetters
     * has four entries.
     */
    
    public static void drawSlot(int slotIndex, Graphics graphics)
    {
        int drawX = 0;
        int iconHeight = 0;
        int drawY = 0;
        int iconWidth = 0;
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        switch (slotIndex)
        {
        case 0:
            drawY = 9;
            // Centres the icon in the 48-pixel left column; anchor 20 is TOP|LEFT. For a
            // 30-pixel-wide icon, x = (48 - 30) >> 1 = 9.
            drawX = (48 - MainCanvas.hudIcon1.getWidth()) >> 1;
            iconHeight = hudIcon1.getHeight();
            iconWidth = hudIcon1.getWidth();
            graphics.drawImage(MainCanvas.hudIcon1, drawX, drawY, 20);
            break;

        case 1:
            drawY = 9;
            // Right-hand slots start at 112 + 48 = 160, so the same 30-pixel icon lands at x =
            // 169.
            drawX = 112 + ((48 - MainCanvas.hudIcon2.getWidth()) >> 1) + 48;
            iconHeight = hudIcon2.getHeight();
            iconWidth = hudIcon2.getWidth();
            graphics.drawImage(MainCanvas.hudIcon2, drawX, drawY, 20);
            break;

        case 2:
            drawY = 97;
            drawX = (48 - MainCanvas.hudIcon3.getWidth()) >> 1;
            iconHeight = hudIcon3.getHeight();
            iconWidth = hudIcon3.getWidth();
            graphics.drawImage(MainCanvas.hudIcon3, drawX, drawY, 20);
            break;

        case 3:
            drawY = 97;
            drawX = 112 + ((48 - MainCanvas.hudIcon4.getWidth()) >> 1) + 48;
            iconHeight = hudIcon4.getHeight();
            iconWidth = hudIcon4.getWidth();
            graphics.drawImage(MainCanvas.hudIcon4, drawX, drawY, 20);
            break;

        default:
            break;
        }
        drawUnitRow(graphics, drawX, drawY + iconHeight, slotIndex);
        // Moves to about the icon's centre so the two 8-pixel glyph columns and the 10-pixel rows
        // below sit on it.
        drawY += iconHeight / 2 - 10;
        drawX += iconWidth / 2 - 8;
        switch (slotIndex)
        {
        case 0:
            drawX += 0;
            drawY += 0;
            break;

        case 1:
            drawX += 0;
            drawY += 0;
            break;

        case 2:
            drawX += 0;
            drawY += 0;
            break;

        case 3:
            drawX += 0;
            drawY += 0;
            break;

        default:
            break;
        }
        // Built once, from the first character of texts 10..13, minus 65 ('A'), giving one letter
        // index per slot; it stays cached until set back to null.
        if (slotLetters == null)
        {
            slotLetters = new int[4];
            for (int j1 = 0; j1 < 4; j1++)
                slotLetters[j1] = 0 + (pageText(10 + j1).charAt(0) - 65);

        }
        drawStripGlyph(graphics, slotLetters[slotIndex], drawX, drawY);
        // Glyph codes from 32 up are digits here, so 32 + (slotIndex + 1) shows the slot number 1..4.
        drawStripGlyph(graphics, 32 + (slotIndex + 1), drawX + 8, drawY);
        drawY += 10;
        // In tutorial mode the score blinks, hidden on blink-on frames only when tutorialStep[0] is 140.
        if (!tutorialActive || !blinkOn || tutorialStep[0] != 140)
        {
            // Splits playerScores[slotIndex] into tens and ones: a score of 27 draws glyphs 34 and 39; values
            // above 99 would give a tens glyph past 32 + 9.
            drawStripGlyph(graphics, 32 + playerScores[slotIndex] / 10, drawX, drawY);
            drawStripGlyph(graphics, 32 + (playerScores[slotIndex] - (playerScores[slotIndex] / 10) * 10), drawX + 8, drawY);
        }
        if (isTargetScoreReached())
            return;
        // The banner goes under the score row for top slots and above the icon for bottom slots,
        // so it stays inside the 208-pixel clip.
        if (slotIndex == currentPlayer)
        {
            if (slotIndex < 2)
                drawY += 10;
            else
                drawY -= 10 + activeSlotMarker.getHeight();
            graphics.drawImage(MainCanvas.activeSlotMarker, drawX, drawY, 20);
        }
    }
    /**
     * Draws pendingUnits[k] copies of bonusUnitIcon in rows of three, starting 7 pixels below y j; 5 units
     * give a row of three and a row of two.
     */
    
    public static void drawUnitRow(Graphics graphics, int drawX, int drawY, int slotIndex)
    {
        drawY += 6;
        // Blinks this row only for slot 0 in tutorial mode with tutorialPhase 2 and tutorialStep[0] 145; the
        // single & acts as a logical and on booleans.
        if (slotIndex == 0 && tutorialActive && blinkOn & tutorialPhase == 2 && tutorialStep[0] == 145)
            return;
        // Keeps the row at least half an icon in from the left edge, and from x 160 for the
        // right-hand slots 1 and 3.
        if (drawX < bonusUnitIcon.getWidth() / 2)
            drawX = bonusUnitIcon.getWidth() / 2;
        if ((slotIndex == 1 || slotIndex == 3) && drawX < 160 + bonusUnitIcon.getWidth() / 2)
            drawX = 160 + bonusUnitIcon.getWidth() / 2;
        int units = pendingUnits[slotIndex];
        byte column = 0;
        int rowStartX = drawX;
        drawY++;
        for (int j1 = 0; j1 < units; j1++)
        {
            graphics.drawImage(bonusUnitIcon, drawX, drawY, 20);
            drawX += bonusUnitIcon.getWidth();
            // column counts icons in the current row; after the third it wraps x back to the start
            // and moves down one icon height.
            if (column == 2)
            {
                drawX = rowStartX;
                column = 0;
                drawY += bonusUnitIcon.getHeight();
            } else
            {
                column++;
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
     * frame 3 moves one unit from pendingUnits to playerScores for the active slot. Example: playerScores 10 and
     * pendingUnits 3 end at 13 and 0 after three transfers, and animating turns false.
     */
    
    public static void advanceAnimation(long elapsed)
    {
        elapsedMs += elapsed;
        if (elapsedMs >= 100L)
        {
            animFrame = (animFrame + 1) % 4;
            if (animFrame == 3)
            {
                for (int i = 0; i < playerCount; i++)
                    if (i == currentPlayer)
                    {
                        if (pendingUnits[i] > 0)
                        {
                            playerScores[i]++;
                            pendingUnits[i]--;
                        }
                        if (pendingUnits[i] <= 0)
                        {
                            pendingUnits[i] = 0;
                            animating = false;
                        }
                    } else
                    {
                        // Pending units of slots other than the active one are discarded, not
                        // counted.
                        pendingUnits[i] = 0;
                    }

            }
            // Time past 100 ms is dropped, so one call advances at most one step however large elapsed
            // is.
            elapsedMs = 0L;
        }
    }
    /**
     * Draws every slot below playerCount; nothing is drawn in tutorial mode on a blink-on frame with
     * tutorialStep[0] 121, and in state 9 slots whose score has reached pointsToWin blink.
     */
    
    public static void drawSlots(Graphics graphics)
    {
        if (tutorialActive && blinkOn && tutorialStep[0] == 121)
            return;
        for (int i = 0; i < playerCount; i++)
            if (!blinkOn || currentState != STATE_INGAME || (int)playerScores[i] < (int)pointsToWin)
                drawSlot(i, graphics);

    }
    /**
     * For a slot whose playerLevels entry is nonzero, counts bit positions set in appendUsedMask or
     * prependUsedMask; otherwise counts rack entries whose low byte is 0xff, the mark writeWordToBoard
     * leaves on a used tile, minus one. Example: three marked entries give 2.
     */
    
    public static int countTilesUsed()
    {
        int i = 0;
        for (int j = 0; j < handTiles[0].length; j++)
            if (playerLevels[currentPlayer] != 0)
            {
                if ((appendUsedMask & 1 << j) == 1 << j || (prependUsedMask & 1 << j) == 1 << j)
                    i++;
            } else
            if ((byte)(handTiles[0][j] & 0xff) == -1)
                i++;

        if (playerLevels[currentPlayer] == 0)
            i--;
        return i;
    }
    /**
     * Sums countTilesUsed and countFlankingCells, adds one per word cell that is free or newly
     * placed and passes isInnerBonusCell or isOuterBonusCell, and adds the unit bonus once, at the first
     * such cell that isOuterBonusCell. Directions other than 0 (down) and 1 (across) get only the base
     * sum.
     */
    
    public static int scoreDirectionPlacement()
    {
        int i = 0;
        i += countTilesUsed();
        i += countFlankingCells();
        switch (direction)
        {
        case 0:
            for (int j = 0; j < wordLength; j++)
                if (((board[edgeRowPos + j][edgeColPos] & 0x1f) == 31 || (board[edgeRowPos + j][edgeColPos] & 0x20) >> 5 == 1) && (isInnerBonusCell((byte)(edgeRowPos + j), (byte)edgeColPos) || isOuterBonusCell((byte)(edgeRowPos + j), (byte)edgeColPos)))
                    i++;

            for (int k = 0; k < wordLength; k++)
                if (((board[edgeRowPos + k][edgeColPos] & 0x1f) == 31 || (board[edgeRowPos + k][edgeColPos] & 0x20) >> 5 == 1) && isOuterBonusCell((byte)(edgeRowPos + k), (byte)edgeColPos))
                {
                    // The break adds this bonus at most once per word; with bonusPerUnit and
                    // firstPlayerUnitWeight both 0 at difficulty 1 it adds nothing.
                    i += pendingUnits[currentPlayer] * bonusPerUnit + pendingUnits[0] * firstPlayerUnitWeight;
                    break;
                }

            break;

        case 1:
            for (int l = 0; l < wordLength; l++)
                if (((board[edgeRowPos][edgeColPos + l] & 0x1f) == 31 || (board[edgeRowPos][edgeColPos + l] & 0x20) >> 5 == 1) && (isInnerBonusCell((byte)edgeRowPos, (byte)(edgeColPos + l)) || isOuterBonusCell((byte)edgeRowPos, (byte)(edgeColPos + l))))
                    i++;

            for (int i1 = 0; i1 < wordLength; i1++)
                if (((board[edgeRowPos][edgeColPos + i1] & 0x1f) == 31 || (board[edgeRowPos][edgeColPos + i1] & 0x20) >> 5 == 1) && isOuterBonusCell((byte)edgeRowPos, (byte)(edgeColPos + i1)))
                {
                    i += pendingUnits[currentPlayer] * bonusPerUnit + pendingUnits[0] * firstPlayerUnitWeight;
                    break;
                }

            break;
        }
        return i;
    }
    /**
     * For a slot with nonzero playerLevels, walks the word's cells: an occupied cell counts if
     * another slot owns it, and a free cell counts the other-owned cells in the unbroken runs to
     * each side, stopping at a free cell or the 7-cell edge. Otherwise it counts every cell on the
     * board that is not newly placed, is owned by another slot and has bit 10 set.
     */
    
    public static int countFlankingCells()
    {
        int i = 0;
        if (playerLevels[currentPlayer] != 0)
        {
            if (direction == 0)
            {
                for (int j = edgeRowPos; j < edgeRowPos + wordLength; j++)
                    if (((board[j][edgeColPos] & 0x1f) == 31 ? 1 : 0) == 0)
                    {
                        if ((board[j][edgeColPos] & 0xc0) >> 6 != currentPlayer)
                            i++;
                    } else
                    {
                        for (int l = edgeColPos - 1; l >= 0 && ((board[j][l] & 0x1f) == 31 ? 1 : 0) != 1; l--)
                            if ((board[j][l] & 0xc0) >> 6 != currentPlayer)
                                i++;

                        for (int i1 = edgeColPos + 1; i1 < 7 && ((board[j][i1] & 0x1f) == 31 ? 1 : 0) != 1; i1++)
                            if ((board[j][i1] & 0xc0) >> 6 != currentPlayer)
                                i++;

                    }

            } else
            {
                for (int k = edgeColPos; k < edgeColPos + wordLength; k++)
                    if (((board[edgeRowPos][k] & 0x1f) == 31 ? 1 : 0) == 0)
                    {
                        if ((board[edgeRowPos][k] & 0xc0) >> 6 != currentPlayer)
                            i++;
                    } else
                    {
                        for (int j1 = edgeRowPos - 1; j1 >= 0 && ((board[j1][k] & 0x1f) == 31 ? 1 : 0) != 1; j1--)
                            if ((board[j1][k] & 0xc0) >> 6 != currentPlayer)
                                i++;

                        for (int k1 = edgeRowPos + 1; k1 < 7 && ((board[k1][k] & 0x1f) == 31 ? 1 : 0) != 1; k1++)
                            if ((board[k1][k] & 0xc0) >> 6 != currentPlayer)
                                i++;

                    }

            }
        } else
        {
            for (int i2 = 0; i2 < 7; i2++)
            {
                for (int j2 = 0; j2 < 7; j2++)
                    if ((board[i2][j2] & 0x20) >> 5 != 1 && (board[i2][j2] & 0xc0) >> 6 != currentPlayer && (board[i2][j2] & 0x400) >> 10 == 1)
                        i++;

            }

        }
        return i;
    }
    /**
     * Does nothing once savedRoundLoaded is set; otherwise it makes a fresh four-entry playerLevels of
     * zeros. With playerCount 1 it adds a second slot whose playerLevels entry is computerLevel, so later
     * code takes the nonzero branches for it.
     */
    
    public static void startRound()
    {
        if (savedRoundLoaded)
            return;
        releasePlayerTypes();
        playerLevels = new byte[4];
        for (byte byte0 = 0; byte0 < playerCount; byte0++)
            playerLevels[byte0] = 0;

        if (playerCount == 1)
        {
            playerCount++;
            playerLevels[1] = computerLevel;
        }
        // Bit 0 of settingsFlags is cleared only when computerLevel is 1 and isSinglePlayer() holds; in
        // every other case it is set.
        settingsFlags = (short)(computerLevel != 1 || !isSinglePlayer() ? settingsFlags | 1 : settingsFlags & 0xfffffffe);
    }

    public static void releasePlayerTypes()
    {
        playerLevels = null;
    }
    /**
     * Resets the move search: -1 in bestMoveScore and altRandomKey lets the first candidate with a score of 0
     * or more replace them, and null bestWord means no move has been found yet.
     */
    
    public static void resetSearchState()
    {
        moveStartRow = -1;
        moveStartCol = -1;
        moveDirection = -1;
        bestMoveScore = -1;
        bestWord = null;
        altRow = -1;
        altCol = -1;
        altDir = -1;
        altRandomKey = -1;
        altWord = null;
        moveSubmitted = false;
    }
    /**
     * Loads the search weights for levels 1..3; any other value returns and leaves all of them as
     * they were. minCandidatesFirstMove and minCandidates are the least number of scored candidates needed before
     * a word is placed on the first move and on later moves; randomPickChance is the percent chance of
     * taking the random choice.
     */
    
    public static void setDifficulty(int i)
    {
        if (i == 1)
        {
            tilesUsedWeight = 5;
            placementWeight = -1;
            flankingWeight = 7;
            randomPickChance = 19;
            passChance = 17;
            bonusPerUnit = 0;
            firstPlayerUnitWeight = 0;
            maxTilesUsed = 3;
            minCandidates = 9;
            i = 5;
        } else
        if (i == 2)
        {
            tilesUsedWeight = 5;
            placementWeight = 2;
            flankingWeight = 3;
            randomPickChance = 11;
            passChance = 6;
            bonusPerUnit = 1;
            firstPlayerUnitWeight = 0;
            maxTilesUsed = 4;
            minCandidates = 5;
            i = 3;
        } else
        if (i == 3)
        {
            tilesUsedWeight = 0;
            placementWeight = 7;
            // A negative flanking weight turns the penalty in evaluateBestMove into a reward at
            // level 3.
            flankingWeight = -2;
            randomPickChance = 2;
            passChance = 0;
            bonusPerUnit = 1;
            firstPlayerUnitWeight = 1;
            maxTilesUsed = 5;
            minCandidates = 3;
            i = 1;
        } else
        {
            return;
        }
        minCandidatesFirstMove = i;
    }
    /**
     * Skips candidates whose countTilesUsed is above maxTilesUsed and returns 0 for them; others are
     * counted in scoredCandidates and scored as tilesUsedWeight*free + placementWeight*placement -
     * flankingWeight*flanking. Example at level 2: free 3, placement 6, flanking 2 give 15 + 12 - 6 =
     * 21.
     */
    
    public static int evaluateBestMove()
    {
        int moveScore = 0;
        int tilesUsed = countTilesUsed();
        if (tilesUsed > maxTilesUsed)
            return 0;
        scoredCandidates++;
        moveScore += tilesUsedWeight * tilesUsed;
        moveScore += placementWeight * scoreDirectionPlacement();
        moveScore -= flankingWeight * countFlankingCells();
        // Strictly greater keeps the first of equal scores; the word is copied out because
        // wordBuffer is reused for the next candidate.
        if (moveScore > bestMoveScore)
        {
            bestMoveScore = moveScore;
            moveStartRow = edgeRowPos;
            moveStartCol = edgeColPos;
            moveDirection = direction;
            bestWord = new String(wordBuffer, 0, wordLength);
        }
        // The sign test and the kept value come from separate draws, so randomKey can still be negative.
        // The largest key picks one candidate at random as the alternative.
        int randomKey = random.nextInt() <= 0 ? -random.nextInt() : random.nextInt();
        if (randomKey > altRandomKey)
        {
            altRandomKey = randomKey;
            altRow = edgeRowPos;
            altCol = edgeColPos;
            altDir = direction;
            altWord = new String(wordBuffer, 0, wordLength);
        }
        return moveScore;
    }
    /**
     * Places nothing unless enough candidates were scored: minCandidatesFirstMove when the centre cell (3,3) is
     * free, minCandidates otherwise. Then, with a chance of randomPickChance out of 101 and an alternative
     * on hand, it swaps in the random candidate; at level 1 that is rolls 0..18.
     */
    
    public static void placeBestWord()
    {
        if ((board[3][3] & 0x1f) == 31 ? minCandidatesFirstMove > scoredCandidates : minCandidates > scoredCandidates)
            bestWord = null;
        if (bestWord == null)
            return;
        int i = 0;
        i = (i + (random.nextInt() & 0x7fffffff) % 101) % 101;
        if (i < randomPickChance && altRandomKey != -1)
        {
            moveStartRow = altRow;
            moveStartCol = altCol;
            bestWord = altWord;
            moveDirection = altDir;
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
                if (j == 1 && moveDirection != 0)
                {
                    moveDirection = 0;
                    int k = moveStartRow;
                    moveStartRow = moveStartCol;
                    moveStartCol = k;
                } else
                if (j == 0 && moveDirection != 1)
                {
                    moveDirection = 1;
                    int l = moveStartRow;
                    moveStartRow = moveStartCol;
                    moveStartCol = l;
                }
                // Short words are moved so they cover the centre: length 3 starts at 2 (cells
                // 2..4), length 2 also starts at 2.
                if (wordLength <= 3)
                    if (moveDirection == 0)
                        moveStartRow = 3 - wordLength / 2;
                    else
                        moveStartCol = 3 - wordLength / 2;
            }
            writeWordToBoard();
        }
        catch (Exception _ex)
        {
            return;
        }
    }
    /**
     * Walks bestWord from (moveStartRow, moveStartCol) in moveDirection; occupied cells are stepped over and
     * keep their letter. A free cell keeps its high byte and gets owner << 6, the letter index and
     * bit 5; slot 1 with letter 4 gives low byte 64 + 4 + 32 = 100.
     */
    
    public static void writeWordToBoard()
    {
        int i = moveStartRow;
        int j = moveStartCol;
        for (int k = 0; k < bestWord.length(); k++)
        {
            if ((board[i][j] & 0x1f) == 31)
            {
                byte letterIndex = indexOfLetter(bestWord.charAt(k));
                board[i][j] = (short)((board[i][j] & 0xff00) + (((currentPlayer << 6) + letterIndex) - 0 + 32));
                // Marks the first of the six rack entries holding this letter as used; the break,
                // and the used entry no longer matching, make repeated letters use different
                // tiles.
                for (int l = 0; l < 6; l++)
                    if (letterIndex == (byte)(handTiles[0][l] & 0xff))
                    {
                        handTiles[0][l] = (short)((handTiles[0][l] & 0xff00) | 0xff);
                        break;
                    }

            }
            if (moveDirection == 0)
                i++;
            else
                j++;
        }

    }
    /**
     * Runs the checks in order and leaves a code in lastError: 5 when hasEnoughNewLetters fails, 1
     * for the direction, free-centre or connection checks, 2 when packWords fails, and 0 on
     * success. findStartCell must run before the later checks, since it sets moveStartRow and
     * moveStartCol.
     */
    
    public static boolean tryPlaceWord()
    {
        lastError = 1;
        if (!hasEnoughNewLetters())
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
     * For each newly placed letter in row-major order, walks back up (moveDirection 0) or left along the
     * occupied run to its first letter. The last placed cell scanned decides the result: letters
     * at rows 2..4 of column 3 under a letter at row 1 give (1, 3).
     */
    
    public static void findStartCell()
    {
        if (moveDirection == 0)
        {
            for (int i = 0; i < 7; i++)
            {
                for (int k = 0; k < 7; k++)
                    if ((board[i][k] & 0x20) >> 5 == 1 && ((board[i][k] & 0x1f) == 31 ? 1 : 0) != 1)
                    {
                        for (int i1 = i; i1 >= 0 && ((board[i1][k] & 0x1f) == 31 ? 1 : 0) != 1; i1--)
                            if (((board[i1][k] & 0x1f) == 31 ? 1 : 0) != 1)
                            {
                                moveStartRow = i1;
                                moveStartCol = k;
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
                                moveStartRow = j;
                                moveStartCol = j1;
                            }

                    }

            }

        }
    }

    /*
     * Holds validation checks for a 7×7 letter board, and the slide-in scene and animated panels drawn
     * on a 208-pixel square canvas, all sharing static state. findLineDirection sets moveDirection, and
     * isConnectedToCenter reads moveDirection to choose whether it walks a column or a row from (moveStartRow,
     * moveStartCol). packWords reads runs of letters across the board and packs the decoded word ids
     * into pictureQueue. advancePhase sets flag bits in board cells and handTiles entries, and
     * hasUnfinishedCells and canSpreadTo read those bits. loadScene primes the slide fields used by
     * advanceSlide and paintSlide, and startSpriteAnimation picks the branch that updateSpriteAnimation and paintSpriteAnimation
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
        // moveDirection is 0 for a column and 1 for a row. With no selection, or with one isolated
        // cell, the result is true and moveDirection keeps its previous value.
        if (vertical != 0) moveDirection = 0;
        else if (horizontal == 0) return true;
        else moveDirection = 1;

        return true;
    }
    /**
     * Scans every row, then every column, for a run of two or more letters that includes a
     * selected cell. For each such run it requires lookUpWord to leave decodeResult at 1, otherwise
     * it returns false, and it stores the id from lookUpBonusWord in the next pictureQueue slot. For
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
                        lookUpWord(wordBuffer, wordLength);
                        if (decodeResult != 1) return false;
                        bonusPicture = lookUpBonusWord(wordBuffer, wordLength);
                        if (bonusPicture != -1) {
                            pictureQueue &= ~(31 << (5 * pictureQueueSlot));
                            pictureQueue |= bonusPicture << (5 * pictureQueueSlot);
                            ++pictureQueueSlot;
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
                        lookUpWord(wordBuffer, wordLength);
                        if (decodeResult != 1) return false;
                        bonusPicture = lookUpBonusWord(wordBuffer, wordLength);
                        if (bonusPicture != -1) {
                            pictureQueue &= ~(31 << (5 * pictureQueueSlot));
                            pictureQueue |= bonusPicture << (5 * pictureQueueSlot);
                            ++pictureQueueSlot;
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

    public static boolean hasEnoughNewLetters() {

        // Counts selected occupied cells into selectedCellCount. When the centre cell (3,3) is
        // selected, it alone is not enough, so more than one is needed; otherwise one is enough.
        // For example, a selection of only (3,3) returns false.
        selectedCellCount = 0;
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                if ((board[i][j] & 32) >> 5 == 1 && (board[i][j] & 31) != 31)
                    ++selectedCellCount;
        if ((board[3][3] & 32) >> 5 == 1) {
            if (selectedCellCount > 1) return true;
        } else if (selectedCellCount >= 1) return true;
        return false;
    }
    /**
     * Walks from (moveStartRow, moveStartCol) to the board edge: down column moveStartCol when moveDirection is
     * 0, along row moveStartRow when it is 1. Cells before the start are not checked.
     */
    
    public static boolean isConnectedToCenter() {
        if (moveDirection == 0) {
            boolean free = false;
            boolean tooMuch = false;
            for (int i = moveStartRow; i < 7; i++) {
                // free becomes true once a selected letter touches an occupied, unselected
                // orthogonal neighbour, meaning the new letters join ones already on the board.
                if (
                        (board[i][moveStartCol] & 32) >> 5 == 1
                                && (board[i][moveStartCol] & 31) != 31
                                && (
                                (
                                        i - 1 >= 0
                                                && (board[i - 1][moveStartCol] & 32) >> 5 != 1
                                                && (board[i - 1][moveStartCol] & 31) != 31
                                )
                                        ||
                                        (
                                                moveStartCol - 1 >= 0
                                                        && (board[i][moveStartCol - 1] & 32) >> 5 != 1
                                                        && (board[i][moveStartCol - 1] & 31) != 31
                                        )
                                        ||
                                        (
                                                i + 1 < 7
                                                        && (board[i + 1][moveStartCol] & 32) >> 5 != 1
                                                        && (board[i + 1][moveStartCol] & 31) != 31
                                        )
                                        ||
                                        (
                                                moveStartCol + 1 < 7
                                                        && (board[i][moveStartCol + 1] & 32) >> 5 != 1
                                                        && (board[i][moveStartCol + 1] & 31) != 31
                                        )
                        )
                )
                    free = true;
                // After the first empty cell, any further selected letter means the selection has
                // a gap. For example, with rows 1 and 2 selected, row 3 empty and row 5 selected,
                // the result is false at row 5.
                if ((board[i][moveStartCol] & 31) == 31)
                    tooMuch = true;
                if (
                        (board[i][moveStartCol] & 32) >> 5 == 1
                                && (board[i][moveStartCol] & 31) != 31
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
            // Row version of the column walk above, with the roles of i and moveStartCol swapped.
            boolean free = false;
            boolean tooMuch = false;
            for (int i = moveStartCol; i < 7; i++) {
                if (
                        (board[moveStartRow][i] & 31) != 31
                                && (board[moveStartRow][i] & 32) >> 5 == 1
                                && (
                                (
                                        moveStartRow - 1 >= 0
                                                && (board[moveStartRow - 1][i] & 32) >> 5 != 1
                                                && (board[moveStartRow - 1][i] & 31) != 31
                                )
                                        ||
                                        (
                                                i - 1 >= 0
                                                        && (board[moveStartRow][i - 1] & 32) >> 5 != 1
                                                        && (board[moveStartRow][i - 1] & 31) != 31
                                        )
                                        ||
                                        (
                                                moveStartRow + 1 < 7
                                                        && (board[moveStartRow + 1][i] & 32) >> 5 != 1
                                                        && (board[moveStartRow + 1][i] & 31) != 31
                                        )
                                        ||
                                        (
                                                i + 1 < 7
                                                        && (board[moveStartRow][i + 1] & 32) >> 5 != 1
                                                        && (board[moveStartRow][i + 1] & 31) != 31
                                        )
                        )
                )
                    free = true;
                if ((board[moveStartRow][i] & 31) == 31)
                    tooMuch = true;
                if (
                        (board[moveStartRow][i] & 32) >> 5 == 1
                                && (board[moveStartRow][i] & 31) != 31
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
     * Sets up a slide for one of two modes. When currentState is STATE_INGAME, only the overlay is animated,
     * starting at (104, 5). Otherwise a 207-pixel offscreen copy of the screen and board is
     * rendered, and the slide starts at the bottom-right corner (208, 208). In both modes
     * slideTime is set to -1, so the first advanceSlide call only starts the clock.
     */
    
    public static void loadScene() {
        if (currentState == STATE_INGAME) {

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
        // The offscreen image is drawn through paintScreen, drawSlots and paintBoard in that
        // order, so later layers paint over earlier ones.
        sceneImage = Image.createImage(207, 207);
        Graphics sceneGraphics = sceneImage.getGraphics();

        setSoftKeys(7);

        animate();

        paintScreen(sceneGraphics);
        drawSlots(sceneGraphics);
        paintBoard(sceneGraphics);

        animate();
        try {
            if (overlayImage == null)
                overlayImage = Image.createImage("/g");
        } catch (Exception e) {

            clearScene();
            finishLoadingPage();
            return;
        }

        animate();
        slideX = WIDTH;
        slideY = HEIGHT;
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
        if (currentState == STATE_INGAME) {
            // The panel grows 208 pixels per 500 ms: after 250 ms slideY is 104. It stops at 198,
            // where clearScene ends sliding.
            slideY = (int) slideTime * HEIGHT / 500;
            if (slideY >= 198) {
                clearScene();
                slideY = 198;
            }
        } else {
            // slideX moves from 208 to 0 over 1000 ms and keeps going negative, and slideY follows
            // the same value. For example, at 500 ms both are 104. The slide ends, calling
            // finishLoadingPage and then clearScene, once the overlay's half-width has passed the left
            // edge.
            slideX = (int) (WIDTH - slideTime * WIDTH / 1000L);
            slideY = HEIGHT * slideX / WIDTH;
            if (slideX < -overlayImage.getWidth() / 2
                    && slideY <= 0) {

                finishLoadingPage();
                clearScene();
            }
        }
    }
    /**
     * Draws the current slide frame; anchor 20 is TOP|LEFT and anchor 40 is BOTTOM|RIGHT.
     */
    
    public static final void paintSlide(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (overlayImage == null) return;
        if (currentState == STATE_INGAME) {
            // A frame grows down from (5,5) to slideY. The clip shows only the left half of the
            // overlay, and its height is cut so it never runs past the bottom edge at 208.
            drawFrame(g, 5, 5, 198, slideY);
            if (slideY - 9 < HEIGHT - overlayImage.getHeight())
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
                        HEIGHT - slideY - -9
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
                        WIDTH,
                        HEIGHT
                );
            } else {
                g.setClip(
                        slideX,
                        slideY,
                        WIDTH - slideX,
                        HEIGHT - slideY
                );
            }
            g.drawImage(
                    sceneImage,
                    0,
                    0,
                    20);

            // The overlay's bottom-right corner sits at (slideX+5, slideY+13); nothing is drawn
            // while that corner is still off screen.
            if (slideX - -5 >= WIDTH) return;
            if (slideY - -13 >= HEIGHT) return;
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
     * overlayAnimKind chooses the branch that updateSpriteAnimation and paintSpriteAnimation follow. The resting position
     * used here is the frame top plus two text rows plus 2. For example, with animFrameHeight 40 and
     * rowHeight 15, the frame is 40+30+7 = 77 high, its top is 131>>1 = 65, and the rest position
     * is 97.
     */
    
    public static void startSpriteAnimation(int kind) {
        overlayAnimKind = (byte) kind;
        switch (overlayAnimKind) {
            case 0:
                loadAnimation("/j", 9, 100L, 0);
                animLeft = (WIDTH - frameWidth) >> 1;
                // Cases 0 and 2 start the animation above the screen at -animFrameHeight so that
                // updateSpriteAnimation can move it down; case 2 leaves animLeft unchanged.
                animTop = -animFrameHeight;
                animLoopStart = 5;
                animLoopEnd = 8;
                toggleAnimLooping();
                playSound("a1.mid");
                break;
            case 1:
                loadAnimation("/k", 4, 100L, 1);
                animLeft = (WIDTH - frameWidth) >> 1;
                animTop = 2 * rowHeight + 2 + ((HEIGHT - (animFrameHeight + 2 * rowHeight + 2 + 5)) >> 1);
                enterPlayingPhase();
                animLoopStart = 0;
                animLoopEnd = 3;
                toggleAnimLooping();
                playSound("a2.mid");
                break;
            case 2:
                loadAnimation("/i", 9, 100L, 0);
                animTop = -animFrameHeight;
                animLoopStart = 5;
                animLoopEnd = 8;
                toggleAnimLooping();
                playEffect("a9.mid");
                break;
            case 3:
                loadAnimation("/n", 5, 140L, 2);
                animLeft = (WIDTH - frameWidth) >> 1;
                // Case 3 centres the animation vertically and enters the playing phase at once,
                // with no movement step.
                animTop = (HEIGHT - animFrameHeight) >> 1;
                enterPlayingPhase();
                animLoopStart = 0;
                animLoopEnd = 4;
                animLooping = false;
                break;
            default:
                break;
        }
    }
    /**
     * Moves the animation by half its height on each call, whatever the elapsed time, then passes
     * elapsed to advanceSpriteFrames.
     */
    
    public static void updateSpriteAnimation(long elapsed) {
        if (animImage == null) return;
        switch (overlayAnimKind) {
            case 0:
                // The limit works out to frame top plus animFrameHeight. With the numbers above the
                // limit is 105 and the step is 20, so y goes -40, -20, 0, ..., 80, 100 and then
                // snaps to the rest position 97.
                if (animTop + animFrameHeight / 2 < ((HEIGHT - (animFrameHeight + 2 * rowHeight + 2 + 5)) >> 1) + (animFrameHeight + 2 * rowHeight + 2 + 5) - 2 * rowHeight - 5 - 2) {
                    animTop += animFrameHeight / 2;
                    if (animTop + animFrameHeight / 2 >= ((HEIGHT - (animFrameHeight + 2 * rowHeight + 2 + 5)) >> 1) + (animFrameHeight + 2 * rowHeight + 2 + 5) - 2 * rowHeight - 5 - 2) {
                        animTop = 2 * rowHeight + 2 + ((HEIGHT - (animFrameHeight + 2 * rowHeight + 2 + 5)) >> 1);
                        enterPlayingPhase();
                    }
                }
                break;
            case 2:
                // Case 2 drops until the bottom edge reaches 208, snaps exactly there, then enters
                // the playing phase and starts the music.
                if (animTop + animFrameHeight < HEIGHT) {
                    animTop += animFrameHeight / 2;
                    if (animTop + animFrameHeight >= HEIGHT) {
                        animTop = HEIGHT - animFrameHeight;
                        enterPlayingPhase();
                        startMusic();
                    }

                }
                break;
            default:
                break;
        }
        advanceSpriteFrames(elapsed);
    }
    /**
     * Cases 0 and 1 draw a centred frame at least 173 pixels wide and, unless animPhase is 2, the
     * text for level inside it; the animation is always drawn last, on top.
     */
    
    public static final void paintSpriteAnimation(Graphics g) {
        if (animImage == null) return;
        int frameY;
        switch (overlayAnimKind) {
            case 0:
            case 1:
                frameY = (HEIGHT - (animFrameHeight + 2 * rowHeight + 2 + 5)) >> 1;
                drawFrame(g, (WIDTH - Math.max(173, frameWidth + 2 + 2)) >> 1, frameY, Math.max(173, frameWidth + 2 + 2), (animFrameHeight + 2 * rowHeight + 2 + 5));
                if (animPhase != 2) {
                    if (dialogText < 0) return;
                    // plus is how far hudIcon1 is wider than the left margin, and the text area
                    // shrinks by that on both sides. For example, width 173 gives a margin of 17;
                    // an icon 25 wide gives plus 8 and a text width of 173-4-16 = 153.
                    int plus = hudIcon1.getWidth() - ((WIDTH - Math.max(173, frameWidth + 2 + 2)) >> 1);
                    if (plus < 0) plus = 0;
                    int boxLines = countLines(dialogText, Math.max(173, frameWidth + 2 + 2) - 2 - 2 - 2 * plus);

                    // The frame holds two rows of text; a single line is pushed down half a row to
                    // centre it, and two or more lines start at the top. rowHeight must not be
                    // zero here.
                    int additionalOffset = (boxLines > (2 * rowHeight / rowHeight))
                            ? 0 : ((2 * rowHeight / rowHeight) - boxLines) * rowHeight / 2;

                    drawPageLines(g, dialogText,
                            ((WIDTH - Math.max(173, frameWidth + 2 + 2)) >> 1) + 2 + plus,
                            frameY + 2 + additionalOffset,
                            Math.max(173, frameWidth + 2 + 2) - 2 - 2 - 2 * plus,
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
        if (animPhase == 2 && (overlayAnimKind != 1)
                && (overlayAnimKind != 3)
        )
            drawSpeedLines(g, animFrameHeight, 4 * frameWidth / 5, animLeft, animTop, 2);
        drawAnimation(g);
    }
    /**
     * Moves nextState to its next state and resets cellAnimMs for the timed stages. Bit 0x0400
     * flags a board cell for hasUnfinishedCells, and bit 0x4000 makes canSpreadTo refuse it. Values
     * not listed leave all state unchanged.
     */
    
    public static void advancePhase() {
        switch (nextState) {
            case 3:
                cellAnimMs = 0L;
                tileEffectMode = 2;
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
                rejectedTileDrop = 0;
                cellAnimMs = 0L;
                tileEffectMode = 6;
                revealTiles(wordLength);
                break;
            case 7:
                cellAnimMs = 0L;
                tileEffectMode = 1;
                // State 7 flags only the cell at (moveStartRow, moveStartCol), then moves to state 2.
                board[moveStartRow][moveStartCol] |= 0x4000;
                board[moveStartRow][moveStartCol] |= 0x0400;
                revealTiles(wordLength);
                nextState = 2;
                break;
            case 9:
                cellAnimMs = 0L;
                tileEffectMode = 2;
                for (byte i = 0; i < board.length; i++)
                    for (byte j = 0; j < board[i].length; j++) {
                        if ((board[i][j] & 31) != 31) {
                            // Unlike state 3, only cells that pass isOuterBonusCell get the 0x4000
                            // bit; every occupied cell still gets 0x0400.
                            if (isOuterBonusCell(i, j)) {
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
                cellAnimMs = 0L;
                tileEffectMode = 5;
                for (int i = 0; i < 6; i++) {
                    // Only the first six entries of handTiles row 0 whose low byte is 0xff are
                    // flagged, with bit 0x0100 marking them for hasUnfinishedCells.
                    if ((byte) (handTiles[0][i] & 0xff) == -1) {
                        handTiles[0][i] |= 0x0200;
                        handTiles[0][i] |= 0x0100;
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
     * field 3 and is not. In stage 5 the field is bits 10 to 12 of handTiles row 0; otherwise it
     * is bits 11 to 13 of each board cell.
     */
    
    public static boolean hasUnfinishedCells() {
        if (tileEffectMode == 5) {
            for (int i = 0; i < 6; i++) {
                if (
                        (handTiles[0][i] & 0x0100) >> 8 == 1
                                && (handTiles[0][i] & 0x1C00) >> 10 != 4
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
    
    public static boolean canSpreadTo(int i, int j) {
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
     * initGame() loads the 24-entry tile colour table from colorSchemes at paletteIndex and, unless
     * savedRoundLoaded is set, allocates and empties board and handTiles. growTile() and revealTiles()
     * change flag and stage bits. paintBoard() draws the frame, highlights, grid, bottom slots and
     * cells in that order, so each later layer covers the earlier ones.
     */
    
    
    
    
    
    /**
     * All fields and methods are static, so every instance shares one game state, and that state
     * persists until initGame() rebuilds it.
     */
    /**
     * Advances a 3-bit growth stage by one step, capped at 4, and only while both of its flags are
     * set and cellAnimMs exceeds 60. With tileEffectMode 5 it works on bottom slot handTiles[0][x] and
     * ignores y; in every other mode it works on board[x][y]. A stage of 4 is drawn as a plain
     * tile again by paintHandSlots() and paintCells().
     */
    
    public static void growTile(int x, int y) {
        if (tileEffectMode == 5) {
            if (((handTiles[0][x] & 0x0100) >> 8) == 1) {
                if (((handTiles[0][x] & 0x0200) >> 9) == 1) {
                    if (cellAnimMs > 60L) {
                        if ((((handTiles[0][x] & 0x1c00) >> 10)) < 4) {
                            // Clears the stage bits and adds stage + 1 in their place; for example
                            // 0x0907 (stage 2) becomes 0x0D07 (stage 3), and value and flags are
                            // kept.
                            handTiles[0][x] = (short) (
                                (handTiles[0][x] & ~0x1c00) +
                                ((((handTiles[0][x] & 0x1c00) >> 10) + 1) << 10)
                            );
                        }
                    }
                }
            }
        } else {
            if (((board[x][y] & 0x0400) >> 10) == 1) {
                if (((board[x][y] & 0x4000) >> 14) == 1) {
                    if (cellAnimMs > 60L) {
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
                            // canSpreadTo accepts get bits 14 and 10, and each such neighbour then
                            // grows on later calls from whatever stage it already holds.
                            if (canSpreadTo(x - 1, y)) {
                                board[x - 1][y] |= 0x4000;
                                board[x - 1][y] |= 0x0400;
                            }
                            if (canSpreadTo(x + 1, y)) {
                                board[x + 1][y] |= 0x4000;
                                board[x + 1][y] |= 0x0400;
                            }
                            if (canSpreadTo(x, y - 1)) {
                                board[x][y - 1] |= 0x4000;
                                board[x][y - 1] |= 0x0400;
                            }
                            if (canSpreadTo(x, y + 1)) {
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
     * Sets bit 10 on a group of cells. With tileEffectMode 6 it marks every cell whose bit 5 is set,
     * scanning indices 0-6 on both axes. In all other modes it marks b cells from (moveStartRow,
     * moveStartCol), and each marked cell that has bit 5 also marks outward at right angles to the
     * run until an empty cell stops it. Callers must keep the start plus b within 7, because the
     * run indexes board directly.
     */
    
    public static void revealTiles(int runLength) {
        int x, y;

        if (tileEffectMode == 6) {
            for (y = 0; y < 7; y++) {
                for (x = 0; x < 7; x++) {
                    if (((board[x][y] & 0x0020) >> 5) == 1) {
                        board[x][y] |= 0x0400;
                    }
                }
            }
        } else {
            // Example: moveDirection 0, moveStartRow 2, moveStartCol 3 and runLength 3 mark board[2][3], board[3][3]
            // and board[4][3]; if board[3][3] has bit 5 and board[3][1] is empty, the left scan
            // marks board[3][2] and stops there.
            if (moveDirection == 0) {
                for (y = moveStartRow; y < (moveStartRow + runLength); y++) {
                    board[y][moveStartCol] |= 0x0400;

                    if (((board[y][moveStartCol] & 0x0020) >> 5) == 1) {
                        for (x = moveStartCol - 1; x >= 0; x--) {
                            // The empty cell (value 31) that stops the scan is not marked, and
                            // nothing beyond it is marked either.
                            if ((board[y][x] & 0x001f) == 0x1f) {
                                break;
                            } else {
                                board[y][x] |= 0x0400;
                            }
                        }
                        for (x = moveStartCol + 1; x < 7; x++) {
                            if ((board[y][x] & 0x001f) == 0x1f) {
                                break;
                            } else {
                                board[y][x] |= 0x0400;
                            }
                        }
                    }
                }
            } else {
                for (x = moveStartCol; x < (moveStartCol + runLength); x++) {
                    board[moveStartRow][x] |= 0x0400;

                    if (((board[moveStartRow][x] & 0x0020) >> 5) == 1) {
                        for (y = moveStartRow - 1; y >= 0; y--) {
                            if ((board[y][x] & 0x001f) == 0x1f) {
                                break;
                            } else {
                                board[y][x] |= 0x0400;
                            }
                        }
                        for (y = moveStartRow + 1; y < 7; y++) {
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
     * Draws one of three fixed shapes for kind 1-3 in colour set bg, using tileColors[bg*4] to
     * tileColors[bg*4+3]; any other kind draws nothing. The shapes reach up to 3 px above y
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
                graphics.setColor(tileColors[colHighlight]);
                for (int py = y - 1; py < y - 1 + CELL; py++)
                    graphics.drawLine(x + CELL / 2 - 2, py, x + CELL / 2 - 2 + 5 + 2, py);
                graphics.drawLine(x + CELL / 2 - 1, y - 2, x + CELL / 2 + 5, y);

                graphics.setColor(tileColors[colShadow]);
                for (int py = y - 1; py < y - 1 + CELL - 1; py++)
                    graphics.drawLine(x + CELL / 2 - 3 - 2, py, x + CELL / 2 - 3 - 2 + 3, py);
                graphics.drawLine(x + CELL / 2 - 2, y - 3, x + CELL / 2 - 3 - 1, y - 1);

                graphics.setColor(tileColors[colMain]);
                graphics.drawLine(x + CELL / 2 - 2, y - 2, x + CELL / 2 - 2, y + CELL - 3);

                graphics.setColor(tileColors[colShadow]);
                graphics.drawLine(x + CELL / 2 - 2, y - 3, x + CELL / 2 + 5 - 1, y - 1);

                graphics.setColor(tileColors[colDark]);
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
                graphics.setColor(tileColors[colHighlight]);
                for (int py = y - 1; py < y - 1 + CELL; py++)
                    graphics.drawLine(x + CELL / 2, py, x + CELL / 2 + 2, py);
                graphics.setColor(tileColors[colShadow]);
                graphics.drawLine(x + CELL / 2, y - 2,      x + CELL / 2 + 1, y - 2);
                graphics.drawLine(x + CELL / 2 - 1, y - 1, x + CELL / 2 - 1, y + CELL);
                graphics.setColor(tileColors[colDark]);
                graphics.drawLine(x + CELL / 2 + 2, y - 1, x + CELL / 2 + 2, y + CELL);
                graphics.drawLine(x + CELL / 2 - 1, y + CELL - 3, x + CELL / 2 + 2, y + CELL - 1);
                graphics.setColor(colEdge);
                for (int py = y + CELL - 1; py < y + CELL - 1 + 2; py++)
                    graphics.drawLine(x + CELL / 2 - 1, py, x + CELL / 2 - 1 + 4, py);
                graphics.drawLine(x + CELL / 2 - 1, y + CELL - 2, x + CELL / 2 + 2, y + CELL);
                graphics.setColor(tileColors[colDark]);
                graphics.drawLine(x + CELL / 2 - 1, y + CELL, x + CELL / 2 + 1, y + CELL + 1);
                break;

            // A main fill from x+4 to x+10, with a taller highlight strip from x+9 to x+13 (rows
            // y-2 to y+14) on top of it.
            case 3:
                graphics.setColor(tileColors[colMain]);
                for (int py = y - 1; py < y - 1 + CELL; py++)
                    graphics.drawLine(x + CELL / 2 - 5 + 1, py, x + CELL / 2 - 5 + 1 + 5 + 1, py);

                graphics.setColor(tileColors[colHighlight]);
                for (int py = y - 2; py < y - 2 + CELL + 1; py++)
                    graphics.drawLine(x + CELL / 2 + 1, py, x + CELL / 2 + 1 + 3 + 1, py);

                graphics.setColor(tileColors[colShadow]);
                graphics.drawLine(x + CELL / 2 - 5, y, x + CELL / 2 + 1, y - 3);

                graphics.drawLine(x + CELL / 2 - 5, y, x + CELL / 2 - 5, y + CELL - 1);
                graphics.setColor(tileColors[colDark]);
                graphics.drawLine(x + CELL / 2 - 5 + 1, y + CELL - 1, x + CELL / 2 + 2, y + CELL - 3);

                graphics.setColor(tileColors[colDark]);
                graphics.drawLine(x + CELL / 2 + 2, y - 3, x + CELL / 2 + 3 + 2, y - 1);
                graphics.drawLine(x + CELL / 2 + 3 + 2, y, x + CELL / 2 + 3 + 2, y + CELL - 2);

                graphics.drawLine(x + CELL / 2 - 5 + 1, y + CELL + 1, x + CELL / 2 + 3, y + CELL - 1);
                graphics.setColor(tileColors[colDark]);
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
     * recolours tiles even while savedRoundLoaded keeps the board.
     */
    
    public static void initGame() {
        // Copies the tile colours of the selected palette column.
        tileColors[0] = colorSchemes[31][paletteIndex];
        tileColors[1] = colorSchemes[32][paletteIndex];
        tileColors[2] = colorSchemes[33][paletteIndex];
        tileColors[3] = colorSchemes[34][paletteIndex];
        tileColors[4] = colorSchemes[35][paletteIndex];
        tileColors[5] = colorSchemes[36][paletteIndex];
        tileColors[6] = colorSchemes[37][paletteIndex];
        tileColors[7] = colorSchemes[38][paletteIndex];
        tileColors[8] = colorSchemes[39][paletteIndex];
        tileColors[9] = colorSchemes[40][paletteIndex];
        tileColors[10] = colorSchemes[41][paletteIndex];
        tileColors[11] = colorSchemes[42][paletteIndex];
        tileColors[12] = colorSchemes[43][paletteIndex];
        tileColors[13] = colorSchemes[44][paletteIndex];
        tileColors[14] = colorSchemes[45][paletteIndex];
        tileColors[15] = colorSchemes[46][paletteIndex];
        // Entries 16-19 form colour set 4, which draws bottom slots and bit-5 cells. Rows 29 and
        // 30 are read in swapped order, so the dark edge (entry 18) comes from row 30 and the
        // corner (entry 19) comes from row 29.
        tileColors[16] = colorSchemes[27][paletteIndex];
        tileColors[17] = colorSchemes[28][paletteIndex];
        tileColors[18] = colorSchemes[30][paletteIndex];
        tileColors[19] = colorSchemes[29][paletteIndex];
        // Fixed grey set.
        tileColors[20] = 0x858585;
        tileColors[21] = 0xE6E6E6;
        tileColors[22] = 0x3A3A3A;
        tileColors[23] = 0x6B6B6B;
        // With savedRoundLoaded set, board and handTiles keep their contents, and if they were never
        // allocated they stay null.
        if (savedRoundLoaded) {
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
        handTiles = new short[2][7];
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
        board = null;
        if (handTiles != null) {
            handTiles[0] = null;
            handTiles[1] = null;
        }
        handTiles = null;
    }
    /** Sets every board cell to the empty sentinel (255). */
    
    public static final void fillTiles() {
        // Requires board to be allocated. 255 puts 31 in the value bits, which marks a cell as
        // empty, but it also sets bit 5 and colour bits 6-7, so with tileEffectMode 6 revealTiles() also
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
        for (int i = 0; i < handTiles[0].length; i++) {
            handTiles[0][i] = (short) ((handTiles[0][i] & 0xFF00) | 0x00FF);
            handTiles[1][i] = 255;
            handTiles[0][i] &= ~0x0200;
            handTiles[0][i] &= ~0x0100;
            handTiles[0][i] = (short) ((handTiles[0][i] & ~0x1c00) + 0);
        }
    }
    /**
     * Discards the image loaded by loadGlyphStrip().
     */
    
    public static void releaseGlyphStrip() {
        digitStripImage = null;
    }
    /**
     * Loads the image resource "/f". Silent on failure.
     */
    
    public static void loadGlyphStrip() {
        // A missing or undecodable resource leaves digitStripImage unchanged, so readers must check it
        // for null.
        try {
            digitStripImage = Image.createImage("/f");
        } catch (Exception e) {
            // ignored
        }
    }
    /**
     * Paints the play field: frame, highlights, grid, bottom row and cells.
     */
    
    public static void paintBoard(Graphics graphics) {
        // The frame, highlights, cursor and grid are left out only on blinkOn frames in tutorial mode
        // with tutorialStep[0] 0x77.
        if (!tutorialActive || !blinkOn || tutorialStep[0] != 0x77) {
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
        // The bottom slots are left out on blinkOn frames in tutorial mode with tutorialStep[0] 118; cells
        // are drawn in every case.
        if (!tutorialActive || !blinkOn || tutorialStep[0] != 118) {
            paintHandSlots(graphics);
        }
        paintCells(graphics);
        // The timer is drawn last, and only when none of the following early returns applies.
        if (tutorialActive && blinkOn && (tutorialStep[0] == 120 || tutorialStep[0] == 135)) {
            return;
        }
        if (isTargetScoreReached()) {
            return;
        }
        if (nextState == 26) {
            return;
        }
        if (!startMessageShown && !tutorialActive) {
            return;
        }
        paintTimer(graphics);
    }
    /** Fills the cells accepted by isOuterBonusCell() and isInnerBonusCell() in two colours. */
    
    public static void paintHighlights(Graphics graphics) {
        // isOuterBonusCell cells are filled first and isInnerBonusCell cells second, so a cell that passes
        // both tests ends in orange. Each fill is 16 px wide and 15 rows tall, leaving the bottom
        // row of the cell for the grid line.
        int y;

        graphics.setColor(0xFD66FF);
        // Calls pass the column first and the row second.
        for (byte col = 0; col < 7; col++) {
            for (byte i = 0; i < 7; i++) {
                if (isOuterBonusCell(col, i)) {
                    for (y = 25 + (16 * i); y < (25 + (16 * i) + 16) - 1; y++) {
                        graphics.drawLine(25 + 24 + (16 * col), y, (25 + 24 + (16 * col) + 16) - 1, y);
                    }
                }
            }
        }
        graphics.setColor(0xFFAC0E);
        for (byte col = 0; col < 7; col++) {
            for (byte i = 0; i < 7; i++) {
                if (isInnerBonusCell(col, i)) {
                    for (y = 25 + (16 * i); y < (25 + (16 * i) + 16) - 1; y++) {
                        graphics.drawLine(25 + 24 + (16 * col), y, (25 + 24 + (16 * col) + 16) - 1, y);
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
        drawStripGlyph(g, 25 + 17, 25 + 76, 25 + 51);
    }
    /** Draws the row of slots below the board. */
    
    public static void paintHandSlots(Graphics graphics) {
        // Slot i is drawn at x = 48 + 16*i, y = 148, which is 12 px below the last board row.
        for (int slotIndex = 0; slotIndex <= 6; slotIndex++) {
            // In these states the slot at targetSlot is drawn highlighted.
            if (tutorialActive && ((tutorialPhase == 2 && (tutorialStep[0] == 0x75 || tutorialStep[0] == 0x82)) || tutorialPhase == 0x0F || tutorialPhase == 0x11 || tutorialPhase == 0x13 || tutorialPhase == 0x1A || tutorialPhase == 0x1B || tutorialPhase == 0x1C || tutorialPhase == 0x1D || tutorialPhase == 0x1E) && slotIndex == targetSlot) {
                drawCellHighlight(graphics, 4, (byte) (handTiles[0][slotIndex] & 0x00FF), 25 + 23 + (16 * slotIndex), 25 + 23 + 100);
            }
            else {
                int growthStage;
                // growthStage is assigned inside the test. Stages 1-3 draw the matching shape in set
                // 4, except in slot 6; stages 0 and 4 draw a plain tile showing the low byte. For
                // example, 0x0805 has stage 2, so it is drawn with shape 2, while 0x1005 has stage
                // 4 and is drawn as a plain tile showing 5.
                if (((growthStage = (handTiles[0][slotIndex] & 0x1C00) >> 10) != 0 && growthStage != 4) && slotIndex != 6) {
                    drawSpecialTile(graphics, growthStage, 4, (25 + 23 + (16 * slotIndex)), 25 + 23 + 100);
                }
                else {
                    drawTile(graphics, 4, (byte) (handTiles[0][slotIndex] & 0x00FF), (25 + 23 + (16 * slotIndex)), 25 + 23 + 100);
                }
                // The last slot is always covered; empty plain slots are shaded.
                if (slotIndex == 6) {
                    graphics.setColor(colorSchemes[12][paletteIndex]);
                    for (int _j = (25 + 23 + 100 + 1); _j < (25 + 23 + 100 + 1) + 13; _j++) {
                        graphics.drawLine(25 + 23 + (16 * slotIndex) + 1, _j, (25 + 23 + (16 * slotIndex) + 1) + (16 - 3), _j);
                    }
                } else if (((byte) (handTiles[0][slotIndex] & 0x00FF)) == -1 && (growthStage == 0 || growthStage == 4 || slotIndex == 6)) {
                    graphics.setColor(colorSchemes[26][paletteIndex]);
                    for (int _j = (25 + 23 + 100 + 1); _j < (25 + 23 + 100 + 1) + 13; _j++) {
                        graphics.drawLine(25 + 23 + (16 * slotIndex) + 1, _j, (25 + 23 + (16 * slotIndex) + 1) + (16 - 3), _j);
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
        for (int colIndex = 0; colIndex < board.length; colIndex++) {
            for (int rowIndex = 0; rowIndex < board[colIndex].length; rowIndex++) {
                if ((board[colIndex][rowIndex] & 0x001F) != 0x1F) {
                    byte letterIndex = (byte) (board[colIndex][rowIndex] & 0x001F);
                    kind = (board[colIndex][rowIndex] & 0x3800) >> 11;
                    int colorSet;
                    // For example, 0x0083 (value 3, bit 5 clear, colour bits 2) is drawn in set 2,
                    // which uses entries 8-11.
                    if (((board[colIndex][rowIndex] & 0x0020) >> 5) == 1) {
                        colorSet = 4;
                    } else {
                        colorSet = (board[colIndex][rowIndex] & 0x00C0) >> 6;
                    }
                    // In this mode bit-5 cells always draw as plain tiles in grey set 5, shifted
                    // down by rejectedTileDrop, and any special shape they carry is ignored.
                    if (tileEffectMode == 6 && ((board[colIndex][rowIndex] & 0x0020) >> 5) == 1) {
                        if (rejectedTileDrop + 24 < HEIGHT) {
                            drawTile(g, 5, letterIndex, 25 + 23 + (16 * colIndex), rejectedTileDrop + 24 + (16 * rowIndex));
                        }
                    } else {
                        switch (tileEffectMode) {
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
                            drawSpecialTile(g, kind, colorSet, (25 + 23 + (16 * colIndex)), 24 + (16 * rowIndex));
                        } else {
                            drawTile(g, colorSet, letterIndex, (25 + 23 + (16 * colIndex)), 24 + (16 * rowIndex));
                        }
                    }
                }
            }
        }
    }
    /** Draws a plain 16x16 tile in colour set colorSet, with its value unless it is -1. */
    
    public static void drawTile(Graphics g, int colorSet, byte value, int x, int y) {
        // Fills a 13x13 interior from (x+1, y+1) with colour +0, draws the top and left edges in
        // +1, the inner bottom and right edges in +2, and the outer right edge and a corner pixel
        // in +3, then adds black along the bottom row; nothing is drawn outside the 16x16 cell.
        int colBase = colorSet * 4;

        g.setColor(tileColors[colBase]);
        for (int yy = y + 1; yy < y + 1 + (16 - 3); yy++) {
            g.drawLine(x + 1, yy, (x + 1) + (16 - 3), yy);
        }
        g.setColor(tileColors[colBase + 1]);
        g.drawLine(x + 1, y, x + (16 - 3), y);
        g.drawLine(x, y + 1, x, y + (16 - 3));
        g.setColor(tileColors[colBase + 2]);
        g.drawLine(x + 1, y + (16 - 2), x + (16 - 3), y + (16 - 2));
        g.drawLine(x + (16 - 2), y + 1, x + (16 - 2), y + (16 - 3));
        g.setColor(tileColors[colBase + 3]);
        g.drawLine(x + (16 - 3), y, x + (16 - 3), y);
        g.drawLine(x + (16 - 1), y + 1, x + (16 - 1), y + (16 - 2));
        g.drawLine(x + (16 - 2), y + (16 - 2), (x + (16 - 1)), y + (16 - 2));
        g.setColor(0x000000);
        g.drawLine(x + 1, y + (16 - 1), x + (16 - 2), y + (16 - 1));
        g.drawLine(x, y + (16 - 2), x, y + (16 - 2));
        // (byte)255 is -1, the empty marker used by bottom slots. Any other value is passed to
        // drawStripGlyph at x+4, y+3.
        if (value != (byte) 255) {
            drawStripGlyph(g, value, ((x + (16 / 2)) - 4) + 0, ((y + (16 / 2)) - 5) + 0);
        }
    }

    /*
     * Holds the shared static state and drawing routines for a grid tile game drawn on a 208x208
     * full-screen canvas. Each board cell is a short with a tile index in its low five bits, bit 5
     * marking a tile placed this turn, and the player index added from bit 6 up; handTiles[0] is the
     * hand, with one tile per slot in the low byte and 0xff meaning an empty slot. Cursor moves,
     * toggleHold and moveNext/movePrevious coordinate through holdState. At 0 the cursor roams freely;
     * once a cell is held, the next/previous keys cycle hand slots and write the chosen tile into the
     * held cell as a preview. The drawing helpers share fixed layout numbers: board origin (48,24), 16
     * px cells, a hand row at y 148, and a clip restored to the full 208x208 after every partial draw.
     */
    /**
     * digitStripImage is a strip of 8x10 glyphs, and the 8x10 clip shows exactly one of them. Digits 0
     * to 21 come from the top row at offset digit*8; larger digits come from the row below, e.g.
     * 25 gives ((25-21)-1)*8 = 24 px across and the image shifted up 10 px.
     */
    
    public static void drawStripGlyph(Graphics g, int glyph, int x, int y) {
        if (digitStripImage == null) {
            return;
        }
        g.setClip(x, y, 8, 10);
        if (glyph <= 21) {
            g.drawImage(digitStripImage, x - (glyph * 8), y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(digitStripImage, x - (((glyph - 21) - 1) * 8), y - 10, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, WIDTH, HEIGHT);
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
    
    public static final boolean isOuterBonusCell(byte row, byte col) {
        if (row == 0 && col == 0) {
            return true;
        }
        if (row == 0 && col == 6) {
            return true;
        }
        if (row == 6 && col == 0) {
            return true;
        }
        if (row == 6 && col == 6) {
            return true;
        }
        if (row == 0 && col == 3) {
            return true;
        }
        if (row == 6 && col == 3) {
            return true;
        }
        if (row == 3 && col == 0) {
            return true;
        }
        if (row == 3 && col == 6) {
            return true;
        }
        return false;
    }
    /**
     * 0 and 6 never qualify. Otherwise a pair passes when the values sum to 3 or 9 or differ by 3,
     * e.g. (1,2), (4,1) and (4,5) are true while (2,2) is false.
     */
    
    public static final boolean isInnerBonusCell(byte row, byte col) {
        if (row == 0 || row == 6) {
            return false;
        }
        if (col == 0 || col == 6) {
            return false;
        }

        if (row + col == 3) {
            return true;
        }
        if (row - col == 3) {
            return true;
        }
        if (col - row == 3) {
            return true;
        }
        if (row + col == 9) {
            return true;
        }

        return false;
    }
    /**
     * Centres the cursor at (3,3) and releases any hold, but unlike resetCursorAndSlot it leaves handSlot
     * and heldCard alone.
     */
    
    public static void resetCursor() {
        holdState = 0;
        boardCursorRow = 3;
        boardCursorCol = 3;
    }
    /**
     * The first argument is used as the horizontal cell index (drawBoardCursor passes boardCursorRow
     * there), placing a cell at 48+x*16, 24+y*16 with arrows centred 9 px below the cell top.
     * States 2 and 3 last for one paint only: they draw arrowRightPressed or arrowLeftPressed once and then
     * fall back to 1.
     */
    
    public static void drawSelection(Graphics g, int x, int y) {
        if (holdState == 1) {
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
        } else if (holdState == 2) {
            if (arrowLeft != null) {
                g.drawImage(arrowLeft, 48 + (x * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            if (arrowRightPressed != null) {
                g.drawImage(arrowRightPressed,
                        48 + ((x + 1) * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            // Drops back to plain arrows, so the highlight from moveNext shows for a single frame.
            holdState = 1;
        } else if (holdState == 0 && highlightTile != null) {
            // First part
            drawCornerMarks(g, 48 + (x * 16), 24 + (y * 16));
        } else if (holdState == 3) {
            if (arrowLeftPressed != null) {
                g.drawImage(arrowLeftPressed, 48 + (x * 16),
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
            holdState = 1;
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
        g.setClip(0, 0, WIDTH, HEIGHT);
    }
    /**
     * Marks hand slot 'slot' on the row at y 148 with the same 48 + slot*16 spacing, and only
     * while a cell is held.
     */
    
    public static void drawHeldMarker(Graphics g, int slot) {
        if (highlightTile != null && holdState != 0) {
            drawCornerMarks(g, 48 + (slot * 16), 148);
        }
    }
    /**
     * Like resetCursor, but also resets the hand slot and heldCard; currentPlayer returns to 0 only
     * before initialization.
     */
    
    public static void resetCursorAndSlot() {
        boardCursorRow = 3;
        boardCursorCol = 3;
        handSlot = 0;
        heldCard = -1;
        holdState = 0;
        if (!savedRoundLoaded) {
            currentPlayer = 0;
        }
    }
    /**
     * Draws nothing unless the active player's mode is 0 and nextState is 0.
     */
    
    public static void drawBoardCursor(Graphics g) {
        if (playerLevels[currentPlayer] == 0) {
            if (nextState == 0) {
                drawSelection(g, boardCursorRow, boardCursorCol);
                drawHeldMarker(g, handSlot);
            }
        }
    }
    /**
     * With nothing held, moves the cursor down a row and wraps from 6 to 0. While a cell is held,
     * steps handSlot forward (wrapping 7 to 0) past empty slots, stopping at slot 6 even if it is
     * empty, then rewrites the held cell with that slot's tile. When the hand is empty the cell is
     * left as it is.
     */
    
    public static void moveNext() {
        if (holdState == 0) {
            if (boardCursorRow == 6) {
                boardCursorRow = 0;
            } else {
                boardCursorRow++;
            }
        } else {
            if (isHandEmpty()) {
                return;
            }
            do {
                handSlot++;
                if (handSlot == 7) {
                    handSlot = 0;
                }
            } while (((byte) (handTiles[0][handSlot] & 0xff) == -1) && (handSlot != 6));
            // Keeps the cell's upper byte and adds currentPlayer<<6, the tile and 32 for the
            // this-turn flag, e.g. player 1 with tile 5 gives 64+5+32 = 101.
            board[boardCursorRow][boardCursorCol] = (short) ((board[boardCursorRow][boardCursorCol] & 0xff00)
                    + (((currentPlayer << 6)
                    + (byte) (handTiles[0][handSlot] & 0xff) + 32)));
            // State 2 makes drawSelection show arrowRightPressed on the right for one frame.
            holdState = 2;
        }
    }
    /**
     * Mirror of moveNext: moves up a row wrapping 0 to 6, or steps handSlot backward wrapping -1
     * to 6.
     */
    
    public static void movePrevious() {
        if (holdState == 0) {
            if (boardCursorRow == 0) {
                boardCursorRow = 6;
            } else {
                boardCursorRow--;
            }
        } else {
            if (isHandEmpty()) {
                return;
            }
            do {
                handSlot--;
                if (handSlot == -1) {
                    handSlot = 6;
                }
            } while (((byte) (handTiles[0][handSlot] & 0xff) == -1) && (handSlot != 6));
            board[boardCursorRow][boardCursorCol] = (short) ((board[boardCursorRow][boardCursorCol] & 0xff00)
                    + (((currentPlayer << 6) + (byte) (handTiles[0][handSlot] & 0xff) + 32)));
            // State 3 makes drawSelection show arrowLeftPressed for one frame.
            holdState = 3;
        }
    }
    /**
     * Column moves only while nothing is held; moveRight and moveLeft do nothing during a hold.
     */
    
    public static void moveRight() {
        if (holdState == 0) {
            if (boardCursorCol == 6) {
                boardCursorCol = 0;
            } else {
                boardCursorCol++;
            }
        }
    }

    public static void moveLeft() {
        if (holdState == 0) {
            if (boardCursorCol == 0) {
                boardCursorCol = 6;
            } else {
                boardCursorCol--;
            }
        }
    }
    /**
     * The first press takes a cell and the second press confirms it; both presses are restricted
     * by the scripted tutorial states in tutorial mode.
     */
    
    public static void toggleHold() {
        if (holdState == 0) {
            // In the tutorial steps only the target cell may be picked
            if (tutorialActive && (tutorialPhase == 2 && (tutorialStep[0] == 117 || tutorialStep[0] == 130) || tutorialPhase == 15 || tutorialPhase == 17 || tutorialPhase == 19 || tutorialPhase == 26 || tutorialPhase == 27 || tutorialPhase == 28 || tutorialPhase == 29 || tutorialPhase == 30)) {
                if (boardCursorRow != targetRow || boardCursorCol != tutorialTargetCol) {
                    return;
                }
            }
            // Only an empty cell (31) or a cell flagged with bit 0x20 can be taken
            if ((board[boardCursorRow][boardCursorCol] & 0x1f) != 31
                    && ((board[boardCursorRow][boardCursorCol] & 0x20) >> 5) != 1) {
                return;
            }
            // An empty cell cannot be taken with no tiles in hand, because there would be nothing
            // to preview.
            if ((board[boardCursorRow][boardCursorCol] & 0x1f) == 31
                    && isHandEmpty()) {
                return;
            }
            holdState = 1;
            heldCard = (byte) (board[boardCursorRow][boardCursorCol] & 0x1f);
            if ((board[boardCursorRow][boardCursorCol] & 0x1f) == 31) {
                // For an empty cell, the first non-empty slot's tile is written into the cell at
                // once as a flagged preview; the tile stays in its hand slot until confirmed.
                selectFirstCard();
                board[boardCursorRow][boardCursorCol] = (short) ((board[boardCursorRow][boardCursorCol] & 0xff00)
                        + (((currentPlayer << 6)
                        + (byte) (handTiles[0][handSlot] & 0xff) + 32)));
            } else {
                // Taking back a tile placed this turn puts it into the first empty hand slot and
                // points handSlot there, so the cell and the slot show the same tile while it is
                // held.
                for (int i = 0; i < handTiles[0].length; i++) {
                    if ((byte) (handTiles[0][i] & 0xff) == -1) {
                        handSlot = i;
                        handTiles[0][handSlot] = (short) ((handTiles[0][handSlot] & 0xff00)
                                | heldCard & 0xff);
                        break;
                    }
                }
            }
        } else {
            if (tutorialActive && (tutorialPhase == 2 && (tutorialStep[0] == 117 || tutorialStep[0] == 130)
                    || tutorialPhase == 15
                    || tutorialPhase == 17
                    || tutorialPhase == 19
                    || tutorialPhase == 26
                    || tutorialPhase == 27
                    || tutorialPhase == 28
                    || tutorialPhase == 29
                    || tutorialPhase == 30)) {
                // The tutorial accepts confirmation only with the expected slot on the target
                // cell, except when handSlot is 6.
                if ((targetSlot != handSlot || boardCursorRow != targetRow
                        || boardCursorCol != tutorialTargetCol) && handSlot != 6) {
                    return;
                }
            }
            // Empties the slot, so the confirmed tile now lives only on the board.
            handTiles[0][handSlot] = (short) ((handTiles[0][handSlot]
                    & 0xff00) | 0xff);
            clearHeldMark();
            holdState = 0;
        }
    }
    /**
     * Leaves handSlot unchanged if every slot is empty; toggleHold avoids that case with
     * isHandEmpty beforehand.
     */
    
    public static void selectFirstCard() {
        for (int i = 0; i < handTiles[0].length; i++) {
            if ((byte) (handTiles[0][i] & 0xff) != -1) {
                handSlot = i;
                break;
            }
        }
    }
    /**
     * Any held cell is confirmed through toggleHold first. Then, in a scripted tutorial state with
     * targetSlot at -1, sets up a word: start cell, length, moveDirection, nextState 7 and moveSubmitted.
     * States 2 and 26 to 29 pass the check but match no case, so they change nothing; outside a
     * tutorial only moveSubmitted is set.
     */
    
    public static void submitMove() {
        if (holdState != 0) {
            toggleHold();
        }
        if (tutorialActive) {
            if (tutorialActive && (tutorialPhase == 2 && (tutorialStep[0] == 117 || tutorialStep[0] == 130) || tutorialPhase == 15 || tutorialPhase == 17 || tutorialPhase == 19 || tutorialPhase == 26 || tutorialPhase == 27 || tutorialPhase == 28 || tutorialPhase == 29 || tutorialPhase == 30) && targetSlot == -1) {
                switch (tutorialPhase) {
                    case 15:
                        // Unlike the other cases, state 15 moves on to 20 instead of 31.
                        tutorialPhase = 20;
                        moveStartRow = 3 - 1;
                        moveStartCol = 3;
                        wordLength = 3;
                        moveDirection = 0;
                        nextState = 7;
                        moveSubmitted = true;
                        break;
                    case 17:
                        tutorialPhase = 31;
                        moveStartRow = 5 - 1;
                        moveStartCol = 2 - 1;
                        wordLength = 5;
                        moveDirection = 1;
                        nextState = 7;
                        moveSubmitted = true;
                        break;
                    case 19:
                        tutorialPhase = 31;
                        moveStartRow = 7 - 1;
                        moveStartCol = 1 - 1;
                        wordLength = 3;
                        moveDirection = 1;
                        nextState = 7;
                        moveSubmitted = true;
                        break;
                    case 30:
                        moveStartRow = 3;
                        moveStartCol = 2 - 1;
                        wordLength = 4;
                        moveDirection = 0;
                        nextState = 7;
                        moveSubmitted = true;
                        tutorialPhase = 31;
                        break;
                }
            }
        } else {
            moveSubmitted = true;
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
            handTiles[0][handSlot] = (short) ((handTiles[0][handSlot]
                    & 0xff00) | heldCard & 0xff);
        }
    }
    /**
     * True when every slot's low byte reads as -1 (0xff), and also for a zero-length hand.
     */
    
    public static boolean isHandEmpty() {
        for (int i = 0; i < handTiles[0].length; i++) {
            if ((byte) (handTiles[0][i] & 0xff) != -1) {
                return false;
            }
        }
        return true;
    }
    /**
     * Restores only the low bytes from row 1; the upper bytes of row 0 are kept.
     */
    
    public static void restoreHand() {
        for (int i = 0; i < handTiles[0].length; i++) {
            handTiles[0][i] = (short) ((handTiles[0][i] & 0xff00) | (handTiles[1][i] & 0xff));
        }
    }
    /**
     * Each flagged non-empty cell gets the low byte 0xff, and clearing bit 5 then leaves 0xdf,
     * whose low five bits are 31, the empty value; the upper byte is kept. Every cell then loses
     * bits 5, 10, 11 to 13 and 14, and the hand is restored from row 1.
     */
    
    public static void takeBackTiles() {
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
        restoreHand();
    }
    /**
     * After fillTiles and initDeck, lowers cardCounts once for each tile still in the hand.
     */
    
    public static void resetBoardAndDeck() {
        fillTiles();
        initDeck();
        for (int i = 0; i < handTiles[0].length; i++) {
            byte tile;
            if ((tile = (byte) (handTiles[0][i] & 0xff)) != -1) {
                cardCounts[tile]--;
            }
        }
    }

    public static void redealHand() {
        resetHandAndDeck();
        fillHand();
    }
    /**
     * Counts empty slots, excluding the last slot, then picks k in 1..options and fills the k-th
     * empty slot. With empty slots 1, 4 and 5 and k = 2, target reaches 0 at slot 4. At least one
     * such slot must be empty, because with none the modulo by zero throws ArithmeticException.
     */
    
    public static void dealCard(int newCard, boolean special) {
        int options = 0;
        for (int i = 0; i < handTiles[0].length - 1; i++) {
            if ((byte) (handTiles[0][i] & 0xff) == -1) {
                options++;
            }
        }
        // The mask clears the sign bit so the remainder is never negative; (options - 1 + 1) is
        // simply options.
        int target = 1 + (random.nextInt() & 0x7fffffff) % (options - 1 + 1);
        for (int i = 0; i < handTiles[0].length - 1; i++) {
            if ((byte) (handTiles[0][i] & 0xff) == -1) {
                target--;
            }
            if (target == 0) {
                handTiles[0][i] = (short) ((handTiles[0][i] & 0xff00) | newCard & 0xff);
                // These counters are what drawTileOfKind checks before drawing.
                if (special) {
                    vowelsInDeck--;
                    vowelsInHand++;
                } else {
                    consonantsInDeck--;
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
    
    public static int drawTileOfKind(boolean special) {
        if ((vowelsInDeck <= 0 && special) || (consonantsInDeck <= 0 && !special)) {
            return -1;
        }
        int newCard = drawRandomTile();
        while (isSpecialTile(newCard) != special) {
            cardCounts[newCard]++;
            newCard = drawRandomTile();
        }
        return newCard;
    }

    public static void clearSoftKeys() {
        rightKeyIcon = null;
        leftKeyIcon = null;
    }
    /**
     * Stores the state in softKeyMode and pairs leftKeyIcon with rightKeyIcon; a value with no case, such as
     * 9, leaves both images as they were.
     */
    
    public static void setSoftKeys(int keySet) {
        softKeyMode = keySet;
        switch (softKeyMode) {
            case 0:
                leftKeyIcon = okKeyIcon;
                rightKeyIcon = backKeyIcon;
                break;
            case 1:
                leftKeyIcon = okKeyIcon;
                rightKeyIcon = null;
                break;
            case 2:
                leftKeyIcon = null;
                rightKeyIcon = backKeyIcon;
                break;
            case 3:
                leftKeyIcon = okKeyIcon;
                rightKeyIcon = exitKeyIcon;
                break;
            case 4:
                leftKeyIcon = null;
                rightKeyIcon = exitKeyIcon;
                break;
            case 5:
                leftKeyIcon = okKeyIcon;
                rightKeyIcon = noKeyIcon;
                break;
            case 6:
                leftKeyIcon = null;
                rightKeyIcon = noKeyIcon;
                break;
            case 7:
                leftKeyIcon = okKeyIcon;
                rightKeyIcon = menuKeyIcon;
                break;
            case 8:
                leftKeyIcon = null;
                rightKeyIcon = menuKeyIcon;
                break;
            case 10:
                leftKeyIcon = null;
                rightKeyIcon = null;
                break;
        }
    }
    /**
     * Lays bottomBarPart1, bottomBarPart2, bottomBarPart3 and bottomBarPart4 edge to edge along the bottom edge from x 22,
     * advancing by each image's width; only bottomBarPart1 is null-checked.
     */
    
    public static void drawBottomIcons(Graphics g) {
        if (tutorialActive && blinkOn && (tutorialStep[0] == 120)) {
            return;
        }
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (bottomBarPart1 == null) {
            return;
        }
        int x = 22;
        g.drawImage(bottomBarPart1, x, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        x += bottomBarPart1.getWidth();
        g.drawImage(bottomBarPart2, x, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        x += bottomBarPart2.getWidth();
        g.drawImage(bottomBarPart3, x, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        x += bottomBarPart3.getWidth();
        g.drawImage(bottomBarPart4, x, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
    }
    /**
     * Paints the background once into a 208x208 offscreen image, which drawBackdrop then copies
     * until releaseCanvasBuffer drops it.
     */
    
    public static void createCanvasBuffer() {
        if (backdropBuffer == null) {
            backdropBuffer = Image.createImage(WIDTH, HEIGHT);
            paintThemeBackdrop(backdropBuffer.getGraphics());
        }
    }

    public static void releaseCanvasBuffer() {
        backdropBuffer = null;
    }
    /**
     * Loads only once. Each request row holds the frame index, 0, and the high and low byte of the
     * current palette entry, sign-extended by the byte cast. Exceptions are ignored; menuQuarterImages
     * is assigned only after loadImages returns, so a failed load leaves it null and the next call
     * retries.
     */
    
    public static void loadFrames() {
        try {
            if (menuQuarterImages == null) {
                mascotImage = Image.createImage("/l");
                short[] ids = {0, 1, 2, 3};
                short[][] requests = {
                    {0, 0, (short) (byte) ((frameStyles[paletteIndex] & 0xff00) >> 8), (short) (byte) (frameStyles[paletteIndex] & 0xff)},
                    {1, 0, (short) (byte) ((frameStyles[paletteIndex] & 0xff00) >> 8), (short) (byte) (frameStyles[paletteIndex] & 0xff)},
                    {2, 0, (short) (byte) ((frameStyles[paletteIndex] & 0xff00) >> 8), (short) (byte) (frameStyles[paletteIndex] & 0xff)},
                    {3, 0, (short) (byte) ((frameStyles[paletteIndex] & 0xff00) >> 8), (short) (byte) (frameStyles[paletteIndex] & 0xff)}
                };
                Image[] images = loadImages((byte) 95, new Image[ids.length], ids, requests, (byte) -1, null);
                menuQuarterImages = new Image[4];
                menuQuarterImages[0] = images[0];
                menuQuarterImages[1] = images[1];
                menuQuarterImages[2] = images[2];
                menuQuarterImages[3] = images[3];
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
        if (menuQuarterImages != null) {
            menuQuarterImages[0] = null;
            menuQuarterImages[1] = null;
            menuQuarterImages[2] = null;
            menuQuarterImages[3] = null;
        }
        menuQuarterImages = null;
    }
    /**
     * All four frames share one anchor point at x 104, 4 px plus frame 1's height above the bottom
     * edge. The anchors place frame 0 above-left, 1 above-right, 2 below-left and 3 below-right of
     * that point.
     */
    
    public static void drawFrames(Graphics g) {
        if (menuQuarterImages == null) {
            return;
        }
        if (menuQuarterImages[0] == null) {
            return;
        }
        g.drawImage(menuQuarterImages[0], 104, HEIGHT - Math.max(0, 4) - menuQuarterImages[1].getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(menuQuarterImages[1], 104, HEIGHT - Math.max(0, 4) - menuQuarterImages[1].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(menuQuarterImages[2], 104, HEIGHT - Math.max(0, 4) - menuQuarterImages[1].getHeight(), Graphics.TOP | Graphics.RIGHT);
        g.drawImage(menuQuarterImages[3], 104, HEIGHT - Math.max(0, 4) - menuQuarterImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Copies the cached buffer unless there is none, or currentState 7 is showing a page whose
     * menuTypes entry is 6; in those cases it repaints directly.
     */
    
    public static void drawBackdrop(Graphics g) {
        if (backdropBuffer != null) {
            if (currentState != 7
                    || menuTypes[currentPage] != 6) {
                g.drawImage(backdropBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                return;
            }
        }
        paintThemeBackdrop(g);
    }
    /**
     * Fills the whole canvas with palette row 6 one line at a time, then overlays fixed rectangles
     * in rows 11, 10, 7, 8 and 9, each taking its column from paletteIndex; lines outside 0..208
     * are clipped away.
     */
    
    public static void paintThemeBackdrop(Graphics g) {
        g.setColor(colorSchemes[6][paletteIndex]);
        g.setClip(0, 0, WIDTH, HEIGHT);
        for (int i = 0; i < HEIGHT; i++) {
            g.drawLine(0, i, WIDTH, i);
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
        drawBottomIcons(g);
    }

    /*
     * Runs a turn-based tile game on a 208x208 full-screen canvas, with all state held in static
     * fields. A deck of 30 tile types (cardCounts) feeds a six-slot hand in handTiles, and a
     * minutes:seconds countdown is kept and painted by updateTimer and paintTimer. resetGameState sets up
     * the deck and timer. startNextTurn clears the board marks, refills the hand and restarts the clock. On
     * each tick, checkPlayerTurn sends the current player to human input or computer search.
     * advanceGameFlow then steps the nextState machine until state 17 sets newTurnPending, which lets startNextTurn
     * run again.
     */
    
    
    
    
    
    
    /**
     * Slot i's entry in playerLevels decides whose turn it is: zero takes the human input path and
     * non-zero takes the findPlayableWords path. Nearly every method reads or writes the shared statics, so
     * call order matters more than arguments.
     */
    /**
     * Draws rightKeyIcon anchored bottom-right at (203,203) and okKeyIcon anchored bottom-left at
     * (5,203). The two early returns skip okKeyIcon when the canvas is not full screen, tutorialActive is
     * set and tutorialPhase, tutorialStep[0], blinkOn and the board fields match the listed cases.
     */
    
    public static void paintSoftKeys(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (rightKeyIcon != null)
            g.drawImage(rightKeyIcon, 203, 203, 40);
        if (!inGameMenu && tutorialActive && (tutorialPhase == 2 && (tutorialStep[0] == 117 || tutorialStep[0] == 130) || tutorialPhase == 15
                || tutorialPhase == 17 || tutorialPhase == 19 || tutorialPhase == 26 || tutorialPhase == 27 || tutorialPhase == 28
                || tutorialPhase == 29 || tutorialPhase == 30) && blinkOn && targetSlot == -1 && targetRow == -1 && tutorialTargetCol == -1
                && dialogText != 21)
            return;
        if (!inGameMenu && tutorialActive && tutorialPhase >= 15 && tutorialPhase <= 30 && (!tutorialActive
                || (tutorialPhase != 2 || tutorialStep[0] != 117 && tutorialStep[0] != 130) && tutorialPhase != 15 && tutorialPhase != 17
                && tutorialPhase != 19 && tutorialPhase != 26 && tutorialPhase != 27 && tutorialPhase != 28 && tutorialPhase != 29
                && tutorialPhase != 30 || targetSlot != -1))
            return;
        if (leftKeyIcon != null)
            g.drawImage(leftKeyIcon, 5, 203, 36);
    }
    /**
     * Rewinds the countdown to its configured start. timerElapsedMs is zeroed first so blinkMs copies
     * zero, and the warning sound is re-armed by clearing timeWarningDone.
     */
    
    public static void restoreDefaults() {
        countdownMinutes = turnMinutes;
        countdownSeconds = turnSeconds;
        timerElapsedMs = 0L;
        blinkMs = timerElapsedMs;
        timeOver = false;
        timeWarningDone = false;
    }
    /**
     * Has two modes. In waiting states (page 22, state 9 heading to 5/17/24/23, a non-zero player
     * flag, or dialogOpen), it only swaps waitIcon between the first two digit images every 500 ms and
     * sets hourglassShown so paintTimer shows that icon. Otherwise it runs the countdown.
     */
    
    public static void updateTimer(long dt) {
        if (currentPage == 22 || currentState == STATE_INGAME && (nextState == 5 || nextState == 17 || nextState == 24 || nextState == 23) || playerLevels[currentPlayer] != 0 || dialogOpen) {
            timerElapsedMs += dt;
            if (timerElapsedMs > 500L) {
                waitIcon = (waitIcon == hourglassImages[0]) ? hourglassImages[1] : hourglassImages[0];
                timerElapsedMs = 0L;
            }
            hourglassShown = true;
            return;
        }
        hourglassShown = false;
        if (timeOver)
            return;
        timerElapsedMs += dt;
        // minutes in countdownMinutes, seconds in countdownSeconds; elapsed milliseconds are turned into seconds by >> 10
        if (timerElapsedMs >= 1024L) {
            // In the last minute, with 4 or fewer seconds shown, a8.mid is started once;
            // timeWarningDone stops it repeating on later ticks until restoreDefaults clears it.
            if (countdownSeconds <= 4 && countdownMinutes == 0 && !timeWarningDone) {
                playSound("a8.mid");
                timeWarningDone = true;
            }
            timerElapsedMs >>= 10;
            // If the whole seconds fit in countdownSeconds they are subtracted: 2100 ms gives 2, so 1:03
            // becomes 1:01. The leftover 52 ms is dropped when timerElapsedMs is reset below.
            if (timerElapsedMs <= countdownSeconds) {
                countdownSeconds = (byte) (countdownSeconds - ((timerElapsedMs == 0L) ? 1L : timerElapsedMs));
                if (countdownSeconds < 0)
                    countdownSeconds = 0;
                repaintCanvas();
            } else if (countdownMinutes > 0) {
                countdownSeconds = (byte) (60L - (timerElapsedMs - countdownSeconds));
                countdownMinutes--;
                repaintCanvas();
            } else {
                // With no minutes left and more seconds elapsed than shown, the clock stops at
                // timeOver. advanceGameFlow checks that flag to end the turn.
                timeOver = true;
                timerHidden = false;
                timeWarningDone = false;
                return;
            }
            timerElapsedMs = 0L;
        }
        blinkMs += dt;
        // At exactly 0:45 and 0:30, and at 0:15 or less, timerHidden flips every 500 ms; at any other
        // time it is forced off so the digits stay visible.
        if (countdownMinutes == 0 && countdownSeconds == 45 || countdownMinutes == 0 && countdownSeconds == 30 || countdownMinutes <= 0 && countdownSeconds <= 15) {
            if (blinkMs >= 500L) {
                blinkMs = 0L;
                timerHidden = !timerHidden;
            }
        } else {
            timerHidden = false;
        }
    }
    /**
     * In waiting states the flashing icon is centred on screen for page 22, or centred on the
     * digit row otherwise. In normal play, four glyphs are drawn 8 px apart at y 193, using index
     * 32 plus the value, with glyph 31 between minutes and seconds. For example, 2:07 draws 34,
     * 31, 32, 39.
     */
    
    public static void paintTimer(Graphics g) {
        if (hourglassShown) {
            g.setClip(0, 0, WIDTH, HEIGHT);
            if (currentPage == 22) {
                g.drawImage(waitIcon, 104 - waitIcon.getWidth() / 2, 104 - waitIcon.getHeight() / 2, 20);
            } else {
                g.drawImage(waitIcon, 104 - waitIcon.getWidth() / 2, HEIGHT - hourglassImages[0].getHeight() / 2 - waitIcon.getHeight() / 2, 20);
            }
            return;
        }
        // timerHidden hides the digits, so toggling it in updateTimer makes the clock flash.
        if (timerHidden)
            return;
        drawStripGlyph(g, 32 + countdownMinutes, 88, 193);
        drawStripGlyph(g, 31, 96, 193);
        drawStripGlyph(g, 32 + countdownSeconds / 10, 104, 193);
        drawStripGlyph(g, 32 + countdownSeconds % 10, 112, 193);
    }
    /**
     * Replaces the count array with a new 30-entry one, fills it with the starting counts and
     * clears the special-in-hand counter.
     */
    
    public static void resetDeck() {
        clearDeck();
        cardCounts = new byte[30];
        initDeck();
        vowelsInHand = 0;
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
    
    public static void resetHandAndDeck() {
        for (int i = 0; i < handTiles[0].length; i++) {
            byte b;
            if ((b = (byte) (handTiles[0][i] & 0xFF)) != -1)
                cardCounts[b]++;
        }
        resetTileInfo();
        initDeck();
        countDeck();
        vowelsInHand = 0;
    }
    /**
     * Tops up empty hand slots. It aims for at least one special tile and at least one other tile
     * while the deck has them, then fills the remaining gaps with any tile canHoldTile accepts.
     */
    
    public static void fillHand() {
        vowelsInHand = 0;
        int emptySlots = 0;
        countDeck();
        // emptySlots ends as the number of empty slots, and vowelsInHand as the number of special tiles held.
        for (int i = 5; i >= 0; i--) {
            if ((byte) (handTiles[0][i] & 0xFF) == -1) {
                emptySlots++;
                continue;
            }
            if (isSpecialTile((byte) (handTiles[0][i] & 0xFF)))
                vowelsInHand++;
        }
        if (emptySlots == 0)
            return;
        // Runs while no special tile is held and special tiles remain; a pick that canHoldTile
        // rejects is returned to the deck by raising its count.
        while (vowelsInHand < 1 && vowelsInDeck > 0) {
            int j;
            if (canHoldTile(j = drawTileOfKind(true))) {
                dealCard(j, true);
                emptySlots--;
                continue;
            }
            cardCounts[j]++;
        }
        // 6 - vowelsInHand - emptySlots is the number of non-special tiles held, so this runs until at least
        // one is held or none remain in the deck.
        while (6 - vowelsInHand - emptySlots < 1 && consonantsInDeck > 0) {
            int j;
            if (canHoldTile(j = drawTileOfKind(false))) {
                dealCard(j, false);
                emptySlots--;
                continue;
            }
            cardCounts[j]++;
        }
        for (int j = 5; j >= 0; j--) {
            if ((byte) (handTiles[0][j] & 0xFF) == -1) {
                int b;
                // drawRandomTile has already taken one from the count, so a rejected type is put
                // back before drawing again. An empty deck (-1) leaves the other slots empty.
                while ((b = drawRandomTile()) != -1 && !canHoldTile(b))
                    cardCounts[b]++;
                if (b == -1)
                    break;
                // Keeps the high byte's flags and field and replaces only the low byte with the
                // drawn type.
                handTiles[0][j] = (short) (handTiles[0][j] & 0xFF00 | b & 0xFF);
                if (isSpecialTile(b)) {
                    vowelsInHand++;
                    vowelsInDeck--;
                } else {
                    consonantsInDeck--;
                }
            }
        }
        // Refreshes row 1 so it mirrors the final hand; empty slots are stored as -1 through the
        // byte cast.
        for (int i = 5; i >= 0; i--)
            handTiles[1][i] = (short) (byte) (handTiles[0][i] & 0xFF);
    }
    /**
     * Splits the remaining tiles into special (vowelsInDeck) and other (consonantsInDeck) totals, which
     * fillHand and canHoldTile read.
     */
    
    public static void countDeck() {
        vowelsInDeck = 0;
        consonantsInDeck = 0;
        for (int i = 0; i < cardCounts.length; i++) {
            if (isSpecialTile(i)) {
                vowelsInDeck += cardCounts[i];
                continue;
            }
            consonantsInDeck += cardCounts[i];
        }
    }
    /**
     * Starting counts cover types 0–25 and total 98 tiles: 42 special (9+12+9+8+4) and 56 others,
     * so countDeck leaves vowelsInDeck 42 and consonantsInDeck 56.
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
        vowelsInHand = 0;
        countDeck();
    }
    /**
     * Counts copies of type in every hand slot but the last. A type already held three or more
     * times is refused unless its remaining count, with the drawn tile, is at least consonantsInDeck +
     * vowelsInDeck. For example, with three held, 9 of that type left and 40 tiles in total, it is
     * refused.
     */
    
    public static boolean canHoldTile(int type) {
        int copies = 0;
        for (int i = 0; i < handTiles[0].length - 1; i++) {
            if ((byte) (handTiles[0][i] & 0xFF) == type)
                copies++;
        }
        if (copies >= 3 && cardCounts[type] + 1 < consonantsInDeck + vowelsInDeck)
            return false;
        return true;
    }
    /**
     * Always re-initialises the game, cursor, key map and round, and clears the per-turn markers.
     * While savedRoundLoaded is set, it returns before resetting the timer, player state, unit arrays
     * and deck.
     */
    
    public static void resetGameState() {
        initGame();
        resetCursor();
        setKeyMap(actionKeyMasks);
        startRound();
        picturesShown = 0;
        pictureQueue = -1;
        pictureQueueSlot = 0;
        bonusPicture = -1;
        startMessageShown = false;
        nextState = -1;
        if (savedRoundLoaded)
            return;
        restoreDefaults();
        cornerCaptured = false;
        newTurnPending = true;
        passesInRow = 0;
        turnCount = 0;
        currentPlayer = 0;
        initUnitArrays();
        resetDeck();
        // In a one-computer game, bit 13 of settingsFlags is cleared at start; advanceGameFlow case 5
        // clears the same bit when a game ends.
        if (isSinglePlayer() && (settingsFlags & 0x2000) >> 13 == 1)
            settingsFlags = (short) (settingsFlags & 0xFFFFDFFF);
    }
    /**
     * Cases fall through on purpose: 1 sets quitAfterGame and then runs case 3, and 6 saves data
     * (when not in tutorial mode) and then runs case 7. Case 7 goes to case 2 when quitAfterGame is set, and to
     * case 4 otherwise.
     */
    
    public static void switchScreen(int mode) {
        switch (mode) {
            case 1:
                quitAfterGame = true;
            case 3:
                if (isSinglePlayer() && !tutorialActive) {
                    if (playerLevels[currentPlayer] == 0 && nextState == 0)
                        takeBackTiles();
                    // Drives the state machine to state 17 in one call, using 500 ms updateState
                    // steps. finishingRound lets advanceGameFlow skip its overlay guards during this,
                    // and states 14 and 15 are cut short to 17 so no end-of-game event is shown.
                    if (nextState != 0) {
                        finishingRound = true;
                        while (nextState != 17) {
                            updateState(500L);
                            if (nextState == 15 || nextState == 14) {
                                nextState = 17;
                                continue;
                            }
                            advanceGameFlow();
                        }
                        finishingRound = false;
                    }
                    if (isTargetScoreReached()) {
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
                inGameMenu = false;
                alertShown = false;
                resetFrameTime();
                resetKeyState();
                // Sub-screen 7 is used when the active slot's flag is zero and 8 otherwise,
                // matching the choice made in startNextTurn.
                setSoftKeys((playerLevels[currentPlayer] == 0) ? 7 : 8);
                setKeyMap(actionKeyMasks);
                if (tutorialActive)
                    setLines(tutorialStep, 166, 3 * rowHeight + scrollArrows[0]
                            .getHeight() + scrollArrows[0]
                            .getHeight(), 0);
                return;
            case 4:
                requestedStage = -1;
                inGameMenu = false;
                alertShown = false;
                // State 13 makes advanceGameFlow save data, rebuild navigation and move
                // currentState to 7.
                nextState = 13;
                delayMs = 0L;
                return;
            case 6:
                if (!tutorialActive) {
                    saveGameData(4);
                    saveGameData(1);
                }
            case 7:
                if (tutorialActive)
                    tutorialFlags |= 0x8;
                if (tutorialActive && !tutorialFromMenu)
                    requestedStage = -1;
                if (quitAfterGame) {
                    switchScreen(2);
                    return;
                }
                switchScreen(4);
                return;
            case 5:
                clearNavigation();
                inGameMenu = false;
                alertShown = false;
                if (isSinglePlayer())
                    playerCount = 1;
                dialogText = -1;
                endPictureGlide();
                clearAnimation();
                resetGameState();
                setSoftKeys(7);
                return;
            case 2:
                clearNavigation();
                inGameMenu = false;
                alertShown = false;
                currentState = 12;
                return;
            default:
                break;
        }
    }
    /**
     * Runs once per tick after startNextTurn. It does nothing while a delay is pending, an overlay
     * or animation is up, or the state machine is not idle at 0.
     */
    
    public static final void checkPlayerTurn() {
        processMenuEvents();
        if (delayMs > 0L)
            return;
        if (inGameMenu || sliding || alertShown)
            return;
        if (nextState != 0)
            return;
        if (playerLevels[currentPlayer] == 0) {
            handleTurnKeys();
            return;
        }
        // findPlayableWords is retried each tick until it returns true; moveSubmitted then latches so the
        // search is not repeated, and advanceGameFlow state 0 picks it up.
        if (!moveSubmitted &&
                findPlayableWords())
            moveSubmitted = true;
    }
    /**
     * Runs only after state 17 has set newTurnPending. Before startMessageShown is set, outside tutorial mode, it shows
     * event 27 for 3000 ms and keeps the round open.
     */
    
    public static final void startNextTurn() {
        if (!newTurnPending)
            return;
        if (nextState == 33)
            return;
        if (!startMessageShown && !tutorialActive) {
            startEvent(27, (short) 1, 3000L, true);
            return;
        }
        boardCursorRow = 3;
        boardCursorCol = 3;
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
                board[i][j] = (short) (board[i][j] & 0xFFFFFFDF);
                board[i][j] = (short) (board[i][j] & 0xFFFFBFFF);
                board[i][j] = (short) (board[i][j] & 0xFFFFFBFF);
                // The mask reads 0xFFFFC7FF, clearing bits 11–13.
                board[i][j] = (short) (board[i][j] & 0xFFFFC7FF + 0);
            }
        }
        // Precedence makes this (passesInRow % playerCount) * 1. With playerCount 2, a count of 2 redeals
        // unless the hand is kept or was just read back from record 3 (its redeal was saved with
        // it), and a count of 4 (playerCount * 2) always redeals and resets to 0.
        if (!savedRoundLoaded && !isHandKept() && passesInRow != 0 && passesInRow % playerCount * 1 == 0)
            resetHandAndDeck();
        if (passesInRow == playerCount * 2) {
            resetHandAndDeck();
            passesInRow = 0;
        }
        for (int j = 0; j < 6; j++) {
            // An empty hand slot whose bits 10–12 field is not 4 sends the flow to state 24 and
            // stops the round from restarting.
            if ((byte) (handTiles[0][j] & 0xFF) == -1 && (handTiles[0][j] & 0x1C00) >> 10 != 4) {
                nextState = 24;
                delayedState = 24;
                newTurnPending = false;
                return;
            }
        }
        // Clears bits 8 and 9 and the bits 10–12 field on each slot and resyncs row 1, before the
        // hand is refilled.
        for (int k = 0; k < 6; k++) {
            handTiles[0][k] = (short) (handTiles[0][k] & 0xFFFFFDFF);
            handTiles[0][k] = (short) (handTiles[0][k] & 0xFFFFFEFF);
            handTiles[0][k] = (short) (handTiles[0][k] & 0xFFFFE3FF + 0);
            handTiles[1][k] = (short) (byte) (handTiles[0][k] & 0xFF);
        }
        resetSearchState();
        if (isSinglePlayer() && playerLevels[currentPlayer] == 0)
            turnCount++;
        if (playerLevels[currentPlayer] != 0) {
            setDifficulty(playerLevels[currentPlayer]);
            resetSolutionSearch();
        }
        pictureQueue = -1;
        pictureQueueSlot = 0;
        bonusPicture = -1;
        bonusMode = false;
        // Exactly one refill path runs. redealHand is used at a multiple of playerCount when not
        // savedRoundLoaded, fillTutorialHand in tutorial mode, and fillHand otherwise.
        if (!savedRoundLoaded && passesInRow != 0 && passesInRow % playerCount * 1 == 0) {
            redealHand();
        } else if (tutorialActive) {
            fillTutorialHand();
        } else {
            fillHand();
        }
        if (savedRoundLoaded)
            savedRoundLoaded = false;
        restoreDefaults();
        newTurnPending = false;
        nextState = 0;
        delayedState = 0;
        holdState = 0;
        delayMs = 0L;
        tileEffectMode = 0;
        // Marks the turn start; advanceGameFlow measures the computer's thinking delay from this.
        turnStartTime = clock;
        if (playerLevels[currentPlayer] != 0) {
            // Gives a roll from 0 to 100, so a passChance of 30 lets moveSubmitted be set on 31 of 101
            // rolls. The computer then plays with no bestWord.
            if (passChance >= 0 + (random.nextInt() & Integer.MAX_VALUE) % 101) {
                bestWord = null;
                moveSubmitted = true;
            }
            if (currentPage != 27)
                setSoftKeys(8);
        } else if (tutorialActive) {
            if (tutorialStep[0] == 117 || tutorialStep[0] == 133 || tutorialStep[0] == 143)
                setSoftKeys(3);
        } else if (currentPage != 27) {
            setSoftKeys(7);
        }
        repaintCanvas();
    }
    /**
     * Moves the turn one step through nextState. Most states play a sound and call advancePhase,
     * or start a timed event. Each call handles one state, and a pending delay or a visible
     * overlay holds it back unless finishingRound is set.
     */
    
    public static final void advanceGameFlow() {
        if (delayMs > 0L)
            return;
        if (!finishingRound && ((inGameMenu &&
                currentState != 11) || sliding || alertShown))
            return;
        // When time runs out and no input is pending, the human path calls submitMove, the
        // computer path sets moveSubmitted, and the state returns to 0.
        if (timeOver)
            if (!moveSubmitted) {
                if (playerLevels[currentPlayer] == 0) {
                    submitMove();
                } else {
                    moveSubmitted = true;
                }
                nextState = 0;
            }
        switch (nextState) {
            case 0:
                if (moveSubmitted) {
                    if (playerLevels[currentPlayer] != 0 && clock - turnStartTime < 2700L) {
                        // Makes a computer move land between 2700 and 4600 ms after turnStartTime.
                        // With 1000 ms already gone and a roll of 500, the delay is 2700 + 500 -
                        // 1000 = 2200 ms.
                        long t = 2700 + (random.nextInt() & Integer.MAX_VALUE) % 1901 - (clock - turnStartTime);
                        setTimerDelay((int) t, 1);
                    } else {
                        nextState = 1;
                    }
                    timeWarningDone = true;
                }
                return;
            case 1:
                endPictureGlide();
                if (playerLevels[currentPlayer] != 0)
                    placeBestWord();
                // A human move succeeds when validateMove returns true, and a computer move when
                // placeBestWord left a bestWord.
                if ((playerLevels[currentPlayer] == 0 && validateMove()) || (playerLevels[currentPlayer] != 0 && bestWord != null)) {
                    nextState = 7;
                } else {
                    // lastError 3 marks a computer with no word and 4 a human with no rows; for
                    // these, advancePhase is skipped so state 6 handles them directly.
                    if (playerLevels[currentPlayer] != 0 && bestWord == null)
                        lastError = 3;
                    if (playerLevels[currentPlayer] == 0 && selectedCellCount == 0)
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
                if (isSinglePlayer() && playerLevels[currentPlayer] == 0)
                    addBonusScore();
                passesInRow = 0;
                return;
            case 8:
                cornerCaptured = false;
                if (pendingUnits[currentPlayer] == 0 && !tutorialActive) {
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
                if (pendingUnits[currentPlayer] > 0 && !tutorialActive)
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
                        if (isSinglePlayer() && playerLevels[currentPlayer] == 0 && (settingsFlags & 0x1) == 1)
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
                takeBackTiles();
                // A human without bit 0 of settingsFlags, with time left and rows counted, gets another
                // try: state 0, or 17 when driven from switchScreen.
                if ((settingsFlags & 0x1) != 1 && playerLevels[currentPlayer] == 0 && !timeOver && selectedCellCount > 0) {
                    moveSubmitted = false;
                    nextState = finishingRound ? 17 : 0;
                    timeWarningDone = false;
                    return;
                }
                // Otherwise the turn counts. Reaching playerCount * 2 goes to state 3; anything else
                // goes to state 5 to check for the end of the game.
                passesInRow++;
                if (passesInRow == playerCount * 2) {
                    nextState = 3;
                    return;
                }
                nextState = 5;
                break;
            case 5:
                // When isTargetScoreReached reports true, the game ends with state 14 if the active flag
                // is zero and 15 otherwise. If not, advanceActivePlayer hands over and state 17 waits for
                // startNextTurn.
                if (isTargetScoreReached()) {
                    settingsFlags = (short) (settingsFlags & 0xFFFFDFFF);
                    if (isSinglePlayer())
                        computeFinalScore();
                    nextState = (playerLevels[currentPlayer] == 0) ? 14 : 15;
                    break;
                }
                advanceActivePlayer();
                nextState = 17;
                if (allSlotsHuman() && !tutorialActive) {
                    startEvent(17, (short) 1, -1L, false);
                    break;
                }
                return;
            case 13:
                saveGameData(2);
                clearNavigation();
                initNavigation();
                seekIndex(16);
                quitAfterGame = false;
                currentState = 7;
                break;
            case 14: {
                blinkTimer = 0L;
                blinkOn = false;
                int eventId = isSinglePlayer() ? 22 : 24;
                startSpriteAnimation(0);
                startEvent(eventId, (short) 1, -1L, false);
                break;
            }
            case 15:
                blinkTimer = 0L;
                blinkOn = false;
                startSpriteAnimation(1);
                startEvent(23, (short) 1, -1L, false);
                break;
            case 18:
                blinkOn = false;
                clearAnimation();
                if (!isSinglePlayer() && currentState == STATE_INGAME) {
                    nextState = 13;
                    return;
                }
                startEvent(25, (short) 1, -1L, false);
                break;
            case 19:
                return;
            case 24:
                if (!tutorialActive || tutorialStep == null || tutorialStep[0] != 117 && tutorialStep[0] != 133 && tutorialStep[0] != 143)
                    playSound("a4.mid");
                advancePhase();
                return;
            case 17:
                // Re-enables startNextTurn, which rejects calls until newTurnPending is set here.
                newTurnPending = true;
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
     * Returns true only when each of the first playerCount entries of playerLevels is zero, including when
     * playerCount is 0.
     */
    
    public static final boolean allSlotsHuman() {
        for (int i = 0; i < playerCount; i++) {
            if (playerLevels[i] != 0)
                return false;
        }
        return true;
    }
    /**
     * Returns true when exactly one of the first playerCount players has a non-zero flag; for example,
     * flags 0 and 3 with playerCount 2 give true.
     */
    
    public static final boolean isSinglePlayer() {
        int count = 0;
        for (int i = 0; i < playerCount; i++) {
            if (playerLevels[i] != 0)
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
	 * A zero delay switches nextState at once; otherwise tickTimer switches it to targetState when the
	 * delay runs out.
	 */
	
    public static void setTimerDelay(int delay, int targetState) {
		delayMs = (long)delay;
		delayedState = targetState;
		if (delayMs == 0)
			nextState = delayedState;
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
				nextState = delayedState;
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
				inGameMenu = true;
				initNavigation();
				seekIndex(20);
				// Cancels any pending timer so an old target state cannot fire after the overlay
				// opens.
				delayMs = 0;
			}
			return;
		}
		if (!finishingRound && (inGameMenu || alertShown)) {
			updateFrame(delta);
			return;
		}
		if (finishingRound && dialogOpen)
			updateDialog(delta);

		if (!isTargetScoreReached() && !tutorialActive)
			updateTimer(delta);

		tickTimer(delta);
		updateSpriteAnimation(delta);
		// While an item is ready, the blink flag flips every 400 ms of accumulated time.
		if (isTargetScoreReached() && dialogText != 25) {
			blinkTimer += delta;
			if (blinkTimer > 400) {
				blinkTimer = 0;
				blinkOn = !blinkOn;
			}
		}
		switch (nextState) {
		case STATE_INGAME_CAPTURE_ANIM:
		case STATE_INGAME_CLEAR_ANIM:
			cellAnimMs += delta;
			for (int i = 0; i < board.length; i++)
				for (int j = 0; j < board[i].length; j++) {
					growTile(i, j);
					updateTile(i, j);
				}
			// Subtracts 60 once per frame to keep the tick counter near one 60 ms cycle.
			if (cellAnimMs > 60)
				cellAnimMs -= 60;
			// Runs only after every cell has finished and the timer is idle. The setTimerDelay
			// call at the end makes delayMs nonzero, so this block does not run again before the
			// state changes.
			if ((!hasUnfinishedCells()) && (delayMs == 0)) {
				resetAudio();
				// A pending intro frame restarts the intro chain from its first 5-bit slot before
				// the level-clear state.
				if (bonusPicture != -1) {
					repaintCanvas();
					pictureQueueSlot = 0;
					loadNextPicture();
					nextState = STATE_INGAME_PICTURE_GLIDE;
					break;
				}
				if (cornerCaptured) {
					nextState = STATE_INGAME_CORNER_CAPTURED;
					break;
				}
				if (nextState == STATE_INGAME_CLEAR_ANIM) {
					clearUnitLevels();
					resetBoardAndDeck();
				}
				setTimerDelay(1000, STATE_INGAME_CHECK_END);
			}
			break;
		case STATE_INGAME_ANIM:
			advanceAnimation(delta);
			if (!animating) {
				nextState = STATE_INGAME;
			}
			break;
		case STATE_INGAME_REJECT_DROP:
			cellAnimMs += delta;
			// Multiplication binds tighter than the shift, so the step is (208 * cellAnimMs) >>
			// 11. cellAnimMs keeps growing here, so the banner speeds up; at cellAnimMs = 100 the
			// step is 10 pixels.
			rejectedTileDrop += WIDTH * cellAnimMs >> 11;
			if (rejectedTileDrop > WIDTH) {
				nextState = STATE_INGAME_MOVE_ERROR;
			}
			break;
		case STATE_INGAME_EMPTY_HAND_ANIM:
			cellAnimMs += delta;
			// Only column 0 of the first six rows animates here, so the board needs at least six
			// rows.
			for (int slot = 0; slot < 6; slot++)
				growTile(slot, 0);
			if (cellAnimMs > 60)
				cellAnimMs -= 60;
			if ((!hasUnfinishedCells()) && (delayMs == 0)) {
				if (tutorialActive) {
					nextState = STATE_INGAME_AWAIT_MOVE;
					newTurnPending = true;
				} else {
					nextState = STATE_INGAME_TURN_OVER;
				}
			}
			break;
		case STATE_INGAME_PICTURE_GLIDE:
			updatePictureGlide(delta);
			if (bonusPicture == -1) {
				nextState = STATE_INGAME_CAPTURE_ANIM;
			}
			break;
		}
	}
	/**
	 * Finalizes only cells whose phase field (bits 11-13) has reached 4 or more.
	 */
	
    public static final void updateTile(int i, int j) {
		if ((((board[i][j]) & (7 << 11)) >> (11)) >= 4) {
			if ((nextState == STATE_INGAME_CAPTURE_ANIM)
					&& (((board[i][j]) & (31)) != (31))) {
				processTile(i, j);
				// The mask 0xff3f clears bits 6 and 7 so the active index becomes the cell's
				// owner.
				board[i][j] = (short)(((board[i][j]) & (0xff3f)) + (currentPlayer << 6));
			}
			// 255 sets the low eight bits; clearing bit 5 below leaves 223, whose low five bits
			// are still 31.
			if (nextState == STATE_INGAME_CLEAR_ANIM)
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
	 * Always false outside the in-game state, and false when playerCount is 0; otherwise true once any
	 * of the first playerCount counters reaches pointsToWin.
	 */
	
    public static boolean isTargetScoreReached() {
		for (int i = 0; i < playerCount; i++) {
			if (currentState == STATE_INGAME) {
				if (playerScores[i] >= pointsToWin)
					return true;
			}
		}
		return false;
	}
	/**
	 * Counts cells from the cursor, down the column when moveDirection is 0 and along the row otherwise,
	 * and stops at the first cell whose low five bits are 31 or at index 7. Starting at row 4 with
	 * row 6 marked, wordLength becomes 2. The board must be at least 7 by 7.
	 */
	
    public static boolean validateMove()
	{
		if (tryPlaceWord())
		{
			int i = 0;

			if (moveDirection == 0)
			{

				for (int row = moveStartRow; row < 7; row++)
				{
					if (((((board[(row)][(moveStartCol)]) & (31)) == (31)) ? 1 : 0) != 1)
					{
						i++;
						continue;
					}
					break;
				}
			}
			else
			{

				for (int col = moveStartCol; col < 7; col++)
				{
					if (((((board[(moveStartRow)][(col)]) & (31)) == (31)) ? 1 : 0) != 1)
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
		else if ((((board[i][j]) & (3 << (6))) >> (6)) != currentPlayer)
			captureTile(i, j);
	}

    public static void countTileHit(int i, int j) {
		playerScores[currentPlayer]++;
		if (isInnerBonusCell((byte) i, (byte) j))
			pendingUnits[currentPlayer]++;
		if (isOuterBonusCell((byte) i, (byte) j))
			cornerCaptured = true;
	}
	/**
	 * Moves one point from the previous owner to the active index, and clamps the loser at zero.
	 */
	
    public static void captureTile(int i, int j) {
		int tileVal = (((board[i][j]) & (3 << (6))) >> (6));
		playerScores[currentPlayer]++;
		playerScores[tileVal]--;
		if (playerScores[tileVal] < 0)
			playerScores[tileVal] = 0;
	}
	/**
	 * Cycles through 0 to playerCount - 1; with playerCount 3, index 2 wraps to 0.
	 */
	
    public static void advanceActivePlayer() {
		if (currentPlayer < playerCount - 1)
			currentPlayer++;
		else
			currentPlayer = 0;
	}
	/**
	 * bonusMode is held true only while searchWordTree runs and is cleared on every return path.
	 * decodeResult is preset to 3, and only a result of 1 continues.
	 */
	
    public static int lookUpBonusWord(byte[] data, int dataLength) {
		bonusMode = true;
		decodeResult = 3;
		decodeStack[0] = -1;
		searchWordTree(data, dataLength);
		if (decodeResult != 1) {
			bonusMode = false;
			return -1;
		}
		// Each 3-byte record keeps a 17-bit child index in bit 0 of its first byte and the next
		// two bytes; bytes 0x01, 0x02, 0x03 give (1 << 16) + (2 << 8) + 3 = 66051.
		int node = (((bonusCompressedData[decodeStack[decodeIndex] * 3]) & (1)) << (16))
				+ (toUnsigned(bonusCompressedData[decodeStack[decodeIndex] * 3 + 1]) << (8))
				+ (toUnsigned(bonusCompressedData[decodeStack[decodeIndex] * 3 + 2]));
		if (node != 0) {
			int check;
			// The decrement cancels the loop's first increment, so the scan starts at the child
			// record itself.
			node--;
			do {
				node++;
				check = ((((bonusCompressedData[node * 3]) & (1)) << (16))
						+ (toUnsigned(bonusCompressedData[node * 3 + 1]) << (8))
						+ (toUnsigned(bonusCompressedData[node * 3 + 2])));
				if (check == 0) {
					// Bits 1-5 index the first letter table; the result is that letter's offset
					// from 'a'.
					int value = (((bonusCompressedData[node * 3]) & (31 << (1))) >> (1));
					int letter = decodeTables[0][value] - 'a';
					bonusMode = false;
					return letter;
				}
			} while ((((((bonusCompressedData[node * 3]) & (1 << (6))) >> (6))) != 1));
		}
		bonusMode = false;
		return -1;
	}
	/**
	 * movementPaths holds six ints per frame: start x, start y, end x, end y, a duration d and a
	 * hold h, and the whole move lasts 3d/2.
	 */
	
    public static void updatePictureGlide(long deltaTime)
	{
		int x, glideSpan, y;

		if (bonusPicture < 0)
			return;

		// The -1 sentinel from loadNextPicture makes the first frame after loading start the clock
		// at 0 instead of adding that frame's delta.
		if (glideTime == -1)
		{
			glideTime = 0;
			return;
		}
		glideTime += deltaTime;
		if (glideTime > 3 * movementPaths[bonusPicture * 6 + 4] / 2)
		{
			clearAnimation();

			// pictureQueueSlot was already advanced by loadNextPicture, so this looks at the next queued
			// slot; 20 or more, including the all-ones value of -1, ends the chain.
			if ((((pictureQueue) & (31 << (pictureQueueSlot * 5))) >> (pictureQueueSlot * 5)) >= 20)
			{

				pictureQueue = -1;
				pictureQueueSlot = 0;
				bonusPicture = -1;
				return;
			}
			loadNextPicture();
			return;
		}
		if (animPhase == 2) {
			animImage = null;
		}

		// With d = 1000 and h = 100, glideSpan = 1300: the sprite moves halfway from 0 to 650 ms, holds at
		// the midpoint until 850 ms, then finishes by 1500 ms, where (1500 - 200) / 1300 gives the
		// end point.
		glideSpan = (3 * movementPaths[bonusPicture * 6 + 4] / 2) - (2 * movementPaths[bonusPicture * 6 + 5]);
		if (glideTime < glideSpan / 2) {
			x = (movementPaths[bonusPicture * 6] + (movementPaths[bonusPicture * 6 + 2] - movementPaths[bonusPicture * 6])
					* (int) (glideTime) / glideSpan);
			y = (movementPaths[bonusPicture * 6 + 1] + (movementPaths[bonusPicture * 6 + 3] - movementPaths[bonusPicture * 6 + 1])
					* (int) (glideTime) / glideSpan);

			glideX = x;
			glideY = y;

			return;
		}
		glideSpan = (3 * movementPaths[bonusPicture * 6 + 4] / 2) - (2 * movementPaths[bonusPicture * 6 + 5]);
		if (glideTime > 3 * movementPaths[bonusPicture * 6 + 4] / 2 - (glideSpan / 2)) {
			x = (movementPaths[bonusPicture * 6] + (movementPaths[bonusPicture * 6 + 2] - movementPaths[bonusPicture * 6])
					* ((int) glideTime - (2 * movementPaths[bonusPicture * 6 + 5])) / glideSpan);
			y = (movementPaths[bonusPicture * 6 + 1] + (movementPaths[bonusPicture * 6 + 3] - movementPaths[bonusPicture * 6 + 1])
					* ((int) glideTime - (2 * movementPaths[bonusPicture * 6 + 5])) / glideSpan);

			glideX = x;
			glideY = y;

			return;
		}
	}
	/**
	 * pictureQueue is a queue of 5-bit frame indices consumed from pictureQueueSlot upward; frames
	 * already set in picturesShown are skipped, and any value of 20 or more empties the queue.
	 */
	
    public static void loadNextPicture()
	{
		do
		{
			bonusPicture = (((pictureQueue) & (31 << (pictureQueueSlot * 5))) >> (pictureQueueSlot * 5));

			pictureQueueSlot++;
			if (bonusPicture >= 20)
			{

				pictureQueue = -1;
				pictureQueueSlot = 0;
				bonusPicture = -1;
				endPictureGlide();
				return;
			}

		} while ((picturesShown & (1 << bonusPicture)) == (1 << bonusPicture));

		setSoftKeys(8);
		playSound("01.mid");
		int fileID;
		int animID;
		// Frames 0-9 and 10-19 load from two sprite files; only the low byte of animID is passed
		// on, so frame 12 yields 0x6002 and then 2.
		if (bonusPicture < 10) {
			animID = 0x6100 + bonusPicture;
			fileID = 'a';
		} else {
			animID = 0x6000 + (bonusPicture - 10);
			fileID = 'a' - 1;
		}

		short[] ids = { 0 };
		short[][] requests = { { (short)(animID & 0x00FF), 0, -1, -1 } };
		Image[] animImages = loadSpriteImages((byte) fileID, new Image[ids.length],
				ids, requests, (byte) -1, null);
		introSprite = null;
		introSprite = animImages[0];

		// the intro text box is shown only the first time a level is reached
		dialogText = -1;
		// seenPictures remembers every frame ever shown, so the text box (dialogText 26) appears only
		// on the first visit.
		if ((((seenPictures) & (1 << bonusPicture)) != (1 << bonusPicture))) {
			dialogText = 26;
			startSpriteAnimation(3);
		}

		glideX = movementPaths[bonusPicture * 6];
		glideY = movementPaths[bonusPicture * 6 + 1];

		seenPictures |= (1 << bonusPicture);
		picturesShown |= (1 << bonusPicture);

		// Marks the new frame so updatePictureGlide skips one delta before timing starts.
		glideTime = -1;
	}

    public static final void releasePictures() {
		introSprite = null;
		if (galleryImages != null) {
			// Assumes galleryImages has at least 20 slots.
			for (int idx = 0; idx < 20; idx++)
				galleryImages[idx] = null;
			galleryImages = null;
		}
		System.gc();
	}
	/**
	 * Draws nothing until the move clock has really started.
	 */
	
    public static void paintBonusPicture(Graphics g)
	{
		int boxLines;
		if (glideTime <= 0)
			return;
		if (bonusPicture < 0)
			return;

		if (dialogText == 26)
		{
			// The box is at least 173 pixels wide, and is centered and raised by a quarter of the
			// text height.
			int boxW = Math.max(173, frameWidth + 2 + 2);
			int boxH = animFrameHeight + 2 * rowHeight + 2 + 5;

			boxLines = countLines(dialogText, boxW - 2 - 2);
			drawFrame(g, WIDTH - boxW >> 1,
					(HEIGHT - boxH >> 1) - (animFrameHeight >> 2),
					boxW,
					boxH + (animFrameHeight >> 1));
			drawPageLines(g, dialogText, (WIDTH - boxW >> 1) + 2,
					(HEIGHT - boxH >> 1) - (animFrameHeight >> 2) + 2
							+ (boxLines > 2 * rowHeight / rowHeight ? 0 : (2 * rowHeight / rowHeight - boxLines) * rowHeight / 2),
					boxW - 2 - 2,
					boxLines > 2 * rowHeight / rowHeight ? 1 : 2 * rowHeight,
					0,
					3);
			g.setClip(0, 0, WIDTH, HEIGHT);
			g.drawImage(introSprite, WIDTH / 2 - (introSprite.getWidth() / 2),
					HEIGHT / 2 - (introSprite.getHeight() / 2),
					(Graphics.TOP | Graphics.LEFT));
			paintSpriteAnimation(g);
			g.setClip(
					0,
					0,
					WIDTH,
					HEIGHT);
			return;
		}

		g.setClip(0, 0, WIDTH, HEIGHT);
		g
				.drawImage(introSprite, glideX
						- (introSprite.getWidth() / 2), glideY
						- (introSprite.getHeight() / 2),
						(Graphics.TOP | Graphics.LEFT));

		// An arrow is drawn only for horizontal moves, and not during a hold while x is in 87-121
		// around the screen center.
		if (movementPaths[bonusPicture * 6 + 3] != movementPaths[bonusPicture * 6 + 1])
			return;

		if ((2 * movementPaths[bonusPicture * 6 + 5] != 0) && (glideX >= 87
				&& glideX <= 121))
			return;

		// Argument 0 is passed when x increases and 1 when it decreases; a move with no x change
		// gets no arrow.
		if (movementPaths[bonusPicture * 6 + 2] - movementPaths[bonusPicture * 6] > 0)
			drawSpeedLines( g,introSprite.getWidth(),
					4 * introSprite.getHeight() / 5,
					glideX, glideY - (introSprite.getHeight() / 3),
					0);
		else if (movementPaths[bonusPicture * 6 + 2]
				- movementPaths[bonusPicture * 6] < 0)
			drawSpeedLines(g,introSprite.getWidth(),
					4 * introSprite.getHeight() / 5,
					glideX, glideY - (introSprite.getHeight() / 3),
					1);
	}
	/**
	 * Expects a first character, two skipped characters, then the tag. configValid becomes true
	 * only when the first character is 't' and the trimmed tag is not "Null"; any exception clears
	 * it, and moreGamesUrl is null whenever the config is invalid.
	 */
	
    public final static void readConfig()
	{

		try
		{
			DataInputStream configStream = new DataInputStream(java.lang.Class.forName("M").getResourceAsStream("/gmg"));
			InputStreamReader inputStreamReader = new InputStreamReader(configStream);
			int fileSize = configStream.available();
			int firstChar = inputStreamReader.read();
			inputStreamReader.skip(2);
			int readStatus;
			char[] chArray;
			if (fileSize > 3)
			{

				if ((readStatus = inputStreamReader.read(chArray = new char[fileSize - 3], 0, fileSize - 3)) != -1)
				{

					moreGamesUrl = new String(chArray, 0, fileSize - 3);
					moreGamesUrl = moreGamesUrl.trim();

					if ((firstChar == 't') && (moreGamesUrl.compareTo("Null") != 0))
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
					moreGamesUrl = new String(chArray, 0, index2);
					moreGamesUrl = moreGamesUrl.trim();
					if ((firstChar == 't') && (moreGamesUrl.compareTo("Null") != 0))
						configValid = true;
				}
			}

			configStream.close();
		}
		catch (Exception ex)
		{
			configValid = false;
		}

		if (!configValid)
			moreGamesUrl = null;
	}
	/**
	 * The parameter shadows the static nextState; it sets currentState. A failed image load is
	 * ignored and leaves backgroundImage null.
	 */
	
    public final static void loadBackground(String file,int state)
	{

		try {
			InputStream probe = java.lang.Class.forName("M").getResourceAsStream("/blackBG");
			if (probe != null) {
				blackSplashBackground = true;
				probe.close();
			}
			else
				blackSplashBackground = false;
		}
		catch (Exception ex) {
			blackSplashBackground = false;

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

		currentState = state;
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
		g.setColor(((currentState == 4) && (blackSplashBackground)) ? 0x000000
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
		bitsRead = 0;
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
	 * used; bitsRead counts bits, not bytes.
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
		bitsRead++;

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

			// The header holds a 3-bit field, a 31-bit record count (nodeCount), a 31-bit chunk
			// size in bits (chunkSizeBits) and an 8-bit field.
			readBits(4);

			nodeCount = readBits(0x7FFFFFFF);

			chunkSizeBits = readBits(0x7FFFFFFF);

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
			chunkFileNumber = 1;

			if (bonusMode) {
				bonusCompressedData = (new byte[nodeCount * 3]);
				for (int i = 0; i < (bonusCompressedData.length); i++)
					bonusCompressedData[i] = 0;
			}
			else {
				compressedData = (new byte[nodeCount * 3]);
				for (int i = 0; i < (compressedData.length); i++)
					compressedData[i] = 0;
			}

			nodesRead = 0;

		} catch (Exception ex)
		{
		}

		System.gc();
	}
	/**
	 * Returns 0 and clears dataName and bonusMode once all records are loaded, otherwise 1. Each
	 * call reads one chunk file until chunkSizeBits bits are counted, so chunkSizeBits 240 gives ten 24-bit
	 * records per file, all into the table that bonusMode chose.
	 */
	
    public int readChunk() {
		byte[] comprData = (bonusMode) ? bonusCompressedData
				: compressedData;

		try {

			if (nodesRead == nodeCount) {
				dataName = null;
				bonusMode = false;
				return 0;
			}

			dataReader = new DataInputStream(java.lang.Class.forName("M")
					.getResourceAsStream((new StringBuffer().append(dataName)
							.append(".").append(chunkFileNumber)).toString()));

			this.resetStream();

			for (int i = nodesRead; i < nodeCount; i++) {
				comprData[i * 3] = dataReader.readByte();
				comprData[i * 3 + 1] = dataReader.readByte();
				comprData[i * 3 + 2] = dataReader.readByte();

				bitsRead += 3 * 8;
				nodesRead++;

				if ((bitsRead >= chunkSizeBits) && (chunkSizeBits > 0)) {

					break;
				}
			}

			dataReader.close();
			dataReader = null;
			chunkFileNumber++;

		} catch (Exception ex) {
		}

		System.gc();
		return 1;
	}

    public void closeStream() {
		dataReader = null;
		nodeCount = 0;
		chunkSizeBits = 0;
		chunkFileNumber = 0;
		nodesRead = 0;
		bitBuffer = 0;
		bitPos = 0;
		bitsRead = 0;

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
    public static void hideSoftKeys() {
        setSoftKeys(10);
    }

    /**
     * The tutorial deals its own scripted hand, and a hand already emptied by the redeal after all
     * players passed has nothing left to return, so startNextTurn keeps it instead of redealing.
     */
    public static boolean isHandKept() {
        return tutorialActive || isHandEmpty();
    }

    /**
     * Ends the intro sprite: its picture is dropped and no frame is pending any more.
     */
    public static void endPictureGlide() {
        introSprite = null;
        bonusPicture = -1;
    }
}
