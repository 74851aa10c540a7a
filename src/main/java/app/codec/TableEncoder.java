package app.codec;

import java.util.Random;

/**
 * All state is static, so concurrent encode calls overwrite each other's size, table and seed.
 */
public class TableEncoder {
    public static int size = 0;


    public static short emptyMarker = -1;
    public static short fullMarker = -3;
    private static final int fullRatio = 90;   //Fill up ratio (%)
    public static Random r;
    public static CodeTable table;
    public static int maxFilled;      //Maximum number of cells to fill
    public static long seed;

    static {
        r = new Random();

    }

    /**
     * @param table : Table
     * @param sd    : Pseudo Generator's seed
     * @return String
     */

    public static String encode(short[][] table, long sd) {
        // The table must be square, because table.length is used for both dimensions. It must also
        // be non-empty, since nextInt(0) throws IllegalArgumentException.
        size = table.length;
        TableEncoder.table = new CodeTable(table);
        seed = sd;
        // For example, size 10 gives (int)(10 * 10 * 0.9) = 90 cells.
        maxFilled = (int) (size * size * (fullRatio / 100f));

        //fill table matrix cells randomly
        CodeTable t = new CodeTable();
        // Reseeding makes the cell choices repeat for the same seed and size.
        r.setSeed(seed);
        char ch = ' ';
        String out = "";
        int index = 0;
        // Stops once an encoded character is NUL
        while (ch != '\0') {
            int i, j;
            boolean found = false;

            do {
                i = r.nextInt(size);
                j = r.nextInt(size);

                if (!t.filled[i][j] && t.filledCount < maxFilled) {
                    t.filled[i][j] = true;
                    t.values[i][j] = 0;
                    t.values[i][j] ^= 0;//LSB - 0
                    t.filledCount++;
                    found = true;
                }

            } while (!found);

            // Read the chosen cell of the source table once
            CodeTable source = TableEncoder.table;
            short value;
            // A cell already read gives emptyMarker, and after maxFilled reads every cell gives
            // fullMarker. A new cell gives its value XOR the output index; for example, 65 at
            // index 3 gives 66.
            if (source.visited[i][j]) {
                value = emptyMarker;
            } else if (source.visitedCount >= maxFilled) {
                value = fullMarker;
            } else {
                source.visited[i][j] = true;
                source.visitedCount++;
                value = (short) (source.values[i][j] ^ (short) index);
            }
            ch = (char) value;
            out += "" + ch;
            index++;
        }

        return out;
    }

}
