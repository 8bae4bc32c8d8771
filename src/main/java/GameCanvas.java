import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws every screen of the game into game.graphics: the images that the loaders fill, the field
 * and the battle, text pages, lists and menus.
 */
public class GameCanvas
{
    GameScreen game;

    int width;
    int height;
    int centerX;
    int centerY;
    int screenWidth;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // always loaded
    Image barFrame;
    Image faceImage;
    Image[] digits = new Image[4];
    Image arrowImage;
    Image[] barImages = new Image[2];
    Image backdrop;
    Image cursorImage2;
    Image digitsImage2;
    Image[] dialogImages = new Image[3];
    Image highlightImage;

    // title and ending
    Image introImage;
    Image[] menuTextImages = new Image[6];
    Image[] arrowImages = new Image[2];
    Image[] bagImages = new Image[1];
    Image[] itemLayer = new Image[1];

    // bag and menus
    Image[] charImages = new Image[5];
    Image[] cellImages = new Image[2];
    Image nameImage;

    // field
    Image[] heroFrames = new Image[12];
    Image[] npcImages = new Image[47];
    Image helpImage;
    Image fieldKeysImage;
    Image keyRectImage;
    Image worldMapImage;
    Image[][] tileImages = {new Image[120], new Image[127], new Image[125]};

    // battle
    Image[] hudImages = new Image[6];
    Image[] actionFrames = new Image[25];
    Image[] swordFrames = new Image[15];
    Image[] swordEffects = new Image[13];
    Image[] effectFrames = new Image[7];
    Image[] caseImages = new Image[8];
    Image[] monsterEffects = new Image[23];
    Image levelUpImage;
    Image battleMapImage;
    Image actionKeysImage;
    Image hpMpCheckImage;
    Image dummyImage;
    Image[] gameOverImages = new Image[3];

