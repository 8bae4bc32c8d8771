/**
 * Static game state shared by every screen: the party, the bag, the story position, the map
 * position and the options. Every array is allocated here at its full size; nothing else
 * allocates them.
 */
public class GameData
{
    // party: three members
    public static short[] level = new short[3];
    /**
     * Current HP per member, indexed 0-2 like level. The inn refills it to maxHp[m] plus
     * sumStatBonus(m, 5), the summed column-5 item bonus, so a full bar can stand above maxHp.
     */
    public static short[] hp = new short[3];
    /**
     * Base maximum HP without items; itemStats column 5 of the equipped items adds to it wherever
     * sumStatBonus(m, 5) is used.
     */
    public static short[] maxHp = new short[3];
    /**
     * Current MP per member. Battle skills take SKILL_MP from mp[0] only when enough is left; key
     * 7 costs 4, so tutorial step 13 raises mp[0] to at least 4 before it presses 7. The inn
     * refills it to maxMp plus sumStatBonus(m, 6).
     */
    public static short[] mp = new short[3];
    /**
     * Base maximum MP; itemStats column 6 holds the item bonus on top of it.
     */
    public static short[] maxMp = new short[3];
    /**
     * Per member like the other party arrays; itemStats columns 7 and 8 hold the attack and
     * defence bonuses of items.
     */
    public static short[] attack = new short[3];
    public static short[] defense = new short[3];
    public static int[] partyExp = new int[3];
    // 1 while the member is in the party
    public static byte[] partyJoined = new byte[3];
    // join order of the companions; 0 is an empty place
    public static byte[] partyMembers = new byte[3];
    public static byte[] skillLevel = new byte[3];
    public static byte[] skills = new byte[3];
    public static byte[] levelUps = new byte[3];
    public static byte[] levelFlag = new byte[3];
    public static byte[] partyState = new byte[3];
    public static byte[][] partyEquip = new byte[3][2];
    /**
     * Shop prices come from itemStats column 12: buying needs column 12 × 10 gold and selling
     * gives column 12 × 5. For example, id 0 (column 12 = 2) costs 20 and sells for 10. A night at
     * the inn takes INN_PRICE, 50.
     */
    public static int gold;
    public static long playTime;

    // bag rows 0-29 and equipment rows 30-38: [0] item id (111 empty), [1] count, [2] extras,
    // [3..19] extra counts
    public static byte[][] items = new byte[39][20];

    // story and map
    public static byte mapId;
    /**
     * keyEvent switches on scenarioId * 100 + scenarioStep, so scenario 4 at step 5 gives case
     * 405, the spirit fight. Steps must stay below 100 for that key to stay unique.
     */
    public static byte scenarioId;
    /**
     * walk and fight set this step, and walkStep reads it to decide which steps are walks. During
     * those steps keyEvent ignores every key.
     */
    public static byte scenarioStep;
    // map location kind (2 = the 50x40 field maps) and its variant, as setupMapData recorded them
    public static byte mapKind;
    public static byte mapVariant;
    /**
     * Indices used by the key handlers: 0 is set after an inn stay, 11 when the shop opens, 27
     * when a companion joins, and 30 + mapId is cleared when a chest's item is left behind. That
     * last index stays inside the 64 entries only while mapId is below 34.
     */
    public static byte[] flags = new byte[64];
    public static byte storyStage;
    // the hero's facing (GameScreen.moveDirX) as the save keeps it
    public static byte facing;
    public static byte partySize;
    public static int eventFlags;
    public static byte[] questFlags = new byte[9];

    // position: the player's cell, the view origin and the scroll in half cells
    public static short playerX;
    /**
     * The field reads the grids row first. The cell ahead is collisionMap[playerY +
     * eventStep][playerX + encounterStep], so facing left (dir 2, encounterStep -1) checks
     * collisionMap[playerY][playerX - 1].
     */
    public static short playerY;
    public static short viewTileX;
    public static short viewTileY;
    public static short scrollX;
    public static short scrollY;

