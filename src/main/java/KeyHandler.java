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
        if (keyCode == -1)
            cursor = (cursor + count - 1) % count;
        else if (keyCode == -2)
            cursor = (cursor + 1) % count;
    }

    // ===== 3: title menu =====
    void keyIntro(int keyCode)
    {
        if (game.talkTarget != 2)
        {
            game.talkTarget = 2;
            game.stepCounter = 0;
            return;
        }
        moveCursor(keyCode, GameCanvas.TITLE_MENU.length);
        if (keyCode != -5 && keyCode != -6)
            return;
        game.debugDraw = false;
        returnState = 3;
        switch (cursor)
        {
        case 0:
        case 1:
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
            cursor = 1;
            game.screenState = 45;
            break;
        }
    }

    // ===== the other states =====
    void keyTitle(int keyCode) {}
    void keyField(int keyCode) {}
    void keyEvent(int keyCode) {}
    void keyTalk(int keyCode) {}
    void keyStatus(int keyCode) {}
    void keyEquipment(int keyCode) {}
    void keyBattleResult(int keyCode) {}
    void keyInventory(int keyCode) {}
    void keyShop(int keyCode) {}
    void keySmithy(int keyCode) {}
    void keyInn(int keyCode) {}
    void keySkills(int keyCode) {}
    void keyMenu(int keyCode) {}
    void keySave(int keyCode) {}
    void keyLoad(int keyCode) {}
    void keyOptions(int keyCode) {}
    void keyQuests(int keyCode) {}
    void keyBattleIntro(int keyCode) {}
    void keyTransition(int keyCode) {}
    void keyHelp(int keyCode) {}
    void keyExitConfirm(int keyCode) {}
    void keyItemMenu(int keyCode) {}
    void keySell(int keyCode) {}
    void keyBattle(int keyCode) {}
    void keyPartyMenu(int keyCode) {}
    void keyFormation(int keyCode) {}
    void keyBossBattle(int keyCode) {}
    void keyRecruit(int keyCode) {}
}
