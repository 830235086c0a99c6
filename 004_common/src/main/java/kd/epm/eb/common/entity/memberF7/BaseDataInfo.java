/*
 * Bundles the identifiers of a model, a business model, a dimension and a view, plus flags about
 * them, into one serializable value object. The two three-argument constructors identify the
 * dimension either by id or by number. The field left out by the chosen constructor keeps its
 * default of 0 or null. The only coupled state is the business-model flag: setBusModelId sets
 * isExistBusModel to true for any nonzero id and never clears it.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;

public class BaseDataInfo implements Serializable {
	private static final long serialVersionUID = 5986567769575121770L;
	private long modelId = 0L;									// 体系id
	private long busModelId = 0L;               //业务模型ID
	private long dimId = 0L;							  // 维度id
	private String dimNumber;									// 维度编码
	private String dimName;										// 维度名称
	private boolean isSysDim;									// 是否系统维度
	private long viewId = 0L;									// 视图id
	/**
	 * Starts true, so a freshly built object counts as a base view until setBaseView(false) is
	 * called.
	 */
	private boolean isBaseView = true;					// 是否基础视图
    /**
     * Changed only by setExistBusModel and by a nonzero setBusModelId, so it can disagree with
     * busModelId.
     */
    private boolean isExistBusModel = false;   //  存在业务模型ID
	private String memberKey;                   //成员标识

	public BaseDataInfo() {
		super();
	}

	/**
	 * Leaves dimNumber null, so callers that look up by number must use the other constructor or
	 * set it.
	 */
	public BaseDataInfo(long modelId, long dimId, long viewId) {
		super();
		this.modelId = modelId;
		this.dimId = dimId;
		this.viewId = viewId;
	}


	/**
	 * Leaves dimId at 0, so callers that look up by id must use the other constructor or set it.
	 */
	public BaseDataInfo(long modelId, String dimNumber, long viewId) {
		super();
		this.modelId = modelId;
		this.dimNumber = dimNumber;
		this.viewId = viewId;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}
	
	public long getDimId() {
		return dimId;
	}

	public void setDimId(long dimId) {
		this.dimId = dimId;
	}

	public String getDimNumber() {
		return dimNumber;
	}
	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}
	public String getDimName() {
		return dimName;
	}
	public void setDimName(String dimName) {
		this.dimName = dimName;
	}
	public boolean isSysDim() {
		return isSysDim;
	}

	public void setSysDim(boolean isSysDim) {
		this.isSysDim = isSysDim;
	}

	public long getViewId() {
		return viewId;
	}
	public void setViewId(long viewId) {
		this.viewId = viewId;
	}
	public boolean isBaseView() {
		return isBaseView;
	}
	public void setBaseView(boolean isBaseView) {
		this.isBaseView = isBaseView;
	}
	public String getMemberKey() {
		return memberKey;
	}
	public void setMemberKey(String memberKey) {
		this.memberKey = memberKey;
	}

	public long getBusModelId() {
		return busModelId;
	}

	/**
	 * For example, setBusModelId(5) makes the flag true, and a later setBusModelId(0) stores 0 but
	 * leaves the flag true; only setExistBusModel(false) resets it.
	 */
	public void setBusModelId(long busModelId) {
		this.busModelId = busModelId;
		if (this.busModelId != 0) {
			isExistBusModel = true;
		}
	}

	public boolean isExistBusModel() {
		return isExistBusModel;
	}

	public void setExistBusModel(boolean existBusModel) {
		isExistBusModel = existBusModel;
	}

}
