/*
 * Reports a won level by passing (stage + 1) * 20, the score and stage + 1 to AdManager on its own
 * thread, ignoring any throwable.
 */
package unnamed;

import ads.AdManager;

final class AnimationThread extends Thread {
   AnimationThread(BoardCanvas canvas) {
   }

   public final void run() {
      try {
         int stage;
         stage = 2 * BoardCanvas.level + (BoardCanvas.playerTurn == 1?0:1);
         AdManager.reportLevelWon((stage + 1) * 20, BoardCanvas.score, stage + 1);
      } catch (Throwable e) {
         ;
      }
   }
}
