package unnamed;

public final class Cell {
   int row;
   int column;

   public Cell(Board board) {
   }

   final void copyFrom(Cell other) {
      this.row = other.row;
      this.column = other.column;
   }
}
