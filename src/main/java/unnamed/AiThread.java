package unnamed;

final class AiThread extends Thread
{
    private final Game2 game;

    AiThread(Game2 gameRef)
    {
        super();
        this.game = gameRef;
    }

    public final void run()
    {
        Game2.runAiTurn(game);
        game.refreshState();
        Game2.setState(game, 2);
        game.finishTask();
    }
}
