/*
 * Opens the options and the exit question from the title through SaveLoadTest.fromTitle and drives
 * them with key presses. The option values are static GameData, so the options test seeds known
 * values first and, in its finally, turns sound off and saves the options again. The exit test
 * restores the MIDlet's flag, the canvas game and the splash screen so the later tests can go on.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The options (37) with the music and the next start, and the exit question (45).
 */
public class OptionsExitTest
{
    @Test
    public void theOptionsMoveTheMusicAndComeBackAtTheNextStart()
    {
        GameScreen game = SaveLoadTest.fromTitle(3);
        assertEquals(37, game.screenState);
        game.gameCanvas.drawOptions();
        // Known start values, so each key press below has an exact expected result.
        GameData.soundOption = 0;
        GameData.volumeOption = 2;
        GameData.speedLevel = 4;
        GameData.frameLevel = 0;
        try
        {
            // Left soft applies volume 2 and enables sound; -2 then -4 raise it to 3. In the later
            // presses -3 lowers a level, as the values read back show: speed from 4 to 3, and
            // frame from 0 wrapping round to 9.
            Phone.press(-6);
            assertEquals(2, game.soundPlayer.volume);
            assertTrue(game.soundPlayer.enabled);
            Phone.press(-2);
            Phone.press(-4);
            assertEquals(3, game.soundPlayer.volume);
            Phone.press(-2);
            Phone.press(-3);
            Phone.press(-2);
            Phone.press(-3);
            Phone.press(-7);
            assertEquals(3, game.screenState);

            // the next start: "Да" to the sound question, then GameSave reads the options
            GameData.volumeOption = 0;
            GameData.speedLevel = 0;
            GameData.frameLevel = 0;
            GameData.soundVolume = 1;
            // A new GameSave reads the saved options back over the cleared values. With
            // soundVolume 1, the yes answer, the saved volume 3 is restored into it.
            new GameSave(game);
            assertEquals(3, GameData.volumeOption);
            assertEquals(3, GameData.speedLevel);
            assertEquals(9, GameData.frameLevel);
            assertEquals(3, GameData.soundVolume);
            // "Нет" keeps the sound off whatever was saved
            GameData.soundVolume = 0;
            new GameSave(game);
            assertEquals(0, GameData.soundOption);
            assertEquals(3, GameData.volumeOption);
        }
        finally
        {
            // Sound is turned off and saved again so that the saved options do not switch music on
            // for later tests.
            GameData.soundVolume = 0;
            game.soundPlayer.setVolume(0);
            game.save.saveOptions();
        }
        assertFalse(game.soundPlayer.enabled);
    }

    @Test
    public void exitNoGoesBackAndYesEndsTheMidlet() throws Exception
    {
        GameScreen game = SaveLoadTest.fromTitle(5);
        assertEquals(45, game.screenState);
        // The question opens on row 1, so left soft there answers no and returns to the title, 3.
        assertEquals(1, game.inputHandler.cursor);
        game.gameCanvas.drawExitConfirm();
        Phone.press(-6);
        assertEquals(3, game.screenState);

        game = SaveLoadTest.fromTitle(5);
        // -3 moves to the other answer before the left soft press ends the MIDlet.
        Phone.press(-3);
        MainCanvas canvas = Phone.canvas;
        IntroScreen intro = canvas.splashScreen;
        MIDlet midlet = canvas.midlet;
        // The MIDlet's private destroyed field is read through reflection and reset in the
        // finally.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        try
        {
            // pressed only: the release would go to the game that has just ended
            canvas.keyPressed(-6);
            assertNull(canvas.game);
            assertTrue(destroyed.getBoolean(midlet));
        }
        finally
        {
            // the other tests go on with the same game
            destroyed.setBoolean(midlet, false);
            canvas.game = game;
            canvas.splashScreen = intro;
            game.screenState = 3;
        }
    }
}
