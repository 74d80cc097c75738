/**
 * Stand-in for the ad service that App.sendEvent reaches. The real one is not part of the project:
 * this one shows no ad, it only keeps the events that reach it.
 */
public final class AdService
{

	public static final java.util.Vector events = new java.util.Vector();

	public static final void onEvent(String name, int value) {
		events.addElement(name);
	}

}
