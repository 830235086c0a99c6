package kd.epm.eb.olap.impl.utils;

import java.io.Serializable;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * A select command with the name its query goes by in the request.
 */
public class OlapCommandInfo implements Serializable {

    private static final long serialVersionUID = -2291733130599916853L;

    private final String name;
    private final SelectCommandInfo commandInfo;

    private OlapCommandInfo(String name, SelectCommandInfo commandInfo) {
        this.name = name;
        this.commandInfo = commandInfo;
    }

    /**
     * A null name is given later by the request, from the query's position.
     */
    public static OlapCommandInfo of(String name, SelectCommandInfo commandInfo) {
        return new OlapCommandInfo(name, commandInfo);
    }

    public String getName() {
        return name;
    }

    public SelectCommandInfo getCommandInfo() {
        return commandInfo;
    }
}
