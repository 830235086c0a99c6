/*
 * Serves the spreadsheet lookup (F7) drop-down and maintains cell state on a spread Book.
 * spreadF7lookUpData builds a name-or-number "like" query over a member entity, reads one page of
 * rows, optionally trims them to a year and period version, and pushes them to the client spread
 * control through setLookupData. The two remaining helpers walk a Book or a Sheet range and apply
 * a per-cell action.
 */
package kd.epm.eb.budget.formplugin.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.ebBusiness.util.AccountVersioningUtil;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Book;
import kd.epm.eb.ebSpread.domain.view.Sheet;

public class SpreadUtils {

    /**
     * Model, enabled flag and dimension number always restrict the query; filtdetail, yearNum and
     * periodId may be null, and the version step then is skipped.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, final LookUpDataArgs args, long modelId, QFilter filtdetail, String yearNum, String periodId) {
        ORM orm = ORM.create();
        // getLeft and getRight wrap the trimmed search text, so the same pattern is matched
        // against both name and number and the two filters are OR-ed below.
        QFilter filtname = new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtnumber = new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtmodel = new QFilter("model", "=", modelId);
        QFilter filtenable = new QFilter("enable", "=", "1");
        QFilter filtdim = new QFilter("dimension.number", "=", dimNum);

        // Page size falls back to 20 rows when the lookup arguments give no end count.
        int top = 20;
        if (StringUtils.isNotBlank(args.getCountEnd())) {
            top = args.getCountEnd();
        }

        QFilter filtpermisson = SpreadUtils.getPermissonFilter(entityNum, dimNum, modelId);

        QFilter shareTypeFilter = null;
        // The storage type exclusion is added only for entities that carry the share field.
        if (DataEntityUtils.isIncludeShareField(entityNum)){
            shareTypeFilter = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        // Rows come sorted by number and capped at top, so a lookup returns at most one page of
        // id, number and name.
        DataSet ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name", new QFilter[]{filtname.or(filtnumber), filtmodel, filtenable, filtpermisson, shareTypeFilter, filtdetail, filtdim}, "number", top);
        // The start offset is one less than getCountStart, so a count start of 1 reads from offset
        // 0.
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);

        // Version trimming runs only when both year and period are given and only for the entity
        // and account member trees; for accounts, periodId must parse as a long or Long.parseLong
        // throws NumberFormatException.
        if (StringUtils.isNotBlank(yearNum) && StringUtils.isNotBlank(periodId)){
            if ("epm_entitymembertree".equals(entityNum)){
                EntityVersioningUtil.filterVersionOrgTree(queryCollection, String.valueOf(modelId), yearNum, periodId) ;
            } else if ("epm_accountmembertree".equals(entityNum)){
                AccountVersioningUtil.filterVersionAccountTree(queryCollection , modelId , yearNum ,  Long.parseLong(periodId));
            }

        }

        Map<String, Object> data = new HashMap();
        List<Object> arrs = new ArrayList();
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while (iterator.hasNext()) {
            // Each row is sent as a three-element list in the fixed order id, number, name, all as
            // strings.
            List arr = new ArrayList();
            DynamicObject dynamicObject = iterator.next();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);

        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        // The r and c values from the arguments are echoed back so the client can place the list
        // on the cell that asked for it.
        clientViewProxy.invokeControlMethod(spreadKey, "setLookupData", new Object[]{data});
    }

    /**
     * Lookup with no detail filter and no version trimming.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, final LookUpDataArgs args, long modelId) {
        spreadF7lookUpData(clientViewProxy, spreadKey, entityNum, dimNum, args, modelId, null, null, null);
    }

    private static QFilter getPermissonFilter(String entityName, String dimNum, Object modelid) {
        return null;
    }

    /**
     * Clears the change flag on cells of every sheet: with isOnlyMdDomain false every cell is
     * reset, with true only cells in the md data domain.
     */
    public static void updateCellOnUnchangeState(Book book, boolean isOnlyMdDomain) {
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells((cell) -> {
                if (isOnlyMdDomain && cell.isMdDataDomain() || !isOnlyMdDomain) {
                    cell.setChangeVal(false);
                }
            });
        }
    }

    /**
     * area must hold a colon, such as a start and end reference, or reading splitArr[1] throws
     * ArrayIndexOutOfBoundsException; the second element of each converted position is passed
     * first, then the first element.
     */
    public static void cleanCellInfoBySpecifiedArea(Sheet sheet, String area, Consumer<Cell> s)  {
        String[] splitArr = area.split(":");
        int[] from = ExcelUtils.pos2XY(splitArr[0]);
        int[] end = ExcelUtils.pos2XY(splitArr[1]);
        sheet.iteratorRangeCells(from[1], end[1], from[0], end[0], s);
    }
}
