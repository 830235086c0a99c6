/*
 * Declares one generate operation that returns a boolean outcome.
 */
package kd.epm.eb.ebBusiness.convert;

public interface IGenerator {
	boolean generate() ;
}
