import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the battle, the menus and the shop rest on, called on the running game. */
public class RulesTest
{
    private static short[] stats;

    /** Hands the game's randomInt these values in turn. */
    private static final class Rolls extends Random
    {
        private final int[] values;
        private int next;

        Rolls(int... values)
        {
            this.values = values;
        }

        @Override
        public int nextInt()
        {
            return values[next++] << 1;
        }
    }

    @BeforeClass
    public static void startGame()
    {
        GameDriver.startAtTitle();
        stats = RpgCanvas.playerStats;
    }

    private static void attack(int attacker, int defender, int kind, int... rolls)
    {
        GameDriver.set("random", new Rolls(rolls));
        GameDriver.call("applyAttack", new Class<?>[] {int.class, int.class, int.class}, attacker, defender, kind);
    }

    private static short bonus(int item, int type)
    {
        return (short) GameDriver.call("statBonus", new Class<?>[] {byte.class, int.class}, (byte) item, type);
    }

    private static byte[] equipped()
    {
        return (byte[]) GameDriver.get("equipped");
    }

    /** The hero at level 1 with attack 20 + 2 and defense 20 + 3; enemy 1 at level 1, defense 15. */
    private static void heroAgainstEnemy(int enemyId)
    {
        Arrays.fill(stats, (short) 0);
        Arrays.fill(equipped(), (byte) 0);
        equipped()[0] = 1;
        equipped()[1] = 9;
        stats[0] = 1;
        stats[2] = 100;
        stats[4] = 100;
        stats[5] = 20;
        stats[6] = 20;
        stats[20] = 1;
        stats[22] = 200;
        stats[26] = 15;
        GameDriver.set("enemyId", (byte) enemyId);
    }

    @Test
    public void physicalDamageFormulasMissSkillsCriticalsAndCaps()
    {
        // attack within 10 of defense: 22 * 22 / (15 * 3) + a roll of 1
        heroAgainstEnemy(1);
        attack(0, 2, 0, 5, 1, 500);
        assertEquals(200 - 11, stats[22]);
        // a roll of 0 out of 9 misses
        attack(0, 2, 0, 0);
        assertEquals(200 - 11, stats[22]);
        // skill 3 pays 45 and hits 23/10 as hard
        attack(0, 2, 3, 5, 0);
        assertEquals(55, stats[4]);
        assertEquals(200 - 11 - 23, stats[22]);
        // against enemy ids above 26 a hit is divided by 3
        heroAgainstEnemy(27);
        attack(0, 2, 0, 5, 1, 500);
        assertEquals(200 - 3, stats[22]);

        // the enemy, level 3 with attack 47, against defense 23: the difference scaled by the
        // levels, (3 + 2) * 24 / (1 + 2) + 2, and doubled by a critical roll below 30
        heroAgainstEnemy(3);
        stats[20] = 3;
        stats[25] = 47;
        stats[29] = 30;
        attack(2, 0, 0, 5, 2, 0);
        assertEquals(100 - 84, stats[2]);
        // a defense above 250 takes 1
        stats[2] = 100;
        stats[6] = 248;
        attack(2, 0, 0, 5, 5, 500);
        assertEquals(99, stats[2]);
    }

    @Test
    public void foodAndHealingAddUpToTheirCaps()
    {
        Arrays.fill(stats, (short) 0);
        stats[1] = 100;
        stats[2] = 50;
        stats[11] = 42;
        stats[12] = 10;
        stats[13] = 42;
        byte[] items = GameDriver.items();
        items[28] = 2;
        // food 28 gives 30 HP and 30 MP, MP stopping at its maximum
        stats[14] = 40;
        attack(1, 1, -28);
        assertEquals(1, items[28]);
        assertEquals(40, stats[12]);
        assertEquals(42, stats[14]);
        // spell 12 heals both by 7/20 of their maximum, each capped, for 30 MP
        attack(1, 0, 12);
        assertEquals(85, stats[2]);
        assertEquals(42, stats[12]);
        assertEquals(12, stats[14]);
    }

