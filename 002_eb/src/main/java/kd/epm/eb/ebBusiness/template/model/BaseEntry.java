/*
 * Base entry that stores its owning TemplateModel and an entry id in its own key-value map, and
 * counts as equal only to itself.
 */
package kd.epm.eb.ebBusiness.template.model;

/*
 * @Description: 基类entry
 */
public class BaseEntry extends DimAndMemberPareEntry {
    private static final long serialVersionUID = 1L;

    @Override
    public void setEntryId(long entryId) {
        this.put("entryId", entryId);
    }

    @Override
    public long getEntryId() {
        return ((Long) this.get("entryId")).longValue();
    }


    public BaseEntry(TemplateModel template) {
        this.put("template", template);
    }

    public TemplateModel getTemplate() {
        return (TemplateModel) this.get("template");
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality: two entries with the same content are still unequal.
        return o == this;
    }

}
