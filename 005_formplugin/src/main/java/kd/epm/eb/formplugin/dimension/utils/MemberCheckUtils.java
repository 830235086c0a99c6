/*
 * Decides whether a set of dimension members is still free of references or is made of leaves, by
 * running a series of checks against disabled members, data quotes, adjustment bills, applied
 * templates and control data, or by querying member structure tables. The public checkIsLeaf and
 * getIsLeaf each create a LogStats, delegate to a private worker that adds a mark after each
 * check, and log the collected marks in a finally block, so timings are logged even when a check
 * throws. checkIsAllLeaf works on its own and runs two SQL queries against the two member
 * structures. Instances hold no state, so get() simply returns a fresh one.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteShrekDataCheck;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

public class MemberCheckUtils {

    private static final Log log = LogFactory.getLog(MemberCheckUtils.class);

    public static MemberCheckUtils get() {

        return new MemberCheckUtils();
    }

    /**
     * Returns true without running any check when the model or dimension id is null or the member
     * set is null or empty, so "nothing to check" counts as passing.
     */
    public boolean checkIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {

        if ((IDUtils.isNull(modelId)) || IDUtils.isNull(dimensionId)
                || (memberIds == null || memberIds.isEmpty())) {
            return true;
        }

        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-checkIsLeaf.");
        try {
            return $checkIsLeaf(modelId, dimensionId, viewId, memberIds, stats);
        }
        finally {
            stats.add("end-checkIsLeaf.");
            log.info(stats.toString());
        }
    }

    /**
     * Returns an empty set on a null model or dimension id or an empty member set; otherwise the
     * worker returns the members that any of its three checks found, and modelCache is passed only
     * to the adjustment-bill check.
     */
    public Set<Long> getIsLeaf(Long modelId, Long dimensionId, Long viewId,Set<Long> memberIds, IModelCacheHelper modelCache) {
        if ((IDUtils.isNull(modelId)) || IDUtils.isNull(dimensionId)
                || (memberIds == null || memberIds.isEmpty())) {
            return Collections.emptySet();
        }
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-getIsLeaf.");
        try {
            return getIsLeaf(modelId, dimensionId, viewId, memberIds, modelCache, stats);
        }
        finally {
            stats.add("end-getIsLeaf.");
            log.info(stats.toString());
        }
    }

    /**
     * The checks run in a fixed order and stop at the first hit, returning false, so the cheaper
     * or more likely checks placed earlier spare the later ones; true means no member was found in
     * any of the six checks.
     */
    private boolean $checkIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, LogStats stats) {

        if ((IDUtils.isNull(modelId)) || IDUtils.isNull(dimensionId)
                || (memberIds == null || memberIds.isEmpty())) {
            return true;
        }

        Object[] destIdsAry = memberIds.toArray();
        // Business models are looked up from the view id and feed the quote, adjustment, and both
        // control checks; dataset ids are looked up only when business models exist, otherwise the
        // template check gets an empty set.
        Set<Long> busModelIds = new HashSet<>(BusinessModelServiceHelper.getInstance().getBusModelIdsByViewId(viewId));
        Set<Long> datasetIds = Collections.emptySet();
        if(CollectionUtils.isNotEmpty(busModelIds)){
            datasetIds = new HashSet<>(DatasetServiceHelper.getDataSetIdByBusModelIds(busModelIds));
        }

        // 1、存在于禁用成员
        boolean re = CheckMemberDisableUtils.get().checkDisableMember(modelId,dimensionId, destIdsAry);
        stats.add("end-check-disable.");
        if (re) {
            return false;
        }

        // 2、存在于数据引用
        CheckQuote checkQuote = new CheckQuote(modelId,dimensionId, viewId,memberIds, MemberTypeEnum.MEMBER);
        checkQuote.setBusModelIds(busModelIds);
        Set<Long> checkMemberIds = QuoteShrekDataCheck.get().checkQuote(checkQuote);
        // A null or empty result from the quote check means no member is referenced in data.
        re = checkMemberIds != null && !checkMemberIds.isEmpty();
        stats.add("end-check-quote.");
        if (re) {
            return false;
        }

        // 3、存在于调整单
        re = CheckAdjustUtils.get().checkAdjustBill(modelId,busModelIds, destIdsAry);
        stats.add("end-check-adjustBill.");
        if (re) {
            return false;
        }

        // 4、存在于应用模板
        re = CheckApplyUtils.get().checkApplyTemplate(modelId,dimensionId, datasetIds, destIdsAry);
        stats.add("end-check-applyTemplate.");
        if (re) {
            return false;
        }
        // 5、存在于管控
        CheckControlUtils controlUtils = CheckControlUtils.get();
        re = controlUtils.checkControlMapping(modelId,busModelIds, destIdsAry);
        stats.add("end-check-controlMapping.");
        if (re) {
            return false;
        }

        re = controlUtils.checkControlRecord(modelId,busModelIds, destIdsAry);
        stats.add("end-check-controlRecord.");
        if (re) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否有成员存在于引用关系中
     */
    private Set<Long> getIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, IModelCacheHelper modelCache, LogStats stats) {

        if ((IDUtils.isNull(modelId)) || IDUtils.isNull(dimensionId)
                || (memberIds == null || memberIds.isEmpty())) {
            return Collections.emptySet();
        }
        // The adjustment-bill check here takes the loaded model and dimension objects rather than
        // their ids, so both are read from cache first.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension");
        Object[] destIdsAry = memberIds.toArray();

        // A LinkedHashSet drops members reported by more than one check and keeps the order in
        // which the checks found them; unlike checkIsLeaf, all three checks always run and there
        // are no template or control checks.
        Set<Long> isLeaf = Sets.newLinkedHashSet();

        // 1、存在于禁用成员
        isLeaf.addAll(CheckMemberDisableUtils.get().getDisableMember(modelId,dimensionId,destIdsAry));
        stats.add("end-check-disable.");
        // 2、存在于数据引用
        CheckQuote checkQuote = new CheckQuote(modelId,dimensionId,memberIds);
        isLeaf.addAll(QuoteShrekDataCheck.get().checkQuote(checkQuote));
        stats.add("end-check-quote.");
        // 3、存在于调整单
        isLeaf.addAll(CheckAdjustUtils.get().getAdjustBill(model,dimension,destIdsAry,modelCache));
        stats.add("end-check-adjustBill.");
        return isLeaf;
    }

    /**
     * 判断指定成员集中的底层成员在另一套结构中是否也为底层成员
     *
     * @param modelId     模型id
     * @param dimensionId 维度id
     * @param viewId      视图id
     * @param memberIds   成员集
     * @return 存在此类底层成员时返回true，否则返回false
     */
    public boolean checkIsAllLeaf(Long modelId, Long dimensionId,Long viewId , Set<Long> memberIds) {

        // Bad input yields false here, the opposite of checkIsLeaf, because the result means "such
        // a leaf exists".
        if ((IDUtils.isNull(modelId)) || IDUtils.isNull(dimensionId) || memberIds == null || memberIds.size() == 0) {
            return false;
        }
        DynamicObject view = null;
        // Without a view id the view stays null and is treated as having the system view, so the
        // first query goes to t_eb_structofent.
        if(IDUtils.isNotNull(viewId)){
            view =  BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview");
        }


        SqlBuilder sql = new SqlBuilder();
        Set<Long> leafIds = Sets.newHashSetWithExpectedSize(memberIds.size());
        // 查询指定成员集中的底层成员
        boolean hasSysView = view==null?true:View.checkHasSysView(view);


        // The two branches swap the tables: with the system view, leaves are first taken from
        // t_eb_structofent and then looked for among view members of top-level views (fparentid =
        // 0); otherwise they are taken from the given view's t_eb_viewmember rows and then looked
        // for in t_eb_structofent. E.g. members {1,2,3} with only 2 a leaf in the first table give
        // leafIds {2}, and the result is true only if 2 is also a leaf in the other table.
        if(hasSysView){
            sql.append("select fid from t_eb_structofent where fmodelid = ? and fdimensionid = ?", modelId, dimensionId);
            sql.append(" and ").appendIn("fid" ,memberIds.toArray());
            sql.append(" and fisleaf = '1'");
        }else{
            sql.append("select fmemberid as fid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewId = ?"
                    ,modelId,dimensionId,viewId);
            sql.append(" and ").appendIn("fmemberid" ,memberIds.toArray());
            sql.append(" and fisleaf = '1'");
        }


        // A null DataSet is skipped, leaving leafIds empty; try-with-resources closes the DataSet
        // after reading.
        try (DataSet ds = DB.queryDataSet("queryLeafMember", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    leafIds.add(row.getLong("fid"));
                }
            }
        }
        // When no member is a leaf in the first structure, the second query is skipped and the
        // method returns false.
        if (!leafIds.isEmpty()) {
            // 查询这些底层成员在另一套结构中是否也为底层成员
            sql = new SqlBuilder();
            if(hasSysView){
                // Only existence matters, so one row is enough.
                sql.append("select top 1 fmemberid from t_eb_viewmember where fmodelid = ? and fdimensionid = ?", modelId, dimensionId);
                sql.append(" and fviewid in (select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ? and fparentid = 0)"
                        , modelId, dimensionId);
                sql.append(" and ").appendIn("fmemberid", leafIds.toArray());
                sql.append(" and fisleaf = '1'");

            }else {
                sql.append("select top 1 fid from t_eb_structofent where fmodelid = ? and fdimensionid = ?", modelId, dimensionId);

                sql.append(" and ");
                sql.appendIn("fid", leafIds.toArray());
                sql.append(" and fisleaf = '1'");
            }
            try (DataSet ds = DB.queryDataSet("queryLeafMember", BgBaseConstant.epm, sql)) {
                // Any returned row means at least one member is a leaf in both structures.
                if (ds != null && ds.hasNext()) {
                    return true;
                }
            }
        }

        return false;
    }
}
