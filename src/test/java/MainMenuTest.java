import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void statsInventoryEquipmentAndQuestPagesWithThePartner()
    {
        GameDriver.newGame();
        GameDriver.toLevel1();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(2, GameDriver.menuState());

        // stats: the hero, the partner with down
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, GameDriver.menuState());
        assertEquals(0, GameDriver.menuCursor());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.menuCursor());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(2, GameDriver.menuState());

        // inventory: the food tab lists ids 20, 21 and 28; back on the weapon tab the cursor is
        // on its only row, the chest's sword
        GameDriver.items()[28] = 1;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameDriver.menuState());
        GameDriver.press(GameDriver.RIGHT, 3);
        assertEquals(3, MenuBar.selectedIndex);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.LEFT, 3);
        assertEquals(0, MenuBar.selectedIndex);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameDriver.menuState());
        assertEquals(2, (byte) GameDriver.get("selectedItem"));

        // equipping swaps it with the worn sword: attack + 5 instead of + 2
        short attack = GameDriver.canvas.totalStat(5);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, ((byte[]) GameDriver.get("equipped"))[0]);
        assertEquals(1, GameDriver.items()[1]);
        assertEquals(0, GameDriver.items()[2]);
        assertEquals(4, GameDriver.menuState());
        assertEquals(attack + 3, GameDriver.canvas.totalStat(5));

        // eating: the partner, hurt and chosen with down, gains 30 HP and MP stays at its maximum
        GameDriver.press(GameDriver.RIGHT, 3);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(28, (byte) GameDriver.get("selectedItem"));
        GameDriver.press(GameDriver.DOWN);
        RpgCanvas.playerStats[12] = 1;
        short hp = RpgCanvas.playerStats[12];
        GameDriver.press(GameDriver.FIRE);
        assertEquals(hp + 30, RpgCanvas.playerStats[12]);
        assertEquals(RpgCanvas.playerStats[13], RpgCanvas.playerStats[14]);
        assertEquals(0, GameDriver.items()[28]);
        assertEquals(4, GameDriver.menuState());

        // equipment page, then the quest text
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.menuCursor());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.menuState());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8, GameDriver.menuState());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.menuState());
        assertEquals(3, GameDriver.menuCursor());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.menuState());
    }
}
