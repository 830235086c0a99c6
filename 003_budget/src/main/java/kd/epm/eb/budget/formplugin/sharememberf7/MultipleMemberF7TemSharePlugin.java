/*
 * Drives a multi-select member picker that extends the base picker with share members. It loads
 * the enabled members of one dimension, optionally only those under a root member, and appends
 * share members for dimensions that allow them. It then builds a permission-filtered tree and lets
 * the user move members into an ordered selection grid. Preset selections arrive either as a JSON
 * list under the "sign" parameter or as an "id_scope" string in the parent page cache, and
 * afterCreateNewData turns them into grid rows. The page cache links the steps: getPresetMemberDoc
 * writes "storagetypemap", initTree writes "permMap", and afterCreateNewData and move2right read
 * them back.
 */
package kd.epm.eb.budget.formplugin.sharememberf7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.Close;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.database.MultipleMemberF7BasePlugin;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.business.utils.EPMTreeUtils;
import kd.epm.eb.common.ebcommon.common.enums.PermEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;

public class MultipleMemberF7TemSharePlugin extends MultipleMemberF7BasePlugin {

    private static final String NUMBER = "number";
    private static final String SCOPE = "scope";
    private static final String RADIO = "radio";


    /**
     * Key of the member tree control that setVisual always shows.
     */
    private static final String MEMBER_TREE_AP = "membertreeap";
	/**
	 * Entry grid that the four move buttons reorder.
	 */
	private static final String ENTRY_ENTITY1 = "entryentity1";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the move buttons are registered here; the add buttons "addoneb" and "addallb" are
		// handled in click without being added in this method.
		addClickListeners(new String[] { "btntop", "btnup", "btndown", "btnbottom" });
	}
    
    @Override
	public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // "sign" names the calling field and is the key for the preset selection in both the form
        // parameters and the parent page cache.
        String sign = (String)this.getView().getFormShowParameter().getCustomParam("sign");
        //添加范围下拉
        setScope();
        initModelId();
        setVisual();
        // The parent view's cache is used so a selection survives reopening the picker from the
        // same parent form.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        
        //从多行文本框传过来的已选成员
		String filtervalue = (String) getFormCustomParam(sign);
		// A value passed in the form parameters wins and is saved to the parent cache; without
		// one, the last saved value for this sign is reused.
		if (StringUtils.isEmpty(filtervalue)) {
			filtervalue = pageCache.get(sign);
		} else {
			pageCache.put(sign, filtervalue);
		}
		/*
		 * 所选成员： [ {"id":"12","name":"f2
		 * floor","number":"f2_floor","pid":"null","scope":"3"}，……]
		 */

        if(StringUtils.isNotEmpty(filtervalue)) {
        	// Each map holds id, name, number, pid, scope and optionally sharememberid, all as
        	// strings.
        	List<Map<String,String>> membColl = (List<Map<String,String>>) SerializationUtils.fromJsonString(filtervalue, List.class);
        	IDataModel model = getModel();
        	int index = 0;
        	for (Map<String,String> map : membColl) {
        		index = model.createNewEntryRow(entryentity);
        		String id = map.get("id");
        		String sharememberid = map.get("sharememberid");
        		// mid1 gets the raw id from the map, while move2right stores the underlying
        		// memberid, so for share members the two paths need not store the same id.
        		model.setValue("mid1",  id, index);
				model.setValue("mnum1", map.get(NUMBER), index);
				model.setValue("mname1", map.get("name"), index);
				model.setValue("filltypevalue1", map.get(SCOPE), index);
				//共享成员标记
				//共享成员、普通成员、本期未分配成员、期间分摊成员
				if (StringUtils.isNotEmpty(sharememberid)) {
					// 共享成员
					model.setValue("storagetype", "3", index);
				} else {
					// The map comes from cacheStoragetypeMap. Its keys were Long ids but became
					// strings through JSON, so the string id from the map is used as the key
					// directly.
					Map<String, String> storageMap = (Map<String, String>) SerializationUtils
							.fromJsonString(this.getPageCache().get("storagetypemap"), Map.class);
					// Lookup order: a share member id forces "3"; otherwise the cached storage
					// type is used; a member missing from the cache gets "2".
					String storageType = storageMap.get(id);
					if (StringUtils.isNotEmpty(storageType)) {
						// 普通成员
						model.setValue("storagetype", storageType, index);
					} else {
						// 本期未分配成员
						model.setValue("storagetype", "2", index);
					}
				}
				model.setValue("sharememberid", sharememberid, index);
				
			}
        	// Only the first entry's pid is checked. A non-blank pid switches the range radio to
        	// 20 and refreshes the tree, then drops the cached "membername".
        	if (membColl.size() > 0) {
        		//默认全部成员，如果存在有父，说明是（后代成员）
		        if(membColl.get(0).get("pid")!=null&&StringUtils.isNotEmpty(membColl.get(0).get("pid").trim())) {
                    this.getModel().setValue(RADIO, 20);
                    refrushMember();
                    this.getPageCache().remove("membername");
                    setVisual();
                }
        	}
        }
        
		Map<String, Object> temp = null;
		Map<String, String> scope = null;
		DynamicObjectCollection membColl = null;
		// This second path runs only when no JSON selection was found, because a found value was
		// just written to the parent cache under sign. It also requires a sign starting with
		// "row".
		if (sign != null && pageCache.get(sign) == null && sign.startsWith("row")) {
			if (!StringUtil.isEmptyString(pageCache.get("parentSelectedParam"))) {
				// The sign text picks the member entity to query; a sign matching none of the
				// known patterns yields null.
				String entity = FromFieldKeyToFormIdentity(sign);
				String parentSelectedParam = pageCache.get("parentSelectedParam");
				if (!StringUtil.isEmptyString(parentSelectedParam)) {
					temp = getSelected(parentSelectedParam, entity);
					membColl = (DynamicObjectCollection) temp.get("dimensions");
					scope = (Map<String, String>) temp.get("scope");
					IDataModel model = getModel();
					int index = 0;
					for (DynamicObject map : membColl) {
						index = model.createNewEntryRow(entryentity);
						Long id = map.getLong("id");
						// The row's sharememberid is read only when its type has that property;
						// getSelected queries only id, number and name, so otherwise it stays
						// null.
						String sharememberid = map.getDynamicObjectType().getProperties().containsKey("sharememberid") ? map.getString("sharememberid") : null;
						model.setValue("mid1", map.get("id"), index);
						model.setValue("mnum1", map.get(NUMBER), index);
						model.setValue("mname1", map.get("name"), index);
						// Scope keys are the id strings from the parent parameter, so the Long id
						// is turned back into a string for the lookup.
						model.setValue("filltypevalue1", scope.get(map.get("id") + ""), index);
						// 共享成员标记
						// 共享成员、普通成员、本期未分配成员、期间分摊成员
						if (StringUtils.isNotEmpty(sharememberid)) {
							// 共享成员
							model.setValue("storagetype", "3", index);
						} else {
							Map<String, String> storageMap = (Map<String, String>) SerializationUtils
									.fromJsonString(this.getPageCache().get("storagetypemap"), Map.class);
							// The cached map's keys are strings after JSON, hence String.valueOf
							// on the Long id.
							String storageType = storageMap.get(String.valueOf(id));
							if (StringUtils.isNotEmpty(storageType)) {
								// 普通成员
								model.setValue("storagetype", storageType, index);
							} else {
								// 本期未分配成员
								model.setValue("storagetype", "2", index);
							}
						}
						model.setValue("sharememberid", sharememberid, index);
					}
				}
			}

		}
	}

	/**
	 * Fills both the range combo and the per-row fill-type combo with the same items. When
	 * "showScopes" is absent, neither combo is changed.
	 */
	private void setScope() {

		String showScopesStr = (String) this.getView().getFormShowParameter().getCustomParam("showScopes");//获取展示的范围
		if (showScopesStr != null) {
			// The parameter is a serialized int array of RangeEnum values; each becomes an item
			// labelled with the range name and valued with its number as text.
			int[] showScopes = (int[]) ObjectSerialUtil.deSerializedBytes(showScopesStr);
			List<ComboItem> data = new ArrayList<>(showScopes.length);
			for (int scope : showScopes) {
				RangeEnum range = RangeEnum.getRangeByVal(scope);
				data.add(new ComboItem(new LocaleString(range.getName()), range.getValue() + ""));
			}

			ComboEdit comboEdit = this.getControl("memrangdecombo");
			comboEdit.setComboItems(data);
			ComboEdit comboEdit2 = this.getControl("filltypevalue1");
			comboEdit2.setComboItems(data);
		}
	}



	/**
	 * Parses "id_scope" pairs joined by full-width commas, queries id, number and name for those
	 * ids, and returns them under "dimensions" with the id-to-scope map under "scope".
	 */
	private Map<String, Object> getSelected(String parentSelectedParam, String entity) {
		//参数格式：成员id_范围，多个以全角逗号分隔

		String [] cache_Param = parentSelectedParam.split("，");
        List<Long> ids = new ArrayList<>(cache_Param.length);
		Map<String, String> scope1 = new HashMap<>(cache_Param.length);
		for (String id : cache_Param) {
			// Example: "12_3，15_1" gives ids [12, 15] and scope {"12":"3","15":"1"}. A repeated id
			// keeps its last scope in the map but appears twice in the id list.
			String [] params = id.split("_");
			scope1.put(params[0], params[1]);
			ids.add(IDUtils.toLong(params[0]));
		}
		DynamicObjectCollection dimensions = QueryServiceHelper.query(entity, "id,number,name", new QFilter[] { new QFilter("id","in",ids)});

		Map<String, Object> result  = new HashMap<>(16);
		result.put("scope", scope1);
		result.put("dimensions", dimensions);
		return result;
	}

	/**
	 * The checks run in order, so a key containing "accountbefore" maps to the account tree even
	 * if it also contains "dim".
	 */
	private String FromFieldKeyToFormIdentity(String fieldKey) {
		if (fieldKey.contains("accountbefore")) {
			return "epm_accountmembertree";
		} else if (fieldKey.contains("changetypebefore")) {
			return "epm_changetypemembertree";
		} else if (fieldKey.contains("dim")) {
			return "epm_userdefinedmembertree";
		} else {
			return null;
		}

	}
    /**
     * The same layout is applied whatever the radio value is: the member tree and flexpanelap31
     * are shown, and splitcontainerap1 is hidden.
     */
    private void setVisual() {
    	
        this.getView().setVisible(true, new String[] { MEMBER_TREE_AP });
       
        this.getView().setVisible(false, new String[] { "splitcontainerap1" });
        
        this.getView().setVisible(true, new String[] { "flexpanelap31" });

    }
    
    
    
    
	/**
	 * The model id is looked up first in the parent page cache and then in the form parameters.
	 * Long.parseLong only checks that it is numeric; its result is not kept.
	 */
	private void initModelId() {
		IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
		String str = pageCache.get("KEY_MODEL_ID");
		if (kd.bos.util.StringUtils.isEmpty(str)) {
			str = (String) getFormCustomParam("KEY_MODEL_ID");
		}
		if (kd.bos.util.StringUtils.isNotEmpty(str)) {
			Long.parseLong(str);
		}
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // A radio change reapplies the layout before the base class handles the same event.
        switch (key) {
            case RADIO: // 可以按照业务需求进行拆分
            	setVisual();
                break;
            default:
                break;
        }
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        // The tab page is set before any branch runs, so it is updated even when the move buttons
        // return early.
        this.setCurrentTabPage();
        String key = ((Control)evt.getSource()).getKey();
        String sign = (String)this.getView().getFormShowParameter().getCustomParam("sign");
        if (!key.equals("addoneb") && !key.equals("addallb")) {
            if (key.equals("btntop")) {
                this.moveTop();
            } else if (key.equals("btnup")) {
                this.moveUp();
            } else if (key.equals("btndown")) {
                this.moveDown();
            } else if (key.equals("btnbottom")) {
                this.moveBottom();
            }
        } else {
            String showScope = (String)this.getView().getFormShowParameter().getCustomParam("showScope");
            // The root-organization check applies only when "showScope" is "1" and the field is
            // entity or opposite unit.
            if (showScope != null && "1".equals(showScope)) {

                if ("entity".equals(sign) || "oppunit".equals(sign)) {
                    TreeView tree = (TreeView)this.getControl("membertreeap");
                    List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();

                    for (Map<String, Object> node : selectedNodes) {
                        // Node text is built as number + "\n\n" + name, so the first part is the
                        // member number. A selected node whose number is "entity" in any case
                        // blocks the add with a tip.
                        String[] text = node.get("text").toString().split("\n\n");
                        if ("entity".equalsIgnoreCase(text[0])) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择具体组织，不要选择根组织", "MultipleMemberF7TemSharePlugin_0", "epm-eb-budget", new Object[0]));
                            return;
                        }
                    }
                }
            }

            // The add button key is stored under "key" before the base click runs.
            this.getPageCache().put("key", key);
        }

        super.click(evt);
    }
    
    
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Close) {
			// Sets a flag in the per-thread cache when the close operation runs, so later code on
			// the same thread can read it.
			ThreadCache.put("close", true);
		}
	}

	/**
	 * 置顶
	 */
	protected void moveTop() {
		EntryGrid entry = (EntryGrid) getControl(ENTRY_ENTITY1);
		if (entry == null) {
			return;
		}
		int rowIndex = entry.getEntryState().getFocusRow();
		if (rowIndex > 0) {
			DynamicObjectCollection objs = getModel().getEntryEntity(ENTRY_ENTITY1);
			if (objs != null) {
				// The row object is read first to keep it, and then
				// deleted through the model so the grid refreshes. Row 0 is skipped because it is
				// already at the top.
				DynamicObject obj = getModel().getEntryRowEntity(ENTRY_ENTITY1, rowIndex);
				if (obj != null) {
					getModel().deleteEntryRow(ENTRY_ENTITY1, rowIndex);
					getModel().createNewEntryRow(ENTRY_ENTITY1, 0, obj);
					entry.selectRows(0);
				}
			}
		}
	}

	/**
	 * 上移
	 */
	protected void moveUp() {
		// Moves the focused row up one place by deleting it and inserting it again one index
		// higher. Row 0 and no focus (-1) do nothing.
		EntryGrid entry = (EntryGrid) getControl(ENTRY_ENTITY1);
		if (entry == null) {
			return;
		}
		int rowIndex = entry.getEntryState().getFocusRow();
		if (rowIndex > 0) {
			DynamicObjectCollection objs = getModel().getEntryEntity(ENTRY_ENTITY1);
			if (objs != null) {
				DynamicObject obj = getModel().getEntryRowEntity(ENTRY_ENTITY1, rowIndex);
				if (obj != null) {
					getModel().deleteEntryRow(ENTRY_ENTITY1, rowIndex);
					// Example: focus on row 3 deletes row 3, reinserts the same object at 2 and
					// selects row 2.
					getModel().createNewEntryRow(ENTRY_ENTITY1, rowIndex - 1, obj);
					entry.selectRows(rowIndex - 1);
				}
			}
		}
	}

	/**
	 * 下移
	 */
	protected void moveDown() {
		// Moves the focused row down one place; the last row is left alone by the size check.
		EntryGrid entry = (EntryGrid) getControl(ENTRY_ENTITY1);
		if (entry == null) {
			return;
		}
		int rowIndex = entry.getEntryState().getFocusRow();
		if (rowIndex >= 0) {
			DynamicObjectCollection objs = getModel().getEntryEntity(ENTRY_ENTITY1);
			if (objs != null && rowIndex < objs.size() - 1) {
				DynamicObject obj = getModel().getEntryRowEntity(ENTRY_ENTITY1, rowIndex);
				if (obj != null) {
					getModel().deleteEntryRow(ENTRY_ENTITY1, rowIndex);
					// Example: with 5 rows and focus on row 2, the delete leaves 4 rows and the
					// insert at 3 places the row one step lower.
					getModel().createNewEntryRow(ENTRY_ENTITY1, rowIndex + 1, obj);
					entry.selectRows(rowIndex + 1);
				}
			}
		}
	}

	/**
	 * 底部
	 */
	protected void moveBottom() {
		// Moves the focused row to the end by deleting it and appending it again. A row already
		// last is skipped.
		EntryGrid entry = (EntryGrid) getControl(ENTRY_ENTITY1);
		if (entry == null) {
			return;
		}
		int rowIndex = entry.getEntryState().getFocusRow();
		if (rowIndex >= 0) {
			DynamicObjectCollection objs = getModel().getEntryEntity(ENTRY_ENTITY1);
			if (objs != null && rowIndex < objs.size() - 1) {
				DynamicObject obj = getModel().getEntryRowEntity(ENTRY_ENTITY1, rowIndex);
				if (obj != null) {
					getModel().deleteEntryRow(ENTRY_ENTITY1, rowIndex);
					getModel().createNewEntryRow(ENTRY_ENTITY1, obj);
					// The delete and the append leave the row count unchanged, so size - 1 is the
					// appended row.
					entry.selectRows(objs.size() - 1);
				}
			}
		}
	}
    @Override
	protected void initTree(TreeView tree) {

		//加载预置成员
        String dimensionId = getPageCache().get("dimension");

		DynamicObjectCollection dcs = getPresetMemberDoc(dimensionId);

        Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(dcs);
        Map<Long, Integer> permMap = getMembPermInfo(dimensionId);
        // Cached as JSON so move2right can skip members without permission.
        getPageCache().put("permMap", SerializationUtils.toJsonString(permMap));

		List<Map<String, String>> menberList = getMemberList(dcs);

        delNoPermMember(menberList, relationMap, permMap);

		TreeNode membertree = new TreeNode();
		membertree.setId("0");
		membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7TemSharePlugin_1", "epm-eb-budget", new Object[0]));

		// The tree is anchored at the first member's parent. With a "rootid" parameter it is
		// anchored instead at the parent of that root, so the root itself becomes the top member.
		String headId = menberList.isEmpty() ? "0" : menberList.get(0).get("parentid");
		if (getView().getFormShowParameter().getCustomParam("rootid") != null) {
			long rootId = (long) getView().getFormShowParameter().getCustomParam("rootid");
			DynamicObject oo = QueryServiceHelper.queryOne(getPageCache().get("membermodel"), "parent.id",
					new QFilter[] { new QFilter("id", QCP.equals, rootId) });
			if (oo != null) {
				headId = oo.getString("parent.id");
			}
		}

		EPMTreeUtils.setEntryNodeWithBreak(membertree, menberList, headId);
		//此设置可限制可选成员范围
		List<String> filter = (List<String>) getView().getFormShowParameter().getCustomParam("filter");
		if (filter != null) {
			// filterTree can return null when nothing matches the filter; that case is replaced by
			// an empty root below.
			membertree = EPMTreeUtils.filterTree(membertree, p -> filter.contains(p.getId()));
		}
		if (membertree == null) {
			membertree = new TreeNode();
			membertree.setId("0");
			membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7TemSharePlugin_1", "epm-eb-budget", new Object[0]));
		}
		tree.addNode(membertree);
		//多选成员部分默认展开两级，单选成员树展开所有的成员
		if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(getPageCache().get("membermodel"))) {
			//展开一级节点
			tree.expand(membertree.getId());
			//展开二级节点
			if (membertree.getChildren() != null) {
				membertree.getChildren().forEach(c -> {
					tree.expand(c.getId());
				});
			}
		}else {
			EPMTreeUtils.spreadAllNode(membertree);
		}

		getPageCache().put("memberlist", SerializationUtils.toJsonString(menberList));
		getPageCache().put("treeroot", SerializationUtils.toJsonString(membertree));
	}

	@Override
	protected DynamicObjectCollection getPresetMemberDoc(String dimensionid) {

		String entityName = getPageCache().get("membermodel");
		String memberFields = "id,name,number,parent,storagetype,longnumber,level,dseq,isleaf,id as memberid,'0' as sharememberid";
		String shareMemberFields = "id,id as sharememberid,name,number,parent,storagetype,longnumber,level,dseq,isleaf,memberid";
		QFilter filter1 = new QFilter("dimension", QCP.equals, Convert.toLong(dimensionid));
		filter1.and(new QFilter("enable", QCP.equals, true));
		if (getView().getFormShowParameter().getCustomParam("rootid") != null) {
			long rootId = (long) getView().getFormShowParameter().getCustomParam("rootid");
			DynamicObject oo = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter[]{new QFilter("id", QCP.equals, rootId)});
			if (oo != null) {
				String longnumber = oo.getString("longnumber");
				// With a root id, the filter keeps members whose long number starts with the
				// root's long number followed by "!", together with the root itself.
				filter1.and(new QFilter("longnumber", QCP.like, longnumber + "!%"));
				filter1.or(new QFilter("id", QCP.equals, rootId));
			}
		}

		//过滤财年和期间
		filterFyAndPeriod(filter1, entityName);

		if("epm_audittrialmembertree".equals(entityName)) {
			// Audit trial trees exclude these four fixed member numbers.
			filter1.and(new QFilter("number", QCP.not_in, Arrays.asList("ADJE","CWP","ManualJournal","AutoJournal")));
		}

        QFilter customFilter = getCustomFilter();
        if (customFilter != null) {
            filter1.and(customFilter);
        }

		QFilter[] filters = new QFilter[]{filter1};
		String orderBys = getPresetMemberOrder();
		// Localized suffix appended to share member names. In getMemberList names become number +
		// "\n\n" + name, so with the default tag text a share name ends in a third "\n\n" part.
		String tag = ResManager.loadKDString("\n\n（共享）","MultipleMemberF7TemSharePlugin_2", "epm-eb-budget", new Object[0]);
		if ("epm_entitymembertree".equals(entityName)) {
			// 增加过滤抵销单位
			memberFields +=  ",isoffsetentry";
			DynamicObjectCollection query = QueryServiceHelper.query(entityName, memberFields, filters, orderBys);
			// Offset entity members are dropped before share members are appended.
			query.removeIf((dy)->{
				return dy.getBoolean("isoffsetentry");
			});
			//查询共享成员维度共享成员
			if(isContainShare()) {
				DynamicObjectCollection shareMembers = QueryServiceHelper.query("eb_dimsharemember", shareMemberFields, new QFilter[]{filter1}, orderBys);
				if (shareMembers != null && shareMembers.size() > 0) {
					shareMembers.forEach(e->{
						e.set("name", e.getString("name")+tag);
					});
					query.addAll(shareMembers);
				}
			}

			// In the entity branch the storage-type map is built after the share members are
			// added, so it also covers share member ids.
			cacheStoragetypeMap(query);
			return query;
		} else {
			DynamicObjectCollection members = QueryServiceHelper.query(entityName, memberFields, filters, orderBys);
			//缓存成员的存储类型
			cacheStoragetypeMap(members);

			// 查询共享成员
			if(isContainShare()) {
				DynamicObjectCollection shareMembers = QueryServiceHelper.query("eb_dimsharemember", shareMemberFields, new QFilter[]{filter1}, orderBys);
				if (shareMembers != null && shareMembers.size() > 0) {
					shareMembers.forEach(e->{
						e.set("name", e.getString("name")+tag);
					});
					members.addAll(shareMembers);
				}
			}
			return members;
		}
	}
    
    /**
     * Maps each member id to its storage type and caches it as JSON. With duplicate ids the later
     * row wins, and the Long keys come back as strings when read.
     */
    private void cacheStoragetypeMap(DynamicObjectCollection members) {
    	Map<Long, String> map = new HashMap<>(16);
    	for (DynamicObject member: members) {
			map.put(member.getLong("id"), member.getString("storagetype"));
		}
    	getPageCache().put("storagetypemap", SerializationUtils.toJsonString(map));
	}


    

	@Override
	protected void move2right(List<Map<String, String>> oldmemberlist, String radioval, DynamicObjectCollection hasSelectdoc,
			IDataModel model, String filltypenum) {
		List<Map<String, String>> newmemberlist = new ArrayList<>();
		boolean isExist = false;
		for (Map<String, String> member : oldmemberlist) {
			isExist = false;
			for (DynamicObject dt : hasSelectdoc) {
				isExist = checkExist(member, dt);
				if (isExist) {
					break;
				}
			}
			if (!isExist) {
				newmemberlist.add(member);
			}
		}
		if (newmemberlist.size() < 1) {
			return;
		}

		Map<String, Integer> permMap = new HashMap<>();
        String permMapCache = getPageCache().get("permMap");
        if (permMapCache != null) {
            // JSON turns the cached map's keys into strings, matching the string ids in the member
            // maps.
            permMap = SerializationUtils.fromJsonString(permMapCache, Map.class);
        }
        int index = 0;
        int size = 0;
        // Rows are created for every new member up front. Members without permission leave rows
        // unused, unless the cached "rootuser" flag is true.
        int[] rows =model.batchCreateNewEntryRow(entryentity, newmemberlist.size());
		for (Map<String, String> mem : newmemberlist) {
            String memId = mem.get("id");
            if (permMap.get(memId) == null || permMap.get(memId).intValue() != PermEnum.NOPERM.getValue() || Boolean.parseBoolean(this.getPageCache().get("rootuser"))) {
                model.setValue("mid1", mem.get("memberid"), rows[index]);
                model.setValue("mnum1", mem.get("number"), rows[index]);
                // Element 1 of the "\n\n" split drops the number prefix and any share tag.
                // Example: "F2\n\nFloor 2\n\n（共享）" gives "Floor 2".
                model.setValue("mname1", mem.get("name").split("\n\n")[1], rows[index]);
                model.setValue("storagetype", mem.get("storagetype"), rows[index]);
                model.setValue("sharememberid", mem.get("sharememberid"), rows[index]);
                model.setValue("filltypevalue1", filltypenum, rows[index]);
                ++index;
            } else {
                ++size;
            }
        }

        // 删除无权限成员多建的行
        for(int i = 1; i <= size; ++i) {
            // Surplus rows are deleted from the end, so the filled rows keep their indices.
            // Example: 5 rows and 2 skipped members leave rows[0..2] filled and delete rows[4] and
            // rows[3].
            model.deleteEntryRow(entryentity, rows[rows.length - i]);
        }

	}

	
	
	
	
	/**
	 * Converts query rows into string maps for tree building. The display name is number, "\n\n",
	 * then name, which click and move2right split on.
	 */
	public List<Map<String, String>> getMemberList(DynamicObjectCollection dcs) {
		List<Map<String, String>> menberList = new ArrayList<>();

		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<>();
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", task.getString("number"));
				memberMap.put("name", task.getString("number") + "\n\n" + task.getString("name"));
				memberMap.put("parentid", task.get("parent").toString());
				memberMap.put("storagetype", task.getString("storagetype"));
				memberMap.put("isleaf", task.getString("isleaf"));
				memberMap.put("level", task.getString("level"));
				memberMap.put("dseq", task.getString("dseq"));
				memberMap.put("memberid", task.getString("memberid"));
				memberMap.put("sharememberid", task.getString("sharememberid"));
				menberList.add(memberMap);
			}
		}
		return menberList;
	}

	@Override
	protected boolean checkExist(Map<String, String> member, DynamicObject dt) {
		// 按成员id判断是否已选
		if (member.get("memberid").equals(dt.getString(mid))) {
			return true;
		}
		return false;
	}
	
	/*
	 * 判断维度中是否包含共享成员
	 * */
	private boolean isContainShare() {
		// Share members apply only when the dimension number cached under "mnumber" qualifies.
		String dimNumber = getPageCache().get("mnumber");
		if (!isHasShareDim(dimNumber)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false for an empty number or for any system dimension other than Account and Entity.
	 * Custom dimensions and those two system dimensions return true.
	 */
	private boolean isHasShareDim(String dimNumber) {
		if (StringUtil.isEmptyString(dimNumber)) {
			return false;
		}
		List<String> enums = Arrays.asList(SysDimensionEnum.values()).stream().map(SysDimensionEnum::getNumber)
				.collect(Collectors.toList());
		// 除科目维度、实体维度外的系统维度不展示共享成员
		enums.remove(SysDimensionEnum.Account.getNumber());
		enums.remove(SysDimensionEnum.Entity.getNumber());
		if (enums.contains(dimNumber)) {
			return false;
		}
		return true;
	}

}
