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
import java.util.Base64;
import java.util.Collection;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import com.google.common.collect.Maps;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import com.google.common.collect.Lists;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import kd.bos.algo.DataSet;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import com.google.common.collect.Sets;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;
import java.util.Comparator;
import java.util.Optional;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * Fixed-template view plugin. Opens the dialogs used to configure fixed-template areas,
 * dimensions and members, and handles their close callbacks by updating the cached
 * template model and the page view.
 *
 * @description: 报表类型模板设置区域 @descriptionEN report new template area setting
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport,
        BeforeF7SelectListener, EbMembPerm,
        BgmdMainSubController,ISpreadRightClickSupport{

    /**
     * Key of the toolbar whose item clicks reach itemClick; registerListener subscribes to it.
     */
    private static final String TOOLBARAP = "toolbarap";
    /**
     * Form ids of the settings dialogs. The area, batch, float and mobile dialogs are opened with
     * page id = this page id + form id, which lets hasMutexPageOpen and cellClick find an open
     * one.
     */
    private static final String EB_FIXTEMPLATEAREASETTING = "eb_fixtemplateareasetting";
     private static final String EB_FIXTEMPLATEDIMSETTING = "eb_fixtemplatedimsetting";
    private static final String EB_FIXTEMPLATEPREVIEW = "eb_fixtemplatepreview";
    private static final String EB_BATCHDIMEMSETTING = "eb_batchdimemsetting";
    private static final String EB_FLOATSETTING = "eb_floatsetting";
    private static final String EB_MOBREPORTSETTING = "eb_mobreportsetting";

    private static final String EB_METRICCELLSTYLE = "eb_metriccellstyle";

    /**
     * 当前视图数据模型
     */
    private ITemplateModel templateModel = null;
    /**
     * Page cache key names; the methods below also use the same strings as literals
     * ("isdatachanged", "edit", "issetarea"), so a rename has to change both places.
     */
    private static final String TEMPLATEBASEINFOCLOSECALLBACK_EB = "templatebaseinfoclosecallback_eb";
    private static final String ISDATACHANGED = "isdatachanged";
    private static final String ISEDIT = "edit";
    private static final String ISSETAREA = "issetarea";

    /**
     * Dataset dimensions as IDimension objects, filled once by getAllDims and reused by
     * getDimByNumber and getMembermodel; nothing in this class resets it.
     */
    private List<IDimension> allDims;

    // normal模式下 页面浮动行列数
    private static final String COLUMNCOUNT = "columnCount";
    /**
     * Page cache keys for the grid size; afterCreateNewData and rebuildSpreadView seed them and
     * expendSheet raises them, so updateAreaAfterBatMembsSet can tell when an area grows past the
     * current grid.
     */
    private static final String ROWCOUNT = "rowCount";

    // 页面缓存spreadf7弹窗维度信息
    private static final String SPREADF7_DIMENSION = "cache_spreadf7_dimension";

    /**
     * Offset signs that getNumberName looks for when a budget-period value such as "V+2" is typed
     * into a cell.
     */
    private static final List<String> symbol = new ArrayList<>(Arrays.asList("+", "-"));

    private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";
	// 操作类型
	private String actionType;


    /**
     * Hidden "spread_cache" control, created on first use by getCacheSpreadContainer and used only
     * when publishing to render a copy of the saved sheet.
     */
    private ISpreadContainer cacheSpreadContainer;
    /**
     * Memoized by getModelCacheHelper(boolean); once set it is returned as is.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Subscribes to the toolbar so every button click is routed to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
    }


    /**
     * Prepares the page: an existing template (non-zero id) is reloaded from its stored sheet,
     * locked and repainted; a new one gets an empty one-sheet book. Both paths then draw the
     * page-dimension panel, set button states and record baselines used by checkMember on save.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        // The id comes from the base info deserialized by getTemplateModel; 0 or null means the
        // template has never been saved.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();

        // 模板
        if (templateid != null && templateid.longValue() != 0) {
            // Loads spreadserial from the database and caches rowCount/columnCount from its sheet
            // JSON before the headers are repainted on top of it.
            rebuildSpreadView();
            // With "edit" set to "1", saveTemplateModel skips its duplicate-number check.
            this.getPageCache().put(ISEDIT, "1");
            // 锁定报表
            lockReport();

            // The stored display type is put in the page cache first, because
            // buildSpreadRowColDimension and resetDimPropertyName both read it from there.
            setSpreadShowType(getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());

            // 去除无效维度信息
            FixTemplateProcessHelper.removeInvalidDimensionViews(getTemplateModel());

            // Reloads property definitions and redraws header labels so names changed since the
            // last save appear.
            resetDimPropertyName();

            // 初始化行列维度
            buildSpreadRowColDimension(getSpreadShowType(), true);

        } else {
            // New template: an empty book with a single "Sheet1" is loaded, and the default grid
            // size is cached because no saved JSON exists to read it from.
            IEBook book = new EBook(new String[]{"Sheet1"});
            getspreadContainer().rebuildSpread(book.getEmptyJson());
            getPageCache().put(COLUMNCOUNT, String.valueOf(AbstractESheet.getDefaultMaxCol()));
            getPageCache().put(ROWCOUNT, String.valueOf(AbstractESheet.getDefaultMaxRow()));
        }

        // Draws the panel for hidden, viewpoint and page dimensions using the model as loaded
        // above.
        rebuildPageView();
        refreshBtnUnitStyle();
        hideToolbarAndContextMenuItems();

        // 已发布的模板不允许手动保存，
        if(checkTemplateIsPublish()){
            // A template whose stored status is PUBLISH cannot be saved by hand; the save button
            // stays hidden and only publish writes it again.
            this.getView().setVisible(Boolean.FALSE,"btn_save");
        }

        this.getView().setVisible(Boolean.FALSE,"btn_dataunit");

        // Serialized baselines of row/column dimensions and referenced members; checkMember
        // compares them with the current model to detect changes that affect the mobile display
        // settings.
        getView().getPageCache().put("rowcoldims",SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
        getView().getPageCache().put("members",SerializationUtils.serializeToBase64(dealWithMember()));

        // Restores the per-area property F7 item lists from saved eb_dimproperty records into the
        // page cache.
        initDimPropertyData();

        // The spread_cache control is only an off-screen renderer used during publish, so it is
        // never shown.
        getView().setVisible(false,"spread_cache");
    }

    /**
     * Dispatches toolbar buttons. Dialog buttons open forms whose results arrive in
     * closedCallBack; save and publish validate and then start the asynchronous save in
     * actionSave; unknown keys fall through to the data-unit buttons.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Default display type, replaced only in the display-switch cases.
        int showType = 1;

        switch (evt.getItemKey()) {
            case "btn_baseinfo":
                showBaseInfoForm();
                break;
            case "btn_dimsetting":
                showDimSettingForm();
                break;
            case "btn_areasetting":

                // Only one of the area, batch, float and mobile settings dialogs may be open,
                // because cellClick feeds spreadsheet selections into whichever is open.
                if (hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)) {
                    return;
                }

                // An area is set up from the current selection, so nothing happens without one.
                if(getSpreadSelector() == null){
                    getView().showErrorNotification(ResManager.loadKDString("请选择区域进行设置。", "FixTemplateProcess_33",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // If the selection touches an existing area, that area (the first overlapping one)
                // is edited instead of a new one being created.
                List<IMultiAreaSetting> areaSetting =
                        FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(),getTemplateModel().getAreaRanges());

                if(areaSetting != null && areaSetting.size()>0){
                    showAreaSettingForm(areaSetting.get(0));
                    break;
                }

                // With two or more areas, the layout of the existing areas is compared with the
                // layout after adding the selected rectangle; if adding it would change the
                // arrangement (for example turn side-by-side areas into ones that share both rows
                // and columns), the new area is refused.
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
            // Deleting only works when the selection overlaps at least one area; the actual
            // removal happens in confirmCallBack after the user confirms.
            case "btn_deletearea":
                if(getSpreadSelector() == null){
                    return;
                }

                List<IMultiAreaSetting> a =
                        FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(),getTemplateModel().getAreaRanges());

                if(a != null && a.size()>0){
                    // The prompt lists every overlapping range joined by commas; the trailing
                    // comma is removed before the closing text is appended.
                    StringBuilder sb = new StringBuilder(ResManager.loadKDString("是否确定删除数据区域",
                            "FixTemplateProcess_34", "epm-eb-formplugin", new Object[0]));

                    for(IMultiAreaSetting area:a){
                        sb.append(area.getAreaRange()).append(",");
                    }

                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(ResManager.loadKDString("？如确认将删除该区域内所有维度成员相关设置信息。", "FixTemplateProcess_35", "epm-eb-formplugin", new Object[0]));

                    // When the template has formulas, the last character of the prompt is dropped
                    // and a note is appended, because confirming also clears all formulas.
                    if(getTemplateModel().getFormulaMap().size()>0){
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append(ResManager.loadKDString("及当前模板的所有编制属性。", "FixTemplateProcess_48",
                                "epm-eb-formplugin", new Object[0]));

                    }
                    // The answer comes back to confirmCallBack under "btn_deletearea_callback".
                    getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("btn_deletearea_callback"));

                }

                break;
            // Batch member setting applies to the area that contains the selection;
            // showBatchDimemSettingForm refuses when there is none.
            case "btn_batchdimemsetting":
                if (hasMutexPageOpen(EB_BATCHDIMEMSETTING)) {
                    return;
                }
                // 处理批量维度成员区域选择
                showBatchDimemSettingForm();
                break;
            // All five display-switch buttons share one path that maps the key to a
            // MemberDisplayTypeEnum index and repaints member cells.
            case "btn_shownumber":
            case "btn_closenumber":
            case "btn_showonlynumber":
            case "btn_showsimname":
            case "btn_showsimnamenum":

                // Mapping: btn_shownumber → NAMEANDNUMBER, btn_closenumber → NAME,
                // btn_showonlynumber → NUMBER, btn_showsimname → SIMPLENAME, and
                // btn_showsimnamenum → SIMNAMENUMBER.
                showType = "btn_shownumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex()
                        : "btn_closenumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NAME.getIndex()
                        : "btn_showonlynumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NUMBER.getIndex() :
                        "btn_showsimname".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.SIMPLENAME.getIndex():
                                MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
                // Stored before repainting because resetDimPropertyName reads the type from the
                // page cache rather than taking it as an argument.
                setSpreadShowType(showType);

                // Passing true re-reads member names and simple names from the model cache while
                // repainting.
                buildSpreadRowColDimension(showType, true);
                resetDimPropertyName();
                getView().showSuccessNotification(ResManager.loadKDString("切换成功。", "FixTemplateProcess_36",
                        "epm-eb-formplugin", new Object[0]));
                break;

            // Re-fetches member names from the model cache without changing the display type.
            case "btn_refreshname"://刷新维度名称
                buildSpreadRowColDimension(getSpreadShowType(), true);

                getView().showSuccessNotification(ResManager.loadKDString("刷新维度名称成功。", "FixTemplateProcess_25",
                        "epm-eb-formplugin", new Object[0]));
                break;

            // The metric style button and the display setting button open the same dialog.
            case "btn_metriccellstyle":
                showMetricStyleForm();
                break;

            case "btn_displaysetting":
                showMetricStyleForm();
                break;
            case "btn_yearvar":
                showYearVarSettingForm();
                break;
            // Float settings share the mutual exclusion with the other area dialogs;
            // hasMutexPageOpen checks all four page ids for any of these form ids.
            case "btn_floatsetting":

                if (hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)) {
                    return;
                }

                showFloatSettingForm();
                break;
            // Save path: reject conflicting area layouts, check property fields, run the
            // main/sub-model checks, mark the run as a plain save, then start the asynchronous
            // save.
            case "btn_save":
                if(checkRangeRule()){
                    return;
                }
                // 校验数据源设置的维度属性字段是否存在
                checkPropertyExist();
                // The control type string given here selects the entry from getControlTypeMap.
                canDoOperation("btn_save");
                Set<Long> save = new HashSet<>(2);
                save.add(getTemplateModel().getTemplateBaseInfo().getId());
                updateSubSign("btn_save",
                                   getTemplateModel().getTemplateBaseInfo().getNumber(),save);
                // saveTemplateModel runs later from the client callback and reads this flag
                // through checkIsClickPublish, so it must be written before actionSave.
                getPageCache().put("template_publish","false");
                actionSave();
                break;
            // Publish path: like save, but it also requires the mobile settings dialog to be
            // closed and may ask for confirmation when filter dimensions sit on both axes.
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

                // When any area has filter dimensions among both its row and column dimensions,
                // publishing waits for the user's OK; confirmCallBack then continues with
                // afterPublishFilterDimCheck.
                boolean filterDimContain = checkFilterDimContainRowAndCol();

                if(filterDimContain){
                    this.getView().showConfirm(ResManager.loadKDString("筛选维度同时包含了列维度和行维度，筛选数据采用整行或列隐藏的形式，可能会影响数据完整性，建议仅使用行维或列维筛选。",
                            "FixTemplateProcess_56", "epm-eb-formplugin", new Object[0]),MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("publish_filter_dim_check"));
                    break;
                }

                afterPublishFilterDimCheck();
                break;
            case "btn_preview":
                // The client returns the sheet JSON by calling showPreviewForm, which opens the
                // preview with the unsaved content.
                getspreadContainer().getSpreadJson("showPreviewForm");
                break;
            case "btn_weavedesc":
                openWeaveDescPage();
                break;

            case "btn_formula":

                // Opens the formula page for the current selection; its result comes back as the
                // "setFormula" callback.
                TemplateFormulaUtil.getInstance().showFormulaPage(this,this.getSpreadSelector(),getTemplateModel(),true);
                break;
            case "btn_mobrptsetting":
                if (hasMutexPageOpen(EB_MOBREPORTSETTING)) {
                    return;
                }
                onClickMobReportSetting();
                break;
            default:
                // Any other key may be a data-unit button; changebtnUnit ignores keys it does not
                // know.
                changebtnUnit(evt.getItemKey());
        }
    }

    /**
     * Shared end of the publish path, reached directly or after the filter-dimension confirmation;
     * it marks the run as publish before the asynchronous save starts.
     */
    private void afterPublishFilterDimCheck(){
        canDoOperation("btn_publish");
        Set<Long> publish = new HashSet<>(2);
        publish.add(getTemplateModel().getTemplateBaseInfo().getId());
        updateSubSign("btn_save",
                getTemplateModel().getTemplateBaseInfo().getNumber(),publish);
        getPageCache().put("template_publish","true");
        actionSave();
    }

    //判断筛选维度中是否同时包含了列维度和行维度
    private boolean checkFilterDimContainRowAndCol(){

        ITemplateModel templateModel = getTemplateModel();

        // Returns true only if some area has both row and column dimensions and the filter list
        // shares at least one dimension with each. Example: filters [Entity], rows [Entity,
        // Period], columns [Account] gives false; filters [Entity, Account] gives true. Areas with
        // an empty row or column list are skipped.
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

        // Gathers the property F7 items of every area and checks them in a single call; areas
        // without property settings or items add nothing.
        ITemplateModel templateModel = getTemplateModel();

        if(templateModel == null || (CollectionUtils.isEmpty(templateModel.getAreaRanges()))){
            return;
        }

        Long modelId = getModelId();

        List<Map<String, String>> allF7items = new ArrayList(16);

        for(IMultiAreaSetting areaRange:templateModel.getAreaRanges()){

            if(areaRange.getDimPropertys() == null){
                continue;
            }

            // Property settings are turned into F7 item maps against the current model id.
            List<Map<String,String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(),modelId);

            if(CollectionUtils.isEmpty(f7items)){
                continue;
            }

            allF7items.addAll(f7items);
        }
        // Its return value is not used here, so any effect of a missing property comes from the
        // helper itself.
        DimPropertyHelper.checkPropertyIsExist(modelId,allF7items);
    }

    /**
     * 检查移动报表是否保存
     * @return 移动报表设置页面仍打开时返回true
     */
    private boolean checkMobReport(){
        // The mobile settings page id is kept under "mob_pageid"; if the main view still holds
        // that page, the dialog is open and publishing is refused with a tip. A missing id or main
        // view counts as closed.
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
            // Only a "rowcol" arrangement among existing areas is rejected; with zero or one area
            // there is nothing to compare.
            String existingOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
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
        // For the four area-related form ids, returns true when any of their dialogs is open under
        // its fixed page id; any other form id is never treated as exclusive.
        if(EB_BATCHDIMEMSETTING.equals(formId) || EB_FIXTEMPLATEAREASETTING.equals(formId)
            || EB_FLOATSETTING.equals(formId) || EB_MOBREPORTSETTING.equals(formId)){
            String pageId = this.getView().getPageId();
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
        // Variable names are looked up only when the template's referenced members mark it as
        // using variables ("1"); otherwise an empty map is returned and names are left as they
        // are.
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
        // Delegates to the shared helper, which uses varNumberNameMap to show variable members by
        // their display name.
        return TemplateVarCommonUtil.getVarDimName( name, number, dimKey , varNumberNameMap);
    }

    /**
     * 构建行列维度表格
     */
    private void buildSpreadRowColDimension(int memberDisplayType,boolean refreshName) {
        // 长代码类型的维度编码
        List<String> longDisplayDimNums = new ArrayList<>(16);

        // 模板变量
        Map<String, Map<String, String>> varNumberNameMap = getTemplateVars();
        // 表格展示成员／报表中展示成员
        List<ECell> list = getListECellFromAreaRanges(false);
        // Local helper used for name refreshes; it is separate from the memoized field.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // The list is null only when the model has no area list, in which case nothing is
        // repainted.
        if (list != null) {
            for (ECell e : list) {
                // 跳过属性单元格及模板引用单元格
                if (TemplateHelper.checkPropertyCell(e)) {
                    continue;
                } else if (e.getUserObject("templateId") != null) {
                    continue;
                }

                // A member cell stores the member number as its value and the display name in the
                // "name" user object; the visible text is rebuilt from these.
                String memNumber = String.valueOf(e.getValue());
                String memName = String.valueOf(e.getUserObject("name"));
                if(refreshName){
                    String dimNumber = String.valueOf(e.getUserObject("dimnumber"));
                    // When the member no longer exists in the model cache the previously stored
                    // name is kept.
                    Member member = modelCacheHelper.getMember(dimNumber, memNumber);
                    if(member != null){
                        memName = member.getName();
                        String simpleName = member.getSimpleName();
                        if(StringUtils.isNotEmpty(simpleName)){
                            e.setUserObject("simplename", simpleName);
                        }
                    }
                }

                // Variable members are renamed first, then the display type decides whether name,
                // number or both are written to the cell.
                memName = getVarDimName(memName,memNumber,String.valueOf(e.getUserObject("dimnumber")),varNumberNameMap);
                setCellValueByDisplayType(memberDisplayType, e, memName, longDisplayDimNums);

            }

            // 批量更新单元格值
            getspreadContainer().updateCellValue2(list);
        }
    }

    /**
     * Repaints member cells without re-reading names from the model cache.
     */
    private void buildSpreadRowColDimension(int memberDisplayType){
        buildSpreadRowColDimension(memberDisplayType,false);
    }

    /**
     * 取出此模板关联区域的单元格
     */
    private List<ECell> getListECellFromAreaRanges(boolean containsFloatOfImgOrWord) {
        // Returns null when the model has no area list, and an empty list when the areas contain
        // no member cells.
        List<IMultiAreaSetting> areaSettings = this.getTemplateModel().getAreaRanges();
        if (areaSettings == null) {
            // 模板无区域设置时返回空
            return null;
        }
        // Collects copies in absolute grid coordinates; the area sheets themselves are not
        // changed.
        List<ECell> eCells = new ArrayList<ECell>(16);
        areaSettings.forEach(area -> {
            // Each area sheet is indexed from its data start point, so this point is added to
            // every cell position.
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),
                    area.getStartPosition());
            int startCol = startPoint.x;
            int startRow = startPoint.y;
            // 表格数据
            ISheet sheet = area.getAreaSheet();
            List<ECell> originCells = sheet.packageIntoECells();
            for (ECell cell : originCells) {
                // 若表格中带有浮动图片或文字,则跳过该单元格
                if (containsFloatOfImgOrWord && cell.isFloatCell()) {
                    // Float cells are skipped only when the caller asks for it;
                    // buildSpreadRowColDimension passes false.
                    continue;
                }
                // Property cells are never returned.
                if (TemplateHelper.checkPropertyCell(cell)) {
                    continue;
                }
                ECell c = new ECell();
                // Example: a data start at column 2, row 4 and a sheet cell at row 1, column 0
                // give grid row 5, column 2.
                c.setRowAndCol(cell.getRow() + startRow, cell.getCol() + startCol);
                c.setValue(cell.getValue());
                //确保关键信息不丢失
                if (cell.getUserObject()!=null){
                    cell.getUserObject().entrySet().forEach(e->{
                        c.setUserObject(e.getKey(), e.getValue());
                    });
                }
                //填充了模板引用的行列维度
                if (cell.getUserObject("templateId") !=null){
                    // Hyperlink cells get their sheet coordinates back; buildSpreadRowColDimension
                    // skips them, so that position is not written.
                    c.setRowAndCol(cell.getRow(),cell.getCol());
                }

                eCells.add(c);
            }
        });

        return eCells;
    }

    // 提交
    private void actionSave() {
        // When checkMember reports a mobile setting that no longer matches the template, the save
        // is not started; the baselines below are refreshed in either case.
        if (!checkMember()) {
            // 核心，选中第一行第一列
            this.getspreadContainer().setSelections(new CellArea(0, 0, 1, 1));
            this.getspreadContainer().getSpreadJson("saveSpreadJson");
        }
        // New baselines for the next checkMember comparison.
        this.getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(this.getTemplateModel().getRowcolDims()));
        this.getView().getPageCache().put("members", SerializationUtils.serializeToBase64(this.dealWithMember()));
    }

    // 在spreadContainer控件上增加自定义方法，保存数据
    public void saveSpreadJson(Object param) {
        // Client callback for "saveSpreadJson"; param must be a map whose "data" entry is the
        // serialized sheet, otherwise nothing is saved.
        if (this.getTemplateModel() != null && param instanceof Map) {
            // String concatenation turns a missing entry into the text "null" instead of throwing.
            String spreadserial = ((Map) param).get("data") + "";

            this.getTemplateModel().setSpreadSerilal(spreadserial);
            // 把模板保存
            this.saveTemplateModel();

            // Later saves count as edits, so saveTemplateModel no longer checks for duplicate
            // numbers.
            this.getPageCache().put("edit", "1");
        }
    }

    /**
     * @return true 有未同步修改的显示设置 false 无
     * @Description 校验模型是否变动，影响到移动端显示设置
     */
    private Boolean checkMember() {
        // Returns true only when the mobile display configuration names a dimension that the
        // template no longer uses, or members it no longer contains; the user is then told to
        // update that configuration first. Other dimension or member changes only produce a
        // reminder tip and return false, as does a template without a mobile configuration.
        Boolean isPageChanged = false;
        Map<String, Collection<String>> collectionMap = this.dealWithMember();
        // Baseline written by afterCreateNewData or the previous actionSave.
        Map<String, Collection<String>> cachedCollectionMap = (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("members"));

        List<String> rowColDims = this.getTemplateModel().getRowcolDims();
        List<String> cachedRowColDims = (List) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("rowcoldims"));
        // Any difference in the row/column dimension list counts as a change; for example [Entity,
        // Account] against [Entity, Period] differs because Period is not in the baseline.
        if (CollectionUtils.isNotEmpty(rowColDims) && CollectionUtils.isNotEmpty(cachedRowColDims)) {
            if (rowColDims.size() != cachedRowColDims.size()) {
                isPageChanged = true;
            }
            for (String rowColDim : rowColDims) {
                if (!cachedRowColDims.contains(rowColDim)) {
                    isPageChanged = true;
                }
            }
        }

        // With either map empty there are no row/column members to compare.
        if (collectionMap.isEmpty() || cachedCollectionMap.isEmpty()) {
            //没有行列维度时不需要校验
        } else {
            // Sizes and contents are compared dimension by dimension; a dimension missing from the
            // baseline counts as a change.
            if (collectionMap.size() != cachedCollectionMap.size()) {
                isPageChanged = true;
            }
            for (Map.Entry<String, Collection<String>> collectionEntry : collectionMap.entrySet()) {
                String key = collectionEntry.getKey();
                if (cachedCollectionMap.containsKey(key)) {
                    Collection<String> value = collectionEntry.getValue();
                    Collection<String> cachedValue = cachedCollectionMap.get(key);
                    if (value.size() != cachedValue.size()) {
                        isPageChanged = true;
                    }
                    for (String dim : value) {
                        if (!cachedValue.contains(dim)) {
                            isPageChanged = true;
                        }
                    }
                } else {
                    isPageChanged = true;
                }
            }
        }

        // 校验
        MobReportDisplayConfig mobReportDisplayConfig = null;
        // A configuration already cached under "MobReportDisplayConfig" takes precedence over the
        // stored one.
        String mobReportDisplayConfigStr = this.getView().getPageCache().get("MobReportDisplayConfig");
        if(StringUtils.isEmpty(mobReportDisplayConfigStr)){
            // The stored mobile configuration is Base64 text of GZIP-compressed JSON, decoded in
            // that order below.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig",
                    new QFilter[]{new QFilter("template", "=", this.getTemplateModel().getTemplateBaseInfo().getId())});
            if(dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))){
                String mobconfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
                if (kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)) {
                    mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
                }
            }
        }else{
            mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
        }
        if(mobReportDisplayConfig!=null){
            // Cached so later checks, and MobReportHelper.saveConfig at the end of
            // saveTemplateModel, use the same configuration.
            this.getPageCache().put("MobReportDisplayConfig",SerializationUtils.toJsonString(mobReportDisplayConfig));

            // Each dimension in the mobile configuration must still be present with all its
            // members; the first mismatch stops the check.
            Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
            Map<String, Collection<String>> tempMap = this.dealWithMember();
            for(Map.Entry<String, Collection<String>> stringCollectionEntry: mobMap.entrySet()) {
                Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
                if(members == null){
                    this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后进行保存。", "MobReportSettingPlugin_13",
                            "epm-eb-formplugin", new Object[0]));
                    return true;
                }
                if(!members.containsAll(stringCollectionEntry.getValue())){
                    this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后进行保存。", "MobReportSettingPlugin_13",
                            "epm-eb-formplugin", new Object[0]));
                    return true;
                }
            }
            // Changes that leave the mobile configuration valid only produce a reminder.
            if(isPageChanged){
                this.getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14",
                        "epm-eb-formplugin", new Object[0]));
            }
            return false;
        }
        return false;
    }

    /**
     * @Description 处理业务成员，业务成员需要穿透
     */
    private Map<String, Collection<String>> dealWithMember() {
        // 成员穿透，暂不支持变量时间维度
        Map<String, Collection<String>> tempMap = this.getTemplateModel().retrieveQuoteMembersWithChildren(getModelId(), null);
        // 获取带范围的引用成员
        Map<String, Collection<kd.epm.eb.common.model.Member>> tempMemberMap = this.getTemplateModel().retrieveQuoteMembersWithScope();
        // 移动端暂不支持变量时间维
        List<String> vmemberNumers = new ArrayList<>(8);
        // Builds a dimension → member numbers map: referenced members with their children, plus
        // scoped members. Budget-period members whose range is not ONLY and whose type is Var are
        // collected as variables instead and then expanded with all their descendants from
        // eb_periodvariable.
        Collection<String> yearMembers = new ArrayList<>(8);
        // The member collections in tempMap are changed in place while iterating.
        for (Map.Entry<String, Collection<String>> tempCollectionEntry : tempMap.entrySet()) {
            Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
            Collection<kd.epm.eb.common.model.Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
            if(vmembers != null){
                for(kd.epm.eb.common.model.Member vmember : vmembers){
                    // A budget-period variable with a range wider than ONLY has its number
                    // recorded for expansion instead of being added directly.
                    if(vmember.getDimension().getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())
                            && vmember.getRange() != RangeEnum.ONLY.getIndex() && RangeF7PropertyCataEnum.Var.getIndex().equals(vmember.getType())
                    ){
                        // The period dimension's own collection is kept so expanded variables
                        // already present are not added twice.
                        yearMembers = members;
                        vmemberNumers.add(vmember.getNumber());
                    }else{
                        // Other scoped members are added unless already present or without a
                        // number.
                        if(!members.contains(vmember.getNumber()) && vmember.getNumber() != null){
                            members.add(vmember.getNumber());
                        }
                    }
                }
            }
        }
        // 如果有期间变量，则要找其下所有子项的编码
        if(CollectionUtils.isNotEmpty(vmemberNumers)){
            // The variables are looked up by number within the current model.
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("model", "=", this.getModelId()));
            qFilters.add(new QFilter("number", "in", vmemberNumers));
            DynamicObjectCollection obj = QueryServiceHelper.query("eb_periodvariable", "id,number,periodtype", qFilters.toArray(new QFilter[0]));
            // Ids as strings form the first level passed to queryAllChild.
            Set<String> selectIdString = obj.stream().map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toSet());
            // 递归查找出所有子项
            queryAllChild(obj, selectIdString);
            for (DynamicObject object : obj) {
                String number = object.getString("number");
                String periodType = object.getString("periodtype");
                // 不在年成员列表中且周期类型为3的数据
                if(!yearMembers.contains(number) && "3".equals(periodType)){
                    // Only descendants whose periodtype is "3" and that are not yet listed are
                    // added to the budget-period members.
                    tempMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).add(number);
                }
            }
        }
        return tempMap;
    }

    /**
     * 递归查询所有子项
     */
    private void queryAllChild (DynamicObjectCollection baseQuery, Set<String> selectIdString) {
        // Walks the variable tree level by level: each call loads the children of the given ids,
        // appends them to baseQuery and recurses with their ids, stopping at the first level with
        // no children.
        DynamicObjectCollection childQuery = QueryServiceHelper.query("eb_periodvariable", "id,number,periodtype",
                new QFilter("parentid", "in", selectIdString).toArray());
        if (childQuery != null && !childQuery.isEmpty()) {
            baseQuery.addAll(childQuery);
            // Ids are taken as strings so the next "parentid in" filter uses the same form as the
            // first level.
            Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
            // 递归查询
            queryAllChild(baseQuery, childIds);
        }
    }

    /**
     * 表格展示方式
     */
    private int getSpreadShowType() {
        // Returns 1 when no display type has been cached.
        int spreadShowType = 1;
        if (this.getPageCache().get("spreadShowType") != null) {
            spreadShowType = Integer.parseInt(this.getPageCache().get("spreadShowType"));
        }
        return spreadShowType;
    }

    /**
     * 表格展示方式
     */
    private void setSpreadShowType(int spreadShowType) {
        // 保存表格展示设置
        this.getPageCache().put("spreadShowType", String.valueOf(spreadShowType));
    }

    /**
     * Writes the template to eb_templateentity. Validation (duplicate number, publish
     * completeness, account variables) may stop it with a notification; then an existing template
     * is updated or a new one inserted inside a transaction, and member quotes, weave attachment,
     * property F7 items and the mobile configuration are saved. On publish the saved sheet is also
     * rendered into the hidden control to store an export copy.
     */
    public void saveTemplateModel() {
        try {
            Long tempId = 0L;
            ITemplateModel templateModel = getTemplateModel();
            List<String> accountNum = new ArrayList<>(16);
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();




            // Numbers are unique per model, so the duplicate check is scoped to the template's
            // model.
            QFilter filter = new QFilter("model","=",bgTemplate.getModelID());

            boolean isEdit = "1".equals(this.getPageCache().get("edit"));

            // Only for a template not yet edited in this page: another template in the same model
            // with the same number and a different id blocks the save.
            if(!isEdit && QueryServiceHelper.exists("eb_templateentity", new QFilter[]{new QFilter("number","=",bgTemplate.getNumber()).and(filter).and(new QFilter("id", "!=",bgTemplate.getId()))})) {
                this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板。","FixTemplateProcess_6","epm-eb-formplugin",new Object[]{bgTemplate.getNumber()}));
                return;
            }



            String msg = null;
            // On publish, every area with member cells must have complete column members;
            // "@"-prefixed account members are gathered into accountNum along the way.
            if(checkIsClickPublish() && (msg = checkRowColDimMembComplete(accountNum)) != null) {
                getView().showTipNotification(msg);
                return;
            }

            // Account variables found above must be valid for the template's dataset.
            if(accountNum.size() != 0 ) {
                String checkResult = TemplateVarCommonUtil.checkVarOfAccountByDataSet(accountNum, getModelId(), bgTemplate.getDatasetID());
                if(StringUtils.isNotEmpty(checkResult)) {
                    this.getView().showErrorNotification(checkResult);
                    return;
                }
            }

            // 清除无效的维度视图
            boolean hasInvalidViews = FixTemplateProcessHelper.removeInvalidDimensionViews(templateModel);
            // Removing dimension views that no longer apply changes the model, so it is re-cached
            // before saving.
            if (hasInvalidViews) {
                cacheTemplateModel();
            }

            // A non-zero id means the entity exists and is updated; otherwise a new id is
            // generated and the entity inserted.
            if(bgTemplate.getId() != null && bgTemplate.getId().compareTo(0L) != 0) {
                //更新
                tempId = bgTemplate.getId();
                DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                        "id, number, name, modifier, modifytime, data, dataunit, dataset, varbaseforeb, templatecatalog, spreadserial ,templatestatus,tempversion,isrelation,isreadonly,dimmemdefaultdisplaytype,dimrelationinfo2,floatcalculate",
                        new QFilter[] {new QFilter("id", "=", bgTemplate.getId())});


                // If the stored catalog no longer exists, the template moves to the model's root
                // catalog (parent 0); a model without a root catalog stops the save with an
                // exception.
                Long templatecatalogid = t.getLong("templatecatalog.id");
                if(!QueryServiceHelper.exists("eb_templatecatalog", new QFilter[] {new QFilter("id", "=", templatecatalogid)})) {
                    QFilter rootqfilter = new QFilter("parent","=",0L);
                    DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id",new QFilter[]{filter,rootqfilter});
                    if(root==null){
                        throw new KDBizException(ResManager.loadKDString("模板分类数据异常，请联系管理员修复数据。",
                                "FixTemplateProcess_8",
                                "epm-eb-formplugin"));
                    }
                    templatecatalogid = root.getLong("id");
                }


                // The read-only flag differs from the stored value. This is refused when report
                // processes for the template are underway or completed; otherwise all its report
                // processes are set to READONLY or UNPREPARED.
                if( Boolean.compare("1".equals(bgTemplate.getIsReadOnly()), t.getBoolean("isreadonly")) != 0){
                    // 只读状态发变化。- 检查报表状态

                    boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess",
                            new QFilter[]{new QFilter("model","=",bgTemplate.getModelID())
                                    ,new QFilter("template","=",tempId)
                                    ,new QFilter("status","in",Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(),BgTaskStateEnum.COMPLETED.getNumber()))});
                    if(hasInvalidReportStatus){
                        this.getView().showTipNotification(ResManager.loadKDString("该模板已存在已提交或已审核的报表实例，不允许修改分析表属性。",
                                "DynamicTemplateProcess_11",
                                "epm-eb-formplugin"));
                        return;
                    }

                    String updateStatus = "1".equals(bgTemplate.getIsReadOnly()) ? BgTaskStateEnum.READONLY.getNumber() : BgTaskStateEnum.UNPREPARED.getNumber();
                    // The status change is a direct SQL update on the "epm" route rather than an
                    // entity save.
                    DB.execute(new DBRoute("epm"), "update t_eb_reportprocess set fstatus = ? where ftemplate = ?",
                            new Object[]{updateStatus,tempId}
                    );
                }


                t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                t.set("templatecatalog", templatecatalogid);
                t.set("name", bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("modifier", UserUtils.getUserId());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                t.set("floatcalculate",Boolean.valueOf("1".equals(bgTemplate.getFloatcalculate())));
                if (checkIsClickPublish()){
                    t.set("templatestatus",  TemplateStatus.PUBLISH.getValue());
                }
                // Records whether the referenced members include variables; getTemplateVars reads
                // the same flag.
                t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                // Areas are sorted in place, so the model kept in this page sees the new order as
                // well.
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());

                // 序列化前将基础信息置空
                templateModel.setTemplateBaseInfo(null);
                // 设置浮动锁定信息
                FixTemplateProcessHelper.setFloatLockInfo(templateModel);
                // 确保所有维度对象都存在
                t.set("data", FixtemplateSerializerUtil.toJson(ensureAllDims(templateModel)));
                // Base info is kept out of the serialized model and put back right after, because
                // later steps (lockReport, saveMemberQuote, saveF7Propertyitems) read the id from
                // it.
                templateModel.setTemplateBaseInfo(bgTemplate);


                // The sheet JSON was set on the model by saveSpreadJson just before this method
                // ran.
                t.set("spreadserial", templateModel.getSpreadSerial());
                t.set("isreadonly", Boolean.valueOf("1".equals(bgTemplate.getIsReadOnly())));
                t.set("isrelation", Boolean.valueOf("1".equals(bgTemplate.getIsDimRelation())));
                // Dimension relation entries are rebuilt from the base info list, so removed
                // relations disappear.
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                dimrelationinfos.clear();
                List<Long> dimRelations = bgTemplate.getDimRelations();
                if(dimRelations!=null){
                    for(Long dimRelation:dimRelations){
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }
                }
                // The entity save and the rule binding share one transaction; any exception marks
                // it for rollback and is rethrown.
                try (TXHandle required = TX.required("saveTemplateModel")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{t});
                        // 绑定 模板 和规则关系表
                        RuleRelationService.getInstance().bindRuleToTemplate(tempId);
                    } catch (Exception e) {
                        required.markRollback();
                        throw e;
                    }
                }

            } else {

                //保存
                DynamicObject t = ORM.create().newDynamicObject("eb_templateentity");
                // New templates get a global id generated before the insert, so the rule binding
                // below can use it in the same transaction.
                tempId = DBServiceHelper.genGlobalLongId();
                t.set("id", String.valueOf(tempId));
                t.set("modifier", UserUtils.getUserId());
                t.set("creator", UserUtils.getUserId());
                t.set("name", bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("model", bgTemplate.getModelID());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("templateCatalog", bgTemplate.getCatalog());
                t.set("dimmemdefaultdisplaytype",  bgTemplate.getDimMemDefaultDisplayType());
                t.set("createTime", TimeServiceHelper.now());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("effectivedate", TimeServiceHelper.now());
                t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                // Templates saved here are recorded with the EBFIX template type.
                t.set("templatetype", BgTemplateTypeEnum.EBFIX.getNumber());
                // 标记变量
                t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                t.set("isreadonly", Boolean.valueOf("1".equals(bgTemplate.getIsReadOnly())));
                t.set("isrelation", Boolean.valueOf("1".equals(bgTemplate.getIsDimRelation())));
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                dimrelationinfos.clear();
                List<Long> dimRelations = bgTemplate.getDimRelations();
                if(dimRelations!=null){
                    for(Long dimRelation:dimRelations){
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }
                }
                // Same serialization rule as the update branch: areas sorted in place and base
                // info kept out of the data.
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                // 序列化前将基础信息置空
                templateModel.setTemplateBaseInfo(null);

                t.set("data", FixtemplateSerializerUtil.toJson(templateModel));
                templateModel.setTemplateBaseInfo(bgTemplate);
                t.set("spreadserial", templateModel.getSpreadSerial());
                // A new template is stored as PUBLISH when published, otherwise as INTERIM.
                if (checkIsClickPublish()){
                    t.set("templatestatus",  TemplateStatus.PUBLISH.getValue());
                }else {
                    t.set("templatestatus", TemplateStatus.INTERIM.getValue());
                }


                try (TXHandle required = TX.required("saveTemplateModel")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{t});
                        // 绑定 模板 和规则关系表
                        RuleRelationService.getInstance().bindRuleToTemplate(tempId);
                    } catch (Exception e) {
                        log.error("saveTemplateModel error:{}",e.getMessage());
                        required.markRollback();
                        throw e;
                    }
                }

                // The generated id is put on the base info only after the commit; caching with
                // base info lets later requests see the id.
                bgTemplate.setId(tempId);
                cacheTemplateModel(true);
            }
            // Clears the dirty flag that beforeClosed checks.
            setTemplateChange(false);
            if(checkIsClickPublish()){
                this.getView().setVisible(false, new String[]{"btn_save"});
            }
            // A newly inserted template is locked now that it has an id; an existing one is locked
            // again.
            lockReport();

            // 保存所使用成员
            saveMemberQuote(templateModel);
            // 保存批注附件关系
            saveWeaveDescAttachment(tempId);

            saveF7Propertyitems();

            // 保存移动端报表显示配置
            MobReportHelper.saveConfig(bgTemplate, this.getPageCache().get("MobReportDisplayConfig"), ModelCacheContext.getOrCreate(templateModel.getModelId()));
            //刷新一次数据
            if (checkIsClickPublish()){
                // Publish only: the inherited spreadContainer field temporarily points at the
                // hidden control while the saved sheet is rebuilt there, hyperlink cells are
                // hidden and configured row/column deletions are applied, and is restored after
                // the JSON request.
                spreadContainer = getCacheSpreadContainer();
                getCacheSpreadContainer().rebuildSpread(templateModel.getSpreadSerial());
                FixReportRowColDeleteHelper.hiddenTemplateHyperLink(this.getTemplateModel().getAreaRanges(),getCacheSpreadContainer());// 隐藏超链接的单元格
                // Uses a preview spread manager built from the current model, so rows and columns
                // are removed exactly as a report instance would show them.
                FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(),getCacheSpreadManage(),getCacheSpreadContainer(),getView(),true);
                //刷新缓存模型
                getCacheSpreadContainer().getSpreadJson("cacheSpreadJson");
                spreadContainer = getspreadContainer();
            }
            if (checkIsClickPublish()){
                this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                        "FixTemplateProcess_28",
                        "epm-eb-formplugin"));
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "FixTemplateProcess_29",
                        "epm-eb-formplugin"));
            }
            writeLog(ResManager.loadKDString("保存",
                    "DynamicTemplateProcess_12",
                    "epm-eb-formplugin"),ResManager.loadResFormat("模板%1保存成功"
                    ,"DynamicTemplateProcess_13",
                    "epm-eb-formplugin",new Object[] { bgTemplate.getName() }));
        } catch (VarException e) {
            this.getView().showMessage(e.getMessage());
        }
    }

    /**
     * Checks each area before publish. The header block is coldims plus their properties rows high
     * and rowdims plus their properties columns wide; only cells beyond both are checked. In float
     * areas an empty non-float column-member cell returns an error message; account cells starting
     * with "@" are added to accountNum. Returns null when nothing is missing.
     */
    private String checkRowColDimMembComplete(List<String> accountNum) {
        ITemplateModel templateModel = getTemplateModel();
        //检查是否数据区域内的所有维度成员都设置了
        for (IMultiAreaSetting areaSetting : templateModel.getAreaRanges()) {
            ISheet iSheet = areaSetting.getAreaSheet();
            // Missing column members are reported only for areas with float settings.
            boolean hasFloat = areaSetting.getFloatInfos() != null && !areaSetting.getFloatInfos().isEmpty();
            Map<String, java.util.List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            // Example: column dims [Account] with no properties and row dims [Entity, Period] with
            // one Entity property give rowCount 1 and colCount 3.
            int rowCount = areaSetting.getColdims().size() + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            int colCount = areaSetting.getRowdims().size() + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());

            if (iSheet.getRealMaxRows() > rowCount && iSheet.getRealMaxCols() > colCount) {
                // 检查列维度成员
                int rowProertyCount = 0;
                for (int r = 0; r < areaSetting.getColdims().size(); r++) {
                    String curDim = areaSetting.getColdims().get(r);
                    // Scans the data columns of each column-dimension header row; rowProertyCount
                    // skips property rows placed after earlier dimensions.
                    for (int c = colCount; c < iSheet.getRealMaxCols(); c++) {
                        log.info("string:{}, row:{} , col:{}",areaSetting.getAreaRange(),r + rowProertyCount, c);
                        ECell cell = iSheet.getECellNotAdd(r + rowProertyCount, c);
                        // A missing cell, or an empty cell that is not a float cell, makes the
                        // float area incomplete.
                        if (hasFloat && (cell == null || (cell.getValue() == null && !cell.isFloatCell()))){
                            return ResManager.loadResFormat(
                                    "浮动数据区域%1中列维成员设置不完整，不可发布。",
                                    "FixTemplateProcess_47",
                                    "epm-eb-formplugin", areaSetting.getAreaRange());
                        }

                        // Account members whose value starts with "@" are variables, checked later
                        // against the dataset.
                        if(SysDimensionEnum.Account.getNumber().equals(curDim) && cell != null) {
                            String number = String.valueOf(cell.getValue());
                            if(number.startsWith("@")) {
                                accountNum.add(number);
                            }
                        }
                    }
                    // Rows used by this dimension's properties are added before reading the next
                    // dimension's row.
                    if(propertyMap.get(curDim) != null)
                        rowProertyCount += propertyMap.get(curDim).size();
                }

                // 检查行维度成员
                int colProertyCount = 0;
                // Row dimensions are only scanned for account variables; they are not checked for
                // completeness.
                for (int c = 0; c < areaSetting.getRowdims().size(); c++) {
                    String curDim = areaSetting.getRowdims().get(c);
                    for (int r = rowCount; r < iSheet.getRealMaxRows(); r++) {
                        ECell cell = iSheet.getECellNotAdd(r, c + colProertyCount);
                        if (cell != null && cell.getValue() != null) {
                            if(SysDimensionEnum.Account.getNumber().equals(curDim)&& cell != null) {
                                String number = String.valueOf(cell.getValue());
                                if(number.startsWith("@")) {
                                    accountNum.add(number);
                                }
                            }
                        }
                    }
                    if(propertyMap.get(curDim) != null)
                        colProertyCount += propertyMap.get(curDim).size();
                }
            } else {
                return null;//区域内没有超出维度表头的单元格时不再检查
            }
        }
        return null;
    }

    /**
     * Set to "true" by the publish path and "false" by the save path before the asynchronous save
     * runs.
     */
    private boolean checkIsClickPublish(){
        return "true".equals(this.getPageCache().get("template_publish"));
    }

    /**
     * Compares the stored status from base info with PUBLISH.
     */
    private boolean checkTemplateIsPublish(){
        boolean isPlublish = TemplateStatus.PUBLISH.getValue().equals(getTemplateModel().getTemplateBaseInfo().getStatus());
        return isPlublish;
    }

    /**
     * Opens the area dialog for a new area based on the current selection.
     */
    private void showAreaSettingForm() {
        showAreaSettingForm(null);
    }

	/**
	 * Opens the floating area dialog. It needs the row/column dimension layout first; the area and
	 * its absolute start cell come from an existing setting or from the selection. The fixed page
	 * id lets cellClick push later grid selections into the dialog.
	 */
	private void showAreaSettingForm(IMultiAreaSetting areaSetting) {
		ITemplateModel templateModel = this.getTemplateModel();
		// Without a row/column dimension layout an area cannot be defined.
		if (templateModel == null || templateModel.getRowcolDims() == null || templateModel.getRowcolDims().isEmpty()) {
            String contentStr = ResManager.loadKDString("请先进行维度布局设置。", "FixTemplateProcess_37", "epm-eb-formplugin");
            this.getView().showErrorNotification(contentStr);
            return;
		}

		String area = null;
		String startposition = null;
		// An existing area passes its range and its data start cell converted to an absolute cell
		// name.
		if (areaSetting != null) {
			area = areaSetting.getAreaRange();
			// Example: a start point at column 2, row 3 becomes the cell name for that position,
			// which the dialog shows as the start position.
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area, areaSetting.getStartPosition());
			startposition = ExcelUtils.xy2Pos(startPoint.x, startPoint.y);
		} else {
			// With no selection the area defaults to "A1:A1" and the start position to its first
			// cell.
			if (this.getSpreadSelector() == null || StringUtils.isEmpty((area = this.getSpreadSelector().getRect())))
				area = "A1:A1";
			if (StringUtils.isNotEmpty(area)) {
				startposition = area.split(":")[0];
			}
		}

		// 初始化dialog关闭监听事件
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_fixtemplateareasetting");

		// 构建dialog
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_fixtemplateareasetting");
		formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId((getView().getPageId()));
		// Fixed page id = this page id + form id, so hasMutexPageOpen and cellClick can find the
		// open dialog.
		formShowParameter.setPageId(getView().getPageId() + "eb_fixtemplateareasetting");
		formShowParameter.setCustomParam("area", area);
		formShowParameter.setCustomParam("startposition", startposition);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("数据区域设置", "FixTemplateProcess_38", "epm-eb-formplugin"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// The cached base info and model are preferred; the page's open parameters are the
		// fallback before anything was cached.
		String templateInfoStr = this.getPageCache().get("bgtemplate_info");
		if (templateInfoStr == null) {
			templateInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		formShowParameter.setCustomParam("bgtemplate_info", templateInfoStr);

		String templateModelStr = this.getPageCache().get("TemplateModel");
		if (templateModelStr == null) {
			templateModelStr = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		formShowParameter.setCustomParam("TemplateModel", templateModelStr);

		this.getView().showForm(formShowParameter);
	}

	/**
	 * Client callback for "showPreviewForm"; param carries the current unsaved sheet JSON in
	 * "data", so the preview shows what is on screen.
	 */
	public void showPreviewForm(Object param){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin",getTemplateModel().getTemplateBaseInfo().getName()));
		formShowParameter.setParentPageId((getView().getPageId()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("templateid", String.valueOf(getTemplateModel().getTemplateBaseInfo().getId()));
		formShowParameter.setCustomParam("bgtemplate_info", this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		// Tells the preview not to save the sheet JSON while the template has unsaved changes.
		if(isDataChanged())
			formShowParameter.setCustomParam("saveSpreadJson","false");
		if(this.getPageCache().get("TemplateModel")!=null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel")!=null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		if(this.getTemplateModel()!=null && param instanceof Map) {
			String spreadserial = ( (Map)param ).get("data") + "";
			formShowParameter.setCustomParam("spreadserial", spreadserial);
		}
		formShowParameter.setFormId("eb_fixtemplatepreview");
		// The preview opens in a new main tab rather than as a dialog.
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(formShowParameter);
	}

	/**
	 * Opens the modal dimension layout dialog with the cached model; its result is a serialized
	 * model that closedCallBack reads back whole.
	 */
	private void showDimSettingForm() {
		// 初始化dialog关闭监听事件
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_fixtemplatedimsetting");

		// 构建dialog
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_fixtemplatedimsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		// Modal, so it needs no page id for mutual exclusion.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("维度设置", "FixTemplateProcess_39", "epm-eb-formplugin"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// Cached base info first, then the page's open parameter.
		if(this.getPageCache().get("bgtemplate_info")!=null) {
			formShowParameter.setCustomParam("bgtemplate_info", this.getPageCache().get("bgtemplate_info"));
		} else {
			formShowParameter.setCustomParam("bgtemplate_info", this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		}
		if(this.getPageCache().get("TemplateModel")!=null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel")!=null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Opens the floating batch member dialog for the area that exactly matches the selection (or
	 * "A1:A1" without one) and gives a tip when there is none.
	 */
	private void showBatchDimemSettingForm() {
		String area = null;

		// 点中单元格/区域则获取范围，不点单元格/区域这默认使用左上角的一个单元格区域
		if (this.getSpreadSelector() == null || StringUtils.isEmpty((area = this.getSpreadSelector().getRect())))
			area = "A1:A1";

		ITemplateModel templateModel = getTemplateModel();
		// getAreaRangeByArea looks up an area by its range string.
		IMultiAreaSetting currentArea = templateModel.getAreaRangeByArea(area);
		if (currentArea == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先点中一个区域范围。", "FixTemplateProcess_31","epm-eb-formplugin"));
			return;
		}
		// Cached as range-rowDimCount-colDimCount, for example "A1:F10-2-1" for two row dimensions
		// and one column dimension.
		this.getPageCache().put("current_area", currentArea.getAreaRange() + '-' + currentArea.getRowdims().size() + '-' + currentArea.getColdims().size());

		// 初始化dialog关闭监听事件
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_batchdimemsetting");

		// 构建dialog
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_batchdimemsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId((getView().getPageId()));
		// Fixed page id for the mutual-exclusion check and cellClick.
		formShowParameter.setPageId(getView().getPageId() + "eb_batchdimemsetting");
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("维度成员批量设置", "FixTemplateProcess_40", "epm-eb-formplugin"));
		formShowParameter.setCustomParam("currentRange", currentArea.getAreaRange());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("bgtemplate_info", this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if(this.getView().getFormShowParameter().getCustomParam("TemplateModel")!=null){
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Opens the base-year dialog with the serialized base info; its close callback
	 * ("callBacksetBaseYear") does nothing in closedCallBack.
	 */
	private void showYearVarSettingForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_setbaseyear");
		formShowParameter.setParentPageId((getView().getPageId()));
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Callback id handled by closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBacksetBaseYear");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Opens the floating float-row dialog for the area that matches the selection; its result
	 * comes back as "eb_floatsetting" in closedCallBack and is handled like a batch member result.
	 */
	private void showFloatSettingForm() {
		String area = null;
		// 点中单元格/区域则获取范围，不点单元格/区域这默认使用左上角的一个单元格区域
		if (this.getSpreadSelector() == null || StringUtils.isEmpty((area = this.getSpreadSelector().getRect())))
			area = "A1:A1";

		ITemplateModel templateModel = getTemplateModel();
		// A selection that matches no area gives a tip and opens nothing.
		IMultiAreaSetting currentArea = templateModel.getAreaRangeByArea(area);
		if (currentArea == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先点中一个区域范围。", "FixTemplateProcess_31",
					"epm-eb-formplugin"));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_floatsetting");
		// Fixed page id; cellClick writes the selected rows into this dialog's "floatrange" field.
		formShowParameter.setPageId(getView().getPageId() + "eb_floatsetting");
		formShowParameter.setParentPageId((getView().getPageId()));
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		formShowParameter.setCustomParam("area", currentArea.getAreaRange());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_floatsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Applies results of the dialogs opened by this page. Each branch replaces or edits the model,
	 * re-caches it and repaints what changed; most also mark the template as changed.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();

		// Recorded before dispatch so appendRowsAndCols4SelectedArea can tell when it runs for a
		// float-setting result.
		this.actionType = actionId;
		switch (closedCallBackEvent.getActionId()) {
			// Base info dialog: the returned base info replaces the current one. When the dataset
			// changes to one with a different dimension set, viewpoint, page and row/column
			// dimension settings are cleared.
			case "templatebaseinfoclosecallback_eb": {
				if (closedCallBackEvent.getReturnData() != null) {
					BgTemplate oldBgTemplate = getTemplateModel().getTemplateBaseInfo();
					// The return value is a serialized BgTemplate in the same byte form written by
					// showBaseInfoForm.
					BgTemplate newBgTemplate =((BgTemplate) ObjectSerialUtil.deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData())));
					// 数据集变化
					if (oldBgTemplate != null && newBgTemplate != null
							&& !IDUtils.equals(oldBgTemplate.getDatasetID(), newBgTemplate.getDatasetID())) {
						// 获取旧的维度后变化（只要有一个维度不同则变化）
						Set<String> oldDims = getModelCacheHelper().getDimensionList(oldBgTemplate.getDatasetID())
								.stream().map(e -> e.getNumber()).collect(Collectors.toSet());
						// Dimension sets are compared by number; for example {Entity, Account,
						// Period} against {Entity, Account} differ, while the same numbers in
						// another order do not.
						Set<String> newDims = getModelCacheHelper().getDimensionList(newBgTemplate.getDatasetID())
								.stream().map(e -> e.getNumber()).collect(Collectors.toSet());
						boolean hasSameDims = oldDims.size() == newDims.size() && oldDims.containsAll(newDims);
						if (!hasSameDims) {
							// Cleared because those settings name dimensions the new dataset may
							// not have.
							getTemplateModel().getViewpointmembentry().clear();
							getTemplateModel().getPagemembentry().clear();
							getTemplateModel().getRowcolDims().clear();
						}
					}
					getTemplateModel().setTemplateBaseInfo(newBgTemplate);
					// Base info changed, so it is cached together with the model.
					cacheTemplateModel(true);
					refreshBtnUnitStyle();
					setTemplateChange(true);
				}
				break;
			}
			// Dimension layout dialog: its returned JSON replaces the whole model and the
			// page-dimension panel is redrawn.
			case "eb_fixtemplatedimsetting": {
				if (closedCallBackEvent.getReturnData() != null) {
					this.templateModel = FixtemplateSerializerUtil.read((String) closedCallBackEvent.getReturnData());
					cacheTemplateModel();
					rebuildPageView();
					setTemplateChange(true);
				}

				break;
			}
			// Batch member and float results both arrive as Base64 of a map with "newAreaSet",
			// "oldAreaRange" and "needRepaint".
			case "eb_batchdimemsetting":
			case "eb_floatsetting":{

				Object backData = closedCallBackEvent.getReturnData();

				if (backData != null) {
					Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
					IMultiAreaSetting newArea = (IMultiAreaSetting) data.get("newAreaSet");
					String oldAreaRange = (String) data.get("oldAreaRange");
					// Without a repaint request, only the area object is replaced and its member
					// cells redrawn; the grid layout stays as it is.
					if(!"true".equals(data.get("needRepaint"))){
						templateModel = getTemplateModel();
						List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
						int areaIndex = 0;
						// Finds the index of the old range; if none matches, index 0 is used.
						for(int i = 0; i < areaSettings.size(); i++){
							if(areaSettings.get(i).getAreaRange().equals(oldAreaRange)){
								areaIndex = i;
								break;
							}
						}
						templateModel.getAreaRanges().set(areaIndex,newArea);
						cacheTemplateModel();
						updateFixMemberCells(newArea);
					} else{
						// With a repaint and a changed range, dimension view keys are moved from
						// the old range to the new one before the area is rebuilt.
						if(oldAreaRange != null && newArea != null && !oldAreaRange.equals(newArea.getAreaRange())){
							Map<String, String> originToAdjusted = Maps.newHashMapWithExpectedSize(1);
							originToAdjusted.put(oldAreaRange, newArea.getAreaRange());
							FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(), originToAdjusted);
						}
						// Clears the old area, trims and re-adds the new one, then redraws
						// headers, styles and member cells.
						updateAreaAfterBatMembsSet(newArea, oldAreaRange);
					}
					// Moves the cached property F7 items from the old range key to the new one.
					if (oldAreaRange != null && newArea != null) {
						resetAreaPropertyCache(oldAreaRange, newArea.getAreaRange());
					}
				}
				// These keys belong to cellClick, which fills the open dialog from grid
				// selections; the dialog is closed now.
				getPageCache().remove("pageid");
				getPageCache().remove("row");
				break;
			}
			// Metric style dialog: returns Base64 of a map with metric cell styles and the default
			// member display type.
			case "eb_metriccellstyle": {
				Object obj = closedCallBackEvent.getReturnData();

				if (obj != null) {
					Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) obj);
					Object metricCellStyleInfos = map.get("metricCellStyleInfos");
					Object dimMemDefaultShowSetting = map.get("defaultShowSetting");
					getTemplateModel().setMetricCellStyleInfo((List) metricCellStyleInfos);
					// The display type is part of the base info, so the model is cached with base
					// info.
					getTemplateModel().getTemplateBaseInfo().setDimMemDefaultDisplayType((Integer) dimMemDefaultShowSetting);
					cacheTemplateModel(true);
				}
				break;
			}
			// Area dialog: returns a map whose "TemplateModel" entry replaces the whole model;
			// "needRepaint", "originArea" and "area" decide how the grid is redrawn.
			case "eb_fixtemplateareasetting": {
				if(closedCallBackEvent.getReturnData() instanceof Map) {
					Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
					this.templateModel = FixtemplateSerializerUtil.read(returnData.get("TemplateModel"));

					Map<String, Map<String, String>> formulaMap = templateModel.getFormulaMap();
					// When the returned model has formulas, they are cleared from the grid.
					if (formulaMap.size() > 0) {
						TemplateFormulaUtil.getInstance().clearAllFormulas(
								this.getspreadContainer(), formulaMap);
					}

					cacheTemplateModel();
					// Anything other than "false" triggers a full redraw of the area.
					if (!"false".equals(returnData.get("needRepaint"))) {
						String originArea = returnData.get("originArea");
						String newArea = returnData.get("area");
						// A moved area carries its dimension view settings to the new range key.
						if (originArea != null && newArea != null && !originArea.equals(newArea)) {
							Map<String, String> originToAdjusted = Maps.newHashMapWithExpectedSize(1);
							originToAdjusted.put(originArea, newArea);
							FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(), originToAdjusted);
						}

						// Inserts header rows and columns, sets F7 cells, header labels and
						// borders for the area.
						doAreaSetting(newArea, getTemplateModel());

						// Member cells are redrawn with hyperlink information cleared.
						IMultiAreaSetting areaSetting = this.templateModel.getAreaRangeByArea(returnData.get("area"));
						if (areaSetting != null) {
							this.updateFixMemberCells(areaSetting, true);
						}
					}
					setTemplateChange(true);
					// Marks that at least one area exists; showBaseInfoForm passes this flag to
					// its dialog.
					setDataArea(true);
				}
				hideToolbarAndContextMenuItems();
				getPageCache().remove("pageid");
				break;
			}

			// Member F7 dialog opened by spreadF7Click: the chosen members are written into the
			// model and the grid.
			case "cellF7" :{
				handleCellF7ReturnValues(closedCallBackEvent);
				cacheTemplateModel();
				// The template is marked changed only when the F7 returned data; closing without a
				// choice changes nothing.
				if(closedCallBackEvent.getReturnData()!= null)
					this.setTemplateChange(true);
				break;
			}
			// Formula page result: a map of formula settings applied to the grid and the model's
			// formula map.
			case "setFormula": {
				Object retObj = closedCallBackEvent.getReturnData();
				if (retObj instanceof Map) {
					Map<String, String> formulaMap = (Map<String, String>) retObj;
					handleCellFormulaReturnValue(formulaMap);
					// 更新缓存模型的值
					cacheTemplateModel();
				}
				break;
			}
			// Template hyperlink picker result, applied to the selected cells.
			case "templateHyperLink":{
				setRangeHyperLink(closedCallBackEvent);
				cacheTemplateModel();
				break;
			}
			// Clearing the id lets checkMobReport treat the mobile settings dialog as closed.
			case "mobReportSetting": {
				getPageCache().remove("mob_pageid");
				break;
			}
			// No action after the base-year dialog.
			case "callBacksetBaseYear": {
				break;
			}
			default:
				break;
		}
	}

    /**
     * set cell hyperlink setting
     */
    private void setRangeHyperLink(ClosedCallBackEvent closedCallBackEvent) {
        // Applies a template hyperlink to every selected cell. The picker returns three strings:
        // [0] the linked template id, [1] and [2] shown as "[a b]". The cells get that text and a
        // templateId user object, are locked and styled, and are recorded relative to the area's
        // data start under key text + id.
        Object template = closedCallBackEvent.getReturnData();
        if (template instanceof List) {
            List<String> result = (List) template;
            // Anything other than a three-element list is ignored.
            if (CollectionUtils.isEmpty(result) || result.size() != 3) {
                return;
            }
            // Only the first area overlapping the selection receives the link.
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
            if (CollectionUtils.isEmpty(areaSettings)) {
                return;
            }
            IMultiAreaSetting areaSetting = areaSettings.get(0);
            ISheet areaSheet = areaSetting.getAreaSheet();
            if (areaSheet == null) {
                return;
            }
            // Hyperlink positions are stored relative to this point so they survive area moves.
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
            // Example: [1001, "T01", "Budget"] gives the text "[T01 Budget]" and the key "[T01
            // Budget]1001"; setCellHyperlink and getTemplateId split that key at "]", and
            // openHyperLinkTemplate splits it at the space and takes "T01" as the template number.
            String text = "[" + result.get(1) + " " + result.get(2) + "]";
            String rect = getSpreadSelector().getRect();
            CellArea e = new CellArea(rect);
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Collections.singletonList(e));
            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            // Link styling is applied to the whole selection at once.
            getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));
            List<ECell> cells = new ArrayList<>(16);
            Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
            // Example: selection starting at row 5, column 3 with data start row 2, column 1
            // records the first cell as relative (3, 2).
            for (int i = 0; i < e.getRc(); i++) {
                for (int i1 = 0; i1 < e.getCc(); i1++) {
                    ECell cell = createCell(e.getR() + i, e.getC() + i1, text);
                    cell.setUserObject("templateId", result.get(0));
                    cells.add(cell);
                    hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i - dataPoint.y, e.getC() + i1 - dataPoint.x));
                }
            }
            // Hyperlink cells are locked so they cannot be typed over.
            getspreadContainer().lockECells(cells);
            getspreadContainer().updateCellValue2(cells);
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
            // Links to the same template with the same text share one key and one position set.
            String key = text + result.get(0);
            // A cell belongs to at most one link: positions are added to their key's set and
            // removed from every other key.
            if (cellHyperLinkInfo == null || cellHyperLinkInfo.size() == 0) {
                Map<String, Set<CellHyperLinkPOJO>> temp = new HashMap<>(16);
                temp.put(key, hyperLinkCellList);
                areaSetting.setCellHyperLinkMap(temp);
            } else {
                for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                    if (entry.getKey().equals(key)) {
                        entry.getValue().addAll(hyperLinkCellList);
                    } else {
                        if (CollectionUtils.isNotEmpty(entry.getValue())) {
                            entry.getValue().removeAll(hyperLinkCellList);
                        }
                    }
                }
                if (!cellHyperLinkInfo.containsKey(key)) {
                    cellHyperLinkInfo.put(key, hyperLinkCellList);
                }
                areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);

            }
            cacheTemplateModel();
        }
    }

    /**
     * handle cell formula json data
     */
    private void handleCellFormulaReturnValue(Map<String, String> formulaMap) {
        // Delegates to the shared formula helper, which updates both the grid and the model's
        // formula map.
        TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(getSpreadSelector(), getspreadContainer(), getTemplateModel().getFormulaMap(), formulaMap);
    }

    // single area setting action: set dim member style on cells
    public void doAreaSetting(String selectedArea, ITemplateModel templateModel) {
        // return when not have current areasetting
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        // Ranges that match no area are ignored; the steps below need the area's dimension lists.
        if (areaSetting == null) {
            return;
        }

        // 0.append new rows and cols when out of boundary
        appendRowsAndCols4SelectedArea(selectedArea, templateModel);

        // 1.set dim member's F7 type on areas
        setF7TypeOnCells(selectedArea, templateModel);

        // 2.set color style on column header and row header
        setRowColHeaders(selectedArea, templateModel);

        // 3.set color style on none-setting area,adjust cell height and width
        extraStylingOnArea(selectedArea, templateModel);

        // 4.save current selected area to templateModel
        this.templateModel = templateModel;
        // The model passed in becomes the page's model and is cached, so callers may pass a
        // freshly read model.
        cacheTemplateModel();
    }

    /**
     * after once-setting mems,update areaSetting
     */
    public void updateAreaAfterBatMembsSet(IMultiAreaSetting newAreaSet,
                                           String oldAreaRange) {
        // Replaces an area after batch member or float settings. The new range is first trimmed by
        // the header rows and columns, because doAreaSetting inserts exactly those again when it
        // redraws the area; the old area is cleared and the grid grown if the new range reaches
        // past it.
        if (newAreaSet == null) {
            return;
        }
        templateModel = this.getTemplateModel();
        //1.caculate no-DimArea
        String newAreaRange = newAreaSet.getAreaRange();
        // Indexes [2] and [3] are the end column and end row of the range.
        int[] newRangeIndex = SpreadAreaUtil.getGreenIndex(newAreaRange);
        int rowDimSize = newAreaSet.getRowdims().size();
        int colDimSize = newAreaSet.getColdims().size();
        Map<String, List<PropertyObj>> propertyMap = newAreaSet.getDimPropertys();//属性的处理
        // Header size = dimension count plus the properties shown for those dimensions.
        if (propertyMap != null) {
            rowDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getRowdims());//行维度的属性
            colDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getColdims());
        }
        int x_end = newRangeIndex[2];
        int y_end = newRangeIndex[3];
        // Example: end column 7 with two row dimensions and one row property gives a trimmed end
        // column of 4; end row 9 with one column dimension gives 8.
        int noDimX = x_end - rowDimSize;
        int noDimY = y_end - colDimSize;
        //2.clear old dimemsion area,if new area exceed lower and right boundary,expand it
        int colCount = this.getColumnCount();
        int rowCount = this.getRowCount();
        //2.1 clear old area
        this.clearAreaSetting(oldAreaRange);
        // Grows the grid by the amount the new end exceeds the cached row and column counts.
        if (x_end > colCount || y_end > rowCount) {
            this.expendSheet(y_end - rowCount, x_end - colCount);
        }
        //2.2 clear new no-member's area
        String noDimAreaStr = newAreaRange.split(":")[0] + ":" + ExcelUtils.xy2Pos(noDimX, noDimY);
        newAreaSet.setAreaRange(noDimAreaStr);
        // The area must be in the model before doAreaSetting, which looks it up by this trimmed
        // range.
        templateModel.addAreaRange(newAreaSet);
        // doAreaSetting inserts the header rows and columns back and widens the range again.
        this.doAreaSetting(noDimAreaStr, templateModel);
        this.updateFixMemberCells(newAreaSet);
        cacheTemplateModel();
    }

    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting) {
        // Redraws member cells while keeping stored hyperlinks.
        this.updateFixMemberCells(multiAreaSetting, false);
    }

    /**
     * update
     *
     * @param multiAreaSetting areaSetting
     */
    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting, boolean needClearHyper) {
        // Writes an area's sheet into the grid: member cells get display text built from their
        // stored name, property cells keep their value, and every cell gets a style and any merge
        // span. With needClearHyper false, stored hyperlinks are drawn again, except those on
        // float rows, which are unlocked and forgotten.
        if (multiAreaSetting == null || multiAreaSetting.getAreaSheet() == null) {
            return;
        }
        ISheet areaSheet = multiAreaSetting.getAreaSheet();
        List<ECell> f7Cells = new ArrayList<>(16);
        List<CellArea> spanInfo = new ArrayList<>(16);
        List<AreasStyle> areasStyles = new ArrayList<>(16);
        int spreadShowType = this.getSpreadShowType();
        // Sheet coordinates are relative to this point and are shifted before anything is sent to
        // the grid.
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
        List<String> longDisplayDimNums = new ArrayList<>(16);

        List<String> rowDims = multiAreaSetting.getRowdims();
        List<String> colDims = multiAreaSetting.getColdims();
        String[] areaRange = multiAreaSetting.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        int valueRowStart = dataPoint.y + colDims.size();
        int valueColStart = dataPoint.x + rowDims.size();
        int valueRowEnd = endPoint.y;
        int valueColEnd = endPoint.x;
        Set<Integer> restHyperLinkCellRow = new HashSet<>(16);
        //range cells
        areaSheet.iteratorECells(cell -> {
            if (cell == null) {
                return;
            }
            ECell copyCell = new ECell();
            // Float cells get no value, only styling, so their display stays empty.
            if (cell.isFloatCell()) {
                restHyperLinkCellRow.add(cell.getRow());
            } else {
                // Member cells keep all their user objects; their text depends on the current
                // display type.
                if (!TemplateHelper.checkPropertyCell(cell)) {
                    copyCell.setUserObject(cell.getUserObject());
                    setCellValueByDisplayType(spreadShowType, copyCell, cell.getUserObject("name") != null ? cell.getUserObject("name").toString() : "", longDisplayDimNums);
                } else {
                    copyCell.setValue(cell.getValue());
                }
            }
            copyCell.setCol(cell.getCol() + dataPoint.x);
            copyCell.setRow(cell.getRow() + dataPoint.y);
            // Cells that already carry a templateId are not rewritten here; hyperlink values are
            // added from the hyperlink map below.
            if (cell.getUserObject("templateId") == null) {
                f7Cells.add(copyCell);
            }
            AreasStyle areasStyle = new AreasStyle();
            // Merged cells keep their span in absolute coordinates, and their style covers the
            // whole span.
            if (cell.getSpanInfo() != null) {
                CellArea cellSpan = new CellArea(copyCell.getRow(), copyCell.getCol(), cell.getSpanInfo().getRowcount(), cell.getSpanInfo().getColcount());
                spanInfo.add(cellSpan);
                areasStyle.setRange(Collections.singletonList(cellSpan));
            } else {
                areasStyle.setRange(Collections.singletonList(new CellArea(copyCell.getRow(), copyCell.getCol(), 1, 1)));
            }
            // Hyperlink cells get link styling; other cells get member styling, with float cells
            // marked differently.
            if (cell.getUserObject("templateId") != null) {
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            } else {
                areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell.isFloatCell()));
            }
            areasStyles.add(areasStyle);
        });

        ISpreadContainer spreadContainer = getspreadContainer();
        //返回未设置的单元格
        List<CellArea> restCell = new ArrayList<>(16);
        // Stored hyperlinks are skipped when clearing was requested or there are none.
        if (needClearHyper || multiAreaSetting.getCellHyperLinkMap() == null || multiAreaSetting.getCellHyperLinkMap().size() <= 0) {
        } else {
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : multiAreaSetting.getCellHyperLinkMap().entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    Set<CellHyperLinkPOJO> deleteCell = new HashSet<>(16);
                    for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                        // A link on a row that now holds float cells is unlocked and removed from
                        // its set; other links are drawn again.
                        if (CollectionUtils.isNotEmpty(restHyperLinkCellRow)) {
                            if (!restHyperLinkCellRow.contains(cellHyperLinkPOJO.getR())) {
                                setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                            } else {
                                // Converted to absolute coordinates so the unlock targets the
                                // right grid cell.
                                restCell.add(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1));
                                deleteCell.add(cellHyperLinkPOJO);
                            }
                        } else {
                            setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                        }
                    }
                    // Removal happens after the loop so the set is not changed while being
                    // iterated.
                    entry.getValue().removeAll(deleteCell);
                }
            }
        }
        // Each kind of update goes to the client in one batch, and only when non-empty.
        if (!f7Cells.isEmpty()) {
            spreadContainer.updateCellValue2(f7Cells);
        }
        if (!areasStyles.isEmpty()) {
            spreadContainer.setCellStyle(areasStyles);
        }
        if (!spanInfo.isEmpty()) {
            spreadContainer.setSpan(spanInfo);
        }
        if (CollectionUtils.isNotEmpty(restCell)) {
            spreadContainer.unlockCells(restCell);
        }
    }

    /**
     * Adds one stored hyperlink cell to the pending value and style lists. The key is split at
     * "]": "[T01 Budget]1001" gives "[T01 Budget" as text and template name and "1001" as
     * templateId. Keys that do not split into exactly two parts are left out.
     */
    private void setCellHyperlink(ISheet areaSheet, List<ECell> f7Cells, List<AreasStyle> areasStyles,
                                  Map.Entry<String, Set<CellHyperLinkPOJO>> entry, CellHyperLinkPOJO cellHyperLinkPOJO,
                                  Point dataPoint) {
        ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
        if (eCellNotAdd == null) {
            eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
        }
        String key = entry.getKey();
        String[] split = key.split("]");
        // A key with a "]" inside the text would split into more parts and is skipped.
        if (split.length == 2) {
            eCellNotAdd.setUserObject("templateId", split[1]);
            eCellNotAdd.setUserObject("templateName", split[0]);
            eCellNotAdd.setValue(split[0]);
            f7Cells.add(eCellNotAdd);
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            areasStyle.setRange(Collections.singletonList(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y,
                    cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1)));
            areasStyles.add(areasStyle);
        }
    }

    /**
     * 1.single or one-by-one source data;
     * 2.update touch area dimension members
     * 3.backfill data to cells
     */
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the member F7 result. A single DynamicObject becomes a one-row selection and a
        // map yields its "result" entry. An empty selection clears the clicked cell; otherwise
        // members are written from the clicked cell onward and property cells filled in.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        Object result = closedCallBackEvent.getReturnData();
        // A single DynamicObject result is wrapped so both result shapes share the path below.
        if (result instanceof DynamicObject) {
            //如果直接返回了一个DynamicObject类型数据
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(((DynamicObject) result).get("id"));
            row.setNumber(((DynamicObject) result).getString("number"));
            row.setName(((DynamicObject) result).getString("name"));
            rows.add(row);
            result = rows;
        } else if (result instanceof Map) {
            result = ((Map) result).get("result");
        }

        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimensionMember> members = new ArrayList<>(16);
            // The click position comes from the current grid selection, not from the result.
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            // An empty selection clears the clicked member cell and its property cells.
            if (coll.size() == 0) {
                updateTemplateModelDimMembers(startRow, startCol, null);
                setSpreadF7CellValue(startRow, startCol, null);
            } else {
                for (int i = 0; i < coll.size(); i++) {
                    ListSelectedRow row = coll.get(i);
                    // Members start with scope 0; "use" and simple name come from the row's data
                    // map when present.
                    DefaultDimMember dfMember = new DefaultDimMember(Long.parseLong(row.getPrimaryKeyValue().toString()), row.getName(), row.getNumber(), 0);
                    if (row.getDataMap() != null && row.getDataMap().get("use") != null) {
                        dfMember.setUse(row.getDataMap().get("use").toString());
                    }
                    if (row.getDataMap() != null && row.getDataMap().get("simplename") != null) {
                        dfMember.setSimpleName(row.getDataMap().get("simplename").toString());
                    }
                    members.add(dfMember);
                }
                // This call replaces members that land on float cells with null, so the name list
                // below can hold nulls for those positions.
                Map<String, List<ECell>> cellsMap = updateTemplateModelDimMembers(startRow, startCol, members);
                // Names are written after the model so the grid shows what the model holds.
                List<Object> names = new ArrayList<>(members.size());
                members.forEach(e -> {
                    names.add(e != null ? e.getName() : null);
                });
                setSpreadF7CellValue(startRow, startCol, names);
                if (cellsMap.containsKey("property")) {// 属性成员赋值
                    setSpreadPropertyValue(startRow, startCol, cellsMap.get("property"));
                }
            }
        }

    }

    /**
     * 设置属性值
     *
     * @param r
     * @param c
     * @param propertyCells
     */
    private void setSpreadPropertyValue(int r, int c, List<ECell> propertyCells) {
        // Nothing is done when there are no property cells or the position is in no area.
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }
        // The area is looked up by the clicked position.
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
        if (area == null) {
            return;
        }
        setSpreadPropertyValue(area, propertyCells);
    }

    /**
     * Writes property cells returned by updateTemplateModelDimMembers into the grid in absolute
     * coordinates.
     */
    private void setSpreadPropertyValue(IMultiAreaSetting area, List<ECell> propertyCells) {
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }
        List<ECell> eCells = new ArrayList<>(16);
        if (area == null) {
            return;
        }
        String[] areaRange = area.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        // Property cells carry sheet coordinates relative to this point.
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        int row = 0;
        int col = 0;
        for (ECell cell : propertyCells) {
            row = dataPoint.y + cell.getRow();
            col = dataPoint.x + cell.getCol();
            // The loop stops at the first cell outside the area; later cells are not written.
            if (row > endPoint.y || col > endPoint.x) {
                break;
            }
            ECell eCell = new ECell();
            eCell.setRow(row);
            eCell.setCol(col);
            eCell.setValue(cell.getValue());
            eCell.setUserObject(cell.getUserObject());
            eCells.add(eCell);
        }
        getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
    }//赋属性值

    /**
     * set str display name
     *
     * @param arg real args
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Fill-back from the grid's inline F7. An id of 0, or a blank name and number, clears the
        // cell; otherwise the chosen member is written to the model with its metric use when it
        // has one.
        Map<String, List<ECell>> cellsMap = null;
        if (arg.getId() == 0 || (StringUtils.isEmpty(arg.getName()) && StringUtils.isEmpty(arg.getNumber()))) {
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), null);
        } else {
            // The last constructor argument is 10 here, where the other member paths in this class
            // pass 0.
            DefaultDimMember dimMem = new DefaultDimMember(arg.getId(), arg.getName(), arg.getNumber(), 10);
            // Looks up the "use" field in epm_metricmembertree for the member id; a missing row or
            // blank value leaves use unset.
            DynamicObject currentMetric = QueryServiceHelper.queryOne("epm_metricmembertree", "use", new QFilter("id", "=", arg.getId()).toArray());
            if (currentMetric != null && org.apache.commons.lang.StringUtils.isNotBlank(currentMetric.getString("use"))) {
                dimMem.setUse(currentMetric.getString("use"));
            }
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), Lists.newArrayList(new IDimensionMember[]{dimMem}));
        }
        if (cellsMap != null && cellsMap.containsKey("property")) {// 属性成员赋值
            setSpreadPropertyValue(arg.getR(), arg.getC(), cellsMap.get("property"));
        }
        // The model is cached before the visible name is written.
        cacheTemplateModel();
        setSpreadF7CellValue(arg.getR(), arg.getC(), Lists.newArrayList(new Object[]{arg.getName()}));
    }

    /**
     * Writes values into the grid starting at (r, c). Inside the column-dimension header rows of
     * the area values go rightward, elsewhere downward; writing stops at the area end. A null or
     * empty list clears just the starting cell.
     */
    private void setSpreadF7CellValue(int r, int c, List<Object> values) {
        if (values != null && !values.isEmpty()) {
            List<ECell> eCells = new ArrayList<>(16);
            // 同一个位置的维度都在同一个设置相，所以用(r,c)就可以获取到维度设置相
            IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
            if (area == null) {
                return;
            }

            Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
            String[] areaRange = area.getAreaRange().split(":");
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

            // 获取维度设置相的起点位置的绝对位置
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());

            // 当前点相对于起始点的位置
            int areaRowIndex = r - dataPoint.y;

            // Height of the column-header block: column dimensions plus their property rows.
            // Example: 2 column dimensions with one property in total gives 3, so a click in the
            // area's rows 0 to 2 fills to the right.
            int colSize = area.getColdims().size();
            // 维度设置项里的属性占得行数
            if (propertyMap.size() > 0) {
                colSize += FixTemplateProcessHelper.getPropertyCount(propertyMap,area.getColdims());
            }

            // true:往右填充f7点,false:往下填充f7点
            boolean isOnAreaRowPartition = areaRowIndex < colSize;
            for (Object value : values) {
                // F7下载后超范围不设置
                if (r > endPoint.y || c > endPoint.x) {
                    // Values that would fall past the area end are dropped.
                    break;
                }
                ECell eCell = new ECell();
                eCell.setRow(r);
                eCell.setCol(c);
                eCell.setValue(value);
                eCells.add(eCell);

                if (isOnAreaRowPartition) {
                    c = c + 1;
                } else {
                    r = r + 1;
                }
            }
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
        } else {
            // Clearing writes a null value to the single clicked cell.
            ECell eCell = new ECell();
            eCell.setRow(r);
            eCell.setCol(c);
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
        }
    }

    /**
     * Type-ahead lookup for a dimension header cell. It searches members whose number or name
     * matches the typed text in the member entity, or in eb_viewmember when the area uses a
     * non-base view, and sends rows of [id, number, name] plus matching variables back to the
     * grid.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        IDimension dimension = this.getDimensionOnRowCol(args.getR(), args.getC());
        if (dimension == null) {
            return;
        }
        // 有浮动设置的位置不处理
        if (FixTemplateProcessHelper.hasFloatSettingOnRowCol(args.getR(), args.getC(),
                getTemplateModel().getAreaRanges())) {
            return;
        }

        // Positions outside any dimension header, or inside float settings, return before this
        // point.
        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        String entity = dimension.getMemberModel();
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(args.getR(), args.getC(),
                getTemplateModel().getAreaRanges());
        // Dimension views are set per dimension and area start cell.
        Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId,
                dimension.getNumber(), area.getAreaRangeStart());

        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", getModelId()));
        qFilters.add(new QFilter("dimension", "=", dimension.getId()));
        qFilters
                .add(new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight())
                        .or(new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight())));
        // 查询成员使用哪一个实体
        if (!DimensionViewServiceHelper.getInstance().isBaseView(viewId)) {
            // A non-base view searches view members, restricted to that view and its member ids.
            entity = "eb_viewmember";
            List<Long> viewMemberIds = DimensionServiceHelper.getViewMemberIds(getModelId(), viewId);
            qFilters.add(new QFilter("view", "=", viewId));
            qFilters.add(new QFilter("memberid", "in", viewMemberIds));
            qFilters.add(new QFilter("dimension.number", "=", dimension.getNumber()));
        }
        // 添加科目表条件
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            // Account members are separated by dataset, so the search is limited to the
            // template's.
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        }

        ORM orm = ORM.create();
        // Returns 20 rows unless the client sends a count end.
        int top = 20;
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(args.getCountEnd())) {
            top = args.getCountEnd();
        }
        DataSet ds = orm.queryDataSet(this.getClass().getName(), entity, "id,number,name",
                qFilters.toArray(new QFilter[0]), "number", top);
        // The client's start count is 1-based, hence the minus one.
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1,
                top);
        List<Object> arrs = new ArrayList<>(16);
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while (iterator.hasNext()) {
            List<Object> arr = new ArrayList<>(16);
            DynamicObject dynamicObject = iterator.next();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }

        // Adds variable members that match the typed text to the same result rows.
        TemplateVarUtil.addVar2FixLookUp("isNeedVar", this.getModelId(), dimension, args.getValue().trim(),
                arrs);
        ECell eCell = new ECell();
        eCell.setRowAndCol(args.getR(), args.getC());
        getspreadContainer().setLookupData(eCell, arrs);
    }

    /**
     * 重建报表
     */
    protected void rebuildSpreadView() {
        // Loads the saved sheet JSON and rebuilds the grid from it; when no template row or serial
        // exists, the grid is left unchanged.
        String spreadSerial = getSpreadSerialFromDb();
        if (spreadSerial != null) {
            String spreadJson = FixTemplateProcessHelper.parseSpreadSerial(spreadSerial);
            if (spreadJson != null) {
                JSONObject jsonObject = JSON.parseObject(spreadJson);
                // Column and row counts are cached from each sheet; with several sheets the last
                // one read is kept.
                jsonObject.getJSONObject("sheets").entrySet().forEach(entry -> {
                    if (entry.getValue() instanceof JSONObject) {
                        getPageCache().put("columnCount",
                                ((JSONObject) entry.getValue()).getString("columnCount"));
                        getPageCache().put("rowCount", ((JSONObject) entry.getValue()).getString("rowCount"));
                    }
                });
            }
            getspreadContainer().rebuildSpread(spreadSerial);
        }
    }

    /**
     * 从数据库获取报表
     */
    @SuppressWarnings("Duplicates")
    private String getSpreadSerialFromDb() {
        // Returns the stored spreadserial for the template id, or null when no row exists; the
        // DataSet is closed by try-with-resources.
        QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity",
                "spreadserial", new QFilter[]{qFilter}, null)) {
            if (dataSet.hasNext()) {
                return dataSet.next().getString("spreadserial");
            }
        }
        return null;
    }

    /**
     * 为各设置项设置F7字段属性
     */
    @SuppressWarnings("Duplicates")
    private void setF7TypeOnCells(String selectedArea, ITemplateModel templateModel) {
        // Marks an area's dimension header cells in the grid. Column-dimension header rows span
        // the data columns and row-dimension header columns span the data rows; cells of dimension
        // headers get member styling and become F7 cells, while property header cells get property
        // styling.
        if (StringUtils.isEmpty(selectedArea) || templateModel == null) {
            return;
        }

        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }

        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();
        List<IHeaderInfo> colHeaders = areaSetting.getColHeaders();
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<AreasStyle> areasStyles = new ArrayList<>(16);
        List<CellArea> cellAreas = new ArrayList<>(16);
        List<CellArea> floatCellAreas = new ArrayList<>(16);
        String areaAddress = areaSetting.getAreaRange();
        String[] areaRange = areaAddress.split(":");
        // Header rows come from column dimensions and header columns from row dimensions, each
        // plus their property count.
        int rowCount = areaSetting.getColdims().size();
        int colCount = areaSetting.getRowdims().size();

        if (propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getRowdims());
        }

        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        // 获取维度设置相的起点位置的绝对位置
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                areaSetting.getStartPosition());
        // Example: data start (col 1, row 1), end (col 6, row 8), 2 row and 1 column dimensions
        // without properties give 4 data columns (3 to 6) and 7 data rows (2 to 8).
        int areaColCount = endPoint.x - dataPoint.x + 1 - colCount;
        int areaRowCount = endPoint.y - dataPoint.y + 1 - rowCount;
        // 维度树节点放在同一个cellAreaMap中，key为cellarea，value为isProperty,即是否为维度属性
        Map<String, Boolean> cellAreaMap = new LinkedHashMap<>();
        // A header entry of type "Property" marks a property row or column; other entries are
        // dimensions.
        List<Boolean> rowFlags = new LinkedList<>();
        List<Boolean> colFlags = new LinkedList<>();
        // 标记维度设置项中各标题是否为属性
        for (IHeaderInfo headerInfo : rowHeaders) {
            rowFlags.add("Property".equals(headerInfo.getType()));
        }
        for (IHeaderInfo headerInfo : colHeaders) {
            colFlags.add("Property".equals(headerInfo.getType()));
        }

        // Header rows across data columns: index i matches the i-th column header, so it decides
        // between property and dimension.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < areaColCount; j++) {
                CellArea cellArea = new CellArea(dataPoint.y + i, dataPoint.x + colCount + j, 1, 1);
                cellAreas.add(cellArea);
                // 维度属性contains判断不到根据索引判断,cellAreas和维度项、维度属性是一一对应的,可以用索引
                if (i < colFlags.size()) {
                    // Keys in "r_c_rc_cc" form, because CellArea instances are matched here by
                    // position rather than by object.
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, colFlags.get(i));
                }
            }
        }

        // Header columns down data rows, matched to row headers in the same way.
        for (int i = 0; i < colCount; i++) {
            for (int j = 0; j < areaRowCount; j++) {
                CellArea cellArea = new CellArea(dataPoint.y + rowCount + j, dataPoint.x + i, 1, 1);
                cellAreas.add(cellArea);
                if (i < rowFlags.size()) {
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, rowFlags.get(i));
                }
            }
        }

        if (!cellAreas.isEmpty()) {
            List<CellArea> dimCellAreas = new ArrayList<>(16);
            // 获取sheet
            ISheet table = areaSetting.getAreaSheet();
            // Cells absent from the flag map get property styling.
            cellAreas.forEach(c -> {
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Lists.newArrayList(c));
                ECell cell = table.getECell(c.getR() - dataPoint.y, c.getC() - dataPoint.x);
                String key = getCellAreaKey(c);
                // A false flag means a dimension cell: it is registered for F7 and styled as a
                // member cell, float cells differently.
                if (cellAreaMap.containsKey(key) && !cellAreaMap.get(key)) {
                    // 不为属性,获取各设置项单元格
                    dimCellAreas.add(c);
                    if (cell != null && cell.isFloatCell()) {
                        // 浮动成员单元格
                        floatCellAreas.add(c);
                    }
                    areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell != null && cell.isFloatCell()));
                } else {
                    // 维度属性
                    areasStyle.setStyle(FixTemplateProcessHelper.getPropertyCellStyleInfo());
                }
                areasStyles.add(areasStyle);
            });
            // All styles are sent in one call before the F7 registration.
            getspreadContainer().setCellStyle(areasStyles);
            cellAreas.removeAll(floatCellAreas);
            // Only dimension cells become F7 list cells; property cells do not.
            getspreadContainer().setFListCellArea(dimCellAreas, true, false);

        }
    }

    /**
     * 获取区域的唯一标识key
     */
    private String getCellAreaKey(CellArea cellAreas) {
        // Example: row 3, column 5, one row by one column gives "3_5_1_1"; null gives "".
        String result = "";
        if (cellAreas != null) {
            result = String.format("%s_%s_%s_%s", cellAreas.getR(), cellAreas.getC(), cellAreas.getRc(), cellAreas.getCc());
        }
        return result;
    }

    /**
     * 给维度设置项加上框线
     */
    @SuppressWarnings("Duplicates")
    private void extraStylingOnArea(String selectedArea, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(selectedArea) || templateModel == null) {
            return;
        }

        // Thin black borders are applied over the area through the shared helper.
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBls(Lists.newArrayList("thin"));
        cellStyleInfo.setBlc(Lists.newArrayList("black"));
        FixTemplateProcessHelper.setStylesOnDataCellArea(selectedArea, templateModel, getspreadContainer(),
                cellStyleInfo);
    }

    /**
     * 设置行列标题内容
     */
    @SuppressWarnings("Duplicates")
    private void setRowColHeaders(String selectedArea, ITemplateModel templateModel) {
        // Writes header labels. Column-dimension names go in the column just left of the data, at
        // the row of their header index; row-dimension names go in the row just above the data, at
        // the column of their header index; property names go at their own header positions. The
        // rightmost row-header label also gets " \ " plus the last column dimension name.
        if (StringUtils.isEmpty(selectedArea) || templateModel == null) {
            return;
        }

        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<String> colDims = areaSetting.getColdims();
        List<String> rowDims = areaSetting.getRowdims();
        String lastColDimName = null;

        // Header block size: column dimensions (plus properties) rows high, row dimensions (plus
        // properties) columns wide.
        int rowCount = colDims.size();
        int colCount = rowDims.size();
        if (propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        }

        Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                areaSetting.getStartPosition());
        List<ECell> eCells = new ArrayList<>(16);
        IDimension dimension = null;
        // Column-dimension labels sit in the last header column, so c is fixed and the row comes
        // from the header index.
        int r = startPoint.y;
        int c = startPoint.x + colCount - 1;
        // 写行标头
        for (String dimNumber : colDims) {
            // Dimensions missing from the dataset are skipped, so they get no label.
            dimension = getDimByNumber(dimNumber);
            if (dimension != null) {
                lastColDimName = dimension.getName();
                // 统计某个维度对应所有的属性及属性对应行号索引
                Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                // 获取维度及其属性在标题中的位置
                int curDimIndex = DimPropertyHelper.getDimAndPropPos(areaSetting.getColHeaders(), dimNumber, curDimPropIndexes);
                // 赋维度Name
                ECell eCell = createCell(r + curDimIndex, c, dimension.getName());
                eCells.add(eCell);
                // 赋属性Name
                if (propertyMap.containsKey(dimNumber)) {
                    // Each property label goes in the same column at its own header row, marked as
                    // a property cell so later edits are kept in the model.
                    for (PropertyObj property : propertyMap.get(dimNumber)) {
                        Integer index = curDimPropIndexes.get(property.getNumber());
                        if (index != null) {
                            ECell propertyCell = createCell(r + index, c, property.getName());
                            String propertyNum = "";
                            if (property.getPropertyValueEntries() != null && property.getPropertyValueEntries().size() > 0) {
                                propertyNum = property.getPropertyValueEntries().get(0).getNumber();
                            }
                            // 设置属性单元格相关信息
                            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "",
                                    property.getNumber(), property.getName(), propertyNum);
                            eCells.add(propertyCell);
                            // r stays fixed; property rows come from their own header index, as
                            // dimension rows come from curDimIndex.
                        }
                    }
                }
            }
        }

        // 写列标头
        r = startPoint.y + rowCount - 1;
        // Row-dimension labels sit in the last header row at the column of their header index.
        c = startPoint.x;
        ECell crossRowColCell = null;
        for (String dimNumber : rowDims) {
            dimension = getDimByNumber(dimNumber);
            if (dimension != null) {
                Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                // 获取维度及其属性在标题中的位置
                int curDimIndex = DimPropertyHelper.getDimAndPropPos(areaSetting.getRowHeaders(), dimNumber, curDimPropIndexes);

                // 赋维度Name
                ECell eCell = createCell(r, c + curDimIndex, dimension.getName());
                eCells.add(eCell);
                // The rightmost label in the header row sits at the corner where both header
                // blocks meet.
                if (crossRowColCell == null || crossRowColCell.getCol() < eCell.getCol()) {
                    crossRowColCell = eCell;
                }
                // 赋属性Name
                if (propertyMap.containsKey(dimNumber)) {
                    for (PropertyObj property : propertyMap.get(dimNumber)) {
                    	 Integer index = curDimPropIndexes.get(property.getNumber());
                         if (index != null) {
                        	ECell propertyCell = createCell(r, c + index, property.getName());
                            String propertyNum = "";
                            if (property.getPropertyValueEntries() != null && property.getPropertyValueEntries().size() > 0) {
                                propertyNum = property.getPropertyValueEntries().get(0).getNumber();
                            }
                            // 设置属性单元格相关信息
                            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "",
                                    property.getNumber(), property.getName(), propertyNum);
                            eCells.add(propertyCell);
                            if (crossRowColCell == null || crossRowColCell.getCol() < propertyCell.getCol()) {
                                crossRowColCell = propertyCell;
                            }
                         }
                    }
                }
            }
        }
        if (!eCells.isEmpty()) {

            // Example: row dimensions [Entity, Period] and column dimension [Account] give the
            // corner text "Period \ Account".
            if (crossRowColCell != null && lastColDimName != null) {
                // The corner cell gets combined text because it heads both the header row and the
                // header column.
                crossRowColCell.setValue(crossRowColCell.getValue() + " \\ " + lastColDimName);
            }

            getspreadContainer().updateCellValue2(eCells);

            AreasStyle areasStyle = new AreasStyle();
            List<CellArea> cellAreas = new ArrayList<>(16);
            CellStyleInfo cellStyleInfo = new CellStyleInfo();
            // The label strip column and the label strip row get a colored background and centered
            // text.
            cellStyleInfo.setBkc("#66CDAA");
            cellStyleInfo.setHa(HorizontalAlignEnum.Center);
            // Header strips: the column left of the data across all header rows, and the row above
            // the data across all header columns.
            CellArea cellAreaCol = new CellArea(startPoint.y, startPoint.x + colCount - 1, rowCount, 1);
            CellArea cellAreaRow = new CellArea(startPoint.y + rowCount - 1, startPoint.x, 1, colCount);
            cellAreas.add(cellAreaCol);
            cellAreas.add(cellAreaRow);
            areasStyle.setRange(cellAreas);
            areasStyle.setStyle(cellStyleInfo);
            getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));
        }
    }

    /**
     * Builds a detached cell with a position and value for batch updates to the grid.
     */
    private ECell createCell(int row, int col, String value) {
        ECell eCell = new ECell();
        eCell.setRowAndCol(row, col);
        eCell.setValue(value);
        return eCell;
    }

	/**
	 * 活动单元格插入行列
	 * 
	 */

	public void appendRowsAndCols4SelectedArea(String selectedArea, ITemplateModel templateModel) {
		// Makes room for the headers of the selected area. Rows are inserted below the area and
		// columns to its right unless another area shares those rows or columns; cells inside the
		// area are then shifted to open header columns and rows at the data start. The range is
		// widened, other areas moved, and the widened area selected.
		if (templateModel == null || templateModel.getAreaRanges() == null) {
			return;
		}
		List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
		// When this flag is set, other areas are not repositioned after the insert; it is removed
		// at the end.
		String resetAraeView = this.getPageCache().get("resetAraeView");
        if (areaRanges != null) {
			areaRanges.forEach(area -> {
				// Only the area whose range equals selectedArea is processed.
				if(area.getAreaRange().equals(selectedArea)){
					/**
					 * 操作步骤：
					 * 1、标识插入行
					 * 2、标识右侧/下方区域
					 * 3、先插入列，再插入行； 然后再重新定位所有区域
					 */
					String[] areaRange = area.getAreaRange().split(":");
					// 注意点: 获取长度后需要考虑属性列/属性行的情况
					int rowCount = area.getColdims().size();
					// Header rows come from column dimensions and header columns from row
					// dimensions, each with their properties.
					int colCount = area.getRowdims().size();
					Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
					if(propertyMap!=null){
						rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
						colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap,  area.getRowdims());
					}
					//四个角的位置
					Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
					Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
					//数据区域首位置，需要与属性区关联
					Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
					// The overlap type against the other areas decides where extra rows and
					// columns can be inserted.
					List<IMultiAreaSetting> otherRanges = new ArrayList<>(areaRanges);
					otherRanges.removeIf(e->e.getAreaRange().equals(selectedArea));
					//当前区域是否需要增加列,如果span,不需要重新置灰		各种情况判断	
					String overlapType = FixTemplateProcessHelper.checkRowColOverlap(selectedArea, otherRanges);
					
					// Rows are not inserted when another area shares the rows ("row" or "rowcol");
					// columns are not inserted when another area shares the columns ("col" or
					// "rowcol").
					List<Integer> rowindexs = new ArrayList<Integer>(16);
					List<Integer> colindexs = new ArrayList<Integer>(16);
					// Example: end row 5 with 2 header rows inserts rows 6 and 7.
					if(!"row".equals(overlapType) && !"rowcol".equals(overlapType)){
						for (int i = 0; i < rowCount; i++) {
							//插入的行号 为保持区域范围  选择区域行号 + 值区域和属性区域处 + 当前存在多少新增列
							rowindexs.add(endPoint.y+i+1);
						}
					}
					// Example: end column 4 with 1 header column inserts column 5.
					if(!"col".equals(overlapType) && !"rowcol".equals(overlapType)){
						for (int i = 0; i < colCount; i++) {
							// 插入的列号 为保持区域范围 选择区域列号 + 值区域和属性区域处 + 当前存在多少新增列
							colindexs.add(endPoint.x+i+1);
						}
					}
					/**	增加行列	*/
					if(rowindexs.size()>0 || colindexs.size()>0) getspreadContainer().insertRowCol(rowindexs, colindexs, false);

					/*********** 重新标识 **************/
					//先插入属性列
					CellArea cellArea = new CellArea(startPoint.y, dataPoint.x, endPoint.y-startPoint.y+1, endPoint.x-dataPoint.x+1);
					// Shifts cells from the data start rightward by the header column count,
					// opening columns for row-dimension labels.
					getspreadContainer().fieldInsertRowCol(cellArea, dataPoint.x, colCount, dataPoint.x, false);

					//插入属性行
					cellArea = new CellArea(dataPoint.y, startPoint.x, endPoint.y-dataPoint.y+1, endPoint.x-startPoint.x+1+colCount);
					// Then shifts cells downward by the header row count; this range is widened by
					// the header columns just opened.
					getspreadContainer().fieldInsertRowCol(cellArea, dataPoint.y, rowCount, dataPoint.y, true);
					/***************插入后重新定位范围坐标***********************************/

					String oldAreaRange = area.getAreaRange();

					/**** 区域范围发生变化 ****/
					String expendedArea = FixTemplateProcessHelper.getExpendedAreaRange(area.getAreaRange(), rowCount, colCount);
					// The range grows by the header rows and columns.
					area.setAreaRange(expendedArea);

					//重新设置属性的坐标信息		【区域范围变化 或 区域范围同时大小变化，需要重新获取属性位置】
					if(!oldAreaRange.equalsIgnoreCase(expendedArea) && !"eb_floatsetting".equals(actionType)){
						// When the range changed, cached property F7 items follow the new key;
						// float results move that cache in closedCallBack instead.
						this.resetAreaPropertyCache(oldAreaRange, expendedArea);
					}

					//重新定位所有标识的坐标
					if((rowindexs.size()>0 || colindexs.size()>0)
							&& StringUtils.isEmpty(resetAraeView)) {
						//除去自己
						otherRanges = new ArrayList<>(areaRanges);
						// Other areas are moved by the inserted rows and columns; the widened area
						// itself is excluded.
						otherRanges.removeIf(e->e.getAreaRange().equals(expendedArea));
						FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, false);
					}

					String[] expendedAreaRange = expendedArea.split(":");
					Point extendedEndPoint = ExcelUtils.pos2Point(expendedAreaRange[1]);

					// The widened area is selected, so a later getSpreadSelector call returns it.
					getspreadContainer().setSelections(new CellArea(startPoint.y, startPoint.x,
							extendedEndPoint.y-startPoint.y+1, extendedEndPoint.x-startPoint.x+1));

				}
			});
		}
		// Removed even when no area matched.
		this.getPageCache().remove("resetAraeView");
    }

	/**
	 * 维度多选
	 */
	public void spreadF7Click(int row,int col) {
		// Get dimension field settings
		IDimension dimension = this.getDimensionOnRowCol(row, col);
		// Only dimension header cells open the picker.
		if(dimension == null ) return;
		// Cells covered by float settings do not accept members.
		if(FixTemplateProcessHelper.hasFloatSettingOnRowCol(row, col, this.getTemplateModel().getAreaRanges())) return;
		// Members are filtered by dimension, and for Account also by the template's dataset.
		QFilter qFilter = new QFilter("dimension", "=", dimension.getId());
		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			qFilter = qFilter
					.and(new QFilter("dataset", "=", this.getTemplateModel().getTemplateBaseInfo().getDatasetID()));
		}
		// Cached so getCurrentDimNumber can answer for the "spreadf7" control.
		this.getPageCache().put("cache_spreadf7_dimension", SerializationUtils.toJsonString(dimension));
		long modelId = this.getModelId();
		// A temporary BasedataEdit provides the event source for beforeF7Select.
		BasedataEdit eb_singletreef7 = new BasedataEdit();
		eb_singletreef7.addBeforeF7SelectListener(this);
		eb_singletreef7.setEntryKey(dimension.getMemberModel());
		eb_singletreef7.setKey("spreadf7");
		eb_singletreef7.setView(this.getView());
		this.getView().createControlIndex(Lists.newArrayList(eb_singletreef7));
		eb_singletreef7.getQFilters();
		// Opens a multi-select member picker for the dimension of the clicked header cell,
		// preselecting the cell's current member. The dimension number and area start cell decide
		// the view, and the result comes back as "cellF7".
		BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(eb_singletreef7, 0, null);
		ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(dimension.getMemberModel(), true);
		formShowParameter.setShowApproved(true);
		formShowParameter.setShowUsed(true);
		formShowParameter.setCustomParam("dimId", dimension.getId());
		formShowParameter.setCustomParam("isMul", true);
		
		// Dimension number and area start cell let beforeF7Select find the view configured for
		// this dimension in this area.
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, this.getTemplateModel().getAreaRanges());
		if (area != null) {
			formShowParameter.setCustomParam("dimNumber",dimension.getNumber());
			formShowParameter.setCustomParam("partition",area.getAreaRangeStart());
			formShowParameter.setCustomParam("canSwitchView", "false");
		}
		
		// Preselection happens only when the picker has no selection yet.
		ECell clickCell = FixTemplateProcessHelper.getECellOnRowCol(row, col, this.getTemplateModel().getAreaRanges());
		ListSelectedRowCollection listSelectedRowCollection = formShowParameter.getListSelectedRowCollection();
		if (clickCell != null && listSelectedRowCollection.size() == 0) {
			String number = (String) clickCell.getUserObject("number");
			if (StringUtils.isNotEmpty(number)) {
				// A variable member is looked up in eb_periodvariable by number and dimension; an
				// ordinary member comes from the model cache.
				if (TemplateVarCommonUtil.checkIsVar(number,dimension.getNumber())) {
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("number", "=", number).and("dimension.number","=",dimension.getNumber()).toArray());
					if (dynamicObject != null) {
						listSelectedRowCollection.add(new ListSelectedRow(dynamicObject.getLong("id")));
					}
				} else {
					Member member = ModelCacheContext.getOrCreate(modelId).getDimension(dimension.getNumber()).getMember(number);
					if (member != null) {
						listSelectedRowCollection.add(new ListSelectedRow(member.getId()));
					}
				}
			}
		}
		
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The list is limited to the current model plus the dimension filter built above.
		List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
		QFilter qfModel = new QFilter("model", "=", modelId);
		qFilters.add(qfModel);
		if (qFilter != null)
			qFilters.add(qFilter);
		
		// beforeF7Select reads the dimension, area start and preselected ids from this parameter.
		beforeF7SelectEvent.setFormShowParameter(formShowParameter);
		beforeF7Select(beforeF7SelectEvent);
		
		formShowParameter.setCustomParam("isNeedVar", "isNeedVar");
		// Selections return through closedCallBack under "cellF7".
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "cellF7"));
		this.getView().showForm(formShowParameter);

	}

	/**
	 * 模板维度指定视图
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Configures the member picker. The view id comes from the page cache under dimension
		// number + area start + "viewId" when present, otherwise from the model's dimension views.
		// Preselected rows become the selected ids, and the picker shows variables without
		// checking permissions.
		ITemplateModel templateModel = this.getTemplateModel();
		long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
		ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        String dimNumber = (String) formShowParameter.getCustomParams().get("dimNumber");
        String partition = (String) formShowParameter.getCustomParams().get("partition");
        // Example: dimension "Entity" in an area starting at "B2" uses the cache key
        // "EntityB2viewId".
        String sign = dimNumber + partition;
        Long viewId = 0L;
        if(sign != null && this.getPageCache().get(sign + "viewId") != null){
            viewId = Long.parseLong(this.getPageCache().get(sign + "viewId"));
        }else {
            viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dataSetId, dimNumber, partition);
        }
		// Kept in insertion order so preselected members keep their order.
		Set<Long> selected = Sets.newLinkedHashSet();
		ListSelectedRowCollection selRows = formShowParameter.getListSelectedRowCollection();
		if (selRows != null && !selRows.isEmpty()) {
			for (ListSelectedRow row : selRows) {
				Long id = IDUtils.toLong(row.getPrimaryKeyValue());
				selected.add(id);
			}
		}
		
		Long modelId = templateModel.getTemplateBaseInfo().getModelID();
		Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();
		// Multi-select picker for the dimension, returning ListSelectedRow objects, as
		// handleCellF7ReturnValues expects.
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, 
				NewF7Utils.getDimension(modelId, dimNumber),	// 获取维度对象
				ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelId);
		f7Param.setDatasetId(dataSetId);
		f7Param.setViewId(viewId);
		f7Param.setSelectIds(selected);
		f7Param.setHideDecompose(false);
		f7Param.setHideBudgetOccupation(true);
		f7Param.setShowVariable(true);
		f7Param.setVerifyPermission(false);
		f7Param.setCutTree(false);
		NewF7Utils.openF7(e, f7Param);
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Only "spreadf7" has a dimension, taken from the JSON cached by spreadF7Click; any other
		// key returns "".
		String result = "";
		if("spreadf7".equalsIgnoreCase(controlKey) && !StringUtils.isEmpty(this.getPageCache().get("cache_spreadf7_dimension"))){
			IDimension dimension = (IDimension) SerializationUtils
					.fromJsonString(this.getPageCache().get("cache_spreadf7_dimension"), DefaultDimension.class);
			result = dimension.getNumber();
		}
		return result;
	}

	/**
	 * 清除区域、更新cell和模板
	 */
	private Map<String, List<ECell>> updateTemplateModelDimMembers(int r, int c, List<IDimensionMember> members) {

		// Writes members into the area sheet at the clicked cell and returns the touched cells
		// under "dim" and "property". Inside the column-header rows members go rightward across
		// columns; inside the row-header columns they go downward. No members clears the cell. An
		// empty map means nothing was written: no area, no dimension at that position, or the cell
		// is in neither header block.
		Map<String, List<ECell>> result= new HashMap<>(16);

		// The clicked cell decides the area, which holds the sheet changed below.
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
		
		if(area == null){ return result;}
		//得到所在area	维度和 属性 cell
		List<ECell> dimCells = new ArrayList<>(16);
		List<ECell> propertyCells = new ArrayList<>(16);

		//得到区域模板
		Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
		ISheet eSheet = area.getAreaSheet();

		//多区域时属性是分开的，不需要
		area.getRowdims();
		area.getColdims();

		//得到areaRange 配置坐标和绝对坐标
		String[] areaRange = area.getAreaRange().split(":");
		Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
		Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());

		//按照模板坐标计算实际坐标
		int areaRowIndex = r - dataPoint.y;
		// Grid position converted to the area sheet's coordinates.
		int areaColIndex = c - dataPoint.x;

		// Largest sheet indexes inside the area; members beyond them are dropped.
		int maxRowIndexInSheet = endPoint.y - dataPoint.y;
		int maxColIndexInSheet = endPoint.x - dataPoint.x;

		//标识维度坐标和属性坐标分配
		int rowCount = area.getColdims().size();
		int colCount = area.getRowdims().size();
		if(propertyMap!=null){
			rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
			colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap,  area.getRowdims());
		}

		// Example: 2 header rows and 1 header column; a click at sheet (0, 3) is in the row
		// partition and takes its dimension from column header 0, while (4, 0) is in the column
		// partition and takes row header 0.
		boolean isRowPartition = areaRowIndex < rowCount;		//行
		boolean isColPartition = areaColIndex < colCount;		//列

		String dimNum = "";
		//通过区域height或col区域，分隔维度范围。比如7个columnheader，其中4个为维度，一个范围，其余三个为维度
		Map<String,Integer> propPosMap = null;
		// The row partition holds column dimensions, so column headers are searched; the column
		// partition uses row headers.
		if (isRowPartition) {
			// partition belongs to row, dimNum should be searched from colDims
			dimNum = searchDimNum(area.getColHeaders(), areaRowIndex);
			propPosMap = DimPropertyHelper.getPropPosMap(area.getColHeaders(), dimNum);
		} else {
			dimNum = searchDimNum(area.getRowHeaders(), areaColIndex);
			propPosMap = DimPropertyHelper.getPropPosMap(area.getRowHeaders(), dimNum);
		}

		// A header entry that is a property or missing leaves dimNum empty; the user is asked to
		// choose again.
		if( StringUtils.isEmpty(dimNum)){
			log.info("searchDimNum return null: r="+r+", c="+c+", areaRowIndex="+areaRowIndex+", rowCount="+rowCount+", areaColIndex="+areaColIndex+", colCount="+colCount+", area.getColHeaders()="+area.getColHeaders()+", area.getRowHeaders()="+area.getRowHeaders());
			this.getView().showErrorNotification(ResManager.loadKDString("未匹配到维度，请重新选择。", "FixTemplateProcess_57","epm-eb-formplugin" ,new Object[]{}));
			return result;
		}

		//获取成员的属性
		//refetch properties
		List<String> memberNums = new ArrayList<>(16);
		// Properties are fetched for all chosen members in one query.
		if(members != null ) {
			memberNums = members.stream().map(member -> member.getNumber()).collect(Collectors.toList());
		}
		Map<String, List<PropertyObj>> memEntitys = getMembersProperties(memberNums,dimNum);

		// Column-dimension header row: members fill the row to the right, one per column.
		if (isRowPartition) {
			if(members != null && !members.isEmpty()){
				//拖拉情况下修改member、添加/删除成员时
				for(int i = 0; i < members.size() && areaRowIndex <= maxRowIndexInSheet && areaColIndex+i <= maxColIndexInSheet; i++) {
					ECell cell = eSheet.getECell(areaRowIndex, areaColIndex + i);
					// Float cells do not hold members; the entry is set to null so the caller's
					// name list leaves that cell empty.
					if(cell.isFloatCell()){
						members.set(i,null);
						continue;
					}
					// The cell value holds the number; name, number, dimension, use and simple
					// name go into user objects for later repaint and save.
					cell.setValue(members.get(i).getNumber());
					cell.setUserObject("name", members.get(i).getName());
					cell.setUserObject("number", members.get(i).getNumber());
					cell.setUserObject("dimnumber",dimNum);
					if(members.get(i) instanceof  DefaultDimMember){
						cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
						cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
					}
					//属性
					List<ECell> propertyCellList = this.setCellProperty(areaRowIndex, areaColIndex + i, dimNum, members.get(i),
							propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);	//属性

					dimCells.add(cell);	//多维度
					propertyCells.addAll(propertyCellList);
				}
			}else{
				//删除成员，内置值区域
				eSheet.setECellToNULL(areaRowIndex, areaColIndex);
				// A cleared cell is still returned so the grid gets the empty value.
				dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));
				//属性
				List<ECell> propertyCellList = this.setCellProperty(areaRowIndex, areaColIndex, dimNum, null,
						propertyMap, propPosMap, null, isRowPartition, eSheet);

				propertyCells.addAll(propertyCellList);
			}
		} else if (isColPartition) {
			if(members != null && !members.isEmpty()) {
				// Row-dimension header column: members fill the column downward, one per row.
				for (int i = 0; i < members.size() && areaRowIndex + i <= maxRowIndexInSheet && areaColIndex <= maxColIndexInSheet; i++) {
					ECell cell = eSheet.getECell(areaRowIndex + i, areaColIndex);
					if (cell.isFloatCell()) {
						members.set(i, null);
						continue;
					}
					cell.setValue(members.get(i).getNumber());
					cell.setUserObject("name", members.get(i).getName());
					cell.setUserObject("number", members.get(i).getNumber());
					cell.setUserObject("dimnumber", dimNum);
					if(members.get(i) instanceof  DefaultDimMember){
						cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
						cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
					}
					//属性
					List<ECell> propertyCellList = this.setCellProperty(areaRowIndex + i, areaColIndex, dimNum, members.get(i),
							propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);

					dimCells.add(cell);	//多维度
					propertyCells.addAll(propertyCellList);
				}
			}else {
				//删除成员，内置值区域
				eSheet.setECellToNULL(areaRowIndex, areaColIndex);
				dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));
				//属性
				List<ECell> propertyCellList = this.setCellProperty(areaRowIndex, areaColIndex, dimNum, null,
						propertyMap, propPosMap, null, isRowPartition, eSheet);

				propertyCells.addAll(propertyCellList);
			}
		}

		// Both lists are returned only when at least one dimension cell was touched.
		if(dimCells.size() > 0){
			result.put("dim", dimCells);
			result.put("property",propertyCells);
		}
		return result;
	}

    /**
     * 设置属性值
     *
     * @param r              维度所在行
     * @param c              维度所在列
     * @param dimNum         维度number
     * @param member         成员entity
     * @param propertyMap    属性分配map
     * @param propPosMap     属性位置信息集合
     * @param memEntitys     成员entity集合
     * @param isRowPartition 是否按行取属性单元格
     * @param eSheet         sheet模拟器
     * @return 属性单元格集合
     */
    private List<ECell> setCellProperty(int r, int c, String dimNum, IDimensionMember member, Map<String, List<PropertyObj>> propertyMap,
                                        Map<String, Integer> propPosMap, List<PropertyObj> memEntitys, Boolean isRowPartition, ISheet eSheet) {
        // Fills the property cells of one member cell. In the row partition each property sits in
        // the same column at its header row; otherwise in the same row at its header column. The
        // value is the member's first property value name, or null when it has none.
        List<ECell> result = new ArrayList<>(16);
        // Nothing is returned without property positions or properties for this dimension.
        if (propPosMap != null && propertyMap.containsKey(dimNum)) {
            Map<String, PropertyObj> memEntityMap = new HashMap<>(16);
            if (memEntitys != null) {
                // Collectors.toMap throws IllegalStateException if two properties share a number.
                memEntityMap = memEntitys.stream().collect(Collectors.toMap(entry -> entry.getNumber(), entry -> entry));
            }

            Integer pos = null;
            for (PropertyObj property : propertyMap.get(dimNum)) {
                if ((pos = propPosMap.get(property.getNumber())) == null) {
                    continue;
                }
                ECell propertyCell;
                // pos is the property's header index: a row in the row partition, a column
                // otherwise.
                if (isRowPartition) {
                    propertyCell = eSheet.getECell(pos, c);
                } else {
                    propertyCell = eSheet.getECell(r, pos);
                }
                String memNum = (null == member) ? "" : member.getNumber();
                String propertyNum = "";
                // "isproperty" is set only when the member has this property.
                if (memEntityMap.containsKey(property.getNumber())) {
                    propertyCell.setUserObject("isproperty", "1");
                    List<PropertyMemObj> memPropertys = memEntityMap.get(property.getNumber()).getPropertyValueEntries();
                    if (memPropertys != null && memPropertys.size() > 0) {
                        propertyCell.setValue(memPropertys.get(0).getName());
                        propertyNum = memPropertys.get(0).getNumber();
                    } else {
                        propertyCell.setValue(null);
                    }
                } else {
                    propertyCell.setValue(null);
                }
                // Stores dimension, member, property and value numbers on the cell so it can be
                // recognized as a property cell.
                TemplateHelper.setPropertyCellUserObject(propertyCell, dimNum, memNum, property.getNumber(), property.getName(), propertyNum);
                // A detached copy is returned for the grid update.
                ECell cell = createCell(propertyCell);
                result.add(cell);
            }
        }
        return result;
    }

    /**
     * Copies position, value and user objects into a new cell for grid updates.
     */
    private ECell createCell(ECell cell) {
        ECell eCell = new ECell();
        eCell.setRow(cell.getRow());
        eCell.setCol(cell.getCol());
        eCell.setValue(cell.getValue());
        eCell.setUserObject(cell.getUserObject());
        return eCell;
    }

    /**
     * Returns "" when the dimension is not in the dataset.
     */
    private String getMembermodel(String dimNum) {
        String memberModel = "";
        List<IDimension> dimensions = getAllDims();
        for (IDimension dimension : dimensions) {
            if (dimension.getNumber().equals(dimNum)) {
                memberModel = dimension.getMemberModel();
                break;
            }
        }
        return memberModel;
    }

    /**
     * 返回指定单元格所在的维度
     *
     * @param row 行号
     * @param col 列号
     * @return 维度，不在维度表头上时为null
     */
    private IDimension getDimensionOnRowCol(int row, int col) {
        // Null when the cell is not a dimension header cell or the dimension is not in the
        // dataset.
        String dimNumber = getDimensionNumberOnRowCol(row, col);
        if (dimNumber != null) {
            return getDimByNumber(dimNumber);
        }
        return null;
    }

    /**
     * 返回指定单元格所在的维度number
     *
     * @param row 行号
     * @param col 列号
     * @return 维度number，不在维度表头上时为null
     */
    private String getDimensionNumberOnRowCol(int row, int col) {
        // Only cells in an area can be header cells.
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, getTemplateModel().getAreaRanges());
        if (null == area) { // 不在任何区域内
            return null;
        }
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        // Positions before the data start (negative indexes) are not header cells.
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        int areaRowIndex = row - dataPoint.y;
        int areaColIndex = col - dataPoint.x;
        String dimNum = null;
        if (null != area) {
            if (areaRowIndex < 0 || areaColIndex < 0) {
                return dimNum;
            }
            // Header block size including properties, as in the other area methods.
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            //如果当前区域在列维度中
            if (areaRowIndex < rowCount && areaColIndex >= colCount) {
                // Column-header rows to the right of the row-header columns; the header entry must
                // be of type "Dimension". The corner block and data cells return null.
                if (area.getColHeaders() != null && area.getColHeaders().size() > areaRowIndex) {
                    IHeaderInfo headerInfo = area.getColHeaders().get(areaRowIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
            //如果当前区域在行维度中
            else if (areaColIndex < colCount && areaRowIndex >= rowCount) {
                // Row-header columns below the column-header rows, with the same type check.
                if (area.getRowHeaders() != null && area.getRowHeaders().size() > areaColIndex) {
                    IHeaderInfo headerInfo = area.getRowHeaders().get(areaColIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
        }
        return dimNum;
    }

    /**
     * Returns the number of the header at pos only when it exists and is a "Dimension" entry;
     * otherwise null.
     */
    private String searchDimNum(List<IHeaderInfo> headerInfos, int pos) {
        if (headerInfos != null && pos >= 0 && headerInfos.size() > pos) {
            IHeaderInfo headerInfo = headerInfos.get(pos);
            if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                return headerInfo.getNumber();
            }
        }
        return null;
    }

    @Override
    public Long getModelId() {
        // Taken from the template model, which loads it from the page cache when the field is
        // empty.
        return getTemplateModel().getModelId();
    }

    /**
     * 重新构建简单视图
     */
    protected void rebuildPageView() {
        // Uses the templateModel field directly, so getTemplateModel must have loaded it earlier
        // in the request.
        IEbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.initModelObj(templateModel);
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), this.getTemplateModelFullInfo(), spreadManager);
        // Page-dimension editing is locked by the page-wide lock, and permissions are not checked.
        pageViewPanelDraw.setNeedlockpage(true);//锁定按照页面全局锁
        pageViewPanelDraw.setNeedCheckPerm(false);
        pageViewPanelDraw.build();
    }

    /**
     * 获取客户端视图
     *
     * @return 客户端视图代理
     */
    public IClientViewProxy getClientViewProxy() {
        // Client proxy service of the current view.
        return getView().getService(IClientViewProxy.class);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Refreshes the parent list first. With unsaved changes the close is cancelled and a
        // confirmation shown; confirming sets "isClose" and closes again, which then unlocks the
        // template.
        super.beforeClosed(e);
        refreshEbTemplateListView();
        // "isClose" is set only after the user confirms.
        if (getPageCache().get("isClose") == null && isDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("模板内容改变且未保存，是否退出？", "FixTemplateProcess_41", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("isClose"));
            // The close stops here; confirmCallBack restarts it on OK.
            e.setCancel(true);
        } else {
            // The edit lock is released only on an actual close.
            unlockReport();
        }
    }

    /**
     * 模板数据是否改变
     */
    private boolean isDataChanged() {
        // Missing key means no changes.
        String ischanged = getPageCache().get("isdatachanged");
        return ischanged == null ? false : Boolean.parseBoolean(ischanged);
    }

    /**
     *  缓存模板数据是否改变
     * @param ischanged 是否改变
     */
    private void setTemplateChange(boolean ischanged) {
        // Read by beforeClosed and showPreviewForm; cleared after a successful save.
        getPageCache().put("isdatachanged", String.valueOf(ischanged));
    }

    /**
     *  缓存是否已设置数据区域，删除全部区域后设置为false
     * @param isArea 是否已设置区域
     */
    private void setDataArea(boolean isArea) {
        // Passed to the base info dialog by showBaseInfoForm.
        getPageCache().put("issetarea", String.valueOf(isArea));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        // Handles answers to this page's confirmations: leaving with unsaved changes, clearing or
        // deleting areas, clearing hyperlinks, and publishing with filter dimensions on both axes.
        super.confirmCallBack(m);
        String key = m.getCallBackId();
        // OK allows the close; beforeClosed then unlocks.
        if ("isClose".equals(key)) {
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                getPageCache().put("isClose", "true");
                getView().close();
            }
        }else if("btn_areasetting_callback".equals(key)) {
            // Clears the area under the current selection.
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                this.clearAreaSetting(getSpreadSelector().getRect());
            }
        }else if("btn_areasetting_cellClick_callback".equals(key)) {
            // Clears the area and repeats the cell click so the context menu and dialogs reflect
            // the result.
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                this.clearAreaSetting(getSpreadSelector().getRect());
                this.cellClick(this.getSpreadSelector());
            }
        }else if("btn_deletearea_callback".equals(key)) {
            // Deleting areas removes all formulas from the grid first, as the prompt said.
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                Map<String, Map<String, String>> formulaMap = getTemplateModel().getFormulaMap();
                if (formulaMap.size() > 0) {
                    TemplateFormulaUtil.getInstance().clearAllFormulas(getspreadContainer(), formulaMap);
                }

                String areaRange = this.getSpreadSelector().getRect();

                // Every area overlapping the selection is deleted.
                List<IMultiAreaSetting> listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRange, this.getTemplateModel().getAreaRanges());
                Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();

                // Dimension view keys ending in "_" + area start cell belong to a deleted area and
                // are removed, for example a key ending in "_B2" for an area starting at B2.
                if (listAreaSetting != null && dimViews != null && dimViews.size() > 0) {
                    for (IMultiAreaSetting area : listAreaSetting) {
                        Iterator<Map.Entry<String, Long>> it = dimViews.entrySet().iterator();
                        while (it.hasNext()){
                            Map.Entry<String, Long> entry = it.next();
                            if (entry.getKey().endsWith("_" + area.getAreaRangeStart())) {
                                it.remove();
                            }
                        }
                    }
                }

                // Removes headers, styles, hyperlinks and inserted rows/columns, and drops the
                // areas from the model.
                this.clearAreaSetting(areaRange);
                hideToolbarAndContextMenuItems();
            }
            // Runs whether or not the user confirmed; the flag is reset when no area remains.
            List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
            if(areaRanges.size() == 0){
                setDataArea(false);
            }
        }else if("clearTemplateHyperLinkConfirm".equals(key)) {
            // Only OK clears links.
            if (m.getResult().equals(MessageBoxResult.Cancel)){
                return;
            }
            // Works on the first area overlapping the selection.
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), this.getTemplateModel().getAreaRanges());
            if(CollectionUtils.isEmpty(areaSettings)){
                return;
            }
            IMultiAreaSetting areaSetting = areaSettings.get(0);

            ISheet areaSheet = areaSetting.getAreaSheet();
            if(areaSheet==null){
                return;
            }
            List<ECell> cells;
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
            String rect = getSpreadSelector().getRect();
            CellArea e = new CellArea(rect);
            cells = new ArrayList<>(16);
            //存放需要删除超链接的入参数据
            Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
            List<AreasStyle> areasStyles = new ArrayList<>(16);
            // Each selected cell is checked against the stored link positions, which are relative
            // to the data start.
            for (int i = 0; i < e.getRc(); i++) {
                for (int i1 = 0; i1 < e.getCc(); i1++) {
                    if(areaSetting.getCellHyperLinkMap()==null||areaSetting.getCellHyperLinkMap().size()==0){
                        continue;
                    }
                    ECell cell = areaSheet.getECellNotAdd(e.getR() + i, e.getC() + i1);
                    if(cell==null){
                        cell = createCell(e.getR() + i, e.getC() + i1, null);
                    }
                    // Relative position used for lookup; CellHyperLinkPOJO equality lets set
                    // membership match by row and column.
                    CellHyperLinkPOJO cellHyperLinkPOJO = new CellHyperLinkPOJO();
                    cellHyperLinkPOJO.setR(e.getR() - dataPoint.y + i);
                    cellHyperLinkPOJO.setC(e.getC() - dataPoint.x + i1);
                    boolean hasHyperInfo = false;
                    //循环筛选需要删除的超链接信息
                    for (Map.Entry<String, Set<CellHyperLinkPOJO>> stringSetEntry : areaSetting.getCellHyperLinkMap().entrySet()) {
                        // A cell is cleared only when some link set contains its position.
                        if(stringSetEntry.getValue().contains(cellHyperLinkPOJO)){
                            hasHyperInfo = true;
                            break;
                        }
                    }
                    // The value and templateId are removed and the position queued for removal
                    // from every set.
                    if (cell != null && hasHyperInfo) {
                        cell.setValue(null);
                        cell.removeUserObject("templateId");
                        cells.add(cell);

                        hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i - dataPoint.y, e.getC() + i1 - dataPoint.x));
                        //超链接样式
                        AreasStyle areasStyle = new AreasStyle();
                        areasStyle.setRange(Collections.singletonList(e));
                        areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(true));
                        areasStyles.add(areasStyle);
                    }


                }
            }
            // Positions are removed from every link set, so no key keeps a cleared cell.
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
            //重新构建需要清除超链接之后的区域超链接map
            if (cellHyperLinkInfo != null) {
                for(Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()){
                    entry.getValue().removeAll(hyperLinkCellList);
                }
            }
            areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
            // Styles, unlock and new values are sent after the loop.
            getspreadContainer().setCellStyle(areasStyles);
            getspreadContainer().unlockCells(Collections.singletonList(e));
            getspreadContainer().updateCellValue2(cells);
            cacheTemplateModel();
        }else if("publish_filter_dim_check".equals(key)) {
            // Cancel stops publishing; OK continues with the same steps as a direct publish.
            if (m.getResult().equals(MessageBoxResult.Cancel)){
                return;
            }
            afterPublishFilterDimCheck();
        }
    }

    /**
     * 清除指定区域的区域设置信息
     *
     * @param areaRage 指定区域
     */
    public void clearAreaSetting(String areaRage) {
        // Removes every area that overlaps areaRage: clears data styles and hyperlinks, unlocks
        // the area, removes header columns and rows inside it, deletes trailing rows or columns
        // unless shared with another area, moves the other areas and drops the area from the
        // model. This reverses appendRowsAndCols4SelectedArea.
        List<IMultiAreaSetting> listAreaSetting = null;
        // Nothing happens without a grid selection, a range, or an overlapping area list.
        if (getSpreadSelector() == null || areaRage == null || (listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRage, this.getTemplateModel().getAreaRanges())) == null) {
            return;
        }

        listAreaSetting.forEach(area -> {
            Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
            String[] areaRange = area.getAreaRange().split(":");
            Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            // Header sizes in rows and columns, as when the area was drawn.
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            if (propertyMap != null) {
                rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
                colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            }

            //清除指定区域数据区的样式
            CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(areaRage, this.getTemplateModel());
            if (dataCellArea != null) {
                getspreadContainer().clearCellsStyle(Lists.newArrayList(new CellArea[]{dataCellArea}));
            }
            ISheet areaSheet = area.getAreaSheet();
            //先把需要删除节点的数据全部清理掉
            List<ECell> eCells = new ArrayList<>(16);
            //清除超链接数据
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
            // Hyperlink cells are emptied in the grid and the area's link map is dropped.
            if(cellHyperLinkInfo!=null && cellHyperLinkInfo.size() > 0) {
                for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                    if (CollectionUtils.isNotEmpty(entry.getValue())) {
                        for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                            ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
                            if(eCellNotAdd==null){
                                eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
                            }
                            if (eCellNotAdd != null) {
                                eCellNotAdd.setValue(null);
                                eCellNotAdd.removeUserObject("templateId");
                                eCells.add(eCellNotAdd);
                            }
                        }
                    }
                }
                //清除后把所有超链接信息全部清空
                area.setCellHyperLinkMap(null);
            }
            // Cleared values are sent to the grid before the rows and columns move.
            getspreadContainer().updateCellValue2(eCells);
            //清除指定区域的锁定设置
            getspreadContainer().unlockCells(Collections.singletonList(new CellArea(startPoint.y, startPoint.x,
                    endPoint.y - startPoint.y + 1, endPoint.x - startPoint.x + 1)));
            //删除指定区域数据区的行列
            CellArea cellArea = new CellArea(startPoint.y, startPoint.x,
                    endPoint.y - startPoint.y + 1, endPoint.x - startPoint.x + 1);
            // Removes the header columns at the data start, shifting cells left.
            getspreadContainer().fieldDeleteRowCol(cellArea,
                    dataPoint.x, colCount, false);

            // Then removes the header rows within the now narrower range, shifting cells up.
            cellArea = new CellArea(startPoint.y, startPoint.x,
                    endPoint.y - startPoint.y + 1, endPoint.x - startPoint.x + 1 - colCount);
            getspreadContainer().fieldDeleteRowCol(cellArea,
                    dataPoint.y, rowCount, true);

            // Other areas decide whether whole rows or columns may be deleted.
            List<IMultiAreaSetting> otherRanges = new ArrayList<>(this.getTemplateModel().getAreaRanges());
            otherRanges.removeIf(e -> e.getAreaRange().equals(area.getAreaRange()));

            //检查与其他区域的行列重叠
            String overlapType = FixTemplateProcessHelper.checkRowColOverlap(area.getAreaRange(), otherRanges);
            //删除区域底部的行
            List<Integer> rowindexs = new ArrayList<>(16);
            List<Integer> colindexs = new ArrayList<>(16);
            // Example: end row 9 with 2 header rows deletes rows 9 and 8, unless another area
            // shares the rows.
            if (!"row".equals(overlapType) && !"rowcol".equals(overlapType)) {
                for (int i = 0; i < rowCount; i++) {
                    rowindexs.add(endPoint.y - i);
                }
            }

            //删除区域右侧的列
            if (!"col".equals(overlapType) && !"rowcol".equals(overlapType)) {
                // Columns at the right edge are deleted in the same way unless another area shares
                // the columns.
                for (int i = 0; i < colCount; i++) {
                    colindexs.add(endPoint.x - i);
                }
            }

            if (rowindexs.size() > 0 || colindexs.size() > 0) {
                // Deleting whole rows and columns keeps the grid the size it had before the area
                // was added.
                getspreadContainer().deleteRowCol(rowindexs, colindexs);
            }

            //修正其他区域的范围
            if (!otherRanges.isEmpty() && (rowindexs.size() > 0 || colindexs.size() > 0)) {
                // Areas below or to the right follow the deleted rows and columns.
                FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, true);
            }
            // Removed by object identity, then cached for each area.
            this.getTemplateModel().getAreaRanges().remove(area);
            this.cacheTemplateModel();
        });

    }

    /**
     * Key of the spreadsheet control this plugin drives.
     */
    public String getSpreadKey() {
        return "template_spread";
    }

    private ITemplateModel ensureAllDims(ITemplateModel iTemplateModel) {
        // Hidden dimension entries whose dimension is not in the dataset are removed before the
        // model is saved.
        List<String> allDimNumbers = getAllDims().stream().map(e -> e.getNumber()).collect(Collectors.toList());
        if (iTemplateModel != null) {
            iTemplateModel.getHidedimentry().removeIf(e -> !allDimNumbers.contains(e.getDimension().getNumber()));
        }
        return iTemplateModel;
    }

    public ITemplateModel getTemplateModel() {
        // Returns the page model, loading it on first use from the page cache or the page's open
        // parameters and attaching base info from the same sources. A model without base info, or
        // with id or model id 0, gets its base info again on each call. With nothing cached, an
        // empty FixTemplateModel is used.
        if (templateModel != null) {
            // Base info is kept apart from the model (it is nulled before serialization), so it is
            // attached again when missing.
            if (templateModel.getTemplateBaseInfo() == null || templateModel.getTemplateBaseInfo().getId() == 0 || templateModel.getTemplateBaseInfo().getModelID() == 0) {
                String templateinfo = getPageCache().get("bgtemplate_info");
                if (StringUtils.isEmpty(templateinfo)) {
                    templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
                }
                if (StringUtils.isNotEmpty(templateinfo)) {
                    templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
                }
            }
            return templateModel;
        }

        // The cached model is preferred over the open parameter, which only holds the state at
        // page open.
        String template = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        if (StringUtils.isEmpty(template)) {
            // A new template may start without any serialized model.
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        // Base info is stored as serialized bytes in a string.
        if (StringUtils.isNotEmpty(templateinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
        }
        return templateModel;
    }

    public ITemplateModel getCacheTemplateModel() {
        // Like getTemplateModel, but reads a fresh copy from the cache every time and leaves the
        // field unchanged.
        String template = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        ITemplateModel templateModel = null;
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if (StringUtils.isNotEmpty(templateinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
        }
        return templateModel;
    }

    public void cacheTemplateModel() {
        // Caches the model without base info.
        cacheTemplateModel(false);
    }

    public void cacheTemplateModel(boolean isCacheBaseInfo) {
        // Writes nothing when the model was never loaded.
        if (templateModel != null) {
            getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
            // Base info is written only when requested, after changes to it or a first save.
            if (isCacheBaseInfo) {
                getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
            }
        }
    }

    private ITemplateModel getTemplateModelFullInfo() {
        // Fills missing ids and names of hidden, viewpoint and page dimensions from the dataset
        // dimensions, changing the model in place.
        ITemplateModel iTemplateModel = getTemplateModel();
        List<IDimension> dimensions = new ArrayList<>(16);
        iTemplateModel.getHidedimentry().forEach(
                e -> dimensions.add(e.getDimension())
        );
        iTemplateModel.getViewpointmembentry().forEach(
                e -> dimensions.add(e.getDimension())
        );
        iTemplateModel.getPagemembentry().forEach(
                e -> dimensions.add(e.getDimension())
        );
        // Dimensions without a number or not in the dataset are left unchanged.
        dimensions.forEach(
                e -> {
                    if (e.getNumber() != null) {
                        IDimension dimension = getDimByNumber(e.getNumber());
                        if (dimension!=null){
                            // Only an id that is null or 0 and an empty name are replaced.
                            if ( e.getId() == null ||  e.getId() == 0L) {
                                e.setId(dimension.getId());
                            }
                            if (StringUtils.isEmpty(e.getName())) {
                                e.setName(dimension.getName());
                            }
                        }
                    }
                }
        );
        return iTemplateModel;
    }

    private void lockReport() {
        // Locks the template for this model so others cannot edit it; unsaved templates (id 0 or
        // null) are not locked.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid != null && templateid != 0) {
            TemplateMutexServiceHelper.lock(getTemplateModel().getTemplateBaseInfo().getId(), getTemplateModel().getModelId());
        }
    }

    private void unlockReport() {
        // Releases the lock taken by lockReport; unsaved templates have none.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid != null && templateid != 0) {
            TemplateMutexServiceHelper.unlock(templateid, getTemplateModel().getModelId());
        }
    }

    private void refreshEbTemplateListView() {
        // Refreshes the parent list page whose id came in the "parentpageid" open parameter.
        CloseCallBackUtil.reSetParentView(getView(), (String) getView().getFormShowParameter().getCustomParam("parentpageid"));
    }

    protected void refreshBtnUnitStyle() {
        // The data unit is parsed as an integer, so a non-numeric unit throws
        // NumberFormatException.
        ReportHelper.refreshBtnUnitStyle(Integer.parseInt(getDataUnit()), getView(), "btn_dataunit");
    }

    protected String getDataUnit() {
        // Trimmed because the stored unit may have spaces around it.
        return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
    }

    private void changebtnUnit(String itemkey) {
        // Unit buttons; other keys reaching the default branch of itemClick are ignored.
        Set<String> unitbtns = Sets.newHashSet(new String[]{"btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8"});
        if (unitbtns.contains(itemkey)) {
            // The unit is the last character of the key, for example "btn_unit6" gives "6".
            String changeunit = itemkey.substring(itemkey.length() - 1, itemkey.length());
            getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
            cacheTemplateModel();
            refreshBtnUnitStyle();
        }
    }

    private void showBaseInfoForm() {
        // Opens the modal base info dialog with serialized base info and the area flag; its result
        // returns as "templatebaseinfoclosecallback_eb".
        ITemplateModel templateModel = getTemplateModel();
        CloseCallBack closeCallBack = new CloseCallBack(this, "templatebaseinfoclosecallback_eb");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_templateentity");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        // Lets the dialog know whether areas exist.
        formShowParameter.setCustomParam("issetarea",getPageCache().get("issetarea"));
        formShowParameter.setCaption(ResManager.loadKDString("预算模板", "FixTemplateProcess_22", "epm-eb-formplugin", new Object[0]));
        getView().showForm(formShowParameter);
    }

    /**
     * 弹出度量样式设置界面
     */
    private void showMetricStyleForm() {
        // Opens the modal metric style dialog with the cached model and the current default
        // display type; the result returns as "eb_metriccellstyle".
        CloseCallBack closeCallBack = new CloseCallBack(this, "eb_metriccellstyle");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_metriccellstyle");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        // The display type travels under the same key as DIMMEMBER_DEFAULTSHOWTYPE.
        formShowParameter.setCustomParam("defaultshowsetting", getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());

        if (getPageCache().get("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
        } else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
        }

        getView().showForm(formShowParameter);
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        // Handles a value typed or pasted into the grid. Outside areas only formula checks run.
        // Property cells update the model; other non-header cells in the data part are cleared;
        // float header cells are blanked. A header cell value is matched to a member by number,
        // name or simple name, falling back to period variables; a miss writes an error text into
        // the cell.
        super.cellValueUpdate(cellValueEvent);
        Object newValue = cellValueEvent.getNewValue();
        ECell eCell = cellValueEvent.getCell();
        int r = eCell.getRow();
        int c = eCell.getCol();
        // No area means a free cell; the helper only checks it against existing template formulas.
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
        if (area == null) {
            // Cell positions are given to the formula helper as cell names such as "C4".
            TemplateFormulaUtil.getInstance().checkExistFormula(getView(), getspreadContainer(), ExcelUtils.xy2Pos(c, r), getTemplateModel().getFormulaMap());
            return;
        }

        // The sheet cell at this position decides whether it is a property cell.
        ECell areaCell = FixTemplateProcessHelper.getECellOnRowCol(r, c, getTemplateModel().getAreaRanges());
        // A property cell copies the typed value and user objects into the model sheet.
        if (TemplateHelper.checkPropertyCell(areaCell)) {
            areaCell.setValue(eCell.getValue());
            areaCell.setUserObject(eCell.getUserObject());
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            return;
        }
        // Null means the cell is not a dimension header cell.
        IDimension dimension = getDimensionOnRowCol(r, c);
        if (dimension == null) {// 非维度单元格，数据区域内强制设置空公式
            // Cells at or after the data start cannot hold values or formulas; cells above or left
            // of it keep theirs.
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            if (r>=startPoint.y && c >= startPoint.x ) {
                // The formula is emptied and the cell reset, with a tip only when something was
                // entered.
                getspreadContainer().setFormula(Lists.newArrayList(new FormulaCell(eCell, "")));
                CellArea cellArea = new CellArea(r, c, 1, 1);
                getspreadContainer().resetCell(Collections.singletonList(cellArea));

                if (newValue != null) {
                    getView().showTipNotification(ResManager.loadKDString("数据区域内不允许设置公式或值。", "FixTemplateProcess_46", "epm-eb-formplugin", new Object[0]));
                }
            }
            return;
        }
        // Float header cells do not hold members, so typed text is removed.
        boolean isFloatCell =  areaCell != null &&  areaCell.isFloatCell();

        // The empty value is sent back to the grid.
        if (isFloatCell){
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
        }else {
            Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            // The dimension's view for this area decides which entity is searched.
            Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId, dimension.getNumber(), area.getAreaRangeStart());
            boolean isBaseView = DimensionViewServiceHelper.getInstance().isBaseView(viewId);
            // Base views use the dimension's member entity; other views use eb_viewmember.
            String entity = isBaseView ? dimension.getMemberModel() : "eb_viewmember";

            QFilter qfModel = new QFilter("model", "=", getModelId());
            QFilter qfDimension = new QFilter("dimension", "=", dimension.getId());
            // Account members are further filtered by the template's dataset.
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                qfDimension.and(new QFilter("dataset", "=", dataSetId));
            }
            // Base views exclude members from analysis views; other views are limited to the
            // chosen view.
            if (isBaseView) {
                qfDimension.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
            } else {
                qfDimension.and("view", "=", viewId);
            }

            // String concatenation turns a null value into the text "null", so an empty cell is
            // still looked up.
            String numberName = cellValueEvent.getNewValue() + "";
            Boolean isPeriod = StringUtils.equals(SysDimensionEnum.BudgetPeriod.getNumber(), dimension.getNumber());

            // The typed text is normalized by getNumberName and matched against number or name.
            QFilter qfNumberName = new QFilter("number", "=", getNumberName(numberName, isPeriod)).or("name", "=", getNumberName(numberName, isPeriod));
            // Entity and user-defined dimensions also match on simple name.
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber()) || StringUtils.equals("epm_userdefinedmembertree", dimension.getMemberModel())) {
                qfNumberName.or("simplename", "=", getNumberName(numberName, isPeriod));
            }

            // Metric members also carry a "use" value.
            boolean isMetric = SysDimensionEnum.Metric.getMemberTreemodel().equals(entity);
            String selectField = isMetric ? "id,number,name,use" : "id,number,name";

            // Simple names are read for Entity, Account and non-system dimensions.
            boolean isExistSimpleName = SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                    || !SysDimensionEnum.include(dimension.getNumber(), true);
            String newSelectField = isExistSimpleName ? selectField + ",simplename" : selectField;

            DynamicObject memObj = null;
            boolean multiMatch = false;
            // Only an exact single match is used; several matches count as ambiguous.
            DynamicObject[] mems = BusinessDataServiceHelper.load(entity, newSelectField, new QFilter[]{qfModel, qfDimension, qfNumberName});
            if (mems != null) {
                // Example: typing a name shared by two members loads two rows, sets multiMatch and
                // leaves memObj null.
                if (mems.length == 1) {
                    memObj = mems[0];
                } else if (mems.length > 1) {
                    multiMatch = true;
                }
            }

            // 部分支持周期综合表达式=2+3、2-3
            boolean isVar = false;
            // Without a unique member, the non-empty text is looked up as a period variable of the
            // same dimension.
            if (memObj == null && StringUtils.isNotEmpty(numberName)) {
                isVar = true;
                qfNumberName = new QFilter("number", "=", getNumberName(numberName, isPeriod)).or("name", "=", getNumberName(numberName, isPeriod));
                // Variables are loaded with the base field list, without simplename.
                memObj = BusinessDataServiceHelper.loadSingle("eb_periodvariable", selectField, new QFilter[]{qfModel, new QFilter("dimension", "=", dimension.getId()), qfNumberName});
            }

            Map<String, List<ECell>> cellsMap = null;
            if (memObj != null) {
                DefaultDimMember dimMem;
                // A variable is stored under an "@"-prefixed number built from the typed text.
                if (isVar) {
                    dimMem = createVarDimMember(numberName, memObj.getString("number"));
                } else {
                    dimMem = new DefaultDimMember(memObj.getLong("id"), memObj.getString("name"), memObj.getString("number"), 0);
                }
                if (isMetric && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("use"))) {
                    dimMem.setUse(memObj.getString("use"));
                }
                if (isExistSimpleName && memObj.getDataEntityType().getProperties().containsKey("simplename") && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("simplename"))) {
                    dimMem.setSimpleName(memObj.getString("simplename"));
                }
                // The matched member is written into the model; property cells come back in
                // cellsMap.
                cellsMap = updateTemplateModelDimMembers(r, c, Lists.newArrayList(dimMem));
            } else {
                // No match clears the model cell, and the grid shows an error text naming the
                // input.
                cellsMap = updateTemplateModelDimMembers(r, c, null);
                if (cellValueEvent.getNewValue() != null) {
                    // Two or more matches suggest using the member number instead of the name.
                    if (multiMatch) {
                        eCell.setValue(ResManager.loadResFormat("存在多个相同维度成员名称，建议使用维度成员编码复制粘贴:%1", "FixTemplateProcess_49", "epm-eb-formplugin", new Object[]{cellValueEvent.getNewValue()}));
                    } else {
                        eCell.setValue(ResManager.loadResFormat("维度成员不存在:%1", "FixTemplateProcess_42", "epm-eb-formplugin", new Object[]{cellValueEvent.getNewValue()}));
                    }
                }
                // The grid cell gets the error text or the empty value.
                getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            }

            // 在设置了数据属性后，返回了属性的单元格信息,设置属性的默认值
            if (cellsMap != null && cellsMap.containsKey("property") && cellsMap.get("property").size() > 0) {
                setSpreadPropertyValue(r, c, cellsMap.get("property"));
            }
        }

        // Every header cell reached here gets member styling.
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(isFloatCell));
        areasStyle.setRange(Lists.newArrayList(new CellArea(r, c, 1, 1)));
        getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));

        // Non-float header cells stay F7 cells after editing.
        if (!isFloatCell) {
            getspreadContainer().setFListCellArea(areasStyle.getRange(), true, false);
        }
    }

    /**
     * 根据手动输入的周期变量表达式创建变量成员，编码以"@"开头
     */
    private DefaultDimMember createVarDimMember(String numberName, String dimNumber) {
        // Builds a variable member from typed text. Text with "@" keeps the part after its last
        // "@" as both name and number. Otherwise the variable number found in the lookup gets the
        // typed offset: typing "V+2" that matched variable "V" gives name "V+2", number "@V+2".
        // The result always has id 0 and an "@"-prefixed number.
        String name;
        String number;
        // Example: "X@Y" gives name and number "Y".
        if (numberName.contains("@")) {
            String[] arr = numberName.split("@");
            name = arr[arr.length - 1];
            number = name;
        } else {
            name = numberName;
            // Only the part after the last sign is kept as offset, for example "V-1" with variable
            // "V" gives "V-1".
            if (name.contains("+")) {
                String[] offset = numberName.split("\\+");
                number = dimNumber + "+" + offset[offset.length - 1];

            } else if (name.contains("-")) {
                String[] offset = numberName.split("-");
                number = dimNumber + "-" + offset[offset.length - 1];
            } else {
                number = dimNumber;
            }
        }

        // "@" is removed from the number before a single leading "@" is added.
        number = number.replace("@", "");
        return new DefaultDimMember(0L, name, "@" + number, 0);
    }

    private String getNumberName(String numberName, Boolean isPeriod) {
        // The first sign in symbol that the text contains, or null when it has neither.
        String symbolStrng = symbol.stream().filter(e -> numberName.contains(e)).findAny().orElse(null);
        String result;
        String spreadShowType = getPageCache().get("spreadShowType");
        //成员为期间展示码才判断
        if (StringUtils.isNotEmpty(symbolStrng) && isPeriod) {
            // For a period dimension with "+" or "-", the text before that sign is used, for
            // example "V+2" gives "V".
            result = numberName.substring(0, numberName.indexOf(symbolStrng));
        } else if (spreadShowType != null && !"4".equals(spreadShowType) && !("1".equals(spreadShowType)) && !("2".equals(spreadShowType))) {
            // Text without a colon is returned whole.
            String[] arr = numberName.split(":");
            result = arr[arr.length - 1];
        } else {
            result = numberName;
        }
        return result;
    }

    protected Object getSpreadDataModelService() {
        // Grid action adapter for this plugin: value updates are passed on to cellValueUpdate, and
        // client row/column insert and delete requests move area ranges and dimension views.
        return new SpreadJsAction(this, this.getSpreadKey()) {
            public void updateCellValue(SpreadEvent event) {
                Spread spread = (Spread) event.getSource();
                String key = spread.getKey();
                // Events from the hidden cache control are ignored so preview rendering does not
                // change the model.
                if ("spread_cache".equals(key)) {
                    return;
                } else {
                    super.updateCellValue(event);
                }

                boolean valueChanged = false;
                SpreadPostDataInfo data = event.getPostData();
                // Each posted value becomes a cell event; map values (not plain values) are
                // skipped.
                for (LinkedHashMap<String, Object> e : data.getValues()) {
                    Integer r = (Integer) e.get("r");
                    Integer c = (Integer) e.get("c");
                    Object val = e.get("v");
                    if (val instanceof Map) {
                        continue;
                    }

                    ECell eCell = new ECell();
                    eCell.setRow(r);
                    eCell.setCol(c);

                    // Old value is null; cellValueUpdate only uses the new value and position.
                    CellValueEvent cellValueEvent = new CellValueEvent(null, val, eCell);
                    ((AbstractSpreadPlugin)this.plugin).cellValueUpdate(cellValueEvent);
                    valueChanged = true;
                }

                // Dirty only when a value was processed, but the model is cached after every
                // update.
                if (valueChanged) {
                    FixTemplateProcess.this.setTemplateChange(true);
                }

                FixTemplateProcess.this.cacheTemplateModel();
            }

            // Handles client "insertRow", "insertCol", "deleteRow" and "deleteCol" requests by
            // updating the grid and the stored area ranges, then marking the template changed.
            public void askExecute(SpreadEvent event) {
                super.askExecute(event);
                Spread spread = (Spread) event.getSource();
                SpreadPostDataInfo data = spread.getPostDataInfo();
                if (data.getInvokeParams() != null && data.getInvokeParams().size() > 0) {
                    LinkedHashMap<String, Object> param = data.getInvokeParams();
                    String method = (String) param.get("method");
                    boolean deleteCol = "deleteCol".equals(method);
                    boolean deleteRow = "deleteRow".equals(method);
                    boolean insertCol = "insertCol".equals(method);
                    boolean insertRow = "insertRow".equals(method);
                    // Delete requests send a list of indexes.
                    if (deleteCol || deleteRow) {
                        List<Integer> indexes;
                        if (param.get("data") instanceof List) {
                            indexes = (List) param.get("data");
                            // Sorted descending so removing one index does not shift the ones
                            // still to be removed.
                            indexes.sort(Comparator.reverseOrder());
                            Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(FixTemplateProcess.this.getspreadContainer(), indexes, deleteRow, false, FixTemplateProcess.this.getTemplateModel().getAreaRanges());
                            // Dimension view keys move from old ranges to adjusted ones.
                            FixTemplateProcessHelper.adjustDimensionViews(FixTemplateProcess.this.getTemplateModel(), originToAdjustedRanges);
                            FixTemplateProcess.this.cacheTemplateModel();
                        }
                    } else if (insertCol || insertRow) {
                        List indexes;
                        if (param.get("data") instanceof List) {
                            indexes = (List) param.get("data");
                            Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(FixTemplateProcess.this.getspreadContainer(), indexes, insertRow, true, FixTemplateProcess.this.getTemplateModel().getAreaRanges());
                            FixTemplateProcessHelper.adjustDimensionViews(FixTemplateProcess.this.getTemplateModel(), originToAdjustedRanges);
                            FixTemplateProcess.this.cacheTemplateModel();
                        } else if (param.get("data") instanceof HashMap) {
                            Integer selectIndex = (Integer) ((Map) param.get("data")).get("selectIndex");
                            Integer count = (Integer) ((Map) param.get("data")).get("count");
                            indexes = new ArrayList(count);

                            // Example: selectIndex 4 and count 3 give indexes 4, 5 and 6.
                            for (int i = 0; i < count; ++i) {
                                indexes.add(selectIndex + i);
                            }

                            Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(FixTemplateProcess.this.getspreadContainer(), indexes, insertRow, true, FixTemplateProcess.this.getTemplateModel().getAreaRanges());
                            FixTemplateProcessHelper.adjustDimensionViews(FixTemplateProcess.this.getTemplateModel(), originToAdjustedRanges);
                            FixTemplateProcess.this.cacheTemplateModel();
                        }
                    }

                    // Any invoke request marks the template changed, even when its method is not
                    // handled.
                    FixTemplateProcess.this.setTemplateChange(true);
                }

            }
        };
    }

    private IDimension getDimByNumber(String dimNumber) {
        // Searches the dataset dimensions by number; null for a null or unknown number.
        if (dimNumber == null) return null;
        java.util.List<IDimension> dimensions = getAllDims();
        for (IDimension dim : dimensions) {
            if (dimNumber.equals(dim.getNumber())) return dim;
        }
        return null;
    }

    /**
     * 首次调用时加载数据集维度并转换为 IDimension，之后复用缓存的列表。
     */
    private java.util.List<IDimension> getAllDims() {
        // Dimensions of the template's dataset at first call, converted to DefaultDimension with
        // id, numbers, name, sequence and member model.
        if (allDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            java.util.List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
            allDims = new java.util.ArrayList<>(16);
            dims.forEach(d -> {
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setShortNumber(d.getShortNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                allDims.add(dim);
            });
        }
        return allDims;
    }

    public void cellClick(SpreadSelector selector) {
        // Id of an open settings dialog (area, float or mobile), cached under "pageid", that
        // receives the grid selection.
        String pageId = this.getPageCache().get("pageid");
        String rect = null;
        // Called on each grid selection. If an area, float or mobile settings dialog is open, the
        // selection is copied into it. Otherwise the hyperlink context menu is rebuilt for the
        // selection. Finally the clear-cells toolbar item is locked inside areas and unlocked
        // outside.
        if (this.getSpreadSelector() != null && (rect = this.getSpreadSelector().getRect()) != null) {
            IFormView mainPageView = this.getView().getMainView();
            IFormView childFormView = null;
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, this.getTemplateModel().getAreaRanges());
            // The dialog is looked up through the main view by the cached page id.
            if (mainPageView != null && (childFormView = mainPageView.getView(pageId)) != null) {
                IDataModel imodel = childFormView.getModel();
                // Area dialog: a single-cell click fills the start position only while the dialog
                // asked for it ("startfocus"); a multi-cell selection fills the area range.
                if ("eb_fixtemplateareasetting".equals(((FormView) childFormView).getFormId())) {
                    String[] startEndPos = rect.split(":");
                    // Example: "C3:C3" is a single cell; "B2:F9" is a range.
                    if (startEndPos[0].equals(startEndPos[1])) {
                        IPageCache pageCache = childFormView.getPageCache();
                        if (pageCache != null) {
                            String startfocus = pageCache.get("startfocus");
                            if (StringUtils.isNotEmpty(startfocus)) {
                                imodel.setValue("startposition", startEndPos[0]);
                                pageCache.remove("startfocus");
                            }
                        }
                    } else {
                        // A range selection replaces the area in the dialog.
                        imodel.setValue("area", rect);
                    }

                    // Pushes the dialog's changed fields to the client.
                    this.getView().sendFormAction(childFormView);
                } else if (childFormView != null && "eb_floatsetting".equals(((FormView) childFormView).getFormId())) {
                    // Float dialog: the selection goes into "floatrange" on the entry row cached
                    // under "row"; without a row nothing is written.
                    String row = this.getPageCache().get("row");
                    if (row != null) {
                        imodel.setValue("floatrange", rect, Integer.parseInt(row));
                        this.getView().sendFormAction(childFormView);
                    }
                } else if (childFormView != null && "eb_mobreportsetting".equals(((FormView) childFormView).getFormId())) {
                    // Mobile dialog: a sheet of member combinations for the selected cells is
                    // filled into the dialog's grid.
                    ISheet sheet = this.getSheetCellDimMems(selector);
                    MobReportSettingPlugin plugin = new MobReportSettingPlugin();
                    this.getPageCache().put("rect", rect);
                    plugin.setView(childFormView);
                    plugin.fillSpreadAp(sheet);
                    this.getView().sendFormAction(childFormView);
                }
            } else {
                // Without a dialog, the hyperlink menu items are removed and added back only when
                // they apply.
                this.getspreadContainer().deleteContextMenuItems(new String[]{"templateHyperLink", "clearTemplateHyperLink", "openHyperLinkTemplate"});
                // Hyperlink items apply only when the selection lies in exactly one area.
                if (areaSettings != null && areaSettings.size() == 1) {
                    IMultiAreaSetting area = areaSettings.get(0);
                    area.getAreaSheet();
                    List<String> rowDims = area.getRowdims();
                    List<String> colDims = area.getColdims();
                    String[] areaRange = area.getAreaRange().split(":");
                    Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
                    Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
                    // Value cells start after the dimension header rows and columns; property
                    // counts are not included here.
                    int valueRowStart = dataPoint.y + colDims.size();
                    int valueColStart = dataPoint.x + rowDims.size();
                    int valueRowEnd = endPoint.y;
                    int valueColEnd = endPoint.x;
                    // Example: value cells from row 3, column 2 to row 10, column 8 include the
                    // selection C4:E6 but not A1:B2.
                    boolean include = valueRowStart <= selector.getStartRow() && valueColStart <= selector.getStartCol() && valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow();
                    if (include) {
                        // With float rows, hyperlink setting is offered only when the selection
                        // misses all of them.
                        if (!CollectionUtils.isEmpty(area.getFloatInfos())) {
                            boolean includeFloatRow = false;
                            for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                                // Float rows are stored as offsets from the data start row.
                                int floatRow = dataPoint.y + floatInfo.getRow_offset();
                                int floatEndRow = dataPoint.y + floatInfo.getRowEnd_offset();
                                // Two row ranges overlap when each starts before the other ends.
                                if (selector.getStartRow() <= floatEndRow && selector.getEndRow() >= floatRow) {
                                    includeFloatRow = true;
                                    break;
                                }
                            }

                            if (!includeFloatRow) {
                                this.getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                                this.getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                            }
                        } else {
                            this.getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                            this.getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                        }

                        // "Open linked template" is offered when the top-left selected cell has a
                        // link and getTemplateId finds a single template for the selection.
                        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
                        if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
                            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                                    // Stored positions are relative, so the data start is added
                                    // before comparing with the selection.
                                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter((x) -> x.getR() + dataPoint.y == selector.getStartRow() && x.getC() + dataPoint.x == selector.getStartCol()).findFirst();
                                    if (first.isPresent()) {
                                        Long templateId = this.getTemplateId();
                                        if (templateId != null && templateId != 0L) {
                                            this.getspreadContainer().addContextMenuItems("openHyperLinkTemplate", ResManager.loadKDString("联查模板", "FixTemplateProcess_53", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Inside any area the clear-cells button is locked so member cells cannot be wiped by
            // it.
            if (areaSettings != null && areaSettings.size() > 0) {
                this.getspreadContainer().lockToolbarItems(Lists.newArrayList(new ToolBarItemsEnum[]{ToolBarItemsEnum.CLEARCELLS}), new ArrayList(16));
            } else {
                this.getspreadContainer().lockToolbarItems(new ArrayList(16), Lists.newArrayList(new ToolBarItemsEnum[]{ToolBarItemsEnum.CLEARCELLS}));
            }

        }
    }

    private ISheet getSheetCellDimMems(SpreadSelector selector) {

        // Builds a sheet the size of the selection, indexed from 0, where each cell lists the
        // members defining that data cell. Members come from row-header cells to the left,
        // column-header cells above and the area's viewpoint members. A cell is filled only when
        // enough members are found (fewer needed where float cells stand in).
        ISheet sheet = new ESheet();
        if (selector == null) return sheet;
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();

        // Uses the first area overlapping the selection; none gives an empty sheet.
        List<IMultiAreaSetting> as = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
        if (as == null || as.size() <= 0) return sheet;
        // The template's row/column dimensions set how many members a complete cell needs.
        String[] orderedDimNumbers = getTemplateModel().getRowcolDims().toArray(new String[0]);
        int rowColDimSize = orderedDimNumbers.length;
        if (as == null || as.size() <= 0) return sheet;

        IMultiAreaSetting area = as.get(0);
        ISheet eSheet = area.getAreaSheet();
        List<String> rowDims = area.getRowdims();
        List<String> colDims = area.getColdims();
        String[] areaRange = area.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        int dataRowStart = dataPoint.y;
        int dataColStart = dataPoint.x;

        // Dimension views of this area, attached to float cells for the mobile settings.
        Map<String, Long> viewIds = DimensionViewServiceHelper.getViewIds(getTemplateModel().getDimemsionViews(), areaRange[0]);

        // rowIndex and colIndex address the result sheet; row and col address the grid.
        for (int row = startRow, rowIndex = 0; row <= endRow; row++, rowIndex++) {
            for (int col = startCol, colIndex = 0; col <= endCol; col++, colIndex++) {
                int areaRowIndex = row - dataRowStart;
                int areaColIndex = col - dataColStart;
                int maxRowIndexInSheet = endPoint.y - dataRowStart;
                int maxColIndexInSheet = endPoint.x - dataColStart;
                area.getColdims().size();
                area.getRowdims().size();
                // Columns past the area end end this row's loop; later rows are still processed.
                if (areaRowIndex > maxRowIndexInSheet
                        || areaColIndex > maxColIndexInSheet)
                    break;
                HashMap<String, String> memNumbers = new HashMap<>(16);
                // Float cells to the left stand in for row members, lowering the required count.
                int floatCnt = 0;

                // 取数据行
                for (int memColIndex = areaColIndex - 1; memColIndex >= 0; memColIndex--) {
                    // Scans leftward in the same row; only cells of row dimensions with a member
                    // number count.
                    ECell cell = eSheet.getECellNotAdd(areaRowIndex, memColIndex);
                    if (cell == null) continue;
                    // Float cells hold no member but are counted.
                    if (cell.isFloatCell()) {
                        floatCnt++;
                    } else {
                        String dimNumber = (String) cell.getUserObject("dimnumber");
                        String memNumber = (String) cell.getUserObject("number");
                        if (memNumber == null || !rowDims.contains(dimNumber)) {
                        } else {
                            memNumbers.put(dimNumber, memNumber);
                        }
                    }
                }

                // 取数据列
                for (int memRowIndex = areaRowIndex - 1; memRowIndex >= 0; memRowIndex--) {
                    // Scans upward in the same column; only cells of column dimensions with a
                    // member number count.
                    ECell cell = eSheet.getECellNotAdd(memRowIndex, areaColIndex);
                    if (cell == null) {
                        continue;
                    }
                    if (cell.getUserObject() == null) continue;
                    String dimNumber = (String) cell.getUserObject("dimnumber");
                    String memNumber = (String) cell.getUserObject("number");
                    if (memNumber == null || !colDims.contains(dimNumber)) {
                    } else {
                        memNumbers.put(dimNumber, memNumber);
                    }
                }
                // Area viewpoint members complete the combination.
                if (area.getAreaViewpointmembentry() != null) {
                    area.getAreaViewpointmembentry().forEach(e -> {
                        if (e.getDimension() != null && e.getMember() != null) {
                            memNumbers.put(e.getDimension().getNumber(), e.getMember().getNumber());
                        }
                    });
                }
                // Example: 3 row/column dimensions and one float cell to the left need at least 2
                // members.
                if (memNumbers.size() >= rowColDimSize - floatCnt) {
                    ECell eCell = sheet.getECell(rowIndex, colIndex);
                    // 向文本范围单元格写入成员
                    eCell.setFloatCell(floatCnt > 0);
                    eCell.setUserObject("memNumbers", memNumbers);

                    // A float cell gets the float setting covering its row and the area's view
                    // ids.
                    if (eCell.isFloatCell() && area.getFloatInfos() != null) {
                        for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                            if (areaRowIndex >= floatInfo.getRow_offset() && areaRowIndex <= floatInfo.getRowEnd_offset()) {
                                eCell.setUserObject("floatInfo", floatInfo);
                                eCell.setUserObject("viewIds", viewIds);
                                break;
                            }
                        }
                    }

                    // The display text is built in the template's row/column dimension order.
                    String display = MobReportHelper.getMemberDisplay(getModelCacheHelper(),
                            orderedDimNumbers, memNumbers);

                    eCell.setValue(display);
                }
            }
        }
        return sheet;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Creates the helper when not yet available.
        return getModelCacheHelper(true);
    }

    public IModelCacheHelper getModelCacheHelper(boolean isCreate) {
        // With isCreate false and nothing memoized, null is returned.
        if (modelCacheHelper != null) {
            return modelCacheHelper;
        }
        if (isCreate) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        }
        return modelCacheHelper;
    }

    private void hideToolbarAndContextMenuItems() {
        // Applies the toolbar and context-menu visibility that depends on whether areas exist.
        getspreadContainer().lockToolbarItems(getHideToolBarItems(), getShowToolBarItems());
        getspreadContainer().hideContextMenuItems(getHideContextMenuItems(), getShowContextMenuItems());
    }

    private List<ToolBarItemsEnum> getHideToolBarItems() {
        List<ToolBarItemsEnum> list = Lists.newArrayList(
                ToolBarItemsEnum.SWITCHVIEW,
                ToolBarItemsEnum.UPLOADFILE);
        // Once an area exists the insert-row/column toolbar item is hidden; switch view and upload
        // are always hidden.
        if (getTemplateModel().getAreaRanges() == null
                || getTemplateModel().getAreaRanges().size() <= 0) {
        } else {
            list.add(ToolBarItemsEnum.INSERTROWANDCOL);
        }
        return list;
    }

    private List<ToolBarItemsEnum> getShowToolBarItems() {
        // With no areas the insert-row/column toolbar item is shown again.
        List<ToolBarItemsEnum> list = new ArrayList<>(16);
        if (getTemplateModel().getAreaRanges() == null
                || getTemplateModel().getAreaRanges().size() == 0) {
            list.add(ToolBarItemsEnum.INSERTROWANDCOL);
        }
        return list;
    }

    private List<ContextMenuItemsEnum> getHideContextMenuItems() {
        // Context-menu items that would change cells, sheets, comments, sort order or hidden
        // rows/columns are always hidden.
        List<ContextMenuItemsEnum> list = Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,
                ContextMenuItemsEnum.INSERTSHEET,
                ContextMenuItemsEnum.DELETESHEET,
                ContextMenuItemsEnum.SORT,
                ContextMenuItemsEnum.SLICERSORTASCEND,
                ContextMenuItemsEnum.SLICERSORTDESCEND,
                ContextMenuItemsEnum.INSERTCOMMENT,
                ContextMenuItemsEnum.EDITCOMMENT,
                ContextMenuItemsEnum.DELETECOMMENT,
                ContextMenuItemsEnum.TOGGLECOMMENT,
                ContextMenuItemsEnum.HIDEROWS,
                ContextMenuItemsEnum.UNHIDEROWS,
                ContextMenuItemsEnum.HIDECOLUMNS,
                ContextMenuItemsEnum.UNHIDECOLUMNS,
                ContextMenuItemsEnum.HIDESHEET,
                ContextMenuItemsEnum.UNHIDESHEET,
                ContextMenuItemsEnum.DELETEROWORCOLUMNS,
        ContextMenuItemsEnum.REMOVESLICER);
        return list;
    }

    private List<ContextMenuItemsEnum> getShowContextMenuItems() {
        // Row and column insert/delete stay in the context menu; they reach askExecute, which
        // keeps area ranges in step.
        List<ContextMenuItemsEnum> list = new ArrayList<>(16);
        list.add(ContextMenuItemsEnum.INSERTROWS);
        list.add(ContextMenuItemsEnum.INSERTCOLUMNS);
        list.add(ContextMenuItemsEnum.DELETEROWS);
        list.add(ContextMenuItemsEnum.DELETECOLUMNS);
        return list;
    }

    private Integer getColumnCount() {
        // Cached count, or the default grid width when none is cached.
        String str = getPageCache().get("columnCount");
        if (str != null) return Integer.valueOf(str);
        return AbstractESheet.getDefaultMaxCol();
    }

    private Integer getRowCount() {
        String str = getPageCache().get("rowCount");
        if (str != null) return Integer.valueOf(str);
        return AbstractESheet.getDefaultMaxRow();
    }

    private void cacheRowCount(int rc) {
        getPageCache().put("rowCount", String.valueOf(rc));
    }

    private void cacheColumnCount(int cc) {
        getPageCache().put("columnCount", String.valueOf(cc));
    }

    private void expendSheet(int rows, int cols) {
        // Runs when either count is positive.
        if (!(rows <= 0) || !(cols <= 0)) {
            getspreadContainer().appendRowCols(rows, cols);
            // Only positive deltas are added to the cached counts; for example rows 3 and cols 0
            // add 3 to rowCount only.
            if (rows > 0) {
                cacheRowCount(getRowCount() + rows);
            }
            if (cols > 0) {
                cacheColumnCount(getColumnCount() + cols);
            }
        }
    }

    /**
     * 保存成员引用
     */
    public void saveMemberQuote(ITemplateModel templateModel) {
        // Records which members the saved template uses. Entity is marked when it is a page
        // dimension, Entity members of float partitions are added with their scope, and the
        // builder's quote records are sent to MemberQuoteService.save when any exist.
        if (templateModel == null) return;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Long resourceId = templateModel.getTemplateBaseInfo().getId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();


        // One Entity page dimension is enough; its dimension number is stored as the only entry.
        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            IDimension dimension = pageDimensionEntry.getDimension();
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                Collection<String> collection = new ArrayList<>(16);
                collection.add(SysDimensionEnum.Entity.getNumber());
                quoteMembers.put(SysDimensionEnum.Entity.getNumber(), collection);
                break;
            }
        }

        // Float Entity members are added here, each with its scope and type.
        Map<String, Collection<kd.epm.eb.common.model.Member>> quoteMembersWithScope = templateModel.retrieveQuoteMembersWithScope();

        // Every area's float settings are read; each entry's partition holds row/column dimension
        // entries.
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            List<MultiAreaSetting.FloatInfo> floatInfos = areaRange.getFloatInfos();
            for (MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
                RowColPartition partition = floatInfo.getPartition();
                List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
                for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                    // Only Entity members are added from float partitions.
                    if (StringUtils.equals(dimension.getNumber(), SysDimensionEnum.Entity.getNumber())) {
                        Collection<String> collection = quoteMembers.computeIfAbsent(dimension.getNumber(), t -> new ArrayList<>(16));
                        Collection<kd.epm.eb.common.model.Member> members1 = quoteMembersWithScope.computeIfAbsent(dimension.getNumber(), t -> new ArrayList<>(16));
                        for (IDimensionMember member : members) {
                            collection.add(member.getNumber());
                            // The scope becomes the member's range.
                            int scope = member.getScope();
                            kd.epm.eb.common.model.Dimension dimension1 = new kd.epm.eb.common.model.Dimension();
                            dimension1.setNumber(dimension.getNumber());
                            kd.epm.eb.common.model.Member member1 = new kd.epm.eb.common.model.Member(dimension1);
                            member1.setRange(scope);
                            member1.setNumber(member.getNumber());
                            member1.setType(member.getType());
                            members1.add(member1);
                        }
                    }
                }
            }
        }

        // Quote records are built from the whole template model, its dataset and id.
        List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(templateModel.getModelId(), datasetId, templateModel, resourceId, modelCacheHelper);
        if (!quotes.isEmpty()) {
            // Saved through the "MemberQuoteService" business service of the "eb" application.
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    // 初始化自定义维度的F7入口下拉项
    private void initDimPropertyData() {
        // Loads saved property F7 item lists for a saved template and caches each under
        // "CacheDimPropertySelected_" + its area range.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid == 0) {
            return;
        }
        // Ids of eb_dimproperty records stored for this template; none means nothing to restore.
        List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
        if (propertyPks.size() == 0) {
            return;
        }
        DynamicObjectType dimPropertySetType = EntityMetadataCache.getDataEntityType("eb_dimproperty");
        Object[] pks = propertyPks.toArray(new Object[propertyPks.size()]);
        DynamicObject[] dimPropertySetDys = BusinessDataServiceHelper.load(pks, dimPropertySetType);
        if (dimPropertySetDys == null || dimPropertySetDys.length == 0) {
            return;
        }
        // Records without F7 items are not cached.
        for (int pos = 0; pos < dimPropertySetDys.length; pos++) {
            List<Map<String, String>> f7items = TemplateHelper.getF7ItemByDy(dimPropertySetDys[pos]);
            if (f7items.size() > 0) {
                String area = dimPropertySetDys[pos].getString("arearange");
                // Example: area "B2:F9" uses key "CacheDimPropertySelected_B2:F9".
                String cacheAreaKey = getAreaCacheKey(area);
                getPageCache().put(cacheAreaKey, SerializationUtils.toJsonString(f7items));
            }
        }
    }

    // 保存自定义维度的F7入口下拉项、位置信息
    private void saveF7Propertyitems() {
        // 删除原来的多维属性表体记录
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        // Stored property records are deleted first and rebuilt from the current areas.
        if (templateid != null && templateid != 0) {
            TemplateHelper.delDimproperty(Collections.singletonList(templateid));
        }
        List<DynamicObject> dimPropertySetDys = new ArrayList<DynamicObject>(6);
        DynamicObject propertyDy = null;
        // Areas without property settings produce no record.
        for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
            propertyDy = getF7Propertyitem(areaRange);
            if (propertyDy != null) {
                dimPropertySetDys.add(propertyDy);
            }
        }
        if (dimPropertySetDys.size() == 0) {
            return;
        }
        // Saved in a separate new transaction.
        try (TXHandle h = TX.requiresNew("epm_FixSaveF7items")) {
            SaveServiceHelper.save(dimPropertySetDys.toArray(new DynamicObject[dimPropertySetDys.size()]));
        }
    }

    private DynamicObject getF7Propertyitem(IMultiAreaSetting areaRange) {
        DynamicObject dimPropertySetDy = null;
        // No record when the area has no property settings.
        if (areaRange.getDimPropertys().size() == 0) {
            return dimPropertySetDy;
        }
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
        Long modelId = getTemplateModel().getModelId();
        List<Map<String, String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(), modelId);
        // A new record is created when none exists; otherwise the first existing record is loaded
        // and updated.
        if (propertyPks.size() == 0) {
            dimPropertySetDy = TemplateHelper.createDimPropertyDy(f7items, templateid, areaRange.getAreaRange(), modelId);
        } else {
            dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyPks.get(0), "eb_dimproperty");
            dimPropertySetDy = TemplateHelper.modifyDimPropertyDy(f7items, dimPropertySetDy);
        }
        return dimPropertySetDy;
    }

    private String getAreaCacheKey(String area) {
        // Property F7 items are cached per area range; resetAreaPropertyCache moves them when a
        // range changes.
        String cacheAreaKey = "CacheDimPropertySelected_" + area;
        return cacheAreaKey;
    }

    /**
     * 获取维度属性值
     *
     * @param memNums
     * @param dimNum
     * @return
     */
    private Map<String, List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum) {
        // Returns an entry for every requested member number; members without custom properties
        // get an empty list. Duplicate numbers are queried once.
        Map<String, List<PropertyObj>> allPropertys = new HashMap<>(16);
        Set<String> allKeys = allPropertys.keySet();
        Set<String> copyMemNums = new HashSet<>(memNums);
        copyMemNums.removeAll(allKeys);
        // All custom properties of the listed members are fetched in one call.
        if (copyMemNums.size() > 0) {
            Map<String, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(new ArrayList<>(copyMemNums), getModelId(), dimNum);
            allPropertys.putAll(memEntitys);
        }

        // Entries are created for every requested number so callers can read them without null
        // checks.
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        for (String memNum : memNums) {
            if (allPropertys.containsKey(memNum)) {
                result.put(memNum, allPropertys.get(memNum));
            } else {
                result.put(memNum, new ArrayList<>(1));
            }
        }
        return result;
    }

    /**
     * 重置页面缓存区域属性
     *
     * @param oldAreaRange
     * @param newAreaRange
     */
    private void resetAreaPropertyCache(String oldAreaRange, String newAreaRange) {
        // Compared ignoring case; an unchanged range keeps its entry. A changed one copies the
        // cached value to the new key and removes the old key.
        if (!oldAreaRange.equalsIgnoreCase(newAreaRange)) {
            String oldAreaCacheKey = getAreaCacheKey(oldAreaRange);
            String newAreaCacheKey = getAreaCacheKey(newAreaRange);
            getPageCache().put(newAreaCacheKey, getPageCache().get(oldAreaCacheKey));
            getPageCache().remove(oldAreaCacheKey);
        }
    }

    /**
     *更新维度属性名称
     */
    private void resetDimPropertyName(){
        // For every area, reloads property definitions, updates property cells that changed and
        // redraws header labels; any exception shows a tip and stops the rest.
        try {
            ITemplateModel templateModel = getTemplateModel();
            for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
                // 重新加载维度属性
                Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(getModelId(), multiAreaSetting.getDimPropertys());
                // Property definitions are replaced so names renamed elsewhere are shown.
                multiAreaSetting.setDimPropertys(newPropertyMap);
                List<List<ECell>> ecellLists = multiAreaSetting.getAreaSheet().getTable();
                if (ecellLists != null && ecellLists.size() != 0) {
                    // Only property cells whose text changes under the current display type are
                    // returned.
                    List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists, getModelId(), getSpreadShowType());
                    if (!updateECells.isEmpty()) {
                        // Converted to absolute grid positions for this area.
                        updateECells = FixTemplateProcessHelper.getRealECells(updateECells, multiAreaSetting);
                        ISpreadContainer spreadContainer = getspreadContainer();
                        spreadContainer.updateCellValue2(updateECells);
                    }
                    // Header labels also include property names, so they are written again.
                    setRowColHeaders(multiAreaSetting.getAreaRange(), templateModel);
                }
            }
            cacheTemplateModel();
        } catch (Exception e){
            // The model is cached only when every area was processed.
            getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败！","FixTemplateProcess_32",   "epm-eb-formplugin",   new   Object[0 ]));
        }
    }

    /**
     * 打开脉络说明页面
     */
    private void openWeaveDescPage() {
        // Opens the weave description dialog, passing the template id when the template is saved.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_weavedescription");

        ITemplateModel templateModel = getTemplateModel();
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();

        // Unsaved templates open the dialog without an id.
        if(bgTemplate.getId() != null &&  bgTemplate.getId()!=0l) {
            formShowParameter.setCustomParam("templateId", bgTemplate.getId());
        }

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * 保存脉络说明文档附件信息
     */
    private void saveWeaveDescAttachment(Long tempId) {
        // Stores the description attachment for a saved template; the values come from the page
        // cache.
        if(tempId == null || tempId == 0l) {
            return;
        }
        String url = getPageCache().get("file_url");
        String desc = getPageCache().get("desc_info");
        String weaveId = getPageCache().get("weaveId");

        // No weave id means nothing to save.
        if (StringUtils.isEmpty(weaveId)) {
            return;
        }
        //url 和 desc同时为空不保存
        if (StringUtils.isEmpty(url) && StringUtils.isEmpty(desc)) {
            // At least one of url and description must be set.
            return;
        }
        //保存数据
        AttachmentHelper.saveAttachInTemplate(tempId, url, desc, weaveId);
    }

    /**
     * 移动端报表设置
     */
    public void onClickMobReportSetting() {
        // Opens the floating mobile report settings dialog with base info, ids and the cached
        // model; without any model it shows a tip instead.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_mobreportsetting");
        // Fixed page id so checkMobReport and cellClick can find the open dialog.
        formShowParameter.setPageId(this.getView().getPageId() +
                "eb_mobreportsetting");
        formShowParameter.setParentPageId(this.getView().getPageId());

        formShowParameter.setCustomParam("bgtemplate_info",
                ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
        formShowParameter.setCustomParam("template_id",
                getTemplateModel().getTemplateBaseInfo().getId());
        formShowParameter.setCustomParam("KEY_MODEL_ID",
                getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("KEY_BUSMODEL_ID",
                getTemplateModel().getTemplateBaseInfo().getBizModel()); //业务模型
        formShowParameter.setCustomParam("DATASETID",
                getTemplateModel().getTemplateBaseInfo().getDatasetID());//数据集


        formShowParameter.setCloseCallBack(new CloseCallBack(this, "mobReportSetting"));
        // The cached model is preferred; the open parameter is the fallback.
        if (null != getPageCache().get("TemplateModel")) {
            formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
        } else {
            if (null == getView().getFormShowParameter().getCustomParam("TemplateModel")) {
                getView().showTipNotification(ResManager.loadKDString("请先设置预算模板。", "MobReportSettingPlugin_16",   "epm-eb-formplugin",   new   Object[0 ]));
                return;
            }
            formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(formShowParameter);
    };

    @Override
    public String getBaseName(String controlType) {
        // Base name for the main/sub-model controller checks.
        return "eb_fixtemplate";
    }

    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
        // Save and publish are the controlled operations, both with setting "1".
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        controlTypeMap.put("btn_save", new MainSubControlMsg("1"));
        controlTypeMap.put("btn_publish", new MainSubControlMsg("1"));
        return controlTypeMap;
    }

    @Override
    public String getDataMeta(String controlType) {
        return "eb_templateentity";
    }

    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        // Empty when the template is unsaved or has no number; otherwise just its number.
        Set<String> set = new HashSet<>(2);
        if (getTemplateModel().getTemplateBaseInfo() == null
                || getTemplateModel().getTemplateBaseInfo().getId() == 0l
                || StringUtils.isEmpty(getTemplateModel().getTemplateBaseInfo().getNumber()))
            return set;
        set.add(getTemplateModel().getTemplateBaseInfo().getNumber());
        return set;
    }

    @Override
    public String getMainSubModelNumber() {
        // Falls back to the interface default when there is no base info or number.
        if (getTemplateModel().getTemplateBaseInfo() == null
                || StringUtils.isEmpty(getTemplateModel().getTemplateBaseInfo().getNumber()))
            return BgmdMainSubController.super.getMainSubModelNumber();
        return getTemplateModel().getTemplateBaseInfo().getNumber();
    }

    /**
     * 检查 编码是否有改变
     * @return
     */
    @Override
    public Boolean needCheckNumber(String controlType){
        // True when the number in base info differs from the stored one, meaning it was changed
        // since the last save; unsaved templates return false.
        Long id = getTemplateModel().getTemplateBaseInfo().getId();
        if(id != 0l){
            QFilter qFilter = new QFilter("id","=", id);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(getDataMeta(controlType), "number", qFilter.toArray());
            // A missing stored row also returns false.
            if(dynamicObject != null && !StringUtils.equals(getTemplateModel().getTemplateBaseInfo().getNumber(),dynamicObject.getString("number"))){
                return true;
            }
        }
        return false;
    }

    public IEbSpreadManager getCacheSpreadManage() {
        // Builds a preview spread manager for the model without numbers or permission checks;
        // build errors are logged and shown, and the manager is returned anyway.
        ITemplateModel templateModel = getTemplateModel();
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        ebSpreadManager.initModelObj(templateModel);
        // Member and metric numbers are hidden in this rendering.
        ebSpreadManager.setShowNumber(false);  //不显示编码
        ebSpreadManager.setShowMetricNumber(false);   //不显示度量编码
        ebSpreadManager.setIsPreview(true);
        ebSpreadManager.setNeedCheckPerm(false);  //不校验权限
        // Reports are built only when the model has areas.
        if (templateModel.getAreaRanges() != null && templateModel.getAreaRanges().size() > 0) {
            try {
                ebSpreadManager.buildReportManager(templateModel);
            } catch (KDBizException e) {
                log.error(e);
                getView().showErrorNotification(e.getMessage());
            }
        }
        return ebSpreadManager;
    }

    public ISpreadContainer getCacheSpreadContainer() {
        // Created on first use for the hidden "spread_cache" control.
        if (cacheSpreadContainer == null) {
            cacheSpreadContainer = new SpreadContainer(getView(), "spread_cache");
        }
        return cacheSpreadContainer;
    }

    /**
     * 保存表格序列化数据
     * @param param
     */
    public void cacheSpreadJson(Object param){
        // Client callback for "cacheSpreadJson" during publish; without a model or a map parameter
        // nothing is stored.
        if(getTemplateModel() == null || !(param instanceof Map)) {
            return;
        }
        String spreadserial = ((Map) param).get("data") + "";
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        // The template's previous export record is deleted, so one record per template remains.
        DeleteServiceHelper.delete("eb_exportinfo", new QFilter[]{new QFilter("template","=", templateId)});
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_exportinfo");
        dynamicObject.set("template",templateId);
        dynamicObject.set("spreadserial", spreadserial);
        dynamicObject.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 模板超链接
     * @param param
     */
    public void templateHyperLink(Object param) {
        // Opens the template picker for a hyperlink, preselecting the template already linked to
        // the selection when it still exists.
        Long templateId = getTemplateId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_template_singlef7");
        formShowParameter.setCustomParam("model", getModelId());//模型id
        formShowParameter.setCustomParam("businessModel", getTemplateModel().getTemplateBaseInfo().getBizModel()); //业务模型
        formShowParameter.setShowTitle(false); //不显示标题
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // getTemplateId returns null when the selection holds no single link.
        if(templateId != null && templateId != 0l){
            boolean exists = QueryServiceHelper.exists("eb_templateentity", templateId);
            if(exists){
                formShowParameter.setCustomParam("selectId", templateId);//当前已选择的值
            }
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "templateHyperLink"));
        formShowParameter.setCustomParam("templateNumber", getTemplateModel().getTemplateBaseInfo().getNumber());
        getView().showForm(formShowParameter);
    }

    /**
     * 获取超链接设置中的templateId
     * @return
     */
    private Long getTemplateId() {
        // Returns the linked template id when every linked cell in the selection uses the same
        // link key; cells without a link are ignored. Returns null with no selection, no area, no
        // links, mixed keys, or a key that does not split at "]" into two parts.
        if(getSpreadSelector() == null || getSpreadSelector().getRect() == null){
            return null;
        }
        String rect = getSpreadSelector().getRect();
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
        if(CollectionUtils.isEmpty(areaSettings)){
            return null;
        }
        IMultiAreaSetting areaSetting = areaSettings.get(0);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        if(areaSetting.getCellHyperLinkMap() == null || areaSetting.getCellHyperLinkMap().size() <= 0){
            return null;
        }
        // 单元格超链接设置
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaSetting.getCellHyperLinkMap();
        //根据rect获取行列
        CellArea cellArea = new CellArea(rect);

        // Stays true until a second, different key is found.
        boolean isTheSameTemplateId = true;
        String key = null;
        outerLoop:
        for(int rowIdx = 0; rowIdx < cellArea.getRc(); rowIdx++){
            // Each grid cell is compared with stored positions shifted by the data start.
            for(int colIdx = 0; colIdx < cellArea.getCc(); colIdx++){
                int row = cellArea.getR() + rowIdx;
                int col = cellArea.getC() + colIdx;
                // 查找单元格所在的超链接设置
                for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkMap.entrySet()) {
                    //判断 values 不为空
                    if(!CollectionUtils.isNotEmpty(entry.getValue())){ continue;}
                    // 用Java8的stream API获取数据
                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream()
                            .filter(x -> x.getR() + dataPoint.y == row && x.getC() + dataPoint.x == col)
                            .findFirst();

                    if (!first.isPresent()) { continue;}
                    String key1 = entry.getKey();
                    // The first link found sets the key to compare with.
                    if(key == null){
                        key = key1;
                        isTheSameTemplateId = true;
                        break;
                    } else if(key != null && key.equals(key1)) {
                        break;
                    } else if (key != null && !key.equals(key1)) {
                        // A different key ends the whole scan.
                        isTheSameTemplateId = false;
                        break outerLoop;
                    }
                }
            }
        }
        // Example: key "[T01 Budget]1001" gives id 1001.
        if(isTheSameTemplateId && key != null){
            String[] split = key.split("]");
            if(split.length == 2){
                return IDUtils.toLong(split[1]);
            }
        }
        return null;
    }

    /**
     * 清空模板设置超链接
     * @param param
     */
    public void clearTemplateHyperLink(Object param) {
        // The answer is handled under "clearTemplateHyperLinkConfirm" in confirmCallBack.
        getView().showConfirm(ResManager.loadKDString("是否清除单元格所选超链接设置", "FixTemplateProcess_52",  "epm-eb-formplugin",   new   Object[0 ]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearTemplateHyperLinkConfirm", this));
    }

    /**
     * 获取设置的模板，打开指定模板
     * @param param
     */
    public void openHyperLinkTemplate(Object param){
        // Opens the template linked to the top-left selected cell; param must be non-null. The
        // template number comes from the link key, and a tip is shown when the cell has no link or
        // the template no longer exists.
        if(param == null || getSpreadSelector() == null || getSpreadSelector().getRect() == null){
            return;
        }
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
        if(areaSettings == null || areaSettings.size() == 0){
            return;
        }
        // Uses the first area overlapping the selection.
        IMultiAreaSetting areaSetting = areaSettings.get(0);
        SpreadSelector selector = getSpreadSelector();
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        boolean isOpen = false;
        if(cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0){
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                if(CollectionUtils.isNotEmpty(entry.getValue())){
                    // 用Java8的stream API获取数据
                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream()
                            .filter(x -> x.getR() + dataPoint.y == selector.getStartRow() && x.getC() + dataPoint.x == selector.getStartCol())
                            .findFirst();
                    if(first.isPresent()){
                        String key = entry.getKey();
                        // 键的第一段为模板编码
                        String[] split = key.split(" ");
                        // Key "[T01 Budget]1001" splits at the space into "[T01" and
                        // "Budget]1001"; the number is the first part without "[", so "T01". Only
                        // keys with exactly one space are handled.
                        if(split.length == 2){
                            // The template is looked up by number within the current model.
                            QFilter qFilter = new QFilter("number","=", split[0].replace("[", ""));
                            qFilter.and(new QFilter("model", "=", getModelId()));
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                            if(dynamicObject != null){
                                isOpen = true;
                                // The linked template opens through the shared template helper.
                                kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject, this.getView(), this);
                            } else {
                                isOpen = true;
                                getView().showTipNotification(ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54",   "epm-eb-formplugin",   new   Object[0 ]));
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Neither opened nor reported missing: the cell has no usable link.
        if(!isOpen){
            getView().showTipNotification(ResManager.loadKDString("当前单元格未设置模板超链接", "FixTemplateProcess_55",   "epm-eb-formplugin",   new   Object[0 ]));
        }
    }
}
