// Stand-in for the resolver-thread manager of the DNS library build the code was written for.
// dnsjava runs its own resolver threads, so this only keeps the cap Main sets.
package org.xbill.DNS;

public final class NxResolveRunnableMan {

	private static final NxResolveRunnableMan instance = new NxResolveRunnableMan();

	private volatile int maxThreadNum = 0;

	private NxResolveRunnableMan() {
	}

	public static NxResolveRunnableMan getInstance() {
		return instance;
	}

	public void setMaxThreadNum(int n) {
		maxThreadNum = n;
	}
}
