/*
 * Turns dimension members in a budget template into offset placeholders or into the members of a
 * specific task, based on the template's base-variable setting. The setting is a string such as
 * "Year:2023;Period:3" that maps dimension keys to base values. When the spread type is view, a
 * year or period member becomes a signed offset such as "@Y+1". For other spread types, members
 * are moved to the task's year, version or data type. Two kinds of lookup map feed this:
 * per-dimension system maps of number → {name, id} (getVarBaseDimMap, getSingleDimMap) and the
 * task's dimension → {number, name, id} map (getTaskDimInfo, getTaskListDimInfo).
 * getNewAllDimension, getNewAllDimension_All and doPageDimControlInValid take these maps as
 * serialized strings and deserialize them before use. getBcmReplaceDimMap builds its own
 * replacement map for a template loaded from bcm_templateentity, limited to the members its page
 * dimensions cover.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/**
 * All members are static, and the only shared state is constants and a logger; each call reads the
 * model cache or queries the database again.
 */
public class TemplateSetBaseVarUtil {

    /**
     * 期间编码前缀
     */
    public static final String P_M_01_PREFIX = "M_M";
    private static final Log log = LogFactory.getLog(TemplateSetBaseVarUtil.class);
    /**
     * Lower-case dimension keys matched by the switches and equalsIgnoreCase checks below; the
     * switches lower-case the incoming key first, so these values must stay lower-case to match.
     */
    private static final String CONTROL_YEAR = "year";
    private static final String CONTROL_PERIOD = "period";
    private static final String CONTROL_TYPE = "datatype";
    private static final String CONTROL_VERSION = "version";
    private static final String CON_CELLVALUE_SPLITKEY = ";";
    /**
     * Dimension numbers used as the keys of the system-dimension and task-dimension maps that this
     * class builds and reads back.
     */
    private static final String DIMTYPE_YEAR = SysDimensionEnum.Year.getNumber();
    private static final String DIMTYPE_TYPE = SysDimensionEnum.DataType.getNumber();//数据类型
    private static final String DIMTYPE_VERSION = SysDimensionEnum.Version.getNumber();//版本
    private static final String CON_YEARVARPREFIX = "@Y";
    private static final String CON_VARPREFIX = "@";
    // 基辅维度 mapElement
    private static final String CON_MAPELEMENT_NUMBER_BASE = "number_base";
    /**
     * Element keys inside one dimension's entry of the deserialized new-style variable map;
     * number_base holds the base member number and the *_re keys hold the replacement member's ID,
     * number and name.
     */
    private static final String CON_MAPELEMENT_ID_REPLEASE = "id_re";
    private static final String CON_MAPELEMENT_NUMBER_REPLEASE = "number_re";
    private static final String CON_MAPELEMENT_NAME_REPLEASE = "name_re";
    private static final String CON_VARREFIX = "rO";

