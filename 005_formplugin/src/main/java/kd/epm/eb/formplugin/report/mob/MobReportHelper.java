/*
 * Converts a mobile report display configuration to and from a one-sheet spreadsheet book, saves
 * and deletes that configuration, resolves report variables in it, and builds member id sets and
 * trees for the mobile view. In the sheet, row 0 and column 0 hold the headers, and each member
 * combination sits in cell (r+1, c+1) with its dimension-to-member map under the user object
 * "memNumbers". configToSpreadBook and spreadBookToConfig are inverse layouts of each other.
 * saveConfig and deleteConfig keep the eb_mobreportconfig records and their member-quote records
 * in step through MemberQuoteService. getListData finds template sequence numbers for one task,
 * using task-process ids derived from an approval bill.
 */
package kd.epm.eb.formplugin.report.mob;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 移动化报表工具类
 */
public class MobReportHelper {

    /**
     * Background of the corner cell, every row-name and column-name cell, and the two default
     * header cells of an empty grid.
     */
    public static final String HEADERCELL_BACKCOLOR = "#E6E8EE";

    /**
     * Builds a fresh one-sheet book from the config. Each members[r][c] array becomes a locked
     * cell at (r+1, c+1), labelled by getMemberDisplay. Returns null when the config or its
     * dimension list is null, so callers must handle a null book.
     */
    public static IEBook configToSpreadBook(MobReportDisplayConfig mobReportDisplayConfig, IModelCacheHelper modelCacheHelper) {
        if (mobReportDisplayConfig == null || mobReportDisplayConfig.getDimensions() == null) {
            return null;
        }

        IEBook ebook = new EBook(new String[]{"Sheet1"});
        ISheet sheet = ebook.getSheet(0);


        // 默认列宽设置为100
        Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
        sheetDefaults.put("colWidth", "100");
        sheet.setSheetDefaults(sheetDefaults);

        StyleCell styleCell = null;
        // Style-cell mode is switched on before any cell is fetched, because every cell fetched
        // below is cast to StyleCell.
        sheet.setStyleCell(true);
        styleCell = (StyleCell) sheet.getECell(0, 0);
        String rowName = ResManager.loadKDString("行名称", "MobReportHelper_0", "epm-eb-formplugin");
        String colName = ResManager.loadKDString("列名称", "MobReportHelper_1", "epm-eb-formplugin");
        styleCell.setValue(rowName + " \\ " + colName);
        styleCell.setLocked(true);
        styleCell.setBackColor(HEADERCELL_BACKCOLOR);
        // The ordered dimension list is kept on the corner cell, so the order of entries in each
        // member array can be read back from the sheet.
        styleCell.setUserObject("dimNumbers", mobReportDisplayConfig.getDimensions());

        int row = 1, col = 1, headerRowIndex = 0, headerColIndex = 0;
        // 行名
        if (mobReportDisplayConfig.getRowNames() != null) {
            int i = 1;
            for (String name : mobReportDisplayConfig.getRowNames()) {
                // Row names start at row 1 because row 0 is the column-header row: names ["A","B"]
                // land in cells (1,0) and (2,0).
                styleCell = (StyleCell) sheet.getECell(i++, headerColIndex);
                styleCell.setValue(name);
                styleCell.setBackColor(HEADERCELL_BACKCOLOR);
            }
        }
        // 列名
        if (mobReportDisplayConfig.getColNames() != null) {
            int i = 1;
            for (String name : mobReportDisplayConfig.getColNames()) {
                // Column names likewise start at column 1, next to the corner cell, e.g. ["X"]
                // lands in (0,1).
                styleCell = (StyleCell) sheet.getECell(headerRowIndex, i++);
                styleCell.setValue(name);
                styleCell.setBackColor(HEADERCELL_BACKCOLOR);
            }
        }

        // Index i of this array pairs with index i of every member array, so the order of the
        // dimension list fixes the meaning of each position.
        String[] dimNumbers = mobReportDisplayConfig.getDimensions().toArray(new String[0]);
        // 行列维度成员
        if (mobReportDisplayConfig.getMembers() != null) {
            for (int r = 0; r < mobReportDisplayConfig.getMembers().size(); r++) {
                List<String[]> rowMems = mobReportDisplayConfig.getMembers().get(r);
                for (int c = 0; c < rowMems.size(); c++) {
                    // toMap returns null when an array's length differs from the dimension count;
                    // the cell then stores a null map, and getMemberDisplay returns null as its
                    // value.
                    Map<String, String> dimMemNumbers = toMap(dimNumbers, rowMems.get(c));
                    styleCell = (StyleCell) sheet.getECell(r + 1, c + 1);
                    styleCell.setUserObject("memNumbers", dimMemNumbers);
                    styleCell.setValue(getMemberDisplay(modelCacheHelper, dimNumbers, dimMemNumbers));
                    styleCell.setLocked(true);
                }
            }
        } else {
            // 没有行列成员定义时，只给默认的第一个行表头和列表头设置背景色
            styleCell = (StyleCell) sheet.getECell(0, 1);
            styleCell.setBackColor(HEADERCELL_BACKCOLOR);

            styleCell = (StyleCell) sheet.getECell(1, 0);
            styleCell.setBackColor(HEADERCELL_BACKCOLOR);
        }

        return ebook;
    }

