/*
 * Represents a cell reference made of members from several dimensions, keyed by memberKey. init
 * resolves the members into evaluator Member objects, fills each cube dimension not listed in dims
 * with its none member, and takes the return type from the metric member. doCalc pushes that full
 * member set onto the evaluator to read the current value, then reports relation and null status
 * back to the caller's evaluator. setDims must be called before init, because init reads dims to
 * find the dimensions the group leaves unset.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.expr.Dimension;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.utils.ExprUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class MemberGroupExpr extends AbstractExpr {

    private String memberKey;

    /**
     * Holds at most one member per dimension number, as long as members are added through
     * addMember.
     */
    private List<MemberExpr> members = new ArrayList<>(16);

    /**
     * 模板id
     */
    private Long templateId;

    /**
     * When set, init evaluates these instead of members, while toOlap and getShowString still use
     * members.
     */
    private List<MemberExpr> realMembers;

    /**
     * Dimension numbers the group sets; every cube dimension outside this set gets its none member
     * in init.
     */
    private Set<String>        dims;
    private Type returnType;
    /**
     * One entry per resolved member plus one per unset dimension, built by init and pushed in
     * doCalc.
     */
    private List<Member> evalMembers;
    private String showString;
	

	public List<MemberExpr> getMembers() {
		return members;
	}

    public List<MemberExpr> getRealMembers() {
        if (realMembers == null) {
            return members;
        }
        return realMembers;
    }

    public void setRealMembers(List<MemberExpr> realMembers) {
        this.realMembers = realMembers;
    }


    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void addMember(MemberExpr member) {
        if (member == null)
            return;

        // Every existing entry with the same dimension number is overwritten in place, so adding a
        // second member of one dimension replaces the first rather than growing the list.
        boolean hasAdd = true;
        MemberExpr _member = null;
        int in  = members.size();
        for (int i=0; i<in; i++){
            _member = members.get(i);
            if (_member.getDimNumber().equals(member.getDimNumber())) {
                members.set(i, member);
                hasAdd = false;
            }
        }

        if (hasAdd)
            members.add(member);
    }

    public boolean remove(MemberExpr member) {
        if (member == null || member.getDimNumber() == null || member.getNumber() == null)
            return false;

        return remove(member.getDimNumber(), member.getNumber());
    }

    public boolean remove(String dimNumber, String number) {
        boolean hasRemove = false;

        if (dimNumber == null || number == null)
            return hasRemove;

        MemberExpr _member = null;
        int in = members.size();
        // Both the dimension number and the member number must match. Only the first match is
        // removed, and the loop stops at once so the shrinking list is not indexed further.
        for (int i=0; i<in; i++) {
            _member = members.get(i);
            if (_member.getDimNumber().equals(dimNumber) && _member.getNumber().equals(number)) {
                members.remove(i);
                hasRemove = true;
                break;
            }
        }

        return hasRemove;
    }

    @Override
    public String toString() {
        return "Member";
	}

    @Override
    public String toOlap() {
        if (members.size() == 0)
            return "";

        StringBuilder str = new StringBuilder();
                    // Members are joined by commas inside one quoted v call, so two members
                    // rendering as A and B give v('A,B').
                    str.append("v('");
                    for (int i = 0; i < members.size(); i++) {
                        MemberExpr memberExpr = members.get(i);
                        str.append(memberExpr.toOlap());
                        if (i != members.size() - 1) {
                            str.append(",");
                        }
                    }
                    str.append("')");
                    return str.toString();
    }

    /**
     * 执行之前做相应的初始化工作
     * @param evaluator 表达式计算器
     * 往evalmembers里放入了以下成员：
     *  1. 成员组中设置的成员
     *  2. 成员组中未设置的维度的默认成员
     */
    @Override
    public void init(Evaluator evaluator) {
        List<Dimension> dimensionList = evaluator.getCube().getDimensionList();

        // Sized to the cube's dimension count, since each dimension ends up with one member.
        this.evalMembers = Lists.newArrayListWithExpectedSize(dimensionList.size());
        List<MemberExpr> realMembers = getRealMembers();
        // 获取维度并获得对应的member对象存入evalMembers
        for (int i = 0; i < realMembers.size(); i++) {
            MemberExpr memberExpr = realMembers.get(i);

            // 科目维度成员决定返回类型
            if(SysDimensionEnum.Metric.getNumber().equals(memberExpr.getDimNumber())){
                this.putInReturnType(evaluator, evaluator.getModelCache(), memberExpr);
            }
            Member member = evaluator.getMember(memberExpr);
            // Members the evaluator cannot resolve are left out of evalMembers.
            if (member != null)
                evalMembers.add(member);
        }
        // 将单元中没有设置的成员对应的维度以noneMember补充入evalMembers
        for (Dimension dimension : dimensionList) {
            if (!dims.contains(dimension.getNumber())) {
                Member member = dimension.getMember(dimension.getNoneNumber());
                evalMembers.add(member);
            }
        }
	}

    /**
     * 根据科目成员设置returnType
     */
    private void putInReturnType(Evaluator evaluator, IModelCacheHelper modelCache, MemberExpr memberExpr){
        // A metric member missing from the model cache raises a business error naming the member
        // and the evaluator's number.
        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(memberExpr.getDimNumber(), memberExpr.getNumber());
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("成员【%1】找不到,请检查勾稽关系【%2】",
                    "RuleExecutionService_4", "epm-eb-business", new Object[]{memberExpr.toString(), evaluator.getNumber()}));
        }
        this.returnType = ExprUtils.analyzeReturnType(member);
    }

    @Override
    public Object doCalc(Evaluator evaluator) {

        // The pushed evaluator sees this group's members. The flags below are set on the original
        // evaluator, which this method only ever moves to relate true and allNull false.
        Evaluator evaluator1 = evaluator.push(evalMembers);

        if (relate(evaluator1)) {
            evaluator.setRelate(true);
        }

		Object value = evaluator1.evaluatorCurrent();
        if (value != null) {
            evaluator.setAllNull(false);
        }
        return value;
    }

    private boolean relate(Evaluator evaluator1) {
        // A non-Cartesian cube counts as related at once; a Cartesian cube with no relation map
        // counts as unrelated.
        if(!evaluator1.getCube().getCartesian()){
            return true;
        }
        Map<Object,Set<String>> relationMap = evaluator1.getCube().getRelationMap();
        if (CollectionUtils.isEmpty(relationMap)) {
            return false;
        }

        Map<String,String> fixMemberMap = evaluator1.getCube().getFixMemberMap();
        Member[] currentMembers = evaluator1.getCurrentMembers();
        Map<String,Integer> dimIndexMap = evaluator1.getDimIndexMap();

        // Each key is read as an array of dimension numbers, and its value holds the allowed
        // member combinations. For each dimension, a fixed member and then the current member are
        // appended when present, followed by a colon, and the final colon is dropped before
        // lookup. For example, Entity and Account with current members E1 and A1 give "E1:A1". The
        // group is related only if every key's set contains its combination.
        for (Map.Entry<Object, Set<String>> entry : relationMap.entrySet()) {
            String[] dimArr = (String[])entry.getKey();
            StringBuilder memNums = new StringBuilder();

            for (int i = 0; i < dimArr.length; i++) {
                if (fixMemberMap.containsKey(dimArr[i])) {
                    memNums.append(fixMemberMap.get(dimArr[i]));
                }
                Integer index = dimIndexMap.get(dimArr[i]);
                if (index != null) {
                    memNums.append(currentMembers[index].getNumber());
                }
                memNums.append(":");
            }
            if (!entry.getValue().contains(memNums.substring(0,memNums.length() - 1))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Type getReturnType() {
        if (returnType == null) {
            returnType = Type.Number;
        }
        return returnType;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        Map<String, ReportShowExamineMemberBo> examineMemberBoMap = env.getExamineMemberBoMap();

        // The environment must hold an entry under this group's key; its name is shown and its
        // value becomes the panel value.
        ReportShowExamineMemberBo ruleMemberBo = examineMemberBoMap.get(this.getMemberKey());
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelTypeEnum.Member, true);
        //注意指明memberKey
        panel.setMemberKey(this.getMemberKey());
        panel.setShowString(ruleMemberBo.getName());
        panel.setValue(ruleMemberBo.getValue().toString());
        panels.add(panel);
        return panels;
    }

    @Override
    public String getCacheKey() {
        return memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public void setReturnType(Type returnType) {
        this.returnType = returnType;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // Built once. For example, template number T1 and a main-dimension member named Sales give
        // "{T1|Sales}". Members of other dimensions are omitted, and the template part is left out
        // when the id maps to no number.
        if (StringUtils.isEmpty(showString)) {
            StringBuilder str = new StringBuilder();
            str.append('{');
            if(templateId!=null){
                Map<Long, String> templateIdToNumMap = evaluator.getTemplateIdToNumMap();
                String templateNumber = templateIdToNumMap.get(templateId);
                if(StringUtils.isNotEmpty(templateNumber)){
                    str.append(templateNumber).append('|');
                }
            }
            for (MemberExpr member : members) {
                // 只展示主维度的成员
                if(evaluator.getMainDim().equals(member.getDimNumber())) {
                    IModelCacheHelper modelCache = evaluator.getModelCache();
                    kd.epm.eb.common.cache.impl.Member member1 = modelCache.getMember(member.getDimNumber(), member.getNumber());
                    // Falls back to the member number when the model cache has no such member.
                    if (member1 != null) {
                        str.append(member1.getName());
                    } else {
                        str.append(member.getNumber());
                    }
                }
            }
            str.append('}');
            showString = str.toString();
        }
        return showString;
    }

    public void setDims(Set<String> dims) {
        this.dims = dims;
    }

    public Set<String> getDims() {
        return dims;
    }
}
