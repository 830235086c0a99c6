/*
 * Seeds a model with default business-rule data: a tree of epm_bizrulecatalog nodes taken from
 * BizRuleCatalogEnum, and one eb_bizruleglobalenable record. setDefaultNode runs the catalog step
 * first. It shares a map from catalog number to saved id, which lets child nodes find their
 * parent's id. preBizRule does not read that map.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.BizRuleCatalogEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class BizRuleCatalogServiceHelper {

    public static void setDefaultNode(DynamicObject model, ApplicationTypeEnum app) {
        Map<String, Long> map = new HashMap<>();
        preBizRuleCatalog(model, app, map);
        preBizRule(model, app, map);
    }

    private static void preBizRule(DynamicObject model, ApplicationTypeEnum app, Map<String, Long> map) {
        BizRuleCatalogServiceHelper.preBizRuleGlobalEnable(model.getLong("id"));
    }

    /**
     * Saves one record at version 1 with global enable on, named by the current time formatted for
     * the user.
     */
    public static void preBizRuleGlobalEnable(long modelId) {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("eb_bizruleglobalenable");
        rec.set("model", modelId);
        rec.set("version", 1);
        rec.set("globalenable", true);
        rec.set("name", TimeServiceHelper.formatUserNow());
        SaveServiceHelper.save(rec.getDynamicObjectType() ,new Object[]{rec});
    }

    public static void upgradeAllModel() {}

    private static void preBizRuleCatalog(DynamicObject model, ApplicationTypeEnum app, Map<String, Long> map) {
        int maxLevel;
        // EB and BGMD get only level-0 nodes; all other applications get levels 0 to 4.
        if (app == ApplicationTypeEnum.EB || app == ApplicationTypeEnum.BGMD) {
            maxLevel = 0;
        } else {
            maxLevel = 4;
        }

        // Looping by level saves each lower level, and puts its ids in the map, before any child
        // that needs them; a parent on a level never created resolves to null.
        for (int i = 0; i <= maxLevel; i++) {
            for(BizRuleCatalogEnum bizRuleCatalogEnum : BizRuleCatalogEnum.values()) {
                if (bizRuleCatalogEnum.getLevel() != i) {
                    continue;
                }

                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("epm_bizrulecatalog");
                obj.set("number", bizRuleCatalogEnum.getNumber());
                obj.set("name", bizRuleCatalogEnum.getName());
                obj.set("model", model.get("id"));
                obj.set("longnumber", 1);
                obj.set("status", "C");
                obj.set("enable", 1);
                obj.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
                obj.set("createtime", TimeServiceHelper.getCurrentSystemTime());
                obj.set("isleaf", 0);
                obj.set("level", i);
                if (bizRuleCatalogEnum.getParent() != null) {
                    // Takes the parent id saved earlier in this run.
                    obj.set("parent", map.get(bizRuleCatalogEnum.getParent()));
                } else {
                    obj.set("parent", 0);
                }

                DynamicObject[] parent = SaveServiceHelper.save(new DynamicObject[]{obj});
                // Records the saved id for child lookups; a duplicate catalog number would
                // overwrite the earlier id.
                map.put(bizRuleCatalogEnum.getNumber(), parent[0].getLong("id"));
            }
        }
    }
}