    /**
     * Reads the book back into a new config. Column 0 from row 1 becomes the row names, row 0 from
     * column 1 becomes the column names, and each inner cell becomes a member array ordered by
     * rowColDims. The rowColDims list itself, not a copy, is set as the dimension list.
     */
    public static MobReportDisplayConfig spreadBookToConfig(IEBook ebook, List<String> rowColDims) {
        if (ebook == null) {
            return null;
        }

        MobReportDisplayConfig mobReportDisplayConfig = new MobReportDisplayConfig();
        ISheet sheet = ebook.getSheet(0);
        // Empty rows and columns are removed from the sheet's table in place before the counts are
        // read, so the loops below cover only the trimmed grid.
        sheet = clearEmptyRowCol(sheet);

        int maxRowCount = sheet.getMaxRowCount();
        int maxColCount = sheet.getMaxColumnCount();
        int headerRowIndex = 0, headerColIndex = 0;
        List<String> rowNames = new ArrayList<>(16);
        List<String> colNames = new ArrayList<>(16);
        List<String> rowColDimNumbers = rowColDims;
        List<List<String[]>> rowColMemNumbers = new ArrayList<>(16);

        // The empty lists are attached first and then filled in place by the loops below.
        mobReportDisplayConfig.setRowNames(rowNames);
        mobReportDisplayConfig.setColNames(colNames);
        mobReportDisplayConfig.setDimensions(rowColDimNumbers);
        mobReportDisplayConfig.setMembers(rowColMemNumbers);

        for (int i = 1; i < maxRowCount; i++) {
            ECell eCell = sheet.getECell(i, headerColIndex);
            // A null header value becomes an empty string, so the name lists stay aligned with the
            // grid positions.
            rowNames.add(String.valueOf(eCell.getValue() == null ? "" : eCell.getValue()));
        }

        for (int i = 1; i < maxColCount; i++) {
            ECell eCell = sheet.getECell(headerRowIndex, i);
            colNames.add(eCell.getValue() == null ? "" : String.valueOf(eCell.getValue()));
        }

        for (int r = 1; r < maxRowCount; r++) {
            List<String[]> cols = new ArrayList<>(16);
            rowColMemNumbers.add(cols);
            for (int c = 1; c < maxColCount; c++) {
                ECell eCell = sheet.getECell(r, c);
                // The cast requires each inner cell value to be a String or null.
                String value = (String) eCell.getValue();
                if (StringUtils.isNotEmpty(value)) {
                    // A display value containing "..." gives an array of nulls the size of the
                    // dimension list. Any other cell takes its "memNumbers" map; if that map is
                    // null, toArray adds a null entry, which resolveVar later skips.
                    if (value.contains("...")) {
                        cols.add(toArray(rowColDimNumbers, new HashMap<>(8)));
                    } else {
                        cols.add(toArray(rowColDimNumbers, (Map<String, String>) eCell.getUserObject("memNumbers")));
                    }
                } else {
                    cols.add(toArray(rowColDimNumbers, (Map<String, String>) eCell.getUserObject("memNumbers")));
                }
            }
        }

        return mobReportDisplayConfig;
    }

