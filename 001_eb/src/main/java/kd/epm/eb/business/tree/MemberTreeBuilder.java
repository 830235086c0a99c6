package kd.epm.eb.business.tree;

import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;

public class MemberTreeBuilder {

    public static Object get(MemberF7Parameter f7Param) {
        // GAP: body to write
        return null;
    }

    public static void registerNodeListener(TreeView treeView, AbstractListF7 abstractListF7) {
        // GAP: body to write
    }
}
