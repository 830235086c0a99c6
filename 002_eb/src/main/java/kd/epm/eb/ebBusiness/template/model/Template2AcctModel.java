/*
 * Maps template ids to sets of account numbers, keying every operation by templateId.toString(),
 * so Long 42 and String "42" reach the same entry. Iteration exposes the live entry set of the
 * map.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Template2AcctModel implements Iterable<Map.Entry<String, Set<String>>>, Serializable{

	private static final long serialVersionUID = 1L;
	private Map<String, Set<String>> tmpl2AcctMap = new HashMap<>();	
	public void putPair(Object templateId,Set<String> acctNums){
		// The set is stored as given, and a second put for the same key replaces the earlier set.
		tmpl2AcctMap.put(templateId.toString(), acctNums);
	}
	
	public boolean containsKey(Object templateId){
		return tmpl2AcctMap.containsKey(templateId.toString());
	}
	@Override
	public Iterator<Map.Entry<String, Set<String>>> iterator() {
		return tmpl2AcctMap.entrySet().iterator();
	}
	
	public Set<String> getAcctByTemplateId(Object tmplId){
		// Returns null when the template id has no entry.
		return tmpl2AcctMap.get(tmplId.toString());
	}
	/**
	 * 
	 * 删除模板id对应的键,如果键不在集合里则不会删除.
	 * @param ids 模板id,按toString()作为键.
	 * 
	 */
	public void remove(Object... ids) {
		for (Object templateId : ids) {
			tmpl2AcctMap.remove(templateId.toString());
		}
		
	}
}
