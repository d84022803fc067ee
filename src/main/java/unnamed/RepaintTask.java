/*
 * Timer task that asks AdManager's current canvas to repaint, ignoring any Exception, including a
 * failed cast.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import ads.AdManager;

public final class RepaintTask extends TimerTask {
   public final void run() {
      try {
         ((Canvas)AdManager.currentCanvas()).repaint();
      } catch (Exception e) {
         ;
      }

   }
}
