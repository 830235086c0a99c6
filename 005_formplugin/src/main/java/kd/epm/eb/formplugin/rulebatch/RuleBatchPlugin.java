package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBusinessmodel;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.ComboItemPojo;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.InjectCssUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod,
        BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    private final static Log log = LogFactory.getLog(RuleBatchPlugin.class);

    public static final String pkid = "pkid";//主键
    public static final String dimmembentity = "dimmembentity";
    public static final String tooltree = "tooltree";//函数树
    public static final String accounttree = "accounttree";//维度成员树
    private static final String DATASET_NODE_SIGN = "_D";// 用于区分维度成员第一层的数据集和科目维度

    public static final String labelap1 = "labelap1";
    public static final String searchap = "searchap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "individual_toolbarap");
        addClickListeners("dimmember","searchbefore","searchnext","checkboxfield");

        TreeView treeView = getControl(accounttree);
        treeView.addTreeNodeClickListener(this);
        treeView = getControl(tooltree);
        treeView.addTreeNodeClickListener(this);
        Search search = getControl(searchap);
        search.addEnterListener(this);
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        AdvContainer advcon = getControl("advconap11");
        advcon.setCollapse(false);


        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParamMap = formShowParameter.getCustomParams();
        String jsonString = ObjUtils.getString(customParamMap.get(OpenRuleBatchPojo.class.getName()));
        OpenRuleBatchPojo openRuleBatchPojo = JsonUtils.readValue(jsonString, OpenRuleBatchPojo.class);

        RuleBatchPageContextPojo ruleBatchPageContextPojo = new RuleBatchPageContextPojo();

        // 查看、复制是从数据库获取的，如果是新增的，默认创建一个对象
        RuleBatchPlanPojo ruleBatchPlanPojo = LambdaUtils.get(() -> {
            // 查看
            if (OpenRuleBatchPojoTypeEnum.OPEN.name().equals(openRuleBatchPojo.getTypeString())) {
                RuleBatchPlanPojo _ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(
                        openRuleBatchPojo.getRuleBatchIdLong());

                ruleBatchPageContextPojo.setDimensionNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
                ruleBatchPageContextPojo.setExecuterangeString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getExecuterangeString());

                return _ruleBatchPlanPojo;
            }
            // 复制
            if (OpenRuleBatchPojoTypeEnum.COPY.name().equals(openRuleBatchPojo.getTypeString())) {
                RuleBatchPlanPojo _ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(
                        openRuleBatchPojo.getRuleBatchIdLong());

                // 对模板分配新的id和编号
                _ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setModelIdLongString(ObjUtils.getString(_ruleBatchPlanPojo.getModelIdLong()));
                // A copy gets a fresh plan id and number so saving it does not overwrite the
                // source plan.
                _ruleBatchPlanPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                _ruleBatchPlanPojo.setNumberString(GlobalIdUtil.genStringId());

                // 对数据重新分配id和编号
                ruleBatchPageContextPojo.setDimensionNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
                ruleBatchPageContextPojo.setExecuterangeString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getExecuterangeString());
                LambdaUtils.run(() -> {
                    List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = _ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                    if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                        return;
                    }
                    for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                        // Each copied row gets a new rule id. Its string id is kept equal to that
                        // rule id. Its number comes from the template's auto-increment rule. It
                        // starts disabled.
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
                        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
                        ruleBatchPlanRowPojo.setEnableBoolean(false);
                    }
                });

                // 业务规则id清空
                _ruleBatchPlanPojo.setReleaseRuleIdLongList(null);

                return _ruleBatchPlanPojo;
            }
            // 新增
            if (OpenRuleBatchPojoTypeEnum.NEW.name().equals(openRuleBatchPojo.getTypeString())) {
                // A new plan starts on the Account dimension with a leaf-only execute range.
                RuleBatchPlanPojo _ruleBatchPlanPojo = new RuleBatchPlanPojo();
                _ruleBatchPlanPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                _ruleBatchPlanPojo.setModelIdLong(openRuleBatchPojo.getModelIdLong());
                ruleBatchPageContextPojo.setDimensionNumberString(SysDimensionEnum.Account.getNumber());
                ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());
                return _ruleBatchPlanPojo;
            }

            return null;
        });

        ruleBatchPlanPojo.setPageIdString(getView().getPageId());

        // 按编号最后一段的数字对规则行排序
        LambdaUtils.run(() -> {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }
            int ruleBatchPlanRowPojoListSizeInt = ruleBatchPlanRowPojoList.size();
            // A single row needs no sorting. The list is then left as it was loaded.
            if (ruleBatchPlanRowPojoListSizeInt == 1) {
                return;
            }

            // Rows are sorted by the number after the last ":" in their code, so "X:0003" gives 3
            // and "X:12" gives 12. Rows with a blank or non-numeric code get the list size as
            // their key. With 5 rows that key is 5, so such a row lands after rows numbered 1 to 4
            // but before a row numbered 7. The stream sort is stable, so rows with equal keys keep
            // their loaded order.
            ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList.stream()
                    .sorted(Comparator.comparing(item -> {
                                String numberString = item.getNumberString();
                                if (StringUtils.isBlank(numberString)) {
                                    return ruleBatchPlanRowPojoListSizeInt;
                                }
                                String[] itemNumberStringArray = numberString.split(":");
                                if (ArrayUtils.isEmpty(itemNumberStringArray)) {
                                    return ruleBatchPlanRowPojoListSizeInt;
                                }
                                numberString = itemNumberStringArray[itemNumberStringArray.length - 1];
                                // Leading zeros are stripped because NumberUtils.createInteger
                                // goes through Integer.decode, which would read "010" as octal 8
                                // and reject "08". A segment of only zeros becomes empty, fails
                                // isCreatable and sorts with the unnumbered rows.
                                numberString = numberString.replaceAll("^(0+)", "");
                                if (!NumberUtils.isCreatable(numberString)) {
                                    return ruleBatchPlanRowPojoListSizeInt;
                                }
                                return NumberUtils.createInteger(numberString);
                            }
                    )).collect(Collectors.toList());

            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
        });

        // 规则方案设置
        LambdaUtils.run(() -> {
            // Plans with no number, such as NEW ones, get a generated number before it is shown on
            // the form.
            if (StringUtils.isBlank(ruleBatchPlanPojo.getNumberString())) {
                ruleBatchPlanPojo.setNumberString(GlobalIdUtil.genStringId());
            }
            this.getModel().setValue("number", ruleBatchPlanPojo.getNumberString());
        });

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        LambdaUtils.run(() -> {
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();

            // Budget period is never offered as the owning dimension.
            List<ComboItemPojo> comboItemPojoList = dimensionList.stream()
                    .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                    .map(item -> {
                        ComboItemPojo comboItemPojo = new ComboItemPojo();
                        comboItemPojo.setNameString(item.getName());
                        comboItemPojo.setValueString(item.getNumber());
                        return comboItemPojo;
                    }).collect(Collectors.toList());

            KdUtils.setComboItems(comboItemPojoList, getView(), "belongdimension");

            this.getModel().setValue("belongdimension", ruleBatchPageContextPojo.getDimensionNumberString());
        });

        // This must run before the template row is filled in below. It sets the plan's dataset id
        // and business model id, and those are then copied onto the template row.
        initBaseInfoByBelongDimension(this.getModel(), getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);

        // 规则方案名称设置
        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(ruleBatchPlanPojo.getNameString())) {
                return;
            }

            this.getModel().setValue("name", ruleBatchPlanPojo.getNameString());
        });

        // 已经生成过规则就是编辑
        ruleBatchPlanPojo.setCreatedBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()));



        if (ruleBatchPlanPojo.getTemplateRuleManageRowPojo() == null) {
            // A plan with no template gets an empty template row on the Account dimension.
            ruleBatchPlanPojo.setTemplateRuleManageRowPojo(RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo,SysDimensionEnum.Account.getNumber()));
        }
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getModelIdLong()));
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setBusinessModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getBusinessModelIdLong()));
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setReadOnlyBoolean(Boolean.TRUE.equals( ruleBatchPlanPojo.getCreatedBoolean()));
        // Once any rule has been released, the common scope is disabled on the template. The
        // dimension, dataset, execute range, build-table and re-edit controls are also locked.
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));

        if(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList())){
            this.getView().setEnable(Boolean.FALSE, "belongdimension","leftdataset","executerange");
            this.getView().setEnable(Boolean.FALSE, "build_table","re_edit_rule_template");
        }

        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
        // The template row's id and number are cached on the page as the focused rule row.
        BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(),ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(),this.getPageCache());
        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

        ruleBatchPageContextPojo.setModelIdLong(ruleBatchPlanPojo.getModelIdLong());
        // The page context takes its dimension from the template row. This can replace the value
        // used earlier to fill "belongdimension" when the template was just created on Account.
        ruleBatchPageContextPojo.setDimensionNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());

        // 初始化维度成员树
        initDimMemberTree(ruleBatchPlanPojo,ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());

        this.initToolTree();

        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo);

        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();

        Map<String, String> injectCssMap = RuleBatchUtils.getInjectCssMap(this.getView().getPageId());
        commonComponentModelPojo.setInjectCssString(InjectCssUtils.getInjectCssString(injectCssMap));

        // 表组件
        ElementPojo elementPojo = LambdaUtils.get(() -> {
            if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
                return ElementUtils.createDivElementPojo();
            }

            return RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo);
        });
        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(elementPojo, false));

        // The page context and the plan are kept in the page cache. Later events on this page read
        // them from there.
        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);

        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);


    }

    /**
     * This method both reads and writes. With a null node it returns the tree cached under
     * "<key>_cache", or null if none is cached. With a non-null node it stores that node and
     * returns null.
     */
    public static TreeNode getOrCacheTreeNode(IPageCache pageCache,String treeKeyString, TreeNode treeNode) {
        if (treeNode == null) {
            String cacheString = pageCache.get(treeKeyString + "_cache");
            if (cacheString != null) {
                return SerializationUtils.fromJsonString(cacheString, TreeNode.class);
            }
        } else {
            pageCache.put(treeKeyString + "_cache", SerializationUtils.toJsonString(treeNode));
        }

        return null;
    }

    /**
     * Keeps only datasets of the model that pass three checks. The dataset must have dimensions in
     * the cache. The Account root must have a direct child member tied to that dataset. The
     * dataset's dimensions must include the given dimension number.
     */
    public static List<EbDataset> getEbDatasetList(IModelCacheHelper modelCacheHelper,Long modelIdLong,String dimensionNumberString){
        List<EbDataset> ebDatasetList =  OrmBuilder.clazz(EbDataset.class)
                .field("fid", "fname", "fnumber", "fbizmodelid")
                .whereEqual("fmodel", modelIdLong)
                .toRowList();

        return ebDatasetList.stream().filter(item -> {
            // 维度包含的维度
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(item.getIdLong());
            if (CollectionUtils.isEmpty(dimensionList)) {
                return false;
            }

            // 科目下的维度包含的维度
            Member rootMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                    SysDimensionEnum.Account.getNumber());
            Member firstMember = LambdaUtils.getTarget(rootMember.getChildren(),
                    accountMember -> accountMember.getDatasetId().equals(item.getIdLong()));

            if (firstMember == null) {
                return false;
            }

            return LambdaUtils.getTarget(dimensionList, dimension ->
                    dimensionNumberString.equals(dimension.getNumber())) != null;
        }).collect(Collectors.toList());
    }

    public static void initBaseInfoByBelongDimension(IDataModel dataModel,IFormView formView,IModelCacheHelper modelCacheHelper ,RuleBatchPlanPojo ruleBatchPlanPojo,RuleBatchPageContextPojo ruleBatchPageContextPojo){
        // 当前数据集在维度包含和科目数据集下都有
        LambdaUtils.run(() -> {
            List<EbDataset> ebDatasetList = getEbDatasetList(modelCacheHelper,ruleBatchPlanPojo.getModelIdLong(),ruleBatchPageContextPojo.getDimensionNumberString());

            List<ComboItemPojo> comboItemPojoList = ebDatasetList.stream().map(item -> {
                ComboItemPojo comboItemPojo = new ComboItemPojo();
                comboItemPojo.setNameString(item.getNameString());
                comboItemPojo.setValueString(item.getNumberString());
                return comboItemPojo;
            }).collect(Collectors.toList());
            KdUtils.setComboItems(comboItemPojoList, formView, "leftdataset");

            EbDataset ebDataset = LambdaUtils.get(() -> {
                if (ObjUtils.nullOrZero(ruleBatchPlanPojo.getDatasetIdLong())) {
                    // A plan with no saved dataset (null or 0) defaults to the first dataset that
                    // qualifies for the chosen dimension.
                    return ebDatasetList.get(0);
                }

                return LambdaUtils.getTarget(ebDatasetList,
                        item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getIdLong()));
            });

            ruleBatchPlanPojo.setDatasetIdLong(ebDataset.getIdLong());
            ruleBatchPlanPojo.setBusinessModelIdLong(ebDataset.getBizmodelidLong());

            dataModel.setValue("leftdataset", ebDataset.getNumberString());
        });

        // 业务模型
        LambdaUtils.run(() -> {
            EbBusinessmodel ebBusinessmodel = OrmBuilder.clazz(EbBusinessmodel.class).field("fname")
                    .whereEqual("fid", ruleBatchPlanPojo.getBusinessModelIdLong()).getTarget();

            // The business model name is looked up by the id taken from the selected dataset.
            dataModel.setValue("bizmodel", ebBusinessmodel.getNameString());
        });

        // 执行范围
        LambdaUtils.run(() -> {
            List<ComboItemPojo> comboItemPojoList = Arrays.stream(LeafFeature.values()).map(
                    item -> {
                        ComboItemPojo comboItemPojo = new ComboItemPojo();
                        LambdaUtils.run(() -> {
                            if (LeafFeature.ALL == item) {
                                comboItemPojo.setNameString(ResManager.loadKDString("都适用", "RuleManagePlugin3_42", "epm-eb-formplugin", new Object[0]));
                                return;
                            }
                            if (LeafFeature.LEAF == item) {
                                comboItemPojo.setNameString(ResManager.loadKDString("仅明细", "RuleManagePlugin3_46", "epm-eb-formplugin", new Object[0]));
                                return;
                            }

                            if (LeafFeature.NOTLEAF == item) {
                                comboItemPojo.setNameString(ResManager.loadKDString("仅非明细", "RuleManagePlugin3_44", "epm-eb-formplugin", new Object[0]));
                                return;
                            }
                        });
                        // The option value is the enum name, such as "LEAF". This is the same form
                        // stored in the execute range string and set back into the field below.
                        comboItemPojo.setValueString(item.name());
                        return comboItemPojo;
                    }
            ).collect(Collectors.toList());

            KdUtils.setComboItems(comboItemPojoList, formView, "executerange");

            dataModel.setValue("executerange", ruleBatchPageContextPojo.getExecuterangeString());
        });
    }
}
