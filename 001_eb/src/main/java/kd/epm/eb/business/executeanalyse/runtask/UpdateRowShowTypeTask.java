/*
 * Changes the display text of the dimension columns in a range of "entryentity1" grid rows from
 * one member show type to another, and refreshes the member property columns for the new type. For
 * each row and each dimension column it reads the stored member id, looks the member up in the
 * model cache and swaps the old rendering of the member for the new one inside the "_text" column.
 * The latch is counted down in finally, once per task, so the caller can wait for all slices to
 * finish.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

public class UpdateRowShowTypeTask implements Runnable {

    private IFormView formView = null;
    private IModelCacheHelper modelCacheHelper = null;
    /**
     * startIndex and endIndex are used directly as grid row numbers, a half-open range.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    private CountDownLatch countDownLatch = null;
    private int curThreadIndex = 0;
    /**
     * curShowType is the rendering that is in the text now; showType is the rendering that
     * replaces it.
     */
    private MemberShowType curShowType = null;
    private MemberShowType showType = null;
    /**
     * Maps each grid control key to its dimension number.
     */
    private Map<String,String> rowDimKeyMap = null;
    private Map<String,List<PropertyObj>> dimProperties = null;

    private static final Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);

    public UpdateRowShowTypeTask(IFormView formView, IModelCacheHelper modelCacheHelper, CountDownLatch countDownLatch,
                                 Map<String,String> rowDimKeyMap, Map<String,List<PropertyObj>> dimProperties,
                                 MemberShowType curShowType, MemberShowType showType, int startIndex, int endIndex, int curThreadIndex) {
        this.formView = formView;
        this.modelCacheHelper = modelCacheHelper;
        this.countDownLatch = countDownLatch;
        this.rowDimKeyMap = rowDimKeyMap;
        this.curShowType = curShowType;
        this.showType = showType;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.curThreadIndex = curThreadIndex;
        this.dimProperties = dimProperties;
    }

    @Override
    public void run() {

        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        try {
            for (int i = startIndex; i < endIndex; i++) {
                // 遍历所有维度列，获取数据
                for (Map.Entry<String, String> entry : rowDimKeyMap.entrySet()) {
                    String controlKey = entry.getKey();
                    String dimNumber = entry.getValue();
                    // The row and its property collection are fetched again for each dimension
                    // column of the same row.
                    DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity1", i);
                    DataEntityPropertyCollection properties = rowEntity.getDataEntityType().getProperties();
                    String memberObj = rowEntity.getString(controlKey);
                    // Cells without a member id, and ids with no member in the cache, keep their
                    // current text.
                    if (StringUtils.isEmpty(memberObj)) {
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(dimNumber, Long.parseLong(memberObj));
                    if (member == null) {
                        continue;
                    }
                    kd.epm.eb.common.model.Member member1 = kd.epm.eb.common.model.Member.loadFormCache(member);
                    String showValue = rowEntity.getString(controlKey+"_text");
                    // Only the old rendering's substring is replaced, so any other text in the
                    // cell, such as indentation built from the level, is kept; if the old
                    // rendering is not found, the text stays the same.
                    showValue = showValue.replace(instance.getMemberShowValue(member1,curShowType),instance.getMemberShowValue(member1,showType));
                    rowEntity.set(controlKey+"_text",showValue);
                    if (dimProperties != null)
                    {
                        List<PropertyObj> propertyObjs = dimProperties.get(dimNumber);
                        if (CollectionUtils.isNotEmpty(propertyObjs))
                        {
                            for (PropertyObj propertyObj : propertyObjs)
                            {
                                String propertyControlKey = "rowdimprop_" + propertyObj.getId();
                                CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(dimNumber,
                                        propertyObj.getNumber(),
                                        member.getNumber());
                                // A property is written only when the member has a value for it
                                // and the grid has its "rowdimprop_" column.
                                if (propertyValue != null && properties.containsKey(propertyControlKey)) {
                                    String dimPropShowValue = instance.getDimPropShowValue(propertyValue,showType);
                                    rowEntity.set(propertyControlKey,dimPropShowValue);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception ends the whole slice; the rows already updated keep their new text.
            String errInfo = "updateRowShowTypeProPool-%s: %s";
            log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
        }
        finally
        {
            countDownLatch.countDown();
        }
    }
}
