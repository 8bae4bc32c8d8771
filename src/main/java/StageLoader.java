/*
 * Loads and frees the game's images, map layers and text on a background thread while the screen
 * changes. start stores a request code and an argument and runs run on a new thread. Codes 100,
 * 200 and 300 pass the argument to game.handleAnswer. Any other code frees the assets chosen by
 * action, loads those chosen by argument, then zeroes stepCounter, writes argument (or 7 when a
 * scripted scene starts) into game.screenState and calls finish. Images come from .mpng packs,
 * where each entry is led by a two-byte little-endian size, or from plain .png files; map layers
 * and tile skip lists are chunks of .dat files read through readDataChunk. loadImageRange fills
 * only null slots, so a release method has to run before its load method can replace stale images.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class StageLoader implements Runnable {
    /**
     * Screen whose image caches, map layers, text and state every method here reads and writes; in
     * this class it is assigned only in the constructor.
     */
    GameScreen game;
    /**
     * Worker thread made by start; finish sets it back to null unless GameCanvas.verifyKeySeven()
     * returns true.
     */
    Thread thread;
    int action;        // request code handled by run()
    int argument;      // request argument; becomes the new screen state
    public int[] mapChunkStart;       // first chunk index in /data/map.dat per map
    public int[] nullMapChunkStart;   // first chunk index in /nulldata/nullmap.dat per map

    /**
     * Fills both chunk tables once. Each index not named in a loop's skip test takes the previous
     * entry plus that file's chunks per map, so the tables hold running sums that restart at the
     * fixed points set before each loop.
     */
    public StageLoader(GameScreen game) {
        this.game = game;

        // four chunks per map in /data/map.dat
        mapChunkStart = new int[35];
        // Fixed restart points of the four-chunk sequence; the loop below derives every other
        // entry from its predecessor.
        mapChunkStart[0] = 0;  mapChunkStart[6] = 4;  mapChunkStart[13] = 8;
        mapChunkStart[18] = 16; mapChunkStart[30] = 20; mapChunkStart[34] = 28;
        for (int i = 0; i < 35; i++) {
            // Index 10 is skipped but is not set above, so mapChunkStart[10] keeps Java's default
            // 0 and map 11 gets 0 + 4 = 4. Traced results: maps 1–5 get 4, 8, 12, 16, 20; maps 7–9
            // get 8, 12, 16; map 13 gets 8; maps 14–17 get 12 to 24; maps 19–29 run from 20 to 60;
            // maps 31–33 get 24, 28, 32; map 34 gets 28.
            if (i == 0 || i == 6 || i == 10 || i == 13 || i == 18 || i == 30 || i == 34) continue;
            mapChunkStart[i] = mapChunkStart[i - 1] + 4;
        }

        // three chunks per map in /nulldata/nullmap.dat
        nullMapChunkStart = new int[35];
        // Fixed restart points of the three-chunk sequence; the loop below adds 3 to the previous
        // entry for every other index.
        nullMapChunkStart[0] = 0; nullMapChunkStart[6] = 3; nullMapChunkStart[11] = 6;
        nullMapChunkStart[13] = 9; nullMapChunkStart[34] = 15;
        for (int i = 0; i < 35; i++) {
            // Traced results: maps 1–5 get 3 to 15, maps 7–10 get 6 to 15, map 12 gets 9, and maps
            // 14–33 run from 12 to 69. Map 11 starts at chunk 6, which setupMapData also uses for
            // maps 18 and 31.
            if (i == 0 || i == 6 || i == 11 || i == 13 || i == 34) continue;
            nullMapChunkStart[i] = nullMapChunkStart[i - 1] + 3;
        }
    }

    /**
     * Stores the request in the two fields run reads and starts a new thread on this object, so
     * the caller returns before any loading begins.
     */
    public void start(int action, int argument) {
        this.action = action;
        this.argument = argument;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called as run's last step when nothing has thrown. It clears game.fading and the thread
     * reference, and does nothing at all when GameCanvas.verifyKeySeven() returns true.
     */
    public void finish() {
        if (GameCanvas.verifyKeySeven()) {
            return;
        } else {
            this.game.fading = false;
            thread = null;
        }
    }

    // ===== MAIN THREAD RUN =====
    // Dispatches to load/release/init based on action/argument codes
    public void run() {
        try {
            // Actions 100 and 200 go to the outer else branch, which calls handleAnswer with 0 or
            // 1. Action 300 calls it with 2. Every other action is a screen change made of a
            // release phase followed by a load phase.
            if (this.action != 100 && this.action != 200) {
                if (this.action == 300) {
                    // Unlike every other path, this one neither zeroes stepCounter nor sets
                    // screenState; it only raises the counter by six before finish.
                    this.game.handleAnswer(2, (byte) this.argument);
                    this.game.stepCounter++;
                    this.game.stepCounter++;
                    this.game.stepCounter++;
                    this.game.stepCounter++;
                    this.game.stepCounter++;
                    this.game.stepCounter++;
                } else {
                    // release phase
                    if (this.action == 3) {
                        this.releaseIntroImages();
                    } else if (this.action != 4) {
                        if (this.action == 5) {
                            // With action 5, a target of 61 or 104 frees field images and map
                            // layers but keeps inventory images. A target of 27 frees only field
                            // images. Any other target also frees inventory images and calls
                            // resetAll.
                            if (this.argument == 61) {
                                this.releaseFieldImages();
                                this.releaseMapImages();
                            } else if (this.argument == 104) {
                                this.releaseFieldImages();
                                this.releaseMapImages();
                            } else if (this.argument == 27) {
                                this.releaseFieldImages();
                            } else {
                                this.releaseInventoryImages();
                                this.releaseFieldImages();
                                this.releaseMapImages();
                                this.game.resetAll();
                            }
                        } else if (this.action == 61) {
                            this.releaseActionImages();
                            this.game.clearBattle();
                        } else if (this.action == 27) {
                            this.releaseIntroImages();
                        } else if (this.action == 28) {
                            this.releaseActionImages();
                            this.releaseInventoryImages();
                            this.game.clearBattle();
                            this.game.resetAll();
                        }
                    }

                    // load phase
                    if (this.argument == 3) {
                        this.loadIntroImages();
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                    } else if (this.argument == 4) {
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.textBuffer = this.game.save.loadText("prologue");
                        // textValue is the number held in the two characters just before the last
                        // '$', trimmed. Text ending " 7$" gives " 7", which is 7, and text ending
                        // "12$" gives 12. Text with no '$' makes substring throw; the catch below
                        // prints the trace and finish is not called.
                        this.game.textValue = Integer.parseInt(this.game.textBuffer.substring(this.game.textBuffer.lastIndexOf('$') - 2, this.game.textBuffer.lastIndexOf('$')).trim());
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.playSound("/sound/field_1.mid", true, 0);
                    } else if (this.argument == 5) {
                        // Coming back from the action screen, the field is rebuilt at location 2,
                        // variant 0.
                        if (this.action == 61) {
                            this.setupMapData(2, 0);
                            // The hard game's autosave comes after setupMapData has recorded the
                            // field's location, which the slot branch rebuilds from the save.
                            if (this.game.difficulty == 1) {
                                this.game.save.addElapsedTime();
                                this.game.save.saveInventory((short) 2);
                                this.game.save.saveGameData((short) 2);
                                this.game.save.savePlayerInfo((short) 2);
                            }

                            this.loadFieldImages();
                            // Map 0 gets the same two tile patches that setupMapData already
                            // applied; they are written again after loadFieldImages.
                            if (GameData.mapId == 0) {
                                this.game.mapTiles[13][34] = 4;
                                this.game.mapTiles[35][14] = 7;
                            }

                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            // scripted scenes switch the next screen state to 7
                            if (GameData.mapId == 0 && GameData.scenarioId == 0 && GameData.scenarioStep == 0) {
                                GameData.scrollX = 0;
                                GameData.scrollY = 0;
                                GameData.viewTileX = 12;
                                GameData.viewTileX += (short) this.game.offsetX;
                                GameData.viewTileY = 12;
                                GameData.viewTileY += (short) this.game.offsetY;
                                this.game.textBuffer = this.game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                                this.game.textValue = Integer.parseInt(this.game.textBuffer.substring(this.game.textBuffer.lastIndexOf('$') - 2, this.game.textBuffer.lastIndexOf('$')).trim());
                                this.argument = 7;
                            } else if (GameData.mapId == 0 && GameData.scenarioId == 0 && GameData.scenarioStep == 3) {
                                this.game.textBuffer = this.game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                                this.game.textValue = Integer.parseInt(this.game.textBuffer.substring(this.game.textBuffer.lastIndexOf('$') - 2, this.game.textBuffer.lastIndexOf('$')).trim());
                                this.argument = 7;
                            } else if (GameData.mapId == 18 && GameData.scenarioId == 4 && GameData.scenarioStep == 6) {
                                // Once flags[17] is 1, setupMapData puts tile 9 at [44][30]
                                // whenever map 15 is built at location 2.
                                GameData.flags[17] = 1;
                                this.game.textBuffer = this.game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                                this.game.textValue = Integer.parseInt(this.game.textBuffer.substring(this.game.textBuffer.lastIndexOf('$') - 2, this.game.textBuffer.lastIndexOf('$')).trim());
                                this.argument = 7;
                            } else if (GameData.mapId == 31 && GameData.scenarioId == 6 && (GameData.scenarioStep == 9 || GameData.scenarioStep == 12)) {
                                this.game.textBuffer = this.game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                                this.game.textValue = Integer.parseInt(this.game.textBuffer.substring(this.game.textBuffer.lastIndexOf('$') - 2, this.game.textBuffer.lastIndexOf('$')).trim());
                                this.argument = 7;
                            }

                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            // Map 12 at scenario 0, step 8 plays field_3 on loop; every other map
                            // gets its music from playMusicFor.
                            if (GameData.mapId == 12 && GameData.scenarioId == 0 && GameData.scenarioStep == 8) {
                                this.game.playSound("/sound/field_3.mid", true, 0);
                            } else {
                                this.game.playMusicFor(GameData.mapId);
                            }
                        } else if (this.action == 27) {
                            // Forces map 0 before handleAnswer(2, 81) runs; this branch makes no
                            // setupMapData call of its own.
                            GameData.mapId = 0;
                            this.game.handleAnswer(2, (byte) 81);
                            if (GameData.scenarioId == 7 && GameData.scenarioStep == 4) {
                                this.game.textBuffer = this.game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                                this.game.textValue = Integer.parseInt(this.game.textBuffer.substring(this.game.textBuffer.lastIndexOf('$') - 2, this.game.textBuffer.lastIndexOf('$')).trim());
                                this.argument = 7;
                            }

                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            this.loadFieldImages();
                            if (GameData.mapId == 0) {
                                this.game.mapTiles[13][34] = 4;
                                this.game.mapTiles[35][14] = 7;
                            }

                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            this.game.stepCounter++;
                        } else {
                            // Loading a saved game: on difficulty 1 the slot is always 2, the slot
                            // the autosave above writes to; otherwise it is the menu's
                            // cursorIndex.
                            if (this.game.difficulty == 1) {
                                this.game.save.loadInventory((short) 2);
                                this.game.save.loadGameData((short) 2);
                                this.game.save.loadPlayerInfo((short) 2);
                            } else {
                                this.game.save.loadInventory((short) this.game.cursorIndex);
                                this.game.save.loadGameData((short) this.game.cursorIndex);
                                this.game.save.loadPlayerInfo((short) this.game.cursorIndex);
                            }

                            if (this.game.countAlive() == 2 && GameData.partyJoined[this.game.slotIndex[1]] == 0) {
                                this.game.onSelect(this.game.slotIndex[1]);
                            }

                            this.game.save.resetTimer();
                            // Rebuilds the map from the location and variant stored in the loaded
                            // save.
                            this.setupMapData(GameData.mapKind, GameData.mapVariant);
                            this.game.stepCounter++;
                            this.loadFieldImages();
                            if (GameData.mapId == 0) {
                                this.game.mapTiles[13][34] = 4;
                                this.game.mapTiles[35][14] = 7;
                            }

                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            this.loadInventoryImages();
                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            this.game.stepCounter++;
                            this.game.playMusicFor(GameData.mapId);
                        }
                    } else if (this.argument == 61 || this.argument == 100 || this.argument == 104) {
                        if (this.argument == 100) {
                            this.game.initData();
                            this.loadInventoryImages();
                            this.game.textBuffer = this.game.save.readTextResource("prologue_1", 1);
                            this.game.textValue = Integer.parseInt(this.game.textBuffer.substring(this.game.textBuffer.lastIndexOf('$') - 2, this.game.textBuffer.lastIndexOf('$')).trim());
                            this.game.playSound("/sound/field_3.mid", true, 0);
                        } else if (this.argument == 61 && this.game.difficulty == 1) {
                            // On difficulty 1, entering 61 adds elapsed time to the save, just as
                            // the return to the field does before it autosaves.
                            this.game.save.addElapsedTime();
                        }

                        this.game.spawnEnemies(this.argument);
                        this.loadActionImages(this.argument);
                        this.game.inputEnabled = true;
                    } else if (this.argument == 27) {
                        this.loadIntroImages();
                        // The ending text gets no '$' number parse, so textValue keeps its
                        // previous value.
                        this.game.textBuffer = this.game.save.loadText("ending");
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                        this.game.stepCounter++;
                    }

                    // Every screen-change path ends here: the counter restarts at zero and
                    // screenState takes argument, which is 7 if a scene script changed it.
                    this.game.stepCounter = 0;
                    this.game.screenState = this.argument;
                }
            } else {
                // Instead of a loaded screen, these two codes go back to the screen stored in
                // talkTarget.
                if (this.action == 100) {
                    this.game.handleAnswer(0, (byte) this.argument);
                } else {
                    this.game.handleAnswer(1, (byte) this.argument);
                }

                this.game.stepCounter++;
                this.game.stepCounter++;
                this.game.stepCounter++;
                this.game.stepCounter++;
                this.game.stepCounter++;
                this.game.stepCounter++;
                this.game.stepCounter = 0;
                this.game.screenState = this.game.talkTarget;
            }

            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads HUD pieces by pack index. For example, common entries 11, 13, 14 and 15 become
     * digits[0..3], and entries 22 and 23 become barImages. Each loadImageAt call reopens its pack
     * and scans from the start. Nothing loads when GameCanvas.verifyKeyFive() returns true.
     */
    public void loadHeroImages() {
        if (GameCanvas.verifyKeyFive()) {
            return;
        } else {
            this.game.gameCanvas.barFrame = this.loadImageAt("/image/field/Gchar_img", 0);
            this.game.gameCanvas.faceImage = this.loadImage("/image/action/sface_3");
            this.game.gameCanvas.digits[0] = this.loadImageAt("/image/common/common", 11);
            this.game.gameCanvas.digits[1] = this.loadImageAt("/image/common/common", 13);
            this.game.gameCanvas.digits[2] = this.loadImageAt("/image/common/common", 14);
            this.game.gameCanvas.digits[3] = this.loadImageAt("/image/common/common", 15);
            this.game.gameCanvas.arrowImage = this.loadImageAt("/image/common/common", 10);
            this.game.gameCanvas.barImages[0] = this.loadImageAt("/image/common/common", 22);
            this.game.gameCanvas.barImages[1] = this.loadImageAt("/image/common/common", 23);
            this.game.gameCanvas.backdrop = this.loadImageAt("/image/common/common", 0);
            this.game.gameCanvas.cursorImage2 = this.loadImageAt("/image/common/common", 17);
            this.game.gameCanvas.digitsImage2 = this.loadImageAt("/image/common/common", 18);
            this.game.gameCanvas.dialogImages[2] = this.loadImageAt("/image/common/common", 5);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    // =============================================
    // loadIntroImages: Load title/intro screen images
    // Sets introImage, menuTextImages, arrowImages
    // =============================================
    public void loadIntroImages() {
        // stepCounter is raised between loads, and run sets it back to zero once the whole request
        // is done.
        ++this.game.stepCounter;
        this.game.gameCanvas.introImage = this.loadImageAt("/image/intro/Intro", 0);
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        // This fills menuTextImages[0..5] inclusive, which is six images.
        loadImageRange(this.game.gameCanvas.menuTextImages, "/image/menu/menu_text1", 0, 5, null);
        // The two arrows are standalone .png files read by loadImage, not entries of an .mpng
        // pack.
        this.game.gameCanvas.arrowImages[0] = this.loadImage("/image/menu/jiantou1");
        this.game.gameCanvas.arrowImages[1] = this.loadImage("/image/menu/jiantou2");
        ++this.game.stepCounter;
    }

    // ===== releaseIntroImages =====
    // Clears bagImages, menuTextImages, itemLayer, arrowImages, introImage
    public void releaseIntroImages() {
        // Also clears bagImages and itemLayer, which loadIntroImages does not fill, so their
        // contents are dropped as well.
        clearImages(this.game.gameCanvas.bagImages);
        clearImages(this.game.gameCanvas.menuTextImages);
        clearImages(this.game.gameCanvas.itemLayer);
        clearImages(this.game.gameCanvas.arrowImages);
        this.game.gameCanvas.introImage = null;
    }

    // ===== loadInventoryImages =====
    // Loads inventory/item UI images
    public void loadInventoryImages() {
        // Fills charImages[0] and cellImages[0]. cellImages[1] is set by the field and action
        // sets, and charImages[1..4] are cleared by releaseFieldImages.
        this.game.gameCanvas.charImages[0] = this.loadImage("/image/inven/item_1");
        this.game.gameCanvas.cellImages[0] = this.loadImage("/image/inven/skill");
        this.game.gameCanvas.nameImage = this.loadImage("/image/inven/name");
    }

    // ===== releaseInventoryImages =====
    public void releaseInventoryImages() {
        // Frees exactly the three slots that loadInventoryImages sets.
        this.game.gameCanvas.nameImage = null;
        this.game.gameCanvas.cellImages[0] = null;
        this.game.gameCanvas.charImages[0] = null;
    }

    // ===== loadFieldImages =====
    // Loads character sprites, NPC sprites, dialog UI for field/exploration phase
    public void loadFieldImages() {
        // Hero frames are entries 0–11 of Gchar_img and NPC images are entries 0–46 of npc. Slots
        // that already hold an image are kept, so old frames stay unless releaseFieldImages ran
        // first.
        loadImageRange(this.game.gameCanvas.heroFrames, "/image/field/Gchar_img", 0, 11, null);
        loadImageRange(this.game.gameCanvas.npcImages, "/image/field/npc", 0, 46, null);
        // cellImages[1] is shared: the field stores the inven image here, and loadActionImages
        // overwrites it with phy.
        this.game.gameCanvas.cellImages[1] = this.loadImage("/image/inven/inven");
        this.game.gameCanvas.helpImage = this.loadImage("/image/field/field");
        this.game.gameCanvas.fieldKeysImage = this.loadImage("/image/field/field_keyinfo");
        this.game.gameCanvas.keyRectImage = this.loadImage("/image/field/field_keyrect");
        this.game.gameCanvas.worldMapImage = this.loadImage("/image/field/w_map");
        // This set owns dialogImages slots 0 and 1; slot 2 is filled only by loadHeroImages.
        this.game.gameCanvas.dialogImages[0] = this.loadImageAt("/image/common/common", 4);
        this.game.gameCanvas.dialogImages[1] = this.loadImageAt("/image/common/common", 6);
    }

    // ===== releaseFieldImages =====
    public void releaseFieldImages() {
        // When GameCanvas.verifyKeyFive() returns true, nothing is freed.
        if (GameCanvas.verifyKeyFive()) {
            return;
        } else {
            this.game.gameCanvas.dialogImages[0] = null;
            this.game.gameCanvas.dialogImages[1] = null;
            this.game.gameCanvas.worldMapImage = null;
            this.game.gameCanvas.fieldKeysImage = null;
            this.game.gameCanvas.keyRectImage = null;
            this.game.gameCanvas.helpImage = null;
            this.game.gameCanvas.cellImages[1] = null;
            // charImages[1..4] are cleared although this class does not load them; charImages[0]
            // is left for releaseInventoryImages.
            this.game.gameCanvas.charImages[1] = null;
            this.game.gameCanvas.charImages[2] = null;
            this.game.gameCanvas.charImages[3] = null;
            this.game.gameCanvas.charImages[4] = null;
            clearImages(this.game.gameCanvas.npcImages);
            clearImages(this.game.gameCanvas.heroFrames);
        }
    }

    // ===== loadActionImages =====
    // Loads all battle/action sprites, effects and HUD images
    // and creates the battle updater
    public void loadActionImages(int target) {
        // Which HUD images load depends on the current mapId, not on target.
        this.loadCharacterActionImages(target);
        // Target 100 leaves actionFrames unloaded; every other target loads GA_char entries 0–24.
        if (target != 100) {
            ++this.game.stepCounter;
            loadImageRange(this.game.gameCanvas.actionFrames, "/image/action/GA_char", 0, 24, null);
            ++this.game.stepCounter;
            ++this.game.stepCounter;
            ++this.game.stepCounter;
        }

        loadImageRange(this.game.gameCanvas.swordFrames, "/image/action/G_sword_1", 0, 14, null);
        ++this.game.stepCounter;
        loadImageRange(this.game.gameCanvas.swordEffects, "/image/action/sword_eff", 0, 10, null);
        // Slots 11 and 12 come from entries 1 and 2 of a second pack, sword_eff_1, after slots
        // 0–10 come from sword_eff.
        this.game.gameCanvas.swordEffects[11] = this.loadImageAt("/image/action/sword_eff_1", 1);
        this.game.gameCanvas.swordEffects[12] = this.loadImageAt("/image/action/sword_eff_1", 2);
        ++this.game.stepCounter;
        loadImageRange(this.game.gameCanvas.effectFrames, "/image/action/G_effect", 0, 6, null);
        ++this.game.stepCounter;
        loadImageRange(this.game.gameCanvas.caseImages, "/image/action/G_effect_1", 0, 7, null);
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        ++this.game.stepCounter;
        loadImageRange(this.game.gameCanvas.monsterEffects, "/image/monster/mon_eff", 0, 22, null);
        ++this.game.stepCounter;
        // Assigns cellImages[1] directly, so it replaces the field's inven image if that is still
        // loaded.
        this.game.gameCanvas.cellImages[1] = this.loadImage("/image/inven/phy");
        this.game.gameCanvas.levelUpImage = this.loadImage("/image/action/level_up");
        ++this.game.stepCounter;
        this.game.gameCanvas.battleMapImage = this.loadImage("/image/action/action_map_big");
        this.game.gameCanvas.actionKeysImage = this.loadImage("/image/action/action_keyinfo");
        this.game.gameCanvas.hpMpCheckImage = this.loadImage("/image/action/hmp_check");
        // The BattleUpdater is created only after all battle images are in place, and
        // releaseActionImages drops it together with them.
        this.game.battle = new BattleUpdater(this.game);
        ++this.game.stepCounter;
        // Only target 104 loads entry 21 of common into dummyImage.
        if (target == 104) {
            this.game.gameCanvas.dummyImage = this.loadImageAt("/image/common/common", 21);
        }

    }

    // ===== releaseActionImages =====
    // Clears all battle-related image caches
    public void releaseActionImages() {
        // Also clears gameOverImages, which this class never fills, and drops the battle updater
        // along with the images.
        this.game.gameCanvas.dummyImage = null;
        this.game.gameCanvas.hpMpCheckImage = null;
        this.game.gameCanvas.actionKeysImage = null;
        this.game.gameCanvas.battleMapImage = null;
        this.game.gameCanvas.levelUpImage = null;
        clearImages(this.game.gameCanvas.gameOverImages);
        this.game.gameCanvas.cellImages[1] = null;
        this.game.battle = null;
        clearImages(this.game.gameCanvas.monsterEffects);
        clearImages(this.game.gameCanvas.caseImages);
        clearImages(this.game.gameCanvas.effectFrames);
        clearImages(this.game.gameCanvas.swordEffects);
        clearImages(this.game.gameCanvas.swordFrames);
        clearImages(this.game.gameCanvas.actionFrames);
        clearImages(this.game.gameCanvas.hudImages);
    }

    void loadCharacterActionImages(int target) {
        if (GameCanvas.verifyKeySeven()) {
            return;
        } else {
            // Only the twelve listed maps get the six HUD images. Pack entries 0, 1, 5, 4, 2 and 3
            // go into slots 0 to 5 in that order. Any other map leaves hudImages unchanged.
            switch (GameData.mapId) {
                case 0:
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                case 13:
                case 14:
                case 18:
                case 30:
                case 31:
                case 34:
                    this.game.gameCanvas.hudImages[0] = this.loadImageAt("/image/action/action", 0);
                    this.game.gameCanvas.hudImages[1] = this.loadImageAt("/image/action/action", 1);
                    this.game.gameCanvas.hudImages[2] = this.loadImageAt("/image/action/action", 5);
                    this.game.gameCanvas.hudImages[3] = this.loadImageAt("/image/action/action", 4);
                    this.game.gameCanvas.hudImages[4] = this.loadImageAt("/image/action/action", 2);
                    this.game.gameCanvas.hudImages[5] = this.loadImageAt("/image/action/action", 3);
                    break;
                default:
                    break;
            }
        }
    }

    // ===== setupMapData =====
    // Allocates the four map layers, loads the tile images and layer data
    // for the current map (only for location 2), then patches scripted tiles.
    // Layer chunks in /data/map.dat start at mapChunkStart[mapId] in the order
    // eventMap, collisionMap, triggerMap, mapTiles.
    public void setupMapData(int location, int variant) {
        // Location 2 uses a 50 by 40 grid, with the first index up to 49 and the second up to 39.
        // Any other location uses 22 by 22 and skips all loading below, so its layers stay all
        // zero.
        if (location == 2) {
            this.game.tileHeight = 40;
            this.game.tileWidth = 50;
        } else {
            this.game.tileHeight = 22;
            this.game.tileWidth = 22;
        }

        if (this.game.eventMap != null) {
            this.game.eventMap = null;
        }

        // Each layer is reallocated on every call, so no data from the previous map survives.
        // Nulling the field first drops the old array before the new one is allocated.
        this.game.eventMap = new byte[this.game.tileWidth][this.game.tileHeight];
        if (this.game.collisionMap != null) {
            this.game.collisionMap = null;
        }

        this.game.collisionMap = new byte[this.game.tileWidth][this.game.tileHeight];
        if (this.game.triggerMap != null) {
            this.game.triggerMap = null;
        }

        this.game.triggerMap = new byte[this.game.tileWidth][this.game.tileHeight];
        if (this.game.mapTiles != null) {
            this.game.mapTiles = null;
        }

        this.game.mapTiles = new byte[this.game.tileWidth][this.game.tileHeight];
        System.gc();
        ++this.game.stepCounter;
        System.out.println("***********************************");
        if (location == 2) {
            int chunk;
            // Tile packs depend on the map. Map 0 takes nullmap chunks 0, 1 and 2 and uses
            // map_tile_10_2 (entries 0–126) as its second pack, while the listed maps use
            // map_tile_20_2 (entries 0–108). Each chunk is passed as the list of tile indices not
            // to decode. Other maps load no tile images here.
            switch (GameData.mapId) {
                case 0:
                    ++this.game.stepCounter;
                    chunk = this.nullMapChunkStart[0];
                    loadImageRange(this.game.gameCanvas.tileImages[0], "/image/map/map_tile_20_1", 0, 119, this.loadDefaultMap(chunk));
                    ++this.game.stepCounter;
                    ++chunk;
                    loadImageRange(this.game.gameCanvas.tileImages[1], "/image/map/map_tile_10_2", 0, 126, this.loadDefaultMap(chunk));
                    ++this.game.stepCounter;
                    ++chunk;
                    loadImageRange(this.game.gameCanvas.tileImages[2], "/image/map/map_tile_20_3", 0, 124, this.loadDefaultMap(chunk));
                    break;
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                case 13:
                case 14:
                case 18:
                case 30:
                case 31:
                case 34:
                    // Maps 18 and 31 both use the skip lists at index 11, which are chunks 6 to 8.
                    // Map 7 reads the same chunks, because nullMapChunkStart[7] is also 6.
                    if (GameData.mapId != 18 && GameData.mapId != 31) {
                        chunk = this.nullMapChunkStart[GameData.mapId];
                    } else {
                        chunk = this.nullMapChunkStart[11];
                    }

                    System.out.println("untill here there is no problem.");
                    ++this.game.stepCounter;
                    loadImageRange(this.game.gameCanvas.tileImages[0], "/image/map/map_tile_20_1", 0, 119, this.loadDefaultMap(chunk));
                    ++this.game.stepCounter;
                    ++chunk;
                    loadImageRange(this.game.gameCanvas.tileImages[1], "/image/map/map_tile_20_2", 0, 108, this.loadDefaultMap(chunk));
                    ++this.game.stepCounter;
                    ++chunk;
                    loadImageRange(this.game.gameCanvas.tileImages[2], "/image/map/map_tile_20_3", 0, 124, this.loadDefaultMap(chunk));
                    break;
                default:
                    break;
            }

            // Map 31 reads map 18's layer chunks, starting at 16. For map 7 the start is 8, so the
            // event, collision and trigger layers come from chunks 8, 9 and 10, and the tile layer
            // from chunk 11.
            if (GameData.mapId == 31) {
                chunk = this.mapChunkStart[18];
            } else {
                chunk = this.mapChunkStart[GameData.mapId];
            }

            this.loadMapRows(this.game.eventMap, chunk);
            ++this.game.stepCounter;
            ++chunk;
            this.loadMapRows(this.game.collisionMap, chunk);
            ++this.game.stepCounter;
            ++chunk;
            this.loadMapRows(this.game.triggerMap, chunk);
            ++this.game.stepCounter;
            // Maps 9 and 15 do not advance the chunk index, so their mapTiles are read from the
            // same chunk as triggerMap. Map 0 jumps to mapChunkStart[6] - 1 = 3, the last of its
            // own four chunks.
            if (GameData.mapId != 0 && GameData.mapId != 9 && GameData.mapId != 15) {
                ++chunk;
            } else if (GameData.mapId == 0) {
                chunk = this.mapChunkStart[6] - 1;
            }

            this.loadMapRows(this.game.mapTiles, chunk);
            ++this.game.stepCounter;
        }

        // Scripted tile changes keyed on map and scenario progress. They run after the layers
        // load, so they override the file data. Only the map 15 case requires location 2.
        if (GameData.mapId == 15 && location == 2) {
            if (GameData.flags[17] == 1) {
                this.game.mapTiles[44][30] = 9;
            }

            if (GameData.scenarioId == 7 && GameData.scenarioStep >= 4) {
                this.game.mapTiles[5][20] = 42;
            }
        } else if (GameData.mapId == 18 && GameData.scenarioId == 4 && GameData.scenarioStep < 6) {
            this.game.mapTiles[8][14] = 21;
        } else if (GameData.mapId == 20 && GameData.scenarioId < 5) {
            this.game.mapTiles[9][32] = 27;
            this.game.mapTiles[9][33] = 24;
        } else if (GameData.mapId == 29 && GameData.scenarioId == 6 && GameData.scenarioStep < 6) {
            this.game.mapTiles[27][24] = 20;
        } else if (GameData.mapId == 31 && GameData.scenarioId == 6 && GameData.scenarioStep < 9) {
            this.game.mapTiles[8][14] = 21;
        }

        if (GameData.mapId == 0) {
            this.game.mapTiles[13][34] = 4;
            this.game.mapTiles[35][14] = 7;
        }

        // Map 31 shares map 18's layers but opens no chest (tile 45), so it loses map 18's.
        if (GameData.mapId == 31) {
            this.game.mapTiles[42][24] = 0;
        }

        // The location and variant are recorded last, so a later reload via
        // setupMapData(GameData.mapKind, GameData.mapVariant) rebuilds the same map.
        GameData.mapKind = (byte) location;
        GameData.mapVariant = (byte) variant;
        ++this.game.stepCounter;
    }

    // ===== releaseMapImages =====
    // Clears all map tile image layers and releases the map layers
    public void releaseMapImages() {
        // Frees the tile image layers from the highest down, then hands each map layer to
        // save.clear; the layer fields are not set to null here.
        clearImages(this.game.gameCanvas.tileImages[2]);
        clearImages(this.game.gameCanvas.tileImages[1]);
        clearImages(this.game.gameCanvas.tileImages[0]);
        this.game.save.clear(this.game.mapTiles);
        this.game.save.clear(this.game.triggerMap);
        this.game.save.clear(this.game.collisionMap);
        this.game.save.clear(this.game.eventMap);
    }

    // =============================================
    // loadImageRange: Load a contiguous range of images from a packed resource file
    // Each image in the pack is preceded by its 2-byte little-endian length
    // - images: destination Image array
    // - resourceName: base path, ".mpng" appended
    // - list: first index to load
    // - offset: last index to load
    // - count: ascending indices to skip, or null
    // =============================================
    public void loadImageRange(Image[] images, String resourceName, int list, int offset, byte[] count) {
        // A missing resource leaves stream null. The first read then throws, the catch swallows
        // the exception, and every requested slot keeps its old value.
        InputStream stream = GameCanvas.getResource(this.getClass(), resourceName + ".mpng");

        try {
            for (int index = list; index <= offset; ++index) {
                boolean boolVal = true;
                if (count != null) {
                    // The skip list must be ascending, because the scan stops at the first entry
                    // greater than index. With {3, 7}, indices 3 and 7 are skipped, and for index
                    // 5 the scan checks 3 and then stops at 7.
                    for (int i = 0; i < count.length && count[i] <= index; ++i) {
                        if (count[i] == index) {
                            boolVal = false;
                        }
                    }
                }

                // Every entry's bytes are read even when the entry is skipped or already loaded,
                // which keeps the stream at the next size field. Size bytes 0x10 and 0x02 give
                // 0x10 | 0x02 << 8 = 528.
                int size = stream.read() | stream.read() << 8;
                byte[] buffer = new byte[size];
                stream.read(buffer, 0, size);
                // Only empty, non-skipped slots are decoded, so an image already present survives
                // a second call.
                if (boolVal && images[index] == null) {
                    images[index] = Image.createImage(buffer, 0, size);
                }
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    System.gc();
                } catch (IOException e) {
                }
            }

        }

    }

    // =============================================
    // loadImageAt: Load a single image at index from packed resource file
    // path: resource base name, returns image at the given index
    // =============================================
    public Image loadImageAt(String resourceName, int index) {
        Image image = null;
        InputStream stream = GameCanvas.getResource(this.getClass(), resourceName + ".mpng");

        try {
            // Entries before index are read and discarded in order; for index 2, entries 0 and 1
            // are consumed first. A missing resource or any read or decode failure returns null.
            for (int i = 0; i <= index; ++i) {
                int size = stream.read() | stream.read() << 8;
                byte[] buffer = new byte[size];
                stream.read(buffer, 0, size);
                if (i == index) {
                    image = Image.createImage(buffer, 0, size);
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    System.gc();
                } catch (IOException e) {
                }
            }

        }

        return image;
    }

    // =============================================
    // loadImage: Load a single standalone image (png format)
    // Reads entire resource stream into byte array, then creates Image
    // =============================================
    public Image loadImage(String resourceName) {
        try {
            // Looks the name up through the runtime object's class rather than this class, and
            // expects a plain .png, not a pack.
            InputStream stream = GameCanvas.getResource(Runtime.getRuntime().getClass(), resourceName + ".png");
            if (stream == null) {
                System.out.println("this file can not read = " + resourceName);
                return null;
            }

            // The buffer is sized by available() and filled with a single read. A decoding failure
            // in Image.createImage falls into the catch and returns null.
            byte[] data = new byte[stream.available()];
            stream.read(data);
            Image image = Image.createImage(data, 0, data.length);
            if (image == null) {
                System.out.println("this is uncorrect Image = " + resourceName);
            }

            stream.close();
            return image;
        } catch (Exception e) {
            System.out.println("Image loading Error!");
            return null;
        }
    }

    // ===== clearImages =====
    // Null out all entries and trigger GC
    public void clearImages(Image[] images) {
        // Nulls every slot from the end down to 0 while keeping the array and its length, then
        // asks System.gc to reclaim the images.
        for (int i = images.length - 1; i >= 0; --i) {
            images[i] = null;
        }

        System.gc();
    }

    // =============================================
    // readDataChunk: Read a chunk of data from a packed resource file
    // The file starts with the chunk count followed by a table of
    // little-endian start offsets; returns null for an empty entry or on error
    // index: index of chunk within the pack
    // path: packed resource path
    // =============================================
    public byte[] readDataChunk(int index, String path) {
        try {
            // available() is taken before any read; it serves as the whole file length when the
            // last chunk's size is worked out.
            InputStream stream = GameCanvas.getResource(this.getClass(), path);
            int available = stream.available();
            byte[] header = new byte[4];
            stream.read(header, 0, 4);
            int chunkCount = this.readIntLE(header, 0);
            // The offset table follows the 4-byte count. Entry index lies index * 4 bytes into it,
            // and the 8 bytes read hold this chunk's start and the next chunk's start.
            int tableSkip = index * 4;
            stream.skip(tableSkip);
            byte[] entry = new byte[8];
            stream.read(entry, 0, 8);
            int start = this.readIntLE(entry, 0);
            // A start of zero marks an empty entry, which is returned as null.
            if (start == 0) {
                stream.close();
                return null;
            }

            int length;
            // Length is the next start minus this start, or the file length minus this start for
            // the last chunk. Starts of 100 and 180 give 80 bytes.
            if (index < chunkCount - 1) {
                length = this.readIntLE(entry, 4) - start;
            } else {
                length = available - start;
            }

            // After the header and the 8-byte read, the stream sits at tableSkip + 12, and
            // skipping start minus that reaches the chunk. For index 2 (tableSkip 8) and start
            // 100, it skips 80 bytes from position 20.
            stream.skip(start - (tableSkip + 8 + 4));
            byte[] chunk = new byte[length];
            stream.read(chunk, 0, length);
            stream.close();
            return chunk;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds an int from four bytes at offset, lowest byte first. Bytes 0x10, 0x27, 0x00, 0x00
     * give 0x2710 = 10000.
     */
    public int readIntLE(byte[] bytes, int offset) {
        return (bytes[3 + offset] & 255) << 24 | (bytes[2 + offset] & 255) << 16 | (bytes[1 + offset] & 255) << 8 | bytes[0 + offset] & 255;
    }

    /**
     * Fills layer one row at a time, each of the tileWidth rows taking the next layer[r].length
     * bytes, so a 50 by 40 layer reads 2000 bytes. A null or short chunk throws inside the loop;
     * the exception is swallowed and the rows not yet copied keep their old contents. Nothing is
     * read when GameCanvas.verifyKeySeven() returns true.
     */
    void loadMapRows(byte[][] layer, int chunkIndex) {
        if (GameCanvas.verifyKeySeven()) {
            return;
        } else {
            try {
                byte[] dest = this.readDataChunk(chunkIndex, "/data/map.dat");
                int srcPos = 0;

                for (int r = 0; r < this.game.tileWidth; ++r) {
                    System.arraycopy(dest, srcPos, layer[r], 0, layer[r].length);
                    srcPos += layer[r].length;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a copy of a nullmap.dat chunk to use as a tile skip list. An empty or unreadable
     * chunk gives null, and loadImageRange then skips nothing.
     */
    byte[] loadDefaultMap(int chunkIndex) {
        byte[] copy = null;

        try {
            byte[] data = this.readDataChunk(chunkIndex, "/nulldata/nullmap.dat");
            copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
        } catch (Exception e) {
        }

        return copy;
    }
}
