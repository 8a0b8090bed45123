/*
 * Holds the game's shared static state and the routines that load and release its image sets, save
 * settings, best score and a game in progress to three numbered records, and compute the score.
 * Each image loader passes descriptor rows tinted by the blendModes or blendFlags entry that
 * colorIndex picks, so colorIndex must be set before any loader runs. loadState and saveState take
 * a bit mask: 1 for settings, 2 for best score, 4 for the saved game. They handle the bits in that
 * order, so the record 3 check in loadState sees the flags2 just read from record 1. During play
 * addTierScore adds to boxY, and finalizeScore scales it and updates bestScore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static Player player = null;

  public static int cursor;

  public static int selectedIndex = -1;

  public static byte[][] indexEntries;

  public static short[] cellValues = new short[27];
  public static short[][] lineLayout = new short[12][];

  /**
   * One entry per colour scheme, indexed by colorIndex (0 to 6); each loader splits the chosen
   * entry into its high and low byte, e.g. 0x0203 becomes 2 and 3, for the last two fields of
   * every descriptor row.
   */
  public static int[] blendModes = new int[] { 0x00, 0x0203, 0x0100, 0x0200, 0x0202, 0x0201, 0x0300 };

  /**
   * Same layout as blendModes, used by loadEffectImages and loadDigitImages; e.g. 0x0A00 splits
   * into 10 and 0.
   */
  public static int[] blendFlags = new int[] { 0x0400, 0x0A00, 0x0500, 0x0600, 0x0900, 0x0800, 0x0700 };

  /**
   * Running score for the current game: addTierScore adds to it, finalizeScore turns it into the
   * result, and record 3 carries it between sessions.
   */
  public static int boxY;

  /**
   * Packed settings word: bits 0 and 1 are flags, bits 2 to 7 hold a time in steps of five, bits 8
   * to 12 hold threshold in steps of five, and bit 13 marks that record 3 holds a saved game.
   */
  public static short flags2;

  /**
   * Set only after loadState has restored a game from record 3.
   */
  public static boolean hasSavedGame;

  public static Image[] frameImages;

  public static Image[] arrowFrames;

  public static Image[] itemImages;

  public static Image backgroundImage;

  public static Image[] arrowHighlights;

  /**
   * Per-slot bytes saved with the game; hintLevel says how many slots are in use.
   */
  public static byte[] infoBytes;

  public static Image bannerLeft;

  public static int activeItem;

  /**
   * Quotient by 60 of the flags2 time field times five; alarmSpeed is the remainder. Field 18
   * gives 90, so 1 and 30.
   */
  public static byte alarmMode;

  public static byte alarmSpeed;

  /**
   * Counts indexed by piece value; loadState takes one from an entry for each piece it restores to
   * boardFlags or the board.
   */
  public static byte[] cursorData;

  public int backgroundColor;

  // 初始化游戏图片
  public static void loadGameImages() {
    // 检查图片是否已加载
    if (imgFire != null)
      return;

    // 图片
    Image[] image = null;
    // The imgFire check above makes repeat calls do nothing until releaseGameImages clears
    // imgFire; imagex just numbers the 23 output slots 0 to 22.
    short[] imagex = new short[23];
    for (short i = 0; i < imagex.length; i++)
      imagex[i] = i;
    // Each row is an image number, a zero, then the two bytes of the current blendModes entry; the
    // numbers run 0 to 18 and then 20 to 23, skipping 19, so the 23 rows fill the 23 slots.
    short[][] imagey = new short[][] {
        { 0, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 1, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 2, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 3, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 4, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 5, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 6, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 7, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 8, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 9, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 10, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 11, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 12, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 13, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 14, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 15, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 16, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 17, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 18, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 20, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 21, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 22, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) },
        { 23, 0, (byte) ((blendModes[colorIndex] & 0xFF00) >> 8), (byte) (blendModes[colorIndex] & 0xFF) } };

    // Group 98 is read into a fresh 23-slot array; the slot positions below follow the row order
    // of imagey, so inserting a row shifts every later assignment.
    image = loadImages((byte) 98, new Image[imagex.length], imagex, imagey, (byte) -1, null);

    imgFire = image[0];
    checkImage = image[1];
    enemyImage = image[2];
    iconWide = image[3];
    ballImage = image[4];
    doorImage = image[5];
    // Two-frame sets are built as small arrays from consecutive slots, e.g. slots 6 and 7.
    frameImages = new Image[2];
    frameImages[0] = image[6];
    frameImages[1] = image[7];
    cellHighlight = image[8];
    cellImage = image[9];
    arrowLeft = image[10];
    arrowRight = image[11];
    cornerTL = image[12];
    cornerBL = image[13];
    cornerTR = image[14];
    cornerBR = image[15];
    arrowFrames = new Image[2];
    arrowFrames[0] = image[16];
    arrowFrames[1] = image[17];
    cursorImage3 = image[18];
    arrowHighlights = new Image[2];
    arrowHighlights[0] = image[19];
    arrowHighlights[1] = image[20];
    arrowDown = image[21];
    arrowUp = image[22];
  }

  // 清空游戏图片资源
  public static void releaseGameImages() {
    // imgFire is cleared along with the rest, so the next loadGameImages call reloads everything.
    imgFire = null;
    checkImage = null;
    enemyImage = null;
    iconWide = null;
    ballImage = null;
    doorImage = null;
    cellImage = null;
    cellHighlight = null;
    cursorImage3 = null;
    cornerTL = null;
    cornerBL = null;
    cornerTR = null;
    cornerBR = null;
    arrowRight = null;
    arrowLeft = null;
    arrowUp = null;
    arrowDown = null;
    // Slots are cleared before the arrays are dropped; the null checks let this run when nothing
    // was loaded.
    if (frameImages != null) {
      frameImages[0] = null;
      frameImages[1] = null;
    }
    if (arrowFrames != null) {
      arrowFrames[0] = null;
      arrowFrames[1] = null;
    }
    frameImages = null;
    arrowFrames = null;
    if (arrowHighlights != null) {
      arrowHighlights[0] = null;
      arrowHighlights[1] = null;
    }
    arrowHighlights = null;
  }

  // 加载背景及效果图片
  public static void loadEffectImages() {
    // Loads nothing while paused, busy or disabled, so a caller must call again once those flags
    // clear.
    if (paused || busyFlag || disabled)
      return;

    // 图片
    Image[] image = null;
    short[] imagex = null;
    short[][] imagey = null;

    // 加载背景
    try {
      // A failed background load is swallowed, leaving backgroundImage null while the item images
      // still load.
      if (backgroundImage == null)
        backgroundImage = Image.createImage("/h");
    } catch (Exception e) {
    }

    // Loads only when itemImages is null, reading rows 1 and 2 of group 99 tinted with blendFlags.
    if (itemImages == null) {
      imagex = new short[] { 0, 1 };
      imagey = new short[][] { { 1, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8),
          (byte) (blendFlags[colorIndex] & 0xFF) },
          { 2, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) } };

      image = loadImages((byte) 99, new Image[imagex.length], imagex, imagey, (byte) -1, null);
      itemImages = new Image[2];
      itemImages[0] = image[0];
      itemImages[1] = image[1];
    }
  }

  // 清空图片资源
  public static void unloadEffectImages() {
    // Collection runs both before and after the references are dropped, with clearIcons in
    // between.
    System.gc();
    backgroundImage = null;
    if (itemImages != null) {
      itemImages[0] = null;
      itemImages[1] = null;
    }
    itemImages = null;
    clearIcons();
    System.gc();
  }

  // 读取游戏状态
  public static void loadState(int flag) {
    // flag is a mask: 1 reads settings from record 1, 2 the best score from record 2, 4 a saved
    // game from record 3; zero does nothing.
    if (flag == 0x0)
      return;

    // Any IOException, including a record shorter than expected, ends loading silently and keeps
    // every field read so far.
    try {
      ByteArrayInputStream byteArrayInputStream = null;
      DataInputStream dataInputStream = null;

      if ((flag & 0x0001) == 0x0001) {
        byteArrayInputStream = openRecord(1);

        if (byteArrayInputStream != null) {
          dataInputStream = new DataInputStream(byteArrayInputStream);

          // 读取
          flags2 = dataInputStream.readShort();
          colorIndex = dataInputStream.readShort();

          // The six-bit field in bits 2 to 7 counts steps of five; e.g. field 18 is 90, giving
          // alarmMode 1 and alarmSpeed 30. threshold takes bits 8 to 12 times five, so field 5
          // gives 25.
          alarmMode = (byte) ((((flags2 & 0x00FC) >> 2) * 5) / 60);
          alarmSpeed = (byte) ((((flags2 & 0x00FC) >> 2) * 5) % 60);
          threshold = (byte) (((flags2 & 0x1F00) >> 8) * 5);

          // The trailing flagBits byte is optional; a record without it leaves flagBits unchanged.
          if (dataInputStream.available() >= 1)
            flagBits = dataInputStream.readByte();

          byteArrayInputStream.close();
          dataInputStream.close();
        } else {
          // 默认设置
          flags2 = (short) (flags2 | 0x0001);
          flags2 = (short) (flags2 | 0x0002);
          alarmMode = 1;
          alarmSpeed = 30;
          // The time field is cleared and set to 72, which is field 18, the value alarmMode 1 and
          // alarmSpeed 30 come from; the next two lines do the same for threshold with field 5.
          // Bits outside these fields keep their earlier values.
          flags2 = (short) ((flags2 & ~0x00FC) + 72);
          threshold = 5 * 5;
          flags2 = (short) ((flags2 & ~0x1F00) + 0x5 * 256);

          colorIndex = 0;
        }
      }

      if ((flag & 0x0002) == 0x0002) {
        // A missing record resets bestScore to 0, but a record with no bytes leaves it unchanged.
        byteArrayInputStream = openRecord(2);

        if (byteArrayInputStream != null) {
          dataInputStream = new DataInputStream(byteArrayInputStream);

          // 读取
          if (dataInputStream.available() >= 1)
            bestScore = dataInputStream.readInt();

          byteArrayInputStream.close();
          dataInputStream.close();
        } else
          bestScore = 0;
      }

      // 读取游戏状态
      if ((flag & 0x0004) == 0x0004) {
        // Attempted only when bit 13 of flags2 is set; if flag 1 is in the same call, that flags2
        // comes from the record 1 just read.
        if (((flags2 & 0x2000) >> 13) == 1) {
          byteArrayInputStream = openRecord(3);

          if (byteArrayInputStream != null) {
            dataInputStream = new DataInputStream(byteArrayInputStream);

            // resetGame2 runs before reading, so the restored values overwrite a fresh game state.
            resetGame2();

            // 读取
            hintLevel = dataInputStream.readByte();
            // hintLevel comes from the record and bounds this loop, so it must not exceed the
            // lengths of infoBytes, cellTally and cellCheck (4 each after resetItemArrays).
            for (int i = 0; i < hintLevel; i++) {
              infoBytes[i] = dataInputStream.readByte();
              cellTally[i] = dataInputStream.readByte();
              cellCheck[i] = dataInputStream.readByte();
            }
            if (exactlyOneActive()) {
              bgType = infoBytes[1];
            }

            activeItem = dataInputStream.readByte();
            // Only the low byte of each boardFlags[0] entry is replaced and the high byte is kept;
            // boardFlags[1] gets a byte copy, and each positive value takes one from its
            // cursorData count.
            for (int i = 0; i < boardFlags[0].length; i++) {
              byte value = dataInputStream.readByte();
              boardFlags[0][i] = (short) ((boardFlags[0][i] & 0xFF00) | (value & 0xFF));
              boardFlags[1][i] = (byte) (boardFlags[0][i] & 0xFF);
              if ((byte) (boardFlags[0][i] & 0xFF) > 0)
                cursorData[(byte) (boardFlags[0][i] & 0xFF)]--;
            }
            for (int i = 0; i < 7; i++)
              for (int j = 0; j < 7; j++) {
                // Each saved short is cut to its low byte. Low five bits of 31 mean empty and are
                // not counted, so a cell saved as 0xFF loads as empty.
                board[i][j] = dataInputStream.readShort();
                board[i][j] = (short) (board[i][j] & 0xFF);
                if ((board[i][j] & 0x001F) != 31)
                  cursorData[board[i][j] & 0x001F]--;
              }

            // These four ints, then flags2, follow in the order saveState writes them.
            animTarget = dataInputStream.readInt();
            bestTime = dataInputStream.readInt();
            boxY = dataInputStream.readInt();
            bonusTotal = dataInputStream.readInt();

            // 保留当前的 0x0002 位
            int temp = 0;
            // Bit 1 of flags2 comes from the current settings, not the save: if it is set now and
            // clear in the record, it stays set.
            if (((flags2 & 0x0002) >> 1) == 1)
              temp = 1;
            flags2 = dataInputStream.readShort();
            flags2 = (short) ((temp != 0) ? flags2 | 0x0002 : flags2 & ~0x0002);

            // Marks in flagBits that a game was restored, then derives the time values and
            // threshold from the loaded flags2 as for record 1.
            flagBits |= 0x0008;
            alarmMode = (byte) ((((flags2 & 0x00FC) >> 2) * 5) / 60);
            alarmSpeed = (byte) ((((flags2 & 0x00FC) >> 2) * 5) % 60);
            threshold = (byte) (((flags2 & 0x1F00) >> 8) * 5);

            byteArrayInputStream.close();
            dataInputStream.close();

            // 消除存档标志
            flags2 &= ~0x2000;
            // Bit 13 was just cleared in memory only; record 1 keeps it until saveState(1) writes
            // flags2 again.
            hasSavedGame = true;
          }
        } else if (byteArrayInputStream != null) {
          byteArrayInputStream.close();
          dataInputStream.close();
        }
      }
    } catch (IOException e) {
    }
  }

  // 保存游戏状态
  public static void saveState(int flag) {
    // Same mask as loadState; each set bit writes one record through a new in-memory stream.
    if (flag == 0x0)
      return;

    // Any exception, from a write or from saveRecord, silently skips the records not yet written.
    try {
      ByteArrayOutputStream byteArrayOutputStream = null;
      DataOutputStream dataOutputStream = null;

      if ((flag & 0x0001) == 0x0001) {
        byteArrayOutputStream = new ByteArrayOutputStream();

        dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        // Layout read back by loadState: flags2, colorIndex, then flagBits as one byte, so only
        // its low eight bits are kept.
        dataOutputStream.writeShort(flags2);
        dataOutputStream.writeShort(colorIndex);
        dataOutputStream.writeByte(flagBits);

        dataOutputStream.flush();
        byteArrayOutputStream.flush();

        saveRecord(1, byteArrayOutputStream);

        dataOutputStream.close();
        byteArrayOutputStream.close();
      }

      if ((flag & 0x0002) == 0x0002) {
        byteArrayOutputStream = new ByteArrayOutputStream();

        dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        dataOutputStream.writeInt(bestScore);

        dataOutputStream.flush();
        byteArrayOutputStream.flush();

        saveRecord(2, byteArrayOutputStream);

        dataOutputStream.close();
        byteArrayOutputStream.close();
      }

      // 存档
      if ((flag & 0x0004) == 0x0004) {
        byteArrayOutputStream = new ByteArrayOutputStream();

        dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        // 写入
        dataOutputStream.writeByte(hintLevel);
        // Writes hintLevel triples of infoBytes, cellTally and cellCheck; loadState reads them
        // back in the same interleaved order.
        for (int i = 0; i < hintLevel; i++) {
          dataOutputStream.writeByte(infoBytes[i]);
          dataOutputStream.writeByte(cellTally[i]);
          dataOutputStream.writeByte(cellCheck[i]);
        }

        dataOutputStream.writeByte(activeItem);

        // Only the low byte of each boardFlags[0] entry is saved, the part loadState replaces.
        for (int i = 0; i < boardFlags[0].length; i++)
          dataOutputStream.writeByte(boardFlags[0][i] & 0xFF);

        // 空格或带 0x0020 位的格子写为 0xFF
        for (int i = 0; i < 7; i++)
          for (int j = 0; j < 7; j++) {
            int temp = board[i][j];
            // Empty cells and cells with bit 0x0020 become 0xFF, whose low five bits are 31, so
            // loadState treats them as empty; e.g. 0x0025 is saved as 0xFF.
            if (((board[i][j] & 0x001F) == 31) || (((board[i][j] & 0x0020) >> 5) == 1))
              temp = 0xFF;
            dataOutputStream.writeShort(temp);
          }

        dataOutputStream.writeInt(animTarget);
        dataOutputStream.writeInt(bestTime);
        dataOutputStream.writeInt(boxY);
        dataOutputStream.writeInt(bonusTotal);

        // 存档标志
        flags2 |= 0x2000;
        // flags2 gains bit 13 before it is written, so record 3 carries it. Record 1 is written
        // earlier in the call, and loadState checks the copy in record 1, so that copy has the bit
        // only if record 1 is saved again after this.
        dataOutputStream.writeShort(flags2);

        dataOutputStream.flush();
        byteArrayOutputStream.flush();

        saveRecord(3, byteArrayOutputStream);

        dataOutputStream.close();
        byteArrayOutputStream.close();
      }
    } catch (Exception e) {
    }
  }

  /**
   * 7 by 7 grid; the low five bits of a cell hold a piece value, with 31 for empty, and bit 0x0020
   * keeps a cell out of the save.
   */
  public static short[][] board;

  /**
   * Two parallel rows: the low byte of row 0 is saved and restored, and row 1 holds a copy of it
   * after loading.
   */
  public static short[][] boardFlags;

  /**
   * Indexes blendModes and blendFlags, so it must stay in 0 to 6; stored in record 1.
   */
  public static short colorIndex;

  public static int flagBits;// 标志位

  public static byte[] cellTally;

  public static int hintLevel;

  public static byte[] cellCheck;

  /**
   * Bits 8 to 12 of flags2 times five; finalizeScore compares bestTime against a third of it.
   */
  public static byte threshold;

  public static int bestScore;// 最高分

  public static int dragOffset;
  public static int actionTimer;
  public static int wordLength;

  public static int actionCode;

  public static boolean paused;
  public static boolean disabled;

  public static int actionPoints;

  public static int bonusTotal;

  public static boolean animating;
  public static boolean busyFlag;

  public static Image arrowRight;
  public static Image arrowLeft;
  public static Image arrowUp;
  public static Image arrowDown;

  public static byte bgType;

  // 方块
  public static Image cellImage;
  public static Image cellHighlight;

  public static Image enemyImage;

  public static int altCol;
  public static int altDir;
  public static int altScore;

  public static Image cornerTL;
  public static Image cornerBL;
  public static Image ballImage;
  public static Image doorImage;

  public static Image cornerTR;
  public static Image cornerBR;
  public static int animTarget;
  public static Image imgFire;
  public static Image checkImage;
  public static Image iconWide;

  public static Image cursorImage3;

  public static int animFrame2;

  public static Image iconBottomRight;
  public static Image cursorImage2;

  public static Image iconBottomLeft;
  public static Image markerImage;

  public static int chosenState;

  public static int hintWeight;

  public static Image cursorImage;

  public static Image bannerMidLeft;
  public static Image bannerMidRight;

  public static Image bannerRight;
  public static Image[] tempImages;

  /**
   * finalizeScore divides boxY by it when nonzero and picks the larger multiplier when it is at
   * most threshold / 3.
   */
  public static int bestTime;

  // 重新分配道具数组并清零
  public static void resetItemArrays() {
    // Drops the old arrays and allocates four-slot cellTally and cellCheck, then zeroes boxY and
    // bonusTotal for a new game.
    releaseItemArrays();
    cellTally = new byte[4];
    cellCheck = new byte[4];
    for (int i = 0; i < cellTally.length; i++)
      cellTally[i] = 0;
    // Also clears animating.
    clearItemCounts();
    boxY = 0;
    bonusTotal = 0;
  }

  // 按两个等级累加分数
  public static void addTierScore() {
    // Adds by level tier 1 to 6 (0, 4, 8, 16, 32, 64) and by combo tier 0 to 7, with 850 for any
    // other combo tier; e.g. tiers 3 and 2 add 8 + 25 = 33.
    switch (levelTier()) {
      case 1:
        boxY += 0;
        break;
      case 2:
        boxY += 4;
        break;
      case 3:
        boxY += 8;
        break;
      case 4:
        boxY += 16;
        break;
      case 5:
        boxY += 32;
        break;
      case 6:
        boxY += 64;
        break;
      default:
        break;
    }
    switch (comboTier()) {
      case 0:
        boxY += 1;
        break;
      case 1:
        boxY += 15;
        break;
      case 2:
        boxY += 25;
        break;
      case 3:
        boxY += 42;
        break;
      case 4:
        boxY += 78;
        break;
      case 5:
        boxY += 150;
        break;
      case 6:
        boxY += 250;
        break;
      case 7:
        boxY += 465;
        break;
      default:
        boxY += 850;
        break;
    }
  }

  // 计算最终分数并更新最高分
  public static void finalizeScore() {
    // Worked example: boxY 330, bestTime 6, threshold 25 gives 330 / 6 = 55; infoBytes[activeItem]
    // 0 and 6 <= 25 / 3 = 8 gives 825; bgType 1 gives 8250; with bonusTotal 0, doubling gives
    // 16500.
    if (bestTime != 0)
      boxY /= bestTime;
    // All steps use integer division, so threshold / 3 rounds down and boxY loses any remainder.
    if (infoBytes[activeItem] == 0) {
      if (bestTime <= threshold / 3)
        boxY *= 15;
      else
        boxY *= 14;
    } else if (bestTime <= threshold / 3)
      boxY *= 9;
    else
      boxY *= 8;
    // bgType 1 and 2 pick 10 and 15; any other value multiplies by 20.
    switch (bgType) {
      case 1:
        boxY *= 10;
        break;
      case 2:
        boxY *= 15;
        break;
      default:
        boxY *= 20;
        break;
    }
    if (bonusTotal > 0)
      boxY /= bonusTotal;
    boxY *= 2;
    // The result is held to 0 through 99999 before it may replace bestScore.
    if (boxY < 0)
      boxY = 0;
    if (boxY > 99999)
      boxY = 99999;
    if (bestScore < boxY)
      bestScore = boxY;
  }

  /**
   * Zeroes cellCheck in place, so the array must already be allocated, as resetItemArrays does.
   */
  public static void clearItemCounts() {
    for (int i = 0; i < cellCheck.length; i++)
      cellCheck[i] = 0;
    animating = false;
  }

  /**
   * After this, clearItemCounts, loadState and saveState need the arrays allocated again before
   * they use them.
   */
  public static void releaseItemArrays() {
    cellTally = null;
    cellCheck = null;
  }

  public static void loadDigitImages() {
    Image[] image = null;
    short[] imagex = null;
    short[][] imagey = null;

    tempImages = new Image[2];
    // Ten rows of group 99 tinted by blendFlags, with image numbers 0 and then 3 to 11; output
    // slot k follows row k.
    imagex = new short[10];
    for (short i = 0; i < imagex.length; i++)
      imagex[i] = i;

    imagey = new short[][] { { 0, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8),
        (byte) (blendFlags[colorIndex] & 0xFF) },
        { 3, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 4, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 5, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 6, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 7, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 8, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 9, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 10, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) },
        { 11, 0, (byte) ((blendFlags[colorIndex] & 0xFF00) >> 8), (byte) (blendFlags[colorIndex] & 0xFF) } };

    image = loadImages((byte) 99, new Image[imagex.length], imagex, imagey, (byte) -1, null);
    // Slots 0 and 1 go to tempImages, and slot 0 is also used as cursorImage.
    tempImages[0] = image[0];
    tempImages[1] = image[1];

    cursorImage = tempImages[0];
    iconBottomRight = image[2];
    iconBottomLeft = image[3];
    cursorImage2 = image[4];
    markerImage = image[5];

    bannerLeft = image[6];
    bannerMidLeft = image[7];
    bannerMidRight = image[8];
    bannerRight = image[9];
  }

  /**
   * Clears every image loadDigitImages sets, including both tempImages slots.
   */
  public static void releaseBlockImages() {
    iconBottomLeft = null;
    cursorImage2 = null;
    markerImage = null;
    iconBottomRight = null;

    if (tempImages != null) {
      tempImages[0] = null;
      tempImages[1] = null;
      tempImages = null;
    }
    cursorImage = null;
    bannerLeft = null;
    bannerRight = null;
    bannerMidLeft = null;
    bannerMidRight = null;
  }
}