    /**
     * 净空空行列
     *
     * @param sheet 当前sheet
     * @return 净空行列之后的sheet
     */
    public static ISheet clearEmptyRowCol(ISheet sheet) {
        // Works in three passes. It drops every row whose cells are all null or all null-valued,
        // walking from the last row so removal doesn't disturb rows still to visit; the header row
        // gets no special treatment. It then records each column above 0 that still has a value.
        // Finally it removes every other cell except column 0.
        List<List<ECell>> table = sheet.getTable();
        ListIterator<List<ECell>> iterator = table.listIterator(table.size());
        while (iterator.hasPrevious()) {
            boolean isRowEmpty = true;
            List<ECell> previous = iterator.previous();
            Iterator<ECell> it = previous.iterator();
            while (it.hasNext()) {
                ECell cell = it.next();
                if (cell != null && cell.getValue() != null) {
                    isRowEmpty = false;
                }
            }
            if (isRowEmpty) {
                iterator.remove();
            }
        }
        // The column count is read after rows are removed. Each remaining row must hold at least
        // this many cells, or rows.get(i) throws.
        int colCount = sheet.getMaxColumnCount();
        Map<Integer, Boolean> map = new HashMap<>(8);
        for (int i = colCount - 1; i > 0; i--) {
            for (List<ECell> rows : table) {
                ECell cell = rows.get(i);
                if (cell != null && cell.getValue() != null) {
                    // Only key presence matters. For example, if only column 2 has values, the map
                    // is {2}, and a four-cell row shrinks to its cells at index 0 and 2.
                    map.put(i, false);
                }
            }
        }
        for (List<ECell> rows : table) {
            int index = rows.size();
            // Walking backward with a counting-down index keeps each index equal to the cell's
            // original column while cells after it are removed.
            ListIterator<ECell> eCellListIterator = rows.listIterator(index);
            while (eCellListIterator.hasPrevious()) {
                index--;
                ECell previous = eCellListIterator.previous();
                if (!(map.containsKey(index) || (index == 0))) {
                    eCellListIterator.remove();
                }
            }
        }
        return sheet;
    }

    /**
     * 返回多维组合的成员显示名称
     */
    public static String getMemberDisplay(IModelCacheHelper modelCacheHelper, String[] orderedDimNumbers, Map<String, String> dimMemNumbers) {
        if (modelCacheHelper == null || dimMemNumbers == null || orderedDimNumbers == null) {
            return null;
        }

        StringJoiner joiner = new StringJoiner(",");

        String rowDimNumber = null;

        String colDimNumber = null;

        for (int j = 0; j < orderedDimNumbers.length; j++) {
            String dimNumber = orderedDimNumbers[j];

            String memNumber = dimMemNumbers.get(dimNumber);
            if (kd.bos.util.StringUtils.isNotEmpty(memNumber)) {
                Member cacheMember = modelCacheHelper.getMember(dimNumber, memNumber);
                if (cacheMember != null) {
                    joiner.add(cacheMember.getName());
                } else {
                    joiner.add(memNumber);
                }
            }
        }

        return joiner.toString();
    }

    /**
     * Pairs the arrays by index, so ["A","B"] and ["a1","b1"] give {A:a1, B:b1}. A repeated
     * dimension keeps its last member. A null array or unequal lengths give null.
     */
    public static Map<String, String> toMap(String[] dimNumbers, String[] memNumbers) {
        if (dimNumbers == null || memNumbers == null || dimNumbers.length != memNumbers.length)
            return null;
        Map<String, String> map = new HashMap<>(16);
        for (int i = 0; i < dimNumbers.length; i++) {
            map.put(dimNumbers[i], memNumbers[i]);
        }
        return map;
    }

    /**
     * Reverses toMap against an ordered dimension list: a dimension missing from the map gives
     * null at its position, and a null map gives a null array.
     */
    public static String[] toArray(List<String> dimNumbers, Map<String, String> memNumbers) {
        if (dimNumbers == null || memNumbers == null)
            return null;

        String[] mems = new String[dimNumbers.size()];
        for (int i = 0; i < dimNumbers.size(); i++) {
            mems[i] = memNumbers.get(dimNumbers.get(i));
        }
        return mems;
    }

