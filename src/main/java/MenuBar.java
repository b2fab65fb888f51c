/*
 * Keeps one static horizontal menu. setItems installs the labels, the optional icon frames and the
 * layout; paint draws the bar inside a panel; handleKey moves the selection left or right. All
 * state is static, so only one menu exists at a time, and setItems must run before paint or
 * handleKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuBar
{
    private static String[] items;
    private static int[] icons;
    public static int selectedIndex = 0;
    private static int mode; // 0: every item as text, otherwise only the selected item as text
    private static int spacing = 0;  // distance between item positions
    private static int offsetX = 0;  // first item x offset

    /**
     * Resets the selection to 0 and spaces the items evenly using the width of item 0 alone. With
     * panelWidth 120, an item width of 24 and three items, the gap is (120 - 6 - 72) / 4 = 10,
     * spacing is 34, and items start at x 13, 47 and 81. items must hold at least one entry.
     */
    public static void setItems(int mode, String[] items, int[] icons, int initialSel)
    {
        MenuBar.mode = mode;
        MenuBar.items = items;
        MenuBar.icons = icons;
        selectedIndex = 0;

        spacing = RpgCanvas.font.stringWidth(items[0]);
        offsetX = ((RpgCanvas.panelWidth - 6 - spacing * items.length) / (items.length + 1));
        spacing += offsetX;
        offsetX = 3 + offsetX;
    }

    public static void paint(Graphics g, boolean dialogMode)
    {
        int panelW = RpgCanvas.panelWidth;
        int panelH = RpgCanvas.panelHeight;

        // Dialog mode overwrites the static offsetX and spacing, which keep 15 and 60 until the
        // next setItems call.
        if (dialogMode)
        {
            panelW = 128;
            panelH = 128;
            offsetX = 15;
            spacing = 60;
        }

        RpgCanvas.drawPanel(g, 0, 0, panelW, panelH, true);
        g.setColor(0xa9a9a9);
        g.drawLine(1, RpgCanvas.lineHeight + 8, panelW - 2, RpgCanvas.lineHeight + 8);

        for (int i = 0; i < items.length; i++)
        {
            if (mode == 0)
            {
                // text mode
                int textY = 6;
                int textColor = 0x66686d;
                // The selected label is raised 2 pixels and drawn in navy.
                if (selectedIndex == i)
                {
                    textY = 4;
                    textColor = 0x000080;
                }
                g.setColor(textColor);
                g.drawString(items[i], offsetX + i * spacing, textY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // icon mode
                if (selectedIndex == i)
                {
                    // No colour is set here, so the label uses the divider grey set above.
                    g.drawString(items[i], offsetX + i * spacing, 6, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // drawFrameOffset shifts icon frames of 30 and up by the ambient level.
                    RpgCanvas.sprites.drawFrameOffset(g, icons[i], offsetX + i * spacing, 5);
                }
            }
        }
    }

    /**
     * Compares against Canvas.LEFT and Canvas.RIGHT, so callers pass game actions. Returns true
     * only when the selection moved, and stops at either end.
     */
    public static boolean handleKey(int key)
    {
        if (key == Canvas.LEFT && selectedIndex > 0)
        {
            selectedIndex--;
            return true;
        }
        else if (key == Canvas.RIGHT && selectedIndex < items.length - 1)
        {
            selectedIndex++;
            return true;
        }
        return false;
    }
}
