/*
 * Checks each record before save. Its number must pass the shared number rule, and no other record
 * of the same model may have the same number. No other record of the same model may have the same
 * name either, which is narrowed to the same parent when the entity has a parent field. All
 * problems found for one record are joined into a single error on it.
 */
package kd.epm.eb.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 公共操作校验器
 */
public class BgCommonSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Each entity of the batch is checked, and any error is attached to that entity.
        for (ExtendedDataEntity dataEntity : dataEntities) {
        DynamicObject dot = dataEntity.getDataEntity();

        Long id = dot.getLong("id");
        DynamicObject model = (DynamicObject)dot.get("model");
        QFilter filter1 = new QFilter("number","=",dot.getString("number"));
        QFilter filter2 = new QFilter("name","=",dot.getString("name"));
        QFilter filter3 = new QFilter("model","=",model.getLong("id"));
        QFilter filter5 = new QFilter("id","!=",id);
        // The parent filter is built only when the entity type has a parent property, so names
        // clash only under the same parent.
        IDataEntityProperty property = dot.getDataEntityType().getProperties().get("parent");
        QFilter filter6 = null;
        if(property !=null){
            filter6 = new QFilter("parent","=", dot.getLong("parent.id"));
        }
        StringBuilder msg = new StringBuilder() ;
        String numberCheck = NumberCheckUtils.checkNumberRule(dot.getString("number"));
        if (StringUtils.isNotEmpty(numberCheck)){
            msg.append(numberCheck);
        }
        // A record whose id already exists is being edited, so the filter excluding its own id is
        // added; for a new record that slot is left null.
        boolean isedit = QueryServiceHelper.exists(getEntityKey(),id);
        if (QueryServiceHelper.exists(getEntityKey(),new QFilter[]{filter1,filter3, isedit?filter5:null})){
            msg.append(ResManager.loadKDString("编码重复。", "BgCommonSaveValidator_0", "epm-eb-opplugin", new Object[0]));
        }
        if (QueryServiceHelper.exists(getEntityKey(),new QFilter[]{filter2,filter3, filter6,isedit?filter5:null})){
            msg.append(ResManager.loadKDString("名称重复。", "BgCommonSaveValidator_1", "epm-eb-opplugin", new Object[0]));
        }
        if(msg.length()>0){
            this.addErrorMessage(dataEntity,msg.toString());
        }
        }
    }
}
