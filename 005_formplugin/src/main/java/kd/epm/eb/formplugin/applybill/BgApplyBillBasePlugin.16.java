package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BizEntityImAndExpUtil;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener,
        BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

    private static final BigDecimal zero = BigDecimal.ZERO.setScale(2);;

    /**
     * Exports the rows of the current tab's biz sub-entry into that entry's import template, then
     * offers the file for download.
     */
    private void bizEntryEntityExport() {
        // 分录模板
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();

        // The biz sub-entry key is the entry key with "biz" in front, e.g. "entryentity1" becomes
        // "bizentryentity1".
        String bizEntityKey = getCurrentEntityKey().replace("entryentity", "bizentryentity");
        EntryTemplateConfig config = entryTemplateConfig.get(bizEntityKey);

        ImportEntity template = BizEntityImAndExpUtil.getInstance().getTemplateData(config);

        FileImportUtils instance = FileImportUtils.getInstance(template);
        XSSFWorkbook importTemplate = instance.createImportTemplate();

        List<BaseColumn> columns = BizEntityImAndExpUtil.getInstance().getColumns(config);

        //数据从模板已有的最后一行之后开始写入
        XSSFSheet sheet = importTemplate.getSheetAt(0);
        // getLastRowNum is the zero-based index of the last template row, so the pre-increment
        // writes data on the row after it.
        int sheetRow = sheet.getLastRowNum();
        //导出子表的数据
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(bizEntityKey);
        for (DynamicObject entry : entrys) {

            sheetRow++;
            XSSFRow row = sheet.createRow(sheetRow);
            for (int col = 0; col < columns.size(); col++) {

                BaseColumn column = columns.get(col);
                String key = column.getKey();

                Object value = entry.get(key);

                // Null becomes an empty string so the toString calls below never see null.
                if (value == null) {
                    value = "";
                } else if (value instanceof DynamicObject) {
                    // 基础资料 归属关系
                    value = ((DynamicObject) value).getString("number");
                } else if (value instanceof BigDecimal) {
                    // Amounts are exported with two decimals, half up, e.g. 2.345 becomes 2.35.
                    value = ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else if (value instanceof Date) {
                    // Wrapping as Timestamp makes toString give the yyyy-mm-dd hh:mm:ss.fffffffff
                    // form.
                    value = new Timestamp(((Date) value).getTime());
                }

                // Enum values are written as their zh_CN caption. A value matching no item keeps
                // its stored form.
                if (FieldTypeEnum.EnumField == column.getFieldtype()) {
                    List<ComboItem> enumData = column.getEnumdata();
                    for (ComboItem item : enumData) {
                        String val = item.getValue();
                        if (val.equals(value.toString())) {
                            value = item.getCaption().get(LanguageUtils.getLang(Lang.zh_CN).toString());
                            break;
                        }
                    }
                }
                // Every cell is written as text, whatever the field type.
                XSSFCell cell = row.createCell(col, CellType.STRING);
                cell.setCellValue(value.toString());
            }
        }
        String url = instance.saveFileAsUrl(importTemplate, template.getTemplateName());
        // The download action is only sent when saving returned a non-empty url.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }

    }

    /**
     * Opens the import page. It receives the model id, the biz entry template config as JSON, and
     * the model/scheme/year/version/data type group.
     */
    private void openImportPage(EntryTemplateConfig bizEntryConfig) {
        String pluginName = "kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportPlugin";

        String caption = ResManager.loadKDString("引入", "BgApplyBillBasePlugin_18", "epm-eb-formplugin", new Object[0]);
        String importBtnKey = "btn_bizimport";

        Map<String, Object> customParamMap = new HashMap<>(16);
        customParamMap.put("model", getModelId());
        customParamMap.put("bizEntryConfig", SerializationUtils.toJsonString(bizEntryConfig));

        SchemeAssignDimGroup askGroup = new SchemeAssignDimGroup(getModelId(), getReportSchemeId(), getYearId(), getVersionId(), getDataTypeId());


        BgApplyBillUtils.getInstance().showImportBasePage(
                this.getView(),
                this,

                caption,
                pluginName,
                importBtnKey,
                customParamMap,

                askGroup);
    }

    /**
     * Appends imported rows to the biz sub-entry of the current tab, then reloads that sub-entry's
     * cache and view.
     */
    private void bizImportBack(List<Map<String, Object>> newDatas) {

        Tab tabap = getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();

        // Drops the first three characters of the tab key to get the entry key. The biz key is
        // that key with "biz" in front.
        String entryEntityKey = currentTab.substring(3);
        String bizEntryEntityKey = "biz" + entryEntityKey;

        EntryTemplateConfig bizEntryTempCfg = getEntryInfoFromFormParam().getEntryTemplateConfig().get(bizEntryEntityKey);

        String busPlanDetailRowInfo = (String) this.getView().getPageCache().get("combinedimension" + entryEntityKey);
        // Without the combined dimension info cached for this entry, the rows would have no
        // driving field, so nothing is imported.
        if (!StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
            return;
        }

        Map<String, BaseColumn> baseColumnMap = bizEntryTempCfg.selectColumnMap();

        for (Map<String, Object> newData : newDatas) {
            // 往分录新增
            IDataModel iDataModel = this.getModel();
            // The row is created in init mode, and the cache is updated before any values are set
            // on it.
            iDataModel.beginInit();
            int row = iDataModel.createNewEntryRow(bizEntryEntityKey);
            iDataModel.endInit();
            iDataModel.updateCache();

            Iterator<Map.Entry<String, Object>> iterator = newData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                BaseColumn column = baseColumnMap.get(key);
                // 计算列 不需要导入的 不需要存
                if (column instanceof CalculateColumn) {
                    continue;
                }
                this.getModel().setValue(key, entry.getValue(), row);
            }
            // 驱动字段
            this.getModel().setValue(bizEntryTempCfg.getCombineDimensionKey(), busPlanDetailRowInfo, row);
            // 生成明细id
            this.getModel().setValue(bizEntryTempCfg.getBizDetailKey(), String.valueOf(DBServiceHelper.genGlobalLongId()), row);
        }

        //加载缓存
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(bizEntryEntityKey);
        // The cache is built from the whole sub-entry collection after all new rows are in place.
        addBizEntryCacheData(bizEntryEntityKey, bizEntryTempCfg.getBizDetailKey(), entrys);

        //界面更新显示
        this.getView().updateView(bizEntryEntityKey);
    }

    /**
     * 校验单据是否有提交/撤销按钮权限
     *
     * @param operation 操作
     */
    private void checkItemPerm(String operation) {
        // Only submit and unsubmit are checked. Every other operation returns without a permission
        // check.
        if (operation.equals("submit")) {
            operation = "btn_submit";
        } else if (operation.equals("unsubmit")) {
            operation = "btn_unsubmit";
        } else {
            return;
        }

        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();

        Map<String, String> entityItems = permItemsMap.get("eb_bgapplyhome");
        if (entityItems == null) {
            return;
        }
        String permItem = entityItems.get(operation);
        if (permItem == null) {
            return;
        }
        // The entry is read as "applicationId@permItemKey@opBarItemKey". Fewer than three parts
        // skips the check, and extra parts are ignored.
        String[] items = permItem.split("@");
        if (items != null && items.length >= 3) {
            String applicationId = items[0];
            String permItemKey = items[1];
            String opBarItemKey = items[2];
            doEBCheckPermission(applicationId, permItemKey, opBarItemKey);
        }
    }

    protected ApplyBillModel getApplyBillInfo() {
        return SerializationUtils.fromJsonString(((String) this.getView().getFormShowParameter().getCustomParam("billInfos")), ApplyBillModel.class);
    }

    private void cacheColConfig(FormShowParameter formShowParameter, Map<String, Map<String, ColCfgPropEnum>> enableEditCols) {
        // Nothing is stored for null or empty configs, so getColConfig then returns an empty map.
        if (enableEditCols == null || enableEditCols.size() == 0) {
            return;
        }
        byte[] bytes = ObjectSerialUtil.toByteSerialized(enableEditCols);
        formShowParameter.setCustomParam("colConfig", bytes);
    }

    protected Map<java.lang.String, Map<java.lang.String, ColCfgPropEnum>> getColConfig() {
        Map<java.lang.String, Map<java.lang.String, ColCfgPropEnum>> colCfgPropEnumMap = new HashMap<>(16);
        // Returns an empty map when no "colConfig" parameter is present.
        String colConfig = (String) this.getView().getFormShowParameter().getCustomParam("colConfig");
        if (StringUtils.isNotEmpty(colConfig)) {
            colCfgPropEnumMap = (Map) ObjectSerialUtil.deSerializedBytes(colConfig);
        }
        return colCfgPropEnumMap;
    }

    protected List<String> getEnableEditCols(String entityNum) {
        Map<String, Map<String, ColCfgPropEnum>> colConfigs = getColConfig();
        Map<String, ColCfgPropEnum> colConfig = colConfigs.get(entityNum);
        return BgApplyBillUtils.getInstance().getEnableViewCols(colConfig);
    }

    /**
     * The result is keyed by template id. If two entity keys share an id, the later entry in
     * iteration order wins.
     */
    protected Map<Long, List<String>> getEnableEditCols(Map<String, Long> templates) {
        Map<Long, List<String>> colInfos = new HashMap<>(16);
        for (Map.Entry<String, Long> template : templates.entrySet()
                ) {
            String key = template.getKey();
            List<String> enableEditCols = getEnableEditCols(key);
            colInfos.put(template.getValue(), enableEditCols);
        }
        return colInfos;
    }

    protected Map<String, List<Object[]>> getAuditBillData(BgApplyENtryInfo bgApplyENtryInfo, boolean needBizEnitiyData) {
        String cacheStr = (String)this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
        CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(cacheStr,CentralAppShowInfo.class);
        String billNumber = (String) this.getValue("billnumber", null);
        return BgApplyBillUtils.getInstance().getAuditBillData(showInfo, billNumber, bgApplyENtryInfo.getEntryTemplateConfig(), needBizEnitiyData,needClearNotDetail());
    }

    /**
     * Passed on to getAuditBillData. Subclasses return true to have rows that are not detail rows
     * cleared.
     */
    protected boolean needClearNotDetail() {
        return false;
    }

    @Override
    public Log getLog() {
        return log;
    }

   protected BigDecimal getZero(){
        return zero;
   } 
    protected int getEntrySeqByMainEntryKey(String mainEntryKey) {
        // For example, "entryentity3" gives 3. Any other leftover text, including an empty string,
        // makes parseInt throw NumberFormatException.
        String index = mainEntryKey.replace("entryentity", "");
        return Integer.parseInt(index);
    }
}
