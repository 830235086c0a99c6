/*
 * Subclass of DefaultDimension that adds no fields or methods of its own.
 */
package kd.epm.eb.spread.template.dimension;

public class ModelObj extends DefaultDimension {
}
