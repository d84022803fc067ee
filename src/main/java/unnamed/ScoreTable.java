/*
 * Holds ten cells ordered by descending score. clearEntries must run before insert, because it
 * fills every slot with a -2000000 score floor.
 */
package unnamed;

final class ScoreTable
{
	Cell[] entries;
  private final Board host;
        
  public ScoreTable(Board host)
  {
      this.host = host;
    entries = new Cell[10];
  }

	final void clearEntries()
	{
		for (int i = 0; i < 10; i++)
                {
			entries[i] = new Cell(host);
                        entries[i].score = -2000000;
                }
	}

  // replaces the lowest entry and bubbles it up to keep the table sorted descending
  final void insert(Cell cell)
  {
    // A score not above the tenth entry's is dropped, so on a tie the older entry stays.
    if (cell.score <= (entries[9]).score) return;
    Cell temp = new Cell(host);
    entries[9].copyFrom(cell);

    for (int i = 8; i >= 0; i--)
        if (entries[i].score < entries[i + 1].score)
        {
            temp.copyFrom(entries[i]);
            entries[i].copyFrom(entries[i + 1]);
            entries[i + 1].copyFrom(temp);
        }
  }
}
