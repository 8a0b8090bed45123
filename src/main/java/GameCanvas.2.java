/*
 * Assembles indexed PNG images in memory from palette, style and sprite resources, queues mapped
 * key presses with due times, and draws text with a bitmap font. initBuffers must run first: it
 * loads the palette and style tables and allocates buffer, dataBuffer and crcTable, which
 * buildPngImage and loadImagesFromResource then use. Key input goes from keyPressed into
 * colorTable and keyTimes; collectDueKeys copies due entries into eventCodes; resetPending and
 * clearPendingKeys empty them. Text is encoded into glyph-index bytes against charBuffer, which
 * loadFont fills, and is then measured and drawn by drawBytes. In that encoding 0xFE advances x by
 * lineBreakWidth, and 0xFF followed by an index splices in another string.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Key callbacks are the instance methods here; the image, input and text helpers are static and
 * work on shared static fields.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    // ---------------------------------------------------------
    // Sound playback
    // ---------------------------------------------------------
    public static Player player = null;
    public static InputStream dataStream = null;
    public static int playerFlags = 0;
    public static int mode2 = 0;

    public static GameCanvas instance;

    /**
     * Current time used by collectDueKeys: a queued entry fires once its keyTimes value is less
     * than or equal to this.
     */
    public static long clockTime;
    public static long lastFrameTime = 0L;


    /**
     * keyPressed tests only the low two bits; when both are set, a key press calls resumeGame and
     * nothing else.
     */
    public static int level = 1;

    public static boolean blinking = false;
    public static byte[][] imageBlocks;       // palette blocks from /Pal.bin
    public static byte[][][] levelData;       // /Sty.bin: [i][0] = palette index and colours to replace, [i][j>0] = replacement colours
    public static byte[] buffer;              // PNG build buffer
    public static byte[] dataBuffer;          // raw sprite data read from the sprite files
    public static int cols;                   // write cursor into {@link #buffer}
    public static int count;                  // start of the current chunk's CRC range
    /**
     * Must be filled before computeCrc runs, which indexes it with values 0 to 255.
     */
    public static int[] crcTable;             // per-byte CRC32 table
    /**
     * PNG signature followed by the IHDR length, type and 13 data bytes with bit depth 8 and
     * colour type 3 (indexed); buildPngImage patches the width and height low bytes at offsets 19
     * and 23.
     */
    public static byte[] pngHeader  = new byte[] { 
        (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x03, 0x00, 0x00, 0x00
     };

    /**
     * A zero-length IEND chunk with its fixed CRC, copied unchanged after IDAT.
     */
    public static byte[] pngTrailer = new byte[] {
        0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte)0xAE, 0x42, 0x60, (byte)0x82
     };

    /**
     * Each entry is a bit mask over positions in keyCodeMap; while this is null, key presses only
     * update the digit tracking.
     */
    public static int[] keyMap = null;
    /**
     * The last typed digits as a decimal number, kept below gridSize, so at most eight digits are
     * held.
     */
    public static int cursorDepth; 
    public static int gridSize; 
    /**
     * Due time of each queued entry, parallel to colorTable; 0 means due at the next collect.
     */
    public static long[] keyTimes; 
    /**
     * Queued keyMap masks; only the first eventIndex slots are live.
     */
    public static int[] colorTable; 
    public static int eventIndex = 0; 
    /**
     * In mode 0 the queue is emptied after every collect and key releases are ignored; in mode 1
     * every fired entry is re-armed.
     */
    public static byte mode; 

    /**
     * A code's position is its bit in a keyMap mask. indexOfKey returns the first match, so for a
     * code listed twice (such as 53) only the lower position is ever used.
     */
    public static short[] keyCodeMap = new short[] {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6, 53,
        -5, 0, 0, -7, 0, 35, 42, -3, -4, -1,
        -2, 52, 54, 50, 56, 0, 0, 0, 0
     };
    /**
     * Masks collected by collectDueKeys; eventCount of them are valid, at most six.
     */
    public static int[] eventCodes; 
    public static int eventCount = 0; 


    /**
     * Bit 1 or bit 2 is set when cursorDepth reaches one of the two values checked in keyPressed.
     */
    public static int flags3;

    /**
     * The glyph arrays are indexed by the index from charIndex: width, height, baseline shift, x
     * and y of the cell in fontImage.
     */
    public static byte[] charWidths; 
    public static byte[] glyphHeights; 
    public static byte[] glyphBaselines; 
    public static byte[] dictBytes; 
    public static byte[] glyphOffsetY; 
    public static Image fontImage; 

    /**
     * Second byte of the font header; drawBytes adds it to y, and alignment flag 0x40 subtracts
     * it.
     */
    public static int cursor; 

    /**
     * Per-string cache with 26 slots: encoded bytes, width and the text they were built from; a
     * slot is valid while labels[i] equals getText(i).
     */
    public static byte[][] encodedStrings1 = new byte[26][]; 

    public static int[] letterCounts = new int[26]; 
    public static String[] labels = new String[26]; 

    /**
     * Maps a glyph index back to its character; only the first charCount entries are used.
     */
    public static char[] charBuffer; 

    /**
     * Font page number recorded by setFontPage; resetFont sets it back to -1.
     */
    public static int selectedIndex = -1; 
    public static int charCount; 


	/**
	 * Glyph table size: the glyph count read from the font data plus 2.
	 */
	public static int cursor2;
	/**
	 * Advance width used for 0xFE bytes and given to space and non-breaking space by loadFont.
	 */
	public static byte lineBreakWidth; 
	public static int lineHeight; 


    public static int phase = 0; 
  public static byte currentPack;

