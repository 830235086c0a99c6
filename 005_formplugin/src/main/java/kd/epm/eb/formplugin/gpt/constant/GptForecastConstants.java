/*
 * Defines a fixed set of actions, each tied to a string key, and resolves a key back to its
 * constant.
 */
package kd.epm.eb.formplugin.gpt.constant;

import java.util.Arrays;
import java.util.Optional;

public interface GptForecastConstants {

    enum Action {

        REWRITE_BASE("rewriteBase"),
        CLEAR_PRED("clearPred"),
        PREDICT("doPredict"),
        RE_PREDICT_1("rePredict1"),
        RE_PREDICT_2("rePredict2"),
        PREDICT_INFO("predInfo"),
        SHOW_ENTRY("showEntry"),
        SHOW_ENTRY_1("showEntry1"),
        SHOW_ENTRY_2("showEntry2");

        private final String actionName;

        public String getActionName() {
            return actionName;
        }

        Action(String name) {
            actionName = name;
        }

        /**
         * Scans every constant in declaration order and calls equals on each constant's key, so a
         * null argument matches nothing and yields null.
         */
        public static Action find(String actionName) {
            Optional<Action> optional = Arrays.stream(Action.values())
                    .filter(k -> k.getActionName().equals(actionName))
                    .findFirst();
            return optional.orElse(null);
        }
    }

}
