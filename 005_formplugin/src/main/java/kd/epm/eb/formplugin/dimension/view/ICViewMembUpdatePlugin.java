package kd.epm.eb.formplugin.dimension.view;

public class ICViewMembUpdatePlugin {

    public ICViewMembUpdatePlugin() {
        // GAP: body to write
    }

    public ICViewMembUpdatePlugin(ViewMemberEditPlugin viewMemberEditPlugin) {
        // GAP: body to write
    }

    public void checkICViewMember() {
        // GAP: body to write
    }
}
