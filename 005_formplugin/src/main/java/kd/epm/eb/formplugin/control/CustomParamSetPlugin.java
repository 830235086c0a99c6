/*
 * Lets a user choose, per bill, which of a fixed set of display parameters are hidden. The choice
 * is stored as a JSON map of key to 0 or 1 in eb_custom_param. On new data, afterCreateNewData
 * reads the bill id from the custom parameters and keeps it in the page cache. It then merges any
 * saved JSON onto the defaults and builds one entry row per key with a localized name. Clicking
 * save reads the rows back, updates or creates the bill's record, logs the operation and closes
 * the view. Save depends on afterCreateNewData having cached the bill first.
 */
package kd.epm.eb.formplugin.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class CustomParamSetPlugin extends AbstractFormPlugin {
    /**
     * Filled lazily on the first getCustomShowParamMap call and kept per plugin instance. Its
     * HashMap order is irrelevant because row order comes from the JSON maps.
     */
    private final Map<String, String> showParamMap = new HashMap<>();

    /**
     * Maps each of the 22 parameter keys used in the default JSON to its localized label, filling
     * the map only while it is empty. A key with no entry here yields a null paramname.
     */
    public Map<String, String> getCustomShowParamMap() {
        if (showParamMap.isEmpty()) {
            showParamMap.put("modelname", ResManager.loadKDString("体系", "CustomParamSetPlugin_1", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("rorgunit", ResManager.loadKDString("预算组织", "CustomParamSetPlugin_2", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("account", ResManager.loadKDString("预算科目", "CustomParamSetPlugin_3", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("version", ResManager.loadKDString("版本", "CustomParamSetPlugin_4", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("currency", ResManager.loadKDString("币别", "CustomParamSetPlugin_5", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("period", ResManager.loadKDString("期间", "CustomParamSetPlugin_6", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("changetype", ResManager.loadKDString("变动类型", "CustomParamSetPlugin_7", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("auditTrail", ResManager.loadKDString("线索", "CustomParamSetPlugin_8", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("allmember", ResManager.loadKDString("辅助维度", "CustomParamSetPlugin_9", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("groupname", ResManager.loadKDString("匹配规则组", "CustomParamSetPlugin_22", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("controltype", ResManager.loadKDString("控制方式", "CustomParamSetPlugin_10", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("isgroup", ResManager.loadKDString("分组状态", "CustomParamSetPlugin_11", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("coefficient", ResManager.loadKDString("柔性系数", "CustomParamSetPlugin_12", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("isbeyond", ResManager.loadKDString("允许超预算", "CustomParamSetPlugin_13", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("budget", ResManager.loadKDString("预算数", "CustomParamSetPlugin_14", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("realbudget", ResManager.loadKDString("预算编制数", "CustomParamSetPlugin_15", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("actual", ResManager.loadKDString("实际数", "CustomParamSetPlugin_16", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("acturechanges", ResManager.loadKDString("初始化实际数", "CustomParamSetPlugin_17", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("budgetoccupation", ResManager.loadKDString("在途调减数", "CustomParamSetPlugin_18", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("occupation", ResManager.loadKDString("占用数", "CustomParamSetPlugin_19", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("execute", ResManager.loadKDString("执行数", "CustomParamSetPlugin_20", "epm-eb-formplugin", new Object[0]));
            showParamMap.put("balane", ResManager.loadKDString("可用预算余额", "CustomParamSetPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        return showParamMap;
    }

    public CustomParamSetPlugin() {
    }

    @Override
    public void registerListener(final EventObject e) {
        // Only the save button gets a click listener, and click acts only on that key.
        String[] lis = new String[]{"save"};
        this.addClickListeners(lis);
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Clears existing rows so the rebuild below does not append to rows left from before.
        this.getModel().deleteEntryData("entryentity");
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters the grid stays empty and no bill is put into the page cache.
        if (params == null || params.isEmpty()) {
            return;
        }

        // The "bill" value must have a string form that parses as a long, such as 1001 or "1001".
        // Otherwise Long.parseLong throws NumberFormatException.
        long bill = Long.parseLong(String.valueOf(params.get("bill")));
        // Stored as a string in the page cache so that the later save click, a separate request,
        // can read it back.
        getPageCache().put("bill", String.valueOf(bill));
        QFilter qFilter = new QFilter("bill", "=", bill);

        // queryOne gives null when the bill has no saved settings, and the defaults are then used
        // unchanged.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_custom_param", "paramjson", qFilter.toArray());

        // Default hide flags, with key order here setting row order. The newline inside the text
        // is whitespace between JSON tokens.
        String defaultShowJson = "{\"modelname\":1,\"rorgunit\":0,\"account\":0,\"version\":1,\"currency\":1,\"period\":0,\"changetype\":1,\"auditTrail\":1,\"allmember\":0,\"groupname\":0,\"controltype\":0,\"isgroup\":1,\"coefficient\":1,\"isbeyond\":0,\"budget\":0,\"realbudget\":1\n"
                + ",\"actual\":1,\"acturechanges\":0,\"budgetoccupation\":0,\"occupation\":0,\"execute\":0,\"balane\":0}";

        // Parsing into a LinkedHashMap keeps the key order of the JSON text.
        LinkedHashMap<String, Integer> param = JSONObject.parseObject(defaultShowJson, new TypeReference<LinkedHashMap<String, Integer>>() {
        }, new Feature[0]);
        LinkedHashMap<String, Integer> customParams = null;
        if (dynamicObject != null) {
            String showParamJson = dynamicObject.getString("paramjson");
            customParams = JSONObject.parseObject(showParamJson, new TypeReference<LinkedHashMap<String, Integer>>() {
            }, new Feature[0]);

        }
        if (customParams != null) {
            // keep the default key order and fill keys missing from the saved settings with their defaults
            LinkedHashMap<String, Integer> backup = customParams;
            customParams = new LinkedHashMap<>();
            Integer value = null;
            // Walks the default keys only, so saved keys not among the defaults are dropped. For
            // example, saved {"account":1,"old":0} gives all 22 default keys with account=1, every
            // other key at its default, and no "old".
            for (Map.Entry<String, Integer> paramkey : param.entrySet()) {
                value = backup.get(paramkey.getKey());
                if (value == null) {
                    value = paramkey.getValue();
                }
                customParams.put(paramkey.getKey(), value);
            }

        } else {
            // With no saved record, the defaults become the rows directly.
            customParams = param;
        }
        // All rows are created up front and then filled by index 0 to size-1 in map iteration
        // order, so the row count always equals the number of keys.
        this.getModel().batchCreateNewEntryRow("entryentity", customParams.size());
        int rowId = 0;
        for (Map.Entry<String, Integer> entry : customParams.entrySet()) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowId);
            entryRowEntity.set("paramkey", entry.getKey());
            entryRowEntity.set("paramname", this.getCustomShowParamMap().get(entry.getKey()));
            // The 0 or 1 integer goes into the hide field, and save reads it back with getBoolean.
            entryRowEntity.set("hide", entry.getValue());
            rowId++;
        }
        // Refreshes the grid so the client shows values set directly on the row entities.
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "save":
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Map<String, Integer> paramMap = new LinkedHashMap<String, Integer>(32);
                for (DynamicObject dynamicObject : entryEntity) {
                    // true becomes 1 and anything else 0. The LinkedHashMap keeps grid order in
                    // the JSON, and if two rows share a key, the later row's value wins.
                    paramMap.put(dynamicObject.getString("paramkey"), dynamicObject.getBoolean("hide") ? 1 : 0);
                }
                String paramStr = JSON.toJSONString(paramMap);
                // Reads the bill cached by afterCreateNewData.
                long bill = Long.parseLong(getPageCache().get("bill"));
                QFilter qFilter1 = new QFilter("bill", "=", bill);
                // Loads only bill and paramjson to find the one settings record for this bill.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_custom_param", "bill,paramjson", qFilter1.toArray());
                // An existing record has its JSON replaced. Otherwise a new record is built with a
                // fresh global id.
                if (dynamicObject != null) {
                    dynamicObject.set("paramjson", paramStr);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                } else {
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custom_param");
                    newDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    newDynamicObject.set("bill", bill);
                    newDynamicObject.set("paramjson", paramStr);
                    SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
                }
                // Records the save in the operation log under this form's app and entity numbers.
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), ResManager.loadKDString("保存", "BillFieldAddPlugin_18", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("保存成功", "BillFieldAddPlugin_15", "epm-eb-formplugin", new Object[0]));
                // Closes the dialog once the settings are written.
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
