/*
 * Runs the whole program and feeds it hand-built NetFlow v5 datagrams over UDP on the configured
 * collector port. A DNS query first proves normal forwarding. Then 1,200,000 bytes for alice's
 * address push her past a bandwidth limit of 1, after which the same query must no longer return
 * the upstream address. The test waits for the wall-clock minute to roll over and sends one more
 * flow. It then reads the traffic database for the per-user sums and the reason on her log row.
 * The config, policy and user rows must be written before startMain.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Type;

import app.dic.BandwidthMonitor;
import app.log.LogFacade;
import nxd.util.Clock;
import nxd.util.DbSession;
import testutil.TestApp;

/** NetFlow v5 bytes count for the user of the address (reason 16 over the limit) and make netflow rows. */
class NetflowTest {

	@Test
	void flowsCountAgainstBandwidthLimit() throws Exception {
		int dnsPort = TestApp.freePort();
		int nfPort = TestApp.freePort();
		TestApp.createWithDbs(Map.of("dns_port", "" + dnsPort, "local_resolver_port",
				"" + new TestApp.Upstream(Map.of("www.example.test", "192.0.2.10")).port(), "local_port", "" + TestApp.freePort(),
				"login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			// These settings go in before startMain, so the program starts with the collector on
			// nfPort and logins turned on.
			s.execute("update config set use_netflow = true, netflow_ip = '127.0.0.1', netflow_port = ?, enable_login = true", nfPort);
			s.execute("insert into policy(id, name, bandwidth_limit) values(2, 'bw', 1)");
			s.execute("insert into user(name, token, policy_id, ip) values('alice', 'TOK1', 2, '127.0.0.1')");
		}
		TestApp.startMain(dnsPort);

		assertEquals("192.0.2.10", TestApp.firstA(TestApp.query(dnsPort, "www.example.test", Type.A)));
		// Two flows of 600,000 bytes each go to alice's address, 1,200,000 in all, which is the
		// sum the netflow query below expects for her.
		send(nfPort, "93.184.216.34", "127.0.0.1", 600_000);
		send(nfPort, "93.184.216.34", "127.0.0.1", 600_000);
		// No user holds this address, so its 5,000,000 bytes are expected further down under the
		// address itself, as both user and client.
		send(nfPort, "93.184.216.34", "10.9.9.9", 5_000_000);
		BandwidthMonitor bm = BandwidthMonitor.getInstance();
		// Polls at most 50 times, 100 ms apart (about 5 s), and stops early once the monitor
		// reports alice over; if it never does, the next assertion fails.
		for (int i = 0; i < 50 && !bm.isExceeded("alice"); i++) Thread.sleep(100);
		assertNotEquals("192.0.2.10", TestApp.firstA(TestApp.query(dnsPort, "www.example.test", Type.A)));
		LogFacade.getInstance().flush();

		// Busy-waits until the formatted minute changes, so that the next flow carries a header
		// time in a later minute than the earlier flows.
		String minute = Clock.formatNow("yyyyMMddHHmm");
		while (minute.equals(Clock.formatNow("yyyyMMddHHmm"))) Thread.sleep(500);
		// The direction is reversed here: alice's address is now the source of the flow.
		send(nfPort, "127.0.0.1", "93.184.216.34", 100);
		try (DbSession s = DatabaseManager.getInstance().getTrafficSession()) {
			String sql = "select sum(size) from netflow where user = ? and clt_ip = ? and src_port = 443 and protocol = 6";
			// Polls for a nonzero sum for about 5 s at most, because the rows are written by the
			// program's own threads.
			for (int i = 0; i < 50 && s.queryInt(sql, "alice", "127.0.0.1") == 0; i++) Thread.sleep(100);
			assertEquals(1_200_000, s.queryInt(sql, "alice", "127.0.0.1"));
			assertEquals(5_000_000, s.queryInt(sql, "10.9.9.9", "10.9.9.9"));
			String log = "select max(reason_id) from log where user = 'alice'"; // the row is queued after the answer: flushed now or at the minute
			for (int i = 0; i < 50 && s.queryInt(log) == 0; i++) Thread.sleep(100);
			assertEquals(16, s.queryInt(log));
		}
	}

	// One v5 datagram with one TCP flow from src:443 to dst:50000.
	private static void send(int port, String src, String dst, int bytes) throws Exception {
		// A 24-byte v5 header plus one 48-byte flow record; every field not written stays zero
		// from allocate.
		ByteBuffer b = ByteBuffer.allocate(24 + 48);
		// Header: version 5, one record, uptime 1000, current Unix seconds, zero nanoseconds, flow
		// sequence 1.
		b.putShort((short) 5).putShort((short) 1).putInt(1000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1);
		// The zero int closes the header (engine type, engine id, sampling). The record then
		// starts with the source address, destination address and a zero next hop.
		b.putInt(0).put(InetAddress.getByName(src).getAddress()).put(InetAddress.getByName(dst).getAddress()).putInt(0);
		// Input and output interfaces, then 10 packets, the byte count, zero first and last times,
		// source port 443 and destination port 50000.
		b.putInt(0).putInt(10).putInt(bytes).putInt(0).putInt(0).putShort((short) 443).putShort((short) 50000);
		// Pad, TCP flags, then protocol 6 (TCP), which the netflow query filters on; the ToS, AS
		// and mask fields stay zero.
		b.put((byte) 0).put((byte) 0).put((byte) 6);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getLoopbackAddress(), port));
		}
	}
}
