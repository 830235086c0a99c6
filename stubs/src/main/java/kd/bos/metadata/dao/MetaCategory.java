/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.dao;

/** The kinds of metadata: a form's or an entity's. */
public enum MetaCategory {
    Form,
    Entity
}
