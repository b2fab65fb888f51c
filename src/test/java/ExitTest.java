/*
 * Checks that the title's exit entry destroys the MIDlet and leaves no game loop running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitEndsTheGameLoopAndDestroysTheMidlet() throws Exception
    {
        GameDriver.startAtTitle();
        // Left from the first entry lands on entry 4, exit.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, (byte) GameDriver.get("titleCursor"));
        GameDriver.press(GameDriver.FIRE);

        // The base MIDlet's private destroyed flag is polled by reflection until it turns true.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        GameDriver.waitUntil("the MIDlet destroyed", () -> {
            try
            {
                return destroyed.getBoolean(RPGMIDlet.instance);
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        });
        // No loop is left to take a key.
        GameDriver.canvas.keyPressed(GameDriver.RIGHT);
        Thread.sleep(600);
        // lastKey keeps RIGHT instead of going back to -1000, the idle value press waits for, and
        // quitRequested stays set.
        assertEquals(GameDriver.RIGHT, GameDriver.get("lastKey"));
        assertTrue((boolean) GameDriver.get("quitRequested"));
    }
}