public static int current; 


 public static int cursorIndex; 
    /**
     * Sets gridSize to 10^8, clears the digit state and allocates the six-slot key queue.
     */
    private static void initKeyboard() {
        gridSize = 1;
        flags3 = 0;
        cursorDepth = 0;
        for (int i = 0; i < 8; i++) {
            gridSize *= 10;
        }
        // Pending key queue, its timestamps and the collected events: six slots each
        keyTimes        = new long[6];
        colorTable        = new int[6];
        eventCodes = new int[6];
    }
    

    /**
     * Loads once; later calls return at once. /Pal.bin holds a count byte, then for each block a
     * big-endian short length and that many bytes. Each block is PLTE data followed by its 4-byte
     * CRC, which is why buildPngImage subtracts 4. Any exception is swallowed, which may leave
     * imageBlocks partly filled.
     */
    public static final void loadPalettes() {
        if (imageBlocks != null) {
            return;
        }

        try {
            // The resource is looked up through the class named M.
            InputStream is = Class.forName("M").getResourceAsStream("/Pal.bin");

            DataInputStream dis = new DataInputStream(is);

            // Read number of palette slots (byte) and allocate container
            int count = dis.read();
            // read() gives 0 to 255, or -1 at end of stream, which throws here and is caught
            // below.
            imageBlocks = new byte[count][];

            // Each slot: short length followed by exactly `length` bytes, loop until fully read
            for (int i = 0; i < count; i++) {
                int length = dis.readShort();
                imageBlocks[i] = new byte[length];
                int bytesRead = 0, offset = 0;
                // Keeps reading until one read returns all the bytes still missing.
                while ((bytesRead = dis.read(imageBlocks[i], offset, length - offset)) < (length - offset)) {
                    offset += bytesRead;
                }
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads /Sty.bin once into levelData; any exception is swallowed, as in loadPalettes.
     */
    public static final void loadStyles() {
        if (levelData != null) {
            return;
        }

        try {
            InputStream is = Class.forName("M").getResourceAsStream("/Sty.bin");
            DataInputStream dis = new DataInputStream(is);

            // Read number of outer slots and allocate container
            levelData = new byte[dis.read()][][];

            // Each outer slot: byte sub-count, byte slot length, then sub-slots
            // Sub-slot 0: slot length + 1 bytes (palette index, then the colours to replace)
            // Sub-slots 1+: replacement colours, slot length bytes each
            for (int i = 0; i < levelData.length; i++) {
                int subCount = dis.read();
                levelData[i] = new byte[subCount][];
                int slotLength = dis.read();

                for (int j = 0; j < subCount; j++) {
                    // Example: with slotLength 6, sub-slot 0 has 7 bytes (palette index plus two
                    // RGB triples to replace) and each replacement sub-slot has 6 bytes.
                    int length = (j == 0) ? slotLength + 1 : slotLength;
                    levelData[i][j] = new byte[length];
                    int bytesRead = 0, offset = 0;
                    while ((bytesRead = dis.read(levelData[i][j], offset, length - offset)) < (length - offset)) {
                        offset += bytesRead;
                    }
                }
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Applies a color style to a palette block and returns a new byte array.
     * Returns a copy of the palette block with the colours of every matching
     * style from levelData replaced, based on the provided indices.
     */
    public static byte[] applyStyle(byte paletteIndex, short[] styleParams) {
        // Copy palette block without its trailing 4 bytes
        byte[] result = new byte[imageBlocks[paletteIndex].length - 4];
        System.arraycopy(imageBlocks[paletteIndex], 0, result, 0, result.length);

        for (int i = 0; i < styleParams.length; i++) {
            if (styleParams[i] != -1) {
                int styleIndex = (styleParams[i] >>> 8) & 0xFF;
                int styleVariant = styleParams[i] & 0xFF;

                byte[] styleData = levelData[styleIndex][0];
                // A style applies only to the palette it names in its first byte.
                if (styleData[0] == paletteIndex) {
                    byte[] colorRange = levelData[styleIndex][styleVariant + 1];

                    // Replace every palette entry equal to a listed colour
                    for (int k = 1; k < styleData.length - 1; k += 3) {
                        for (int pixel = 0; pixel < result.length; pixel += 3) {
                            if (result[pixel] == styleData[k] && result[pixel + 1] == styleData[k + 1] && result[pixel + 2] == styleData[k + 2]) {
                                System.arraycopy(colorRange, k - 1, result, pixel, 3);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes a 32-bit value to the PNG buffer in big-endian order
     */
    public static final void writeInt2(long value) {
        buffer[cols++] = (byte) ((value >>> 24) & 0xFF);
        buffer[cols++] = (byte) ((value >>> 16) & 0xFF);
        buffer[cols++] = (byte) ((value >>> 8) & 0xFF);
        buffer[cols++] = (byte) (value & 0xFF);
    }

    /**
     * Computes CRC32 for a byte array region for PNG chunk checksums
     */
    public static long computeCrc(byte[] data, int offset, int length) {
        int size = length;
        int index = offset;
        int crc = -1;
        // For each byte of data
        do {
            if (--size < 0) {
                return ~crc & 4294967295L;
            }

            crc = crcTable[(crc ^ data[index++]) & 255] ^ (crc >>> 8);
        } while (true);
    }

    /**
     * Builds an indexed PNG from the sprite data in dataBuffer, using the given
     * palette, optionally restyled, and creates an Image from it.
     *
     * @param width       palette index, or -1 for the sprite's own palette
     * @param styleParams style index array or null
     * @return the generated Image
     */
    public static final Image buildPngImage(byte width, short[] styleParams) {
        // Extract sprite dimensions from dataBuffer header
        int imageWidth = dataBuffer[0] & 0xFF;
        int imageHeight = dataBuffer[1] & 0xFF;
        
        if (width == -1) {
            width = dataBuffer[2];
        }

        // A sprite with no palette of its own uses palette 0.
        if (width == -1) {
            width = 0;
        }

        // The last 4 bytes of every block are its stored CRC.
        int paletteLength = imageBlocks[width].length - 4;

        // 1) Copy PNG header
        System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length);

        // Patch in actual width/height
        buffer[19] = (byte) imageWidth;
        buffer[23] = (byte) imageHeight;

        // cols is 29, the header's length; the IHDR CRC covers bytes 12 to 28, the chunk type and
        // its 13 data bytes.
        cols = 12 + 17;
        // IHDR CRC
        writeInt2(computeCrc(buffer, 12, 17));

        // 2) Write PLTE chunk from style or in-place palette
        writeInt2(paletteLength);
        // count marks the chunk-type start, because a PNG chunk CRC covers type and data but not
        // the length.
        count = cols;
        writeInt2(1347179589L);    // "PLTE"

        // An unstyled palette keeps its stored CRC, so no CRC is computed for it.
        if (styleParams == null) {
            // palette together with its stored CRC
            System.arraycopy(imageBlocks[width], 0, buffer, cols, paletteLength + 4);
            cols += paletteLength + 4;
        } else {
            byte[] stylePalette = applyStyle(width, styleParams);
            System.arraycopy(stylePalette, 0, buffer, cols, paletteLength);
            cols += paletteLength;
            // PLTE CRC
            writeInt2(computeCrc(buffer, count, cols - count));
        }

        // 3) tRNS chunk: palette entry 0 fully transparent
        writeInt2(1L);
        count = cols;
        writeInt2(1951551059L);    // "tRNS"
        // Alpha 0 for entry 0; entries beyond the tRNS data stay opaque under PNG rules.
        buffer[cols++] = 0;

        // tRNS CRC
        writeInt2(computeCrc(buffer, count, cols - count));

        // 4) IDAT chunk: zlib stream with one stored block
        int scanlineBytes = (imageWidth + 1) * imageHeight;
        // 11 counts the 2 zlib header bytes, the 5 block-header bytes and 4 of the 8 trailing
        // sprite bytes. The other 4 follow the chunk as its CRC, so the sprite data must carry
        // both values precomputed.
        writeInt2(11 + scanlineBytes);
        count = cols;
        writeInt2(1229209940L);    // "IDAT"
        // zlib header and deflate block header
        buffer[cols++] = 120;      // zlib CMF
        buffer[cols++] = -38;      // zlib FLG
        buffer[cols++] = 1;        // final stored block
        buffer[cols++] = (byte) (scanlineBytes & 0xFF);
        buffer[cols++] = (byte) ((scanlineBytes >>> 8) & 0xFF);
        // NLEN low byte
        buffer[cols] = (byte) ~buffer[cols - 2];
        cols++;
        // NLEN high byte
        buffer[cols] = (byte) ~buffer[cols - 2];
        cols++;

        // write scanlines, each with filter type 0
        int srcPos = 4;
        for (int y = 0; y < imageHeight; y++) {
            buffer[cols++] = 0;
            System.arraycopy(dataBuffer, srcPos, buffer, cols, imageWidth);
            cols += imageWidth;
            srcPos += imageWidth;
        }
        // the 8 bytes stored after the rows end the IDAT chunk
        System.arraycopy(dataBuffer, srcPos, buffer, cols, 8);
        cols += 8;

        // 5) Write IEND trailer and build image
        System.arraycopy(pngTrailer, 0, buffer, cols, pngTrailer.length);
        cols += pngTrailer.length;

        // Decoding failures throw here; loadImagesFromResource catches them.
        Image result = Image.createImage(buffer, 0, cols);
        return result;
    }

    /**
     * Compares two short arrays for equality, handling null arrays.
     * Returns true only when both arrays have the same length and elements.
     */
    public static final boolean equalArrays(short[] a, short[] b) {
        // Two nulls count as equal, so unstyled images can be reused.
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        }

        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a copy of a short array. Returns null if input is null.
     */
    public static short[] copyShorts(short[] src) {
        if (src == null) {
            return null;
        }

        short[] dst = new short[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * The sprite buffer gets 4000 bytes and the PNG buffer 4861.
     */
    public static void initDefaults() {
        initBuffers(4000);
    }

    /**
     * Initializes all data buffers: palette, styles, PNG buffer, sprite buffer, and CRC table.
     */
    public static void initBuffers(int size) {
        // Load compressed resources
        loadPalettes();
        loadStyles();
        // Allocate PNG build buffer if needed
        if (buffer == null) {
            // The 861 extra bytes hold the PNG chunks written around the sprite rows.
            buffer = new byte[size + 861];
        }
        // Allocate sprite data buffer if needed
        if (dataBuffer == null) {
            dataBuffer = new byte[size];
        }

        initCrcTable();
    }

    /**
     * Releases all data buffers to free memory.
     */
    public static void releaseBuffers2() {
        imageBlocks = (byte[][]) null;
        levelData = (byte[][][]) null;
        buffer = null;
        dataBuffer = null;
        crcTable = null;
    }

    public static Image[] loadImages(byte spriteHeader, Image[] targetImages, short[] outKeys,
				       short[][] imageCaches, byte bytesDataType, short[] dataOffsets) {
        return loadImagesFromResource(spriteHeader, targetImages, outKeys, imageCaches, bytesDataType, dataOffsets);
    }

    /**
     * Loads images from a resource file, applies palette styling, and generates
     * PNG images. Reuses the last built image for consecutive entries with the
     * same sprite and style.
     * @param spriteHeader resource identifier (converted to file path)
     * @param targetImages output array to populate with loaded images
     * @param outKeys indices of the images to load
     * @param imageCaches per image: sprite index and optional style pair
     * @param bytesDataType palette index passed to buildPngImage
     * @param dataOffsets optional style parameters
     * @return the populated images array
     */
    public static Image[] loadImagesFromResource(byte spriteHeader, Image[] targetImages, short[] outKeys,
						  short[][] imageCaches, byte bytesDataType, short[] dataOffsets) {
        // Load indexed images from compressed file

        try {
            // Image loading variables
            // int lastKey: sprite index of the block currently held in dataBuffer
            int lastKey = -1;
            // Image currentImage: Currently built image for reuse in consecutive entries with same key and palette
            Image currentImage = null;
            // short[] lastStyle: styling parameters of the last built image
            short[] lastStyle = null;
            // Indices 1 to 9 get a leading zero: 3 gives "/03", while 12 gives "/12" and 0 gives
            // "/0".
            String path = spriteHeader > 0 && spriteHeader < 10 ? new StringBuffer().append("/0").append(spriteHeader).append("").toString() : new StringBuffer().append("/").append(spriteHeader).append("").toString();

            DataInputStream sprite = new DataInputStream(Class.forName("M").getResourceAsStream(path));
            sprite.skip(1L);
            // The int counts itself and the byte skipped before it. Example: a value of 105 skips
            // 100 more bytes, which leaves the stream 105 bytes from the start, at the first
            // sprite record.
            sprite.skip(sprite.readInt() - 5);

            // Index of the next record in the stream. The stream only moves forward, so sprite
            // indices must not decrease along outKeys.
            int headerLength = 0;

            for (int i = 0; i < outKeys.length; i++) {
                short imageIndex = outKeys[i];
                // Only empty slots are filled; images already present are kept.
                if (imageIndex != -1 && targetImages[imageIndex] == null) {
                    short spriteIndex = imageCaches[imageIndex][0];
                    // short[] newKey: Current palette styling parameters
                    short[] newKey = dataOffsets;
                    // With no shared style, columns 2 and 3 are packed as applyStyle expects.
                    // Example: 3 and 2 give 0x0302 = 770.
                    if (dataOffsets == null && imageCaches[imageIndex][2] != -1 && imageCaches[imageIndex][3] != -1) {
                        newKey = new short[1];
                        newKey[0] = (short) ((imageCaches[imageIndex][2] << 8) + imageCaches[imageIndex][3]);
                    }

                    // Same sprite and same style as the last image: the Image object is shared.
                    if (spriteIndex == lastKey && equalArrays(newKey, lastStyle)) {
                        targetImages[imageIndex] = currentImage;
                    } else {
                        // Same sprite with another style: rebuild from the data already loaded
                        if (spriteIndex != lastKey || equalArrays(newKey, lastStyle)) {
                            if (spriteIndex == lastKey) {
                                continue;
                            }

                            lastKey = spriteIndex;

                            // Records before the wanted one are skipped by their short length
                            // prefix.
                            while (headerLength != spriteIndex) {
                                headerLength++;
                                short spriteSize = sprite.readShort();
                                sprite.skip(spriteSize);
                            }

                            // The whole record must fit in dataBuffer.
                            short readSize = sprite.readShort();
                            int bytesRead = 0;
                            int offset = 0;
                            do {
                                bytesRead = sprite.read(dataBuffer, offset, readSize - offset);
                                if (bytesRead >= (readSize - offset)) {
                                    break;
                                }
                                offset += bytesRead;
                            } while (true);

                            // The record has been consumed, so the stream now stands at the next
                            // index.
                            headerLength++;
                        }

                        // A bytesDataType of -1 makes each sprite use its own palette byte.
                        targetImages[imageIndex] = buildPngImage(bytesDataType, newKey);
                        currentImage = targetImages[imageIndex];
                        lastStyle = copyShorts(newKey);
                    }
                }
            }

            sprite.close();
        } catch (Exception e) {
          
        }

        return targetImages;
    }

    /**
     * Finds the index of a key code in the key map.
     * Returns 31 if not found.
     */
    public static final int indexOfKey(int keyCode) {
        for (int i = 0; i < keyCodeMap.length; i++) {
            if (keyCodeMap[i] == keyCode) {
                return i;
            }
        }

        return 31;
    }

    /**
     * Removes a key event from the pending key queue.
     */
    private static final void removeKey(int keyCode) {
        if (keyMap == null) {
            return;
        }

        int keyFlag = 1 << indexOfKey(keyCode);

        for (int i = 0; i < eventIndex; i++) {
            // Check if this key matches
            int jbeg = colorTable[i];
            if ((jbeg & keyFlag) > 0) {
                if (i < 5) {
                    System.arraycopy(colorTable, i + 1, colorTable, i, eventIndex - i);
                    System.arraycopy(keyTimes, i + 1, keyTimes, i, eventIndex - i);
                }
                eventIndex--;
                i--;
            }
        }
    }

    /**
     * Handles key press events. Tracks typed digit sequences and queues the
     * mapped key codes with timing information.
     */
    public final void keyPressed(int keyCode) {
        // Both low state bits set: the key press only calls resumeGame()
        if ((level & 3) == 3) {
            resumeGame();
            return;
        }

        // Example: with cursorDepth 12345678, pressing 9 gives 123456789 % 10^8 = 23456789, so the
        // oldest digit drops out.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            cursorDepth *= 10;
            cursorDepth += keyCode - 48;
            cursorDepth %= gridSize;
            // Reaching either value sets its flag bit and clears the digits.
            if (cursorDepth == 84836316) {
                flags3 |= 1;
                cursorDepth = 0;
            } else if (cursorDepth == 99999995) {
                flags3 |= 2;
                cursorDepth = 0;
            } 
        }

        if (keyMap == null) {
            return;
        }

        // Every keyMap entry whose mask includes this key's bit is queued with time 0, so it fires
        // at the next collect.
        if (eventIndex < 6) {
            int keyFlag = 1 << indexOfKey(keyCode);
            for (int i = 0; i < keyMap.length; i++) {
                if ((keyMap[i] & keyFlag) > 0) {
                    colorTable[eventIndex] = keyMap[i];
                    keyTimes[eventIndex] = 0;
                    eventIndex++;
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {

    }

    /**
     * In mode 0 releases are ignored, because collectDueKeys empties the queue anyway.
     */
    public final void keyReleased(int keyCode) {
        if (mode == 0) {
            return;
        }
        removeKey(keyCode);
    }

    /**
     * Copies the masks of due entries into eventCodes, at most six per collect, until
     * clearPendingKeys or resetPending resets eventCount.
     */
    private static final void collectDueKeys() {
        if (keyMap == null) {
            return;
        }
        for (int i = 0; i < eventIndex && eventCount < 6; i++) {
            if (keyTimes[i] <= clockTime) {
                eventCodes[eventCount++] = colorTable[i];

                if (mode != 1 && keyTimes[ i ] != 0) {
                    continue;
                }
                // This sets the due time to clockTime + 1000. Example: clockTime 5000 with time 0
                // gives 6000. Re-arming happens in mode 1, or outside mode 1 only for an entry
                // firing for the first time.
                keyTimes[i] += clockTime - keyTimes[i] + (long) 1000;
            
            }
        }
        // In mode 0 each press fires once and is then dropped.
        if (mode == 0) {
            eventIndex = 0;
        }

    }

    private static final void clearPendingKeys() {
        eventCount = 0;
    }

    /**
     * A new mask set invalidates both the queue and the collected events.
     */
    public static void setKeyMap(int[] buttonCodes) {
        keyMap = buttonCodes;
        resetPending();
        eventIndex = 0;
    }

    /**
     * Clears pending key events, preparing for next keyboard check.
     */
    public static void resetPending() {
        eventCount = 0;
        if (mode == 0) {
            eventIndex = 0;
        }
    }
    
    
    /**
     * All five arrays are sized by cursor2, so cursor2 must be set first.
     */
    public static final void allocGlyphTables() {
        // Allocate glyph arrays and set image reference to null
        charWidths = new byte[cursor2];
        glyphHeights = new byte[cursor2];
        dictBytes = new byte[cursor2];
        glyphOffsetY = new byte[cursor2];
        glyphBaselines = new byte[cursor2];
        fontImage = null;
    }

    /**
     * On failure fontImage stays null, as resetFont left it.
     */
    public static final void loadFontImage(String imagePath) {
        // Load font image
        try {
            fontImage = Image.createImage(imagePath);
        } catch (IOException ioe) {
           
        }
    }

    /**
     * Each entry is a char followed by five bytes: width, height, x and y of the cell in the font
     * image, and baseline shift. Each character's index comes from charIndex, so new characters
     * follow the preset entries in the order they are read.
     */
    public static final void loadGlyphTable(String imagePath, DataInputStream data) {
        // Read each glyph entry (6 fields)
        try {
            cursor2 = data.readShort() + 2;

            // Must come after cursor2 is set, so the arrays and charset are sized for this font.
            resetFont();

            int x = 2;
            while (x < cursor2) {
                char glyphChar = data.readChar();
                int index = charIndex(glyphChar);
                charWidths[index] = data.readByte();
                glyphHeights[index] = data.readByte();
                dictBytes[index] = data.readByte();
                glyphOffsetY[index] = data.readByte();
                glyphBaselines[index] = data.readByte();
                x++;
            }

        } catch (IOException ioe) {
           
        }

        // Load the font image
        loadFontImage(imagePath);
    }

    /**
     * Clips to the glyph cell and draws the whole font image shifted so the cell lands at (x, y -
     * baseline). Example: cell x 20 drawn at x 50 places the image at 30. The clip is left
     * changed.
     */
    public static final void drawGlyph(Graphics g, int index, int x, int y) {
        // Calculate position and dimensions
        int glyphX = x;
        int glyphY = y - glyphBaselines[index];
        byte glyphW = charWidths[index];
        byte glyphH = glyphHeights[index];
        int clipX = dictBytes[index] & 0x00FF;
        int clipY = glyphOffsetY[index] & 0x00FF;

        // Skip glyph if height is zero
        if (glyphH == 0) {
            return;
        }

        // Restrict drawing to glyph bounds and draw from font image
        g.setClip(glyphX, glyphY, glyphW, glyphH);
        g.drawImage(fontImage, glyphX - clipX, glyphY - clipY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void reallocGlyphTables() {
        // Discard old image and allocate arrays sized to glyph count
        fontImage = null;
        charWidths = new byte[cursor2];
        glyphHeights = new byte[cursor2];
        dictBytes = new byte[cursor2];
        glyphOffsetY = new byte[cursor2];
        glyphBaselines = new byte[cursor2];
    }

    /**
     * Width from the cache, rebuilt if the text has changed.
     */
    public static final int getStringWidth(int strIndex) {
        // Ensure string data is cached and return its width
        ensureStringCached(strIndex);
        return letterCounts[strIndex];
    }

    /**
     * Returns the width so the caller can advance x past the spliced string.
     */
    public static final int drawEncodedString(Graphics g, int strIndex, int x, int y) {
        // Draw the encoded string bytes and return their width
        drawStringAt(g, getEncodedString(strIndex), x, y);
        return getStringWidth(strIndex);
    }

    public static final String getStringText(int strIndex) {
        // Retrieve string by index
        return getText(strIndex);
    }

    public static byte[] getEncodedString(int strIndex) {
        ensureStringCached(strIndex);
        return encodedStrings1[strIndex];
    }

    /**
     * Re-encodes and re-measures when the text differs from the cached label; returns true when
     * the cache was already valid. If encodeString returns null, the cached bytes are null and the
     * width is 0.
     */
    public static final boolean ensureStringCached(int index) {
        String label = getText(index);
        boolean isCached = label.equals(labels[index]);

        if (!isCached) {
            byte[] data = encodeString(label);
            labels[index] = label;
            letterCounts[index] = measureEncoded(data);
            encodedStrings1[index] = data;
        }

        return isCached;
    }

    /**
     * Replaces each 0xFF marker and the string index after it with that
     * string's encoded bytes.
     */
    public static byte[] expandMarkers(byte[] encodedStrings) {
        byte[] result = null;
        byte[] str = null;

        // Count expanded length
        int len = encodedStrings.length;
        for (int i = 0; i < encodedStrings.length; i++) {
            if ((encodedStrings[i] & 0x00FF) == 0xFF) {
                len -= 2;
                i++;
                len += getText(encodedStrings[i]).length();
            }
        }

        // Build expanded array
        int pos = 0;
        result = new byte[len];
        for (int i = 0; i < encodedStrings.length; i++) {
            if ((encodedStrings[i] & 0x00FF) == 0xFF) {
                i++;
                str = getEncodedString(encodedStrings[i]);
                for (int j = 0; j < str.length; j++) {
                    result[pos] = str[j];
                    pos++;
                }
            } else {
                result[pos] = encodedStrings[i];
                pos++;
            }
        }

        return result;
    }

    /**
     * Checks if encoded string contains special marker bytes (0xFF).
     * Returns true if any byte is 0xFF, indicating special markup.
     */
    public static final boolean hasMarker(byte[] encodedStrings) {
        // Scan for special marker byte 0xFF (255)
        for (int i = 0; i < encodedStrings.length; i++) {
            if ((encodedStrings[i] & 0x00FF) == 0xFF) {
                return true;
            }
        }

        return false;
    }


    public static int measureEncoded(byte[] encodedStrings) {
        // Return 0 for null input, otherwise measure full string
        if (encodedStrings == null) {
            return 0;
        } else {
            // The range is inclusive, so the last index is length - 1.
            return measureRange(encodedStrings, 0, encodedStrings.length - 1);
        }
    }

    /**
     * Header: line height byte, the byte stored in cursor, then lineBreakWidth; the glyph table
     * follows. Any failure is swallowed.
     */
    public static final void loadFont(String resourcePath, String imagePath) {
        try {
            // Load metadata
            DataInputStream data = new DataInputStream(Class.forName("M").getResourceAsStream(resourcePath));

            byte byte_v = data.readByte();
            byte horizontalSpacing = data.readByte();
            lineBreakWidth = data.readByte();

            cursor = horizontalSpacing;
            lineHeight = byte_v;

            loadGlyphTable(imagePath, data);

            // Set default widths for space and non-breaking space
            int index = charIndex(' ');
            charWidths[index] = lineBreakWidth;
            index = charIndex((char) 0xA0);
            charWidths[index] = lineBreakWidth;

            data.close();

            System.gc();
        } catch (Exception e) {
           
        }
    }

    /**
     * Fixes indices 0 to 9 as the digits and 10 as '-'; with fewer than 10 slots it returns
     * without these presets and leaves charCount unchanged.
     */
    public static final void initCharset() {
        charBuffer = new char[cursor2];
        if (cursor2 < 10) {
            return;
        }
        for (int x = 0; x < 10; x++) {
            charBuffer[x] = (char) (0x30 + x);
        }
        charBuffer[10] = '-';
        charCount = 11;
    }

    /**
     * Linear search; an unknown character is appended. Example: the first new character after the
     * presets gets index 11.
     */
    public static final int charIndex(char c) {
        // Search for character in existing charset
        for (int i = 0; i < charCount; i++) {
            if (charBuffer[i] == c) {
                return i;
            }
        }

        // Add character if not found and return its new index
        charBuffer[charCount] = c;
        charCount++;
        return charCount - 1;
    }

    /**
     * Does nothing while cursor2 is 0.
     */
    public static void resetFont() {
        if (cursor2 == 0) {
            return;
        }
        allocGlyphTables();
        initCharset();
        selectedIndex = -1;
        reallocGlyphTables();
    }

    public static void loadFontPage(int page) {
        // Example: page 2 loads "/fn2" and "/fn2.png".
        loadFont(new StringBuffer().append("/fn").append(page).append("").toString(), new StringBuffer().append("/fn").append(page).append(".png").toString());
    }

    public static void setFontPage(int page) {
        // Skip if font page is already loaded
        if (page == selectedIndex) {
            return;
        }

        selectedIndex = page;
        loadFontPage(page);
    }

    public static void drawBytes(Graphics g, byte[] encodedStrings, int x, int y, int startIndex, int endIndex) {
        // Glyphs are placed with y shifted by cursor; a spliced string gets the unshifted y,
        // because its drawBytes call adds cursor itself.
        int glyphY = y + cursor;
        for (int i = startIndex; i <= endIndex; i++) {
            int index = encodedStrings[i] & 0x00FF;
            if (index != 0xFF) {
                if (index == 0xFE) {
                    x += lineBreakWidth;
                } else {
                    drawGlyph(g, index, x, glyphY);
                    // Each glyph advances by its width plus 1 pixel of spacing.
                    x += (index & 0x00FF) == 0xFE ? lineBreakWidth : charWidths[index & 0x00FF] + 1;
                }
            } else {
                i++;
                x += drawEncodedString(g, encodedStrings[i], x, y);
            }
        }
    }

    /**
     * The flags match the MIDP Graphics constants: BASELINE 0x40, BOTTOM 0x20 and VCENTER 0x02 for
     * vertical; HCENTER 0x01 and RIGHT 0x08 for horizontal. Example: width 40 centred at x 100
     * starts at 80.
     */
    public static void drawAligned(Graphics g, byte[] encodedStrings, int x, int y, int startIndex, int endIndex, int alignment) {
        // Apply vertical alignment offset
        if ((alignment & 0x40) != 0) {
            y -= cursor;
        } else if ((alignment & 0x20) != 0) {
            y -= lineHeight;
        } else if ((alignment & 0x02) != 0) {
            y -= lineHeight >> 1;
        }

        // Apply horizontal alignment offset
        if ((alignment & 0x01) != 0) {
            x -= measureRange(encodedStrings, startIndex, endIndex) >> 1;
        } else if ((alignment & 0x08) != 0) {
            x -= measureRange(encodedStrings, startIndex, endIndex);
        }

        // Draw the string range
        drawBytes(g, encodedStrings, x, y, startIndex, endIndex);
    }

    public static void drawStringAt(Graphics g, String str, int x, int y, int alignment) {
        // Encode string and delegate to drawEncoded
        drawEncoded(g, encodeString(str), x, y, alignment);
    }

    public static void drawEncoded(Graphics g, byte[] encodedStrings, int x, int y, int alignment) {
        // Delegate to drawAligned for full string range with alignment
        drawAligned(g, encodedStrings, x, y, 0, encodedStrings.length - 1, alignment);
    }

    public static void drawStringAt(Graphics g, byte[] encodedStrings, int x, int y) {
        drawBytes(g, encodedStrings, x, y, 0, encodedStrings.length - 1);
    }

    /**
     * Uses the same advance rule as drawBytes, so the measured width matches the drawn width.
     * Example: glyphs of width 5 and 3 measure 6 + 4 = 10.
     */
    public static int measureRange(byte[] encodedStrings, int startIndex, int endIndex) {
        if (encodedStrings == null) {
            return 0;
        }

        int width = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            width += ((encodedStrings[i] & 0x00FF) == 0xFF ? getStringWidth(encodedStrings[++i]) : (encodedStrings[i] & 0x00FF) == 0xFE ? lineBreakWidth : charWidths[encodedStrings[i] & 0x00FF] + 1);
        }

        return width;
    }

    public static byte[] encodeString(String strText) {
        char[] charArray = strText.toCharArray();
        byte[] encodedChars = new byte[charArray.length];

        for (int y = 0; y < encodedChars.length; y++) {
            // Special case: escaped character marks special byte sequence
            if (charArray[y] == '\uFFFF') {
                encodedChars[y] = (byte) 0xFF;
                y++;
                encodedChars[y] = (byte) charArray[y];
                continue;
            } else if (charArray[y] == '\n') {
                encodedChars[y] = (byte) 0xFE;
                continue;
            }

            int x;
            // Search for character in charset and store its index
            for (x = 0; x < charCount; x++) {
                if (charArray[y] == charBuffer[x]) {
                    encodedChars[y] = (byte) (x & 0x00FF);
                    break;
                }
            }

            // Return null if character not found in charset
            if (x != charCount) continue;
            return null;
        }

        return encodedChars;
    }

    /**
     * Reverses encodeString, except that marker pairs expand to the referenced string's current
     * text.
     */
    public static String decodeString(byte[] encodedStrings) {
        StringBuffer sb = new StringBuffer();
        if (encodedStrings == null) {
            return "";
        }

        int len = encodedStrings.length;
        for (int i = 0; i < len; i++) {
            if ((encodedStrings[i] & 0x00FF) == 0xFE) {
                sb.append('\n');
            } else if ((encodedStrings[i] & 0x00FF) == 0xFF) {
                sb.append(getStringText(encodedStrings[++i]));
            } else {
                sb.append((char) charBuffer[encodedStrings[i] & 0x00FF]);
            }
        }

        return sb.toString();
    }
}
