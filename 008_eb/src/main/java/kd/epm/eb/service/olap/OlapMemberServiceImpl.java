/*
 * Keeps the OLAP cubes of a model in step with member changes and blocks deletion of members that
 * are still referenced. checkMember and deleteMember both go through syncMembers. syncMembers
 * looks up the dimension in the model cache, collects the datasets tied to that dimension number
 * and view, and resyncs the dimension into them. checkDeleteMember works on its own: it asks
 * MemberQuote whether any of the given ids are quoted and turns a positive result into a
 * KDBizException carrying the check's message. A missing model or dimension id, or a null or empty
 * id array, makes each entry point return without doing anything.
 */
package kd.epm.eb.service.olap;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 多维库成员服务：成员保存、删除后同步cube；删除前校验成员是否被引用或已有数据。
 */
public class OlapMemberServiceImpl {

    private static final Log log = LogFactory.getLog(OlapMemberServiceImpl.class);

    /**
     * 成员新增、修改后同步到关联数据集的cube
     */
    public void checkMember(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        // Runs the same sync as deleteMember. The member ids only gate the call, because
        // syncDimension receives the whole dimension and not the ids.
        syncMembers(modelId, dimensionId, viewId, memberIds);
    }

    /**
     * 成员删除前校验：被其他对象引用或已有数据的成员不能删除
     */
    public void checkDeleteMember(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        // viewId plays no part in this check. A null or empty id array returns early, so nothing
        // is validated.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds == null || memberIds.length == 0) {
            return;
        }
        // The LinkedHashSet drops repeated ids and keeps the caller's order, e.g. [5, 3, 5]
        // becomes {5, 3}.
        Set<Long> ids = new LinkedHashSet<>(Arrays.asList(memberIds));
        QuoteCheckResult result = MemberQuote.get().checkQuoteResult(new CheckQuote(modelId, dimensionId, ids));
        // A null result counts as no quote; only hasQuote true stops the delete.
        if (result != null && result.isHasQuote()) {
            throw new KDBizException(result.getMsg());
        }
    }

    /**
     * 成员删除后，cube中不再属于维度的成员随维度同步删除
     */
    public void deleteMember(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        syncMembers(modelId, dimensionId, viewId, memberIds);
    }

    private void syncMembers(Long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        // Same guard as checkDeleteMember, so an empty selection never triggers a cube resync.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds == null || memberIds.length == 0) {
            return;
        }
        Dimension dimension = OlapCubeSupport.getModelCache(modelId).getDimension(dimensionId);
        // An unknown dimension id is logged and skipped rather than raised, so the caller gets no
        // exception.
        if (dimension == null) {
            log.info("budget-olap-log : member sync, dimension not found. " + dimensionId);
            return;
        }
        Model model = OlapCubeSupport.getModelCache(modelId).getModelobj();
        // Datasets are chosen by the dimension number together with viewId, and the dimension is
        // synced into each of them.
        OlapCubeSupport.syncDimension(model, OlapCubeSupport.getDatasets(modelId, dimension.getNumber(), viewId), dimensionId, dimension.getNumber());
    }
}
