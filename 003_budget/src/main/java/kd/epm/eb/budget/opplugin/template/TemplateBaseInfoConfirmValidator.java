/*
 * Checks each template entity when it is confirmed and records problems as error messages on that
 * entity. It first applies the number-format rule. Then it reports only the first of these: an
 * empty number, an empty name, or a number already used by another template of the same model
 * whose type is not in getWPTypes.
 */
package kd.epm.eb.budget.opplugin.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.utils.NumberCheckUtils;

/**
 * 模板基本信息确认时的编码、名称检查
 *
 */
public class TemplateBaseInfoConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            //编码规范校验
            String number = dy.getString("number");
            String msg;
            // The rule check's text is kept in msg and reported only when non-empty; because it
            // sits outside the chain below, one entity can get two messages.
            if (StringUtils.isNotEmpty(msg =NumberCheckUtils.checkNumberRule(number)) && msg.length() > 0) {
                this.addErrorMessage(dataEntity,msg);
            }

            // The existence query runs only when both number and name are present.
            if (StringUtils.isEmpty(dy.getString("number"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("模板编码不能为空。","TemplateBaseInfoConfirmValidator_1",  "epm-eb-budget",new Object[0]));
            }
            else if (StringUtils.isEmpty(dy.getString("name"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("模板名称不能为空。","TemplateBaseInfoConfirmValidator_2",  "epm-eb-budget",new Object[0]));
            }
            else if(QueryServiceHelper.exists("eb_templateentity_bg",new QFilter[]{new QFilter("number","=",dy.getString("number"))
                    .and(new QFilter("model","=",dy.getLong("model.id")))
                    .and(new QFilter("id","!=",dy.getLong("id")))
                    .and("templatetype","not in", TemplateTypeEnum.getWPTypes())})){
                // The id filter excludes the entity's own saved record, so re-confirming an
                // existing template is not a duplicate.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("模板编码已存在。","TemplateBaseInfoConfirmValidator_3",  "epm-eb-budget",new Object[0]));
            }
        }
    }

    @Override
    public String getEntityKey() {
        // This matches the entity the duplicate query searches.
        return "eb_templateentity_bg";
    }
}
