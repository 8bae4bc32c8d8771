/*
 * Checks the map data by loading each map with loader.setupMapData and scanning its byte layers
 * directly, without key presses. The exit test searches map by map: exitsOnFoot floods free cells
 * from a start and collects the exit tiles 81 to 90. handleAnswer(2, tile) then places the hero on
 * the target map, and each map not seen before is queued with its landing cell. Finally every exit
 * is checked for a way back, so each map reached must lead on foot to the map it came from.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The shipped maps: every reachable map loads its four layers, and every exit found on foot leads
 * through handleAnswer to a free landing cell, from which the way back is found on foot.
 */
public class MapsTest
{
    /**
     * The maps reached from map 0 in quests 6 and 7 together; each quest reaches seven of them,
     * with 31 in one quest and 34 in the other.
     */
    static final int[] REACHABLE = {0, 6, 13, 14, 18, 30, 31, 34};

    @Test
    public void everyReachableMapLoadsItsFourLayers()
    {
        GameScreen game = Phone.title();
        for (int i = 0; i < REACHABLE.length; i++)
        {
            GameData.mapId = (byte)REACHABLE[i];
            game.loader.setupMapData(2, 0);
            byte[][][] layers = {game.eventMap, game.collisionMap, game.triggerMap, game.mapTiles};
            for (int l = 0; l < layers.length; l++)
                assertTrue("map " + REACHABLE[i] + " layer " + l, used(layers[l]));
            // A set tileImages[0][0] shows the tile images were loaded together with the map.
            assertNotNull(game.gameCanvas.tileImages[0][0]);
            // Counts tile 45 over the 40 by 50 grid: maps below 31 hold exactly one, maps 31 and
            // 34 none.
            int chests = 0;
            for (int y = 0; y < 50; y++)
                for (int x = 0; x < 40; x++)
                    chests += game.mapTiles[y][x] == 45 ? 1 : 0;
            assertEquals("chests on map " + REACHABLE[i], REACHABLE[i] < 31 ? 1 : 0, chests);
        }
    }

    @Test
    public void everyExitLeadsToAFreeLandingCellAndBack()
    {
        GameScreen game = Phone.title();
        for (int quest = 6; quest <= 7; quest++)
        {
            // quest 6 leads from map 30 to map 31, quest 7 to map 34
            GameData.scenarioId = (byte)quest;
            Map<Integer, List<Integer>> exits = new HashMap<Integer, List<Integer>>();
            List<int[]> todo = new ArrayList<int[]>();
            todo.add(new int[] {0, 20, 22});
            exits.put(0, new ArrayList<Integer>());
            while (!todo.isEmpty())
            {
                // remove(0) takes the oldest entry, so maps are visited in the order they were
                // found.
                int[] at = todo.remove(0);
                for (int tile : exitsOnFoot(game, at[0], at[1], at[2]))
                {
                    // mapId is set again before each exit because handleAnswer changes it to the
                    // target map.
                    GameData.mapId = (byte)at[0];
                    game.handleAnswer(2, (byte)tile);
                    int x = GameData.playerX;
                    int y = GameData.playerY;
                    // The landing must be free and below 81, not itself an exit, or the hero would
                    // leave again on arrival.
                    assertTrue("landing from map " + at[0] + " exit " + tile, free(game, x, y) && game.mapTiles[y][x] < 81);
                    exits.get(at[0]).add((int)GameData.mapId);
                    if (!exits.containsKey((int)GameData.mapId))
                    {
                        exits.put((int)GameData.mapId, new ArrayList<Integer>());
                        todo.add(new int[] {GameData.mapId, x, y});
                    }
                }
            }
            // Seven distinct maps per quest, map 0 included.
            assertEquals(7, exits.size());
            for (Integer map : exits.keySet())
                for (Integer to : exits.get(map))
                    assertTrue("back from " + to + " to " + map, exits.get(to).contains(map));
        }
    }

    static boolean used(byte[][] layer)
    {
        for (int y = 0; y < layer.length; y++)
            for (int x = 0; x < layer[y].length; x++)
                if (layer[y][x] != 0)
                    return true;
        return false;
    }

    /**
     * A cell is free when it has no collision and its tile is below 1 or above 50, so tiles 1 to
     * 50, chest 45 among them, block the walk.
     */
    static boolean free(GameScreen game, int x, int y)
    {
        return game.collisionMap[y][x] == 0 && (game.mapTiles[y][x] < 1 || game.mapTiles[y][x] > 50);
    }

    // Loads the map and walks from (x, y) over free cells; returns the exit tiles stepped onto.
    static int[] exitsOnFoot(GameScreen game, int map, int x, int y)
    {
        GameData.mapId = (byte)map;
        game.loader.setupMapData(2, 0);
        // seen is indexed [y][x] over 50 rows of 40 cells, matching the map layers.
        boolean[][] seen = new boolean[50][40];
        List<int[]> cells = new ArrayList<int[]>();
        List<Integer> found = new ArrayList<Integer>();
        cells.add(new int[] {x, y});
        seen[y][x] = true;
        while (!cells.isEmpty())
        {
            int[] c = cells.remove(0);
            int tile = game.mapTiles[c[1]][c[0]];
            // An exit tile ends the walk along that path: it is recorded once and its neighbours
            // are not explored.
            if (tile >= 81 && tile <= 90)
            {
                if (!found.contains(tile))
                    found.add(tile);
                continue;
            }
            int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int s = 0; s < 4; s++)
            {
                int nx = c[0] + steps[s][0];
                int ny = c[1] + steps[s][1];
                if (!seen[ny][nx] && free(game, nx, ny))
                {
                    seen[ny][nx] = true;
                    cells.add(new int[] {nx, ny});
                }
            }
        }
        int[] tiles = new int[found.size()];
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = found.get(i);
        return tiles;
    }
}
