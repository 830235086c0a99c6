/*
 * Builds the parameter maps for client-side spreadsheet methods and sends them to the spread
 * control named by spreadKey, through SpreadClientInvoker or directly through the view proxy. When
 * batch mode is on, setSpan, updataValue, setFormula, setF7TypeCell, lockCell, unlockCell and
 * setColumnsWidth store their parameters in a shared map instead of sending them. That map is
 * keyed by client method name, and startToInvoke later sends one call per key and empties the map.
 * The remaining instance methods never read the batch flag. syncSpreadJsData2SpreadModel walks the
 * server model's areas to build the cell ranges whose values the client is asked to return.
 */
package kd.epm.eb.budget.formplugin.spread;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.LockCellMethod;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.SetColumnsWidthMethod;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.SetF7TypeCellMethod;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.SetFormulaMethod;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.SetSpanMethod;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.SetWorkSheetOptions;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.UnlockCellMethod;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.UpdataValueMethod;

/**
 * One instance serves a single spread control. isBatch starts as false, so every call is sent
 * immediately until setBatch(true) is called.
 */
public class SpreadEasyInvoker {

    private IClientViewProxy view;

    private String spreadKey;

    /**
     * Pending batched calls. Most keys are a bare client method name. F7 and column-width keys
     * have their grouping values appended to the name, so calls with different settings stay in
     * separate entries. Each value is the complete argument for one client call: a list of cell
     * maps or a features map.
     */
    private Map<String, Object> orderlist;

    /**
     * Read by the batching methods on every call. It is not read by startToInvoke, which flushes
     * whatever is queued.
     */
    private boolean isBatch;

    public SpreadEasyInvoker(IClientViewProxy view, String spreadKey) {
        this.spreadKey = spreadKey;
        this.view = view;
        orderlist = new HashMap<>();
    }

    /**
     * Turning batch mode off does not flush or discard queued entries; startToInvoke still has to
     * be called to send them.
     */
    public void setBatch(boolean isBatch) {
        this.isBatch = isBatch;
    }

