/*
 * Single-method contract, usable as a lambda, that resolves a value by name from custom
 * parameters, the outline and an OLAP connection.
 */
package kd.epm.eb.common.ebComputing.properties;

import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebcommon.common.Pair;

@FunctionalInterface
public interface IProperty {

	Object get(String name, Map<String, Pair<Long, String>> customParams, IOutline outline, OlapConnection connection);
}
