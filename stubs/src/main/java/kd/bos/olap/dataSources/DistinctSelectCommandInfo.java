/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

/** A query for the distinct member combinations of its dimensions that hold values. */
public class DistinctSelectCommandInfo extends SelectCommandInfo {
}
