/*
 * Starts a new game from the title and checks level 0's fresh state, then pages the arrival
 * event's dialogue with fire until its message is confirmed, the quest text is set and the event
 * ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    /**
     * The running part's type is found through the event's part list at the current step.
     */
    private static byte runningPartType()
    {
        GameMap scene = GameDriver.scene();
        return scene.partType[scene.eventParts[GameDriver.canvas.eventIndex][RpgCanvas.eventStep]];
    }

    @Test
    public void newGameLoadsLevel0WithAFreshPartyAndRunsTheArrivalEvent()
    {
        GameDriver.startAtTitle();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil("the arrival event", () -> GameDriver.canvas.eventIndex == 0);

        assertEquals(1, GameDriver.screen());
        // Load progress stands at 360 once the level is loaded and its event has started.
        assertEquals(360, GameDriver.get("loadProgress"));
        assertEquals(0, (byte) GameDriver.get("currentLevel"));
        assertEquals(3, GameDriver.canvas.heroX);
        assertEquals(10, GameDriver.canvas.heroY);
        assertEquals(1, (byte) GameDriver.get("partyCount"));
        assertEquals(1, RpgCanvas.playerStats[0]);
        assertEquals(0, (short) GameDriver.get("gold"));
        // The hero starts wearing items 1 and 9 in the first two slots.
        assertArrayEquals(new byte[] {1, 9, 0, 0, 0, 0}, (byte[]) GameDriver.get("equipped"));
        byte[] items = GameDriver.items();
        assertEquals(3, items[20]);
        assertEquals(1, items[21]);

        // fire pages through the dialogue, two pages or more, then the message and the quest text
        assertEquals(6, runningPartType());
        int pages = 0;
        while (runningPartType() == 6)
        {
            GameDriver.press(GameDriver.FIRE);
            pages++;
        }
        assertTrue(pages >= 2);
        assertEquals(7, runningPartType());
        GameDriver.press(GameDriver.FIRE);
        // eventIndex -1 means no event is running.
        assertEquals(-1, GameDriver.canvas.eventIndex);
        assertEquals("打开宝箱穿过石墙", GameDriver.get("questText"));
    }
}
