/*
 * A thread that callers can stop through cancel().
 */
package uk.braranex.gbg.requests;

public abstract class CancellableNetworkThread extends Thread {
	public abstract void cancel();
}
