/*
 * Checks Board on its own, with no phone: placing stones, the index helpers, finding five in a
 * line in each of the four directions, and findBestMove winning or blocking a four. The board is
 * cleared before each test, and row() lays runs of stones through placeStone, asserting that each
 * one is accepted.
 */
package unnamed;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BoardTest {
    private final Board board = new Board();
    private final Vector line = new Vector();

    @Before
    public void clear() {
        board.clear();
    }

    /**
     * Places count stones from (row, col), stepping by (dRow, dCol); with (1, -1) the run goes
     * down and to the left.
     */
    private void row(int player, int row, int col, int dRow, int dCol, int count) {
        for (int i = 0; i < count; i++) {
            assertTrue(board.placeStone(Board.toIndex(row + i * dRow, col + i * dCol), player));
        }
    }

    // five in a row wins in each of the four directions; four do not
    @Test
    public void fiveInARowWinsAcrossDownAndDiagonally() {
        int[][] directions = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
        for (int[] d : directions) {
            board.clear();
            row(1, 5, 5, d[0], d[1], 4);
            int last = Board.toIndex(5 + 4 * d[0], 5 + 4 * d[1]);
            // The fourth stone alone forms no line.
            assertFalse(board.collectFour(line, Board.toIndex(5 + 3 * d[0], 5 + 3 * d[1]), 1));
            assertTrue(board.placeStone(last, 1));
            assertTrue(board.collectFour(line, last, 1));
            assertEquals(5, line.size());
            // collectFour is checked per player, so the same point yields nothing for player 2.
            assertFalse("the other player has no line", board.collectFour(line, last, 2));
        }
    }

    @Test
    public void takenBorderAndOutsidePointsAreRefused() {
        int point = Board.toIndex(3, 3);
        assertTrue(board.placeStone(point, 2));
        assertFalse(board.placeStone(point, 1));
        assertEquals(2, board.cells[point]);
        assertFalse("the border around the 20x20 points", board.placeStone(Board.toIndex(-1, 3), 1));
        // The raw index 484 is refused too.
        assertFalse(board.placeStone(484, 1));
        assertEquals(3, Board.rowOf(point));
        assertEquals(3, Board.colOf(point));
    }

    // the phone completes its own four first, else it blocks the player's four
    @Test
    public void phoneWinsOrBlocksAFour() {
        row(1, 10, 4, 0, 1, 4);
        Cell move = board.findBestMove(2, 0);
        // Player 1 holds row 10 from column 4 to 7, so the phone's move must take column 3 or
        // column 8.
        assertTrue(move.row == Board.toIndex(10, 3) || move.row == Board.toIndex(10, 8));

        // Player 2 now has column 2 from row 2 to 5 and, moving as player 2, completes it at row 1
        // or 6 rather than blocking player 1's row.
        row(2, 2, 2, 1, 0, 4);
        move = board.findBestMove(2, 1);
        assertTrue(move.row == Board.toIndex(1, 2) || move.row == Board.toIndex(6, 2));
    }
}
