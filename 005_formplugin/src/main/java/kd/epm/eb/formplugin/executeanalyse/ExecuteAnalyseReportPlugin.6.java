package kd.epm.eb.formplugin.executeanalyse;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * description:执行分析报表插件
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {
    private Map<String, List<ExpandRow>> expandRows;
    private Integer cellClickRow;

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    //获取指定维度指定成员范围内存在数据的成员
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets,
                                            List<String> memberList, String dimNumber) {
        Model model = modelCacheHelper.getModelobj();
        Set<String> existDataMembers = new HashSet<>(16);
        // An empty member list returns an empty set without querying the cube.
        if (memberList.size() == 0) {
            return existDataMembers;
        }
        Set<String> detailMembers = new HashSet<>(16);
        for (String memberNumber : memberList) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
            // Leaf members are collected and queried together in one call after the loop. A
            // non-leaf member counts when any detail member beneath it has data.
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                continue;
            }

            //明细范围下成员
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(dimNumber, memberNumber,
                    RangeEnum.ALL_DETAIL.getIndex());

            Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
                existDataMembers.add(memberNumber);
            }
        }
        if (detailMembers.size() != 0) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, detailMembers));
        }
        return existDataMembers;
    }

    private List<PathItem> getPathItems() {
        String pathItems = getPageCache().get("pathItems");
        if (pathItems != null) {
            // Returns a deserialized copy, so callers must call cachePathItems after changing it.
            return (List<PathItem>) SerializationUtils.deSerializeFromBase64(pathItems);
        }

        // With no cached path an empty list is returned. Callers then start it with the default
        // item.
        return new ArrayList<>(16);
    }

    private void cachePathItems(List<PathItem> pathItems) {
        getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
    }
    //更新默认路径
    private void updateDefaultPathPanel() {

        List<PathItem> pathItems = new ArrayList<>(16);
        pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }
    //更新路径面板
    private void updatePathPanel(Member member, String dimKey, List<String> memberList, String controlKey) {
        List<PathItem> pathItems = getPathItems();
        int size = pathItems.size();
        if (size == 0) {
            pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        } else {
            String number = member.getNumber();
            PathItem lastPathItem = pathItems.get(size - 1);
            // Clicking the member already at the end of the path changes nothing, so neither the
            // cache nor the panel is updated.
            if (executeAnalyseUtil.isPathItemEquals(lastPathItem, number, size - 1)) {
                return;
            }

            pathItems.add(executeAnalyseUtil.createPathItem(member, dimKey, memberList, controlKey,
                    size, true));
        }

        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    private void updatePathPanel_new(kd.epm.eb.common.cache.impl.Member member, String dimKey,
                                     List<String> memberList, String controlKey) {
        List<PathItem> pathItems = getPathItems();
        int size = pathItems.size();
        Member curMember = Member.loadFormCache(member);
        if (size == 0) {
            pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        } else {
            String number = member.getNumber();
            PathItem lastPathItem = pathItems.get(size - 1);
            if (executeAnalyseUtil.isPathItemEquals(lastPathItem, number, size - 1)) {
                return;
            }
            // Under the default path, a click always appends a new main item.
            if (executeAnalyseUtil.isDefaultPathItem(lastPathItem.getKey())) {
                //默认路径，新增下级
                pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey,
                        pathItems.size(), true));
            } else {
                List<String> rowDimKeys = getRowDimKeys();

                String _dimKey = lastPathItem.getDimKey();

                int index = rowDimKeys.indexOf(_dimKey);
                // The click is on a different dim than the last item. The old dim's path is
                // settled first, then an item for the new dim is appended.
                if (!_dimKey.equals(dimKey)) {
                    //判断是路径切换
                    updateDimPathPanel(pathItems, _dimKey, index, memberList);
                    lastPathItem = pathItems.get(pathItems.size() - 1);
                    // Drops the last item when settling left two equal items at the end.
                    if (lastPathItem.equals(pathItems.get(pathItems.size() - 2))) {
                        pathItems.remove(pathItems.size() - 1);
                    }
                    pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList,
                            controlKey, pathItems.size(), true));
                } else {
                    updateDimPathPanel(pathItems, dimKey, index, memberList);
                }
            }
        }
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    private void updateDimPathPanel(List<PathItem> pathItems, String dimKey, int index, List<String> memberList) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimKey, getCurColKeyMap());

        PathItem lastPathItem = pathItems.get(pathItems.size() - 1);
        // index is the position of dimKey among the row dims. It picks the clicked row's member
        // out of memberList.
        String memberNumber = memberList.get(index);
        // Row 0 is used when no cell click has been recorded.
        int focusRow = cellClickRow == null ? 0 : cellClickRow;
        //当前点击行的成员
        kd.epm.eb.common.cache.impl.Member member = dimension.getMember(memberNumber);
        //当前点击行的各级父级成员
        List<String> parentList = Arrays.asList(member.getLongNumber().split("!"));
        if (lastPathItem.isMainPath()) {
            if (memberNumber.equals(lastPathItem.getMember())) {
                //点击的是主路径
                return;
            }

            // The previous main item is an ancestor of the clicked row. The main item is kept and
            // a branch item linked to it is appended.
            if (parentList.contains(lastPathItem.getMember())) {
                //上一个点击的是父级成员
                //保存搜索节点，且新增分支路径
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                        controlKey, pathItems.size(), false);
                pathItem.setParentPath(lastPathItem);
                pathItems.add(pathItem);
            } else {
                //上一个点击的是子级成员
                //根据当前路径获取主节点
                List<ExpandRow> expandRows = getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

                // The previous main item is replaced. It becomes either the clicked member or the
                // row's filter-row member plus a branch.
                pathItems.remove(pathItems.size() - 1);

                if (filterRow == null) {
                    //当前行为顶级行
                    //替换当前维度路径
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), true));
                    return;
                }
                String _memberNum = filterRow.getMember();

                if (memberNumber.equals(_memberNum)) {
                    //替换当前维度路径
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), true));
                } else {
                    // The parent main item uses the filter-row member at this dim's position. The
                    // other dims keep the clicked row's members.
                    List<String> _memberList = new ArrayList<>(memberList);
                    _memberList.set(index, _memberNum);
                    PathItem parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(_memberNum)),
                            dimKey, _memberList, controlKey, pathItems.size(), true);
                    pathItems.add(parentPath);

                    PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), false);
                    pathItem.setParentPath(parentPath);
                    pathItems.add(pathItem);
                }
            }
        } else {
            if (memberNumber.equals(lastPathItem.getMember())) {
                //点击的是上一级分支路径
                //仅显示历史节点
                return;
            }

            // A branch item without a parent path leaves the path unchanged.
            PathItem parentPath = lastPathItem.getParentPath();
            if (parentPath == null) {
                return;
            }

            //判断上一级分支路径是否是当前行的父成员
            if (parentList.contains(parentPath.getMember())) {
                //当前行是分支节点的父成员
                //仅替换当前分支节点
                pathItems.remove(pathItems.size() - 1);
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                        controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);
                pathItems.add(pathItem);
            } else {
                //当前行是分支节点的子成员或者跨层级
                //根据当前路径获取主节点
                pathItems.remove(pathItems.size() - 1);
                pathItems.remove(pathItems.size() - 1);

                List<ExpandRow> expandRows = getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);
                if (filterRow == null) {
                    //顶级行
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), true));
                } else {
                    List<String> _memberList = new ArrayList<>(memberList);
                    _memberList.set(index, filterRow.getMember());
                    parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(filterRow.getMember())),
                            dimKey, _memberList, controlKey, pathItems.size(), true);
                    pathItems.add(parentPath);

                    PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList,
                            controlKey, pathItems.size(), false);
                    pathItem.setParentPath(parentPath);
                    pathItems.add(pathItem);
                }
            }
        }
    }

    //刷新路径面板
    private void refreshPathPanel(List<PathItem> pathItems) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("pathpanel");
        flexPanelAp.setId("pathpanel");

        int size = pathItems.size();
        for (int i = 0; i < size; i++) {
            PathItem pathItem = pathItems.get(i);

            LabelAp labelAp = new LabelAp();
            labelAp.setKey(pathItem.getKey());
            labelAp.setName(new LocaleString(pathItem.getName()));
            // All labels except the last are clickable and shown in blue.
            if (i != size - 1) {
                labelAp.setClickable(true);
                labelAp.setForeColor("blue");
            }

            // A ">>" separator precedes every label after the first. Its key is the label key plus
            // "_sign", so keys stay unique.
            if (i != 0) {
                LabelAp labelSignAp = new LabelAp();
                labelSignAp.setName(new LocaleString(">>"));
                labelSignAp.setKey(labelAp.getKey() + "_sign");
                flexPanelAp.getItems().add(labelSignAp);
            }
            flexPanelAp.getItems().add(labelAp);
        }

        // The whole panel is rebuilt from metadata on each refresh.
        getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }
    //清除缓存分析数据
    private void clearCacheAnalyseData() {
        clearExpandDataCache();
        clearPageRowCache();
    }
    //清除展开数据缓存
    private void clearExpandDataCache() {
        String cachedExpandKeys = getCachedExpandKeys();
        if (cachedExpandKeys == null) {
            return;
        }

        // Keys are joined with "&" by cacheExpandKeys. Each big object is removed before the key
        // list itself is dropped.
        String[] cachedExpandKeyArray = cachedExpandKeys.split("&");
        for (String cachedExpandKey : cachedExpandKeyArray) {
            getPageCache().removeBigObject(cachedExpandKey);
        }
        removeCache("expandKeys");
    }
    //清除页面行缓存
    private void clearPageRowCache() {
        // Clears the paging state so the next query starts from page 1 with no stored start row.
        removeCache("nextPageStartRow");
        removeCache("pageIndex");
    }

    private Map<String, Object[]> getAnalyseExpandDataMap(String expandKey) {
        String analyseDataJson = getPageCache().getBigObject(expandKey);
        if (StringUtils.isNotEmpty(analyseDataJson)) {
            return  ObjectSerialUtil.parseObject(analyseDataJson,
                    new com.alibaba.fastjson.TypeReference<Map<String, Object[]>>() {}, new Feature[0]);

        }
        // Returns null when nothing, or an empty string, is cached under the key.
        return null;
    }

    private void cacheAnalyseExpandDataMap(Map<String, Object[]> analyseExpandData, String expandKey) {
        getPageCache().putBigObject(expandKey, SerializationUtils.toJsonString(analyseExpandData));

        // Registers the key so that clearExpandDataCache can remove this big object later.
        cacheExpandKeys(expandKey);
    }

    //缓存当前执行分析主要展开key
    private void cacheCurExpandKey(String expandKey) {
        putCache("curExpandKey", expandKey);
    }
    //获取当前分析主要展开key
    private String getCurCachedExpandKey() {
        return getCache("curExpandKey", String.class);
    }
    //获取展开keys
    private List<String> getExpandKeys(String curExpandKey, PathItem pathItem) {
        return getExpandKeys(curExpandKey, pathItem.getMemberList());
    }
    //获取展开keys
    private List<String> getExpandKeys(String curExpandKey, List<String> memberList) {
        // Keys are "!"-separated; the last part is the page index. Default-path keys look like
        // "all_!3", so the index is split[1]. Other keys have memberList.size() + 1 prefix parts
        // before the index. For example, memberList of size 2 and key "a!b!c!2" give index "2".
        String[] split = curExpandKey.split("!");

        boolean isDefaultPath = "all_".equals(split[0]);
        String pageIndex;
        if (isDefaultPath) {
            pageIndex = split[1];
        } else {
            pageIndex = split[memberList.size() + 1];
        }

        List<String> expandKeys = new ArrayList<>(16);
        int index = Integer.parseInt(pageIndex);
        // Page 1 yields only the key itself. Page n yields the keys of pages 1..n on the same
        // prefix, so "all_!3" gives "all_!1", "all_!2", "all_!3".
        if (index == 1) {
            expandKeys.add(curExpandKey);
        } else {
            StringBuilder expandKey = new StringBuilder();
            if (isDefaultPath) {
                expandKey.append(split[0]).append("!");
            } else {
                for (int j = 0; j < memberList.size() + 1; j++) {
                    expandKey.append(split[j]).append("!");
                }
            }

            StringBuilder tmp = new StringBuilder();
            for (int i = 1; i <= index; i++) {
                tmp.setLength(0);
                tmp.append(expandKey).append(i);
                expandKeys.add(tmp.toString());
            }
        }

        return expandKeys;
    }
    //缓存所有expand key
    private void cacheExpandKeys(String expandKey) {
        String expandKeys = getCachedExpandKeys();
        if (StringUtils.isNotEmpty(expandKeys)) {
            expandKeys += "&" + expandKey;
        } else {
            expandKeys = expandKey;
        }

        putCache("expandKeys", expandKeys);
    }
    //获取所有expand key
    private String getCachedExpandKeys() {
        return getCache("expandKeys", String.class);
    }
    //获取缓存的基础expand行
    private List<ExpandRow> getCachedExpandRows() {
        if (expandRows == null) {
            // The map is loaded once per plugin instance and shared by the base-row and
            // related-row getters.
            expandRows = (Map) getBase64Cache("expandRows", () -> new HashMap<>(16));
        }

        // Creates the "baseRow" list on first use, so callers never get null.
        return expandRows.computeIfAbsent("baseRow", k -> new ArrayList<>(16));
    }
    //排序缓存的关联expand行
    private void sortCachedRelExpandRows() {
        List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
        // Related rows are ordered by row number.
        cachedRelExpandRows.sort(Comparator.comparing(ExpandRow::getRow));
    }
    //获取缓存的关联expand行
    private List<ExpandRow> getCachedRelExpandRows() {
        if (expandRows == null) {
            expandRows = (Map) getBase64Cache("expandRows", () -> new HashMap<>(16));
        }

        return expandRows.computeIfAbsent("relRow", k -> new ArrayList<>(16));
    }


    private void updateRowDims(Map<String, List<String>> queryParam, AnalyseQueryParameter queryParameter,
                                   List<Dataset> datasets) {
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        for (Dimension rowDimension : rowDimensions) {
            String number = rowDimension.getNumber();
            List<String> options = queryParam.get(number);
            List<String> queryNumbers = retainParents(options, number,
                    queryParameter.getModelCacheHelper());
            if (!queryParameter.isShowEmpty()) {
                //不显示空单元格
                Set<String> existDataMembers = getExistDataMembers(queryParameter.getModelCacheHelper(), datasets,
                        queryNumbers, number);
                // retainAll keeps the ancestor-filtered order and drops members with no cube data.
                queryNumbers.retainAll(existDataMembers);
            }

            queryParam.put(number, queryNumbers);
        }

        queryParameter.setQueryParam(queryParam);
    }

    /**
     * Keeps only the topmost selected members. For example, options [B, A] where B's long number
     * is "A!B" give [A]. Order follows the first kept long numbers.
     */
    private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
        List<String> dimNumbers = new ArrayList<>(16);
        Map<String, String> numberMap = new HashMap<>(16);
        for (String option : options) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, option);
            String memberLongNumber = member.getLongNumber();
            //是否包含此级成员的父级成员或当前成员
            if (containParent(dimNumbers, memberLongNumber)) {
                continue;
            }

            dimNumbers.add(memberLongNumber);
            numberMap.put(memberLongNumber, member.getNumber());
        }

        return dimNumbers.stream().map(numberMap::get).collect(Collectors.toList());
    }

    /**
     * Returns true when the list already holds this long number or one of its ancestors.
     * Descendants of the new number are removed from the list, which is mutated. Removal happens
     * after the loop to avoid changing the list while iterating.
     */
    private boolean containParent(List<String> dimNumbers, String number) {
        List<String> toRemoveMembers = new ArrayList<>(16);
        for (String dimNumber : dimNumbers) {
            if (dimNumber.equals(number) || checkLongNumberContain(number, dimNumber)) {
                //包含父级成员
                return true;
            }
            if (checkLongNumberContain(dimNumber, number)) {
                //当前成员的下级成员已加入
                toRemoveMembers.add(dimNumber);
            }
        }

        toRemoveMembers.forEach(dimNumbers::remove);
        return false;
    }
    //校验当前成员是否是父级成员
    private boolean checkLongNumberContain(String compareFrom, String compareTo) {
        // Treats compareTo as an ancestor when removing it leaves text that starts with "!". For
        // example, "A!B" with "A" leaves "!B", giving true. "A" with "A" leaves "", giving false.
        if (compareFrom.contains(compareTo)) {
            String replace = compareFrom.replace(compareTo, "");
            return replace.startsWith("!");
        }

        return false;
    }
    //收集新增行key
    public void collectInsertRowKey(List<String> insertEntryValues, Set<String> dataKeys,
                                       AnalyseQueryParameter queryParameter, String[] curRange, int dimSize) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();

        //最后一维行维索引
        int size = rowDimKeys.size() - 1;

        String dimKey = rowDimKeys.get(dimSize);

        List<String> memberList = queryParameter.getQueryParam().get(dimKey);
        boolean isMatch = false;

        if (curRange == null) {
            curRange = new String[rowDimKeys.size()];
        }
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();

        StringBuilder tmpRange = new StringBuilder();
        for (String memberNumber : memberList) {
            // Resumes after a page break. While the members chosen for earlier dims match the
            // stored start row, members before the stored one are skipped. Once one member
            // matches, isMatch turns skipping off for the rest of this level.
            if (nextPageStartRowMembers != null && !isMatch &&
                    AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)) {
                if (!nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                    continue;
                }
            }
            isMatch = true;

            // curRange is one array shared by all recursion levels. Slots after dimSize may hold
            // stale members, which is why existCurPreFixData reads only up to dimSize.
            curRange[dimSize] = memberNumber;
            if (existCurPreFixData(queryParameter, insertEntryValues, dataKeys, curRange, tmpRange, dimSize)) {
                // 不是最后的行维
                if (dimSize < size) {

                    collectInsertRowKey(insertEntryValues, dataKeys, queryParameter, curRange, dimSize + 1);

                    // The sign is set when a page fills deeper down. Returning here unwinds every
                    // level without adding more rows.
                    if (queryParameter.isSign()) {
                        return;
                    }

                } else if (dimSize == size) {
                    String tmpString = tmpRange.toString();
                    // A page holds at most 10000 row keys. The first row that does not fit is
                    // stored as the next page's start row, and the page index is advanced.
                    if (insertEntryValues.size() == 10000) {
                        //开始新的一页
                        cacheNextPageStartRow(tmpString);
                        increasePageIndex();

                        queryParameter.setSign(true);

                        return;
                    }

                    insertEntryValues.add(tmpString);
                }
            }
        }
    }
    //当前前缀是否存在数据，若存在，返回true，否则false
    private boolean existCurPreFixData(AnalyseQueryParameter queryParameter, List<String> insertEntryValues,
                                         Set<String> dataKeys,
                                         String[] curRange, StringBuilder tmpRange, int dimSize) {
        // Builds the prefix "m0!m1!...!m[dimSize]" from curRange into the caller's shared builder.
        // The caller then reuses it as the row key.
        tmpRange.setLength(0);
        //遍历当前成员前面的所有成员，注意！下标不能越过当前成员下标
        for (int i = 0; i <= dimSize; i++) {
            String memberNum = curRange[i];
            if (tmpRange.length() != 0) {
                tmpRange.append("!");
            }

            tmpRange.append(memberNum);
        }

        // A full list returns true without checking data. This lets the caller reach the 10000
        // check and record the start row of the next page.
        if (insertEntryValues.size() == 10000 || queryParameter.isShowEmpty()) {
            return true;
        }

        // 成员key字符串
        String memberKeyString = tmpRange.toString();
        boolean exist = false;
        // Before the last row dim, any data key that starts with the prefix counts. On the last
        // dim the full key must be present exactly.
        if (dimSize != curRange.length - 1) {
            //不是最后一维行维，判断dataKeys中是否有以memberKeyString为开头的key
            for (String dataKey : dataKeys) {
                if (dataKey.startsWith(memberKeyString))  {
                    exist = true;
                    break;
                }
            }
        } else {
            //最后一维行维要判断全局的数据是否存在memberKeyString
            exist = dataKeys.contains(memberKeyString);
        }
        return exist;
    }

}
