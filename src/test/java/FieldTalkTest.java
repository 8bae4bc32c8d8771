/*
 * Plays map 0 through Phone's key presses and frames: walking into walls and through exits, the
 * star key's world map, the soft keys' menu and pause, and each talk, reached by standing on a
 * given cell and facing its speaker. talk() sets the quest, places the hero, opens state 8 and
 * presses OK until the pages end, so each test starts on the talk's follow-up state. Static
 * GameData such as flags, gold, hp and items is set before or between steps to choose a branch,
 * such as a full bag or too little gold.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The field of map 0 as a player meets it: walking, walls, the exits to map 6 and back, the
 * world map, the menu key and the pause, and the talks on map 0 with their follow-ups.
 */
public class FieldTalkTest
{
    // Paints frames (giving the loader thread time) until the game shows the state.
    static void until(GameScreen game, int state)
    {
        // Capped at 400 rounds, so a state that never comes fails the assert instead of hanging
        // the run.
        for (int i = 0; i < 400 && game.screenState != state; i++)
        {
            Phone.frames(1);
            Phone.pause(5);
        }
        assertEquals(state, game.screenState);
    }

    // On map 0 at (x, y), turns with the direction key to the cell ahead, presses OK and reads
    // every page of the talk; returns the game on the talk's follow-up.
    static GameScreen talk(int x, int y, int direction)
    {
        GameData.scenarioId = 4;
        GameScreen game = Phone.field(0, x, y);
        Phone.press(direction);
        Phone.press(-5);
        assertEquals(8, game.screenState);
        // At most ten more OK presses page through the talk. The loop stops as soon as the state
        // leaves 8, and the frame after it lets the follow-up state settle.
        for (int i = 0; i < 10 && game.screenState == 8; i++)
            Phone.press(-5);
        Phone.frames(1);
        return game;
    }

    @Test
    public void theHeroWalksIsStoppedByWallsAndCrossesTheExitToMap6AndBack()
    {
        GameData.scenarioId = 4;
        GameScreen game = Phone.field(0, 9, 14);
        // From (9, 14), one -3 press moves x from 9 to 8.
        Phone.press(-3);
        Phone.frames(2);
        assertEquals(8, GameData.playerX);
        // After key 52 and four frames x is still 8, yet moveDirX is 2: the wall stops the step
        // but the direction is still taken.
        Phone.press(52);
        Phone.frames(4);
        assertEquals(8, GameData.playerX);
        assertEquals(2, game.moveDirX);

        // The same game is placed again at (19, 47). Stepping down onto the exit and waiting for
        // the field lands on map 6 at (18, 3), and saveSlot is above zero afterwards.
        Phone.field(0, 19, 47);
        Phone.press(-2);
        Phone.frames(2);
        until(game, 5);
        assertEquals(6, GameData.mapId);
        assertEquals(18, GameData.playerX);
        assertEquals(3, GameData.playerY);
        assertTrue(game.saveSlot > 0);
        // The way back from (18, 3) lands on map 0 at (19, 40), not on the cell (19, 47) the hero
        // left from.
        Phone.press(-1);
        Phone.frames(2);
        Phone.press(50);
        Phone.frames(2);
        until(game, 5);
        assertEquals(0, GameData.mapId);
        assertEquals(19, GameData.playerX);
        assertEquals(40, GameData.playerY);
    }

    @Test
    public void theNorthExitOfMap0IsClosedBeforeQuest6()
    {
        // At quest 4, pressing toward the north exit from (19, 2) changes nothing: after four
        // frames the state is still 5 and the map still 0.
        GameData.scenarioId = 4;
        GameScreen game = Phone.field(0, 19, 2);
        Phone.press(-1);
        Phone.frames(4);
        assertEquals(5, game.screenState);
        assertEquals(0, GameData.mapId);
    }

    @Test
    public void starOpensTheWorldMapLeftSoftTheMenuAndRightSoftPausesAndResumes()
    {
        GameData.scenarioId = 4;
        GameScreen game = Phone.field(0, 20, 22);
        // Key 42 toggles between the world map, 10, and the field, 5.
        Phone.press(42);
        Phone.frames(1);
        assertEquals(10, game.screenState);
        Phone.press(42);
        Phone.frames(1);
        assertEquals(5, game.screenState);

        // The -4 press while paused does not move the hero: x is still 20 after resuming and four
        // frames.
        Phone.press(-7);
        assertTrue(GameScreen.gamePaused);
        Phone.press(-4);
        Phone.press(-7);
        assertFalse(GameScreen.gamePaused);
        Phone.frames(4);
        assertEquals(5, game.screenState);
        assertEquals(20, GameData.playerX);

        // The menu records the field, 5, as its returnState, so closing it returns there.
        Phone.press(-6);
        assertEquals(32, game.screenState);
        assertEquals(5, game.inputHandler.returnState);
    }

