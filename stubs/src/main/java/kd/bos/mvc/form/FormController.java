/** Stand-in for the host platform's class of this name: the controller of one view. */
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

/** Loads the data of its view's form: the model's new data, ready for use. */
public class FormController implements IFormController {

    private final IFormView view;

    public FormController(IFormView view) {
        this.view = view;
    }

    public void loadData() {
        view.getModel().createNewData();
        view.getModel().endInit();
    }
}
