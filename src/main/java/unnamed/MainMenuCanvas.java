package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainMenuCanvas extends GameCanvas implements Runnable {

	private static int screenState;
	private static boolean leftSoftPressed;
	private static boolean rightSoftPressed;
	private static boolean fireKeyPressed;
	private static boolean leftKeyPressed;
	private static boolean rightKeyPressed;
	private static boolean upKeyPressed;
	private static boolean downKeyPressed;
	private static Vector menuItems;
	private static Vector optionItems;
	private static int selectedIndex;	
	private static int saveCheckersIndex;
	private static Vector pageLines;
	private static int linesPerScreen;
	private static int pageIndex;
	private static int pageCount;
	private static int instWidth;
	private static int instHeight;
	private static boolean hideContinue;
	private int oldTime;
	private static long startTime;

	public MainMenuCanvas() {
		super(false);
		setFullScreenMode(true);
		menuItems = new Vector();
		optionItems = new Vector();
		menuItems.addElement(Globals.strings.getString2("CONTINUE"));
		menuItems.addElement(Globals.strings.getString2("NEW_GAME"));
		menuItems.addElement(Globals.strings.getString2("INSTRUCTION"));
		menuItems.addElement(Globals.strings.getString2("OPTIONS"));
		menuItems.addElement(Globals.strings.getString2("TOP_SCORE"));
		menuItems.addElement(Globals.strings.getString2("QUIT"));
		optionItems.addElement(Globals.strings.getString2("MUSIC"));
		optionItems.addElement(Globals.strings.getString2("SOUNDS"));
		optionItems.addElement(Globals.strings.getString2("VIBRATION"));
		// Start loading thread if map not loaded
		if (!Pictures.isMapLoaded()) {
			Thread layoutThread;
			(layoutThread = new Thread(Globals.layout)).start();
		}
	}
	
	// State 0 asks whether to enable music, state 5 is the main menu
	public static void openMenu(boolean continueFlag) {
		hideContinue = Globals.canLoadGame2();
		selectedIndex = ((hideContinue) ? 0 : 1);
		if (continueFlag) {
			screenState = 0;
		} else {
			Globals.settings.playMenuMusic();
			screenState = 5;	
		}
	}

	public final void run() {
		while (Globals.menuThread == Thread.currentThread()) {
			Thread.yield();
			if (System.currentTimeMillis() - startTime >=40 && (Display.getDisplay(Globals.midlet).getCurrent() == this)) {
				switch (screenState){
					case 1:
					case 2:
					case 3:
						oldTime -= 40;
						if (oldTime <= 0) {
							keyPressed(53); //auto advance
						}
						break;
					case 5: // Force Repaint for loading
						repaint();
						break;
				}
				startTime = System.currentTimeMillis();
				try {
					Thread.sleep(5);
				} catch (Exception ex) {
				}		
			}
		}
	}	
	
	protected final void keyPressed(int key) {
		// 1 Left Soft key Event
		leftSoftPressed = Math.abs(key) == Math.abs(Globals.offsetX);
		// 2 Right Soft key Event
		rightSoftPressed = Math.abs(key) == Math.abs(Globals.offsetY);		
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
			fireKeyPressed = false;
		}
		switch (screenState) {
			case 0:
				// Enable Music screen
				if (leftSoftPressed || rightSoftPressed) {
					SoundManager.musicEnabled = leftSoftPressed;
					// Enable sounds also
					SoundManager.sfxEnabled = leftSoftPressed;
					Globals.saveSettings();
					Pictures.setScreen((byte)0);		
					oldTime = 1000; // auto advance
					screenState = 1;
					repaint(); // Force Repaint
				}
				break;
			case 1:
				// Next splash screen
				if (fireKeyPressed) {
					Pictures.setScreen((byte)1);
					oldTime = 1000; // auto advance
					screenState = 2;
					repaint(); // Force Repaint
					serviceRepaints(); // Force Paint !
				}
				break;				
			case 2:
				// Next splash screen
				if (fireKeyPressed) {
					Pictures.setScreen((byte)2);
					oldTime = 1000; // auto advance
					screenState = 3;
					repaint(); // Force Repaint
					serviceRepaints(); // Force Paint !
				}
				break;				
			case 3:
				// Show Menu
				if (fireKeyPressed) {
					screenState = 5;
					Globals.settings.playMenuMusic();
					repaint(); // Force Repaint
					serviceRepaints(); // Force Paint !
				}
				break;
			case 5:
				int itemsTotal = menuItems.size();
				if (downKeyPressed) {
					selectedIndex++;
					if (selectedIndex > (itemsTotal - 1)) {
						selectedIndex = (hideContinue ? 0 : 1);
					}
					repaint();
				} else if (upKeyPressed) {
					selectedIndex--;
					if (selectedIndex < (hideContinue ? 0 : 1)) {
						selectedIndex = itemsTotal - 1;
					}
					repaint();
				} else if (fireKeyPressed) {
					switch (selectedIndex) {
						case 0:
							Globals.midlet.startGame(true, 0, 0, 0);
							break;
						case 1:
							selectedIndex = 0;
							screenState = 10;
							break;
						case 2: {
								// Setup Instructions
								instWidth = ((Globals.screenWidth / Pictures.menuTileWidth) - ((Globals.screenWidth % Pictures.menuTileWidth == 0) ? 1 : 0)) * Pictures.menuTileWidth - Pictures.menuTileWidth / 2;
								// Calculate the highest point......menuOffset + tileheight + tileselheight * 3
								instHeight = Globals.screenHeight - 70 - Pictures.menuTileHeight - Pictures.menuSelTileHeight / 2 * 3;
								pageLines = null;
								System.gc();								
								// Round the height down to whole lines
								linesPerScreen = instHeight / Globals.textRenderer.smallFont.getHeight();
								instHeight = linesPerScreen * Globals.textRenderer.smallFont.getHeight();
								TextRenderer tr = Globals.textRenderer;
								TextRenderer.tempBuffer.setLength(0);
								tr.segments.setSize(0);
								tr.lines.setSize(0);
								tr.styles.setSize(0);
								tr.lineBuffer.setLength(0);
								tr.spaceCounts.setLength(0);
								tr.tagWidths.setLength(0);
								tr.stripBuffer.setLength(0);
								Globals.textRenderer.centered = true;
								wrapText(Globals.textRenderer, Globals.strings.getString2("INSTRUCTION_TEXT"), instWidth);
								pageLines = Globals.textRenderer.lines;
								pageCount = 	((pageLines.size() - 2)  / linesPerScreen) + 
											((((pageLines.size() - 2) % linesPerScreen) > 0) ? 1 : 0);
								pageIndex = 0;
								screenState = 6;
							}
							break;
						case 3:
							selectedIndex = 0;
							screenState = 7;
							break;
						case 4:
							Globals.midlet.showBoard(true);
							break;
						case 5:
							screenState = 8;
					}
					repaint();
				}
				break;
			case 6:
				// Show Instructions
				if (downKeyPressed) {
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
					screenState = 5;
					repaint();
				}
				break;
			case 7:
				//Show Options
				int itemsCount = optionItems.size();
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
								if (SoundManager.musicVolume >= 50) {
									SoundManager.setMusicVolume(SoundManager.musicVolume -= 25);
								}
							}
							break;
						case 1:
							// Decrease sounds volume
							if (SoundManager.sfxEnabled) {
								if (SoundManager.sfxVolume >= 50) {
									SoundManager.sfxVolume -= 25;
									Globals.settings.playSample();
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
									Globals.settings.playSample();
								}
							}
							break;
					}
					repaint();
				} else if (fireKeyPressed) {
					switch(selectedIndex) {
						case 0:
							SoundManager.musicEnabled = !SoundManager.musicEnabled;
							// Check if music was not enabled
							if (SoundManager.musicEnabled)
							{
								Globals.settings.playMenuMusic();
							} else
							{
								SoundManager.stopMusic();
							}
							break;
						case 1:
							// Toggle sounds enabled
							SoundManager.sfxEnabled = !SoundManager.sfxEnabled;
							Globals.settings.playSample();
							break;
						case 2:
							// Toggle vibrations
							SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
							if (SoundManager.vibrationEnabled) {
								SoundManager.vibrate2(200);
							}
							
							break;
					}
					repaint();
				} else if (leftSoftPressed || rightSoftPressed) {
					if (leftSoftPressed) {
						SoundManager.stopMusic();
						Globals.midlet.loadSettings();
						Globals.settings.playMenuMusic();
					} else {
						SoundManager.stopMusic();
						Globals.saveSettings();
						Globals.settings.playMenuMusic();
					}
					screenState = 5;
					selectedIndex = 3;
					repaint();
				}
				break;				
			case 8:
				// Quit option
				if (leftSoftPressed) {
					Globals.startExitThread();
				}
				if (rightSoftPressed) {
					screenState = 5;
				}
				break;
			case 10:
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
					selectedIndex = 1;
					screenState = 5;
					repaint();
				} else if (rightSoftPressed || fireKeyPressed) {
					if (selectedIndex == 0) {
						screenState = 11;
					} else {
						Globals.midlet.startGame(false, 1, 0, 0);
					}
					selectedIndex = 0;
					repaint();
				}
				break;
			case 11:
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
					selectedIndex = 0;
					screenState = 10;
					repaint();
				} else if (rightSoftPressed || fireKeyPressed) {					
					saveCheckersIndex = selectedIndex;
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
					selectedIndex = saveCheckersIndex;
					screenState = 11;
					repaint();
				} else if (rightSoftPressed || fireKeyPressed) {					
					Globals.midlet.startGame(false, 0, saveCheckersIndex, selectedIndex);
				}
		}
	}

	protected final void keyReleased(int key) {
	}

	// Splits the text into lines that fit maxWidth; the width of ~ tags is not counted
	private static void wrapText(TextRenderer tr, String text, int maxWidth) {
		tr.font.getHeight();
		tr.maxWidth = maxWidth;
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
		int tagBWidth = tr.textWidth("~b");
		int tagUWidth = tr.textWidth("~u");
		int tagDWidth = tr.textWidth("~d");
		int tagLWidth = tr.textWidth("~l");
		int tagCWidth = tr.textWidth("~c");
		tr.textWidth("~p");
		tr.lineBuffer.setLength(0);
		if (length != 0) {
			while (pos < length) {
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
								tagWidth += tagCWidth + tr.textWidth(tr.lineBuffer.toString().substring(tagPos + 2, tagPos + 10));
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
								lineBreak = false;
								tr.pictureLine = false;
								Integer.parseInt(tr.lineBuffer.toString().substring(tagPos + 3, tagPos + 6));
								// Remove the ~p tags from the line
								String current = tr.lineBuffer.toString();
								int scanFrom = 0;
								int copyFrom = 0;
								tr.stripBuffer.setLength(0);
								while (current.indexOf('~', scanFrom) != -1) {
									int markPos = current.indexOf('~', scanFrom);
									char mark = current.charAt(markPos + 1);
									scanFrom = markPos + 1;
									if (mark == 'p') {
										tr.stripBuffer.append(current.substring(copyFrom, markPos));
										copyFrom = markPos + 7;
									}
								}
								if (copyFrom < current.length()) {
									tr.stripBuffer.append(current.substring(copyFrom, current.length()));
								}
								String stripped = tr.stripBuffer.toString();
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
								continue;
						}
					}
				}
				if (tr.textWidth(tr.lineBuffer.toString()) - tagWidth > maxWidth && (spaceCount == 0 || spaceCount == 1)) {
					if (tr.lineBuffer.toString().charAt(tr.lineBuffer.toString().length() - 1) == ' ') {
						spaceCount--;
					}
					if (spaceCount == 0) {
						tr.lines.addElement(tr.lineBuffer.toString());
						tr.spaceCounts.append(" ").append(Integer.toString(fitSpaces));
						tr.tagWidths.append(" ").append(Integer.toString(fitTagWidth));
						if (tr.pictureLine) {
							tr.pictureFlags.addElement(Integer.toString(1));
							tr.offsets.addElement(Integer.toString(0));
						} else {
							tr.pictureFlags.addElement(Integer.toString(0));
							tr.offsets.addElement(Integer.toString(0));
						}
						tr.pictureLine = false;
						tr.lineBuffer.setLength(0);
						spaceCount = 0;
					}
				}
				if (tr.textWidth(tr.lineBuffer.toString()) - tagWidth <= maxWidth) {
					tr.lastLine = tr.lineBuffer.toString();
					fitSpaces = spaceCount;
					fitTagWidth = tagWidth;
					if (tr.lastLine.length() > 1 && tr.lastLine.charAt(0) == ' ') {
						tr.lastLine = tr.lastLine.substring(1, tr.lastLine.length());
						fitSpaces--;
					}
					if (tr.lastLine.length() != 0 && tr.lastLine.charAt(tr.lastLine.length() - 1) == ' ') {
						fitSpaces--;
					}
					if (lineBreak) {
						if (tr.lastLine.length() - 1 == 0) {
							tr.lastLine = " ";
						}
						tr.lastLine = tr.lastLine.substring(0, tr.lastLine.length() - 1);
						tr.lines.addElement(tr.lastLine);
						if (tr.pictureLine) {
							tr.pictureFlags.addElement(Integer.toString(1));
							tr.offsets.addElement(Integer.toString(0));
						} else {
							tr.pictureFlags.addElement(Integer.toString(0));
							tr.offsets.addElement(Integer.toString(0));
						}
						tr.pictureLine = false;
						tr.spaceCounts.append(" ").append(Integer.toString(0));
						tr.tagWidths.append(" ").append(Integer.toString(0));
						lineBreak = false;
						tr.lineBuffer.setLength(0);
						spaceCount = 0;
					}
					lastEnd = end;
					start = end + 1;
					pos = end + 1;
					continue;
				}
				// The word does not fit: store the last fitting line and restart after it
				tr.lines.addElement(tr.lastLine);
				tr.spaceCounts.append(" ").append(Integer.toString(fitSpaces));
				tr.tagWidths.append(" ").append(Integer.toString(fitTagWidth));
				if (tr.pictureLine) {
					tr.pictureFlags.addElement(Integer.toString(1));
					tr.offsets.addElement(Integer.toString(0));
				} else {
					tr.pictureFlags.addElement(Integer.toString(0));
					tr.offsets.addElement(Integer.toString(0));
				}
				tr.pictureLine = false;
				tr.lineBuffer.setLength(0);
				spaceCount = 0;
				start = lastEnd + 1;
				pos = lastEnd + 1;
			}
			if (tr.lastLine.length() > 0) {
				tr.lines.addElement(tr.lastLine);
				if (tr.pictureLine) {
					tr.pictureFlags.addElement(Integer.toString(1));
					tr.offsets.addElement(Integer.toString(0));
				} else {
					tr.pictureFlags.addElement(Integer.toString(0));
					tr.offsets.addElement(Integer.toString(0));
				}
				tr.pictureLine = false;
				if (tr.lastLine.length() != 0 && tr.lastLine.charAt(tr.lastLine.length() - 1) == ' ') {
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
		int selectCount = (Globals.screenWidth / Pictures.sprLevSelMenuWidth) - 1;
		// Get the top left offset for selection box
		int selectShiftX = (Globals.screenWidth - (selectCount *  Pictures.sprLevSelMenuWidth)) / 2;
		int rowY = y + row * Pictures.menuSelTileHeight;
		String optionString = "";
		switch(row) {
			case 0:
				optionString = SoundManager.musicEnabled ? SoundManager.musicVolume + "%" : Globals.strings.getString2("OFF");
				break;
			case 1:
				optionString = SoundManager.sfxEnabled ? SoundManager.sfxVolume + "%" : Globals.strings.getString2("OFF");
				break;
			case 2:
				optionString = SoundManager.vibrationEnabled ? Globals.strings.getString2("ON") : Globals.strings.getString2("OFF");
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
					Pictures.menuSprites[1].setFrame(0);
				} else if ( i == selectCount - 1) {
					// Right box
					Pictures.menuSprites[1].setFrame(2);
				} else {
					// Middle boxes
					Pictures.menuSprites[1].setFrame(1);
				}
				// Paint the sprite
				Pictures.menuSprites[1].setPosition(selectShiftX + i * Pictures.sprLevSelMenuWidth, rowY);
				Pictures.menuSprites[1].paint(g);
			}
			// Draw the text Option Name
			MenuPainter.drawShadowedText(g, optionItems.elementAt(row).toString(), selectShiftX + Pictures.menuTileWidth / 2, rowY + (Pictures.menuSelTileHeight - Globals.fontHeight) / 2, 20, true);
			// Write option value
			MenuPainter.drawShadowedText(g, optionString, Globals.screenWidth - selectShiftX - Pictures.menuTileWidth / 2, rowY + (Pictures.menuSelTileHeight - Globals.fontHeight) / 2, 24, true);
		} else {
			// Draw the text Option Name
			MenuPainter.drawShadowedText(g, optionItems.elementAt(row).toString(), selectShiftX + Pictures.menuTileWidth / 2, rowY + (Pictures.menuSelTileHeight - Globals.fontHeight) / 2, 20, false);
			// Write option value
			MenuPainter.drawShadowedText(g, optionString, Globals.screenWidth - selectShiftX - Pictures.menuTileWidth / 2, rowY + (Pictures.menuSelTileHeight - Globals.fontHeight) / 2, 24, false);
		}
	}

	private static void drawSelectedMenuRow(Graphics g, int y, int row, boolean selected)
	{
		// Get total tiles for selection box
		int selectCount = (Globals.screenWidth / Pictures.sprLevSelMenuWidth) - 1;
		// Get the top left offset for selection box
		int selectShiftX = (Globals.screenWidth - (selectCount * Pictures.sprLevSelMenuWidth)) / 2;
		int rowY = y + row * Pictures.menuSelTileHeight;
		if (selected) {
			// Paint the selection box
			for (int i = 0; i < selectCount; i++) {
				if (i == 0) {
					Pictures.menuSprites[1].setFrame(0);
				} else if (i == selectCount - 1) {
					Pictures.menuSprites[1].setFrame(2);
				} else {
					Pictures.menuSprites[1].setFrame(1);
				}
				Pictures.menuSprites[1].setPosition(selectShiftX + i * Pictures.sprLevSelMenuWidth, rowY);
				Pictures.menuSprites[1].paint(g);
			}
			MenuPainter.drawShadowedText(g, menuItems.elementAt(row).toString(), Globals.screenWidth / 2, rowY + (Pictures.menuSelTileHeight - Globals.fontHeight) / 2, 17, true);
		} else {
			MenuPainter.drawShadowedText(g, menuItems.elementAt(row).toString(), Globals.screenWidth / 2, rowY + (Pictures.menuSelTileHeight - Globals.fontHeight) / 2, 17, false);
		}
	}
	
	private static void drawChoiceRow(Graphics g, int top, int y, String left, String right, Image img, boolean selected)
	{
		int yPosition;
		// Draw the left string
		yPosition = top + (Pictures.menuTileHeight / 3 * 2);
		MenuPainter.drawShadowedText(g, left, Globals.screenWidth / 2, yPosition + (Pictures.menuSelTileHeight - Globals.fontHeight) / 2, 17, false);
		// Calculate the y for the arrows
		if (img == null)
		{
			yPosition = top + y / 2;
		} else {
			yPosition = top + y - (Pictures.menuTileHeight / 3 * 2) - Pictures.sprite13Height;
		}
		//Write the right string
		int xPosition;
		xPosition = Globals.font.stringWidth(right.toString());
		xPosition = xPosition + Pictures.sprite13Height;
		// Draw left arrow
		Pictures.sprites[13].setFrame(0);
		Pictures.sprites[13].setPosition(Globals.screenWidth / 2 - xPosition / 2 - Pictures.sprite13Height, yPosition);
		Pictures.sprites[13].paint(g);
		// Draw right arrow
		Pictures.sprites[13].setFrame(1);
		Pictures.sprites[13].setPosition(Globals.screenWidth / 2 + xPosition / 2 , yPosition);
		Pictures.sprites[13].paint(g);					
		// Draw the right string
		yPosition += (Pictures.sprite13Height - Globals.fontHeight) / 2;
		MenuPainter.drawShadowedText(g, right, Globals.screenWidth / 2, yPosition, 17, false);
		// Draw the image
		yPosition = top + y / 2;
		if (img != null) g.drawImage(img, Globals.screenWidth / 2, yPosition, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public final void paint(Graphics g) {
		g.setFont(Globals.font);
		g.setColor(0);
		g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
		switch (screenState) {
			case 0:
				g.setColor(0xffffff);
				g.drawString(Globals.strings.getString2("ENABLE_MUSIC"), Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString(Globals.strings.getString2("YES"), 0, Globals.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(Globals.strings.getString2("NO"), Globals.screenWidth, Globals.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			case 1:
			case 2:
			case 3:
				g.drawImage(Pictures.screenImage, Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 5:
				// Draw the menu
				if (Pictures.isMapLoaded()) {
					if (Pictures.screenImage != null) {
						g.drawImage(Pictures.screenImage, Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					// Get number of menu items
					int itemsCount = menuItems.size();
					// Paint menu tiles for the frame with a height set below for the menu option rows and the frame height is dynamic based on the number of rows
					MenuPainter.paintBorderFrame(g, 70 + ((hideContinue) ? 0 : Pictures.menuSelTileHeight), MenuPainter.computeRowPosition(menuItems.size() - ((hideContinue) ? 0 : 1)));
					// Get the starting row index
					int menuIndexStart = hideContinue ? 0 : 1;
					for (int i = menuIndexStart; i < itemsCount; i++) {
						// Paint the menu rows
						if (i == selectedIndex) {
							// Paint the string with the hightlight color (selected row)
							drawSelectedMenuRow(g, 70 + (Pictures.menuTileHeight / 3 * 2), i, true);
						} else {
							// Paint the string without the hightlight color (normal row)
							drawSelectedMenuRow(g, 70 + (Pictures.menuTileHeight / 3 * 2), i, false);
						}
					}
				} else {
					g.setColor(0);
					g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
					g.setColor(0xffffff);
					g.drawString(Globals.strings.getString2("PLEASE_WAIT"), Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			case 6:
				if (Pictures.screenImage != null) {
					g.drawImage(Pictures.screenImage, Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Paint menu tiles for the frame with a preset height
				int tilesCount = instHeight / Pictures.menuTileHeight + ((instHeight % Pictures.menuTileHeight < Pictures.menuTileHeight / 2) ? 1 : 2);
				MenuPainter.paintBorderFrame(g, 70, tilesCount * Pictures.menuTileHeight);
				// Print the strings
				System.out.println("instHeight: " + instHeight);
				System.out.println("Pictures.menuTileHeight: " + Pictures.menuTileHeight);
				// Draw the instructions
				g.setFont(Globals.textRenderer.smallFont);
				g.setColor(0xffd900);
				
				Globals.textRenderer.drawPage(pageLines, pageIndex * linesPerScreen, (Globals.screenWidth - instWidth) / 2, 70 + Pictures.menuTileHeight / 2, instWidth, instHeight, g);			
				// Show back button
				g.setFont(Globals.font);
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("BACK"), true);
				break;
			case 7:
				if (Pictures.screenImage != null) {
					g.drawImage(Pictures.screenImage, Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Get number of menu items
				int itemsTotal = optionItems.size();
				// Paint menu tiles for the frame with a height set below for the menu option rows and the frame height is dynamic based on the number of rows
				MenuPainter.paintBorderFrame(g, 70, MenuPainter.computeRowPosition(itemsTotal));
				// Paint the sound Options menu items
				for (int i = 0; i < itemsTotal; i++) {
					// Get starting row Y position
					int rowY = 70 + (Pictures.menuTileHeight / 3 * 2);
					drawOptionRow(g, rowY, i, (i == selectedIndex));
				}
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("BACK"), true);
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("SAVE"), false);
				break;
			case 8:
				if (Pictures.screenImage != null) {
					g.drawImage(Pictures.screenImage, Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				MenuPainter.paintCenteredBanner(g, Globals.strings.getString2("QUIT") + "?");
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("YES"), true);
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("NO"), false) ;
				break;
			case 10:
				int drawHeight = MenuPainter.computeRowPosition(menuItems.size());
				if (Pictures.screenImage != null) {
					g.drawImage(Pictures.screenImage, Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				MenuPainter.paintBorderFrame(g, 70, drawHeight);
				if (selectedIndex == 0) {
					drawChoiceRow(g, 70, drawHeight, Globals.strings.getString2("GAME_TYPE"), Globals.strings.getString2("TRAINING"), Pictures.mapImages[0], true);
				} else {
					drawChoiceRow(g, 70, drawHeight, Globals.strings.getString2("GAME_TYPE"), Globals.strings.getString2("CHALLENGE"), Pictures.mapImages[1], true);
				}
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("BACK"), true);
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("OK"), false) ;
				break;
			case 11:
				drawHeight = MenuPainter.computeRowPosition(menuItems.size());
				if (Pictures.screenImage != null) {
					g.drawImage(Pictures.screenImage, Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				MenuPainter.paintBorderFrame(g, 70, drawHeight);
				if (selectedIndex == 0) {
					drawChoiceRow(g, 70, drawHeight, Globals.strings.getString2("DIFFICULTY"), Globals.strings.getString2("EASY"), Pictures.mapImages[2], true);
				} else if (selectedIndex == 1) {
					drawChoiceRow(g, 70, drawHeight, Globals.strings.getString2("DIFFICULTY"), Globals.strings.getString2("MEDIUM"), Pictures.mapImages[3], true);
				} else {
					drawChoiceRow(g, 70, drawHeight, Globals.strings.getString2("DIFFICULTY"), Globals.strings.getString2("HARD"), Pictures.mapImages[4], true);
				}
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("BACK"), true);
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("OK"), false) ;
				break;
			case 12:
				drawHeight = MenuPainter.computeRowPosition(menuItems.size());
				if (Pictures.screenImage != null) {
					g.drawImage(Pictures.screenImage, Globals.screenWidth / 2, Globals.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				MenuPainter.paintBorderFrame(g, 70, drawHeight);
				if (selectedIndex == 0) {
					drawChoiceRow(g, 70, drawHeight, Globals.strings.getString2("CHECKERS_COLOR"), Globals.strings.getString2("WHITE"), Pictures.mapImages[5], true);
				} else {
					drawChoiceRow(g, 70, drawHeight, Globals.strings.getString2("CHECKERS_COLOR"), Globals.strings.getString2("BLACK"), Pictures.mapImages[6], true);
				}
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("BACK"), true);
				MenuPainter.paintSidePanel(g, Globals.strings.getString2("OK"), false) ;
				break;
		}		
	}
}
