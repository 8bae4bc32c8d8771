/*
 * A fixed-size, full-screen MIDP canvas that drives the app through a single thread: startThread
 * launches run, which loops requesting a repaint and then sleeping for a delay chosen from the
 * current screen state. The splash flag decides whether paint, key presses and visibility events
 * go to the intro screen or to the game object. Run, paint and the key handlers use game without a
 * null check, so it has to be assigned before splash is cleared. Music goes through one
 * MessageDialog, and quit drops both screens before telling the midlet to end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable
{

  Thread gameThread;

  int screenWidth;
  int screenHeight;
  int halfWidth;
  int halfHeight;
  GameScreen game;
  MessageDialog music;

  Mir2 midlet;
  IntroScreen splashScreen;
  public boolean splash = true;
  public boolean paused = false;

  public MainCanvas(final Mir2 midlet)
  {
    this.midlet = midlet;

    // The size is fixed rather than read from the device, and every repaint region, clear and
    // border uses these values.
    screenWidth  = 176;
    screenHeight = 220;

    // Integer halving gives 88 and 110.
    halfWidth  = screenWidth  / 2;
    halfHeight = screenHeight / 2;

    setFullScreenMode(true);

    splashScreen = new IntroScreen(this);
    music = new MessageDialog();
  }

  public void run()
  {
    // Any exception, including an InterruptedException from sleep, is printed and ends the loop,
    // which stops all further repaint requests.
    while (true)
    {
      try
      {
        // repaint only queues a paint, so the sleep that follows sets the pace; an 80 ms delay
        // gives about 12.5 frames per second.
        requestRepaint();

        if (splash) 
        {
          if (splashScreen.state < 5) Thread.sleep(80);
          else Thread.sleep(80);
        }
        else 
        {
          // the frame delay depends on the current screen state
          if (game.screenState == 5 || (game.screenState == 7 && GameData.scenarioId != 7))
          {
            // Each speedLevel step cuts 10 ms, from 80 at level 0 to 40 at level 4; a level
            // outside 0 to 4 matches no branch, so there is no sleep and the loop spins at full
            // speed.
            if (GameData.speedLevel == 0)
              Thread.sleep(80);
            else if (GameData.speedLevel == 1)
              Thread.sleep(70);
            else if (GameData.speedLevel == 2)
              Thread.sleep(60);
            else if (GameData.speedLevel == 3)
              Thread.sleep(50);
            else if (GameData.speedLevel == 4)
              Thread.sleep(40);
          }
          else if (game.screenState == 63 || game.screenState == 104)
          {
            // frameLevel 0 maps to 120 ms and 1 to 110, then each step removes 5 ms down to 70 at
            // level 9; any other value means no sleep.
            if (GameData.frameLevel == 0)
              Thread.sleep(120);
            else if (GameData.frameLevel == 1)
              Thread.sleep(110);
            else if (GameData.frameLevel == 2)
              Thread.sleep(105);
            else if (GameData.frameLevel == 3)
              Thread.sleep(100);
            else if (GameData.frameLevel == 4)
              Thread.sleep(95);
            else if (GameData.frameLevel == 5)
              Thread.sleep(90);
            else if (GameData.frameLevel == 6)
              Thread.sleep(85);
            else if (GameData.frameLevel == 7)
              Thread.sleep(80);
            else if (GameData.frameLevel == 8)
              Thread.sleep(75);
            else if (GameData.frameLevel == 9)
              Thread.sleep(70);
          }
          else if( game.screenState == 2 || game.screenState == 100 )
          {
              Thread.sleep(80);
          }
          else if (game.screenState == 3)
          {
              Thread.sleep(10);
          }
          else
            Thread.sleep(150);
        }
      } catch (Exception e) { e.printStackTrace(); break; }
    }
  }
  
  public void requestRepaint(){
    this.repaint(0, 0, screenWidth, screenHeight);
  }
  
  protected void paint(Graphics g)
  {
      try{
      final Graphics p = g;
      
      // The arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
      p.setFont(Font.getFont(0, 0, 8));
      if (splash)
      {
        splashScreen.paint(p);
        // The intro screen draws first and then advances, so each frame shows the state from
        // before its update.
        splashScreen.update();
      }
      else
      {
        // A Graphics is valid only during its own paint call, so the game draws into this one.
        game.graphics = p;
        if (game.wasHidden)
        {
          // wasHidden asks for a single full clear and is cleared here, so later frames skip
          // the clear; the game draws and advances every frame but while paused, when its last
          // frame stays under the highlight.
          game.wasHidden = false;
          if( game.blueBackground )
          {
            p.setColor(0x6D92FF);
            p.fillRect(0, 0, screenWidth, screenHeight);
          }
          else
          {
            p.setColor(0x000000);
            p.fillRect(0, 0, screenWidth, screenHeight);
          }
        }
        if (!game.gamePaused)
          game.paint();

        // The highlight is drawn over the last frame, which stays on the screen while paused.
        if( game.gamePaused )
          game.graphics.drawImage( game.gameCanvas.highlightImage, game.gameCanvas.centerX, game.gameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER );
      }
      }catch( Exception ex ){ ex.printStackTrace(); }

      // The border is drawn outside the try, so it still appears when screen drawing throws; width
      // minus one is needed because drawRect covers width plus one pixels.
      g.setColor(0xFFFF00);
      g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
  }
  
  public void drawMessage(final Graphics g, final String txt){
    g.setColor(0xFF, 0x00, 0xC8);
    g.fillRect(130, 0, 160, 16);
    g.setColor(0xB4);
    // Anchor 20 is TOP plus LEFT.
    g.drawString(txt,130, 2, 20);
  }

  protected void keyPressed(int keyCode)
  {
    if (splash)
      splashScreen.handleKey(keyCode);
    else
    {
      game.handleKeyPress(keyCode);
    }
  }

  protected void keyReleased(int keyCode)
  {
    // Only the game receives releases; the intro screen takes presses alone.
    if (!splash)
    {
      game.onKeyRelease(keyCode);
    }
  }
  
  public void startThread()
  {
      // The non-null check stops a second thread from starting, and a thread that ended after an
      // exception is not restarted, because the field stays set.
      if (gameThread == null)
      {
          gameThread = new Thread(this);
          gameThread.start();
      }
  }
  
  public void showNotify()
  {
    // During the intro, visibility only stops and resumes the music. Afterwards it sets paused and
    // forwards to the game, or does nothing while game is null.
    if( splash )
        music.resume();
    else if( game != null ){
        paused = false;
        game.onShow();
    }
  }
  
  public void hideNotify()
  {
      if( splash )
          music.stop();
      else if( game != null ){
          paused = true;
          game.onHide();
      }
  }

  public void playMusic(String path, boolean loop, int index)
  {
      // With the sound off nothing plays; player errors are swallowed too.
      if (GameData.soundVolume == 0) 
          return;

      try{
        music.soundIndex = index;
        music.load(path, loop);
        music.play();
      } catch(Exception e) {}
  }

  public void quit(){
      // With the active screen now null, the run loop's next dereference throws and ends the
      // thread.
      splashScreen = null;
      game = null;
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
  }
}
