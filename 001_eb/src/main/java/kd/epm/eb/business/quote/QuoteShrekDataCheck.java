/*
 * Decides whether dimension members or a whole dimension of a model are referenced by stored
 * multidimensional data, by non-preset members or by templates. Both public entry points first
 * drop member types that need no check, then call _checkQuote. _checkQuote sends member checks to
 * checkShrekData; for dimensions it runs checkDimensionData and also a data check on the
 * dimension's root member. checkShrekData keeps only leaf members, picks the datasets to search,
 * and asks the OLAP helpers which member numbers have data, giving a map of member number to id.
 * Each entry point records its steps in a LogStats and logs it in a finally block.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 *  多维数据库引用检查
 */
public class QuoteShrekDataCheck extends AbstractQuoteCheck {

    /**
     * Builds a new checker on every call instead of sharing one instance.
     */
    public static QuoteShrekDataCheck get() {
        return new QuoteShrekDataCheck();
    }


    /**
     *  检查多维库数据引用情况
     * @param checkQuote 检查条件
     * @return  引用信息
     */
    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkDataQuote.");

        // Only variables and views are skipped here. checkQuoteResult also skips business models,
        // datasets and attribute values; here those types reach _checkQuote, which returns an
        // empty map for any type other than member or dimension.
        if (checkQuote.getMemberType() == MemberTypeEnum.VARIABLE.getType() || checkQuote.getMemberType() == MemberTypeEnum.VIEW.getType()) {
            stats.addInfo("variable or view not check shrek data.");
            return Collections.emptySet();
        }
        try {
            // The set holds ids, the map's values. After a dimension check it can mix the
            // dimension id with ids of leaf members that have data.
            Map<String, Long> existMembers = _checkQuote(checkQuote,stats);
            return new HashSet<>(existMembers.values());
        } finally {
            stats.addInfo("end-checkDataQuote.");
            log.info(stats.toString());
        }
    }

    /**
     * Returns early on an empty id list for every member type, so a dimension check also needs at
     * least one id. The returned map may be the immutable empty map.
     */
    private Map<String, Long> _checkQuote(@NotNull CheckQuote checkQuote,LogStats stats) {
        if (checkQuote.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            return Collections.emptyMap();
        }

        Map<String, Long> result;
        if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
            result = this.checkShrekData(checkQuote,stats);
        } else if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()) {
            result =  this.checkDimensionData(checkQuote,stats);
            try {
                // The copy is turned into a member check with child members on, and its id list is
                // refilled with the dimension's root member id only.
                CheckQuote _cloneCheck = (CheckQuote) checkQuote.clone();
                // 检查维度根成员及其下级成员的数据
                _cloneCheck.setMemberType(MemberTypeEnum.MEMBER.getType());
                _cloneCheck.setCheckChild(true);
                _cloneCheck.getMemberIds().clear();
                IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
                Dimension _dimension = modelCache.getDimension(_cloneCheck.getDimensionId());
                // The root member is the one whose number equals the dimension's number.
                _cloneCheck.getMemberIds().add(_dimension.getMember(_dimension.getNumber()).getId());
                Map<String, Long> _result = this.checkShrekData(_cloneCheck,stats);
                // Data hits are merged into the dimension result by number. The map can then hold
                // the dimension's number next to member numbers.
                result.putAll(_result);
            } catch (CloneNotSupportedException ex) {
               // If cloning fails, only the dimension-level result from checkDimensionData is
               // returned and the member data check is skipped.
               log.error("checkQuote-clone-error:", ex);
            }
        } else {
            result =Collections.emptyMap();
        }
        return result;
    }


    /**
     *  检查维度成员
     */
    private Map<String,Long> checkShrekData(@NotNull CheckQuote checkQuote,LogStats stats) {
        // Called first, before the member ids are read from the same CheckQuote below.
        getChildren(checkQuote);
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        // If the view id does not resolve, view is null and members are looked up in the whole
        // dimension instead.
        View view = dimension.getView(checkQuote.getViewId());
        // 多维库数据的引用检查
        Map<String, Long> memberMap = Maps.newLinkedHashMap();

        List<Member> members;
        if (view == null) {
            members = dimension.getMemberByIds(checkQuote.getMemberIds());
        } else {
            members = view.getMemberByIds(checkQuote.getMemberIds());
        }
        if (members == null || members.isEmpty()) {
            stats.addInfo("members is null.");
        } else {
            // 只查叶子节点，引用的数据保存到叶子数据上
            members.forEach(m -> {
                // Parent members never enter the map, so a request with only parents and no leaves
                // queries nothing. Example: ids {P, L1} where only L1 is a leaf gives {L1's number
                // → L1's id}. Members sharing a number keep the last id.
                if (m.isLeaf()) {
                    memberMap.put(m.getNumber(), m.getId());
                }
            });
        }

        Set<String> existNumber;
            //判断是否多维库集成，采用不同的查询接口
        if (modelCache.getModelobj().isModelByEB()) {
            // EB-integrated models are queried by dimension number only, with no dataset
            // selection.
            existNumber = EbShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), dimension.getNumber(), memberMap.keySet());
        } else {
            Set<Long> datasetIds = Sets.newLinkedHashSet();
            // For the Account dimension, datasets come from the members' own dataset ids. Other
            // dimensions take them from business models, the view's business models, or the model
            // and dimension.
            boolean hasAccount = SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
            if (hasAccount) {
                if (members != null && !members.isEmpty()) {
                    members.stream().filter(m -> IDUtils.isNotNull(m.getDatasetId()))
                            .forEach(m->datasetIds.add(m.getDatasetId()));
                    // 包含科目根成员时检查模型下全部数据集
                    for (Member _member : members) {
                        // The account root member widens the search to every dataset of the model
                        // and stops the scan.
                        if ("Account".equals(_member.getNumber())) {
                            datasetIds.addAll(CollectionUtils.asSet(DatasetServiceHelper.queryDatasetIds(checkQuote.getModelId())));
                            break;
                        }
                    }

                }
            } else {
                if (checkQuote.getBusModelIds() != null) {
                    datasetIds.addAll(DatasetServiceHelper.getDataSetIdByBusModelIds(checkQuote.getBusModelIds()));
                } else {
                    // 视图检查
                    if (view != null) {
                        List<Long> busModelIds;
                        // An edit view is looked up by its own id; a read-only view is looked up
                        // through its base view id.
                        if (view.isEditView()) {
                            // 编辑视图检查
                            busModelIds = BusinessModelServiceHelper.getInstance()
                                    .getBusModelIdsByViewId(view.getId());
                        } else {
                            // 只读视图检查
                            busModelIds = BusinessModelServiceHelper.getInstance()
                                    .getBusModelIdsByViewId(view.getBaseViewId());
                        }
                        if (!busModelIds.isEmpty()) {
                            datasetIds.addAll(DatasetServiceHelper.getDataSetIdByBusModelIds(new HashSet<>(busModelIds)));
                        }
                    } else {
                        datasetIds.addAll(DatasetServiceHelper.queryDatasetIds(checkQuote.getModelId(),
                                checkQuote.getDimensionId()));
                    }
                }

                // 指定数据集时只检查该数据集
                if (IDUtils.isNotNull(checkQuote.getDatasetId()) && datasetIds.contains(checkQuote.getDatasetId())) {
                    datasetIds.clear();
                    datasetIds.add(checkQuote.getDatasetId());
                }
            }
            List<Dataset> datasets = new ArrayList<>(datasetIds.size());
            // With no dataset ids the list stays empty, and the OLAP helper below is still called
            // with it.
            DynamicObjectCollection _datasets = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
            if (_datasets == null || _datasets.isEmpty()) {
                stats.addInfo("datasetIds is null.");
            } else {
                _datasets.forEach(d->datasets.add(Dataset.of(d)));
            }
            existNumber = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), datasets, dimension.getNumber(), memberMap.keySet());
            // Entity numbers are also looked up in the InternalCompany dimension, and those hits
            // are added to the first result set.
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                Set<String> _existNumber = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), datasets,SysDimensionEnum.InternalCompany.getNumber(), memberMap.keySet());
                existNumber.addAll(_existNumber);
            }
        }

        // Keeps only the leaf numbers that have data. Example: map {L1, L2, L3} and hits {L2, X}
        // leave {L2}. No hits at all return the immutable empty map.
        if (!existNumber.isEmpty()) {
            // 去除未被引用
            Set<String> removes = new HashSet<>(memberMap.size());
            for (String _existNumber : memberMap.keySet()) {
                if (!existNumber.contains(_existNumber)) {
                    removes.add(_existNumber);
                }
            }
            if (!removes.isEmpty()) {
                // Removal runs after the loop so the key set is not changed while it is being
                // iterated.
                removes.forEach(memberMap::remove);
            }
            return memberMap;
        }
        return Collections.emptyMap();
    }

    /**
     *  检查维度引用情况 模型引用检查
     */
    private Map<String,Long> checkDimensionData(@NotNull CheckQuote checkQuote,LogStats stats) {
        // An unknown dimension id throws, and the exception goes out through the caller's finally
        // block.
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id, number",
                new QFilter[]{new QFilter("id", "=", checkQuote.getDimensionId())});
        if (dimension == null) {
            throw new KDBizException("not find dimension. dimensionId = " + checkQuote.getDimensionId());
        }

        Map<String, Long> exitsMap = Maps.newLinkedHashMap();

        // 成员引用判断
        if (IDUtils.isNull(checkQuote.getDatasetId())) {
            Set<String> sources = new HashSet<>();
            sources.add(MemberSourceEnum.PRESET.getIndex());
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", checkQuote.getModelId()));
            builder.add(new QFilter("dimension", "=", checkQuote.getDimensionId()));
            builder.add(new QFilter("membersource", "not in", sources));

            try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberCount", "epm_userdefinedmembertree", "id", builder.toArrays(),
                    null, 1)) {
                if (ds != null) {
                    if (ds.hasNext()) {
                        // The template check below uses the same key, so a second hit only
                        // overwrites the same entry.
                        exitsMap.put(dimension.getString("number"), dimension.getLong("id"));
                    }
                }
            }
        }

        stats.addInfo("check-eb-template-size.");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", checkQuote.getModelId());

        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        String templateEntityNumber;
        // EB models search the budget template entity across the whole model; other models also
        // filter templates by the requested dataset id.
        if (modelCache.getModelobj().isModelByEB()) {
            templateEntityNumber = "eb_templateentity_bg";
        } else {
            templateEntityNumber = "eb_templateentity";
            builder.add("dataset", "=", checkQuote.getDatasetId());
        }
        // 模板就用来判断行实体引用数量
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberCount", templateEntityNumber, "id", builder.toArrays(),
                null, 1)) {
            if (ds != null) {
                if (ds.hasNext()) {
                    exitsMap.put(dimension.getString("number"), dimension.getLong("id"));
                }
            }
        }
        return exitsMap;
    }


    /**
     *  检测引用结果
     * @param checkQuote 检查条件
     */
    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkQuoteResult.");
        // Empty ids pass before any member-type test is made.
        if (checkQuote.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            return QuoteCheckResult.PASS_RESULT;
        }

        // This skip list is wider than the one in checkQuote, so these types pass here without
        // touching the model.
        if (checkQuote.getMemberType() == MemberTypeEnum.VARIABLE.getType()
                || checkQuote.getMemberType() == MemberTypeEnum.VIEW.getType()
                || checkQuote.getMemberType() == MemberTypeEnum.BUSINESS_MODEL.getType()
                || checkQuote.getMemberType() == MemberTypeEnum.DATASET.getType()
                || checkQuote.getMemberType() == MemberTypeEnum.ATTRIBUTEVALUE.getType()) {
            stats.addInfo("variable or view not check shrek data.");
            return QuoteCheckResult.PASS_RESULT;
        }

        try {
            Map<String, Long> existMembers = _checkQuote(checkQuote,stats);
            if (!existMembers.isEmpty()) {
                // Found numbers are joined with commas, for example "A01,A02", to fill the message
                // placeholder.
                String _number = StringUtils.join(existMembers.keySet(), ',');
                String _msg = "";
                // The message text depends on the member type and, for dimensions, on whether the
                // model is EB-integrated. For any other type it stays empty.
                if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
                    _msg = ResManager.loadResFormat("维度成员(%1)被多维数据库数据引用", "QuoteShrekDataCheck_0", "epm-eb-business",
                            _number);
                } else if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()) {
                    IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
                    if (modelCache.getModelobj().isModelByEB()) {
                        _msg = ResManager.loadResFormat("维度(%1)被数据、维度成员或者模板引用", "QuoteShrekDataCheck_1", "epm-eb-business", _number);
                    } else {
                        _msg = ResManager.loadResFormat("维度(%1)被数据、非预置维度成员引用", "QuoteShrekDataCheck_2", "epm-eb-business", _number);
                    }
                }
                // true marks that a reference was found, and the message names the referenced
                // numbers.
                return new QuoteCheckResult(true, _msg);
            }
            return QuoteCheckResult.PASS_RESULT;
        } finally {
            stats.addInfo("end-checkQuoteResult.");
            log.info(stats.toString());
        }
    }
}
