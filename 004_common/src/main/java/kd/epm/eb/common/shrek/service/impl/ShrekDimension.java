/*
 * Keeps an OLAP cube's dimensions and members in step with the model cache by sending create, drop
 * and alter metadata commands over the given connection. Dimension creation and removal check each
 * dimension's existence before sending a command. updateDimension takes members from the cache,
 * adds the ones the cube lacks by a lower-cased number match, optionally resyncs formulas and then
 * alters member metadata. The analysis-view methods first check the view record (usage "1", same
 * model), then compare its members with its base view and sibling views to decide what to add or
 * drop.
 */
package kd.epm.eb.common.shrek.service.impl;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.service.interfaces.IShrekDimension;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ShrekDimension implements IShrekDimension {

    @Override
    public boolean createDimension(OlapConnection conn, String cubeNumber, List<Dimension> dimensions) {
        verifyElement(conn);
        verifyCube(cubeNumber);
        verifyDimensions(dimensions);
        Set<String> dimNumbers = ShrekServiceFactory.SHREK_METADATA.getProperties(conn, cubeNumber, "", true);
        dimensions = dimensions.stream().filter(d -> !dimNumbers.contains(d.getNumber())).collect(Collectors.toList());
        if (dimensions.isEmpty()) {
            return true;
        }
        MetadataCommandInfo meta = null;
        OlapCommand command = null;
        for (Dimension dimension : dimensions) {
            // Each remaining dimension is checked again for existence just before its create
            // command, so one already present in the cube is skipped rather than created twice.
            if (!existDimension(conn, cubeNumber, dimension.getNumber())) {
                meta = new MetadataCommandInfo();
                meta.setAction(CommandTypes.create);
                meta.setMetadataType(MetadataTypes.Dimension);
                meta.setName(dimension.getNumber());
                meta.setOwnerUniqueName(cubeNumber);
                SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
                // Ordinary dimensions and InternalCompany default to the dimension's none-member
                // number; any other system dimension defaults to a member named like the dimension
                // itself, so a system dimension numbered X gets default member X.
                if (sysDimensionEnum == null || sysDimensionEnum == SysDimensionEnum.InternalCompany) {
                    meta.setDefaultMemberName(dimension.getNoneNumber());
                } else {
                    meta.setDefaultMemberName(dimension.getNumber());
                }
                // Trace information is attached to the metadata before the command is built from
                // it and executed immediately, one dimension at a time.
                ShrekIdCodeUtils.setTraceInfo(meta, null);
                command = new OlapCommand(conn, meta);
                command.executeNonQuery();
            }
        }
        return true;
    }

    @Override
    public boolean dropDimension(OlapConnection conn, String cubeNumber, String... dimensions) {
        verifyElement(conn);
        verifyCube(cubeNumber);
        verifyDimensions(dimensions);
        MetadataCommandInfo meta = null;
        OlapCommand command = null;
        for (String dimension : dimensions) {
            if (existDimension(conn, cubeNumber, dimension)) {
                meta = new MetadataCommandInfo();
                meta.setAction(CommandTypes.drop);
                meta.setMetadataType(MetadataTypes.Dimension);
                meta.setName(dimension.trim());
                meta.setOwnerUniqueName(cubeNumber);
                ShrekIdCodeUtils.setTraceInfo(meta, null);
                command = new OlapCommand(conn, meta);
                command.executeNonQuery();
            }
        }
        return true;
    }

    @Override
    public boolean existDimension(OlapConnection conn, String cubeNumber, String dimension) {
        Map<String, String> meta = ShrekServiceFactory.SHREK_METADATA.getMetaData(conn, cubeNumber, dimension, false);
        return Boolean.parseBoolean(meta.get("exist"));
    }

    @Override
    public void updateDimension(Model model, OlapConnection conn, String cubeNumber, String dimNumber, IModelCacheHelper modelCache, Map<String, Member> oldMembers, Dataset dataset, ShrekConfig config, LogStats stats, boolean isNeedUpdateAll) {
        Long viewId = modelCache.getViewByDataSetAndDimNumber(dataset.getId(), dimNumber);
        List<Member> members;
        // A null or zero view id means no view is bound to this dataset and dimension, so all
        // members of the dimension are taken from the cache.
        if (viewId == null || viewId == 0) {
            members = modelCache.getMembers(dimNumber);
        } else {
            members = modelCache.getMembers(viewId, dimNumber);
        }
        // For a model not built by EB, the account dimension keeps only this dataset's members,
        // and the account root found before that filter is re-added as a clone whose children are
        // also filtered to the dataset.
        if (!model.isModelByEB() && SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            // 附加全局科目树
            Optional<Member> first = members.stream().filter(m -> SysDimensionEnum.Account.getNumber().equals(m.getNumber())).findFirst();
            members = members.stream().filter(m -> dataset.getId().equals(m.getDatasetId())).collect(Collectors.toList());
            if (first.isPresent()) {
                Member rootMember = first.get();
                List<Member> children = rootMember.getChildren();
                children = children.stream().filter(m -> dataset.getId().equals(m.getDatasetId())).collect(Collectors.toList());
                // The filtered children go onto the clone so that the root object returned by the
                // cache does not get the filtered list.
                rootMember = (Member) rootMember.clone();
                rootMember.setChildren(children);
                members.add(rootMember);
            }
        }
        // The cube's existing members are matched by lower-cased number, and this set is also
        // updated as the loop below adds members.
        Set<String> olapExistMembers = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimNumber, true);
        //列出需要额外新增的数据成员.
        List<Member> neeAdd = new ArrayList<>(members.size());

        for (Member member : members) {
            // "创建差异，新增成员" ，判断不存在成员，直接添加
            if (olapExistMembers.add(member.getNumber().toLowerCase())){
                neeAdd.add(member);
            }
        }
        stats.addInfo("needAddMember:" + neeAdd.stream().map(Member::getNumber).collect(Collectors.toList()));
        if (CollectionUtils.isNotEmpty(neeAdd)) {
            ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimNumber, viewId,
                    neeAdd, config);
        }
        // When a full update is requested, formulas are resynced for every member, with the
        // dynamic-calc path chosen when the config's default storage type is DynamicCalc and the
        // stored-calc path otherwise.
        if (isNeedUpdateAll) {
            if (MemberStorageTypes.DynamicCalc.equals(config.getDefaultStorageType())) {
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(model, conn, cubeNumber, dimNumber, members);
            } else {
                ShrekServiceFactory.STOREDCALC.syncStoredCalc(conn, cubeNumber, dimNumber, members);
            }
        }
        // Null members are dropped, and all member numbers in their original case, not only the
        // new ones, are passed to alterMember.
        Set<String> memberNumbers = members.stream().filter(Objects::nonNull).map(m -> m.getNumber()).collect(Collectors.toSet());
        //更新部分元数据
        ShrekServiceFactory.SHREK_MEMBER.alterMember(conn, cubeNumber, dimNumber, memberNumbers);
    }

    @Override
    public void updateAnalyzeViewDimension(Model model, OlapConnection conn, Dataset dataset, String cubeNumber,
                                           String dimNumber, @NotNull Long analyzeViewId, IModelCacheHelper modelCache,
                                           ShrekConfig config, LogStats stats) {
        Preconditions.checkArgument(IDUtils.isNotNull(analyzeViewId), "analyzeViewId is null.");
        // When the dataset's cube does not exist the method returns without reading the view or
        // changing anything.
        if (!ShrekOlapServiceHelper.existCube(model, dataset)) {
            return;
        }
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(analyzeViewId, "eb_dimensionview");
        // The view record must exist, have usage "1" and belong to this model; otherwise a
        // KDBizException is thrown before any cube change.
        if (doj == null || !"1".equals(doj.getString("usage"))) {
            throw new KDBizException("the viewId is not analyzeView," + analyzeViewId);
        }
        if (!model.getId().equals(doj.getLong("model.id"))) {
            throw new KDBizException(String.format("the viewId is not this model,view:%s,model:%s", analyzeViewId, model.getId()));
        }
        Set<String> olapExistMembers = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimNumber, true);
        List<Member> analyzeMembers = modelCache.getMembers(analyzeViewId, dimNumber);
        List<Member> needAdd = new ArrayList<>(16);
        for (Member analyzeMember : analyzeMembers) {
            // Members to add are chosen against the full cube member set, before that set is
            // trimmed for deletion below.
            if (!olapExistMembers.contains(analyzeMember.getNumber().toLowerCase())) {
                //需要添加的成员
                needAdd.add(analyzeMember);
            }
        }
        long baseviewId = doj.getLong("baseview.id");
        List<Member> _members = modelCache.getMembers(baseviewId, dimNumber);
        Set<String> baseViewMembers = _members.stream().map(member -> member.getNumber().toLowerCase()).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Whatever remains after removing base-view members and the members of every analysis view
        // under that base, this one included, is dropped; e.g. cube {a,b,x}, base {a}, analysis
        // views {b} leaves {x} to drop.
        olapExistMembers.removeAll(baseViewMembers);
        //删除 分析视图底下的分析视图成员
        List<Long> analyzeViewIds = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(baseviewId);
        for (Long viewId : analyzeViewIds) {
            _members = modelCache.getMembers(viewId, dimNumber);
            Set<String> analyzeViewMembers = _members.stream().map(member -> member.getNumber().toLowerCase()).collect(Collectors.toSet());
            olapExistMembers.removeAll(analyzeViewMembers);
        }

        // Deletion runs before creation, and both are logged to stats only when there is something
        // to do.
        if (!olapExistMembers.isEmpty()) {
            stats.addInfo("needDeleteMember:" + olapExistMembers);
            ShrekServiceFactory.SHREK_MEMBER.dropMembers(conn, cubeNumber, dimNumber, olapExistMembers, modelCache);
        }
        if (CollectionUtils.isNotEmpty(needAdd)) {
            stats.addInfo("needAddMember:" + needAdd.stream().map(Member::getNumber).collect(Collectors.toList()));
            //TODO 待确认，是否需要修改公式
            ShrekConfig _config = ShrekConfigServiceHelper.getStoredConfig();
            ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimNumber, analyzeViewId, needAdd, _config);
        }
        // The passed config still decides formula handling: under DynamicCalc only analysis
        // members whose lower-cased number is absent from the base view get their formulas synced.
        if (MemberStorageTypes.DynamicCalc.equals(config.getDefaultStorageType())) {
            //对比主视图成员，查询需要修改公式的分析视图成员(剔除主视图已有的分析视图成员)
            Set<Member> needUpdate = new HashSet<>(16);
            for (Member analyzeMember : analyzeMembers) {
                if (!baseViewMembers.contains(analyzeMember.getNumber().toLowerCase())) {
                    needUpdate.add(analyzeMember);
                }
            }
            if (!needUpdate.isEmpty()) {
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(model, conn, cubeNumber, dimNumber, needUpdate);
            }
        }
    }

    @Override
    public void dropAnalyzeDimension(OlapConnection conn, Model model, String cubeNumber,
                                     String dimNumber, Long analyzeViewId, IModelCacheHelper modelCache,
                                     ShrekConfig config) {
        Preconditions.checkArgument(IDUtils.isNotNull(analyzeViewId), "analyzeViewId is null.");
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(analyzeViewId, "eb_dimensionview");
        if (doj == null || !"1".equals(doj.getString("usage"))) {
            throw new KDBizException("the viewId is not analyzeView," + analyzeViewId);
        }
        if (!model.getId().equals(doj.getLong("model.id"))) {
            throw new KDBizException(String.format("the viewId is not this model,view:%s,model:%s", analyzeViewId, model.getId()));
        }
        List<Member> analyzeMembers = modelCache.getMembers(analyzeViewId, dimNumber);
        Set<String> analyzeMemberNumbers = analyzeMembers.stream().map(Member::getNumber).collect(Collectors.toSet());
        long baseviewId = doj.getLong("baseview.id");
        List<Member> _members = modelCache.getMembers(baseviewId, dimNumber);
        Set<String> baseMembers = _members.stream().map(Member::getNumber).collect(Collectors.toSet());
        // Members still used by other analysis views under the same base view are kept.
        for (Long viewId : DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(baseviewId)) {
            if (!analyzeViewId.equals(viewId)) {
                modelCache.getMembers(viewId, dimNumber).forEach(m -> baseMembers.add(m.getNumber()));
            }
        }
        // CollectionUtils.removeAll returns a new collection of this view's numbers not in the
        // kept set; e.g. this view {p,q,r}, base {p}, sibling {q} leaves {r} to drop.
        Collection<String> needDelete = CollectionUtils.removeAll(analyzeMemberNumbers, baseMembers);
        if (!needDelete.isEmpty()) {
            ShrekServiceFactory.SHREK_MEMBER.dropMembers(conn, cubeNumber, dimNumber, needDelete, modelCache);
        }
    }
}
