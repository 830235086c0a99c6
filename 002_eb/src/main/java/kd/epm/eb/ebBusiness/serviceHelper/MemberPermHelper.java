/*
 * Answers model-permission questions for a user. Both permission paths build the same subject set:
 * the user's groups from UserDistributeServiceHelper plus the user's own id. They then match that
 * set against the user entries of epm_modelperm records. getLimitedModelListByUser keeps its
 * result in ThreadCache, keyed by user and application type, and narrows the permitted model ids
 * through epm_model by report type. ifUserHasRootPermByModel scans the permission rows of one
 * model, and BuildPCRelation only hands off to MemberPermSpreadLogic.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class MemberPermHelper {


    /**
     * A new MemberPermSpreadLogic is created on each call; the parent-to-children map comes
     * entirely from it.
     */
    public static Map<Long,List<Long>> BuildPCRelation(DynamicObjectCollection doc){

        MemberPermSpreadLogic mp =new MemberPermSpreadLogic();
        return mp.BuildPCRelation(doc);
    }

    /**
     * Wraps a single condition in the one-element array form that loadFromCache takes.
     */
    private static QFilter[] getRptModelQFilter(QFilter filter)
    {
        QFilter[] filters = new QFilter[1];
        filters[0] = filter;
        return filters;
    }

    /**
     * 获取用户获取权限的模型id列表, 包含用户所在用户组权限
     */
    public static Set<Long> getLimitedModelListByUser() {
        return getLimitedModelListByUser(null);
    }

    /**
     * The cache key joins "limit_model_", the user id and the application, so a null application
     * becomes the text "null" and gets its own entry, separate from each enum value; a repeated
     * call with the same key reuses the stored set instead of querying again.
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application){
        long userId = UserUtils.getUserId();
        return ThreadCache.get("limit_model_" +userId+application, () -> {
            Set<Long> modelIds = new HashSet<>(16);
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            // The user id is added to the group ids so that permission entries naming the user
            // directly match, as well as those naming one of its groups.
            groupIds.add(userId);
            QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
            QFilter qFilter = null;
            if (application != null) {
                // BGBD accepts models whose reporttype is the EB index or the BGMD index, any
                // other application filters on its own index, and a null application leaves the
                // report type unrestricted.
                if (application ==ApplicationTypeEnum.BGBD) {
                    qFilter = new QFilter("reporttype", "=",ApplicationTypeEnum.EB.index)
                            .or(new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.index));
                }else {
                    qFilter = new QFilter("reporttype", "=", application.index);
                }
            }

            QFilter[] filters = MemberPermHelper.getRptModelQFilter(filter);
            BusinessDataServiceHelper.loadFromCache("epm_modelperm","model.id",filters).values().forEach((p) ->
                modelIds.add(p.getLong("model.id"))
            );
            // The id restriction becomes the only condition when no report type was chosen,
            // otherwise it is ANDed onto the report-type condition.
            if (qFilter == null) {
                qFilter = new QFilter("id", "in", modelIds);
            }else {
                qFilter.and(new QFilter("id", "in", modelIds));
            }
            Set<Long> limitModelList = new HashSet<>(16);
            BusinessDataServiceHelper.loadFromCache("epm_model", "id", new QFilter[]{qFilter}).values().forEach((p ) -> limitModelList.add(p.getLong("id")));
            return limitModelList;
        });

    }
    public static boolean ifUserHasRootPermByModel(long userId,String modelId) {
        // When the system property isGalaxySystem equals "true" in any letter case, the answer is
        // false without any query.
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            return false;
        }else {
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            groupIds.add(userId);
            // The model id arrives as a string and is converted with IDUtils.toLong before
            // filtering.
            QFilter filter1 = new QFilter("model", "=", IDUtils.toLong(modelId));

            try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermHelper.ifUserHasRootPermByModel", "epm_modelperm",
                    "id,modelpermentry.eusers.id", new QFilter[]{filter1}, null)) {
                // Returns true at the first permission row whose user entry id is in the subject
                // set; try-with-resources closes the DataSet on that early return as well.
                for( Row row : ds ) {
                    if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))){
                        return true ;
                    }
                }
            }
            return  false;
        }

    }
}
