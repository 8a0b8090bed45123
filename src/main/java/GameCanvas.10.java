/*
 * Draws and updates a 7×7 letter-tile board on a 128×160 canvas, with all state kept in static
 * fields that every method shares. Each board cell is a short: a five-bit glyph (31 means empty),
 * a bit-5 flag, a two-bit style in bits 6–7, and marker bits 10, 11–13 and 14; boardFlags holds a
 * seven-slot row whose low byte is a glyph. loadPalette must run before any drawing, because it
 * fills the history2 colour table that drawTile reads and allocates the board. initScreen starts a
 * timed transition, which updateTransition advances each frame and drawTransition paints until
 * stopTransition clears busyFlag.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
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

    public static Player player = null;
    public static int mode2 = 0;
    public static int cols;
    public static int flags3;
    public static int cursor;
    public static int selectedIndex = -1;
    public static int charCount;
    public static int cursor2;
    public static int lineHeight;
    public static int phase = 0;
    public static int current;
    public static int actionId;
    public static int bottom;
    public static int currentLevel = 1;
    public static int dialogCode;
    public static int nextState;
    public static short colorIndex;
    public static boolean inGame;
    public static int[] actionQueue;
    public static int levelId;
    public static int selectedSlot;
    public static boolean blinkOn;
    public static int bonusTotal;
    public static int[] history;
    public static boolean hasSavedGame;
    public static boolean buttonDown;
    public static boolean fading;
    public static int activeCount;
    public static int bestRow;
    public static int bestCol;
    public static int bestDir;
    public static int altRow;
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
    public static int wordLength;
    public static int cellCount;
    public static int gridColumns;
    public static int gridRows;
    public static int hintStep;
    public static int hintRow;
    /**
     * Indexed [x][y]: the first index becomes the horizontal pixel position in drawCells, so
     * bestRow is an x index on screen.
     */
    public static short[][] board;
    public static short[][] boardFlags;
    /**
     * Twenty colours, four per tile style 0–4, filled by loadPalette and read by drawTile at
     * style*4.
     */
    public static int[] history2;
    public static Image fontImage2;
    public static int bonusFlag;
    public static int bestScore3;
    public static int boardHeight;
    public static int bonusCount;
    public static int activeItem;
    public static boolean autoFire;
    public DataInputStream input;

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
            reloadState();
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
        history2[0] = palette[31][colorIndex];
        history2[1] = palette[32][colorIndex];
        history2[2] = palette[33][colorIndex];
        history2[3] = palette[34][colorIndex];

        history2[4] = palette[35][colorIndex];
        history2[5] = palette[36][colorIndex];
        history2[6] = palette[37][colorIndex];
        history2[7] = palette[38][colorIndex];

        history2[8] = palette[39][colorIndex];
        history2[9] = palette[40][colorIndex];
        history2[10] = palette[41][colorIndex];
        history2[11] = palette[42][colorIndex];

        history2[12] = palette[43][colorIndex];
        history2[13] = palette[44][colorIndex];
        history2[14] = palette[45][colorIndex];
        history2[15] = palette[46][colorIndex];

        history2[16] = palette[27][colorIndex];
        history2[17] = palette[28][colorIndex];
        history2[18] = palette[30][colorIndex];
        history2[19] = palette[29][colorIndex];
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
    public static void loadFont() {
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
            g.setColor(palette[12][colorIndex]);
            // Frame geometry: an 83×83 area at 23,20 with four-pixel outer and three- or
            // four-pixel inner bevels on each side.
            g.fillRect(23, 20, 83, 83);

            g.setColor(palette[14][colorIndex]);
            g.fillRect(23, 20, 4, 84); // left
            g.fillRect(23, 20, 84, 4); // top

            g.setColor(palette[15][colorIndex]);
            g.fillRect(27, 24, 3, 80); // inner left
            g.fillRect(27, 24, 80, 4); // inner top

            g.setColor(palette[17][colorIndex]);
            g.fillRect(103, 20, 3, 84); // right
            g.fillRect(23, 100, 84, 3); // bottom

            g.setColor(palette[16][colorIndex]);
            g.fillRect(99, 20, 4, 80); // inner right
            g.fillRect(23, 96, 80, 4); // inner bottom
            drawHighlights(g);
            drawCursor(g);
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
        g.setColor(palette[13][colorIndex]); // grid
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
                    g.setColor(palette[12][colorIndex]);
                    // The seventh slot is always overpainted in the board background colour,
                    // whatever it holds.
                    g.fillRect(22 + x * 12 + 1, 120, 9, 9);
                } else if ((byte) (boardFlags[0][x] & (short) 0x00FF) == -1) {
                    g.setColor(palette[26][colorIndex]); // empty slot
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

}
