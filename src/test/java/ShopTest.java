import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest
{
    private static short gold()
    {
        return (short) GameDriver.get("gold");
    }

    @Test
    public void buyingTakesGoldSellingPaysHalfAndClosingGoesOn()
    {
        GameDriver.newGame();
        GameDriver.openChest();
        GameDriver.press(GameDriver.LEFT, 5);
        GameDriver.press(GameDriver.UP, 2);
        GameDriver.press(GameDriver.FIRE);
        // the shopkeeper's line, then the weapon page
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, GameDriver.menuState());
        assertEquals(0, GameDriver.menuCursor());

        // the chest's 100 gold buys a sword for 35 and one for 60, and then is too little
        GameDriver.press(GameDriver.FIRE);
        assertEquals(65, gold());
        assertEquals(1, GameDriver.items()[1]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE, 2);
        assertEquals(5, gold());
        assertEquals(2, GameDriver.items()[2]);

        // right opens the read-only detail, and a confirm key goes back without buying
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(10, GameDriver.menuState());
        assertEquals(2, (byte) GameDriver.get("useItemId"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, GameDriver.menuState());
        assertEquals(5, gold());

        // the right soft key closes the page and the event goes on to the food page
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, GameDriver.menuCursor());
        // 99 owned buys nothing, whatever the gold
        GameDriver.set("gold", (short) 1000);
        GameDriver.items()[20] = 99;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1000, gold());
        assertEquals(99, GameDriver.items()[20]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(930, gold());
        assertEquals(2, GameDriver.items()[21]);

        // the sell page lists the owned ids 1, 2, 20 and 21 and pays half the price
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(4, GameDriver.menuCursor());
        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(GameDriver.FIRE, 2);
        assertEquals(1000, gold());
        assertEquals(0, GameDriver.items()[21]);
        // the last row is gone, and the next sale is the first row's
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1017, gold());
        assertEquals(0, GameDriver.items()[1]);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.menuState());
        assertEquals(-1, GameDriver.canvas.eventIndex);
    }
}
