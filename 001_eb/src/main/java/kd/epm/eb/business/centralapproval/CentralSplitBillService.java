/*
 * Decides whether a main approval bill is split into child approval bills, one per central
 * organization, and then creates, saves and submits those children. splitBill drives the flow: it
 * rejects child bills, checks the approval type's split switch, loads the split range's dimension
 * views, and picks the split ranges that apply to the submitting organization. It then builds
 * dimension combinations per organization and expands each template on the bill into
 * dimension-to-member-number sets. Templates whose sets meet a combination and hold non-zero OLAP
 * data are grouped by organization. Every early exit marks the main bill Normal and saves it; on
 * success the main bill becomes Main with its split version raised, and a range snapshot is saved
 * for the children. Instances hold no fields, so nothing is shared between calls except the static
 * logger.
 */
package kd.epm.eb.business.centralapproval;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 中央审批流适配服务类
 *
 */
public class CentralSplitBillService {

    /**
     * One static logger for all instances; each step of splitBill logs its intermediate maps as
     * JSON with the main bill number so a split can be traced.
     */
    private static final Log log = LogFactory.getLog(CentralSplitBillService.class);

    /**
     * Returns a new instance on every call; because the class keeps no instance state, callers may
     * also keep and reuse one.
     */
    public static CentralSplitBillService getInstance(){
        return  new CentralSplitBillService();
    }

    /**
     * 自动拆分的逻辑
     * @param mainApproveBill  主单
     * @param centralSchemaMap 启动参数-指定的拆分范围，key:拆分范围ID，value:预算组织ID
     */
    public void splitBill(DynamicObject mainApproveBill, Map<Long, Long> centralSchemaMap){
        //主单号
        String mainBillNo = mainApproveBill.getString("billno");
        // The bill number is read once and added to every log line of this run.
        log.info("splitBill==>start,mainBillNo={}",mainBillNo);

        // The bill type is checked before anything is loaded, so a bill already marked Child stops
        // here with a KDBizException and no child is ever split again.
        String centralBillType = mainApproveBill.getString("centralbilltype");
        //子单不允许再次拆分
        if(CentralBillType.Child.getNumber().equals(centralBillType)){
            throw new KDBizException(ResManager.loadKDString("\u5df2\u62c6\u5206\u8fc7\u7684\u5b50\u5355\u4e0d\u80fd\u518d\u6b21\u62c6\u5206\uff0c\u8bf7\u68c0\u67e5\u4e3b\u5355\u7684\u5de5\u4f5c\u6d41\u542f\u52a8\u6761\u4ef6\u914d\u7f6e\u3002",
                    "CentralSplitBillService_2", "epm-eb-business", new Object[0]));
        }

        //0、获取启动参数-审批过程-审批类型
        Long approveTypeId = mainApproveBill.getLong("approvetype.id");
        // A missing approval type counts as switched off in isCentralSplit; the bill is then saved
        // as Normal and no children are made.
        if(!isCentralSplit(approveTypeId)){
            //审批类型设置中未设置拆分开关，不再拆分
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>central split switch is closed,mainBillNo={}",mainBillNo);
            return;
        }

        //1、主单的体系、业务模型、提交组织
        Long modelId = mainApproveBill.getLong("modelid.id");
        // The model, business model and submitting organization ids come from the ".id" sub-fields
        // of the bill's reference fields.
        Long bizModelId = mainApproveBill.getLong("bizmodelid.id");
        Long submitOrgId = mainApproveBill.getLong("eborgid.id");

        //获取自定义维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Only non-preset dimensions of the business model are kept; they decide which parts of a
        // relation row form a combination string and which dimensions override the template
        // members in the OLAP check.
        List<Dimension> customDimList = getCustomDimList(modelCacheHelper,bizModelId);

        //2、查询拆分模型维视图
        Map<String,Long> centralDimViewMap = getCentralDimViewMap(bizModelId);
        // The map is empty when the business model has no enabled split range, so there is nothing
        // to split against.
        if(CollectionUtils.isEmpty(centralDimViewMap)){
            //通过业务模型找不到拆分范围，审批单无需拆分
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>centralDimViewMap is empty,mainBillNo={}",mainBillNo);
            return;
        }
        log.info("splitBill==>centralDimViewMap: {},mainBillNo={}", SerializationUtils.toJsonString(centralDimViewMap),mainBillNo);
        //3、获取适用于提交组织的拆分范围
        Long orgViewId = centralDimViewMap.get(SysDimensionEnum.Entity.getNumber());
        // orgViewId is the view registered for the entity dimension in the split range; it is used
        // to resolve the submitting organization and its parents.
        Set<Long> centralSchemaIds = null;
        // With no ranges passed at start, the approval type's configuration chooses the ranges for
        // the submitting organization; otherwise only the passed ranges whose budget organization
        // lies on the submitter's parent chain are kept.
        if(CollectionUtils.isEmpty(centralSchemaMap)){
            centralSchemaIds = ApproveTypeUtils.getInstance().getCentralSchemaIds(modelCacheHelper,approveTypeId,submitOrgId,orgViewId);
        }else{
            //启动的时候，中央审批流选择到的range范围
            centralSchemaIds =getAppointedCentralSchemaIds(modelCacheHelper,centralSchemaMap,submitOrgId,orgViewId);
        }
        
        // This and each later empty check follow the same pattern: mark the bill Normal, save it,
        // log the reason and return.
        if(CollectionUtils.isEmpty(centralSchemaIds)){
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>centralSchemaIds is empty,mainBillNo={}",mainBillNo);
            return;
        }
        log.info("splitBill==>centralSchemaIds: {},mainBillNo={}", SerializationUtils.toJsonString(centralSchemaIds),mainBillNo);
        //3.2、获取拆分范围-拆分关系中的维度组合
        Map<Long,Set<String>> centralDimMap = getCentralDimMap(modelId,centralSchemaIds,customDimList);
        if(CollectionUtils.isEmpty(centralDimMap)){
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>centralDimMap is empty,mainBillNo={}",mainBillNo);
            return;
        }
        log.info("splitBill==>centralDimMap: {},mainBillNo={}", SerializationUtils.toJsonString(centralDimMap),mainBillNo);

        //4、查询审批单填报的模板范围,Key:模板ID!数据集ID，value:Map<维度编码，成员集合>
        Map<String, Map<String, Set<String>>> templateWithDimMap = getTemplateWithDimMap(modelCacheHelper,mainApproveBill);
        // Keys have the form "templateId!datasetId"; a template that cannot be parsed or
        // references no members leaves no key.
        if(CollectionUtils.isEmpty(templateWithDimMap)){
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>templateWithDimMap is empty,mainBillNo={}",mainBillNo);
            return;
        }
        log.info("splitBill==>templateWithDimMap key: {},mainBillNo={}", SerializationUtils.toJsonString(templateWithDimMap),mainBillNo);

        //5、计算组织-模板映射关系
        Map<Long,Set<Long>> centralOrgTempMap = getCentralOrgTempMap(modelId,customDimList,centralDimMap,templateWithDimMap,centralDimViewMap);
        // Only organizations with at least one template that matched their combinations and held
        // non-zero data, or whose relations name no other dimension, reach this map.
        if(CollectionUtils.isEmpty(centralOrgTempMap)){
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>centralOrgTempMap is empty,mainBillNo={}",mainBillNo);
            return;
        }
        log.info("splitBill==>centralOrgTempMap: {},mainBillNo={}", SerializationUtils.toJsonString(centralOrgTempMap),mainBillNo);

        //6、获取拆分范围-拆分机构
        Map<Long,Set<Long>> centralOrgSchemaMap = CentralRelationService.getInstance().getCentralOrgSchemaMap(centralSchemaIds);
        // The organization-to-range map is later read per organization when a new child bill's
        // range entries are filled.
        log.info("splitBill==>centralOrgSchemaMap: {},mainBillNo={}", SerializationUtils.toJsonString(centralOrgSchemaMap),mainBillNo);

        //7、生成子审批单并自动提交
        DynamicObject[] subApproveBills = createSubApproveBill(mainApproveBill, centralOrgTempMap, centralOrgSchemaMap);

        //8、保存拆分关系快照
        saveCentralDimSnapshot(subApproveBills,centralSchemaIds);
        // The snapshot is written only after the children were saved and submitted, because it
        // needs their ids.
        log.info("splitBill==>finished, mainBillNo={}",mainBillNo);
    }

