/*
 * Runs a single game screen as a state machine. updateScene moves currentState each tick through
 * loading, two background countdowns and navigation, and into state 9, which is the game;
 * renderScene paints whatever the current state needs. Almost all state is held in public static
 * fields that every method shares, so the order of calls matters. Key input sits in
 * keyCodes2[0..keyCount) and is read by handleBoardKeys, processMenuEvents and applyTriggers,
 * which change cursorRow, nextState and flags. While paused in state 9, updateGame runs a
 * per-stage sub-machine keyed on cursorRow, and it uses stage and cardIds[0] to choose the
 * scripted board contents.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All game state is static, so every instance of the canvas shares one game. The four instance
 * fields at the end are the only per-object state.
 */
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static Player player = null;
    public static int soundTrack = 0;
    public static int level = 1;
    public static boolean blinkPending = false;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount;
    public static int frameTime;
    public static int loadStep = 0;
    /**
     * Only the first keyCount entries are meaningful, and each input handler loops over exactly
     * that prefix.
     */
    public static int[] keyCodes2;
    public static int keyCount = 0;
    public static int cursorCount;
    public static byte[] fontTable;
    public static Image fontImage;
    public static int menuIndex;
    public static byte[][] cachedTiles = new byte[26][];
    public static int selectedItem = -1;
    public static int lineCount;
    public static int lineSpacing;
    public static int rowHeight;
    public static byte currentPack;
    public static int currentPage;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    /**
     * These are the codes handed to setKeyMap in processMenuEvents. The last three also appear as
     * the case labels in handleBoardKeys and processMenuEvents, and the first four are matched by
     * applyTriggers.
     */
    public static int[] commandCodes = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
    public static boolean active2 = true;
    public static boolean busy;
    public static int scrollSpeed;
    public static boolean suspended;
    public static int cursorX;
    public static int cursorY;
    public static int cursorStep;
    public static int pageCount = 1;
    public static int pageOffset;
    public static Image[] frameImages;
    public static int anim = 0;
    /**
     * labelFor serves these ten strings for label indexes 16 upward, so index 16 reads labels2[0].
     */
    public static String[] labels2 = new String[10];
    public static String clockText = null;
    public static int currentState;
    public static int bestScore;
    public static int nextState;
    public static int lastKey;
    public static short paletteIndex = 0;
    public static boolean paused;
    public static int flags = 0;
    public static boolean endingFlag = false;
    /**
     * startGame creates this as a one-element array and resetSession sets it back to null.
     * cardIds[0] is the value that beginLevel, applyTileMap and the cursorRow 31 and
     * handleMenuSelection branches switch on.
     */
    public static int[] cardIds;
    public static int cursorRow;
    /**
     * A value of -1 means no stage is running; handleMenuSelection restores it after the last
     * stage. Values 5, 6 and 7 select the scripted boards.
     */
    public static int stage = -1;
    public static int iX;
    public static int iY;
    public static int mapW;
    public static int mapH;
    public static long timerMs;
    public static int boardX;
    public static int boardY;
    public static int boardSize;
    public static boolean blinkOn = false;
    public static byte[] bufferA;
    public static int choice;
    public static byte[] bufferB;
    public static byte bonusTime;
    public static int highScore;
    public static int aimIndex;
    public static int tileCount;
    public static int[] scoreTable = null;
    public static int tileIndex;
    public static Image[] buttonImages = null;
    public static int tileOffset;
    public static boolean fullScreen;
    public static boolean alertShown;
    public static int messageTimer;
    public static byte[] cellFlags;
    public static int cursorRow3;
    public static int cursorCol3;
    public static int bestDir;
    public static boolean animating2;
    public static byte[] wordBuffer;
    public static int wordLength;
    public static int messageIndex;
    /**
     * Each cell packs two fields into a short. The scripted writes keep the high byte through &
     * 0xff00 and replace only the low byte.
     */
    public static short[][] board;
    /**
     * Row 0 entries carry flag bits 0x100, 0x200 and 0x1c00 above a low-byte value. applyTileMap
     * copies those low bytes into row 1.
     */
    public static short[][] attrTable;
    public static int lockA;
    public static int attemptsLeft;
    public static int attemptsMax;
    public static int activeIndex;
    public static boolean hintVisible = false;
    public static int hintX;
    public static int hintY;
    public static int hintStep;
    public static int hintTimer;
    public static long delayMs;
    public static boolean canAct;
    public static int animationPhase;
    public static int animY;
    public static int animTargetY;
    public static int slideX;
    public static int slideY;
    public static int animWidth;
    public static int animHeight;
    public static int animOffset;
    public static int slideStep;
    public static int slideTimer;
    public static int lastSound = -1;
    public static boolean active3;
    public int boardCol;
    public int boardCount;
    public int instanceC;
    public int bitPos;

    /**
     * Maps a label index to display text. Indexes 10 and 11, and anything below 16 without a case,
     * fall through to the empty string.
     */
    public static String labelFor(int index) {
        switch (index) {
            case 0: return new StringBuffer().append("").append(highScore).toString();
            case 1: return new StringBuffer().append("").append(aimIndex).toString();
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
            case 12: return pageText(10 + activeIndex);
            case 13: return "*";
            case 14: return "0.5.1";
            // In the game state 9 this shows bonusTime. Everywhere else it shows anim plus one, so
            // an anim of 0 displays as "1".
            case 15: return currentState == 9?new StringBuffer().append("").append(bonusTime).toString():new StringBuffer().append("").append(anim + 1).toString();
            default: {
                if(index >= 16 && index <= 26) {
                    return new StringBuffer().append("").append(labels2[index - 16]).toString();
                }
                return "";
            }
        }
    }

    /**
     * Runs once per tick with the elapsed milliseconds. busy work runs even while suspended, but
     * nothing else does.
     */
    private static final void updateScene(long _ms) {
        if(busy) MainCanvas.update(_ms);
        if(suspended) {
            return;
        }
        switch (currentState) {
            // The state is switched to 1 before the loads run, so this one-time setup never
            // repeats on the next tick. Pack 0 is loaded last, and a collection is requested after
            // the loads.
            case 0: {
                MainCanvas.currentState = 1;
                MainCanvas.loadStrings();
                MainCanvas.loadImageSet(0);
                MainCanvas.initPalette();
                MainCanvas.initLayout();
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
                MainCanvas.checkInputFlags();
                MainCanvas.updateFrame(_ms);
                break;
            }
            case 9: {
                // While a stage is paused and no full-screen frame or alert is showing, only the
                // stage sub-machine in updateGame runs. The return skips the state and flow
                // updates below.
                if(paused && !fullScreen && !alertShown) {
                    endRound();
                    MainCanvas.updateGame(_ms);
                    return;
                }
                endRound();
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
                AppMidlet.quit();
                break;
            }
            default: {
                currentState = 0;
                break;
            }
        }
    }

    public static final void enterMenuScene() {
        // State 13 saves and quits on the next tick, so the level is unloaded first.
        currentState = 13;
        MainCanvas.unloadLevel();
    }

    public static final void refreshView() {
        MainCanvas.resetAudio();
    }

    public static final void resetGame() {
        MainCanvas.restoreScreen();
        MainCanvas.resetFrameTime();
        active2 = true;
    }

    /**
     * The audio reset comes first, before any drawing. Before state 4 the screen is only cleared.
     */
    private static final void drawHud(Graphics g) {
        MainCanvas.resetAudio();
        if(currentState < 4) {
            MainCanvas.clearScreen();
            return;
        }
        g.setClip(0, 0, 208, 208);
        MainCanvas.fillBackground(g, 0, 0, 208, 208);
        // The text is centred vertically around y 104. For example, if measureText returns 3 lines
        // and rowHeight is 16, the text starts at 104 - 3*8 = 80 and ends at 128.
        MainCanvas.drawText(g, 9, 5, 104 - measureText(9, 198) * (rowHeight >> 1), 198, 104 + measureText(9, 198) * (rowHeight >> 1), 0, 3);
        g.setClip(0, 0, 208, 208);
    }

    private static final void renderScene(Graphics g) {
        // Nothing is painted when both low bits of level are set, for example when level is 3 or
        // 7. The same happens when active2 is false; resetGame turns active2 back on.
        if((level & 3) == 3) {
            return;
        }
        if(!active2) {
            return;
        }
        switch (currentState) {
            case 2: 
            case 4: {
                MainCanvas.paintBackground(g);
                break;
            }
            case 7: {
                MainCanvas.paintFrame(g);
                break;
            }
            case 9: {
                // A pending blink paints the screen one extra time and then clears the flag, so
                // this extra paint happens once per request.
                if(blinkPending) {
                    MainCanvas.paintScreen(g);
                    blinkPending = !blinkPending;
                }
                // The layers are drawn back to front: screen, board and board cursor, then the
                // menu and the second board pass. A full-screen frame or alert replaces the board
                // layers.
                if(!fullScreen && !alertShown) {
                    MainCanvas.paintScreen(g);
                    MainCanvas.paintBoard(g);
                    MainCanvas.drawBoardCursor(g);
                }
                if(!paused) {
                    MainCanvas.paintMenu3(g);
                }
                if(!fullScreen && !alertShown) {
                    MainCanvas.drawBoard(g);
                }
                if(nextState == 26) {
                    MainCanvas.paintLevelIntro(g);
                }
                if(animating2) {
                    MainCanvas.paintSlide(g);
                } else if(fullScreen || alertShown) {
                    MainCanvas.paintFrame(g);
                }
                if(paused) {
                    MainCanvas.paintLines(g);
                }
                MainCanvas.paintOverlays(g);
                break;
            }
        }
        // The dialog and overlays are drawn after the scene so they appear on top. In state 9,
        // when busy is set, paintOverlays therefore runs twice.
        if(busy) {
            MainCanvas.paintDialog(g);
        }
        if(busy) {
            MainCanvas.paintOverlays(g);
        }
    }

    /**
     * Keys are ignored while nextState is 23 or 24. In those states updateGame is driving the flow
     * itself.
     */
    public static final void handleBoardKeys() {
        if(nextState != 24 && nextState != 23) {
            for(int _i = 0; _i < keyCount; _i++) {
                switch (keyCodes2[_i]) {
                    case 6176: 
                    case 1024: {
                        // When the card is 148 the row goes to 25, which waits for the board to
                        // settle. Every other card goes to row 3.
                        cursorRow = cardIds[0] == 148?25:3;
                        MainCanvas.setCommandSet(7);
                        break;
                    } 
                    case 32768: {
                        // Code 32768 only starts the event while the stage is in its play row,
                        // cursorRow 2.
                        if(cursorRow == 2) {
                            MainCanvas.startEvent(21, (short)5, -1L, true);
                        }
                        break;
                    } 
                }
            }
        }
    }

    public static final void checkInputFlags() {
        // An odd cursorCount is consumed here and reset to 0. active3 is only raised if this
        // happens while currentPage is 3.
        if((cursorCount & 1) == 1) {
            if(currentPage == 3) {
                active3 = true;
            }
            cursorCount = 0;
        }
    }

    public static final void processMenuEvents() {
        for(int _i = 0; _i < keyCount; _i++) {
            switch (keyCodes2[_i]) {
                case 32768: {
                    if(!fullScreen && !animating2 && (bestScore == 7 || bestScore == 8)) {
                        MainCanvas.setKeyMap(commandCodes);
                        MainCanvas.loadScene();
                    }
                    break;
                }
                case 262144: {
                    // alertShown is set before navigation is rebuilt, so pressing the key again
                    // cannot reopen the alert. The alert is also refused in single-player mode,
                    // when nextState is 19, or while paused.
                    if(!alertShown && !isSinglePlayer() && nextState != 19 && !paused) {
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

    public static final void applyTriggers() {
        // Inside the switch, continue moves on to the next buffered key. The last case reaches the
        // end of the loop body without it.
        for(int _i = 0; _i < keyCount; _i++) {
            switch (keyCodes2[_i]) {
                case 1: {
                    // Key code 1 resets the board and clears lockA only when the game is not
                    // paused.
                    if(paused) {
                        continue;
                    }
                    resetBoard();
                    lockA = 0;
                    continue;
                }
                case 1024: {
                    advanceTutorial();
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
     * Prepares a stage run after clearing the previous session. cursorRow 0 makes the next
     * updateGame call beginLevel. The final iX is 21. isMultiplayer is stored in endingFlag, which
     * makes handleMenuSelection return to navigation instead of starting the next stage.
     */
    public static void startGame(int gameNumber, boolean isMultiplayer) {
        resetSession();
        paused = true;
        hintVisible = false;
        MainCanvas.setLevel2(2);
        iX = 0;
        iY = 0;
        cardIds = new int[1];
        stage = gameNumber;
        endingFlag = isMultiplayer;
        cursorRow = 0;
        MainCanvas.setCommandSet(3);
        choice = 2;
        blinkOn = false;
        iX = 21;
        attemptsLeft = 3;
        attemptsMax = 3;
        MainCanvas.resetFrameTime();
    }

    public static void resetSession() {
        // cardIds becomes null here, so it must be recreated before anything reads cardIds[0].
        // startGame does this right after calling this method.
        cardIds = null;
        paused = false;
        MainCanvas.unloadPack(5);
        MainCanvas.unloadPack(6);
        MainCanvas.unloadPack(7);
        MainCanvas.clearAnimation();
    }

    /**
     * The stage sub-machine. Each cursorRow value is one phase, and the phases hand over to each
     * other by writing cursorRow.
     */
    public static void updateGame(long _ms) {
        // While a slide is running, nothing else updates. On the tick when the slide ends, the
        // full-screen frame turns on with navigation at index 20, and delayMs is cleared.
        if(animating2) {
            MainCanvas.advanceSlide(_ms);
            if(!animating2) {
                fullScreen = true;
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
        switch (cursorRow) {
            case 0: {
                beginLevel();
                break;
            }
            case 1: {
                MainCanvas.updateMenu(_ms);
                // When the intro animation reaches phase 1, the buttons are laid out at the top
                // and play begins in row 2.
                if(animationPhase == 1) {
                    MainCanvas.setCommandSet(3);
                    MainCanvas.layoutImages(true);
                    cursorRow = 2;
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
                    MainCanvas.updateAnimation2(_ms);
                }
                handleBoardKeys();
                break;
            }
            case 3: {
                if(MainCanvas.stepScene(_ms)) {
                    return;
                }
                break;
            }
            case 4: {
                moveToTarget(_ms);
                break;
            }
            case 5: {
                handleMenuSelection(_ms);
                break;
            }
            case 17: 
            case 19: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: {
                MainCanvas.moveCursor();
                break;
            }
            case 18: {
                cursorRow3 = 4;
                cursorCol3 = 1;
                wordLength = 3;
                // The low byte becomes 64 + value + 32, so a value of 5 gives 101. Because of the
                // cast to byte, a low byte above 127 is added as a negative number.
                board[5][1] = (short)((board[5][1] & 0xff00) + (64 + (byte)(attrTable[0][3] & 0xff) + 32));
                board[6][1] = (short)((board[6][1] & 0xff00) + (64 + (byte)(attrTable[0][4] & 0xff) + 32));
                // Entries 3 and 4 are then marked as spent. Each gets a low byte of 0xff, a
                // matching 255 in row 1, and its 0x100, 0x200 and 0x1c00 bits cleared.
                attrTable[0][3] = (short)(attrTable[0][3] & 0xff00 | 0xff);
                attrTable[1][3] = 255;
                attrTable[0][3] &= ~0x200;
                attrTable[0][3] &= ~0x100;
                attrTable[0][3] = (short)((attrTable[0][3] & ~0x1c00) + 0);
                attrTable[0][4] = (short)(attrTable[0][4] & 0xff00 | 0xff);
                attrTable[1][4] = 255;
                attrTable[0][4] &= ~0x200;
                attrTable[0][4] &= ~0x100;
                attrTable[0][4] = (short)((attrTable[0][4] & ~0x1c00) + 0);
                bestDir = 0;
                nextState = 7;
                cursorRow = 31;
                break;
            }
            case 25: {
                MainCanvas.updateState(_ms);
                MainCanvas.advanceGameFlow();
                // The stage moves to row 3 only once no cells are unfinished, no delay is pending,
                // and the low five bits of board[3][3] are all set, that is, equal to 31.
                if(!hasUnfinishedCells() && delayMs == 0L && (board[3][3] & 0x1f) == 31) {
                    cursorRow = 3;
                }
                break;
            }
            case 31: {
                MainCanvas.updateState(_ms);
                MainCanvas.advanceGameFlow();
                // On card 147, a settled board with nextState 0 moves to the scripted row 18, and
                // nextState 17 moves to the slide row 4.
                if(cardIds[0] == 147) {
                    if(nextState == 0 && !hasUnfinishedCells()) {
                        cursorRow = 18;
                        break;
                    }
                    if(nextState == 17) {
                        cursorRow = 4;
                    }
                    break;
                }
                if(cardIds[0] == 148) {
                    // On card 148, a settled board places the board cursor at boardX 2, boardY 6,
                    // boardSize 0 and goes to row 19. nextState 8 goes to row 4 instead.
                    if(nextState == 0 && !hasUnfinishedCells()) {
                        boardY = 6;
                        boardSize = 0;
                        boardX = 2;
                        cursorRow = 19;
                        break;
                    }
                    if(nextState == 8) {
                        cursorRow = 4;
                    }
                    break;
                }
                // Every other card slides on to row 4 as soon as the cells are finished and no
                // delay is pending.
                if(!hasUnfinishedCells() && delayMs == 0L) {
                    cursorRow = 4;
                }
                break;
            }
        }
    }

    public static void paintLines(Graphics g) {
        // The menu layer is drawn for the ordinary phases 0 to 5. Only row 2 also draws the menu
        // items at iX, iY, with the clip widened to the full 208 by 208 area.
        if(cursorRow == 0 || cursorRow == 1 || cursorRow == 2 || cursorRow == 3 || cursorRow == 4 || cursorRow == 5) {
            paintMenu3(g);
        }
        switch (cursorRow) {
            case 2:
                g.setClip(0, 0, 208, 208);
                paintMenuItems(g, iX, iY);
                break;
        }
    }

    public static void drawCursor(Graphics g) {
        // Cells are only highlighted while paused, and only in row 2 with card 117 or 130, or in
        // rows 15, 17, 19 and 26 to 30. A -1 in any board coordinate hides the cursor.
        if(paused && ((cursorRow == 2 && (cardIds[0] == 117 || cardIds[0] == 130)) || cursorRow == 15 || cursorRow == 17 || cursorRow == 19 || cursorRow == 26 || cursorRow == 27 || cursorRow == 28 || cursorRow == 29 || cursorRow == 30)) {
            if(boardX == -1 || boardY == -1 || boardSize == -1) {
                return;
            }
            // Skipping the fill while blinkOn is set makes the cursor flash at the rate updateGame
            // toggles it.
            if(blinkOn) {
                return;
            }
            g.setColor(colorPalette[47][paletteIndex]);
            // This fills a 16 by 15 pixel block, where boardY sets x and boardSize sets y. For
            // example, boardY 2 and boardSize 0 cover x 81 to 96 and y 25 to 39.
            for(int _i = 25 + (16 * boardSize); _i < 25 + (16 * boardSize) + 16 - 1; _i++) {
                g.drawLine(49 + (16 * boardY), _i, 49 + (16 * boardY) + 16 - 1, _i);
            }
        }
    }

    /**
     * Fills 16 rows, each 17 pixels wide because drawLine includes both ends. It then draws the
     * digit offset by 4 across and 3 down, but only when blinkOn is clear and value is not -1.
     */
    public static void drawCellHighlight(Graphics g, int selected, byte value, int px, int py) {
        g.setColor(colorPalette[47][paletteIndex]);
        for(int r = py; r < py + 16; r++) {
            g.drawLine(px, r, px + 16, r);
        }
        if(blinkOn) {
            return;
        }
        if(value != -1) {
            drawDigit(g, value, px + 8 - 4 + 0, py + 8 - 5 + 0);
        }
    }

    /**
     * Writes a fixed board for stage 6. Only the low byte of each cell is set, so existing flags
     * stay. activeIndex 0 makes labelFor(12) show pageText(10).
     */
    public static void loadSceneA() {
        bufferA[0] = 3;
        bufferA[1] = 6;
        bufferB[1] = 2;
        board[2][3] = (short)((board[2][3] & 0xff00) + 0);
        board[3][3] = (short)((board[3][3] & 0xff00) + 1);
        board[4][3] = (short)((board[4][3] & 0xff00) + 11);
        board[5][3] = (short)((board[5][3] & 0xff00) + 68);
        board[5][1] = (short)((board[5][1] & 0xff00) + 65);
        board[5][2] = (short)((board[5][2] & 0xff00) + 68);
        board[5][4] = (short)((board[5][4] & 0xff00) + 83);
        board[5][5] = (short)((board[5][5] & 0xff00) + 75);
        board[5][6] = (short)((board[5][6] & 0xff00) + 68);
        cellFlags[1] = 0;
        activeIndex = 0;
    }

    /**
     * Writes the fixed board for the stages beginLevel does not script as 5 or 6, which gives them
     * card 143. It keeps high bytes just as loadSceneA does.
     */
    public static void loadSceneB() {
        bufferA[0] = 2;
        bufferA[1] = 3;
        bufferB[1] = 0;
        board[2][3] = (short)((board[2][3] & 0xff00) + 68);
        board[3][3] = (short)((board[3][3] & 0xff00) + 0);
        board[4][3] = (short)((board[4][3] & 0xff00) + 19);
        board[2][4] = (short)((board[2][4] & 0xff00) + 64);
        board[2][5] = (short)((board[2][5] & 0xff00) + 81);
        cellFlags[1] = 0;
        activeIndex = 0;
    }

    /**
     * The block being placed is 3*rowHeight plus two button heights tall. The top layout centres
     * it on y 34. For example, with rowHeight 14 and a button height of 10, the block is 62 tall
     * and iY is 3. A result of 0 or less is pushed down to one button height.
     */
    public static void layoutImages(boolean top) {
        if(top) {
            iY = 34 - ((3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight()) / 2);
            if(iY <= 0) {
                iY = buttonImages[0].getHeight();
            }
        } else {
            // The bottom layout centres the block on y 173 and then lifts it 7 pixels. If the
            // block would reach y 208, it is pulled up to end 14 pixels above that line.
            iY = 173 - ((3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight()) / 2) - 7;
            if(iY + 3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight() >= 208) {
                iY = 208 - 3 * rowHeight - buttonImages[0].getHeight() - buttonImages[0].getHeight() - 14;
            }
        }
    }

    /**
     * mapW receives the x target and mapH the y target. moveToTarget then eases animY toward mapW
     * and animTargetY toward mapH.
     */
    public static void setTarget(int targetX, int targetY) {
        mapH = targetY;
        mapW = targetX;
    }

    public static void applyTileMap() {
        if(stage == 5 && cardIds[0] == 117) {
            // & binds tighter than |, so this keeps the high byte of the entry and replaces its
            // low byte. Here the low byte becomes 9.
            attrTable[0][0] = (short)(attrTable[0][0] & 65280 | 9 & 255);
            attrTable[0][1] = (short)(attrTable[0][1] & 65280 | 10 & 255);
            attrTable[0][2] = (short)(attrTable[0][2] & 65280 | 2 & 255);
            attrTable[0][3] = (short)(attrTable[0][3] & 65280 | 4 & 255);
            attrTable[0][4] = (short)(attrTable[0][4] & 65280 | 18 & 255);
            attrTable[0][5] = (short)(attrTable[0][5] & 65280 | 0 & 255);
        } else if(stage == 6 && cardIds[0] == 133) {
            attrTable[0][0] = (short)(attrTable[0][0] & 65280 | 19 & 255);
            attrTable[0][1] = (short)(attrTable[0][1] & 65280 | 4 & 255);
            attrTable[0][2] = (short)(attrTable[0][2] & 65280 | 1 & 255);
            attrTable[0][3] = (short)(attrTable[0][3] & 65280 | 20 & 255);
            attrTable[0][4] = (short)(attrTable[0][4] & 65280 | 4 & 255);
            attrTable[0][5] = (short)(attrTable[0][5] & 65280 | 2 & 255);
        } else if(stage == 7 && cardIds[0] == 143) {
            attrTable[0][0] = (short)(attrTable[0][0] & 65280 | 0 & 255);
            attrTable[0][1] = (short)(attrTable[0][1] & 65280 | 11 & 255);
            attrTable[0][2] = (short)(attrTable[0][2] & 65280 | 5 & 255);
            attrTable[0][3] = (short)(attrTable[0][3] & 65280 | 0 & 255);
            attrTable[0][4] = (short)(attrTable[0][4] & 65280 | 13 & 255);
            attrTable[0][5] = (short)(attrTable[0][5] & 65280 | 0 & 255);
        } else if(stage == 7 && cardIds[0] != 143) {
            attrTable[0][0] = (short)(attrTable[0][0] & 65280 | 3 & 255);
            attrTable[0][1] = (short)(attrTable[0][1] & 65280 | 6 & 255);
            attrTable[0][2] = (short)(attrTable[0][2] & 65280 | 0 & 255);
            attrTable[0][5] = (short)(attrTable[0][5] & 65280 | 18 & 255);
        }
        fillHand();
        for(int _i = 0; _i < 6; _i++) {
            // The byte cast sign-extends, so a low byte of 0xff is copied into row 1 as -1, not
            // 255.
            attrTable[1][_i] = (short)((byte)(attrTable[0][_i] & 255));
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
        dealHand();
        resetGame3();
        nextState = 0;
        canAct = true;
        if(stage == 5) {
            cardIds[0] = 117;
            blinkOn = true;
            boardX = -1;
            boardY = -1;
            boardSize = -1;
        } else {
            if(stage == 6) {
                cardIds[0] = 133;
                resetBoard();
                dealHand();
                loadSceneA();
            } else {
                endTurn();
                loadSceneB();
                cardIds[0] = 143;
            }
            attemptsLeft = 3;
            attemptsMax = 3;
        }
        // The lines are laid out 166 wide and as tall as the button block that layoutImages
        // positions.
        setLines(cardIds, 166, 3 * rowHeight + buttonImages[0].getHeight() + buttonImages[0].getHeight(), 0);
        cursorRow = 1;
    }

    public static void moveToTarget(long interval) {
        // Each tick closes half of the remaining gap, truncated. Going from 0 to 40 gives 20, 30,
        // 35, 37, 38 and 39. Once half the gap is 0, the values snap to the target and play
        // resumes in row 2.
        animY += ((mapW - animY) >> 1);
        animTargetY += ((mapH - animTargetY) >> 1);
        if(((mapW - animY) >> 1) == 0 && ((mapH - animTargetY) >> 1) == 0) {
            animY = mapW;
            animTargetY = mapH;
            MainCanvas.setCommandSet(3);
            cursorRow = 2;
        }
        MainCanvas.updateAnimation2(interval);
    }

    /**
     * Runs when a stage finishes. The unload and the animation update happen every time it is
     * called.
     */
    public static void handleMenuSelection(long interval) {
        unloadPack(stage);
        MainCanvas.updateAnimation2(interval);
        // Finishing a stage on its matching card sets a bit in flags before the save: bit 0 for
        // stage 5 with card 132, bit 1 for stage 6 with card 142, and bit 2 for stage 7 with card
        // 151.
        if(stage == 5 && cardIds[0] == 132) {
            flags |= (1 << 0);
        } else if(stage == 6 && cardIds[0] == 142) {
            flags |= (1 << 1);
        } else if(stage == 7 && cardIds[0] == 151) {
            flags |= (1 << 2);
        }
        MainCanvas.saveGameData(1);
        // In multiplayer, the game returns to navigation at index 16 in state 7, and no next stage
        // starts.
        if(endingFlag) {
            paused = false;
            MainCanvas.initNavigation();
            MainCanvas.seekIndex(16);
            currentState = 7;
        } else {
            // After stage 7, or on card 21, the session ends. stage goes back to -1 and choice is
            // set to 1.
            if(stage == 7 || cardIds[0] == 21) {
                resetSession();
                stage = -1;
                choice = 1;
                resetGame3();
                return;
            }
            // Otherwise the animation is reset to slide in the next stage. animTargetY is assigned
            // again after toggleAnimReversed, so it starts at -animOffset whatever that call
            // leaves. Row 0 then makes beginLevel load the stage++ pack.
            resetAnimation2();
            animTargetY = -animOffset;
            animWidth = 5;
            animHeight = 8;
            MainCanvas.toggleAnimReversed();
            stage++;
            animTargetY = -animOffset;
            animY = 0;
            cursorRow = 0;
        }
    }
}
