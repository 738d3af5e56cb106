/*
 * Draws a full-screen splash at start. It shows one image for four seconds after construction,
 * then slides a logo in from the right a few pixels per repaint, and finally switches to the main
 * menu through Moto.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

	Image reclamaImage;
	Image logoImage;
	public SplashCanvas() {
		setFullScreenMode(true);
		try {
			loadImages();
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Only the low 32 bits of the clock are kept, but the int subtraction in paint still gives
		// the right elapsed time.
		startTime = (int) System.currentTimeMillis();
		}
	
	int startTime;
	int slideX;
	private void loadImages() throws Exception {
		try {
			reclamaImage = Image.createImage("/reclama.png");
			logoImage = Image.createImage("/logo.png");
		 }catch(Exception e) {
			e.printStackTrace();
		 }
	}
	
	boolean reclamaVisible = true;
	boolean logoVisible;
	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,this.getWidth(),this.getHeight());
		if (reclamaVisible == true) {
				g.drawImage(reclamaImage, 0, 0, 20);
				int time = (int) System.currentTimeMillis() - startTime;
				if (time >= 4000) {
					reclamaVisible = false;
					logoVisible = true;
				}
		}
		else if (logoVisible == true) {
				// slideX grows by 4 per frame until it reaches 148 after 37 frames, moving the
				// logo's left edge from 204 to 60. The next frame calls showMenu, whose timer
				// restart ends this canvas's repaint task.
				if (slideX < 147) {
					slideX += 4;
				} else {
					returnToMenu();
				}
			g.drawImage(logoImage, 176 - slideX +32, 84, 20);
		}
		g.setColor(0xff0000);
		g.setColor(0x000000);
	}
	
	
	public void keyReleased(int keyCode) {

	}
	
	public void keyPressed(int keyCode) {
	}

	private static void returnToMenu() {
	    Moto.getInstance().showMenu();
	}

}
