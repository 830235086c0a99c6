/*
 * Reads and rewrites examine rules: it parses their dimension ranges, formulas and dimension-set
 * strings, and resolves member numbers to ids, names, views and datasets through the model cache
 * or SQL. Dimension ranges come in two stored forms. The legacy form is bracketed,
 * "(Dim|num!scope,...)(Dim|...)"; the newer form is a JSON map from dimension number to a
 * MemberCondition list. The shared first step for formulas is findMembInfoStr, which pulls each
 * double-quoted member string out into a list and leaves "#<n>MARK" placeholders.
 * replaceFormulaMemb and changeFormulaShow then consume that list strictly in order.
 * upgradeExamineRangeData rewrites the rows of t_eb_examine: it sets the main dimension first,
 * converts legacy ranges to JSON, and then clears the eb_examine entity cache.
 */
package kd.epm.eb.business.examine;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.rule.RuleUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralapproval.SimpleMemberDto;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Helper with no instance fields; the range-upgrade method and its private helpers are instance
 * methods reached through getInstance, and everything else is static.
 */
public class ExamineServiceHelper {

    /**
     * The single shared instance carries no state, so every call depends only on its arguments and
     * the database or cache it reads.
     */
    private static final ExamineServiceHelper instance = new ExamineServiceHelper();

    public static ExamineServiceHelper getInstance() { // NOSONAR
        return instance;
    }


    /**
     * 获取勾稽信息中的维度成员Map
     *
     * @param dimRangeStr (Account|10001!Include,10001!Include!3)(Entity|10001!Include,10002!Include!3)
     * @return Map <String, List < Pair < String, String>>>  map<维度编码,List<成员编码，范围>>
     */
    public static Map<String, List<Pair<String, String>>> parseDimRangeStr2Map(String dimRangeStr) {
        // Blank input gives an empty map; otherwise each dimension number maps to its (member
        // number, scope) pairs, and a dimension that appears twice keeps only its last group.
        Map<String, List<Pair<String, String>>> dimMembNumMap = new HashMap<>(16);
        if (StringUtils.isBlank(dimRangeStr)) {
            return dimMembNumMap;
        }

        List<Pair<String, String>> membNums = null;
        //分割得到：Account|10001,10002,Entity|10001,10002,
        dimRangeStr = dimRangeStr.substring(1, dimRangeStr.length() - 1);
        // Once the outer parentheses are cut off, splitting on ")(" leaves one group per
        // dimension; for example, "(Account|10001!Include)(Entity|10002!Include!3)" yields
        // "Account|10001!Include" and "Entity|10002!Include!3".
        String[] dimGrops = dimRangeStr.split("\\)\\(");
        String dimMembStr;
        for (String dimInfoStr : dimGrops) {
            //Account
            String dimNumber = dimInfoStr.split("\\|")[0];
            //Account|10001,10002
            dimMembStr = dimInfoStr.split("\\|")[1];
            //成员编码
            membNums = new ArrayList<>(16);
            // A group stored as "Dim| ", with a single space after the bar, means no members and
            // maps to an empty list; createMemberReference produces this same shape when it
            // converts JSON ranges.
            if (!dimMembStr.equals(" ")) {
                String[] membGrops = dimMembStr.split(",");
                for (String membStr : membGrops) {
                    // Only the first two "!" parts are read, so "10002!Include!3" becomes the pair
                    // (10002, Include) and the trailing part is dropped; a token without "!" makes
                    // the index [1] throw ArrayIndexOutOfBoundsException.
                    String memberNum = membStr.split("\\!")[0];
                    String scope = membStr.split("\\!")[1];
                    membNums.add(new Pair<>(memberNum, scope));
                }
            }

            dimMembNumMap.put(dimNumber, membNums);
        }
        return dimMembNumMap;
    }

