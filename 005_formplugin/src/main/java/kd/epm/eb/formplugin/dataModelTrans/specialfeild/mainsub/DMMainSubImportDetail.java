/*
 * Handles the bizruleset form during a main-sub model import. After the base import loop reaches
 * that form, it collects the enabled rules from the form's JSON table and maps their old ids to
 * the ids they were saved under. For each of those rules it then cancels the release and releases
 * it again. Rules whose release throws a KDBizException get their message recorded against the
 * rule number in the main-sub import parameters, and they are deleted from the target model in one
 * call at the end. It also supplies DMMainSubImportJsonService as the JSON service and calls
 * MainSubModelUtil.modifyMainModel in the pre-commit hook.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportDetail;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportJsonService;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @className: DMMainSubImportDetail 主子模型数据模型导入明细
 **/
public class DMMainSubImportDetail extends DataModelImportDetail {

    private static Log log = LogFactory.getLog(DataModelImportJsonService.class);

    /**
     * Overrides the base factory so the import reads JSON through the main-sub service, built on
     * the same inner parameters.
     */
    @Override
    protected DMMainSubImportJsonService getImportJsonService(DataModelInnerParam innerParam){
        return new DMMainSubImportJsonService(innerParam);
    }

    /**
     * 识别到一张表单后
     */
    @Override
    protected void afterFormIdLoop(DataModelImportParam importParam, DataModelGlobalParam globalParam, JSONObject jsonAllObject, String formId) {
        //主子模型业务规则子级同步
        if (jsonAllObject != null && !StringUtils.isBlank(formId) && globalParam != null && importParam != null) {

            // Only the bizruleset form is processed; every other form id falls through with no
            // effect.
            if (DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formId)) {
                //子模型同步检测
                Boolean subSync = importParam.getMainSubImportParam().getSubSync();
                // Without the sub-sync flag on the main-sub parameters, this method changes
                // nothing.
                if (!subSync)
                    return;
                JSONObject bizObject = jsonAllObject.getJSONObject(DataModelTransEnum.bizruleset.getFormID());
                if (bizObject == null)
                    return;
                //主子模型更新的新数据id
                Map<String, Map<Long, Long>> needUpdatePKIDMap = globalParam.getNeedUpdatePKIDMap();
                //启用状态
                String enableStatus = EbBizrulesetStatusEnum.ENABLE.getDbStatusString();
                //获取json表名获取该表JsonArray
                JSONArray jsonArray = bizObject.getJSONArray(DataModelTransEnum.bizruleset.getTableName());
                //导入新数据的id
                Set<Long> hasSaveRuleIds = new HashSet<>(16);
                //key:业务规则id，value:业务规则编号
                Map<Long, String> idNumberMap = new HashMap<>(16);
                //业务规则旧id与新id的映射
                Map<Long, Long> oldAndNewIdMap = null;
                // Holds the old-to-new ids for the bizruleset table. When this map is absent, only
                // rows with a non-blank FSYNCSTATUS get an id, and that id is their own FID.
                if (needUpdatePKIDMap != null)
                    oldAndNewIdMap = needUpdatePKIDMap.get(DataModelTransEnum.bizruleset.getTableName());
                //遍历坐标
                int index = 0;
                //jsonarray所在对象的新id
                Long newRuleId = null;
                for (Object o : jsonArray) {
                    //跳过第一个元素
                    if (index++ == 0)
                        continue;
                    newRuleId = null;
                    JSONObject jsonObject = (JSONObject) o;
                    String fsyncstatus = jsonObject.getString("FSYNCSTATUS");
                    String fstatus = jsonObject.getString("FSTATUS");
                    // Only rows whose FSTATUS equals the enable status string are considered, so
                    // disabled rules are never released again here.
                    if (enableStatus.equals(fstatus)) {
                        //旧id
                        Long oldRuleId = jsonObject.getLong("FID");
                        String fnumber = jsonObject.getString("FNUMBER");
                        // Id choice example: FID 100 with a non-blank FSYNCSTATUS gives 100. If
                        // the id map exists, its lookup replaces that value. A map of {100=200}
                        // gives 200, and a map without 100 gives null, so the row is skipped.
                        if (StringUtils.isNotBlank(fsyncstatus))
                            newRuleId = oldRuleId;
                        if (oldAndNewIdMap != null)
                            newRuleId = oldAndNewIdMap.get(oldRuleId);
                        // The set and the map are keyed by the new id. A duplicate new id is
                        // therefore released once and keeps the number of the last row that
                        // produced it.
                        if (newRuleId != null) {
                            hasSaveRuleIds.add(newRuleId);
                            idNumberMap.put(newRuleId, fnumber);
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(hasSaveRuleIds)) {
                    log.info("mainsubmodel sync bizrule hasSaveRuleId:" + SerializationUtils.toJsonString(hasSaveRuleIds));
                    //发布失败需要删除的业务规则
                    Set<Long> toDeleteRuleIds = new HashSet<>(16);
                    // Each rule is handled on its own, so one failure does not stop the others. A
                    // failed cancel is only logged, and the release is still attempted.
                    for (Long hasSaveRuleId : hasSaveRuleIds) {
                        try {
                            RuleUtils.cancelRelease(Collections.singletonList(hasSaveRuleId));
                            log.info("mainsubmodel sync cancelrelease success.");
                        } catch (KDBizException e1) {
                            log.info("mainsubmodel sync cancelrelease bizrule has exception.");
                            log.error(e1);
                        } catch (Exception e1) {
                            log.error("mainsubmodel sync cancelrelease bizrule exception.");
                            log.error(e1);
                        }

                        try {
                            // An empty release result is only logged, so such a rule is neither
                            // reported nor deleted.
                            List<RuleReleaseChangePojo> ruleReleaseChangePojoList = RuleUtils.release(Collections.singletonList(hasSaveRuleId));
                            if (CollectionUtils.isEmpty(ruleReleaseChangePojoList))
                                log.info("mainsubmodel sync bizrule all publish failed.");
                            log.info("mainsubmodel sync release success.");
                        } catch (KDBizException e) {
                            log.info("mainsubmodel sync release bizrule has exception.");
                            log.error(e);
                            //记录业务规则失败提示信息
                            DMMainSubImportParam mainSubImportParam = importParam.getMainSubImportParam();
                            // Errors are grouped by form id, then by rule number, into a set, so
                            // an identical message for one rule is stored once.
                            Map<String, Set<String>> longSetMap = mainSubImportParam.getErrorTransFormDataDesc().computeIfAbsent(DataModelTransEnum.bizruleset.getFormID(), t -> new HashMap<>(16));
                            String number = idNumberMap.get(hasSaveRuleId);
                            Set<String> strings = longSetMap.computeIfAbsent(number, t -> new HashSet<>(16));
                            strings.add(e.getMessage());
                            toDeleteRuleIds.add(hasSaveRuleId);
                        } catch (Exception e) {
                            log.info("mainsubmodel sync release bizrule exception.");
                            log.error(e);
                        }
                    }
                    // Deletion runs once, after all releases, and is scoped to the target model
                    // id. If it throws, the error is logged and the rules remain.
                    if (CollectionUtils.isNotEmpty(toDeleteRuleIds)) {
                        try {
                            RuleUtils.deleteRule(importParam.getToModelID(), toDeleteRuleIds);
                        } catch (Exception e) {
                            log.info("mainsubmodel sync delete bizrule exception.");
                            log.error(e);
                        }
                    }
                }

            }
        }
    }

    /**
     * Hook that the base import calls before committing its transaction; it hands the whole import
     * parameters to MainSubModelUtil.
     */
    @Override
    protected void beforeCommitTrans(DataModelImportParam importParam) {
        MainSubModelUtil.getInstance().modifyMainModel(importParam);
    }
}
