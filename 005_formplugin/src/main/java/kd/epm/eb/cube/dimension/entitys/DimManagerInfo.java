/*
 * Holds the dimension manager page's current selection. Model, dimension, view and member are each
 * loaded by id with one query and kept as small serializable info objects. setMember depends on
 * state set earlier: it reads from the dimension's member entity, or from the view member table
 * when a view is selected and the dimension is not ChangeType. So the dimension and view must be
 * set before the member. The three-id constructor sets model, then dimension, then member, with no
 * view. The id getters return 0 when a part is unset.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维度管理页面的当前状态：体系、维度、视图、成员和数据集.
 * 序列化后放在页面缓存中，跨请求使用.
 */
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String VIEW_MEMBER = "eb_viewmember";

    private ModelInfo model;

    private DimensionInfo dimension;

    private ViewInfo view;

    private MemberInfo member;

    private Long datasetId;

    public DimManagerInfo() {
    }

    public DimManagerInfo(long modelId, long dimensionId, long memberId) {
        setModel(modelId);
        setDimension(dimensionId);
        setMember(memberId);
    }

    public void setDataset(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setMember(Long selectMemberId) {
        // When IDUtils.isNull reports the id, or no dimension is set yet, the member is cleared.
        // An id with no matching row also leaves it null.
        if (IDUtils.isNull(selectMemberId) || dimension == null) {
            this.member = null;
            return;
        }
        // 选中视图时成员来自视图成员表（变动类型维度除外）
        String entity = dimension.getMembermodel();
        // A view id of 0 counts as no view.
        if (view != null && view.getId() != 0L && !"ChangeType".equals(dimension.getNumber())) {
            entity = VIEW_MEMBER;
        }
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "id,number,name,longnumber,level,parent,membersource",
                new QFilter("id", "=", selectMemberId).toArray());
        this.member = obj == null ? null : new MemberInfo(obj);
    }

    public MemberInfo getMember() {
        return member;
    }

    public void setModel(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            this.model = null;
            return;
        }
        DynamicObject obj = QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype",
                new QFilter("id", "=", modelId).toArray());
        this.model = obj == null ? null : new ModelInfo(obj);
    }

    public ModelInfo getModel() {
        return model;
    }

    public void setView(long view) {
        // 0 clears the view without a query. An unknown id also leaves it null.
        if (view == 0L) {
            this.view = null;
            return;
        }
        DynamicObject obj = QueryServiceHelper.queryOne("eb_dimensionview", "id,number,name",
                new QFilter("id", "=", view).toArray());
        this.view = obj == null ? null : new ViewInfo(obj);
    }

    public DimensionInfo getDimension() {
        return dimension;
    }

    public Long getViewId() {
        return view == null ? 0L : view.getId();
    }

    public Long getModelId() {
        return model == null ? 0L : model.getId();
    }

    public void setDimension(Long dimension) {
        if (IDUtils.isNull(dimension)) {
            this.dimension = null;
            return;
        }
        DynamicObject obj = QueryServiceHelper.queryOne("epm_dimension", "id,number,name,shortnumber,membermodel,issysdimension",
                new QFilter("id", "=", dimension).toArray());
        this.dimension = obj == null ? null : new DimensionInfo(obj);
    }

    public void setMemberNull() {
        this.member = null;
    }

    public ViewInfo getView() {
        return view;
    }

    /**
     * Returns 0 when no member is set, like getModelId and getDimensionId.
     */
    public long getMemberId() {
        return member == null ? 0L : member.getId();
    }

    public Long getDimensionId() {
        return dimension == null ? 0L : dimension.getId();
    }
}
