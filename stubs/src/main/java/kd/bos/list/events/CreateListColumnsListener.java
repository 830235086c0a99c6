/** Stand-in for the host platform's class of this name: the listener of list column creation. */
package kd.bos.list.events;

public interface CreateListColumnsListener {

    void createListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args);
}
