/*
 * Shows the screen before a race. It draws a menu picture, an OK button, a translucent box holding
 * a track image, a title and a wrapped description, plus a loading bar. The constructor takes
 * difficulty and the crash-limited flag from SettingsStore's saved bytes, then loads the language
 * file into textTable and loads the images. A key press sets phase to 1, and each later paint
 * advances it. At phase 3 the game starts loading on a background thread. The description is
 * wrapped once through wrapLines and splitWords, then cached in wrappedLines.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas2 extends Canvas {
	/**
	 * Set until the first paint wraps the description; after that the cached wrappedLines are
	 * reused.
	 */
	boolean linesPending = true;
	String[] wrappedLines;
	int frameCount;
	/**
	 * Zero until a key press; after that paint increments it on every frame.
	 */
	int phase;
	int[] backdropPixels;
	Image menuPicture;
	Image[] trackImages = new Image[3];
	InputStream textStream;
	byte[] textBytes;
	StringBuffer textBuffer;
	/**
	 * Holds one language-file line per index, up to 46 lines; paint reads titles and descriptions
	 * by fixed index.
	 */
	String[] textTable = new String[100];
	/**
	 * Shifts the backdrop and both box outlines vertically by the same amount.
	 */
	int scrollOffset;

	public MenuCanvas2() {
		setFullScreenMode(true);
		// The stored byte is zero-based, so difficulty runs one higher: the default byte 2 gives
		// difficulty 3.
		Moto.getInstance().difficulty = SettingsStore.getInstance().savedBytes[7] + 1;

		if (SettingsStore.getInstance().savedBytes[8] == 1) {
			Moto.getInstance().crashLimitedRun = true;
		} else {
			Moto.getInstance().crashLimitedRun = false;
		}

		Image image = Image.createImage(160, 125);
		Graphics graphics = image.getGraphics();
		graphics.setColor(0, 0, 0);
		graphics.fillRoundRect(0, 0, 160, 125, 20, 20);
		this.backdropPixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(this.backdropPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

		// Semi-transparent black backdrop behind the text box
		for (int p = 0; p < image.getWidth() * image.getHeight(); ++p) {
			this.backdropPixels[p] = 0x99000000;
		}

		try {
			this.textStream = this.getClass()
				.getResourceAsStream(
					"/text" + Moto.getInstance().languageCodes[Moto.getInstance().languageIndex]
						+ ".txt");
			this.textBytes = new byte[this.textStream.available()];
			this.textStream.read(this.textBytes);
			this.textStream.close();
			this.textBuffer = new StringBuffer(new String(this.textBytes, "UTF-8"));
			// Starts at 1, so the character at index 0 of the file never reaches the table.
			int pos = 1;
			int line = 0;
			int lineStart = 1;
			this.textTable[0] = "" + this.textBuffer.charAt(1);

			for (int n = 1; n < 46; ++n) {
				this.textTable[n] = "";
			}

			// Split the language file into lines, dropping the character before each line break
			while (pos != this.textBuffer.length() && line != 46) {
				while (this.textBuffer.charAt(pos) != '\n' && pos != this.textBuffer.length() - 1) {
					++pos;
				}

				// For "Xab\r\ncd" the first pass stops pos at the '\n' at index 4 and copies
				// indices 1 to 2, giving "ab". A final line with no break stops at the last index,
				// so its last character is dropped the same way.
				char[] cs = new char[pos - lineStart - 1];
				this.textBuffer.getChars(lineStart, pos - 1, cs, 0);
				this.textTable[line] = new String(cs);
				++line;
				++pos;
				lineStart = pos;
			}

			this.menuPicture = Image.createImage("/res/menu_pic.png");
			this.trackImages[0] = Image.createImage("/res/track1.png");
			this.trackImages[1] = Image.createImage("/res/track2.png");
			this.trackImages[2] = Image.createImage("/res/track3.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Greedy wrap: adds words to a line while its width stays under width, then rolls back to the
	 * last fitting text. A single word wider than width stands alone on its line.
	 */
	private String[] wrapLines(String text, int width, Font font) {
		String[] words = splitWords(text);
		String lastLine = null;
		int wordIndex = 0;
		int lineIndex = 0;
		Vector lines = new Vector();

		boolean more = true;

		while (more && wordIndex < words.length) {
			lines.addElement(words[wordIndex]);
			lastLine = words[wordIndex];
			// A word that alone reaches the width is consumed here, so the inner loop leaves it
			// alone on its line and the next line starts at the following word.
			if (font.stringWidth(lastLine) >= width) {
				++wordIndex;
			}

			// With 10-pixel characters and width 90, the words "ab", "cd" and "efghij" grow the
			// line to "ab cd efghij" at 120 pixels. The line then rolls back to "ab cd", and
			// wordIndex stays on "efghij", which opens the next line.
			while (more && font.stringWidth((String) lines.elementAt(lineIndex)) < width) {
				lastLine = (String) lines.elementAt(lineIndex);
				if (wordIndex < words.length - 1) {
					++wordIndex;
					lines.setElementAt(((String) lines.elementAt(lineIndex)).concat(" ").concat(words[wordIndex]), lineIndex);
				} else {
					more = false;
				}
			}

			// Replaces the overlong trial line with the last version that fit.
			lines.setElementAt(lastLine, lineIndex);
			++lineIndex;
		}

		lines.trimToSize();
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static String[] splitWords(String text) {
		StringBuffer buffer = new StringBuffer(text);
		// For "ab cd", the scan stops at the space at index 2 and yields "ab". It then runs to the
		// last index 4 and yields "cd". Two adjacent spaces produce an empty word between them.
		int pos = 1;
		int start = 0;
		Vector words = new Vector();

		for (; pos != buffer.length(); ++pos) {
			while (buffer.charAt(pos) != ' ' && pos != buffer.length() - 1) {
				++pos;
			}

			// The last word runs to the final index without reaching a space, so it ends after it.
			int end = buffer.charAt(pos) == ' ' ? pos : pos + 1;
			char[] cs = new char[end - start];
			buffer.getChars(start, end, cs, 0);
			words.addElement(new String(cs));
			start = pos + 1;
		}

		words.trimToSize();
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	protected final void paint(Graphics graphics) {
		// Anchor 20 is TOP|LEFT; the OK label's anchor 33 is BOTTOM|RIGHT.
		graphics.drawImage(this.menuPicture, 0, 0, 20);
		graphics.setColor(0, 0, 0);
		graphics.fillRoundRect(this.getWidth() - 2 - 60 - 6 - 10 - 6, 288, 82, 29, 18, 8);
		graphics.setColor(100, 100, 100);
		graphics.drawRoundRect(this.getWidth() - 2 - 60 - 6 - 10 - 6, 288, 82, 29, 18, 8);
		graphics.setColor(230, 230, 230);
		graphics.drawRoundRect(this.getWidth() - 1 - 60 - 6 - 10 - 6, 289, 80, 27, 18, 8);
		graphics.drawString("OK", this.getWidth() - 31 - 3 - 5 - 3, 310, 33);
		graphics.setColor(255, 255, 255);
		// This is drawn before translate, so the offsets are added by hand. Screen point (41, 89)
		// equals (9, 59) after the later translate(32, 30), which lines it up with the box
		// outlines.
		graphics.drawRGB(this.backdropPixels, 0, 160, 41, 59 + this.scrollOffset + 30, 160, 125, true);
		graphics.translate(32, 30);
		graphics.setColor(130, 130, 130);
		graphics.drawRoundRect(6, 59 + this.scrollOffset, 166, 125, 20, 20);
		graphics.setColor(230, 230, 230);
		graphics.drawRoundRect(9, 61 + this.scrollOffset, 160, 121, 20, 20);
		if (this.phase == 0) {
			graphics.setColor(255, 255, 255);
		} else {
			graphics.setColor(100, 100, 100);
		}

		graphics.setColor(255, 255, 255);
		// Difficulty 1 to 3 selects trackImages[0] to [2].
		graphics.drawImage(this.trackImages[Moto.getInstance().difficulty - 1], 16, 93, 20);
		if (Moto.getInstance().career) {
			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			if (Moto.getInstance().difficulty != 1) {
				if (this.linesPending) {
					if (Moto.getInstance().crashLimitedRun) {
						this.wrappedLines = this.wrapLines(this.textTable[26], 90, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
					} else {
						this.wrappedLines = this.wrapLines(this.textTable[27], 90, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
					}

					this.linesPending = false;
				}

				graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				// Difficulty 3 shows textTable[38], 2 shows [39], and 1 shows [40].
				graphics.drawString(this.textTable[38 + (3 - Moto.getInstance().difficulty)], 88, 70, 17);
				graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

				for (int i1 = 0; i1 < this.wrappedLines.length; ++i1) {
					// Anchor 20 is TOP|LEFT. Lines are placed 12 pixels apart, starting at y 90.
					graphics.drawString(this.wrappedLines[i1], 80, 90 + i1 * 12, 20);
				}
			} else {
				if (this.linesPending) {
					this.wrappedLines = this.wrapLines(this.textTable[17], 90, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
					this.linesPending = false;
				}

				graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				graphics.drawString(this.textTable[38 + (3 - Moto.getInstance().difficulty)], 88, 70, 17);
				graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

				for (int i1 = 0; i1 < this.wrappedLines.length; ++i1) {
					graphics.drawString(this.wrappedLines[i1], 80, 90 + i1 * 12, 20);
				}
			}
		} else {
			if (this.linesPending) {
				this.wrappedLines = this.wrapLines(this.textTable[28], 90, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
				this.linesPending = false;
			}

			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.drawString(this.textTable[1], 88, 70, 17);
			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

			for (int i1 = 0; i1 < this.wrappedLines.length; ++i1) {
				graphics.drawString(this.wrappedLines[i1], 80, 90 + i1 * 12, 20);
			}
		}

		graphics.setColor(255, 255, 255);
		// Bar width grows 15 pixels per loading step.
		graphics.fillRect(25, 150, Moto.getInstance().loadingSteps * 15, 10);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(25, 150, Moto.getInstance().loadingSteps * 15, 10);
		++this.frameCount;
		// Phase goes 1 on a key, then advances once per paint; at 3 the race starts loading beside
		// the repaints, so the bar grows, and the paint after it has loaded shows it.
		if (this.phase == 3) {
			// Running showGame on its own thread keeps paint returning, so repaints can show the
			// bar. Phase then moves past 3, so one key press starts this thread once.
			new Thread() {
				public void run() {
					Moto.getInstance().showGame();
				}
			}.start();
		}

		if (Moto.getInstance().gameRunning && this.phase >= 2) {
			// Once a game is running, this is called on every paint while phase is at least 2.
			Moto.getInstance().returnToGame();
		}

		if (this.phase > 0) {
			++this.phase;
		}

		// Undoes the earlier translate so the next paint starts from the original origin.
		graphics.translate(-32, -30);
	}

	public final void keyPressed(int keyCode) {
		// Any of these four codes starts the sequence; other keys are ignored.
		if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) {
			this.phase = 1;
		}
	}
}
