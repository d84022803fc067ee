/*
 * Background thread that runs the game's table load, a state refresh, state 2 and then task
 * completion, in that order.
 */
package unnamed;

final class AiThread extends Thread
{
    private final TopScoreBoard game;

    AiThread(TopScoreBoard gameRef)
    {
        super();
        this.game = gameRef;
    }

    public final void run()
    {
        TopScoreBoard.loadTable(game);
        game.refreshState();
        TopScoreBoard.setState(game, 2);
        game.finishTask();
    }
}
