/*
 * Acts as the MIDlet entry point and screen switcher. Its single instance, reached through
 * getInstance, holds the settings read from SettingsStore, the language and bike choices, and the
 * music player. Each show method drops the references to the other canvases, builds a new canvas
 * and makes it current. Every show method except showGame also restarts the shared static Timer
 * with a 40 ms repaint task for its canvas. startApp opens the splash, and the screens move
 * between each other by calling these methods on the instance.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Moto extends MIDlet {
    
    static Moto instance;
    static SplashCanvas splashScreen;
    static MenuCanvas2 briefingScreen;
    static RaceCanvas gameScreen;
    static MenuCanvas menuScreen;
    static BikeSelectCanvas selectScreen;
	static {
		new SettingsStore();
	}
    public VolumeControl volumeControl;
    public Player player;
    static Timer timer;
    boolean loaded = false;
    public boolean fpsOn = true;
    /**
     * languageIndex picks the text file BikeSelectCanvas reads, so the value loaded from
     * savedBytes[13] must be 0..5; selectedBike indexes bikeModels and must stay 0..2.
     */
    String[] languageCodes = new String[] {"eng","rus","cz","grm","esp","pl"};
    int languageIndex = 1;
    //0-eng 1-rus 2-cz 3-grm 4-esp 5-pl
    
    String[] bikeModels = new String[] {"YZF-R1-512-new-grey","YZF-R1-512-blue","YZF-R1-512-new-red"};
    int selectedBike = 0;
    
    int loadingSteps;
    int difficulty = 1;
    int volumeLevel = 60;
    static {
	timer = new Timer();
    }
    
    int vibrationOff = 0;
    boolean paused;
    boolean gameRunning;
    boolean menuActive;
    boolean raceActive;
    boolean firstRun = true;
    boolean crashLimitedRun;
    boolean career;
    boolean musicOn;
    boolean unlocked;
    boolean showHints;

    public Moto() {
		// instance is set first so getInstance works for any code that runs after construction;
		// bytes 13 and 8 then replace the default language and difficulty.
		instance = this;
		started = true;
		languageIndex = SettingsStore.getInstance().savedBytes[13];
		difficulty = SettingsStore.getInstance().savedBytes[8];
    }

    public static Moto getInstance() {
	return instance;
    }
    public final void showSelect() {
		gameScreen = null;
		menuScreen = null;
		selectScreen = new BikeSelectCanvas();
		Display.getDisplay(this).setCurrent(selectScreen);
		// A fresh Timer replaces the old one, whose tasks end with it, so only this screen's
		// 40 ms repaint task runs.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (selectScreen != null) selectScreen.repaint();
			}
		}, 0, 40L);
    }

    public final void showMenu() {
		gameScreen = null;
		selectScreen = null;
		menuScreen = new MenuCanvas();
		Display.getDisplay(this).setCurrent(menuScreen);
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (menuScreen != null) menuScreen.repaint();
			}
		}, 0, 40L);
		loadingSteps = 0;
    }

    public final void showBriefing() {
		// A fresh Timer replaces the old one, whose tasks end with it, so a race is repainted by
		// its own task alone and its pace does not grow with every race played.
		timer.cancel();
		selectScreen = null;
		menuScreen = null;
		briefingScreen = new MenuCanvas2();
		Display.getDisplay(this).setCurrent(briefingScreen);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (briefingScreen != null) briefingScreen.repaint();
			}
		}, 0, 40L);
    }

    /**
     * Only builds the RaceCanvas and sets gameRunning; it neither changes the display nor
     * schedules repaints, which returnToGame does.
     */
    public final void showGame() {
		menuScreen = null;
		selectScreen = null;
		gameScreen = null;
		
		gameScreen = new RaceCanvas();
		gameRunning = true;
    }

    public final void stopMusic() {
		try {
		    player.stop();
		    player.deallocate();
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }
    /**
     * Expects player to have been created by loadMenuMusic; a loop count of -1 repeats until
     * stopped, and any failure, including a null player, is only printed.
     */
    public final void playMusic() {
		try {
		    player.realize();
		    player.prefetch();
		    volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
		    volumeControl.setLevel(volumeLevel);
		    player.setLoopCount(-1);
		    player.start();
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }
    
    boolean started;
    
    /**
     * On a media or I/O failure the method returns and player keeps its previous value.
     */
    final void loadMenuMusic() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/res/menu.mid"), "audio/midi");
		}
		catch (MediaException e) { return;}
		catch (IOException e) { return;}
    }

    final void loadGameMusic() {
		try {
		    Manager.createPlayer(getClass().getResourceAsStream("/res/ingame.mid"), "audio/midi");
		}
		catch (MediaException e) { return;}
		catch (IOException e) { return;}
    }

    public final void showSplash() {
		splashScreen = new SplashCanvas();
		Display.getDisplay(this).setCurrent(splashScreen);
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				splashScreen.repaint();
			}
		}, 0, 40L);
    }

    /**
     * Shows gameScreen and adds a 10 ms repaint task to the timer that is already running, without
     * replacing it; music is stopped only when musicOn is set.
     */
    public final void returnToGame() {
		gameRunning = false;
		briefingScreen = null;
		Display.getDisplay(this).setCurrent(gameScreen);
		timer.schedule(new TimerTask() {
			public void run() {
				if (gameScreen != null) gameScreen.repaint();
			}
		}, 0, 10L);
		loadingSteps = 0;
		if (musicOn) {
		    getInstance().stopMusic();
		}
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        // The splash is shown first, so music loading happens while it is on screen.
        showSplash();            
        loadMenuMusic();
        loadGameMusic();
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Afterwards instance is null, so getInstance returns null to any code still running.
     */
    public static void quit() {
        gameScreen = null;
        System.gc();
        instance.notifyDestroyed();
        instance = null;
    }

}
