package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleUtils {

    /**
     * 生成执行方案模型
     *
     * @param ruleIdLongCollection
     * @return
     */
    public static EbExecutecase createExecuteCase(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        // 从第一个，获取模型ID

        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        // Checks only the first id exists; other missing ids are silently dropped by the whereIn
        // query below.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fmodel"})
                .whereEqual("fid", firstRuleIdLong)
                .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fusescope"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();

        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
        // Model and business model of the whole case are taken from the first returned row; all
        // passed rules are assumed to share them.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);

        // The cache for the business model is cleared before the graph is fetched so the graph
        // reflects current rule relations rather than a stale copy.
        RuleCacheService.getInstance().clearCache(ebBizruleset.getBizctrlrangeidLong());
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());

        // 获取此图所有节点和边
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (GraphNode graphNode : graph.nodes()) {

            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }


        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()), ObjUtils.getString(edge.nodeV().getNodeId()));
        }
        // 获取规则集的子图
        Set<String> reachableNodeSet = ruleIdLongSet.stream().map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item))).flatMap(item -> item.stream()).collect(Collectors.toSet());
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);

        // <editor-fold defaultstate="collapsed" desc="关联规则集的处理">
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);

        List<String> ruldIdStringList = ruleIdLongCollection.stream().map(item -> ObjUtils.getString(item)).collect(Collectors.toList());

        // Order is by depth first, then by position in the caller's collection (1-based, unknown
        // ids last via Integer.MAX_VALUE), then by the tree's own order; e.g. two depth-1 nodes
        // passed at positions 0 and 2 sort as 1 and 3.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator.<RelationGraphNodePojoTree, Integer>comparing(RelationGraphNodePojoTree::getDeepInteger)
                .thenComparing(item -> {
                    int indexInt = ruldIdStringList.indexOf(item.getCurrentString());

                    if (indexInt < 0) {
                        return Integer.MAX_VALUE;
                    }
                    return indexInt + 1;
                })
                .thenComparing(RelationGraphNodePojoTree::getOrderInteger);

        // The synthetic root node of the relation tree is excluded so only real rule ids are
        // parsed to Long.
        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree)
                .stream()
                .filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString()))
                .sorted(relationGraphNodePojoTreeComparator)
                .map(item -> ObjUtils.getLong(item.getCurrentString())).collect(Collectors.toList());

        // Reachable rules outside the caller's set are loaded here; if none exist or none are
        // found, the loaded list is used unchanged.
        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream()
                    .filter(item -> !ruleIdLongSet.contains(item))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                return ebBizrulesetList;
            }

            // 在提出不在传入的规则集范围内的规则
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fusescope"})
                    .whereIn("fid", extraRuleIdLongList)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return ebBizrulesetList;
            } else {

                return ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
            }
        });


        // Sorting key is index+1 in the sorted node list, so a rule absent from that list gets 0
        // and moves ahead of all ordered rules.
        needSortEbBizrulesetList = needSortEbBizrulesetList
                // 顺序就根据上面的列表
                .stream()
                .sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1))
                .collect(Collectors.toList());
        // </editor-fold>

        // 此时,长度要按照关联规则集,再处理,不能为 传入的所有规则集数量

        EbExecutecase ebExecutecase = new EbExecutecase();
        ebExecutecase.setIdLong(GlobalIdUtil.genGlobalLongId());
        // Number and name both reuse the generated id, e.g. id 123 gives "ZD-123".
        ebExecutecase.setNumberString("ZD-" + ebExecutecase.getIdLong());
        ebExecutecase.setNameString(ebExecutecase.getNumberString());
        ebExecutecase.setModelidLong(ebBizruleset.getModelLong());
        ebExecutecase.setBusinessmodelidLong(ebBizruleset.getBizctrlrangeidLong());
        // The amount counts the merged list, which includes reachable extra rules, so it can
        // exceed the number of ids passed in.
        ebExecutecase.setRuleamountLong(ObjUtils.getLong(needSortEbBizrulesetList.size()));
        List<EbExecutecaseRule> ebExecutecaseRuleList = needSortEbBizrulesetList.stream().map(item -> {
            EbExecutecaseRule ebExecutecaseRule = new EbExecutecaseRule();
            ebExecutecaseRule.setEntryidLong(GlobalIdUtil.genGlobalLongId());
            ebExecutecaseRule.setIdLong(ebExecutecase.getIdLong());
            ebExecutecaseRule.setBizruleidLong(item.getIdLong());
            // 这里的执行范围是 从规则生成过来的
            ebExecutecaseRule.setScopeString(item.getUsescopeString());
            return ebExecutecaseRule;
        }).collect(Collectors.toList());
        // 保存到数据库中
        Date date = TimeServiceHelper.now();
        Long userIdLong = UserUtils.getUserId();
        DynamicObject bizruledimfilterDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");
        bizruledimfilterDynamicObject.set("id", ebExecutecase.getIdLong());
        bizruledimfilterDynamicObject.set("name", ebExecutecase.getNameString());
        bizruledimfilterDynamicObject.set("number", ebExecutecase.getNumberString());
        bizruledimfilterDynamicObject.set("model", ebExecutecase.getModelidLong());
        bizruledimfilterDynamicObject.set("businessmodel", ebExecutecase.getBusinessmodelidLong());
        bizruledimfilterDynamicObject.set("ruleamount", ebExecutecase.getRuleamountLong());
        bizruledimfilterDynamicObject.set("createtime", date);
        bizruledimfilterDynamicObject.set("modifytime", date);
        bizruledimfilterDynamicObject.set("creator", userIdLong);
        bizruledimfilterDynamicObject.set("modifier", userIdLong);
        DynamicObjectCollection ruleentityDynamicObjectCollection = bizruledimfilterDynamicObject.getDynamicObjectCollection("ruleentity");
        ruleentityDynamicObjectCollection.clear();
        for (int i = 0; i < ebExecutecaseRuleList.size(); i++) {
            EbExecutecaseRule ebExecutecaseRule = ebExecutecaseRuleList.get(i);
            DynamicObject dynamicObject = ruleentityDynamicObjectCollection.addNew();
            dynamicObject.set("bizrule", ebExecutecaseRule.getBizruleidLong());
            dynamicObject.set("scope", ebExecutecaseRule.getScopeString());
            // Sequence is 1-based and follows the sorted rule order, which is the execution order
            // of the case.
            dynamicObject.set("seq", ObjUtils.getLong(i + 1));
        }

        // 此处保存模型
        SaveServiceHelper.save(new DynamicObject[]{bizruledimfilterDynamicObject});

        return ebExecutecase;
    }

    /**
     * 从规则的信息中获取,一个业务模型中规则再生成的数量
     *
     * @param modelIdLong
     * @param sizeInt
     * @return
     */
    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong, int sizeInt) {


        if (ObjUtils.nullOrZero(modelIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("体系ID不可为空", "RuleErrorInfo_31", "epm-eb-formplugin"));
        }
        // One blank record per requested value is passed to the code rule service so it returns
        // that many numbers.
        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);

        for (int i = 0; i < sizeInt; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_rule_auto_increment");
            dynamicObject.set("modelid", modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }


        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList("epm_rule_auto_increment", dynamicObjectList);
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        return numberStringList.stream().map(item -> {

            if (StringUtils.isBlank(item)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }

            // 去除开头的 0
            item = item.replaceAll("^(0+)", "");
            if (!NumberUtils.isCreatable(item)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }
            return NumberUtils.createLong(item);
        }).collect(Collectors.toList());
    }

    /**
     * 是否为子模型（层级大于1）
     *
     * @param modelIdLong
     * @return
     */
    public static boolean getSubModelBoolean(Long modelIdLong) {
        // 通过 cachehelper 查询体系对象
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // A null level is treated as not a sub model; only levels above 1 count.
        return modelCacheHelper.getModelobj().getLevelLong() != null && modelCacheHelper.getModelobj().getLevelLong() > 1;
    }

    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        // A single given formula is sorted on its own; with null every formula of the row is
        // sorted.
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(() -> {
            if (formulaPojo == null) {
                return ruleManageRowPojo.getFormulaPojoList();
            }
            return Lists.newArrayList(formulaPojo);

        });

        if (CollectionUtils.isEmpty(formulaPojoList)) {
            return;
        }
        // <editor-fold defaultstate="collapsed" desc="将所有的维度,根据所有的维度,重写排序">
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<kd.epm.eb.common.model.Dimension> leftDimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(getLeftDataSetIdLong(ruleManageRowPojo));

        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            if (!"member".equals(itemFormulaPojo.getTypeString())) {
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }

            String currentFormulaPojoAccountMemberNumberString = notMainMemberList.stream()
                    .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                    .map(item -> item.getNumberString()).findFirst().orElse(null);

            // 没有科目成员时使用左侧数据集的维度, 否则取科目成员所属数据集的维度
            List<kd.epm.eb.common.model.Dimension> rightDimensionList =  LambdaUtils.get(() -> {

                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                    return leftDimensionList;
                }
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), currentFormulaPojoAccountMemberNumberString);
                // Assumes the account member exists in the model cache; an unknown number would
                // make accountMember null here.
                return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());
            });

            // 对传入进来的维度信息重赋值
            // 需要将科目维度加入维度列表
            kd.epm.eb.common.model.Dimension accountDim = new kd.epm.eb.common.model.Dimension(0L, SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Account.getNumber());
            // The account dimension is added with id 0 so account members are ordered too; this
            // mutates the list returned by the helper, including the shared left list when no
            // account member exists.
            rightDimensionList.add(0, accountDim);
            List<kd.epm.eb.common.model.Dimension> scopeOfMemberDimensionList = rightDimensionList.stream().sorted(Comparator.comparingInt(kd.epm.eb.common.model.Dimension::getSeq)).collect(Collectors.toList());
            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream()
                    .map(item -> item.getNumber())
                    .collect(Collectors.toList());
            // Members whose dimension is not in the list get index -1 and sort before all listed
            // dimensions.
            notMainMemberList = notMainMemberList.stream()
                    .sorted(Comparator.comparing(item -> scopeOfMemberDimensionNumberStringList.indexOf(item.getDimNumber())))
                    .collect(Collectors.toList());
            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
        // </editor-fold>

    }

    /**
     * 获取当前行科目成员所属的数据集ID
     *
     * @param modelIdLong
     * @param ruleManageRowPojo
     * @return
     */
    public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 如果当前行是科目维度，取第一个运算成员的数据集
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // Requires at least one formula on the row; the first formula's number is taken as the
            // account member.
            String accountMemberNumberString = ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
            return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString).getDatasetId();
        }

        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));

        // Returns null when the row has no account range or the range has no members.
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            return null;
        }

        // 获取科目的数据集  先取第一个容错处理

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
        if(member == null){
            return null;
        }
        return member.getDatasetId();

    }
    public static String getAutoIncrementRuleNumberString( RuleManageRowPojo ruleManageRowPojo) {
        // Requires one generated number; returns it for a single rule.
        return getAutoIncrementRuleNumberStringList(ruleManageRowPojo, 1).get(0);
    }
    /**
     * 规则自动生成编码的基础部分（不含自增序号）
     *
     * @return
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // Uses the first formula of the row, so the row must have at least one.
        return getBaseNumberString(ruleManageRowPojo, ruleManageRowPojo.getFormulaPojoList().get(0));
    }


    /**
     * 获取规则所有自动生成
     *
     * @param ruleManageRowPojo
     * @param sizeInteger       指定的数量
     * @return
     */
    public static List<String> getAutoIncrementRuleNumberStringList(RuleManageRowPojo ruleManageRowPojo, Integer sizeInteger) {
        String baseNumberString = getBaseNumberString(ruleManageRowPojo);
        List<String> ruleNumberStringList = new ArrayList<>(sizeInteger);
        for (int i = 0;i<sizeInteger;i++){
            // 每个编码使用相同的基础编码
            ruleNumberStringList.add(baseNumberString);
        }


        // 查询过滤一次,保证不重复
        List<Long> ruleAutoIncrementNumberLongList = getSkipExistNumberRuleAutoIncrementNumberLongList(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), ruleNumberStringList);

        // Every number shares the same base and differs only by its sequence value, e.g. "base"
        // plus 5 and 6.
        return LambdaUtils.getList(sizeInteger, indexInteger -> baseNumberString + ruleAutoIncrementNumberLongList.get(indexInteger));
    }

    /**
     * @param modelIdLong
     * @param ruleBaseNumberStringList
     * @return
     */
    public static List<Long> getSkipExistNumberRuleAutoIncrementNumberLongList(Long modelIdLong, List<String> ruleBaseNumberStringList) {
        // A missing model id or an empty base list stops before any sequence value is drawn.
        if (IDUtils.isEmptyLong(modelIdLong) || CollectionUtils.isEmpty(ruleBaseNumberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        int ruleBaseNumberStringListSizeInt = ruleBaseNumberStringList.size();
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringListSizeInt);
        // 然后去查询字段

        List<String> ruleNumberStringList =  new ArrayList<>(ruleBaseNumberStringListSizeInt);
        for (int i = 0; i < ruleBaseNumberStringListSizeInt; i++) {
            // Candidate numbers pair each base with the sequence value at the same index.
            ruleNumberStringList.add(ruleBaseNumberStringList.get(i) + ruleAutoIncrementNumberLongList.get(i));
        }

        QFilter qFilter1 = new QFilter("model", "=", modelIdLong);
        QFilter qFilter2 = new QFilter("number", "in", ruleNumberStringList);

        boolean existBoolean = QueryServiceHelper.exists("eb_bizruleset", new QFilter[]{qFilter1, qFilter2});
        // If any generated number already exists for the model, 100 sequence values are drawn and
        // discarded, then the whole lookup repeats recursively; each retry consumes more sequence
        // values and the loop only ends once no collision is found.
        if (existBoolean) {
            // 编号已存在时，先跳过100个自增序号
            RuleUtils.getRuleAutoIncrementNumberLongList(modelIdLong, 100);
            // 重新获取
            ruleAutoIncrementNumberLongList =  getSkipExistNumberRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringList);
        }
        return ruleAutoIncrementNumberLongList;
    }
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        String baseNumberString = getBaseNumberWithoutModelNumberString(ruleManageRowPojo, formulaPojo);
        // 如果是子模型，就加上模型的 Number
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        if (getSubModelBoolean(modelIdLong)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            // Sub models prefix the model number, e.g. "M1:" followed by the base, so numbers stay
            // distinct across models.
            return modelCacheHelper.getModelobj().getNumber()+":"+baseNumberString;
        }
        return baseNumberString;
    }



    /**
     * 自动生成的Number排除掉自增序号部分
     *
     * @return
     */
    public static String getBaseNumberWithoutModelNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        // The base always ends with ":" so the sequence value appends directly, e.g.
        // "Account:A001:" plus 7 gives "Account:A001:7".
        return  ruleManageRowPojo.getDimensionNumberString() + ":" + formulaPojo.getNumberString() + ":";
    }



}
