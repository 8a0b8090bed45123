/*
 * Drives a tile-placing game screen on a 128x160 Java ME canvas: a grid of board cells, a hand of
 * tile slots, a weighted tile pool, a countdown clock, and banner and corner icons. All state is
 * static and shared. The cursor methods write hand tiles into board cells, resetBoardFlags and
 * syncHandFromBackup undo a turn, and fillHandFromPool deals new tiles from the per-kind counts in
 * cursorData. updateTimer3 advances the clock from elapsed milliseconds, and paintTimer,
 * paintBoard and the other paint methods draw whatever state it and the input methods leave.
 * initTiles must run before any pool method, and board and boardFlags must already exist before
 * any cursor method runs, since none of them allocate or null-check those arrays.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every field used by the game logic is static, so all methods act on one shared board, hand, pool
 * and clock; only the few instance fields below belong to a particular canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static Player player = null;
    public static int mode      = 0;
    public static int level     = 1;
    public static int cols;
    public static int count;
    public static int cursor;
    public static int lineHeight;
    public static int cursorIndex;
    public static int combo;
    public static int delay;
    public static int bottom;
    public static short[] menuLevels = {
            0, 1, 1, 2, 2,
            2, 0, 2, 3, 4,
            4, 4, 2, 4, 4,
            1, 1, 2, 2, 0,
            4, 4, 4, 4, 4,
            4, 5, 1, 2
    };
    public static boolean actionPending;
    public static int actionId;
    public static boolean dirty;
    public static boolean exitRequested;
    public static int panelWidth;
    public static int panelX;
    public static int dialogCode;
    public static int iconState;
    public static int nextState;
    public static Random random = new Random();
    public static short colorIndex;
    public static boolean inGame;
    public static int[] actionQueue;
    public static int levelId;
    /**
     * targetSlot, cursorCol and cursorCol2 give the one hand slot and board cell that toggleSelect
     * accepts on the restricted levels; -1 is the "none" value that advanceLevel and paintCorners
     * test for.
     */
    public static int targetSlot;
    public static int cursorCol;
    public static int cursorCol2;
    public static boolean blinkOn;
    public static boolean hasSavedGame;
    public static boolean boardFull;
    public static boolean paused;
    public static byte[] infoBytes;
    /**
     * bestRow, bestCol, wordLength and bestDir are written only by advanceLevel, always together
     * with nextState 7.
     */
    public static int bestRow;
    public static int bestCol;
    public static int bestDir;
    public static int wordLength;
    /**
     * Each cell packs several fields: the low five bits hold a tile value (31 means no tile), bit
     * 5 (32) marks a tile placed this turn, activeItem is added shifted left by 6, and every write
     * here keeps the high byte.
     */
    public static short[][] board;
    /**
     * boardFlags[0] holds the hand in the low byte of each entry, with 0xFF (read as byte -1)
     * marking an empty slot; boardFlags[1] is the copy that fillHandFromPool writes and
     * syncHandFromBackup reads back. The last slot, 6, is left out of the dealing and counting
     * loops.
     */
    public static short[][] boardFlags;
    public static Image bannerLeft;
    public static Image bannerRight;
    public static Image bannerMidLeft;
    public static Image bannerMidRight;
    public static Image imgDoor;
    public static Image imgKey;
    public static Image checkImage;
    public static Image enemyImage;
    public static Image ballImage;
    public static Image iconWide;
    public static Image doorImage;
    public static Image imgFire;
    public static Image arrowRight;
    public static Image arrowLeft;
    public static Image arrowUp;
    public static Image arrowDown;
    /**
     * 0 means the board cursor moves freely; 1 means a hand tile is shown in the selected cell;
     * moveDown and moveUp set 2 and 3 so drawCursor shows another arrow pair for one frame before
     * dropping back to 1.
     */
    public static int bonusFlag;
    public static int bestScore3;
    /**
     * bestScore3 and boardHeight are the board cursor's first and second index, each wrapping over
     * 0..6 and starting at 3; bonusCount is the hand slot currently on offer.
     */
    public static int boardHeight;
    public static int bonusCount;
    /**
     * Low five bits of the selected cell at selection time: 31 when an empty cell was picked,
     * otherwise the tile lifted back into the hand; -1 after resetBoardCursor.
     */
    public static byte pendingTile;
    public static int activeItem;
    /**
     * Milliseconds gathered toward the next clock tick, or toward the next image flip while the
     * clock is frozen.
     */
    public static long deathTime;
    /**
     * alarmType is the clock's single leading digit and alarmLevel its two-digit part, both drawn
     * by paintTimer; alarmMode and alarmSpeed hold their starting values for resetTimer2.
     */
    public static byte alarmType;
    public static byte alarmLevel;
    public static byte alarmMode;
    public static byte alarmSpeed;
    public static boolean blinkOn2;
    public static long blinkTimer;
    /**
     * Set once the clock runs out; from then on updateTimer3 stops counting until resetTimer2
     * clears it.
     */
    public static boolean autoPlay;
    /**
     * True while the clock is frozen, which makes paintTimer draw the flipping cursorImage instead
     * of digits.
     */
    public static boolean bossEnraged;
    public static Image[] digitFrames;
    public static Image cursorImage;
    /**
     * Remaining count for each of the 30 tile kinds, indexed by tile value; drawRandomTile draws
     * from it.
     */
    public static byte[] cursorData;
    /**
     * matchCount counts special kinds in the hand. animStep and poolB are the special and ordinary
     * counts still in cursorData, as recomputed by recountPools.
     */
    public static int matchCount;
    public static int poolB;
    public static int animStep;
    public static int animTarget;
    public static boolean gameOver;
    public static int aiMode;
    public static int animPhase;
    public static int confirmPick;
    public static int nodeZ;
    public static int fadeLevel;
    public static int frameTotal;
    public static int loopStart;
    public static int bgColor;
    public static int fgColor;
    public static int borderColor;
    public int backgroundColor;
    public int byteLimit;
    public int chunkIndex;
    public int bonusTimer;
    public int bitsLeft;
    public int bytesRead;
    public static GameMidlet midlet;

    /**
     * Values 0 and 6 never match. Otherwise a pair matches when it sums to 3 or 9 or differs by
     * exactly 3: 1 and 2 sum to 3, 4 and 5 sum to 9, 7 and 4 differ by 3, while 2 and 2 fail every
     * test.
     */
    public static final boolean isMatchable(byte first, byte second)
    {
        if (first == 0 || first == 6) return false;
        if (second == 0 || second == 6) return false;
        int sum = first + second;
        if (sum == 3) return true;
        if (first - second == 3) return true;
        if (second - first == 3) return true;
        return sum == 9;
    }

    public static void resetCursor2()
    {
        bonusFlag   = 0;
        bestScore3  = 3;
        boardHeight = 3;
    }

    /**
     * Cells are 12 pixels on a side, with the grid origin at (22, 19). The arrow y of row*12 + 26
     * is the cell's vertical centre plus one pixel, and the arrows are anchored just outside the
     * cell's left and right edges.
     */
    public static void drawCursor(Graphics g, int col, int row)
    {
        switch(bonusFlag)
        {
            case 0:
                if(imgFire != null)
                    drawSelectionFrame(g, col * 12 + 22, 19 + row * 12);
                break;
            case 1:
                if(arrowLeft != null)
                    g.drawImage(arrowLeft, col * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.RIGHT);
                if(arrowRight != null)
                    g.drawImage(arrowRight, (col + 1) * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.LEFT);
                break;
            case 2:
                if(arrowLeft != null)
                    g.drawImage(arrowLeft, col * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.RIGHT);
                if(arrowUp != null)
                    g.drawImage(arrowUp, (col + 1) * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.LEFT);
                // State 2 draws for a single paint only: after the left and up arrows are shown,
                // the plain left and right pair returns.
                bonusFlag = 1;
                break;
            case 3:
                if(arrowDown != null)
                    g.drawImage(arrowDown, col * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.RIGHT);
                if(arrowRight != null)
                    g.drawImage(arrowRight, (col + 1) * 12 + 22, 19 + row * 12 + 6 + 1, Graphics.VCENTER | Graphics.LEFT);
                bonusFlag = 1;
                break;
        }
    }

    public static void drawSelectionFrame(Graphics g, int col, int row)
    {
        // top-left corner
        g.setClip(col - 1, row - 1, 6, 6);
        // Each clip keeps only a 6x6 corner of imgFire. Anchoring the image at each corner in turn
        // builds a frame around a 12-pixel cell from one image, sitting one pixel outside the cell
        // at the top and left.
        g.drawImage(imgFire, col - 1, row - 1, Graphics.TOP | Graphics.LEFT);

        // bottom-left corner
        g.setClip(col - 1, row + 6, 6, 6);
        g.drawImage(imgFire, col - 1, row + 12, Graphics.BOTTOM | Graphics.LEFT);

        // top-right corner
        g.setClip(col + 6, row - 1, 6, 6);
        g.drawImage(imgFire, col + 12, row - 1, Graphics.TOP | Graphics.RIGHT);

        // bottom-right corner
        g.setClip(col + 6, row + 6, 6, 6);
        g.drawImage(imgFire, col + 12, row + 12, Graphics.BOTTOM | Graphics.RIGHT);

        // Restores the full-screen clip so later drawing is not confined to the last corner.
        g.setClip(0, 0, 128, 160);
    }

    public static void drawHandSlot(Graphics g, int slot)
    {
        // The hand row sits at y 119, with the same x spacing as the board. The frame only appears
        // while a selection is active.
        if(imgFire != null && bonusFlag != 0)
            drawSelectionFrame(g, slot * 12 + 22, 119);
    }

    public static void resetBoardCursor()
    {
        boardHeight = 3;
        bestScore3 = 3;
        bonusCount  = 0;
        pendingTile = -1;
        bonusFlag = 0;
        if(!hasSavedGame)
            activeItem = 0;
    }

    public static void paintBoard(Graphics g)
    {
        // No cursor is drawn while the current item's info byte is set or another state is
        // pending.
        if(infoBytes[activeItem] != 0) return;
        if(nextState != 0) return;
        drawCursor(g, bestScore3, boardHeight);
        drawHandSlot(g, bonusCount);
    }

    public static void moveDown()
    {
        // With nothing selected, down moves the first index and wraps 6 to 0. With a selection, it
        // instead offers the next hand tile in the selected cell.
        if(bonusFlag == 0)
            bestScore3 = (bestScore3 == 6) ? 0 : bestScore3 + 1;
        else if(isHandEmpty())
            return;
        else
        {
            // Steps forward past empty slots, wrapping 7 to 0. The loop also stops at slot 6
            // whether it is empty or not, so it always ends.
            do
            {
                bonusCount++;
                if(bonusCount == 7)
                    bonusCount = 0;
            }
            while((byte)(boardFlags[0][bonusCount] & 255) == -1 && bonusCount != 6);
            // Replaces the low byte of the cell with the offered tile value plus the
            // placed-this-turn bit 32 and activeItem shifted by 6, leaving the high byte alone.
            board[bestScore3][boardHeight] = (short)((board[bestScore3][boardHeight] & 0xFF00) + ((activeItem << 6) + (byte)(boardFlags[0][bonusCount] & 255) + 32));
            bonusFlag = 2;
        }
    }

    public static void moveUp()
    {
        // Mirror of moveDown: up wraps the first index 0 to 6, or cycles the offered hand tile
        // backwards (wrapping -1 to 6) and sets bonusFlag to 3.
        if(bonusFlag == 0)
            bestScore3 = (bestScore3 == 0) ? 6 : bestScore3 - 1;
        else if(isHandEmpty())
            return;
        else
        {
            do
            {
                bonusCount--;
                if(bonusCount == -1)
                    bonusCount = 6;
            }
            while((byte)(boardFlags[0][bonusCount] & 255) == -1 && bonusCount != 6);
            board[bestScore3][boardHeight] = (short)((board[bestScore3][boardHeight] & 0xFF00) + ((activeItem << 6) + (byte)(boardFlags[0][bonusCount] & 255) + 32));
            bonusFlag = 3;
        }
    }

    public static void moveRight()
    {
        // Left and right only move the second index, and only while nothing is selected; with a
        // selection they are ignored.
        if(bonusFlag == 0)
            boardHeight = (boardHeight == 6) ? 0 : boardHeight + 1;
    }

    public static void moveLeft()
    {
        if(bonusFlag == 0)
            boardHeight = (boardHeight == 0) ? 6 : boardHeight - 1;
    }

    public static void toggleSelect()
    {
        if(bonusFlag == 0)
        {
            // On the listed levels while inGame, a selection may only start on the cell
            // (cursorCol, cursorCol2).
            if(inGame && (levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130) || levelId == 15 || levelId == 17 || levelId == 19 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 29 || levelId == 30))
                if(bestScore3 != cursorCol || boardHeight != cursorCol2)
                    return;
            // Only an empty cell (value 31) or a tile placed this turn (bit 32) can be selected;
            // anything else is a fixed tile.
            if((board[bestScore3][boardHeight] & 31) != 31 && (board[bestScore3][boardHeight] & 32) >> 5 != 1)
                return;
            // An empty cell cannot be selected when there is nothing in the hand to offer.
            if((board[bestScore3][boardHeight] & 31) == 31 && isHandEmpty())
                return;
            bonusFlag = 1;
            pendingTile = (byte)(board[bestScore3][boardHeight] & 31);
            // Empty cell: the first occupied hand slot is offered and written into the cell at
            // once. A tile placed this turn: its value goes back into the first empty hand slot,
            // so it can be cycled again.
            if((board[bestScore3][boardHeight] & 31) == 31)
            {
                selectFirstTile();
                board[bestScore3][boardHeight] = (short)((board[bestScore3][boardHeight] & 0xFF00) + ((activeItem << 6) + (byte)(boardFlags[0][bonusCount] & 255) + 32));
            }
            else
                for(int i = 0; i < boardFlags[0].length; i++)
                    if((byte)(boardFlags[0][i] & 255) == -1)
                    {
                        bonusCount = i;
                        boardFlags[0][bonusCount] = (short)(boardFlags[0][bonusCount] & 0xFF00 | pendingTile & 255);
                        break;
                    }
        }
        else
        {
            // On the listed levels, confirming needs the offered slot to be targetSlot and the
            // cursor to be on the target cell, except when the offered slot is 6.
            if(inGame && (levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130) || levelId == 15 || levelId == 17 || levelId == 19 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 29 || levelId == 30))
                if(targetSlot != bonusCount || bestScore3 != cursorCol || boardHeight != cursorCol2)
                    if(bonusCount != 6)
                        return;
            // Confirming empties the hand slot whose tile now sits in the cell, so that tile lives
            // only on the board.
            boardFlags[0][bonusCount] = (short)(boardFlags[0][bonusCount] & 0xFF00 | 0xFF);
            clearPendingTile();
            bonusFlag = 0;
        }
    }

    public static void selectFirstTile()
    {
        for(int i = 0; i < boardFlags[0].length; i++)
            if((byte)(boardFlags[0][i] & 255) != -1)
            {
                bonusCount = i;
                break;
            }
    }

    public static void advanceLevel()
    {
        // Any open selection is confirmed first, so the hand and board are settled before the
        // level check.
        if(bonusFlag != 0)
            toggleSelect();
        if(!inGame)
        {
            gameOver = true;
            return;
        }
        // With no target slot left on one of these levels, levels 15, 17, 19 and 30 each jump to a
        // fixed levelId with preset values and set nextState 7; the other listed levels fall
        // through with no change.
        if(inGame && levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130) || levelId == 15 || levelId == 17 || levelId == 19 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 29 || levelId == 30)
            if(targetSlot == -1)
            {
                switch(levelId)
                {
                    case 15:
                        levelId = 20;
                        bestRow = 2;
                        bestCol = 3;
                        wordLength = 3;
                        bestDir = 0;
                        nextState = 7;
                        gameOver = true;
                        break;

                    case 17:
                        levelId = 31;
                        bestRow = 4;
                        bestCol = 1;
                        wordLength = 5;
                        bestDir = 1;
                        nextState = 7;
                        gameOver = true;
                        break;

                    case 19:
                        levelId = 31;
                        bestRow = 6;
                        bestCol = 0;
                        wordLength = 3;
                        bestDir = 1;
                        nextState = 7;
                        gameOver = true;
                        break;

                    case 30:
                        bestRow = 3;
                        bestCol = 1;
                        wordLength = 4;
                        bestDir = 0;
                        nextState = 7;
                        gameOver = true;
                        levelId = 31;
                        break;
                }
                return;
            }
    }

    public static void clearPendingTile()
    {
        // A pendingTile of 31 means an empty cell was picked, and nothing is written. Only a
        // pendingTile of -1 writes 0xFF, marking slot bonusCount empty; any other value leaves the
        // hand untouched.
        if(pendingTile == 31) return;
        if(pendingTile == -1)
            boardFlags[0][bonusCount] = (short)(boardFlags[0][bonusCount] & 0xFF00 | pendingTile & 255);
    }

    public static boolean isHandEmpty()
    {
        // The hand is empty only when every slot, including slot 6, reads byte -1.
        for(int i = 0; i < boardFlags[0].length; i++)
            if((byte)(boardFlags[0][i] & 255) != -1)
                return false;
        return true;
    }

    public static void syncHandFromBackup()
    {
        // Copies only the low byte from the backup row, keeping each entry's high byte in row 0.
        for(int i = 0; i < boardFlags[0].length; i++)
            boardFlags[0][i] = (short)(boardFlags[0][i] & 0xFF00 | boardFlags[1][i] & 255);
    }

    public static void resetBoardFlags()
    {
        for(int row = 0; row < board.length; row++)
            for(int col = 0; col < board[row].length; col++)
            {
                // A tile placed this turn is lifted off: the cell becomes 255, whose low five bits
                // are 31 (no tile), and bit 32 is cleared just below, leaving 223.
                if((board[row][col] & 31) != 31 && (board[row][col] & 32) >> 5 == 1)
                {
                    pendingTile = (byte)(board[row][col] & 31);
                    clearPendingTile();
                    board[row][col] = 255;
                }
                // Every cell then loses the placed-this-turn bit and the bits masked by 0x4000,
                // 1024 and 0x3800, ending the turn's marks.
                board[row][col] &= ~32;
                board[row][col] &= ~0x4000;
                board[row][col] &= ~1024;
                board[row][col] = (short)(board[row][col] & ~0x3800);
            }
        // Restores the hand as it was when fillHandFromPool last filled it, undoing all placements
        // of the turn.
        syncHandFromBackup();
    }

    public static void releaseTilesFromBoard()
    {
        clearBoard();
        // After the pool is reset to full counts, one copy of each tile still in the hand is taken
        // back out, so the pool never counts tiles that are held.
        initTilePool();
        for(int i = 0; i < boardFlags[0].length; i++)
        {
            byte tile;
            if((tile = (byte)(boardFlags[0][i] & 255)) == -1) continue;
            cursorData[tile]--;
        }
    }

    public static void refillHand()
    {
        restoreTiles();
        fillHandFromPool();
    }

    public static void dealTile(int type, boolean redDeal)
    {
        int emptyCount = 0;
        for(int i = 0; i < boardFlags[0].length - 1; i++)
            if((byte)(boardFlags[0][i] & 255) == -1)
                emptyCount++;
        // Picks the target-th empty slot among slots 0..5, with target uniform in 1..emptyCount;
        // the mask clears the sign bit so the remainder is never negative. Example: slots 1 and 4
        // empty gives emptyCount 2; target 2 passes slot 1 (target 1) and lands on slot 4.
        int target = 1 + (random.nextInt() & 2147483647) % (emptyCount - 1 + 1);
        for(int i = 0; i < boardFlags[0].length - 1; i++)
        {
            if((byte)(boardFlags[0][i] & 255) == -1) target--;
            if(target == 0)
            {
                boardFlags[0][i] = (short)(boardFlags[0][i] & 0xFF00 | type & 255);
                // A special tile lowers the special pool count and raises the hand's special
                // count; an ordinary one lowers only poolB. The tile itself was already taken from
                // cursorData by the draw.
                if(redDeal)
                {
                    animStep--;
                    matchCount++;
                }
                else
                    poolB--;
                break;
            }
        }
    }

    public static int drawFromPool(boolean redDraw)
    {
        int type;
        // Draws only if the wanted category still has tiles: animStep for special, poolB for
        // ordinary. Each wrong-kind tile drawn is put back by raising its count, so the counts are
        // unchanged apart from the one returned tile.
        if((animStep > 0 || !redDraw) && (poolB > 0 || redDraw))
            while(isSpecialKind(type = drawRandomTile()) != redDraw)
                cursorData[type]++;
        else
            return -1;
        return type;
    }

    public static void clearIcons()
    {
        imgDoor = null;
        imgKey = null;
    }

    public static void setIconSet(int state)
    {
        Image door;
        // iconState records every request, even 9 or an unknown value, which return before imgDoor
        // is touched and so leave both corner images as they were.
        switch(iconState = state)
        {
            case 0:
                imgKey = checkImage;
                door = enemyImage;
                break;

            case 1:
                imgKey = checkImage;
                door = null;
                break;

            case 2:
                imgKey = null;
                door = enemyImage;
                break;

            case 3:
                imgKey = checkImage;
                door = iconWide;
                break;

            case 4:
                imgKey = null;
                door = iconWide;
                break;

            case 5:
                imgKey = checkImage;
                door = doorImage;
                break;

            case 6:
                imgKey = null;
                door = doorImage;
                break;

            case 7:
                imgKey = checkImage;
                door = ballImage;
                break;

            case 8:
                imgKey = null;
                door = ballImage;
                break;

            case 9:
            default:
                return;

            case 10:
                // State 10 clears both corner images.
                imgKey = door = null;
                break;
        }
        imgDoor = door;
    }

    public static void paintBanner(Graphics g)
    {
        // While inGame, the banner is hidden during the blinkOn phase whenever the first queued
        // action is 120.
        if(inGame && blinkOn && actionQueue[0] == 120)
            return;
        g.setClip(0, 0, 128, 160);

        // Only the first piece is null-checked; the other three are drawn without checks, so they
        // must be loaded whenever bannerLeft is.
        if(bannerLeft == null)
            return;

        // Pieces are laid left to right from x 10, bottom-aligned to the screen's bottom edge,
        // each starting where the previous one's width ends.
        int x = 10;
        g.drawImage(bannerLeft, x, 160, Graphics.BOTTOM | Graphics.LEFT);
        x += bannerLeft.getWidth();

        g.drawImage(bannerMidLeft, x, 160, Graphics.BOTTOM | Graphics.LEFT);
        x += bannerMidLeft.getWidth();

        g.drawImage(bannerMidRight, x, 160, Graphics.BOTTOM | Graphics.LEFT);
        x += bannerMidRight.getWidth();

        g.drawImage(bannerRight, x, 160, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void paintBackground(Graphics g)
    {
        fillBackground(g);
    }

    public static void fillBackground(Graphics g)
    {
        // Row 6 of palette, indexed by colorIndex, gives the fill colour for the whole 128x160
        // screen.
        g.setColor(palette[6][colorIndex]);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 160);
    }

    public static void paintScene(Graphics g)
    {
        paintBackground(g);
        paintBanner(g);
    }

    public static void paintCorners(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        // The door icon sits 3 pixels in from the bottom-right corner, and the key icon 3 pixels
        // in from the bottom-left.
        if(imgDoor != null)
            g.drawImage(imgDoor, 128 - 3, 160 - 3, Graphics.BOTTOM | Graphics.RIGHT);
        // On the listed levels, the key is hidden in the blinkOn phase once no target slot or cell
        // remains, unless actionId is 21.
        if(!paused && inGame && (levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130) || levelId == 15 || levelId == 17 || levelId == 19 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 29 || levelId == 30) && blinkOn && targetSlot == -1 && cursorCol == -1 && cursorCol2 == -1 && actionId != 21)
            return;
        // On levels 15..30 while inGame and not paused, the key is also hidden unless the level is
        // one of the listed ones with no target slot left.
        if(!paused && inGame && levelId >= 15 && levelId <= 30 && (!inGame || (levelId != 2 || actionQueue[0] != 117 && actionQueue[0] != 130) && levelId != 15 && levelId != 17 && levelId != 19 && levelId != 26 && levelId != 27 && levelId != 28 && levelId != 29 && levelId != 30 || targetSlot != -1))
            return;
        if(imgKey != null)
            g.drawImage(imgKey, 3, 160 - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void resetTimer2()
    {
        alarmType = alarmMode;
        alarmLevel = alarmSpeed;
        blinkTimer = deathTime = 0L;
        autoPlay = false;
    }

    public static void updateTimer3(long elapsed)
    {
        // The clock freezes while a dialog or state listed here is showing, an info byte is set,
        // or an action is pending. Meanwhile cursorImage flips between the two digit frames every
        // 500 ms or so.
        if(dialogCode == 9 && (nextState == 5 || nextState == 17 || nextState == 24 || nextState == 23) || infoBytes[activeItem] != 0 || actionPending)
        {
            deathTime += elapsed;
            if(deathTime > 500L)
            {
                cursorImage = cursorImage == digitFrames[0] ? digitFrames[1] : digitFrames[0];
                deathTime = 0L;
            }
            bossEnraged = true;
            return;
        }
        bossEnraged = false;
        if(autoPlay) return;
        deathTime += elapsed;
        // Ticks happen in 1024 ms units: the shift turns the total into whole ticks, and the
        // remainder below 1024 is not carried into the next tick.
        if(deathTime >= 1024L)
        {
            deathTime >>= 10;
            if(deathTime > alarmLevel)
            {
                // Borrow: with alarmType 2 and alarmLevel 0, a 1-tick step gives alarmLevel 60 -
                // (1 - 0) = 59 and alarmType 1, so 2:00 becomes 1:59.
                if(alarmType > 0)
                {
                    alarmLevel = (byte) (60L - (deathTime - alarmLevel));
                    alarmType--;
                    repaintScreen();
                }
                else
                {
                    // Time has run out at 0 with no higher digit to borrow from: counting stops
                    // for good and the digits stay visible.
                    autoPlay = true;
                    blinkOn2 = false;
                    return;
                }
            }
            else
            {
                // The usual path subtracts the ticks and clamps at 0; for example, 1:30 minus one
                // tick gives 1:29.
                alarmLevel = (byte) (alarmLevel - (deathTime == 0L ? 1L : deathTime));
                if(alarmLevel < 0)
                    alarmLevel = 0;
                repaintScreen();
            }
            deathTime = 0L;
        }
        blinkTimer += elapsed;
        // The digits blink every 500 ms when the leading digit is 0 and the low part is exactly 45
        // or 30, or at 15 and below; otherwise they are kept steady.
        if((alarmType == 0 && alarmLevel == 45) || (alarmType == 0 && alarmLevel == 30) || (alarmType <= 0 && alarmLevel <= 15))
        {
            if(blinkTimer >= 500L)
            {
                blinkTimer = 0L;
                blinkOn2 = !blinkOn2;
            }
        }
        else
            blinkOn2 = false;
    }

    public static void paintTimer(Graphics g)
    {
        if(bossEnraged)
        {
            g.setClip(0, 0, 128, 160);
            // The flipping image is centred at x 64 and vertically on a line half a digit frame's
            // height above the screen bottom.
            g.drawImage(cursorImage, 64 - cursorImage.getWidth() / 2, 160 - (digitFrames[0].getHeight() / 2) - cursorImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            if(blinkOn2) return;
            drawGlyph2(g, 32 + alarmType, 54, 160 - 8);
            drawGlyph2(g, 31, 59, 160 - 8);
            drawGlyph2(g, 32 + alarmLevel / 10, 64, 160 - 8);
            drawGlyph2(g, 32 + alarmLevel % 10, 69, 160 - 8);
        }
    }

    public static void initTiles()
    {
        releaseTilePool();
        // A fresh 30-entry count array is filled with the starting counts before any draw can
        // happen.
        cursorData = new byte[30];
        initTilePool();
        matchCount = 0;
    }

    public static void releaseTilePool()
    {
        cursorData = null;
    }

    public static boolean isSpecialKind(int type)
    {
        // Exactly five kinds (0, 4, 8, 14, 20) count as special; both pool totals and the hand's
        // balance rules use this split.
        return type == 0 || type == 4 || type == 8 || type == 14 || type == 20;
    }

    public static int drawRandomTile()
    {
        int total = 0;
        for(int i = 0; i < 30; i++)
            total += cursorData[i];
        // An empty pool returns -1 without drawing.
        if(total == 0)
            return -1;
        // Weighted pick: pick is uniform in 1..total, and the walk returns the first kind whose
        // running total reaches it. For example, with counts 2, 0, 3 and pick 3, kind 0 brings the
        // total to 2, kind 2 brings it to 5, so kind 2 is drawn and its count drops to 4.
        int pick = 1 + (random.nextInt() & 2147483647) % (total - 1 + 1);
        int cum = 0;
        for(int i = 0; i < 30; i++)
            if(cursorData[i] > 0)
            {
                cum += cursorData[i];
                if(pick <= cum)
                {
                    cursorData[i]--;
                    return i;
                }
            }
        return drawRandomTile();
    }

    public static void restoreTiles()
    {
        for(int i = 0; i < boardFlags[0].length; i++)
        {
            byte tile;
            if((tile = (byte)(boardFlags[0][i] & 255)) != -1)
                cursorData[tile]++;
        }
        clearSlots();
        initTilePool();
        recountPools();
        // The hand's special count is zeroed, ready for fillHandFromPool to recount it.
        matchCount = 0;
    }

    public static void fillHandFromPool()
    {
        matchCount = 0;
        int emptyCount = 0;
        recountPools();
        // Only slots 5..0 are counted and filled here; slot 6 is never dealt.
        for(int i = 5; i >= 0; i--)
        {
            if((byte)(boardFlags[0][i] & 255) == -1)
                emptyCount++;
            else if(isSpecialKind((byte)(boardFlags[0][i] & 255)))
                matchCount++;
        }
        // With a full hand nothing is drawn, and the backup row is left as it was.
        if(emptyCount == 0)
            return;
        // First makes sure the hand holds at least one special tile, as long as specials remain in
        // the pool.
        while(matchCount < 1 && animStep > 0)
        {
            int type;
            if(canUseKind(type = drawFromPool(true)))
            {
                dealTile(type, true);
                emptyCount--;
            }
            else
                cursorData[type]++;
        }
        // 6 - matchCount - emptyCount is the number of ordinary tiles held. This loop makes sure
        // there is at least one, while ordinary tiles remain.
        while(6 - matchCount - emptyCount < 1 && poolB > 0)
        {
            int type;
            if(canUseKind(type = drawFromPool(false)))
            {
                dealTile(type, false);
                emptyCount--;
            }
            else
                cursorData[type]++;
        }
        // Remaining empty slots get any tile that canUseKind allows; rejected draws go back into
        // the pool, and the pool counters follow each placement.
        for(int i = 5; i >= 0; i--)
        {
            if((byte)(boardFlags[0][i] & 255) != -1) continue;
            int type;
            while(!canUseKind(type = drawRandomTile()))
                cursorData[type]++;
            boardFlags[0][i] = (short)(boardFlags[0][i] & 0xFF00 | type & 255);
            if(isSpecialKind(type))
            {
                matchCount++;
                animStep--;
            }
            else
                poolB--;
        }
        // Snapshots the dealt hand into row 1 so resetBoardFlags can restore it. The byte cast
        // stores an empty slot as -1, whose low byte is still 0xFF.
        for(int i = 5; i >= 0; i--)
            boardFlags[1][i] = (short)(byte)(boardFlags[0][i] & 255);
    }

    public static void recountPools()
    {
        animStep = 0;
        poolB = 0;
        for(int i = 0; i < cursorData.length; i++)
        {
            if(isSpecialKind(i))
                animStep += cursorData[i];
            else
                poolB += cursorData[i];
        }
    }

    public static void initTilePool()
    {
        // The starting counts sum to 98 tiles: the five special kinds hold 9 + 12 + 9 + 8 + 4 =
        // 42, and the other kinds hold 56. Kinds 26..29 start empty.
        cursorData[0] = 9;
        cursorData[1] = 2;
        cursorData[2] = 2;
        cursorData[3] = 4;
        cursorData[4] = 12;
        cursorData[5] = 2;
        cursorData[6] = 3;
        cursorData[7] = 2;
        cursorData[8] = 9;
        cursorData[9] = 1;
        cursorData[10] = 1;
        cursorData[11] = 4;
        cursorData[12] = 2;
        cursorData[13] = 6;
        cursorData[14] = 8;
        cursorData[15] = 2;
        cursorData[16] = 1;
        cursorData[17] = 6;
        cursorData[18] = 4;
        cursorData[19] = 6;
        cursorData[20] = 4;
        cursorData[21] = 2;
        cursorData[22] = 2;
        cursorData[23] = 1;
        cursorData[24] = 2;
        cursorData[25] = 1;
        cursorData[26] = 0;
        cursorData[27] = 0;
        cursorData[28] = 0;
        cursorData[29] = 0;
        matchCount = 0;
        recountPools();
    }

    public static boolean canUseKind(int type)
    {
        int count = 0;
        // Counts copies of the kind in slots 0..5.
        for(int i = 0; i < boardFlags[0].length - 1; i++)
            if((byte)(boardFlags[0][i] & 255) == type)
                count++;
        // A fourth copy is refused unless the pool holds nothing but that kind. For example, with
        // 3 copies held and 40 tiles left of which 5 are this kind, 5 < 40, so it is refused.
        if(count >= 3 && cursorData[type] < poolB + animStep)
            return false;
        return true;
    }
}
