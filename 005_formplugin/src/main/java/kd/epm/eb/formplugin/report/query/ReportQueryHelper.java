package kd.epm.eb.formplugin.report.query;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.spread.template.ITemplateModel;

public class ReportQueryHelper {

    public static long getDimViewId(long dataSetId, String dimNumber, boolean value) {
        // GAP: body to write
        return 0L;
    }

    public static void setViewValue(IFormView view, String controlKey, Long id, boolean value) {
        // GAP: body to write
    }

    public static boolean checkControlKey(String actionId) {
        // GAP: body to write
        return false;
    }

    public static Long getDataModelByDataSetId(Long dataSetId) {
        // GAP: body to write
        return null;
    }

    public static String getCtrlKeyPrefix(String source) {
        // GAP: body to write
        return null;
    }

    public static String getCtrlKeySuffix(String ctrlKey) {
        // GAP: body to write
        return null;
    }

    public static Stack getUserId() {
        // GAP: body to write
        return null;
    }

    public static DynamicObject getUserQuerySchemeDy(Long userId, Long modelId, Long dataSetId, boolean value) {
        // GAP: body to write
        return null;
    }

    public static List<String> getDimsByQueryScheme(String key, Map userQueryScheme, boolean value) {
        // GAP: body to write
        return null;
    }

    public static Map<String, List<DynamicObject>> orderMapByQuery(Map dataSetDimDysMap, List rowColDims) {
        // GAP: body to write
        return null;
    }

    public static Map<Long, DynamicObject> getViewByDataSet(Long dataSetId) {
        // GAP: body to write
        return null;
    }

    public static Map<Long, DynamicObject> getMemsByDataSet(Long value, long dimId) {
        // GAP: body to write
        return null;
    }

    public static List<DynamicObject> getDefDys(Map memDysMap) {
        // GAP: body to write
        return null;
    }

    public static Map<String, String> getDimMap(Long id, String number, String name, String ctrlKey) {
        // GAP: body to write
        return null;
    }

    public static DimMembPermTreeNode getPermTreeNode(String dimNum, List hasPermMembIds, Long busModelId, Long modelId) {
        // GAP: body to write
        return null;
    }

    public static List<Long> getAccountByDataSet(long value) {
        // GAP: body to write
        return null;
    }

    public static String getF7BaseKey(String ctrlKey) {
        // GAP: body to write
        return null;
    }

    public static Map<String, String> getDimMap(Long value, String value2, String value3, int value4, String memberTreeModel, String ctrKey, String value5) {
        // GAP: body to write
        return null;
    }

    public static Map<Long, Set<Long>> judgeIsRepeatShare(long userId, List selIds, String reportId, boolean value) {
        // GAP: body to write
        return null;
    }

    public static Long getCatalogId(String curTab, String reportId, Boolean isShare) {
        // GAP: body to write
        return null;
    }

    public static void delRepeatShare(List existsIDs) {
        // GAP: body to write
    }

    public static void spreadAll(TreeView tree, TreeNode root) {
        // GAP: body to write
    }

    public static void collapseAll(TreeView tree, TreeNode root) {
        // GAP: body to write
    }

    public static void expandCurrentNode(TreeView tree, TreeNode root, Object view) {
        // GAP: body to write
    }

    public static void shrinkCurrentNode(TreeView tree, TreeNode root, Object view) {
        // GAP: body to write
    }

    public static void initReportContent(Object view) {
        // GAP: body to write
    }

    public static Stack getLongList(List list) {
        // GAP: body to write
        return null;
    }

    public static Collection<? extends QFilter> getDefModelFilter(Object view) {
        // GAP: body to write
        return null;
    }

    public static void deleleUserQuerySchemeDy(Long userId, Long modelId, Long nodeid, boolean value) {
        // GAP: body to write
    }

    public static void getDataDimChilds(String currId, DynamicObjectCollection docs, List dataDimChildIds) {
        // GAP: body to write
    }

    public static Map<String, Long> getDimensionViews(Long value) {
        // GAP: body to write
        return null;
    }

    public static void SaveUserQueryScheme(Object userId, Long modelId, long value, ITemplateModel templateModel) {
        // GAP: body to write
    }
}
