/*
 * Background thread that sets state 3, then validates the name and score fields through checkName.
 * On a zero result it sets state 5, writes both values into the selected row and column, and saves
 * that column, marking the entry done if saving succeeded. It then refreshes and sets state 2 when
 * saving succeeded. A positive result ends in state 7, a negative one in state 6, and finishTask
 * always runs last.
 */
package unnamed;

final class MoveThread extends Thread
{
    private final TopScoreBoard game;

    MoveThread(TopScoreBoard gameRef)
    {
        super();
        this.game = gameRef;
    }

    public final void run()
    {
        TopScoreBoard.setState(game, 3);

        int result = TopScoreBoard.checkName(game, TopScoreBoard.nameField(game).toString(), TopScoreBoard.scoreField(game).toString());

        if(result == 0)
        {
            TopScoreBoard.setState(game, 5);
            TopScoreBoard.names(game)[TopScoreBoard.selectedRow(game)][TopScoreBoard.selectedColumn(game)] = TopScoreBoard.nameField(game).toString();
            TopScoreBoard.scores(game)[TopScoreBoard.selectedRow(game)][TopScoreBoard.selectedColumn(game)] = TopScoreBoard.scoreField(game).toString();

            // result now holds the save outcome, so a failed save falls through to the failure
            // states below.
            if((result = TopScoreBoard.saveColumn(game, TopScoreBoard.selectedColumn(game))) == 0)
                TopScoreBoard.doneFlags(game)[TopScoreBoard.selectedRow(game)][TopScoreBoard.selectedColumn(game)] = true;

            game.refreshState();

            if(result == 0)
                TopScoreBoard.setState(game, 2);
        }

        // a non-zero result selects one of two failure states
        if(result > 0)
            TopScoreBoard.setState(game, 7);
        else if(result < 0)
            TopScoreBoard.setState(game, 6);

        game.finishTask();
    }
}
