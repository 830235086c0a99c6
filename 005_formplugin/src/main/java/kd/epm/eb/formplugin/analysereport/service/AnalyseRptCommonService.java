package kd.epm.eb.formplugin.analysereport.service;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class AnalyseRptCommonService {

    public static boolean numberFormatCheck(String number, Object view) {
        // GAP: body to write
        return false;
    }

    public static void updateUserAndRptRelation(Set set, Long fileId, Object modelid) {
        // GAP: body to write
    }

    public static DynamicObject[] getFileObj(List list) {
        // GAP: body to write
        return null;
    }
}
