/*
 * Drives real battles through the Phone harness: Phone.field places a new game's party on a map,
 * and setting screenState to 2 starts an encounter. Phone.frames advances the game, Phone.press
 * feeds key codes, and the assertions read GameData's static party arrays and GameScreen's fields.
 * The battle and tutorial helpers bring a game into state 63 or 104, fight and playTutorial play
 * it with fixed key choices, and units snapshots positions for comparison. GameData is static and
 * shared between tests, so each test sets scenarioId first and several reset scenarioStep or
 * partyJoined when they finish.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * The battle as the game runs it: a random encounter on map 6, the keys of state 63 driving the
 * hero, the result, the found item, fleeing, game over, and the rules under them.
 */
public class BattleTest
{
    // A new game's party on map 6, an encounter as the field ticker starts it, and the battle
    // running (63) with a seeded random.
    static GameScreen battle(long seed)
    {
        GameScreen game = Phone.field(6, 18, 4);
        // Seeding save.random makes the encounter, hits and damage repeat for the same seed, so
        // fixed totals such as 12 experience can be asserted.
        game.save.random = new Random(seed);
        game.screenState = 2;
        Phone.frames(1);
        Phone.settle();
        assertEquals(61, game.screenState);
        // Removing both companions and zeroing the hero's experience leaves a lone hero, so
        // experience checks count only this battle's kills.
        GameData.partyJoined[1] = 0;
        GameData.partyJoined[2] = 0;
        GameData.partyExp[0] = 0;
        Phone.frames(5);
        assertEquals(63, game.screenState);
        return game;
    }

    // How far the nearest enemy stands ahead of the hero (999: none left).
    static int nearest(GameScreen game)
    {
        int near = 999;
        for (int i = 0; i < game.enemies.length; i++)
            if (game.enemies[i] != null)
                near = Math.min(near, game.enemies[i].values[2] - game.enemyStats[0][2]);
        return near;
    }

    // Plays as a player would: walk up to the nearest enemy, one fireball, then attacks.
    static void fight(GameScreen game, int frames)
    {
        for (int f = 0; f < frames && game.screenState == 63; f++)
        {
            int[] hero = game.enemyStats[0];
            int near = nearest(game);
            // && binds tighter than ||, so the last branch attacks when the hero is idle (0), or
            // in state 3 while alive. The hero walks while more than 2 away, then casts the
            // fireball only while MP is still a full 10.
            if (hero[0] == 0 && near > 2)
                Phone.press(-4);
            else if (hero[0] == 0 && GameData.mp[0] == 10)
                Phone.press(55);
            else if (hero[0] == 0 || hero[0] == 3 && game.partyAlive[0])
                Phone.press(-5);
            Phone.frames(1);
        }
    }

    @Test
    public void anEncounterOnMap6IsFoughtAndWon()
    {
        GameData.scenarioId = 1;
        GameScreen game = battle(3);
        assertNotNull(game.enemies[0]);
        int gold = GameData.gold;
        int lowest = GameData.hp[0];
        // Fighting one frame at a time lets the lowest HP be sampled every frame; 1500 frames
        // bounds a battle that never ends.
        for (int f = 0; f < 1500 && game.screenState == 63; f++)
        {
            fight(game, 1);
            lowest = Math.min(lowest, GameData.hp[0]);
        }
        assertEquals(21, game.screenState);
        assertTrue("the enemies hit back", lowest < 45);
        // 10 minus the fireball's 4 leaves 6, so exactly one fireball was cast.
        assertEquals("the fireball cost 4 MP", 6, GameData.mp[0]);
        // The gold reward equals the battle's totalDamage.
        assertEquals(gold + game.totalDamage, GameData.gold);
        assertTrue(game.totalDamage > 0);
        assertEquals(game.accumulator, GameData.partyExp[0]);
        assertEquals("three level-2 kills", 12, game.accumulator);

        // With pendingAction 111 set, one OK leaves the result screen for the field (5).
        game.pendingAction = 111;
        Phone.frames(1);
        Phone.press(-5);
        Phone.frames(1);
        Phone.settle();
        assertEquals(5, game.screenState);
    }

