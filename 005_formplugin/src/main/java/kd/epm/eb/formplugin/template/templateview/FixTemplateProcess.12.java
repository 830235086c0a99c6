package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin
        implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private ITemplateModel templateModel = null ;

    private ISpreadContainer cacheSpreadContainer;
    /**
     * 获取维度属性值
     *
     * @param memNums
     * @param dimNum
     * @return
     */
    private Map<String, List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum) {
        // allPropertys is always empty here, so removing its keys never shrinks the set. Every
        // distinct member number in memNums is queried in one call.
        Map<String, List<PropertyObj>> allPropertys = new HashMap<>(16);
        Set<String> allKeys = allPropertys.keySet();
        Set<String> copyMemNums = new HashSet<>(memNums);
        copyMemNums.removeAll(allKeys);
        if (copyMemNums.size() > 0) {
            Map<String, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(new ArrayList<>(copyMemNums), getModelId(), dimNum);
            allPropertys.putAll(memEntitys);
        }

        // Each requested member gets an entry, and members with no custom properties get an empty
        // list, so callers can read by member number without a null check. Duplicate numbers in
        // memNums give a single entry.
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
        // The cached value moves from the old area key to the new one. The comparison ignores
        // case, so ranges differing only in letter case leave the cache untouched. If the old key
        // has no entry, its value from the cache is stored under the new key.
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
        try {
            ITemplateModel templateModel = getTemplateModel();
            for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
                // 重新加载维度属性
                Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(getModelId(), multiAreaSetting.getDimPropertys());
                multiAreaSetting.setDimPropertys(newPropertyMap);
                List<List<ECell>> ecellLists = multiAreaSetting.getAreaSheet().getTable();
                if (ecellLists != null && ecellLists.size() != 0) {
                    // Only cells whose property text changed are written back. They are mapped to
                    // sheet positions with getRealECells before updateCellValue2.
                    List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists, getModelId(), getSpreadShowType());
                    if (!updateECells.isEmpty()) {
                        updateECells = FixTemplateProcessHelper.getRealECells(updateECells, multiAreaSetting);
                        ISpreadContainer spreadContainer = getspreadContainer();
                        spreadContainer.updateCellValue2(updateECells);
                    }
                    // Headers are refreshed for every area whose table is non-empty, even when no
                    // cell changed.
                    setRowColHeaders(multiAreaSetting.getAreaRange(), templateModel);
                }
            }
            // The model is cached again only after every area has been processed. Any exception
            // skips this and only shows a tip, so earlier areas may already be updated on screen
            // but not cached.
            cacheTemplateModel();
        } catch (Exception e){
            getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败！","FixTemplateProcess_32",   "epm-eb-formplugin",   new   Object[0 ]));
        }
    }

    /**
     * 打开脉络说明页面
     */
    private void openWeaveDescPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_weavedescription");

        ITemplateModel templateModel = getTemplateModel();
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();

        // An unsaved template, with a null or 0 id, opens the page without templateId.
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
        // Nothing is saved for an unsaved template, when no weaveId is cached, or when both url
        // and desc are empty.
        if(tempId == null || tempId == 0l) {
            return;
        }
        String url = getPageCache().get("file_url");
        String desc = getPageCache().get("desc_info");
        String weaveId = getPageCache().get("weaveId");

        if (StringUtils.isEmpty(weaveId)) {
            return;
        }
        //url 和 desc同时为空不保存
        if (StringUtils.isEmpty(url) && StringUtils.isEmpty(desc)) {
            return;
        }
        //保存数据
        AttachmentHelper.saveAttachInTemplate(tempId, url, desc, weaveId);
    }

    /**
     * 移动端报表设置
     */
    public void onClickMobReportSetting() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_mobreportsetting");
        // The page id is derived from the parent page id, so this form gets the same id each time
        // it is opened from the same view.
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
        // The page-cached model takes precedence over the one passed when this view opened. If
        // neither exists, the form is not opened.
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
        return "eb_fixtemplate";
    }

    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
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
        Set<String> set = new HashSet<>(2);
        // An unsaved template, one with a 0 id, or one with an empty number gives an empty set, so
        // no number check is done.
        if (getTemplateModel().getTemplateBaseInfo() == null
                || getTemplateModel().getTemplateBaseInfo().getId() == 0l
                || StringUtils.isEmpty(getTemplateModel().getTemplateBaseInfo().getNumber()))
            return set;
        set.add(getTemplateModel().getTemplateBaseInfo().getNumber());
        return set;
    }

    @Override
    public String getMainSubModelNumber() {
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
        Long id = getTemplateModel().getTemplateBaseInfo().getId();
        // Only a saved template is compared. The result is true only when the stored number
        // differs from the current one, and false when the row is not found.
        if(id != 0l){
            QFilter qFilter = new QFilter("id","=", id);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(getDataMeta(controlType), "number", qFilter.toArray());
            if(dynamicObject != null && !StringUtils.equals(getTemplateModel().getTemplateBaseInfo().getNumber(),dynamicObject.getString("number"))){
                return true;
            }
        }
        return false;
    }


    public IEbSpreadManager getCacheSpreadManage() {
        ITemplateModel templateModel = getTemplateModel();
        // A fresh preview manager is built on each call. It hides numbers, hides metric numbers
        // and skips the permission check.
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        ebSpreadManager.initModelObj(templateModel);
        ebSpreadManager.setShowNumber(false);  //不显示编码
        ebSpreadManager.setShowMetricNumber(false);   //不显示度量编码
        ebSpreadManager.setIsPreview(true);
        ebSpreadManager.setNeedCheckPerm(false);  //不校验权限
        // The report is built only when areas exist. A KDBizException is logged and shown, and the
        // manager is still returned.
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
        // The container is created lazily and reused for the life of this plugin instance.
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
        if(getTemplateModel() == null || !(param instanceof Map)) {
            return;
        }
        // A null "data" entry becomes the text "null" through string concatenation.
        String spreadserial = ((Map) param).get("data") + "";
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        // Existing export rows for this template are deleted first, so after the save only one row
        // exists per template.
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
        Long templateId = getTemplateId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_template_singlef7");
        formShowParameter.setCustomParam("model", getModelId());//模型id
        formShowParameter.setCustomParam("businessModel", getTemplateModel().getTemplateBaseInfo().getBizModel()); //业务模型
        formShowParameter.setShowTitle(false); //不显示标题
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The id is preselected only when it still exists in eb_templateentity. A deleted template
        // opens the selector with nothing selected.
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
        if(getSpreadSelector() == null || getSpreadSelector().getRect() == null){
            return null;
        }
        String rect = getSpreadSelector().getRect();
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
        if(CollectionUtils.isEmpty(areaSettings)){
            return null;
        }
        // Only the first area overlapping the selection is used, even if the rectangle spans
        // several areas.
        IMultiAreaSetting areaSetting = areaSettings.get(0);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        if(areaSetting.getCellHyperLinkMap() == null || areaSetting.getCellHyperLinkMap().size() <= 0){
            return null;
        }
        // 单元格超链接设置
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaSetting.getCellHyperLinkMap();
        //根据rect获取行列
        CellArea cellArea = new CellArea(rect);

        boolean isTheSameTemplateId = true;
        String key = null;
        // Scans every cell of the selected rectangle. The result is a template id only when every
        // linked cell maps to one key. Two different keys stop the scan and the result is null.
        outerLoop:
        for(int rowIdx = 0; rowIdx < cellArea.getRc(); rowIdx++){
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
                    if(key == null){
                        key = key1;
                        // The first matching key is recorded and the scan moves on to the next
                        // cell. A later match with the same key also just moves on.
                        isTheSameTemplateId = true;
                        break;
                    } else if(key != null && key.equals(key1)) {
                        break;
                    } else if (key != null && !key.equals(key1)) {
                        isTheSameTemplateId = false;
                        break outerLoop;
                    }
                }
            }
        }
        // A key is split on "]" and must give exactly two parts, the second being the id. A
        // selection with no linked cell leaves key null and also returns null.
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
        getView().showConfirm(ResManager.loadKDString("是否清除单元格所选超链接设置", "FixTemplateProcess_52",  "epm-eb-formplugin",   new   Object[0 ]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearTemplateHyperLinkConfirm", this));
    }

    /**
     * 获取设置的模板，打开指定模板
     * @param param
     */
    public void openHyperLinkTemplate(Object param){
        if(param == null || getSpreadSelector() == null || getSpreadSelector().getRect() == null){
            return;
        }
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
        if(areaSettings == null || areaSettings.size() == 0){
            return;
        }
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
                        if(split.length == 2){
                            QFilter qFilter = new QFilter("number","=", split[0].replace("[", ""));
                            qFilter.and(new QFilter("model", "=", getModelId()));
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                            if(dynamicObject != null){
                                isOpen = true;
                                // isOpen is set on both branches so that the "no hyperlink" tip is
                                // shown only when no linked entry matched the start cell.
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
        if(!isOpen){
            getView().showTipNotification(ResManager.loadKDString("当前单元格未设置模板超链接", "FixTemplateProcess_55",   "epm-eb-formplugin",   new   Object[0 ]));
        }
    }
}
