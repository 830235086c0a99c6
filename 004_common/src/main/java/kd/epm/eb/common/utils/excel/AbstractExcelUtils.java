package kd.epm.eb.common.utils.excel;

public abstract class AbstractExcelUtils {

    public void close(Object value) {
        // GAP: body to write
    }
}
