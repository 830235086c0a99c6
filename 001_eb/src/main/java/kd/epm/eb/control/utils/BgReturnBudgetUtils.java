package kd.epm.eb.control.utils;

import java.util.List;

public class BgReturnBudgetUtils {

    public static void returnBudget(Object entityNumber, Object value, List list) {
        // GAP: body to write
    }
}
