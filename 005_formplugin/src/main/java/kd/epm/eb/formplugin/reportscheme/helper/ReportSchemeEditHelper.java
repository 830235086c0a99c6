package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.List;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.enums.ShowTypeEnum;

public class ReportSchemeEditHelper {

    public static void refreshOrgTree(ShowTypeEnum showTypeByValue, Long modelId, TreeView treeView, IPageCache pageCache, String value, Long orgView) {
        // GAP: body to write
    }

    public static void refreshOrgPropTree(ShowTypeEnum showTypeByValue, Long modelId, TreeView treeView, IPageCache pageCache, String value, Long orgView) {
        // GAP: body to write
    }

    public static void getAllNode(ShowTypeEnum showTypeByValue, List selectTreeNodeList, IPageCache pageCache, String value, long bizRangeId, Long modelId, TreeView treeView, String value2) {
        // GAP: body to write
    }

    public static void refreshOrgTree(ShowTypeEnum showTypeByValue, Long modelId, Object value, IPageCache pageCache, String value2, Long orgView) {
        // GAP: body to write
    }

    public static void refreshOrgPropTree(ShowTypeEnum showTypeByValue, Long modelId, Object value, IPageCache pageCache, String value2, Long orgView) {
        // GAP: body to write
    }
}
