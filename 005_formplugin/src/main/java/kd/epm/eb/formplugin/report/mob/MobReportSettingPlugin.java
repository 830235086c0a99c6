/*
 * Form plugin of the mobile display settings page. fillSpreadAp stores the selected sheet,
 * serialized, in the page cache and pushes its cells that have values to the spread control as
 * row, column and value triples.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 移动端报表显示设置（eb_mobreportsetting）：模板设计界面选择单元格后，把选中区域（含单元格的维度成员）
 * 显示到设置界面的表格中，并存入设置界面的页面缓存供保存设置时使用。
 */
public class MobReportSettingPlugin extends AbstractFormPlugin {

    /** 设置界面的表格控件 */
    public static final String SPREAD_KEY = "spreadap";

    /** 页面缓存：选中区域（序列化的 ISheet） */
    public static final String CACHE_SELECTED_SHEET = "mobSelectedSheet";

    @Override
    public void setView(IFormView childFormView) {
        // Only passes the view on to the base class.
        super.setView(childFormView);
    }

    /**
     * 把选中区域的单元格值写到设置界面的表格中
     */
    public void fillSpreadAp(ISheet sheet) {
        IFormView view = getView();
        if (view == null || sheet == null) {
            return;
        }
        // The sheet is cached before any cells are sent, and even when no cell has a value, so
        // saving the settings can still read the selection.
        view.getPageCache().put(CACHE_SELECTED_SHEET, ObjectSerialUtil.toByteSerialized(sheet));
        List<LinkedHashMap<String, Object>> cellValues = new ArrayList<>(16);
        sheet.iteratorECells(cell -> {
            // Null cells and cells without a value are not sent.
            if (cell == null || cell.getValue() == null) {
                return;
            }
            LinkedHashMap<String, Object> value = new LinkedHashMap<>(4);
            value.put("r", cell.getRow());
            value.put("c", cell.getCol());
            value.put("v", cell.getValue());
            cellValues.add(value);
        });
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // The client call is skipped when there is nothing to update or no client proxy service.
        if (clientViewProxy != null && !cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(clientViewProxy, SPREAD_KEY, cellValues);
        }
    }
}
