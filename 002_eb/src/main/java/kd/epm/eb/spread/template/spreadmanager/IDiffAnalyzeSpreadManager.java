/*
 * Contract for a spreadsheet manager used in difference analysis. It holds the row, column and
 * common dimensions, the current workbook, the model, dataset and business-model ids,
 * per-dimension view ids, the analysis scheme, display options, and the model cache and
 * member-permission helpers. initSpreadManager receives the model id, dataset id and scheme, while
 * buildSpreadManager takes no arguments and so can only work from state already placed on the
 * manager through initSpreadManager or the setters. The row and column partitions come back as
 * ECell lists, and the members behind them as DiffCellDimMember lists.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public interface IDiffAnalyzeSpreadManager {

    public Dimension getRowDimension();

    public void setRowDimension(Dimension rowDimension);

    public Dimension getColDimension();

    public void setColDimension(Dimension colDimension);

    public List<Dimension> getCommonDimension();

    public void setCommonDimension(List<Dimension> commonDimension);

    // 当前工作簿
    public IEBook getEbook();

    public void setEbook(IEBook ebook);

    public void initSpreadManager(Long modelId, Long datasetId, DiffAnalyzeScheme diffAnalyzeScheme);
    public void buildSpreadManager();

    public List<ECell> buildReportRowPartition();
    public List<ECell> buildReportColPartition();

    public List<DiffCellDimMember> getRowCellDimMembers();

    public List<DiffCellDimMember> getColCellDimMembers();

    public Long getModelid();

    public void setModelid(Long modelid);
    public Long getDatasetid();

    public void setDatasetid(Long datasetid);

    /**
     * Only a getter is declared here, unlike modelid and datasetid, which also have setters.
     */
    public Long getBusmodelid();

    public Map<String, Long> getDimemsionViews();

    public void setDimemsionViews(Map<String, Long> dimemsionViews);

    /**
     * The four value bounds and getSchemeRowIndex are read-only in this interface; each
     * implementation decides how they are computed.
     */
    public int getValueRowStart();

    public int getValueRowEnd();

    public int getValueColStart();

    public int getValueColEnd();

    public int getSchemeRowIndex();

    public boolean isHideEmptyRows();

    public void setHideEmptyRows(boolean hideEmptyRows);

    public String getDataUnit();

    public void setDataUnit(String dataUnit);

    public int getMemberDisplayType();

    public void setMemberDisplayType(int memberDisplayType);

    DiffAnalyzeScheme getDiffAnalyzeScheme();

    public void setDiffAnalyzeScheme(DiffAnalyzeScheme diffAnalyzeScheme);
    public IModelCacheHelper getModelCacheHelper();
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper);
    public IMemberPermCache getMemberPerm();
    public void setMemberPerm(IMemberPermCache memberPerm);
}
