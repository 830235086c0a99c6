/*
 * Provides singleton helpers for the analysis report forms. It turns stored member variable values
 * into member numbers or entry rows. It collects the dimensions referred to by variables,
 * functions, dimension groups and judge conditions, and it parses and checks dimension group
 * formulas with the nested FormulaParser. It also finds the ring or year-on-year reference of a
 * budget period. Variable values are handed between forms through the cache: addVarValInfo4Params
 * stores them under a random key carried in the parameters, and the two getters read them back,
 * one of them also removing the entry.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.formula.CalculateFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.FunFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.NumberFormulaNode;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * Helpers of the analysis reports: variable values, referenced dimensions, dimension group
 * formulas and periods.
 */
public class AnalyseReportUtil {

    private static final Log log = LogFactory.getLog(AnalyseReportUtil.class);

    /**
     * Metric data types whose values are numbers: currency, number, rate and difference.
     */
    public static final List<String> dataTypes = Collections.unmodifiableList(Arrays.asList(
            MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(),
            MetricDataTypeEnum.RATE.getIndex(), MetricDataTypeEnum.DIFF.getIndex()));

    /**
     * Key of the custom parameter that carries the cache key of the variable values.
     */
    private static final String VAR_VAL_INFO_KEY = "varvalinfokey";

    /**
     * A random UUID is appended to this prefix on each hand-over, so each call gets its own cache
     * entry.
     */
    private static final String VAR_VAL_CACHE_PREFIX = "epm:analyseRptVarVal:";

    /**
     * This is the entity of the dimension groups. Its memberentry rows, name and refparamdimnums
     * fields are read below.
     */
    private static final String DIM_GROUP_ENTITY = "eb_dimcombinationentity";

    /**
     * This is the memberclasstype value that marks a memberentry row whose member is a period
     * variable.
     */
    private static final String PERIOD_VARIABLE = "eb_periodvariable";

    /**
     * parseOperand checks these markers as plain text prefixes before it tries to read a number.
     */
    private static final String DIM_GROUP_NODE = "@dimGroup";

    private static final String FUNCTION_NODE = "@function";

    /**
     * The class has only static fields, so this one shared instance can serve every caller.
     */
    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    private AnalyseReportUtil() {
    }

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Splits a stored list of dimension numbers, such as "Entity,Account".
     */
    public Collection<String> parserRefDimNums(String refDimNums) {
        // A LinkedHashSet keeps the stored order and drops repeats. For example, " Entity,
        // Account,,Entity" gives [Entity, Account].
        Set<String> dimNums = new LinkedHashSet<>(16);
        // Null or empty input gives an empty set, never null.
        if (StringUtils.isEmpty(refDimNums)) {
            return dimNums;
        }
        for (String dimNum : refDimNums.split(",")) {
            // Parts that are empty after trimming are skipped, and the rest are stored trimmed.
            if (StringUtils.isNotEmpty(dimNum.trim())) {
                dimNums.add(dimNum.trim());
            }
        }
        return dimNums;
    }

