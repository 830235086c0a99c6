/*
 * Static helpers behind the custom report query pages. They split and test F7 control keys, read
 * which view each dimension of a dataset's business model uses and the members of a view, and
 * load, save and delete a user's default query scheme. They also manage report share records and
 * catalogs, and expand or collapse tree controls. The saved scheme stores, per dimension, an area,
 * a sequence number and, for page dimensions, the member ids. buildSchemeData writes that shape
 * and getDimsByQueryScheme reads it back. Every call queries the data service directly; nothing is
 * cached here.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 报表查询（自定义报表）用到的公共方法：F7 控件 key 的拆分、数据集的维度视图、用户的默认查询方案、报表分享等。
 * <p>
 * 维度 F7 控件 key 的格式为 {@code ebf7_<维度>_<区域>}，区域为 row、col 或 page，例如 ebf7_account_row；
 * 行列分区的控件 key 再拼上分区页签 key，例如 ebf7_account_row_rowpart1。
 */
public class ReportQueryHelper {

    /** 维度 F7 控件 key 前缀 */
    private static final String KEY_EBF7 = "ebf7_";

    /** 用户默认查询方案（按用户、体系、数据集或报表保存最近一次的查询维度） */
    private static final String ENTITY_USER_QUERY_SCHEME = "eb_userqueryscheme";
    /**
     * Share records, looked up by sharer, receiver and report id.
     */
    private static final String ENTITY_REPORT_SHARE = "eb_reportshare";
    /**
     * Report query records; the catalog source for reports that are not shared and not on the
     * template tab.
     */
    private static final String ENTITY_REPORT_QUERY = "eb_reportquery";
    /**
     * Template records; the catalog source on the tab_rptquery tab.
     */
    private static final String ENTITY_TEMPLATE = "eb_templateentity";

    /** 查询方案 data 中的区域：行、列、页面 */
    private static final String AREA_ROW = "rowdim";
    /**
     * Area values written into the scheme data; getDimsByQueryScheme compares its key argument
     * with them.
     */
    private static final String AREA_COL = "coldim";
    private static final String AREA_PAGE = "pagedim";

    /**
     * Depth argument passed to the permission tree walk and to the focus node lookup.
     */
    private static final int TREE_DEPTH = 20;

    /**
     * No instances; all members are static.
     */
    private ReportQueryHelper() {
    }

    /**
     * 数据集中某维度使用的视图
     *
     * @param ignoreCase 维度编码是否忽略大小写
     * @return 视图 id，没有时为 0
     */
    public static long getDimViewId(long dataSetId, String dimNumber, boolean ignoreCase) {
        // Here 0 stands for "no view", both for bad input and for a dimension the dataset has no
        // view for.
        if (dataSetId == 0L || StringUtils.isEmpty(dimNumber)) {
            return 0L;
        }
        // Each call reloads the views from the database and scans them linearly.
        for (Map.Entry<String, Long> entry : getDimensionViews(dataSetId).entrySet()) {
            // With ignoreCase, "account" matches a key "Account".
            boolean same = ignoreCase ? dimNumber.equalsIgnoreCase(entry.getKey()) : dimNumber.equals(entry.getKey());
            if (same && entry.getValue() != null) {
                return entry.getValue();
            }
        }
        return 0L;
    }

    /**
     * 给 F7 控件赋值
     *
     * @param fireChange 是否触发值改变事件；为 false 时静默赋值后只刷新该控件
     */
    public static void setViewValue(IFormView view, String controlKey, Long id, boolean fireChange) {
        if (view == null || StringUtils.isEmpty(controlKey)) {
            return;
        }
        IDataModel model = view.getModel();
        // Setting the value normally fires the change event and lets the form refresh the control.
        if (fireChange) {
            model.setValue(controlKey, id);
        } else {
            // Between beginInit and endInit the model takes the value without raising change
            // events, so the control must be refreshed explicitly afterwards.
            model.beginInit();
            model.setValue(controlKey, id);
            model.endInit();
            view.updateView(controlKey);
        }
    }

