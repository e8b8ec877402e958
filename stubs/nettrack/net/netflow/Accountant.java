/*
 * Small replacement of the outside NetFlow library, written for this program: the callback that
 * receives each parsed flow.
 */
package nettrack.net.netflow;

public interface Accountant {
	/** Called on the handler's worker thread, once per flow record. */
	void account(V5Flow flow);
}
