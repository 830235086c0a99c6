/*
 * Checks the data rows of a fixed report sheet before saving, looking for rows whose dimension
 * combination or value is incomplete and for rows that share the same dimension combination. A
 * Builder sets up the checker with the form view, the cells to save, the area manager, the
 * combinations already loaded and the refreshed rows. validate() scans the sheet, collects the
 * flagged row numbers in two joiners, and adds a one-cell background style for each flagged cell.
 * joinerRepeatHandler() must run before isFromItemClickSave() so that duplicate pairs reach
 * joinerRepeat. The save check then writes the cells and styles to the page cache and shows a
 * confirmation, returning false so the save does not go ahead.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * @description: 校验重复行，维度组合为空
 */
public class FixReportProcessValidate {


    /**
     * multiAreaManager
     */
    private MultiAreaManager multiAreaManager;

    /**
     * 维度组合为空的行
     */
    private StringJoiner joinerGroup;

    /**
     * 重复行
     */
    private StringJoiner joinerRepeat;

    /**
     * 需要标红的单元格
     */
    private List<AreasStyle> areasStyleList;


    /**
     * iFormView
     */
    private IFormView iFormView;
    /**
     * 保存时写入缓存的单元格
     */
    private List<BGCell> cells = new LinkedList<>();

    /**
     * 重复的行
     */
    private Set<String> strSet = new HashSet<>();

    /**
     * 已经加载的行
     */
    private Set<String> loadNumberSet = new HashSet<>();

    /**
     * 刷新行Set
     */
    protected Set<Integer> refreshedRows = new HashSet<>(16);

    /**
     * Separates the row numbers listed in the user-facing messages.
     */
    private static final String SPLIT_01 = "、";

    /**
     * Joins member numbers into a row's combination key. In the repeat check the row index is
     * appended as the last segment, and repeatMapHandler removes it with lastIndexOf.
     */
    private static final String SPLIT_02 = "#";

    /**
     * Joins the two 1-based row numbers of a duplicate pair, for example "6&9".
     */
    private static final String SPLIT_03 = "&";

    /**
     * Background colour for cells in duplicate rows.
     */
    public static final String BACK_COLOR = "#FF8888";

    /**
     * Background colour for blank cells in incomplete rows.
     */
    public static final String BACK_COLOR_FFF = "#FFA07A";


    /**
     * Page cache key for the serialized cell list written on a button-triggered save.
     */
    public static final String REPEAT_CELLS_CACHE_KEY = "repeat_cells_CacheKey";

    public static final String REFRESH_BOOLEAN_CACHEKEY = "refresh_boolean_CacheKey";

    /**
     * Page cache key for the serialized style list, written only when some row was flagged.
     */
    public static final String AREA_STYLE_LIST_CACHE_KEY = "areaStyleListCacheKey";


    /**
     * Identifier for the confirm callback, used both in the listener and in the cached callback
     * string.
     */
    public static final String REPEAT_CONFIRM = "repeat_confirm";

    public static class Builder {
        /**
         * Each setter changes this single instance directly, so build() returns the same object
         * and does not copy it.
         */
        private FixReportProcessValidate validate;

        /**
         * Creates fresh joiners and a fresh style list. The given cells list is kept as it is and
         * is serialized later during the save check.
         */
        Builder(IFormView iFormView, List<BGCell> cells) {
            validate = new FixReportProcessValidate();
            validate.joinerGroup = new StringJoiner(SPLIT_01);
            validate.joinerRepeat = new StringJoiner(SPLIT_01);
            validate.areasStyleList = new ArrayList<>(16);
            validate.iFormView = iFormView;
            validate.cells = cells;

        }

        /**
         * Must be set before validate(), which reads the sheet, the value area and the row
         * partition dimensions from it.
         */
        Builder multiAreaManager(MultiAreaManager multiAreaManager) {
            validate.multiAreaManager = multiAreaManager;
            return this;
        }

