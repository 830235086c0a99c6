package kd.epm.eb.formplugin.dataModelTrans.util;

public class DataModelIsLeafUtil {

    public static void repairDimMemberLeafStatus(Long toModelID, boolean value) {
        // GAP: body to write
    }
}
