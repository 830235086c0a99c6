/*
 * Collects and checks budget-model variables used by report templates, apply templates and task
 * lists. A variable is a member number starting with "@"; on the budget-period dimension, an
 * offset formula such as "@BaseY+1" also counts. Template JSON or column configs are read through
 * the platform query service and parsed. They are then reduced to maps from dimension number to
 * variable numbers, keyed by dataset id, template id or template/task-list key. The check methods
 * compare these maps with values assigned on task lists, or with the datasets of account members,
 * and return a localized message or null. Period offsets are resolved through the model cache by
 * finding a period among the members of its level, sorted by seq.
 */
package kd.epm.eb.spread.utils.ReportVar;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 变量相关的工具类
 *
 */
public class TemplateVarCommonUtil {
    // 模型配置中，是否启用变量功能
    public static final String ISNEEDVAR = "isNeedVar";

    // 变量关系
    public static final String VARROOTID = "11";
    public static final String PARENT_ID = "parentid";
    public static final String SINGLE_VAR_ID = "22";
    public static final String MULTI_VAR_ID = "33";
    /**
     * Values accepted by the onlySingle argument of getVarList. ONLY_SINGLE excludes grouptype 2,
     * ONLY_MULTI_VAR keeps only grouptype 2, and any other value applies no grouptype filter.
     */
    public static final String ONLY_SINGLE = "onlySingle";
    public static final String ONLY_MULTI_VAR = "onlyMultiVar";

    /**
     * The same "!" also separates a variable's name from its id in the values built by
     * getVarIDNumberMap. getMapKey joins a template id and a task list id with the same character.
     */
    public static final String SPLIT = "!"; // 查询变量表达式，变量和偏移量标识符

    public static final String VIRTRULROOT = "virtrulRoot";
    /**
     * Sentinel returned by getOff when the offset moves outside the level's member list;
     * getPeriodOffset turns it into a KDBizException.
     */
    public static final String ERRINFOFLAG = "error";

    // 变量类型：1，模板
    public static final String VARTEMPLATE="1";

    /**
     * Prefix that marks a member number as a variable; checkIsVar, getVarNum,
     * getVarDimFromTemplateIds and checkVarOfAccountByDataSet all test for it.
     */
    public static final String VARPREF="@";

    /**
     * Prepended by doLog to every message it writes.
     */
    private static final String LOGPROF = "varReplace:";

    /**
     * Writes at info level with the fixed varReplace: prefix, so every variable-replacement
     * message shares one searchable marker.
     */
    public static void doLog(String info, Log log){
        log.info(LOGPROF + info);
    }

    /**
     * 校验维度详情是否为变量，返回true为变量
     * @param dimDetail
     * @param dimKey
     * @return
     */
    public static Boolean checkIsVar(String dimDetail, String dimKey){
        // Null or empty details are never variables.
        if (dimDetail == null || dimDetail.isEmpty())
            return false;
        // The literal isNeedVar counts as a variable. The other methods call checkIsVar(ISNEEDVAR,
        // "") as their feature switch, and because the constant matches itself that call always
        // returns true.
        if(dimDetail.equalsIgnoreCase(ISNEEDVAR))
            return true;

        // A detail containing + or - is treated as an offset formula and counts only on the
        // budget-period dimension. For example, "@BaseY+1" with dimKey BudgetPeriod gives true,
        // while "@X-1" on any other dimension gives false even though it starts with @.
        if(dimDetail.contains("+") || dimDetail.contains("-")){
            return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
        }

        // Otherwise only the @ prefix decides: "@Acc1" is a variable and "Acc1" is not.
        return dimDetail.startsWith(VARPREF);
    }

    /**
     * 用于记录模板是否用到变量
     * @param dimScope
     * @return
     */
    public static String getVarbaseforeb(Map<String, Collection<String>> dimScope){
        // The feature switch; it passes, as explained in checkIsVar.
        if(!checkIsVar(ISNEEDVAR, ""))
            return "0";

        // Returns the flag stored in varbaseforeb: "1" when any detail of any dimension passes
        // checkIsVar, otherwise "0". getTempDataVarTypeInfo and getTemplateVarInfoInScheme later
        // read this "1".
        return isIncloudeVar(dimScope) ? "1" : "0";
    }

    /**
     * 获取用到变量的指定维度对应的变量
     * @param templateIds
     * @return
     * {
     *     dataSetId:{dimNum:[varNum1, varNum2]}
     * }
     */
    public static Map<Long, Map<String, List<String>>> getVarDimFromTemplateIds(List<Long> templateIds){
        // Feature-switch guard shared by the public entry points.
        if(!checkIsVar(ISNEEDVAR, ""))
            return null;

        // Null, not an empty map, is returned for a null or empty id list.
        if(templateIds == null || templateIds.size() == 0)
            return null;
        Map<Long, Map<String, List<String>>> returnMap = new HashMap<>(16);
        String selectFields = "id, number, name, data, templatetype, dataset, varbaseforeb, templatecatalog ";
        QFilter qFilter = new QFilter("id", "in", templateIds);
        String formID = "eb_templateentity";
        try(DataSet dataset = QueryServiceHelper.queryDataSet("TemplateVarCommonUtil",
                formID, selectFields, qFilter.toArray(), null)){
            if(dataset != null){
                while (dataset.hasNext()) {
                    Row dataRow = dataset.next();
                    String data = dataRow.getString("data");
                    // The contains check on @ skips JSON parsing for templates that cannot hold a
                    // variable. Such templates add no dataset key, so a dataset appears only when
                    // at least one of its templates mentions @.
                    if (!StringUtils.isEmpty(data) && data.contains(VARPREF)) {
                        // Templates of the same dataset share one map, so their variables merge.
                        // putValue2Map keeps each dimension's list free of duplicates.
                        Map<String, List<String>> varMap = returnMap.computeIfAbsent(dataRow.getLong("dataset"), k -> new HashMap<>(16));
                        // Passing true strips offsets, so "@BaseY+1" is recorded as "@BaseY".
                        getVarDimFromTemplateData(data, varMap, true);
                    }
                }
            }
        }
        return returnMap;
    }

    /**
     * Gives the same per-dataset result as getVarDimFromTemplateIds, but for apply templates. It
     * reads the dimension configs (cachedata_tag) and the column config (entrycfgjson_tag) instead
     * of spreadsheet JSON, and it collects into sets so duplicates drop out.
     */
    public static Map<Long, Map<String, Set<String>>> getVarDimByApplyTempIds(Set<Long> templateIds) {
        // Null is returned for a null or empty id set.
        if(templateIds == null || templateIds.size() == 0)
            return null;

        Map<Long, Map<String, Set<String>>> returnMap = new HashMap<>(16);
        String selectFields = "id,cachedata_tag,entrycfgjson_tag,dataset";
        QFilter qFilter = new QFilter("id", "in", templateIds);
        try(DataSet dataset = QueryServiceHelper.queryDataSet("TemplateVarCommonUtil", "eb_applytemplate", selectFields, qFilter.toArray(), null)){
            if(dataset != null){
                while (dataset.hasNext()) {
                    Row dataRow = dataset.next();
                    String entrycfgjson_tag = dataRow.getString("entrycfgjson_tag");
                    String cachedata_tag = dataRow.getString("cachedata_tag");
                    Long dataSetId = dataRow.getLong("dataset");
                    // The dataset entry is created before it is known whether the template has
                    // variables; the pruning step at the end removes entries that stay empty.
                    Map<String, Set<String>> varMap = returnMap.computeIfAbsent(dataSetId, k -> new HashMap<>(16));

                    // Both JSON columns are deserialized per row. The dimension configs come from
                    // cachedata_tag and the column list from entrycfgjson_tag.
                    List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(cachedata_tag, TempDimConfig.class);
                    ColumnList columnList = SerializationUtils.fromJsonString(
                            entrycfgjson_tag, ColumnList.class);

                    selectApplyTempVarInfo(columnList, allDimConfig, varMap);
                }
            }
        }

        // Prunes the result in two steps. First, dimension entries with a null key or a null or
        // empty set are removed; then any dataset left with no dimensions is removed. This is
        // needed because selectVarInfo for a DimensionColumn creates a set even when none of its
        // ranges is a variable.
        returnMap.entrySet().removeIf(entry -> {
            Map<String, Set<String>> allVarInfo = entry.getValue();
            if (allVarInfo == null) {
                return true;
            }
            allVarInfo.entrySet().removeIf(dimInfo -> dimInfo.getKey() == null || dimInfo.getValue() == null || dimInfo.getValue().isEmpty());
            return allVarInfo.isEmpty();
        });

        return returnMap;
    }

