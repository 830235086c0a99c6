/*
 * Contract for a header entry that adds a type, a referenced dimension and a sign to the base
 * entry; the two constants are the type values named in this code.
 */
package kd.epm.eb.spread.template.headerarea;

import kd.epm.eb.spread.template.IBaseEntry;

/**
 * 表头信息接口。
 *
 */
public interface IHeaderInfo extends IBaseEntry {

    /**
     * Type value for an entry that is a dimension.
     */
    static final String DIMENSION = "Dimension";

    /**
     * Type value for an entry that is a property.
     */
    static final String PROPERTY = "Property";

    /**
     *  值为属性或者维度
     * @return
     */
    String getType();

    /**
     * 值为属性或者维度
     * @param type
     */
    void setType(String type);

    String getRefDimension();

    void setRefDimension(String refDimension);

    String getSign();

    void setSign(String sign);

}
