package kd.epm.eb.formplugin.dimension.action.verification;

public interface IVerification {

    default boolean verification() {
        // GAP: body to write
        return false;
    }
}
