/*
 * Runs the startup sequence as a state machine that update advances once per tick and paint draws
 * from. States 0 to 2 show three centred logo frames, state 3 asks about sound and waits for
 * handleKey, and state 4 shows the blinking title until any key is pressed. States 5 to 15 release
 * the intro images and then build the game screen one piece per tick. All images come from a
 * single pack read by loadImageFrame.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen {
    /**
     * Owner canvas, which supplies screen size, the music player and the slot that receives the
     * new game screen.
     */
    MainCanvas canvas;
    Image backgroundImage;
    /**
     * Logo frames for states 0, 1 and 2, taken from pack entries 2, 3 and 4.
     */
    Image[] frames= new Image[3]; 
    Image titleImage;
    /**
     * Current step: 0 to 4 are intro screens, 5 and above are loading steps.
     */
    int state;
    /**
     * Ticks spent in the current state; reset when a timed state ends.
     */
    int stateTimer;
    /**
     * Graphics captured on the first paint and handed to the game screen in state 6.
     */
    Graphics graphics;
    boolean firstDraw = true;
    boolean initialized = false;
    StageLoader loader;

    public IntroScreen(MainCanvas canvas) {
        this.canvas = canvas;
        // Only the first logo frame is decoded here so state 0 can paint at once; the other
        // entries wait for the first update.
        frames[0] = this.loadImageFrame("/image/intro/Intro", 2);
    }

    /**
     * Reads the image with the given index from a pack of images, each stored
     * as a little-endian 16-bit length followed by the image data.
     */
    public Image loadImageFrame(String path, int index) {
        Image result = null;
        InputStream inputStream = GameCanvas.getResource(this.getClass(), path + ".mpng");

        try {
            // Entries before the wanted one are read and discarded. For index 2, entries 0 and 1
            // are skipped and entry 2 is decoded.
            for (int i = 0; i <= index; ++i) {
                // Low byte first: bytes 0x34 then 0x12 give size 0x1234 = 4660. At end of stream
                // both reads return -1, so size is -1 and the array allocation throws.
                int size = inputStream.read() | inputStream.read() << 8;
                byte[] data = new byte[size];
                inputStream.read(data, 0, size);
                
                if (i == index) {
                    result = Image.createImage(data, 0, size);
                    data = null;
                    break;
                }
                
                data = null;
            }
            
        } catch (Exception e) {
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                    System.gc();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Pack order is 0 background, 1 title, then 2, 3 and 4 the three logo frames.
     */
    void loadImages() {
        backgroundImage = loadImageFrame("/image/intro/Intro", 0);
        titleImage = loadImageFrame("/image/intro/Intro", 1);
        frames[1] = loadImageFrame("/image/intro/Intro", 3);
        frames[2] = loadImageFrame("/image/intro/Intro", 4);
    }

    void paint(Graphics g) {
        if (firstDraw) {
            firstDraw = false;
            graphics = g;
        }
        if (state == 0) {
            // White fill; anchor 3 centres the frame on both axes.
            g.setColor(16777215);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.drawImage(frames[0], canvas.halfWidth, canvas.halfHeight, 3);
        } else if (state == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.drawImage(frames[1], canvas.halfWidth, canvas.halfHeight, 3);
        } else if (state == 2) {
            g.setColor(0);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.drawImage(frames[2], canvas.halfWidth, canvas.halfHeight, 3);
        } else if (state == 3) {
            g.setColor(0);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.setColor(16777215);
            // Anchor 33 places the baseline at screen centre; anchors 20 and 24 put the soft-key
            // labels at the bottom corners.
            g.drawString("Включаем звук?", canvas.halfWidth,
                    canvas.halfHeight, 33);
            g.drawString("Да", 5, canvas.screenHeight - 20, 20);
            g.drawString("Нет", canvas.screenWidth - 5,
                    canvas.screenHeight - 20, 24);
        } else if (state == 4) {
            g.setColor(0x6D92FF);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.drawImage(backgroundImage, 0, 0, 20);
            // stateTimer runs 0 to 15 in this state, so the title shows on even ticks and blinks.
            if (stateTimer % 2 == 0) {
                g.drawImage(titleImage, canvas.halfWidth,
                        canvas.screenHeight - 149 + 60, 17);
            }
        } else if (state >= 5) {
            g.setColor(0);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.setColor(16777215);
            g.drawString("Загрузка...", canvas.halfWidth,
                    canvas.halfHeight, 33);
        }
    }

    void update() {
        // In states 0 to 2 the timer reaches 9 on the ninth update, so each logo lasts nine ticks.
        stateTimer += 1;
        if (state == 0) {
            if (!initialized) {
                loadImages();
                initialized = true;
            }
            if (stateTimer > 8) {
                stateTimer = 0;
                state = 1;
            }
        } else if (state == 1) {
            if (stateTimer > 8) {
                stateTimer = 0;
                state = 2;
            }
        } else if (state == 2) {
            if (stateTimer > 8) {
                stateTimer = 0;
                state = 3;
            }
        } else if (state == 3) {
            // waiting for the sound choice in handleKey
        } else if (state == 4) {
            if (stateTimer > 15) {
                stateTimer = 0;
            }
        } else if (state == 5) {
            // Each step below does one piece of setup and returns, so the loading screen can paint
            // between steps.
            state = 6;

            // The loading screen drawn from here on uses no images, so they can be dropped first.
            releaseImages();

        } else if (state == 6) {
            canvas.game = new GameScreen(canvas);
            canvas.game.graphics = graphics;

            state = 7;
        } else if (state == 7) {
            // The loader must exist before states 8, 12 and 15 call it.
            canvas.game.loader = new StageLoader(canvas.game);

            state += 1;
        } else if (state == 8) {
            canvas.game.loader.onPause();

            state += 1;
        } else if (state == 9) {
            canvas.game.save = new GameSave(canvas.game);

            state += 1;
        } else if (state == 10) {
            canvas.game.gameCanvas = new GameCanvas(canvas.game);

            state += 1;
        } else if (state == 11) {
            canvas.game.inputHandler = new KeyHandler(canvas.game);

            state += 1;
        } else if (state == 12) {
            canvas.game.loader.loadIntroImages();

            state += 1;
        } else if (state == 13) {
            canvas.game.enemies = new Avatar[4];

            state += 1;
        } else if (state == 14) {
            canvas.game.ticker = new GameTicker(canvas.game);

            state += 1;
        } else if (state == 15) {
            canvas.game.loader.loadHeroImages();

            canvas.game.stepCounter = 0;
            // Ownership of the player passes from canvas.music to the game screen, and canvas.music is
            // cleared on the next line. It must be done in this order.
            canvas.game.soundPlayer = canvas.music;
            canvas.game.soundPlayer.setVolume(GameData.soundVolume);
            canvas.music = null;
            canvas.game.inputEnabled = false;
            canvas.game.blueBackground = true;
            canvas.game.screenState = 3;
            System.out.println("PlayerInfo.soundVolume = "
                    + GameData.soundVolume);
            canvas.game.playSound("/sound/field_1.mid", true, 0);

            canvas.game.talkTarget = 0;

            // Clearing splash is the last step and comes after the game screen is fully built.
            canvas.splash = false;
        }
    }

    /**
     * Only states 3 and 4 react to keys. Both assume canvas.music is set.
     */
    public void handleKey(int key) {
        if (state == 3) {
            if (key == KeyCodes.SOFT_LEFT) {
                // The left soft key turns sound on and starts the field music. The right key only
                // sets volume 0.
                GameData.soundVolume = 1;
                canvas.music.setVolume(GameData.soundVolume);
                canvas.playMusic("/sound/field_1.mid", true, 0);

                state = 4;
            } else if (key == KeyCodes.SOFT_RIGHT) {
                GameData.soundVolume = 0;

                state = 4;
            }
        } else if (state == 4) {
            // Any key on the title screen stops the music and starts loading; state 15 later hands
            // the same player to the game screen.
            canvas.music.stop();
            state = 5;
        }
    }

    /**
     * Drops all intro image references, including the frames array, so nothing may paint states 0
     * to 4 after this.
     */
    public void releaseImages() {
        backgroundImage = null;
        titleImage = null;
        frames = null;
    }
}
