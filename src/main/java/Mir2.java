import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the canvas that runs the intro and the game, and starts its frame thread.
 */
public class Mir2 extends MIDlet
{
  MainCanvas canvas;

  public void startApp()
  {
    // startApp runs again after a pause, so the canvas and its game are made only once.
    if (canvas == null)
      canvas = new MainCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
    canvas.startThread();
  }

  public void pauseApp()
  {
  }

  // Declared without MIDletStateChangeException: MainCanvas.quit calls it directly.
  public void destroyApp(boolean unconditional)
  {
    // Only one player is stopped: the intro music if present, else the game's.
    if (canvas.music != null)
      canvas.music.stop();
    else if (canvas.game != null && canvas.game.soundPlayer != null)
      canvas.game.soundPlayer.stop();
  }
}
