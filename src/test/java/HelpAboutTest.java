/*
 * From the title, help (screen 13) flips between pages 0 and 1 with the left soft key and about
 * (screen 17) ignores fire; the right soft key leaves either for title 11.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest
{
    @Test
    public void helpFlipsTwoPagesAndAboutShowsCreditsEachBackToTitle()
    {
        GameDriver.startAtTitle();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(13, GameDriver.screen());
        assertEquals(0, GameDriver.get("helpPage"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(1, GameDriver.get("helpPage"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, GameDriver.get("helpPage"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(11, GameDriver.screen());

        // The title keeps its cursor on help, so one more right reaches about.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(17, GameDriver.screen());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(17, GameDriver.screen());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(11, GameDriver.screen());
    }
}
