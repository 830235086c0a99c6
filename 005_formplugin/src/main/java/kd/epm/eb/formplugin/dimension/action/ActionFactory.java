package kd.epm.eb.formplugin.dimension.action;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.memberedit.DimensionMemberBaseEdit;
import kd.epm.eb.formplugin.report.reportview.FloatPasteCheckPlugin;

public class ActionFactory {

    public static IAction getMemberPermAction(IFormView view, DimensionMemberBaseEdit dimensionMemberBaseEdit, Object model, Object pageCache, DimManagerInfo dimInfo, String value, DimMembActionEnum actionEnum) {
        // GAP: body to write
        return null;
    }

    public static DimManagerInfo buildDim(Long modelId, Long id, Long value) {
        // GAP: body to write
        return null;
    }

    public static IAction getAction(DimMembActionEnum dimMembActionEnum, Object view, FloatPasteCheckPlugin floatPasteCheckPlugin, Model model, IPageCache pageCache, DimManagerInfo dimInfo) {
        // GAP: body to write
        return null;
    }
}