    /**
     * 从启动参数指定的拆分范围中，筛选预算组织为提交组织自身或上级的拆分范围
     * @param modelCacheHelper
     * @param centralSchemaMap
     * @param submitOrgId
     * @param orgViewId
     * @return
     */
    private Set<Long> getAppointedCentralSchemaIds(IModelCacheHelper modelCacheHelper,Map<Long,Long> centralSchemaMap,Long submitOrgId,Long orgViewId){
        // The submitting organization is looked up inside the split range's entity view, since the
        // parent chain depends on the view.
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),orgViewId,submitOrgId);
        // The members returned by getParents with the true flag are reduced to their ids; only
        // ranges whose budget organization id is in this list are kept.
        List<Member> memberList = modelCacheHelper.getParents(orgViewId, entityMember, true);
        List<Long> memberIds = memberList.stream().map(member -> member.getId()).collect(Collectors.toList());

        Set<Long> centralSchemaIds = new HashSet<>(centralSchemaMap.size());
        for(Map.Entry<Long,Long> entry : centralSchemaMap.entrySet()){
            Long centralSchemaId = entry.getKey();
            Long budgetOrgId = entry.getValue();
            // Example: passed ranges {r1 -> orgA, r2 -> orgB} with a parent chain of ids [orgA,
            // root] give the result {r1}; an empty input map gives an empty set.
            if(memberIds.contains(budgetOrgId )) {
                centralSchemaIds.add(centralSchemaId );
            }
        }
        return centralSchemaIds;
    }

    /**
     * 获取模板与维度映射集合
     * @param modelCacheHelper
     * @param mainApproveBill 主单
     * @return key:模板ID!数据集ID，value:Map<维度编码，成员集合>
     */
    private Map<String, Map<String, Set<String>>> getTemplateWithDimMap(IModelCacheHelper modelCacheHelper, DynamicObject mainApproveBill){

        Long modelId = mainApproveBill.getLong("modelid.id");
        Long sourceId = mainApproveBill.getLong("source_id");
        String processType = mainApproveBill.getString("rptprocesstype");
        Map<String, Map<String, String>> varValues = null;
        // rptprocesstype is parsed as an int, so the field must hold a numeric string. Task
        // processes read report variables by the source id directly; report processes first need
        // the scheme assignment row for the same period, version and data type.
        if (ProcessTypeEnum.TASK.getIndex() == Integer.parseInt(processType)) {
            varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getIndex(), modelId, sourceId);
        } else {
            QFilter qFilter = new QFilter("scheme", "=", sourceId);
            qFilter.and("year", "=",  mainApproveBill.getLong("dim_period.id"));
            qFilter.and("version", "=",  mainApproveBill.getLong("dim_version.id"));
            qFilter.and("datatype", "=",  mainApproveBill.getLong("dim_datatype.id"));
            DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "id", new QFilter[]{qFilter});
            // With no matching assignment, varValues stays null and any variable member number is
            // resolved against null.
            if(assign != null) {
                varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getIndex(), modelId, assign.getLong("id"));
            }
        }

        //1、获取审批单所有填报的模板
        DynamicObjectCollection templateEntity = mainApproveBill.getDynamicObjectCollection("entryentity");
        // A set is used so a template that appears on several entry rows is parsed only once.
        Set<Long> templateIds = new HashSet<>(templateEntity.size());
        templateEntity.forEach(e->{
            long templateId = e.getLong("tempid.id");
            templateIds.add(templateId);
        });

        //2、模板、维度范围、数据集关系集合
        Map<String,Map<String,Set<String>>> templateWithDimMap = new HashMap<>(templateIds.size());

        //3、解析模板，获取维度与对应的成员编码
        Map<Object, DynamicObject> templateObjArr = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(), "eb_templateentity");
        // Only templates found by loadFromCache are iterated; ids that did not load drop out
        // silently.
        for(DynamicObject templateObj : templateObjArr.values()){
            Long templateId = templateObj.getLong("id");
            Long datasetId = templateObj.getLong("dataset.id");
            String data = templateObj.getString("data");

            //模板数据范围
            if(StringUtils.isEmpty(data)){
                // Templates with no stored data, a model that fails to parse, or no referenced
                // members are skipped, so they can never be matched to a central organization.
                continue;
            }

            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            if(templateModel == null){
                continue;
            }
            // Maps each dimension number to the members the template references, each member
            // carrying its range scope.
            Map<String, Collection<kd.epm.eb.common.model.Member>> quoteMemberMap = templateModel.retrieveQuoteMembersWithScope();
            if(CollectionUtils.isEmpty(quoteMemberMap)){
                continue;
            }

            //模板维度-成员范围
            Map<String,Set<String>> dimMap = new HashMap<>(quoteMemberMap.size());
            for(Map.Entry<String,Collection<kd.epm.eb.common.model.Member>> entry : quoteMemberMap.entrySet()){
                String dimNumber = entry.getKey();
                Collection<kd.epm.eb.common.model.Member> dimMemberColl = entry.getValue();
                //表单没有引用维度
                if(CollectionUtils.isEmpty(dimMemberColl)){
                    // A dimension the template names without members gets a value only for entity,
                    // budget period, version and data type, each from the matching field on the
                    // main bill; any other such dimension is left out here and may get its None
                    // member further down.
                    Set<String> dimSet = new HashSet<>(1);
                    if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                        //如果是组织维度，则取审批单提交组织
                        Long submitOrgId = mainApproveBill.getLong("eborgid.id");
                        // These lookups go by dimension number and id without a view, unlike the
                        // ranged lookups for referenced members.
                        Member member = modelCacheHelper.getMember(dimNumber, submitOrgId);
                        dimSet.add(member.getNumber());
                        dimMap.put(dimNumber,dimSet);
                    }else if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
                        Long budgetPeriodId = mainApproveBill.getLong("dim_period.id");
                        Member member = modelCacheHelper.getMember(dimNumber, budgetPeriodId);
                        dimSet.add(member.getNumber());
                        dimMap.put(dimNumber,dimSet);
                    }else if(SysDimensionEnum.Version.getNumber().equals(dimNumber)){
                        Long versionId = mainApproveBill.getLong("dim_version.id");
                        Member member = modelCacheHelper.getMember(dimNumber, versionId);
                        dimSet.add(member.getNumber());
                        dimMap.put(dimNumber,dimSet);
                    }else if(SysDimensionEnum.DataType.getNumber().equals(dimNumber)){
                        Long dataTypeId = mainApproveBill.getLong("dim_datatype.id");
                        Member member = modelCacheHelper.getMember(dimNumber, dataTypeId);
                        dimSet.add(member.getNumber());
                        dimMap.put(dimNumber,dimSet);
                    }
                    continue;
                }
                Set<String> dimSet = new HashSet<>(dimMemberColl.size());
                if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                    //如果引用了组织，看下是否有浮动行
                    boolean isOrgFloatRow = isOrgFloatRow(templateModel);
                    // When the entity dimension floats on a row of a fixed template, its
                    // referenced members are ignored and the set is only the submitting
                    // organization, so the template is matched for that one organization.
                    if(isOrgFloatRow){
                        //浮动成员是组织，按组织生成子单
                        Long submitOrgId = mainApproveBill.getLong("eborgid.id");
                        Member member = modelCacheHelper.getMember(dimNumber, submitOrgId);
                        dimSet.add(member.getNumber());
                        dimMap.put(dimNumber,dimSet);
                        continue;
                    }
                }
                //获取视图ID
                Map<String, Long> dimensionView = templateModel.getDimensionView();
                // The view id defaults to 0 when the template has no view map, and becomes null
                // when the map has no entry for this dimension.
                Long dimViewId = 0L;
                if(CollectionUtils.isNotEmpty(dimensionView)){
                    dimViewId = dimensionView.get(dimNumber);
                }
                for(kd.epm.eb.common.model.Member member : dimMemberColl){
                    String memberNum = member.getNumber();
                    //表单引用变量，需替换
                    if(memberNum.contains("@")){
                        memberNum = ReportVarUtil.getRealDimByVar(modelId,memberNum,dimNumber,varValues);
                    }
                    //获取引用成员范围下的成员
                    List<Member> memberList = modelCacheHelper.getMember(dimNumber, dimViewId, memberNum,member.getRange());
                    dimSet.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
                // The set is stored whether or not expansion found members; an empty set later
                // counts as no overlap for that dimension.
                dimMap.put(dimNumber,dimSet);
            }

            //对数据集中的自定义维度编辑，如果没有取维度的None成员
            List<Dimension> dimensionList = getCustomDimListByDataset(modelCacheHelper,datasetId);
            for(Dimension dimension : dimensionList){
                String dimNumber = dimension.getNumber();
                Set<String> members = dimMap.get(dimNumber);
                if(CollectionUtils.isEmpty(members)){
                    members = new HashSet<>(1);
                    members.add(dimension.getNoneNumber());
                    dimMap.put(dimNumber,members);
                }
            }

            // The key joins template and dataset ids with "!", and getCentralOrgTempMap splits it
            // on that character again.
            templateWithDimMap.put(templateId+"!"+datasetId,dimMap);
        }
        return templateWithDimMap;
    }

    /**
     * 获取每个机构下维度组合-对应的模板ID
     * @param modelId
     * @param customDimList
     * @param centralDimMap  key:机构ID，value:维度组合（维度编码@成员编码!...）
     * @param templateWithDimMap
     * @param centralDimViewMap
     * @return
     */
    private Map<Long,Set<Long>> getCentralOrgTempMap(Long modelId,List<Dimension> customDimList,Map<Long,Set<String>> centralDimMap,
                                                     Map<String, Map<String, Set<String>>> templateWithDimMap ,Map<String,Long> centralDimViewMap){

        // The model cache helper is fetched again by model id rather than passed in; it serves the
        // member expansion of each combination part.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //Key:组织，value:下面需要拆分的模板
        Map<Long, Set<Long>> centralOrgTempMap = new HashMap<>(16);
        // Each entry is one central organization and all of its combination strings, merged from
        // its relation rows.
        for(Map.Entry<Long, Set<String>> centralDimEntry : centralDimMap.entrySet()){
            Long centralOrgId = centralDimEntry.getKey();
            Set<String> centralDimSet = centralDimEntry.getValue();

            //拆分范围中，没有配置其他维度
            if(CollectionUtils.isEmpty(centralDimSet)){
                // An organization whose relations name no account or custom dimension takes every
                // parsed template, with no data check.
                Set<String> idKeys = templateWithDimMap.keySet();
                Set<Long> templateIds = new HashSet<>(templateWithDimMap.size());
                for(String idKey : idKeys){
                    Long templateId = IDUtils.toLong(idKey.split("!")[0]);
                    templateIds.add(templateId);
                }
                centralOrgTempMap.put(centralOrgId,templateIds);
                continue;
            }

            //拆分范围中含有其他维度
            for(String centralDimStr : centralDimSet){
                // Example: "A@A1!CC@C1" gives two parts, so dimCount is 2 and both dimensions must
                // overlap with the template for a match.
                String[] centralDimArr = centralDimStr.split("!");
                int dimCount = centralDimArr.length;
                //查询集合中，是否包含拆分范围中配置的维度组合
                for(Map.Entry<String, Map<String, Set<String>>> templateEntry : templateWithDimMap.entrySet()){
                    String idKeys = templateEntry.getKey();
                    Long templateId = IDUtils.toLong(idKeys.split("!")[0]);
                    // The dataset id is taken from the same key so the OLAP check queries the
                    // template's own dataset.
                    Long datasetId = IDUtils.toLong(idKeys.split("!")[1]);

                    Map<String, Set<String>> templateDimMap = templateEntry.getValue();
                    Map<String, Set<String>> intersectionMap = new HashMap<>(16);

                    for (String centralDim : centralDimArr) {
                        // Each part is split on "@" into dimension number and member number.
                        String dimNumber = centralDim.split("@")[0];
                        String dimMemNumber = centralDim.split("@")[1];
                        //获取成员ID
                        Long dimViewId = centralDimViewMap.get(dimNumber);
                        // The central member is expanded with the ALL range in the split range's
                        // view for that dimension, so one configured member also covers the
                        // members under it.
                        List<Member> centralMemberList = modelCacheHelper.getMember(dimNumber,dimViewId,dimMemNumber, RangeEnum.ALL.getIndex());
                        Set<String> centralDimMemberList = centralMemberList.stream().map(member -> member.getNumber()).collect(Collectors.toSet());
                        // computeIfAbsent also stores an empty set in the template's map for a
                        // dimension it lacks; that entry stays for later combinations and is
                        // copied into the OLAP member info, and the part itself counts as not
                        // matched.
                        Set<String> templateDimMemberSet = templateDimMap.computeIfAbsent(dimNumber, v -> new HashSet<>(1));
                        if(CollectionUtils.isEmpty(templateDimMemberSet)){
                            continue;
                        }
                        // The overlap keeps only expanded central members that the template also
                        // covers.
                        Set<String> intersection = centralDimMemberList.stream().filter(item -> templateDimMemberSet.contains(item)).collect(Collectors.toSet());
                        if(CollectionUtils.isNotEmpty(intersection)){
                            intersectionMap.put(dimNumber,intersection);
                        }
                    }

                    //如果拆分范围中的维度组合已全部包含在审批单填报的模板集合里面，且有填报数据，则生成子审批单
                    if (dimCount == intersectionMap.size()){
                        //查询是否有DB数据，组合查找数据
                        if(isExistOlapData(modelId,datasetId, customDimList, intersectionMap, templateDimMap)){
                            // A template matches only when every part overlapped and
                            // isExistOlapData found a non-zero value. Example: parts for A1 and C1
                            // against a template covering {A1, A11} and {C2} give one overlap for
                            // two parts, so no match. Several combinations of one organization add
                            // to the same template set.
                            Set<Long> templateIds = centralOrgTempMap.computeIfAbsent(centralOrgId, v -> new HashSet<>(16));
                            templateIds.add(templateId);
                        }
                    }
                }
            }
        }
        // Organizations with no matching template are absent from the result.
        return centralOrgTempMap;
    }

    /**
     * 判断交集维度组合在模板里面是否有填报数据
     * @param modelId
     * @param customDimList
     * @param intersectionMap
     * @param templateDimMap
     * @return
     */
    private boolean isExistOlapData(Long modelId,Long datasetId,List<Dimension> customDimList,Map<String,Set<String>> intersectionMap,
                                    Map<String,Set<String>> templateDimMap){

        // The custom dimension numbers decide which overlap sets replace the template's own
        // members in the query.
        List<String> customDimMemList = customDimList.stream().map(dimension -> dimension.getNumber()).collect(Collectors.toList());

        Map<String,Set<String>> memberInfo = new HashMap<>(16);
        //默认填充模板自有维度
        for(Map.Entry<String, Set<String>> templateDimEntry : templateDimMap.entrySet()){
            // The query starts from the template's member sets for every dimension, including any
            // empty sets added earlier by computeIfAbsent.
            String dimNumber = templateDimEntry.getKey();
            Set<String> dimMemberSet = templateDimEntry.getValue();
            memberInfo.put(dimNumber,dimMemberSet);
        }
        //使用拆分范围中的维度覆盖
        for(Map.Entry<String, Set<String>> entry : intersectionMap.entrySet()){
            String dimNumber = entry.getKey();
            Set<String> dimMemberSet = entry.getValue();

            //指标维度使用交集成员
            if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                memberInfo.put(dimNumber,dimMemberSet);
            }
            //用于判断是否拆分的维度
            if(customDimMemList.contains(dimNumber)){
                memberInfo.put(dimNumber,dimMemberSet);
            }
        }

        boolean isExistOlapData = false;
        // The query is limited to the template's dataset and the member sets built above.
        QueryRequest queryRequest = new QueryRequest(modelId,datasetId,memberInfo);
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
        // The scan stops at the first cell whose value converts to a non-zero decimal; null
        // values, unconvertible values and zeros are skipped, so an empty result or all zeros
        // returns false.
        for(BGCell bgCell : bgCells){//如果存在数据则返回true,BigDecimalZero时为false
            Object value = bgCell.getValue();
            if(value == null){
                continue;
            }
            BigDecimal budget = ConvertUtils.toDecimal(value);
            if(budget != null && budget.compareTo(BigDecimal.ZERO)!=0){
                isExistOlapData = true;
                break;
            }
        }

        log.info("splitBill==>isExistOlapData memberInfo={}, isExistOlapData={}",SerializationUtils.toJsonString(memberInfo),isExistOlapData);
        return isExistOlapData;
    }

    /**
     * 获取拆分范围-拆分关系-维度与成员集合
     * @param modelId
     * @param centralSchemaIds
     * @param customDimList
     * @return
     */
    private Map<Long, Set<String>> getCentralDimMap(Long modelId,Set<Long> centralSchemaIds,List<Dimension> customDimList){
        // Each list element is one relation row, mapping dimension numbers to the member set on
        // that row.
        List<Map<String, Member>> dimMemberList = CentralRelationService.getInstance().getCentralRelDimMemberInfo(modelId, centralSchemaIds);
        Map<Long,Set<String>> centralDimMap = new HashMap<>(16);
        // One builder is reused for every row; it is reset after each string is taken.
        StringBuilder dimStr = new StringBuilder();
        for(Map dimMemberMap : dimMemberList){
            Member entityMember = (Member)dimMemberMap.get(SysDimensionEnum.Entity.getNumber());
            // Rows without an entity member are ignored, since the organization is the key of the
            // result.
            if(entityMember == null){
                continue;
            }
            Object accountObj = dimMemberMap.get(SysDimensionEnum.Account.getNumber());
            // The account part always comes first, then custom dimensions in customDimList order,
            // each written as "number@member!".
            if(accountObj != null){
                Member accountMember = (Member) accountObj;
                dimStr.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountMember.getNumber()).append("!");
            }

            for(Dimension customDim : customDimList){
                String dimNumber = customDim.getNumber();
                Object customDimObj = dimMemberMap.get(dimNumber);
                if(customDimObj != null){
                    Member customDimMember = (Member)customDimObj;
                    dimStr.append(dimNumber).append("@").append(customDimMember.getNumber()).append("!");
                }
            }

            // The set is created even when the row adds nothing, so an organization whose only
            // rows name just the entity ends with an empty set and later takes all templates;
            // duplicate strings from repeated rows collapse in the set.
            Set<String> dims = centralDimMap.computeIfAbsent(entityMember.getId(), k -> new HashSet<>(16));
            if(dimStr.length() > 0){
                // The trailing "!" is cut so that splitting on it gives exactly one element per
                // dimension.
                dimStr.deleteCharAt(dimStr.length()-1);
                dims.add(dimStr.toString());
                dimStr.setLength(0);
            }
        }
        return centralDimMap;
    }

    /**
     * 获取自定义维度列表
     * @param modelCacheHelper
     * @param bizModelId
     * @return
     */
    private List<Dimension> getCustomDimList(IModelCacheHelper modelCacheHelper, Long bizModelId){
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        // Preset dimensions are dropped, leaving the dimensions the split relations can name
        // besides entity and account.
        return dimensionList.stream().filter(dimension ->!dimension.isPreset()).collect(Collectors.toList());
    }

    /**
     * 获取自定义维度列表
     * @param modelCacheHelper
     * @return
     */
    private List<Dimension> getCustomDimListByDataset(IModelCacheHelper modelCacheHelper, Long datasetId){
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        // Same filter as getCustomDimList, but for the dataset's dimensions, which feeds the
        // None-member filling in getTemplateWithDimMap.
        return dimensionList.stream().filter(dimension ->!dimension.isPreset()).collect(Collectors.toList());
    }

    /**
     * 生成子审批单
     * @param mainApproveBill 主审批单
     * @param centralOrgTempMap   key:机构，value模板
     * @param centralOrgSchemaMap  key:机构，value拆分关系
     * @return
     */
    private DynamicObject[] createSubApproveBill(DynamicObject mainApproveBill,Map<Long,Set<Long>> centralOrgTempMap,
                                                 Map<Long,Set<Long>> centralOrgSchemaMap){
        //0、检查下，是否有同版本的子单，如果有更新，没有新增
        QFilter qFilter = new QFilter("parentbillid","=",mainApproveBill.getPkValue());
        // All children already linked to this main bill through parentbillid are loaded so a split
        // can reuse them instead of adding duplicates.
        Map<Object, DynamicObject> subApproveBillMap = BusinessDataServiceHelper.loadFromCache("eb_approvebill", qFilter.toArray());
        List<DynamicObject> hisSubApproveBillList = new ArrayList<>(16);
        subApproveBillMap.values().forEach(subApproveBill -> hisSubApproveBillList.add(subApproveBill));

        // The main bill's split version is read before any change; children and the main bill are
        // all written with this value plus one.
        int splitVersion =  mainApproveBill.getInt("splitversion");
        String auditNode = mainApproveBill.getString("auditnode");
        List<DynamicObject> subApproveBillList = new ArrayList<>(centralOrgTempMap.size());
        //1、生成子单
        for(Map.Entry<Long,Set<Long>> entry : centralOrgTempMap.entrySet()){
            Long centralOrgId = entry.getKey();
            Set<Long> templateIds = entry.getValue();

            //是否生成了子单
            boolean isMatch = false;
            for(DynamicObject subApproveBill : hisSubApproveBillList){
                Long subCentralOrgId = subApproveBill.getLong("centralorg.id");
                String subAuditNode = subApproveBill.getString("auditnode");
                // An existing child is reused only when both its central organization and its
                // audit node match, so the same organization at a different node gets a new child.
                if(centralOrgId.equals(subCentralOrgId) && auditNode.equals(subAuditNode)){
                    // A reused child only gets staging status and the new split version; its
                    // template and range entries keep what they had when it was created.
                    subApproveBill.set("billstatus",AppBillStatusEnum.STORAGE.getNumber());
                    subApproveBill.set("splitversion",splitVersion+1);
                    subApproveBillList.add(subApproveBill);
                    isMatch = true;
                    break;
                }
            }

            if(!isMatch){
                //生成子单
                DynamicObject newSubApproveBill = createCentralBillObj(mainApproveBill,centralOrgId,templateIds,centralOrgSchemaMap.get(centralOrgId));
                subApproveBillList.add(newSubApproveBill);
            }
        }

        // The saved objects are kept because their ids feed the submit operation and the snapshot.
        DynamicObject[]  subApproveBills = SaveServiceHelper.save(subApproveBillList.toArray(new DynamicObject[0]));

        //2、子单自动提交
        if(subApproveBills != null && subApproveBills.length>0){
            OperateOption op = OperateOption.create();
            // All children are submitted in one operation; a failed result throws KDBizException
            // carrying the operation message, which also skips the main bill update below.
            OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill", Arrays.stream(subApproveBills).map(bill -> bill.get("id")).toArray(), op);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(ResManager.loadResFormat("\u5b50\u5ba1\u6279\u5355\u63d0\u4ea4\u5931\u8d25: %1",
                        "CentralSplitBillService_1", "epm-eb-business", new Object[] {operationResult.getMessage()}));

            }
            log.info("splitBill==>subApproveBill submit success, size={}",operationResult.getBillCount());
        }

        //3、更新审批单，标识不需要再拆分子单了。
        mainApproveBill.set("splitversion",splitVersion+1);
        mainApproveBill.set("centralbilltype",CentralBillType.Main.getNumber());
        SaveServiceHelper.save(new DynamicObject[] {mainApproveBill});

        //4、更新排序号
        ApproveBillHelper.upSortVal4CentralBill(mainApproveBill);
        // Returns the saved children, including reused ones, for saveCentralDimSnapshot.
        return subApproveBills;
    }

    /**
     * 生成子审批单对象
     * @param mainApproveBill 主审批单
     * @param centralOrgId 机构ID
     * @param templateIds 模板ID
     * @param centralOrgSchema 机构关联的拆分范围ID
     * @return
     */
    public DynamicObject createCentralBillObj(DynamicObject mainApproveBill, Long centralOrgId, Set<Long> templateIds, Set<Long> centralOrgSchema){
        // Builds an unsaved approval bill; the caller saves it, and the head must be filled before
        // the entries because the head step also generates the bill number.
        DynamicObject newSubApproveBill =  BusinessDataServiceHelper.newDynamicObject("eb_approvebill");

        //1、单据头赋值
        setBillHeadValue(mainApproveBill,newSubApproveBill,centralOrgId);

        //2、单据体赋值
        setBillEntryValue(mainApproveBill,newSubApproveBill,templateIds,centralOrgSchema);

        return newSubApproveBill;
    }

    /**
     * 设置审批单单据体
     * @param mainApproveBill
     * @param newSubApproveBill
     * @param templateIds
     * @param centralSchemaIds 拆分范围ID
     */
    private void setBillEntryValue(DynamicObject mainApproveBill,DynamicObject newSubApproveBill,Set<Long> templateIds, Set<Long> centralSchemaIds){
        //审批单关联-启动模板
        DynamicObjectCollection entryColl = newSubApproveBill.getDynamicObjectCollection("entryentity");
        // One template entry row is added per template id that matched this organization.
        for(Long templateId : templateIds){
            DynamicObject entry = entryColl.addNew();
            entry.set("tempid",templateId);
        }

        //审批单关联-影响保证金组织
        DynamicObjectCollection bailOrgColl = newSubApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        DynamicObjectCollection mainBailOrgs = mainApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        // Every affected bail organization row of the main bill is copied to the child.
        for(DynamicObject mainBailOrg : mainBailOrgs){
            DynamicObject bailOrg = bailOrgColl.addNew();
            bailOrg.set("bail_org",mainBailOrg.get("bail_org.id"));
        }

        //审批单关联-拆分范围
        DynamicObjectCollection centralSchemaColl = newSubApproveBill.getDynamicObjectCollection("entryentity_centralschema");
        // The range set is iterated directly, so callers must pass a non-null set.
        for(Long centralSchemaId : centralSchemaIds){
            DynamicObject entry = centralSchemaColl.addNew();
            entry.set("centralschema",centralSchemaId);
        }
    }


    /**
     * 设置审批单单据头
     * @param mainApproveBill
     * @param subApproveBill
     * @param centralOrgId
     */
    private void setBillHeadValue(DynamicObject mainApproveBill,DynamicObject subApproveBill,Long centralOrgId){

        // Model, organization, creator, department and position are copied from the main bill so
        // the child reads as coming from the same submitter.
        subApproveBill.set("modelid",mainApproveBill.getLong("modelid.id"));
        subApproveBill.set("eborgid",mainApproveBill.getLong("eborgid.id"));
        subApproveBill.set("createrid",mainApproveBill.getLong("createrid.id"));
        subApproveBill.set("createorgid",mainApproveBill.getLong("createorgid.id"));
        subApproveBill.set("department",mainApproveBill.getLong("department.id"));
        subApproveBill.set("position",mainApproveBill.getString("position"));
        subApproveBill.set("eborgmasterid",mainApproveBill.getLong("eborgmasterid"));

        // The child keeps the main bill's source, business model, process type and approval
        // settings, which getTemplateWithDimMap reads for variable lookup.
        subApproveBill.set("source",mainApproveBill.getLong("source_id"));
        subApproveBill.set("bizmodelid",mainApproveBill.getLong("bizmodelid.id"));

        subApproveBill.set("committype",mainApproveBill.getString("committype"));
        subApproveBill.set("selectorg",mainApproveBill.getString("selectorg"));
        subApproveBill.set("approvaltype",mainApproveBill.getLong("approvaltype.id"));
        subApproveBill.set("approvetype",mainApproveBill.getLong("approvetype.id"));
        subApproveBill.set("approvetypeversion",mainApproveBill.getLong("approvetypeversion"));
        subApproveBill.set("orgviewid",mainApproveBill.getLong("orgviewid.id"));
        subApproveBill.set("rptprocesstype",mainApproveBill.getString("rptprocesstype"));

        // Period, data type and version are copied so the child refers to the same data slice.
        subApproveBill.set("dim_period",mainApproveBill.getLong("dim_period.id"));
        subApproveBill.set("dim_datatype",mainApproveBill.getLong("dim_datatype.id"));
        subApproveBill.set("dim_version",mainApproveBill.getLong("dim_version.id"));

        // New children start in staging status; createSubApproveBill submits them right after
        // saving.
        subApproveBill.set("billtype","2");
        subApproveBill.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());
        subApproveBill.set("createdate", TimeServiceHelper.now());
        subApproveBill.set("centralorg",centralOrgId);
        //获取机构的默认保证金组织
        subApproveBill.set("centralbailorg",getBailOrgId(mainApproveBill.getLong("modelid.id"),centralOrgId));
        subApproveBill.set("auditnode",mainApproveBill.getString("auditnode"));
        // parentbillid links the child to the main bill so a later split finds and reuses it, and
        // Child type makes splitBill refuse to split it.
        subApproveBill.set("parentbillid",mainApproveBill.getPkValue());
        subApproveBill.set("centralbilltype",CentralBillType.Child.getNumber());
        subApproveBill.set("audittype",AuditTypeEnum.WORKFLOW.getType());
        //生成单据编码
        String number = CodeRuleUtil.getCodeRuleNumber("eb_approvebill", subApproveBill);
        subApproveBill.set("billno", number);
        // Main split version plus one, the same value the main bill and reused children receive in
        // createSubApproveBill.
        subApproveBill.set("splitversion",mainApproveBill.getInt("splitversion") +1);
    }

    /**
     * 保存拆分关系快照
     * @param subApproveBills
     * @param centralSchemaIds
     */
    private void  saveCentralDimSnapshot(DynamicObject[] subApproveBills,Set<Long> centralSchemaIds){
        // Child ids are gathered into a set; every selected range is then linked to every child in
        // one snapshot call.
        Set<Long> subApproveBillIds = new HashSet<>(subApproveBills.length);
        for(DynamicObject subApproveBill : subApproveBills){
            Long billId = subApproveBill.getLong("id");
            subApproveBillIds.add(billId);
        }
        CentralRelationShotService.getInstance().saveCentralRelationShot(centralSchemaIds,subApproveBillIds);
    }

    /**
     * 更新审批类型为：不拆分
     * @param mainApproveBill
     */
    private void updateCentralAuditPass(DynamicObject mainApproveBill){
        // Normal type marks a bill that goes through approval without children; it is saved at
        // once on every early exit of splitBill.
        mainApproveBill.set("centralbilltype",CentralBillType.Normal.getNumber());
        SaveServiceHelper.save(new DynamicObject[] {mainApproveBill});
    }

    /**
     * 获取机构默认保证金组织
     * @param modelId
     * @param centralOrgId
     * @return
     */
    private Long getBailOrgId(Long modelId,Long centralOrgId){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The organization is looked up by id without a view; an unknown id returns 0.
        Member centralOrg = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), centralOrgId);
        if(centralOrg == null){
            return 0L;
        }
        Long bailOrgId = 0L;
        String centralOrgNumber = centralOrg.getNumber();
        // The bail relation is found by organization number, and its default bail id is used; no
        // relation also returns 0.
        BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(modelId, centralOrgNumber);
        if (bailOrgRelation != null) {
            bailOrgId = bailOrgRelation.getDefaultBailId();
        }
        return bailOrgId;
    }

    /**
     * 判断审批类型是否开启了中央拆分开关
     * @param approveTypeId
     * @return
     */
    private boolean isCentralSplit(Long approveTypeId){
        // A missing approval type returns false, so splitBill treats it as the split switch being
        // off.
        DynamicObject approveType = BusinessDataServiceHelper.loadSingleFromCache(approveTypeId, "eb_approvaltypeentity");
        if(approveType == null){
            return false;
        }
        return approveType.getBoolean("centralsplit");
    }

    /**
     * 根据业务模型，获取中央拆分维视图
     * @param bizModelId
     * @return
     */
    private Map<String,Long> getCentralDimViewMap(Long bizModelId){
        QFilter qFilter = new QFilter("bizmodel", "=",bizModelId);
        qFilter.and(new QFilter("status", "=", true));
        // Only one enabled range record is loaded for the business model; with none, an empty map
        // is returned and splitBill stops.
        DynamicObject centralRelRange = BusinessDataServiceHelper.loadSingleFromCache("eb_centralrelrange", qFilter.toArray());
        if(centralRelRange == null){
            return  Maps.newHashMap();
        }
        Long rangeId = centralRelRange.getLong("id");
        // The result maps dimension numbers to the view ids the range uses for that dimension.
        return CentralRelationService.getInstance().getCentralRangeDimView(rangeId);
    }

    /**
     * 判断表单是否有行维度浮动，浮动维度是机构
     * @param templateModel
     * @return
     */
    private boolean isOrgFloatRow(ITemplateModel templateModel){
        //判断是否有浮动
        if(!hasFloat(templateModel)){
            // Non-fixed templates or templates with no float information are settled here without
            // walking the areas.
            return false;
        }
        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        for(IMultiAreaSetting areaSetting : areaRanges){
            //行信息
            List<MultiAreaSetting.FloatInfo> floatInfoList = areaSetting.getFloatInfos();

            // Each float entry's row/column partition lists its dimension entries; the scan stops
            // at the first floating entity dimension.
            for(MultiAreaSetting.FloatInfo floatInfo : floatInfoList){
                //行
                RowColPartition partition = floatInfo.getPartition();
                List<IRowColDimensionEntry> dimensionEntries = partition.getRowColDimensionEntries();
                for(IRowColDimensionEntry dimensionEntry : dimensionEntries){
                    boolean isFloat = dimensionEntry.isFloat();
                    //浮动
                    IDimension dimension = dimensionEntry.getDimension();
                    String dimensionNum = dimension.getNumber();
                    if(isFloat && SysDimensionEnum.Entity.getNumber().equals(dimensionNum)){
                        return true;
                    }
                }
            }

        }
        // Reached when floats exist but none of them is on the entity dimension.
        return false;
    }

    /**
     * 判断表单是否存在浮动
     * @param templateModel
     * @return
     */
    private boolean hasFloat(ITemplateModel templateModel){
        // Only the fixed template type is checked for floats; every other type returns false.
        if(Integer.parseInt(BgTemplateTypeEnum.EBFIX.getNumber()) != templateModel.getTemplateBaseInfo().getTemplatetype()){
            return false;
        }
        if(CollectionUtils.isEmpty(templateModel.getAreaRanges())){
            return false;
        }

        for(IMultiAreaSetting areaRange : templateModel.getAreaRanges()){
            //行信息
            if(CollectionUtils.isNotEmpty(areaRange.getFloatInfos())){
                return true;
            }
        }
        return false;
    }

}
