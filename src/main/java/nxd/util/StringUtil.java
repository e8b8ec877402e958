/*
 * Static helpers that turn null, blank or malformed input into fixed fallbacks (empty string, 0,
 * false, empty array or set) instead of throwing. Alias methods hold no logic and call the first
 * form, so any change belongs in the first form. Beyond strings, they parse numbers and flags,
 * round-trip comma lists through a BitSet, and wrap sleeping, running a process and reading system
 * facts. No method keeps state between calls.
 */
package nxd.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Static string, number and small system helpers. Where two names mean the same thing the first
 * holds the body and the other delegates.
 */
public final class StringUtil {

    /**
     * The private constructor allows no instances, since every member is static.
     */
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // Whitespace-only text counts as blank: "  " gives true, while isEmpty("  ") gives false.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isValidValue(String s) {
        return isNotBlank(s);
    }

    /** null gives "", anything else its toString(). */
    public static String nullToEmpty(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String toStr(Object o) {
        return nullToEmpty(o);
    }

    /** The first max chars; null gives "". */
    public static String truncate(String s, int max) {
        if (s == null) return "";
        // A string no longer than max is returned as it is.
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Trims every element, null elements become ""; a null array gives an empty one. */
    public static String[] trimAll(String[] arr) {
        if (arr == null) return new String[0];
        String[] out = new String[arr.length];
        // Each output slot maps to the same input index, so the length is kept: {" a", null} gives
        // {"a", ""}.
        for (int i = 0; i < arr.length; i++) out[i] = arr[i] == null ? "" : arr[i].trim();
        return out;
    }

    public static String join(Object[] a, String sep) {
        return a == null ? "" : join(Arrays.asList(a), sep);
    }

    public static String join(Collection<?> c, String sep) {
        if (c == null) return "";
        List<String> parts = new ArrayList<>();
        // Null elements join as "", so {"a", null, "b"} with "," gives "a,,b".
        for (Object o : c) parts.add(nullToEmpty(o));
        return String.join(sep, parts);
    }

    /** Text after the first start up to the next end; "" when either is missing. */
    public static String between(String s, String start, String end) {
        if (s == null) return "";
        int i = s.indexOf(start);
        if (i < 0) return "";
        // The search for end starts after the whole start marker, so between("a[b]c", "[", "]")
        // gives "b" and an end inside the marker is not matched.
        i += start.length();
        int j = s.indexOf(end, i);
        return j < 0 ? "" : s.substring(i, j);
    }

    public static int countChar(String s, char c) {
        int n = 0;
        if (s != null) for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }

    public static boolean isAscii(String s) {
        if (s == null) return true;
        // Any char at or above 0x80 fails the check; a null string is reported as ASCII.
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= 0x80) return false;
        return true;
    }

    public static boolean isValidIpv6(String s) {
        return NetUtils.isIpv6(s);
    }

    /** Trims, drops blank and "#" lines and duplicates, keeping the first occurrence. */
    public static List<String> normalizeList(List<String> lines) {
        Set<String> set = new LinkedHashSet<>();
        for (String l : lines) {
            // A LinkedHashSet keeps first-seen order while dropping repeats: ["  a ", "#x", "",
            // "a", "b"] gives ["a", "b"].
            String t = l == null ? "" : l.trim();
            if (!t.isEmpty() && !t.startsWith("#")) set.add(t);
        }
        return new ArrayList<>(set);
    }

    /** Base-10 parse after trim; null, blank or junk give 0. */
    public static int parseInt(String s) {
        if (s == null) return 0;
        try {
            // Anything Integer.parseInt rejects gives 0, including "4.2" and out-of-range input
            // such as "2147483648", so 0 cannot be told apart from bad input.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toInt(String s) {
        return parseInt(s);
    }

    public static int parseNumber(String s) {
        return parseInt(s);
    }

    public static int boolToInt(boolean b) {
        return b ? 1 : 0;
    }

    public static int toInt(boolean b) {
        return boolToInt(b);
    }

    public static String boolToString(boolean b) {
        return b ? "TRUE" : "FALSE";
    }

    /** 1, true, yes, y and on (any case) are true. */
    public static boolean parseFlag(String s) {
        if (s == null) return false;
        String t = s.trim().toLowerCase();
        return t.equals("1") || t.equals("true") || t.equals("yes") || t.equals("y") || t.equals("on");
    }

    public static int clamp(int v, int min, int max) {
        // If min is above max, min wins: clamp(5, 10, 3) is max(10, min(3, 5)) = 10.
        return Math.max(min, Math.min(max, v));
    }

    public static int calcOffset(int limit, int page) {
        // Pages count from 1, and a page below 1 is treated as 1: limit 20, page 3 gives 40; page
        // 0 gives 0.
        return (Math.max(page, 1) - 1) * limit;
    }

    /** One bit per comma-separated positive integer; never null. */
    public static BitSet toBitSet(String csv) {
        BitSet bs = new BitSet();
        if (csv == null) return bs;
        for (String p : csv.split(",")) {
            int n = parseInt(p);
            // Values of 0 or less are skipped, including blank or junk parts that parseInt turns
            // into 0: "3,,7,-1,x" sets bits 3 and 7.
            if (n > 0) bs.set(n);
        }
        return bs;
    }

    /** Set bit indexes in ascending order joined with ","; null gives "". */
    public static String catIdLine(BitSet bs) {
        if (bs == null) return "";
        StringBuilder sb = new StringBuilder();
        // nextSetBit walks bits in ascending order, so toBitSet then catIdLine sorts and removes
        // duplicates: "7,3,3" becomes "3,7".
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
            if (sb.length() > 0) sb.append(',');
            sb.append(i);
        }
        return sb.toString();
    }

    /** Milliseconds; keeps the interrupt flag. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up the stack see the interrupt after
            // this method returns early.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs cmd without a shell; appends its stdout lines joined by "\n". True on exit code 0. */
    public static boolean runCommand(String cmd, StringBuilder out) {
        try {
            // Splitting on runs of whitespace, with no shell, means quotes do not group words and
            // pipes or redirects are passed as plain arguments.
            Process p = new ProcessBuilder(cmd.trim().split("\\s+"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) lines.add(l);
            }
            // The 10-second wait begins only after stdout has reached end of stream; out stays
            // untouched when the wait times out.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroy();
                return false;
            }
            out.append(String.join("\n", lines));
            return p.exitValue() == 0;
        } catch (Exception e) {
            // A start failure, such as an unknown program, lands here and also returns false.
            return false;
        }
    }

    public static boolean isWindows() {
        // A missing os.name property falls back to "", which gives false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Total physical memory in MB, else the JVM's max heap. */
    public static long getMemorySizeMb() {
        try {
            com.sun.management.OperatingSystemMXBean os =
                    (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // 1048576 is 1024 × 1024 bytes per MB. The cast needs the com.sun.management
            // interface.
            return os.getTotalMemorySize() / 1048576L;
        } catch (Throwable e) {
            // Catching Throwable lets a failed cast or a linkage error from the call fall back to
            // the JVM's maximum heap.
            return Runtime.getRuntime().maxMemory() / 1048576L;
        }
    }

    /** Hex to bytes; bad input gives an empty array. */
    public static byte[] decode(String s) {
        try {
            return Hex.decodeHex(s);
        } catch (DecoderException | RuntimeException e) {
            // DecoderException covers odd-length or non-hex input; any RuntimeException also gives
            // the empty array.
            return new byte[0];
        }
    }
}
