/*
 * Declares report-progress operations: lookups by various combinations of model, template, entity,
 * period, data type and version, creation from a request, saving, updating, deleting, status
 * updates, a per-entity grouping and a row count. Save and update take raw Object[] rows, so each
 * implementation fixes the column order.
 */
package kd.epm.eb.common.reportprocess.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;

public interface IReportProcessService
{

	ReportProcess getReportProcess(Long model, Long template, Long entity, Long period, Long datatype, Long version);

	List<ReportProcess> getReportProcessList(Long templateId);

	List<ReportProcess> getReportProcessList(Long modelId, Boolean carryTasklistId);

	List<ReportProcess> getReportProcessList(Long modelNumber, Long periodId, Long datatypeId, Long versionId,
			Set<Long> orgIdSet, Set<Long> reportIdSet);

	List<ReportProcess> getReportProcessList(Long modelId, List<String> qFilters);

	List<ReportProcess> getReportProcessList(Set<Long> processIdSet);

	List<ReportProcess> getReportProcessList(Long period, Long reportId);

	List<ReportProcess> getReportProcessList(Long periodId, Set<Long> entityIdSet);

	List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Set<Long> repIdSet, Set<Long> orgIdSet,
			Long datatypeId, Long versionId, Long paramId);

	List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> rptProcessRequestList);

	List<ReportProcess> getReportProcessListWithOtherMsg(List<BaseRptProcessRequest> rptProcessRequestList);

	/**
	 * BgTaskProcessHelper looks up the returned map with keys of the form
	 * model#template#org#year#datatype#version, so the keys must follow that form for its matching
	 * to work.
	 */
	Map<String, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcessList);

	List<ReportProcess> createReportProcessList(BaseRptProcessRequest request);

	void deleteReportProcess(Set<Long> rptProcessKeySet);

	void saveReportProcess(List<Object[]> rptProcessList);

	void updateReportProcess(List<Object[]> rptProcessList);

	void updateReportProcessStatus(UpdateRptProcessStatusRequest request);

	/**
	 * Takes a list of the same requests as the single update above.
	 */
	void updateReportProcessStatus(List<UpdateRptProcessStatusRequest> requestList);

	/**
	 * 按实体获取模板+填报单位map
	 */
	Map<String, Map<Long, List<Long>>> getReportProcessEntityMap(Long modelId, Long periodId, Long versionId,
			Long datatypeId, Set<Long> entityIdSet, Set<Long> templateIdSet, QFilter qFilter, String startYear);

	/**
	 * Takes the same model, period, data type, version, org and template filters as the list
	 * queries, plus an extra QFilter, and returns only a count.
	 */
	Integer getReportProcessListRowCount(Long modelId, Long periodId, Long datatypeId, Long versionId,
			Set<Long> orgIdSet, Set<Long> templateIdSet, QFilter qFilter);
}
