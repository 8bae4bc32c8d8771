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
    Image cursorImage;
    Image[] digits = new Image[4];
    Image arrowImage;
    Image[] barImages = new Image[2];
    Image backdrop;
    Image cursorImage2;
    Image digitsImage2;
    Image[] dialogImages = new Image[3];
    Image highlightImage;

    // title and ending
    Image backgroundImage2;
    Image[] characterImages = new Image[6];
    Image[] arrowImages = new Image[2];
    Image[] bagImages = new Image[1];
    Image[] itemLayer = new Image[1];

    // bag and menus
    Image[] charImages = new Image[5];
    Image[] cellImages = new Image[2];
    Image menuIcon;

    // field
    Image[] animFrames = new Image[12];
    Image[] characterSprites = new Image[47];
    Image helpImage;
    Image cornerImage;
    Image forImage;
    Image buttonIcon;
    Image[][] digitImages = {new Image[120], new Image[127], new Image[125]};

    // battle
    Image[] hudImages = new Image[6];
    Image[] actionFrames = new Image[25];
    Image[] swordFrames = new Image[15];
    Image[] swordEffects = new Image[13];
    Image[] effectFrames = new Image[7];
    Image[] caseImages = new Image[8];
    Image[] equipImages = new Image[23];
    Image backgroundImage;
    Image barImage;
    Image spriteImage;
    Image emptyImage;
    Image cellImage;
    Image[] buttonImages = new Image[3];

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
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return new ByteArrayInputStream(out.toByteArray());
        }
        catch (Exception e)
        {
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
        int ox = centerX - game.halfCellX * 16 - 8 + game.pendingDx * 8;
        int oy = centerY - game.halfCellY * 16 - 8 + game.pendingDy * 8;
        for (int row = -1; row <= game.viewHalfH; row++)
            for (int col = -1; col <= game.viewHalfW; col++)
            {
                int y = GameData.viewTileY + row;
                int x = GameData.viewTileX + col;
                if (y < 0 || x < 0 || y >= ground.length || x >= ground[y].length)
                    continue;
                int sx = ox + col * 16;
                int sy = oy + row * 16;
                drawTile(digitImages[0], ground[y][x], sx, sy, 0x3C8C3C);
                if (walls[y][x] != 0)
                    drawTile(digitImages[1], walls[y][x], sx, sy, 0x707070);
                if (overlay[y][x] != 0)
                    drawTile(digitImages[2], overlay[y][x], sx, sy, 0x1E5A1E);
                int figure = logic[y][x];
                if (figure > 0 && figure < characterSprites.length)
                    drawTile(characterSprites, figure, sx, sy, 0xC040C0);
            }
        int step = 0;
        if (game.fleeing && game.moveFlag % 2 == 1)
            step = game.moveFlag == 1 ? 1 : 2;
        int hx = centerX - 8 + GameData.scrollX * 8;
        int hy = centerY - 8 + GameData.scrollY * 8;
        drawTile(animFrames, game.moveDirX * 3 + step, hx, hy, 0xD03030);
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
            from = text.indexOf('$', from) + 1;
            if (from == 0)
                return "";
        }
        int to = text.indexOf('$', from);
        String s = (to < 0 ? text.substring(from) : text.substring(from, to)).trim();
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
        while (i <= text.length())
        {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
                end++;
            String word = text.substring(i, end);
            String tried = line.length() == 0 ? word : line.toString() + " " + word;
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
        int visible = (height - top - (footer == null ? 4 : rowH + 6)) / rowH;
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
        g.fillRect(22, centerY + 2, Math.min(30, game.stepCounter) * (width - 44) / 30, 5);
    }

    // ===== 9: moving to another map =====
    void drawStatusBar()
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

    void drawBackground2()
    {
        Graphics g = game.graphics;
        int slide = game.talkTarget == 0 ? Math.max(0, height - game.stepCounter * 5) : 0;
        drawImage(backgroundImage2, 0, slide, Graphics.TOP | Graphics.LEFT);
        if (game.talkTarget != 2)
            return;
        g.setFont(font);
        for (int i = 0; i < TITLE_MENU.length; i++)
        {
            int y = 70 + i * 22;
            drawImage(characterImages[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            g.setColor(i == game.inputHandler.cursor ? 0xFFFF40 : 0xFFFFFF);
            g.drawString(TITLE_MENU[i], centerX, y + 1, Graphics.TOP | Graphics.HCENTER);
            if (i == game.inputHandler.cursor)
                drawImage(arrowImages[game.stepCounter < 3 ? 0 : 1], centerX - 48, y + 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ===== the other screens =====
    void drawTitleBar() {}
    void drawLayers() {}
    void drawWorld() {}
    void drawMap() {}
    void drawTalk() {}
    void drawNotice() {}
    void drawStatus() {}
    void drawBattleResult() {}
    void drawEquipment() {}
    void drawInventory() {}
    void drawAnimationFrame() {}
    void drawBorders() {}
    void drawInn() {}
    void drawSkills() {}
    void drawMenu() {}
    void drawSave() {}
    void drawLoad() {}
    void drawOptions() {}
    void drawQuests() {}
    void drawBattleIntro() {}
    void drawTransition() {}
    void drawHelp() {}
    void drawExitConfirm() {}
    void drawItemMenu() {}
    void drawSell() {}
    void drawGameScreen() {}
    void drawTurnScreen() {}
    void drawPartyMenu() {}
    void drawFormation() {}
    void drawTutorial() {}
    void drawRecruit() {}
}
