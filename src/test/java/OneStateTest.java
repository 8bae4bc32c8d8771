import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * Calls that reached the wrong method: the map music starts after a load, and a fled battle
 * charges its penalty once. (SaveLoadTest shows the gameplay names and the save records are one
 * variable.)
 */
public class OneStateTest
{
    @Test
    public void aLoadedMapStartsTheMusicPlayMusicForPicks()
    {
        GameScreen game = Phone.field(18, 14, 20);
        // Each map load starts the map's own music: field_3 on map 18, then field_1 after moving
        // to map 6.
        assertEquals("/sound/field_3.mid", game.soundPlayer.path);
        Phone.field(6, 18, 4);
        assertEquals("/sound/field_1.mid", game.soundPlayer.path);
    }

    @Test
    public void aFledBattleChargesItsPenaltyOnce()
    {
        GameData.scenarioId = 1;
        GameScreen game = Phone.field(6, 18, 4);
        // A fixed seed makes the flee penalty the same on every run.
        game.save.random = new Random(1);
        GameData.gold = 5000;
        GameData.partyExp[0] = 500;
        game.screenState = 2;
        Phone.frames(1);
        Phone.settle();
        assertEquals(61, game.screenState);

        game.battleTimer = 561;
        game.processTurn(6);
        assertEquals(21, game.screenState);
        int gold = GameData.gold;
        int exp = GameData.partyExp[0];
        assertTrue(gold < 5000 || exp < 500);

        // The next frame leaves the battle for the field; gold and experience must not drop a
        // second time.
        game.actionCounter = 1;
        Phone.frames(1);
        Phone.settle();
        assertEquals(5, game.screenState);
        assertEquals(gold, GameData.gold);
        assertEquals(exp, GameData.partyExp[0]);
    }
}
