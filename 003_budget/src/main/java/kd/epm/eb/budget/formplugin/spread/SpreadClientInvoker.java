/*
 * Static helpers that drive the browser-side spread control from server plugin code. Every public
 * method builds its parameter object and hands it to invoke, which wraps it in a one-element
 * argument array for IClientViewProxy.invokeControlMethod against the control named by spreadKey.
 * Toolbar locking and context-menu hiding go through two private builders that turn enum items
 * plus a flag into lists of name/flag maps; the public lock and hide methods only choose which
 * items to send. No state is kept between calls. Where one method issues two client calls, they
 * travel as separate invocations.
 */
package kd.epm.eb.budget.formplugin.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;
import kd.epm.eb.ebSpread.model.StatusBarModel;
import kd.epm.eb.spread.command.rangedefined.Shortcut;

/**
 * 调用前端表格控件（spreadjs）方法：每个方法把参数按 SpreadProperties 约定的键组包，
 * 通过 IClientViewProxy.invokeControlMethod 发给指定的表格控件。
 */
public class SpreadClientInvoker {

    /**
     * 插入、删除行列相关的工具栏按钮
     */
    private static final ToolbarItemNamesEnum[] ROW_COL_TOOLBAR_ITEMS = {
            ToolbarItemNamesEnum.InsertRowAndCol, ToolbarItemNamesEnum.DeleteRowAndCol };

    /**
     * 插入、删除行列相关的右键菜单
     */
    private static final ContextMenuItemNamesEnum[] ROW_COL_CONTEXT_MENU_ITEMS = {
            ContextMenuItemNamesEnum.insertRows, ContextMenuItemNamesEnum.insertColumns,
            ContextMenuItemNamesEnum.deleteRows, ContextMenuItemNamesEnum.deleteColumns };

    /**
     * Holds only static methods and is never instantiated.
     */
    private SpreadClientInvoker() {
    }

    /**
     * Single path for every client call: the parameter, whatever its type, becomes the only
     * element of the argument array. A list or map therefore arrives on the client as one argument
     * rather than being spread over several.
     */
    private static void invoke(IClientViewProxy clientViewProxy, String spreadKey, String method, Object param) {
        clientViewProxy.invokeControlMethod(spreadKey, method, new Object[] { param });
    }

    /**
     * 锁定（isLock=1）或开放（isLock=0）工具栏按钮
     */
    private static void lockToolbarItems(IClientViewProxy clientViewProxy, String spreadKey, boolean lock,
            ToolbarItemNamesEnum... items) {
        // The client takes the lock flag as an integer, 1 for locked and 0 for open, unlike the
        // boolean used when hiding menu items.
        int lockinfo = lock ? 1 : 0;
        // One map is built per item. An empty varargs call still sends a client call, carrying an
        // empty list.
        List<Map<String, Object>> toolbarItems = new ArrayList<>(items.length);
        for (ToolbarItemNamesEnum item : items) {
            // LinkedHashMap keeps the name key before the isLock key in iteration order. The
            // capacity of 2 matches the two keys.
            Map<String, Object> lockmap = new LinkedHashMap<>(2);
            // The enum constant itself is stored as the value under the name key.
            lockmap.put(SpreadProperties.LockToolbarItemsMethod.NAME.k(), item);
            lockmap.put(SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo);
            toolbarItems.add(lockmap);
        }
        // All the items travel in one client call, not one call per button.
        invokeLockToolbarItems(clientViewProxy, spreadKey, toolbarItems);
    }