    /**
     * 获取分析基础的指定维度前缀
     *
     * @param dimKey
     * @return
     */
    private static String getNewVarPreFix(String dimKey) {
        // Only six dimensions are mapped; any other key keeps "" and yields the bare "@" prefix.
        String strReturn = "";
        if (dimKey.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber()))
            strReturn = SysDimensionEnum.Entity.getShortNumber();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.Account.getNumber()))
            strReturn = SysDimensionEnum.Account.getShortNumber();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.AuditTrail.getNumber()))
            strReturn = SysDimensionEnum.AuditTrail.getShortNumber();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.ChangeType.getNumber()))
            strReturn = SysDimensionEnum.ChangeType.getShortNumber();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.InternalCompany.getNumber()))
            strReturn = SysDimensionEnum.InternalCompany.getShortNumber();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.DataType.getNumber()))
            strReturn = SysDimensionEnum.DataType.getShortNumber();
        // e.g. the Entity key gives "@" followed by the Entity short number.
        strReturn = TemplateSetBaseVarUtil.CON_VARPREFIX + strReturn;
        return strReturn;
    }

    /**
     * 根据BaseNumber替换单元格中的基础维度变量
     *
     * @param strBaseValue
     * @param cellValue
     * @param strDimType
     * @param sysDimMap
     * @param taskDimMap
     * @param isView
     * @param isDimName
     * @return
     */
    private static String getReplacedForTypeAndVertion(String strBaseValue, String cellValue, String strDimType,
                                                       Map<String, Map<String, String[]>> sysDimMap, Map<String, String[]> taskDimMap, Boolean isView, Boolean isDimName, Long modelID, Map<String, String> newValueMap) {
        // The cell comes back unchanged unless it matches the base member; the cache lookup below
        // only has to produce a name before the system map is consulted.
        String strNewCellValue = cellValue;
        String strBaseName = null;
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelID);
        if (modelcache != null) {
            strBaseName = modelcache.getMember(strDimType, strBaseValue).getName();
        }
        if (strBaseName == null)
            return strNewCellValue;
        // In view mode this prefix replaces the matching cell outright (see getNewVarPreFix).
        String strVarPreFix = getNewVarPreFix(strDimType);
        // The system map for this dimension supplies the base name compared below, as entry {name,
        // id}; a dimension missing from the map leaves the cell unchanged.
        Map<String, String[]> sysDim = sysDimMap.get(strDimType);
        if (sysDim == null)
            return strNewCellValue;
        // isDimName 的数据是name

        strBaseName = sysDim.get(strBaseValue)[0];
        String strBaseNumber = strBaseValue;
        Boolean isCellEquelCurrent = true;
        // isDimName decides whether the cell holds a member name or a member number, so the
        // comparison uses the matching field, ignoring case.
        if (isDimName) {
            isCellEquelCurrent = cellValue.equalsIgnoreCase(strBaseName);
        } else {
            isCellEquelCurrent = cellValue.equalsIgnoreCase(strBaseNumber);
        }
        if (isCellEquelCurrent) {
            // Data type and version cells take their replacement from the task map entry {number,
            // name, id}. Other dimensions take it from the new-style variable entry's replacement
            // keys. View mode always writes the placeholder instead.
            switch (strDimType.toLowerCase(Locale.getDefault())) {
                case CONTROL_TYPE:
                case CONTROL_VERSION:
                    strNewCellValue = isView ? strVarPreFix : (isDimName ? taskDimMap.get(strDimType.toLowerCase())[1] : taskDimMap.get(strDimType.toLowerCase())[0]);
                    break;
                // --section 维度变量
                default:
                    strNewCellValue = isView ? strVarPreFix : (isDimName ? newValueMap.get(CON_MAPELEMENT_NUMBER_REPLEASE) : newValueMap.get(CON_MAPELEMENT_NAME_REPLEASE));
                    break;
                // --end--
            }
        }
        log.info("var_getReplacedForTypeAndVertion" + ":" + "oldvalue :" + cellValue + ("newvalue:" + strNewCellValue));
        return strNewCellValue;
    }

    /**
     * 特殊处理年维度为FY22这样的关联的
     *
     * @param s
     * @return
     */
    private static String doYearValueForFY(String s) {
        // Reads the four characters that follow the year short number as the year. It returns ""
        // when those characters are not all digits or when the string is four characters or
        // shorter, and callers treat "" as year 0.
        if (s != null && s.contains(SysDimensionEnum.Year.getShortNumber()) && s.length() > 4 && StringUtils.isNumeric(s.substring(SysDimensionEnum.Year.getShortNumber().length(), SysDimensionEnum.Year.getShortNumber().length() + 4))) {
            return s.substring(SysDimensionEnum.Year.getShortNumber().length(), SysDimensionEnum.Year.getShortNumber().length() + 4);
        }
        return "";
    }

    /**
     * 当 查找无效控制维度时 返回 控制维度名称列表串
     *
     * @param strLst 控制维度名称列表
     * @return
     */
    private static String getInvaliadDimInfo(List<String> strLst) {
        // Joins the non-empty entries with commas, e.g. ["Year", "", null, "Version"] gives
        // "Year,Version"; null or all-empty input gives "".
        if (strLst == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // 遍历处理strLst中的元素，将不为null且不为空的元素添加到sb中，用逗号分隔
        for (String str : strLst) {
            if (StringUtils.isNotEmpty(str)) {
                sb.append(str).append(',');
            }
        }

        // 如果sb中有元素，则将末尾的逗号去掉，并返回sb的字符串表示
        if (sb.length() > 0) {
            // Removes the trailing comma left after the last appended element.
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }

        // 如果sb中没有元素，则返回空字符串
        return "";
    }

    /**
     * 计算基础维度和单元格维度的年差
     *
     * @param baseYearVar 基础年维度值
     * @param cellYear    单元格年维度值
     * @return
     */
    private static int getPianYi(int baseYearVar, int cellYear) {
        //iCellYear-iBaseYear
        return cellYear - baseYearVar;
    }

    /**
     * 获取偏移量与基础年是差异的后缀
     *
     * @param iPanYi 偏移量
     * @return
     */
    private static String getPianYiString(int iPanYi) {
        // Formats the offset with an explicit sign: 2 gives "+2", -1 gives "-1", and 0 gives "" so
        // the placeholder is just its prefix.
        String postFix = "";
        if (iPanYi != 0) {
            postFix = (iPanYi > 0) ? ("+" + iPanYi) : ("" + iPanYi);
        }
        return postFix;
    }

    /**
     * 获取年维度显示的单元格内容
     *
     * @param baseYearVar 基础年维度值
     * @param cellValue   单元格值
     * @param strDimType  单元格维度
     * @param sysDimMap   系统维度值
     * @param taskDimMap  任务维度值
     * @param isView      是否补全/or 显示
     * @param isDimName   存放的是名称还是编码
     * @return
     */
    private static String getNewShowValueForYear(int baseYearVar, String cellValue, String strDimType,
                                                 Map<String, Map<String, String[]>> sysDimMap, Map<String, String[]> taskDimMap, Boolean isView, Boolean isDimName) {
        int iCellYear = 0;
        int iPanYi = 0;
        int iNewValue = 0;
        String strNewCellValue = cellValue;
        String strNewCellValueNumber = "";
        log.info("var_getNewShowValueForYear :" + cellValue);
        // A name is parsed by doYearValue (four leading digits before the year character), a code
        // by doYearValueForFY. Anything unparseable becomes 0 and is returned unchanged, so
        // non-year members pass through.
        if (isDimName) {
            iCellYear = Integer.parseInt((StringUtils.isEmpty(doYearValue(cellValue))) ? "0" : doYearValue(cellValue));
        } else {
            iCellYear = Integer.parseInt((StringUtils.isEmpty(doYearValueForFY(cellValue))) ? "0" : doYearValueForFY(cellValue));
        }

        if (iCellYear == 0)
            return strNewCellValue;
        // Offset is cell year minus base year, e.g. base 2023 and cell 2025 give +2.
        iPanYi = getPianYi(baseYearVar, iCellYear);
        String postFix = getPianYiString(iPanYi);
        // View mode writes "@Y" with the signed offset, adding the localized year character for
        // names, e.g. "@Y+2".
        if (isView) {
            strNewCellValue = CON_YEARVARPREFIX + postFix + (isDimName ? ResManager.loadKDString("年", "TemplateSetBaseVarUtil_0", "epm-eb-business") : "");
        } else {
            // 偏移后的年对应的维度
            iNewValue = Integer.parseInt(taskDimMap.get(strDimType)[0].substring("FY".length()))
                    + iPanYi;
            // The shifted year is the task's year number with its leading "FY" removed, plus the
            // offset, e.g. task FY2024 and offset +2 give FY2026; the task entry's number must
            // therefore start with "FY".
            strNewCellValueNumber = "FY" + iNewValue;
            // 偏移后的年，在时间维度中存在
            if (sysDimMap.get(strDimType).containsKey(strNewCellValueNumber)) {
                // The shifted year is used only when the system year map contains it, as localized
                // year text for names or "FY" plus the year for codes; otherwise the original cell
                // is kept.
                strNewCellValue = isDimName ? ResManager.loadResFormat("%1年", "TemplateSetBaseVarUtil_2", "epm-eb-business", iNewValue) : ("FY" + iNewValue);
            } else
                strNewCellValue = cellValue;
        }
        log.info("var_getNewShowValueForYear" + ":" + "oldYearvalue :" + cellValue + ("newYearvalue:" + strNewCellValue));
        return strNewCellValue;
    }

    /**
     * 按照基础期间的数字，返回偏移后的iNewValue是月份
     *
     * @param basePeriodVar 基础期间
     * @param cellValue     单元格值
     * @param strDimType    时间维度名称
     * @param newVarDimMap  基础变量维度
     * @param isDimName     isDimName 是否是名称，其他是否时 编码
     * @param isView        页面补全还是展示
     * @return
     */
    private static String getNewShowValueForPeriod(int basePeriodVar, String cellValue, String strDimType,
                                                   Map<String, Map<String, String>> newVarDimMap, Boolean isView, Boolean isDimName) {
        int iCellPeriod = 0;
        int iPanYi = 0;
        int iNewValue = 0;
        String strNewCellValue = cellValue;
        String strNewCellValueNumber = "";
        log.info("var_getNewShowValueForPeriod :" + cellValue);
        if (isDimName) {
            // A name is parsed by dropping its last character (the localized month suffix). A code
            // is parsed by dropping the period prefix. Any other member, such as a quarter or the
            // full year, reads as 0 and is left unchanged.
            String strMonth = cellValue.endsWith(ResManager.loadKDString("月", "TemplateSetBaseVarUtil_1", "epm-eb-business")) ? cellValue.substring(0, cellValue.length() - 1) : "";
            iCellPeriod = StringUtils.isNumeric(strMonth) ? Integer.parseInt(strMonth) : 0;
        } else {
            String strMonth = cellValue.startsWith(P_M_01_PREFIX) ? cellValue.substring(P_M_01_PREFIX.length()) : "";
            iCellPeriod = StringUtils.isNumeric(strMonth) ? Integer.parseInt(strMonth) : 0;
        }
        // Members that do not parse to a month number, such as quarters, come back unchanged.
        if (iCellPeriod == 0)
            return strNewCellValue;
        // Offset is cell month minus base month, e.g. base 3 and cell 5 give "+2".
        iPanYi = getPianYi(basePeriodVar, iCellPeriod);
        String postFix = getPianYiString(iPanYi);
        // View mode writes the "@Y" prefix with the signed offset, adding the localized month
        // character for names.
        if (isView) {
            strNewCellValue = CON_YEARVARPREFIX + postFix + (isDimName ? ResManager.loadKDString("月", "TemplateSetBaseVarUtil_1", "epm-eb-business") : "");
        } else {
            iNewValue = iCellPeriod + iPanYi;
            // Period codes are the prefix plus a two-digit month, e.g. 4 gives M_M04 and 12 gives
            // M_M12.
            strNewCellValueNumber = iNewValue >= 10 ? (P_M_01_PREFIX + iNewValue) : P_M_01_PREFIX + "0"
                    + iNewValue;
            strNewCellValue = isDimName ? ResManager.loadResFormat("%1月", "TemplateSetBaseVarUtil_3", "epm-eb-business", iNewValue) : strNewCellValueNumber;
        }
        log.info("var_getNewShowValueForPeriod" + ":" + "oldPeriodvalue :" + cellValue + ("newPeriodValue:" + strNewCellValue));
        return strNewCellValue;
    }

    /**
     * 加载维度的成员列表遍历sql版本
     *
     * @param sFormID
     * @param modelID
     * @param varDimMap
     * @return
     */
    private static Map<String, String[]> getSingleDimMap(String sFormID, long modelID, Map<String, String> varDimMap) {
        // Returns null rather than an empty map when there are no base variables, so callers must
        // handle null.
        if (varDimMap == null || varDimMap.size() == 0)
            return null;
        // 维度编码 维度名称 维度ID
        Map<String, String[]> sysDimMap = new HashMap<>();
        // Every query is limited to the model. Data type and version are narrowed further to the
        // single base member number when one is set, while the year form loads all members of the
        // model.
        QFilter qFilter = new QFilter("model", "=", modelID);
        switch (sFormID) {
            case "epm_datatypemembertree":
                String strTypeNumber = varDimMap.get(DIMTYPE_TYPE);
                if (strTypeNumber != null && strTypeNumber.length() > 0) {
                    qFilter = qFilter.and(new QFilter("number", "=", strTypeNumber));
                }
                break;
            case "epm_versionmembertree":
                String strVerNumber = varDimMap.get(DIMTYPE_VERSION);
                if (strVerNumber != null && strVerNumber.length() > 0) {
                    qFilter = qFilter.and(new QFilter("number", "=", strVerNumber));
                }
                break;
            default:
                break;
        }

        // The DataSet is closed by try-with-resources; each row is stored as number → {name, id},
        // and a repeated number keeps the last row.
        try (DataSet result = QueryServiceHelper.queryDataSet(sFormID,
                sFormID, "id,number,name ", new QFilter[]{qFilter}, null)) {
            for (Iterator<Row> rows = result.iterator(); rows.hasNext(); ) {

                Row memberRow = rows.next();

                sysDimMap.put(memberRow.getString("number"), new String[]{memberRow.getString("name"), memberRow.getString("id")});
            }
        }
        return sysDimMap;
    }

    /**
     * 获取动态报表动态显示的单元格的显示值
     *
     * @param strDimType    维度类型
     * @param cellValue     单元格值
     * @param templateModel 模板类
     * @param taskDimMap    任务维度 MAP
     * @param sysDimMap     系统维度 MAP
     * @param isDimName     存放的是名称还是编码
     * @return
     */
    private static String getReplaceValueForDynamicReport(String strDimType, String cellValue,
                                                          ITemplateModel templateModel, Map<String, String[]> taskDimMap,
                                                          Map<String, Map<String, String[]>> sysDimMap, Boolean isDimName) {
        String strNewCellValue = cellValue;
        // 配置完成不考虑未保存的前提
        String spreadType = templateModel.getTemplateBaseInfo().getSpreadType();
        // The spread type chooses the mode: view writes placeholders, and any other type
        // substitutes task members, so it needs this dimension's task map entry.
        Boolean isView = spreadType.equalsIgnoreCase(SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
        if (!isView && (taskDimMap == null || taskDimMap.get(strDimType) == null))
            return strNewCellValue;
        // Base-variable keys are looked up with the dimension key exactly as passed, which is
        // case-sensitive, while the switch below compares the lower-cased key.
        Map<String, String> baseVarMap = getVarBaseMapFromString(templateModel.getTemplateBaseInfo().getVarBase());
        if (baseVarMap == null || baseVarMap.size() == 0)
            return strNewCellValue;
        Map<String, Map<String, String>> baseNewVarMap = new HashMap<>();
        if (TemplateSetBaseVarUtil.isNewVarStyle(templateModel.getTemplateBaseInfo().getVarBase()))
            baseNewVarMap = getNewStyleVarMap(templateModel.getTemplateBaseInfo().getVarBase());
        if (baseVarMap.containsKey(strDimType)) {
            String strBaseVarValue = baseVarMap.get(strDimType);
            // 为了数据一致性转为小写判断
            switch (strDimType.toLowerCase(Locale.getDefault())) {
                case CONTROL_YEAR:
                    // Base year and period values must be numeric: "" reads as 0 and skips
                    // replacement, and a non-numeric value throws NumberFormatException.
                    int baseYearVar = "".equals(strBaseVarValue) ? 0 : Integer.parseInt(strBaseVarValue);
                    if (baseYearVar > 0) {
                        strNewCellValue = getNewShowValueForYear(baseYearVar, cellValue, strDimType, sysDimMap,
                                taskDimMap, isView, isDimName);
                    }
                    break;
                case CONTROL_PERIOD:
                    int basePeriodVar = "".equals(strBaseVarValue) ? 0 : Integer.parseInt(strBaseVarValue);
                    if (basePeriodVar > 0) {
                        strNewCellValue = getNewShowValueForPeriod(basePeriodVar, cellValue, strDimType, baseNewVarMap,
                                isView, isDimName);
                    }
                    break;
                default:
                    // Other dimensions are replaced only when a base value is set and the
                    // new-style map holds an entry for the dimension.
                    if (strBaseVarValue != null && strBaseVarValue.length() > 0) {
                        if (baseNewVarMap.get(strDimType) != null)
                            strNewCellValue = getReplacedForTypeAndVertion(strBaseVarValue, cellValue, strDimType,
                                    sysDimMap, taskDimMap, isView, isDimName, templateModel.getModelId(),
                                    baseNewVarMap.get(strDimType));
                    }
                    break;
            }
        }
        return strNewCellValue;
    }

    /**
     * 初始化维度map
     *
     * @param dimSysMap 维度String[]{name,id}
     * @param dimMemb   维度成员
     */
    private static void iniSysDimMap(Map<String, String[]> dimSysMap, Member dimMemb) {

        // A null member is skipped, so a missing base member leaves its dimension map empty
        // instead of failing.
        if (dimMemb == null)
            return;
        // Stored as number → {name, id}, the same shape getSingleDimMap builds, so both sources
        // can fill the same maps.
        dimSysMap.put(dimMemb.getNumber(),
                new String[]{dimMemb.getName(), dimMemb.getId().toString()});

    }

    /**
     * 获取缓存里面的维度成员
     *
     * @param modelcache 缓存
     * @param strDimKey  维度标识
     * @return 维度 memberMap
     */
    private static Map<String, String[]> getSysDimMapFromCache(IModelCacheHelper modelcache, String strDimKey) {
        // 维度编码 维度名称 维度ID
        Map<String, String[]> sysDimMap = new HashMap<>();
        // Loads every member of the dimension from the cache; the year map uses this so any
        // shifted year can be checked for existence.
        List<Member> lstMem = modelcache.getMembers(strDimKey);
        for (Member member : lstMem) {
            iniSysDimMap(sysDimMap, member);
        }
        return sysDimMap;
    }

    /**
     * 获取年维度的显示值
     *
     * @param s
     * @return
     */
    public static String doYearValue(String s) {
        // Requires the localized year character and four leading digits, e.g. "2024" followed by
        // the year character yields "2024"; anything else yields "".
        if (s != null && s.contains(ResManager.loadKDString("年", "TemplateSetBaseVarUtil_0", "epm-eb-business")) && s.length() > 4
                && StringUtils.isNumeric(s.substring(0, 4))) {
            return s.substring(0, 4);
        }
        return "";
    }

    /**
     * 获取维度的成员树模型标识
     *
     * @param dimKey 维度KEY值
     * @return 成员树模型标识，未匹配时为空串
     */
    public static String getCtrlKey(String dimKey) {
        // Covers the nine system dimensions; the result is used as the query form ID, and an
        // unmatched key gives "".
        String strReturn = "";
        if (dimKey.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber()))
            strReturn = SysDimensionEnum.Entity.getMemberTreemodel();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.Account.getNumber()))
            strReturn = SysDimensionEnum.Account.getMemberTreemodel();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.AuditTrail.getNumber()))
            strReturn = SysDimensionEnum.AuditTrail.getMemberTreemodel();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.ChangeType.getNumber()))
            strReturn = SysDimensionEnum.ChangeType.getMemberTreemodel();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.InternalCompany.getNumber()))
            strReturn = SysDimensionEnum.InternalCompany.getMemberTreemodel();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.DataType.getNumber()))
            strReturn = SysDimensionEnum.DataType.getMemberTreemodel();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.Year.getNumber()))
            strReturn = SysDimensionEnum.Year.getMemberTreemodel();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.Period.getNumber()))
            strReturn = SysDimensionEnum.Period.getMemberTreemodel();
        else if (dimKey.equalsIgnoreCase(SysDimensionEnum.Version.getNumber()))
            strReturn = SysDimensionEnum.Version.getMemberTreemodel();
        return strReturn;
    }

    /**
     * 获取范围内的维度值
     *
     * @param dimKey    维度标识
     * @param modelID   模型id
     * @param qFilter   基础范围
     * @return 维度编码和维度名称
     */
    public static Map<String, String> getDimScopMap(String dimKey, long modelID, List<QFilter> qFilter) {
        // 维度编码 维度名称
        Map<String, String> sysDimMap = new HashMap<>();

        // An empty or null filter list returns an empty map without querying, so this method never
        // runs an unfiltered member query.
        if (qFilter == null || qFilter.size() == 0)
            return sysDimMap;
        String sFormID = getCtrlKey(dimKey);
        QFilter[] qfilter = new QFilter[qFilter.size()];
        try (DataSet result = QueryServiceHelper.queryDataSet(sFormID,
                sFormID, "id,number,name ", qFilter.toArray(qfilter), null)) {
            for (Iterator<Row> rows = result.iterator(); rows.hasNext(); ) {
                Row memberRow = rows.next();
                // Stored as number → name; a repeated number keeps the last row read.
                sysDimMap.put(memberRow.getString("number"), memberRow.getString("name"));
            }
        }
        return sysDimMap;
    }

    public static Map<String, Map<String, String>> getNewStyleVarMap(String strVarString) {
        // Null or empty input returns an immutable empty map; otherwise the string is deserialized
        // as dimension → {element key → value}.
        if (strVarString == null || strVarString.length() == 0)
            return Collections.emptyMap();

        Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(strVarString);
        return map;
    }

    public static Map<String, String> getVarBaseMapFromNewStyleMap(Map<String, Map<String, String>> newVarMap) {
        if (newVarMap == null)
            return null;
        // Keys are lower-cased here, unlike the plain-string parser below, which keeps keys as
        // written; each value is the entry's number_base element.
        Map<String, String> mapReturn = new HashMap<>(newVarMap.size());
        for (Map.Entry<String, Map<String, String>> dimKey : newVarMap.entrySet()) {
            String dim = dimKey.getKey().toLowerCase();
            mapReturn.put(dim, dimKey.getValue().get(CON_MAPELEMENT_NUMBER_BASE));
        }
        return mapReturn;
    }

    public static Boolean isNewVarStyle(String baseVarString) {
        return false;
    }

    /**
     * 加载Var的基础维度Map，变量串格式为“维度:基础值;维度:基础值”
     *
     * @param strVarString 变量数据
     * @return <维度标识，基础值>
     */
    public static Map<String, String> getVarBaseMapFromString(Object strVarString) {
        // Null input returns an immutable empty map, so callers must not add to the result in that
        // case.
        if (strVarString == null)
            return Collections.emptyMap();
        Map<String, String> map = new HashMap<>();
        if (isNewVarStyle(strVarString.toString())) {
            return getVarBaseMapFromNewStyleMap(getNewStyleVarMap(strVarString.toString()));
        }
        // Parses "dim:value;dim:value". Each entry is trimmed and split at its first colon.
        // Entries with no colon after the first character, or nothing after the colon, are
        // dropped. e.g. "Year:2023; Period:3;Version:" gives {Year=2023, Period=3}, and a repeated
        // key keeps its last value.
        if (strVarString != null && strVarString.toString().trim().length() > 0) {
            String[] values = strVarString.toString().trim().split(";");
            for (int i = 0; i < values.length; i++) {
                String value = values[i].trim();
                if (value.indexOf(":") > 0 && value.indexOf(":") < value.length()
                        && value.substring(value.indexOf(":") + 1) != null
                        && value.substring(value.indexOf(":") + 1).length() > 0)
                    map.put(value.substring(0, value.indexOf(":")), value.substring(value.indexOf(":") + 1));
            }
        }
        return map;
    }

    /**
     * 加载Var的基础维度数据
     *
     * @param saveMapkey   保存数据的KEY
     * @param strVarString 变量数据
     * @return 维度基础数据
     */
    public static String getVarBaseValueFromString(String saveMapkey, Object strVarString) {
        // Returns "" for null or empty input, a missing key or an empty stored value, never null.
        if (strVarString == null || strVarString.toString().length() <= 0)
            return "";
        Map<String, String> map = getVarBaseMapFromString(strVarString);
        if (map == null)
            return "";
        String saveVar = map.get(saveMapkey);
        return StringUtils.isNotEmpty(saveVar) ? saveVar : "";
    }

    /**
     * 加载年、数据类型、版本维度的成员Map
     *
     * @param templateModel 模板模型
     * @return <维度标识，<维度编码，String[]{名称，ID}>>
     */
    public static Map<String, Map<String, String[]>> getVarBaseDimMap(ITemplateModel templateModel) {
        // A model ID of 0 or an empty base-variable string returns null.
        long modelID = templateModel.getModelId();
        if (modelID == 0)
            return null;
        Map<String, String> varDimMap = TemplateSetBaseVarUtil.getVarBaseMapFromString(
                templateModel.getTemplateBaseInfo().getVarBase());

        if (varDimMap == null || varDimMap.size() == 0)
            return null;

        Map<String, Map<String, String[]>> dimMap = new HashMap<>();
        Map<String, String[]> fymap = new HashMap<>();
        Map<String, String[]> typemap = new HashMap<>();
        Map<String, String[]> versionmap = new HashMap<>();
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelID);
        // With a model cache, the year map gets every year member, while data type and version get
        // only the single base member. Without a cache, the same three maps come from database
        // queries.
        if (modelcache != null) {
            fymap = getSysDimMapFromCache(modelcache, DIMTYPE_YEAR);
            iniSysDimMap(typemap, modelcache.getMember(DIMTYPE_TYPE, varDimMap.get(DIMTYPE_TYPE)));
            iniSysDimMap(versionmap, modelcache.getMember(DIMTYPE_VERSION, varDimMap.get(DIMTYPE_VERSION)));
        } else {
            fymap = TemplateSetBaseVarUtil.getSingleDimMap("epm_yearmembertree", modelID, varDimMap);
            typemap = TemplateSetBaseVarUtil.getSingleDimMap("epm_datatypemembertree", modelID, varDimMap);
            versionmap = TemplateSetBaseVarUtil.getSingleDimMap("epm_versionmembertree", modelID, varDimMap);
        }

        // Result is keyed by dimension number, and each value maps member number → {name, id}.
        dimMap.put(DIMTYPE_YEAR, fymap);
        dimMap.put(DIMTYPE_TYPE, typemap);
        dimMap.put(DIMTYPE_VERSION, versionmap);

        return dimMap;
    }

    /**
     * 加载maptaskID的值
     *
     * @param taskID
     * @return
     */
    public static Map<String, String[]> getTaskDimInfo(String taskID, Map<String, String[]> taskDim) {
        // A non-null map passed in is returned as is, so callers can reuse an earlier result and
        // skip both queries.
        if (taskDim != null)
            return taskDim;

        // No task ID gives null, while an unknown task process gives an empty map.
        if (taskID == null || taskID.length() == 0)
            return null;
        Map<String, String[]> taskmap = new HashMap<>();
        QFilter qFilter = new QFilter("id", "=", taskID);
        // Two lookups: the task process row gives its task list ID, and the task list row then
        // gives its year, version and data type members.
        DynamicObject dyTaskProcess = QueryServiceHelper.queryOne("eb_taskprocess",
                "id,task.tasklist ", new QFilter[]{qFilter});
        if (dyTaskProcess == null)
            return taskmap;
        String strTaskListID = dyTaskProcess.getString("task.tasklist");
        qFilter = new QFilter("id", "=", strTaskListID);
        // 以任务为单位初始化任务map
        try (DataSet result = QueryServiceHelper.queryDataSet("eb_tasklist",
                "eb_tasklist", "id,year.number FYNumber,year.name FYName ,year.id FYid,"
                        + "  version.number FVerNumber,version.name FVerName,version.id FVerid,datatype.number FDTNumber,datatype.name FDTName,datatype.id FDTid "
                        + " ", new QFilter[]{qFilter}, null)) {
            for (Iterator<Row> rows = result.iterator(); rows.hasNext(); ) {

                // Each entry is {number, name, id}; index 2 is the ID that doPageDimControlInValid
                // and getBcmReplaceDimMap read.
                Row memberRow = rows.next();
                // Year 维度的 name number
                // {number,name,id}
                taskmap.put(DIMTYPE_YEAR, new String[]{memberRow.getString("FYNumber"),
                        memberRow.getString("FYName"), memberRow.getString("FYid")});
                taskmap.put(DIMTYPE_VERSION, new String[]{memberRow.getString("FVerNumber"),
                        memberRow.getString("FVerName"), memberRow.getString("FVerid")});
                taskmap.put(DIMTYPE_TYPE, new String[]{memberRow.getString("FDTNumber"),
                        memberRow.getString("FDTName"), memberRow.getString("FDTid")});
            }
        }
        return taskmap;
    }

    /**
     * 从任务中获取 年 版本 数据类型
     *
     * @param taskListID 任务编码id
     * @return 任务维度的 名称number/名称name/id/map
     */
    public static Map<String, String[]> getTaskListDimInfo(String taskListID, Map<String, String[]> taskDim) {

        // Same lookup as getTaskDimInfo but starting from the task list ID: a passed-in map is
        // returned unchanged, and an empty ID gives null.
        if (taskDim != null)
            return taskDim;
        if (StringUtils.isEmpty(taskListID)) {
            return null;
        }
        // 任务维度的 名称number/名称name/id/map
        Map<String, String[]> dimMap = new HashMap<>();
        // One row is expected for the ID; if several come back, the last one's values remain in
        // the map.
        QFilter qFilter = new QFilter("id", "=", taskListID);
        // 以任务为单位初始化任务map
        try (DataSet result = QueryServiceHelper.queryDataSet("eb_tasklist",
                "eb_tasklist", "id,year.number FYNumber,year.name FYName ,year.id FYid,"
                        + "  version.number FVerNumber,version.name FVerName,version.id FVerid,datatype.number FDTNumber,datatype.name FDTName,datatype.id FDTid "
                        + " ", new QFilter[]{qFilter}, null)) {
            for (Iterator<Row> rows = result.iterator(); rows.hasNext(); ) {

                Row memberRow = rows.next();
                // Year 维度的 name number
                // {number,name,id}
                dimMap.put(DIMTYPE_YEAR, new String[]{memberRow.getString("FYNumber"), memberRow.getString("FYName"),
                        memberRow.getString("FYid")});
                dimMap.put(DIMTYPE_VERSION, new String[]{memberRow.getString("FVerNumber"),
                        memberRow.getString("FVerName"), memberRow.getString("FVerid")});
                dimMap.put(DIMTYPE_TYPE, new String[]{memberRow.getString("FDTNumber"), memberRow.getString("FDTName"),
                        memberRow.getString("FDTid")});
            }
        }
        return dimMap;
    }


    /**
     * 按基础变量替换维度成员的名称和编码
     *
     * @param oldDimMembers
     * @param templateModel
     * @param strtaskDimMap
     * @param strsysDimMap
     * @return
     */
    public static Map<String, Set<Member>> getNewAllDimension(Map<String, Set<Member>> oldDimMembers, ITemplateModel templateModel, String strtaskDimMap, String strsysDimMap) {
        Map<String, String[]> taskDimMap = new HashMap<>();
        Map<String, Map<String, String[]>> sysDimMap = new HashMap<>();
        // A missing system-map string returns the input as is. The task map may be absent and then
        // stays empty, which only view mode tolerates for a replaced dimension.
        if (strsysDimMap == null)
            return oldDimMembers;
        sysDimMap = (Map<String, Map<String, String[]>>) ObjectSerialUtil.deSerializedBytes(strsysDimMap);
        if (strtaskDimMap != null) {
            taskDimMap = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes(strtaskDimMap);
        }
        log.info("var_getNewAllDimension_getSpreadType :" + templateModel.getTemplateBaseInfo()
                .getSpreadType());
        Map<String, Set<Member>> newAllDimension = new HashMap<>(oldDimMembers.size());
        // Also returns the input unchanged when deserialization gives null or an empty map.
        if (sysDimMap == null || sysDimMap.size() == 0)
            return oldDimMembers;
        log.info("var_getNewAllDimension_getTaskDimMap :" + templateModel.getTemplateBaseInfo().getTaskDimMap());
        for (Map.Entry<String, Set<Member>> entry : oldDimMembers.entrySet()) {
            String dimkey = entry.getKey();
            Set<Member> oneDimension_members = new LinkedHashSet<>(entry.getValue().size());
            // Each Member is modified in place and added to a new LinkedHashSet that keeps the
            // input order, so the objects in the caller's sets change too.
            for (Member oneMember : entry.getValue()) {
                Member newMem = oneMember;
                String cellDim = oneMember.getDimension().getNumber();
                // Names are replaced with isDimName true and numbers with false, using the
                // member's own dimension number rather than the outer map key.
                newMem.setName(
                        TemplateSetBaseVarUtil.getReplaceValueForDynamicReport(cellDim, oneMember.getName(), templateModel, taskDimMap, sysDimMap, true));
                newMem.setNumber(TemplateSetBaseVarUtil.getReplaceValueForDynamicReport(cellDim, oneMember.getNumber(), templateModel,
                        taskDimMap, sysDimMap, false));
                oneDimension_members.add(newMem);
            }
            newAllDimension.put(dimkey, oneDimension_members);
        }
        return newAllDimension;
    }

    /**
     * 获取修正编码到编码
     *
     * @param oldDimMembers
     * @param templateModel
     * @param strtaskDimMap
     * @param strsysDimMap
     * @return <维度,维度的列表>
     */
    public static Map<String, Set<String>> getNewAllDimension_All(Map<String, Set<String>> oldDimMembers, ITemplateModel templateModel, String strtaskDimMap, String strsysDimMap) {
        Map<String, String[]> taskDimMap = new HashMap<>();
        Map<String, Map<String, String[]>> sysDimMap = new HashMap<>();
        if (strsysDimMap == null)
            return oldDimMembers;
        sysDimMap = (Map<String, Map<String, String[]>>) ObjectSerialUtil.deSerializedBytes(strsysDimMap);
        if (strtaskDimMap != null) {
            taskDimMap = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes(strtaskDimMap);
        }
        log.info("var_getNewAllDimension_All_getSpreadType :" + templateModel.getTemplateBaseInfo().getSpreadType());
        Map<String, Set<String>> newAllDimension = new HashMap<>(oldDimMembers.size());

        log.info("var_getNewAllDimension_All_getTaskDimMap :" + templateModel.getTemplateBaseInfo().getSysDimMap());
        for (Map.Entry<String, Set<String>> entry : oldDimMembers.entrySet()) {
            String dimkey = entry.getKey();
            Set<String> oneDimension_members = new LinkedHashSet<>(entry.getValue().size());
            // Works on member numbers only, with the outer map key as the dimension; numbers that
            // map to the same result collapse into one set entry.
            for (String strNumber : entry.getValue()) {
                oneDimension_members.add(TemplateSetBaseVarUtil.getReplaceValueForDynamicReport(dimkey, strNumber, templateModel, taskDimMap, sysDimMap, false));
            }
            newAllDimension.put(dimkey, oneDimension_members);
        }
        return newAllDimension;
    }

    /**
     * 控制维度失效
     *
     * @param templateModel 模板模型
     * @param dimKey        维度标识
     * @param dimID         维度id
     * @param scop          成员范围
     * @return 维度ID
     */
    public static Long doPageDimControlInValid(ITemplateModel templateModel, String dimKey, Long dimID,
                                               List<Long> scop) {
        // The given ID comes back unless the dimension has a base variable, the task map is
        // present and non-empty, and the base member's ID is in the scope.
        Long lngReturn = dimID;
        String strVarBase = templateModel.getTemplateBaseInfo().getVarBase();
        Map<String, String> baseVarMap = TemplateSetBaseVarUtil.getVarBaseMapFromString(strVarBase);
        if (baseVarMap == null || baseVarMap.size() == 0 || !baseVarMap.containsKey(dimKey)) {
            return lngReturn;
        }
        String strsysDimMap = templateModel.getTemplateBaseInfo().getSysDimMap();
        String strtaskDimMap = templateModel.getTemplateBaseInfo().getTaskDimMap();
        if (strtaskDimMap == null) {
            return lngReturn;
        } else {
            Map<String, String[]> taskDimMap = new HashMap<>();
            Map<String, Map<String, String[]>> sysDimMap = new HashMap<>();
            sysDimMap = (Map<String, Map<String, String[]>>) ObjectSerialUtil.deSerializedBytes(strsysDimMap);
            taskDimMap = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes(strtaskDimMap);
            if (taskDimMap == null || taskDimMap.size() == 0) {
                return lngReturn;
            }
            // The stored base value is turned into a member number: year "2023" becomes FY2023,
            // period "3" becomes M_M03, and "11" becomes M_M11.
            String strVarDimNumber = baseVarMap.get(dimKey);
            if (dimKey.equalsIgnoreCase(CONTROL_YEAR)) {
                strVarDimNumber = "FY" + strVarDimNumber;
            }
            if (dimKey.equalsIgnoreCase(CONTROL_PERIOD)) {
                strVarDimNumber = strVarDimNumber.length() > 1 ? (P_M_01_PREFIX + strVarDimNumber)
                        : (P_M_01_PREFIX + "0" + strVarDimNumber);
            }
            // The system-map entry is {name, id}, so index 1 is the base member's ID.
            long varDimID = Long.parseLong(sysDimMap.get(dimKey).get(strVarDimNumber)[1]);
            Map<String, Map<String, String>> baseNewVarMap = new HashMap<>();

            if (TemplateSetBaseVarUtil.isNewVarStyle(strVarBase) &&
                    !isYearVerstionDataTypeDim(dimKey)) {
                baseNewVarMap = getNewStyleVarMap(strVarBase);
                varDimID = Long.parseLong(baseNewVarMap.get(dimKey).get(CON_MAPELEMENT_ID_REPLEASE));
            }

            // When the base member is within the scope, the task's member ID (index 2 of {number,
            // name, id}) is returned in place of the given ID.
            if (scop.contains(varDimID)) {
                lngReturn = Long.parseLong(taskDimMap.get(dimKey)[2]);
            }

            return lngReturn;
        }
    }

    /**
     * 报表维度的替换
     *
     * @param taskListID
     * @param tempID
     * @param modelID
     * @return
     */
    public static Map<String, String[]> getBcmReplaceDimMap(String modelID, String taskListID, String tempID) {
        // Null when the template ID or model ID is empty, or when the template's varbaseforeb
        // field holds no base-variable string.
        if (StringUtils.isEmpty(tempID) || StringUtils.isEmpty(modelID))
            return null;
        TemplateModel templateModel = new TemplateModel();
        DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(tempID, "bcm_templateentity");
        // The loaded template supplies the page dimension entries that bound each member query
        // below.
        templateModel.loadDynaObj2SimpleModel(templateDy);
        String strVarBase = templateDy.getString("varbaseforeb");
        if (StringUtils.isEmpty(strVarBase)) {
            return null;
        }
        Map<String, String> baseVarMap = TemplateSetBaseVarUtil.getVarBaseMapFromString(strVarBase);
        Map<String, String[]> taskMap = getTaskListDimInfo(taskListID, null);
        Map<String, String[]> replaceDimMap = new HashMap<>();
        if (baseVarMap != null) {

            Map<String, Map<String, String>> baseNewVarMap = new HashMap<>();
            if (TemplateSetBaseVarUtil.isNewVarStyle(strVarBase))
                baseNewVarMap = getNewStyleVarMap(strVarBase);
            for (Map.Entry<String, String> entry : baseVarMap.entrySet()) {

                String dimkey = entry.getKey();
                String strVarDimNumber = entry.getValue();
                // Base values become member numbers the same way as in doPageDimControlInValid,
                // e.g. year "2023" gives FY2023 and period "3" gives M_M03.
                if (dimkey.equalsIgnoreCase(CONTROL_YEAR)) {
                    strVarDimNumber = "FY" + strVarDimNumber;
                }
                if (dimkey.equalsIgnoreCase(CONTROL_PERIOD)) {
                    strVarDimNumber = strVarDimNumber.length() > 1 ? (TemplateSetBaseVarUtil.P_M_01_PREFIX + strVarDimNumber)
                            : (TemplateSetBaseVarUtil.P_M_01_PREFIX + "0" + strVarDimNumber);
                }
                List<QFilter> qFilterList = new ArrayList<>(2);
                // Each dimension's lookup is limited to the member IDs the template's page
                // dimensions cover, so a base member outside that scope is not found.
                String ctrlKey = TemplateSetBaseVarUtil.getCtrlKey(dimkey);
                //增加模板的维度控制
                QFilter id = new QFilter("id", "in",
                        getBcmPageDimMembers(ctrlKey, templateModel));
                qFilterList.add(id);
                Map<String, String> dimScopMap = TemplateSetBaseVarUtil.getDimScopMap(dimkey,
                        Long.parseLong(modelID), qFilterList);
                // When the task map exists and the base member lies within that scope, the
                // dimension is replaced by the task's {number, name, id}.
                if (taskMap != null && dimScopMap.containsKey(strVarDimNumber)) {
                    //0,1替换为任务维度值
                    replaceDimMap.put(dimkey,
                            new String[]{taskMap.get(dimkey)[0], taskMap.get(dimkey)[1], taskMap.get(dimkey)[2]});
                } else {
                    // Otherwise, dimensions other than year, version and data type fall back to
                    // the new-style replacement member as {number, name, id}; a dimension matching
                    // neither case is left out of the result.
                    if (!isYearVerstionDataTypeDim(dimkey) && baseNewVarMap.get(dimkey) != null) {
                        //替换为变量设置的替换值
                        replaceDimMap.put(dimkey,
                                new String[]{baseNewVarMap.get(dimkey).get(CON_MAPELEMENT_NUMBER_REPLEASE),
                                        baseNewVarMap.get(dimkey).get(CON_MAPELEMENT_NAME_REPLEASE),
                                        baseNewVarMap.get(dimkey).get(CON_MAPELEMENT_ID_REPLEASE)
                                });
                    }
                }
            }
        }
        return replaceDimMap;
    }

    /**
     * Case-insensitive test for the three dimensions whose values come from the task rather than
     * from a replacement member.
     */
    private static boolean isYearVerstionDataTypeDim(String dimKey) {
        return dimKey.equalsIgnoreCase(CONTROL_YEAR) || dimKey.equalsIgnoreCase(CONTROL_TYPE) || dimKey.equalsIgnoreCase(CONTROL_VERSION);
    }

    /**
     * 获取 报表维度成员 所有
     *
     * @param memberEntity
     * @param templateModel
     * @return 成员ID集合
     */
    public static Set<Long> getBcmPageDimMembers(String memberEntity, TemplateModel templateModel) {
        // Null arguments give null rather than an empty set.
        if (memberEntity == null || templateModel == null)
            return null;
        Set<Long> memberids = new HashSet<>();
        List<PageDimensionEntry> pageDimensionEntries = templateModel.getPageDimensionEntries();
        String modelid = String.valueOf(templateModel.getModelId());
        for (PageDimensionEntry e : pageDimensionEntries) {
            List<kd.epm.eb.ebBusiness.template.model.Member> lm = e.getMembers();
            for (kd.epm.eb.ebBusiness.template.model.Member member : lm) {
                String entity = member.getDataEntityNumber();
                String entity1 = null;
                // User-defined dimensions share one member tree entity, so the match key becomes
                // entity + "_" + dimension number, lower-cased; other dimensions match on the
                // entity number alone.
                if (memberEntity.startsWith("epm_userdefinedmembertree")) {
                    entity1 = (entity+"_"+member.getDimension().getNumber()).toLowerCase(Locale.getDefault());
                } else {
                    entity1 = entity;
                }
                if (memberEntity.equals(entity1)) {
                    Long memberid = member.getId();
                    int range = member.getScope();
                    // Each matching member is expanded by its scope into member IDs, and the set
                    // removes duplicates across entries.
                    Set<Long> pk = QueryMemberDetailsHelper.queryMemberIdsByRange(entity,
                            memberid, range, modelid, DetailTypeEnum.OTHERS);
                    memberids.addAll(pk);
                }
            }
        }
        List<PageDimPropEntry> pageDimPropEntries = templateModel.getPagePropEntries();
        for (PageDimPropEntry e : pageDimPropEntries) {
            Dimension lm = e.getDimension();
            String entity = lm.getMemberEntityNumber();
            String entity1 = null;
            if (memberEntity.startsWith("epm_userdefinedmembertree")) {
                entity1 = (entity+"_"+lm.getNumber()).toLowerCase(Locale.getDefault());
            } else {
                entity1 = entity;
            }
        }
        return memberids;
    }


}
