package kd.epm.eb.formplugin;

/**
 * Base for the list-like pages of this part that work inside one model: the upgrade, permission
 * and licence hooks of AbstractListPlugin, with the common page helpers of CommonMethod.
 * Subclasses give the model through getModelId.
 */
public abstract class AbstractBaseListPlugin extends AbstractListPlugin {
}
