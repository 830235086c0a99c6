package kd.epm.eb.formplugin.utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * Sorting of the float rows of a fixed report: the default order (member number, then the recorded
 * order) and the order chosen on the page through the sort menu or the custom sort dialog.
 * <p>
 * A sort entry carries sortOrder ("0" ascending, "1" descending), orderBy ("0" member number,
 * "1" member name), index (priority, lower first) and dimnumber; the page cache keeps the entries
 * per area, keyed by the area index, which is the number of the float rows.
 */
public class FixReportSortUtils {

    private static final String SORT_DESC = "1";
    private static final String ORDER_BY_NAME = "1";

    /**
     * Sorts every float area: areas with page sort settings by those settings, the others by the
     * default sort.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void sortByPageConfig(List floatRows, Map sortInfoMap, ITemplateModel templateModel, IModelCacheHelper modelCache, List floatMemberInfo) {
        if (CollectionUtils.isEmpty(floatRows)) {
            return;
        }
        List<FloatRows> rowsList = (List<FloatRows>) floatRows;
        for (int i = 0; i < rowsList.size(); i++) {
            FloatRows rows = rowsList.get(i);
            Object sortInfo = sortInfoMap == null || rows == null ? null : sortInfoMap.get(rows.getNumber());
            List<SortEntry> entries = toEntries(sortInfo);
            if (entries.isEmpty()) {
                defaultSort(floatRows, floatMemberInfo, i, templateModel);
                continue;
            }
            List<FloatRows.FloatRow> sortedRows = rows.getFloatRows();
            if (CollectionUtils.isEmpty(sortedRows) || CollectionUtils.isEmpty(rows.getFloatDims())) {
                continue;
            }
            // rows equal on every configured dimension keep the member-number order
            sortByMemberNumber(sortedRows);
            Comparator<FloatRows.FloatRow> comparator = null;
            for (SortEntry entry : entries) {
                int pos = rows.getFloatDims().indexOf(entry.dimnumber);
                if (pos < 0) {
                    // property columns and dimensions not floating in this area are not sortable
                    continue;
                }
                Comparator<FloatRows.FloatRow> one = entryComparator(entry, pos, modelCache);
                comparator = comparator == null ? one : comparator.thenComparing(one);
            }
            if (comparator != null) {
                sortedRows.sort(comparator);
            }
        }
    }

    /**
     * Default sort of the float area at index i: by member number, then, for an area of range type
     * 0 with recorded rows, the recorded rows first in their recorded order followed by the newly
     * queried rows.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void defaultSort(List floatRows, List floatMemberInfo, int i, ITemplateModel templateModel) {
        if (CollectionUtils.isEmpty(floatRows) || i < 0 || i >= floatRows.size()) {
            return;
        }
        FloatRows floatRow = (FloatRows) floatRows.get(i);
        if (floatRow == null) {
            return;
        }
        IMultiAreaSetting areaRange = getAreaRange(floatRow, templateModel);
        int rangeType = 0;
        if (areaRange != null && areaRange.getFloatInfos() != null && floatRow.getSeq() >= 0 && floatRow.getSeq() < areaRange.getFloatInfos().size()) {
            rangeType = areaRange.getFloatInfos().get(floatRow.getSeq()).getRangeType();
        }
        List<FloatRows.FloatRow> queryFloatRow = floatRow.getFloatRows();
        sortByMemberNumber(queryFloatRow);
        if (rangeType != 0 || CollectionUtils.isEmpty(floatMemberInfo)) {
            return;
        }
        List<String> floatDims = floatRow.getFloatDims();
        for (Object obj : floatMemberInfo) {
            if (!floatRow.equals(obj)) {
                continue;
            }
            List<FloatRows.FloatRow> recordFloatRow = ((FloatRows) obj).getFloatRows();
            if (CollectionUtils.isEmpty(queryFloatRow) || CollectionUtils.isEmpty(recordFloatRow)) {
                continue;
            }
            Set<FloatRows.FloatRow> querySet = new HashSet<>(queryFloatRow);
            List<FloatRows.FloatRow> recorded = new ArrayList<>(recordFloatRow.size());
            Iterator<FloatRows.FloatRow> iterator = recordFloatRow.iterator();
            while (iterator.hasNext()) {
                FloatRows.FloatRow next = iterator.next();
                // stale records (other layout or no longer queried) are dropped
                if (next.getColItems() == null || floatDims == null || next.getColItems().size() != floatDims.size() || !querySet.contains(next)) {
                    continue;
                }
                recorded.add(next);
            }
            Set<FloatRows.FloatRow> recordSet = new HashSet<>(recorded);
            List<FloatRows.FloatRow> notInRecord = new ArrayList<>(16);
            for (FloatRows.FloatRow next : queryFloatRow) {
                if (!recordSet.contains(next)) {
                    notInRecord.add(next);
                }
            }
            queryFloatRow.clear();
            queryFloatRow.addAll(recorded);
            queryFloatRow.addAll(notInRecord);
        }
    }

    /**
     * Sorts the rows by their member numbers, column item by column item; a missing number sorts
     * first. The sort is stable.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void sortByMemberNumber(List sortedRows) {
        if (CollectionUtils.isEmpty(sortedRows) || sortedRows.size() < 2) {
            return;
        }
        ((List<FloatRows.FloatRow>) sortedRows).sort((a, b) -> {
            List<String> itemsA = a.getColItems();
            List<String> itemsB = b.getColItems();
            int sizeA = itemsA == null ? 0 : itemsA.size();
            int sizeB = itemsB == null ? 0 : itemsB.size();
            for (int k = 0; k < Math.min(sizeA, sizeB); k++) {
                int c = compareText(itemsA.get(k), itemsB.get(k), null);
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(sizeA, sizeB);
        });
    }

    /**
     * Submenus of the "sort" context menu; the names are the callbacks of the report process
     * (orderByAsc, orderByDesc, orderByCustom).
     */
    public static List<Map<String, Object>> getSubMenus() {
        List<Map<String, Object>> subMenus = new LinkedList<>();
        subMenus.add(subMenu("orderByAsc", ResManager.loadKDString("升序", "FixReportSortUtils_1", "epm-eb-formplugin")));
        subMenus.add(subMenu("orderByDesc", ResManager.loadKDString("降序", "FixReportSortUtils_2", "epm-eb-formplugin")));
        subMenus.add(subMenu("orderByCustom", ResManager.loadKDString("自定义排序", "FixReportSortUtils_3", "epm-eb-formplugin")));
        return subMenus;
    }