    /**
     * 是否是维度 F7 控件（key 以 ebf7_ 开头）
     */
    public static boolean checkControlKey(String actionId) {
        // A null key is reported as not an F7 control.
        return actionId != null && actionId.startsWith(KEY_EBF7);
    }

    /**
     * 数据集所属的业务模型
     */
    public static Long getDataModelByDataSetId(Long dataSetId) {
        return DatasetServiceHelper.getBusModelIdByDataset(dataSetId);
    }

    /**
     * 控件 key 去掉最后一段，例如 ebf7_account_row 得到 ebf7_account；没有下划线时原样返回
     */
    public static String getCtrlKeyPrefix(String source) {
        if (source == null) {
            return "";
        }
        // Splits at the last underscore, so ebf7_account_row_rowpart1 gives ebf7_account_row. For
        // partitioned keys one call therefore does not reach the dimension part; getF7BaseKey
        // does.
        int pos = source.lastIndexOf('_');
        return pos > -1 ? source.substring(0, pos) : source;
    }

    /**
     * 控件 key 的最后一段，例如 ebf7_account_row 得到 row；没有下划线时为空串
     */
    public static String getCtrlKeySuffix(String ctrlKey) {
        if (ctrlKey == null) {
            return "";
        }
        int pos = ctrlKey.lastIndexOf('_');
        // Example: ebf7_account_row_rowpart1 gives rowpart1, not the area.
        return pos > -1 ? ctrlKey.substring(pos + 1) : "";
    }

