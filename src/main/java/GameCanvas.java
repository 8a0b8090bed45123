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
  public static Player player = null;
  /**
   * Resource stream that feeds the player, kept so closeSound can close it together with the
   * player.
   */
  public static InputStream soundStream = null;
  // Bit 1: play from start, bit 2: stop, bit 4: resume, bit 8: loop forever
  public static int soundFlags = 0;
  // Set to 1 once a start/stop was issued, cleared by the next player event
  public static int awaitingPlayerEvent = 0;
  /**
   * Set by the constructor and registered as the listener of every player that loadSound creates,
   * so playerUpdate runs on this object.
   */
  public static GameCanvas instance;
  /**
   * Time at which the current frame's logic starts, read again from the clock after any pacing
   * sleep.
   */
  public static long frameTime;
  /**
   * Zero means no frame has run yet, so run makes the first elapsed time zero. resetFrameTimer
   * sets it to now, so time spent paused is not reported as one long frame.
   */
  public static long lastFrameTime = 0L;
  // Bit 1: running, bit 2: paused (both set while paused), bit 4: needs refresh
  public static int runState = 1;
  /**
   * Set by every call to resume, even when the canvas was not paused.
   */
  public static boolean resumed = false;
  public static byte[][] byteTables;
  public static byte[][][] byteTableSets;
  public static byte[] dataBuffer;
  public static byte[] readBuffer;
  public static int dataOffset;
  public static int dataLength;
  /**
   * Null until initCrcTable fills it with 256 entries.
   */
  public static int[] crcTable;
  // PNG signature followed by the start of an IHDR chunk
  public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
      8, 3, 0, 0, 0};
  // Empty IEND chunk that closes a PNG file
  public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
  public static int[] paletteBuffer = null;
  public static int paletteSize;
  public static int paletteOffset;
  public static long[] timers;
  public static int[] timerTargets;
  public static int keyState = 0;
  public static byte lastKey;
  public static short[] keyCodeMap = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6, 53, -5, 0, 0, -7, 0, 35, 42, -3, -4, -1,
      -2, 52, 54, 50, 56, 0, 0, 0, 0};
  public static int[] keyTimes;
  public static int pressedKeys = 0;
  public static int releasedKeys;
  public static byte[] levelData;
  public static byte[] mapData;
  public static byte[] tileData;
  public static byte[] objectData;
  public static byte[] scriptData;
  public static Image fontImage;
  public static int fontHeight;
  public static byte[][] resourceData = new byte[26][];
  public static int[] resourceSizes = new int[26];
  public static String[] resourceNames = new String[26];
  public static char[] textChars;
  public static int textIndex = -1;
  public static int textLength;
  public static int textOffset;
  public static byte textMode;
  public static int textLineCount;
  public static byte[][] textLines;
  public static short[] stringOffsets;
  public static int stringCount = 0;
  public static byte[][] stringData;
  public static byte language;
  public static byte[][] menuData;
  public static short[] menuItems = new short[27];
  public static short[][] menuPages = new short[12][];
  public static byte menuDepth = 0;
  public static int menuSelection;
  public static int menuScroll;
  public static int menuTop;
  public static int menuVisibleRows;
  public static int[] menuStack;
  public static int menuStackSize;
  public static short[] menuTable = {5, 6, -1, 0, -1, 0, -1, 28, 30, 31, 32, 76, 35, 34, 60, -1, 38, 39, 40, -1, 7, 41, 42,
      -1, 5, 6, -1, 51, 78, 77, 50, -1, 43, 44, -1, 55, 56, 57, -1, 79, 80, 81, -1, 85, 86, 87, 88, 89, 90, 91,
      92, 93, -1, 52, 53, 54, -1, 61, -1, 49, -1, 0, -1, 0, -1, 46, 47, 48, -1, 96, 98, 76, 7, 99, 103, -1, 5, 6,
      -1, 62, -1, 100, -1, 101, -1, 104, -1, 102, -1, 79, -1, 65, 66, 67, 68, 69, 70, 71, -1, 0, -1, 7, -1};
  public static short[] menuTypes = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 2, 0, 4, 4, 4, 4, 4, 4, 5, 1, 2};
  public static short[] menuTargets = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 4, 7, -1, 98, 99,
      103, -1, -1, 41, -1, 4};
  public static int[] keyMasks = {17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072};
  public static int[] menuKeyMasks = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
  public static boolean firstRun = true;
  public static boolean needsRedraw;
  public static int frameCounter;
  public static short selectedItem;
  public static boolean dialogOpen;
  public static boolean confirmPending;
  public static long stateStartTime;
  public static boolean loading;
  public static boolean loaded;
  public static int loadStep;
  public static int loadTotal;
  public static int screenWidth;
  public static int screenHeight;
  public static boolean landscape;
  public static int[] layout;
  public static int centerX;
  public static int scale = 1;
  public static long lastInputTime;
  public static byte modeNone = 0;
  public static byte modeFull = 3;
  public static byte modeHalf = 2;
  public static byte modeLow = 1;
  public static String playerName = null;
  public static String statusMessage = null;
  public static int nextState;
  public static int previousState;
  public static int subState;
  public static int phase;
  public static int stateTimer;
  public static int stateCounter;
  public static int transitionStep;
  public static Random random = new Random();
  public static int randomSeed = 0;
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
  public static int[] themeOffsets = {0, 515, 256, 512, 514, 513, 768};
  public static int[] themeBases = {1024, 2560, 1280, 1536, 2304, 2048, 1792};
  public static short themeIndex;
  public static short themeCount;
  public static int[] highlightColors;
  public static boolean themeChanged;
  public static int score;
  public static boolean newHighScore;
  public static int[] highScores;
  public static int level;
  public static int bestLevel;
  public static int moves;
  public static int timeLeft;
  public static int bonusPoints;
  public static int combo;
  public static long levelStartTime;
  public static int boardWidth;
  public static int boardHeight;
  public static int cellSize;
  public static boolean boardReady;
  public static byte[] board;
  public static int boardSize;
  public static byte[] boardBackup;
  public static byte pieceType;
  public static int cursorX;
  public static int cursorY;
  public static int boardX;
  public static int boardY;
  public static Image backgroundImage;
  public static Image tileImage;
  public static Image cursorImage;
  public static Image frameImage;
  public static Image logoImage;
  public static Image titleImage;
  public static Image iconImage;
  public static int[] pixelBuffer;
  public static boolean animating;
  public static long animationStart;
  public static int animationFrame;
  public static short animationLength;
  public static byte animationType;
  public static boolean shaking;
  public static boolean flashing;
  public static Image[] pieceImages;
  public static Image[] effectImages;
  public static Image[] digitImages;
  public static Image splashImage;
  public static boolean hintShown;
  public static boolean hintAvailable;
  public static Image[] buttonImages;
  public static int hintX;
  public static int hintY;
  public static boolean leftPressed;
  public static boolean rightPressed;
  public static boolean upPressed;
  public static boolean downPressed;
  public static int dragX;
  public static int dragY;
  public static int dragDistance;
  public static boolean dragging;
  public static int scrollX;
  public static int scrollY;
  public static int targetScrollX;
  public static int targetScrollY;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewMargin;
  public static byte[] savedState;
  public static int popupX;
  public static int popupY;
  public static int popupWidth;
  public static int popupHeight;
  public static String popupText;
  public static int messageX;
  public static int messageY;
  public static int messageWidth;
  public static int messageHeight;
  public static String messageText;
  public static int scoreX;
  public static int scoreY;
  public static int scoreWidth;
  public static int scoreHeight;
  public static long messageTime;
  public static Image arrowImage;
  public static int arrowX;
  public static int arrowY;
  public static boolean arrowVisible;
  public static Image starImage;
  public static char[] letters;
  public static byte[][] dictionary;
  public static byte[] wordBuffer;
  public static short wordLength;
  public static short wordCount;
  public static byte[] foundWords;
  public static int foundCount;
  public static int totalWords;
  public static int[] wordScores;
  public static byte wordDirection;
  public static byte wordState;
  public static int selectionStart;
  public static int selectionEnd;
  public static int selectionX;
  public static int selectionY;
  public static int[] pathX;
  public static int[] pathY;
  public static int pathLength;
  public static int pathMax;
  public static byte[] letterCounts;
  public static int letterTotal;
  public static byte[] letterFlags;
  public static short[] letterValues;
  public static int statsGames;
  public static int statsWins;
  public static int statsBest;
  public static int statsTotal;
  public static short statsVersion;
  public static boolean statsLoaded;
  public static GameCanvas activeCanvas;
  public static short[][] animationFrames;
  public static short[][] animationOffsets;
  public static int[] particles;
  public static Image menuBackground;
  public static Image menuFrame;
  public static Image menuArrowLeft;
  public static Image menuArrowRight;
  public static Image menuCheck;
  public static Image soundOnIcon;
  public static Image soundOffIcon;
  public static Image pauseIcon;
  public static Image playIcon;
  public static Image backIcon;
  public static Image okIcon;
  public static Image helpIcon;
  public static Image lockIcon;
  public static Image starEmptyIcon;
  public static Image starFullIcon;
  public static Image trophyIcon;
  public static Image clockIcon;
  public static int iconX;
  public static int iconY;
  public static int iconSpacing;
  public static int iconCount;
  public static byte tutorialStep;
  public static int tutorialTimer;
  public static long tutorialStart;
  public static byte settingSound;
  public static byte settingVibration;
  public static byte settingHints;
  public static byte settingDifficulty;
  public static boolean settingsChanged;
  public static long vibrationEnd;
  public static boolean vibrating;
  public static boolean saving;
  public static Image[] backgroundLayers;
  public static Image overlayImage;
  public static byte[] recordData;
  public static int recordId;
  public static int recordSize;
  public static int recordVersion;
  public static boolean recordDirty;
  public static int idleFrames;
  public static long idleStart;
  public static boolean demoMode;
  public static boolean demoRunning;
  public static long demoStart;
  public static int demoStep;
  public static boolean bonusActive;
  public static boolean bonusCollected;
  public static long bonusStart;
  public static int bonusX;
  public static int bonusY;
  public static int bonusValue;
  public static int bonusTimer;
  public static int bonusRemaining;
  public static long bonusEndTime;
  public static int comboX;
  public static int comboY;
  public static boolean comboVisible;
  public static int comboValue;
  public static int comboTimer;
  public static Image comboImage;
  public static Image bonusImage;
  public static Image fallbackImage;
  public static Image glowImage;
  public static boolean glowVisible;
  public static String versionText;
  public static long glowStart;
  public static Image cachedImage;
  public static boolean imageCached;
  public DataInputStream input;
  public int readPosition;
  public int readLength;
  public int readMark;
  public int readLimit;
  public String resourceName;
  public byte readFlags;
  public int chunkType;
  public int chunkLength;
  /**
   * Canvas that repaintNow repaints synchronously, so it must be set before repaintNow is called.
   */
  public static GameCanvas mainCanvas;
  /**
   * loadSound uses its class to open sound resources, so it must be set before any sound loads.
   */
  public static GameMidlet midlet;
  public static Display display;

  static {
    int[] codes = {2816, 3075, 3072, 3073, 3074, 3329, 3328};
    themeIndex = 0;
    highlightColors = new int[]{16628735, 16606975, 10961832, 11245291, 11175916, 9994457, 11175916, 16700136, 16677815,
        10702709, 11247820, 11244231, 10324925, 11244231, 16694187, 16682867, 11362638, 11248815, 11246757,
        10261406, 8430527, 16767616, 16755726, 12550410, 11252359, 11250547, 10527602, 8497830};
    score = 0;
    newHighScore = false;
    bestLevel = -1;
    boardReady = false;
    pixelBuffer = null;
    shaking = false;
    flashing = false;
    pieceImages = null;
    effectImages = null;
    digitImages = null;
    splashImage = null;
    dragging = false;
    // The 26 lowercase Latin letters followed by four accented letters, 30 entries in all.
    letters = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
        't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00fc', '\u00f1'};
    wordLength = 0;
    wordCount = 0;
    particles = new int[24];
    settingsChanged = false;
    saving = false;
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
    if (soundStream != null) {
      try {
        soundStream.close();
      } catch (Exception e) {}
      soundStream = null;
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
    soundFlags = flags;
    try {
      // The leading slash makes the name absolute, so the file is looked up from the resource root
      // rather than relative to the class's package.
      soundStream = midlet.getClass().getResourceAsStream("/" + fileName);
      player = Manager.createPlayer(soundStream, mimeType);
      player.addPlayerListener(instance);
      // Bit 8 is read only here, while the player is built. -1 is the MMAPI value for looping
      // indefinitely.
      if ((soundFlags & 8) == 8) {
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
      if (soundStream != null) {
        try {
          soundStream.close();
        } catch (Exception e2) {}
      }
      if (player != null) {
        player.close();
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
    soundFlags |= 1;
  }

  /**
   * Only marks the request. updateSound stops the player on a later frame, and a pending play or
   * resume request is handled before it.
   */
  public static final void requestStop() {
    soundFlags |= 2;
  }

  // Carries out the pending play/stop request, at most one per player event
  public static final void updateSound() {
    // Nothing more is issued until playerUpdate has seen an event for the previous start or stop.
    if (awaitingPlayerEvent == 1) {
      return;
    }
    if (player == null) {
      return;
    }
    // With neither the play bit 1 nor the resume bit 4 set, only a stop request is handled. Its
    // bit is cleared before stopping, so the stop is issued once.
    if ((soundFlags & 1) != 1 && (soundFlags & 4) != 4) {
      if ((soundFlags & 2) == 2) {
        soundFlags &= ~2;
        awaitingPlayerEvent = 1;
        try {
          player.stop();
          return;
        } catch (Exception e) {
          return;
        }
      }
      return;
    }
    // A play or resume request on a running player first stops it and returns, leaving the request
    // bit set. Example: soundFlags is 1 while STARTED. The first frame stops the player. After the
    // stop event, the next frame finds it stopped, rewinds it to 0 and starts it.
    if (player != null && player.getState() == Player.STARTED) {
      awaitingPlayerEvent = 1;
      try {
        player.stop();
        return;
      } catch (Exception e) {
        return;
      }
    }
    // Play from start rewinds to time zero, while resume keeps the current media time. If both
    // bits are set, bit 1 is served and bit 4 stays set for a later frame.
    if ((soundFlags & 1) == 1) {
      soundFlags &= ~1;
      try {
        player.setMediaTime(0L);
      } catch (Exception e) {}
    } else if ((soundFlags & 4) == 4) {
      soundFlags &= ~4;
    }
    // Set before start, so the next call waits for the event that start produces.
    awaitingPlayerEvent = 1;
    try {
      player.start();
      return;
    } catch (Exception e) {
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
      awaitingPlayerEvent = 0;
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
    initializeApp();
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
      if (phase == 13) {
        GameMidlet.exit();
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
      frameTime = System.currentTimeMillis();
      if (lastFrameTime == 0L) {
        lastFrameTime = frameTime;
      }
      long elapsed;
      // Keep each frame at least 65 ms long
      if ((elapsed = frameTime - lastFrameTime) != 0L && elapsed < 65L) {
        try {
          Thread.sleep(65L - elapsed);
        } catch (Exception e) {}
        frameTime = System.currentTimeMillis();
        elapsed = frameTime - lastFrameTime;
      }
      // Sound runs before the logic, so a play or stop requested during a tick is carried out at
      // the start of the next frame.
      updateSound();
      preTick();
      tick(elapsed);
      postTick();
      // Updated after the logic, so the next frame's elapsed time includes the time spent in this
      // tick.
      lastFrameTime = frameTime;
    }
  }

  /**
   * Draws nothing once phase is 13. Otherwise it paints the game and, while paused, draws the
   * pause screen on top of it.
   */
  public final void paint(Graphics graphics) {
    if (phase == 13) {
      return;
    }
    paintGame(graphics);
    if ((runState & 3) == 3) {
      paintPaused(graphics);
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
    mainCanvas.repaint();
    mainCanvas.serviceRepaints();
  }

  /**
   * Makes the next elapsed interval start from now, so the gap before this call is not passed to
   * tick.
   */
  public static void resetFrameTimer() {
    frameTime = System.currentTimeMillis();
    lastFrameTime = frameTime;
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
      onPause();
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
      onResume();
      runState = 1;
      runState |= 4;
      resetFrameTimer();
      refreshAfterResume();
    }
    resumed = true;
  }

  /**
   * Clears every runState bit, which ends the run loop after its current pass. onShutdown runs
   * once, because a second call finds bit 1 already clear. A paused game (state 3) still has bit 1
   * set, so it shuts down too.
   */
  public static final void shutdown() {
    if ((runState & 1) == 1) {
      onShutdown();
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
}
