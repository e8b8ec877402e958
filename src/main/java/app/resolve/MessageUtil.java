/*
 * Builds, rewrites, inspects and sends DNS responses for a Request, and converts records to and
 * from a plain-text form and JSON. Most answer builders reuse the parsed query in req.message as
 * the response: they add records to it and set the header rcode and flags. sendMessage then either
 * writes the DNS wire form or, for custom queries, only the first IPv4 address as raw text. Send
 * helpers write straight to req.socket as one datagram to the sender's address and port, so one
 * call yields at most one packet. Three shared singletons are fetched once when the class loads
 * and are read by the send and answer paths.
 */
package app.resolve;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.core.AppConstants;
import app.core.ServerConfig;

import app.thread.Request;

import nxd.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.RecordTtl;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class MessageUtil {

    /**
     * Read by the static methods and filled in by the static initializer below, so each is set
     * before any method runs.
     */
    private static ServerConfig config = null;
    private static AddressSource addressSource = null;
    private static CacheConfig settings = null;

    static {
        config = ServerConfig.getInstance();
        addressSource = AddressSource.getInstance();
        settings = CacheConfig.getInstance();
    }

    /**
     * Builds a message around h, so the response keeps the query's ID and flags. All four sections
     * are emptied, which also zeroes their header counts. Only a SERVFAIL response gets rr back in
     * its question section; for other codes rr is ignored and may be null.
     */
    public static byte[] encodeResponse(Header h, int rcode, Record rr) {
        Message answer = new Message();
        answer.setHeader(h);
        for (int i=0; i<4; i++) {
            answer.removeAllRecords(i);
        }
        if (rcode == Rcode.SERVFAIL) {
            answer.addRecord(rr, Section.QUESTION);
        }
        h.setRcode(rcode);
        return answer.toWire();
    }

    /**
     * Builds a bare FORMERR reply from raw query bytes by parsing only the 12-byte header, so it
     * still works when the rest of the packet cannot be parsed. Returns null if even the header
     * cannot be read.
     */
    public static byte[] buildResponseFromQuery(byte[] queryBytes) {
        Header h = null;

        try {
            h = new Header(queryBytes);

            h.setFlag(Flags.QR);
            if (h.getFlag(Flags.RD)) {
                h.setFlag(Flags.RA);
            }
        } catch (Exception e) {
            return null;
        }
        return encodeResponse(h, Rcode.FORMERR, null);
    }

    
    /**
     * Replies to the source address and port of the received packet. Send failures are printed and
     * dropped, so callers get no error.
     */
    public static void sendBytes(Request req, byte[] rspBytes) {
        try {
            DatagramPacket p = new DatagramPacket(rspBytes, rspBytes.length, req.packet.getAddress(), req.packet.getPort());
            req.socket.send(p);
        } catch (Exception e) {
            System.out.println("MUsB, " + e.toString());
        }
    }


    /**
     * A null rsp becomes a FORMERR reply built from req.rawQuery. For custom queries the reply is
     * the first A address as ASCII text, not a DNS packet.
     */
    public static void sendMessage(Request req, Message rsp) {
        byte[] rspBytes = null;

        if (req.isCustomQuery) {
            String address = getFirstAddress(rsp);
            if (StringUtil.isEmpty(address)) {
                // Used whenever the response has no A record in its answer section, so a custom
                // query always gets some address text back.
                address = "127.100.100.101";
            }
            rspBytes = address.getBytes();
        } else {
            if (rsp == null) {
                rspBytes = buildResponseFromQuery(req.rawQuery);
            } else {
                Header h = rsp.getHeader();
                if (h.getFlag(Flags.RD)) {
                    h.setFlag(Flags.RA);
                }
                // NXDOMAIN responses keep their authority and additional records even when
                // stripping is enabled.
                if (settings.stripAuthority && rsp.getRcode() != Rcode.NXDOMAIN) {
                    rsp.removeAllRecords(Section.ADDITIONAL);
                    rsp.removeAllRecords(Section.AUTHORITY);
                }
                // A zero or negative setting turns the TTL floor off.
                if (settings.minTtlSeconds > 0) {
                    setMinTtl(rsp, settings.minTtlSeconds);
                }
                rspBytes = rsp.toWire();
            }
        }
        sendBytes(req, rspBytes);
    }

    
    /**
     * Lowers each answer-section TTL above sec to sec, for example 3600 becomes 300 when sec is
     * 300. A failure on one record is printed and the loop goes on to the next record.
     */
    public static void capTtl(Message msg, int sec) {
        Record[] rs = msg.getSectionArray(Section.ANSWER);
        for (Record r : rs) {
            try {
                if (r.getTTL() > sec) {
                    RecordTtl.setTTL(r, sec);
                }
            } catch (Exception e) {
                System.out.println("MUmT, " + e.toString());
            }
        }
    }


    /**
     * Changes req.message in place and returns it. It adds an A record and a fixed TXT record,
     * both owned by the question name, and marks the reply authoritative. Returns null when
     * address does not parse as IPv4.
     */
    public static Message answerWithRecord(Request req, String address, int ttl) {
        Message rsp = req.message;
        try {
            Record q = req.message.getQuestion();
            Record aRecord = Record.fromString(q.getName(), Type.A, DClass.IN, ttl, address, q.getName());

            TXTRecord txtRecord = new TXTRecord(q.getName(), DClass.IN, 0, "data..");

            rsp.addRecord(aRecord, Section.ANSWER);
            rsp.addRecord(txtRecord, Section.ANSWER);

            rsp.getHeader().setRcode(Rcode.NOERROR);
            rsp.getHeader().setFlag(Flags.QR);
            rsp.getHeader().setFlag(Flags.AA);
        } catch (Exception e) {
            return null;
        }
        return rsp;
    }


    /**
     * Like answerWithRecord but adds only a TXT record with TTL 0 carrying the given text.
     */
    public static Message answerWithText(Request req, String text) {
        Message rsp = req.message;
        try {
            Record q = req.message.getQuestion();
            Record txtRecord = new TXTRecord(q.getName(), DClass.IN, 0, text);
            rsp.addRecord(txtRecord, Section.ANSWER);
            rsp.getHeader().setRcode(Rcode.NOERROR);
            rsp.getHeader().setFlag(Flags.QR);
            rsp.getHeader().setFlag(Flags.AA);
        } catch (Exception e) {
            return null;
        }
        return rsp;
    }


    public static void sendTextReply(Request req, String text) {
        Message rsp = answerWithText(req, text);
        if (rsp != null) {
            sendMessage(req, rsp);
        }
    }

    /**
     * Parses address as AAAA rdata for the question name. A parse failure is printed and gives
     * null, and the caller then sends nothing. Unlike the TXT builders, this does not set AA.
     */
    public static Message answerWithAaaa(Request req, String address, int ttl) {
        Message rsp = req.message;
        try {
            Record q = req.message.getQuestion();
            Record aaaaRecord = Record.fromString(q.getName(), Type.AAAA, DClass.IN, ttl, address, q.getName());
            rsp.addRecord(aaaaRecord, Section.ANSWER);
            rsp.getHeader().setRcode(Rcode.NOERROR);
            rsp.getHeader().setFlag(Flags.QR);
        } catch (Exception e) {
            System.out.println("MUgRMI, " + e.toString());
            return null;
        }
        return rsp;
    }

    public static Message answerWithA(Request req, String address, int ttl) {
        Message rsp = req.message;
        try {
            Record q = req.message.getQuestion();
            Record aRecord = Record.fromString(q.getName(), Type.A, DClass.IN, ttl, address, q.getName());
            rsp.addRecord(aRecord, Section.ANSWER);
            rsp.getHeader().setRcode(Rcode.NOERROR);
            rsp.getHeader().setFlag(Flags.QR);
        } catch (Exception e) {
            return null;
        }
        return rsp;
    }

    /**
     * Reuses the query message unchanged apart from the rcode and QR flag, so any records already
     * in it are sent as well. Errors are swallowed.
     */
    public static void sendNxdomain(Request req) {
        Message rsp = req.message;
        try {
            rsp.getHeader().setRcode(Rcode.NXDOMAIN);
            rsp.getHeader().setFlag(Flags.QR);
            sendMessage(req, rsp);
        } catch (Exception e) {
        }
    }

     /**
      * Check order matters: zxFlag wins over a custom query, and both get raw text instead of DNS
      * packets. Responses go through sendBytes, so sendMessage's section stripping and TTL floor
      * do not apply here.
      */
     public static void answerAddress(Request req) {
        String address = addressSource.getCurrentAddress();

        if (req.zxFlag) {
            sendBytes(req, "/BLOCK".getBytes());
            return;
        }
        if (req.isCustomQuery) {
            sendBytes(req, address.getBytes());
            return;
        }
        Message rsp = null;
        if (req.type == Type.AAAA) {
            if (StringUtil.isValidIpv6(config.ipv6BlockRediIp)) {
                rsp = answerWithAaaa(req, config.ipv6BlockRediIp, settings.answerTtl);
            } else {
                // IPv4-mapped IPv6 address
                String ipv6 = "::ffff:" + address;
                rsp = answerWithAaaa(req, ipv6, settings.answerTtl);
            }
            if (rsp != null) {
                // AD is cleared because these answers are made up locally and not validated.
                rsp.getHeader().unsetFlag(Flags.AD);
                sendBytes(req, rsp.toWire());
            }
        } else {
            rsp = answerWithA(req, address, settings.answerTtl);
            if (rsp != null) {
                rsp.getHeader().unsetFlag(Flags.AD);
                sendBytes(req, rsp.toWire());
            }        
        }
    }

    public static void answerWithFixedAddress(Request req) {
        // The AppConstants.appVersion string is parsed as A rdata. If it is not a valid IPv4
        // address, answerWithA returns null and nothing is sent.
        Message rsp = answerWithA(req, AppConstants.appVersion, 0);
        if (rsp != null) {
            sendMessage(req, rsp);
        }
    }

    public static void answerWithLocalAddress(Request req) {
        Message rsp = null;

        // An AAAA query without a valid configured IPv6 address falls through and is answered with
        // an A record.
        if (req.type == Type.AAAA) {
            if (StringUtil.isValidIpv6(config.ipv6BlockRediIp)) {
                rsp = answerWithAaaa(req, config.ipv6BlockRediIp, 0);
                if (rsp != null) {
                    sendMessage(req, rsp);
                }
                return;
            }
            
        }
        // Slaves answer with the master's IP. Other servers answer with the fallback address from
        // AddressSource.
        if (config.slaveFlag) {
            rsp = answerWithA(req, config.masterIp, 0);
        } else {
            rsp = answerWithA(req, addressSource.getFallbackAddress(), 0);
        }
        if (rsp != null) {
            sendMessage(req, rsp);
        }
    }

    public static void answerWithAddressString(Request req, String address) {
        if (req.isCustomQuery) {
            sendBytes(req, address.getBytes());
            return;
        }

        Message rsp = answerWithA(req, address, 0);
        if (rsp != null) {
            sendMessage(req, rsp);
        }
    }

    public static void answerWithHostRecord(Request req, String address) {
        // Clears earlier answers first so only the two A records built below are sent.
        req.message.removeAllRecords(Section.ANSWER);
        Message rsp = answerWithA(req, "127.100.100.102", 0);
        try {
            // The second A record is owned by req.unicodeDomain, not the question name. If the
            // name or the address cannot be parsed, or answerWithA returned null, the exception is
            // swallowed. A non-null response is then sent with only the first record.
            Name n = new Name(req.unicodeDomain + ".");
            rsp.addRecord(new ARecord(n, DClass.IN, 0, InetAddress.getByName(address)), Section.ANSWER);
        } catch (Exception e) {
        }

        if (rsp != null) {
            sendMessage(req, rsp);
        }
    }

    public static void sendARecord(Request req, String address, int ttl) {
        Message rsp = answerWithA(req, address, ttl);
        if (rsp != null) {
            sendMessage(req, rsp);
        }
    }

    public static void sendDefaultARecord(Request req, String address) {
        sendARecord(req, address, 60);
    }

    /**
     * Returns the TTL of the first A record, or 0 when rs is null or has no A record; the long TTL
     * is cast to int.
     */
    public static int firstARecordTtl(Record[] rs) {
        if (rs == null) {
            return 0;
        }
        for (Record r  : rs) {
            if (r.getType() == Type.A) {
                return (int)r.getTTL();
            }
        }
        return 0;
    }

    /**
     * Needs a non-empty array, since rs[0] seeds the minimum whatever its type. Later entries
     * count only if they are A or CNAME. Example: TXT 300, A 600, CNAME 120 gives 120, but TXT 30,
     * A 600 gives 30.
     */
    public static int minTtl(Record[] rs) {
        if (rs == null) {
            return 0;
        }
        int min = (int)rs[0].getTTL();
        for (int i=1; i<rs.length; i++) {
            if (rs[i].getType() == Type.A || rs[i].getType() == Type.CNAME) {
                int n = (int)rs[i].getTTL();
                if (n < min) {
                    min = n;
                }
            }
        }
        return min;
    }

    /**
     * Only A, CNAME and AAAA answer records are passed to RecordTtl.setMinTTL; other types and
     * other sections stay untouched.
     */
    public static void setMinTtl(Message msg, int ttl) {
        Record[] rs = msg.getSectionArray(Section.ANSWER);
        for (Record r : rs) {
            try {
                if (r.getType() == Type.A || r.getType() == Type.CNAME ||  r.getType() == Type.AAAA) {
                    RecordTtl.setMinTTL(r, ttl);
                }
            } catch (Exception e) {
                System.out.println("MsgUtil.setMinTtl, " + e.toString());
            }
        }
    }


    /**
     * Returns the dotted-quad text of the first A record in the answer section, or null when there
     * is none or on error.
     */
    public static String getFirstAddress(Message msg) {
        if (msg == null) {
            return null;
        }

        try {
            Record[] rs = msg.getSectionArray(Section.ANSWER);
            if (rs != null && rs.length != 0) {
                for (Record r  : rs) {
                    if (r.getType() == Type.A) {
                        ARecord ar = (ARecord)r;
                        return ar.getAddress().getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("MUgAI, " + e.toString());
        }
        return null;
    }

    public static Message newQuery(String domain, int type) {
        try {
            // Appends a dot so the name is absolute. For example, "example.com" becomes
            // "example.com.", a query with a random ID and RD set. Returns null if the name is
            // invalid.
            Record q = Record.newRecord(new Name(domain + '.'), type, DClass.IN);
            return Message.newQuery(q);
        } catch (Exception e) {
            System.out.println("MUnQ, " + e.toString());
        }
        return null;
    }

    public static boolean hasAnswer(Message msg) {
        if (msg == null) {
            return false;
        }
        try {
            Record[] rs = msg.getSectionArray(Section.ANSWER);
            return rs != null && rs.length > 0;
        } catch (Exception e) {
            System.out.println("MUhA, " + e.toString());
        }
        return false;
    }

    /**
     * Looks at answer, authority and additional sections but not the question section.
     */
    public static boolean hasAnyRecord(Message msg) {
        if (msg == null) {
            return false;
        }
        try {
            Record[] rs1 = msg.getSectionArray(Section.ANSWER);
            Record[] rs2 = msg.getSectionArray(Section.AUTHORITY);
            Record[] rs3 = msg.getSectionArray(Section.ADDITIONAL);
 
            if (rs1 != null && rs1.length > 0) {
                return true;
            }

            if (rs2 != null && rs2.length > 0) {
                return true;
            }

            if (rs3 != null && rs3.length > 0) {
                return true;
            }
        } catch (Exception e) {
            System.out.println("MUhR, " + e.toString());
        }
        return false;
    }

    
    public static boolean hasARecord(Message msg) {
        if (msg == null) {
            return false;
        }
        try {
            Record[] rs = msg.getSectionArray(Section.ANSWER);
            if (rs == null) {
                return false;
            }
            for (Record r : rs) {
                if (r.getType() == Type.A) {
                    return true;
                }
            }
        } catch (Exception e) {
            System.out.println("MUhAR, " + e.toString());
        }
        return false;
    }
    

    public static String recordsToString(Record[] rs) {
        if (rs == null || rs.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Record r : rs) {
            sb.append("\n");
            sb.append(r.getName().toString());
            sb.append(",");
            sb.append(r.getType());
            sb.append(",");
            sb.append(r.getTTL());
            sb.append(",");
            sb.append(r.rdataToString());
        }
        return sb.toString().trim();
    }

    public static Record[] stringToRecords(String s) {
        List<Record> list = new ArrayList<Record>();
        String[] lines = s.split("\\n");
        for (String line : lines) {
            line = line.trim();
            if (StringUtil.isEmpty(line)) {
                continue;
            }
            // Splitting with a limit of 4 keeps commas inside the rdata field. A line with fewer
            // than four fields throws inside the try and is skipped like any other bad line.
            String[] a = line.split(",", 4);
            try {
                Name name = new Name(a[0]);
                // Class IN is assumed, and relative names in rdata are resolved against the root.
                Record r = Record.fromString(name, StringUtil.parseInt(a[1]), DClass.IN, StringUtil.parseInt(a[2]), a[3], Name.root);
                list.add(r);
            } catch (Exception e) {
                System.out.printf("MsgUtil.stringToRecordArray, line = %s, err = %s\n.", line, e.toString());
            }
        }
        return list.toArray(new Record[0]);
    }

    /**
     * Status holds the numeric rcode. Only the first question is written, without TTL or data, and
     * empty sections are left out instead of written as empty arrays.
     */
    public static JSONObject toJson(Message msg) {
        JSONObject json = new JSONObject();
        json.put("Status", msg.getHeader().getRcode());
        json.put("TC", msg.getHeader().getFlag(Flags.TC));
        json.put("RD", msg.getHeader().getFlag(Flags.RD));
        json.put("RA", msg.getHeader().getFlag(Flags.RA));
        json.put("AD", msg.getHeader().getFlag(Flags.AD));
        json.put("CD", msg.getHeader().getFlag(Flags.CD));

        Record[] a = null;
        a = msg.getSectionArray(Section.QUESTION);
        if (a != null && a.length > 0) {
            JSONArray sub = new JSONArray();
            sub.add(recordToJson(a[0], true));
            json.put("Question", sub);
        }

        a = msg.getSectionArray(Section.ANSWER);
        if (a != null && a.length > 0) {
            JSONArray sub = new JSONArray();
            for (Record r : a) {
                sub.add(recordToJson(r));
            }
            json.put("Answer", sub);
        }

        a = msg.getSectionArray(Section.AUTHORITY);
        if (a != null && a.length > 0) {
            JSONArray sub = new JSONArray();
            for (Record r : a) {
                sub.add(recordToJson(r));
            }
            json.put("Authority", sub);
        }

        a = msg.getSectionArray(Section.ADDITIONAL);
        if (a != null && a.length > 0) {
            JSONArray sub = new JSONArray();
            for (Record r : a) {
                sub.add(recordToJson(r));
            }
            json.put("Additional", sub);
        }
        return json;
    }

    public static JSONObject recordToJson(Record r) {
        return recordToJson(r, false);
    }

    public static JSONObject recordToJson(Record r, boolean omitTtlAndData) {
        JSONObject json = new JSONObject();
        json.put("name", r.getName().toString());
        json.put("type", r.getType());
        if (!omitTtlAndData) {
            json.put("TTL", r.getTTL());
            json.put("data", r.rdataToString());
        }
        return json;
    }

}
