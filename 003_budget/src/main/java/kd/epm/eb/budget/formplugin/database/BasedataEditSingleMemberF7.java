/*
 * A field control that opens a single-member picker when clicked and writes the picked member back
 * into the model when the picker closes. Callers set the model, dimension, target field f7Name,
 * form id and options through the setters before click runs. click first gives any registered
 * before-F7 listeners a chance to cancel. It then sends the five single-member form ids through
 * the shared member F7 list, built from a MemberF7Parameter, and shows any other form id directly
 * with the settings passed as custom parameters. closedCallBack accepts either a list of members
 * or one DynamicObject, and either returns the ids to the parent view or sets f7Name, on the
 * current entry row when the field belongs to an entry.
 */
package kd.epm.eb.budget.formplugin.database;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.ebcommon.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;

public class BasedataEditSingleMemberF7 extends BasedataEdit {

	protected Long modelId;

	protected Long dimId;
	
	protected String f7Name;
	
	protected int f7Value;
	
	/**
	 * Passed only to directly shown forms, under the custom parameter "entity".
	 */
	protected String entity;
	
	/**
	 * When true, closedCallBack hands the selection to the parent view as selected rows and leaves
	 * the model untouched.
	 */
	protected boolean isOnlyReturnId = false;
	
	/**
	 * When null, the close callback is bound to this control's key; otherwise it goes to this
	 * class name, with f7Name as the action id.
	 */
	protected String callBackClassName;
	
	/**
	 * The default id, like the rate, root, share and ltreerlist ids, takes the member F7 path in
	 * click.
	 */
	protected String formId = "eb_singlemember";
	
	protected String f7title;
	
	protected int scope;

	/**
	 * Only directly shown forms use this status; the member F7 path always sets EDIT.
	 */
	protected OperationStatus status = OperationStatus.EDIT;

	protected boolean isDisplayAllFyOrPeriodMemb= false;
	
	protected String dimNumber;

	protected SingleF7TypeEnum type;
	
	protected Map<String, Object> customData;
	
	private QFilter customFilter;
	
	private String dimName;

	/**
	 * Copied into the MemberF7Parameter on the member F7 path; true unless a caller turns it off.
	 */
	private boolean verifyPermission = true;

	public QFilter getCustomFilter() {
		return customFilter;
	}

