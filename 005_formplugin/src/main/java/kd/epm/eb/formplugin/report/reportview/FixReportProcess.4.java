package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    private Map<String, Long> defaultDimMember;

    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    // 模板模型
    protected ITemplateModel templateModel = null;
    /** 钻透的主键 */
    private String drillthrough_key;

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(arg.getR(), arg.getC());
        if(areaInfo == null) {
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        // 数据区域：回填枚举值（eb_enumvalue）
        if(arg.getR() >= multiAreaManager.getValueAreaStart().getData_row_start() && arg.getC() >= multiAreaManager.getValueAreaStart().getData_col_start()) {
            Long id = arg.getId();
            QFilter qFilter = new QFilter("entryid", "=", id);
            if(QueryServiceHelper.exists("eb_enumvalue",new QFilter[]{qFilter})) {
                ECell cell = multiAreaManager.getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                cell.setValue(arg.getName());
                Long modelId = getSpreadManager().getModelobj().getId();
                // When approval adjustment applies, the enum value is saved at once as an
                // adjustment record, so the cell is marked unchanged; otherwise it stays marked
                // changed for a later save.
                if (ApproveUtils.getInstance().approveAdjust(modelId,getSpreadManager().getReportProcessId(), getView(), getApproveBillId())){
                    // The relative cell coordinates are shifted back by the area's start row and
                    // column, because dimension members are resolved by absolute sheet position.
                    Map<String, String> memberMap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(),
                            cell.getCol() + areaInfo.getCol_start());
                    // An empty or null member map means the cell maps to no dimension combination,
                    // so no adjustment is saved and the changed flag is left as it was.
                    if(memberMap != null && memberMap.size() > 0) {
                        Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(getTemplateModel().getDimensionView(),
                                memberMap, getModelCacheHelper(), areaInfo.getMultiAreaManager().getAreaIndex());
                        saveAdjust(memberMap, dimViewMap, arg.getName(), MetricDataTypeEnum.ENUM.getIndex(), getApproveBillId());
                        cell.setChangeVal(false);
                    }
                } else {
                    cell.setChangeVal(true);
                }
                // The spread manager is serialized to the page cache before the client is updated,
                // so the next request reads the new cell value.
                cacheSpreadManager();
                getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(),arg.getC(), arg.getName())));
            }
            return;
        }
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
        // Float direction 0 means the area floats on rows, so the dimension is looked up from the
        // row headers by relative column; otherwise from the column headers by relative row.
        boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        String dimnumber;
        if (floatonrow) {
            dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
        } else {
            dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
        }

        List<Member> members = new ArrayList<>(8);
        // A fill-back with neither name nor number clears the header cell, which is signalled to
        // the helper with a null member list rather than an empty one.
        if (StringUtils.isEmpty(arg.getName()) && StringUtils.isEmpty(arg.getNumber())) {
            members =null;
        } else {
            Member m = getModelCacheHelper().getMember(dimnumber,
                    DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()),
                    arg.getNumber());
            // An unknown member number under the resolved dimension view is ignored silently and
            // nothing is written or cached.
            if (m == null) {
                return;
            }
            members.add(m);
        }
        IEbSpreadManager spreadManager = getSpreadManager();
        AutoFloatHelper afh = new AutoFloatHelper(getView(), spreadManager, getspreadContainer());
        //成员显示方式
        afh.setMemberDisplayType(getMemberDisplayType());
        afh.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), arg.getR(), arg.getC(), true);
        cacheSpreadManager();
    }

    /**
     * The model is built once per plugin instance: from the page cache, else from the show
     * parameter, else as an empty FixTemplateModel. Base info, data unit, page entity, user style
     * and filter dimensions are then applied on top.
     */
    @Override
    public ITemplateModel getTemplateModel() {
        if(templateModel!= null){
            return templateModel;
        }

        String str = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(str)) {
            str = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        }

        if (StringUtils.isEmpty(str)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(str);
            // 表页存在组织维度时使用当前组织视图
            if (StringUtils.isNotBlank(getCurrentEntityViewId())){
                long entityViewId = Long.parseLong(getCurrentEntityViewId());
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(pageDimensionEntry -> SysDimensionEnum.Entity.getNumber().equals(pageDimensionEntry.getDimension().getNumber())).findFirst();
                if (entityViewId > 0 && optional.isPresent()){
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(),entityViewId);
                }
            }
        }
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            // A template with a dataset but no business model gets the model derived from that
            // dataset before it is attached.
            if(templateBaseInfo.getBizModel() ==null && templateBaseInfo.getDatasetID()!=null) {
                Long bizModelId = getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
                templateBaseInfo.setBizModel(bizModelId);
            }
            templateModel.setTemplateBaseInfo(templateBaseInfo);
        }

        // 关联数据单元后页面修改的信息
        if (IDUtils.isNotNull(getProcessId())) {
            // The data unit edited after linking a data unit is cached per process id, and it
            // overrides the template's stored unit only when both the base info and the cached
            // value exist.
            String cacheDataUnit = getPageCache().get("cacheDataUnit" + getProcessId());
            if (templateModel.getTemplateBaseInfo() != null && StringUtils.isNotEmpty(cacheDataUnit)) {
                templateModel.getTemplateBaseInfo().setDataunit(cacheDataUnit);
            }
        }

        //初始化下 界面维度数据
        setTemplatePageEntity(templateModel);
        // Every area gets the same user style, taken from the system parameter of this model.
        templateModel.getAreaRanges().forEach(multiAreaSetting -> {
            multiAreaSetting.setUserStyle(getUserStyleFromSysParam(templateModel.getModelId()));
        });

        // For centrally submitted bills, dimensions already fixed by the central relation are
        // removed from the filter dimensions so they are not offered as filters again. This
        // changes the model's own set.
        if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
            //集中提报 且存在过滤维度
            //从集中关联表中获取配置的关联维度
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
                log.info("template filterDim:{} ,central dim:{}", templateModel.getFilterDims(), centralRelDimInfo);
                templateModel.getFilterDims().removeAll(centralRelDimInfo);
                log.info("after hidden filter:{}", templateModel.getFilterDims());
            }
        }
        return templateModel;
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    // 获取模板基础信息
    private BgTemplate getTemplateBaseInfo() {
        BgTemplate bgTemplate = null;
        String baseInfoStr = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(baseInfoStr)) {
            baseInfoStr = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if (StringUtils.isNotEmpty(baseInfoStr)) {
            bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(baseInfoStr);
        }
        return bgTemplate;
    }

    /**
     * 缓存模型
     */
    public void cacheTemplateModel() {
        if (templateModel != null) {
            getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
        }
    }

    /*
     * 数据单位
     */
    protected String getDataUnit() {
        // Requires base info with a non-null data unit, otherwise this throws a
        // NullPointerException.
        return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
    }

    @Override
    public IEbSpreadManager getSpreadManager() {
        if (ebSpreadManager != null) {
            return ebSpreadManager;
        }

        String str = getPageCache().get("spread_mananger_cache_key");
        // Only a serialized value that contains "areaManager" is read as a fixed-template manager;
        // anything else leaves the field null.
        if (StringUtils.isNotEmpty(str) && str.contains("areaManager")) {
            ebSpreadManager = FixSpreadManagerSerializerUtil.read(str);
        }
        return ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        cacheSpreadManager(false);
    }

    /**
     * defer-true：不立即更新缓存，在destory时再更新spreadmanager
     *
     * @param defer 是否延后更新缓存。
     */
    public void cacheSpreadManager(boolean defer) {
        if (defer) {
            isCacheSpreadManager = true;
        } else {
            getPageCache().put("spread_mananger_cache_key", ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        }
    }

    @Override
    public void destory() {
        // The flag is reset after the write so a deferred cache request does not carry over to the
        // next lifecycle.
        super.destory();
        if (isCacheSpreadManager) {
            getPageCache().put("spread_mananger_cache_key", ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        }

        isCacheSpreadManager = false;
    }

    public String getSpreadManagerSerial() {
        // With no manager loaded in memory, the cached serial is returned as is and may be null.
        if (ebSpreadManager == null) {
            return getPageCache().get("spread_mananger_cache_key");
        }
        return FixSpreadManagerSerializerUtil.toJson(ebSpreadManager);
    }

    @Override
    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    @Override
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
        // The default Entity member is also kept in the page cache as a string so later requests
        // can read it without this map.
        if (this.defaultDimMember != null) {
            Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
            if (Objects.nonNull(defaultOrgId)) {
                getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
            }
        }
    }

    @Override
    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    @Override
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,  // 清除内容
                ContextMenuItemsEnum.INSERTROWS,// 插入行
                ContextMenuItemsEnum.INSERTCOLUMNS,// 插入列
                ContextMenuItemsEnum.INSERTROWMANY,// 插入多行
                ContextMenuItemsEnum.INSERTCOLUMNMANY,// 插入多列
                ContextMenuItemsEnum.DELETEROWS,// 删除行
                ContextMenuItemsEnum.DELETECOLUMNS,// 删除列
                ContextMenuItemsEnum.INSERTSHEET,// 插入sheet
                ContextMenuItemsEnum.DELETESHEET,// 删除sheet
                ContextMenuItemsEnum.SORT,// 排序
                ContextMenuItemsEnum.SLICERSORTASCEND,// 切片排序升
                ContextMenuItemsEnum.SLICERSORTDESCEND,// 切片排序降
                ContextMenuItemsEnum.INSERTCOMMENT,// 插入批注
                ContextMenuItemsEnum.RICHTEXT,// 富文本
                ContextMenuItemsEnum.EDITCOMMENT,// 编辑批注
                ContextMenuItemsEnum.DELETECOMMENT,// 删除批注
                ContextMenuItemsEnum.TOGGLECOMMENT,// 批注显示/隐藏
                ContextMenuItemsEnum.HIDEROWS,// 隐藏行
                ContextMenuItemsEnum.UNHIDEROWS,// 取消隐藏行
                ContextMenuItemsEnum.HIDECOLUMNS,// 隐藏列
                ContextMenuItemsEnum.UNHIDECOLUMNS,// 取消隐藏列
                ContextMenuItemsEnum.HIDESHEET,// 隐藏sheet
                ContextMenuItemsEnum.UNHIDESHEET ,// 取消隐藏sheet
                ContextMenuItemsEnum.REMOVESLICER// 清除切片
        );
    }

    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return Lists.newArrayList(
                ToolBarItemsEnum.FONTSTYLE,// 字体
                ToolBarItemsEnum.FONTDECORATION,// 字体效果
                ToolBarItemsEnum.FOREANDBACKCOLOR,// 前景色和背景色
                ToolBarItemsEnum.CELLSBORDER,// 边框
                ToolBarItemsEnum.CLEARCELLS,// 清除单元格
                ToolBarItemsEnum.CELLSFORMAT,// 单元格格式
                ToolBarItemsEnum.TEXTALIGN,// 文本水平对齐
                ToolBarItemsEnum.TEXTINDENT,// 文本缩进
                ToolBarItemsEnum.LOCKCELLS,// 锁定单元格
                ToolBarItemsEnum.MERGECELLS,// 合并单元格
                ToolBarItemsEnum.DATAVALIDATION,// 数据有效性
                ToolBarItemsEnum.INSERTROWANDCOL ,// 插入列和行
                ToolBarItemsEnum.FROZENSHEETS,// 冻结
                ToolBarItemsEnum.SWITCHVIEW,// 切换视图
                ToolBarItemsEnum.UPLOADFILE ,// 上传附件
                ToolBarItemsEnum.VERTICALALIGN  // 垂直对齐
        );
    }

    protected List<Integer> getHideMetricColIndex() {
        return null;
    }

    protected List<Integer> getHideMetricRowIndex() {
        return null;
    }

    protected String getSpreadSerialFromDb(){
        // Requires template base info; returns the first spreadserial row found, or null when the
        // template id has no row.
        final QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null)) {
            if (dataSet.hasNext()) {
                return dataSet.next().getString("spreadserial");
            }
        }
        return null;
    }

    /**
     * The fixed-template variants below replace the generic lock and style contexts, which return
     * null here.
     */
    protected SpreadLockContext getSpreadContext() {
        return null;
    }

    protected FixSpreadLockContext getFixSpreadContext() {
        return new FixSpreadLockContext(getSpreadManager(), getTemplateModel());
    }

    @Override
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return null;
    }

    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
        FixSpreadStyleControlContext spreadStyleControlContext = new FixSpreadStyleControlContext(getSpreadManager(), getTemplateModel());
        return spreadStyleControlContext;
    }

    /**
     * Lock controllers are added in a fixed order; keep it when adding new ones, since later
     * controllers act on the state left by earlier ones.
     */
    protected void resolveSpreadLockController(List<ISpreadLockControl> lockControllers) {
        // 表页维度不允许选择非明细
        lockControllers.add(new FixPageViewDimNoLeafController(getView()));
        //锁定审批需检查部分
        lockControllers.add(new FixApproveNeedLockCellController(getReportProcessId4ApproveLock(), getView(), ApproveBillHelper.queryBill(getApproveBillId())));

        lockControllers.add(new FixNoLeafCellLockController());
        lockControllers.add(new RealFixNoLeafCellLockController());
        // 锁定维度大小关系
        lockControllers.add(new DimRelationLockController(getView()));
        // 锁滚动
        lockControllers.add(new FixRollCellLockController());

        lockControllers.add(new FixDataLockCellLockController());
        // 调整分解行权限
        lockControllers.add(new AdjustDecomposeCellLockController(getView()));
        // 实际数变动明细单元格锁定
        lockControllers.add(new FixActualChangesLeafCellLockController());
        lockControllers.add(new FixMetricCellLockController());
    }

    protected void resolveSpreadStyleController(List<ISpreadStyleControl> styleControllers) {
        styleControllers.add(new FixSheetMetricDimStyleController());
        styleControllers.add(new FixEnumMetricCellController());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The "cellf7" control is replaced so the F7 close callback is forwarded to this plugin.
        if("cellf7".equals(e.getKey())){
            e.setControl(new CellF7Control(this));
        }
    }

    /**
     * A minimal control whose only job is to pass closedCallBack to the owning plugin.
     */
    private static class CellF7Control extends Control implements ICloseCallBack {

        private IFormPlugin formPlugin;

        public CellF7Control(IFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
            formPlugin.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public Map<String, String> getDimMapping(){
        final String f7serial = getPageCache().get("f7_mapping_cache");
        String serial = f7serial;
        // Only a missing cache entry falls back to the show parameter; an empty cached string does
        // not, and then yields an empty map.
        if (serial == null) {
            serial = (String) getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        Map<String, String> dim_f7Key = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(serial)) {
            dim_f7Key = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(serial);
        }
        return dim_f7Key;
    }
}
