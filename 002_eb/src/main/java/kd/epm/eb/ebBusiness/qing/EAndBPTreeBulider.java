/*
 * Builds a forest of EAndBPNode objects, pairing orgs from the entity member tree with business
 * process members looked up by number. The constructor loads the model's org tree and an index
 * from process number to id. getTree then runs build, which turns non-leaf orgs into nested CS
 * subtrees and leaf orgs into IRpt nodes. Every node passes through checkNode, which keeps one
 * node per key, so repeated requests for a key share one node. getTree can also attach the source
 * DynamicObjects, and it returns the nodes that have no parent.
 */
package kd.epm.eb.ebBusiness.qing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.ebBusiness.qing.model.EAndBPNode;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

public class EAndBPTreeBulider {
	
	/**
	 * Maps org id to tree node for the whole model. Every org passed in must be present here,
	 * because build calls isLeaf on the lookup result.
	 */
	private Map<Long,IDNumberTreeNode> orgMap;
	
	/**
	 * Maps process number to id. When two process rows share a number, the later one wins.
	 */
	private Map<String,Long> bpidmap ;
	
	private List<DynamicObject> orgs ;
	
	private List<DynamicObject> bps ;
	
	/**
	 * Holds every node built so far under its getKey(). It is used both to reuse nodes and as the
	 * source of the returned roots.
	 */
	private Map<String,EAndBPNode> result;
	
	private boolean isNeedDyObj;
	
	
	public EAndBPTreeBulider(List<DynamicObject> orgs, List<DynamicObject> bps,long modelId) {
		super();
		this.orgs = orgs;
		this.bps = bps;
		this.orgMap = TreeStructureServiceHelper.getAllNode("epm_entitymembertree", modelId);
		this.bpidmap = new HashMap<>();
		bps.forEach( b->{
			bpidmap.put(b.getString("number"), b.getLong("id"));
		});
		this.result = new HashMap<>();
	}
	
	public void setNeedDyObj(boolean needDyObj) {
		isNeedDyObj = needDyObj;
	}
	
	public List<EAndBPNode> getTree(){
		build();
		// Off by default. When set, each node gets the process and org rows whose ids it carries,
		// or null where no row matches.
		if(isNeedDyObj) {
			Map<Long,DynamicObject> bpDys = new HashMap<>();
			Map<Long,DynamicObject> orgDys = new HashMap<>();
			bps.forEach(b -> bpDys.put(b.getLong("id"), b));
			orgs.forEach(o -> orgDys.put(o.getLong("id"), o));
			
			result.values().forEach( r ->{
				r.setBp(bpDys.get(r.getBpId()));
				r.setOrg(orgDys.get(r.getOrgId()));
			});
		}
		List<EAndBPNode> list = new ArrayList<>();
		result.values().forEach(r ->{
			if(r.getParent() == null) {
				list.add(r);
			}
		});
		return list;
	}
	
	private void build() {
		orgs.forEach( o ->{
			long oid = o.getLong("id");
			IDNumberTreeNode node = orgMap.get(oid);
			if(!node.isLeaf()) {//非叶子组织
				buildCS( node);
			}
		});
		// Leaf orgs are handled after all CS subtrees, so an IRpt node already made under a
		// parent's SIRpt is found again by checkNode rather than created twice.
		orgs.forEach( o ->{
			long oid = o.getLong("id");
			IDNumberTreeNode node = orgMap.get(oid);
			if(node.isLeaf()) {//叶子组织
				buildNormal(node,"IRpt");
			}
		});
	}
	
