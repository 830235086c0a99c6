package kd.epm.eb.business.target.entity;

public class TargetSchemeDimMapper {

    public TargetSchemeDimMapper() {
        // GAP: body to write
    }

    public TargetSchemeDimMapper(String dimNumber, String name, String memberNumber, String value, String noneDimMapperDesc) {
        // GAP: body to write
    }
}
