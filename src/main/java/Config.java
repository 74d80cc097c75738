public final class Config
{

	// Text lines, in pixels
	public static final int lineHeight = 14, lineSpacing = 2;
	// Debug switch: the '*' key and a tap in the top-left corner skip a level
	public static final boolean cheatsEnabled = false;

}
