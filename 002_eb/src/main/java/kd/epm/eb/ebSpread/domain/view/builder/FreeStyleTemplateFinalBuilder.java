/*
 * Attaches dimension members to the data cells of sheet 0 of a spread. For each position area it
 * reads the members stored on the cells of the area's first column (row headers) and first row
 * (column headers). It keeps only those whose dimension the matching template area lists for that
 * side, and records them in posMap, in row and column domains registered with the area manager,
 * and in the base points' fixed-position maps. cross then gives every row/column intersection the
 * members of both headers, so collectRowAndColMemberInfo must run first, and doBuildReport keeps
 * that order. rebuildRowAndColDimMember repeats only the header scan.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntryExt;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.SerialSpliter;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.dao.Tuple;

public class FreeStyleTemplateFinalBuilder {
    private SpreadManager spread;
    /**
     * For each position area, k holds the row-header cells and v the column-header cells that
     * carried matching members; the scan methods fill it and cross reads it. Its initial capacity
     * is the area manager's position count.
     */
    private Map<PositionInfo, Tuple<List<DimensionMemberInfo>,List<DimensionMemberInfo>>> posMap;
    /**
     * Set by each doBuildReport call before cross reads it; when true, every crossed cell also
     * gets a cross_nums serial of its members.
     */
    private boolean isStoreCrossNums = false;

    private TemplateModel template;


    public FreeStyleTemplateFinalBuilder(SpreadManager spread, TemplateModel template) {
        this.spread = spread;
        this.template = template;
        this.posMap = new HashMap<>(spread.getAreaManager().getPositionSize());
    }


    /**
     * The scan comes first because cross only walks what the scan put into posMap; the log is
     * written from the crossed sheet before any shrinking.
     */
    public void doBuildReport(boolean isShrink, boolean isStoreCrossNums) {
        this.isStoreCrossNums = isStoreCrossNums;
        collectRowAndColMemberInfo();
        cross();
        PrintLogger.outputLogFile(getEffectiveSheet());
        if (isShrink) {
            shrinkShellModel();
        }
    }

    private void shrinkShellModel(){
        this.getEffectiveSheet().shrinkContent(true);
        this.getEffectiveSheet().shrinkSheetModel(false);
    }

    /**
     * Index 0 is the only sheet this builder reads or writes.
     */
    private Sheet getEffectiveSheet() {
        return spread.getBook().getSheet(0);
    }

    /**
     * Works area by area and skips an area that lacks either row or column headers. Each pair of a
     * row header at row r.r and a column header at column c.c names one cell; e.g. headers on rows
     * 4 and 5 and columns 2 and 3 give cells (4,2), (4,3), (5,2) and (5,3). Cells flagged
     * not_cross keep their members. Other cells are cleared first so old members do not stay, then
     * get the row members followed by the column members and are marked as data domain.
     */
    private void cross(){
        Sheet sheet = this.getEffectiveSheet();
        posMap.entrySet().forEach(e->{
            if(!e.getValue().k.isEmpty() && !e.getValue().v.isEmpty()){
                e.getValue().k.forEach(r->{
                    e.getValue().v.forEach(c->{
                        if(!sheet.getCell(r.r,c.c).getUserObject("not_cross",false)){
                            sheet.getCell(r.r,c.c).clearMembersOfUserObject();
                            sheet.getCell(r.r,c.c).addDims2UserObject(r.members);
                            sheet.getCell(r.r,c.c).addDims2UserObject(c.members);
                            if(isStoreCrossNums){
                                sheet.getCell(r.r,c.c).setUserObject("cross_nums",collectMembNums(r.members,c.members));
                            }
                            sheet.getCell(r.r,c.c).setMdDataDomain(true);
                        }
                    });
                });
            }
        });
    }

    // builds "dimNumber:memberNumber#..." for the given member lists
    private String collectMembNums(List<IDimMember>...list){
        // Members are joined in the order given, then the trailing '#' is deleted: dimension A
        // with member a1 and dimension B with member b1 give "A:a1#B:b1". At least one member is
        // needed, since with none deleteCharAt(-1) throws; cross only passes non-empty header
        // lists.
        StringBuilder sb = new StringBuilder();
        for (List<IDimMember> l: list) {
            l.forEach(m->{
                sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber()).append('#');
            });
        }
        return sb.deleteCharAt(sb.length()-1).toString();
    }

    /**
     * Fills posMap and the area manager for each position. Besides the header scan it shares with
     * rebuildRowAndColDimMember, it gathers members from data-domain cells into the same domains
     * for templates that are not MSN.
     */
    private void collectRowAndColMemberInfo() {
        boolean isDynamic = false;
        int dynaDirect = -1;
        for (PositionInfo p : spread.getAreaManager().getPostionInfoSet()) {
            // This is the template area with the same start position; if there is none, a
            // KDBizException aborts the scan.
            AreaRangeEntry area = this.getAreaByStratpoint(p.getStartPosition());
            // Index 0 of these arrays is used as the column and index 1 as the row; the end corner
            // is the text after ':' in the area range.
            int[] dataxy = ExcelUtils.pos2XY(p.getStartPosition());
            int[] endxy = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);

            int startCol = dataxy[0];
            Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>();
            isDynamic = !p.getBasePoints().isEmpty();
            dynaDirect = isDynamic ? p.getBasePoints().get(0).getDirect() : -1;
            // Offset from the first row or column of the area. It is bumped before the empty
            // check, so skipped cells still use an index; e.g. start row 5 and row 7 give key 2.
            int FixMemberPosition = -1;
            // row dimension members
            RowDimDomain rowDomain = new RowDimDomain();
            List<DimensionMemberInfo> rows = new ArrayList<>();
            for (int r = dataxy[1]; r <= endxy[1]; r++) {
                List<IDimMember> members = this.getEffectiveSheet().getCell(r, startCol).getMemberFromUserObject();

                FixMemberPosition++;
                if (members == null || members.isEmpty()) continue;
                members = new ArrayList<>(members);
                List<IDimMember> markmembers = new ArrayList<>();
                for (IDimMember m : members) {
                    // Only members whose dimension number is among the area's row dimensions
                    // count. The domain takes a copy of the dimension the first time it is seen,
                    // then the member itself.
                    if (checkColAndRow("row", m.getDimension().getNumber(), area)) {
                        if (!rowDomain.containsDimension(m.getDimension())) {
                            IDimension newOne = m.getDimension().copy();
                            rowDomain.addDimension(newOne);
                        }
                        rowDomain.getDimension(m.getDimension()).addMember(m);
                        markmembers.add(m);
                    }
                }
                // A header is kept for crossing only if at least one member matched.
                if (!markmembers.isEmpty())
                    rows.add(new DimensionMemberInfo(r, startCol, markmembers));
                // The fixed-position map also records headers whose matched list is empty, as long
                // as the cell had members.
                if (isDynamic && dynaDirect == 1) {
                    fixMemberPosition.put(FixMemberPosition, markmembers);
                }
            }

            // col dimension members
            ColumnDimDomain colDomain = new ColumnDimDomain();

            List<DimensionMemberInfo> cols = new ArrayList<>();
            int startRow = dataxy[1];
            FixMemberPosition = -1;
            // The same scan runs along the area's first row, matched against the column dimensions
            // (for MSN templates, the first extended column entry). The top-left cell is read by
            // both scans.
            for (int c = dataxy[0]; c <= endxy[0]; c++) {
                List<IDimMember> members = this.getEffectiveSheet().getCell(startRow, c).getMemberFromUserObject();

                FixMemberPosition++;
                if (members == null || members.isEmpty()) continue;
                members = new ArrayList<>(members);
                List<IDimMember> markmembers = new ArrayList<>();
                for (IDimMember m : members) {
                    if (checkColAndRow("col", m.getDimension().getNumber(), area)) {
                        if (!colDomain.containsDimension(m.getDimension())) {
                            IDimension newOne = m.getDimension().copy();
                            colDomain.addDimension(newOne);
                        }
                        colDomain.getDimension(m.getDimension()).addMember(m);
                        markmembers.add(m);
                    }
                }
                if (!markmembers.isEmpty())
                    cols.add(new DimensionMemberInfo(startRow, c, markmembers));
                if (isDynamic && dynaDirect == 2) {
                    fixMemberPosition.put(FixMemberPosition, markmembers);
                }
            }

            // Templates with no type, or a type other than MSN, also feed the members of every
            // data-domain cell in the area into the domains.
            if (template.getTemplateType() == null || template.getTemplateType() != TemplateTypeEnum.MSN.getType()) {
                AreaRangeEntry areaEntry = template.findAreaByArea(p.getAreaRange());
                RowDimDomain rowDomain2 = rowDomain;
                ColumnDimDomain colDomain2 = colDomain;
                // A stored serial must hold exactly one dimension:member pair per row and column
                // dimension entry of the area.
                int dimSize = areaEntry.getRowDimEntries().size() + areaEntry.getColDimEntries().size();
                this.getEffectiveSheet().iteratorRangeCells(dataxy[1], endxy[1], dataxy[0], endxy[0], cell -> {
                    if (cell.isMdDataDomain()) {
                        List<IDimMember> members2 = cell.getMemberFromUserObject();
                        // Cells that lost their members or are flagged not_cross get them back
                        // from the cross_nums serial written by an earlier cross; without a serial
                        // nothing is added.
                        if (members2 == null || members2.isEmpty() || cell.getUserObject("not_cross", false)) {
                            // rebuild the cell members from the stored cross serial
                            String serial = cell.getUserObject("cross_nums", "");
                            if (StringUtils.isNotEmpty(serial)) {
                                String[] arrays = serial.split(String.valueOf('#'));
                                // return here only leaves the lambda, so a serial of the wrong
                                // length skips just this cell; e.g. with dimSize 2, "A:a1#B:b1"
                                // passes and "A:a1" is skipped.
                                if (arrays.length != dimSize) {
                                    return;
                                }
                                SerialSpliter spliter = new SerialSpliter(serial);
                                if (spliter.getPairs().size() != dimSize) {
                                    return;
                                }

                                // Rebuilt dimensions and members carry only their numbers; the
                                // other constructor arguments are null.
                                List<IDimMember> newmembers = new ArrayList<>(dimSize);
                                for (int i = 0; i < spliter.getPairs().size(); i++) {
                                    IDimension dim = new Dimension(null, spliter.getPairs().getPair(i).p1, null);
                                    IDimMember member = new DimMember(null, spliter.getPairs().getPair(i).p2, null, dim);
                                    newmembers.add(member);
                                }
                                cell.clearMembersOfUserObject();
                                cell.addDims2UserObject(newmembers);
                                appendMember2RowOrColDomain(cell.getMemberFromUserObject(), areaEntry, rowDomain2, colDomain2, null, null);
                            }
                        } else {
                            appendMember2RowOrColDomain(cell.getMemberFromUserObject(), areaEntry, rowDomain2, colDomain2, null, null);
                        }
                    }
                });
            }
            // put replaces any earlier entry for the same position, so a rescan does not add
            // headers twice.
            posMap.put(p, Tuple.newOne(rows, cols));
            spread.getAreaManager().addArea(p, rowDomain, colDomain);
            // Every base point of the area shares the same map instance.
            p.getBasePoints().forEach(bp ->
                    bp.setFixMemberPosition(fixMemberPosition)
            );

        }
    }


    /**
     * Adds each member whose dimension number equals that of a row dimension entry to the row
     * domain, copying the dimension in first, and does the same for columns. The consumers, when
     * not null, see each added member. A member matching several entries is added once per entry.
     * Null or empty input does nothing.
     */
    private void appendMember2RowOrColDomain(List<IDimMember> members, AreaRangeEntry areaEntry, RowDimDomain rowDomain,
                                             ColumnDimDomain colDomain, Consumer<IDimMember> rowCons, Consumer<IDimMember> colCons) {

        if (members == null || members.isEmpty())return;
        areaEntry.getRowDimEntries().forEach(
                row -> {
                    members.forEach(m1 -> {
                        if (row.getDimension().getNumber().equals(m1.getDimension().getNumber())) {
                            if (!rowDomain.containsDimension(m1.getDimension())) {
                                IDimension newOne = m1.getDimension().copy();
                                rowDomain.addDimension(newOne);
                            }
                            rowDomain.getDimension(m1.getDimension()).addMember(m1);
                            if (rowCons != null) rowCons.accept(m1);
                        }
                    });
                }
        );

        // MSN templates match columns only against the dimensions of the first extended column
        // entry, so that list must not be empty.
        if (template.getTemplateType() != null && template.getTemplateType() == TemplateTypeEnum.MSN.getType()) {
            List<ColDimensionEntryExt> aa = areaEntry.getColDimEntriesExt();
            ColDimensionEntryExt firstEntry = aa.get(0);
            for (Pair<kd.epm.eb.ebBusiness.template.model.Dimension, Member> pair : firstEntry.getDimMembers()) {
                for (IDimMember m : members) {
                    if (pair.p1.getNumber().equals(m.getDimension().getNumber())) {
                        if (!colDomain.containsDimension(m.getDimension())) {
                            IDimension newOne = m.getDimension().copy();
                            colDomain.addDimension(newOne);
                        }
                        colDomain.getDimension(m.getDimension()).addMember(m);
                        if (colCons != null) colCons.accept(m);
                    }
                }
            }
        } else {
            areaEntry.getColDimEntries().forEach(
                    col -> {
                        members.forEach(m1 -> {
                            if (col.getDimension().getNumber().equals(m1.getDimension().getNumber())) {
                                if (!colDomain.containsDimension(m1.getDimension())) {
                                    IDimension newOne = m1.getDimension().copy();
                                    colDomain.addDimension(newOne);
                                }
                                colDomain.getDimension(m1.getDimension()).addMember(m1);
                                if (colCons != null) colCons.accept(m1);

                            }
                        });
                    }
            );
        }
    }

    /**
     * Runs the same header scan as collectRowAndColMemberInfo for every position, refreshing
     * posMap, the area domains and the base points' fixed-position maps. It restores no serials
     * from data cells and does not cross.
     */
    public void rebuildRowAndColDimMember() {
            boolean isDynamic = false;
            int dynaDirect = -1;
            for (PositionInfo p : spread.getAreaManager().getPostionInfoSet()) {
                AreaRangeEntry area = this.getAreaByStratpoint(p.getStartPosition());
                int[] dataxy = ExcelUtils.pos2XY(p.getStartPosition());
                int[] endxy = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);

                int startCol = dataxy[0];
                Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>();
                isDynamic = !p.getBasePoints().isEmpty();
                dynaDirect = isDynamic ? p.getBasePoints().get(0).getDirect() : -1;
                int FixMemberPosition = -1;
                // row dimension members
                RowDimDomain rowDomain = new RowDimDomain();
                List<DimensionMemberInfo> rows = new ArrayList<>();
                for (int r = dataxy[1]; r <= endxy[1]; r++) {
                    List<IDimMember> members = this.getEffectiveSheet().getCell(r,startCol).getMemberFromUserObject();

                    FixMemberPosition ++;
                    if(members==null || members.isEmpty())continue;
                    members = new ArrayList<>(members);
                    List<IDimMember> markmembers = new ArrayList<>();
                    for (IDimMember m : members){
                        if(checkColAndRow("row",m.getDimension().getNumber(),area)){
                            if(!rowDomain.containsDimension(m.getDimension())){
                                IDimension newOne = m.getDimension().copy();
                                rowDomain.addDimension(newOne);
                            }
                            rowDomain.getDimension(m.getDimension()).addMember(m);
                            markmembers.add(m);
                        }
                    }
                    if(!markmembers.isEmpty())
                        rows.add(new DimensionMemberInfo(r,startCol,markmembers));
                    if(isDynamic && dynaDirect == 1 ){
                        fixMemberPosition.put(FixMemberPosition,markmembers);
                    }
                }

                // col dimension members
                ColumnDimDomain colDomain = new ColumnDimDomain();
                List<DimensionMemberInfo> cols = new ArrayList<>();
                int startRow = dataxy[1];
                FixMemberPosition = -1;
                for(int c = dataxy[0];c<=endxy[0];c++){
                    List<IDimMember> members = this.getEffectiveSheet().getCell(startRow,c).getMemberFromUserObject();

                    FixMemberPosition++;
                    if(members==null || members.isEmpty())continue;
                    members = new ArrayList<>(members);
                    List<IDimMember> markmembers = new ArrayList<>();
                    for (IDimMember m :members){
                        if(checkColAndRow("col",m.getDimension().getNumber(),area)){
                            if(!colDomain.containsDimension(m.getDimension())){
                                IDimension newOne = m.getDimension().copy();
                                colDomain.addDimension(newOne);
                            }
                            colDomain.getDimension(m.getDimension()).addMember(m);
                            markmembers.add(m);
                        }
                    }
                    if(!markmembers.isEmpty())
                        cols.add(new DimensionMemberInfo(startRow,c,markmembers));
                    if(isDynamic && dynaDirect == 2){
                        fixMemberPosition.put(FixMemberPosition,markmembers);
                    }
                }
                posMap.put(p,Tuple.newOne(rows,cols));
                spread.getAreaManager().addArea(p,rowDomain,colDomain);
                p.getBasePoints().forEach(bp->{
                    bp.setFixMemberPosition(fixMemberPosition);
                });
            }
    }

    // row or col member info
    static class DimensionMemberInfo {
        // row,col
        private int r, c;
        // list of members
        private List<IDimMember> members;

        /**
         * The list is stored as given, not copied; the scans pass a fresh list for each header
         * cell.
         */
        DimensionMemberInfo(int r, int c, List<IDimMember> members) {
            this.r = r;
            this.c = c;
            this.members = members;
        }
    }


    /**
     * Returns the first template area whose start position string equals sp exactly. If none
     * matches, it throws a KDBizException with the localized text under key
     * FreeStyleTemplateFinalBuilder_0.
     */
    private AreaRangeEntry getAreaByStratpoint(String sp) {
        for (AreaRangeEntry ar : this.template.getAreaRangeEntries()) {
            if (ar.getStartPosition().equals(sp))
                return ar;
        }
        throw new KDBizException(ResManager.loadKDString("找不到区域","FreeStyleTemplateFinalBuilder_0","epm-eb-spread",new Object[0]));
    }




    /**
     * Says whether dimension number dim belongs to the given side of the area. For MSN templates
     * the column side is the dimensions of the first extended column entry. Otherwise type "col"
     * picks the column entries and any other value picks the row entries. E.g. for a non-MSN area
     * with row dimensions A and B, checkColAndRow("row", "B", area) is true, while
     * checkColAndRow("col", "B", area) is false unless B is also a column dimension.
     */
    private boolean checkColAndRow(String type, String dim, AreaRangeEntry area) {

        if(this.template.getTemplateType()!=null && this.template.getTemplateType()==TemplateTypeEnum.MSN.getType() && "col".equals(type)){
            List<ColDimensionEntryExt> aa =area.getColDimEntriesExt();
            ColDimensionEntryExt firstEntry = aa.get(0);
            for (Pair<kd.epm.eb.ebBusiness.template.model.Dimension, Member> pair : firstEntry.getDimMembers()) {
                if (dim.equals(pair.p1.getNumber())) {
                    return true;
                }
            }

        }else {
            List<? extends MembSettingBaseDetail> aa = "col".equals(type) ? area.getColDimEntries() : area.getRowDimEntries();
            for (int i = 0; i < aa.size(); i++) {
                MembSettingBaseDetail mb = aa.get(i);
                if (dim.equals(mb.getDimension().getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

}
