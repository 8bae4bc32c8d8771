/**
 * Keys of every screen state, after GameScreen.handleKeyPress has folded the digits: -1 up,
 * -2 down, -3 left, -4 right, -5 OK, -6 left soft (OK in the dialog states), -7 right soft (back).
 */
public class KeyHandler
{
    GameScreen game;
    // the row chosen in the current list or menu
    int cursor;
    // the state that a shared screen (options, help, exit, load) goes back to
    int returnState;

    public KeyHandler(GameScreen game)
    {
        this.game = game;
    }

    // Moves the cursor over count rows, wrapping at both ends.
    void moveCursor(int keyCode, int count)
    {
        // Going up adds count - 1 instead of subtracting 1, because Java's % keeps the sign. With
        // count 5, cursor 0 goes to 4. count must be above 0, or % throws ArithmeticException.
        if (keyCode == KeyCodes.KEY_UP)
            cursor = (cursor + count - 1) % count;
        else if (keyCode == KeyCodes.KEY_DOWN)
            cursor = (cursor + 1) % count;
    }

    // ===== 3: title menu =====
    void keyIntro(int keyCode)
    {
        // Until talkTarget is 2, a key only sets it and restarts stepCounter; that key neither
        // moves the cursor nor chooses.
        if (game.talkTarget != 2)
        {
            game.talkTarget = 2;
            game.stepCounter = 0;
            return;
        }
        moveCursor(keyCode, GameCanvas.TITLE_MENU.length);
        if (keyCode != KeyCodes.KEY_FIRE && keyCode != KeyCodes.SOFT_LEFT)
            return;
        game.blueBackground = false;
        returnState = 3;
        switch (cursor)
        {
        case 0:
        case 1:
            // Rows 0 and 1 become difficulty 0 and 1; keyLoad gives difficulty 1 to slot 2 only.
            game.difficulty = (byte)cursor;
            game.turnCount = 0;
            game.beginTransition(3, 4);
            break;
        case 2:
            cursor = 0;
            game.screenState = 36;
            break;
        case 3:
            cursor = 0;
            game.screenState = 37;
            break;
        case 4:
            game.screenState = 42;
            break;
        default:
            // The exit screen opens on row 1 (Нет), since row 0 there quits.
            cursor = 1;
            game.screenState = 45;
            break;
        }
    }

