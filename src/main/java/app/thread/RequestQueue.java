/*
 * Bounded queue of parsed requests between the code that receives datagrams and calls enqueue and
 * the workers that call takeRequest. enqueue parses each datagram and drops it when parsing fails
 * or no domain results. When the queue is full the request is dropped, the dictionary cache is
 * shrunk, the response cache TTL window is refreshed and an alert email is queued, at most once
 * per window.
 */
package app.thread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;

import alert.AlertConfig;
import alert.AlertManager;
import alert.AlertPostBox;
import app.core.AppConfig;
import app.core.ServerConfig;
import app.dic.DicCache;
import app.resolve.ResponseCache;
import nxd.util.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestQueue
extends ArrayBlockingQueue<Request> {

	private static final long serialVersionUID = 452986307383952001L;

	private Logger logger = null;
	private ServerConfig settings = null;
	private int lastAlertTime = 0;

	public RequestQueue(int capacity) {
		super(capacity);
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
	}

	//True while the last alert is less than 60 seconds old.
	public boolean alertSentRecently() {
		// lastAlertTime starts at zero, so the first check is false once the clock is past 60.
		// After an alert at 1000, a call at 1060 still counts as recent and one at 1061 does not.
		return(Clock.now() - lastAlertTime <= 60);
	}

	private void sendQueueFullAlert() {
		if (alertSentRecently()) {
			return;
		}
		// The time is recorded before the alert config is checked, so the window restarts even
		// when email is not configured.
		lastAlertTime = Clock.now();

		logger.info("RQdQF, Sending alert email.");
		AlertConfig config = AlertConfig.getInstance();
		if (config.isConfigured()) {
			final String appName = AppConfig.getInstance().getAppName();
			final String emailSubject = String.format("%s, Queue full error on %s!", appName, settings.hostname);
			final String emailBody = AlertManager.renderAlertTemplate("Queue full error! We might have lost the connection to upstream servers!");
			AlertPostBox.getInstance().addEmail(emailSubject, emailBody, config.adminEmail, config.adminEmail, "");
		}
	}

	//This can never fail.
	public void enqueue(DatagramSocket s, DatagramPacket p, byte[] q) {
		try {
			Request request = new Request(s, p, q);
			if (!request.hasUnicodeDomain()) {
				logger.info("RQa, Invalid request, unicodeDomain = {}, cltIp = {}.", request.unicodeDomain, request.cltIp);
				return;
			}
			//If the queue is full, it will throw IllegalStateException which will in turn drop this query.
			add(request);
		} catch (IllegalStateException ex) {
			logger.error("RQa, {}", ex.toString());
			//The queue is full, shrink the caches.
			DicCache.getInstance().shrink();
			ResponseCache.getInstance().refreshTtlWindow();
			sendQueueFullAlert();
		} catch (Exception e) {
			logger.error("RQa, {}", e.toString());
		}
	}

	//This can never fail.
	public Request takeRequest() {
		try {
			// Blocks until a request arrives. An interruption is caught and returned as null, so
			// callers must handle a null request.
			return take();
		} catch(Exception e) {
			System.out.println("RequestQueue.get, " + e.toString());
			return null;
		}
	}

}
