/*
 * Reports game over to the SDK on a background thread, with stage 2*level+1 when playerTurn is 1
 * and 2*level+2 otherwise, then resets gameState.
 */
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
            int stage = 2 * BoardCanvas.level;
                if (BoardCanvas.playerTurn == 1) stage += 0;
                else stage += 1;
                System.out.println("call game over");
                Iasdk.gameOver(stage + 1, BoardCanvas.score, stage + 1);
            }
            catch( Throwable  e){System.out.println("ERROR");}
            GameMain.gameState = 0;
	}
}
