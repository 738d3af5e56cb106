import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu: Career, Single race, Music On/Off and Exit in a translucent panel, with the red ">"
 * marker of the race's pause dialog. The item names are the lines 2 to 5 of the text file.
 */
public final class MenuCanvas extends Canvas {
	String[] textLines = new String[50];
	int[] panelPixels = new int[160 * 110];
	int menuItem;

	public MenuCanvas() {
		setFullScreenMode(true);
		// Black at alpha 0x99, drawn with alpha on as the pause dialog's backdrop is.
		for (int p = 0; p < panelPixels.length; ++p) {
			panelPixels[p] = 0x99000000;
		}
		// Every slot starts blank, so lines the file lacks show as nothing rather than as "null"
		// or a NullPointerException in paint.
		for (int n = 0; n < textLines.length; ++n) {
			textLines[n] = "";
		}
		try {
			InputStream textStream = this.getClass().getResourceAsStream(
				"/text" + Moto.getInstance().languageCodes[Moto.getInstance().languageIndex] + ".txt");
			byte[] textBytes = new byte[textStream.available()];
			textStream.read(textBytes);
			textStream.close();
			StringBuffer textBuffer = new StringBuffer(new String(textBytes, "UTF-8"));
			// The first character is the byte order mark; each line drops the CR before its LF.
			int pos = 1;
			int line = 0;
			int lineStart = 1;
			while (pos != textBuffer.length() && line != textLines.length) {
				while (textBuffer.charAt(pos) != '\n' && pos != textBuffer.length() - 1) {
					++pos;
				}
				// With a BOM, "ab", CR and LF, lineStart is 1 and pos stops at 4, so 2 chars are
				// copied: "ab", without the CR.
				char[] cs = new char[pos - lineStart - 1];
				textBuffer.getChars(lineStart, pos - 1, cs, 0);
				textLines[line] = new String(cs);
				++line;
				++pos;
				lineStart = pos;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void paint(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.drawRGB(panelPixels, 0, 160, 41, 89, 160, 110, true);
		// All later coordinates shift by (32, 30), so the outer frame at (6, 59) lands at (38,
		// 89), around the panel drawn at (41, 89).
		graphics.translate(32, 30);
		graphics.setColor(130, 130, 130);
		graphics.drawRoundRect(6, 59, 164, 110, 20, 20);
		graphics.setColor(230, 230, 230);
		graphics.drawRoundRect(9, 61, 158, 106, 20, 20);
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		String music = textLines[4] + ": " + textLines[Moto.getInstance().musicOn ? 6 : 7];
		// Same order as menuItem in keyPressed: 0 Career, 1 Single race, 2 music, 3 Exit.
		String[] items = {textLines[2], textLines[3], music, textLines[5]};
		for (int i = 0; i < items.length; ++i) {
			graphics.setColor(0, 0, 0);
			graphics.drawString(items[i], 39, 66 + 20 * i, 20);
			graphics.setColor(255, 255, 255);
			graphics.drawString(items[i], 38, 65 + 20 * i, 20);
		}
		graphics.setColor(255, 0, 0);
		// Row 65 + 20 * menuItem, level with the item's white text; item 2 gives 105.
		graphics.drawString(">", 28, 74 + 20 * menuItem - 9, 20);
		graphics.translate(-32, -30);
	}

	public final void keyPressed(int keyCode) {
		if (keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) {
			menuItem = menuItem > 0 ? menuItem - 1 : 3;
		}
		if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
			menuItem = menuItem < 3 ? menuItem + 1 : 0;
		}
		if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5) {
			Moto moto = Moto.getInstance();
			if (menuItem == 0 || menuItem == 1) {
				moto.career = menuItem == 0;
				moto.showSelect();
			}
			if (menuItem == 2) {
				moto.musicOn = !moto.musicOn;
				if (moto.musicOn) {
					moto.playMusic();
				} else {
					moto.stopMusic();
				}
			}
			if (menuItem == 3) {
				Moto.quit();
			}
		}
	}
}