        /**
         * Holds combination keys that are already loaded. A row whose key is in this set and that
         * has a full set of dimensions skips the emptiness check.
         */
        Builder loadNumberSet(Set<String> loadNumberSet) {
            validate.loadNumberSet = loadNumberSet;
            return this;
        }

        /**
         * The emptiness check only looks at rows whose row_start plus sheet row is in this set.
         * The duplicate check ignores this set.
         */
        Builder refreshedRows(Set<Integer> refreshedRows) {
            validate.refreshedRows = refreshedRows;
            return this;
        }

        public FixReportProcessValidate build() {
            return validate;
        }

    }

    /**
     * Both checks append to the same areasStyleList, so a cell can receive both an orange style
     * and a red style.
     */
    public void validate() {
        //校验维度组合或数值为空的行
        validateDimensionGroup(multiAreaManager, joinerGroup, areasStyleList);
        //校验重复的行
        validateDimensionGroupRepeat(multiAreaManager, areasStyleList);
    }


    /**
     * 保存时校验是否存在行重复、行充行为空
     *
     * @return false 保存失败，toast确认框  true:保存成功
     */
    boolean isFromItemClickSave() {
        // Checks only run when this flag is "true". In every other case the method returns true
        // and leaves the cache untouched.
        String isFromSave = getView().getPageCache().get("isFromItemClickSave");
        //是否是点击按钮触发的保存
        if ("true".equals(isFromSave)) {
            // The flag is cleared so that a later save not started by the button skips these
            // checks.
            getView().getPageCache().put("isFromItemClickSave", null);

            //把单元格列表序列化后存入pagecache
            String cellsStr = SerializationUtils.serializeToBase64(cells);
            // The cells are cached before any problem is detected, so they are stored even when
            // the method returns true.
            getView().getPageCache().put(REPEAT_CELLS_CACHE_KEY, cellsStr);
            //是否存在行充行为空
            boolean bol1 = joinerGroup.length() != 0;
            //是否存在行重复
            boolean bol2 = joinerRepeat.length() != 0;
            // Either problem stops the save. Both branches serialize the same complete style list,
            // which includes the styles from both checks.
            if (bol1 || bol2) {
                StringBuilder stringBuilder = new StringBuilder();
                if (bol1) {
                    String groupStr = ResManager.loadResFormat("存在维度组合或数值为空的行：%1", "FixReportProcess_19", "epm-eb-formplugin", new Object[]{joinerGroup.toString()});
                    stringBuilder.append(groupStr).append("\n");
                    String s1 = SerializationUtils.serializeToBase64(areasStyleList);
                    getView().getPageCache().put(AREA_STYLE_LIST_CACHE_KEY, s1);
                }
                if (bol2) {
                    String repeatStr = ResManager.loadResFormat("存在维度组合重复的行：%1", "FixReportProcess_20", "epm-eb-formplugin", new Object[]{joinerRepeat.toString()});
                    stringBuilder.append(repeatStr);
                    String s1 = SerializationUtils.serializeToBase64(areasStyleList);
                    getView().getPageCache().put(AREA_STYLE_LIST_CACHE_KEY, s1);
                }
                confirmFormView(stringBuilder.toString());
                // Returns false after showing the dialog. The cached refresh flag is set to
                // "false" at the same time.
                getView().getPageCache().put(REFRESH_BOOLEAN_CACHEKEY, "false");
                return false;
            }
        }
        return true;
    }

