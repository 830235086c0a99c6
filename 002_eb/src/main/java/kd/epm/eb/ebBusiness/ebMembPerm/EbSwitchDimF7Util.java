/*
 * Narrows the F7 list of a system tree dimension to the members the current user may read. The
 * form's beforeF7Select handler calls it; it looks up the dimension number, fetches readable
 * member ids for the model, and appends an id filter to the list.
 */
package kd.epm.eb.ebBusiness.ebMembPerm;

import java.util.Set;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;

/**
 * 更改树形维度的F7展示
 *
 * 使用方式：
 *    在表单中的 beforeF7Select 方法中编写
 *    EbSwitchDimF7Util.switchDimF7(beforeF7SelectEvent,  Long.valueOf(dimsBaseDataField.getDimId()),dimsBaseDataField.getDimensionNumber(),Long.valueOf(this.getModelId()));
 */

public class EbSwitchDimF7Util {

    public static void switchDimF7(BeforeF7SelectEvent beforeF7SelectEvent,Long dimId,String dimEntryKey,Long modelId){
        FormShowParameter showParameter=beforeF7SelectEvent.getFormShowParameter();

        // Entry keys that map to no system dimension enum leave the list unfiltered.
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByTreeNumber(dimEntryKey);
        if(dimensionEnum!=null){
            DynamicObject dim=QueryServiceHelper.queryOne("epm_dimension","number",new QFilter[]{new QFilter("id","=",dimId)});
            if(dim==null)
                return;
            // A null or 0 model id adds no filter.
            if(modelId==null || modelId.equals(0L))
                return;
            OperationContext context=OperationContext.get();
           // Filtering applies only during the getLookUpList operation; other operations leave the
           // list unchanged.
           if(context.getOpMethod().equals("getLookUpList")){
               Set<Long> hasPermMembs = DimMembPermHelper.getPermMembIds(dim.getString("number"),modelId,0l,DataPermTypeEnum.READ,true);
               // A null set adds no filter; a non-null set, even an empty one, limits the list to
               // those ids.
               if(hasPermMembs != null){
                   ((ListShowParameter) showParameter).getListFilterParameter().getQFilters().add(new QFilter("id","in",hasPermMembs));
               }
            }
        }
    }
}
