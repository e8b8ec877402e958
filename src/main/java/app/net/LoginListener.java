/*
 * Receives login and logout datagrams from login agents and updates the local session table
 * through DicLoader. run() reads each datagram, handle() checks the sender and the message and
 * returns the reply text, and run() sends that reply back to the sender's address and port. On a
 * slave, accepted changes are also forwarded to the master through ActivityTracker.
 */
package app.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import app.core.ServerConfig;
import app.dic.AccessList;
import app.dic.DicLoader;
import nxd.util.NetUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login agent port, login_port (UDP). The protocol is this program's own: a
 * datagram "LOGIN|ip|uname" or "LOGOUT|ip", accepted from the allowed_ip.login_allowed senders
 * when that list is set, answered "OK" or "ERR".
 */
public class LoginListener extends Thread {

	private Logger logger = null;
	private ServerConfig settings = null;

	public LoginListener() {
		setName("LoginListener");
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
	}

	String handle(String sender, String msg) {
		// The sender check comes first, so a refused sender causes no parsing and no session
		// change.
		if (!AccessList.getInstance().isLoginRedirect(sender)) {
			logger.info("LgLh, Login message from a sender not allowed, {}.", sender);
			return "ERR";
		}
		// split drops trailing empty fields, so "LOGIN|ip|" has two fields and falls through to
		// "ERR".
		String[] t = msg.trim().split("\\|");
		DicLoader dl = DicLoader.getInstance();
		if (t.length == 3 && t[0].equals("LOGIN") && NetUtils.isValidIp(t[1]) && !t[2].isEmpty()) {
			dl.loginSession(t[1], t[2]);
			// The session is recorded before the lookup, so an unknown user still leaves a session
			// behind but gets "ERR" and is not forwarded.
			if (dl.findUser(t[1], t[2]) == null) return "ERR";
			logger.info("LgLh, Login, {}, {}.", t[1], t[2]);
			if (settings.slaveFlag) ActivityTracker.getInstance().recordLogin(t[1], t[2]);
			return "OK";
		}
		if (t.length == 2 && t[0].equals("LOGOUT") && NetUtils.isValidIp(t[1])) {
			logger.info("LgLh, Logout, {}, {}.", t[1], dl.endSession(t[1]));
			if (settings.slaveFlag) ActivityTracker.getInstance().recordLogout(t[1]);
			return "OK";
		}
		return "ERR";
	}

	@Override
	public void run() {
		try (DatagramSocket socket = new DatagramSocket(settings.loginPort, InetAddress.getByName(settings.listenIp))) {
			while (true) {
				try {
					// Uses a new 1024-byte buffer for each datagram; longer messages are cut to
					// 1024 bytes.
					DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
					socket.receive(p);
					String msg = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
					byte[] out = handle(p.getAddress().getHostAddress(), msg).getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
				} catch (Exception e) {
					// A bad datagram or a failed reply is logged, and the loop goes on.
					logger.error("LgLr, {}", e.toString());
				}
			}
		} catch (Exception e) {
			logger.error("LgLr, Couldn't listen on {}:{}, {}", settings.listenIp, settings.loginPort, e.toString());
		}
	}
}