    @Test
    public void aLevelUpComesAtTheThresholdAndTheSharedExperience()
    {
        GameData.scenarioId = 1;
        GameScreen game = battle(3);
        // Member 1 joins after the battle starts with 5 experience, so the two-member raise and
        // the sharing apply.
        GameData.partyJoined[1] = 1;
        GameData.partyExp[0] = 0;
        GameData.partyExp[1] = 5;
        fight(game, 1500);
        assertEquals(21, game.screenState);
        // two members: the kills' 12 experience is raised to 18 and shared by those standing
        assertEquals(12 * 150 / 100, game.accumulator);
        // The 18 goes whole to the hero when member 1 lies in state 7, otherwise 9 each.
        int share = game.accumulator / (game.enemyStats[1][0] == 7 ? 1 : 2);
        assertEquals(share, GameData.partyExp[0]);
        assertEquals(5 + share, GameData.partyExp[1]);
        // threshold 10 L^2 + 2 L: 12 at level 1, 4040 at the hero's level 20
        assertEquals(2, GameData.level[1]);
        assertEquals(1, game.levelUpFlags[1]);
        assertEquals(20, GameData.level[0]);
        // The level-up refills member 1's HP to its maximum plus the bonus summed by
        // sumStatBonus(1, 5).
        assertEquals(GameData.maxHp[1] + game.sumStatBonus(1, 5), GameData.hp[1]);
        GameData.partyJoined[1] = 0;
    }

    @Test
    public void theGuardianAndTheShadowFallToAnAttackEverySixthFrameAndAFewPotions()
    {
        // Runs step 9, then step 12; the next value, 15, ends the loop.
        for (int step = 9; step <= 12; step += 3)
        {
            GameData.scenarioId = 6;
            GameData.scenarioStep = (byte)step;
            GameScreen game = Phone.field(31, 18, 4);
            game.save.random = new Random(step);
            GameData.partyJoined[1] = 0;
            GameData.partyJoined[2] = 0;
            // ten of the new game's small potions (30 HP, 20 gold each)
            GameData.items[0][1] = 10;
            game.screenState = 2;
            Phone.frames(1);
            Phone.settle();
            Phone.frames(5);
            // Enemy slot 2's values[4] is 19 at step 9 and 20 at step 12, which tells the two
            // fights apart.
            assertEquals(step == 9 ? 19 : 20, game.enemies[2].values[4]);
            for (int f = 0; f < 600 && game.screenState == 63; f++)
            {
                int[] hero = game.enemyStats[0];
                int near = nearest(game);
                // Key 42 drinks a potion when HP drops under a third of the maximum (under 15 of
                // 45) and the hero's state is at most 1. Otherwise, every sixth frame, the hero
                // walks while more than 8 away or attacks.
                if (GameData.hp[0] < GameData.maxHp[0] / 3 && hero[0] <= 1)
                    Phone.press(42);
                else if (f % 6 == 0)
                    Phone.press(near > 8 ? -4 : -5);
                Phone.frames(1);
            }
            assertEquals(21, game.screenState);
        }
        GameData.scenarioId = 1;
        GameData.scenarioStep = 0;
    }

