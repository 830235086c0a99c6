package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();

        // Group ids from the list picker replace the whole group set on the cached pojo. The page
        // is then redrawn from that pojo through invokeCustom. An empty or null return leaves the
        // groups unchanged.
        if (key.equals("examineGroupListCloseCallBack")) {
            Set<Long> returnData = (Set) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                String examineModelPojoString = getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
                Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), returnData).stream().collect(Collectors.toSet());
                examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
                invokeCustom(examineModelPojo, getView());
            }

        } else if (key.contains("orgSelect")) {
            fillDataToOrgEntry(closedCallBackEvent, key);

        } else if (key.contains("clickExamineRange")) {
            clickExamineRangeCallBack(closedCallBackEvent);

        } else if (key.contains("addDimension")) {
            addDimensionCallBack(closedCallBackEvent);
            // Adding dimensions marks the page as changed so that later checks see unsaved edits.
            getPageCache().put("datachange", "true");

        } else if ("examineParamSetting".equals(key)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(returnData);
                getModel().setValue("failoverway", dataMap.get("failoverway"));
                getModel().setValue("failoverval", dataMap.get("failoverval"));
                getModel().setValue("remarkcolor", dataMap.get("remarkcolor"));
            }

        } else if ("addExamineBaseInfo".equals(key)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) SerializationUtils.deSerializeFromBase64(returnData);
                initExamineBaseInfo(examineBaseInfo);
            }

        }else if ("floatClosed".equals(key)){
            getView().setVisible(true, "flexpanelap19");
        }else {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                for (ListSelectedRow listSelectedRow : returnData) {
                    getModel().setValue(key, listSelectedRow.getPrimaryKeyValue());
                }
                getPageCache().put("datachange", "true");
            }
        }
    }

    private void addDimensionCallBack(ClosedCallBackEvent evt) {
        // Dimensions picked from base data are added with an empty member condition list; the user
        // fills the list later through the range picker.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {
            String examineModelPojoString = getPageCache().get("examineModelPojo");
            ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
            List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            for (ListSelectedRow selectedRow : returnData) {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                Dimension dimension = modelCacheHelper.getDimension(Long.parseLong(selectedRow.getPrimaryKeyValue().toString()));
                // Ids not found in this model's dimension cache are skipped rather than failing
                // the whole selection.
                if (dimension == null) {//有可能是模型中没有该维度，但是在基础资料中有
                    continue;
                }
                examineRangePojo.setNameString(dimension.getName());
                examineRangePojo.setNumberString(dimension.getNumber());
                List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                examineDimensionExamineRangePojoList.add(examineRangePojo);
            }
            invokeCustom(examineModelPojo, getView());
        }
    }

    private void clickExamineRangeCallBack(ClosedCallBackEvent evt) {
        // dimNumber is put in the page cache when a range row is clicked. It decides which of the
        // three handlers below rewrites that row's conditions.
        String dimNumber = (String) getPageCache().get("dimNumber");

        // 维度对应视图
        long bizModelId = getBizModelId();
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream().filter(p -> dimNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number"))).map(p -> p.getLong("view_id")).collect(Collectors.toList());
        Long viewid = 0L;
        if (views.size() > 0) {
            viewid = views.get(0);
        }

        String examineModelPojoString = getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
        // Metric, Entity and the other dimensions return different shapes from their pickers: a
        // selected-row list for Metric, and dynamic objects with scope and type for the rest. Each
        // therefore needs its own conversion.
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {//指标
            closeCallBackMetricSel(examineModelPojo, evt);

        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {//组织
            closeCallBackOrgSel(examineModelPojo, evt);

        } else {//核算维度
            closeCallBackOtherDimSel(dimNumber, examineModelPojo, evt);
        }

    }


    private void fillDataToOrgEntry(ClosedCallBackEvent evt, String key) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {

            // 实体维度对应视图
            long bizModelId = getBizModelId();
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
            List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream().filter(p -> SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(p.getDynamicObject("dimension").getString("number"))).map(p -> p.getLong("view_id")).collect(Collectors.toList());
            Long viewid = 0L;
            if (views.size() > 0) {
                viewid = views.get(0);
            }

            // Property rows resolve through the member property cache of the same model as the
            // dimension, so both use getModelId.
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
            Set<String> valueSet = new LinkedHashSet<>(16);
            for (DynamicObject returnDatum : returnData) {
                String scope = returnDatum.getString("scope");
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(returnDatum.getString("type"))) {
                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
                    long relationId = returnDatum.getLong("mid");
                    // A property row stands for every Entity member that carries that property
                    // value, so it expands into several members here. They are matched back
                    // through the view so that only members present in the chosen view are kept.
                    List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), relationId);
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            // 获取视图下的组织
                            Member dimensionMember = dimension.getMember(viewid, member.getNumber());
                            if (dimensionMember == null) {
                                continue;
                            }
                            valueSet.add(dimensionMember.getId() + "_" + scope);
                        }


                    }
                } else {
                    valueSet.add(returnDatum.getString("memberid") + "_" + scope);
                }
            }

            // Each entry of valueSet is "memberId_scope", so the same member with the same scope
            // is added only once; the same member with two scopes gives two entries. The
            // LinkedHashSet keeps the order of the returned rows, which is also the order of the
            // summary text.
            DynamicInfoCollection memberInfo = new DynamicInfoCollection(ResManager.loadKDString("范围维度成员", "EbExamineEditPlugin_1", "epm-eb-formplugin", new Object[0]), new String[]{"id", "number", "name", "pid", "scope"});
            StringBuilder sb = new StringBuilder();
            for (String s : valueSet) {
                // Ids and scopes hold no underscore, so a well-formed entry splits into exactly
                // two parts, for example "1001_0" into "1001" and 0. Any other shape is skipped
                // rather than parsed.
                String[] split = s.split("_");
                if (split.length != 2) {
                    continue;
                }
                String id = split[0];
                int scope = Integer.parseInt(split[1]);
                String pid = "";
                Member member = dimension.getMember(Long.parseLong(id));

                String number = member.getNumber();
                String name = member.getName();
                memberInfo.addInfo(new Object[]{id, number, name, pid, scope});

                // An ONLY-scope member shows by name alone. Other scopes append the localized
                // connector and the range name, so the text reads as the name followed by its
                // range. Entries are comma-joined, and the trailing comma is removed below.
                if (RangeEnum.ONLY.getIndex() == scope) {
                    sb.append(name).append(',');
                } else {
                    sb.append(name).append(ResManager.loadKDString("的", "EbExamineEditPlugin_13", "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                }
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            // The action id carries the target control key before the first underscore, for
            // example "xxx_orgSelect" writes to field "xxx". The same prefix locates the matching
            // dimension range entry.
            getModel().setValue(key.split("_")[0], sb.toString());

            DynamicInfoCollection dimInfo = getDimRangeInfo();
            DynamicInfoCollection.InfoObject dim = dimInfo.getInfoByOneProp("showCtrlKey", key.split("_")[0]);
            if (dim != null) {
                // An empty selection is stored as null rather than an empty collection, so the
                // range cache holds no member list for this dimension.
                if (memberInfo.isEmpty()) {
                    memberInfo = null;
                }
                dim.setValueByPropName("members", memberInfo);
                updateDimRangeCache(dimInfo);
            }
        }
    }

    //打包 addText 参数
    public static Object packAddText(String key, String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");

        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    /**
     * The model id is resolved once from the examineBaseInfo custom parameter and then kept in the
     * page cache as a string. Later calls parse the cached value instead of deserializing the
     * parameter again.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        String modelIdString = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelIdString)) {
            String examineBaseInfoString = (String)this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
            ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo)ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
            modelId = examineBaseInfo.getModelId();
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        } else {
            return Long.parseLong(modelIdString);
        }
        return modelId;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    /**
     * Every range row whose number equals the dimension gets its condition list replaced, not
     * merged, with one condition per returned row. The variable flag comes from checking the
     * member number against template variables of that dimension.
     */
    private void closeCallBackOtherDimSel(String dimNumber, ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        //遍历点击的那一行选择范围成员
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(dimNumber)) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {
                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);
                String number = dynamicObject.getString("number");
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(number);
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
            }
        }
        invokeCustom(examineModelPojo, getView());
    }

    /**
     * Like the other-dimension case, but Entity conditions also keep the long number. They are
     * marked as property conditions when the picker row type is the Property category.
     */
    private void closeCallBackOrgSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData != null && returnData.size() != 0) {
            List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
            //遍历点击的那一行选择范围成员
            for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
                if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Entity.getNumber())) {
                    continue;
                }
                List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                for (DynamicObject dynamicObject : returnData) {
                    MemberCondition memberCondition = new MemberCondition();
                    examineRangeMemberConditionList.add(memberCondition);
                    memberCondition.setId(dynamicObject.getString("mid"));
                    memberCondition.setNumber(dynamicObject.getString("number"));
                    memberCondition.setName(dynamicObject.getString("name"));
                    memberCondition.setRange(dynamicObject.getString("scope"));
                    memberCondition.setLongnumber(dynamicObject.getString("longnumber"));
                    String type = dynamicObject.getString("type");
                    memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                    memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(dynamicObject.getString("number"), SysDimensionEnum.Entity.getNumber()));
                }
            }
            invokeCustom(examineModelPojo, getView());
        }
    }

    /**
     * Metric allows a single member: only the first selected row is used, and it is always stored
     * with ONLY scope.
     */
    private void closeCallBackMetricSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        ListSelectedRow listSelectedRow = returnData.get(0);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Metric.getNumber())) {
                continue;
            }
            // The list is attached before the member check, so the old conditions are dropped even
            // when no new condition is added.
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(1);
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Long memberidLong = Convert.toLong(dataMap.get("memberid"));
            // When the member is not in the model cache, the Metric row ends up with an empty
            // condition list, which clears its previous selection.
            Member member = getIModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), memberidLong);
            if (member != null) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(String.valueOf(dataMap.get("memberid")));
                memberCondition.setNumber(String.valueOf(dataMap.get("number")));
                memberCondition.setName(String.valueOf(dataMap.get("name")));
                memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(String.valueOf(dataMap.get("number")), SysDimensionEnum.Metric.getNumber()));
                examineRangeMemberConditionList.add(memberCondition);
            }
        }
        invokeCustom(examineModelPojo, getView());
    }


}
