package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.business.memberf7.NewF7Utils;

/** J14: the member clicked in the picker's list (right-hand plug-in) is returned to the opener when the picker is confirmed (list plug-in). */
class J14MemberF7Test {

    @Test
    void clickedMemberIsReturnedOnConfirm() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MF", "4", new String[][] {{"Entity", "E1", "E2"}});
        Long modelId = (Long) model.getPkValue();
        // the picker's parameter, as its opener passes it
        String f7 = JSON.toJSONString(NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, "Entity")));
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_memberf7",
                "kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7",
                List.of("param:Member_F7_Param=" + f7, "row:billlistap=@epm_entitymembertree:E2", "click:btn_sure"));

        List<?> returned = (List<?>) view.getReturnData();
        assertEquals(1, returned.size(), view.getShown() + " " + f7);
        assertEquals("E2", ((Member) returned.get(0)).getNumber());
    }
}
