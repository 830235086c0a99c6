package kd.epm.eb.formplugin.reportscheme;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 报表编制
 *
 */
public class ReportPreparationListPlugin extends AbstractListPlugin
		implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
		ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm,IRptMutexSupport,FilterContainerInitListener,EntryGridBindDataListener, MainPage, ApproveBillEditSupport

{

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "modelswitch":
				showModelForm();
				break;
			case "treepanelswitchrpt":
				// With unsaved changes that can be saved, the switch waits for the confirm reply
				// tagged "treepanelswitchrpt" instead of acting now.
				if (isModified() && canSaveReport()) {
					showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
							"ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "treepanelswitchrpt");
				} else {
					// A central bill has no list to return to, so the view closes instead of
					// showing the left panel.
					if (isCentralBill()) {
						getView().close();
					} else {
						switchShowLeftPanel(true);
					}
				}
				break;
			case "searchbefore":
			case "searchbefore1":
				// Direction -1 searches backward and 1 searches forward. A null tree key searches
				// the default tree, and the "t" buttons search the template catalog tree.
				searchNext(-1,null);
				break;
			case "searchnext":
			case "searchnext1":
				searchNext(1,null);
				break;
			case "tsearchbefore":
				searchNext(-1,"templatecatalogtree");
				break;
			case "tsearchnext":
				searchNext(1,"templatecatalogtree");
				break;
			case "orgcommit":
				// A closed scheme blocks the batch commit before any other check or cache write.
				if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
					getView().showErrorNotification(
							ResManager.loadKDString("该方案已禁用，无法进行此操作。",
									"ReportPreparationListPlugin_41", "epm-eb-formplugin", new Object[0]));
					return;
				}
				TreeView orgtree = (TreeView) getView().getControl("ORGTREE");
				// This is written before the tree null check, so it is already set even if the
				// method returns early.
				getPageCache().put("submitType", "batchCommit");
				if(orgtree ==null) {
					return;
				}
				List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
				// Exactly one node must be selected. No selection and multi-selection get the same
				// message.
				if (selectedNodes == null || selectedNodes.size() != 1) {
					getView().showMessage(ResManager.loadKDString("请选择一个组织","ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
					return;
				}

				Map<String, Object> orgMap = selectedNodes.get(0);

				DynamicObject schemecondition = (DynamicObject)getView().getModel().getValue("schemecondition");
				if(schemecondition==null) {
					getView().showMessage(ResManager.loadKDString("请选择一个编制方案","ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
					return;
				}
				DynamicObject year = (DynamicObject)getView().getModel().getValue("year");
				if(year==null) {
					getView().showMessage(ResManager.loadKDString("请选择一个预算期间","ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
					return;
				}
				DynamicObject version = (DynamicObject)getView().getModel().getValue("version");
				if(version==null) {
					getView().showMessage(ResManager.loadKDString( "请选择一个版本","ReportPreparationListPlugin_24",
							"epm-eb-formplugin", new Object[0]));
					return;
				}
				DynamicObject datatype = (DynamicObject)getView().getModel().getValue("datatype");
				if(datatype==null) {
					getView().showMessage(ResManager.loadKDString("请选择一个数据类型","ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
					return;
				}
				// The node id is split on "#" and the second part is parsed as a Long. For
				// example, "x#1024" gives member id 1024. An id with fewer than two parts counts
				// as no organization chosen, and a non-numeric second part makes Long.valueOf
				// throw.
				String[] ids = orgMap.get("id").toString().split("#");
				if(ids.length<2) {
					getView().showMessage(ResManager.loadKDString("请选择一个组织","ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
					return;
				}
				String memberNumber = DimensionServiceHelper.getMemberNumber(SysDimensionEnum.Entity.getMemberTreemodel(), Long.valueOf(ids[1]));
				// The member number is cached so the commit command that follows can read the
				// chosen organization.
				getPageCache().put("select_org",memberNumber);
				//是否开启数据锁定同步线索设置
				Map paramMap = ControlParamsSettingUtil.getParamMap(getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
				String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表？","ReportPreparationListPlugin_36",
						"epm-eb-formplugin", new Object[]{orgMap.get("text") , schemecondition.get("name") , year.get("name") , version.get("name") , datatype.get("name")});
				// The plain prompt is replaced by the lock-sync version only when the parameter
				// map exists and its datalockswitch is true. If the map exists, that entry must be
				// a non-null Boolean, because unboxing null throws.
				if(Objects.nonNull(paramMap) && ((Boolean) paramMap.get("datalockswitch"))){
					Map audittrail =(Map)paramMap.get("audittrail");
					tip= ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表，对应线索“%6”的数据同步锁定？","ReportPreparationListPlugin_37",
							"epm-eb-formplugin",
							new Object[]{orgMap.get("text"),schemecondition.get("name"),year.get("name") , version.get("name") , datatype.get("name"),((Map)audittrail.get("name")).get("zh_CN")});
				}
				CommitCommandBGMReportOrg commitCommandBGMReportOrg = new CommitCommandBGMReportOrg(key);
				// beforeExecute is called before the report templates are collected, and this
				// order is kept.
				commitCommandBGMReportOrg.beforeExecute(this);
				Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMReportOrg.getRptTemps(key, getView(), this, getPageCache());
				ApproveBillUtil.doEntityCommitClick(rptTemps,this,getView(), getPageCache(),getModelId(),getUserId(),tip,key);
				break;
			case "showhidedetail":
				RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
				break;
			case "btn_pagedim_float":
				String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
				RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
				break;
			case "designer_float":
				CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_examine_report_sketch","float",new Object[0]);
				sendMsg(getView(), commandParam);
				break;
			case "designer_switchlist":
				commandParam = new CommandParam("bgm_rptpreparation", "eb_examine_report_sketch","openList",new Object[0]);
				sendMsg(getView(), commandParam);
				break;
			default:
				// Only keys prefixed "filter_" are delegated. Any other unknown key is ignored.
				if (key.startsWith("filter_")) RptPluginCommonLogic.getInstance(this).filterClick(evt);
				break;
		}
	}

	private String getCurAuditNodeName() {
		String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
		// An empty node name gives null, not an empty string.
		if(kd.bos.util.StringUtils.isNotEmpty(nodeName)) return nodeName;
		return null;
	}

}