    @Test
    public void theShopSellsForGoldIntoAFreeRowAndLeadsToTheSellSide()
    {
        // flags[11] is set before the talk so that the follow-up is the shop, 29.
        GameData.flags[11] = 1;
        GameScreen game = talk(10, 37, -2);
        assertEquals(29, game.screenState);
        int gold = GameData.gold;
        // The first good costs 20: gold drops by 20 and row 0's stack grows from 1 to 2.
        Phone.press(-5);
        assertEquals(gold - 20, GameData.gold);
        assertEquals(2, GameData.items[0][1]);

        // With 10 gold, less than the price of 20, the purchase is refused and both gold and the
        // stack stay as they were.
        GameData.gold = 10;
        Phone.press(-5);
        assertEquals(10, GameData.gold);
        assertEquals(2, GameData.items[0][1]);

        // With all 30 rows holding item 50 there is no free row, so buying the third good fails
        // and all 5000 gold stays.
        GameData.gold = 5000;
        for (int row = 0; row < 30; row++)
            GameData.items[row][0] = 50;
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(5000, GameData.gold);

        // The cursor starts at 2 and ends at GOODS.length, the row after the last good, which
        // opens the sell side, 54; -7 then backs out to the shop and then to the field.
        for (int i = 2; i < KeyHandler.GOODS.length; i++)
            Phone.press(-2);
        Phone.press(-5);
        assertEquals(54, game.screenState);
        Phone.press(-7);
        assertEquals(29, game.screenState);
        Phone.press(-7);
        assertEquals(5, game.screenState);
    }

    @Test
    public void theInnTakesGoldRefillsThePartyThenRunsSevenFrames()
    {
        // hp and mp are lowered before the talk so that the refill shows; hp is set to 3 again
        // after it.
        GameData.hp[0] = 3;
        GameData.mp[0] = 1;
        GameScreen game = talk(14, 36, -1);
        assertEquals(41, game.screenState);
        GameData.hp[0] = 3;
        GameData.gold = 40;
        // With 40 gold the stay is refused: encounterPhase stays 0 and hp stays 3.
        Phone.press(-5);
        assertEquals(0, game.encounterPhase);
        assertEquals(3, GameData.hp[0]);

        // With 60 gold the stay costs 50, leaving 10, refills hp and mp to their maximum plus
        // bonus, and sets the phase to 1; seven frames take it to 2, and the left soft key then
        // returns to the field.
        GameData.gold = 60;
        Phone.press(-5);
        assertEquals(10, GameData.gold);
        assertEquals(GameData.maxHp[0] + game.sumStatBonus(0, 5), GameData.hp[0]);
        assertEquals(GameData.maxMp[0] + game.sumStatBonus(0, 6), GameData.mp[0]);
        assertEquals(1, game.encounterPhase);
        Phone.frames(7);
        assertEquals(2, game.encounterPhase);
        Phone.press(-6);
        assertEquals(5, game.screenState);
    }

    @Test
    public void theCompanionJoinsOnceThenOnlyTalks()
    {
        // With flags[27] clear the talk leads to 105, and OK there adds member 1 to partyJoined
        // and partyMembers and sets the flag.
        GameData.flags[27] = 0;
        GameScreen game = talk(27, 14, -1);
        assertEquals(105, game.screenState);
        Phone.press(-5);
        assertEquals(5, game.screenState);
        assertEquals(1, GameData.partyJoined[1]);
        assertEquals(1, GameData.partyMembers[0]);
        assertEquals(1, GameData.flags[27]);

        // With the flag set, the second talk goes straight back to the field.
        game = talk(27, 14, -1);
        assertEquals(5, game.screenState);

        // a member leaves from any entry, the last one too, and the others close up
        GameData.partyMembers[1] = 2;
        // Members 2 and 3 fill entries 1 and 2. Removing 3 takes the last entry and removing 1 the
        // first, leaving {2, 0, 0}; then 2, the only one left, is removed too.
        GameData.partyMembers[2] = 3;
        game.updateParty((byte)3, false);
        game.updateParty((byte)1, false);
        assertArrayEquals(new byte[] {2, 0, 0}, GameData.partyMembers);
        game.updateParty((byte)2, false);
    }

    @Test
    public void theTreasureGoesIntoTheBagOnceAndStaysWhenTheBagIsFull()
    {
        // Every bag row holds item 50, so the chest's page, 40, returns to the field without
        // giving the item, and flags[30] stays 0.
        GameData.flags[30] = 0;
        GameData.scenarioId = 4;
        GameScreen game = Phone.field(0, 36, 5);
        for (int row = 0; row < 30; row++)
            GameData.items[row][0] = 50;
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(40, game.screenState);
        Phone.press(-5);
        assertEquals(5, game.screenState);
        assertEquals(0, GameData.flags[30]);

        // Once the rows are cleared the same chest opens again. pendingAction holds the item's id,
        // which lands in row 0 with a stack of 1.
        for (int row = 0; row < 30; row++)
            game.clearSlot(row);
        Phone.press(-5);
        assertEquals(40, game.screenState);
        int id = game.pendingAction;
        Phone.press(-5);
        assertEquals(id, GameData.items[0][0]);
        Phone.press(-5);
        assertEquals(5, game.screenState);
        assertEquals(1, GameData.items[0][1]);
    }

    @Test
    public void theTrainersYesStartsTheTrainingBattleAndTheHelpPageGoesBack()
    {
        // The trainer's yes leads to state 2, and after settling to the battle, 104.
        GameScreen game = talk(34, 14, -1);
        assertEquals(42, game.screenState);
        Phone.press(-5);
        assertEquals(2, game.screenState);
        Phone.frames(1);
        Phone.settle();
        assertEquals(104, game.screenState);

        // Entering 42 with returnState 32, as from the menu, makes OK go back to 32 instead of
        // starting a battle.
        game.inputHandler.returnState = 32;
        game.screenState = 42;
        Phone.press(-5);
        assertEquals(32, game.screenState);
    }
}
