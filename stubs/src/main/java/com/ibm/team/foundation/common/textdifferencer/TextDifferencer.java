/*
 * Stand-in for the repository server's text differencer (host code that can't be had): a line
 * diff by longest common subsequence; removed lines start with "- ", added ones with "+ ",
 * unchanged ones with "  ".
 */
package com.ibm.team.foundation.common.textdifferencer;

public class TextDifferencer {

    /** The options are not used by the stand-in. */
    public static String diff(String previous, String current, Object options) {
        String[] a = previous == null || previous.isEmpty() ? new String[0] : previous.split("\r?\n", -1);
        String[] b = current == null || current.isEmpty() ? new String[0] : current.split("\r?\n", -1);
        int[][] lcs = new int[a.length + 1][b.length + 1];
        for (int i = a.length - 1; i >= 0; i--) {
            for (int j = b.length - 1; j >= 0; j--) {
                lcs[i][j] = a[i].equals(b[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        StringBuilder sb = new StringBuilder();
        int i = 0, j = 0;
        while (i < a.length || j < b.length) {
            if (i < a.length && j < b.length && a[i].equals(b[j])) {
                sb.append("  ").append(a[i++]).append('\n');
                j++;
            } else if (j < b.length && (i == a.length || lcs[i][j + 1] >= lcs[i + 1][j])) {
                sb.append("+ ").append(b[j++]).append('\n');
            } else {
                sb.append("- ").append(a[i++]).append('\n');
            }
        }
        return sb.toString();
    }
}
