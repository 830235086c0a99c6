/*
 * Replaces the distribution record for one model and template. It deletes every
 * eb_distributionentity row matching both ids, then saves one new row linking them to the given
 * organisation member, with range value VALUE_10 and the given text name, and returns what the
 * save returns.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;

/**
 * 下发组织表
 */
public class DistrubutionRecordHelper {

    public static Object[] saveRecordForTemplateSetting(Long modelid, Long templateid, Long orgMemberid, String textname) {

        QFilter filter1 = new QFilter("model", "=", modelid);
        QFilter filter2 = new QFilter("template", "=", templateid);

        QFilter[] qFilters = new QFilter[]{filter1, filter2};
        // Deleting before saving means a repeated call replaces the earlier row for this model and
        // template instead of adding another one.
        DeleteServiceHelper.delete("eb_distributionentity", qFilters);

        DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("eb_distributionentity");
        dd.set("model", modelid);
        dd.set("template", templateid);
        dd.set("entity", orgMemberid);
        dd.set("memrangdecombo", RangeEnum.VALUE_10.getValue());
        dd.set("textname", textname);

        return SaveServiceHelper.save(new DynamicObject[]{dd});

    }

}
