/*
 * Reads a table of 16-bit values from a binary stream. After a header, it reads rowCount rows of
 * columnCount big-endian shorts, row by row. It closes the stream whether or not reading succeeds.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ShortTableReader {

    // Header: int (ignored), flag byte whose low four bits give the column count, short row count
    public static short[][] readShortTable(InputStream inputStream) throws Exception {

        DataInputStream dataInputStream = null;

        try {
            dataInputStream = new DataInputStream(inputStream);
            dataInputStream.readInt();

            int flags = dataInputStream.readByte();
            // Read as unsigned, so the table can have 0 to 65535 rows.
            int rowCount = dataInputStream.readUnsignedShort();
            int columnCount = 0;

            // Each of the four low flag bits adds one column; for example, flags 0x0B gives three
            // columns.
            if ((flags & 0x1) != 0) {
                columnCount++;
            }
            if ((flags & 0x2) != 0) {
                columnCount++;
            }
            if ((flags & 0x4) != 0) {
                columnCount++;
            }
            if ((flags & 0x8) != 0) {
                columnCount++;
            }

            short[][] shortTable = new short[rowCount][columnCount];

            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    shortTable[i][j] = dataInputStream.readShort();
                }
            }

            return shortTable;

        } finally {
            if (dataInputStream != null) {
                // Closing the wrapper also closes the stream passed in; a short stream throws
                // EOFException out of the method.
                dataInputStream.close();
            }
        }
    }
}
