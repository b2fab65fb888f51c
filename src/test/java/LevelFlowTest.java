/*
 * Plays the shipped levels once in name order, each test starting where the one before stopped:
 * level 0's chest and gate, the guard's fight and the partner joining, then level 1 through to
 * level 2 and its exit to the title. Fights on the way are won under the fixed seed newGame sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One play through the shipped levels, in order: each step starts where the one before ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest
{
    @BeforeClass
    public static void startGame()
    {
        GameDriver.newGame();
    }

    @Test
    public void a_chestRewardsOpenTheGateOnceAndTheAreaLeadsToScene1()
    {
        // Opening gives item 2 and 100 gold, turns object 1 to frame 9, sets flag 10 and clears
        // tiles[9][10] and object 2, which opens the gate.
        GameDriver.openChest();
        GameMap scene = GameDriver.scene();
        assertEquals(1, (GameDriver.items())[2]);
        assertEquals(100, (short) GameDriver.get("gold"));
        assertEquals(9, scene.objectFrame[1]);
        assertTrue(((boolean[]) GameDriver.get("flags"))[10]);
        assertEquals(0, scene.tiles[9][10]);
        assertEquals(0, scene.objectVisible[2]);
        // flag 10 is set, so the chest gives nothing more
        GameDriver.press(GameDriver.FIRE);
        assertEquals(100, (short) GameDriver.get("gold"));

        // Five steps right pass the gate into scene 1, placing the hero at (1, 4) facing direction
        // 4.
        GameDriver.enterHall();
        assertEquals(1, (byte) GameDriver.get("currentScene"));
        assertEquals(1, GameDriver.canvas.heroX);
        assertEquals(4, GameDriver.canvas.heroY);
        assertEquals(4, RpgCanvas.heroDirection);
    }

    @Test
    public void b_theGuardsAreaWalksPansShowsTextAndFightsThenThePartnerJoins()
    {
        GameDriver.press(GameDriver.RIGHT, 4);
        // walked to (8, 4), the camera on the guard, the full-screen text waiting
        assertEquals(8, GameDriver.canvas.heroX);
        assertEquals(10, GameDriver.scene().cameraX);
        assertEquals(4, GameDriver.scene().cameraY);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.screen());
        assertEquals(2, (byte) GameDriver.get("enemyId"));
        GameDriver.attackUntilOver();
        assertEquals(0, (byte) GameDriver.get("battleResult"));

        // Confirming the win adds the partner: two in the party, the hero's attack 3 higher, the
        // partner's experience 62, unlock 1 set and level 1 entered.
        short attack = RpgCanvas.playerStats[5];
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, (byte) GameDriver.get("partyCount"));
        assertEquals(attack + 3, RpgCanvas.playerStats[5]);
        assertEquals(62, RpgCanvas.playerStats[31]);
        assertEquals(1, ((byte[]) GameDriver.get("unlocks"))[1]);
        assertEquals(1, (byte) GameDriver.get("currentLevel"));
    }

    @Test
    public void c_level1LeadsToLevel2WhoseExitReturnsToTheTitle()
    {
        GameDriver.waitUntil("the arrival message", () -> GameDriver.canvas.eventIndex == 0);
        assertEquals(1, GameDriver.canvas.heroX);
        assertEquals(4, GameDriver.canvas.heroY);
        GameDriver.finishEvent();
        // walkRight wins any fight it meets until level 2 loads at x 1, and that level's exit lies
        // seven steps right.
        GameDriver.walkRight(() -> (byte) GameDriver.get("currentLevel") == 2);
        assertEquals(1, GameDriver.screen());
        assertEquals(1, GameDriver.canvas.heroX);
        GameDriver.press(GameDriver.RIGHT, 7);
        assertEquals(11, GameDriver.screen());
    }
}
