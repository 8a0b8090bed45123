/*
 * Holds the game's shared state in static fields and drives it through per-tick update methods
 * with matching draw methods. updateStage steps a dialogCode state machine: code 0 loads fonts,
 * caches and text, codes 2 and 4 run timed transitions, 6 starts menu navigation, 7 runs menus
 * through updateScene, 9 runs play, and 12 and 13 save and exit. drawCurrentScene paints by the
 * same code. Each tick's input is the first eventCount entries of eventCodes, which the
 * adjustSettings, checkRetry, handleOverlayKeys and processActions loops scan. menuLevels[current]
 * picks the routines for the current menu screen, and levelId steps the encounter sequence.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static Player player = null;
	public static int playerState = 0;
	/**
	 * drawCurrentScene draws nothing while both of the two low bits are set.
	 */
	public static int displayFlags = 1;
	/**
	 * When set during play, drawCurrentScene paints the scene one extra time and then clears this
	 * flag, so it lasts a single frame.
	 */
	public static boolean blinking = false;
	public static int lastKey;
	public static int keyHeld;
	public static int keyTimer;
	public static int repeatDelay;
	public static int eventReadIndex = 0;
	/**
	 * Only the first eventCount entries are current; every event loop stops at eventCount, not at
	 * the array length.
	 */
	public static int[] eventCodes;
	public static int eventCount = 0;
	public static int flagBits;
	public static byte[] fontWidths;
	public static byte[] fontOffsets;
	public static Image fontImage;
	public static int fontHeight;
	/**
	 * Twenty-six slots, each null until something stores a page in it.
	 */
	public static byte[][] pageData = new byte[26][];
	public static char[] charBuffer;
	public static int selectedIndex = -1;
	public static int textWidth;
	public static int textHeight;
	public static int lineHeight;
	public static byte[][] encodedStrings;
	public static short[] textIndex;
	public static byte currentPack;
	public static int current;
	public static int cursorIndex;
	public static int selectedAction;
	public static int scrollOffset;
	public static int scrollLimit;
	/**
	 * Indexed by current; drawScene and updateScene read it. 1 selects the control screen, 2 the
	 * menu, 3 the settings adjuster, 4 the title and tick handlers, and any other value the card
	 * panel.
	 */
	public static short[] menuLevels = { 0, 1, 1, 2, 2, 2, 0, 2, 3, 4, 4, 4, 2,
			4, 4, 1, 1, 2, 2, 0, 4, 4, 4, 4, 4, 4, 5, 1, 2 };
	/**
	 * Every value here is also a case in the adjustSettings and processActions switches;
	 * handleOverlayKeys passes the whole table to setKeyMap.
	 */
	public static int[] bonusTable = { 17825856, 8912912, 35651588, 71303424,
			6176, 1024, 32768 };
	public static boolean drawEnabled = true;
	public static boolean actionPending;
	public static int frameDelay;
	public static short frameTime;
	public static boolean dirty;
	public static int loadStep;
	public static int loadTotal;
	public static int loadProgress;
	public static int loadTimer;
	public static int fadeLevel;
	public static int fadeStep = 1;
	public static String clockText = null;
	public static String countText = null;
	public static int countSetting;
	public static int minutesSetting;
	public static int secondsSetting;
	public static int dialogCode;
	public static int menuScreen;
	public static int nextState;
	public static int pendingState;
	public static Random random = new Random();
	public static int stateTimer = 0;
	public static short colorIndex;
	public static boolean inGame;
	public static int encounterTimer;
	public static boolean finished;
	/**
	 * Null outside an encounter; beginEncounter makes it a single slot, and only actionQueue[0] is
	 * ever read.
	 */
	public static int[] actionQueue;
	/**
	 * Step of the encounter sequence in updateEncounter; 0 makes the next tick call startLevel.
	 */
	public static int levelId;
	public static int lastMove;
	public static int menuX;
	public static int menuY;
	public static int posX;
	public static int posY;
	public static long elapsed;
	public static int cursorDir;
	public static int cursorCol;
	public static int cursorRow;
	public static boolean blinkOn;
	public static byte[] dictBytes;
	public static int hintLevel;
	public static byte[] cellCheck;
	public static byte savedCount;
	public static int scoreValue;
	public static int recordValue;
	public static int totalValue;
	public static int bonusValue;
	// bits 8-12: count / 5, bits 2-7: total seconds / 5
	public static short packedSettings;
	public static Image[] frameImages;
	public static Image[] arrowFrames;
	public static boolean buttonDown;
	public static boolean boardFull;
	public static int arrowOffset;
	public static boolean paused;
	public static boolean disabled;
	public static boolean overlayShown;
	public static boolean bonusMode;
	public static int carouselIndex;
	public static int bufferLen;
	public static int listScroll;
	public static byte[] cellTally;
	public static int animTarget;
	public static int animStep;
	public static int bestDir;
	public static boolean busyFlag;
	public static byte[] wordBuffer;
	public static int wordLength;
	public static int wordCursor;
	public static short[][] boardFlags;
	public static short[][] board;
	public static int bonusFlag;
	public static int bestScore3;
	public static int boardHeight;
	public static int activeItem;
	public static byte savedMinutes;
	public static byte savedSeconds;
	public static boolean bossEnraged;
	public static int moveCount;
	public static int hintCount;
	public static long animStartTime;
	public static int comboCount;
	public static int animPhase;
	public static int bonusCount;
	public static int penaltyCount;
	public static int roundCount;

	/**
	 * Edits the setting chosen by actionTable[selectedAction]. Action 44 steps countSetting by 5
	 * within 15..60 and rebuilds countText. Action 43 steps the clock by 5 seconds and keeps the
	 * total between 25 and 180 seconds when it starts on a multiple of 5.
	 */
	public static void adjustSettings() {
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 17825856:
				if (actionTable[selectedAction] == 44) {
					if (countSetting < 60) {
						countSetting += 5;
						countText = "" + countSetting;
					}
				} else if (actionTable[selectedAction] == 43
						&& ((minutesSetting * 60) + secondsSetting) < 180) {
					// Minutes are recomputed from the total before the seconds wrap. From 2:55,
					// seconds become 60, minutes (120+60)/60 = 3, seconds 60%60 = 0, giving
					// "3:00".
					secondsSetting += 5;
					minutesSetting = ((minutesSetting * 60) + secondsSetting) / 60;
					secondsSetting %= 60;
					// Seconds are written as a tens digit and a units digit, so 5 seconds shows as
					// "05".
					clockText = "" + minutesSetting + ":" + (secondsSetting / 10)
							+ (secondsSetting % 10);
				}
				break;
			case 8912912:
				if (actionTable[selectedAction] == 44) {
					if (countSetting > 15) {
						countSetting -= 5;
						countText = "" + countSetting;
					}
				} else if (actionTable[selectedAction] == 43
						&& ((minutesSetting * 60) + secondsSetting) > 25) {
					secondsSetting -= 5;
					minutesSetting = ((minutesSetting * 60) + secondsSetting) / 60;
					// From 3:00, seconds become -5 and minutes (180-5)/60 = 2. The negative
					// seconds are then mapped to 60-5 = 55, giving "2:55".
					secondsSetting = secondsSetting >= 0 ? secondsSetting % 60
							: 60 + secondsSetting;
					clockText = "" + minutesSetting + ":" + (secondsSetting / 10)
							+ (secondsSetting % 10);
				}
				break;
			case 35651588:
				switchState(true);
				refreshHud();
				// Moving back from index 0 wraps to the last item, except in bonusMode, where the
				// view scrolls instead and the index stays at 0.
				if (carouselIndex - 1 < 0) {
					if (bonusMode) {
						scrollBy(100, lineHeight);
					} else {
						carouselIndex = bufferLen - 1;
					}
				} else {
					carouselIndex = carouselIndex - 1;
				}
				buttonDown = true;
				break;
			case 71303424:
				switchState2(true);
				refreshHud();
				// Moving past the last item wraps to 0, except in bonusMode, where the view
				// scrolls and the index stays clamped to the last item.
				if (carouselIndex + 1 >= bufferLen) {
					if (bonusMode) {
						scrollBy(100, lineHeight);
						carouselIndex = bufferLen - 1;
					} else {
						carouselIndex = 0;
					}
				} else {
					carouselIndex = carouselIndex + 1;
				}
				boardFull = true;
				break;
			case 1024:
			case 6176:
				if (canMove()) {
					// Clears the field's bits before adding the new values. Count 30 stores 30/5 =
					// 6 in bits 8-12. A clock of 1:30 stores 90/5 = 18 in bits 2-7. The maximums
					// 60/5 = 12 and 180/5 = 36 fit their 5 and 6 bits.
					packedSettings = (short) ((packedSettings & ~0x1f00) + ((countSetting / 5) << 8));
					savedCount = (byte) countSetting;
					savedMinutes = (byte) minutesSetting;
					savedSeconds = (byte) secondsSetting;
					packedSettings = (short) ((packedSettings & ~0xfc) + (((savedMinutes * 60) + savedSeconds) / 5 << 2));
					handleAction();
					// Returning here skips the remaining events of this tick and the arrow
					// animation step below.
					return;
				}
				break;
			case 32768:
				if (hasNavHistory()) {
					restoreNav();
				}
				break;
			default:
				break;
			}
		}
		// Steps arrowOffset up by one each tick until its magnitude reaches half the arrow frame
		// width, then flips it to the other side. With width 8 the sequence runs -3, -2, ..., 4,
		// then -4+1 = -3 again.
		arrowOffset = (arrowOffset > 0 ? arrowOffset : -arrowOffset) < (arrowFrames[0]
				.getWidth() / 2) ? arrowOffset + 1
				: (arrowOffset > 0 ? -arrowOffset + 1 : -arrowOffset - 1);
	}

	/**
	 * Skips everything while drawEnabled is false. Paused shows a full-screen panel and disabled
	 * an inset one, in place of the background, before the content for menuLevels[current] is
	 * drawn.
	 */
	public static void drawScene(Graphics g) {
		if (!drawEnabled)
			return;
		if (paused || disabled) {
			if (paused)
				drawPanel(g, 0, 0, 128, 160);
			else
				drawPanel(g, 5, 5, 118, 150);
		} else {
			paintBackground(g);
			switch (menuLevels[current]) {
			case 1:
			case 5:
				break;
			}
		}
		switch (menuLevels[current]) {
		case 1:
			paintControls(g);
			if (busyFlag)
				drawTransition(g);
			break;
		case 4:
			drawTitle(g);
			break;
		case 3:
			drawScreen(g);
			break;
		case 2:
			paintMenu(g);
			break;
		default:
			drawCardPanel(g);
			break;
		}
	}

	/**
	 * drawEnabled stays false while the handler for c runs, so drawScene and updateScene return
	 * early if called in that time. Only case 1 turns it back on before its handler, and every
	 * path ends with it true.
	 */
	public static void showScreen(int c) {
		drawEnabled = false;
		switch (c) {
		case 1:
			drawEnabled = true;
			animateTick();
			break;
		case 2:
			handleKeys();
			break;
		case 3:
			handleInput();
			break;
		case 4:
			stopGame();
			break;
		default:
			initDefaultScreen();
			break;
		}
		drawEnabled = true;
	}

	/**
	 * Always returns false.
	 */
	public static boolean isPaused() {
		return false;
	}

	/**
	 * Per-tick counterpart of drawScene, keyed on the same menuLevels[current]. Level 3 is where
	 * adjustSettings runs.
	 */
	public static void updateScene(long dt) {
		if (!drawEnabled)
			return;
		switch (menuLevels[current]) {
		case 1:
			if (busyFlag)
				updateTransition(dt);
			else
				updateControls();
			break;
		case 2:
			repaintScreen();
			break;
		case 3:
			adjustSettings();
			break;
		case 4:
			onTick(dt);
			break;
		default:
			updateTimers2();
			break;
		}
	}

	/**
	 * Chooses an icon set from which actions are available. With both a move and nav history, it
	 * picks 1 if the cursor's action is 102, else 0. A move alone gives 1, history alone gives 2,
	 * and neither gives 10.
	 */
	public static void refreshHud() {
		int k = -1;
		if (canMove() && hasNavHistory())
			k = actionTable[cursorIndex] == 102 ? 1 : 0;
		else if (canMove())
			k = 1;
		else if (hasNavHistory())
			k = 2;
		else if (!canMove() && !hasNavHistory())
			k = 10;
		else
			return;
		setIconSet(k);
	}

	/**
	 * Unknown ids, and id 15 outside dialog 9, return an empty string rather than null.
	 */
	public static String getLabel(int labelId) {
		switch (labelId) {
		case 0:
			return "" + scoreValue;
		case 1:
			return "" + recordValue;
		case 2:
			return "2";
		case 3:
			return "8";
		case 4:
			return "4";
		case 5:
			return "6";
		case 6:
			return "5";
		case 7:
			return "0";
		case 8:
			return getPageText(84);
		case 9:
			// The String constructor decodes the first wordLength bytes of wordBuffer with the
			// platform default encoding.
			String s = new String(wordBuffer, 0, wordLength).toUpperCase();
			// upper-case the accented letters toUpperCase() may leave untouched
			for (int i = 0; i < s.length(); i++) {
				// replace changes every occurrence at once, so later checks for the same letter
				// find none left.
				if (s.charAt(i) == '\u00e4')
					s = s.replace('\u00e4', '\u00c4');
				else if (s.charAt(i) == '\u00f6')
					s = s.replace('\u00f6', '\u00d6');
				else if (s.charAt(i) == '\u00fc')
					s = s.replace('\u00fc', '\u00dc');
				else if (s.charAt(i) == '\u00f1')
					s = s.replace('\u00f1', '\u00d1');
			}
			return s;
		case 12:
			return getPageText(10 + activeItem);
		case 13:
			return "*";
		case 14:
			return "0.5.1";
		case 15:
			if (dialogCode == 9)
				return "" + savedCount;
			return "";
		default:
			break;
		}
		return "";
	}

	/**
	 * When dirty is set, this tick skips the state machine, though the overlay still updates
	 * first. Codes with no case fall back to 0, which restarts loading.
	 */
	private static final void updateStage(long dt) {
		if (actionPending)
			updateOverlay(dt);
		if (dirty)
			return;
		switch (dialogCode) {
		default:
			dialogCode = 0;
			break;
		case 0:
			// The code advances before the loading calls, so the next tick moves on without
			// reloading.
			dialogCode = 1;
			resetFont();
			setFontPage(0);
			initCaches();
			loadIndex();
			loadPack(0);
			System.gc();
			break;
		case 2:
			timedTransition(dt, 3);
			break;
		case 4:
			timedTransition(dt, 6);
			break;
		case 6:
			startNav();
			selectChoice(1);
			dialogCode = 7;
			break;
		case 9:
			if (inGame && !paused && !disabled) {
				updateFrame();
				updateEncounter(dt);
			} else {
				updateFrame();
				updateIdle();
				update(dt);
				updateState();
			}
			break;
		case 7:
			clearFlagBit();
			updateScene(dt);
			break;
		case 13:
			saveState(3);
			GameMidlet.exitApp();
			break;
		case 1: {
			loadImage("/v.png", 2);
			break;
		}
		case 12: {
			// Saves here and again in case 13 on the next tick, which then exits.
			reloadState();
			saveState(3);
			dialogCode = 13;
			break;
		}
		case 3: {
			loadImage("/d.png", 4);
			break;
		}
		}
	}

	/**
	 * Sets dialogCode 13, so the next updateStage pass saves and calls GameMidlet.exitApp.
	 */
	public static final void startGame() {
		dialogCode = 13;
		loadGameResources();
	}

	public static final void restartLevel() {
		reloadState();
	}

	public static final void resetAndStart() {
		resetPending();
		resetFrameTimer();

		drawEnabled = true;
	}

	/**
	 * Below dialog 4 it resumes the game and draws nothing. Otherwise text block 9 is centred on
	 * y=80: with 3 lines at lineHeight 12 it spans 80-18 = 62 to 98.
	 */
	private static final void drawResults(Graphics g) {
		reloadState();
		if (dialogCode < 4) {
			resumeGame();
			return;
		}
		g.setClip(0, 0, 128, 160);
		drawPanel(g, 0, 0, 128, 160);
		drawLines(g, 9, 5, 80 - countLines(9, 118) * (lineHeight >> 1), 118,
				80 + countLines(9, 118) * (lineHeight >> 1), 0, 3);
		g.setClip(0, 0, 128, 160);
	}

	private static final void drawCurrentScene(Graphics g) {
		if ((displayFlags & 0x3) == 3)
			return;
		if (!drawEnabled)
			return;

		switch (dialogCode) {
		default:
			break;
		case 2:
		case 4:
			paintFade(g);
			break;
		case 7:
			drawScene(g);
			break;
		case 9:
			if (blinking) {
				paintScene(g);
				// Toggling a true flag clears it, so the extra paint happens for one frame only.
				blinking = !blinking;
			}
			if (!paused && !disabled) {
				paintScene(g);
				drawBoard(g);
				paintBoard(g);
			}
			if (!paused && !disabled) {
				drawSlots(g);
			}

			if (busyFlag) {
				drawTransition(g);
			} else if (paused || disabled) {
				drawScene(g);
			}
			if (inGame) {
				drawEncounter(g);
			}
			paintCorners(g);
			break;
		}

		if (actionPending) {
			paintPanel(g);
		}
		if (actionPending) {
			paintCorners(g);
		}
	}

	/**
	 * Does nothing while nextState is 23 or 24. A confirm event sends the encounter to step 25
	 * when the queued action is 148, else to step 3. The back event starts action 21 only during
	 * step 2.
	 */
	public static final void checkRetry() {
		if ((nextState == 24) || (nextState == 23))
			return;
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 1024:
			case 6176:
				levelId = actionQueue[0] == 148 ? 25 : 3;
				setIconSet(7);
				break;
			case 32768:
				if (levelId == 2)
					startAction(21, (short) 5, -1L, true);
				break;
			}
		}
	}

	/**
	 * Clears every flag bit at once, but only when bit 0 is set.
	 */
	public static final void clearFlagBit() {
		if ((flagBits & 0x1) == 1) {
			flagBits = 0;
		}
	}

	public static final void handleOverlayKeys() {
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 32768:
				if (!paused && !busyFlag) {
					if (menuScreen == 7 || menuScreen == 8) {
						setKeyMap(bonusTable);
						initScreen();
					}
				}
				break;
			// The overlay opens only when it is not already open, no fade is running, nextState is
			// not 19 and no encounter is active. Setting disabled first stops repeated events from
			// reopening it.
			case 262144:
				if (!disabled && !isFading() && nextState != 19 && !inGame) {
					reloadState();
					disabled = true;
					stopNav();
					startNav();
					loadPack(3);
					selectChoice(25);
				}
				break;
			}
		}
	}

	/**
	 * Routes each event to one board action. Code 1 resets board flags only outside an encounter.
	 */
	public static final void processActions() {
		for (int i = 0; i < eventCount; i++) {
			switch (eventCodes[i]) {
			case 1:
				if (inGame)
					break;
				resetBoardFlags();
				bonusFlag = 0;
				break;
			case 1024:
				confirmAction();
				break;
			case 6176:
				toggleSelect();
				break;
			case 8912912:
				moveLeft();
				break;
			case 17825856:
				moveRight();
				break;
			case 35651588:
				moveUp();
				break;
			case 71303424:
				moveDown();
				break;
			default:
				continue;
			}
		}
	}

	/**
	 * resetEncounter runs first, so any earlier queue is dropped and packs 5-7 are unloaded. Then
	 * the encounter starts at step 0, which calls startLevel on the next tick.
	 */
	public static void beginEncounter(int move, boolean done) {
		resetEncounter();
		inGame = true;
		bossEnraged = false;
		menuX = 0;
		menuY = 0;
		actionQueue = new int[1];
		lastMove = move;
		finished = done;
		levelId = 0;

		setIconSet(3);
		hintLevel = 2;

		blinkOn = false;
		menuX = 3;
		bestScore3 = 3;
		boardHeight = 3;

		resetFrameTimer();
	}

	public static void resetEncounter() {
		actionQueue = null;
		inGame = false;
		unloadPack(5);
		unloadPack(6);
		unloadPack(7);
	}

	public static void updateEncounter(long dt) {
		int newState;
		// While a transition runs nothing else advances. On the tick it ends, the game pauses and
		// opens choice 18.
		if (busyFlag) {
			updateTransition(dt);
			if (!busyFlag) {
				paused = true;
				startNav();
				selectChoice(18);
				animStartTime = 0L;
			}
			return;
		}
		elapsed += dt;
		// blinkOn flips once more than 200 ms of dt has built up, and the count restarts from 0
		// rather than keeping the excess.
		if (elapsed > 200L) {
			elapsed = 0L;
			blinkOn = !blinkOn;
		}

		// Cases that reach the break hand newState to levelId below; cases that return leave
		// levelId unchanged.
		switch (levelId) {
		case 0:
			startLevel();
			return;
		case 1:
			animPhase = 1;
			if (animPhase == 1) {
				setIconSet(3);
				positionMenu(true);

				levelId = 2;
			}

			update(dt);
			return;
		case 2:
			scrollByKeys();
			updateTimer(dt);
			checkRetry();
			return;
		case 3:
			if (stepScript(dt))
				return;
			return;
		case 4:
			slideToTarget(dt);
			return;
		case 5:
			advanceStage(dt);
			return;
		case 17:
		case 19:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			updateCursor();
			return;
		case 18:
			animTarget = 4;
			animStep = 1;
			wordLength = 3;
			// Writes 64+32 plus the cell's low byte into the low byte of boardFlags, keeping the
			// high byte. The (byte) cast sign-extends, so a low byte of 0xff gives 96-1 = 95.
			boardFlags[5][1] = (short) ((boardFlags[5][1] & 0xff00) + (64 + (byte) (board[0][3] & 0xff) + 32));
			boardFlags[6][1] = (short) ((boardFlags[6][1] & 0xff00) + (64 + (byte) (board[0][4] & 0xff) + 32));
			// Resets each cell's low byte to 0xff and clears bits 8, 9 and 10-12.
			board[0][3] = (short) (board[0][3] & 0xff00 | 0xff);
			board[1][3] = 255;
			board[0][3] &= ~0x200;
			board[0][3] &= ~0x100;
			board[0][3] = (short) ((board[0][3] & ~0x1c00) + 0);
			board[0][4] = (short) (board[0][4] & 0xff00 | 0xff);
			board[1][4] = 255;
			board[0][4] &= ~0x200;
			board[0][4] &= ~0x100;
			board[0][4] = (short) ((board[0][4] & ~0x1c00) + 0);

			bestDir = 0;
			nextState = 7;
			newState = 31;

			break;
		case 25:
			update(dt);
			updateState();
			if (!isComplete() && animStartTime == 0L
					&& (boardFlags[3][3] & 0x1f) == 31) {
				newState = 3;
				break;
			}
			return;
		case 31:
			update(dt);
			updateState();
			if (actionQueue[0] == 147) {
				if (nextState == 0 && !isComplete()) {
					levelId = 18;
					return;
				}
				if (nextState == 17) {
					levelId = 4;
					return;
				}
				return;
			}
			if (actionQueue[0] == 148) {
				if (nextState == 0 && !isComplete()) {
					cursorCol = 6;
					cursorRow = 0;
					cursorDir = 2;
					levelId = 19;
					return;
				}
				if (nextState == 8) {
					levelId = 4;
					return;
				}
				return;
			}
			if (!isComplete() && animStartTime == 0L) {
				newState = 4;
				break;
			}
			return;
		default:
			return;
		}

		levelId = newState;

	}

	public static void drawEncounter(Graphics g) {
		switch (levelId) {
		case 0:
			return;

		case 1:
			return;

		case 2:
			g.setClip(0, 0, 128, 160);
			paintList(g, menuX, menuY);

			break;
		}
	}

	/**
	 * Cells sit on a 12-pixel grid from (23, 20) and the 11x11 fill leaves a 1-pixel gap. Cell (6,
	 * 0), set for step 19, is at x=95, y=20. Nothing is drawn during the blink-on half or while
	 * any cursor field is -1.
	 */
	public static void drawCursor(Graphics g) {
		if (inGame) {
			if ((levelId == 2 && (actionQueue[0] == 117 || actionQueue[0] == 130))
					|| levelId == 15 || levelId == 17 || levelId == 19
					|| levelId == 26 || levelId == 27 || levelId == 28
					|| levelId == 29 || levelId == 30) {
				if (cursorDir == -1 || cursorCol == -1 || cursorRow == -1)
					return;
				if (blinkOn) {

					return;
				}
				g.setColor(palette[47][colorIndex]);
				g.fillRect(23 + (12 * cursorCol), 20 + (12 * cursorRow),
						11, 11);
			}
		}
	}

	/**
	 * The background is always filled, but during the blink-on half the glyph is left off. A glyph
	 * is drawn at (x+3, y+2), and ch of -1 means no glyph.
	 */
	public static void drawCell(Graphics g, int row, byte ch, int x, int y) {
		g.setColor(palette[47][colorIndex]);
		g.fillRect(x, y, 12, 12);
		if (blinkOn) {

			return;
		}
		if (ch != -1) {
			drawGlyph(g, ch
					+ 0, x + 6 - (2) - 1, y + 6 - 3 - 1);
		}
	}

	/**
	 * Each boardFlags write keeps the high byte and replaces only the low byte, since the added
	 * values are all below 256.
	 */
	public static void setupPalette1() {

		dictBytes[0] = 3;
		dictBytes[1] = 6;
		cellCheck[1] = 2;
		boardFlags[2][3] = (short) ((boardFlags[2][3] & 0xff00) + (0));
		boardFlags[3][3] = (short) ((boardFlags[3][3] & 0xff00) + (1));
		boardFlags[4][3] = (short) ((boardFlags[4][3] & 0xff00) + (11));
		boardFlags[5][3] = (short) ((boardFlags[5][3] & 0xff00) + (68));
		boardFlags[5][1] = (short) ((boardFlags[5][1] & 0xff00) + (65));
		boardFlags[5][2] = (short) ((boardFlags[5][2] & 0xff00) + (68));
		boardFlags[5][4] = (short) ((boardFlags[5][4] & 0xff00) + (83));
		boardFlags[5][5] = (short) ((boardFlags[5][5] & 0xff00) + (75));
		boardFlags[5][6] = (short) ((boardFlags[5][6] & 0xff00) + (68));
		cellTally[1] = 0;
		activeItem = 0;
	}

	public static void setupPalette2() {

		dictBytes[0] = 2;
		dictBytes[1] = 3;
		cellCheck[1] = 0;
		boardFlags[2][3] = (short) ((boardFlags[2][3] & 0xff00) + (68));
		boardFlags[3][3] = (short) ((boardFlags[3][3] & 0xff00) + (0));
		boardFlags[4][3] = (short) ((boardFlags[4][3] & 0xff00) + (19));
		boardFlags[2][4] = (short) ((boardFlags[2][4] & 0xff00) + (64));
		boardFlags[2][5] = (short) ((boardFlags[2][5] & 0xff00) + (81));
		cellTally[1] = 0;
		activeItem = 0;
	}

	/**
	 * The block height is three lines plus two frame heights. At the top it is centred on y=26:
	 * with lineHeight 12 and frame 8, the height is 52 and menuY = 26-26 = 0, which is not above
	 * 0, so it becomes 8.
	 */
	public static void positionMenu(boolean top) {
		if (top) {
			menuY = 26
					- (((3 * lineHeight) + frameImages[0].getHeight() + frameImages[0]
							.getHeight()) / 2);
			if (menuY > 0) {
				return;
			}
			menuY = frameImages[0].getHeight();
			return;
		}

		// Bottom position
		menuY = 133
				- (((3 * lineHeight) + frameImages[0].getHeight() + frameImages[0]
						.getHeight()) / 2) - 4;
		if (menuY
				+ ((3 * lineHeight) + frameImages[0].getHeight() + frameImages[0]
						.getHeight()) < 160) {
			return;
		}
		menuY = 160 - (3 * lineHeight) - frameImages[0].getHeight()
				- frameImages[0].getHeight() - 9;
	}

	public static void setOrigin(int x, int y) {
		posY = y;
		posX = x;
	}

}
