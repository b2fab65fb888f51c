/*
 * Drives the system menu that the left soft key opens: continue, save and back to the title,
 * reading the menu state and cursor after each key. The save step runs before the record store
 * manager is swapped, so the first save writes with the emulator's own manager and only the later
 * save sees a full store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SystemMenuTest
{
    @Test
    public void continueSaveWithItsMessagesAndBackToTitle()
    {
        GameDriver.newGame();
        // The left soft key opens the menu as state 1, and the right soft key closes it again; the
        // first row, continue, also returns to state 0.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(1, GameDriver.menuState());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.menuState());
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.menuState());

        // save shows the saving message, then the saved one, and writes the store
        assertFalse(GameDriver.hasSave());
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.menuCursor());
        // Raw key events are sent instead of a press, and each message is then polled for in turn:
        // the cursor shows -1 while saving, -2 once saved, and the menu state drops back to 0 when
        // the message ends.
        GameDriver.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.canvas.keyReleased(GameDriver.FIRE);
        GameDriver.waitUntil("the saving message", () -> GameDriver.menuCursor() == -1);
        GameDriver.waitUntil("the saved message", () -> GameDriver.menuCursor() == -2);
        GameDriver.waitUntil("the world", () -> GameDriver.menuState() == 0);
        assertTrue(GameDriver.hasSave());

        // with the store full the save fails, and the message says so
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()
        {
            // Reporting zero bytes free for every store makes the next save's write fail.
            public int getSizeAvailable(RecordStoreImpl store)
            {
                return 0;
            }
        });
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(-3, GameDriver.menuCursor());

        // up wraps from the first row to the last, back to the title
        GameDriver.press(GameDriver.SOFT_LEFT);
        // Up from row 0 wraps to row 2.
        GameDriver.press(GameDriver.UP);
        assertEquals(2, GameDriver.menuCursor());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.screen());
    }
}
