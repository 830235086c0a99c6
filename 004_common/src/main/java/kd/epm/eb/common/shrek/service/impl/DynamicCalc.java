/*
 * Builds and sends one OLAP alter command that sets the storage type and aggregation formula of
 * members in one cube dimension. The first overload creates the command and shares the cube's
 * existing member set. It then calls the per-member overload, which marks leaves as stored with no
 * factors and parents as dynamic calc, or dynamic calc and stored when their level is in the cube
 * parameters. For a parent, the third overload rebuilds the factor list from its children. The
 * command runs only when items were produced, and a failure is logged rather than thrown.
 */
package kd.epm.eb.common.shrek.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.service.interfaces.IDynamicCalc;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

public class DynamicCalc implements IDynamicCalc {

    private static final Log log = LogFactory.getLog(DynamicCalc.class);

    @Override
    public void syncDynamicCalc(Model model, OlapConnection conn, String cubeNumber, String dimension, Collection<Member> members) {
        verifyElement(conn);
        verifyDimensions(dimension);
        verifyMembers(members);
        // With an empty collection there is nothing to alter, so neither the existence query nor
        // the command is issued.
        if (members.size() == 0) {
            return;
        }
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        // The owner is the dimension inside the cube: cube "C1" and dimension "Entity" give
        // "C1.Entity".
        meta.setOwnerUniqueName(cubeNumber + "." + dimension);
        ShrekParamUtils.CubeParams cubeParams = null;
        // Cube parameters are read only for the entity dimension. For any other dimension
        // cubeParams stays null, so no parent there can become DynamicCalcAndStored.
        if (SysDimensionEnum.Entity.getNumber().equals(dimension)) {
            //TODO 模型参数重名?
            cubeParams = ShrekParamUtils.getCubeParamsByCache(model.getId());
            if (cubeParams != null && cubeParams.hasDynamicStore()) {
                meta.getProperties().set("enabledDS", "true");
            }
        }
        // The cube's member numbers are fetched once and reused for every member. The factor
        // builder checks lowercased child numbers against this set, so children missing from the
        // cube are left out of formulas.
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);
        List<MetadataItem> items = meta.getItems();
        // Child filtering by dataset is switched on only for the account dimension of models where
        // isModelByEB is false.
        boolean isAccount = !model.isModelByEB() && SysDimensionEnum.Account.getNumber().equals(dimension);
        for (Member member : members) {
            syncDynamicCalc(dimension, member, isAccount, existMember, items, cubeParams);
        }
        if (!items.isEmpty()) {
            ShrekIdCodeUtils.setTraceInfo(meta, null);
            OlapCommand command;
            try {
                command = new OlapCommand(conn, meta);
                command.executeNonQuery();
            } catch (Exception e1) {
                log.error(e1);
            }
        }
    }

    @Override
    public void syncDynamicCalc(String dimension, Member member, boolean needCheckDataset, Set<String> existMember, List<MetadataItem> items, ShrekParamUtils.CubeParams cubeParams) {
        // A null member or item list adds nothing, so no item is produced for that member.
        if (member == null || items == null) {
            return;
        }
        MemberMetadataItem item = new MemberMetadataItem(member.getNumber());
        // A leaf holds its own data: it is stored, and its factors are set to an empty list so
        // that no formula remains.
        if (member.isLeaf()) {
            item.setStorageType(MemberStorageTypes.Stored);
            item.setFactors(Collections.emptyList());
        } else {
            // A parent whose level is in the configured levels is both computed and stored. With
            // levels {2, 3}, a parent at level 2 gets DynamicCalcAndStored and one at level 4 gets
            // DynamicCalc.
            if (cubeParams != null && cubeParams.getLevels() != null && cubeParams.getLevels().contains(member.getLevel())) {
                item.setStorageType(MemberStorageTypes.DynamicCalcAndStored);
                item = this.syncDynamicCalc(dimension, member, item, existMember, needCheckDataset);
            } else {
                item.setStorageType(MemberStorageTypes.DynamicCalc);
                item = this.syncDynamicCalc(dimension, member, item, existMember, needCheckDataset);
            }
        }
        ((List) items).add((Object) item);
    }

    @Override
    public MemberMetadataItem syncDynamicCalc(String dimension, Member member, MemberMetadataItem item, Set<String> existMembers, boolean needCheckDataset) {
        // With nothing to fill, the given item is returned unchanged.
        if (member == null || item == null) {
            return item;
        }
        // True when the member number equals the dimension number; children of that member skip
        // the dataset check below.
        boolean isRoot = dimension.equals(member.getNumber());
        //只有动态和动静混合节点需要初始化公式;
        List<AggFactorMetadataItem> aggItems = Lists.newArrayListWithCapacity(member.getChildren().size());
        Set<String> existChild = Sets.newHashSetWithExpectedSize(member.getChildren().size());
        for (int i = 0, in = member.getChildren().size(); i < in; i++) {
            //需要过滤掉其他科目的.
            Member _child = member.getChildren().get(i);
            // The lookup uses the lowercased child number. A null existMembers turns this filter
            // off and lets every child through.
            if (existMembers != null && !existMembers.contains(_child.getNumber().toLowerCase())) {
                continue;
            }
            //科目根节点不过滤
            if (!isRoot && needCheckDataset && !_child.getDatasetId().equals(member.getDatasetId())) {
                continue;
            }
            //科目表同数字成员过滤
            if (!existChild.add(_child.getNumber())) {
                // The first child with a given number wins, and later ones are skipped. This check
                // is case-sensitive, unlike the existence check above.
                continue;
            }
            // A child marked to skip consolidation is left out of the formula entirely rather than
            // added with a zero weight.
            AggOperators _operator = getOperator(_child);
            // todo 标注打标
            if (_operator.equals(AggOperators.NoConsolidationInCurrentDimension)) {
                continue;
            }
            aggItems.add(new AggFactorMetadataItem(_child.getNumber(), _operator));
        }
        //不为空则替换否则删除;
        if (!aggItems.isEmpty()) {
            item.repairFactors(aggItems);
        } else {
            item.setFactors(aggItems);
        }
        return item;
    }


    /**
     * Maps the member's aggregation sign to an OLAP operator: add gives PLUS, subtract gives
     * SUBTRACT, and skip gives no consolidation. A null member, a null aggType or any other sign
     * falls back to PLUS.
     */
    private AggOperators getOperator(Member member) {
        if (member == null) {
            return AggOperators.PLUS;
        }
        String aggType = member.getAggType();
        if (AggOprtEnum.ADD.getSign().equals(aggType)) {
            return AggOperators.PLUS;
        } else if (AggOprtEnum.SUBSTRACT.getSign().equals(aggType)) {
            return AggOperators.SUBTRACT;
        } else if (AggOprtEnum.SKIP.getSign().equals(aggType)) {
            return AggOperators.NoConsolidationInCurrentDimension;
        } else {
            return AggOperators.PLUS;
        }
    }

}
