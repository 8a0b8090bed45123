/*
 * Manages localized text, wrapped text drawing, a flat menu structure and saved records for the
 * game canvas. Text packs are read from bundled resources into the id-indexed texts table, and
 * getText decodes texts that need it. Decoded copies and line-break layouts live in twelve slots
 * that are reused in rotation. drawText uses the layouts to place each line with the alignment it
 * is given. Menus are runs of item ids in menuItems separated by -1, walked with a history stack.
 * selectItem turns the chosen item into settings changes, actions or another openMenu call, and
 * loadRecord and saveRecord keep data in the game's record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static Player player = null;

  public static int soundState = 0;

  public static byte[] rawData;

  public static byte[] imageData;

  public static int originX;

  public static int originY;

  // PNG signature followed by the start of an IHDR chunk
  public static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
      0, 0, 8, 3, 0, 0, 0 };

  // IEND chunk
  public static byte[] pngFooter = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

  public static int[] palette = null;

  public static int paletteSize;

  public static int paletteOffset;

  public static long[] timestamps;

  public static int[] colors;

  public static int frameCount = 0;

  public static byte keyState;

  public static short[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -6, 53, -5, 0, 0, -7, 0, 35, 42, -3, -4,
      -1, -2, 52, 54, 50, 56, 0, 0, 0, 0 };

  public static int keyIndex = 0;

  public static byte[] charWidths;

  public static byte[] glyphX;

  public static byte[] glyphY;

  public static byte[] glyphWidths;

  public static byte[] glyphHeights;

  public static Image fontImage;

  public static byte[][] imageChunks = new byte[26][];

  public static String[] imageNames = new String[26];

  public static char[] charTable;

  public static byte newlineWidth;

  public static int lineHeight;

  /**
   * Decoded text for each layout slot, parallel to lineLayouts, so getText can tell when an
   * encoded text's decoded bytes change.
   */
  public static byte[][] decodedTexts;

  // recently checked text ids, high bit set when the text is encoded
  public static short[] encodedFlags;

  /**
   * Next position in the five-entry encodedFlags ring; the oldest entry is overwritten first.
   */
  public static int encodedFlagsIndex = 0;

  /**
   * Text bytes indexed by global text id (177 ids); loadPack fills a pack's range and unloadPack
   * nulls it.
   */
  public static byte[][] texts;

  /**
   * Language number appended to the pack resource name and stored in packState to skip reloading a
   * pack already loaded for this language.
   */
  public static byte language;

  public static byte[][] indexEntries;

  // [0..8] loaded language per pack, [9..17] first text id, [18..26] text count
  public static short[] packState = new short[27];

  /**
   * Twelve cached layouts; entry [0] is the text id and [1] the width used, -1 meaning not yet
   * laid out, so layoutLines always rebuilds it.
   */
  public static short[][] lineLayouts = new short[12][];

  /**
   * Round-robin victim for layoutSlot when no slot holds the requested id.
   */
  public static byte nextLayoutSlot = 0;

  /**
   * Current menu number, equal to the count of -1 separators before its items in menuItems.
   */
  public static int menuId;

  /**
   * Index in menuItems of the current menu's first item.
   */
  public static int menuStart;

  /**
   * Index in menuItems of the selected item; -1 after initMenu so the first openMenu pushes
   * nothing.
   */
  public static int menuSelection;

  /**
   * Top of the history stack; -1 when empty.
   */
  public static int historyTop;

  public static int[] history;

  public static int maxLineCount;

  /**
   * Indexed by menu number; openMenu and goBack pass the entry to setMenuLevel.
   */
  public static short[] menuLevels = { 0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2, 4, 4, 1, 1, 2, 2, 0, 4, 4, 4, 4, 4, 4,
      5, 1, 2 };

  /**
   * Set by openMenu only when the target menu was found in history and restored by goBack.
   */
  public static boolean menuRestored = true;

  public static int cursorX;

  public static int cursorY;

  public static int cursorStep;

  public static int nextState;

  public static boolean restrictedMode;

  public static int levelOption;

  public static int playerCount;

  /**
   * Bit 1 (value 2) is set and cleared by items 5 and 6; bit 13 decides whether item 28 shows in
   * menu 3.
   */
  public static short settings;

  public static byte aiLevel;

  public static boolean optionsLocked;

  public static boolean resumeRequested;

  public static boolean extrasEnabled;

  /**
   * Null on either side gives false; otherwise lengths must match and bytes are compared from the
   * end, with index = -1 ending the loop at the first difference.
   */
  public static boolean bytesEqual(byte[] first, byte[] second) {
    boolean equal = false;
    if (first != null && second != null) {
      int length;
      if ((length = first.length) == second.length) {
        equal = true;
        for (int index = length - 1; index >= 0; index--) {
          if (first[index] != second[index]) {
            equal = false;
            index = -1;
          }
        }
      }
      return equal;
    }
    return false;
  }

  /**
   * Plain texts are returned as stored. Encoded ones are decoded into a new array each call and
   * kept in the id's layout slot. When that slot had no decoded text, or its layout exists but the
   * decoded bytes differ, the layout is reset to width -1 so layoutLines rebuilds it.
   */
  public static byte[] getText(int id) {
    byte[] text = texts[id];
    if (isEncoded(id)) {
      int slot = layoutSlot(id);
      text = decodeText(text);
      if (decodedTexts[slot] == null || lineLayouts[slot] != null && !bytesEqual(text, decodedTexts[slot])) {
        decodedTexts[slot] = text;
        lineLayouts[slot] = new short[2];
        lineLayouts[slot][0] = (short) id;
        lineLayouts[slot][1] = -1;
      }
    }
    return text;
  }

  /**
   * Remembers the last five ids checked: the low 15 bits hold the id and the high bit the answer.
   * For example, encoded id 12 is stored as 12 | 0x8000. The -1 set by initTexts masks to 0x7fff,
   * which no id below 177 matches, so empty entries never hit.
   */
  public static final boolean isEncoded(int id) {
    for (int index = 0; index < encodedFlags.length; index++) {
      if ((encodedFlags[index] & 0x7fff) == id) {
        if ((encodedFlags[index] & 0x8000) == 32768) {
          return true;
        }
        return false;
      }
    }
    boolean encoded = checkEncoded(texts[id]);
    encodedFlags[encodedFlagsIndex] = (short) id;
    if (encoded) {
      encodedFlags[encodedFlagsIndex] |= 0x8000;
    }
    encodedFlagsIndex++;
    encodedFlagsIndex %= 5;
    return encoded;
  }

  /**
   * Gives null on any IOException, including end of stream, instead of throwing.
   */
  public static final String readString(DataInputStream stream) {
    String value = null;
    try {
      value = stream.readUTF();
    } catch (IOException e) {
    }
    return value;
  }

  // splits a text into lines: [id, width, (end index, line width)...]
  public static short[] layoutLines(int id, int maxWidth) {
    // Entries after the header are pairs of the line's last byte index and its width. Each char
    // counts charWidths + 1, byte 254 forces a break, and a line that grows past maxWidth breaks
    // at its last space. Example with width 20 and 5 per char on "AB CD": the space at 2 records
    // width 10, D reaches 25, so the pair (2, 10) is written and the next line starts at 3.
    int slot = layoutSlot(id);
    if (lineLayouts[slot] == null || lineLayouts[slot][1] != maxWidth) {
      byte[] spaceBytes;
      // The space byte comes from toBytes so it matches the byte form that texts are stored in.
      byte space = (spaceBytes = toBytes(" "))[0];
      // Claims the slot for this id before getText runs, so getText's own layoutSlot lookup finds
      // the same slot and stores the decoded text there.
      lineLayouts[slot] = new short[2];
      lineLayouts[slot][0] = (short) id;
      lineLayouts[slot][1] = -1;
      byte[] text;
      int[] layout;
      (layout = new int[(text = getText(id)).length * 2 + 2])[0] = id;
      layout[1] = maxWidth;
      int count = 2;
      int lineStart = 0;
      int lineWidth = 0;
      int breakPos = 0;
      int breakWidth = 0;
      short pos = 0;
      while (true) {
        short current = pos;
        if (pos >= text.length) {
          break;
        }
        // A forced break ends the line at the 254 byte itself, so the next line starts after it
        // and the marker is not drawn.
        if ((text[current] & 0xff) == 254) {
          layout[count] = current;
          count++;
          layout[count] = lineWidth;
          count++;
          lineStart = current + 1;
          lineWidth = 0;
          breakPos = current;
          breakWidth = 0;
        } else {
          // A space is the preferred break point; its width excludes the space, which is dropped
          // from both lines.
          if (text[current] == space) {
            breakPos = current;
            breakWidth = lineWidth;
          }
          if ((lineWidth += (text[current] & 0xff) == 254 ? (int) newlineWidth
              : charWidths[text[current] & 0xff] + 1) > maxWidth) {
            // No space since the line began (breakPos still 0 or equal to the previous line's
            // end), so the word is cut just before the char that overflowed.
            if (breakPos == 0 || count > 2 && breakPos == layout[count - 2]) {
              breakPos = current - 1;
              breakWidth = textWidth(text, lineStart, current - 1);
            }
            layout[count] = breakPos;
            count++;
            layout[count] = breakWidth;
            count++;
            lineStart = breakPos + 1;
            // The new line already holds the chars after the break up to the current one, so its
            // width is measured again rather than reset to zero.
            lineWidth = textWidth(text, lineStart, current);
          }
        }
        pos = (short) (current + 1);
      }
      // Adds the final line unless the text ended exactly at a break.
      if (text.length > 0 && lineStart != text.length) {
        layout[count] = text.length - 1;
        count++;
        layout[count] = lineWidth;
        count++;
      }
      // The layout is copied into an array of exactly count shorts, so lineCount can derive the
      // number of lines from its length.
      lineLayouts[slot] = new short[count];
      for (int index = 0; index < count; index++) {
        lineLayouts[slot][index] = (short) layout[index];
      }
    }
    return lineLayouts[slot];
  }

  /**
   * Returns the slot already tagged with id, or else evicts the next slot in rotation by clearing
   * its layout. The caller must write the id into the new slot's entry [0] to claim it.
   */
  public static final int layoutSlot(int id) {
    for (int index = 0; index < 12; index++) {
      if (lineLayouts[index] != null && lineLayouts[index][0] == id) {
        return index;
      }
    }
    lineLayouts[nextLayoutSlot] = null;
    byte slot = nextLayoutSlot;
    nextLayoutSlot++;
    nextLayoutSlot %= 12;
    return slot;
  }

  /**
   * Must run before any text or pack call. It marks all nine packs as unloaded and makes the
   * encodedFlags ring empty.
   */
  public static void initTexts() {
    texts = new byte[177][];
    for (int index = 0; index < 9; index++) {
      packState[index] = -1;
    }
    decodedTexts = new byte[12][];
    encodedFlags = new short[5];
    for (int index = 0; index < 5; index++) {
      encodedFlags[index] = -1;
    }
  }

  /**
   * Reads a count byte and that many UTF strings from the /Index resource, loaded through class M.
   * Any failure is swallowed, leaving the entries read so far.
   */
  public static void loadIndex() {
    try {
      DataInputStream stream;
      byte count;
      indexEntries = new byte[count = (stream = new DataInputStream(Class.forName("M").getResourceAsStream("/Index")))
          .readByte()][];
      for (int index = 0; index < count; index++) {
        indexEntries[index] = toBytes(readString(stream));
      }
      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Returns at once if this pack is already loaded for the current language.
   */
  public static void loadPack(int pack) {
    if (packState[pack] == language) {
      return;
    }
    try {
      DataInputStream stream;
      (stream = new DataInputStream(Class.forName("M")
          .getResourceAsStream(new StringBuffer().append("/Pack").append(language).toString()))).skip(2 * pack);
      // The short read is a byte distance counted from just after itself, leading to this pack's
      // first id and text count.
      stream.skip(stream.readShort());
      short count = 0;
      short firstId = 0;
      try {
        firstId = stream.readShort();
        count = stream.readShort();
      } catch (IOException e) {
      }
      // Records the id range so unloadPack can clear exactly these texts.
      packState[pack + 9] = firstId;
      packState[pack + 18] = count;
      for (int index = 0; index < count; index++) {
        String value = readString(stream);
        texts[firstId] = toBytes(value);
        firstId++;
      }
      stream.close();
      System.gc();
      // Set only after all texts are read, so an exception part way leaves the pack marked
      // unloaded and a later call retries.
      packState[pack] = (short) language;
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Frees the texts loaded for a pack and marks it unloaded, so the next loadPack reads it again.
   */
  public static void unloadPack(int pack) {
    if (packState[pack] == -1) {
      return;
    }
    int id = packState[pack + 9];
    short count = packState[pack + 18];
    for (int index = 0; index < count; index++) {
      texts[id++] = null;
    }
    packState[pack] = -1;
  }

  // returns false when the text did not fit into the given height
  public static boolean drawText(Graphics graphics, int id, int x, int y, int width, int height, int firstLine,
      int anchor) {
    // Anchor bit 1 (Graphics.HCENTER) centers each line within width and bit 8 (Graphics.RIGHT)
    // right-aligns it, using the widths stored in the layout.
    byte[] text = getText(id);
    short[] layout;
    int lines = ((layout = layoutLines(id, width)).length - 2) / 2;
    // Asking to start past the last line draws nothing and counts as fitting.
    if (firstLine >= lines) {
      return true;
    }
    int lineX = x;
    int step = lineHeight;
    int start = 0;
    // Tops below bottom no longer leave room for a whole line; y = 0, height = 30 and lineHeight
    // 10 give a bottom of 20.
    int bottom = height + (y - step);
    int centered = 0;
    int rightAligned = 0;
    if ((anchor & 1) != 0) {
      lineX += width >> 1;
      centered = 1;
    } else if ((anchor & 8) != 0) {
      lineX += width;
      rightAligned = 1;
    }
    if (firstLine != 0) {
      // Starting part way into the text begins one byte after the previous line's recorded end.
      start = layout[2 * (firstLine - 1) + 2] + 1;
    }
    for (int line = firstLine; line < lines; line++) {
      int offset = 0;
      int entry = 2 * line + 2;
      if (centered != 0) {
        offset = layout[entry + 1] / 2;
      }
      if (rightAligned != 0) {
        offset = layout[entry + 1];
      }
      drawChars(graphics, text, lineX - offset, y, start, layout[entry]);
      // The check runs after a line is drawn, so false means later lines were cut off.
      if ((y += step) > bottom) {
        return false;
      }
      start = layout[entry] + 1;
    }
    return true;
  }

  /**
   * The layout holds two header shorts and then one pair per line.
   */
  public static int lineCount(int id, int width) {
    short[] layout;
    return ((layout = layoutLines(id, width)).length - 2) / 2;
  }

  /**
   * Returns the stored bytes without the decoding that getText applies.
   */
  public static String getString(int id) {
    return toText(texts[id]);
  }

  /**
   * Walks the visible items of the current menu from menuStart up to the -1 separator. The
   * do-while assumes the menu has at least one item.
   */
  public static void computeMaxLines(int width) {
    int item = menuStart;
    maxLineCount = 0;
    do {
      int count;
      if ((count = lineCount(menuItems[item], width)) > maxLineCount) {
        maxLineCount = count;
      }
      item = nextItem(item);
    } while (menuItems[item] != -1);
  }

  /**
   * Counts visible items from menuStart; hidden ones are skipped by nextItem.
   */
  public static int menuItemCount() {
    int item = menuStart;
    int count = 0;
    while (menuItems[item] != -1) {
      item = nextItem(item);
      count++;
    }
    return count;
  }

  /**
   * Steps forward over hidden items. Separators count as visible, so the walk always halts at the
   * end of a menu. From the last array index it returns one past the end.
   */
  public static int nextItem(int item) {
    if (item == menuItems.length - 1) {
      return item + 1;
    }
    int next;
    for (next = item + 1; !isItemVisible(menuItems[next]); next++) {
    }
    return next;
  }

  /**
   * Cycles inside the current menu: reaching the array end or a separator jumps back to menuStart.
   * The menu needs at least one visible item or this never returns.
   */
  public static int nextItemWrap(int item) {
    int next = item;
    do {
      next++;
      if (next == menuItems.length || menuItems[next] == -1) {
        next = menuStart;
      }
    } while (!isItemVisible(menuItems[next]));
    return next;
  }

  /**
   * Mirror of nextItem; from index 0 it returns -1, which callers treat as before the first menu.
   */
  public static int prevItem(int item) {
    if (item == 0) {
      return item - 1;
    }
    int previous;
    for (previous = item - 1; !isItemVisible(menuItems[previous]); previous--) {
    }
    return previous;
  }

  /**
   * Stepping before the menu's start, whether below 0 or onto a separator, moves forward to the
   * last entry before the next separator, then keeps stepping back past hidden items.
   */
  public static int prevItemWrap(int item) {
    int previous = item;
    do {
      if (--previous < 0 || menuItems[previous] == -1) {
        for (; menuItems[previous + 1] != -1; previous++) {
        }
      }
    } while (!isItemVisible(menuItems[previous]));
    return previous;
  }

  /**
   * Stores an item index; history has one slot per menu entry, and callers pop only after checking
   * hasHistory.
   */
  public static void pushHistory(int item) {
    history[++historyTop] = item;
  }

  public static int popHistory() {
    historyTop--;
    return history[historyTop + 1];
  }

  /**
   * Must be called before openMenu so the history exists and the first open pushes nothing.
   */
  public static void initMenu() {
    menuRestored = false;
    history = new int[menuItems.length];
    historyTop = -1;
    menuId = -1;
    menuSelection = -1;
  }

  public static void releaseMenu() {
    history = null;
  }

  // number of the menu that holds the given item position
  public static int menuNumberAt(int item) {
    int number = 0;
    for (int index = 0; index <= item; index++) {
      if (menuItems[index] == -1) {
        number++;
      }
    }
    return number;
  }

  /**
   * If the target menu is already in history, the stack is cut back to that entry and goBack
   * restores the selection it remembered.
   */
  public static void openMenu(int menu) {
    menuRestored = false;
    if (historyTop >= 0) {
      for (int index = 0; index <= historyTop; index++) {
        if (menuNumberAt(history[index]) == menu) {
          historyTop = index;
          goBack();
          menuRestored = true;
          return;
        }
      }
    }
    if (menuSelection != -1) {
      // Remembers where the user was so goBack can return to it.
      pushHistory(menuSelection);
    }
    menuId = 0;
    menuSelection = 0;
    menuStart = 0;
    // The scan keeps menuId equal to the menu it is crossing, so isItemVisible applies each menu's
    // own rules. The loop ends with menuSelection equal to menuStart.
    while (menuId != menu) {
      if (menuItems[menuSelection] == -1) {
        menuId++;
        menuStart = nextItem(menuSelection);
      }
      menuSelection = nextItem(menuSelection);
    }
    setMenuLevel(menuLevels[menu]);
  }

  /**
   * Pops the remembered item and rebuilds menuId and menuStart around it. It walks back to the
   * menu's separator or the array start, then takes the next item.
   */
  public static void goBack() {
    menuRestored = false;
    int item;
    int number;
    menuId = number = menuNumberAt(item = popHistory());
    menuSelection = item;
    int pos = menuSelection;
    int first;
    while (true) {
      first = pos;
      if (pos < 0 || menuItems[first] == -1) {
        break;
      }
      pos = prevItem(first);
    }
    menuStart = first == 0 ? first : nextItem(first);
    setMenuLevel(menuLevels[menuId]);
  }

  /**
   * At the menu's end it wraps to the first item only when wrap is true; otherwise the selection
   * stays put. Either way the returned value is menuSelection.
   */
  public static int selectNext(boolean wrap) {
    int next = nextItem(menuSelection);
    int item;
    if (menuItems[next] == -1) {
      if (wrap) {
        while ((next = prevItem(next)) > 0 && menuItems[next] != -1) {
        }
        if (next != 0) {
          next = nextItem(next);
        }
        item = next;
        menuSelection = item;
      }
    } else {
      item = next;
      menuSelection = item;
    }
    return menuSelection;
  }

  /**
   * At the menu's start, wrapping walks forward to the closing separator and steps back once to
   * the last visible item.
   */
  public static int selectPrevious(boolean wrap) {
    int previous;
    if ((previous = prevItem(menuSelection)) < 0 || menuItems[previous] == -1) {
      if (wrap) {
        do {
          previous = nextItem(previous);
        } while (menuItems[previous] != -1);
        previous = prevItem(previous);
        menuSelection = previous;
      }
    } else {
      menuSelection = previous;
    }
    return menuSelection;
  }

  public static boolean hasHistory() {
    if (historyTop >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns the first position of itemId in menuItems, or -1 when it is absent.
   */
  public static int findItem(int itemId) {
    int index;
    for (index = 0; index < menuItems.length && menuItems[index] != itemId; index++) {
    }
    if (index >= menuItems.length) {
      index = -1;
    }
    return index;
  }

  /**
   * Opens the store only if it is listed, so a missing store yields null without creating it. An
   * empty record, for which getRecord returns null, or any exception also gives null.
   */
  public static ByteArrayInputStream loadRecord(int recordId) {
    ByteArrayInputStream stream = null;
    String[] names = null;
    try {
      names = RecordStore.listRecordStores();
    } catch (Exception e) {
    }
    if (names != null) {
      try {
        for (int index = 0; index < names.length; index++) {
          if (names[index].compareTo("WordoxRMS") == 0) {
            RecordStore store;
            byte[] record;
            if ((record = (store = RecordStore.openRecordStore("WordoxRMS", false)).getRecord(recordId)) != null) {
              stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
            return stream;
          }
        }
        return stream;
      } catch (Exception e) {
      }
    }
    return stream;
  }

  public static boolean saveRecord(int recordId, ByteArrayOutputStream stream) {
    boolean saved = false;
    try {
      byte[] data = stream.toByteArray();
      RecordStore store;
      // a new store gets its four record slots first
      if ((store = RecordStore.openRecordStore("WordoxRMS", true)).getNextRecordID() == 1) {
        store.addRecord(null, 0, 0);
        store.addRecord(null, 0, 0);
        store.addRecord(null, 0, 0);
        store.addRecord(null, 0, 0);
      }
      store.setRecord(recordId, data, 0, data.length);
      store.closeRecordStore();
      saved = true;
    } catch (Exception e) {
    }
    // False when opening, adding or setting failed; the error itself is dropped.
    return saved;
  }

  /**
   * Back is refused while isGameRunning reports true and in the menus listed below.
   */
  public static boolean isBackAllowed() {
    if (isGameRunning()) {
      return false;
    }
    if (menuId == 1) {
      return false;
    }
    if (menuId == 2) {
      return false;
    }
    if (menuId == 9) {
      return false;
    }
    if (menuId == 10) {
      return false;
    }
    if (menuId == 11) {
      return false;
    }
    if (menuId == 14) {
      return false;
    }
    if (menuId == 15) {
      return false;
    }
    if (menuId == 16) {
      return false;
    }
    if (menuId == 25) {
      return false;
    }
    if (menuId == 27) {
      return false;
    }
    return true;
  }

  /**
   * Acts on the item under menuSelection according to the current menu. Unknown items return with
   * nothing changed. Items 5 and 6 set and clear settings bit 2 in menus 0, 6 and 19, moving on to
   * menu 2, back to menu 5, or staying put.
   */
  public static void selectItem() {
    switch (menuId) {
      case 0: {
        int value;
        switch (menuItems[menuSelection]) {
          case 5:
            value = settings | 2;
            break;
          case 6:
            value = settings & ~2;
            break;
          default:
            return;
        }
        settings = (short) value;
        openMenu(2);
        return;
      }
      case 3: {
        int target;
        switch (menuItems[menuSelection]) {
          case 28:
            // Flag only; this method does nothing else with it.
            resumeRequested = true;
            target = 15;
            break;
          case 30:
            playerCount = 1;
            target = 17;
            break;
          case 31:
            target = 4;
            break;
          case 32:
            target = 20;
            break;
          case 34:
            target = 14;
            break;
          case 35:
            target = 5;
            break;
          case 60:
            target = 13;
            break;
          case 76:
            target = 7;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 4: {
        int count;
        switch (menuItems[menuSelection]) {
          case 38:
            count = 2;
            break;
          case 39:
            count = 3;
            break;
          case 40:
            count = 4;
            break;
          default:
            return;
        }
        playerCount = count;
        openMenu(15);
        return;
      }
      case 5: {
        int target;
        switch (menuItems[menuSelection]) {
          case 7:
            target = 6;
            break;
          case 41:
            target = 26;
            break;
          case 42:
            target = 8;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 6: {
        int value;
        switch (menuItems[menuSelection]) {
          case 5:
            value = settings | 2;
            break;
          case 6:
            value = settings & ~2;
            break;
          default:
            return;
        }
        settings = (short) value;
        openMenu(5);
        return;
      }
      case 7: {
        int target;
        switch (menuItems[menuSelection]) {
          case 50:
            target = 9;
            break;
          case 51:
            target = 12;
            break;
          case 77:
            target = 10;
            break;
          case 78:
            target = 11;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 8: {
        int target;
        switch (menuItems[menuSelection]) {
          case 43:
            target = 5;
            break;
          case 44:
            target = 5;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 12: {
        int option;
        switch (menuItems[menuSelection]) {
          case 52:
            option = 5;
            break;
          case 53:
            option = 6;
            break;
          case 54:
            option = 7;
            break;
          default:
            return;
        }
        levelOption = option;
        openMenu(15);
        return;
      }
      case 13:
        switch (menuItems[menuSelection]) {
          case 61:
            // Changes nextState without opening another menu.
            nextState = 12;
            break;
          default:
            break;
        }
        return;
      case 17: {
        byte level;
        switch (menuItems[menuSelection]) {
          case 46:
            level = 1;
            break;
          case 47:
            level = 2;
            break;
          case 48:
            level = 3;
            break;
          default:
            return;
        }
        aiLevel = level;
        openMenu(15);
        return;
      }
      case 18: {
        int target;
        switch (menuItems[menuSelection]) {
          case 7:
            target = 19;
            break;
          case 76:
            target = 7;
            break;
          case 96:
            // Runs the action and returns without calling openMenu.
            performAction(0);
            return;
          case 98:
            target = 21;
            break;
          case 99:
            target = 22;
            break;
          case 103:
            target = 23;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 19: {
        int value;
        switch (menuItems[menuSelection]) {
          case 5:
            value = settings | 2;
            break;
          case 6:
            value = settings & ~2;
            break;
          default:
            return;
        }
        settings = (short) value;
        return;
      }
      case 20:
        switch (menuItems[menuSelection]) {
          case 62:
            M.openExtras();
            break;
          default:
            break;
        }
        return;
      case 21:
        switch (menuItems[menuSelection]) {
          case 100:
            performAction(5);
            break;
          default:
            break;
        }
        return;
      case 22:
        switch (menuItems[menuSelection]) {
          case 101:
            performAction(3);
            break;
          default:
            break;
        }
        return;
      case 23:
        switch (menuItems[menuSelection]) {
          case 104:
            performAction(1);
            break;
          default:
            break;
        }
        return;
      case 24:
        switch (menuItems[menuSelection]) {
          case 102:
            performAction(6);
            break;
          default:
            break;
        }
        return;
      case 26: {
        int target;
        switch (menuItems[menuSelection]) {
          case 65:
            target = 27;
            break;
          case 66:
            target = 27;
            break;
          case 67:
            target = 27;
            break;
          case 68:
            target = 27;
            break;
          case 69:
            target = 27;
            break;
          case 70:
            target = 27;
            break;
          case 71:
            target = 27;
            break;
          default:
            return;
        }
        openMenu(target);
        return;
      }
      case 28:
        switch (menuItems[menuSelection]) {
          case 7:
            openMenu(19);
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * The rules depend on the current menuId, so the same item id can be hidden in one menu and
   * shown in another. The -1 separator always passes, which lets the navigation loops stop there.
   * Item 28 in menu 3 needs settings bit 13: 0x2002 shifted right by 13 and masked gives 1, so it
   * shows.
   */
  public static boolean isItemVisible(int itemId) {
    if (menuId == 3 && itemId == 28 && (settings & 0x2000) >> 13 != 1) {
      return false;
    }
    if (menuId == 3 && itemId == 32 && !extrasEnabled) {
      return false;
    }
    if (menuId == 7 && itemId == 51 && optionsLocked) {
      return false;
    }
    if (menuId == 7 && itemId == 50 && optionsLocked) {
      return false;
    }
    if (menuId == 18 && itemId == 98 && restrictedMode) {
      return false;
    }
    if (menuId == 20 && itemId == 62 && !extrasEnabled) {
      return false;
    }
    return true;
  }
}
