import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every text name the game builds resolves to a shipped text that its caller can read: paged
 * texts give their page count as the callers parse it, names and quest lines are one raw line.
 */
public class TextsTest
{
    /**
     * Names as the game builds them for paged texts. Every one must load and have at least one
     * non-empty page.
     */
    static final String[] PAGED = {"prologue", "ending", "tutorial_0", "scenario_0_0", "scenario_0_2",
        "scenario_0_3", "scenario_4_2", "scenario_4_5", "scenario_4_6", "scenario_4_7", "scenario_6_5",
        "scenario_6_8", "scenario_6_9", "scenario_6_11", "scenario_6_12", "scenario_7_0", "scenario_7_1",
        "scenario_7_2", "scenario_7_3", "scenario_7_4", "talk_0_104_0_0", "talk_0_4", "talk_0_101_0_0",
        "talk_0_101_0_1", "talk_0_7", "talk_0_2_100", "talk_0_2_99", "talk_0_2_0", "talk_0_2_1", "talk_0_3",
        "talk_0_8", "talk_0_10", "talk_0_9_0", "talk_0_9_1", "talk_0_5_99"};

    // the page count as the callers parse it: the two characters before the last '$'
    static int pages(String text)
    {
        // "…3$" gives 3 and "12$" gives 12. A count needs '$' and at most two digits. A text with
        // no '$' makes substring throw.
        return Integer.parseInt(text.substring(text.lastIndexOf('$') - 2, text.lastIndexOf('$')).trim());
    }

    @Test
    public void pagedTextsGiveTheirPageCountAndEveryPageHasText() throws Exception
    {
        GameScreen game = Phone.title();
        for (int i = 0; i < PAGED.length; i++)
        {
            String text = game.save.loadText(PAGED[i]);
            assertNotNull(PAGED[i], text);
            int count = pages(text);
            assertTrue(PAGED[i], count > 0);
            // the walks home count their rounds in the page count
            if (PAGED[i].startsWith("scenario_7_") && !PAGED[i].endsWith("4"))
                assertTrue(PAGED[i], count <= 5);
            for (int p = 0; p < count; p++)
                assertTrue(PAGED[i] + " page " + p, GameCanvas.pageText(text, p).length() > 0);
        }
        assertTrue(pages(game.save.readTextResource("prologue_1", 1)) > 0);
        // wrapping the text kept for it copies its bytes into chars and back
        game.save.wrapText();
        // Only the first byteCount bytes of the buffer hold the wrapped text.
        String wrapped = new String(game.save.bytes, 0, game.save.byteCount, "UTF-8");
        assertTrue(wrapped, wrapped.startsWith("0$Тьма ") && wrapped.indexOf("Я не дам им тронуть нашу деревню!") > 0);
    }

    @Test
    public void mapNamesQuestLinesAndItemNamesAreOneRawLine()
    {
        GameScreen game = Phone.title();
        for (int i = 0; i < MapsTest.REACHABLE.length; i++)
            assertRaw(game.fieldText(MapsTest.REACHABLE[i]));
        // Pairs of quest id and step whose quest line is read.
        int[][] quests = {{4, 0}, {4, 3}, {4, 6}, {6, 0}, {6, 5}, {7, 0}};
        for (int i = 0; i < quests.length; i++)
        {
            GameData.scenarioId = (byte)quests[i][0];
            GameData.scenarioStep = (byte)quests[i][1];
            assertRaw(game.questText(0));
        }
        // Item ids 0 to 105 inclusive.
        for (int id = 0; id <= 105; id++)
            assertRaw(game.itemText(id));
        // an item name read before any other text, as by a new GameSave
        game.save.byteCount = 0;
        assertRaw(game.itemText(1));
    }

    static void assertRaw(String text)
    {
        assertNotNull(text);
        // '$' marks paging and '\n' a line break, so a raw line has neither.
        assertTrue(text, text.length() > 0 && text.indexOf('$') < 0 && text.indexOf('\n') < 0);
    }
}
