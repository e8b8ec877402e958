/*
 * Pulls the client address out of dnsjava's OPT record text with plain string searches; the option
 * bytes are not decoded.
 */
package app.handy;

/**
 * Reads the client address from the text form of an OPT record (dnsjava's rdataToString), e.g.
 * "[{CLIENT_SUBNET: 192.168.10.55/32, scope netmask 0}, {CODE65073: <6D796964>}]  ; payload 1232, ...".
 * A private option shows there as "CODE&lt;n&gt;: &lt;UPPERCASE HEX&gt;", which is the form an
 * edns_identifier must take to match that text.
 */
public class ClientIpParser {
    private static final String marker = "CLIENT_SUBNET: ";

    private ClientIpParser() {
    }

    /**
     * The address before the prefix length; "" when the text has no client subnet. The address is
     * the source prefix with host bits zero, so only a /32 or /128 names one client.
     */
    public static String parse(String rdata) {
        int p = rdata.indexOf(marker);
        if (p < 0) {
            return "";
        }
        String s = rdata.substring(p + marker.length());
        int end = s.length();
        for (char c : new char[] {'/', ',', '}'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return s.substring(0, end).trim();
    }
}
