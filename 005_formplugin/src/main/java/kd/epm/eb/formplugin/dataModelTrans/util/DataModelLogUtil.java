package kd.epm.eb.formplugin.dataModelTrans.util;

import kd.bos.db.FieldInfo;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DataModelLogUtil {

    public static void doSizeLog(DataModelInnerParam innerParam, DataModelCurrentLine currentLine, FieldInfo info) {
        // GAP: body to write
    }
}
