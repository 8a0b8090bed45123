/*
 * Draws and drives a themed menu screen on a 208 by 208 canvas. layoutMenu and openMenu pick the
 * selection and measure how many items fit. Each frame, updateMenu consumes queued key events and
 * animates the side arrows and a sliding mascot image, then drawMenu paints the header, items,
 * scroll arrows, mascot bubble and soft keys. Nearly all state is shared through static fields, so
 * scrollOffset, visibleCount, listHeight and itemHeight written during layout or update are read
 * back while drawing. Digit image building and a cell grid painter also draw with the current
 * theme's colors.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas holding the shared menu state; every method is static and communicates only through the
 * fields below.
 */
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {

    public static Player player = null;
    public static int playerState = 0;
    public static int soundMode = 1;
    public static int gameState;
    // closing IEND chunk of a PNG file
    public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static int frameTime;
    public static int frameDelay;
    /**
     * Holds keyEventCount queued key codes that updateMenu handles in order; a successful select
     * returns at once, so events queued after it in the same frame are not handled.
     */
    public static int[] keyEvents;
    public static int keyEventCount = 0;
    public static byte[] resourceData;
    public static byte[] paletteData;
    public static Image bufferImage;
    public static String[] textCache = new String[26];
    public static char[] textChars;
    public static int lineHeight;
    public static short[] textOffsets;
    public static int menuId;
    public static int firstItem;
    public static int selectedItem;
    public static int wrappedLines;
    /**
     * Menu type per menuId: openMenu treats types 0 and 6 specially, and drawMenuItem paints no
     * highlight bar for type 3.
     */
    public static short[] menuTypes = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 5, 1, 2, 0, 4, 4, 4, 4, 4, 4, 4,
            6, 1, 2};
    // title text of each menu, -1 for the header image
    public static short[] menuTitles = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 33, -1, 4, 7,
            105, -1, 98, 99, 103, -1, -1, 41, -1, 4};
    public static short menuParam;
    /**
     * While this is not -1, drawMenuItem draws no side arrows beside the selection.
     */
    public static int editIndex = -1;
    public static int scrollX;
    public static int scrollY;
    public static int pageCount = 1;
    public static int mascotX;
    public static Image[] digitImages;
    public static int scoreValue = 0;
    public static int keyState;
    public static short themeIndex = 0;
    public static short savedThemeIndex;
    // bits 0..2 mark the items with text 52, 53 and 54
    public static int lockedItems = 0;
    public static int stateTimer;
    public static short optionFlags;
    public static Image[] scrollArrows = null;
    public static Image[] arrowImages = null;
    public static Image headerImage = null;
    public static boolean upArrowPressed;
    public static boolean downArrowPressed;
    public static Image[] scrollArrowsPressed;
    /**
     * Signed swing counter; the draw methods use only its absolute value as extra horizontal
     * distance between an item and its side arrows.
     */
    public static int arrowOffset;
    public static int listHeight;
    public static boolean mascotShown;
    public static boolean overlayActive;
    public static boolean dialogActive;
    public static boolean scrollingList;
    public static int itemHeight;
    /**
     * Row of the selected item within the visible rows; drawScrollingItems starts drawing this
     * many items before the selection.
     */
    public static int scrollOffset;
    public static int visibleCount;
    public static int loadProgress;
    public static Image lockIcon;
    public static Image mascotImage;
    public static long mascotTime;
    public static int digitHighlight;
    public static boolean digitsPlain;

    /**
     * Each color index owns seven consecutive colorTable entries, so color 2 uses entries 14 to
     * 20. Type 0 draws a box with entries 0 to 2 plus a shadow, type 1 draws one with entries 3 to
     * 5, and type 2 is a flat fill with entry 6. The fill loops cover the h - 2 inner rows: with y
     * 0 and h 10, that is rows 1 to 8.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int type, int color) {
        switch (type) {
            case 0: {
                g.setColor(colorTable[color * 7]);
                g.drawLine(x, y, x + w - 2, y);
                g.drawLine(x, y, x, y + h - 2);
                g.setColor(colorTable[color * 7 + 2]);
                g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                g.setColor(colorTable[color * 7 + 1]);
                for (int i = y + 1; i < y + 1 + h - 2; i++) {
                    g.drawLine(x + 1, i, x + 1 + w - 2, i);
                }
                // This shadow is drawn one pixel outside the right and bottom edges, so a type 0
                // box covers w + 1 by h + 1 pixels.
                g.setColor(4220320);
                g.drawLine(x + w, y + 1, x + w, y + h - 1);
                g.drawLine(x + 1, y + h, x + w - 1, y + h);
                return;
            }
            case 1: {
                g.setColor(colorTable[color * 7 + 3]);
                g.drawLine(x, y, x + w - 2, y);
                g.drawLine(x, y, x, y + h - 2);
                g.setColor(colorTable[color * 7 + 5]);
                g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                g.setColor(colorTable[color * 7 + 4]);
                for (int i = y + 1; i < y + 1 + h - 2; i++) {
                    g.drawLine(x + 1, i, x + 1 + w - 2, i);
                }
                break;
            }
            case 2: {
                g.setColor(colorTable[color * 7 + 6]);
                for (int i = y; i < y + h - 1; i++) {
                    g.drawLine(x, i, x + w - 1, i);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A title index of -1 selects the header image, centered on x 104 by anchor 17 (HCENTER |
     * TOP); that image is left out while an overlay or dialog is active.
     */
    public static void drawHeader(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 208, 208);
        if (menuTitles[menuId] != -1) {
            drawPageLines(g, menuTitles[menuId], x + 5, y + 2,
                    w - 5 - 5, h - 2 - 2, 0, 3);
            return;
        }
        if (!overlayActive && !dialogActive) {
            g.drawImage(headerImage, 104, y, 17);
        }
    }

    /**
     * Only the selected item gets the highlight bar and side arrows; its bar color comes from
     * theme row 2, or row 21 under an overlay or dialog. An item counts as locked when its text is
     * 52, 53 or 54 and the matching bit 0, 1 or 2 of lockedItems is set. A locked item loses its
     * right arrow and gains the lock icon.
     */
    public static void drawMenuItem(Graphics g, int x, int y, int w, int h, int index) {
        g.setClip(0, 0, 208, 208);
        if (index == selectedItem) {
            if (menuTypes[menuId] != 3) {
                g.setColor(themeColors[!overlayActive && !dialogActive ? 2 : 21][themeIndex]);
                for (int i = y; i < y + h; i++) {
                    g.drawLine(x, i, x + w, i);
                }
            }
            if (editIndex == -1 && menuId != 8) {
                // arrowImages[1] goes on the left and arrowImages[0] on the right; both are placed
                // and centered using arrowImages[0]'s size, with anchor 20 (TOP | LEFT).
                g.drawImage(arrowImages[1], x - arrowImages[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                        y + (h - arrowImages[0].getHeight()) / 2, 20);
                if ((menuTexts[index] != 52 || (lockedItems & 1) != 1) && (menuTexts[index] != 53 || (lockedItems & 2) >> 1 != 1)
                        && (menuTexts[index] != 54 || (lockedItems & 4) >> 2 != 1)) {
                    g.drawImage(arrowImages[0], x + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                            y + (h - arrowImages[0].getHeight()) / 2, 20);
                }
            }
        }
        drawPageLines(g, menuTexts[index], x + 2, y + 0, w - 2 - 2, h - 0 - 0, 0, 3);
        if (menuTexts[index] == 52 && (lockedItems & 1) == 1 || menuTexts[index] == 53 && (lockedItems & 2) >> 1 == 1
                || menuTexts[index] == 54 && (lockedItems & 4) >> 2 == 1) {
            // The icon starts at the right end of the text area and is pulled left if it would
            // pass the screen edge: with x 49, w 110 and a 60 pixel icon, 157 + 60 > 208 moves it
            // to 148.
            int iconX = x + 2 + w - 2 - 2;
            if (iconX + lockIcon.getWidth() > 208) {
                iconX = 208 - lockIcon.getWidth();
            }
            g.setClip(iconX, y + (h - lockIcon.getHeight()) / 2, lockIcon.getWidth(), lockIcon.getHeight());
            g.drawImage(lockIcon, iconX, y + (h - lockIcon.getHeight()) / 2, 20);
        }
    }

    public static void drawOptionItem(Graphics g, int x, int y, int w, int h, int index) {
        g.setClip(0, 0, 208, 208);
        // The arrow images sit the other way round than in drawMenuItem: [1] on the right and [0]
        // on the left.
        g.drawImage(arrowImages[1], x + w + (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                y + (h - arrowImages[0].getHeight()) / 2, 20);
        g.drawImage(arrowImages[0], x - arrowImages[0].getWidth() - (arrowOffset > 0 ? arrowOffset : -arrowOffset),
                y + (h - arrowImages[0].getHeight()) / 2, 20);
        // Box built from theme rows 4 (outline), 3 (inner fill) and 5 (two light lines), with the
        // text centered vertically by lineHeight.
        g.setColor(themeColors[4][themeIndex]);
        for (int i = y; i < y + h; i++) {
            g.drawLine(x, i, x + w, i);
        }
        g.setColor(themeColors[3][themeIndex]);
        for (int i = y + 1; i < y + 1 + h - 2; i++) {
            g.drawLine(x + 1, i, x + 1 + w - 2, i);
        }
        g.setColor(themeColors[5][themeIndex]);
        g.drawLine(x + 4, y + 2, x + w - 4, y + 2);
        g.drawLine(x + 2, y + 4, x + 2, y + h - 4);
        drawPageLines(g, menuTexts[index], x + 2, y + 0 + (h - lineHeight) / 2, w - 2 - 2, h - 0 - 0, 0, 3);
    }

    // index 0 is the up arrow, 1 the down arrow
    public static void drawScrollArrow(Graphics g, int x, int y, int index) {
        g.setClip(0, 0, 208, 208);
        // Anchor 40 is BOTTOM | RIGHT, so passing x + width and y + height puts the image's
        // top-left at (x, y). A pressed flag is cleared after one draw, so the pressed image shows
        // for one frame per key press.
        if (index == 0 ? upArrowPressed : downArrowPressed) {
            g.drawImage(scrollArrowsPressed[index], x + scrollArrows[index].getWidth(),
                    y + scrollArrows[index].getHeight(), 40);
            if (index == 0) {
                upArrowPressed = false;
                return;
            }
            downArrowPressed = false;
            return;
        }
        g.drawImage(scrollArrows[index], x + scrollArrows[index].getWidth(), y + scrollArrows[index].getHeight(), 40);
    }

    // moves the selection offset down until the items after the selection fill the visible list
    public static void fitScrollOffset() {
        // Trying offsets from 0 upward always ends, since at visibleCount - 1 the inner loop runs
        // zero times. For example, with visibleCount 4 and a -1 text two steps after the
        // selection, offsets 0 and 1 reach it, and offset 2 needs only one step and is kept.
        scrollOffset = -1;
        boolean hitEnd;
        do {
            scrollOffset++;
            int index = selectedItem;
            hitEnd = false;
            for (int i = 0; i < visibleCount - scrollOffset - 1; i++) {
                index = nextIndex(index);
                if (menuTexts[index] == -1) {
                    hitEnd = true;
                    break;
                }
            }
        } while (hitEnd);
    }

    public static void layoutMenu() {
        // The first measure runs with scrollingList false, from firstItem. If not every item fits,
        // the list switches to scrolling mode and is measured again forward from the selection,
        // with wrapping, since scrollOffset is 0.
        clearInput();
        scrollingList = false;
        measureVisibleItems(110, 0);
        if (visibleCount < itemCount()) {
            scrollingList = true;
            scrollOffset = 0;
            measureVisibleItems(110, 0);
        } else {
            scrollingList = false;
            fitScrollOffset();
        }
        // Resets the mascot to its resting x of 189 minus its width, visible, with the slide timer
        // cleared.
        if (mascotImage != null) {
            mascotX = 189 - mascotImage.getWidth();
            mascotShown = true;
            mascotTime = 0L;
        }
        requestRedraw();
    }

    public static void drawMenu(Graphics g) {
        // The header starts at y 4 and is three text lines plus 4 pixels tall.
        drawHeader(g, 2, Math.max(0, 4), 204, 3 * lineHeight + 2 + 2);
        if (menuTitles[menuId] != -1) {
            Math.max(0, 4);
        }
        if (scrollingList) {
            int arrowX = (208 - scrollArrows[0].getWidth()) / 2;
            // The list top works out to 69, so the up arrow ends right above it.
            int arrowY = 208 - Math.max(0, 4) - 170 + 35 - scrollArrows[0].getHeight() + 0;
            scrollArrows[0].getWidth();
            scrollArrows[0].getHeight();
            drawScrollArrow(g, arrowX, arrowY, 0);
        }
        int top = 208 - Math.max(0, 4) - 170 + 35;
        // The bottom y returned by the item pass places the down arrow, so the items must be drawn
        // before it.
        int bottom = scrollingList ? drawScrollingItems(g, top) : drawItems(g, top);
        if (mascotImage != null) {
            g.setClip(0, 0, 208, 208);
            // The speech bubble is drawn only while mascotX lies strictly between its resting
            // position and the right edge, and it is drawn before the mascot so the image covers
            // it.
            if (mascotX > 189 - mascotImage.getWidth() && mascotX < 208) {
                drawBubble(g, mascotImage.getWidth(), 4 * mascotImage.getHeight() / 5,
                        mascotX + mascotImage.getWidth() / 2,
                        208 - Math.max(0, 4) - 4 * mascotImage.getHeight() / 5, mascotShown ? 1 : 0);
            }
            g.drawImage(mascotImage, mascotX, 208 - Math.max(0, 4) - mascotImage.getHeight(), 20);
        }
        if (scrollingList) {
            int arrowX = (208 - scrollArrows[0].getWidth()) / 2;
            scrollArrows[0].getWidth();
            scrollArrows[0].getHeight();
            drawScrollArrow(g, arrowX, bottom - 0, 1);
        }
        drawSoftKeys(g);
    }

    public static int drawItems(Graphics g, int top) {
        // Centers the block in the 100 pixel list area. With listHeight 80, drawing starts at top
        // + 10, ends at top + 90 and returns top + 100. The width 106 passed to countLines matches
        // measureVisibleItems(110), which subtracts 4 from its width.
        int y = top + (100 - listHeight) / 2;
        int index = firstItem;
        for (int i = 0; i < visibleCount; i++) {
            itemHeight = countLines(menuTexts[index], 106) * lineHeight + 0 + 0;
            // The clip stops at row 193, so items cannot paint below it.
            g.setClip(0, 0, 208, 193);
            drawMenuItem(g, 49, y + 0, 110, itemHeight, index);
            y += itemHeight + 0 + 0;
            // The mascot is marked hidden when the selected item's bottom passes the mascot's top,
            // and shown again when it is above it.
            if (mascotImage != null && selectedItem == index) {
                if (y > 208 - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = false;
                } else if (y < 208 - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = true;
                }
            }
            index = nextIndex(index);
        }
        return y + (100 - listHeight) / 2;
    }

    // counts how many items fit into the 100 pixel high list
    public static void measureVisibleItems(int width, int gap) {
        // Stops at a -1 text or at the first item that would push the total past 100. With
        // lineHeight 14 and items of 2, 1, 3 and 2 lines (28, 14, 42 and 28 pixels), it stops at
        // 84 + 28 = 112, leaving visibleCount 3 and listHeight 84.
        int index = scrollingList ? selectedItem : firstItem;
        int total = 0;
        visibleCount = 0;
        itemHeight = 0;
        while (menuTexts[index] != -1) {
            itemHeight = countLines(menuTexts[index], width - 2 - 2) * lineHeight + 0 + 0;
            if (total + (itemHeight + 0 + 0) + gap > 100) {
                break;
            }
            total += itemHeight + 0 + 0 + gap;
            visibleCount++;
            // In scrolling mode it counts from the selection forward when scrollOffset is 0 and
            // backward otherwise, wrapping either way.
            if (scrollingList) {
                if (scrollOffset == 0) {
                    index = nextWrapped(index);
                } else {
                    index = previousWrapped(index);
                }
            } else {
                index = nextIndex(index);
            }
        }
        listHeight = total;
    }

    public static int drawScrollingItems(Graphics g, int top) {
        int y = top + (100 - listHeight) / 2;
        // Steps back scrollOffset items, with wrapping, so the selection lands on row
        // scrollOffset.
        int index = selectedItem;
        for (int i = 0; i < scrollOffset; i++) {
            index = previousWrapped(index);
        }
        for (int i = 0; i < visibleCount; i++) {
            itemHeight = countLines(menuTexts[index], 106) * lineHeight + 0 + 0;
            g.setClip(0, 0, 208, 193);
            drawMenuItem(g, 49, y + 0, 110, itemHeight, index);
            y += itemHeight + 0 + 0;
            if (mascotImage != null && selectedItem == index) {
                if (y > 208 - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = false;
                } else if (y < 208 - Math.max(0, 4) - mascotImage.getHeight()) {
                    mascotShown = true;
                }
            }
            index = nextWrapped(index);
        }
        return y + (100 - listHeight) / 2;
    }

    public static void updateMenu(long elapsed) {
        for (int i = 0; i < keyEventCount; i++) {
            switch (keyEvents[i]) {
                case 1024:
                case 6176:
                    // If bit 13 of optionFlags is set and the selected text is 30, the select
                    // starts transition 64 instead of selectItem. Either way the method returns,
                    // which also skips this frame's arrow swing and mascot animation.
                    if (canSelect()) {
                        if ((optionFlags & 0x2000) >> 13 == 1 && menuTexts[selectedItem] == 30) {
                            startTransition(64, (short) 0, 0L, true);
                            return;
                        }
                        selectItem();
                        return;
                    }
                    break;
                case 32768:
                    if (canGoBack()) {
                        goBack();
                    }
                    break;
                case 35651588: {
                    moveUp(true);
                    requestRedraw();
                    // Moving up from row 0 re-measures forward from the new selection in scrolling
                    // mode, which keeps it on the top row; a fixed list wraps it to the last row.
                    if (scrollOffset - 1 < 0) {
                        if (scrollingList) {
                            measureVisibleItems(110, 0);
                        } else {
                            scrollOffset = visibleCount - 1;
                        }
                    } else {
                        scrollOffset = scrollOffset - 1;
                    }
                    upArrowPressed = true;
                    break;
                }
                case 71303424: {
                    moveDown(true);
                    requestRedraw();
                    int offset;
                    // Moving down past the last row normally leaves scrollOffset nonzero, so
                    // measureVisibleItems walks backward from the new selection and that item
                    // becomes the last row. A fixed list wraps it to row 0.
                    if (scrollOffset + 1 >= visibleCount) {
                        if (scrollingList) {
                            measureVisibleItems(110, 0);
                            offset = visibleCount - 1;
                        } else {
                            offset = 0;
                        }
                    } else {
                        offset = scrollOffset + 1;
                    }
                    scrollOffset = offset;
                    downArrowPressed = true;
                    break;
                }
                default:
                    break;
            }
        }
        // side arrows swing back and forth by half their width
        arrowOffset = (arrowOffset > 0 ? arrowOffset : -arrowOffset) < arrowImages[0].getWidth() / 2 ? arrowOffset + 1
                : arrowOffset > 0 ? -arrowOffset + 1 : -arrowOffset - 1;
        if (mascotImage == null) {
            return;
        }
        int target;
        // The time accumulates across frames, so each step grows and the slide speeds up. With a
        // 40 pixel mascot the distance is 59: frames of 100 ms move it 11 and then 23 pixels. Past
        // the target it snaps there and resets the timer.
        if (mascotShown && mascotX > 189 - mascotImage.getWidth()) {
            mascotTime += elapsed;
            mascotX -= (int) (mascotTime * (208 - (189 - mascotImage.getWidth())) / 500L);
            if (mascotX > 189 - mascotImage.getWidth()) {
                return;
            }
            target = 189 - mascotImage.getWidth();
        } else {
            // Slides off to x 208 only while the mascot is marked hidden and is not already off
            // screen.
            if (mascotShown || mascotX >= 208) {
                return;
            }
            mascotTime += elapsed;
            mascotX += (int) (mascotTime * (208 - (189 - mascotImage.getWidth())) / 500L);
            if (mascotX < 208) {
                return;
            }
            target = 208;
        }
        mascotX = target;
        mascotTime = 0L;
    }

    public static void openMenu() {
        wrapText(106);
        itemHeight = wrappedLines * lineHeight;
        // Type 0 menus select firstItem when bit 1 of optionFlags is set, and otherwise the item
        // after it.
        if (menuTypes[menuId] == 0) {
            selectedItem = (optionFlags & 2) >> 1 == 1 ? firstItem : firstItem + 1;
        }
        // Theme menus save the current theme so it can be restored, select the row matching it and
        // apply it.
        if (menuTypes[menuId] == 6) {
            savedThemeIndex = themeIndex;
            selectedItem = firstItem + themeIndex;
            applyTheme();
        }
        clearInput();
        requestRedraw();
    }

    // builds ten digit images, recolored unless their bit in digitHighlight is set
    public static void buildDigitImages(int offset) {
        short[] frames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        short[][] colors = new short[10][4];
        int color;
        int imageId;
        int base;
        // Offsets below 10 use image 97, base 24832 and one color, while other offsets use image
        // 96 and base 24576. The ten results fill digitImages[offset] to digitImages[offset + 9].
        if (offset < 10) {
            color = 3584;
            imageId = 97;
            base = 24832;
        } else {
            color = 3840;
            imageId = 96;
            base = 24576;
        }
        Image[] images = new Image[10];
        for (int i = 0; i < 10; i++) {
            // The addition binds before & 0xff, and both bases are multiples of 256, so this entry
            // is just i.
            colors[i][0] = (short) (base + i & 0xff);
            colors[i][1] = 0;
            if (digitsPlain) {
                colors[i][2] = -1;
                colors[i][3] = -1;
            } else {
                // The color is split into its high and low bytes, so 3584 gives 14 and 0. A -1
                // marker survives >> 8 because the shift keeps the sign.
                colors[i][2] = (short) (((digitHighlight & 1 << i + offset) == 1 << i + offset ? -1 : color & 0xff00) >> 8);
                colors[i][3] = (short) ((digitHighlight & 1 << i + offset) == 1 << i + offset ? -1 : color & 0xff);
            }
        }
        Image[] created = loadImages((byte) imageId, images, frames, colors, (byte) -1, null);
        for (int i = 0; i < 10; i++) {
            digitImages[i + offset] = created[i];
        }
    }

    /**
     * Fills the area with theme row 12, adds 4 pixel bands from rows 14 and 15 down the left and
     * rows 17 and 16 along the bottom, and paints fixed-color 16 pixel squares in the top-left,
     * bottom-left and bottom-right corners.
     */
    public static void drawGrid(Graphics g, int width, int height, int x, int y) {
        g.setColor(themeColors[12][themeIndex]);
        for (int i = y + 1; i < y + 1 + height - 1; i++) {
            g.drawLine(x + 1, i, x + 1 + width - 1, i);
        }
        g.setColor(themeColors[14][themeIndex]);
        for (int i = y + 1; i < y + 1 + height; i++) {
            g.drawLine(x + 1, i, x + 1 + 4, i);
        }
        g.setColor(themeColors[15][themeIndex]);
        for (int i = y + 1 + 4; i < y + 1 + 4 + height - 4; i++) {
            g.drawLine(x + 1 + 4, i, x + 1 + 4 + 4 - 1, i);
        }
        g.setColor(themeColors[17][themeIndex]);
        for (int i = y + height - 4 + 1; i < y + height - 4 + 1 + 4 - 1; i++) {
            g.drawLine(x + 1, i, x + 1 + width, i);
        }
        g.setColor(themeColors[16][themeIndex]);
        for (int i = y + height - 4 - 4 + 1; i < y + height - 4 - 4 + 1 + 4; i++) {
            g.drawLine(x + 1, i, x + 1 + width - 4, i);
        }
        g.setColor(16606975);
        for (int i = y + 1; i < y + 1 + 16 - 1; i++) {
            g.drawLine(x + 1, i, x + 1 + 16 - 1, i);
        }
        for (int i = y + 1 + height - 16; i < y + 1 + height - 16 + 16 - 1; i++) {
            g.drawLine(x + 1, i, x + 1 + 16 - 1, i);
        }
        for (int i = y + 1 + height - 16; i < y + 1 + height - 16 + 16 - 1; i++) {
            g.drawLine(x + 1 + width - 16, i, x + 1 + width - 16 + 16 - 1, i);
        }
        g.setColor(16755726);
        // Colors the diagonal cells between the corners: with width 96, cells 1 to 4.
        for (int cell = 1; cell < width / 16 - 1; cell++) {
            for (int i = y + 1 + 16 * cell; i < y + 1 + 16 * cell + 16 - 1; i++) {
                g.drawLine(x + 1 + 16 * cell, i, x + 1 + 16 * cell + 16 - 1, i);
            }
        }
        // Draws the top and left edge of every 16 pixel cell with theme row 13, then closes the
        // last row and column with lines at y + height and x + width.
        g.setColor(themeColors[13][themeIndex]);
        for (int col = 0; col < width / 16; col++) {
            for (int row = 0; row < width / 16; row++) {
                g.drawLine(x + col * 16 + 1, y + row * 16, x + (col + 1) * 16 - 1, y + row * 16);
                g.drawLine(x + col * 16, y + row * 16 + 1, x + col * 16, y + (row + 1) * 16 - 1);
            }
        }
        int bottom = height + y;
        for (int col = 0; col < height / 16; col++) {
            g.drawLine(x + col * 16 + 1, bottom, x + (col + 1) * 16 - 1, bottom);
        }
        int right = width + x;
        for (int row = 0; row < width / 16; row++) {
            g.drawLine(right, y + row * 16 + 1, right, y + (row + 1) * 16 - 1);
        }
    }
}
