/*
 * Collects period types in a map keyed by String. getPeriodTypes returns the live map, so callers
 * add entries to it directly.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class EASPeriod {
    private Map<String, EASPeriodType> periodTypes = new HashMap<>();

    public Map<String, EASPeriodType> getPeriodTypes() {
        return periodTypes;
    }

    public static class EASPeriodType {
        public String id;

        /** 编码 */
        public String number;

        /** 名称 */
        public ILocaleString name;

        /**
         * The year range stays 0 until it is set. Of the granularity flags, only year and
         * fiscalYear default to true.
         */
        public int beginYear = 0;
        public int endYear = 0;
        public boolean year = true;
        public boolean halfyear = false;
        public boolean quarter = false;
        public boolean month = false;
        public boolean fiscalYear = true;
        public boolean custom = false;
    }
}
