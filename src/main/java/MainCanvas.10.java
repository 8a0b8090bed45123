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
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every field except tick is static, so all methods share one copy of the game state whatever
 * instance is used, and callers exchange data through these fields instead of through parameters.
 */
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {

    /**
     * Set true only after a stored round has been read completely in loadSaveData.
     */
    public static boolean initialized = false;

    /**
     * inSequence, fullScreen and alertShown are all cleared at the end of updateState, and
     * loadMenuImages does nothing while fullScreen or alertShown is set.
     */
    public static boolean inSequence = false;

    public static int currentState;

    public static int currentPage;

    public static Image[] buttonImages = null;

    public static Image[] arrowImages = null;

    public static Image[] cellIcons = null;

    public static Image backgroundImage2 = null;

    public static Image[] explosionFrames;

    public static boolean fullScreen;

    public static boolean alertShown;

    /**
     * Bits 0 and 1 decide how many replayed key presses updateState performs on page 16, and
     * loading a stored round sets bit 3. Only the low byte is saved, and readByte sign-extends it,
     * so a set bit 7 reads back as a negative value.
     */
    public static int flags = 0;

    /**
     * Saved as a short in both record 1 and record 3. Bit 1 keeps its current value when a stored
     * round is loaded, instead of taking the stored one.
     */
    public static short flags2;

    public static int moveCount;

    public static int scoreDivisor;

    public static int aimIndex;

    public static int choice;

    /**
     * bufferA, bufferB and cellFlags hold one byte per entry for the first choice entries and are
     * saved as triples in that order. initUnitArrays gives bufferA and bufferB four entries, which
     * bounds choice when saving and loading.
     */
    public static byte[] bufferA;

    public static byte[] bufferB;

    public static byte[] cellFlags;

    public static int activeIndex;

    public static byte defaultLevel;

    public static byte defaultTimer;

    public static byte bonusTime;

    public static byte difficulty2;

    public static int alpha;

    public static int highScore;

    public static int bestTime;

    public static int bannerX = -1;

    public static Image highlightTile;

    public static Image coinImage;

    public static Image coinImage2;

    public static Image bulletImage;

    public static Image explosionImage;

    public static Image doorImage;

    public static Image boostImage;

    public static Image iconA;

    public static Image arrowLeft;

    public static Image arrowRight;

    public static Image hudIcon5;

    public static Image altArrowLeft;

    public static Image bannerImage;

    public static Image cornerTopRight;

    public static Image cornerBottomRight;

    public static Image cornerBottomLeft;

    public static int frameTime;

    public static int frameIndex;

    public static int chunkStart;

    public static boolean animating;

    public static boolean animating2;

    public static int animMode;

    public static int animStep;

    public static int animStep2;

    public static int animHeight;

    public static int animOffset;

    public static int animFrame;

    public static int animDelay;

    public static int animX;

    public static int animY;

    public static int animWidth;

    public static int animLimit;

    public static int animCounter;

    /**
     * Sized 6 * 3 + 9 = 27 entries, while animFrames gets 12 rows whose inner arrays start null.
     */
    public static short[] keyStates = new short[6 * 3 + 9];

    public static int keyCount = 0;

    public static short[][] animFrames = new short[6 * 2][];

    /**
     * updateState fills only index 0 and sets keyCount to 1 before each updateAnimation call, so
     * one pending code is seen at a time.
     */
    public static int[] keyCodes2;

    public static int maxLines = 1;

    public static byte[] fontTable;

    public static byte[][] glyphBitmaps;

    public static short paletteIndex = 0;

    public static int bonusTotal;

    public static int bonusCount;

    public static int currentBgId;

    public static int currentPalette;

    /**
     * alphaModes and bitmapOffsets both have seven entries indexed by paletteIndex, so
     * paletteIndex must stay in 0 to 6. Each value is split into a high and a low byte for
     * loadImages; for example, 0x203 gives 2 and 3.
     */
    public static int[] alphaModes = {0x000, 0x203, 0x100, 0x200, 0x202, 0x201, 0x300};

    public static int[] bitmapOffsets = {0x400, 0xA00, 0x500, 0x600, 0x900, 0x800, 0x700};

    /**
     * updateState hands bitmasks to setKeyMap when currentState is 9 and commandCodes otherwise.
     * The first four values of the two tables match, so those codes map under either table.
     */
    public static int[] bitmasks = {0x1100040, 0x880010, 0x2200004, 0x4400000, 0x400, 0x8000, 0x1820, 0x00000001,
            0x40000, 0x20000};

    public static int[] commandCodes = {0x1100040, 0x880010, 0x2200004, 0x4400000, 0x1820, 0x400, 0x8000};

    public static boolean endingFlag = false;

    public static int cursorCol = -1;

    public static int combo2;

    /**
     * Works as a played-once latch. Pages 2, 16 and 30 call playSound("a0.mid") only while it is
     * false and then set it, and nothing here sets it back.
     */
    public static boolean debugMode = false;

    public static Player player = null;

    public static int width;

    public static int height;

    public static int width2;

    public static int height2;

    public static int cursorBottom;

    /**
     * Save and load index it as 7 by 7. A cell whose low five bits are 0x1F counts as holding no
     * card.
     */
    public static short[][] board;

    public static short[][] attrTable;

    /**
     * Indexed by the card values found in board and attrTable. Loading a round decrements it once
     * per restored card.
     */
    public static byte[] cardCounts;

    /**
     * The only per-instance field.
     */
    public int tick;

    /**
     * backgroundImage2 is nulled here, so the next loadMenuImages call loads "/h" again.
     */
    public static void resetSession2() {
        clearScreen();
        unloadPack(2);
        releaseImages2();
        releaseFrames();
        backgroundImage2 = null;
    }

    /**
     * restartScene always runs first. Pages not listed in the switch get only the common tail
     * after it, which always runs.
     */
    public static void updateState() {
        restartScene();

        int i = 0;
        int j = 0;

        switch (currentPage) {
            case 1:
                clearScreen();
                clearLayers();
                seekIndex(0);
                break;
            case 2:
                clearScreen();
                clearLayers();
                seekIndex(3);

                if (!debugMode) {
                    playSound("a0.mid");
                    debugMode = true;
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

                    clearScreen();
                    clearLayers();

                    seekIndex(3);
                    // combo2 is assigned twice, and only the result for 0x33 stays in it.
                    combo2 = indexOf2(0x4C);
                    seekIndex(7);
                    combo2 = indexOf2(0x33);
                    seekIndex(12);

                    // Each pass offers 0x4400000 as the only pending key and advances
                    // updateAnimation once with a zero argument. resetKeyState and cursorCol = -1
                    // afterwards stop the replay from repeating on the next call.
                    for (i = 0; i < j; i++) {
                        keyCount = 1;
                        keyCodes2[0] = 0x4400000;

                        updateAnimation(0L);
                    }

                    resetKeyState();
                    cursorCol = -1;
                } else {
                    clearScreen();
                    clearLayers();
                    seekIndex(3);
                }

                if (!debugMode) {
                    playSound("a0.mid");
                    debugMode = true;
                }
                break;
            case 19:
                clearScreen();
                clearLayers();

                seekIndex(3);
                combo2 = indexOf2(0x21);

                seekIndex(18);
                break;
            case 30:
                seekIndex(3);
                combo2 = indexOf2(0x23);
                seekIndex(5);
                combo2 = indexOf2(0x29);

                if (!debugMode) {
                    playSound("a0.mid");
                    debugMode = true;
                }
                break;
        }

        // The table is chosen from currentState as it stands after the switch, not before it.
        setKeyMap(currentState == 9 ? bitmasks : commandCodes);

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
                {0, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {1, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {2, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {3, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {4, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {5, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {6, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {7, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {8, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {9, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {10, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {11, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {12, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {13, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {14, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {15, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {16, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {17, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {18, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {0x14, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {0x15, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {0x16, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)},
                {0x17, 0, (short) (byte) ((alphaModes[paletteIndex] & 0xFF00) >> 8), (short) (byte) (alphaModes[paletteIndex] & 0xFF)}
        };

        // The fields below pick images by slot. Changing the row order of args changes which
        // picture each field receives.
        images = loadImages((byte) 0x62, new Image[array.length], array, args, (byte) - 1, null);

        highlightTile = images[0];
        iconA = images[1];
        coinImage2 = images[2];
        explosionImage = images[3];
        bulletImage = images[4];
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

        explosionFrames = new Image[2];
        explosionFrames[0] = images[19];
        explosionFrames[1] = images[20];

        altArrowLeft = images[21];
        boostImage = images[22];
    }

    /**
     * Nulling highlightTile is what lets loadSpriteSheet reload the sheet.
     */
    public static void releaseSpriteSheet() {
        highlightTile = null;
        iconA = null;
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

        if (explosionFrames != null) {
            explosionFrames[0] = null;
            explosionFrames[1] = null;
        }

        explosionFrames = null;
    }

    /**
     * Nothing is loaded while fullScreen, animating2 or alertShown is set. The caller must call
     * again once those flags are cleared.
     */
    public static void loadMenuImages() {
        if (fullScreen || animating2 || alertShown) {
            return;
        }

        // A failed load is ignored and leaves backgroundImage2 null, so the next call tries again.
        try {
            if (backgroundImage2 == null) {
                backgroundImage2 = Image.createImage("/h");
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
            short[][] args = {{1, 0, (short) (byte) ((bitmapOffsets[paletteIndex] & 0xFF00) >> 8), (short) (byte) (bitmapOffsets[paletteIndex] & 0xFF)},
                    {2, 0, (short) (byte) ((bitmapOffsets[paletteIndex] & 0xFF00) >> 8), (short) (byte) (bitmapOffsets[paletteIndex] & 0xFF)}};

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

        backgroundImage2 = null;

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
                        moveCount = dataInputStream.readInt();
                        aimIndex = dataInputStream.readInt();
                        scoreDivisor = dataInputStream.readInt();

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
                dataOutputStream.writeInt(moveCount);
                dataOutputStream.writeInt(aimIndex);
                dataOutputStream.writeInt(scoreDivisor);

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
        scoreDivisor = 0;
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
        if (moveCount != 0) {
            aimIndex /= moveCount;
        }

        if (cellFlags[activeIndex] == 0) {
            // Integer division; bonusTime 25 gives a limit of 8 moves.
            if (moveCount <= (bonusTime / 3)) {
                aimIndex *= 15;
            } else {
                aimIndex *= 14;
            }
        } else {
            if (moveCount <= (bonusTime / 3)) {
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

        if (scoreDivisor > 0) {
            aimIndex /= scoreDivisor;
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

	
}
