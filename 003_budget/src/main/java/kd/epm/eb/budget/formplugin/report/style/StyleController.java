/*
 * Locks and unlocks cells of a loaded spreadsheet panel by rewriting the style ids stored in its
 * serialized JSON-like map, following budget rules on the page view and on each cell. controlStyle
 * finds each sheet's dataTable and hands it, with the shared styles map, to lockCell. lockCell
 * builds one object per rule, in a fixed order, and runs every rule on every cell of the book's
 * first sheet. All rules share the StyleContext, whose start/stop command lets earlier rules cut
 * off later ones. They also share the dataTable and styles maps, which setLockStyle and
 * removeLockStyle change in place. Constructors do their database and service lookups once, before
 * any cell is visited.
 */
package kd.epm.eb.budget.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.AccountTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DChangeTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.PermEnum;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.convert.query.ExchangeQueryService;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.InitPeriodServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.model.IDimMember;

public class StyleController {

    /**
     * Style property key whose true value marks a cell as not editable; setLockStyle adds it and
     * removeLockStyle drops it.
     */
    private static final String LOCKED = "locked";
    /**
     * Serialized panel model, either wrapping its content under "spread" or holding "sheets"
     * directly; its "styles" entry is read at the top level and changed in place by the lockers.
     */
    private Map<String, Object> spread;
    /**
     * Permission keys in fixed order; cycleComparedPermType gives them the values 1, 2 and 3 by
     * position and passes that number to PermEnum.getPermTypeByVal.
     */
    private static final String[] PERM_KEY_ARRAY = {"write", "read", "noperm"};

    public StyleController(Map<String, Object> spread) {
        this.spread = spread;
    }