    /**
     * 保存到数据库
     */
    public static void saveConfig(@NotNull BgTemplate bgTemplate, String mobconfig, IModelCacheHelper modelCacheHelper) {
        MobReportDisplayConfig mobReportDisplayConfig = null;

        QFilter[] qFilters = new QFilter[]
                {
                        new QFilter("template", "=", bgTemplate.getId())
                };
        // Loaded before the branch, so its id is still available after the delete on the empty
        // path and can be reused on the save path.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "number,template,mobconfig", qFilters);

        if (kd.bos.util.StringUtils.isNotEmpty(mobconfig)) {
            // Only the plain JSON is parsed; the compressed form below is just what gets stored.
            mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfig, MobReportDisplayConfig.class);
        } else {
            // 没有移动化配置时，删除原有数据
            DeleteServiceHelper.delete("eb_mobreportconfig", qFilters);

            // 清空保存的维度成员之间关联关系
            if (dynamicObject != null) {
                // Uses the id of the record loaded before the delete, since the row is already
                // gone by now.
                DispatchServiceHelper.invokeBizService(
                        "epm", "eb",
                        "MemberQuoteService", "delete",
                        new Object[]{MemberQuoteResourceEnum.MobReportConfig.getType(), Collections.singletonList(dynamicObject.getLong("id"))});
            }
        }

