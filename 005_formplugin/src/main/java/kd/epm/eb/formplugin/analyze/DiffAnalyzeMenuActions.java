package kd.epm.eb.formplugin.analyze;

public interface DiffAnalyzeMenuActions {

    default void groupNodeChange(Object param) {
        // GAP: body to write
    }
}
