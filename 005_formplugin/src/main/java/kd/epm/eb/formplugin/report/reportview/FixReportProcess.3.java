package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin  implements BeforeF7SelectListener,ITemplateModelSupport, ApproveBillEditSupport {
    private Log log = LogFactory.getLog(FixReportProcess.class);
    protected ITemplateModel templateModel=null;

    private Log logger = LogFactory.getLog(FixReportProcess.class);
    /**
     * Returns null if any link in the area, data or sheet chain is null, or if the cell does not
     * exist. getECellNotAdd is used so that a lookup never creates a cell.
     */
    private UserObject getUserObject(MultiAreaManager multiAreaManager,int realrow,int realcol){
        if (multiAreaManager!=null && multiAreaManager.getData()!=null && multiAreaManager.getData().getDataSheet()!=null){
            ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(realrow, realcol);
            if (cell!=null)
                return cell.getUserObject();
            else
                return null;
        }else{
            return null;
        }
    }


    protected void invokeDeleteRowCol(boolean resolveSpread) {
        FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(), getSpreadManager(), getSpreadContainer(), getView(), resolveSpread);
    }

    /**
     * 根据模板模型构建spreadmanager
     */
    private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {

        IEbSpreadManager spreadManager = this.getSpreadManager();
        spreadManager.setShowNumber(isshowdimnumber);
        spreadManager.setShowMetricNumber(isshowmetricnumber);

        // The report manager is only built, and cache variables only set, when the template
        // defines at least one area range. Otherwise the manager is returned with just its
        // number-display flags set.
        if (this.templateModel.getAreaRanges() != null && this.templateModel.getAreaRanges().size() > 0) {
            setCacheVar(this.templateModel,SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
            spreadManager.buildReportManager(this.templateModel);
        }
        return spreadManager;
    }

    public void dataUnitChange(String key) {
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        if (kd.bos.util.StringUtils.isEmpty(dataunit)) {
            dataunit = "0";
        }
        // Only the last character of the action key is taken as the unit digit, so keys have to
        // end in a single digit. If the template has no unit yet, it is treated as "0".
        String changeunit = key.substring(key.length() - 1);
        if (dataunit.equals(changeunit)) {
            return;
        }
        // The unit is cached before the data is rescaled, and the formula cells are refreshed last
        // so they are rebuilt with the new unit.
        this.cacheDataUnit(changeunit);
        this.refreshBtnUnitStyle();

        refreshDataWhenUnitChange(dataunit, changeunit,true);
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(this.getSpreadContainer(),this.getSpreadManager().getFormulaMap(),changeunit);

    }

    void cacheDataUnit(String changeunit) {
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        //修改缓存中的单位
        if (templateBaseInfo != null) {
            templateBaseInfo.setDataunit(changeunit);
            this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        }
        // The template model is updated even when no BgTemplate is present in the page cache,
        // which keeps the model unit aligned with the converted values.
        getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
        this.cacheTemplateModel();
        if (IDUtils.isNotNull(getProcessId())) {
            this.getPageCache().put("cacheDataUnit" + getProcessId(),changeunit);
        }

    }

    /**
     * @param oldunit      current unit
     * @param newunit      new unit
     * @param needSendToView whether to push the changed values to the view
     */
    private void refreshDataWhenUnitChange(String oldunit, String newunit, boolean needSendToView ) {
        // The factor is 10^newunit / 10^oldunit, so going from unit 0 to unit 4 gives 10000 and
        // from 4 back to 0 gives 0.0001. Both units must parse as integers or this throws
        // NumberFormatException. BigDecimal.divide without a scale throws ArithmeticException if
        // the quotient does not terminate, but powers of ten always divide exactly.
        BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit)).
                divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));

        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(this.getTemplateModel());

        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = ebSpreadManager.getMultiAreaManager();
        List<Map<String, Object>> parameters = new ArrayList<>(16);
        // 获得页面上的指标
        String metricNumberPageView = this.getMetricNumberFromPageView();
        // metricNumber is declared outside every loop and is never reset per cell. A cell with no
        // metric of its own can therefore reuse the metric found for an earlier cell or area.
        String metricNumber = null;
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // 区域上的指标
            PageViewDimMember pageViewDimMember = (PageViewDimMember) multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
            String metricNumberAreaPageView = pageViewDimMember == null ? null : pageViewDimMember.getNumber();

            ISheet sheet = multiAreaManager.getData().getDataSheet();
            MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
            int valueStartRow = valueStart.getRow_start();
            int valueStartCol = valueStart.getCol_start();
            // The row loop runs up to and including getRealMaxRows, while the column loop below
            // stops before getRealMaxCols.
            for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
                if (rowdims == null || rowdims.size() == 0) {
                    continue;
                }
                for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
                    // 列上没有维度成员
                    if (coldims == null || coldims.size() == 0) {
                        continue;
                    }

                    // 页面优先，然后区域定义上
                    if (metricNumberPageView != null) {
                        metricNumber = metricNumberPageView;
                    } else if (metricNumberAreaPageView != null) {
                        metricNumber = metricNumberAreaPageView;
                    } else {
                        CellDimMember cellDimMember = rowdims.get(SysDimensionEnum.Metric.getNumber());
                        if (cellDimMember == null) {
                            cellDimMember = coldims.get(SysDimensionEnum.Metric.getNumber());
                        }
                        if (cellDimMember instanceof MetricCellDimMember) {
                            metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
                        }
                    }

                    if (metricNumber == null) {
                        continue;
                    }

                    ECell cell = sheet.getECellNotAdd(row, col);
                    if (cell == null) {
                        continue;
                    }


                    Object value = cell.getValue();

                    // 长整数、大小数，是单位，数字文本不是单位
                    if (value instanceof Long || value instanceof BigDecimal) {
                        Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);

                        // 未定义的指标，默认是单位，也是最精、最细的级次
                        if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1)) {
                            // 指标不按单位换算
                        } else if (value instanceof Long) {
                            // A Long value is multiplied by the factor while a BigDecimal value is
                            // divided by it, so the two types move in opposite directions for the
                            // same unit change. With a factor of 10000, a Long 5 becomes 50000 and
                            // a BigDecimal 5 becomes 0.0005.
                            value = BigDecimal.valueOf((Long) value).multiply(changebigdecimal);
                        } else if (value instanceof BigDecimal) {
                            value = ((BigDecimal) value).divide(changebigdecimal);
                        }
                    }

                    cell.setValue(value);

                    if (needSendToView) {
                        Map<String, Object> valMap = new HashMap<>(16);
                        // Sheet coordinates are relative to the value area, so the value-area
                        // start offset is added to address the absolute spreadsheet cell.
                        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), valueStartRow + row);
                        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), valueStartCol + col);
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
                        parameters.add(valMap);
                    }
                }
            }
        }

        // All changed cells go to the view in a single batch. The spread manager is cached only
        // after that batch, so cached values and displayed values change together.
        if (needSendToView) {
            this.getspreadContainer().updateCellValue(parameters);
            this.cacheSpreadManager();
        }



    }

    protected Object getSpreadDataModelService() {
        return new FixSpreadJsAction(this,getSpreadKey());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }


    @Override
    public String getSpreadKey(){
        return "report";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        SpreadSelector selector = this.getSpreadSelector();
        ebSpreadManager = this.getSpreadManager();
        switch (key) {
            case "customSort":
                Object returnData = closedCallBackEvent.getReturnData();
                if(returnData!=null){
                    Map<String,Object> data = (Map<String, Object>) returnData;
                    String sortInfo = this.getPageCache().get(this.getSortInfoKey());
                    // The dialog result is only acted on when it holds exactly two entries,
                    // dimList and areaIndex.
                    if(data!=null && data.size()==2 ){
                        List<FixReportSortDiminfoDto> dimList = (List<FixReportSortDiminfoDto>)data.get("dimList");
                        String areaIndex = (String)data.get("areaIndex");
                        if(CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)){
                            if(StringUtils.isNotEmpty(sortInfo)){
                                // The sort info is kept as one JSON map keyed by area index. Each
                                // area's entry is replaced as a whole, so other areas keep their
                                // sort settings.
                                Map<String,List<FixReportSortDiminfoDto>> map = (Map)SerializationUtils.fromJsonString(sortInfo,Map.class);
                                map.put(areaIndex,dimList);
                                this.getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                            }else{
                                Map<String,List<FixReportSortDiminfoDto>> map = new HashMap<String,List<FixReportSortDiminfoDto>>(16);
                                map.put(areaIndex,dimList);
                                this.getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                            }
                            // 刷新表格
                            this.refreshBySortChange();
                        }else if(CollectionUtils.isEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)){
                            if(StringUtils.isNotEmpty(sortInfo)){
                                Map<String,List<FixReportSortDiminfoDto>> map = (Map)SerializationUtils.fromJsonString(sortInfo,Map.class);
                                map.remove(areaIndex);
                                this.getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                            }
                            //如果删除了所有维度刷新表格
                            this.refreshBySortChange();

                        }
                    }
                }
                break;
            case "cellF7":
                Object returndata = closedCallBackEvent.getReturnData();
                if (returndata == null) {
                    return;
                }

                // The selector saved when the F7 was opened takes precedence over the current
                // selection, because the selection may have moved while the dialog was open.
                String spreadF7ClickStr = this.getPageCache().get("spreadF7Click");
                if (StringUtils.isNotEmpty(spreadF7ClickStr)) {
                    selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
                }
                AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
                if(areaInfo != null){
                    List<Member> insertMembers = getMembersFormReturnData(returndata, areaInfo);
                    // The first returned member fills the selected row, so only size - 1 extra
                    // float rows are inserted before all members are written in from the selector
                    // position.
                    if (insertMembers != null && insertMembers.size() > 1) {
                        this.insertFloatRows(selector,insertMembers.size() - 1,
                                ((Member) insertMembers.get(0)).getDimension().getNumber(), false);
                    }
                    AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(),ebSpreadManager,this.getspreadContainer());
                    autoFloatHelper.setMemberDisplayType(this.getMemberDisplayType());
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaInfo.getMultiAreaManager(),selector.getStartRow(), selector.getStartCol(),true);
                    cacheSpreadManager();
                }else{
                    this.log.error("cellF7 closedCallBack get areInfo is null, selector=" + selector);
                }
                break;
            case "floatpasteupdate":

                returndata = closedCallBackEvent.getReturnData();
                if (returndata == null) {
                    return;
                }
                List<FloatPasteInfo> floatPasteInfos = (List) ObjectSerialUtil.deSerializedBytes((String) returndata);
                // The member property cache for the model is rebuilt before the pasted members are
                // applied.
                MemberPropCacheService.rebulid(this.getTemplateModel().getModelId());
                Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(this.getView(),ebSpreadManager.getReportProcessId());
                for(FloatPasteInfo floatPasteInfo : floatPasteInfos) {
                    // The relation cache is removed whenever any pasted dimension appears in the
                    // dimension relation map. Removal can happen more than once in a single paste.
                    if(dimRelationMap.containsKey(floatPasteInfo.getDimNumber())) {
                        //移除维度成员关系缓存
                        removeRelationCache();
                    }
                }
                //粘贴更新
                floatPasteUpdate(floatPasteInfos);
                break;
            case "insertFloatRows":

                Integer count  = null;
                if(closedCallBackEvent.getReturnData() != null) {
                    try {
                        // A return value that is not an integer is rethrown as a business
                        // exception with the parse message. A null return leaves count null, and
                        // insertFloatRows then does nothing.
                        count  = Integer.valueOf(closedCallBackEvent.getReturnData() + "");
                    }catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
                String dimNumber = this.getPageCache().get("floatDimNumber");
                this.insertFloatRows(selector, count,  dimNumber, true);

        }
    }

    /**
     * 插入多个浮动行，首行沿用当前单元格的成员，其余行插入空成员。
     */
    private void insertFloatRows(SpreadSelector selector, Integer count, String dimNumber, boolean cacheSpreadManager) {
        // Nothing is inserted if the selector, count or dimension number is missing. A count of
        // zero or less builds no members.
        if (selector == null || count == null || StringUtils.isEmpty(dimNumber)) {
            return;
        }
        ebSpreadManager = this.getSpreadManager();
        logger.info("insertFloatRows count=" + count +",selector=" + selector + ",ebSpreadManager=" + ebSpreadManager + ",dimNumber=" + dimNumber);
        //插入浮动行
        if(selector != null && ebSpreadManager != null && dimNumber != null && count != null) {
            AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
            //插入模板当前选中维度成员
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            logger.info("insertFloatRows areaInfo = " + (areaInfo == null ? "null" : areaInfo.getMultiAreaManager().getAreaRange()));
            if(areaInfo != null) {
                UserObject cellUserObject = this.getUserObject(areaInfo.getMultiAreaManager(), areaInfo.getRelativerow(), areaInfo.getRelativecol());
                List<Member> members = new LinkedList<>();
                for(int i = 0; i < count.intValue(); i++) {
                    // 仅首行沿用当前单元格中同维度的成员
                    if (i == 0 && cellUserObject != null && dimNumber.equals(cellUserObject.getUserObject("dimNumber"))
                            && cellUserObject.getUserObject("number") != null) {
                        //插入真实带有编码的单元格
                        Member member = new Member();
                        member.setNumber((String) cellUserObject.getUserObject("number"));
                        member.setName((String) cellUserObject.getUserObject("name"));
                        member.setDimension(dimension);
                        members.add(member);
                    } else {
                        //插入占位空成员
                        Member member = new Member();
                        member.setId(0L);
                        member.setNumber("");
                        member.setName("");
                        member.setDimension(dimension);
                        members.add(member);
                    }
                }

                //AutoFloatHelper指将成员刷新到前端
                AutoFloatHelper autoFloatHelper1 = new AutoFloatHelper(getView(), getSpreadManager(), this.getspreadContainer());
                autoFloatHelper1.setActionType("insertFloatRows");
                // This call uses a different overload from the F7 path, and the caller decides
                // whether to cache afterwards. The F7 path passes false here and caches once
                // itself, after all members have been set.
                autoFloatHelper1.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol(), false, false);
                if(cacheSpreadManager) {
                    this.cacheSpreadManager();
                }
            }
        }
    }

    /**
     * 移除缓存
     */
    private void removeRelationCache() {
        Long processId =getProcessId();
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
    }


    /**
     * 浮动粘贴更新
     */
    private void floatPasteUpdate(List<FloatPasteInfo> floatPasteInfos) {
        // The model cache is fetched in its refreshed form, so members created by the paste can be
        // resolved by number.
        IModelCacheHelper modelCacheHelperUpdated = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId(), true);
        for(FloatPasteInfo floatPasteInfo : floatPasteInfos) {
            Member tempm = modelCacheHelperUpdated.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getNumber());
            Point point = ExcelUtils.pos2Point(floatPasteInfo.getPosition());
            // pos2Point yields x as the column and y as the row, hence the swapped argument order.
            // If the area lookup returns null, the next line throws, and a member that is not
            // found is passed along as a null list element.
            AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(point.y , point.x);
            AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(),ebSpreadManager,this.getspreadContainer());
            autoFloatHelper.setValueIntoSpreadManager(Lists.newArrayList(tempm), areaInfo.getMultiAreaManager(), point.y ,point.x,true);
        }
        // The spread manager is cached once after all pasted cells have been applied, not after
        // each cell.
        cacheSpreadManager();
    }
}