	private EAndBPNode buildNormal(IDNumberTreeNode node,String bpNumer) {
		// Returns null when the process number has no id, so no node is built for it.
		if(bpidmap.get(bpNumer) != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get(bpNumer), node.getNumber(), bpNumer);
			n = checkNode(n);
			return n;
		}
		return null;
	}
	
	/**
	 * A CS node for this org gets CSTE, SIRpt, ADJT and EJET children, in that order. If there is
	 * no CS process id, the whole subtree is skipped.
	 */
	private EAndBPNode buildCS(IDNumberTreeNode node) {//CS
		if(bpidmap.get("CS") != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("CS"), node.getNumber(), "CS");
			n = checkNode(n);
			n.addChild(buildNormal(node,"CSTE"));//CSTE;
			n.addChild(buildSIRpt(node));
			n.addChild(buildADJT(node));//ADJT
			n.addChild(buildEJET(node));
			return n;
		}
		return null;
	}
	
	private EAndBPNode buildEJET(IDNumberTreeNode node) {//EJET
		if(bpidmap.get("EJET") != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("EJET"), node.getNumber(), "EJET");
			n = checkNode(n);
			n.addChild(buildSEJE(node));
			n.addChild(buildNormal(node,"DEJE"));//DEJE
			return n;
		}
		return null;
	}
	
	private EAndBPNode buildSEJE(IDNumberTreeNode node) {//SEJE
		if(bpidmap.get("SEJE") != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SEJE"), node.getNumber(), "SEJE");
			n = checkNode(n);
			n.addChild(buildSEIC(node));
			n.addChild(buildNormal(node,"SEIT"));
			n.addChild(buildNormal(node,"SEOE"));
			n.addChild(buildNormal(node,"SECF"));
			n.addChild(buildSEOther(node));
			return n;
		}
		return null;
	}
	
	private EAndBPNode buildSEOther(IDNumberTreeNode node) {//SEOther
		if(bpidmap.get("SEOther") != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SEOther"), node.getNumber(), "SEOther");
			n = checkNode(n);
			// Adds one EOther node per direct child org; SEIC and SADJ follow the same pattern
			// with EICA and ADJ.
			for(IDNumberTreeNode c : node.getChildren()) {
				n.addChild(buildNormal(c,"EOther"));
			}
			return n;
		}
		return null;
	}
	
	private EAndBPNode buildSEIC(IDNumberTreeNode node) {//SEIC
		if(bpidmap.get("SEIC") != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SEIC"), node.getNumber(), "SEIC");
			n = checkNode(n);
			for(IDNumberTreeNode c : node.getChildren()) {
				n.addChild(buildNormal(c,"EICA"));
			}
			return n;
		}
		return null;
	}
	
	private EAndBPNode buildADJT(IDNumberTreeNode node) {  //ADJT
		if(bpidmap.get("ADJT") != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("ADJT"), node.getNumber(), "ADJT");
			n = checkNode(n);
			n.addChild(buildSADJ(node));
			n.addChild(buildNormal(node,"DADJ"));
			return n;
		}
		return null;
	}
	
	private EAndBPNode buildSADJ(IDNumberTreeNode node) {  //SADJ
		if(bpidmap.get("SADJ") != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SADJ"), node.getNumber(), "SADJ");
			n = checkNode(n);
			for(IDNumberTreeNode c : node.getChildren()) {
				n.addChild(buildNormal(c,"ADJ"));
			}
			return n;
		}
		return null;
	}
	
	private EAndBPNode buildSIRpt(IDNumberTreeNode node) {  //SIRpt
		if(bpidmap.get("SIRpt") != null) {
			EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SIRpt"), node.getNumber(), "SIRpt");
			n = checkNode(n);
			// Recurses down the org tree: leaf children get an IRpt node and other children get a
			// full CS subtree of their own, so the nesting depth follows the org hierarchy.
			for(IDNumberTreeNode c : node.getChildren()) {
				EAndBPNode cn = null;
				if(c.isLeaf()) {
					cn = buildNormal(c,"IRpt");
				}else {
					cn = buildCS(c);
				}
				n.addChild(cn);
			}
			return n;
		}
		return null;
	}
	
	/**
	 * If a node with the same key already exists, that node is returned instead of n, and callers
	 * go on adding children to the shared node.
	 */
	private EAndBPNode checkNode(EAndBPNode n) {
		String key = n.getKey();
		if(result.get(key) != null) {
			n = result.get(key);
		}else {
			result.put(key, n);
		}
		return n;
	}
	
	
	public static void main(String[] args) {
		// Loads orgs with isexchangerate = 0 and all process members for one fixed model, then
		// runs the builder; the returned tree is not kept.
		Map<Object,DynamicObject> org = BusinessDataServiceHelper.loadFromCache("epm_entitymembertree", "id", 
				new QFilter[] {new QFilter("model", "=", 874565316880041984L).and("isexchangerate", "=", 0) } );
		
		Map<Object,DynamicObject> bp = BusinessDataServiceHelper.loadFromCache("epm_processmembertree", "id,number", 
				new QFilter[] {new QFilter("model", "=", 874565316880041984L) } );
		
		EAndBPTreeBulider b = new EAndBPTreeBulider(Arrays.asList(org.values().toArray(new DynamicObject[0])),
					Arrays.asList(bp.values().toArray(new DynamicObject[0])),
					874565316880041984L);
		b.getTree();
		
	}

}
