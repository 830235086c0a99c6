/*
 * Imports centralized-control plans from an uploaded Excel workbook, and builds the
 * dimension-range reference sheets and the annotated error workbook that go with it. An upload
 * passes through getImportStreamFromCache, then getXssFWorkBook, then importData. importData
 * checks the header row, turns data rows into ContralVO plans with one ContralCell per row, checks
 * plan numbers and saves everything in one transaction. Per-import state lives in
 * CentralizedImportContext.get(): the plan numbers seen, the current plan's cell lists, the flag
 * for whether the plan's range dimension is a system dimension, and the row-keyed error map. Rows
 * must therefore be parsed top to bottom. Any collected error ends in a KDBizException, and
 * importData then shifts the sheet one column right, writes each error into column 0 of its row
 * and offers the workbook for download.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralizedcontrol.constants.ImportHeaderConstants;
import kd.epm.eb.business.centralizedcontrol.context.CentralizedImportContext;
import kd.epm.eb.business.centralizedcontrol.context.ContextParams;
import kd.epm.eb.business.centralizedcontrol.entity.DimInfoEntity;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.central.CentralizedServiceImpl;
import kd.epm.eb.common.central.ContralCell;
import kd.epm.eb.common.central.ContralVO;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 归口管控方案 Excel 引入引出基础服务
 **/
public class CetralizedFileServiceBase {

    /**
     * Failures are logged here before being turned into notifications or error-log entries.
     */
    private static final Log log = LogFactory.getLog (CetralizedFileServiceBase.class);

    /**
     * Obtained once through getInstance and shared by every instance of this class; saveImportData
     * uses it to persist the parsed plans.
     */
    private static final CentralizedServiceImpl centralizedService = CentralizedServiceImpl.getInstance ();

    /**
     * 引入归口管控方案，出错时下载错误日志
     */
    public void importData(List<XSSFWorkbook> xssfWorkbooks, IFormView view) {
        // getImportStreamFromCache lets exactly one file through, so this loop normally runs once,
        // and view.close on success ends the form after that workbook.
        for (XSSFWorkbook xssfWorkbook : xssfWorkbooks) {
            // The steps must run in this order: parsing fills the error map and number lists in
            // the import context, checkExcelData throws when that map holds any entry, and only
            // then does data reach the transaction.
            try {
                // 校验模板表头
                checkExcel (xssfWorkbook);
                // 解析 excel 数据
                List<ContralVO> saveData = parseXssfWorkBook (xssfWorkbook);
                // 校验数据，有错误时抛出 KDBizException
                checkExcelData (saveData);
                // 保存数据
                saveImportData (saveData);

                view.showSuccessNotification (ResManager.loadKDString ("\u5f15\u5165\u6210\u529f\u3002", "CentralizedFileServiceImpl_13", "epm-eb-business", new Object[0]) );
                view.close ();
            } catch (KDBizException exception) {
                log.error (exception);
                view.showTipNotification (ResManager.loadKDString ("\u5f15\u5165\u9519\u8bef, \u8bf7\u67e5\u770b\u9519\u8bef\u65e5\u5fd7\u3002", "CentralizedFileServiceImpl_9", "epm-eb-business", new Object[0]) );
                downloadErrorInfos (xssfWorkbook, view);
            } catch (Exception exp) {
                log.error (exp);
                view.showTipNotification (ResManager.loadKDString ("\u8bf7\u4e0b\u8f7d\u6b63\u786e\u6a21\u677f\u3002", "CentralizedFileServiceImpl_38", "epm-eb-business", new Object[0]) );
            }
        }
    }

    /**
     * 生成维度范围对照表 sheet 页
     */
    public void createDimRangeSheet(XSSFWorkbook excelBook, IPageCache pageCache, long modelId) {
        // The model's own flag picks the layout: an EB model gets one sheet covering every
        // dimension, and any other model gets one sheet per business model, limited to that
        // model's control dimensions.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate (modelId);
        boolean modelByEB = modelCacheHelper.getModelobj ().isModelByEB ();
        boolean bgmdModel = ModelServiceHelper.isBGMDModel (modelId);
        String sheetName = ResManager.loadKDString ("\u7ef4\u5ea6\u6210\u5458", "CentralizedFileServiceImpl_58", "epm-eb-business", new Object[0]);
        if (modelByEB) {
            Map<String, DimInfoEntity> allDimInfo = getAllDimInfo (pageCache, modelId);
            createDimRangeSheet (excelBook, allDimInfo, sheetName, bgmdModel, null);
        } else {
            String controlParam = pageCache.get ("controlparam");
            if (bgmdModel && StringUtils.isNotEmpty (controlParam)) {
                // 业务模型编码列设置为下拉选项
                Map<String, BgmdControlParam> controlParamMap = (Map<String, BgmdControlParam>)
                        SerializationUtils.deSerializeFromBase64 (controlParam);
                List<String> businessModelNumbers = controlParamMap.entrySet ().stream ().map (Map.Entry::getKey).collect (Collectors.toList ());
                String[] businessModelNumberArray = businessModelNumbers.toArray (new String[0]);
                FileImportUtils fileImportUtils = FileImportUtils.getInstance ();
                XSSFSheet xssfSheet = excelBook.getSheetAt (0);
                // Column 2 of the first sheet is where createContralVoBySheet reads the business
                // model number in the BGMD layout, so a drop-down of the control-parameter keys is
                // offered there.
                fileImportUtils.setColumnFormatAsCombo (xssfSheet, 2, businessModelNumberArray);
            }
            // 按业务模型分组的维度成员
            Map<String, Map<String, DimInfoEntity>> allDimInfoByControlDim = getAllDimInfoByControlDim (pageCache, modelId);
            // No dimensions, or no controlparam in the page cache, gives null, and then no range
            // sheet is added at all.
            if (allDimInfoByControlDim == null) {
                return;
            }
            List<String> businessModelIds = allDimInfoByControlDim.entrySet ().stream ().map (Map.Entry::getKey).collect (Collectors.toList ());
            // Business model ids are kept as strings in the map; IDUtils converts them so all
            // names can be read from eb_businessmodel in one cached load.
            QFilter qFilter = new QFilter ("id", "in", IDUtils.toLongs (businessModelIds));
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache ("eb_businessmodel", qFilter.toArray ());

            for (Map.Entry<String, Map<String, DimInfoEntity>> entry : allDimInfoByControlDim.entrySet ()) {
                String businessModelId = entry.getKey ();
                DynamicObject dynamicObject = dynamicObjectMap.get (IDUtils.toLong (businessModelId));
                // Only BGMD models get a per-model sheet name built from the business model name;
                // other models keep the plain title.
                if (bgmdModel) {
                    sheetName = ResManager.loadResFormat ("%1\u4e1a\u52a1\u6a21\u578b\u7ef4\u5ea6\u6210\u5458", "CentralizedFileServiceImpl_59", "epm-eb-business", new Object[]{dynamicObject.getString ("name")});
                }
                Map<String, DimInfoEntity> dimInfoEntityMap = entry.getValue ();
                createDimRangeSheet (excelBook, dimInfoEntityMap, sheetName, bgmdModel, dynamicObject);
            }
        }
    }

