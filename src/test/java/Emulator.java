import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/** Starts the game once per test run in MicroEmulator, headless at 240x320, and presses its keys. */
final class Emulator {
    /**
     * Set before the launch, under the lock of start, so a second call starts nothing.
     */
    private static boolean started;
    /** The classes of the screens shown since the start, in order, each change once. */
    static final Vector shown = new Vector();

    /** Starts the MIDlet as the emulator starts it, unless that is done already. */
    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            new Thread(new Runnable() {
                public void run() {
                    // The system class loader lets the tests and the game share Moto's statics;
                    // records are kept in memory for this run only.
                    org.microemu.app.Main.main(new String[] {"--headless", "--resizableDevice", "240", "320",
                        "--usesystemclassloader", "--rms", "memory", "Moto"});
                }
            }).start();
            // Moto's class is first loaded by the emulator, which opens the record store for it;
            // the display is asked for only once startApp has made it, or there would be two.
            while (MIDletBridge.getCurrentMIDlet() == null || Moto.splashScreen == null
                || MIDletBridge.getMIDletAccess(Moto.getInstance()).getDisplayAccess() == null) {
                Thread.sleep(20);
            }
            Thread watcher = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        Displayable screen = current();
                        // Only a change of class is logged, and polling every 10 ms can miss a
                        // screen shown for less.
                        if (screen != null && (shown.isEmpty() || shown.lastElement() != screen.getClass())) {
                            shown.addElement(screen.getClass());
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            // A daemon, so it does not keep the JVM alive after the tests.
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    static Displayable current() {
        Moto moto = Moto.getInstance();
        return moto == null ? null : Display.getDisplay(moto).getCurrent();
    }

    /** Waits until a screen of the given class is shown, and returns it. */
    static Displayable waitFor(Class screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable screenShown = current();
            // Also waits for the watcher to log the class, so shown is up to date when this
            // returns.
            if (screen.isInstance(screenShown) && !shown.isEmpty() && shown.lastElement() == screen) {
                return screenShown;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + screen.getName() + " after " + millis + " ms; shown: " + current());
    }

    /** Starts the game if needed and returns the main menu, passing the splash the first time. */
    static MenuCanvas menu() throws InterruptedException {
        if (!started) {
            start();
            return (MenuCanvas) waitFor(MenuCanvas.class, 10000);
        }
        Display.getDisplay(Moto.getInstance()).callSerially(new Runnable() {
            public void run() {
                Moto.getInstance().showMenu();
            }
        });
        // Gives showMenu time to run; otherwise a menu that is still current could be returned.
        Thread.sleep(100);
        return (MenuCanvas) waitFor(MenuCanvas.class, 2000);
    }

    /** Presses and releases a key on the event thread, as the emulator's keypad does. */
    static void press(final int keyCode) throws InterruptedException {
        Display.getDisplay(Moto.getInstance()).callSerially(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            }
        });
        // Leaves the game 100 ms to react before the test reads its state.
        Thread.sleep(100);
    }

    /** Runs the action on the event thread, between two paints, and waits for it. */
    static void run(final Runnable action) throws InterruptedException {
        final boolean[] done = new boolean[1];
        Display.getDisplay(Moto.getInstance()).callSerially(new Runnable() {
            public void run() {
                action.run();
                done[0] = true;
            }
        });
        until(() -> done[0], 2000);
    }

    /** Waits until the condition holds. */
    static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met after " + millis + " ms");
            }
            // The condition is tested before any sleep, so one that holds at once returns at once.
            Thread.sleep(5);
        }
    }

    /** From the menu through bike select (the first bike) and the briefing to a started race. */
    static RaceCanvas race(boolean career) throws InterruptedException {
        menu();
        if (!career) {
            // Single race is the second item; for a career the marker stays on the first.
            press(-2);
        }
        press(-5);
        waitFor(BikeSelectCanvas.class, 3000);
        press(-5);
        waitFor(MenuCanvas2.class, 3000);
        press(-5);
        final RaceCanvas race = (RaceCanvas) waitFor(RaceCanvas.class, 5000);
        // Waits up to 10 seconds for raceActive before handing over the race.
        until(() -> race.raceActive, 10000);
        return race;
    }
}
