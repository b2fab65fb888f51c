import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window and plays it by keys, as a player
 * does; the game's state is read from its fields. One game per JVM, since it lives in statics.
 */
final class GameDriver
{
    // key codes of MicroEmulator's default phone
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static RpgCanvas canvas;

    static RpgCanvas start()
    {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "RPGMIDlet"});
        waitUntil("the game canvas", () -> RpgCanvas.instance != null);
        canvas = RpgCanvas.instance;
        return canvas;
    }

    /** Starts the game and leaves the splash with a key. */
    static void startAtTitle()
    {
        start();
        press(FIRE);
        waitUntil("the title", () -> screen() == 11);
    }

    /** Starts a new game and pages through the arrival event. */
    static void newGame()
    {
        startAtTitle();
        set("random", new Random(7));
        press(FIRE);
        waitUntil("the arrival event", () -> canvas.eventIndex == 0);
        finishEvent();
    }

    /** Confirms the waiting parts of the running event until it ends. */
    static void finishEvent()
    {
        while (canvas.eventIndex >= 0)
        {
            press(FIRE);
        }
    }

    /** From the start tile: up to the chest and open it. */
    static void openChest()
    {
        press(RIGHT, 3);
        press(UP);
        press(FIRE);
    }

    /** From the chest: through the opened gate into the area that leads to scene 1. */
    static void enterHall()
    {
        press(RIGHT, 5);
    }

    /** From the hall's entry: into the guard's area, past its text, and attack until the end. */
    static void fightGuard()
    {
        press(RIGHT, 4);
        finishEvent();
        attackUntilOver();
    }

    /** From the start tile: the chest, the hall, the guard's fight won and level 1's message. */
    static void toLevel1()
    {
        openChest();
        enterHall();
        fightGuard();
        press(FIRE);
        waitUntil("the arrival message", () -> canvas.eventIndex == 0);
        finishEvent();
    }

    /** Walks right until the condition holds, winning any fight on the way. */
    static void walkRight(BooleanSupplier until)
    {
        while (!until.getAsBoolean())
        {
            if (screen() == 2)
            {
                attackUntilOver();
                press(FIRE);
            }
            else
            {
                press(RIGHT);
            }
        }
    }

    /** Walks left and right until a random fight starts. */
    static void walkUntilFight()
    {
        for (int step = 0; screen() != 2; step++)
        {
            assertTrue("no fight after " + step + " steps", step < 30);
            press(step % 2 == 0 ? RIGHT : LEFT);
        }
    }

    static void attackUntilOver()
    {
        while ((byte) get("battleMode") != 4)
        {
            press(FIRE);
        }
    }

    static GameMap scene()
    {
        return ((GameMap[]) get("mapLevels"))[(byte) get("currentScene")];
    }

    static byte screen()
    {
        return (byte) get("screenState");
    }

    static byte menuState()
    {
        return (byte) get("menuState");
    }

    static byte menuCursor()
    {
        return (byte) get("menuCursor");
    }

    static byte[] items()
    {
        return (byte[]) get("itemCounts");
    }

    /** Presses and releases a key, then waits until the game loop has handled it. */
    static void press(int key)
    {
        waitUntil("a free key queue", () -> (int) get("lastKey") == -1000);
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitUntil("the key " + key + " handled", () -> (int) get("lastKey") == -1000);
    }

    static void press(int key, int times)
    {
        for (int i = 0; i < times; i++)
        {
            press(key);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    static Object get(String name)
    {
        try
        {
            return field(name).get(canvas);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value)
    {
        try
        {
            field(name).set(canvas, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the game's private methods. */
    static Object call(String name, Class<?>[] types, Object... args)
    {
        try
        {
            Method m = RpgCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(canvas, args);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static boolean hasSave()
    {
        return (boolean) call("hasSave", new Class<?>[] {String.class}, "GameSaveRMS");
    }

    private static Field field(String name)
    {
        try
        {
            Field f = RpgCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
        catch (NoSuchFieldException e)
        {
            throw new AssertionError(e);
        }
    }
}
