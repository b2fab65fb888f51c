/*
 * Checks how the left and right keys move the title cursor, starting at choice 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest
{
    private static byte cursor()
    {
        return (byte) GameDriver.get("titleCursor");
    }

    @Test
    public void leftAndRightCycleTheChoicesSkippingContinueWithoutSave()
    {
        GameDriver.startAtTitle();
        assertEquals(0, cursor());
        // Right goes 0, 2, 3, 4 and wraps to 0, skipping choice 1; left runs the same cycle
        // backwards.
        int[] expected = {2, 3, 4, 0};
        for (int choice : expected)
        {
            GameDriver.press(GameDriver.RIGHT);
            assertEquals(choice, cursor());
        }
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, cursor());
        GameDriver.press(GameDriver.LEFT, 2);
        assertEquals(2, cursor());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, cursor());
        assertEquals(11, GameDriver.screen());
    }
}
