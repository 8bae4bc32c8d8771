import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theMidletStartsThroughTheSplashAndTheSoundQuestionToTheTitleMenu()
    {
        Phone.title();
        // splash frames 0-2, the sound question 3, the blinking title 4, the loading steps to 15
        assertEquals(0x1F, Phone.splashStates & 0x1F);
        assertEquals(0x8000, Phone.splashStates & 0x8000);
        assertEquals(3, Phone.firstState);
        assertNotNull(Phone.canvas.game.soundPlayer);
        assertNull(Phone.canvas.menu);
    }
}