    public void startToInvoke() {
        Set<Map.Entry<String, Object>> set = orderlist.entrySet();
        // Entries come out in HashMap order, so the order of queued client calls is not the order
        // the methods were called in. The queue is cleared after sending, so a second call sends
        // only what was queued since.
        for (Map.Entry<String, Object> s : set) {
            String key = s.getKey();
            // Composite keys such as the F7 method name plus a selectType/dst suffix are mapped
            // back to the bare client method name. The suffix only kept the groups apart and must
            // not reach the client.
            if (key.contains(SetF7TypeCellMethod.SETF7TYPECELL.k())) {
                view.invokeControlMethod(spreadKey, SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] { s.getValue() });
            } else if (key.contains(SetColumnsWidthMethod.SETCOLUMNSWIDTH.k())) {
                view.invokeControlMethod(spreadKey, SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), new Object[] { s.getValue() });
            } else {
                // All other keys were stored under the exact client method name, so they are used
                // as-is.
                view.invokeControlMethod(spreadKey, key, new Object[] { s.getValue() });
            }
        }
        orderlist.clear();
    }

    /**
     * Marks r,c as the top-left of a span rc rows by cc columns. In batch mode every span shares
     * one SETSPAN entry whose RANGE list grows with each call.
     */
    public void setSpan(int r, int c, int rc, int cc) {
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        features.put(SetSpanMethod.RANGE.k(), rangeList);
        if (isBatch) {
            // The first batched call stores its own features map. Later calls only append their
            // rangeMap to that stored map's RANGE list, and their own features map is dropped.
            Map<String, Object> oldparam = (Map) orderlist.get(SetSpanMethod.SETSPAN.k());
            if (oldparam == null) {
                oldparam = features;
            } else {
                List<Map<String, Object>> rm = (List<Map<String, Object>>) oldparam.get(SetSpanMethod.RANGE.k());
                rm.add(rangeMap);
            }
            orderlist.put(SetSpanMethod.SETSPAN.k(), oldparam);
        } else {
            SpreadClientInvoker.invokeSetSpanMethod(view, spreadKey, features);
        }
    }

    /**
     * Batched values collect in one list, so a flush updates every queued cell in a single client
     * call. Outside batch mode a one-element list is sent at once.
     */
    public void updataValue(int r, int c, Object value) {
        Map<String, Object> valMap = packedUpdateCellMap(r, c, value);
        if (isBatch) {
            List<Map<String, Object>> oldparam = (List) orderlist.get(UpdataValueMethod.UPDATAVALUE.k());
            if (oldparam == null) {
                oldparam = new ArrayList<>();
            }
            oldparam.add(valMap);
            // Re-putting an existing list changes nothing. The put matters only when the list was
            // just created.
            orderlist.put(UpdataValueMethod.UPDATAVALUE.k(), oldparam);
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<>();
            cellValues.add(valMap);
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
        }
    }

    /**
     * Builds the same R/C/F map that packedFormulaCellMap returns, and batches it the same way as
     * updataValue.
     */
    public void setFormula(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SetFormulaMethod.R.k(), r);
        valMap.put(SetFormulaMethod.C.k(), c);
        valMap.put(SetFormulaMethod.F.k(), value);
        if (isBatch) {
            List<Map<String, Object>> oldparam = (List) orderlist.get(SetFormulaMethod.SETFORMULA.k());
            if (oldparam == null) {
                oldparam = new ArrayList<>();
            }
            oldparam.add(valMap);
            orderlist.put(SetFormulaMethod.SETFORMULA.k(), oldparam);
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<>();
            cellValues.add(valMap);
            SpreadClientInvoker.invokeSetFormulaMethod(view, spreadKey, cellValues);
        }
    }

    /**
     * The r, c, rc, cc range is per call, but selectType and dst are settings of the whole client
     * call. Batched ranges are therefore grouped only with others that share the same selectType
     * and dst.
     */
    public void setF7TypeCell(int r, int c, int rc, int cc, int selectType, int dst) {
        Map<String, Object> feature = new HashMap<>();
        feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
        feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
        feature.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), rc);
        feature.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), cc);
        if (isBatch) {
            // For example, selectType 1 and dst 2 give the method name plus "12". Every range
            // queued with that pair lands in one RANGE list.
            String key = SetF7TypeCellMethod.SETF7TYPECELL.k() + selectType + dst;
            Map<String, Object> features = (Map) orderlist.get(key);
            List<Map<String, Object>> items = new ArrayList<>();
            if (features != null) {
                items = (List) features.get(SetF7TypeCellMethod.RANGE.k());
            } else {
                features = new HashMap<>();
            }
            items.add(feature);
            features.put(SetF7TypeCellMethod.RANGE.k(), items);
            // These are rewritten on each call but stay equal to the first call's values, because
            // the key already encodes them.
            features.put(SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
            features.put(SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst);
            orderlist.put(key, features);
        } else {
            Map<String, Object> features = new HashMap<>();
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(feature);
            features.put(SetF7TypeCellMethod.RANGE.k(), items);
            features.put(SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
            features.put(SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst);
            SpreadClientInvoker.invokeSetF7TypeCellMethod(view, spreadKey, features);
        }
    }

    /**
     * Batched locks all go into one list under the LOACKCELL key, spelled as the constant defines
     * it.
     */
    public void lockCell(int r, int c, int rc, int cc) {
        Map<String, Object> cell = new HashMap<>();
        cell.put(LockCellMethod.R.k(), r);
        cell.put(LockCellMethod.C.k(), c);
        cell.put(LockCellMethod.RC.k(), rc);
        cell.put(LockCellMethod.CC.k(), cc);
        if (isBatch) {
            List<Map<String, Object>> cells = (List) orderlist.get(LockCellMethod.LOACKCELL.k());
            if (cells == null) {
                cells = new ArrayList<>();
            }
            cells.add(cell);
            orderlist.put(LockCellMethod.LOACKCELL.k(), cells);
        } else {
            List<Map<String, Object>> cells = new ArrayList<>();
            cells.add(cell);
            SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
        }
    }

    /**
     * Mirrors lockCell, with one shared UNLOACKCELL list in batch mode.
     */
    public void unlockCell(int r, int c, int rc, int cc) {
        Map<String, Object> cell = new HashMap<>();
        cell.put(UnlockCellMethod.R.k(), r);
        cell.put(UnlockCellMethod.C.k(), c);
        cell.put(UnlockCellMethod.RC.k(), rc);
        cell.put(UnlockCellMethod.CC.k(), cc);
        if (isBatch) {
            List<Map<String, Object>> cells = (List) orderlist.get(UnlockCellMethod.UNLOACKCELL.k());
            if (cells == null) {
                cells = new ArrayList<>();
            }
            cells.add(cell);
            orderlist.put(UnlockCellMethod.UNLOACKCELL.k(), cells);
        } else {
            List<Map<String, Object>> cells = new ArrayList<>();
            cells.add(cell);
            SpreadClientInvoker.invokeUnLockCellMethod(view, spreadKey, cells);
        }
    }

    /**
     * 设置某一列宽度
     *
     * @param col 列坐标
     * @param num 宽度
     */
    public void setColumnsWidth(int col, int num) {
        // Batched columns are grouped by width because the key includes num. For example, col 2
        // and col 5 both at width 80 become one entry with INDEX [2, 5] and NUM 80. In batch mode
        // INDEX is a List of Integer; immediate mode sends an int array.
        if (isBatch) {
            String key = SetColumnsWidthMethod.SETCOLUMNSWIDTH.k() + num;
            Map<String, Object> map = (Map<String, Object>) orderlist.get(key);
            List<Integer> colindex = new ArrayList<>();
            if (map != null) {
                colindex = (List<Integer>) map.get(SetColumnsWidthMethod.INDEX.k());
            } else {
                map = new HashMap<>();
            }
            colindex.add(col);
            map.put(SetColumnsWidthMethod.INDEX.k(), colindex);
            map.put(SetColumnsWidthMethod.NUM.k(), num);
            orderlist.put(key, map);
        } else {
            Map<String, Object> map = new HashMap<>();
            int[] colindex = { col };
            map.put(SetColumnsWidthMethod.INDEX.k(), colindex);
            map.put(SetColumnsWidthMethod.NUM.k(), num);
            SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
        }
    }

    /**
     * 冻结行和列
     */
    public void setFrozenSheet(int r, int c, int tr, int tc, String flc, int si) {
        // Always sent immediately, whatever the batch flag says.
        Map<String, Object> features = new HashMap<>();
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), r);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), c);
        features.put(SpreadProperties.SetFrozenSheetMethod.TR.k(), tr);
        features.put(SpreadProperties.SetFrozenSheetMethod.TC.k(), tc);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), flc);
        features.put(SpreadProperties.SetFrozenSheetMethod.SI.k(), si);
        SpreadClientInvoker.invokeSetFrozenSheetMethod(view, spreadKey, features);
    }

    /**
     * 单元格范围样式设置 r开始行 c开始列 rc行数 cc列数 styleMap key 为样式名称 value 为样式参数
     */
    public void setStyle(int r, int c, int rc, int cc, Map<String, Object> styleMap) {
        // Sent immediately. A single range and its style map are wrapped in a one-element list as
        // the client method's argument.
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
    }

    /**
     * Static, so callers can build cell-value maps for their own lists. updataValue uses it for
     * each cell.
     */
    public static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Produces the same R/C/F map shape that setFormula builds inline.
     */
    public static Map<String, Object> packedFormulaCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        valMap.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        valMap.put(SpreadProperties.SetFormulaMethod.F.k(), value);
        return valMap;
    }

    /**
     * Static, taking view and spreadKey explicitly so it can be used without an instance. All
     * columns in colArray get the same visibility in one call.
     */
    public static void setColumnVisble(IClientViewProxy view, String spreadKey, int[] colArray, boolean isVisible) {
        Map<String, Object> features = new HashMap<>();
        features.put(SpreadProperties.SetColumnsVisible.COLS.k(), colArray);
        features.put(SpreadProperties.SetColumnsVisible.VALUE.k(), isVisible);
        SpreadClientInvoker.invokeSetColumnsVisibleMethod(view, spreadKey, features);
    }

    /**
     * Row counterpart of setColumnVisble: one call sets every row in rowArray to the same
     * visibility.
     */
    public static void setRowsVisble(IClientViewProxy view, String spreadKey, int[] rowArray, boolean isVisible) {
        Map<String, Object> features = new HashMap<>();
        features.put(SpreadProperties.SetRowsVisible.ROWS.k(), rowArray);
        features.put(SpreadProperties.SetRowsVisible.VALUE.k(), isVisible);
        SpreadClientInvoker.invokeSetRowsVisibleMethod(view, spreadKey, features);
    }

    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        // Delegates entirely to SpreadBasePlugin, using this instance's view and spreadKey.
        SpreadBasePlugin.updateRowAndCol2View(view, spreadKey, excuteinfo);
    }

    public void setWorksheetOptions(String optionkey, Object optionValue) {
        // Sends one option per call, wrapped first in an OPTIONS map and then in a one-element
        // list.
        Map<String, Object> workSheetOptions = new HashMap<>();
        Map<String, Object> options = new HashMap<>();

        options.put(optionkey, optionValue);

        workSheetOptions.put(SetWorkSheetOptions.OPTIONS.k(), options);

        SpreadClientInvoker.invokeSetWorksheetOptions(view, spreadKey, Lists.newArrayList(workSheetOptions));
    }

    //  从前端对象SpreadJs数据更新服务端的SpreadManager的模型对象数据
    public void syncSpreadJsData2SpreadModel(SpreadManager sm) {
        // Collects R/C/RC/CC ranges from every area position into one list and asks the client for
        // their values in a single call.
        Map<String, List<Map<String, Object>>> features = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        // Spans are inclusive. For example, Y_start 3 and Y_end 7 give rc = 7 - 3 + 1 = 5 rows.
        sm.getAreaManager().getPostionInfoSet().forEach(p -> {
            //  填充目标行、列、行跨度、列跨度
            RangeModel model = new RangeModel(p.getAreaRange());
            //  行跨度
            int rc = model.getY_end() - model.getY_start() + 1;
            //  列跨度
            int cc = model.getX_end() - model.getX_start() + 1;
            // An area with no base points is requested as one whole rectangle.
            if (p.getBasePoints().isEmpty()) {
                list.add(packRangeFeature(model.getY_start(), model.getX_start(), rc, cc));
            } else {
                //  区域的基点是按照横向或者纵向纬度展开的，这里需要遍历每一行/列检查它是否属于数据区域，
                //  如果遇到非数据区域的单元格则构建一个新的范围对象
                boolean isDirectHoriz = p.getBasePoints().get(0).isDirectHoriz();
                // Horizontal areas are scanned column by column along row Y_start. Vertical areas
                // are scanned row by row down column X_start. Only that one line of cells is
                // checked.
                int start = isDirectHoriz ? model.getX_start() : model.getY_start();
                int end = isDirectHoriz ? model.getX_end() : model.getY_end();
                int startRow = 0, startCol = 0, maxCount = 0;
                for (int i= start; i <= end; i++) {
                    // Cells are read from the first sheet of the book only.
                    Cell cell = sm.getBook().getSheet(0).getCell(isDirectHoriz ? model.getY_start() : i, isDirectHoriz ? i : model.getX_start());
                    if (cell.isMdDataDomain()) {
                        // The first data cell of a run fixes where the packed range starts.
                        if (maxCount == 0) {
                            startRow = cell.getRow();
                            startCol = cell.getCol();
                        }
                        maxCount++;
                    } else {
                        //  只要遇到非数据区域单元格，则说明前面有一个完整的相同纬度的完整区域，进行组包
                        if (maxCount > 0) {
                            // Worked case: a horizontal area on rows 2 to 4 (rc 3) and columns 5
                            // to 9, where column 7 is not data. Columns 5 and 6 give the range (2,
                            // 5, 3, 2), and column 7 resets the count to 0. Columns 8 and 9 are
                            // packed after the loop.
                            list.add(packRangeFeature(startRow, startCol, isDirectHoriz ? rc : maxCount, isDirectHoriz ? maxCount : cc));
                        }
                        maxCount = 0;
                    }
                }
                //  封包最后一个范围信息
                if (maxCount > 0) {
                    // Packs a run that reaches the end of the scan, since no non-data cell
                    // followed it to trigger packing inside the loop.
                    list.add(packRangeFeature(startRow, startCol, isDirectHoriz ? rc : maxCount, isDirectHoriz ? maxCount : cc));
                }
            }
        });
        // With no ranges collected, the client is never called.
        if (list.isEmpty()) return;
        features.put(SpreadProperties.GetRangeValues.RANGE.k(), list);
        //  调用前端获取单元格对象的值
        SpreadClientInvoker.invokeMethod(view, SpreadProperties.GetRangeValues.GETRANGEVALUES.k(), spreadKey, features);
    }

    private Map<String, Object> packRangeFeature(int r, int c, int rc, int cc) {
        // Uses the GetRangeValues key names, which is the shape the getRangeValues request
        // expects.
        Map<String, Object> feature = new HashMap<>();
        feature.put(SpreadProperties.GetRangeValues.R.k(), r);
        feature.put(SpreadProperties.GetRangeValues.C.k(), c);
        feature.put(SpreadProperties.GetRangeValues.RC.k(), rc);
        feature.put(SpreadProperties.GetRangeValues.CC.k(), cc);
        return feature;
    }

    /**
     * 添加一个自定义右键菜单项，点击时回调 invokeAction
     *
     * @param itemName 右键具体的值为itemName
     * @param itemText 右键菜单显示的文字
     * @param workArea 右键菜单指定单元格类型
     */
    public void addContextMenuItem(String itemName, String itemText, String[] workArea) {
        // Wraps the single item in the plain itemName/itemText/workArea keys that
        // addContextMenuItems reads, then delegates to it.
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> item = new HashMap<>();
        item.put("itemName", itemName);
        item.put("itemText", itemText);
        item.put("workArea", workArea);
        items.add(item);
        addContextMenuItems(items);
    }

    /**
     * 添加自定义右键菜单项，点击时回调 invokeAction
     *
     * @param itemList 右键菜单 参数
     *                 其中 itemName 属性名称
     *                 itemText 显示名称
     *                 workArea 右键菜单指定单元格类型
     */
    public void addContextMenuItems(List<Map<String, Object>> itemList) {
        // Copies each item's plain keys into the client's NAME/TEXT/WORKAREA keys, so a missing
        // key arrives as null. Every item shares the fixed "invokeAction" callback and all items
        // go out in one call.
        Map<String, Object> features = new HashMap<>();
        features.put(SpreadProperties.AddContextMenuItemsMethod.CALLBACK.k(), "invokeAction");
        List<Map<String, Object>> items = new ArrayList<>(itemList.size());
        for (Map<String, Object> map : itemList) {
            Map<String, Object> item = new HashMap<>();
            item.put(SpreadProperties.AddContextMenuItemsMethod.NAME.k(), map.get("itemName"));
            item.put(SpreadProperties.AddContextMenuItemsMethod.TEXT.k(), map.get("itemText"));
            item.put(SpreadProperties.AddContextMenuItemsMethod.WORKAREA.k(), map.get("workArea"));
            items.add(item);
        }
        features.put(SpreadProperties.AddContextMenuItemsMethod.ITEMS.k(), items);
        SpreadClientInvoker.addContextMenuItemsMethod(view, spreadKey, features);
    }

    /**
     * 单元格回调方法
     *
     * @param r            行位置
     * @param c            列位置
     * @param rc           跨度行
     * @param cc           跨度列
     * @param callBackName 回调方法名
     */
    public void setHyperLinkCellSimple(int r, int c, int rc, int cc, String callBackName) {
        // The callback is fixed to "invokeAction". callBackName travels separately as INVOKEMETHOD
        // so the handler can tell which link was clicked.
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.R.k(), r);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.C.k(), c);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        features.put(SpreadProperties.setHyperLinkCellMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.setHyperLinkCellMethod.CALLBACK.k(), "invokeAction");
        features.put(SpreadProperties.setHyperLinkCellMethod.INVOKEMETHOD.k(), callBackName);
        SpreadClientInvoker.setHyperLinkCellMethod(view, spreadKey, features);
    }

    /**
     * 设置spreadjs哪些工具条值可点击
     *
     * @param islock true 是锁定，false 开放
     */
    public void lockAllToolbarItems(boolean islock, ToolbarItemNamesEnum... items) {
        // The lock state is sent as 1 or 0 and applied to every listed item. With no items, an
        // empty list is still sent.
        int lockinfo = islock ? 1 : 0;
        List<Map<String, Object>> toolbarItems = new ArrayList<>(items.length);
        for (ToolbarItemNamesEnum itemNamesEnum : items) {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
                    itemNamesEnum, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
        }
        SpreadClientInvoker.invokeLockToolbarItems(view, spreadKey,  toolbarItems);
    }
}
