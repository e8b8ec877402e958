/*
 * Small replacement of the outside NetFlow library, written for this program: takes the NetFlow v5
 * datagrams of one exporter, parses them on its own thread and hands each flow to the accountants.
 */
package nettrack.net.netflow;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V5FlowHandler extends Thread {
	static final int HEADER_LEN = 24;
	static final int RECORD_LEN = 48;

	private final Logger log = LoggerFactory.getLogger(getClass());
	private final InetAddress source;
	private final BlockingQueue<byte[]> fifo;
	private final List<Accountant> accountants = new CopyOnWriteArrayList<Accountant>();

	/** Datagrams are taken only from source; at most fifoSize wait, later ones are dropped. */
	public V5FlowHandler(InetAddress source, int fifoSize) {
		setName("V5FlowHandler");
		setDaemon(true);
		this.source = source;
		this.fifo = new ArrayBlockingQueue<byte[]>(fifoSize);
	}

	public void addAccountant(Accountant a) {
		accountants.add(a);
	}

	InetAddress getSource() {
		return source;
	}

	/** Queues one datagram; false when the queue is full. */
	boolean offer(byte[] packet) {
		return fifo.offer(packet);
	}

	@Override
	public void run() {
		while (true) {
			try {
				byte[] packet = fifo.take();
				for (V5Flow f : parse(packet)) {
					for (Accountant a : accountants) {
						a.account(f);
					}
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				log.error("V5r, {}", e.toString());
			}
		}
	}

	/** Parses a v5 datagram: a 24-byte header, then count records of 48 bytes. */
	static V5Flow[] parse(byte[] p) {
		ByteBuffer b = ByteBuffer.wrap(p);
		if (p.length < HEADER_LEN || b.getShort(0) != 5) {
			return new V5Flow[0];
		}
		int count = b.getShort(2) & 0xffff;
		if (count < 1 || count > 30 || p.length < HEADER_LEN + count * RECORD_LEN) {
			return new V5Flow[0];
		}
		V5Flow[] out = new V5Flow[count];
		for (int i = 0; i < count; i++) {
			int o = HEADER_LEN + i * RECORD_LEN;
			V5Flow f = new V5Flow();
			f.srcAddr = ipString(p, o);
			f.dstAddr = ipString(p, o + 4);
			f.dOctets = b.getInt(o + 20) & 0xffffffffL;
			f.srcPort = b.getShort(o + 32) & 0xffff;
			f.dstPort = b.getShort(o + 34) & 0xffff;
			f.prot = p[o + 38] & 0xff;
			out[i] = f;
		}
		return out;
	}

	private static String ipString(byte[] p, int o) {
		return (p[o] & 0xff) + "." + (p[o + 1] & 0xff) + "." + (p[o + 2] & 0xff) + "." + (p[o + 3] & 0xff);
	}
}
