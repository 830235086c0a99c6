package kd.epm.eb.olap.impl.utils;

import kd.bos.olap.dataSources.SelectCommandInfo;

public class OlapCommandInfo {

    public static Object of(Object value, SelectCommandInfo queryInfo) {
        // GAP: body to write
        return null;
    }
}
