/*
 * Describes one dimension member: id, name, optional display name, number and owning dimension,
 * with equality left to implementations.
 */
package kd.epm.eb.spread.model;

public interface IDimMember {

    long getId();
    void setId(long id);

    String getName();
    void setName(String name);


    /**
     * 显示用,如亿元,此字段可为空
     */
    String getSimpleName();

    String getNumber();

    void setNumber(String number);

    IDimension getDimension();

    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);
}
