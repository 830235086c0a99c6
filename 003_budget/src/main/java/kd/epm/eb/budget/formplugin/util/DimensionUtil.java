/*
 * Maps dimension numbers to the entity that holds their member trees, classifies dimensions as
 * built-in or user-defined, and reads key-value pairs from a dimension entity for one model.
 * getDimMembEntityNumByDimNum is the single table that the classification relies on: any number it
 * does not list counts as user-defined.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DimensionUtil {
	
	/**
	 * @return boolean
	 *        return true if membermodel is "epm_entitymembertree" or "epm_accountmembertree"
	 *        or "epm_changetypemembertree"　or "epm_icmembertree" or "epm_userdefinedmembertree"
	 *        else return false
	 *        判断是否需要展开到二级
	 */
	public static boolean isExpand2SecondLevel4MultiMemberF7(String membermodel){

		boolean is = false;

		// The match is exact and case-sensitive. A null membermodel throws NullPointerException.
		if(membermodel.equals("epm_entitymembertree")
				|| membermodel.equals("epm_accountmembertree")
				|| membermodel.equals("epm_changetypemembertree")
				|| membermodel.equals("epm_icmembertree")
				|| membermodel.equals("epm_userdefinedmembertree")){
			is = true;
		}

		return is;
	}

	public static String getDimMembEntityNumByDimNum(String dimNum){

		String dimMembEntityNum;

		// Lowercases with the default locale, so Account, ACCOUNT and account all match. For
		// example, Account gives epm_accountmembertree.
		switch (dimNum.toLowerCase(Locale.getDefault())) {

			case "entity":

				dimMembEntityNum = "epm_entitymembertree";
				break;
			case "account":
				dimMembEntityNum = "epm_accountmembertree";
				break;
			case "year":
				dimMembEntityNum = "epm_yearmembertree";
				break;
			case "period":
				dimMembEntityNum = "epm_periodmembertree";
				break;
			case "scenario":
				dimMembEntityNum = "epm_scenemembertree";
				break;
			case "process":
				dimMembEntityNum = "epm_processmembertree";
				break;
			case "currency":
				dimMembEntityNum = "epm_currencymembertree";
				break;
			case "audittrail":
				dimMembEntityNum = "epm_audittrialmembertree";
				break;
			case "changetype":

				dimMembEntityNum = "epm_changetypemembertree";
				break;
			case "internalcompany":

				dimMembEntityNum = "epm_icmembertree";
				break;
			case "multigaap":

				dimMembEntityNum = "eb_rulemembertree";
				break;
			case "version":
				dimMembEntityNum = "epm_versionmembertree";
				break;
			case "datatype":
				dimMembEntityNum = "epm_datatypemembertree";
				break;
			case "datasort":
				dimMembEntityNum = "eb_datasortmembertree";
				break;
			case "mycompany":
				dimMembEntityNum = "eb_mycompanymembertree";
				break;
			case "metric":
				dimMembEntityNum = "epm_metricmembertree";
				break;
			default:

				// Any number not named above, such as Product, falls back to the user-defined
				// member tree.
				dimMembEntityNum = "epm_userdefinedmembertree";
				break;
		}

		return dimMembEntityNum;

	}


	public static boolean isUserDefinedDim(String dimNum){

		String dimMembEntityNum = getDimMembEntityNumByDimNum(dimNum);

		// True exactly when the number matched none of the named cases, since no named case
		// returns this entity.
		if(dimMembEntityNum.equals("epm_userdefinedmembertree")){
			return true;
		}

		return false;
	}

	public static Map<Object, Object> getDimMap(String entity, String key,String value,long modelid){
		QFilter qFilter = new QFilter("model", "=", modelid);
		Map<Object, Object> map = new HashMap<>();
		// Selects only the key and value fields for the model, and the DataSet is closed by
		// try-with-resources. When a key repeats, the last row's value is kept.
		try (DataSet col = QueryServiceHelper.queryDataSet("queryDimension", entity, key + "," + value, new QFilter[]{qFilter}, null)) {
			while (col.hasNext()){
				Row row = col.next();
				map.put(row.get(key),row.get(value));
			}
		}catch (Exception e){
			// Any query or read failure is rethrown as a business exception that carries only the
			// original message.
			throw new KDBizException(e.getMessage());
		}
		return map;
	}

	public static final int rootLevel = 1;
	
}
