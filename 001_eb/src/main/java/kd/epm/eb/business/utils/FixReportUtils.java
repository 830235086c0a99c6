/*
 * Collects, per dimension number, the member numbers that a fixed-layout report template can
 * reach. getMemberByTemplateScope hands FixTemplateModel templates to the private getFloatData,
 * which walks every area setting. Float areas (getFloatOnWhere 0) supply row-dimension candidates,
 * column sections read from the area sheet, column dimensions and row-dimension cells. Other areas
 * supply their row/column scope members directly. The second getFloatData overload turns the float
 * areas into FloatQueryRequest objects and asks the OLAP service which float rows exist. The
 * answer is kept in flowRowsList so that a later addFloatRelationList call on the same instance
 * can turn it into ReportRelation entries.
 */
package kd.epm.eb.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Instances carry state between calls. The org fields, set through the setters, are read while
 * building queries. flowRowsList is written by getMemberByTemplateScope and read by
 * addFloatRelationList. One instance is therefore meant to serve one report in that call order.
 */
public class FixReportUtils {
    
    /**
     * Number of the current org. While currentOrgLongNumber is non-null, an entity member whose
     * number equals this value passes the entity filter in the query builder.
     */
    private String currentOrgNumber = null;
    /**
     * Long number of the current org, used as a prefix with "!" appended, so only that org's
     * descendants pass the entity filter. A null value turns the filter off completely.
     */
    private String currentOrgLongNumber = null;
    /**
     * FloatRows returned by the last OLAP float query, or null when no float area produced row
     * dimensions or column sections. Overwritten on every getMemberByTemplateScope call.
     */
    private List<FloatRows> flowRowsList = null;
    private static Log log = LogFactory.getLog(FixReportUtils.class);

    public Map<String, Set<String>> getMemberByTemplateScope(Long reportId, @NotNull ITemplateModel templateModel,
                                                                   MemberPropCache memberPropCache,
                                                                   @NotNull Map<String, Collection<String>> pageMembers,
                                                                   Map<String, Map<String, String>> varValues,
                                                                   Boolean includeNotLeaf) {
        // The begin and end markers bracket the float-member gathering, so the logged stats show
        // how long it took.
        LogStats stats = new LogStats("budget-examine_log:");
        stats.addInfo("begin-float-data.");
        Map<String, Set<String>> floatMembers = null;
        try {
            if (templateModel instanceof FixTemplateModel) {
                // The result maps each dimension number to an insertion-ordered set of member
                // numbers, and it is logged as JSON.
                floatMembers = getFloatData(reportId,(FixTemplateModel) templateModel, memberPropCache, pageMembers, varValues, includeNotLeaf);
                log.info("getMemberByTemplateScope=" + JSON.toJSONString(floatMembers));
            } else {
                // Templates other than FixTemplateModel yield an immutable empty map, so callers
                // must not add to the result in that case.
                floatMembers = Collections.emptyMap();
            }
        } finally {
            // Sits in finally, so the end marker and the stats are logged even when the query
            // throws KDBizException.
            stats.addInfo("end-float-data.");
            log.info(stats.toString());
        }

        return floatMembers;
    }

