/*
 * Checks the top score board through the game. A lost challenge with a record opens the name
 * entry, the name is typed by multi-tap and saved, and a newly built board reads it back from RMS.
 * A full table ranks scores, refuses a score not above its last rank, and shifts ranks down when a
 * score is added. Both tests share one booted menu.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TopScoreTest {
    private static MainMenuCanvas menu;

    @BeforeClass
    public static void boot() throws Exception {
        menu = Phone.toMenu();
    }

    private static int state(TopScoreBoard board) throws Exception {
        return (Integer) Phone.get(board, "state");
    }

    // a challenge that runs out of time with this score; fire on GAME_OVER
    private static void loseChallengeWith(int score) throws Exception {
        Phone.select(menu, 1);
        menu.keyPressed(Phone.FIRE);
        menu.keyPressed(54);
        menu.keyPressed(Phone.FIRE);
        BoardCanvas game = Phone.await(BoardCanvas.class);
        assertTrue("the game's pictures are loaded", Phone.waitFor(AssetLoader::isGameLoaded));
        game.keyPressed(Phone.FIRE);
        // The score is set before the clock is forced to 0, so the game ends with that score.
        BoardCanvas.score = score;
        BoardCanvas.timeLeft = 0;
        assertTrue(Phone.waitFor(() -> TrainingTest.state() == 8));
        game.keyPressed(Phone.FIRE);
    }

    // a record is entered, stored, shown in its rank and read back by a new board
    @Test
    public void challengeRecordIsEnteredAndKept() throws Exception {
        loseChallengeWith(5000);
        TopScoreBoard board = Phone.await(TopScoreBoard.class);
        // 5000 ranks first here, so row 0 is reserved.
        assertEquals("the name entry is open", 4, state(board));
        assertEquals(0, TopScoreBoard.selectedRow(board));

        // OK with an empty name leads to state 7, and any key then returns to the entry.
        board.keyPressed(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> state(board) == 7));
        board.keyPressed(Phone.FIRE);
        assertEquals("an empty name is refused, the entry stays open", 4, state(board));
        assertEquals(0, TopScoreBoard.selectedRow(board));

        // Multi-tap: 4, 4 gives H, 5 adds J, the right soft key deletes it, and 2 adds A, giving
        // HA.
        board.keyPressed(52);
        board.keyPressed(52);
        board.keyPressed(53);
        board.keyPressed(Phone.RIGHT_SOFT);
        board.keyPressed(50);
        assertEquals("HA", TopScoreBoard.nameField(board).toString());
        board.keyPressed(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> state(board) == 2));
        assertEquals("HA", TopScoreBoard.names(board)[0][0]);
        assertEquals("5000", TopScoreBoard.scores(board)[0][0]);
        board.keyPressed(Phone.RIGHT_SOFT);
        assertSame(menu, Phone.await(MainMenuCanvas.class));

        // Dropping the cached board makes the menu build a new one, which can only know HA from
        // the record store.
        GameMain.boardScreen = null;
        Phone.select(menu, 4);
        menu.keyPressed(Phone.FIRE);
        TopScoreBoard reloaded = Phone.await(TopScoreBoard.class);
        assertNotSame(board, reloaded);
        assertTrue(Phone.waitFor(() -> state(reloaded) == 2));
        assertEquals("HA", TopScoreBoard.names(reloaded)[0][0]);
        reloaded.keyPressed(Phone.LEFT_SOFT);
        assertSame(menu, Phone.await(MainMenuCanvas.class));
    }

    // scores rank best first; a full table drops its last one and refuses a score no better than it
    @Test
    public void fullTableRanksScoresAndRefusesLowOnes() throws Exception {
        // showBoard(false) leaves the board in GameMain.boardScreen; its arrays are then filled
        // directly with 100 * (ranks - r), from 1000 down to 100 for ten ranks.
        GameMain.midlet.showBoard(false);
        TopScoreBoard board = GameMain.boardScreen;
        String[][] names = TopScoreBoard.names(board);
        String[][] scores = TopScoreBoard.scores(board);
        int ranks = scores.length;
        for (int r = 0; r < ranks; r++) {
            names[r][0] = "P" + r;
            scores[r][0] = String.valueOf(100 * (ranks - r));
        }
        // Saved, so a reload keeps the full table.
        assertEquals(0, TopScoreBoard.saveColumn(board, 0));
        // A score equal to the last rank is not enough.
        assertFalse(board.isHighScore(100));
        assertTrue(board.isHighScore(101));

        loseChallengeWith(100);
        assertSame("too low: straight back to the menu", menu, Phone.await(MainMenuCanvas.class));
        assertEquals("100", scores[ranks - 1][0]);

        // 250 goes below 300 and above 200, at index ranks - 2; 200 moves to the last rank and 100
        // drops out.
        board.addScore(250);
        assertEquals(ranks - 2, TopScoreBoard.selectedRow(board));
        assertEquals("200", scores[ranks - 1][0]);
        assertEquals("300", scores[ranks - 3][0]);
    }
}