    @Test
    public void experienceRaisesOneLevelAtATimeAndLevelUpGrowsStats()
    {
        Arrays.fill(stats, (short) 0);
        stats[0] = 1;
        stats[1] = 100;
        stats[2] = 100;
        stats[3] = 100;
        stats[5] = 20;
        stats[6] = 20;
        stats[10] = 3;
        stats[31] = 62;
        byte[] unlocks = (byte[]) GameDriver.get("unlocks");
        unlocks[1] = 0;

        // 20 experience is short of level 2's 21
        stats[30] = 20;
        assertEquals(0, (byte) GameDriver.call("applyLevelUps", new Class<?>[0]));
        // at 21 the hero gains level 2: max HP 1 * 20 * 13 / (2 * 2 * 10) = 6 more, HP 100 more,
        // attack and defense 15 more
        stats[30] = 21;
        assertEquals(1, (byte) GameDriver.call("applyLevelUps", new Class<?>[0]));
        assertEquals(2, stats[0]);
        assertEquals(106, stats[1]);
        assertEquals(200, stats[2]);
        assertEquals(35, stats[5]);
        assertEquals(35, stats[6]);
        // 124 experience is enough for level 5, but one call raises one level: the hero reaches
        // 3 and the partner 4, which returns both bits
        stats[30] = 124;
        stats[31] = 124;
        assertEquals(3, (byte) GameDriver.call("applyLevelUps", new Class<?>[0]));
        assertEquals(3, stats[0]);
        assertEquals(4, stats[10]);
        assertEquals(0, unlocks[1]);
        // level 4 teaches spell 1
        assertEquals(1, (byte) GameDriver.call("applyLevelUps", new Class<?>[0]));
        assertEquals(1, unlocks[1]);

        // level 20 is the last
        stats[0] = 20;
        short maxHp = stats[1];
        GameDriver.call("levelUp", new Class<?>[] {byte.class}, (byte) 0);
        assertEquals(20, stats[0]);
        assertEquals(maxHp, stats[1]);
    }

    @Test
    public void gearBonusesAddToTheWearersStats()
    {
        assertEquals(2, bonus(1, 5));
        assertEquals(3, bonus(9, 6));
        assertEquals(10, bonus(20, 1));
        assertEquals(0, bonus(20, 3));
        // 63 stands for 300 in the HP and MP fields
        assertEquals(300, bonus(29, 1));
        assertEquals(300, bonus(29, 3));
        assertEquals(0, bonus(1, 7));

        Arrays.fill(equipped(), (byte) 0);
        equipped()[3] = 2;
        equipped()[4] = 14;
        stats[5] = 20;
        stats[15] = 20;
        stats[16] = 20;
        stats[25] = 20;
        // the partner's slots 3 to 5 count for the partner only; enemy slots have no gear
        assertEquals(20, GameDriver.canvas.totalStat(5));
        assertEquals(25, GameDriver.canvas.totalStat(15));
        assertEquals(20 + 25, GameDriver.canvas.totalStat(16));
        assertEquals(20, GameDriver.canvas.totalStat(25));
    }

    @Test
    public void itemListsHoldEveryIdForSaleOrOnlyOwnedOnes()
    {
        Class<?>[] types = {int.class, int.class, boolean.class};
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, (byte[]) GameDriver.call("openItemsFor", types, 1, 7, true));
        byte[] items = GameDriver.items();
        Arrays.fill(items, (byte) 0);
        items[20] = 3;
        items[22] = 1;
        items[29] = 1;
        assertArrayEquals(new byte[] {20, 22}, (byte[]) GameDriver.call("openItemsFor", types, 20, 28, false));
        assertArrayEquals(new byte[0], (byte[]) GameDriver.call("openItemsFor", types, 1, 8, false));
    }

    @Test
    public void menuBarStopsAtBothEnds()
    {
        MenuBar.setItems(0, new String[] {"a", "b", "c"}, new int[] {22, 23, 24}, 0);
        assertFalse(MenuBar.handleKey(Canvas.LEFT));
        assertEquals(0, MenuBar.selectedIndex);
        assertTrue(MenuBar.handleKey(Canvas.RIGHT));
        assertTrue(MenuBar.handleKey(Canvas.RIGHT));
        assertFalse(MenuBar.handleKey(Canvas.RIGHT));
        assertEquals(2, MenuBar.selectedIndex);
        assertTrue(MenuBar.handleKey(Canvas.LEFT));
        assertEquals(1, MenuBar.selectedIndex);
    }
}
