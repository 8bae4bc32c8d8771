/**
 * Runs one frame of each game screen against a shared GameScreen. Each tick method draws its
 * screen through gameCanvas, advances the shared counters on that screen (stepCounter, turnCount,
 * moveFlag, saveSlot and others), then changes screenState or calls beginTransition once its timer
 * or condition is met. The same counters are reused by different screens with different meanings,
 * so a method resets the ones it used before handing off. Field walking and scripted story walks
 * both step with moveCursor on a four-frame moveFlag cycle, clearing pendingDx and pendingDy on
 * even frames. Several ticks set inputEnabled to true at the end of a frame; branches that return
 * early or clear it leave input blocked.
 */
public class GameTicker {

    /**
     * The only state the ticker holds; every method reads and writes its fields and calls its
     * drawing and loading helpers.
     */
    GameScreen game;

    public GameTicker(GameScreen game) {
        this.game = game;
    }

    void handleCommand(int currentState) {
        // State 1 draws the progress bar and state 2 starts a fade; any other value does nothing.
        switch (currentState) {

            case 1:
                game.gameCanvas.drawProgressBar();
                break;

            case 2:
                game.fading = true;
                // A talkTarget of 104 is consumed (reset to 0) and passed on as the second
                // transition argument; every other talkTarget leads to 61 and is left unchanged.
                if (game.talkTarget == 104) {
                    game.talkTarget = 0;
                    game.beginTransition(5, 104);
                } else {
                    game.beginTransition(5, 61);
                }
                break;
        }
    }

    void tickEnding() {
        game.gameCanvas.drawEnding();
        // A stepCounter of 0 stays 0. Otherwise it counts up while paused and wraps past 3, so 3
        // becomes 4 and is then reset to 0; when not paused it counts down and stops changing once
        // it reaches 0.
        if (game.stepCounter != 0) {
            if (game.paused) {
                game.stepCounter++;
                int i = game.stepCounter;
                if (i > 3) {
                    game.stepCounter = 0;
                }
            } else {
                game.stepCounter--;
            }
        }
        // musicOn flips every frame, so it serves as a blink phase; tickField reads it
        // together with roundCounter to draw the highlighted corner tile.
        if (game.musicOn) {
            game.musicOn = false;
        } else {
            game.musicOn = true;
        }
        // Input is re-enabled every ending frame, so keys are read on each frame of this screen.
        game.inputEnabled = true;
    }

    void tickPrologue() {
        game.gameCanvas.drawPrologue();
        // A turnCount of 0 means the prologue is idle, so redraws stop. A nonzero turnCount counts
        // frames: started at 1, it reaches 9 after eight frames, and that frame sets up the new
        // game.
        if (game.turnCount == 0) {
            game.needRedraw = false;
        } else {
            game.turnCount++;
            if (game.turnCount > 8) {
                // Clears the counters shared with the other screens so the first field frame
                // starts from zero.
                game.stepCounter = 0;
                game.turnCount = 0;
                game.encounterPhase = 0;
                game.saveSlot = 0;
                game.turnCount = 0;
                // Party slot 0's hp and maxHp are set to 45 before initData runs and the inventory
                // images are loaded; then beginTransition is called with 61 and 5, the same pair
                // that updateTutorial and tickBattleResult use.
                GameData.hp[0] = 45;
                GameData.maxHp[0] = 45;
                game.initData();
                game.loader.loadInventoryImages();
                game.beginTransition(61, 5);
            }
        }
        game.inputEnabled = true;
    }

