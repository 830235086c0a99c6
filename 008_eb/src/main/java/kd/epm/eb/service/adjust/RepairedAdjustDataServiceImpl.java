/*
 * Upgrade step that rewrites the stored dimension JSON and hash code of decompose-adjust rows
 * whose model and dataset ids are both positive. Each row's model is resolved to a cache helper,
 * which is kept per model id, while models whose helper cannot be created are remembered and all
 * their rows are skipped. A row is changed only when its dataset has dimension numbers and at
 * least one of those dimensions uses the Project system dimension's member tree model. For such a
 * row, the parsed map goes through AdjustServiceHelper.removeCustomDimNoneMember, and the new JSON
 * and hash are queued. All queued rows are then written in one batch update.
 */
package kd.epm.eb.service.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;

public class RepairedAdjustDataServiceImpl implements IUpgradeService {

    /**
     * One route serves both the select and the batch update, so both work on the same database.
     */
    private DBRoute route = new DBRoute("epm");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try{
            String selectSql = "select fid,fhashcode,fdimensionjson,fmodel,fdataset from t_eb_decomposeadjust where fmodel > 0 and fdataset > 0";
            List<Object[]> paramList = new ArrayList<>(50);

            DataSet dataSet = DB.queryDataSet(this.getClass().getName(),route,selectSql);
            // With no rows at all the step still succeeds and logs a count of 0, and no model
            // cache is loaded.
            if( dataSet == null ||!dataSet.hasNext() ){
                result.setLog( String.format("RepairedAdjustDataService reparid data size : %s", 0) );
                result.setSuccess(true);
                return result;
            }

            // Model ids whose helper threw go in this set, so later rows of the same model skip at
            // once instead of failing again; the map keeps one helper per model for the whole run.
            Set<Long> modelIsDelete = new HashSet<>(16);
            Map<Long,IModelCacheHelper> modelCacheHelperMap = new HashMap<>(16);

            while (dataSet.hasNext()){
                Row next = dataSet.next();

                Long modelId = next.getLong("fmodel");
                Long datasetId = next.getLong("fdataset");

                if(modelIsDelete.contains(modelId)){
                    continue;
                }

                IModelCacheHelper modelCacheHelper = modelCacheHelperMap.get(modelId);

                if(modelCacheHelper == null){
                    try{
                        // A failure here only marks the model as unusable and skips the row; it
                        // does not fail the upgrade.
                        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                        modelCacheHelperMap.put(modelId,modelCacheHelper);
                    }catch (Exception e){
                        modelIsDelete.add(modelId);
                        continue;
                    }
                }

                String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
                // Datasets with no dimension numbers are left exactly as stored.
                if(dimensionNums == null || dimensionNums.length == 0){
                    continue;
                }

                String dimensionStr = next.getString("fdimensionjson");
                Map<String, String> dimensionMap = AdjustServiceHelper.parseMap(dimensionStr);

                // The Project-model check is run again for every row, even when rows share a
                // dataset.
                if(!isHasUserdefinedDimens(dimensionNums,modelCacheHelper)){
                    continue;
                }

                Map<String, String> newDimensionMap = AdjustServiceHelper.removeCustomDimNoneMember(dimensionMap, modelCacheHelper);
                String newDimensionStr = AdjustServiceHelper.toJsonString(newDimensionMap);

                Long fid = next.getLong("fid");
                // The array order must match the update placeholders (JSON, hash, fid). The hash
                // is Map.hashCode of the new map, so it depends on the entries and not on the key
                // order in the JSON text.
                paramList.add(new Object[]{newDimensionStr,newDimensionMap.hashCode(),fid});
            }

            if(paramList.size() > 0){
                String updateSql = "UPDATE t_eb_decomposeadjust SET fdimensionjson = ?, fhashcode = ? WHERE fid = ? ;";
                int[] batch = DB.executeBatch(route,updateSql,paramList);
                // batch.length is the number of queued statements, which is one per queued row,
                // and not a count of rows the database reports as changed.
                result.setLog( String.format("RepairedAdjustDataService reparid data size : %s", batch.length) );
            }else{
                result.setLog( String.format("RepairedAdjustDataService reparid data size : %s", 0) );
            }


            result.setSuccess(true);
        }catch (Exception e){
            // Any exception, including one from the batch update, makes the step fail, with the
            // stack trace as error info and the message as the log.
            String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
            result.setSuccess(false);
            result.setErrorInfo(stackTraceStr);
            result.setLog(e.getMessage());
        }

        return result;
    }

    /**
     * 是否包含自定义维度
     */
    private boolean isHasUserdefinedDimens(String[] dimensionNums, IModelCacheHelper modelCacheHelper) {
        // Returns true at the first dimension whose member model equals the Project member tree
        // model; dimension numbers the helper resolves to null are passed over.
        for (String dimensionNum : dimensionNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNum);
            if(dimension != null && dimension.getMemberModel().equals(SysDimensionEnum.Project.getMemberTreemodel()) ){
                return true;
            }
        }
        return false;
    }
}
