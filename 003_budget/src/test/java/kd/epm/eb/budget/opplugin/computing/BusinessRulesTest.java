/*
 * Runs the catalogue save operation's first validator by hand on an unsaved catalogue whose number
 * and name are both reserved, and expects one error text that joins the number refusal and then
 * the name refusal.
 */
package kd.epm.eb.budget.opplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A rule catalogue may not take the reserved number "root" of its model nor the reserved catalogue title as name. */
class BusinessRulesTest {

    @Test
    void reservedNumberAndNameAreRefused() {
        // Empties the in-memory store so rows saved by other tests cannot change what the
        // validator sees.
        ORM.clearAll();
        DynamicObject model = row("epm_model", "id", 1L);
        SaveServiceHelper.save(new DynamicObject[] {row("epm_bizrulecatalog", "number", "root", "name", "Rules", "model", model)});
        DynamicObject catalog = row("epm_bizrulecatalog", "number", "root", "name", "业务规则分类", "model", model);

        AddValidatorsEventArgs args = new AddValidatorsEventArgs(new DynamicObject[] {catalog});
        // onAddValidators only registers validators on the args; nothing is checked until validate
        // runs.
        new BizRuleCatalogSaveOp().onAddValidators(args);
        AbstractValidator validator = args.getValidators().get(0);
        validator.setDataEntities(new ExtendedDataEntity[] {new ExtendedDataEntity(catalog, 0, 0)});
        validator.validate();

        assertEquals(List.of("编码不能为保留字‘root’。名称不能为保留字‘业务规则分类’。"), validator.getErrors());
    }

    /**
     * Builds an unsaved row from alternating field names and values; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
     */
    private static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