    /**
     * 按维度成员生成维度范围对照表
     */
    private void createDimRangeSheet(XSSFWorkbook excelBook, Map<String, DimInfoEntity> allDimInfo, String sheetName, boolean bgmdModel, DynamicObject businessModel) {
        // Nothing is written for a null or empty map, so no empty sheet is created.
        if (allDimInfo == null || allDimInfo.size () == 0) {
            return;
        }
        XSSFSheet dimRangeSheet = excelBook.createSheet (sheetName);

        int columnIndex = 0;
        for (DimInfoEntity dimEntity : allDimInfo.values ()) {
            int rowIndex = 0;
            // Rows 0 to 2 are reserved for the business model block written further down, so
            // dimension lists begin at row 3 in BGMD sheets.
            if (bgmdModel) {
                // 前三行留给业务模型信息
                rowIndex = 3;
            }
            // Each dimension takes a pair of columns followed by one blank column, starting at
            // column 1 so that column 0 stays free for the title. For example, the third dimension
            // (columnIndex 2) writes number and name into columns 7 and 8.
            int outputCol = columnIndex * 3 + 1;
            // 标题行
            XSSFRow row = getRow (dimRangeSheet, rowIndex++);
            XSSFCell cellNumber = row.createCell (outputCol);
            setCellTypeColor (excelBook, cellNumber, IndexedColors.RED.index, null);
            setCellStringValue (cellNumber, ResManager.loadKDString ("\u7f16\u7801", "CentralizedFileServiceImpl_14", "epm-eb-business", new Object[0]));
            XSSFCell cellName = row.createCell (outputCol + 1);
            setCellTypeColor (excelBook, cellName, IndexedColors.RED.index, null);
            setCellStringValue (cellName, ResManager.loadKDString ("\u540d\u79f0", "CentralizedFileServiceImpl_15", "epm-eb-business", new Object[0]));
            // 维度及其成员
            row = getRow (dimRangeSheet, rowIndex++);
            setCellStringValue (row.createCell (outputCol), dimEntity.getNumber ());
            setCellStringValue (row.createCell (outputCol + 1), dimEntity.getName ());
            for (DimInfoEntity member : dimEntity.getMembers ().values ()) {
                row = getRow (dimRangeSheet, rowIndex++);
                setCellStringValue (row.createCell (outputCol), member.getNumber ());
                setCellStringValue (row.createCell (outputCol + 1), member.getName ());
            }
            columnIndex++;
        }
        // The title block is written after the columns. In BGMD sheets with a business model, rows
        // 0 and 1 hold its name and number and row 2 is skipped, which puts the title on row 3
        // beside the dimension headers. Otherwise the title lands on row 0.
        int rowIndex = 0;
        if (bgmdModel && businessModel != null) {
            XSSFRow row = getRow (dimRangeSheet, rowIndex++);
            String businessModelNameTitle = ResManager.loadKDString ("\u4e1a\u52a1\u6a21\u578b\u540d\u79f0", "CentralizedFileServiceImpl_60", "epm-eb-business", new Object[0]);
            setCellStringValue (row.createCell (0), businessModelNameTitle);
            String businessModelNumberTitle = ResManager.loadKDString ("\u4e1a\u52a1\u6a21\u578b\u7f16\u7801", "CentralizedFileServiceImpl_61", "epm-eb-business", new Object[0]);
            setCellStringValue (row.createCell (1), businessModelNumberTitle);
            XSSFRow row2 = getRow (dimRangeSheet, rowIndex++);
            setCellStringValue (row2.createCell (0), businessModel.getString ("name"));
            setCellStringValue (row2.createCell (1), businessModel.getString ("number"));
            rowIndex++;
        }

        XSSFRow row = getRow (dimRangeSheet, rowIndex++);
        String str = ResManager.loadKDString ("\u7ef4\u5ea6\u8303\u56f4\u5bf9\u7167\u8868", "CentralizedFileServiceImpl_11", "epm-eb-business", new Object[0]);
        setCellStringValue (row.createCell (0), str);
        // Column width is measured in 1/256 of a character, so the title's byte length times 256
        // sizes column 0 to fit the title text.
        dimRangeSheet.setColumnWidth (0, str.getBytes ().length * 256);

        // The note goes on the row below the title, still in column 0, which no dimension column
        // uses.
        setCellStringValue (getCell (getRow (dimRangeSheet, rowIndex), 0), ResManager.loadKDString ("(\u5df2\u8fc7\u6ee4\u65e0\u6743\u6210\u5458)", "CentralizedFileServiceImpl_12", "epm-eb-business", new Object[0]));
    }

    /**
     * 设置单元格字体颜色和背景色
     */
    public void setCellTypeColor(XSSFWorkbook excelBook, Cell cell, Short fontColor, Short backgroundColor) {
        // A new style is created on every call and replaces the cell's previous style, so any
        // earlier font or fill on the cell is lost; a null argument leaves that part at the
        // default.
        CellStyle cellStyle = excelBook.createCellStyle ();
        if (fontColor != null) {
            XSSFFont font = excelBook.createFont ();
            font.setColor (fontColor);
            cellStyle.setFont (font);
        }
        if (backgroundColor != null) {
            cellStyle.setFillPattern (FillPatternType.SOLID_FOREGROUND);
            cellStyle.setFillForegroundColor (backgroundColor);
        }
        cell.setCellStyle (cellStyle);
    }

    /**
     * 获取体系下的维度及有权限的成员，优先取页面缓存
     */
    public Map<String, DimInfoEntity> getAllDimInfo(IPageCache pageCache, long modelId) {
        // A Base64-serialized copy from an earlier call is reused as is, so member permissions are
        // evaluated once per page.
        String allDimInfo = pageCache.get ("dimInfo");
        if (allDimInfo != null) {
            return (Map<String, DimInfoEntity>) SerializationUtils.deSerializeFromBase64 (allDimInfo);
        }
        DynamicObjectCollection query = getDimensionByModelId (modelId);
        // Null is returned but not cached, so for a model without matching dimensions the query
        // repeats on each call.
        if (query == null || query.isEmpty ()) {
            return null;
        }
        // Business model 0 is passed here, so the permission trees are requested without a
        // particular business model.
        Map<String, DimInfoEntity> dimInfo = getDimInfoByBusinessModel (modelId, query, 0);
        pageCache.put ("dimInfo", SerializationUtils.serializeToBase64 (dimInfo));
        return dimInfo;
    }

    /**
     * 按业务模型的控制维度获取维度及有权限的成员，优先取页面缓存
     */
    public Map<String, Map<String, DimInfoEntity>> getAllDimInfoByControlDim(IPageCache pageCache, long modelId) {
        // Follows the same caching pattern as getAllDimInfo, but the result is keyed by business
        // model id and each value holds only that model's dimensions.
        String allDimInfo = pageCache.get ("dimInfoByControlDim");
        if (allDimInfo != null) {
            return (Map<String, Map<String, DimInfoEntity>>) SerializationUtils.deSerializeFromBase64 (allDimInfo);
        }
        DynamicObjectCollection query = getDimensionByModelId (modelId);
        if (query == null || query.isEmpty ()) {
            return null;
        }
        String controlParam = pageCache.get ("controlparam");
        if (StringUtils.isNotEmpty (controlParam)) {
            Map<String, BgmdControlParam> controlParamMap = (Map<String, BgmdControlParam>)
                    SerializationUtils.deSerializeFromBase64 (controlParam);
            // key 为业务模型 id
            Map<String, Map<String, DimInfoEntity>> allDimInfoBybusinessModel = new LinkedHashMap<> (controlParamMap.size ());
            for (Map.Entry<String, BgmdControlParam> paramEntry : controlParamMap.entrySet ()) {
                BgmdControlParam bgmdControlParam = paramEntry.getValue ();
                List<Long> controlDimension = bgmdControlParam.getControlDimension ();
                long businessModelId = bgmdControlParam.getBusinessmodelid ();
                // queryByControl is created per business model, so each one receives only the
                // dimensions matched for itself.
                DynamicObjectCollection queryByControl = new DynamicObjectCollection ();
                // Entity and Account are always kept. A dimension of member model
                // epm_userdefinedmembertree is kept only when its id is in this business model's
                // getControlDimension list, so an unlisted custom dimension does not appear in
                // that model's sheet.
                for (DynamicObject dynamicObject : query) {
                    if (SysDimensionEnum.Entity.getNumber ().equals (dynamicObject.getString ("number"))
                            || SysDimensionEnum.Account.getNumber ().equals (dynamicObject.getString ("number"))
                            || ("epm_userdefinedmembertree".equals (dynamicObject.getString ("membermodel"))
                            && controlDimension.contains (dynamicObject.getLong ("id")))) {
                        // 组织、科目及作为控制维度的自定义维度
                        queryByControl.add (dynamicObject);
                    }
                }
                Map<String, DimInfoEntity> dimInfo = getDimInfoByBusinessModel (modelId, queryByControl, businessModelId);
                allDimInfoBybusinessModel.put (IDUtils.toString (businessModelId), dimInfo);
            }
            pageCache.put ("dimInfoByControlDim", SerializationUtils.serializeToBase64 (allDimInfoBybusinessModel));
            return allDimInfoBybusinessModel;
        }
        // Returns null when there is no control parameter in the page cache. Callers must
        // handle it.
        return null;

    }


