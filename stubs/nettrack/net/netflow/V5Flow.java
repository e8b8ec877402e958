/*
 * Small replacement of the outside NetFlow library, written for this program: one NetFlow v5 flow
 * record, only the fields the program reads.
 */
package nettrack.net.netflow;

public class V5Flow {
	public String	srcAddr		= "";
	public String	dstAddr		= "";
	public int		srcPort		= 0;
	public int		dstPort		= 0;
	public int		prot		= 0;
	/** Bytes in the flow (unsigned 32 bits). */
	public long		dOctets		= 0;
}
