/*
 * Describes one header of a header area, either for a dimension or for a property of a dimension.
 * The constructors cover a bare header, a header by type and number, a property header that also
 * names its dimension, and a fully specified header. Fields that a constructor does not receive
 * stay null until their setters are called.
 */
package kd.epm.eb.spread.template.headerarea;

/**
 * 表头信息实现类：维度表头或维度的属性表头。
 *
 */
public class HeaderInfo implements IHeaderInfo {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Dimension or Property.
     */
    private String type;
    /**
     * For a property header, the number of the dimension the property belongs to.
     */
    private String refDimension;
    /**
     * Stored and returned as given; nothing in this class interprets it.
     */
    private String sign;

    /**
     * Leaves every field null, for filling through setters.
     */
    public HeaderInfo() {
    }

    /**
     * Leaves refDimension null, which suits a dimension header; id, name and sign stay null too.
     */
    public HeaderInfo(String type, String number) {
        this.type = type;
        this.number = number;
    }

    /**
     * Adds the owning dimension's number, which is what a property header needs.
     */
    public HeaderInfo(String type, String number, String refDimension) {
        this.type = type;
        this.number = number;
        this.refDimension = refDimension;
    }

    /**
     * Sets all six fields at once, with no checks on their consistency.
     */
    public HeaderInfo(Long id, String number, String name, String type, String refDimension, String sign) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.refDimension = refDimension;
        this.sign = sign;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getRefDimension() {
        return refDimension;
    }

    @Override
    public void setRefDimension(String refDimension) {
        this.refDimension = refDimension;
    }

    @Override
    public String getSign() {
        return sign;
    }

    @Override
    public void setSign(String sign) {
        this.sign = sign;
    }
}
