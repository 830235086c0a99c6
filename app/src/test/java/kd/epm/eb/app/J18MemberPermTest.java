package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/** J18: removing member permission rows is refused while no row is selected. */
class J18MemberPermTest {

    /** The member permission grid, with no row selected. */
    public static class MemberGrid extends EntryGrid {
        @Override
        public int[] getSelectRows() {
            return new int[0];
        }
    }

    @Test
    void removingWithoutSelectedRowIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_dimmembdataperm", "kd.epm.eb.formplugin.perm.DimMembPermBasePlugin",
                        List.of("control:memberentry=" + MemberGrid.class.getName(), "item:delmember"));

        assertTrue(view.getShown().toString().contains("请先选择要移除的行"), out.toString(StandardCharsets.UTF_8));
    }
}