    void tickField() {
        // Both maps are indexed [y][x], and the cell read is the one the player is stepping into:
        // playerY offset by eventStep and playerX offset by encounterStep. Both tiles are read
        // before the offsets are reset later in this frame.
        byte byte0 = game.collisionMap[GameData.playerY + game.eventStep][GameData.playerX + game.encounterStep];
        byte byte1 = game.mapTiles[GameData.playerY + game.eventStep][GameData.playerX + game.encounterStep];
        // While fleeing is set the player is mid-walk. Each frame advances stepCounter and the
        // moveFlag cycle, which runs 0, 1, 2, 3 and back to 0.
        if (game.fleeing) {
            game.stepCounter++;
            game.moveFlag++;
            if (game.moveFlag == 4) {
                game.moveFlag = 0;
            }
            // The step is taken only when collisionMap is 0 and the tile code is 0 or below, or
            // above 50; tile codes 1 to 50 stop the move.
            if (byte0 == 0 && (byte1 <= 0 || byte1 > 50)) {
                game.moveCursor(game.moveDirX);
            }
            // On even moveFlag values (0 and 2) a step is finished. The offsets are cleared, and
            // if the key is still held the next direction is taken from moveDirY.
            if (game.moveFlag % 2 == 0) {
                game.pendingDx = 0;
                game.pendingDy = 0;
                game.encounterStep = 0;
                game.eventStep = 0;
                if (game.keyHeld) {
                    game.moveDirX = game.moveDirY;
                    // Direction codes map to offsets as follows: 0 gives eventStep +1, 1 gives
                    // eventStep -1, 2 gives encounterStep -1 and 3 gives encounterStep +1.
                    if (game.moveDirX == 0) {
                        game.eventStep = 1;
                    } else if (game.moveDirX == 1) {
                        game.eventStep = -1;
                    } else if (game.moveDirX == 2) {
                        game.encounterStep = -1;
                    } else if (game.moveDirX == 3) {
                        game.encounterStep = 1;
                    }
                    byte byte2 = game.collisionMap[GameData.playerY + game.eventStep][GameData.playerX + game.encounterStep];
                    byte byte3 = game.mapTiles[GameData.playerY + game.eventStep][GameData.playerX + game.encounterStep];
                    // Blocked ahead: try to slide sideways around the obstacle
                    if ((byte3 < 71 || byte3 >= 81) && (byte3 < 91 || byte3 >= 119) && (!game.checkTileAllowed(byte3) || byte3 < 81 || byte3 >= 91)
                            && byte2 != 0) {
                        // A vertical move tries direction 2 and then 3, and a horizontal move
                        // tries 0 and then 1. A side is taken only when both the diagonal cell
                        // ahead and the cell directly beside the player are walkable.
                        if (game.moveDirX == 0 || game.moveDirX == 1) {
                            if (game.isWalkable(game.encounterStep - 1, game.eventStep) && game.isWalkable(-1, 0)) {
                                game.moveDirX = 2;
                            } else if (game.isWalkable(game.encounterStep + 1, game.eventStep) && game.isWalkable(1, 0)) {
                                game.moveDirX = 3;
                            }
                        } else if (game.moveDirX == 2 || game.moveDirX == 3) {
                            if (game.isWalkable(game.encounterStep, game.eventStep + 1) && game.isWalkable(0, 1)) {
                                game.moveDirX = 0;
                            } else if (game.isWalkable(game.encounterStep, game.eventStep - 1) && game.isWalkable(0, -1)) {
                                game.moveDirX = 1;
                            }
                        }
                        // The offsets are rebuilt from the possibly changed direction. If neither
                        // side was walkable, the original direction stays and the same blocked
                        // cell is targeted again.
                        game.encounterStep = 0;
                        game.eventStep = 0;
                        if (game.moveDirX == 0) {
                            game.eventStep = 1;
                        } else if (game.moveDirX == 1) {
                            game.eventStep = -1;
                        } else if (game.moveDirX == 2) {
                            game.encounterStep = -1;
                        } else if (game.moveDirX == 3) {
                            game.encounterStep = 1;
                        }
                    }
                } else {
                    // The key was released, so walking ends after the step that just finished.
                    game.fleeing = false;
                }
                // Tile events, scripted events and random encounters are checked only when the
                // tile read at the start of the frame lies outside 71 to 80, 91 to 100 and 101 to
                // 118.
                if ((byte1 < 101 || byte1 >= 119) && (byte1 < 91 || byte1 >= 101) && (byte1 < 71 || byte1 >= 81)) {
                    // An allowed tile in 81..90 starts a tile event. totalDamage is set to 99,
                    // which later stops tickMapChange from handing control back; saveSlot is set to 1
                    // and caption "1" so the next frames draw the map-name banner.
                    if (game.checkTileAllowed(byte1) && byte1 >= 81 && byte1 < 91) {
                        game.stepCounter = 0;
                        game.inputEnabled = false;
                        game.needRedraw = false;
                        // Remembers the current map in pendingAction before the loader starts work
                        // with 300 and the tile code.
                        game.pendingAction = GameData.mapId;
                        game.totalDamage = 99;
                        game.talkTarget = 5;
                        game.screenState = 9;
                        game.needRedraw = true;
                        game.caption = "1";
                        game.saveSlot = 1;
                        game.loader.start(300, byte1);
                        return;
                    }
                    // When checkEvent reports an event, the field is drawn once and the method
                    // returns before the banner and key hints are drawn, with input left disabled.
                    if (game.checkEvent()) {
                        game.inputEnabled = false;
                        game.stepCounter = 0;
                        game.needRedraw = true;
                        game.gameCanvas.drawFieldScreen();
                        return;
                    }
                    // Unless cheatMode is set, an encounter switches to screenState 2 with input
                    // disabled.
                    if (game.shouldEncounter() && !GameScreen.cheatMode) {
                        game.stepCounter = 0;
                        game.inputEnabled = false;
                        game.screenState = 2;
                        return;
                    }
                }
            }
        }

        // roundCounter cycles through 0, 1 and 2, so the highlighted key strip below can appear at
        // most on one frame in three.
        game.roundCounter++;
        if (game.roundCounter > 2) {
            game.roundCounter = 0;
        }
        game.gameCanvas.drawFieldScreen();
        // A positive saveSlot shows the banner and counts up. Set to 1, it is drawn on ten frames
        // (values 1 to 10) and then reset to 0 at 11.
        if (game.saveSlot > 0) {
            game.graphics.setColor(0x2159);
            // The box is 130 pixels wide, from centerX-65 to centerX+65, so the banner is centred
            // on the screen.
            game.graphics.fillRect((game.gameCanvas.centerX - 47) - 18, 15, 130, 22);
            // Seven 18-pixel border pieces at y 16 and y 35 span centerX-63 to centerX+63.
            for (int i = 0; i < 7; i++) {
                game.gameCanvas.drawImagePart(game.gameCanvas.barImages[0], (game.gameCanvas.centerX - 45 + i * 18) - 18, 16, 18, 1, 4, 20);
                game.gameCanvas.drawImagePart(game.gameCanvas.barImages[0], (game.gameCanvas.centerX - 45 + i * 18) - 18, 35, 18, 1, 4, 20);
            }

            // Vertical edge pieces, 17 and then 3 pixels tall, close the box at centerX-64 and
            // centerX+63.
            game.gameCanvas.drawImagePart(game.gameCanvas.barImages[0], (game.gameCanvas.centerX - 46) - 18, 16, 1, 17, 34, 0);
            game.gameCanvas.drawImagePart(game.gameCanvas.barImages[0], (game.gameCanvas.centerX - 45 + 90) + 18, 16, 1, 17, 34, 0);
            game.gameCanvas.drawImagePart(game.gameCanvas.barImages[0], (game.gameCanvas.centerX - 46) - 18, 33, 1, 3, 34, 0);
            game.gameCanvas.drawImagePart(game.gameCanvas.barImages[0], (game.gameCanvas.centerX - 45 + 90) + 18, 33, 1, 3, 34, 0);
            game.graphics.setColor(0xdbffff);
            // The caption "1" is a marker that means the map name from fieldText(mapId) is drawn
            // instead of the literal text.
            if (game.caption.equals("1")) {
                game.graphics.drawString(game.fieldText(GameData.mapId), game.gameCanvas.centerX, 18, 17);
            } else {
                game.graphics.drawString(game.caption, game.gameCanvas.centerX, 18, 17);
            }
            game.saveSlot++;
            if (game.saveSlot > 10) {
                game.saveSlot = 0;
            }
        }
        // The help image and three 35x11 key-hint strips are taken from fieldKeysImage at source
        // rows 0, 11 and 22. Row 33 is drawn over the centre strip on the blink frame.
        game.graphics.drawImage(game.gameCanvas.helpImage, 1, game.gameCanvas.height - 1, 36);
        game.gameCanvas.drawImagePart(game.gameCanvas.fieldKeysImage, 11, (game.gameCanvas.height - 13) - 2, 35, 11, 0, 0);
        game.gameCanvas.drawImagePart(game.gameCanvas.fieldKeysImage, game.gameCanvas.centerX - 18, (game.gameCanvas.height - 13) - 2, 35, 11, 0, 11);
        game.gameCanvas.drawImagePart(game.gameCanvas.fieldKeysImage, (game.gameCanvas.screenWidth - 68) + 6 + 4, (game.gameCanvas.height - 13) - 2, 35, 11, 0, 22);
        if (game.musicOn && game.roundCounter == 0) {
            game.gameCanvas.drawImagePart(game.gameCanvas.fieldKeysImage, game.gameCanvas.centerX - 18, (game.gameCanvas.height - 13) - 2, 35, 11, 0, 33);
        }
        // On map 1 with screenState 5, needRedraw is forced on every field frame.
        if (GameData.mapId == 1 && game.screenState == 5) {
            game.needRedraw = true;
        }
        game.inputEnabled = true;
    }

