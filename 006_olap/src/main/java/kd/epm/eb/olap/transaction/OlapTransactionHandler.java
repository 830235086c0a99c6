/*
 * Commit listener registered for each new OLAP context. When the platform transaction ends it
 * writes back the logged OLAP cells if there was a rollback, deletes the transaction's data logs,
 * and pops its own context. The write-back reads the log entries for the transaction id and saves
 * each entry's cells through the save service for its model and dataset. It collects the dataset
 * ids that were restored and passes them to the log deletion.
 */
package kd.epm.eb.olap.transaction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.tx.CommitListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.LogHelper;

/**
 * 事务结束后，回滚或提交
 */
public class OlapTransactionHandler implements CommitListener {
    private static final Log log = LogFactory.getLog(OlapTransactionHandler.class);
    private OlapTXContext olapTXContext;

    public OlapTransactionHandler(OlapTXContext olapTXContext) {
        this.olapTXContext = olapTXContext;
    }

    public OlapTXContext getOlapTXContext() {
        return olapTXContext;
    }

    public Long getTrxId() {
        return olapTXContext.getTrxId();
    }

    @Override
    public void onRollbacked() {

    }

    @Override
    public void onEnded(boolean rollbacked) {
        try {
            // Stays null on commit, so the log deletion is called with null rather than a set of
            // cube ids.
            Set<Long> rollbackCubeIds=null;
            if (rollbacked) {
                //回滚
                rollbackCubeIds =rollbackOlapData();
            }
            OlapDataLogService.delLogByTrxId(getTrxId(),rollbackCubeIds);
            // Pops only this listener's own context; if another context is current, doEnd leaves
            // the thread state unchanged.
            OlapTX.doEnd(getOlapTXContext());
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so if log deletion throws, the context pop
            // above is skipped.
            log.error("OlapTrx-onEnded-error", e);
        }
    }

    /**
     * A failing entry is logged and skipped so the other entries are still restored, and only
     * restored entries add their dataset id. With three entries where the second throws, the ids
     * of the first and third are returned. An entry with no cells returns early without error, so
     * its id is still added.
     */
    private Set<Long> rollbackOlapData() {
        Long trxId = getTrxId();
        Set<Long> cubeIds = new HashSet<>(16);
        List<OlapDataInfo> olapDataLogByTransaction = OlapDataLogService.getOlapDataLogByTransaction(trxId);
        LogHelper logHelper = new LogHelper(log);
        if (olapDataLogByTransaction.size() > 0) {
            for (OlapDataInfo olapDataInfo : olapDataLogByTransaction) {
                try {
                    rollbackOlapData(olapDataInfo);
                } catch (Exception e) {
                    log.error(String.format("OlapTrx-onRollbacked:trxId:%s,datasetId:%s,modelId:%s,dataSize:%s",
                            trxId, olapDataInfo.getDatasetId(), olapDataInfo.getModelId(), olapDataInfo.getCells().size()), e);
                    continue;
                }
                cubeIds.add(olapDataInfo.getDatasetId());
                log.info(String.format("OlapTrx-onRollbacked:trxId:%s,datasetId:%s,modelId:%s,dataSize:%s",
                        trxId, olapDataInfo.getDatasetId(), olapDataInfo.getModelId(), olapDataInfo.getCells().size()));
            }
        }
        logHelper.addInfoLog("OlapTrx-onRollbacked-end");
        return cubeIds;
    }

    private void rollbackOlapData(OlapDataInfo olapDataInfo) {
        if (CollectionUtils.isEmpty(olapDataInfo.getCells())) {
            return;
        }
        // For EB models the model-wide dimension numbers are used with a null dataset; otherwise
        // the eb_dataset record is loaded and its own dimensions are used.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(olapDataInfo.getModelId());
        Dataset dataset = null;
        String[] dimensions;
        if (modelCacheHelper.getModelobj().isModelByEB()) {
            dimensions = modelCacheHelper.getDimensionNums();
        } else {
            dataset = Dataset.of(BusinessDataServiceHelper
                    .loadSingle(olapDataInfo.getDatasetId(), "eb_dataset"));
            dimensions = modelCacheHelper.getDimensionNums(dataset.getId());
        }
        // Try-with-resources closes the saver after every logged cell has been added with its
        // member numbers and value.
        try (IShrekSave iShrekSave = ShrekExecuteServiceHelper.saveData(modelCacheHelper.getModelobj(),
                dataset, dimensions, ShrekIdCodeUtils.getDefaultIdCodes(null))) {
            olapDataInfo.getCells().forEach(cell -> iShrekSave.add(cell.getMemberNums(), cell.getVal()));
        }
    }
}
