/*
 * Locks or unlocks data cells from data-lock records keyed by year, currency and version, each of
 * which maps entities to locked periods. getLockControlMembers collects the control members from
 * the view point, the page filter and, when needed, the cells. controlStyle then fetches the lock
 * map from DataLockService and, for each cell, builds a five-slot key from single-valued filter
 * defaults overridden by the cell's own members. A matched entity and period locks the cell and
 * anything else unlocks it, with the result stored under dataLocked in the cell's user object.
 */
package kd.epm.eb.budget.formplugin.report.style;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.common.datalock.DataLockKey;
import kd.epm.eb.common.datalock.DataLockService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.model.IDimMember;

/**
 * @Description 数据锁定
 * <p>
 * 报表中如果有币种、期间、年度、组织、方案 则依据其对应的维度成员进行控制数据锁定
 */
public class DataLockController implements IStyleController {

    private static final DataLockService service = DataLockService.getInstance();

    /**
     * Only these three dimensions are gathered from cells when the filters leave one of them
     * undetermined.
     */
    private static final Set<String> controlDimensionsKey = Sets.newHashSet(SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Version.getNumber());
    /**
     * The order here must match the indexes in controlDimensionMap, because getinitalString fills
     * slots by list position and getCellNumber fills them by map value. Slots 0 to 4 are year,
     * currency, version, entity and period.
     */
    private static final List<String> controlDimensionList = Arrays.asList(SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Period.getNumber());

    public static final Map<String, Integer> controlDimensionMap = Maps.newHashMap();
    static {
        controlDimensionMap.put(SysDimensionEnum.Year.getNumber(), 0);
        controlDimensionMap.put(SysDimensionEnum.Currency.getNumber(), 1);
        controlDimensionMap.put(SysDimensionEnum.Version.getNumber(), 2);
        controlDimensionMap.put(SysDimensionEnum.Entity.getNumber(), 3);
        controlDimensionMap.put(SysDimensionEnum.Period.getNumber(), 4);
    }

    /**
     * Key under which each visited cell's user object records true when this controller locks it
     * and false when it unlocks it.
     */
    public static final String dataLocked = "dataLocked";

    @Override
    public void controlStyle(StyleContext ctx, IClientViewProxy view) {

        Long modelId = ctx.getModelId();
        List<IDimMember> viewMembers = ctx.getSpreadManager().getFilter().getViewPointDomain().getAllMembers();
        List<IDimMember> pageMembers = ctx.getSpreadManager().getFilter().getPageDomain().getAllMembers();
        Map<String, Set<String>> controlMaps = getLockControlMembers(viewMembers, pageMembers,
                ctx.getSpreadManager().getBook().getSheet(0));

        // All three key dimensions must be known, otherwise no cell is changed; an empty lock map
        // also leaves cells as they are.
        if (controlMaps.containsKey(SysDimensionEnum.Year.getNumber())
                && controlMaps.containsKey(SysDimensionEnum.Currency.getNumber())
                && controlMaps.containsKey(SysDimensionEnum.Version.getNumber())) {
            Map<DataLockKey, Map<String, Set<String>>> dataLockMap = service.getDataLockMap(modelId, controlMaps);
            if (dataLockMap.isEmpty()) {
                return;
            }
            final String[] initialString = getinitalString(controlMaps);
            ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(c -> {

                // Cells whose user object already has "locked" set to true are skipped and keep
                // their state.
                boolean isLock = c.getUserObject().get("locked") != null && (Boolean) c.getUserObject().get("locked");
                if (isLock) {
                    return;
                }
                if (!c.isMdDataDomain()) {
                    return;
                }
                List<IDimMember> cellMembers = c.getMemberFromUserObject();
                String[] cellNumber = getCellNumber(cellMembers, initialString);

                // Example: the filters fix year Y1, currency C1, version V1 and entity E1, and a
                // cell carries period P3. Its key is (Y1, C1, V1), and it locks only if that key's
                // map gives E1 a set containing P3.
                DataLockKey dataLockKey = new DataLockKey(cellNumber[0], cellNumber[1], cellNumber[2]);
                Map<String, Set<String>> stringSetMap = dataLockMap.get(dataLockKey);
                // No lock record for the key means the cell is unlocked.
                if (stringSetMap == null) {
                    ctx.unlockCell(c);
                    c.getUserObject().put(dataLocked, Boolean.FALSE);
                    return;
                }

                Set<String> periods = stringSetMap.get(cellNumber[3]);

                if (periods != null && periods.contains(cellNumber[4])) {
                    c.getUserObject().put(dataLocked, Boolean.TRUE);
                    ctx.lockCell(c);
                } else {
                    ctx.unlockCell(c);
                    c.getUserObject().put(dataLocked, Boolean.FALSE);
                }
            });

        }

    }

