/*
 * Gives a new export for the bill key; the params are not used.
 */
package kd.epm.eb.formplugin.billimpexp.util;

import java.util.Map;

import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;

/**
 * Gives the export of a bill.
 */
public class BillImpExpStarFactory {

    public static BillExportStart getExportStart(String billKey, Map<String, Object> params) {
        return new BillExportStart(billKey);
    }
}
