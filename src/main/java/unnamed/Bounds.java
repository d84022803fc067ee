/*
 * Plain holder of four public int counters, each starting at zero.
 */
package unnamed;

final class Bounds {
	public int gapped = 0;
	public int blocked = 0;
	public int solidLength = 0;
	public int runLength = 0;

	public Bounds(Board board) {
	}
}