    /**
     * The title in msg depends on which joiners are non-empty. The str argument carries the
     * row-number details built by isFromItemClickSave.
     */
    private void confirmFormView(String str) {
        String msg = "";
        boolean bol1 = joinerGroup.length() != 0;
        boolean bol2 = joinerRepeat.length() != 0;
        if (bol1 && bol2) {
            msg = ResManager.loadKDString("存在维度组合或数值为空的行,继续保存将会清空数据。\n存在维度组合重复的行,继续保存将只会存储最后编辑的数据。", "FixReportProcess_28", "epm-eb-formplugin");
        } else {
            if (bol1) {
                msg = ResManager.loadKDString("存在维度组合或数值为空的行,继续保存将会清空数据。", "FixReportProcess_26", "epm-eb-formplugin");
            }
            if (bol2) {
                msg = ResManager.loadKDString("存在维度组合重复的行,继续保存将只会存储最后编辑的数据。", "FixReportProcess_27", "epm-eb-formplugin");
            }

        }

        Map<Integer, String> btnNames = new HashMap<>(16);
        String cancel = ResManager.loadKDString("重新编辑", "FixReportProcess_23", "epm-eb-formplugin");
        String sure = ResManager.loadKDString("继续保存", "FixReportProcess_24", "epm-eb-formplugin");
        // The two button keys get swapped labels when the view is an ExcelFormView.
        if (getView() instanceof ExcelFormView) {
            btnNames.put(2, cancel);
            btnNames.put(6, sure);
        } else {
            btnNames.put(6, cancel);
            btnNames.put(2, sure);
        }

        getView().showConfirm(msg, str, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(REPEAT_CONFIRM), btnNames);

        // Stores the callback as a single "!"-joined string of the method name, the callback id,
        // the button map with the CACHE_CALLBACKBUTTON prefix, the title and the detail text.
        getView().getPageCache().put(ExcelApiCommon.CACHE_CALLBACKMETHOD,
                StringUtils.join(Arrays.asList("confirmCallBack", REPEAT_CONFIRM, ExcelApiCommon.CACHE_CALLBACKBUTTON + btnNames, msg, str).toArray(), "!"));

    }


