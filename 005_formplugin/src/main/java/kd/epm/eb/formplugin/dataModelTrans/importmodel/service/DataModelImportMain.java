/*
 * Runs a data-model import end to end: it validates the parameters, then saves through an import
 * detail, using the main/sub variant for MAINSUB imports. For a newly created model it then
 * rewrites that model's permission record so the current user is the only entry. After a save that
 * does not break, it stores tip infos as error-log records and force-refreshes the model cache.
 * Except for MAINSUB imports, it then runs post-processing: examine range upgrade, leaf status
 * repair, OLAP cube sync, cube version bump, async quote and language upgrade, and permission
 * reset. The post-processing steps catch their own failures and log or store them instead of
 * throwing.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildQuote;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubImportDetail;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelIsLeafUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

public class DataModelImportMain {

    /**
     * Logger shared by every method here, mostly through DataModelUtil.doLog for step markers.
     */
    private final static Log log = LogFactory.getLog(DataModelImportMain.class);

    /**
     * 模型导入逻辑
     * @param importParam
     * @return
     */
    public DataModelImportResult doSave(DataModelImportParam importParam) {

        // A null result from doSave means either a missing parameter or a failed parameter check,
        // so callers must handle null.
        if (importParam == null) {
            return null;
        }

        // 校验入参信息
        DataModelUtil.doLog("import_From_before_checkImportParams", log);
        if (!DataModelImportCheck.getInstance().checkImportParams(importParam)) {
            return null;
        }

        // 保存Json
        DataModelUtil.doLog("import_From_before_saveJson", log);

        // Exceptions from the save are rethrown by saveJson, so they propagate out of doSave
        // before any post-processing runs.
        DataModelImportResult result = saveJson(importParam);
        // When the import breaks, tip infos are not written, the cache is not refreshed and no
        // post-processing runs.
        if (DataModelCommon.getInstance().isBreakImport(result, importParam)) {
            // 如果出现错误
            return result;
        }


        // 记录错误日志
        logErrInfo(result, importParam);

        // 触发缓存更新
        DataModelUtil.doLog("import_From_before_save_updateModelCache", log);
        // The cache is refreshed before post-processing, because syncOlapData fetches the model
        // cache helper for this same model id.
        updateModelCache(importParam.getToModelID());

        // 同步后处理逻辑
        DataModelUtil.doLog("import_From_before_save_SyncProcess", log);

        // MAINSUB imports skip both post-processing groups, so no OLAP cube sync and no permission
        // reset happen for them.
        if(importParam.getImportModelTypeEnum()!= ImportModelTypeEnum.MAINSUB) {
            SyncProcess(result, importParam);
            SyncProcessOther(result, importParam);
        }

        DataModelUtil.doLog("import_From_after_save_OlapCheckService", log);
        return result;
    }


    /**
     * 新建模型时重置当前用户的模型权限
     * @param importParam
     */
    private void modifyPerm(DataModelImportParam importParam){

        // The work runs in a new transaction, so a rollback here leaves the caller's transaction
        // alone.
        TXHandle tx = TX.requiresNew("modifyPerm");
        try {
             // 准备变更模型的权限
            DataModelUtil.doLog("import_From_prepare_changeModelPerm", log);

            // Only for new models. saveJson has already written the permission record, and this
            // step then drops the user's model permissions and grants them again through the EPM
            // permission service.
            if(!importParam.isExist()){
                List<Long> longs = Collections.singletonList(getUserId(importParam));

                DataModelUtil.doLog("import_From_begin_delPermByUser", log);
                // The delete comes before the add, so the user ends up with only the permissions
                // the service grants.
                FunPermissionHelper.delPermByUser(importParam.getToModelID(), longs);
                DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "addEPMPermByUsers", new Object[]{importParam.getToModelID(), longs});
                // Clears the cached permission-dimension objects so the regranted permissions are
                // visible to later reads.
                CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
                DataModelUtil.doLog("import_From_after_delPermByUser", log);
            }
        } catch (Throwable e) {
            tx.markRollback();
            DataModelUtil.doLog(e.getMessage(), log);
        }finally {
            if (tx != null) {
                tx.close();
            }
        }
    }




    /**
     * 模型传输--保存模型 并 获取结果
     */
    protected DataModelImportResult save(DataModelImportParam importParam) {
        if (importParam == null) {
            return null;
        }

        // 主子模型导入（子体系的创建）由主子模型的导入明细执行：其提交前把导入的体系挂到主体系下
        DataModelImportDetail DMImport = importParam.getImportModelTypeEnum() == ImportModelTypeEnum.MAINSUB
                ? new DMMainSubImportDetail() : new DataModelImportDetail();
        // Runs the whole import loop and returns its result, including tip infos, to saveJson.
        DataModelImportResult result= DMImport.importDataLoop(importParam);

        return result;
    }

    /**
     * 保存Json的方法
     */
    private DataModelImportResult saveJson(DataModelImportParam importParam) {
        if (importParam == null) {
            return null;
        }

        DataModelImportResult result = null;
        try {
            // 传入参数  开始
            DataModelUtil.doLog("import_From_begin_DataModelImportParam", log);

            result = save(importParam);

            // 传入参数  结束
            DataModelUtil.doLog("import_From_after_DataModelImportParam", log);


            // The permission record is written only when the target model did not exist before the
            // import.
            if (!importParam.isExist()) {
                // 最后修改权限
                DataModelUtil.doLog("import_From_begin_changeModelPerm", log);

                changeModelPerm(importParam);

                DataModelUtil.doLog("import_From_after_changeModelPerm", log);
            }

        } catch (Throwable e1) {
            // The error is logged with its stack trace and then rethrown unchanged, so doSave's
            // caller sees the original failure.
            log.error("模型传输错误:", e1);
            DataModelUtil.doLog(e1.getMessage(), log);
            throw e1;
        } finally {
            // Runs on success and on failure alike, so the thread-local model cache helper does
            // not stay on a pooled thread and reach a later import.
            DataModelImportGetNewValue.modelCacheHelperThreadLocal.remove();
        }
        return result;
    }

    /**
     * 复制完后修改权限
     *
     * @param importParam
     */
    protected void changeModelPerm(DataModelImportParam importParam) {
        //权限修改
        Long modelid = importParam.getToModelID();
        // At most one epm_modelperm record is loaded per model. If none exists, a new one is
        // created with a fresh global id.
        QFilter filter = new QFilter("model", "=", modelid);
        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("epm_modelperm",
                "id,model,username,createtime,modifytime,creator,modifier,modelpermentry,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers", new QFilter[]{filter});

        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
            modelPerm.set("id", DBServiceHelper.genGlobalLongId());

            modelPerm.set("model", modelid); //模型
        }

        // Creation and modification times are both overwritten with the same instant, even when
        // the record already existed.
        Date time = TimeServiceHelper.now();
        modelPerm.set("username", getUserName(importParam)); //申请人
        modelPerm.set("createtime", time); //创建时间
        modelPerm.set("modifytime", time); //修改时间
        modelPerm.set("creator", getUserId(importParam)); //创建人
        modelPerm.set("modifier", getUserId(importParam)); //修改人

        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        // Clearing the entries before adding one means the saved record always holds exactly one
        // entry: seq 1, type bos_user, and the current user id.
        permEntrys.clear();

        DynamicObject permEntry = new DynamicObject(permEntrys.getDynamicObjectType());
        permEntry.set("id", DBServiceHelper.genGlobalLongId());
        permEntry.set("seq", 1);
        permEntry.set("etype", "bos_user");
        permEntry.set("eusers", getUserId(importParam));

        permEntrys.add(permEntry);
        // Writes the record directly through BusinessDataWriter rather than a save operation.
        BusinessDataWriter.save(modelPerm.getDataEntityType(), new Object[]{modelPerm});
    }

    /**
     * 更新模型信息，加入缓存
     * 强制刷新
     * @param modelId
     */
    private void updateModelCache(Long modelId) {
        // The true flag forces the cache for this model to be rebuilt instead of reusing an
        // existing one.
        ModelCacheContext.getOrCreate(modelId,true);
    }

    /**
     * 更新olap
     *
     * @param importParam
     */
    private void syncOlapData(DataModelImportParam importParam) {
        Long modelId = importParam.getToModelID();
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        List<Dataset> datasets = new ArrayList<>(10);
        ShrekConfig config=ShrekConfigServiceHelper.getDefaultConfig(modelObj);
        // For an EB model, exactly one dataset is built from the model id and its shownumber.
        // Otherwise every dataset of the model is used, but only when OLAP is needed; if not, the
        // list stays empty and the loop below does nothing.
        if (ModelServiceHelper.isEBModel(modelObj)) {
            datasets.add(new Dataset(modelId, modelObj.getString("shownumber")));
        } else {
            // 需要OLAP时更新模型下的所有数据集
            if (ShrekOlapServiceHelper.needDMLOlap(modelObj)) {
                datasets = DatasetServiceHelper.getAllDatasets(modelId);
            }
        }

        // 打印日志
        olapLog(importParam, datasets, modelObj);

        // 数据模型
        Model model = Model.of(modelObj);

        //缓存
        IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelId);

        try {
            for (Dataset dataset : datasets) {

                // Each dataset gets a new cube if none exists, otherwise its existing cube is
                // updated, using the same config and cache helper for all of them.
                if (!(ShrekOlapServiceHelper.existCube(model, dataset))) {
                    ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper, config);
                } else {
                    ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper, config);
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("更新或新建cube不成功，请检查视图、数据集下是否有明细成员。", "DataModelImportMain_0", "epm-eb-formplugin"));
        }
    }


    /**
     * olap日志
     *
     * @param importParam
     * @param datasets
     * @param modelObj
     */
    private void olapLog(DataModelImportParam importParam, List<Dataset> datasets, DynamicObject modelObj) {
        DataModelUtil.doLog("import_From_begin_olapLog.", log);

        // The nested conditional yields a marker text when the model or its datasource is null,
        // otherwise the datasource id as text.
        String dataSource =
                modelObj == null ? " modelObj is null "
                        : modelObj.get("datasource") == null ? " modelObj.get(datasource) is null "
                        : modelObj.get("datasource.id").toString();

        // The header holds the file name, the target model id, has or new depending on isExist,
        // the datasource, and the dataset count. Each dataset then adds its id and number on its
        // own line.
        String logInfoHead = StringUtils.join("olapLog:",
                importParam.getFileName(),
                "_",
                importParam.getToModelID(),
                "_",
                importParam.isExist() ? "has" : "new",
                "_",
                dataSource,
                " _ dataset.size :",
                datasets.size(),
                " || ");

        StringBuilder str = new StringBuilder();
        str.append(logInfoHead);

        for (Dataset ds : datasets) {
            str.append(StringUtils.join(ds.getId()," || ",ds.getNumber(),"\n"));
        }
        DataModelUtil.doLog(str.toString(), log);
    }


    /**
     * 当前用户ID
     * @param importParam
     */
    protected Long getUserId(DataModelImportParam importParam){
        // The parameter is ignored and the current session user is returned. Being protected, a
        // subclass can supply a different user.
        return UserUtils.getUserId();
    }

    /**
     * 当前用户名
     * @param importParam
     */
    protected String getUserName(DataModelImportParam importParam){
        // As with getUserId, the parameter is ignored and the session user's name is returned.
        return UserUtils.getUserName();
    }


    /**
     * 默认的同步后处理逻辑，子模型不执行此处理
     * 按照重要程度排列
     * @param result
     * @param importParam
     */
    public void SyncProcess(DataModelImportResult result, DataModelImportParam importParam) {
        // Each step has its own try, so a failure in one is logged and the next still runs. The
        // outer catch only stores failures that escape those tries, such as a failed task
        // submission.
        try {
            // 升级校验范围数据
            try {
                DataModelUtil.doLog("import_From_before_save_upgradeExamineRangeData", log);
                ExamineServiceHelper.getInstance().upgradeExamineRangeData(importParam.getToModelID());
            } catch (Exception e) {
                log.error(e);
            }

            // 修复维度成员叶子节点状态
            try {
                DataModelUtil.doLog("import_From_before_save_repairDimMemberLeafStatus", log);
                DataModelIsLeafUtil.repairDimMemberLeafStatus(importParam.getToModelID(), true);
            } catch (Exception e) {
                log.error(e);
            }

            // 更新模型 对应的Olap
            try {
                DataModelUtil.doLog("import_From_before_save_syncOlapData", log);
                syncOlapData(importParam);
            } catch (Exception e) {
                log.error(e);
            }

            // 更新cube版本
            try {
                DataModelUtil.doLog("import_From_before_save_OlapCheckService", log);
                CubeUtils.updateCubeVersion(importParam.getToModelID());

            } catch (Exception e) {
                log.error(e);
            }


            // 线程池中处理特殊字段引用及多语言升级
            EpmThreadPools.CommPools.submit(() -> {
                DMSpecialFeildQuote.getInstance().doQuoteAfterModelImport(result, importParam);
                //升级多语言
                DispatchServiceHelper.invokeBizService("epm", "eb", "LanguageUpgradeService", "beforeExecuteSqlWithResult", new Object[]{null, null, null, null});
                DataModelUtil.doLog("LanguageUpgradeService executed", log);
                return "";
            });


        } catch (Exception e) {
            doErrLog(importParam, e.getMessage());
        }

    }

    /**
     * 其他同步后处理逻辑
     */
    public void SyncProcessOther(DataModelImportResult result, DataModelImportParam importParam) {
        try {
            // 导入类型为3时预处理权限控制维度
            if ("3".equals(importParam.getImportType())) {
                DataModelUtil.doLog("import_From_before_prePermControlDim", log);

                PermControlDimUtil.prePermControlDim(importParam.getToModelID());
            }
            DataModelUtil.doLog("import_From_before_modifyPerm", log);
            // modifyPerm swallows its own errors, so the catch below only sees failures from
            // prePermControlDim or the logging calls.
            modifyPerm(importParam);
        } catch (Exception e) {
            doErrLog(importParam, e.getMessage());
        }

    }


    /**
     * 记录log
     *
     * @param importParam
     */
    private void doErrLog(DataModelImportParam importParam, String ExceptionString) {

        try {
            // The record's two fields are set to "Exception" and it carries the message text. If
            // saving it fails, only a log line is written, so doErrLog never throws.
            DynamicObject object = DataModelUtil.createErrLog(importParam, "Exception", "Exception", ExceptionString);
            SaveServiceHelper.save(new DynamicObject[]{object});

        } catch (Exception e1) {
            DataModelUtil.doLog("import_From_SyncProcessOther" + e1.getMessage(), log);
        }


    }

    /**
     * 记录导入提示信息的错误日志
     *
     * @param result
     * @param importParam
     */
    private void logErrInfo(DataModelImportResult result, DataModelImportParam importParam) {
        // Each tip info becomes one basedata error-log record, and all of them are saved in a
        // single call. For example, 3 tips give an array of 3 records.
        Set<Object> tipInfos = result.getTipInfos();
        if (tipInfos != null && tipInfos.size() > 0) {
            //记录错误日志
            DynamicObject[] needSaves = new DynamicObject[tipInfos.size()];
            int i = 0;
            for (Object tipInfo : tipInfos) {
                DynamicObject object = DataModelUtil.createErrLog(importParam, "metename", "basedata", tipInfo.toString());
                needSaves[i] = object;
                i++;
            }
            SaveServiceHelper.save(needSaves);

            // After saving, the tips are cleared and replaced by the must-show tips, so the
            // returned result carries only those. With no tips, the result is left unchanged.
            result.getTipInfos().clear();
            result.setTipInfos(result.getTipInfosMust());
        }
    }
}