    /**
     * 隐藏（isHide=true）或显示（isHide=false）右键菜单项
     */
    private static void hideContextMenuItems(IClientViewProxy clientViewProxy, String spreadKey, boolean hide,
            ContextMenuItemNamesEnum... items) {
        List<Map<String, Object>> menuItems = new ArrayList<>(items.length);
        for (ContextMenuItemNamesEnum item : items) {
            Map<String, Object> hidemap = new LinkedHashMap<>(2);
            hidemap.put(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), item);
            // Here the flag stays a boolean, matching the isHide parameter of the context menu
            // method.
            hidemap.put(SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), hide);
            menuItems.add(hidemap);
        }
        invokeHideContextMenuItems(clientViewProxy, spreadKey, menuItems);
    }

    /**
     * Builds one status bar segment: key and text sit at the top level, and w, fc and gr go into a
     * nested map stored under the s key.
     */
    private static Map<String, Object> statusBarArea(String key, String text, String w, String fc, String gr) {
        Map<String, Object> area = new LinkedHashMap<>(3);
        area.put(SpreadProperties.SetDisplayContentMethod.key.k(), key);
        area.put(SpreadProperties.SetDisplayContentMethod.TEXT.k(), text);
        Map<String, Object> areaStyle = new LinkedHashMap<>(3);
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.w.k(), w);
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.fc.k(), fc);
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.gr.k(), gr);
        area.put(SpreadProperties.SetDisplayContentMethod.s.k(), areaStyle);
        return area;
    }

    public static void invokeSetFormulaMethod(IClientViewProxy clientViewProxy, String spreadKey, List formulas) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetFormulaMethod.SETFORMULA.k(), formulas);
    }

    /**
     * 锁定插入、删除行列的工具栏按钮，并隐藏对应的右键菜单
     */
    public static void invokeLockOrHideSpreadMenuItems(IClientViewProxy clientViewProxy, String spreadKey) {
        // Same as invokeSpreadToolBarItems with lock set to true: the row and column toolbar
        // buttons are locked and the four matching menu items are hidden.
        invokeSpreadToolBarItems(clientViewProxy, spreadKey, true);
    }

    /**
     * 注册快捷键，按下时回调插件中名为 commandName 的方法
     *
     * @param keyboard 单个字符或 F1 至 F12
     */
    public static void invokeRegistShortcutKey(IClientViewProxy clientViewProxy, String spreadKey, String commandName,
            String keyboard, boolean ctrl, boolean shift, boolean alt) {
        // The arguments pass through Shortcut before sending, so the key sent is whatever
        // Shortcut.getKey returns for the keyboard value. The meta flag is fixed to false here.
        Shortcut shortcut = new Shortcut(commandName, keyboard, ctrl, shift, alt, false);
        Map<String, Object> params = new LinkedHashMap<>(6);
        params.put(SpreadProperties.SetShortcutKey.COMMANDNAME.k(), shortcut.getCommandName());
        params.put(SpreadProperties.SetShortcutKey.KEY.k(), shortcut.getKey());
        params.put(SpreadProperties.SetShortcutKey.CTRL.k(), shortcut.isCtrl());
        params.put(SpreadProperties.SetShortcutKey.SHIFT.k(), shortcut.isShift());
        params.put(SpreadProperties.SetShortcutKey.ALT.k(), shortcut.isAlt());
        params.put(SpreadProperties.SetShortcutKey.META.k(), shortcut.isMeta());
        // All six entries go as one map, in insertion order.
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetShortcutKey.SETSHORTCUTKEY.k(), params);
    }

    /**
     * 锁定或者开放插入、删除行列的工具栏按钮，同时隐藏或者显示对应的右键菜单
     *
     * @param lock true 锁定并隐藏，false 开放并显示
     */
    public static void invokeSpreadToolBarItems(IClientViewProxy clientViewProxy, String spreadKey, boolean lock) {
        // This makes two separate client calls, toolbar items first and then the four context menu
        // items. The same flag drives both, so locked buttons always come with hidden menus and
        // open buttons with shown menus.
        lockToolbarItems(clientViewProxy, spreadKey, lock, ROW_COL_TOOLBAR_ITEMS);
        hideContextMenuItems(clientViewProxy, spreadKey, lock, ROW_COL_CONTEXT_MENU_ITEMS);
    }

    public static void invokeUpdataValueMethod(IClientViewProxy clientViewProxy, String spreadKey, List cellValues) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), cellValues);
    }

    /**
     * 解锁表格的第一个页签
     */
    public static void invokeUnLockSheetMethod(IClientViewProxy clientViewProxy, String spreadKey) {
        // Only sheet index 0 is sent, so this call does not unlock any other sheet.
        List<Integer> sheets = new ArrayList<>(1);
        sheets.add(0);
        invoke(clientViewProxy, spreadKey, SpreadProperties.UnLockSheetMethod.UNLOACKSHEET.k(), sheets);
    }

    /**
     * @param menuItems 右键菜单项列表（name、isHide），或者只含 isHide 的 map（作用于全部右键菜单）
     */
    public static void invokeHideContextMenuItems(IClientViewProxy clientViewProxy, String spreadKey, Object menuItems) {
        // The parameter is declared as Object so a caller can pass either a list of per-item maps
        // or a single map; it is sent unchanged.
        invoke(clientViewProxy, spreadKey, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), menuItems);
    }

    /**
     * 锁定清除单元格按钮，并隐藏清除内容右键菜单
     */
    public static void invokeLockClearSpreadMenuItems(IClientViewProxy clientViewProxy, String spreadKey) {
        // Clearing is blocked both on the toolbar and in the context menu, through two client
        // calls.
        lockToolbarItems(clientViewProxy, spreadKey, true, ToolbarItemNamesEnum.ClearCells);
        hideContextMenuItems(clientViewProxy, spreadKey, true, ContextMenuItemNamesEnum.clearContents);
    }

    /**
     * 锁定“锁定单元格”按钮
     */
    public static void invokeLockLockCells(IClientViewProxy clientViewProxy, String spreadKey) {
        lockToolbarItems(clientViewProxy, spreadKey, true, ToolbarItemNamesEnum.LockCells);
    }

    /**
     * 锁定“合并单元格”按钮
     */
    public static void invokeLockMergeCells(IClientViewProxy clientViewProxy, String spreadKey) {
        lockToolbarItems(clientViewProxy, spreadKey, true, ToolbarItemNamesEnum.MergeCells);
    }

    /**
     * @param params callback（回调事件）、invokemethod（回调的插件方法名）
     */
    public static void invokeCallBack(IClientViewProxy clientViewProxy, String spreadKey, Map params) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.CallBackActionMethod.CALLBACKACTION.k(), params);
    }

    /**
     * @param spreadJson 表格 json 字符串，或者已解析的 map
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy clientViewProxy, String spreadKey, Object spreadJson) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetSpreadJsonMethod.SETSPREADJSON.k(), spreadJson);
    }

    public static void invokeExportExcelFileMethod(IClientViewProxy clientViewProxy, String spreadKey, Map params) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.ExportExcelFileMethod.EXPORTEXCELFILE.k(), params);
    }

    /**
     * @param params 每项含 range、si、callback、invokemethod
     */
    public static void invokeGetRangeStylesMethod(IClientViewProxy clientViewProxy, String spreadKey, List params) {
        // The client method name is given as a literal string here rather than through a
        // SpreadProperties key.
        invoke(clientViewProxy, spreadKey, "getRangeStyles", params);
    }

    /**
     * @param params callback（回调事件）、invokemethod（接收表格 json 的插件方法名）
     */
    public static void invokeGetSpreadJsonMethod(IClientViewProxy clientViewProxy, String spreadKey, Map params) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.GetSpreadJsonMethod.GETSPREADMETHOD.k(), params);
    }

    public static void invokeSetDisplayCenterText(IClientViewProxy clientViewProxy, String spreadKey, String text) {
        // The text is wrapped in a one-key map before sending.
        Map<String, Object> params = new LinkedHashMap<>(1);
        params.put(SpreadProperties.SetDisplayCenterTextMethod.TEXT.k(), text);
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetDisplayCenterTextMethod.SETDISPALYCENTERTEXT.k(), params);
    }

    /**
     * 状态栏按附件、状态、转换状态、单元格信息四段显示
     */
    public static void invokeSetDisplayContent(IClientViewProxy clientViewProxy, String spreadKey, StatusBarModel statusBarModel) {
        // Four segments are sent in display order. The widths 60pt, 8%, 15% and 55% and the colour
        // are fixed here, and only the last three texts come from the model. The attachement
        // segment is always sent with empty text.
        List<Map<String, Object>> areaList = new ArrayList<>(4);
        areaList.add(statusBarArea("attachement", "", "60pt", "#000000", "flex-start"));
        areaList.add(statusBarArea("status", statusBarModel.getStatus(), "8%", "#000000", "flex-grow"));
        areaList.add(statusBarArea("convertStatus", statusBarModel.getConvertStatus(), "15%", "#000000", "flex-grow"));
        areaList.add(statusBarArea("cellMsg", statusBarModel.getCellNameStr(), "55%", "#000000", "flex-grow"));
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetDisplayContentMethod.SETDISPALYCONTENT.k(), areaList);
    }

    public static void invokeSetCellStyleMethod(IClientViewProxy clientViewProxy, String spreadKey, ArrayList features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), features);
    }

    public static void invokeRegisterCustomFormulaMethod(IClientViewProxy clientViewProxy, String spreadKey, ArrayList formulas) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.RegisterCustomFormulaMethod.REGISTERCUSTOMFORMULA.k(), formulas);
    }

    public static void invokeLockCellMethod(IClientViewProxy clientViewProxy, String spreadKey, List cells) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.LockCellMethod.LOACKCELL.k(), cells);
    }

    public static void invokeUnLockCellMethod(IClientViewProxy clientViewProxy, String spreadKey, List cells) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.UnlockCellMethod.UNLOACKCELL.k(), cells);
    }

    /**
     * 锁定切换视图、导入按钮
     */
    public static void invokeLockSwitchViewAndUploadFile(IClientViewProxy clientViewProxy, String spreadKey) {
        // Both buttons travel in one toolbar call.
        lockToolbarItems(clientViewProxy, spreadKey, true, ToolbarItemNamesEnum.SwitchView, ToolbarItemNamesEnum.UploadFile);
    }

    public static void invokeSetSpanMethod(IClientViewProxy clientViewProxy, String spreadKey, Map features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetSpanMethod.SETSPAN.k(), features);
    }

    public static void invokeSetF7TypeCellMethod(IClientViewProxy clientViewProxy, String spreadKey, Map features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), features);
    }

    public static void invokeSetColumsWidthMethod(IClientViewProxy clientViewProxy, String spreadKey, Map features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), features);
    }

    public static void invokeSetFrozenSheetMethod(IClientViewProxy clientViewProxy, String spreadKey, Map features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetFrozenSheetMethod.FROZENSHEET.k(), features);
    }

    public static void invokeSetColumnsVisibleMethod(IClientViewProxy clientViewProxy, String spreadKey, Map features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k(), features);
    }

    public static void invokeSetRowsVisibleMethod(IClientViewProxy clientViewProxy, String spreadKey, Map features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetRowsVisible.SETROWSVISIBLE.k(), features);
    }

    public static void invokeSetWorksheetOptions(IClientViewProxy clientViewProxy, String spreadKey, ArrayList options) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetWorkSheetOptions.SETWORKSHEETOPTIONS.k(), options);
    }

    /**
     * 调用表格控件的任意方法
     *
     * @param method 前端方法名
     */
    public static void invokeMethod(IClientViewProxy clientViewProxy, String method, String spreadKey, Map features) {
        // Note the parameter order: method comes before spreadKey here, while every other public
        // method of this class takes spreadKey second.
        invoke(clientViewProxy, spreadKey, method, features);
    }

    public static void addContextMenuItemsMethod(IClientViewProxy clientViewProxy, String spreadKey, Map features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), features);
    }

    public static void setHyperLinkCellMethod(IClientViewProxy clientViewProxy, String spreadKey, Map features) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.setHyperLinkCellMethod.SETHYPERLINKCELL.k(), features);
    }

    /**
     * @param toolbarItems 每项含 name（按钮）、isLock（1 锁定，0 开放）
     */
    public static void invokeLockToolbarItems(IClientViewProxy clientViewProxy, String spreadKey, List toolbarItems) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), toolbarItems);
    }

    public static void invokeSetSelectionsMethod(IClientViewProxy clientViewProxy, String spreadKey, Map params) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), params);
    }

    /**
     * 锁定或者开放整个工具栏
     */
    public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy clientViewProxy, String spreadKey, boolean lock) {
        // values() sends every ToolbarItemNamesEnum constant, so a constant added to the enum is
        // also locked or opened by this call. Context menus are not touched.
        lockToolbarItems(clientViewProxy, spreadKey, lock, ToolbarItemNamesEnum.values());
    }

    public static void invokeAutoFitColumns(IClientViewProxy clientViewProxy, String spreadKey, Map featureMap) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.AutoFitColumns.AUTOFITCOLUMNS.k(), featureMap);
    }

    public static void invokeAutoFitRows(IClientViewProxy clientViewProxy, String spreadKey, Map featureMap) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.AutoFitRows.AUTOFITROWS.k(), featureMap);
    }

    /**
     * 开放插入、删除行列的工具栏按钮，并显示对应的右键菜单
     */
    public static void invokeUnLockOrShowSpreadMenuItems(IClientViewProxy clientViewProxy, String spreadKey) {
        // Reverse of invokeLockOrHideSpreadMenuItems: the buttons are opened and the menu items
        // shown again.
        invokeSpreadToolBarItems(clientViewProxy, spreadKey, false);
    }

    public static void invokeResetCellMethod(IClientViewProxy clientViewProxy, String spreadKey, Map resetFeatures) {
        invoke(clientViewProxy, spreadKey, SpreadProperties.ResetCellMethod.RESETCELL.k(), resetFeatures);
    }
}
