/*
 * Runs one screen of a tile-map role-playing game on the MIDP user interface. It keeps the screen
 * state, the party's battle tables and the movement fields, and shares the map, party and
 * inventory data through the static fields of GameData. paint and handleKeyPress both switch on
 * screenState: paint hands the frame to the ticker or to a drawing method of gameCanvas, and
 * handleKeyPress maps number keys onto directions before passing the key to the inputHandler
 * method for that screen. A map change runs through handleAnswer, then centerView, then
 * loader.setupMapData, then playMusicFor. A battle is filled by spawnEnemies, advanced by
 * processTurn and emptied by clearBattle. The inventory is a table of byte rows in which 111 marks
 * an empty slot.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen
{
    /**
     * Values for screenState; beginTransition sets MODE_LOAD, and paint passes state 1 on to
     * ticker.handleCommand.
     */
    static final int MODE_NONE = 0x0;
    static final int MODE_LOAD = 0x1;
    static final int MODE_MENU = 0x2;
    static final int MODE_PLAY = 0x3;

    static final int ACTION_CONFIRM = 0x65;
    static final int STATE_FIELD = 0x20;
    static final int STATE_ENCOUNTER = 0x23;
    static final int STATE_SHOP = 0x24;
    static final int STATE_BATTLE = 0x21;
    static final int ACTION_CANCEL = 0x67;
    static final int STATE_DIALOG = 0x25;

    static final int STATE_ITEMS   = 0x0b;

    static final int STATE_QUEST = 0x27;
    static final int STATE_TALK = 0x26;

    static final int ACTION_MENU = 0x66;
    static final int STATE_RESULT = 0x14;
    static final int STEP_SIZE = 0x04;


    static final int ACTION_UP = 0x64;
    static final int ACTION_DOWN = 0x68;
    static final int ACTION_SELECT = 0x69;
    static final int LIMIT_FIVE = 0x05;
    /**
     * startBattle switches to this state, 40, which paint draws with drawTreasure and
     * handleKeyPress sends to keyTreasure.
     */
    static final int STATE_PAUSE = 0x28;
    static final int STATE_SAVE = 0x29;
    static final int STATE_LOAD_GAME = 0x2a;

    static final int STATE_EXIT = 0x2d;

    static final int FRAME_SKIP = 0x07;

    static final int DIR_NONE  = 0x0;
    static final int DIR_UP    = 0x1;
    static final int DIR_DOWN  = 0x2;
    static final int DIR_LEFT  = 0x3;
    static final int DIR_RIGHT = 0x4;

    static final int TILE_WALL  = 0x5;
    static final int TILE_GRASS = 0x6;
    static final int TILE_WATER = 0x7;
    static final int TILE_ROAD  = 0x8;
    static final int TILE_TOWN  = 0x9;
    static final int TILE_CAVE  = 0xa;

    static final int EVENT_TALK = 0x12;
    static final int EVENT_BATTLE = 0x13;
    static final int EVENT_ITEM = 0x33;
    static final int EVENT_SHOP = 0x36;
    static final int EVENT_QUEST = 0x3d;
    static final int EVENT_END = 0x3f;

    static final int ROLE_PLAYER = 0x15;
    static final int ROLE_ENEMY  = 0x16;

    static final int SLOT_FIRST  = 0x1b;
    static final int SLOT_SECOND = 0x1c;
    static final int SLOT_THIRD  = 0x1d;
    static final int SLOT_FOURTH = 0x1e;

    Mir2 engine;

    GameSave save;

    /**
     * Started by beginTransition; handleAnswer asks it to release map images and to set up the
     * data for the new map.
     */
    StageLoader loader;

    //звуки
    MessageDialog soundPlayer;

    /**
     * Enemies of the current battle. A null entry is an empty place. clearBattle walks four
     * entries, while the other loops use the array's length.
     */
    Avatar enemies[];

    //графика
    Graphics graphics;

    /**
     * Selects both the drawing case in paint and the key handler in handleKeyPress. Any value that
     * has no case draws nothing and ignores keys.
     */
    int screenState;
    /**
     * Holds a value that matches one of paint's screenState cases: 5 field, 29 shop, 41 inn, 42
     * help, 105 recruit.
     */
    int talkTarget;

    int actionCounter;
    /**
     * Cleared by most static screens once they have drawn. Set again by handleTileEvent and
     * beginTransition when a new screen needs drawing.
     */
    boolean needRedraw;
    /**
     * Most key cases in handleKeyPress do nothing while this is false. processTurn clears it when
     * it ends a battle.
     */
    boolean inputEnabled;

    /**
     * Reset to true for all three members by the constructor, clearBattle, and advanceSlot when
     * item 7 revives someone.
     */
    boolean partyAlive[] = new boolean[3];

    /**
     * On the inn screen, state 1 counts frames and then moves to 2. handleTileEvent sets 3 before
     * the shop talk, and startBattle resets it to 0.
     */
    int encounterPhase;

    int viewX;
    int viewY;

    int tileCount;
    byte difficulty;

    /**
     * Shared counter: frames on the inn screen, steps checked by shouldEncounter (more than 30 are
     * needed), and 2 when a battle ends.
     */
    int stepCounter;
    int turnCount;

    int battleRound;
    int roundLimit;

    int lastAction;

    boolean paused;
    byte cursorIndex;
    /**
     * Text for the talk or story screen. handleTileEvent reads the page count from its last '$'
     * into textValue.
     */
    String textBuffer;
    int textValue;

    /**
     * The constructor assigns mapRows, mapCols, tileHeight and tileWidth again with the same
     * values.
     */
    byte mapRows = 22;
    int mapCols = 166;

    /**
     * moveCursor uses tileHeight (40) as the column extent and tileWidth (50) as the row extent of
     * the map.
     */
    byte tileHeight  = 40;
    byte tileWidth   = 50;

    /**
     * Visible columns and rows in cells. moveCursor subtracts them from the map extents to find
     * the last view origin.
     */
    byte viewHalfW;
    byte viewHalfH;

    /**
     * Cells from the screen centre to each edge, rounded up. They are also the player's cell
     * offset inside the view.
     */
    byte halfCellX;
    byte halfCellY;

    int encounterStep;

    int eventStep;

    /**
     * Set to plus or minus 1 by moveCursor when moveFlag is odd, instead of moving the view at
     * once. clearBattle and resetState clear them.
     */
    int pendingDx;

    int pendingDy;
    /**
     * Facing used by handleTileEvent to pick the cell in front: 0 below, 1 above, 2 left, 3 right.
     * handleAnswer and checkEvent set it.
     */
    byte moveDirX;

    /**
     * Left by canEquip as the equipment group of the row just checked: 0, 1 or 2.
     */
    byte moveDirY;

    /**
     * Parity selects the branch in moveCursor: even moves view and player together, odd only
     * records pendingDx or pendingDy.
     */
    byte moveFlag;
    boolean fleeing;
    boolean keyHeld;
    byte[] levelUpFlags;

    /**
     * Starts at 350 in spawnEnemies and grows by delta in processTurn. Above 560 the battle ends
     * on its own when fleeing is allowed.
     */
    int battleTimer;
    byte roundCounter;

    /**
     * Indexed by party member (0 to 2), not by enemy. [0] is a condition, where 6 and 7 take a
     * member out of countAlive. [2] is the member's action timer, and [3], [4] and [6] are written
     * by advanceSlot and maybeAssignHelper.
     */
    int[][] enemyStats;
    int[] partyLevel;
    int[][] partyHp;
    /**
     * processTurn advances partyMp[i][3] by delta for an active member whose status allows it.
     */
    int[][] partyMp;
    byte[] partyActive;
    byte[] partyStatus;
    int[] partyDamage;
    int[] partyTarget;
    byte activeSlot;
    /**
     * slotOrder maps member to formation position and slotIndex maps position to member.
     * resetOrder restores the identity 0, 1, 2.
     */
    byte[] slotOrder;
    byte[] slotIndex;
    byte selectedSlot;
    byte[] slotTypes;
    byte[] slotLevels;

    byte turnOwner;

    /**
     * resetOrder puts both entries back to 99, the same start value the constructor uses.
     */
    byte[] attackTimer;

    byte[] itemCount;
    int itemSlot;

    byte itemPrice;
    byte itemType;
    /**
     * Holds different sums depending on who wrote it last: the reward sum from spawnEnemies, the
     * gold taken in processTurn, or the map id in handleAnswer. rollEncounter adds it to gold.
     */
    int totalDamage = 0;
    /**
     * 111 means nothing is pending. startBattle and rollEncounter store randomChoice's result
     * here.
     */
    int pendingAction = 0;
    int actionSpeed = 1;
    /**
     * Total experience actually removed by processTurn's losing branch.
     */
    int accumulator = 0;

    byte[] buffStack = new byte[3];
    int pendingCount;
    int moneyLimit = 100;

    byte skillTable[][] = new byte[3][2];
    byte equipTable[][] = new byte[3][2];
    boolean musicOn;
    byte saveSlot;

    String caption;
    byte[][] mapTiles;
    byte[][] eventMap;
    byte[][] collisionMap;
    byte[][] triggerMap;
    GameCanvas gameCanvas;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    MainCanvas mainCanvas;
    BattleUpdater battle;
    public int offsetX;
    public int offsetY;
    public boolean blueBackground = false;
    public boolean wasHidden = false;
    public boolean musicWasOn;
    public int musicPosition;
    boolean fading = false;
    Avatar[] parties;
    GameTicker ticker;
    /**
     * Static flags shared with code outside this class. gamePaused blocks every key except the
     * pause toggle. pauseAllowed is true only after paint has drawn the field (5) or the battle
     * (63).
     */
    public static boolean soundEnabled = false;
    public static boolean pauseAllowed = false;
    public static boolean gamePaused = false;
    public boolean running = true;
    public KeyHandler inputHandler;
    /**
     * True after paint has drawn a menu-like screen. While true, handleKeyPress treats the left
     * soft key as fire.
     */
    public static boolean talking = false;
    public static boolean cheatMode = false;
    /**
     * Results of scanRange: foundStart is 1-based, and 0 there means not found; foundEnd is the
     * 0-based row after the group.
     */
    int foundStart;
    int foundEnd;
    int foundCount;

    /**
     * Fixes the map extents and fills the party tables with their start values. It then works out
     * how many 16-pixel cells fit on each side of the screen centre. For a 240-wide, 320-tall
     * screen, centerX 120 gives halfCellX 8 (7.5 rounded up) and centerY 160 gives halfCellY 10.
     * Both offsets are then 0, because the reference layout below is 320 by 240.
     */
    public GameScreen(MainCanvas mainCanvas){
        mapRows = 22;
        mapCols = 166;
        tileHeight = 40;
        tileWidth = 50;
        // 111 is the value used elsewhere for an empty entry. partyDamage, partyTarget and
        // attackTimer start at 99.
        levelUpFlags = new byte[] {
            111, 111, 111
        };
        enemyStats = new int[3][8];
        partyLevel = new int[3];
        partyHp = new int[3][3];
        partyMp = new int[3][4];
        partyActive = new byte[] {
            0, 0, 0
        };
        partyStatus = new byte[] {
            0, 0, 0
        };
        partyDamage = new int[] {
            99, 0, 0
        };
        partyTarget = new int[] {
            99, 0, 0
        };
        slotOrder = new byte[] {
            0, 1, 2
        };
        slotIndex = new byte[] {
            0, 1, 2
        };
        slotTypes = new byte[3];
        slotLevels = new byte[3];
        attackTimer = new byte[] {
            99, 99
        };
        itemCount = new byte[3];
        buffStack = new byte[3];
        skillTable = new byte[3][2];
        equipTable = new byte[3][2];
        this.mainCanvas = mainCanvas;
        this.screenWidth = mainCanvas.screenWidth;
        this.screenHeight = mainCanvas.screenHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // Division rounded up. For example, centerX 88 gives 5 with a remainder, so 6 cells.
        halfCellX = (byte)(centerX % 16 != 0 ? centerX / 16 + 1 : centerX / 16);
        halfCellY = (byte)(centerY % 16 != 0 ? centerY / 16 + 1 : centerY / 16);
        int realWidth = 320;
        int realHeight = 240;
        int halfWidth = realWidth / 2;
        int halfHeight = realHeight / 2;
        // Cell counts of a fixed 320 by 240 reference: half of 320 is 160, so tilesY is 10; half
        // of 240 is 120, so tilesX is 8. offsetX and offsetY are those counts minus the screen's
        // own half-cell counts.
        byte tilesY = (byte)(halfWidth % 16 != 0 ? halfWidth / 16 + 1 : halfWidth / 16);
        byte tilesX = (byte)(halfHeight % 16 != 0 ? halfHeight / 16 + 1 : halfHeight / 16);
        offsetX = tilesX - halfCellX;
        offsetY = tilesY - halfCellY;
        // The visible span in cells is both half sides plus the player's own cell. For example,
        // halfCellX 8 gives 17 columns. The soft-key bar hides the bottom row, so the rows count
        // one less and the view scrolls one row further down.
        viewHalfW = (byte)(halfCellX * 2 + 1);
        viewHalfH = (byte)(halfCellY * 2);
        stepCounter = 0;
        needRedraw = true;
        inputEnabled = true;
        partyAlive[0] = true;
        partyAlive[1] = true;
        partyAlive[2] = true;
    }

    /**
     * After onHide has run, stops the player and restarts it unless the game was left paused. The
     * stop first means resume starts from a stopped player.
     */
    public void onShow(){
        if(wasHidden)
        {
            soundPlayer.stop();
            if(!gamePaused)
                soundPlayer.resume();
        }
    }

    /**
     * Records the player's position and on/off state, then stops it. If the last frame was the
     * field or the battle, the game is also paused, so onShow does not resume the sound.
     */
    public void onHide(){
        wasHidden = true;
        musicPosition = soundPlayer.position;
        musicWasOn = soundPlayer.enabled;
        soundPlayer.stop();
        if(pauseAllowed)
        {
            gamePaused = true;
            soundEnabled = true;
        }
    }
    
    /**
     * Draws one frame. It fills the canvas black, adds the second colour when blueBackground is
     * set, and then hands the frame to the ticker or to a drawing method of gameCanvas according
     * to screenState.
     */
    void paint(){
    	// Both flags are cleared at the start of each frame and set again only by the cases that
    	// need them. So they describe the screen painted last, which handleKeyPress and onHide
    	// read.
    	talking = false;
        pauseAllowed = false;

        try{
	        
	        // Without a Graphics object, only the background fill is skipped; the state dispatch
	        // still runs.
	        if(graphics != null)
	        {
	            graphics.setColor(0);
	            graphics.fillRect(0, 0, gameCanvas.width, gameCanvas.height);
	            if(blueBackground)
	            {
	                graphics.setColor(7181055);
	                graphics.fillRect(0, 0, gameCanvas.width, gameCanvas.height);
	            }
	        }
	
	
	        switch(screenState)
	        {
		        case 1:
		            ticker.handleCommand(screenState);
		            break;

		        case 2:
		            ticker.handleCommand(screenState);
		            break;

		        case 3:
		            // Once set here, blueBackground stays on for later frames, because nothing in
		            // this class turns it off.
		            blueBackground = true;
		            ticker.tickTitle();
		            break;

		        case 4:
		            ticker.tickPrologue();
		            break;

		        case 5:
		            pauseAllowed = true;
		            ticker.tickField();
		            break;

		        case 7:
		        	ticker.tickStory();
		            break;

		        // Static screens from here on draw once and then clear needRedraw and set
		        // inputEnabled, so keys are accepted only after the screen has been drawn.
		        case 8:
		            gameCanvas.drawMap();
		            gameCanvas.drawTalk();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 9:
		            ticker.tickMapChange();
		            break;

		        case 10:
		            gameCanvas.drawWorldMap();
		            break;

		        case 18:
		            talking = true;
		            gameCanvas.drawStatus();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 19:
		            talking = true;
		            gameCanvas.drawEquipment();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 21:
		            ticker.tickBattleResult();
		            break;

		        case 22:
		            gameCanvas.drawFoundItem();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 27:
		            ticker.tickEnding();
		            break;

		        case 28:
		            ticker.tickGameOver();
		            break;

		        case 29:
		            talking = true;
		            gameCanvas.drawShop();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 30:
		            talking = true;
		            gameCanvas.drawSkills();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 32:
		            talking = true;
		            gameCanvas.drawMenu();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 35:
		            talking = true;
		            gameCanvas.drawSave();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 36:
		            talking = true;
		            gameCanvas.drawLoad();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 37:
		            gameCanvas.drawOptions();
		            talking = true;
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 39:
		            talking = true;
		            gameCanvas.drawQuests();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 40:
		            talking = true;
		            gameCanvas.drawTreasure();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 41:
		            talking = true;
		            gameCanvas.drawInn();
		            // When encounterPhase is 1 the inn keeps redrawing. stepCounter goes 1 through
		            // 7, and on the seventh frame (7 > 6) it resets to 0 and the phase becomes 2.
		            // Only outside phase 1 is needRedraw cleared.
		            if(encounterPhase == 1)
		            {
		                stepCounter++;
		                if(stepCounter > 6)
		                {
		                    stepCounter = 0;
		                    encounterPhase = 2;
		                }
		            } else
		            {
		                needRedraw = false;
		            }
		            inputEnabled = true;
		            break;

		        case 42:
		            talking = true;
		            gameCanvas.drawHelp();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 45:
		            talking = true;
		            gameCanvas.drawExitConfirm();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 51:
		            talking = true;
		            gameCanvas.drawItemMenu();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 54:
		            talking = true;
		            gameCanvas.drawSell();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 61:
		            ticker.tickBattleStart();
		            break;

		        case 63:
		            pauseAllowed = true;
		            ticker.tickBattle();
		            break;

		        case 101:
		            talking = true;
		            gameCanvas.drawPartyMenu();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 103:
		            gameCanvas.drawFormation();
		            talking = true;
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        case 104:
		            ticker.updateTutorial();
		            break;

		        case 105:
		            talking = true;
		            gameCanvas.drawRecruit();
		            needRedraw = false;
		            inputEnabled = true;
		            break;

		        default:
		            break;
		    }
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Leaves the game through mainCanvas.quit.
     */
    public void quitToMenu(){
        mainCanvas.quit();
    }

    /**
     * The right soft key (-7) toggles the pause while the field or the battle is showing. While
     * paused, every other key is ignored.
     */
    protected void handleKeyPress(int keyCode){
        // When unpausing, gamePaused is false again by the check below, so the same soft-key press
        // still reaches the current screen's handler.
        if(pauseAllowed && keyCode == KeyCodes.SOFT_RIGHT)
        {
            if(gamePaused)
            {
                gamePaused = false;
                soundPlayer.resume();
            } else
            {
                soundEnabled = true;
                gamePaused = true;
                soundPlayer.stop();
            }
        }
        // While paused, every key except the toggle above stops here.
        if(gamePaused)
            return;
        try{
        if(talking && keyCode == KeyCodes.SOFT_LEFT)
            keyCode = KeyCodes.KEY_FIRE;
        // number keys map onto the navigation codes
        if(keyCode == KeyCodes.KEY_5)
        {
            keyCode = KeyCodes.KEY_FIRE;
        } else
        if(keyCode == KeyCodes.KEY_2)
        {
            keyCode = KeyCodes.KEY_UP;
        } else
        if(keyCode == KeyCodes.KEY_8)
        {
            keyCode = KeyCodes.KEY_DOWN;
        } else
        if(keyCode == KeyCodes.KEY_4)
        {
            keyCode = KeyCodes.KEY_LEFT;
        } else
        if(keyCode == KeyCodes.KEY_6)
            keyCode = KeyCodes.KEY_RIGHT;
        switch(screenState)
        {
        case 3:
            if(!inputEnabled)
                break;
            inputHandler.keyIntro(keyCode);
            break;

        case 4:
            if(!inputEnabled)
                break;
            inputHandler.keyTitle(keyCode);
            break;

        case 5:
            if(!inputEnabled)
                break;
            inputHandler.keyField(keyCode);
            break;

        case 7:
            if(!inputEnabled)
                break;
            inputHandler.keyEvent(keyCode);
            break;

        case 8:
            if(!inputEnabled)
                break;
            inputHandler.keyTalk(keyCode);
            break;

        case 10:
            // The world map does not use inputEnabled. Fire, the right soft key or star return to
            // the field, state 5.
            if(keyCode == KeyCodes.KEY_FIRE || keyCode == KeyCodes.SOFT_RIGHT || keyCode == KeyCodes.KEY_STAR)
                screenState = 5;
            break;

        case 18:
            if(!inputEnabled)
                break;
            inputHandler.keyStatus(keyCode);
            break;

        case 19:
            if(!inputEnabled)
                break;
            inputHandler.keyEquipment(keyCode);
            break;

        case 21:
            if(!inputEnabled)
                break;
            inputHandler.keyBattleResult(keyCode);
            break;

        case 22:
            if(!inputEnabled)
                break;
            inputHandler.keyFoundItem(keyCode);
            break;

        // The ending, game-over, save, load and battle screens pass keys on without checking
        // inputEnabled.
        case 27:
            inputHandler.keyEnding(keyCode);
            break;

        case 28:
            inputHandler.keyGameOver(keyCode);
            break;

        case 29:
            if(!inputEnabled)
                break;
            inputHandler.keyShop(keyCode);
            break;

        case 30:
            if(!inputEnabled)
                break;
            inputHandler.keySkills(keyCode);
            break;

        case 32:
            if(!inputEnabled)
                break;
            inputHandler.keyMenu(keyCode);
            break;

        case 35:
            inputHandler.keySave(keyCode);
            break;

        case 36:
            inputHandler.keyLoad(keyCode);
            break;

        case 37:
            if(!inputEnabled)
                break;
            inputHandler.keyOptions(keyCode);
            break;

        case 39:
            if(!inputEnabled)
                break;
            inputHandler.keyQuests(keyCode);
            break;

        case 40:
            if(!inputEnabled)
                break;
            inputHandler.keyTreasure(keyCode);
            break;

        case 41:
            if(!inputEnabled)
                break;
            inputHandler.keyInn(keyCode);
            break;

        case 42:
            if(!inputEnabled)
                break;
            inputHandler.keyHelp(keyCode);
            break;

        case 45:
            if(!inputEnabled)
                break;
            inputHandler.keyExitConfirm(keyCode);
            break;

        case 51:
            if(!inputEnabled)
                break;
            inputHandler.keyItemMenu(keyCode);
            break;

        case 54:
            if(!inputEnabled)
                break;
            inputHandler.keySell(keyCode);
            break;

        case 63:
            inputHandler.keyBattle(keyCode);
            break;

        case 101:
            if(!inputEnabled)
                break;
            inputHandler.keyPartyMenu(keyCode);
            break;

        case 103:
            if(!inputEnabled)
                break;
            inputHandler.keyFormation(keyCode);
            break;

        case 104:
            // Tutorial keys pass only when saveSlot is 15 or 30, or when battleRound is 0.
            if(saveSlot != 15 && saveSlot != 30 && battleRound != 0)
                break;
            inputHandler.keyTutorial(keyCode);
            break;

        case 105:
            if(!inputEnabled)
                break;
            inputHandler.keyRecruit(keyCode);
            break;

        default:
            break;
        }
    
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * Only clears keyHeld; the released key code is not used.
     */
    protected void onKeyRelease(int keyCode)
    {
        keyHeld = false;
    }

    /**
     * Switches paint to the loading state (1) and resets stepCounter before handing mode and
     * variant to the loader.
     */
    void beginTransition(int mode, int variant)
    {
        stepCounter = 0;
        screenState = MODE_LOAD;
        needRedraw = true;
        loader.start(mode, variant);
    }

    /**
     * Puts the player on (targetX, targetY) and places the view origin halfCellX and halfCellY
     * cells up and to the left. If that origin falls outside 0 to limit - 2 * halfCell, it is
     * clamped and the overshoot, doubled, goes into scrollX or scrollY. With halfCellX 8 in mode 2
     * (limit 39), targetX 37 gives origin 29 against the maximum 23, so scrollX becomes 12 and the
     * origin 23. Target 3 gives origin -5, so scrollX becomes -10 and the origin 0. Inside the
     * range scroll is not written; handleAnswer clears it first through resetState.
     */
    void centerView(int mode, int targetX, int targetY)
    {
        int limitX = 0;
        int limitY = 0;
        // Mode 2 limits match moveCursor's: with halfCellX 8 and halfCellY 8, the largest origins
        // are 39 - 16 = 23 and 50 - 16 = 34, the same as 40 - 17 and 50 - 16 there.
        if (mode == 2)
        {
            limitX = 39;
            limitY = 50; // one row further down, as viewHalfH
        }
        else
        {
            limitX = 21;
            limitY = 21;
        }
        GameData.playerX = (short)targetX;
        GameData.playerY = (short)targetY;
        GameData.viewTileX = (short)(GameData.playerX - halfCellX);
        GameData.viewTileY = (short)(GameData.playerY - halfCellY);
        if (GameData.viewTileX < 0)
        {
            GameData.scrollX = (short)(GameData.viewTileX * 2);
            GameData.viewTileX = 0;
        }
        else if (GameData.viewTileX > limitX - halfCellX * 2)
        {
            GameData.scrollX = (short)((GameData.viewTileX - (limitX - halfCellX * 2)) * 2);
            GameData.viewTileX = (short)(limitX - halfCellX * 2);
        }
        if (GameData.viewTileY < 0)
        {
            GameData.scrollY = (short)(GameData.viewTileY * 2);
            GameData.viewTileY = 0;
        }
        else if (GameData.viewTileY > limitY - halfCellY * 2)
        {
            GameData.scrollY = (short)((GameData.viewTileY - (limitY - halfCellY * 2)) * 2);
            GameData.viewTileY = (short)(limitY - halfCellY * 2);
        }
    }

    /**
     * Puts the player, view origin and scroll back to 0 and clears every movement and encounter
     * field, including the facing in moveDirX.
     */
    void resetState()
    {
        GameData.playerX = 0;
        GameData.playerY = 0;
        GameData.viewTileX = 0;
        GameData.viewTileY = 0;
        GameData.scrollX = 0;
        GameData.scrollY = 0;
        encounterStep = 0;
        eventStep = 0;
        pendingDx = 0;
        pendingDy = 0;
        moveDirX = 0;
        moveDirY = 0;
        moveFlag = 0;
        fleeing = false;
        keyHeld = false;
    }

    /**
     * Sets up a new game. The player starts at (20, 22) on a mode-2 map with only member 0 joined,
     * and all three members get their start stats and 5000 gold. cheatMode raises gold, levels,
     * attack and skill levels.
     */
    void initData()
    {
        centerView(2, 20, 22);
        save.resetTimer();
        GameData.level[0] = 20;
        GameData.level[1] = 1;
        GameData.level[2] = 1;
        GameData.maxHp[0] = 45;
        GameData.maxHp[1] = 20;
        GameData.maxHp[2] = 25;
        GameData.hp[0] = 45;
        GameData.hp[1] = 20;
        GameData.hp[2] = 25;
        GameData.maxMp[0] = 10;
        GameData.maxMp[1] = 25;
        GameData.maxMp[2] = 35;
        GameData.mp[0] = 10;
        GameData.mp[1] = 25;
        GameData.mp[2] = 35;
        GameData.attack[0] = 30;
        GameData.attack[1] = 3;
        GameData.attack[2] = 5;
        GameData.defense[0] = 3;
        GameData.defense[1] = 7;
        GameData.defense[2] = 6;
        GameData.gold = 5000;
        if (cheatMode)
        {
            GameData.gold = 0x989680;
            GameData.level[0] = 99;
            GameData.level[1] = 99;
            GameData.level[2] = 99;
            GameData.attack[0] = 5000;
            GameData.attack[1] = 5000;
            GameData.attack[2] = 5000;
            GameData.skillLevel[0] = 99;
            GameData.skillLevel[1] = 99;
            GameData.skillLevel[2] = 99;
        }
        // Every row is emptied first, so only the rows written below hold items.
        for (int i = 0; i < GameData.items.length; i++)
            clearSlot(i);
        // Rows 0 and 1 are consumables with a count of 1. Rows 30 to 38 are equipped items at 30 +
        // member * 3 + group. Group 0 is a member's own weapon range (9-18, 19-28, 29-38), group 1
        // is 39-58 and group 2 is 59-88, as matchesCategory checks.
        GameData.items[0][0] = 0;
        GameData.items[0][1] = 1;
        GameData.items[1][0] = 3;
        GameData.items[1][1] = 1;
        GameData.items[30][0] = 9;
        GameData.items[31][0] = 39;
        GameData.items[32][0] = 59;
        GameData.items[33][0] = 19;
        GameData.items[34][0] = 39;
        GameData.items[35][0] = 62;
        GameData.items[36][0] = 29;
        GameData.items[37][0] = 39;
        GameData.items[38][0] = 59;
        GameData.partyJoined[0] = 1;
    }

    /**
     * Wipes the saved progress: play time, each party table, inventory, skills, flags, map and
     * scenario ids. It then clears movement through resetState and restores the formation through
     * resetOrder.
     */
    void resetAll()
    {
        GameData.playTime = 0L;
        save.clear(GameData.level);
        save.clear(GameData.maxHp);
        save.clear(GameData.hp);
        save.clear(GameData.maxMp);
        save.clear(GameData.mp);
        save.clear(GameData.attack);
        save.clear(GameData.defense);
        save.clear(GameData.partyExp);
        GameData.mapId = 0;
        GameData.gold = 0;
        save.clear(GameData.items);
        save.clear(GameData.skillLevel);
        save.clear(GameData.skills);
        GameData.mapKind = 0;
        GameData.mapVariant = 0;
        GameData.scenarioId = 0;
        GameData.scenarioStep = 0;
        save.clear(GameData.flags);
        save.clear(GameData.partyJoined);
        resetState();
        stepCounter = 0;
        resetOrder();
    }

    /**
     * Restores the identity formation, where member i sits at position i, hands the turn to 0 and
     * restarts both attack timers at 99.
     */
    void resetOrder()
    {
        activeSlot = 0;
        slotOrder[0] = 0;
        slotOrder[1] = 1;
        slotOrder[2] = 2;
        slotIndex[0] = 0;
        slotIndex[1] = 1;
        slotIndex[2] = 2;
        turnOwner = 0;
        attackTimer[0] = 99;
        attackTimer[1] = 99;
    }

    /**
     * Moves one step: 0 moves down, 1 up, 2 left, 3 right. With an even moveFlag the view origin
     * moves together with the player while scroll is 0 and the view is not at its edge. Otherwise
     * the scroll offset moves within ±(halfCell - 1) * 2 together with the player. With halfCellY
     * 8 that bound is 14, and the row origin stops at 50 - 16 = 34. At both limits nothing moves.
     */
    void moveCursor(int dir)
    {
        switch (dir)
        {
            case 0:
                if (moveFlag % 2 == 0)
                {
                    if (GameData.scrollY == 0 && GameData.viewTileY < tileWidth - viewHalfH)
                    {
                        GameData.viewTileY++;
                        GameData.playerY++;
                    }
                    else if (GameData.scrollY < (halfCellY - 1) * 2)
                    {
                        GameData.scrollY++;
                        GameData.playerY++;
                    }
                    break;
                }
                // Odd moveFlag: when the view itself would move, only pendingDy is set, with the
                // sign opposite to the step, and the player's row is not changed here. In the
                // scroll case only the scroll moves.
                if (GameData.scrollY == 0 && GameData.viewTileY < tileWidth - viewHalfH)
                    pendingDy = -1;
                else if (GameData.scrollY < (halfCellY - 1) * 2)
                    GameData.scrollY++;
                break;

            case 1:
                if (moveFlag % 2 == 0)
                {
                    if (GameData.scrollY == 0 && GameData.viewTileY > 0)
                    {
                        GameData.viewTileY--;
                        GameData.playerY--;
                    }
                    else if (GameData.scrollY > -(halfCellY - 1) * 2)
                    {
                        GameData.scrollY--;
                        GameData.playerY--;
                    }
                    break;
                }
                if (GameData.scrollY == 0 && GameData.viewTileY > 0)
                    pendingDy = 1;
                else if (GameData.scrollY > -(halfCellY - 1) * 2)
                    GameData.scrollY--;
                break;

            case 2:
                if (moveFlag % 2 == 0)
                {
                    if (GameData.scrollX == 0 && GameData.viewTileX > 0)
                    {
                        GameData.viewTileX--;
                        GameData.playerX--;
                    }
                    else if (GameData.scrollX > -(halfCellX - 1) * 2)
                    {
                        GameData.scrollX--;
                        GameData.playerX--;
                    }
                    break;
                }
                if (GameData.scrollX == 0 && GameData.viewTileX > 0)
                    pendingDx = 1;
                else if (GameData.scrollX > -(halfCellX - 1) * 2)
                    GameData.scrollX--;
                break;

            case 3:
                if (moveFlag % 2 == 0)
                {
                    if (GameData.scrollX == 0 && GameData.viewTileX < tileHeight - viewHalfW)
                    {
                        GameData.viewTileX++;
                        GameData.playerX++;
                    }
                    else if (GameData.scrollX < (halfCellX - 1) * 2)
                    {
                        GameData.scrollX++;
                        GameData.playerX++;
                    }
                    break;
                }
                if (GameData.scrollX == 0 && GameData.viewTileX < tileHeight - viewHalfW)
                    pendingDx = -1;
                else if (GameData.scrollX < (halfCellX - 1) * 2)
                    GameData.scrollX++;
                break;

            default:
                break;
        }
    }

    // a cell can be entered on passable tiles, on open doors or where the collision layer is empty
    boolean isWalkable(int dx, int dy)
    {
        byte collision = collisionMap[GameData.playerY + dy][GameData.playerX + dx];
        byte tile = mapTiles[GameData.playerY + dy][GameData.playerX + dx];
        // Because of short-circuiting, checkTileAllowed and its map edits run only for tiles
        // outside 71-80 and 91-118.
        if ((tile < 71 || tile >= 81) && (tile < 91 || tile >= 119) && (!checkTileAllowed(tile) || tile < 81 || tile >= 91) && collision != 0)
            return false;
        else
            return true;
    }

    /**
     * Decides per map whether a door tile may be used, and writes over one cell of mapTiles when
     * it does. On map 0 in kind 2, tile 81 is refused while scenarioId is below 6. On map 6, tile
     * 83 is refused, and cell [30][37] is zeroed on every call.
     */
    boolean checkTileAllowed(byte tile)
    {
        boolean allowed = true;
        switch (GameData.mapId)
        {
        case 0: // '\0'
            if (GameData.mapKind == 2 && tile == 81 && GameData.scenarioId < 6)
            {
                allowed = false;
                mapTiles[6][19] = 0;
            }
            break;

        case 6: // '\006'
            mapTiles[30][37] = 0;
            if (tile == 83)
                allowed = false;
            break;

        default:
            break;
        }
        return allowed;
    }

    /**
     * Moves the party through a map exit. Only choice 2 changes the map, because the condition
     * comes down to choice == 2. answer 81 or 82 picks one of the current map's two exits and sets
     * the new mapId and start cell through centerView. Other choices reload the same map.
     * totalDamage takes the map id before the loader and music run.
     */
    void handleAnswer(int choice, byte answer)
    {
        // Images are released and movement is cleared before the map id changes. This also zeroes
        // scroll and facing, which centerView and the branches below rely on.
        loader.releaseMapImages();
        resetState();
        if (choice != 0 && choice != 1 && choice == 2)
        {
        switch (GameData.mapId)
        {
        case 0: // '\0'
            if (answer == 81)
            {
                GameData.mapId = 30;
                // Taking this exit during scenario 6, step 4, advances it to step 7. checkEvent on
                // map 31 waits for step 7.
                if (GameData.scenarioId == 6 && GameData.scenarioStep == 4)
                    GameData.scenarioStep = 7;
                centerView(choice, 3, 44);
            }
            else if (answer == 82)
            {
                GameData.mapId = 6;
                centerView(choice, 18, 3);
            }
            break;

        case 6: // '\006'
            if (answer == 81)
            {
                GameData.mapId = 13;
                centerView(choice, 37, 43);
            }
            else if (answer == 82)
            {
                GameData.flags[28] = 0;
                GameData.mapId = 0;
                centerView(choice, 19, 40);
            }
            break;

        case 7: // '\007'
            if (answer == 81)
            {
                GameData.mapId = 6;
                centerView(choice, 37, 30);
            }
            else if (answer == 82)
            {
                GameData.mapId = 8;
                centerView(choice, 2, 18);
            }
            break;

        case 8: // '\b'
            if (answer == 81)
            {
                GameData.mapId = 7;
                centerView(choice, 37, 18);
            }
            else if (answer == 82)
            {
                GameData.mapId = 10;
                centerView(choice, 7, 47);
            }
            break;

        case 10: // '\n'
            if (answer == 81)
            {
                GameData.mapId = 11;
                centerView(choice, 13, 47);
            }
            else if (answer == 82)
            {
                GameData.mapId = 8;
                centerView(choice, 37, 7);
            }
            break;

        case (0xb): // '\013'
            if (answer == 81)
            {
                GameData.mapId = 10;
                centerView(choice, 31, 2);
            }
            break;

        case (0xd): // '\r'
            if (answer == 81)
            {
                GameData.mapId = 14;
                centerView(choice, 37, 5);
                break;
            }
            if (answer == 82)
            {
                GameData.mapId = 6;
                centerView(choice, 2, 31);
            }
            break;

        case (0xe): // '\016'
            if (answer == 81)
            {
                GameData.mapId = 18;
                // Facing 1 makes handleTileEvent look at the cell above the player.
                moveDirX = 1;
                centerView(choice, 13, 47);
            }
            else if (answer == 82)
            {
                GameData.mapId = 13;
                centerView(choice, 2, 5);
            }
            break;

        case (0x12): // '\022'
            if (answer == 81)
            {
                GameData.flags[28] = 0;
                GameData.mapId = 14;
                centerView(choice, 2, 2);
            }
            break;

        case 30: // '\036'
            if (answer == 81)
            {
                // The same exit leads to map 31 before scenario 7 and to map 34 from then on.
                if (GameData.scenarioId < 7)
                {
                    GameData.mapId = 31;
                    moveDirX = 1;
                    centerView(choice, 13, 47);
                }
                else
                {
                    System.out.println("!!!!!!!!!!!!!!!!");
                    GameData.mapId = 34;
                    centerView(choice, 10, 47);
                    System.out.println("there is no problem.");
                }
            }
            else if (answer == 82)
            {
                GameData.flags[28] = 0;
                GameData.mapId = 0;
                centerView(choice, 19, 6);
            }
            break;

        case 31: // '\037'
        case 34: // '"'
            if (answer == 81)
            {
                GameData.mapId = 30;
                centerView(choice, 36, 2);
            }
            break;

        default:
            break;
        }
        }
        totalDamage = GameData.mapId;
        loader.setupMapData(choice, answer);
        playMusicFor(GameData.mapId);
    }

    /**
     * Fires scripted scenes by map, scenario step and player cell. When one applies it switches to
     * the story screen (7) and returns true; otherwise it returns false and leaves the state
     * alone.
     */
    boolean checkEvent()
    {
        boolean handled = false;
        switch (GameData.mapId)
        {
        case 15: // '\017'
            if (GameData.scenarioId == 4 && GameData.scenarioStep == 0 && GameData.playerX == 34)
            {
                textBuffer = "0$ резидент                   кеке... 1$";
                textValue = 1;
                screenState = 7;
                handled = true;
            }
            break;

        case 18: // '\022'
            // On row 24 between columns 12 and 16, the facing turns toward column 14: 2 (left)
            // from the right side, 3 (right) from the left. At column 14 it is left as it was.
            if (GameData.scenarioId == 4 && GameData.scenarioStep == 4 && GameData.playerX >= 12 && GameData.playerX <= 16 && GameData.playerY == 24)
            {
                if (GameData.playerX > 14)
                    moveDirX = 2;
                else if (GameData.playerX < 14)
                    moveDirX = 3;
                screenState = 7;
                handled = true;
            }
            break;

        case 31: // '\037'
            if (GameData.scenarioId == 6 && GameData.scenarioStep == 7 && GameData.playerX >= 12 && GameData.playerX <= 16 && GameData.playerY == 24)
            {
                if (GameData.playerX > 14)
                    moveDirX = 2;
                else if (GameData.playerX < 14)
                    moveDirX = 3;
                screenState = 7;
                handled = true;
            }
            break;

        default:
            break;
        }
        return handled;
    }

    /**
     * Needs more than 30 counted steps and a map other than 0, 9, 12 or 15. A first roll
     * (nextRandom(20) on maps 1 and 2, nextRandom(12) elsewhere) must come up 1. Then the
     * strongest charm worn in a joined member's group-2 row decides: none means an encounter,
     * while items 86, 87 and 88 each require one more roll. stepCounter is not reset here.
     */
    boolean shouldEncounter()
    {
        int roll = 0;
        boolean encounter = false;
        if (stepCounter > 30 && GameData.mapId != 0 && GameData.mapId != 9 && GameData.mapId != 12 && GameData.mapId != 15)
        {
            if (GameData.mapId == 1 || GameData.mapId == 2)
            {
                if (save.nextRandom(20) == 1)
                    roll = 1;
            }
            else
            if (save.nextRandom(12) == 1)
                roll = 1;
            if (roll == 1)
            {
                int encounterLevel = 0;
                // The level is the highest over joined members. If member 0 wears 87 and member 1
                // wears 86, the level is 2 and nextRandom(2) must return 1.
                for (int i = 0; i < 3; i++)
                    if (GameData.partyJoined[i] == 1)
                        if (GameData.items[30 + i * 3 + 2][0] == 86)
                        {
                            if (encounterLevel < 1)
                                encounterLevel = 1;
                        }
                        else
                        if (GameData.items[30 + i * 3 + 2][0] == 87)
                        {
                            if (encounterLevel < 2)
                                encounterLevel = 2;
                        }
                        else
                        if (GameData.items[30 + i * 3 + 2][0] == 88)
                        {
                            if (encounterLevel < 3)
                                encounterLevel = 3;
                        }

                if (encounterLevel == 0)
                    encounter = true;
                else
                if (encounterLevel == 1 && save.nextRandom(3) != 2)
                    encounter = true;
                else
                if (encounterLevel == 2 && save.nextRandom(2) == 1)
                    encounter = true;
                else
                if (encounterLevel == 3 && save.nextRandom(5) == 3)
                    encounter = true;
            }
        }
        return encounter;
    }

    /**
     * Fills enemies for a battle and sums the reward into totalDamage as stats[14] * level over
     * every enemy.
     */
    void spawnEnemies(int kind)
    {
        // A 240-pixel-wide canvas gives (240 + 60) / 10 = 30.
        roundCounter = (byte)((gameCanvas.width + 60) / 10);
        totalDamage = 0;
        battleTimer = 350;
        // Member action timers start by formation position: 60, 25 and -10. Kind 100 sets only
        // member 0, to 40.
        if (kind == 100)
            enemyStats[0][2] = 40;
        else
        {
            enemyStats[slotIndex[0]][2] = 60;
            enemyStats[slotIndex[1]][2] = 25;
            enemyStats[slotIndex[2]][2] = -10;
        }
        int index = 0;
        int types[] = new int[4];
        byte pool[] = new byte[5];
        // Quest 0 step 0 leaves enemies as it was.
        if (GameData.scenarioId == 0 && GameData.scenarioStep == 0)
            return;
        // Scripted fights (kind 104 and the listed scenario steps) get one enemy of type 21 at
        // level 0 and leave totalDamage at 0.
        if (kind == 104 || GameData.scenarioId == 2 && GameData.scenarioStep == 3 || GameData.scenarioId == 2 && GameData.scenarioStep == 22 || GameData.scenarioId == 3 && GameData.scenarioStep == 2 || GameData.scenarioId == 3 && GameData.scenarioStep == 15 || GameData.scenarioId == 6 && GameData.scenarioStep == 1 || GameData.scenarioId == 6 && GameData.scenarioStep == 2 || GameData.scenarioId == 6 && GameData.scenarioStep == 3)
        {
            enemies[0] = new Avatar(21, 0, 0);
            enemies[0].prepare();
            return;
        }
        // flags[20] forces types 19 and 20 at member 0's level minus 4.
        if (GameData.flags[20] == 1)
        {
            int count = 2;
            types[0] = 19;
            types[1] = 20;
            actionSpeed = 15;
            for (int i = 0; i < count; i++)
            {
                enemies[i] = new Avatar(types[i], i, GameData.level[0] - 4);
                totalDamage += enemies[i].values[14] * enemies[i].level;
            }

            return;
        }
        switch (GameData.mapId)
        {
        default:
            break;

        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 13:
        case 14:
        {
            int count = 3;
            pool[0] = 2;
            pool[1] = 3;
            pool[2] = 2;
            pool[3] = 3;
            // Three enemies drawn from types 2 and 3. Maps 13 and 14 use level (mapId - 9) * 2, so
            // 8 or 10. Maps 6 to 11 use (mapId - 5) * 2; map 8, for example, gives level 6.
            for (int i = 0; i < count; i++)
                types[i] = pool[save.nextRandom(4)];

            actionSpeed = 3;
            for (int i = 0; i < count; i++)
            {
                if (GameData.mapId >= 13 && GameData.mapId <= 14)
                    enemies[i] = new Avatar(types[i], i, (GameData.mapId - 9) * 2);
                else
                if (GameData.mapId >= 6)
                    enemies[i] = new Avatar(types[i], i, (GameData.mapId - 5) * 2);
                totalDamage += enemies[i].values[14] * enemies[i].level;
            }

            return;
        }

        case 16:
        case 17:
        case 18:
        {
            // Two or three enemies. Type 18 gets level 10 and type 2 gets level 5.
            int count = 2 + save.nextRandom(2);
            pool[0] = 2;
            pool[1] = 18;
            pool[2] = 2;
            pool[3] = 18;
            for (int i = 0; i < count; i++)
                types[i] = pool[save.nextRandom(4)];

            actionSpeed = 9;
            for (int i = 0; i < count; i++)
            {
                if (types[i] == 18)
                    enemies[i] = new Avatar(types[i], i, 10);
                else
                    enemies[i] = new Avatar(types[i], i, 5);
                totalDamage += enemies[i].values[14] * enemies[i].level;
            }

            // During scenario 4, step 6 on map 18, the last enemy becomes type 19 at level 150.
            // canFlee forbids fleeing at this step.
            if (GameData.mapId == 18 && GameData.scenarioId == 4 && GameData.scenarioStep == 6)
            {
                if (enemies[count - 1] != null)
                    enemies[count - 1] = null;
                enemies[count - 1] = new Avatar(19, count - 1, 150);
                totalDamage += enemies[count - 1].values[14] * enemies[count - 1].level;
            }

            return;
        }

        case 30:
        case 31:
        {
            int count = 3;
            pool[0] = 17;
            pool[1] = 18;
            pool[2] = 17;
            pool[3] = 18;
            for (int i = 0; i < count; i++)
                types[i] = pool[save.nextRandom(4)];

            actionSpeed = 14;
            for (int i = 0; i < count; i++)
            {
                enemies[i] = new Avatar(types[i], i, 6);
                totalDamage += enemies[i].values[14] * enemies[i].level;
            }

            // Scenario 6, steps 9 and 12 replace the last enemy with type 19 or 20. canFlee
            // forbids fleeing at both steps.
            if (GameData.scenarioId == 6 && GameData.scenarioStep == 9)
            {
                if (enemies[count - 1] != null)
                    enemies[count - 1] = null;
                enemies[count - 1] = new Avatar(19, count - 1, 6);
                totalDamage += enemies[count - 1].values[14] * enemies[count - 1].level;
            }
            else
            if (GameData.scenarioId == 6 && GameData.scenarioStep == 12)
            {
                if (enemies[count - 1] != null)
                    enemies[count - 1] = null;
                enemies[count - 1] = new Avatar(20, count - 1, 6);
                totalDamage += enemies[count - 1].values[14] * enemies[count - 1].level;
            }
            return;
        }

        case 34:
        {
            int count = 3;
            // Fixed line-up of types 20, 18 and 18. types[3] is never used because count is 3.
            types[0] = 20;
            types[1] = 18;
            types[2] = 18;
            types[3] = 20;
            actionSpeed = 15;
            for (int i = 0; i < count; i++)
            {
                enemies[i] = new Avatar(types[i], i, 6);
                totalDamage += enemies[i].values[14] * enemies[i].level;
            }

            break;
        }
        }
    }

    /**
     * Ends a battle: drops every enemy reference, zeroes the per-battle tables and revives all
     * three partyAlive flags. The loop covers 4 entries, so enemies needs at least 4 slots.
     */
    void clearBattle()
    {
        for (int i = 0; i < 4; i++)
            if (enemies[i] != null)
                enemies[i] = null;

        // Per-battle tables go to save.clear. Movement fields are zeroed as in resetState, but the
        // player's position, view and facing are kept.
        save.clear(enemyStats);
        save.clear(partyHp);
        save.clear(partyMp);
        save.clear(partyActive);
        save.clear(partyLevel);
        save.clear(partyStatus);
        save.clear(itemCount);
        partyAlive[0] = true;
        partyAlive[1] = true;
        partyAlive[2] = true;
        itemSlot = 0;
        roundCounter = 0;
        stepCounter = 0;
        turnCount = 0;
        actionSpeed = 1;
        accumulator = 0;
        pendingDy = 0;
        pendingDx = 0;
        encounterStep = 0;
        eventStep = 0;
        fleeing = false;
        pendingCount = 0;
        moneyLimit = 100;
    }

    /**
     * Fleeing is forbidden on the tutorial screen (104) and in the three scenario fights that
     * spawnEnemies gives a boss.
     */
    boolean canFlee()
    {
        boolean result = true;
        if (screenState == 104 || GameData.scenarioId == 4 && GameData.scenarioStep == 6 || GameData.scenarioId == 6 && GameData.scenarioStep == 9 || GameData.scenarioId == 6 && GameData.scenarioStep == 12)
            result = false;
        return result;
    }

    /**
     * Advances one battle tick by delta. It moves each enemy's timer values[2], and offset[3] for
     * an enemy with a nonzero counter whose effectId is not 2 or 4. It also moves the two member
     * timers outside activeSlot, each active member's partyMp[i][3] unless its status blocks it,
     * and battleTimer. Starting from 350 with delta 10, the timer is 570 after 22 ticks, so the
     * 23rd call ends the battle instead.
     */
    void processTurn(int delta)
    {
        if (battleTimer > 560 && canFlee())
        {
            inputEnabled = false;
            needRedraw = false;
            // One of two results goes to the result screen. Gold loss takes totalDamage from gold,
            // or all the gold when there is no more; then totalDamage holds what was taken, or 99
            // when gold was already 0. For example, gold 300 against a sum of 500 takes all 300.
            if (save.nextRandom(2) != 1)
                if (GameData.gold <= totalDamage)
                {
                    totalDamage = GameData.gold;
                    GameData.gold = 0;
                    if (totalDamage == 0)
                        totalDamage = 99;
                }
                else
                {
                    GameData.gold -= totalDamage;
                }
            else
            {
                totalDamage = 0;
                // Experience branch: each enemy adds (level^2 + level) / 2. For example, levels 2
                // and 3 give 3 + 6 = 9, and with two active members each loses 9 / 2 / 2 = 2,
                // never going below 0. At least one member must be active, because living is a
                // divisor. accumulator sums what was actually taken, for the result screen.
                int power = 0;
                int living = 0;
                for (int i = 0; i < enemies.length; i++)
                    if (enemies[i] != null)
                        power += (enemies[i].level * enemies[i].level + enemies[i].level) / 2;

                for (int i = 0; i < 3; i++)
                    if (GameData.partyJoined[i] == 1)
                        living++;

                accumulator = 0;
                for (int i = 0; i < 3; i++)
                    if (GameData.partyJoined[i] == 1)
                    {
                        accumulator += GameData.partyExp[i];
                        GameData.partyExp[i] -= power / living / 2;
                        if (GameData.partyExp[i] < 0)
                            GameData.partyExp[i] = 0;
                        accumulator -= GameData.partyExp[i];
                    }

            }
            // Both results go to the battle result screen (21) with nothing pending.
            stepCounter = 2;
            pendingAction = 111;
            actionCounter = 0;
            screenState = 21;
            needRedraw = true;
            return;
        }
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i] != null)
            {
                enemies[i].values[2] += delta;
                if (enemies[i].counter != 0 && enemies[i].effectId != 2 && enemies[i].effectId != 4)
                    enemies[i].offset[3] += delta;
            }

        // The acting member's timer does not move; the other two do. An activeSlot outside 0 to 2
        // moves none of them.
        if (activeSlot == 0)
        {
            enemyStats[1][2] += delta;
            enemyStats[2][2] += delta;
        }
        else
        if (activeSlot == 1)
        {
            enemyStats[0][2] += delta;
            enemyStats[2][2] += delta;
        }
        else
        if (activeSlot == 2)
        {
            enemyStats[0][2] += delta;
            enemyStats[1][2] += delta;
        }
        // Each member has its own blocking statuses: member 0 is blocked by 1 and 3, member 1 by
        // 2, 3 and 4, member 2 by 1, 2 and 3.
        if (partyActive[0] != 0 && partyStatus[0] != 1 && partyStatus[0] != 3)
            partyMp[0][3] += delta;
        if (partyActive[1] != 0 && partyStatus[1] != 2 && partyStatus[1] != 3 && partyStatus[1] != 4)
            partyMp[1][3] += delta;
        if (partyActive[2] != 0 && partyStatus[2] != 1 && partyStatus[2] != 2 && partyStatus[2] != 3)
            partyMp[2][3] += delta;
        battleTimer += delta;
    }

    /**
     * True when some enemy's timer values[2] is at or below the given member's timer
     * enemyStats[party][2].
     */
    boolean anyEnemyReady(int party)
    {
        boolean ready = false;
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i] != null && enemies[i].values[2] - enemyStats[party][2] <= 0)
            {
                ready = true;
                break;
            }

        return ready;
    }

    /**
     * Walks the formation positions and counts joined members whose condition is neither 6 nor 7.
     */
    int countAlive()
    {
        int alive = 0;
        for (int i = 0; i < 3; i++)
            if (GameData.partyJoined[slotIndex[i]] == 1 && enemyStats[slotIndex[i]][0] != 6 && enemyStats[slotIndex[i]][0] != 7)
                alive++;

        return alive;
    }

    void onSelect(int index)
    {
    }

    /**
     * Acts on the cell the player faces. An unbeaten tile 45 on a map below 31, tracked in
     * flags[30 + mapId], starts a battle. On map 0 in kind 2, person tiles open the talk screen
     * (8) with text looked up by key and a follow-up screen in talkTarget. For example, tile 3
     * gives the key "talk_0_3".
     */
    void handleTileEvent()
    {
        int handled = 0;
        int dx = 0;
        int dy = 0;
        if (moveDirX == 0)
            dy = 1;
        else
        if (moveDirX == 1)
            dy = -1;
        else
        if (moveDirX == 2)
            dx = -1;
        else
        if (moveDirX == 3)
            dx = 1;
        byte tile = mapTiles[GameData.playerY + dy][GameData.playerX + dx];
        int tileY = GameData.playerY + dy;
        int tileX = GameData.playerX + dx;
        // startBattle sets flags[30 + mapId], so each such tile fires once per map until the flag
        // is cleared.
        if (tile == 45 && GameData.mapId < 31 && GameData.flags[30 + GameData.mapId] == 0)
        {
            switch (GameData.mapId)
            {
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                actionSpeed = 14;
                break;

            case (0xd): // '\r'
            case (0xe): // '\016'
                actionSpeed = 14;
                break;

            case (0xf): // '\017'
            case (0x10): // '\020'
            case (0x11): // '\021'
            case (0x12): // '\022'
                actionSpeed = 14;
                break;

            case 30: // '\036'
                actionSpeed = 14;
                break;

            default:
                break;
            }
            startBattle();
        }
        else
        if (GameData.mapId == 0 && GameData.mapKind != 0 && GameData.mapKind == 2)
            if (tile == 4)
            {
                // Two fixed cells get their own text: the tile 4 at (34, 13) leads to help (42),
                // and the tile 7 at (14, 35) leads to the inn (41), keyed by flags[0].
                if (tileY == 13 && tileX == 34)
                {
                    textBuffer = save.loadText("talk_" + GameData.mapId + "_104_0_0");
                    talkTarget = 42;
                    screenState = 8;
                    handled = 1;
                }
                else
                {
                    textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile);
                    talkTarget = 5;
                    screenState = 8;
                    handled = 1;
                }
            }
            else
            if (tile == 7)
            {
                if (tileY == 35 && tileX == 14)
                {
                    textBuffer = save.loadText("talk_" + GameData.mapId + "_101_0_" + GameData.flags[0]);
                    talkTarget = 41;
                    screenState = 8;
                    handled = 1;
                }
                else
                {
                    textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile);
                    talkTarget = 5;
                    screenState = 8;
                    handled = 1;
                }
            }
            else
            if (tile == 2)
            {
                // Above row 30, the recruit screen (105) is offered only while flags[27] is 0 and
                // exactly one member counts as alive. Below it, flags[11] picks the text, and a
                // value of 1 leads to the shop with encounterPhase 3.
                if (GameData.playerY < 30)
                {
                    if (GameData.flags[27] == 0 && countAlive() == 1)
                    {
                        textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile + "_100");
                        talkTarget = 105;
                    }
                    else
                    {
                        textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile + "_99");
                        talkTarget = 5;
                    }
                }
                else
                {
                    textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile + "_" + GameData.flags[11]);
                    if (GameData.flags[11] == 1)
                    {
                        encounterPhase = 3;
                        talkTarget = 29;
                    }
                    else
                    {
                        talkTarget = 5;
                    }
                }
                screenState = 8;
                handled = 1;
            }
            else
            if (tile == 10)
            {
                textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile);
                talkTarget = 5;
                screenState = 8;
                handled = 1;
            }
            else
            if (tile == 8)
            {
                textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile);
                talkTarget = 5;
                screenState = 8;
                handled = 1;
            }
            else
            if (tile == 3)
            {
                textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile);
                talkTarget = 5;
                screenState = 8;
                handled = 1;
            }
            else
            if (tile == 9)
            {
                // The first visit reads the text for flags[8] at 0, and the flag is then set, so
                // later visits read the _1 text.
                textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile + "_" + GameData.flags[8]);
                GameData.flags[8] = 1;
                talkTarget = 5;
                screenState = 8;
                handled = 1;
            }
            else
            if (tile == 5)
            {
                textBuffer = save.loadText("talk_" + GameData.mapId + "_" + tile + "_99");
                talkTarget = 5;
                screenState = 8;
                handled = 1;
            }
        if (handled != 0)
        {
            // the two characters before the last '$' hold the number of text pages
            textValue = Integer.parseInt(textBuffer.substring(textBuffer.lastIndexOf('$') - 2, textBuffer.lastIndexOf('$')).trim());
            stepCounter = 0;
            needRedraw = true;
        }
    }

    /**
     * True when some joined member whose condition is not 7 has a timer no more than values[6] *
     * 20 behind the avatar's values[2]. With values[6] 2 the reach is 40, so an enemy at 100 and a
     * member at 70 (difference 30) count as threatened.
     */
    boolean isThreatened(Avatar avatar)
    {
        boolean threatened = false;
        for (int i = 0; i < 3; i++)
            if (GameData.partyJoined[slotIndex[i]] == 1 && enemyStats[slotIndex[i]][0] != 7 && avatar.values[2] - enemyStats[slotIndex[i]][2] <= avatar.values[6] * 20)
            {
                threatened = true;
                break;
            }

        return threatened;
    }

    /**
     * For a joined member, acts when it is alive and force is set, or otherwise on a nextRandom(5)
     * roll of 1. Only member 0 in formation position 0 is changed, getting condition 3 and fields
     * [4] and [6] set to 0 and 3.
     */
    void maybeAssignHelper(int partyIndex, boolean force)
    {
        if (GameData.partyJoined[partyIndex] != 0 && (partyAlive[partyIndex] && force || save.nextRandom(5) == 1))
        {
            switch (partyIndex)
            {
            case 0: // '\0'
                if (slotOrder[0] == 0)
                {
                    enemyStats[0][0] = 3;
                    enemyStats[0][4] = 0;
                    enemyStats[0][6] = 3;
                }
                break;

            default:
                break;
            }
            return;
        }
    }

    /**
     * Moves an enemy's mode values[0] between 0, 1, 2 and 3. Mode 3 is never left here. Each
     * else-branch draws a fresh roll, so a later outcome is tried only when the earlier roll
     * missed. Difficulty 1 uses smaller ranges for most rolls (9, 8, 5, 15 and 8 in place of 10,
     * 10, 6, 20 and 10).
     */
    void updateEnemyAi(Avatar enemy)
    {
        if (difficulty == 1)
        {
            if (enemy.values[0] == 0)
            {
                if (!isThreatened(enemy))
                {
                    if (save.nextRandom(9) == 5)
                        enemy.values[0] = 3;
                    else
                        enemy.values[0] = 1;
                }
                else
                if (save.nextRandom(8) == 4)
                    enemy.values[0] = 3;
                else
                if (save.nextRandom(5) == 2)
                    enemy.values[0] = 2;
            }
            else
            if (enemy.values[0] == 1)
            {
                if (isThreatened(enemy))
                    enemy.values[0] = 0;
                else
                if (save.nextRandom(15) == 5)
                    enemy.values[0] = 3;
                else
                if (save.nextRandom(20) == 5)
                    enemy.values[0] = 2;
            }
            else
            if (enemy.values[0] == 2)
                if (save.nextRandom(8) == 5)
                    enemy.values[0] = 3;
                else
                if (save.nextRandom(6) == 2)
                    enemy.values[0] = 0;
        }
        else
        if (enemy.values[0] == 0)
        {
            if (!isThreatened(enemy))
            {
                if (save.nextRandom(10) == 5)
                    enemy.values[0] = 3;
                else
                    enemy.values[0] = 1;
            }
            else
            if (save.nextRandom(10) == 4)
                enemy.values[0] = 3;
            else
            if (save.nextRandom(6) == 2)
                enemy.values[0] = 2;
        }
        else
        if (enemy.values[0] == 1)
        {
            if (isThreatened(enemy))
                enemy.values[0] = 0;
            else
            if (save.nextRandom(20) == 5)
                enemy.values[0] = 3;
            else
            if (save.nextRandom(20) == 5)
                enemy.values[0] = 2;
        }
        else
        if (enemy.values[0] == 2)
            if (save.nextRandom(10) == 5)
                enemy.values[0] = 3;
            else
            if (save.nextRandom(6) == 2)
                enemy.values[0] = 0;
    }

    /**
     * slotGroup is a member index. It sums the stat over that member's three equipped rows, so
     * member 1 and stat 5 read rows 33, 34 and 35.
     */
    int sumStatBonus(int slotGroup, int statIndex)
    {
        int total = 0;
        for (int i = 0; i < 3; i++)
            total += sumItemBonus(30 + slotGroup * 3 + i, statIndex);

        return total;
    }

    /**
     * An empty row (111) adds nothing. Otherwise the item's base stat is taken, and when row[2] is
     * set each of the 17 counters in row[3..19] adds itemStats[89 + k] once per count. A counter
     * of 3 at k = 2 adds itemStats[91][statIndex] three times.
     */
    int sumItemBonus(int slot, int statIndex)
    {
        int total = 0;
        if (GameData.items[slot][0] != 111)
        {
            total = GameData.itemStats[GameData.items[slot][0]][statIndex];
            if (GameData.items[slot][2] != 111)
            {
                for (int k = 0; k < 17; k++)
                {
                    if (GameData.items[slot][3 + k] == 111)
                        continue;
                    for (int m = 0; m < GameData.items[slot][3 + k]; m++)
                        total += GameData.itemStats[89 + k][statIndex];

                }

            }
        }
        return total;
    }

    /**
     * Returns false whenever GameCanvas.verifyKeyFive() is true. An empty row matches every
     * category. Category 0 takes the weapon range of member group (9-18, 19-28 or 29-38), category
     * 1 takes ids 39-58 and category 2 takes ids 59-88.
     */
    boolean matchesCategory(int group, int category, int slot)
    {
        Object unused = null;
        if(GameCanvas.verifyKeyFive())
            return false;
        boolean matches = false;
        byte slotData[] = GameData.items[slot];
        if (category == 0)
        {
            if (GameData.items[slot][0] == 111 || group == 0 && GameData.items[slot][0] >= 9 && GameData.items[slot][0] <= 18 || group == 1 && GameData.items[slot][0] >= 19 && GameData.items[slot][0] <= 28 || group == 2 && GameData.items[slot][0] >= 29 && GameData.items[slot][0] <= 38)
                matches = true;
        } else
        if (category == 1)
        {
            if (GameData.items[slot][0] == 111 || GameData.items[slot][0] >= 39 && GameData.items[slot][0] <= 58)
                matches = true;
        } else
        if (category == 2 && (GameData.items[slot][0] == 111 || GameData.items[slot][0] >= 59 && GameData.items[slot][0] <= 88))
            matches = true;
        return matches;
    }

    /**
     * Ids 0 to 7: item 7 only for a member in condition 7, the others only for one not in
     * condition 6 or 7. Another member's weapon, id 8, or any id outside the ranges gives false.
     * An empty row or the member's own weapon gives true with moveDirY 0, while ids 39-58 and
     * 59-88 give true with moveDirY 1 and 2. For member 1, item 15 is refused.
     */
    boolean canEquip(int party, int slot)
    {
        boolean result = false;
        byte slotData[] = GameData.items[slot];
        if (GameData.items[slot][0] >= 0 && GameData.items[slot][0] <= 7)
        {
            if (GameData.items[slot][0] == 7)
            {
                if (enemyStats[party][0] == 7)
                    result = true;
            } else
            if (enemyStats[party][0] != 6 && enemyStats[party][0] != 7)
                result = true;
        } else
        if (GameData.items[slot][0] != 111 && (party != 0 || GameData.items[slot][0] < 9 || GameData.items[slot][0] > 18) && (party != 1 || GameData.items[slot][0] < 19 || GameData.items[slot][0] > 28) && (party != 2 || GameData.items[slot][0] < 29 || GameData.items[slot][0] > 38))
        {
            if (GameData.items[slot][0] == 111 || GameData.items[slot][0] >= 39 && GameData.items[slot][0] <= 58)
            {
                moveDirY = 1;
                result = true;
            } else
            if (GameData.items[slot][0] == 111 || GameData.items[slot][0] >= 59 && GameData.items[slot][0] <= 88)
            {
                moveDirY = DIR_DOWN;
                result = true;
            }
        } else
        {
            moveDirY = 0;
            result = true;
        }
        return result;
    }
    
    /**
     * Uses or equips inventory row index for member slot. A consumable is applied, its count drops
     * by one, and at 0 only the id byte becomes 111. Equipment swaps row references with the
     * member's row 30 + slot * 3 + group. After either, hp and mp are capped at their maximum plus
     * equipment bonus, and the first 30 rows are sorted again.
     */
    void advanceSlot(int slot, int group, int index)
    {
        byte temp[] = GameData.items[index];
        if (GameData.items[index][0] >= 0 && GameData.items[index][0] <= 8)
        {
            if (GameData.items[index][0] == 7)
            {
                // Item 7 restores full hp including bonuses, clears the condition and restarts the
                // member's timer at its position value (60, 25 or -10), as spawnEnemies does.
                GameData.hp[slot] = (short)(GameData.maxHp[slot] + sumStatBonus(slot, 5));
                enemyStats[slot][0] = 0;
                enemyStats[slot][1] = 0;
                if (slot == 0)
                    enemyStats[slot][3] = -7;
                else
                    enemyStats[slot][3] = -3;
                enemyStats[slot][4] = 0;
                enemyStats[slot][6] = 0;
                partyAlive[slot] = true;
                if (slotOrder[slot] == 0)
                    enemyStats[slot][2] = 60;
                else
                if (slotOrder[slot] == 1)
                    enemyStats[slot][2] = 25;
                else
                if (slotOrder[slot] == 2)
                    enemyStats[slot][2] = -10;
                if (countAlive() == 2 && slotOrder[slot] == 2)
                    onSelect(slotIndex[1]);
            } else
            {
                GameData.hp[slot] += GameData.itemStats[GameData.items[index][0]][5];
                GameData.mp[slot] += GameData.itemStats[GameData.items[index][0]][6];
            }
            GameData.items[index][1]--;
            if (GameData.items[index][1] == 0)
                GameData.items[index][0] = 111;
        } else
        {
            GameData.items[index] = GameData.items[30 + slot * 3 + group];
            GameData.items[30 + slot * 3 + group] = temp;
        }
        // With maxHp 45 and a bonus of 10, hp 50 plus a 20-point potion is capped at 55.
        if (GameData.hp[slot] > GameData.maxHp[slot] + sumStatBonus(slot, 5))
            GameData.hp[slot] = (short)(GameData.maxHp[slot] + sumStatBonus(slot, 5));
        if (GameData.mp[slot] > GameData.maxMp[slot] + sumStatBonus(slot, 6))
            GameData.mp[slot] = (short)(GameData.maxMp[slot] + sumStatBonus(slot, 6));
        sortSlots();
    }

    /**
     * Finds the first row holding itemId, leaving out the last nine rows. Only when consume is set
     * does it take one away, empty the row at 0 and re-sort. The return value only says whether
     * the item was found.
     */
    boolean useItem(int itemId, boolean consume)
    {
        boolean found = false;
        int i = 0;
        while (i < GameData.items.length - 9) 
            if (GameData.items[i][0] != itemId)
                i++;
            else
            {
                found = true;
                if (consume)
                {
                    GameData.items[i][1]--;
                    if (GameData.items[i][1] <= 0)
                        clearSlot(i);
                    sortSlots();
                }
                break;
            }
        return found;
    }

    /**
     * kind 0 accepts ids 0-2 or 6, kind 1 ids 3-5 or 6, kind 2 id 8. The scan stops at the first
     * id above 8, which includes an empty row (111); sortSlots keeps consumables first. 99 means
     * no match.
     */
    int findSlot(int kind)
    {
        int slot = 99;
        for (int i = 0; i < GameData.items.length - 9; i++)
        {
            if (kind == 0 && (GameData.items[i][0] >= 0 && GameData.items[i][0] <= 2 || GameData.items[i][0] == 6))
            {
                slot = i;
                break;
            }
            if (kind == 1 && (GameData.items[i][0] >= 3 && GameData.items[i][0] <= 5 || GameData.items[i][0] == 6))
            {
                slot = i;
                break;
            }   if (kind == 2 && GameData.items[i][0] == 8)
            {
                slot = i;
                break;
            }
            if (GameData.items[i][0] > 8)
                break;
        }

        return slot;
    }

    /**
     * For a stackable type (0 to 8), a stack below 99 or an empty row is enough. For any other
     * type only an empty row counts. The last nine rows are not searched.
     */
    boolean hasFreeSlot(int type)
    {
        boolean found = false;
        for (int i = 0; i < GameData.items.length - 9; i++)
            if (type >= 0 && type <= 8)
            {
                if (GameData.items[i][0] == type && GameData.items[i][1] < 99)
                    return true;
                if (GameData.items[i][0] == 111)
                    return true;
            } else
            if (GameData.items[i][0] == 111)
                return true;

        return found;
    }

    // bubble sort of the first 30 inventory rows by item id
    void sortSlots()
    {
        // Sorting puts consumables (0-8) first, then equipment, then bonus ids (89-105), then
        // empty rows (111, the largest value). Rows 30 and above are never moved. Rows are swapped
        // by reference.
        int swapped = 1;
        while (swapped != 0) 
        {
            swapped = 0;
            for (int i = 0; i < 29; i++)
                if (GameData.items[i][0] > GameData.items[i + 1][0])
                {
                    byte temp[] = GameData.items[i];
                    GameData.items[i] = GameData.items[i + 1];
                    GameData.items[i + 1] = temp;
                    swapped = 1;
                }

        }
    }

    // finds the first and last inventory row of a group and returns how many rows it spans
    int scanRange(int group, int rangeStart, int rangeEnd)
    {
        // Group 0 counts consumables, and group 1 counts ids from 89 up to the first id above 105.
        // Consumable rows 0 to 2 followed by an id 12 give start 1, end 3 and count 3. In group 1
        // an empty row at i with no bonus ids gives start i + 1 and end i, so the count is 0.
        foundStart = 0;
        foundEnd = 0;
        foundCount = 0;
        for (int i = 0; i < 30; i++)
        {
            byte type = GameData.items[i][0];
            if (group == 0)
            {
                if (foundStart == 0 && type >= 0 && type <= 8)
                    foundStart = i + 1;
                if (type > 8)
                {
                    foundEnd = i;
                    break;
                }
            } else
            if (group == 1)
            {
                if (foundStart == 0 && type >= 89)
                    foundStart = i + 1;
                if (type > 105)
                {
                    foundEnd = i;
                    break;
                }
            }
            // When the group runs to the last row, the end becomes 30.
            if (i == 29 && foundEnd == 0)
                foundEnd = 30;
        }

        if (foundStart != 0)
            foundCount = foundEnd - foundStart + 1;
        return foundCount;
    }

    /**
     * Adding fills the first 0 entry and does nothing when none is free. Removing zeroes each
     * match and moves the entry after a gap one place left, so removing 3 from [2, 3, 4] leaves
     * [2, 4, 0]. 0 is the empty marker, so member must not be 0.
     */
    void updateParty(byte member, boolean add)
    {
        if (add)
        {
            for (int i = 0; i < GameData.partyMembers.length; i++)
                if (GameData.partyMembers[i] == 0)
                {
                    GameData.partyMembers[i] = member;
                    return;
                }

        } else
        {
            for (int i = 0; i < GameData.partyMembers.length; i++)
            {
                if (GameData.partyMembers[i] == member)
                    GameData.partyMembers[i] = 0;
                if (GameData.partyMembers[i] != 0)
                    continue;
                if (i == GameData.partyMembers.length - 1 || GameData.partyMembers[i + 1] == 0)
                    break;
                GameData.partyMembers[i] = GameData.partyMembers[i + 1];
                GameData.partyMembers[i + 1] = 0;
            }

        }
    }

    /**
     * Stackable ids (0-8) and bonus ids (89-105) go onto a stack below 99, or else into the first
     * empty row. Other ids take the first empty row. When silent is not set, and outside ids
     * 59-70, a nextRandom(2) roll of 1 adds bonus counters. silent charges itemStats[itemType][12]
     * * 10 gold, so a price of 25 costs 250.
     */
    void addItem(int itemType, boolean silent)
    {
        for (int i = 0; i < GameData.items.length; i++)
        {
            if (itemType >= 0 && itemType <= 8 || itemType >= 89 && itemType <= 105)
            {
                if (GameData.items[i][0] == itemType && GameData.items[i][1] < 99)
                {
                    GameData.items[i][1]++;
                    break;
                }
                if (GameData.items[i][0] == 111)
                {
                    GameData.items[i][0] = (byte)itemType;
                    // The count starts from the 0 that clearSlot, or a used-up stack, left in
                    // row[1].
                    GameData.items[i][1]++;
                    break;
                }
            } else
            if (GameData.items[i][0] == 111)
            {
                GameData.items[i][0] = (byte)itemType;
                if (!silent && (itemType < 59 || itemType > 70) && save.nextRandom(2) == 1)
                {
                    int extra = 0;
                    int roll = save.nextRandom(10);
                    int count;
                    // Roll 9 gives 4 bonuses, 7 or 8 give 3, 4 to 6 give 2, and 0 to 3 give 1.
                    if (roll == 9)
                        count = 4;
                    else
                    if (roll == 8 || roll == 7)
                        count = 3;
                    else
                    if (roll == 6 || roll == 5 || roll == 4)
                        count = 2;
                    else
                        count = 1;
                    // Each bonus picks one of the 17 counters, turning an unset 111 into 1 or
                    // adding one. row[2] ends as the number of bonuses rolled.
                    for (int k = 0; k < count; k++)
                    {
                        int slotRoll = save.nextRandom(17);
                        GameData.items[i][2] = (byte)(k + 1);
                        if (GameData.items[i][3 + slotRoll] == 111)
                            GameData.items[i][3 + slotRoll] = 1;
                        else
                            GameData.items[i][3 + slotRoll]++;
                    }
                }

                break;
            }
        }

        if (silent)
            GameData.gold -= GameData.itemStats[itemType][12] * 10;
    }

    /**
     * Sets all 20 bytes of the row to 111 and then the count byte to 0. Rows need at least 20
     * bytes.
     */
    void clearSlot(int slot)
    {
        for (int i = 0; i < 20; i++)
            GameData.items[slot][i] = 111;

        GameData.items[slot][1] = 0;
    }

    /**
     * Marks the map's battle tile as used in flags[30 + mapId] and resets encounterPhase and
     * actionSpeed. The value set by handleTileEvent just before this call is lost. Control goes to
     * state 40.
     */
    void startBattle()
    {
        save.nextRandom(10);
        pendingAction = randomChoice(4, save.nextRandom(3));
        GameData.flags[30 + GameData.mapId] = 1;
        encounterPhase = 0;
        actionSpeed = 1;
        screenState = STATE_PAUSE;
    }

    /**
     * Adds totalDamage to gold and leaves pendingAction at 111. When nextRandom(3) is 1 it stores
     * randomChoice instead, which returns 6 for any arguments.
     */
    void rollEncounter()
    {
        pendingAction = 111;
        GameData.gold += totalDamage;
        if (save.nextRandom(3) == 1)
        {
            int kind = save.nextRandom(10);
            int slot = save.nextRandom(3);
            if (kind != 3 && kind != 4 && kind != 5)
                pendingAction = randomChoice(4, slot);
            else
                pendingAction = randomChoice(0, slot);
        }
    }

    int randomChoice(int choice, int variant)
    {
        int unused = 0;
        return 6;
    }

    /**
     * Looks up the text with key "field_" plus the id, so id 3 reads "field_3".
     */
    String fieldText(int id)
    {
        String text = "";
        return save.loadText("field_" + id);
    }

    /**
     * Reads entry id from the localized item text resource.
     */
    String itemText(int id)
    {
        String text = "";
        return save.loadLocalizedText("/text/item.txt", id);
    }

    /**
     * Returns without playing when GameCanvas.verifyKeyFive() is true. Maps 0, 9, 12 and 15, and
     * any map outside the listed ranges (34, for example), play field_1. Maps 3-5, 11, 16-18, 21
     * and 22-31 play field_3. Every track loops with index 0.
     */
    void playMusicFor(byte stage)
    {
        Object unused = null;
    	if(GameCanvas.verifyKeyFive())
            return;
        if (stage == 0 || stage == 9 || stage == 12 || stage == 15)
            playSound("/sound/field_1.mid", true, 0);
        else
        if (stage >= 3 && stage <= 5 || stage == 11 || stage >= 22 && stage <= 25)
            playSound("/sound/field_3.mid", true, 0);
        else
        if (stage >= 16 && stage <= 18 || stage == 21 || stage >= 26 && stage <= 31)
            playSound("/sound/field_3.mid", true, 0);
        else
            playSound("/sound/field_1.mid", true, 0);
    }

    /**
     * Returns null when GameCanvas.verifyKeySeven() is true. kind 0 gives the main quest text for
     * scenarios 4, 6 and 7 by step, and an empty string for any other scenario. Other kinds read
     * "s_quest_" plus kind, and kind 5 appends the count in flags[62].
     */
    String questText(int kind)
    {
        Object unused = null;
    	if(GameCanvas.verifyKeySeven())
            return null;
        String text = "";
        if (kind == 0)
        {
            switch (GameData.scenarioId)
            {
            case 4: // '\004'
                if (GameData.scenarioStep < 2)
                    text = save.loadText("m_quest_11");
                else
                if (GameData.scenarioStep >= 2 && GameData.scenarioStep < 6)
                    text = save.loadText("m_quest_12");
                else
                    text = save.loadText("m_quest_13");
                break;

            case 6: // '\006'
                if (GameData.scenarioStep < 1)
                    text = save.loadText("m_quest_15");
                else
                    text = save.loadText("m_quest_16");
                break;

            case 7: // '\007'
                text = save.loadText("m_quest_17");
                break;

            default:
                break;
            }
        } else
        {
            text = save.loadText("s_quest_" + kind);
            if (kind == 5)
                text = text + " -сейчас " + GameData.flags[62] + "Теперь-";
        }
        return text;
    }

    /**
     * Returns at once for index 1 or a non-looping sound. Otherwise it stores the index, loads the
     * resource and starts it only while mainCanvas is not paused. Any exception is dropped,
     * leaving the player as it was.
     */
    public void playSound(String sound, boolean loop, int index){
    	try {
            if (index == 1)
                return;
            if (!loop) 
                return;
	        soundPlayer.soundIndex = index;
	        System.out.println("soundPlayer.sound_index = " + soundPlayer.soundIndex);
			System.out.println("str = " + sound);
	        soundPlayer.load(sound, loop);
	        if(!mainCanvas.paused)
	            soundPlayer.play();
    	}
    	catch (Exception e) {}
    }
}
