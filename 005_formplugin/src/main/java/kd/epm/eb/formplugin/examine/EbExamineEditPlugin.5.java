package kd.epm.eb.formplugin.examine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 规则公式定义插件
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

    private final static Character     markStr2 = '?';

    /**
     * 检查公式的格式的合法性，（防止把引号删除了之类的行为），并把公式和检查范围写入模型
     *
     * @param number
     * @param formulaStr
     */
    private void changeObject2StrB4Save(String number, String formulaStr) {
        Map<String, ExamineFormulaInfo> formulaMembInfo = this.getFormulaInfo();
        // 把formulaStr里面没有的从formulaMembInfo里面移出去
        Iterator<Map.Entry<String, ExamineFormulaInfo>> ite = formulaMembInfo.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, ExamineFormulaInfo> next = ite.next();
            // Entries are kept or dropped by a plain substring test on the key, so a key that
            // happens to appear inside a longer key or in other text of the formula is kept.
            if (!formulaStr.contains(next.getKey())) {
                ite.remove();
            }
        }
        List<ExamineFormulaInfo> formulaMembs = new ArrayList<>(16);
        formulaStr = dealFormulaStr(formulaStr, formulaMembInfo, formulaMembs);
        // Placeholders are turned into the single '?' character before the checks below, which
        // count '?' positions and match them against formulaMembs in order.
        formulaStr = formulaStr.replaceAll("\\$\\$pp\\$\\$", markStr2.toString());

        Set<String> memberShowKeys = formulaMembInfo.keySet();
        Iterator<String> iterator = memberShowKeys.iterator();
        List<Integer> errorIndex = new ArrayList<Integer>(16);
        int i = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keys come from formulaMembInfo's own key set, so this test is never true here and
            // errorIndex stays empty; the removal loop below then leaves formulaStr as it is.
            if (!formulaMembInfo.containsKey(key)) {
                errorIndex.add(i);
                iterator.remove();
            }
            i++;
        }
        if (!errorIndex.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            char[] chars = formulaStr.toCharArray();
            i = 0;
            for (int j = 0; j < formulaStr.length(); j++) {
                // Each '?' in the string is a member placeholder, so i counts placeholders, not
                // characters; a '?' whose ordinal is in errorIndex is dropped. The &&
                // short-circuits, so i advances only on '?' characters.
                if (chars[j] == markStr2 && errorIndex.contains(i++)) {
                } else {
                    sb.append(chars[j]);
                }
            }
            formulaStr = sb.toString();
        }
        String errorInfo = checkFormulaFormat(formulaStr);
        if (StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        if (StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // 缓存公式成员配置
        this.updataFormulaInfoCache(formulaMembInfo);
        // 先保存检查范围
        IDataModel dataModel = this.getModel();
        String rangeDimStr = newReduceDimRange2DBStr(formulaMembInfo);
        dataModel.setValue("rangediminfo", rangeDimStr);
        // 每个公式成员都必须包含勾稽关系维度
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembs) {
            // The member must carry a value for the main (reconciliation) dimension; the range
            // string has already been written to the model before this check can throw.
            DynamicInfoCollection.InfoObject dimNum = examineFormulaInfo.getDynamicInfoCollection().getInfoByOneProp("dimNum", this.getMainDimensionNumber());
            if (null == dimNum) {
                String warn = ResManager.loadKDString("\u516c\u5f0f\u5fc5\u987b\u8bbe\u7f6e\u52fe\u7a3d\u5173\u7cfb\u7ef4\u5ea6\u6210\u5458\uff0c\u8bf7\u68c0\u67e5", "EbExamineEditPlugin_51", "epm-eb-formplugin", new Object[0]);
                throw new KDBizException(warn);
            }
        }
        // 把占位符转换成带引号的成员串，便于后续解析
        String finalFormulaStr = reduceFormulaModel2DBStr(formulaStr, formulaMembs);
        IExpress express = null;
        try {
            express = ExamineUtils.parse(finalFormulaStr);

        } catch (Exception e) {
            log.error("examine:" + e);
            errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorInfo);
        }
        // Runs one trial check with the parsed expression before the formula is stored, so a
        // formula that parses but cannot run is rejected before "formula" is set.
        ExamineUtils.tryOnceMockCheck(number, express, getModelId());
        // 保存DB
        dataModel.setValue("formula", finalFormulaStr);
        String currId = dataModel.getValue("id").toString();
        String status = dataModel.getValue("status").toString();//开启状态为true
        // The status field is read as a string and compared to "true"; the overlap check against
        // other rules only runs for enabled rules.
        if ("true".equals(status)) {
            checkExamineRange(finalFormulaStr, rangeDimStr, currId);
        }
    }

    private void checkExamineRange(String finalFormulaStr, String rangeDimStr, String id) {
        List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromRedis(getModelId());
        // rangeDimStr 当前的dim：范围信息
        Map<String, Set<String>> rangeDimInfo = ExamineUtils.parseDimRangeStrToMap(rangeDimStr, getModelId(), getBizModelId());
        // A null list from the cache skips the overlap check entirely.
        if (examineDtos != null)
                    for (ExamineDto examineDto : examineDtos) {
                        // 跳过当前规则本身，只比较公式相同的其他规则
                        if (!examineDto.getId().toString().equals(id) && examineDto.getFormulaStr().equals(finalFormulaStr)) {
                            // 如果这两个公式相同，则再检查范围是否重复
                            Collection<String> examineAuditPojoNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(rangeDimInfo.keySet(), examineDto.getScopes().keySet());
                            if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet)) {
                                // 两个范围没有共同的维度，不视为重复
                            } else {
                                boolean existEmptyMemberNumberStringIntersectionSet = false;
                                for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
                                    Set<String> memberNumberStringSet = rangeDimInfo.get(ruleAuditPojoNumberString);
                                    Set<String> previousMemberNumberStringSet = examineDto.getScopes().get(ruleAuditPojoNumberString);
                                    // An empty member set on either side counts as covering the
                                    // whole dimension, so that dimension cannot separate the two
                                    // ranges.
                                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringSet) || org.apache.commons.collections4.CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                                        // 任一方在该维度上没有成员，视为该维度重叠
                                        continue;
                                    }
                                    // 避免直接修改原map
                                    Collection<String> memberNumberStringIntersectionSet = (Collection<String>) org.apache.commons.collections4.CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                                    // One shared dimension with disjoint members is enough to make
                                    // the ranges distinct; if none is found, the rules overlap and
                                    // saving is refused.
                                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                                        existEmptyMemberNumberStringIntersectionSet = true;
                                        break;
                                    }
                                }
                                if (!existEmptyMemberNumberStringIntersectionSet) {
                                    throw new KDBizException(ResManager.loadResFormat("%1\u4e0e%2\u52fe\u7a3d\u5173\u7cfb\u7684\u9002\u7528\u8303\u56f4\u91cd\u590d\uff0c\u8bf7\u68c0\u67e5", "RuleErrorInfo_32", "epm-eb-formplugin",
                                            getModel().getValue("number"), examineDto.getNumber()));
                                }
                            }
                        }
                    }
    }

    /**
     * 把占位符转换为"维度|成员,..."串，从而使用后台工程的自带解析函数
     *
     * @param formulaStr
     * @param formulaMembs
     * @return
     */
    private String reduceFormulaModel2DBStr(String formulaStr, List<ExamineFormulaInfo> formulaMembs) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        char[] chars = formulaStr.toCharArray();
        String membNum = null;
        String dimNum = null;
        for (int j = 0; j < formulaStr.length(); j++) {
            if (chars[j] == markStr2) {
                // The n-th '?' takes the n-th entry of formulaMembs, so the list order must match
                // placeholder order in formulaStr; more '?' than entries throws
                // IndexOutOfBoundsException.
                ExamineFormulaInfo memberInfo = formulaMembs.get(count++);
                sb.append('\"');
                if (memberInfo.getTemplateId() != null) {
                    // A template prefix is written as Template|<id># before the dimension|member
                    // pairs inside the same quoted segment.
                    sb.append("Template").append('|').append(memberInfo.getTemplateId()).append('#');
                }
                for (DynamicInfoCollection.InfoObject dimMemb : memberInfo.getDynamicInfoCollection().getValues()) {
                    membNum = (String) dimMemb.getValueByPropName("number");
                    dimNum = (String) dimMemb.getValueByPropName("dimNum");
                    sb.append(dimNum);
                    sb.append('|');
                    sb.append(membNum);
                    sb.append(',');
                }
                // Overwrites the trailing ',' with the closing quote. Example: members Account|A1
                // and Entity|E1 give "Account|A1,Entity|E1". If there are no members and no
                // template, this overwrites the opening quote instead.
                sb.setCharAt(sb.length() - 1, '\"');
            } else {
                sb.append(chars[j]);
            }

        }
        return sb.toString();
    }

    private String newReduceDimRange2DBStr(Map<String, ExamineFormulaInfo> formulaMembInfo) {
        // 范围成员组等信息
        String json = this.getPageCache().get("examineModelPojo");
        // Without a cached range model nothing is validated here and an empty range string is
        // returned and saved.
        if (StringUtils.isBlank(json)) {
            return "";
        }
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        // 处理结构转化，便于DB保存（反向转化）
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        Set<ExamineGroup> examineGroupExamineRangePojoList = examineModelPojo.getExamineGroupExamineRangePojoList();
        // 转换group
        Set<String> examineGroupRangeDims = new HashSet<>(16);
        Set<Long> groupIds = new HashSet<>(16);
        // Each group overwrites "group", so the last one iterated wins; iteration order of the set
        // is not fixed. All group ids go to "mutigroup".
        examineGroupExamineRangePojoList.stream().forEach(x -> {
            examineGroupRangeDims.addAll(x.getDimMemberRangeMap().keySet());
            this.getModel().setValue("group", x.getId());
            groupIds.add(x.getId());
            getModel().setValue("group", x.getId());
        });
        this.getModel().setValue("mutigroup", groupIds.toArray());
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // 公式中用到的维度
        Set<String> formulaDims = new HashSet<>(16);
        formulaMembInfo.values().stream().forEach(x -> {
            x.getDynamicInfoCollection().getValues().stream().forEach(infoObject -> {
                formulaDims.add(infoObject.getValueByPropName("dimNum"));
            });
        });
        Set<String> examineRangeDims = examineDimensionExamineRangePojoList.stream().filter(examineRangePojo -> {
            return examineRangePojo.getExamineRangeMemberConditionList() != null && !examineRangePojo.getExamineRangeMemberConditionList().isEmpty();
        }).map(examineRangePojo -> {
            return examineRangePojo.getNumberString();
        }).collect(Collectors.toSet());

        for (ExamineFormulaInfo examineFormulaInfo : formulaMembInfo.values()) {
            Set<String> currDataSetDims = getAllDims(examineFormulaInfo.getDynamicInfoCollection().getDatasetId(), null).stream().map(x -> {
                return x.getNumber();
            }).collect(Collectors.toSet());

            Set<String> currFormulaDimNums = examineFormulaInfo.getDynamicInfoCollection().getValues().stream().map(infoObject -> {
                return (String) infoObject.getValueByPropName("dimNum");
            }).collect(Collectors.toSet());
            for (String dimNum : currDataSetDims) {
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                if (null == dimension) {
                    throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u4e0d\u5b58\u5728:%1", "RuleManageQueryOp_6", "epm-eb-formplugin", dimNum));
                }
                // The main dimension must be set on every formula member whose dataset contains
                // it; range or group settings do not satisfy this.
                if (dimNum.equals(this.getMainDimensionNumber()) && !currFormulaDimNums.contains(dimNum)) {
                    throw new KDBizException(ResManager.loadResFormat("\u8868\u8fbe\u5f0f\u5de6\u53f3\u90fd\u5fc5\u987b\u8bbe\u7f6e\u6307\u5b9a\u52fe\u7a3d\u5173\u7cfb\u7ef4\u5ea6\u6210\u5458\u3010%1(%2)\u3011\u3002", "EbExamineEditPlugin_64", "epm-eb-formplugin", dimension.getName(), dimension.getNumber()));
                }
                // A dataset dimension that this member omits but other formula members set must be
                // fixed through the check range or a group range, otherwise the two sides would
                // differ in scope.
                if (!currFormulaDimNums.contains(dimNum) && formulaDims.contains(dimNum)
                        && !examineRangeDims.contains(dimNum) && !examineGroupRangeDims.contains(dimNum)) {
                    throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\uff1a\u3010%1(%2)\u3011 \u9700\u5728\u516c\u5f0f\u6210\u5458\u6216\u68c0\u67e5\u8303\u56f4\u4e2d\u8bbe\u7f6e\u3002",
                            "EbExamineEditPlugin_34", "epm-eb-formplugin", dimension.getName(), dimension.getNumber()));
                }
            }
            // A dataset id of 0 skips the non-preset dimension check.
            if (examineFormulaInfo.getDynamicInfoCollection().getDatasetId() != 0L) {
                // 获取到所有非系统预制维度
                Set<String> noDefineDims = modelCacheHelper.getDimensionList(examineFormulaInfo.getDynamicInfoCollection().getDatasetId()).stream().filter
                        (x -> {
                            return !x.isPreset();
                        }).map(x -> {
                    return x.getNumber();
                }).collect(Collectors.toSet());
                for (String dimNum : noDefineDims) {
                    // Each non-preset dimension must be set on the member or in the check range;
                    // group ranges are not accepted here. The account member is looked up only to
                    // name it in the error.
                    if (!currFormulaDimNums.contains(dimNum) && !examineRangeDims.contains(dimNum)) {
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), examineFormulaInfo.getDynamicInfoCollection().getAccountId());
                        if (null == member) {
                            throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458\u4e0d\u5b58\u5728:%1", "RuleManageQueryOp_7", "epm-eb-formplugin", examineFormulaInfo.getDynamicInfoCollection().getAccountId()));
                        }
                        Dimension dimension = modelCacheHelper.getDimension(dimNum);
                        if (null == dimension) {
                            throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u4e0d\u5b58\u5728:%1", "RuleManageQueryOp_6", "epm-eb-formplugin", dimNum));
                        }
                        throw new KDBizException(ResManager.loadResFormat("\u79d1\u76ee\u3010%1(%2)\u3011\u5bf9\u5e94\u7684\u3010%3(%4)\u3011\u7ef4\u5ea6\u672a\u6307\u5b9a\u6210\u5458\u53d6\u503c\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e", "EbExamineEditPlugin_36", "epm-eb-formplugin",
                                member.getName(), member.getNumber(), dimension.getName(), dimension.getNumber()));
                    }
                }
            }
        }
        // When the reconciliation dimension is not Account, the check range must list Account
        // members, since the formula no longer pins the account.
        if (!SysDimensionEnum.Account.getNumber().equals(this.getMainDimensionNumber())) {
            ExamineRangePojo examineRangePojo = examineDimensionExamineRangePojoList.stream().filter(x -> {
                return SysDimensionEnum.Account.getNumber().equals(x.getNumberString());
            }).findFirst().orElse(null);
            if (examineRangePojo == null || examineRangePojo.getExamineRangeMemberConditionList() == null || examineRangePojo.getExamineRangeMemberConditionList().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("\u52fe\u7a3d\u7ef4\u5ea6\u975e\u79d1\u76ee\u7ef4\u5ea6\u65f6\uff0c\u68c0\u67e5\u8303\u56f4\u4e2d\u79d1\u76ee\u7ef4\u5ea6\u6210\u5458\u5fc5\u987b\u8bbe\u7f6e\u3002", "EbExamineEditPlugin_35", "epm-eb-formplugin", new Object[0]));
            }
        }
        // dims
        Map<String, List<MemberCondition>> dimInfoMap = new HashMap<>(examineDimensionExamineRangePojoList.size());
        // 收集设置了范围成员的维度
        for (ExamineRangePojo dim : examineDimensionExamineRangePojoList) {
            String dimNum = dim.getNumberString();
            List<MemberCondition> memberConditionList = dim.getExamineRangeMemberConditionList();
            // Dimensions with no member conditions are left out of the saved JSON, so an empty
            // entry and a missing entry read back the same way.
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                dimInfoMap.put(dimNum, memberConditionList);
            }
        }
        return SerializationUtils.toJsonString(dimInfoMap);
    }

    /**
     * 自定义语法检查，检查公式的格式的合法性，（防止把引号删除了之类的行为）
     *
     * @param formulaStr
     * @return 错误信息，合法时为null
     */
    private String checkFormulaFormat(String formulaStr) {
        String errorInfo = null;
        char[] chars = formulaStr.toCharArray();
        int length = formulaStr.length();
        StringBuilder sb = new StringBuilder();
        // 首位为+或以--开头，则该公式有误
        if (chars[0] == '+') {
            return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        if (chars[0] == '-' && length > 1 && chars[1] == '-') {
            return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        // operatorCount and sb are built up but never read; the result depends only on the early
        // returns.
        int operatorCount = 0;
        for (int j = 0; j < length; j++) {
            switch (chars[j]) {
                // 这里有三种情况，一种是<>，一种是<=，一种是<
                case '<':
                    operatorCount++;
                    // Two-character operators are consumed together so their second character is
                    // not checked as an operator on its own.
                    if (j + 1 < length && (chars[j + 1] == '>' || chars[j + 1] == '=')) {
                        // 组合运算符<>或<=，一并跳过
                        sb.append(chars[j]);
                        j++;
                    }
                    break;
                // 等号
                case '=':
                    operatorCount++;
                    break;
                // 大于符号，还有一种是大于等于
                case '>':
                    operatorCount++;
                    if (j + 1 < length && chars[j + 1] == '=') {
                        // 组合运算符>=，一并跳过
                        sb.append(chars[j]);
                        j++;
                    }
                    break;
                case '+':
                case '-':
                case '*':
                case '/':
                    // 判断下一位是否还是运算符
                    // 边界判断，防止数组越界
                    if (j + 1 < length && chars[j + 1] == '+') {
                        // 如果下一位还是+，肯定是不合法的，则出错
                        return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    // 边界判断，防止数组越界
                    if (j + 1 < length && chars[j + 1] == '-') {
                        // 如果下一位还是-，则继续往下一位查看
                        // 边界判断，防止数组越界
                        if (j + 2 < length && chars[j + 2] == '-') {
                            // 如果下下位是-，肯定是不合法的，则出错
                            return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                        }
                    }
                    break;
                case '?':
                    // 边界判断，防止数组越界
                    if (j + 1 < length && (chars[j + 1] == markStr2 || (chars[j + 1] <= '9' && chars[j + 1] >= '0'))) {
                        // 占位符后紧跟占位符或数字，格式有误
                        return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    break;
                default:
                    break;
            }
            sb.append(chars[j]);
        }
        return errorInfo;
    }

}
