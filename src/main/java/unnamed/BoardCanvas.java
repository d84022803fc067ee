/*
 * Runs one board game on a full-screen canvas as a state machine kept in the static field state.
 * run() advances timers and animations for the current state at most once every 40 ms, and only
 * while this canvas is on screen. keyPressed() moves the cursor and places stones, and paint()
 * redraws the board, the status strip and an overlay for each state. A player stone goes through
 * onCellChosen, which checks Board.collectFour for a line, asks Board.findBestMove for the reply,
 * checks again, and moves to state 10 when there is a result. In mode 1 a countdown runs, and
 * three slot arrays mark bonus cells that add time when the player lands on them. initGame, called
 * directly or through restartGame, must run before play, since it sets the sides, cursor, slots
 * and state 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import ads.AdManager;

public final class BoardCanvas extends GameCanvas implements Runnable
{
    /**
     * Current phase. 0 is the intro and 1 is player input. 2 is the result in mode 0, and 3 to 5
     * are the win banner and score tally. 6 is a draw, 7 is the final win and 8 is game over. 9 is
     * the quit prompt and 10 is the result blink. 11 is the bonus slide, 12 is the bonus time
     * count and 13 is the play-again prompt. run, keyPressed and paint all switch on this value.
     */
    private static int state;
    /**
     * These seven flags describe only the most recent key press; keyPressed overwrites all of them
     * on each call.
     */
    private static boolean yesHeld;
    private static boolean noHeld;
    private static boolean fireHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    public static int gameMode;
    public static int level;
    /**
     * Millisecond timestamps from System.currentTimeMillis. Each one gates its own step in run:
     * 120 ms for cursor, timer, blink and result ticks, 8000 ms between slot blinks, and 40 ms
     * between frames for lastFrameTime.
     */
    private static long lastMoveTime;
    private static long lastFrameTime;
    private static long lastTimerTick;
    private static long lastBlinkTime;
    public static Board board;
    /**
     * Set to 20 by initGame and zero before that, so the cell loop in paint draws no stones until
     * the first game starts.
     */
    private static int boardSize;
    public static int cursorRow;
    public static int cursorCol;
    /**
     * Stone value of the human, 1 or 2, and opponentTurn holds the other value. When playerTurn is
     * 2, the opponent's first stone goes down at the centre as play starts.
     */
    public static int playerTurn;
    public static int opponentTurn;
    /**
     * Stones placed so far and the total cell count, 400 on a 20 by 20 board. Reaching the total
     * without a line ends the game as a draw.
     */
    private static int placedCount;
    private static int maxPlacements;
    /**
     * Carried across levels in mode 1. restartGame clears it, while initGame leaves it alone.
     */
    public static int score;
    /**
     * Countdown used in mode 1. It starts at 900 and drops by one per 120 ms tick, about 108
     * seconds. Bonuses can push it above 900, and state 4 turns whatever is left into score.
     */
    public static int timeLeft;
    /**
     * Pixel positions of status-strip images and numbers. The constructor assigns the same values
     * again.
     */
    private int timerX = 11;
    private int timerY = 275;
    /**
     * turnX and turnY are also where the bonus slides to in state 11 and where the rising bonus
     * icon starts in state 12.
     */
    private int turnX = 29;
    private int turnY = 287 + 7;
    private int scoreX = 174;
    private int scoreY = 265;
    private int altIconX = 111;
    private int altIconY = 281 + 8;
    private int firstIconX = 89;
    private int firstIconY = 281;
    private int secondIconX = 39;
    private int secondIconY = 281 + 8;
    private int altSecondX = 29;
    private int altSecondY = 281;
    private int timerNumberX = 60;
    private int timerNumberY = 287;
    private int digitSpacing = 1;
    private int logoX = 209;
    private int logoY = 301;
    private int hintOffset = 0;
    private int hintIndex = 0;
    /**
     * Signed animation counter for the cursor; paint uses its absolute value as the sprite frame.
     */
    private int cursorPulse = 0;
    private int arrowFrame = 0;
    /**
     * Counts 120 ms ticks in state 10. Winning stones are hidden on every third tick, and the
     * state moves on at 12.
     */
    private int blinkCount;
    /**
     * True while the periodic slot blink runs; blinkIndex steps from 0 and the blink stops once it
     * reaches 4.
     */
    private boolean blinking;
    /**
     * Bonus cells of three kinds in mode 1, four entries per kind, stored as row * boardSize +
     * col. Entries equal to -9999 are skipped by drawSlots and never match a cell.
     */
    public int[] slotsType0 = new int[4];
    public int[] slotsType1 = new int[4];
    public int[] slotsType2 = new int[4];
    private int blinkIndex;
    /**
     * Screen position of the bonus being carried toward turnX and turnY in state 11.
     */
    private int animX;
    private int animY;
    /**
     * Bonus time still to add in state 12. effectStep is added to timeLeft each frame, effectY is
     * where the rising icon is drawn, and effectFrame selects its image.
     */
    private int effectRemaining;
    private int effectStep;
    private int effectY;
    private int effectFrame;
    private boolean cursorVisible;
    /**
     * Filled by Board.collectFour when a line is found. paint blinks every stone whose index, as
     * an Integer, is in this vector.
     */
    private Vector highlightCells;
    /**
     * Stone value of the winner, or -9999 when the board filled with no line.
     */
    private static int lastWinner;
    private Image splashImage;

    /**
     * Passing false keeps key events flowing to keyPressed. If assets are not ready,
     * GameMain.layout runs on its own thread. Meanwhile paint shows a wait message and state 0
     * ignores fire until AssetLoader.isGameLoaded is true.
     */
    public BoardCanvas()
    {
        super(false);
        highlightCells = new Vector(8);
        splashImage = null;
        setFullScreenMode(true);
        board = new Board();
        hintOffset = 0;
        hintIndex = 0;
        timerX = 11;
        timerY = 275;
        turnX = 29;
        turnY = 294;
        scoreX = 174;
        scoreY = 265;
        timerNumberX = 60;
        timerNumberY = 287;
        digitSpacing = 1;
        logoX = 209;
        logoY = 301;
        altSecondX = 29;
        altSecondY = 281;
        firstIconX = 89;
        firstIconY = 281;
        altIconX = 111;
        altIconY = 281 + 8;
        secondIconX = 39;
        secondIconY = 281 + 8;
        cursorPulse = 0;
        arrowFrame = 0;
        if(!AssetLoader.isGameLoaded())
        {
            Thread loaderThread = new Thread(GameMain.layout);
            loaderThread.start();
        }
        gameMode = -1;
        level = -1;
        lastFrameTime = 0L;
        lastMoveTime = 0L;
        lastTimerTick = 0L;
        lastBlinkTime = 0L;
    }

    /**
     * The platform calls this when the canvas is hidden. The game is saved and the menu shown only
     * while the display still reports this canvas as current; otherwise nothing happens.
     */
    protected final void hideNotify()
    {
        if(Display.getDisplay(GameMain.midlet).getCurrent() == this)
        {
            GameMain.midlet.saveGame();
            GameMain.midlet.showMenu(1);
            return;
        }
        else
        {
            return;
        }
    }

    /**
     * Same as initGame, but it also zeroes the score, so it begins a fresh run instead of
     * continuing a series of levels.
     */
    public final void restartGame(int mode, int lvl, int firstTurn)
    {
        score = 0;
        initGame(mode, lvl, firstTurn);
    }

    /**
     * Reloads the level assets for the current level on every call. pp.png is fetched through
     * AdManager only while splashImage is still null, so at most one fetch succeeds per canvas. If
     * loadImage throws, splashImage stays null and paint simply skips it.
     */
    public final void loadSplashImage()
    {
        AssetLoader.unloadLevel();
        AssetLoader.loadLevel(level);
        if(splashImage == null)
        {
            try
            {
                splashImage = AdManager.loadImage("pp.png", 0x186a0);
                if(splashImage != null)
                {
                    System.out.println("retImg is not null !!! ");
                    Image.createImage(splashImage);
                }
                else
                {
                    System.out.println("retImg is null");
                }
            }
            catch(Throwable e)
            {
                System.out.println("error");
            }
            return;
        }
        else
        {
            return;
        }
    }

    /**
     * A startingPlayer of 1 gives the player stone value 2 and the opponent value 1; any other
     * value keeps the player on 1. The three slot arrays are emptied and refilled only in mode 1.
     */
    private void initGame(int mode, int lvl, int startingPlayer)
    {
        System.out.println("restart");
        cursorVisible = true;
        gameMode = mode;
        level = lvl;
        loadSplashImage();
        playerTurn = 1;
        opponentTurn = 2;
        if(startingPlayer == 1)
        {
            playerTurn = 2;
            opponentTurn = 1;
        }
        board.clear();
        boardSize = 20;
        // The cursor starts at row and column 9, since 20 / 2 - 1 is 9.
        cursorRow = (boardSize / 2) - 1;
        cursorCol = (boardSize / 2) - 1;
        GameMain.clearArray(slotsType0);
        GameMain.clearArray(slotsType1);
        GameMain.clearArray(slotsType2);
        // Records every slot cell already taken, so no cell gets two bonuses. A repeated random
        // draw is dropped, not retried, so a kind can end up with fewer than lvl + 2 cells.
        int randomCells[] = new int[boardSize];
        GameMain.clearArray(randomCells);
        if(gameMode == 1)
        {
            // Level lvl makes lvl + 2 attempts per kind; for example, level 1 tries three cells of
            // each kind.
            for(int i = 0; i < lvl + 2; i++)
            {
                int cell = GameMain.randomInt(boardSize * boardSize);
                if(!GameMain.contains(randomCells, cell))
                {
                    GameMain.addToArray(slotsType0, cell);
                    GameMain.addToArray(randomCells, cell);
                }
                cell = GameMain.randomInt(boardSize * boardSize);
                if(!GameMain.contains(randomCells, cell))
                {
                    GameMain.addToArray(slotsType1, cell);
                    GameMain.addToArray(randomCells, cell);
                }
                cell = GameMain.randomInt(boardSize * boardSize);
                if(!GameMain.contains(randomCells, cell))
                {
                    GameMain.addToArray(slotsType2, cell);
                    GameMain.addToArray(randomCells, cell);
                }
            }

        }
        // Resets the move count, the countdown and any running bonus or blink, then returns to
        // state 0 to wait for fire.
        placedCount = 0;
        maxPlacements = boardSize * boardSize;
        timeLeft = 900;
        effectRemaining = 0;
        blinkCount = 0;
        state = 0;
    }

    /**
     * Loops only while GameMain.gameThread is the running thread, so replacing that field ends
     * this loop. A frame runs only when at least 40 ms have passed and this canvas is the current
     * display; otherwise the loop just yields.
     */
    public final void run()
    {
        while(GameMain.gameThread == Thread.currentThread()) 
        {
            Thread.yield();
            long now;
            if((now = System.currentTimeMillis()) - lastFrameTime >= 40L && Display.getDisplay(GameMain.midlet).getCurrent() == this)
            {
                switch(state)
                {
                case 0: // '\0'
                case 9: // '\t'
                    repaint();
                    break;

                case 1: // '\001'
                    // On an empty cell, cursorPulse runs 0, 1, 2, then 3, which becomes -1, then
                    // back to 0. paint shows the absolute values, frames 1, 2, 1, 0 in a cycle. On
                    // a cell holding a stone, it stays at frame 0.
                    if(now - lastMoveTime > 120L)
                    {
                        int cellValue;
                        if((cellValue = board.cellAt(Board.toIndex(cursorRow, cursorCol))) != 1 && cellValue != 2)
                        {
                            if(cursorPulse == -1)
                            {
                                cursorPulse = 0;
                            } else
                            {
                                cursorPulse++;
                            }
                            if(cursorPulse == 3)
                            {
                                cursorPulse = -1;
                            }
                        } else
                        {
                            cursorPulse = 0;
                        }
                        arrowFrame = (arrowFrame + 1) % 2;
                        lastMoveTime = now;
                    }
                    if(gameMode == 1)
                    {
                        // One timer tick per 120 ms. Once timeLeft reaches 0, the next tick moves
                        // to state 8.
                        if(now - lastTimerTick > 120L)
                        {
                            if(timeLeft > 0)
                            {
                                timeLeft--;
                            } else
                            {
                                state = 8;
                            }
                            lastTimerTick = now;
                        }
                        // Every 8 seconds the slot sprites start a four-step blink, with one step
                        // every 120 ms.
                        if(!blinking)
                        {
                            if(now - lastBlinkTime > 8000L)
                            {
                                blinking = true;
                                blinkIndex = 0;
                                lastBlinkTime = now;
                            }
                        } else
                        if(now - lastBlinkTime > 120L)
                        {
                            lastBlinkTime = now;
                            blinkIndex++;
                            if(blinkIndex >= 4)
                            {
                                blinking = false;
                            }
                        }
                    }
                    repaint();
                    break;

                case 4: // '\004'
                    // Moves time into score 5 points per frame. For example, timeLeft 23 goes 18,
                    // 13, 8, 3, and then the last 3 are added at once, giving score plus 23 and
                    // state 5.
                    if(timeLeft >= 5)
                    {
                        timeLeft -= 5;
                        score += 5;
                    } else
                    {
                        score += timeLeft;
                        state = 5;
                    }
                    repaint();
                    break;

                case 10: // '\n'
                    // After 12 ticks of about 120 ms each, the blink ends and the result is
                    // settled. In mode 1 a player win goes to state 7 on level 2 and to state 3
                    // otherwise. An opponent win goes to state 8, and a full board goes to state
                    // 6. Mode 0 always goes to state 2.
                    if(now - lastMoveTime > 120L)
                    {
                        blinkCount++;
                        lastMoveTime = now;
                        if(blinkCount >= 12)
                        {
                            if(gameMode == 1)
                            {
                                if(lastWinner == playerTurn)
                                {
                                    if(level == 2)
                                    {
                                        state = 7;
                                    } else
                                    {
                                        state = 3;
                                    }
                                } else
                                if(lastWinner == opponentTurn)
                                {
                                    state = 8;
                                } else
                                {
                                    state = 6;
                                }
                            } else
                            {
                                state = 2;
                            }
                        }
                    }
                    repaint();
                    break;

                case 11: // '\013'
                    // slide the picked-up bonus toward the turn indicator
                    int stepsX;
                    int stepsY;
                    // Per-frame steps along each axis, as an integer ratio over the smaller
                    // distance. Example: a bonus at row 9, column 9 starts at 114, 140; the
                    // distances are 85 and 154, giving steps of 1 and 154 / 85 = 1, so it moves 10
                    // pixels along each axis per frame. A zero distance on the chosen axis falls
                    // back to steps of 1, 1.
                    if((stepsX = animX - turnX) > (stepsY = turnY - animY)) {
                        if(stepsY == 0) {
                            stepsX = 1;
                            stepsY = 1;
                        } else {
                            int denom = stepsY;
                            stepsX /= denom;
                            stepsY /= denom;
                        }
                    } else if(stepsX == 0) {
                        stepsX = 1;
                        stepsY = 1;
                    } else {
                        int denom = stepsX;
                        stepsX /= denom;
                        stepsY /= denom;
                    }
                    int newX;
                    // Clamping snaps the position onto turnX and turnY, so the equality test below
                    // is reached even when the last step would overshoot.
                    if((newX = animX - 10 * stepsX) < turnX) {
                        newX = turnX;
                    }
                    animX = newX;
                    int newY;
                    if((newY = animY + 10 * stepsY) > turnY) {
                        newY = turnY;
                    }
                    animY = newY;
                    // On arrival, the slot is consumed with its bonus effect, and the time count
                    // in state 12 begins.
                    if(animX == turnX && animY == turnY) {
                        clearSlotAt(cursorRow, cursorCol, true);
                        state = 12;
                    }
                    repaint();
                    break;

                case 12: // '\f'
                    // Each frame adds effectStep to timeLeft and lifts the icon one pixel. For one
                    // bonus of any kind this takes 25 frames: 50 / 2, 100 / 4 or 150 / 6.
                    if(effectRemaining > 0)
                    {
                        effectY--;
                        effectRemaining -= effectStep;
                        timeLeft += effectStep;
                    } else
                    {
                        // Only after the bonus is paid does the opponent reply run; keyPressed
                        // skipped onCellChosen for bonus cells.
                        state = 1;
                        onCellChosen(Board.toIndex(cursorRow, cursorCol));
                    }
                    repaint();
                    break;

                default:
                    break;
                }
                // Taken after the frame's work, so the 40 ms gap is measured from the end of this
                // frame.
                lastFrameTime = System.currentTimeMillis();
                try
                {
                    Thread.sleep(5L);
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    /**
     * Compares against row * boardSize + col; for example, row 3, column 5 is 65. This is true if
     * any of the three kinds holds that cell.
     */
    private boolean hasSlotAt(int row, int col)
    {
        for(int i = 0; i < 4; i++)
        {
            if(slotsType0[i] == row * boardSize + col)
            {
                return true;
            }
            if(slotsType1[i] == row * boardSize + col)
            {
                return true;
            }
            if(slotsType2[i] == row * boardSize + col)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks every matching entry as -9999. With animate set, each match also queues its kind's
     * time bonus through applyEffect. When the opponent lands on a slot, animate is false and no
     * bonus is given.
     */
    private void clearSlotAt(int row, int col, boolean animate)
    {
        for(int i = 0; i < 4; i++)
        {
            if(slotsType0[i] == row * boardSize + col)
            {
                if(animate)
                {
                    applyEffect(0);
                }
                slotsType0[i] = -9999;
            }
            if(slotsType1[i] == row * boardSize + col)
            {
                if(animate)
                {
                    applyEffect(1);
                }
                slotsType1[i] = -9999;
            }
            if(slotsType2[i] == row * boardSize + col)
            {
                if(animate)
                {
                    applyEffect(2);
                }
                slotsType2[i] = -9999;
            }
        }

    }

    /**
     * Adds to effectRemaining, so bonuses stack, while effectStep and effectFrame take the last
     * kind applied. Kinds 0, 1 and 2 give 50, 100 and 150 time units.
     */
    private void applyEffect(int type)
    {
        effectY = turnY;
        switch(type)
        {
        case 0: // '\0'
            effectFrame = 17;
            effectRemaining += 50;
            effectStep = 2;
            break;

        case 1: // '\001'
            effectFrame = 18;
            effectRemaining += 100;
            effectStep = 4;
            break;

        case 2: // '\002'
            effectFrame = 19;
            effectRemaining += 150;
            effectStep = 6;
            break;
        }
    }

    /**
     * Expects the player's stone to be on cellIndex already. A line for the player ends the game
     * before any reply. Otherwise the opponent moves, and the board is checked for the opponent's
     * line and then for a full board.
     */
    private void onCellChosen(int cellIndex)
    {
        if(board.collectFour(highlightCells, cellIndex, playerTurn))
        {
            GameMain.settings.playWinMusic();
            SoundManager.vibrate(300);
            lastWinner = playerTurn;
            state = 10;
            repaint();
            return;
        }
        Cell moveCell = board.createMove();
        int searchLevel = level;
        // Tries findBestMove at the current level. Each exception lowers the search level by one
        // and retries, and a successful search breaks out. When the level drops below 0, the scan
        // for a cell holding 3 supplies the move and the loop exits.
        while(searchLevel >= 0)
        {
            try
            {
                moveCell = board.findBestMove(opponentTurn, searchLevel);
            }
            catch(Exception e)
            {
                if(--searchLevel < 0)
                {
                    // every search depth failed: take the first empty cell
                    for(int i = 0; i < 484; i++)
                    {
                        if(board.cells[i] == 3)
                        {
                            moveCell.row = i;
                            break;
                        }
                    }
                }
                continue;
            }
            break;
        }
        // moveCell.row holds a board index here; rowOf and colOf convert it so it can be compared
        // with the slot arrays.
        board.placeStone(moveCell.row, opponentTurn);
        GameMain.settings.startPlayThread(0, 0, 0);
        int scanRow = Board.rowOf(moveCell.row);
        int scanCol = Board.colOf(moveCell.row);
        // An opponent stone on a bonus cell removes that bonus without paying it to the player.
        if(hasSlotAt(scanRow, scanCol))
        {
            clearSlotAt(scanRow, scanCol, false);
        }
        if(board.collectFour(highlightCells, moveCell.row, opponentTurn))
        {
            timeLeft = 0;
            GameMain.settings.playLoseMusic();
            SoundManager.vibrate(300);
            lastWinner = opponentTurn;
            state = 10;
            repaint();
            return;
        }
        // Counts the player's stone and the reply together. This keeps placedCount in step with
        // the stones on the board, including the opening stone counted in state 0.
        placedCount += 2;
        if(placedCount >= maxPlacements)
        {
            timeLeft = 0;
            SoundManager.vibrate(300);
            lastWinner = -9999;
            state = 10;
            repaint();
        }
    }

    /**
     * Maps every key to direction, fire and soft-key flags, then acts on the current state. The
     * corner keys count as two directions: 1 is left and up, 3 is right and up, 7 is left and
     * down, and 9 is right and down.
     */
    protected final void keyPressed(int keyCode)
    {

        // Soft key codes are compared by absolute value, so a code matches whether it is reported
        // as positive or negative.
        yesHeld = Math.abs(keyCode) == Math.abs(GameMain.leftSoftKey);
        noHeld = Math.abs(keyCode) == Math.abs(GameMain.rightSoftKey);
        fireHeld = getGameAction(keyCode) == GameCanvas.FIRE || keyCode == KEY_NUM5;
        leftHeld = getGameAction(keyCode) == GameCanvas.LEFT || keyCode == KEY_NUM4 || keyCode == KEY_NUM7 || keyCode == KEY_NUM1;
        rightHeld = getGameAction(keyCode) == GameCanvas.RIGHT || keyCode == KEY_NUM6 || keyCode == KEY_NUM9 || keyCode == KEY_NUM3;
        upHeld = getGameAction(keyCode) == GameCanvas.UP || keyCode == KEY_NUM2 || keyCode == KEY_NUM1 || keyCode == KEY_NUM3;
        downHeld = getGameAction(keyCode) == GameCanvas.DOWN || keyCode == KEY_NUM8 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9;
        // When the same key reads as both a soft key and fire, only the soft-key meaning is kept.
        if((yesHeld || noHeld) && fireHeld)
        {
            fireHeld = false;
        }
        switch(state)
        {
        case 0: // '\0'
            // Fire starts play only once assets are loaded. If the player moves second, the
            // opponent's first stone is placed at row 10, column 10 and counted.
            if(fireHeld && AssetLoader.isGameLoaded())
            {
                state = 1;
                if(playerTurn == 2) {
                    board.placeStone(Board.toIndex(10, 10), opponentTurn);
                    placedCount++;
                }
                repaint();
                return;
            }
            break;

        case 1: // '\001'
            // Each direction moves one cell and is clamped to 0 through boardSize - 1, so diagonal
            // keys can move along both axes in one press.
            if(leftHeld)
            {
                if(--cursorCol < 0)
                {
                    cursorCol = 0;
                }
            }
            if(rightHeld)
            {
                if(++cursorCol >= boardSize)
                {
                    cursorCol = boardSize - 1;
                }
            }
            if(upHeld)
            {
                if(--cursorRow < 0)
                {
                    cursorRow = 0;
                }
            }
            if(downHeld)
            {
                if(++cursorRow >= boardSize)
                {
                    cursorRow = boardSize - 1;
                }
            }
            // Acts only when placeStone accepts the cell. The cursor is hidden, and
            // serviceRepaints draws the new stone before onCellChosen runs its search on this same
            // thread.
            if(fireHeld && board.placeStone(Board.toIndex(cursorRow, cursorCol), playerTurn))
            {
                cursorVisible = false;
                repaint();
                serviceRepaints();
                // A bonus cell starts the slide from the cell's pixel centre (origin 15, 41, pitch
                // 11) and defers the opponent reply until state 12 finishes.
                if(hasSlotAt(cursorRow, cursorCol))
                {
                    GameMain.settings.startPlayThread(0, 1, 0);
                    animX = 15 + cursorCol * 11;
                    animY = 41 + cursorRow * 11;
                    state = 11;
                } else
                {
                    GameMain.settings.startPlayThread(0, 0, 0);
                    onCellChosen(Board.toIndex(cursorRow, cursorCol));
                }
                cursorVisible = true;
            }
            // In mode 1 the right soft key saves and leaves to the menu; in other modes it opens
            // the quit prompt in state 9.
            if(noHeld)
            {
                if(gameMode == 1)
                {
                    GameMain.gameState = 1;
                    GameMain.midlet.saveGame();
                    GameMain.midlet.showMenu(1);
                } else
                {
                    state = 9;
                }
            }
            break;

        // The result screen in mode 0 hands off to a BoardRenderThread and then asks whether to
        // play again.
        case 2: // '\002'
            if(fireHeld)
            {
                new BoardRenderThread(this).start();
                state = 13;
                repaint();
            }
            break;

        case 3: // '\003'
            // Starts the time-to-score tally; keys are ignored while state 4 runs.
            if(noHeld || fireHeld)
                state = 4;
            break;

        case 4: // '\004'
        default:
            break;

        case 5: // '\005'
            // If the player went first, the same level is replayed with the player second.
            // Otherwise the next level starts with the player first, so each level is played once
            // from each side. Score carries over.
            if(noHeld || fireHeld)
            {
                new AnimationThread(this).start();
                if(playerTurn == 1)
                {
                    initGame(gameMode, level, 1);
                } else
                {
                    initGame(gameMode, level + 1, 0);
                }
            }
            break;

        case 6: // '\006'
            // playerTurn - 1 maps 1 to 0 and 2 to 1, so a draw replays the same level with the
            // same sides.
            if(fireHeld)
            {
                initGame(gameMode, level, playerTurn - 1);
            }
            break;

        case 7: // '\007'
        case 8: // '\b'
            // Runs on any key press in these states. Fire deletes the save, then either records a
            // high score and shows the board, or returns to the menu.
            GameMain.gameState = 1;
            if(fireHeld)
            {
                GameMain.deleteSavedGame();
                GameMain.midlet.showBoard(false);
                if(GameMain.boardScreen.isHighScore(score))
                {
                    GameMain.boardScreen.addScore(score);
                    GameMain.midlet.showBoard(true);
                } else
                {
                    GameMain.midlet.showMenu(1);
                }
            }
            break;

        case 9: // '\t'
            if(yesHeld)
            {
                GameMain.midlet.showMenu(1);
            }
            if(noHeld)
            {
                state = 1;
            }
            break;

        case 13: // '\r'
            // Keeps the same sides: playerTurn 1 gives startingPlayer 0, and 2 gives 1. The score
            // is zeroed.
            if(yesHeld)
            {
                restartGame(gameMode, level, playerTurn == 1 ? 0 : 1);
            }
            if(noHeld)
            {
                GameMain.midlet.showMenu(1);
            }
            break;
        }
    }

    /**
     * Nothing to undo on release, because keyPressed rewrites every flag on the next press.
     */
    protected final void keyReleased(int i)
    {
    }

    /**
     * Draws each live slot centred on its cell, using offset plus index times cell size. animFrame
     * picks the kind's first sprite frame. skipMode 1 leaves out the cursor cell, and skipMode 2
     * draws only the cursor cell, at the moving animX and animY.
     */
    private void drawSlots(Graphics g, int slots[], int animFrame, int cellWidth, int cellHeight, int offsetX, int offsetY, byte skipMode)
    {
        for(int i = 0; i < 4; i++)
        {
            if(slots[i] == -9999)
            {
                continue;
            }
            int gx = slots[i] % boardSize;
            int gy = slots[i] / boardSize;
            int sx = offsetX + gx * cellWidth;
            int sy = offsetY + gy * cellHeight;
            if(skipMode == 1)
            {
                if(gx == cursorCol && gy == cursorRow)
                {
                    continue;
                }
            } else
            if(skipMode == 2)
            {
                if(gx != cursorCol || gy != cursorRow)
                {
                    continue;
                }
                sx = animX;
                sy = animY;
            }
            AssetLoader.gameSprites[7].setFrame(animFrame);
            AssetLoader.gameSprites[7].setPosition(sx - (AssetLoader.sprite7Width / 2), sy - (AssetLoader.sprite7Width / 2));
            AssetLoader.gameSprites[7].paint(g);
            // During a blink, frame animFrame + blinkIndex is painted over the base frame. Kind 0
            // uses frames 0 to 3, kind 1 uses 4 to 7, and kind 2 uses 8 to 11.
            if(blinking)
            {
                AssetLoader.gameSprites[7].setFrame(animFrame + blinkIndex);
                AssetLoader.gameSprites[7].setPosition(sx - (AssetLoader.sprite7Width / 2), sy - (AssetLoader.sprite7Width / 2));
                AssetLoader.gameSprites[7].paint(g);
            }
        }

    }

    /**
     * Draws five digit sprites, with negatives shown as 0 and short values left-padded with zeros;
     * 42 becomes 00042. Each digit's frame is its position in "0123456789". Sprite 16 is used when
     * active and sprite 1 otherwise, while spacing always uses sprite 1's width.
     */
    private void drawNumber(Graphics g, int value, int x, int y, boolean active)
    {
        String digits = "0123456789";
        if(value < 0)
        {
            value = 0;
        }
        String txt = String.valueOf(value);
        int len = txt.length();
        for(int i = 0; i < 5 - len; i++)
        {
            txt = new StringBuffer("0").append(txt).toString();
        }

        int spriteIndex = active ? 16 : 1;
        int spriteW = AssetLoader.gameSprites[1].getWidth();
        for(int k = 0; k < 5; k++)
        {
            int frameIndex = digits.indexOf(txt.charAt(k));
            AssetLoader.gameSprites[spriteIndex].setFrame(frameIndex);
            AssetLoader.gameSprites[spriteIndex].setPosition(x + k * (spriteW + digitSpacing), y);
            AssetLoader.gameSprites[spriteIndex].paint(g);
        }
    }

    /**
     * Tiles a two-row strip across the screen, starting half a tile off the left edge. A partial
     * remainder adds one more tile and shifts the start further left. The last column uses end
     * frames 2 and 5.
     */
    private static void drawBanner(Graphics g, String txt, int y)
    {
        int x = -(AssetLoader.sprite14Width / 2);
        int count = GameMain.screenWidth / AssetLoader.sprite14Width;
        int rem = GameMain.screenWidth % AssetLoader.sprite14Width;
        if(rem != 0)
        {
            count++;
            x -= AssetLoader.sprite14Width - rem;
        }
        for(int i = 0; i < count; i++)
        {
            if(i == count - 1)
            {
                AssetLoader.gameSprites[14].setFrame(2);
            } else
            {
                AssetLoader.gameSprites[14].setFrame(1);
            }
            AssetLoader.gameSprites[14].setPosition(x + i * AssetLoader.sprite14Width, y);
            AssetLoader.gameSprites[14].paint(g);
            if(i == count - 1)
            {
                AssetLoader.gameSprites[14].setFrame(5);
            } else
            {
                AssetLoader.gameSprites[14].setFrame(4);
            }
            AssetLoader.gameSprites[14].setPosition(x + i * AssetLoader.sprite14Width, y + AssetLoader.sprite14Height);
            AssetLoader.gameSprites[14].paint(g);
        }

        Drawing.drawShadowedText(g, txt, (GameMain.screenWidth + x) / 2, y + (2 * AssetLoader.sprite14Height - GameMain.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
    }

    /**
     * Like drawBanner, but it starts half a tile in from the left, uses start frames 0 and 3 for
     * the first column, and places image 15 and the score one and two tiles in.
     */
    private void drawScorePanel(Graphics g, int y)
    {
        int x = AssetLoader.sprite14Width / 2;
        int count = GameMain.screenWidth / AssetLoader.sprite14Width;
        int rem = GameMain.screenWidth % AssetLoader.sprite14Width;
        if(rem != 0)
        {
            count++;
        }
        for(int i = 0; i < count; i++)
        {
            if(i == 0)
            {
                AssetLoader.gameSprites[14].setFrame(0);
            } else
            {
                AssetLoader.gameSprites[14].setFrame(1);
            }
            AssetLoader.gameSprites[14].setPosition(x + i * AssetLoader.sprite14Width, y);
            AssetLoader.gameSprites[14].paint(g);
            if(i == 0)
            {
                AssetLoader.gameSprites[14].setFrame(3);
            } else
            {
                AssetLoader.gameSprites[14].setFrame(4);
            }
            AssetLoader.gameSprites[14].setPosition(x + i * AssetLoader.sprite14Width, y + AssetLoader.sprite14Height);
            AssetLoader.gameSprites[14].paint(g);
        }

        g.drawImage(AssetLoader.gameImages[15], x + AssetLoader.sprite14Width, y + AssetLoader.sprite14Height, Graphics.LEFT | Graphics.VCENTER);
        drawNumber(g, score, x + 2 * AssetLoader.sprite14Width, y + (2 * AssetLoader.sprite14Height - AssetLoader.sprite1Height) / 2, false);
    }

    /**
     * The title sits two thirds of cursorHeight below the top, since the division binds before the
     * shift; a cursorHeight of 30 gives 20. Without an icon the body is centred vertically, and
     * with one the body moves near the bottom while the icon takes the centre.
     */
    private static void drawDialog(Graphics g, int y, int h, String title, String body, Image icon, boolean flag)
    {
        int titleY = y + (AssetLoader.cursorHeight / 3 << 1);
        Drawing.drawShadowedText(g, title, GameMain.screenWidth / 2, titleY + (AssetLoader.cursorSelHeight - GameMain.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
        int bodyY = icon == null ? y + h / 2 : y + h - (AssetLoader.cursorHeight / 3 << 1) - AssetLoader.sprite13Height;
        bodyY += (AssetLoader.sprite13Height - GameMain.fontHeight) / 2;
        Drawing.drawShadowedText(g, body, GameMain.screenWidth / 2, bodyY, Graphics.HCENTER | Graphics.TOP, false);
        if(icon != null)
        {
            int iconY = y + h / 2;
            g.drawImage(icon, GameMain.screenWidth / 2, iconY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Paints back to front: background, splash image, slots, stones, cursor, status strip, bonus
     * icon, then the state overlay. Until assets are loaded, only a wait message is shown.
     */
    public final void paint(Graphics g)
    {
        g.setFont(GameMain.font);
        g.setColor(0);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if(!AssetLoader.isGameLoaded())
        {
            g.setColor(0xffffff);
            g.drawString(GameMain.strings.getString("PLEASE_WAIT"), GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        boolean flash = state == 10;
        if(AssetLoader.levelImages[0] != null)
        {
            g.drawImage(AssetLoader.levelImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if(splashImage != null)
        {
            g.drawImage(splashImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // During the slide, the cursor cell is left out here, and the moving copy is drawn by the
        // state 11 overlay instead.
        drawSlots(g, slotsType0, 0, 11, 11, 15, 41, state == 11 ? (byte)1 : (byte)0);
        drawSlots(g, slotsType1, 4, 11, 11, 15, 41, state == 11 ? (byte)1 : (byte)0);
        drawSlots(g, slotsType2, 8, 11, 11, 15, 41, state == 11 ? (byte)1 : (byte)0);
        for(int row = 0; row < boardSize; row++)
        {
            for(int col = 0; col < boardSize; col++)
            {
                int cell;
                // Only values 1 and 2 are drawn as stones, using frames 0 and 1 of sprite 11.
                if((cell = board.cells[Board.toIndex(row, col)]) == 1 || cell == 2)
                {
                    // winning stones blink while the result is shown
                    if(!flash || !highlightCells.contains(new Integer(Board.toIndex(row, col))) || blinkCount % 3 != 0)
                    {
                        AssetLoader.gameSprites[11].setFrame(cell == 1 ? 0 : 1);
                        AssetLoader.gameSprites[11].setPosition(15 + col * 11 - AssetLoader.sprite11Width / 2, 41 + row * 11 - AssetLoader.sprite11Width / 2);
                        AssetLoader.gameSprites[11].paint(g);
                    }
                }
            }

        }

        if(cursorVisible)
        {
            AssetLoader.gameSprites[0].setFrame(Math.abs(cursorPulse));
            AssetLoader.gameSprites[0].setPosition(15 + cursorCol * 11 - AssetLoader.sprite0Width / 2, 41 + cursorRow * 11 - AssetLoader.sprite0Width / 2);
            AssetLoader.gameSprites[0].paint(g);
        }
        if(gameMode == 1)
        {
            boolean inputPhase = state == 1;
            g.drawImage(AssetLoader.gameImages[10], 0, GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            // Maps time to one of ten timer frames. Values of 900 or more show frame 0, 450 shows
            // 9 - (4 + 1) = 4, 50 shows 8, and 0 shows 9.
            int timerFrame = timeLeft <= 0 || timeLeft >= 900 ? 0 : 9 - (timeLeft / 100 + 1);
            if(timeLeft == 0)
            {
                timerFrame = 9;
            }
            AssetLoader.gameSprites[8].setFrame(timerFrame);
            AssetLoader.gameSprites[8].setPosition(timerX, timerY);
            AssetLoader.gameSprites[8].paint(g);
            // The turn arrow shows only during player input while time remains.
            if(inputPhase && timerFrame != 9)
            {
                AssetLoader.gameSprites[9].setFrame(arrowFrame);
                AssetLoader.gameSprites[9].setPosition(turnX, turnY);
                AssetLoader.gameSprites[9].paint(g);
            }
            g.drawImage(AssetLoader.gameImages[4], scoreX, scoreY, Graphics.LEFT | Graphics.TOP);
            // Digits switch to the active sprite while bonus time is being added.
            drawNumber(g, timeLeft, timerNumberX, timerNumberY, state == 12);
        } else
        {
            g.drawImage(AssetLoader.gameImages[2], 0, GameMain.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(AssetLoader.gameImages[6], GameMain.screenWidth, GameMain.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
        g.drawImage(AssetLoader.gameImages[5], logoX, logoY, Graphics.LEFT | Graphics.TOP);
        // In mode 0 the pair of images drawn depends on which side the player holds.
        if(gameMode == 0)
        {
            if(playerTurn == 1)
            {
                g.drawImage(AssetLoader.gameImages[12], secondIconX, secondIconY, Graphics.LEFT | Graphics.TOP);
                g.drawImage(AssetLoader.gameImages[4], firstIconX, firstIconY, Graphics.LEFT | Graphics.TOP);
            } else
            {
                g.drawImage(AssetLoader.gameImages[3], altIconX, altIconY, Graphics.LEFT | Graphics.TOP);
                g.drawImage(AssetLoader.gameImages[13], altSecondX, altSecondY, Graphics.LEFT | Graphics.TOP);
            }
        }
        if(effectRemaining > 0)
        {
            g.drawImage(AssetLoader.gameImages[effectFrame], turnX, effectY, Graphics.LEFT | Graphics.TOP);
        }
        switch(state)
        {
        case 6: // '\006'
            Drawing.paintCenteredBanner(g, GameMain.strings.getString("DRAW"));
            break;

        case 7: // '\007'
            Drawing.paintCenteredBanner(g, GameMain.strings.getString("GAME_END"));
            break;

        case 8: // '\b'
            Drawing.paintCenteredBanner(g, GameMain.strings.getString("GAME_OVER"));
            break;

        case 0: // '\0'
            if(gameMode == 0)
            {
                Drawing.paintCenteredBanner(g, GameMain.strings.getString("PRESS_5"));
                break;
            }
            int panelHeight = Drawing.computeRowPosition(6);
            Drawing.paintBorderFrame(g, (GameMain.screenHeight - panelHeight) / 2, panelHeight);
            // Picks the intro by level and side. Level times 2, plus 1 when the player moves
            // second, selects LEVEL 1 to LEVEL 6; level 1 with the player second gives 3, LEVEL 4.
            switch((level << 1) + (playerTurn == 1 ? 0 : 1))
            {
            case 0: // '\0'
                drawDialog(g, (GameMain.screenHeight - panelHeight) / 2, panelHeight, new StringBuffer().append(GameMain.strings.getString("LEVEL")).append(" 1").toString(), GameMain.strings.getString("PRESS_5"), AssetLoader.mapImages[7], false);
                break;

            case 1: // '\001'
                drawDialog(g, (GameMain.screenHeight - panelHeight) / 2, panelHeight, new StringBuffer().append(GameMain.strings.getString("LEVEL")).append(" 2").toString(), GameMain.strings.getString("PRESS_5"), AssetLoader.mapImages[8], false);
                break;

            case 2: // '\002'
                drawDialog(g, (GameMain.screenHeight - panelHeight) / 2, panelHeight, new StringBuffer().append(GameMain.strings.getString("LEVEL")).append(" 3").toString(), GameMain.strings.getString("PRESS_5"), AssetLoader.mapImages[9], false);
                break;

            case 3: // '\003'
                drawDialog(g, (GameMain.screenHeight - panelHeight) / 2, panelHeight, new StringBuffer().append(GameMain.strings.getString("LEVEL")).append(" 4").toString(), GameMain.strings.getString("PRESS_5"), AssetLoader.mapImages[10], false);
                break;

            case 4: // '\004'
                drawDialog(g, (GameMain.screenHeight - panelHeight) / 2, panelHeight, new StringBuffer().append(GameMain.strings.getString("LEVEL")).append(" 5").toString(), GameMain.strings.getString("PRESS_5"), AssetLoader.mapImages[11], false);
                break;

            case 5: // '\005'
                drawDialog(g, (GameMain.screenHeight - panelHeight) / 2, panelHeight, new StringBuffer().append(GameMain.strings.getString("LEVEL")).append(" 6").toString(), GameMain.strings.getString("PRESS_5"), AssetLoader.mapImages[12], false);
                break;
            }
            break;

        case 9: // '\t'
            Drawing.paintCenteredBanner(g, GameMain.strings.getString("QUIT_TRAINING"));
            Drawing.paintSidePanel(g, GameMain.strings.getString("YES"), true);
            Drawing.paintSidePanel(g, GameMain.strings.getString("NO"), false);
            break;

        case 2: // '\002'
            // In mode 0 the result text comes from lastWinner, where -9999 means a full board.
            if(lastWinner == -9999)
            {
                Drawing.paintCenteredBanner(g, GameMain.strings.getString("DRAW"));
            } else
            if(lastWinner == playerTurn)
            {
                Drawing.paintCenteredBanner(g, GameMain.strings.getString("WIN"));
            } else
            {
                Drawing.paintCenteredBanner(g, GameMain.strings.getString("LOSE"));
            }
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            // Centres a five-tile-high block: the WIN banner fills the first two rows and the
            // score panel starts three rows down.
            drawBanner(g, GameMain.strings.getString("WIN"), (GameMain.screenHeight - 5 * AssetLoader.sprite14Height) / 2);
            drawScorePanel(g, (GameMain.screenHeight - 5 * AssetLoader.sprite14Height) / 2 + 3 * AssetLoader.sprite14Height);
            // OK is offered only when keys are read; state 4 is still tallying.
            if(state == 3 || state == 5)
            {
                Drawing.paintSidePanel(g, GameMain.strings.getString("OK"), false);
            }
            break;

        case 13: // '\r'
            Drawing.paintCenteredBanner(g, GameMain.strings.getString("PLAY_AGAIN"));
            Drawing.paintSidePanel(g, GameMain.strings.getString("YES"), true);
            Drawing.paintSidePanel(g, GameMain.strings.getString("NO"), false);
            break;

        // Draws the bonus that is sliding toward the timer, on top of everything else.
        case 11: // '\013'
            drawSlots(g, slotsType0, 0, 11, 11, 15, 41, (byte)2);
            drawSlots(g, slotsType1, 4, 11, 11, 15, 41, (byte)2);
            drawSlots(g, slotsType2, 8, 11, 11, 15, 41, (byte)2);
            break;

        default:
            break;
        }
    }

    /**
     * Gives code in the same package the last result: a stone value, or -9999 for a draw.
     */
    static int getLastWinner()
    {
        return lastWinner;
    }

}
