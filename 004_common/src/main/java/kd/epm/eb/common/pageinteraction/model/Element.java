/*
 * Forms the base for a field placed on a dynamic page. An element belongs either to an Area or to
 * a DynamicEntry, and carries drag, drop and quick-add flags that subclasses copy onto their
 * layouts and controls. It also keeps a value that subclasses extend with page-cache storage.
 */
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.epm.eb.common.pageinteraction.model.entry.DynamicEntry;

public abstract class Element extends PageBasicInfo {

     private static final long serialVersionUID = 1L;

     public boolean isDragable() {
          return dragable;
     }

     public void setDragable(boolean dragable) {
          this.dragable = dragable;
     }

     public boolean isDropable() {
          return dropable;
     }

     public void setDropable(boolean dropable) {
          this.dropable = dropable;
     }

     private boolean dragable =false;

     private boolean dropable =false;

     private boolean quickAddNew =false;

     private Area area;

     private DynamicEntry entry;

     private Object value;

     private boolean isDbIgnore;


    public boolean isDbIgnore() {
        return this.isDbIgnore;
    }

    public void setDbIgnore(boolean isDbIgnore) {
        this.isDbIgnore = isDbIgnore;
    }
     public Area getArea() {
          return area;
     }

     public void setArea(Area area) {
          this.area = area;
     }

     public DynamicEntry getEntry() {
          return entry;
     }

     public void setEntry(DynamicEntry entry) {
          this.entry = entry;
     }


    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

     public abstract Control getControl(IFormView view);

     /**
      * The base ignores the cache; subclasses call super first and then add their own cache
      * handling.
      */
     public Object getValue(IPageCache pagecache){
            return value;
     }

     public void setValue(IPageCache pagecache,Object value){
        this.value=value;
     }

     /**
      * The area takes precedence over the entry, and one of the two must be set. The control found
      * under that sign is cast to Container.
      */
     public Container getContainer(IFormView  view){
         if(getArea()!=null){
              return (Container)view.getControl(getArea().getSign());
         }else {
             return (Container)view.getControl(getEntry().getSign());

         }
     }
}