    /**
     * Builds a map from dimension number to DimInfoEntity in query order, then fills each entry
     * with the leaf nodes of the current user's data-permission tree for that dimension and
     * business model. A dimension without a tree, or whose tree has no children, keeps an empty
     * member map rather than null, so the sheet still lists the dimension row.
     */
    @NotNull
    private Map<String, DimInfoEntity> getDimInfoByBusinessModel(long modelId, DynamicObjectCollection query, long businessModelId) {
        // key 为维度编码
        Map<String, DimInfoEntity> dimInfo = new LinkedHashMap<> (16);
        DimInfoEntity dim = null;
        for (DynamicObject object : query) {
            String number = object.getString ("number");
            dim = new DimInfoEntity (object.getString ("id"), number,
                    object.getString ("name"), object.getString ("membermodel"));
            // A repeated dimension number replaces the earlier entry.
            dimInfo.put (number, dim);
        }
        Long userId = UserUtils.getUserId ();
        for (Map.Entry<String, DimInfoEntity> entry : dimInfo.entrySet ()) {
            Map<String, DimInfoEntity> dimMembers = new HashMap<> (16);
            DimInfoEntity dimEntity = entry.getValue ();
            dimEntity.setMembers (dimMembers);

            // The returned root node is not itself added; only leaves found under its children are
            // collected.
            DimMembPermTreeNode permTree = DimMembPermUtil.getMembTreeNodeWithDataPerm (modelId, businessModelId, userId, dimEntity.getNumber ());
            if (permTree != null) {
                List<DimMembPermTreeNode> children = permTree.getChildren ();
                if (children.size () > 0) {
                    for (DimMembPermTreeNode child : children) {
                        prasePermTree (dimMembers, child);
                    }
                }
            }
        }
        return dimInfo;
    }

    /**
     * 查询体系下的组织、科目及自定义维度
     */
    private DynamicObjectCollection getDimensionByModelId(long modelId) {
        List<String> dimNumbers = Arrays.asList ("Entity", "Account");
        QFilter qfNumbers = new QFilter ("number", "in", dimNumbers);
        // The or is attached to the number filter, so the query reads model = modelId AND (number
        // in Entity, Account OR issysdimension = false).
        qfNumbers.or (new QFilter ("issysdimension", "=", Boolean.FALSE));
        QFilter qfModel = new QFilter ("model", "=", modelId);
        QFilter[] qFilters = new QFilter[]{qfModel, qfNumbers};
        String selectFileds = "id,number,name,membermodel";
        // Results are ordered by dseq, so the columns of the range sheets follow the dimension
        // sequence.
        return QueryServiceHelper.query ("epm_dimension", selectFileds, qFilters, "dseq");
    }

    /**
     * 递归收集权限树的叶子成员
     */
    public void prasePermTree(Map<String, DimInfoEntity> dimMembers, DimMembPermTreeNode child) {
        // Only leaves are stored, keyed by member number, so intermediate nodes never appear and a
        // number reached twice keeps the last node; the recursion is as deep as the tree.
        List<DimMembPermTreeNode> children = child.getChildren ();
        if (children.size () > 0) {
            for (DimMembPermTreeNode child1 : children) {
                prasePermTree (dimMembers, child1);
            }
        } else {
            dimMembers.put (child.getMembNumber (), new DimInfoEntity (child.getMembId ().toString (), child.getMembNumber (), child.getMembName (), null));
        }
    }

    /**
     * 解析 excel 数据
     */
    public List<ContralVO> parseXssfWorkBook(XSSFWorkbook xssfWorkbook) {
        // Rows are read from DATA_ROW_INDEX to the last row. A row with a number in column 0
        // starts a new plan, and the following rows without a number add further cells to it. For
        // example, a numbered row followed by two rows with a blank number yields one plan with
        // three cells.
        List<ContralVO> saveData = new ArrayList<> (16);
        XSSFSheet sheet = xssfWorkbook.getSheetAt (0);
        ContralVO contralVO = null;
        for (int i = ImportHeaderConstants.DATA_ROW_INDEX; i <= sheet.getLastRowNum (); i++) {
            Row row = getRow (sheet, i);
            if (isEmptyRow (row)) {
                continue;
            }
            // 编码不为空时新建方案，否则沿用上一行的方案
            contralVO = createContralVoBySheet (row, contralVO);
            if (contralVO != null) {
                setContralVoBySheet (row, contralVO);
                // Continuation rows return the same object, so this check keeps the plan from
                // being listed once per row.
                if (!saveData.contains (contralVO)) {
                    saveData.add (contralVO);
                }
            }
        }
        return saveData;
    }

