package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import org.apache.commons.lang.StringUtils;

// Handles the examine edit page: filling in the base info when a new record is created,
// building the dimension and range lists, and resolving the main dimension number.
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        // The base info is passed in as a serialized custom parameter, and nothing below runs
        // without it.
        ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
        // A group carried in the base info wins over the one kept in the page cache.
        String groupId = examineBaseInfo.getGroup();
        if (groupId == null) {
            groupId = this.getPageCache().get("groupId");
        }
        Long modelId = this.getModelId();
        // Every later step, including the cache lookups, needs the model id, so creation stops
        // here when it is missing.
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在", "BizModelSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("model", modelId);

        this.getView().setVisible(false, "spreadap");
        this.getView().setVisible(false, "flexpanelap1");
        this.initExamineBaseInfo(examineBaseInfo);
        this.updataFormulaInfoCache(null);
        this.updateDimRangeCache(null);
        CustomControl customControl = (CustomControl) (Object) this.getControl("examineformultext");
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildText");
        data.put("data", "");
        customControl.setData(data);
        this.initDimensionList(modelId);
        //填维度
        IModelCacheHelper helper = this.getIModelCacheHelper();
        // getMainDimensionNumber falls back to the Account number, so a dimension is looked up
        // even when the base info had no main dimension. The result is dereferenced without a null
        // check, unlike in initExamineBaseInfo.
        Dimension dimension = helper.getDimension(getMainDimensionNumber());
        this.initDimList(dimension.getId(), Long.valueOf(modelId.toString()));
        this.showExamineFormulaSetting(OperationStatus.ADDNEW, null);
        this.getView().setVisible(true, "ebtemplates");
        this.getModel().setValue("number", "");
        this.getModel().setValue("group", groupId);
        this.getModel().setValue("mutigroup", new Object[]{groupId});
        this.getModel().setValue("remarkcolor", "red");

        // Marks the defaults set above as unchanged, so a freshly created record does not count as
        // edited.
        this.getModel().setDataChanged(false);
        this.cacheUserdefinedDims();
        // Built only after "mutigroup" has been set, because the group list is read from that
        // field.
        ExamineModelPojo examineModelPojo = initExamineModelPojo();
        invokeCustom(examineModelPojo, this.getView());
    }

    /**
     * Copies the passed base info into both the model fields and their read-only display labels.
     */
    private void initExamineBaseInfo(ExamineBaseInfo examineBaseInfo) {
        this.getModel().setValue("number", examineBaseInfo.getNumber());
        Label shownumber = (Label) this.getControl("shownumber");
        shownumber.setText(examineBaseInfo.getNumber());

        this.getModel().setValue("name", examineBaseInfo.getName());
        Label showname = (Label) this.getControl("showname");
        showname.setText(examineBaseInfo.getName());

        Label showdim = (Label) this.getControl("showdim");
        // The main dimension is stored in both the model and the page cache before the lookup, so
        // getMainDimensionNumber reads this value rather than a stale one.
        if (StringUtils.isNotBlank(examineBaseInfo.getMainDimension())) {
            this.getModel().setValue("maindimension", examineBaseInfo.getMainDimension());
            this.getPageCache().put("maindimension", examineBaseInfo.getMainDimension());
            IModelCacheHelper helper = this.getIModelCacheHelper();
            Dimension dimension = helper.getDimension(getMainDimensionNumber());
            if (dimension != null) {
                showdim.setText(dimension.getName());
            }

        }
        Label showstatus = (Label) this.getControl("showstatus");
        // Status is compared as the text "true". Any other value, including null, is shown as
        // disabled.
        if ("true".equals(examineBaseInfo.getStatus())) {
            showstatus.setText(ResManager.loadKDString("启用", "ApproveTypeListPlugin_14", "epm-eb-formplugin"));
        } else {
            showstatus.setText(ResManager.loadKDString("禁用", "ApproveTypeListPlugin_15", "epm-eb-formplugin"));
        }
        Label showexplain = (Label) this.getControl("showexplain");
        showexplain.setText(examineBaseInfo.getExplain());

        this.getModel().setValue("checkinfluence", examineBaseInfo.getCheckInfluence());
        this.getModel().setValue("ebtemplates", examineBaseInfo.getEbtemplates());
        this.getModel().setValue("explain", examineBaseInfo.getExplain());
        this.getModel().setValue("status", examineBaseInfo.getStatus());

    }

    /**
     * Picks the dimension source in order: the data set, then a nonzero business model, then every
     * dimension of the model.
     */
    private List<DimensionItem> getAllDims(Long dataSetId, Long bizModel) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dimensionList;
        if (dataSetId != null) {
            dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        } else if (bizModel != null && bizModel != 0L) {

            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModel);
        } else {
            dimensionList = modelCacheHelper.getDimensionList();
        }

        List<DimensionItem> dimensionItems = dimensionList.stream().map(d -> new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(), "flexpanelap13"))
                .collect(Collectors.toList());


        return dimensionItems;

    }

    /**
     * Builds the default examine model with a red remark, show type "1", default Metric and
     * Account ranges, and the groups selected in "mutigroup".
     */
    private ExamineModelPojo initExamineModelPojo() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        ExamineModelPojo examineModelPojo = new ExamineModelPojo();
        examineModelPojo.setRemarkColor("red");
        examineModelPojo.setShowType("1");
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>();
        examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);

        String mainDimensionNumber = getMainDimensionNumber();
        // The Metric range is added only when Metric is not the main dimension, so the main
        // dimension never also shows up as a range row.
        if (!(SysDimensionEnum.Metric.getNumber().equals(mainDimensionNumber))) {
            examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                examineRangePojo.setNameString(SysDimensionEnum.Metric.getChineseName());
                examineRangePojo.setNumberString(SysDimensionEnum.Metric.getNumber());
                List<MemberCondition> memberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
                memberConditionList.add(LambdaUtils.get(() -> {
                    MemberCondition memberCondition = new MemberCondition();
                    // When the "Money" member is missing, the condition is still added, but with
                    // no id, name, number or range set.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), "Money");
                    if (member != null) {
                        memberCondition.setId(member.getId().toString());
                        memberCondition.setName(member.getName());
                        memberCondition.setNumber(member.getNumber());
                        // ONLY restricts the default Metric condition to the Money member itself,
                        // not its descendants.
                        memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                    }
                    return memberCondition;
                }));
                return examineRangePojo;
            }));
        }
        // Account gets an empty condition list, so it appears as a range row with no members
        // preselected. When Account is the main dimension, or no main dimension could be resolved,
        // this row is skipped.
        if (!(SysDimensionEnum.Account.getNumber().equals(mainDimensionNumber))) {
            examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                examineRangePojo.setNameString(SysDimensionEnum.Account.getChineseName());
                examineRangePojo.setNumberString(SysDimensionEnum.Account.getNumber());
                List<MemberCondition> memberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
                return examineRangePojo;
            }));
        }
        // Reads "mutigroup", which afterCreateNewData sets just before this method is called. A
        // row whose "fbasedataid" is unset would fail here.
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("mutigroup");
        Set<Long> ids = rows.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(this.getModelId(), ids);
        examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
        return examineModelPojo;
    }

    /**
     * Resolves the main dimension number from the page cache, falling back to the model field, and
     * caches what it finds. A stored value is split on "-" and only the part after the first dash
     * is returned, so "x-Entity" yields "Entity". A value without a dash, or a blank value, falls
     * back to the Account dimension number.
     */
    private String getMainDimensionNumber() {
        String maindimension = getPageCache().get("maindimension");
        if (StringUtils.isBlank(maindimension)) {
            maindimension = (String) this.getModel().getValue("maindimension");
        }
        if (!StringUtils.isBlank(maindimension)) {
            this.getPageCache().put("maindimension", maindimension);
            String[] parts = maindimension.split("-");
            if (parts != null && parts.length > 1) {
                return parts[1];
            }
        }
        return SysDimensionEnum.Account.getNumber();
    }
}
