/*
 * Matches spreadsheet cells to data rows by their dimension members and builds string keys from a
 * cell's member numbers. The key builders can swap the EC and PC currency members for the two
 * virtual currencies of an organisation. getVirtualCurr produces that pair in the order
 * combineMemberKey expects.
 */
package kd.epm.eb.ebSpread.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.ebBusiness.util.VirtualCurrencyUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.dao.Row;
import kd.epm.eb.ebSpread.model.schema.DimTableDef;

public class FillDataUtils {

    public static boolean matched(Cell cell, Row row) {
        return matched(cell.getMemberFromUserObject(), row);
    }

    public static boolean matched(final List<IDimMember> members, Row row) {
        // allMatch is true for an empty list, so a cell with no members matches every row.
        return members.stream().allMatch(member -> {
            // Each member's dimension is mapped to its data column; the row matches only if it has
            // that column and the column's value equals the member number.
            String dataKey = DimTableDef.searchByCode(member.getDimension().getUqCode()).getTblColName();
            return row.constainColName(dataKey) && row.getColValue(dataKey).equals(member.getNumber());
        });
    }

    /**
     * Member numbers are concatenated with no separator in the order the cell supplies them,
     * skipping nulls. Substitution happens only when virtualCurr has exactly two entries; for
     * members "A" and "EC" with virtualCurr numbers ["C1","C2"] the key is "AC1", and with "PC" it
     * is "AC2".
     */
    public static String combineMemberKey(Cell cell, List<DimMember> virtualCurr) {
        StringBuilder sb = new StringBuilder();
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m == null) {
                continue;
            }

            // Other currency members, and every member when virtualCurr is null or not of size
            // two, keep their own number.
            if (virtualCurr != null && virtualCurr.size() == 2 && SysDimensionEnum.Currency.getNumber().equals(m.getDimension().getNumber())) {
                if (StringUtil.equals(CurrencyEnum.EC.getNumber(), m.getNumber())) {
                    m = virtualCurr.get(0);
                } else if (StringUtil.equals(CurrencyEnum.PC.getNumber(), m.getNumber())) {
                    m = virtualCurr.get(1);
                }
            }
            sb.append(m.getNumber());
        }
        return sb.toString();
    }

    /**
     * A null orgid gives an empty list, which makes combineMemberKey skip substitution. Otherwise
     * at least two virtual currencies must come back; index 0 becomes the EC substitute and index
     * 1 the PC substitute.
     */
    public static List<DimMember> getVirtualCurr(Object orgid) {
        List<DimMember> virtualCurr = new ArrayList<>();
        if (orgid != null) {
            List<DynamicObject> virtualCurrs = VirtualCurrencyUtil.getVirtualCurr(orgid);
            // Both members share one currency dimension built from a localised name and the
            // Currency system number, so combineMemberKey can recognise them by dimension number.
            Dimension currency = new Dimension(ResManager.loadKDString("币别","FillDataUtils_0","epm-eb-spread", new Object[0]), SysDimensionEnum.Currency.getNumber(), "");
            virtualCurr.add(new DimMember(virtualCurrs.get(0).getString("currency.name"), virtualCurrs.get(0).getString("currency.number"), "", currency));
            virtualCurr.add(new DimMember(virtualCurrs.get(1).getString("currency.name"), virtualCurrs.get(1).getString("currency.number"), "", currency));
        }
        return virtualCurr;
    }

    /**
     * Same key as the two-argument overload without any currency substitution.
     */
    public static String combineMemberKey(Cell cell) {
        StringBuilder sb = new StringBuilder();
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m == null) {
                continue;
            }
            sb.append(m.getNumber());
        }
        return sb.toString();
    }
}
