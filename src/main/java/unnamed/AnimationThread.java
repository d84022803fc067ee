package unnamed;

import ads.AdManager;

final class AnimationThread extends Thread {
   AnimationThread(BoardCanvas canvas) {
   }

   public final void run() {
      try {
         int pieceIndex;
         pieceIndex = 2 * BoardCanvas.level + (BoardCanvas.playerTurn == 1?0:1);
         AdManager.reportLevelWon((pieceIndex + 1) * 20, BoardCanvas.score, pieceIndex + 1);
      } catch (Throwable e) {
         ;
      }
   }
}
