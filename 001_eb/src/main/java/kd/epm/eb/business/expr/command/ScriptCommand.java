package kd.epm.eb.business.expr.command;

import java.util.List;
import kd.bos.olap.dataSources.OlapConnection;

public class ScriptCommand {

    public static ScriptCommand getIntance(OlapConnection olapConnection) {
        // GAP: body to write
        return null;
    }

    public void execute(Long id, List expresses) {
        // GAP: body to write
    }

    public void execute(Long modelId, Object expr) {
        // GAP: body to write
    }
}