    // options
    public static byte speedLevel;
    /**
     * The options step this through 0-9 with (frameLevel + step + 10) % 10, so it wraps at both
     * ends; speedLevel wraps through 0-4 the same way.
     */
    public static byte frameLevel;
    /**
     * Always soundOption × volumeOption, so 0 while sound is off and 1-4 while it is on. It is
     * passed to soundPlayer.setVolume, and playback resumes only when it is not 0.
     */
    public static byte soundVolume;
    /**
     * Toggled with 1 - soundOption, which keeps it at 0 or 1 only if it starts there.
     */
    public static byte soundOption;
    /**
     * Stepped with (volumeOption + step + 3) % 4 + 1, which keeps it in 1-4 and wraps. Right from
     * 4 gives (4 + 1 + 3) % 4 + 1 = 1, and left from 1 gives (1 - 1 + 3) % 4 + 1 = 4.
     */
    public static byte volumeOption;
    public static byte vibrationOption;
    public static byte languageOption;

    /**
     * Item stats by item id. Columns: 0/1 weapon damage min/max, 2/3 absorbed damage min/max,
     * 4 percent reduction of skill damage, 5 HP (bonus to the maximum, or restored by a potion),
     * 6 MP (likewise), 7 attack, 8 defence, 9 hit, 10 evasion, 11 critical, 12 price / 10.
     * Ids 0-8 potions, 9-18, 19-28 and 29-38 the three members' weapons, 39-58 armour, 59-88
     * accessories (86-88 keep monsters away), 89-105 extras.
     */
    public static short[][] itemStats = {
        {0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 2},
        {0, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 0, 6},
        {0, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 3},
        {0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 8},
        {0, 0, 0, 0, 0, 0, 120, 0, 0, 0, 0, 0, 18},
        {0, 0, 0, 0, 0, 100, 50, 0, 0, 0, 0, 0, 25},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30},
        {0, 0, 0, 0, 0, 50, 20, 0, 0, 0, 0, 0, 10},
        {2, 5, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 10},
        {5, 9, 0, 0, 0, 0, 0, 4, 0, 1, 0, 0, 25},
        {8, 13, 0, 0, 0, 0, 0, 6, 0, 2, 0, 1, 40},
        {11, 17, 0, 0, 0, 0, 0, 8, 0, 3, 0, 1, 55},
        {14, 21, 0, 0, 0, 0, 0, 10, 0, 4, 0, 2, 70},
        {17, 25, 0, 0, 0, 0, 0, 12, 0, 5, 0, 2, 85},
        {20, 29, 0, 0, 0, 0, 0, 14, 0, 6, 0, 3, 100},
        {23, 33, 0, 0, 0, 0, 0, 16, 0, 7, 0, 3, 115},
        {26, 37, 0, 0, 0, 0, 0, 18, 0, 8, 0, 4, 130},
        {29, 41, 0, 0, 0, 0, 0, 20, 0, 9, 0, 4, 145},
        {1, 3, 0, 0, 0, 0, 5, 0, 3, 0, 0, 0, 10},
        {3, 6, 0, 0, 0, 0, 10, 0, 6, 0, 0, 0, 25},
        {5, 9, 0, 0, 0, 0, 15, 0, 9, 0, 0, 0, 40},
        {7, 12, 0, 0, 0, 0, 20, 0, 12, 0, 0, 0, 55},
        {9, 15, 0, 0, 0, 0, 25, 0, 15, 0, 0, 0, 70},
        {11, 18, 0, 0, 0, 0, 30, 0, 18, 0, 0, 0, 85},
        {13, 21, 0, 0, 0, 0, 35, 0, 21, 0, 0, 0, 100},
        {15, 24, 0, 0, 0, 0, 40, 0, 24, 0, 0, 0, 115},
        {17, 27, 0, 0, 0, 0, 45, 0, 27, 0, 0, 0, 130},
        {19, 30, 0, 0, 0, 0, 50, 0, 30, 0, 0, 0, 145},
        {2, 6, 0, 0, 0, 0, 0, 1, 0, 5, 0, 0, 10},
        {4, 10, 0, 0, 0, 0, 0, 3, 0, 6, 0, 0, 25},
        {6, 14, 0, 0, 0, 0, 0, 5, 0, 7, 0, 0, 40},
        {8, 18, 0, 0, 0, 0, 0, 7, 0, 8, 0, 0, 55},
        {10, 22, 0, 0, 0, 0, 0, 9, 0, 9, 0, 0, 70},
        {12, 26, 0, 0, 0, 0, 0, 11, 0, 10, 0, 0, 85},
        {14, 30, 0, 0, 0, 0, 0, 13, 0, 11, 0, 0, 100},
        {16, 34, 0, 0, 0, 0, 0, 15, 0, 12, 0, 0, 115},
        {18, 38, 0, 0, 0, 0, 0, 17, 0, 13, 0, 0, 130},
        {20, 42, 0, 0, 0, 0, 0, 19, 0, 14, 0, 0, 145},
        {0, 0, 0, 1, 0, 5, 0, 0, 0, 0, 0, 0, 8},
        {0, 0, 0, 2, 1, 8, 0, 0, 0, 0, 0, 0, 20},
        {0, 0, 1, 3, 2, 11, 0, 0, 0, 0, 0, 0, 32},
        {0, 0, 1, 4, 3, 14, 0, 0, 0, 0, 1, 0, 44},
        {0, 0, 2, 5, 4, 17, 0, 0, 0, 0, 1, 0, 56},
        {0, 0, 2, 6, 5, 20, 0, 0, 0, 0, 1, 0, 68},
        {0, 0, 3, 7, 6, 23, 0, 0, 0, 0, 2, 0, 80},
        {0, 0, 3, 8, 7, 26, 0, 0, 0, 0, 2, 0, 92},
        {0, 0, 4, 9, 8, 29, 0, 0, 0, 0, 2, 0, 104},
        {0, 0, 4, 10, 9, 32, 0, 0, 0, 0, 3, 0, 116},
        {0, 0, 5, 11, 10, 35, 0, 0, 0, 0, 3, 0, 128},
        {0, 0, 5, 12, 11, 38, 0, 0, 0, 0, 3, 0, 140},
        {0, 0, 6, 13, 12, 41, 0, 0, 0, 0, 4, 0, 152},
        {0, 0, 6, 14, 13, 44, 0, 0, 0, 0, 4, 0, 164},
        {0, 0, 7, 15, 14, 47, 0, 0, 0, 0, 4, 0, 176},
        {0, 0, 7, 16, 15, 50, 0, 0, 0, 0, 5, 0, 188},
        {0, 0, 8, 17, 16, 53, 0, 0, 0, 0, 5, 0, 200},
        {0, 0, 8, 18, 17, 56, 0, 0, 0, 0, 5, 0, 212},
        {0, 0, 9, 19, 18, 59, 0, 0, 0, 0, 6, 0, 224},
        {0, 0, 9, 20, 19, 62, 0, 0, 0, 0, 6, 0, 236},
        {0, 0, 0, 0, 0, 5, 0, 1, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 6, 0, 1, 0, 0, 0, 25},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 35},
        {0, 0, 0, 0, 0, 8, 0, 2, 0, 0, 0, 0, 45},
        {0, 0, 0, 0, 0, 0, 9, 0, 2, 0, 0, 0, 55},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 65},
        {0, 0, 0, 0, 0, 11, 0, 3, 0, 0, 0, 0, 75},
        {0, 0, 0, 0, 0, 0, 12, 0, 3, 0, 0, 0, 85},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 95},
        {0, 0, 0, 0, 0, 14, 0, 4, 0, 0, 0, 0, 105},
        {0, 0, 0, 0, 0, 0, 15, 0, 4, 0, 0, 0, 115},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 2, 125},
        {0, 0, 0, 0, 0, 17, 0, 5, 0, 0, 0, 0, 135},
        {0, 0, 0, 0, 0, 0, 18, 0, 5, 0, 0, 0, 145},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 3, 155},
        {0, 0, 0, 0, 0, 20, 0, 6, 0, 0, 0, 0, 165},
        {0, 0, 0, 0, 0, 0, 21, 0, 6, 0, 0, 0, 175},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 3, 185},
        {0, 0, 0, 0, 0, 23, 0, 7, 0, 0, 0, 0, 195},
        {0, 0, 0, 0, 0, 0, 24, 0, 7, 0, 0, 0, 205},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 4, 215},
        {0, 0, 0, 0, 0, 26, 0, 8, 0, 0, 0, 0, 225},
        {0, 0, 0, 0, 0, 0, 27, 0, 8, 0, 0, 0, 235},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 4, 245},
        {0, 0, 0, 0, 0, 29, 0, 9, 0, 0, 0, 0, 255},
        {0, 0, 0, 0, 0, 0, 30, 0, 9, 0, 0, 0, 265},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 5, 275},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 50},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 80},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 120},
        {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 5},
        {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 7},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 9},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 11},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 13},
        {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 15},
        {0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 17},
        {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 19},
        {0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 21},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 23},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 25},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 27},
        {0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 29},
        {0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 31},
        {0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 33},
        {0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 35},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 37},
    };
}
