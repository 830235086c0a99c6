package kd.epm.eb.business.template;

import java.util.List;

public class ApplyTemplateHelper {

    public static void addColumnsToEntryTable(List collect, String tableName) {
        // GAP: body to write
    }

    public static String createBillEntityTable(List collect, String tablename) {
        // GAP: body to write
        return null;
    }
}
