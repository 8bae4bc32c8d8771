import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run on MicroEmulator's headless device, as the phone starts the
 * MIDlet, then takes over its frame clock: the canvas thread is stopped and each frame is one
 * MainCanvas.paint into a 176x220 image, so tests run frame by frame.
 */
public class Phone
{
    static MainCanvas canvas;
    static Graphics screen;
    // what the one start of the MIDlet went through: the splash states seen (bit per state) and
    // the game's first screen state
    static int splashStates;
    static int firstState = -1;

    /**
     * Synchronized and guarded by the null check, so the MIDlet starts once per JVM and every test
     * class shares the same canvas and game.
     */
    static synchronized MainCanvas start()
    {
        if (canvas == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "Mir2"});
            canvas = ((Mir2)MIDletBridge.getCurrentMIDlet()).canvas;
            // The canvas thread is interrupted and joined so only the test thread paints and
            // advances the game. Two painters would race on the game's state.
            canvas.gameThread.interrupt();
            try
            {
                canvas.gameThread.join();
            }
            catch (InterruptedException e) {}
            // Every frame of frames() goes into this one 176x220 graphics.
            screen = Image.createImage(176, 220).getGraphics();
        }
        return canvas;
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
            canvas.paint(screen);
    }

    // Paints frames until the loader thread has finished and published a state other than
    // loading.
    static void settle()
    {
        // At most 400 rounds of one frame and a 10 ms sleep, a little over 4 seconds, then it
        // returns without failing.
        for (int i = 0; i < 400; i++)
        {
            frames(1);
            if (canvas.game == null)
                return;
            Thread loader = canvas.game.loader.thread;
            if (canvas.game.screenState != 1 && (loader == null || !loader.isAlive()))
                return;
            pause(10);
        }
    }

    /**
     * Pressed and then released, so each call is one whole key stroke.
     */
    static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {}
    }

    // Starts the game and goes through the splash and the sound question (no sound) to the
    // title menu.
    static GameScreen title()
    {
        start();
        for (int i = 0; i < 2000 && canvas.splash; i++)
        {
            // The bit is set before the key is sent, so states passed through in one frame still
            // count. Only states 0 to 31 fit the int.
            splashStates |= 1 << canvas.splashScreen.state;
            if (canvas.splashScreen.state == 3)
                press(-7);
            else if (canvas.splashScreen.state == 4)
                press(-5);
            frames(1);
            // Recorded on the frame where the splash ends.
            if (!canvas.splash)
                firstState = canvas.game.screenState;
        }
        return canvas.game;
    }

    // A new game's party on the field of the given map at cell (x, y), loaded as the game loads a
    // field after a battle; the story position is whatever the test set in GameData before.
    static GameScreen field(int map, int x, int y)
    {
        GameScreen game = title();
        settle();
        game.blueBackground = false;
        game.saveSlot = 0;
        game.initData();
        GameData.mapId = (byte)map;
        // The map is set just before, so this transition loads that map as a return from battle
        // does.
        game.beginTransition(61, 5);
        settle();
        game.resetState();
        // The view is placed after the transition's loader has finished.
        game.centerView(2, x, y);
        game.screenState = 5;
        frames(1);
        return game;
    }
}
