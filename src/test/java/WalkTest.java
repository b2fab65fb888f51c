/*
 * Walks the hero with the direction and numeric keys, checking position, facing and camera after
 * each step, then holds a key to check repeated steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest
{
    /**
     * Checks the hero's tile and facing, and that the camera sits on the same tile.
     */
    private static void assertAt(int x, int y, int direction)
    {
        assertEquals(x, GameDriver.canvas.heroX);
        assertEquals(y, GameDriver.canvas.heroY);
        assertEquals(direction, RpgCanvas.heroDirection);
        // the camera follows the hero
        assertEquals(x, GameDriver.scene().cameraX);
        assertEquals(y, GameDriver.scene().cameraY);
    }

    @Test
    public void stepsTurnsBlocksAndRepeatsWhileHeld() throws Exception
    {
        GameDriver.newGame();
        GameDriver.press(GameDriver.DOWN);
        assertAt(3, 11, 6);
        // a wall at (2, 11) blocks key 1 but turns the hero left
        GameDriver.press('1');
        assertAt(3, 11, 0);
        // the map edge blocks too
        GameDriver.press(GameDriver.DOWN);
        assertAt(3, 11, 6);
        // The numeric keys step too: '9' moves x up by one and faces 4, '3' moves y down by one
        // and faces 2, and '7' moves y up by one and faces 6.
        GameDriver.press('9');
        assertAt(4, 11, 4);
        GameDriver.press('3');
        assertAt(4, 10, 2);
        GameDriver.press('7');
        assertAt(4, 11, 6);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.UP);
        assertAt(3, 10, 2);

        // a held key walks on until it is released
        GameDriver.canvas.keyPressed(GameDriver.RIGHT);
        GameDriver.waitUntil("two steps", () -> GameDriver.canvas.heroX >= 5);
        GameDriver.canvas.keyReleased(GameDriver.RIGHT);
        GameDriver.waitUntil("the key dropped", () -> (int) GameDriver.get("lastKey") == -1000);
        byte x = GameDriver.canvas.heroX;
        Thread.sleep(1000);
        assertEquals(x, GameDriver.canvas.heroX);
        assertTrue(x < 9);
    }
}
