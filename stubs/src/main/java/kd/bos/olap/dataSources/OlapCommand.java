/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;

public class OlapCommand {

    public OlapCommand() {
    }

    public OlapCommand(OlapConnection olapConnection, ComputingCommandInfo command) {
    }

    public OlapCommand(OlapConnection conn, SelectCommandInfo selectCommandInfo) {
    }

    public OlapCommand(OlapConnection conn, SaveCommandInfo saveCommandInfo) {
    }

    public OlapCommand(OlapConnection conn, FunctionCommandInfo command) {
    }

    public OlapCommand(OlapConnection conn, MetadataCommandInfo meta) {
    }

    public OlapCommand(OlapConnection conn, BackupCommandInfo commandInfo) {
    }

    public OlapCommand(OlapConnection conn, DistinctSelectCommandInfo commandInfo) {
    }

    public void executeCompute() {
    }

    public CellSet executeCellSet(Object value) {
        return null;
    }

    public OlapDataWriter CreateWriter() {
        return null;
    }

    public OlapDataReader ExecuteReader() {
        return null;
    }

    public OlapDataReader executeReader(Object value) {
        return null;
    }

    public PropertyBag executeFunction() {
        return null;
    }

    public void executeNonQuery() {
    }

    public void executeBackup() {
    }

    public CellSet ExecuteCellSet() {
        return null;
    }

    public void updateMetadata() {
    }
}
