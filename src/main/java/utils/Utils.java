package utils;

public class Utils {

    /**
     * Whether name is one of names.
     */
    public static boolean find(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The numbers on a data line of a table file, separated by whitespace.
     */
    public static double[] numbers(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return new double[0];
        }
        String[] tokens = trimmed.split("\\s+");
        double[] numbers = new double[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            numbers[i] = Double.parseDouble(tokens[i]);
        }
        return numbers;
    }

    /**
     * Sorts rows lo..hi (inclusive) by a column, ascending.
     */
    public static void shellSort(double[][] rows, int column, int lo, int hi) {
        shellSort(rows, column, lo, hi, true);
    }

    /**
     * Sorts rows lo..hi (inclusive) by a column, ascending when dir is true, else descending.
     */
    public static void shellSort(double[][] rows, int column, int lo, int hi, boolean dir) {
        int gap = 1;
        while (gap < (hi - lo + 1) / 3) {
            gap = 3 * gap + 1;
        }
        for (; gap > 0; gap /= 3) {
            for (int i = lo + gap; i <= hi; i++) {
                double[] row = rows[i];
                int j = i;
                while (j - gap >= lo && (dir ? rows[j - gap][column] > row[column] : rows[j - gap][column] < row[column])) {
                    rows[j] = rows[j - gap];
                    j -= gap;
                }
                rows[j] = row;
            }
        }
    }
}
