/*
 * Drives the field menu with Phone's simulated key presses and frames, the way a player would.
 * Each test starts from menu(), which resets quest progress, party and formation so that no test
 * inherits another's state. choose and back follow each key with one frame, so the new screen
 * takes over before the asserts read screenState, cursor or GameData. The asserts check both the
 * screen reached and what changed in GameData: item rows, gold, hit points, attack and the two
 * formation arrays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The field menu (32) and its screens, driven by keys as a player drives them. GameScreen.paint
 * swallows exceptions, so each test also calls its screen's draw method once directly.
 */
public class FieldMenuTest
{
    // A new game on map 0 at quest 4 step 0, the hero alone in the default formation, with the
    // field menu opened by the left soft key.
    static GameScreen menu()
    {
        // Quest id and step are static GameData, so they are set before Phone.field builds the
        // map, or the previous test's quest would carry over.
        GameData.scenarioId = 4;
        GameData.scenarioStep = 0;
        GameScreen game = Phone.field(0, 20, 22);
        // Clearing partyJoined for members 1 and 2 and calling resetOrder leaves the hero alone in
        // the default order; tests that need a second member set partyJoined[1] again afterwards.
        GameData.partyJoined[1] = 0;
        GameData.partyJoined[2] = 0;
        game.resetOrder();
        Phone.press(-6);
        Phone.frames(1);
        // Fails at once if the left soft key did not open the menu, so every test starts from
        // state 32.
        assertEquals(32, game.screenState);
        return game;
    }

    // Moves the cursor down by rows and chooses with the left soft key (OK in these screens).
    static void choose(int rows)
    {
        for (int i = 0; i < rows; i++)
            Phone.press(-2);
        // With zero rows this chooses the top row; the frame after the press lets the chosen
        // screen take over before the caller asserts.
        Phone.press(-6);
        Phone.frames(1);
    }

    static void back()
    {
        // The right soft key steps back one screen; from the menu it closes to the field, state 5.
        Phone.press(-7);
        Phone.frames(1);
    }

    @Test
    public void theMenuOpensItsScreensComesBackToTheirRowAndClosesToTheField()
    {
        GameScreen game = menu();
        game.gameCanvas.drawMenu();
        // Row 0 opens state 18, the status page that the next test steps through.
        choose(0);
        assertEquals(18, game.screenState);
        back();
        assertEquals(32, game.screenState);
        choose(3);
        assertEquals(30, game.screenState);
        game.gameCanvas.drawSkills();
        back();
        assertEquals(32, game.screenState);
        // Coming back from skills leaves the cursor on row 3, the row that opened it, instead of
        // the top row.
        assertEquals(3, game.inputHandler.cursor);
        back();
        assertEquals(5, game.screenState);

        // The menu is opened again from the field; the screen behind row 6 records 32 as
        // returnState, so it comes back to the menu, and starts at cursorIndex 0.
        Phone.press(-6);
        Phone.frames(1);
        choose(6);
        assertEquals(35, game.screenState);
        assertEquals(32, game.inputHandler.returnState);
        assertEquals(0, game.cursorIndex);
    }

    @Test
    public void theStatusPageStepsThroughTheMembersInTheParty()
    {
        GameScreen game = menu();
        // Member 1 is marked joined after menu(), giving two members, so stepping wraps between 0
        // and 1.
        GameData.partyJoined[1] = 1;
        choose(0);
        game.gameCanvas.drawStatus();
        KeyHandler keys = game.inputHandler;
        assertEquals(0, keys.member);
        // -4 steps forward and wraps from 1 to 0; -3 steps backward, so from 0 it wraps round to
        // the last member, 1.
        Phone.press(-4);
        assertEquals(1, keys.member);
        Phone.press(-4);
        assertEquals(0, keys.member);
        Phone.press(-3);
        assertEquals(1, keys.member);
    }

    @Test
    public void equippingAStrongerWeaponRaisesAttackAndTakingItOffLowersIt()
    {
        GameScreen game = menu();
        // The baseline is taken after item 12 is added but before it is worn: base attack plus
        // sumStatBonus for member 0 and index 7, the same sum the later asserts compare.
        game.addItem(12, true);
        int attack = GameData.attack[0] + game.sumStatBonus(0, 7);
        // Menu row 1, then row 0, lead to the list that bagRows(true) describes, with item 12 in
        // its first row and item 111 in its second.
        choose(1);
        choose(0);
        game.gameCanvas.drawEquipment();
        int[] rows = game.inputHandler.bagRows(true);
        assertEquals(12, GameData.items[rows[0]][0]);
        assertEquals(111, GameData.items[rows[1]][0]);
        // Wearing item 12 puts it in row 30 and moves the item worn before, 9, back into bag row
        // 2. Item 12 gives 6 more attack than the baseline.
        choose(0);
        assertEquals(12, GameData.items[30][0]);
        assertEquals(9, GameData.items[2][0]);
        assertEquals(attack + 6, GameData.attack[0] + game.sumStatBonus(0, 7));

        // Choosing list row 1 puts item 111 in row 30, which leaves attack 2 below the baseline, 8
        // below item 12.
        choose(0);
        choose(1);
        assertEquals(111, GameData.items[30][0]);
        assertEquals(attack - 2, GameData.attack[0] + game.sumStatBonus(0, 7));
        back();
        assertEquals(32, game.screenState);
    }

