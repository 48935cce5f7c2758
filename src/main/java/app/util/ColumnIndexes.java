package app.util;

import java.util.Objects;

public abstract class ColumnIndexes {

    /**
     * Returns the index for a file column.
     * 
     * @param columnName the column name
     * @param index the position from which matching starts
     * @return the column index, -1 for a null name, -2 if no column matched
     */
    public static int getColumnIndex(Object columnName, int index) {
        Objects.checkIndex(index, 6);
        if (columnName == null) {
            return -1;
        }
        // Cases fall through, so matching starts at index and checks only later names. ("_size",
        // 0) gives 1, while ("_display_name", 1) gives -2. Index 5 is accepted and always gives
        // -2.
        switch (index) {
            case 0:
                if (columnName.equals("_display_name")) {
                    return 0;
                }
            case 1:
                if (columnName.equals("_size")) {
                    return 1;
                }
            case 2:
                if (columnName.equals("_data")) {
                    return 2;
                }
            case 3:
                if (columnName.equals("_id")) {
                    return 3;
                }
            case 4:
                if (columnName.equals("flags")) {
                    return 4;
                }
            default:
                return -2;
        }
    }
}
