/*
 * Drives saving and loading through key presses on the Phone harness, reading the outcome from
 * GameData's statics and the shared GameScreen. The first test gives a field game known values,
 * saves it to slot 1, changes the game, loads slot 1 back and compares each value. The second test
 * empties a slot and checks that the title's load screen refuses it. The third starts a hard game,
 * lets its entry to the field write slot 2, and continues from that slot on the title. Every test
 * uses the one started game, so difficulty is put back to 0 in a finally block.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Save (35) and load (36, and Continue on the title) through the keys and the loader's slot
 * branch, and the hard game's autosave in slot 2.
 */
public class SaveLoadTest
{
    // Back to the title from a game on the field, its cursor moved to row by keys and chosen with OK.
    static GameScreen fromTitle(int row)
    {
        // The transition to 3 is run by the loader thread; settle waits until that thread is done
        // before any keys are pressed.
        GameScreen game = Phone.field(0, 20, 22);
        game.beginTransition(5, 3);
        Phone.settle();
        Phone.frames(1);
        game.talkTarget = 2;
        // The cursor starts at 0, so row counts the -2 presses: row 2 is two presses, which the
        // other tests show opens load screen 36.
        game.inputHandler.cursor = 0;
        for (int i = 0; i < row; i++)
            Phone.press(-2);
        Phone.press(-5);
        Phone.frames(1);
        return game;
    }

    // Opens the save or load screen as the field menu does and chooses the slot by keys.
    static void chooseSlot(GameScreen game, int state, int slot)
    {
        // The -7 key on the save screen returns to this state, as the first test checks with
        // screenState 32.
        game.inputHandler.returnState = 32;
        game.inputHandler.cursor = 0;
        game.screenState = state;
        // One frame draws the screen that was set directly, before any key reaches it.
        Phone.frames(1);
        for (int i = 0; i < slot; i++)
            Phone.press(-2);
        Phone.press(-6);
    }

    @Test
    public void aSavedGameComesBackWholeThroughTheLoadScreen()
    {
        GameData.scenarioId = 4;
        GameData.scenarioStep = 2;
        GameScreen game = Phone.field(13, 25, 30);
        game.moveDirX = 3;
        GameData.level[0] = 24;
        GameData.hp[0] = 50;
        GameData.mp[0] = 8;
        GameData.attack[0] = 33;
        GameData.defense[0] = 9;
        GameData.defense[2] = 4;
        GameData.partyExp[0] = 1234;
        GameData.gold = 4321;
        GameData.partyJoined[1] = 1;
        // partyJoined is set before updateParty so the party members are rebuilt with member 1 in
        // them.
        game.updateParty((byte)1, true);
        GameData.flags[20] = 1;
        game.addItem(2, false);
        short x = GameData.playerX, y = GameData.playerY, vx = GameData.viewTileX, vy = GameData.viewTileY;
        // Each items row is cloned on its own, because a clone of the outer array would share its
        // rows with GameData.
        byte[][] items = new byte[39][];
        for (int i = 0; i < 39; i++)
            items[i] = (byte[])GameData.items[i].clone();
        byte[] flags = (byte[])GameData.flags.clone();
        byte[] members = (byte[])GameData.partyMembers.clone();

        chooseSlot(game, 35, 1);
        game.gameCanvas.drawSave();
        assertEquals("Сохранено", game.inputHandler.slotNote);
        Phone.press(-7);
        assertEquals(32, game.screenState);

        // another game in between; the load from the game releases and resets it all first
        game.moveDirX = 0;
        // Each change below has to be undone by the load; difficulty 1 turning back into 0 shows
        // that the load restores it.
        game.clearSlot(0);
        GameData.partyMembers[0] = 0;
        game.difficulty = 1;
        chooseSlot(game, 36, 1);
        // The load runs on the loader thread, so settle paints frames until it has finished.
        Phone.settle();

        assertEquals(5, game.screenState);
        assertEquals(0, game.difficulty);
        assertEquals(13, GameData.mapId);
        assertEquals(50, game.mapTiles.length);
        assertEquals(x, GameData.playerX);
        assertEquals(y, GameData.playerY);
        assertEquals(vx, GameData.viewTileX);
        assertEquals(vy, GameData.viewTileY);
        assertEquals(3, game.moveDirX);
        assertEquals(24, GameData.level[0]);
        assertEquals(50, GameData.hp[0]);
        assertEquals(8, GameData.mp[0]);
        assertEquals(33, GameData.attack[0]);
        assertEquals(9, GameData.defense[0]);
        assertEquals(4, GameData.defense[2]);
        assertEquals(1234, GameData.partyExp[0]);
        assertEquals(4321, GameData.gold);
        assertEquals(1, GameData.partyJoined[1]);
        assertArrayEquals(members, GameData.partyMembers);
        assertEquals(4, GameData.scenarioId);
        assertEquals(2, GameData.scenarioStep);
        assertArrayEquals(flags, GameData.flags);
        for (int i = 0; i < 39; i++)
            assertArrayEquals(items[i], GameData.items[i]);
    }

    @Test
    public void anEmptySlotIsRefusedOnTheLoadScreenOfTheTitle()
    {
        try
        {
            // Removing the record store leaves the slot chosen below empty; any exception, such as
            // for a store that does not exist, is ignored.
            RecordStore.deleteRecordStore("game_data_10");
        }
        catch (Exception e) {}
        GameScreen game = fromTitle(2);
        assertEquals(36, game.screenState);
        game.gameCanvas.drawLoad();
        // On an empty slot, -6 keeps state 36 and only sets slotNote.
        Phone.press(-6);
        Phone.frames(1);
        assertEquals(36, game.screenState);
        assertEquals("Ячейка пуста", game.inputHandler.slotNote);
        Phone.press(-7);
        assertEquals(3, game.screenState);
    }

    @Test
    public void aHardGameSavesSlot2AsItEntersTheFieldAndContinueThereGoesOnAsTheHardGame()
    {
        // a new hard game from a reset title: the loader saves slot 2 on every return to the field
        GameScreen game = Phone.title();
        // The reset and difficulty 1 must come before Phone.field, because the autosave happens in
        // that field's transition.
        game.resetAll();
        game.difficulty = 1;
        try
        {
            // The slot is written during the transition, before centerView moves the party, so the
            // asserts expect (20, 22) and not (18, 4).
            Phone.field(6, 18, 4);
            // Going back to difficulty 0 stops the field in fromTitle from writing slot 2 again.
            game.difficulty = 0;
            game = fromTitle(2);
            // The game set up by fromTitle has no gold, so the 5000 after the load can only come
            // from slot 2.
            assertEquals(0, GameData.gold);
            Phone.press(-2);
            Phone.press(-2);
            Phone.press(-6);
            Phone.settle();
            assertEquals(5, game.screenState);
            assertEquals(1, game.difficulty);
            assertEquals(50, game.mapTiles.length);
            assertEquals(5000, GameData.gold);
            assertEquals(6, GameData.mapId);
            assertEquals(20, GameData.playerX);
            assertEquals(22, GameData.playerY);
        }
        finally
        {
            // Restored even when an assertion fails, so the later tests that share this game do
            // not run as hard games.
            game.difficulty = 0;
        }
    }
}