    /**
     * Only a dimension with exactly one collected member gets a default. Others stay null, so a
     * cell lacking that dimension builds its key with null.
     */
    private String[] getinitalString(Map<String, Set<String>> controlMaps) {

        String[] initialString = new String[5];

        for (int i = 0; i < controlDimensionList.size(); i++) {
            String dimNumber = controlDimensionList.get(i);
            Set<String> strings = controlMaps.get(dimNumber);
            if (strings != null && strings.size() == 1) {
                initialString[i] = strings.iterator().next();
            }
        }

        return initialString;
    }

    private String[] getCellNumber(List<IDimMember> cellMembers, String[] initialString) {
        // Copies the defaults so one cell's members never carry into the next cell's key.
        String[] strings = Arrays.copyOf(initialString, 5);

        for (IDimMember iDimMember : cellMembers) {
            String dimNumber = iDimMember.getDimension().getNumber();
            if (controlDimensionMap.containsKey(dimNumber)) {
                Integer index = controlDimensionMap.get(dimNumber);
                strings[index] = iDimMember.getNumber();
            }
        }

        return strings;
    }

    private Map<String, Set<String>> getLockControlMembers(List<IDimMember> viewMembers,
            List<IDimMember> pageMembers, Sheet sheet) {

        // Page members are read after view members and replace any entry for the same dimension
        // with a single-member set.
        Map<String, Set<String>> controlMaps = Maps.newHashMapWithExpectedSize(controlDimensionMap.size());
        for (IDimMember iDimMember : viewMembers) {
            if (controlDimensionMap.containsKey(iDimMember.getDimension().getNumber())) {
                controlMaps.put(iDimMember.getDimension().getNumber(), Sets.newHashSet(iDimMember.getNumber()));
            }
        }

        for (IDimMember iDimMember : pageMembers) {
            if (controlDimensionMap.containsKey(iDimMember.getDimension().getNumber())) {
                controlMaps.put(iDimMember.getDimension().getNumber(), Sets.newHashSet(iDimMember.getNumber()));
            }
        }

        // When year, currency and version are all fixed by the filters, the cells are not scanned.
        if (controlMaps.containsKey(SysDimensionEnum.Year.getNumber())
                && controlMaps.containsKey(SysDimensionEnum.Currency.getNumber())
                && controlMaps.containsKey(SysDimensionEnum.Version.getNumber())) {
            return controlMaps;
        }

        sheet.iteratorCells(c -> {
            boolean isLock = c.getUserObject().get("locked") != null && (Boolean) c.getUserObject().get("locked");
            if (isLock) {
                return;
            }
            if (!c.isMdDataDomain()) {
                return;
            }
            List<IDimMember> members = c.getMemberFromUserObject();
            for (IDimMember iDimMember : members) {
                if (controlDimensionsKey.contains(iDimMember.getDimension().getNumber())) {
                    // Cell members are merged into any set already present, so a dimension can end
                    // up with several members and then gets no default in getinitalString.
                    Set<String> sets = controlMaps.computeIfAbsent(iDimMember.getDimension().getNumber(),
                            k -> Sets.newHashSetWithExpectedSize(16));
                    sets.add(iDimMember.getNumber());
                }
            }
        });

        return controlMaps;
    }

}