    /**
     * 根据行数据创建方案
     */
    public ContralVO createContralVoBySheet(Row row, ContralVO contralVO) {
        int rowNum = row.getRowNum ();
        Set<String> numberSet = CentralizedImportContext.get ().getNumberSet ();
        List<String> numberList = CentralizedImportContext.get ().getNumberList ();
        Map<String, List<ContralCell>> entityFromCache = CentralizedImportContext.get ().getEntityFromCache ();
        ContextParams contextParams = CentralizedImportContext.get ();
        long modelId = contextParams.getModelId ();
        boolean bgmd = contextParams.isBgmd ();
        boolean newEb = contextParams.isNewEb ();
        Map<String, BgmdControlParam> controlDims = contextParams.getControlDims ();
        int columnIndex = 0;
        String number = getCellStringValue (getCell (row, columnIndex));
        // A blank number means this row continues the passed-in plan, which is returned unchanged,
        // so every plan-level check below runs only on a plan's first row.
        if (StringUtils.isNotEmpty (number)) {
            // Clearing drops only the map keys. The previous plan keeps the cell list it already
            // references, and this plan starts a fresh list even if the same number appeared
            // before.
            entityFromCache.clear ();
            contralVO = new ContralVO ();
            contralVO.setNumber (number);
            // Every imported plan starts with id 0 and disabled, whatever the sheet says.
            contralVO.setId (0L);
            contralVO.setEnable (false);
            contralVO.setModelId (modelId);
            // Each number goes into both the set and the list, so checkExcelData can find repeats
            // by comparing first and last positions in the list.
            numberSet.add (number);
            numberList.add (number);
            // The BGMD layout reads the business model number from column 2 and shifts the rest
            // two columns right. Account, description and range dimension therefore sit in columns
            // 4 to 6 instead of 2 to 4.
            if (bgmd) {
                columnIndex = columnIndex + 2;
                String businessModel = getCellStringValue (getCell (row, columnIndex));
                if (StringUtils.isEmpty (businessModel)) {
                    String errorInfo = ResManager.loadKDString ("\u4e1a\u52a1\u6a21\u578b\u7f16\u7801\u4e3a\u5fc5\u586b\u9879\uff0c\u4e0d\u80fd\u4e3a\u7a7a", "CentralizedFileServiceImpl_56", "epm-eb-business", new Object[0]);
                    collectErrorInfos (errorInfo, rowNum);
                } else if (controlDims.get (businessModel) != null) {
                    BgmdControlParam bgmdControlParam = controlDims.get (businessModel);
                    contralVO.setBussinessModelId (bgmdControlParam.getBusinessmodelid ());
                    contralVO.setControlDimIds (bgmdControlParam.getControlDimension ());
                } else {
                    String errorInfo = ResManager.loadResFormat ("\u4e1a\u52a1\u6a21\u578b\u7f16\u7801\u5728\u5f53\u524d\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728: %1", "CentralizedFileServiceImpl_63", "epm-eb-business", new Object[]{businessModel});
                    collectErrorInfos (errorInfo, rowNum);
                }
            } else if (newEb) {
                // New-EB models take business model and control dimensions from the control
                // parameter stored under the key AunnalBudget; without that entry both are left as
                // ContralVO sets them.
                if (controlDims.get ("AunnalBudget") != null) {
                    BgmdControlParam newEbControlParam = controlDims.get ("AunnalBudget");
                    contralVO.setBussinessModelId (newEbControlParam.getBusinessmodelid ());
                    contralVO.setControlDimIds (newEbControlParam.getControlDimension ());
                }
            } else {
                // All other models use business model 0.
                contralVO.setBussinessModelId (0L);
            }
            columnIndex = columnIndex + 2;
            String account = getCellStringValue (getCell (row, columnIndex++));
            String desc = getCellStringValue (getCell (row, columnIndex++));
            String dimensionNumber = getCellStringValue (getCell (row, columnIndex));
            contralVO.setDescription (new LocaleString ());
            contralVO.getDescription ().setLocaleValue (desc);
            // Errors are only collected, not thrown, and the plan is still returned, so later
            // columns and rows are checked too and every problem reaches the error log.
            if (StringUtils.isEmpty (account)) {
                String errorInfo = ResManager.loadKDString ("\u79d1\u76ee\u7f16\u7801\u4e3a\u5fc5\u586b\u9879\uff0c\u4e0d\u80fd\u4e3a\u7a7a", "CentralizedFileServiceImpl_29", "epm-eb-business", new Object[0]);
                collectErrorInfos (errorInfo, rowNum);
            } else {
                Set<String> notPermMembers =new HashSet<> (16);
                // The account cell may hold several comma-separated codes, and each must resolve.
                // notPermMembers is filled only for Entity lookups, so here it stays empty and is
                // discarded.
                List<Member> accountMembers = queryMembersByNumbersAndModelCache (account, SysDimensionEnum.Account.getNumber (), modelId, contralVO.getBussinessModelId (),notPermMembers);
                if (CollectionUtils.isEmpty (accountMembers)) {
                    String errorInfo = ResManager.loadResFormat ("\u79d1\u76ee\u7f16\u7801\u5728\u5f53\u524d\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728: %1", "CentralizedFileServiceImpl_31", "epm-eb-business", new Object[]{account});
                    collectErrorInfos (errorInfo, rowNum);
                } else if (accountMembers.size () != account.split (",").length) {
                    List<String> different = getDifferent (account, accountMembers);
                    String errorInfo = ResManager.loadResFormat ("\u79d1\u76ee\u7f16\u7801\u5728\u5f53\u524d\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728: %1", "CentralizedFileServiceImpl_31",
                            "epm-eb-business", new Object[]{String.join (",", different)});
                    collectErrorInfos (errorInfo, rowNum);
                } else {
                    contralVO.setAccountMembers (accountMembers);
                }
            }
            if (StringUtils.isEmpty (dimensionNumber)) {
                String errorInfo = ResManager.loadKDString ("\u5f52\u53e3\u7ba1\u7406\u8303\u56f4\u4e3a\u5fc5\u586b\u9879\uff0c\u4e0d\u80fd\u4e3a\u7a7a", "CentralizedFileServiceImpl_30", "epm-eb-business", new Object[0]);
                collectErrorInfos (errorInfo, rowNum);
            } else {
                // The range column names a dimension, not a member; when the plan has control
                // dimension ids, the dimension must also be among them.
                DynamicObject dimensionObj = queryMemberByNumberAndModel (dimensionNumber, modelId, contralVO.getControlDimIds ());
                if (dimensionObj == null) {
                    String errorInfo = ResManager.loadKDString ("\u5f52\u53e3\u7ba1\u7406\u8303\u56f4\u7f16\u7801\u5728\u5f53\u524d\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728", "CentralizedFileServiceImpl_32", "epm-eb-business", new Object[0]);
                    collectErrorInfos (errorInfo, rowNum);
                } else {
                    Dimension dimension = new Dimension (dimensionObj.getLong ("id"), dimensionObj.getString ("name"), dimensionObj.getString ("number"));
                    // The flag is stored in the shared context rather than the plan, so
                    // setContralVoBySheet reads it for this row and for every continuation row of
                    // the plan.
                    CentralizedImportContext.get ().setIssysdimension (dimensionObj.getBoolean ("issysdimension"));
                    contralVO.setControlDimension (dimension);
                }
            }
        }
        return contralVO;
    }

