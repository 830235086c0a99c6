/*
 * Syncs members from a main model to its sub models as a background job. The comma-separated
 * subModelNumberList names the sub models, and each one finds its main model through its
 * parentnumber. For each of the main model's dimensions that has a member entity and that
 * BgmdMainSubControlHelper reports as controlled for that sub model, syncMembers does three
 * things: it adds missing members, rewrites changed ones, and deletes synced sub members the main
 * dimension no longer has. The scheme's modelentity can narrow which members are copied.
 * Afterwards the sub model is stamped with the run's date, status "0" and the executing user, and
 * the add/modify/delete totals are reported as task custom data.
 */
package kd.epm.eb.formplugin.sonmodel.sync.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlConstant;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

/**
 * 主子体系同步的后台任务：把主体系管控维度中新增、修改、删除的成员同步到各子体系，
 * 并在子体系的成员上记下同步日期和同步状态；子体系方案选定了成员的维度只同步这些成员.
 */
public class BgmdMainSubModelSyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncTask.class);

    /**
     * 同步时从主体系成员复制到子体系成员的字段
     */
    private static final List<String> COPY_FIELDS = Arrays.asList("name", "simplename", "longnumber", "level", "dseq",
            "isleaf", "aggoprt", "storagetype", "disable", "enable");

    /**
     * Reads only from the parameter map. When subModelNumberList is missing, progress is set to
     * 100 with nothing synced. The syncBizRule, syncExamine and syncTemplate flags are only
     * logged.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(16);
        if (map == null || map.get("subModelNumberList") == null) {
            feedbackProgress(100);
            return;
        }
        // isTrue parses the text form, so Boolean.TRUE or the string "true" in any case turns a
        // flag on, and anything else, including null, leaves it off.
        boolean syncAdd = isTrue(map.get("syncAdd"));
        boolean syncDelete = isTrue(map.get("syncDelete"));
        boolean syncModify = isTrue(map.get("syncModify"));
        if (isTrue(map.get("syncBizRule")) || isTrue(map.get("syncExamine")) || isTrue(map.get("syncTemplate"))) {
            log.info("BgmdMainSubModelSyncTask: business rules, examines and templates are not synced by this task.");
        }
        Long executeUserId = getExecuteUserId(map.get("executeuser"));
        // One timestamp serves the whole run, so every sub model and member written here carries
        // the same sync date.
        Date syncDate = TimeServiceHelper.now();
        List<String> subModelNumbers = new ArrayList<>(16);
        // Blank entries are dropped and the rest trimmed, so " A, ,B" gives [A, B]; a number
        // listed twice stays twice and is synced twice.
        for (String number : map.get("subModelNumberList").toString().split(",")) {
            if (StringUtils.isNotEmpty(number.trim())) {
                subModelNumbers.add(number.trim());
            }
        }
        int added = 0;
        int modified = 0;
        int deleted = 0;
        // Progress before the i-th sub model (counting from 0) is i*100/size in integer division,
        // so three sub models report 0, 33 and 66, then 100 at the end.
        int index = 0;
        for (String subModelNumber : subModelNumbers) {
            if (taskId != null) {
                feedbackProgress(index * 100 / subModelNumbers.size(), subModelNumber, null);
            }
            index++;
            // The sync fields are loaded here because they are set and saved on this same object
            // after its dimensions are processed.
            DynamicObject subModel = BusinessDataServiceHelper.loadSingle("epm_model",
                    "id,shownumber,parentnumber,syncdate,syncstatus,lastsyncuser",
                    new QFilter("shownumber", "=", subModelNumber).toArray());
            // A model without a parentnumber is not treated as a sub model; it is skipped and gets
            // no sync date or status.
            if (subModel == null || StringUtils.isEmpty(subModel.getString("parentnumber"))) {
                log.info("BgmdMainSubModelSyncTask: no sub model " + subModelNumber);
                continue;
            }
            // The main model is the one whose shownumber equals the sub model's parentnumber; if
            // none exists, the sub model is skipped silently.
            DynamicObject mainModel = QueryServiceHelper.queryOne("epm_model", "id",
                    new QFilter("shownumber", "=", subModel.getString("parentnumber")).toArray());
            if (mainModel == null) {
                continue;
            }
            long subModelId = subModel.getLong("id");
            // 子体系方案中选定的成员（方案页保存的 modelentity）：维度有选定成员时只同步这些成员
            DynamicObject scheme = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "modelentity",
                    new QFilter("number", "=", subModel.getString("shownumber")).toArray());
            // modelentity holds a base64-serialized MainSubModelPoJo. A missing scheme or an empty
            // value gives null, which makes getMemberRange return null and lets every member
            // through.
            MainSubModelPoJo modelEntity = scheme == null || StringUtils.isEmpty(scheme.getString("modelentity")) ? null
                    : SerializationUtils.deSerializeFromBase64(scheme.getString("modelentity"));
            DynamicObjectCollection mainDimensions = QueryServiceHelper.query("epm_dimension", "id,number,membermodel",
                    new QFilter("model", "=", mainModel.getLong("id")).toArray(), "dseq");
            for (DynamicObject mainDimension : mainDimensions) {
                String dimNumber = mainDimension.getString("number");
                String memberModel = mainDimension.getString("membermodel");
                // 只同步主体系管控的维度
                if (StringUtils.isEmpty(memberModel)
                        || !BgmdMainSubControlHelper.getInstance().validateIsControl(subModelId, dimNumber)) {
                    continue;
                }
                // The sub model's dimension is matched by the same dimension number within the sub
                // model.
                QFilter subDimFilter = new QFilter("model", "=", subModelId);
                subDimFilter.and("number", "=", dimNumber);
                DynamicObject subDimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id", subDimFilter.toArray());
                if (subDimension == null) {
                    log.info("BgmdMainSubModelSyncTask: sub model " + subModelNumber + " has no dimension " + dimNumber);
                    continue;
                }
                // Index 0 of counts is added members, 1 is modified and 2 is deleted.
                int[] counts = syncMembers(memberModel, mainModel.getLong("id"), mainDimension.getLong("id"), subModel,
                        subDimension, syncAdd, syncModify, syncDelete, syncDate, getMemberRange(modelEntity, dimNumber));
                added += counts[0];
                modified += counts[1];
                deleted += counts[2];
            }
            // 子体系的同步信息
            subModel.set("syncdate", syncDate);
            subModel.set("syncstatus", "0");
            subModel.set("lastsyncuser", executeUserId);
            // The sync info is saved even when no dimension qualified. The model is then removed
            // from ModelCacheContext right after the save.
            SaveServiceHelper.update(new DynamicObject[]{subModel});
            ModelCacheContext.removeModel(subModelId);
        }
        // Status is "true" whenever the loop finishes, even if every sub model was skipped; the
        // result reads like "add:3,modify:1,delete:0".
        returnData.put("status", "true");
        returnData.put("result", "add:" + added + ",modify:" + modified + ",delete:" + deleted);
        log.info("BgmdMainSubModelSyncTask " + subModelNumbers + " " + returnData.get("result"));
        if (taskId != null) {
            feedbackProgress(100);
            this.feedbackCustomdata(returnData);
        }
    }

    /**
     * 同步一个维度的成员：返回新增、修改、删除的个数.
     */
    private int[] syncMembers(String memberModel, long mainModelId, long mainDimId, DynamicObject subModel,
                              DynamicObject subDimension, boolean syncAdd, boolean syncModify, boolean syncDelete, Date syncDate,
                              Set<Long> memberRange) {
        int[] counts = new int[3];
        // parent is loaded so that each member's parent number can be read when the sub member's
        // parent is resolved.
        String fields = "id,number,parent," + String.join(",", COPY_FIELDS);
        QFilter mainFilter = new QFilter("model", "=", mainModelId);
        mainFilter.and("dimension", "=", mainDimId);
        DynamicObject[] mainMembers = BusinessDataServiceHelper.load(memberModel, fields, mainFilter.toArray());
        // 按层级处理，上级成员先于下级同步
        Arrays.sort(mainMembers, Comparator.comparingInt(member -> member.getInt("level")));
        QFilter subFilter = new QFilter("model", "=", subModel.getLong("id"));
        subFilter.and("dimension", "=", subDimension.getLong("id"));
        DynamicObject[] subMembers = BusinessDataServiceHelper.load(memberModel, fields + ","
                + BgmdMainSubControlConstant.SUB_SYNC_SIGN + "," + BgmdMainSubControlConstant.SUB_SYNC_DATE + ","
                + BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER + ",model,dimension", subFilter.toArray());
        // Sub members are keyed by number; if two share a number, the later one in the array wins.
        Map<String, DynamicObject> subMemberMap = new HashMap<>(subMembers.length);
        for (DynamicObject subMember : subMembers) {
            subMemberMap.put(subMember.getString("number"), subMember);
        }
        // Every main number is recorded before the range check. Deletion therefore removes only
        // members missing from the whole main dimension, not those outside the selected range.
        Set<String> mainNumbers = new HashSet<>(mainMembers.length);
        for (DynamicObject mainMember : mainMembers) {
            String number = mainMember.getString("number");
            mainNumbers.add(number);
            if (memberRange != null && !memberRange.contains(mainMember.getLong("id"))) {
                continue;
            }
            DynamicObject mainParent = mainMember.getDynamicObject("parent");
            // The sub parent is found by the main parent's number. It is null for a root member,
            // and also when that parent has no sub copy, for example because it was outside the
            // range or adding was off.
            DynamicObject subParent = mainParent == null ? null : subMemberMap.get(mainParent.getString("number"));
            DynamicObject subMember = subMemberMap.get(number);
            if (subMember == null) {
                if (!syncAdd) {
                    continue;
                }
                subMember = BusinessDataServiceHelper.newDynamicObject(memberModel);
                subMember.set("model", subModel);
                subMember.set("dimension", subDimension);
                subMember.set("number", number);
                counts[0]++;
            } else if (!syncModify || (isSame(mainMember, subMember, subParent)
                    && BgmdMainSubControlConstant.SYNC_STATUS_SAME.equals(subMember.getString(BgmdMainSubControlConstant.SUB_SYNC_SIGN)))) {
                // An existing member is left alone when modifying is off, or when its fields and
                // parent already match and its sync sign already equals SYNC_STATUS_SAME.
                continue;
            } else {
                counts[1]++;
            }
            for (String field : COPY_FIELDS) {
                subMember.set(field, mainMember.get(field));
            }
            subMember.set("parent", subParent);
            subMember.set(BgmdMainSubControlConstant.SUB_SYNC_DATE, syncDate);
            subMember.set(BgmdMainSubControlConstant.SUB_SYNC_SIGN, BgmdMainSubControlConstant.SYNC_STATUS_SAME);
            subMember.set(BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER, number);
            SaveServiceHelper.save(new DynamicObject[]{subMember});
            subMemberMap.put(number, subMember);
        }
        if (syncDelete) {
            // 子体系中由主体系同步而来（有同步状态）、主体系已没有的成员
            Set<Long> deleteIds = new HashSet<>(16);
            // Only the array loaded before this run is scanned, so members created just now are
            // never candidates for deletion. Only sub members with a non-empty sync sign, meaning
            // they came from a sync, can be deleted.
            for (DynamicObject subMember : subMembers) {
                if (!mainNumbers.contains(subMember.getString("number"))
                        && StringUtils.isNotEmpty(subMember.getString(BgmdMainSubControlConstant.SUB_SYNC_SIGN))) {
                    deleteIds.add(subMember.getLong("id"));
                }
            }
            if (!deleteIds.isEmpty()) {
                // A single delete with an "in" filter removes all of them, and the count grows by
                // the number of distinct ids.
                DeleteServiceHelper.delete(memberModel, new QFilter("id", "in", deleteIds).toArray());
                counts[2] += deleteIds.size();
            }
        }
        return counts;
    }

    /**
     * 方案中该维度选定的成员 id（各视图/维度下的选择合并）；方案未记成员时为 null，同步全部成员.
     */
    private Set<Long> getMemberRange(MainSubModelPoJo modelEntity, String dimNumber) {
        // upDimensionMap is keyed by dimension number, and its value is a base64 map of selected
        // ids per view. Null or empty input returns null, meaning no limit.
        String selected = modelEntity == null ? null : modelEntity.getUpDimensionMap().get(dimNumber);
        if (StringUtils.isEmpty(selected)) {
            return null;
        }
        Set<Long> range = new HashSet<>(16);
        Map<String, Set<Long>> selectMap = SerializationUtils.deSerializeFromBase64(selected);
        // The id sets are merged, so {"v1":[1,2],"v2":[2,3]} gives {1,2,3}. An empty map gives an
        // empty set, which makes syncMembers skip every member while still allowing deletes.
        selectMap.values().forEach(range::addAll);
        return range;
    }

    /**
     * Fields are compared by their String.valueOf text, so values whose text matches count as
     * equal whatever their types. The parents are then compared by number.
     */
    private boolean isSame(DynamicObject mainMember, DynamicObject subMember, DynamicObject subParent) {
        for (String field : COPY_FIELDS) {
            if (!Objects.equals(String.valueOf(mainMember.get(field)), String.valueOf(subMember.get(field)))) {
                return false;
            }
        }
        DynamicObject parent = subMember.getDynamicObject("parent");
        return Objects.equals(parent == null ? null : parent.getString("number"),
                subParent == null ? null : subParent.getString("number"));
    }

    /**
     * The parameter is a user number looked up in bos_user; when it is empty or not found, the
     * current request user is used.
     */
    private Long getExecuteUserId(Object executeUser) {
        if (executeUser == null || StringUtils.isEmpty(executeUser.toString())) {
            return RequestContext.get().getCurrUserId();
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id",
                new QFilter("number", "=", executeUser.toString()).toArray());
        return user == null ? RequestContext.get().getCurrUserId() : user.getLong("id");
    }

    private boolean isTrue(Object value) {
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
