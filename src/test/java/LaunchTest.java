/*
 * Waits on the splash, screen 12, with no key until the title, screen 11, shows at splash tick 30;
 * the title image is loaded throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest
{
    @Test
    public void splashGivesWayToTitleByItselfAtTick30()
    {
        GameDriver.start();
        assertEquals(12, GameDriver.screen());
        assertNotNull(GameDriver.get("titleImage"));
        GameDriver.waitUntil("the title", () -> GameDriver.screen() == 11);
        assertEquals(30, (byte) GameDriver.get("splashTicks"));
        assertNotNull(GameDriver.get("titleImage"));
    }
}
