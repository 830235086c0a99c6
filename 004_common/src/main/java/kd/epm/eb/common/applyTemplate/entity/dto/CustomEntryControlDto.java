/*
 * An empty class that declares no fields or methods of its own.
 */
package kd.epm.eb.common.applyTemplate.entity.dto;

public class CustomEntryControlDto {

}
