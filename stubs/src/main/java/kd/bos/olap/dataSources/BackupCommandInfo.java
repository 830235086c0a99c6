/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

public class BackupCommandInfo extends CommandInfo {

    public BackupCommandInfo() {
    }

    public BackupCommandInfo(DirectFile directFile) {
    }
}
