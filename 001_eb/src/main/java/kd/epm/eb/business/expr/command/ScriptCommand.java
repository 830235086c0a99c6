/*
 * Each expression goes to the parser together with the model's cache. The parser's computing
 * commands are then sent through the connection one by one. Expressions that are not aggregates
 * produce no commands.
 */
package kd.epm.eb.business.expr.command;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.impl.ScriptAggParse;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Runs script expressions against one OLAP connection. An aggregate expression becomes the
 * computing commands that roll its members' parents up again.
 */
public class ScriptCommand {

    private static final Log log = LogFactory.getLog(ScriptCommand.class);

    private final OlapConnection olapConnection;

    /**
     * Instances come only from getIntance, each wrapping the connection it is given.
     */
    private ScriptCommand(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    public static ScriptCommand getIntance(OlapConnection olapConnection) {
        return new ScriptCommand(olapConnection);
    }

    public void execute(Long modelId, List<IExpress> expresses) {
        // A null list runs nothing; entries run in list order.
        if (expresses == null) {
            return;
        }
        for (IExpress expr : expresses) {
            execute(modelId, expr);
        }
    }

    public void execute(Long modelId, IExpress expr) {
        // Any other expression kind is skipped without error.
        if (!(expr instanceof AggregateExpr)) {
            return;
        }
        // The model cache is fetched or created on every call.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ScriptAggParse parse = new ScriptAggParse((AggregateExpr) expr, modelCache);
        // parse has to run before getCommands: it checks that a model is present, throwing a
        // business error if not, and builds the command list.
        parse.parse();
        for (CommandInfo command : parse.getCommands()) {
            log.info("script-command-execute:" + command);
            // An exception here stops the commands that follow.
            new OlapCommand(olapConnection, (ComputingCommandInfo) command).executeCompute();
        }
    }
}
