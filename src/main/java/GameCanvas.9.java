/*
 * Runs a 7x7 letter-board word game on a 128x160 canvas, covering the four-player score panel and
 * the computer player's move search and placement. The panel path is drawSlots, then drawSlot,
 * then drawRow, then drawCell; updateTimer2 moves pending cells from cellCheck into cellTally so
 * the drawing can show them arriving one at a time. The computer side rates each candidate word in
 * evaluateMove, using countMarks, scoreMove and countOpenNeighbors, and keeps a best and a random
 * alternative. placeWord then picks one of the two and writes it with fillWord. generateBoard2
 * checks a placed word in order: shape, start cell, centre, placement and dictionary, reporting
 * the outcome in aiMode.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static Player player = null;
    public static int mode = 0;
    public static int level = 1;
    public static int cols;
    public static int count;
    public static int eventCount = 0;
    public static int cursor;

    /**
     * Shared static state: every method reads and writes these fields directly, so the order of
     * calls decides what each one sees.
     */
    public static byte[][] encodedStrings = new byte[26][];
    public static int charCount;
    public static byte[][] indexEntries;
    public static short[] cellValues = new short[27];
    public static byte cacheSlot = 0;

    public static short[] actionTable2 = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 4, 7, -1,
            98, 99, 103, -1, -1, 41, -1, 4};
    public static int dialogCode;

    public static Random random = new Random();

    public static int collected = 0;
    public static int[] blendModes = {0, 515, 256, 512, 514, 513, 768};
    public static int[] blendFlags = {1024, 2560, 1280, 1536, 2304, 2048, 1792};
    public static int[] blendTable;

    public static boolean inGame;
    public static int[] actionQueue;
    public static int levelId;
    public static boolean blinkOn;
    public static byte[] cellTally;
    public static int hintLevel;
    public static byte[] cellCheck;
    public static byte threshold;
    public static Image buttonImage;
    public static Image cursorImage2;
    public static Image iconBottomLeft;
    public static Image iconBottomRight;
    public static Image cellImage;
    public static Image cellHighlight;
    public static Image cursorImage3;
    public static int[] history;

    public static boolean animating;
    public static long elapsed2;
    public static int animFrame;

    public static short flags2;
    public static byte bgType;
    public static boolean hasSavedGame;
    public static boolean disabled;
    public static boolean fading;

    public static int dataLen;
    public static int ammo;
    public static int maxAmmo;
    public static int hintChance;
    public static int bonusB;
    public static int bonusA;

    public static byte[] infoBytes;

    /**
     * Best-scoring candidate found by evaluateMove. resetCursor sets these to -1/null, and
     * placeWord and fillWord read them.
     */
    public static int bestRow;
    public static int bestCol;
    public static int bestDir;
    public static int bestScore4;
    public static String bestWord;

    /**
     * Alternative candidate, chosen by a random roll rather than by score. It stays unused while
     * altScore is still -1.
     */
    public static int altRow;
    public static int altCol;
    public static int altDir;
    public static int altScore;
    public static String altWord;

    public static int animFrame2;
    public static int hintWeight;
    public static int chosenState;
    public static int actionCode;
    public static char[] alphabet;

    public static short decodeStatus;
    public static short decodeMode;
    public static byte[] wordBuffer;
    public static int wordLength;

    public static byte horizMask;
    public static byte inputSubmode;
    public static int cellCount;
    public static int depthA;
    public static int curRow;
    public static int curCol;
    public static int depthB;
    public static int lineLength;
    public static int lineCount;
    /**
     * Cells are indexed [row][col]. The low 5 bits hold a letter index, and 31 means blank. Bit
     * 0x0020 marks a letter placed this turn, bits 0xC0 hold the owning slot (0 to 3), and bit
     * 0x0400 is a flag read by countOpenNeighbors. fillWord keeps the high byte of a cell when it
     * writes one.
     */
    public static short[][] board;
    /**
     * Row 0 is the rack: six entries whose low byte is a letter index, or 0xFF once fillWord has
     * used that letter.
     */
    public static short[][] boardFlags;
    public static int activeItem;
    public static boolean gameOver;

    public static int aiMode;
    public DataInputStream dataInput;


    /**
     * Draws one of the four corner slots. Slots 0 and 1 sit at y 11 and slots 2 and 3 at y 61. The
     * image is centred in a 22-pixel column, and the right-hand slots are shifted by 84+22. Since
     * shift binds looser than minus, a 16-pixel-wide image gets x = (22-16)>>1 = 3, or 109 on the
     * right. Anchor 20 is TOP|LEFT.
     */
    public static void drawSlot(int n, Graphics g) {
        int x = 0, y = 0, h = 0, w = 0;
        g.setClip(0, 0, 128, 160);

        switch (n) {
            case 0:
                y = 11;
                x = (22 - buttonImage.getWidth() >> 1);
                g.drawImage(buttonImage, x, y, 20);
                h = buttonImage.getHeight();
                w = buttonImage.getWidth();
                break;
            case 1:
                y = 11;
                x = (22 - cursorImage2.getWidth() >> 1) + 84;
                x += 22;
                g.drawImage(cursorImage2, x, y, 20);
                h = cursorImage2.getHeight();
                w = cursorImage2.getWidth();
                break;
            case 2:
                y = 61;
                x = (22 - iconBottomLeft.getWidth() >> 1);
                g.drawImage(iconBottomLeft, x, y, 20);
                h = iconBottomLeft.getHeight();
                w = iconBottomLeft.getWidth();
                break;
            case 3:
                y = 61;
                x = (22 - iconBottomRight.getWidth() >> 1) + 84;
                x += 22;
                g.drawImage(iconBottomRight, x, y, 20);
                h = iconBottomRight.getHeight();
                w = iconBottomRight.getWidth();
                break;
        }

        // The row of cells is drawn directly under the slot image, starting at its left edge.
        drawRow(g, x, y + h, n);

        // text position, centred on the slot image
        int textY = y + ((h >> 1) - 7);
        int textX = x + ((w >> 1) - 5);

        switch (n) {
            case 0:
                textX += 0;
                textY += 0;
                break;
            case 1:
                textX += 1;
                textY += 0;
                break;
            case 2:
                textX += 0;
                textY += 0;
                break;
            case 3:
                textX += 2;
                textY += 0;
                break;
        }

        // Built lazily on the first draw: each slot's letter glyph is the first character of page
        // text 10 to 13, offset from 'A'. After that it is never rebuilt.
        if (history == null) {
            history = new int[4];
            for (int i = 0; i < 4; i++)
                history[i] = 0 + (getPageText(10 + i).charAt(0) - 65);
        }

        // draw letter
        drawGlyph2(g, history[n], textX, textY);

        // draw number
        drawGlyph2(g, 32 + (n + 1), textX + 5, textY);
        // The second text line, 7 pixels lower, holds the tally.
        textY += 7;

        // draw the two-digit tally
        if (!inGame || !blinkOn || actionQueue[0] != 140) {
            // Splits the tally into tens and units: 37 gives glyphs for 3 and 7. Only values from
            // 0 to 99 fit in the two glyphs. The tally is hidden in game while blinking when
            // actionQueue[0] is 140.
            drawGlyph2(g, 32 + cellTally[n] / 10, textX, textY);
            drawGlyph2(g, 32 + cellTally[n] - cellTally[n] / 10 * 10, textX + 5, textY);
        }

        // Once any slot has reached the threshold, no turn cursor is drawn.
        if (anyReachedThreshold()) return;

        // The cursor marks the active slot. It goes below the text for the top slots and above the
        // image for the bottom slots, so it stays on screen.
        if (n == activeItem) {
            if (n < 2) {
                textY += 7;
            } else {
                textY = textY - (7 + cursorImage3.getHeight());
            }
            g.drawImage(cursorImage3, textX, textY, 20);
        }
    }

    /**
     * Lays out cellCheck[slotIndex] cells, four per line. Each cell is centred on its point, so x
     * is clamped to keep half a cell inside the screen edge, or past 106 for the right-hand slots.
     * For example, 6 pending cells draw 4 on the first line and 2 on the next.
     */
    public static void drawRow(Graphics g, int x, int y, int slotIndex) {


        y += 0;

        // Slot 0's row is hidden in one blinking in-game state, when levelId is 2 and
        // actionQueue[0] is 145.
        if (slotIndex == 0 && inGame && blinkOn & levelId == 2
                && actionQueue[0] == 145)
            return;
        if (x < cellImage.getWidth() / 2)
            x = cellImage.getWidth() / 2;
        if ((slotIndex == 1 || slotIndex == 3) &&
                x < 106 + cellImage.getWidth() / 2) {
            x = 106 + cellImage.getWidth() / 2;
        }
        byte cells = cellCheck[slotIndex];
        int column = 0;
        int xx = x;
        y += 1;
        // four cells per line
        for (int i = 0; i < cells; ) {
            drawCell(g, slotIndex, xx, y, i);
            xx += cellImage.getWidth();
            if (column == 3) {
                xx = x;
                y += cellImage.getHeight();
                column = 0;
            } else {
                ++column;
            }

            ++i;
        }
    }

    /**
     * Starts the cell transfer at frame 2, so the very next 100 ms tick reaches frame 3 and moves
     * the first cell.
     */
    public static void resetTimer() {
        elapsed2 = 0;
        animating = true;
        animFrame = 2;
    }

    /**
     * Advances one frame per tick of at least 100 ms, cycling through frames 0 to 3. On each frame
     * 3, one pending cell of the active slot moves from cellCheck to cellTally; other slots simply
     * have their pending count cleared. The animation stops when the active slot has none left.
     * elapsed2 is zeroed rather than reduced by 100, so any surplus time is dropped.
     */
    public static void updateTimer2(long elapsedMillis) {
        elapsed2 += elapsedMillis;
        if (elapsed2 < 100)
            return;

        animFrame = ((animFrame + 1) % 4);

        if (animFrame == 3) {
            int i;
            for (i = 0; i < hintLevel; ++i) {
                if (i == activeItem) {
                    if (cellCheck[i] > 0) {
                        cellTally[i]++;
                        cellCheck[i]--;
                    }

                    // Also clamps a negative pending count to zero, which ends the animation.
                    if (cellCheck[i] <= 0) {
                        cellCheck[i] = 0;
                        animating = false;
                    }
                } else {
                    cellCheck[i] = 0;
                }
            }
        }

        elapsed2 = 0;
    }

    /**
     * While animating, frames 0 and 1 show every slot's cells. Frames 2 and 3 show only the active
     * slot, and frame 2 highlights its last pending cell, the one about to move. Slots that are
     * not active vanish on frames 2 and 3, so the active row appears to blink.
     */
    public static void drawCell(Graphics g, int slotIndex, int x, int y, int cellIndex) {
        if (animating) {
            switch (animFrame) {
                case 0:
                case 1:
                    g.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 2:
                    if (slotIndex == activeItem) {
                        if (cellIndex == cellCheck[slotIndex] - 1)
                            g.drawImage(cellHighlight, x, y, Graphics.HCENTER | Graphics.VCENTER);
                        else
                            g.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    return;
                case 3:
                    if (slotIndex == activeItem)
                        g.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                default:
                    return;
            }
        }
        g.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws each of the first hintLevel slots. While blinking with dialogCode 9, slots whose tally
     * has reached threshold are left out; in game with actionQueue[0] at 121, nothing is drawn at
     * all.
     */
    public static void drawSlots(Graphics g) {
        if (inGame && blinkOn && actionQueue[0] == 121)
            return;
        for (int i = 0; i < hintLevel; ++i) {
            if (!blinkOn || dialogCode != 9 || cellTally[i] < threshold)
                drawSlot(i, g);
        }
    }

    /**
     * Counts the letters a move uses. If infoBytes[activeItem] is nonzero, it counts rack
     * positions set in horizMask or inputSubmode. Otherwise it counts rack entries fillWord has
     * set to 0xFF, minus one. For example, 2 used entries give 1.
     */
    public static int countMarks() {
        int markCount = 0;

        for (int index = 0; index < boardFlags[0].length; ++index)
        {
            if (infoBytes[activeItem] != 0)
            {
                boolean isCheckMarkSet = (horizMask & (1 << index)) == (1 << index);
                boolean isSubModeSet = (inputSubmode & (1 << index)) == (1 << index);

                if (isCheckMarkSet == true || isSubModeSet == true)
                {
                    markCount++;
                }
            }
            else if ((byte)(boardFlags[0][index] & 0xFF) == -1)
            {
                markCount++;
            }
        }

        if (infoBytes[activeItem] == 0)
        {
            markCount--;
        }

        return markCount;
    }

    /**
     * Base score is countMarks plus countOpenNeighbors. Then each blank cell in the word's span
     * that is matchable or an anchor adds 1. The span runs down from curRow/curCol when decodeMode
     * is 0 and across when it is 1. If any blank in the span is an anchor, pending cells weighted
     * by bonusA (active slot) and bonusB (slot 0) are added and the method returns at once.
     */
    public static int scoreMove() {
        int score = 0;
        int tmpScore = 0;

        int count = countMarks();
        tmpScore += count;
        score += tmpScore + countOpenNeighbors();
        switch (decodeMode) {
            case 0:
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow + i][curCol] & 0x001F) == 31
                            && (isMatchable((byte) (curRow + i), (byte) curCol)
                            || isAnchorCell((byte) (curRow + i), (byte) curCol))) {
                        score += 1;
                    }
                }
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow + i][curCol] & 0x001F) == 31
                            && isAnchorCell((byte) (curRow + i), (byte) curCol)) {
                        return score + cellCheck[activeItem] * bonusA
                                + cellCheck[0] * bonusB;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow][curCol + i] & 0x001F) == 31
                            && (isMatchable((byte) curRow, (byte) (curCol + i))
                            || isAnchorCell((byte) curRow, (byte) (curCol + i)))) {
                        score += 1;
                    }
                }
                for (int i = 0; i < wordLength; i++) {
                    if ((board[curRow][curCol + i] & 0x001F) == 31
                            && isAnchorCell((byte) curRow, (byte) (curCol + i))) {
                        return score + cellCheck[activeItem] * bonusA
                                + cellCheck[0] * bonusB;
                    }
                }
                break;
        }
        return score;
    }

    /**
     * With infoBytes[activeItem] nonzero, it counts filled cells in the word's span that belong to
     * another slot. For each blank cell in the span, it also counts other-owned filled cells along
     * the crossing line in both directions, until a blank or the edge. Otherwise it scans the
     * whole board for unmarked cells owned by another slot that have the 0x0400 flag set.
     */
    public static int countOpenNeighbors() {
        int count = 0;

        if (infoBytes[activeItem] != 0) {
            switch (decodeMode) {
                case 0:
                    for (int y = curRow; y < curRow + wordLength; y++) {
                        boolean p1 = ((board[y][curCol] & 0x001F) == 31);
                        if (p1 == false) {
                            int owner = (board[y][curCol] & 0xC0) >> 6;
                            if (owner != activeItem)
                                count++;
                        } else {
                            for (int x = curCol - 1; x >= 0; x--) {
                                if ((board[y][x] & 0x001F) == 31)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != activeItem)
                                    count++;
                            }
                            for (int x = curCol + 1; x < 7; x++) {
                                if ((board[y][x] & 0x001F) == 31)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != activeItem)
                                    count++;
                            }
                        }
                    }

                    break;

                default:

                    for (int x = curCol; x < curCol + wordLength; x++) {
                        boolean p1 = ((board[curRow][x] & 0x001F) == 31);
                        if (p1 == false) {
                            int owner = (board[curRow][x] & 0xC0) >> 6;
                            if (owner != activeItem)
                                count++;
                        } else {
                            for (int y = curRow - 1; y >= 0; y--) {
                                if ((board[y][x] & 0x001F) == 31)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != activeItem)
                                    count++;
                            }
                            for (int y = curRow + 1; y < 7; y++) {
                                if ((board[y][x] & 0x001F) == 31)
                                    break;
                                int owner = (board[y][x] & 0xC0) >> 6;
                                if (owner != activeItem)
                                    count++;
                            }
                        }
                    }
                    break;

            }

        } else {
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 7; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if (mark != 1) {
                        int owner = (board[y][x] & 0xC0) >> 6;
                        if (owner != activeItem) {
                            int flag = (board[y][x] & 0x0400) >> 10;
                            if (flag == 1)
                                count++;
                        }
                    }

                }

        }
        return count;
    }

    /**
     * Does nothing while a saved game exists. Otherwise it replaces infoBytes with four zeroed
     * entries. A one-slot game is raised to two slots, and the second slot takes bgType. Bit 0 of
     * flags2 is cleared only when bgType is 1 and exactlyOneActive holds; in every other case it
     * is set.
     */
    public static void startLevel2() {
        if (hasSavedGame == true) {
            return;
        }

        releaseLevel();

        infoBytes = new byte[4];

        for (int i = 0; i < hintLevel; i = ((byte) i)) {
            infoBytes[i] = 0;

            i++;
        }

        if (hintLevel == 1) {
            hintLevel++;
            infoBytes[1] = bgType;
        }

        if (bgType == 1 && exactlyOneActive() == true) {
            flags2 = (short) (flags2 & ~(1));
        } else
            flags2 = (short) (flags2 | 1);

    }

    public static void releaseLevel()
    {
        infoBytes = null;
    }

    /**
     * The -1 sentinels mean evaluateMove stores only scores above -1, and placeWord treats
     * altScore == -1 as having no alternative.
     */
    public static void resetCursor() {
        bestRow = -1;
        bestCol = -1;
        bestDir = -1;
        bestScore4 = -1;
        bestWord = null;

        altRow = -1;
        altCol = -1;
        altDir = -1;
        altScore = -1;
        altWord = null;
        gameOver = false;
    }


    /**
     * Loads the search weights for difficulty 1, 2 or 3. Any other value returns with every weight
     * unchanged. actionCode becomes the number of candidates placeWord needs when the centre is
     * empty; chosenState is the number it needs otherwise.
     */
    public static void setDifficulty(int difficulty) {
        int code = 0;
        if (difficulty == 1) {
            dataLen = 5;
            ammo = -1;
            maxAmmo = 7;
            hintChance = 19;
            hintWeight = 17;
            bonusA = 0;
            bonusB = 0;
            animFrame2 = 3;
            chosenState = 9;
            code = 5;
        } else if (difficulty == 2) {
            dataLen = 5;
            ammo = 2;
            maxAmmo = 3;
            hintChance = 11;
            hintWeight = 6;
            bonusA = 1;
            bonusB = 0;
            animFrame2 = 4;
            chosenState = 5;
            code = 3;
        } else {
            if (difficulty != 3)
                return;

            dataLen = 0;
            ammo = 7;
            maxAmmo = -2;
            hintChance = 2;
            hintWeight = 0;
            bonusA = 1;
            bonusB = 1;
            animFrame2 = 5;
            chosenState = 3;
            code = 1;
        }

        actionCode = code;
    }

    /**
     * Rates the candidate held in curRow, curCol, decodeMode and wordBuffer. Only moves using at
     * most animFrame2 letters count. Difficulty 2 with 2 letters, scoreMove 6 and 1 open neighbour
     * gives 5*2 + 2*6 - 3*1 = 19. Note that scoreMove calls countMarks and countOpenNeighbors
     * again, and collected counts every qualifying candidate.
     */
    public static int evaluateMove() {
        int score = 0;

        int turn = countMarks();
        if (turn <= animFrame2) {
            collected++;

            score = dataLen * turn + ammo * scoreMove()
                    - maxAmmo * countOpenNeighbors();

            if (score > bestScore4) {
                bestScore4 = score;

                bestRow = curRow;
                bestCol = curCol;

                bestDir = decodeMode;

                bestWord = new String(wordBuffer, 0, wordLength);

            }

            // a random candidate, kept as an alternative to the best one
            int roll;
            // The sign of one draw decides whether a second draw is used as it is or negated, so
            // roll can take any int value.
            if (random.nextInt() > 0)
                roll = random.nextInt();
            else roll = -random.nextInt();
            if (roll > altScore) {
                altScore = roll;

                altRow = curRow;
                altCol = curCol;

                altDir = decodeMode;

                altWord = new String(wordBuffer, 0, wordLength);

            }
        }
        return score;
    }

    /**
     * Gives up, by clearing bestWord, when too few candidates were collected: at least actionCode
     * are needed on an empty centre, and chosenState otherwise. A roll from 0 to 100 below
     * hintChance swaps in the alternative; at difficulty 1 that is 19 rolls in 101.
     */
    public static void placeWord() {
        if ((board[3][3] & 0x001F) == 31) {
            if (actionCode > collected)
                bestWord = null;
        } else if (chosenState > collected)
            bestWord = null;

        if (bestWord == null)
            return;

        int roll = 0 + (random.nextInt() & 0x7FFFFFFF) % 101;
        if (roll < hintChance && altScore != -1) {
            bestRow = altRow;
            bestCol = altCol;
            bestWord = altWord;
            bestDir = altDir;

        }
        try {
            wordLength = bestWord.length();
            // On an empty centre, a change of direction swaps row and column, mirroring the start
            // across the diagonal. A word of length 3 or less is then centred on index 3; length 3
            // gives start 3 - 1 = 2, covering 2 to 4.
            if ((board[3][3] & 0x001F) == 31) {
                // on an empty centre the direction is picked at random
                int newDir = (random.nextInt() & 0x7FFFFFFF) % 2 == 1 ? 0 : 1;
                if (bestDir != newDir) {
                    bestDir = newDir;
                    int swap = bestRow;
                    bestRow = bestCol;
                    bestCol = swap;
                }
                if (wordLength <= 3)

                {
                    if (bestDir == 0)
                        bestRow = 3 - wordLength / 2;
                    else
                        bestCol = 3 - wordLength / 2;
                }
            }

            // Any exception from the placement ends the method without propagating, leaving the
            // cells written so far in place.
            fillWord();

        } catch (Exception e) {
        }

    }

    /**
     * Writes bestWord from bestRow/bestCol, moving down when bestDir is 0 and across otherwise.
     * Filled cells are skipped but still advance the position, so existing letters become part of
     * the word. A new cell gets the active slot as owner and letter+32, which sets the 0x0020 mark
     * bit for letter indices below 32.
     */
    public static void fillWord() {
        int row = bestRow;
        int col = bestCol;
        for (int ndx = 0; ndx < bestWord.length(); ndx++) {
            if ((board[row][col] & 0x001F) == 31) {
                byte letter = findCharIndex(bestWord.charAt(ndx));
                board[row][col] = (short) (((board[row][col] & 0xFF00)) +
                        ((activeItem << 6) + letter + 32));

                // the used letter leaves the rack
                for (int i = 0; i < 6; i++) {
                    // Only the first matching rack entry is used up, so a repeated letter consumes
                    // a separate entry for each use.
                    int flagLetter = (byte) (boardFlags[0][i] & 0xff);
                    if (letter == flagLetter) {
                        boardFlags[0][i] = (short) ((boardFlags[0][i] & 0xFF00) | 0xFF);
                        break;
                    }
                }
            }
            if (bestDir == 0) {
                row++;
            } else {
                col++;
            }
        }
    }

    /**
     * Validates the letters placed this turn. aiMode ends as 5 when there are no active pieces, 2
     * when a word is not in the dictionary, 0 on success, and 1 for any other failure. checkShape
     * has to run before findStart because it sets bestDir, which findStart reads.
     */
    public static boolean generateBoard2() {
        aiMode = 1;
        if (hasActivePieces() == false) {
            aiMode = 5;
            return false;
        }

        if (checkShape() == false)
            return false;

        findStart();
        // the centre cell has to be filled
        if ((board[3][3] & 0x001F) == 31)
            return false;

        if (isPlacementValid() == false)
            return false;
        if (checkWords() == false) {
            aiMode = 2;
            return false;
        }
        aiMode = 0;
        return true;
    }

    /**
     * Every marked cell ends on the same start when the marks form one line, which checkShape has
     * already ensured. The values left are those from the last marked cell in row-major order.
     */
    public static void findStart() {
        // walk back from each newly placed letter to the start of its word
        if (bestDir == 0)
        {
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 7; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if ((mark == 1) && ((board[y][x] & 0x001F) != 31)) {
                        for (int row = y; row >= 0; --row) {
                            if ((board[row][x] & 0x001F) == 31)
                                break;

                            if ((board[row][x] & 0x001F) != 31) {
                                bestRow = row;
                                bestCol = x;
                            }
                        }
                    }
                }
        } else {
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 7; x++) {
                    int mark = (board[y][x] & 0x0020) >> 5;
                    if ((mark == 1) && ((board[y][x] & 0x001F) != 31)) {
                        for (int col = x; col >= 0; --col) {
                            if ((board[y][col] & 0x001F) == 31)
                                break;

                            if ((board[y][col] & 0x001F) != 31) {
                                bestRow = y;
                                bestCol = col;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Scans marked, filled cells in row-major order. The first two decide the direction, and every
     * later cell must stay on that line. Cells between consecutive marks must be filled, so
     * existing letters can bridge gaps: marks at (2,1) and (2,4) pass only if (2,2) and (2,3) hold
     * letters, giving bestDir 1.
     */
    public static boolean checkShape() {
        boolean horizontal = false;
        boolean vertical = false;

        int prevRow = -1;
        int prevCol = -1;

        // Pass 1: Validate line shape and no internal gaps
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // Check if cell is marked
                int mark = (board[row][col] & 0x0020) >> 5;
                if ((mark == 1) && ((board[row][col] & 0x001F) != 31)) {
                    if (prevRow == -1) {
                        prevRow = row;
                        prevCol = col;
                    } else if (horizontal == false && vertical == false) {
                        // Determine initial direction
                        if (prevRow == row) {
                            horizontal = true;
                            // Check for gaps in between
                            if (col - prevCol > 1) {
                                for (int k = prevCol + 1; k < col; k++) {
                                    if ((board[row][k] & 0x001F) == 31)
                                        return false;  // Internal gap
                                }
                            }
                            prevCol = col;
                        } else if (prevCol == col) {
                            vertical = true;
                            // Check for gaps in between
                            if (row - prevRow > 1) {
                                for (int k = prevRow + 1; k < row; k++) {
                                    if ((board[k][col] & 0x001F) == 31)
                                        return false;  // Internal gap
                                }
                            }
                            prevRow = row;
                        } else {
                            return false;  // Diagonal not allowed
                        }
                    } else if (horizontal == true) {
                        // Horizontal mode: check same row and no gaps
                        if (col - prevCol > 1) {
                            for (int k = prevCol + 1; k < col; k++) {
                                if ((board[row][k] & 0x001F) == 31)
                                    return false;  // Internal gap
                            }
                        }
                        prevCol = col;
                        if (prevRow != row)
                            return false;  // Different row
                    } else if (vertical == true) {
                        // Vertical mode: check same column and no gaps
                        if (row - prevRow > 1) {
                            for (int k = prevRow + 1; k < row; k++) {
                                if ((board[k][col] & 0x001F) == 31)
                                    return false;  // Internal gap
                            }
                        }
                        prevRow = row;
                        if (prevCol != col)
                            return false;  // Different column
                    }
                }
            }
        }

        // Check if both horizontal and vertical detected (shouldn't happen after previous checks)
        if (horizontal != false && vertical != false) {
            return false;
        }

        // Only one marked cell: determine direction from its neighbours
        if (horizontal == false && vertical == false && prevRow != -1) {
            // A lone mark is taken as vertical if a letter sits above or below it, otherwise as
            // horizontal if one sits beside it. With no marks at all, prevRow stays -1 and the
            // method returns true.
            if (prevRow - 1 >= 0 && (board[prevRow - 1][prevCol] & 0x001F) != 31) {
                vertical = true;
            } else if (prevRow + 1 < 7 && (board[prevRow + 1][prevCol] & 0x001F) != 31) {
                vertical = true;
            } else if ((prevCol - 1 >= 0 && (board[prevRow][prevCol - 1] & 0x001F) != 31) ||
                    (prevCol + 1 < 7 && (board[prevRow][prevCol + 1] & 0x001F) != 31)) {
                horizontal = true;
            }
        }

        // Set final direction
        if (vertical) {
            bestDir = 0;  // Vertical
            return true;
        } else if (horizontal) {
            bestDir = 1;  // Horizontal
            return true;
        }

        // No direction found: the current one is kept
        return true;
    }

    /**
     * Checks rows, then columns. Each run of letters ends at a blank or the edge and is built into
     * wordBuffer through alphabet. Runs longer than one letter that include a mark go to
     * startDecode, and only a decodeStatus of 1 passes. After one run passes, the rest of that row
     * or column is skipped. wordLength keeps its last value.
     */
    public static boolean checkWords() {
        // Check horizontal words
        for (int row = 0; row < 7; row++) {
            wordLength = 0;
            boolean hasMark = false;

            for (int col = 0; col < 7; col++) {
                if ((board[row][col] & 0x001F) != 31) {
                    // Mark bit lookup
                    int mark = (board[row][col] & 0x0020) >> 5;
                    if (mark == 1) {
                        hasMark = true;
                    }
                    byte letterCode = (byte) (board[(byte) row][(byte) col] & 0x001F);
                    wordBuffer[wordLength] = (byte) alphabet[letterCode];
                    wordLength++;
                }
                // A blank cell or the end of the row closes the current word
                if ((board[row][col] & 0x001F) == 31 || col == 6) {
                    if (wordLength > 1 && hasMark) {
                        startDecode(wordBuffer, wordLength);
                        // Check if word is in dictionary
                        if (decodeStatus != 1) {
                            return false;
                        }
                        break;
                    }
                    wordLength = 0;
                    hasMark = false;
                }
            }
        }

        // Check vertical words
        for (int col = 0; col < 7; col++) {
            wordLength = 0;
            boolean hasMark = false;

            for (int row = 0; row < 7; row++) {
                if ((board[row][col] & 0x001F) != 31) {
                    // Mark bit lookup
                    int mark = (board[row][col] & 0x0020) >> 5;
                    if (mark == 1) {
                        hasMark = true;
                    }
                    wordBuffer[wordLength] = (byte) alphabet[board[row][col] & 0x001F];
                    wordLength++;
                }
                // A blank cell or the end of the column closes the current word
                if ((board[row][col] & 0x001F) == 31 || row == 6) {
                    if (wordLength > 1 && hasMark) {
                        startDecode(wordBuffer, wordLength);
                        if (decodeStatus != 1) {
                            return false;
                        }
                        break;
                    }
                    wordLength = 0;
                    hasMark = false;
                }
            }
        }
        return true;
    }


}
