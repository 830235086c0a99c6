/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.StepsOption;

public class Wizard extends Container {

    public List<StepsOption> getStepsOptions() {
        return null;
    }

    public void setWizardStepsOptions(List stepsOptions) {
    }

    public void setWizardCurrentStep(Map currentStepMap) {
    }
}
