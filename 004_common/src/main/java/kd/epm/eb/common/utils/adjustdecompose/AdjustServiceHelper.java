/*
 * Static helpers for approval adjustments on budget cells. Each cell is a map from dimension
 * number to member number. The validators check whether a cell may be adjusted and throw
 * KDBizException on the first rule it breaks, and canAdjust runs them in a fixed order. Member
 * maps are normalised before they are stored or compared: none members of custom dimensions are
 * removed and the keys are sorted, then the map is turned into JSON and a hash code.
 * saveAdjustDecomposeRecord finds or creates header rows in eb_decomposeadjust and queues detail
 * inserts and updates for t_eb_decomposeadjustsub, grouped by SQL text. The header rows are saved
 * before the detail batches run. The static sets and the lazily set MAX_LIMIT are the only state
 * the methods share.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeQueryVO;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.validator.routines.BigDecimalValidator;
import org.jetbrains.annotations.NotNull;

public class AdjustServiceHelper {

    /**
     * Entity that checkDecomposeStatus queries to find decomposition schemes that have been
     * started.
     */
    private static final String DECOMPOSE_ID = "eb_decompose_scheme";
    private static final String MODEL = "model";
    private static final String ALGORITHM = "MD5";
    private static final String FIELD_HASHCODE = "hashcode";
    /**
     * Upper bound on the integer part in isNumber. The first isNumber call sets it to 10^13, and
     * after that it is reused.
     */
    private static Double MAX_LIMIT = 0d;
    public static int DECIMAL_LEN = 6;

    private static final String DECIMAL_FORMAT_STR = "#,##0";

    /**
     * For these dimensions, checkDecomposeStatus narrows the scheme query by an exact match on the
     * cell member's id.
     */
    private static final List<String> DECOMPOSE_SCHEME_LEAF_DIMS = new ArrayList<String>(10) {{
        add(SysDimensionEnum.DataType.getNumber());
        add(SysDimensionEnum.Version.getNumber());
        add(SysDimensionEnum.Currency.getNumber());
    }};

    /**
     * For these dimensions, each scheme stores comma-separated member ids. A scheme covers a cell
     * only if the cell's member is one of those members or a descendant of one.
     */
    private static final List<String> DECOMPOSE_SCHEME_NOTLEAF_DIMS = new ArrayList<String>(10) {{
        add(SysDimensionEnum.AuditTrail.getNumber());
        add(SysDimensionEnum.BudgetPeriod.getNumber());
    }};


    /**
     * 允许调整的度量
     **/
    public static final Set<String> ALLOW_ADJUST_METRIC_TYPE = new HashSet<>(16);

    static {
        // isNumberMetric uses this same set. Adding a type here both allows it in checkMetric and
        // makes valueToString and getValueFromDetail treat its values as BigDecimal.
        ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.CURRENCY.getIndex());
        ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.NONMONETARY.getIndex());
        ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.RATE.getIndex());
    }

    /**
     * 不允许调整的维度
     **/
    private static final Set<String> NOT_ALLOW_ADJUST_DIM;

    static {
        // checkParentRecord copies the cell's members for these dimensions into the query map. Of
        // these, getAdjustQfilter can only turn Version, Currency and DataType into column
        // filters.
        NOT_ALLOW_ADJUST_DIM = new HashSet<>(16);
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.Metric.getNumber());
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.DataType.getNumber());
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.ChangeType.getNumber());
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.Currency.getNumber());
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.Version.getNumber());
    }

    /**
     * Returns a new LinkedHashMap with the keys in natural String order. A null or empty input
     * gives an empty map, never null. A null key would fail in compareTo.
     */
    public static Map<String, String> mapSort(Map<String, String> map) {
        Map<String, String> resultMap = new LinkedHashMap<>(16);
        if (map != null && map.size() != 0) {
            List<String> keys = map.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());
            keys.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

            for (String key : keys) {
                resultMap.put(key, map.get(key));
            }
            return resultMap;
        }
        return resultMap;
    }

    /**
     * 保证顺序的序列化方法
     *
     * @param map
     * @return
     */
    public static String toJsonString(Map<String, String> map) {
        // Sorting first makes the JSON follow key order, so {b=2, a=1} and {a=1, b=2} serialise to
        // the same string. Stored dimensionjson values depend on this to compare equal.
        Map<String, String> resultMap = mapSort(map);
        return JSON.toJSONString(resultMap);
    }

    public static QFilter getHashcodesFilter(List<Map<String, String>> mapList, IModelCacheHelper modelCacheHelper) {
        // Map.hashCode depends only on the entries, so equal stripped maps give equal codes.
        // Different maps can still share a code, so an "in" filter on hashcode can return extra
        // rows that the caller must weed out by comparing dimensionjson.
        List<Integer> hashcodes = mapList.stream().map(
                forMap -> removeCustomDimNoneMember(forMap, modelCacheHelper).hashCode()
        ).collect(Collectors.toList());

        return new QFilter(FIELD_HASHCODE, "in", hashcodes);
    }

    /**
     * 保证顺序的反序列化方法
     *
     * @param jsonString
     * @return
     */
    public static Map<String, String> parseMap(String jsonString) {
        // Unchecked cast of the parsed JSON; input that is not a JSON object fails here. The
        // result is re-sorted into a new LinkedHashMap.
        return mapSort((Map<String, String>) JSON.parse(jsonString));
    }

    /**
     * MD5摘要
     **/
    public static String md5(String text) {
        // A null or empty text returns null instead of a digest.
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance(ALGORITHM);
            md5.update(text.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md5.digest();

            StringBuilder sbr = new StringBuilder();

            for (byte bytef : digest) {
                // Each of MD5's 16 digest bytes becomes two lowercase hex digits, so the result is
                // always 32 characters.
                sbr.append(String.format("%02x", bytef));
            }
            return sbr.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps the checked exception in
            // the platform's runtime type.
            throw new KDException(BosErrorCode.systemError, "AdjustUtil.md5", e);
        }
    }

    /**
     * 判断数字范围是否合法
     *
     * @param numberText 需要检查的数字
     * @return
     */
    public static boolean isNumber(String numberText, String nowUnit, boolean needRecalc) {

        // Returns true only when the text passes every check below: comma grouping, decimal
        // validity, the digit limits (after scaling when needRecalc is set), the sign/digit
        // patterns, and the 10^13 bound on the integer part.
        if (StringUtils.isEmpty(numberText)) {
            return false;
        }

        // Rejects empty comma groups. For example, "1,,2" splits to ["1","","2"] and fails, and
        // "," splits to an empty array and fails. A trailing "12," passes because split drops
        // trailing empty strings.
        String[] split1 = numberText.split(",");
        if (split1.length == 0) {
            return false;
        } else {
            for (String s : split1) {
                if (s == null || s.trim().length() == 0) {
                    return false;
                }
            }
        }

        // Commas are thousands separators, so they are removed before any numeric check.
        numberText = numberText.replace(",", "");

        /*
        校验小数点两边的位数：整数部分最多23位，小数部分最多6位
         */
        int splitSize = 2;

        int intAccuracy = 23;

        int decimalAccuracy = 6;

        boolean valid = BigDecimalValidator.getInstance().isValid(numberText);
        if (!valid) {
            return false;
        }

        // With needRecalc, the value is scaled to base units: "1.5" with nowUnit "4" becomes
        // "15000". nowUnit must parse as a non-negative int, because BigDecimal.pow rejects
        // negative exponents.
        if (needRecalc) {
            numberText = new BigDecimal(numberText).multiply(BigDecimal.TEN.pow(Integer.parseInt(nowUnit))).stripTrailingZeros().toPlainString();
        }

        String[] split = numberText.split("\\.");
        // Two parts means one decimal point. The integer side may have at most 23 characters, and
        // a leading sign counts as one of them. The fraction may have at most 6 digits.
        if (split.length == splitSize) {
            //包含小数点
            boolean intFlag = split[0].length() > intAccuracy;
            boolean floatFlag = split[1].length() > decimalAccuracy;

            if (intFlag || floatFlag) {
                return false;
            }
        } else {
            //不包含小数点，校验整数位数
            boolean intFlag = numberText.length() > intAccuracy;
            if (intFlag) {
                return false;
            }
        }

        // Accepts an optional sign followed by digits, or by digits.digits. "1." splits to ["1"],
        // takes the integer branch, and then fails both patterns. "1e5" would also fail here.
        Pattern patternInter = Pattern.compile("^[-\\+]?[\\d]*$");
        Pattern patternDecimal = Pattern.compile("^[-\\+]?(\\d+\\.\\d+)");
        boolean isValid = patternDecimal.matcher(numberText).matches() || patternInter.matcher(numberText).matches();

        if (!isValid) {
            return false;
        }
        // split[0] is the integer part, or the whole text when there is no decimal point. Its
        // double value is what gets compared with MAX_LIMIT.
        BigDecimal bigDecimal = new BigDecimal(split[0]);

        if (MAX_LIMIT <= 0.0d) {
            MAX_LIMIT = Math.pow(10.0d, 13.0d);
        }

        // Strict comparison with 10^13: "9999999999999" passes and "10000000000000" fails.
        // Negative values always pass this bound, and when needRecalc is set the bound applies to
        // the scaled value.
        isValid = bigDecimal.doubleValue() < MAX_LIMIT;

        return isValid;
    }

    /**
     * 返回各维度成员向上追溯到层级不大于2的上级成员组合
     */
    public static Map<String, String> loadUpperDimen(Long modelId, Map<String, String> dimenMap) {
        // For each dimension, walks up the parent chain from the cell member until it reaches a
        // member at level 2 or above, then stores that member's number. The queue never holds more
        // than one member, so it works as a loop.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, String> resultMap = new HashMap<>(16);
        Iterator<Map.Entry<String, String>> iterator = dimenMap.entrySet().iterator();
        Queue<Member> queue = new LinkedList<>();
        while (iterator.hasNext()) {
            // Cleared for each entry, so a walk that stopped early for the previous dimension
            // cannot leak into this one.
            queue.clear();
            Map.Entry<String, String> next = iterator.next();
            String dimenNumber = next.getKey();
            String memberNumber = next.getValue();
            // If the member, or any parent on the way up, cannot be found, memberNumber keeps the
            // cell's own number rather than the last ancestor reached.
            Member member = modelCacheHelper.getMember(dimenNumber, memberNumber);
            queue.offer(member);
            while (!queue.isEmpty()) {
                Member poll = queue.poll();
                //层级不大于2时终止向上追溯
                if (poll != null && poll.getLevel() <= 2) {
                    // Example: a level-4 member goes to its level-3 parent and then to its level-2
                    // grandparent, and the grandparent's number is recorded.
                    memberNumber = poll.getNumber();
                } else if (poll != null && poll.getLevel() > 2) {
                    Long parentId = poll.getParentId();
                    Member helperMember = modelCacheHelper.getMember(dimenNumber, parentId);
                    queue.offer(helperMember);
                }
            }
            // Each dimension of the input appears once in the result, whether or not its member
            // was found.
            resultMap.put(dimenNumber, memberNumber);
        }
        //将维度组合排序，防止后台点击数据后，再次拼凑md5的时候 相同的维度组合却产生不同的md5
        return mapSort(resultMap);
    }

    /**
     * Builds a key "modelId:md5" from the sorted ancestor map. Any two cells that share the same
     * ancestor (at level 2 or above) on every dimension get the same key.
     */
    public static String loadUpperDimenMd5LockKey(Long modelId, Map<String, String> dimenMap) {
        Map<String, String> stringStringMap = loadUpperDimen(modelId, dimenMap);
        String jsonString = toJsonString(stringStringMap);
        return String.join(":", modelId.toString(), md5(jsonString));
    }

    /**
     * 检查用户有没有权限编辑该单元格
     **/
    public static void checkPermission(Long modelId, Long datasetId, Map<String, String> dimenData) {
        // Builds one MemberItem per dimension from the cell. Any member that cannot be resolved
        // aborts with "invalid data area" before the permission checker is called.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, MemberItem> memberGroup = new HashMap<>(16);
        for (Map.Entry<String, String> next : dimenData.entrySet()) {
            String dim = next.getKey();
            Member member = modelCacheHelper.getMember(dim, next.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin"));
            }
            memberGroup.put(dim, new MemberItem(true, member.getId(), member.getNumber()));
        }

        DimMemberPermChecker writePermChecker = DimMembPermHelper.getWritePermChecker(modelId, datasetId);

        // The write checker judges the whole group of members at once. Any failure raises the
        // write-permission message.
        if (!writePermChecker.check(memberGroup)) {
            throw new KDBizException(ResManager.loadKDString("审批调整操作当前维度需要写入权限：",
                    "Fn_3", "epm-eb-formplugin"));
        }
    }

    /********************** ***************** 数据合法性校验 ****************** ************************/

    /**
     * 检查度量是否允许调整
     *
     * @param modelCacheHelper 模型缓存处理器
     * @param dimenData        维度组合数据
     */
    public static void checkMetric(IModelCacheHelper modelCacheHelper, Map<String, String> dimenData,
                                   AdjustParam adjustParam) {
        // 获取调整的度量成员对象
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                dimenData.get(SysDimensionEnum.Metric.getNumber()));
        // 获取度量成员的数据类型
        String datatype = member.getDatatype();
        // A datatype outside the three numeric types is always rejected. The approveeditnoleafcell
        // flag only decides which of the two messages is shown.
        if (!ALLOW_ADJUST_METRIC_TYPE.contains(datatype)) {
            if (adjustParam.isApproveeditnoleafcell()) {
                throw new KDBizException(ResManager.loadKDString("文本、日期、枚举度量类型的维度成员数据的调整方式需选择“界面直接调整/右键审批调整”方式并在界面直接编辑，且对应度量成员需开启“非明细存储”选项。",
                        "Fn_24", "epm-eb-formplugin"));
            }
            throw new KDBizException(ResManager.loadKDString("文本、日期、枚举度量类型，不允许右键进行调整。",
                    "Fn_5", "epm-eb-formplugin"));
        }
    }

    /**
     * 检查分解方案状态是否满足要求
     *
     * @param dimensionData
     */
    public static void checkDecomposeStatus(Map<String, String> dimensionData, Long modelId, Long datasetId) {
        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // Schemes are matched against the business model that owns the dataset, not against the
        // dataset itself.
        Long bizModelId = iModelCacheHelper.getBusModelByDataSet(datasetId);

        // Only schemes in START status for this model and business model can block an adjustment.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("bizmodel", "=", bizModelId));
        qFilter.and(new QFilter("status", "=", DecomposeSchemeStatus.START.getNumber()));

        // A blank member for one of these dimensions adds no filter for it. A member that is not
        // found would fail on getId.
        for (String key : DECOMPOSE_SCHEME_LEAF_DIMS) {
            String memberNumber = dimensionData.get(key);

            if (StringUtils.isBlank(memberNumber)) {
                continue;
            }

            Member currentMember = iModelCacheHelper.getMember(key, memberNumber);

            // The scheme's column name is the dimension number in lower case, which is why
            // Locale.ENGLISH is used.
            qFilter.and(new QFilter(key.toLowerCase(Locale.ENGLISH), "=", currentMember.getId()));
        }

        List<String> notLeafFields = DECOMPOSE_SCHEME_NOTLEAF_DIMS.stream().map(key -> key.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());

        // Each returned row has the scheme number plus one comma-separated id string for each
        // non-leaf dimension.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(DECOMPOSE_ID, "number," + String.join(",", notLeafFields), qFilter.toArray());

        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }

        // count only goes up for a dimension whose scheme range contains the cell's member. Every
        // continue or break leaves count below the size, so the scheme does not match.
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);

            int count = 0;

            for (String key : DECOMPOSE_SCHEME_NOTLEAF_DIMS) {
                String memberNumber = dimensionData.get(key);
                Member pageMember = iModelCacheHelper.getMember(key, memberNumber);

                // A cell member that cannot be resolved skips that dimension without counting it,
                // so this scheme cannot block the cell.
                if (pageMember == null) {
                    continue;
                }

                List<Long> ids = new ArrayList<>();

                String multiMemberIds = dynamicObject.getString(key.toLowerCase(Locale.ENGLISH));

                if (StringUtils.isBlank(multiMemberIds)) {
                    continue;
                }

                String[] split = multiMemberIds.split(",");
                for (String memberIdStr : split) {
                    if (StringUtils.isBlank(memberIdStr)) {
                        continue;
                    }
                    // Each listed id is expanded to the member and all its descendants, so the
                    // cell matches even when it is deep in a listed subtree. A non-numeric id
                    // throws NumberFormatException.
                    Long memberId = Long.parseLong(memberIdStr);
                    Member member = iModelCacheHelper.getMember(key, memberId);
                    ids.addAll(loadAllChildMemberIds(member));
                }

                if (CollectionUtils.isEmpty(ids)) {
                    // An empty range or a member outside it means this scheme does not cover the
                    // cell, so the next scheme is checked.
                    break;
                }

                if (ids.contains(pageMember.getId())) {
                    count++;
                } else {
                    break;
                }
            }

            // Example: a scheme lists AuditTrail "101" and BudgetPeriod "201". The cell's
            // AuditTrail member is a child of 101 and its period is 201 itself, so count reaches 2
            // and the adjustment is refused.
            if (count == DECOMPOSE_SCHEME_NOTLEAF_DIMS.size()) {
                throw new KDBizException(ResManager.loadResFormat("已有分解方案“%1”正在分解中，不允许进行审批调整操作。",
                        "Fn_12", "epm-eb-formplugin", dynamicObject.getString("number")));
            }
        }
    }

    /**
     * Breadth-first walk that collects the member's own id and the ids of all its descendants. The
     * set removes duplicates, a null member adds nothing, and the order of the returned list is
     * unspecified.
     */
    private static List<Long> loadAllChildMemberIds(Member member) {
        Set<Long> set = Sets.newHashSetWithExpectedSize(16);
        Queue<Member> queue = new LinkedList<>();
        queue.add(member);
        while (!queue.isEmpty()) {
            Member poll = queue.poll();
            if (poll == null) {
                continue;
            }
            set.add(poll.getId());

            queue.addAll(poll.getChildren());
        }

        return new ArrayList<>(set);
    }

    /**
     * 检查精度
     *
     * @param decimalStr
     * @param nowUnit
     * @return
     */
    public static int checkDecimalLen(String decimalStr, String nowUnit, boolean needRecalc) {
        // A null input gives 0. The result is the number of digits after the decimal point in the
        // text, or in the scaled text when it is valid and needRecalc is set.
        if (decimalStr == null) {
            return 0;
        }

        boolean valid = BigDecimalValidator.getInstance().isValid(decimalStr.replace(",", ""));

        // Example: "0.1234567" with nowUnit "3" scales to "123.4567" and returns 4.
        // stripTrailingZeros also means "1.50" with unit "0" returns 1. Invalid text is not
        // scaled, and its commas stay in place.
        if (valid && needRecalc) {
            decimalStr = new BigDecimal(decimalStr.replace(",", "")).multiply(BigDecimal.TEN.pow(Integer.parseInt(nowUnit))).stripTrailingZeros().toPlainString();
        }

        String[] split = decimalStr.split("\\.");

        // No decimal point, or more than one, gives 0.
        if (split.length != 2) {
            return 0;
        }

        return split[1].length();
    }

    /**
     * 更新按钮单位状态
     *
     * @param dataUnit
     * @param formView
     */
    public static void refreshBtnUnitStyle(int dataUnit, IFormView formView, String btnKey) {
        // dataUnit is a power-of-ten exponent: 3 thousand, 4 ten thousand, 6 million, 8 hundred
        // million, 10 ten billion. Any other value keeps the plain-unit label.
        if (formView == null || btnKey == null) {
            return;
        }

        String unitName = ResManager.loadKDString("个", "AbstractReportPlugin_32", "epm-eb-spread");
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractReportPlugin_0", "epm-eb-spread");
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractReportPlugin_1", "epm-eb-spread");
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractReportPlugin_2", "epm-eb-spread");
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractReportPlugin_3", "epm-eb-spread");
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractReportPlugin_4", "epm-eb-spread");
                break;
            default:
                break;
        }

        // Only the zh_CN entry of the multilingual text is filled. updateControlMetadata then
        // replaces the button's "text" with that map.
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), ResManager.loadResFormat("单位：%1", "AbstractReportPlugin_5", "epm-eb-spread", unitName));
        parm.put("text", language);

        formView.updateControlMetadata(btnKey, parm);
    }

    /********************** ***************** 审批调整记录 ****************** ************************/

    public static final String fields = "id,model,bizmodel,dataset,dimensionjson ,hashcode" +
            ",eb_decomposeadjustsub.viewjson as viewjson" +
            ",eb_decomposeadjustsub.entityview as entityview" +
            ", eb_decomposeadjustsub.id as entryid" +
            ",eb_decomposeadjustsub.pendingtrial as pendingtrial" +
            ",eb_decomposeadjustsub.adjusttrial as adjusttrial" +
            ",eb_decomposeadjustsub.fixtrial as fixtrial" +
            ",eb_decomposeadjustsub.status as status" +
            ",eb_decomposeadjustsub.adjustexplain as adjustexplain" +
            ",eb_decomposeadjustsub.modifyoperator as modifyoperator" +
            ",eb_decomposeadjustsub.modifytime as modifytime" +
            ",eb_decomposeadjustsub.type as type";

    /**
     * 主要用于临时展现，如果要将动态集合修改后保存请勿使用
     *
     * @param adjustDecomposeRecord
     * @return
     */
    public static DynamicObject getAdjustDecomposeRecord(@NotNull AdjustDecomposeRecord adjustDecomposeRecord) {
        // The fields string joins header columns with eb_decomposeadjustsub columns, so each
        // header comes back as one row per detail. With an id, the lookup goes straight by primary
        // key. Without one, it falls back to model, hashcode, business model and dataset.
        Long pkId = adjustDecomposeRecord.getId();
        if (IDUtils.isNotNull(pkId)) {
            QFilter qFilter = new QFilter("id", "=", pkId);

            return QueryServiceHelper.queryOne("eb_decomposeadjust", fields, qFilter.toArray());
        }


        QFilter qFilter = new QFilter("model", "=", adjustDecomposeRecord.getModelId());

        qFilter.and(new QFilter("hashcode", "=", adjustDecomposeRecord.getHashCode()));
        qFilter.and(new QFilter("bizmodel", "=", adjustDecomposeRecord.getBusinessModelId()));
        qFilter.and(new QFilter("dataset", "=", adjustDecomposeRecord.getDataSetId()));

        DynamicObjectCollection query = QueryServiceHelper.query("eb_decomposeadjust", fields, qFilter.toArray());

        if (CollectionUtils.isNotEmpty(query)) {
            // The hash code alone can collide, so the exact sorted JSON of the member map must
            // equal the stored dimensionjson. The first row that matches is returned. The map
            // should already be stripped of none members, as the save path does, or it will never
            // match.
            String jsonString = toJsonString(adjustDecomposeRecord.getMemberMap());

            for (DynamicObject object : query) {
                if (StringUtils.equals(jsonString, object.getString("dimensionjson"))) {
                    return object;
                }
            }
        }

        return null;
    }

    public static DynamicObjectCollection queryAdjustDecomposeRecordList(@NotNull AdjustDecomposeQueryVO adjustDecomposeQueryVO) {
        // With a null list, the other overload compares results against the record's own member
        // map only.
        return queryAdjustDecomposeRecordList(adjustDecomposeQueryVO, null);
    }

    public static DynamicObjectCollection queryAdjustDecomposeRecordList(@NotNull AdjustDecomposeQueryVO adjustDecomposeQueryVO, List<Map<String, String>> memberMapList) {
        AdjustDecomposeRecord adjustDecomposeRecord = adjustDecomposeQueryVO.getAdjustDecomposeRecord();

        // Model is always filtered. Each other header field is added only when it is set, so null
        // fields widen the search.
        QFilter qFilter = new QFilter("model", "=", adjustDecomposeRecord.getModelId());

        if (adjustDecomposeRecord.getBusinessModelId() != null) {
            qFilter.and(new QFilter("bizmodel", "=", adjustDecomposeRecord.getBusinessModelId()));
        }

        if (adjustDecomposeRecord.getDataSetId() != null) {
            qFilter.and(new QFilter("dataset", "=", adjustDecomposeRecord.getDataSetId()));
        }

        if (adjustDecomposeRecord.getEntityId() != null) {
            qFilter.and(new QFilter("entity", "=", adjustDecomposeRecord.getEntityId()));
        }

        if (adjustDecomposeRecord.getAccountId() != null) {
            qFilter.and(new QFilter("account", "=", adjustDecomposeRecord.getAccountId()));
        }

        if (adjustDecomposeRecord.getBudgetPeriodId() != null) {
            qFilter.and(new QFilter("budgetperiod", "=", adjustDecomposeRecord.getBudgetPeriodId()));
        }

        if (adjustDecomposeRecord.getVersionId() != null) {
            qFilter.and(new QFilter("version", "=", adjustDecomposeRecord.getVersionId()));
        }

        if (adjustDecomposeRecord.getCurrencyId() != null) {
            qFilter.and(new QFilter("currency", "=", adjustDecomposeRecord.getCurrencyId()));
        }

        if (adjustDecomposeRecord.getDataTypeId() != null) {
            qFilter.and(new QFilter("datatype", "=", adjustDecomposeRecord.getDataTypeId()));
        }


        // Detail criteria filter on the sub-entry columns. Each one is optional in the same way as
        // the header fields.
        AdjustDecomposeDetail adjustDecomposeDetail = adjustDecomposeQueryVO.getAdjustDecomposeDetail();
        if (adjustDecomposeDetail != null) {
            if (adjustDecomposeDetail.getDecomposeTaskId() != null) {
                qFilter.and(new QFilter("eb_decomposeadjustsub.decomposetask", "=", adjustDecomposeDetail.getDecomposeTaskId()));
            }
            if (adjustDecomposeDetail.getNode() != null) {
                qFilter.and(new QFilter("eb_decomposeadjustsub.node", "=", adjustDecomposeDetail.getNode()));
            }
            if (adjustDecomposeDetail.getStatus() != null) {
                qFilter.and(new QFilter("eb_decomposeadjustsub.status", "=", adjustDecomposeDetail.getStatus()));
            }
            if (adjustDecomposeDetail.getModifyOperator() != null) {
                qFilter.and(new QFilter("eb_decomposeadjustsub.modifyoperator", "=", adjustDecomposeDetail.getModifyOperator()));
            }
            if (adjustDecomposeDetail.getSourceAdjustId() != null) {
                qFilter.and(new QFilter("eb_decomposeadjustsub.fsourceadjust", "=", adjustDecomposeDetail.getSourceAdjustId()));
            }
            if (adjustDecomposeDetail.getEntityViewId() != null) {
                qFilter.and(new QFilter("eb_decomposeadjustsub.entityview", "=", adjustDecomposeDetail.getEntityViewId()));
            }
            if (adjustDecomposeDetail.getReportProcessId() != null) {
                qFilter.and(new QFilter("eb_decomposeadjustsub.reportprocess", "=", adjustDecomposeDetail.getReportProcessId()));
            }

            if (adjustDecomposeDetail.getType() != null) {
                qFilter.and(new QFilter("eb_decomposeadjustsub.type", "=", adjustDecomposeDetail.getType()));
            }
        } else {
            // Without detail criteria, only headers that have at least one sub-entry row are
            // returned.
            qFilter.and(new QFilter("eb_decomposeadjustsub.id", "is not null", ""));
        }

        // When no type is asked for, only DECOMPOSE and ADJUST detail types are returned.
        if (adjustDecomposeDetail == null || adjustDecomposeDetail.getType() == null) {
            qFilter.and(new QFilter("eb_decomposeadjustsub.type", "in", Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(), AdjustDecomposeTypeEnum.ADJUST.getNumber())));
        }

        // If the record's own member map is also null, codeToJson stays empty and every row the
        // database returns is kept.
        if (memberMapList == null) {
            memberMapList = new ArrayList<>(10);
            memberMapList.add(adjustDecomposeRecord.getMemberMap());
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustDecomposeRecord.getModelId());

        // Groups the sorted JSON strings of the requested maps, after stripping none members, by
        // their Map.hashCode. The in-memory filter below uses these groups.
        Map<Integer, Set<String>> codeToJson = new HashMap<>(16);
        for (Map<String, String> memberMap : memberMapList) {
            if (memberMap != null) {
                Map<String, String> newMemberMap = removeCustomDimNoneMember(memberMap, modelCache);
                Set<String> jsons = codeToJson.computeIfAbsent(newMemberMap.hashCode(), e -> new HashSet<>(5));
                jsons.add(toJsonString(newMemberMap));
            }
        }

        DynamicObjectCollection query = QueryServiceHelper.query("eb_decomposeadjust", fields, qFilter.toArray());

        // hashcode is not part of the database query. Rows are dropped here unless their stored
        // hashcode names a group and their dimensionjson is one of that group's strings.
        if (codeToJson.size() > 0) {
            query.removeIf(e -> {
                Integer hashCode = e.getInt("hashcode");
                String dimensionJson = e.getString("dimensionjson");
                Set<String> jsons = codeToJson.get(hashCode);

                return !(jsons != null && jsons.contains(dimensionJson));
            });
        }


        return query;
    }

    // AdjustDecomposeRecord方法 ------------------- ------------------- -------------------

    public static void removeCustomDimNoneMember(AdjustDecomposeRecord adjustDecomposeRecord) {
        // Replaces the record's member map in place with the stripped, sorted copy.
        // getAdjustDecomposeRecord and the save path depend on this form.
        Map<String, String> memberMap = adjustDecomposeRecord.getMemberMap();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustDecomposeRecord.getModelId());

        Map<String, String> newMemberMap = removeCustomDimNoneMember(memberMap, modelCache);

        adjustDecomposeRecord.setMemberMap(newMemberMap);
    }

    /**
     * 去掉none成员映射
     *
     * @param memberMap
     * @param modelCache
     * @return
     */
    public static Map<String, String> removeCustomDimNoneMember(Map<String, String> memberMap, IModelCacheHelper modelCache) {
        // Preset dimensions are always kept, except InternalCompany. For a custom dimension, or
        // for InternalCompany, an entry is dropped only when its value equals the dimension's none
        // number. Example: custom dimension P with none number N drops P=N and keeps P=P01.
        Map<String, String> newMemberMap = new HashMap<>(memberMap.size());
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            Dimension dimension = modelCache.getDimension(entry.getKey());
            if ((!dimension.isPreset()
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))
                    && dimension.getNoneNumber().equals(entry.getValue())) {
                continue;
            }
            newMemberMap.put(entry.getKey(), entry.getValue());
        }

        //保证按顺序返回的map
        return mapSort(newMemberMap);
    }

    /**
     * 增加 none成员映射
     *
     * @param memberMap
     * @param modelCache
     * @param dataSetId
     */
    public static void addCustomDimNoneMember(Map<String, String> memberMap, IModelCacheHelper modelCache, Long dataSetId) {
        // Mutates the given map. For each custom dimension of the dataset, and for
        // InternalCompany, a missing entry gets the dimension's none number. Entries that exist
        // are never overwritten. This undoes the stripping applied before storage.
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset() || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                String memberNumber = memberMap.get(dimension.getNumber());
                if (memberNumber == null) {
                    memberMap.put(dimension.getNumber(), dimension.getNoneNumber());
                }
            }
        }
    }

    /**
     * A null or empty list does nothing. Null elements are skipped.
     */
    public static void saveAdjustDecomposeRecord(@NotNull List<AdjustDecomposeRecord> adjustDecomposeRecords) {
        if (CollectionUtils.isEmpty(adjustDecomposeRecords)) {
            return;
        }

        List<DynamicObject> records = new ArrayList<>(adjustDecomposeRecords.size());
        Map<String, List<Object[]>> sqlAndParamsMap = new HashMap<>(16);

        for (AdjustDecomposeRecord adjustDecomposeRecord : adjustDecomposeRecords) {
            if (adjustDecomposeRecord == null) {
                continue;
            }

            //去掉自定义维度自动组装的none维度成员
            removeCustomDimNoneMember(adjustDecomposeRecord);

            // Looked up after stripping, so the JSON comparison matches the form in which the
            // header was stored.
            DynamicObject record = getAdjustDecomposeRecord(adjustDecomposeRecord);

            // A header is created only when none exists. An existing header is not changed, even
            // if the record carries different header fields.
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("eb_decomposeadjust");
                if (adjustDecomposeRecord.getId() == null) {
                    record.set("id", GlobalIdUtil.genGlobalLongId());
                } else {
                    record.set("id", adjustDecomposeRecord.getId());
                }

                record.set("model", adjustDecomposeRecord.getModelId());
                record.set("hashcode", adjustDecomposeRecord.getHashCode());
                record.set("bizmodel", adjustDecomposeRecord.getBusinessModelId());
                record.set("dataset", adjustDecomposeRecord.getDataSetId());
                record.set("entity", adjustDecomposeRecord.getEntityId());
                record.set("account", adjustDecomposeRecord.getAccountId());
                record.set("budgetperiod", adjustDecomposeRecord.getBudgetPeriodId());
                record.set("version", adjustDecomposeRecord.getVersionId());
                record.set("audittrail", adjustDecomposeRecord.getAuditTrailId());
                record.set("currency", adjustDecomposeRecord.getCurrencyId());
                record.set("datatype", adjustDecomposeRecord.getDataTypeId());
                // Stored JSON is the stripped, sorted member map, which is the same form that the
                // queries compare against.
                record.set("dimensionjson", toJsonString(adjustDecomposeRecord.getMemberMap()));

                //新建的记录待保存
                records.add(record);
            }

            // Copies the header id back into the record, whether new or existing, so every detail
            // row queued below points at it.
            adjustDecomposeRecord.setId(record.getLong("id"));

            //明细更新
            List<AdjustDecomposeDetail> details = adjustDecomposeRecord.getDetails();
            List<AdjustDecomposeDetail> newDetails = new ArrayList<>(10);
            List<AdjustDecomposeDetail> updateDetails = new ArrayList<>(10);
            // A detail with a non-null id becomes an update keyed by that id. Any other detail
            // becomes an insert with a new entry id.
            for (AdjustDecomposeDetail detail : details) {
                if (IDUtils.isNotNull(detail.getId())) {
                    updateDetails.add(detail);
                } else {
                    newDetails.add(detail);
                }
            }

            if (!newDetails.isEmpty()) {
                addAdjustDecomposeDetails(adjustDecomposeRecord, newDetails, sqlAndParamsMap);
            }

            if (!updateDetails.isEmpty()) {
                updateAdjustDecomposeDetails(adjustDecomposeRecord, updateDetails, sqlAndParamsMap);
            }

        }


        // New headers are saved before any detail SQL runs, so a failure while saving stops the
        // detail batches from running.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));

        // The insert and update SQL texts are constants, so there are at most two batches. The map
        // is a HashMap, so their order is not fixed.
        for (Map.Entry<String, List<Object[]>> entry : sqlAndParamsMap.entrySet()) {
            String sql = entry.getKey();
            List<Object[]> params = entry.getValue();

            executeBatch(sql, params);
        }

    }

    /**
     * 执行批量操作
     *
     * @param sql
     * @param params
     */
    private static void executeBatch(String sql, List<Object[]> params) {
        DB.executeBatch(BgFormConstant.DBROUTE, sql, params);
    }

    public static void addAdjustDecomposeDetails(AdjustDecomposeRecord adjustDecomposeRecord, List<AdjustDecomposeDetail> details, Map<String, List<Object[]>> sqlAndParamsMap) {
        // Resolves the metric once per record. Its datatype decides how values are converted and
        // whether a decomposition status is derived.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustDecomposeRecord.getModelId());
        Map<String, String> memberMap = adjustDecomposeRecord.getMemberMap();
        Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), memberMap.get(SysDimensionEnum.Metric.getNumber()));
        String datatype = metric.getDatatype();

        String addDeltalSql = "insert into t_eb_decomposeadjustsub (" +
                "fid,fentryid,ftype, fpendingtrial, fadjusttrial,ffixtrial,fdecomposetask,fmodifyoperator,fmodifytime,fadjustexplain,fnode,fstatus,fentityview,fviewjson,freportprocess" +
                ",fsourcemodel,fsourceadjust,fuploadstatus,fapprovebill) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> params = new ArrayList<>(details.size());
        for (AdjustDecomposeDetail detail : details) {
            // The 19 slots follow the column order of the insert statement. Slots 11 and 13 are
            // filled later, after the status is worked out.
            Object[] param = new Object[19];
            param[0] = adjustDecomposeRecord.getId();
            param[1] = GlobalIdUtil.genGlobalLongId();
            param[2] = detail.getType();
            param[3] = valueToString(detail.getPendingTrial(), datatype);
            param[4] = valueToString(detail.getAdjustTrial(), datatype);
            param[5] = valueToString(detail.getFixTrial(), datatype);
            // Optional ids default to 0L, node defaults to "" and upload status to "0", so no
            // column receives null.
            param[6] = detail.getDecomposeTaskId() != null ? detail.getDecomposeTaskId().longValue() : 0L;
            param[7] = UserUtils.getUserId();
            param[8] = TimeServiceHelper.now();
            param[9] = detail.getAdjustExplain();
            param[10] = detail.getNode() != null ? detail.getNode() : "";
            //entityview
            param[12] = detail.getEntityViewId() != null ? detail.getEntityViewId().longValue() : 0L;
            //reportprocess
            param[14] = detail.getReportProcessId() != null ? detail.getReportProcessId().longValue() : 0L;

            //fsourcemodel,fsourceadjust,fuploadstatus,fapprovebill
            param[15] = detail.getSourceModelId() != null ? detail.getSourceModelId().longValue() : 0L;
            param[16] = detail.getSourceAdjustId() != null ? detail.getSourceAdjustId().longValue() : 0L;
            param[17] = detail.getUploadStatus() != null ? detail.getUploadStatus() : "0";
            param[18] = detail.getApproveBillId() != null ? detail.getApproveBillId().longValue() : 0L;

            // 数值度量：任一维度成员为非叶子节点时需要分解，否则无需分解
            if (isNumberMetric(datatype)) {
                // A status already set on the detail is used as given, unless the non-leaf-storage
                // override below replaces it.
                if (detail.getStatus() == null) {
                    boolean isLeaf = true;
                    Map<String, String> viewMap = detail.getViewMap();

                    for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                        String dim = entry.getKey();

                        Dimension dimension = modelCache.getDimension(dim);

                        // Custom dimensions, Entity and InternalCompany are judged by the view
                        // given in the detail's viewMap. A dimension with no view entry is treated
                        // as leaf for this purpose.
                        if (!dimension.isPreset() || SysDimensionEnum.Entity.getNumber().equals(dim)
                                || SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
                            //按视图判断成员是否为非叶子节点
                            if (viewMap == null || viewMap.get(dim) == null) {
                                continue;
                            }

                            Long viewId = Long.parseLong(viewMap.get(dim));

                            Member member = modelCache.getMember(dim, viewId, entry.getValue());

                            // If the member is missing or is a leaf in the detail's view, it is
                            // looked up again in the dataset's own view for that dimension. Only
                            // if it is still missing or a leaf does the dimension count as leaf.
                            if (member == null || member.isLeaf()) {
                                Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(adjustDecomposeRecord.getDataSetId());
                                member = modelCache.getMember(dim, viewsByDataSet.get(dim), entry.getValue());
                            }

                            //为非叶子节点时则需要分解
                            if (member == null || member.isLeaf()) {
                                continue;
                            }

                            isLeaf = false;
                            break;
                        } else {
                            // Every other dimension is looked up with view id 0L. A missing or
                            // leaf member counts as leaf.
                            Member member = modelCache.getMember(dim, 0L, entry.getValue());

                            if (member == null || member.isLeaf()) {
                                continue;
                            }

                            // A non-leaf AuditTrail member that has a child whose use code is "40"
                            // does not make the cell need decomposition.
                            Member decomposeAuditTrail = null;
                            if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                                decomposeAuditTrail = getChildDecomposeAuditTrail(modelCache, member.getNumber());
                            }

                            if (decomposeAuditTrail != null) {
                                continue;
                            }

                            isLeaf = false;
                            break;
                        }
                    }


                    // Example: every dimension resolves to a leaf, so the status is
                    // NOT_NEED_DECOMPOSE. A single non-leaf Entity in its view gives WAIT.
                    if (isLeaf) {
                        param[11] = DecomposeStatus.NOT_NEED_DECOMPOSE.getValue();
                    } else {
                        param[11] = DecomposeStatus.WAIT.getValue();
                    }
                } else {
                    param[11] = detail.getStatus();
                }
            } else {
                param[11] = DecomposeStatus.NOT_NEED_DECOMPOSE.getValue();
            }

            // Applied last, so a metric with non-leaf storage always stores NOT_NEED_DECOMPOSE,
            // even over a status set on the detail.
            if (metric.isNoLeafStorage()) {
                param[11] = DecomposeStatus.NOT_NEED_DECOMPOSE.getValue();
            }

            // A null viewMap is sorted into an empty map and stored as "{}".
            param[13] = toJsonString(detail.getViewMap());
            params.add(param);
        }

        if (params.size() > 0) {
            // Rows are appended under the SQL text. Statements run only when
            // saveAdjustDecomposeRecord executes the collected batches.
            List<Object[]> paramList = sqlAndParamsMap.computeIfAbsent(addDeltalSql, v -> new ArrayList<>(10));
            paramList.addAll(params);
        }

    }

    public static void updateAdjustDecomposeDetails(AdjustDecomposeRecord adjustDecomposeRecord, List<AdjustDecomposeDetail> details, Map<String, List<Object[]>> sqlAndParamsMap) {
        // The metric datatype is needed here only to convert the three values, as the insert path
        // does.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustDecomposeRecord.getModelId());
        Map<String, String> memberMap = adjustDecomposeRecord.getMemberMap();
        Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), memberMap.get(SysDimensionEnum.Metric.getNumber()));
        String datatype = metric.getDatatype();

        // Only the values, explanation, modifier and time change. Type, status, node and links
        // keep what the insert wrote.
        String upDetailSql = "update t_eb_decomposeadjustsub set fpendingtrial=?, fadjusttrial=? , ffixtrial=? , fmodifytime=? , fmodifyoperator=? , fadjustexplain=? where fentryid=?";

        List<Object[]> params = new ArrayList<>(details.size());

        for (AdjustDecomposeDetail detail : details) {
            Object[] param = new Object[7];
            param[0] = valueToString(detail.getPendingTrial(), datatype);
            param[1] = valueToString(detail.getAdjustTrial(), datatype);
            param[2] = valueToString(detail.getFixTrial(), datatype);
            param[3] = TimeServiceHelper.now();
            param[4] = UserUtils.getUserId();
            param[5] = detail.getAdjustExplain();
            // The detail id is the fentryid of the sub-entry row, not the header id.
            param[6] = detail.getId();
            params.add(param);
        }
        if (params.size() > 0) {
            List<Object[]> paramList = sqlAndParamsMap.computeIfAbsent(upDetailSql, v -> new ArrayList<>(10));
            paramList.addAll(params);
        }
    }

    /**
     * 删除数据
     *
     * @param pkId
     */
    public static void deleteAdjustDecomposeDetail(Long pkId) {

        // An id that IDUtils treats as null returns without running any SQL.
        if (IDUtils.isNull(pkId)) {
            return;
        }

        // Deletes one detail row by entry id. The header row and its other details stay.
        String sql = "delete from t_eb_decomposeadjustsub where fentryid = " + pkId;

        DB.execute(BgFormConstant.DBROUTE, sql);
    }

    /**
     * Converts a value into the form stored in the trial columns. Numeric metrics become
     * BigDecimal, with null as zero. Dates become epoch milliseconds, with null or unparsable text
     * as 0L. Anything else becomes a string, with null as "".
     */
    private static Object valueToString(Object value, String datatype) {
        boolean isNumberMetric = isNumberMetric(datatype);
        if (isNumberMetric) {
            if (value == null) {
                return BigDecimal.ZERO;
            } else if (value instanceof BigDecimal) {
                return value;
            } else {
                // Non-BigDecimal values go through toString. For example, Integer 12 becomes 12
                // and "12.50" keeps its scale.
                return new BigDecimal(value.toString());
            }
        } else if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
            if (value == null) {
                return 0L;
            } else {
                Date date;
                if (value instanceof String) {
                    date = ConvertUtils.from((String) value);
                } else {
                    date = ConvertUtils.from(value.toString());
                }
                if (date == null) {
                    return 0L;
                }
                return date.getTime();
            }
        } else {
            if (value == null) {
                return "";
            } else {
                return value.toString();
            }
        }
    }

    /**
     * Numeric means one of the three types in ALLOW_ADJUST_METRIC_TYPE.
     */
    public static boolean isNumberMetric(String datatype) {
        return ALLOW_ADJUST_METRIC_TYPE.contains(datatype);
    }

    /**
     * Reverses valueToString for a stored detail row. A stored date of 0 comes back as null, and
     * any other millisecond value is formatted back to a string by ConvertUtils.
     */
    public static Object getValueFromDetail(DynamicObject detail, String datatype, String field) {
        boolean isNumberMetric = isNumberMetric(datatype);
        if (isNumberMetric) {
            return detail.getBigDecimal(field);

        } else {
            String value = detail.getString(field);
            if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
                long time = Long.parseLong(value);
                if (time == 0) {
                    return null;
                }
                Date date = new Date(time);
                return ConvertUtils.toString(date);
            } else {
                return value;
            }
        }
    }

    /**
     * 根据维度组合中的度量成员获取度量数据类型
     *
     * @param memberMap
     * @param metricDimension
     * @return
     */
    public static String getMetricDataType(Map<String, String> memberMap, Dimension metricDimension) {
        // Returns "" when the metric member cannot be found in the given dimension.
        String metricNumber = memberMap.get(SysDimensionEnum.Metric.getNumber());
        Member member = metricDimension.getMember(metricNumber);

        if (member == null) {
            return "";
        }

        return member.getDatatype();
    }

    /**
     * The lookup uses the member number with the suffix "._inv" appended.
     */
    public static Member getCosmicMember(IModelCacheHelper modelCache, String dimNumber, String memNumber) {
        return modelCache.getMember(dimNumber, memNumber + "._inv");
    }


    /**
     * True when the model has a detail in WAIT or START status, of type DECOMPOSE or ADJUST, that
     * uses the given member on the given dimension.
     */
    public static boolean hasDecomposeAdjust(Long modelId, String dimensionNumber, String memberNumber) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("eb_decomposeadjustsub.status", "in", Arrays.asList(DecomposeStatus.WAIT.getValue(), DecomposeStatus.START.getValue()));
        builder.and("eb_decomposeadjustsub.type", "in", Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(), AdjustDecomposeTypeEnum.ADJUST.getNumber()));

        Set<String> fixDims = new HashSet<>();
        fixDims.add(SysDimensionEnum.Entity.getNumber());
        fixDims.add(SysDimensionEnum.Account.getNumber());
        fixDims.add(SysDimensionEnum.BudgetPeriod.getNumber());
        fixDims.add(SysDimensionEnum.AuditTrail.getNumber());
        fixDims.add(SysDimensionEnum.Version.getNumber());
        fixDims.add(SysDimensionEnum.DataType.getNumber());
        fixDims.add(SysDimensionEnum.Currency.getNumber());

        // These dimensions have their own header columns, so the check becomes a single exists
        // query on the member id.
        if (fixDims.contains(dimensionNumber)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Member member = modelCache.getMember(dimensionNumber, memberNumber);
            if (member != null) {
                // If the member cannot be resolved, no dimension filter is added, and any pending
                // record in the model makes the result true.
                builder.add(dimensionNumber.toLowerCase(), "=", member.getId());
            }
            return QueryServiceHelper.exists("eb_decomposeadjust", builder.toArrays());

        } else {
            // Other dimensions exist only inside dimensionjson. Each candidate row is parsed and
            // compared in memory, and the scan stops at the first match.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "eb_decomposeadjust", "dimensionjson", builder.toArrays(), "id")) {
                while (dataSet.hasNext()) {
                    String dimensionJson = dataSet.next().getString("dimensionjson");

                    Map<String, String> dimensionMaps = (Map<String, String>) JSON.parse(dimensionJson);

                    // Stored JSON has none members stripped, so asking for a custom dimension's
                    // none member never matches here.
                    if (memberNumber.equals(dimensionMaps.get(dimensionNumber))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Returns the cell's member for the dimension. A missing custom or InternalCompany dimension
     * falls back to its none member, if that member exists. Otherwise it throws "missing
     * dimension" with the dimension number.
     */
    public static String getMemberNumberWithNone(IModelCacheHelper modelCache, Dimension dim, Map<String, String> memberMap) {
        String dimNumber = dim.getNumber();
        String memberNumber = memberMap.get(dimNumber);
        if (memberNumber == null) {
            //预设维度必须给具体成员
            if (!dim.isPreset() || SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                Member member = modelCache.getMember(dimNumber, dim.getNoneNumber());
                if (member != null) {
                    memberNumber = member.getNumber();
                }
            }

            if (memberNumber == null) {
                throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)", "BudgetDataDecomposeService_02", "epm-eb-business", dimNumber));
            }
        }
        return memberNumber;
    }

    /**
     * 检查维度组合数目是否是有效的
     *
     * @param modelCacheHelper
     * @param datasetId
     * @param dimenData
     */
    public static void checkDimensSize(IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, String> dimenData) {
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        // Runs only when the counts differ. It throws for the first dataset dimension that is
        // missing from the cell, so a cell that has every dimension plus extra keys passes.
        if (dimensionList != null && dimenData.size() != dimensionList.size()) {
            //哪些维度不对应
            List<String> collect = dimenData.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());
            for (Dimension dimenKey : dimensionList) {
                String number = dimenKey.getNumber();
                if (!collect.contains(number)) {
                    throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)", "CommonUtils_5", "epm-eb-formplugin", dimenKey.getName()));
                }
            }
        }
    }

    /**
     * 检查维度成员是否允许审批调整
     *
     * @param dimenData        维度成员数据
     * @param modelCacheHelper 模型缓存工具类
     */
    public static void checkDimenIsNotAdjust(Map<String, String> dimenData, IModelCacheHelper modelCacheHelper) {
        for (Map.Entry<String, String> entry : dimenData.entrySet()) {
            String dimKey = entry.getKey();
            String memberNumber = entry.getValue();
            // Blank keys or values, and members that cannot be resolved, are skipped rather than
            // rejected.
            if (StringUtils.isBlank(dimKey) || StringUtils.isBlank(memberNumber)) {
                continue;
            }

            Dimension dimension = modelCacheHelper.getDimension(dimKey);
            Member member = dimension.getMember(memberNumber);

            if (member == null) {
                continue;
            }

            // A member at level 1 or below is the dimension root, and a root is never adjustable.
            if (member.getLevel() <= 1) {
                throw new KDBizException(ResManager.loadResFormat("%s维度根节点不允许进行审批调整", "Fn_21", "epm-eb-formplugin", member.getName()));
            }
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimKey)) {
                //在途占用的线索成员不允许审批调整
                if ("BudgetOccupation".equals(member.getNumber())) {
                    throw new KDBizException(ResManager.loadKDString("在途占用的线索成员不允许审批调整", "Fn_20", "epm-eb-formplugin"));
                }

                // An AuditTrail member whose use is AUTO_OFFSET or DECOMPOSE is rejected. An
                // unknown code loads a null enum and passes.
                String auditTrailUse = member.getAuditTrailUse();
                AuditTrailUseEnum trailUseEnum = AuditTrailUseEnum.loadAuditTrailUseEnumByCode(auditTrailUse);
                if (trailUseEnum != null) {
                    switch (trailUseEnum) {
                        case AUTO_OFFSET:
                        case DECOMPOSE:
                            throw new KDBizException(ResManager.loadResFormat("选择的单元格中存在线索为【%s】用途的成员构成的维度组合，审批调整不对这些维度组合进行调整，请检查设置",
                                    "Fn_0", "epm-eb-formplugin", trailUseEnum.getDesc()));
                        default:
                            break;
                    }
                }
            }
            if (SysDimensionEnum.DataType.getNumber().equals(dimKey) && "Actual".equals(member.getNumber())) {
                throw new KDBizException(ResManager.loadKDString("实际数的数据类型成员不允许审批调整", "Fn_23", "epm-eb-formplugin"));
            }
            // An Entity member whose number ends in "offsetentry" is rejected.
            if (member.getNumber().endsWith("offsetentry") && SysDimensionEnum.Entity.getNumber().equals(dimKey)) {
                throw new KDBizException(ResManager.loadKDString("合并抵消不允许进行审批调整。", "Fn_31", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 检查度量是否为可聚合的数值度量，度量成员不存在时返回true
     *
     * @param metric
     * @param modelCacheHelper
     * @return
     */
    public static boolean checkMeticHasAgg(String metric, IModelCacheHelper modelCacheHelper) {
        // A missing metric member returns true. Otherwise it is true only for a numeric metric
        // that aggregates.
        String dim = SysDimensionEnum.Metric.getNumber();
        Member member = modelCacheHelper.getMember(dim, metric);
        if (member != null) {
            if (!isNumberMetric(member.getDatatype())) {
                return false;
            }

            if (!member.hasAgg()) {
                return false;
            }
        }

        return true;
    }

    public static void checkChangeType(Map<String, String> dimenData) {
        String changeTypeMemberNumber = dimenData.get(SysDimensionEnum.ChangeType.getNumber());
        // A missing ChangeType gives null, which is not in the list, so the check passes.
        List<String> noAdjust = Arrays.asList("EBChanges", "Occupation", "Execute");
        if (noAdjust.contains(changeTypeMemberNumber)) {
            throw new KDBizException(ResManager.loadKDString("变动类型中的预算扣减、占用、执行成员不允许通过审批调整写入数据", "Fn_14", "epm-eb-formplugin"));
        }
    }

    public static void checkDataLock(Long modelId, Long bizModelId, Map<String, String> dimenData) {
        // The lock cache is scoped to the model and business model, and it decides from the whole
        // cell map.
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
        boolean dataLock = dataLockCache.isDataLock(dimenData);
        if (dataLock) {
            throw new KDBizException(ResManager.loadKDString("当前数据已被锁定，不允许继续进行审批调整", "Fn_10", "epm-eb-formplugin"));
        }
    }

    public static void checkParentRecord(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> dimenData) {
        // Narrows the lookup of pending records to those that match the cell on the few header
        // columns filled from this map. Other dimensions are compared member by member below.
        Map<String, String> queryMap = new HashMap<>(16);
        for (String dim : NOT_ALLOW_ADJUST_DIM) {
            if (dimenData.get(dim) != null) {
                queryMap.put(dim, dimenData.get(dim));
            }
        }

        // Returned maps are filled with none members, so every dataset dimension is present for
        // the comparison.
        Set<Map<String, String>> adjustMemberSet = getAdjustMemberSet(modelCacheHelper, bizModelId, datasetId, queryMap);
        for (Map<String, String> adjustMemberMap : adjustMemberSet) {
            boolean isParent = false;
            String msg = "";
            for (Map.Entry<String, String> entry : adjustMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();

                Member adjustMember = modelCacheHelper.getMember(dimNumber, memberNumber);
                String adjustLongNumber = adjustMember.getLongNumber();

                Member member = modelCacheHelper.getMember(dimNumber, dimenData.get(dimNumber));
                String longNumber = member.getLongNumber();

                // Long numbers join ancestors with "!". If the cell's long number contains the
                // record's long number plus "!", the record's member is a strict ancestor on that
                // dimension, and the first such dimension is named in the message.
                if (!isParent && longNumber.contains(adjustLongNumber + "!")) {
                    isParent = true;
                    msg = ResManager.loadResFormat("当前维度组合成员的上级成员“维度%1:成员%2”存在审批调整记录，且未分解下达到明细成员，不允许进行审批调整操作。", "Fn_11"
                            , "epm-eb-formplugin", dimNumber, memberNumber);
                }

                // A dimension where the cell is neither equal to nor under the record's member
                // makes the record unrelated. Example: the record has Entity "A!B" and the cell
                // has "A!B!C", with all other dimensions equal, so the adjustment is refused. An
                // identical combination is not refused.
                if (!longNumber.contains(adjustLongNumber)) {
                    isParent = false;
                    break;
                }
            }
            if (isParent) {
                throw new KDBizException(msg);
            }
        }
    }

    private static Long getMemberId(Map<String, String> allDimMap, IModelCacheHelper modelCacheHelper, String dimenNumber) {
        // Returns null for an empty map, a blank member number or a member that cannot be found.
        // The caller then adds no filter for that dimension.
        if (allDimMap == null || allDimMap.size() == 0) {
            return null;
        }
        String memberNumber = allDimMap.get(dimenNumber);
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(memberNumber)) {
            return null;
        }

        Member member = modelCacheHelper.getMember(dimenNumber, memberNumber);
        if (member == null) {
            return null;
        }
        return member.getId();
    }

    private static QFilter getAdjustQfilter(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, List<Map<String, String>> memberMapList) {
        // 只查询待分解、分解中的记录
        QFilter qFilter = new QFilter("eb_decomposeadjustsub.status", "in", Arrays.asList(DecomposeStatus.WAIT.getValue(), DecomposeStatus.START.getValue()));
        // Only pending details are considered, and only of the DECOMPOSE or ADJUST type.
        qFilter.and(new QFilter("eb_decomposeadjustsub.type", "in", Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(), AdjustDecomposeTypeEnum.ADJUST.getNumber())));

        if (modelCacheHelper != null) {
            qFilter.and(new QFilter("model", "=", modelCacheHelper.getModelobj().getId()));
        }

        if (IDUtils.isNotNull(bizModelId)) {
            qFilter.and(new QFilter("bizmodel", "=", bizModelId));
        }

        if (IDUtils.isNotNull(datasetId)) {
            qFilter.and(new QFilter("dataset", "=", datasetId));
        }

        if (memberMapList != null) {
            QFilter qFilter1 = null;

            // Each member map becomes an AND of equality filters on the header columns that can be
            // resolved. The maps are then combined with OR.
            for (Map<String, String> memberMap : memberMapList) {
                QFBuilder qfBuilder = new QFBuilder();


                Long entityId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.Entity.getNumber());
                if (entityId != null) {
                    qfBuilder.add(new QFilter("entity", "=", entityId));
                }

                Long accountId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.Account.getNumber());
                if (accountId != null) {
                    qfBuilder.add(new QFilter("account", "=", accountId));
                }

                Long budgetperiodId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber());
                if (budgetperiodId != null) {
                    qfBuilder.add(new QFilter("budgetperiod", "=", budgetperiodId));
                }

                Long versionId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.Version.getNumber());
                if (versionId != null) {
                    qfBuilder.add(new QFilter("version", "=", versionId));
                }

                Long currencyId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.Currency.getNumber());
                if (currencyId != null) {
                    qfBuilder.add(new QFilter("currency", "=", currencyId));
                }

                Long datatypeId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.DataType.getNumber());
                if (datatypeId != null) {
                    qfBuilder.add(new QFilter("datatype", "=", datatypeId));
                }

                Long audittrailId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.AuditTrail.getNumber());
                if (audittrailId != null) {
                    qfBuilder.add(new QFilter("audittrail", "=", audittrailId));
                }


                QFilter memberFilter = qfBuilder.toFilter();

                if (qFilter1 == null) {
                    qFilter1 = memberFilter;
                } else {
                    // QFilter.or changes the first map's filter in place, so qFilter1 collects
                    // every alternative.
                    qFilter1.or(memberFilter);
                }
            }
            qFilter.and(qFilter1);
        }
        return qFilter;
    }

    /**
     * Returns one row per matching detail, so a header with several pending details shows up
     * several times.
     */
    public static DynamicObjectCollection getAdjustDys(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, List<Map<String, String>> memberMapList) {
        QFilter qFilter = getAdjustQfilter(modelCacheHelper, bizModelId, datasetId, memberMapList);

        return QueryServiceHelper.query("eb_decomposeadjust", "id,dimensionjson", qFilter.toArray());
    }


    /**
     * 获取审批调整记录的维度组合（维度编码 -> 成员编码）
     *
     * @param modelCacheHelper
     * @param bizModelId
     * @param datasetId
     * @param memberMapList
     * @return
     */
    public static Set<Map<String, String>> getAdjustMemberSet(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, List<Map<String, String>> memberMapList) {
        // The set is built from map equality, so duplicate header rows from several details
        // collapse into one entry.
        DynamicObjectCollection dynamicObjects = getAdjustDys(modelCacheHelper, bizModelId, datasetId, memberMapList);

        Set<Map<String, String>> set = new HashSet<>(16);

        for (DynamicObject dynamicObject : dynamicObjects) {
            String dimensionjson = dynamicObject.getString("dimensionjson");
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimensionjson)) {
                continue;
            }

            Map<String, String> memberMap = JSON.parseObject(dimensionjson, Map.class);
            // Refills the none members that were stripped before storage, so each map can be
            // compared with a full cell map of the dataset.
            addCustomDimNoneMember(memberMap, modelCacheHelper, datasetId);
            set.add(memberMap);
        }

        return set;
    }

    public static Set<Map<String, String>> getAdjustMemberSet(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> memberMap) {
        return getAdjustMemberSet(modelCacheHelper, bizModelId, datasetId, Collections.singletonList(memberMap));
    }


    /**
     * 获取已经存在的调整记录的map，
     *
     * @param modelCacheHelper
     * @param bizModelId
     * @param datasetId
     * @return
     */
    public static Map<Integer, Set<Map<String, String>>> getAdjustMemberMap(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> allDimMap) {
        // Groups the none-filled maps by Map.hashCode. A caller can look up a full cell map's hash
        // and then confirm with equals.
        Set<Map<String, String>> adjustMemberSet = getAdjustMemberSet(modelCacheHelper, bizModelId, datasetId, allDimMap);

        Map<Integer, Set<Map<String, String>>> adjustMemberMap = new HashMap<>(16);

        for (Map<String, String> memberMap : adjustMemberSet) {
            int hashCode = memberMap.hashCode();
            Set<Map<String, String>> set = adjustMemberMap.get(hashCode);
            // Bucket sizes reflect hash collisions only. Maps that are equal were already merged
            // by the set.
            if (set == null) {
                set = new HashSet<>(16);
            }
            set.add(memberMap);
            adjustMemberMap.put(hashCode, set);
        }

        return adjustMemberMap;
    }

    /**
     * 检查是否存在滚动预算预算编制被锁定的部分，不允许调整
     *
     * @param modelId
     * @param dimenData
     */
    public static void checkRollBudget(Long modelId, Map<String, String> dimenData) {
        // The check applies only when the cell's DataType member belongs to the rolling-budget
        // business model. Any other data type returns.
        DynamicObject dataType = BasedataUtil.getDynamicObjectByNumber(modelId, dimenData.get(SysDimensionEnum.DataType.getNumber()), SysDimensionEnum.DataType.getMemberTreemodel());
        String BizModel = "bizmodel";
        if (dataType == null || dataType.get(BizModel) == null) {
            return;
        }

        DynamicObject bizmodel = dataType.getDynamicObject(BizModel);
        if (bizmodel == null || bizmodel.get("number") == null) {
            return;
        }

        String bizModelNumber = bizmodel.getString("number");
        if (ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(bizModelNumber)) {
            Date rollDateStart = dataType.getDate("datestart");
            DynamicObject budgetPeriod = BasedataUtil.getDynamicObjectByNumber(modelId, dimenData.get(SysDimensionEnum.BudgetPeriod.getNumber()), SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
            Date enddate = budgetPeriod == null ? null : budgetPeriod.getDate("enddate");
            // Refused only when the budget period ends strictly before the data type's roll start
            // date. A missing end date, or one on or after the start date, passes.
            if (enddate == null || !enddate.before(rollDateStart)) {
                return;
            }

            throw new KDBizException(ResManager.loadKDString("滚动预算预算编制被锁定的部分，不允许进行审批调整", "Fn_7", "epm-eb-formplugin"));
        }
    }

    /**
     * 检查明细成员及非明细成员是否允许审批调整
     *
     * @param modelCacheHelper
     * @param datasetId
     * @param dimenData
     * @param adjustParam
     */
    public static void checkDimNotLeaf(IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, String> dimenData, AdjustParam adjustParam) {
        // Each member is resolved in the dataset's view for its dimension. A blank number throws
        // "incomplete data", and a member that cannot be resolved throws "load failed".
        Iterator<Map.Entry<String, String>> iterator = dimenData.entrySet().iterator();
        boolean leaf = true;
        StringBuilder notLeafDim = new StringBuilder();

        Member metric = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), dimenData.get(SysDimensionEnum.Metric.getNumber()));

        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenNumber = next.getKey();
            Dimension dimension = modelCacheHelper.getDimension(dimenNumber);
            String dimensionName = dimension.getName();
            String memberNumber = next.getValue();

            if (StringUtils.isBlank(memberNumber)) {
                throw new KDBizException(ResManager.loadResFormat("维度(%1)数据不完整", "CommonUtils_2", "epm-eb-formplugin", dimensionName));
            }

            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, dimenNumber);
            Member member = modelCacheHelper.getMember(dimenNumber, viewId, memberNumber);

            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("维度(%1)组合信息加载失败", "CommonUtils_3", "epm-eb-formplugin", dimensionName));
            } else if (!member.isLeaf()) {
                leaf = false;
                // A non-leaf dimension is allowed only if it is listed in adjustParam's dims.
                // Unlisted ones are collected as "name," for the message.
                List<String> dims = adjustParam.getDims();
                if (!dims.contains(dimenNumber)) {
                    notLeafDim.append(dimensionName).append(",");
                }
            }
        }

        // When the metric stores non-leaf values, unlisted non-leaf dimensions are allowed. The
        // substring removes the trailing comma before the names are shown.
        if (!metric.isNoLeafStorage() && StringUtils.isNotEmpty(notLeafDim.toString())) {
            String dims = notLeafDim.toString();
            throw new KDBizException(ResManager.loadResFormat("参数“允许非明细成员审批调整的维度” 未包含维度(%1)，不允许非明细成员进行审批调整。", "CommonUtils_6", "epm-eb-formplugin",
                    dims.substring(0, dims.length() - 1)));
        }

        // 非明细成员审批调整
        if (!leaf) {
            // 非数字度量，需开启可以调整且开启非明细存储
            if (!isNumberMetric(metric.getDatatype())) {
                // A non-leaf cell with a non-numeric metric needs both the approveeditnoleafcell
                // flag and non-leaf storage on the metric.
                if (!adjustParam.isApproveeditnoleafcell()) {
                    throw new KDBizException(ResManager.loadKDString("文本、日期、枚举度量类型，不允许在非明细成员审批调整。", "Fn_27", "epm-eb-formplugin"));
                }

                if (!metric.isNoLeafStorage()) {
                    throw new KDBizException(ResManager.loadKDString("文本、日期、枚举度量类型的维度成员数据的调整方式需选择“界面直接调整/右键审批调整”方式并在界面直接编辑，且对应度量成员需开启“非明细存储”选项。",
                            "Fn_24", "epm-eb-formplugin"));
                }
            }

            // A metric that does not aggregate has the same two requirements for a non-leaf cell,
            // and its name appears in the message.
            if (!metric.hasAgg()) {
                if (!adjustParam.isApproveeditnoleafcell()) {
                    throw new KDBizException(ResManager.loadResFormat("度量：【%s】为不聚合的数据，不允许在非明细成员审批调整。", "Fn_28", "epm-eb-formplugin", metric.getName()));
                }

                if (!metric.isNoLeafStorage()) {
                    throw new KDBizException(ResManager.loadResFormat("度量：【%s】为不聚合的数据，请调整方式选择“界面直接调整/右键审批调整”方式并在界面直接编辑，且对应度量成员需开启“非明细存储”选项。",
                            "Fn_29", "epm-eb-formplugin", metric.getName()));
                }
            }
        }

        // A cell whose members are all leaves can be adjusted only when the adjustleaf parameter
        // is on.
        if (leaf && !adjustParam.isAdjustleaf()) {
            throw new KDBizException(ResManager.loadKDString("参数“允许明细数据调整” 未打开，不允许明细成员进行审批调整。", "Fn_30", "epm-eb-formplugin"));
        }
    }

    /**
     * 检查是否可以审批调整
     *
     * @param modelCacheHelper
     * @param bizModelId
     * @param datasetId
     * @param dimenData
     */
    public static void canAdjust(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> dimenData, AdjustParam adjustParam, Long reportProcessId) {
        if (dimenData == null || dimenData.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin"));
        }

        // Order matters. Size and permission are checked first, and checkDimNotLeaf rejects
        // members that cannot be resolved before the later checks look them up.
        checkDimensSize(modelCacheHelper, datasetId, dimenData);
        Long modelId = modelCacheHelper.getModelobj().getId();
        checkPermission(modelId, datasetId, dimenData);

        checkDimNotLeaf(modelCacheHelper, datasetId, dimenData, adjustParam);

        checkDimenIsNotAdjust(dimenData, modelCacheHelper);

        checkChangeType(dimenData);

        checkDecomposeStatus(dimenData, modelId, datasetId);

        checkDataLock(modelId, bizModelId, dimenData);

        checkRollBudget(modelId, dimenData);

        checkParentRecord(modelCacheHelper, bizModelId, datasetId, dimenData);

        // The last check is a remote call to DataDecomposeService.checkRules with the model id,
        // dataset id and cell map. Any exception from that call aborts the adjustment.
        DispatchServiceHelper.invokeBizService("epm", "eb", "DataDecomposeService", "checkRules", new Object[]{modelCacheHelper.getModelobj().getId(), datasetId, dimenData});
    }

    /**
     * True when some pair of maps has, on some dimension, one member that is a strict ancestor of
     * the other, judged by the "!" long-number test. A list with fewer than two maps returns
     * false.
     */
    public static boolean hasRelationShip(Long modelId, List<Map<String, String>> memberMapList) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        for (int i = 0; i < memberMapList.size() - 1; i++) {
            for (int j = i + 1; j < memberMapList.size(); j++) {
                for (Map.Entry<String, String> entry : memberMapList.get(i).entrySet()) {
                    String dim = entry.getKey();

                    Member member = modelCache.getMember(dim, entry.getValue());

                    // A dimension that is missing from the second map, or a member that cannot be
                    // resolved, skips only that dimension.
                    Member member1 = modelCache.getMember(dim, memberMapList.get(j).get(dim));

                    if (member == null || member1 == null) {
                        continue;
                    }

                    String longNumber = member.getLongNumber();

                    String longNumber1 = member1.getLongNumber();

                    if (longNumber.contains(longNumber1 + "!") || longNumber1.contains(longNumber + "!")) {
                        return true;
                    }
                }
            }

        }

        return false;
    }

    /**
     * Unlike the private overload, this one returns 0L instead of null when the member cannot be
     * found.
     */
    public static Long getMemberId(String dim, Map<String, String> memberMap, IModelCacheHelper modelCacheHelper) {
        Member member = modelCacheHelper.getMember(dim, memberMap.get(dim));
        if (member == null) {
            return 0L;
        }

        return member.getId();
    }

    public static void deleteCosmicMember(Long modelId, Map<String, String> memberMap) {
        deleteCosmicMember(modelId, memberMap, null);
    }

    /**
     * 删除审批调整记录对应的宇宙化成员
     *
     * @param modelId
     * @param memberMap
     * @param decDimNumber 仅处理该维度；为空时处理全部维度
     */
    public static void deleteCosmicMember(Long modelId, Map<String, String> memberMap, String decDimNumber) {
        // With decDimNumber set, only that dimension is processed, even when the map has no member
        // for it. With null, every entry of the map is processed.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Map<String, String> deleteCosmicMap = new HashMap<>(16);

        if (decDimNumber != null) {
            String memberNumber = memberMap.get(decDimNumber);
            deleteCosmicMap.put(decDimNumber, memberNumber);
        } else {
            deleteCosmicMap.putAll(memberMap);
        }


        for (Map.Entry<String, String> entry : deleteCosmicMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memberNumber = entry.getValue();

            // Dimensions whose suffixed member does not exist are skipped. The member is deleted
            // only when hasDecomposeAdjust finds no pending WAIT or START record that still uses
            // the member.
            Member cosmicMember = getCosmicMember(modelCache, dimNumber, memberNumber);

            if (cosmicMember == null) {
                continue;
            }

            //该成员不存在未完成的审批调整时才删除
            if (!hasDecomposeAdjust(modelId, dimNumber, memberNumber)) {
                //删除宇宙化成员
                MemberServiceHelper.deleteCosmicMember(cosmicMember);
            }
        }
    }

    public static Member getChildDecomposeAuditTrail(IModelCacheHelper modelCache, String memberNumber) {
        // Returns the first direct child of a non-leaf AuditTrail member whose use code is "40".
        // Returns null for a leaf member, or when no child has that code.
        Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), memberNumber);

        Member resultMember = null;

        if (!member.isLeaf()) {
            List<Member> childrens = member.getChildren();
            for (Member children : childrens) {
                if (kd.epm.eb.common.utils.StringUtils.equals("40", children.getAuditTrailUse())) {
                    resultMember = children;
                    break;
                }
            }
        }

        return resultMember;
    }
}
