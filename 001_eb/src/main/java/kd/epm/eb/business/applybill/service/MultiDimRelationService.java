/*
 * Builds the multi-dimension relation schemes that relation-dimension columns in an application
 * bill's entry templates point to. getMultiDimRelationList walks each entry config and each column
 * bound to the epm_multidimrelation type with a non-zero scheme id, and calls buildScheme for it.
 * buildScheme loads the scheme's dimensions and main-dimension flag, then its member combinations
 * from epm_multidimmemrelation. Each combination becomes an item with one main-dimension member
 * and the other dimensions' members, each tied to the entry column that shows its dimension. The
 * schemes and the main and related column keys are packed into one BillAllMultiRelationDomain.
 */
package kd.epm.eb.business.applybill.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 申报单多维度关系服务
 */
public class MultiDimRelationService {

    /**
     * 多维度关系方案
     */
    private static final String EPM_MULTIDIMRELATION = "epm_multidimrelation";

    /**
     * 多维度成员关系
     */
    private static final String EPM_MULTIDIMMEMRELATION = "epm_multidimmemrelation";

    /**
     * Single shared instance; the class keeps no mutable state, and callers reach it through
     * getInstance.
     */
    private static final MultiDimRelationService INSTANCE = new MultiDimRelationService();

    private MultiDimRelationService() {
    }

    public static MultiDimRelationService getInstance() {
        return INSTANCE;
    }

    /**
     * 读取申报单各分录中按多维度关系设置的关联维度列，组装多维度关系
     *
     * @return 分录中不存在多维度关系列时返回 null
     */
    public BillAllMultiRelationDomain getMultiDimRelationList(BgApplyENtryInfo bgApplyENtryInfo, Long modelId) {
        if (bgApplyENtryInfo == null || bgApplyENtryInfo.getEntryTemplateConfig() == null) {
            return null;
        }
        // Without a model id there is no cache helper, and isLeaf then reports every member as
        // non-leaf.
        IModelCacheHelper modelCacheHelper = modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
        List<MultiDimRelationScheme> schemes = new ArrayList<>(16);
        Map<String, MultiDimRelationScheme> schemeMap = new HashMap<>(16);
        List<String> mainColumnKeys = new ArrayList<>(16);
        List<String> relationColumnKeys = new ArrayList<>(16);

        for (Map.Entry<String, EntryTemplateConfig> entry : bgApplyENtryInfo.getEntryTemplateConfig().entrySet()) {
            EntryTemplateConfig config = entry.getValue();
            if (config == null || config.getEntryColumns() == null) {
                continue;
            }
            // 维度编码 -> 列key
            Map<String, String> dimNumColumnKey = new HashMap<>(16);
            // Inverts the config's column-to-dimension map; if two columns map to the same
            // dimension number, the later one in iteration order wins.
            config.selectColumnMapDimNum().forEach((colKey, dimNum) -> dimNumColumnKey.put(dimNum, colKey));

            for (BaseColumn column : config.getEntryColumns()) {
                if (!(column instanceof RelationDimensionColumn)) {
                    continue;
                }
                RelationDimensionColumn relationColumn = (RelationDimensionColumn) column;
                long relationId = relationColumn.getDimensionBussSchemeId();
                // Only columns of the multi-dimension relation type that carry a scheme id are
                // used; other relation columns are skipped.
                if (!EPM_MULTIDIMRELATION.equals(relationColumn.getDimensionrelationidtype()) || relationId == 0L) {
                    continue;
                }
                MultiDimRelationScheme scheme = buildScheme(relationId, column.getKey(), dimNumColumnKey, modelCacheHelper);
                if (scheme == null) {
                    continue;
                }
                schemes.add(scheme);
                // Keyed by entry key, so if one entry holds several such columns, schemeMap keeps
                // only the last scheme while schemes lists all of them.
                schemeMap.put(entry.getKey(), scheme);
                mainColumnKeys.add(column.getKey());
                for (MultiDimRelationItem item : scheme.getDimRelationItems()) {
                    for (MultiDimRelationMember member : item.getRelationDimMemberList()) {
                        // Collects the distinct column keys of non-main dimensions across all
                        // schemes, in first-seen order; members whose dimension has no column in
                        // the entry carry a null key and are left out.
                        if (StringUtils.isNotEmpty(member.getDimColumnKey()) && !relationColumnKeys.contains(member.getDimColumnKey())) {
                            relationColumnKeys.add(member.getDimColumnKey());
                        }
                    }
                }
            }
        }
        // A bill with no usable scheme yields null rather than an empty domain.
        if (schemes.isEmpty()) {
            return null;
        }
        BillAllMultiRelationDomain domain = new BillAllMultiRelationDomain();
        domain.setBillAllMultiDimMainColumnRelation(schemes);
        domain.setSchemeMap(schemeMap);
        domain.setMainRelationColumnKeyList(mainColumnKeys);
        domain.setRelationColumnKeyList(relationColumnKeys);
        return domain;
    }

