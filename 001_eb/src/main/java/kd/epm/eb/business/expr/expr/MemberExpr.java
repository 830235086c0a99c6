package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.Type;

/**
 * One member of one dimension, e.g. Account|600. Inside a member group it names a coordinate;
 * on its own it reads the cell of the current members with this member set.
 */
public class MemberExpr extends AbstractExpr {

    private String dimNumber;

    private String number;

    private String memberKey;

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    @Override
    public String toString() {
        return dimNumber + "|" + number;
    }

    @Override
    public String toOlap() {
        return dimNumber + "@" + number;
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        Member member = evaluator.getMember(this);
        Evaluator current = member == null ? evaluator : evaluator.push(Collections.singletonList(member));
        Object value = current.evaluatorCurrent();
        if (value != null) {
            evaluator.setAllNull(false);
        }
        return value;
    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String getCacheKey() {
        return memberKey != null ? memberKey : toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelTypeEnum.Member, true);
        ReportShowExamineMemberBo memberBo = env.getExamineMemberBoMap() == null || memberKey == null
                ? null : env.getExamineMemberBoMap().get(memberKey);
        if (memberKey != null) {
            panel.setMemberKey(memberKey);
        }
        panel.setShowString(memberBo != null ? memberBo.getName() : toString());
        if (memberBo != null && memberBo.getValue() != null) {
            panel.setValue(memberBo.getValue());
        }
        panels.add(panel);
        return panels;
    }
}
