/*
 * Converts between BGCell and two other shapes: cells of a BOS MdxResult, and Object[] rows with
 * the value in slot 0 followed by members in a given dimension order. The MdxResult path maps each
 * cell member's dimension from short number to full number. It then fills dimensions the cell
 * lacks from the fixed members. toArray and the row-based of use the same layout, while ofDistinct
 * reads rows that have no value slot.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.epm.eb.common.cache.impl.AbstractDimension;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Helper Tool for BOS ECube MdxResult
 *
 */
public class BGCells {

    public static List<BGCell> of(MdxResult rst, List<FixMember> fixMembers, List<Dimension> dimensionList){
        List<BGCell> list = Lists.newArrayList();
        Iterator<Cell> ite = rst.getCellIterator();

        // Collectors.toMap throws IllegalStateException on duplicate keys, so two dimensions
        // sharing a short number fail the whole conversion.
        Map<String, String> shortMap = dimensionList.stream().collect(Collectors.toMap(AbstractDimension::getShortNumber,
                BaseCache::getNumber));

        List<String> dims=dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // Likewise, two fixed members for one dimension make this throw.
        Map<String,String> fixMemberCollect=fixMembers.stream().collect(Collectors.toMap(k->k.getDimNumber(),v->v.getMemberNumber()));
        while (ite.hasNext()) {
            Cell cell = ite.next();
            list.add(of(cell,fixMemberCollect,shortMap,dims));
        }

        return list;
    }

    public static BGCell of(Cell cell, Map<String,String> fixMembers, Map<String, String> shortMap, List<String> dims) {
        Member[] members = cell.getMemberContext();

        // Keys are full dimension numbers looked up through shortMap; a dimension whose short name
        // is absent from shortMap gets a null key.
        Map<String, String> mdxCellCollect = Stream.of(cell.getMemberContext())
                .collect(Collectors.toMap(k -> shortMap.get(k.getDimension().getName()), OlapElement::getName));

        Map<String, String> memberMap = Maps.newLinkedHashMapWithExpectedSize(members.length);

        // Looping over dims gives memberMap the dimensionList order and an entry for every
        // dimension. For example, with dims [Entity, Account], a cell holding only Account=A1 and
        // fixed Entity=E1, the result is {Entity=E1, Account=A1}. A dimension that is neither on
        // the cell nor fixed maps to null.
        for (String dim : dims) {
            String number = mdxCellCollect.get(dim);

            if (StringUtils.isEmpty(number)) {
                number = fixMembers.get(dim);
            }
            memberMap.put(dim, number);
        }

        return new BGCell(memberMap, cell.getValue());
    }

    public static Object[] toArray(BGCell cell, List<String> writeDims) {
        // For writeDims [Entity, Account] and value 100, the row is {100, E1, A1}.
        Object[] values = new Object[writeDims.size() + 1];
        values[0] = cell.getValue();

        Map<String, String> memberMap = cell.getMemberMap();
        for (int i = 0; i < writeDims.size(); i++) {
            String dimNumber = writeDims.get(i);
            values[i + 1] = memberMap.get(dimNumber);
        }

        return values;
    }

    public static  BGCell of(Object[] row, List<String> selectDims) {
        Map<String, String> memberMap = Maps.newLinkedHashMapWithExpectedSize(selectDims.size());

        Object value = row[0];

        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            // Member slots start at index 1, after the value; a null slot makes toString throw.
            memberMap.put(dimNumber, row[i + 1].toString());
        }

        return new BGCell(memberMap, value);
    }

    public static  BGCell ofDistinct(Object[] row, List<String> selectDims) {
        Map<String, String> memberMap = Maps.newLinkedHashMapWithExpectedSize(selectDims.size());

        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            // These rows carry no value slot, so members start at index 0 and the cell's value is
            // null.
            memberMap.put(dimNumber, row[i].toString());
        }

        return new BGCell(memberMap, null);
    }


}
