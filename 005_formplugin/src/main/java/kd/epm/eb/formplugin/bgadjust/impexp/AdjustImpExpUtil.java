/*
 * Supplies the column lists, lookups and Excel helpers used when adjustment bills are imported
 * from or exported to spreadsheets. The model type reported by AdjustUtil.isBGModel / isBGMModel
 * drives several choices. It decides whether custom dimensions come from the business model and
 * the account's dataset or from the whole model. It also decides whether the period field is
 * "budgetperiod" or "period", and which base-data query filters apply. Adjustment-rule ranges are
 * stored as ";"-separated items of "number!!scope" (entity items carry a type as well), and they
 * are expanded into member numbers through the model cache. No state is kept between calls: every
 * method works only on its arguments, the model cache and services.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description 调整单导入导出工具类
 **/
public class AdjustImpExpUtil {
    public static final String BILL_TYPE_ADJUST = "1";
    public static final String BILL_TYPE_ADJPST = "2";
    /**
     * Upper limit on the number of characters of error text written into a single row's error cell
     * by writeLog2Sheet; longer text is cut.
     */
    private static final int maxInfoSize = 1000;


    /**
     * 调整明细必填的字段
     * 实体
     * 科目
     * 期间
     * 调整数
     */
    public static List<String> getMustInputColumns() {
        // A new list is built on each call, so a caller may change the result without affecting
        // other callers.
        List<String> mustInputColumns = new ArrayList<>(4);
        mustInputColumns.add("entity.number");
        mustInputColumns.add("account.number");
        mustInputColumns.add("period.number");
        mustInputColumns.add("adjustdata");
        return mustInputColumns;
    }


    /**
     * Required columns for the BGM template: compared with getMustInputColumns, it adds metric and
     * uses budgetperiod in place of period.
     */
    public static List<String> getBgmMustInputColumns() {
        List<String> mustInputColumns = new ArrayList<>(5);
        mustInputColumns.add("entity.number");
        mustInputColumns.add("account.number");
        mustInputColumns.add("metric.number");
        mustInputColumns.add("budgetperiod.number");
        mustInputColumns.add("adjustdata");
        return mustInputColumns;
    }

    /**
     * 调整单表处隐藏字段
     */
    public static List<String> getHeadHiddenColumns() {
        // Head fields left out of the import template for the non-BGM case; unlike
        // getBgmHeadHiddenColumns, it also hides bizmodel, datatype, changetype and budgetbalance,
        // but not year.
        List<String> headHiddenColumns = new ArrayList<>(16);
        headHiddenColumns.add("applier");
        headHiddenColumns.add("company");
        headHiddenColumns.add("department");
        headHiddenColumns.add("position");
        headHiddenColumns.add("billno");
        headHiddenColumns.add("billstatus");
        headHiddenColumns.add("billtype");
        headHiddenColumns.add("applydate");
        headHiddenColumns.add("model");
        headHiddenColumns.add("bizmodel");
        headHiddenColumns.add("budgetperiods");
        headHiddenColumns.add("multperiod");
        headHiddenColumns.add("handler");
        headHiddenColumns.add("dealdate");
        headHiddenColumns.add("bgmcontroldim");
        headHiddenColumns.add("adjustrule");
        headHiddenColumns.add("dataset");
        headHiddenColumns.add("datatype");
        headHiddenColumns.add("changetype");
        headHiddenColumns.add("budgetbalance");


        return headHiddenColumns;
    }

    /**
     * 调整单表处明细隐藏字段
     */
    public static List<String> getDetailHiddenColumns() {
        // Hides metric and budgetperiod but keeps period visible, which matches period.number
        // being required in getMustInputColumns.
        List<String> detailHiddenColumns = new ArrayList<>(16);

        detailHiddenColumns.add("metric");

        detailHiddenColumns.add("ordersign");
        detailHiddenColumns.add("adjexplain");
        detailHiddenColumns.add("budgetdata");
        detailHiddenColumns.add("finaldata");
        detailHiddenColumns.add("submitvalue");
        detailHiddenColumns.add("budgetperiod");
        detailHiddenColumns.add("budgetbalance");
        detailHiddenColumns.add("defaultbailorg");

        return detailHiddenColumns;
    }


