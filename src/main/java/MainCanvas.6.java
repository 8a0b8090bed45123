/*
 * Runs a fixed 208 by 208 pixel full-screen canvas whose behaviour depends on the scene type
 * stored in charWidths2 at currentPage. enterScene prepares a scene, updateFrame passes each
 * tick's buffered key codes (keyCodes2, keyCount) to that scene's update method, and paintScene
 * draws the matching scene. The update and paint sides share all their state through static
 * fields. Scene type 3 edits a price and a time and packs them into flags2. Type 4 shows text
 * lines and can gather up to ten names from colData. The other types share one default item view.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every field and method is static, so the update and paint methods below share the scene state
 * directly rather than passing it as arguments.
 */
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static Player player = null;
    public static int phase = 0;
    /**
     * loadNames reads this after resetFrameTime to measure how many milliseconds each polling pass
     * took.
     */
    public static long clockMillis;
    public static int bufferPos = 1;
    public static int chunkStart;
    public static int frameIndex;
    // PNG IEND chunk: zero length, "IEND" and its CRC
    public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static int frameCount;
    public static int frameDelay;
    public static int scrollOffset = 0;
    /**
     * Holds the key codes buffered since the last update. Only the first keyCount entries are
     * valid, and every update method handles them in order within one call.
     */
    public static int[] keyCodes2;
    /**
     * Count of valid entries in keyCodes2. loadNames and runLoadScene set it to zero so that
     * pending keys are dropped.
     */
    public static int keyCount = 0;
    public static int cursorCount;
    public static byte[] charWidths;
    public static Image fontImage;
    public static int stepCount;
    public static String[] labels = new String[26];
    public static char[] charBuffer;
    public static int moveCount;
    public static int countdown;
    public static int rowHeight;
    public static byte[][] bitmapRows;
    public static short[] enemyPositions;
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
    public static int combo2;
    /**
     * Holds a scene type for each page. Types 1 to 4 have their own update and paint methods, and
     * every other value, including 0, 5 and 6, uses the default scene.
     */
    public static short[] charWidths2 = {
            0, 1, 1, 2, 2, 2, 0, 2, 3, 4,
            4, 4, 2, 4, 4, 1, 1, 2, 5, 1,
            2, 0, 4, 4, 4, 4, 4, 4, 4, 6,
            1, 2
    };
    public static short[] charHeights = {
            7, -1, -1, -1, 31, 35, 7, 76, 42, 50,
            77, 78, 51, -1, -1, -1, -1, 45, 33, -1,
            4, 7, 105, -1, 98, 99, 103, -1, -1, 41,
            -1, 4
    };
    /**
     * Holds exactly the key-command codes that the update methods compare keyCodes2 entries
     * against.
     */
    public static int[] commandCodes = {
            17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768
    };
    /**
     * Gates both updateFrame and paintScene. enterScene clears it while a scene is being rebuilt.
     */
    public static boolean active2 = true;
    public static int selection;
    public static short cursor;
    public static int lastKey = -1;
    public static int spaceBuilt;
    public static int cursorX2;
    public static int scoreValue;
    public static int statusIndex;
    public static int animStep = 1;
    public static int cursorX;
    public static Image[] frameImages;
    public static int anim = 0;
    /**
     * Holds ten name slots, where an empty string marks a free slot. addName needs every slot to
     * be non-null, which loadNames ensures first.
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
    public static int currentState;
    public static int bestScore;
    public static int nextState;
    public static short paletteIndex = 0;
    public static short savedHighlight;
    public static byte bonusTime;
    public static int aimIndex;
    /**
     * Bit 1 decides whether the default scene resets or plays audio. Higher bits hold the settings
     * that updateSettings writes and refreshClock reads back.
     */
    public static short flags2;
    public static Image[] buttonImages = null;
    public static Image[] arrowImages = null;
    public static Image[] cellIcons = null;
    public static boolean hasFocus;
    public static boolean finished;
    /**
     * Cycles so that its absolute value bounces between 0 and half the arrow width. paintTimeValue
     * pushes the arrows outward by that amount.
     */
    public static int arrowOffset;
    public static int colOffset;
    public static boolean fullScreen;
    public static boolean alertShown;
    public static boolean circularMode;
    /**
     * Pixel height of the text block for the item currently being laid out. Each layout pass
     * rewrites it before using it for positions.
     */
    public static int fadeStep;
    /**
     * The row within the visible window where the selection sits. paintSelectedRows starts drawing
     * cursorOffset items before combo2.
     */
    public static int cursorOffset;
    /**
     * Number of item rows visible at once in the price scene, which also sets how the spare
     * vertical space is divided.
     */
    public static int blinkPhase;
    public static int lastRowCount;
    public static int altDir;
    public static boolean animating2;
    /**
     * Name bytes stored in 7-byte slots, scanned by loadNames on every polling pass.
     */
    public static byte[] colData;
    public static byte defaultLevel;
    public static byte defaultTimer;
    public static boolean active = false;
    public static long clock;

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
        g.setColor(colorPalette[!fullScreen ? 0 : 1][paletteIndex]);

        // Fills the square by drawing one horizontal line per pixel row, 56 rows in all.
        for (int y = top + (44 - (fadeStep + 4 + 2 + 2)) / 2; y < top + (44 - (fadeStep + 4 + 2 + 2)) / 2 + 56; y++) {
            g.drawLine(76, y, 132, y);
        }

        switch (charWidths2[currentPage]) {
            case 0:
                // Centres the icon for the selected item's position inside the square, using
                // cellIcons[0]'s size for every icon.
                if (cellIcons != null) {
                    g.drawImage(cellIcons[combo2 - firstIndex], 76 + (56 - cellIcons[0].getWidth()) / 2,
                            top + (44 - (fadeStep + 4 + 2 + 2)) / 2 + (56 - cellIcons[0].getHeight()) / 2, 20);
                }
                break;
            case 5:
                // For type 5 the fill grows 3 pixels on each side and becomes 63 rows tall, making
                // a frame around the image.
                for (int y = top + (44 - (fadeStep + 4 + 2 + 2)) / 2 - 3; y < top + (44 - (fadeStep + 4 + 2 + 2)) / 2 - 3 + 63; y++) {
                    g.drawLine(73, y, 136, y);
                }

                if (frameImages != null) {
                    // Picks the image by item position plus anim, which runs from 0 to 19. Anchor
                    // 3 is HCENTER|VCENTER, so the image is centred on x 104, the middle of the
                    // square.
                    g.drawImage(frameImages[combo2 + anim - firstIndex], 104,
                            top + (44 - (fadeStep + 4 + 2 + 2)) / 2 + 28, 3);
                }
                break;
            case 6: {
                int panelWidth = 80;
                int panelHeight = 80;
                int panelX = 64;
                int panelY;
                // use a smaller panel when the large one would reach past the item row
                if ((panelY = top + (44 - (fadeStep + 4 + 2 + 2)) / 2 - 12) + 80
                        > top + (56 + (44 - (fadeStep + 4 + 2 + 2)) / 2 + (44 - (fadeStep + 4 + 2 + 2)) / 2) + 2) {
                    // Example: with fadeStep 30 the square's top is 72, so panelY is 60 and the
                    // large panel ends at 140. The item row starts at 133, so the 64-pixel panel
                    // at x 72 is used instead. Both sizes stay centred on x 104.
                    panelWidth = 64;
                    panelHeight = 64;
                    panelX = 72;
                }

                drawPanel(g, panelWidth, panelHeight, panelX, panelY);
                break;
            }
            default:
                break;
        }

        // The text box is fadeStep + 4 pixels tall and starts two pixels below the square's lower
        // margin.
        drawSelectedItem(g, 49, top + (56 + (44 - (fadeStep + 4 + 2 + 2)) / 2 + (44 - (fadeStep + 4 + 2 + 2)) / 2) + 2,
                110, fadeStep + 4, combo2);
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
                        short pageType = charWidths2[currentPage];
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
                        if (charWidths2[currentPage] == 6) {
                            paletteIndex = savedHighlight;
                        }

                        if (charWidths2[currentPage] == 5) {
                            if ((flags2 & 2) >> 1 == 1) {
                                resetAudio();
                            }

                            releaseImages2();
                        }

                        restoreIndex();
                    }
                    break;
                case 8912912:
                    if (charWidths2[currentPage] == 5) {
                        // On type 5 pages this key steps anim backwards with wrap-around (0 goes
                        // to 19) instead of moving the selection.
                        anim = anim > 0 ? anim - 1 : 19;
                        break;
                    }

                    moveBackward(true);
                    if (charWidths2[currentPage] == 6) {
                        // On type 6 pages the selected item's position becomes the live palette
                        // index, which previews the colour.
                        paletteIndex = (short) (combo2 - firstIndex);
                    }

                    updateButtons();
                    break;
                case 17825856:
                    if (charWidths2[currentPage] == 5) {
                        anim = anim < 19 ? anim + 1 : 0;
                        break;
                    }

                    moveForward(true);
                    if (charWidths2[currentPage] == 6) {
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
            indices[n] = charMap[firstIndex + n];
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
            for (int start = 0; start < colData.length; start += 7) {
                int length;
                // Stops at the first -1 byte or after 7 bytes. The scan relies on colData's length
                // being a multiple of 7.
                for (length = 0; length < 7 && colData[start + length] != -1; ++length) {
                }

                if (length > 7) {
                    length = 7;
                }

                // The bytes are turned into characters with the platform's default encoding.
                addName(new String(colData, start, length));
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
                    if (charMap[firstIndex] == 102) {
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
        circularMode = false;
        measureItems(110, rowHeight + 0 + 0 + 2 + 2);
        if (blinkPhase < countPages()) {
            circularMode = true;
            measureItems(110, rowHeight + 0 + 0 + 2 + 2);
        } else {
            circularMode = false;
        }

        fitVisibleItems();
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
        if (circularMode) {
            int x = (208 - buttonImages[0].getWidth()) / 2;
            int y = 208 - Math.max(0, 4) - 170 + 35 - buttonImages[0].getHeight();
            drawScrollButton(g, x, y, 0);
        }

        int top = 208 - Math.max(0, 4) - 170 + 35;
        int bottom =
                circularMode ?
                        paintSelectedRows(g, top) :
                        paintListRows(g, top);
        if (circularMode) {
            int x = (208 - buttonImages[0].getWidth()) / 2;
            drawScrollButton(g, x, bottom, 1);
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
        int y = top + (100 - colOffset) / (blinkPhase + 1);

        do {
            fadeStep = countLines(charMap[index], 106) * rowHeight + 0 + 0;
            g.setClip(0, 0, 208, 193);
            drawItem(g, 49, y + 2, 110, fadeStep, index);
            int valueY = y + (fadeStep + 2 + 2);
            paintTimeValue(g, 49, valueY + 2, 110, index);
            y = valueY + (rowHeight + 0 + 0 + 2 + 2) + (100 - colOffset) / (blinkPhase + 1);
        } while ((index = nextIndex(index)) - firstIndex < blinkPhase);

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
            g.setColor(colorPalette[2][paletteIndex]);

            for (int line = y; line < y + (rowHeight + 0 + 0); ++line) {
                g.drawLine(x, line, x + width, line);
            }
        }

        String text;
        switch (charMap[index]) {
            case 43:
                if (charMap[combo2] == 43) {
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
                if (charMap[combo2] == 44) {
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
        int y = top + (100 - colOffset) / (blinkPhase + 1);
        int index = combo2;

        for (int n = 0; n < cursorOffset; ++n) {
            index = wrapPrevIndex(index);
        }

        for (int n = 0; n < blinkPhase; ++n) {
            fadeStep = countLines(charMap[index], 106) * rowHeight + 0 + 0;
            drawItem(g, 49, y + 2, 110, fadeStep, index);
            int valueY = y + (fadeStep + 2 + 2);
            paintTimeValue(g, 49, valueY + 2, 110, index);
            y = valueY + (rowHeight + 0 + 0 + 2 + 2) + (100 - colOffset) / (blinkPhase + 1);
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
                    if (charMap[combo2] == 44) {
                        if (priceAmount > 15) {
                            priceAmount -= 5;
                            message = "" + priceAmount;
                        }
                        break;
                    }

                    if (charMap[combo2] == 43 &&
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
                    if (charMap[combo2] == 44) {
                        if (priceAmount < 60) {
                            priceAmount += 5;
                            message = "" + priceAmount;
                        }
                        break;
                    }

                    if (charMap[combo2] == 43 &&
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
                        if (circularMode) {
                            measureItems(110, rowHeight + 0 + 0 + 2 + 2);
                        } else {
                            cursorOffset = blinkPhase - 1;
                        }
                    } else {
                        cursorOffset = cursorOffset - 1;
                    }

                    hasFocus = true;
                    break;
                case 71303424: {
                    moveForward(true);
                    updateButtons();
                    int nextOffset;
                    // When the cursor is already on the bottom row, circular mode re-measures and
                    // keeps it on the last row. Non-circular mode wraps it back to row 0.
                    if (cursorOffset + 1 >= blinkPhase) {
                        if (circularMode) {
                            measureItems(110, rowHeight + 0 + 0 + 2 + 2);
                            nextOffset = blinkPhase - 1;
                        } else {
                            nextOffset = 0;
                        }
                    } else {
                        nextOffset = cursorOffset + 1;
                    }

                    cursorOffset = nextOffset;
                    finished = true;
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
            if (charWidths2[currentPage] != 1 && charWidths2[currentPage] != 6) {
                drawFrames(g);
            }
        } else if (fullScreen) {
            drawBorder(g, 0, 0, 208, 208);
        } else {
            drawBorder(g, 5, 5, 198, 198);
        }

        switch (charWidths2[currentPage]) {
            case 1:
                paintMenu(g);
                // When a type 1 slide is running, it is painted on top of the menu.
                if (animating2) {
                    paintSlide(g);
                    return;
                }
                break;
            case 2:
                paintMenu2(g);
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
                resetLayout();
                break;
            case 3:
                refreshClock();
                break;
            case 4:
                runLoadScene();
                break;
            default:
                initDefaultScene();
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

        switch (charWidths2[currentPage]) {
            case 1:
                if (animating2) {
                    advanceSlide(time);
                    return;
                }
                animate();
                return;
            case 2:
                updateAnimation(time);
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
            buttons = charMap[firstIndex] == 102 ?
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
}