    @Test
    public void aFoundItemIsTakenIntoTheBagOrLeftWhenItIsFull()
    {
        GameData.scenarioId = 1;
        GameScreen game = battle(5);
        // Emptying every enemy slot ends the battle as a win within 2 frames, reaching the result
        // (21) without a fight.
        for (int i = 0; i < game.enemies.length; i++)
            game.enemies[i] = null;
        Phone.frames(2);
        assertEquals(21, game.screenState);
        // pendingAction 6 puts item 6 on the result screen; OK opens the found-item prompt (22),
        // and the second OK takes it, which flips useItem(6, false) to true.
        game.pendingAction = 6;
        Phone.press(-5);
        Phone.frames(1);
        assertEquals(22, game.screenState);
        assertFalse(game.useItem(6, false));
        Phone.press(-5);
        assertTrue(game.useItem(6, false));
        Phone.settle();
        assertEquals(5, game.screenState);

        game = battle(6);
        // All 30 bag slots hold item 50, so the bag has no room and item 6 is left behind.
        for (int i = 0; i < 30; i++)
        {
            GameData.items[i][0] = 50;
            GameData.items[i][1] = 1;
        }
        for (int i = 0; i < game.enemies.length; i++)
            game.enemies[i] = null;
        Phone.frames(2);
        game.pendingAction = 6;
        Phone.press(-5);
        Phone.frames(1);
        Phone.press(-5);
        assertFalse(game.useItem(6, false));
        Phone.settle();
        assertEquals(5, game.screenState);
    }

    @Test
    public void walkingBackFarEnoughFleesWithThePenaltyUnlessTheFightForbidsIt()
    {
        GameData.scenarioId = 1;
        GameScreen game = battle(7);
        GameData.partyExp[0] = 1000;
        int gold = GameData.gold;
        int penalty = game.totalDamage;
        int power = 0;
        for (int i = 0; i < game.enemies.length; i++)
            if (game.enemies[i] != null)
                power += (game.enemies[i].level * game.enemies[i].level + game.enemies[i].level) / 2;
        for (int f = 0; f < 200 && game.screenState == 63; f++)
        {
            // Key -3 walks back, and it is pressed only while the hero is idle.
            if (game.enemyStats[0][0] == 0)
                Phone.press(-3);
            Phone.frames(1);
        }
        assertEquals(21, game.screenState);
        // stepCounter reads 2 after the flee.
        assertEquals(2, game.stepCounter);
        // When totalDamage is 0 the flee costs power / 2 experience; otherwise gold drops by the
        // totalDamage read before the fight.
        if (game.totalDamage == 0)
            assertEquals(1000 - power / 2, GameData.partyExp[0]);
        else
            assertEquals(gold - penalty, GameData.gold);

        // Scenario 6 at step 9 forbids fleeing. HP is reset to 45 every frame so the hero
        // survives, and after 200 frames the battle is still running with battleTimer past 560.
        GameData.scenarioId = 6;
        GameData.scenarioStep = 9;
        game = battle(7);
        for (int f = 0; f < 200 && game.screenState == 63; f++)
        {
            if (game.enemyStats[0][0] == 0)
                Phone.press(-3);
            GameData.hp[0] = 45;
            Phone.frames(1);
        }
        assertEquals(63, game.screenState);
        assertTrue(game.battleTimer > 560);
        GameData.scenarioId = 1;
        GameData.scenarioStep = 0;
    }

    @Test
    public void aWipedPartyShowsGameOverAndGoesBackToTheTitle()
    {
        GameData.scenarioId = 1;
        GameScreen game = battle(8);
        // With 1 HP and no keys pressed, the enemies knock out the lone hero (state 7), and the
        // game-over screen (28) follows.
        GameData.hp[0] = 1;
        for (int f = 0; f < 2000 && game.screenState == 63; f++)
            Phone.frames(1);
        assertEquals(28, game.screenState);
        assertEquals(7, game.enemyStats[0][0]);
        Phone.press(-5);
        Phone.frames(1);
        assertEquals("no key before game over stands", 28, game.screenState);
        // OK is taken only once encounterPhase reaches 2, and then leads to the title (3) with the
        // party emptied.
        for (int f = 0; f < 50 && game.encounterPhase != 2; f++)
            Phone.frames(1);
        Phone.press(-5);
        Phone.settle();
        assertEquals(3, game.screenState);
        assertEquals(0, GameData.partyJoined[0]);
    }

