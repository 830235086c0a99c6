/*
 * Resolves an organisation number to its related member in the main organisation's tree. The
 * result is the parent number and the org number joined by an underscore, or the org number alone
 * when the parent is Entity. The constructor reads the main org's long number once to fix a
 * two-level prefix that narrows later lookups. Results are memoised per org number in snapshot.
 */
package kd.epm.eb.ebBusiness.olap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.MemberServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

/**
 * 包装特殊维度成员的关系成员
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String>{

	private static final long serialVersionUID = 1L;

	private Long _mainOrgId;

	public Long get_mainOrgId() {
		return _mainOrgId;
	}

	private String _mainOrgNum;
	private Long _modelId;
	private String superParentLongNum;

	/**
	 * Memo of org number to related member; the constructor may seed it with the main org.
	 */
	private Map<String, String> snapshot;
	
	public OrgRelaMembSupplier(Long mainOrgId, String mainOrgNum, Long modelId){
		_mainOrgId = mainOrgId;
		_mainOrgNum = mainOrgNum;
		_modelId = modelId;
		snapshot = new HashMap<>(1);
		// This call must come after the fields and snapshot are set, because it reads _mainOrgId
		// and writes to snapshot.
		initSuperParentLongNumber();
	}
	
	@Override
	public String access(String orgNum) {
		if (!snapshot.containsKey(orgNum)) {
			snapshot.put(orgNum, getRelaMembInMainOrgTreeStruct(orgNum));
		}
		return snapshot.get(orgNum);
	}
	
	/**
	 * 取主体在主组织树结构下的关系成员：
	 * 父级不是 Entity 时为 父级编码_主体编码，否则为主体编码本身
	 */
	private String getRelaMembInMainOrgTreeStruct(String orgNum) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", _modelId);
		qf.add("longnumber", "like", new StringBuilder().append(superParentLongNum).append('!').append('%').toString());
		qf.add("number", "=", orgNum);
		
		DynamicObject dyna = null;
		DynamicObjectCollection coll = QueryServiceHelper.query("epm_entitymembertree", "longnumber,parent.number", qf.toArray());
		// If zero or several rows match under the prefix, the code falls back to a lookup by model
		// and number alone.
		if (coll != null && coll.size() == 1) {
			dyna =  coll.get(0);
		}
		
		if (dyna == null) {
			dyna = MemberServiceHelper.getBaseMember("epm_entitymembertree", "parent.number", 
					new QFBuilder().add("model","=",_modelId).and("number","=",orgNum).toArray()[0]);
		}
		
		if (dyna != null && !"Entity".equals(dyna.getString("parent.number"))) {
			return String.join("_", dyna.getString("parent.number"), orgNum);
		}
		return orgNum;
	}
	
	/**
	 * 根据主体id获取主体长编码的前两层
	 */
	private void initSuperParentLongNumber() {
		DynamicObject dyna = TreeStructureServiceHelper.getSelfById("epm_entitymembertree", _mainOrgId, "longnumber,parent.number");
		String split = String.valueOf('!');
		String[] splitArr = dyna.getString("longnumber").split(split);
		// For example, A!B!C gives A!B and a single segment A stays A; queries then match the
		// A!B!% descendants.
		superParentLongNum = splitArr.length >= 2 ? String.join(split, splitArr[0], splitArr[1]) : splitArr[0];
		if (!"Entity".equals(dyna.getString("parent.number"))) {
			snapshot.put(_mainOrgNum, String.join("_", dyna.getString("parent.number"), _mainOrgNum));
		}
	}

}