    // ===== 4: the prologue =====
    // OK turns the page; after the last one (or at once with the right soft key or '*')
    // turnCount = 1 lets tickPrologue start the new game.
    void keyTitle(int keyCode)
    {
        if (game.turnCount != 0)
            return;
        if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_LEFT)
            game.stepCounter++;
        // Once turnCount is 1, the check above ignores all further keys.
        if (game.stepCounter >= game.textValue || keyCode == KeyCodes.SOFT_RIGHT || keyCode == KeyCodes.KEY_STAR)
            game.turnCount = 1;
    }

    // ===== 5: the field =====
    // A direction sets the heading for tickField; when the hero stands still he turns to
    // it and starts a step if the cell ahead is free (no wall, no figure). OK faces the cell
    // ahead, the left soft key opens the menu, '*' the world map; -7 is the pause key.
    void keyField(int keyCode)
    {
        int dir = keyCode == KeyCodes.KEY_DOWN ? 0 : keyCode == KeyCodes.KEY_UP ? 1 : keyCode == KeyCodes.KEY_LEFT ? 2 : keyCode == KeyCodes.KEY_RIGHT ? 3 : -1;
        if (dir >= 0)
        {
            game.keyHeld = true;
            game.moveDirY = (byte)dir;
            // While a step is under way, only moveDirY records the key. Facing, offsets and the
            // free-cell test wait until the step has ended.
            if (game.fleeing)
                return;
            game.moveDirX = (byte)dir;
            // encounterStep and eventStep are the x and y offsets of the cell ahead: left -1/0,
            // right 1/0, down 0/1, up 0/-1.
            game.encounterStep = dir == 2 ? -1 : dir == 3 ? 1 : 0;
            game.eventStep = dir == 0 ? 1 : dir == 1 ? -1 : 0;
            // The cell ahead is read directly, so the hero's cell must never lie on a map's outer
            // row or column.
            byte wall = game.collisionMap[GameData.playerY + game.eventStep][GameData.playerX + game.encounterStep];
            byte tile = game.mapTiles[GameData.playerY + game.eventStep][GameData.playerX + game.encounterStep];
            // Tiles 1 to 50 are figures and block the step as a wall does.
            if (wall == 0 && (tile <= 0 || tile > 50))
            {
                game.moveFlag &= ~1;
                game.fleeing = true;
            }
        }
        else if (keyCode == KeyCodes.KEY_FIRE && !game.fleeing)
            game.handleTileEvent();
        else if (keyCode == KeyCodes.SOFT_LEFT)
        {
            cursor = 0;
            returnState = 5;
            game.screenState = 32;
        }
        else if (keyCode == KeyCodes.KEY_STAR)
            game.screenState = 10;
    }

    // ===== 7: the story =====
    // The steps in which tickStory walks the hero (scenario 7's walks show their text).
    static boolean walkStep()
    {
        int q = GameData.scenarioId;
        int s = GameData.scenarioStep;
        return q == 0 && s == 1 || q == 4 && (s == 1 || s == 4 || s == 7) || q == 6 && (s == 4 || s == 7 || s == 10) || q == 7 && s < 4;
    }

    // OK turns the scene's page; after its last page the script moves the story on: to a walk of
    // tickStory (which loads the next scene where it ends), to a story fight (state 2; the
    // scene after it is played by StageLoader), or back to the field.
    void keyEvent(int keyCode)
    {
        if (game.textBuffer == null || walkStep() || keyCode != KeyCodes.KEY_FIRE && keyCode != KeyCodes.SOFT_LEFT)
            return;
        game.stepCounter++;
        if (game.stepCounter < game.textValue)
            return;
        game.stepCounter = 0;
        // There is one case per scenario and step; scenario 6, step 11 is case 611. Steps must
        // stay below 100 so that keys of different scenarios never meet.
        switch (GameData.scenarioId * 100 + GameData.scenarioStep)
        {
        case 0:     // awake: to the elder's house
            walk(1, 2);
            break;
        case 3:     // after the training: from the trainer down to Лина
            // scenarioId changes before walk so that the walk runs as step (4,1), one of
            // walkStep's.
            GameData.scenarioId = 4;
            walk(1, 2);
            break;
        case 402:   // the shop opens, and the way to the Spirit cave
            GameData.flags[11] = 1;
            GameData.scenarioStep = 4;
            toField();
            break;
        case 405:   // the spirit's challenge
            fight(6);
            break;
        case 406:   // beaten by the spirit: home to the elder
            toMap0(20, 22);
            walk(7, 2);
            break;
        case 408:   // the elder calls to the square
            GameData.scenarioId = 6;
            // Scenario 6 is set first, so walk(4, 3) lands on walkStep's (6,4). resetState runs
            // before the view is centred.
            game.resetState();
            game.centerView(2, 16, 29);
            walk(4, 3);
            break;
        case 605:   // the north gate is open
            GameData.scenarioStep = 7;
            toField();
            break;
        case 608:   // the guardian of the altar
            fight(9);
            break;
        case 609:   // a pause, then the runes
            // The walk keeps the facing the hero already has.
            walk(10, game.moveDirX);
            break;
        case 611:   // the shadow
            fight(12);
            break;
        case 612:   // the way home, three rounds, then the ending
            GameData.scenarioId = 7;
            toMap0(16, 40);
            walk(0, 1);
            // The text is loaded after walk, which clears textBuffer; in the other order this text
            // would be lost. Step (7,0) is a walkStep, so keys stay ignored while it shows.
            game.textBuffer = game.save.loadText("scenario_7_0");
            game.textValue = GameCanvas.pageCount(game.textBuffer);
            break;
        default:    // (0,2) to the trainer, (7,4) after the ending
            GameData.scenarioStep++;
            toField();
            break;
        }
    }

    // Starts the walk of the given step in a direction.
    void walk(int step, int dir)
    {
        GameData.scenarioStep = (byte)step;
        game.textBuffer = null;
        game.moveDirX = (byte)dir;
        game.moveFlag = 0;
        game.stepCounter = 0;
    }

    // A story fight of the given step, as a random encounter starts one.
    void fight(int step)
    {
        GameData.scenarioStep = (byte)step;
        game.stepCounter = 0;
        game.screenState = 2;
    }

    // Back to walking on the field, standing.
    void toField()
    {
        game.fleeing = false;
        game.keyHeld = false;
        game.moveFlag = 0;
        game.stepCounter = 0;
        game.screenState = 5;
    }

    // Puts the party on map 0 at a cell, as tickStory does between scenario 7's rounds.
    void toMap0(int x, int y)
    {
        // The old map's images are released before map 0 is set up and the view centred on it.
        game.loader.releaseMapImages();
        game.resetState();
        GameData.mapId = 0;
        game.loader.setupMapData(2, 0);
        game.centerView(2, x, y);
        game.playMusicFor(GameData.mapId);
    }

    // ===== 8: talk =====
    // OK turns the page (the right soft key skips them); after the last one the talk's follow-up
    // (talkTarget) opens, with returnState 5 so that 42 knows it follows the trainer's talk.
    void keyTalk(int keyCode)
    {
        if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_LEFT)
            game.stepCounter++;
        else if (keyCode == KeyCodes.SOFT_RIGHT)
            game.stepCounter = game.textValue;
        if (game.stepCounter < game.textValue)
            return;
        game.stepCounter = 0;
        cursor = 0;
        // This clears the last shop or inn notice.
        notice = null;
        returnState = 5;
        // The inn opens at its yes/no choice (phase 0).
        if (game.talkTarget == 41)
            game.encounterPhase = 0;
        game.screenState = game.talkTarget;
    }

    // ===== 32: the field menu and its screens (18, 19, 30, 39, 51, 54, 101, 103) =====
    // the state each row of GameCanvas.FIELD_MENU opens (5: back to the field)
    static final int[] MENU_STATES = {18, 19, 51, 30, 39, 101, 35, 36, 37, 42, 45, 5};
    // the screens the party screen (101) opens for its member
    static final int[] PARTY_STATES = {18, 19, 103};
    // the member shown on 18, 19, 101 and 103, or chosen on 51, and the state 18/19 go back to
    int member;
    int memberReturn;
    // 19, 51, 101: 0 while choosing a row, 1 while choosing what to do with it
    int phase;
    // 19: the equipment slot chosen; 51: the bag row chosen
    int slot;
    // the field menu's row while one of its screens is open; 39: the quest text
    int menuRow;
    String questLog;

    // Goes back to the field menu on the row the screen was opened from, or to the party screen.
    void leave(int state)
    {
        cursor = state == 32 ? menuRow : 0;
        phase = 0;
        game.screenState = state;
    }

    // The next member in the party after m (dir 1) or before it (dir -1).
    int nextMember(int m, int dir)
    {
        for (int i = 0; i < 3; i++)
        {
            // Adding 3 keeps the index non-negative: member 0 going back gives 2. After three
            // steps the loop is back at m, so with no other member in the party, m is returned
            // unchanged.
            m = (m + dir + 3) % 3;
            if (GameData.partyJoined[m] == 1)
                break;
        }
        return m;
    }

    // The bag rows holding an item, or (fitting) the rows that fit the member's equipment slot
    // with the first empty row, which takes the item off.
    int[] bagRows(boolean fitting)
    {
        // Only bag rows 0-29 are listed; equipment rows 30-38 never are.
        int[] rows = new int[30];
        int n = 0;
        boolean empty = false;
        for (int row = 0; row < 30; row++)
        {
            boolean free = GameData.items[row][0] == 111;
            // empty is set only after the row is tested, so the first free row passes and every
            // later free row is skipped.
            if (fitting ? game.matchesCategory(member, slot, row) && !(free && empty) : !free)
                rows[n++] = row;
            empty |= free;
        }
        int[] found = new int[n];
        System.arraycopy(rows, 0, found, 0, n);
        return found;
    }

    void keyStatus(int keyCode)
    {
        if (keyCode == KeyCodes.SOFT_RIGHT)
            leave(memberReturn);
        else if (keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_LEFT)
            member = nextMember(member, -1);
        else if (keyCode == KeyCodes.KEY_DOWN || keyCode == KeyCodes.KEY_RIGHT)
            member = nextMember(member, 1);
    }
    // A slot of the member (left/right: another member), then the bag row to put in it.
    void keyEquipment(int keyCode)
    {
        if (phase == 0)
        {
            moveCursor(keyCode, 3);
            if (keyCode == KeyCodes.SOFT_RIGHT)
                leave(memberReturn);
            else if (keyCode == KeyCodes.KEY_LEFT)
                member = nextMember(member, -1);
            else if (keyCode == KeyCodes.KEY_RIGHT)
                member = nextMember(member, 1);
            else if (keyCode == KeyCodes.KEY_FIRE)
            {
                slot = cursor;
                cursor = 0;
                phase = 1;
            }
            return;
        }
        int[] rows = bagRows(true);
        // An empty list would make moveCursor divide by zero, and there would be no row for OK to
        // put in.
        if (rows.length > 0)
            moveCursor(keyCode, rows.length);
        if (keyCode == KeyCodes.KEY_FIRE && rows.length > 0)
            game.advanceSlot(member, slot, rows[cursor]);
        if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_RIGHT)
        {
            // The cursor goes back to the slot that was being filled.
            cursor = slot;
            phase = 0;
        }
    }
    // ===== 21: battle result =====
    // OK goes on: a victory gets its formation back (stepCounter 1), and tickBattleResult then opens the
    // found item (22) or returns to the field.
    void keyBattleResult(int keyCode)
    {
        if (keyCode != KeyCodes.KEY_FIRE && keyCode != KeyCodes.SOFT_LEFT)
            return;
        // stepCounter goes to 1 on the first press only; actionCounter is set on every press.
        if (game.stepCounter == 0)
            game.stepCounter = 1;
        game.actionCounter = 1;
    }

    // ===== 22: the item found after a battle =====
    // OK (or the left soft key) puts it into the bag when a row is free; the right soft key
    // leaves it. Both go back to the field.
    void keyFoundItem(int keyCode)
    {
        if (keyCode != KeyCodes.KEY_FIRE && keyCode != KeyCodes.SOFT_LEFT && keyCode != KeyCodes.SOFT_RIGHT)
            return;
        if (keyCode != KeyCodes.SOFT_RIGHT && game.hasFreeSlot(game.pendingAction))
            game.addItem(game.pendingAction, false);
        // 111 is the empty item id, so the found item is cleared whether it was taken or left.
        game.pendingAction = 111;
        game.beginTransition(61, 5);
    }
    // ===== 27: the ending =====
    // OK slides in the next page; after the last one the game goes on from map 30 (StageLoader's
    // way out of the ending).
    int endingPage;

    void keyEnding(int keyCode)
    {
        // stepCounter is 3 while a page slides in; keys wait until it is back at 0.
        if (keyCode != KeyCodes.KEY_FIRE && keyCode != KeyCodes.SOFT_LEFT || game.stepCounter != 0)
            return;
        endingPage++;
        game.paused = false;
        game.stepCounter = 3;
        if (endingPage >= GameCanvas.pageCount(game.textBuffer))
        {
            endingPage = 0;
            game.beginTransition(27, 5);
        }
    }

    // ===== 28: game over =====
    // Once "game over" stands (phase 2), OK goes back to the title.
    void keyGameOver(int keyCode)
    {
        if (game.encounterPhase != 2 || keyCode != KeyCodes.KEY_FIRE && keyCode != KeyCodes.SOFT_LEFT)
            return;
        game.encounterPhase = 0;
        game.talkTarget = 0;
        cursor = 0;
        game.beginTransition(28, 3);
    }

    // ===== 29: the shop =====
    // the goods by item id
    static final byte[] GOODS = {0, 1, 3, 4, 7, 8, 10, 20, 30, 40, 60};
    // what the last choice in 29 or 41 came to (shown until the cursor moves)
    String notice;

    // Up/down over the goods, "sell" and "out"; OK buys when the gold and a free row allow.
    void keyShop(int keyCode)
    {
        // cursor is shared by all screens and may arrive beyond this list's GOODS.length + 2 rows,
        // where GOODS[cursor] would overflow.
        if (cursor >= GOODS.length + 2)
            cursor = 0;
        moveCursor(keyCode, GOODS.length + 2);
        if (keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_DOWN)
            notice = null;
        if (keyCode == KeyCodes.SOFT_RIGHT || keyCode == KeyCodes.KEY_FIRE && cursor == GOODS.length + 1)
        {
            notice = null;
            game.encounterPhase = 0;
            game.screenState = 5;
        }
        else if (keyCode == KeyCodes.KEY_FIRE && cursor == GOODS.length)
        {
            notice = null;
            cursor = 0;
            returnState = 29;
            game.screenState = 54;
        }
        else if (keyCode == KeyCodes.KEY_FIRE)
        {
            int id = GOODS[cursor];
            // For example, id 8 (column 12 = 10) needs 100 gold.
            if (GameData.gold < GameData.itemStats[id][12] * 10)
                notice = "Не хватает золота";
            else if (!game.hasFreeSlot(id))
                notice = "Сумка полна";
            else
            {
                game.addItem(id, true);
                notice = "Куплено. Золото: " + GameData.gold;
            }
        }
    }
    void keySkills(int keyCode)
    {
        if (keyCode == KeyCodes.SOFT_RIGHT)
            leave(32);
    }

    void keyMenu(int keyCode)
    {
        if (keyCode == KeyCodes.SOFT_RIGHT)
        {
            game.screenState = 5;
            return;
        }
        moveCursor(keyCode, MENU_STATES.length);
        if (keyCode != KeyCodes.KEY_FIRE)
            return;
        int next = MENU_STATES[cursor];
        menuRow = cursor;
        // The exit screen opens on Нет (row 1); every other screen starts at row 0.
        cursor = next == 45 ? 1 : 0;
        phase = 0;
        member = 0;
        memberReturn = 32;
        returnState = 32;
        if (next == 35 || next == 36)
            game.cursorIndex = 0;
        if (next == 39)
            questLog = game.questText(0);
        game.screenState = next;
    }
    // ===== 35: save, 36: load =====
    // the line under the slots after an OK: "Сохранено", or why a slot cannot be loaded
    String slotNote;

    // Saves the party in the chosen slot (0 or 1; slot 2 is the hard game's own).
    void keySave(int keyCode)
    {
        slotNote = null;
        moveCursor(keyCode, 2);
        if (keyCode == KeyCodes.KEY_FIRE)
        {
            game.save.addElapsedTime();
            game.save.saveGameData((short)cursor);
            game.save.savePlayerInfo((short)cursor);
            game.save.saveInventory((short)cursor);
            game.save.savePlayTime(0, (byte)cursor);
            slotNote = "Сохранено";
        }
        else if (keyCode == KeyCodes.SOFT_RIGHT)
            leave(returnState);
    }

    // Loads a used slot through the loader's slot branch; from the title nothing is released but
    // the title, in the game everything is released first.
    void keyLoad(int keyCode)
    {
        slotNote = null;
        moveCursor(keyCode, 3);
        if (keyCode == KeyCodes.SOFT_RIGHT)
            leave(returnState);
        if (keyCode != KeyCodes.KEY_FIRE)
            return;
        // cursor 2 reads the record "game_data_12".
        byte[] data = game.save.loadRecord("game_data_1" + cursor);
        // A missing record or a 0 in byte 8 marks an unused slot.
        if (data == null || data[8] == 0)
        {
            slotNote = "Ячейка пуста";
            return;
        }
        // the loader reads slot 2 whenever the game is the hard one, and only then
        game.difficulty = (byte)(cursor == 2 ? 1 : 0);
        game.cursorIndex = (byte)cursor;
        cursor = 0;
        // From the title (returnState 3) the transition leaves state 3; in the game it leaves
        // state 5.
        game.beginTransition(returnState == 3 ? 3 : 5, 5);
    }

    // ===== 37: options =====
    // Up/down choose, left/right (or OK) change; the music follows at once, and the options are
    // saved on leaving.
    void keyOptions(int keyCode)
    {
        moveCursor(keyCode, 4);
        // OK steps forward, as right does.
        int step = keyCode == KeyCodes.KEY_LEFT ? -1 : keyCode == KeyCodes.KEY_RIGHT || keyCode == KeyCodes.KEY_FIRE ? 1 : 0;
        if (keyCode == KeyCodes.SOFT_RIGHT)
        {
            game.save.saveOptions();
            leave(returnState);
        }
        else if (step != 0 && cursor < 2)
        {
            // Sound flips on or off whatever the direction. The volume cycles 1 to 4, so 1 minus
            // one gives (1 - 1 + 3) % 4 + 1 = 4.
            if (cursor == 0)
                GameData.soundOption = (byte)(1 - GameData.soundOption);
            else
                GameData.volumeOption = (byte)((GameData.volumeOption + step + 3) % 4 + 1);
            GameData.soundVolume = (byte)(GameData.soundOption * GameData.volumeOption);
            game.soundPlayer.setVolume(GameData.soundVolume);
            if (GameData.soundVolume != 0)
                game.soundPlayer.resume();
        }
        else if (step != 0 && cursor == 2)
            GameData.speedLevel = (byte)((GameData.speedLevel + step + 5) % 5);
        else if (step != 0)
            GameData.frameLevel = (byte)((GameData.frameLevel + step + 10) % 10);
    }
    void keyQuests(int keyCode)
    {
        if (keyCode == KeyCodes.SOFT_RIGHT)
            leave(32);
    }
    // ===== 40: the treasure =====
    // OK takes the item when the bag has room; otherwise (or with the right soft key) it stays
    // in the chest for later.
    void keyTreasure(int keyCode)
    {
        if (keyCode != KeyCodes.KEY_FIRE && keyCode != KeyCodes.SOFT_RIGHT)
            return;
        // Without room, or with the right soft key, flags[30 + mapId] is cleared instead; mapId
        // must be below 34 to stay inside flags.
        if (keyCode == KeyCodes.KEY_FIRE && game.hasFreeSlot(game.pendingAction))
            game.addItem(game.pendingAction, false);
        else
            GameData.flags[30 + GameData.mapId] = 0;
        game.pendingAction = 111;
        game.encounterPhase = 0;
        game.screenState = 5;
    }

    // ===== 41: the inn =====
    static final int INN_PRICE = 50;

    // Phase 0: yes pays and refills HP and MP of the party (paint then runs the seven frames of
    // phase 1); phase 2: OK back to the field.
    void keyInn(int keyCode)
    {
        if (game.encounterPhase != 0)
        {
            if (game.encounterPhase == 2 && (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_RIGHT))
            {
                game.encounterPhase = 0;
                game.screenState = 5;
            }
            return;
        }
        moveCursor(keyCode, 2);
        if (keyCode == KeyCodes.SOFT_RIGHT || keyCode == KeyCodes.KEY_FIRE && cursor == 1)
            game.screenState = 5;
        else if (keyCode == KeyCodes.KEY_FIRE && GameData.gold < INN_PRICE)
            notice = "Не хватает золота.";
        else if (keyCode == KeyCodes.KEY_FIRE)
        {
            GameData.gold -= INN_PRICE;
            for (int m = 0; m < 3; m++)
                if (GameData.partyJoined[m] == 1)
                {
                    // The members are refilled to the base maximum plus sumStatBonus of columns 5
                    // and 6, cast to short.
                    GameData.hp[m] = (short)(GameData.maxHp[m] + game.sumStatBonus(m, 5));
                    GameData.mp[m] = (short)(GameData.maxMp[m] + game.sumStatBonus(m, 6));
                }
            GameData.flags[0] = 1;
            game.stepCounter = 0;
            // Phase 1 plays the inn frames; only phase 2 takes keys again, in the branch above.
            game.encounterPhase = 1;
        }
    }

    // ===== 42: the training offer after the trainer's talk (returnState 5), else the help page =====
    void keyHelp(int keyCode)
    {
        // returnState is 5 only after a talk, because keyTalk sets it. From the menu it is 32, so
        // this is the help page.
        if (returnState != 5)
        {
            if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_RIGHT)
                leave(returnState);
            return;
        }
        moveCursor(keyCode, 2);
        if (keyCode == KeyCodes.KEY_FIRE && cursor == 0)
        {
            game.textBuffer = game.save.loadText("tutorial_0");
            game.textValue = GameCanvas.pageCount(game.textBuffer);
            // Round 1 is the one tutorialFrame plays itself, and saveSlot 0 makes it place the
            // dummy first.
            game.battleRound = 1;
            game.saveSlot = 0;
            game.talkTarget = 104;
            game.screenState = 2;
        }
        else if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_RIGHT)
            game.screenState = 5;
    }
    // ===== 45: exit =====
    // Да ends the MIDlet, Нет (or back) returns to the caller.
    void keyExitConfirm(int keyCode)
    {
        // Left and right move over the two buttons as up and down do.
        moveCursor(keyCode == KeyCodes.KEY_LEFT ? KeyCodes.KEY_UP : keyCode == KeyCodes.KEY_RIGHT ? KeyCodes.KEY_DOWN : keyCode, 2);
        if (keyCode == KeyCodes.KEY_FIRE && cursor == 0)
            game.quitToMenu();
        else if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_RIGHT)
            leave(returnState);
    }
    // A bag row, then the member to use it on (potions) or to equip it.
    void keyItemMenu(int keyCode)
    {
        int[] rows = bagRows(false);
        if (phase == 0)
        {
            if (rows.length > 0)
                moveCursor(keyCode, rows.length);
            if (keyCode == KeyCodes.SOFT_RIGHT)
                leave(32);
            else if (keyCode == KeyCodes.KEY_FIRE && rows.length > 0)
            {
                slot = rows[cursor];
                member = 0;
                phase = 1;
            }
            return;
        }
        if (keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_LEFT)
            member = nextMember(member, -1);
        else if (keyCode == KeyCodes.KEY_DOWN || keyCode == KeyCodes.KEY_RIGHT)
            member = nextMember(member, 1);
        else if (keyCode == KeyCodes.KEY_FIRE && game.canEquip(member, slot))
        {
            game.advanceSlot(member, game.moveDirY, slot);
            phase = 0;
            // The cursor is clamped to the shrunken bag list; an empty list gives 0.
            cursor = Math.max(0, Math.min(cursor, bagRows(false).length - 1));
        }
        else if (keyCode == KeyCodes.SOFT_RIGHT)
            phase = 0;
    }

    // A bag row sold for half its price.
    void keySell(int keyCode)
    {
        int[] rows = bagRows(false);
        if (keyCode == KeyCodes.SOFT_RIGHT)
        {
            cursor = 0;
            game.screenState = returnState;
            return;
        }
        if (rows.length == 0)
            return;
        moveCursor(keyCode, rows.length);
        if (keyCode == KeyCodes.KEY_FIRE)
        {
            byte[] item = GameData.items[rows[cursor]];
            // rows holds only used bag rows, so item[0] is never the empty id 111, which lies past
            // itemStats' last id 105. At half price, id 10 (column 12 = 25) brings 125 gold.
            GameData.gold += GameData.itemStats[item[0]][12] * 5;
            item[1]--;
            // The count is a byte. The row is emptied once it reaches 0, and sortSlots then closes
            // the gap.
            if (item[1] <= 0)
                game.clearSlot(rows[cursor]);
            game.sortSlots();
            // The cursor is clamped after the list has shrunk; an empty list gives max(0, -1) = 0.
            cursor = Math.max(0, Math.min(cursor, bagRows(false).length - 1));
        }
    }
    // ===== 63: battle =====
    // The skills on the keys 2, 1, 3, 7, 9 (BattleUpdater's member-0 action ids) and their MP
    static final int[] SKILL_KEYS = {KeyCodes.KEY_UP, KeyCodes.KEY_1, KeyCodes.KEY_3, KeyCodes.KEY_7, KeyCodes.KEY_9};
    static final int[] SKILL_IDS = {9, 10, 4, 5, 7};
    static final int[] SKILL_MP = {2, 2, 3, 4, 5};

    /**
     * Drives member 0's state machine (enemyStats[0]: [0] state, [4] frame, [5] direction 3
     * forward / 2 back, [6] action id). A command is taken while idle or walking, or in an
     * attack once its combo window opens (partyAlive). Left/right walk, the same way again while
     * walking dashes, and any key ends a dash (OK there is the dash attack); OK chains the attacks
     * 1, 2, 3; 8 guards; 2, 1, 3, 7, 9 are the skills that cost MP; *, # and 0 drink a healing,
     * mana or full potion. The right soft key pauses in GameScreen and is ignored here.
     */
    void keyBattle(int keyCode)
    {
        int[] hero = game.enemyStats[0];
        // During a dash only OK (the dash attack) acts; any other key sets itemSlot 2.
        if (hero[0] == 2)
        {
            if (keyCode == KeyCodes.KEY_FIRE)
                startAction(0);
            else
                game.itemSlot = 2;
            return;
        }
        // startAction clears partyAlive[0], so a running attack takes commands only once that flag
        // is set again.
        boolean combo = hero[0] == 3 && game.partyAlive[0];
        if (hero[0] > 1 && !combo)
            return;
        if (keyCode == KeyCodes.KEY_LEFT || keyCode == KeyCodes.KEY_RIGHT)
        {
            int dir = keyCode == KeyCodes.KEY_RIGHT ? 3 : 2;
            // The same direction again while walking makes a dash (2); anything else makes a walk
            // (1).
            hero[0] = hero[0] == 1 && hero[5] == dir ? 2 : 1;
            hero[4] = 0;
            hero[5] = dir;
            tutorialAction(dir == 3 ? 1 : 2);
        }
        else if (keyCode == KeyCodes.KEY_FIRE)
        {
            // The chain stops at hit 3. An OK outside a combo starts again from hit 1.
            if (combo && game.itemCount[0] >= 3)
                return;
            game.itemCount[0] = (byte)(combo ? game.itemCount[0] + 1 : 1);
            startAction(game.itemCount[0]);
        }
        else if (keyCode == KeyCodes.KEY_DOWN)
        {
            hero[0] = 9;
            hero[4] = 0;
        }
        else if (keyCode == KeyCodes.KEY_STAR || keyCode == KeyCodes.KEY_HASH || keyCode == KeyCodes.KEY_0)
        {
            int row = game.findSlot(keyCode == KeyCodes.KEY_STAR ? 0 : keyCode == KeyCodes.KEY_HASH ? 1 : 2);
            // 99 means findSlot found no potion of that kind.
            if (row != 99 && game.canEquip(0, row))
                game.advanceSlot(0, 0, row);
        }
        else
            for (int i = 0; i < SKILL_KEYS.length; i++)
                if (keyCode == SKILL_KEYS[i] && GameData.mp[0] >= SKILL_MP[i])
                {
                    GameData.mp[0] -= SKILL_MP[i];
                    // After a skill, an OK in its window starts the chain at hit 1.
                    game.itemCount[0] = 0;
                    startAction(SKILL_IDS[i]);
                    tutorialAction(4);
                }
    }

    private void startAction(int id)
    {
        game.enemyStats[0][0] = 3;
        game.enemyStats[0][4] = 0;
        game.enemyStats[0][6] = id;
        game.partyAlive[0] = false;
    }
    // A member, then its status, equipment or place in the formation.
    void keyPartyMenu(int keyCode)
    {
        if (phase == 0)
        {
            if (keyCode == KeyCodes.SOFT_RIGHT)
                leave(32);
            else if (keyCode == KeyCodes.KEY_UP)
                member = nextMember(member, -1);
            else if (keyCode == KeyCodes.KEY_DOWN)
                member = nextMember(member, 1);
            else if (keyCode == KeyCodes.KEY_FIRE)
            {
                cursor = 0;
                phase = 1;
            }
            return;
        }
        moveCursor(keyCode, PARTY_STATES.length);
        if (keyCode == KeyCodes.SOFT_RIGHT)
            phase = 0;
        else if (keyCode == KeyCodes.KEY_FIRE)
        {
            memberReturn = 101;
            game.screenState = PARTY_STATES[cursor];
            // The formation screen starts on the member's current place.
            cursor = game.screenState == 103 ? game.slotOrder[member] : 0;
            phase = 0;
        }
    }

    // The place the member moves to; the member standing there takes the member's old place, so
    // slotOrder (member -> place) and slotIndex (place -> member) stay inverse.
    void keyFormation(int keyCode)
    {
        moveCursor(keyCode, 3);
        if (keyCode == KeyCodes.SOFT_RIGHT)
            leave(101);
        else if (keyCode == KeyCodes.KEY_FIRE)
        {
            int from = game.slotOrder[member];
            int other = game.slotIndex[cursor];
            // from and other are read before any write. For example, moving member 0 from place 0
            // to place 2, where member 1 stands, sets slotIndex[0] = 1, slotIndex[2] = 0,
            // slotOrder[1] = 0 and slotOrder[0] = 2. Choosing the member's own place leaves both
            // arrays unchanged.
            game.slotIndex[from] = (byte)other;
            game.slotOrder[other] = (byte)from;
            game.slotIndex[cursor] = (byte)member;
            game.slotOrder[member] = (byte)cursor;
            // turnOwner follows the active slot to its new place.
            game.turnOwner = game.slotOrder[game.activeSlot];
        }
    }
    // ===== 104: the trainer's tutorial =====
    // The tutorial's steps in saveSlot: 0 brings the practice dummy, 30 (page 0) and 15 (page 5)
    // wait for OK, and the others wait for the action they teach, as lastAction tells it: 1 walk
    // forward, 2 walk back (each twice, counted in roundLimit), 1 a single attack and 3 the whole
    // combo (BattleUpdater reads them from itemCount at steps 9 and 11), 4 a skill.
    static final int[] TUTORIAL_WANT = {0, 1, 0, 2, 0, 0, 0, 0, 0, 1, 0, 3, 0, 4};
    static final int[] TUTORIAL_NEXT = {30, 3, 0, 9, 0, 0, 0, 0, 0, 11, 0, 13, 0, 15};
    static final int[] TUTORIAL_PAGE = {0, 2, 0, 4, 0, 0, 0, 0, 0, 1, 0, 1, 0, 3, 0, 5, 5};

    /**
     * Keys reach here at saveSlot 15 and 30 and, in the second round (battleRound 0), always:
     * OK goes on from the two waiting steps, and the other steps take the battle keys.
     */
    void keyTutorial(int keyCode)
    {
        if (game.saveSlot == 15 || game.saveSlot == 30)
        {
            if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_LEFT)
            {
                // Step 30 goes on to 1, and step 15 to 16.
                game.saveSlot = (byte)(game.saveSlot == 15 ? 16 : 1);
                game.stepCounter = 0;
            }
        }
        else if (game.saveSlot != 0)
            keyBattle(keyCode);
    }

    // Notes an action the tutorial may be waiting for; pendingCount keeps it over idle frames.
    private void tutorialAction(int action)
    {
        if (game.screenState != 104)
            return;
        // roundLimit counts repeats of the same action; a different action restarts the count at
        // 1.
        if (game.lastAction != action)
            game.roundLimit = 0;
        game.lastAction = action;
        game.roundLimit++;
        game.pendingCount = 1;
    }

    /**
     * One tutorial frame (drawTutorial calls it): sets up the dummy at step 0, goes on when the
     * awaited action has been done, and in the first round (battleRound 1) does it itself with
     * the same keys a few frames into the step.
     */
    void tutorialFrame()
    {
        // Steps 15 and above (15, 16, 30) are left alone here; 15 and 30 wait for OK in
        // keyTutorial.
        int step = game.saveSlot;
        int[] hero = game.enemyStats[0];
        game.stepCounter++;
        if (step == 0)
        {
            game.enemies[0] = new Avatar(22, 0, 0);
            game.saveSlot = 30;
            game.stepCounter = 0;
        }
        else if (step >= 15)
            return;
        else if (game.lastAction == TUTORIAL_WANT[step] && (step > 3 || game.roundLimit >= 2))
        {
            // Steps 1 and 3 have to see their walk twice (roundLimit); later steps need the
            // awaited action once.
            game.saveSlot = (byte)TUTORIAL_NEXT[step];
            game.lastAction = 0;
            game.roundLimit = 0;
            game.pendingCount = 0;
            game.stepCounter = 0;
        }
        else if (game.battleRound != 0 && (hero[0] == 0 && game.stepCounter > 9 || step == 11 && hero[0] == 3 && game.partyAlive[0] && game.stepCounter > 1))
        {
            // This runs only in round 1, after 9 idle frames, or at step 11 once the combo window
            // opens; the count restarts for the next demonstrated key.
            game.stepCounter = 0;
            // At steps 9 and 11 the hero first walks right while enemies[0].values[2] - hero[2] is
            // above 2.
            if (step == 1 || (step == 9 || step == 11) && game.enemies[0] != null && game.enemies[0].values[2] - hero[2] > 2)
                keyBattle(KeyCodes.KEY_RIGHT);
            else if (step == 3)
                keyBattle(KeyCodes.KEY_LEFT);
            else if (step == 13)
            {
                // the demonstration's skill is paid whatever MP the hero brings
                GameData.mp[0] = (short)Math.max(GameData.mp[0], SKILL_MP[3]);
                keyBattle(KeyCodes.KEY_7);
            }
            else
                keyBattle(KeyCodes.KEY_FIRE);
        }
    }
    // ===== 105: a companion joins =====
    // the member who would join: the first one not in the party
    static int newMember()
    {
        // Only 1 and 2 are candidates: 1 while it is out of the party, otherwise 2.
        return GameData.partyJoined[1] == 0 ? 1 : 2;
    }

    void keyRecruit(int keyCode)
    {
        moveCursor(keyCode, 2);
        if (keyCode == KeyCodes.KEY_FIRE && cursor == 0)
        {
            int m = newMember();
            GameData.partyJoined[m] = 1;
            game.updateParty((byte)m, true);
            GameData.flags[27] = 1;
        }
        if (keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_RIGHT)
            game.screenState = 5;
    }
}