    /**
     * 维度组合为空的行
     *
     * @param multiAreaManager multiAreaManager
     * @param joinerGroup      joinerGroup
     * @param areasStyleList   areasStyleList
     */
    private void validateDimensionGroup(MultiAreaManager multiAreaManager, StringJoiner joinerGroup, List<AreasStyle> areasStyleList) {

        // Flags a row when some cells have values while some floating member cells are blank, or
        // when floating members are chosen but no value is filled in. The row number is 1-based
        // and goes into joinerGroup.
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();

        int dimGroupSize = multiAreaManager.getRowpartitionDims().size();
        //左边维度组列下坐标
        int col = valueAreaStart.getData_col_start() - dimGroupSize;
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();

        //通过该值处理校验
        ISheet sheet = multiAreaManager.getData().getDataSheet();
        int maxRowCount = sheet.getMaxRowCount();

        //遍历处理
        for (int row = sheet.getValueAreaRowStart(); row <= maxRowCount; row++) {
            List<ECell> rowCells = sheet.getRow(row);
            if (rowCells.size() == 0) {
                continue;
            }
            //未被刷新的行排除
            if (!refreshedRows.contains(row_start + row)) {
                continue;
            }
            int i = 0;//已加载并有值的次数
            int j = 0;//为空的次数
            int k = 0;//新增并有值的次数
            int m = 0;//非浮动单元格中有成员的次数
            int newRow = 0;//空行行number
            StringJoiner tempJoiner = new StringJoiner(SPLIT_02);
            List<Integer> colList = new ArrayList<>(16);
            for (ECell temp : rowCells) {
                UserObject userObject = temp.getUserObject();
                // A fixed (non-floating) cell adds to m and to the key when it has a member
                // number, and adds to i when it has a non-empty value. A fixed cell with no user
                // object can only add to i.
                if (!temp.isFloatCell()) {
                    if (userObject.isEmpty()) {
                        Object value = temp.getValue();
                        String s = String.valueOf(value);
                        if (Objects.nonNull(value) && StringUtils.isNotEmpty(s)) {
                            i++;
                        }
                        continue;
                    }
                    Object number = userObject.get("number");
                    Object ut = userObject.get("ut");
                    if (Objects.nonNull(number)) {
                        m++;
                        tempJoiner.add(number.toString());
                    }
                    if (Objects.nonNull(ut)) {
                        Object value = temp.getValue();
                        if (Objects.nonNull(value)) {
                            String s = String.valueOf(value);
                            if (StringUtils.isNotEmpty(s)) {
                                i++;
                            }
                        }
                    }
                    continue;
                }
                // Gives the 1-based display row and is overwritten by each floating cell. If the
                // row has no floating cell it stays 0, and the row is never flagged.
                newRow = temp.getRow() + valueAreaStart.getData_row_start() + 1;
                //空行处理
                if (userObject.isEmpty() || Objects.isNull(temp.getValue())) {
                    j++;
                    colList.add(temp.getCol());
                    continue;
                }
                Object number = userObject.get("number");
                if (Objects.isNull(number)) {
                    // 未被加载的数值
                    if (StringUtils.isEmpty((String) userObject.get("numberLoaded"))) {
                        j++;
                        colList.add(temp.getCol());
                    }
                    continue;
                }
                k++;
                tempJoiner.add(number.toString());
            }
            int all = m + k;
            // Example: dimGroupSize 2, one floating cell with member A, one blank floating cell
            // and one fixed cell holding 100. This gives k=1, j=1, i=1 and all=1, which differs
            // from 2, and i>0 with j>0 flags the row.
            boolean bol = !loadNumberSet.contains(tempJoiner.toString()) || all != dimGroupSize;
            if (bol) {
                bol = (i > 0 && j > 0) || (k > 0 && i == 0);

                if (bol && newRow > 0) {
                    // Blank columns are coloured only when fewer members than dimensions are
                    // present. With no blank column, the first data column of the row is coloured
                    // instead.
                    if (CollectionUtils.isNotEmpty(colList)) {
                        if (all < dimGroupSize) {
                            for (Integer integer : colList) {
                                areasStyleList.add(setRepeatSpreadColor(newRow - 1, integer + col_start, BACK_COLOR_FFF));
                            }
                        }
                    } else {
                        areasStyleList.add(setRepeatSpreadColor(newRow - 1, valueAreaStart.getData_col_start(), BACK_COLOR_FFF));
                    }

                    StringJoiner joiner = new StringJoiner(SPLIT_01);
                    joiner.add(String.valueOf(newRow));
                    // Adds this row's number to the accumulated list of incomplete rows.
                    joinerGroup.merge(joiner);
                }
            }
        }
    }


    /**
     * 校验维度组合相同的重复行
     *
     * @param multiAreaManager multiAreaManager
     * @param areasStyleList   areasStyleList
     */
    private void validateDimensionGroupRepeat(MultiAreaManager multiAreaManager, List<AreasStyle> areasStyleList) {
        // Builds one key per row from every member number found, in cell order, plus the row
        // index. repeatMapHandler then compares these keys without the index.
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        multiAreaManager.getRowpartitionDims().size();
        //通过该值处理校验
        ISheet sheet = multiAreaManager.getData().getDataSheet();

        Map<String, Integer[]> map = new HashMap<>(16);
        //最大行数
        int maxRowCount = sheet.getMaxRowCount();
        //遍历处理
        for (int row = sheet.getValueAreaRowStart(); row < maxRowCount; row++) {
            List<ECell> rowCells = sheet.getRow(row);
            if (rowCells.size() == 0) {
                continue;
            }

            //行下标
            int indexRow = valueAreaStart.getData_row_start() + row;
            StringJoiner joiner = new StringJoiner(SPLIT_02);
            int i = 0;
            for (ECell rowCell : rowCells) {
                UserObject userObject = rowCell.getUserObject();

                if (userObject.isEmpty()) {
                    continue;
                }
                Object numberObj = userObject.get("number");
                if (numberObj == null) {
                    continue;
                }

                // Only floating member cells count toward i. A row whose members are all in fixed
                // cells never becomes a duplicate candidate.
                if (rowCell.isFloatCell()) {
                    ++i;
                }

                String number = String.valueOf(numberObj);
                joiner.add(number);
            }
            //维度组合不为空
            if (joiner.length() > 0 && i > 0) {

                // Appending the row index makes every key unique, so every candidate row gets its
                // own entry in the map.
                joiner.add(String.valueOf(indexRow));
                map.put(joiner.toString(), new Integer[]{indexRow, valueAreaStart.getCol_start()});
            }

        }

        repeatMapHandler(map, areasStyleList);
    }


