/*
 * Switches a batch of dimension members to stored storage in one metadata alter command.
 * syncStoredCalc checks its arguments and builds a Member-type MetadataCommandInfo owned by the
 * cube-and-dimension name. It adds one MemberMetadataItem per member number with storage type
 * Stored, attaches trace information, then runs the command with executeNonQuery.
 */
package kd.epm.eb.common.shrek.service.impl;

import java.util.Collection;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.service.interfaces.IShrekVerify;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;

public class StoredCalc implements IShrekVerify {

    /**
     * 删除动态公式成员并设置为成员为存储计算类型
     *
     * @param conn shrek 连接对象
     * @param cubeNumber shrek 模型编码
     * @param dimension shrek 维度编码
     * @param members 需要设置为存储计算的成员
     */
    public void syncStoredCalc(OlapConnection conn, String cubeNumber, String dimension, Collection<Member> members) {
        // A null connection is wrapped into a one-element array and rejected with
        // NullPointerException.
        verifyElement(conn);
        verifyDimensions(dimension);
        // Throws for a null or empty collection and for any member whose number is empty.
        verifyMembers(members);
        if(members.size() == 0){
            // 成员无
            return;
        }

        MetadataCommandInfo meta = new MetadataCommandInfo();

        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        // The owner is the cube and dimension joined by a dot, for example "C1" and "Entity" give
        // "C1.Entity".
        meta.setOwnerUniqueName(cubeNumber + '.' + dimension);

        final List<MetadataItem> items = meta.getItems();
        for(Member member : members) {
            // Members are identified to the store only by their number.
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber());
            item.setStorageType(MemberStorageTypes.Stored);
            items.add(item);
        }
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        // The command is sent only when at least one item was added.
        if(!items.isEmpty()){
            OlapCommand command = new OlapCommand(conn, meta);
            command.executeNonQuery();
        }
    }

}