    /**
     * 解析行中的归口组织、管控范围、组织范围及属性，生成方案明细
     */
    public void setContralVoBySheet(Row row, ContralVO contralVO) {
        // Every non-empty row, whether first or continuation, produces exactly one ContralCell,
        // which is appended to the current plan.
        int rowNum = row.getRowNum ();
        Map<String, List<ContralCell>> entityFromCache = CentralizedImportContext.get ().getEntityFromCache ();
        boolean issysdimension = CentralizedImportContext.get ().isIssysdimension ();
        long modelId = CentralizedImportContext.get ().getModelId ();
        boolean bgmd = CentralizedImportContext.get ().isBgmd ();
        boolean newEb = CentralizedImportContext.get ().isNewEb ();
        ContralCell cell = new ContralCell ();
        // The target entity is read from column 7, or 9 in the BGMD layout. The management range
        // is two columns further (9 or 11), the organization range two more (11 or 13), and the
        // property column four after the range (13 or 15).
        int columnIndex = 7;
        if (bgmd) {
            columnIndex = 9;
        }
        // 归口组织
        String targetEntityStr = getCellStringValue (getCell (row, columnIndex));
        // 管控范围
        columnIndex = columnIndex + 2;
        String sourceRangeStr = getCellStringValue (getCell (row, columnIndex));
        // One set collects unpermitted entity codes from every lookup of this row, and they are
        // reported together after the lookups.
        Set<String> notPermMembers =new HashSet<> (16);
        if (StringUtils.isEmpty (targetEntityStr)) {
            String errorInfo = ResManager.loadKDString ("\u5f52\u53e3\u7ec4\u7ec7\u7f16\u7801\u4e3a\u5fc5\u586b\u9879\uff0c\u4e0d\u80fd\u4e3a\u7a7a", "CentralizedFileServiceImpl_33", "epm-eb-business", new Object[0]);
            collectErrorInfos (errorInfo, rowNum);
        } else if (contralVO.getControlDimension () != null) {
            // Exactly one target entity code is allowed, so "E1,E2" is rejected before any lookup.
            if (targetEntityStr.split (",").length != 1) {
                String errorInfo = ResManager.loadKDString ("\u53ea\u80fd\u5f15\u5165\u4e00\u4e2a\u5f52\u53e3\u7ec4\u7ec7", "CentralizedFileServiceImpl_65", "epm-eb-business", new Object[0]);
                collectErrorInfos (errorInfo, rowNum);
            } else {

                List<Member> targetEntityMembers = queryMembersByNumbersAndModelCache
                        (targetEntityStr, SysDimensionEnum.Entity.getNumber (), modelId, contralVO.getBussinessModelId (),notPermMembers);
                if (CollectionUtils.isEmpty (targetEntityMembers)) {
                    String errorInfo = ResManager.loadKDString ("\u5f52\u53e3\u7ec4\u7ec7\u7f16\u7801\u5728\u5f53\u524d\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728", "CentralizedFileServiceImpl_35", "epm-eb-business", new Object[0]);
                    collectErrorInfos (errorInfo, rowNum);
                } else {

                    // 归口组织必须是明细成员
                    List<String> noLeafNumbers = getNoLeafNumbers (targetEntityMembers);
                    if (noLeafNumbers.size () > 0) {
                        String errorInfo = ResManager.loadKDString ("\u5f52\u53e3\u7ec4\u7ec7\u7f16\u7801\u5fc5\u987b\u662f\u660e\u7ec6\u6210\u5458", "CentralizedFileServiceImpl_28", "epm-eb-business", new Object[0]);
                        collectErrorInfos (errorInfo, rowNum);
                    } else {
                        // The first found member is used, which is the single code checked above.
                        cell.setTargetEntity (targetEntityMembers.get (0).getId ());
                    }
                }
            }
        }
        // An empty range is an error only in BGMD rows that reach the property column and leave it
        // empty as well; elsewhere the cell simply has no range members.
        if (StringUtils.isEmpty (sourceRangeStr)) {
            // 管控范围为空时，属性列也不能为空
            if (bgmd && row.getLastCellNum () > 13) {
                String propVal = getCellStringValue (getCell (row, columnIndex + 4));
                if (StringUtils.isEmpty (propVal)) {
                    String errorInfo = ResManager.loadKDString ("\u7ba1\u63a7\u8303\u56f4\u7f16\u7801\u4e3a\u5fc5\u586b\u9879\uff0c\u4e0d\u80fd\u4e3a\u7a7a", "CentralizedFileServiceImpl_34", "epm-eb-business", new Object[0]);
                    collectErrorInfos (errorInfo, rowNum);
                }
            }
        } else if (contralVO.getControlDimension () != null) {
            // Range codes are resolved in the plan's range dimension, through the business model's
            // view when that dimension is not Account.
            List<Member> members = queryMembersByNumbersAndModelCache
                    (sourceRangeStr, contralVO.getControlDimension ().getNumber (), modelId, contralVO.getBussinessModelId (),notPermMembers);
            if (CollectionUtils.isEmpty (members)) {
                String errorInfo = ResManager.loadResFormat ("\u7ba1\u63a7\u8303\u56f4\u7f16\u7801\u5728\u5f53\u524d\u5f52\u53e3\u7ba1\u7406\u8303\u56f4\u4e0b\u4e0d\u5b58\u5728 :%1",
                        "CentralizedFileServiceImpl_36", "epm-eb-business", new Object[]{sourceRangeStr});
                collectErrorInfos (errorInfo, rowNum);
            } else if (members.size () != sourceRangeStr.split (",").length) {
                List<String> different = getDifferent (sourceRangeStr, members);
                String errorInfo = ResManager.loadResFormat ("\u7ba1\u63a7\u8303\u56f4\u7f16\u7801\u5728\u5f53\u524d\u5f52\u53e3\u7ba1\u7406\u8303\u56f4\u4e0b\u4e0d\u5b58\u5728: %1",
                        "CentralizedFileServiceImpl_36", "epm-eb-business", new Object[]{String.join (",", different)});
                collectErrorInfos (errorInfo, rowNum);
            } else {
                cell.setMembers (members);
            }
        }
        // The organization range column is read only when the range dimension is a custom one; for
        // system dimensions such as Entity or Account it is ignored.
        if (!issysdimension) {
            if (row.getLastCellNum () > 10) {
                // 组织范围
                String orgRangeStr = getCellStringValue (getCell (row, columnIndex + 2));
                if (StringUtils.isNotEmpty (orgRangeStr) && contralVO.getControlDimension () != null) {
                    List<Member> orgMembers = queryMembersByNumbersAndModelCache
                            (orgRangeStr, SysDimensionEnum.Entity.getNumber (), modelId, contralVO.getBussinessModelId (),notPermMembers);
                    if (CollectionUtils.isEmpty (orgMembers)) {
                        String errorInfo = ResManager.loadResFormat ("\u7ec4\u7ec7\u8303\u56f4\u7f16\u7801\u5728\u5f53\u524d\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728 :%1",
                                "CentralizedFileServiceImpl_37", "epm-eb-business", new Object[]{orgRangeStr});
                        collectErrorInfos (errorInfo, rowNum);
                    } else if (orgMembers.size () != orgRangeStr.split (",").length) {
                        List<String> different = getDifferent (orgRangeStr, orgMembers);
                        String errorInfo = ResManager.loadResFormat ("\u7ec4\u7ec7\u8303\u56f4\u7f16\u7801\u5728\u5f53\u524d\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728: %1",
                                "CentralizedFileServiceImpl_37", "epm-eb-business", new Object[]{String.join (",", different)});
                        collectErrorInfos (errorInfo, rowNum);
                    } else {
                        cell.setOrgMembers (orgMembers);
                    }
                }
            }
        }
        // The lookups still return members outside the user's permission; this single error names
        // all of them, and it blocks the save through checkExcelData.
        if (CollectionUtils.isNotEmpty (notPermMembers)) {
            collectErrorInfos (ResManager.loadResFormat ("%1\u7ec4\u7ec7\u6ca1\u6709\u6743\u9650",
                    "CentralizedFileServiceImpl_64", "epm-eb-business", new Object[]{StringUtils.join (notPermMembers,"\u3001")}), rowNum);
        }
        // 属性列：按属性值补充成员
        if ((bgmd && row.getLastCellNum () > 13) || (newEb && row.getLastCellNum () > 11)) {
            List<Member> orgMemberDtos = new ArrayList<> (16);
            String propVal = getCellStringValue (getCell (row, columnIndex + 4));
            if (StringUtils.isNotEmpty (propVal)) {
                Set<Long> propIds = new HashSet<> ();
                MemberPropCache propCache = MemberPropCacheService.getOrCreate (modelId);
                // Codes are put into a set, so a repeated code is checked once and the order of
                // unmatched codes in the message need not follow the typed order.
                Set<String> props = Arrays.stream (propVal.split (",")).collect (Collectors.toSet ());
                List<String> notFoundPro = new ArrayList<> (16);
           for (String pro : props) {
                    Boolean hasProp = false;
                    // 格式为 属性编码!属性值编码
                    if (pro.contains ("!")) {
                        CustomPropertyValue propValue = propCache.getPropertyValue (SysDimensionEnum.Entity.getNumber (), pro.split ("!")[0], pro.split ("!")[1]);
                        if (propValue != null) {
                            hasProp = true;
                            // propIds keeps one member per property value id, even when different
                            // codes resolve to the same value.
                            if (!propIds.contains (propValue.getId ())) {
                                propIds.add (propValue.getId ());
                                orgMemberDtos.add (new Member (propValue.getId (), propValue.getName (), propValue.getNumber (), true));
                            }
                        }
                    } else {
                        // 只有属性值编码时在组织的所有属性中查找
                        List<CustomProperty> propertiesDim = propCache.getPropertiesByDim (SysDimensionEnum.Entity.getNumber ());
                        // A bare value code is tried against every Entity property, so one code
                        // can add values from several properties.
                        for (CustomProperty customProperty : propertiesDim) {
                            CustomPropertyValue propValue = propCache.getPropertyValue (SysDimensionEnum.Entity.getNumber (), customProperty.getNumber (), pro);
                            if (propValue != null) {
                                hasProp = true;
                                if (!propIds.contains (propValue.getId ())) {
                                    propIds.add (propValue.getId ());
                                    orgMemberDtos.add (new Member (propValue.getId (), propValue.getName (), propValue.getNumber (), true));
                                }
                            }
                        }
                    }
                    if (!hasProp) {
                        notFoundPro.add (pro);
                    }
                }
                if (!notFoundPro.isEmpty ()) {
                    collectErrorInfos (ResManager.loadResFormat ("\u672a\u627e\u5230\u5c5e\u6027%s\u3002",
                            "RuleControlImportPlugin_80", "epm-eb-formplugin",
                            new Object[]{StringUtils.join (notFoundPro, "\u3001")}), rowNum);

                }
                // Property values extend the range members when the range dimension is a system
                // one, and otherwise the organization members, on top of whatever the columns
                // already produced.
                if (!orgMemberDtos.isEmpty ()) {
                    if (issysdimension) {
                        if (cell.getMembers () != null && !cell.getMembers ().isEmpty ()) {
                            cell.getMembers ().addAll (orgMemberDtos);
                        } else {
                            cell.setMembers (orgMemberDtos);
                        }
                    } else {
                        if (cell.getOrgMembers () != null && !cell.getOrgMembers ().isEmpty ()) {
                            cell.getOrgMembers ().addAll (orgMemberDtos);
                        } else {
                            cell.setOrgMembers (orgMemberDtos);
                        }
                    }
                }
            }
        }
        // For a custom range dimension an organization range is required, coming from either the
        // column or the property values.
        if (!issysdimension && cell.getOrgMembers ().isEmpty ()) {
            String errorInfo = ResManager.loadKDString ("\u5f52\u53e3\u7ba1\u7406\u8303\u56f4\u4e3a\u81ea\u5b9a\u4e49\u7ef4\u5ea6\u65f6\uff0c\u7ec4\u7ec7\u8303\u56f4\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002",
                    "CentralizedFileServiceImpl_57", "epm-eb-business", new Object[0]);
            collectErrorInfos (errorInfo, rowNum);
        }
        // The list is looked up by plan number. Within one plan it is the same list on every row,
        // so setCells hands the plan the growing list.
        List<ContralCell> cells = entityFromCache.computeIfAbsent (contralVO.getNumber (), k -> new ArrayList<> (16));
        cells.add (cell);
        contralVO.setCells (cells);
    }