    /**
     * 获取勾稽信息中的维度成员Map
     *
     * @param dimRangeStr 维度编码-成员条件列表的JSON
     * @return Map <String, Map<Long, Set<String>>>  map<维度编码,map<体系Id,Set<成员编码>>>
     */
    public static Map<String, Map<Long, Set<String>>> parseDimViewRangeStr2Map(Long modelId, Long busModelId, String dimRangeStr, String formula) {
        // Both caches are per model; the cache helper also resolves which view a business model
        // uses for a dimension, and that view becomes the inner key of the result.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // The result is keyed by dimension number, then by view id (or by dataset id for Account
        // members taken from the formula), so members from the range and from the formula that
        // land on the same key merge into one set.
        Map<String, Map<Long, Set<String>>> dimMembNumMap = new HashMap<>(16);
        // 获取数据范围的值
        if (!StringUtils.isBlank(dimRangeStr)) {
            // Expects the JSON form, a map of dimension number to MemberCondition list, rather
            // than the bracketed legacy form that parseDimRangeStr2Map reads.
            Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(dimRangeStr, new TypeReference<Map<String, List<MemberCondition>>>() {
            });

            for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
                // 维度编码
                String dimNumber = entry.getKey();
                List<MemberCondition> memberCondition = entry.getValue();
                // 该维度下按体系分组的成员
                Map<Long, Set<String>> viewNumbers = dimMembNumMap.computeIfAbsent(dimNumber, v -> new HashMap<>(16));
                // 根据业务模型和维度编码获取体系
                Long viewByBusModelAndDimNumber = modelCacheHelper.getViewByBusModelAndDimNumber(busModelId, dimNumber);
                // 成员数据结果集合
                Set<String> membNums = viewNumbers.computeIfAbsent(viewByBusModelAndDimNumber, v -> new HashSet<>(16));
                // A dimension with no conditions still gets an empty set under its view, so the
                // dimension key appears in the result even though it has no members.
                if (CollectionUtils.isNotEmpty(memberCondition)) {
                    // Each condition's range is expanded into concrete member numbers against the
                    // business model's view for this dimension, using the member property cache
                    // built above.
                    Set<String> memNumbers = AnalyzeRangeUtils.analyzeMemberConditionToMember2(dimNumber, viewByBusModelAndDimNumber, memberCondition, modelCacheHelper, memberPropCache, null,false);
                    membNums.addAll(memNumbers);
                }
            }
        }
        // 获取公式中的值
        if (!StringUtils.isBlank(formula)) {
            //添加成员信息到List中
            List<String> membInfoStrList = new ArrayList<>(10);
            // Only the extracted quoted member strings matter here; the placeholder formula that
            // findMembInfoStr returns is not kept.
            findMembInfoStr(membInfoStrList, formula);
            //将成员转成需要的格式
            List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<>(10);
            // mapDimMembNums drops pairs that contain "dataset" and merges duplicate numbers, so
            // each dimension number is visited once with a distinct set.
            Map<String, Set<String>> dimMapMembNums = mapDimMembNums(examineFormulaInfos, membInfoStrList);
            for (Map.Entry<String, Set<String>> entry : dimMapMembNums.entrySet()) {
                // 维度编码
                String dimNum = entry.getKey();
                Map<Long, Set<String>> viewNumbers = dimMembNumMap.computeIfAbsent(dimNum, v -> new HashMap<>(16));
                // 成员编码
                for (String memberNum : entry.getValue()) {
                    String membNum = memberNum;
                    Long id = null;
                    // 科目维度使用成员所属的数据集，其他维度使用业务模型的体系
                    if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                        // For Account the inner key is the dataset of the member; if the number is
                        // not in the cache, id stays null and the number is filed under a null
                        // key, which HashMap accepts.
                        Member member = modelCacheHelper.getMember(dimNum, membNum);
                        if (member != null) {
                            id = modelCacheHelper.getMember(dimNum, membNum).getDatasetId();
                        }
                    } else {
                        // Non-Account dimensions use the same business-model view as the range
                        // part, so formula members join the range members in one set.
                        id = modelCacheHelper.getViewByBusModelAndDimNumber(busModelId, dimNum);
                    }
                    Set<String> membNums = viewNumbers.computeIfAbsent(id, v -> new HashSet<>(16));
                    membNums.add(membNum);
                }
            }
        }
        // Unlike the legacy parser, this result already holds expanded member numbers rather than
        // range scopes.
        return dimMembNumMap;
    }

    /**
     * 把表单上的公式转换为后台公式表达式
     *
     * @param formualStr
     * @return
     */
    @Deprecated
    public static BinaryExpr switchFormulaStr2Express(String formualStr) {
        //添加成员信息到List中
        List<String> membInfoStrList = new ArrayList<>(16);
        // Quoted member strings are replaced by placeholders before parsing, so the parser sees
        // plain names; for example, "\"Account|600\"-\"Account|601\"" becomes "#0MARK-#1MARK" and
        // the list becomes ["Account|600", "Account|601"].
        formualStr = findMembInfoStr(membInfoStrList, formualStr);

        ScriptParseUtils parse = new ScriptParseUtils();
        List<IExpress> exprList;
        BinaryExpr formulaExpress = null;
        exprList = parse.prase(formualStr);
        // Returns null when the parser yields no expression, and createMemberReference then passes
        // that null to parseExpr, which ignores it.
        if (exprList == null || exprList.isEmpty()) {
            return formulaExpress;
        }
        // The first top-level expression must be a BinaryExpr; any other kind makes this cast
        // throw ClassCastException.
        formulaExpress = (BinaryExpr) exprList.get(0);
        // 替换成员
        replaceFormulaMemb(formulaExpress, 0, membInfoStrList);
        // The returned tree holds MemberGroupExpr nodes where the placeholder names used to be.
        return formulaExpress;
    }

    /**
     * 递归替换公式表达式成员
     *
     * @param currentExpress
     * @param curMembCount
     * @param membInfoStrList
     * @return
     */
    public static int replaceFormulaMemb(BinaryExpr currentExpress, int curMembCount, List<String> membInfoStrList) {
        // Walks left before right, so placeholders are consumed in the order findMembInfoStr
        // listed them, and returns the next unused index so a parent continues counting after its
        // children; for "(#0MARK-#1MARK)+#2MARK" the left subtree uses indexes 0 and 1 and returns
        // 2, the right name takes 2, and the result is 3.
        IExpress left = currentExpress.getLeft();
        IExpress right = currentExpress.getRight();
        if (left instanceof NameExpr) {
            // On the left, only placeholder names "#<n>MARK" are replaced; other names are kept as
            // they are.
            if (left.toString().startsWith("#") && left.toString().endsWith("MARK")) {
                currentExpress.setLeft(getFormulaMembExpr(membInfoStrList.get(curMembCount++)));
            }
        } else if (left instanceof BinaryExpr) {
            curMembCount = replaceFormulaMemb((BinaryExpr) left, curMembCount, membInfoStrList);
        }

        //替换右边角色，注意，语法角色都是放在右边的，因此要判断右边是不是角色表达式
        if (right instanceof NameExpr) {
            // Unlike the left side, any NameExpr on the right is treated as a placeholder and
            // takes the next list entry without checking for the "#...MARK" pattern.
            currentExpress.setRight(getFormulaMembExpr(membInfoStrList.get(curMembCount++)));
        } else if (right instanceof BinaryExpr) {
            curMembCount = replaceFormulaMemb((BinaryExpr) right, curMembCount, membInfoStrList);
        }
        return curMembCount;
    }

    /**
     * 把成员信息转换为MembExpr表达示
     *
     * @param membStr
     * @return
     */
    public static IExpress getFormulaMembExpr(String membStr) {
        MemberGroupExpr membSetExpr = new MemberGroupExpr();
        MemberExpr membExpr = null;
        // membStr is a comma list of "Dim|Number" pairs, and each pair becomes one MemberExpr in
        // the group; for example, "Account|600,Entity|476" gives a group of two members, and a
        // pair without "|" makes the index [1] throw.
        String[] dimGrops = membStr.split(",");
        String dimNum;
        String membNum;
        for (String dimMembStr : dimGrops) {
            // 维度编码
            dimNum = dimMembStr.split("\\|")[0];
            //成员编码
            membNum = dimMembStr.split("\\|")[1];
            // 构造表达式
            membExpr = new kd.epm.eb.business.expr.expr.MemberExpr();
            membExpr.setDimNumber(dimNum);
            membExpr.setNumber(membNum);
            membSetExpr.addMember(membExpr);
        }
        return membSetExpr;
    }

    /**
     * 根据公式筛选并拼装成员信息
     *
     * @param membInfoStrList 存放成员信息，交上级方法定义、初始化
     * @param formulaStr      原始公式
     * @return 去除成员信息的公式
     */
    public static String findMembInfoStr(List<String> membInfoStrList, String formulaStr) {
        // Each double-quoted span is appended to membInfoStrList without its quotes and replaced
        // in the returned text by "#<n>MARK"; for example, "a+\"X|1\"" returns "a+#0MARK" and
        // appends "X|1". Quotes cannot be escaped, and an unclosed quote takes the rest of the
        // string.
        char[] chars = formulaStr.toCharArray();
        StringBuilder sb = new StringBuilder();
        StringBuilder newSb = new StringBuilder();

        int index = 0;
        for (int i = 0; i < formulaStr.length(); i++) {
            if (chars[i] == '"') {
                // n restarts at 0 on each call but the list is only appended to, so callers must
                // pass an empty list for placeholder numbers to match list positions.
                newSb.append("#").append(index++).append("MARK");
                // Steps past the opening quote; the inner loop stops on the closing quote, and the
                // outer loop's increment then steps past that too, so neither quote reaches the
                // output.
                ++i;

                while (i < formulaStr.length() && chars[i] != '"') {
                    sb.append(chars[i]);
                    ++i;
                }
                membInfoStrList.add(sb.toString());
                sb.setLength(0);
            } else {
                newSb.append(chars[i]);
            }
        }
        return newSb.toString();
    }

    /**
     * 获取表单上的每个维度的成员（编码、Id、名称）
     *
     * @param dimMapMembNums
     * @return
     */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfo(
            Map<String, Set<String>> dimMapMembNums, long modelId) {
        QFilter qModel = new QFilter("model", "=", modelId);
        Map<String, DynamicInfoCollection> dimMembFullInfo
                = new HashMap<>(dimMapMembNums.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Dataset keys are removed in both spellings, and this changes the caller's map as well.
        dimMapMembNums.remove("dataset");
        dimMapMembNums.remove("Dataset");

        // Variables are not members in the cache, so all of the model's variables are loaded once
        // into a map keyed "dimensionNumber:variableNumber" and looked up from there.
        Map<String, DynamicObject> variableMap = ReportVarUtil.queryAllVariable(modelId);

        // key: 维度编码 val：stringSet:成员编码
        for (Map.Entry<String, Set<String>> entry : dimMapMembNums.entrySet()) {
            //维度编码 如Account
            String dimNumber = entry.getKey();
            Set<String> membNumbers = entry.getValue();
            //获取维度模型
            SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(dimNumber);
            DynamicInfoCollection dimMembInfo =
                    new DynamicInfoCollection(ResManager.loadKDString("维度成员信息", "ExamineServiceHelper_0", "epm-eb-business", new Object[0]),
                            new String[]{"id", "number", "name"});
            // A dimension without member numbers still maps to an empty collection, so every
            // remaining input dimension has an entry in the result.
            if (membNumbers == null || membNumbers.isEmpty()) {
                dimMembFullInfo.put(dimNumber, dimMembInfo);
                continue;
            }

            //判断编码是否存在，返回信息ID、编码、名称
            for (String memberNumber : membNumbers) {
                // 变量需要从编码中出取出来
                if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimNumber)) {
                    DynamicObject dynamicObject = variableMap.get(dimNumber + ":" + memberNumber);
                    if (dynamicObject == null) {
                        // An unknown variable aborts the whole lookup with a business exception
                        // instead of being left out.
                        throw new KDBizException(ResManager.loadResFormat("维度(%1)变量成员(%2)不存在。", "EbExamineEditPlugin_56", "epm-eb-formplugin", dimNumber, memberNumber));
                    }
                    String id = dynamicObject.getString("id");
                    String number = dynamicObject.getString("number");
                    String name = dynamicObject.getString("name");
                    dimMembInfo.addInfo(id, number, name);
                } else {
                    // Dimensions are matched ignoring case, so "account" finds Account; the first
                    // matching dimension that holds the member supplies its id, number and name,
                    // and a number found in none is left out silently.
                    List<Dimension> dimensionList = modelCacheHelper.getDimensionList().stream().filter(e -> org.apache.commons.lang3.StringUtils.equalsIgnoreCase(dimNumber, e.getNumber())).collect(Collectors.toList());
                    for (Dimension dimension : dimensionList) {
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), memberNumber);
                        if (member != null) {
                            dimMembInfo.addInfo(member.getId().toString(), member.getNumber(), member.getName());
                            break;
                        }
                    }
                }
            }
            // The key is the dimension number exactly as the caller gave it, which is also the key
            // changeFormulaShow looks up.
            dimMembFullInfo.put(dimNumber, dimMembInfo);
        }

        return dimMembFullInfo;
    }

    /**
     * 拼装输入公式
     *
     * @param formulaStr
     * @param dimMembFullInfo
     * @return
     */
    public static String changeFormulaShow(String formulaStr, Map<String, DynamicInfoCollection> dimMembFullInfo, Map<Long, String> templateInfoMap, Dimension mainDimension) {
        // Rebuilds the formula for display: each placeholder becomes "{...}" with the shown names
        // joined by "|", and other text is copied as is. Missing member info or any exception
        // yields "" rather than partial text.
        StringBuilder formulashowVal = null;
        try {
            List<String> membInfoStrList = new ArrayList<>(16);
            formulaStr = findMembInfoStr(membInfoStrList, formulaStr);

            DynamicInfoCollection.InfoObject dimMembInfo;
            String[] dimGroups;
            String dimNum;
            String membNum;
            String membInfoStr;
            char[] newChars = formulaStr.toCharArray();
            int count = 0;
            DynamicInfoCollection dynamicInfoCollection;
            StringBuilder formulaMembshowVal = new StringBuilder();
            formulashowVal = new StringBuilder();
            // isParam false means the loop is inside the rest of a placeholder that is being
            // skipped; any '#' in the placeholder formula is taken as the start of a placeholder.
            Boolean isParam = true;
            for (int i = 0; i < formulaStr.length(); i++) {
                //成员编码信息处理
                if (newChars[i] == '#') {
                    isParam = false;
                    // count pairs the n-th placeholder with the n-th extracted string, which holds
                    // because both follow text order.
                    membInfoStr = membInfoStrList.get(count++);
                    // A "#" inside the extracted string marks a template prefix ending in
                    // "|templateId"; the template's name from templateInfoMap is shown first, for
                    // example "T|123#Account|600" shows the name of template 123 and then the
                    // member.
                    String[] split = membInfoStr.split("#");
                    //带模板信息的成员：模板信息#维度成员信息
                    if (split.length > 1) {
                        // 获取模板的名称
                        String tempName = templateInfoMap.get(Long.parseLong(split[0].split("\\|")[1]));
                        formulaMembshowVal.append(tempName).append("|");
                        dimGroups = split[1].split(",");
                    } else {
                        dimGroups = split[0].split(",");
                    }
                    // Pairs containing "dataset" or "Dataset" add nothing to the display.
                    for (String dimInfo : dimGroups) {
                        // 数据集不展示
                        if (dimInfo.indexOf("dataset") > -1 || dimInfo.indexOf("Dataset") > -1) {
                            //dataset先不处理
                        } else {
                            //编码
                            dimNum = dimInfo.split("\\|")[0];
                            //成员编码
                            membNum = dimInfo.split("\\|")[1];
                            // dimMembFullInfo must hold every dimension used in the formula; a
                            // missing one causes a NullPointerException, which the outer catch
                            // turns into "".
                            dynamicInfoCollection = dimMembFullInfo.get(dimNum);
                            dimMembInfo = dynamicInfoCollection.getInfoByOneProp("number", membNum);
                            if (dimMembInfo == null) {
                                // A member number not found in its dimension's collection makes
                                // the whole display empty.
                                return "";
                            }
                            // Without a main dimension every member's name is shown; with one,
                            // only members of that dimension appear, each preceded by the
                            // dimension's name, and other dimensions are left out.
                            if (mainDimension == null) {
                                String membName = (String) dimMembInfo.getValueByPropName("name");
                                formulaMembshowVal.append(membName);
                                formulaMembshowVal.append("|");
                            } else {
                                if (dimNum.equals(mainDimension.getNumber())) {
                                    formulaMembshowVal.append(mainDimension.getName());
                                    formulaMembshowVal.append("|");

                                    String membName = (String) dimMembInfo.getValueByPropName("name");
                                    formulaMembshowVal.append(membName);
                                    formulaMembshowVal.append("|");
                                }
                            }
                        }
                    }
                    // Drops the trailing "|"; if nothing was appended, for example when only
                    // dataset pairs were present and there was no template, substring(0, -1)
                    // throws and the method returns "".
                    formulashowVal.append("{").append(formulaMembshowVal.substring(0, formulaMembshowVal.length() - 1)).append("}");
                    formulaMembshowVal.setLength(0);
                    // 跳过占位符 #nMARK 的剩余字符
                    i = formulaStr.indexOf("MARK", i) + 2;
                } else {
                    // isParam is false while the rest of a placeholder is being skipped. Reaching
                    // the 'K' of "MARK" ends the skip. Example: for "#10MARK" at i, the skip to the 'R'
                    // plus the loop increment lands exactly on the K.
                    if (!isParam) {
                        if (newChars[i] == 'K') {
                            isParam = true;
                            continue;
                        }
                    }
                    // Characters outside placeholders are copied unchanged.
                    if (isParam) {
                        formulashowVal.append(newChars[i]);
                    } else {
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including parse and lookup errors, gives an empty display string.
            return "";
        }
        return formulashowVal.toString();
    }

    /**
     * 将公式中的成员整理为每个维度对应的成员
     *
     * @param membInfoStrList 成员编码、名称信息
     *                        key：维度编码 value：维度成员编码信息
     */
    public static Map<String, Set<String>> mapDimMembNums(List<ExamineFormulaInfo> examineFormulaInfos, List<String> membInfoStrList) {
        // The list receives one ExamineFormulaInfo per extracted string, in list order; a null
        // argument is replaced by a local list, so the entries are built but nobody sees them.
        if (examineFormulaInfos == null) {
            examineFormulaInfos = new ArrayList<>(10);
        }
        Map<String, Set<String>> dimMapMembNums = new HashMap<>(16);
        //Account|600,Company|476,Year|640,
        DynamicInfoCollection membInfo;
        String[] dimGroups;
        String dimNum;
        String membNum;
        Set<String> membNums = null;
        // 处理成员编码信息
        for (String membInfoStr : membInfoStrList) {
            ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
            // As in changeFormulaShow, a "#" separates an optional "...|templateId" prefix from
            // the member pairs; a template id that is not numeric throws NumberFormatException.
            String[] split = membInfoStr.split("#");
            //带模板信息的成员：模板信息#维度成员信息
            if (split.length > 1) {
                examineFormulaInfo.setTemplateId(Long.parseLong(split[0].split("\\|")[1]));
                dimGroups = split[1].split(",");
            } else {
                dimGroups = split[0].split(",");
            }
            //成员信息以及维度信息
            membInfo = new DynamicInfoCollection(
                    ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]), new String[]{"id", "number", "name", "dimNum"});

            // Pairs containing lowercase "dataset" are skipped; "Dataset" is not matched here,
            // unlike in changeFormulaShow.
            for (String dimInfo : dimGroups) {
                // 数据集不展示
                if (dimInfo.indexOf("dataset") > -1) {

                } else {
                    //维度编码
                    dimNum = dimInfo.split("\\|")[0];
                    //成员编码
                    membNum = dimInfo.split("\\|")[1];
                    membNums = dimMapMembNums.get(dimNum);

                    if (membInfo != null) {
                        //添加到维度成员信息对象中
                        membInfo.addInfo(null, membNum, null, dimNum);
                    }

                    // Sets are shared per dimension across all strings, so duplicates collapse;
                    // for example, "Account|600,Entity|476" and "Account|600" give Account {600}
                    // and Entity {476}.
                    if (membNums == null) {
                        membNums = new HashSet<>(16);
                        membNums.add(membNum);
                        dimMapMembNums.put(dimNum, membNums);
                    } else {
                        membNums.add(membNum);
                    }
                }
            }
            // Each info keeps only its own string's members, with number and dimension filled and
            // id and name left null.
            examineFormulaInfo.setDynamicInfoCollection(membInfo);

            if (examineFormulaInfos != null) {
                examineFormulaInfos.add(examineFormulaInfo);
            }
        }

        return dimMapMembNums;
    }

    /**
     * Rebuilds member quote records for every examine rule of the model from three stored columns:
     * range, dimension set and formula. Each member or variable that is found adds one
     * MemberQuoteDao tagged Examine with the rule id, anything not found is skipped, and all
     * records go out in one service call at the end.
     */
    public static void createMemberReference(Long modelId) {
        Map<String, Map<String, Object>> ruleColumnRowMap = DbUtils.getColumnRowMap(RuleUtils.class.getName(), DBRoute.of("epm"),
                "select fid,frangediminfo,fformula,fdimsetinfo from t_eb_examine where fmodelid = ?", ObjUtils.getObjectArray(modelId), "fid");
        // This cache instance serves only the dimension-set lookups further down; range and
        // formula lookups use the dimension map taken each row.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId, true);
        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        for (Map.Entry<String, Map<String, Object>> entry : ruleColumnRowMap.entrySet()) {
            Map<String, Object> rowMap = entry.getValue();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long resourceId = ObjUtils.getLong(rowMap.get("fid"));
            String rangeStrs = ObjUtils.getString(rowMap.get("frangediminfo"));
            if (StringUtils.isNotBlank(rangeStrs)) {
                String[] rangeArr;
                // The legacy bracketed form contains "|"; anything else is read as JSON and turned
                // into the same "Dim|num1,num2" strings so that one loop handles both forms.
                if (rangeStrs.contains("|")) {
                    rangeStrs = rangeStrs.trim().substring(1, rangeStrs.length() - 1);
                    rangeArr = rangeStrs.split("\\)\\(");
                } else {
                    Map<String, List<MemberCondition>> conditionMap = ObjectSerialUtil.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {
                    });
                    List<String> rangeList = new ArrayList<>(16);
                    for (Map.Entry<String, List<MemberCondition>> conditionEntry : conditionMap.entrySet()) {
                        List<String> numbers = new ArrayList<>(16);
                        if (conditionEntry.getValue() != null) {
                            for (MemberCondition condition : conditionEntry.getValue()) {
                                numbers.add(condition.getNumber());
                            }
                        }
                        // A dimension without conditions becomes "Dim| "; its single-space member
                        // part is blank and is then skipped by isNotBlank.
                        rangeList.add(conditionEntry.getKey() + "|" + (numbers.isEmpty() ? " " : String.join(",", numbers)));
                    }
                    rangeArr = rangeList.toArray(new String[0]);
                }
                for (int i = 0, length = rangeArr.length; i < length; i++) {
                    String dimensionNumber = rangeArr[i].split("\\|")[0];
                    // Legacy tokens keep their "!scope" suffix, which the split on "!" below
                    // removes; JSON-derived tokens have no "!" and pass through whole.
                    String memberRange = rangeArr[i].split("\\|")[1];

                    Dimension dimension = dimensionMap.get(dimensionNumber);
                    if (StringUtils.isNotBlank(memberRange)) {
                        String[] arrs = memberRange.split(",");
                        for (String arr : arrs) {
                            String memberNumber = arr.split("!")[0];
                            // 变量在缓存中取不到，需要特殊处理
                            if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimensionNumber)) {
                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id",
                                        new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
                                if (dynamicObject != null) {
                                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), dynamicObject.getLong("id") ,MemberTypeEnum.VARIABLE,MemberQuoteResourceEnum.Examine, resourceId));
                                }
                            } else {
                                Member member = dimension.getMember(memberNumber);
                                if (member != null) {
                                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(),MemberQuoteResourceEnum.Examine, resourceId));
                                }
                            }

                        }
                    }
                }
            }
            // The dimension set is a comma list of "dimensionNumber:memberId", for example
            // "Entity:123"; entries without ":" are ignored.
            String dimsetinfo = ObjUtils.getString(rowMap.get("fdimsetinfo"));
            if (StringUtils.isNotBlank(dimsetinfo)) {
                String[] dimArr = dimsetinfo.split(",");
                for (String dimString : dimArr) {
                    String[] split = dimString.split(":");
                    if (split.length > 1) {
                        Dimension dimension = modelCache.getDimension(split[0]);
                        Member member = dimension.getMember(Long.parseLong(split[1]));
                        if (member != null) {
                            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                        }
                    }
                }
            }
            String formula = ObjUtils.getString(rowMap.get("fformula"));
            if (StringUtils.isNotBlank(formula)) {
                // The formula goes through the same placeholder parse as switchFormulaStr2Express,
                // and the MemberExpr leaves of the tree are then gathered per dimension;
                // dimensions not in the model are skipped.
                BinaryExpr binaryExpr = switchFormulaStr2Express(formula);
                Map<String, Set<String>> memberMap = new HashMap<>(16);
                parseExpr(binaryExpr, memberMap);
                for (Map.Entry<String, Set<String>> entry1 : memberMap.entrySet()) {
                    String dimensionNumber = entry1.getKey();
                    Dimension dimension = dimensionMap.get(dimensionNumber);
                    if (dimension == null) {
                        continue;
                    }
                    for (String memberNumber : entry1.getValue()) {
                        if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimension.getNumber())) {
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id",
                                    new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
                            if (dynamicObject != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), dynamicObject.getLong("id"),MemberTypeEnum.VARIABLE,MemberQuoteResourceEnum.Examine, resourceId));
                            }
                        } else {
                            Member member = dimension.getMember(memberNumber);
                            if (member != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                            }
                        }
                    }
                }
            }
        }

        // The save service is invoked only when at least one quote was collected.
        if (!quotes.isEmpty()) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * Depth-first walk that puts every MemberExpr in the tree into memberMap by dimension number;
     * the three overloads dispatch on node type, nodes of other types add nothing, and a null tree
     * adds nothing.
     */
    private static void parseExpr(BinaryExpr expr, Map<String, Set<String>> memberMap) {
        if (expr == null) {
            return;
        }
        if (expr.getLeft() instanceof BinaryExpr) {
            parseExpr((BinaryExpr) expr.getLeft(), memberMap);
        } else if (expr.getLeft() instanceof MemberGroupExpr) {
            parseExpr((MemberGroupExpr) expr.getLeft(), memberMap);
        } else if (expr.getLeft() instanceof MemberExpr) {
            parseExpr((MemberExpr) expr.getLeft(), memberMap);
        }

        if (expr.getRight() instanceof BinaryExpr) {
            parseExpr((BinaryExpr) expr.getRight(), memberMap);
        } else if (expr.getRight() instanceof MemberGroupExpr) {
            parseExpr((MemberGroupExpr) expr.getRight(), memberMap);
        } else if (expr.getRight() instanceof MemberExpr) {
            parseExpr((MemberExpr) expr.getRight(), memberMap);
        }
    }

    /**
     * A member group is flattened into its members, and each one is recorded by the MemberExpr
     * overload.
     */
    private static void parseExpr(MemberGroupExpr expr, Map<String, Set<String>> memberMap) {
        if (expr == null) {
            return;
        }
        for (MemberExpr _expr : expr.getMembers()) {
            parseExpr(_expr, memberMap);
        }
    }

    /**
     * Each dimension gets a single set created on first use, so a member that appears several
     * times is recorded once.
     */
    private static void parseExpr(MemberExpr expr, Map<String, Set<String>> memberMap) {
        if (expr == null || memberMap == null) {
            return;
        }
        Set<String> memberSet = memberMap.get(expr.getDimNumber());
        if (memberSet == null) {
            memberSet = new HashSet<>(16);
            memberMap.put(expr.getDimNumber(), memberSet);
        }
        memberSet.add(expr.getNumber());
    }

    /**
     * 获取表单上的每个维度的成员（编码、Id、名称）
     *
     * @param dimMemberCondition  维度-MemberCondition
     * @return
     */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfoByMemberCondition(
            Map<String, List<MemberCondition>> dimMemberCondition, long modelId) {
        QFilter qModel = new QFilter("model", "=", modelId);
        Map<String, DynamicInfoCollection> dimMembFullInfo
                = new HashMap<>(dimMemberCondition.size());
        // Dataset keys are removed in both spellings from the caller's map before the loop.
        dimMemberCondition.remove("dataset");
        dimMemberCondition.remove("Dataset");

        // key: 维度编码 val：成员条件列表
        for (Map.Entry<String, List<MemberCondition>> entry : dimMemberCondition.entrySet()) {
            //维度编码 如Account
            String dimNumber = entry.getKey();
            List<MemberCondition> memberConditions = entry.getValue();
            DynamicInfoCollection dimMembInfo =
                    new DynamicInfoCollection(ResManager.loadKDString("维度成员信息", "ExamineServiceHelper_0", "epm-eb-business", new Object[0]), new String[]{"id", "number", "name"});
            if (memberConditions == null || memberConditions.isEmpty()) {
                dimMembFullInfo.put(dimNumber, dimMembInfo);
                continue;
            }
            // 预算期间
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // Only BudgetPeriod checks for variables; other members, and non-variable periods,
                // take id, number and name from the stored condition as is, without checking the
                // cache.
                for (MemberCondition memberCondition : memberConditions) {
                    // 变量需要从编码中出取出来
                    if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
                        // 变量要单独查询
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id,number,name",
                                new QFilter[]{qModel, new QFilter("number", "=", memberCondition.getNumber()), new QFilter("dimension.number", "=", dimNumber)});
                        // The variable must exist for this model and dimension; the query result
                        // is read without a null check, so a missing row throws
                        // NullPointerException.
                        String id = dynamicObject.getString("id");
                        String number = dynamicObject.getString("number");
                        String name = dynamicObject.getString("name");
                        dimMembInfo.addInfo(id, number, name);
                    } else {
                        dimMembInfo.addInfo(memberCondition.getId(), memberCondition.getNumber(), memberCondition.getName());
                    }
                }
            } else {
                for (MemberCondition memberCondition : memberConditions) {
                    dimMembInfo.addInfo(memberCondition.getId(), memberCondition.getNumber(), memberCondition.getName());
                }
            }


            // Dimensions with an empty condition list still get an empty collection, as in
            // qureyDimMembInfo.
            dimMembFullInfo.put(dimNumber, dimMembInfo);
        }

        return dimMembFullInfo;
    }


    /**
     * @param modelId
     * @return java.lang.String
     * @description 勾稽数据范围升级入口
     */
    public String upgradeExamineRangeData(Long modelId) {
        // An empty model id returns null rather than a message.
        if (IDUtils.isEmptyLong(modelId)) return null;
        // 查询模板数据范围不为空的数据
        String sql = "select fid,frangediminfo,fmaindimension from t_eb_examine where fmodelid =  " + modelId + " ;";
        // Only ranges that still contain "|" are legacy and need conversion; ranges already stored
        // as JSON are left untouched.
        Map<Long, String> needUpgradeData = new HashMap<>(16);
        // 存放 需要的更新主维度策略，有可能是空，有可能是旧
        Map<Long, String> mainDimensionData = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The callback fills both maps directly; this method does not use the value the callback
        // returns.
        DB.query(DBRoute.of("epm"), sql, rs -> {
            while (rs.next()) {
                long fid = rs.getLong("fid");
                String rangeDimInfo = rs.getString("frangediminfo");
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(rangeDimInfo) && rangeDimInfo.contains("|")) {
                    // 数据不为空而且还没有升级过
                    needUpgradeData.put(fid, rangeDimInfo);
                }
                // 检查主维度设置情况
                String oldMainDimension = rs.getString("fmaindimension");
                // 为空，则需要默认给科目维度
                if (StringUtils.isBlank(oldMainDimension)) {
                    Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                    if (dimension != null) {
                        String mainDimension = dimension.getId() + "-" + dimension.getNumber();
                        mainDimensionData.put(fid, mainDimension);
                    }
                } else {
                    // 按维度编码重新生成 维度Id-维度编码，与原值不一致时更新
                    Dimension dimension = modelCacheHelper.getDimension(oldMainDimension.split("-")[1]);
                    if (dimension != null) {
                        String mainDimension = dimension.getId() + "-" + dimension.getNumber();
                        if (!mainDimension.equals(oldMainDimension)) {
                            mainDimensionData.put(fid, mainDimension);
                        }
                    }
                }
            }

            return needUpgradeData;
        });
        // Nothing to write for either column gives the "no upgrade needed" message, and no update
        // runs.
        if (mainDimensionData.size() <= 0 && needUpgradeData.size() <= 0) {
            return ResManager.loadKDString("该体系勾稽关系无需升级。", "ExamineListPlugin_46", "epm-eb-formplugin", new Object[0]);
        }
        // 先更新主维度策略
        if (mainDimensionData.size() > 0) {
            // Main dimensions are written in their own batch before any range is converted.
            String maindimensionSql = "update t_eb_examine set fmaindimension = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(needUpgradeData.size());
            for (Map.Entry<Long, String> entry : mainDimensionData.entrySet()) {
                Object[] objects = new Object[2];
                objects[0] = entry.getValue();
                objects[1] = entry.getKey();
                paramList.add(objects);
            }
            DB.executeBatch(DBRoute.of("epm"), maindimensionSql, paramList);
        }
        // 升级数据范围
        if (needUpgradeData.size() > 0) {
            // Member ids and names are fetched once per dimension for all rules, before any rule's
            // JSON is built.
            Map<String, Map<String, SimpleMemberDto>> needDimMemberData = getNeedDimMemberData(modelId, needUpgradeData);
            String updateSql = "update t_eb_examine set frangediminfo = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(needUpgradeData.size());
            for (Map.Entry<Long, String> entry : needUpgradeData.entrySet()) {
                Object[] objects = new Object[2];
                // Each legacy range is converted separately using the shared lookup, then written
                // back in one batch.
                objects[0] = upgradeRangeDimInfo(entry.getValue(), needDimMemberData);
                objects[1] = entry.getKey();
                paramList.add(objects);
            }
            DB.executeBatch(DBRoute.of("epm"), updateSql, paramList);
            // The eb_examine entity cache is cleared after the range rewrite, so cached entities
            // do not keep the old range values.
            UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_examine");
        }
        return ResManager.loadKDString("升级成功。", "ExamineListPlugin_45", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * @param modelId        模型Id
     * @param needUpgradeData 需要升级的数据范围值
     * @description 获取规则数据中需要的维度-成员信息
     */
    private Map<String, Map<String, SimpleMemberDto>> getNeedDimMemberData(Long modelId, Map<Long, String> needUpgradeData) {
        // Collects member numbers per dimension across all rules as quoted SQL literals, with
        // single quotes doubled, and runs one query per dimension; for example, ranges
        // "(Account|600!Include)" and "(Account|601!Include)" give one query on Account with '600'
        // and '601'.
        Map<String, Map<String, SimpleMemberDto>> needDimMemberData = new HashMap<>(16);
        // 键：维度编码，值：成员编码集合，用于最终sql变量传值
        Map<String, Set<String>> dimRangeMemberNumber = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : needUpgradeData.entrySet()) {
            String dimRangeStr = entry.getValue();
            Map<String, List<Pair<String, String>>> dimRangeDataMap = parseDimRangeStr2Map(dimRangeStr);
            for (Map.Entry<String, List<Pair<String, String>>> dimRangeDataEntry : dimRangeDataMap.entrySet()) {
                String dimNumber = dimRangeDataEntry.getKey();
                List<Pair<String, String>> memNumberScopes = dimRangeDataEntry.getValue();
                if (CollectionUtils.isEmpty(memNumberScopes)) {
                    continue;
                }
                Set<String> memberNumbers = dimRangeMemberNumber.computeIfAbsent(dimNumber, e -> new HashSet<>(16));
                for (Pair<String, String> pair : memNumberScopes) {
                    // 编码中的单引号转义后再拼入sql
                    memberNumbers.add("'" + pair.getKey().replace("'", "''") + "'");
                }
            }
        }
        // Dimensions whose ranges were all empty never enter dimRangeMemberNumber, so no query
        // runs for them.
        if (dimRangeMemberNumber.size() > 0) {
            for (Map.Entry<String, Set<String>> entry : dimRangeMemberNumber.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memNums = entry.getValue();
                Map<String, SimpleMemberDto> dimMemberData = getDimMemberData(dimNumber, modelId, memNums);
                needDimMemberData.put(dimNumber, dimMemberData);
            }
        }
        return needDimMemberData;
    }

    /**
     * @param dimNumber 维度编码
     * @param modelId   模型Id
     * @param memNums    某一个维度对应的所有成员编码集合
     * @return java.util.Map<java.lang.String, kd.epm.eb.common.centralapproval.SimpleMemberDto>
     * @description 查询维度成员信息  维度成员编码-简单成员模型
     */
    private Map<String, SimpleMemberDto> getDimMemberData(String dimNumber, Long modelId, Set<String> memNums) {
        Map<String, SimpleMemberDto> dimMemberData = new HashMap<>(16);
        // The member table comes from the dimension number; names come from the "_l" table for the
        // current language through a left join, so a member without a name in that language still
        // returns, with a null name.
        String memberTable = SysDimensionEnum.getMemberTableByNumber(dimNumber);
        String memberTable_l = memberTable + "_l";
        Lang lang = Lang.get();
        // memNums is pasted into the IN list as is, so it must hold quoted literals;
        // getNeedDimMemberData passes only non-empty sets of this kind.
        String sql = "select a.fid,a.fnumber,b.fname from " + memberTable + " a left join " + memberTable_l + " b on a.fid = b.fid  AND B.FLocaleId = '" + lang.name() + "' where a.fmodelid = " + modelId + " and a.fnumber in (" + String.join(",", memNums) + ");";
        try (DataSet ds = DB.queryDataSet("getNeedModelDimMemData", DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                String number = row.getString("fnumber");
                String name = row.getString("fname");
                // Keyed by the unquoted number, which is how upgradeRangeDimInfo looks members up.
                dimMemberData.put(number, new SimpleMemberDto(id, name, number));
            }
        }
        return dimMemberData;
    }

    /**
     * @param dimRangeStr      某一条数据的维度和成员范围
     * @param needDimMemberData 维度编码-{维度成员编码-简单成员模型}
     * @return java.lang.String
     * @description 升级规则范围字段值
     */
    private String upgradeRangeDimInfo(String dimRangeStr, Map<String, Map<String, SimpleMemberDto>> needDimMemberData) {
        // Turns one legacy range into JSON mapping dimension to MemberCondition list with id,
        // name, number and the scope as range; for example, "(Account|600!Include)" with member
        // 600 found as id 5 gives one Account condition with id "5", number 600 and range Include.
        Map<String, List<MemberCondition>> dimMemberConditionMap = new HashMap<>(16);
        Map<String, List<Pair<String, String>>> dimRangeDataMap = parseDimRangeStr2Map(dimRangeStr);
        for (Map.Entry<String, List<Pair<String, String>>> entry : dimRangeDataMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<Pair<String, String>> memNumberScopes = entry.getValue();
            // A dimension with no members in the legacy string is left out of the JSON entirely.
            if (CollectionUtils.isEmpty(memNumberScopes)) {
                continue;
            }
            List<MemberCondition> memberConditions = new ArrayList<>(memNumberScopes.size());
            for (Pair<String, String> memNumberScope : memNumberScopes) {
                String memNumber = memNumberScope.getKey();
                String scope = memNumberScope.getValue();
                // A member missing from the lookup is dropped, but its dimension is still written,
                // possibly with an empty list.
                if (needDimMemberData.get(dimNumber) != null && needDimMemberData.get(dimNumber).get(memNumber) != null) {
                    SimpleMemberDto simpleMemberDto = needDimMemberData.get(dimNumber).get(memNumber);
                    MemberCondition memberCondition = new MemberCondition();
                    memberConditions.add(memberCondition);
                    memberCondition.setId(String.valueOf(simpleMemberDto.getId()));
                    memberCondition.setName(simpleMemberDto.getName());
                    memberCondition.setNumber(simpleMemberDto.getNumber());
                    memberCondition.setRange(scope);
                }
                Map<String, SimpleMemberDto> stringSimpleMemberDtoMap = needDimMemberData.get(dimNumber);
            }
            dimMemberConditionMap.put(dimNumber, memberConditions);
        }
        // The JSON string replaces the legacy value in frangediminfo, and it is the form that
        // parseDimViewRangeStr2Map reads.
        return SerializationUtils.toJsonString(dimMemberConditionMap);
    }
}
