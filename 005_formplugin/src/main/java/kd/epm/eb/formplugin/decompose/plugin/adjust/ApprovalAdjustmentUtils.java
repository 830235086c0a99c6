/*
 * Builds the submenu entries for approval adjustment as maps with a localized "text" label and a
 * "name" command key, in insertion order.
 */
package kd.epm.eb.formplugin.decompose.plugin.adjust;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class ApprovalAdjustmentUtils {


    /**
     * With onlyRecord false there are two entries, adjust first and record second; with true only
     * the record entry is returned.
     */
    public static List<Map<String,Object>> getSubMenus(boolean onlyRecord){
        List<Map<String, Object> > subMenus= new LinkedList<>();
        if(!onlyRecord){
            Map<String,Object> subMenu1=new HashMap<>();
            subMenu1.put("text", getAdjustMenuCn());
            subMenu1.put("name", "openAdjustmementPage");
            subMenus.add(subMenu1);
        }
        Map<String,Object> subMenu2=new HashMap<>();
        subMenu2.put("text", getAdjustRecordMenuCn());
        subMenu2.put("name", "openAdjuestmementLogPage");
        subMenus.add(subMenu2);
        return subMenus;
    }

    private static String getAdjustRecordMenuCn(){
        // Loads a localized label by resource key and project, with the Chinese literal as the
        // default text.
        return ResManager.loadKDString("调整记录", "DynamicReportProcess_23", "epm-eb-formplugin", new Object[0]);
    }
    private static String getAdjustMenuCn(){
        return ResManager.loadKDString("审批调整", "DynamicReportProcess_24", "epm-eb-formplugin", new Object[0]);
    }
}
