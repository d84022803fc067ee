package unnamed;

import iasdk.Iasdk;

final class GameOverThread extends Thread
{
	GameOverThread(GameMain game)
	{
	}
	
	public final void run()
	{
            try{
            int code = 2 * BoardCanvas.level;
                if (BoardCanvas.playerTurn == 1) code += 0;
                else code += 1;
                System.out.println("call game over");
                Iasdk.gameOver(code + 1, BoardCanvas.score, code + 1);
            }
            catch( Throwable  e){System.out.println("ERROR");}
            GameMain.gameState = 0;
	}
}