	public void setCustomFilter(QFilter customerFilter) {
		this.customFilter = customerFilter;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getF7Name() {
		return f7Name;
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public void setF7Name(String f7Name) {
		this.f7Name = f7Name;
	}

	public int getF7Value() {
		return f7Value;
	}

	public void setF7Value(int f7Value) {
		this.f7Value = f7Value;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setOnlyReturnId(boolean isOnlyReturnId) {
		this.isOnlyReturnId = isOnlyReturnId;
	}
	
	public void setCallBackClassName(String callBackClassName) {
		this.callBackClassName = callBackClassName;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getF7title() {
		return f7title;
	}

	public void setF7title(String f7title) {
		this.f7title = f7title;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}
	/**
	 * Returns the same flag that setDisplayAllFyOrPeriodMemb sets.
	 */
	public boolean getLoadPluginClass() {
		return isDisplayAllFyOrPeriodMemb;
	}
	public String getDimName() {
		return dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	public void setDisplayAllFyOrPeriodMemb(boolean DisplayAllFyOrPeriodMemb) {
		this.isDisplayAllFyOrPeriodMemb= DisplayAllFyOrPeriodMemb;
	}

	public Map<String, Object> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, Object> customData) {
		this.customData = customData;
	}

	@Override
	public void click() {
        FormShowParameter parameter = new FormShowParameter();
        // The event is built with row -1 and the current value of this control's key; a listener
        // that cancels stops the picker from opening.
        int row = -1;
        if (beforeF7SelectListeners != null && beforeF7SelectListeners.size() > 0){
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, this.getModel().getValue(this.key));
            evt.setFormShowParameter(parameter);
            for (BeforeF7SelectListener l : beforeF7SelectListeners){
                l.beforeF7Select(evt);
            }
            if (evt.isCancel()){
                return;
            }
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack();
        if(callBackClassName == null) {
        	closeCallBack.setControlKey(this.getKey());
        } else {
        	closeCallBack.setClassName(callBackClassName);
        	closeCallBack.setActionId(f7Name);
        }
        parameter.setCloseCallBack(closeCallBack);
        // Caption names the dimension only when dimName is set; a non-empty f7title later replaces
        // it on the direct path.
        if(dimName != null){
        	parameter.setCaption(ResManager.loadResFormat("成员选择 - %s", "BasedataEditSingleMemberF7_0", "epm-eb-cube", dimName));
        }
		// single member forms open the shared member F7 list; other forms are shown directly
		if("eb_singlemember".equals(getFormId()) || "eb_singlemember_rate".equals(getFormId())
				|| "eb_singlemember_root".equals(getFormId()) || "eb_singlesharef7".equals(getFormId())
				|| "eb_ltreerlist".equals(getFormId())){
			parameter = new ListShowParameter();
			MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,dimId);
			f7Param.setVerifyPermission(isVerifyPermission());
			f7Param.setReturnClassName(DynamicObject.class.getName());
			// The rate form allows only leaf members, and the root form forbids picking the root.
			if ("eb_singlemember_rate".equals(getFormId())){
				f7Param.setOnlySelLeaf(true);
			}
			if ("eb_singlemember_root".equals(getFormId())){
				f7Param.setCanSelectRoot(false);
			}
			// Preselects the current member: the id of a DynamicObject value, or else the id
			// string that DimSingleBasedataedit and LTreeRListEdit put in the page cache under the
			// field key.
			Object value = this.getModel().getValue(f7Name);
			if (value instanceof DynamicObject){
				f7Param.setSelectIds(Collections.singleton(((DynamicObject) value).getLong("id")));
			}else {
				// fall back to the member id kept in the page cache
				IPageCache pageCache = this.getView().getPageCache();
				String memberId = pageCache.get(getFieldKey());
				if (StringUtils.isNotEmpty(memberId)){
					f7Param.setSelectIds(Collections.singleton(IDUtils.toLong(memberId)));
				}
			}
			// Page id joins view page id, model id and dimension id, e.g. page "p1", model 5,
			// dimension 7 gives "p1_5_7".
			parameter.setPageId(this.view.getPageId() + "_" + f7Param.getModelId()+"_"+f7Param.getDimensionId());
			parameter.setFormId("eb_memberf7");
			parameter.setCustomParam("Member_F7_Param", JSON.toJSONString(f7Param));
			parameter.setStatus(OperationStatus.EDIT);
			NewF7Utils.dealListShowParameter(parameter);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			NewF7Utils.openF7(this.view,f7Param,closeCallBack);
		} else{
			// Both "modelId" and "KEY_MODEL_ID" carry the same model id.
			parameter.setCustomParam("modelId", this.modelId);
			parameter.setCustomParam("KEY_MODEL_ID", this.modelId);
			parameter.setCustomParam("dimId", this.dimId);
			parameter.setCustomParam("f7Name", this.f7Name);			
			parameter.setCustomParam("scope", this.scope);
			parameter.setCustomParam("f7Value", this.f7Value);
			parameter.setCustomParam("entity", this.entity);
			parameter.setCustomParam("isDisplayAllFyOrPeriodMemb", this.isDisplayAllFyOrPeriodMemb);
			parameter.setCustomParam("customData", this.customData);
			if(customFilter != null) {
				parameter.setCustomParam("customFilter", customFilter.toSerializedString());
			}
			parameter.setFormId(getFormId());
			parameter.setStatus(status);
			if(StringUtils.isNotEmpty(f7title)){
				parameter.setCaption(f7title);
			}
			this.view.showForm(parameter);
		}

    }

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A list comes back from the member F7; anything else is cast to DynamicObject, so another
		// type would raise ClassCastException.
		if(e.getReturnData() instanceof List){
			if(isOnlyReturnId){
				Object rst = NewF7Utils.to((List) e.getReturnData(), ListSelectedRow.class);
				this.getView().returnDataToParent(rst);
			}
			else {
				// the member F7 returns a list of members; the first one's id is set
				List<Member> members = (List)e.getReturnData();
				if(null!=members && !members.isEmpty()){
					// Only the first member is used; further members in the list are ignored.
					Member _member = members.get(0);
					IDataEntityProperty property = this.getProperty();
					// For an entry field the value goes to the entry's current row; otherwise it
					// is set on the header field.
					if(isEntryProperty(property)){
						int row = this.getModel().getEntryCurrentRowIndex(property.getParent().getName());
						this.getModel().setValue(this.f7Name, _member.getId(), row);
					}else{
						this.getModel().setValue(this.f7Name, _member.getId());
					}
				}
			}
		} else {
			DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
			if(null!=dynamicObject){
				if(isOnlyReturnId){
					ListSelectedRowCollection rows = new ListSelectedRowCollection();
					// Single-object results are read from "memberid", not "id".
					rows.add(new ListSelectedRow(dynamicObject.get("memberid")));
					this.getView().returnDataToParent(rows);
				}else{
					IDataEntityProperty property = this.getProperty();
					if(isEntryProperty(property)){
						int row = this.getModel().getEntryCurrentRowIndex(property.getParent().getName());
						this.getModel().setValue(this.f7Name, dynamicObject.get("memberid"),row);
					}else{
						this.getModel().setValue(this.f7Name, dynamicObject.get("memberid"));
					}
				}
			}
		}
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	/**
	 * @return the dimNumber
	 */
	public String getDimNumber() {
		return dimNumber;
	}

	/**
	 * @param dimNumber
	 *            the dimNumber to set
	 */
	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	/**
	 * @return the type
	 */
	public SingleF7TypeEnum getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(SingleF7TypeEnum type) {
		this.type = type;
	}

	public void setVerifyPermission(boolean verifyPermission) {
		this.verifyPermission = verifyPermission;
	}

	public boolean isVerifyPermission() {
		return verifyPermission;
	}
}
