/*
 * Keeps a table of names and scores by rank and column, saves each column as one record in an RMS
 * record store, and draws the table on a full-screen canvas with a multi-tap name entry. addScore
 * reserves a rank in column 0, and the next show() opens the entry instead of reloading the table.
 * Worker threads (AiThread from show, MoveThread from the left soft key during entry) run with
 * busy set, and keys are ignored until finishTask clears it. The static accessors, setState and
 * refreshState give those threads the live table and state. run() only repaints so the entry
 * cursor blinks, and paint() reads the shared arrays and the two text buffers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// Top score board: state 1 loading, 2 table shown, 3 checking the name,
// 4 name entry, 5 saving, 6 save failed, 7 name empty
public final class TopScoreBoard extends GameCanvas implements Runnable {

	/**
	 * Letters for each keypad digit, indexed by key - KEY_NUM0; the digit comes last, so tapping 2
	 * four times cycles A, B, C, 2. Keys 0 and 1 have a single character and never cycle.
	 */
	private static final String[] KEY_LETTERS = { "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	/**
	 * Longest name that can be typed; a cycling tap replaces the last character, so cycling still
	 * works at this length.
	 */
	private static final int MAX_NAME = 10;
	private static final int MAX_RANKS = 10;
	/**
	 * Pixels between a column's right edge and its right-aligned score.
	 */
	private static final int MARGIN = 9;

	public int originX;
	public int originY;
	/**
	 * Set by the owner: textColor is used for the title, highlightColor for the name being typed.
	 */
	public int textColor;
	public int highlightColor;

	private final String storeName;
	private final Drawable drawable;
	private final Font font;
	private final int leftKey;
	private final int rightKey;
	private final int columns;
	private final int width;
	private final int screenWidth;
	private final int screenHeight;
	private final int rowHeight;
	private final int ranks;
	private int textX;
	private int textY;
	private int labelX;
	private int labelY;

	private int state;
	/**
	 * True while a worker thread runs; keyPressed drops every key until finishTask clears it.
	 */
	private boolean busy;
	/**
	 * All three arrays are indexed [rank][column]; done marks slots that hold a stored entry, and
	 * refreshState uses it to close the entry once its slot is filled.
	 */
	private String[][] names;
	private String[][] scores;
	private boolean[][] done;
	/**
	 * Rank reserved by addScore for name entry, or -1 when none; selectedColumn is only ever set
	 * to 0, by addScore.
	 */
	private int selectedRow;
	private int selectedColumn;
	/**
	 * nameField is the text being typed; scoreField holds the reserved score as text until the
	 * entry closes.
	 */
	private final StringBuffer nameField;
	private final StringBuffer scoreField;
	/**
	 * Multi-tap state: the last digit key, when it was pressed, and which of its letters is
	 * showing; lastKey 0 forces the next tap to add a new character.
	 */
	private int lastKey;
	private long lastKeyTime;
	private int tapIndex;

	public TopScoreBoard(String storeName, Drawable drawable, Font font, int leftKey, int rightKey, int columns,
			int x, int y, int width, int height, int screenWidth, int screenHeight) {
		super(false);
		setFullScreenMode(true);
		this.storeName = storeName;
		this.drawable = drawable;
		this.font = font;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.columns = columns;
		this.originX = x;
		this.originY = y;
		this.width = width;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// Rows are at least the font height plus 4 and at least the height of the selection cursor
		// image.
		rowHeight = Math.max(font.getHeight() + 4, AssetLoader.cursorSelHeight);
		// Whatever fits below the title line, within 1..MAX_RANKS
		ranks = Math.max(1, Math.min(MAX_RANKS, (height - font.getHeight() - 8) / rowHeight));
		// The rank count comes from the line above; for example, a height of 200, a 16-pixel font
		// and a rowHeight of 20 give (200 - 16 - 8) / 20 = 8 ranks.
		names = new String[ranks][columns];
		scores = new String[ranks][columns];
		done = new boolean[ranks][columns];
		nameField = new StringBuffer();
		scoreField = new StringBuffer();
		// -1 means no rank is reserved, so the first show() reloads instead of opening the entry.
		selectedRow = -1;
		// Reads the table synchronously here; show() later starts an AiThread instead.
		load();
		state = 2;
	}

	public final void setTextX(int x) { textX = x; }

	public final void setTextY(int y) { textY = y; }

	public final void setLabelX(int x) { labelX = x; }

	public final void setLabelY(int y) { labelY = y; }

	// Reloads the table unless a name entry is waiting to be typed
	public final void show() {
		// Clears the multi-tap memory, so the first key after showing always adds a character.
		lastKey = 0;
		if (selectedRow >= 0) {
			state = 4;
		} else {
			state = 1;
			// Keys are ignored until the started thread calls finishTask.
			busy = true;
			new AiThread(this).start();
		}
		repaint();
	}

	public final boolean isHighScore(int score) {
		for (int r = 0; r < ranks; r++) {
			// Any empty rank in column 0 lets any score in.
			if (scores[r][0].length() == 0) {
				return true;
			}
		}
		// Otherwise the score must beat the last rank strictly: with 100 there, 100 is refused and
		// 101 accepted. Text that does not parse counts as 0.
		return score > parseScore(scores[ranks - 1][0]);
	}

	// Reserves the rank the score belongs at; the next show() opens the name entry
	public final void addScore(int score) {
		int row = 0;
		// Walks past ranks that are filled and at least as high, so a tie goes below the older
		// entry, and the first empty rank stops the walk.
		while (row < ranks && scores[row][0].length() > 0 && score <= parseScore(scores[row][0])) {
			row++;
		}
		// The score beats no full rank: nothing is reserved, and any earlier selection stays as it
		// was.
		if (row >= ranks) {
			return;
		}
		// Shifts the lower ranks down one and drops the last. For example, ten ranks from 1000 to
		// 100 plus a score of 250 reserve index 8, move 200 to index 9 and lose 100.
		for (int r = ranks - 1; r > row; r--) {
			names[r][0] = names[r - 1][0];
			scores[r][0] = scores[r - 1][0];
			done[r][0] = done[r - 1][0];
		}
		// The reserved slot stays empty and not done until the name is saved; meanwhile paint
		// shows scoreField in it.
		names[row][0] = "";
		scores[row][0] = "";
		done[row][0] = false;
		selectedRow = row;
		selectedColumn = 0;
		nameField.setLength(0);
		scoreField.setLength(0);
		scoreField.append(score);
	}

	// Called by the worker threads after they changed the table
	public final void refreshState() {
		// Closes the entry once a worker has marked its slot done, so the next show() reloads
		// instead.
		if (selectedRow >= 0 && done[selectedRow][selectedColumn]) {
			selectedRow = -1;
			nameField.setLength(0);
			scoreField.setLength(0);
		}
		repaint();
	}

	public final void finishTask() {
		busy = false;
		repaint();
	}

	static void setState(TopScoreBoard scoreBoard, int n) {
		scoreBoard.state = n;
		scoreBoard.repaint();
	}

	static int checkName(TopScoreBoard scoreBoard, String name, String score) {
		// Returns 1 for a name that is empty or only whitespace and 0 otherwise; only the name is
		// examined.
		return name.trim().length() == 0 ? 1 : 0;
	}

	/**
	 * These accessors hand out the live buffers and arrays, so changes made through them appear on
	 * the next paint.
	 */
	static StringBuffer nameField(TopScoreBoard scoreBoard) { return scoreBoard.nameField; }

	static StringBuffer scoreField(TopScoreBoard scoreBoard) { return scoreBoard.scoreField; }

	static String[][] names(TopScoreBoard scoreBoard) { return scoreBoard.names; }

	static String[][] scores(TopScoreBoard scoreBoard) { return scoreBoard.scores; }

	static boolean[][] doneFlags(TopScoreBoard scoreBoard) { return scoreBoard.done; }

	static int selectedRow(TopScoreBoard scoreBoard) { return scoreBoard.selectedRow; }

	static int selectedColumn(TopScoreBoard scoreBoard) { return scoreBoard.selectedColumn; }

	static void loadTable(TopScoreBoard scoreBoard) {
		scoreBoard.load();
	}

	// Writes one column of the table as record (column + 1): 0 when saved, -1 on failure
	static int saveColumn(TopScoreBoard scoreBoard, int column) {
		RecordStore store = null;
		int result = 0;
		try {
			// true creates the store when it does not exist.
			store = RecordStore.openRecordStore(scoreBoard.storeName, true);
			int count = store.getNumRecords();
			byte[] data;
			// Record ids start at 1 and addRecord hands them out in sequence. When the store holds
			// fewer than column + 1 records, the missing ones are appended in order, each with its
			// own column's data. For example, an empty store and column 1 add column 0 as record 1
			// and column 1 as record 2.
			for (int c = count; c <= column; c++) {
				data = scoreBoard.columnBytes(c);
				store.addRecord(data, 0, data.length);
			}
			// A record that already existed is overwritten; a record just added above already
			// holds the current data.
			if (column < count) {
				data = scoreBoard.columnBytes(column);
				store.setRecord(column + 1, data, 0, data.length);
			}
		} catch (Exception ex) {
			// Any failure in opening, serialising or writing gives -1.
			result = -1;
		} finally {
			// A failure while closing is ignored and does not change the result.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}

	private byte[] columnBytes(int column) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Writes the name and score UTF strings rank by rank, alternating, in the order load reads
		// them back.
		for (int r = 0; r < ranks; r++) {
			out.writeUTF(names[r][column]);
			out.writeUTF(scores[r][column]);
		}
		out.flush();
		return bytes.toByteArray();
	}

	// Reads the table from the record store; a missing store or record leaves empty ranks
	private void load() {
		// Clearing first means a missing store, a missing record or a short record leaves the
		// unread ranks empty and not done.
		for (int r = 0; r < ranks; r++) {
			for (int c = 0; c < columns; c++) {
				names[r][c] = "";
				scores[r][c] = "";
				done[r][c] = false;
			}
		}
		RecordStore store = null;
		try {
			// false: opening a store that does not exist throws, and the outer catch absorbs it.
			store = RecordStore.openRecordStore(storeName, false);
			// Columns beyond the stored records keep their cleared values.
			for (int c = 0; c < columns && c < store.getNumRecords(); c++) {
				try {
					// Record c + 1 holds column c, as saveColumn writes it.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(c + 1)));
					for (int r = 0; r < ranks; r++) {
						names[r][c] = in.readUTF();
						scores[r][c] = in.readUTF();
						// A slot with either text counts as stored.
						done[r][c] = names[r][c].length() > 0 || scores[r][c].length() > 0;
					}
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Empty or non-numeric text reads as 0.
	 */
	private static int parseScore(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Repaints every 250 ms while the name entry is showing, so paint can flip the cursor, which
	 * changes phase every 500 ms; the loop never ends.
	 */
	public final void run() {
		while (true) {
			// Blink the cursor of the name entry
			if (state == 4 && isShown()) {
				repaint();
			}
			try {
				Thread.sleep(250);
			} catch (Exception ex) {
			}
		}
	}

	protected final void keyPressed(int key) {
		if (busy) {
			return;
		}
		// Soft keys are matched on the absolute key code, so a leftKey of 6 matches either 6 or
		// -6.
		boolean leftSoftPressed = Math.abs(key) == leftKey;
		boolean rightSoftPressed = Math.abs(key) == rightKey;
		switch (state) {
			case 2:
				if (leftSoftPressed || rightSoftPressed) {
					// Either soft key calls drawable.refresh(); other keys only repaint.
					drawable.refresh();
				}
				break;
			case 4:
				if (leftSoftPressed) {
					lastKey = 0;
					// The name is handed to a MoveThread, and busy blocks keys until that thread
					// finishes.
					busy = true;
					new MoveThread(this).start();
				} else if (rightSoftPressed) {
					if (nameField.length() > 0) {
						nameField.setLength(nameField.length() - 1);
					}
					// After a delete, the next digit starts a new character.
					lastKey = 0;
				} else if (key >= KEY_NUM0 && key <= KEY_NUM9) {
					typeKey(key);
				}
				break;
			case 6:
			case 7:
				// Any key dismisses the save-failed or empty-name banner and returns to the entry
				// with the typed text kept.
				lastKey = 0;
				state = 4;
				break;
		}
		repaint();
	}

	// Multi-tap: the same key within a second cycles the last char, else a new char is added
	private void typeKey(int key) {
		// key is between KEY_NUM0 and KEY_NUM9 here, so the index is 0..9.
		String letters = KEY_LETTERS[key - KEY_NUM0];
		long now = System.currentTimeMillis();
		int length = nameField.length();
		// Cycling needs a key with several letters, the same key as before, less than a second
		// since it, and a character to replace. For example, 4, 4, 5 gives G, then H, then HJ.
		if (letters.length() > 1 && key == lastKey && now - lastKeyTime < 1000 && length > 0) {
			tapIndex = (tapIndex + 1) % letters.length();
			nameField.setCharAt(length - 1, letters.charAt(tapIndex));
		} else if (length < MAX_NAME) {
			tapIndex = 0;
			nameField.append(letters.charAt(0));
		} else {
			// The name is full: the key is dropped, and the next tap cannot cycle either.
			lastKey = 0;
			return;
		}
		lastKey = key;
		lastKeyTime = now;
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		drawable.paintBackground(g);
		// The entry is drawn only while a rank is reserved and the entry, the save-failed banner
		// or the empty-name banner is up; in states 3 and 5 the reserved row shows its empty
		// stored slot.
		boolean entry = selectedRow >= 0 && (state == 4 || state == 6 || state == 7);
		g.setColor(textColor);
		g.drawString(GameMain.strings.getString(entry ? "ENTER_NAME" : "TOP_SCORE"), textX, textY, Graphics.TOP | Graphics.LEFT);

		int fontHeight = font.getHeight();
		int columnWidth = width / columns;
		// Width of a two-digit rank label, used as the indent of every name.
		int numberWidth = font.stringWidth("00. ");
		StringBuffer sb = new StringBuffer();
		for (int r = 0; r < ranks; r++) {
			int top = labelY + r * rowHeight;
			// Centres the text vertically in the row: a 20-pixel row and a 16-pixel font give an
			// offset of 2.
			int textTop = top + (rowHeight - fontHeight) / 2;
			// paintToggle expects the graphics moved to the table's left edge
			g.translate(originX, 0);
			drawable.paintToggle(g, top, rowHeight, r == selectedRow);
			g.translate(-originX, 0);
			// The clip is reset to the full screen before any text is drawn, and the colour
			// paintToggle leaves behind is used for the whole row.
			g.setClip(0, 0, screenWidth, screenHeight);
			int rowColor = g.getColor();
			sb.setLength(0);
			// Rank label such as "3.", drawn again at the left of every column.
			sb.append(r + 1).append('.');
			for (int c = 0; c < columns; c++) {
				int left = labelX + c * columnWidth;
				// The score's right edge is the column end, measured from originX, minus MARGIN;
				// the left edge is measured from labelX instead.
				int right = originX + (c + 1) * columnWidth - MARGIN;
				boolean open = entry && r == selectedRow && c == selectedColumn;
				String score = open ? scoreField.toString() : scores[r][c];
				g.setColor(rowColor);
				g.drawString(sb.toString(), left, textTop, Graphics.TOP | Graphics.LEFT);
				g.drawString(score, right, textTop, Graphics.TOP | Graphics.RIGHT);
				if (open) {
					// The box runs from 3 px left of the name indent to 4 px short of the score.
					// For example, left 10, indent 24, right 160 and a score 30 px wide give boxX
					// 31 and boxWidth 95.
					int boxX = left + numberWidth - 3;
					int boxWidth = right - font.stringWidth(score) - 4 - boxX;
					drawable.paintArea(g, boxX, top, boxWidth, rowHeight);
					String name = nameField.toString();
					// Clipped to the inside of the box, so a long name cannot spill past it.
					g.setClip(boxX + 2, top, boxWidth - 4, rowHeight);
					g.setColor(highlightColor);
					g.drawString(name, boxX + 3, textTop, Graphics.TOP | Graphics.LEFT);
					// The cursor shows in alternate 500 ms periods, just after the typed text.
					if ((System.currentTimeMillis() / 500) % 2 == 0) {
						g.fillRect(boxX + 4 + font.stringWidth(name), textTop + 1, 2, fontHeight - 2);
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				} else {
					g.drawString(names[r][c], left + numberWidth, textTop, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Footer by state: a wait banner while loading or working, BACK over the table, OK and
		// DELETE during entry, and a banner for each of the two refusals.
		switch (state) {
			case 1:
			case 3:
			case 5:
				Drawing.paintCenteredBanner(g, GameMain.strings.getString("PLEASE_WAIT"));
				break;
			case 2:
				drawable.drawLabel(g, GameMain.strings.getString("BACK"));
				break;
			case 4:
				drawable.drawLabel(g, GameMain.strings.getString("OK"));
				drawable.drawText(g, GameMain.strings.getString("DELETE"));
				break;
			case 6:
				Drawing.paintCenteredBanner(g, GameMain.strings.getString("SAVE_FAILED"));
				break;
			case 7:
				Drawing.paintCenteredBanner(g, GameMain.strings.getString("NAME_EMPTY"));
				break;
		}
	}
}