    void tickStory() {
        // charImages slots 1 to 4 are cleared on the first story frame only; the check on slot 1
        // skips this on later frames.
        if (game.gameCanvas.charImages[1] != null) {
            game.gameCanvas.charImages[1] = null;
            game.gameCanvas.charImages[2] = null;
            game.gameCanvas.charImages[3] = null;
            game.gameCanvas.charImages[4] = null;
        }
        game.gameCanvas.drawStory();
        // Each scenario step that scripts a walk moves one cell per step with moveCursor in
        // moveDirX. Reaching a waypoint turns the walker or advances scenarioStep and loads its
        // text. Steps with no script stop redraws.
        switch (GameData.scenarioId) {
            case 0:
                if (GameData.scenarioStep == 1) {
                    game.moveFlag++;
                    if (game.moveFlag == 4) {
                        game.moveFlag = 0;
                    }
                    game.moveCursor(game.moveDirX);
                    if (game.moveFlag % 2 == 0) {
                        game.pendingDx = 0;
                        game.pendingDy = 0;
                    }
                    // The route turns at waypoints. From (11,22) it takes direction 1 to (11,20),
                    // then direction 2 to (8,20), then direction 1 to (8,19), where the step ends.
                    if (GameData.playerX == 11 && GameData.playerY == 22) {
                        game.moveDirX = 1;
                    } else if (GameData.playerX == 11 && GameData.playerY == 20) {
                        game.moveDirX = 2;
                    } else if (GameData.playerX == 8 && GameData.playerY == 20) {
                        game.moveDirX = 1;
                    } else if (GameData.playerX == 8 && GameData.playerY == 19) {
                        GameData.scenarioStep++;
                        // Script text is loaded under the key scenario_<id>_<step>. The two
                        // characters before the last '$' are trimmed and parsed into textValue, so
                        // a text ending in " 5$" gives 5. A text with no '$', or with a non-number
                        // there, throws.
                        game.textBuffer = game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                        game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                    }
                } else {
                    game.needRedraw = false;
                }
                break;

            case 4:
                if (GameData.scenarioStep == 1) {
                    game.moveFlag++;
                    if (game.moveFlag == 4) {
                        game.moveFlag = 0;
                    }
                    game.moveCursor(game.moveDirX);
                    if (game.moveFlag % 2 == 0) {
                        game.pendingDx = 0;
                        game.pendingDy = 0;
                    }
                    // In column 32 the walker is steered toward row 44: rows above 44 take
                    // direction 1, rows below take direction 0, and at row 44 it turns to
                    // direction 2 to reach (30,44).
                    if (GameData.playerX == 32) {
                        if (GameData.playerY > 44) {
                            game.moveDirX = 1;
                        } else if (GameData.playerY < 44) {
                            game.moveDirX = 0;
                        } else {
                            game.moveDirX = 2;
                        }
                    } else if (GameData.playerX == 30 && GameData.playerY == 44) {
                        GameData.scenarioStep++;
                        game.textBuffer = game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                        game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                    }
                } else if (GameData.scenarioStep == 4) {
                    game.moveFlag++;
                    if (game.moveFlag == 4) {
                        game.moveFlag = 0;
                    }
                    game.moveCursor(game.moveDirX);
                    if (game.moveFlag % 2 == 0) {
                        game.pendingDx = 0;
                        game.pendingDy = 0;
                    }
                    if (GameData.playerX == 14 && GameData.playerY == 24) {
                        game.moveDirX = 1;
                    } else if (GameData.playerX == 14 && GameData.playerY == 10) {
                        GameData.scenarioStep++;
                        game.textBuffer = game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                        game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                    }
                } else if (GameData.scenarioStep == 7) {
                    game.moveFlag++;
                    if (game.moveFlag == 4) {
                        game.moveFlag = 0;
                    }
                    game.moveCursor(game.moveDirX);
                    if (game.moveFlag % 2 == 0) {
                        game.pendingDx = 0;
                        game.pendingDy = 0;
                    }
                    if (GameData.playerX == 11 && GameData.playerY == 22) {
                        game.moveDirX = 1;
                    } else if (GameData.playerX == 11 && GameData.playerY == 20) {
                        game.moveDirX = 2;
                    } else if (GameData.playerX == 8 && GameData.playerY == 20) {
                        game.moveDirX = 1;
                    } else if (GameData.playerX == 8 && GameData.playerY == 19) {
                        // Unlike the other waypoints, this loads the text under the current step 7
                        // and increments scenarioStep afterwards.
                        game.textBuffer = game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                        game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                        GameData.scenarioStep++;
                    }
                } else {
                    game.needRedraw = false;
                }
                break;

            case 6:
                if (GameData.scenarioStep == 4) {
                    game.moveFlag++;
                    if (game.moveFlag == 4) {
                        game.moveFlag = 0;
                    }
                    game.moveCursor(game.moveDirX);
                    if (game.moveFlag % 2 == 0) {
                        game.pendingDx = 0;
                        game.pendingDy = 0;
                    }
                    // A single waypoint both turns the walker to direction 1 and advances the
                    // step.
                    if (GameData.playerX == 24 && GameData.playerY == 29) {
                        game.moveDirX = 1;
                        GameData.scenarioStep++;
                        game.textBuffer = game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                        game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                    }
                } else if (GameData.scenarioStep == 7) {
                    game.moveFlag++;
                    if (game.moveFlag == 4) {
                        game.moveFlag = 0;
                    }
                    game.moveCursor(game.moveDirX);
                    if (game.moveFlag % 2 == 0) {
                        game.pendingDx = 0;
                        game.pendingDy = 0;
                    }
                    if (GameData.playerX == 14 && GameData.playerY == 24) {
                        game.moveDirX = 1;
                    } else if (GameData.playerX == 14 && GameData.playerY == 10) {
                        GameData.scenarioStep++;
                        game.textBuffer = game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                        game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                    }
                } else if (GameData.scenarioStep == 10) {
                    // Step 10 is a timed pause: stepCounter runs 1 to 9 and the step advances when
                    // it passes 8.
                    game.stepCounter++;
                    if (game.stepCounter > 8) {
                        game.stepCounter = 0;
                        GameData.scenarioStep++;
                        game.textBuffer = game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                        game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                    }
                } else {
                    game.needRedraw = false;
                }
                break;

            case 7:
                // Steps 0 to 3 repeat one walk. On even moveFlag frames, standing on row 34, 28,
                // 22, 16 or 10 adds to stepCounter, and the lap ends once that count reaches the
                // textValue parsed from the step's text.
                if (GameData.scenarioStep >= 0 && GameData.scenarioStep < 4) {
                    game.moveFlag++;
                    if (game.moveFlag == 4) {
                        game.moveFlag = 0;
                    }
                    game.moveCursor(game.moveDirX);
                    if (game.moveFlag % 2 == 0) {
                        game.pendingDx = 0;
                        game.pendingDy = 0;
                        if (GameData.playerY == 34 || GameData.playerY == 28 || GameData.playerY == 22 || GameData.playerY == 16 || GameData.playerY == 10) {
                            game.stepCounter++;
                        }
                    }

                    if (game.stepCounter >= game.textValue) {
                        GameData.scenarioStep++;
                        game.stepCounter = 0;
                        game.loader.releaseMapImages();
                        game.resetState();
                        game.centerView(2, 16, 40);
                        // After laps that leave scenarioStep at 1 to 3, map 2 is set up again and
                        // that step's text is loaded. When the count reaches textValue again at
                        // step 3, scenarioStep becomes 4 and the else branch records elapsed time
                        // and starts transition 5 to 27.
                        if (GameData.scenarioStep >= 1 && GameData.scenarioStep <= 3) {
                            GameData.mapId = 0;
                            game.loader.setupMapData(2, 0);
                            game.moveDirX = 1;
                            game.stepCounter = 0;
                            game.textBuffer = null;
                            game.textBuffer = game.save.loadText("scenario_" + GameData.scenarioId + "_" + GameData.scenarioStep);
                            game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                        } else {
                            game.stepCounter = 0;
                            game.textBuffer = null;
                            game.save.addElapsedTime();
                            game.beginTransition(5, 27);
                            return;
                        }
                    }
                }
                break;
        }
        game.inputEnabled = true;
    }