    /**
     * 控制单元格锁定的控制方法
     * 取加载后面板的数据和样式信息，在获取数据中所有的单元格的控制逻辑
     * @param ctx
     */
    public void controlStyle(StyleContext ctx) {
        // Takes the nested "spread" map when there is one, else uses the field itself, so both
        // shapes of the model are accepted.
        Map<String, Object> sp = (Map<String, Object>) spread.get("spread");
        if (sp == null) {
            sp = spread;
        }
        // Each sheet must carry data.dataTable, a map from row index string to a map from column
        // index string to cell map; a missing entry throws when it is dereferenced.
        Map<String, Object> sheets = (Map<String, Object>) sp.get("sheets");
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
            Map<String, Object> data = (Map<String, Object>) sheet.get("data");
            Map<String, Map<String, Object>> dataTable = (Map<String, Map<String, Object>>) data.get("dataTable");
            // Styles are read from the outer map, not from sp, so every sheet is handled with the
            // same styles map.
            lockCell(ctx, dataTable, (Map<Object, Object>) spread.get("styles"));
        }
    }

    /**
     * 执行锁定方法.列表维度和页面上视图维度所选，控制单元格锁定
     *
     * @param ctx
     * @param dataTable 单元格数据信息
     * @param styles 样式列表
     */
    private void lockCell(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
        // Builds all the rule objects first, so each constructor's queries run once per call
        // rather than once per cell.
        List<AbstractCellLock> lockList = getLockList(ctx, dataTable, styles);

        // 是否继续执行锁定逻辑
        boolean isContinue = ctx.isContinueCommand();
        // The continue flag is read once before the walk; every cell is visited on sheet 0 of the
        // book, whatever sheet the caller is on.
        ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(c -> {
            // Resets the command state at the start of each cell, so a stop set by SheetLock on
            // one cell holds only for the rest of that cell's rules.
            if (isContinue) {
                ctx.setStartCommand();
            } else {
                ctx.setStopCommand();
            }

            // Runs in list order, so a later rule sees the stop command and the lock style left by
            // earlier ones, and can undo them.
            for (AbstractCellLock lock : lockList) {
                lock.lock(ctx, c);
            }
        });
    }

    /**
     * 获取所有的单元格锁定控制类，批量执行。类中有开始和停止控制逻辑
     *
     * @param ctx 上下文环境
     * @param dataTable 单元格的数据信息
     * @param styles 样式列表
     * @return
     */
    private List<AbstractCellLock> getLockList(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
        List<AbstractCellLock> lockList = new ArrayList<>();
        // Order matters. SheetLock goes first so its stop command can silence the rules that check
        // isContinueCommand. The rules that call removeLockStyle go last so their unlocks win.
        // CellLockControllerByProcessCY fills ctx.getOrgToCurrency before
        // CellLockControllerByInitPeriod's constructor reads it.
        lockList.add(new SheetLock(ctx, dataTable, styles));
        lockList.add(new CellLock(ctx, dataTable, styles));
        lockList.add(new PermissionLock(ctx, dataTable, styles));
        lockList.add(new CellLockControllerBySecne(ctx, dataTable, styles));
        lockList.add(new CellLockControllerByProcessCY(ctx, dataTable, styles));
        lockList.add(new CellControllerByProcess(ctx, dataTable, styles));
        lockList.add(new ConvertCurrencySaveController(ctx, dataTable, styles));
        lockList.add(new CellLockControllerByInitPeriod(ctx, dataTable, styles));
        lockList.add(new CellLockControllerByAuditTrail(ctx, dataTable, styles));
        lockList.add(new CellLockEcAndPc(ctx, dataTable, styles));
        lockList.add(new CellLockControllerByChangeType(ctx, dataTable, styles));
        return lockList;
    }

    /**
     * 单元格锁定控制抽象类
     */
    private abstract class AbstractCellLock {

        protected StyleContext ctx;
        private Map<String, Map<String, Object>> dataTable;
        private Map<Object, Object> styles;
        /**
         * Cache from a full style map (with or without locked) to the id given to it, so cells
         * sharing a base style reuse one derived style; each rule object has its own cache.
         */
        private Map<Map<String, Object>, Integer> lockedStyles = new HashMap<>();

        AbstractCellLock(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            this.ctx = ctx;
            this.dataTable = dataTable;
            this.styles = styles;
        }

        /**
         * 是否执行继续锁定逻辑
         *
         * @return true 继续执行
         */
        protected boolean isContinue() {
            return true;
        }

        /**
         * 设置单元格为禁用
         *
         * @param c
         */
        protected void setLockStyle(Cell c) {
            // Creates the row map and cell map when they are missing, because the dataTable only
            // holds cells that had data or a style.
            String rowIndex = String.valueOf(c.getRow());
            Map<String, Object> row = this.dataTable.get(rowIndex);
            if (row == null) {
                row = new HashMap<>();
                this.dataTable.put(rowIndex, row);
            }
            String colIndex = String.valueOf(c.getCol());
            Map<String, Object> cell = (Map<String, Object>) row.get(colIndex);
            if (cell == null) {
                cell = new HashMap<>();
                row.put(colIndex, cell);
            }

            // Copies the cell's current style instead of changing it, since the same style id can
            // be shared by cells that must stay editable; a style id absent from styles makes
            // putAll throw.
            Integer styleId = (Integer) cell.get("s");
            Map<String, Object> style = new HashMap<>();
            if (styleId != null) {
                style.putAll((Map<String, Object>) this.styles.get(styleId.toString()));
            }
            style.put(LOCKED, true);

            // The new id is styles.size() + 1, which is free only while the keys run 1..size. For
            // example, with 5 styles and a cell on style 3, the locked copy of 3 gets id 6, and
            // later cells on style 3 reuse 6 through the cache.
            styleId = this.lockedStyles.get(style);
            if (styleId == null) {
                styleId = this.styles.size() + 1;
                this.styles.put(styleId.toString(), style);
                this.lockedStyles.put(style, styleId);
            }
            cell.put("s", styleId);
        }

        /**
         * 设置单元格为可编辑
         *
         * @param c
         */
        protected void removeLockStyle(Cell c) {
            // Unlike setLockStyle, this never creates entries: a cell with no row, cell map or
            // style id is left as is.
            Map<String, Object> row = this.dataTable.get(String.valueOf(c.getRow()));
            if (row == null) {
                return;
            }
            Map<String, Object> cell = (Map<String, Object>) row.get(String.valueOf(c.getCol()));
            if (cell == null) {
                return;
            }

            Integer styleId = (Integer) cell.get("s");
            if (styleId == null) {
                return;
            }
            // Builds the same style without the locked key and looks it up in the cache, so
            // unlocking a cell locked by this same rule object returns it to that style's id.
            Map<String, Object> style = new HashMap<>();
            style.putAll((Map<String, Object>) this.styles.get(styleId.toString()));
            style.remove(LOCKED);

            // A style not yet cached gets a fresh id, even if an equal style already exists under
            // another id in styles.
            styleId = this.lockedStyles.get(style);
            if (styleId == null) {
                styleId = this.styles.size() + 1;
                this.styles.put(styleId.toString(), style);
                this.lockedStyles.put(style, styleId);
            }
            cell.put("s", styleId);
        }

        /**
         * 设置锁定时的禁用逻辑
         *
         * @param ctx
         * @param c
         */
        abstract void lock(StyleContext ctx, Cell c);
    }

    /**
     * 面板有特殊状态（查询模式，只读模式，等锁定状态）时，锁定整个面板
     */
    private class SheetLock extends AbstractCellLock {

        /**
         * Decided once in the constructor and applied the same way to every cell.
         */
        private boolean lock = false;

        SheetLock(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);
            lock = this.isLock(ctx);
        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            // When the panel is locked, only data-domain cells get the lock style, but the stop
            // command is set for every cell, so the rules that check isContinueCommand skip it.
            if (lock) {
                if (c.isMdDataDomain()) {
                    setLockStyle(c);
                }
                ctx.setStopCommand();
            }
        }

        /**
         * 面板是否处于锁定状态
         *
         * @param ctx
         * @return
         */
        private boolean isLock(StyleContext ctx) {
            // Read-only and usage-query templates lock the whole panel regardless of members.
            if (ctx.isOnlyReadTemplate() || ctx.isUsageQueryTemplate()) {
                return true;
            }

            // 只有在非CSTE流程下、选了非子节点行列的模式下不可录入。其它的模式不做处理，正常录入
            if (ctx.hasNoneLeafOrLableMemberOnPageViewDim()) {
                // A non-leaf or label member on the page or view dimensions locks the panel unless
                // the process member number is CSTE.
                if ("CSTE".equals(ctx.getProcessMemberNumber())) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }


    /**
     * 单元格成员包含行列维度上的非叶子节点或标签成员时锁定
     */
    private class CellLock extends AbstractCellLock {

        CellLock(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);
        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            // Skips cells already stopped by SheetLock.
            if (!ctx.isContinueCommand()) {
                return;
            }

            if (c.isMdDataDomain()) {
                // 当前单元格明细中包含非叶子节点时锁定。
                if (c.getMemberFromUserObject() != null && c.getMemberFromUserObject().stream().anyMatch(m -> {
                    // 当选择的流程为CSTE时，特殊处理实体维度。
                    if ("CSTE".equals(ctx.getProcessMemberNumber()) && DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
                        return false;
                    }
                    // The key has the form dimensionNumber|memberNumber, which is the form
                    // contrainsNoneLeafOrLableMemberOnRowColDim is called with throughout this
                    // class.
                    return ctx.contrainsNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber() + "|" + m.getNumber());
                }
                )) {
                    setLockStyle(c);
                }
            }
        }

    }




    /**
     * 权限锁定
     */
    private class PermissionLock extends AbstractCellLock {

        /**
         * Field initializers run after super(...) has set ctx, so this.ctx is usable here; a user
         * with root permission on the template's model never gets a permission lock.
         */
        private boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(this.ctx.getTemplate().getModelId()));
        /**
         * Starts as READWRITE and is narrowed by the constructor to the most restrictive
         * permission among viewpoint and page members; lock works on copies so per-cell narrowing
         * does not leak into other cells.
         */
        private PermissionLockController.PermTypePack pack = new PermissionLockController.PermTypePack();

        PermissionLock(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);

            pack.setPermType(PermEnum.READWRITE);
            // Collects the dimension numbers of viewpoint and page members, viewpoint first, for
            // cacheUserDispPerms.
            List<String> dimNumbers = new ArrayList<>(10);
            for (IDimMember dm : ctx.getSpreadManager().getFilter().getViewPointDomain().getAllMembers()) {
                dimNumbers.add(dm.getDimension().getNumber());
            }
            for (IDimMember dm : ctx.getSpreadManager().getFilter().getPageDomain().getAllMembers()) {
                dimNumbers.add(dm.getDimension().getNumber());
            }
            cacheUserDispPerms(dimNumbers, ctx.getModelId());

            // Folding the fixed page and view members once means a per-cell check only needs to
            // add the cell's own row and column members.
            cycleComparedPermType(ctx, ctx.getSpreadManager().getFilter().getViewPointDomain().getAllMembers(), pack);
            cycleComparedPermType(ctx, ctx.getSpreadManager().getFilter().getPageDomain().getAllMembers(), pack);
        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            // This rule does not consult the stop command, so it runs even on cells that SheetLock
            // stopped.
            if (isAdmin) {
                return;
            }
            if (c.isMdDataDomain()) {
                boolean isLockCell = false;
                boolean isEncryptedCell = false;
                // NOPERM on the page and view already decides every data cell, so the per-cell
                // fold is skipped.
                if (PermEnum.NOPERM == pack.getPermType()) {
                    isLockCell = true;
                    isEncryptedCell = true;
                } else {
                    // Copies the base pack so this cell's members only narrow a private pack.
                    PermissionLockController.PermTypePack newPack = pack.copyPack();
                    cycleComparedPermType(ctx, c.getMemberFromUserObject(), newPack);
                    if (PermEnum.NOPERM == newPack.getPermType()) {
                        isLockCell = true;
                        isEncryptedCell = true;
                    } else if (PermEnum.READONLY == newPack.getPermType()) {
                        isLockCell = true;
                    }
                }
                if (isLockCell) {
                    setLockStyle(c);
                }
                if (isEncryptedCell) {
                    // A cell without any permission is locked and its value is replaced with the
                    // encrypted placeholder, so the real value is not shown.
                    c.setValue(Variant.encryptVariant.toString());
                }
            }
        }

        private void cycleComparedPermType(StyleContext ctx, List<IDimMember> membs, PermissionLockController.PermTypePack remainPack) {
            membs.forEach((memb) -> {
                // Once NOPERM is reached no permission can be more restrictive, so the remaining
                // members are skipped.
                if (PermEnum.NOPERM != remainPack.getPermType()) {
                    // ctx.getEbDimPermMng must return a map for every dimension met; a null map
                    // throws at permInfo.get.
                    Map<String, Set<String>> permInfo = ctx.getEbDimPermMng(memb.getDimension().getNumber());

                    PermEnum membPerm = null;
                    int permVal = 1;
                    int emptyPermVal = 1;
                    Set<String> membPermInfo = null;
                    // Walks write, read, noperm with values 1, 2, 3 and stops at the first set
                    // holding the member. A key whose set is absent is noted as the fallback
                    // value; the last absent key wins.
                    for (String permKey : PERM_KEY_ARRAY) {
                        membPermInfo = permInfo.get(permKey);
                        if (membPermInfo != null) {
                            if (membPermInfo.contains(memb.getNumber())) {
                                membPerm = PermEnum.getPermTypeByVal(permVal);
                                break;
                            }
                        } else {
                            emptyPermVal = permVal;
                        }
                        permVal++;
                    }
                    // For example, with write = {A}, read absent and noperm = {B}, member C
                    // matches nothing and gets the value from the absent read key, which is 2. If
                    // all three sets exist and none holds the member, the value stays 1.
                    if (membPerm == null) {
                        membPerm = PermEnum.getPermTypeByVal(emptyPermVal);
                    }

                    // Keeps the larger PermEnum value, so the pack only ever moves toward more
                    // restriction.
                    if (membPerm.getValue() > remainPack.getPermType().getValue()) {
                        remainPack.setPermType(membPerm);
                    }
                }
            });
        }

        private void cacheUserDispPerms(List<String> dimNumbers, Object modelId) {
        }

        private Map<String, Long> getDimId(Object modelId, List<String> dimNum) {
            Map<String, Long> dim = new HashMap<>();
            // Maps each given dimension number in the model to its id; try-with-resources closes
            // the DataSet even when reading a row fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension"
                    , "id, number", new QFilter[]{new QFilter("number", "in", dimNum), new QFilter("model", "=", modelId)}, null)) {
                for (Row row : ds) {
                    dim.put(row.getString("number"), row.getLong("id"));
                }
            }
            return dim;
        }

        private PermEnum comparedPerm(PermEnum srcPermType, PermEnum targPermType) {
            // Returns whichever permission has the larger value; on a tie the target is returned.
            return srcPermType.getValue() - targPermType.getValue() > 0 ? srcPermType : targPermType;
        }
    }


    /**
     * 场景里的控制
     */
    private class CellLockControllerBySecne extends AbstractCellLock{
    	
        /**
         * Account number to account type for the template's model, or null when the model has no
         * accounts.
         */
        private Map<String,String> accountTypeMap ;
        /**
         * Index of the scene's change-type enum. It is set in the constructor and overwritten from
         * each cell's scenario member in lock, so the value from the last scenario member seen
         * carries over to later cells that have none.
         */
        private String dchangetype ;

    	
    	CellLockControllerBySecne(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles){
    		super(ctx, dataTable, styles);
            /*
            * 科目
            */
            accountTypeMap=getAccountType(ctx);
            // Null when the scene member has no change-type enum; that matches neither the YTD nor
            // the CurrentPeriods branch in lock.
            dchangetype = ctx.getSceneandchangetype().getSceneMemenum()==null ? null : ctx.getSceneandchangetype().getSceneMemenum().getIndex();
    	}

		@Override
		void lock(StyleContext ctx, Cell c) {

            if (!ctx.isContinueCommand()) {
                return;
            }
            
            if (c.isMdDataDomain()) {
					// isLockAll locks every data cell outright; the per-member checks run only
					// when isNeedLock is set instead.
					if(ctx.getSceneandchangetype().isLockAll()){
						setLockStyle(c);
                    } else if(ctx.getSceneandchangetype().isNeedLock()){
                         /**
                        * 1、变动类型为BFLY时锁定
                        * 2、场景是YTD 当期
                        * 3、按照科目的 损益类不可以输当期，现金流量表不可以输当期; 科目之外不管
                        */
                        String changetypeNum=ctx.getSceneandchangetype().getChangeTypeMemNum();
                        // Empty when the cell has no account member, so the account-type lookup
                        // then returns null and does not count as loss or cash flow.
                        String accountNum="";                       

                        // Row and column members override the page-level change type and set the
                        // scene type and account, so each cell is judged by its own coordinates.
                        ListIterator<IDimMember> idimmember=c.getMemberFromUserObject().listIterator();
                        while(idimmember.hasNext()){
                            IDimMember idim = idimmember.next();
                            String dimnum = idim.getDimension().getNumber();
							if(DimTypesEnum.SCENARIO.getNumber().equals(dimnum))
							{
									// Looks up the change-type index mapped to this scenario
									// member; a member missing from that map yields null.
									dchangetype =ctx.getSceneandchangetype().getSceneMem().get(idim.getNumber());
							}
                            if(DimTypesEnum.CHANGETYPE.getNumber().equals(dimnum))
                            {
									changetypeNum=idim.getNumber();
                            }
                            if(DimTypesEnum.ACCOUNT.getNumber().equals(dimnum))
                            {
                            		accountNum=idim.getNumber();
                            }                                             
                        }
                        
                        // BFLY change-type cells are always locked when isNeedLock applies.
                        if("BFLY".equals(changetypeNum)){
                        		setLockStyle(c);
                        }else if( 
                        		(  (DChangeTypeEnum.YTD.getIndex().equals(dchangetype)) && ("CurrentPeriod".equals(changetypeNum))  
								|| ((DChangeTypeEnum.CurrentPeriods.getIndex().equals(dchangetype)) && ("YTD".equals(changetypeNum)))
								) &&
                                ((DChangeTypeEnum.YTD.getIndex().equals(dchangetype) && accountTypeMap != null)
								&&(
								(AccountTypeEnum.LOSS.index.equals(accountTypeMap.get(accountNum)))
								||(AccountTypeEnum.CASHFLOW.index.equals(accountTypeMap.get(accountNum)))
								)))
                        {
                        		// The second operand also requires a YTD scene, so this lock fires
                        		// only for a YTD scene, a CurrentPeriod change type and an account
                        		// whose type is the loss or cash-flow index.
                        		setLockStyle(c);
                        }
                    }                   
                }
		}

        /**
         * 查科目类型，key:科目编码，value:科目类型
         * @param ctx
         */
        public final Map<String,String> getAccountType(StyleContext ctx)
        {
            // Loads every account member of the template's model with its number and type.
            long modelId = ctx.getTemplate().getModelId();
            QFBuilder qfBuilder=new QFBuilder();
            qfBuilder.add(new QFilter("model.id","=",modelId));
            DynamicObject[] dys = BusinessDataServiceHelper.load("epm_accountmembertree", "number,accounttype", qfBuilder.toArray());
            if(dys != null && dys.length > 0)
            {
                Map<String,String> accountTypeEnumMap = new HashMap<String,String>(16);
                for (DynamicObject dy:dys)
                {
                    // If an account number appears more than once, the last loaded type wins.
                    accountTypeEnumMap.put(dy.getString("number"),dy.getString("accounttype"));
                }
                return accountTypeEnumMap;
            }
            // Returning null instead of an empty map is why lock tests accountTypeMap for null.
            return null;
        }

	}
	


    //内报配置
    private class CellLockControllerByProcessCY extends AbstractCellLock {

        /**
         * Precomputed result for the case where process and currency are both on the page view;
         * then every cell shares one answer.
         */
        private boolean lock = false;
        private boolean isLeaf = false;
        private boolean notContainEntity = false;
        /**
         * Initialized after super(...), so this.ctx is set when the page-view map is read.
         */
        private boolean containProCur = this.ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.PROCESS.getNumber())
                && this.ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.CURRENCY.getNumber());
        private boolean notContainScheme = false;
        /**
         * Parent organization's currency number; empty when the parent is the entity dimension
         * root, and null when no currency row was found.
         */
        private String masterCY;
        private String orgNum;

        CellLockControllerByProcessCY(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);

            // The page view must contain year and period members. Otherwise these get() calls
            // throw.
            notContainEntity = !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.ENTITY.getNumber());
            // Entity leaf status is read only when an entity member is on the page view.
            isLeaf = !notContainEntity && ctx.getPageViewMemberPropsMap().get(DimTypesEnum.ENTITY.getNumber()).isLeaf;
            long modelId = ctx.getTemplate().getModelId();
            Long yearId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.YEAR.getNumber()).getId();
            Long periodId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.PERIOD.getNumber()).getId();

            // Without an entity on the page, the currency of every organization in the model is
            // cached into ctx.getOrgToCurrency for later rules and context checks.
            if (notContainEntity) {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model.id", "=", modelId);
                DynamicObjectCollection orgsCurrency = OrgCurrencyServiceHelper.getOrgsCurrency(qfBuilder.toArray(), yearId, periodId);
                for (DynamicObject cur : orgsCurrency) {
                    ctx.getOrgToCurrency().put(cur.getString("number"), cur.getString("currency.number"));
                }
            } else {
                orgNum = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.ENTITY.getNumber()).number;
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model.id", "=", modelId);
                qfBuilder.add("number", "=", orgNum);
                DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgAndParentCurrency(qfBuilder.toArray(), yearId, periodId);
                // An empty string is used when no currency record exists, so the Predicate below
                // never compares against null.
                String defaultCY = orgCurrency != null ? orgCurrency.getString("currency.number") : "";
                ctx.getOrgToCurrency().put(orgNum, defaultCY);

                // 非EC是否有配置方案
                notContainScheme = !ctx.getOrgToIsautoconvert().containsKey(orgNum) || !ctx.getOrgToIsautoconvert().get(orgNum);

                // 父级币别
                if (orgCurrency != null) {
                    // An organization whose parent is the entity root has no parent currency, so
                    // masterCY is empty and cannot match a selected currency.
                    masterCY = orgCurrency.getString("parent.number").equals(DimTypesEnum.ENTITY.getNumber()) ? "" : orgCurrency.getString("parent.currency.number");
                }

                // 是否禁用
                Predicate<String> isOneECPC = pc -> defaultCY.equals(pc);

                // Locks when the process is IRpt on a leaf entity and the selected currency is not
                // the organization's own. The currency must also equal the parent currency or pass
                // ctx.checkConvertCY for this organization.
                if (containProCur && isLeaf
                        && "IRpt".equals(ctx.getPageViewMemberPropsMap().get(DimTypesEnum.PROCESS.getNumber()).number)
                        && !isOneECPC.test(ctx.getPageViewMemberPropsMap().get(DimTypesEnum.CURRENCY.getNumber()).number)
                        && ((masterCY != null && masterCY.equals(ctx.getPageViewMemberPropsMap().get(DimTypesEnum.CURRENCY.getNumber()).number))
                        || ctx.checkConvertCY(ctx.getPageViewMemberPropsMap().get(DimTypesEnum.CURRENCY.getNumber()).number, orgNum))) {
                    lock = true;
                }
            }
        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            if (!ctx.isContinueCommand()) {
                return;
            }

            // No entity on the page, or no auto-convert scheme for the organization, disables this
            // rule for every cell.
            if (notContainEntity || notContainScheme) {
                return;
            }

            // With process and currency fixed on the page, the precomputed answer applies to every
            // cell, including cells outside the data domain.
            if (containProCur) {
                if (this.lock) {
                    setLockStyle(c);
                }
            } else {
                // Otherwise process and currency come from each cell's members, and only data
                // cells of a leaf entity are checked.
                if (isLeaf && c.isMdDataDomain() && ctx.checLockLProcessAndCurrency(c.getMemberFromUserObject(), masterCY, orgNum)) {
                    setLockStyle(c);
                }
            }
        }
    }

    public class CellControllerByProcess extends AbstractCellLock {

        /**
         * These flags record whether entity and process sit on the page view, and they choose
         * which of the four branches in lock applies.
         */
        private boolean notContainEntity = false;
        private boolean notContainPro = false;
        private boolean isLeaf = false;
        private boolean checkLockProcess = false;


        CellControllerByProcess(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);
            //  页面视图处理
            notContainEntity = !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.ENTITY.getNumber());
            notContainPro = !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.PROCESS.getNumber());
            // The entity and process page-view members are read only when the notContain flags
            // show they are present.
            isLeaf = !notContainEntity && ctx.getPageViewMemberPropsMap().get(DimTypesEnum.ENTITY.getNumber()).isLeaf;
            String processNumber = notContainPro ? null : ctx.getPageViewMemberPropsMap().get(DimTypesEnum.PROCESS.getNumber()).number;
            // With a fixed process on the page view, the process check runs once here with no
            // members and is reused for every cell.
            checkLockProcess = !notContainPro && ctx.checkLockProcess(null, processNumber);

        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            if (!ctx.isContinueCommand()) {
                return;
            }

            // Only cells in the multidimensional data domain take part in this rule.
            if (!c.isMdDataDomain()) { // 如果不是在数据区域那就跳过
                return;
            }
            // No entity on the page: the process either comes from the cell's members or is fixed
            // by the page.
            if (notContainEntity) { // 不包含实体
                if (notContainPro) {
                    // Locks when any process member on the cell fails ctx.checkLockProcess; cells
                    // without a process member stay as they are.
                    if (c.getMemberFromUserObject().stream().anyMatch((m) -> {
                        if (m.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                            return ctx.checkLockProcess(null, m.getNumber());
                        }
                        return false;
                    })) {
                        setLockStyle(c);
                    }
                } else {
                    // Page-level process result, computed in the constructor.
                    if (checkLockProcess) {
                        setLockStyle(c);
                    }
                }

            } else { // 包含实体
                if (notContainPro) {
                    if (isLeaf) {
                        // With a leaf entity but no page process, ctx.checkLockProcess receives
                        // the cell's members and an empty process number.
                        if (ctx.checkLockProcess(c.getMemberFromUserObject(), "")) {
                            setLockStyle(c);
                        }
                    }
                } else {
                    // A non-leaf entity is never locked by this rule.
                    if (isLeaf) {
                        if (checkLockProcess) {
                            setLockStyle(c);
                        }
                    }
                }
            }

        }
    }

    private class ConvertCurrencySaveController extends AbstractCellLock {

        /**
         * True when scenario, year, period or entity is missing from the page view; this rule then
         * does nothing.
         */
        private boolean notInPageView = false;
        /**
         * True when the selected currency is PC, or is the parent currency while that differs from
         * the organization's own; then every visited cell is locked.
         */
        private boolean psIsSc = false;

        ConvertCurrencySaveController(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);
            //  页面视图处理
            notInPageView = !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.SCENARIO.getNumber())
                    || !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.YEAR.getNumber())
                    || !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.PERIOD.getNumber())
                    || !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.ENTITY.getNumber());
            // The early return leaves psIsSc false, so lock also needs the notInPageView check
            // only as a guard.
            if (notInPageView) {
                return;
            }

            // 判断当前币别是否为本位币
            long modelId = ctx.getTemplate().getModelId();
            // Scenario, year, period and entity are all present here, because the constructor
            // returns early when notInPageView is set.
            long sceneId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.SCENARIO.getNumber()).getId();
            long yearId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.YEAR.getNumber()).getId();
            long periodId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.PERIOD.getNumber()).getId();
            // An organization id already held by the context takes priority over the entity member
            // on the page view.
            Long orgId = ctx.getOrgId();
            if (orgId == null) {
                orgId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.ENTITY.getNumber()).getId();
            }
            // The cast unboxes the isautoconvert entry of the rate query result, so that entry
            // must be present.
            boolean isautoconvert = (boolean)ExchangeQueryService.queryOrgRate(modelId, orgId, sceneId, yearId, periodId).get("isautoconvert");
            if(isautoconvert){
                String currencyNum = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.CURRENCY.getNumber()).number;
                boolean currencyIsNull = StringUtils.isEmpty(currencyNum);
                if (!currencyIsNull) {

                    // Both service calls are of the Throw variant and are read at once, so a
                    // missing parent or own currency does not pass silently. For example, parent
                    // CNY, own USD and selected CNY give true; own CNY as well gives false.
                    String parentC = OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId, yearId, periodId).getString("number");
                    String selfC = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId).getString("number");

                    // 当前币别是否是本位币
                    psIsSc = "PC".equals(currencyNum) || ((parentC.equals(currencyNum) && !parentC.equals(selfC)));
                }
            }
        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            // This rule ignores the stop command and the data domain, so when psIsSc is set it
            // locks every cell on the sheet.
            if (notInPageView) {
                return;
            }

            if (psIsSc) {
                setLockStyle(c);
            }
        }
    }

    public class CellLockControllerByInitPeriod extends AbstractCellLock {

        /**
         * True when the page's process member number is CS.
         */
        private boolean isProcess = false;
        /**
         * True when any of currency, entity, scenario, year, period or process is missing from the
         * page view; lock then does nothing.
         */
        private boolean existBlank = false;
        private boolean orgIsLeaf = false;
        private boolean isInitPeriod = false;
        private boolean isFirstPeriod = false;
        /**
         * True when the selected currency is EC or the entity's own currency.
         */
        private boolean isEcOrCnyCurrency = false;

        CellLockControllerByInitPeriod(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);

            // 页面视图处理。
            Map<String, StyleContext.PageViewMemberProps> props = ctx.getPageViewMemberPropsMap();
            StyleContext.PageViewMemberProps entityProps = props.get(DimTypesEnum.ENTITY.getNumber());
            StyleContext.PageViewMemberProps yearProps = props.get(DimTypesEnum.YEAR.getNumber());
            StyleContext.PageViewMemberProps periodProps = props.get(DimTypesEnum.PERIOD.getNumber());
            // existBlank only silences lock; the constructor below still runs whenever an entity
            // member is present.
            existBlank = props.get(DimTypesEnum.CURRENCY.getNumber()) == null
                    || entityProps == null
                    || props.get(DimTypesEnum.SCENARIO.getNumber()) == null
                    || yearProps == null
                    || periodProps == null
                    || props.get(DimTypesEnum.PROCESS.getNumber()) == null;

            // Computed only with an entity on the page; without one all flags stay false, and with
            // existBlank they are unused anyway.
            if (entityProps != null) {
                orgIsLeaf = entityProps.isLeaf;
                isProcess = "CS".equals(props.get(DimTypesEnum.PROCESS.getNumber()).number);
                isInitPeriod = isInitPeriod(ctx.getTemplate().getModelId(), props);  // 是否为初始期间
                isFirstPeriod = isFirstPeriod(props); // 是否为首期
                String selectCurrency = props.get(DimTypesEnum.CURRENCY.getNumber()).number; // 所选币别
                // Reuses the currency cached by CellLockControllerByProcessCY's constructor, which
                // runs earlier, and queries the service only when none was cached.
                String localCurrency = ctx.getOrgToCurrency().get(entityProps.number);  // 本位币币别
                if (localCurrency == null && yearProps != null && periodProps != null) {
                    localCurrency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(entityProps.getId(), yearProps.number, periodProps.getId()).getString("currency.number");
                }
                // 所选币别是否为EC或本位币
                isEcOrCnyCurrency = CurrencyEnum.EC.number.equals(selectCurrency) || selectCurrency.equals(localCurrency);
            }
        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            // Checked before anything else because the flags were computed for a complete page
            // view.
            if (existBlank) { // 防止页面视图下移动行列时选择的维度不全的情况。
                return;
            }

            if (!c.isMdDataDomain()) {
                return;
            }

            String changetypeNum = null;
            // Only the first change-type member on the cell counts; a cell without one has a null
            // number and is left alone.
            ListIterator<IDimMember> idimmember = c.getMemberFromUserObject().listIterator();
            while (idimmember.hasNext()) {
                IDimMember idim = idimmember.next();
                String dimnum = idim.getDimension().getNumber();
                if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimnum)) {
                    changetypeNum = idim.getNumber();
                    break;
                }
            }
            // 1. 只有是期初余额单元格才需要考虑锁定问题
            // 2. 当前组织为叶子节点，此时应该只锁定BOP成员下的所有单元格
            // 3. 当前组织为非叶子节点，如果流程成员为CS 且 所选择的币别为EC或者本位币 且 该期间属于初始化年度 且 非初始化首期
            //    就释放BOP成员的相关锁定
            if (orgIsLeaf && "BOP".equals(changetypeNum) && (!isEcOrCnyCurrency
                    || !isInitPeriod || isFirstPeriod
                    || (c.getMemberFromUserObject().stream().anyMatch(m ->
                    ctx.contrainsNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber() + "|" + m.getNumber())
            )))) {
                // A leaf organization locks its BOP cells unless the currency is EC or local, the
                // period is an initial one but not the first, and every member is a leaf.
                setLockStyle(c);
            }
            // A non-leaf organization on process CS, with EC or local currency, an initial but not
            // first period and only leaf members, has its BOP cells unlocked. This undoes locks
            // set by earlier rules, since this rule does not check the stop command.
            if (!orgIsLeaf && isProcess && isEcOrCnyCurrency && isInitPeriod && !isFirstPeriod && "BOP".equals(changetypeNum)
                    && (c.getMemberFromUserObject().stream().noneMatch(m ->
                    ctx.contrainsNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber() + "|" + m.getNumber())))) {
                removeLockStyle(c);
            }
        }

        private boolean isInitPeriod(long modelId, Map<String, StyleContext.PageViewMemberProps> props) {
            long orgId = props.get(DimTypesEnum.ENTITY.getNumber()).getId();
            long scenarioId = props.get(DimTypesEnum.SCENARIO.getNumber()).getId();
            String selectYearNum = props.get(DimTypesEnum.YEAR.getNumber()).number;
            long selectPeriodId;
            // Falls back to the period id in the context's common filter when the page view has no
            // period member; that value must then be a Long for the cast.
            if (props.containsKey(DimTypesEnum.PERIOD.getNumber())) {
                selectPeriodId = props.get(DimTypesEnum.PERIOD.getNumber()).getId();
            } else {
                selectPeriodId = (long) ctx.getCommonIdFilter().get(DimTypesEnum.PERIOD);
            }
            // The year goes to InitPeriodServiceHelper.isInitPeriod by number, while organization,
            // scenario and period go by id.
            return InitPeriodServiceHelper.isInitPeriod(modelId, orgId, scenarioId, selectYearNum, selectPeriodId);
        }

        private boolean isFirstPeriod(Map<String, StyleContext.PageViewMemberProps> props) {
            String periodNum;
            // Uses the same period fallback as isInitPeriod, but reads the member number from the
            // common number filter.
            if (props.containsKey(DimTypesEnum.PERIOD.getNumber())) {
                periodNum = props.get(DimTypesEnum.PERIOD.getNumber()).number;
            } else {
                periodNum = (String) ctx.getCommonNumFilter().get(DimTypesEnum.PERIOD);
            }
            // PeriodUtils.isFirstPeriod decides from the period number alone.
            return PeriodUtils.isFirstPeriod(periodNum);
        }
    }


    /**
     * 当录入工作台或者联查来的“禁用”轨迹锁定
     */
    public class CellLockControllerByAuditTrail extends AbstractCellLock {
        /**
         * Set from the page view's audit-trail member; used only when the page view has such a
         * member.
         */
        private boolean isAMD = false; // 是否为禁用逻辑状态：自动记账AutoJournal，手动调整ManualJournal，数据采集DataCollection

        CellLockControllerByAuditTrail(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);

            String auditTrailMemberNumber = ctx.getAuditTrailMemberNumber();

            // An empty page audit-trail member leaves isAMD false and moves the decision to each
            // cell's members in lock.
            if (StringUtils.isNotEmpty(auditTrailMemberNumber)) {
                isAMD = ("AutoJournal".equals(auditTrailMemberNumber)
                        || "ManualJournal".equals(auditTrailMemberNumber)
                        || "DataCollection".equals(auditTrailMemberNumber)
                );
            }
        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            if (!ctx.isContinueCommand()) {
                return;
            }

            // 不是数据域的进入
            if (!c.isMdDataDomain()) {
                return;
            }

            // 页面视图没选分录轨迹维度时（联查，集合选取，命令不能开放），通过单元格列表维度选中的禁用轨迹成员
            if (!StringUtils.isNotEmpty(ctx.getAuditTrailMemberNumber())) {
                // Takes the first audit-trail member on the cell; a cell with none gets null,
                // matches none of the three numbers, and is not locked.
                String auditTrailMemberNumber = null;
                ListIterator<IDimMember> idimmember = c.getMemberFromUserObject().listIterator();
                while (idimmember.hasNext()) {
                    IDimMember idim = idimmember.next();
                    String dimnum = idim.getDimension().getNumber();
                    if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimnum)) {
                        auditTrailMemberNumber = idim.getNumber();
                        break;
                    }
                }

                // Only AutoJournal, ManualJournal and DataCollection lock a cell; any other member
                // returns without locking.
                if (!"AutoJournal".equals(auditTrailMemberNumber)
                        && !"ManualJournal".equals(auditTrailMemberNumber)
                        && !"DataCollection".equals(auditTrailMemberNumber)
                ) {
                    return;
                }
                setLockStyle(c);
                return;
            }

            // 页面选中的禁用分录轨迹
            if (isAMD) {
                // With an audit-trail member on the page, the same answer applies to every data
                // cell.
                setLockStyle(c);
            }
        }
    }


    //折算汇率EC和PC的单元格禁用
    private class CellLockEcAndPc extends AbstractCellLock {
        /**
         * First flag from ctx.checkPageViewCurrencyStatus; when true, every cell this rule reaches
         * is locked.
         */
        private boolean issubmit0 = false;
        /**
         * Second flag from the same call; when true, the per-cell currency check is skipped, so
         * only issubmit0 can lock.
         */
        private boolean isstop = false;

        CellLockEcAndPc(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);

            long modelId = ctx.getTemplate().getModelId();
            // The status check runs once per rule object; the array must have at least two
            // entries.
            boolean[] bool = ctx.checkPageViewCurrencyStatus(ctx, modelId);

            issubmit0 = bool[0];
            isstop = bool[1];
        }

        /**
         * 如果币别的页面视图被启停或提交了，那么单元格全禁用
         * 如果币别的页面视图沒有被启停且沒有被提交，那么再判断当前所选币别是否被启停或提交
         *
         * @param ctx
         * @param c
         */
        @Override
        void lock(StyleContext ctx, Cell c) {
            if (!ctx.isContinueCommand()) {
                return;
            }
            // No data-domain check is made here, so any non-stopped cell can be locked, and the
            // per-cell check goes to ctx.checkRowColCurrencyStatus.
            if (issubmit0 || (!isstop && ctx.checkRowColCurrencyStatus(c, ctx, ctx.getTemplate().getModelId()))) {
                setLockStyle(c);
            }
        }

    }

    private class CellLockControllerByChangeType extends AbstractCellLock {

        /**
         * Model parameter read once; it only decides whether BFLY cells are unlocked.
         */
        private boolean canEdit = false;

        CellLockControllerByChangeType(StyleContext ctx, Map<String, Map<String, Object>> dataTable, Map<Object, Object> styles) {
            super(ctx, dataTable, styles);
            // The parameter is looked up by the model id held in the context.
            canEdit = ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM001");
        }

        @Override
        void lock(StyleContext ctx, Cell c) {
            // Applies only when the context reports isCsl; otherwise every cell keeps what earlier
            // rules set.
            if (!ctx.isCsl()) {
                return;
            }
            if (c.isMdDataDomain()) {
                // The page-level change type is the default; the first change-type member on the
                // cell replaces it.
                String changetypeNum = ctx.getSceneandchangetype().getChangeTypeMemNum();

                ListIterator<IDimMember> idimmember = c.getMemberFromUserObject().listIterator();
                while (idimmember.hasNext()) {
                    IDimMember idim = idimmember.next();
                    String dimnum = idim.getDimension().getNumber();
                    if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimnum)) {
                        changetypeNum = idim.getNumber();
                        break;
                    }
                }
                // BFLY cells are unlocked only when the model parameter allows it; otherwise they
                // keep any lock from earlier rules, such as the BFLY lock in
                // CellLockControllerBySecne.
                if ("BFLY".equals(changetypeNum)) {
                    if (canEdit) {
                        removeLockStyle(c);
                    }
                }  else {
                    // Same dimensionNumber|memberNumber check as CellLock, so non-leaf or label
                    // members keep their lock.
                    boolean isNotAllLeaf = c.getMemberFromUserObject().stream().anyMatch(m -> ctx.contrainsNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber()+"|"+m.getNumber()));
                    // Outside view mode, a data cell with only leaf members is unlocked. As the
                    // last rule, which never reads the stop command, this overrides locks that
                    // every earlier rule set on that cell.
                    if(!ctx.isView()&& !isNotAllLeaf){
                        removeLockStyle(c);
                    }
                }
            }
        }
    }
}
