/*
 * Locks budget spreadsheet cells whose budget period starts before the start date of a
 * rolling-budget data type member. Each controlfix call first runs initRollDateStart, which fills
 * two instance maps keyed by member number: the start dates of rolling data type members and the
 * start dates of period members used in the sheet. All later steps only read those maps. The
 * outcome then depends on where the two dimensions sit. If both are on the sheet page view, the
 * whole sheet may be locked and the command stopped. If one is there, it is compared against each
 * area's rows or columns. If neither is, each area goes through row, column, area-page-view and
 * single-cell checks.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class FixRollCellLockController implements ISpreadLockControl {

    /**
     * Fill color passed to lockAllData when the whole sheet is locked; row, column and cell locks
     * use the literal "#FFF8E1" instead.
     */
    public static final String DARKCOLOR = "#E6E8EE";
    /**
     * Filled only with data type members whose long number starts with the rolling-budget prefix.
     * A missing key therefore means no lock for that member. A value may be null when the member
     * has no start date, and every lookup checks for null.
     */
    private Map<String, Date> rollStartDates = new HashMap<>(16);//<number,滚动预算开始日期>
    /**
     * Period member number mapped to its start date. It is filled only when at least one rolling
     * data type member was found.
     */
    private Map<String, Date> periodStartDates = new HashMap<>(16);//<number,期间的开始日期>

    /**
     * These dimension numbers serve both as keys into page-view maps and as values searched for in
     * each area's row and column dimension lists.
     */
    private static final String DATATYPE=SysDimensionEnum.DataType.getNumber();
    private static final String BUDGETPERIOD=SysDimensionEnum.BudgetPeriod.getNumber();
    private static final Log log=LogFactory.getLog(FixRollCellLockController.class);
    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        // Must run first, because every branch below reads only the two maps it fills.
        initRollDateStart(styleControlContext);
        // With no rolling data type member in the sheet nothing can be locked, so the method
        // returns before reading the page view.
        if(rollStartDates==null||rollStartDates.size()<=0){
            return;
        }
        Map<String, PageViewDimMember> pvDimMems = styleControlContext.getEbSpreadManager().getPageViewDims();
        PageViewDimMember pvDim_dataType = pvDimMems.get(DATATYPE);
        PageViewDimMember pvDim_bPeriod = pvDimMems.get(BUDGETPERIOD);
        Date pStartDate=null;
        Date rStartDate=null;
        // When both dimensions are fixed on the sheet page view, one comparison decides for the
        // whole sheet. If it does not lock, the areas' rows and columns are not examined at all.
        if(pvDim_bPeriod!=null&&pvDim_dataType!=null){
            //如果页面有两个维度
            pStartDate = periodStartDates.get(pvDim_bPeriod.getNumber());
            rStartDate = rollStartDates.get(pvDim_dataType.getNumber());
            // Date.before is strict, so a period starting at the same instant as the rolling start
            // is not locked. A missing date on either side also leaves the sheet unlocked.
            if(pStartDate!=null&&rStartDate!=null&&pStartDate.before(rStartDate)){
                // The whole sheet is locked in the dark color. The stop flag is then set on the
                // shared context.
                styleControlContext.lockAllData(null,DARKCOLOR);
                styleControlContext.setStopcommand(true);
                log.info("locked by FixRollCellLockController");
            }
        } else if(pvDim_dataType!=null) {
            //如果页面仅仅只有数据类型
            dataTypeInPageView(styleControlContext,rollStartDates.get(pvDim_dataType.getNumber()));
        } else if(pvDim_bPeriod!=null) {
            //如果页面仅仅只有期间
            periodInPageView(styleControlContext,periodStartDates.get(pvDim_bPeriod.getNumber()));
        } else {
            //页面没有这两个维度
            checkRowColsLock(styleControlContext);
        }
    }

    /**
     * 初始化，获取滚动预算期间开始日期、期间的开始日期，便于后续比较
     * @param styleControlContext
     */
    private void initRollDateStart(FixSpreadLockContext styleControlContext){
        // With a null context both maps stay as they were, and controlfix then returns on the
        // empty rolling map.
        if(styleControlContext!=null) {
            // These are the members of each dimension that appear in the sheet. A null set means
            // that dimension is absent, and its query is skipped.
            Set<String> dataTypeMems = styleControlContext.getEbSpreadManager().getAlldimensionWithMembers().get(DATATYPE);
            Set<String> periodMems = styleControlContext.getEbSpreadManager().getAlldimensionWithMembers().get(BUDGETPERIOD);
            //获取滚动预算期间，开始日期，已经对应的column：number
            if(dataTypeMems!=null){
                // Read through the platform cache, limited to the sheet's model and to the member
                // numbers in use. The datestart field becomes the rolling start date.
                Map<Object, DynamicObject> dataTypeMemsMap = BusinessDataServiceHelper.loadFromCache("epm_datatypemembertree",
                        "number,longnumber,datestart",
                        new QFilter[]{
                                new QFilter("model","=",styleControlContext.getEbSpreadManager().getModelobj().getId()),
                                new QFilter("number","in",dataTypeMems)});
                if(dataTypeMemsMap!=null&&dataTypeMemsMap.size()>0){
                    // Only members whose long number begins with this prefix are treated as
                    // rolling. Members with a null long number, or any other prefix, get no entry
                    // and so never cause a lock.
                    String rollPrefix="DataType!RollBudget";
                    for(DynamicObject dynamicObject:dataTypeMemsMap.values()){
                        if(dynamicObject.getString("longnumber")!=null&&dynamicObject.getString("longnumber").startsWith(rollPrefix)){
                            rollStartDates.put(dynamicObject.getString("number"),dynamicObject.getDate("datestart"));
                        }
                    }
                }
            }
            //获取期间，开始日期，已经对应的column：number
            if(rollStartDates.size()>0&&periodMems!=null){
                Map<Object, DynamicObject> periodMemsMap = BusinessDataServiceHelper.loadFromCache("epm_bperiodmembertree",
                        "number,startdate",
                        new QFilter[]{
                                new QFilter("model", "=", styleControlContext.getEbSpreadManager().getModelobj().getId()),
                                new QFilter("number", "in", periodMems)});
                if(periodMemsMap!=null&&periodMemsMap.size()>0){
                    for(DynamicObject dynamicObject:periodMemsMap.values()){
                        // Every period member found is stored, including one with a null
                        // startdate, which later lookups treat as having no date.
                        periodStartDates.put(dynamicObject.getString("number"),dynamicObject.getDate("startdate"));
                    }
                }
            }
        }
    }
    /**
     * Used when the sheet page view holds neither dimension. Each area is checked on its own,
     * using its row and column dimensions and, where they are split or missing, its area page
     * view.
     */
    private void checkRowColsLock(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null) {
            return;
        }
        // Indices passed to lockRowCol are positions in this area's member lists, and they are
        // always passed together with the area.
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            // The code relies on each entry holding its members in the same order as the matching
            // dimension-number list, because indexOf on that list is used to pick the member.
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            boolean periodInRow = rowdimnums.contains(BUDGETPERIOD);
            boolean dataTypeInRow = rowdimnums.contains(DATATYPE);
            boolean periodInCol = coldimnums.contains(BUDGETPERIOD);
            boolean dataTypeInCol = coldimnums.contains(DATATYPE);
            // Each index comes from the row list when the dimension is on rows, otherwise from the
            // column list, and is -1 when it is on neither. Each branch uses it only after that
            // axis was confirmed. Example: row dimensions [Account, BudgetPeriod, DataType] give
            // pIndex 1 and dIndex 2.
            int pIndex = periodInRow?rowdimnums.indexOf(BUDGETPERIOD):coldimnums.indexOf(BUDGETPERIOD);
            int dIndex = dataTypeInRow?rowdimnums.indexOf(DATATYPE):coldimnums.indexOf(DATATYPE);
            //期间和数据类型都在行上
            if(periodInRow&&dataTypeInRow){
                for(int row=0;row<rowdimmems.size();row++){
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);//当前行
                    // Null or empty rows are skipped before indexing.
                    if(cellDimMembers==null||cellDimMembers.size()==0){
                        continue;
                    }
                    CellDimMember pMember = cellDimMembers.get(pIndex);
                    CellDimMember dMember = cellDimMembers.get(dIndex);
                    if(pMember!=null&&dMember!=null){
                        Date pDate = periodStartDates.get(pMember.getDimMemberNumber());
                        Date dDate = rollStartDates.get(dMember.getDimMemberNumber());
                        // A period member or data type member with no loaded date leaves the row
                        // unlocked. So does a data type member that is not rolling.
                        if(pDate!=null&&dDate!=null&&pDate.before(dDate)){
                            styleControlContext.lockRowCol(null,"#FFF8E1",row,multiAreaManager,true);
                            log.info("locked by FixRollCellLockController row="+row);
                        }
                    }
                }
            }else if(periodInCol&&dataTypeInCol){//在列上
                for(int col=0;col<coldimmems.size();col++){
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);//当前列
                    if(cellDimMembers==null||cellDimMembers.size()==0){
                        continue;
                    }
                    CellDimMember pMember = cellDimMembers.get(pIndex);
                    CellDimMember dMember = cellDimMembers.get(dIndex);
                    if(pMember!=null&&dMember!=null){
                        Date pDate = periodStartDates.get(pMember.getDimMemberNumber());
                        Date dDate = rollStartDates.get(dMember.getDimMemberNumber());
                        if(pDate!=null&&dDate!=null&&pDate.before(dDate)){
                            styleControlContext.lockRowCol(null,"#FFF8E1",col,multiAreaManager,false);
                            log.info("locked by FixRollCellLockController col="+col);
                        }
                    }
                }
            }else {//一个在行，一个在列
                //看分区页面有没有这两个维度
                PageViewDimMember apvP = multiAreaManager.getAreaPageViewDims().get(BUDGETPERIOD);
                PageViewDimMember apvD = multiAreaManager.getAreaPageViewDims().get(DATATYPE);
                Date pDate,dDate;
                // Both dimensions are fixed on the area page view, so one comparison decides the
                // whole area and every row is locked. If either member has no date, control falls
                // through to the next tests with pDate possibly already assigned.
                if(apvP!=null&&apvD!=null&&(pDate=periodStartDates.get(apvP.getNumber()))!=null&&
                        (dDate=rollStartDates.get(apvD.getNumber()))!=null
                        ){//两个维度都有
                    if(pDate.before(dDate)){
                        for(int row=0;row<rowdimmems.size();row++){
                            styleControlContext.lockRowCol(null,"#FFF8E1",row,multiAreaManager,true);
                            log.info("locked by FixRollCellLockController row="+row);
                        }
                    }
                }else if(apvP!=null&&(pDate=periodStartDates.get(apvP.getNumber()))!=null){//期间在分区页面
                    if(dataTypeInRow){
                        for(int row=0;row<rowdimmems.size();row++){
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);//当前行
                            if(cellDimMembers==null||cellDimMembers.size()==0){
                                continue;
                            }
                            CellDimMember dMember = cellDimMembers.get(dIndex);
                            // dDate is reassigned inside the condition for each row. A data type
                            // member that is not rolling has no entry, so its row is skipped.
                            if(dMember!=null&&(dDate=rollStartDates.get(dMember.getDimMemberNumber()))!=null&&pDate.before(dDate)){
                                styleControlContext.lockRowCol(null,"#FFF8E1",row,multiAreaManager,true);
                                log.info("locked by FixRollCellLockController row="+row);
                            }
                        }
                    }else if(dataTypeInCol){
                        for(int col=0;col<coldimmems.size();col++){
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);//当前列
                            if(cellDimMembers==null||cellDimMembers.size()==0){
                                continue;
                            }
                            CellDimMember dMember = cellDimMembers.get(dIndex);
                            if(dMember!=null&&(dDate=rollStartDates.get(dMember.getDimMemberNumber()))!=null&&pDate.before(dDate)){
                                styleControlContext.lockRowCol(null,"#FFF8E1",col,multiAreaManager,false);
                                log.info("locked by FixRollCellLockController col="+col);
                            }
                        }
                    }
                }else if(apvD!=null&&(dDate=rollStartDates.get(apvD.getNumber()))!=null){//数据类型在分区页面上
                    if(periodInRow){
                        for(int row=0;row<rowdimmems.size();row++){
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);//当前行
                            if(cellDimMembers==null||cellDimMembers.size()==0){
                                continue;
                            }
                            CellDimMember pMember = cellDimMembers.get(pIndex);
                            if(pMember!=null&&(pDate=periodStartDates.get(pMember.getDimMemberNumber()))!=null&&pDate.before(dDate)){
                                styleControlContext.lockRowCol(null,"#FFF8E1",row,multiAreaManager,true);
                                log.info("locked by FixRollCellLockController row="+row);
                            }
                        }
                    }else if(periodInCol){
                        for(int col=0;col<coldimmems.size();col++){
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);//当前列
                            if(cellDimMembers==null||cellDimMembers.size()==0){
                                continue;
                            }
                            CellDimMember pMember = cellDimMembers.get(pIndex);
                            if(pMember!=null&&(pDate=periodStartDates.get(pMember.getDimMemberNumber()))!=null&&pDate.before(dDate)){
                                styleControlContext.lockRowCol(null,"#FFF8E1",col,multiAreaManager,false);
                                log.info("locked by FixRollCellLockController col="+col);
                            }
                        }
                    }
                }else if(dataTypeInRow){//取到数据类型在行
                    int rowIndexOfD = rowdimnums.indexOf(DATATYPE);
                    for(int row=0;row<rowdimmems.size();row++){
                        List<CellDimMember> cellDimMembers = rowdimmems.get(row);//当前行
                        if(cellDimMembers==null||cellDimMembers.size()==0){
                            continue;
                        }
                        CellDimMember dMember = cellDimMembers.get(rowIndexOfD);
                        // Rows whose data type member is not rolling are skipped before any column
                        // is scanned.
                        if(dMember==null||rollStartDates.get(dMember.getDimMemberNumber())==null){
                            continue;
                        }
                        // A negative index means the period is not on the columns, so the row is
                        // skipped. When the period is absent, nothing in this area is locked.
                        int colIndexOfP = coldimnums.indexOf(BUDGETPERIOD);
                        if(colIndexOfP<0){
                            continue;
                        }
                        for(int col=0;col<coldimmems.size();col++){
                            List<CellDimMember> colMembers = coldimmems.get(col);
                            if(colMembers==null||colMembers.size()==0){
                                continue;
                            }
                            CellDimMember pMember = colMembers.get(colIndexOfP);
                            if(pMember==null){
                                continue;
                            }
                            if(pMember==null||dMember==null){
                                continue;
                            }
                            // Example: if a row's rolling data type starts after the start of one
                            // column's period, only that one cell is locked, not the whole row or
                            // column.
                            if((pDate=periodStartDates.get(pMember.getDimMemberNumber()))!=null&&
                                    (dDate=rollStartDates.get(dMember.getDimMemberNumber()))!=null
                                    &&pDate.before(dDate)){
                                styleControlContext.lockRowCol(null,"#FFF8E1",row,col,multiAreaManager);
                                log.info("locked by FixRollCellLockController row="+row);
                            }
                        }
                    }
                }else if(dataTypeInCol){
                    int colIndexOfD = coldimnums.indexOf(DATATYPE);
                    for(int col=0;col<coldimmems.size();col++){
                        List<CellDimMember> colMembers = coldimmems.get(col);//当前列
                        if(colMembers==null||colMembers.size()==0){
                            continue;
                        }
                        CellDimMember dMember = colMembers.get(colIndexOfD);
                        if(dMember==null||rollStartDates.get(dMember.getDimMemberNumber())==null){
                            continue;
                        }
                        // When the period is not on the rows, every column is skipped and nothing
                        // in the area is locked.
                        int rowIndexOfP = rowdimnums.indexOf(BUDGETPERIOD);
                        if(rowIndexOfP<0){
                            continue;
                        }
                        for(int row=0;row<rowdimmems.size();row++){
                            List<CellDimMember> rowMembers = rowdimmems.get(row);//当前行
                            if(rowMembers==null||rowMembers.size()==0){
                                continue;
                            }
                            CellDimMember pMember = rowMembers.get(rowIndexOfP);
                            if(pMember==null){
                                continue;
                            }
                            if(pMember==null||dMember==null){
                                continue;
                            }
                            if((pDate=periodStartDates.get(pMember.getDimMemberNumber()))!=null&&
                                    (dDate=rollStartDates.get(dMember.getDimMemberNumber()))!=null
                                    &&pDate.before(dDate)){
                                styleControlContext.lockRowCol(null,"#FFF8E1",row,col,multiAreaManager);
                                log.info("locked by FixRollCellLockController row="+row+" col="+col);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * 期间在分区页面，看行上或者列上有没有数据类型
     * @param styleControlContext
     * @param periodStartDate
     */
    private void periodInPageView(FixSpreadLockContext styleControlContext, Date periodStartDate) {
        // The sheet's period member must have a loaded start date. Without one nothing can be
        // compared, and no area is locked.
        if(styleControlContext==null||periodStartDate==null){
            return;
        }
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            //一个区域上，期间在页面上
            boolean dataTypeInRow = multiAreaManager.getRowpartitionDims().contains(DATATYPE);//true dataType in row,false datatype in col
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();

            // A data type fixed on the area page view decides for all rows of the area. If it has
            // no rolling start date, nothing in that area is locked and the row or column scan is
            // not tried.
            PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims().get(DATATYPE);//页面上的维度
            Date date =null;
            if(pageViewDimMember!=null){
                if((date=rollStartDates.get(pageViewDimMember.getNumber()))!=null){
                    // Locks when the sheet's period starts strictly before the area's rolling
                    // start date.
                    if(periodStartDate.before(date)){
                        //锁区域内所有行,lock all rows in the specified area
                        for(int row=0;row<rowdimmems.size();row++){
                            styleControlContext.lockRowCol(null,"#FFF8E1",row,multiAreaManager,true);
                            log.info("locked by FixRollCellLockController row="+row);
                        }
                    }
                }
            }else{
                //看数据类型在行上或者列上
                List<String> dimnums=null;
                List<List<CellDimMember>> dimmems=null;
                // Picks the axis that holds the data type, so one loop serves both rows and
                // columns. The same flag later tells lockRowCol which axis rowCol refers to.
                if(dataTypeInRow){
                    dimnums=rowdimnums;
                    dimmems=rowdimmems;
                }else{
                    dimnums=coldimnums;
                    dimmems=coldimmems;
                }
                // Position of the data type member within each entry of the chosen axis.
                int pIndex = dimnums.indexOf(DATATYPE);
                //锁数据类型所在行或者列
                for(int rowCol=0;rowCol<dimmems.size();rowCol++){
                    List<CellDimMember> cellDimMembers = dimmems.get(rowCol);//当前行或者列
                    if(cellDimMembers==null||cellDimMembers.size()==0){
                        continue;
                    }
                    CellDimMember cellDimMember = cellDimMembers.get(pIndex);
                    if(cellDimMember!=null){
                        if((date=rollStartDates.get(cellDimMember.getDimMemberNumber()))!=null){
                            // Example: if the sheet period starts one month before the rolling
                            // start of a row's data type, that row is locked. A period starting on
                            // or after that rolling start leaves the row unlocked by this
                            // controller.
                            if(periodStartDate.before(date)){
                                //锁数据类型所在行或者列
                                styleControlContext.lockRowCol(null,"#FFF8E1",rowCol,multiAreaManager,dataTypeInRow);
                                log.info("locked by FixRollCellLockController "+(dataTypeInRow?"row=":"col=")+rowCol);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 数据类型在分区页面，看行上或者列上有没有期间
     * @param styleControlContext
     * @param rollStartDate
     */
    private void dataTypeInPageView(FixSpreadLockContext styleControlContext, Date rollStartDate) {
        // The data type on the sheet page view must be a rolling member with a start date.
        // Otherwise nothing can be compared and no area is locked.
        if(styleControlContext==null||rollStartDate==null){
            return;
        }
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            //一个区域上，数据类型在页面上
            boolean periodInRow = multiAreaManager.getRowpartitionDims().contains(BUDGETPERIOD);//true period in row,false period in col
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();

            // A period fixed on the area page view decides for all rows of the area. If it has no
            // loaded start date, the area stays unlocked and its rows and columns are not scanned.
            PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims().get(BUDGETPERIOD);//页面上的维度
            Date date =null;
            if(pageViewDimMember!=null){
                if((date=periodStartDates.get(pageViewDimMember.getNumber()))!=null){
                    // The comparison is reversed relative to periodInPageView because here the
                    // fixed value is the rolling date, and the lock rule stays "period starts
                    // before rolling start".
                    if(date.before(rollStartDate)){
                        //锁区域内所有行,lock all rows in the specified area
                        for(int row=0;row<rowdimmems.size();row++){
                            styleControlContext.lockRowCol(null,"#FFF8E1",row,multiAreaManager,true);
                            log.info("locked by FixRollCellLockController row="+row);
                        }
                    }
                }
            }else{
                //看期间在行上或者列上
                List<String> dimnums=null;
                List<List<CellDimMember>> dimmems=null;
                // Chooses the axis holding the period, so the same loop handles rows or columns.
                // periodInRow is later passed as the row-or-column flag.
                if(periodInRow){
                    dimnums=rowdimnums;
                    dimmems=rowdimmems;
                }else{
                    dimnums=coldimnums;
                    dimmems=coldimmems;
                }
                // Position of the period member within each entry of the chosen axis.
                int pIndex = dimnums.indexOf(BUDGETPERIOD);
                //锁期间所在行或者列
                for(int rowCol=0;rowCol<dimmems.size();rowCol++){
                    List<CellDimMember> cellDimMembers = dimmems.get(rowCol);//当前行或者列
                    if(cellDimMembers==null||cellDimMembers.size()==0){
                        continue;
                    }
                    CellDimMember cellDimMember = cellDimMembers.get(pIndex);
                    if(cellDimMember!=null){
                        if((date=periodStartDates.get(cellDimMember.getDimMemberNumber()))!=null){
                            // Each row or column whose period starts strictly before the sheet's
                            // rolling start is locked on its own. Period members without a start
                            // date are left as they are.
                            if(date.before(rollStartDate)){
                                //锁期间所在行或者列
                                styleControlContext.lockRowCol(null,"#FFF8E1",rowCol,multiAreaManager,periodInRow);
                                log.info("locked by FixRollCellLockController "+(periodInRow?"row=":"col=")+rowCol);
                            }
                        }
                    }
                }
            }

        }
    }
}
