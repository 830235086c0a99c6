/*
 * Pairs each of three weave kinds with a formula prefix that ends in an open parenthesis, such as
 * "unit(", and with a numeric string code from "1" to "3".
 */
package kd.epm.eb.common.ebcommon.common.enums;

public enum WeaveInfoEnum {

    UNIT("unit(","1"),
    DATE("date(","2"),
    CURRENCY("currency(","3");

    private String formlua;
    private String weavefiled;

    WeaveInfoEnum(String formlua,String weavefiled){
        this.formlua = formlua;
        this.weavefiled = weavefiled;
    }

    public String getFormlua() {
        return formlua;
    }

    public String getWeavefiled() {
        return weavefiled;
    }
}
