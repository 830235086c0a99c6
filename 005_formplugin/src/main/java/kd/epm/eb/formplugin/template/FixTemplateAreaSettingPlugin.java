/*
 * Dialog for one data area of the fixed template designer. The designer passes the area range, the
 * start position and the serialized template model. One entry row is created for each row/column
 * dimension of the template. Each row is placed on columns if the area the page was opened on
 * already lists it as a column dimension, and on rows otherwise. On OK the area found by the
 * original range is updated in place, or a new one is added. Its dimensions and headers are
 * rebuilt from the entry rows in order, and the model JSON, the original range and the new range
 * are returned to the parent.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;

/**
 * A data area of a fixed template (eb_fixtemplateareasetting): the range the designer's selection gives, the cell its member
 * headers start at, and each dimension of the layout's rows and columns put on the area's rows or columns; OK returns the
 * designer's template model with that area (the one it was opened on replaced) and the area's range.
 */
public class FixTemplateAreaSettingPlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";
    /**
     * These are the values of the entry's position field: ROW "0" puts the dimension on the area's
     * rows and COL "1" on its columns.
     */
    private static final String ROW = "0";
    private static final String COL = "1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
        this.getModel().setValue("area", area);
        this.getModel().setValue("startposition", this.getView().getFormShowParameter().getCustomParam("startposition"));
        // The original area is null for a new area, and then every dimension starts on rows.
        IMultiAreaSetting origin = getTemplateModel().getAreaRangeByArea(area);
        for (String dim : getTemplateModel().getRowcolDims()) {
            int row = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue("dimnumber", dim, row);
            this.getModel().setValue("position", origin != null && origin.getColdims().contains(dim) ? COL : ROW, row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_cancel".equals(key)) {
            this.getView().close();
        } else if ("btn_ok".equals(key)) {
            String area = (String) this.getModel().getValue("area");
            // The range must split into exactly two parts on ":", so "A1:C5" passes, while "A1"
            // and "A1:B2:C3" are rejected.
            if (StringUtils.isEmpty(area) || area.split(":").length != 2) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入正确的单元格范围。", "FixTemplateAreaSettingPlugin_0", "epm-eb-formplugin"));
                return;
            }
            // The range the page was opened with locates the area, because the user may have
            // changed the range field.
            String originArea = (String) this.getView().getFormShowParameter().getCustomParam("area");
            ITemplateModel templateModel = getTemplateModel();
            IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(originArea);
            if (areaSetting == null) {
                areaSetting = new MultiAreaSetting();
                templateModel.addAreaRange(areaSetting);
            }
            areaSetting.setAreaRange(area);
            String start = (String) this.getModel().getValue("startposition");
            Point areaStart = ExcelUtils.pos2Point(area.split(":")[0]);
            Point startPoint = StringUtils.isEmpty(start) ? areaStart : ExcelUtils.pos2Point(start);
            // The start is stored as an offset from the area's first cell, x then y. If the area
            // starts at point (1,1) and the start cell is (2,3), it is stored as "1:2"; an empty
            // start gives "0:0".
            areaSetting.setStartPosition((startPoint.x - areaStart.x) + ":" + (startPoint.y - areaStart.y));
            // All four lists are cleared so that the entry rows fully replace the old layout. Each
            // row then adds its dimension and a matching "Dimension" header to the same side.
            areaSetting.getRowdims().clear();
            areaSetting.getColdims().clear();
            areaSetting.getRowHeaders().clear();
            areaSetting.getColHeaders().clear();
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRYENTITY)) {
                String dim = row.getString("dimnumber");
                boolean col = COL.equals(row.getString("position"));
                (col ? areaSetting.getColdims() : areaSetting.getRowdims()).add(dim);
                (col ? areaSetting.getColHeaders() : areaSetting.getRowHeaders()).add(new HeaderInfo("Dimension", dim));
            }
            Map<String, String> returnData = new HashMap<>(4);
            // The whole template model is returned as JSON, not just this area.
            returnData.put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
            returnData.put("originArea", originArea);
            returnData.put("area", area);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /** The designer's template model passed to the page. */
    private ITemplateModel getTemplateModel() {
        // Deserializes the TemplateModel parameter afresh on every call.
        return FixtemplateSerializerUtil.read((String) this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
    }
}
