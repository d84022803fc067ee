/*
 * Plays challenge mode in the headless phone, starting from the main menu. startChallenge opens a
 * game and waits for its images, and winRow forces a win. The tests check the clock, bonuses,
 * stage progress and scoring, and that the game is saved when it is left or hidden. All three
 * tests share one booted menu, so each one ends back on it.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ChallengeTest {
    private static MainMenuCanvas menu;

    @BeforeClass
    public static void boot() throws Exception {
        menu = Phone.toMenu();
    }

    private static int state() throws Exception {
        return TrainingTest.state();
    }

    private static BoardCanvas startChallenge() throws Exception {
        // Menu item 1, fire, key 6 (code 54) and fire again open a game in mode 1; fire on that
        // game moves it to state 1.
        Phone.select(menu, 1);
        menu.keyPressed(Phone.FIRE);
        menu.keyPressed(54);
        menu.keyPressed(Phone.FIRE);
        BoardCanvas game = Phone.await(BoardCanvas.class);
        assertTrue("the game's pictures are loaded", Phone.waitFor(AssetLoader::isGameLoaded));
        assertEquals(1, BoardCanvas.gameMode);
        game.keyPressed(Phone.FIRE);
        assertEquals(1, state());
        return game;
    }

    // places the player's fifth stone in row 0 and waits for the result
    private static void winRow(BoardCanvas game, int expectedState) throws Exception {
        // The first four stones go straight onto the board for the current player; only the fifth
        // goes through the cursor and the fire key, as a player's move would.
        for (int col = 0; col < 4; col++) {
            BoardCanvas.board.placeStone(Board.toIndex(0, col), BoardCanvas.playerTurn);
        }
        BoardCanvas.cursorRow = 0;
        BoardCanvas.cursorCol = 4;
        game.keyPressed(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == expectedState));
    }

    // the timer runs, a bonus adds time, a win tallies the time into the score and moves up a stage
    @Test
    public void challengeCountsTimeAndBonusesAndMovesUp() throws Exception {
        BoardCanvas game = startChallenge();
        // Waits until timeLeft drops below 895, showing that the clock runs.
        assertTrue(Phone.waitFor(() -> BoardCanvas.timeLeft < 895));

        // -9999 marks an empty bonus slot; the first filled one among the four is taken, checking
        // type 0 before type 1.
        int bonus = -9999;
        for (int i = 0; i < 4 && bonus == -9999; i++) {
            bonus = game.slotsType0[i] != -9999 ? game.slotsType0[i] : game.slotsType1[i];
        }
        // Points are indexed as row * 20 + col, so 47, for example, gives row 2, column 7.
        BoardCanvas.cursorRow = bonus / 20;
        BoardCanvas.cursorCol = bonus % 20;
        int before = BoardCanvas.timeLeft;
        game.keyPressed(Phone.FIRE);
        assertEquals("the bonus flies to the clock", 11, state());
        assertTrue(Phone.waitFor(() -> state() == 1));
        assertTrue("the bonus added time", BoardCanvas.timeLeft >= before + 40);
        assertEquals("the phone answered", 1, TrainingTest.stones(2));

        winRow(game, 3);
        int time = BoardCanvas.timeLeft;
        // Fire on the win (state 3) leads to state 5, where the time left becomes the score.
        game.keyPressed(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == 5));
        int score = BoardCanvas.score;
        assertEquals("the time left is the score", time, score);
        game.keyPressed(Phone.FIRE);
        assertEquals("the same level again, now with black", 0, BoardCanvas.level);
        assertEquals(2, BoardCanvas.playerTurn);
        assertEquals(score, BoardCanvas.score);

        // Fire, then a second win at level 0; this one raises the level to 1 and gives the turn
        // back to player 1.
        game.keyPressed(Phone.FIRE);
        winRow(game, 3);
        game.keyPressed(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == 5));
        game.keyPressed(Phone.FIRE);
        assertEquals(1, BoardCanvas.level);
        assertEquals(1, BoardCanvas.playerTurn);
        assertTrue(BoardCanvas.score > score);
        game.keyPressed(Phone.FIRE);
        // The right soft key leaves the game for the menu.
        game.keyPressed(Phone.RIGHT_SOFT);
        Phone.await(MainMenuCanvas.class);
    }

    /**
     * Counts the ad SDK's offline report records; a store not yet created counts as 0.
     */
    private static int reports() throws Exception {
        try {
            RecordStore report = RecordStore.openRecordStore("IAOfflineReport", false);
            int count = report.getNumRecords();
            report.closeRecordStore();
            return count;
        } catch (RecordStoreNotFoundException e) {
            return 0;
        }
    }

    // the right soft key saves the challenge and reports the game to the ad SDK; Continue restores it
    @Test
    public void leftChallengeIsSavedAndContinued() throws Exception {
        BoardCanvas game = startChallenge();
        game.keyPressed(Phone.FIRE);
        assertTrue("a bonus under the cursor flies to the clock first", Phone.waitFor(() -> state() == 1));
        // Snapshot taken before leaving, to compare with what Continue restores.
        int[] cells = BoardCanvas.board.cells.clone();
        int score = BoardCanvas.score;
        int reports = reports();
        game.keyPressed(Phone.RIGHT_SOFT);
        assertSame(menu, Phone.await(MainMenuCanvas.class));
        assertTrue(GameMain.canLoadGame());
        assertTrue(Phone.waitFor(() -> GameMain.gameState == 0));
        assertEquals("the game over reached the ad SDK's offline report", reports + 1, reports());

        // The live board and mode are wiped, so the checks below can only pass through a reload of
        // the saved game.
        BoardCanvas.board.clear();
        BoardCanvas.gameMode = 0;
        assertEquals("Continue is shown and selected", 0, Phone.get(MainMenuCanvas.class, "selectedIndex"));
        menu.keyPressed(Phone.FIRE);
        assertSame(game, Phone.await(BoardCanvas.class));
        assertEquals(1, BoardCanvas.gameMode);
        assertEquals(score, BoardCanvas.score);
        assertArrayEquals(cells, BoardCanvas.board.cells);
        // Fire and the right soft key leave again, so the next test starts from the menu.
        game.keyPressed(Phone.FIRE);
        game.keyPressed(Phone.RIGHT_SOFT);
        assertSame(menu, Phone.await(MainMenuCanvas.class));
    }

    // a call hides the game on the phone's own thread: the challenge is saved and the menu shown
    @Test
    public void hiddenChallengeIsSaved() throws Exception {
        BoardCanvas game = startChallenge();
        // The saved game is deleted first, so canLoadGame can only be true through the save made
        // by hideNotify.
        GameMain.deleteSavedGame();
        game.hideNotify();
        assertTrue(GameMain.canLoadGame());
        assertSame(menu, Phone.await(MainMenuCanvas.class));
    }
}
