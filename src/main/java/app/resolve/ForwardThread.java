/*
 * Sends one request's message with a blocking resolver call on its own thread. The reply or the
 * exception is handed back to the request, with null as the first argument.
 */
package app.resolve;

import app.thread.Request;

import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;

/**
 * Forwards one query synchronously on its own thread; the outcome is the same as sendAsync.
 */
public class ForwardThread extends Thread {

	private Request req = null;
	private Resolver resolver = null;

	public ForwardThread(Request req, Resolver resolver) {
		this.req = req;
		this.resolver = resolver;
		// A daemon, so a pending send never keeps the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			Message in = resolver.send(req.message);
			req.receiveMessage(null, in);
		} catch (Exception e) {
			req.handleException(null, e);
		}
	}
}
