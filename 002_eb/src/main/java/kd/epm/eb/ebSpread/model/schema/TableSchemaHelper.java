/*
 * Builds table names, and the names of the fact table's foreign-key columns, from dimension codes
 * and the model number. It also collects the distinct dimensions of a list of members.
 */
package kd.epm.eb.ebSpread.model.schema;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.MDModual;

public class TableSchemaHelper {
	public static final String DOMAIN_NAME = "BCM";

	public static final String _S = "_";

	public static final String _T = ".";

	/**
	 * Code EN with model number M1 gives BCM_EN_M1 EN: the table name, then the code as its alias,
	 * which matches qualified names such as EN.FID from getPK.
	 */
	public static String getDimTblName(IDimMember member, MDModual m) {
		return new StringBuilder()
				.append(DOMAIN_NAME)
				.append(_S)
				.append(member.getDimension().getUqCode())
				.append(_S)
				.append(m.getNumber())
				.append(" ")
				.append(member.getDimension().getUqCode())
				.toString();
	}
	
	public static String getDimTblName(IDimension dim, MDModual m) {
		return new StringBuilder()
			.append(DOMAIN_NAME)
			.append(_S)
			.append(dim.getUqCode())
			.append(_S)
			.append(m.getNumber())
			.append(" ")
			.append(dim.getUqCode())
			.toString();
	}

	public static String getFacTblFkName(IDimMember member) {
		return DimTableDef.searchByCode(member.getDimension().getUqCode()).getFacFkName();
	}

	public static String getFacTblFkName(IDimension dim) {
			return DimTableDef.searchByCode(dim.getUqCode()).getFacFkName();
	}

	/**
	 * Model number M1 gives BCM_FACT_M1 FACT, so the FACT prefix from getFacFkName names this
	 * alias.
	 */
	public static String getFacTblName(String modualNumber) {
		return new StringBuilder().append(DOMAIN_NAME).append(_S).append(DimTableDef.FACT.getUqCode()).append(_S)
				.append(modualNumber).append(" ").append(DimTableDef.FACT.getUqCode()).toString();
	}

	/**
	 * Keeps the order in which dimensions first appear and drops repeats found through equals.
	 * Each member scans the list built so far.
	 */
	public static List<IDimension> collectDimension(List<IDimMember> members) {
		List<IDimension> dimensions = new ArrayList<IDimension>();
		for (IDimMember member : members) {
			if (!dimensions.contains(member.getDimension())) {
				dimensions.add(member.getDimension());
			}
		}
		return dimensions;
	}
}
