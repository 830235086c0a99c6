/*
 * Builds a property value from a query row, reading fid, fnumber and the localized fname and
 * fdescription. A null row gives null rather than an empty object.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import kd.bos.algo.Row;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;

public class EASPropertyValue extends EASBase{

    public static EASPropertyValue of(Row row) {
        if (row == null) {
            return null;
        }
        EASPropertyValue easPropertyValue = new EASPropertyValue();
        easPropertyValue.setId(row.getString("fid"));
        easPropertyValue.setNumber(row.getString("fnumber"));
        easPropertyValue.setName(EASUpgradeUtils.getLocaleStr(row, "fname"));
        easPropertyValue.setDescription(EASUpgradeUtils.getLocaleStr(row, "fdescription"));
        return easPropertyValue;
    }
}
