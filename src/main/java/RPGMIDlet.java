import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host creates it, and startApp shows the one RpgCanvas, whose constructor starts
 * the game thread.
 */
public final class RPGMIDlet extends MIDlet
{
    public static RPGMIDlet instance;
    private RpgCanvas canvas;

    public RPGMIDlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        // A resumed MIDlet shows the same canvas again.
        if (canvas == null)
        {
            canvas = new RpgCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
