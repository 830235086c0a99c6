package kd.epm.eb.common.utils.excel;

import java.util.List;

public class BgExcelReader {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }

    public List<List<String>> readString(int value, int value2, int value3) {
        // GAP: body to write
        return null;
    }
}
