package kd.epm.eb.formplugin.rulebatch;

import kd.bos.form.CloseCallBack;

public class RuleBatchListUtils {

    public static void open(Object view, RuleBatchListPageContextPojo ruleBatchListPageContextPojo, CloseCallBack closeCallBack) {
        // GAP: body to write
    }
}
