// The touch screen's pointer: where it is, whether it is down, and a tap not yet handled
public final class Pointer
{

	public int x, y;
	public boolean pressed, clicked;

	// A touch of w by h pixels at x, y going down or moving; a size of 0 lifts it
	public final void setPress(int x, int y, int w, int h) {
		this.x = x + (w >> 1);
		this.y = y + (h >> 1);
		pressed = w > 0;
	}

	// A touch of w by h pixels lifted at x, y: a tap; a size of 0 drops any tap
	public final void setRelease(int x, int y, int w, int h) {
		setPress(x, y, w, h);
		pressed = false;
		clicked = w > 0;
	}

}
