package utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * table of double values
 */
public class Table {

    private double[][] table;               // the table itself
    private int capacity = 16;              // capacity of the 'table' array
    private int size = 0;                   // number of rows in the table
    // column names (or null)
    private String[] columns;

    public static final int FILTER_NOTEQUAL = -1;
    public static final int FILTER_EQUAL = 0;
    public static final int FILTER_LESSTHAN = 1;
    public static final int FILTER_MORETHAN = 2;

    /**
     * table properties
     */
    public Map<String, Double> properties;

    public Table()
    {
        table = new double[capacity][];
        properties = new HashMap<>(0);
    }

    /**
     * Creates a table from the 2D double array given as a parameter
     *
     * @param m 2D double array containing the data
     */
    public Table(double[][] m)
    {
        if (m == null)
        {
            table = new double[capacity][];
            properties = new HashMap<>(0);
            return;
        }
        table = m;
        size = m.length;
        capacity = m.length;
        properties = new HashMap<>(0);
    }


    /**
     * Creates a table from the 2D double array given as a parameter
     *
     * @param m 2D double array containing the data
     * @param rowSize Used size of the array
     */
    public Table(double[][] m, int rowSize)
    {
        if (m == null)
        {
            table = new double[capacity][];
            properties = new HashMap<>(0);
            return;
        }
        table = m;
        size = rowSize;
        capacity = m.length;
        properties = new HashMap<>(0);
    }

    public void clear()
    {
        size = 0;
    }

