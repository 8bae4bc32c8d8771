/*
 * Holds at most one MMAPI player, built from a MIDI resource by load and started by play. When the
 * volume is 0, load only records the path and loop flag, and play returns at once. A later play
 * with a volume rebuilds the player from those stored fields. Setting the volume to 0 goes through
 * stop, which clears enabled and saves the media position. Every public method is synchronized, so
 * they can be called from more than one thread.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The background music player: one looping MIDI track at a time. Volume 0 means sound off.
 * Errors (no sound device, missing file) are caught, so the game runs silently without sound.
 */
public class MessageDialog
{
  Player player;
  String path;
  boolean loop;
  int volume;
  int soundIndex;
  int position;
  boolean enabled;

  public synchronized void setVolume(int level)
  {
    volume = level;
    if (volume == 0)
      stop();
    else
      applyVolume();
  }

  public synchronized void load(String sound, boolean repeat)
  {
    close();
    path = sound;
    loop = repeat;
    if (volume == 0)
      return;
    try
    {
      InputStream stream = getClass().getResourceAsStream(sound);
      player = Manager.createPlayer(stream, "audio/midi");
      player.realize();
      player.prefetch();
      // A loop count of -1 makes MMAPI repeat the track without end; 1 plays it once.
      player.setLoopCount(loop ? -1 : 1);
      applyVolume();
    }
    catch (Exception e)
    {
      player = null;
    }
  }

  public synchronized void play()
  {
    enabled = true;
    if (volume == 0)
      return;
    try
    {
      // The player is null when load skipped it at volume 0 or failed on an exception, so play
      // rebuilds it from the remembered path and loop flag.
      if (player == null && path != null)
        load(path, loop);
      if (player != null)
        player.start();
    }
    catch (Exception e) {}
  }

  public synchronized void stop()
  {
    enabled = false;
    try
    {
      if (player != null)
      {
        // getMediaTime is in microseconds, so position holds milliseconds.
        position = (int)(player.getMediaTime() / 1000);
        player.stop();
      }
    }
    catch (Exception e) {}
  }

  public synchronized void resume()
  {
    play();
  }

  void close()
  {
    if (player != null)
    {
      try
      {
        player.close();
      }
      catch (Exception e) {}
      player = null;
    }
  }

  // Levels 1 to 4 of the options map onto 25 to 100 percent.
  void applyVolume()
  {
    try
    {
      if (player != null)
      {
        VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
        if (control != null)
          control.setLevel(Math.min(100, volume * 25));
      }
    }
    catch (Exception e) {}
  }
}
