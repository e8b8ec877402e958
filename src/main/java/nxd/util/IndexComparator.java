package nxd.util;

import java.util.Comparator;

/**
 * Orders rows by one column; a missing or null cell counts as "".
 */
public class IndexComparator implements Comparator<String[]> {

    private final int index;

    public IndexComparator(int index) {
        this.index = index;
    }

    @Override
    public int compare(String[] a, String[] b) {
        return cell(a).compareTo(cell(b));
    }

    private String cell(String[] row) {
        return row != null && index < row.length && row[index] != null ? row[index] : "";
    }
}
