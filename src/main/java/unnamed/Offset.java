/*
 * Plain holder of two public int values, side and forcedMoves, both starting at zero.
 */
package unnamed;

final class Offset {
	public int side = 0;
	public int forcedMoves = 0;

	public Offset(Board board) {
	}
}
