/*
 * Shows the bike selection screen: a full-screen canvas that renders an M3G scene with a spinning
 * pair of bike meshes, then draws soft-key labels, arrows and a lock badge over it. The
 * constructor builds everything once through initScene, which loads the models, the images and the
 * text lines for the chosen language. After that, Moto's repaint timer calls paint over and over,
 * and each call advances the spin and any slide animation by one step. keyPressed changes Moto's
 * selectedBike and starts a slide, and paint swaps in the new bike texture halfway through that
 * slide, so the choice itself lives in Moto.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class BikeSelectCanvas extends Canvas
{

    World world;
    private Graphics3D renderer;
    private Camera camera;
    private Light light;
	
	public BikeSelectCanvas(){
	
		world = new World();
		camera = new Camera();
		spin = 5f;
		translation = new float[3];
	bikeMeshes = new Mesh[6];
	texts = new String[150];
	carGroup = new Group();
	carGroups = new Group[6];
		setFullScreenMode(true);
	  // The arrays and groups above must exist before initScene, because it fills them; an
	  // exception there is only printed, and the canvas keeps whatever parts were built.
	  try{
	  	this.initScene();
	  }catch(Exception e){
		e.printStackTrace();
	  }

		 // The light is added after initScene because initScene replaces world with the loaded
		 // scene; a light added to the empty World built above would be lost with it.
		 light = new Light();
		 light.setColor(0xFFFFFF);
	     light.setIntensity(1.9F);
		 light.setMode(Light.AMBIENT);		 
		 world.addChild(light);
	}
    private Background background = new Background();
	StringBuffer textBuffer;
	String[] texts;
	Mesh bikeMesh;
	Mesh[] bikeMeshes;
	private void initScene() throws Exception
    {
		// Selection restarts at bike 0 each time the screen opens, so the texture loaded below and
		// the lock check in paint start from the same bike.
		Moto.getInstance().selectedBike = 0;
	renderer = Graphics3D.getInstance();
	world = (World) Loader.load("/res/rot.m3g") [0];

	camera.setPerspective(55f,  0.75f, 1.0f, 200.0f);
	world.setActiveCamera(camera);
	
	// Two copies of the bike mesh (user ID 12 in bike.m3g) are taken out of their own loaded
	// worlds and put into groups under carGroup, each scaled to 0.16. Only slots 0 and 1 of the
	// six-element arrays are filled.
	for (int i = 0; i < 2; i++) {
		carGroups[i] = new Group();
		World bikeWorld = (World) Loader.load("/res/cars/bike.m3g") [0];
		bikeMeshes[i] = (Mesh) bikeWorld.find(12);
		bikeWorld.removeChild(bikeMeshes[i]);
		carGroups[i].addChild(bikeMeshes[i]);
		carGroup.addChild(carGroups[i]);
		carGroups[i].setRenderingEnable(false);
		carGroups[i].setTranslation(0f, 0f, 0f);
		carGroups[i].setScale(0.16f, 0.16f, 0.16f);
	}
	carGroups[0].setRenderingEnable(true);
	carGroups[1].setRenderingEnable(true);
	// The second copy is turned 180 degrees about the X axis at the same origin, so it shows the
	// bike upside down against the first.
	carGroups[1].setOrientation(180f, 1f, 0f, 0f);
	loadCarTexture();
	bikeMesh = (Mesh) world.find(12);
	world.addChild(camera);
	world.addChild(carGroup);
	lockedImage = Image.createImage("/res/locked.png");
	menuBackground = Image.createImage("/res/menu_up665.png");
	arrowLeft =  Image.createImage("/res/s_left.png");
	arrowRight =  Image.createImage("/res/s_right.png");
	
	try {
		// The file name is built from Moto's languageCodes at languageIndex. Any failure while
		// reading or splitting is swallowed, and texts keeps whatever lines were set by then.
		dataStream = getClass().getResourceAsStream("/text" + Moto.getInstance().languageCodes[Moto.getInstance().languageIndex]+ ".txt");
		dataBytes = new byte[dataStream.available()];
		dataStream.read(dataBytes);
		dataStream.close();
		textBuffer =  new StringBuffer (new String(dataBytes, "UTF-8"));
		int text_end_index = 1;
		int text_start_index = 1;
		int texts_index= 0;
		texts[0] = "" + textBuffer.charAt(1);
		// Slots 1 to 113 start as empty strings, so a short file leaves blank labels instead of
		// nulls; the one-character value in texts[0] is overwritten by the first parsed line.
		for (int t = 1; t < 114;t++) {
			texts[t] = "";
		}
		// Parsing skips the buffer's first character and takes up to 114 lines, each ending at
		// '\n', and drops the character just before the '\n'. For "xAB\r\nCD\r\n", start is 1 and
		// '\n' is found at 4, so 4-1-1 = 2 chars ("AB") are copied, and the next line starts at 5.
		while(text_end_index != textBuffer.length() && texts_index != 114) {
		   while (textBuffer.charAt(text_end_index) != '\n') {
			// A last line with no '\n' stops at the final index instead of running past the end.
			if (text_end_index == textBuffer.length()-1) {
				break;
			}
		   text_end_index++;			//get text for element
		   }
		char[] lineChars = new char[text_end_index - text_start_index  -1];
		textBuffer.getChars(text_start_index, text_end_index -1, lineChars, 0);
		texts[texts_index] = new String(lineChars);
			
		texts_index++;
		text_end_index++;
		text_start_index = text_end_index;
		}	
	}
	catch(Exception e) {}
	camera.setOrientation(90f, 1f, 0f, 0f);
	camera.getTranslation(translation);
	posX = translation[0];
	posY = translation[1];
	// The translation just read from the camera is discarded; both fields start at zero.
	posX = 0f;
	posY = 0f;
	
	Image highlightMaskImage;

	 // A 64x64 grey image becomes an RGB texture on the scene mesh with user ID 12. It is blended
	 // with ALPHA_ADD, so the grey is added to whatever lies behind the mesh.
	 highlightMaskImage = Image.createImage(64, 64);
	Graphics maskg = highlightMaskImage.getGraphics();
	maskg.setColor(0x646464);
	maskg.fillRect(0, 0, 64, 64);

	int[] imgdata = new int[highlightMaskImage.getWidth()
			* highlightMaskImage.getHeight()];

	highlightMaskImage.getRGB(imgdata, 0, highlightMaskImage.getWidth(), 0, 0,
			highlightMaskImage.getWidth(), highlightMaskImage.getHeight());

	for (int i = 0; i < highlightMaskImage.getWidth()
			* highlightMaskImage.getHeight(); ++i) {
		imgdata[i] = 0xbb666666;
	}

	background.setColor(0);
	world.setBackground(background);
	bikeMesh.setTranslation(0,0,0);
	bikeMesh.setScale(0.85f, 0.85f, 0.85f);
	bikeMesh.postRotate(90f, 0f, 0f, 1f);
	// The camera sits 20 units along -Y and 10.5 up, tilted 20 degrees down after the 90-degree
	// turn about X; paint changes only its X to slide the view.
	camera.setTranslation(0f, -20f, 10.5f);	
	camera.postRotate(-20, 1f, 0f, 0f);
	
		Image2D image2D = new Image2D(Image2D.RGB, highlightMaskImage);
		/* Setup texture. */	
		Texture2D texture = new Texture2D(image2D);
		/* Setup appearance. */
		Appearance appearance = bikeMesh.getAppearance(0);
		appearance.setTexture(0, texture);
		CompositingMode mode = new CompositingMode();
		mode.setBlending(CompositingMode.ALPHA_ADD);
		appearance.setCompositingMode(mode);
		bikeMesh.setAppearance(0, appearance);
    }
	Group carGroup = new Group();
	Image menuBackground;
	Image lockedImage;
    Group[] carGroups;

	/**
	 * Reads the PNG for selectedBike from bikeModels, treating available() as the whole file, and
	 * decodes it from byte 100 onward. The result goes on the first mesh's appearance, which both
	 * meshes then share. A missing or bad file only prints the exception, and the previous texture
	 * stays.
	 */
	private void loadCarTexture() {
	
	try {
		dataStream = getClass().getResourceAsStream("/res/cars/" + Moto.getInstance().bikeModels[Moto.getInstance().selectedBike] + "_.png");
		dataBytes = new byte[dataStream.available()];
		dataStream.read(dataBytes);
		dataStream.close();
		Image dataImage = Image.createImage(dataBytes,100,dataBytes.length-100);
		Image2D image2D = new Image2D(Image2D.RGB, dataImage);
		/* Setup texture. */	
		Texture2D texture = new Texture2D(image2D);
		/* Setup appearance. */
		Appearance appearance = bikeMeshes[0].getAppearance(0);
		appearance.setTexture(0, texture);
		bikeMeshes[0].setAppearance(0, appearance);
		bikeMeshes[1].setAppearance(0, appearance);
	 }catch(Exception e) {
	 	e.printStackTrace();
	 }
	}
	Image arrowRight;
	Image arrowLeft; 
	float posX;
	float posY;
	boolean sliding;
	boolean slideRight;
	float carOffset;
    protected void paint(Graphics g)
    {
	// Each call turns both bikes another 5 degrees about Z, so at Moto's 40 ms repaint a full turn
	// takes 72 frames, about 2.9 s.
	carGroup.postRotate(spin, 0f, 0f, 1f);
	// During a slide the camera X moves 0.5 per frame from 0 out to ±17, jumps to the other side,
	// reloads the texture and comes back to 0, where sliding ends. A right slide reaches 17 after
	// 34 frames; the next frame sets -17 and loads the texture, and 34 more frames reach 0. Steps
	// of 0.5 are exact in float, so the == 0 test holds.
	if(sliding) {
	if (slideRight == false) {
		if (carOffset > -17) {
			carOffset -= 0.5;
			if(carOffset == 0) {
				sliding = false;
			}
		} else {
			carOffset = 17;
			loadCarTexture();
		}
	} else {
		if(carOffset < 17) {
			carOffset += 0.5;
			if (carOffset == 0){
				sliding = false;
			}
		} else {
			carOffset = -17;
			loadCarTexture();
		}
	}
	camera.setTranslation(carOffset, -20f, 10.5f);	
	}
	
        /*Render the world.*/
	renderer.bindTarget(g);
	renderer.setViewport(0,0,getWidth(),getHeight());
	renderer.render(world);
        renderer.releaseTarget();

	// Two rounded soft-key boxes at y 288 hold texts[22] on the left and texts[23] on the right;
	// the right box's x is counted back from getWidth.
	g.setColor(0x000000);
	g.fillRoundRect(2, 288, 82, 29, 18, 8);
	g.setColor(0x646464);
	g.drawRoundRect(2, 288, 82, 29, 18, 8);
	g.setColor(0xe6e6e6);
	g.drawRoundRect(2+1, 288+1, 82-2, 29-2, 18, 8);
	
	g.setColor(0x000000);
	g.fillRoundRect(this.getWidth()-2-60-6-10-6, 288, 82, 29, 18, 8);
	g.setColor(0x646464);
	g.drawRoundRect(this.getWidth()-2-60-6-10-6, 288, 82, 29, 18, 8);
	g.setColor(0xe6e6e6);
	g.drawRoundRect(this.getWidth()-2+1-60-6-10-6, 288+1, 82-2, 29-2, 18, 8);
	g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
	g.setColor(0xffffff);
	g.drawString(texts[22], 43,310 , Graphics.BOTTOM | Graphics.HCENTER);
	g.drawString(texts[23], this.getWidth() - 31-3-5-3 ,310 , Graphics.BOTTOM | Graphics.HCENTER);

	// Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER; this overlay is drawn after the boxes, so it
	// covers any overlap with them.
	g.drawImage(menuBackground, 0, 0, 20);
	g.drawImage(arrowLeft, 2, 133, 20);
	g.drawImage(arrowRight, 228, 133, 20);
	// savedBytes 2 to 4 hold the unlock flags for bikes 0 to 2; a 0 shows the lock badge centred
	// horizontally with its top at mid-screen.
	if(SettingsStore.getInstance().savedBytes[Moto.getInstance().selectedBike+2]==0) {
		g.drawImage(lockedImage, this.getWidth()/2, this.getHeight()/2, 17);
	}
	g.setColor(0xe6e6e6);
	
	g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
	g.drawString("Moto select", 3, 39, 20);
    }
    
	float spin;
	float[] translation;
	InputStream dataStream;
	byte[] dataBytes;
	public void keyReleased(int keyCode) {
	}
	
	/**
	 * Right and left keys step selectedBike through 0..2 with wraparound, but only when no slide
	 * is running, so a press during an animation is ignored. The selection changes at once; the
	 * texture catches up at the slide's midpoint.
	 */
	public void keyPressed(int key) {
		if ((key == -62) || (key == KEY_NUM6)|| (key  == -4)) {
			if(!sliding) {
			if(Moto.getInstance().selectedBike < 2) {
				Moto.getInstance().selectedBike++;
				   sliding = true;
				   slideRight = true;
			  } else {
				Moto.getInstance().selectedBike = 0;
				sliding = true;
				slideRight = true;
			}
		}
		}
		
		if ((key == -61)|| (key == KEY_NUM4)  || (key == -3)) {
			  if(!sliding) {
				if(Moto.getInstance().selectedBike > 0) {
					Moto.getInstance().selectedBike--;
					 sliding = true;
					 slideRight = false;
				  } else {
					Moto.getInstance().selectedBike = 2;
					 sliding = true;
					 slideRight = false;
				}
			  }
		}

		// Confirm keys open the briefing only when the bike's flag byte is exactly 1; code -6
		// returns to the menu.
		if (((key == -26)|| (key== KEY_NUM5) || (key == -5) || (key == -7)) && SettingsStore.getInstance()
			   .savedBytes[Moto.getInstance().selectedBike+2] == 1) {
			Moto.getInstance().showBriefing();
		}
		
		if (key == -6) {
			Moto.getInstance().showMenu();
		}
    }	
}
