/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.StepsOption;

public class Wizard extends Container {

    private List<StepsOption> stepsOptions = new java.util.ArrayList<>();

    /** The wizard's steps: none until set (the form's metadata declares none). */
    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setWizardStepsOptions(List stepsOptions) {
        this.stepsOptions = stepsOptions;
    }

    public void setWizardCurrentStep(Map currentStepMap) {
    }
}
