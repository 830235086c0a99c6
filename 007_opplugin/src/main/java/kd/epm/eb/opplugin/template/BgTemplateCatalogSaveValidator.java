/*
 * Checks a catalog record before save and collects the failures into one error message on the
 * first entity. It checks the number format first. It then checks length limits that combine the
 * parent's full name with the new name, and the parent's long number with the new number. Last, it
 * checks that the number and the name are unique within the same model, using existence queries
 * against the entity named by entityKey. setEntityKey must be called before validate runs, because
 * every query uses that name.
 */
package kd.epm.eb.opplugin.template;

import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预算模板目录保存校验
 */
public class BgTemplateCatalogSaveValidator extends AbstractValidator {
    /**
     * Entity name used in each existence query; it stays null until setEntityKey is called.
     */
    private String entityKey;

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        Long id = dot.getLong("id");
        DynamicObject model = (DynamicObject) dot.get("model");

        // The number check combines number and model, while the name check combines name, model
        // and an id other than this record's own.
        QFilter filter1 = new QFilter("number", "=", dot.getString("number"));
        QFilter filter2 = new QFilter("name", "=", dot.getString("name"));
        QFilter filter3 = new QFilter("model", "=", model.getLong("id"));
        QFilter filter5 = new QFilter("id", "!=", id);

        StringBuilder msg = new StringBuilder();
        // A non-empty result means the number breaks the rule; it and later messages are appended
        // without separators.
        String numberCheck = NumberCheckUtils.checkNumberRule(dot.getString("number"));
        if (StringUtils.isNotEmpty(numberCheck)) {
            msg.append(numberCheck);
        }

        // 名称长度
        OrmLocaleValue fullname = (OrmLocaleValue)dot.get("parent.fullname");
        String longnumber = (String)dot.get("parent.longnumber");
        // Each locale of the parent's full name is checked, and one extra character is counted for
        // the separator, so a 45-character parent name allows names up to 4 characters
        // (45+4+1=50), while 5 fails. The name is only checked when the parent has a full name.
        if(fullname != null && fullname.size() > 0){
            String name = dot.getString("name");
            if (StringUtils.isNotEmpty(name)) {
                Set<String> keySet = fullname.keySet();
                for(Iterator<String> iterator = keySet.iterator();iterator.hasNext();){
                    String s = iterator.next();
                    String parentname = fullname.get(s);
                    if((parentname.length() + name.length() + 1) > 50){
                        msg.append(ResManager.loadKDString("名称超长。", "BgTemplateCatalogSaveValidator_2", "epm-eb-opplugin"));
                        break;
                    }
                }
            } else {
                msg.append(ResManager.loadKDString("名称不能为空。", "BgTemplateCatalogSaveValidator_2", "epm-eb-opplugin"));
            }
        }

        // 编码长度
        if (StringUtils.isNotEmpty(longnumber)) {
            String number = dot.getString("number");
            // Same rule for numbers: a 40-character parent long number leaves room for at most 9
            // characters (40+1+9=50).
            if ((number.length() + 1 + longnumber.length()) > 50) {
                msg.append(ResManager.loadKDString("编码超长。", "BgTemplateCatalogSaveValidator_3", "epm-eb-opplugin"));
            }
        }

        // 编码重复
        boolean isedit = QueryServiceHelper.exists(this.entityKey, id);
        if(!isedit){
            boolean numissuccess = QueryServiceHelper.exists(entityKey, new QFilter[]{filter1,filter3});
            if (numissuccess) {
                msg.append(ResManager.loadKDString("编码重复。", "BgTemplateCatalogSaveValidator_0", "epm-eb-opplugin"));
            }
        }

        // 名称重复
        boolean nameissuccess = QueryServiceHelper.exists(entityKey, new QFilter[]{filter2, filter3, filter5});
        if (nameissuccess) {
            msg.append(ResManager.loadKDString("名称重复。", "BgTemplateCatalogSaveValidator_1", "epm-eb-opplugin"));
        }

        // Every collected message goes onto the first entity as a single error.
        if (msg.length() > 0) {
            addErrorMessage(dataEntities[0], msg.toString());
        }
    }

    @Override
    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
