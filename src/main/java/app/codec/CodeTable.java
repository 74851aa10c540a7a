/*
 * Holds a square grid of short codes with parallel filled and visited flag grids and their
 * counters, which TableEncoder.encode marks and counts as it walks cells. One constructor wraps a
 * given grid. The other fills a new grid, TableEncoder.size cells per side, with random values in
 * -127..127. toString renders the grid as Java source for a static array literal.
 */
package app.codec;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

//Codec table model

public class CodeTable {
    public short values[][] = null;
    public boolean filled[][] = null;
    public boolean visited[][] = null;
    public int filledCount = 0;
    public int visitedCount = 0;

    /**
     * The flag grids are values.length on both sides, so they match the input only when it is
     * square.
     */
    public CodeTable(short[][] values) {
        this.values = values;
        filled = new boolean[values.length][values.length];
        visited = new boolean[values.length][values.length];

        for (int i = 0; i < this.values.length; i++) {
            for (int j = 0; j < this.values.length; j++) {
                filled[i][j] = false;
                visited[i][j] = false;
            }
        }
    }

    public CodeTable() {
        // TableEncoder.size must be set before this runs, and encode assigns it first. With size 0
        // every grid is empty.
        values = new short[TableEncoder.size][TableEncoder.size];
        filled = new boolean[TableEncoder.size][TableEncoder.size];
        visited = new boolean[TableEncoder.size][TableEncoder.size];

        //generate random table
        SecureRandom r = null;
        try {
            r = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < TableEncoder.size; i++) {
            for (int j = 0; j < TableEncoder.size; j++) {
                // Draws -32768..32767. The remainder then keeps the sign of the dividend, so -300
                // becomes -44 and 300 becomes 44, giving -127..127.
                values[i][j] = (short) (r.nextInt(65536) - 32768);
                values[i][j] %= 128;
                filled[i][j] = false;
                visited[i][j] = false;
            }//end for j
        }//end for i

    }

    @Override
    public String toString() {
        String indent = "\t\t" + "\t";
        StringBuilder out = new StringBuilder("\tpublic static short TableData[][] = " + System.lineSeparator() + "\t\t{" + System.lineSeparator());

        // Row and column counts come from TableEncoder.size rather than values.length, so that
        // static must match this grid.
        for (int i = 0; i < TableEncoder.size; i++) {
            out.append(indent).append("{");

            for (int j = 0; j < TableEncoder.size; j++) {
                if (j == 0) out.append(String.format("% 6d", values[i][j]));
                else out.append(", ").append(String.format("% 6d", values[i][j]));
            }
            out.append("},").append(System.lineSeparator());
        }

        out.append("\t\t};").append(System.lineSeparator());
        return out.toString();
    }

}
