/*
 * Carries an area's position by passing the start position and range string straight to
 * PositionInfo, and adds two mutable extras with plain getters and setters. Both start unset, the
 * scheme id as null and the input flag as false, until a caller sets them.
 */
package kd.epm.eb.budget.formplugin.template.multiview;

import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;

public class PositionInfoForFloat extends PositionInfo {
    private static final long serialVersionUID = 1L;
    //样式方案 模板模式使用
    private Object tempStyleSchemeId;
    //是否是走入口设置的数据填报区域
    private boolean isInput;

    public PositionInfoForFloat(String startPosition, String areaRange) {
        super(startPosition, areaRange);
    }

    public Object getTempStyleSchemeId() {
        return this.tempStyleSchemeId;
    }

    public void setTempStyleSchemeId(Object tempStyleSchemeId) {
        this.tempStyleSchemeId = tempStyleSchemeId;
    }

    public boolean isInput() {
        return isInput;
    }

    public void setInput(boolean isInput) {
        this.isInput = isInput;
    }
}
