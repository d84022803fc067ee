/*
 * Reports a training end on its own thread: both value arguments are 100 when the last winner
 * equals playerTurn, otherwise 20, followed by stage + 1.
 */
package unnamed;

import ads.AdManager;

final class BoardRenderThread extends Thread {
   BoardRenderThread(BoardCanvas canvas) {
   }

   public final void run() {
      try {
         int stage = 2 * BoardCanvas.level + (BoardCanvas.playerTurn == 1?0:1);
         AdManager.reportTrainingEnd(BoardCanvas.getLastWinner() == BoardCanvas.playerTurn?100:20, BoardCanvas.getLastWinner() == BoardCanvas.playerTurn?100:20, stage + 1);
      } catch (Throwable e) {
         System.out.println("ERROR");
      }
   }
}
