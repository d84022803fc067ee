/*
 * Plays one sound off the caller's thread by handing its stored id and priority to the manager.
 */
package unnamed;

final class PlayThread extends Thread {
   private final SoundManager manager;
   private final int soundId;
   private final int priority;

   PlayThread(SoundManager manager, int type, int soundId, int priority) {
      this.manager = manager;
      this.soundId = soundId;
      this.priority = priority;
   }

   public final void run() {
      manager.playSound(soundId, priority);
   }
}
