/*
 * Two entry points apply the same rules in different shapes. checkBillInfos parses the encoded row
 * strings of many bills and appends the messages to each bill's errorInfo. checkEditForm reads the
 * numbered period columns of the one open bill and reports through the form view. Both build the
 * group sums in insertion order and pass them to checkGroupSums only for transfers. In the list
 * check, one map of combinations spans every bill of a call, so the order of the bills decides
 * which bill is named as the earlier one.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * Submit checks shared by the adjustment (CheckAdjustment) and transfer (CheckAdjust) bills.
 * <p>
 * Every detail row must keep a final budget of at least zero (budget + adjustment), a dimension
 * combination may appear only once among the bills checked together, and for a transfer the
 * amounts of each transfer group must add up to zero.
 * <p>
 * In the list check a bill is described by its header dimension string and its detail row strings
 * "member|member|...|(group@budget@adjust@final)"; the errors of a bill are written to its
 * errorInfo, each followed by a two-character separator.
 */
final class AdjustCheckSupport {

    /**
     * This is appended after every message, including the last one, so a non-empty errorInfo
     * message ends with it.
     */
    static final String ERROR_SEPARATOR = "; ";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * This is the upper bound of the numbered period columns read per row; the loop stops earlier
     * at the first missing adjadjustdata column.
     */
    private static final int PERIOD_GROUP_COUNTS = 19;
    /**
     * A passing edit-form check shows a success notice only for this toolbar key; other callers
     * get nothing on success.
     */
    private static final String ADJUST_CHECK = "adjustcheck";

    private AdjustCheckSupport() {
    }

    /**
     * Checks the bills of the list submit; bills with ids outside onlyBillIds (when given) are not
     * checked.
     */
    static void checkBillInfos(DynamicInfoCollection billInfos, boolean transfer, Set<String> onlyBillIds) {
        // Null input checks nothing and leaves every bill untouched.
        if (billInfos == null || billInfos.getValues() == null) {
            return;
        }
        // dimension combination -> bill number of its first occurrence
        Map<String, String> usedCombinations = new HashMap<>(64);
        for (DynamicInfoCollection.InfoObject info : billInfos.getValues()) {
            String billId = asString(info.getValueByPropName("billId"));
            if (onlyBillIds != null && !onlyBillIds.contains(billId)) {
                continue;
            }
            String billNo = asString(info.getValueByPropName("billno"));
            String headDimStr = asString(info.getValueByPropName("headDimStr"));
            Object rowsObj = info.getValueByPropName("entityDimStrs");
            List<String> errors = new ArrayList<>(4);
            Map<String, BigDecimal> groupSums = new LinkedHashMap<>(8);
            Set<String> billCombinations = new HashSet<>(16);
            if (rowsObj instanceof List) {
                for (Object rowObj : (List<?>) rowsObj) {
                    if (rowObj == null) {
                        continue;
                    }
                    String rowStr = rowObj.toString();
                    // For "A|B|(g1@100@-30@70)", dims becomes "A|B" and amounts becomes
                    // "g1@100@-30@70". A row without "|(" is all dimensions, with zero amounts and
                    // no group.
                    int pos = rowStr.lastIndexOf("|(");
                    String dims = pos < 0 ? rowStr : rowStr.substring(0, pos);
                    String amounts = pos < 0 ? "" : rowStr.substring(pos + 2, rowStr.endsWith(")") ? rowStr.length() - 1 : rowStr.length());
                    // Limit -1 keeps trailing empty parts, so "g1@@" still yields three parts;
                    // amounts that are empty, "null" or not numeric count as zero.
                    String[] parts = amounts.split("@", -1);
                    String group = parts.length > 0 ? parts[0] : null;
                    BigDecimal budget = parts.length > 1 ? toDecimal(parts[1]) : BigDecimal.ZERO;
                    BigDecimal adjust = parts.length > 2 ? toDecimal(parts[2]) : BigDecimal.ZERO;
                    // The header string is prefixed, so equal row dimensions under different
                    // headers are not duplicates.
                    String combination = headDimStr + "|" + dims;
                    // A repeat within the same bill is reported with the bill-internal message and
                    // skips the cross-bill lookup.
                    if (!billCombinations.add(combination)) {
                        addError(errors, ResManager.loadResFormat("调整明细存在重复的维度组合“%1”", "AdjustCheckSupport_0", "epm-eb-formplugin", dims));
                    } else {
                        // putIfAbsent keeps the first bill number, so a later info with the same
                        // bill number is not reported against itself.
                        String otherBill = usedCombinations.putIfAbsent(combination, billNo);
                        if (otherBill != null && !otherBill.equals(billNo)) {
                            addError(errors, ResManager.loadResFormat("维度组合“%1”与单据“%2”重复", "AdjustCheckSupport_1", "epm-eb-formplugin", dims, otherBill));
                        }
                    }
                    // The fourth amount is not read; the final budget is recomputed, e.g. budget
                    // 100 with adjust -130 gives -30 and fails.
                    if (budget.add(adjust).compareTo(BigDecimal.ZERO) < 0) {
                        addError(errors, ResManager.loadResFormat("维度组合“%1”调整后预算数小于0", "AdjustCheckSupport_2", "epm-eb-formplugin", dims));
                    }
                    // Rows whose group is empty or the literal "null" are left out of the balance
                    // check.
                    if (transfer && group != null && !group.isEmpty() && !"null".equals(group)) {
                        groupSums.merge(group, adjust, BigDecimal::add);
                    }
                }
            }
            if (transfer) {
                // This runs after all rows, so each sum covers the whole bill.
                checkGroupSums(groupSums, errors);
            }
            if (!errors.isEmpty()) {
                // New errors are appended to any existing errorInfo text rather than replacing it.
                StringBuilder message = new StringBuilder(ResManager.loadKDString("：", "AdjustCheckSupport_3", "epm-eb-formplugin"));
                for (String error : errors) {
                    message.append(error).append(ERROR_SEPARATOR);
                }
                Object old = info.getValueByPropName("errorInfo");
                info.setValueByPropName("errorInfo", old == null ? message.toString() : old + message.toString());
            }
        }
    }