    /**
     * Dispatches on column type. Dimension columns contribute their variable member ranges,
     * measure and calculate columns contribute their variable data-map dimensions, and other
     * column types add nothing. The dimension configs are scanned last. Results are added into
     * varMap rather than replacing it, so one map can gather several templates.
     */
    public static void selectApplyTempVarInfo(ColumnList columnList, List<TempDimConfig> allDimConfig, Map<String, Set<String>> varMap) {
        columnList.getColumns().forEach(col -> {
            if (col instanceof DimensionColumn) {
                selectVarInfo(((DimensionColumn) col).getDimNumber(), ((DimensionColumn) col).getDimensionMemberRanges(), varMap);
            } else if (col instanceof MeasureColumn) {
                selectVarInfo(((MeasureColumn) col).getDataMapDimensions(), varMap);
            } else if (col instanceof CalculateColumn) {
                selectVarInfo(((CalculateColumn) col).getDataMapDimensions(), varMap);
            }
        });

        selectVarInfoOnHideDim(allDimConfig, varMap);
    }

    private static void selectVarInfoOnHideDim(List<TempDimConfig> allDimConfig, Map<String, Set<String>> varMap) {
        // 隐藏维度中的变量赋值
        allDimConfig.forEach(membInfo -> {
            // 是否启用变量
            if(membInfo.isVar()) {
                // Unlike the column scans, this one does not filter out a null dimension number;
                // getVarDimByApplyTempIds drops null keys afterwards.
                String dimNumber = membInfo.getDimensionNumber();
                String varMembNum = membInfo.getMemberNumber();

                Set<String> varNums = varMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16));
                varNums.add(varMembNum);
            }
        });
    }

    /**
     * Only entries flagged isVar that also have a non-null dimension number are collected. The
     * member number is recorded as is, without stripping offsets.
     */
    private static void selectVarInfo(List<DataMapDimension> dataMapDimensions, Map<String, Set<String>> varMap) {
        dataMapDimensions.forEach(dataMapDim -> {
            String dimNumber = dataMapDim.getDimNum();
            if(dimNumber != null && dataMapDim.isVar()){
                Set<String> varNums = varMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16));
                varNums.add(dataMapDim.getMembNum());
            }
        });
    }

    /**
     * The set for dimNumber is created before any range is checked, so a column without variable
     * ranges still leaves an empty set behind.
     */
    private static void selectVarInfo(String dimNumber, List<DimensionMemberRange> memberRanges, Map<String, Set<String>> varMap) {
        if(dimNumber != null){
            Set<String> varNums = varMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16));
            memberRanges.forEach(memberRange -> {
                if (memberRange.isVar()) {
                    varNums.add(memberRange.getNumber());
                }
            });
        }
    }

    /**
     * 根据变量数字转换为名称
     * @param name
     * @param number
     * @param dimKey
     * @param varNumberNameMap
     * @return
     */
    public static String getVarDimName(String name, String number, String dimKey, Map<String, Map<String, String>> varNumberNameMap) {
        // Replaces the variable part of a display name with the configured name and keeps any
        // offset suffix. The values of varNumberNameMap have the form name!id, as built by
        // getVarIDNumberMap. A null or empty map, or a dimension without variables, returns the
        // name unchanged.
        if (varNumberNameMap == null || varNumberNameMap.size() == 0)
            return name;

        Map<String, String> varMap = varNumberNameMap.get(dimKey);

        if (varMap == null || varMap.size() == 0)
            return name;

        // The offset is cut by turning + and - into ! and taking the first part, so number
        // "@BaseY+1" gives the lookup key "@BaseY".
        String varNumber = number.replace("+", SPLIT).replace("-", SPLIT).split(SPLIT)[0].trim();
        // The same cut applied to the displayed name gives the bare text to replace.
        String varName = name.replace("+", SPLIT).replace("-", SPLIT).split(SPLIT)[0].trim();

        String newName = varMap.get(varNumber);

        // An unknown variable number leaves the name unchanged.
        if (newName == null)
            return name;

        // Only the name before ! is used, and only the bare name is replaced. For example, name
        // "Base+1" with value "Base Year!5" gives "Base Year+1".
        return name.replace(varName, newName.split(SPLIT)[0]);
    }

    /**
     * 从模板json中获取引用的变量维度，以及具体的变量成员
     * @param data 模板JSON
     * @param returnMap 返回的maps
     * @return
     */
    public static void getVarDimFromTemplateData(String data, Map<String, List<String>> returnMap, boolean isRemoveFomula) {
        // An empty string leaves returnMap untouched.
        if (StringUtils.isEmpty(data))
            return;

        ITemplateModel templateModel
                = TemplateModelJSONUtil.parseITemplateModel(data);
        // JSON that cannot be parsed also leaves returnMap untouched.
        if(templateModel == null)
            return;

        getVarDimFromTemplateData(templateModel, returnMap, isRemoveFomula);
    }

    /**
     * 返回变量正则的匹配器
     * 根据维度成员查找对应的成员变量数字和名字,参照模板服务dimScope的公式@BA2+2，这里以numbers为匹配的基准
     * @param lookupNumber 匹配项范围
     * @param formula 正则公式
     * @return 匹配结果
     */
    public static Matcher getMatchFormula(String lookupNumber, String formula) {

        // The pattern is compiled on every call; formula is a regex such as the one
        // getFormulaString builds. The matcher is returned unstarted, so the caller decides
        // between matches, find or lookingAt.
        Pattern pattern = Pattern.compile(formula);

        return pattern.matcher(lookupNumber);
    }

    public static String getFormulaString(Set<String> numberSet,Boolean includeFormula) {
        if (numberSet == null||numberSet.size()==0) {
            // Null is returned for a null or empty set, so callers must handle a missing pattern.
            return null;
        }
        StringBuilder sb = new StringBuilder(numberSet.size());
        sb.append("^(@)?(");
        for (String num : numberSet) {
            sb.append(num);
            sb.append("|");
        }
        // Drops the trailing | before closing the group; the set is known to be non-empty at this
        // point.
        String pref = sb.substring(0,sb.length()-1)+")";
        // dimScope里面的公式处理变量不全使用的问题
        if(includeFormula){
            String postf = "[ ]{0,}[1-9][0-9]*";
            return StringUtils.join(new String[]{pref,
                    "([ ]{0,}[+|-]",postf,")*"});
        } else {
            return pref;
        }
    }

    /**
     * 校验保存任务、下达任务、批量下达任务的时候，对于变量是否进行赋值
     * @param taskListVariable 任务清单维度成员变量赋值
     * @param taskVariable 任务维度成员变量赋值
     * @return
     */
    public static String checkVarAndRetErrMessage(Map<String, List<String>> taskListVariable,
                                                  Map<String, List<String>> taskVariable, Boolean isDispatch, boolean isScheme){
        // The prefix names the action that failed, dispatch or save. The entity name is the scheme
        // label when isScheme is set, and empty otherwise so that getErrorMessage falls back to
        // the task-list category label.
        String pre = getPreStr(isDispatch);
        String entityName;
        if(isScheme){
          entityName = ResManager.loadKDString("编制方案", "TemplateVarCommonUtil_9",
                          "epm-eb-spread", new Object[0]);
        } else {
            entityName = "";
        }
        return checkVarAndRetErrMessage(taskListVariable, taskVariable, entityName, pre);
    }

    private static String getPreStr(boolean isDispatch) {
        return isDispatch ? ResManager.loadKDString("下达", "TemplateVarCommonUtil_4",
                "epm-eb-spread", new Object[0]) : ResManager.loadKDString("保存", "TemplateVarCommonUtil_5",
                "epm-eb-spread", new Object[0]);
    }

    /**
     * 校验模板变量是否进行赋值
     * @param variableValues 变量的维度成员赋值
     * @param variables 模板用到的所有变量
     * @param preInfo 提示前缀
     * @return 提示
     */
    public static String checkVarAndRetErrMessage(Map<String, List<String>> variableValues,
                                          Map<String, List<String>> variables,
                                                  String entityName, String preInfo){
        // Returns null when every variable the template uses has a value, otherwise one message
        // listing the missing variables per dimension.
        if(!checkIsVar(ISNEEDVAR, ""))
            return null;

        Map<String, Set<String>> errorMessage = new HashMap<>(16);

        // When no variables are used, there is nothing to assign.
        if(variables == null || variables.size() == 0)
            return null;

        for (Map.Entry<String, List<String>> variable : variables.entrySet()) {
            String dimension = variable.getKey();

            Set<String> tmp = new HashSet<>(variable.getValue().size());
            // With no assignments at all, every required variable is reported as missing.
            if(variableValues == null || variableValues.size() == 0){
                variable.getValue().forEach(number -> {
                    // The year variables @LastY, @NextY and @BaseY, including their offset forms,
                    // are all satisfied by a single @BaseY assignment, so they are checked and
                    // reported as @BaseY.
                    if (number.startsWith("@LastY") || number.startsWith("@NextY") || number.startsWith("@BaseY")) {
                        tmp.add("@BaseY");
                    } else
                        tmp.add(number);
                });
            }
            else {
                // 记录当前维度已赋的变量数字
                List<String> taskVarList = variableValues.getOrDefault(dimension, new ArrayList<>(16));
                // 变量是否进行赋值
                variable.getValue().forEach(number -> {
                    // For example, required [@NextY, @Dept] with assigned [@BaseY] leaves only
                    // @Dept missing.
                    if (number.startsWith("@LastY") || number.startsWith("@NextY") || number.startsWith("@BaseY")) {
                        if(!taskVarList.contains("@BaseY"))
                            tmp.add("@BaseY");
                    } else if(!taskVarList.contains(number))
                        tmp.add(number);
                });
            }

            // Only dimensions with at least one missing variable appear in the message.
            if(!tmp.isEmpty())
                errorMessage.put(dimension, tmp);
        }

        // 拼接缺失变量的维度成员提示
        if(errorMessage.isEmpty())
            return null;
        else
            return getErrorMessage(errorMessage, preInfo, entityName);
    }

    /**
     * 根据模板用到的科目获取科目所引用的变量，判断跟数据集是否匹配
     * @param memberNumList
     * @param modelId
     * @param dataSetId
     * @return
     */
    public static String checkVarOfAccountByDataSet(List<String> memberNumList, Long modelId, Long dataSetId) {
        // Checks that account variables among the given member numbers are not already quoted by
        // templates of a different dataset. Errors are keyed by template, so each conflicting
        // template gets one sentence listing its variable names.
        Map<Template, Set<String>> errMessage = new HashMap<>(16);
        // An empty list or a zero model or dataset id yields no message.
        if(memberNumList == null || memberNumList.size() == 0 || modelId == 0 || dataSetId == 0)
            return null;

        // 判断是否启用变量
        if(!checkIsVar(ISNEEDVAR, ""))
            return null;

        Set<String> memNumSet = new HashSet<>(16);
        // 筛选以@开头的数字
        for (String number : memberNumList) {
            // Only numbers with the @ prefix are treated as variables.
            if(!StringUtils.startsWith(number, VARPREF))
                continue;

            memNumSet.add(number);
        }

        if(memNumSet.size() == 0)
            return null;

        // 变量ID与变量名称
        Map<Long, String> variableMap = getVariableMap(memNumSet, modelId);

        // 查询科目引用的变量的模板ID集合
        Map<Long, Set<Long>> quoteMemberMap = new HashMap<>(16);
        // Joins each quote to its entries. It keeps rows whose source type is template, whose
        // member type is variable, and that belong to this model. The variable ids are formatted
        // into the IN list.
        String sql = "select n.fsourceid as templateId, m.fmemberid as varId from t_eb_memberquote m "
                + "left join t_eb_memberquoteentry n on m.fid = n.fquoteid where m.fmemberid in (%s) "
                + "and n.fsourcetype = %s and m.ftype = '%s' and m.fmodelid = %s";

        try (DataSet ds = DB.queryDataSet("queryQuote", DBRoute.of("epm"),
                String.format(sql,  variableMap.keySet().stream().map(Object::toString).collect(Collectors.joining(",")),
                        MemberQuoteResourceEnum.Template.getType(), MemberTypeEnum.VARIABLE.getType(), modelId))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The map is keyed by variable id and collects every template quoting it.
                quoteMemberMap.computeIfAbsent(row.getLong("varId"), k -> new HashSet<>(16)).add(row.getLong("templateId"));
            }
        }

        // If no template quotes these variables, there is no conflict.
        if(quoteMemberMap.size() == 0)
            return null;

        // 模板详情集合
        Map<Long, Template> templates = getTemplateInfos(quoteMemberMap.values().stream()
                .flatMap(Set::stream).collect(Collectors.toSet()));

        // Templates of the checked dataset are accepted. Every other quoting template collects the
        // names of the variables it quotes. For example, variable 10 quoted by template 7 of
        // dataset 3, while dataSetId is 5, adds template 7 with the name of variable 10.
        for (Map.Entry<Long, Set<Long>> quoteMember : quoteMemberMap.entrySet()) {
          for (Long templateId : quoteMember.getValue()) {
            Template template = templates.get(templateId);
            Long quoteDataSet = template.getDataSetId();

            // 引用模板与当前数据集匹配
            if(quoteDataSet.equals(dataSetId))
                continue;

            Set<String> quoteVars = errMessage.computeIfAbsent(template, k -> new HashSet<>(16));
            quoteVars.add(variableMap.get(quoteMember.getKey()));
          }
        }

        // The dataset name goes into the closing sentence of the message.
        DynamicObject dataSet = QueryServiceHelper.queryOne("eb_dataset", "name",
                new QFilter[]{new QFilter("id", "=", dataSetId)});
        return getVarOfAccountErrMessage(errMessage, dataSet.getString("name"));
    }

    /**
     * 获取变量ID与变量名称
     * @param memNumSet
     * @param modelId
     * @return
     */
    private static Map<Long, String> getVariableMap(Set<String> memNumSet, Long modelId) {
        // Map from variable id to display name, filtered to this model and to the given numbers.
        Map<Long, String> variableMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "in", memNumSet);

        DynamicObjectCollection variables = QueryServiceHelper.query("eb_periodvariable",
                "id, name", new QFilter[]{qFilter});
        variables.forEach(e -> {
            variableMap.put(e.getLong("id"), e.getString("name"));
        });

        return variableMap;
    }

    /**
     * 通过模板ID获取模板详情
     * @param templateIds
     * @return
     */
    private static Map<Long, Template> getTemplateInfos(Collection<Long> templateIds) {
        // Loads template number and name together with the dataset id, number and name through a
        // left join. Only the first row seen for each template id is kept.
        Map<Long, Template> templates = new HashMap<>(16);
        String sql = "select t.fid as templateid, t.fnumber as templatenumber, t.fname as templatename, d.fid as datasetid, "
                + "d.fnumber as datasetnumber, d.fname as datasetname from t_eb_template t "
                + "left join t_eb_dataset d on t.fdatasetid = d.fid where t.fid in (%s)";

        try (DataSet ds = DB.queryDataSet("getAllDataSets", DBRoute.of("epm"),
                String.format(sql, templateIds.stream().map(String::valueOf)
                        .collect(Collectors.joining(","))))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long templateId = row.getLong("templateid");
                Template template = templates.get(templateId);
                if(template == null){
                    template = new Template();
                    template.setId(templateId);
                    template.setName(row.getString("templatename"));
                    template.setNumber(row.getString("templatenumber"));
                    template.setDataSetId(row.getLong("datasetid"));
                    template.setDataSetName(row.getString("datasetname"));
                    template.setDataSetNumber(row.getString("datasetnumber"));
                    templates.put(templateId, template);
                }
            }
        }
        return templates;
    }

    /**
     * 根据变量赋值的科目所在数据集，判断与引用该变量的数据集是否一致
     * @param accountMemberMap 变量赋值的科目信息
     * @param modelId 模型ID
     * @return
     */
    public static String checkAccountVarByMember(Map<String, Map<String, Object>> accountMemberMap,
                                                 Map<Long, Map<String, List<String>>> variablesInDataset, Long modelId) {
        // accountMemberMap maps an account variable number to the assigned member's detail map, as
        // built by queryTaskListVarMap; each detail is read for id and number. variablesInDataset
        // maps dataset id to dimension number to variable numbers. The method returns the
        // concatenated conflict messages, or null when nothing conflicts or a precondition fails.
        Map<String, String> memberVarMap = new HashMap<>(16);
        Set<Long> memberIds = new HashSet<>(16);

        // 模型开启了变量，数据源不为空，模型ID不为空。变量设置过
        if(accountMemberMap != null && accountMemberMap.size() != 0
                && modelId != 0 && checkIsVar(ISNEEDVAR, "")
                && variablesInDataset.size() != 0){
            // Inverted to account variable → dataset ids; if no dataset uses an account variable,
            // nothing can conflict.
            Map<String, List<Long>> accountVarMap = getAccountVarMap(variablesInDataset);

            if(accountVarMap.size() == 0)
                return null;

            // Inverts the assignment so that an account member number leads back to its variable;
            // only one variable is kept per member number.
            accountMemberMap.forEach((key, value) -> {
                memberVarMap.put(value.get("number").toString(), key);
                memberIds.add(Long.parseLong(value.get("id").toString()));
            });

            // 模型下的所有数据集信息
            DynamicObjectCollection dataSetInfos = QueryServiceHelper
                    .query("eb_dataset", "name, id",
                            new QFilter[]{new QFilter("model", "=", modelId)});

            if(dataSetInfos == null || dataSetInfos.size() == 0)
                return null;

            // If dataset ids repeat, the merge function keeps the later name.
            Map<Long, String> dataSetMap = dataSetInfos.stream().collect(
                    Collectors.toMap(e -> e.getLong("id"),
                            e -> e.getString("name"),
                            (n1, n2) -> n2)
            );

            // Reads each assigned account's own dataset, which is compared with the datasets that
            // use its variable.
            DynamicObjectCollection accountInfo = QueryServiceHelper.query(
                    "epm_accountmembertree", "name, number, dataset.id, dataset.name",
                    new QFilter[]{new QFilter("id", "in", memberIds)});
            if(accountInfo == null || accountInfo.size() == 0)
                return null;

            String errInfo = "";
            for (DynamicObject account : accountInfo) {
                // 提取科目数字以便于查询变量赋值
                String accountNum = account.getString("number");
                String accountName = account.getString("name");
                // 根据科目数字提取变量赋值的变量数据
                String varNum = memberVarMap.get(accountNum);
                // 根据变量数字提取数据集ID
                List<Long> dataSetIds = accountVarMap.get(varNum);

                // 没有用到变量
                if(dataSetIds == null || dataSetIds.size() == 0)
                    continue;

                // 变量被多个数据集引用
                if(dataSetIds.size() != 1){
                    List<String> dataSets = dataSetIds.stream().map(dataSetMap::get).collect(Collectors.toList());
                    errInfo = StringUtils.join(new String[] {
                            errInfo, ResManager.loadResFormat(
                                    "科目变量[%1]已被数据集[%2]引用，请检查。",
                                    "TemplateVarCommonUtil_7", "epm-eb-spread",
                                    new Object[] {varNum, String.join(",", dataSets)})});
                    continue;
                }

                // 获取科目所在的数据集
                long dataSetId = account.getLong("dataset.id");

                // 与数据集一致,跳过
                if(dataSetIds.contains(dataSetId))
                    continue;

                // Messages are appended without a separator; the TemplateVarCommonUtil_6 text ends
                // with its own semicolon.
                errInfo = StringUtils.join(new String[]{
                        errInfo, ResManager.loadResFormat(
                                "科目变量[%1]已被数据集[%2]引用，不可赋值为数据集[%3]的维度成员%4；",
                                "TemplateVarCommonUtil_6", "epm-eb-spread",
                                new Object[] {varNum, dataSetMap.get(dataSetIds.get(0)), dataSetMap.get(dataSetId), accountName})});
            }

            // An empty accumulated text becomes null, meaning no conflict.
            return StringUtils.isEmpty(errInfo) ? null : errInfo.substring(0, errInfo.length());
        }
        else return null;
    }

    /**
     * 处理科目变量存储结构
     * @param variablesInDataset {数据集ID：{科目：[变量1，变量2]}} 数据集、科目与变量的关系存储
     * @return {科目变量：[数据集1ID，数据集2ID]} 科目和科目变量的对应关系转换
     */
    private static Map<String, List<Long>> getAccountVarMap(Map<Long, Map<String, List<String>>> variablesInDataset){
        // Only the Account dimension is read. For example, {1:{Account:[@A]}, 2:{Account:[@A,@B]}}
        // becomes {@A:[1,2], @B:[2]}, and a dataset id is not added twice for the same variable.
        Map<String, List<Long>> accountVarMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, List<String>>> variableMap : variablesInDataset.entrySet()) {
            Map<String, List<String>> value = variableMap.getValue();
            List<String> accountList = value.get(SysDimensionEnum.Account.getNumber());

            // 当前数据集未用到科目设置的变量
            if(accountList == null || accountList.size() == 0)
                continue;

            Long dataSetId = variableMap.getKey();
            accountList.forEach(e -> {
                List<Long> dataSetIds = accountVarMap.computeIfAbsent(e, k -> new ArrayList<>(16));

                if(!dataSetIds.contains(dataSetId))
                    dataSetIds.add(dataSetId);
            });
        }

        return accountVarMap;
    }

    /**
     * 获取预算期间的某个期间偏移量后的值
     * @param periodNumber
     * @return
     */
    public static String getPeriodOffset(String periodNumber, int offValue, Long modelId) {
        // Unlike getOff, an out-of-range offset raises KDBizException. An unknown period number,
        // or one whose level list cannot be found, is still returned unchanged.
        String offPeriodNumbers = getOff(periodNumber, offValue, modelId);
        if(ERRINFOFLAG.equals(offPeriodNumbers))
            throw new KDBizException(ResManager.loadKDString(
                    "获取期间%1的偏移%2成员失败",
                        "TemplateVarCommonUtil_11", "epm-eb-spread",
                        new Object[]{periodNumber,offValue}));
        return  offPeriodNumbers;
    }

    // 根据成员编码获取成员的上或下几个成员编码
    public static String getOff(String periodNumber, int offValue, Long modelId) {

        // Moves a budget-period member by offValue positions among the members of its level,
        // sorted by seq. For example, with level members M1..M12, M11 has index 10; an offset of
        // -2 gives index 8, which is M9, and +2 gives 12, which is past the end and returns
        // ERRINFOFLAG.
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);

        // 记录当前成员和成员在同级所有成员列表中的下标
        Map<String, Pair<Member, Integer>> number2index = new HashMap<>(16);

        Member member1 = modelcache.getMember(
                SysDimensionEnum.BudgetPeriod.getNumber(),periodNumber);
        // An unknown number is returned as is, not as an error.
        if (member1 == null)
            return periodNumber;
        int level1 = member1.getLevel();
        List<Member> budgetPeriod1 = getBudgetPeriodByLevel(level1,modelcache);
        if (budgetPeriod1 == null || budgetPeriod1.isEmpty())
            return periodNumber;
        // Locates the member in the seq-sorted level list by its seq.
        int index1 = binarySearch(budgetPeriod1,member1.getSeq(),0,budgetPeriod1.size());
        // If the seq search fails, no pair is stored and the input number is returned.
        if (index1 > -1)
            number2index.put(periodNumber,new Pair<>(member1,index1));
        Pair<Member, Integer> pair = number2index.get(periodNumber);
        if (pair == null)
            return periodNumber;
        // 数据没缺失的情况下
        Member member2 =  pair.getKey();
        Integer index2 = pair.getValue();
        int level2 = member2.getLevel();
        // member2 is member1, so this rebuilds the level list for the same level.
        List<Member> budgetPeriod2 = getBudgetPeriodByLevel(level2,modelcache);
        // 按照偏移量获取对应的下标
        index2 = index2 + offValue;
        // Index 0 and size-1 are the inclusive limits; anything outside them yields the error
        // sentinel.
        if (index2 < 0 || index2 > budgetPeriod2.size() - 1)
            return ERRINFOFLAG;
        String offPeriodNumbers = budgetPeriod2.get(index2).getNumber();
        return offPeriodNumbers;
    }


    /**
     * 获取指定模型的变量id,number,name
     * @param needVar 固定就是“isNeedVar”
     * @param modelid 模型id
     * @return 模型的变量信息集合，eg:
     * {维度编码：{number1：name1!id1},{number2:name2!id2}......}
     */
    public static Map<String, Map<String, String>> getVarIDNumberMap(String needVar, Long modelid){

        // Groups the model's variables by dimension number. Each value has the form name!id, so
        // getVarDimName can split the name back off with SPLIT. Null is returned when the model
        // has no variables.
        if (!TemplateVarCommonUtil.checkIsVar(needVar, ""))
            return null;

        DynamicObjectCollection query = TemplateVarCommonUtil.getVarList(modelid, null,
                null, null);
        if (query == null || query.size() == 0)
        {
            // 没有变量
            return null;
        }

        Map<String, Map<String, String>> returnMap = new HashMap<>(query.size());

        for (DynamicObject object : query) {
            String varNumber = object.getString("number");
            String varName = object.getString("name");
            String varId = object.getString("id");
            String dimesionnumber = object.getString("dimesionnumber");
            // 获取计算sql的变量结构
            Map<String, String> varNumberNameSingle = returnMap.computeIfAbsent(dimesionnumber, k -> Maps.newHashMap());
            varNumberNameSingle.put(varNumber, varName + "!" + varId);


        }
        return returnMap;
    }

    /**
     * 获取模型的变量集合
     * @param modelid
     * @param varDimension
     * @param lookupNumber
     * @return
     */
    public static DynamicObjectCollection getVarList(Long modelid, String varDimension, String lookupNumber, String onlySingle) {
        // Queries eb_periodvariable for one model. It can be narrowed to one dimension, to
        // single-value or multi-value variables, and to a substring of number or name. Results are
        // ordered by number.
        if(!TemplateVarCommonUtil.checkIsVar(TemplateVarCommonUtil.ISNEEDVAR, ""))
            return null;

        // The extra fields give each variable the columns of a member-tree row (parent,
        // longnumber, memberid, isleaf and others), so the result can be handled like members.
        String selectFields = "dimension.number as dimesionnumber,id,number,name,grouptype,periodtype," + getOtherField();
        String formID = "eb_periodvariable";
        QFilter qFilter = new QFilter("model", "=", modelid);

        if(varDimension != null && !varDimension.isEmpty())
            qFilter.and(new QFilter("dimension.number", "=", varDimension));

        // 查询单值变量或多值变量
        if(StringUtils.isNotEmpty(onlySingle) && TemplateVarCommonUtil.ONLY_SINGLE.equals(onlySingle))
            qFilter.and(new QFilter("grouptype", "!=", "2"));

        if(StringUtils.isNotEmpty(onlySingle) && TemplateVarCommonUtil.ONLY_MULTI_VAR.equals(onlySingle))
            qFilter.and(new QFilter("grouptype", "=", "2"));

        // The number and name conditions are OR-ed with each other, and the pair is AND-ed with
        // the earlier filters.
        if (lookupNumber != null && !lookupNumber.isEmpty())
            qFilter.and(new QFilter("number", "like", '%' + lookupNumber + '%')
                    .or(new QFilter("name", "like", '%' + lookupNumber + '%')));

        return QueryServiceHelper.query(formID, selectFields, qFilter.toArray(), "number asc");
    }

    /**
     * Besides parent, longnumber, memberid and isleaf, which come from variable fields, the
     * columns are constants that fill member-tree fields variables do not have.
     */
    private static String getOtherField() {
        StringBuilder sb = new StringBuilder(16);

        sb.append("parentid as parent");
        sb.append(", number as longnumber");
        sb.append(", id as memberid");
        sb.append(", '' as aggoprt");
        sb.append(", 1 as pid");
        sb.append(", '' as level");

        // 期间类型为3的多值变量作为叶子节点
        sb.append(", (case when periodtype='3' and grouptype = '2' then 1 else 0 end) as isleaf");

        sb.append(", 1 as dseq");
        sb.append(", 1 as use");
        return sb.toString();
    }

    /**
     * 模型用到的维度详情中，是否用到变量
     * @param dimScope 维度详情
     * @return #维度成员
     * !X, #选中子级
     * ?X, #选中同级
     * @X #变量
     * 维度成员@-N #X期间前1-N期
     * 维度成员@!LeA,+N #X期间前1-N期
     * 维度成员@!LeA,-N #X期间前1-N期
     * 维度成员 高级公式 #X期间前1-N期
     * @return
     */
    private static Boolean isIncloudeVar(Map<String, Collection<String>> dimScope) {
        // Stops at the first detail that checkIsVar accepts. Each detail is checked under its own
        // dimension key, so offset formulas count only under the budget period.
        if (dimScope == null || dimScope.size() == 0)
            return Boolean.FALSE;

        for (Map.Entry<String, Collection<String>> entry : dimScope.entrySet()) {
            Collection<String> dimDetails = entry.getValue();

            for (String dimDetail : dimDetails) {
                if(checkIsVar(dimDetail, entry.getKey()))
                    return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Adds the normalized number to the dimension's list unless it is already there, keeping
     * first-seen order. A null map makes this a no-op.
     */
    private static void putValue2Map(Map<String, List<String>> returnMap, String dimKey, String varNumber, boolean isRemoveFomula) {
        if(returnMap == null)
            return ;

        List<String> varNumbers = returnMap.get(dimKey);
        if(varNumbers == null){
            varNumbers = new ArrayList<>(16);
            varNumbers.add(getVarNum(varNumber, isRemoveFomula));
            returnMap.put(dimKey, varNumbers);
        }
        else{
            String var = getVarNum(varNumber, isRemoveFomula);
            if(!varNumbers.contains(var))
                varNumbers.add(var);
        }
    }

    private static String getVarNum(String varNumber, boolean isRemoveFomula){
        if(!isRemoveFomula)
            return varNumber;
        else if(!varNumber.contains("+") && !varNumber.contains("-"))
            return varNumber.trim();
        else{
            int index = varNumber.contains("+") ? varNumber.indexOf("+") : varNumber.indexOf("-");
            if(varNumber.startsWith(VARPREF))
                return varNumber.substring(0, index).trim();
            else
                return org.apache.commons.lang3.StringUtils.join(new String[]{VARPREF, varNumber.substring(0, index)}).trim();
        }
    }

    private static String getErrorMessage(Map<String, Set<String>> errorMessage, String pre, String entryName){
        if(errorMessage.size() == 0)
            return null;

        // When the entity name is empty, the localized task-list category label is used.
        if(StringUtils.isEmpty(entryName))
            entryName = ResManager.loadKDString("任务列表分类",
                    "TemplateVarCommonUtil_10", "epm-eb-spread", new Object[0]);

        String varErr = errorMessage.entrySet().stream().map(e -> {
            Set<String> varMsg = new HashSet<>(e.getValue().size());
            for (String varNumber : e.getValue()) {
                // On the budget period, year variables collapse to @BaseY, so the same missing
                // value is named once.
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getKey())
                        && (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY")))
                    varMsg.add("@BaseY");
                else
                    varMsg.add(varNumber);
            }

            return e.getKey() + varMsg;
        }).collect(Collectors.joining(", "));

        // With a prefix, the message names the failed action; without one, it only lists the
        // missing variables.
        if(StringUtils.isNotEmpty(pre))
            return ResManager.loadResFormat("%1失败，%2中未设置变量：%3。",
                    "TemplateVarCommonUtil_8", "epm-eb-spread",
                    new Object[]{pre, entryName, varErr});
        else
            return ResManager.loadResFormat("%1中未设置变量：%2。",
                    "TemplateVarCommonUtil_12", "epm-eb-spread",
                    new Object[]{entryName, varErr});
    }

    /**
     * Public form for callers that hold their own error map; the empty entity name selects the
     * task-list category label.
     */
    public static String getErrorMessage(Map<String, Set<String>> errorMessage,Boolean isDispatch){
        // 拼接缺失变量的维度成员提示，{},dispatch-下达、保存
        return getErrorMessage(errorMessage, getPreStr(isDispatch), "");
    }

    /**
     * 科目已被不同数据集的不同模板用到
     * @param errorMessage {template1：[varNumber1， varNumber2]，template2：[varNumber1， varNumber3]}
     * @return
     */
    private static String getVarOfAccountErrMessage(Map<Template, Set<String>> errorMessage, String dataSetName){
        // One sentence for each conflicting template, then a closing sentence naming the dataset
        // being checked, all joined with ", ". Null is returned for an empty map.
        if(errorMessage.size() == 0)
            return null;

        List<String> returnMessages = new ArrayList<>(16);
        for (Map.Entry<Template, Set<String>> errEntry : errorMessage.entrySet()) {
            Template template = errEntry.getKey();
            returnMessages.add(ResManager.loadResFormat("科目变量[%1]已被数据集[%2]的模板[%3]引用",
                    "TemplateVarCommonUtil_2", "epm-eb-spread",
                    new Object[]{String.join(",", errEntry.getValue()), template.getDataSetName(), template.getName()}));
        }

        returnMessages.add(ResManager.loadResFormat("不能用于数据集[%1]。",
                "TemplateVarCommonUtil_3", "epm-eb-spread",
                new Object[]{dataSetName}));

        return String.join(", ", returnMessages);
    }

    /**
     * Recursive search by seq over a list sorted ascending by seq. It returns the index, or -1
     * when the list is null or empty or the range has closed without a match.
     */
    private static int binarySearch(List<Member> members, int seq, int low, int high) {
        if(members == null || members.isEmpty() || low > high) {
            return -1;
        }
        int mid = low + (high - low) / 2;
        Member midMember = members.get(mid);
        int midSeq = midMember.getSeq();
        if (midSeq == seq) {
            return mid;
        }
        else if (midSeq > seq) {
            return binarySearch(members, seq, low, mid - 1);
        }
        else if (midSeq < seq) {
            return binarySearch(members, seq, mid + 1, high);
        }

        // 数据异常
        return -1;
    }

    /**
     * Gets the budget-period root member, whose number equals the dimension number, and takes its
     * members at the given level. The list is sorted by seq because binarySearch and the index
     * arithmetic in getOff depend on that order.
     */
    private static List<Member> getBudgetPeriodByLevel(int level, IModelCacheHelper modelcache) {
        Map<Integer,List<Member>> bpMembers = new HashMap<>(16);
        List<Member> members = bpMembers.get(level);
        if(members == null) {
            Member member = modelcache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                    SysDimensionEnum.BudgetPeriod.getNumber());
            members = member.getLevelMembers(level);
            // seq正序
            members.sort(Comparator.comparingInt(BaseCache::getSeq));
            bpMembers.put(level,members);
        }
        return members;
    }

    /**
     * Localized label used to show the word for variable.
     */
    public static String getVarDisplayNumber(){
        return ResManager.loadKDString("变量", "TemplateVarCommonUtil_1",
                "epm-eb-spread", new Object[0]);
    }

    /**
     * 获取任务模板对应任务清单维度成员变量赋值的关系，未用到变量的模板直接获取模板上的详细维度成员
     * @param tempIds 模板ID
     * @param taskprodIds 任务ID
     * @return {
     *     未用到变量 [templateId1 : {dimNum, [mem1, mem2]}],
     *     用到变量：[templateId1!taskListId1 : {dimNum, [mem1, mem2]}],
     * }
     */
    public static Map<String, Map<String, Set<String>>> getTemplateDimMapByTempOrTaskprdIds(
            Long modelId, Collection<Long> tempIds, Collection<Long> taskprodIds){

        // Result keys are the template id for templates without variables or without task lists,
        // and templateId!taskListId for variable templates, one key per linked task list. Each
        // value maps a dimension number to concrete member numbers.
        Map<String, Map<String, Set<String>>> templateDimMap = new HashMap<>(16);

        // 模板是否用到变量和模板数据
        Map<Long, TemplateDataVarType> templateDataVarTypeMap = getTempDataVarTypeInfo(modelId, tempIds);

        // 获取模板对应的所有任务清单ID,key:模板ID，value:任务清单ID
        Map<Long, Set<Long>> tempTaskLists = getTaskListByTempOrTaskProdIds(templateDataVarTypeMap.keySet(), taskprodIds);

        // 获取关联的任务清单与任务清单的变量设置关系
        QFilter qf = new QFilter("id", "in", getTaskListsFromMap(tempTaskLists));
        Map<Long, Map<String, Map<String, String>>> varInfos = new HashMap<>(16);
        // All linked task lists' assignments are loaded in one query: taskListId → dimension →
        // variable number → assigned member number.
        queryTaskListVarMap(qf, varInfos, null);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // key：任务模板Id, value:任务模板类型+data+是否变量
        for (Map.Entry<Long, TemplateDataVarType> templateEntry : templateDataVarTypeMap.entrySet()) {
            // 逐个进行模板的维度成员关系获取
            Long tempid = templateEntry.getKey();
            TemplateDataVarType templateInfo = templateEntry.getValue();
            ITemplateModel templateModel
                    = TemplateModelJSONUtil.parseITemplateModel(templateInfo.getData());

            // 模板解析失败时跳过
            if(templateModel == null)
                continue;

            // 返回的是具体的维度成员
            Map<String, Collection<kd.epm.eb.common.model.Member>> singleTemplateDimMap = templateModel.retrieveQuoteMembersWithScope();

            // Templates with no quoted members are left out of the result entirely.
            if(singleTemplateDimMap == null || singleTemplateDimMap.isEmpty())
                continue;

            Set<Long> taskLists = tempTaskLists.get(tempid);
            // With no task list to supply values, the members are expanded as written.
            if(taskLists == null || taskLists.size() == 0){
                templateDimMap.put(tempid.toString(), getDetailMembers(modelCacheHelper, singleTemplateDimMap));
                continue;
            }

            // 模板用到变量
            if(templateInfo.getIsVar()){
                // 关联所有任务清单
                for (Long taskList : taskLists) {
                    // Each task list gets freshly parsed members, because replaceVarInDImMap
                    // sets member numbers in place.
                    Map<String, Collection<kd.epm.eb.common.model.Member>> taskListDimMap
                            = TemplateModelJSONUtil.parseITemplateModel(templateInfo.getData()).retrieveQuoteMembersWithScope();
                    // A task list without assignments passes null, which leaves the variable
                    // numbers unchanged.
                    replaceVarInDImMap(taskListDimMap, varInfos.get(taskList));
                    templateDimMap.put(getMapKey(tempid, taskList), getDetailMembers(modelCacheHelper, taskListDimMap));
                }
            }
            // 未用到变量，不区分任务清单
            else {
                // Templates without variables give the same members for every task list, so one
                // entry keyed by template id is enough.
                templateDimMap.put(tempid.toString(), getDetailMembers(modelCacheHelper, singleTemplateDimMap));
            }
        }
        return templateDimMap;
    }

    /**
     * Expands each quoted member through the model cache using its range. If the cache returns
     * nothing for a member, that member's own number is kept. Null input returns null.
     */
    private static Map<String, Set<String>> getDetailMembers(IModelCacheHelper modelCacheHelper, Map<String, Collection<kd.epm.eb.common.model.Member>> singleTemplateDimMap) {
        if(singleTemplateDimMap == null)
            return null;

        Map<String, Set<String>> returnMap = new HashMap<>(16);
        // value里面仍然存放后台的几种类型包含关系的
        for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> subEntry : singleTemplateDimMap.entrySet()) {
            String dimKey = subEntry.getKey();
            Collection<kd.epm.eb.common.model.Member> scopeCols = subEntry.getValue();
            Set<String> members = new HashSet<>(16);

            for (kd.epm.eb.common.model.Member mem : scopeCols) {
                List<kd.epm.eb.common.cache.impl.Member> member
                        = modelCacheHelper.getMember(dimKey, mem.getNumber(), mem.getRange());

                if(member == null || member.isEmpty()){
                    members.add(mem.getNumber());
                }
                else {
                    members.addAll(member.stream()
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet()));
                }
            }

            returnMap.put(dimKey, members);
        }

        return returnMap;
    }

    /**
     * Flattens all task list ids into one set for the IN filter; null input returns null.
     */
    private static Set<Long> getTaskListsFromMap(Map<Long, Set<Long>> tempTaskLists) {
        if(tempTaskLists == null)
            return null;

        Set<Long> returnCols = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> templateEntry : tempTaskLists.entrySet()) {
            returnCols.addAll(templateEntry.getValue());
        }
        return returnCols;
    }

    /**
     * The 1 = 1 filter is a neutral seed, so the optional conditions can be AND-ed onto it; with
     * both inputs empty, every task process is read.
     */
    private static Map<Long, Set<Long>> getTaskListByTempOrTaskProdIds(Collection<Long> templateInfos, Collection<Long> taskprodIds) {
        Map<Long, Set<Long>> returnMap = new HashMap<>(16);
        QFilter qf = new QFilter("1", "=", 1);
        if(templateInfos != null && templateInfos.size() > 0)
            qf.and(new QFilter("template", "in", templateInfos));
        if(taskprodIds != null && taskprodIds.size() > 0)
            qf.and(new QFilter("id", "in", taskprodIds));

        try(DataSet dataset = QueryServiceHelper.queryDataSet("TemplateVarCommonUtil",
                "eb_taskprocess", "template.id, task.tasklist.id", qf.toArray(), null)) {
            if(dataset != null){
                while (dataset.hasNext()) {
                    Row dataRow = dataset.next();
                    Long tempid = dataRow.getLong("template.id");
                    Long taskList = dataRow.getLong("task.tasklist.id");
                    // Builds template id → set of its task lists; several processes of the same
                    // template and task list collapse into one entry.
                    Set<Long> taskLists = returnMap.get(tempid);
                    if(taskLists == null){
                        taskLists = new HashSet<>(16);
                        taskLists.add(taskList);
                        returnMap.put(tempid, taskLists);
                    }
                    else {
                        taskLists.add(taskList);
                    }
                }
            }
        }
        return returnMap;
    }

    /**
     * Loads each template's JSON, name and variable flag for one model, optionally limited to
     * tempIds.
     */
    public static Map<Long, TemplateDataVarType> getTempDataVarTypeInfo(Long modelId, Collection<Long> tempIds) {
        Map<Long, TemplateDataVarType> templateDataVarTypeMap = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        if(tempIds != null && tempIds.size() > 0)
            qf.and(new QFilter("id", "in", tempIds));

        try(DataSet dataset = QueryServiceHelper.queryDataSet("TemplateVarCommonUtil",
                "eb_templateentity", "id, name, data, varbaseforeb", qf.toArray(), null)) {
            if(dataset != null){
                while (dataset.hasNext()) {
                    Row dataRow = dataset.next();
                    TemplateDataVarType templatevarType = new TemplateDataVarType();
                    templatevarType.setTempId(dataRow.getLong("id"));
                    // "1" is the value written by getVarbaseforeb; anything else, including null,
                    // means no variables.
                    templatevarType.setIsVar("1".equals(dataRow.getString("varbaseforeb")) ? Boolean.TRUE : Boolean.FALSE);
                    templatevarType.setData(dataRow.getString("data"));
                    templatevarType.setName(dataRow.getString("name"));
                    templateDataVarTypeMap.put(dataRow.getLong("id"), templatevarType);
                }
            }
        }
        return templateDataVarTypeMap;
    }

    /**
     * Composite key such as 7!42, matching the keys described in
     * getTemplateDimMapByTempOrTaskprdIds.
     */
    private static String getMapKey(Long tempid, Long taskListId) {
        return tempid + "!" + taskListId;
    }

    /**
     * 按任务清单的变量赋值替换模板维度中的变量成员编码
     * @param dimMap
     * @param varInfos
     */
    private static void replaceVarInDImMap(Map<String, Collection<kd.epm.eb.common.model.Member>> dimMap, Map<String, Map<String, String>> varInfos) {
        // Works on the Member objects in place. A member whose number has a non-empty assignment
        // in its dimension takes the assigned number, and all other members stay as they are. Null
        // input does nothing.
        if(dimMap == null || varInfos == null){
            return;
        }

        for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> dimEntry : dimMap.entrySet()) {
            Collection<kd.epm.eb.common.model.Member> dimSet = new HashSet<>(16);
            String dimKey = dimEntry.getKey();
            Collection<kd.epm.eb.common.model.Member> dimMembers = dimEntry.getValue();
            if(dimMembers == null)
                continue;

            Map<String, String> varInfo = varInfos.get(dimKey);

            for (kd.epm.eb.common.model.Member member : dimMembers) {
                String memNumber = member.getNumber();
                if(varInfo == null || StringUtils.isEmpty(varInfo.get(memNumber))) {
                    dimSet.add(member);
                }
                else{
                    // 存在变量关系
                    member.setNumber(varInfo.get(memNumber));
                    dimSet.add(member);
                }
            }
            dimMembers = dimSet;
        }
    }

    // 获取任务清单的变量赋值关系
    public static Map<Long, Map<String, Map<String, String>>> getTaskListVarMapByTaskList(Long modelId, Collection<Long> taskLists) {
        // A null or empty taskLists loads every task list of the model.
        Map<Long, Map<String, Map<String, String>>> varInfos = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId);

        if(taskLists != null && taskLists.size() > 0)
            qf.and(new QFilter("id", "in", taskLists));
        queryTaskListVarMap(qf, varInfos, null);
        return  varInfos;
    }

    /**
     * Returns account variable number → the assigned member's JSON detail for one task list. A
     * zero id yields null.
     */
    public static Map<String, Map<String, Object>> getTaskListAccountVarMember(Long taskListId) {
        if(taskListId == 0)
            return null;

        Map<String, Map<String, Object>> accountMemberMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "=", taskListId);
        queryTaskListVarMap(qFilter, null, accountMemberMap);

        return accountMemberMap;
    }

    /**
     * One query serves two outputs, and either map may be null to skip it; if both are null, the
     * method returns early. Each row is one entry line of a task list.
     */
    private static void queryTaskListVarMap(QFilter qFilter, Map<Long, Map<String, Map<String, String>>> varInfos,
                                            Map<String, Map<String, Object>> accountMemberMap) {
        if(varInfos == null && accountMemberMap == null)
            return;

        String sql = "id, entryentity.dimension.number, entryentity.variablenumber.number, entryentity.variablejson";
        DynamicObjectCollection query =
                QueryServiceHelper.query("eb_tasklist", sql, new QFilter[]{qFilter});

        for (DynamicObject obj : query) {
            String dimNum = obj.getString("entryentity.dimension.number");

            // 没有维度不做处理
            if(StringUtils.isEmpty(dimNum))
                continue;

            String varNum = obj.getString("entryentity.variablenumber.number");
            String varJson = obj.getString("entryentity.variablejson");
            // variablejson is parsed as a map, and its number field is the assigned member number.
            Map<String, Object> varDetail = SerializationUtils.fromJsonString(varJson, Map.class);

            if(varInfos != null){
                // Nested maps are created on demand and put back, so a task list with several
                // lines gathers all of its dimensions.
                Map<String, Map<String, String>> varInfo = varInfos.get(obj.getLong("id"));
                if(varInfo == null)
                    varInfo = new HashMap<>(16);

                Map<String, String> varValue = varInfo.get(dimNum);
                if(varValue == null)
                    varValue = new HashMap<>(16);

                // A later line with the same dimension and variable overwrites the earlier value.
                varValue.put(varNum, varDetail.get("number").toString());

                varInfo.put(dimNum, varValue);
                varInfos.put(obj.getLong("id"), varInfo);
            }

            // Account lines also feed accountMemberMap, which is keyed only by variable number.
            if(accountMemberMap != null && SysDimensionEnum.Account.getNumber().equals(dimNum)){
                accountMemberMap.put(varNum, varDetail);
            }
        }
    }

    /**
     * 获取模板使用的变量信息
     * @param templateIds
     * @return
     */
    public static Map<Long, Map<String, List<String>>> getTemplateVarInfo(Set<Long> templateIds) {
        // Unlike getVarDimFromTemplateIds, the result is keyed by template id. Empty input returns
        // an empty map, and templates whose JSON yields no variables are left out.
        Map<Long, Map<String, List<String>>> templateVarInfo = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds)) {
            return templateVarInfo;
        }
        DynamicObjectCollection templateObjects = QueryServiceHelper.query("eb_templateentity", "id, number, name, data",
                new QFilter("id", "in", templateIds).toArray());
        if (CollectionUtils.isNotEmpty(templateObjects)) {
            for (DynamicObject templateObject : templateObjects) {
                Map<String, List<String>> varMap = new HashMap<>(16);
                String data = templateObject.getString("data");
                if (!StringUtils.isEmpty(data) && data.contains(VARPREF)) {
                    getVarDimFromTemplateData(data, varMap, true);
                    if(varMap.size() > 0) {
                        templateVarInfo.put(templateObject.getLong("id"), varMap);
                    }
                }
            }
        }
        return templateVarInfo;
    }

    /**
     * 获取模板json中的引用的变量维度、对应的变量编码
     * @param templateModel
     * @param returnMap Map<String, List<String>>
     * @param isRemoveFomula 是否移除公式
     */
    public static void getVarDimFromTemplateData(ITemplateModel templateModel, Map<String, List<String>> returnMap, boolean isRemoveFomula) {
        // Map-《维度 ： 维度范围》
        Map<String, Collection<String>> dimScope = templateModel.retrieveQuoteMembers();
        // 遍历出所有用到的维度
        for (Map.Entry<String, Collection<String>> entry : dimScope.entrySet()) {
            // Every quoted dimension is scanned, and each detail that passes checkIsVar is
            // normalized and added once per dimension.
            String dimKey = entry.getKey();
            Collection<String> dimDetails = entry.getValue();
            for (String dimDetail : dimDetails) {
                // 是否启用变量
                if(checkIsVar(dimDetail, dimKey)) {

                    // 收集变量维度范围内用到的变量数据
                    putValue2Map(returnMap, dimKey, dimDetail, isRemoveFomula);
                }
            }
        }
    }

    /**
     * 获取方案下已分配模板中使用的变量信息
     * @param schemeIdRelTemplateIds
     * @param templateIdToVarInfoMap
     * @param allocateRecord
     * @return
     */
    public static Map<String, List<String>> getTemplateVarInfoInScheme(Map<Long, Set<Long>> schemeIdRelTemplateIds, Map<Long, Map<String, List<String>>> templateIdToVarInfoMap, DynamicObjectCollection allocateRecord) {
        //申请模板
        Set<Long> applyTemplateIds = new HashSet<>(16);
        //预算模板
        Set<Long> budgetTemplateIds = new HashSet<>(16);
        // Each allocation record adds its template to its scheme's set in schemeIdRelTemplateIds,
        // an output parameter. Records are split by templatetype: "1" reads the applytemplate
        // field, and any other value reads the template field.
        if (allocateRecord != null && allocateRecord.size() > 0) {
            for (DynamicObject record : allocateRecord) {
                String templateType = record.getString("templatetype");
                Set<Long> ids = schemeIdRelTemplateIds.computeIfAbsent(record.getLong("scheme"), e -> new HashSet<>());
                //申请模板
                if ("1".equals(templateType)) {
                    applyTemplateIds.add(record.getLong("applytemplate"));
                    ids.add(record.getLong("applytemplate"));
                } else {
                    budgetTemplateIds.add(record.getLong("template"));
                    ids.add(record.getLong("template"));
                }
            }
        }
        //预算模板-按数据集汇总不同模板中用到的变量
        Map<Long, Map<String, List<String>>> varInfoOfBudget = new HashMap<>(16);
        // Budget templates are read in one query.
        if (budgetTemplateIds.size() > 0) {
            DynamicObjectCollection budgetTemplateObjects = QueryServiceHelper.query("eb_templateentity", "id,data,dataset,varbaseforeb", new QFilter("id", "in", budgetTemplateIds).toArray());
            if (budgetTemplateObjects != null && budgetTemplateObjects.size() > 0) {
                for (DynamicObject templateObject : budgetTemplateObjects) {
                    // Templates whose varbaseforeb is not "1" are skipped without parsing and get
                    // no entry in templateIdToVarInfoMap.
                    if(!"1".equals(templateObject.getString("varbaseforeb"))) {
                        continue;
                    }
                    ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateObject.getString("data"));
                    if (templateModel != null) {
                        Map<String, List<String>> templateVarInfo = new HashMap<>(16);
                        getVarDimFromTemplateData(templateModel, templateVarInfo, true);
                        // Per-template results also go to templateIdToVarInfoMap, the second
                        // output parameter.
                        templateIdToVarInfoMap.put(templateObject.getLong("id"), templateVarInfo);

                        // Per dataset, the lists of several templates are concatenated without
                        // removing duplicates.
                        Map<String, List<String>> dataSetVarInfo = varInfoOfBudget.computeIfAbsent(templateObject.getLong("dataset"), e->new HashMap<>());
                        addToDataSetVarInfo(templateVarInfo, dataSetVarInfo);
                    }
                }
            }
        }
        //申请模板-按数据集汇总不同模板中用到的变量
        Map<Long, Map<String, Set<String>>> varInfoOfApply =  new HashMap<>(16);
        if (applyTemplateIds.size() > 0) {
            DynamicObjectCollection applyTemplateObjects = QueryServiceHelper.query("eb_applytemplate","id,cachedata_tag,entrycfgjson_tag,dataset", new QFilter("id", "in", applyTemplateIds).toArray());
            if (applyTemplateObjects != null && applyTemplateObjects.size() > 0) {
                for (DynamicObject object : applyTemplateObjects) {
                    Map<String, Set<String>> templateVarInfo = new HashMap<>(16);
                    List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(object.getString("cachedata_tag"), TempDimConfig.class);
                    ColumnList columnList = SerializationUtils.fromJsonString(object.getString("entrycfgjson_tag"), ColumnList.class);

                    // Apply templates collect into sets, using the same column and config scan as
                    // getVarDimByApplyTempIds.
                    selectApplyTempVarInfo(columnList, allDimConfig, templateVarInfo);

                    // Converted to lists so apply and budget templates share one shape; dimensions
                    // with empty sets are dropped.
                    Map<String, List<String>> listMap = switchSetToList(templateVarInfo);
                    templateIdToVarInfoMap.put(object.getLong("id"), listMap);

                    // Apply-template variables are added into varInfoOfBudget under their dataset,
                    // next to those of budget templates.
                    Map<String, List<String>> dataSetVarInfo = varInfoOfBudget.computeIfAbsent(object.getLong("dataset"), e->new HashMap<>());
                    addToDataSetVarInfo(listMap, dataSetVarInfo);
                }
            }
        }
        // The two per-dataset maps go through TemplateVarUtil.mergeVarInfo, and mergeVariables
        // writes its result into templateVarInfo, which is returned as the scheme's dimension →
        // variables map.
        Map<Long, Map<String, List<String>>> dataSetTemplateVarInfo = TemplateVarUtil.mergeVarInfo(varInfoOfBudget, varInfoOfApply);
        Map<String, List<String>> templateVarInfo = new HashMap<>(16);
        TemplateVarUtil.mergeVariables(dataSetTemplateVarInfo,templateVarInfo);
        return templateVarInfo;
    }

    /**
     * Appends each dimension's list to the dataset's list without removing duplicates.
     */
    private static void addToDataSetVarInfo(Map<String, List<String>> templateVarInfo, Map<String, List<String>> dataSetVarInfo){
        for (Map.Entry<String,  List<String>> entry : templateVarInfo.entrySet()) {
            String dimNum = entry.getKey();
            List<String> temDimVarNums = entry.getValue();
            List<String> dataSetDimVarNums = dataSetVarInfo.computeIfAbsent(dimNum, e->new ArrayList<>());
            dataSetDimVarNums.addAll(temDimVarNums);
        }
    }

    /**
     * Copies each non-empty set into a list and drops empty or null sets.
     */
    private static Map<String, List<String>> switchSetToList(Map<String, Set<String>> setMap){
        Map<String, List<String>> listMap = new HashMap<>(setMap.size());
        for (Map.Entry<String,  Set<String>> entry : setMap.entrySet()) {
            String kkk = entry.getKey();
            Set<String> vvv = entry.getValue();
            if (CollectionUtils.isNotEmpty(vvv)) {
                listMap.put(kkk, new ArrayList<>(vvv));
            }
        }
        return listMap;
    }


    /**
     * 获取变量的ID
     * @param varNumbers 标准格式@变量编码
     * @param modelId
     * @return
     */
    public static Map<String, Long> getVariablesId(Set<String> varNumbers, Long modelId) {
        // Keys are dimension number + "_" + variable number, such as BudgetPeriod_@BaseY. The
        // LinkedHashMap keeps the query order, which is sorted by dimension.
        Map<String, Long> variableIdMap = new LinkedHashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);

        // Year variables and their offset forms collapse to @BaseY before the query, so one id
        // covers the @LastY, @NextY and @BaseY forms.
        Set<String> varNumbers1 = varNumbers.stream().map(varNumber -> {
            if(varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY"))
                return "@BaseY";
            else
                return varNumber;
        }).collect(Collectors.toSet());
        qFilter.and("number", "in", varNumbers1);
        try(DataSet ds = QueryServiceHelper.queryDataSet("getVariablesId", "eb_periodvariable",
                "id,number,dimension.number", qFilter.toArray(), "dimension")) {
            if(ds != null){
                while (ds.hasNext()) {
                    Row row = ds.next();
                    variableIdMap.put(row.getString("dimension.number") + "_" + row.getString("number"),
                            row.getLong("id"));
                }
            }
        }
        return variableIdMap;
    }
}