    private MultiDimRelationScheme buildScheme(long relationId, String mainColumnKey, Map<String, String> dimNumColumnKey,
                                               IModelCacheHelper modelCacheHelper) {
        // Only the dimension rows and their main-dimension flag are loaded, which is all needed to
        // sort members into main and related below.
        DynamicObject relationInfo = BusinessDataServiceHelper.loadSingle(EPM_MULTIDIMRELATION,
                "entryentity.dimension, entryentity.ismaindim", new QFilter[]{new QFilter("id", QCP.equals, relationId)});
        if (relationInfo == null) {
            return null;
        }
        String mainDimNumber = null;
        Map<String, Long> dimNumberIdMap = new HashMap<>(16);
        for (DynamicObject dimEntry : relationInfo.getDynamicObjectCollection("entryentity")) {
            DynamicObject dimension = dimEntry.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            String dimNumber = dimension.getString("number");
            dimNumberIdMap.put(dimNumber, dimension.getLong("id"));
            // The entry whose ismaindim is "1" names the main dimension; if several are flagged
            // the last wins, and with none the scheme is dropped.
            if ("1".equals(dimEntry.getString("ismaindim"))) {
                mainDimNumber = dimNumber;
            }
        }
        if (mainDimNumber == null) {
            return null;
        }

        List<MultiDimRelationItem> items = new ArrayList<>(16);
        DynamicObject[] memRelations = BusinessDataServiceHelper.load(EPM_MULTIDIMMEMRELATION,
                "entryentity.dimension, entryentity.membernum, entryentity.memberid",
                new QFilter[]{new QFilter("relationid", QCP.equals, relationId)});
        for (DynamicObject memRelation : memRelations) {
            MultiDimRelationItem item = new MultiDimRelationItem();
            item.setRelationDimMemberList(new ArrayList<>(16));
            DynamicObjectCollection memEntries = memRelation.getDynamicObjectCollection("entryentity");
            for (DynamicObject memEntry : memEntries) {
                // The dimension is read here as a string and matched against the dimension numbers
                // gathered above; an unmatched number leaves the dim id null.
                String dimNumber = memEntry.getString("dimension");
                MultiDimRelationMember member = new MultiDimRelationMember();
                member.setDimNumber(dimNumber);
                member.setDimId(dimNumberIdMap.get(dimNumber));
                member.setDimMemberId(memEntry.getLong("memberid"));
                member.setDimMemberNumber(memEntry.getString("membernum"));
                member.setLeaf(isLeaf(modelCacheHelper, dimNumber, member.getDimMemberNumber()));
                // Main-dimension members are bound to the relation column itself, and members of
                // other dimensions to whichever entry column shows their dimension.
                if (mainDimNumber.equals(dimNumber)) {
                    member.setDimColumnKey(mainColumnKey);
                    item.setMainDimMember(member);
                } else {
                    member.setDimColumnKey(dimNumColumnKey.get(dimNumber));
                    item.addRelationDimMember(member);
                }
            }
            // A combination without a main-dimension member has nothing to key on and is
            // discarded.
            if (item.getMainDimMember() != null) {
                items.add(item);
            }
        }

        MultiDimRelationScheme scheme = new MultiDimRelationScheme();
        scheme.setMultiDimRelationSchemeId(relationId);
        scheme.setMainDimColumnKey(mainColumnKey);
        scheme.setDimNumberIdMap(dimNumberIdMap);
        scheme.setDimRelationItems(items);
        return scheme;
    }

    private boolean isLeaf(IModelCacheHelper modelCacheHelper, String dimNumber, String memberNumber) {
        // Also reports non-leaf when the member number is empty or the cache does not find the
        // member.
        if (modelCacheHelper == null || StringUtils.isEmpty(memberNumber)) {
            return false;
        }
        Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
        return member != null && member.isLeaf();
    }
}
