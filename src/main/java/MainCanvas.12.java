/*
 * Holds validation checks for a 7×7 letter board, and the slide-in scene and animated panels drawn
 * on a 208-pixel square canvas, all sharing static state. findLineDirection sets colCount, and
 * isConnectedToCenter reads colCount to choose whether it walks a column or a row from (attrComp,
 * attrHeight). packWords reads runs of letters across the board and packs the decoded word ids
 * into packedWords. advancePhase sets flag bits in board cells and attrTable entries, and
 * hasUnfinishedCells and canMoveTo read those bits. loadScene primes the slide fields used by
 * advanceSlide and paintSlide, and setLevel2 picks the branch that updateMenu and paintMenu3
 * follow.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Board-logic checks, the scene and menu drawing and update code, and the shared static state they use.
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static Player player = null;
    public static int difficulty = 1;
    public static int screenMode;
    public static int menuIndex = 0;
    public static Image backgroundImage;
    public static int keyState;
    public static int selectedIndex = -1;
    public static int scrollY;
    public static int itemCount;
    public static int rowHeight;
    public static int score = 0;
    public static int currentScreen;
    public static boolean soundOn = true;
    public static int level;
    public static int frameCount;
    public static int pendingKey;
    public static int fontIndex;
    public static int decodeState;
    public static int[] tileCodes = {1024, 2560, 1280, 1536, 2304, 2048, 1792};
    public static int[] bonusTileCodes = {2816, 3075, 3072, 3073, 3074, 3329, 3328};
    public static int[] tileBag;
    public static int boardX;
    public static int boardY;
    public static int timeLeft;
    public static Image hudIcon1;
    public static int[] savedScores = null;
    public static int bonusPoints;
    public static int selectedCount;
    public static int attrComp;
    public static int attrHeight;
    public static int colCount;
    public static int roundCount;
    public static long stageComp;
    public static int point;
    public static int stage;
    public static long slideTime;
    public static Image sceneImage;
    public static int slideX;
    public static int slideY;
    public static boolean sliding;
    public static Image overlayImage;
    public static byte nextLevel;
    /**
     * Indexed by the 5-bit letter code of a board cell, so codes 0 to 25 are a to z and 26 to 29
     * are the four accented letters; code 31 marks an empty cell and is never looked up.
     */
    public static char[] letters = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00fc', '\u00f1'};
    public static short wordIndex = 0;
    /**
     * Scratch buffer for one run of letters in packWords; it needs room for at least 7 bytes,
     * since a run can fill a whole row or column.
     */
    public static byte[] tempStr;
    public static int lineLength;
    public static int totalScore;
    public static int bestScore;
    public static int wordScore;
    // Low 5 bits of a cell hold the letter (31 = empty), bit 5 marks a selected cell.
    public static short[][] board;
    public static short[][] attrTable;
    public static int animPhase;
    public static int animY;
    public static int animTargetY;
    public static int animWidth;
    public static int animHeight;
    public static boolean animReversed;
    public static int bonusY;
    public static int animOffset;
    public static Image animImage;
    public static int wordId;
    /**
     * Each word found by packWords takes a 5-bit slot, slot n at bits 5n to 5n+4; the slot is
     * cleared before it is written, so the initial all-ones value is replaced slot by slot.
     */
    public static int packedWords = -1;
    public static int wordCount;
    public static Display display;

    // Checks that the selected cells lie in one gap-free row or column and records its direction.
    public static boolean findLineDirection() {
        // horizontal and vertical stay 0 until a second selected cell fixes the direction; prevI
        // and prevJ track the last selected cell seen.
        int horizontal = 0;
        int vertical = 0;
        int prevI = -1;
        int prevJ = -1;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                // Only occupied cells with the selection bit set take part; an empty cell that is
                // flagged as selected is ignored.
                if ((board[i][j] & 32) >> 5 != 1 || (board[i][j] & 31) == 31) continue;
                if (prevI == -1) {
                    prevI = i;
                    prevJ = j;
                    continue;
                }
                // The second selected cell decides the direction. Cells are scanned row by row, so
                // a later cell in the same row means horizontal, and otherwise it must share the
                // column. Cells between the two may hold unselected letters, but an empty cell
                // breaks the line. For example, (2,1) and (2,3) with a letter at (2,2) pass, and
                // with (2,2) empty they fail.
                if (horizontal == 0 && vertical == 0) {
                    if (prevI == i) {
                        horizontal = 1;
                        for (int k = prevJ + 1; k < j; ++k)
                            if ((board[i][k] & 31) == 31) return false;
                        prevJ = j;
                    } else {
                        if (prevJ != j) return false;
                        vertical = 1;
                        for (int k = prevI + 1; k < i; ++k)
                            if ((board[k][j] & 31) == 31) return false;
                        prevI = i;
                    }
                    continue;
                }
                // Once a row is fixed, any later selected cell must be in the same row with no
                // empty cell between it and the previous one; a selected cell in a later row
                // returns false.
                if (horizontal != 0) {
                    for (int k = prevJ + 1; k < j; ++k)
                        if ((board[i][k] & 31) == 31) return false;
                    prevJ = j;
                    if (prevI != i) return false;
                    continue;
                }
                if (vertical == 0) continue;
                for (int k = prevI + 1; k < i; ++k)
                    if ((board[k][j] & 31) == 31) return false;
                prevI = i;
                if (prevJ != j) return false;
            }
        }
        if (horizontal != 0 && vertical != 0) return false;
        // A single selected cell has no direction of its own, so it takes one from its occupied
        // neighbours: vertical if a letter sits above or below, else horizontal if one sits left
        // or right.
        if (horizontal == 0 && vertical == 0 && prevI != -1) {
            if (
                    (
                            prevI - 1 >= 0
                                    && (board[prevI - 1][prevJ] & 31) != 31
                    )
                            ||
                            (
                                    prevI + 1 < 7
                                            && (board[prevI + 1][prevJ] & 31) != 31
                            )
            ) vertical = 1;
            else if (
                    (
                            prevJ - 1 >= 0
                                    && (board[prevI][prevJ - 1] & 31) != 31
                    )
                            ||
                            (
                                    prevJ + 1 < 7
                                            && (board[prevI][prevJ + 1] & 31) != 31
                            )
            ) horizontal = 1;
        }
        // colCount is 0 for a column and 1 for a row. With no selection, or with one isolated
        // cell, the result is true and colCount keeps its previous value.
        if (vertical != 0) colCount = 0;
        else if (horizontal == 0) return true;
        else colCount = 1;

        return true;
    }

    /**
     * Scans every row, then every column, for a run of two or more letters that includes a
     * selected cell. For each such run it requires startDecode to leave wordIndex at 1, otherwise
     * it returns false, and it stores the id from decodeChar in the next packedWords slot. For
     * example, a row reading c,a,t,blank with a selected gives the run "cat" of length 3.
     */
    public static boolean packWords() {
        boolean blankSpace;
        boolean containsInput;
        for (int i = 0; i < 7; i++) {
            lineLength = 0;
            containsInput = false;
            for (int j = 0; j < 7; j++) {
                blankSpace = (board[i][j] & 31) == 31;
                if (!blankSpace) {
                    if ((board[i][j] & 32) >> 5 == 1) containsInput = true;
                    // The cast keeps the low 8 bits of the char, which for all 30 entries of
                    // letters equals the character code itself.
                    tempStr[lineLength] = (byte) letters[board[(byte) i][(byte) j] & 31];
                    lineLength++;
                }
                // A run ends at an empty cell or at the last column; a run that is too short, or
                // has no selected cell, is discarded so that the next run starts fresh.
                if (blankSpace || j == 6) {
                    if (lineLength > 1 && containsInput) {
                        startDecode(tempStr, lineLength);
                        if (wordIndex != 1) return false;
                        wordId = decodeChar(tempStr, lineLength);
                        if (wordId != -1) {
                            packedWords &= ~(31 << (5 * wordCount));
                            packedWords |= wordId << (5 * wordCount);
                            ++wordCount;
                        }
                        // Only the first qualifying run in each row is decoded, after which the
                        // scan moves to the next row.
                        break;
                    } else {
                        lineLength = 0;
                        containsInput = false;
                    }
                }
            }
        }
        // Same scan as above but down each column, indexing board[j][i] so that i is the column.
        for (int i = 0; i < 7; i++) {
            lineLength = 0;
            containsInput = false;
            for (int j = 0; j < 7; j++) {
                blankSpace = (board[j][i] & 31) == 31;
                if (!blankSpace) {
                    if ((board[j][i] & 32) >> 5 == 1) containsInput = true;
                    tempStr[lineLength] = (byte) letters[board[j][i] & 31];
                    lineLength++;
                }
                if (blankSpace || j == 6) {
                    if (lineLength > 1 && containsInput) {
                        startDecode(tempStr, lineLength);
                        if (wordIndex != 1) return false;
                        wordId = decodeChar(tempStr, lineLength);
                        if (wordId != -1) {
                            packedWords &= ~(31 << (5 * wordCount));
                            packedWords |= wordId << (5 * wordCount);
                            ++wordCount;
                        }
                        break;
                    } else {
                        lineLength = 0;
                        containsInput = false;
                    }
                }
            }
        }

        return true;
    }

    public static boolean countLinkedCells() {

        // Counts selected occupied cells into selectedCount. When the centre cell (3,3) is
        // selected, it alone is not enough, so more than one is needed; otherwise one is enough.
        // For example, a selection of only (3,3) returns false.
        selectedCount = 0;
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                if ((board[i][j] & 32) >> 5 == 1 && (board[i][j] & 31) != 31)
                    ++selectedCount;
        if ((board[3][3] & 32) >> 5 == 1) {
            if (selectedCount > 1) return true;
        } else if (selectedCount >= 1) return true;
        return false;
    }


    /**
     * Walks from (attrComp, attrHeight) to the board edge: down column attrHeight when colCount is
     * 0, along row attrComp when it is 1. Cells before the start are not checked.
     */
    public static boolean isConnectedToCenter() {
        if (colCount == 0) {
            boolean free = false;
            boolean tooMuch = false;
            for (int i = attrComp; i < 7; i++) {
                // free becomes true once a selected letter touches an occupied, unselected
                // orthogonal neighbour, meaning the new letters join ones already on the board.
                if (
                        (board[i][attrHeight] & 32) >> 5 == 1
                                && (board[i][attrHeight] & 31) != 31
                                && (
                                (
                                        i - 1 >= 0
                                                && (board[i - 1][attrHeight] & 32) >> 5 != 1
                                                && (board[i - 1][attrHeight] & 31) != 31
                                )
                                        ||
                                        (
                                                attrHeight - 1 >= 0
                                                        && (board[i][attrHeight - 1] & 32) >> 5 != 1
                                                        && (board[i][attrHeight - 1] & 31) != 31
                                        )
                                        ||
                                        (
                                                i + 1 < 7
                                                        && (board[i + 1][attrHeight] & 32) >> 5 != 1
                                                        && (board[i + 1][attrHeight] & 31) != 31
                                        )
                                        ||
                                        (
                                                attrHeight + 1 < 7
                                                        && (board[i][attrHeight + 1] & 32) >> 5 != 1
                                                        && (board[i][attrHeight + 1] & 31) != 31
                                        )
                        )
                )
                    free = true;
                // After the first empty cell, any further selected letter means the selection has
                // a gap. For example, with rows 1 and 2 selected, row 3 empty and row 5 selected,
                // the result is false at row 5.
                if ((board[i][attrHeight] & 31) == 31)
                    tooMuch = true;
                if (
                        (board[i][attrHeight] & 32) >> 5 == 1
                                && (board[i][attrHeight] & 31) != 31
                                && tooMuch
                )
                    return false;
            }
            // A selection covering the centre cell needs no contact with existing letters; any
            // other selection must touch at least one.
            if ((board[3][3] & 32) >> 5 == 1)
                return true;
            if (!free)
                return false;
        } else {
            // Row version of the column walk above, with the roles of i and attrHeight swapped.
            boolean free = false;
            boolean tooMuch = false;
            for (int i = attrHeight; i < 7; i++) {
                if (
                        (board[attrComp][i] & 31) != 31
                                && (board[attrComp][i] & 32) >> 5 == 1
                                && (
                                (
                                        attrComp - 1 >= 0
                                                && (board[attrComp - 1][i] & 32) >> 5 != 1
                                                && (board[attrComp - 1][i] & 31) != 31
                                )
                                        ||
                                        (
                                                i - 1 >= 0
                                                        && (board[attrComp][i - 1] & 32) >> 5 != 1
                                                        && (board[attrComp][i - 1] & 31) != 31
                                        )
                                        ||
                                        (
                                                attrComp + 1 < 7
                                                        && (board[attrComp + 1][i] & 32) >> 5 != 1
                                                        && (board[attrComp + 1][i] & 31) != 31
                                        )
                                        ||
                                        (
                                                i + 1 < 7
                                                        && (board[attrComp][i + 1] & 32) >> 5 != 1
                                                        && (board[attrComp][i + 1] & 31) != 31
                                        )
                        )
                )
                    free = true;
                if ((board[attrComp][i] & 31) == 31)
                    tooMuch = true;
                if (
                        (board[attrComp][i] & 32) >> 5 == 1
                                && (board[attrComp][i] & 31) != 31
                                && tooMuch
                )
                    return false;
            }
            if ((board[3][3] & 32) >> 5 == 1)
                return true;
            if (!free)
                return false;
        }
        return true;
    }

    /**
     * Sets up a slide for one of two modes. When fontIndex is 9, only the overlay is animated,
     * starting at (104, 5). Otherwise a 207-pixel offscreen copy of the screen and board is
     * rendered, and the slide starts at the bottom-right corner (208, 208). In both modes
     * slideTime is set to -1, so the first advanceSlide call only starts the clock.
     */
    public static void loadScene() {
        if (fontIndex == 9) {

            resetAudio();
            slideX = 104;
            slideY = 5;
            try {
                // The overlay is loaded once and then reused; a failed load is ignored here, and
                // paintSlide draws nothing while overlayImage is null.
                if (overlayImage == null)
                    overlayImage = Image.createImage("/g");
            } catch (Exception e) {
            }
            slideTime = -1L;
            sliding = true;
            return;
        }
        // The offscreen image is drawn through paintScreen, drawBoard and paintBoard in that
        // order, so later layers paint over earlier ones.
        sceneImage = Image.createImage(207, 207);
        Graphics ggg = sceneImage.getGraphics();

        setSubScreen(7);

        animate();

        paintScreen(ggg);
        drawBoard(ggg);
        paintBoard(ggg);

        animate();
        try {
            if (overlayImage == null)
                overlayImage = Image.createImage("/g");
        } catch (Exception e) {

            clearScene();
            updateState();
        }

        animate();
        slideX = 208;
        slideY = 208;
        slideTime = -1L;
        sliding = true;
    }

    /**
     * Moves the slide by elapsed milliseconds. The first call after loadScene only switches
     * slideTime from -1 to 0, so the time passed before the slide started is not counted.
     */
    public static final void advanceSlide(long elapsed) {
        if (!sliding) return;
        if (slideTime == -1L) {
            slideTime = 0L;
            return;
        }
        slideTime += elapsed;
        if (fontIndex == 9) {
            // The panel grows 208 pixels per 500 ms: after 250 ms slideY is 104. It stops at 198,
            // where clearScene ends sliding.
            slideY = (int) slideTime * 208 / 500;
            if (slideY >= 198) {
                clearScene();
                slideY = 198;
            }
        } else {
            // slideX moves from 208 to 0 over 1000 ms and keeps going negative, and slideY follows
            // the same value. For example, at 500 ms both are 104. The slide ends, calling
            // updateState and then clearScene, once the overlay's half-width has passed the left
            // edge.
            slideX = (int) (208L - slideTime * 208L / 1000L);
            slideY = 208 * slideX / 208;
            if (slideX < -overlayImage.getWidth() / 2
                    && slideY <= 0) {

                updateState();
                clearScene();
            }
        }
    }

    /**
     * Draws the current slide frame; anchor 20 is TOP|LEFT and anchor 40 is BOTTOM|RIGHT.
     */
    public static final void paintSlide(Graphics g) {
        g.setClip(0, 0, 208, 208);
        if (overlayImage == null) return;
        if (fontIndex == 9) {
            // A frame grows down from (5,5) to slideY. The clip shows only the left half of the
            // overlay, and its height is cut so it never runs past the bottom edge at 208.
            drawFrame(g, 5, 5, 198, slideY);
            if (slideY - 9 < 208 - overlayImage.getHeight())
                g.setClip(
                        slideX - overlayImage.getWidth() / 4,
                        slideY - 9,
                        overlayImage.getWidth() / 2,
                        overlayImage.getHeight()
                );
            else
                g.setClip(
                        slideX - overlayImage.getWidth() / 4,
                        slideY - 9,
                        overlayImage.getWidth() / 2,
                        208 - slideY - -9
                );
            g.drawImage(
                    overlayImage,
                    slideX - overlayImage.getWidth() / 4,
                    slideY - 9,
                    20);
        } else {
            // The scene image is shown only from (slideX, slideY) to the bottom-right corner, so
            // it is revealed as the point moves toward the top-left, and shown whole once either
            // coordinate goes negative.
            if (slideX < 0 || slideY < 0) {
                g.setClip(
                        0,
                        0,
                        208,
                        208
                );
            } else {
                g.setClip(
                        slideX,
                        slideY,
                        208 - slideX,
                        208 - slideY
                );
            }
            g.drawImage(
                    sceneImage,
                    0,
                    0,
                    20);

            // The overlay's bottom-right corner sits at (slideX+5, slideY+13); nothing is drawn
            // while that corner is still off screen.
            if (slideX - -5 >= 208) return;
            if (slideY - -13 >= 208) return;
            // The clip covers the right half of the overlay, the half that ends at its
            // bottom-right anchor.
            g.setClip(
                    slideX - overlayImage.getWidth() / 2 - -5,
                    slideY - overlayImage.getHeight() - -13,
                    overlayImage.getWidth() / 2,
                    overlayImage.getHeight()
            );
            g.drawImage(
                    overlayImage,
                    slideX - -5,
                    slideY - -13,
                    40);
        }
    }

    /**
     * Dropping sceneImage releases the offscreen copy; setting sliding to false makes advanceSlide
     * a no-op until the next loadScene.
     */
    public static final void clearScene() {
        sceneImage = null;
        sliding = false;
    }

    /**
     * nextLevel chooses the branch that updateMenu and paintMenu3 follow. The resting position
     * used here is the frame top plus two text rows plus 2. For example, with animOffset 40 and
     * rowHeight 15, the frame is 40+30+7 = 77 high, its top is 131>>1 = 65, and the rest position
     * is 97.
     */
    public static void setLevel2(int i) {
        nextLevel = (byte) i;
        switch (nextLevel) {
            case 0:
                loadAnimation("/j", 9, 100L, 0);
                animY = (208 - bonusY) >> 1;
                // Cases 0 and 2 start the animation above the screen at -animOffset so that
                // updateMenu can move it down; case 2 leaves animY unchanged.
                animTargetY = -animOffset;
                animWidth = 5;
                animHeight = 8;
                toggleAnimReversed();
                playSound("a1.mid");
                break;
            case 1:
                loadAnimation("/k", 4, 100L, 1);
                animY = (208 - bonusY) >> 1;
                animTargetY = 2 * rowHeight + 2 + ((208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1);
                enterPlayingPhase();
                animWidth = 0;
                animHeight = 3;
                toggleAnimReversed();
                playSound("a2.mid");
                break;
            case 2:
                loadAnimation("/i", 9, 100L, 0);
                animTargetY = -animOffset;
                animWidth = 5;
                animHeight = 8;
                toggleAnimReversed();
                playEffect("a9.mid");
                break;
            case 3:
                loadAnimation("/n", 5, 140L, 2);
                animY = (208 - bonusY) >> 1;
                // Case 3 centres the animation vertically and enters the playing phase at once,
                // with no movement step.
                animTargetY = (208 - animOffset) >> 1;
                enterPlayingPhase();
                animWidth = 0;
                animHeight = 4;
                animReversed = false;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the animation by half its height on each call, whatever the elapsed time, then passes
     * elapsed to updateAnimation2.
     */
    public static void updateMenu(long elapsed) {
        if (animImage == null) return;
        switch (nextLevel) {
            case 0:
                // The limit works out to frame top plus animOffset. With the numbers above the
                // limit is 105 and the step is 20, so y goes -40, -20, 0, ..., 80, 100 and then
                // snaps to the rest position 97.
                if (animTargetY + animOffset / 2 < ((208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1) + (animOffset + 2 * rowHeight + 2 + 5) - 2 * rowHeight - 5 - 2) {
                    animTargetY += animOffset / 2;
                    if (animTargetY + animOffset / 2 >= ((208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1) + (animOffset + 2 * rowHeight + 2 + 5) - 2 * rowHeight - 5 - 2) {
                        animTargetY = 2 * rowHeight + 2 + ((208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1);
                        enterPlayingPhase();
                    }
                }
                break;
            case 2:
                // Case 2 drops until the bottom edge reaches 208, snaps exactly there, then enters
                // the playing phase and starts the music.
                if (animTargetY + animOffset < 208) {
                    animTargetY += animOffset / 2;
                    if (animTargetY + animOffset >= 208) {
                        animTargetY = 208 - animOffset;
                        enterPlayingPhase();
                        startMusic();
                    }

                }
                break;
            default:
                break;
        }
        updateAnimation2(elapsed);
    }

    /**
     * Cases 0 and 1 draw a centred frame at least 173 pixels wide and, unless animPhase is 2, the
     * text for level inside it; the animation is always drawn last, on top.
     */
    public static final void paintMenu3(Graphics g) {
        if (animImage == null) return;
        int frameY;
        switch (nextLevel) {
            case 0:
            case 1:
                frameY = (208 - (animOffset + 2 * rowHeight + 2 + 5)) >> 1;
                drawFrame(g, (208 - Math.max(173, bonusY + 2 + 2)) >> 1, frameY, Math.max(173, bonusY + 2 + 2), (animOffset + 2 * rowHeight + 2 + 5));
                if (animPhase != 2) {
                    if (level < 0) return;
                    // plus is how far hudIcon1 is wider than the left margin, and the text area
                    // shrinks by that on both sides. For example, width 173 gives a margin of 17;
                    // an icon 25 wide gives plus 8 and a text width of 173-4-16 = 153.
                    int plus = hudIcon1.getWidth() - ((208 - Math.max(173, bonusY + 2 + 2)) >> 1);
                    if (plus < 0) plus = 0;
                    int lines = countLines(level, Math.max(173, bonusY + 2 + 2) - 2 - 2 - 2 * plus);

                    // The frame holds two rows of text; a single line is pushed down half a row to
                    // centre it, and two or more lines start at the top. rowHeight must not be
                    // zero here.
                    int additionalOffset = (lines > (2 * rowHeight / rowHeight))
                            ? 0 : ((2 * rowHeight / rowHeight) - lines) * rowHeight / 2;

                    drawPageLines(g, level,
                            ((208 - Math.max(173, bonusY + 2 + 2)) >> 1) + 2 + plus,
                            frameY + 2 + additionalOffset,
                            Math.max(173, bonusY + 2 + 2) - 2 - 2 - 2 * plus,
                            2 * rowHeight,
                            0,
                            3
                    );
                }
                break;
            default:
                break;
        }
        // The arrow appears only in phase 2 and never for levels 1 and 3.
        if (animPhase == 2 && (nextLevel != 1)
                && (nextLevel != 3)
        )
            drawArrow(g, animOffset, 4 * bonusY / 5, animY, animTargetY, 2);
        drawAnimation(g);
    }

    /**
     * Moves decodeState to its next state and resets stageComp for the timed stages. Bit 0x0400
     * flags a board cell for hasUnfinishedCells, and bit 0x4000 makes canMoveTo refuse it. Values
     * not listed leave all state unchanged.
     */
    public static void advancePhase() {
        switch (decodeState) {
            case 3:
                stageComp = 0L;
                stage = 2;
                // State 3 flags every occupied cell with both bits, then moves to state 4.
                for (int i = 0; i < board.length; i++)
                    for (int j = 0; j < board[i].length; j++) {
                        if ((board[i][j] & 31) != 31) {
                            board[i][j] |= 0x4000;
                            board[i][j] |= 0x0400;
                        }
                    }
                decodeState = 4;
                break;
            case 6:
                decodeState = 22;
                point = 0;
                stageComp = 0L;
                stage = 6;
                revealTiles(lineLength);
                break;
            case 7:
                stageComp = 0L;
                stage = 1;
                // State 7 flags only the cell at (attrComp, attrHeight), then moves to state 2.
                board[attrComp][attrHeight] |= 0x4000;
                board[attrComp][attrHeight] |= 0x0400;
                revealTiles(lineLength);
                decodeState = 2;
                break;
            case 9:
                stageComp = 0L;
                stage = 2;
                for (byte i = 0; i < board.length; i++)
                    for (byte j = 0; j < board[i].length; j++) {
                        if ((board[i][j] & 31) != 31) {
                            // Unlike state 3, only cells that pass isCompatible get the 0x4000
                            // bit; every occupied cell still gets 0x0400.
                            if (isCompatible(i, j)) {
                                board[i][j] |= 0x4000;
                            }
                            board[i][j] |= 0x0400;
                            board[i][j] |= 0x0400;
                        }
                    }
                decodeState = 4;
                break;
            case 11:
                resetAnimation();
                decodeState = 12;
                break;
            case 24:
                stageComp = 0L;
                stage = 5;
                for (int i = 0; i < 6; i++) {
                    // Only the first six entries of attrTable row 0 whose low byte is 0xff are
                    // flagged, with bit 0x0100 marking them for hasUnfinishedCells.
                    if ((byte) (attrTable[0][i] & 0xff) == -1) {
                        attrTable[0][i] |= 0x0200;
                        attrTable[0][i] |= 0x0100;
                    }
                }
                decodeState = 23;
                break;
            default:
                break;
        }
    }


    /**
     * Returns true while any flagged item still has a 3-bit progress field other than 4. For
     * example, a cell holding 0x0400|0x2000 has field 4 and is finished, while 0x0400|0x1800 has
     * field 3 and is not. In stage 5 the field is bits 10 to 12 of attrTable row 0; otherwise it
     * is bits 11 to 13 of each board cell.
     */
    public static boolean hasUnfinishedCells() {
        if (stage == 5) {
            for (int i = 0; i < 6; i++) {
                if (
                        (attrTable[0][i] & 0x0100) >> 8 == 1
                                && (attrTable[0][i] & 0x1C00) >> 10 != 4
                ) return true;
            }
        } else {
            for (int i = 0; i < board.length; i++)
                for (int j = 0; j < board[i].length; j++) {
                    if (
                            (board[i][j] & 0x0400) >> 10 == 1
                                    && (board[i][j] & 0x3800) >> 11 != 4
                    ) return true;
                }
        }
        return false;
    }

    /**
     * The bounds check comes first, so callers may probe neighbours such as (i-1, j) at the edge
     * without indexing outside the board.
     */
    public static boolean canMoveTo(int i, int j) {
        if (
                (i < 0 || i >= 7) ||
                        (j < 0 || j >= 7)
        ) return false;

        if ((board[i][j] & 31) == 31) return false;

        // A cell qualifies only if it holds a letter, is flagged with 0x0400 and lacks the 0x4000
        // bit.
        if ((board[i][j] & 0x0400) >> 10 != 1) return false;

        if ((board[i][j] & 0x4000) >> 14 == 1) return false;
        return true;
    }

}