    @Test
    public void aCompanionRecoversFromAHitAndAKnockedOutOneFallsSoTheWipeEndsTheGame()
    {
        GameData.scenarioId = 1;
        GameScreen game = battle(8);
        GameData.partyJoined[1] = 1;
        // A companion in state 4 is back to 0 within 4 frames, and one in state 6 falls to 7
        // within 8. With the hero also at 7, the party is wiped.
        game.enemyStats[1][0] = 4;
        Phone.frames(4);
        assertEquals(0, game.enemyStats[1][0]);
        game.enemyStats[1][0] = 6;
        Phone.frames(8);
        assertEquals(7, game.enemyStats[1][0]);
        game.enemyStats[0][0] = 7;
        Phone.frames(1);
        assertEquals(28, game.screenState);
    }

    @Test
    public void theKeysFollowTheHitDamageAndCostRules()
    {
        GameData.scenarioId = 1;
        GameScreen game = battle(9);
        Avatar enemy = game.enemies[0];
        // a party hit: level / 3 + attack / 3 + the weapon's 2..5, whatever the enemy's defence
        int hp = enemy.values[8];
        enemy.values[9] = 0;
        game.battle.applySkillEffect(0, 0, 999, 0, 0);
        int damage = hp - enemy.values[8];
        // The bounds are 6 + 11 + 2 = 19 and (6 + 11 + 5) * 120 / 100 = 26, allowing up to a fifth
        // extra on top.
        assertTrue(damage >= 20 / 3 + 33 / 3 + 2 && damage <= (20 / 3 + 33 / 3 + 5) * 120 / 100);
        // an enemy far stronger is still hit half the time; a guarding hero is never hit
        enemy.values[9] = 10000;
        int hits = 0;
        for (int i = 0; i < 200; i++)
        {
            enemy.values[8] = 1000;
            if (game.battle.rollHit(0, 0, 0, 0) != 0)
                hits++;
        }
        // Over 200 rolls, from 71 to 129 hits counts as roughly half.
        assertTrue(hits > 70 && hits < 130);
        // In hero state 9 with a last argument of 1, rollHit always returns 0.
        game.enemyStats[0][0] = 9;
        for (int i = 0; i < 50; i++)
            assertEquals(0, game.battle.rollHit(0, 0, 0, 1));

        // skills cost MP and are refused without it; the fireball flies and hits the enemy
        game.enemyStats[0][0] = 0;
        // The enemy stands far off at 150, so the fireball must fly. 5 MP pays the 4 it costs,
        // leaving 1 and hero state 5; the second press is refused because 1 is below 4.
        enemy.values[2] = 150;
        enemy.values[8] = 1000;
        enemy.values[9] = 0;
        GameData.mp[0] = 5;
        Phone.press(55);
        assertEquals(1, GameData.mp[0]);
        assertEquals(5, game.enemyStats[0][6]);
        Phone.press(55);
        assertEquals(1, GameData.mp[0]);
        // Waits up to 12 frames for the fireball to land.
        for (int f = 0; f < 12 && enemy.values[8] == 1000; f++)
            Phone.frames(1);
        assertTrue(enemy.values[8] < 1000);
        assertEquals(0, game.partyActive[0]);
    }

