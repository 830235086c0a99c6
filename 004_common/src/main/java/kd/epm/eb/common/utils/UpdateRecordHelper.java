/*
 * Keeps a row per sign in T_EB_UPDATERECORD with the time of the update, its log text, version and
 * status. addRecord first checks for a row with isUpdated(sign), then updates that row or inserts
 * one with a new global id. The isUpdated overloads only test whether a matching row exists.
 */
package kd.epm.eb.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

public class UpdateRecordHelper {

    /**
     * A null log or version is stored as an empty string.
     */
    public static void addRecord(String sign, String log, String version, boolean status) {
        if (log == null) {
            log = "";
        }


        if (version == null) {
            version = "";
        }

        if (isUpdated(sign)) {
            // The update touches every row with this sign and sets the current time.
            DB.update(BgBaseConstant.epm,
                    "update T_EB_UPDATERECORD set fupdatetime = ?,floginfo = ?,fstatus = ?,fversion = ? where fsign = ?",
                    new Object[] {
                            TimeServiceHelper.now(), log, status, version, sign
                    }
            );

		} else {
			DB.execute(BgBaseConstant.epm,
					"insert into T_EB_UPDATERECORD(fid,fsign,fupdatetime,floginfo,fstatus,fversion) values(?,?,?,?,?,?)",
					new Object[]{
							DB.genGlobalLongId(), sign, TimeServiceHelper.now(), log, status, version
					});
		}

    }

    public static boolean isUpdated(String sign) {
        return isUpdated("select fid from T_EB_UPDATERECORD where fsign = ?",
                sign);
    }

    private static boolean isUpdated(String sql, Object... params) {
        try (DataSet dataSet = DB.queryDataSet("UpdateRecordHelper_isUpdated",
                BgBaseConstant.epm, sql, params)) {

            if (dataSet.hasNext()) {
                return true;
            }

            return false;

        }
    }

    /**
     * Matches only when sign, version and status all agree.
     */
    public static boolean isUpdated(String sign, String version, boolean status) {
        return isUpdated("select fid from T_EB_UPDATERECORD where fsign = ? and fversion = ? and fstatus = ?",
                sign, version, status);
    }

    /**
     * Removes every row for the sign, so the next addRecord inserts a fresh one.
     */
    public static void delRecord(String sign) {
        String sql = "delete from T_EB_UPDATERECORD where fsign = ? ";
        DB.execute(BgBaseConstant.epm, sql, new Object[] {sign});
    }



}
