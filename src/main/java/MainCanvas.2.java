/*
 * Runs a full-screen FullCanvas game. A loop thread repaints, paces each frame to at least 65 ms
 * from the shared clock value, then hands queued key masks to the scene update; a Timer task is
 * scheduled every 2 ms. Sprites are built on the fly by wrapping raw page data from packed
 * resources into an indexed PNG byte stream in imageBuffer, using palettes and colour-swap styles
 * from /Pal.bin and /Sty.bin and checksums from a lazily built table. Text is drawn glyph by glyph
 * from a font atlas whose metrics and character slots come from a /fn resource. All state is
 * static and shared, so initBuffers must run before any sprite is built, and a font must be loaded
 * before glyphs are drawn.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 *  Main game canvas: runs the game loop, handles key input, builds sprite
 * images from packed resources and draws bitmap font glyphs.
 */
public final class MainCanvas
        extends FullCanvas
        implements Runnable, PlayerListener {
    public static Player player = null;
    public static InputStream dataStream = null;
    public static int loadIndex = 0;
    public static int phase = 0;
    public static MainCanvas instance;
    /**
     * Clock snapshot taken for the current frame; run() measures elapsed time against it.
     */
    public static long clockMillis;
    /**
     * Start time of the previous frame; 0 means no frame has run yet.
     */
    public static long lastFrameTime = 0;
    /**
     * Bit field read by the loop: bit 0 set means running, bits 0 and 1 both set mean paused, and
     * bit 2 is added on start and resume. pauseGame stores 3, resumeGame stores 5 and stopGame
     * stores 0.
     */
    public static int level = 1;
    public static boolean blinkPending = false;

    public static byte[][] palettes;
    public static byte[][][] mapLayers;
    public static byte[] imageBuffer;
    public static byte[] audioBuffer;
    public static int bufferPos;
    public static int chunkStart;
    public static int[] crcTable;
    /**
     * Fixed leading bytes of every built image; createSprite copies them to the start of
     * imageBuffer and then fills in the width and height bytes at offsets 19 and 23.
     */
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
        0, 0, 0, 0, 8, 3, 0, 0, 0};
    /**
     * Closing bytes appended after the pixel data of every built image.
     */
    public static byte[] pngFooter = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static int[] keyMap = null;

    public static int frameIndex;
    public static int frameCount;
    /**
     * Due time of each queued key entry; 0 means due at once.
     */
    public static long[] keyTimes;
    /**
     * Queued key masks, each copied from a keyMap entry; scrollOffset counts them, up to 6.
     */
    public static int[] keyQueue;
    public static int scrollOffset = 0;
    /**
     * 0 means every queued entry is used for a single frame; 1 means due entries repeat every 1000
     * ms until the key is released.
     */
    public static byte keyMode;
    /**
     * A key code's position in this table is its bit number in key masks; where a code appears
     * twice, indexOfKey only ever finds the first position.
     */
    public static short[] keyCodes = {
        48, '1', '2', '3', '4', '5', '6', '7', '8', '9', -6, '5', -5, 0, 0, -7,
        0, '#', '*', -3, -4, -1, -2, '4', '6', '2', '8', 0, 0, 0, 0};

    /**
     * Masks collected for the current frame; keyCount of them are valid until clearPendingKeys.
     */
    public static int[] keyCodes2;
    public static int keyCount = 0;
    public static int cheatFlags;
    public static byte[] charWidths;
    public static byte[] glyphHeights;
    public static byte[] glyphBaselines;
    public static byte[] fontTable;
    public static byte[] dataBufferB;
    public static Image fontImage;
    public static int stepCount;
    /**
     * Per-text caches for indexes 0 to 25: the encoded bytes, the measured width (glyphCrcs) and
     * the string that the cache was built from (labels).
     */
    public static byte[][] cachedTiles = new byte[26][];
    public static int[] glyphCrcs = new int[26];
    public static String[] labels = new String[26];
    /**
     * Character of each glyph slot; moveCount slots are in use.
     */
    public static char[] charBuffer;
    public static int selectedIndex = -1;
    public static int moveCount;
    /**
     * Number of glyph slots, which is the count stored in the font file plus 2.
     */
    public static int countdown;
    public static byte difficulty;
    public static int rowHeight;
    public static int pendingAction = 0;
    public static byte currentPack;
    public static int currentPage;
    public static int firstIndex;
    public static int combo2;
    public static int cursorX;
    public static int anim = 0;
    public static int currentState;
    public static int hitY;
    public static int flags = 0;
    public static MainCanvas canvas;
    public static long clock;

    /**
     * @param display the MIDlet's display
     */
    public MainCanvas(Display display) {
        instance = this;
        // clock is zeroed first; run() derives all frame timing from this value.
        clock = 0L;
        new Timer().scheduleAtFixedRate(new FrameTask(), 0L, 2L);
        initInputState();
        // Sets bit 2 without touching the running bit; the loop in run() still needs bit 0 set
        // before it does anything.
        level |= 4;
    }

    /**
     *  The main loop: repaints, waits for the frame time (at least 65 ms per
     * frame), then updates input and game state while the game is running.
     */
    public final void run() {
        while ((level & 1) == 1) {
            // State 13 ends the game: exit is called and the loop thread returns without drawing
            // again; paint also skips drawing in this state.
            if (currentState == 13) {
                M.exitGame();
                return;
            }
            // The repaint is forced and waited for before the timing step, so a frame's drawing
            // always finishes before the next update.
            repaint();
            serviceRepaints();
            try {
                // While paused, the loop only repaints every 100 ms, with no input or scene
                // update. resumeGame later resets lastFrameTime, so the pause isn't counted as
                // elapsed time. An interrupted sleep is ignored.
                if ((level & 3) == 3) {
                    Thread.sleep(100);
                    continue;
                }
            } catch (Exception exception) {
            }
            clockMillis = clock;
            // On the first frame the current clock becomes the start, giving an elapsed time of 0.
            if (lastFrameTime == 0) {
                lastFrameTime = clockMillis;
            }
            long elapsed;
            // Frames shorter than 65 ms are padded. For example, an elapsed time of 40 sleeps 25
            // ms, and elapsed is then re-read from clock so updateScene gets the real span. An
            // elapsed time of 0 skips the wait.
            if (((elapsed = clockMillis - lastFrameTime) != 0) &&
                    (elapsed < 65)) {
                try {
                    Thread.sleep(65 - elapsed);
                } catch (Exception exception) {
                }
                elapsed = (clockMillis = clock) - lastFrameTime;
            }
            // The order matters: due keys are collected into keyCodes2 before updateScene reads
            // them, and clearPendingKeys empties that list only afterwards, so each collected mask
            // reaches exactly one update.
            updatePlayback();
            collectPendingKeys();
            updateScene(elapsed);
            clearPendingKeys();
            // The next frame is measured from this frame's clock snapshot, which was taken before
            // the update ran.
            lastFrameTime = clockMillis;
        }
    }

    /**
     *  Draws the scene, and the paused overlay while the game is paused.
     */
    public final void paint(Graphics g) {
        if (currentState == 13) {
            return;
        }
        drawScene(g);
        // The HUD overlay is drawn only while paused.
        if ((level & 3) == 3) {
            drawHud(g);
        }
        g.setColor(0);
    }

    /**
     *  Invokes the repaint() and serviceRepaints() methods to repaint a 
     * single frame of the UI.
     */
    public static void repaintCanvas() {
        // Skipped while paused. It draws through the static canvas field rather than instance, so
        // canvas must be set before this is called.
        if ((level & 3) == 3) {
            return;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     *  Resets the frame timing so the next frame starts from the current
     * clock value.
     */
    public static void resetFrameTime() {
        lastFrameTime = (clockMillis = clock);
    }

    /**
     *  Pauses the game when the canvas is hidden.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     *  Pauses the game if it is running and not already paused.
     */
    private static void pauseGame() {
        // Acts only when running and not yet paused, so repeated hide events call refreshView
        // once; storing 3 also clears bit 2.
        if (((level & 1) == 1) && ((level & 3) != 3)) {
            refreshView();
            level = 3;
        }
    }

    /**
     *  resume function of the game
     */
    public static void resumeGame() {
        // Only a paused game is reset. Frame time and key state are cleared so that neither the
        // pause length nor keys pressed before it reach the next update. blinkPending is set even
        // when the game was not paused.
        if ((level & 3) == 3) {
            resetGame();
            level = 1;
            level |= 4;
            resetFrameTime();
            resetKeyState();
        }
        blinkPending = true;
    }

    /**
     *  Stops the game loop.
     */
    public static final void stopGame() {
        // Storing 0 clears bit 0, so run() leaves its loop at the next check.
        if ((level & 1) == 1) {
            enterMenuScene();
            level = 0;
        }
    }

    /**
     *  Initializes the CRC32 lookup table. This table is used to speed up 
     * the CRC32 calculation.
     */
    public static final void initCrcTable() {
        // Built once and reused until releaseBuffers2 drops it.
        if (crcTable != null) {
            return;
        }

        crcTable = new int[256];
        // Each entry is the checksum of one byte value after eight shift-and-xor steps with the
        // reflected CRC-32 polynomial, the checksum that PNG chunks use.
        for (int n = 0; n < 256; n++) {
            int c = n;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     *  Loads the palettes from /Pal.bin, unless they are already loaded.
     */
    public static final void loadPalettes() {
        if (palettes != null) {
            return;
        }

        try {
            DataInputStream d = new DataInputStream(Class.forName("M").
                    getResourceAsStream("/Pal.bin"));

            // File layout: one count byte, then for each palette a big-endian short length
            // followed by that many bytes. Each stored palette ends with four bytes that
            // createSprite writes as the palette chunk's checksum, which is why its users subtract
            // 4. Any failure is swallowed, leaving palettes null or with null entries.
            palettes = new byte[d.read()][];
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = new byte[d.readShort()];
                int counter = 0;
                int lengthToRead = palettes[i].length;
                while ((counter = d.read(palettes[i], counter, lengthToRead)) <
                        lengthToRead) {
                    lengthToRead -= counter;
                }
            }
            d.close();
        } catch (Exception exception) {
        }
    }

    /**
     *  Loads the palette swap styles from /Sty.bin, unless they are already
     * loaded. The first entry of each style is one byte longer than the others.
     */
    public static final void loadStyles() {
        if (mapLayers != null) {
            return;
        }

        try {
            DataInputStream d = new DataInputStream(Class.forName("M").
                    getResourceAsStream("/Sty.bin"));

            // Layout: a count byte, then for each style an entry-count byte and an entry-size
            // byte, then the entries. Entry 0 has one extra leading byte, the palette id the style
            // applies to, followed by source colour triplets; the other entries hold replacement
            // triplets in the same order.
            mapLayers = new byte[d.read()][][];
            for (int i = 0; i < mapLayers.length; i++) {
                mapLayers[i] = new byte[d.read()][];
                int curindex = d.read();
                for (int j = 0; j < mapLayers[i].length; j++) {
                    int curpos = 0;
                    int lengthToRead = curindex + ((j == 0) ? 1 : 0);
                    mapLayers[i][j] = new byte[lengthToRead];
                    while ((curpos = d.read(mapLayers[i][j], curpos,
                            lengthToRead)) <
                            lengthToRead) {
                        lengthToRead -= curpos;
                    }
                }
            }
            d.close();
        } catch (Exception exception) {
        }
    }

    /**
     *  Takes the palette specified by "id" and applies the color swaps of
     * the styles selected by colorDat to the original palette.
     * @param id
     * @param colorDat
     * @return the modified color palette array
     */
    public static byte[] applyPaletteSwaps(byte id, short[] colorDat) {
        // The copy leaves out the four trailing checksum bytes, and the stored palette is never
        // modified.
        byte[] palette = new byte[palettes[id].length - 4];
        System.arraycopy(palettes[id], 0, palette, 0, palette.length);
        for (int i = 0; i < colorDat.length; i++) {
            if (colorDat[i] == -1) {
                continue;
            }

            // Each entry packs a style index in the high byte and a variant in the low byte. For
            // example, 0x0203 selects style 2 and its replacement array mapLayers[2][4], because
            // slot 0 holds the source colours.
            int n1 = (colorDat[i] >>> 8) & 0xff;
            int n2 = colorDat[i] & 0xff;
            byte[] paletteSwaps;
            // Styles made for a different palette id are ignored.
            if ((paletteSwaps = mapLayers[n1][0])[0] != id) {
                continue;
            }

            byte[] newColors = mapLayers[n1][n2 + 1];
            // Source triplet j..j+2 of the first array maps to bytes j-1..j+1 of the variant
            // array, because the first array has the extra id byte. Every palette entry equal to
            // the source colour is overwritten.
            for (int j = 1; j < paletteSwaps.length - 1; j += 3) {
                for (int k = 0; k < palette.length; k += 3) {
                    if ((palette[k] != paletteSwaps[j]) ||
                            (palette[k + 1] != paletteSwaps[j + 1]) ||
                            (palette[k + 2] != paletteSwaps[j + 2])) {
                        continue;
                    }
                    System.arraycopy(newColors, j - 1, palette, k, 3);
                }
            }
        }
        return palette;
    }

    /**
     *  Writes a 4-byte unsigned value into imageBuffer in big-endian order.
     */
    public static final void writeLong(long val) {
        // Always advances bufferPos by 4; for example, 0x1234 is written as 00 00 12 34.
        imageBuffer[bufferPos++] = (byte) ((val >>> 24) & 255);
        imageBuffer[bufferPos++] = (byte) ((val >>> 16) & 255);
        imageBuffer[bufferPos++] = (byte) ((val >>> 8) & 255);
        imageBuffer[bufferPos++] = (byte) (val & 255);
    }

    /**
     *  Calculates the CRC32 checksum of a byte array.
     * @param bytes
     * @param offest
     * @param length
     * @return CRC32 checksum
     */
    public static long crc32(byte[] bytes, int offest, int length) {
        // Starts from all ones and inverts at the end. The mask returns the 32 bits as a
        // non-negative long for writeLong. crcTable must already be built.
        int n = -1;
        while (--length >= 0) {
            n = crcTable[(n ^ bytes[offest++]) & 255] ^ (n >>> 8);
        }
        return ~n & 0xffffffffL;
    }

    /**
     *  Builds an indexed PNG in imageBuffer from the sprite data in
     * audioBuffer and decodes it.
     * @param palette
     * @param colorDat
     * @return The created image
     */
    public static final Image createSprite(byte palette, short[] colorDat) {
        // audioBuffer holds one page as loaded by loadSpriteImages: width and height in bytes 0
        // and 1, a default palette id in byte 2, pixel indices row by row from byte 4, then 8
        // trailing bytes.
        int width = audioBuffer[0] & 0xff;
        int height = audioBuffer[1] & 0xff;

        // A palette of -1 means the page's own palette is used; if that is also -1, palette 0 is
        // used.
        if (palette == -1) {
            palette = audioBuffer[2];
        }
        if (palette == -1) {
            palette = 0;
        }
        int paletteLength = palettes[palette].length - 4;
        System.arraycopy(pngHeader, 0, imageBuffer, 0, pngHeader.length);
        // Only the low byte of each big-endian size field is set, so width and height are limited
        // to 255.
        imageBuffer[16 + 3] = (byte) width;
        imageBuffer[20 + 3] = (byte) height;
        // Offset 29 is the end of the header chunk, whose checksum covers the 4 type bytes from
        // offset 12 plus the 13 data bytes.
        bufferPos = 16 + 13;
        writeLong(crc32(imageBuffer, 16 - 4, 4 + 13));
        // The palette chunk is written as length, type, colour bytes and checksum. Without swaps,
        // the stored palette is copied along with its own 4 trailing bytes as the checksum. With
        // swaps, the recoloured bytes get a freshly computed checksum over type and data from
        // chunkStart.
        writeLong(paletteLength);
        chunkStart = bufferPos;
        writeLong(0x504c5445);
        if (colorDat == null) {
            System.arraycopy(palettes[palette], 0, imageBuffer, bufferPos,
                    paletteLength + 4);
            bufferPos += paletteLength + 4;
        } else {
            byte[] swappedPal = applyPaletteSwaps(palette, colorDat);
            System.arraycopy(swappedPal, 0, imageBuffer, bufferPos,
                    paletteLength);
            bufferPos += paletteLength;
            writeLong(crc32(imageBuffer, chunkStart,
                    (bufferPos - chunkStart)));
        }
        // tRNS chunk: palette entry 0 is fully transparent
        writeLong(1);
        chunkStart = bufferPos;
        writeLong(0x74524e53);
        imageBuffer[bufferPos++] = (byte) 0;
        writeLong(crc32(imageBuffer, chunkStart, (bufferPos - chunkStart)));
        int length;

        int num_pixels;
        // Each row gets a leading 0 filter byte, hence width + 1. The extra 11 bytes are the 7
        // written next plus 4 of the 8 trailing sprite bytes. For example, a 10x4 sprite gives 44
        // pixel bytes and a chunk length of 55.
        length = 11 + (num_pixels = (width + 1) * height);
        writeLong(length);
        chunkStart = bufferPos;
        writeLong(0x49444154);
        // The data is stored uncompressed: two fixed bytes and a 1, then num_pixels as two bytes
        // (low byte first), then the complement of each of those two bytes. For example, 44 gives
        // 2C 00 D3 FF, so num_pixels must fit in 16 bits.
        imageBuffer[bufferPos++] = (byte) 120;
        imageBuffer[bufferPos++] = (byte) 218;
        imageBuffer[bufferPos++] = (byte) 1;
        imageBuffer[bufferPos++] = (byte) (num_pixels & 0xff);
        imageBuffer[bufferPos++] = (byte) ((num_pixels >>> 8) & 0xff);
        imageBuffer[bufferPos] = (byte) (~imageBuffer[bufferPos - 2]);
        bufferPos++;
        imageBuffer[bufferPos] = (byte) (~imageBuffer[bufferPos - 2]);
        bufferPos++;

        int pos_pixels;
        int pos_rectan;
        // Each pass writes the 0 filter byte and then one packed row; pos_pixels walks the rows in
        // audioBuffer.
        for (pos_pixels = 4, pos_rectan = 0; pos_rectan < height; pos_rectan++) {
            imageBuffer[bufferPos++] = (byte) 0;
            System.arraycopy(audioBuffer, pos_pixels, imageBuffer, bufferPos,
                    width);
            bufferPos += width;
            pos_pixels += width;
        }
        // The 8 bytes after the pixels are copied unchanged from the sprite data. The last 4 sit
        // where the chunk checksum goes, which is not computed here.
        System.arraycopy(audioBuffer, pos_pixels, imageBuffer, bufferPos, 8);
        bufferPos += 8;
        System.arraycopy(pngFooter, 0, imageBuffer, bufferPos,
                pngFooter.length);
        bufferPos += pngFooter.length;
        Image retImg;

        // imageBuffer is reused by the next call, so sprites are built one at a time.
        retImg = Image.createImage(imageBuffer, 0, bufferPos);
        return retImg;
    }

    /**
     * Two nulls count as equal; otherwise both lengths and all elements must match.
     */
    public static final boolean sameShorts(short[] arr1, short[] arr2) {
        if ((arr1 == null) && (arr2 == null)) {
            return true;
        }
        if ((arr1 == null) || (arr2 == null)) {
            return false;
        }
        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A copy is kept so that the caller changing its array later cannot change what
     * loadSpriteImages compares against.
     */
    public static short[] copyShorts(short[] org) {
        if (org == null) {
            return null;
        }
        short[] cop = new short[org.length];
        System.arraycopy(org, 0, cop, 0, org.length);
        return cop;
    }

    public static void initDefault() {
        initBuffers(8000);
    }

    /**
     * Buffers are allocated only when null, so a later call with a larger size keeps the old
     * arrays. imageBuffer is larger than audioBuffer because it adds the image framing around the
     * page data. This must run before createSprite or loadSpriteImages.
     */
    public static void initBuffers(int max_param_size) {
        loadPalettes();
        loadStyles();
        if (imageBuffer == null) {
            imageBuffer = new byte[max_param_size + 861];
        }
        if (audioBuffer == null) {
            audioBuffer = new byte[max_param_size];
        }
        initCrcTable();
    }

    /**
     * Drops all sprite-building data; the next initBuffers reloads both files and rebuilds the
     * table.
     */
    public static void releaseBuffers2() {
        palettes = null;
        mapLayers = null;
        imageBuffer = null;
        audioBuffer = null;
        crcTable = null;
    }

    public static Image[] loadImages(byte pack, Image[] imgs, short[] ids,
            short[][] imgData, byte id_pal, short[] pal) {
        return loadSpriteImages(pack, imgs, ids, imgData, id_pal, pal);
    }

    public static Image[] loadSpriteImages(byte pack, Image[] imgs,
            short[] ids, short[][] imgData, byte id_pal, short[] pal) {
        try {
            // The resource name is /0 plus the pack for packs 1 to 9, and / plus the pack
            // otherwise. For example, pack 3 opens /03 and pack 12 opens /12.
            DataInputStream d = new DataInputStream(Class.forName(
                    "M").getResourceAsStream(((pack > 0) &&
                            (pack < 10) ? new StringBuffer().
                    append("/0").
                    append(pack).
                    append("").
                    toString() : new StringBuffer().
                    append("/").
                    append(pack).
                    append("").
                    toString())));
            // After one byte comes an int x counted from the start of the file. Skipping x - 5
            // more, after the 1 + 4 bytes already read, lands at offset x, where the pages begin.
            // Each page is a big-endian short length followed by that many bytes.
            d.skip(1);
            int x = d.readInt();
            d.skip(x - 5);
            int pagePos = 0;
            short lastPage = -1;
            Image lastImg = null;
            short[] lastPal = null;
            // Ids of -1 and images already present are skipped, so a partly filled array is only
            // completed.
            for (short id : ids) {
                short curId;
                if (((curId = id) == -1) || (imgs[curId] != null)) {
                    continue;
                }

                // imgData[id] gives the page in slot 0 and an optional default style and variant
                // in slots 2 and 3. These are used only when no pal is passed and both are set.
                short page = (short) (imgData[curId][0]);

                short[] tmpPal = pal;
                {
                    if ((pal == null) && (imgData[curId][2] != -1) &&
                            (imgData[curId][3] != -1)) {
                        tmpPal = new short[1];
                        tmpPal[0] = (short) ((imgData[curId][2] << 8) +
                                imgData[curId][3]);
                    }
                }

                // When the page and palette match the previous image, the same Image object is
                // shared instead of being built again.
                if ((page == lastPage) && sameShorts(tmpPal, lastPal)) {
                    imgs[curId] = lastImg;
                } else {
                    // only a new page is read; the same page with another palette reuses the loaded data
                    if ((page != lastPage) || sameShorts(tmpPal, lastPal)) {
                        if (page == lastPage) {
                            continue;
                        }
                        lastPage = page;
                        // Pages are found by skipping forward from pagePos, the index of the next
                        // unread page in the stream. The wanted page is then read into audioBuffer
                        // for createSprite.
                        while (pagePos != page) {
                            d.skip(d.readShort());
                            pagePos++;
                        }

                        short len = d.readShort();
                        int curpos = 0;
                        int lengthToRead = len;
                        while ((curpos = d.read(audioBuffer, curpos,
                                lengthToRead)) <
                                lengthToRead) {
                            lengthToRead -= curpos;
                        }
                        pagePos++;
                    }
                    // When only the palette differs, audioBuffer still holds the previous page, so
                    // the sprite is rebuilt from it with the new palette.
                    imgs[curId] = createSprite(id_pal, tmpPal);
                    lastImg = imgs[curId];
                    lastPal = copyShorts(tmpPal);
                }
            }
            d.close();
        } catch (Exception ex) {
        }
        return imgs;
    }

    /**
     * Returns the index of a key code in keyCodes, or 31 if it is not there.
     * @param keyCode
     * @return
     */
    public static final int indexOfKey(int keyCode) {
        int n = 0;
        while (n < keyCodes.length) {
            if (keyCodes[n] == keyCode) {
                return n;
            }
            ++n;
        }
        // 31 makes the bit 1 << 31, which is negative, so the (x & n) <= 0 tests treat an unknown
        // key as matching nothing.
        return 31;
    }

    /**
     *  Removes the queued entries that match the given key.
     * @param key
     */
    private static final void removeKeyBits(int key) {
        if (keyMap == null) {
            return;
        }
        // Every queued mask containing the key's bit is removed by shifting later entries down;
        // i-- re-examines the slot that received the next entry.
        int n2 = 1 << indexOfKey(key);
        for (int i = 0; i < scrollOffset; ++i) {

            if ((keyQueue[i] & n2) <= 0) {
                continue;
            }
            if (i < 5) {
                System.arraycopy(keyQueue, i + 1, keyQueue, i, scrollOffset - i);
                System.arraycopy(keyTimes, i + 1, keyTimes, i, scrollOffset - i);
            }
            --scrollOffset;
            i--;
        }
    }

    /**
     *  Handles key press events. It takes a keyCode parameter which 
     * represents the key that was pressed. The method checks if the game is 
     * paused and if so, resumes the game.
     * <br> 
     *  Otherwise, digit keys are collected for cheat codes and the entries of
     * the key map that match the key are queued.
     */
    public final void keyPressed(int keyCode) {
        // While paused, any key only resumes the game and is not queued.
        if ((level & 3) == 3) {
            resumeGame();
            return;
        }
        // Digit keys build a number from the last eight digits typed, because frameCount is 10^8;
        // for example, typing 1 then 2 gives 12. Reaching one of the two fixed values sets a cheat
        // flag bit and starts over.
        if ((keyCode >= 48) && (keyCode <= 57)) {
            frameIndex *= 10;
            frameIndex += keyCode - 48;
            frameIndex %= frameCount;

            switch (frameIndex) {
                case 84836316:
                    cheatFlags |= 1;
                    frameIndex = 0;
                    break;
                case 99999995:
                    cheatFlags |= 2;
                    frameIndex = 0;
                    break;
            }
        }
        if (keyMap == null) {
            return;
        }
        {

            if (scrollOffset < 6) {
                // Each keyMap entry is a mask of key bits. Every entry containing this key's bit
                // is queued with time 0, so it is due on the next frame.
                int n = 1 << indexOfKey(keyCode);
                for (int i = 0; i < keyMap.length; ++i) {

                    if ((keyMap[i] & n) <= 0) {
                        continue;
                    }
                    keyQueue[scrollOffset] = keyMap[i];
                    keyTimes[scrollOffset] = 0;
                    ++scrollOffset;
                }
            }
        }
    }

    /**
     * called upon continuous key press. Does not do anything here.
     * @param keyCode the code of the form key associated with a given key pressed.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     *  Removes the released key from the queue unless every key is only
     * processed once.
     */
    public final void keyReleased(int keyCode) {
        // In mode 0, entries are dropped after one frame anyway, so a release has nothing to
        // remove.
        if (keyMode != 0) {
            removeKeyBits(keyCode);
        }
    }

    /**
     * Sets up the cheat code state and the key queues.
     */
    private static void initInputState() {
        frameCount = 1;
        cheatFlags = 0;
        frameIndex = 0;
        int n = 0;
        // frameCount becomes 10^8, which is 1 multiplied by 10 eight times.
        while (n < 8) {
            frameCount *= 10;
            ++n;
        }
        // All key arrays hold 6 entries, matching the queue limit in keyPressed and the per-frame
        // limit in collectPendingKeys.
        keyTimes = new long[6];
        keyQueue = new int[6];
        keyCodes2 = new int[6];
    }

    /**
     *  processes the pressed keys
     */
    private static final void collectPendingKeys() {
        if (keyMap == null) {
            return;
        }
        // collect the queued keys that are due
        int n = 0;
        while ((n < scrollOffset) && (keyCount < 6)) {
            if (keyTimes[n] <= clockMillis) {
                // add the key to the current keys
                keyCodes2[keyCount++] = keyQueue[n];
                // order the key to be processed after a delay if the key isn't removed meanwhile
                if ((keyMode == 1) || (keyTimes[n] == 0)) {
                    // This equals clockMillis + 1000; for example, an entry taken at 5000 is due
                    // again at 6000. In mode 1 every due entry repeats each second. In other modes
                    // only the first take of a fresh press (time 0) sets the delay.
                    keyTimes[n] += clockMillis - keyTimes[n] + 1000;
                }
            }
            ++n;
        }
        // the keys collected this way will be only processed once
        if (keyMode == 0) {
            scrollOffset = 0;
        }
    }

    /**
     *  clears the pressed keys
     */
    private static final void clearPendingKeys() {
        keyCount = 0;
    }

    /**
     * Installing a map always empties the queue, whatever keyMode is, so no mask from the old map
     * is applied under the new one.
     */
    public static void setKeyMap(int[] n) {
        keyMap = n;
        resetKeyState();
        scrollOffset = 0;
    }

    /**
     *  Resets the key states.
     */
    public static void resetKeyState() {
        keyCount = 0;
        // Queued entries survive in modes other than 0, so a held key stays queued across the
        // reset.
        if (keyMode == 0) {
            scrollOffset = 0;
        }
    }

    public static final void allocFontArrays() {
        // One slot per glyph, sized by countdown; the font image is dropped until loadFontImage
        // sets it again.
        charWidths = new byte[countdown];
        glyphHeights = new byte[countdown];
        fontTable = new byte[countdown];
        dataBufferB = new byte[countdown];
        glyphBaselines = new byte[countdown];
        fontImage = null;
    }

    /**
     *
     * @param fontImagePath the resource path of the font image.
     */
    public static final void loadFontImage(String fontImagePath) {
        try {
            // A read failure is swallowed and fontImage stays null.
            fontImage = Image.createImage(fontImagePath);
        } catch (IOException ex) {
        }
    }

    public static final void loadFontMetrics(String strFontImgPath,
            DataInputStream din) {
        try {
            // The stored count plus 2 gives the slot count, and resetFont resizes every font array
            // to it.
            countdown = din.readShort() + 2;
            resetFont();
            // Reads count entries, since i starts at 2. Each entry is a char followed by width,
            // height, atlas x, atlas y and baseline bytes, stored in the slot charIndex assigns.
            // New chars therefore take slots in file order after the 11 prefilled ones.
            for (int i = 2; i < countdown; ++i) {
                char citem;
                int n2 = charIndex(citem = din.readChar());
                charWidths[n2] = din.readByte();
                glyphHeights[n2] = din.readByte();
                fontTable[n2] = din.readByte();
                dataBufferB[n2] = din.readByte();
                glyphBaselines[n2] = din.readByte();
            }
        } catch (IOException iOException) {
        }
        // The image is loaded even when reading the metrics failed.
        loadFontImage(strFontImgPath);
    }

    /**
     *  Writes a character to the graphic object.
     * @param g:
     *            Screen graph object to print out.
     * @param charIndex:
     *            index of the character in the font arrays
     * @param xVal:
     *            X position of the character.
     * @param yVal:
     *            Y position of the character's baseline.
     */
    public static final void drawGlyph(Graphics g, int charIndex, int xVal,
            int yVal) {
        int curChar = charIndex;
        int curX = xVal;
        // yVal is the baseline, so the glyph's top is the baseline minus its baseline offset.
        int curY = yVal - glyphBaselines[curChar];
        int charRegionW = charWidths[curChar];
        int charH = glyphHeights[curChar];
        // Atlas offsets are read unsigned, from 0 to 255.
        int charXOfs = fontTable[curChar] & 0xFF;
        int charyOfs = dataBufferB[curChar] & 0xFF;
        // Zero-height glyphs draw nothing, but their width is still used by callers.
        if (charH == 0) {
            return;
        }
        // The whole atlas is drawn shifted so that the glyph's cell lands at (curX, curY), and the
        // clip hides the rest; anchor 20 is TOP | LEFT. The clip is left set when this returns.
        g.setClip(curX, curY, charRegionW, charH);
        g.drawImage(fontImage, curX - charXOfs, curY - charyOfs, 20);
    }

    /**
     *  Drops the font image and reallocates the glyph metric arrays.
     */
    public static final void resetFontArrays() {
        fontImage = null;
        charWidths = new byte[countdown];
        glyphHeights = new byte[countdown];
        fontTable = new byte[countdown];
        dataBufferB = new byte[countdown];
        glyphBaselines = new byte[countdown];
    }

    /**
     * Returns the measured width of the text with the given index.
     * @param index index of the text
     * @return the width of the text
     */
    public static final int glyphWidth(int index) {
        // The cache is refreshed first, so the width always matches the index's current text.
        ensureGlyph(index);
        return glyphCrcs[index];
    }

    /**
     *  Draws the text with the given index.
     * @param g to specify the graphic we draw to
     * @param index of the text
     * @param x and y are the coordinates of the cursor
     * @return the width of the text
     */
    public static final int drawChar(Graphics g, int index, int x, int y) {
        // glyphData and glyphWidth both call ensureGlyph; the second call finds the cache already
        // current.
        drawEncodedTextAt(g, glyphData(index), x, y);
        return glyphWidth(index);
    }

    /**
     *  Returns the text with the given index.
     * @param index
     * @return
     */
    public static final String glyphName(int index) {
        return labelFor(index);
    }

    /**
     *  Returns the encoded text with the given index.
     * @param index
     * @return the encoded text
     */
    public static byte[] glyphData(int index) {
        ensureGlyph(index);
        return cachedTiles[index];
    }

    /**
     * Re-encodes and re-measures the text with the given index if it has
     * changed since it was cached.
     * @param index
     * @return true if the cached text was still current
     */
    public static final boolean ensureGlyph(int index) {
        String curGlyph;
        boolean rtr;
        // The cache is keyed by string equality with the last text seen for this index. labels
        // starts out null, so the first call for each index always encodes. The index must be 0 to
        // 25.
        if (!(rtr = (curGlyph = labelFor(index)).equals(labels[index]))) {
            byte[] data = encodeText(curGlyph);
            labels[index] = curGlyph;
            glyphCrcs[index] = measureText(data);
            cachedTiles[index] = data;
        }
        return rtr;
    }

    /**
     *  Replaces every placeholder (0xFF followed by a text index) in the
     * encoded string with the encoded text of that index.
     * @param data
     * @return 
     */
    public static byte[] expandPlaceholders(byte[] data) {
        byte[] result = null;
        int newLength = data.length;
        int i = 0;
        while (i < data.length) {
            if ((data[i] & 0xFF) != 0xFF) {
                ++i;
                continue;
            }
            // The first pass sizes the result: each two-byte placeholder is replaced by the length
            // of that text's string. For example, a 5-byte input with one placeholder for a 4-char
            // text gives 7 bytes.
            newLength -= 2;
            newLength += labelFor(data[++i]).length();
            ++i;
        }
        result = new byte[newLength];
        int installedChars = 0;
        int j = 0;
        while (j < data.length) {
            if ((data[j] & 0xFF) != 0xFF) {
                result[installedChars++] = data[j++];
                continue;
            }
            // The second pass copies the encoded bytes from glyphData; this fills the size exactly
            // only while encoding gives one byte per char.
            byte[] toInstall = glyphData(data[++j]);
            int k = 0;
            while (k < toInstall.length) {
                result[installedChars++] = toInstall[k];
                ++k;
            }
            ++j;
        }
        return result;
    }

    /**
     * Tells whether the encoded string contains a placeholder byte (0xFF).
     * @param data
     * @return 
     */
    public static final boolean hasPlaceholder(byte[] data) {
        int i = 0;
        while (i < data.length) {
            if ((data[i] & 0xFF) == 255) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     *  Load a font image pack, performed after parsing the parameters set.
     * @param strFontPackPath Font image pack path.
     * @param strFontImgPath Font image path.
     */
    public static final void loadFont(String strFontPackPath,
            String strFontImgPath) {
        try {
            DataInputStream din = new DataInputStream(Class.
                    forName("M").getResourceAsStream(strFontPackPath));
            // The header is three signed bytes, stored as rowHeight, stepCount and difficulty,
            // followed by the metrics that loadFontMetrics reads.
            int h = din.readByte();
            int s = din.readByte();
            difficulty = din.readByte();
            stepCount = s;
            rowHeight = h;
            loadFontMetrics(strFontImgPath, din);
            // Space and no-break space get the third header byte as their width, overriding the
            // metrics; charIndex adds them if the font file lacked them.
            int n = charIndex(' ');
            charWidths[n] = difficulty;
            n = charIndex('\u00a0');
            charWidths[n] = difficulty;
            din.close();
            System.gc();
        } catch (Exception exception) {
        }
    }

    public static final void buildCharTable() {
        charBuffer = new char[countdown];
        // With fewer than 10 slots, no characters are prefilled and moveCount is left as it was.
        if (countdown < 10) {
            return;
        }
        int n = 0;
        while (n < 10) {
            charBuffer[n] = (char) (48 + n);
            ++n;
        }
        // Slots 0 to 9 hold '0' to '9' and slot 10 holds '-', so these have the same indices in
        // every font.
        charBuffer[10] = 45;
        moveCount = 11;
    }

    public static final int charIndex(char ch) {
        int i = 0;
        while (i < moveCount) {
            if (charBuffer[i] == ch) {
                return i;
            }
            ++i;
        }
        // An unknown char is appended and gets the next slot, so charBuffer must have room: at
        // most countdown distinct characters.
        charBuffer[moveCount] = ch;
        ++moveCount;
        return moveCount - 1;
    }

    public static void resetFont() {
        // Does nothing before a slot count is known. Both allocFontArrays and resetFontArrays
        // allocate the metric arrays, so the arrays kept are those from the second call.
        // selectedIndex is cleared.
        if (countdown == 0) {
            return;
        }
        allocFontArrays();
        buildCharTable();
        selectedIndex = -1;
        resetFontArrays();
    }

    /**
     *  Loads the character set and image atlas for the font. These files define 
     * how text glyphs are displayed within game.
     * fontImage is used by the drawGlyph method to draw text to the Graphics 
     * object
     * @param index
     */
    public static void loadFontIndex(int index) {
        // For example, index 2 loads metrics from /fn2 and the atlas from /fn2.png.
        loadFont(new StringBuffer().append("/fn").append(index).append("").toString(),
                new StringBuffer().append("/fn").append(index).append(".png").
                toString());
    }

    /**
     *  Loads the font with the given index unless it is already selected.
     * @param index
     */
    public static void setFontIndex(int index) {
        // selectedIndex is also cleared to -1 by resetFont, which loadFont runs through
        // loadFontMetrics.
        if (index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        loadFontIndex(index);
    }
}
