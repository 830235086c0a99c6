/*
 * Checks a business rule catalog before saving: number and name must be non-empty, a new record's
 * number must be unique within its model, and the name must be unique within the model and differ
 * from the localized catalog label. Only the first data entity is checked. Duplicate and
 * reserved-name problems are collected into one message, while an empty number or name reports at
 * once and stops.
 */
package kd.epm.eb.budget.opplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BizRuleCatalogSaveValidator  extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only dataEntities[0] is validated; further entities in the same batch are not examined.
        DynamicObject dyObj = dataEntities[0].getDataEntity();

        String number = dyObj.get("number").toString();
        if (StringUtils.isEmpty(number)) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("编码不能为空。", "BizRuleCatalogSaveValidator_0", "epm-eb-budget", new Object[0]));
            return;
        }

        String name = dyObj.get("name").toString();
        if (StringUtils.isEmpty(name)) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("名称不能为空。", "BizRuleCatalogSaveValidator_1", "epm-eb-budget", new Object[0]));
            return;
        }

        // The model reference is read without a null check, so a catalog without a model cannot
        // pass this point.
        Long id = dyObj.getLong("id");
        DynamicObject model = (DynamicObject) dyObj.get("model");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter modelFilter = new QFilter("model", "=", model.getLong("id"));

        StringBuilder msg = new StringBuilder();
        // A record already stored under this id counts as an edit, and edits skip the number
        // check, so changing a number on edit is not checked for duplicates here.
        boolean isEdit = QueryServiceHelper.exists("epm_bizrulecatalog", id);
        if(!isEdit){
            // 编码模型内不重复
            boolean numberFlag = QueryServiceHelper.exists("epm_bizrulecatalog", new QFilter[] { numberFilter, modelFilter });
            if (numberFlag) {
                // Example: a new catalog numbered "root" in a model that already has a "root" row
                // gets the reserved-word message rather than the plain duplicate one.
                if(number.equals("root")){
                    msg.append(ResManager.loadKDString("编码不能为保留字‘root’。", "BizRuleCatalogSaveValidator_4", "epm-eb-budget", new Object[0]));
                }else{
                    msg.append(ResManager.loadKDString("编码重复。", "BizRuleCatalogSaveValidator_2", "epm-eb-budget", new Object[0]));
                }

            }
        }

        // 名称模型内不重复
        QFilter nameFilter = new QFilter("name", "=", name);
        // Excluding the record's own id lets an edit keep its name, and excluding "root" rows lets
        // a name match the root catalog.
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter noRootFilter = new QFilter("number", "!=", "root");
        boolean nameFlag = QueryServiceHelper.exists("epm_bizrulecatalog",
                new QFilter[] { nameFilter, modelFilter, idFilter, noRootFilter });
        if (nameFlag) {
            msg.append(ResManager.loadKDString("名称重复。", "BizRuleCatalogSaveValidator_3", "epm-eb-budget", new Object[0]));
        }

        // The reserved name is the localized label, so which text is blocked follows the current
        // language.
        String catalog = ResManager.loadKDString("业务规则分类", "BizRuleListPlugin_6", "epm-eb-formplugin", new Object[0]);
        if(name.equals(catalog)){
            msg.append(ResManager.loadResFormat("名称不能为保留字‘%1’。","BizRuleCatalogSaveValidator_5", "epm-eb-budget", new Object[]{catalog}));
        }

        // Several problems, such as a duplicate number and a duplicate name, end up joined in one
        // error on the first entity.
        if (msg.length() > 0) {
            this.addErrorMessage(dataEntities[0], msg.toString());
        }

    }

    @Override
    public String getEntityKey() {
        return "epm_bizrulecatalog";
    }
}
