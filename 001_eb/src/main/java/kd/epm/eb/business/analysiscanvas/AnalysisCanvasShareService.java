/*
 * Records, reads and removes shares of an analysis canvas from one user (sharers) to another
 * (receiver), each with a status, a look flag and share dates. Saving gives every record a fresh
 * global id and, for each successful share, also records the sharer-to-receiver link through the
 * share relation service. Deleting cascades per canvas: the receivers of successful deleted
 * shares, plus their descendants from the relation service, lose the share records they themselves
 * made on that canvas, their relation rows and their collection rows. Several queries and the look
 * update are scoped to the current user taken from RequestContext.
 */
package kd.epm.eb.business.analysiscanvas;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasShare;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasShareRel;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasShareService {

    private static final Log log = LogFactory.getLog(AnalysisCanvasService.class);

    private static final String ENTITY_NAME = "eb_analysiscanvas_share";

    /**
     * Holder class: the JVM creates the single instance lazily on the first getInstance call, with
     * no explicit locking.
     */
    private static class InnerClass {
        private static final AnalysisCanvasShareService instance = new AnalysisCanvasShareService();
    }

    public static AnalysisCanvasShareService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasShareService() {
    }

    /**
     * Ids with no matching row are simply absent, so the returned list can be shorter than the
     * input.
     */
    public List<AnalysisCanvasShare> load(List<Long> ids) {
        String selectFields = "id, canvasid, sharers, receiver, look, status, reason, creatorid, createdate, sharedate";
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    public Long queryCanvasId(Long id) {
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        DynamicObject data = QueryServiceHelper.queryOne(ENTITY_NAME, "canvasid", new QFilter[]{qFilter});
        return data.getLong("canvasid");
    }

    /**
     * Matches records received by the current user whose status is SUCCESS and whose referenced
     * canvas has share type SELF. A canvas shared to the user in several records appears once per
     * record, since nothing removes duplicates.
     */
    public List<Long> querySuccessShareIds() {
        QFilter qFilter = new QFilter("receiver", QCP.equals, RequestContext.get().getCurrUserId());
        qFilter.and("canvasid.share", QCP.equals, AnalysisCanvasConstants.ShareType.SELF.getValue());
        qFilter.and("status", QCP.equals, AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue());
        DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_NAME, "canvasid", new QFilter[]{qFilter});
        return data.stream().map(p -> p.getLong("canvasid")).collect(Collectors.toList());
    }

    public DynamicObjectCollection querySuccessReceiver(List<Long> canvasIds) {
        QFilter qFilter = new QFilter("canvasid", QCP.in, canvasIds);
        qFilter.and("status", QCP.equals, AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue());
        return QueryServiceHelper.query(ENTITY_NAME, "receiver, canvasid", new QFilter[]{qFilter});
    }

    /**
     * Flags the current user's share record for the canvas as viewed by setting look to "1". It
     * uses loadSingle rather than a query because the result must be saved back. When no record
     * matches, it returns without saving.
     */
    public void updateLookStatus(Long canvasId) {
        QFilter qFilter = new QFilter("receiver", QCP.equals, RequestContext.get().getCurrUserId());
        qFilter.and(new QFilter("canvasid", QCP.equals, canvasId));
        String selectFields = "id, canvasid, sharers, receiver, look, status, reason, creatorid, createdate, sharedate";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set("look", "1");
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } catch (Throwable e) {
                // A failed save marks the transaction for rollback, is logged with its stack
                // trace, and is rethrown as a KDBizException carrying only the message.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Every element gets a newly generated id, overwriting any id it already had, so each one is
     * written as a new row. For example, three shares get three ids assigned by list position.
     */
    public void save(List<AnalysisCanvasShare> dataList) {
        try (TXHandle tx = TX.required()) {
            try {
                long[] newIdArr = GlobalIdUtil.genGlobalLongIds(dataList.size());
                for (int i = 0; i < newIdArr.length; i++) {
                    dataList.get(i).setId(newIdArr[i]);
                }
                // packageDynamicObject stamps each row with the current user as creator and one
                // shared timestamp for both dates.
                SaveServiceHelper.save(dataList.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new));
                // 分享成功的记录保存分享关系
                dataList.stream().filter(d -> AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue().equals(d.getStatus()))
                        .forEach(d -> AnalysisCanvasShareRelService.getInstance().save(d.getCanvasId(), d.getSharers(), d.getReceiver()));
            } catch (Throwable e) {
                // The relation saves run inside the same try, so a failing relation save also
                // rolls back this transaction scope, including the share rows written above.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Removes every share row of the given canvases first and then their relation rows.
     */
    public void deleteByCanvasIds(List<Long> canvasIds) {
        QFilter qFilter = new QFilter("canvasid", QCP.in, canvasIds);
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
        AnalysisCanvasShareRelService.getInstance().deleteByCanvasIds(canvasIds);
    }

    public void delete(Object[] idArr) {
        // Each id is parsed from its toString form. A value that is not numeric throws before
        // anything is loaded or deleted.
        List<Long> ids = Arrays.stream(idArr).map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());
        // A copy, so ids of cascaded records can be appended without changing the list used for
        // loading.
        List<Long> deleteIds = new ArrayList<>(ids);
        List<AnalysisCanvasShare> dataList = this.load(ids);

        // map <canvasid,List<AnalysisCanvasShare>>
        Map<Long, ArrayList<AnalysisCanvasShare>> canvasMap = dataList.stream().collect(Collectors.toMap(AnalysisCanvasShare::getCanvasId,
                shareRecord -> Lists.newArrayList(shareRecord), (o1, o2) -> {
                    // Merge step for records on the same canvas. For example, records A and B on
                    // canvas 7 and C on canvas 9 give {7: [A, B], 9: [C]}.
                    o1.addAll(o2);
                    return o1;
                }));

        // Both maps get an entry only for canvases that have at least one successful record among
        // those being deleted.
        Map<Long, List<Long>> canvasSubSharerMap = new HashMap<>(16);
        Map<Long, List<Long>> canvasReceiverMap = new HashMap<>(16);

        // 按画布收集需连带删除的下级分享记录
        canvasMap.forEach((canvasId, shareRecordList) -> {

            List<AnalysisCanvasShare> successRecordList = shareRecordList.stream()
                    .filter(d -> AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue().equals(d.getStatus())).collect(Collectors.toList());
            // A canvas with only failed shares needs no cascade. Its records are still deleted,
            // because their ids are already in deleteIds.
            if (CollectionUtils.isEmpty(successRecordList)) {
                return;
            }
            List<Long> receiverList = successRecordList.stream().map(AnalysisCanvasShare::getReceiver).collect(Collectors.toList());
            // Starts with the direct receivers and then grows with their descendants in the
            // relation tree of this canvas.
            List<Long> subSharerList = new ArrayList<>(receiverList);

            // 接收人再分享出去的下级接收人
            List<AnalysisCanvasShareRel> receiverShareRelList = AnalysisCanvasShareRelService.getInstance().queryByAncestor(canvasId, receiverList);
            List<Long> subReceiverList = receiverShareRelList.stream().map(AnalysisCanvasShareRel::getDescendant).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(subReceiverList)) {
                subSharerList.addAll(subReceiverList);
            }

            // Any share made on this canvas by a receiver or a descendant is deleted as well. For
            // example, deleting a successful share to B, where the relation service lists C under
            // B, also deletes the records whose sharer is B or C. These lookups run before the
            // transaction below opens.
            DynamicObjectCollection subShareRecords = QueryServiceHelper.query(ENTITY_NAME,
                    "id, sharers", new QFilter[]{new QFilter("sharers", QCP.in, subSharerList)
                            .and("canvasid", QCP.equals, canvasId)});
            if (CollectionUtils.isNotEmpty(subShareRecords)) {
                List<Long> subRecordIds = subShareRecords.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                deleteIds.addAll(subRecordIds);
            }

            canvasSubSharerMap.put(canvasId, subSharerList);
            canvasReceiverMap.put(canvasId, receiverList);
        });

        // All deletions happen in one required transaction scope. Any failure rolls the scope back
        // and is rethrown as KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", QCP.in, deleteIds)});

                // For the direct receivers only: removes relation rows that name them as
                // descendants, then removes their collection rows for this canvas.
                canvasReceiverMap.forEach((canvasId, receiverList) -> {
                    if (CollectionUtils.isEmpty(receiverList)) {
                        return;
                    }
                    List<Long> descendants = new ArrayList<>(receiverList);
                    AnalysisCanvasShareRelService.getInstance().deleteByDescendant(canvasId, descendants);

                    // 删除接收人对该画布的收藏
                    QFilter collectFilter = null;
                    // Builds one OR filter with a (canvas = id AND creator = user) clause per
                    // user, and the first clause seeds it. For example, receivers [5, 6] give
                    // (canvas=c and creator=5) or (canvas=c and creator=6).
                    for (Long sharerId : receiverList) {
                        QFilter qFilter = new QFilter("canvas", QCP.equals, canvasId).and("creator", QCP.equals, sharerId);
                        if (collectFilter == null) {
                            collectFilter = qFilter;
                            continue;
                        }
                        collectFilter.or(qFilter);
                    }
                    if (collectFilter != null) {
                        AnalysisCanvasCollectService.getInstance().deleteByFilter(collectFilter);
                    }
                });

                // This pass repeats the same removals for the direct receivers together with their
                // descendants.
                canvasSubSharerMap.forEach((canvasId, subSharerList) -> {
                    if (CollectionUtils.isEmpty(subSharerList)) {
                        return;
                    }
                    List<Long> descendants = new ArrayList<>(subSharerList);
                    AnalysisCanvasShareRelService.getInstance().deleteByDescendant(canvasId, descendants);

                    // 删除下级接收人对该画布的收藏
                    QFilter collectFilter = null;
                    for (Long sharerId : subSharerList) {
                        QFilter qFilter = new QFilter("canvas", QCP.equals, canvasId).and("creator", QCP.equals, sharerId);
                        if (collectFilter == null) {
                            collectFilter = qFilter;
                            continue;
                        }
                        collectFilter.or(qFilter);
                    }
                    if (collectFilter != null) {
                        AnalysisCanvasCollectService.getInstance().deleteByFilter(collectFilter);
                    }
                });
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Returns the receivers of successful shares of the canvas with creatorId appended at the end.
     * Duplicates are kept, and the list is never empty.
     */
    public List<Long> deleteCollectQFilter(Long canvasId, Long creatorId) {
        QFilter canvasFilter = new QFilter("canvasid", QCP.equals, canvasId);
        canvasFilter.and("status", QCP.equals, AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue());
        DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_NAME, "receiver", new QFilter[]{canvasFilter});
        List<Long> receiverId = data.stream().map(e -> e.getLong("receiver")).collect(Collectors.toList());
        receiverId.add(creatorId);
        return receiverId;
    }

    /**
     * Builds a new entity object from the model. The creator is taken from the current user, not
     * from the model, and createdate and sharedate get the same instant.
     */
    private DynamicObject packageDynamicObject(AnalysisCanvasShare model) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set("id", model.getId());
        dynamicObject.set("canvasid", model.getCanvasId());
        dynamicObject.set("sharers", model.getSharers());
        dynamicObject.set("receiver", model.getReceiver());
        dynamicObject.set("look", model.getLook());
        dynamicObject.set("status", model.getStatus());
        dynamicObject.set("reason", model.getReason());
        Date now = TimeServiceHelper.now();
        dynamicObject.set("creatorid", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate", now);
        dynamicObject.set("sharedate", now);
        return dynamicObject;
    }

    /**
     * Copies all ten stored fields, including creator and dates, which packageDynamicObject does
     * not take from the model.
     */
    public AnalysisCanvasShare transToModel(DynamicObject dynamicObject) {
        AnalysisCanvasShare model = new AnalysisCanvasShare();
        model.setId(dynamicObject.getLong("id"));
        model.setCanvasId(dynamicObject.getLong("canvasid"));
        model.setSharers(dynamicObject.getLong("sharers"));
        model.setReceiver(dynamicObject.getLong("receiver"));
        model.setLook(dynamicObject.getString("look"));
        model.setStatus(dynamicObject.getString("status"));
        model.setReason(dynamicObject.getString("reason"));
        model.setCreatorId(dynamicObject.getLong("creatorid"));
        model.setCreateDate(dynamicObject.getDate("createdate"));
        model.setShareDate(dynamicObject.getDate("sharedate"));
        return model;
    }

}
