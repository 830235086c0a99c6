/*
 * Attaches an imported model to its main model in epm_model. The main model's level is raised when
 * needed. The imported model then gets its parent number, a level one below, its description and
 * sync details, and is saved. The class is a stateless eager singleton.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubImportParam;

/**
 * 主子体系的工具方法.
 */
public class MainSubModelUtil {

    private static final MainSubModelUtil INSTANCE = new MainSubModelUtil();

    private MainSubModelUtil() {
    }

    public static MainSubModelUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 子体系导入（同步）完成前，把导入的体系挂到主体系下：上级编码、层级、描述和同步信息；
     * 主体系若还不是主体系层级，一并更新.
     */
    public void modifyMainModel(DataModelImportParam importParam) {
        // A null or 0 target id, an import that is not main/sub, or an empty parent number leaves
        // everything untouched.
        if (importParam == null || importParam.getToModelID() == null || importParam.getToModelID() == 0L) {
            return;
        }
        DMMainSubImportParam mainSubParam = importParam.getMainSubImportParam();
        if (mainSubParam == null || !mainSubParam.isMainSubModel() || StringUtils.isEmpty(mainSubParam.getParentNumber())) {
            return;
        }
        // Levels start at 1: a parent level of 0 is treated as 1, so the imported model ends at
        // level 2.
        int parentLevel = Math.max(mainSubParam.getParentLevel(), 1);
        DynamicObject parent = BusinessDataServiceHelper.loadSingle("epm_model", "id,level",
                new QFilter("shownumber", "=", mainSubParam.getParentNumber()).toArray());
        // The level is raised only upward: with a parent level of 3 and the main model stored at
        // 2, the main model becomes 3 and the import 4. A main model not found by shownumber is
        // skipped, but the import is still updated.
        if (parent != null && parent.getInt("level") < parentLevel) {
            BgmdMainSubControlHelper.getInstance().updateMainSubModelLevel(Collections.singleton(parent.getLong("id")), parentLevel);
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(importParam.getToModelID(), "epm_model",
                "id,parentnumber,level,description,syncdate,syncstatus,lastsyncuser");
        if (model == null) {
            return;
        }
        model.set("parentnumber", mainSubParam.getParentNumber());
        model.set("level", parentLevel + 1);
        // An empty description keeps the stored one.
        if (StringUtils.isNotEmpty(mainSubParam.getDescription())) {
            model.set("description", mainSubParam.getDescription());
        }
        // Without a sync date from the import, TimeServiceHelper.now() is used.
        model.set("syncdate", mainSubParam.getSyncDate() == null ? TimeServiceHelper.now() : mainSubParam.getSyncDate());
        model.set("syncstatus", "0");
        model.set("lastsyncuser", mainSubParam.getExecuteUserId());
        SaveServiceHelper.update(new DynamicObject[]{model});
    }
}
