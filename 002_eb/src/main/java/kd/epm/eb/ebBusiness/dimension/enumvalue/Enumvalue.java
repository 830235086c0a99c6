package kd.epm.eb.ebBusiness.dimension.enumvalue;

public class Enumvalue {

    public Enumvalue() {
        // GAP: body to write
    }

    public Enumvalue(Long value, String value2, String value3, long enumitemid) {
        // GAP: body to write
    }
}
