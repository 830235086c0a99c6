/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;

/**
 * A command on a cube connection: a save gives a writer, a select gives a reader or a CellSet.
 * Calculations only clear cells ("dim@member = null" over the filtered range). Metadata commands change the
 * server's metadata and functions answer from it (OlapMetadata); backup commands have nothing to do.
 */
public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo command;

    public OlapCommand() {
        this(null, null);
    }

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(connection, (SaveCommandInfo) command);
    }

    public OlapDataReader ExecuteReader() {
        SelectCommandInfo q = (SelectCommandInfo) command;
        boolean distinct = q instanceof DistinctSelectCommandInfo;
        List<Object[]> rows = connection.select(q, distinct);
        int fields = q.getDimensions().size() + (distinct ? 0 : q.getMeasures().size());
        return new OlapDataReader(rows, fields);
    }

    public OlapDataReader executeReader(Object metadataBuilder) {
        return ExecuteReader();
    }

    public CellSet ExecuteCellSet() {
        SelectCommandInfo q = (SelectCommandInfo) command;
        List<String> dims = q.getDimensions();
        List<String> measures = q.getMeasures();
        CellSet cs = new CellSet(dims.toArray(new String[0]), measures.toArray(new String[0]));
        cs.setFromQuery(true);
        for (Object[] row : connection.select(q, false)) {
            String[] keys = new String[dims.size()];
            for (int i = 0; i < keys.length; i++) {
                Object m = row[measures.size() + i];
                keys[i] = m == null ? null : String.valueOf(m);
            }
            for (int i = 0; i < measures.size(); i++) {
                cs.set(keys, measures.get(i), row[i]);
            }
        }
        return cs;
    }

    public CellSet executeCellSet(Object metadataBuilder) {
        return ExecuteCellSet();
    }

    public void executeCompute() {
        if (!(command instanceof ComputingCommandInfo)) {
            return;
        }
        ComputingCommandInfo c = (ComputingCommandInfo) command;
        for (Object item : c.getExpressionItems()) {
            if (item instanceof AbstractLambdaExpressionItem) {
                AbstractLambdaExpressionItem e = (AbstractLambdaExpressionItem) item;
                String left = e.getExpressLeft();
                if ("null".equalsIgnoreCase(String.valueOf(e.getExpression()).trim()) && left != null && left.contains("@")) {
                    List<DimensionFilterItem> range = new ArrayList<>(c.getFilter());
                    String[] dm = left.split("@", 2);
                    List<String> member = new ArrayList<>();
                    member.add(dm[1]);
                    range.add(new DimensionFilterItem(dm[0], member));
                    connection.deleteCells(range);
                }
            }
        }
    }

    public PropertyBag executeFunction() {
        return command instanceof FunctionCommandInfo ? OlapMetadata.function(connection, (FunctionCommandInfo) command) : new PropertyBag();
    }

    public void executeNonQuery() {
        if (command instanceof MetadataCommandInfo) {
            OlapMetadata.execute(connection, (MetadataCommandInfo) command);
        }
    }

    public void executeBackup() {
    }

    public void updateMetadata() {
        executeNonQuery();
    }
}