    /**
     * Method for read in a table from file
     *
     * @param fileName File name
     * @return A table if successful or null
     */
    public static Table readTable(String fileName)
    {
        BufferedReader br = null;

        Pattern hashPattern = Pattern.compile("\\# (.*)\\s+=\\s+([\\d\\.\\-]+)");

        try
        {
            br = new BufferedReader(new FileReader(fileName));

            Table t = new Table();

            String line = br.readLine();
            while( line != null)
            {
                // header row with the column names
                if (line.trim().startsWith("##"))
                    t.columns = line.substring(2).trim().split("\\s+");

                // other properties inside the comments
                else if (line.trim().startsWith("#"))
                {
                    Matcher m = hashPattern.matcher(line.trim());
                    if( m.find() )
                    {
                        String prop = m.group(1).trim();
                        Double d = Double.valueOf(m.group(2).trim());
                        t.properties.put(prop, d);
                    }
                }
                // data line
                else
                    t.add(Utils.numbers(line));

                line = br.readLine();
            }
            br.close();
            return t;
        } catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        } finally
        {
            try
            {
                if (br != null)
                    br.close();
            }catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Method to save the table into the file
     *
     * @param fileName File to save to
     * @param format Format for double values
     * @return True if successful
     */
    public boolean saveTable(String fileName, String format)
    {
        BufferedWriter bw = null;
        boolean ret = true;
        try
        {
            bw = new BufferedWriter(new FileWriter(fileName));

            // properties
            if (properties != null)
                for( Map.Entry<String, Double> e : properties.entrySet() )
                    bw.write(String.format("# %s = "+format+"\n", e.getKey(), e.getValue()));

            // column names
            if (columns != null)
            {
                bw.write("## ");
                for (int i = 0; i < columns.length; i++)
                    bw.write(columns[i]+" ");
                bw.write("\n");
            }

            // data
            for (int i = 0; i < size; i++)
            {
                double[] row = table[i];
                for (int j = 0; j < row.length; j++)
                    bw.write(String.format(format+" ", row[j]));
                bw.write("\n");
            }
        }catch(Exception e)
        {
            ret = false;
        }finally
        {
            if (bw != null)
                try
                {
                    bw.close();
                } catch (IOException ex)
                {
                }
        }
        return ret;
    }

    /**
     * Returns a row from the table
     *
     * @param row Row number
     * @return A double array containing the data
     */
    public double[] get(int row)
    {
        return table[row];
    }

    /**
     * Returns a value from the given position
     *
     * @param row Row number
     * @param column Column
     * @return A value from the row
     */
    public double get(int row, int column)
    {
        return table[row][column];
    }

    /**
     * Adds a row of data to the end of the table
     *
     * @param row Line of data
     */
    public void add(double[] row)
    {
        // increase the table if necessary
        try
        {
            if (size >= capacity)
            {
                double[][] newTable = new double[capacity * 2 + 1][];
                for (int i = 0; i < size; i++)
                    newTable[i] = table[i];
                table = newTable;
                capacity = capacity * 2 + 1;
            }
            // put the row in the table
            table[size] = row;
            size++;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds a table of data to the end of the current table
     *
     * @param array Array of lines of data
     */
    public void add( double[][] array)
    {
        for (int i=0; i<array.length; i++)
            add(array[i]);
    }


    /**
     * Returns a tabular representation of this table as normal 2D double array
     * @return A 2D double array
     */
    public double[][] toArray()
    {
        double[][] m = new double[size][];
        for (int i = 0; i < size; i++)
            m[i] = table[i];
        return m;
    }

    /**
     * Number of rows in this Table
     *
     * @return A rows number
     */
    public int size()
    {
        return size;
    }

    /**
     * Number of rows in this Table
     *
     * @return A rows number
     */
    public int rows()
    {
        return size;
    }

    /**
     * Number of columns in this Table
     *
     * @return The number of columns
     */
    public int columns()
    {
        if (size<=0)
            return 0;
        return table[0].length;
    }

    /**
     * Sort table by the given column
     *
     * @param column Column to be sorted by
     */
    public void sort(final int column)
    {
        Utils.shellSort(table, column, 0, size-1);
    }

    /**
     * Sort table by the given column
     *
     * @param column Column to be sorted by
     * @param dir    direction
     */
    public void sort(final int column, boolean dir)
    {
        Utils.shellSort(table, column, 0, size-1, dir);
    }

    /**
     * Returns a column from the table
     * @param c Column number
     * @return Column array
     */
    public double[] getColumn(int c)
    {
        double[] col = new double[size];
        for (int i = 0; i < size; i++)
            col[i] = table[i][c];
        return col;
    }


    /**
     * Inserts a new column into the table
     *
     * @param col  column to add
     * @param pos  position in the table where to put the new column
     */
    public void insertColumn(double[] col, int pos)
    {
        for (int i=0; i<size; i++)
        {
            double[] orig = table[i];
            double[] row = new double[orig.length+1];
            // copy left part
            for (int j=0; j<pos; j++)
                row[j] = orig[j];
            row[pos] = col[i];
            // copy right part
            for (int j = pos; j<orig.length; j++)
                row[j+1] = orig[j];

            // modify the table row
            table[i] = row;
        }
    }

    /**
     * Inserts a new column into the table
     *
     * @param colValue column value to add
     * @param pos  position in the table where to put the new column
     */
    public void insertColumn(double colValue, int pos)
    {
        for (int i=0; i<size; i++)
        {
            double[] orig = table[i];
            double[] row = new double[orig.length+1];
            // copy left part
            for (int j=0; j<pos; j++)
                row[j] = orig[j];
            row[pos] = colValue;
            // copy right part
            for (int j = pos; j<orig.length; j++)
                row[j+1] = orig[j];

            // modify the table row
            table[i] = row;
        }
    }

    /**
     * Sets all values in the given column to a new value
     *
     * @param col    Column to set
     * @param values New values (same size as the rows in table)
     */
    public void setColumn(int col, double[] values)
    {
        for (int i = 0; i < values.length; i++)
        {
            table[i][col] = values[i];
        }
    }

    /**
     * Sets all values in the given column to a new value
     *
     * @param col    Column to set
     * @param value New value for all rows
     */
    public void setColumn(int col, double value)
    {
        for (int i = 0; i < size; i++)
        {
            table[i][col] = value;
        }
    }

    /**
     * Sets column names
     *
     * @param names Column names
     */
    public void setColumns( String[] names)
    {
        columns = names;
    }

    /**
     * Column names in this table
     *
     * @return Column names
     */
    public String[] getColumns()
    {
        return columns;
    }

    /**
     * Returns a column specified by the column name.
     *
     * @param col Column name
     * @return Column
     */
    public double[] getColumn(String col)
    {
        for (int i = 0; i < columns.length; i++)
            if (columns[i].equals(col))
                return getColumn(i);
        return null;
    }

    /**
     * Returns a 2D array which represents the x and y variables.
     *
     * @param x Position of the X column
     * @param y Position of the Y column
     * @return Returns 2D array of dimensions (size, 2)
     */
    public double[][] getXY(int x, int y)
    {
        double[][] t = new double[size][2];
        for(int i=0; i<size; i++)
        {
            t[i][0] = table[i][x];
            t[i][1] = table[i][y];
        }
        return t;
    }

    /**
     * Method for access to the xy data, columns denoted by their names
     *
     * @param x X coordinate column name
     * @param y Y coordinate column name
     * @return Data or null if column names provided wrong
     */
    public double[][] getXY(String x, String y)
    {
        int cx = -1, cy = -1;
        for( int i=0; i<columns.length; i++ )
        {
            if( columns[i].equals(x))
                cx = i;
            if (columns[i].equals(y))
                cy = i;
        }
        if (cx>=0 && cy >=0)
            return getXY(cx, cy);
        return null;
    }

    /**
     * Function to filter the table with respect to the column value
     *
     * @param column Column index
     * @param filter Filter type
     * @param value Filter value
     * @return Filtered table
     */
    public Table filter(int column, int filter, double value)
    {
        // check the table
        if (this.size() == 0) return this;
        if (column >= table[0].length) return this;

        // collect the matching rows
        double[][] result = new double[table.length][];
        int idx = 0;
        switch (filter)
        {
            case FILTER_NOTEQUAL:
                for(int i=0; i<this.size(); i++)
                    if (Math.abs(table[i][column] - value) > 1.e-15)
                    {
                        result[idx] = table[i];
                        idx++;
                    }
                break;
            case FILTER_EQUAL:
                for(int i=0; i<this.size(); i++)
                    if (Math.abs(table[i][column] - value) < 1.e-15)
                    {
                        result[idx] = table[i];
                        idx++;
                    }
                break;
            case FILTER_LESSTHAN:
                for(int i=0; i<this.size(); i++)
                    if (table[i][column] < value)
                    {
                        result[idx] = table[i];
                        idx++;
                    }
                break;
            case FILTER_MORETHAN:
                for(int i=0; i<this.size(); i++)
                    if (table[i][column] > value)
                    {
                        result[idx] = table[i];
                        idx++;
                    }
                break;
        }

        // there is now no need to copy the result, simply
        // set the used rows of the table
        return new Table(result, idx);
    }
}
