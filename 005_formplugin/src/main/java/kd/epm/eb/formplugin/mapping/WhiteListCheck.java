/*
 * Validates one control-list (white list) object and collects every problem in a CheckResult
 * instead of stopping at the first one. Whole-object problems (null object, number rule, empty
 * bill or empty entries) are appended with row -1, and per-entry problems carry the entry's
 * 1-based row. Entry checks cover the required biztype and biznumber, a 50-character limit on the
 * text fields, the rules for auxiliary (ext) fields that depend on the useextbiz flag, and
 * uniqueness of the key built by getWhiteKey.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * @Description 控制名单检查
 */
class WhiteListCheck {

    /**
     * Character limit applied separately to each type, number and name field of an entry.
     */
    private static final int MAX_STR_LENGTH = 50;


    /**
     * srcEntrySize shifts the row number shown in messages: with srcEntrySize 3, the fifth entry
     * is appended as row 5 but its text reads row 2. A null object returns at once with a single
     * row -1 message; otherwise every check runs and the messages accumulate.
     */
    public CheckResult validate(DynamicObject whiteList, int srcEntrySize) {

        CheckResult result = new CheckResult();

        if (whiteList == null) {
            result.append(ResManager.loadKDString("数据对象不能为空。", "WhiteListPlugin_6",
                    "epm-eb-formplugin", new Object[0]), -1);
            return result;
        }

        // 1.number
        String number = whiteList.getString("number");
        // Any non-empty text from the number rule check is added as a row -1 message.
        String check = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(check)) {
            result.append(check, -1);
        }
        // 2.bill
        DynamicObjectCollection bill = whiteList.getDynamicObjectCollection("bill");
        if (bill == null || bill.isEmpty()) {
            result.append(ResManager.loadKDString("白名单单据不能为空。", "WhiteListPlugin_19",
                    "epm-eb-formplugin", new Object[0]), -1);
        }

