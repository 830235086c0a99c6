package kd.epm.eb.formplugin.multiSelOne;

import java.util.Map;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin;

public class MultiSelOneFormPlugin {

    public static FormShowParameter getMultiSelOneFormShowPram(RelQueryExecuteRecordPlugin relQueryExecuteRecordPlugin, Map items, String value) {
        // GAP: body to write
        return null;
    }
}