    void tickMapChange() {
        game.gameCanvas.drawMapChange();
        // stepCounter is not advanced here. Once it is above 13 it is pinned at 15, and unless
        // totalDamage holds the 99 marker, control passes to the screen stored in talkTarget.
        if (game.stepCounter > 13) {
            game.stepCounter = 15;
            if (game.totalDamage != 99) {
                game.totalDamage = 0;
                game.stepCounter = 0;
                game.moveFlag = 0;
                game.screenState = game.talkTarget;
                game.talkTarget = 0;
                game.inputEnabled = true;
            }
        }
    }

    void updateTutorial() {
        // A saveSlot of 8 jumps straight to 10, skipping 9.
        if (game.saveSlot == 8) {
            game.saveSlot = 10;
        }
        // With saveSlot 0 every enemy slot is cleared before the battle frame runs.
        if (game.saveSlot == 0) {
            for (int i = game.enemies.length - 1; i >= 0; i--) {
                if (game.enemies[i] != null) {
                    game.enemies[i] = null;
                }
            }

        }
        game.battle.updateFrame();
        game.gameCanvas.drawTutorial();
        // turnCount alternates 0 and 1 each frame, giving a two-frame phase to the drawing code.
        if (game.turnCount == 0) {
            game.turnCount = 1;
        } else {
            game.turnCount = 0;
        }
        // At saveSlot 16 the tutorial ends, and party slot 0 stats and items are reset. With
        // battleRound 0 the screen leaves through transition 61 to 5. Otherwise the tutorial_0
        // text is reloaded and battleRound is cleared, so the next time saveSlot reaches 16 the
        // screen exits.
        if (game.saveSlot == 16) {
            GameData.hp[0] = 45;
            GameData.maxHp[0] = 45;
            GameData.mp[0] = 10;
            GameData.maxMp[0] = 10;
            GameData.items[0][0] = 0;
            GameData.items[0][1] = 1;
            if (game.battleRound == 0) {
                game.saveSlot = 0;
                game.turnCount = 0;
                game.moveDirX = 0;
                game.beginTransition(61, 5);
            } else {
                game.textBuffer = game.save.loadText("tutorial_0");
                game.textValue = Integer.parseInt(game.textBuffer.substring(game.textBuffer.lastIndexOf('$') - 2, game.textBuffer.lastIndexOf('$')).trim());
                game.battleRound = 0;
                game.saveSlot = 0;
            }
        }
        game.inputEnabled = true;
    }