    @Test
    public void theTrainersTutorialShowsItsStepsThenLetsThePlayerDoThemAndEnds()
    {
        GameScreen game = tutorial();
        StringBuffer steps = new StringBuffer();
        // Records each new saveSlot value once, in order, as the tutorial's shown steps, until
        // step 15.
        for (int f = 0; f < 400 && game.saveSlot != 15; f++)
        {
            if (steps.length() == 0 || !steps.toString().endsWith(" " + game.saveSlot))
                steps.append(" " + game.saveSlot);
            // At step 30 a walk key and 3 frames must not leave the page; only OK moves on.
            if (game.saveSlot == 30)
            {
                Phone.press(-4);
                Phone.frames(3);
                assertEquals("only OK goes on", 30, game.saveSlot);
                Phone.press(-5);
            }
            Phone.frames(1);
        }
        assertEquals(" 30 1 3 9 11 13", steps.toString());
        // The shown skill step cost 4 MP (10 to 6). OK at step 15 ends the first round
        // (battleRound 0) and restores MP to 10.
        assertEquals(6, GameData.mp[0]);
        Phone.press(-5);
        Phone.frames(2);
        assertEquals(0, game.battleRound);
        assertEquals(10, GameData.mp[0]);

        // the second round waits for the player's own keys
        playTutorial(game);
        assertEquals(5, game.screenState);
        assertEquals(45, GameData.hp[0]);
        assertEquals(10, GameData.mp[0]);
    }

    @Test
    public void theTutorialRunsToTheFieldWithoutTheMpItsSkillStepCosts()
    {
        GameScreen game = tutorial();
        // With no MP and 1 HP, the player's round must still reach the field.
        GameData.mp[0] = 0;
        GameData.hp[0] = 1;
        playTutorial(game);
        assertEquals(5, game.screenState);
    }

    // A new game's party on map 0 in the trainer's tutorial, as his offer (42) starts it.
    static GameScreen tutorial()
    {
        GameData.scenarioId = 1;
        GameScreen game = Phone.field(0, 20, 22);
        game.textBuffer = game.save.loadText("tutorial_0");
        // battleRound 1 is the shown round, and saveSlot is its step counter starting at 0.
        // talkTarget 104 becomes the screen state once screenState 2 has run.
        game.battleRound = 1;
        game.saveSlot = 0;
        game.talkTarget = 104;
        game.screenState = 2;
        Phone.frames(1);
        Phone.settle();
        assertEquals(104, game.screenState);
        return game;
    }

    // Plays the tutorial to its end as a player would: OK on its pages, then each step's keys.
    static void playTutorial(GameScreen game)
    {
        for (int f = 0; f < 1200 && game.screenState == 104; f++)
        {
            int step = game.saveSlot;
            int[] hero = game.enemyStats[0];
            // near is 0 without an enemy, so the walk-closer branch never fires then. Step 1
            // presses -4, step 3 presses -3, and step 13 casts with 55.
            int near = game.enemies[0] == null ? 0 : game.enemies[0].values[2] - hero[2];
            if (step == 30 || step == 15)
                Phone.press(-5);
            else if (step == 11 && hero[0] == 3 && game.partyAlive[0])
                Phone.press(-5);
            else if (f % 8 == 0 && hero[0] == 0)
                Phone.press(step == 1 ? -4 : step == 3 ? -3 : near > 2 ? -4 : step == 13 ? 55 : -5);
            Phone.frames(1);
        }
        Phone.settle();
    }

    // HP, then each enemy's place, state and step in it
    static String units(GameScreen game)
    {
        // For example "45 40/0/3": HP, then place, state and step of each living enemy.
        StringBuffer s = new StringBuffer().append(GameData.hp[0]);
        for (int i = 0; i < game.enemies.length; i++)
            if (game.enemies[i] != null)
                s.append(" " + game.enemies[i].values[2] + "/" + game.enemies[i].values[0] + "/" + game.enemies[i].values[5]);
        return s.toString();
    }

    @Test
    public void theRightSoftKeyPausesTheBattleUntilItIsPressedAgain()
    {
        GameData.scenarioId = 1;
        GameScreen game = battle(3);
        // 10 frames first let the units start moving before the pause.
        Phone.frames(10);
        Phone.press(-7);
        String paused = units(game);
        Phone.frames(60);
        // Sixty paused frames change nothing; after the second press, sixty frames do change the
        // snapshot.
        assertEquals(paused, units(game));
        Phone.press(-7);
        Phone.frames(60);
        assertFalse(paused.equals(units(game)));
    }
}
