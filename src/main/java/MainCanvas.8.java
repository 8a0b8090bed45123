/*
 * Drives a puzzle game on a full-screen canvas, keeping nearly all of its state in static fields
 * that every method reads and writes. advanceTutorial steps a scripted tutorial through the
 * numbered steps in cardIds[0] and sets a target cell; updateTutorialTarget then moves that target
 * once the board cell matches the attribute tables. The sound helpers gate a shared Player on
 * settings bits. drawFrame and drawArrow paint UI pieces, and a sprite-strip animation is loaded,
 * ticked by updateAnimation2 and painted by drawAnimation. decodeBytes looks up byte strings in a
 * packed letter tree, and allocateBuffers must run before startDecode.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * All fields except frameCount and tickCount are static, so every method shares one set of game
 * state whichever instance calls it.
 */
public final class MainCanvas
extends FullCanvas
implements Runnable,
PlayerListener {
    /**
     * Shared by playSound and startMusic, which fetch its VolumeControl, and by resetAudio, which
     * stops it and then closes it.
     */
    public static Player player = null;
    public static int phase = 0;
    /**
     * When both low bits are set, every sound method returns at once; for example level 7 gives 7
     * & 3 = 3 and is silent, while level 1 can play.
     */
    public static int level = 1;
    public static int bufferPos;
    public static int keyCount = 0;
    public static int stepCount;
    public static int rowHeight;
    public static int currentPage;
    public static Image[] frameImages;
    public static String clockText = null;
    public static int nextState;
    public static int decodeDepth = 0;
    /**
     * Column index into colorPalette; drawFrame reads rows 18, 19 and 20 with it.
     */
    public static short paletteIndex = 0;
    /**
     * Element 0 is the tutorial step number; advanceTutorial raises it by one per call and halts
     * at 132, 142 or 151.
     */
    public static int[] cardIds;
    /**
     * Tutorial mode code: 4 after a plain step, 5 at a halt step, and 17, 19 or 26 to 30 choose
     * the branch in updateTutorialTarget.
     */
    public static int cursorRow;
    public static int mapW;
    public static int mapH;
    /**
     * boardX, boardY and boardSize together name the tutorial target: boardX indexes attrTable
     * columns, boardY and boardSize index board's row and column, and -1 in any of them means no
     * target.
     */
    public static int boardX;
    public static int boardY;
    public static int boardSize;
    public static boolean blinkOn = false;
    public static int choice;
    public static int highScore;
    public static int aimIndex;
    public static int ax;
    public static int ay;
    public static int animFrame;
    /**
     * Bit 1 must be set for any sound to play, since (flags2 & 2) >> 1 has to equal 1.
     */
    public static short flags2;
    public static boolean inSequence = false;
    public static Image[] buttonImages = null;
    public static int arrowOffset;
    public static int colOffset;
    public static boolean fullScreen;
    public static boolean alertShown;
    public static int fadeStep;
    public static int cursorOffset;
    public static int blinkPhase;
    public static int lastRowCount;
    public static int animTimer;
    public static boolean animating;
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
    public static short decodeResult = 0;
    public static byte[] wordBuffer;
    public static int decodeIndex;
    /**
     * Node index per tree depth; it is sized 7 by allocateBuffers, which bounds the depth a lookup
     * can reach.
     */
    public static int[] decodeStack;
    public static int[] decodeBase;
    public static int[] colOffsets;
    public static byte[] crossBuffer;
    public static byte[] colData;
    public static short[] shapeTable;
    public static int fieldIndex;
    public static int lastRow;
    public static int lastCol;
    public static boolean recordingSolution;
    /**
     * Only the low five bits of a cell are compared, against attrTable[1] in updateTutorialTarget.
     */
    public static short[][] board;
    public static short[][] attrTable;
    /**
     * Tutorial mode 27 advances only while this is nonzero, and mode 28 only while it is zero.
     */
    public static int lockA;
    /**
     * cursorRow2 and cursorCol2 are compared with boardY and boardSize to see if the player stands
     * on the target.
     */
    public static int cursorRow2;
    public static int cursorCol2;
    public static int activeIndex;
    public static long frameElapsed;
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
    /**
     * Current frame number within the strip.
     */
    public static int animStep3;
    public static int animCount;
    public static long frameDuration;
    public static int animWidth;
    /**
     * In looping mode, advanceFrame wraps the frame back to animWidth once it passes animHeight.
     */
    public static int animHeight;
    public static boolean animReversed;
    public static int animMode;
    /**
     * bonusY and animOffset hold the width and height of one frame, worked out by loadAnimation.
     */
    public static int bonusY;
    public static int animOffset;
    public static Image animImage;
    public static Image coinImage;
    public static Image cornerBottomLeft;
    public static Image cornerTopRight;
    public static Image cornerBottomRight;
    /**
     * Selects altCompressedData instead of compressedData as the tree that decodeBytes walks.
     */
    public static boolean bonusMode = false;
    public static byte[] altCompressedData = null;
    public int frameCount;
    public int tickCount;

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
                movePointer(-16, 104);
                break;
            }
            case 119: {
                MainCanvas.setPointerFlip(false);
                movePointer(0, 104 - animOffset);
                break;
            }
            case 120: {
                MainCanvas.setPointerFlip(true);
                movePointer(0, 208 - animOffset);
                break;
            }
            case 121: {
                // The offset scales with the frame width; with bonusY = 32 the x argument is 104 -
                // 16 = 88.
                movePointer(104 - (bonusY >> 1), 0);
                MainCanvas.setPointerFlip(false);
                break;
            }
            case 122: {
                MainCanvas.setPointerFlip(true);
                movePointer(104 - bonusY + 16, 104 - (animOffset >> 1));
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
                movePointer(-16, 104 - (animOffset >> 1));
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
                movePointer(0, 104);
                MainCanvas.setPointerFlip(false);
                break;
            }
            case 139: {
                boardX = 5;
                boardY = 3;
                boardSize = 1;
                movePointer(mapW, 0);
                MainCanvas.setPointerFlip(false);
                cursorRow = 30;
                setSubScreen(7);
                return true;
            }
            case 140: {
                activeIndex = 1;
                movePointer(104 - (bonusY >> 1), 104);
                MainCanvas.setPointerFlip(false);
                break;
            }
            case 141: {
                MainCanvas.setPointerFlip(true);
                movePointer(0, 208 - animOffset);
                nextState = 17;
                handleNextState();
                break;
            }
            case 144: {
                movePointer(104 - (bonusY >> 1), 0);
                MainCanvas.setPointerFlip(false);
                break;
            }
            // Unlike the other target steps, this one returns true without calling setSubScreen.
            case 145: {
                boardX = 2;
                boardY = 4;
                boardSize = 1;
                cursorRow = 17;
                movePointer(mapW, 69);
                MainCanvas.setPointerFlip(false);
                return true;
            }
            case 146: {
                cursorRow = 17;
                movePointer(mapW, 69);
                MainCanvas.setPointerFlip(false);
                break;
            }
            case 147: {
                cursorRow2 = 3;
                cursorCol2 = 3;
                cursorRow = 31;
                nextState = 17;
                handleNextState();
                return true;
            }
            case 148: {
                nextState = 17;
                cursorRow = 31;
                handleNextState();
                return true;
            }
            // Step 149 only flips the pointer and then goes down the plain-step path below.
            case 149: {
                MainCanvas.setPointerFlip(true);
            }
        }
        // Reached by plain steps and by any number with no case; the animation advances by the
        // elapsed time.
        updateAnimation2(elapsed);
        cursorRow = 4;
        return false;
    }

    /**
     * Calls moveCursor first, then moves the target onward only when it is set and the cell test
     * passes.
     */
    public static void updateTutorialTarget() {
        MainCanvas.moveCursor();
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
        if (fullScreen || animating || alertShown) {
            return;
        }
        try {
            MainCanvas.createPlayer(0, name, 0);
            System.out.println(new StringBuffer().append("playing sound : ").append(name).toString());
            MainCanvas.startPlayer();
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
            MainCanvas.createPlayer(0, name, 0);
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
        if (fullScreen || animating || alertShown) {
            return;
        }
        try {
            MainCanvas.startPlayer();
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
            MainCanvas.stopPlayer();
            MainCanvas.closePlayer();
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
            g.setColor(colorPalette[20][paletteIndex]);
            int i = y;
            while (i < y + h) {
                g.drawLine(x, i, x + w, i);
                ++i;
            }
            g.setColor(colorPalette[19][paletteIndex]);
            i = y;
            while (i < y + h - 2) {
                g.drawLine(x, i, x + w - 3, i);
                ++i;
            }
            g.setColor(colorPalette[18][paletteIndex]);
            i = y + 1;
            while (i < y + 1 + h - 2 - 2) {
                g.drawLine(x + 1, i, x + 1 + w - 3 - 2, i);
                ++i;
            }
        } else {
            int i;
            g.setColor(colorPalette[18][paletteIndex]);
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
            g.setColor(colorPalette[19][paletteIndex]);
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
            g.setColor(colorPalette[20][paletteIndex]);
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
        crossBuffer = new byte[7];
        decodeStack = new int[7];
        decodeBase = new int[7];
        colOffsets = new int[7];
        colData = new byte[70];
        shapeTable = new short[10];
    }

    public static void releaseBuffers() {
        compressedData = null;
        altCompressedData = null;
        wordBuffer = null;
        crossBuffer = null;
        decodeStack = null;
        decodeBase = null;
        colOffsets = null;
        colData = null;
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
}
