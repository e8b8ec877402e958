/*
 * Small replacement of the outside NetFlow library, written for this program: receives NetFlow v5
 * datagrams on a UDP port and passes each to the handler of its sender.
 */
package nettrack.net.netflow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Collector extends Thread {
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final DatagramSocket socket;
	private final List<V5FlowHandler> handlers = new CopyOnWriteArrayList<V5FlowHandler>();

	/** Binds the port on all interfaces; a busy port throws here. */
	public Collector(int port) throws SocketException {
		setName("NetflowCollector");
		setDaemon(true);
		socket = new DatagramSocket(port);
	}

	public void addFlowHandler(V5FlowHandler h) {
		handlers.add(h);
	}

	@Override
	public void run() {
		for (V5FlowHandler h : handlers) {
			h.start();
		}
		// 24-byte header + 30 records of 48 bytes = 1464.
		byte[] buf = new byte[1500];
		while (true) {
			try {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				socket.receive(dp);
				byte[] data = Arrays.copyOf(dp.getData(), dp.getLength());
				for (V5FlowHandler h : handlers) {
					if (h.getSource().equals(dp.getAddress()) && !h.offer(data)) {
						log.debug("NCr, Queue full, datagram dropped from {}", dp.getAddress());
					}
				}
			} catch (Exception e) {
				log.error("NCr, {}", e.toString());
				if (socket.isClosed()) {
					return;
				}
			}
		}
	}
}
