/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {

    private Object listDataProvider;

    /** The data provider a plug-in gives the list; none set, the list lists through the host's own. */
    public void setListDataProvider(Object listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    public Object getListDataProvider() {
        return listDataProvider;
    }
}
