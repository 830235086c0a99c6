/*
 * Helpers for form plugins and queries: they turn DataSet rows into maps keyed by lower-cased
 * column names, open modal error and confirm forms, search a cached tree and step through the
 * matches, load single records by equality filters, keep tree sequence numbers and leaf flags up
 * to date, log long text in chunks, split long numbers and enumerate Cartesian products. The tree
 * search keeps its state in the page cache under keys built from the root cache key.
 * searchTreeNode must run first to store the match list, the current index and the search text;
 * nextOrBeforeMatchNode then moves through those matches, and cleanSearchCache removes them. All
 * methods are static and the class holds no state of its own.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;

public class CommonServiceHelper {
    /**
     * An app id that is null or empty gives EB; any other id is resolved to an enum from that id
     * together with the view.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        ApplicationTypeEnum app = ApplicationTypeEnum.EB; // 默认eb

        String appNumber = view.getFormShowParameter().getAppId();
        if (kd.bos.util.StringUtils.isEmpty(appNumber)) {
            return app;
        }
        return ApplicationTypeEnum.getEnumByNumber(appNumber, view);
    }

    /** 获取所属应用，未取到应用编码时设置为eb **/
    public static ApplicationTypeEnum queryEBApp(IFormView view) {
        // Behaves the same as queryApp.
        String appNumber = view.getFormShowParameter().getAppId();
        if (kd.bos.util.StringUtils.isEmpty(appNumber)) {
            return ApplicationTypeEnum.EB;
        }
        return ApplicationTypeEnum.getEnumByNumber(appNumber, view);
    }

    /**
     * 将dataset转换为map返回
     *
     * 注：每行信息key为原始sql查询出的字段，有别名按别名处理，且转小写返回
     *
     */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        // A null or empty DataSet gives an empty list, never null.
        List<Map<String, Object>> rst = new LinkedList<>();
        if (ds == null || ds.isEmpty()) {
            return rst;
        }
        int count = ds.getRowMeta().getFieldCount();
        // Reading rows advances the DataSet, so it is consumed afterwards; if two column names
        // differ only in case, the later column's value overwrites the earlier one in the row map.
        while (ds.hasNext()) {
            Row row = ds.next();
            Map<String, Object> rowObjs = new LinkedHashMap<>(count);
            for (int index = 0; index < count; index++) {
                rowObjs.put(ds.getRowMeta().getFieldName(index).toLowerCase(), row.get(index));
            }
            rst.add(rowObjs);
        }
        return rst;
    }

    /** 按指定字段转换 **/
    public static List<Object> transDataSetByField(DataSet ds, String field) {
        // Gives one value per row in row order, and iterating consumes the DataSet; null or empty
        // input gives an empty list.
        List<Object> rst = new LinkedList<>();
        if (ds == null || ds.isEmpty()) {
            return rst;
        }
        for (Row row : ds) {
            rst.add(row.get(field));
        }
        return rst;
    }

    /**
     * 将dataset 第一条记录转换为map返回
     *
     * 注：每行信息key为原始sql查询出的字段，有别名按别名处理，且转小写返回
     *
     */
    public static Map<String, Object> transDataMap(DataSet ds) {
        // A null DataSet gives null, and so does a DataSet without rows, because the map is only
        // built after a successful next().
        if (ds == null) {
            return null;
        }
        Map<String, Object> rst = null;
        int count = ds.getRowMeta().getFieldCount();
        // Only the first row is read; any later rows are left unread in the DataSet.
        if (ds.hasNext()) {
            Row row = ds.next();
            rst = new HashMap<>(count);
            for (int index = 0; index < count; index++) {
                rst.put(ds.getRowMeta().getFieldName(index).toLowerCase(), row.get(index));
            }
        }

        return rst;
    }

    /**
     * 将dataset中单行数据转为map返回
     *
     * 注：每行信息key为原始sql查询出的字段，有别名按别名处理，且转小写返回
     *
     */
    public static Map<String, Object> transDataMap(DataSet ds, Row row) {
        // Field names come from the DataSet metadata but values come from the given row by
        // position, so the row must belong to this DataSet; if either argument is null the result
        // is null.
        if (ds == null || row == null) {
            return null;
        }
        int count = ds.getRowMeta().getFieldCount();
        Map<String, Object> rst = new HashMap<>(count);
        for (int index = 0; index < count; index++) {
            rst.put(ds.getRowMeta().getFieldName(index).toLowerCase(), row.get(index));
        }
        return rst;
    }

    /**
     * 当层框显示错误信息
     *
     * @param view
     *            父层
     * @param errorInfo
     *            错误信息参数
     * @param caption
     *            窗口标题
     */
    public static void showErrorInfoForm(IFormView view, List<String> errorInfo, String caption) {
        // Passes the messages as the errorInfo custom parameter to the eb_errorinfo form, opened
        // modally; a null or empty caption is replaced by the localized default caption.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_errorinfo");
        showParam.setCustomParam("errorInfo", errorInfo);
        if (caption == null || caption.equals("")) {
            caption = ResManager.loadKDString("错误列表", "CommonServiceHelper_0", "epm-eb-common", new Object[0]);
        }
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParam);
    }

    /***
     * 创建提示form框，带回调
     *
     * @param text
     *            提示信息
     * @param plugin
     *            回调插件,一般是主插件
     * @param caption
     *            提示窗口标题
     * @param callBackId
     *            回调id
     */
    public static void showConfirmForm(String text, AbstractFormPlugin plugin, String caption, String callBackId) {
        // The CloseCallBack sends the confirm form's close event back to the plugin with
        // callBackId, so the plugin can tell which confirmation closed; a null or empty caption
        // leaves the form's own caption in place.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_confirmform");
        showParam.setCustomParam("text", text);
        showParam.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        if (caption != null && !caption.equals("")) {
            showParam.setCaption(caption);
        }
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParam);
    }

    /**
     * 当层框显示错误信息
     *
     * @param view
     *            父层
     * @param errorInfo
     *            错误信息参数
     * @param caption
     *            窗口标题
     * @param title
     *            error表格第一列的标题名称
     */
    public static void showErrorInfoFormWithTitle(IFormView view, List<String> errorInfo, String caption,
                                                  String title) {
        // Works like showErrorInfoForm but also passes a title custom parameter unchanged, even
        // when it is null.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_errorinfo");
        showParam.setCustomParam("errorInfo", errorInfo);
        showParam.setCustomParam("title", title);
        if (caption == null || caption.equals("")) {
            caption = ResManager.loadKDString("错误列表", "CommonServiceHelper_0", "epm-eb-common", new Object[0]);
        }
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParam);
    }

    /**
     * 返回结果：
     *
     * <pre>
     * 1-获取失败（没有查询数据）
     * 2-搜索未成功（没有匹配节点）
     * 3-搜索成功（有匹配节点）
     * </pre>
     */
    public static int searchTreeNode(IPageCache pageCache, TreeView treeView, String treeNodeRootCacheKey,
                                     String searchInfo) {
        // 执行之前先清空之前可能存在的缓存
        cleanSearchCache(treeNodeRootCacheKey, pageCache);
        // Null or blank input returns 1, after the old search state has already been cleared.
        if (searchInfo == null || searchInfo.toLowerCase().trim().equals("")) {
            return 1;
        }
        searchInfo = searchInfo.toLowerCase().trim();
        // The root is rebuilt from JSON in the page cache on every search, so the blue highlight
        // set below exists only on this copy and the cached tree stays unmarked for the next
        // search.
        TreeNode treeRoot = SerializationUtils.fromJsonString(pageCache.get(treeNodeRootCacheKey),
                TreeNode.class);
        List<String> matchedNodeIds = new ArrayList<>();
        // Matches are collected depth-first in child order; the root node itself is never tested,
        // only its descendants.
        searchTreeNodeIds(treeRoot, searchInfo, matchedNodeIds);
        if (!matchedNodeIds.isEmpty()) {
            int currentMatchedNodeIndex = 0;
            // Starts at the first match: the node is recolored, the whole view tree is replaced
            // with this copy so the color shows, and showNode expands the tree down to the node.
            TreeNode node = treeRoot.getTreeNode(matchedNodeIds.get(currentMatchedNodeIndex), 20);
            // 高亮第一个匹配到的树节点，并展开
            node.setColor("blue");
            treeView.deleteAllNodes();
            treeView.addNode(treeRoot);
            treeView.showNode(node.getId());
            // 缓存信息
            pageCache.put(treeNodeRootCacheKey + "_currentMatchedIndex", String.valueOf(currentMatchedNodeIndex));
            // The three entries written here are what nextOrBeforeMatchNode reads; the id list is
            // stored as ObjectSerialUtil byte serialization, not as JSON.
            pageCache.put(treeNodeRootCacheKey + "_matchedNodeIds",
                    ObjectSerialUtil.toByteSerialized(matchedNodeIds));
            pageCache.put(treeNodeRootCacheKey + "_info", searchInfo);
            return 3;
        } else {
            return 2;
        }
    }

    public static void cleanSearchCache(String treeNodeRootCacheKey, IPageCache pageCache) {
        // Removes the three entries that searchTreeNode writes; the cached root under the bare key
        // is left in place.
        pageCache.remove(treeNodeRootCacheKey + "_currentMatchedIndex");
        pageCache.remove(treeNodeRootCacheKey + "_matchedNodeIds");
        pageCache.remove(treeNodeRootCacheKey + "_info");
    }

    /**
     * <pre>
     * 返回结果：
     * 1-获取失败（没有缓存数据）
     * 2-已是头或者尾部，无效操作
     * 3-返回成功（有匹配节点）
     * </pre>
     */
    public static int nextOrBeforeMatchNode(IPageCache pageCache, TreeView treeView, String treeNodeRootCacheKey,
                                            boolean beforeOrNext) {
        // If no search text is stored, there has been no successful search since the last clean,
        // so 1 is returned.
        if (pageCache.get(treeNodeRootCacheKey + "_info") == null) {
            return 1;
        }
        String idsStr = pageCache.get(treeNodeRootCacheKey + "_matchedNodeIds");
        if (idsStr != null) {
            // 首次查询后，将已有的查询结果上移或下移一个查询
            TreeNode treeRoot = SerializationUtils.fromJsonString(pageCache.get(treeNodeRootCacheKey),
                    TreeNode.class);
            @SuppressWarnings("unchecked")
            List<String> matchedNodeIds = (List<String>) ObjectSerialUtil.deSerializedBytes(idsStr);
            int currentMatchedNodeIndex = 0;
            // true moves to the previous match and false to the next. Example: with three matches
            // and a stored index of 0, true gives -1, which returns 2 without changing anything,
            // while false gives 1 and highlights the second match. A move out of range always
            // leaves the stored index where it was.
            if (beforeOrNext) {
                currentMatchedNodeIndex = Integer.parseInt(pageCache.get(treeNodeRootCacheKey + "_currentMatchedIndex"))
                        - 1;
            } else {
                currentMatchedNodeIndex = Integer.parseInt(pageCache.get(treeNodeRootCacheKey + "_currentMatchedIndex"))
                        + 1;
            }
            // 不超出头尾
            if (currentMatchedNodeIndex < matchedNodeIds.size() && currentMatchedNodeIndex >= 0) {
                String nextNodeId = matchedNodeIds.get(currentMatchedNodeIndex);
                TreeNode node = treeRoot.getTreeNode(nextNodeId, 20);
                // 高亮当前匹配到的树节点，并展开
                node.setColor("blue");
                treeView.deleteAllNodes();
                treeView.addNode(treeRoot);
                treeView.showNode(node.getId());
                // 缓存信息
                pageCache.put(treeNodeRootCacheKey + "_currentMatchedIndex", String.valueOf(currentMatchedNodeIndex));
            } else {
                return 2;
            }
        }
        // 3 is also returned when the search text is cached but the id list is not; in that case
        // nothing is redrawn.
        return 3;
    }

    /**
     * 迭代查询树中匹配节点
     *
     * @param node
     * @param searchInfo
     * @param matchedNodeIds
     */
    public static void searchTreeNodeIds(TreeNode node, String searchInfo, List<String> matchedNodeIds) {
        // Each node's text is lower-cased and tested with contains, so the caller must pass a
        // searchInfo that is already lower-cased; a node is added before its own descendants.
        List<TreeNode> childs = node.getChildren();
        if (childs != null) {
            childs.forEach(childNode -> {
                String text = childNode.getText().toLowerCase();
                if (text.contains(searchInfo)) {
                    matchedNodeIds.add(childNode.getId());
                }
                searchTreeNodeIds(childNode, searchInfo, matchedNodeIds);
            });
        }
    }

    /**
     * 仅获取数据模型中selectFields中的字段值
     *
     * @param entityKey
     * @param prop
     * @param propVal
     * @param selectFields
     * @return
     */
    public static DynamicObject getDynamicObject(String entityKey, String prop, Object propVal, String selectFields) {
        // Loads one record where prop equals propVal, then copies only the listed fields into a
        // fresh object of the same entity, so every other property keeps the default of a new
        // object.
        QFBuilder qb = new QFBuilder();
        qb.add(prop, "=", propVal);
        DynamicObject registerDy = BusinessDataServiceHelper.loadSingle(entityKey, selectFields, qb.toArrays());

        ORM orm = ORM.create();
        DynamicObject modelDy = orm.newDynamicObject(entityKey);
        String[] props = selectFields.split(",");

        // When nothing matches, the fresh empty object is returned and never null, so callers
        // cannot check for absence with a null test.
        if (registerDy == null) {
            return modelDy;
        }

        for (String propKey : props) {
            // Each comma-separated name is used exactly as written, so the names must match those
            // given to loadSingle.
            modelDy.set(propKey, registerDy.get(propKey));
        }

        return modelDy;
    }

    /**
     * 查询数据库获取单个对象，对象应该唯一存在；仅其中每个属性都等于对应的值
     *
     * @param entityKey
     * @param selectFields
     * @param propStr 属性字符串，用逗号隔开；仅支持等于
     * @param propVals 值
     * @return
     */
    public static DynamicObject getDynamicObject(String entityKey, String selectFields, String propStr,
                                                 Object... propVals) {
        // Property names and values are paired by position, and a count mismatch returns null
        // before any query runs. Example: "number,model" with values ("A01", 5L) filters on number
        // = A01 and model = 5.
        String[] props = propStr.trim().split(",");
        if (props.length != propVals.length) {
            return null;
        }
        QFBuilder qfBuilder = new QFBuilder();
        for (int index = 0; index < props.length; index++) {
            qfBuilder.add(props[index], "=", propVals[index]);
        }
        // queryOne returns a plain query result object, which getValueFromDB reads by field name.
        DynamicObject obj = QueryServiceHelper.queryOne(entityKey, selectFields, qfBuilder.toArrays());
        return obj;
    }

    /**
     * 通过{@linkplain #getDynamicObject(String, String, String, Object...)}查询单个对象，并指定该对象某个属性的值
     *
     * @param entityKey 实体
     * @param selectField 查询字段
     * @param propStr 属性，多个属性用逗号隔开
     * @param propVals 对应属性的值
     * @param <T>
     * @return 有查询结果则返回属性对应的值，且是object类型；否则返回null
     */
    public static <T> T getValueFromDB(String entityKey, String selectField, String propStr, Object... propVals) {
        Object val = null;
        // The value is read using the same string passed as the select field, so selectField
        // should name a single field; the cast to T is unchecked, so a wrong T only fails where
        // the caller uses the value.
        DynamicObject obj = getDynamicObject(entityKey, selectField, propStr, propVals);
        if (obj != null) {
            val = obj.get(selectField);
        }
        return (T)val;
    }

    /**
     * 获取数据集中同同级别现有最大序号
     *
     * @param entityKey
     * @param parentId
     * @param qfBuilder
     * @return
     */
    public static int getMaxDseqOfSameLevel(String entityKey, Long parentId, QFBuilder qfBuilder) {
        // Filters on the children of parentId, adds any conditions from the caller, and scans all
        // their dseq values in memory.
        QFBuilder qb = new QFBuilder();
        qb.add("parent", "=", parentId);
        if (qfBuilder != null) {
            qb.add(qfBuilder.toList());
        }
        // Starts at 0, so a parent with no children gives 0 and a caller adding a first child can
        // use 1.
        int maxDseq = 0;

        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getMaxDseqOfSameLevel", entityKey, "dseq",
                qb.toArrays(), null);) {
            for (Row row : dataSet) {
                int dseq = row.getInteger("dseq");
                if (dseq > maxDseq) {
                    maxDseq = dseq;
                }
            }
        }
        return maxDseq;
    }

    public static void updateParentIsLeaf(String entityKey, Long parentId) {
        // Sets the parent's isleaf to the opposite of whether any row still points to it, so this
        // should run after a child has been saved or removed; a parent that is not found is
        // skipped without error.
        boolean hasChild = QueryServiceHelper.exists(entityKey, new QFilter[] {
                new QFilter("parent", "=", parentId)
        });
        DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentId, entityKey, "isleaf");
        if (parentObj != null) {
            parentObj.set("isleaf", !hasChild);
            SaveServiceHelper.update(parentObj);
        }
    }

    public static void showConfirmForm(List<String> errorInfo, AbstractFormPlugin plugin, String caption, String title,
                                       String callBackId) {
        // Sends a list of messages and a column title instead of plain text, with the same
        // callback and caption handling as the other showConfirmForm.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_confirmform");
        showParam.setCustomParam("errorInfo", errorInfo);
        showParam.setCustomParam("title", title);
        showParam.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        if (caption != null && !caption.equals("")) {
            showParam.setCaption(caption);
        }
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParam);
    }

    public static int[] changeIntArrays(Collection<Integer> collection) {
        // A null collection gives null; otherwise the elements are unboxed in iteration order.
        if (collection != null) {
            int[] newArrays = new int[collection.size()];
            int c = 0;
            for (int i : collection) {
                newArrays[c++] = i;
            }
            return newArrays;
        }
        return null;
    }

    public static List<Integer> buildIntArrays(int rowCount) {
        // Builds the list 0 to rowCount-1; a count of zero gives an empty list, and a negative
        // count makes the ArrayList constructor throw.
        List<Integer> rowIndexs = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            rowIndexs.add(i);
        }
        return rowIndexs;
    }

    /**
     * 根据签名和组别判断是否打印对应的日志
     *
     * @param log
     * @param key
     * @param supplier
     * @param groupNum
     * @param logSign
     */
    public static void handleLogBySign(Log log, String key, Supplier<String> supplier, String groupNum,
                                       String logSign) {
        // The supplier only runs when LogSignHelper allows the group and sign, so building an
        // expensive message is skipped when logging is off.
        if (LogSignHelper.needLog(groupNum, logSign)) {
            handleLog(log, key, supplier.get());
        }
    }

    /**
     * 根据签名和组别判断是否打印对应的日志
     *
     * @param log
     * @param key
     * @param logStr
     * @param groupNum
     * @param logSign
     */
    public static void handleLogBySign(Log log, String key, String logStr, String groupNum, String logSign) {
        if (LogSignHelper.needLog(groupNum, logSign)) {
            handleLog(log, key, logStr);
        }
    }

    /**
     * 处理日志
     *
     * @param log
     * @param key
     * @param logStr
     */
    public static void handleLog(Log log, String key, String logStr) {
        // -1 selects the default chunk length of 8000 characters.
        handleLog(log, key, logStr, -1);
    }

    public static void handleLog(Log log, String key, String logStr, int cutLength) {
        // A null message is dropped, and a cutLength of zero or less is replaced by 8000.
        if (logStr == null) {
            return;
        }
        if (cutLength <= 0) {
            cutLength = 8000;
        }
        int i = 0;
        int beginIndex = 0;
        int endIndex = cutLength;
        int allLength = logStr.length();
        // Logs full chunks tagged part0, part1 and so on, then the remainder as the last part.
        // Example: 20000 characters with a cutLength of 8000 log part0 and part1 of 8000 each and
        // part2 of 4000; 5000 characters log only part0.
        while (endIndex <= allLength) {
            String substring = logStr.substring(beginIndex, endIndex);
            log.info(key + ":part" + i + ":" + substring);
            beginIndex = endIndex;
            endIndex += cutLength;
            i++;
        }
        endIndex = allLength;
        log.info(key + ":part" + i + ":" + logStr.substring(beginIndex, endIndex));
    }

    public static String getStackTraceStr(Throwable e) {
        // Writes the message first, then each stack frame of this throwable on its own line ending
        // in CRLF; causes and suppressed exceptions are not included.
        StackTraceElement[] arr = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage()).append("\r\n");
        for (StackTraceElement ele : arr) {
            sb.append(ele.toString()).append("\r\n");
        }
        return sb.toString();
    }

    public static String[] changeStringArrays(Collection<String> collection) {
        // Null in gives null out; otherwise the elements are copied in iteration order.
        if (collection != null) {
            String[] newStringArrays = new String[collection.size()];
            int c = 0;
            for (String str : collection) {
                newStringArrays[c++] = str;
            }
            return newStringArrays;
        }
        return null;
    }

    /**
     * 传入长编码分割并输出到set中
     *
     * @param longNumber 长编码，以“!”隔开
     * @return 自然顺序
     */
    public static Set<String> changeLongNumToSet(String longNumber) {
        // Splits on "!" and keeps every segment in a HashSet, so duplicate segments collapse into
        // one.
        Set<String> result = new HashSet<>(16);
        changeLongNumToList(longNumber, result, true);
        return result;
    }

    /**
     * 传入长编码分割为list
     *
     * @param longNumber 长编码，以“!”隔开
     * @return 自然顺序
     */
    public static List<String> changeLongNumToList(String longNumber) {
        // Splits on "!" and keeps every segment in its original order.
        List<String> result = new ArrayList<>(16);
        changeLongNumToList(longNumber, result, true);
        return result;
    }

    public static void changeLongNumToList(String longNumber, Collection<String> collection, boolean containsSel) {
        // A null or empty long number adds nothing. When containsSel is false the last segment is
        // dropped: "A!B!C" adds A, B and C when it is true and only A and B when it is false.
        if (kd.bos.util.StringUtils.isNotEmpty(longNumber)) {
            String[] numbers = longNumber.split("!");
            if (containsSel) {
                for (String num : numbers) {
                    collection.add(num);
                }
            } else {
                for (int i = 0; i < numbers.length - 1; i++) {
                    collection.add(numbers[i]);
                }
            }
        }
    }

    public static <T extends IFormPlugin> T getFormPlugin(IFormView formView, Class pluginClass) {
        // Returns the plugin whose runtime class name equals pluginClass's name exactly, so an
        // instance of a subclass does not match; a null view or no match gives null.
        IFormPlugin target = null;
        if (formView != null) {
            FormViewPluginProxy curproxy = formView.getService(FormViewPluginProxy.class);
            String className = pluginClass.getName();
            for (IFormPlugin plugin : curproxy.getPlugIns()) {
                if (className.equals(plugin.getClass().getName())) {
                    return (T)plugin;
                }
            }
        }

        return (T)target;
    }

    /**
     * 笛卡尔积
     * <br>本方法是逐条获取当前次序的那一条；方便调用方处理，而不用全部存下来
     *
     * @param stepCount 第几次操作
     * @param dimMembNums 每个维度的成员编码；注意！有序
     * @return <br>该次操作m行组合；如果返回的列表不完整（长度小于其父集）或 null，说明已经是最后一个了，不应该再继续了
     */
    public static List<String> getDescartes(int stepCount, List<List<String>> dimMembNums) {
        // 组合的列存在此处
        List<String> result = new ArrayList<>(dimMembNums.size());
        // 第一条本身就是原数组下标0的值；因此是累乘结果，第一个维度是1
        int count = 1;
        // Reads stepCount as a mixed-radix number in which the first list changes fastest.
        // Example: with list sizes 2 and 3 and a stepCount of 4, the first index is 4/1%2=0, count
        // then becomes 2, and the second index is 4/2%3=2.
        for (List<String> membNums : dimMembNums) {
            int index = stepCount / count;
            index = index % membNums.size();
            result.add(membNums.get(index));

            // After the loop, count holds the total number of combinations.
            count = count * membNums.size();
        }
        // 说明已经是最后一条了，往后就没得走了
        if (stepCount > count) {
            return null;
        }
        return result;
    }

    /**
     * 笛卡尔积；禁止含有null值的项集合！！要避免这种含有null项的集合
     *
     * @param items 笛卡尔积的子集；不应该在子集中包含null
     * @param descartesConsumer 对笛卡尔积项的处理逻辑，如无需再处理了返回true，否则返回false
     * @param <T>
     */
    public static <T> void buildDescartes(List<List<T>> items, Function<List<T>, Boolean> descartesConsumer) {
        // 组合的列存在此处
        List<T> result = new ArrayList<>(items.size());
        // 第几次操作，当然也对应着第几条结果
        int stepCount = 0;

        // Each pass decodes stepCount the same way getDescartes does, so combinations come out in
        // the same order with the first list changing fastest; an empty inner list makes the
        // modulo divide by zero.
        int count;
        while (true) {
            // 第一条本身就是原数组下标0的值；因此是累乘结果，第一个维度是1
            count = 1;

            for (List<T> itemList : items) {
                int index = stepCount / count;
                index = index % itemList.size();
                result.add(itemList.get(index));

                count = count * itemList.size();
            }
            // The same result list is reused and cleared after each call, so a consumer that keeps
            // a combination must copy it; returning true stops the loop early.
            if (descartesConsumer.apply(result)) {
                break;
            }
            result.clear();
            ++stepCount;
            // Stops after count calls, for example six for lists of sizes 2 and 3; an empty outer
            // list gives a single call with an empty list.
            if (stepCount >= count) {
                // 说明已经是最后一条了，往后就没得走了
                break;
            }
        }
    }
    
    
    /**
     * 根据展示类型构建编码名称显示文本 
     */
    public static String buildShowText(String number, String name, ShowTypeEnum showType) {
        // Null parts become empty strings. NUMBER or NAME returns that part alone; any other type,
        // including null, returns name(number), for example Cash(1001).
        if(number == null) {
        	number = "";
        }
        if(name == null) {
        	name = "";
        }
        
    	 if (showType == ShowTypeEnum.NUMBER) {
             return number;
         } else if (showType == ShowTypeEnum.NAME) {
             return name;
         }
         return name + "(" + number + ")";
    }

}
