package kd.epm.eb.formplugin.qinganalysis;

import java.util.List;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;

public class QingAnalysisDSControlHelper {

    public static FlexPanelAp createFlexPanel(String value) {
        // GAP: body to write
        return null;
    }

    public static void updateControlMetadata(IFormView view, String value, Object value2) {
        // GAP: body to write
    }

    public static FieldAp createTextFieldAp(FlexPanelAp flexPanelAp, String fieldKey, Object name, boolean value, boolean value2) {
        // GAP: body to write
        return null;
    }

    public static void buildMultiSelectF7ReturnValue(StringBuilder sb, Object name, Object index) {
        // GAP: body to write
    }

    public static void registerSimplePropWithId(MainEntityType mainEntityType, String fieldKey) {
        // GAP: body to write
    }

    public static TextEdit createTextCtl(String ctrlKey, Object model, IFormView view) {
        // GAP: body to write
        return null;
    }

    public static void openNewF7(Long modelId, Long dataSetId, Long bizModelId, String dimNumber, long viewId, String key, List qFilters, String selectItemStr, IFormView view, QingAnalysisDSEditPlugin qingAnalysisDSEditPlugin) {
        // GAP: body to write
    }

    public static void openCustomF7Range(Long modelId, Long bizModelId, String dimNumber, long viewId, String key, List qFilters, String selectItemStr, IFormView view, QingAnalysisDSEditPlugin qingAnalysisDSEditPlugin) {
        // GAP: body to write
    }

    public static void registerSimpleProp(MainEntityType mainEntityType, String fieldKey) {
        // GAP: body to write
    }
}