    /**
     * 调整单表处隐藏字段
     */
    public static List<String> getBgmHeadHiddenColumns() {
        // BGM head fields to hide; year is hidden here, while bizmodel, datatype and changetype
        // stay visible.
        List<String> headHiddenColumns = new ArrayList<>(16);
        headHiddenColumns.add("applier");
        headHiddenColumns.add("company");
        headHiddenColumns.add("department");
        headHiddenColumns.add("position");
        headHiddenColumns.add("billno");
        headHiddenColumns.add("billstatus");
        headHiddenColumns.add("billtype");
        headHiddenColumns.add("applydate");
        headHiddenColumns.add("model");
        headHiddenColumns.add("budgetperiods");
        headHiddenColumns.add("year");
        headHiddenColumns.add("multperiod");
        headHiddenColumns.add("handler");
        headHiddenColumns.add("dealdate");
        headHiddenColumns.add("bgmcontroldim");
        headHiddenColumns.add("adjustrule");
        headHiddenColumns.add("dataset");

        return headHiddenColumns;
    }

    /**
     * 调整单表处明细隐藏字段
     */
    public static List<String> getBgmDetailHiddenColumns() {
        // The BGM detail list hides period but keeps metric and budgetperiod, which
        // getBgmMustInputColumns requires.
        List<String> detailHiddenColumns = new ArrayList<>(16);
        detailHiddenColumns.add("ordersign");
        detailHiddenColumns.add("adjexplain");
        detailHiddenColumns.add("budgetdata");
        detailHiddenColumns.add("submitvalue");
        detailHiddenColumns.add("period");
        detailHiddenColumns.add("budgetbalance");
        detailHiddenColumns.add("defaultbailorg");

        return detailHiddenColumns;
    }


