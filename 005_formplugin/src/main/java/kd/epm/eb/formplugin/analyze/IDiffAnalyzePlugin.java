package kd.epm.eb.formplugin.analyze;

import kd.bos.form.IFormView;

public interface IDiffAnalyzePlugin {

    default IFormView getView() {
        // GAP: body to write
        return null;
    }

    default String getSpreadKey() {
        // GAP: body to write
        return null;
    }

    default void cacheSpreadManager() {
        // GAP: body to write
    }

    default Long getBusModelId() {
        // GAP: body to write
        return null;
    }

    default Long getDatasetId() {
        // GAP: body to write
        return null;
    }
}
