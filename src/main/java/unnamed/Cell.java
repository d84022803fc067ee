/*
 * Mutable row and score pair; copyFrom overwrites both fields from another cell.
 */
package unnamed;

public final class Cell {
   int row;
   int score;

   public Cell(Board board) {
   }

   final void copyFrom(Cell other) {
      this.row = other.row;
      this.score = other.score;
   }
}
