package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport,
        BeforeF7SelectListener, EbMembPerm,
        BgmdMainSubController,ISpreadRightClickSupport{

    private static final String TOOLBARAP = "toolbarap";
    private static final String EB_FIXTEMPLATEAREASETTING = "eb_fixtemplateareasetting";
     private static final String EB_FIXTEMPLATEDIMSETTING = "eb_fixtemplatedimsetting";
    private static final String EB_FIXTEMPLATEPREVIEW = "eb_fixtemplatepreview";
    private static final String EB_BATCHDIMEMSETTING = "eb_batchdimemsetting";
    private static final String EB_FLOATSETTING = "eb_floatsetting";
    private static final String EB_MOBREPORTSETTING = "eb_mobreportsetting";

    private static final String EB_METRICCELLSTYLE = "eb_metriccellstyle";

    private ITemplateModel templateModel = null;
    private static final String TEMPLATEBASEINFOCLOSECALLBACK_EB = "templatebaseinfoclosecallback_eb";
    private static final String ISDATACHANGED = "isdatachanged";
    private static final String ISEDIT = "edit";
    private static final String ISSETAREA = "issetarea";

    private List<IDimension> allDims;

    // normal模式下 页面浮动行列数
    private static final String COLUMNCOUNT = "columnCount";
    private static final String ROWCOUNT = "rowCount";

    // 页面缓存spreadf7弹窗维度信息
    private static final String SPREADF7_DIMENSION = "cache_spreadf7_dimension";

    private static final List<String> symbol = new ArrayList<>(Arrays.asList("+", "-"));

    private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";
	private String actionType;


    private ISpreadContainer cacheSpreadContainer;
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        // A non-null, non-zero id means an existing template is being edited. Any other value
        // builds an empty single-sheet book with default row and column counts.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();

        // 模板
        if (templateid != null && templateid.longValue() != 0) {
            // The spread is rebuilt first. Locking, display type and the row and column dimension
            // build that follow all work on the rebuilt view.
            rebuildSpreadView();
            this.getPageCache().put(ISEDIT, "1");
            // 锁定报表
            lockReport();

            setSpreadShowType(getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());

            // 去除无效维度信息
            FixTemplateProcessHelper.removeInvalidDimensionViews(getTemplateModel());

            resetDimPropertyName();

            // 初始化行列维度
            buildSpreadRowColDimension(getSpreadShowType(), true);

        } else {
            IEBook book = new EBook(new String[]{"Sheet1"});
            getspreadContainer().rebuildSpread(book.getEmptyJson());
            getPageCache().put(COLUMNCOUNT, String.valueOf(AbstractESheet.getDefaultMaxCol()));
            getPageCache().put(ROWCOUNT, String.valueOf(AbstractESheet.getDefaultMaxRow()));
        }

        rebuildPageView();
        refreshBtnUnitStyle();
        hideToolbarAndContextMenuItems();

        // 已发布的模板不允许手动保存，
        if(checkTemplateIsPublish()){
            this.getView().setVisible(Boolean.FALSE,"btn_save");
        }

        this.getView().setVisible(Boolean.FALSE,"btn_dataunit");

        // Row and column dimensions and members are cached as Base64 so later requests on this
        // page can restore them without the template model.
        getView().getPageCache().put("rowcoldims",SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
        getView().getPageCache().put("members",SerializationUtils.serializeToBase64(dealWithMember()));

        initDimPropertyData();

        getView().setVisible(false,"spread_cache");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        int showType = 1;

        switch (evt.getItemKey()) {
            case "btn_baseinfo":
                showBaseInfoForm();
                break;
            case "btn_dimsetting":
                showDimSettingForm();
                break;
            case "btn_areasetting":

                if (hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)) {
                    return;
                }

                if(getSpreadSelector() == null){
                    getView().showErrorNotification(ResManager.loadKDString("请选择区域进行设置。", "FixTemplateProcess_33",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }

                List<IMultiAreaSetting> areaSetting =
                        FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(),getTemplateModel().getAreaRanges());

                // A selection that overlaps existing areas opens the first one for editing instead
                // of creating a new area. With several overlaps, only the first is edited.
                if(areaSetting != null && areaSetting.size()>0){
                    showAreaSettingForm(areaSetting.get(0));
                    break;
                }

                // With at most one existing area there is no arrangement to keep, so the overlap
                // check only runs when two or more areas exist. The new selection must produce the
                // same arrangement result as the existing areas, or setting is refused.
                if(getTemplateModel().getAreaRanges().size() > 1){
                    String existingOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
                    String newOverlap = FixTemplateProcessHelper.checkRowColOverlap(getSpreadSelector().getRect(),getTemplateModel().getAreaRanges());
                    if (!StringUtils.equals(existingOverlap,newOverlap)) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("多个区域间需保持横向、纵向或无交叉其中一种排列方式。", "FixTemplateProcess_24",
                                        "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }

                showAreaSettingForm();

                break;
            case "btn_deletearea":
                if(getSpreadSelector() == null){
                    return;
                }

                List<IMultiAreaSetting> a =
                        FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(),getTemplateModel().getAreaRanges());

                if(a != null && a.size()>0){
                    StringBuilder sb = new StringBuilder(ResManager.loadKDString("是否确定删除数据区域",
                            "FixTemplateProcess_34", "epm-eb-formplugin", new Object[0]));

                    for(IMultiAreaSetting area:a){
                        sb.append(area.getAreaRange()).append(",");
                    }

                    // Drops the trailing comma left by the loop above. The loop runs at least once
                    // because a is non-empty, so a comma is always there to remove.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(ResManager.loadKDString("？如确认将删除该区域内所有维度成员相关设置信息。", "FixTemplateProcess_35", "epm-eb-formplugin", new Object[0]));

                    if(getTemplateModel().getFormulaMap().size()>0){
                        // Drops the last character of the sentence just appended, so the text
                        // about formula settings continues it. This assumes that sentence ends in
                        // a single punctuation character.
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append(ResManager.loadKDString("及当前模板的所有编制属性。", "FixTemplateProcess_48",
                                "epm-eb-formplugin", new Object[0]));

                    }
                    getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("btn_deletearea_callback"));

                }

                break;
            case "btn_batchdimemsetting":
                if (hasMutexPageOpen(EB_BATCHDIMEMSETTING)) {
                    return;
                }
                // 处理批量维度成员区域选择
                showBatchDimemSettingForm();
                break;
            case "btn_shownumber":
            case "btn_closenumber":
            case "btn_showonlynumber":
            case "btn_showsimname":
            case "btn_showsimnamenum":

                // Maps each display button to its display type. Any other key that reaches this
                // case falls through to name-and-short-name-with-number.
                showType = "btn_shownumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex()
                        : "btn_closenumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NAME.getIndex()
                        : "btn_showonlynumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NUMBER.getIndex() :
                        "btn_showsimname".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.SIMPLENAME.getIndex():
                                MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
                // The new display type is stored before the rebuild, so later refreshes such as
                // btn_refreshname reuse it.
                setSpreadShowType(showType);

                buildSpreadRowColDimension(showType, true);
                resetDimPropertyName();
                getView().showSuccessNotification(ResManager.loadKDString("切换成功。", "FixTemplateProcess_36",
                        "epm-eb-formplugin", new Object[0]));
                break;

            case "btn_refreshname"://刷新维度名称
                buildSpreadRowColDimension(getSpreadShowType(), true);

                getView().showSuccessNotification(ResManager.loadKDString("刷新维度名称成功。", "FixTemplateProcess_25",
                        "epm-eb-formplugin", new Object[0]));
                break;

            case "btn_metriccellstyle":
                showMetricStyleForm();
                break;

            case "btn_displaysetting":
                showMetricStyleForm();
                break;
            case "btn_yearvar":
                showYearVarSettingForm();
                break;
            case "btn_floatsetting":

                if (hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)) {
                    return;
                }

                showFloatSettingForm();
                break;
            case "btn_save":
                // Saving and publishing both stop when area ranges conflict. The property check
                // below only reports and does not stop the flow.
                if(checkRangeRule()){
                    return;
                }
                // 校验数据源设置的维度属性字段是否存在
                checkPropertyExist();
                canDoOperation("btn_save");
                Set<Long> save = new HashSet<>(2);
                save.add(getTemplateModel().getTemplateBaseInfo().getId());
                // The sub-sign update is passed "btn_save" for both save and publish. Only the
                // "template_publish" cache flag read by actionSave tells the two apart.
                updateSubSign("btn_save",
                                   getTemplateModel().getTemplateBaseInfo().getNumber(),save);
                getPageCache().put("template_publish","false");
                actionSave();
                break;
            case "btn_publish"://发布
                // 校验数据区域设置行列范围是否冲突
                if(checkRangeRule()){
                    return;
                }
                //标准套打发布前 检查移动报表是否保存
                if(checkMobReport()){
                    return;
                }

                // 校验数据源设置的维度属性字段是否存在
                checkPropertyExist();

                boolean filterDimContain = checkFilterDimContainRowAndCol();

                // The confirm callback "publish_filter_dim_check" is expected to resume
                // publishing. Publishing stops here until the user answers.
                if(filterDimContain){
                    this.getView().showConfirm(ResManager.loadKDString("筛选维度同时包含了列维度和行维度，筛选数据采用整行或列隐藏的形式，可能会影响数据完整性，建议仅使用行维或列维筛选。",
                            "FixTemplateProcess_56", "epm-eb-formplugin", new Object[0]),MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("publish_filter_dim_check"));
                    break;
                }

                afterPublishFilterDimCheck();
                break;
            case "btn_preview":
                getspreadContainer().getSpreadJson("showPreviewForm");
                break;
            case "btn_weavedesc":
                openWeaveDescPage();
                break;

            case "btn_formula":

                TemplateFormulaUtil.getInstance().showFormulaPage(this,this.getSpreadSelector(),getTemplateModel(),true);
                break;
            case "btn_mobrptsetting":
                if (hasMutexPageOpen(EB_MOBREPORTSETTING)) {
                    return;
                }
                onClickMobReportSetting();
                break;
            default:
                // Keys not handled above are passed to the unit switch handler.
                changebtnUnit(evt.getItemKey());
        }
    }

    private void afterPublishFilterDimCheck(){
        canDoOperation("btn_publish");
        Set<Long> publish = new HashSet<>(2);
        publish.add(getTemplateModel().getTemplateBaseInfo().getId());
        // This passes the same "btn_save" key as a plain save. Publishing is marked only by
        // setting "template_publish" to "true" before actionSave.
        updateSubSign("btn_save",
                getTemplateModel().getTemplateBaseInfo().getNumber(),publish);
        getPageCache().put("template_publish","true");
        actionSave();
    }

    //判断筛选维度中是否同时包含了列维度和行维度
    private boolean checkFilterDimContainRowAndCol(){

        ITemplateModel templateModel = getTemplateModel();

        if(templateModel == null || CollectionUtils.isEmpty(templateModel.getFilterDims()) ||
                CollectionUtils.isEmpty(templateModel.getAreaRanges())){
            return false;
        }

        boolean filterDimContainRowAndCol = false;

        List<String> filterDims = templateModel.getFilterDims();

        for(IMultiAreaSetting areaRange:templateModel.getAreaRanges()){
            List<String> rowDims = areaRange.getRowdims();
            List<String> colDims = areaRange.getColdims();
            if(CollectionUtils.isEmpty(rowDims) || CollectionUtils.isEmpty(colDims)){
                continue;
            }

            // Both sides must hold at least one filter dimension in the same area. Areas lacking
            // row or column dimensions were skipped above, so they never trigger the warning.
            if(Collections.disjoint(filterDims,rowDims) == false && Collections.disjoint(filterDims,colDims) == false){
                filterDimContainRowAndCol = true;
                break;
            }
        }
        return filterDimContainRowAndCol;
    }


    /**
     * 校验维度属性字段是否存在
     */
    private void checkPropertyExist(){

        ITemplateModel templateModel = getTemplateModel();

        if(templateModel == null || (CollectionUtils.isEmpty(templateModel.getAreaRanges()))){
            return;
        }

        Long modelId = getModelId();

        List<Map<String, String>> allF7items = new ArrayList(16);

        // Areas with no dimension properties, or whose properties give no F7 items, add nothing.
        // All remaining items are checked together in one call.
        for(IMultiAreaSetting areaRange:templateModel.getAreaRanges()){

            if(areaRange.getDimPropertys() == null){
                continue;
            }

            List<Map<String,String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(),modelId);

            if(CollectionUtils.isEmpty(f7items)){
                continue;
            }

            allF7items.addAll(f7items);
        }
        DimPropertyHelper.checkPropertyIsExist(modelId,allF7items);
    }

    /**
     * 检查移动报表是否保存
     * @return 移动报表设置页面仍打开时返回true
     */
    private boolean checkMobReport(){
        // "mob_pageid" holds the page id of the mobile report setting page. While that page is
        // still open under the main view, publishing is blocked.
        String pageId = this.getPageCache().get("mob_pageid");
        IFormView mainPageView = this.getView().getMainView();
        if (StringUtils.isEmpty(pageId) || mainPageView == null){
            return false;
        }
        IFormView childFormView = mainPageView.getView(pageId);
        if(childFormView != null){
            this.getView().showTipNotification(ResManager.loadKDString("请先保存移动报表设置。", "MobReportSettingPlugin_17",
                    "epm-eb-formplugin", new Object[0]));
            return true;
        }else{
            return false;
        }

    }

    /***
     * 校验区域规则
     * @return 区域行列范围冲突时返回true
     */
    private boolean checkRangeRule(){
        // 校验数据区域设置行列范围是否冲突
        if(getTemplateModel().getAreaRanges().size() > 1){
            String existingOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
            // Only the "rowcol" result is treated as a conflict. Any other arrangement result from
            // the helper passes.
            if("rowcol".equals(existingOverlap)){
                getView().showErrorNotification(ResManager.loadKDString("多个区域间需保持横向、纵向或无交叉其中一种排列方式。", "FixTemplateProcess_24",
                        "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前是否已打开互斥的设置页面
     * @param formId
     * @return
     */
    private boolean hasMutexPageOpen(String formId){
        // Only the four mutually exclusive setting forms take part. Any other form id always
        // reports no conflict.
        if(EB_BATCHDIMEMSETTING.equals(formId) || EB_FIXTEMPLATEAREASETTING.equals(formId)
            || EB_FLOATSETTING.equals(formId) || EB_MOBREPORTSETTING.equals(formId)){
            String pageId = this.getView().getPageId();
            // The check is symmetric: any one of the four setting pages blocks opening any other.
            // Child page ids are taken to be this view's page id plus the form id, so a page
            // opened under another id is not detected.
            return getView().getView(pageId + EB_BATCHDIMEMSETTING) != null
                    || getView().getView(pageId + EB_FIXTEMPLATEAREASETTING) != null
                    || getView().getView(pageId + EB_FLOATSETTING) != null
                    || getView().getView(pageId + EB_MOBREPORTSETTING) != null;
        }else{
            return false;
        }
    }

    /**
     * 获取变量的显示名称
     * @return 变量id:编码
     */
    private Map<String, Map<String, String>> getTemplateVars() {
        Map<String, Map<String, String>> returns = new HashMap<String, Map<String, String>>(16);
        // Variable names are loaded only when the quoted members mark variables as in use.
        // Otherwise the map stays empty.
        if("1".equals(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()))){
            returns = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", this.getModelId());
        }
        return  returns;
    }

    /**
     * 维度名称需要处理中文显示和变量名称
     * @param name
     * @param number
     * @param dimKey
     * @param varNumberNameMap 变量id:编码
     * @return
     */
    private String getVarDimName(String name,String number,String dimKey,Map<String, Map<String, String>> varNumberNameMap){
        return TemplateVarCommonUtil.getVarDimName( name, number, dimKey , varNumberNameMap);
    }
}
