/*
 * Builds word placements on a seven-by-seven board of letter indices, and runs the loading and
 * screen setup for state changes of the canvas. generateBoard walks start cells found by
 * findMatch. placeWordAt then searches backward from each start with one depth stack (depthB,
 * spawnTimes, inputSubmode), and continueWord searches forward with another (depthA, spawnTable,
 * horizMask). Both stacks draw from the same six candidate slots, so a slot taken in one direction
 * is skipped in the other. Each tentative letter is checked against its crossing run, whole words
 * are judged through the shared decodeStatus that startDecode sets, and accepted words are saved
 * by recordWord. changeState loads or frees resources for a target state, then setupScreen
 * rebuilds navigation and the key map for the value in current.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener
{
  public static final int MAX_BOARD_SIZE = 7;
  /**
   * Highest board index; scans that look one cell ahead stop here so the next index stays on the
   * board.
   */
  public static final int MAX_BOARD_POS = 6;
  /** Letter index of an empty board cell (low five bits of a cell). */
  public static final int BLANK = 31;
  /** Word runs down the rows. */
  public static final int MODE_NUMBER = 0;
  /** Word runs along the columns. */
  public static final int MODE_LETTER = 1;
  /**
   * Byte value that marks a free slot in messageData.
   */
  private static final int NONE = -1;

  public static Player player = null;
  public static int counter = 0;
  public static int nextState;
  public static int currentAction;
  public static int nextAction;
  public static int[] eventCodes;
  public static int eventCount = 0;
  public static int selectedIndex;
  public static byte[] dictBytes;
  public static int actionId;
  public static int[] letterCounts = new int[26];
  public static int requestState = -1;
  public static int bufferLen;
  public static int cursor;
  public static int flags;
  public static byte[][] levelRows;
  public static int current;
  public static int lineHeight;
  public static int[] navStack;
  public static int cols;
  public static short[] actionTable2 = { 7, -1, -1, -1, 31, 35, 7, 76, 42, 50, 77, 78, 51, -1, -1, -1, -1, 45, 4, 7, -1, 98, 99,
    103, -1, -1, 41, -1, 4 };
  /**
   * Key map that setupScreen passes to setKeyMap when dialogCode is 9; bonusTable is used
   * otherwise.
   */
  public static int[] flagMasks = { 17825856, 8912912, 35651588, 71303424, 1024, 32768, 6176, 1, 262144, 131072 };
  public static int[] bonusTable = { 17825856, 8912912, 35651588, 71303424, 6176, 1024, 32768 };
  public static int rows;
  public static int score;
  public static int[] spawnTimes2;
  public static int currentLevel = 1;
  public static int bonus;
  public static int dialogCode;
  public static int leather;
  public static boolean resumeEncounter;
  public static int flagBits;
  public static boolean finished;
  public static int lastMove;
  public static int bonusA;
  public static int bonusB;
  public static boolean inputLocked;
  public static Image[] frameImages;
  public static Image backgroundImage;
  public static int bonusC;
  public static boolean paused;
  public static boolean disabled;
  public static int delay;
  public static boolean hasKey;
  public static int delayTicks;
  public static int launchX;
  public static int launchY;
  public static int cursorCol;
  public static int cursorRow;
  public static int cursorDepth;
  public static int animFrame;
  public static int animIndex;
  public static int navIndex;
  public static int poolA;
  public static int poolB;
  public static int poolC;
  public static int activeCount;
  public static int activeItem;
  public static int selectedLevel;
  public static int ammo;
  public static Image backImage;
  public static char[] alphabet;
  public static short decodeStatus;
  public static short decodeMode;
  public static byte[] wordBuffer;
  public static int wordLength;
  public static int maxAmmo;
  /**
   * Bitmask of candidate slots 0 to 5 used by the forward search; inputSubmode holds the slots of
   * the backward search.
   */
  public static byte horizMask;
  public static byte inputSubmode;
  /**
   * Row of the start cell that generateBoard hands to placeWordAt; bestScore2 is its column.
   */
  public static int cellCount;
  public static int bestScore2;
  /**
   * First cell of the word in wordBuffer; prependLetter and backtrackB move it.
   */
  public static int curRow;
  public static int curCol;
  /**
   * Per depth, the candidate slot the forward search is trying; spawnTimes does the same for the
   * backward search.
   */
  public static int[] spawnTable;
  public static int[] spawnTimes;
  public static int depthA;
  public static int depthB;
  public static byte[] lineBuffer;
  public static int lineLength;
  /**
   * Saved words in seven-byte slots; bytes left unused stay NONE.
   */
  public static byte[] messageData;
  public static short[] messageOffsets;
  /**
   * Word count at which the last generation stopped; gridColumns counts words in the current one.
   */
  public static int gridRows;
  public static int gridColumns;
  /**
   * Resume point for generateBoard; -1 means a fresh pass.
   */
  public static int hintStep;
  public static int hintRow;
  public static short resumeDirection;
  /**
   * While false, recordWord only counts words and saves none.
   */
  public static boolean hidden;
  public static GameCanvas instance2;
  /**
   * Cells whose low five bits index alphabet; BLANK marks an empty cell.
   */
  public static short[][] board;
  /**
   * Row 1 maps a candidate slot to an alphabet index.
   */
  public static short[][] boardFlags;
  public static int cellY;
  public static int hintChance;
  public static int bonusCount;
  public static int callDepth;
  /**
   * Set once setupScreen has started music; changeState clears it.
   */
  public static boolean autoJump;
  public int bonusTimer;

  /**
   * Picks the next free slot for the top of one stack: index 0 uses spawnTable[depthA] and
   * horizMask, index 1 uses spawnTimes[depthB] and inputSubmode. Scanning starts at the slot saved
   * for that depth, so after a backtrack advances it, tried slots are passed over. A slot set in
   * either mask is skipped: from 0, with horizMask bits 0 and 1 and inputSubmode bit 2 set, slot 3
   * is taken and recorded. Returns false without touching the masks when no slot up to 5 is free.
   */
  public static boolean tryPlaceDirection(int index)
  {
      switch (index) 
      {
	case 0:
	    for (int i = spawnTable[depthA]; i < 6; ++i)
	    {
		if ((horizMask & (1 << i)) == ((short)(1 << i))  ||(inputSubmode & (1 << i )) == (short)(1 << i))
		{
			continue;
		}
		horizMask |= (short)(1 << i);
		spawnTable[depthA]=i;
		return true;
	    }
	    return false;
	case 1:
	    for (int i = spawnTimes[depthB]; i<6; ++i)
	    {
		if ((inputSubmode & (1 << i)) == ((short)(1 << i)) || (horizMask & (1 << i)) == ((short)(1 << i))  )
		{
			continue;
		}
		inputSubmode|=(short)(1 << i);
		spawnTimes[depthB]=i;
		return true;
	    }
	    return false;
	    default:
		return false;
	}
    }
    
    public static boolean placeWordAt(int row, int col)
    {
	try
	{
	    int i = 0;
	    int j = 0;
	    switch (decodeMode)
	    {
	    case MODE_NUMBER:
		// Copies the board letters from (row, col) onward until a blank or the edge; wordLength is
		// added to, so callers must zero it first, as generateBoard does.
		for (i = 0; row+ i < MAX_BOARD_SIZE && (board[row+i][col]&31)!=31; ++i)
		{
		    wordBuffer[i] = (byte) alphabet[board[row + i][col]&31];
		    ++wordLength;
		}
		break;
	    case MODE_LETTER:
		for (i = 0; col + i < MAX_BOARD_SIZE && (board[row][col + i]&31)!=31; ++i)
		{
		    wordBuffer[i] = (byte) alphabet[board[row][col + i]&31];
		    ++wordLength;
		}
		break;
	    }
	    startDecode(wordBuffer, wordLength);
	    curRow = cellCount;
	    curCol = bestScore2;
	    // If the start cell holds a letter, the forward search runs first. If it is blank, the
	    // start steps one cell ahead so the first prependLetter moves it back: MODE_NUMBER at row
	    // 2 makes curRow 3, and prepending returns it to 2.
	    if ((board[row][col]&31) != BLANK)
	    {
		if (!continueWord())
		{
		    return false;
		}
	    }
	    else
	    {
		    switch (decodeMode)
		    {
		    case MODE_NUMBER:
			    curRow ++;
			    break;
		    case MODE_LETTER:
			    curCol ++;
			    break;
		    }
	    }
	    // Resets the backward stack; only backtrackB releases inputSubmode bits after this.
	    inputSubmode = 0;
	    depthB = 0;
	    spawnTimes[depthB] = 0;
	    while (j == 0 )
	    {
		// With the start at row or column 0 nothing more can be prepended, so the stack pops; at
		// depth 0 the search ends as success.
		if ( ((decodeMode == MODE_NUMBER) ?curRow : curCol) <= 0)
		{
		    if ( depthB == 0 )
		    {
			return true;
		    }
		    --depthB;
		    while (!backtrackB())
		    {
		    }
		}
		// Pops levels until a free slot turns up; running out at depth 0 finishes the search.
		while (!tryPlaceDirection(1))
		{
		    if (depthB == 0)
		    {
			j = 1;
			break;
		    }
		    --depthB;
		    while (!backtrackB())
		    {
		    }
		}
		if(j==1)
		{
		    return true;
		}
		// The slot's letter goes before the word and is then checked against the run crossing its
		// cell.
		prependLetter((byte)alphabet[(byte)(boardFlags[1][spawnTimes[depthB]]&0xFF)]);
	        if(placeLetterCross(curRow,curCol,(byte)alphabet[(byte)(boardFlags[1][spawnTimes[depthB]]&0xFF)]))
	        {
		      // Absorbs board letters lying before the new start and rescores the whole word,
		      // because placeLetterCross left decodeStatus holding the crossing run's result.
		      extendWordBackward();
		      startDecode(wordBuffer, wordLength);
		      switch (decodeStatus)
		      {
		      // Status 1 saves the word and then, like status 2, extends forward; a false
		      // recordWord aborts generation. Any other status still pushes a new level.
		      case 1:
			   if(!recordWord())
			   {
				return false;
			   }
			   // falls through
		      case 2:
			      // When the start cell was blank, the letters after the word were never read, so
			      // they are absorbed before continueWord appends more.
			      if ((board[row][col]&31) == BLANK)
			      {
				      extendWordForward();
			      }
			      if (!continueWord())
			      {
				      return false;
			      }
			      break;
		      default:
			      break;
		      }
		      spawnTimes[++depthB] = 0;
		}
	        else
		{
		    // Removes the rejected letter and advances its slot, so the next tryPlaceDirection(1)
		    // tries the following slot.
		    backtrackB();
		}
	    }
	    return true;
	}
	catch (Exception e)
	{
	    return true;
	}
    }
    
    /**
     * Appends slot letters after the word, recording each accepted word. Returns false only when
     * recordWord reports the saved-word buffer full, and true once the forward stack is exhausted.
     */
    public static boolean continueWord()
    {
	int j = 0;
	horizMask = 0;
	depthA = 0;
	spawnTable[depthA] = 0;
	while (true)
	{
	    // No room after the word: MODE_LETTER with curCol 2 and wordLength 5 reaches 7. After
	    // status 1 or 2, the top letter and any board letters absorbed after it are undone before
	    // another slot is tried.
	    if ( ((decodeMode == MODE_NUMBER) ?curRow : curCol) + wordLength >= MAX_BOARD_SIZE)
	    {
		if (depthA == 0)
		{
		    return true;
		}
		if (decodeStatus == 1 || decodeStatus == 2)
		{
		    --depthA;
		    while (!backtrackA())
		    {
			
		    }
		}
	    }
	    while (!tryPlaceDirection(0))
	    {
		if (depthA == 0)
		{
		    j = 1;
		    break;
		}
		--depthA;
		while (!backtrackA())
		{
		    
		}
	    }
	    if (j == 1)
	    {
		return true;
	    }
	    appendLetter((byte)alphabet[(byte)(boardFlags[1][spawnTable[depthA]]&0xFF)]);
	    // The new letter sits at the word's last cell, wordLength-1 steps from the start along the
	    // current direction.
	    if(!placeLetterCross(curRow+(decodeMode==MODE_NUMBER?(wordLength-1):0),curCol+(decodeMode==MODE_LETTER?(wordLength-1):0),(byte)alphabet[(byte)(boardFlags[1][spawnTable[depthA]]&0xFF)]))
	    {
		backtrackA();
		continue;
	    }
	    // Board letters that follow the new one join the word before it is scored.
	    extendWordForward();
	    startDecode(wordBuffer, wordLength);
	    switch (decodeStatus)
	    {
	    case 1:
		if(!recordWord())
		{
		    return false;
		}
		break;
	    case 2:
		break;
	    // Status 3 undoes the letter and any letters absorbed with it, then retries at the same
	    // depth; other statuses go straight back to choosing a slot at the same depth.
	    case 3:
		while (!backtrackA())
		{
		    
		}
		continue;
	    default:
		continue;
	    }
	    // Statuses 1 and 2 keep the letter and push a level that scans from slot 0.
	    spawnTable[++depthA] = 0;
	}
    }
    
    /**
     * Shifts the buffer one place right and writes the letter at index 0. The start moves one cell
     * back, so curRow/curCol stay on the first letter. wordBuffer needs room for wordLength+1
     * bytes.
     */
    public static void prependLetter(byte letter)
    {
	int i = wordLength;
	for (; i > 0; --i)
	{
	    wordBuffer[i] = wordBuffer[i - 1];
	}
	wordBuffer[0] = letter;
	++wordLength;
	switch (decodeMode)
	{
	case MODE_NUMBER:
		--curRow;
		break;
	case MODE_LETTER:
		-- curCol;
		break;
	}
    }
    
    /**
     * The start cell stays put because the word grows forward.
     */
    public static void appendLetter(byte letter)
    {
	++wordLength;
	wordBuffer[wordLength - 1] = letter;
    }
    
    /**
     * Absorbs board letters right after the word's last cell until a blank or the edge. With
     * MODE_NUMBER, curRow 2 and wordLength 3, reading begins at row 5 and can add rows 5 and 6.
     */
    public static void extendWordForward()
    {
	switch (decodeMode)
	{
	case MODE_NUMBER:
	  {
	    int i = curRow + wordLength;
	    if (i >= MAX_BOARD_SIZE)
	    {
		return;
	    }
		for (; (board[i][curCol]&31) != 31; ++i)
	    {
		++wordLength;
		wordBuffer[wordLength - 1] = (byte) alphabet[board[i][curCol]&31];
		if (i + 1 >= MAX_BOARD_SIZE)
		{
		    return;
		}
	    }
	  }
	    break;
	case MODE_LETTER:
	  {
	    int i = curCol + wordLength;
	    if (i >= MAX_BOARD_SIZE)
	    {
		return;
	    }
	    for (; (board[curRow][i]&31) != 31; ++i)
	    {
		++wordLength;
		wordBuffer[wordLength - 1] = (byte) alphabet[board[curRow][i]&31];
		if (i + 1 >= MAX_BOARD_SIZE)
		{
		    return;
		}
		}
	  }
	    break;
	}
    }
  
    // prependLetter moves curRow / curCol back by one cell on every call
    public static void extendWordBackward()
    {
	// The loop rechecks the cell before the start each time because every prepend has moved the
	// start back one cell; it stops at a blank or at index 0.
	switch (decodeMode)
	{
	case MODE_NUMBER:
	    if (curRow - 1 < 0)
	    {
		return;
	    }
	    while ((board[curRow - 1][curCol]&31) != 31)
	    {
		prependLetter((byte) alphabet[board[curRow - 1][curCol]&31]);
		if (curRow - 1 < 0)
		{
		    return;
		}
	    }
	    break;
	case MODE_LETTER:
	    if (curCol - 1 < 0)
	    {
		return;
	    }
	    while ((board[curRow][curCol - 1]&31) != 31)
	    {
		prependLetter((byte) alphabet[board[curRow][curCol - 1]&31]);
		if (curCol - 1 < 0)
		{
		    return;
		}
	    }
	    break;
	}
    }

    
   /**
    * Undoes the word's last letter. If that cell is blank on the board, the letter came from a
    * slot: its bit is freed, the slot for this depth is advanced, and true is returned. A letter
    * found on the board was absorbed, so it is dropped and false returned; callers loop until true
    * to peel such letters off down to the placed one.
    */
   public static boolean backtrackA()
    {
	if( (board[curRow + ((decodeMode==MODE_NUMBER)?(wordLength-1):0)][curCol + ((decodeMode==MODE_LETTER)?(wordLength-1):0)]&31) == BLANK)
	{
	    horizMask &= (short)(~ (1 << spawnTable[depthA]));
	    ++spawnTable[depthA];
	    --wordLength;
	    return true;
	}
	else
	{
	    --wordLength;
	    return false;
	}
    }
   
    /**
     * Mirror of backtrackA at the word's start: removes the first letter, shifts the buffer left
     * and moves the start one cell forward. It frees and advances the slot only for a blank cell,
     * and returns true on an empty word so callers' loops end.
     */
    public static boolean backtrackB()
    {
	if ((board[ curRow ][ curCol ]&31) == BLANK)
	{
	    inputSubmode &= ( ~ (1 << spawnTimes[ depthB ] ) );
	    ++ spawnTimes[depthB ];
	    for (int i = 0; i < wordLength - 1; ++i)
	{
	    wordBuffer[i] = wordBuffer[i + 1];
	}
	    -- wordLength;
	    switch( decodeMode )
	    { 
		case MODE_NUMBER:
		    ++curRow;
		    break;
		case MODE_LETTER:
		     ++curCol;
		     break;
	    }
	    return true;
	}
	else if(wordLength==0)
	{
	    return true;
	}
    else
	{
	  for (int i = 0; i < wordLength - 1; ++i)
	{
	    wordBuffer[i] = wordBuffer[i + 1];
	}
	    -- wordLength;
	    switch( decodeMode )
	    { 
		case MODE_NUMBER:
		    ++curRow;
		    break;
		case MODE_LETTER:
		     ++curCol;
		     break;
	    }
	    return false;
	}
    }
     
    // Checks the crossing run through (row, col) with the letter placed there
    public static boolean placeLetterCross( int row, int col, byte letter)
    {
	// A word running down the rows is crossed by the run along its row, and the reverse. The run
	// grows through non-blank neighbours, with end capped at MAX_BOARD_POS. A lone cell is
	// accepted without scoring; otherwise the run, holding the new letter at its cell, must decode
	// with status 1. decodeStatus keeps this run's result.
	int start;
	int end;
	lineLength = 0;
	switch (decodeMode)
	{
	case MODE_NUMBER:
	    start = col;
	    end = col;
	    while (start > 0 && (board[row][start - 1]&31) != BLANK)
	    {
		-- start;
	    }
	    while (end < MAX_BOARD_POS && (board[row][end + 1]&31) != BLANK)
	    {
		++end;
	    }
	    if (end - start == 0)
	    {
		return true;
	    }
	    for (int i = start; i <= end; ++i)
	    {
		lineBuffer[lineLength++] = (i == col) ? letter :((byte) alphabet[board[row][i]&31]);
	    }
	    startDecode(lineBuffer, lineLength);
	    return decodeStatus == 1;
	case MODE_LETTER:
	    start = row;
	    end = row;
	    while (start > 0 && (board[start - 1][col]&31) != BLANK)
	    {
		-- start;
	    }
	    while (end < MAX_BOARD_POS && (board[end + 1][col]&31) != BLANK)
	    {
		++end;
	    }
	    if (end - start == 0)
	    {
		return true;
	    }
	    for (int i = start; i <= end; ++i)
	    {
		lineBuffer[lineLength++] = (i == row) ? letter :((byte) alphabet[board[i][col]&31]);
	    }
	    startDecode(lineBuffer, lineLength);
	    return decodeStatus == 1;
	default:
	    return false;
	}
    }
    
    // Resumes from the saved hintStep / hintRow / resumeDirection when hintStep != -1
    public static boolean generateBoard()
    {
	// Every call starts from an empty word, a cleared saved-word buffer and a word count of zero.
	wordLength=0;
	clearSavedWords();
	gridColumns = 0;
	int i = 0;
	short direction = 0;
	restart:
	while (true)
	{
	    decodeMode = direction;
	    while ( i== 0 )
	    {
		if (hintStep == -1)
		{
		    // A fresh pass seeds the start at row 1, column 0 for MODE_NUMBER, or row 0, column 1
		    // for MODE_LETTER, before findMatch runs.
		    if ( decodeMode == MODE_NUMBER )
		    {
			cellCount = 1;
			bestScore2 = 0;
		    }
		    else
		    {
			cellCount = 0;
			bestScore2 = 1;
		    }
		    // If findMatch fails in MODE_LETTER, generation is done. In MODE_NUMBER an occupied
		    // centre cell (3,3) switches to MODE_LETTER; otherwise the word starts at the centre.
		    if(!findMatch())
		    {
			if (decodeMode == MODE_LETTER)
			{
			    return true;
			}
			if((board[3][3]&31)!=BLANK)
			{
			    direction = MODE_LETTER;
			    continue restart;
			}
			bestScore2 = 3;
			cellCount = 3;
		    }
		}
		else
		{
		    decodeMode = resumeDirection;
		    cellCount = hintStep;
		    bestScore2 = hintRow ;
		    hidden = false;
		}
		// Each start is searched with both masks cleared. On failure the start and direction are
		// saved so the next call resumes there; on success the start moves one cell along the
		// direction.
		do
		{
		    curRow = cellCount;
		    curCol = bestScore2;
		    wordLength = 0;
		    horizMask = 0;
		    inputSubmode = 0;
		    if (!placeWordAt(cellCount, bestScore2))
		    {
			hintStep = cellCount;
			hintRow = bestScore2;
			resumeDirection = decodeMode;
			return false;
		    }
		    if (decodeMode == MODE_NUMBER)
		    {
			++cellCount;
		    }
		    else
		    {
			++bestScore2;
		    }
		}
		while ( findMatch() );
		// The MODE_LETTER pass follows MODE_NUMBER, then the loop ends; hintStep is reset so a
		// resume point is used only once.
		if(decodeMode== MODE_NUMBER)
		{
		    decodeMode = MODE_LETTER;
		}
		else
		{
		    i = 1;
		}
		hintStep = -1;
	    }
	    resetPending();
	    resetFrameTimer();
	    return true;
	}
    }	
    
    // Saves found words in slots of seven bytes until the buffer is full
    public static boolean recordWord()
    {
	// gridColumns counts every accepted word. While hidden is false words are only counted; once
	// the count equals gridRows, saving starts with an emptied buffer.
	++gridColumns;
	if(hidden)
	{
	    // A word from a blank start cell is not saved when its start coordinate plus length is at
	    // most 3, for example curRow 0 with wordLength 3.
	    if((board[cellCount][bestScore2]&31)==BLANK)
	    {
		if((decodeMode==MODE_NUMBER?curRow:curCol)+wordLength<=3)
		{
		return true;
		}
	    }
	    int i = 0;
	    // Finds the first slot whose first byte is still NONE; slot i begins at byte 7*i, and a
	    // shorter word is ended by NONE bytes left by clearSavedWords.
	    for(; messageData[7*i]!=NONE; ++i)
	    {
		
	    }
	    messageOffsets[i]=(short)evaluateMove();
	    i*=7;
	    for(int j=0; j<wordLength; ++j)
	    {
		messageData[i++]=wordBuffer[j];
	    }
	    // At byte 63 or beyond, the buffer counts as full; a four-letter word in slot 9 ends at
	    // 67. The count is kept in gridRows and saving stops. Returning false makes generateBoard
	    // save its resume point.
	    if(i>=63)
	    {
		gridRows = gridColumns;
		hidden=false;
			return false;
	    }
	}
	else if(gridRows == gridColumns)
	{
	    hidden=true;
	    clearSavedWords();
	}
	return true;
    }
    
    /**
     * Marks all 70 bytes, ten slots of seven, as NONE so every slot reads as free.
     */
    public static void clearSavedWords()
    {
	for(int i=0; i<70; ++i)
	{
	    messageData[i]=NONE;
	}
    }
    
    /**
     * Prepares state i with animateTick between steps. Clearing autoJump lets setupScreen start
     * music again. Case 2 opens the dictionary in a new instance2 and reads three chunks. Case 15
     * reads the rest until readChunk returns 0 and then drops instance2; it returns after showMenu
     * without calling setupScreen.
     */
    public static void changeState( int i )
    {
	animateTick();
	System.gc();
	resetScreen();
	autoJump = false;
        switch( i )
        {
            case 1:
		initDefaults();
		animateTick();
		loadConfig();
		animateTick();
		animateTick();
		loadState(1);
		animateTick();
		loadState(2);
		animateTick();
		loadGameImages();
		animateTick();
		break;
            case 2:
		instance2 = new GameCanvas();
		instance2.openDictionary();
		animateTick();
		for (int j = 0; j < 3; ++j)
		{
		    instance2.readChunk();
		    animateTick();
		}
		animateTick();
		loadPack( 2 );
		animateTick();
		loadPack( 3 );
		animateTick();
		break;
            case 15:
		if (instance2 != null)
		{
		    while (instance2.readChunk() != 0)
		    {
			animateTick();
		    }
		    instance2.resetDictionary();
		    instance2 = null;
		}
		animateTick();
		if(hasKey)
		{
		    loadState( 4 );
		    animateTick();
		    hasKey = false;
		}
		initMenu();
		// With exactly one active item, no pending move and no flag bits, leather becomes 33; a
		// pending lastMove instead resumes that encounter.
		if(exactlyOneActive() && lastMove == -1 && flagBits == 0)
		{
		    leather = 33;
		}
		else if(lastMove!=-1)
		{
		    resumeEncounter = true;
		    beginEncounter(lastMove, true);
		}
		else
		{
		    resumeEncounter = false;
		}
		animateTick();
		showMenu();
		return;
            case 16:
		animateTick();
		loadLevelAssets();
		loadPack( 2 );
		animateTick();
		loadPack( 3 );
		animateTick();
		animateTick();
		loadEffectImages();
                break;
            case 27:
		loadLevel(1);
		animateTick();
		resetGameplay();
		animateTick();
		releaseGameImages();
		animateTick();
		loadGameImages();
		animateTick();
		loadEffectImages();
		break;
            default:
		break;
        }
    	animateTick();
	setupScreen();
    }
    
    /**
     * Frees the level, background, game images, packs 0 and 3 and buffers, then collects.
     */
    public static final void releaseAssets()
    {
	loadLevelAssets();
	freeImages();
	releaseGameImages();
	unloadPack(0);
	unloadPack( 3);
	releaseAssets2();
	releaseBuffers2();
	System.gc();
    }
    
    public static final void initMenu()
    {
	animateTick();
	animateTick();
	resetBoardCursor( );
	animateTick();
	loadFont();
	animateTick();
	loadDigitImages();
	animateTick();
	allocBuffers();
	animateTick();
	resetGame2();
	animateTick();
	loadPack( 1 );
	animateTick();
	loadPack( 4 );
	animateTick();
    }
    
    /**
     * Releases boards, font, tile pool, item arrays, block images, the level and back image,
     * resets counters and the encounter, and unloads packs 1 and 4.
     */
    public static final void loadLevelAssets()
    {
	System.gc();
	releaseBoards();
	releaseFont( );
	animateTick();
	releaseTilePool();
	animateTick();
	animateTick();
	releaseItemArrays();
	releaseBlockImages();
	animateTick();
	releaseLevel();
	animateTick();
	backImage = null;
	stopTransition();
	resetCounters();
	animateTick();
	finishAction();
	resetEncounter();
	unloadPack( 1 );
	animateTick();
	unloadPack( 4 );
	animateTick();
	System.gc();
    }
    
    public static final void releaseAssets2()
    {
	releaseBuffers();
	System.gc();
    }
    
    public static final void freeImages()
    {
	System.gc();
	freeBackground();
	System.gc();
    }
     
    public static void freeBackground()
    {
	stopNav();
	unloadPack( 2 );
	backgroundImage = null;
    }
    
    /**
     * Rebuilds navigation for current, then sets the key map, resets the frame timer and clears
     * the paused, disabled and inputLocked flags. a0.mid starts at most once per changeState
     * because autoJump stays true until then.
     */
    public static void setupScreen()
    {
	animateTick();
	switch (current)
	{
	case 1:
	    stopNav();
	    startNav();
	    selectChoice(0);
	    break;
	case 2:
	    stopNav();
	    startNav();
	    selectChoice(3);
	    if(!autoJump)
	    {
		tryLaunch("a0.mid");
		autoJump = true;
	    }
	    break;
	case 15:
	    setIconSet(10);
	    dialogCode =9;
	    freeImages();
	    break;
	case 16:
	    // i is how often one key event is fed through handleKeys. lastMove 5 with flag bit 0 gives
	    // 1; lastMove 6 gives 2 with flag bit 1 set and 1 without; lastMove 7 gives 2; anything
	    // else gives 0. lastMove is then cleared, so this happens once.
	    if(finished&&lastMove != -1)
	    {
		int i = 0;
		if(lastMove == 5&& (flagBits&1)==1)
		{
		    i = 1;
		}
		else if(lastMove == 6&& (flagBits&2)>>1==1)
		{
		    i=2;
		}
		else if(lastMove == 6 && (flagBits&2)>>1!=1)
		{
		    i = 1;
		}
		else if(lastMove == 7)
		{
		    i = 2;
		}
		 stopNav();
		 startNav();
		 selectChoice(3);
		 lineHeight = indexOfChoice( 76 );
		 selectChoice(7);
		 lineHeight = indexOfChoice( 51 );
		 selectChoice(12);
		 for(int j =0; j <i; ++j)
		 {
		     eventCount = 1;
		     eventCodes[0] = 0x04400000;
		     handleKeys();
		 }
		 resetPending();
		 lastMove = -1;
	    }
	    else
	    {
		stopNav();
		startNav();
		selectChoice(3);
	    }
	    if(!autoJump)
	    {
		tryLaunch("a0.mid");
		autoJump=true;
	    }
	    break;
	case 27:
	    selectChoice(3);
	    lineHeight = indexOfChoice( 35 );
	    selectChoice(5);
	    lineHeight = indexOfChoice( 41 );
	    if(!autoJump)
	    {
		tryLaunch("a0.mid");
		autoJump=true;
	    }
	    break;
	default:
	    break;
	}
	// dialogCode 9, set by case 15, selects flagMasks; any other value selects bonusTable.
	setKeyMap(dialogCode==9?flagMasks:bonusTable);
	resetFrameTimer();
	paused=false;
	disabled= false;
	inputLocked = false;
    }
}
