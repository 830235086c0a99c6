/*
 * Reads budget template records from eb_templateentity, turns their stored JSON "data" into an
 * ITemplateModel, and works out which dimension members a template uses. To find a template's
 * entity (org) range, the helper parses the data and attaches a minimal BgTemplate carrying the
 * template and model ids. It then takes the Entity viewpoint members and falls back to row/column
 * members only when the viewpoint yields nothing. Member lookups go through the model cache using
 * per-dimension view ids. Variable member numbers are first replaced from varValueMap, and that
 * replacement writes into the parsed template's member objects. All methods are static and keep no
 * state between calls.
 */
package kd.epm.eb.spread.template;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static-only utility; every method works on an ITemplateModel passed in or parsed from
 * eb_templateentity.data.
 */
public final class TemplateModelHelper {


    /**
     * Returns null when no record matches, when the stored data is empty, or when the JSON does
     * not parse; otherwise returns the parsed model paired with the raw JSON string it came from.
     */
    public static Pair<ITemplateModel, String> getTemplateModel(String tempId) {
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog," +
                "dataset,dataset.businessmodel,isrelation,dimrelationinfo,data,dimmemdefaultdisplaytype,varbaseforeb,spreadserial";
        DynamicObject dyna = QueryServiceHelper.queryOne("eb_templateentity", selectFields, new QFilter("id", "=", IDUtils.toLong(tempId)).toArray());
        if (dyna == null) {
            return null;
        }
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset"));
        // The boolean column is stored on the base info as the string flag "1" or "0".
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // 维度默认显示设置
        templateBaseInfo.setBizModel(dyna.getLong("dataset.businessmodel"));
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));

        String data = dyna.getString("data");
        // An empty layout yields null, so callers cannot tell a missing record from a record with
        // no stored layout.
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            return null;
        }
        // 虽然存放在data里面的模板信息有模板基本信息，但是不完整，所以手动拿出来对应接口的基本信息字段赋值
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        // The spread serial is placed on the model itself rather than on the base info built
        // above.
        templateModel.setSpreadSerilal(dyna.getString("spreadserial"));

        // Handing back the raw JSON lets a caller reuse it without querying the record again.
        return Pair.of(templateModel, data);
    }


    /**
     * True only for a template whose type equals the EBFIX number and where at least one area
     * range has a non-empty float info list; every other type returns false without looking at
     * areas.
     */
    public static boolean hasFloat(ITemplateModel templateModel) {
        if (Integer.parseInt(BgTemplateTypeEnum.EBFIX.getNumber()) != templateModel.getTemplateBaseInfo().getTemplatetype()) {
            // 目前只有非现浮动
            return false;
        }
        if (CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
            return false;
        }
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            if (CollectionUtils.isNotEmpty(areaRange.getFloatInfos())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据指定的模板解析成员id
     *
     * @param modelId
     * @param templateId
     * @return
     */
    public static Set<Long> parseOrgIdRange(Long modelId, Long templateId, Long processId, ProcessTypeEnum processTypeEnum) {
        if (modelId == null || templateId == null) {
            return Collections.emptySet();
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity", "id,data", new QFBuilder("id", "=", templateId).toArray());
        Map<String, Map<String, String>> varValueMap = ReportVarUtil.getVarValues(processTypeEnum.getNumber(), modelId, processId, "1");

        // If this data is blank, the overload it calls loads the record from cache a second time.
        return parseOrgIdRange(modelId, templateId, template.getString("data"), varValueMap);
    }

    /**
     * 根据指定的模板解析成员id
     *
     * @return
     */
    public static Set<Long> parseOrgIdRange(Long modelId, Long templateId, String templateData, Map<String, Map<String, String>> varValueMap) {
        if (StringUtils.isBlank(templateData)) {
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity", "id,data",
                    new QFBuilder("id", "=", templateId).toArray());
            templateData = template.getString("data");
        }
        Set<IDimensionMember> orgMemberRange = parseOrgMemberRange(modelId, templateId, templateData, varValueMap);
        if (CollectionUtils.isNotEmpty(orgMemberRange)) {
            return orgMemberRange.stream().map(IBaseEntry::getId).collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    /**
     * Batch form that loads every requested template in one cache call. Only templates whose
     * entity range is non-empty get a key, so an absent key means no range. Example: templates A
     * and B, A resolving to members 1 and 2 and B to none, gives {A=[1,2]}.
     */
    public static Map<Long, Set<Long>> parseOrgIdRange(Long modelId, Set<Long> templateIdSet, Map<String, Map<String, String>> varValueMap) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id,data",
                new QFBuilder("id", "in", templateIdSet).toArray());
        // Overwritten on every iteration; it only carries the current template's JSON into
        // parseOrgMemberRange.
        String templateData = "";
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject template = entry.getValue();
            Long templateId = IDUtils.toLong(entry.getKey());
            templateData = template.getString("data");
            Set<IDimensionMember> orgMemberRange = parseOrgMemberRange(modelId, templateId, templateData, varValueMap);
            if (CollectionUtils.isNotEmpty(orgMemberRange)) {
                Set<Long> longs = result.computeIfAbsent(templateId, t -> new HashSet<>(16));
                longs.addAll(orgMemberRange.stream().map(IBaseEntry::getId).collect(Collectors.toSet()));
            }
        }
        return result;
    }


    /**
     * 根据指定的模板解析成员number
     *
     * @param modelId
     * @param templateId
     * @return
     */

    public static Set<String> parseOrgNumberRange(Long modelId, Long templateId, Long processId, ProcessTypeEnum processTypeEnum) {
        if (modelId == null || templateId == null) {
            return Collections.emptySet();
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity", "id,data",
                new QFBuilder("id", "=", templateId).toArray());
        Map<String, Map<String, String>> varValueMap = ReportVarUtil.getVarValues(processTypeEnum.getNumber(), modelId, processId, "1");


        Set<IDimensionMember> orgMemberRange = parseOrgMemberRange(modelId, templateId, template.getString("data"), varValueMap);
        if (CollectionUtils.isNotEmpty(orgMemberRange)) {
            return orgMemberRange.stream().map(IBaseEntry::getNumber).collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }


    /**
     * Core of the org-range methods. It never returns null: empty data or a failed parse gives an
     * empty set. The parsed model receives a fresh BgTemplate holding only the template id and
     * model id, which is enough for the member lookups below.
     */
    private static Set<IDimensionMember> parseOrgMemberRange(Long modelId, Long templateId, String templateData, Map<String, Map<String, String>> varValueMap) {
        Set<IDimensionMember> pageViewOrgSet = new HashSet<>(16);

        if (StringUtils.isEmpty(templateData)) {
            return pageViewOrgSet;
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
        if (templateModel == null) {
            return pageViewOrgSet;
        }
        BgTemplate template = new BgTemplate();
        template.setId(templateId);
        template.setModelID(modelId);
        // Must precede the member lookups, because getViewMembersFromEBTemplate and
        // getRowColMembersFromEBTemplate read the model id from the base info to reach the model
        // cache.
        templateModel.setTemplateBaseInfo(template);

        // Viewpoint members win outright. Row/column members are consulted only when the viewpoint
        // resolves to null or empty, so entity members on rows are ignored whenever the viewpoint
        // has any.
        Set<IDimensionMember> members = getViewMembersFromEBTemplate(templateModel, SysDimensionEnum.Entity.getNumber(), varValueMap);
        if (CollectionUtils.isNotEmpty(members)) {
            pageViewOrgSet.addAll(members);
        } else {
            members = getRowColMembersFromEBTemplate(templateModel, SysDimensionEnum.Entity.getNumber(), varValueMap);
            if (CollectionUtils.isNotEmpty(members)) {
                pageViewOrgSet.addAll(members);
            }
        }

        return pageViewOrgSet;
    }


    /**
     * Builds dimension number to view id. It starts from the view entries of the business model
     * reached through the template's dataset, then lets the template's own dimension views
     * override per dimension. Example: business model Entity→10, Account→20 and template Entity→30
     * gives Entity→30, Account→20. A null model, base info or id, or a missing record, gives an
     * empty map.
     */
    public static Map<String, Long> getDimensionViewIds(ITemplateModel templateModel) {
        if ((templateModel == null) || (templateModel.getTemplateBaseInfo() == null) || (IDUtils.isNull(templateModel.getTemplateBaseInfo().getId()))) {
            return Maps.newHashMap();
        }
        Map<String, Long> dimensionViews = new HashMap<>(32);

        DynamicObject dataset = QueryServiceHelper.queryOne("eb_templateentity", "id,dataset",
                new QFilter[]{new QFilter("id", "=", templateModel.getTemplateBaseInfo().getId())});


        if (null == dataset) {
            return dimensionViews;
        }

        Long dataSet = dataset.getLong("dataset");
        // Loads the dataset by the id stored on the template, reading only the business model's
        // view entries.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dataSet, "eb_dataset", "id,businessmodel.viewentry");

        DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
        if (dimViews != null) {
            for (final DynamicObject dimView : dimViews) {
                // If two entries share a dimension number, the later one overwrites the earlier.
                dimensionViews.put(dimView.getString("dimension.number"), dimView.getLong("view.id"));
            }
        }
        // 用模板的多视图覆盖


        if (templateModel.getDimemsionViews() != null && templateModel.getDimemsionViews().size() > 0) {
            // putAll replaces the business-model view id for every dimension the template
            // configures itself and leaves the rest untouched.
            dimensionViews.putAll(templateModel.getDimemsionViews());
        }
        return dimensionViews;
    }


    /**
     * 从模板中获取视点成员集合
     *
     * @param templateModel
     * @param dimNumber
     * @param varValueMap
     * @return
     */
    public static Set<IDimensionMember> getViewMembersFromEBTemplate(ITemplateModel templateModel, String dimNumber, Map<String, Map<String, String>> varValueMap) {

        if (templateModel == null) {
            return null;
        }
        if (StringUtils.isEmpty(dimNumber)) {
            return null;
        }
        if (CollectionUtils.isEmpty(templateModel.getViewpointmembentry())) {
            return null;
        }
        Map<String, Long> dimensionViews = templateModel.getDimensionView();
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        IModelCacheHelper modelCacheHelper = templateModel.getModelCache(modelId);
        Set<IDimensionMember> members = new HashSet<>(16);


        if (templateModel instanceof FixTemplateModel) {

            for (IViewPointDimensionEntry viewMem : templateModel.getViewpointmembentry()) {
                if (dimNumber.equals(viewMem.getDimension().getNumber())) {
                    IDimensionMember member = viewMem.getMember();
                    //变量值转换
                    if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {
                        // setNumber changes the member inside the template model, so later reads
                        // of the same parsed model see the resolved number instead of the
                        // variable.
                        member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValueMap));
                    }

                    // Looks up just the member itself (ONLY range) in the view configured for this
                    // dimension. Each hit is rebuilt as a new DefaultDimMember with ONLY range.
                    List<Member> ms = modelCacheHelper.getMember(dimNumber,
                            dimensionViews.get(dimNumber),
                            member.getNumber(), RangeEnum.ONLY.getIndex());

                    if (ms != null) {
                        ms.forEach(cacheMem -> {
                            members.add(new DefaultDimMember(cacheMem.getId(),
                                    cacheMem.getName(),
                                    cacheMem.getNumber(),
                                    RangeEnum.ONLY.getIndex()));
                        });
                    }

                }
            }
        } else {
            for (IViewPointDimensionEntry viewMem : templateModel.getViewpointmembentry()) {
                if (dimNumber.equals(viewMem.getDimension().getNumber())) {
                    IDimensionMember member = viewMem.getMember();
                    //变量值转换
                    if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {

                        member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValueMap));
                        List<Member> ms = modelCacheHelper.getMember(dimNumber,
                                dimensionViews.get(dimNumber),
                                member.getNumber(), RangeEnum.ONLY.getIndex());

                        if (ms != null) {
                            ms.forEach(cacheMem -> {
                                members.add(new DefaultDimMember(cacheMem.getId(),
                                        cacheMem.getName(),
                                        cacheMem.getNumber(),
                                        RangeEnum.ONLY.getIndex()));
                            });
                        }
                    } else {
                        // A non-variable member is added as the template's own object, with its
                        // stored scope and without checking the model cache.
                        members.add(viewMem.getMember());
                    }

                }
            }
        }
        return members;
    }

    /**
     * 从模板中获取页面成员集合
     *
     * @param templateModel
     * @param dimNumber
     * @param varValueMap
     * @return
     */
    public static Set<IDimensionMember> getPageMembersFromEBTemplate(Long modelId, Long templateId, ITemplateModel templateModel, String dimNumber, Map<String, Map<String, String>> varValueMap) {

        if (templateModel == null) {
            return null;
        }
        if (StringUtils.isEmpty(dimNumber) || modelId == null) {
            return null;
        }

        Map<String, Long> dimensionViews = templateModel.getDimensionView();
        Set<IDimensionMember> members = new HashSet<>(16);
        // Page lookups use ModelCacheServiceHelper with the model object rather than the
        // IModelCacheHelper calls used by the viewpoint and row/column getters.
        Model model = templateModel.getModelCache(modelId).getModelobj();
        if (templateModel.getPagemembentry() != null) {
            for (IPageDimensionEntry pageMem : templateModel.getPagemembentry()) {
                String dimNum = pageMem.getDimension().getNumber();
                if (dimNumber.equals(dimNum)) {
                    // 支持多个成员
                    for (IDimensionMember mem : pageMem.getMembers()) {

                        // Variable numbers are replaced in place on the page member before the
                        // lookup, exactly as for viewpoint members.
                        if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(mem.getNumber(), dimNum)) {
                            mem.setNumber(ReportVarUtil.getRealDimByVar(modelId, mem.getNumber(), dimNum, varValueMap));
                        }

                        List<Member> cacheMembers = ModelCacheServiceHelper.getMember(model, dimNumber, dimensionViews.get(dimNumber),
                                mem.getNumber(), mem.getScope());

                        for (Member m : cacheMembers) {
                            members.add(new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), RangeEnum.ONLY.getIndex()));
                        }
                    }
                }
            }

        }

        return members;
    }


    /**
     * 从模板中获取行列成员集合
     *
     * @param templateModel
     * @param dimNumber
     * @param varValueMap
     * @return
     */
    public static Set<IDimensionMember> getRowColMembersFromEBTemplate(ITemplateModel templateModel, String dimNumber, Map<String, Map<String, String>> varValueMap) {
        if (templateModel == null) {
            return null;
        }
        if (StringUtils.isEmpty(dimNumber)) {
            return null;
        }

        Map<String, Long> dimensionViews = templateModel.getDimensionView();
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        IModelCacheHelper modelCacheHelper = templateModel.getModelCache(modelId);

        Set<IDimensionMember> members = new HashSet<>(16);

        if (templateModel instanceof FixTemplateModel) {

            // The map value is cast to the kd.epm.eb.common.model.Member type, which differs from
            // the cache Member type imported at the top.
            Collection<kd.epm.eb.common.model.Member> memWithScope = (Collection) templateModel.retrieveRowColMembersWithScope().get(dimNumber);
            if (memWithScope != null) {
                memWithScope.forEach(m -> {

                    //变量值转换
                    if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(m.getNumber(), dimNumber)) {
                        m.setNumber(ReportVarUtil.getRealDimByVar(modelId, m.getNumber(), dimNumber, varValueMap));
                    }

                    List<Member> ms = modelCacheHelper.getMember(dimNumber,
                            dimensionViews.get(dimNumber),
                            m.getNumber(), m.getRange());

                    if (ms != null) {
                        ms.forEach(cacheMem -> {
                            members.add(new DefaultDimMember(cacheMem.getId(),
                                    cacheMem.getName(),
                                    cacheMem.getNumber(),
                                    RangeEnum.ONLY.getIndex()));
                        });
                    }

                });
            }
        } else {
            // Gathers template members first so both axes feed one set before any cache lookup.
            Set<IDimensionMember> rowColMembers = new HashSet<>(16);
            if (templateModel.getPartitionSetting() != null) {
                List<RowColPartition> partitions = templateModel.getPartitionSetting().getRowPartition();
                for (final RowColPartition p : partitions) {
                    final List<IRowColDimensionEntry> entries = p.getRowColDimensionEntries();
                    if (entries != null) {
                        for (IRowColDimensionEntry e : entries) {
                            if (dimNumber.equals(e.getDimension().getNumber())) {
                                rowColMembers.addAll(e.getMembers());
                            }
                        }
                    }
                }
                // Column partitions are read only when the rows hold nothing for this dimension,
                // so a dimension placed on both axes is resolved from the rows alone.
                if (rowColMembers.isEmpty()) {
                    partitions = templateModel.getPartitionSetting().getColPartition();
                    for (final RowColPartition p : partitions) {
                        final List<IRowColDimensionEntry> entries = p.getRowColDimensionEntries();
                        if (entries != null) {
                            for (IRowColDimensionEntry e : entries) {
                                if (dimNumber.equals(e.getDimension().getNumber())) {
                                    rowColMembers.addAll(e.getMembers());
                                }
                            }
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(rowColMembers)) {
                    rowColMembers.forEach(member -> {
                        //变量值转换
                        if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {
                            // As in the other getters, this writes the resolved number back into
                            // the partition entry's member object.
                            member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValueMap));
                        }

                        // Unlike the viewpoint getter, non-fix templates here always go through
                        // the cache, using the member's own scope.
                        List<Member> ms = modelCacheHelper.getMember(dimNumber,
                                dimensionViews.get(dimNumber),
                                member.getNumber(), member.getScope());

                        if (ms != null) {
                            ms.forEach(cacheMem -> {
                                // Each cache hit becomes a concrete ONLY-range member, so the
                                // returned set lists members rather than scoped ranges.
                                members.add(new DefaultDimMember(cacheMem.getId(),
                                        cacheMem.getName(),
                                        cacheMem.getNumber(),
                                        RangeEnum.ONLY.getIndex()));
                            });
                        }
                    });
                }
            }

        }

        return members;
    }
}
