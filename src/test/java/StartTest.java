import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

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
        // Sound was refused on the question, so no music is created.
        assertNull(Phone.canvas.music);
    }

    @Test
    public void eachFrameIsDrawnIntoTheGraphicsOfItsOwnPaint()
    {
        GameScreen game = Phone.title();
        Phone.settle();
        game.screenState = 3;
        // a new image is white until the title menu is drawn into it
        Image frame = Image.createImage(176, 220);
        Phone.canvas.paint(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 88, 10, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xFFFFFF) != 0xFFFFFF);
    }
}