    /**
     * 返回 excel 中填写但未查到成员的编码
     */
    private List<String> getDifferent(String excelFieldStr, List<Member> dimentionMembers) {
        // removeAll drops every occurrence of a found code, so only codes with no matching member
        // remain, in the order written in the sheet.
        List<String> strings = new ArrayList<> (Arrays.asList (excelFieldStr.split (",")));
        List<String> numbers = new ArrayList<> (dimentionMembers.size ());
        for (Member member : dimentionMembers) {
            numbers.add (member.getNumber ());
        }
        strings.removeAll (numbers);
        return strings;
    }

    /**
     * 返回非明细成员的编码
     */
    private List<String> getNoLeafNumbers(List<Member> members) {
        // Collects the codes of members whose leaf flag is false; an empty result means every
        // member is a detail member.
        List<String> noLeafs = new ArrayList<> (16);
        for (Member member : members) {
            if (member.isLeaf ()) {
                continue;
            }
            noLeafs.add (member.getNumber ());
        }
        return noLeafs;
    }

    /**
     * 按编码查询体系下的维度，指定控制维度时维度须在其中
     */
    public DynamicObject queryMemberByNumberAndModel(String numbersStr, Long modelId, List<Long> controlDimIds) {

        // Matches one dimension by exact number within the model. A null or empty controlDimIds
        // accepts any dimension; otherwise a dimension outside the list is treated as not found.
        QFilter qf = new QFilter ("number", "=", numbersStr);
        qf.and ("model", "=", modelId);

        DynamicObject dynamicObject = QueryServiceHelper.queryOne ("epm_dimension", "id, name, number, issysdimension", qf.toArray ());

        if (dynamicObject == null) {
            return null;
        }
        long id = dynamicObject.getLong ("id");
        if (CollectionUtils.isEmpty (controlDimIds) || controlDimIds.contains (id)) {
            return dynamicObject;
        }
        return null;
    }


