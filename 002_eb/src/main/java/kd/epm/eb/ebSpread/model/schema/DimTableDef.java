/*
 * Maps each dimension code to a fixed sort number and a database column name. The last constant,
 * FACT, is the fact table with the amount column. A static map from code to constant backs lookup
 * by code and two comparators that order dimensions and members by that number.
 */
package kd.epm.eb.ebSpread.model.schema;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public enum DimTableDef {

    /**
     * The second argument is a 1-based order number, separate from the enum's own 0-based
     * ordinal(). For example, ACCT has 5 here but ordinal() 4.
     */
    ENTITY("EN", 1, "FentityID"), YEAR("FY", 2, "FYID"), PERIOD("P", 3, "Fperiod"), SCN("SCN", 4, "FscnID"),
    ACCT("ACT", 5, "FacctID"), PROC("PROC", 6, "FprocID"), CURR("CURR", 7, "FcurrID"),
    CHGTYPE("CT", 8, "FchgTypeID"), INTCOMP("IC", 9, "FintCompID"), VERSION("VER", 10, "FverID")
    , CUSTOM1("CUST1", 11, "Fcust1"), CUSTOM2("CUST2", 12, "Fcust2"), CUSTOM3("CUST3", 13, "Fcust3")
    , CUSTOM4("CUST4", 14, "Fcust4"), CUSTOM5("CUST5", 15, "Fcust5"), CUSTOM6("CUST6", 16, "Fcust6")
    , CUSTOM7("CUST7", 17, "Fcust7"), CUSTOM8("CUST8", 18, "Fcust8"), CUSTOM9("CUST9", 19, "Fcust9")
    , CUSTOM10("CUST10", 20, "Fcust10"), FACT("FACT", 21, "Famount");

    private static final String PK = "FID";

    private static final Map<String, DimTableDef> defMap = new ConcurrentHashMap<String, DimTableDef>();

    public static DimTableDef searchByCode(String uqCode) {
        return defMap.get(uqCode);
    }

    static {
        DimTableDef[] defs = values();
        for (DimTableDef def : defs) {
            defMap.put(def.uqCode, def);
        }
    }

    private String uqCode;

    private int ordinal;

    private String tblColName;

    DimTableDef(String uqCode, int ordinal, String tblColName) {
        this.uqCode = uqCode;
        this.ordinal = ordinal;
        this.tblColName = tblColName;
    }

    public String getUqCode() {
        return uqCode;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getTblColName() {
        return tblColName;
    }

    public String getPK() {
        // For ENTITY this gives "EN", then TableSchemaHelper._T, then "FID".
        return new StringBuilder().append(uqCode).append(TableSchemaHelper._T).append(PK).toString();
    }

    public String getFacFkName() {
        // Always starts with FACT's code. For ACCT the result is "FACT" + _T + "FacctID".
        return FACT.uqCode + TableSchemaHelper._T + this.tblColName;
    }

    public static class SortByDim implements Comparator<IDimension> {

        @Override
        public int compare(IDimension o1, IDimension o2) {
            // Sorts ascending by order number: ENTITY (1) against ACCT (5) gives -4, so ENTITY
            // comes first. A code missing from defMap makes get return null, and the call throws
            // NullPointerException.
            return (defMap.get(o1.getUqCode())).getOrdinal() - (defMap.get(o2.getUqCode())).getOrdinal();
        }
    }

    public static class SortByMember implements Comparator<IDimMember> {

        @Override
        public int compare(IDimMember o1, IDimMember o2) {
            // Same ordering as SortByDim, using each member's dimension code.
            return (defMap.get(o1.getDimension().getUqCode())).getOrdinal() - (defMap.get(o2.getDimension().getUqCode())).getOrdinal();
        }
    }
}
