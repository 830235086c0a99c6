/*
 * Builds a property from a query row: fid becomes the id, fnumber the number, and fname and
 * fdescription the localized texts. A null row gives null.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import kd.bos.algo.Row;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;

public class EASProperty extends EASBase{

    public static EASProperty of(Row row) {
        if (row == null) {
            return null;
        }
        EASProperty easProperty = new EASProperty();
        easProperty.setId(row.getString("fid"));
        easProperty.setNumber(row.getString("fnumber"));
        easProperty.setName(EASUpgradeUtils.getLocaleStr(row, "fname"));
        easProperty.setDescription(EASUpgradeUtils.getLocaleStr(row, "fdescription"));
        return easProperty;
    }
}