    private static Map<String, Object> subMenu(String name, String text) {
        Map<String, Object> subMenu = new HashMap<>(2);
        subMenu.put("text", text);
        subMenu.put("name", name);
        return subMenu;
    }

    private static IMultiAreaSetting getAreaRange(FloatRows floatRow, ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getAreaRanges() == null) {
            return null;
        }
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            if (areaRange.getAreaRange() != null && areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":")) {
                return areaRange;
            }
        }
        return null;
    }

    private static Comparator<FloatRows.FloatRow> entryComparator(SortEntry entry, int pos, IModelCacheHelper modelCache) {
        final boolean byName = ORDER_BY_NAME.equals(entry.orderBy);
        final Collator collator = byName ? Collator.getInstance(Locale.CHINA) : null;
        Comparator<FloatRows.FloatRow> comparator = (a, b) -> compareText(sortKey(a, pos, entry.dimnumber, byName, modelCache),
                sortKey(b, pos, entry.dimnumber, byName, modelCache), collator);
        return SORT_DESC.equals(entry.sortOrder) ? comparator.reversed() : comparator;
    }

    private static String sortKey(FloatRows.FloatRow row, int pos, String dimNumber, boolean byName, IModelCacheHelper modelCache) {
        List<String> items = row.getColItems();
        String number = items != null && pos < items.size() ? items.get(pos) : null;
        if (!byName) {
            return number;
        }
        List<String> names = row.getColItemNames();
        if (names != null && pos < names.size() && names.get(pos) != null) {
            return names.get(pos);
        }
        if (number != null && modelCache != null) {
            Member member = modelCache.getMember(dimNumber, number);
            if (member != null && member.getName() != null) {
                return member.getName();
            }
        }
        return number;
    }

    private static int compareText(String a, String b, Collator collator) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return collator == null ? a.compareTo(b) : collator.compare(a, b);
    }

    /**
     * The sort entries of one area, ordered by their index; entries come from the page cache as
     * maps (parsed JSON) or as sort dtos.
     */
    private static List<SortEntry> toEntries(Object sortInfo) {
        List<SortEntry> entries = new ArrayList<>(16);
        if (!(sortInfo instanceof List)) {
            return entries;
        }
        for (Object obj : (List<?>) sortInfo) {
            SortEntry entry = null;
            if (obj instanceof FixReportSortDiminfoDto) {
                FixReportSortDiminfoDto dto = (FixReportSortDiminfoDto) obj;
                entry = new SortEntry(dto.getDimnumber(), dto.getSortOrder(), dto.getOrderBy(), dto.getIndex());
            } else if (obj instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) obj;
                Object index = map.get("index");
                int idx = index instanceof Number ? ((Number) index).intValue() : index == null ? 0 : Integer.parseInt(index.toString());
                entry = new SortEntry(asString(map.get("dimnumber")), asString(map.get("sortOrder")), asString(map.get("orderBy")), idx);
            }
            if (entry != null && entry.dimnumber != null) {
                entries.add(entry);
            }
        }
        entries.sort(Comparator.comparingInt(e -> e.index));
        return entries;
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    private static class SortEntry {
        private final String dimnumber;
        private final String sortOrder;
        private final String orderBy;
        private final int index;

        SortEntry(String dimnumber, String sortOrder, String orderBy, int index) {
            this.dimnumber = dimnumber;
            this.sortOrder = sortOrder;
            this.orderBy = orderBy;
            this.index = index;
        }
    }
}
