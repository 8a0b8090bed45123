/*
 * Runs a two-to-four-slot word game on a 7x7 board of packed short cells and draws each slot's
 * icon, letter, score and pending units on a 208x208 canvas. A move search is driven from outside:
 * for each candidate in rowCursor, colCursor, direction, wordBuffer and wordLength,
 * evaluateBestMove scores it against the rack in attrTable[0] and keeps the best and a random
 * alternative. placeBestWord then picks one and writes it into board through writeWordToBoard. In
 * board cells, bits 0-4 hold a letter index with 31 meaning free, bit 5 marks a letter placed this
 * move, and bits 6-7 hold the owning slot. advanceAnimation moves pending units in bufferB into
 * the active slot's bufferA score.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener
{

    /**
     * Loads ten images in one loadImages call, with indices 0..9 and a row per image holding a
     * source number and the high and low bytes of alphaModes[paletteIndex], then hands them out to
     * the icon fields; the first two also fill digitImages.
     */
    public static void loadIcons()
    {
        Image aimage[] = null;
        digitImages = new Image[2];
        short aword0[] = new short[10];
        for (short word0 = 0; word0 < aword0.length; word0 = (short)(word0 + 1))
            aword0[word0] = word0;

        short aword1[][] = {
            {
                0, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                3, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                4, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                5, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                6, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                7, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                8, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                9, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                10, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }, {
                11, 0, (byte)((alphaModes[paletteIndex] & 0xff00) >> 8), (byte)(alphaModes[paletteIndex] & 0xff)
            }
        };
        aimage = loadImages((byte)99, new Image[aword0.length], aword0, aword1, (byte)-1, null);
        digitImages[0] = aimage[0];
        digitImages[1] = aimage[1];
        // iconFirst shares the same image object as digitImages[0], so clearing one field does not
        // release the image.
        iconFirst = digitImages[0];
        hudIcon4 = aimage[2];
        hudIcon1 = aimage[3];
        hudIcon2 = aimage[4];
        hudIcon3 = aimage[5];
        iconSix = aimage[6];
        iconSeven = aimage[7];
        iconEight = aimage[8];
        iconTen = aimage[9];
    }

    /**
     * Drops the references set by loadIcons; hudIcon5 and bannerImage are not touched here.
     */
    public static void unloadIcons()
    {
        hudIcon1 = null;
        hudIcon2 = null;
        hudIcon3 = null;
        hudIcon4 = null;
        // The null check lets this run before loadIcons or twice in a row without a
        // NullPointerException.
        if (digitImages != null)
        {
            digitImages[0] = null;
            digitImages[1] = null;
            digitImages = null;
        }
        iconFirst = null;
        iconSix = null;
        iconTen = null;
        iconSeven = null;
        iconEight = null;
    }

    /**
     * Draws slot i (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right): its icon centred in a
     * 48-pixel column, its unit row below, then a letter and slot number and a two-digit score
     * near the icon centre, and a banner for the active slot. i must be 0..3, since paletteCache
     * has four entries.
     */
    public static void drawSlot(int i, Graphics graphics)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        graphics.setClip(0, 0, 208, 208);
        switch (i)
        {
        case 0:
            l = 9;
            // Centres the icon in the 48-pixel left column; anchor 20 is TOP|LEFT. For a
            // 30-pixel-wide icon, x = (48 - 30) >> 1 = 9.
            j = (48 - MainCanvas.hudIcon1.getWidth()) >> 1;
            k = hudIcon1.getHeight();
            i1 = hudIcon1.getWidth();
            graphics.drawImage(MainCanvas.hudIcon1, j, l, 20);
            break;

        case 1:
            l = 9;
            // Right-hand slots start at 112 + 48 = 160, so the same 30-pixel icon lands at x =
            // 169.
            j = 112 + ((48 - MainCanvas.hudIcon2.getWidth()) >> 1) + 48;
            k = hudIcon2.getHeight();
            i1 = hudIcon2.getWidth();
            graphics.drawImage(MainCanvas.hudIcon2, j, l, 20);
            break;

        case 2:
            l = 97;
            j = (48 - MainCanvas.hudIcon3.getWidth()) >> 1;
            k = hudIcon3.getHeight();
            i1 = hudIcon3.getWidth();
            graphics.drawImage(MainCanvas.hudIcon3, j, l, 20);
            break;

        case 3:
            l = 97;
            j = 112 + ((48 - MainCanvas.hudIcon4.getWidth()) >> 1) + 48;
            k = hudIcon4.getHeight();
            i1 = hudIcon4.getWidth();
            graphics.drawImage(MainCanvas.hudIcon4, j, l, 20);
            break;

        default:
            break;
        }
        drawUnitRow(graphics, j, l + k, i);
        // Moves to about the icon's centre so the two 8-pixel glyph columns and the 10-pixel rows
        // below sit on it.
        l += k / 2 - 10;
        j += i1 / 2 - 8;
        switch (i)
        {
        case 0:
            j += 0;
            l += 0;
            break;

        case 1:
            j += 0;
            l += 0;
            break;

        case 2:
            j += 0;
            l += 0;
            break;

        case 3:
            j += 0;
            l += 0;
            break;

        default:
            break;
        }
        // Built once, from the first character of texts 10..13, minus 65 ('A'), giving one letter
        // index per slot; it stays cached until set back to null.
        if (paletteCache == null)
        {
            paletteCache = new int[4];
            for (int j1 = 0; j1 < 4; j1++)
                paletteCache[j1] = 0 + (pageText(10 + j1).charAt(0) - 65);

        }
        drawDigit(graphics, paletteCache[i], j, l);
        // Glyph codes from 32 up are digits here, so 32 + (i + 1) shows the slot number 1..4.
        drawDigit(graphics, 32 + (i + 1), j + 8, l);
        l += 10;
        // While paused the score blinks, hidden on blink-on frames only when cardIds[0] is 140.
        if (!paused || !blinkOn || cardIds[0] != 140)
        {
            // Splits bufferA[i] into tens and ones: a score of 27 draws glyphs 34 and 39; values
            // above 99 would give a tens glyph past 32 + 9.
            drawDigit(graphics, 32 + bufferA[i] / 10, j, l);
            drawDigit(graphics, 32 + (bufferA[i] - (bufferA[i] / 10) * 10), j + 8, l);
        }
        if (anyItemReady())
            return;
        // The banner goes under the score row for top slots and above the icon for bottom slots,
        // so it stays inside the 208-pixel clip.
        if (i == activeIndex)
        {
            if (i < 2)
                l += 10;
            else
                l -= 10 + bannerImage.getHeight();
            graphics.drawImage(MainCanvas.bannerImage, j, l, 20);
        }
    }

    /**
     * Draws bufferB[k] copies of hudIcon5 in rows of three, starting 7 pixels below y j; 5 units
     * give a row of three and a row of two.
     */
    public static void drawUnitRow(Graphics graphics, int i, int j, int k)
    {
        j += 6;
        // Blinks this row only for slot 0 while paused with cursorRow 2 and cardIds[0] 145; the
        // single & acts as a logical and on booleans.
        if (k == 0 && paused && blinkOn & cursorRow == 2 && cardIds[0] == 145)
            return;
        // Keeps the row at least half an icon in from the left edge, and from x 160 for the
        // right-hand slots 1 and 3.
        if (i < hudIcon5.getWidth() / 2)
            i = hudIcon5.getWidth() / 2;
        if ((k == 1 || k == 3) && i < 160 + hudIcon5.getWidth() / 2)
            i = 160 + hudIcon5.getWidth() / 2;
        int l = bufferB[k];
        byte byte0 = 0;
        int i1 = i;
        j++;
        for (int j1 = 0; j1 < l; j1++)
        {
            graphics.drawImage(hudIcon5, i, j, 20);
            i += hudIcon5.getWidth();
            // byte0 counts icons in the current row; after the third it wraps x back to the start
            // and moves down one icon height.
            if (byte0 == 2)
            {
                i = i1;
                byte0 = 0;
                j += hudIcon5.getHeight();
            } else
            {
                byte0++;
            }
        }

    }

    /**
     * Starting at frame 2 means the first 100 ms step reaches frame 3, so the first unit moves
     * without waiting a full cycle.
     */
    public static void resetAnimation()
    {
        elapsedMs = 0L;
        animating = true;
        animFrame = 2;
    }

    /**
     * Adds l milliseconds; every step of at least 100 ms advances animFrame through 0..3, and on
     * frame 3 moves one unit from bufferB to bufferA for the active slot. Example: bufferA 10 and
     * bufferB 3 end at 13 and 0 after three transfers, and animating turns false.
     */
    public static void advanceAnimation(long l)
    {
        elapsedMs += l;
        if (elapsedMs >= 100L)
        {
            animFrame = (animFrame + 1) % 4;
            if (animFrame == 3)
            {
                for (int i = 0; i < choice; i++)
                    if (i == activeIndex)
                    {
                        if (bufferB[i] > 0)
                        {
                            bufferA[i]++;
                            bufferB[i]--;
                        }
                        if (bufferB[i] <= 0)
                        {
                            bufferB[i] = 0;
                            animating = false;
                        }
                    } else
                    {
                        // Pending units of slots other than the active one are discarded, not
                        // counted.
                        bufferB[i] = 0;
                    }

            }
            // Time past 100 ms is dropped, so one call advances at most one step however large l
            // is.
            elapsedMs = 0L;
        }
    }

    /**
     * Draws every slot below choice; nothing is drawn while paused on a blink-on frame with
     * cardIds[0] 121, and in state 9 slots whose score has reached bonusTime blink.
     */
    public static void drawBoard(Graphics graphics)
    {
        if (paused && blinkOn && cardIds[0] == 121)
            return;
        for (int i = 0; i < choice; i++)
            if (!blinkOn || currentState != 9 || (int)bufferA[i] < (int)bonusTime)
                drawSlot(i, graphics);

    }

    /**
     * For a slot whose cellFlags entry is nonzero, counts bit positions set in decodeShift or
     * decodeMode; otherwise counts rack entries whose low byte is 0xff, the mark writeWordToBoard
     * leaves on a used tile, minus one. Example: three marked entries give 2.
     */
    public static int countFreeCells()
    {
        int i = 0;
        for (int j = 0; j < attrTable[0].length; j++)
            if (cellFlags[activeIndex] != 0)
            {
                if ((decodeShift & 1 << j) == 1 << j || (decodeMode & 1 << j) == 1 << j)
                    i++;
            } else
            if ((byte)(attrTable[0][j] & 0xff) == -1)
                i++;

        if (cellFlags[activeIndex] == 0)
            i--;
        return i;
    }

    /**
     * Sums countFreeCells and countFlankingCells, adds one per word cell that is free or newly
     * placed and passes isThreeApart or isCompatible, and adds the unit bonus once, at the first
     * such cell that isCompatible. Directions other than 0 (down) and 1 (across) get only the base
     * sum.
     */
    public static int scoreDirectionPlacement()
    {
        int i = 0;
        i += countFreeCells();
        i += countFlankingCells();
        switch (direction)
        {
        case 0:
            for (int j = 0; j < wordLength; j++)
                if (((board[rowCursor + j][colCursor] & 0x1f) == 31 || (board[rowCursor + j][colCursor] & 0x20) >> 5 == 1) && (isThreeApart((byte)(rowCursor + j), (byte)colCursor) || isCompatible((byte)(rowCursor + j), (byte)colCursor)))
                    i++;

            for (int k = 0; k < wordLength; k++)
                if (((board[rowCursor + k][colCursor] & 0x1f) == 31 || (board[rowCursor + k][colCursor] & 0x20) >> 5 == 1) && isCompatible((byte)(rowCursor + k), (byte)colCursor))
                {
                    // The break adds this bonus at most once per word; with bonusPerUnit and
                    // bonusPerCell both 0 at difficulty 1 it adds nothing.
                    i += bufferB[activeIndex] * bonusPerUnit + bufferB[0] * bonusPerCell;
                    break;
                }

            break;

        case 1:
            for (int l = 0; l < wordLength; l++)
                if (((board[rowCursor][colCursor + l] & 0x1f) == 31 || (board[rowCursor][colCursor + l] & 0x20) >> 5 == 1) && (isThreeApart((byte)rowCursor, (byte)(colCursor + l)) || isCompatible((byte)rowCursor, (byte)(colCursor + l))))
                    i++;

            for (int i1 = 0; i1 < wordLength; i1++)
                if (((board[rowCursor][colCursor + i1] & 0x1f) == 31 || (board[rowCursor][colCursor + i1] & 0x20) >> 5 == 1) && isCompatible((byte)rowCursor, (byte)(colCursor + i1)))
                {
                    i += bufferB[activeIndex] * bonusPerUnit + bufferB[0] * bonusPerCell;
                    break;
                }

            break;
        }
        return i;
    }

    /**
     * For a slot with nonzero cellFlags, walks the word's cells: an occupied cell counts if
     * another slot owns it, and a free cell counts the other-owned cells in the unbroken runs to
     * each side, stopping at a free cell or the 7-cell edge. Otherwise it counts every cell on the
     * board that is not newly placed, is owned by another slot and has bit 10 set.
     */
    public static int countFlankingCells()
    {
        int i = 0;
        if (cellFlags[activeIndex] != 0)
        {
            if (direction == 0)
            {
                for (int j = rowCursor; j < rowCursor + wordLength; j++)
                    if (((board[j][colCursor] & 0x1f) == 31 ? 1 : 0) == 0)
                    {
                        if ((board[j][colCursor] & 0xc0) >> 6 != activeIndex)
                            i++;
                    } else
                    {
                        for (int l = colCursor - 1; l >= 0 && ((board[j][l] & 0x1f) == 31 ? 1 : 0) != 1; l--)
                            if ((board[j][l] & 0xc0) >> 6 != activeIndex)
                                i++;

                        for (int i1 = colCursor + 1; i1 < 7 && ((board[j][i1] & 0x1f) == 31 ? 1 : 0) != 1; i1++)
                            if ((board[j][i1] & 0xc0) >> 6 != activeIndex)
                                i++;

                    }

            } else
            {
                for (int k = colCursor; k < colCursor + wordLength; k++)
                    if (((board[rowCursor][k] & 0x1f) == 31 ? 1 : 0) == 0)
                    {
                        if ((board[rowCursor][k] & 0xc0) >> 6 != activeIndex)
                            i++;
                    } else
                    {
                        for (int j1 = rowCursor - 1; j1 >= 0 && ((board[j1][k] & 0x1f) == 31 ? 1 : 0) != 1; j1--)
                            if ((board[j1][k] & 0xc0) >> 6 != activeIndex)
                                i++;

                        for (int k1 = rowCursor + 1; k1 < 7 && ((board[k1][k] & 0x1f) == 31 ? 1 : 0) != 1; k1++)
                            if ((board[k1][k] & 0xc0) >> 6 != activeIndex)
                                i++;

                    }

            }
        } else
        {
            for (int i2 = 0; i2 < 7; i2++)
            {
                for (int j2 = 0; j2 < 7; j2++)
                    if ((board[i2][j2] & 0x20) >> 5 != 1 && (board[i2][j2] & 0xc0) >> 6 != activeIndex && (board[i2][j2] & 0x400) >> 10 == 1)
                        i++;

            }

        }
        return i;
    }

    /**
     * Does nothing once initialized is set; otherwise it makes a fresh four-entry cellFlags of
     * zeros. With choice 1 it adds a second slot whose cellFlags entry is difficulty2, so later
     * code takes the nonzero branches for it.
     */
    public static void startRound()
    {
        if (initialized)
            return;
        releaseBoard();
        cellFlags = new byte[4];
        for (byte byte0 = 0; byte0 < choice; byte0++)
            cellFlags[byte0] = 0;

        if (choice == 1)
        {
            choice++;
            cellFlags[1] = difficulty2;
        }
        // Bit 0 of flags2 is cleared only when difficulty2 is 1 and isSinglePlayer() holds; in
        // every other case it is set.
        flags2 = (short)(difficulty2 != 1 || !isSinglePlayer() ? flags2 | 1 : flags2 & 0xfffffffe);
    }

    public static void releaseBoard()
    {
        cellFlags = null;
    }

    /**
     * Resets the move search: -1 in ammo and altScore lets the first candidate with a score of 0
     * or more replace them, and null bestWord means no move has been found yet.
     */
    public static void resetSearchState()
    {
        cursorRow3 = -1;
        cursorCol3 = -1;
        bestDir = -1;
        ammo = -1;
        bestWord = null;
        altRow = -1;
        altCol = -1;
        altDir = -1;
        altScore = -1;
        altWord = null;
        inputHeld = false;
    }

    /**
     * Loads the search weights for levels 1..3; any other value returns and leaves all of them as
     * they were. animStep2 and bonusTotal are the least number of scored candidates needed before
     * a word is placed on the first move and on later moves; fadeLevel2 is the percent chance of
     * taking the random choice.
     */
    public static void setDifficulty(int i)
    {
        if (i == 1)
        {
            cellWidth = 5;
            cellHeight = -1;
            animTimer = 7;
            fadeLevel2 = 19;
            combo = 17;
            bonusPerUnit = 0;
            bonusPerCell = 0;
            maxUnits = 3;
            bonusTotal = 9;
            i = 5;
        } else
        if (i == 2)
        {
            cellWidth = 5;
            cellHeight = 2;
            animTimer = 3;
            fadeLevel2 = 11;
            combo = 6;
            bonusPerUnit = 1;
            bonusPerCell = 0;
            maxUnits = 4;
            bonusTotal = 5;
            i = 3;
        } else
        if (i == 3)
        {
            cellWidth = 0;
            cellHeight = 7;
            // A negative flanking weight turns the penalty in evaluateBestMove into a reward at
            // level 3.
            animTimer = -2;
            fadeLevel2 = 2;
            combo = 0;
            bonusPerUnit = 1;
            bonusPerCell = 1;
            maxUnits = 5;
            bonusTotal = 3;
            i = 1;
        } else
        {
            return;
        }
        animStep2 = i;
    }

    /**
     * Skips candidates whose countFreeCells is above maxUnits and returns 0 for them; others are
     * counted in decodeDepth and scored as cellWidth*free + cellHeight*placement -
     * animTimer*flanking. Example at level 2: free 3, placement 6, flanking 2 give 15 + 12 - 6 =
     * 21.
     */
    public static int evaluateBestMove()
    {
        int i = 0;
        int j = countFreeCells();
        if (j > maxUnits)
            return 0;
        decodeDepth++;
        i += cellWidth * j;
        i += cellHeight * scoreDirectionPlacement();
        i -= animTimer * countFlankingCells();
        // Strictly greater keeps the first of equal scores; the word is copied out because
        // wordBuffer is reused for the next candidate.
        if (i > ammo)
        {
            ammo = i;
            cursorRow3 = rowCursor;
            cursorCol3 = colCursor;
            bestDir = direction;
            bestWord = new String(wordBuffer, 0, wordLength);
        }
        // The sign test and the kept value come from separate draws, so k can still be negative.
        // The largest key picks one candidate at random as the alternative.
        int k = random.nextInt() <= 0 ? -random.nextInt() : random.nextInt();
        if (k > altScore)
        {
            altScore = k;
            altRow = rowCursor;
            altCol = colCursor;
            altDir = direction;
            altWord = new String(wordBuffer, 0, wordLength);
        }
        return i;
    }

    /**
     * Places nothing unless enough candidates were scored: animStep2 when the centre cell (3,3) is
     * free, bonusTotal otherwise. Then, with a chance of fadeLevel2 out of 101 and an alternative
     * on hand, it swaps in the random candidate; at level 1 that is rolls 0..18.
     */
    public static void placeBestWord()
    {
        if ((board[3][3] & 0x1f) == 31 ? animStep2 > decodeDepth : bonusTotal > decodeDepth)
            bestWord = null;
        if (bestWord == null)
            return;
        int i = 0;
        i = (i + (random.nextInt() & 0x7fffffff) % 101) % 101;
        if (i < fadeLevel2 && altScore != -1)
        {
            cursorRow3 = altRow;
            cursorCol3 = altCol;
            bestWord = altWord;
            bestDir = altDir;
        }
        try
        {
            wordLength = bestWord.length();
            // On the first move a coin flip sets the direction, and swapping row and column turns
            // the word about the board's main diagonal so it still crosses the same cells on that
            // diagonal.
            if ((board[3][3] & 0x1f) == 31)
            {
                int j = 0;
                j = (j + (random.nextInt() & 0x7fffffff) % 2) % 2;
                if (j == 1 && bestDir != 0)
                {
                    bestDir = 0;
                    int k = cursorRow3;
                    cursorRow3 = cursorCol3;
                    cursorCol3 = k;
                } else
                if (j == 0 && bestDir != 1)
                {
                    bestDir = 1;
                    int l = cursorRow3;
                    cursorRow3 = cursorCol3;
                    cursorCol3 = l;
                }
                // Short words are moved so they cover the centre: length 3 starts at 2 (cells
                // 2..4), length 2 also starts at 2.
                if (wordLength <= 3)
                    if (bestDir == 0)
                        cursorRow3 = 3 - wordLength / 2;
                    else
                        cursorCol3 = 3 - wordLength / 2;
            }
            writeWordToBoard();
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    /**
     * Walks bestWord from (cursorRow3, cursorCol3) in bestDir; occupied cells are stepped over and
     * keep their letter. A free cell keeps its high byte and gets owner << 6, the letter index and
     * bit 5; slot 1 with letter 4 gives low byte 64 + 4 + 32 = 100.
     */
    public static void writeWordToBoard()
    {
        int i = cursorRow3;
        int j = cursorCol3;
        for (int k = 0; k < bestWord.length(); k++)
        {
            if ((board[i][j] & 0x1f) == 31)
            {
                byte byte0 = indexOfLetter(bestWord.charAt(k));
                board[i][j] = (short)((board[i][j] & 0xff00) + (((activeIndex << 6) + byte0) - 0 + 32));
                // Marks the first of the six rack entries holding this letter as used; the break,
                // and the used entry no longer matching, make repeated letters use different
                // tiles.
                for (int l = 0; l < 6; l++)
                    if (byte0 == (byte)(attrTable[0][l] & 0xff))
                    {
                        attrTable[0][l] = (short)((attrTable[0][l] & 0xff00) | 0xff);
                        break;
                    }

            }
            if (bestDir == 0)
                i++;
            else
                j++;
        }

    }

    /**
     * Runs the checks in order and leaves a code in lastError: 5 when countLinkedCells fails, 1
     * for the direction, free-centre or connection checks, 2 when packWords fails, and 0 on
     * success. findStartCell must run before the later checks, since it sets cursorRow3 and
     * cursorCol3.
     */
    public static boolean tryPlaceWord()
    {
        lastError = 1;
        if (!countLinkedCells())
        {
            lastError = 5;
            return false;
        }
        if (!findLineDirection())
            return false;
        findStartCell();
        // A move that leaves the centre cell free is refused.
        if (((board[3][3] & 0x1f) == 31 ? 1 : 0) == 1)
            return false;
        if (!isConnectedToCenter())
            return false;
        if (!packWords())
        {
            lastError = 2;
            return false;
        } else
        {
            lastError = 0;
            return true;
        }
    }

    /**
     * For each newly placed letter in row-major order, walks back up (bestDir 0) or left along the
     * occupied run to its first letter. The last placed cell scanned decides the result: letters
     * at rows 2..4 of column 3 under a letter at row 1 give (1, 3).
     */
    public static void findStartCell()
    {
        if (bestDir == 0)
        {
            for (int i = 0; i < 7; i++)
            {
                for (int k = 0; k < 7; k++)
                    if ((board[i][k] & 0x20) >> 5 == 1 && ((board[i][k] & 0x1f) == 31 ? 1 : 0) != 1)
                    {
                        for (int i1 = i; i1 >= 0 && ((board[i1][k] & 0x1f) == 31 ? 1 : 0) != 1; i1--)
                            if (((board[i1][k] & 0x1f) == 31 ? 1 : 0) != 1)
                            {
                                cursorRow3 = i1;
                                cursorCol3 = k;
                            }

                    }

            }

        } else
        {
            for (int j = 0; j < 7; j++)
            {
                for (int l = 0; l < 7; l++)
                    if ((board[j][l] & 0x20) >> 5 == 1 && ((board[j][l] & 0x1f) == 31 ? 1 : 0) != 1)
                    {
                        for (int j1 = l; j1 >= 0 && ((board[j][j1] & 0x1f) == 31 ? 1 : 0) != 1; j1--)
                            if (((board[j][j1] & 0x1f) == 31 ? 1 : 0) != 1)
                            {
                                cursorRow3 = j;
                                cursorCol3 = j1;
                            }

                    }

            }

        }
    }

    /**
     * Shared state: everything apart from dataInput is static, so every MainCanvas instance reads
     * and writes the same values.
     */
    public static Player player = null;
    public static int loopCount = 0;
    public static int speedLevel = 1;
    public static int tickCount;
    public static int menuIndex;
    public static byte resourceBlocks[][] = new byte[26][];
    public static int selectedItem = -1;
    public static int itemCount;
    public static byte levelData[][];
    public static short textOffsets[] = new short[27];
    public static byte loadStage = 0;
    public static short charHeights[] = {
        7, -1, -1, -1, 31, 35, 7, 76, 42, 50,
        77, 78, 51, -1, -1, -1, -1, 45, 33, -1,
        4, 7, 105, -1, 98, 99, 103, -1, -1, 41,
        -1, 4
    };
    public static int currentState;
    public static Random random = new Random();
    public static int decodeDepth = 0;
    public static int baseModes[] = {
        0, 515, 256, 512, 514, 513, 768
    };
    /**
     * loadIcons reads the entry at paletteIndex and splits it into high and low bytes for the
     * image request.
     */
    public static int alphaModes[] = {
        1024, 2560, 1280, 1536, 2304, 2048, 1792
    };
    public static int extraModes[] = {
        2816, 3075, 3072, 3073, 3074, 3329, 3328
    };
    public static short paletteIndex = 0;
    public static boolean paused;
    public static int cardIds[];
    public static int cursorRow;
    public static boolean blinkOn = false;
    /**
     * Per-slot scores, drawn as two digits; bufferB holds units still to be moved into them.
     */
    public static byte bufferA[];
    public static int choice;
    public static byte bufferB[];
    public static byte bonusTime;
    public static Image hudIcon1;
    public static Image hudIcon2;
    public static Image hudIcon3;
    public static Image hudIcon4;
    public static Image hudIcon5;
    public static Image bannerImage;
    public static int paletteCache[] = null;
    public static boolean animating;
    public static long elapsedMs;
    public static int animFrame;
    public static short flags2;
    public static byte difficulty2;
    public static boolean initialized = false;
    public static boolean optionEnabled;
    public static boolean secondaryOption;
    public static int cellWidth;
    public static int cellHeight;
    public static int animTimer;
    public static int fadeLevel2;
    public static int bonusPerCell;
    public static int bonusPerUnit;
    /**
     * One entry per slot; zero or nonzero picks which counting rule countFreeCells and
     * countFlankingCells use.
     */
    public static byte cellFlags[];
    public static int cursorRow3;
    public static int cursorCol3;
    public static int bestDir;
    /**
     * Best search score so far, paired with cursorRow3, cursorCol3, bestDir and bestWord; the alt
     * fields hold the candidate with the largest random key.
     */
    public static int ammo;
    public static String bestWord;
    public static int altRow;
    public static int altCol;
    public static int altDir;
    public static int altScore;
    public static String altWord;
    public static int maxUnits;
    public static int combo;
    public static int bonusTotal;
    public static int animStep2;
    public static int panelX;
    public static int panelY;
    public static int panelOffset;
    public static short direction = 0;
    public static byte wordBuffer[];
    public static int wordLength;
    public static int tileCount;
    public static byte decodeShift;
    public static byte decodeMode;
    public static int moveCount;
    public static int roundCount;
    public static int rowCursor;
    public static int colCursor;
    /**
     * 7x7 cells, indexed [row][column], packed as letter, new-placement bit and owner bits.
     */
    public static short board[][];
    /**
     * Row 0 is the rack: the low byte of each entry is a letter index, or 0xff once used.
     */
    public static short attrTable[][];
    public static Image iconSix;
    public static Image iconTen;
    public static Image iconSeven;
    public static Image iconEight;
    public static int activeIndex;
    public static Image digitImages[];
    public static Image iconFirst;
    public static boolean inputHeld;
    /**
     * Result code of tryPlaceWord; 0 means the word was accepted.
     */
    public static int lastError;
    public DataInputStream dataInput;

}
