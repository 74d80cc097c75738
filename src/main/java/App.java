import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class App extends MIDlet
{

	public static App midlet;
	public static MainCanvas canvas;

	// Saved game
	public static int level, savedBet, savedCredits;
	public static boolean helpRequested;

	public static Pointer pointer = new Pointer();

	// Text drawing: bit 2 of textStyle draws an outline, bit 4 a shadow
	public static Font font;
	public static int textStyle = 6, letterSpacing = 0;

	private static final Random rnd = new Random();
	private static String[] texts;

	protected final void startApp() {
		// Resumed after a pause
		if (canvas != null) return;
		midlet = this;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		load();
		canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		canvas.running = false;
		canvas = null;
	}

	public static final int getScreenWidth() {
		return canvas.getWidth();
	}

	public static final int getScreenHeight() {
		return canvas.getHeight();
	}

	// Bytes of a resource; free first collects garbage, for large images
	public static final byte[] loadResource(String name, boolean free) {
		if (free) freeMemory();
		try {
			InputStream in = App.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	// The text table: one entry a line
	public static final String getText(int id) {
		if (texts == null) {
			String all = new String(loadResource("/texts.txt", false));
			Vector lines = new Vector();
			int start = 0, end;
			while ((end = all.indexOf('\n', start)) >= 0) {
				lines.addElement(all.substring(start, end));
				start = end + 1;
			}
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		return texts[id];
	}

	/**
	 * Draws s with its top left at x, y and returns its width. x 10000 centres it on the screen;
	 * g null only measures.
	 */
	public static final int drawString(Graphics g, String s, int x, int y) {
		int width = drawChars(null, s, 0, 0);
		if (g == null) return width;

		if (x == 10000) x = getScreenWidth() - width >> 1;
		g.setFont(font);
		g.setColor(0);
		if ((textStyle & 2) != 0) {
			drawChars(g, s, x - 1, y);
			drawChars(g, s, x + 1, y);
			drawChars(g, s, x, y - 1);
			drawChars(g, s, x, y + 1);
		}
		if ((textStyle & 4) != 0) drawChars(g, s, x + 1, y + 1);
		g.setColor(0xffffff);
		drawChars(g, s, x, y);
		return width;
	}

	// Draws s, or with g null only steps over it, and returns its width
	private static int drawChars(Graphics g, String s, int x, int y) {
		int start = x;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (g != null) g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			x += font.charWidth(c) + letterSpacing;
		}
		return x - start;
	}

	// Soft key labels in the bottom corners
	public static final void drawLeftLabel(Graphics g, String s, int x, int y) {
		drawString(g, s, x, y);
	}

	public static final void drawRightLabel(Graphics g, String s, int x, int y) {
		drawString(g, s, x, y);
	}

	public static final int random(int n) {
		return rnd.nextInt(n);
	}

	public static final void freeMemory() {
		System.gc();
	}

	// Events for the ad service
	public static final void sendEvent(String name, int value) {
		AdService.onEvent(name, value);
	}

	// The saved game: level, bet and credits in one record; level 1, bet 5 and 50 credits when none
	private static void load() {
		level = 1;
		savedBet = 5;
		savedCredits = 50;
		try {
			RecordStore rs = RecordStore.openRecordStore("game", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				level = in.readInt();
				savedBet = in.readInt();
				savedCredits = in.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(level);
			out.writeInt(savedBet);
			out.writeInt(savedCredits);
			byte[] data = bytes.toByteArray();

			RecordStore rs = RecordStore.openRecordStore("game", true);
			if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
			else rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
