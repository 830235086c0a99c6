/*
 * Declares an empty public helper class with no fields or methods.
 */
package kd.epm.eb.spread.template.spreadmanager;

public class RelationHelper
{
}
