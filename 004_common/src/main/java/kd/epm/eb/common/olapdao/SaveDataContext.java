/*
 * Immutable holder of the audit event for a data save, fixed at construction; OlapContext keeps
 * one per thread.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

public class SaveDataContext {
	private final OlapDataAuditEventEnum eventEnum;  //数据审计事件

	public SaveDataContext(OlapDataAuditEventEnum eventEnum) {
		this.eventEnum = eventEnum;
	}

	public OlapDataAuditEventEnum getEventEnum() {
		return eventEnum;
	}
	
	
}
