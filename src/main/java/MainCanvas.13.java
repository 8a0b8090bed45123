/*
 * Keeps the state of a 7x7 tile puzzle in static fields and paints it with a Graphics context.
 * Board cells and a row of seven bottom slots each pack a value, a colour set, flags and a growth
 * stage into the bits of a short, and the paint methods decode those bits on every frame.
 * initGame() loads the 24-entry tile colour table from colorPalette at paletteIndex and, unless
 * initialized is set, allocates and empties board and attrTable. growTile() and revealTiles()
 * change flag and stage bits. paintBoard() draws the frame, highlights, grid, bottom slots and
 * cells in that order, so each later layer covers the earlier ones.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All fields and methods are static, so every instance shares one game state, and that state
 * persists until initGame() rebuilds it.
 */
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener{

    public static Player player = null;
    public static int pendingAction = 0;
    public static int level = 1;
    public static int lockA;
    public static int bufferPos;
    public static int combo2;
    public static int currentPage;
    public static int rowHeight = 0;
    public static int shapeY;
    public static int elapsedTicks;
    public static int lockA1;
    public static boolean active2 = true;
    public static int firstIndex;
    /**
     * paintBoard() skips the timer when this is 26.
     */
    public static int nextState;
    /** Selects the column of colorPalette used for every colour lookup. */
    public static short paletteIndex = 0;
    /**
     * Together with blinkOn and cardIds[0], decides which layers paintBoard() leaves out and
     * whether paintTiles() highlights the slot at boardX.
     */
    public static boolean paused;
    /**
     * Only element 0 is read here, compared with fixed codes in paintBoard() and paintTiles().
     */
    public static int[] cardIds;
    public static int cursorRow;
    /**
     * Index of the bottom slot that paintTiles() hands to drawCellHighlight() in the listed paused
     * states.
     */
    public static int boardX;
    public static boolean blinkOn = false;
    /** When true, initGame() keeps the existing board and attribute tables. */
    public static boolean initialized = false;
    public static boolean alertShown;
    /**
     * Start of the run in revealTiles(), used as the first board index.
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
     * growTile() advances a stage only while this is above 60.
     */
    public static long animTicks2;
    /**
     * With bannerY 6, added to the y of cells carrying bit 5 in paintCells(); those cells stop
     * being drawn once bannerX + 24 reaches 208.
     */
    public static int bannerX;
    /**
     * Mode switch: 5 makes growTile() act on bottom slots, 6 changes revealTiles() and the drawing
     * of bit-5 cells, and 2 swaps shapes 1 and 3 in paintCells().
     */
    public static int bannerY;
    public static int fieldIndex;
    public static int cursorRow2b;
    public static int cursorRow2c;
    public static int lockE;
    public static int lockF;
    public static int boardX3;
    /**
     * 7x7 cells. Bits 0-4: value (31 = empty), bit 5: special flag,
     * bits 6-7: colour set, bit 10 and bit 14: spreading flags,
     * bits 11-13: special shape / growth stage.
     */
    public static short[][] board;
    /** Row 0: bottom row slots (bits 0-7 value, bits 8/9 flags, bits 10-12 stage). */
    public static short[][] attrTable;
    /** Tile colours, four per colour set. */
    public static int[] channelVolumes = new int[24];
    /**
     * Set by loadImage() and cleared by releaseImage(); it stays null if loading fails.
     */
    public static Image background2;
    /**
     * When false and the game is not paused, paintBoard() returns before drawing the timer.
     */
    public static boolean hasSelection;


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
     * scanning indices 0-5 on both axes. In all other modes it marks b cells from (cursorRow3,
     * cursorCol3), and each marked cell that has bit 5 also marks outward at right angles to the
     * run until an empty cell stops it. Callers must keep the start plus b within 7, because the
     * run indexes board directly.
     */
    public static void revealTiles(int b) {
        int x, y;

        if (bannerY == 6) {
            for (y = 0; y < 6; y++) {
                for (x = 0; x < 6; x++) {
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
        channelVolumes[0] = colorPalette[31][paletteIndex];
        channelVolumes[1] = colorPalette[32][paletteIndex];
        channelVolumes[2] = colorPalette[33][paletteIndex];
        channelVolumes[3] = colorPalette[34][paletteIndex];
        channelVolumes[4] = colorPalette[35][paletteIndex];
        channelVolumes[5] = colorPalette[36][paletteIndex];
        channelVolumes[6] = colorPalette[37][paletteIndex];
        channelVolumes[7] = colorPalette[38][paletteIndex];
        channelVolumes[8] = colorPalette[39][paletteIndex];
        channelVolumes[9] = colorPalette[40][paletteIndex];
        channelVolumes[10] = colorPalette[41][paletteIndex];
        channelVolumes[11] = colorPalette[42][paletteIndex];
        channelVolumes[12] = colorPalette[43][paletteIndex];
        channelVolumes[13] = colorPalette[44][paletteIndex];
        channelVolumes[14] = colorPalette[45][paletteIndex];
        channelVolumes[15] = colorPalette[46][paletteIndex];
        // Entries 16-19 form colour set 4, which draws bottom slots and bit-5 cells. Rows 29 and
        // 30 are read in swapped order, so the dark edge (entry 18) comes from row 30 and the
        // corner (entry 19) comes from row 29.
        channelVolumes[16] = colorPalette[27][paletteIndex];
        channelVolumes[17] = colorPalette[28][paletteIndex];
        channelVolumes[18] = colorPalette[30][paletteIndex];
        channelVolumes[19] = colorPalette[29][paletteIndex];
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
            graphics.setColor(colorPalette[12][paletteIndex]);
            for (int _j = 25; _j < 25 + 111; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 111, _j);
            }
            graphics.setColor(colorPalette[14][paletteIndex]);
            for (int _j = 25; _j < 25 + 112; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 4, _j);
            }
            for (int _j = 25; _j < 25 + 4; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 112, _j);
            }
            graphics.setColor(colorPalette[15][paletteIndex]);
            for (int _j = 25 + 4; _j < 25 + 112; _j++) {
                graphics.drawLine(25 + 24 + 4, _j, 25 + 24 + 7, _j);
            }
            for (int _j = 25 + 4; _j < 25 + 8; _j++) {
                graphics.drawLine(25 + 24 + 4, _j, 25 + 24 + 112, _j);
            }
            graphics.setColor(colorPalette[17][paletteIndex]);
            for (int _j = 25; _j < 25 + 112; _j++) {
                graphics.drawLine(25 + 24 + 108, _j, 25 + 24 + 111, _j);
            }
            for (int _j = 25 + 108; _j < 25 + 111; _j++) {
                graphics.drawLine(25 + 24, _j, 25 + 24 + 112, _j);
            }
            graphics.setColor(colorPalette[16][paletteIndex]);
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

        g.setColor(colorPalette[13][paletteIndex]);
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
        drawDigit(g, 25 + 17, 25 + 76, 25 + 51);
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
                    graphics.setColor(colorPalette[12][paletteIndex]);
                    for (int _j = (25 + 23 + 100 + 1); _j < (25 + 23 + 100 + 1) + 13; _j++) {
                        graphics.drawLine(25 + 23 + (16 * lockF) + 1, _j, (25 + 23 + (16 * lockF) + 1) + (16 - 3), _j);
                    }
                } else if (((byte) (attrTable[0][lockF] & 0x00FF)) == -1 && (slotSrf == 0 || slotSrf == 4 || lockF == 6)) {
                    graphics.setColor(colorPalette[26][paletteIndex]);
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
            drawDigit(g, value, ((x + (16 / 2)) - 4) + 0, ((y + (16 / 2)) - 5) + 0);
        }
    }

}
