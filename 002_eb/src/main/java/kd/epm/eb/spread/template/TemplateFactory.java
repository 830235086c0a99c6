/*
 * Creates template models: a `FixTemplateModel` when the type string equals EBFIX's number,
 * otherwise a `DefaultTemplateModel`.
 */
package kd.epm.eb.spread.template;

import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

public class TemplateFactory {

    public static ITemplateModel buildTemplateModel() {
        return new DefaultTemplateModel();
    }

    public static ITemplateModel buildTemplateModel(String templateType) {
        // Calling `equals` on the constant means a null type yields `DefaultTemplateModel` instead
        // of throwing.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType)) {
            return new FixTemplateModel();
        } else {
            return new DefaultTemplateModel();
        }

    }

}
