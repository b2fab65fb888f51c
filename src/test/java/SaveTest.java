/*
 * Saves twice in one game and continues from the title each time, comparing a snapshot of the
 * game's fields taken at the save with one taken after loading. The manual save is made from the
 * system menu one step into the hall, with the partner forced in and experience at 28000. The
 * auto-save is the one made on leaving level 0, checked after a step and a meal have changed the
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A manual save in level 0, then the auto-save made when level 0 is left, each continued. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
    @BeforeClass
    public static void startGame()
    {
        GameDriver.newGame();
    }

    /** What a save keeps: all of it for a manual save, less the place and map for an auto-save. */
    private static String saved(boolean manual)
    {
        short[] stats = RpgCanvas.playerStats;
        StringBuilder s = new StringBuilder();
        for (String name : new String[] {"currentLevel", "partyCount", "gold"})
        {
            s.append(name).append(' ').append(GameDriver.get(name)).append('\n');
        }
        // Stats 0 to 19, then the two experience values at 30 and 31.
        s.append(Arrays.toString(Arrays.copyOfRange(stats, 0, 20))).append(stats[30]).append(' ').append(stats[31]).append('\n');
        // Item counts for ids 1 to 31.
        s.append(Arrays.toString(Arrays.copyOfRange(GameDriver.items(), 1, 32))).append('\n');
        s.append(Arrays.toString((byte[]) GameDriver.get("equipped")));
        s.append(Arrays.toString((byte[]) GameDriver.get("unlocks")));
        // A manual save keeps all 64 flags, an auto-save only the first 9.
        s.append(Arrays.toString(Arrays.copyOf((boolean[]) GameDriver.get("flags"), manual ? 64 : 9))).append('\n');
        if (manual)
        {
            s.append(GameDriver.get("currentScene")).append(GameDriver.canvas.heroX).append(GameDriver.canvas.heroY);
            s.append(RpgCanvas.heroDirection).append(GameDriver.get("questText")).append('\n');
            // Each scene's tiles, object frames, visibility and group types, so opened chests and
            // gates are compared too.
            for (GameMap scene : (GameMap[]) GameDriver.get("mapLevels"))
            {
                s.append(Arrays.deepToString(scene.tiles)).append(Arrays.toString(scene.objectFrame));
                s.append(Arrays.toString(scene.objectVisible)).append(Arrays.toString(scene.groupType)).append('\n');
            }
        }
        return s.toString();
    }

    /** Back to the title by the system menu, then Continue, which the cursor no longer skips. */
    private static void continueFromTitle()
    {
        // The left soft key opens the system menu, where up then fire goes to the title; down then
        // fire saves instead.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.screen());
        // With a save present the cursor stops on Continue at entry 1, and fire loads it onto
        // screen 1.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, (byte) GameDriver.get("titleCursor"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.screen());
    }

    @Test
    public void a_aManualSaveBringsBackTheOpenedChestAndThePartner()
    {
        GameDriver.openChest();
        GameDriver.enterHall();
        GameDriver.press(GameDriver.RIGHT);
        // partyCount is set straight to 2 so the partner's fields are part of the save.
        GameDriver.set("partyCount", (byte) 2);
        // at the cap, experience has more hundreds than a byte holds
        RpgCanvas.playerStats[30] = 28000;
        // Down then fire in the system menu makes the manual save.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        String atSave = saved(true);

        continueFromTitle();
        assertEquals(atSave, saved(true));
        assertEquals(62, RpgCanvas.playerStats[31]);
    }

    @Test
    public void b_theAutoSaveBringsBackLevel1AtItsStart()
    {
        GameDriver.set("random", new Random(7));
        GameDriver.fightGuard();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil("the arrival message", () -> GameDriver.canvas.eventIndex == 0);
        GameDriver.finishEvent();
        // Taken right after level 1's arrival event, which is the state the auto-save holds.
        String atSave = saved(false);

        // a step and a meal change what the save holds
        GameDriver.press(GameDriver.RIGHT);
        // The right soft key menu, its second entry, three tabs right to the food, two fires to
        // eat, and three backs out.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT, 3);
        GameDriver.press(GameDriver.FIRE, 2);
        GameDriver.press(GameDriver.SOFT_RIGHT, 3);
        assertNotEquals(atSave, saved(false));

        continueFromTitle();
        // Continue restores level 1's start at (1, 4).
        assertEquals(atSave, saved(false));
        assertEquals(1, GameDriver.canvas.heroX);
        assertEquals(4, GameDriver.canvas.heroY);
    }
}
