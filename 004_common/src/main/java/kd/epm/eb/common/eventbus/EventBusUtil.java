package kd.epm.eb.common.eventbus;

import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;

public class EventBusUtil {

    public static Object post(Object doc) {
        // GAP: body to write
        return null;
    }

    public static void asyncPost(MemberChangeEvent memberChangeEvent) {
        // GAP: body to write
    }

    public static void asyncPost(Object value) {
        // GAP: body to write
    }

    public static void unregister(ReportQueryListPagePlugin reportQueryListPagePlugin) {
        // GAP: body to write
    }

    public static void register(ReportQueryListPagePlugin reportQueryListPagePlugin) {
        // GAP: body to write
    }
}
