import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The full-screen canvas: runs the game's frames and hands it keys and taps
public final class MainCanvas extends GameCanvas implements Runnable
{

	public static final int backgroundCount = 3;
	public static final int leftSoftKey = -6, rightSoftKey = -7;

	private static int frameDelay = 5;

	public VideoPoker game;
	public boolean running = true;

	public MainCanvas() {
		super(false);
		setFullScreenMode(true);
	}

	public static final void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	public static final int getFrameDelay() {
		return frameDelay;
	}

	public final void run() {
		Graphics g = getGraphics();
		// The game reads the screen size, so it is made once the canvas is shown
		while (!isShown())
			pause();
		synchronized (this) {
			game = new VideoPoker();
		}
		while (running) {
			synchronized (this) {
				game.renderFrame(g);
				if (game.getPendingAction() == 3) running = false;
			}
			flushGraphics();
			pause();
		}
		// The game has ended
		if (game.getPendingAction() == 3) {
			App.midlet.destroyApp(true);
			App.midlet.notifyDestroyed();
		}
	}

	private static void pause() {
		try {
			Thread.sleep(frameDelay);
		} catch (InterruptedException e) {
		}
	}

	// Events come on another thread than the frames, so both hold the canvas's lock
	protected final synchronized void keyPressed(int keyCode) {
		if (game != null) game.handleKeyPress(keyCode, getGameAction(keyCode));
	}

	protected final synchronized void keyReleased(int keyCode) {
		if (game != null) game.handleKeyRelease(keyCode, getGameAction(keyCode));
	}

	protected final synchronized void pointerPressed(int x, int y) {
		App.pointer.setPress(x, y, 1, 1);
	}

	protected final void pointerDragged(int x, int y) {
		pointerPressed(x, y);
	}

	protected final synchronized void pointerReleased(int x, int y) {
		App.pointer.setRelease(x, y, 1, 1);
		if (game != null) game.handleSelectEvent(0, Canvas.FIRE, false);
	}

}