    public GameCanvas(GameScreen game)
    {
        this.game = game;
        width = game.screenWidth;
        height = game.screenHeight;
        screenWidth = width;
        centerX = width / 2;
        centerY = height / 2;
        // the pause overlay that MainCanvas draws over the screen
        highlightImage = Image.createImage(80, 24);
        Graphics g = highlightImage.getGraphics();
        g.setColor(0x182858);
        g.fillRect(0, 0, 80, 24);
        g.setColor(0xFFFFFF);
        g.drawRect(0, 0, 79, 23);
        g.setFont(font);
        g.drawString("Пауза", 40, 12 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Opens a resource of the program and returns it whole in memory, or null when it is missing.
     * The callers read it with available() and single reads, and some of them pass classes that
     * cannot see the program's resources, so the class argument is not used.
     */
    static InputStream getResource(Class c, String name)
    {
        try
        {
            // Only this class is used to look up the resource, whatever class is passed.
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole stream is copied into memory, so callers can trust available() to give the
            // full length.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return new ByteArrayInputStream(out.toByteArray());
        }
        catch (Exception e)
        {
            // A read error gives null, the same as a missing resource.
            return null;
        }
    }

    static long currentTime()
    {
        return System.currentTimeMillis();
    }

    // The callers skip their work when these answer true; nothing in the game asks them to.
    static boolean verifyKeyFive()
    {
        return false;
    }

    static boolean verifyKeySeven()
    {
        return false;
    }

    // ===== shared drawing =====

    /**
     * Copies the w x h rectangle at (srcX, srcY) of the image to (x, y).
     */
    void drawImagePart(Image img, int x, int y, int w, int h, int srcX, int srcY)
    {
        // Regions that reach past the image are skipped, since drawRegion throws
        // IllegalArgumentException for them.
        if (img == null || srcX + w > img.getWidth() || srcY + h > img.getHeight())
            return;
        game.graphics.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawImage(Image img, int x, int y, int anchor)
    {
        if (img != null)
            game.graphics.drawImage(img, x, y, anchor);
    }

    /**
     * The field: ground, walls and overlay layers from the tile packs, the figures of the logic
     * layer, and the hero at the centre (or off centre by the scroll at the map's edges).
     */
    void drawField()
    {
        Graphics g = game.graphics;
        byte[][] ground = game.eventMap;
        byte[][] walls = game.collisionMap;
        byte[][] overlay = game.triggerMap;
        byte[][] logic = game.mapTiles;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (ground == null || walls == null || overlay == null || logic == null)
            return;
        // This puts the cell at column halfCellX with its left edge at centerX - 8, so that it is
        // centred on screen; each unit of pendingDx or pendingDy moves the map by half a cell (8
        // pixels). For example, with centerX 88 and halfCellX 5, the origin is 88 - 80 - 8 = 0.
        int ox = centerX - game.halfCellX * 16 - 8 + game.pendingDx * 8;
        int oy = centerY - game.halfCellY * 16 - 8 + game.pendingDy * 8;
        // The loops start at -1 and include viewHalfW and viewHalfH, one cell more on each side,
        // so cells that are partly scrolled in still get drawn.
        for (int row = -1; row <= game.viewHalfH; row++)
            for (int col = -1; col <= game.viewHalfW; col++)
            {
                int y = GameData.viewTileY + row;
                int x = GameData.viewTileX + col;
                // Cells outside the map are skipped and stay black from the clear above.
                if (y < 0 || x < 0 || y >= ground.length || x >= ground[y].length)
                    continue;
                int sx = ox + col * 16;
                int sy = oy + row * 16;
                drawTile(tileImages[0], ground[y][x], sx, sy, 0x3C8C3C);
                // Wall and overlay value 0 means an empty cell, so nothing is drawn there; the
                // ground is always drawn.
                if (walls[y][x] != 0)
                    drawTile(tileImages[1], walls[y][x], sx, sy, 0x707070);
                if (overlay[y][x] != 0)
                    drawTile(tileImages[2], overlay[y][x], sx, sy, 0x1E5A1E);
                int figure = logic[y][x];
                // Figure 0 is an empty cell; ids past the end of npcImages are not drawn.
                if (figure > 0 && figure < npcImages.length)
                    drawTile(npcImages, figure, sx, sy, 0xC040C0);
            }
        int step = 0;
        // Walking frames 1 and 2 appear only while fleeing and moveFlag is odd: moveFlag 1 gives
        // frame 1, any other odd value gives frame 2.
        if (game.fleeing && game.moveFlag % 2 == 1)
            step = game.moveFlag == 1 ? 1 : 2;
        int hx = centerX - 8 + GameData.scrollX * 8;
        int hy = centerY - 8 + GameData.scrollY * 8;
        // There are three frames per direction in the 12 images, so moveDirX must stay in 0..3.
        drawTile(heroFrames, game.moveDirX * 3 + step, hx, hy, 0xD03030);
    }

    // One 16x16 cell from a tile array; a plain square where the image is missing.
    void drawTile(Image[] images, int index, int x, int y, int color)
    {
        if (index >= 0 && index < images.length && images[index] != null)
            game.graphics.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
        else
        {
            game.graphics.setColor(color);
            game.graphics.fillRect(x, y, 16, 16);
        }
    }

    /**
     * Page k of a text in the game's page format "0$ page 1$ page 2$ ... N$".
     */
    static String pageText(String text, int page)
    {
        if (text == null)
            return "";
        int from = 0;
        for (int k = 0; k <= page; k++)
        {
            // Each pass moves past the next '$'. Page 0 starts after the first '$', and if there
            // are fewer '$' than the page needs, the result is "".
            from = text.indexOf('$', from) + 1;
            if (from == 0)
                return "";
        }
        int to = text.indexOf('$', from);
        String s = (to < 0 ? text.substring(from) : text.substring(from, to)).trim();
        // The digits just before the closing '$' are the number of the next page. In "0$ Hi 1$ Bye
        // 2$", page 0 becomes "Hi 1" and then "Hi". The last segment, which has no closing '$', is
        // kept whole.
        if (to >= 0)
        {
            int cut = s.length();
            while (cut > 0 && Character.isDigit(s.charAt(cut - 1)))
                cut--;
            s = s.substring(0, cut).trim();
        }
        return s;
    }

    /**
     * Draws text word-wrapped into the box and returns the y below the last line.
     */
    int drawText(String text, int x, int y, int w)
    {
        Graphics g = game.graphics;
        g.setFont(font);
        int lineHeight = font.getHeight();
        StringBuffer line = new StringBuffer();
        int i = 0;
        // The loop runs to i == length so that the last word, even an empty one after a trailing
        // space or newline, goes through the same wrapping.
        while (i <= text.length())
        {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
                end++;
            String word = text.substring(i, end);
            String tried = line.length() == 0 ? word : line.toString() + " " + word;
            // A word is only moved to a new line when the line already holds something, so a word
            // wider than w is drawn alone and overflows instead of looping forever.
            if (line.length() > 0 && font.stringWidth(tried) > w)
            {
                g.drawString(line.toString(), x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                line.setLength(0);
                line.append(word);
            }
            else
            {
                line.setLength(0);
                line.append(tried);
            }
            // A newline draws the line even when it is empty, so "\n\n" leaves a blank line.
            if (end < text.length() && text.charAt(end) == '\n')
            {
                g.drawString(line.toString(), x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                line.setLength(0);
            }
            i = end + 1;
        }
        if (line.length() > 0)
        {
            g.drawString(line.toString(), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        return y;
    }

    /**
     * A framed box with its colour and a white border.
     */
    void drawBox(int x, int y, int w, int h)
    {
        Graphics g = game.graphics;
        g.setColor(0x182858);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A dialog box at the bottom with page `page` of text, the page number and, when more pages
     * follow, the blinking arrow.
     */
    void drawPage(String text, int page, int pages)
    {
        Graphics g = game.graphics;
        int boxH = 66;
        int top = height - boxH - 2;
        drawBox(2, top, width - 4, boxH);
        g.setColor(0xFFFFFF);
        drawText(pageText(text, page), 6, top + 4, width - 14);
        if (pages > 1)
        {
            g.setColor(0xA0A0C0);
            g.drawString((page + 1) + "/" + pages, width - 6, top + boxH - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The arrow blinks on even values of roundCounter and shows only while a later page
        // exists.
        if (page + 1 < pages && (game.roundCounter & 1) == 0)
            drawImage(arrowImage, width - 30, top + boxH - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A full-screen list: the title, the rows with the cursor row highlighted (scrolled so that
     * the cursor stays visible), and an optional footer line.
     */
    void drawList(String title, String[] rows, int cursor, String footer)
    {
        Graphics g = game.graphics;
        g.setColor(0x101840);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFD040);
        g.drawString(title, centerX, 4, Graphics.TOP | Graphics.HCENTER);
        int rowH = font.getHeight() + 2;
        int top = 8 + font.getHeight();
        // The footer reserves one row plus 6 pixels, and 4 pixels are kept without one. The result
        // is the number of whole rows that fit.
        int visible = (height - top - (footer == null ? 4 : rowH + 6)) / rowH;
        // The list scrolls just enough to keep the cursor on the last visible row: with 8 visible
        // rows, cursor 10 shows rows 3 to 10. A cursor of -1 shows from row 0 with nothing
        // highlighted.
        int first = cursor >= visible ? cursor - visible + 1 : 0;
        for (int i = first; i < rows.length && i < first + visible; i++)
        {
            int y = top + (i - first) * rowH;
            if (i == cursor)
            {
                g.setColor(0x3050A0);
                g.fillRect(4, y - 1, width - 8, rowH);
            }
            g.setColor(i == cursor ? 0xFFFFFF : 0xC0C0D0);
            g.drawString(rows[i], 8, y, Graphics.TOP | Graphics.LEFT);
        }
        if (footer != null)
        {
            g.setColor(0xA0A0C0);
            g.drawString(footer, centerX, height - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // ===== 1: loading =====
    void drawProgressBar()
    {
        Graphics g = game.graphics;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("Загрузка...", centerX, centerY - 12, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRect(20, centerY, width - 41, 8);
        // The bar is full once stepCounter reaches 30. With a width of 176, step 15 fills 15 * 132
        // / 30 = 66 pixels.
        g.fillRect(22, centerY + 2, Math.min(30, game.stepCounter) * (width - 44) / 30, 5);
    }

    // ===== 9: moving to another map =====
    void drawMapChange()
    {
        Graphics g = game.graphics;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("Переход...", centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
    }

    // ===== 3: title menu =====
    static final String[] TITLE_MENU = {"Новая игра", "Сложная игра", "Продолжить", "Настройки", "Помощь", "Выход"};

    void drawTitleMenu()
    {
        Graphics g = game.graphics;
        // When talkTarget is 0, the title picture rises 5 pixels per step from the bottom edge and
        // then stops at 0. The menu is drawn only when talkTarget is 2.
        int slide = game.talkTarget == 0 ? Math.max(0, height - game.stepCounter * 5) : 0;
        drawImage(introImage, 0, slide, Graphics.TOP | Graphics.LEFT);
        if (game.talkTarget != 2)
            return;
        g.setFont(font);
        for (int i = 0; i < TITLE_MENU.length; i++)
        {
            int y = 70 + i * 22;
            drawImage(menuTextImages[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            g.setColor(i == game.inputHandler.cursor ? 0xFFFF40 : 0xFFFFFF);
            g.drawString(TITLE_MENU[i], centerX, y + 1, Graphics.TOP | Graphics.HCENTER);
            if (i == game.inputHandler.cursor)
                drawImage(arrowImages[game.stepCounter < 3 ? 0 : 1], centerX - 48, y + 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ===== the other screens =====
    // ===== 4: the prologue pages, black while tickPrologue counts down to the new game =====
    void drawPrologue()
    {
        if (game.turnCount != 0)
            return;
        drawImage(backdrop, centerX, 0, Graphics.TOP | Graphics.HCENTER);
        // The page is capped at the last one, so a stepCounter past the end keeps the final page
        // on screen.
        drawPage(game.textBuffer, Math.min(game.stepCounter, game.textValue - 1), game.textValue);
    }

    // ===== 5: the field (GameTicker adds the banner and the bottom panel) =====
    void drawFieldScreen()
    {
        drawField();
    }

    // ===== 7: a story scene: the field and the scene's page, none while a walk has no text
    // (scenario 7's walks turn their pages by the rows they cross) =====
    void drawStory()
    {
        drawField();
        // Scenario 7 always shows its page; other scenes hide it while KeyHandler.walkStep() is
        // true.
        if (game.textBuffer != null && (GameData.scenarioId == 7 || !KeyHandler.walkStep()))
            drawPage(game.textBuffer, Math.min(game.stepCounter, game.textValue - 1), game.textValue);
    }

    // ===== 8: talk over the field =====
    void drawMap()
    {
        drawField();
    }

    void drawTalk()
    {
        drawPage(game.textBuffer, game.stepCounter, game.textValue);
    }

    // ===== 10: the world map with the place the party is in =====
    // map id and its mark on the 160x160 picture
    static final int[][] MAP_MARKS = {{0, 80, 100}, {6, 80, 136}, {13, 40, 136}, {14, 22, 96}, {18, 24, 52}, {30, 84, 56}, {31, 118, 40}, {34, 132, 18}};

    void drawWorldMap()
    {
        Graphics g = game.graphics;
        // This centres the 160-pixel-wide picture. The map name is drawn at top + 164, just below
        // the picture.
        int left = centerX - 80;
        int top = 8 + font.getHeight();
        g.setFont(font);
        g.setColor(0xFFD040);
        g.drawString("Карта мира", centerX, 4, Graphics.TOP | Graphics.HCENTER);
        drawImage(worldMapImage, left, top, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < MAP_MARKS.length; i++)
        {
            // The current map's mark is drawn larger (radius 5) and red; the others have radius 2.
            int r = MAP_MARKS[i][0] == GameData.mapId ? 5 : 2;
            g.setColor(r == 5 ? 0xFF3030 : 0xE0E0E0);
            g.fillArc(left + MAP_MARKS[i][1] - r, top + MAP_MARKS[i][2] - r, 2 * r, 2 * r, 0, 360);
        }
        g.setColor(0xFFFFFF);
        g.drawString(game.fieldText(GameData.mapId), centerX, top + 164, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xA0A0C0);
        g.drawString("5 или * — назад", centerX, height - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // ===== 32: the field menu and its screens (18, 19, 30, 39, 51, 54, 101, 103) =====
    static final String[] FIELD_MENU = {"Статус", "Снаряжение", "Предметы", "Навыки", "Задания", "Отряд", "Сохранить", "Загрузить", "Настройки", "Помощь", "Выход", "Вернуться"};
    static final String[] MEMBER_NAMES = {"Кай", "Лина", "Спутник"};
    static final String[] EQUIP_NAMES = {"Оружие", "Броня", "Аксессуар"};
    static final String[] PLACE_NAMES = {"Впереди", "В центре", "Сзади"};
    static final String[] PARTY_ACTIONS = {"Статус", "Снаряжение", "Построение"};
    // item names by id, read from /text/item.txt once
    String[] itemNames = new String[106];

    String itemName(int id)
    {
        // Names are read once per id and then cached. The array size allows ids 0 to 105.
        if (itemNames[id] == null)
            itemNames[id] = game.itemText(id).trim();
        return itemNames[id];
    }

    // A bag or equipment row as the menus list it: the name, "+n" for n extras, "xn" for a stack.
    String rowText(byte[] row)
    {
        // 111 marks an empty row in the id byte and no extras in byte 2. Byte 1 is the stack
        // count, shown only above 1.
        if (row[0] == 111)
            return "—";
        String text = itemName(row[0]);
        if (row[2] != 111)
            text += " +" + row[2];
        if (row[1] > 1)
            text += " x" + row[1];
        return text;
    }

    // The play time as h:mm:ss, brought up to date first.
    String playTime()
    {
        // The elapsed time is added before reading, so the clock is up to date. For example, 3 725
        // 000 ms shows as 1:02:05.
        game.save.addElapsedTime();
        long s = GameData.playTime / 1000;
        return s / 3600 + ":" + (s / 60 % 60 < 10 ? "0" : "") + s / 60 % 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    // One row for each member in the party: the name, then the level and place in the formation
    // (places) or HP/MP; `at` gets the row of the member m.
    String[] partyRows(boolean places, int m, int[] at)
    {
        String[] rows = new String[3];
        int n = 0;
        for (int i = 0; i < 3; i++)
            if (GameData.partyJoined[i] == 1)
            {
                // at[0] stays as the caller set it when member m has not joined.
                if (i == m)
                    at[0] = n;
                // Max HP and MP include the equipment bonuses of stats 5 and 6.
                rows[n++] = MEMBER_NAMES[i] + " " + (places ? "ур." + GameData.level[i] + "  " + PLACE_NAMES[game.slotOrder[i]] : "HP " + GameData.hp[i] + "/" + (GameData.maxHp[i] + game.sumStatBonus(i, 5)) + " MP " + GameData.mp[i] + "/" + (GameData.maxMp[i] + game.sumStatBonus(i, 6)));
            }
        // The rows are packed so that only joined members appear, with no gaps.
        String[] party = new String[n];
        System.arraycopy(rows, 0, party, 0, n);
        return party;
    }

    void drawMenu()
    {
        drawList("Меню", FIELD_MENU, game.inputHandler.cursor, "Золото " + GameData.gold + "   " + playTime());
    }

    // 18: one member's values with the equipment bonuses; left/right for another member
    void drawStatus()
    {
        int m = game.inputHandler.member;
        int level = GameData.level[m];
        String[] rows = {
            "Уровень: " + level,
            "HP: " + GameData.hp[m] + "/" + (GameData.maxHp[m] + game.sumStatBonus(m, 5)),
            "MP: " + GameData.mp[m] + "/" + (GameData.maxMp[m] + game.sumStatBonus(m, 6)),
            "Атака: " + (GameData.attack[m] + game.sumStatBonus(m, 7)),
            "Защита: " + (GameData.defense[m] + game.sumStatBonus(m, 8)),
            "Опыт: " + GameData.partyExp[m],
            "Следующий уровень: " + (10 * level * level + 2 * level),
            "Золото: " + GameData.gold,
            "Время игры: " + playTime()
        };
        // A cursor of -1 lists the values with no row highlighted.
        drawList("< " + MEMBER_NAMES[m] + " >", rows, -1, null);
    }
    /**
     * 21: the battle's outcome over the battle. Victory (stepCounter 0): the gold won
     * (totalDamage), the experience (accumulator) and each standing member's share, and the
     * members who levelled up; fled (2): the gold lost, or the experience the party lost
     * (accumulator) when totalDamage is 0 (99: nothing left to lose); a party down in the
     * scripted fight: the defeat.
     */
    void drawBattleResult()
    {
        Graphics g = game.graphics;
        drawBattle();
        drawBox(8, 20, width - 16, 120);
        g.setFont(font);
        int lineH = font.getHeight();
        int y = 24;
        int standing = 0;
        for (int m = 0; m < 3; m++)
            if (GameData.partyJoined[m] == 1 && game.enemyStats[m][0] != 7)
                standing++;
        g.setColor(0xFFD040);
        // If the party fled (stepCounter 2) with no member standing, the title reads as a defeat.
        g.drawString(game.stepCounter != 2 ? "Победа!" : standing == 0 ? "Поражение" : "Бегство", centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineH + 2;
        g.setColor(0xFFFFFF);
        if (game.stepCounter != 2)
        {
            g.drawString("Золото: +" + game.totalDamage, 14, y, Graphics.TOP | Graphics.LEFT);
            y += lineH;
            // The share is rounded down: 25 experience over 2 members shows +12. With no member
            // standing it shows 0 instead of dividing by zero.
            g.drawString("Опыт: +" + (standing > 0 ? game.accumulator / standing : 0), 14, y, Graphics.TOP | Graphics.LEFT);
            y += lineH;
            for (int m = 0; m < 3; m++)
                if (game.levelUpFlags[m] == 1)
                {
                    drawImage(levelUpImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    // The next line moves down by the picture's height only if the picture has
                    // loaded.
                    if (levelUpImage != null)
                        y += levelUpImage.getHeight();
                    g.setColor(0xFFE040);
                    g.drawString(MEMBER_NAMES[m] + ": уровень " + GameData.level[m] + "!", centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += lineH;
                    g.setColor(0xFFFFFF);
                    g.drawString("HP " + (GameData.maxHp[m] + game.sumStatBonus(m, 5)) + "  MP " + (GameData.maxMp[m] + game.sumStatBonus(m, 6)), centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += lineH;
                }
            if (game.pendingAction != 111)
                g.drawString("Найден предмет!", 14, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (game.totalDamage == 99)
            g.drawString("Терять нечего", 14, y, Graphics.TOP | Graphics.LEFT);
        else if (game.totalDamage != 0)
            g.drawString("Потеряно золота: " + game.totalDamage, 14, y, Graphics.TOP | Graphics.LEFT);
        else
            g.drawString("Потеряно опыта: " + game.accumulator, 14, y, Graphics.TOP | Graphics.LEFT);
        if (game.paused)
        {
            g.setColor(0xA0A0C0);
            g.drawString("5 - дальше", centerX, 136, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    // 19: the member's three slots, then the bag rows that fit the chosen slot
    void drawEquipment()
    {
        KeyHandler keys = game.inputHandler;
        int m = keys.member;
        String stats = "Атака " + (GameData.attack[m] + game.sumStatBonus(m, 7)) + "  Защита " + (GameData.defense[m] + game.sumStatBonus(m, 8));
        if (keys.phase == 0)
        {
            String[] rows = new String[3];
            for (int i = 0; i < 3; i++)
                rows[i] = EQUIP_NAMES[i] + ": " + rowText(GameData.items[30 + m * 3 + i]);
            drawList("< " + MEMBER_NAMES[m] + " >", rows, keys.cursor, stats);
            return;
        }
        int[] fit = keys.bagRows(true);
        String[] rows = new String[fit.length];
        for (int i = 0; i < fit.length; i++)
            rows[i] = GameData.items[fit[i]][0] == 111 ? "(снять)" : rowText(GameData.items[fit[i]]);
        drawList(EQUIP_NAMES[keys.slot] + ": " + rowText(GameData.items[30 + m * 3 + keys.slot]), rows, keys.cursor, stats);
    }
    // 22: the item found after the battle, and whether the bag has room for it.
    void drawFoundItem()
    {
        Graphics g = game.graphics;
        drawBattle();
        drawBox(8, 40, width - 16, 84);
        g.setFont(font);
        g.setColor(0xFFD040);
        g.drawString("Найден предмет:", centerX, 44, Graphics.TOP | Graphics.HCENTER);
        drawImage(charImages[0], 16, 64, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        if (game.pendingAction != 111)
            g.drawString(itemName(game.pendingAction), 36, 66, Graphics.TOP | Graphics.LEFT);
        boolean room = game.hasFreeSlot(game.pendingAction);
        g.setColor(room ? 0xA0A0C0 : 0xFF6060);
        g.drawString(room ? "5 - взять" : "Сумка полна", centerX, 90, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xA0A0C0);
        g.drawString("Правая - оставить", centerX, 104, Graphics.TOP | Graphics.HCENTER);
    }
    // ===== 27: the ending: its pages over the title picture, each sliding in while tickEnding
    // counts stepCounter down =====
    void drawEnding()
    {
        Graphics g = game.graphics;
        drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int pages = pageCount(game.textBuffer);
        int page = game.inputHandler.endingPage;
        // The page slides in from the right by a quarter of the width per step and is in place
        // once stepCounter is 0.
        int slide = game.stepCounter * width / 4;
        g.translate(slide, 0);
        drawPage(game.textBuffer, page, pages);
        // The translation is undone here, so that the prompt and later drawing are not shifted.
        g.translate(-slide, 0);
        // The prompt appears only on the last page and only while musicOn is set.
        if (page + 1 >= pages && game.musicOn)
        {
            g.setColor(0xFFFFFF);
            g.drawString("Нажмите 5", centerX, 8, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // The page count of a text: the number before its last '$'.
    static int pageCount(String text)
    {
        int end = text.lastIndexOf('$');
        // The count is read from the two characters before the last '$', so it must be one digit
        // after a space or two digits: "... 12$" gives 12 and "... 3$" gives 3.
        return Integer.parseInt(text.substring(end - 2, end).trim());
    }
    /**
     * 28: game over. Phase 1 slides "game" in from the left and "over" from the right
     * (stepCounter * 15 pixels); phase 2 shows "game over" and the blinking prompt.
     */
    void drawGameOver()
    {
        Graphics g = game.graphics;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        int y = centerY - 20;
        if (game.encounterPhase == 1)
        {
            // The slide stops at centerX, where the two words meet at the middle of the screen.
            int slide = Math.min(centerX, game.stepCounter * 15);
            drawImage(gameOverImages[0], slide, y, Graphics.TOP | Graphics.RIGHT);
            drawImage(gameOverImages[1], width - slide, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (game.encounterPhase == 2)
        {
            drawImage(gameOverImages[2], centerX, y, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFF4040);
            g.drawString("Игра окончена", centerX, y + 4, Graphics.TOP | Graphics.HCENTER);
            // The prompt shows only while stepCounter is below 5.
            if (game.stepCounter < 5)
            {
                g.setColor(0xC0C0C0);
                g.drawString("5 - в главное меню", centerX, y + 40, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    // ===== 29: the shop: the goods with their prices, the way to the sell side, and out =====
    void drawShop()
    {
        byte[] goods = KeyHandler.GOODS;
        String[] rows = new String[goods.length + 2];
        for (int i = 0; i < goods.length; i++)
            rows[i] = itemName(goods[i]) + " — " + GameData.itemStats[goods[i]][12] * 10;
        // The two rows after the goods are "sell" at goods.length and "leave" at goods.length + 1.
        rows[goods.length] = "Продать";
        rows[goods.length + 1] = "Выйти";
        String notice = game.inputHandler.notice;
        drawList("Лавка", rows, game.inputHandler.cursor, notice != null ? notice : "Золото: " + GameData.gold);
    }
    // 30: the skills and skill level of each member in the party
    void drawSkills()
    {
        // There are three rows per member for at most three members.
        String[] rows = new String[9];
        int n = 0;
        for (int i = 0; i < 3; i++)
            if (GameData.partyJoined[i] == 1)
            {
                rows[n++] = MEMBER_NAMES[i];
                rows[n++] = "  Навыки: " + GameData.skills[i];
                rows[n++] = "  Уровень навыков: " + GameData.skillLevel[i];
            }
        String[] list = new String[n];
        System.arraycopy(rows, 0, list, 0, n);
        drawList("Навыки", list, -1, null);
    }
    // ===== 35 / 36: save and load =====
    static final String[] SAVE_SLOTS = {"Ячейка 1", "Ячейка 2", "Сложная игра"};

    void drawSave()
    {
        // Saving lists only the first two slots; loading also lists the third, "hard game" slot.
        drawSlots("Сохранить игру", 2, "OK - сохранить");
    }

    void drawLoad()
    {
        drawSlots("Загрузить игру", 3, "OK - загрузить");
    }

    /**
     * The first count save slots and what each holds (play time, map, level, gold, or "пусто"),
     * decoded from the slot's records without touching the running game.
     */
    private void drawSlots(String title, int count, String hint)
    {
        Graphics g = game.graphics;
        g.setColor(0x101840);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFD040);
        g.drawString(title, centerX, 4, Graphics.TOP | Graphics.HCENTER);
        int lineH = font.getHeight();
        int boxH = lineH * 3 + 6;
        for (int s = 0; s < count; s++)
        {
            int y = 10 + lineH + s * (boxH + 4);
            drawBox(4, y, width - 8, boxH);
            if (s == game.inputHandler.cursor)
            {
                g.setColor(0x3050A0);
                g.fillRect(5, y + 1, width - 10, boxH - 2);
            }
            g.setColor(0xFFFFFF);
            g.drawString(SAVE_SLOTS[s], 10, y + 3, Graphics.TOP | Graphics.LEFT);
            byte[] data = game.save.loadRecord("game_data_1" + s);
            // A slot is shown as empty when record 1 is missing or its byte 8 is 0.
            if (data == null || data[8] == 0)
            {
                g.setColor(0xA0A0C0);
                g.drawString("пусто", 10, y + 3 + lineH, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            // little-endian, as GameSave writes them: play time 0-7, level 11-12, gold 59-62
            long minutes = 0;
            for (int i = 7; i >= 0; i--)
                minutes = minutes << 8 | (data[i] & 0xFF);
            // The stored value is milliseconds, shown here as h:mm. For example, 125 minutes shows
            // as 2:05.
            minutes /= 60000;
            g.drawString(minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60, width - 10, y + 3, Graphics.TOP | Graphics.RIGHT);
            byte[] place = game.save.loadRecord("game_data_2" + s);
            // Byte 12 of record 2 is the map id. Without that record, the place shows as "?".
            String map = place == null ? null : game.fieldText(place[12]);
            g.drawString(map == null ? "?" : map.trim(), 10, y + 3 + lineH, Graphics.TOP | Graphics.LEFT);
            int gold = 0;
            for (int i = 62; i >= 59; i--)
                gold = gold << 8 | (data[i] & 0xFF);
            g.drawString("Ур. " + ((data[11] & 0xFF) | (data[12] & 0xFF) << 8) + "   Золото " + gold, 10, y + 3 + lineH * 2, Graphics.TOP | Graphics.LEFT);
        }
        String note = game.inputHandler.slotNote;
        g.setColor(note != null ? 0xFFFF40 : 0xA0A0C0);
        g.drawString(note != null ? note : hint, centerX, height - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // ===== 37: options =====
    void drawOptions()
    {
        String[] rows = {
            "Звук: " + (GameData.soundOption == 0 ? "выкл" : "вкл"),
            "Громкость: " + GameData.volumeOption + " из 4",
            "Скорость ходьбы: " + (GameData.speedLevel + 1) + " из 5",
            "Скорость боя: " + (GameData.frameLevel + 1) + " из 10"};
        drawList("Настройки", rows, game.inputHandler.cursor, "Влево/вправо - изменить");
    }
    // 39: the current quest
    void drawQuests()
    {
        String quest = game.inputHandler.questLog;
        drawList("Задания", new String[0], -1, null);
        game.graphics.setColor(0xFFFFFF);
        drawText(quest == null || quest.trim().length() == 0 ? "Сейчас заданий нет." : quest.trim(), 8, 12 + font.getHeight(), width - 16);
    }
    // ===== 40: the treasure of tile 45 =====
    void drawTreasure()
    {
        drawField();
        String text = "Сундук! Внутри: " + itemName(game.pendingAction) + ".";
        if (!game.hasFreeSlot(game.pendingAction))
            text += " Сумка полна, придётся оставить.";
        drawBox(2, height - 62, width - 4, 60);
        game.graphics.setColor(0xFFFFFF);
        drawText(text, 6, height - 58, width - 14);
    }

    // A question in a box over the field, with yes and no on KeyHandler's cursor.
    void drawQuestion(String text)
    {
        Graphics g = game.graphics;
        drawField();
        int rowH = font.getHeight();
        int top = height - 2 - 88;
        drawBox(2, top, width - 4, 88);
        g.setColor(0xFFFFFF);
        drawText(text, 6, top + 4, width - 14);
        for (int i = 0; i < 2; i++)
        {
            // "Yes" and "no" sit as the last two text rows of the 88-pixel box, above its bottom
            // edge.
            int y = top + 86 - (2 - i) * rowH;
            g.setColor(i == game.inputHandler.cursor ? 0xFFFF40 : 0xC0C0D0);
            g.drawString((i == game.inputHandler.cursor ? "> " : "   ") + (i == 0 ? "Да" : "Нет"), 12, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ===== 41: the inn: the offer, seven frames of night falling, then the morning =====
    void drawInn()
    {
        Graphics g = game.graphics;
        if (game.encounterPhase == 0)
        {
            String notice = game.inputHandler.notice;
            drawQuestion("Ночлег: " + KeyHandler.INN_PRICE + " золота (у вас " + GameData.gold + "). Отдохнуть?" + (notice != null ? " " + notice : ""));
            return;
        }
        if (game.encounterPhase == 1)
        {
            drawField();
            // The black bands close by one seventh of half the height each frame. At stepCounter
            // 6, h equals centerY and the screen is fully black.
            int h = (game.stepCounter + 1) * centerY / 7;
            g.setColor(0);
            g.fillRect(0, 0, width, h);
            g.fillRect(0, height - h, width, h);
            return;
        }
        drawBox(2, centerY - 30, width - 4, 60);
        g.setColor(0xFFFFFF);
        drawText("Утро. Отряд отдохнул: HP и MP восстановлены.", 6, centerY - 26, width - 14);
    }

    // ===== 42: after the trainer's talk the offer to train; from the menus the help page =====
    static final String HELP_TEXT = "Ходьба: стрелки или 2, 4, 6, 8.\n5: говорить, осмотреть, выбрать.\nЛевая клавиша: меню.\nПравая клавиша: пауза, в меню назад.\n*: карта мира.\nПриёмам боя учит наставник в деревне.";

    void drawHelp()
    {
        // When opened from state 5 (the trainer's talk), this screen asks the training question
        // instead of showing help.
        if (game.inputHandler.returnState == 5)
        {
            drawQuestion("Наставник: Начнём тренировку?");
            return;
        }
        Graphics g = game.graphics;
        drawList("Помощь", new String[0], 0, "5: назад");
        g.setColor(0xFFFFFF);
        drawText(HELP_TEXT, 6, 8 + font.getHeight() + 4, width - 12);
    }
    // ===== 45: exit =====
    void drawExitConfirm()
    {
        Graphics g = game.graphics;
        drawBox(20, centerY - 30, width - 40, 60);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("Выйти из игры?", centerX, centerY - 22, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 2; i++)
        {
            int x = centerX + (i == 0 ? -30 : 30);
            if (i == game.inputHandler.cursor)
            {
                g.setColor(0x3050A0);
                g.fillRect(x - 20, centerY + 4, 40, font.getHeight() + 2);
            }
            g.setColor(i == game.inputHandler.cursor ? 0xFFFF40 : 0xC0C0D0);
            g.drawString(i == 0 ? "Да" : "Нет", x, centerY + 5, Graphics.TOP | Graphics.HCENTER);
        }
    }
    // 51: the bag, then the member to use the chosen row on
    void drawItemMenu()
    {
        KeyHandler keys = game.inputHandler;
        if (keys.phase == 1)
        {
            int[] at = new int[1];
            String[] party = partyRows(false, keys.member, at);
            drawList("Кому: " + rowText(GameData.items[keys.slot]), party, at[0], null);
            return;
        }
        int[] bag = keys.bagRows(false);
        String[] rows = new String[bag.length];
        for (int i = 0; i < bag.length; i++)
            rows[i] = rowText(GameData.items[bag[i]]);
        drawList(bag.length == 0 ? "Предметов нет" : "Предметы", rows, keys.cursor, "Золото " + GameData.gold);
    }

    // 54: the bag rows with the price each sells for
    void drawSell()
    {
        int[] bag = game.inputHandler.bagRows(false);
        String[] rows = new String[bag.length];
        for (int i = 0; i < bag.length; i++)
            rows[i] = rowText(GameData.items[bag[i]]) + "  " + GameData.itemStats[GameData.items[bag[i]][0]][12] * 5;
        drawList(bag.length == 0 ? "Нечего продать" : "Продать", rows, game.inputHandler.cursor, "Золото " + GameData.gold);
    }
    // ===== the battle (61, 63, 104 and behind 21, 22) =====
    // the feet line of the side view; the HUD is below it
    static final int BATTLE_GROUND = 140;
    // monsters have no sprites: type, width, height, colour of the figure drawn for each
    static final int[][] MONSTER_SHAPES = {{2, 26, 20, 0x8040C0}, {3, 26, 24, 0x40A040}, {17, 20, 44, 0x4060E0}, {18, 26, 46, 0xA06030}, {19, 30, 48, 0xC02020}, {20, 28, 48, 0x802080}, {21, 18, 40, 0xB09060}, {22, 18, 40, 0xB09060}};

    /**
     * The side view: the backdrop scrolled with the walk (battleTimer), the monsters, the party
     * members at their x with member 0's sword and effect overlays, both sides' projectiles, the
     * hit numbers, and the HUD with HP and MP and the keys.
     */
    void drawBattle()
    {
        Graphics g = game.graphics;
        g.setColor(0x102040);
        g.fillRect(0, 0, width, BATTLE_GROUND);
        if (battleMapImage != null)
        {
            int w = battleMapImage.getWidth();
            // The start is the timer taken modulo w, made non-negative, minus w, so the tiles
            // cover the screen from the left edge even for negative timers. For example, with w 64
            // and a timer of -10, the first tile starts at 54 - 64 = -10.
            for (int x = (game.battleTimer % w + w) % w - w; x < width; x += w)
                g.drawImage(battleMapImage, x, BATTLE_GROUND, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(0x403020);
        g.fillRect(0, BATTLE_GROUND, width, 12);
        for (int i = 0; i < game.enemies.length; i++)
            if (game.enemies[i] != null)
                drawMonster(game.enemies[i]);
        // Members are drawn from 2 down to 0, so member 0 is drawn on top.
        for (int m = 2; m >= 0; m--)
            if (GameData.partyJoined[m] == 1)
                drawMember(m);
        if (game.partyActive[0] != 0)
            drawEffect(effectFrames, game.partyMp[0][0] + (game.partyActive[0] & 1), game.partyMp[0][1] + game.partyMp[0][3], BATTLE_GROUND - 20, 0xFF8020);
        drawBattleHud();
    }

    // An effect image centred at (x, y), or a plain spot where the pack has none.
    private void drawEffect(Image[] images, int index, int x, int y, int color)
    {
        if (index >= 0 && index < images.length && images[index] != null)
            game.graphics.drawImage(images[index], x, y, Graphics.VCENTER | Graphics.HCENTER);
        else
        {
            game.graphics.setColor(color);
            game.graphics.fillArc(x - 6, y - 6, 12, 12, 0, 360);
        }
    }

    // A number (or word) over a unit: white damage, yellow critical.
    private void drawHitMark(String text, int x, int y, boolean critical)
    {
        game.graphics.setFont(font);
        game.graphics.setColor(critical ? 0xFFE040 : 0xFFFFFF);
        game.graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawMonster(Avatar a)
    {
        Graphics g = game.graphics;
        // A type missing from MONSTER_SHAPES is drawn with the first shape.
        int[] shape = MONSTER_SHAPES[0];
        for (int i = 0; i < MONSTER_SHAPES.length; i++)
            if (MONSTER_SHAPES[i][0] == a.values[4])
                shape = MONSTER_SHAPES[i];
        int w = shape[1];
        int h = shape[2];
        int x = a.values[2] + a.xShift;
        int feet = BATTLE_GROUND + a.values[3] + a.yShift;
        g.setColor(a.values[0] == 7 ? 0x606060 : shape[3]);
        if (shape[0] == 2)
        {
            // Frame 1 raises the wings of shape 2, and other frames lower them.
            int flap = a.values[1] == 1 ? -8 : 6;
            g.fillTriangle(x - 2, feet - 10, x - w, feet - 10 + flap, x - 6, feet - 4);
            g.fillTriangle(x + 2, feet - 10, x + w, feet - 10 + flap, x + 6, feet - 4);
        }
        g.fillRoundRect(x - w / 2, feet - h, w, h, 10, 10);
        g.setColor(0xFFFFFF);
        g.fillRect(x - w / 2 + 3, feet - h + 5, 3, 3);
        if (a.values[1] >= 2 && a.values[0] != 7)
            g.drawRoundRect(x - w / 2, feet - h, w - 1, h - 1, 10, 10);
        if (a.frames[0] != 99)
            drawEffect(monsterEffects, a.frames[0], x + a.frames[1], feet - h / 2 + a.frames[2], 0xFFFFFF);
        if (a.counter != 0)
            drawEffect(monsterEffects, a.offset[0], a.offset[1] + a.offset[3], BATTLE_GROUND - 20 + a.offset[2], 0xFF4040);
        int top = BATTLE_GROUND + a.values[13];
        // Units with full HP 0 get no bar, which also keeps the division below from dividing by
        // zero. Units in state 7 get no bar either.
        if (a.values[12] > 0 && a.values[0] != 7)
        {
            g.setColor(0x400000);
            g.fillRect(x - 12, top - 5, 24, 3);
            g.setColor(0xE03030);
            // Negative HP draws an empty bar. For example, 30 of 60 HP fills 12 of the 24 pixels.
            g.fillRect(x - 12, top - 5, Math.max(0, a.values[8]) * 24 / a.values[12], 3);
        }
        // State 4 with hitState 2 shows "miss". State 5 shows the damage during its first 9 steps,
        // and state 7 always shows it, in yellow for a critical.
        if (a.values[0] == 4 && a.hitState == 2)
            drawHitMark("мимо", x, top - 6, false);
        else if (a.values[0] == 5 && a.values[5] < 9 || a.values[0] == 7)
            drawHitMark("-" + a.values[11], x, top - 6, a.hitState == 1);
    }

    private void drawMember(int m)
    {
        Graphics g = game.graphics;
        int[] s = game.enemyStats[m];
        int x = s[2];
        // Member 0's feet sit 7 pixels below the ground line, and the others' 3 pixels.
        int feet = BATTLE_GROUND + s[3] + (m == 0 ? 7 : 3);
        int mid = feet - 16;
        // Only member 0 has sprites. The others, and member 0 when a frame is missing, are drawn
        // as blocks, lying flat in state 7.
        if (m == 0 && s[1] >= 0 && s[1] < actionFrames.length && actionFrames[s[1]] != null)
            g.drawImage(actionFrames[s[1]], x, feet, Graphics.BOTTOM | Graphics.HCENTER);
        else
        {
            g.setColor(m == 0 ? 0xD03030 : 0x3090D0);
            if (s[0] == 7)
                g.fillRect(x - 14, feet - 10, 28, 10);
            else
                g.fillRect(x - 9, feet - 30, 18, 30);
        }
        if (m == 0)
        {
            if (game.partyDamage[0] != 99)
                drawEffect(swordFrames, game.partyDamage[0], x + game.partyDamage[1], mid + game.partyDamage[2], 0xE0E0F0);
            if (game.partyTarget[0] != 99)
                drawEffect(swordEffects, game.partyTarget[0], x + game.partyTarget[1], mid + game.partyTarget[2], 0xE0E0F0);
            if (game.partyHp[0][0] != 99)
                drawEffect(monsterEffects, game.partyHp[0][0], x + game.partyHp[0][1], mid + game.partyHp[0][2], 0xFFFFFF);
            if (game.partyLevel[0] != 0)
                drawEffect(caseImages, game.partyLevel[0], x + 12, mid, 0x80FFFF);
        }
        // State 4 shows the damage taken, yellow when buffStack is 1. State 5 shows "miss", and
        // state 9 shows "block" for its first four steps.
        if (s[0] == 4)
            drawHitMark("-" + s[7], x, feet - 34, game.buffStack[m] == 1);
        else if (s[0] == 5 || s[0] == 9 && s[4] < 4)
            drawHitMark(s[0] == 9 ? "блок" : "мимо", x, feet - 34, false);
    }

    // HP and MP of the members, red and blinking while HP is low, and the battle keys.
    private void drawBattleHud()
    {
        Graphics g = game.graphics;
        int top = BATTLE_GROUND + 12;
        g.setColor(0x101828);
        g.fillRect(0, top, width, height - top);
        g.setFont(font);
        int y = top + 2;
        for (int m = 0; m < 3; m++)
        {
            if (GameData.partyJoined[m] != 1)
                continue;
            g.setColor(game.enemyStats[m][0] == 7 ? 0x808080 : 0xFFFFFF);
            g.drawString(MEMBER_NAMES[m] + " " + GameData.level[m], 2, y, Graphics.TOP | Graphics.LEFT);
            boolean lowHp = game.skillTable[m][0] == 1 && (game.equipTable[m][0] >= 8 || game.turnCount == 0);
            boolean lowMp = game.skillTable[m][1] == 1 && (game.equipTable[m][1] >= 8 || game.turnCount == 0);
            drawGauge(62, y + 3, GameData.hp[m], GameData.maxHp[m] + game.sumStatBonus(m, 5), 0xD03030, lowHp);
            drawGauge(122, y + 3, GameData.mp[m], GameData.maxMp[m] + game.sumStatBonus(m, 6), 0x3060E0, lowMp);
            // Each joined member takes a 17-pixel row; rows of members who have not joined are
            // skipped with no gap.
            y += 17;
        }
        drawImage(actionKeysImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xC0C0D0);
        g.drawString("5 удар 8 блок 7 огонь * зелье", centerX, height, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawGauge(int x, int y, int value, int max, int color, boolean warn)
    {
        Graphics g = game.graphics;
        g.setColor(0x303030);
        g.fillRect(x, y, 30, 5);
        g.setColor(color);
        // The bar is clamped to 0..max and stays empty when max is 0, but the number is printed as
        // it is. For example, 45 of 60 fills 22 of the 30 pixels.
        g.fillRect(x, y, max > 0 ? Math.max(0, Math.min(value, max)) * 30 / max : 0, 5);
        g.setColor(warn ? 0xFF4040 : 0xFFFFFF);
        g.drawString(String.valueOf(value), x + 32, y - 3, Graphics.TOP | Graphics.LEFT);
    }

    // ===== 61: the battle starts =====
    void drawBattleStart()
    {
        drawBattle();
        drawBox(centerX - 40, 50, 80, 26);
        game.graphics.setColor(0xFFD040);
        game.graphics.drawString("Бой!", centerX, 56, Graphics.TOP | Graphics.HCENTER);
    }

    // ===== 63: the battle =====
    void drawBattleScreen()
    {
        drawBattle();
    }
    // 101: the members with their level and place, then what to open for the chosen one
    void drawPartyMenu()
    {
        KeyHandler keys = game.inputHandler;
        if (keys.phase == 1)
        {
            drawList(MEMBER_NAMES[keys.member], PARTY_ACTIONS, keys.cursor, null);
            return;
        }
        int[] at = new int[1];
        String[] party = partyRows(true, keys.member, at);
        drawList("Отряд", party, at[0], null);
    }

    // 103: the three places and who stands in each; the cursor is the member's new place
    void drawFormation()
    {
        KeyHandler keys = game.inputHandler;
        String[] rows = new String[3];
        for (int p = 0; p < 3; p++)
        {
            // slotIndex maps each place to the member standing there.
            int m = game.slotIndex[p];
            rows[p] = PLACE_NAMES[p] + ": " + (GameData.partyJoined[m] == 1 ? MEMBER_NAMES[m] : "—");
        }
        drawList("Построение: " + MEMBER_NAMES[keys.member], rows, keys.cursor, null);
    }
    // ===== 104: the trainer's tutorial =====
    // The battle with the step's page of tutorial_0 and the blinking pointer on what to watch:
    // the dummy in the attack steps, the hero in the others.
    void drawTutorial()
    {
        // The tutorial step advances before drawing, so the page and pointer match the new step.
        game.inputHandler.tutorialFrame();
        drawBattle();
        int step = game.saveSlot;
        Avatar dummy = game.enemies[0];
        if (game.turnCount == 0)
        {
            // In steps 9, 11 and 13 the pointer sits over the dummy; in the others it sits over
            // the hero.
            if (dummy != null && (step == 9 || step == 11 || step == 13))
                drawImage(dummyImage, dummy.values[2], BATTLE_GROUND - 52, Graphics.BOTTOM | Graphics.HCENTER);
            else
                drawImage(dummyImage, game.enemyStats[0][2], BATTLE_GROUND - 44, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Steps past the table fall back to page 0. Passing one page hides the page number and the
        // arrow.
        drawPage(game.textBuffer, step < KeyHandler.TUTORIAL_PAGE.length ? KeyHandler.TUTORIAL_PAGE[step] : 0, 1);
        if (step == 15 || step == 30)
        {
            game.graphics.setColor(0xFFD040);
            game.graphics.drawString("5 - дальше", width - 6, 4, Graphics.TOP | Graphics.RIGHT);
        }
    }
    // ===== 105: a companion offers to join =====
    void drawRecruit()
    {
        int m = KeyHandler.newMember();
        drawQuestion(MEMBER_NAMES[m] + ", ур. " + GameData.level[m] + "\nHP " + GameData.hp[m] + "/" + (GameData.maxHp[m] + game.sumStatBonus(m, 5)) + "  MP " + GameData.mp[m] + "/" + (GameData.maxMp[m] + game.sumStatBonus(m, 6)) + "\nВзять в отряд?");
    }
}
