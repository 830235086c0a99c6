/*
 * Exports a comparison table to an Excel workbook and sends it to the user as a download. When the
 * form's data is created, it opens a child data form in the preview panel and hands it the
 * incoming table. It stores the child's page id in the page cache so that the export button can
 * find that child again. On export, the table is read from the child's cache, or from this form's
 * parameter if the child has not cached one. It is then written to one sheet as up to three
 * sections: value, report and data. Each section has a title row, a header row and data rows.
 * Column 0 holds row labels, and compared item i (i ≥ 1) spans colDimSize columns from column
 * (i-1)*colDimSize+1.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.epm.eb.business.analysiscanvas.model.CompareData;
import kd.epm.eb.business.analysiscanvas.model.CompareHead;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasExcelHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

/**
 * description: 汇总分析画布比较 导出
 */
public class AnalysisCanvasCompareExportPlugin extends AbstractListPlugin implements ClickListener, MainPage {
    /**
     * Page cache key for the child page id. initChildIframe sets it, so afterCreateNewData must
     * run before an export can find the child view.
     */
    private static final String EXPORT_PAGE_ID="exportPageId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_export");
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initChildIframe();
    }
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_export".equals(ctrlKey)) {
            export();
        }
    }

    private void initChildIframe(){
        FormShowParameter showParameter = new FormShowParameter();
        // Appending the current time in milliseconds gives each opening of the child form its own
        // page id.
        String pageId=this.getView().getPageId()+ "eb_analysiscanvas_cmp"+System.currentTimeMillis();
        this.getPageCache().put(EXPORT_PAGE_ID, pageId);
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_analysiscanvas_data");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("previewpanel");
        // The compareTable parameter is passed to the child exactly as this form received it.
        showParameter.setCustomParam("compareTable",this.getView().getFormShowParameter().getCustomParam("compareTable"));
        this.getView().showForm(showParameter);
    }
    private CompareTable getCompareTable(){
        String pageId=this.getPageCache().get(EXPORT_PAGE_ID);
        IFormView childView=this.getView().getView(pageId);
        // Export reads the table from the child's page cache; until the child has filled the
        // "compareTable" entry, the table handed to this page (the one passed on to the child) is read.
        String compareTable=childView.getPageCache().get("compareTable");
        return JSONObject.parseObject(compareTable==null?(String)this.getView().getFormShowParameter().getCustomParam("compareTable"):compareTable,CompareTable.class);
    }
    private void export(){
        CompareTable compareTable=this.getCompareTable();
        AnalysisCanvasExcelHelper excel = AnalysisCanvasExcelHelper.getInstance();
        excel.createSheet(ResManager.loadKDString("\u6c99\u76d8\u6bd4\u8f83", "AnalysisCanvasCompareExportPlugin_0", "epm-eb-formplugin", new Object[0]));
        // sandboxSize is the number of data heads after the first (4 heads give 3), or 0 when
        // there are fewer than two heads.
        int sandboxSize=this.getSandboxSize(compareTable);
        // colDimSize is the child count of the second data head, or 1 when that head is missing or
        // has no children.
        int colDimSize=this.getColDimSize(compareTable);
        // The value section is written only when it has data rows; its header list is not checked
        // here.
        if(CollectionUtils.isNotEmpty(compareTable.getValueData())){
            String valueTitle=ResManager.loadKDString("\u6ed1\u8f68\u4ef7\u503c\u6811\u53d8\u91cf", "AnalysisCanvasCompareExportPlugin_2", "epm-eb-formplugin", new Object[0]);
            this.dealHead(excel,sandboxSize,colDimSize,compareTable.getValueHead(),compareTable.getValueUnit(),valueTitle);
            this.dealData(excel,colDimSize,compareTable.getValueData(),compareTable.getValueUnit());
        }
        if(CollectionUtils.isNotEmpty(compareTable.getReportData())){
            String reportTitle=ResManager.loadKDString("\u62a5\u8868\u8868\u683c\u53d8\u91cf", "AnalysisCanvasCompareExportPlugin_6", "epm-eb-formplugin", new Object[0]);
            this.dealHead(excel,sandboxSize,colDimSize,compareTable.getReportHead(),compareTable.getReportUnit(),reportTitle);
            this.dealData(excel,colDimSize,compareTable.getReportData(),compareTable.getReportUnit());
        }
        // This uses the same test as getColDimSize. When it fails, colDimSize is 1, so in the else
        // branch every compared item takes a single column.
        if(CollectionUtils.isNotEmpty(compareTable.getDataHead())&&compareTable.getDataHead().size()>1&&CollectionUtils.isNotEmpty(compareTable.getDataHead().get(1).getChild())){
            this.dealDataHead(excel,compareTable,sandboxSize,colDimSize);
            this.dealDataData(excel,compareTable);
        }else{
            String dataTitle=ResManager.loadKDString("\u6570\u636e\u6bd4\u8f83", "AnalysisCanvasCompareExportPlugin_3", "epm-eb-formplugin", new Object[0]);
            // The three sections use the same column mapping, so their item columns line up
            // vertically on the sheet.
            this.dealHead(excel,sandboxSize,colDimSize,compareTable.getDataHead(),compareTable.getDataUnit(),dataTitle);
            this.dealData(excel,colDimSize,compareTable.getDataData(),compareTable.getDataUnit());
        }
        excel.initMergeRegion();
        try {
            // The workbook title comes from the table. An IOException is replaced by a localized
            // KDBizException, and the original cause is not attached.
            excel.downloadExcel(compareTable.getTitle(), this.getView());
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u51fa\u6587\u4ef6\u62a5\u9519\u3002", "AnalysisCanvasCompareExportPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }
    /**
     * Writes the section title row, then one header row. Head 0 goes in column 0; head i is merged
     * across columns (i-1)*colDimSize+1 to i*colDimSize. With colDimSize 3, head 1 covers columns
     * 1–3 and head 2 covers 4–6.
     */
    private void dealHead(AnalysisCanvasExcelHelper excel,int sandboxSize,int colDimSize,List<CompareHead> headList,CompareTable.AnalysisCanvasUnit unit,String title){
        this.dealTitle(excel,title,unit,sandboxSize,colDimSize);
        Row row=excel.createRow();
        int rowNum=row.getRowNum();
        for(int i=0;i<headList.size();i++){
            CompareHead head=headList.get(i);
            if(i==0){
                excel.setCellValue(row,i,excel.getRowStyle(),head.getName());
            }else{
                excel.setCellValue(row,(i-1)*colDimSize+1,excel.getColStyle(),head.getName());
                excel.mergeRegion(rowNum,rowNum,(i-1)*colDimSize+1,i*colDimSize);
            }
        }
    }
    /**
     * Writes one sheet row for each inner list, using the same column mapping as dealHead. Cell 0
     * is written as a raw label. Later cells are formatted with the section's unit and styled by
     * their color.
     */
    private void dealData(AnalysisCanvasExcelHelper excel,int colDimSize,List<List<CompareData>> dataList,CompareTable.AnalysisCanvasUnit unit){
        for(List<CompareData> data:dataList){
            Row row=excel.createRow();
            int rowNum=row.getRowNum();
            for(int j=0;j<data.size();j++){
                CompareData compareData=data.get(j);
                if(j==0){
                    excel.setCellValue(row,j,excel.getRowStyle(),compareData.getValue());
                }else{
                    excel.setCellValue(row,(j-1)*colDimSize+1,excel.getColorStyle( compareData.getColor()),AnalysisCanvasPluginHelper.formatData(compareData.getValue(),unit));
                    excel.mergeRegion(rowNum,rowNum,(j-1)*colDimSize+1,j*colDimSize);
                }
            }
        }
    }
    /**
     * Builds a two-row header. The first row holds head names, and column 0 is merged down both
     * rows. Each later head is merged over colDimSize columns. The second row lists the children
     * of every head after the first, one per column from column 1. The children sit under their
     * parent only when every head has colDimSize children.
     */
    private void dealDataHead(AnalysisCanvasExcelHelper excel,CompareTable compareTable,int sandboxSize,int colDimSize){
        String title=ResManager.loadKDString("\u6570\u636e\u6bd4\u8f83", "AnalysisCanvasCompareExportPlugin_3", "epm-eb-formplugin", new Object[0]);
        this.dealTitle(excel,title,compareTable.getDataUnit(),sandboxSize,colDimSize);
        Row row=excel.createRow();
        int rowNum=row.getRowNum();
        List<Object> dimNames=new ArrayList<>(16);
        for(int i=0;i<compareTable.getDataHead().size();i++){
            CompareHead head=compareTable.getDataHead().get(i);
            if(i==0){
                excel.setCellValue(row,i,excel.getRowStyle(),head.getName());
                excel.mergeRegion(rowNum,rowNum+1,0,0);
            }else{
                excel.setCellValue(row,(i-1)*colDimSize+1,excel.getColStyle(),head.getName());
                excel.mergeRegion(rowNum,rowNum,(i-1)*colDimSize+1,i*colDimSize);
                dimNames.addAll(head.getChild().stream().map(CompareHead::getName).collect(Collectors.toList()));
            }
        }

        // dimNames is filled in head order, so child column i+1 follows the flattened order of the
        // heads' child lists.
        Row rowDim=excel.createRow();
        for(int i=0;i<dimNames.size();i++){
            excel.setCellValue(rowDim,i+1,excel.getRowStyle(),dimNames.get(i));
        }
    }
    /**
     * Unlike dealData, this writes each cell at column j with no merging, one column per child.
     * That matches the second header row from dealDataHead.
     */
    private void dealDataData(AnalysisCanvasExcelHelper excel,CompareTable compareTable){
        for(int i=0;i<compareTable.getDataData().size();i++){
            Row row=excel.createRow();
            for(int j=0;j<compareTable.getDataData().get(i).size();j++){
                CompareData compareData=compareTable.getDataData().get(i).get(j);
                if(j==0){
                    excel.setCellValue(row,j,excel.getRowStyle(),compareData.getValue());
                }else{
                    excel.setCellValue(row,j,excel.getColorStyle( compareData.getColor()),AnalysisCanvasPluginHelper.formatData(compareData.getValue(),compareTable.getDataUnit()));
                }
            }
        }
    }
    /**
     * The title cell is merged from column 0 to (sandboxSize-1)*colDimSize, and the unit label
     * takes the next colDimSize columns. With sandboxSize 3 and colDimSize 2, the title covers
     * columns 0–4 and the unit covers 5–6, the same width as label plus item columns (0–6). With
     * sandboxSize 0, Math.max keeps the title in column 0 and the unit in column 1.
     */
    private void dealTitle(AnalysisCanvasExcelHelper excel,String title,CompareTable.AnalysisCanvasUnit unit,int sandboxSize,int colDimSize){
        int curCol=0;
        Row row=excel.createRow();
        excel.setCellValue(row,curCol,excel.getTitleStyle(),title);
        int rowNum=row.getRowNum();
        // 横向合并
        int lastCol=curCol+Math.max((sandboxSize-1)*colDimSize,0);
        excel.mergeRegion(rowNum, rowNum, curCol, lastCol);
        // 单位
        int initUnitCol=lastCol+1;
        String unitName = ResManager.loadResFormat("\u5355\u4f4d\uff1a%1", "AnalysisCanvasCompareExportPlugin_5", "epm-eb-formplugin", new Object[] {unit.getName()});
        excel.setCellValue(row,initUnitCol,excel.getUnitStyle(),unitName);
        excel.mergeRegion(rowNum, rowNum, initUnitCol, initUnitCol+colDimSize-1);
    }

    private int getColDimSize(CompareTable compareTable) {
        List<CompareHead> dataHead = compareTable.getDataHead();
        if (CollectionUtils.isNotEmpty(dataHead) && dataHead.size() > 1 && CollectionUtils.isNotEmpty(dataHead.get(1).getChild())) {
            return dataHead.get(1).getChild().size();
        }
        return 1;
    }

    private int getSandboxSize(CompareTable compareTable) {
        List<CompareHead> dataHead = compareTable.getDataHead();
        if (CollectionUtils.isNotEmpty(dataHead) && dataHead.size() > 1) {
            return dataHead.size()-1;
        }
        return 0;
    }
}
