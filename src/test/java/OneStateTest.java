import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * One state for each thing: the gameplay names and the save records are one variable, the map
 * music starts after a load, and a fled battle charges its penalty once.
 */
public class OneStateTest
{
    @Test
    public void gameplayValuesGoThroughTheSaveRecordsUnchanged()
    {
        GameScreen game = Phone.title();
        game.initData();
        GameData.level[0] = 23;
        GameData.hp[0] = 41;
        GameData.maxHp[0] = 60;
        GameData.mp[1] = 7;
        GameData.attack[2] = 19;
        GameData.partyExp[0] = 4321;
        GameData.gold = 777;
        GameData.playerX = 17;
        GameData.playerY = 31;
        GameData.mapId = 13;
        game.addItem(2, false);
        byte[] row = GameData.items[1];
        game.dice.saveGameData((short)1);
        game.dice.savePlayerInfo((short)1);
        game.dice.saveInventory((short)1);

        game.resetAll();
        assertEquals(0, GameData.gold);
        game.dice.loadGameData((short)1);
        game.dice.loadPlayerInfo((short)1);
        game.dice.loadInventory((short)1);

        assertEquals(23, GameData.level[0]);
        assertEquals(41, GameData.hp[0]);
        assertEquals(60, GameData.maxHp[0]);
        assertEquals(7, GameData.mp[1]);
        assertEquals(19, GameData.attack[2]);
        assertEquals(4321, GameData.partyExp[0]);
        assertEquals(777, GameData.gold);
        assertEquals(17, GameData.playerX);
        assertEquals(31, GameData.playerY);
        assertEquals(13, GameData.mapId);
        assertEquals(1, GameData.partyJoined[0]);
        assertArrayEquals(row, GameData.items[1]);
        assertEquals(9, GameData.items[30][0]);
    }

    @Test
    public void aLoadedMapStartsTheMusicPlayMusicForPicks()
    {
        GameScreen game = Phone.field(18, 14, 20);
        assertEquals("/sound/field_3.mid", game.soundPlayer.path);
        Phone.field(6, 18, 4);
        assertEquals("/sound/field_1.mid", game.soundPlayer.path);
    }

    @Test
    public void aFledBattleChargesItsPenaltyOnce()
    {
        GameData.scenarioId = 1;
        GameScreen game = Phone.field(6, 18, 4);
        game.dice.random = new Random(1);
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

        game.actionCounter = 1;
        Phone.frames(1);
        Phone.settle();
        assertEquals(5, game.screenState);
        assertEquals(gold, GameData.gold);
        assertEquals(exp, GameData.partyExp[0]);
    }
}