    @Test
    public void aPotionHealsUpToTheMaximumAndIsUsedUpWhileTheFeatherNeedsAFallenMember()
    {
        GameScreen game = menu();
        // hp 10 and a stack of 2 in row 0 allow two uses; item 7 is added as a second bag row for
        // the feather part.
        GameData.hp[0] = 10;
        GameData.items[0][1] = 2;
        game.addItem(7, false);
        // Row 2 opens the items screen; there the first choose(0) picks the item and the second
        // picks the member, which raises hp from 10 to 40.
        choose(2);
        game.gameCanvas.drawItemMenu();
        choose(0);
        game.gameCanvas.drawItemMenu();
        choose(0);
        assertEquals(40, GameData.hp[0]);
        assertEquals(1, GameData.items[0][1]);
        // The second use caps hp at maxHp plus the index-5 bonus instead of adding the full
        // amount. It also uses up the stack, so row 0 then holds item 3.
        choose(0);
        choose(0);
        assertEquals(GameData.maxHp[0] + game.sumStatBonus(0, 5), GameData.hp[0]);
        assertEquals(3, GameData.items[0][0]);

        // Choosing member 0, who is still standing, leaves phase at 1 and item 7 unused in row 1.
        choose(1);
        assertEquals(7, GameData.items[game.inputHandler.slot][0]);
        choose(0);
        assertEquals(1, game.inputHandler.phase);
        assertEquals(7, GameData.items[1][0]);
    }

    @Test
    public void theQuestPageShowsTheCurrentQuest()
    {
        GameScreen game = menu();
        // Row 4 opens the quest page, state 39, whose log must equal questText(0) and contain the
        // expected place name.
        choose(4);
        assertEquals(39, game.screenState);
        assertEquals(game.questText(0), game.inputHandler.questLog);
        assertTrue(game.inputHandler.questLog.indexOf("Пещере духов") >= 0);
        game.gameCanvas.drawQuests();
        back();
        assertEquals(32, game.screenState);
    }

    @Test
    public void aFormationSwapKeepsBothOrdersInverseAndPlacesTheNextBattle()
    {
        GameScreen game = menu();
        // The try/finally restores the default order, because the swap would otherwise carry over
        // into later tests.
        GameData.partyJoined[1] = 1;
        try
        {
            // Menu rows 5, 0 and 2 reach the formation screen, 103, where choosing row 2 swaps
            // slots 0 and 2.
            choose(5);
            game.gameCanvas.drawPartyMenu();
            choose(0);
            choose(2);
            assertEquals(103, game.screenState);
            game.gameCanvas.drawFormation();
            // After the swap, slotOrder maps 0 to 2 and slotIndex maps 2 back to 0, so applying
            // one array after the other returns each index.
            choose(2);
            assertEquals(2, game.slotOrder[0]);
            assertEquals(0, game.slotIndex[2]);
            assertEquals(0, game.slotOrder[game.slotIndex[0]]);
            assertEquals(2, game.slotIndex[game.slotOrder[2]]);
            back();
            assertEquals(101, game.screenState);
            back();
            back();
            assertEquals(5, game.screenState);

            // Setting talkTarget 0 and forcing state 2 starts a battle, which reaches state 61
            // after settling.
            game.talkTarget = 0;
            game.screenState = 2;
            Phone.frames(1);
            Phone.settle();
            assertEquals(61, game.screenState);
            // The hero's entry is slotIndex[0], here 2, which holds 60, while entry 0 holds -10;
            // so the battle placed the hero by the swapped order.
            assertEquals(-10, game.enemyStats[0][2]);
            assertEquals(60, game.enemyStats[game.slotIndex[0]][2]);
            // Four more frames reach state 63, and both arrays still hold the swap, so the battle
            // does not reset the order.
            Phone.frames(4);
            assertEquals(63, game.screenState);
            assertEquals(2, game.slotOrder[0]);
            assertEquals(0, game.slotIndex[2]);
        }
        finally
        {
            game.resetOrder();
        }
    }

    @Test
    public void sellingAddsHalfThePriceLowersTheStackClearsTheRowAndSortsTheBag()
    {
        GameScreen game = menu();
        // Row 0 gets a stack of 2 and item 12 is added. Setting returnState 29 and cursor 0 before
        // state 54 opens the sell screen as the shop does, so back returns to 29.
        GameData.items[0][1] = 2;
        game.addItem(12, true);
        int gold = GameData.gold;
        game.inputHandler.returnState = 29;
        game.inputHandler.cursor = 0;
        game.screenState = 54;
        Phone.frames(1);
        game.gameCanvas.drawSell();
        // Row 0's item costs 20 in the shop, so selling one pays half, 10, and its stack drops
        // from 2 to 1.
        choose(0);
        assertEquals(gold + 10, GameData.gold);
        assertEquals(1, GameData.items[0][1]);
        // The sale from row 1 pays 15. The bag is then sorted again, leaving items 12 and 111 in
        // rows 1 and 2.
        choose(1);
        assertEquals(gold + 10 + 15, GameData.gold);
        assertEquals(12, GameData.items[1][0]);
        assertEquals(111, GameData.items[2][0]);
        back();
        assertEquals(29, game.screenState);
    }
}
