/*
 * Exports centralized-control scheme records to Excel, imports them from uploaded workbooks, and
 * serves a blank import template, all through one shared instance. Each entry point picks a
 * classpath template by model type (BGMD, BG or other), so columns shift with the type. It then
 * fills or reads the template through inherited helpers such as getRow, getCell, arrayToString and
 * createDimRangeSheet. Import stores the model id, type flags and control dimensions in
 * CentralizedImportContext before parsing, and every entry point resets that context in its
 * finally block. Failures are logged and shown to the user as tip notifications rather than
 * rethrown.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralizedcontrol.constants.ImportHeaderConstants;
import kd.epm.eb.business.centralizedcontrol.context.CentralizedImportContext;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.business.control.BgmdControlParamQueryService;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CentralizedFileServiceImpl extends CetralizedFileServiceBase implements CentralizedFileService {

    /**
     * Private so that callers always go through getInstance and share the single eagerly built
     * INSTANCE.
     */
    private CentralizedFileServiceImpl() {
    }

    private static final Log log = LogFactory.getLog(CentralizedFileServiceImpl.class);

    private final static CentralizedFileServiceImpl INSTANCE = new CentralizedFileServiceImpl();

    public static CentralizedFileServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, long modelId) {
        InputStream resourceAsStream = null;
        try {
            // Loads the full records for the selected ids using the eb_centralized_entity type;
            // each loaded object becomes one block of rows in the sheet.
            DynamicObject[] exportDataList = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("eb_centralized_entity").getDynamicObjectType());
            // This flag picks the template and also decides whether the two business-model columns
            // are written, so the same value must drive both.
            boolean bgmdModel = ModelServiceHelper.isBGMDModel(modelId);
            if (bgmdModel) {
                resourceAsStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream(ImportHeaderConstants.BGMD_TEMPLATE_PATH);
            } else if (CommonUtils.isBgModel(modelId)) {
                resourceAsStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream(ImportHeaderConstants.BG_TEMPLATE_PATH);
            } else {
                resourceAsStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream(ImportHeaderConstants.TEMPLATE_PATH);
            }
            // A missing template resource gives a null stream, so export stops here with a tip;
            // the finally block still resets the context and skips the close.
            if (resourceAsStream == null) {
                view.showTipNotification(ResManager.loadKDString("归口管控方案模板.xlsx文件不存在,请联系管理员。","CentralizedFileServiceImpl_5",
                        "epm-eb-business",  new Object[0]));
                return;
            }
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(resourceAsStream);
            CellStyle textStyle = POIUtils.get().getTextCellStyle(xssfWorkbook);
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            // Data starts below the template's header rows; rowNum only ever grows, while cellNum
            // is reset for every scheme and every continuation row.
            int rowNum = ImportHeaderConstants.DATA_ROW_INDEX;
            int cellNum = 0;
            for (DynamicObject dynamicObject : exportDataList) {
                XSSFRow row = getRow(sheet, rowNum++);
                String number = dynamicObject.getString("number");
                getCell(row, cellNum++).setCellValue(number);
                if (bgmdModel) {
                    DynamicObject bussModel = dynamicObject.getDynamicObject("bussmodel");
                    // With a null business model the two business-model cells are not written and
                    // cellNum is moved past them. Every later column in that row then stays in line
                    // with the BGMD header.
                    if (bussModel != null) {
                        String bussModelName = bussModel.getString("name");
                        getCell(row, cellNum++).setCellValue(bussModelName);
                        String bussModelNumber = bussModel.getString("number");
                        getCell(row, cellNum++).setCellValue(bussModelNumber);
                    } else {
                        cellNum = cellNum + 2;
                    }
                }
                String text0 = dynamicObject.getString("text0");
                getCell(row, cellNum++).setCellValue(text0);
                // Accounts are stored as one "@"-joined string; splitting it and joining the
                // "number" parts produces the single account cell.
                String[] accounts = dynamicObject.getString("account").split("@");
                String account = arrayToString(accounts, "number", false);
                getCell(row, cellNum++).setCellValue(account);
                String description = dynamicObject.getString("description");
                // The description cell gets the text style so Excel keeps its content as text
                // rather than reformatting it.
                Cell cell = getCell(row, cellNum++);
                cell.setCellStyle(textStyle);
                cell.setCellValue(description);
                String controlDimension = dynamicObject.getString("dimension.number");
                getCell(row, cellNum++).setCellValue(controlDimension);
                // Each org-range entry takes nine cells: sequence, entity name and number,
                // dimension-range name and number, entity-range name and number, and property name
                // and number. The first entry shares the scheme's own row.
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("orgrange");
                for (int i = 0; i < entryEntity.size(); i++) {
                    // The sequence is one-based, so the first org-range entry is written as 1.
                    getCell(row, cellNum++).setCellValue(i + 1);

                    DynamicObject entryObject = entryEntity.get(i);
                    String range = entryObject.getString("entity.name");
                    getCell(row, cellNum++).setCellValue(range);

                    String entity = entryObject.getString("entity.number");
                    getCell(row, cellNum++).setCellValue(entity);

                    String[] dimensionranges = entryObject.getString("dimensionrange").split("@");
                    String dimensionrangeName = arrayToString(dimensionranges, "name", false);
                    getCell(row, cellNum++).setCellValue(dimensionrangeName);
                    String dimensionrangeNumber = arrayToString(dimensionranges, "number", false);
                    getCell(row, cellNum++).setCellValue(dimensionrangeNumber);

                    // An empty entity range leaves its two cells blank and advances cellNum by
                    // two, so the property columns still land under their headers.
                    if (StringUtils.isNotEmpty(entryObject.getString("entityrange"))) {
                        String[] entityranges = entryObject.getString("entityrange").split("@");
                        String entityrangeName = arrayToString(entityranges, "name", false);
                        String entityrangeNumber = arrayToString(entityranges, "number", false);
                        getCell(row, cellNum++).setCellValue(entityrangeName);
                        getCell(row, cellNum++).setCellValue(entityrangeNumber);
                    } else {
                        cellNum=cellNum+2;
                    }
                    // When the control dimension is Entity, the properties come from the dimension
                    // ranges; for any other dimension they come from the entity range.
                    String[] propCol = SysDimensionEnum.Entity.getNumber().equals(controlDimension) ? dimensionranges : entryObject.getString("entityrange").split("@");
                    String propName = arrayToString(propCol, "name", true);
                    String propNumber = arrayToString(propCol, "number", true);
                    getCell(row, cellNum++).setCellValue(propName);
                    getCell(row, cellNum++).setCellValue(propNumber);
                    // Every entry except the last opens a new row and moves back to the sequence
                    // column. For BGMD that is 7 (number, two business-model cells, text0,
                    // account, description, dimension); otherwise it is 5. The scheme-level
                    // columns stay blank on these continuation rows. For example, a non-BGMD
                    // scheme with two entries fills columns 0–13 on its first row and 5–13 on its
                    // second.
                    if (i + 1 < entryEntity.size()) {
                        row = getRow(sheet, rowNum++);
                        if (bgmdModel) {
                            cellNum = 7;
                        } else {
                            cellNum = 5;
                        }
                    }
                }
                // The column is reset for the next scheme; rowNum has already moved past the last
                // row used.
                cellNum = 0;
            }
            // The dimension-range sheet is added only after all data rows are written, then the
            // success log is recorded and the workbook is sent for download.
            createDimRangeSheet(xssfWorkbook, pageCache,modelId);
            String opLog = ResManager.loadKDString("引出成功","CentralizedFileServiceImpl_67",
                    "epm-eb-formplugin", new Object[0]);
            // false marks the entry as an export, so the operation name becomes the export label.
            writeExportOpLog(view, opLog, false);

            downLoad(xssfWorkbook, ResManager.loadKDString("归口管控方案引出","CentralizedFileServiceImpl_6",
                    "epm-eb-business",  new Object[0]), view);

        } catch (Exception e) {
            // Any exception during loading, filling or download records a failure log and shows a
            // generic message instead of propagating.
            String opLog = ResManager.loadKDString("引出失败","CentralizedFileServiceImpl_68",
                    "epm-eb-formplugin", new Object[0]);
            writeExportOpLog(view, opLog, false);
            log.error(e);
            view.showTipNotification(ResManager.loadKDString("归口管控方案引出发生异常,请联系管理员。","CentralizedFileServiceImpl_7",
                    "epm-eb-business",  new Object[0]));
        } finally {
            // The context is reset here as well, so whatever it holds is cleared after an export.
            CentralizedImportContext.reset();
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Writes an operation log against the current app. For imports run from the epm_import form,
     * the entity key is taken from the parent view, or falls back to eb_centralized_lists when
     * there is no parent. The operation name is the import label when isImport is true and the
     * export label otherwise.
     */
    private void writeExportOpLog(IFormView view, String opLog, boolean isImport) {
        String appId = view.getFormShowParameter().getAppId();
        String entityKey = view.getModel().getDataEntityType().getName();
        if (isImport && "epm_import".equals(entityKey)) {
            if (view.getParentView() != null) {
                entityKey = view.getParentView().getEntityId();
            } else {
                entityKey = "eb_centralized_lists";
            }
        }
        String opName = ResManager.loadKDString("引出","CentralizedFileServiceImpl_66",
                "epm-eb-business",  new Object[0]);
        if (isImport) {
            opName = ResManager.loadKDString("引入","CentralizedFileServiceImpl_69",
                    "epm-eb-business",  new Object[0]);
        }
        OperationLogUtil.log(appId, entityKey, opName, opLog);
    }


    @Override
    public void importExcel(IPageCache pageCache, IFormView view, long modelId) {
        // These model facts are set before the try block, so the parsing steps can read them from
        // the shared context.
        CentralizedImportContext.get().setModelId(modelId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,reporttype");
        // The reporttype value is compared with each enum index; a model matches at most one of
        // BGMD and BG, and other types leave both flags false.
        boolean bgmdModel = ApplicationTypeEnum.BGMD.getIndex().equals(dy.getString("reporttype"));
        CentralizedImportContext.get().setBgmd(bgmdModel);
        boolean modelByNewEB = ApplicationTypeEnum.BG.getIndex().equals(dy.getString("reporttype"));
        CentralizedImportContext.get().setNewEb(modelByNewEB);
        // Control-dimension parameters are loaded only for BGMD and BG models; other models import
        // without them.
        if (bgmdModel || modelByNewEB) {
            Map<String, BgmdControlParam> controlDimsByModel = BgmdControlParamQueryService.getInstance().getControlDimsByModel(modelId);
            CentralizedImportContext.get().setControlDims(controlDimsByModel);
        }
        try {
            // The uploaded files are read back from the page cache and opened as workbooks before
            // any data is imported.
            List<InputStream> importStreamFromCache = getImportStreamFromCache(pageCache);
            List<XSSFWorkbook> xssfWorkbooks = getXssFWorkBook(importStreamFromCache);
            importData(xssfWorkbooks, view);
            String opLog = ResManager.loadKDString("引入成功","CentralizedFileServiceImpl_70",
                    "epm-eb-formplugin", new Object[0]);
            // The success log is written only if importData returns without throwing.
            writeExportOpLog(view, opLog, true);
        } catch (KDBizException bizException) {
            log.error(bizException);
            view.showTipNotification(bizException.getMessage());
        } catch (Exception exp) {
            log.error(exp);
            view.showTipNotification(ResManager.loadKDString("引入异常, 请联系管理员。","CentralizedFileServiceImpl_62",
                    "epm-eb-business",  new Object[0]));
        } finally {
            // Resetting in finally keeps this import's model settings out of the next call,
            // whether the import succeeded or failed.
            CentralizedImportContext.reset();
        }
    }


    @Override
    public void downLoadExcel(IFormView view, IPageCache pageCache, long modelId) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        InputStream tempInStream = null;
        try {
            // Here the template is chosen from the model's reporttype directly, with the same
            // three-way split as in export.
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,reporttype");
            if (ApplicationTypeEnum.BGMD.getIndex().equals(dy.getString("reporttype"))) {
                tempInStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream(ImportHeaderConstants.BGMD_TEMPLATE_PATH);
            } else if (ApplicationTypeEnum.BG.getIndex().equals(dy.getString("reporttype"))) {
                tempInStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream(ImportHeaderConstants.BG_TEMPLATE_PATH);
            } else {
                tempInStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream(ImportHeaderConstants.TEMPLATE_PATH);
            }
            if (tempInStream == null) {
                view.showTipNotification(ResManager.loadKDString("归口管控方案模板.xlsx文件不存在,请联系管理员。","CentralizedFileServiceImpl_5",
                        "epm-eb-business",  new Object[0]));
                return;
            }
            // The template keeps only its header rows plus the added dimension-range sheet; no
            // scheme data is written here.
            XSSFWorkbook workbook = new XSSFWorkbook(tempInStream);
            createDimRangeSheet(workbook, pageCache, modelId);
            // The workbook is written to memory and wrapped as an input stream, because the temp
            // file cache takes a stream and returns a URL.
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("归口管控方案引入模板.xlsx","CentralizedFileServiceImpl_51",
                    "epm-eb-business",  new Object[0]), inStream, 0x2710);

            // The client is told to download the cached file from the returned URL.
            view.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            log.error(e);
            view.showTipNotification(ResManager.loadResFormat("模板下载发生异常, 请联系管理员。%1","CentralizedFileServiceImpl_57",
                    "epm-eb-business",  new Object[]{e.getMessage()}));
        } finally {
            // Closes whichever of the three streams were opened, then resets the shared context.
            try {
                if (tempInStream != null) {
                    tempInStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
            CentralizedImportContext.reset();
        }
    }

}
