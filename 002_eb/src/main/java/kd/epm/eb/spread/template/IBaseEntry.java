/*
 * Declares the id, name and number accessors shared by serializable entries such as `BgTemplate`.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;

public interface IBaseEntry extends Serializable {

    void setId(Long id);

    Long getId();

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);
}
