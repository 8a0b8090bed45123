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
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {
    /**
     * The one open player: replaced by openPlayer, closed and set to null by closeMedia, and while
     * it is null updatePlayback does nothing.
     */
    public static Player player = null;
    /**
     * Resource stream the player was created on, so it stays open for the player's life and is
     * closed together with it in closeMedia.
     */
    public static InputStream dataStream = null;
    // Playback request flags: 1 = rewind, 2 = stop, 4 = restart, 8 = loop
    public static int loadIndex = 0;
    // 1 while a playback request is pending, reset by playerUpdate
    public static int phase = 0;
    /**
     * Registered as the listener of every player that openPlayer creates, so playerUpdate runs on
     * this object for all playback events.
     */
    public static MainCanvas instance;
    public static long clockMillis;
    public static long lastFrameTime = 0L;
    public static int level = 1;
    public static boolean blinkPending = false;
    public static byte[][] palettes;
    public static byte[][][] mapLayers;
    public static byte[] imageBuffer;
    public static byte[] audioBuffer;
    public static int bufferPos;
    public static int chunkStart;
    public static int[] crcTable;
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 3, 0, 0, 0};
    public static byte[] pngFooter = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static int[] pixelBuffer = null;
    public static int frameIndex;
    public static int frameCount;
    public static long[] keyTimes;
    public static int[] keyQueue;
    public static int scrollOffset = 0;
    public static byte keyMode;
    public static short[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6, 53, -5, 0, 0, -7, 0, 35, 42, -3, -4, -1,
            -2, 52, 54, 50, 56, 0, 0, 0, 0};
    public static int[] keyCodes2;
    public static int keyCount = 0;
    public static int cursorCount;
    public static byte[] charWidths;
    public static byte[] glyphHeights;
    public static byte[] glyphBaselines;
    public static byte[] fontTable;
    public static byte[] dataBufferB;
    public static Image fontImage;
    public static int stepCount;
    public static byte[][] letterData = new byte[26][];
    public static int[] letterValues = new int[26];
    public static String[] letterNames = new String[26];
    public static char[] charBuffer;
    public static int selectedIndex = -1;
    public static int moveCount;
    public static int countdown;
    public static byte difficulty;
    public static int rowHeight;
    public static byte[][] bitmapRows;
    public static short[] enemyPositions;
    public static int pendingAction = 0;
    public static byte[][] gridBytes;
    public static byte currentPack;
    public static byte[][] packData;
    public static short[] wordLetters = new short[27];
    public static short[][] glyphMaps = new short[12][];
    public static byte menuState = 0;
    public static int menuIndex;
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
    public static short[] menuTypes = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 5, 1, 2, 0, 4, 4, 4, 4, 4, 4, 4,
            6, 1, 2};
    public static short[] menuTitles = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 33, -1, 4, 7,
            105, -1, 98, 99, 103, -1, -1, 41, -1, 4};
    public static int[] actionKeyMasks = {17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072};
    public static int[] menuKeyMasks = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled;
    public static int scoreValue;
    public static short wordIndex;
    public static boolean paused;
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
    public static int score;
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
    public static int boardX;
    public static int boardY;
    public static int tileSize;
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
    public static int[] boardTileFrames = {0, 515, 256, 512, 514, 513, 768};
    public static int[] borderTileFrames = {1024, 2560, 1280, 1536, 2304, 2048, 1792};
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
    public static int animStep;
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
    public static Image backgroundImage;
    public static Image logoImage;
    public static Image titleImage;
    public static Image frameImage;
    public static Image arrowImage;
    public static Image cursorImage;
    public static int[] rgbBuffer = null;
    public static boolean transitionActive;
    public static long transitionStart;
    public static int transitionStep;
    public static short transitionLength;
    public static byte transitionType;
    public static boolean menuVisible = false;
    public static boolean menuChanged = false;
    public static Image[] iconImages = null;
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
    public static long bonusTime;
    public static int bonusX;
    public static int bonusY;
    public static int bonusValue;
    public static int bonusFrame;
    public static int bonusStep;
    public static long shakeTime;
    public static int shakeX;
    public static int shakeY;
    public static boolean shaking;
    public static int fadeLevel;
    public static int fadeStep;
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
    public int imageWidth;
    public int imageHeight;
    /**
     * Its class loads sound resources in openPlayer; if it is unset, the call throws inside
     * openPlayer's try and no sound is opened.
     */
    public static GameMidlet midlet;
    public static MainCanvas currentCanvas;
    public static Display display;
    public static long frameTime;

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
     * call that stops or starts the player sets phase to 1, and later calls return at once until
     * playerUpdate clears it on the resulting event. Trace with flags 1 | 2 = 3 on a playing
     * sound: the first call stops it; after the STOPPED event the next call prefetches, seeks to
     * 0, clears bit 1 and starts it; after the STARTED event the third call clears bit 2 and stops
     * it again.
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
                try {player.stop();}catch(Exception e){}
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
            // Set before start so that calls made before the STARTED event arrives do nothing.
            phase = 1;
            try {player.start();}catch(Exception e){}
        }
        else if ( (loadIndex & 2) == 2) { // really stop
            // The bit is cleared before stopping, so a stop that fails is not tried again by later
            // calls.
            loadIndex &= ~2;
            // Blocks further requests until the STOPPED event reaches playerUpdate.
            phase = 1;
            try {player.stop();}catch(Exception f){}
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
}