    /**
     * 当前用户
     */
    public static Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * 用户在体系下保存的默认查询方案
     *
     * @param nodeId   数据集 id（isReport 为 false）或报表 id（isReport 为 true）
     * @param isReport 方案是否按报表保存
     * @return 方案（含 templatemodel、data），没有时为 null
     */
    public static DynamicObject getUserQuerySchemeDy(Long userId, Long modelId, Long nodeId, boolean isReport) {
        // Ids rejected by IDUtils.isNull skip the query and yield null.
        if (IDUtils.isNull(userId) || IDUtils.isNull(modelId) || IDUtils.isNull(nodeId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY_USER_QUERY_SCHEME,
                "id, user, model, nodeid, isreport, data, templatemodel, modifytime",
                getUserQuerySchemeFilters(userId, modelId, nodeId, isReport));
    }

    private static QFilter[] getUserQuerySchemeFilters(Long userId, Long modelId, Long nodeId, boolean isReport) {
        // All four conditions are required, and the same filter drives both lookup and deletion.
        QFilter filter = new QFilter("user", "=", userId);
        filter.and(new QFilter("model", "=", modelId));
        filter.and(new QFilter("nodeid", "=", nodeId));
        filter.and(new QFilter("isreport", "=", isReport));
        return new QFilter[]{filter};
    }

    /**
     * 查询方案中某区域（rowdim、coldim）的维度，按方案中的顺序；方案中没有任何区域信息时，
     * 行为组织、科目，列为预算期间。
     *
     * @param isLower 维度编码是否转为小写
     */
    public static List<String> getDimsByQueryScheme(String key, Map<String, Map<String, String>> userQueryScheme, boolean isLower) {
        List<String> dims = new ArrayList<>(16);
        boolean hasArea = false;
        if (userQueryScheme != null) {
            // Entries are sorted by their seq text. A missing or non-numeric seq becomes
            // Integer.MAX_VALUE, and since the sort is stable those entries keep their original
            // order at the end.
            List<Map.Entry<String, Map<String, String>>> entries = new ArrayList<>(userQueryScheme.entrySet());
            entries.sort(Comparator.comparingInt(entry -> toInt(entry.getValue() == null ? null : entry.getValue().get("seq"))));
            for (Map.Entry<String, Map<String, String>> entry : entries) {
                Map<String, String> dimInfo = entry.getValue();
                if (dimInfo == null || StringUtils.isEmpty(dimInfo.get("area"))) {
                    continue;
                }
                // hasArea becomes true for an entry of any area, so a scheme with only column
                // dimensions returns an empty row list instead of the defaults. Entries without an
                // area, such as the metric entry holding only pos, are ignored.
                hasArea = true;
                if (dimInfo.get("area").equals(key)) {
                    dims.add(entry.getKey());
                }
            }
        }
        // Defaults apply only to rowdim and coldim; pagedim or any other key gets an empty list.
        if (!hasArea) {
            if (AREA_ROW.equals(key)) {
                dims.add(SysDimensionEnum.Entity.getNumber());
                dims.add(SysDimensionEnum.Account.getNumber());
            } else if (AREA_COL.equals(key)) {
                dims.add(SysDimensionEnum.BudgetPeriod.getNumber());
            }
        }
        if (isLower) {
            // Lowercasing happens after the defaults are added, so default numbers are lowercased
            // too.
            dims = dims.stream().map(String::toLowerCase).collect(Collectors.toList());
        }
        return dims;
    }

    private static int toInt(String value) {
        if (StringUtils.isEmpty(value)) {
            // Ranks a missing seq after every real one.
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * 把数据集维度按给定维度的顺序排在前面，其余维度保持原来的顺序跟在后面
     */
    public static Map<String, List<DynamicObject>> orderMapByQuery(Map<String, List<DynamicObject>> dataSetDimDysMap, List<String> rowColDims) {
        Map<String, List<DynamicObject>> ordered = new LinkedHashMap<>(16);
        if (dataSetDimDysMap == null) {
            return ordered;
        }
        if (rowColDims != null) {
            for (String dim : rowColDims) {
                // Example: dataset dimensions {Entity, Account, Period, Version} with rowColDims
                // [Period, Entity, Custom] give Period, Entity, Account, Version; Custom is not in
                // the dataset and is skipped.
                if (dataSetDimDysMap.containsKey(dim)) {
                    ordered.put(dim, dataSetDimDysMap.get(dim));
                }
            }
        }
        // The remaining dimensions follow in the input map's iteration order.
        for (Map.Entry<String, List<DynamicObject>> entry : dataSetDimDysMap.entrySet()) {
            if (!ordered.containsKey(entry.getKey())) {
                ordered.put(entry.getKey(), entry.getValue());
            }
        }
        return ordered;
    }

    /**
     * 数据集（所属业务模型）各维度使用的视图
     *
     * @return 维度 id -&gt; 行（dimid、dimnum、viewId、source：视图来源，0 自定义视图、1 基准视图）
     */
    public static Map<Long, DynamicObject> getViewByDataSet(Long dataSetId) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        if (IDUtils.isNull(dataSetId)) {
            return result;
        }
        String fields = "businessmodel.viewentry.dimension.id as dimid, businessmodel.viewentry.dimension.number as dimnum, "
                + "businessmodel.viewentry.view.id as viewId, businessmodel.viewentry.view.source as source";
        // One row per view entry of the dataset's business model.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dataset", fields,
                new QFilter[]{new QFilter("id", "=", dataSetId)});
        for (DynamicObject row : rows) {
            long dimId = row.getLong("dimid");
            // Entries without a dimension or without a view are skipped. If a dimension id
            // repeats, the later row replaces the value but keeps the first position.
            if (dimId != 0L && row.getLong("viewId") != 0L) {
                result.put(dimId, row);
            }
        }
        return result;
    }

    /**
     * 视图中某维度的成员
     *
     * @return 维度成员 id -&gt; 视图成员（memid、number、name、dseq、disable），按视图中的顺序
     */
    public static Map<Long, DynamicObject> getMemsByDataSet(Long viewId, long dimId) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        if (IDUtils.isNull(viewId)) {
            return result;
        }
        QFilter filter = new QFilter("view", "=", viewId);
        filter.and(new QFilter("dimension", "=", dimId));
        // The query sorts by dseq, and the LinkedHashMap keeps that order.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_viewmember",
                "memberid as memid, number, name, dseq, disable", new QFilter[]{filter}, "dseq");
        for (DynamicObject row : rows) {
            // A repeated member id keeps its first position but takes the later row's data.
            result.put(row.getLong("memid"), row);
        }
        return result;
    }

    /**
     * 可作缺省值的视图成员：未禁用的成员，按视图中的顺序
     */
    public static List<DynamicObject> getDefDys(Map<Long, DynamicObject> memDysMap) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (memDysMap == null) {
            return result;
        }
        for (DynamicObject memDy : memDysMap.values()) {
            // Disabled members are left out; the rest keep the view's order.
            if (!memDy.getBoolean("disable")) {
                result.add(memDy);
            }
        }
        return result;
    }

    /**
     * 选中成员的信息（id、number、name、scope、sign）
     */
    public static Map<String, String> getDimMap(Long id, String number, String name, String ctrlKey) {
        Map<String, String> map = new HashMap<>(8);
        // A null id becomes the text "null".
        map.put("id", String.valueOf(id));
        map.put("number", number);
        map.put("name", name);
        // Scope is always the member alone, never a range.
        map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
        map.put("sign", ctrlKey);
        return map;
    }

    /**
     * 用户在维度上有数据权限的成员树；有读权限的成员 id 放入 hasPermMembIds
     */
    public static DimMembPermTreeNode getPermTreeNode(String dimNum, List<Long> hasPermMembIds, Long busModelId, Long modelId) {
        DimMembPermTreeNode root = DimMembPermUtil.getMembTreeNodeWithDataPerm(modelId, busModelId, getUserId(), dimNum);
        // hasPermMembIds is an output list; it is appended to, not cleared, and nothing is added
        // when no tree is returned.
        if (root != null && hasPermMembIds != null) {
            root.iterate(TREE_DEPTH, node -> {
                if (node.hasPerm(DimMembPermType.READ)) {
                    hasPermMembIds.add(node.getMembId());
                }
            });
        }
        return root;
    }

    /**
     * 数据集下的科目
     */
    public static List<Long> getAccountByDataSet(long dataSetId) {
        List<Long> accountIds = new ArrayList<>(16);
        // Only the dataset's model id is read; without one there is no cache to search.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "model",
                new QFilter[]{new QFilter("id", "=", dataSetId)});
        if (dataset == null || dataset.getLong("model") == 0L) {
            return accountIds;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataset.getLong("model"));
        // Scans the whole account dimension of the model and keeps members whose dataset id equals
        // this one.
        for (Member member : modelCache.getMembers(SysDimensionEnum.Account.getNumber())) {
            if (Long.valueOf(dataSetId).equals(member.getDatasetId())) {
                accountIds.add(member.getId());
            }
        }
        return accountIds;
    }

    /**
     * 控件 key 中的维度部分，例如 ebf7_account_row、ebf7_account_row_rowpart1 都得到 ebf7_account
     */
    public static String getF7BaseKey(String ctrlKey) {
        if (ctrlKey == null) {
            return "";
        }
        for (String area : new String[]{"_row", "_col", "_page"}) {
            // The search starts after the ebf7_ prefix; Math.min keeps the start index inside keys
            // shorter than that prefix.
            int pos = ctrlKey.indexOf(area, Math.min(KEY_EBF7.length(), ctrlKey.length()));
            while (pos > -1) {
                int end = pos + area.length();
                // An area counts only when it ends the key or is followed by an underscore. Trace
                // ebf7_account_row_rowpart1: _row is found at 12 and the character at 16 is an
                // underscore, so the result is ebf7_account. For ebf7_x_rowx_col, the _row at 6 is
                // followed by x and skipped, then _col at 11 ends the key, giving ebf7_x_rowx.
                if (end == ctrlKey.length() || ctrlKey.charAt(end) == '_') {
                    return ctrlKey.substring(0, pos);
                }
                // Keeps searching past a false match of the same area.
                pos = ctrlKey.indexOf(area, pos + 1);
            }
        }
        // Keys with no recognized area fall back to cutting off the last segment.
        return getCtrlKeyPrefix(ctrlKey);
    }

    /**
     * 维度面板上一个维度控件的信息（id、number、name、sign、seq、entity、panel）
     */
    public static Map<String, String> getDimMap(Long dimId, String number, String name, int dseq, String memberTreeModel, String ctrKey, String panel) {
        // Unlike the member overload, this map carries the dimension's sequence, member tree
        // entity and panel instead of a scope.
        Map<String, String> map = new HashMap<>(8);
        map.put("id", String.valueOf(dimId));
        map.put("number", number);
        map.put("name", name);
        map.put("sign", ctrKey);
        map.put("seq", String.valueOf(dseq));
        map.put("entity", memberTreeModel);
        map.put("panel", panel);
        return map;
    }

    /**
     * 当前用户已把该报表分享给哪些接收人
     *
     * @param onlyValid 只看仍有效（分享状态 A）的分享
     * @return 接收人 id -&gt; 分享记录 id
     */
    public static Map<Long, Set<Long>> judgeIsRepeatShare(long userId, List<Long> selIds, String reportId, boolean onlyValid) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Empty receivers or an empty report id return an empty map without querying.
        if (selIds == null || selIds.isEmpty() || StringUtils.isEmpty(reportId)) {
            return result;
        }
        QFilter filter = new QFilter("sharers", "=", userId);
        filter.and(new QFilter("receiver", "in", selIds));
        filter.and(new QFilter("reportid", "=", IDUtils.toLong(reportId)));
        if (onlyValid) {
            // Without onlyValid, shares in every status count, so the result may include records
            // not in status A.
            filter.and(new QFilter("sharestatus", "=", "A"));
        }
        DynamicObjectCollection shares = QueryServiceHelper.query(ENTITY_REPORT_SHARE, "id, receiver", new QFilter[]{filter});
        for (DynamicObject share : shares) {
            // A receiver with several share records collects all their ids in one set.
            result.computeIfAbsent(share.getLong("receiver"), k -> new HashSet<>(4)).add(share.getLong("id"));
        }
        return result;
    }

    /**
     * 报表所在分类：分享的报表取分享记录上的分类，报表模板页签取模板分类，其余取报表查询的分类
     */
    public static Long getCatalogId(String curTab, String reportId, Boolean isShare) {
        Long id = IDUtils.toLong(reportId);
        // A null or unparseable report id returns 0, the same as a report without a catalog.
        if (IDUtils.isNull(id)) {
            return 0L;
        }
        String formId;
        String field;
        // A null isShare is treated as not shared.
        if (Boolean.TRUE.equals(isShare)) {
            formId = ENTITY_REPORT_SHARE;
            field = "reportcatalog";
        } else if ("tab_rptquery".equals(curTab)) {
            formId = ENTITY_TEMPLATE;
            field = "templatecatalog";
        } else {
            formId = ENTITY_REPORT_QUERY;
            field = "reportcatalog";
        }
        // A missing row also yields 0.
        DynamicObject report = QueryServiceHelper.queryOne(formId, field + " as catalog", new QFilter[]{new QFilter("id", "=", id)});
        return report == null ? 0L : report.getLong("catalog");
    }

    /**
     * 删除分享记录
     */
    public static void delRepeatShare(List<Long> existsIDs) {
        if (existsIDs == null || existsIDs.isEmpty()) {
            return;
        }
        // Deletes by id alone, with no condition on sharer or status.
        DeleteServiceHelper.delete(ENTITY_REPORT_SHARE, new QFilter[]{new QFilter("id", "in", existsIDs)});
    }

    /**
     * 全部展开
     */
    public static void spreadAll(TreeView tree, TreeNode root) {
        if (tree == null || root == null) {
            return;
        }
        // Every node's opened flag is set recursively before the single refresh of the root.
        setOpened(root, true);
        tree.updateNode(root);
    }

    /**
     * 全部收起，只留第一级可见
     */
    public static void collapseAll(TreeView tree, TreeNode root) {
        if (tree == null || root == null) {
            return;
        }
        // The root stays open and every descendant below it is closed, so only the root's direct
        // children show.
        root.setIsOpened(true);
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                setOpened(child, false);
            }
        }
        tree.updateNode(root);
    }

    /**
     * 展开当前选中节点及其下级
     */
    public static void expandCurrentNode(TreeView tree, TreeNode root, Object view) {
        TreeNode current = getFocusNode(tree, root);
        // With no focused node, a tip is shown (only when view is an IFormView) and nothing
        // changes.
        if (current == null) {
            showNoFocus(view);
            return;
        }
        setOpened(current, true);
        tree.updateNode(current);
        // Refocusing keeps the same node selected after its subtree is redrawn.
        tree.focusNode(current);
    }

    /**
     * 收起当前选中节点及其下级
     */
    public static void shrinkCurrentNode(TreeView tree, TreeNode root, Object view) {
        TreeNode current = getFocusNode(tree, root);
        if (current == null) {
            showNoFocus(view);
            return;
        }
        setOpened(current, false);
        tree.updateNode(current);
        tree.focusNode(current);
    }

    private static TreeNode getFocusNode(TreeView tree, TreeNode root) {
        if (tree == null || root == null) {
            return null;
        }
        // The focus id comes from the tree control's client state.
        String focusId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusId)) {
            return null;
        }
        // Looks the id up under root, passing TREE_DEPTH as the depth.
        return root.getTreeNode(focusId, TREE_DEPTH);
    }

    private static void showNoFocus(Object view) {
        // Any other view type is ignored silently.
        if (view instanceof IFormView) {
            ((IFormView) view).showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "请选择节点。", "ReportQueryHelper_0", "epm-eb-formplugin"));
        }
    }

    private static void setOpened(TreeNode node, boolean opened) {
        if (node == null) {
            return;
        }
        // Applies the flag to the node and, recursively, to its whole subtree.
        node.setIsOpened(opened);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                setOpened(child, opened);
            }
        }
    }

    /**
     * 切换节点前清空报表区：隐藏报表、维度面板和操作面板
     */
    public static void initReportContent(Object view) {
        // Non-form views are ignored.
        if (view instanceof IFormView) {
            ((IFormView) view).setVisible(false, "reportpanel", "eb_dopanel", "eb_rowcoldimpanel", "pagetitlepanel");
        }
    }

    /**
     * 字符串 id 转为 Long
     */
    public static List<Long> getLongList(List<String> list) {
        List<Long> result = new ArrayList<>(list == null ? 0 : list.size());
        if (list != null) {
            for (String id : list) {
                // Null or empty strings are skipped and the rest are trimmed; a non-numeric entry
                // throws NumberFormatException from Long.parseLong.
                if (StringUtils.isNotEmpty(id)) {
                    result.add(Long.parseLong(id.trim()));
                }
            }
        }
        return result;
    }

    /**
     * 体系 F7 的过滤：用户有权限的体系
     */
    public static Collection<? extends QFilter> getDefModelFilter(Object view) {
        if (view instanceof IFormView) {
            return ModelUtil.getModelFilter((IFormView) view);
        }
        // Returns an empty filter list when no form view is given.
        return new ArrayList<>(0);
    }

    /**
     * 删除用户默认查询方案
     */
    public static void deleleUserQuerySchemeDy(Long userId, Long modelId, Long nodeid, boolean isReport) {
        // Same null guards as the lookup, and deletion uses the identical filter, so it removes
        // the row getUserQuerySchemeDy would find.
        if (IDUtils.isNull(userId) || IDUtils.isNull(modelId) || IDUtils.isNull(nodeid)) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY_USER_QUERY_SCHEME, getUserQuerySchemeFilters(userId, modelId, nodeid, isReport));
    }

    /**
     * 分类（id、parent）中 currId 的所有下级分类 id
     */
    public static void getDataDimChilds(String currId, DynamicObjectCollection docs, List<String> dataDimChildIds) {
        if (StringUtils.isEmpty(currId) || docs == null) {
            return;
        }
        // Depth first: each direct child is added, then its own children, before the next sibling.
        // Example: docs (1, parent 0), (2, 1), (3, 2), (4, 1) with currId 1 give [2, 3, 4].
        for (DynamicObject doc : docs) {
            String id = doc.getString("id");
            // Skipping self-parents and already collected ids stops the recursion on cycles. The
            // result list must be non-null and is appended to.
            if (currId.equals(doc.getString("parent")) && !currId.equals(id) && !dataDimChildIds.contains(id)) {
                dataDimChildIds.add(id);
                getDataDimChilds(id, docs, dataDimChildIds);
            }
        }
    }

    /**
     * 数据集各维度使用的视图
     *
     * @return 维度编码 -&gt; 视图 id
     */
    public static Map<String, Long> getDimensionViews(Long dataSetId) {
        Map<String, Long> views = new HashMap<>(16);
        // If two rows share a dimension number, the last one read wins.
        for (DynamicObject dimView : getViewByDataSet(dataSetId).values()) {
            views.put(dimView.getString("dimnum"), dimView.getLong("viewId"));
        }
        return views;
    }

    /**
     * 保存用户在数据集上的默认查询方案：模板模型，以及各维度所在区域（行、列、页面）和页面维度成员
     */
    public static void SaveUserQueryScheme(Object userId, Long modelId, long dataSetId, ITemplateModel templateModel) {
        Long user = IDUtils.toLong(userId);
        // Returns silently unless user, model, dataset and template are all present.
        if (IDUtils.isNull(user) || IDUtils.isNull(modelId) || dataSetId == 0L || templateModel == null) {
            return;
        }
        // Looks up the dataset scheme (isreport false), so each user, model and dataset keeps one
        // row that is updated in place.
        DynamicObject scheme = getUserQuerySchemeDy(user, modelId, dataSetId, false);
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_QUERY_SCHEME);
            scheme.set("user", user);
            scheme.set("model", modelId);
            scheme.set("nodeid", dataSetId);
            scheme.set("isreport", false);
        }
        // Both the full template and the derived area data are overwritten on each save.
        scheme.set("templatemodel", TemplateModelJSONUtil.toJSONString(templateModel));
        scheme.set("data", SerializationUtils.toJsonString(buildSchemeData(modelId, templateModel)));
        scheme.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    private static Map<String, Map<String, String>> buildSchemeData(Long modelId, ITemplateModel templateModel) {
        Map<String, Map<String, String>> data = new LinkedHashMap<>(16);
        // seq runs across rows, then columns, then page dimensions. Example: rows [Entity,
        // Account], columns [Period] and page [Version] give Entity 0, Account 1, Period 2,
        // Version 3.
        int seq = 0;
        if (templateModel.getAreaRangeEntry() != null) {
            for (IDimension dim : nullToEmpty(templateModel.getAreaRangeEntry().getRowdimensions())) {
                data.put(dim.getNumber(), areaInfo(AREA_ROW, seq++));
            }
            for (IDimension dim : nullToEmpty(templateModel.getAreaRangeEntry().getColdimensions())) {
                data.put(dim.getNumber(), areaInfo(AREA_COL, seq++));
            }
            // If the metric dimension already sits in rows or columns, its entry gains pos;
            // otherwise it gets an entry with pos only and no area, which getDimsByQueryScheme
            // skips.
            Map<String, String> metric = data.computeIfAbsent(SysDimensionEnum.Metric.getNumber(), k -> new HashMap<>(4));
            // 1 means the metric is in rows; false or null both give 2.
            metric.put("pos", Boolean.TRUE.equals(templateModel.getAreaRangeEntry().isMetricInRow()) ? "1" : "2");
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (IPageDimensionEntry entry : nullToEmpty(templateModel.getPagemembentry())) {
            String dimNumber = entry.getDimension().getNumber();
            Map<String, String> info = areaInfo(AREA_PAGE, seq++);
            List<String> memIds = new ArrayList<>(4);
            for (IDimensionMember member : nullToEmpty(entry.getMembers())) {
                // Page members are resolved by number in the model cache, without a view; unknown
                // numbers are dropped.
                Member cached = modelCache.getMember(dimNumber, member.getNumber());
                if (cached != null) {
                    memIds.add(String.valueOf(cached.getId()));
                }
            }
            // Ids are comma-joined, for example "101,102"; when no member resolves, the value is
            // an empty string.
            info.put("mem", String.join(",", memIds));
            data.put(dimNumber, info);
        }
        return data;
    }

    private static Map<String, String> areaInfo(String area, int seq) {
        // A mutable map, so the page branch can add mem.
        Map<String, String> info = new HashMap<>(4);
        info.put("area", area);
        info.put("seq", String.valueOf(seq));
        return info;
    }

    private static <T> List<T> nullToEmpty(List<T> list) {
        // Lets the loops run over lists that may be absent.
        return list == null ? new ArrayList<>(0) : list;
    }
}
