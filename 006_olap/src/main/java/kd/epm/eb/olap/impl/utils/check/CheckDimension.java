package kd.epm.eb.olap.impl.utils.check;

/**
 * Checks the OLAP metadata of a dimension before it is changed or deleted.
 */
public class CheckDimension {
}
