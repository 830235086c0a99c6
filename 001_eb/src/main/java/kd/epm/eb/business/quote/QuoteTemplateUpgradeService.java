/*
 * Rebuilds the records of which dimension members and views each report template references, for
 * models whose report type is '7', and hands them to the MemberQuoteService 'save' business
 * service. Templates are loaded from eb_templateentity and parsed into template models. They are
 * then routed by template type to a fixed or a dynamic builder, and both builders pass member
 * numbers and member scopes to QuoteBuilder. The per-model entry point runs either for every
 * matching model or through upgradeTemplateQuote. That method guards one model with a distributed
 * lock and tracks completion in epm_upgrade_log, with status '1' for done and '0' for failed.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * Holds no instance state apart from the static logger, so new instances can be created freely, as
 * upgradeTemplateQuote does for each run.
 */
public class QuoteTemplateUpgradeService {

    /**
     * 报表类型(freportType = '7')模型下模板引用关系的保存
     */
    public void updateTemplateMemberQuote(){
        // Stays null when the query yields no DataSet, which the check below treats the same as an
        // empty result.
        List<Map<String, Object>> models = null ;
        // The DataSet is closed by try-with-resources once its rows are copied into maps, so the
        // per-model work below runs without it open.
        try(DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, "select fid, fshownumber, freportType from t_eb_model where freportType = '7'")){
            if (ds != null) {
                models = CommonServiceHelper.transDataSet(ds);
            }
        }
        if (models != null && !models.isEmpty()) {
            // There is no catch inside this loop, so a RuntimeException from
            // saveTemplateMemberQuote for one model ends the loop and the remaining models are not
            // processed.
            for (Map<String, Object> model : models) {
                Long modelId = IDUtils.toLong(model.get("fid"));
                saveTemplateMemberQuote(modelId);
            }
        }
    }

    /**
     * 业务模型下,任务调度，编制调度中模板组
     */
    public Map<Long, Set<Long>> queryDispatchTemplate(){
        // Insertion order keeps each model in the order its first row arrives.
        Map<Long, Set<Long>> result = new LinkedHashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The group by makes each model/template pair distinct, and the subquery limits rows to
        // models of report type '7', the same filter updateTemplateMemberQuote uses.
        sqlBuilder.append("select fmodel, ftemplate from t_eb_reportprocess where fmodel in (select fid from t_eb_model where freporttype = '7') group by fmodel, ftemplate");
        try (DataSet dataSet = DB.queryDataSet("queryDispatchTemplate", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long fmodel = next.getLong("fmodel");
                Long ftemplate = next.getLong("ftemplate");
                // Each model id maps to the set of its template ids; for example, rows (m1,t1),
                // (m1,t2), (m2,t1) give {m1=[t1,t2], m2=[t1]}.
                Set<Long> longs = result.computeIfAbsent(fmodel, t -> new HashSet<>(16));
                longs.add(ftemplate);
            }
        }
        return result;
    }

    /**
     * 该模型下报表组(模板)保存引用关系
     */
    public int saveTemplateMemberQuote(Long modelId) {
        // 所有模板
        final DynamicObjectCollection templateObjs = QueryServiceHelper.query("eb_templateentity",
                "varbaseforeb,id,name,number, templatetype, dataunit, model.id, templateCatalog.id, data, dataset.id, spreadserial",
                new QFilter[]{
                        new QFilter("model", "=", modelId)
                });
        // A model with no templates returns 0 before any model cache is created.
        if (CollectionUtils.isEmpty(templateObjs)) {
            return 0;
        }
        // One cache helper is obtained per model and reused for every template in it.
        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        // Only the first exception is kept; later ones are only logged.
        Exception failure = null;
        for (DynamicObject templateObj : templateObjs) {
            try{
                // A null parse result skips the template silently.
                ITemplateModel iTemplateModel = TemplateHelper.parseTemplateModel(templateObj);
                if (iTemplateModel == null) {
                    continue;
                }
                // Only FIX goes to the fixed builder; every other template type value uses the
                // dynamic builder.
                if (TemplateTypeEnum.FIX.getType() == iTemplateModel.getTemplateBaseInfo().getTemplatetype()){
                    quotes.addAll(saveFixMemberQuote(modelCacheHelper, iTemplateModel));
                }else {
                    quotes.addAll(saveDynMemberQuote(modelCacheHelper, iTemplateModel));
                }
            }catch (Exception e){
                log.error(e);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        // Quotes from the templates that succeeded are saved even when another template failed,
        // and all of them are sent in a single call to the MemberQuoteService business service.
        if (quotes.size() > 0){
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
        // The first failure is rethrown, wrapped in a RuntimeException, only after the save, so
        // callers see an error although partial results were persisted.
        if (failure != null) {
            throw new RuntimeException(failure);
        }
        // Returns the number of templates queried, not the number saved, and counts those that
        // were skipped.
        return templateObjs.size();
    }

    /**
     * 指定模板的引用关系保存
     */
    public void saveTemplateMemberQuote(Set<Long> templateIdSet, IModelCacheHelper modelCacheHelper) {
        // 指定模板
        final DynamicObjectCollection templateObjs = QueryServiceHelper.query("eb_templateentity",
                "varbaseforeb,id,name,number, templatetype, dataunit, model.id, templateCatalog.id, data, dataset.id, spreadserial",
                new QFilter[]{
                        new QFilter("id", "in", templateIdSet)
                });
        // No model filter is applied, so the supplied helper is used for every listed id; an empty
        // or unmatched id set returns without saving anything.
        if (CollectionUtils.isEmpty(templateObjs)) {
            return ;
        }
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        Exception failure = null;
        // Same per-template flow as the model-wide overload: skip null parses, route by type, keep
        // the first failure, save, then rethrow.
        for (DynamicObject templateObj : templateObjs) {
            try{
                ITemplateModel iTemplateModel = TemplateHelper.parseTemplateModel(templateObj);
                if (iTemplateModel == null) {
                    continue;
                }
                if (TemplateTypeEnum.FIX.getType() == iTemplateModel.getTemplateBaseInfo().getTemplatetype()){
                    quotes.addAll(saveFixMemberQuote(modelCacheHelper, iTemplateModel));
                }else {
                    quotes.addAll(saveDynMemberQuote(modelCacheHelper, iTemplateModel));
                }
            }catch (Exception e){
                log.error(e);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (quotes.size() > 0){
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
        if (failure != null) {
            throw new RuntimeException(failure);
        }
    }

    /**
     * 动态模板保存引用关系
     */
    public List<MemberQuoteDao> saveDynMemberQuote(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel) {
        // A null template model yields an empty list rather than an exception.
        if (templateModel != null) {
            // 模板id
            Long resourceId = templateModel.getTemplateBaseInfo().getId();
            // 所属数据集
            Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
            // 维度成员
            final Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
            // Page dimensions are scanned for the Entity dimension, and the break means only the
            // first match is acted on.
            final List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
            for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
                final IDimension dimension = pageDimensionEntry.getDimension();
                // 单位维度
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    Collection<String> collection = new ArrayList<>(16);
                    collection.add(SysDimensionEnum.Entity.getNumber());
                    // The Entity entry from retrieveQuoteMembers is replaced, not merged, by a
                    // one-element collection holding the Entity dimension's own number, so any
                    // Entity members it listed are dropped; this writes into the map returned by
                    // the template model.
                    quoteMembers.put(SysDimensionEnum.Entity.getNumber(), collection);
                    break;
                }
            }
            // 维度成员的合并范围
            final Map<String, Collection<Member>> quoteMembersWithScope = templateModel.retrieveQuoteMembersWithScope();
            // QuoteBuilder turns both maps into quote records for this template under the
            // template's model and dataset, and view references from the template's dimension
            // views are appended to the same list.
            List<MemberQuoteDao> quotes = QuoteBuilder.build(templateModel.getModelId(), datasetId,
                    quoteMembers, quoteMembersWithScope
                    , MemberQuoteResourceEnum.Template, resourceId, modelCacheHelper);
            // 处理视图的引用
            quotes.addAll(QuoteBuilder.buildView(templateModel.getModelId(), datasetId, templateModel.getDimemsionViews(),
                    MemberQuoteResourceEnum.Template, resourceId, modelCacheHelper));
            // The list is not saved here; callers gather it into one MemberQuoteService call.
            return quotes;
        }
        return Lists.newArrayList();
    }

    /**
     * 固定模板保存引用关系
     */
    public List<MemberQuoteDao> saveFixMemberQuote(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel) {
        // Null handling and the page-entity override match the dynamic builder; the difference is
        // the float-area pass below.
        if (templateModel != null) {
            // 模板id
            Long resourceId = templateModel.getTemplateBaseInfo().getId();
            // 所属数据集
            Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
            // 维度成员
            final Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
            final List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
            for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
                final IDimension dimension = pageDimensionEntry.getDimension();
                // 单位维度
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    Collection<String> collection = new ArrayList<>(16);
                    collection.add(SysDimensionEnum.Entity.getNumber());
                    quoteMembers.put(SysDimensionEnum.Entity.getNumber(), collection);
                    break;
                }
            }
            // 维度成员的合并范围
            final Map<String, Collection<Member>> quoteMembersWithScope = templateModel.retrieveQuoteMembersWithScope();
            // 添加浮动区域中的单位维度成员
            List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
            // Each float in each multi-area setting carries a row/column partition, and only
            // entries on the Entity dimension are collected from it.
            for (IMultiAreaSetting areaRange : areaRanges) {
                List<MultiAreaSetting.FloatInfo> floatInfos = areaRange.getFloatInfos();
                for (MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
                    final RowColPartition partition = floatInfo.getPartition();
                    final List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
                    for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                        final IDimension dimension = rowColDimensionEntry.getDimension();
                        final List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                        if (StringUtils.equals(dimension.getNumber(), SysDimensionEnum.Entity.getNumber())){
                            // 引用成员
                            Collection<String> collection = quoteMembers.computeIfAbsent(dimension.getNumber(), t -> new ArrayList<>(16));
                            // 保存成员合并范围
                            Collection<Member> members1 = quoteMembersWithScope.computeIfAbsent(dimension.getNumber(), t -> new ArrayList<>(16));
                            // For each Entity member, its number goes to the quote list and a
                            // Member with that number and its scope goes to the scope list; for
                            // example, member E01 with scope 10 adds 'E01' and a Member with
                            // number E01 and range 10. These are appended after the page override,
                            // and both collections are lists, so a member found in several floats
                            // is added more than once.
                            for (IDimensionMember member : members) {
                                collection.add(member.getNumber());
                                int scope = member.getScope();
                                // A bare Dimension carrying only the number is used to build the
                                // Member; no cached dimension is looked up.
                                Dimension dimension1 = new Dimension();
                                dimension1.setNumber(dimension.getNumber());
                                Member member1 = new Member(dimension1);
                                member1.setRange(scope);
                                member1.setNumber(member.getNumber());
                                members1.add(member1);
                            }
                        }
                    }
                }
            }

            // Built only after the float pass, so the added Entity members are included.
            List<MemberQuoteDao> quotes = QuoteBuilder.build(templateModel.getModelId(), datasetId,
                    quoteMembers, quoteMembersWithScope
                    , MemberQuoteResourceEnum.Template, resourceId, modelCacheHelper);
            // 处理视图的引用
            quotes.addAll(QuoteBuilder.buildView(templateModel.getModelId(), datasetId, templateModel.getDimemsionViews(),
                    MemberQuoteResourceEnum.Template, resourceId, modelCacheHelper));
            return quotes;
        }
        return Lists.newArrayList();
    }

    /**
     * Static logger shared by every instance; the error paths log the exception object itself.
     */
    private static final Log log = LogFactory.getLog(QuoteTemplateUpgradeService.class);

    /**
     * 模型下模板引用关系升级，并记录升级日志
     */
    public void upgradeTemplateQuote(Long modelId, boolean isRepeatUpgrade){
        // An id that IDUtils treats as empty returns without doing any work or writing any log.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        // The lock name includes the model id, so upgrades of different models use separate locks;
        // the DLock is closed by try-with-resources after the finally block unlocks it.
        try (DLock lock = DLock.create("eb/upgradeTemplateQuote/" + modelId)) {
            try {
                // A repeat upgrade reruns the build without reading or writing the upgrade log.
                if (isRepeatUpgrade) {
                    new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId);
                } else {
                    // The upgrade log decides the work: no record means a first run, a status
                    // other than '1' means an earlier failure to retry, and status '1' means
                    // nothing is done.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_upgrade_log", "id, upgradestatus", new QFilter[]{new QFilter("model", "=", modelId)});
                    if (dynamicObject == null) {
                        // tryLock does not wait; if the lock is already held, the user gets the
                        // localized business error loaded from resource
                        // ReportPreparationListPlugin_40 instead of a second concurrent run.
                        boolean isLocked = lock.tryLock();
                        if (!isLocked) {
                            throw new KDBizException(ResManager.loadKDString("\u5df2\u6709\u7528\u6237\u6b63\u5728\u8fdb\u884c\u6a21\u677f\u5f15\u7528\u5347\u7ea7\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "ReportPreparationListPlugin_40", "epm-eb-formplugin", new Object[0]));
                        }
                        new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId);
                        // The success record with status '1' is written only after the build
                        // returns without an exception, so a failed build leaves no '1' record.
                        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("epm_upgrade_log");
                        logObj.set("id", DB.genGlobalLongId());
                        logObj.set("upgradestatus", "1");
                        logObj.set("model", modelId);
                        logObj.set("creator", RequestContext.get().getCurrUserId());
                        logObj.set("createdate", TimeServiceHelper.now());
                        SaveServiceHelper.save(new DynamicObject[]{logObj});
                    } else {
                        String upgradestatus = dynamicObject.getString("upgradestatus");
                        // A null status also counts as not done, because StringUtils.equals treats
                        // null as unequal to '1'.
                        if (!org.apache.commons.lang3.StringUtils.equals(upgradestatus, "1")) {
                            boolean isLocked = lock.tryLock();
                            if (!isLocked) {
                                throw new KDBizException(ResManager.loadKDString("\u5df2\u6709\u7528\u6237\u6b63\u5728\u8fdb\u884c\u6a21\u677f\u5f15\u7528\u5347\u7ea7\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "ReportPreparationListPlugin_40", "epm-eb-formplugin", new Object[0]));
                            }
                            new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId);
                            // The existing record is updated in place rather than a new one being
                            // added.
                            dynamicObject.set("upgradestatus", "1");
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            } catch (Exception exception) {
                log.error(exception);
                // The lock-busy KDBizException reaches the caller unchanged; any other exception
                // is absorbed here after logging.
                if (exception instanceof KDBizException) {
                    throw exception;
                }
                log.error(this.getClass().getName() + ":" + "upgrade failed.");
                // A new failure record with status '0' is inserted, which sends the next
                // non-repeat call for this model into the retry branch; the caller receives no
                // exception.
                DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("epm_upgrade_log");
                logObj.set("id", DB.genGlobalLongId());
                logObj.set("upgradestatus", "0");
                logObj.set("model", modelId);
                logObj.set("creator", RequestContext.get().getCurrUserId());
                logObj.set("createdate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{logObj});
            } finally {
                lock.unlock();
            }
        }
    }
}
