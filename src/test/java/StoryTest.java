/*
 * Plays the story through the Phone harness using three helpers. read presses OK on scene text
 * until the story position changes. walk paints frames for as long as KeyHandler.walkStep holds,
 * checking that the party stays on free cells. fight expects battle state 2, waits for state 61,
 * and returns to the field the same way Phone.field does. The story position lives in GameData's
 * statics, so each test sets scenarioId and scenarioStep before the transition that reads them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game and story: the prologue, the opening scene and its walk, and the script that moves
 * the quest on after each scene's last page into walks, story fights, the ending and the field.
 */
public class StoryTest
{
    // Presses OK until the scene's pages are read.
    static void read(GameScreen game)
    {
        // Pressing stops at 10 presses, when the text state 7 ends, when there is no textBuffer,
        // or when a walk begins.
        for (int i = 0; i < 10 && game.screenState == 7 && game.textBuffer != null && !KeyHandler.walkStep(); i++)
        {
            // The id and step are packed into one number; quest 4 step 2 gives 402. Returning on
            // any change keeps read from pressing OK in the scene that follows.
            int q = GameData.scenarioId * 100 + GameData.scenarioStep;
            Phone.press(-5);
            if (q != GameData.scenarioId * 100 + GameData.scenarioStep)
                return;
        }
    }

    // Paints frames until the walk of tickStory has loaded the next scene, on free cells.
    static void walk(GameScreen game)
    {
        // At most 400 frames, so a walk that never ends fails the asserts that follow instead of
        // hanging the test.
        for (int i = 0; i < 400 && game.screenState == 7 && KeyHandler.walkStep(); i++)
        {
            Phone.frames(1);
            // collisionMap is indexed row first, as [y][x]; 0 marks a free cell.
            assertEquals(0, game.collisionMap[GameData.playerY][GameData.playerX]);
        }
    }

    // A story fight: the battle loads, then the game comes back to the field as after a victory.
    static void fight(GameScreen game)
    {
        assertEquals(2, game.screenState);
        Phone.frames(1);
        Phone.settle();
        // State 61 is where the battle load ends; beginTransition(61, 5) then takes the place of a
        // won fight.
        assertEquals(61, game.screenState);
        game.beginTransition(61, 5);
        Phone.settle();
    }

    @Test
    public void aNewGameShowsThePrologueAndTheOpeningSceneAndReachesTheField()
    {
        GameScreen game = Phone.title();
        game.beginTransition(5, 3);
        Phone.settle();
        // The first OK leaves the title screen; the second chooses row 0 on the menu that follows.
        Phone.press(-5);
        game.inputHandler.cursor = 0;
        Phone.press(-5);
        Phone.settle();
        assertEquals(4, game.screenState);
        // Key 53 is pressed textValue times to page through the prologue in state 4, and turnCount
        // is expected to be 1 afterwards.
        for (int i = 0; i < game.textValue; i++)
            Phone.press(53);
        assertEquals(1, game.turnCount);
        Phone.frames(9);
        Phone.settle();
        assertEquals(7, game.screenState);
        assertEquals(0, GameData.mapId);
        assertEquals(20, GameData.playerX);
        assertEquals(22, GameData.playerY);

        read(game);
        assertEquals(1, GameData.scenarioStep);
        walk(game);
        assertEquals(2, GameData.scenarioStep);
        assertEquals(8, GameData.playerX);
        assertEquals(19, GameData.playerY);
        read(game);
        assertEquals(5, game.screenState);
        assertEquals(3, GameData.scenarioStep);
    }

    @Test
    public void quest4GoesFromTheTrainingToTheSpiritsFightAndHomeToQuest6()
    {
        GameScreen game = Phone.field(0, 33, 13);
        // The story position is set after Phone.field, so it is read only by the second transition
        // from 61 to 5, which opens the scene in state 7.
        GameData.scenarioId = 0;
        GameData.scenarioStep = 3;
        GameData.flags[11] = 0;
        game.beginTransition(61, 5);
        Phone.settle();
        assertEquals(7, game.screenState);
        read(game);
        assertEquals(4, GameData.scenarioId);
        assertEquals(1, GameData.scenarioStep);
        walk(game);
        assertEquals(2, GameData.scenarioStep);
        assertEquals(30, GameData.playerX);
        assertEquals(44, GameData.playerY);
        read(game);
        assertEquals(5, game.screenState);
        assertEquals(4, GameData.scenarioId);
        assertEquals(4, GameData.scenarioStep);
        // flags[11] was cleared above, so this 1 can only have been set by the script.
        assertEquals(1, GameData.flags[11]);

        Phone.field(18, 14, 25);
        // A single key press and two frames on map 18 are expected to start the next scene.
        Phone.press(-1);
        Phone.frames(2);
        assertEquals(7, game.screenState);
        walk(game);
        assertEquals(10, GameData.playerY);
        read(game);
        assertEquals(6, GameData.scenarioStep);
        // Once the fight returns, the script continues the story in state 7, not on the field.
        fight(game);
        assertEquals(7, game.screenState);
        read(game);
        assertEquals(0, GameData.mapId);
        walk(game);
        assertEquals(8, GameData.scenarioStep);
        read(game);
        assertEquals(6, GameData.scenarioId);
        walk(game);
        assertEquals(24, GameData.playerX);
        assertEquals(29, GameData.playerY);
        read(game);
        assertEquals(5, game.screenState);
        assertEquals(7, GameData.scenarioStep);
    }

    @Test
    public void quest6EndsWithTwoFightsTheWayHomeAndTheEndingThenGoesOnFromMap30()
    {
        // Set before Phone.field, so its transition to the field starts from quest 6 step 7.
        GameData.scenarioId = 6;
        GameData.scenarioStep = 7;
        GameScreen game = Phone.field(31, 13, 24);
        Phone.press(-4);
        Phone.frames(2);
        walk(game);
        assertEquals(8, GameData.scenarioStep);
        read(game);
        assertEquals(9, GameData.scenarioStep);
        fight(game);
        read(game);
        walk(game);
        assertEquals(11, GameData.scenarioStep);
        read(game);
        assertEquals(12, GameData.scenarioStep);
        fight(game);
        read(game);
        assertEquals(7, GameData.scenarioId);
        assertEquals(0, GameData.mapId);
        assertEquals(40, GameData.playerY);
        // The ending scene keeps its text while the walk home runs, which walk needs in order to
        // keep painting.
        assertNotNull(game.textBuffer);

        walk(game);
        assertEquals(4, GameData.scenarioStep);
        Phone.settle();
        assertEquals(27, game.screenState);
        // Each OK is followed by four frames, at most 10 times, until the game leaves state 27.
        for (int i = 0; i < 10 && game.screenState == 27; i++)
        {
            Phone.press(-5);
            Phone.frames(4);
        }
        Phone.settle();
        assertEquals(7, game.screenState);
        // After the ending, the story continues on map 30 with another scene, which ends on the
        // field at step 5.
        assertEquals(30, GameData.mapId);
        read(game);
        assertEquals(5, game.screenState);
        assertEquals(5, GameData.scenarioStep);
    }
}
