/*
 * CellDimMember subtype built from a leaf flag and member number, adding no state.
 */
package kd.epm.eb.spread.template.spreadmanager;

public class FloatCellDimMember extends CellDimMember
{
	public FloatCellDimMember(boolean isleaf, String dimMemberNumber) {
		super(isleaf, dimMemberNumber);
	}
}
