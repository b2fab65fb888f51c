import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemMenuTest
{
    private static byte state()
    {
        return (byte) GameDriver.get("menuState");
    }

    private static byte cursor()
    {
        return (byte) GameDriver.get("menuCursor");
    }

    @Test
    public void continueSaveWithItsMessagesAndBackToTitle()
    {
        GameDriver.newGame();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(1, state());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, state());
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, state());

        // save shows the saving message, then the saved one, and writes the store
        assertFalse(GameDriver.hasSave());
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, cursor());
        GameDriver.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.canvas.keyReleased(GameDriver.FIRE);
        GameDriver.waitUntil("the saving message", () -> cursor() == -1);
        GameDriver.waitUntil("the saved message", () -> cursor() == -2);
        GameDriver.waitUntil("the world", () -> state() == 0);
        assertTrue(GameDriver.hasSave());

        // up wraps from the first row to the last, back to the title
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.UP);
        assertEquals(2, cursor());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.screen());
    }
}
