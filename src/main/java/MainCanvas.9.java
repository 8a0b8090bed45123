/*
 * Finds the words that can be made on a 7x7 letter grid by putting up to six candidate letters
 * from attrTable[1] onto blocked cells before and after each run of grid letters, and runs the
 * staged loading and freeing of game resources. generateGrid gets start cells from
 * findNextStartCell, first for direction 0 and then for direction 1. tryPlaceWord backtracks over
 * letters put in front of a run, and fillWordForward backtracks over letters put after it.
 * canPlaceLetter checks each placed letter's crossing word, searchInFolio looks up every candidate
 * string, and decodeResult steers the search. recordSolution pages the matches into a ten-slot
 * table, and the methods pass their data through shared static fields rather than parameters.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener
{
  // A grid cell whose low five bits are 31, or whose 0x20 flag is set, is blocked and ends a word.
  // Direction 0 walks along the first grid index, direction 1 along the second one.

  public static Player player = null;
  public static int playerState = 0;
  public static int canvasWidth;
  public static int canvasHeight;
  public static int frameCounter;
  public static int[] colorTable;
  public static byte[] resourceData;
  public static int keyCode;
  public static int[] letterCounts = new int[26];
  public static int selectedIndex = -1;
  public static int menuIndex;
  public static int menuCount;
  public static byte[][] levelData;
  public static int[] scoreTable;
  public static short[] keyActions = {7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 33, -1, 4, 7,
      105, -1, 98, 99, 103, -1, -1, 41, -1, 4};
  /**
   * Ten masks; menuKeyMasks below repeats the first four of them.
   */
  public static int[] keyMasks = {17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072};
  public static int[] menuKeyMasks = {17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768};
  public static int scrollOffset;
  public static int[] highScores;
  public static int tickCount;
  public static Image[] animStep;
  public static int anim = 0;
  public static int gameState;
  public static Random random = new Random();
  public static boolean sounds;
  public static int textIndex = 0;
  public static int menuState = -1;
  public static int cursorX;
  public static int cursorY;
  public static int dialogState;
  public static boolean paused;
  public static int timer;
  public static int timerLimit;
  public static boolean forceSelect = false;
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;
  public static int gridX;
  public static int gridY;
  public static int cellWidth;
  public static int cellHeight;
  public static int buttonX;
  public static int buttonY;
  public static int buttonWidth;
  public static int buttonHeight;
  public static int textX;
  public static int textY;
  public static int bonusPoints;
  public static int levelNumber;
  public static int levelCount;
  public static Image background;
  /**
   * Indexed by the low five bits of a grid cell, so only indices 0 to 29 map to a character; 31 is
   * the blocked marker and never reaches this table in the shown code.
   */
  public static char[] charMapping = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
      'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00fc', '\u00f1'};
  /**
   * Read after every searchInFolio call. Value 1 counts as a full match in canPlaceLetter and
   * recordSolution, 2 lets the search go on without recording, and 3 makes fillWordForward drop
   * the last letter.
   */
  public static short decodeResult = 0;
  /**
   * 0 or 1; any other value makes the search methods fall through their default cases and do
   * nothing.
   */
  public static short direction = 0;
  /**
   * Letters of the string being built, with charQueue[0] lying at grid position (edgeRowPos,
   * edgeColPos). It must hold at least one more entry than the longest run, because prependLetter
   * shifts into index wordSize.
   */
  public static byte[] charQueue;
  public static int wordSize;
  public static int hintCount;
  /**
   * Bit i is set while candidate i of attrTable[1] is used after the word. Six candidates need
   * bits 0 to 5 of the byte.
   */
  public static byte charInUse;
  /**
   * Bit i is set while candidate i is used in front of the word. tryPlaceLetter checks both masks,
   * so each candidate is placed at most once per string.
   */
  public static byte crossingInUse;
  /**
   * Scan position of findNextStartCell. A word found there begins at this cell.
   */
  public static int currentRow;
  public static int currentCol;
  /**
   * Grid position of charQueue[0]. prependLetter moves it back and advanceWordStart moves it
   * forward, so that edge plus wordSize always gives the cell just after the string.
   */
  public static int edgeRowPos;
  public static int edgeColPos;
  /**
   * Candidate index chosen at each depth of the forward backtracking, indexed by wordQueueIndex.
   * The stored value is also where the next retry resumes.
   */
  public static int[] newCharWords;
  /**
   * Same as newCharWords for the letters in front of the word, indexed by innerLoopCount.
   */
  public static int[] crossingWords;
  public static int wordQueueIndex;
  public static int innerLoopCount;
  /**
   * Scratch buffer for the crossing word built by canPlaceLetter.
   */
  public static byte[] cryptWord;
  public static int cryptWordSize;
  /**
   * Ten slots of seven bytes. A slot whose first byte is -1 is free, and solutionScores holds one
   * score per slot.
   */
  public static byte[] solutionData;
  public static short[] solutionScores;
  /**
   * Number of the match at which the last search stopped. On the next call, matches up to this
   * count are skipped before storing starts again.
   */
  public static int savedFieldIndex;
  /**
   * Counts matches since the current start cell was found; findNextStartCell and generateGrid
   * reset it to 0.
   */
  public static int fieldIndex;
  /**
   * Start cell and direction at which generateGrid stopped. A row of -1 means a fresh search from
   * the top.
   */
  public static int row;
  public static int col;
  public static short prevDir;
  /**
   * True while recordSolution stores matches. It is false while a resumed search is still skipping
   * matches that were already stored.
   */
  public static boolean tail;
  public static MainCanvas instance;
  /**
   * Indexed [first][second] with both in 0..6. Low five bits give a charMapping index, 31 or bit
   * 0x20 marks a blocked cell.
   */
  public static short[][] grid;
  /**
   * Row 1 holds the six candidate letters, whose low byte is a charMapping index.
   */
  public static short[][] attrTable;
  public static int foundCount;
  public static int targetCount;
  public static int points;
  public static boolean stateReady = false;
  public static int loadProgress;
  public static boolean bonusMode = false;
  public static int lastKey;
  public int chunkIndex;

  /**
   * Moves (currentRow, currentCol) to the next cell where a word can start in the current
   * direction and returns false once the scan leaves the grid. Scanning begins at index 1 of the
   * walked axis, so the cell before it is always in range.
   */
  public static boolean findNextStartCell()
  {
    switch (direction)
    {
      case 0:
      {
        boolean scanCell;
        // When the walked index has run off the end, it restarts at 1. scanCell false means the
        // other index must first be advanced by one, while a value already at 7 ends the scan.
        if (currentRow >= 7)
        {
          currentRow = 1;
          scanCell = currentCol >= 7;
        }
        else
        {
          scanCell = true;
        }

        while (true)
        {
          if (scanCell)
          {
            // With a letter in the current cell, it counts as a start only if the cell before it
            // is blocked. A blocked cell counts as a start only if a letter sits next to it across
            // the walked direction.
            if (currentCol < 7)
            {
              // not the first free cell of a word in this direction
              if (((grid[currentRow - 1][currentCol] & 0x1f) != 31 && (grid[currentRow - 1][currentCol] & 0x20) >> 5 != 1
                  || (grid[currentRow][currentCol] & 0x1f) == 31 || (grid[currentRow][currentCol] & 0x20) >> 5 == 1) && (currentCol <= 0
                  || (grid[currentRow][currentCol] & 0x1f) != 31 && (grid[currentRow][currentCol] & 0x20) >> 5 != 1
                  || (grid[currentRow][currentCol - 1] & 0x1f) == 31 || (grid[currentRow][currentCol - 1] & 0x20) >> 5 == 1)
                  && (currentCol >= 6 || (grid[currentRow][currentCol] & 0x1f) != 31 && (grid[currentRow][currentCol] & 0x20) >> 5 != 1
                  || (grid[currentRow][currentCol + 1] & 0x1f) == 31 || (grid[currentRow][currentCol + 1] & 0x20) >> 5 == 1))
              {
                // Only indices 1 to 5 are tested here. For example, skipping at currentRow 5
                // resets it to 1 and moves currentCol on by one.
                currentRow++;
                if (currentRow >= 6)
                {
                  currentRow = 1;
                  scanCell = currentCol >= 7;
                  continue;
                }
                scanCell = true;
                continue;
              }
              // The match counter restarts for every start cell, and recordSolution's paging
              // depends on that.
              fieldIndex = 0;
              return true;
            }
            return false;
          }
          currentCol++;
          scanCell = true;
        }
      }

      case 1:
      {
        boolean scanCell;
        if (currentCol >= 7)
        {
          currentCol = 1;
          scanCell = currentRow >= 7;
        }
        else
        {
          scanCell = true;
        }

        while (true)
        {
          if (scanCell)
          {
            if (currentRow < 7)
            {
              // not the first free cell of a word in this direction
              if (((grid[currentRow][currentCol - 1] & 0x1f) != 31 && (grid[currentRow][currentCol - 1] & 0x20) >> 5 != 1
                  || (grid[currentRow][currentCol] & 0x1f) == 31 || (grid[currentRow][currentCol] & 0x20) >> 5 == 1) && (currentRow <= 0
                  || (grid[currentRow][currentCol] & 0x1f) != 31 && (grid[currentRow][currentCol] & 0x20) >> 5 != 1
                  || (grid[currentRow - 1][currentCol] & 0x1f) == 31 || (grid[currentRow - 1][currentCol] & 0x20) >> 5 == 1)
                  && (currentRow >= 6 || (grid[currentRow][currentCol] & 0x1f) != 31 && (grid[currentRow][currentCol] & 0x20) >> 5 != 1
                  || (grid[currentRow + 1][currentCol] & 0x1f) == 31 || (grid[currentRow + 1][currentCol] & 0x20) >> 5 == 1))
              {
                // Mirrors direction 0 with the two indices swapped.
                currentCol++;
                if (currentCol >= 6)
                {
                  currentCol = 1;
                  scanCell = currentRow >= 7;
                  continue;
                }
                scanCell = true;
                continue;
              }
              fieldIndex = 0;
              return true;
            }
            return false;
          }
          currentRow++;
          scanCell = true;
        }
      }

      default:
        break;
    }
    return false;
  }

  /**
   * Picks the next unused candidate for the current depth. The search starts at that depth's
   * stored index, so retries never try the same candidate twice. Mode 0 serves letters after the
   * word, mode 1 letters in front. It returns false when candidates up to 5 are exhausted.
   */
  public static boolean tryPlaceLetter(int mode)
  {
    switch (mode)
    {
      case 0:
      {
        // letters of the word itself
        for (int i = newCharWords[wordQueueIndex]; i < 6; i++)
        {
          // A candidate already placed on either side of the word is passed over.
          if ((charInUse & 1 << i) != 1 << i && (crossingInUse & 1 << i) != 1 << i)
          {
            charInUse |= 1 << i;
            newCharWords[wordQueueIndex] = i;
            return true;
          }
        }
      }
        break;

      case 1:
      {
        // letters placed in front of the word
        for (int i = crossingWords[innerLoopCount]; i < 6; i++)
        {
          if ((crossingInUse & 1 << i) != 1 << i && (charInUse & 1 << i) != 1 << i)
          {
            crossingInUse |= 1 << i;
            crossingWords[innerLoopCount] = i;
            return true;
          }
        }
      }
        break;

      default:
        break;
    }

    return false;
  }

  /**
   * Runs the whole search for one start cell at (i, j). It gathers the letters already in the
   * grid, extends them forward, then tries every chain of candidate letters in front of them. Each
   * chain is checked crosswise and looked up, and every usable prefix is extended forward again.
   * It returns false only when recordSolution stops the search because the table is full.
   */
  public static boolean tryPlaceWord(int i, int j)
  {
    try
    {
      // collect the letters already in the grid from the start position on
      int k = 0;
      switch (direction)
      {
        case 0:
          // wordSize is not reset here; generateGrid sets it to 0 before each call.
          for (; i + k < 7 && (grid[i + k][j] & 0x1f) != 31 && (grid[i + k][j] & 0x20) >> 5 != 1; k++)
          {
            charQueue[k] = (byte) charMapping[grid[i + k][j] & 0x1f];
            wordSize++;
          }
          break;

        case 1:
          for (; j + k < 7 && (grid[i][j + k] & 0x1f) != 31 && (grid[i][j + k] & 0x20) >> 5 != 1; k++)
          {
            charQueue[k] = (byte) charMapping[grid[i][j + k] & 0x1f];
            wordSize++;
          }
          break;

        default:
          break;
      }

      // Sets decodeResult for the bare grid run, which the first end-of-line check in
      // fillWordForward reads.
      searchInFolio(charQueue, wordSize);
      edgeRowPos = currentRow;
      edgeColPos = currentCol;

      // If the start cell is blocked, no letters were gathered and the first letter in front of
      // the word will go onto this cell. Moving the edge one step ahead lets prependLetter step
      // back onto it.
      if ((grid[i][j] & 0x1f) != 31 && (grid[i][j] & 0x20) >> 5 != 1)
      {
        if (!fillWordForward())
          return false;
      }
      else
      {
        switch (direction)
        {
          case 0:
            edgeRowPos++;
            break;

          case 1:
            edgeColPos++;
            break;

          default:
            break;
        }
      }

      // Depth 0 of the backward search starts with candidate 0 and nothing used in front.
      crossingInUse = 0;
      innerLoopCount = 0;
      crossingWords[innerLoopCount] = 0;

      boolean done = false;

      // backtracking over the letters put in front of the word
      while (!done)
      {
        // No cell is left in front of the string, so the last letter placed in front must be taken
        // back. A depth of 0 means every chain has been tried.
        if ((direction == 0 ? edgeRowPos : edgeColPos) <= 0)
        {
          if (innerLoopCount == 0)
            return true;

          innerLoopCount--;
          while (!advanceWordStart()) ;
        }

        // When depth 0 has no candidates left, the backward search is complete.
        while (!tryPlaceLetter(1))
        {
          if (innerLoopCount == 0)
          {
            done = true;
            break;
          }

          innerLoopCount--;
          while (!advanceWordStart()) ;
        }

        if (done)
          return true;

        // Puts the candidate in front, moving the edge onto the cell it occupies; canPlaceLetter
        // then checks that same cell.
        prependLetter((byte) charMapping[(byte) (attrTable[1][crossingWords[innerLoopCount]] & 0xff)]);

        if (!canPlaceLetter(edgeRowPos, edgeColPos,
            (byte) charMapping[(byte) (attrTable[1][crossingWords[innerLoopCount]] & 0xff)]))
        {
          // Removes the rejected letter and moves that depth on to its next candidate.
          advanceWordStart();
        }
        else
        {
          // Pulls in any grid letters lying directly before the new letter, so that the looked-up
          // string covers the full run.
          prependCrossingLetters();
          searchInFolio(charQueue, wordSize);

          switch (decodeResult)
          {
            case 1:
              if (!recordSolution())
                return false;
            // Falls through from case 1, so a full match is recorded and then also extended
            // forward. If the start cell was blocked, the grid letters after the string are added
            // first.
            case 2:
              if ((grid[i][j] & 0x1f) == 31 || (grid[i][j] & 0x20) >> 5 == 1)
                appendCrossingLetters();
              if (!fillWordForward())
                return false;
              break;

            default:
              break;
          }

          // The search goes one level deeper for every decodeResult, not only 1 and 2.
          crossingWords[++innerLoopCount] = 0;
        }
      }

      return true;
    }
    catch (Exception ex)
    {
      // Any exception ends the search for this start cell as if it had finished, so generateGrid
      // goes on to the next one.
      return true;
    }
  }

  /**
   * Backtracking search that appends candidate letters after the current string and looks up each
   * result. Letters in front, tracked by crossingInUse, stay excluded. It returns false only when
   * recordSolution stops the search.
   */
  public static boolean fillWordForward()
  {
    // Only the forward mask is cleared, so letters already placed in front of the word remain
    // unavailable.
    charInUse = 0;
    wordQueueIndex = 0;
    newCharWords[wordQueueIndex] = 0;
    boolean done = false;

    // backtracking over the letters appended to the word
    while (true)
    {
      // The string reaches the grid's end; for example, edgeRowPos 2 with wordSize 5 gives 7, with
      // no cell left after the word.
      if ((direction == 0 ? edgeRowPos : edgeColPos) + wordSize >= 7)
      {
        // end of the line reached
        if (wordQueueIndex == 0)
          return true;

        // The string is stripped back, dropping grid letters, until a placed letter is freed for
        // its next candidate.
        if ((decodeResult == 1) || (decodeResult == 2))
        {
          wordQueueIndex--;
          while (!backtrackLetter()) ;
        }
      }

      // When depth 0 has no candidates left, every forward extension has been tried.
      while (!tryPlaceLetter(0))
      {
        if (wordQueueIndex == 0)
        {
          done = true;
          break;
        }

        wordQueueIndex--;
        while (!backtrackLetter()) ;
      }

      if (done)
        return true;

      // Appends the candidate; its cell is edge plus wordSize minus 1 along the current direction.
      appendLetter((byte) charMapping[(byte) (attrTable[1][newCharWords[wordQueueIndex]] & 0xff)]);

      // The new letter must also form a valid crossing word; if not, it is removed and the same
      // depth tries its next candidate.
      if (!canPlaceLetter(edgeRowPos + (direction == 0 ? wordSize - 1 : 0),
          edgeColPos + (direction == 1 ? wordSize - 1 : 0),
          (byte) charMapping[(byte) (attrTable[1][newCharWords[wordQueueIndex]] & 0xff)]))
      {
        backtrackLetter();
        continue;
      }

      // Grid letters directly after the new letter join the string, so the lookup sees the whole
      // run up to the next blocked cell.
      appendCrossingLetters();
      searchInFolio(charQueue, wordSize);

      switch (decodeResult)
      {
        case 1:
          if (!recordSolution())
            return false;
          break;

        case 2:
          break;

        // Strips the string back to the last placed letter and advances that depth.
        case 3:
          while (!backtrackLetter()) ;
          continue;

        default:
          continue;
      }

      // Cases 1 and 2 go one depth deeper with candidate 0.
      newCharWords[++wordQueueIndex] = 0;
    }
  }

  /**
   * Inserts a letter at the front of the string and moves the edge back one cell, so the string
   * still ends at the same cell.
   */
  public static void prependLetter(byte ri)
  {
    for (int i = wordSize; i > 0; i--)
      charQueue[i] = charQueue[i - 1];

    charQueue[0] = ri;
    wordSize++;

    switch (direction)
    {
      case 0:
        edgeRowPos--;
        return;

      case 1:
        edgeColPos--;
        break;

      default:
        break;
    }
  }

  public static void appendLetter(byte ri)
  {
    charQueue[++wordSize - 1] = ri;
  }

  /**
   * Appends the grid letters that follow the string, stopping at a blocked cell or the grid's
   * edge.
   */
  public static void appendCrossingLetters()
  {
    switch (direction)
    {
      case 0:
      {
        int i;
        // The cell just after the string; for example, edgeRowPos 1 with wordSize 3 starts at
        // index 4.
        if ((i = edgeRowPos + wordSize) >= 7)
          return;

        while ((grid[i][edgeColPos] & 0x1f) != 31 && (grid[i][edgeColPos] & 0x20) >> 5 != 1)
        {
          charQueue[++wordSize - 1] = (byte) charMapping[grid[i][edgeColPos] & 0x1f];
          if (++i >= 7)
            return;
        }
      }
        break;

      case 1:
      {
        int i;
        if ((i = edgeColPos + wordSize) >= 7)
          return;

        while ((grid[edgeRowPos][i] & 0x1f) != 31 && (grid[edgeRowPos][i] & 0x20) >> 5 != 1)
        {
          charQueue[++wordSize - 1] = (byte) charMapping[grid[edgeRowPos][i] & 0x1f];
          if (++i >= 7)
            return;
        }
      }
        break;

      default:
        break;
    }
  }

  /**
   * Prepends the grid letters directly before the string, stopping at a blocked cell or index 0.
   * Each prependLetter moves the edge back, so the loop always looks one cell further.
   */
  public static void prependCrossingLetters()
  {
    switch (direction)
    {
      case 0:
        if (edgeRowPos - 1 < 0)
          return;

        while ((grid[edgeRowPos - 1][edgeColPos] & 0x1f) != 31 && (grid[edgeRowPos - 1][edgeColPos] & 0x20) >> 5 != 1)
        {
          prependLetter((byte) charMapping[grid[edgeRowPos - 1][edgeColPos] & 0x1f]);
          if (edgeRowPos - 1 < 0)
            return;
        }
        break;

      case 1:
        if (edgeColPos - 1 < 0)
          return;

        while ((grid[edgeRowPos][edgeColPos - 1] & 0x1f) != 31 && (grid[edgeRowPos][edgeColPos - 1] & 0x20) >> 5 != 1)
        {
          prependLetter((byte) charMapping[grid[edgeRowPos][edgeColPos - 1] & 0x1f]);
          if (edgeColPos - 1 < 0)
            return;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Removes the last letter of the string. It returns false when that letter came from the grid,
   * so callers loop until a placed letter is freed. A freed candidate's index is raised so the
   * next try starts after it.
   */
  public static boolean backtrackLetter()
  {
    // Grid position of the last letter, at edge plus wordSize minus 1 along the current direction.
    int i = edgeRowPos + (direction == 0 ? wordSize - 1 : 0);
    int j = edgeColPos + (direction == 1 ? wordSize - 1 : 0);
    if ((grid[i][j] & 0x1f) != 31 && (grid[i][j] & 0x20) >> 5 != 1)
    {
      // the last letter came from the grid, just drop it
      wordSize--;
      return false;
    }

    // free the current letter and move on to the next candidate
    charInUse &= ~(1 << newCharWords[wordQueueIndex]);
    // Raising the stored index makes tryPlaceLetter resume with the next candidate at this depth.
    newCharWords[wordQueueIndex]++;
    wordSize--;

    return true;
  }

  /**
   * Removes the first letter of the string and moves the edge forward. It returns false for a grid
   * letter, so callers loop until a placed letter is freed. With an empty string it returns true
   * at once.
   */
  public static boolean advanceWordStart()
  {
    if ((grid[edgeRowPos][edgeColPos] & 0x1f) != 31 && (grid[edgeRowPos][edgeColPos] & 0x20) >> 5 != 1)
    {
      // the first letter came from the grid, just drop it
      if (wordSize == 0)
        return true;

      for (int i = 0; i < wordSize - 1; i++)
        charQueue[i] = charQueue[i + 1];

      wordSize--;

      switch (direction)
      {
        case 0:
          edgeRowPos++;
          break;

        case 1:
          edgeColPos++;
          break;

        default:
          break;
      }

      return false;
    }

    // free the current letter and move on to the next candidate
    crossingInUse &= ~(1 << crossingWords[innerLoopCount]);
    // The next tryPlaceLetter at this depth starts after the freed candidate.
    crossingWords[innerLoopCount]++;

    for (int i = 0; i < wordSize - 1; i++)
      charQueue[i] = charQueue[i + 1];

    wordSize--;

    switch (direction)
    {
      case 0:
        edgeRowPos++;
        break;

      case 1:
        edgeColPos++;
        break;

      default:
        break;
    }

    return true;
  }

  /**
   * Checks the word that runs across the current direction through cell (i, j) with letter ri in
   * it. A lone letter with no neighbours always passes, otherwise it passes only if the lookup
   * gives decodeResult 1.
   */
  public static boolean canPlaceLetter(int i, int j, byte ri)
  {
    cryptWordSize = 0;
    switch (direction)
    {
      case 0:
      {
        // check the word running across the placed letter
        int start = j;
        int end = j;

        // Extends across to the first and last neighbouring grid letters. For example, placing at
        // (4,2) with letters at (4,3) and (4,4) and (4,1) blocked gives start 2 and end 4, a
        // three-letter word.
        for (; start > 0 && (grid[i][start - 1] & 0x1f) != 31 && (grid[i][start - 1] & 0x20) >> 5 != 1; start--) ;
        for (; end < 6 && (grid[i][end + 1] & 0x1f) != 31 && (grid[i][end + 1] & 0x20) >> 5 != 1; end++) ;

        if (end - start == 0)
          return true;

        for (int l = start; l <= end; l++)
          cryptWord[cryptWordSize++] = (l == j ? ri : (byte) charMapping[grid[i][l] & 0x1f]);

        searchInFolio(cryptWord, cryptWordSize);
        return decodeResult == 1;
      }

      case 1:
      {
        // check the word running across the placed letter
        int start = i;
        int end = i;

        for (; start > 0 && (grid[start - 1][j] & 0x1f) != 31 && (grid[start - 1][j] & 0x20) >> 5 != 1; start--) ;
        for (; end < 6 && (grid[end + 1][j] & 0x1f) != 31 && (grid[end + 1][j] & 0x20) >> 5 != 1; end++) ;

        if (end - start == 0)
          return true;

        for (int l = start; l <= end; l++)
          cryptWord[cryptWordSize++] = (l == i ? ri : (byte) charMapping[grid[l][j] & 0x1f]);

        searchInFolio(cryptWord, cryptWordSize);
        return decodeResult == 1;
      }

      default:
        return false;
    }
  }

  /**
   * Searches every start cell, first in direction 0 and then in direction 1. It returns false when
   * the solution table fills, leaving row, col and prevDir so the next call resumes at that cell.
   * It returns true when the whole grid is done.
   */
  public static boolean generateGrid()
  {
    wordSize = 0;
    clearSolutionTable();
    fieldIndex = 0;
    boolean finished = false;
    short startDirection = 0;

    // a search that stopped early resumes from row, col and prevDir
    lines:
    while (true)
    {
      direction = startDirection;
      while (!finished)
      {
        // Fresh search: the walked index starts at 1 and the other index at 0.
        if (row == -1)
        {
          if (direction == 0)
          {
            currentRow = 1;
            currentCol = 0;
          }
          else
          {
            currentRow = 0;
            currentCol = 1;
          }

          // No start cell was found in this direction. Direction 1 ends the search, and with a
          // letter in the centre cell the search restarts directly in direction 1.
          if (!findNextStartCell())
          {
            if (direction == 1)
              return true;

            if ((grid[3][3] & 0x1f) != 31 && (grid[3][3] & 0x20) >> 5 != 1)
            {
              startDirection = 1;
              continue lines;
            }
            // With the centre cell blocked, (3,3) is used as the only start cell for direction 0.
            currentCol = 3;
            currentRow = 3;
          }
        }
        else
        {
          // Resuming at the stopped cell. tail is cleared so that recordSolution skips matches up
          // to savedFieldIndex before storing again.
          direction = prevDir;
          currentRow = row;
          currentCol = col;
          tail = false;
        }

        // Per start cell, the string and both candidate masks are cleared before the search.
        do
        {
          edgeRowPos = currentRow;
          edgeColPos = currentCol;
          wordSize = 0;
          charInUse = 0;
          crossingInUse = 0;
          if (!tryPlaceWord(currentRow, currentCol))
          {
            row = currentRow;
            col = currentCol;
            prevDir = direction;
            return false;
          }
          // Steps past the current start cell so that findNextStartCell does not return it again.
          if (direction == 0)
            currentRow++;
          else
            currentCol++;
        } while (findNextStartCell());

        if (direction == 0)
          direction = 1;
        else
          finished = true;
        // The next direction, or the next call, begins with a fresh scan.
        row = -1;
      }

      resetKeyState();
      resetFrameTime();
      return true;
    }
  }

  /**
   * Counts a match and stores it while tail is set. When writing reaches byte 63 it saves the
   * count and returns false to stop the search. While tail is clear, it only counts until the
   * saved count is reached, then clears the table and starts storing.
   */
  public static boolean recordSolution()
  {
    fieldIndex++;
    if (tail)
    {
      // With a blocked start cell, a string ending before index 3 is not stored; for example, edge
      // 1 and wordSize 2 give 3, letters at indices 1 and 2 only.
      if (((grid[currentRow][currentCol] & 0x1f) == 31 || (grid[currentRow][currentCol] & 0x20) >> 5 == 1)
          && (direction == 0 ? edgeRowPos : edgeColPos) + wordSize <= 3)
        return true;

      // find a free slot of seven letters
      int slot;
      // Takes the first slot whose first byte is -1.
      for (slot = 0; solutionData[slot * 7] != -1; slot++) ;

      solutionScores[slot] = (short) evaluateBestMove();
      int pos = slot * 7;
      for (int k = 0; k < wordSize; k++)
        solutionData[pos++] = charQueue[k];

      // Slot 9 starts at byte 63, so storing anything there stops the search. Slot 8 stops it only
      // with a seven-letter word.
      if (pos >= 63)
      {
        savedFieldIndex = fieldIndex;
        tail = false;
        return false;
      }
    }
    else if (savedFieldIndex == fieldIndex)
    {
      // The match at which the last search stopped is not stored again, and the table is emptied
      // for the next page.
      tail = true;
      clearSolutionTable();
    }

    return true;
  }

  /**
   * Marks all ten seven-byte slots free.
   */
  public static void clearSolutionTable()
  {
    for (int i = 0; i < 70; i++)
      solutionData[i] = -1;
  }

  /**
   * Runs the loading or freeing steps for the given phase, with animate() between steps. Phase 15
   * returns early and skips the closing animate() and updateState().
   */
  public static void changeState(int phase)
  {
    animate();
    System.gc();
    beginStateChange();
    // Cleared before loading so that nothing treats the state as ready mid-change.
    stateReady = false;

    switch (phase)
    {
      case 1:
        initDefault();
        animate();

        readConfig();
        animate();
        animate();

        loadSaveData(1);
        animate();

        loadSaveData(2);
        animate();

        loadSpriteSheet();
        animate();

        createCanvasBuffer();

        break;

      case 2:
        bonusMode = false;
        // A fresh instance holds the chunk reader; three chunks are read now and the rest in phase
        // 15.
        instance = new MainCanvas();
        instance.loadDictionary();
        animate();

        for (int i = 0; i < 3; i++)
        {
          instance.readChunk();
          animate();
        }

        animate();

        loadPack(2);
        animate();

        loadPack(3);
        animate();

        break;

      case 15:
        // Reads the remaining chunks until readChunk returns 0, then switches bonusMode on and
        // reads the second dictionary completely before closing the stream and dropping the
        // instance.
        if (instance != null)
        {
          while (instance.readChunk() != 0)
          {
            animate();
          }

          bonusMode = true;

          instance.loadDictionary();

          while (instance.readChunk() != 0)
          {
            animate();
          }

          instance.closeStream();
          instance = null;
        }

        animate();

        if (forceSelect)
        {
          loadSaveData(4);
          animate();
          forceSelect = false;
        }

        loadMainMenu();

        // Picks the next state: 33 for single player with no pending menu choice and textIndex 0;
        // otherwise a pending menuState starts the game with sounds on.
        if (isSinglePlayer() && (menuState == -1) && (textIndex == 0))
        {
          gameState = 33;
        }
        else if (menuState != -1)
        {
          sounds = true;
          startGame(menuState, true);
        }
        else
        {
          sounds = false;
        }

        animate();

        loadScene();

        return;

      case 16:
        animate();

        loadGameAssets();

        loadPack(2);
        animate();

        loadPack(3);
        animate();
        animate();

        loadMenuImages();

        break;

      case 19:
        releaseImages2();

        // A new 20-entry array and index 0 before the icons are loaded.
        animStep = new Image[20];
        anim = 0;

        animate();

        loadIcons(0);
        animate();

        loadIcons(10);

        System.gc();

        break;

      case 30:
        // Game data is saved before the images are released and the sprite sheet is reloaded.
        saveGameData(1);
        animate();

        releaseAllImages();
        animate();

        releaseSpriteSheet();
        animate();

        loadSpriteSheet();
        animate();

        loadMenuImages();

        break;

      default:
        break;
    }

    animate();

    updateState();
  }

  /**
   * Frees the level's resources. loadGameAssets and loadTitleAssets, as called here, release and
   * reset rather than load.
   */
  public static final void unloadLevel()
  {
    loadGameAssets();
    loadTitleAssets();
    releaseSpriteSheet();

    unloadPack(0);
    unloadPack(3);

    releaseImages();
    clearMenu();

    System.gc();
  }

  /**
   * Prepares the main menu; packs 1 and 4 loaded here are the ones loadGameAssets unloads.
   */
  public static final void loadMainMenu()
  {
    animate();
    animate();

    resetPhase();
    animate();

    loadImage();
    animate();

    loadMenuIcons();
    animate();

    allocateBuffers();
    animate();

    resetGame3();
    animate();

    loadPack(1);
    animate();

    loadPack(4);
    animate();
  }

  /**
   * Releases tiles, deck, board, icons, background, scene and animation, and unloads packs 1 and
   * 4, with garbage collection before and after.
   */
  public static final void loadGameAssets()
  {
    System.gc();

    clearTiles();
    releaseImage();
    animate();

    clearDeck();
    animate();
    animate();

    releaseUnitArrays();
    unloadIcons();
    animate();

    releaseBoard();
    animate();

    // Dropping the reference lets the garbage collection at the end reclaim the image.
    background = null;
    clearScene();
    clearAnimation();
    animate();

    finishFrame();
    resetSession();
    releaseImages2();
    unloadPack(1);
    animate();

    unloadPack(4);
    animate();

    System.gc();
  }

  public static final void releaseImages()
  {
    releaseBuffers();

    System.gc();
  }

  /**
   * Resets the second session between two garbage collection calls.
   */
  public static final void loadTitleAssets()
  {
    System.gc();

    resetSession2();

    System.gc();
  }

}
