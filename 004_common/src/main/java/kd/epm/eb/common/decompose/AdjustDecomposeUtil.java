/*
 * Resolves decomposition values from the model cache and from stored base data.
 * loadAdjustAndDecomposeTrail turns an audit-trail member number into the number of a related
 * trail record. loadDatasetIdByDimensions turns the account in a dimension map into a dataset id.
 * Both methods start from a cached Member and fall back to a service query when the first source
 * gives nothing.
 */
package kd.epm.eb.common.decompose;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

public class AdjustDecomposeUtil {


    public static final String NUMBER_KEY = "number";

    /**
     * Value matched against the "use" field of audit-trail records in both queries of
     * loadAdjustAndDecomposeTrail.
     */
    public static final String USE = "40";

    public static String loadAdjustAndDecomposeTrail(IModelCacheHelper modelCacheHelper, String number){
        Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), number);
        if (member == null){
            return null;
        }
        // 先查当前线索的下级，再查上级线索的下级
        Long modelId = modelCacheHelper.getModelobj().getId();
        // The first pass looks for a record in the same model whose parent_id is this member's id
        // and whose use is USE. loadSingle yields one such record, and a non-blank number from it
        // ends the search.
        Long currentId = member.getId();
        String entityName = BasedataEnum.AUDITTRAIL.getEntityName();
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter useFilter = new QFilter("use", "=", USE);
        QFilter[] adjustFilter = {modelFilter, new QFilter("parent_id", "=", currentId), useFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id,number", adjustFilter);
        if (dynamicObject != null) {
            String adjustNumber = dynamicObject.getString(NUMBER_KEY);
            if (StringUtils.isNotBlank(adjustNumber)){
                return adjustNumber;
            }
        }
        // The second pass repeats the filter with the member's parent id, so it can return a
        // record at the member's own level. A missing record or a blank number here gives null.
        Long parent = member.getParentId();
        adjustFilter = new QFilter[]{modelFilter, new QFilter("parent_id", "=", parent), useFilter};
        dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id,name,number", adjustFilter);
        if (dynamicObject == null){
            return null;
        }
        String adjustNumber = dynamicObject.getString(NUMBER_KEY);
        if (StringUtils.isBlank(adjustNumber)){
            return null;
        }
        return adjustNumber;
    }

    public static Long loadDatasetIdByDimensions(IModelCacheHelper modelCacheHelper, Map<String, String> dimensions){
        if(modelCacheHelper == null || dimensions == null || !dimensions.containsKey(SysDimensionEnum.Account.getNumber())){
            // The method returns 0L, not null, for a missing helper, map or account entry, a blank
            // account number, or an unknown account member.
            return 0L;
        }
        String accountNumber = dimensions.get(SysDimensionEnum.Account.getNumber());
        if(StringUtils.isBlank(accountNumber)){
            return 0L;
        }
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        if(member == null){
            return 0L;
        }
        Long datasetId = member.getDatasetId();
        // When IDUtils.isNull reports the cached member's dataset id as unset, the dataset service
        // is queried by the account member's id, and that result is returned as it comes.
        if(IDUtils.isNull(datasetId)){
            datasetId = DatasetServiceHelper.getInstance().queryDatasetByAccountId(member.getId());
        }

        return datasetId;
    }
}
