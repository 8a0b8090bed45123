/*
 * Lays out, draws and handles keys for the menu pages of a 128x160 canvas. It covers plain and
 * wrapping row lists, selection pages with a picture or colour preview, a text list page and a
 * settings page with a time value and a number value. All state is static and shared. `current`
 * picks the header height through actionTable2 and the page kind through menuLevels. cursorIndex,
 * bonus2, carouselIndex, bufferLen and cellY describe which rows are visible and where. Layout
 * must run before drawing, because the draw methods read bufferLen and cellY. Each key handler
 * walks eventCodes up to eventCount and may relayout or change pages.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener {
    public static Player player                = null;
    public static int mode2                    = 0;
    public static int level                    = 1;
    public static int cols;
    public static int count;
    // IEND chunk that ends a PNG file (length, type, CRC)
    public static byte[] pngTrailer            = {0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44,
                                                  (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
    public static int cursorDepth;
    public static int gridSize;
    /**
     * Read by every key handler up to eventCount; clearing eventCount, as openPageList does, makes
     * the remaining loops see no events.
     */
    public static int[] eventCodes;                 // queued key events
    public static int eventCount               = 0; // events queued this frame
    public static byte[] charWidths;
    public static Image fontImage;
    public static String[] labels              = new String[26];
    public static char[] charBuffer;
    public static int lineHeight;
    /**
     * Not read anywhere in this class.
     */
    public static short[] animTable;
    public static int phase                    = 0;

    public static int current;                      // current page
    public static int cursorIndex;                  // first row of the current page
    public static int bonus2;                       // focused row
    public static int delay;
    /**
     * Kinds used here: 0 shows an item picture for the focused row, and 5 shows a colour tile and
     * makes the focused row's offset from cursorIndex the colour index.
     */
    public static short[] menuLevels           = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 2, 0, 4,
                                                  4, 4, 4, 4, 4, 5, 1, 2};  // page kind per page
    /**
     * An entry of -1 makes the page header 30 pixels tall; any other value makes it 2 * lineHeight
     * + 4, which changes the usable height in every layout formula below.
     */
    public static short[] actionTable2         = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1,
                                                  -1, 45, 4, 7, -1, 98, 99, 103, -1, -1, 41, -1, 4};
    public static short actionParam;
    public static int eventY;
    public static int bottom;
    public static int anchor;
    public static String clockText             = null;
    public static String countText             = null;
    public static int hiScore;
    public static int coins;
    public static int flags;
    public static int dialogCode;
    public static int fieldG;
    public static int nextState;
    public static int fieldI;
    /**
     * Second index into every palette row, so changing it recolours all drawing at once.
     */
    public static short colorIndex;                 // selected colour row of the palette
    public static short fadeLevel2;                 // colour row saved to restore on back
    public static int flagBits;
    public static int bonusTotal;
    public static short flags2;                     // settings bit flags
    public static Image[] frameImages;
    /**
     * Both arrows are vertically centred using the height of arrowFrames[0], so the two images are
     * expected to match in height.
     */
    public static Image[] arrowFrames;              // {left, right}
    public static Image[] itemImages;
    public static boolean buttonDown;
    public static boolean boardFull;
    /**
     * Drawn through its absolute value, so arrows move away from and back toward their text as it
     * cycles.
     */
    public static int arrowOffset;                  // arrow bounce offset
    public static int cellY;                        // total height of the laid-out rows
    public static boolean paused;
    public static boolean disabled;
    public static boolean bonusMode;                // rows scroll as a wrapping list
    /**
     * Also set by confirmSelection to the height of the focused row's box on selection pages.
     */
    public static int cellX;                        // height of the current row
    public static int carouselIndex;
    public static int bufferLen;                    // number of rows that fit on the page
    public static int altScore;
    public static byte alarmMode;
    public static byte alarmSpeed;

    /** Draws the visible rows from the first row of the page downward, centred vertically; returns the y below them. */
    public static int drawRow(Graphics g, int panelX) {
        // Usable height is 160 minus the header minus two frame image heights; half the space it
        // leaves over cellY is the top padding. With lineHeight 10, a non-(-1) action (header 24)
        // and frame height 8, that is 120; with cellY 90 the rows start 15 below panelX.
        int rowY = panelX + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - cellY) / 2;
        int j = cursorIndex;
        for (int i = 0; i < bufferLen; i++) {
            cellX = (countLines(actionTable[j], 119) * lineHeight + 0 + 0);
            // The clip is reset before each row so every slot starts from the same region even if
            // the previous slot narrowed it.
            g.setClip(0, 0, 128, 150);
            paintSlot(g, 2, rowY + 0, 123, cellX, j);
            rowY += (cellX + 0 + 0);
            j = nextChoice(j);
        }

        // Adds the same padding again, so the returned y also includes the empty band below the
        // rows and callers can place content after it.
        return rowY + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - cellY) / 2;
    }

    /** Counts how many rows of the given width fit on the page and stores their total height in {@link #cellY}. */
    public static void layoutItems(int limit, int step) {
        // The wrapping list measures from the focused row; the plain list measures from the first
        // row of the page.
        int[] k = {bonusMode ? bonus2 : cursorIndex};
        int h = 0;
        bufferLen = 0;
        cellX = 0;
        // An entry of -1 ends the page's rows; the loop can also stop earlier when the next row
        // would overflow.
        while (actionTable[k[0]] != -1) {

            cellX = 0 + (countLines(actionTable[k[0]], limit - 2 - 2) * lineHeight + 0 + 0);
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
                    k[0] = nextChoiceWrap(k[0]);
                } else {
                    k[0] = prevChoiceWrap(k[0]);
                }
            } else {
                k[0] = nextChoice(k[0]);
            }

        }
        // cellY includes step for each counted row, and cellX is left holding the height of the
        // last row measured.
        cellY = h;
    }

    /** Draws the visible rows of the wrapping list, starting carouselIndex rows above the focused one; returns the y below them. */
    public static int drawRowReversed(Graphics g, int panelX) {
        int rowY = panelX + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - cellY) / 2;

        int k = bonus2;
        // Stepping back carouselIndex rows puts the focused row at position carouselIndex among
        // the drawn rows.
        for (int i = 0; i < carouselIndex; i++) {
            k = prevChoiceWrap(k);
        }
        for (int i = 0; i < bufferLen; i++) {

            cellX = (countLines(actionTable[k], 119) * lineHeight + 0 + 0);
            g.setClip(0, 0, 128, 150);
            paintSlot(g, 2, rowY + 0, 123, cellX, k);
            rowY += (cellX + 0 + 0);
            k = nextChoiceWrap(k);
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
                    if (canMove()) {
                        // With bit 13 of flags2 set, a focused row whose entry is 30 starts action
                        // 64 instead of the row's normal action.
                        if ((flags2 & 8192) >> 13 == 1) {
                            if (actionTable[bonus2] == 30) {

                                startAction(64, (short) 0, 0L, true);
                                return;
                            }
                        }
                        handleAction();
                        return;
                    }
                    break;
                }
                case 32768: {

                    if (hasNavHistory()) {
                        restoreNav();
                    }

                    break;
                }
                case 35651588: {

                    movePrevChoice(true);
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

                    moveNextChoice(true);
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
        measureMaxWidth(119);
        // The row box height drawCardPanel lays out around comes from delay lines of text.
        cellX = delay * lineHeight;
        if (menuLevels[current] == 0) {
            // Bit 1 of flags2 decides whether the first row or the second row of the page gets the
            // initial focus.
            bonus2 = ((flags2 & 2) >> 1) == 1 ? cursorIndex : cursorIndex + 1;
        }
        if (menuLevels[current] == 5) {
            // The current colour is kept in fadeLevel2 so that the back key in handleInput can
            // undo any colour previewed while moving.
            fadeLevel2 = colorIndex;
            bonus2 = cursorIndex + colorIndex;
            reloadState();
        }
        loadEffectImages();
        refreshHud();
    }

    /** Draws a colour preview tile with bevelled bars and a 12-pixel grid. */
    public static void drawFrame(Graphics g, int width, int height, int x, int y) {
        // Palette rows 12 to 17 give the tile body, bars and grid line colours for the selected
        // colour row.
        g.setColor(palette[12][colorIndex]);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
        g.setColor(palette[14][colorIndex]);
        g.fillRect(x + 1, y + 1, 4, height);
        g.setColor(palette[15][colorIndex]);
        g.fillRect(x + 1 + 4, y + 1 + 4, 3, height - 4);
        g.setColor(palette[17][colorIndex]);
        g.fillRect(x + 1, y + height - 4 + 1, width, 3);
        g.setColor(palette[16][colorIndex]);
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
        g.setColor(palette[13][colorIndex]);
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
        paintHeader(g, 2, Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
        Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2);
        // Simplifies to header height + frame height - frame height / 4. With header 24 and frame
        // height 8 that is 24 + 8 - 2 = 30, the first y below the header.
        int bot = 160 - Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight();

        g.setClip(0, 0, 128, 150);
        g.setColor(paused ? palette[1][colorIndex] : palette[0][colorIndex]);
        // The 38x38 box and the row button below it are centred together in the usable height.
        // With 120 usable pixels and cellX 20, the padding is (120 - 38 - 28) / 2 = 27, the box
        // starts at bot + 27 and the button at bot + 94.
        g.fillRect(45, bot + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2, 38, 38);
        switch (menuLevels[current]) {
            case 0:
                if (itemImages != null) {
                    // Pictures are indexed by the focused row's offset from the page's first row,
                    // and each is centred in the 38-pixel box.
                    g.drawImage(itemImages[bonus2 - cursorIndex], 45 + (38 - itemImages[0].getWidth()) / 2, bot + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2 + (38 - itemImages[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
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
        paintButton(g, 14, bot + (38 + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2 + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() - 38 - (cellX + 4 + 2 + 2)) / 2) + 2, 100, cellX + 4, bonus2);

        paintCorners(g);
    }

    /** Key handling for a selection page. */
    public static void handleInput() {
        for (int i = 0; i < eventCount; i++) {
            switch (eventCodes[i]) {
                case 1024:
                case 6176: {
                    if (canMove()) {

                        // The page kind and page index are captured first, because handleAction
                        // may switch to another page and change `current`.
                        short interpre2 = menuLevels[current];
                        int mode2temp = current;
                        handleAction();
                        if (interpre2 == 0) {
                            // A kind-0 page whose action leads to page 19 returns straight to the
                            // previous page instead.
                            if (current == 19) {
                                restoreNav();
                            }
                            if (!paused) {
                                if (((flags2 & 2) >> 1) == 1) {
                                    if (mode2temp != 0) {
                                        // Not attempted when the action was taken from page 0.
                                        tryLaunch("a0.mid");
                                    }
                                } else {
                                    reloadState();
                                }
                            }
                        }
                    }

                    break;
                }
                case 32768: {

                    if (hasNavHistory()) {
                        if (menuLevels[current] == 5) {
                            // Leaving a colour page without confirming brings back the colour
                            // saved by confirmSelection.
                            colorIndex = fadeLevel2;
                        }
                        restoreNav();
                    }
                    break;
                }
                case 8912912: {

                    movePrevChoice(true);
                    if (menuLevels[current] == 5) {
                        // Keeps the live preview in step with the focus: the colour index is the
                        // focused row's offset from the page's first row.
                        colorIndex = (short) (bonus2 - cursorIndex);
                    }
                    refreshHud();
                    break;
                }
                case 17825856: {

                    moveNextChoice(true);
                    if (menuLevels[current] == 5) {
                        colorIndex = (short) (bonus2 - cursorIndex);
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
        int[] k = new int[countChoices()];
        for (int i = 0; i < k.length; i++) {
            k[i] = actionTable[cursorIndex + i];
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
        paintHeader(g, 2, Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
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
                        // In a popup both confirm and back close the list by switching to state 0
                        // and stop processing further events.
                        changeState2(0);
                        return;
                    }
                    if (canMove()) {
                        handleAction();
                    }

                    break;
                }
                case 32768: {
                    // When the page's first entry is 102, the back key is ignored and the
                    // remaining events of the frame are dropped.
                    if (actionTable[cursorIndex] == 102) {
                        return;
                    }
                    if (disabled) {
                        changeState2(0);
                        return;
                    }
                    if (hasNavHistory()) {
                        restoreNav();
                    }
                    break;
                }

                default: {
                    if (disabled) {
                        // The two codes excluded here are the same scroll codes handleKeys uses,
                        // so a popup closes on any key except scrolling.
                        if ((eventCodes[i] != 35651588) && (eventCodes[i] != 71303424)) {
                            changeState2(0);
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
        if (bufferLen < countChoices()) {
            bonusMode = true;
            layoutItems(100, 0 + 0 + 0 + lineHeight + 0 + 0);
        } else {
            bonusMode = false;
        }
        refreshScores();
        // Bits 8 to 12 of flags2 hold the value in fives: a field of 6 gives 30.
        hiScore = (((flags2 & 7936) >> 8) * 5);
        coins = alarmMode;
        flags = alarmSpeed;
        // minutes:seconds with two-digit seconds
        clockText = "" + (coins) + ":" + ((flags) / 10) + ((flags) % 10);
        countText = "" + hiScore;
        refreshHud();

    }

    /** Draws the settings page, with scroll arrows above and below when the list wraps. */
    public static void drawScreen(Graphics g) {
        int w = 0, x = 0;
        paintHeader(g, 2, Math.max(0, (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30)) + frameImages[0].getHeight() / 2) / 2), 124, 2 * lineHeight + 2 + 2);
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
            int w = (countLines(actionTable[j], 96) * lineHeight + 0 + 0);
            cellX = w;

            {
                g.setClip(0, 0, 128, 150);
                paintSlot(g, 14, gapStep + 0, 100, w + 0, j);
                // The value line is drawn directly under the row's text, and each row then
                // advances by its text height plus one line plus a gap.
                drawEntry(g, 14, gapStep + (w + 0), 100, j);
            }
            gapStep = gapStep + (w + 0) + (0 + 0 + lineHeight + 0 + 0) + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() + 5 - cellY) / (bufferLen + 1);

        } while ((j = nextChoice(j)) - cursorIndex < bufferLen);

        return gapStep;
    }

    /** Draws the value line of row {@code i} (time or number), with arrows when that row is focused and can still change. */
    public static void drawEntry(Graphics g, int modeIn, int y, int w, int i) {
        g.setClip(0, 0, 128, 160);
        // The value line is highlighted only for the focused row, using the same width as the row
        // slot.
        if (i == bonus2) {
            g.setColor(palette[2][colorIndex]);
            g.fillRect(modeIn, y, w, lineHeight + 0 + 0);
        }
        switch (actionTable[i]) {

            case 43: {
                if (actionTable[bonus2] == 43) {
                    // Arrows appear only on the focused row of this kind. The right arrow shows
                    // while the total time is under 180 seconds, so 2:55 (175) still shows it and
                    // 3:00 hides it; the left arrow shows above 25 seconds.
                    if (coins * 60 + flags < 180) {
                        g.drawImage(arrowFrames[1], (modeIn + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    if (coins * 60 + flags > 25) {
                        g.drawImage(arrowFrames[0], (modeIn - arrowFrames[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset)), y + (lineHeight + 0 + 0 - arrowFrames[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawStringAt(g, clockText, modeIn + w / 2, y, 1);
                break;
            }
            case 44: {
                if (actionTable[bonus2] == 44) {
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

        int k = bonus2;
        // Starting carouselIndex rows before the focused row keeps the focused row where
        // handleKeys placed it among the visible rows.
        for (int i = 0; i < carouselIndex; i++) {
            k = prevChoiceWrap(k);
        }
        for (int i = 0; i < bufferLen; i++) {
            int w = (countLines(actionTable[k], 96) * lineHeight + 0 + 0);
            cellX = w;
            {
                paintSlot(g, 14, gapStep + 0, 100, w + 0, k);
                drawEntry(g, 14, gapStep + (w + 0), 100, k);
            }
            gapStep = gapStep + (w + 0) + (0 + 0 + lineHeight + 0 + 0) + (160 - (actionTable2[current] != -1 ? 2 * lineHeight + 2 + 2 : 30) - frameImages[0].getHeight() - frameImages[0].getHeight() + 5
                    - cellY) / (bufferLen + 1);
            k = nextChoiceWrap(k);
        }
        return gapStep;
    }

}
