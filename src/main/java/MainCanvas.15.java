/*
 * Runs a turn-based tile game on a 208x208 full-screen canvas, with all state held in static
 * fields. A deck of 30 tile types (cardCounts) feeds a six-slot hand in attrTable, and a
 * minutes:seconds countdown is kept and painted by updateTimer and paintTimer. resetGame3 sets up
 * the deck and timer. endRound clears the board marks, refills the hand and restarts the clock. On
 * each tick, checkPlayerTurn sends the current player to human input or computer search.
 * advanceGameFlow then steps the nextState machine until state 17 sets canAct, which lets endRound
 * run again.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Slot i's entry in cellFlags decides whose turn it is: zero takes the human input path and
 * non-zero takes the generateGrid path. Nearly every method reads or writes the shared statics, so
 * call order matters more than arguments.
 */
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static Player player = null;
    public static int phase = 0;
    public static int level = 1;
    public static int bufferPos;
    public static int chunkStart;
    public static int frameIndex;
    public static byte[] fontTable;
    public static int moveCount;
    public static int countdown;
    public static int rowHeight;
    public static int currentPage;
    public static int firstIndex;
    public static int maxLines;
    public static short[] charWidths2 = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 5, 1, 2, 0, 4, 4, 4, 4, 4,
            4, 4, 6, 1, 2};
    /**
     * Passed to setKeyMap by resetGame3 and by switchScreen case 0.
     */
    public static int[] bitmasks = {17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072};
    public static int[] commandCodes = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
    public static boolean busy;
    public static int selection;
    public static boolean dirty2;
    public static boolean gameOver;
    public static int bestScore2;
    public static int drawOffsetY;
    public static int elapsedTicks;
    public static int currentState;
    public static int nextState;
    public static int hitY;
    public static Random random = new Random();
    public static boolean paused;
    public static int flags = 0;
    public static boolean endingFlag = false;
    public static int[] cardIds;
    public static int cursorRow;
    public static int cursorCol = -1;
    public static int baseX;
    public static int baseY;
    public static long blinkTimer;
    public static int boardX;
    public static int boardY;
    public static int boardSize;
    public static boolean blinkOn = false;
    public static int choice;
    public static byte[] bufferB;
    public static int turnCount;
    public static int failCount;
    public static short flags2;
    public static boolean initialized = false;
    public static boolean inSequence = false;
    public static Image[] buttonImages = null;
    public static boolean finished;
    public static int arrowOffset;
    public static boolean isBusy;
    public static boolean fullScreen;
    public static boolean alertShown;
    public static boolean canAdvance;
    public static int lastRowCount;
    /**
     * Indexed by activeIndex and by player index below choice: zero routes a turn to
     * handleHumanTurn, and a non-zero value is passed to setDifficulty in endRound.
     */
    public static byte[] cellFlags;
    public static String bestWord;
    public static int maxUnits;
    public static int combo;
    public static int bonusTotal;
    public static int bannerY;
    public static boolean animating2;
    public static int wordLength;
    public static int gridRow;
    public static int colCount;
    public static int crossLength;
    public static int fieldIndex;
    public static int lastCol;
    /**
     * Each cell is a short bit set; endRound clears bits 5, 10, 11–13 and 14 in every cell before
     * the next round.
     */
    public static short[][] board;
    /**
     * Row 0 holds the six hand slots: the low byte is the tile type (0xFF, read as byte -1, marks
     * an empty slot), bits 8 and 9 are flags and bits 10–12 form a 3-bit field. Row 1 keeps a
     * sign-extended copy of the types.
     */
    public static short[][] attrTable;
    public static Image carImage;
    public static Image altIcon;
    public static int lockA;
    public static int cursorRow2;
    public static int cursorCol2;
    public static int activeIndex;
    public static long elapsedMs2;
    /**
     * modeA holds whole minutes and modeB seconds of the countdown; defaultLevel and defaultTimer
     * are the values they restart from.
     */
    public static byte modeA;
    public static byte modeB;
    public static byte defaultLevel;
    public static byte defaultTimer;
    public static boolean blinkOn2 = false;
    public static long blinkMs;
    public static boolean timeOver;
    public static boolean active = false;
    public static Image[] digitImages;
    public static Image iconFirst;
    /**
     * Remaining tiles per type, 30 entries; drawRandomTile weights its pick by these counts.
     */
    public static byte[] cardCounts;
    /**
     * cursorLeft counts special tiles in the hand; cursorRight and cursorTop (set by countDeck)
     * count special and other tiles left in the deck.
     */
    public static int cursorLeft;
    public static int cursorTop;
    public static int cursorRight;
    public static boolean hitFlag = false;
    /**
     * Counts finished turns; endRound deals a fresh deck at every multiple of choice and resets
     * the count at choice * 2.
     */
    public static int cursorBottom;
    public static long delayMs;
    public static boolean canAct;
    public static boolean inputHeld;
    public static long frozenTime;
    public static int lastError;
    public static boolean hasSelection;
    public static boolean musicQueued = false;
    public static int animPhase;
    public static int animStep3;
    public static int animWidth;
    public static boolean bonusMode = false;
    public static int cursorFrame;
    public static int animCount2;
    public static int deckReady;
    public static int bestTime;
    public static int animGroup;
    public static int lastPlayedCard = -1;
    public static int bitShift;
    public int boardRow;
    public int boardCol;
    public int boardCount;
    public int instanceC;
    public int bitPos;
    public int bytesRead;
    public static long clock;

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
        if (altIcon != null)
            g.drawImage(altIcon, 5, 203, 36);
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
        drawDigit(g, 32 + modeA, 88, 193);
        drawDigit(g, 31, 96, 193);
        drawDigit(g, 32 + modeB / 10, 104, 193);
        drawDigit(g, 32 + modeB % 10, 112, 193);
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
                // back before drawing again.
                while (!canPlaceTile(b = drawRandomTile()))
                    cardCounts[b]++;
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
     * times is refused unless its remaining count is at least cursorTop + cursorRight. For
     * example, with three held, 9 of that type left and 40 tiles in total, it is refused.
     */
    public static boolean canPlaceTile(int type) {
        int m = 0;
        for (int i = 0; i < attrTable[0].length - 1; i++) {
            if ((byte) (attrTable[0][i] & 0xFF) == type)
                m++;
        }
        if (m >= 3 && cardCounts[type] < cursorTop + cursorRight)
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
        setKeyMap(bitmasks);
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
                setKeyMap(bitmasks);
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
        prepareTurn();
        if (delayMs > 0L)
            return;
        if (fullScreen || animating2 || alertShown)
            return;
        if (nextState != 0)
            return;
        if (cellFlags[activeIndex] == 0) {
            handleHumanTurn();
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
        // unless the hand is kept, and a count of 4 (choice * 2) always redeals and resets to 0.
        if (!isHandKept() && cursorBottom != 0 && cursorBottom % choice * 1 == 0)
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
                currentState != 11) || animating2 || alertShown))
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
                        advanceCursor();
                    nextState = (cellFlags[activeIndex] == 0) ? 14 : 15;
                    break;
                }
                finishTurn();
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
}
