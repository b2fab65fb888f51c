/*
 * Plays three fights on one running game, in name order because each test starts where the last
 * one stopped, and reads the game's fields through GameDriver. The first fight is fought alone in
 * the hall and goes through attack, the item list, the food's detail screen, eating and the win.
 * The second first wins the guard's fight so the partner joins on level 1, where food then needs a
 * target row. The third sets up a loss and follows the defeat banner back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fights in order: alone in the hall, with the partner on level 1, and a lost one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
    /**
     * newGame leaves the hero on the start tile, which openChest and enterHall count their steps
     * from.
     */
    @BeforeClass
    public static void startGame()
    {
        GameDriver.newGame();
        GameDriver.openChest();
        GameDriver.enterHall();
    }

    /**
     * Values this class meets: 2 is the item list, 3 the target row and 4 a finished fight.
     */
    private static byte mode()
    {
        return (byte) GameDriver.get("battleMode");
    }

    @Test
    public void a_randomFightAttackFoodDetailEnemyTurnAndWin()
    {
        GameDriver.walkUntilFight();
        assertEquals(1, (byte) GameDriver.get("enemyId"));
        assertEquals(40, RpgCanvas.playerStats[22]);

        // with this seed neither side misses: the attack hurts the enemy and its turn the hero
        GameDriver.set("random", new Random(1));
        short hp = RpgCanvas.playerStats[2];
        GameDriver.press(GameDriver.FIRE);
        assertTrue(RpgCanvas.playerStats[22] < 40);
        assertTrue(RpgCanvas.playerStats[2] < hp);

        // the item list: right shows the food's detail on the world screen and comes back
        GameDriver.press(GameDriver.DOWN);
        // Down then fire on the command row opens the item list.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, mode());
        // Right leaves battle screen 2 for world screen 1 in menu state 10 with item 20 chosen,
        // and fire returns to the same list.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.screen());
        assertEquals(10, GameDriver.menuState());
        assertEquals(20, (byte) GameDriver.get("useItemId"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.screen());
        assertEquals(2, mode());

        // alone, the food goes straight to the hero: 10 HP, more than the enemy's reply takes
        RpgCanvas.playerStats[2] = 50;
        hp = RpgCanvas.playerStats[2];
        GameDriver.press(GameDriver.FIRE);
        // The new game's three portions of food 20 are down to two.
        assertEquals(2, GameDriver.items()[20]);
        assertTrue(RpgCanvas.playerStats[2] > hp);

        // The win should pay 2 gold over this amount.
        short gold = (short) GameDriver.get("gold");
        GameDriver.attackUntilOver();
        // battleResult 0 is a win, and 1 a loss as in the third test.
        assertEquals(0, (byte) GameDriver.get("battleResult"));
        assertEquals("获得4点经验值", ((String[]) GameDriver.get("resultLines"))[0]);
        assertEquals(4, RpgCanvas.playerStats[30]);
        assertEquals(gold + 2, (short) GameDriver.get("gold"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.screen());
    }

    @Test
    public void b_withThePartnerFoodTakesATargetRow()
    {
        // After the guard's win, fire closes the result and level 1 opens with its arrival event
        // at index 0.
        GameDriver.fightGuard();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil("the arrival message", () -> GameDriver.canvas.eventIndex == 0);
        GameDriver.finishEvent();
        GameDriver.walkUntilFight();

        GameDriver.press(GameDriver.DOWN);
        // With two in the party, picking the food asks for a target row instead of eating at once.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, mode());
        GameDriver.press(GameDriver.UP);
        assertEquals(1, (byte) GameDriver.get("partyTarget"));
        // HP 10 leaves room for the whole 10 HP gain, from 10 to 20.
        RpgCanvas.playerStats[12] = 10;
        short hp = RpgCanvas.playerStats[12];
        GameDriver.press(GameDriver.FIRE);
        assertEquals(hp + 10, RpgCanvas.playerStats[12]);
        // the partner's turn comes next
        assertEquals(1, (byte) GameDriver.get("activeFighter"));
        assertEquals(0, mode());

        GameDriver.attackUntilOver();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.screen());
    }

    @Test
    public void c_aDefeatShowsTheBannerAndAKeyThereReturnsToTheTitle()
    {
        GameDriver.walkUntilFight();
        // At 1 HP against 999 enemy HP the hero falls first, giving battleResult 1.
        RpgCanvas.playerStats[2] = 1;
        RpgCanvas.playerStats[22] = 999;
        // the banner counts paints, so another screen in front holds it for the key
        Display display = Display.getDisplay(RPGMIDlet.instance);
        display.setCurrent(new Canvas()
        {
            protected void paint(Graphics g)
            {
            }
        });
        GameDriver.attackUntilOver();
        assertEquals(1, (byte) GameDriver.get("battleResult"));
        assertEquals(true, GameDriver.get("showBanner"));
        // The key taken during the banner leads, once the game canvas paints again, to title 11
        // with the banner cleared.
        GameDriver.press(GameDriver.FIRE);
        display.setCurrent(GameDriver.canvas);
        GameDriver.waitUntil("the title", () -> GameDriver.screen() == 11);
        assertEquals(false, GameDriver.get("showBanner"));
    }
}
