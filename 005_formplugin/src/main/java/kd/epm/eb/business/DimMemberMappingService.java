package kd.epm.eb.business;

public class DimMemberMappingService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
