/*
 * Helpers for the member-selection (F7) form: mapping controls to data type letters, spotting
 * variable nodes, unchecking and clearing the current selection, showing the selected count,
 * filling the selected-member entry grid, and building search filters. The selection is shared
 * through the page cache by way of the ISelectedF7Cache methods: addMember writes one grid row per
 * resolved member and then caches the selection, while clearMemberRange reads that cache to
 * uncheck tree nodes before emptying the cache and the grid. Search text is cleaned, split on
 * spaces (OR) and on "&" (AND), and each term matches number or name with a like pattern.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * kd.epm.eb.formplugin.memberf7.newf7.F7CommonUtils
 *  Func: 新版 F7 工具类
 */
public class F7CommonUtils implements ISelectedF7Cache {

    /**
     * The only field is this static logger, so instances hold no state and get() returning a fresh
     * one each call is interchangeable with reuse.
     */
    public final static Log log = LogFactory.getLog(F7CommonUtils.class);

    public static F7CommonUtils get() {
        return new F7CommonUtils();
    }

    /**
     * Any key other than the three listed falls back to "A", the same letter as the member tree;
     * the property tree maps to "C" and the entry grid to "B".
     */
    public static String getDataType(@NotNull Control control) {
        String controlKey = control.getKey();
        String dataType = "A";

        if ("lefttree".equals(controlKey)) {
            dataType = "A";
        } else if ("treeproperty".equals(controlKey)) {
            dataType = "C";
        } else if ("entryentity".equals(controlKey)) {
            dataType = "B";
        }
        return dataType;
    }

    /**
     * A node counts as a variable when its parent id equals one of the three variable root ids, or
     * when its text starts with '@'; a null or empty map is not a variable.
     */
    public static boolean isVar(Map<String, Object> node) {
        if (node == null || node.isEmpty()) {
            return false;
        }
        Long parentId = IDUtils.toLong(node.get("parentid"));
        if (F7Constant.VAR_TYPE_ID.compareTo(parentId) == 0 || F7Constant.MULTI_VAR_ID.compareTo(parentId) == 0 || F7Constant.SINGLE_VAR_ID.compareTo(parentId) == 0) {
            return true;
        }
        String text = (String) node.get("text");
        if (StringUtils.isNotEmpty(text) && text.charAt(0) == '@') {
            return true;
        }
        return false;
    }

    /**
     * 清空 成员范围
     *
     * @param view      界面
     * @param dataModel 模型
     * @param pageCache 页面缓存
     */
    public void clearMemberRange(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache) {

        // The selection is read before the cache is reset, since unchecking needs each node's id
        // and its stored type.
        Map<String, List<String>> selectData = getSelectedIdsFromCache(pageCache);        // 已选中 成员
        unClearTreeNode(view, new ArrayList<>(selectData.keySet()), selectData);

        // 清除 界面EntryEntity 现有数据
        cacheSelectMember(pageCache, null);
        dataModel.deleteEntryData("entryentity");
    }

    public void unClearTreeNode(@NotNull IFormView view, List<String> nodes, Map<String, List<String>> selectData) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        // 类型为属性的走属性树，其他走成员树；无类型信息时两棵树都处理。
        List<String> memberIds = Lists.newArrayListWithExpectedSize(nodes.size());
        List<String> propIds = Lists.newArrayListWithExpectedSize(nodes.size());

        // For example, a node whose cached list holds "C" at index 4 is unchecked only in the
        // property tree; one with another type goes only to the member tree, and one with no entry
        // or a shorter list is unchecked in both.
        for (String nodeId : nodes) {
            List<String> propValues = selectData.get(nodeId);
            if (propValues != null && propValues.size() > 4) {
                String type = propValues.get(4);      // 4-类型
                if ("C".equals(type)) {
                    propIds.add(nodeId);
                } else {
                    memberIds.add(nodeId);
                }
            } else {
                memberIds.add(nodeId);
                propIds.add(nodeId);
            }
        }

        // 取消勾选 树节点
        TreeView treeView = (TreeView) view.getControl("lefttree");
        // Missing controls or empty id lists skip the uncheck call rather than failing.
        if (treeView != null && !memberIds.isEmpty()) {
            treeView.uncheckNodes(memberIds);
        }

