package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.Reset;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * 回填已保存的成员条件
     *
     * @param dimRanges 维度成员条件
     */
    private void setSavedMembers(Map<String, List<MemberCondition>> dimRanges, FilterInfo filterInfo) {
        Long bizModelId = this.getBizModelId();
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension colDimension = getSchemeDimension().getColDimensions().get(0);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // 处理维度成员
        for (Map.Entry<String, List<MemberCondition>> dimRange : dimRanges.entrySet()) {
            String key = dimRange.getKey();
            List<MemberCondition> memberList = dimRange.getValue();
            // These keys are not dimensions. The range keys are restored after the loop.
            if ("pkId".equals(key)) {
                continue;
            }
            if(CollectionUtils.isEmpty(memberList)){
                continue;
            }
            if ("range_pre".equals(key)||"range_after".equals(key)||"amountrange".equals(key)){
                continue;
            }

            // Removes members without read permission from the caller's lists in place. A null
            // permission set means no filtering.
            Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(key, modelId, bizModelId, true);
            if(permIds!=null){
                memberList.removeIf(e ->
                        !permIds.contains(IDUtils.toLong(e.getId()))
                );
            }

            // 可能全部没有查看权限的，这时不赋值
            if(memberList.isEmpty()){
                continue;
            }

            String fieldKey = "panel_" + key.toLowerCase();
            // 期间特殊处理
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(key)){
                colDimOtherDeal(fieldKey,SysDimensionEnum.BudgetPeriod.getNumber(),modelCacheHelper,memberList);
            }

            Control control = getControl(fieldKey);
            // 多选文本控件
            if (control instanceof TextEdit) {
                setValue(filterInfo,fieldKey, memberConditionToString(memberList, modelCacheHelper, memberPropCache, key));

                // 存储列维度成员
                if (key.equals(colDimension.getNumber())) {
                    // The column members are filtered by permission again inside getColMembers,
                    // and members missing from the cache are dropped.
                    this.getPageCache().put("colMembers_change", SerializationUtils.serializeToBase64(getColMembers(memberList, key)));
                }

                continue;
            }

            // 单选
            setValue(filterInfo,fieldKey, IDUtils.toLong(memberList.get(0).getId()));
        }

        // 处理数值范围
        List<MemberCondition> periodAmountRangeConditions = dimRanges.get("amountrange");
        List<MemberCondition> periodPreConditions = dimRanges.get("range_pre");
        List<MemberCondition> periodAfterConditions = dimRanges.get("range_after");

        // 默认开始结束期间，没有的话，不赋值
        if (CollectionUtils.isNotEmpty(periodAmountRangeConditions)) {
            // Only the first condition of each range key is used.
            setValue(filterInfo,"amountrange", IDUtils.toLong(periodAmountRangeConditions.get(0).getId()));
        }
        if (CollectionUtils.isNotEmpty(periodPreConditions)) {
            setValue(filterInfo,"range_pre", IDUtils.toLong(periodPreConditions.get(0).getId()));
        }
        if (CollectionUtils.isNotEmpty(periodAfterConditions)) {
            setValue(filterInfo,"range_after", IDUtils.toLong(periodAfterConditions.get(0).getId()));
        }
        // 处理显示合计
        Boolean showTotal = Boolean.TRUE;
        String totalShowName = null;
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }
        showTotal = showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal;

        this.getView().setVisible(showTotal, "totalpanel");
        if (showTotal && StringUtils.isNotEmpty(totalShowName)) {
            Label comboItem = (Label) getControl("amountlabel");
            // The label shows the configured column name followed by the range suffix.
            comboItem.setText(totalShowName + ResManager.loadKDString("范围：", "", "", new Object[0]));
        }

    }

    /**
     * With a FilterInfo the value becomes a filter item; without one it is written to the form
     * model.
     */
    private void setValue(FilterInfo filterInfo,String property,Object value){

        if(filterInfo!=null){
            filterInfo.addFilterItem(property,value);
        }else{
            getModel().setValue(property,value);
        }
    }

    private List<Member> getColMembers(List<MemberCondition> memberConditions, String number) {
        List<Member> tmp = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        for (MemberCondition memberCondition : memberConditions) {
            // Ids that are not in the model cache are silently skipped.
            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(number, IDUtils.toLong(memberCondition.getId()));
            if (cacheMember != null) {
                Member member = Member.loadFormCache(cacheMember);
                tmp.add(member);
            }
        }

        Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(number, getModelId(), getBizModelId(), true);
        if(permMemberIds!=null){
            tmp.removeIf(e ->
                    !permMemberIds.contains(e.getId())
            );
        }
        return tmp;
    }

    /**
     * 获取业务模型id
     */
    private Long getBizModelId() {
        return executeAnalyseUtil.getBizModelId(getDataSetId());
    }

    private void setDefaultValue(List<Dimension> dimensions,
                                 FilterInfo filterInfo,
                                 Map<String, List<String>> specialMemberMap,
                                 Long dataSetId, boolean isCol, int amount,
                                 Map<String, List<MemberCondition>> dimMemberQueryFilter) {
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();

        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());

        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            String dimNumber = dimension.getNumber();
            List<Member> mergeMembers = mergeMembers(members, specialMemberMap, dimNumber, dataSetId);
            String controlKey = executeAnalyseUtil.getControlKey(dimNumber, queryParam);

            Member minPeriodMember = null;
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
                List<String> preSetYears = getPreSetYears();
                List<Member> filteredMembers = filterMembersByYear(mergeMembers, preSetYears);
                // When no member falls in a preset year, the minimum is taken from all merged
                // members instead.
                if (filteredMembers.size()==0) {
                    minPeriodMember = getMinPeriodMember(mergeMembers);
                }else{
                    minPeriodMember = getMinPeriodMember(filteredMembers);
                }
                // Stored for setDefaultBudgetValue, which consumes and removes it.
                this.getPageCache().put("minPeriodMember",SerializationUtils.serializeToBase64(minPeriodMember));
            }

            // 单选只取一个默认成员
            if (amount == 1) {
                if (mergeMembers.size() != 0) {
                    Member member = mergeMembers.get(0);

                    // 默认取第一个成员
                    Long memberId = member.getId();;
                    // 期间取最小期间成员
                    if(minPeriodMember!=null){
                        memberId = minPeriodMember.getId();
                    }else {
                        if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                            // With several DataType members, the first one not numbered "Actual"
                            // is chosen. If every member is Actual, or there is only one member,
                            // the first member stays.
                            if (mergeMembers.size() != 1) {
                                for (Member mergeMember : mergeMembers) {
                                    // 排除实际
                                    if ("Actual".equals(mergeMember.getNumber())) {
                                        continue;
                                    } else {
                                        memberId = mergeMember.getId();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    setValue(filterInfo,controlKey,memberId);
                    // A single-select dimension records exactly one condition for the query.
                    dimMemberQueryFilter.put(dimNumber, Collections.singletonList(new MemberCondition(memberId)));
                }
                continue;
            }

            int size = mergeMembers.size();
            List<MemberCondition> memberConditions = new ArrayList<>(16);
            for (int i = 0; i < size; i++) {
                // An amount of 0 means no limit; otherwise only the first amount members are
                // taken. Amount 1 never reaches here because the single-select branch above
                // continues.
                if (i >= amount && amount != 0) {
                    break;
                }
                Member member = mergeMembers.get(i);
                memberConditions.add(new MemberCondition(member.getId(), "10", false));
            }
            setValue(filterInfo,controlKey, memberConditionToString(memberConditions,
                    modelCacheHelper, memberPropCache, dimNumber));
            dimMemberQueryFilter.put(dimNumber, memberConditions);

            if (isCol) {
                List<Member> members_col = new ArrayList<>(16);
                for (int i = 0; i < size; i++) {
                    if (i >= amount && amount != 0) {
                        break;
                    }
                    Member member = mergeMembers.get(i);
                    members_col.add(member);
                }
                // Uses the same first amount members as the conditions above, so the column cache
                // and the filter stay aligned.
                this.getPageCache().put("colMembers", SerializationUtils.serializeToBase64(members_col));
            }
        }
    }

    private List<String> getPreSetYears() {
        List<String> preSetYears = new ArrayList<>(16);
        // 模型预置年度
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "startfy, presetyear", new QFilter[]{new QFilter("id", "=", this.getModelId())});
        String startYearSeq = model.getString("startfy");
        int firstYear = 1997;
        // Worked example: startfy "3" gives 3 + 1997 - 1 = 1999, and presetyear 3 then yields
        // FY1999, FY2000 and FY2001. A presetyear of 0 leaves the list empty.
        int startYear = Integer.parseInt(startYearSeq) + firstYear -1;
        int presetYear = model.getInt("presetyear");
        for (int i=0;i<presetYear;i++){
            preSetYears.add("FY"+(startYear+i));
        }
        return preSetYears;
    }

    private List<Member> filterMembersByYear(List<Member> mergeMembers, List<String> preSetYears) {
        List<Member> filterMembers = new ArrayList<>(16);
        // 按预置年度过滤成员
        for (Member mergeMember : mergeMembers) {
            String number = mergeMember.getNumber();
            // Only the part before the first dot is compared, so "FY2024.M03" matches "FY2024". A
            // number without a dot is compared whole.
            String[] split = number.split("\\.");
            if (preSetYears.contains(split[0])){
                filterMembers.add(mergeMember);
            }
        }

        return filterMembers;
    }

    private Member getMinPeriodMember(List<Member> filteredMembers) {
        String minMemberNumber = null;
        Member minMember = null;
        for (Member filteredMember : filteredMembers) {
            String number = filteredMember.getNumber();
            if (minMemberNumber==null){
                minMemberNumber = number;
                minMember = filteredMember;
                continue;
            }
            // This is a plain string comparison, not a numeric one. On equal numbers the earlier
            // member is kept.
            if (minMemberNumber.compareTo(number)>0){
                minMemberNumber = number;
                minMember = filteredMember;
            }
        }
        return minMember;
    }

    /**
     * @param members          全部成员
     * @param specialMemberMap 指定成员
     * @param dimNumber        当前维度编码
     * @param dataSetId        数据集id
     * @return 合并后的成员
     */
    private List<Member> mergeMembers(List<Member> members,
                                      Map<String, List<String>> specialMemberMap,
                                      String dimNumber, Long dataSetId) {
        List<Member> memberList = new ArrayList<>(16);

        Long bizModelId = executeAnalyseUtil.getBizModelId(dataSetId);
        Long viewIdByDim = executeAnalyseUtil.getViewIdByDim(dimNumber, bizModelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long modelId = getModelId();
        Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, true);
        List<String> specMemberList = null;
        if (specialMemberMap != null) {
            specMemberList = specialMemberMap.get(dimNumber);
        }
        List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
        members.forEach(e -> memberCache.addAll(modelCacheHelper.getMemberSort(dimNumber, viewIdByDim, e.getNumber(), e.getRange())));
        // 根据数据集过滤科目维度成员
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            filterByDataSet(memberCache, dataSetId);
        }
        // Level order is required by the ancestor check below. The final order is set separately
        // by long number.
        memberCache.sort(Comparator.comparing(kd.epm.eb.common.cache.impl.Member::getLevel));
        for (kd.epm.eb.common.cache.impl.Member member : memberCache) {
            // 特殊处理授权的，过滤掉非授权的成员
            if (permIds != null && !permIds.contains(member.getId())) {
                continue;
            }
            // 只保留指定的成员
            if (specMemberList != null && !specMemberList.contains(member.getNumber())) {
                continue;
            }
            // 已有上级成员的下级成员不取
            if (!memberList.stream().noneMatch(e -> member.getLevel() != e.getLevel()
                    && member.getLongNumber().startsWith(e.getLongNumber()))) {
                continue;
            }

            memberList.add(Member.loadFormCache(member));
        }
        memberList.sort(Comparator.comparing(Member::getLongNumber));

        return memberList;
    }

    /**
     * 根据数据集过滤科目维度成员
     *
     * @param memberCache 科目维度成员
     * @param dataSetId   数据集id
     */
    private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
        QFilter qFilter1 = new QFilter("model", "=", this.getModelId());
        QFilter qFilter = new QFilter("dataset", "=", dataSetId);
        DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{qFilter, qFilter1});
        if (members.size() == 0) {
            memberCache.clear();
        }
        // Filtering rebuilds the caller's list in place and keeps its order. With no dataset
        // accounts the list ends up empty.
        Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
        memberCache.clear();
        for (kd.epm.eb.common.cache.impl.Member member : tmp) {
            Long id = member.getId();
            if (memberIds.contains(id)) {
                memberCache.add(member);
            }
        }
    }

    /**
     * 设置默认期间范围
     */
    private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo, Map<String, List<MemberCondition>> dimRanges) {
        String number = dimension.getNumber();
        setValue(filterInfo,"amountrange", true);
        // The range flag is kept as a condition with id 1, so setSavedMembers can restore it
        // through the same first-id path as the period bounds.
        dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(1L)));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        String minPeriodMemberJson = this.getPageCache().get("minPeriodMember");
        this.getPageCache().remove("minPeriodMember");
        // Reads and removes the value that setDefaultValue stored for BudgetPeriod, so that method
        // must run first for this dimension. A second call without a fresh setDefaultValue finds
        // nothing in the cache.
        Member minPeriodMember = (Member) SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
        // 取编码最大的成员
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);

        if(maxMember==null){
            throw new KDBizException(ResManager.loadKDString("获取最上层成员失败","ExecuteAnalyseReportPlugin_6","epm-eb-formplugin",new Object[0]));
        }

        String maxMemberNumber = maxMember.getNumber();
        // Keeps every character but the last two and appends "01", so "FY2024.M12" becomes
        // "FY2024.M01". The max member number must have at least two characters, or substring
        // throws.
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, minMemberNumber);
        if (minMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", minMemberNumber ));
        }

        setValue(filterInfo,"range_pre", minMember.getId());
        setValue(filterInfo,"range_after", maxMember.getId());
        dimRanges.put("range_pre", Collections.singletonList(new MemberCondition(minMember.getId())));
        dimRanges.put("range_after", Collections.singletonList(new MemberCondition(maxMember.getId())));
        // Both total flags are set together whenever a default period range is applied.
        this.getPageCache().put("needTotal", Boolean.TRUE.toString());
        this.getPageCache().put("needTotal_change", Boolean.TRUE.toString());
    }

    private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {
        kd.epm.eb.common.cache.impl.Member retMember = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            if(retMember==null){
                retMember = member;
                continue;
            }
            String number = retMember.getNumber();
            // Uses <= so that on equal numbers the later member wins. As with the minimum, the
            // ordering is by string.
            if(number.compareTo(member.getNumber())<=0){
                retMember = member;
            }
        }
        return retMember;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 把动态生成的查询控件加入查询面板
        Container container = (Container) this.getControl("querypanel");
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(null, this.getSchemeDimension());

        // Each runtime control is bound to this view before being added, so the dynamic query
        // fields exist before data binding.
        List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            container.getItems().add(fieldEdit);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Any operation is cancelled when the check reports a problem.
        if (check(null)) {
            args.setCancel(true);
            return;
        }

        Object source = args.getSource();

        if (source instanceof Reset) {
            // 拦截重置操作
            args.setCancel(true);
            Set<String> allF7Keys = getAllF7Keys();
            // 清空所有 F7 控件的值
            allF7Keys.forEach(e -> this.getModel().setValue(e, null));
            this.getPageCache().remove("isReset");
        }
    }

}
