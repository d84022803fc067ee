/*
 * Acts as the MIDlet and a shared hub: the constructor builds the static helpers, reads the screen
 * size and loads sound settings, and startApp starts the SDK before opening the menu. The menu,
 * board and top-score screens are each created on first use with their own thread, then made
 * current on the Display. Sound settings persist as one five-field record in record store "A" and
 * a saved game as one record in store "B", and each writer and reader pair must keep the same
 * field order. Other classes read its public statics, so the constructor must run before they are
 * used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import iasdk.Iasdk;

public class GameMain extends MIDlet implements Drawable
{
    /**
     * Set in the constructor; ExitThread and other code reach the running MIDlet through it.
     */
    public static GameMain midlet;
    /**
     * The menu and board canvases are created once, by showMenu and startGame, and reused
     * afterwards; each runs on its own thread.
     */
    private static BoardCanvas gameCanvas = null;
    private static MainMenuCanvas menuCanvas = null;
    public static AssetLoader layout = null;
    public static SoundManager settings = null;
    public static TextRenderer textRenderer = null;
    public static TopScoreBoard boardScreen = null;
    public static Drawing painter = null;
    public static StringResources strings = null;
    public static Thread menuThread = null;
    public static Thread gameThread = null;
    private static Thread boardThread = null;

    public static Font font = null;
    public static int fontHeight;
    /**
     * Shared by randomInt; created in the static block so it exists before any instance does.
     */
    private static Random random;
    public static boolean ready;
    /**
     * 0 in normal play; showMenu starts a GameOverThread when it finds 1, and that thread sets it
     * back to 0.
     */
    public static int gameState;

    private static RecordStore settingsStore = null;
    private static RecordStore gameStore = null;

    /**
     * These stay -1 if the size string in the constructor fails to parse.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;

    /**
     * Soft key codes; showBoard passes their absolute values, 6 and 7, to TopScoreBoard.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;

    static 
    {
        random = new Random();
        settingsStore = null;
        gameStore = null;
    }
    
    /**
     * The helper objects must exist before applyDefaultSettings and loadSettings write into
     * settings, so the order of these steps matters.
     */
    public GameMain() 
    {   
        gameState = 0;
        GameMain.midlet = this;
        GameMain.layout = new AssetLoader();
        GameMain.settings = new SoundManager();
        GameMain.painter = new Drawing();
        GameMain.strings = new StringResources();
        GameMain.textRenderer = new TextRenderer();       
        // MIDP constants: face 0 is system, style 1 is bold and size 8 is small; the medium bold
        // font below supplies fontHeight.
        Font smallFont = Font.getFont(0, 1, 8);
        GameMain.textRenderer.image = null;
        GameMain.textRenderer.font = smallFont;
        GameMain.textRenderer.smallFont = smallFont;
        GameMain.fontHeight = (font = Font.getFont(0, 1, 0)).getHeight();
        // Width and height are the numbers on either side of the x, here 240 and 320.
        String s = "240x320";
        try
        {
            GameMain.screenWidth = Integer.valueOf(s.substring(0, s.indexOf("x")));
            GameMain.screenHeight = Integer.valueOf(s.substring(s.indexOf("x") + 1));
        }
        catch (NumberFormatException ex) { }

        GameMain.leftSoftKey = -6;
        GameMain.rightSoftKey = -7;
        
        // Defaults go in first; loadSettings replaces them with the stored record when it reads
        // all five fields.
        applyDefaultSettings();
        loadSettings();
        
        ready = false;        
    }
    
    /**
     * Called by the platform on start and on resume. A start status of 1 destroys the MIDlet and
     * exits at once; otherwise the menu opens with type 2. Any throwable is only printed.
     */
    public void startApp() {
        try{
                    byte status = Iasdk.start(this);
                    
                    System.out.println("IASDK start: " + status);                    
                    if (status == 1)//ERROR
                    {
                        destroyApp(true);
                        notifyDestroyed();
                        return;
                    }     
              
                    showMenu(2);
        }
        catch(Throwable e){ System.out.println("C: " + e.toString()); }
    }
    
    public void pauseApp() {
    }
 
    public void destroyApp(boolean unconditional) 
    {        
    }

    /**
     * Runs destroyApp, Iasdk.exit and notifyDestroyed on a new ExitThread, so the caller returns
     * before shutdown finishes.
     */
    static void startExitThread()
    {
		(new ExitThread()).start();
    }

    /**
     * Type 0 only shows the menu as it stands; 1 reopens it with false, as refresh does, and 2
     * reopens it with true, as startApp does.
     */
    public final void showMenu(int type)
    {
        if (GameMain.menuCanvas == null)
        {
            GameMain.menuCanvas = new MainMenuCanvas();
            GameMain.menuThread = new Thread(menuCanvas);
            GameMain.menuThread.start();
        }
        
        if (type != 0)
        {
            menuCanvas.openMenu(type == 2);
        }
        
        Display.getDisplay( midlet ).setCurrent( menuCanvas );
            // A pending game over (state 1) is reported on its own thread, so the menu is shown
            // without waiting on the SDK call.
            if (GameMain.gameState == 1)
            {
                GameOverThread thread = new GameOverThread(this);
                thread.start();
            }
    }

    /**
     * restartGame always runs first, so a saved game read afterwards overwrites the fresh state.
     * If loading fails partway, the fields read so far keep their loaded values and the rest keep
     * the fresh ones. Music stops before the board becomes current.
     */
    public final void startGame(boolean loadSaved, int mode, int level, int turn)
    {
        if (GameMain.gameCanvas == null)
        {
            GameMain.gameCanvas = new BoardCanvas();
            GameMain.gameThread = new Thread(GameMain.gameCanvas);
            GameMain.gameThread.start();
        }
        
        gameCanvas.restartGame(mode, level, turn);
        
        if (loadSaved)
        {
            loadGame();
            gameCanvas.loadSplashImage();
        }
        settings.stopMusic();  
        Display.getDisplay( midlet ).setCurrent( gameCanvas );
    }

    /**
     * Reads the first record of store "B" into BoardCanvas through loadGameData. Opening with
     * false throws when no save exists; that and any short or bad record are swallowed, so the
     * caller cannot tell whether anything loaded.
     */
    private void loadGame()
    {
        System.out.println("loadGame() - in");
        try {
            gameStore = RecordStore.openRecordStore( "B", false );
            RecordEnumeration e = gameStore.enumerateRecords( null, null, false );
            int n = e.nextRecordId();
            byte[] recordData = gameStore.getRecord( n );
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
            loadGameData(in);
            gameStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            // Closes the store on the error path; after a successful close, this second close
            // throws and is ignored.
            if (gameStore != null)
                try {
                    gameStore.closeRecordStore();
                } catch (Exception e) { }
        }
        System.out.println("loadGame() - out");
    }
    
    /**
     * Builds the top-score screen once, sized to the board margins, and only makes it current and
     * shows it when flag is true. With screenWidth 240 and cursorWidth 22, 10 tiles fit with 20
     * pixels left over, so x = (240 - 220) / 2 + 22 / 3 = 17 and width = 240 - 34 = 206.
     */
    public final void showBoard(boolean flag)
    {
        int width;
        int height;
        int x;
        int y;        
        
        if (GameMain.boardScreen == null)
        {
            width = screenWidth / layout.cursorWidth;
            // This is 1 when the tiles fill the width exactly; one tile is then dropped so a
            // margin remains, e.g. cursorWidth 24 gives x = (240 - 216) / 2 + 8 = 20.
            height = screenWidth % layout.cursorWidth == 0 ? 1 : 0;
            x = (screenWidth - (width - height) * layout.cursorWidth) / 2;
            x += layout.cursorWidth / 3;
            y = 70;//height of top panel
            // Adds twice a third of a cursor height, dividing first: cursorHeight 20 adds 12,
            // giving y = 82.
            y += (layout.cursorHeight / 3) << 1;
            width = screenWidth - x * 2;
            // Leaves room below for one cursor height plus three halves of the selection height,
            // halved before multiplying: cursorSelHeight 21 reserves 30, not 31.
            height = screenHeight- y - layout.cursorHeight - layout.cursorSelHeight / 2 * 3;
            GameMain.boardScreen = new TopScoreBoard("gomoku", this, font, Math.abs( leftSoftKey ), Math.abs(rightSoftKey), 1, x, y, width, height, screenWidth, screenHeight);
            GameMain.boardThread = new Thread(GameMain.boardScreen);
            GameMain.boardThread.start();
            GameMain.boardScreen.setTextX(x + 9);
            GameMain.boardScreen.setTextY(70 + GameMain.boardScreen.originX + layout.cursorHeight / 2);
            boardScreen.setLabelX(x + 9);
            boardScreen.setLabelY(6 + GameMain.boardScreen.originY + font.getHeight() + 2);
            GameMain.boardScreen.textColor = 0xffffff;
            GameMain.boardScreen.highlightColor = 0xffffff;
        }
        
        if (flag)
        {
            Display.getDisplay(GameMain.midlet).setCurrent(GameMain.boardScreen);
            boardScreen.show();
        }
    }

    /**
     * random.nextInt() % max lies strictly between -max and max, and abs maps it into 0 to max -
     * 1: -17 with max 5 gives -2, then 2. A max of 0 throws ArithmeticException.
     */
    final static int randomInt(int max)
    {
        return (int)Math.abs(random.nextInt() % max);
    }

    /**
     * -9999 marks an empty slot for addToArray and contains.
     */
    final static void clearArray(int[] array)
    {
        int size = array.length;
        for (int i = 0; i < size; i++)
            array[i] = -9999;
    }

    /**
     * Stores index in the first empty slot only. A full array is left unchanged with no signal,
     * and duplicates are not checked.
     */
    final static void addToArray(int[] array, int index)
    {
        int size = array.length;
        for (int i = 0; i < size; i++)
        {
            if (array[i] == -9999)
            {
                array[i] = index;
                return;
            }
        }
    }

    /**
     * Linear scan; looking for -9999 reports whether any slot is still empty.
     */
    final static boolean contains(int[] array, int element)
    {
        for (int i : array)
            if (i == element) return true;

        return false;
    }

    private static void applyDefaultSettings()
    {
        System.out.println("Game.defaultSettings() - in");
        settings.sfxEnabled = true;
        settings.sfxVolume = 50;
        settings.musicEnabled = true;
        settings.musicVolume = 75;
        settings.vibrationEnabled = true;
        System.out.println("Game.defaultSettings() - out");
    }

    /**
     * The record holds, in order, a boolean, a byte, a boolean, a byte and a boolean, five bytes
     * in all; volumes pass through writeByte and readByte, so they must stay within -128 to 127.
     */
    final void loadSettings()
    {
        System.out.println("Game.loadSettings() - in");
            boolean ok;
            try {
                settingsStore = RecordStore.openRecordStore( "A", false );
                RecordEnumeration e = settingsStore.enumerateRecords( null, null, false );
                int n = e.nextRecordId();                
                byte[] recordData = settingsStore.getRecord( n );
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
                settings.sfxEnabled = in.readBoolean();
                settings.sfxVolume = in.readByte();
                settings.musicEnabled = in.readBoolean();
                settings.musicVolume = in.readByte();
                settings.vibrationEnabled = in.readBoolean();
                settingsStore.closeRecordStore();
                ok = true;
            } catch (Exception e) {
                ok = false;
                // Closes a store left open by the failed read before the defaults path reopens it.
                if (settingsStore != null)
                    try {
                        settingsStore.closeRecordStore();
                    } catch (Exception e1) { }
            }
            if (!ok)
            {
                // On any failure the defaults are applied again, replacing fields a partial read
                // may have set, and store "A" is created holding them.
                applyDefaultSettings();
                System.out.println("Game.createSettings() - in");
                    try {
                        settingsStore = RecordStore.openRecordStore("A", true);
                        // Only an empty store gets a record, so a store that exists but failed to
                        // read is not given a second record. In a new store the record gets ID 1,
                        // which is the ID saveSettings overwrites.
                        if (settingsStore.getNumRecords() == 0)
                        {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream( bytes );
                            out.writeBoolean( settings.sfxEnabled) ;
                            out.writeByte( settings.sfxVolume );
                            out.writeBoolean( settings.musicEnabled );
                            out.writeByte( settings.musicVolume );
                            out.writeBoolean( settings.vibrationEnabled );
                            settingsStore.addRecord( bytes.toByteArray(), 0, bytes.toByteArray().length );
                        }
                        settingsStore.closeRecordStore();
                    } catch (Exception e) { }
                System.out.println("Game.createSettings() - out");
            }
        System.out.println("Game.loadSettings() - out");
    }

    /**
     * Overwrites record 1 of store "A" in the layout loadSettings reads. If the store or record is
     * missing, the exception is swallowed and nothing is saved.
     */
    final static void saveSettings()
    {
        System.out.println("Game.saveSettings() - in");
        try {
            settingsStore = RecordStore.openRecordStore( "A", false );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeBoolean( settings.sfxEnabled );
            out.writeByte( settings.sfxVolume);
            out.writeBoolean(settings.musicEnabled );
            out.writeByte( settings.musicVolume );
            out.writeBoolean( settings.vibrationEnabled );
            settingsStore.setRecord( 1, bytes.toByteArray(), 0, bytes.toByteArray().length );
            settingsStore.closeRecordStore();
        } catch (Exception e) { }
        System.out.println("Game.saveSettings() - out");
    }
    
    /**
     * Layout: eight ints of game state, then four rows of three slot ints interleaved by index,
     * then 1452 board cells, for 1472 ints or 5888 bytes. loadGameData must read the same order.
     */
    private static void saveGameData(DataOutputStream out) throws IOException
    {
        System.out.println("saveGame(data) - in");
        out.writeInt( BoardCanvas.gameMode);
        out.writeInt( BoardCanvas.level);
        out.writeInt( BoardCanvas.cursorRow);
        out.writeInt( BoardCanvas.cursorCol);
        out.writeInt( BoardCanvas.playerTurn );
        out.writeInt( BoardCanvas.opponentTurn );
        out.writeInt( BoardCanvas.score);
        out.writeInt( BoardCanvas.timeLeft);
        for (int i = 0; i < 4; i++)
        {
            out.writeInt( gameCanvas.slotsType0[i] );
            out.writeInt(gameCanvas.slotsType1[i]);
            out.writeInt( gameCanvas.slotsType2[i] );
        }
        int n = 22 * 66;
        for (int i = 0; i < n; i++)
        {
            out.writeInt( BoardCanvas.board.cells[i] );
        }
        System.out.println("saveGame(data) - out");
    }
    
    /**
     * Deleting store "B" first leaves at most one record, which loadGame reads as the first
     * record. A failed write deletes the store again, so no partial save remains.
     */
    public final void saveGame()
    {
        System.out.println("saveGame() - in");                    
        deleteSavedGame();
        try {
            gameStore = RecordStore.openRecordStore( "B", true );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            saveGameData(out);
            gameStore.addRecord( bytes.toByteArray(), 0, bytes.toByteArray().length);
            gameStore.closeRecordStore();
        } catch (Exception e) { 
            deleteSavedGame();
        } finally {
            if (gameStore != null)
                try {
                    gameStore.closeRecordStore();
                } catch (Exception e) { }
        }
        System.out.println("saveGame() - out");        
    }
    
    /**
     * A missing store makes deleteRecordStore throw; the exception is printed and ignored, so this
     * can be called when no save exists.
     */
    public static void deleteSavedGame()
    {
        System.out.println("deleteSavedGame(boolean) - in");
        try {
            RecordStore.deleteRecordStore( "B" );
        } catch (Exception e) { System.out.println(e.toString()); }

        System.out.println("deleteSavedGame(boolean) - out");
    }
    
    /**
     * Mirrors saveGameData field for field; a record shorter than 5888 bytes ends in an
     * EOFException, which loadGame swallows.
     */
    private static void loadGameData(DataInputStream in) throws IOException
    {
        System.out.println("loadGame(data) - in");
         BoardCanvas.gameMode= in.readInt();
         BoardCanvas.level = in.readInt();
         BoardCanvas.cursorRow = in.readInt();
         BoardCanvas.cursorCol = in.readInt();
         BoardCanvas.playerTurn = in.readInt();
         BoardCanvas.opponentTurn = in.readInt();
         BoardCanvas.score = in.readInt();
         BoardCanvas.timeLeft = in.readInt();
        for (int i = 0; i < 4; i++)
        {
            gameCanvas.slotsType0[i] = in.readInt();
            gameCanvas.slotsType1[i] = in.readInt();
            gameCanvas.slotsType2[i] = in.readInt();
        }
        int n = 22 * 66;
        for (int i = 0; i < n; i++)
        {
            BoardCanvas.board.cells[i] =  in.readInt();
        }
        System.out.println("loadGame(data) - in");
    }

    /**
     * Returns true only when store "B" exists and holds at least one record. Opening with false
     * never creates the store, so the check leaves no empty store behind.
     */
    public static boolean canLoadGame()
    {
        boolean ok;
        System.out.println("canLoadGame() - in");
        try {
            gameStore = RecordStore.openRecordStore( "B", false );
            RecordEnumeration e = gameStore.enumerateRecords( null, null, false );
            ok = e.numRecords() > 0;
            gameStore.closeRecordStore();
            gameStore = null;
            System.gc();
        } catch (Exception ex) {
            ok = false;
        }

        // Also reached on the exception path: closes the store if the open succeeded but a later
        // step threw.
        if (gameStore != null)
        {
            try {
                gameStore.closeRecordStore();
            } catch (Exception ex) { }
        }
        gameStore = null;
        System.gc();
        System.out.println("canLoadGame() - out");
        return ok;
    }
    
    /**
     * Clears the screen to black, centres the background image if one is loaded, then draws the
     * frame below the 70-pixel top panel. Its height is the whole number of selection rows that
     * fit above a bottom margin of 1.5 rows, plus one cursor height when the leftover is at least
     * half a cursor height. With screenHeight 320 and both heights 24, 214 pixels remain; 8 rows
     * give 192, and the leftover 22 is at least 12, so the height is 216.
     */
    public final void paintBackground(Graphics g)
    {        
        g.setClip( 0, 0, screenWidth, screenHeight);
        g.setColor( 0 );
        g.fillRect( 0, 0, screenWidth, screenHeight);
        if (layout.screenImage != null)
        {
            g.drawImage( layout.screenImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
        }
        int topPanelHeight = 70;
        painter.paintBorderFrame( g, topPanelHeight, (screenHeight - topPanelHeight - (layout.cursorSelHeight * 3 / 2)) / layout.cursorSelHeight * layout.cursorSelHeight +  ((screenHeight - topPanelHeight - layout.cursorSelHeight * 3 / 2) % layout.cursorSelHeight < layout.cursorHeight / 2 ? 0 : layout.cursorHeight ));
    }

    /**
     * Fills dark red inset by one pixel and draws a white outline; the colour stays white for
     * whatever is drawn next.
     */
    public final void paintArea(Graphics g, int x, int y, int width, int height)
    {        
        g.setColor( 0x792515 );
        g.fillRect(x + 1, y + 2, width, height - 3 );
        g.setColor(0xffffff);
        g.drawRect(x, y + 1, width - 1, height - 2);
        g.setColor(0xffffff);
    }
    
    /**
     * Saves the clip, widens it to the full screen width, draws the selection bar when flag is
     * true, picks the text colour and restores the clip. x0 is the same left margin showBoard
     * computes, and x positions here are shifted by -x0 to match.
     */
    public final void paintToggle(Graphics g, int top, int rowHeight, boolean flag)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        
        int width;
        int height;
        int x0;
        width = screenWidth / layout.cursorWidth;
        height = screenWidth % layout.cursorWidth == 0 ? 1 : 0;
        x0 = (screenWidth - (width - height) * layout.cursorWidth) / 2;
        x0 += layout.cursorWidth / 3;
        
        
        g.setClip( -x0, cy, screenWidth, ch);
        if (flag)
        {
            // Uses one fewer bar piece than fits across the screen, centred: screenWidth 240 and
            // cursorSelWidth 24 give 9 pieces starting 12 pixels in, then shifted by -x0.
            int count = screenWidth / layout.cursorSelWidth - 1;
            int absX = (screenWidth - count * layout.cursorSelWidth) / 2 - x0;
            int dy = top + (rowHeight - layout.cursorSelHeight) / 2;
            for (int i = 0; i < count; i++)
            {                
                // left end, middle pieces and right end of the bar
                if (i == 0)
                    layout.cursorSprites[1].setFrame(0);
                else if (i == count - 1)
                    layout.cursorSprites[1].setFrame(2);
                else
                    layout.cursorSprites[1].setFrame(1);
                
                layout.cursorSprites[1].setPosition(absX + i * layout.cursorSelWidth, dy);
                layout.cursorSprites[1].paint(g);                
            }
            // Text drawn on the bar is black; otherwise it is yellow.
            g.setColor( 0 );
        }
        else
        {
            g.setColor(0xffd900);
        }
        g.setClip(cx, cy, cw, ch);
    }    
    
    /**
     * Reopens the menu with type 1.
     */
    public final void refresh() {
            showMenu(1);
    }
   
    
    /**
     * Label and text both go through paintSidePanel and differ only in its boolean flag.
     */
    public final void drawLabel(Graphics g, String text)
    {
        painter.paintSidePanel( g, text, true );
    }

    public final void drawText(Graphics g, String text)
    {
        painter.paintSidePanel( g, text, false );
    }
}
