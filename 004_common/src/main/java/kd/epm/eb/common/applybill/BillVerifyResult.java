/*
 * Reports the outcome of a bill verification: cancel and success flags, a list of messages, and
 * the BillSaveEventArgs it relates to. A new result starts not cancelled and successful, with an
 * empty message list.
 */
package kd.epm.eb.common.applybill;

import java.util.ArrayList;
import java.util.List;

public class BillVerifyResult {
	private boolean cancel = false;
	private boolean success = true;
	private List<String> resultInfo;
	private BillSaveEventArgs eventArgs;

	public BillSaveEventArgs getEventArgs() {
		return eventArgs;
	}
	public void setEventArgs(BillSaveEventArgs eventArgs) {
		this.eventArgs = eventArgs;
	}

	public BillVerifyResult(){
		this.resultInfo=new ArrayList<String> (16);
	}

	public boolean isCancel() {
		return cancel;
	}
	/**
	 * Independent of success: setting one flag leaves the other unchanged.
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
	public List<String> getResultInfo() {
		return resultInfo;
	}
	public void addResutInfo(String result) {
		this.resultInfo.add(result);
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
}
