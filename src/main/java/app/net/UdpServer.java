/*
 * Receives DNS query datagrams and hands each one to the request queue together with the socket
 * and its packet, so a worker can reply to the sender. This thread does no parsing itself.
 */
package app.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import app.core.ServerConfig;
import app.thread.RequestQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DNS listener on listen_ip:dns_port (UDP). Each datagram gets its own packet, which the
 * request keeps to send the reply.
 */
public class UdpServer extends Thread {

	private Logger logger = null;
	private RequestQueue queue = null;

	public UdpServer(RequestQueue queue) {
		setName("UdpServer");
		logger = LoggerFactory.getLogger(getClass());
		this.queue = queue;
	}

	@Override
	public void run() {
		ServerConfig settings = ServerConfig.getInstance();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(settings.dnsPort, InetAddress.getByName(settings.listenIp));
			logger.info("USr, Listening on {}:{}.", settings.listenIp, settings.dnsPort);
		} catch (Exception e) {
			logger.error("USr, Couldn't bind {}:{}, {}", settings.listenIp, settings.dnsPort, e.toString());
			// The server cannot work without the DNS port, so a bind failure ends the whole
			// process with status -1.
			System.exit(-1);
		}

		while (true) {
			try {
				// A new buffer for each datagram matters because the queued packet keeps its
				// buffer; reusing one buffer would overwrite the packets of requests still
				// waiting.
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				socket.receive(packet);
				// Copies only the received bytes, so q has the exact query length rather than
				// 4096.
				byte[] q = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
				queue.enqueue(socket, packet, q);
			} catch (Exception e) {
				logger.error("USr, {}", e.toString());
			}
		}
	}
}