        // 3.entryentity 主业务基础资料分录必填
        DynamicObjectCollection entries = whiteList.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            result.append(ResManager.loadKDString("控制名单分录不能为空。", "WhiteListPlugin_0",
                    "epm-eb-formplugin", new Object[0]), -1);
        } else {
            // 是否开启使用辅助业务基础资料
            boolean useExtData = whiteList.getBoolean("useextbiz");

            // 分录唯一键值
            Set<String> whiteKey = Sets.newHashSetWithExpectedSize(entries.size());

            // 检查分录数据
            int entrySize = entries.size();
            for (int i = 0; i < entrySize; i++) {
                DynamicObject entry = entries.get(i);

                // 行开始为1
                int rowIndex = i + 1;
                // Example: with i = 4 and srcEntrySize 3, rowIndex is 5 and tipRowIndex is 2.
                int tipRowIndex = rowIndex - srcEntrySize;

                // 业务基础资料类型不能为空
                if (StringUtils.isEmpty(entry.getString("biztype"))) {
                    result.append(ResManager.loadResFormat("第%1行的业务基础资料类型不能为空",
                            "WhiteListPlugin_18", "epm-eb-formplugin",
                            new Object[] { tipRowIndex }), rowIndex);
                } else {
                    // Type, number and name are each checked against the limit on their own, so
                    // one row can produce several messages.
                    if (StringUtils.isNotEmpty(entry.getString("biztype")) && entry.getString("biztype").length() > MAX_STR_LENGTH) {
                        result.append(ResManager.loadResFormat("第%1行的业务基础资料类型长度不能超过50个字符",
                                "WhiteListPlugin_9", "epm-eb-formplugin", new Object[] { tipRowIndex }), rowIndex);
                    }

                    // 业务基础资料编码不能为空
                    String key = entry.getString("biznumber");
                    // An empty or over-long biznumber is reported, but the entry still takes part
                    // in the duplicate check below.
                    if (StringUtils.isEmpty(key)) {
                        result.append(ResManager.loadResFormat("第%1行的业务基础资料编码不能为空",
                                "WhiteListPlugin_3", "epm-eb-formplugin",
                                new Object[] { tipRowIndex }), rowIndex);
                    } else if (key.length() > MAX_STR_LENGTH) {
                        result.append(ResManager.loadResFormat("第%1行的业务基础资料编码长度不能超过50个字符",
                                "WhiteListPlugin_10", "epm-eb-formplugin",
                                new Object[] { tipRowIndex }), rowIndex);
                    }
                    if (StringUtils.isNotEmpty(entry.getString("bizname")) && entry.getString("bizname").length() > MAX_STR_LENGTH) {
                        result.append(ResManager.loadResFormat("第%1行的业务基础资料名称长度不能超过50个字符",
                                "WhiteListPlugin_11", "epm-eb-formplugin",
                                new Object[] { tipRowIndex }), rowIndex);
                    }

                    // 白名单未开启使用辅助业务基础资料
                    boolean extBizExistFlag = StringUtils.isNotEmpty(entry.getString("extbiztype")) ||
                            StringUtils.isNotEmpty(entry.getString("extbiznumber")) ||
                            StringUtils.isNotEmpty(entry.getString("extbizname"));
                    // With ext data off, filling any one of the three ext fields is an error, and
                    // the message names the entry's biznumber rather than its row.
                    if (!useExtData && extBizExistFlag) {
                        result.append(ResManager
                                .loadResFormat(
                                        "白名单未开启使用辅助业务基础资料，分录业务基础资料编码(%1)的辅助业务基础资料不允许引入",
                                        "WhiteListPlugin_20", "epm-eb-formplugin",
                                        new Object[] { entry.getString("biznumber") }), rowIndex);
                    }

                    // 辅助业务基础资料类型
                    if (useExtData) {
                        String bizType = entry.getString("biztype");
                        String extBizType = entry.getString("extbiztype");
                        // 业务基础资料类型与辅助业务基础资料类型不能为同一个业务基础资料
                        if (StringUtils.isNotEmpty(extBizType) && bizType.equals(extBizType)) {
                            result.append(ResManager.loadResFormat("第%1行的业务基础资料与辅助业务基础资料不能相同",
                                    "WhiteListPlugin_4", "epm-eb-formplugin",
                                    new Object[] { tipRowIndex }), rowIndex);
                        }
                        if (StringUtils.isNotEmpty(entry.getString("extbiztype")) && entry.getString("extbiztype").length() > MAX_STR_LENGTH) {
                            result.append(ResManager.loadResFormat("第%1行的辅助业务基础资料类型长度不能超过50个字符",
                                    "WhiteListPlugin_12", "epm-eb-formplugin",
                                    new Object[] { tipRowIndex }), rowIndex);
                        }
                        if (StringUtils.isNotEmpty(entry.getString("extbiznumber")) && entry.getString("extbiznumber").length() > MAX_STR_LENGTH) {
                            result.append(ResManager.loadResFormat("第%1行的辅助业务基础资料编码长度不能超过50个字符",
                                    "WhiteListPlugin_13", "epm-eb-formplugin",
                                    new Object[] { tipRowIndex }), rowIndex);
                        }
                        if (StringUtils.isNotEmpty(entry.getString("extbizname")) && entry.getString("extbizname").length() > MAX_STR_LENGTH) {
                            result.append(ResManager.loadResFormat("第%1行的辅助业务基础资料名称长度不能超过50个字符",
                                    "WhiteListPlugin_14", "epm-eb-formplugin",
                                    new Object[] { tipRowIndex }), rowIndex);
                        }

                        // 选择辅助业务基础资料类型，辅助业务基础资料成员必填
                        if (StringUtils.isNotEmpty(extBizType)
                                && StringUtils.isEmpty(entry.getString("extbiznumber"))) {
                            result.append(ResManager.loadResFormat("第%1行请选择对应的辅助业务基础资料成员",
                                    "WhiteListPlugin_41", "epm-eb-formplugin",
                                    new Object[] { tipRowIndex }), rowIndex);
                        }
                    }

                    // key唯一
                    key = getWhiteKey(entry, useExtData);
                    // Set.add returns false for a key already present, so the first occurrence
                    // passes and each later one is reported on its own row. For example, three
                    // entries with biznumber A give messages for rows 2 and 3 only.
                    if (!whiteKey.add(key)) {
                        // The message names the ext number only when it is part of the key.
                        if (useExtData && StringUtils.isNotEmpty(entry.getString("extbiznumber"))) {
                            check = ResManager.loadResFormat(
                                    "分录业务基础资料编码(%1)及辅助业务基础资料编码(%2)重复，请检查。",
                                    "WhiteListPlugin_1", "epm-eb-formplugin",
                                    new Object[] { entry.getString("biznumber"),
                                            entry.getString("extbiznumber") });
                        } else {
                            check = ResManager.loadResFormat("分录业务基础资料编码(%1)重复，请检查。",
                                    "WhiteListPlugin_2", "epm-eb-formplugin",
                                    new Object[] { entry.getString("biznumber") });
                        }
                        result.append(check, rowIndex);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the uniqueness key as biznumber alone, or as biznumber@extbiznumber when ext data is
     * on and the entry has an ext number (A with B gives A@B). So A with ext B and A with ext C
     * are distinct, while with ext data off two rows with A are duplicates whatever their ext
     * fields hold.
     */
    public String getWhiteKey(DynamicObject white, boolean useExtBiz) {
        if (useExtBiz && StringUtils.isNotEmpty(white.getString("extbiznumber"))) {
            return white.getString("biznumber") + '@' + white.getString("extbiznumber");
        } else {
            return white.getString("biznumber");
        }
    }

}
