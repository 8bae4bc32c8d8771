import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theMidletStartsThroughTheSplashAndTheSoundQuestionToTheTitleMenu()
    {
        MainCanvas canvas = Phone.start();
        if (canvas.splash)
        {
            Phone.frames(27);
            assertEquals(3, canvas.splashScreen.state);
            Phone.press(-6);
            assertEquals(1, GameData.soundVolume);
            Phone.press(-5);
        }
        GameScreen game = Phone.title();
        assertEquals(3, game.screenState);
        Phone.frames(120);
        assertEquals(2, game.talkTarget);
    }
}
