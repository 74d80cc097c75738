import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of one size. Its resource is one byte, the frame count, then a PNG
 * with the frames one under another. The flags of the loaders ask for nothing that these plain
 * strips need.
 */
public final class ImageStrip
{

	private Image[] frames;

	// A level background, numbered from 1
	public ImageStrip(int flags, int background) {
		this(App.loadResource("/bg" + background + ".hex", true));
	}

	private ImageStrip(byte[] data) {
		Image image = Image.createImage(data, 1, data.length - 1);
		int h = image.getHeight() / data[0];
		frames = new Image[data[0]];
		for (int i = 0; i < frames.length; i++)
			frames[i] = Image.createImage(image, 0, i * h, image.getWidth(), h, 0);
	}

	public static final ImageStrip load(String name, int flags) {
		return new ImageStrip(App.loadResource(name, false));
	}

	public static final ImageStrip loadBackground(int background, int flags) {
		return new ImageStrip(flags, background);
	}

	public final void draw(Graphics g, int frame, int x, int y) {
		g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int getWidth() {
		return frames[0].getWidth();
	}

	public final int getHeight() {
		return frames[0].getHeight();
	}

	public final int getFrameHeight(int frame) {
		return frames[frame].getHeight();
	}

	public final Image getImage(int frame) {
		return frames[frame];
	}

}
