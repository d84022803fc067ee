/*
 * Runs the menu side of the game as a state machine kept in screenState: a music prompt (0), three
 * splash screens (1 to 3), the main menu (5), paged instructions (6), sound options (7), a quit
 * prompt (8), and the new-game choices of game type, difficulty and checker colour (10 to 12).
 * keyPressed turns each key into static flags, then acts on the current state by moving the
 * selection, switching state or calling into GameMain, and requests a repaint. paint draws only
 * from that shared static state. run ticks every 40 ms while this canvas is shown, auto-advancing
 * splashes and repainting the menu while the map loads. wrapText fills the shared TextRenderer
 * vectors with the instruction lines that paint pages through.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainMenuCanvas extends GameCanvas implements Runnable {

	/**
	 * Current screen code; only 0, 1, 2, 3, 5, 6, 7, 8, 10, 11 and 12 have handling in keyPressed
	 * and paint, and any other value draws a black screen and ignores keys.
	 */
	private static int screenState;
	/**
	 * Each key flag is recomputed on every keyPressed call, so together they describe only the
	 * most recent key; several can be true at once when a key maps to more than one action.
	 */
	private static boolean leftSoftPressed;
	private static boolean rightSoftPressed;
	private static boolean fireKeyPressed;
	private static boolean leftKeyPressed;
	private static boolean rightKeyPressed;
	private static boolean upKeyPressed;
	private static boolean downKeyPressed;
	/**
	 * The order matters: the fire switch in state 5 treats index 0 as Continue, 1 New game, 2
	 * Instructions, 3 Options, 4 Top score and 5 Quit.
	 */
	private static Vector menuItems;
	/**
	 * The order matters: rows 0 to 2 match the value switch in drawOptionRow and the option cases
	 * in state 7.
	 */
	private static Vector optionItems;
	/**
	 * Reused by every screen: a menu row in state 5, an option row in 7, game type 0/1 in 10,
	 * difficulty 0 to 2 in 11 and colour 0/1 in 12, so each state change resets or restores it.
	 */
	private static int selectedIndex;	
	/**
	 * Kept so that backing out of the colour screen (12) restores the difficulty highlight on
	 * screen 11.
	 */
	private static int chosenDifficulty;
	/**
	 * Holds the TextRenderer's own lines vector rather than a copy; its last two entries are the
	 * space-count and tag-width summaries that wrapText appends, not text.
	 */
	private static Vector pageLines;
	private static int linesPerScreen;
	private static int pageIndex;
	private static int pageCount;
	/**
	 * Pixel size of the instruction text area; instHeight is rounded down to a whole number of
	 * small-font lines.
	 */
	private static int instWidth;
	private static int instHeight;
	/**
	 * When false, the Continue row (index 0) is neither drawn nor reachable, and the menu frame is
	 * shifted down one row to match.
	 */
	private static boolean showContinue;
	/**
	 * Milliseconds left before a splash screen advances on its own; run subtracts 40 per tick.
	 */
	private int autoAdvanceTime;
	private static long lastTickTime;

	/**
	 * Passing false to GameCanvas keeps key events flowing to keyPressed, which drives every
	 * screen here.
	 */
	public MainMenuCanvas() {
		super(false);
		setFullScreenMode(true);
		menuItems = new Vector();
		optionItems = new Vector();
		menuItems.addElement(GameMain.strings.getString("CONTINUE"));
		menuItems.addElement(GameMain.strings.getString("NEW_GAME"));
		menuItems.addElement(GameMain.strings.getString("INSTRUCTION"));
		menuItems.addElement(GameMain.strings.getString("OPTIONS"));
		menuItems.addElement(GameMain.strings.getString("TOP_SCORE"));
		menuItems.addElement(GameMain.strings.getString("QUIT"));
		optionItems.addElement(GameMain.strings.getString("MUSIC"));
		optionItems.addElement(GameMain.strings.getString("SOUNDS"));
		optionItems.addElement(GameMain.strings.getString("VIBRATION"));
		// Start loading thread if map not loaded
		if (!AssetLoader.isMapLoaded()) {
			// Loading runs on its own thread; until AssetLoader reports the map as loaded, state 5
			// draws a wait message instead of the menu.
			new Thread(GameMain.layout).start();
		}
	}
	
	// State 0 asks whether to enable music, state 5 is the main menu
	public static void openMenu(boolean askMusic) {
		// The first highlighted row is Continue when a saved game can be loaded, otherwise New
		// game, so the cursor never starts on a hidden row.
		showContinue = GameMain.canLoadGame();
		selectedIndex = ((showContinue) ? 0 : 1);
		if (askMusic) {
			screenState = 0;
		} else {
			GameMain.settings.playMenuMusic();
			screenState = 5;	
		}
	}

	/**
	 * Exits as soon as GameMain.menuThread points to another thread, which is how the loop is
	 * stopped.
	 */
	public final void run() {
		while (GameMain.menuThread == Thread.currentThread()) {
			Thread.yield();
			// A tick happens only once 40 ms have passed and this canvas is the current
			// displayable, so countdowns pause while another screen is shown; between ticks the
			// loop only yields.
			if (System.currentTimeMillis() - lastTickTime >=40 && (Display.getDisplay(GameMain.midlet).getCurrent() == this)) {
				switch (screenState){
					case 1:
					case 2:
					case 3:
						// A fixed 40 is subtracted whatever time has actually passed, so a 1000 ms
						// timer advances after 25 ticks.
						autoAdvanceTime -= 40;
						if (autoAdvanceTime <= 0) {
							// Simulates the 5 key, which keyPressed reads as fire, so the splash
							// advances exactly as if the user pressed it.
							keyPressed(KEY_NUM5); //auto advance
						}
						break;
					case 5: // Force Repaint for loading
						// Repainting on every tick lets the wait message turn into the menu once
						// the loading thread finishes, with no key press needed.
						repaint();
						break;
				}
				lastTickTime = System.currentTimeMillis();
				try {
					Thread.sleep(5);
				} catch (Exception ex) {
				}		
			}
		}
	}	
	
	protected final void keyPressed(int key) {
		// 1 Left Soft key Event
		leftSoftPressed = Math.abs(key) == Math.abs(GameMain.leftSoftKey);
		// 2 Right Soft key Event
		rightSoftPressed = Math.abs(key) == Math.abs(GameMain.rightSoftKey);		
		// 3 Fire key Event
		fireKeyPressed = (getGameAction(key) == FIRE || key == KEY_NUM5);
		// 4 Left key Event
		leftKeyPressed = (getGameAction(key) == LEFT || key == KEY_NUM4);
		// 5 Right key Event
		rightKeyPressed = (getGameAction(key) == RIGHT || key == KEY_NUM6);
		// 6 Up key Event
		upKeyPressed = (getGameAction(key) == UP || key == KEY_NUM2);
		// 7 Down key Event
		downKeyPressed = (getGameAction(key) == DOWN || key == KEY_NUM8);
		// Soft keys take precedence over the fire key
		if ((leftSoftPressed || rightSoftPressed) && fireKeyPressed) {
			// On devices where a soft key also maps to FIRE, this stops one press being handled
			// both as a soft key and as fire.
			fireKeyPressed = false;
		}
		switch (screenState) {
			case 0:
				// Enable Music screen
				if (leftSoftPressed || rightSoftPressed) {
					// Left soft is the YES drawn at bottom left in paint; right soft is NO. Sound
					// effects follow the same answer as music.
					SoundManager.musicEnabled = leftSoftPressed;
					// Enable sounds also
					SoundManager.sfxEnabled = leftSoftPressed;
					GameMain.saveSettings();
					// Selects splash 0, which paint draws from AssetLoader.screenImage in states 1
					// to 3.
					AssetLoader.setScreen((byte)0);		
					autoAdvanceTime = 1000; // auto advance
					screenState = 1;
					repaint(); // Force Repaint
				}
				break;
			case 1:
				// Next splash screen
				if (fireKeyPressed) {
					AssetLoader.setScreen((byte)1);
					autoAdvanceTime = 1000; // auto advance
					screenState = 2;
					repaint(); // Force Repaint
					// serviceRepaints blocks until the new splash is painted, so it appears before
					// this handler returns.
					serviceRepaints(); // Force Paint !
				}
				break;				
			case 2:
				// Next splash screen
				if (fireKeyPressed) {
					AssetLoader.setScreen((byte)2);
					autoAdvanceTime = 1000; // auto advance
					screenState = 3;
					repaint(); // Force Repaint
					serviceRepaints(); // Force Paint !
				}
				break;				
			case 3:
				// Show Menu
				if (fireKeyPressed) {
					// No timer is set for state 5, and run counts down only in states 1 to 3, so
					// the menu stays until a key is pressed.
					screenState = 5;
					GameMain.settings.playMenuMusic();
					repaint(); // Force Repaint
					serviceRepaints(); // Force Paint !
				}
				break;
			case 5:
				// Up and down wrap within the visible rows. Example with Continue hidden and 6
				// items: down from 5 goes to 1, and up from 1 goes to 5.
				int itemsTotal = menuItems.size();
				if (downKeyPressed) {
					selectedIndex++;
					if (selectedIndex > (itemsTotal - 1)) {
						selectedIndex = (showContinue ? 0 : 1);
					}
					repaint();
				} else if (upKeyPressed) {
					selectedIndex--;
					if (selectedIndex < (showContinue ? 0 : 1)) {
						selectedIndex = itemsTotal - 1;
					}
					repaint();
				} else if (fireKeyPressed) {
					switch (selectedIndex) {
						case 0:
							// Continue resumes the saved game through startGame with true and
							// zeros.
							GameMain.midlet.startGame(true, 0, 0, 0);
							break;
						case 1:
							// New game opens the game-type screen with Training (0) highlighted.
							selectedIndex = 0;
							screenState = 10;
							break;
						case 2: {
								// Setup Instructions
								instWidth = ((GameMain.screenWidth / AssetLoader.cursorWidth) - ((GameMain.screenWidth % AssetLoader.cursorWidth == 0) ? 1 : 0)) * AssetLoader.cursorWidth - AssetLoader.cursorWidth / 2;
								// Calculate the highest point......menuOffset + tileheight + tileselheight * 3
								instHeight = GameMain.screenHeight - 70 - AssetLoader.cursorHeight - AssetLoader.cursorSelHeight / 2 * 3;
								// Drops the old page list before wrapping again; pageLines is the
								// same vector that is cleared below.
								pageLines = null;
								System.gc();								
								// Round the height down to whole lines
								linesPerScreen = instHeight / GameMain.textRenderer.smallFont.getHeight();
								instHeight = linesPerScreen * GameMain.textRenderer.smallFont.getHeight();
								TextRenderer tr = GameMain.textRenderer;
								// wrapText only appends to these shared buffers, so all of them
								// are emptied first; otherwise text from an earlier wrap would
								// remain.
								TextRenderer.sharedBuffer.setLength(0);
								tr.rows.setSize(0);
								tr.lines.setSize(0);
								tr.colors.setSize(0);
								tr.lineBuffer.setLength(0);
								tr.spaceCounts.setLength(0);
								tr.tagWidths.setLength(0);
								tr.scratchBuffer.setLength(0);
								tr.wrapFlags.setSize(0);
								tr.offsets.setSize(0);
								GameMain.textRenderer.centered = true;
								wrapText(GameMain.textRenderer, GameMain.strings.getString("INSTRUCTION_TEXT"), instWidth);
								pageLines = GameMain.textRenderer.lines;
								// Ceiling division over the text lines, leaving out the two
								// summary entries. Example: 16 entries are 14 lines; with 7 per
								// screen that is 2 pages, and 15 lines would be 3.
								pageCount = 	((pageLines.size() - 2)  / linesPerScreen) + 
											((((pageLines.size() - 2) % linesPerScreen) > 0) ? 1 : 0);
								pageIndex = 0;
								screenState = 6;
							}
							break;
						case 3:
							// Options opens with the Music row highlighted.
							selectedIndex = 0;
							screenState = 7;
							break;
						case 4:
							GameMain.midlet.showBoard(true);
							break;
						case 5:
							// Quit only opens the confirmation screen; leaving happens in state 8.
							screenState = 8;
					}
					// Runs for every fire choice, including those that leave this canvas.
					repaint();
				}
				break;
			case 6:
				// Show Instructions
				if (downKeyPressed) {
					// Paging stops at the first and last page instead of wrapping.
					if (pageIndex < (pageCount - 1)) {
						pageIndex++;
						repaint();
					}
				} else if (upKeyPressed) {
					if (pageIndex > 0) {
						pageIndex--;
						repaint();
					}
				} else if (leftSoftPressed) {
					// selectedIndex still holds 2, so Instructions stays highlighted on return to
					// the menu.
					screenState = 5;
					repaint();
				}
				break;
			case 7:
				//Show Options
				int itemsCount = optionItems.size();
				// Up and down wrap over the three option rows.
				if (downKeyPressed) {
					selectedIndex++;
					if (selectedIndex > (itemsCount - 1)) {
						selectedIndex = 0;
					}
					repaint();
				} else if (upKeyPressed) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = itemsCount - 1;
					}
					repaint();
				} else if (leftKeyPressed) {
					switch(selectedIndex) {
						case 0:
							// Decrease music volume
							if (SoundManager.musicEnabled) {
								// Volume moves in steps of 25 and stays between 25 and 100.
								// Example: from 50 left gives 25, and at 25 left does nothing; the
								// right-key check at 75 caps it at 100.
								if (SoundManager.musicVolume >= 50) {
									// The compound assignment updates the field first, so the new
									// value is also passed to setMusicVolume.
									SoundManager.setMusicVolume(SoundManager.musicVolume -= 25);
								}
							}
							break;
						case 1:
							// Decrease sounds volume
							if (SoundManager.sfxEnabled) {
								if (SoundManager.sfxVolume >= 50) {
									SoundManager.sfxVolume -= 25;
									// Called after each change to the sound-effect level; the
									// vibration row ignores left and right.
									GameMain.settings.stopMusicAndPlaySound();
								}
							}
							break;
					} 				
					repaint();
				} else if (rightKeyPressed) {
					switch(selectedIndex) {
						case 0:
							// Increase music volume
							if (SoundManager.musicEnabled) {
								if (SoundManager.musicVolume <= 75) {
									SoundManager.setMusicVolume(SoundManager.musicVolume += 25);
								}
							}
							break;
						case 1:
							// Increase sounds volume
							if (SoundManager.sfxEnabled) {
								if (SoundManager.sfxVolume <= 75) {
									SoundManager.sfxVolume += 25;
									GameMain.settings.stopMusicAndPlaySound();
								}
							}
							break;
					}
					repaint();
				} else if (fireKeyPressed) {
					switch(selectedIndex) {
						case 0:
							// Turning music on restarts the menu music; turning it off stops
							// playback.
							SoundManager.musicEnabled = !SoundManager.musicEnabled;
							// Check if music was not enabled
							if (SoundManager.musicEnabled)
							{
								GameMain.settings.playMenuMusic();
							} else
							{
								SoundManager.stopMusic();
							}
							break;
						case 1:
							// Toggle sounds enabled
							SoundManager.sfxEnabled = !SoundManager.sfxEnabled;
							GameMain.settings.stopMusicAndPlaySound();
							break;
						case 2:
							// Toggle vibrations
							SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
							if (SoundManager.vibrationEnabled) {
								// A short vibration with 200 is given only when the setting turns
								// on.
								SoundManager.vibrate(200);
							}
							
							break;
					}
					repaint();
				} else if (leftSoftPressed || rightSoftPressed) {
					// Left soft (BACK) reloads the stored settings, discarding changes made on
					// this screen, while right soft (SAVE) stores them; either way music restarts
					// to match the resulting settings.
					if (leftSoftPressed) {
						SoundManager.stopMusic();
						GameMain.midlet.loadSettings();
						GameMain.settings.playMenuMusic();
					} else {
						SoundManager.stopMusic();
						GameMain.saveSettings();
						GameMain.settings.playMenuMusic();
					}
					screenState = 5;
					// Returns to the menu with Options (row 3) highlighted.
					selectedIndex = 3;
					repaint();
				}
				break;				
			case 8:
				// Quit option
				if (leftSoftPressed) {
					// Left soft is the YES on the quit prompt and starts GameMain's exit thread.
					GameMain.startExitThread();
				}
				if (rightSoftPressed) {
					// No repaint is requested here; in state 5 the run loop repaints on every
					// tick.
					screenState = 5;
				}
				break;
			case 10:
				// Left and right wrap between Training (0) and Challenge (1).
				if (leftKeyPressed) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 1;
					}
					repaint();
				} else if (rightKeyPressed) {
					selectedIndex++;
					if (selectedIndex > 1) {
						selectedIndex = 0;
					}
					repaint();
				} else if (leftSoftPressed) {
					// Back returns to the menu with New game (1) highlighted, the row that led
					// here.
					selectedIndex = 1;
					screenState = 5;
					repaint();
				} else if (rightSoftPressed || fireKeyPressed) {
					// Training (0) moves on to difficulty; Challenge starts straight away with
					// startGame(false, 1, 0, 0), skipping difficulty and colour.
					if (selectedIndex == 0) {
						screenState = 11;
					} else {
						GameMain.midlet.startGame(false, 1, 0, 0);
					}
					selectedIndex = 0;
					repaint();
				}
				break;
			case 11:
				// Left and right wrap over the three difficulties, 0 to 2.
				if (leftKeyPressed) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 2;
					}
					repaint();
				} else if (rightKeyPressed) {
					selectedIndex++;
					if (selectedIndex > 2) {
						selectedIndex = 0;
					}
					repaint();
				} else if (leftSoftPressed) {
					// Back restores Training (0) on the type screen, since only Training leads
					// here.
					selectedIndex = 0;
					screenState = 10;
					repaint();
				} else if (rightSoftPressed || fireKeyPressed) {					
					// The difficulty is saved before selectedIndex is reused for colour, where 0
					// is White and 1 is Black.
					chosenDifficulty = selectedIndex;
					screenState = 12;
					selectedIndex = 0;
					repaint();
				}
				break;
			case 12:
				if (leftKeyPressed) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 1;
					}
					repaint();
				} else if (rightKeyPressed) {
					selectedIndex++;
					if (selectedIndex > 1) {
						selectedIndex = 0;
					}
					repaint();
				} else if (leftSoftPressed) {
					// Back restores the saved difficulty so the earlier choice stays highlighted.
					selectedIndex = chosenDifficulty;
					screenState = 11;
					repaint();
				} else if (rightSoftPressed || fireKeyPressed) {					
					// Starts a Training game with the saved difficulty and the chosen colour.
					GameMain.midlet.startGame(false, 0, chosenDifficulty, selectedIndex);
				}
		}
	}

	/**
	 * Left empty so that a key release does nothing; every action happens on press.
	 */
	protected final void keyReleased(int key) {
	}

	// Splits the text into lines that fit maxWidth; the width of ~ tags is not counted
	private static void wrapText(TextRenderer tr, String text, int maxWidth) {
		tr.font.getHeight();
		// Reads the input word by word, with each step ending at the next space or newline and
		// including it. Each step adds the word to lineBuffer and measures the width without tags.
		// While the line fits, it is kept as tr.text, the last line that fits. When a word
		// overflows, that last fitting line is emitted and reading starts again just after it.
		// Each line emitted adds entries to spaceCounts, tagWidths, wrapFlags and offsets.
		tr.wrapWidth = maxWidth;
		int length = text.length();
		int pos = 0;
		int start = 0;
		int end = 0;
		int spaceCount = 0;
		int lastEnd = 0;
		int fitSpaces = 0;
		int fitTagWidth = 0;
		int tagWidth = 0;
		boolean lineBreak = false;
		int tagBWidth = tr.measureWidth("~b");
		int tagUWidth = tr.measureWidth("~u");
		int tagDWidth = tr.measureWidth("~d");
		int tagLWidth = tr.measureWidth("~l");
		int tagCWidth = tr.measureWidth("~c");
		tr.measureWidth("~p");
		tr.lineBuffer.setLength(0);
		if (length != 0) {
			while (pos < length) {
				// Whichever delimiter comes first ends this word; a newline also marks the line as
				// complete, and spaceCount counts the spaces taken into the current line.
				int newLinePos = text.indexOf('\n', pos);
				int spacePos = text.indexOf(' ', pos);
				if (newLinePos == -1 && spacePos == -1) {
					end = length;
				} else if (newLinePos != -1 && spacePos != -1) {
					if (newLinePos < spacePos) {
						end = newLinePos;
						lineBreak = true;
					}
					if (newLinePos > spacePos) {
						end = spacePos;
						spaceCount++;
					}
				}
				if (newLinePos != -1 && spacePos == -1) {
					end = newLinePos;
					lineBreak = true;
				}
				if (newLinePos == -1 && spacePos != -1) {
					end = spacePos;
					spaceCount++;
				}
				// The delimiter is kept in the buffer except at the very end of the text, where
				// there is none to keep.
				if (newLinePos == -1 && spacePos == -1) {
					tr.lineBuffer.append(text.substring(start, end));
				} else {
					tr.lineBuffer.append(text.substring(start, end + 1));
				}
				// Sum the width of the tags in the current line
				tagWidth = 0;
				int searchFrom = 0;
				while (tr.lineBuffer.toString().indexOf("~", searchFrom) != -1) {
					int tagPos = tr.lineBuffer.toString().indexOf("~", searchFrom);
					char tag = tr.lineBuffer.toString().charAt(tagPos + 1);
					if (tagPos != -1) {
						switch (tag) {
							case 'b':
								tagWidth += tagBWidth;
								searchFrom = tagPos + 1;
								continue;
							case 'c':
								// For ~c, the eight characters after the tag are also left out of
								// the width.
								tagWidth += tagCWidth + tr.measureWidth(tr.lineBuffer.toString().substring(tagPos + 2, tagPos + 10));
								searchFrom = tagPos + 1;
								continue;
							case 'd':
								tagWidth += tagDWidth;
								searchFrom = tagPos + 1;
								continue;
							case 'l':
								tagWidth += tagLWidth;
								searchFrom = tagPos + 1;
								continue;
							case 'p': {
								// A ~p tag clears the pending line break and the wrapped flag, and
								// is then removed from the buffer.
								lineBreak = false;
								tr.wrapped = false;
								Integer.parseInt(tr.lineBuffer.toString().substring(tagPos + 3, tagPos + 6));
								// Remove the ~p tags from the line
								String current = tr.lineBuffer.toString();
								int scanFrom = 0;
								int copyFrom = 0;
								tr.scratchBuffer.setLength(0);
								while (current.indexOf('~', scanFrom) != -1) {
									int markPos = current.indexOf('~', scanFrom);
									char mark = current.charAt(markPos + 1);
									scanFrom = markPos + 1;
									if (mark == 'p') {
										tr.scratchBuffer.append(current.substring(copyFrom, markPos));
										// Each ~p tag takes seven characters, counting the '~',
										// and all seven are skipped when copying.
										copyFrom = markPos + 7;
									}
								}
								if (copyFrom < current.length()) {
									tr.scratchBuffer.append(current.substring(copyFrom, current.length()));
								}
								String stripped = tr.scratchBuffer.toString();
								tr.lineBuffer.setLength(0);
								tr.lineBuffer.append(stripped);
								searchFrom = tagPos + 1;
								continue;
							}
							case 'u':
								tagWidth += tagUWidth;
								searchFrom = tagPos + 1;
								continue;
							default:
								searchFrom = tagPos + 1;
								continue;
						}
					}
				}
				// Handles a single word wider than the line, with at most one space counted. If
				// the buffer ends in that space, the count drops to 0 and the word is emitted as
				// its own line even though it overflows, since no shorter split exists.
				if (tr.measureWidth(tr.lineBuffer.toString()) - tagWidth > maxWidth && (spaceCount == 0 || spaceCount == 1)) {
					if (tr.lineBuffer.toString().charAt(tr.lineBuffer.toString().length() - 1) == ' ') {
						spaceCount--;
					}
					if (spaceCount == 0) {
						tr.lines.addElement(tr.lineBuffer.toString());
						tr.spaceCounts.append(" ").append(Integer.toString(fitSpaces));
						tr.tagWidths.append(" ").append(Integer.toString(fitTagWidth));
						if (tr.wrapped) {
							tr.wrapFlags.addElement(Integer.toString(1));
							tr.offsets.addElement(Integer.toString(0));
						} else {
							tr.wrapFlags.addElement(Integer.toString(0));
							tr.offsets.addElement(Integer.toString(0));
						}
						tr.wrapped = false;
						tr.lineBuffer.setLength(0);
						spaceCount = 0;
					}
				}
				// The line still fits, so it becomes the new fallback. Example: "go home " has
				// spaceCount 2, and the trailing-space step below makes fitSpaces 1, the single
				// gap between words.
				if (tr.measureWidth(tr.lineBuffer.toString()) - tagWidth <= maxWidth) {
					tr.text = tr.lineBuffer.toString();
					fitSpaces = spaceCount;
					fitTagWidth = tagWidth;
					// A leading space left after a wrap is dropped, so it does not count as a gap.
					if (tr.text.length() > 1 && tr.text.charAt(0) == ' ') {
						tr.text = tr.text.substring(1, tr.text.length());
						fitSpaces--;
					}
					if (tr.text.length() != 0 && tr.text.charAt(tr.text.length() - 1) == ' ') {
						fitSpaces--;
					}
					if (lineBreak) {
						// Drops the trailing newline; a line made only of "\n" becomes " " first,
						// so the substring gives an empty line.
						if (tr.text.length() - 1 == 0) {
							tr.text = " ";
						}
						tr.text = tr.text.substring(0, tr.text.length() - 1);
						tr.lines.addElement(tr.text);
						if (tr.wrapped) {
							tr.wrapFlags.addElement(Integer.toString(1));
							tr.offsets.addElement(Integer.toString(0));
						} else {
							tr.wrapFlags.addElement(Integer.toString(0));
							tr.offsets.addElement(Integer.toString(0));
						}
						tr.wrapped = false;
						// Lines ended by a newline record 0 spaces and 0 tag width.
						tr.spaceCounts.append(" ").append(Integer.toString(0));
						tr.tagWidths.append(" ").append(Integer.toString(0));
						lineBreak = false;
						tr.lineBuffer.setLength(0);
						spaceCount = 0;
					}
					// lastEnd remembers where the last fitting word ended so an overflow can
					// rewind to it.
					lastEnd = end;
					start = end + 1;
					pos = end + 1;
					continue;
				}
				// The word does not fit: store the last fitting line and restart after it
				tr.lines.addElement(tr.text);
				tr.spaceCounts.append(" ").append(Integer.toString(fitSpaces));
				tr.tagWidths.append(" ").append(Integer.toString(fitTagWidth));
				if (tr.wrapped) {
					tr.wrapFlags.addElement(Integer.toString(1));
					tr.offsets.addElement(Integer.toString(0));
				} else {
					tr.wrapFlags.addElement(Integer.toString(0));
					tr.offsets.addElement(Integer.toString(0));
				}
				tr.wrapped = false;
				tr.lineBuffer.setLength(0);
				spaceCount = 0;
				start = lastEnd + 1;
				pos = lastEnd + 1;
			}
			// Emits the last fitting line still pending when the input runs out, using the counts
			// from the last pass.
			if (tr.text.length() > 0) {
				tr.lines.addElement(tr.text);
				if (tr.wrapped) {
					tr.wrapFlags.addElement(Integer.toString(1));
					tr.offsets.addElement(Integer.toString(0));
				} else {
					tr.wrapFlags.addElement(Integer.toString(0));
					tr.offsets.addElement(Integer.toString(0));
				}
				tr.wrapped = false;
				if (tr.text.length() != 0 && tr.text.charAt(tr.text.length() - 1) == ' ') {
					spaceCount--;
				}
				tr.spaceCounts.append(" ").append(Integer.toString(spaceCount));
				tr.tagWidths.append(" ").append(Integer.toString(tagWidth));
				tr.lineBuffer.setLength(0);
			}
			// The last two entries hold the space counts and tag widths of all lines
			tr.lines.addElement(tr.spaceCounts.toString());
			tr.lines.addElement(tr.tagWidths.toString());
		}
	}
	
	private static void drawOptionRow(Graphics g, int y, int row, boolean selected)
	{
		// Get total tiles for selection box
		int selectCount = (GameMain.screenWidth / AssetLoader.cursorSelWidth) - 1;
		// Get the top left offset for selection box
		int selectShiftX = (GameMain.screenWidth - (selectCount *  AssetLoader.cursorSelWidth)) / 2;
		// Rows are spaced by the height of the selection tile, counting from the first option at
		// y.
		int rowY = y + row * AssetLoader.cursorSelHeight;
		String optionString = "";
		switch(row) {
			case 0:
				// Volumes show as a percentage, or as OFF when that sound is turned off.
				optionString = SoundManager.musicEnabled ? SoundManager.musicVolume + "%" : GameMain.strings.getString("OFF");
				break;
			case 1:
				optionString = SoundManager.sfxEnabled ? SoundManager.sfxVolume + "%" : GameMain.strings.getString("OFF");
				break;
			case 2:
				optionString = SoundManager.vibrationEnabled ? GameMain.strings.getString("ON") : GameMain.strings.getString("OFF");
				break;
		}
		// Check if tile is selected
		if (selected) {
			// Paint the options
			// Paint the selection box
			for (int i = 0; i < selectCount; i++) {
				// Decide which tile to paint
				if (i == 0) {
					// Left box
					AssetLoader.cursorSprites[1].setFrame(0);
				} else if ( i == selectCount - 1) {
					// Right box
					AssetLoader.cursorSprites[1].setFrame(2);
				} else {
					// Middle boxes
					AssetLoader.cursorSprites[1].setFrame(1);
				}
				// Paint the sprite
				AssetLoader.cursorSprites[1].setPosition(selectShiftX + i * AssetLoader.cursorSelWidth, rowY);
				AssetLoader.cursorSprites[1].paint(g);
			}
			// Draw the text Option Name
			Drawing.drawShadowedText(g, optionItems.elementAt(row).toString(), selectShiftX + AssetLoader.cursorWidth / 2, rowY + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, Graphics.LEFT | Graphics.TOP, true);
			// Write option value
			Drawing.drawShadowedText(g, optionString, GameMain.screenWidth - selectShiftX - AssetLoader.cursorWidth / 2, rowY + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, Graphics.RIGHT | Graphics.TOP, true);
		} else {
			// Draw the text Option Name
			Drawing.drawShadowedText(g, optionItems.elementAt(row).toString(), selectShiftX + AssetLoader.cursorWidth / 2, rowY + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, Graphics.LEFT | Graphics.TOP, false);
			// Write option value
			Drawing.drawShadowedText(g, optionString, GameMain.screenWidth - selectShiftX - AssetLoader.cursorWidth / 2, rowY + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, Graphics.RIGHT | Graphics.TOP, false);
		}
	}

	/**
	 * Draws one main-menu row: the tiled highlight box when the row is selected, and the label
	 * centred on the screen.
	 */
	private static void drawMenuRow(Graphics g, int y, int row, boolean selected)
	{
		// Get total tiles for selection box
		int selectCount = (GameMain.screenWidth / AssetLoader.cursorSelWidth) - 1;
		// Get the top left offset for selection box
		int selectShiftX = (GameMain.screenWidth - (selectCount * AssetLoader.cursorSelWidth)) / 2;
		// The row index counts the hidden Continue row, so with Continue hidden the first visible
		// row is drawn one row lower; paint shifts the frame down by the same amount.
		int rowY = y + row * AssetLoader.cursorSelHeight;
		if (selected) {
			// Paint the selection box
			for (int i = 0; i < selectCount; i++) {
				if (i == 0) {
					AssetLoader.cursorSprites[1].setFrame(0);
				} else if (i == selectCount - 1) {
					AssetLoader.cursorSprites[1].setFrame(2);
				} else {
					AssetLoader.cursorSprites[1].setFrame(1);
				}
				AssetLoader.cursorSprites[1].setPosition(selectShiftX + i * AssetLoader.cursorSelWidth, rowY);
				AssetLoader.cursorSprites[1].paint(g);
			}
			Drawing.drawShadowedText(g, menuItems.elementAt(row).toString(), GameMain.screenWidth / 2, rowY + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, true);
		} else {
			Drawing.drawShadowedText(g, menuItems.elementAt(row).toString(), GameMain.screenWidth / 2, rowY + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
		}
	}
	
	/**
	 * Draws a choice screen: a title near the top, the value between a left and a right arrow, and
	 * an optional picture centred in the frame.
	 */
	private static void drawChoiceRow(Graphics g, int top, int height, String title, String value, Image img, boolean selected)
	{
		int yPosition;
		// Draw the title string
		yPosition = top + (AssetLoader.cursorHeight / 3 * 2);
		Drawing.drawShadowedText(g, title, GameMain.screenWidth / 2, yPosition + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
		// Calculate the y for the arrows
		if (img == null)
		{
			// Without a picture the arrows sit at mid-height; with one, they sit just above the
			// frame's bottom margin so the picture has the middle.
			yPosition = top + height / 2;
		} else {
			yPosition = top + height - (AssetLoader.cursorHeight / 3 * 2) - AssetLoader.sprite13Height;
		}
		//Write the value string
		int spanWidth;
		spanWidth = GameMain.font.stringWidth(value);
		// The arrows sit outside a span of the text width plus one arrow height, which leaves a
		// gap between the text and each arrow.
		spanWidth = spanWidth + AssetLoader.sprite13Height;
		// Draw left arrow
		AssetLoader.mapSprites[13].setFrame(0);
		AssetLoader.mapSprites[13].setPosition(GameMain.screenWidth / 2 - spanWidth / 2 - AssetLoader.sprite13Height, yPosition);
		AssetLoader.mapSprites[13].paint(g);
		// Draw right arrow
		AssetLoader.mapSprites[13].setFrame(1);
		AssetLoader.mapSprites[13].setPosition(GameMain.screenWidth / 2 + spanWidth / 2 , yPosition);
		AssetLoader.mapSprites[13].paint(g);					
		// Draw the value string
		yPosition += (AssetLoader.sprite13Height - GameMain.fontHeight) / 2;
		Drawing.drawShadowedText(g, value, GameMain.screenWidth / 2, yPosition, Graphics.HCENTER | Graphics.TOP, false);
		// Draw the image
		yPosition = top + height / 2;
		if (img != null) g.drawImage(img, GameMain.screenWidth / 2, yPosition, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public final void paint(Graphics g) {
		g.setFont(GameMain.font);
		g.setColor(0);
		// Every screen starts by clearing to black.
		g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		switch (screenState) {
			case 0:
				g.setColor(0xffffff);
				g.drawString(GameMain.strings.getString("ENABLE_MUSIC"), GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				// YES on the left and NO on the right match the left and right soft keys handled
				// in state 0.
				g.drawString(GameMain.strings.getString("YES"), 0, GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(GameMain.strings.getString("NO"), GameMain.screenWidth, GameMain.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			case 1:
			case 2:
			case 3:
				g.drawImage(AssetLoader.screenImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 5:
				// Draw the menu
				if (AssetLoader.isMapLoaded()) {
					if (AssetLoader.screenImage != null) {
						g.drawImage(AssetLoader.screenImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					// Get number of menu items
					int itemsCount = menuItems.size();
					// Paint menu tiles for the frame with a height set below for the menu option rows and the frame height is dynamic based on the number of rows
					Drawing.paintBorderFrame(g, 70 + ((showContinue) ? 0 : AssetLoader.cursorSelHeight), Drawing.computeRowPosition(menuItems.size() - ((showContinue) ? 0 : 1)));
					// Get the starting row index
					int menuIndexStart = showContinue ? 0 : 1;
					// The first row sits two thirds of a cursor tile below the frame top, 70; for
					// example, cursor height 16 gives 16 / 3 * 2 = 10.
					for (int i = menuIndexStart; i < itemsCount; i++) {
						// Paint the menu rows
						if (i == selectedIndex) {
							// Paint the string with the hightlight color (selected row)
							drawMenuRow(g, 70 + (AssetLoader.cursorHeight / 3 * 2), i, true);
						} else {
							// Paint the string without the hightlight color (normal row)
							drawMenuRow(g, 70 + (AssetLoader.cursorHeight / 3 * 2), i, false);
						}
					}
				} else {
					// The wait message is drawn until loading finishes; the run loop repaints this
					// state on every tick.
					g.setColor(0);
					g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
					g.setColor(0xffffff);
					g.drawString(GameMain.strings.getString("PLEASE_WAIT"), GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			case 6:
				if (AssetLoader.screenImage != null) {
					g.drawImage(AssetLoader.screenImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Paint menu tiles for the frame with a preset height
				int tilesCount = instHeight / AssetLoader.cursorHeight + ((instHeight % AssetLoader.cursorHeight < AssetLoader.cursorHeight / 2) ? 1 : 2);
				Drawing.paintBorderFrame(g, 70, tilesCount * AssetLoader.cursorHeight);
				// Print the strings
				System.out.println("instHeight: " + instHeight);
				System.out.println("AssetLoader.cursorHeight: " + AssetLoader.cursorHeight);
				// Draw the instructions
				g.setFont(GameMain.textRenderer.smallFont);
				g.setColor(0xffd900);
				
				// Draws linesPerScreen lines starting from the first line of the current page,
				// centred across the screen and half a tile below the frame top.
				GameMain.textRenderer.drawPage(pageLines, pageIndex * linesPerScreen, (GameMain.screenWidth - instWidth) / 2, 70 + AssetLoader.cursorHeight / 2, instWidth, instHeight, g);			
				// Show back button
				g.setFont(GameMain.font);
				// The true flag goes with the labels handled by the left soft key, and false with
				// the right soft key.
				Drawing.paintSidePanel(g, GameMain.strings.getString("BACK"), true);
				break;
			case 7:
				if (AssetLoader.screenImage != null) {
					g.drawImage(AssetLoader.screenImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Get number of menu items
				int itemsTotal = optionItems.size();
				// Paint menu tiles for the frame with a height set below for the menu option rows and the frame height is dynamic based on the number of rows
				Drawing.paintBorderFrame(g, 70, Drawing.computeRowPosition(itemsTotal));
				// Paint the sound Options menu items
				for (int i = 0; i < itemsTotal; i++) {
					// Get starting row Y position
					int rowY = 70 + (AssetLoader.cursorHeight / 3 * 2);
					drawOptionRow(g, rowY, i, (i == selectedIndex));
				}
				Drawing.paintSidePanel(g, GameMain.strings.getString("BACK"), true);
				Drawing.paintSidePanel(g, GameMain.strings.getString("SAVE"), false);
				break;
			case 8:
				if (AssetLoader.screenImage != null) {
					g.drawImage(AssetLoader.screenImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				Drawing.paintCenteredBanner(g, GameMain.strings.getString("QUIT") + "?");
				Drawing.paintSidePanel(g, GameMain.strings.getString("YES"), true);
				Drawing.paintSidePanel(g, GameMain.strings.getString("NO"), false) ;
				break;
			case 10:
				// All three choice screens size their frame for six menu rows, so they match each
				// other whatever is shown.
				int drawHeight = Drawing.computeRowPosition(menuItems.size());
				if (AssetLoader.screenImage != null) {
					g.drawImage(AssetLoader.screenImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				Drawing.paintBorderFrame(g, 70, drawHeight);
				if (selectedIndex == 0) {
					// Each choice has its own picture from AssetLoader.mapImages, indexed by the
					// current selection.
					drawChoiceRow(g, 70, drawHeight, GameMain.strings.getString("GAME_TYPE"), GameMain.strings.getString("TRAINING"), AssetLoader.mapImages[0], true);
				} else {
					drawChoiceRow(g, 70, drawHeight, GameMain.strings.getString("GAME_TYPE"), GameMain.strings.getString("CHALLENGE"), AssetLoader.mapImages[1], true);
				}
				Drawing.paintSidePanel(g, GameMain.strings.getString("BACK"), true);
				Drawing.paintSidePanel(g, GameMain.strings.getString("OK"), false) ;
				break;
			case 11:
				drawHeight = Drawing.computeRowPosition(menuItems.size());
				if (AssetLoader.screenImage != null) {
					g.drawImage(AssetLoader.screenImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				Drawing.paintBorderFrame(g, 70, drawHeight);
				if (selectedIndex == 0) {
					drawChoiceRow(g, 70, drawHeight, GameMain.strings.getString("DIFFICULTY"), GameMain.strings.getString("EASY"), AssetLoader.mapImages[2], true);
				} else if (selectedIndex == 1) {
					drawChoiceRow(g, 70, drawHeight, GameMain.strings.getString("DIFFICULTY"), GameMain.strings.getString("MEDIUM"), AssetLoader.mapImages[3], true);
				} else {
					drawChoiceRow(g, 70, drawHeight, GameMain.strings.getString("DIFFICULTY"), GameMain.strings.getString("HARD"), AssetLoader.mapImages[4], true);
				}
				Drawing.paintSidePanel(g, GameMain.strings.getString("BACK"), true);
				Drawing.paintSidePanel(g, GameMain.strings.getString("OK"), false) ;
				break;
			case 12:
				drawHeight = Drawing.computeRowPosition(menuItems.size());
				if (AssetLoader.screenImage != null) {
					g.drawImage(AssetLoader.screenImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				Drawing.paintBorderFrame(g, 70, drawHeight);
				if (selectedIndex == 0) {
					drawChoiceRow(g, 70, drawHeight, GameMain.strings.getString("CHECKERS_COLOR"), GameMain.strings.getString("WHITE"), AssetLoader.mapImages[5], true);
				} else {
					drawChoiceRow(g, 70, drawHeight, GameMain.strings.getString("CHECKERS_COLOR"), GameMain.strings.getString("BLACK"), AssetLoader.mapImages[6], true);
				}
				Drawing.paintSidePanel(g, GameMain.strings.getString("BACK"), true);
				Drawing.paintSidePanel(g, GameMain.strings.getString("OK"), false) ;
				break;
		}		
	}
}
