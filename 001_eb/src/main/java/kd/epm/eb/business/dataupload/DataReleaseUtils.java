/*
 * Releases decomposition adjustments from a source model and business model into target models.
 * checkExistScheme and getModeBizModelMap detect whether another enabled release scheme already
 * targets the same target model and business model pair. getAllDataMapping and getAllMemberMapping
 * load dimension mappings and member mappings keyed by id, and buildAdjustDecomposeRecord uses
 * both to turn one source adjustment into an AdjustDecomposeRecord for a target. Once the target
 * side has been decomposed, updateTargetModelAdjustRecord marks the source subentries uploaded and
 * the target subentries done, then calls updateDecomposeScheme to close schemes with nothing left
 * outstanding; sendMessage, getUserNameStrByIdStr and getReleaseDetailLog support notification and
 * logging.
 */
package kd.epm.eb.business.dataupload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.decompose.service.DecomposeSchemeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no fields, so calls share no state beyond the maps and collections
 * that callers pass in.
 */
public class DataReleaseUtils {

    /**
     * Queries every epm_model row whose parentnumber is not null and keeps the distinct non-empty
     * values. The stream filter is what drops empty strings, which the "is not null" filter lets
     * through.
     */
    public static Set<String> getAllParentNumber() {
        DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "parentnumber",
                new QFilter("parentnumber", "is not null", null).toArray());
        return query.stream().map(p -> p.getString("parentnumber"))
                .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
    }

    /**
     * Returns true when some other enabled scheme with the same source model and source business
     * model already targets at least one of the same (target model, target business model) pairs.
     * For example, if the edited entries give target model 10 -> {100, 101} and a stored scheme
     * has 10 -> {101}, the sets under key 10 overlap and the result is true. Pairs under a target
     * model that only one side uses are never compared.
     */
    public static boolean checkExistScheme(long id,
                                           Long srcModelId,
                                           Long bizModelId,
                                           DynamicObjectCollection targetmodelentity) {
        // Pairs from the scheme being edited, grouped by target model id.
        Map<Long, Set<Long>> targetModelMap = new HashMap<>(targetmodelentity.size());
        getModeBizModelMap(targetmodelentity, targetModelMap);

        QFilter modelFilter = new QFilter("srcmodel", "=", srcModelId);

        QFilter bizModelFilter = new QFilter("srcbizmodel", "=", bizModelId);

        QFilter statusFilter = new QFilter("status", "=", true);

        // Excluding the scheme's own id keeps an existing scheme from clashing with its stored
        // copy when it is saved again.
        QFilter idFilter = new QFilter("id", "!=", id);

        DynamicObject[] load = BusinessDataServiceHelper.load("eb_datareleasescheme",
                "targetmodelentity.tarbizmodel,targetmodelentity.tarmodel",
                new QFilter[]{modelFilter, bizModelFilter, statusFilter, idFilter});
        List<DynamicObjectCollection> entityList = Arrays.stream(load)
                .map(p -> p.getDynamicObjectCollection("targetmodelentity")).collect(Collectors.toList());

        // Target pairs of all matching stored schemes are merged into one map, so a clash with any
        // single scheme is enough to return true.
        Map<Long, Set<Long>> modeBizModelMap = new HashMap<>(16);
        for (DynamicObjectCollection dynamicObjects : entityList) {
            getModeBizModelMap(dynamicObjects, modeBizModelMap);
        }

        for (Map.Entry<Long, Set<Long>> entry : targetModelMap.entrySet()) {
            Long key = entry.getKey();
            Set<Long> value = entry.getValue();
            Set<Long> longs = modeBizModelMap.get(key);
            if (longs != null) {
                // Any shared business model id under the same target model counts as a conflict,
                // and the search stops at the first one.
                boolean disjoint = Collections.disjoint(value, longs);
                if (!disjoint) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds each row's tarbizmodel id to the set for its tarmodel id, creating the set on first
     * sight. Rows that repeat a target model merge into one set, and the caller's map is changed
     * in place, which is how checkExistScheme collects pairs from several collections into one
     * map.
     */
    public static void getModeBizModelMap(List<DynamicObject> dynamicObjectList, Map<Long, Set<Long>> modeBizModelMap) {
        for (DynamicObject object : dynamicObjectList) {
            Set<Long> bizModelIds = modeBizModelMap.computeIfAbsent(object.getLong("tarmodel.id"),
                    v -> new HashSet<>(16));
            bizModelIds.add(object.getLong("tarbizmodel.id"));
        }
    }

    /**
     * Turns a comma-separated string of user ids into a comma-joined string of user names. Empty
     * or null input returns "". Tokens that IDUtils.toLong does not turn into a non-null id are
     * skipped. Names are gathered into a set, so equal names collapse into one and their order is
     * not fixed.
     */
    public static String getUserNameStrByIdStr(String msgReceivers) {
        if (StringUtils.isEmpty(msgReceivers)) {
            return "";
        }
        String[] idStrs = msgReceivers.split(",");
        Set<Long> userIds = new HashSet<>(idStrs.length);
        for (String idStr : idStrs) {
            Long aLong = IDUtils.toLong(idStr);
            if (IDUtils.isNotNull(aLong)) {
                userIds.add(aLong);
            }
        }
        // Users are loaded by primary key through the bos_user entity type. Ids with no matching
        // user simply yield fewer names.
        DynamicObject[] users = BusinessDataServiceHelper.load(userIds.toArray(),
                EntityMetadataCache.getDataEntityType("bos_user"));
        return String.join(",", Arrays.stream(users)
                .map(u -> u.getString("name")).collect(Collectors.toSet()));
    }

    /**
     * Collects the ids of the dimensions that the source business model uses, from the model
     * cache, and loads every release dimension mapping whose srcdim is one of them. The result is
     * keyed by mapping id, which is how buildAdjustDecomposeRecord finds a mapping from the
     * fbasedataid_id of a scheme's datareleasemap entry.
     */
    public static Map<Long, DynamicObject> getAllDataMapping(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> dimensionIds = modelCacheHelper.getDimensionListByBusModel(bizModelId)
                .stream().map(BaseCache::getId).collect(Collectors.toSet());
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_datarelease_dimmap",
                "id,srcdim,tardim,tarmember,maponly,membermap,tarmembertype,memberexclude",
                new QFilter("srcdim", "in", dimensionIds).toArray());
        Map<Long, DynamicObject> mappingMap = new HashMap<>(load.length);
        for (DynamicObject dynamicObject : load) {
            mappingMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return mappingMap;
    }


    /**
     * Builds the target-side record for one source adjustment (decomposeAdjust) and one target
     * entry of a release scheme (dynamicObject). srcDimensionMap gives the source cell's member
     * number per dimension number. For each mapped dimension, the target member comes from a fixed
     * member, an enabled member-mapping entry or a same-number lookup, in that order of
     * preference. Returns null as soon as a needed target member cannot be found. When the source
     * member is in the mapping's exclude list, it returns the record as filled so far.
     */
    public static AdjustDecomposeRecord buildAdjustDecomposeRecord(IModelCacheHelper srcModelCache,
                                                                   Map<Long, DynamicObject> allDataMapping,
                                                                   Map<Long, DynamicObject> memberMapping,
                                                                   Map<String, String> srcDimensionMap,
                                                                   DynamicObject dynamicObject,
                                                                   DynamicObject decomposeAdjust) {
        AdjustDecomposeRecord record = new AdjustDecomposeRecord();
        Map<String, String> memberMap = new HashMap<>(16);
        Map<String, String> viewJsonMap = new HashMap<>(16);
        long tarModel = dynamicObject.getLong("tarmodel.id");
        DynamicObject tarBizModel = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("tarbizmodel.id"),
                "eb_businessmodel");
        DynamicObjectCollection viewentry = tarBizModel.getDynamicObjectCollection("viewentry");
        // Maps target dimension id to the view id set for it on the target business model. View
        // entries with no view are skipped, so those dimensions fall back to view id 0 below.
        Map<Long, Long> dimBaseViewMap = new HashMap<>(16);
        for (DynamicObject dyObject : viewentry) {
            DynamicObject dimension = dyObject.getDynamicObject("view");
            if (dimension == null) {
                continue;
            }
            dimBaseViewMap.put(dyObject.getDynamicObject("dimension").getLong("id"), dimension.getLong("id"));
        }
        long tarOrgView = dynamicObject.getLong("tarorgview.id");
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModel);
        DynamicObjectCollection dataReleaseMap = dynamicObject.getDynamicObjectCollection("datareleasemap");
        for (DynamicObject object : dataReleaseMap) {
            DynamicObject mappingObj = allDataMapping.get(object.getLong("fbasedataid_id"));
            if (mappingObj != null) {
                long srcDimId = mappingObj.getLong("srcdim.id");
                long tarDimId = mappingObj.getLong("tardim.id");
                if (IDUtils.isNull(tarDimId)) {
                    continue;
                }
                String tarDimNumber = mappingObj.getString("tardim.number");
                long tarDimViewId = 0;
                // The Entity dimension always uses the organisation view configured on the scheme
                // entry, not the business model's view.
                if (SysDimensionEnum.Entity.getNumber().equals(tarDimNumber)) {
                    tarDimViewId = tarOrgView;
                } else if (dimBaseViewMap.get(tarDimId) != null) {
                    tarDimViewId = dimBaseViewMap.get(tarDimId);
                }
                List<Member> members = tarModelCache.getMembers(tarDimViewId, tarDimNumber);
                // A mapping with no source dimension stands for a fixed target member. That member
                // is looked up by tarmember id among the view's members and written straight into
                // memberMap.
                if (IDUtils.isNull(srcDimId)) {
                    Optional<Member> first = members.stream()
                            .filter(member -> member.getId() == mappingObj.getLong("tarmember.id")).findFirst();
                    if (first.isPresent()) {
                        Member member = first.get();
                        memberMap.put(tarDimNumber, member.getNumber());
                        // A view id is recorded only for leaf members and only when a real view
                        // was found. The same rule is repeated at every place a member is
                        // resolved.
                        if (member.isLeaf() && IDUtils.isNotNull(tarDimViewId)) {
                            viewJsonMap.put(tarDimNumber, String.valueOf(tarDimViewId));
                        }
                    }
                }
                String srcDimNumber = mappingObj.getString("srcdim.number");
                String memberExclude = mappingObj.getString("memberexclude");

                // When the source cell carries no member for this dimension, the source
                // dimension's none member number is used instead, so the mappings still get a
                // value to match.
                String srcMemberNumber = srcDimensionMap.get(srcDimNumber);
                if (StringUtils.isEmpty(srcMemberNumber)) {
                    Dimension srcDimension = srcModelCache.getDimension(srcDimNumber);
                    srcMemberNumber = srcDimension.getNoneNumber();
                }

                // memberexclude is a comma-separated list of source member numbers. A source cell
                // on any of them stops the whole build at once.
                if (StringUtils.isNotEmpty(memberExclude)) {
                    String[] split = memberExclude.split(",");
                    for (String number : split) {
                        if (Objects.equals(srcMemberNumber, number)) {
                            return record;
                        }
                    }
                }
                Long memberMappingId = mappingObj.getLong("membermap.id");
                DynamicObject membermap = memberMapping.get(memberMappingId);
                boolean mapOnly = mappingObj.getBoolean("maponly");
                String tarMemberNumber = "";
                if (membermap != null) {
                    DynamicObjectCollection membermapentity = membermap.getDynamicObjectCollection("membermapentity");
                    // Only enabled entries (state true) whose srcmembernumber equals the source
                    // member number are used. A matching entry whose target number is missing from
                    // the target view's members makes the method return null. If several entries
                    // match, each one writes the same dimension key again, so the last one wins.
                    for (DynamicObject mapEntry : membermapentity) {
                        boolean status = mapEntry.getBoolean("state");
                        if (!status) {
                            continue;
                        }
                        if (!Objects.equals(mapEntry.getString("srcmembernumber"), srcMemberNumber)) {
                            continue;
                        }
                        tarMemberNumber = mapEntry.getString("tarmembernumber");
                        String finalTarMemberNumber = tarMemberNumber;
                        Optional<Member> first = members.stream()
                                .filter(member -> finalTarMemberNumber.equals(member.getNumber()))
                                .findFirst();
                        if (first.isPresent()) {
                            Member member = first.get();
                            if (member.isLeaf() && IDUtils.isNotNull(tarDimViewId)) {
                                viewJsonMap.put(tarDimNumber, String.valueOf(tarDimViewId));
                            }
                            popularRecord(record, memberMap, member, tarDimNumber);
                        } else {
                            return null;
                        }
                    }
                    // With maponly set, a source member that no enabled entry maps rejects the
                    // record instead of falling back to a same-number lookup.
                    if (StringUtils.isEmpty(tarMemberNumber) && mapOnly) {
                        return null;
                    }
                }
                // Fallback when no mapping entry gave a target number: the source member number is
                // looked up in the target model. Entity is searched only among the members of the
                // target org view, so "E01" must exist in that view. Other dimensions use
                // getMember on the whole dimension, without regard to view. In both cases a miss
                // returns null.
                if (StringUtils.isEmpty(tarMemberNumber)) {
                    if (SysDimensionEnum.Entity.getNumber().equals(tarDimNumber)) {
                        String finalSrcMemberNumber = srcMemberNumber;
                        Optional<Member> first = members.stream()
                                .filter(member -> finalSrcMemberNumber.equals(member.getNumber()))
                                .findFirst();
                        if (first.isPresent()) {
                            Member member = first.get();
                            if (member.isLeaf() && IDUtils.isNotNull(tarDimViewId)) {
                                viewJsonMap.put(tarDimNumber, String.valueOf(tarDimViewId));
                            }
                            popularRecord(record, memberMap, member, tarDimNumber);
                        } else {
                            return null;
                        }
                    } else {
                        Member member = tarModelCache.getMember(tarDimNumber, srcMemberNumber);
                        if (member != null) {
                            if (member.isLeaf() && IDUtils.isNotNull(tarDimViewId)) {
                                viewJsonMap.put(tarDimNumber, String.valueOf(tarDimViewId));
                            }
                            popularRecord(record, memberMap, member, tarDimNumber);
                        } else {
                            return null;
                        }
                    }
                }
            }
        }
        // Model, business model, version and data type come from the scheme entry, not from the
        // source cell. The version and data type numbers are also written into memberMap.
        record.setModelId(tarModel);
        record.setBusinessModelId(dynamicObject.getLong("tarbizmodel.id"));

        record.setVersionId(dynamicObject.getLong("receiveversion.id"));
        memberMap.put(SysDimensionEnum.Version.getNumber(), dynamicObject.getString("receiveversion.number"));

        record.setDataTypeId(dynamicObject.getLong("receivedatatype.id"));
        memberMap.put(SysDimensionEnum.DataType.getNumber(), dynamicObject.getString("receivedatatype.number"));

        // Budget period and audit trail are taken from the source cell numbers and looked up in
        // the target model; a number that is absent there makes getMember return null and the
        // record is dropped with null.
        Member budgetMember = tarModelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                srcDimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        if (budgetMember == null) {
            return null;
        }
        memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetMember.getNumber());
        record.setBudgetPeriodId(budgetMember.getId());

        Member auditTrailMember = tarModelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(),
                srcDimensionMap.get(SysDimensionEnum.AuditTrail.getNumber()));
        if (auditTrailMember == null) {
            return null;
        }
        memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailMember.getNumber());
        record.setAuditTrailId(auditTrailMember.getId());
        // memberMap now holds one target member number per mapped dimension plus Version,
        // DataType, BudgetPeriod and AuditTrail.
        record.setMemberMap(memberMap);
        AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
        // 对应调整分录
        adjustDecomposeDetail.setType(decomposeAdjust.getInt("type"));
        // Pending and fixed trial values are copied as raw objects through get, while the adjust
        // trial is read as a BigDecimal.
        adjustDecomposeDetail.setPendingTrial(decomposeAdjust.get("pendingtrial"));
        adjustDecomposeDetail.setAdjustTrial(decomposeAdjust.getBigDecimal("adjusttrial"));
        adjustDecomposeDetail.setFixTrial(decomposeAdjust.get("fixtrial"));
        adjustDecomposeDetail.setSourceAdjustId(decomposeAdjust.getLong("entryid"));
        adjustDecomposeDetail.setAdjustExplain(decomposeAdjust.getString("adjustexplain"));
        adjustDecomposeDetail.setStatus(decomposeAdjust.getInt("status"));

        adjustDecomposeDetail.setViewMap(viewJsonMap);
        // The source model id is taken from the source model cache, and the entity view id is the
        // scheme entry's organisation view, even when no Entity mapping was present.
        adjustDecomposeDetail.setSourceModelId(srcModelCache.getModelobj().getId());
        adjustDecomposeDetail.setEntityViewId(tarOrgView);
        // New details start with upload status "0". updateTargetModelAdjustRecord later filters on
        // and writes "1" on the source subentries.
        adjustDecomposeDetail.setUploadStatus("0");
        // Each record carries exactly one detail, built from the single adjustment passed in.
        record.setDetails(Collections.singletonList(adjustDecomposeDetail));
        return record;
    }


    /**
     * Writes a resolved target member into the record. A dimension number that SysDimensionEnum
     * does not know is treated as a custom dimension and only goes into memberMap. Entity,
     * Account, BudgetPeriod, AuditTrail and Currency also set the matching id on the record, and
     * Account also sets the data set id from the member. A system dimension with no branch here,
     * such as Version, only reaches memberMap through the last line.
     */
    public static void popularRecord(AdjustDecomposeRecord record,
                                     Map<String, String> memberMap,
                                     Member member,
                                     String tarDimNumber) {
        SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(tarDimNumber);
        if (enumByNumber == null) {
            memberMap.put(tarDimNumber,member.getNumber());
            return;
        }

        if (SysDimensionEnum.Entity.getNumber().equals(tarDimNumber)) {
            record.setEntityId(member.getId());
        } else if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)) {
            record.setDataSetId(member.getDatasetId());
            record.setAccountId(member.getId());
        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(tarDimNumber)) {
            record.setBudgetPeriodId(member.getId());
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(tarDimNumber)) {
            record.setAuditTrailId(member.getId());
        } else if (SysDimensionEnum.Currency.getNumber().equals(tarDimNumber)) {
            record.setCurrencyId(member.getId());
        }
        memberMap.put(tarDimNumber, member.getNumber());
    }

    /**
     * Sends one message-center notice to the users in msgReceivers. The content's %1 is filled
     * with the target model name and %2 with the source model name.
     */
    public static void sendMessage(String msgReceivers, String srcModelName, String tarModelName) {
        ILocaleString title = new LocaleString();
        title.setLocaleValue(ResManager.loadKDString(
                "数据下达消息提醒",
                "BgTaskTransferSettingPlugin_2",
                "epm-eb-formplugin", new Object[0]));
        ILocaleString content = new LocaleString();
        content.setLocaleValue(ResManager.loadResFormat(
                "%1体系接到%2体系下达的调整记录，请及时分解。",
                "",
                "epm-eb-formplugin", new Object[]{tarModelName, srcModelName}));

        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("数据下达",
                "BgTaskTransferSettingPlugin_6",
                "epm-eb-formplugin", new Object[0]));

        // Unlike getUserNameStrByIdStr, every token is parsed with Long.parseLong. An empty or
        // non-numeric token throws NumberFormatException, and nothing is sent.
        String[] split = msgReceivers.split(",");
        List<Long> userIds = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(userIds);
        // The sender is the current user and the send time is now.
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Finds the detail-log rows of one release scheme whose status equals status and whose
     * adjustdecompose is among the ids of decomposeAdjusts. It groups those adjustment ids by
     * target under the key "tarmodel_tarbizmodel", so target model 5 with business model 7 gives
     * key "5_7". Targets with no matching log rows have no key at all.
     */
    public static Map<String, Set<Long>> getReleaseDetailLog(long releaseSchemeId,
                                                             List<DynamicObject> decomposeAdjusts,
                                                             String status) {
        Map<String, Set<Long>> detailLogMap = new HashMap<>(16);

        QFilter releaseSchemeFilter = new QFilter("datareleaselog.releasescheme", "=", releaseSchemeId);

        QFilter adjustDecomposeFilter = new QFilter("adjustdecompose", "in",
                decomposeAdjusts.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet()));

        QFilter statusFilter = new QFilter("status", "=", status);

        DynamicObjectCollection detailLogs = QueryServiceHelper.query("eb_datarelease_detail_log",
                "adjustdecompose,tarmodel,tarbizmodel",
                new QFilter[]{releaseSchemeFilter, adjustDecomposeFilter, statusFilter});
        for (DynamicObject detailLog : detailLogs) {
            // Composite string key built from the two target ids, so callers must build the same
            // format to look a target up.
            String key = detailLog.getLong("tarmodel") + "_" + detailLog.getLong("tarbizmodel");
            Set<Long> strings = detailLogMap.computeIfAbsent(key, v -> new HashSet<>(16));
            strings.add(detailLog.getLong("adjustdecompose"));
        }
        return detailLogMap;
    }


    /**
     * Loads the enabled member-mapping schemes whose source model is modelId, keyed by id,
     * together with the entry fields that buildAdjustDecomposeRecord reads. It is looked up there
     * by a dimension mapping's membermap id.
     */
    public static Map<Long, DynamicObject> getAllMemberMapping(long modelId) {
        QFilter qFilter = new QFilter("srcmodel", "=", modelId)
                .and("status", "=", true);
        DynamicObject[] eb_dim_membermaps = BusinessDataServiceHelper.load("eb_dim_membermap",
                "id,membermapentity.srcmembernumber,membermapentity.tarmembernumber,state", qFilter.toArray());
        Map<Long, DynamicObject> memberMapping = new HashMap<>(eb_dim_membermaps.length);
        for (DynamicObject eb_dim_membermap : eb_dim_membermaps) {
            memberMapping.put(eb_dim_membermap.getLong("id"), eb_dim_membermap);
        }
        return memberMapping;
    }

    /**
     * Completes one release round trip. Source adjustments for the source model, business model
     * and version that are not yet uploaded and point at a target subentry through sourceadjust
     * get uploadstatus "1". The target adjustments holding those subentries are loaded, and those
     * matching the target version, business model, selected entities and periods get their
     * subentries set to DONE. Both sides are saved, and then the target model's decompose schemes
     * are checked for closing.
     */
    public static void updateTargetModelAdjustRecord(Map<String, String> pageParamMap,
                                                     Long srcModelId,
                                                     Long tarModelId,
                                                     Long srcBizModelId,
                                                     Long tarBizModelId) {
        String srcVersionId = pageParamMap.get("srcVersionId");
        String tarVersionStr = pageParamMap.get("tarVersionId");
        String periods = pageParamMap.get("periods");
        String entities = pageParamMap.get("entities");
        // periods and entities must be Base64-serialized Set<Long> values of period and entity
        // ids. The cast is unchecked, so any other type fails only when contains is called on it.
        Set<Long> periodIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(periods);
        Set<Long> entityIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(entities);
        QFilter qFilter = new QFilter("model", "=", srcModelId)
                .and("eb_decomposeadjustsub.uploadstatus", "!=", "1")
                .and("bizmodel", "=", IDUtils.toLong(srcBizModelId))
                .and("version", "=", IDUtils.toLong(srcVersionId))
                .and("eb_decomposeadjustsub.sourceadjust", "!=", 0L);
        DynamicObject[] srcAdjustObjs = BusinessDataServiceHelper.load("eb_decomposeadjust",
                "id,eb_decomposeadjustsub.uploadstatus,eb_decomposeadjustsub.sourceadjust",
                qFilter.toArray());
        // When no source adjustment qualifies, nothing is saved and no scheme is touched.
        if (srcAdjustObjs.length > 0) {
            Map<Long, DynamicObject> srcAdjustMap = new HashMap<>(16);
            for (DynamicObject srcAdjustObj : srcAdjustObjs) {
                DynamicObjectCollection subObjs = srcAdjustObj.getDynamicObjectCollection("eb_decomposeadjustsub");
                for (DynamicObject subObj : subObjs) {
                    if (IDUtils.isNotNull(subObj.getLong("sourceadjust"))) {
                        subObj.set("uploadstatus", "1");
                        // The key is the target subentry id stored in sourceadjust, and the value
                        // is the source header that owns it. A target subentry referenced from two
                        // source headers keeps only the last header.
                        srcAdjustMap.put(subObj.getLong("sourceadjust"), srcAdjustObj);
                    }
                }
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_decomposeadjust",
                    "version,entity,budgetperiod,bizmodel,eb_decomposeadjustsub,eb_decomposeadjustsub.status",
                    new QFilter("eb_decomposeadjustsub.id",
                            "in", srcAdjustMap.keySet()).toArray());

            long tarVersionId = IDUtils.toLong(tarVersionStr);
            List<DynamicObject> needUpdateObj = new ArrayList<>(10);
            List<Long> tarAdjustSubIds = new ArrayList<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // A target adjustment counts only when its version, business model, entity and
                // budget period all match the page selection. Only the subentries of those
                // adjustments are marked DONE.
                if (dynamicObject.getLong("version.id") == tarVersionId
                        && entityIds.contains(dynamicObject.getLong("entity.id"))
                        && dynamicObject.getLong("bizmodel.id") == tarBizModelId
                        && periodIds.contains(dynamicObject.getLong("budgetperiod.id"))) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");
                    for (DynamicObject object : dynamicObjectCollection) {
                        if (srcAdjustMap.containsKey(object.getLong("id"))) {
                            object.set("status", DecomposeStatus.DONE.getValue());
                            DynamicObject adjustMainObj = srcAdjustMap.get(object.getLong("id"));
                            if (adjustMainObj != null) {
                                needUpdateObj.add(adjustMainObj);
                                tarAdjustSubIds.add(object.getLong("id"));
                            }
                        }
                    }
                }
            }
            // Only source headers linked to a subentry that passed the filter are saved. The
            // uploadstatus change made in memory on other source headers is therefore not
            // persisted, while every loaded target header is saved.
            SaveServiceHelper.save(needUpdateObj.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(dynamicObjects);

            // Only the ids of subentries marked DONE in this call are passed on, so the scheme
            // check can treat them as finished.
            updateDecomposeScheme(tarAdjustSubIds, tarModelId, tarBizModelId);
        }
    }

    /**
     * For each decompose scheme of the target model and business model, gets the issued
     * adjustments from DecomposeSchemeService and drops those whose entryid is in tarAdjustSubIds.
     * If none remain and releasestatus is "1", the scheme is set FINISHED, stamped with the
     * current time and user. All loaded schemes are saved, changed or not.
     */
    public static void updateDecomposeScheme(List<Long> tarAdjustSubIds, Long model, Long bizModelId) {
        QFilter qFilter = new QFilter("model", "=", model)
                .and("bizmodel", "=", bizModelId);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("eb_decompose_scheme",
                "id,model,bizmodel,audittrail,budgetperiod,entityview,datatype,version,currency,status,modifytime,modifyoperator,releasestatus",
                qFilter.toArray());
        DecomposeSchemeService instance = DecomposeSchemeService.getInstance();
        Long userId = UserUtils.getUserId();
        for (DynamicObject scheme : schemes) {
            List<DynamicObject> issueAdjusts = instance.getIssueAdjusts(scheme, false);
            // Removing the subentries just completed by the caller keeps them from counting as
            // outstanding, so a scheme whose last open adjustments were finished in this call can
            // close.
            issueAdjusts.removeIf(p -> tarAdjustSubIds.contains(p.getLong("entryid")));
            // 自动结案只判断下达状态的
            if (CollectionUtils.isEmpty(issueAdjusts)&&"1".equals(scheme.getString("releasestatus"))) {
                scheme.set("status", DecomposeSchemeStatus.FINISHED.getNumber());
                scheme.set("modifytime", new Date());
                scheme.set("modifyoperator", userId);
            }
        }
        SaveServiceHelper.save(schemes);
    }
}