    /**
     * The value of each member variable of the report as a member number, by variable number.
     */
    public Map<String, String> parseVarInfo(AnalyseRptEntity templateData) {
        Map<String, String> varValues = new HashMap<>(16);
        Map<String, List<MemberVarValObj>> memberVarInfo = templateData.getMemberVarInfo();
        if (memberVarInfo == null || memberVarInfo.isEmpty()) {
            return varValues;
        }
        // The model cache of the report's model resolves the dimension numbers and member ids
        // below.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateData.getModelId());
        memberVarInfo.forEach((dimNumber, varValObjs) -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // Unknown dimension numbers and null value lists are skipped.
            if (dimension == null || varValObjs == null) {
                return;
            }
            for (MemberVarValObj varValObj : varValObjs) {
                // A variable with no value id, or with an id the dimension does not hold, is left
                // out. When two entries share a variable number, the later one wins.
                Member member = varValObj.getVarValId() == null ? null : dimension.getMember(varValObj.getVarValId());
                if (member != null) {
                    varValues.put(varValObj.getVarNum(), member.getNumber());
                }
            }
        });
        return varValues;
    }

    /**
     * The member variables each dimension group uses, by group id; groups without variables are
     * left out.
     */
    public Map<Long, Set<Long>> getDimGroupVarInfos(Set<Long> refDimGroupIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Null or empty ids give an empty map without loading anything.
        if (refDimGroupIds == null || refDimGroupIds.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(refDimGroupIds.toArray(), DIM_GROUP_ENTITY);
        groups.values().forEach(group -> {
            DynamicObjectCollection memberRows = group.getDynamicObjectCollection("memberentry");
            if (memberRows == null) {
                return;
            }
            for (DynamicObject row : memberRows) {
                // Only period-variable rows count, and a row whose member id is 0 is skipped. For
                // example, a group with two such rows gives {groupId=[v1, v2]}.
                if (PERIOD_VARIABLE.equals(row.getString("memberclasstype"))) {
                    long varId = row.getLong("member.id");
                    if (varId != 0L) {
                        // The set is created only when a group's first variable is found, which is
                        // why groups without variables never appear.
                        result.computeIfAbsent(group.getLong("id"), k -> new HashSet<>(4)).add(varId);
                    }
                }
            }
        });
        return result;
    }

    /**
     * Parses a dimension group formula such as "(@dimGroup{id=1, name=A}+@dimGroup{id=2,
     * name=B})*100" or "@function{ABS(...)}" into its node chain; the nodes are applied with
     * multiplication and division before addition and subtraction, and a bracketed part is one
     * operand. With onlyCheck the errors are returned in the result, otherwise they are thrown.
     */
    public FormulaCheckResult parseToFormulaNode(String formulaString, long modelId, long bizModelId, boolean onlyCheck) {
        FormulaCheckResult result = new FormulaCheckResult();
        try {
            // Null, empty and blank text all fail with the same message.
            if (StringUtils.isEmpty(formulaString) || formulaString.trim().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("公式为空。", "AnalyseReportUtil_0", "epm-eb-business"));
            }
            // A new parser is made per call. It holds the read position and the groups found, so
            // calls share no state.
            FormulaParser parser = new FormulaParser(formulaString);
            FormulaNode formulaNode = parser.parseChain(false);
            // parseChain stops at a ')' it does not own, so leftover text is reported here. For
            // example, "1)+2" stops after 1 and fails.
            if (!parser.isEnd()) {
                throw parser.error();
            }
            // Groups are checked only after the whole text parses, so a syntax error is reported
            // before a missing group.
            checkDimGroups(parser.getDimGroupNodes(), modelId, bizModelId);
            // The group ids are added in formula order, with repeats kept.
            result.getRelateDimGroups().addAll(parser.getDimGroupIds());
            result.setFormulaNode(formulaNode);
            result.setSuccess(true);
        } catch (KDBizException e) {
            if (!onlyCheck) {
                throw e;
            }
            result.setSuccess(false);
            result.setErrMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Every group a formula uses must be a group of the model (and business model); the names
     * are filled in from the groups.
     */
    private void checkDimGroups(List<DimGroupFormulaNode> nodes, long modelId, long bizModelId) {
        if (nodes.isEmpty()) {
            return;
        }
        // Collecting into a set means a group used twice is queried only once.
        Set<Long> ids = nodes.stream().map(DimGroupFormulaNode::getDimCombinationId).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", ids);
        // A zero model or business model id adds no condition, so the check then rests on the
        // other conditions only.
        if (modelId != 0L) {
            filter.and(new QFilter("model", "=", modelId));
        }
        if (bizModelId != 0L) {
            filter.and(new QFilter("bizmodel", "=", bizModelId));
        }
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(DIM_GROUP_ENTITY, "id,name", filter.toArray());
        Map<Long, String> names = new HashMap<>(groups.size());
        // Groups are keyed by id, so each node finds its group in one lookup.
        groups.values().forEach(group -> names.put(group.getLong("id"), group.getString("name")));
        List<String> missing = new ArrayList<>(4);
        // Every node is checked, so a group that is used twice and missing is listed twice. A node
        // whose group is found gets the stored name in place of the name in the text.
        for (DimGroupFormulaNode node : nodes) {
            String name = names.get(node.getDimCombinationId());
            if (name == null) {
                // The name written in the formula is shown when present, and the id otherwise.
                missing.add(node.getDimCombinationName() != null ? node.getDimCombinationName() : String.valueOf(node.getDimCombinationId()));
            } else {
                node.setDimCombinationName(name);
            }
        }
        if (!missing.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("公式引用的维度组合不存在：%1", "AnalyseReportUtil_1", "epm-eb-business",
                    String.join("、", missing)));
        }
    }

    /**
     * The reference period of a budget period: the period before (ring) or the same period of the
     * year before. Null when there is none.
     */
    public String calcPeriod(String srcPeriod, IModelCacheHelper modelCacheHelper, boolean ring) {
        if (StringUtils.isEmpty(srcPeriod)) {
            return null;
        }
        // The model id is needed by getOff to step through the periods of this model.
        Long modelId = modelCacheHelper.getModelobj().getId();
        // A ring comparison steps one period back.
        int offset = -1;
        if (!ring) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), srcPeriod);
            if (member == null) {
                return null;
            }
            // Year-on-year steps back by the number of same-level periods in the member's year.
            // For example, a month in a year of 12 months steps back 12, and a quarter steps back
            // 4.
            offset = -countSameLevelInYear(member, modelCacheHelper);
            // A count of zero means no period of this level was found, and then there is no
            // reference.
            if (offset == 0) {
                return null;
            }
        }
        String period = TemplateVarCommonUtil.getOff(srcPeriod, offset, modelId);
        // getOff's error flag, a null, or landing on the source period itself all mean there is no
        // reference period.
        if (period == null || TemplateVarCommonUtil.ERRINFOFLAG.equalsIgnoreCase(period) || period.equals(srcPeriod)) {
            return null;
        }
        return period;
    }

    /**
     * How many periods of the member's level its year holds (a year is a child of the root).
     */
    private int countSameLevelInYear(Member member, IModelCacheHelper modelCacheHelper) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        Member year = member;
        // The walk goes up until the parent is a root (parent id null or 0). For example, month →
        // quarter → year stops at the year. A member whose parent is the root is its own year.
        while (year.getParentId() != null && year.getParentId() != 0L) {
            Member parent = dimension.getMember(year.getParentId());
            // A parent missing from the dimension also stops the walk, and the highest member
            // reached counts as the year.
            if (parent == null || parent.getParentId() == null || parent.getParentId() == 0L) {
                break;
            }
            year = parent;
        }
        // The count starts at the year and searches for members at the source member's level.
        return countLevel(year, member.getLevel());
    }

    private int countLevel(Member member, int level) {
        // The search stops at the first member of the level and does not look further below it.
        if (member.getLevel() == level) {
            return 1;
        }
        int count = 0;
        List<Member> children = member.getChildren();
        // A member with no children, and not at the level, adds 0.
        if (children != null) {
            for (Member child : children) {
                count += countLevel(child, level);
            }
        }
        return count;
    }

    /**
     * Fills the variable entry of a report: one row per variable with its value.
     */
    public void buildVarEntryRows(Map<String, List<MemberVarValObj>> memberVarInfo, DynamicObjectCollection varEntryRows,
            IModelCacheHelper modelCacheHelper) {
        // The entry is emptied first, so it holds only the given variables. A null map leaves it
        // empty.
        varEntryRows.clear();
        if (memberVarInfo == null) {
            return;
        }
        memberVarInfo.forEach((dimNumber, varValObjs) -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // An unknown dimension still produces rows, only without the member name.
            if (varValObjs == null) {
                return;
            }
            for (MemberVarValObj varValObj : varValObjs) {
                DynamicObject row = varEntryRows.addNew();
                // varitem gets the variable id and varvalid gets the value id. varval is filled
                // only when the member is found.
                row.set("varitem", varValObj.getVarId());
                row.set("varvalid", varValObj.getVarValId());
                Member member = dimension == null || varValObj.getVarValId() == null ? null : dimension.getMember(varValObj.getVarValId());
                if (member != null) {
                    row.set("varval", member.getName());
                }
            }
        });
    }

    /**
     * Collects the dimensions the given variables (of the metadata entity) refer to, and their
     * number and name by id.
     */
    public void selRefDimNums(RefDimColInfo refDimColInfo, Set<Long> varIds, String metadata,
            Map<Long, Pair<String, String>> numNameSel) {
        // Null or empty ids load nothing and leave the info and the map unchanged.
        if (varIds == null || varIds.isEmpty()) {
            return;
        }
        // The entity to read is named by the caller through metadata.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(metadata,
                "id,number,name,refparamdimnums,reffunctiondimnums", new QFilter("id", "in", varIds).toArray());
        objs.values().forEach(obj -> {
            // The parsed numbers are added to what the info already holds, so several calls build
            // up one collection.
            refDimColInfo.getRefParamDims().addAll(parserRefDimNums(obj.getString("refparamdimnums")));
            refDimColInfo.getRefFunctionDims().addAll(parserRefDimNums(obj.getString("reffunctiondimnums")));
            // numNameSel is optional. When given, it maps each variable id to its number and name.
            if (numNameSel != null) {
                numNameSel.put(obj.getLong("id"), new Pair<>(obj.getString("number"), obj.getString("name")));
            }
        });
    }

    /**
     * The dimensions a report function refers to: those of its member ranges (function
     * dimensions) and those the groups and conditions it uses take from the page (parameter
     * dimensions), each joined with ",".
     */
    public RefDimStrInfo getRefDimNumsByQuote(VarQuoteInfo quoteInfo, Long modelId, Long bizModelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> functionDims = new LinkedHashSet<>(16);
        // The keys of refMemberIds are dimension ids. Ids the cache does not know are dropped.
        quoteInfo.getRefMemberIds().keySet().forEach(dimId -> {
            Dimension dimension = modelCacheHelper.getDimension(dimId);
            if (dimension != null) {
                functionDims.add(dimension.getNumber());
            }
        });
        // The groups are copied into a new set, so the groups of the conditions can be added
        // without changing the quote info.
        Set<Long> dimGroupIds = new HashSet<>(quoteInfo.getRefDimGroupIds());
        if (!quoteInfo.getRefConditionIds().isEmpty()) {
            // The rows of each judge condition name a source group and a compare group, and both
            // count as referenced groups.
            Map<Object, DynamicObject> conditions = BusinessDataServiceHelper.loadFromCache(quoteInfo.getRefConditionIds().toArray(), "eb_judgecondition");
            conditions.values().forEach(condition -> {
                DynamicObjectCollection rows = condition.getDynamicObjectCollection("entryentity");
                if (rows != null) {
                    for (DynamicObject row : rows) {
                        // A zero id marks a row without that group, and such ids are skipped.
                        addIfNotEmpty(dimGroupIds, row.getLong("source.id"));
                        addIfNotEmpty(dimGroupIds, row.getLong("compare.id"));
                    }
                }
            });
        }
        Set<String> paramDims = new LinkedHashSet<>(16);
        if (!dimGroupIds.isEmpty()) {
            Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(DIM_GROUP_ENTITY,
                    "id,refparamdimnums", new QFilter("id", "in", dimGroupIds).toArray());
            groups.values().forEach(group -> paramDims.addAll(parserRefDimNums(group.getString("refparamdimnums"))));
        }
        // A dimension found in both sets is kept only as a function dimension. For example,
        // function dims {Entity} and param dims {Entity, Period} give "Entity" and "Period".
        paramDims.removeAll(functionDims);
        // Both strings keep the order in which the dimensions were found, because both sets are
        // linked.
        return new RefDimStrInfo(String.join(",", functionDims), String.join(",", paramDims));
    }

    private static void addIfNotEmpty(Set<Long> ids, long id) {
        if (id != 0L) {
            ids.add(id);
        }
    }

    /**
     * Hands the variable values on to the next form: they are kept in the cache, and the
     * parameters carry the cache key.
     */
    public void addVarValInfo4Params(Map<String, List<MemberVarValObj>> varValInfo, Map<String, Object> params) {
        if (varValInfo == null || params == null) {
            return;
        }
        // A new random key is made on every call, so earlier hand-overs are not overwritten.
        String cacheKey = VAR_VAL_CACHE_PREFIX + UUID.randomUUID();
        // A LinkedHashMap copy keeps the order of the variables and is stored in the cache as a
        // Base64 string.
        CacheServiceHelper.put(cacheKey, SerializationUtils.serializeToBase64(new LinkedHashMap<>(varValInfo)));
        // Only the key travels in the parameters, and readVarValInfo later reads the values back
        // under it.
        params.put(VAR_VAL_INFO_KEY, cacheKey);
    }

    /**
     * The variable values handed on with the parameters; null when there are none.
     */
    public Map<String, List<MemberVarValObj>> getVarValInfoFromParam(Map<String, Object> params) {
        String cacheKey = getVarValCacheKey(params);
        if (cacheKey == null) {
            return null;
        }
        // The cache entry stays after this read. getAndDelVarValInfoFromCache reads it and removes
        // it.
        return readVarValInfo(cacheKey);
    }

    /**
     * Like getVarValInfoFromParam, and removes the values from the cache.
     */
    public Map<String, List<MemberVarValObj>> getAndDelVarValInfoFromCache(Map<String, Object> customParams) {
        String cacheKey = getVarValCacheKey(customParams);
        if (cacheKey == null) {
            return null;
        }
        Map<String, List<MemberVarValObj>> varValInfo = readVarValInfo(cacheKey);
        // The entry is removed even when its value could not be read back.
        CacheServiceHelper.remove(cacheKey);
        return varValInfo;
    }

    private String getVarValCacheKey(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        Object cacheKey = params.get(VAR_VAL_INFO_KEY);
        // Any key object is accepted and is read through toString.
        return cacheKey == null ? null : cacheKey.toString();
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<MemberVarValObj>> readVarValInfo(String cacheKey) {
        String value = CacheServiceHelper.get(cacheKey, String.class);
        // A missing or empty cache entry gives null.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        try {
            return (Map<String, List<MemberVarValObj>>) SerializationUtils.deSerializeFromBase64(value);
        } catch (RuntimeException e) {
            log.error("analyse report variable values can not be read:" + cacheKey, e);
            return null;
        }
    }

    /**
     * Opens the basic information of a report (number, name, variable values) as a dialog.
     */
    public void openBaseForm(Long templateId, boolean readOnly, AnalyseRptEntity templateData, IFormView view,
            CloseCallBack closeCallBack) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_analysereport");
        parameter.setCustomParam("tempid", String.valueOf(templateId));
        // A saved report opens its stored record for editing. A new one opens in add mode, with
        // its number, name and variable values passed as parameters.
        if (templateData.isSaved()) {
            parameter.setPkId(templateData.getFileId());
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("rptnumber", templateData.getRptNumber());
            parameter.setCustomParam("rptname", templateData.getRptName());
            // The variable values go into the cache, and only the cache key is put into this
            // form's custom parameters.
            addVarValInfo4Params(templateData.getMemberVarInfo(), parameter.getCustomParams());
        }
        if (readOnly) {
            // Read-only is passed as the flag "1", and only when it is requested.
            parameter.setCustomParam("isReadOnly", "1");
        }
        // The form opens as a modal dialog, and closeCallBack receives its close.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Reads the formula text of a dimension group into its node chain.
     */
    private static class FormulaParser {

        private final String text;

        /**
         * pos is the next unread index. Every parse method starts at pos and leaves it just after
         * what it read.
         */
        private int pos;

        /**
         * The ids are kept in formula order, with repeats kept.
         */
        private final List<Long> dimGroupIds = new ArrayList<>(8);

        /**
         * checkDimGroups fills in the stored names of these same node objects.
         */
        private final List<DimGroupFormulaNode> dimGroupNodes = new ArrayList<>(8);

        FormulaParser(String text) {
            this.text = text;
        }

        List<Long> getDimGroupIds() {
            return dimGroupIds;
        }

        List<DimGroupFormulaNode> getDimGroupNodes() {
            return dimGroupNodes;
        }

        boolean isEnd() {
            // Trailing blanks are skipped, so text such as "1 + 2  " ends cleanly.
            skipBlank();
            return pos >= text.length();
        }

        KDBizException error() {
            // Every syntax error carries the same message with the whole formula text and no
            // position.
            return new KDBizException(ResManager.loadResFormat("公式格式不正确：%1", "AnalyseReportUtil_2", "epm-eb-business", text));
        }

        /**
         * operand (operator operand)*, up to the end, a ')' or (in function arguments) a ','.
         */
        FormulaNode parseChain(boolean inArgs) {
            // Nodes form a linked chain in which each node holds the operator to the next one. For
            // example, "1+2*3" gives 1(+) → 2(*) → 3.
            FormulaNode head = parseOperand(inArgs);
            FormulaNode current = head;
            while (true) {
                skipBlank();
                if (pos >= text.length()) {
                    break;
                }
                char c = text.charAt(pos);
                // A ')' ends the chain and is left for the caller to consume. A ',' ends it only
                // inside function arguments and is otherwise treated as an operator.
                if (c == ')' || (inArgs && c == ',')) {
                    break;
                }
                LogicOperationEnum operation = LogicOperationEnum.getLogicEnumByExpress(String.valueOf(c));
                // Only a single character that isCalculateOperation accepts is an operator.
                // Anything else, such as a letter, is a format error.
                if (operation == null || !LogicOperationEnum.isCalculateOperation(operation)) {
                    throw error();
                }
                pos++;
                FormulaNode next = parseOperand(inArgs);
                // The operator is set on the left node, so the last node of a chain keeps none.
                current.setLogicOperation(operation);
                current.setNextNode(next);
                current = next;
            }
            return head;
        }

        private FormulaNode parseOperand(boolean inArgs) {
            skipBlank();
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                CalculateFormulaNode node = new CalculateFormulaNode();
                node.setHasLeftParentheses(true);
                // The inner chain is read with inArgs false, so a ',' inside brackets is an error
                // even within a function argument.
                node.setInnerNode(parseChain(false));
                skipBlank();
                // The bracket must be closed by a ')' that the inner chain left unread.
                if (pos >= text.length() || text.charAt(pos) != ')') {
                    throw error();
                }
                pos++;
                node.setHasRightParentheses(true);
                return node;
            }
            if (text.startsWith(DIM_GROUP_NODE, pos)) {
                pos += DIM_GROUP_NODE.length();
                return parseDimGroup();
            }
            if (text.startsWith(FUNCTION_NODE, pos)) {
                pos += FUNCTION_NODE.length();
                return parseFunction();
            }
            // A number may start with '-', so "3--5" reads 3 minus -5. In "3-5", the '-' after an
            // operand is read as the operator.
            if (Character.isDigit(c) || c == '.' || c == '-') {
                int start = pos;
                pos++;
                // After the first character only digits and '.' follow. BigDecimal rejects
                // leftovers such as "-" or "1.2.3", which become a format error.
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                NumberFormulaNode node = new NumberFormulaNode();
                try {
                    node.setNumericalValue(new BigDecimal(text.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw error();
                }
                return node;
            }
            throw error();
        }

        /**
         * {id=1, name=Revenue}, keys in any order.
         */
        private FormulaNode parseDimGroup() {
            String body = readBraces();
            Map<String, String> values = new HashMap<>(4);
            // The body is split on ',' into key=value pairs, and parts without '=' after the first
            // character are ignored. For example, "id=1, name=A" gives id 1 and name A.
            for (String part : body.split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    values.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
            DimGroupFormulaNode node = new DimGroupFormulaNode();
            try {
                // A missing or non-numeric id, such as in {name=A}, makes parseLong throw, and
                // this becomes a format error.
                node.setDimCombinationId(Long.parseLong(values.get("id")));
            } catch (RuntimeException e) {
                throw error();
            }
            // The name may be null here. checkDimGroups later replaces it with the stored name.
            node.setDimCombinationName(values.get("name"));
            dimGroupIds.add(node.getDimCombinationId());
            dimGroupNodes.add(node);
            return node;
        }

        /**
         * {ABS(arg,...)}.
         */
        private FormulaNode parseFunction() {
            skipBlank();
            if (pos >= text.length() || text.charAt(pos) != '{') {
                throw error();
            }
            pos++;
            // The function name is the text up to the next '('. For example, it is "ABS" in
            // "{ABS(1)}".
            int open = text.indexOf('(', pos);
            if (open < 0) {
                throw error();
            }
            String express = text.substring(pos, open).trim();
            FunOperationEnum operation = null;
            // Each enum value is matched on both getExpress and getExpKey, ignoring case, and the
            // first match wins.
            for (FunOperationEnum value : FunOperationEnum.values()) {
                if (value.getExpress().equalsIgnoreCase(express) || value.getExpKey().equalsIgnoreCase(express)) {
                    operation = value;
                    break;
                }
            }
            if (operation == null) {
                throw error();
            }
            pos = open + 1;
            FunFormulaNode node = new FunFormulaNode();
            node.setFunOperation(operation);
            skipBlank();
            // A ')' right after '(' gives a function with no arguments. Otherwise the arguments
            // are read as chains separated by ','.
            if (pos < text.length() && text.charAt(pos) != ')') {
                while (true) {
                    node.getFunArgs().add(parseChain(true));
                    skipBlank();
                    if (pos < text.length() && text.charAt(pos) == ',') {
                        pos++;
                        continue;
                    }
                    break;
                }
            }
            skipBlank();
            // The arguments must be followed by ')' and then '}' to close the function.
            if (pos >= text.length() || text.charAt(pos) != ')') {
                throw error();
            }
            pos++;
            skipBlank();
            if (pos >= text.length() || text.charAt(pos) != '}') {
                throw error();
            }
            pos++;
            return node;
        }

        private String readBraces() {
            skipBlank();
            if (pos >= text.length() || text.charAt(pos) != '{') {
                throw error();
            }
            // The first '}' after pos closes the group, and its body is returned without the
            // braces.
            int close = text.indexOf('}', pos);
            if (close < 0) {
                throw error();
            }
            String body = text.substring(pos + 1, close);
            pos = close + 1;
            return body;
        }

        private void skipBlank() {
            // Whitespace is skipped without limit, so blanks may appear between any tokens.
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