    private Map<String, Set<String>> getFloatData(Long reportId,@NotNull FixTemplateModel templateModel, MemberPropCache memberPropCache,
                                                  @NotNull Map<String, Collection<String>> pageMembers,
                                                  Map<String, Map<String, String>> varValues,Boolean includeNotLeaf) {
        // Keyed by the text before ':' of each area range, e.g. "A1:D10" gives "A1". Later lookups
        // use getAreaRangeStart as the key.
        Map<String, IMultiAreaSetting> areaIndexMap = Maps.newLinkedHashMap();
        // Per float area, one Dimension[] per float info in iteration order. The list index
        // therefore equals the request seq assigned in the query builder.
        Map<String, List<Dimension[]>> areaFloatRowDims = Maps.newLinkedHashMap();
        // Per float area, the dimensions that are neither float row dimensions nor taken from the
        // sheet column sections, each with its members.
        Map<String, List<Dimension>> areaFloatColDims = Maps.newLinkedHashMap();
        // Per float area, the column sections read from the sheet. Each Member[] holds one sheet
        // column's column-dimension members.
        Map<String, List<Member[]>> areaFloatColSections = Maps.newLinkedHashMap();
        templateModel.getAreaRanges().forEach(e -> {
            IMultiAreaSetting setting = areaIndexMap.put(e.getAreaRange().split(":")[0], e);
        });
        // fixed row members per dimension
        Map<String, Set<String>> noFixMemberMap = Maps.newLinkedHashMap();
        Long modelId = templateModel.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        AbstractReportPlugin.checkDimensionisAll(templateModel);
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            // A float-on-where value of 0 marks a float area that needs an OLAP query. Any other
            // value sends the area to the else branch, where its members are taken as they stand.
            if (multiAreaSetting.getFloatOnWhere() == 0) {
                List<Member[]> floatColMembers = getFloatColSection(templateModel.getModelId(),
                        areaIndexMap.get(areaIndex), varValues, includeNotLeaf, modelCacheHelper);
                // An area without column sections is skipped entirely, and nothing is recorded for
                // it. In the query builder, areaFloatColSection.get then returns null, the fixed
                // member list stays empty, and each of its float infos hits the continue.
                if (floatColMembers == null || floatColMembers.isEmpty()) {
                    continue;
                } else {
                    List<Dimension[]> floatDimensions = new LinkedList<>();
                    multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                        RowColPartition rowColPartition = floatInfo.getPartition();
                        List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
                        // One slot per row/column dimension entry of the partition, kept in entry
                        // order. A slot may end up holding a Dimension with no members.
                        Dimension[] oneFloatRowDims = new Dimension[rowColPartition.getRowColDimensionEntries().size()];
                        for (int dimIndex = 0; dimIndex < rowColDimensionEntries.size(); dimIndex++) {
                            Dimension rowDimension = new Dimension();
                            rowDimension.setNumber(rowColDimensionEntries.get(dimIndex).getDimension().getNumber());
                            for (IDimensionMember dimensionMember : rowColDimensionEntries.get(dimIndex).getMembers()) {
                                // a property entry stands for the members that reference it
                                if (RangeF7PropertyCataEnum.Property.getIndex().equals(dimensionMember.getType())){
                                    // A property entry is replaced by every member that references
                                    // the property value. Each replacement gets range ONLY, so it
                                    // expands to itself alone.
                                    Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(rowDimension.getNumber(),
                                            dimensionMember.getLongNumber());
                                    if (CollectionUtils.isNotEmpty(refMembers)){
                                        for (String refMember : refMembers) {
                                            Member propMember = new Member(rowDimension);
                                            propMember.setNumber(refMember);
                                            propMember.setRange(RangeEnum.ONLY.getIndex());
                                            rowDimension.add(propMember);
                                        }
                                    }
                                }else {
                                    Member rowMember = new Member(rowDimension);
                                    rowMember.setNumber(dimensionMember.getNumber());
                                    // A member number may name a report variable. getRealDimByVar
                                    // swaps in the concrete member from varValues before any cache
                                    // lookup.
                                    String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), rowMember.getNumber(), rowDimension.getNumber(), varValues);
                                    rowMember.setNumber(realDimByVar);
                                    // The template scope is kept as the range, so the query
                                    // builder later expands this member through the model cache,
                                    // for example to its descendants.
                                    rowMember.setRange(dimensionMember.getScope());
                                    // includeNotLeaf is unboxed here, so callers must pass a
                                    // non-null Boolean.
                                    if (includeNotLeaf) {
                                        rowDimension.add(rowMember);
                                    } else {
                                        // With includeNotLeaf false, members unknown to the model
                                        // cache and non-leaf members are dropped.
                                        kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(rowDimension.getNumber(), realDimByVar);
                                        if (cacheMember != null && cacheMember.isLeaf()) {
                                            rowDimension.add(rowMember);
                                        }
                                    }
                                }
                            }
                            oneFloatRowDims[dimIndex] = rowDimension;
                        }
                        floatDimensions.add(oneFloatRowDims);
                    });
                    // All three maps are filled only for areas that have column sections, so the
                    // three key sets stay equal.
                    areaFloatRowDims.put(areaIndex, floatDimensions);
                    areaFloatColDims.put(areaIndex, getFloatColDims(areaIndex, floatDimensions, templateModel,
                            areaIndexMap.get(areaIndex), pageMembers, memberPropCache, varValues, includeNotLeaf, modelCacheHelper));
                    areaFloatColSections.put(areaIndex, floatColMembers);
                    // row dimension members placed directly in the area's cells
                    multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                        if (cell.getUserObject() != null && cell.getUserObject().get("dimnumber")!=null && cell.getUserObject().get("number")!=null) {
                            String dimNumber = String.valueOf(cell.getUserObject().get("dimnumber"));
                            String memberNumber = String.valueOf(cell.getUserObject().get("number"));
                            if (multiAreaSetting.getRowdims().contains(dimNumber)) {
                                Set<String> fixMembers = noFixMemberMap.computeIfAbsent(dimNumber, f -> Sets.newLinkedHashSet());
                                memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValues);
                                if (includeNotLeaf) {
                                    fixMembers.add(memberNumber);
                                } else {
                                    kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(dimNumber, memberNumber);
                                    if (cacheMember != null && cacheMember.isLeaf()) {
                                        fixMembers.add(memberNumber);
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                // Non-float areas need no query. Their row/column scope members, with variables
                // resolved and the leaf filter applied, go straight into the fixed-member map.
                Map<String, Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
                if (allDimMembers != null) {
                    for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                        // The set is created even if every member is later filtered out. That
                        // dimension then appears in the result with an empty set.
                        Set<String> noFixMember = noFixMemberMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                        for (Member member : entry.getValue()) {
                            String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                            if (includeNotLeaf) {
                                noFixMember.add(realDimByVar);
                            } else {
                                kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(entry.getKey(), realDimByVar);
                                if (cacheMember != null && cacheMember.isLeaf()) {
                                    noFixMember.add(realDimByVar);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The result merges three sources in this order: OLAP float rows, float column dimensions
        // and fixed members. Linked sets keep the first-seen order.
        Map<String, Set<String>> floatMember = Maps.newLinkedHashMap();
        // The float rows are stored in the field as well as read here, because
        // addFloatRelationList uses them later.
        flowRowsList = getFloatData(reportId, templateModel,
                areaFloatRowDims, areaFloatColDims, areaFloatColSections, varValues);
        log.info("flowRowsList=" + flowRowsList);
        if (flowRowsList != null && !flowRowsList.isEmpty()) {
            for (FloatRows floatRows : flowRowsList) {
                List<String> floatDims = floatRows.getFloatDims();
                // Position i in floatDims matches position i in each float row's colItems. For
                // example, floatDims [Entity, Account] and a row [O1, A1] add O1 under Entity and
                // A1 under Account.
                for (int i = 0; i < floatDims.size(); i++) {
                    String dimNumber = floatDims.get(i);
                    Set<String> _members = floatMember.computeIfAbsent(dimNumber, f -> Sets.newLinkedHashSet());
                    for (FloatRows.FloatRow floatRow : floatRows.getFloatRows()) {
                        _members.add(floatRow.getColItems().get(i));
                    }
                }
            }
        }
        for (List<Dimension> dimensions : areaFloatColDims.values()) {
            for (Dimension dimension : dimensions) {
                Set<String> _members = floatMember.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                for (Member member : dimension.getMembers()) {
                    _members.add(member.getNumber());
                }
            }
        }
        // Fixed members join any existing set. A dimension not seen before gets the very set
        // object held by noFixMemberMap.
        if (!noFixMemberMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : noFixMemberMap.entrySet()) {
                Set<String> _members = floatMember.get(entry.getKey());
                if (_members != null) {
                    _members.addAll(entry.getValue());
                } else {
                    floatMember.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return floatMember;
    }

    private List<FloatRows> getFloatData(Long reportId, @NotNull ITemplateModel templateModel,
                                               Map<String, List<Dimension[]>> areaFloatRowDims,
                                               Map<String, List<Dimension>> areaFloatColDims,
                                               Map<String, List<Member[]>> areaFloatColSection,
                                               Map<String, Map<String, String>> varValues) {

        // Returns null when no float area produced row dimensions or column sections. Both callers
        // treat null as "no float rows".
        if (areaFloatRowDims.isEmpty() || areaFloatColSection == null || areaFloatColSection.isEmpty()) {
            return null;
        }
        List<FloatQueryRequest> requests = new LinkedList<>();
        Long modelId = templateModel.getModelId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            if (multiAreaSetting.getFloatOnWhere() == 0) {
                // Counts float infos in the same order as the first pass, so each seq indexes the
                // matching Dimension[] in areaFloatRowDims. The seq is taken before any continue,
                // so a skipped float info still uses up its number and the later seqs stay
                // aligned.
                int partitionSeq = 0;
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                List<Dimension[]> floatRowDims = areaFloatRowDims.get(areaIndex);
                List<Dimension> floatColDims = areaFloatColDims.get(areaIndex);
                for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                    FloatQueryRequest request = new FloatQueryRequest();
                    request.setModelId(modelId);
                    request.setDatasetId(datasetId);
                    // The request number is the area's range start. addFloatRelationList matches
                    // the returned FloatRows back to the area by this value.
                    request.setNumber(areaIndex);
                    request.setSeq((partitionSeq++));
                    request.setRangeType(floatInfo.getRangeType());
                    request.setFilterTopItems(floatInfo.isFilterTopItems());

                    List<String> floatDims = new LinkedList<>();

                    FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
                    fixedDim.setDimNumbers(new LinkedList<>());
                    fixedDim.setMemberNumbers(new LinkedList<>());
                    // Area viewpoint members are fixed for every float info of the area. An
                    // unknown member is passed to MemberServiceHelper.memberNotExist.
                    Map<String, PageViewDimMember> apv = getAreaPageViewDims(multiAreaSetting, modelCacheHelper,
                            templateModel.getDimemsionViews());
                    List<String> apvMems = new LinkedList<>();
                    // area viewpoint dimensions are fixed ahead of the column dimensions
                    if (apv != null && apv.size() > 0) {
                        for (Map.Entry<String, PageViewDimMember> entry : apv.entrySet()) {
                            if (entry.getKey() != null && entry.getValue() != null) {
                                fixedDim.getDimNumbers().add(entry.getKey());
                                apvMems.add(entry.getValue().getNumber());
                            }
                        }
                    }

                    List<String> colDims = multiAreaSetting.getColdims();
                    fixedDim.getDimNumbers().addAll(colDims);
                    // Each column section becomes a list of CellDimMember. Null arrays and null
                    // slots are dropped, and the property flag is carried over.
                    List<List<CellDimMember>> colPartitionDimMems = getColpartitionDimMems(areaFloatColSection.get(areaIndex));
                    for (List<CellDimMember> cellDimMembers : colPartitionDimMems) {
                        // A column section that is null or holds a null member aborts the whole
                        // query with a localized KDBizException that names the area start.
                        if (cellDimMembers == null || cellDimMembers.contains(null)) {
                            throw new KDBizException(ResManager.loadResFormat("\u62a5\u8868\u6a21\u677f\u5728\u6d6e\u52a8\u6570\u636e\u533a\u57df%1\u4e2d\u5217\u7ef4\u6210\u5458\u8bbe\u7f6e\u4e0d\u5b8c\u6574\uff0c\u8bf7\u68c0\u67e5\u6a21\u677f\u8bbe\u7f6e\u5e76\u91cd\u65b0\u53d1\u5e03\u3002",
                                    "OlapQuerySync_8", "epm-eb-spread", new Object[]{areaIndex}));
                        }
                        // Property members are left out of the fixed member tuple. Only plain
                        // member numbers are sent as fixed coordinates.
                        List<String> mems = cellDimMembers.stream().filter(e -> !e.isProperty()).map(CellDimMember::getDimMemberNumber).collect(Collectors.toList());
                        if (apvMems.size() > 0) {
                            List<String> fixMems = new LinkedList<>(apvMems);
                            fixMems.addAll(mems);
                            fixedDim.getMemberNumbers().add(fixMems);
                        } else {
                            fixedDim.getMemberNumbers().add(mems);
                        }
                    }
                    // A float info with no fixed member tuples sends no request. Its seq number is
                    // still consumed, as noted above.
                    if (fixedDim.getMemberNumbers().isEmpty()) {
                        continue;
                    }
                    request.setFixedDim(fixedDim);
                    // memberInfo lists the allowed member numbers for every dimension the query
                    // touches: column dimensions, area viewpoints, the sheet's column members and
                    // the expanded float row members.
                    Map<String, Set<String>> memberInfo = new HashMap<>(16);
                    if (floatColDims != null) {
                        floatColDims.forEach(e -> memberInfo.put(e.getNumber(), e.getMembers().stream().map(m -> m.getNumber()).collect(Collectors.toSet())));
                    }
                    // An area viewpoint replaces any column-dimension entry for the same
                    // dimension, because put runs after the floatColDims entries.
                    if (apv != null && !apv.isEmpty()) {
                        apv.forEach((k, v) -> memberInfo.put(k, Sets.newHashSet(v.getNumber())));
                    }
                    // Adds each section's i-th member under the i-th column dimension. Every
                    // section must have at least colDims.size() entries, or get(i) throws.
                    for (int i = 0; i < colDims.size(); i++) {
                        String dimNumber = colDims.get(i);
                        for (int j = 0; j < colPartitionDimMems.size(); j++) {
                            Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                            memNumbers.add(colPartitionDimMems.get(j).get(i).getDimMemberNumber());
                        }
                    }
                    // The seq selects the row dimensions built for this same float info in the
                    // first pass. A missing entry leaves floatDims empty.
                    if (floatRowDims != null && floatRowDims.size() > request.getSeq()) {
                        Dimension[] dimensionArray = floatRowDims.get(request.getSeq());
                        if (dimensionArray != null) {
                            for (Dimension dimension : dimensionArray) {
                                String dimNumber = dimension.getNumber();
                                // The dimension view configured for this dimension in this area
                                // decides which hierarchy the range is expanded in.
                                Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, areaIndex);
                                // Dimensions without members are not listed as float dimensions
                                // and get no memberInfo entry from this loop.
                                if (dimNumber != null && dimension.getMembers() != null && dimension.getMembers().size() > 0) {
                                    floatDims.add(dimNumber);
                                    Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                                    for (Member member : dimension.getMembers()) {
                                        // Expands the member by its range through the model cache,
                                        // e.g. a scope that covers descendants returns them all.
                                        List<kd.epm.eb.common.cache.impl.Member> cacheMems = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), member.getRange());
                                        if (cacheMems != null) {
                                            // range type 0 keeps only leaf members
                                            if (floatInfo.getRangeType() == 0) {
                                                cacheMems = cacheMems.stream().filter(e -> e.isLeaf()).collect(Collectors.toList());
                                            }
                                            List<String> collect = null;
                                            // entity members are limited to the current org and its descendants
                                            if (this.getCurrentOrgLongNumber() != null && SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                                                collect = cacheMems.stream()
                                                        .filter(e -> (e.getNumber() != null && e.getNumber().equals(getCurrentOrgNumber())) || (e.getLongNumber() != null && e.getLongNumber().startsWith(this.getCurrentOrgLongNumber() + "!")))
                                                        .map(BaseCache::getNumber).collect(Collectors.toList());
                                            } else {
                                                collect = cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                                            }
                                            // The set exists even if nothing was added. An empty
                                            // set later causes the request to be dropped.
                                            memNumbers.addAll(collect);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    request.setFloatDims(floatDims);
                    request.setMemberInfo(memberInfo);
                    log.info("request:{}", request.toString());
                    requests.add(request);
                }

            }
        }
        // drop requests that have a dimension without any member
        Iterator<FloatQueryRequest> iterator = requests.iterator();
        while (iterator.hasNext()) {
            FloatQueryRequest request = iterator.next();
            Map<String, Set<String>> memberInfo = request.getMemberInfo();
            memberInfo.forEach((k, v) -> v.removeIf(StringUtils::isEmpty));
	        boolean hasEmptyMembers = memberInfo.values().stream().anyMatch(v -> CollectionUtils.isEmpty(v));
	        if (hasEmptyMembers) {
		        iterator.remove();
	        }
        }
        try {
            // The remaining requests, possibly none, go to the OLAP service together with the
            // template id and its float-calculate setting.
            return OlapReportService.getInstance().getFloatMember(templateModel.getTemplateBaseInfo().getId(),
                    requests, templateModel.getTemplateBaseInfo().getFloatcalculate());
        } catch (Exception ex) {
            // Any failure is logged and rethrown as a localized KDBizException carrying the
            // cause's message, so callers see only KDBizException.
            log.error("budget-olap-log : ", ex);
            throw new KDBizException(ResManager.loadResFormat("olap\u67e5\u8be2\u6d6e\u52a8\u6210\u5458\u5931\u8d25\uff0c%1", "OlapQuerySync_5",
                    "epm-eb-spread", new Object[]{ThrowableHelper.getMessage(ex)}));
        }
    }

    private List<List<CellDimMember>> getColpartitionDimMems(List<Member[]> members) {
        // The outer list keeps one entry per non-null section, in section order. Member order
        // within a section is kept.
        List<List<CellDimMember>> cellDimMems = new LinkedList<>();
        if (members != null) {
            for (Member[] memArray : members) {
                if (memArray != null) {
                    List<CellDimMember> cellDimMembers = new ArrayList<>(memArray.length);
                    for (int i = 0; i < memArray.length; i++) {
                        Member member;
                        // Null slots are dropped, so a section with gaps comes back shorter than
                        // its array.
                        if ((member = memArray[i]) != null) {
                            CellDimMember cellDimMember = new CellDimMember(member.getNumber());
                            if (member.isProperty()) {
                                cellDimMember.setProperty(true);
                            }
                            cellDimMembers.add(cellDimMember);
                        }
                    }
                    cellDimMems.add(cellDimMembers);
                }
            }
        }
        return cellDimMems;
    }

    private Map<String, PageViewDimMember> getAreaPageViewDims(IMultiAreaSetting multiAreaSetting,
                                                                     IModelCacheHelper modelCacheHelper, Map<String, Long> dimViews) {
        // Keyed by dimension number. A later entry for the same dimension replaces an earlier one.
        Map<String, PageViewDimMember> areaPageViewDims = new HashMap<>(16);
        if (multiAreaSetting != null) {
            // The entry list is iterated directly, so the area setting must return a non-null
            // list.
            List<IViewPointDimensionEntry> hidedims = multiAreaSetting.getAreaViewpointmembentry();
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            for (IViewPointDimensionEntry hidedim : hidedims) {
                String dimNumber = hidedim.getDimension().getNumber();
                String memNumber = hidedim.getMember().getNumber();
                Long viewId = DimensionViewServiceHelper.getViewId(dimViews, dimNumber, areaIndex);
                // The member is resolved in the area's dimension view. Its leaf flag travels with
                // it in the PageViewDimMember.
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);

                if (member != null) {
                    PageViewDimMember pageViewDimMember = new PageViewDimMember(memNumber, member.isLeaf());
                    areaPageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
                } else {
                    // Members missing from the cache are not added to the map. They are reported
                    // through MemberServiceHelper.memberNotExist instead.
                    MemberServiceHelper.memberNotExist(dimNumber, memNumber, viewId);
                }
            }
        }
        return areaPageViewDims;
    }

    /**
     * Builds the dimensions of a float area that are not float row dimensions, with their members.
     */
    private List<Dimension> getFloatColDims(String areaIndex, List<Dimension[]> floatRowDims, FixTemplateModel templateModel,
                                            IMultiAreaSetting multiAreaSetting,
                                            @NotNull Map<String, Collection<String>> pageMembers,
                                            MemberPropCache memberPropCache,
                                            Map<String, Map<String, String>> varValues,
                                            Boolean includeNotLeaf,
                                            IModelCacheHelper modelCacheHelper) {
        List<Dimension> result = new LinkedList<>();
        // Starts from the area's row/column scope members. Page members and template viewpoint
        // members are then added into this map under their dimensions.
        Map<String, Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
        if (pageMembers != null) {
            for (Map.Entry<String, Collection<String>> entry : pageMembers.entrySet()) {
                // Page members are created with no dimension and the same value as number and
                // name. A variable member is first resolved to its concrete number.
                Collection<Member> members = allDimMembers.computeIfAbsent(entry.getKey(), f -> new ArrayList<>());
                for (String memberNum : entry.getValue()) {
                    String _memberNum = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), memberNum, entry.getKey(), varValues);
                    if (includeNotLeaf) {
                        members.add(new Member(null, _memberNum, _memberNum));
                    } else {
                        kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(entry.getKey(), _memberNum);
                        if (member != null && member.isLeaf()) {
                            members.add(new Member(null, _memberNum, _memberNum));
                        }
                    }
                }
            }
        }
        // Template-level viewpoint members join the same map. The id and name are copied from the
        // template member and the number is resolved through varValues.
        List<IViewPointDimensionEntry> viewDims = templateModel.getViewpointmembentry();
        if (viewDims != null && !viewDims.isEmpty()) {
            for (IViewPointDimensionEntry entry : viewDims) {
                Collection<Member> members = allDimMembers.computeIfAbsent(entry.getDimension().getNumber(), f -> new ArrayList<>());
                IDimensionMember _member = entry.getMember();
                Member member = new Member(_member.getId());
                String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), _member.getNumber(), entry.getDimension().getNumber(), varValues);
                member.setNumber(realDimByVar);
                member.setName(_member.getName());
                if (includeNotLeaf) {
                    members.add(member);
                } else {
                    kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(entry.getDimension().getNumber(), realDimByVar);
                    if (cacheMember != null && cacheMember.isLeaf()) {
                        members.add(member);
                    }
                }
            }
        }
        // Only the first partition's row dimensions are excluded here. Every other dimension in
        // the map becomes a column dimension, e.g. map keys Account, Entity and Currency with
        // Account as the row dimension give [Entity, Currency].
        if (floatRowDims != null && floatRowDims.size() > 0) {
            Set<String> dimNums = Arrays.stream(floatRowDims.get(0)).map(d -> d.getNumber()).collect(Collectors.toSet());
            for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                String dimNumber = entry.getKey();
                if (dimNums.contains(dimNumber)) {
                    continue;
                }
                // The Dimension is added to the result even when filtering leaves it with no
                // members.
                Dimension dimension = new Dimension();
                dimension.setNumber(dimNumber);
                entry.getValue().forEach(m->{
                	// a property entry stands for the members that reference it
	                if (RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType())){
		                Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimension.getNumber(), m.getLongNumber());
		                if (CollectionUtils.isNotEmpty(refMembers)){
		                	for (String refMember : refMembers) {
			                	Member propMember = new Member(dimension);
				                propMember.setNumber(refMember);
				                propMember.setRange(RangeEnum.ONLY.getIndex());
				                dimension.add(propMember);
			                }
		                }
	                }else {
		                Member dimMember = new Member(dimension);
		                String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), m.getNumber(), dimension.getNumber(), varValues);
		                dimMember.setNumber(realDimByVar);
		                // Range ONLY is forced here whatever the template scope, so
		                // column-dimension members always stand for themselves.
		                dimMember.setRange(RangeEnum.ONLY.getIndex());
		                if (includeNotLeaf) {
			                dimension.add(dimMember);
		                } else {
			                kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(dimension.getNumber(), realDimByVar);
			                if (cacheMember != null && cacheMember.isLeaf()) {
				                dimension.add(dimMember);
			                }
		                }
	                }
                });
                result.add(dimension);
            }
        }
        return result;
    }

    /**
     * Reads the column member sections of a float area from its sheet, one array per sheet column.
     */
    public List<Member[]> getFloatColSection(Long modelId, IMultiAreaSetting multiAreaSetting,
                                             Map<String, Map<String, String>> varValues,
                                             Boolean includeNotLeaf,
                                             @NotNull IModelCacheHelper modelCacheHelper) {
        // A null setting yields null, which the caller treats the same as an area with no
        // sections.
        if (multiAreaSetting == null) {
            return null;
        }
        List<Member[]> result = new LinkedList<>();
        List<String> colDims = multiAreaSetting.getColdims();
        // An area without column dimensions yields an empty list, and the caller skips the area.
        if (colDims == null || colDims.isEmpty()) {
            return result;
        } else {
            ISheet sheet = multiAreaSetting.getAreaSheet();
            List<List<ECell>> allColMemCells = new LinkedList<>();
            // Scans the sheet column by column, top to bottom. Each sheet column holding cells
            // tagged with a column dimension becomes one section, in row order. For example,
            // Account in row 0 and Currency in row 1 of the same column give [Account member,
            // Currency member].
            int colCount = sheet.getRealMaxCols();
            for (int c = 0; c < colCount; c++) {
                List<ECell> colMemCells = new LinkedList<>();
                int rowCount = sheet.getRealMaxRows();
                for (int r = 0; r < rowCount; r++) {
                    ECell eCell = sheet.getECellNotAdd(r, c);
                    // Empty positions are skipped without creating a cell.
                    if (eCell == null) {
                        continue;
                    }
                    if (colDims.contains(eCell.getUserObject("dimnumber"))) {
                        colMemCells.add(eCell);
                    }
                }
                if (colMemCells.size() > 0) {
                    allColMemCells.add(colMemCells);
                }
            }
            if (allColMemCells.size() > 0) {
                // One Dimension per column dimension, shared by every member built for that
                // dimension across all sections.
                Map<String, Dimension> dimensionMap = Maps.newLinkedHashMap();
                for (String dimNum : colDims) {
                    Dimension dimension = new Dimension();
                    dimension.setNumber(dimNum);
                    dimensionMap.put(dimNum, dimension);
                }
                for (List<ECell> colMemCells : allColMemCells) {
                    // With includeNotLeaf, every tagged cell becomes a member after variable
                    // resolution.
                    if (includeNotLeaf) {
                        Member[] mems = new Member[colMemCells.size()];
                        result.add(mems);
                        for (int i = 0; i < colMemCells.size(); i++) {
                        	String dimNumber = String.valueOf(colMemCells.get(i).getUserObject("dimnumber"));
                            String memNumber = String.valueOf(colMemCells.get(i).getUserObject("number"));
                            Member member = new Member(dimensionMap.get(dimNumber));
                            member.setNumber(ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varValues));
                            mems[i] = member;
                        }
                    } else {
                        // a column is kept only if all its members are leaves
                        Member[] mems = new Member[colMemCells.size()];
                        // One member that is unknown or not a leaf discards the whole column, so a
                        // section is either complete or absent.
                        boolean isLeafCol = true;
                        for (int i = 0; i < colMemCells.size(); i++) {
                        	String dimNumber = String.valueOf(colMemCells.get(i).getUserObject("dimnumber"));
                            String memNumber = String.valueOf(colMemCells.get(i).getUserObject("number"));
                            Member member = new Member(dimensionMap.get(dimNumber));
                            String realDimByVar = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varValues);
                            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(dimNumber, realDimByVar);
                            if (cacheMember == null || !cacheMember.isLeaf()) {
                                isLeafCol = false;
                                break;
                            }
                            member.setNumber(realDimByVar);
                            mems[i] = member;
                        }
                        if (isLeafCol) {
                            result.add(mems);
                        }
                    }
                }
            }
        }
        return result;
    }

    public void addFloatRelationList(Long reportId, FixTemplateModel templateModel, 
                                     Map<String, List<ReportRelation>> reportRelationMap, Set<String> entityNumberSet) {
        // Does nothing unless getMemberByTemplateScope already filled flowRowsList on this
        // instance and both the template and the entity set are given.
        if (flowRowsList != null && !flowRowsList.isEmpty() && templateModel != null && entityNumberSet != null) {
            for (FloatRows floatRows : flowRowsList) {
                String number = floatRows.getNumber();
                // Matches the area whose range start equals the number, as set on the request.
                Optional<IMultiAreaSetting> first = templateModel.getAreaRanges().stream().filter(areaSetting -> number.equals(areaSetting.getAreaRangeStart())).findFirst();
                List<String> floatDims = floatRows.getFloatDims();
                if (!first.isPresent()) {
                    continue;
                }
                IMultiAreaSetting multiAreaSetting = first.get();
                // Relations are grouped under the full area range, e.g. "A1:D10", not under the
                // range start.
                List<ReportRelation> relationList = reportRelationMap.computeIfAbsent(multiAreaSetting.getAreaRange(), v -> new ArrayList<>());
                ReportRelation rowRelation = null;
                // Only the first relation of each area is used. Its dimension numbers are set
                // once, from the float dimensions of the first FloatRows that reaches this area.
                if (CollectionUtils.isEmpty(relationList)) {
                    rowRelation = new ReportRelation();
                    rowRelation.setDimNumbers(floatDims.toArray(new String[0]));
                    relationList.add(rowRelation);
                } else {
                    rowRelation = relationList.get(0);
                }
                List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();
                for (FloatRows.FloatRow floatRow : floatRowList) {
                    List<String> colItems = floatRow.getColItems();
                    boolean needAdd = true;
                    // A row is kept only if each of its Entity values is in entityNumberSet. For
                    // example, floatDims [Entity, Account], row [O3, A1] and set {O1} skip the
                    // row. Rows without an Entity dimension are always added.
                    for (int i = 0; i < colItems.size(); i++) {
                        String dimensionNumber = floatDims.get(i);
                        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                            String memberNumber = colItems.get(i);
                            if (!entityNumberSet.contains(memberNumber)) {
                                needAdd = false;
                            }
                        }
                    }
                    if (needAdd) {
                        // Each kept row adds its member numbers in float-dimension order as one
                        // member relation.
                        rowRelation.addMemberRelation(colItems.toArray(new String[0]));
                    }
                }
            }
        }
    }

    public String getCurrentOrgNumber() {
        return currentOrgNumber;
    }

    /**
     * Set this before getMemberByTemplateScope, so that entity members are filtered while the
     * queries are built.
     */
    public void setCurrentOrgNumber(String currentOrgNumber) {
        this.currentOrgNumber = currentOrgNumber;
    }

    public String getCurrentOrgLongNumber() {
        return currentOrgLongNumber;
    }

    /**
     * Set this before getMemberByTemplateScope. Leaving it null turns off the entity filter, even
     * when the org number is set.
     */
    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        this.currentOrgLongNumber = currentOrgLongNumber;
    }
}