    /**
     * 根据模型获取自定义维度
     * @param modelId 模型ID
     * @return 自定义维度集合
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();

        // Only non-preset dimensions are kept, numbered in the order of getDimensionList. If the
        // model lists preset, custom A, preset, custom B, the keys are customdim1→A and
        // customdim2→B, so changing the dimension order changes which key maps to which dimension.
        Map<String, Dimension> customDimMap = new HashMap<>(dimensionList.size());

        int seq = 1;
        //遍历获取自定义维度集合
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimMap.put("customdim" + seq++, dimension);

            }
        }
        return customDimMap;
    }

    /**
     * 根据用户ID获取岗位、部门、公司
     */
    public static Map<String, String> getUserInfo(Long userid) {
        // Each id defaults to "0" and stays "0" when the user has no entry rows or a lookup finds
        // nothing.
        String positionId = "0";
        String departmentId = "0";
        String companyId = "0";
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
        DynamicObjectCollection userEntity = user.getDynamicObjectCollection("entryentity");
        if (userEntity != null && userEntity.size() > 0) {
            // Only the user's first entry row is used for position and department.
            DynamicObject userObj = userEntity.get(0);
            positionId = userObj.getString("position");
            DynamicObject dptObj = userObj.getDynamicObject("dpt");
            if (dptObj != null) {
                departmentId = dptObj.getString("id");
            }
            if (StringUtils.isNotEmpty(departmentId)) {
                // The company is the one OrgUnitServiceHelper resolves for the department id; its
                // "id" value is kept as text.
                Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(departmentId));
                if (companyMap != null) {
                    Object id = companyMap.get("id");
                    if (id != null) {
                        companyId = String.valueOf(id);
                    }
                }
            }
        }
        Map<String, String> userMap = new HashMap<>(3);
        userMap.put("position", positionId);
        userMap.put("department", departmentId);
        userMap.put("company", companyId);
        return userMap;
    }

    /**
     * 记录导入调整操作的日志
     */
    public static void saveOperateLog(Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
        // When nothing was saved the log is left unchanged; not even the ";" separator is
        // appended.
        if (savedBillobjs.size() == 0) {
            return;
        }
        logInfo.append(";");
        List<DynamicObject> billList = Lists.newArrayList(savedBillobjs);
        String billNumbers;

        // One bill gives its own number. Several bills give a range built from the first and last
        // numbers in the collection's iteration order; for bills X1, X2, X3 the range uses X1 and
        // X3.
        if (billList.size() == 1) {
            billNumbers = billList.get(0).getString("billno");
        } else {
            String firstBillNo = billList.get(0).getString("billno");
            String lastBillNo = billList.get(billList.size() - 1).getString("billno");
            //单据编号
            billNumbers = ResManager.loadResFormat("%1到%2", "OverallBudgetAdjustImportPlugin_14", "epm-eb-formplugin", firstBillNo, lastBillNo);
        }

        String desc = ResManager.loadResFormat("生成单据编号: %1", "OverallBudgetAdjustImportPlugin_15", "epm-eb-formplugin", billNumbers);
        logInfo.append(desc);
    }

    public static void setBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, Long modelId) {


        // A key that maps to a system dimension member tree, other than Sandbox, is limited to
        // this model and to members with level greater than 1.
        SysDimensionEnum enumByMemberTreemodel = SysDimensionEnum.getEnumByMemberTreemodel(baseDataKey);

        if (enumByMemberTreemodel != null && enumByMemberTreemodel != SysDimensionEnum.Sandbox) {
            qFilterList.add(new QFilter("model", "=", modelId));
            qFilterList.add(new QFilter("level", ">", 1));
        } else if ("eb_businessmodel".equals(baseDataKey) || "eb_dataset".equals(baseDataKey)) {
            qFilterList.add(new QFilter("model", "=", modelId));
        }

    }


    /**
     * 根据单据类型获取对应的自定义维度
     * eb不需要业务模型
     */
    public static Map<String, Dimension> getCustomDimMap(Long modelId, Long bizModelId) {

        Map<String, Dimension> customDimMap;
        // BG and BGM models take their custom dimensions from the business model; any other model
        // numbers every custom dimension of the whole model.
        if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
            customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        } else {
            customDimMap = getCustomDimsByModel(modelId);
        }
        return customDimMap;
    }

    /**
     * Groups the detail rows by dimension combination, then stamps each row with ordersign
     * "group:period" and copies adjustdata into finaldata. For example, rows (E1,A1,P1),
     * (E1,A1,P2) and (E2,A1,P1) with periods [P1,P2] get ordersign 0:1, 0:2 and 1:1.
     */
    public static void setHiddenEntryData(DynamicObjectCollection adjdetailentity, Long modelId, Map<String, Dimension> customDimMap, String periodKey,List<String> numberList) {
        //期间缓存
        List<String> periodNums = new ArrayList<>(adjdetailentity.size());
        //明细缓存
        Map<String, List<DynamicObject>> billDetailMap = new LinkedHashMap<>(adjdetailentity.size());
        //行自定义维度成员
        StringBuilder rowCustomDims;
        // Starts as the full map. For BG and BGM models it is replaced on every row by the
        // dimensions of that row's account dataset, so each row's key uses only its own dataset's
        // dimensions.
        Map<String, Dimension> rowCustomDimMap = customDimMap;

        for (DynamicObject billDetail : adjdetailentity) {
            //每一行数据的维度来区分，考虑到科目自定义维度
            rowCustomDims = new StringBuilder();
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            // Keys look like entity!!account!!, and custom dimension numbers follow, each preceded
            // by "!!".
            rowCustomDims.append(entityNumber).append("!!").append(accountNumber).append("!!");

            // For BG and BGM models the metric number goes directly after the trailing "!!", so
            // the key becomes entity!!account!!metric.
            if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
                String metricNumber = billDetail.getString("metric.number");
                rowCustomDims.append(metricNumber);
                Long accountId = billDetail.getLong("account.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            }

            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                //自定义维度对应的number
                String customDimKey = customDimEntry.getKey();
                DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                // A custom dimension with no value on this row adds nothing to the key.
                if (null != customDimObj) {
                    rowCustomDims.append("!!").append(customDimObj.getString("number"));

                }
            }

            //将每一行数据（维度相同）放在同一个缓存里面
            if (billDetailMap.containsKey(rowCustomDims.toString())) {
                List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                detailBillList.add(billDetail);

            } else {
                List<DynamicObject> detailBillList = new ArrayList<>(adjdetailentity.size());
                detailBillList.add(billDetail);
                billDetailMap.put(rowCustomDims.toString(), detailBillList);
            }

            // Distinct period numbers are collected in first-seen order; a period's position in
            // this list is the second part of ordersign.
            String periodNum = billDetail.getString(periodKey + ".number");
            if (!periodNums.contains(periodNum)) {
                periodNums.add(periodNum);
            }
        }
        //传入期间编码时以其顺序为准
        if(CollectionUtils.isNotEmpty(numberList)){
            // When a period order is supplied it replaces the collected one. A period missing from
            // it makes indexOf return -1, so ordersign ends in ":0".
            periodNums=numberList;
        }


        int i = 0;
        //为每条明细设置顺序号和最终数
        for (Map.Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()) {
            //同一组科目，同样的维度
            List<DynamicObject> billDetailList = billEntry.getValue();
            for (DynamicObject billDetail : billDetailList) {
                //获取期间
                String periodNumber = billDetail.getString(periodKey + ".number");
                // The position is stored one-based: index 0 becomes 1.
                int index = periodNums.indexOf(periodNumber);
                //设置顺序号，从小到大的
                billDetail.set("ordersign", i + ":" + (index + 1));
                //设置最终数
                billDetail.set("finaldata", billDetail.getString("adjustdata"));
            }
            // The group number rises once per distinct dimension combination, not once per row.
            i++;
        }
    }

    /**
     * 获取每一行数据的维度
     */
    public static String getRowCustomDim(DynamicObject billDetail, Long modelId, Map<String, Dimension> customDimMap) {
        //每一行数据的维度来区分，考虑到科目自定义维度
        StringBuilder rowCustomDims = new StringBuilder();
        // Builds the key period!!entity!!account!!metric and then the custom dimensions. Unlike
        // setHiddenEntryData it includes the period and always narrows the dimensions to the
        // account's dataset, whatever the model type.
        String periodKey = "period";
        if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
            periodKey = "budgetperiod";
        }
        String periodNumber = billDetail.getString(periodKey + ".number");
        //实体
        String entityNumber = billDetail.getString("entity.number");
        //科目
        String accountNumber = billDetail.getString("account.number");

        String metricNumber = billDetail.getString("metric.number");

        rowCustomDims.append(periodNumber).append("!!").append(entityNumber).append("!!")
                .append(accountNumber).append("!!")
                .append(metricNumber);

        // The account's dataset decides which custom dimensions are part of the key, so two rows
        // whose accounts belong to different datasets can include different dimensions.
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            //自定义维度对应的number
            String customDimKey = customDimEntry.getKey();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            //为了防止空指针异常
            if (null != customDimObj) {
                String number = customDimObj.getString("number");
                rowCustomDims.append("!!").append(number);
            }
        }
        return rowCustomDims.toString();
    }

    /**
     * 获取表体实体对象缓存
     *
     * @param adjdetail       明细实体
     * @param entryEntityKeys 需要查询的实体
     * @return id与对象的映射
     */
    public static Map<Object, DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail, List<String> entryEntityKeys) {
        // A null entry collection returns null rather than an empty map, so callers must check for
        // it.
        if (adjdetail == null) {
            return null;
        }
        Map<Object, DynamicObject> cacheDynamicObject = new HashMap<>(16);

        //按对象类型保存需要查询的所有id
        Map<DynamicObjectType, Set<Object>> needQueryObj = new HashMap<>(16);
        DynamicObjectType dynamicObjectType;
        // Referenced ids are gathered per object type, so each type is fetched with a single
        // loadFromCache call instead of once per row.
        for (DynamicObject dynamicObject : adjdetail) {
            for (String entryEntityKey : entryEntityKeys) {
                Object o = dynamicObject.get(entryEntityKey);
                if (o instanceof DynamicObject) {
                    dynamicObjectType = ((DynamicObject) o).getDynamicObjectType();
                    Object id = ((DynamicObject) o).get("id");
                    Set<Object> longs = needQueryObj.get(dynamicObjectType);
                    // A set is created the first time a type is seen and is stored back into the
                    // map after each add.
                    if (longs == null) {
                        longs = new HashSet<>(16);
                    }
                    longs.add(id);
                    needQueryObj.put(dynamicObjectType, longs);
                }
            }
        }

        for (Map.Entry<DynamicObjectType, Set<Object>> entry : needQueryObj.entrySet()) {
            DynamicObjectType key = entry.getKey();
            Set<Object> value = entry.getValue();
            //根据class和id查询对象，防止fzmember和member不同
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), key);
            cacheDynamicObject.putAll(objectDynamicObjectMap);
        }
        return cacheDynamicObject;
    }

    /**
     * 日志写入sheet
     */
    public static void writeLog2Sheet(Sheet sheet, Map<Integer, Set<String>> errorRow, boolean hasError) {
        // With no errors the sheet is not touched at all, not even the header.
        if (errorRow.isEmpty()) {
            return;
        }
        int lastRowNum = sheet.getLastRowNum();
        // Row 0 is created when missing so the header cell below always has a row to sit in.
        if (lastRowNum < 0 || sheet.getRow(0) == null) {
            sheet.createRow(0);
        }

        CellStyle redStyle = POIUtils.getErrorStyle(sheet.getWorkbook());
        // 设置样式
        redStyle.setWrapText(false);

        // When hasError is false, the columns are moved by one and column 0 is created fresh
        // below. When it is true, the existing first cell of row 0 is reused, so hasError means
        // the error column is already there.
        if (!hasError) {
            WriteExcelUtil.moveColumns(sheet, 0, 1);
        }

        // Column 0 is widened to hold long error text.
        sheet.setColumnWidth(0, 8000);

        Cell firstCell;
        if (hasError) {
            firstCell = sheet.getRow(0).getCell(0);
        } else {
            firstCell = sheet.getRow(0).createCell(0);
        }

        firstCell.setCellValue(ResManager.loadKDString("错误信息", "ImportLogger_1", "epm-eb-business",
                new Object[0]));
        // 以防生成文件不完整，获取文件最后的行号，如果大于该行就不写入错误信息
        final int endRowIndex = sheet.getLastRowNum();
        final StringBuilder sb = new StringBuilder();

        // For each row, the messages are joined with newlines and cut to maxInfoSize. For example,
        // three 400-character messages make 1203 characters, of which the first 1000 are kept.
        errorRow.forEach((rowIndex, infos) -> {
            if (rowIndex < 0 || rowIndex > endRowIndex) {
                return;
            }
            infos.forEach(infoStr -> sb.append(infoStr).append('\n'));

            final String errorInfo;
            if (sb.length() > maxInfoSize) {
                errorInfo = sb.substring(0, maxInfoSize);
            } else {
                errorInfo = sb.toString();
            }

            // Rows that do not exist in the sheet get no message. createCell(0) replaces whatever
            // cell was in column 0 of that row.
            Row row1 = sheet.getRow(rowIndex);
            if (row1 != null) {
                Cell cell = row1.createCell(0);
                if (cell != null) {
                    cell.setCellStyle(redStyle);
                    cell.setCellValue(errorInfo);
                }
            }
            // The builder is shared across rows, so it must be cleared here or each row would also
            // carry the previous rows' messages.
            sb.setLength(0);
        });
    }

    public static String getCustomDimNumber(String colKey, Map<String, Dimension> customDimMap) {
        String customDimNumber = "";
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            // The "." after the key stops "customdim1" from matching a column such as
            // "customdim10.number". With no match the result is an empty string.
            String customDimKey = customDimEntry.getKey() + ".";
            Dimension customDim = customDimEntry.getValue();
            if (colKey.startsWith(customDimKey)) {
                customDimNumber = customDim.getNumber();
                break;
            }
        }
        return customDimNumber;
    }


    public static void setBGMAndBGQueryFilter(List<QFilter> qFilterList, String baseDataKey, String colKey, Long modelId, Long bizModelId) {
        if ("epm_datatypemembertree".equals(baseDataKey)) {

            // Keeps only data type members whose longnumber starts with DataType!Budget.
            qFilterList.add(new QFilter("longnumber", "like", "DataType!Budget%"));
        } else if ("epm_versionmembertree".equals(baseDataKey)) {
            // Versions marked as actual are excluded.
            qFilterList.add(new QFilter("isactual", "!=", "1"));
        } else if ("epm_changetypemembertree".equals(baseDataKey)) {
            // These change types are always excluded. For BGM models, the leaf members under
            // ActualChanges are excluded too, when that member exists.
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");

            Member actualChangesMember = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
            //BGM加上ActualChanges的叶子结点不允许进行调整
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream()
                        .map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }

            qFilterList.add(new QFilter("number", "not in", noIn));
        } else if ("epm_entitymembertree".equals(baseDataKey)) {
            // The RatePreset entity member is excluded.
            qFilterList.add(new QFilter("number", "!=", "RatePreset"));
        } else if ("epm_userdefinedmembertree".equals(baseDataKey)) {
            // Limits the member tree to the custom dimension whose key prefixes colKey, using
            // getCustomDimMap so that BG and BGM models resolve through the business model. With
            // no match, the filter compares against an empty number.
            qFilterList.add(new QFilter("dimension.number", "=", getCustomDimNumber(colKey, getCustomDimMap(modelId, bizModelId))));
        } else if ("epm_metricmembertree".equals(baseDataKey)) {
            Set<String> metricMemNums = new HashSet<>(3);
            // Metrics are limited to the currency, non-monetary and rate data types.
            metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());
            ///bgm情况下分为币种数据和非币种数据
            qFilterList.add(new QFilter("datatype", "in", metricMemNums));
        }
    }

    public static Member getMember(String dimensionNumber, Long viewId, Long memberId, IModelCacheHelper modelCacheHelper) {

        Member member = modelCacheHelper.getMember(dimensionNumber, memberId);

        // viewId must not be null, because comparing it with 0 unboxes it. A non-zero view id
        // makes the member come from that view.
        if (viewId != 0) {
            //视图id不为0；说明该维度被使用
            member = modelCacheHelper.getMember(dimensionNumber, viewId, memberId);
        }
        return member;
    }


    public static void setEBQueryFilter(List<QFilter> qFilterList, String baseDataKey, String colKey, Long modelId) {
        // The EB variant only filters versions, entities and custom dimensions, and resolves
        // custom dimensions over the whole model.
        if ("epm_versionmembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("isactual", "!=", "1"));
        } else if ("epm_entitymembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("number", "!=", "RatePreset"));
        } else if ("epm_userdefinedmembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("dimension.number", "=", getCustomDimNumber(colKey, getCustomDimsByModel(modelId))));
        }

    }

    public static void scaleBigDecimal(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        //数值列统一保留2位小数
        for (ExcelCol col : entryGroup.getBaseCols().values()) {
            // Every base column's value is read, but only DecimalCol values are rewritten.
            Object val = col.getVal(entryRow);

            if (col instanceof DecimalCol) {
                // The value must be a numeric String: another type fails the cast, and text that
                // is not a number fails the BigDecimal parse.
                BigDecimal data = new BigDecimal((String) val);
                // A missing cell is created as blank so the rounded value always has somewhere to
                // go.
                Cell cell = row.getCell(col.getColIndex(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                //四舍五入精度
                cell.setCellValue(data.setScale(2, RoundingMode.HALF_UP).toString());
            }
        }
    }

    public static Map<String, List<Integer>> getRowCustomDimMap(Map<Integer, DynamicObject> detailObjMap, Long modelId, Map<String, Dimension> customDimMap) {
        //按每一行数据的维度组合保存对应的行号集合
        Map<String, List<Integer>> fileCustomDimMap = new HashMap<>(detailObjMap.size());
        for (Map.Entry<Integer, DynamicObject> entry : detailObjMap.entrySet()) {
            Integer key = entry.getKey();
            DynamicObject value = entry.getValue();
            String rowCustomDim = getRowCustomDim(value, modelId, customDimMap);

            List<Integer> integers = fileCustomDimMap.get(rowCustomDim);
            if (integers == null) {
                integers = new ArrayList<>(10);
            }
            integers.add(key);
            fileCustomDimMap.put(rowCustomDim, integers);
        }
        return fileCustomDimMap;
    }

    public static void downErrorFile(IFormView view, Map<String, Object> returnData, Map<Integer, Set<String>> errorRow, boolean hasError) {
        Object sheets = returnData.get("sheets");
        // Nothing is written or downloaded unless the import left a workbook under "sheets"; only
        // its first sheet receives the error messages.
        if (sheets != null) {
            Sheet sheet = ((Workbook) sheets).getSheetAt(0);
            AdjustImpExpUtil.writeLog2Sheet(sheet, errorRow, hasError);
            //按照流的方式下载到本地
            WriteExcelUtil.downFile(view, (Workbook) sheets, ResManager.loadKDString("调整明细分录引入错误信息.xlsx", "BaseEbAdjustBillEditPlugin_38", "epm-eb-formplugin", new Object[0]));
        }
    }

    public static Set<String> getAllAccountNumber(String entityNumber, DynamicObjectCollection adjustRuleInfo, Long modelId, Long bizModelId) {
        // A null rule list returns null.
        if (adjustRuleInfo == null) {
            return null;
        }

        Set<String> accountSet = new HashSet<>(16);
        Set<String> accountNumberSet = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        // The entity view of this business model is used to trim property-based entity ranges to
        // the members visible in it.
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());

        for (DynamicObject ruleDetail : adjustRuleInfo) {
            Set<String> entityMemSet = new HashSet<>(16);
            String entityMemberStr = ruleDetail.getString("entity");
            if (StringUtils.isNotEmpty(entityMemberStr)) {
                String[] dimMemberArr = entityMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    // Each ";"-separated entity item is expanded and the results are combined, so
                    // a rule's entity range is the union of its items.
                    Set<String> dimMemNums = getEntityMemberNumberSet(modelCacheHelper, memberPropCache, perDimMem, viewId);
                    entityMemSet.addAll(dimMemNums);
                }
                //未传入实体或实体在该规则的实体范围内时才取科目
                if (StringUtils.isEmpty(entityNumber) || entityMemSet.contains(entityNumber)) {
                    String dimMemberStr = ruleDetail.getString("account");

                    // An empty account range means every account of the rule's dataset. If such a
                    // rule has no dataset, the whole call returns null and discards the accounts
                    // already gathered.
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                        if (dataset == null) {
                            return null;
                        }
                        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                        //获取数据集下的所有科目的number
                        accountNumberSet.addAll(dimension.getAllMembersByDataSetId(dataset.getLong("id")).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                        continue;

                    }
                    String[] accMemberArr = dimMemberStr.split(";");
                    //保存科目里面的成员
                    accountSet.addAll(Arrays.asList(accMemberArr));
                    continue;

                }

            } else {
                // A rule without an entity range applies to any entity and is handled with the
                // same account rules as above.
                String dimMemberStr = ruleDetail.getString("account");
                if (StringUtils.isEmpty(dimMemberStr)) {
                    DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                    if (dataset == null) {
                        return null;
                    }
                    Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                    //获取数据集下的所有科目的number
                    accountNumberSet.addAll(dimension.getAllMembersByDataSetId(dataset.getLong("id")).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                    continue;

                }
                String[] accMemberArr = dimMemberStr.split(";");
                //保存科目里面的成员
                accountSet.addAll(Arrays.asList(accMemberArr));
            }

        }

        for (String dimMem : accountSet) {
            // Each item must hold a number and an integer scope separated by "!!". A missing part
            // throws ArrayIndexOutOfBoundsException, and a scope that is not a number throws
            // NumberFormatException.
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            int memScope = Integer.parseInt(dimMemArr[1]);
            // The cache expands the number and scope into members; a null result adds nothing.
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                accountNumberSet.addAll(memberNumbers);
            }

        }
        return accountNumberSet;

    }

    /**
     * 获取实体中的编码
     */
    public static Set<String> getEntityMemberNumberSet(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimMem, Long viewId) {
        // An item is either "number!!type" or "number!!type!!scope". The property type collects
        // the members that carry that property value, limited to the view; the member type expands
        // the number by scope. Any other type returns an empty set.
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        Set<String> dimMemNums = new HashSet<>(16);
        String[] dimMemArr = dimMem.split("!!");
        String memNum = dimMemArr[0];
        String type = dimMemArr[1];
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            // The property value is looked up by the entity dimension number, then "!", then the
            // item's number.
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber() + "!" + memNum);
            List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimension.getId(), propertyValue.getId());
            if (membersByPropValues != null) {
                Set<String> memberNumbers = membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                //只保留视图中存在的成员
                List<Member> allMembers = dimension.getAllMembers(viewId);
                Set<String> allMemberNumber = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                // retainAll keeps only the property members that also appear in the given view.
                memberNumbers.retainAll(allMemberNumber);
                dimMemNums.addAll(memberNumbers);

            }

        } else if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
            // Only member-type items have a third "!!" part, the scope, and it must be an integer.
            int memScope = Integer.parseInt(dimMemArr[2]);
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                dimMemNums.addAll(memberNumbers);
            }
        }

        return dimMemNums;
    }

    /**
     * 根据基本信息缓存自定义维度信息
     */
    public static DynamicInfoCollection getCustomDimsInfoCache(Long modelId, Long bizModelId) {
        // For each custom dimension it finds, the member whose number ends in None and whose
        // membersource is true is stored as defMemberId and defMemberNum.
        DynamicInfoCollection customDimInfo = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
        if (!customDimInfo.isEmpty()) {
            List<Object> id = customDimInfo.getAllValOfOneProp("id");
            List<Long> dimensions = new ArrayList<>(id.size());
            // Ids that cannot be converted become 0.
            id.forEach(e -> dimensions.add((Convert.toLong(e, 0L))));
            QFBuilder qb = new QFBuilder("dimension", "in", dimensions);
            qb.add("membersource", "=", true);
            qb.add("number", "like", "%None");
            DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree", "id,dimension,number", qb.toArray());

            //将空编码的成员id缓存
            for (DynamicObject member : defMembers) {
                String memberId = member.getString("id");
                String dimensionId = member.getString("dimension");
                // The info entry is matched by the dimension id as text. If a dimension has
                // several matching members, the last one read wins.
                DynamicInfoCollection.InfoObject infoOb = customDimInfo.getInfoByOneProp("id", dimensionId);
                infoOb.setValueByPropName("defMemberId", memberId);
                infoOb.setValueByPropName("defMemberNum", member.getString("number"));
            }

        }
        return customDimInfo;
    }

    /**
     * 根据调整规则和科目编码获取维度的不重复成员编码集合
     */
    public static Set<String> getAllCustomDimNumbers(String key, DynamicObjectCollection ruleDetailList, String accountNumber,
                                                     IModelCacheHelper modelCacheHelper, Long modelId, Long bizModelId) {

        // key names the rule field that holds the dimension's range. Rules whose account range
        // contains accountNumber contribute, and rules with no account range always contribute. If
        // a contributing rule leaves key empty, null is returned.
        Set<String> dimMemSet = new HashSet<>(16);
        Set<String> dimMemNums = new HashSet<>(16);
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache(modelId, bizModelId);
        // The info is serialized to Base64 once, and getCurrentDimNum deserializes it again for
        // each item.
        String customDimStr = SerializationUtils.serializeToBase64(customDimInfo);

        for (DynamicObject ruleDetail : ruleDetailList) {

            Set<String> accountMemSet = new HashSet<>(16);
            String accountMemberStr = ruleDetail.getString("account");
            if (StringUtils.isNotEmpty(accountMemberStr)) {
                String[] dimMemberArr = accountMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    String[] dimMemArr = perDimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memNum, memScope);
                    if (memberList != null) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        accountMemSet.addAll(memberNumbers);
                    }
                }
                //传入的科目在该规则的科目范围内时才取该维度配置
                if (StringUtils.isNotEmpty(accountNumber) && accountMemSet.contains(accountNumber)) {
                    String dimMemberStr = ruleDetail.getString(key);
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        return null;
                    }
                    String[] accMemberArr = dimMemberStr.split(";");
                    dimMemSet.addAll(Arrays.asList(accMemberArr));
                }

            } else {
                String dimMemberStr = ruleDetail.getString(key);
                if (StringUtils.isEmpty(dimMemberStr)) {
                    return null;
                }
                String[] accMemberArr = dimMemberStr.split(";");
                dimMemSet.addAll(Arrays.asList(accMemberArr));
            }
        }
        for (String dimMem : dimMemSet) {

            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            int memScope = Integer.parseInt(dimMemArr[1]);
            // The control key is "adj" plus key; for example, key customdim1 gives adjcustomdim1.
            // A key that does not contain "custom" gives a null dimension number.
            String currentDimNum = getCurrentDimNum("adj" + key, customDimStr);
            if (StringUtils.isEmpty(customDimStr)) {
                // When the serialized info is empty, the loop stops and returns only the numbers
                // gathered so far.
                return dimMemNums;
            }
            List<Member> memberList = modelCacheHelper.getMember(currentDimNum, memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                dimMemNums.addAll(memberNumbers);

            }
        }
        return dimMemNums;

    }

    /**
     * 根据属性获取另外一个属性的值
     */
    public static String getCurrentDimNum(String ctrlKey, String customDimStr) {
        String dimNum = null;
        // Only control keys containing "custom" are resolved: the number is read from the info
        // entry whose controlkey equals ctrlKey. Other keys return null.
        if (ctrlKey.contains("custom")) {
            DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
        }
        return dimNum;

    }

    /**
     * 维度对应的默认视图
     *
     * @param bizModelId 要区分业务模型的ID
     */
    public static Map<String, Long> getDimBaseViewMap(Long bizModelId) {

        // Maps each dimension number to the view id set on the business model's view entry;
        // entries without a view are skipped.
        Map<String, Long> dimBaseViewMap = new HashMap<>(16);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        DynamicObjectCollection viewentry = dynamicObject.getDynamicObjectCollection("viewentry");
        if (CollectionUtils.isNotEmpty(viewentry)) {
            for (DynamicObject dyObject : viewentry) {
                DynamicObject view = dyObject.getDynamicObject("view");
                if (view == null) {
                    continue;
                }
                // If two entries name the same dimension, the later one overwrites the earlier.
                dimBaseViewMap.put(dyObject.getDynamicObject("dimension").getString("number"), view.getLong("id"));
            }
        }
        return dimBaseViewMap;
    }
}
