/*
 * Plays training mode end to end through simulated key presses. Each test goes from the main menu
 * into a game with startTraining, plays moves on the BoardCanvas, and checks its static fields and
 * the private state read through Phone.get. The menu is created once and shared by both tests.
 * Each test ends by returning to that same menu, so the next test can start from it.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TrainingTest {
    private static MainMenuCanvas menu;

    @BeforeClass
    public static void boot() throws Exception {
        menu = Phone.toMenu();
    }

    static int state() throws Exception {
        return (Integer) Phone.get(BoardCanvas.class, "state");
    }

    /**
     * Counts the cells holding the given player value across all 484 board cells. Value 1 marks
     * the side that moved first, so when the player takes black, the phone's opening stone counts
     * as 1.
     */
    static int stones(int player) {
        int count = 0;
        for (int i = 0; i < 484; i++) {
            if (BoardCanvas.board.cells[i] == player) {
                count++;
            }
        }
        return count;
    }

    // New game -> Training -> difficulty -> colour, then 5 to begin
    private static BoardCanvas startTraining(int difficultyPresses, boolean black) throws Exception {
        Phone.select(menu, 1);
        menu.keyPressed(Phone.FIRE);
        menu.keyPressed(Phone.FIRE);
        // Each press of key code 54 (the 6 key in MIDP) raises the difficulty by one from 0, which
        // the level assertion below checks.
        for (int i = 0; i < difficultyPresses; i++) {
            menu.keyPressed(54);
        }
        menu.keyPressed(Phone.FIRE);
        // One more press of 54 at the colour step picks black; without it the player gets the
        // default.
        if (black) {
            menu.keyPressed(54);
        }
        menu.keyPressed(Phone.FIRE);
        BoardCanvas game = Phone.await(BoardCanvas.class);
        assertTrue("the game's pictures are loaded", Phone.waitFor(AssetLoader::isGameLoaded));
        assertEquals(0, BoardCanvas.gameMode);
        assertEquals(difficultyPresses, BoardCanvas.level);
        assertEquals(0, state());
        game.keyPressed(Phone.FIRE);
        assertEquals(1, state());
        return game;
    }

    // stones placed, the phone answers, an occupied point is refused, five in a row wins
    @Test
    public void trainingGameIsPlayedToAWin() throws Exception {
        BoardCanvas game = startTraining(1, false);
        assertEquals(1, BoardCanvas.playerTurn);
        game.keyPressed(54);
        game.keyPressed(56);
        assertEquals(10, BoardCanvas.cursorCol);
        assertEquals(10, BoardCanvas.cursorRow);
        game.keyPressed(Phone.FIRE);
        assertEquals(1, BoardCanvas.board.cells[Board.toIndex(10, 10)]);
        assertEquals("the phone answered", 1, stones(2));
        // Firing again on the same point leaves both counts unchanged: the stone is refused and
        // the phone makes no reply.
        game.keyPressed(Phone.FIRE);
        assertEquals("an occupied point is refused", 1, stones(1));
        assertEquals(1, stones(2));

        // placeStone writes to the board directly, without turn handling or a reply. Row 0 gets
        // four stones, and firing at column 4 completes the line of five.
        for (int col = 0; col < 4; col++) {
            BoardCanvas.board.placeStone(Board.toIndex(0, col), 1);
        }
        BoardCanvas.cursorRow = 0;
        BoardCanvas.cursorCol = 4;
        game.keyPressed(Phone.FIRE);
        assertEquals(10, state());
        assertEquals(1, BoardCanvas.getLastWinner());
        assertTrue("the winning stones blink, then the result", Phone.waitFor(() -> state() == 2));
        game.keyPressed(Phone.FIRE);
        assertEquals(13, state());
        game.keyPressed(Phone.LEFT_SOFT);
        assertEquals("play again starts a new game", 0, state());
        assertEquals(0, stones(1) + stones(2));

        game.keyPressed(Phone.FIRE);
        game.keyPressed(Phone.RIGHT_SOFT);
        // The right soft key during play moves to state 9, and pressing it again returns to 1. A
        // third press followed by the left soft key leaves for the menu.
        assertEquals(9, state());
        game.keyPressed(Phone.RIGHT_SOFT);
        assertEquals(1, state());
        game.keyPressed(Phone.RIGHT_SOFT);
        game.keyPressed(Phone.LEFT_SOFT);
        assertSame(menu, Phone.await(MainMenuCanvas.class));
    }

    // with black the phone opens in the middle; a full board ends in a draw
    @Test
    public void fullBoardIsADraw() throws Exception {
        BoardCanvas game = startTraining(0, true);
        assertEquals(2, BoardCanvas.playerTurn);
        assertEquals(1, BoardCanvas.board.cells[Board.toIndex(10, 10)]);
        // Sets the private count so that the next stone is taken as filling the board, which gives
        // a draw reported as winner -9999.
        Phone.set(game, "placedCount", 398);
        game.keyPressed(Phone.FIRE);
        assertEquals(10, state());
        assertEquals(-9999, BoardCanvas.getLastWinner());
        assertTrue(Phone.waitFor(() -> state() == 2));
        game.keyPressed(Phone.FIRE);
        game.keyPressed(Phone.RIGHT_SOFT);
        assertSame(menu, Phone.await(MainMenuCanvas.class));
    }
}