    /**
     * map遍历
     *
     * @param indexMap       indexMap
     * @param areasStyleList areasStyleList
     */
    private void repeatMapHandler(Map<String, Integer[]> indexMap, List<AreasStyle> areasStyleList) {
        // An empty or null map leaves strSet and the styles unchanged.
        if (indexMap == null || indexMap.isEmpty()) {

            return;
        }

        Map<String, Integer[]> map = new HashMap<>(16);
        Set<Map.Entry<String, Integer[]>> entries = indexMap.entrySet();
        for (Map.Entry<String, Integer[]> entity : entries) {
            String key = entity.getKey();
            int i = key.lastIndexOf(SPLIT_02);
            String substring = key.substring(0, i);
            Integer[] value = entity.getValue();

            // When a second row shares a combination, put returns the earlier row. With three
            // equal rows, each new one pairs with the row it replaces, so the pairs depend on the
            // HashMap iteration order.
            Integer[] put = map.put(substring, value);
            if (put != null) {
                // Converts the rows to 1-based numbers and sorts them, so a pair always yields the
                // same string and strSet removes repeats. For example, rows 8 and 5 give "6&9".
                List<Integer> integers = Arrays.asList(put[0] + 1, value[0] + 1);
                integers.sort(Integer::compareTo);
                StringJoiner joiner = new StringJoiner(SPLIT_03);
                integers.forEach(str -> joiner.add(String.valueOf(str)));
                strSet.add(joiner.toString());
                // Colours the first value column of both rows in the pair. A row found in several
                // pairs gets a style for each pair.
                areasStyleList.add(setRepeatSpreadColor(put[0], put[1], BACK_COLOR));
                areasStyleList.add(setRepeatSpreadColor(value[0], value[1], BACK_COLOR));
            }
        }

    }


    /**
     * 校验维度成员是否是叶子节点
     *
     * @param map map
     * @return boolean
     */
    private boolean validateMemberIsLeaf(Map<String, CellDimMember> map) {

        List<CellDimMember> list = new ArrayList<>(16);
        Set<Map.Entry<String, CellDimMember>> entries = map.entrySet();
        for (Map.Entry<String, CellDimMember> entity : entries) {
            CellDimMember value = entity.getValue();
            if (value != null) {
                list.add(value);
            }
        }
        return list.stream().map(CellDimMember::isIsleaf).reduce(true, (a, b) -> a && b);
    }

    /**
     * Must be called after validate() and before isFromItemClickSave(). Otherwise joinerRepeat
     * stays empty and duplicates do not block the save.
     */
    void joinerRepeatHandler() {
        strSet.forEach(joinerRepeat::add);
    }


    /**
     * 重复的行单元格标颜色
     *
     * @param row 行
     * @param col 列
     * @return areasStyle
     */
    private AreasStyle setRepeatSpreadColor(int row, int col, String color) {
        AreasStyle areasStyle = new AreasStyle();
        // Covers exactly one cell (a height and width of 1) at the given 0-based row and column.
        CellArea cellArea = new CellArea(row, col, 1, 1);
        areasStyle.setRange(Collections.singletonList(cellArea));
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        areasStyle.setStyle(cellStyleInfo);
        cellStyleInfo.setBkc(color);

        return areasStyle;
    }


    private IFormView getView() {
        return iFormView;
    }


}
