package unnamed;

final class MoveThread extends Thread
{
    private final Game2 game;

    MoveThread(Game2 gameRef)
    {
        super();
        this.game = gameRef;
    }

    public final void run()
    {
        Game2.setState(game, 3);

        int result = Game2.processInput(game, Game2.firstField(game).toString(), Game2.secondField(game).toString());

        if(result == 0)
        {
            Game2.setState(game, 5);
            Game2.firstEntries(game)[Game2.selectedRow(game)][Game2.selectedColumn(game)] = Game2.firstField(game).toString();
            Game2.secondEntries(game)[Game2.selectedRow(game)][Game2.selectedColumn(game)] = Game2.secondField(game).toString();

            if((result = Game2.processEntry(game, Game2.selectedColumn(game))) == 0)
                Game2.doneFlags(game)[Game2.selectedRow(game)][Game2.selectedColumn(game)] = true;

            game.refreshState();

            if(result == 0)
                Game2.setState(game, 2);
        }

        // a non-zero result selects one of two failure states
        if(result > 0)
            Game2.setState(game, 7);
        else if(result < 0)
            Game2.setState(game, 6);

        game.finishTask();
    }
}
