/*
 * Plays short WAV effects and MIDI music through MIDP Player objects held in static fields, and
 * vibrates through the midlet's Display when enabled. At most one effect player and one music
 * player are held at a time. The class listens to both players, closing them on end or stop and
 * clearing the fields once they report closed. A new effect starts only when no effect player is
 * held or when its priority is higher than the current one.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
   public static boolean sfxEnabled;
   public static byte sfxVolume;
   private static int sfxPriority = 0;
   private static String sfxPath;
   private static InputStream sfxStream = null;
   private static int sfxId = -1;
   private static Player sfxPlayer = null;
   private static Thread playThread = null;
   public static boolean musicEnabled;
   public static byte musicVolume;
   private static Player musicPlayer = null;
   private static int musicLoops;
   static boolean vibrationEnabled;

   /**
    * Clears the shared static effect player; all instances share these fields.
    */
   SoundManager() {
      sfxPlayer = null;
   }

   public final void playerUpdate(Player player, String event, Object data) {
      // A stop closes the player, and the closed event that follows clears the field.
      if(player == sfxPlayer) {
         if(event.compareTo("endOfMedia") == 0) {
            sfxPlayer.close();
            sfxPlayer = null;
         } else if(event.compareTo("stopped") == 0) {
            sfxPlayer.close();
         } else if(event.compareTo("closed") == 0) {
            sfxPlayer = null;
         }
      }

      if(player == musicPlayer) {
         if(event.compareTo("endOfMedia") == 0) {
            // endless music is restarted by hand
            if(musicLoops == -1) {
               try {
                  musicPlayer.setMediaTime(0L);
                  setMusicVolume(musicVolume);
                  musicPlayer.start();
                  return;
               } catch (Exception e) {
                  return;
               }
            }

            musicPlayer.close();
         } else if(event.compareTo("stopped") == 0) {
            musicPlayer.close();
         } else if(event.compareTo("closed") == 0) {
            musicPlayer = null;
         }
      }

   }

   /**
    * Starts at most one PlayThread at a time; while an earlier one is alive the call does nothing.
    * It passes soundId with zeros in the other two slots.
    */
   public final void startPlayThread(int type, int soundId, int mode) {
      if(playThread == null || !playThread.isAlive()) {
         playThread = null;
         (playThread = new PlayThread(this, 0, soundId, 0)).start();
         // Yields so the new thread can start before the caller goes on.
         Thread.yield();
      }

   }

   private static void closeSfxStream() {
      if(sfxStream == null) {
         return;
      } else {
         try {
            sfxStream.close();
         } catch (Throwable e) {
            ;
         }

         sfxStream = null;
         System.gc();
      }
   }

   final void playSound(int soundId, int priority) {
      if(!sfxEnabled) {
         return;
      } else {
         // Sound 0 maps to /d.wav and 1 to /b.wav; any other id yields an empty path.
         sfxPath = soundId == 0?"/d.wav":(soundId == 1?"/b.wav":"");
         closeSfxStream();

         try {
            // Equal priority never interrupts: with priority 2 playing, another 2 is ignored and a
            // 3 takes over. Either way, the stream is closed at the end.
            if(sfxPlayer == null || priority > sfxPriority) {
               stopPlayer(sfxPlayer);
               // A prefetched player is reused only for the same sound id; a different id forces a
               // fresh player from the resource stream.
               if(sfxPlayer != null && sfxId != soundId && sfxPlayer.getState() == Player.PREFETCHED) {
                  sfxPlayer.close();
                  sfxPlayer = null;
               }

               if(sfxPlayer == null) {
                  sfxStream = this.getClass().getResourceAsStream(sfxPath);
                  sfxPlayer = Manager.createPlayer(sfxStream, "audio/x-wav");
                  sfxPlayer.addPlayerListener(this);
                  sfxPlayer.realize();
                  sfxPlayer.prefetch();
               }

               // A player that failed to prefetch is dropped without playing.
               if(sfxPlayer.getState() != Player.PREFETCHED) {
                  sfxPlayer = null;
                  closeSfxStream();
                  return;
               }

               ((VolumeControl)sfxPlayer.getControl("VolumeControl")).setLevel(sfxVolume);
               sfxPlayer.start();
               // Priority and id are recorded only after start succeeds, so a failed start leaves
               // the old values.
               sfxPriority = priority;
               sfxId = soundId;
            }
         } catch (Throwable e) {
            System.out.println("playSound Exception ...");
            System.out.println(e.toString());
         }

         closeSfxStream();
      }
   }

   private void playMusic(String path, int loops) {
      if(!musicEnabled) {
         return;
      } else {
         // The old music player is torn down and the current effect stopped before the new tune
         // loads.
         stopMusic();

         try {
            stopPlayer(sfxPlayer);
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            setMusicVolume(musicVolume);
            // Kept for playerUpdate, which restarts the tune by hand when this is -1.
            musicLoops = loops;
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
         } catch (Throwable e) {
            System.out.println(e.toString());
         }

      }
   }

   public static void setMusicVolume(int level) {
      if(musicPlayer != null) {
         ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(level);
      }

   }

   static void vibrate(int duration) {
      if(vibrationEnabled) {
         try {
            Display.getDisplay(GameMain.midlet).vibrate(duration);
         } catch (Throwable e) {
            ;
         }

      }
   }

   static void stopMusic() {
      try {
         if(musicPlayer != null) {
            // If any step throws, the exception is swallowed and musicPlayer stays set.
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
         }
      } catch (Throwable e) {
         ;
      }

   }

   private static void stopPlayer(Player player) {
      if(player != null) {
         if(player.getState() == Player.STARTED) {
            try {
               player.stop();
            } catch (Throwable e) {
               System.out.println(e);
            }
         }

         // Busy-waits until the player leaves STARTED, so callers see it stopped on return.
         while(player.getState() == Player.STARTED) {
            ;
         }

      }
   }

   final void stopMusicAndPlaySound() {
      stopMusic();
      this.startPlayThread(0, 0, 0);
   }

   final void playWinMusic() {
      this.playMusic("/w.mid", 1);
   }

   final void playLoseMusic() {
      this.playMusic("/l.mid", 1);
   }

   final void playMenuMusic() {
      // Starts the endlessly looping menu music only when no music player is in STARTED, so
      // repeated calls do not restart a playing tune.
      if((musicPlayer != null && (musicPlayer.getState() & Player.STARTED) == Player.STARTED?1:0) == 0) {
         this.playMusic("/m.mid", -1);
      }

   }
}
