/*
 * Holds the shared static state and drawing routines for a grid tile game drawn on a 208x208
 * full-screen canvas. Each board cell is a short with a tile index in its low five bits, bit 5
 * marking a tile placed this turn, and the player index added from bit 6 up; attrTable[0] is the
 * hand, with one tile per slot in the low byte and 0xff meaning an empty slot. Cursor moves,
 * toggleHold and moveNext/movePrevious coordinate through lockA. At 0 the cursor roams freely;
 * once a cell is held, the next/previous keys cycle hand slots and write the chosen tile into the
 * held cell as a preview. The drawing helpers share fixed layout numbers: board origin (48,24), 16
 * px cells, a hand row at y 148, and a clip restored to the full 208x208 after every partial draw.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {

    /**
     * setSubScreen points iconA and carImage at altIcon and one of the other loaded images, and
     * clearImages drops both references.
     */
    public static Image background2, carImage, iconA, altIcon,
        bulletImage, doorImage, iconTen, iconSeven, iconEight,
        coinImage2, explosionImage, iconSix;
    public static Image[] frameImages2;
    public static Image highlightTile, arrowLeft, arrowRight, boostImage, altArrowLeft, arrowImage,
            backdrop;
    /**
     * When set while paused with cardIds[0] equal to 120, drawPanel2 skips drawing for that frame.
     */
    public static boolean blinkOn = false;
    public DataInputStream dataReader;
    public int loadIndex;
    public static int bestScore;
    public static Player player = null;
    public static int phase = 0;
    public static int level = 1;
    public static int stateTimer;
    public static int currentPage;
    public static int frameIndex;
    public static int menuIndex;
    public static int menuOffset;
    public static boolean repaintPending;
    public static int scrollX;
    public static int scrollY;
    public static int gameScreen;
    public static short paletteIndex = 0;
    /**
     * Packed values; loadFrames splits the entry chosen by paletteIndex into its high and low byte
     * for each of the four frame requests.
     */
    public static int[] encodedColors = {0xb00, 0xc03, 0xc00, 0xc01, 0xc02, 0xd01, 0xd00};
    public static int currentState;
    public static int nextState;
    /** Randomizer. */
    public static Random random = new Random();
    /**
     * Indexed by currentPage in drawBackdrop, where a value of 6 on gameScreen 7 bypasses the
     * cached background buffer.
     */
    public static short[] charWidths2 = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 5, 1, 2,
        0, 4, 4, 4, 4, 4, 4, 4, 6, 1, 2};
    /**
     * Row 0 is the live hand, with the tile in each slot's low byte and 0xff marking it empty;
     * copyDeckToHand restores row 0's low bytes from row 1.
     */
    public static short[][] attrTable;
    /**
     * Writes keep the upper byte with & 0xff00; resetBoard also clears bits 10, 11 to 13 and 14 of
     * every cell.
     */
    public static short[][] board;
    public static int[] cardIds;
    /**
     * Per-tile counters: endTurn takes one away for each tile still in the hand, and
     * pickRandomSlot adds back one for each draw it rejects.
     */
    public static byte[] cardCounts;
    /**
     * The board cursor is drawn only while the entry for activeIndex is 0.
     */
    public static byte[] playerModes;
    public static boolean paused, finished, initialized = false;
    public static boolean inputHeld;
    /**
     * Hand slot that the scripted steps require when confirming; advanceTutorial only advances the
     * script while this is -1.
     */
    public static int selection;
    /**
     * Cell the cursor must be on before a cell can be taken or confirmed during the scripted
     * tutorial states.
     */
    public static int targetRow, targetCol;
    public static int lastPlayedCard = -1;
    /**
     * indexOfLetter returns a position in this table, so 30 letters map to 0..29, and the last
     * four are accented letters.
     */
    public static char[] letters = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
        'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00E4', '\u00F6', '\u00FC', '\u00F1'};
    public static int bestDir;
    public static int wordLength;
    public static int lastRow;
    /**
     * dealCard and pickRandomSlot use these as counters: a special deal lowers cursorRight and
     * raises cursorLeft, other deals lower cursorTop, and a counter at zero or below makes
     * pickRandomSlot refuse.
     */
    public static int cursorLeft, cursorTop, cursorRight;
    public static int roundCount;
    public static int roundScore, totalScore, highScore, turnCount, moveCount, wordCount,
            bonusPoints, penaltyPoints, timerTicks, animFrame, animStep, fadeLevel;
    public static Board dialog;

    /**
     * background2 is a strip of 8x10 glyphs, and the 8x10 clip shows exactly one of them. Digits 0
     * to 21 come from the top row at offset digit*8; larger digits come from the row below, e.g.
     * 25 gives ((25-21)-1)*8 = 24 px across and the image shifted up 10 px.
     */
    public static void drawNumberImage(Graphics g, int digit, int x, int y) {
        if (background2 == null) {
            return;
        }
        g.setClip(x, y, 8, 10);
        if (digit <= 21) {
            g.drawImage(background2, x - (digit * 8), y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(background2, x - (((digit - 21) - 1) * 8), y - 10, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Linear search that returns -1 for any character not in letters, such as an uppercase letter.
     */
    public static final byte indexOfLetter(char letter) {
        for (int i = 0; i < letters.length; i++) {
            if (letters[i] == letter) {
                return (byte) i;
            }
        }
        return (byte) -1;
    }

    /**
     * Symmetric test: true exactly when both values are in {0, 3, 6} and not both 3, so (0,3)
     * passes but (3,3) fails.
     */
    public static final boolean isCompatible(byte match1, byte match2) {
        if (match1 == 0 && match2 == 0) {
            return true;
        }
        if (match1 == 0 && match2 == 6) {
            return true;
        }
        if (match1 == 6 && match2 == 0) {
            return true;
        }
        if (match1 == 6 && match2 == 6) {
            return true;
        }
        if (match1 == 0 && match2 == 3) {
            return true;
        }
        if (match1 == 6 && match2 == 3) {
            return true;
        }
        if (match1 == 3 && match2 == 0) {
            return true;
        }
        if (match1 == 3 && match2 == 6) {
            return true;
        }
        return false;
    }

    /**
     * 0 and 6 never qualify. Otherwise a pair passes when the values sum to 3 or 9 or differ by 3,
     * e.g. (1,2), (4,1) and (4,5) are true while (2,2) is false.
     */
    public static final boolean isThreeApart(byte match1, byte match2) {
        if (match1 == 0 || match1 == 6) {
            return false;
        }
        if (match2 == 0 || match2 == 6) {
            return false;
        }

        if (match1 + match2 == 3) {
            return true;
        }
        if (match1 - match2 == 3) {
            return true;
        }
        if (match2 - match1 == 3) {
            return true;
        }
        if (match1 + match2 == 9) {
            return true;
        }

        return false;
    }
    // Cursor position
    public static int cursorRow2, cursorCol2;
    // 0=not selected; 1=firstPartSelected; 2=secondPartSelected
    public static int lockA = 0;
    /**
     * Hand slot in use while a cell is held; moveNext and movePrevious keep it within 0..6, and
     * drawHeldMarker marks it under the board.
     */
    public static int attempts;
    /**
     * Low five bits of the cell taken by toggleHold, which is 31 when an empty cell was taken, or
     * -1 after resetPhase.
     */
    public static byte heldCard;
    /**
     * Start cell of the scripted word that advanceTutorial sets up.
     */
    public static int cursorRow3, cursorCol3;

    /**
     * Centres the cursor at (3,3) and releases any hold, but unlike resetPhase it leaves attempts
     * and heldCard alone.
     */
    public static void resetCursor() {
        lockA = 0;
        cursorRow2 = 3;
        cursorCol2 = 3;
    }

    /**
     * The first argument is used as the horizontal cell index (drawBoardCursor passes cursorRow2
     * there), placing a cell at 48+x*16, 24+y*16 with arrows centred 9 px below the cell top.
     * States 2 and 3 last for one paint only: they draw boostImage or altArrowLeft once and then
     * fall back to 1.
     */
    public static void drawSelection(Graphics g, int x, int y) {
        if (lockA == 1) {
            if (arrowLeft != null) {
                g.drawImage(arrowLeft,
                        48 + (x * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            if (arrowRight != null) {
                g.drawImage(arrowRight,
                        48 + ((x + 1) * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }
        } else if (lockA == 2) {
            if (arrowLeft != null) {
                g.drawImage(arrowLeft, 48 + (x * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            if (boostImage != null) {
                g.drawImage(boostImage,
                        48 + ((x + 1) * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            // Drops back to plain arrows, so the highlight from moveNext shows for a single frame.
            lockA = 1;
        } else if (lockA == 0 && highlightTile != null) {
            // First part
            drawCornerMarks(g, 48 + (x * 16), 24 + (y * 16));
        } else if (lockA == 3) {
            if (altArrowLeft != null) {
                g.drawImage(altArrowLeft, 48 + (x * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            if (arrowRight != null) {
                g.drawImage(arrowRight,
                        48 + ((x + 1) * 16),
                        24 + (y * 16) + (16 / 2) + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            // Same one-frame reset for the highlight set by movePrevious.
            lockA = 1;
        }
    }

    // Draws the four corners of the highlight image around a 16x16 cell
    public static void drawCornerMarks(Graphics g, int x, int y) {
        // Each corner is a 7x7 clip at a corner of the cell grown by s, plus one extra pixel right
        // and down, with the whole highlight image anchored to that corner so only its matching
        // corner shows. For x = 48, the top-left clip starts at 46 and the right-hand clips start
        // at 48+16+2-7+1 = 60.
        int s = 2;
        int highlight_size = 16;
        // Top-left
        g.setClip(x - s, y - s, 8 - 1, 8 - 1);
        g.drawImage(highlightTile, x - s, y - s, Graphics.LEFT | Graphics.TOP);
        // Bottom-left
        g.setClip(x - s, y + highlight_size + s - (8 - 1) + 1, (8 - 1), (8 - 1));
        g.drawImage(highlightTile, x - s,
                y + highlight_size + s + 1, Graphics.BOTTOM | Graphics.LEFT);
        // Top-right
        g.setClip(x + highlight_size + s - (8 - 1) + 1, y - s, (8 - 1), (8 - 1));
        g.drawImage(highlightTile, x + highlight_size + s + 1,
                y - s, Graphics.TOP | Graphics.RIGHT);
        // Bottom-right
        g.setClip(x + highlight_size + s - (8 - 1) + 1,
                y + highlight_size + s - (8 - 1) + 1, (8 - 1), (8 - 1));
        g.drawImage(highlightTile, x + highlight_size + s + 1,
                y + highlight_size + s + 1, Graphics.BOTTOM | Graphics.RIGHT);
        // Reset clip
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Marks hand slot 'slot' on the row at y 148 with the same 48 + slot*16 spacing, and only
     * while a cell is held.
     */
    public static void drawHeldMarker(Graphics g, int slot) {
        if (highlightTile != null && lockA != 0) {
            drawCornerMarks(g, 48 + (slot * 16), 148);
        }
    }

    /**
     * Like resetCursor, but also resets the hand slot and heldCard; activeIndex returns to 0 only
     * before initialization.
     */
    public static void resetPhase() {
        cursorRow2 = 3;
        cursorCol2 = 3;
        attempts = 0;
        heldCard = -1;
        lockA = 0;
        if (!initialized) {
            activeIndex = 0;
        }
    }
    /**
     * Player index written into cells from bit 6 up and used to pick the playerModes entry.
     */
    public static int activeIndex;

    /**
     * Draws nothing unless the active player's mode is 0 and nextState is 0.
     */
    public static void drawBoardCursor(Graphics g) {
        if (playerModes[activeIndex] == 0) {
            if (nextState == 0) {
                drawSelection(g, cursorRow2, cursorCol2);
                drawHeldMarker(g, attempts);
            }
        }
    }

    /**
     * With nothing held, moves the cursor down a row and wraps from 6 to 0. While a cell is held,
     * steps attempts forward (wrapping 7 to 0) past empty slots, stopping at slot 6 even if it is
     * empty, then rewrites the held cell with that slot's tile. When the hand is empty the cell is
     * left as it is.
     */
    public static void moveNext() {
        if (lockA == 0) {
            if (cursorRow2 == 6) {
                cursorRow2 = 0;
            } else {
                cursorRow2++;
            }
        } else {
            if (isHandEmpty()) {
                return;
            }
            do {
                attempts++;
                if (attempts == 7) {
                    attempts = 0;
                }
            } while (((byte) (attrTable[0][attempts] & 0xff) == -1) && (attempts != 6));
            // Keeps the cell's upper byte and adds activeIndex<<6, the tile and 32 for the
            // this-turn flag, e.g. player 1 with tile 5 gives 64+5+32 = 101.
            board[cursorRow2][cursorCol2] = (short) ((board[cursorRow2][cursorCol2] & 0xff00)
                    + (((activeIndex << 6)
                    + (byte) (attrTable[0][attempts] & 0xff) + 32)));
            // State 2 makes drawSelection show boostImage on the right for one frame.
            lockA = 2;
        }
    }

    /**
     * Mirror of moveNext: moves up a row wrapping 0 to 6, or steps attempts backward wrapping -1
     * to 6.
     */
    public static void movePrevious() {
        if (lockA == 0) {
            if (cursorRow2 == 0) {
                cursorRow2 = 6;
            } else {
                cursorRow2--;
            }
        } else {
            if (isHandEmpty()) {
                return;
            }
            do {
                attempts--;
                if (attempts == -1) {
                    attempts = 6;
                }
            } while (((byte) (attrTable[0][attempts] & 0xff) == -1) && (attempts != 6));
            board[cursorRow2][cursorCol2] = (short) ((board[cursorRow2][cursorCol2] & 0xff00)
                    + (((activeIndex << 6) + (byte) (attrTable[0][attempts] & 0xff) + 32)));
            // State 3 makes drawSelection show altArrowLeft for one frame.
            lockA = 3;
        }
    }

    /**
     * Column moves only while nothing is held; moveRight and moveLeft do nothing during a hold.
     */
    public static void moveRight() {
        if (lockA == 0) {
            if (cursorCol2 == 6) {
                cursorCol2 = 0;
            } else {
                cursorCol2++;
            }
        }
    }

    public static void moveLeft() {
        if (lockA == 0) {
            if (cursorCol2 == 0) {
                cursorCol2 = 6;
            } else {
                cursorCol2--;
            }
        }
    }

    /**
     * The first press takes a cell and the second press confirms it; both presses are restricted
     * by the scripted tutorial states when paused.
     */
    public static void toggleHold() {
        if (lockA == 0) {
            // In the tutorial steps only the target cell may be picked
            if (paused && (currentState == 2 && (cardIds[0] == 117 || cardIds[0] == 130) || currentState == 15 || currentState == 17 || currentState == 19 || currentState == 26 || currentState == 27 || currentState == 28 || currentState == 29 || currentState == 30)) {
                if (cursorRow2 != targetRow || cursorCol2 != targetCol) {
                    return;
                }
            }
            // Only an empty cell (31) or a cell flagged with bit 0x20 can be taken
            if ((board[cursorRow2][cursorCol2] & 0x1f) != 31
                    && ((board[cursorRow2][cursorCol2] & 0x20) >> 5) != 1) {
                return;
            }
            // An empty cell cannot be taken with no tiles in hand, because there would be nothing
            // to preview.
            if ((board[cursorRow2][cursorCol2] & 0x1f) == 31
                    && isHandEmpty()) {
                return;
            }
            lockA = 1;
            heldCard = (byte) (board[cursorRow2][cursorCol2] & 0x1f);
            if ((board[cursorRow2][cursorCol2] & 0x1f) == 31) {
                // For an empty cell, the first non-empty slot's tile is written into the cell at
                // once as a flagged preview; the tile stays in its hand slot until confirmed.
                selectFirstCard();
                board[cursorRow2][cursorCol2] = (short) ((board[cursorRow2][cursorCol2] & 0xff00)
                        + (((activeIndex << 6)
                        + (byte) (attrTable[0][attempts] & 0xff) + 32)));
            } else {
                // Taking back a tile placed this turn puts it into the first empty hand slot and
                // points attempts there, so the cell and the slot show the same tile while it is
                // held.
                for (int i = 0; i < attrTable[0].length; i++) {
                    if ((byte) (attrTable[0][i] & 0xff) == -1) {
                        attempts = i;
                        attrTable[0][attempts] = (short) ((attrTable[0][attempts] & 0xff00)
                                | heldCard & 0xff);
                        break;
                    }
                }
            }
        } else {
            if (paused && (currentState == 2 && (cardIds[0] == 117 || cardIds[0] == 130)
                    || currentState == 15
                    || currentState == 17
                    || currentState == 19
                    || currentState == 26
                    || currentState == 27
                    || currentState == 28
                    || currentState == 29
                    || currentState == 30)) {
                // The tutorial accepts confirmation only with the expected slot on the target
                // cell, except when attempts is 6.
                if ((selection != attempts || cursorRow2 != targetRow
                        || cursorCol2 != targetCol) && attempts != 6) {
                    return;
                }
            }
            // Empties the slot, so the confirmed tile now lives only on the board.
            attrTable[0][attempts] = (short) ((attrTable[0][attempts]
                    & 0xff00) | 0xff);
            clearHeldMark();
            lockA = 0;
        }
    }

    /**
     * Leaves attempts unchanged if every slot is empty; toggleHold avoids that case with
     * isHandEmpty beforehand.
     */
    public static void selectFirstCard() {
        for (int i = 0; i < attrTable[0].length; i++) {
            if ((byte) (attrTable[0][i] & 0xff) != -1) {
                attempts = i;
                break;
            }
        }
    }
    public static int lastKey = -1, animDir;

    /**
     * Any held cell is confirmed through toggleHold first. Then, in a paused scripted state with
     * selection at -1, sets up a word: start cell, length, bestDir, nextState 7 and inputHeld.
     * States 2 and 26 to 29 pass the check but match no case, so they change nothing; outside a
     * pause only inputHeld is set.
     */
    public static void advanceTutorial() {
        if (lockA != 0) {
            toggleHold();
        }
        if (paused) {
            if (paused && (currentState == 2 && (cardIds[0] == 117 || cardIds[0] == 130) || currentState == 15 || currentState == 17 || currentState == 19 || currentState == 26 || currentState == 27 || currentState == 28 || currentState == 29 || currentState == 30) && selection == -1) {
                switch (currentState) {
                    case 15:
                        // Unlike the other cases, state 15 moves on to 20 instead of 31.
                        currentState = 20;
                        cursorRow3 = 3 - 1;
                        cursorCol3 = 3;
                        wordLength = 3;
                        bestDir = 0;
                        nextState = 7;
                        inputHeld = true;
                        break;
                    case 17:
                        currentState = 31;
                        cursorRow3 = 5 - 1;
                        cursorCol3 = 2 - 1;
                        wordLength = 5;
                        bestDir = 1;
                        nextState = 7;
                        inputHeld = true;
                        break;
                    case 19:
                        currentState = 31;
                        cursorRow3 = 7 - 1;
                        cursorCol3 = 1 - 1;
                        wordLength = 3;
                        bestDir = 1;
                        nextState = 7;
                        inputHeld = true;
                        break;
                    case 30:
                        cursorRow3 = 3;
                        cursorCol3 = 2 - 1;
                        wordLength = 4;
                        bestDir = 0;
                        nextState = 7;
                        inputHeld = true;
                        currentState = 31;
                        break;
                }
            }
        } else {
            inputHeld = true;
        }
    }

    /**
     * Returns at once for 31. Only a heldCard of -1 is written, which stores 0xff and empties the
     * current slot; any other value leaves the hand as it is.
     */
    public static void clearHeldMark() {
        if (heldCard == 31) {
            return;
        }
        if (heldCard == -1) {
            attrTable[0][attempts] = (short) ((attrTable[0][attempts]
                    & 0xff00) | heldCard & 0xff);
        }
    }

    /**
     * True when every slot's low byte reads as -1 (0xff), and also for a zero-length hand.
     */
    public static boolean isHandEmpty() {
        for (int i = 0; i < attrTable[0].length; i++) {
            if ((byte) (attrTable[0][i] & 0xff) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restores only the low bytes from row 1; the upper bytes of row 0 are kept.
     */
    public static void copyDeckToHand() {
        for (int i = 0; i < attrTable[0].length; i++) {
            attrTable[0][i] = (short) ((attrTable[0][i] & 0xff00) | (attrTable[1][i] & 0xff));
        }
    }

    /**
     * Each flagged non-empty cell is set to 0xff, and clearing bit 5 then leaves 0xdf, whose low
     * five bits are 31, the empty value. Every cell then loses bits 5, 10, 11 to 13 and 14, and
     * the hand is restored from row 1.
     */
    public static void resetBoard() {
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
                // Tile placed this turn: return it and empty the cell
                if ((board[i][j] & 0x1f) != 31 && ((board[i][j] & 0x20) >> 5) == 1) {
                    heldCard = (byte) (board[i][j] & 0x1f);
                    clearHeldMark();
                    board[i][j] = (short) 0xff;
                }
                // Clear the cell's state bits
                board[i][j] = (short) ((board[i][j] & ~(1 << 5)));
                board[i][j] = (short) ((board[i][j] & ~(1 << 14)));
                board[i][j] = (short) ((board[i][j] & ~(1 << 10)));
                // ~(7 << 11) clears bits 11 to 13; adding 0 changes nothing.
                board[i][j] = (short) ((board[i][j] & ~(7 << 11)) + 0);
            }
        }
        copyDeckToHand();
    }

    /**
     * After fillTiles and initDeck, lowers cardCounts once for each tile still in the hand.
     */
    public static void endTurn() {
        fillTiles();
        initDeck();
        for (int i = 0; i < attrTable[0].length; i++) {
            byte tile;
            if ((tile = (byte) (attrTable[0][i] & 0xff)) != -1) {
                cardCounts[tile]--;
            }
        }
    }

    public static void resetProgress() {
        dealHand();
        fillHand();
    }

    /**
     * Counts empty slots, excluding the last slot, then picks k in 1..options and fills the k-th
     * empty slot. With empty slots 1, 4 and 5 and k = 2, target reaches 0 at slot 4. At least one
     * such slot must be empty, because with none the modulo by zero throws ArithmeticException.
     */
    public static void dealCard(int newCard, boolean bs) {
        int options = 0;
        for (int i = 0; i < attrTable[0].length - 1; i++) {
            if ((byte) (attrTable[0][i] & 0xff) == -1) {
                options++;
            }
        }
        // The mask clears the sign bit so the remainder is never negative; (options - 1 + 1) is
        // simply options.
        int target = 1 + (random.nextInt() & 0x7fffffff) % (options - 1 + 1);
        for (int i = 0; i < attrTable[0].length - 1; i++) {
            if ((byte) (attrTable[0][i] & 0xff) == -1) {
                target--;
            }
            if (target == 0) {
                attrTable[0][i] = (short) ((attrTable[0][i] & 0xff00) | newCard & 0xff);
                // These counters are what pickRandomSlot checks before drawing.
                if (bs) {
                    cursorRight--;
                    cursorLeft++;
                } else {
                    cursorTop--;
                }
                break;
            }
        }
    }

    /**
     * Returns -1 once the counter for the requested kind is used up. Otherwise it keeps drawing
     * until isSpecialTile matches 'special', returning each rejected tile to cardCounts, and
     * returns the tile index.
     */
    public static int pickRandomSlot(boolean special) {
        if ((cursorRight <= 0 && special) || (cursorTop <= 0 && !special)) {
            return -1;
        }
        int newCard = drawRandomTile();
        while (isSpecialTile(newCard) != special) {
            cardCounts[newCard]++;
            newCard = drawRandomTile();
        }
        return newCard;
    }

    public static void clearImages() {
        carImage = null;
        iconA = null;
    }

    /**
     * Stores the state in bestScore and pairs iconA with carImage; a value with no case, such as
     * 9, leaves both images as they were.
     */
    public static void setSubScreen(int state) {
        bestScore = state;
        switch (bestScore) {
            case 0:
                iconA = altIcon;
                carImage = coinImage2;
                break;
            case 1:
                iconA = altIcon;
                carImage = null;
                break;
            case 2:
                iconA = null;
                carImage = coinImage2;
                break;
            case 3:
                iconA = altIcon;
                carImage = explosionImage;
                break;
            case 4:
                iconA = null;
                carImage = explosionImage;
                break;
            case 5:
                iconA = altIcon;
                carImage = doorImage;
                break;
            case 6:
                iconA = null;
                carImage = doorImage;
                break;
            case 7:
                iconA = altIcon;
                carImage = bulletImage;
                break;
            case 8:
                iconA = null;
                carImage = bulletImage;
                break;
            case 10:
                iconA = null;
                carImage = null;
                break;
        }
    }

    /**
     * Lays iconSix, iconSeven, iconEight and iconTen edge to edge along the bottom edge from x 22,
     * advancing by each image's width; only iconSix is null-checked.
     */
    public static void drawPanel2(Graphics g) {
        if (paused && blinkOn && (cardIds[0] == 120)) {
            return;
        }
        g.setClip(0, 0, 208, 208);
        if (iconSix == null) {
            return;
        }
        int x = 22;
        g.drawImage(iconSix, x, 208, Graphics.BOTTOM | Graphics.LEFT);
        x += iconSix.getWidth();
        g.drawImage(iconSeven, x, 208, Graphics.BOTTOM | Graphics.LEFT);
        x += iconSeven.getWidth();
        g.drawImage(iconEight, x, 208, Graphics.BOTTOM | Graphics.LEFT);
        x += iconEight.getWidth();
        g.drawImage(iconTen, x, 208, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Paints the background once into a 208x208 offscreen image, which drawBackdrop then copies
     * until releaseCanvasBuffer drops it.
     */
    public static void createCanvasBuffer() {
        if (arrowImage == null) {
            arrowImage = Image.createImage(208, 208);
            paintBackground2(arrowImage.getGraphics());
        }
    }

    public static void releaseCanvasBuffer() {
        arrowImage = null;
    }

    /**
     * Loads only once. Each request row holds the frame index, 0, and the high and low byte of the
     * current palette entry, sign-extended by the byte cast. Exceptions are ignored; frameImages2
     * is assigned only after loadImages returns, so a failed load leaves it null and the next call
     * retries.
     */
    public static void loadFrames() {
        try {
            if (frameImages2 == null) {
                backdrop = Image.createImage("/l");
                short[] a1 = {0, 1, 2, 3};
                short[][] a2 = {
                    {0, 0, (short) (byte) ((encodedColors[paletteIndex] & 0xff00) >> 8), (short) (byte) (encodedColors[paletteIndex] & 0xff)},
                    {1, 0, (short) (byte) ((encodedColors[paletteIndex] & 0xff00) >> 8), (short) (byte) (encodedColors[paletteIndex] & 0xff)},
                    {2, 0, (short) (byte) ((encodedColors[paletteIndex] & 0xff00) >> 8), (short) (byte) (encodedColors[paletteIndex] & 0xff)},
                    {3, 0, (short) (byte) ((encodedColors[paletteIndex] & 0xff00) >> 8), (short) (byte) (encodedColors[paletteIndex] & 0xff)}
                };
                Image[] images = loadImages((byte) 95, new Image[a1.length], a1, a2, (byte) -1, null);
                frameImages2 = new Image[4];
                frameImages2[0] = images[0];
                frameImages2[1] = images[1];
                frameImages2[2] = images[2];
                frameImages2[3] = images[3];
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the slots before dropping the array, so any other holder of the array also loses the
     * images.
     */
    public static void releaseFrames() {
        backdrop = null;
        if (frameImages2 != null) {
            frameImages2[0] = null;
            frameImages2[1] = null;
            frameImages2[2] = null;
            frameImages2[3] = null;
        }
        frameImages2 = null;
    }

    /**
     * All four frames share one anchor point at x 104, 4 px plus frame 1's height above the bottom
     * edge. The anchors place frame 0 above-left, 1 above-right, 2 below-left and 3 below-right of
     * that point.
     */
    public static void drawFrames(Graphics g) {
        if (frameImages2 == null) {
            return;
        }
        if (frameImages2[0] == null) {
            return;
        }
        g.drawImage(frameImages2[0], 104, 208 - Math.max(0, 4) - frameImages2[1].getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(frameImages2[1], 104, 208 - Math.max(0, 4) - frameImages2[1].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(frameImages2[2], 104, 208 - Math.max(0, 4) - frameImages2[1].getHeight(), Graphics.TOP | Graphics.RIGHT);
        g.drawImage(frameImages2[3], 104, 208 - Math.max(0, 4) - frameImages2[1].getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies the cached buffer unless there is none, or gameScreen 7 is showing a page whose
     * charWidths2 entry is 6; in those cases it repaints directly.
     */
    public static void drawBackdrop(Graphics g) {
        if (arrowImage != null) {
            if (gameScreen != 7
                    || charWidths2[currentPage] != 6) {
                g.drawImage(arrowImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                return;
            }
        }
        paintBackground2(g);
    }

    /**
     * Fills the whole canvas with palette row 6 one line at a time, then overlays fixed rectangles
     * in rows 11, 10, 7, 8 and 9, each taking its column from paletteIndex; lines outside 0..208
     * are clipped away.
     */
    public static void paintBackground2(Graphics g) {
        g.setColor(colorPalette[6][paletteIndex]);
        g.setClip(0, 0, 208, 208);
        for (int i = 0; i < 208; i++) {
            g.drawLine(0, i, 208, i);
        }
        g.setColor(colorPalette[11][paletteIndex]);
        for (int i = 124; i < 168; i++) {
            g.drawLine(8, i, 52, i);
        }
        for (int i = 164; i < 208; i++) {
            g.drawLine(8, i, 52, i);
        }
        for (int i = 156; i < 217; i++) {
            g.drawLine(138, i, 199, i);
        }
        for (int i = 69; i < 138; i++) {
            g.drawLine(174, i, 207, i);
        }
        g.setColor(colorPalette[10][paletteIndex]);
        for (int i = 56; i < 66; i++) {
            g.drawLine(0, i, 52, i);
        }
        g.setColor(colorPalette[7][paletteIndex]);
        for (int i = -8; i < 50; i++) {
            g.drawLine(-8, i, 50, i);
        }
        for (int i = -8; i < 50; i++) {
            g.drawLine(-8, i, 50, i);
        }
        for (int i = 8; i < 49; i++) {
            g.drawLine(138, i, 179, i);
        }
        g.setColor(colorPalette[8][paletteIndex]);
        for (int i = 112; i < 153; i++) {
            g.drawLine(156, i, 0, i);
        }
        for (int i = -4; i < -1; i++) {
            g.drawLine(78, i, 71, i);
        }
        g.setColor(colorPalette[9][paletteIndex]);
        for (int i = 124; i < 193; i++) {
            g.drawLine(60, i, 129, i);
        }
        for (int i = 18; i < 56; i++) {
            g.drawLine(61, i, 67, i);
        }
    }

    /**
     * Draws the backdrop first so the bottom panel icons end up on top.
     */
    public static void paintScreen(Graphics g) {
        drawBackdrop(g);
        drawPanel2(g);
    }
}