        if (mobReportDisplayConfig != null) {
            if (dynamicObject == null) {
                dynamicObject = ORM.create().newDynamicObject("eb_mobreportconfig");
                // A new record gets a global id before saving, because QuoteBuilder below needs
                // dynamicObject.getLong("id") as the resource id.
                dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            }

            dynamicObject.set("template", bgTemplate.getId());
            dynamicObject.set("number", bgTemplate.getNumber());
            // Stored as GZIP-compressed bytes in Base64 text, so any reader must Base64-decode and
            // then decompress before parsing the JSON.
            dynamicObject.set("mobconfig", new String(Base64.getEncoder().encode(GZIPUtils.compress(mobconfig))));
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

            // 维度成员之间关联关系
            List<MemberQuoteDao> quotes = QuoteBuilder.build(
                    bgTemplate.getModelID(), bgTemplate.getDatasetID(), mobReportDisplayConfig.retrieveQuoteMembers(),
                    MemberQuoteResourceEnum.MobReportConfig, dynamicObject.getLong("id"),
                    modelCacheHelper
            );

            // The quote service is called only when at least one quote was built.
            if (quotes.size() > 0) {
                DispatchServiceHelper.invokeBizService(
                        "epm", "eb",
                        "MemberQuoteService", "save",
                        new Object[]{quotes});
            }
        }
    }

    /**
     * 根据模板ID删除移动化配置
     */
    public static void deleteConfig(Collection<Long> templateIds) {
        if (templateIds == null || templateIds.size() <= 0) {
            return;
        }

        QFilter[] qFilters = new QFilter[]
                {
                        new QFilter("template", "in", templateIds)
                };

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_mobreportconfig", "id", qFilters);
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return;
        }

        Set<Long> configIds = Arrays.stream(dynamicObjects).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DispatchServiceHelper.invokeBizService(
                "epm", "eb",
                "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.MobReportConfig.getType(), configIds});

        DeleteServiceHelper.delete("eb_mobreportconfig", qFilters);
    }

    /**
     * 把成员中的变量替换成实际的维度成员
     *
     * @param varValues dim->(var->value)
     */
    public static void resolveVar(Long modelId, MobReportDisplayConfig mobReportDisplayConfig, Map<String, Map<String, String>> varValues) {
        if (mobReportDisplayConfig == null || varValues == null || mobReportDisplayConfig.getDimensions() == null || mobReportDisplayConfig.getMembers() == null)
            return;

        for (int i = 0; i < mobReportDisplayConfig.getDimensions().size(); i++) {
            String dimNumber = mobReportDisplayConfig.getDimensions().get(i);
            if (!varValues.containsKey(dimNumber))
                continue;

            for (List<String[]> col : mobReportDisplayConfig.getMembers()) {
                for (String[] mem : col) {
                    if (mem == null)
                        continue;

                    String memNumber = mem[i];
                    if (memNumber == null)
                        continue;

                    mem[i] = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varValues);
                }
            }
        }
    }
    /**
     * Collects every segment of each member's "!"-separated long number, then returns the ids of
     * the members those segments name in the same dimension. For example, a long number "A!B!C"
     * adds the ids of A, B and C. Ids or segments with no cached member, or with an empty long
     * number, are skipped. The result is null for empty input and may be an empty set.
     */
    public static Set<Long> buildAllTree1(IModelCacheHelper modelCacheHelper, Set<Long> values, String dimnumber){
        if (modelCacheHelper == null || values == null || values.size() == 0 || StringUtils.isEmpty(dimnumber)) {
            return null;
        }
        Set<String> number =new HashSet<>(16);
        for (Long aLong : values) {
            Member member = modelCacheHelper.getMember(dimnumber, aLong);
            if(member==null||StringUtils.isEmpty(member.getLongNumber())){
                continue;
            }
            String[] split = member.getLongNumber().split("!");
            for (String s : split) {
                number.add(s);
            }

        }
        Set<Long> idSet =new HashSet<>(16);

        for (String s : number) {
            Member member = modelCacheHelper.getMember(dimnumber, s);
            if(member==null||StringUtils.isEmpty(member.getLongNumber())){
                continue;
            }
            idSet.add(member.getId());

        }
        return  idSet;
    }

    /**
     * Builds a tree under a root node with id "0" that carries the dimension's name and number.
     * The first pass makes a node for each id found in the cache under viewId. The second pass
     * attaches each node to its direct parent's node when the parent is in values, or else to the
     * first in-values member of getParents, or else to the root. Ids not found in the cache are
     * left out.
     */
    public static TreeNode buildAllTree(IModelCacheHelper modelCacheHelper, Set<Long> values, String dimnumber,Long viewId) {
        if (modelCacheHelper == null || values == null || values.size() == 0 || StringUtils.isEmpty(dimnumber)) {
            return null;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimnumber);
        if(dimension==null){
            return null;
        }
        TreeNode rootNode=new TreeNode();
            rootNode.setText(dimension.getName());
            rootNode.setParentid("");
            rootNode.setId("0");
            rootNode.setLongNumber(dimension.getNumber());

            Map<Long, TreeNode> treeNodeMap =new HashMap<>(16);
            for (Long entityId : values) {
                // Nodes are keyed by the requested id, and the second pass looks up parents with
                // the member's getParentId in this same map.
                Member member = modelCacheHelper.getMember(dimnumber, viewId, entityId);
                if(member==null){
                    continue;
                }
                Long parentId = member.getParentId();
                TreeNode treeNode = buildTreeNode(member);
                treeNodeMap.put(entityId,treeNode);
            }
            for (Long entityId : values) {
                Member member = modelCacheHelper.getMember(dimnumber, viewId, entityId);
                if(member==null){
                    continue;
                }
                Long parentId = member.getParentId();
                TreeNode parentNode = treeNodeMap.get(parentId);
                TreeNode node = treeNodeMap.get(entityId);
                if(parentNode==null){
                    Member orgParentMember=null;
                    // Lets a node skip ancestors outside the set. For values {A, C}, where C's
                    // parent B is a child of A, B has no node, so C is placed under A if A is
                    // returned here.
                    List<Member> parents = modelCacheHelper.getParents(viewId, member, false);
                    for (Member parent : parents) {
                        if (values.contains(parent.getId())) {
                            orgParentMember=parent;
                            break;
                        }
                    }
                    if(orgParentMember==null){
                        rootNode.addChild(node);
                        continue;
                    }
                    // Null when the ancestor is in values but wasn't found in the cache during the
                    // first pass; the node then falls back to the root.
                    TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
                    if(node1==null){
                        rootNode.addChild(node);
                        continue;
                    }
                    node1.addChild(node);
                    continue;
                }
                parentNode.addChild(node);
            }
        return rootNode;
    }

    /**
     * The member's parent id must be non-null, since toString is called on it.
     */
    private static TreeNode buildTreeNode(Member member) {
        TreeNode treeNode=new TreeNode();
        treeNode.setId(member.getId().toString());
        treeNode.setText(member.getName());
        treeNode.setParentid(member.getParentId().toString());
        treeNode.setLongNumber(member.getLongNumber());
        treeNode.setLeaf(member.isLeaf());
        return  treeNode;
    }


    /**
     * Narrows the approval bill's task processes to the given model, templates, template-entity
     * type, task list and org. It groups the rows by task and picks the first task, in grouping
     * order, whose row count equals the number of requested templates and whose template ids
     * include all of them. It returns that task's template id to tempseq map. For example, with
     * templates {t1,t2}, a task with rows t1 and t2 matches, but a task with only t1 is skipped by
     * the size check. It returns null when there are no task processes or no task matches.
     */
    public static Map<Long, Integer> getListData(Long approveBillId, Long source_id, Set<Long> tempidList, Long model, Long orgId) {
        List<Long> taskProcessIds = getTaskProcessIds(approveBillId, source_id, model);
        if (CollectionUtils.isEmpty(taskProcessIds)) {
            return null;
        }


        // 查看当前要报送的行
        QFBuilder builder = new QFBuilder("task.tasklist.model", "=", model);
        builder.add("id", "in",taskProcessIds);
        builder.add("template", "in", tempidList);
        builder.add("templatetype", "=", "eb_templateentity");
        builder.add("task.tasklist.id", "=", source_id);
        builder.add("org.id","=",orgId);


        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "BgTaskExecuteHelper",
                "eb_taskprocess",
                " task.tasklist.id as taskListId,task.taskseq,task.id,tempseq,template.id as tempid",
                builder.toArray(),
                "task.tasklist.id,org.longNumber,task.taskseq,tempseq");
        Iterator<Row> iterator = dataSet.iterator();
        List<Map<String,Object>> queryResultList =new  ArrayList<>(16);
        while (iterator.hasNext()) {
            Row next = iterator.next();
            Map<String,Object> map=Maps.newHashMapWithExpectedSize(3);
            map.put("taskId",next.getLong("task.id"));
            map.put("tempid",next.getLong("tempid"));
            map.put("tempseq",next.getInteger("tempseq"));
            queryResultList.add(map);
        }
        // The DataSet is closed once its rows have been copied into maps, since only the copies
        // are used afterwards.
        dataSet.close();
        List<Map<String,Object>>  findTask=new ArrayList<>(16);

        if(!CollectionUtils.isEmpty(queryResultList)) {
            // Grouping by task id lets each task's templates be compared as a set with tempidList.
            Map<Object, List<Map<String, Object>>> collect = queryResultList.stream().collect(Collectors.groupingBy(x -> x.get("taskId")));
            for (Map.Entry<Object, List<Map<String, Object>>> objectListEntry : collect.entrySet()) {
                if (!CollectionUtils.isNotEmpty(objectListEntry.getValue())
                        || tempidList.size() != objectListEntry.getValue().size()) {
                    continue;
                }
                Set<Object> tempid = objectListEntry.getValue().stream().map(x -> x.get("tempid")).collect(Collectors.toSet());
                if(tempid.containsAll(tempidList)){
                    findTask =objectListEntry.getValue();
                    break;
                }
            }
        }

        if (CollectionUtils.isNotEmpty(findTask)) {
            Map<Long, Integer> tempSeqMap =new HashMap<> (findTask.size());
            for (Map<String,Object> map : findTask) {
                tempSeqMap.put((Long) map.get("tempid"), (Integer) map.get("tempseq"));
            }
            return tempSeqMap;
        }
        return null;
    }

    /**
     * Returns an empty list when approveBillId is not set or the bill doesn't exist, which makes
     * getListData return null. Otherwise it collects the templates in the bill's entries and the
     * entity members from getChildren of the bill's org, then matches task processes on those orgs
     * and templates, the bill's period, version and data type, and the task list source_id.
     */
    private static List<Long> getTaskProcessIds(Long approveBillId, Long source_id, Long model) {
        List<Long> result = new ArrayList<>(16);
        if (IDUtils.isNotNull(approveBillId)) {

            QFilter qFilter = new QFilter("id", "=", approveBillId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_approvebill", "eborgid,dim_datatype,dim_period,dim_version,entryentity.tempid", qFilter.toArray());
            if (dynamicObject != null) {
                Long period = dynamicObject.getLong("dim_period.id");
                Long version = dynamicObject.getLong("dim_version.id");
                Long datatype = dynamicObject.getLong("dim_datatype.id");

                Set<Long> tempIds = new HashSet<>(16);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                entryentity.forEach(e -> {
                    tempIds.add(e.getLong("tempid.id"));
                });

                Set<Long> entityIds = new HashSet<>(16);
                Long entity = dynamicObject.getLong("eborgid.id");
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entity);
                // The org set comes from the model cache of the given model, so the bill's org
                // must belong to that model.
                List<Member> entitys = modelCacheHelper.getChildren(member, true);
                entitys.forEach(e -> {
                    entityIds.add(e.getId());
                });

                qFilter = new QFilter("org", "in", entityIds);
                qFilter.and("template", "in", tempIds);
                qFilter.and("task.tasklist.year", "=", period);
                qFilter.and("task.tasklist.version", "=", version);
                qFilter.and("task.tasklist.datatype", "=", datatype);
                qFilter.and("task.tasklist", "=", source_id);
                DynamicObjectCollection ids = QueryServiceHelper.query("eb_taskprocess", "id", qFilter.toArray());
                ids.forEach(e -> {
                    result.add(e.getLong("id"));
                });

            }
        }

        return result;
    }
}