        TreeView propView = (TreeView) view.getControl("treeproperty");
        if (propView != null && !propIds.isEmpty()){
            propView.uncheckNodes(propIds);
        }
    }


    public void showSelectedSize(@NotNull IFormView view, @NotNull IPageCache pageCache, int selectedSize) {

        // The total comes from the page cache and is 0 when absent, so with 3 selected and a
        // cached total of 20 the label's placeholders get 3 and 20, in that order.
        String cacheAllSize = pageCache.get("CACHE_TREE_ALL");
        int allSize = StringUtils.isNotEmpty(cacheAllSize) ? Integer.parseInt(cacheAllSize) : 0;

        Label labSelected = (Label) view.getControl("selected");
        if (labSelected != null) {
            labSelected.setText(ResManager.loadResFormat("(%1/%2)", "", "epm-eb-formplugin",
                    selectedSize, allSize));
        }
    }


    /**
     * 添加成员
     *
     * @param members    点击打开单据时，所选的成员id集合（含层级和排除信息）   key：成员或属性递增id
     * @param modelId    模型id
     * @param dimensionId 维度id
     * @param viewId     视图id
     * @param controlKey 分录标识
     * @param f7Param    F7参数配置
     */
    public void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                          @NotNull Map<Long, Integer> members,
                          @NotNull Long modelId, @NotNull Long dimensionId, Long viewId,
                          @NotNull String controlKey, @NotNull MemberF7Parameter f7Param) {

        // The map key is the member or property id and the value is its scope value, used to build
        // each SelectedMember.
        if (members == null || members.isEmpty()) {
            return;
        }

        boolean isLockRange = f7Param.isLockRangeSelect();      // 范围选择锁定
        boolean isShowLevel = f7Param.isShowLevel();            // 是否显示层级

        int index = 0;

        List<SelectedMember> selMembers = Lists.newArrayListWithExpectedSize(members.size());
        Map<String, List<String>> selectedMembers = Maps.newLinkedHashMapWithExpectedSize(members.size());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        // When the view id resolves to a view, members are looked up in that view; otherwise they
        // are looked up in the whole dimension.
        View _view = dimension.getView(viewId);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);

        for (Map.Entry<Long, Integer> entry : members.entrySet()) {
            SelectedMember member = null;
            if (_view != null) {
                member = SelectedMember.of(entry.getKey(), entry.getValue(), _view, propCache);
            } else {
                member = SelectedMember.of(entry.getKey(), entry.getValue(), dimension, propCache);
            }

            // Ids that resolve to nothing are logged and skipped, so the number of created rows
            // equals the number of resolved members, not the input size.
            if (member == null) {
                log.warn("member or propertyValue not find." + JSON.toJSONString(entry));
                continue;
            }
            selMembers.add(member);
        }

        if (!selMembers.isEmpty()) {
            dataModel.beginInit();

            // 循环添加成员信息
            int[] rows = dataModel.batchCreateNewEntryRow(controlKey, selMembers.size());

            for (SelectedMember selMember : selMembers) {
                SelectedMember member = selMember;
                int rowIndex = rows[index++];
                dataModel.setValue("memberid", member.getId(), rowIndex);
                dataModel.setValue("name", member.getName(), rowIndex);
                dataModel.setValue("number", member.getNumber(), rowIndex);

                RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
                if (range != null) {
                    // Inside a float-setting parent with a non-empty custom range list that lacks
                    // this range's index, the range name is stored instead of its index.
                    if (isFloatSetting(view) && CollectionUtils.isNotEmpty(f7Param.getCusRange())
                            && !f7Param.getCusRange().contains(String.valueOf(range.getIndex()))) {
                        dataModel.setValue("scope", RangeEnum.getRangeByVal(range.getIndex()).getName(), rowIndex);
                    } else {
                        dataModel.setValue("scope", String.valueOf(range.getIndex()), rowIndex);
                    }

                    if (isShowLevel) {
                        // The level cell is editable only for the LEVEL and LEVEL_EXCLUDE ranges.
                        view.setEnable(range == RangeEnum.LEVEL || range == RangeEnum.LEVEL_EXCLUDE, rowIndex, "level");
                    }
                }

                if (isLockRange || "C".equals(member.getType())) {      // 属性需要
                    view.setEnable(false, rowIndex, "scope");
                }

                // 如果 有设置选中 层级，则 添加成员信息中 添加层级信息
                if (f7Param.isShowLevel() && f7Param.getRangeLevel() != null) {
                    Integer rangeLevel = f7Param.getRangeLevel().get(member.getId());
                    // Only a positive configured level is written; null or zero leaves the
                    // member's level untouched.
                    if (rangeLevel != null && rangeLevel > 0) {
                        member.setLevel(rangeLevel);
                        dataModel.setValue("level", member.getLevel(), rowIndex);
                    }
                }

                // 如果有 分级排除信息，在对应的成员后，体现 排除信息
                if (f7Param.isShowExclude() && f7Param.getExcludeMemberIds() != null && f7Param.getExcludeMemberIds().contains(member.getId())) {
                    member.setExclude(true);
                    dataModel.setValue("exclude", Boolean.TRUE, rowIndex);
                }

                RangeF7PropertyCataEnum typeEnum = RangeF7PropertyCataEnum.of(member.getType());
                if (typeEnum != null) {
                    dataModel.setValue("type", typeEnum.getIndex(), rowIndex);
                }

                // 所选中的成员缓存打开时的数据
                putSelectedMember(selectedMembers, member);
            }

            dataModel.endInit();
            view.updateView(controlKey);
        }


        // This runs even when no member resolved, leaving an empty map as the cached selection.
        cacheSelectMember(pageCache, selectedMembers);          // 打开后所选中的成员

        // Clears the model cache context that getOrCreate set up for this call.
        ModelCacheContext.remove();
    }

    private static boolean isFloatSetting(IFormView formView) {
        IFormView view = formView.getParentView();
        // The check is made on the parent view, not on the F7 form itself.
        return "eb_floatsetting".equals(view.getEntityId());
    }

    /**
     * 构造成员查询过滤条件
     */
    public static QFilter getSearchFilter(String searchText) {
        // Null or empty text yields null, meaning no search condition.
        if (StringUtils.isEmpty(searchText)) {
            return null;
        }

        searchText = searchText.trim();

        // 处理 非法字符 如全角字符
        searchText = filterIllegality(searchText);

        // Spaces are tried first and OR the terms; only text without an inner space falls back to
        // "&" with AND, and plain text gets a single like on number or name.
        QFilter searchFilter = getSearchFilter(searchText, " ", true);
        if (searchFilter == null) {
            searchFilter = getSearchFilter(searchText, "&", false);
        }
        if (searchFilter == null) {
            searchFilter = new QFilter("number", "like", "%" + searchText + "%").or("name", "like", "%" + searchText + "%");
        }
        return searchFilter;
    }

    /**
     * Maps each substring or pattern to its replacement: the full-width space and ampersand become
     * their ASCII forms, "%" is removed, and " and " or " or " in any case is removed.
     */
    private final static HashMap replaceArgs = new HashMap();

    static {
        replaceArgs.put("　", " ");
        replaceArgs.put("＆", "&");
        replaceArgs.put("%", "");
        replaceArgs.put("(?i) and ", "");         // 忽略大小写 sql 特殊字符
        replaceArgs.put("(?i) or ", "");
    }

    private static String filterIllegality(String searchText) {
        if (StringUtils.isEmpty(searchText)) {
            return searchText;
        }
        // 处理 非法字符 如全角字符
        searchText = StringUtils.replace(searchText, replaceArgs);
        return searchText;
    }

    /**
     * 获取查询过滤器
     */
    private static QFilter getSearchFilter(String searchText, String SEP_MARK, boolean isOr) {
        QFilter searchFilter = null;
        // 查询成员，以空格或者&为分隔符
        if (searchText.indexOf(SEP_MARK) > 0) {
            String[] tmpStr = searchText.split(SEP_MARK);
            for (String _tmpStr : tmpStr) {
                _tmpStr = _tmpStr.trim();
                if (_tmpStr.isEmpty()) {
                    continue;
                }
                // Each space-separated term may itself hold "&" terms; for "a&b c" this gives (a
                // AND b) OR c, each letter matched against number or name.
                QFilter tmpFilter = getSearchFilter(_tmpStr, "&", false);
                if (tmpFilter == null) {
                    tmpFilter = new QFilter("number", "like", "%" + _tmpStr + "%").or("name", "like", "%" + _tmpStr + "%");
                }
                // Empty pieces from repeated separators are skipped, and the first non-empty term
                // seeds the filter that later terms join.
                if (searchFilter == null) {
                    searchFilter = tmpFilter;
                } else {
                    if (isOr) {
                        searchFilter.or(tmpFilter);
                    } else {
                        searchFilter.and(tmpFilter);
                    }
                }
            }
        }
        return searchFilter;
    }


}
