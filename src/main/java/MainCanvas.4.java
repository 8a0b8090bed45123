/*
 * Handles menu choices page by page, decides which menu entries may be picked, and runs timed or
 * key-dismissed message dialogs inside a 208x208 area, including scrollable multi-line text and a
 * level-intro panel with an icon. All state is held in shared static fields. startEvent opens a
 * dialog by setting selection, cursor and the timers; update counts time down and polls keys;
 * handleTriggers then runs the action for that selection and clears the dialog. setLines must run
 * before scrollStep or paintLines, because both read the list, line total and scroll limit that it
 * stores.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {
	public static Image hudIcon4;
	public static Image hudIcon3;
	public static int cursorX2;
	public static byte cellFlags[];
	public static int[] cardIds;
	public static boolean bitsReady;
	/**
	 * Total line count of the list stored by setLines, counting the gap rows between entries.
	 */
	public static int baseLevel;
	public static Image hudIcon2;
	public static Image hudIcon1;
	public static int flags;
	public static int level=1;
	public static short flags2;

	/**
	 * Reference time for animate; beginPlay sets it to clock so the 500 ms period restarts.
	 */
	public static long deadline;
	public static int bannerY;
	public static byte difficulty2;

	public static int keyCount = 0;
	public static int[] keyCodes2;
	public static int[] keyCodes;

	public static int combo2;

	public static int cursorRow;

	/**
	 * Number of blank rows that setLines and paintLines place between list entries.
	 */
	public static int animStep = 1;

	public static int activeIndex;

	public static int phase=0;
	public static Player player=null;

	/**
	 * Line width in pixels used by setLines and paintLines when counting and drawing lines.
	 */
	public static int elapsedTicks;

	/**
	 * Height in pixels of the scrolling text area, set from setLines' third argument.
	 */
	public static int drawOffsetY;

	public static int selection;

	public static boolean paused;

	public static int currentState;

	public static int currentPage;

	public static boolean fullScreen;

	public static byte animFrameB = 3;
	public static byte animFrameA = 0;

	/**
	 * Milliseconds left before the open dialog ends; a value of zero or below means there is no
	 * timeout.
	 */
	public static long nextEventTime;
	public static boolean gameOver;

	public static int cursorCol = -1;

	public static int countdown;

	public static boolean hasFocus;
	public static boolean finished;

	public static boolean forceSelect = false;

	public static boolean dirty2;

	public static int nextState;
	public static boolean dirty;

	public static int choice;

	public static boolean configValid = false;

	public static byte animFrameC = 2;

	public static byte[] resourceData;
	public static Image offscreenImage;
	public static byte[][] pageData = new byte[26][];
	public static int rowHeight;
	public static int gridX;
	public static boolean busy;
	public static short cursor;
	public static boolean doneFlag;
	/**
	 * Highest allowed scrollOffset; zero makes paintLines compute it again on its next call.
	 */
	public static int bestScore2;
	public static int[] lines;
	/**
	 * paintLines sizes its arrows and margins from element 0, so this array must be set before
	 * scrollable text is painted.
	 */
	public static Image[] buttonImages = null;
	public static boolean active = false;
	public static long stateElapsed;
	public static long clock;

	/**
	 * Looks up the entry under combo2 in charMap and acts according to the current page. Most
	 * entries store a value first (choice, cursorCol, difficulty2, forceSelect or bit 0x2 of
	 * flags2) and then call seekIndex, so the stored value is in place before the call. Pages or
	 * entries not listed here return with nothing changed.
	 */
	public static void handleAction() {
		int action;
		int flag;
		switch (currentPage) {
		case 0:
			action = charMap[combo2];
			switch (action) {
			case 5:
				// flags2 is widened to int, bit 0x2 is set, and the result is cast back to short;
				// entry 6 clears the same bit, and pages 6 and 21 repeat this pair.
				flag=flags2;
				flag |= 0x2;
				flags2 = (short) flag;
				seekIndex(2);
				return;
			case 6:
				flag=flags2;
				flag &= ~0x2;
				flags2 = (short) flag;
				seekIndex(2);
				return;
			default:
				return;
			}
		case 3:
			action = charMap[combo2];
			switch (action) {
			case 28:
				forceSelect=true;
				seekIndex(15);
				return;
			case 30:
				choice=1;
				seekIndex(17);
				return;
			case 31:
				seekIndex(4);
				return;
			case 32:
				seekIndex(23);
				return;
			case 33:
				seekIndex(19);
				return;
			case 34:
				seekIndex(14);
				return;
			case 35:
				seekIndex(5);
				return;
			case 60:
				seekIndex(13);
				return;
			case 76:
				seekIndex(7);
				return;
			default:
				return;
			}
		case 4:
			action = charMap[combo2];
			switch (action) {
			case 38:
				choice=2;
				seekIndex(15);
				return;
			case 39:
				choice=3;
				seekIndex(15);
				return;
			case 40:
				choice=4;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 5:
			action = charMap[combo2];
			switch (action) {
			case 7:
				seekIndex(6);
				return;
			case 41:
				seekIndex(29);
				return;
			case 42:
				seekIndex(8);
				return;
			default:
				return;
			}
		case 6:
			action = charMap[combo2];
			switch (action) {
			case 5:
				flag=flags2;
				flag |= 0x2;
				flags2 = (short) flag;
				seekIndex(5);
				return;
			case 6:
				flag=flags2;
				flag &= ~0x2;
				flags2 = (short) flag;
				seekIndex(5);
				return;
			default:
				return;
			}
		case 7:
			action = charMap[combo2];
			switch (action) {
			case 50:
				seekIndex(9);
				return;
			case 51:
				seekIndex(12);
				return;
			case 77:
				seekIndex(10);
				return;
			case 78:
				seekIndex(11);
				return;
			case 105:
				seekIndex(22);
				return;
			default:
				return;
			}
		case 8:
			action = charMap[combo2];
			switch (action) {
			case 43:
				seekIndex(5);
				return;
			case 44:
				seekIndex(5);
				return;
			default:
				return;
			}
		case 12:
			action = charMap[combo2];
			switch (action) {
			case 52:
				cursorCol=5;
				seekIndex(15);
				return;
			case 53:
				cursorCol=6;
				seekIndex(15);
				return;
			case 54:
				cursorCol=7;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 13:
			// Unlike the other pages, this entry sets currentState directly and makes no seekIndex
			// call.
			switch (charMap[combo2]) {
			case 61:
				currentState=12;
				return;
			default:
				return;
			}
		case 17:
			action = charMap[combo2];
			switch (action) {
			case 46:
				difficulty2=1;
				seekIndex(15);
				return;
			case 47:
				difficulty2=2;
				seekIndex(15);
				return;
			case 48:
				difficulty2=3;
				seekIndex(15);
				return;
			default:
				return;
			}
		case 20:
			action = charMap[combo2];
			switch (action) {
			case 7:
				seekIndex(21);
				return;
			case 76:
				seekIndex(7);
				return;
			case 96:
				switchScreen(0);
				return;
			case 98:
				seekIndex(24);
				return;
			case 99:
				seekIndex(25);
				return;
			case 103:
				seekIndex(26);
				return;
			default:
				return;
			}
		case 21:
			action = charMap[combo2];
			switch (action) {
			// This page toggles bit 0x2 but makes no seekIndex call.
			case 5:
				flag=flags2;
				flag |= 0x2;
				flags2 = (short) flag;
				return;
			case 6:
				flag=flags2;
				flag &= ~0x2;
				flags2 =(short) flag;
				return;
			default:
				return;
			}
		case 23:
			switch (charMap[combo2]) {
			case 62:
				Board.start();
				return;
			default:
				return;
			}
		case 24:
			switch (charMap[combo2]) {
			case 100:
				switchScreen(5);
				return;
			default:
				return;
			}
		case 25:
			switch (charMap[combo2]) {
			case 101:
				switchScreen(3);
				return;
			default:
				return;
			}
		case 26:
			switch (charMap[combo2]) {
			case 104:
				switchScreen(1);
				return;
			default:
				return;
			}
		case 27:
			switch (charMap[combo2]) {
			case 102:
				switchScreen(6);
				return;
			default:
				return;
			}
		case 29:
			action = charMap[combo2];
			switch (action) {
			// All seven entries from 65 to 71 lead to the same seekIndex target, 30.
			case 65:
				seekIndex(30);
				return;
			case 66:
				seekIndex(30);
				return;
			case 67:
				seekIndex(30);
				return;
			case 68:
				seekIndex(30);
				return;
			case 69:
				seekIndex(30);
				return;
			case 70:
				seekIndex(30);
				return;
			case 71:
				seekIndex(30);
				return;
			default:
				return;
			}
		case 31:
			action = charMap[combo2];
			switch (action) {
			case 7:
				seekIndex(21);
				return;
			default:
				return;
			}
		default:
			return;
		}
	}

	public static boolean inSequence = false;
	public static int scrollOffset;

	// Whether a menu entry may be chosen on the current page
	public static boolean canSelect(int action) {
		if (currentPage == 3 && action == 28) {
			// Bit 13 of flags2 (mask 0x2000) must be set before entry 28 can be chosen.
			if (((flags2 & 0x2000) >> 13) != 1) {
				return false;
			}
		}
		if (currentPage == 3 && action == 32) {
			if (!configValid) {
				return false;
			}
		}
		if (currentPage == 7 && action == 51) {
			if (fullScreen) {
				return false;
			}	
		}
		if (currentPage == 7 && action == 50) {
			if (fullScreen) {
				return false;
			}	
		}
		if (currentPage == 7 && action == 105) {
			// All five conditions must hold. cellFlags is indexed by activeIndex, so activeIndex
			// must be inside the array.
			if (!(fullScreen && difficulty2==1 && isSinglePlayer()&& nextState==0 && cellFlags[activeIndex]==0)) {
				return false;
			}
		}
		if (currentPage == 20 && action == 98) {
			if (paused) {
				return false;
			}	
		}
		if (currentPage == 23 && action == 62) {
			if (!configValid) {
				return false;
			}	
		}
		return true;
	}

	/**
	 * delta is subtracted only while a timeout is pending. Example: with nextEventTime 300 and
	 * delta 400, the value is clamped to 0 and doneFlag is set. A dialog started with -1 never
	 * expires and ends only through a key.
	 */
	public static final void update(long delta) {
		if (nextEventTime > 0) {
			nextEventTime -= delta;
			if (nextEventTime <= 0) {
				nextEventTime = 0;
				doneFlag = true;
			}
		}
		// The cursor value chooses which keys end the dialog. Code 32768 marks it dirty unless
		// cursor is 1 or 10. Codes 6176 and 1024 set doneFlag only for cursor values 0, 1, 3, 4, 5
		// and 7, so cursor 1 ignores 32768 but accepts 1024.
		for (int i = 0; i < keyCount; i++) {
			switch (keyCodes2[i]) {
			case 32768:
				if (cursor == 1 || cursor == 10) {
					continue;
				}
				dirty = true;
				continue;
			case 6176:
			case 1024:
				if (cursor == 1 || cursor == 0 || cursor == 3 || cursor == 5 || cursor == 7
						|| cursor == 4) {
					doneFlag = true;
				}
				continue;
			}
		}
		// gameOver is set by startEvent only for text too tall for the screen, so keys scroll the
		// text instead of ending the dialog.
		if (gameOver) {
			scrollStep();
		}
		if (doneFlag || dirty) {
			handleTriggers();
		}
	}

	/**
	 * Runs the follow-up for the dialog that has just ended. doneFlag (the time ran out or a
	 * confirm key was pressed) and dirty (another key) pick different branches. Afterwards all
	 * dialog flags are cleared and selection becomes -1.
	 */
	public static void handleTriggers() {
		if (currentState == 7) {
			resumePlay();
		}
		switch (selection) {
		case 14:
		case 15:
		case 16:
		case 18:
			setSubScreen(7);
			nextState = 16;
			stateElapsed=0;
			bannerY = 0;
			break;
		case 17:
			nextState = 17;
			break;
		case 19:
			if (doneFlag) {
				paused = true;
				startGame(5, false);
			} else {
				nextState = 0;
				flags|=8;
				// The early return skips the reset at the end of this method. The reset would
				// otherwise clear the dialog 20 that startEvent has just opened.
				startEvent(20, (short)1, -1, true);
				return;
			}
			break;
		case 21:
			if (doneFlag) {
				cursorRow=5;
				cardIds[0] = 21;
				flags|= 8;
			} else {
				setSubScreen(3);
			}
			nextState = 0;
			break;
		case 22:
		case 23:
		case 24:
			if (doneFlag) {
				nextState = 18;
			}
			break;
		case 25:
			if (doneFlag) {
				nextState = 13;
			}
			break;
		case 27:
			if (!hasSelection) {
				nextState = 0;
				hasSelection = true;
			}
			break;
		// default comes before case 64 here, but the switch matches by value, so 64 still reaches
		// its own branch.
		default:
			break;
		case 64:
			if (doneFlag) {
				choice=1;
				seekIndex(17);
			}
		}
		
		// Clearing these flags lets the next startEvent begin from a clean state and stops update
		// from firing again.
		gameOver = false;
		busy = false;
		doneFlag = false;
		dirty = false;
		dirty2 = false;
		selection = -1;
		resetKeyState();
	}

	/**
	 * Opens the dialog for text entry selected. A time of -1 gives no timeout. The box height is
	 * the number of lines times rowHeight plus 10, kept between 69 and 208.
	 */
	public static void startEvent(int selected, short cursorValue, long time, boolean dirtyFlag) {
		busy = true;
		selection = selected;
		cursor = cursorValue;
		nextEventTime = time;
		doneFlag = false;
		dirty = false;
		dirty2 = dirtyFlag;
		setSubScreen(cursorValue);
		active = false;
		gameOver = false;
		nextState = 19;
		int height = countLines(selection, 163) * rowHeight + 10;
		// Example with rowHeight 12: 4 lines give 58, which is raised to 69; 20 lines give 250,
		// which is capped at 208 and shown as a scroll list.
		int visible = Math.min(208, Math.max(69, height));
		// Text taller than the screen is shown as a scrollable list
		if (visible >= 208) {
			int[] arr = new int[1];
			arr[0] = selection;
			// The margin is 5 plus half of any unused rows. When visible is 208 the text fills at
			// least 198 pixels, so the unused-row term is at most 0 and the margin stays 5, giving
			// an area height of 198.
			setLines(arr, 163, visible - 2 * (5 + Math.max(0,
					((visible - 5 - 5) / rowHeight - countLines(selection, 163)) * rowHeight / 2)), 0);
			gameOver = true;
		}
	}

	public static int countdown2;
	public static boolean hasSelection;

	/**
	 * Paints nothing while no dialog is open. Selections 22 to 24 are painted only while
	 * inSequence is true, and selection 17 uses the level-intro layout.
	 */
	public static final void paintDialog(Graphics g) {
		if (selection < 0) {
			return;
		}
		if (!inSequence && (selection == 22 || selection == 23 || selection == 24)) {
			return;
		}		
		g.setClip(0, 0, 208, 208);
		if (selection == 17) {
			paintLevelIntro(g);
			return;
		} else {
			try {
				// The box sits at x 17 with width 173 and is centred vertically. Example: 2 lines
				// at rowHeight 12 give a height of 69 and a top of 69. The margin is ((69-10)/12 -
				// 2)*12/2 + 5 = 17, so the text begins at y 86 and is 35 pixels tall.
				drawFrame(g, 17, (208 - Math.min(208,
						Math.max(69, countLines(selection, 163) * rowHeight + 10)))
						/ 2, 173, Math.min(208, Math.max(69, countLines(selection, 163) * rowHeight + 10)));
				// Scrollable dialogs draw through paintLines, which uses the state stored by
				// setLines; short ones draw the page text directly.
				if (gameOver) {
					paintLines(g, 22, (208 - Math.min(208,
							Math.max(69, countLines(selection, 163) * rowHeight + 10)))
							/ 2 + (5 + Math.max(0,
									((Math.min(208, Math.max(69,
											countLines(selection, 163) * rowHeight + 10)) - 5 - 5)
											/ rowHeight - countLines(selection, 163)) * rowHeight / 2)));
				} else {

					drawPageLines(g, selection, 22,
							(208 - Math.min(208,
									Math.max(69, countLines(selection, 163) * rowHeight + 10))) / 2
									+ (5 + Math.max(0,
											((Math.min(208, Math.max(69,
													countLines(selection, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(selection, 163))
													* rowHeight / 2)),
							163, Math.min(208,
									Math.max(69, countLines(selection, 163) * rowHeight + 10))
									- (5 + Math.max(0,
											((Math.min(208, Math.max(69,
													countLines(selection, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(selection, 163))
													* rowHeight / 2))
									- (5 + Math.max(0,
											((Math.min(208, Math.max(69,
													countLines(selection, 163) * rowHeight + 10)) - 5 - 5)
													/ rowHeight - countLines(selection, 163))
													* rowHeight / 2)),
							0, 3);
				}
				g.setClip(0, 0, 208, 208);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The box height is the text box height plus the height of hudIcon1. That sum has no 208 cap,
	 * and the same height is used whichever icon is drawn.
	 */
	public static final void paintLevelIntro(Graphics g) {
		int height = hudIcon1.getHeight()
				+ Math.max(69, countLines(selection, 163) * rowHeight + 10);

		int y = (208 - height) / 2;
		int x = 17;
		drawFrame(g, x, y, 173, height);
		drawPageLines(g, selection, 22,
				y + (5 + Math.max(0,
						((Math.min(208, Math.max(69, countLines(selection, 163) * rowHeight + 10))
								- 5 - 5) / rowHeight - countLines(selection, 163)) * rowHeight / 2)),
				163, height
						- (5 + Math.max(0,
								((Math.min(208,
										Math.max(69, countLines(selection, 163) * rowHeight + 10))
										- 5 - 5) / rowHeight - countLines(selection, 163))
										* rowHeight / 2))
						- (5 + Math.max(0,
								((Math.min(208,
										Math.max(69, countLines(selection, 163) * rowHeight + 10))
										- 5 - 5) / rowHeight - countLines(selection, 163))
										* rowHeight / 2)),
				0, 3);

		g.setClip(0, 0, 208, 208);
		
		Image adontrai_kieu;
		// An activeIndex outside 0 to 3 falls back to hudIcon1.
		switch (activeIndex) {
		case 0:
		default:
			adontrai_kieu = hudIcon1;
			break;
		case 1:
			adontrai_kieu = hudIcon2;
			break;
		case 2:
			adontrai_kieu = hudIcon3;
			break;
		case 3:
			adontrai_kieu = hudIcon4;
			break;
		}

		// The icon rests on the bottom text margin, one icon height above it.
		int iconY = y + height 
				- (5 + Math.max(0, ((Math.min(208,
						Math.max(69, countLines(selection, 163) * rowHeight + 10)) - 5 - 5) / rowHeight
						- countLines(selection, 163)) * rowHeight / 2)) 	
						- adontrai_kieu.getHeight();

		// Anchor 17 is Graphics.TOP | HCENTER, so x 104 centres the icon on the 208-pixel width.
		g.drawImage(adontrai_kieu, x + 87, iconY, 17);

		// Moves down so that an 8-pixel glyph row is centred against the icon's height.
		iconY += (adontrai_kieu.getHeight() - 8) >> 1;
		// Subtracting 65 ('A') turns the page text's first letter into glyph index 0 upward; the
		// second glyph index is 33 plus activeIndex.
		drawGlyph(g, 0 + (pageText(10 + activeIndex).charAt(0) - 65), 96, iconY);
		drawGlyph(g, 32 + activeIndex + 1, 104, iconY);
	}

	/**
	 * Stores the entries, line width, area height and gap rows for paintLines. Example: entries of
	 * 2, 3 and 1 lines with a gap of 1 give baseLevel 6 + 2 = 8. bestScore2 is reset so the scroll
	 * limit is recomputed.
	 */
	public static void setLines(int[] qIds, int lineWidth, int maxLines, int cursorRowY) {
		scrollOffset = 0;
		drawOffsetY = maxLines;
		elapsedTicks = lineWidth;
		lines = null;
		lines = qIds;
		bestScore2 = 0;
		animStep = cursorRowY;
		baseLevel = 0;
		int count = 0;
		for (int i = count; i < lines.length; i++) {
			baseLevel += countLines(lines[i], elapsedTicks - 0 - 0 - 0 - 0);
			if (lines.length != 1 && i != lines.length - 1) {
				baseLevel += animStep;
			}
		}
	}

	public static int scrollDir;

	/**
	 * One key code moves scrollOffset up, stopping at 0, and the other moves it down, stopping at
	 * bestScore2. hasFocus or finished is set even when the limit was already reached.
	 */
	public static void scrollStep() {
		for (int i = 0; i < keyCount; i++) {
			switch (keyCodes2[i]) {
			case 35651588:
				if (scrollOffset > 0) {
					scrollOffset--;
				}
				hasFocus = true;
				break;
			case 71303424:
				if (scrollOffset < bestScore2) {
					scrollOffset++;
				}
				finished = true;
				break;
			}
		}
	}

	public static void paintLines(Graphics g, int x, int y) {
		if (lines == null) {
			return;
		}
		// Arrow rows are reserved when the box would run past the bottom button band, or when
		// paused and not full screen.
		bitsReady = y + drawOffsetY > 208 - buttonImages[0].getHeight() || paused && !fullScreen;
		// The division applies to the result of the conditional. Example: baseLevel 20,
		// drawOffsetY 198, rowHeight 12 and no arrow rows give 20 - 16 = 4.
		if (bestScore2 == 0) {
			bestScore2 = baseLevel
					- (bitsReady ? (drawOffsetY - 0 - 0 - buttonImages[0].getHeight()
							- buttonImages[0].getHeight())
							: drawOffsetY) 
					/ rowHeight;
		}
		int rowX = x + 0;
		int rowW = elapsedTicks - 0 - 0 - 0 - 0;
		int rowY = y + 0;
		int remaining = drawOffsetY;
		rowY += bitsReady ? buttonImages[0].getHeight() : 0;
		remaining -= bitsReady ? buttonImages[0].getHeight() + buttonImages[0].getHeight() : 0;
		if (paused) {
			drawFrame(g, x - 4, y, elapsedTicks + 8, drawOffsetY);
		}
		//Line Display Start
		if (lines.length == 1 && bestScore2 <= 0) {
			if (bitsReady) {
				rowY -= buttonImages[0].getHeight();
			}
			rowY += (drawOffsetY - countLines(lines[0],
					elapsedTicks - 0 - 0 - 0 - 0) * rowHeight) >> 1;
			drawPageLines(g, lines[0], rowX, rowY, rowW, remaining, scrollOffset, 3);
		} else {
			// end is the line index just past entry i, gaps included. Entries ending at or before
			// scrollOffset are skipped; when scrollOffset equals end exactly, the gap rows after
			// the entry still move rowY. span is the number of lines of entry i already scrolled
			// off the top.
			int span = 0;
			int end = 0;
			for (int i = 0; i < lines.length; i++) {
				end += countLines(lines[i],
						elapsedTicks - 0 - 0 - 0 - 0);
				if (i > 0) {
					end+=animStep;
				}
				if (scrollOffset >= end) {
					if (end != scrollOffset) {
						continue;
					}
				} else {
					span = end - countLines(lines[i],
							elapsedTicks - 0 - 0 - 0 - 0);
					span = scrollOffset - span;
					if (span < 0) {
						span = 0;
					}
					// Entries starting below the last usable row are skipped, but the loop still
					// runs to the end of the list.
					if (rowY > y + drawOffsetY - (bitsReady ? buttonImages[0].getHeight() : 0)
							- buttonImages[0].getHeight() - 0) {
						continue;
					}
					drawPageLines(g, lines[i], rowX, rowY, rowW, remaining, span, 6);
					rowY += rowHeight * (countLines(lines[i],
							elapsedTicks - 0 - 0 - 0 - 0) - span);
					remaining -= rowHeight * (countLines(lines[i],
							elapsedTicks - 0 - 0 - 0 - 0) - span);
				}
				rowY += rowHeight * animStep;
				remaining -= rowHeight * animStep;
			}
		}
		//End Line Display
		g.setClip(0, 0, 208, 208);
		// Flash 0 is drawn above the text while scrolled down, and flash 1 below it while more
		// lines remain.
		if (scrollOffset > 0) {
			int arrowX = x + ((elapsedTicks) - buttonImages[0].getWidth()) / 2;
			int arrowY = y - (bitsReady ? 0 : buttonImages[0].getHeight());
			drawFlash(g, arrowX,
					arrowY - (0),
					0);
		}
		if (scrollOffset < bestScore2) {
			int arrowX = x + ((elapsedTicks) - buttonImages[0].getWidth()) / 2;
			int arrowY = y + drawOffsetY;
			arrowY -= bitsReady ? buttonImages[0].getHeight() : 0;
			drawFlash(g, arrowX,
					arrowY - (0),
					1);
		}
	}

	/**
	 * Syncs deadline with clock before entering state 7, so animate counts its period from this
	 * moment.
	 */
	public static void beginPlay() {
		deadline = clock;
		resetKeyState();
		currentState = 7;
		repaintCanvas();
		changeState(currentPage);
	}

	public static int gridX2;

	// Advances the four corner animation frames every 500 ms
	public static void animate() {
		int step;
		long current = clock;
		if ((step = (int) (current - deadline)) >= 500) {
			// deadline moves forward by the whole elapsed step, so a late call gives one frame
			// step and never a burst of catch-up steps. Each frame wraps from 3 back to 0, and the
			// staggered starting values 0, 3, 2 and 1 stay out of step.
			deadline += step;
			animFrameA = (byte) (animFrameA + 1 > 3 ? 0 : (animFrameA + 1));
			animFrameB = (byte) (animFrameB + 1 > 3 ? 0 : (animFrameB + 1));
			animFrameC = (byte) (animFrameC + 1 > 3 ? 0 : (animFrameC + 1));
			animFrameD = (byte) (animFrameD + 1 > 3 ? 0 : (animFrameD + 1));
			repaintCanvas();
		}
	}

	public static byte animFrameD = 1;

	/**
	 * Draws a 2x2 grid of 13-pixel animated borders with a label underneath. Example with
	 * rowHeight 12: the grid rows are at y 76 and 90 and the label at 107. Nothing is drawn when
	 * charMap is null or the current entry is negative.
	 */
	public static void paintMenu(Graphics g) {
		if (charMap == null || charMap[combo2] < 0) {
			return;
		}

		drawBorder(g, 91, ((177) - rowHeight * 2) / 2, 13, 13, animFrameA, 0);
		drawBorder(g, 105, ((177) - rowHeight * 2) / 2, 13, 13, animFrameB, 1);
		drawBorder(g, 91, ((177) - rowHeight * 2) / 2 + 13 + 1, 13, 13, animFrameD, 3);
		drawBorder(g, 105, ((177) - rowHeight * 2) / 2 + 13 + 1, 13, 13, animFrameC, 2);
		drawPageLines(g, charMap[combo2], 0,
				(177 - rowHeight * 2) / 2 + 26 + 5,
				208, rowHeight * 2,
				0, 3);
	}
}
