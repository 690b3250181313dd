/*
 * Exercises Table through JUnit 4 tests: a text file round trip through readTable and saveTable,
 * ascending and descending sorts, the four filter comparisons, and column operations after adding
 * 40 rows one at a time. The TemporaryFolder rule gives each test its own files.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Table table(double[]... rows) {
        Table t = new Table();
        t.add(rows);
        return t;
    }

    @Test
    public void fileIsReadSavedAndReadBackEqual() throws Exception {
        File file = folder.newFile("t.txt");
        // A "#" line carries a named number, the "##" line names the columns, and 3e2 checks
        // exponent parsing.
        Files.writeString(file.toPath(), "# period = 2.5\n## x y\n1 -2.5\n3e2 4\n");
        Table t = Table.readTable(file.toString());
        assertArrayEquals(new String[]{"x", "y"}, t.getColumns());
        assertEquals(2.5, t.properties.get("period"), 0);
        assertArrayEquals(new double[]{-2.5, 4}, t.getColumn("y"), 0);

        File copy = folder.newFile("copy.txt");
        // Every value (1, -2.5, 300, 4) is exact at three decimals, so the reloaded array must
        // match exactly.
        assertTrue(t.saveTable(copy.toString(), "%.3f"));
        Table back = Table.readTable(copy.toString());
        assertArrayEquals(t.getColumns(), back.getColumns());
        assertEquals(t.properties, back.properties);
        assertArrayEquals(t.toArray(), back.toArray());
    }

    @Test
    public void sortsBothWays() {
        Table t = new Table();
        double[] up = new double[20];
        double[] down = new double[20];
        for (int i = 0; i < 20; i++) {
            // Because 7 and 20 share no factor, i * 7 % 20 visits each of 0 to 19 once, shuffled
            // (0, 7, 14, 1, 8, …).
            t.add(new double[]{i * 7 % 20});
            up[i] = i;
            down[i] = 19 - i;
        }
        t.sort(0);
        assertArrayEquals(up, t.getColumn(0), 0);
        t.sort(0, false);
        assertArrayEquals(down, t.getColumn(0), 0);
    }

    @Test
    public void filtersWithEachComparison() {
        Table t = table(new double[]{1, 10}, new double[]{2, 20}, new double[]{3, 30});
        // Each filter compares column 0 with 2 and reads column 1 of the result to see which rows
        // survived.
        assertArrayEquals(new double[]{20}, t.filter(0, Table.FILTER_EQUAL, 2).getColumn(1), 0);
        assertArrayEquals(new double[]{10, 30}, t.filter(0, Table.FILTER_NOTEQUAL, 2).getColumn(1), 0);
        assertArrayEquals(new double[]{10}, t.filter(0, Table.FILTER_LESSTHAN, 2).getColumn(1), 0);
        assertArrayEquals(new double[]{30}, t.filter(0, Table.FILTER_MORETHAN, 2).getColumn(1), 0);
        t.filter(0, Table.FILTER_EQUAL, 2).properties.put("n", 1.0);
    }

    @Test
    public void growsPastItsCapacityAndWorksOnColumns() {
        Table t = new Table();
        for (int i = 0; i < 40; i++) {
            t.add(new double[]{i});
        }
        assertEquals(40, t.size());
        t.insertColumn(t.getColumn(0), 1);
        // The assertion expects the inserted copy in column 1 to keep 39 after column 0 is set to
        // 7.
        t.setColumn(0, 7);
        t.setColumns(new String[]{"a", "b"});
        assertArrayEquals(new double[]{7, 39}, t.getXY("a", "b")[39], 0);

        // A table built from zero rows must still accept added rows.
        Table empty = new Table(new double[0][]);
        empty.add(new double[]{5});
        empty.add(new double[]{6});
        assertArrayEquals(new double[]{5, 6}, empty.getColumn(0), 0);
        empty.properties.put("n", 2.0);
    }
}
