/**
 * One enemy in a battle. values[] holds the unit's state: [0] action state, [1] sprite frame,
 * [2] x position, [3] y offset, [4] type, [5] step in the state, [6] reach in 20-pixel units,
 * [7] knockback style of the last hit, [8] HP, [9] attack, [10] magic, [11] last damage taken,
 * [12] full HP, [13] y of the overhead marker, [14] gold per level.
 */
public class Avatar
{
    int[] values = new int[15];
    int level;
    // hit-effect overlay: image, dx, dy (99 = none)
    int[] frames = {99, 0, 0};
    // last party hit: 0 hit, 1 critical, 2 miss
    int hitState;
    // projectile: [0] image, [1] x, [2] dy, [3] camera scroll since launch
    int[] offset = new int[4];
    // frames the projectile has flown, 0 = none
    int counter;
    // projectile kind
    int effectId;
    int xShift;
    int yShift;

    // Per type: idle frame, idle y, reach, HP base, HP per level, attack base, attack per level,
    // magic base, magic per level, marker y, gold per level. Types 2 to 20 come up to contact
    // (reach 0), where the hero can reach them between their attacks; type 2's 36-pixel lunge and
    // the shots of 17 and 20 land from there too. 17 and 18 do not grow with level, as 19 and 20
    // summon them at the hero's level + 20.
    static final int[][] TYPES = {
        /* 0 */ {0, -40, 1, 36, 6, 33, 2, 20, 2, -62, 5},
        /* 2 */ {0, -40, 0, 40, 1, 35, 0, 24, 0, -62, 5},
        /* 3 */ {0, 0, 0, 48, 1, 35, 0, 24, 0, -27, 6},
        /* 5 */ {0, 0, 0, 44, 7, 31, 2, 20, 2, -27, 6},
        /* 17 */ {0, 0, 0, 18, 0, 0, 0, 0, 0, -47, 6},
        /* 18 */ {1, -10, 0, 30, 0, 0, 0, 0, 0, -58, 7},
        /* 19 */ {0, -6, 0, 10, 6, 30, 2, 0, 2, -55, 15},
        /* 20 */ {0, 0, 0, 10, 6, 20, 2, 0, 2, -50, 15},
        /* 21 */ {2, 0, 0, 60, 0, 0, 0, 0, 0, -40, 0},
        /* 22 */ {0, 0, 0, 60, 0, 0, 0, 0, 0, -40, 0}
    };
    static final int[] TYPE_IDS = {0, 2, 3, 5, 17, 18, 19, 20, 21, 22};

    /**
     * A ready unit: idle at its place in the enemy line (index 0 nearest the party), with full HP
     * scaled by level.
     */
    public Avatar(int type, int index, int level)
    {
        // A type missing from TYPE_IDS keeps the stats of type 0.
        int[] t = TYPES[0];
        for (int i = 0; i < TYPE_IDS.length; i++)
            if (TYPE_IDS[i] == type)
                t = TYPES[i];
        // A negative level counts as 0 for the stats, but the level field keeps the value as
        // given.
        int l = Math.max(level, 0);
        this.level = level;
        values[1] = t[0];
        // Index 0 stands at x 140 and each further unit 25 pixels on, so index 2 stands at 190.
        values[2] = 140 + index * 25;
        values[3] = t[1];
        values[4] = type;
        values[6] = t[2];
        // Stats grow linearly with level: type 5 at level 3 gets HP 44 + 7 * 3 = 65, attack 31 + 2
        // * 3 = 37 and magic 20 + 2 * 3 = 26.
        values[8] = t[3] + t[4] * l;
        values[9] = t[5] + t[6] * l;
        values[10] = t[7] + t[8] * l;
        // Full HP is kept apart from the current HP so that restore can refill it and the HP bar
        // has its maximum.
        values[12] = values[8];
        values[13] = t[9];
        values[14] = t[10];
    }

    /**
     * Places a scripted unit close to the party.
     */
    void prepare()
    {
        // This overrides the x that the constructor set from the index.
        values[2] = 130;
    }

    /**
     * Back to idle with full HP and no effects, as the battle starts.
     */
    void restore()
    {
        values[0] = 0;
        values[5] = 0;
        values[7] = 0;
        // HP goes back to the full value fixed at construction; level changes after that do not
        // affect it.
        values[8] = values[12];
        values[11] = 0;
        frames[0] = 99;
        hitState = 0;
        counter = 0;
        offset[1] = 0;
        xShift = 0;
        yShift = 0;
    }
}
