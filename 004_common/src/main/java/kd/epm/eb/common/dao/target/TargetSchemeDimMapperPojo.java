/*
 * Holds scrBussModelId, tarBussModelId and dimNumber as a mutable bean whose equality and hash
 * both use all three fields, so instances can act as keys in hash maps and sets.
 */
package kd.epm.eb.common.dao.target;

import java.util.Objects;

public class TargetSchemeDimMapperPojo {
    private Long scrBussModelId;
    private Long tarBussModelId;
    private String dimNumber;

    public TargetSchemeDimMapperPojo() {
    }

    /**
     * Stores the arguments without checking them, so any of them may be null.
     */
    public TargetSchemeDimMapperPojo(Long scrBussModelId, Long tarBussModelId, String dimNumber) {
        this.scrBussModelId = scrBussModelId;
        this.tarBussModelId = tarBussModelId;
        this.dimNumber = dimNumber;
    }

    public Long getScrBussModelId() {
        return scrBussModelId;
    }

    public void setScrBussModelId(Long scrBussModelId) {
        this.scrBussModelId = scrBussModelId;
    }

    public Long getTarBussModelId() {
        return tarBussModelId;
    }

    public void setTarBussModelId(Long tarBussModelId) {
        this.tarBussModelId = tarBussModelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    @Override
    public String toString() {
        return "TargetSchemeDimMapperPojo{" +
                "scrBussModelId=" + scrBussModelId +
                ", tarBussModelId=" + tarBussModelId +
                ", dimNumber='" + dimNumber + '\'' +
                '}';
    }

    /**
     * Compares classes with getClass, so an instance of a subclass never equals one of this class,
     * and compares fields with Objects.equals, so two null fields count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TargetSchemeDimMapperPojo pojo = (TargetSchemeDimMapperPojo) o;
        return Objects.equals(scrBussModelId, pojo.scrBussModelId) && Objects.equals(tarBussModelId, pojo.tarBussModelId) && Objects.equals(dimNumber, pojo.dimNumber);
    }

    /**
     * Changing a field through a setter after the object is stored in a HashSet or used as a
     * HashMap key leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(scrBussModelId, tarBussModelId, dimNumber);
    }
}