    /**
     * 按编码从体系缓存中查询维度成员，并收集无权限的组织成员编码
     */
    public List<Member> queryMembersByNumbersAndModelCache(String numbersStr, String dimNumber, Long modelId, Long busModelId,Set<String> notPermMembers) {

        // Returns the members found in the model cache for the comma-separated codes, each with
        // id, name, number and leaf flag. Codes that are not found are simply absent, which
        // callers detect by comparing counts. For the Entity dimension, members outside the user's
        // read permission are added to notPermMembers by number but are still returned.
        List<Member> members = new ArrayList<> (16);
        List<kd.epm.eb.common.cache.impl.Member> cacheHelperMembers = new ArrayList<> (16);

        // Codes are split on commas without trimming, so a space after a comma becomes part of the
        // next code.
        String[] split = numbersStr.split (",");
        List<String> numbers = Lists.newArrayList (split);
        // The literal dimension number Entity is removed from the Entity codes (first occurrence
        // only), so the dimension root code is not looked up as a member.
        if (SysDimensionEnum.Entity.getNumber ().equals (dimNumber)) {
            numbers.remove (SysDimensionEnum.Entity.getNumber ());
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate (modelId);
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension (dimNumber);
        // Account members are drawn from the data sets bound to the business model when there are
        // any, and from the whole dimension otherwise.
        if (dimNumber.equals (SysDimensionEnum.Account.getNumber ())) {
            List<Long> dataSetIds = DatasetServiceHelper.getInstance ().getDataSetIdByBizModelId (busModelId);
            //有数据集
            if (CollectionUtils.isNotEmpty (dataSetIds)) {
                for (Long dataSetId : dataSetIds) {
                    // The accumulated list is refiltered after each data set. Members repeated
                    // across data sets are dropped by id afterward.
                    cacheHelperMembers.addAll (dimension.getAllMembersByDataSetId (dataSetId));
                    cacheHelperMembers = cacheHelperMembers.stream ().filter (e-> numbers.contains (e.getNumber ())).collect (Collectors.toList ());
                }
                Set<Long> seenIds = new HashSet<> (16);
                // Set.add returns false for an id already seen, so only the first occurrence of
                // each member survives and the order is kept.
                cacheHelperMembers = cacheHelperMembers.stream ().filter (e -> seenIds.add (e.getId ())).collect (Collectors.toList ());
            }else {
                // 无数据集
                cacheHelperMembers = modelCacheHelper.getMembers (dimNumber, numbers);
            }
        }else {
            // 非科目维度按业务模型的视图查询
            Long view = modelCacheHelper.getViewByBusModelAndDimNumber (busModelId, dimNumber);
            // Other dimensions are looked up through the view assigned to this dimension in the
            // business model.
            cacheHelperMembers = modelCacheHelper.getMembers (dimension, view, numbers);
        }
        if (CollectionUtils.isNotEmpty (cacheHelperMembers)) {
            Set<Long> notPermMemberSet = new HashSet<> (cacheHelperMembers.size ());
            // 组织维度收集无权限成员
            if (SysDimensionEnum.Entity.getNumber ().equals (dimNumber)){
                Set<Long> memberIdSet = cacheHelperMembers.stream ().map (BaseCache::getId).collect (Collectors.toSet ());
                // A null permission set leaves notPermMemberSet empty, so no member is reported.
                // Otherwise Sets.difference gives the ids found but not permitted; for example,
                // found {1,2,3} with permitted {1,3} flags member 2.
                Set<Long> permDimensionMemIdSet = DimMembPermHelper.getPermMembIds (dimNumber, modelId, busModelId, DimMembPermType.READ, true);
                if (permDimensionMemIdSet != null) {
                    notPermMemberSet = Sets.difference(memberIdSet, permDimensionMemIdSet);
                }
            }
            for (kd.epm.eb.common.cache.impl.Member cacheHelperMember : cacheHelperMembers) {
                if (notPermMemberSet.contains (cacheHelperMember.getId ())) {
                    notPermMembers.add (cacheHelperMember.getNumber ());
                }
                Member member = new Member (cacheHelperMember.getId ());
                member.setName (cacheHelperMember.getName ());
                member.setNumber (cacheHelperMember.getNumber ());
                member.setLeaf (cacheHelperMember.isLeaf ());
                members.add (member);
            }
        }
        return members;
    }


    /**
     * 校验 excel 表头是否与模板一致
     */
    public void checkExcel(XSSFWorkbook xssfWorkbook) throws Exception {
        // The header is the row just above DATA_ROW_INDEX, and each of its cells must equal the
        // template header at the same position.
        XSSFRow row = xssfWorkbook.getSheetAt (0).getRow (ImportHeaderConstants.DATA_ROW_INDEX - 1);
        short lastCellNum = row.getLastCellNum ();
        List<String> header = getHeaderList ();
        // Only the cells present are compared. A row longer than the template makes header.get
        // throw, a non-text header cell makes getStringCellValue throw, and importData reports
        // both like a mismatch.
        for (int i = 0; i < lastCellNum; i++) {
            String stringCellValue = getCell (row, i).getStringCellValue ();
            if (!header.get (i).equals (stringCellValue)) {
                throw new Exception (ResManager.loadKDString ("\u8bf7\u4e0b\u8f7d\u6b63\u786e\u6a21\u677f\u3002", "CentralizedFileServiceImpl_38", "epm-eb-business", new Object[0]));
            }
        }
    }

    /**
     * 校验方案数据，有错误时抛出 KDBizException
     */
    public void checkExcelData(List<ContralVO> saveData) {
        // Parse errors are already in errorInfoMap; this method adds plan-level checks and then
        // throws if the map holds anything.
        Set<String> numberSet = CentralizedImportContext.get ().getNumberSet ();
        List<String> numberList = CentralizedImportContext.get ().getNumberList ();
        Map<Integer, String> errorInfoMap = CentralizedImportContext.get ().getErrorInfoMap ();

        // An empty plan list is reported against the first data row.
        if (CollectionUtils.isEmpty (saveData)) {
            collectErrorInfos (ResManager.loadKDString ("excel\u6587\u4ef6\u4e2d\u5f52\u53e3\u65b9\u6848\u6570\u636e\u4e3a\u7a7a\u3002", "CetralizedFileServiceBase_17", "epm-eb-business", new Object[0]), ImportHeaderConstants.DATA_ROW_INDEX);
        }
        // excel 中的重复编码
        List<String> repeatNumberList = new ArrayList<> (16);
        // A number repeats when its first and last positions in numberList differ. For example,
        // list [P1,P2,P1] flags P1, while the set holds each number once.
        for (String number : numberSet) {
            if (numberList.indexOf (number) < numberList.lastIndexOf (number)) {
                repeatNumberList.add (number);
            }
        }
        if (repeatNumberList.size () > 0) {
            String numberStr = String.join (",", repeatNumberList);
            collectErrorInfos (ResManager.loadResFormat ("excel\u6587\u4ef6\u4e2d\u5b58\u5728\u76f8\u540c\u7f16\u7801 :%1",
                    "CentralizedFileServiceImpl_42", "epm-eb-business", new Object[]{numberStr}), ImportHeaderConstants.DATA_ROW_INDEX);
        }
        // 编码规则、长度及是否已存在
        Set<String> sysNumbers = null;
        // Each plan's row is derived by adding the cell counts of the preceding plans to
        // DATA_ROW_INDEX. For example, plans with 3 and 2 cells are reported at DATA_ROW_INDEX and
        // DATA_ROW_INDEX+3.
        int index = ImportHeaderConstants.DATA_ROW_INDEX;
        for (int i = 0, size = saveData.size (); i < size; i++) {
            ContralVO contralVO = saveData.get (i);
            String number = contralVO.getNumber ();
            // The checks go rule, then length, then existence, so only a number that passes the
            // first two is compared with the database.
            String tips = NumberCheckUtils.checkNumberRule(number);
            if (StringUtils.isNotEmpty(tips)) {
                collectErrorInfos(tips, index);
            } else if (number.length() > 50) {
                collectErrorInfos(ResManager.loadKDString ("\u7f16\u7801\u957f\u5ea6\u4e0d\u80fd\u5927\u4e8e50", "CentralizedFileServiceImpl_39", "epm-eb-business", new Object[0]), index);
            } else {
                // Existing numbers are loaded once, from the model of the first plan that reaches
                // this check.
                if (sysNumbers == null) {
                    sysNumbers = getAllSysNumbers(contralVO.getModelId ());
                }
                if (sysNumbers.contains(number)) {
                    collectErrorInfos (ResManager.loadKDString ("\u7f16\u7801\u5728\u6570\u636e\u5e93\u4e2d\u5df2\u5b58\u5728, \u8bf7\u91cd\u65b0\u7f16\u8f91", "CentralizedFileServiceImpl_45", "epm-eb-business", new Object[0]), index);
                }
            }
            index = index + contralVO.getCells ().size ();
        }
        if (errorInfoMap.size () > 0) {
            throw new KDBizException (ResManager.loadKDString ("\u5f15\u5165\u9519\u8bef, \u8bf7\u67e5\u770b\u9519\u8bef\u65e5\u5fd7", "CentralizedFileServiceImpl_9", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * 在事务中保存引入数据
     */
    public void saveImportData(List<ContralVO> saveData) {
        // TX.required joins the current transaction or starts one. On any Throwable the handle is
        // marked for rollback, the failure is recorded on the header row, and the KDBizException
        // makes importData build the error workbook.
        try (TXHandle h = TX.required ("eb_centralized_template_save")) {
            try {
                centralizedService.saveImportContral (saveData);
            } catch (Throwable e) {
                h.markRollback ();
                log.error (e);
                collectErrorInfos (ResManager.loadKDString ("\u6570\u636e\u5e93\u4fdd\u5b58\u6570\u636e\u53d1\u751f\u5f02\u5e38 ", "CentralizedFileServiceImpl_47", "epm-eb-business", new Object[0]), ImportHeaderConstants.DATA_ROW_INDEX - 1);
                throw new KDBizException (ResManager.loadKDString ("\u5f15\u5165\u9519\u8bef, \u8bf7\u67e5\u770b\u9519\u8bef\u65e5\u5fd7", "CentralizedFileServiceImpl_9", "epm-eb-common", new Object[0]));
            }
        }
    }

    /**
     * 按行号收集错误信息，同一行的错误以分号拼接
     */
    public void collectErrorInfos(String errorInfo, Integer rowIndex) {
        // Errors for the same row are appended with ";", so two errors A and B on row 5 become
        // "A;B". Keys are 0-based POI row indexes.
        ContextParams contextParams = CentralizedImportContext.get ();
        Map<Integer, String> errorInfoMap = contextParams.getErrorInfoMap ();
        if (errorInfoMap.containsKey (rowIndex)) {
            String s = errorInfoMap.get (rowIndex);
            errorInfoMap.put (rowIndex, s + ";" + errorInfo);
        } else {
            errorInfoMap.put (rowIndex, errorInfo);
        }
    }

    /**
     * 下载带错误信息的 excel
     */
    public void downloadErrorInfos(XSSFWorkbook xssfWorkbook, IFormView view) {
        // Order matters: insertColumn must shift the data before writeErrorInfo writes into the
        // freed column 0.
        try {
            XSSFSheet sheet = xssfWorkbook.getSheetAt (0);
            // 首列插入错误信息列
            insertColumn (sheet, xssfWorkbook);
            writeErrorInfo (sheet, xssfWorkbook);
            downLoad (xssfWorkbook, ResManager.loadKDString ("\u5f52\u53e3\u7ba1\u63a7\u65b9\u6848\u5f15\u5165\u9519\u8bef\u65e5\u5fd7", "CentralizedFileServiceImpl_49", "epm-eb-business", new Object[0]), view);
        } catch (Exception exp) {
            log.error (exp);
            view.showTipNotification (ResManager.loadKDString ("\u4e0b\u8f7d\u9519\u8bef\u65e5\u5fd7\u53d1\u751f\u5f02\u5e38, \u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CentralizedFileServiceImpl_10", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * 所有列右移一列，首列作为错误信息列
     */
    public void insertColumn(XSSFSheet sheet, XSSFWorkbook xssfWorkbook) {
        // The column count comes from the header row, so cells beyond it on data rows are not
        // moved.
        Map<Integer, String> errorInfoMap = CentralizedImportContext.get ().getErrorInfoMap ();
        if (sheet == null) {
            return;
        }
        XSSFRow row = getRow (sheet, ImportHeaderConstants.DATA_ROW_INDEX - 1);
        int columnNum = row.getLastCellNum ();
        int lastRowNum = sheet.getLastRowNum ();
        for (int i = 0; i <= lastRowNum; i++) {
            // Columns are copied right to left so each value is moved before its source is
            // overwritten. With 3 columns this goes 2→3, then 1→2, then 0→1, after which column 0
            // is cleared.
            for (int j = columnNum - 1; j >= 0; j--) {
                Cell preCell = getCell (getRow (sheet, i), j);
                Cell nextCell = getCell (getRow (sheet, i), j + 1);
                String cellValue = getCellStringValue (preCell);
                setCellStringValue (nextCell, cellValue);
                nextCell.setCellStyle (preCell.getCellStyle ());
                // Cell comments are carried over only on the header row.
                if (i == (ImportHeaderConstants.DATA_ROW_INDEX - 1)) {
                    nextCell.setCellComment (preCell.getCellComment ());
                }
                if (j == 0) {
                    setCellStringValue (preCell, "");
                }
            }
        }
        // 表头行有错误信息时，标题上移一行
        XSSFRow titleRow = getRow (sheet, ImportHeaderConstants.DATA_ROW_INDEX - 1);
        // A header-row error is written later into column 0 of the header row, so the title moves
        // up one row to avoid being overwritten.
        if (errorInfoMap != null && errorInfoMap.size () > 0) {
            if (errorInfoMap.get (ImportHeaderConstants.DATA_ROW_INDEX - 1) != null) {
                titleRow = getRow (sheet, ImportHeaderConstants.DATA_ROW_INDEX - 2);
            }
        }
        Cell cell = getCell (titleRow, 0);
        setCellTypeColor (xssfWorkbook, cell, IndexedColors.RED.index, null);
        String cellValue = ResManager.loadKDString ("\u9519\u8bef\u8be6\u60c5\u5982\u4e0b", "CentralizedFileServiceImpl_50", "epm-eb-business", new Object[0]);
        setCellStringValue (cell, cellValue);
        // The width is five times the title's byte length in character units, which leaves room
        // for longer error texts.
        sheet.setColumnWidth (0, cellValue.getBytes ().length * 5 * 256);
    }

    /**
     * 在首列写入各行的错误信息
     */
    public void writeErrorInfo(XSSFSheet sheet, XSSFWorkbook xssfWorkbook) {
        ContextParams contextParams = CentralizedImportContext.get ();
        Map<Integer, String> error = contextParams.getErrorInfoMap ();
        // Keys are the 0-based row indexes passed to collectErrorInfos, so each message lands
        // beside its own row in the shifted sheet.
        for (Map.Entry<Integer, String> entry : error.entrySet ()) {
            Integer key = entry.getKey ();
            String errorInfo = entry.getValue ();
            Cell cell = getCell (getRow (sheet, key), 0);
            setCellTypeColor (xssfWorkbook, cell, IndexedColors.RED.index, null);
            setCellStringValue (cell, errorInfo);
        }
    }

    /**
     * Returns the existing row or creates it, so the result is never null; creating a row can
     * raise getLastRowNum.
     */
    public XSSFRow getRow(XSSFSheet sheet, int rowIndex) {
        XSSFRow row = sheet.getRow (rowIndex);
        if (row != null) {
            return row;
        }
        return sheet.createRow (rowIndex);
    }

    /**
     * Returns the existing cell or creates it, so callers can write without null checks.
     */
    public Cell getCell(Row row, int columeIndex) {
        Cell cell = row.getCell (columeIndex);
        if (cell != null) {
            return cell;
        }
        return row.createCell (columeIndex);
    }

    /**
     * 判断表头范围内的单元格是否全为空
     */
    public boolean isEmptyRow(Row row) {
        // Only the columns covered by the current layout's header count, and cells of types other
        // than text or number read as empty.
        int size = getHeaderList ().size ();
        List<Integer> noEmptyIndex = new ArrayList<> (size);
        if (row == null) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            String stringCellValue = getCellStringValue (row.getCell (i));
            if (StringUtils.isNotEmpty (stringCellValue)) {
                noEmptyIndex.add (i);
            }
        }
        return noEmptyIndex.size () == 0;
    }

    public void setCellStringValue(Cell cell, String value) {
        cell.setCellType (CellType.STRING);
        cell.setCellValue (value);
    }

    /**
     * Text is trimmed, and numbers are rendered the way Excel shows them, so 1001 comes back as
     * "1001" rather than "1001.0". Blank, boolean, formula and error cells all give "".
     */
    public String getCellStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }

        if (CellType.STRING.equals (cell.getCellType ())) {
            return cell.getStringCellValue ().trim ();
        } else if (CellType.NUMERIC.equals (cell.getCellType ())) {
            return NumberToTextConverter.toText (cell.getNumericCellValue ()).trim ();
        }
        return "";
    }

    /**
     * Each non-empty element is parsed as a JSON object and contributes its prop field when its
     * pro field equals "1" (isProp true) or does not (isProp false). For example, elements
     * {number:A, pro:1} and {number:B} with prop number give "A" for true and "B" for false.
     */
    public String arrayToString(String[] arrays, String prop, Boolean isProp) {
        List<String> array = new ArrayList<> (16);
        for (String s : arrays) {
            if (StringUtils.isEmpty (s)) {
                continue;
            }
            JSONObject jsonObject = JSONObject.parseObject (s);
            String string = jsonObject.getString (prop);
            if (isProp) {
                if ("1".equals (jsonObject.getString ("pro"))) {
                    array.add (string);
                }
            } else {
                if (!"1".equals (jsonObject.getString ("pro"))) {
                    array.add (string);
                }
            }
        }

        return String.join (",", array);
    }

    /**
     * 从临时文件缓存中读取上传的 excel，只允许一个文件
     */
    public List<InputStream> getImportStreamFromCache(IPageCache pageCache) {
        // file_url holds a JSON list of upload URLs; the query string of each URL supplies
        // configKey and id, which locate the uploaded content in the temp file cache.
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory ().getTempFileCache ();
        String fileUrl = pageCache.get ("file_url");
        List<InputStream> inputStreams = new ArrayList<> (16);
        if (fileUrl != null) {
            List<String> urls = (List<String>) SerializationUtils.fromJsonString (fileUrl, List.class);
            try {
                for (String url : urls) {
                    String[] reqParams = new URL (url).getQuery ().split ("&");
                    Map<String, String> map = new HashMap<> (16);
                    for (String param : reqParams) {
                        String[] p = param.split ("=");
                        map.put (p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get (map.get ("configKey"), map.get ("id"));
                    InputStream inputStream = content.getInputStream ();
                    inputStreams.add (inputStream);
                }
            } catch (MalformedURLException e) {
                log.error (e);
                throw new KDBizException (ResManager.loadKDString ("\u89e3\u6790\u4e0a\u4f20\u6587\u4ef6\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CentralizedFileServiceImpl_4", "epm-eb-business", new Object[0]));
            }

        }
        // Exactly one stream must result; none, or more than one, raises a KDBizException.
        if (inputStreams.size () == 0) {
            throw new KDBizException (ResManager.loadKDString ("\u8bf7\u5148\u4e0a\u4f20Excel\u6587\u6863\u3002", "CentralizedFileServiceImpl_3", "epm-eb-business", new Object[0]));
        } else if (inputStreams.size () > 1) {
            throw new KDBizException (ResManager.loadKDString ("\u53ea\u80fd\u4e0a\u4f20\u4e00\u4e2a\u6587\u4ef6\u3002", "CentralizedFileServiceImpl_2", "epm-eb-business", new Object[0]));
        }
        return inputStreams;
    }

    /**
     * 将输入流转换为工作簿
     */
    public List<XSSFWorkbook> getXssFWorkBook(List<InputStream> inputStreams) {
        // Any failure while reading a stream, such as a file that is not xlsx, becomes a single
        // KDBizException about the file format.
        List<XSSFWorkbook> xssfWorkbooks = new ArrayList<> (16);
        try {
            for (InputStream importStream : inputStreams) {
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook (importStream);
                xssfWorkbooks.add (xssFWorkbook);
            }
            return xssfWorkbooks;
        } catch (Exception e) {
            log.error (e);
            throw new KDBizException (ResManager.loadKDString ("\u4e0a\u4f20\u7684\u6587\u4ef6\u683c\u5f0f\u4e0d\u6b63\u786e\u3002", "CentralizedFileServiceImpl_1", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * 将工作簿存入临时文件缓存并在前端下载
     */
    public void downLoad(XSSFWorkbook excelBook, String fileName, IFormView view) throws Exception {

        // Writes the whole workbook to memory, stores it in the temp file cache under fileName
        // plus .xlsx, and sends the client a download action with the returned URL.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream ();
            excelBook.write (outStream);
            outStream.flush ();

            inStream = new ByteArrayInputStream (outStream.toByteArray ());
            String url = CacheFactory.getCommonCacheFactory ().getTempFileCache ().saveAsUrl (fileName + ".xlsx", inStream, 10000);
            view.getService (IClientViewProxy.class).addAction ("download", url);
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // other; such errors are only logged.
            if (outStream != null) {
                try {
                    outStream.close ();
                } catch (IOException e) {
                    log.error (e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close ();
                } catch (IOException e) {
                    log.error (e);
                }
            }
        }
    }


    /**
     * 按体系类型返回模板表头
     */
    protected List<String> getHeaderList() {

        // BGMD is checked first, so a model flagged as both BGMD and new EB uses the BGMD header.
        if (CentralizedImportContext.get ().isBgmd ()) {
            return ImportHeaderConstants.BGMD_IMPORT_HEADER;

        } else if (CentralizedImportContext.get ().isNewEb ()) {
            return ImportHeaderConstants.BG_IMPORT_HEADER;

        } else {
            return ImportHeaderConstants.IMPORT_HEADER;
        }

    }

    /**
     * 查询体系下已有方案的编码
     */
    protected Set<String> getAllSysNumbers(long modelid) {
        // Reads the numbers of all plans in the model from eb_centralized_entity; checkExcelData
        // rejects any imported number already in this set.
        QFilter qFilter = new QFilter ("model", "=", modelid);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache ("eb_centralized_entity", "id,number", qFilter.toArray ());
        return map.values ().stream ().map (m -> m.getString ("number")).collect (Collectors.toSet ());
    }
}
