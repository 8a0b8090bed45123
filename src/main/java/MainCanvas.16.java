/*
 * Runs a game canvas whose per-frame update advances a countdown timer, a board of packed short
 * cells and a level-intro sprite that glides between waypoints. It also reads a small config
 * resource and bit-packed dictionary resources. All game state is static and shared by the update
 * and paint methods, and nextState selects which branch of updateState runs. setTimerDelay and
 * tickTimer switch nextState once a delay expires. Dictionary loading needs a fixed order:
 * loadDictionary reads the header from "<name>.0", then repeated readChunk calls fill 3-byte
 * records from "<name>.1", "<name>.2" and so on until it returns 0, and closeStream resets the
 * reader fields.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends FullCanvas implements Runnable,
		PlayerListener {

	private static final int STATE_MENU1 = 0;

	private static final int STATE_MENU3 = 2;

	private static final int STATE_MENU5 = 4;

	private static final int STATE_LOADING_SPLASH = 5;

	private static final int STATE_LOADING_IN_GAME = 6;

	private static final int STATE_INIT_GAME = 8;

	private static final int STATE_INGAME = 9;

	private static final int STATE_INGAME_ANIM = 12;

	private static final int STATE_INGAME_STATUS = 17;

	private static final int STATE_INGAME_OVERVIEW = 22;

	private static final int STATE_INGAME_OVERVIEW2 = 23;

	private static final int STATE_INGAME_GAMECLEAR = 26;

	private static final int WIDTH = 208;

	private static final int HEIGHT = 208;

	public static Player player = null;

	public static int phase = 0;

	public static int level = 1;

	public static int count;

	public static int bufferPos;

	public static int chunkStart;

	public static int frameIndex;

	public static int scrollOffset = 0;

	public static int frameCount;

	public static byte[] fontTable;

	public static Image fontImage;

	public static int stepCount;

	public static int selectedIndex = -1;

	public static int moveCount;

	public static int countdown;

	public static int rowHeight;

	public static int pendingAction = 0;

	public static int currentPage;

	public static int maxLines;

	public static boolean busy;

	public static int selection;

	public static int bestScore;

	public static boolean stateFlag;

	public static int baseState;

	public static int animStep = 1;

	public static Image[] frameImages;

	public static int currentState;

	public static int nextState;

	public static int hitY;

	/**
	 * Each nonzero entry packs a larger value above bit 7 and a small value in the low bits; 1 <<
	 * 8 equals 2 << 7, so all entries share one layout.
	 */
	public static int[] cursorImageIndex = { 0,
			4 << 7 | 3,
			1 << 8 | 0,
			4 << 7 | 0,
			4 << 7 | 2,
			4 << 7 | 1,
			6 << 7 | 0 };

	public static boolean paused;

	public static boolean endingFlag = false;

	public static long blinkTimer;

	public static boolean blinkOn = false;

	public static byte[] bufferA;

	public static int choice;

	public static byte[] bufferB;

	public static byte bonusTime;

	public static int aimIndex;

	public static int[] paletteCache = null;

	public static boolean animating;

	public static boolean inSequence = false;

	public static int animStep2;

	public static boolean fullScreen;

	public static boolean alertShown;

	public static boolean markerFlag;

	public static int cursorRow3;

	public static int cursorCol3;

	public static int bestDir;

	public static int arrowOffset;

	public static long animTicks2;

	public static int bannerX;

	public static boolean animating2;

	/**
	 * Thirty symbols, so an index into this array fits in bitLength(29) = 5 bits when read by
	 * readBits.
	 */
	public static char[] letters = { 'a', 'b', 'c', 'd', 'e', 'f', 'g',
			'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
			'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00fc', '\u00f1' };

	public static byte[][] decodeTables;

	public static byte[] compressedData;

	public static short decodeResult = 0;

	public static int wordLength;

	public static int decodeIndex;

	public static int[] decodeStack;

	/**
	 * Each cell packs fields into bits: bits 0-4 (the value 31 acts as a marker), bit 5 a flag,
	 * bits 6-7 an owner index, bits 10 and 14 flags, and bits 11-13 an animation phase.
	 */
	public static short[][] board;

	public static int activeIndex;

	public static boolean hitFlag = false;

	public static long delayMs;

	public static boolean canAct;

	public static int animPhase;

	public static int animCount;

	public static int textWidth;

	public static int textHeight;

	public static Image animImage;

	public static boolean bonusMode = false;

	public static byte[] altCompressedData = null;

	public static Image cursorImage = null;

	public static int cursorFrame;

	public static long cursorTime;

	public static int animCount2;

	public static int deckReady;

	public static int bestTime;

	public static int animGroup;

	public static int lastPlayedCard = -1;

	public static int bitShift;

	public static boolean configValid = false;

	public static String buildTag;

	public static long introTimer;

	public static Image backgroundImage = null;

	public static boolean hasBackground = false;

	public DataInputStream dataReader;

	public int boardRow;

	public int boardCol;

	public int boardCount;

	public int instanceC;

	public String dataName;

	public byte bitBuffer;

	public int bitPos;

	public int bytesRead;

	public static Display display;

	/**
	 * A zero delay switches nextState at once; otherwise tickTimer switches it to yTile when the
	 * delay runs out.
	 */
	public static void setTimerDelay(int delay, int yTile) {
		delayMs = (long)delay;
		hitY = yTile;
		if (delayMs == 0)
			nextState = hitY;
	}

	/**
	 * The delayMs > 0 guard makes the switch happen once. For example, a 1000 ms delay ticked by
	 * 400 ms goes 600, 200, then clamps to 0 and sets nextState on the third tick.
	 */
	public static final void tickTimer(long delta) {
		if (delayMs > 0) {
			delayMs = delayMs - delta;
			if (delayMs < 0)
				delayMs = 0;
			if (delayMs == 0)
				nextState = hitY;
		}
	}

	/**
	 * Order matters: the second animation takes precedence over everything, and full-screen or
	 * alert overlays block the board logic unless a sequence is running.
	 */
	public static final void updateState(long delta) {
		if (animating2) {
			updateAnimation2(delta);
			if (!animating2) {
				fullScreen = true;
				initNavigation();
				seekIndex(20);
				// Cancels any pending timer so an old target state cannot fire after the overlay
				// opens.
				delayMs = 0;
			}
			return;
		}
		if (!inSequence && (fullScreen || alertShown)) {
			updateFrame(delta);
			return;
		}
		if (inSequence && busy)
			update(delta);

		if (!anyItemReady() && !paused)
			updateTimer(delta);

		tickTimer(delta);
		updateMenu(delta);
		// While an item is ready, the blink flag flips every 400 ms of accumulated time.
		if (anyItemReady() && selection != 25) {
			blinkTimer += delta;
			if (blinkTimer > 400) {
				blinkTimer = 0;
				blinkOn = !blinkOn;
			}
		}
		switch (nextState) {
		case STATE_MENU3:
		case STATE_MENU5:
			animTicks2 += delta;
			for (int i = 0; i < board.length; i++)
				for (int j = 0; j < board[i].length; j++) {
					growTile(i, j);
					updateTile(i, j);
				}
			// Subtracts 60 once per frame to keep the tick counter near one 60 ms cycle.
			if (animTicks2 > 60)
				animTicks2 -= 60;
			// Runs only after every cell has finished and the timer is idle. The setTimerDelay
			// call at the end makes delayMs nonzero, so this block does not run again before the
			// state changes.
			if ((!hasUnfinishedCells()) && (delayMs == 0)) {
				resetAudio();
				// A pending intro frame restarts the intro chain from its first 5-bit slot before
				// the level-clear state.
				if (cursorFrame != -1) {
					repaintCanvas();
					bitShift = 0;
					loadNextLevel();
					nextState = STATE_INGAME_GAMECLEAR;
					break;
				}
				if (hitFlag) {
					nextState = STATE_INIT_GAME;
					break;
				}
				if (nextState == STATE_MENU5) {
					clearUnitLevels();
					endTurn();
				}
				setTimerDelay(1000, STATE_LOADING_SPLASH);
			}
			break;
		case STATE_INGAME_ANIM:
			advanceAnimation(delta);
			if (!animating) {
				nextState = STATE_INGAME;
			}
			break;
		case STATE_INGAME_OVERVIEW:
			animTicks2 += delta;
			// Multiplication binds tighter than the shift, so the step is (208 * animTicks2) >>
			// 11. animTicks2 keeps growing here, so the banner speeds up; at animTicks2 = 100 the
			// step is 10 pixels.
			bannerX += WIDTH * animTicks2 >> 11;
			if (bannerX > WIDTH) {
				nextState = STATE_LOADING_IN_GAME;
			}
			break;
		case STATE_INGAME_OVERVIEW2:
			animTicks2 += delta;
			// Only column 0 of the first six rows animates here, so the board needs at least six
			// rows.
			for (int slot = 0; slot < 6; slot++)
				growTile(slot, 0);
			if (animTicks2 > 60)
				animTicks2 -= 60;
			if ((!hasUnfinishedCells()) && (delayMs == 0)) {
				if (paused) {
					nextState = STATE_MENU1;
					canAct = true;
				} else {
					nextState = STATE_INGAME_STATUS;
				}
			}
			break;
		case STATE_INGAME_GAMECLEAR:
			updateLevelMove(delta);
			if (cursorFrame == -1) {
				nextState = STATE_MENU3;
			}
			break;
		}
	}

	/**
	 * Finalizes only cells whose phase field (bits 11-13) has reached 4 or more.
	 */
	public static final void updateTile(int i, int j) {
		if ((((board[i][j]) & (7 << 11)) >> (11)) >= 4) {
			if ((nextState == STATE_MENU3)
					&& (((board[i][j]) & (31)) != (31))) {
				processTile(i, j);
				// The mask 0xff3f clears bits 6 and 7 so the active index becomes the cell's
				// owner.
				board[i][j] = (short)(((board[i][j]) & (0xff3f)) + (activeIndex << 6));
			}
			// 255 sets the low eight bits; clearing bit 5 below leaves 223, whose low five bits
			// are still 31.
			if (nextState == STATE_MENU5)
				board[i][j] = 255;
			// löschen
			board[i][j] &= ~(1 << (0x0e));
			board[i][j] &= ~(1 << (0x0a));
			// Animationsphase löschen
			board[i][j] = (short)(((board[i][j]) & (~(7 << (0x0b)))) + (0 << (11)));
			board[i][j] &= ~(1 << (0x05));
		}
	}

	/**
	 * Always false outside the in-game state, and false when choice is 0; otherwise true once any
	 * of the first choice counters reaches bonusTime.
	 */
	public static boolean anyItemReady() {
		for (int i = 0; i < choice; i++) {
			if (currentState == STATE_INGAME) {
				if (bufferA[i] >= bonusTime)
					return true;
			}
		}
		return false;
	}

	/**
	 * Counts cells from the cursor, down the column when bestDir is 0 and along the row otherwise,
	 * and stops at the first cell whose low five bits are 31 or at index 7. Starting at row 4 with
	 * row 6 marked, wordLength becomes 2. The board must be at least 7 by 7.
	 */
	public static boolean moveToFreeCell()
	{
		if (tryPlaceWord())
		{
			int i = 0;

			if (bestDir == 0)
			{

				for (int ap1 = cursorRow3; ap1 < 7; ap1++)
				{
					if (((((board[(ap1)][(cursorCol3)]) & (31)) == (31)) ? 1 : 0) != 1)
					{
						i++;
						continue;
					}
					break;
				}
			}
			else
			{

				for (int aq1 = cursorCol3; aq1 < 7; aq1++)
				{
					if (((((board[(cursorRow3)][(aq1)]) & (31)) == (31)) ? 1 : 0) != 1)
					{
						i++;
						continue;
					}
					break;
				}
			}
			wordLength = i;
			return true;
		}
		return false;
	}

	/**
	 * A flagged cell (bit 5) scores for the active index; an unflagged cell owned by another index
	 * changes hands; a cell already owned by the active index is left alone.
	 */
	public static void processTile(int i, int j) {
		if ((((board[i][j]) & (1 << (5))) >> (5)) == 1)
			countTileHit(i, j);
		else if ((((board[i][j]) & (3 << (6))) >> (6)) != activeIndex)
			releaseTile(i, j);
	}

	public static void countTileHit(int i, int j) {
		bufferA[activeIndex]++;
		if (isThreeApart((byte) i, (byte) j))
			bufferB[activeIndex]++;
		if (isCompatible((byte) i, (byte) j))
			hitFlag = true;
	}

	/**
	 * Moves one point from the previous owner to the active index, and clamps the loser at zero.
	 */
	public static void releaseTile(int i, int j) {
		int tileVal = (((board[i][j]) & (3 << (6))) >> (6));
		bufferA[activeIndex]++;
		bufferA[tileVal]--;
		if (bufferA[tileVal] < 0)
			bufferA[tileVal] = 0;
	}

	/**
	 * Cycles through 0 to choice - 1; with choice 3, index 2 wraps to 0.
	 */
	public static void advanceCursor() {
		if (activeIndex < choice - 1)
			activeIndex++;
		else
			activeIndex = 0;
	}

	/**
	 * bonusMode is held true only while decodeBytes runs and is cleared on every return path.
	 * decodeResult is preset to 3, and only a result of 1 continues.
	 */
	public static int decodeChar(byte[] data, int pos) {
		bonusMode = true;
		decodeResult = 3;
		decodeStack[0] = -1;
		decodeBytes(data, pos);
		if (decodeResult != 1) {
			bonusMode = false;
			return -1;
		}
		// Each 3-byte record keeps a 17-bit child index in bit 0 of its first byte and the next
		// two bytes; bytes 0x01, 0x02, 0x03 give (1 << 16) + (2 << 8) + 3 = 66051.
		int node = (((altCompressedData[decodeStack[decodeIndex] * 3]) & (1)) << (16))
				+ (toUnsigned(altCompressedData[decodeStack[decodeIndex] * 3 + 1]) << (8))
				+ (toUnsigned(altCompressedData[decodeStack[decodeIndex] * 3 + 2]));
		if (node != 0) {
			int check;
			// The decrement cancels the loop's first increment, so the scan starts at the child
			// record itself.
			node--;
			do {
				node++;
				check = ((((altCompressedData[node * 3]) & (1)) << (16))
						+ (toUnsigned(altCompressedData[node * 3 + 1]) << (8))
						+ (toUnsigned(altCompressedData[node * 3 + 2])));
				if (check == 0) {
					// Bits 1-5 index the first letter table; the result is that letter's offset
					// from 'a'.
					int value = (((altCompressedData[node * 3]) & (31 << (1))) >> (1));
					int letter = decodeTables[0][value] - 'a';
					bonusMode = false;
					return letter;
				}
			} while ((((((altCompressedData[node * 3]) & (1 << (6))) >> (6))) != 1));
		}
		bonusMode = false;
		return -1;
	}

	/**
	 * timingTable holds six ints per frame: start x, start y, end x, end y, a duration d and a
	 * hold h, and the whole move lasts 3d/2.
	 */
	public static void updateLevelMove(long deltaTime)
	{
		int j, k, l;

		if (cursorFrame < 0)
			return;

		// The -1 sentinel from loadNextLevel makes the first frame after loading start the clock
		// at 0 instead of adding that frame's delta.
		if (cursorTime == -1)
		{
			cursorTime = 0;
			return;
		}
		cursorTime += deltaTime;
		if (cursorTime > 3 * timingTable[cursorFrame * 6 + 4] / 2)
		{
			clearAnimation();

			// bitShift was already advanced by loadNextLevel, so this looks at the next queued
			// slot; 20 or more, including the all-ones value of -1, ends the chain.
			if ((((lastPlayedCard) & (31 << (bitShift * 5))) >> (bitShift * 5)) >= 20)
			{

				lastPlayedCard = -1;
				bitShift = 0;
				cursorFrame = -1;
				return;
			}
			loadNextLevel();
			return;
		}
		if (animPhase == 2) {
			animImage = null;
		}

		// With d = 1000 and h = 100, k = 1300: the sprite moves halfway from 0 to 650 ms, holds at
		// the midpoint until 850 ms, then finishes by 1500 ms, where (1500 - 200) / 1300 gives the
		// end point.
		k = (3 * timingTable[cursorFrame * 6 + 4] / 2) - (2 * timingTable[cursorFrame * 6 + 5]);
		if (cursorTime < k / 2) {
			j = (timingTable[cursorFrame * 6] + (timingTable[cursorFrame * 6 + 2] - timingTable[cursorFrame * 6])
					* (int) (cursorTime) / k);
			l = (timingTable[cursorFrame * 6 + 1] + (timingTable[cursorFrame * 6 + 3] - timingTable[cursorFrame * 6 + 1])
					* (int) (cursorTime) / k);

			animCount2 = j;
			deckReady = l;

			return;
		}
		k = (3 * timingTable[cursorFrame * 6 + 4] / 2) - (2 * timingTable[cursorFrame * 6 + 5]);
		if (cursorTime > 3 * timingTable[cursorFrame * 6 + 4] / 2 - (k / 2)) {
			j = (timingTable[cursorFrame * 6] + (timingTable[cursorFrame * 6 + 2] - timingTable[cursorFrame * 6])
					* ((int) cursorTime - (2 * timingTable[cursorFrame * 6 + 5])) / k);
			l = (timingTable[cursorFrame * 6 + 1] + (timingTable[cursorFrame * 6 + 3] - timingTable[cursorFrame * 6 + 1])
					* ((int) cursorTime - (2 * timingTable[cursorFrame * 6 + 5])) / k);

			animCount2 = j;
			deckReady = l;

			return;
		}
	}

	/**
	 * lastPlayedCard is a queue of 5-bit frame indices consumed from bitShift upward; frames
	 * already set in animGroup are skipped, and any value of 20 or more empties the queue.
	 */
	public static void loadNextLevel()
	{
		do
		{
			cursorFrame = (((lastPlayedCard) & (31 << (bitShift * 5))) >> (bitShift * 5));

			bitShift++;
			if (cursorFrame >= 20)
			{

				lastPlayedCard = -1;
				bitShift = 0;
				cursorFrame = -1;
				finishFrame();
				return;
			}

		} while ((animGroup & (1 << cursorFrame)) == (1 << cursorFrame));

		setSubScreen(8);
		playSound("01.mid");
		int fileID;
		int animID;
		// Frames 0-9 and 10-19 load from two sprite files; only the low byte of animID is passed
		// on, so frame 12 yields 0x6002 and then 2.
		if (cursorFrame < 10) {
			animID = 0x6100 + cursorFrame;
			fileID = 'a';
		} else {
			animID = 0x6000 + (cursorFrame - 10);
			fileID = 'a' - 1;
		}

		short[] procSeq = { 0 };
		short[][] procSpecial = { { (short)(animID & 0x00FF), 0, -1, -1 } };
		Image[] animImages = loadSpriteImages((byte) fileID, new Image[procSeq.length],
				procSeq, procSpecial, (byte) -1, null);
		cursorImage = null;
		cursorImage = animImages[0];

		// the intro text box is shown only the first time a level is reached
		selection = -1;
		// bestTime remembers every frame ever shown, so the text box (selection 26) appears only
		// on the first visit.
		if ((((bestTime) & (1 << cursorFrame)) != (1 << cursorFrame))) {
			selection = 26;
			setIngameCallback(3);
		}

		animCount2 = timingTable[cursorFrame * 6];
		deckReady = timingTable[cursorFrame * 6 + 1];

		bestTime |= (1 << cursorFrame);
		animGroup |= (1 << cursorFrame);

		// Marks the new frame so updateLevelMove skips one delta before timing starts.
		cursorTime = -1;
	}

	public static final void releaseImages2() {
		cursorImage = null;
		if (frameImages != null) {
			// Assumes frameImages has at least 20 slots.
			for (int idx = 0; idx < 20; idx++)
				frameImages[idx] = null;
			frameImages = null;
		}
		System.gc();
	}

	/**
	 * Draws nothing until the move clock has really started.
	 */
	public static void paintLevelIntro(Graphics g)
	{
		int j;
		if (cursorTime <= 0)
			return;
		if (cursorFrame < 0)
			return;

		if (selection == 26)
		{
			// The box is at least 173 pixels wide, and is centered and raised by a quarter of the
			// text height.
			int boxW = Math.max(173, textWidth + 2 + 2);
			int boxH = textHeight + 2 * rowHeight + 2 + 5;

			j = countLines(selection, boxW - 2 - 2);
			drawFrame(g, WIDTH - boxW >> 1,
					(HEIGHT - boxH >> 1) - (textHeight >> 2),
					boxW,
					boxH + (textHeight >> 1));
			drawPageLines(g, selection, (WIDTH - boxW >> 1) + 2,
					(HEIGHT - boxH >> 1) - (textHeight >> 2) + 2
							+ (j > 2 * rowHeight / rowHeight ? 0 : (2 * rowHeight / rowHeight - j) * rowHeight / 2),
					boxW - 2 - 2,
					j > 2 * rowHeight / rowHeight ? 1 : 2 * rowHeight,
					0,
					3);
			g.setClip(0, 0, WIDTH, HEIGHT);
			g.drawImage(cursorImage, WIDTH / 2 - (cursorImage.getWidth() / 2),
					HEIGHT / 2 - (cursorImage.getHeight() / 2),
					(Graphics.TOP | Graphics.LEFT));
			paintMenu3(g);
			g.setClip(
					0,
					0,
					WIDTH,
					HEIGHT);
			return;
		}

		g.setClip(0, 0, WIDTH, HEIGHT);
		g
				.drawImage(cursorImage, animCount2
						- (cursorImage.getWidth() / 2), deckReady
						- (cursorImage.getHeight() / 2),
						(Graphics.TOP | Graphics.LEFT));

		// An arrow is drawn only for horizontal moves, and not during a hold while x is in 87-121
		// around the screen center.
		if (timingTable[cursorFrame * 6 + 3] != timingTable[cursorFrame * 6 + 1])
			return;

		if ((2 * timingTable[cursorFrame * 6 + 5] != 0) && (animCount2 >= 87
				&& animCount2 <= 121))
			return;

		// Argument 0 is passed when x increases and 1 when it decreases; a move with no x change
		// gets no arrow.
		if (timingTable[cursorFrame * 6 + 2] - timingTable[cursorFrame * 6] > 0)
			drawArrow( g,cursorImage.getWidth(),
					4 * cursorImage.getHeight() / 5,
					animCount2, deckReady - (cursorImage.getHeight() / 3),
					0);
		else if (timingTable[cursorFrame * 6 + 2]
				- timingTable[cursorFrame * 6] < 0)
			drawArrow(g,cursorImage.getWidth(),
					4 * cursorImage.getHeight() / 5,
					animCount2, deckReady - (cursorImage.getHeight() / 3),
					1);
	}

	/**
	 * Expects a first character, two skipped characters, then the tag. configValid becomes true
	 * only when the first character is 't' and the trimmed tag is not "Null"; any exception clears
	 * it, and buildTag is null whenever the config is invalid.
	 */
	public final static void readConfig()
	{

		try
		{
			DataInputStream bufferedInputStream = new DataInputStream(java.lang.Class.forName("M").getResourceAsStream("/gmg"));
			InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream);
			int fileSize = bufferedInputStream.available();
			int value1 = inputStreamReader.read();
			inputStreamReader.skip(2);
			int readStatus;
			char[] chArray;
			if (fileSize > 3)
			{

				if ((readStatus = inputStreamReader.read(chArray = new char[fileSize - 3], 0, fileSize - 3)) != -1)
				{

					buildTag = new String(chArray, 0, fileSize - 3);
					buildTag = buildTag.trim();

					if ((value1 == 't') && (buildTag.compareTo("Null") != 0))
						configValid = true;
				}
			}
			else if (fileSize == 0)
			{

				int index2 = 0;
				chArray = new char[256];

				while (inputStreamReader.read(chArray, index2++, 1) != -1)
					;

				if (index2 > 1)
				{
					buildTag = new String(chArray, 0, index2);
					buildTag = buildTag.trim();
					if ((value1 == 't') && (buildTag.compareTo("Null") != 0))
						configValid = true;
				}
			}

			bufferedInputStream.close();
		}
		catch (Exception ex)
		{
			configValid = false;
		}

		if (!configValid)
			buildTag = null;
	}

	/**
	 * The parameter shadows the static nextState; it sets currentState. A failed image load is
	 * ignored and leaves backgroundImage null.
	 */
	public final static void loadBackground(String file,int nextState)
	{

		try {
			if (java.lang.Class.forName("M").getResourceAsStream("/blackBG") != null)
				hasBackground = true;
			else
				hasBackground = false;
		}
		catch (Exception ex) {
			hasBackground = false;

		}

		try
		{

			if (backgroundImage != null)
				backgroundImage = null;
			backgroundImage = Image.createImage(file);
		}
		catch (Exception ex)
		{

		}

		introTimer = 0;

		currentState = nextState;
	}

	/**
	 * Switches state and frees the background once more than 2000 ms have built up.
	 */
	public final static void countdownToState(long delta, int state) {
		introTimer += delta;

		if (introTimer > 2000) {
			currentState = (byte) state;
			releaseBackground();
			introTimer = 0;
		}
	}

	public final static void paintBackground(Graphics g) {
		g.setClip(0, 0, WIDTH, HEIGHT);

		// Black fills only in state 4 when the /blackBG resource exists; otherwise white.
		g.setColor(((currentState == STATE_MENU5) && (hasBackground)) ? 0x000000
				: 0xFFFFFF);
		for (int i = 0; i < HEIGHT; i++)
			g.drawLine(0, i, WIDTH, i);

		g.drawImage(backgroundImage, WIDTH / 2, HEIGHT / 2,
				(Graphics.HCENTER | Graphics.VCENTER));

	}

	public final static void releaseBackground() {
		backgroundImage = null;
		System.gc();
	}

	public void resetStream() {
		bitPos = 0;
		bytesRead = 0;
	}

	/**
	 * Returns the smallest n with 2^n > value: 0 gives 0, 4 gives 3, 255 gives 8. For 0x7FFFFFFF,
	 * tmpNum overflows to Integer.MIN_VALUE, whose value minus one is the largest int, so the loop
	 * stops at 31.
	 */
	public static int bitLength(int value) {
		int bits = 0;
		int tmpNum = 1;
		while (value > (tmpNum - 1)) {

			tmpNum <<= 1;
			bits++;
		}

		return bits;
	}

	/**
	 * Bits are read most significant first, and a new byte is fetched only after all eight are
	 * used; bytesRead counts bits, not bytes.
	 */
	public int readBit() {
		if (bitPos == 0) {
			try {
				bitBuffer = dataReader.readByte();
				bitPos = 8;

			} catch (Exception ex) {

			}
		}

		bitPos--;
		bytesRead++;

		return (((bitBuffer) & (1 << (bitPos))) >> (bitPos));
	}

	/**
	 * Reads exactly bitLength(maxVal) bits, most significant first; readBits(4) reads 3 bits.
	 */
	public int readBits(int maxVal) {

		int bits = bitLength(maxVal);
		int value = 0;

		for (int i = bits - 1; i >= 0; i--)
			value += readBit() << i;

		return value;
	}

	/**
	 * A name that is already set is reused. Otherwise bonusMode picks "dicBonus" or "dic".
	 */
	public void loadDictionary()
	{

		if (dataName == null)
		{

			if (bonusMode)
			{
				dataName = (new String("dicBonus"));
			}
			else
			{
				dataName = (new String("dic"));
			}
		}

		try
		{

			dataReader = new DataInputStream(java.lang.Class.forName("M").getResourceAsStream((new StringBuffer().append(dataName).append(".0")).toString()));

			// The header holds a 3-bit field, a 31-bit record count (boardRow), a 31-bit chunk
			// size in bits (boardCol) and an 8-bit field.
			readBits(4);

			boardRow = readBits(0x7FFFFFFF);

			boardCol = readBits(0x7FFFFFFF);

			readBits(255);

			// An optional letter table follows: a 31-bit count, then per entry an 8-bit length and
			// 5-bit letter indices. Only the first two bytes are kept, and 0xFF in the second
			// table marks a single-byte entry.
			if ((!bonusMode) && (readBit() == 1))
			{

				int lettersCount = readBits(0x7FFFFFFF);

				decodeTables = new byte[2][];
				decodeTables[0] = new byte[lettersCount];
				decodeTables[1] = new byte[lettersCount];

				for (int i = 0; i < lettersCount; i++)
					decodeTables[1][i] = (byte) 0xFF;

				for (int i = 0; i < lettersCount; i++) {
					int letterCount = readBits(255);
					StringBuffer tmpStrBuf = (new StringBuffer());

					for (int j = 0; j < letterCount; j++) {

						int index = readBits(letters.length - 1);
						tmpStrBuf.append(letters[index]);
					}

					byte[] tmpStr = tmpStrBuf.toString().getBytes();
					decodeTables[0][i] = tmpStr[0];
					if (tmpStr.length == 2)
						decodeTables[1][i] = tmpStr[1];
				}
			}

			dataReader.close();
			dataReader = null;

			// The next chunk file is "<name>.1".
			boardCount = 1;

			if (bonusMode) {
				altCompressedData = (new byte[boardRow * 3]);
				for (int i = 0; i < (altCompressedData.length); i++)
					altCompressedData[i] = 0;
			}
			else {
				compressedData = (new byte[boardRow * 3]);
				for (int i = 0; i < (compressedData.length); i++)
					compressedData[i] = 0;
			}

			instanceC = 0;

		} catch (Exception ex)
		{
		}

		System.gc();
	}

	/**
	 * Returns 0 and clears dataName once all records are loaded, otherwise 1. Each call reads one
	 * chunk file until boardCol bits are counted, so boardCol 240 gives ten 24-bit records per
	 * file.
	 */
	public int readChunk() {
		byte[] comprData = (bonusMode) ? altCompressedData
				: compressedData;

		try {

			if (instanceC == boardRow) {
				dataName = null;
				return 0;
			}

			dataReader = new DataInputStream(java.lang.Class.forName("M")
					.getResourceAsStream((new StringBuffer().append(dataName)
							.append(".").append(boardCount)).toString()));

			this.resetStream();

			for (int i = instanceC; i < boardRow; i++) {
				comprData[i * 3] = dataReader.readByte();
				comprData[i * 3 + 1] = dataReader.readByte();
				comprData[i * 3 + 2] = dataReader.readByte();

				bytesRead += 3 * 8;
				instanceC++;

				if ((bytesRead >= boardCol) && (boardCol > 0)) {

					break;
				}
			}

			if (bonusMode)
			{
				bonusMode = false;
			}

			dataReader.close();
			dataReader = null;
			boardCount++;

		} catch (Exception ex) {
		}

		System.gc();
		return 1;
	}

	public void closeStream() {
		dataReader = null;
		boardRow = 0;
		boardCol = 0;
		boardCount = 0;
		instanceC = 0;
		bitBuffer = 0;
		bitPos = 0;
		bytesRead = 0;

		System.gc();
	}

	/**
	 * A null name makes the first loadDictionary choose a file from bonusMode.
	 */
	public MainCanvas() {
		dataName = null;
	}

}
