/*
 * An immutable number/id pair, created only through the static factory newOne.
 */
package kd.epm.eb.ebBusiness.convert.ctx;

/**
 *
 *<p>简单的是元组
 */
public class SimpleVo {
    public final String number;
    public final Long id;

    private SimpleVo(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number,id);
    }
}
