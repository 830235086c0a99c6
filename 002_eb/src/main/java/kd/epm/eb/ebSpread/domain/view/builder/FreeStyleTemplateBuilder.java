/*
 * Tags a block of sheet cells with dimension members. Each domain is expanded into a list of
 * member tuples. The cell at row offset r and column offset c from the start position receives the
 * r-th row tuple plus the c-th column tuple and is marked as a data-domain cell. Row tuples fill
 * downward and column tuples fill rightward, driven by doBuild through buildStruct.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.Domain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.model.IDimMember;

public class FreeStyleTemplateBuilder extends AbstractBuilder {
	private PositionInfo positionInfo;
	
	//从维度与成员关系中拉开得到的成员组合
    private List<List<IDimMember>> rowDimMembCrossList;
    private List<List<IDimMember>> colDimMembCrossList;
    
    public FreeStyleTemplateBuilder(Sheet sheet,
            FilterView filter, 
            RowDimDomain rowDimDoman,
            ColumnDimDomain colDimDomain,PositionInfo positionInfo) {
		super(sheet,filter,rowDimDoman,colDimDomain);
		this.positionInfo = positionInfo;
	}
    
	@Override
	protected void buildStruct() {
		buildDataDomain();
	}
	
	
	/**
	 * 成员交叉数据域
	 */
	private void buildDataDomain(){
        rowDimMembCrossList = extendDimDomain(_rowDimDomain);
        colDimMembCrossList = extendDimDomain(_colDimDomain);
        // The start column and row come from the position string; every cell is addressed relative
        // to them.
        int startX = ExcelUtils.pos2X(positionInfo.getStartPosition());
        int startY = ExcelUtils.pos2Y(positionInfo.getStartPosition());

        int cycleX = 0;//循环控制x坐标用
		int rSize = rowDimMembCrossList.size();
		// With 2 row tuples and 3 column tuples from start x=1, y=2, the cells at rows 2..3 and
		// columns 1..3 are filled, 6 in all.
		for(int r=0 ;r<rSize;r++) {
			cycleX = 0;
			int cSize = colDimMembCrossList.size();
			for(int c=0; c<cSize; c++) {
			    //get the cell
                Cell cell = _sheet.getCell(startY, startX+cycleX);
                // Old members are cleared and the flag reset first, so a rebuild leaves no stale
                // tags on a cell whose tuple now contains a null.
                if (cell.getMemberFromUserObject() != null) {
                    cell.getMemberFromUserObject().clear();
                }
                cell.setMdDataDomain(false);
                //set dimMember for cell
                if (isNotNullAllItems(rowDimMembCrossList.get(r))
                                && isNotNullAllItems(colDimMembCrossList.get(c))) {
                    cell.addDims2UserObject(rowDimMembCrossList.get(r));
                    cell.addDims2UserObject(colDimMembCrossList.get(c));
                    //数据域非空时才置数据域标识为true
                    cell.setMdDataDomain(true);
                }
				
				cycleX++; //列坐标自增
			}
			startY++; //行坐标自增
		}
	}

    private boolean isNotNullAllItems(List<IDimMember> items){
        boolean isNotNullAllItems =false;
        // A null list gives false; an empty list gives true, because allMatch holds for no
        // elements.
        if( items !=null) {
            isNotNullAllItems =
                            items.stream().allMatch(e-> e!=null);
        }
        return isNotNullAllItems;
    }
	
	/**
	 * 维度与成员交叉关系，拉开得到各个成员组合。
	 * @param domain
	 * @return
	 */
	private List<List<IDimMember>> extendDimDomain(Domain domain) {
		// No dimensions gives no tuples, so no cells are visited along that direction.
		if (domain.getDimSize() == 0) {
			return new ArrayList<>();
		}
		// Tuples are zipped, not crossed: tuple r takes the r-th member of every dimension. The
		// count comes from dimension 0, so the other dimensions need at least that many members.
		// For example, [a1,a2] and [b1,b2] yield [a1,b1] and [a2,b2].
		int memberCounts = domain.getDimension(0).getMembers().size();
		List<List<IDimMember>> memberCrossList = new ArrayList<>(memberCounts);

		int dimSize = domain.getDimSize();
		for (int r = 0; r < memberCounts; r++) {
			List<IDimMember> item = new ArrayList<>(dimSize);
			for (int c = 0; c < dimSize; c++) {
				item.add(domain.getDimension(c).getMembers().get(r));
			}
			memberCrossList.add(item);
		}

		return memberCrossList;
	}

}
