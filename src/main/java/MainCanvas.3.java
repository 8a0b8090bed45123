/*
 * Draws, measures, wraps and stores text for a full-screen canvas, using strings encoded as byte
 * indices into a font character set. Text pages are loaded on demand from resource packs into
 * gridBytes. A ring of recently checked pages and a twelve-slot cache, keyed by page number, hold
 * expanded text and wrap results so pages are not rewrapped on every draw. A second group of
 * routines walks charMap, where -1 entries separate groups, and keeps a stack of saved positions
 * in hiScores. Record-store helpers read and write numbered records of one store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {

  public static Player player = null;
  public static int playerState = 0;
  public static long startTime;
  public static boolean paused = false;
  public static byte[] imageData;
  public static byte[] paletteData;
  public static int screenWidth;
  public static int screenHeight;
  public static int[] palette;
  // PNG signature followed by the start of an IHDR chunk
  public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0,
      0, 8, 3, 0, 0, 0};
  // PNG IEND chunk
  public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
  public static int[] crcTable = null;
  public static int imageWidth;
  public static int imageHeight;
  public static long[] timers;
  public static int[] timerStates;
  public static int frame = 0;
  public static byte keyIndex;
  public static short[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6, 53, -5, 0, 0, -7, 0, 35, 42, -3, -4, -1,
      -2, 52, 54, 50, 56, 0, 0, 0, 0};
  public static int keyPressed = 0;
  public static int keyHeld;
  /**
   * Pixel width of each font code, minus one; drawing and measuring add one pixel of spacing per
   * character.
   */
  public static byte[] charWidths;
  public static byte[] glyphX;
  public static byte[] glyphY;
  public static byte[] glyphHeights;
  public static Image fontImage;
  /**
   * Offset from the top of a line to the y passed to drawGlyph; baseline-anchored text is raised
   * by this amount.
   */
  public static int lineHeight;
  public static byte[][] textSlots = new byte[26][];
  public static String[] stringSlots = new String[26];
  /**
   * Font character set: a character's byte code is its index here, and encodeText searches only
   * the first moveCount entries.
   */
  public static char[] charBuffer;
  public static int moveCount;
  /**
   * Pen advance given to the 254 code wherever text is drawn, measured or wrapped.
   */
  public static byte difficulty;
  /**
   * Vertical step between wrapped lines, also used for bottom and vertical-centre anchors.
   */
  public static int rowHeight;
  /**
   * Expanded page text per cache slot, kept so loadPage can detect that a fresh expansion differs.
   */
  public static byte[][] bitmapRows;
  /**
   * Ring of the five most recently checked pages, -1 when empty; pendingAction is the next entry
   * to overwrite.
   */
  public static short[] enemyPositions;
  public static int pendingAction = 0;
  /**
   * Encoded text by page number, filled by loadPack and cleared by unloadPack.
   */
  public static byte[][] gridBytes;
  public static byte currentPack;
  public static byte[][] glyphBitmaps;
  /**
   * Indexed by section, section+9 and section+18; initCaches resets only the first nine to -1.
   */
  public static short[] keyStates = new short[27];
  /**
   * Twelve cache slots: element 0 is the page, element 1 the wrap width or -1 while no wrap is
   * stored, then line end and width pairs.
   */
  public static short[][] animFrames = new short[12][];
  /**
   * Next slot to evict when a page has none, cycling round-robin through twelve.
   */
  public static byte cacheSlot = 0;
  /**
   * Group number of the current position, counted as separators passed in charMap.
   */
  public static int currentPage;
  public static int firstIndex;
  /**
   * Current position in charMap.
   */
  public static int combo2;
  /**
   * Top of the saved-position stack in hiScores; -1 when empty.
   */
  public static int maxCombo;
  public static int[] hiScores;
  public static int maxLines;
  /**
   * Value passed to dispatchAction for each group number.
   */
  public static short[] charWidths2 = {0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 5, 1, 2, 0, 4, 4, 4, 4, 4,
      4, 4, 6, 1, 2};
  public static boolean active2 = true;
  public static int menuIndex;
  public static int selectedIndex = -1;

  // Encoded text: 254 is a line break, 255 is followed by the index of a special glyph.
  public static void drawEncodedText(final Graphics g, final byte[] text, final int x, final int y, final int from, final int to) {
    int penX = x;
    final int baseline = y + lineHeight;

    for (int pos = from; pos <= to; ++pos) {
      nextChar:
      {
        int code;
        if ((code = text[pos] & 255) != 255) {
          if (code == 254) {
            penX += difficulty;
            break nextChar;
          }

          drawGlyph(g, code, penX, baseline);
          penX += (code & 255) == 254 ? difficulty : charWidths[code & 255] + 1;
          break nextChar;
        }

        // Pre-incrementing pos means the loop's own increment steps past the index byte that
        // follows 255.
        penX += drawChar(g, text[++pos], penX, y);
      }
    }

  }

  // Anchor bits follow Graphics: 64 baseline, 32 bottom, 2 vcenter, 1 hcenter, 8 right.
  public static void drawEncodedTextAligned(final Graphics g, final byte[] text, int x, int y, final int from, final int to, final int anchor) {
    if ((anchor & 64) != 0) {
      y -= lineHeight;
    } else if ((anchor & 32) != 0) {
      y -= rowHeight;
    } else if ((anchor & 2) != 0) {
      y -= rowHeight >> 1;
    }

    if ((anchor & 1) != 0) {
      x -= measureRange(text, from, to) >> 1;
    } else if ((anchor & 8) != 0) {
      x -= measureRange(text, from, to);
    }

    drawEncodedText(g, text, x, y, from, to);
  }

  /**
   * The string must use only characters of charBuffer, because the encoding is passed straight on
   * and a null one has no length.
   */
  public static void drawText(final Graphics g, final String text, final int x, final int y, final int anchor) {
    drawEncodedTextLine(g, encodeText(text), x, y, anchor);
  }

  public static void drawEncodedTextLine(final Graphics g, final byte[] text, final int x, final int y, final int anchor) {
    drawEncodedTextAligned(g, text, x, y, 0, text.length - 1, anchor);
  }

  public static void drawEncodedTextAt(final Graphics g, final byte[] text, final int x, final int y) {
    drawEncodedText(g, text, x, y, 0, text.length - 1);
  }

  /**
   * Null text measures 0.
   */
  public static int measureText(final byte[] text) {
    return text == null ? 0 : measureRange(text, 0, text.length - 1);
  }

  /**
   * Sums the same advances that drawEncodedText uses, so the result matches the drawn width; a 255
   * pair counts glyphWidth of its index byte, and an empty range gives 0.
   */
  public static int measureRange(final byte[] text, final int from, final int to) {
    if (text == null) {
      return 0;
    }
    int width = 0;

    for (int pos = from; pos <= to; ++pos) {
      if ((text[pos] & 255) == 255) {
        width += glyphWidth(text[++pos]);
      } else {
        width += (text[pos] & 255) == 254
            ? difficulty
            : charWidths[text[pos] & 255] + 1;
      }
    }

    return width;
  }

  // Returns null when a character is missing from the font.
  public static byte[] encodeText(final String text) {
    final char[] chars;
    final int length = (chars = text.toCharArray()).length;
    final byte[] encoded = new byte[length];

    for (int pos = 0; pos < length; ++pos) {
      char c;
      if ((c = chars[pos]) == '\n') {
        encoded[pos] = -2;
      } else if (c == '\uffff') {
        // The marker and its index byte take two positions, so the output keeps the input length.
        encoded[pos++] = -1;
        encoded[pos] = (byte) chars[pos];
      } else {
        int index;
        for (index = 0; index < moveCount; ++index) {
          if (c == charBuffer[index]) {
            encoded[pos] = (byte) (index & 255);
            break;
          }
        }
        // index reaching moveCount means the search found no match.
        if (index == moveCount) {
          return null;
        }
      }
    }

    return encoded;
  }

  /**
   * Inverse of encodeText: 254 becomes a newline, a 255 pair becomes glyphName of its index byte,
   * and null gives an empty string.
   */
  public static String decodeText(final byte[] text) {
    final StringBuffer buffer = new StringBuffer();
    if (text == null) {
      return "";
    }
    final int length = text.length;

    for (int pos = 0; pos < length; ++pos) {
      if ((text[pos] & 255) == 254) {
        buffer.append('\n');
      } else if ((text[pos] & 255) == 255) {
        buffer.append(glyphName(text[++pos]));
      } else {
        buffer.append(charBuffer[text[pos] & 255]);
      }
    }

    return buffer.toString();
  }

  /**
   * Two nulls, or one null, compare unequal; otherwise lengths must match and bytes are compared
   * from the end.
   */
  public static boolean arraysEqual(final byte[] first, final byte[] second) {
    if (first != null && second != null) {
      final int length;
      boolean equal;
      if ((length = first.length) == second.length) {
        equal = true;

        for (int pos = length - 1; pos >= 0; --pos) {
          if (first[pos] != second[pos]) {
            equal = false;
            break;
          }
        }

        return equal;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Returns the raw page, or for pages flagged by isRecentPage the result of expandPlaceholders. A
   * slot with no stored copy, or with a wrap entry whose stored copy differs from the new
   * expansion, gets the new copy and a wrap entry of page and -1, which makes wrapPage rewrap.
   */
  public static byte[] loadPage(final int page) {
    byte[] text = gridBytes[page];
    if (isRecentPage(page)) {
      final int slot = findCacheSlot(page);
      text = expandPlaceholders(text);
      if (bitmapRows[slot] == null
          || (animFrames[slot] != null && !arraysEqual(text, bitmapRows[slot]))) {
        bitmapRows[slot] = text;
        animFrames[slot] = new short[2];
        animFrames[slot][0] = (short) page;
        animFrames[slot][1] = -1;
      }
    }

    return text;
  }

  // Remembers the last five pages; the high bit marks pages holding placeholders.
  public static final boolean isRecentPage(final int page) {
    for (int pos = 0; pos < enemyPositions.length; ++pos) {
      // The low 15 bits hold the page, so an empty entry of -1 reads as 32767 and never matches a
      // real page.
      if ((enemyPositions[pos] & 0x7fff) == page) {
        if ((enemyPositions[pos] & 0x8000) == 32768) {
          return true;
        }

        return false;
      }
    }

    final boolean placeholder = hasPlaceholder(gridBytes[page]);
    enemyPositions[pendingAction] = (short) page;
    if (placeholder) {
      enemyPositions[pendingAction] |= 0x8000;
    }

    ++pendingAction;
    pendingAction %= 5;
    return placeholder;
  }

  /**
   * Any read failure, including end of stream, gives null instead of an exception.
   */
  public static final String readString(final DataInputStream stream) {
    try {
      return stream.readUTF();
    } catch (IOException e) {
      return null;
    }
  }

  // Returns {page, width, end0, width0, end1, width1, ...} for the page wrapped to the given width.
  public static short[] wrapPage(final int page, final int maxWidth) {
    final int slot = findCacheSlot(page);
    if (animFrames[slot] == null || animFrames[slot][1] != maxWidth) {
      // A space must exist in charBuffer; its code is compared with each byte.
      final byte[] spaceText = encodeText(" ");
      final byte space = spaceText[0];
      // Resetting the slot first keeps element 0 on this page while loadPage runs.
      animFrames[slot] = new short[2];
      animFrames[slot][0] = (short) page;
      animFrames[slot][1] = -1;
      final byte[] text = loadPage(page);
      final int[] breaks = new int[text.length * 2 + 2];
      breaks[0] = page;
      breaks[1] = maxWidth;
      int count = 2;
      int lineStart = 0;
      int lineWidth = 0;
      int lastSpace = 0;
      int widthAtSpace = 0;

      for (short pos = 0; pos < text.length; ++pos) {
        if ((text[pos] & 255) == 254) {
          breaks[count++] = pos;
          breaks[count++] = lineWidth;
          lineStart = pos + 1;
          lineWidth = 0;
          // Pointing lastSpace at the line break lets the test below see that the new line has no
          // space of its own.
          lastSpace = pos;
          widthAtSpace = 0;
        } else {
          if (text[pos] == space) {
            lastSpace = pos;
            widthAtSpace = lineWidth;
          }

          lineWidth += (text[pos] & 255) == 254
              ? difficulty
              : charWidths[text[pos] & 255] + 1;
          if (lineWidth > maxWidth) {
            // no usable space on this line: break inside the word
            if (lastSpace == 0 || (count > 2 && lastSpace == breaks[count - 2])) {
              // Ending at pos-1 leaves the overflowing code to start the next line.
              lastSpace = pos - 1;
              widthAtSpace = measureRange(text, lineStart, pos - 1);
            }

            breaks[count++] = lastSpace;
            breaks[count++] = widthAtSpace;
            lineStart = lastSpace + 1;
            lineWidth = measureRange(text, lineStart, pos);
          }
        }
      }

      // The trailing segment is stored unless the text ended exactly after a break; an empty page
      // yields only the header, meaning zero lines.
      if (text.length > 0 && lineStart != text.length) {
        breaks[count++] = text.length - 1;
        breaks[count++] = lineWidth;
      }

      animFrames[slot] = new short[count];

      for (int pos = 0; pos < count; ++pos) {
        animFrames[slot][pos] = (short) breaks[pos];
      }
    }

    return animFrames[slot];
  }

  /**
   * A page already in a slot keeps it. Otherwise the round-robin slot is cleared and handed out,
   * evicting its page, while bitmapRows of that slot keeps its old contents.
   */
  public static final int findCacheSlot(final int page) {
    for (int slot = 0; slot < 12; ++slot) {
      if (animFrames[slot] != null && animFrames[slot][0] == page) {
        return slot;
      }
    }

    animFrames[cacheSlot] = null;
    final int slot = cacheSlot;
    ++cacheSlot;
    cacheSlot %= 12;
    return slot;
  }

  /**
   * Must run before pages are loaded or drawn. It sizes the page table, marks the nine sections
   * unloaded and empties the recent-page ring.
   */
  public static void initCaches() {
    gridBytes = new byte[177][];

    int pos;
    for (pos = 0; pos < 9; ++pos) {
      keyStates[pos] = -1;
    }

    bitmapRows = new byte[12][];
    enemyPositions = new short[5];

    for (pos = 0; pos < 5; ++pos) {
      enemyPositions[pos] = -1;
    }

  }

  /**
   * Reads a count byte, then that many strings in readUTF form; any failure is ignored and can
   * leave glyphBitmaps partly filled.
   */
  public static void loadIndex() {
    try {
      final DataInputStream stream = new DataInputStream(
          Class.forName("M").getResourceAsStream("/Index"));
      final byte count = stream.readByte();
      glyphBitmaps = new byte[count][];

      for (int pos = 0; pos < count; ++pos) {
        glyphBitmaps[pos] = encodeText(readString(stream));
      }

      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  // keyStates holds the loaded pack per section, then its first page, then its page count.
  public static void loadPack(final int section) {
    if (keyStates[section] != currentPack) {
      try {
        final DataInputStream stream = new DataInputStream(Class.forName("M")
            .getResourceAsStream(new StringBuffer().append("/Pack").append(currentPack).toString()));
        stream.skip(2 * section);
        stream.skip(stream.readShort());
        short count = 0;
        short page = 0;

        // If these shorts cannot be read, page and count stay 0 and no strings load, but the
        // section is still marked with currentPack.
        try {
          page = stream.readShort();
          count = stream.readShort();
        } catch (IOException e) {
        }

        keyStates[section + 9] = page;
        keyStates[section + 18] = count;

        for (int pos = 0; pos < count; ++pos) {
          final String text = readString(stream);
          gridBytes[page] = encodeText(text);
          page++;
        }

        stream.close();
        System.gc();
        keyStates[section] = (short) currentPack;
        return;
      } catch (Exception e) {
        return;
      }

    }
  }

  /**
   * Nulls the pages the section loaded and marks it -1, so a later loadPack reads it again even
   * for the same pack.
   */
  public static void unloadPack(final int section) {
    if (keyStates[section] != -1) {
      int page = keyStates[section + 9];
      final short count = keyStates[section + 18];

      for (int pos = 0; pos < count; ++pos) {
        gridBytes[page++] = null;
      }

      keyStates[section] = -1;
    }
  }

  // Returns false when the lines did not fit into the given height.
  public static boolean drawPageLines(final Graphics g, final int page, final int x, int y,
      final int width,
      final int height, final int firstLine, final int anchor) {
    final byte[] text = loadPage(page);
    final short[] lines = wrapPage(page, width);
    final int lineCount = (lines.length - 2) / 2;
    // A start line past the end draws nothing and counts as fitting.
    if (firstLine >= lineCount) {
      return true;
    } else {
      int lineX = x;
      final int step = rowHeight;
      int start = 0;
      final int bottom = height + (y - step);
      boolean centered = false;
      boolean rightAligned = false;
      if ((anchor & 1) != 0) {
        lineX += width >> 1;
        centered = true;
      } else if ((anchor & 8) != 0) {
        lineX += width;
        rightAligned = true;
      }

      if (firstLine != 0) {
        start = lines[2 * (firstLine - 1) + 2] + 1;
      }

      for (int line = firstLine; line < lineCount; ++line) {
        int offset = 0;
        final int entry = 2 * line + 2;
        if (centered) {
          offset = lines[entry + 1] / 2;
        }

        if (rightAligned) {
          offset = lines[entry + 1];
        }

        drawEncodedText(g, text, lineX - offset, y, start, lines[entry]);
        if ((y += step) > bottom) {
          return false;
        }

        start = lines[entry] + 1;
      }

      return true;
    }
  }

  /**
   * Counts the end and width pairs after the two header entries.
   */
  public static int countLines(final int page, final int width) {
    final short[] lines;
    return ((lines = wrapPage(page, width)).length - 2) / 2;
  }

  /**
   * Decodes the raw page, without placeholder expansion.
   */
  public static String pageText(final int page) {
    return decodeText(gridBytes[page]);
  }

  /**
   * Treats each charMap value in the current group as a page number. The loop body always runs
   * once, so firstIndex must name a page, not a separator.
   */
  public static void computeMaxLines(final int width) {
    int index = firstIndex;
    maxLines = 0;

    do {
      final int lines;
      if ((lines = countLines(charMap[index], width)) > maxLines) {
        maxLines = lines;
      }

      index = nextIndex(index);
    } while (charMap[index] != -1);
  }

  /**
   * Counts entries from firstIndex up to the group's separator; 0 if firstIndex is itself a
   * separator.
   */
  public static int countPages() {
    int index = firstIndex;
    int count = 0;

    while (charMap[index] != -1) {
      index = nextIndex(index);
      ++count;
    }

    return count;
  }

  /**
   * Steps forward to the next entry that canSelect accepts. From the last index it returns
   * charMap.length without any check.
   */
  public static int nextIndex(int index) {
    if (index == charMap.length - 1) {
      return index + 1;
    } else {
      do {
        index++;
      } while (!canSelect(charMap[index]));

      return index;
    }
  }

  /**
   * Like nextIndex, but wraps to firstIndex at the group's separator or the array end; the group
   * needs at least one selectable entry.
   */
  public static int wrapNextIndex(int index) {
    index++;
    if (index == charMap.length || charMap[index] == -1) {
      index = firstIndex;
    }

    while (!canSelect(charMap[index])) {
      index++;
      if (index == charMap.length || charMap[index] == -1) {
        index = firstIndex;
      }
    }

    return index;
  }

  /**
   * Returns -1 from index 0; otherwise steps back to the previous entry that canSelect accepts.
   */
  public static int prevIndex(int index) {
    if (index == 0) {
      return index - 1;
    } else {
      do {
        index--;
      } while (!canSelect(charMap[index]));

      return index;
    }
  }

  /**
   * Steps back within the group containing start, wrapping from its first entry to its last entry
   * before the separator, and skips entries that canSelect rejects.
   */
  public static int wrapPrevIndex(final int start) {
    int index = start;

    do {
      // before the first entry of the group: jump to its last entry
      if (--index < 0 || charMap[index] == -1) {
        // From index -1 this scan starts at charMap[0]; from a separator it starts at the entry
        // after it.
        while (charMap[index + 1] != -1) {
          index++;
        }
      }
    } while (!canSelect(charMap[index]));

    return index;
  }

  /**
   * hiScores is sized to charMap.length by initNavigation, which must run before any push.
   */
  public static void pushIndex(final int index) {
    hiScores[++maxCombo] = index;
  }

  /**
   * Expects a non-empty stack; maxCombo drops to -1 after the last entry.
   */
  public static int popIndex() {
    --maxCombo;
    return hiScores[maxCombo + 1];
  }

  public static void initNavigation() {
    active2 = false;
    hiScores = new int[charMap.length];
    maxCombo = -1;
    currentPage = -1;
    combo2 = -1;
  }

  public static void clearNavigation() {
    hiScores = null;
  }

  /**
   * Counts -1 separators at positions 0 to index, which is the group number of index. Example:
   * charMap {5, -1, 7, 8, -1} and index 3 give 1.
   */
  public static int countVisible(final int index) {
    int count = 0;

    for (int pos = 0; pos <= index; ++pos) {
      if (charMap[pos] == -1) {
        ++count;
      }
    }

    return count;
  }

  /**
   * A saved position in the requested group is resumed through restoreIndex. Otherwise the current
   * position is pushed, and a walk from 0 counts separators until it reaches group section.
   * firstIndex is set just after the latest separator, which leaves combo2 on the group's first
   * selectable entry.
   */
  public static void seekIndex(final int section) {
    active2 = false;
    if (maxCombo >= 0) {
      for (int pos = 0; pos <= maxCombo; ++pos) {
        if (countVisible(hiScores[pos]) == section) {
          // Cutting the stack back to pos makes restoreIndex pop exactly this entry and discard
          // later ones.
          maxCombo = pos;
          restoreIndex();
          active2 = true;
          return;
        }
      }
    }

    if (combo2 != -1) {
      pushIndex(combo2);
    }

    currentPage = 0;
    combo2 = 0;
    firstIndex = 0;

    while (currentPage != section) {
      if (charMap[combo2] == -1) {
        ++currentPage;
        firstIndex = nextIndex(combo2);
      }

      combo2 = nextIndex(combo2);
    }

    dispatchAction(charWidths2[section]);
  }

  /**
   * Pops a saved position and recomputes its group. It then walks back with prevIndex to the
   * separator, or to -1, to find the group's first selectable entry.
   */
  public static void restoreIndex() {
    active2 = false;
    final int index = popIndex();
    currentPage = countVisible(index);
    combo2 = index;

    int pos = combo2;
    while (pos >= 0 && charMap[pos] != -1) {
      pos = prevIndex(pos);
    }

    firstIndex = pos == 0 ? pos : nextIndex(pos);

    dispatchAction(charWidths2[currentPage]);
  }

  /**
   * Advances combo2 within its group. At the separator it stays put without wrap, or walks back to
   * the group's first selectable entry with wrap, and returns the resulting combo2.
   */
  public static int moveForward(final boolean wrap) {
    int next = nextIndex(combo2);
    if (charMap[next] == -1) {
      if (wrap) {
        while ((next = prevIndex(next)) > 0 && charMap[next] != -1) {
        }

        if (next != 0) {
          next = nextIndex(next);
        }

        combo2 = next;
      }
    } else {
      combo2 = next;
    }

    return combo2;
  }

  /**
   * At the group's start, wrap walks forward to the separator and steps back once, landing on the
   * group's last selectable entry.
   */
  public static int moveBackward(final boolean wrap) {
    int previous;
    if ((previous = prevIndex(combo2)) < 0 || charMap[previous] == -1) {
      if (wrap) {
        do {
          previous = nextIndex(previous);
        } while (charMap[previous] != -1);

        previous = prevIndex(previous);
        combo2 = previous;
      }
    } else {
      combo2 = previous;
    }

    return combo2;
  }

  public static boolean hasStack() {
    return maxCombo >= 0;
  }

  /**
   * Linear search returning the first index holding value, or -1 when absent.
   */
  public static int indexOf2(final int value) {
    int index;
    for (index = 0; index < charMap.length && charMap[index] != value; ++index) {
    }

    if (index >= charMap.length) {
      index = -1;
    }

    return index;
  }

  /**
   * Opens the store only if listRecordStores names it, so reading never creates it. Returns null
   * when the store or record is missing or any call fails.
   */
  public static ByteArrayInputStream readRecord(final int recordId) {
    ByteArrayInputStream stream = null;
    String[] storeNames = null;

    try {
      storeNames = RecordStore.listRecordStores();
    } catch (Exception e) {
    }

    if (storeNames != null) {
      RecordStore store = null;

      try {
        for (int pos = 0; pos < storeNames.length; ++pos) {
          if (storeNames[pos].compareTo("WordoxRMS") == 0) {
            store = RecordStore.openRecordStore("WordoxRMS", false);
            final byte[] record;
            if ((record = store.getRecord(recordId)) != null) {
              stream = new ByteArrayInputStream(record);
            }

            store.closeRecordStore();
            break;
          }
        }
      } catch (Exception e) {
      }
    }

    return stream;
  }

  /**
   * Creates the store if absent and overwrites the record in place; any failure returns false.
   */
  public static boolean writeRecord(final int recordId, final ByteArrayOutputStream data) {
    boolean written = false;
    RecordStore store = null;
    byte[] bytes = null;

    try {
      bytes = data.toByteArray();
      store = RecordStore.openRecordStore("WordoxRMS", true);
      // a new store gets four empty records first
      if (store.getNextRecordID() == 1) {
        final byte[] empty = new byte[0];
        store.addRecord(empty, 0, empty.length);
        store.addRecord(empty, 0, empty.length);
        store.addRecord(empty, 0, empty.length);
        store.addRecord(empty, 0, empty.length);
      }

      store.setRecord(recordId, bytes, 0, bytes.length);
      store.closeRecordStore();
      written = true;
    } catch (Exception e) {
    }

    return written;
  }

  /**
   * True only when hasOptionsMenu is false and currentPage is none of the listed group numbers.
   */
  public static boolean isInteractiveState() {
    return !hasOptionsMenu()
        && currentPage != 1
        && currentPage != 2
        && currentPage != 9
        && currentPage != 10
        && currentPage != 11
        && currentPage != 14
        && currentPage != 15
        && currentPage != 16
        && currentPage != 18
        && currentPage != 19
        && currentPage != 22
        && currentPage != 28
        && currentPage != 30;
  }
}
