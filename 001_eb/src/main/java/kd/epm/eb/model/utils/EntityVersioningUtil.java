package kd.epm.eb.model.utils;

import java.util.Date;

public class EntityVersioningUtil {

    public static Date getModelBeginDate(Long modelId) {
        // GAP: body to write
        return null;
    }

    public static String checkModelDate(long modelId, Date toChangeDate) {
        // GAP: body to write
        return null;
    }
}