    /**
     * Ids of the bills, as strings.
     */
    static Set<String> billIds(DynamicObject[] bills) {
        // A null array gives null, which checkBillInfos treats as no filter, so every bill is then
        // checked.
        if (bills == null) {
            return null;
        }
        Set<String> ids = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill != null) {
                // Null entries are skipped; ids are compared as strings with the billId of the
                // bill infos.
                ids.add(String.valueOf(bill.getPkValue()));
            }
        }
        return ids;
    }

    /**
     * Checks the bill open in the edit form and shows the result; returns whether there are errors.
     */
    static boolean checkEditForm(IDataModel dataModel, Object view, String itemClickBar, boolean transfer) {
        List<String> errors = new ArrayList<>(8);
        // With no model or no entry rows there are no row errors, and for a transfer the empty
        // group map passes too.
        DynamicObjectCollection rows = dataModel == null ? null : dataModel.getEntryEntity(ENTRY_ENTITY);
        Map<String, BigDecimal> groupSums = new LinkedHashMap<>(8);
        if (rows != null) {
            int rowNum = 0;
            for (DynamicObject row : rows) {
                rowNum++;
                // The group is read once per row, but the adjustments of every period column of
                // that row are added to it.
                String group = hasProperty(row, "adjgroupnum") ? row.getString("adjgroupnum") : null;
                for (int i = 1; i <= PERIOD_GROUP_COUNTS; i++) {
                    // Period columns are read from 1 upward; the first missing one ends the row,
                    // so later columns are never read.
                    if (!hasProperty(row, "adjadjustdata" + i)) {
                        break;
                    }
                    BigDecimal adjust = nvl(row.getBigDecimal("adjadjustdata" + i));
                    // A missing budget column counts as zero, so only a negative adjustment then
                    // fails.
                    BigDecimal budget = hasProperty(row, "adjbudgetdata" + i) ? nvl(row.getBigDecimal("adjbudgetdata" + i)) : BigDecimal.ZERO;
                    if (budget.add(adjust).compareTo(BigDecimal.ZERO) < 0) {
                        // Row and period numbers are 1-based: in row 2, period 3, budget 50 with
                        // adjust -80 gives -30 and reports row 2, period 3.
                        errors.add(ResManager.loadResFormat("第%1行第%2个期间调整后预算数小于0", "AdjustCheckSupport_4", "epm-eb-formplugin", rowNum, i));
                    }
                    // Unlike the list check, the text "null" is not excluded here.
                    if (transfer && group != null && !group.isEmpty()) {
                        groupSums.merge(group, adjust, BigDecimal::add);
                    }
                }
            }
        }
        if (transfer) {
            checkGroupSums(groupSums, errors);
        }
        IFormView formView = view instanceof IFormView ? (IFormView) view : null;
        if (!errors.isEmpty()) {
            if (formView != null) {
                // All messages are joined by newlines into one notification; without a view the
                // errors show only in the return value.
                formView.showErrorNotification(String.join("\n", errors));
            }
            return true;
        }
        if (formView != null && ADJUST_CHECK.equals(itemClickBar)) {
            formView.showSuccessNotification(ResManager.loadKDString("检查通过。", "AdjustCheckSupport_5", "epm-eb-formplugin"));
        }
        return false;
    }

    private static void checkGroupSums(Map<String, BigDecimal> groupSums, List<String> errors) {
        for (Map.Entry<String, BigDecimal> entry : groupSums.entrySet()) {
            // compareTo ignores scale, so 0.00 counts as balanced; e.g. +100 and -100 in group g1
            // sum to zero and pass.
            if (entry.getValue().compareTo(BigDecimal.ZERO) != 0) {
                addError(errors, ResManager.loadResFormat("调剂组号“%1”的调剂数合计不为0", "AdjustCheckSupport_6", "epm-eb-formplugin", entry.getKey()));
            }
        }
    }

    private static void addError(List<String> errors, String error) {
        // Identical texts are kept once, so a combination repeated three times in one bill is
        // reported once.
        if (!errors.contains(error)) {
            errors.add(error);
        }
    }

    private static boolean hasProperty(DynamicObject row, String name) {
        // This is true only when the row's type declares the property, so one routine can read
        // bills that have fewer columns.
        return row.getDynamicObjectType().getProperties().containsKey(name);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal toDecimal(String text) {
        // Blank text or the literal "null" counts as zero.
        if (text == null || text.isEmpty() || "null".equals(text)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String asString(Object value) {
        return value == null ? "" : value.toString();
    }
}