    /**
     * After five frames the working slot arrays are copied into the saved ones. tickBattleResult copies
     * them back the other way when stepCounter is 1.
     */
    void tickBattleStart() {
        game.gameCanvas.drawBattleStart();
        game.stepCounter++;
        if (game.stepCounter > 4) {
            game.stepCounter = 0;
            game.selectedSlot = game.activeSlot;
            game.slotTypes[0] = game.slotOrder[0];
            game.slotTypes[1] = game.slotOrder[1];
            game.slotTypes[2] = game.slotOrder[2];
            game.slotLevels[0] = game.slotIndex[0];
            game.slotLevels[1] = game.slotIndex[1];
            game.slotLevels[2] = game.slotIndex[2];
            // The non-null enemies' restore is called before the screen switches to state 63.
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i] != null) {
                    game.enemies[i].restore();
                }
            }
            game.screenState = 63;
        }
    }

    void tickBattle() {
        game.battle.updateFrame();
        game.gameCanvas.drawBattleScreen();
        // k stays 1 only when every enemy slot is null, which means the battle is won.
        int k = 1;
        for (int i = 0; i < game.enemies.length; i++) {
            if (game.enemies[i] != null) {
                k = 0;
                // Enemies whose values[4] is 21 are skipped by the AI update.
                if (game.enemies[i].values[4] != 21) {
                    game.updateEnemyAi(game.enemies[i]);
                }
            }
        }

        if (game.turnCount == 0) {
            game.turnCount = 1;
        } else {
            game.turnCount = 0;
        }
        // No enemies left: share the reward among the active party members
        if (k != 0) {
            game.inputEnabled = false;
            // pendingAction 111 marks a won battle; tickBattleResult reads it to choose where to
            // go next.
            game.pendingAction = 111;
            int l = 0;
            int j1 = 0;
            // j1 counts joined party members. l counts joined members whose enemyStats[k1][0] is
            // not 7, and only those receive experience.
            for (int k1 = 0; k1 < 3; k1++) {
                if (GameData.partyJoined[k1] == 1) {
                    j1++;
                }
                if (GameData.partyJoined[k1] == 1 && game.enemyStats[k1][0] != 7) {
                    l++;
                }
            }

            // The reward grows with party size: two joined members give x1.5 and three give x2.
            // For example, 40 with three joined becomes 80, and with two receivers each gets 40.
            if (j1 == 2) {
                game.accumulator = (game.accumulator * 150) / 100;
            } else if (j1 == 3) {
                game.accumulator = (game.accumulator * 200) / 100;
            }
            for (int l1 = 0; l1 < 3; l1++) {
                if (GameData.partyJoined[l1] == 1 && game.enemyStats[l1][0] != 7) {
                    // The division by l is reached only for a receiving member, so l is at least 1
                    // there.
                    GameData.partyExp[l1] += game.accumulator / l;
                    // The threshold is 10*level^2 + 2*level, for example 96 at level 3. levelUp
                    // runs at most once per member per battle, even if the experience passes
                    // several thresholds.
                    if (GameData.partyExp[l1] >= 10 * (GameData.level[l1] * GameData.level[l1]) + 2 * GameData.level[l1]) {

                        game.battle.levelUp(l1);
                        game.levelUpFlags[l1] = 1;
                    }
                }
            }

            // After the reward, an encounter is rolled, the counters are reset and the screen
            // switches to the result state 21.
            game.rollEncounter();
            game.stepCounter = 0;
            game.actionCounter = 0;
            game.screenState = 21;
        }
    }

    void tickBattleResult() {
        game.gameCanvas.drawBattleResult();
        // While actionCounter is 0 the screen waits and toggles paused every frame as a blink
        // phase; any other value finishes the result screen on that frame.
        if (game.actionCounter == 0) {
            if (game.paused) {
                game.paused = false;
            } else {
                game.paused = true;
            }
            game.inputEnabled = true;
        } else {
            if (game.stepCounter == 1) {
                game.activeSlot = game.selectedSlot;
                game.slotOrder[0] = game.slotTypes[0];
                game.slotOrder[1] = game.slotTypes[1];
                game.slotOrder[2] = game.slotTypes[2];
                game.slotIndex[0] = game.slotLevels[0];
                game.slotIndex[1] = game.slotLevels[1];
                game.slotIndex[2] = game.slotLevels[2];
                // The current turn owner is taken from the restored order at the restored active
                // slot.
                game.turnOwner = game.slotOrder[game.activeSlot];
            }
            game.actionCounter = 0;
            game.moveFlag = 0;
            game.stepCounter = 0;
            game.encounterPhase = 0;
            game.viewX = 0;
            game.itemPrice = 0;
            game.itemType = 0;
            // Every exit marks all three levelUpFlags as 111. When flag 26 is clear and member 0
            // levelled up, or when the battle was won (pendingAction 111), the screen leaves
            // through transition 61 to 5; any other result goes to screen 22.
            if (GameData.flags[26] == 0 && game.levelUpFlags[0] == 1) {
                game.needRedraw = false;
                game.levelUpFlags[0] = 111;
                game.levelUpFlags[1] = 111;
                game.levelUpFlags[2] = 111;
                game.beginTransition(61, 5);
            } else if (game.pendingAction != 111) {
                game.levelUpFlags[0] = 111;
                game.levelUpFlags[1] = 111;
                game.levelUpFlags[2] = 111;
                game.screenState = 22;
            } else {
                game.needRedraw = false;
                game.levelUpFlags[0] = 111;
                game.levelUpFlags[1] = 111;
                game.levelUpFlags[2] = 111;
                game.beginTransition(61, 5);
            }
        }
    }

    void tickTitle() {
        game.gameCanvas.drawTitleMenu();
        game.stepCounter++;
        // The scroll ends when stepCounter*5 exceeds 195 plus the screen height. With a height of
        // 320 the limit is 515, so this happens at stepCounter 104 (520); at 103 the value is
        // exactly 515 and does not pass.
        if (game.stepCounter * 5 > 195 + game.gameCanvas.height) {
            game.stepCounter = 0;
            game.talkTarget = 1;
            game.playSound("/sound/field_1.mid", true, 0);
        } else if (game.talkTarget == 1 && game.stepCounter >= 3) {
            game.stepCounter = 0;
            game.talkTarget = 2;
        } else if (game.talkTarget == 2 && game.stepCounter > 5) {
            game.stepCounter = 0;
        }
        game.inputEnabled = true;
    }

    void tickGameOver() {
        game.gameCanvas.drawGameOver();
        game.stepCounter++;
        // Phase 0 waits for the larger screen side divided by 20. On a 240x320 screen that is 16,
        // so the game-over images load at stepCounter 17, after the monster effect images are
        // cleared.
        if (game.encounterPhase == 0 && game.stepCounter > Math.max(game.gameCanvas.screenWidth, game.gameCanvas.height) / 20) {
            game.stepCounter = 0;
            game.loader.clearImages(game.gameCanvas.monsterEffects);
            game.gameCanvas.gameOverImages[0] = game.loader.loadImage("/image/action/game");
            game.gameCanvas.gameOverImages[1] = game.loader.loadImage("/image/action/over");
            game.gameCanvas.gameOverImages[2] = game.loader.loadImage("/image/action/game_over");
            game.encounterPhase = 1;
        } else if (game.encounterPhase == 1 && game.stepCounter * 15 > game.gameCanvas.screenWidth / 2) {
            game.stepCounter = 0;
            game.encounterPhase = 2;
        } else if (game.encounterPhase == 2 && game.stepCounter > 9) {
            game.stepCounter = 0;
        }
        game.inputEnabled = true;
    }
}
