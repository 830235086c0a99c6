/*
 * Groups elements under one container sign. addElement links each element back to this area, and
 * bindCtrlMapping and addToFront pass through to every element in insertion order. The container
 * layout is built lazily as a flex panel keyed by the area's sign. The layout field is transient,
 * so after deserialization a new, empty panel is created on first access.
 */
package kd.epm.eb.common.pageinteraction.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.container.FlexPanelAp;

public class Area extends PageBasicInfo {
  private static final long serialVersionUID = 1l;
  private List<Element> elementListList = new ArrayList<>();
  private transient ContainerAp containerap;
  private String userDefindSign;


    public String getUserDefindSign() {
        return userDefindSign;
    }

    public void setUserDefindSign(String userDefindSign) {
        this.userDefindSign = userDefindSign;
    }

    public Area(String sign) {
    setSign(sign);
  }
  public List<Element> getElementListList() {
    return elementListList;
  }

    public void addElement(Element element) {
       element.setArea(this);
       elementListList.add(element);
    }

  /**
   * Elements' addToFront add their field layouts to this instance, so they all land in the same
   * panel.
   */
  public ContainerAp getContainerap(){
    if(containerap==null){
      FlexPanelAp pageviewpanel= new FlexPanelAp();
      pageviewpanel.setKey(this.getSign());
      setContainerap(pageviewpanel);
      return pageviewpanel;
    }
    return containerap;
  }
  private void setContainerap(ContainerAp containerap){
    this.containerap=containerap;
  }

  @Override
  public void bindCtrlMapping(IFormView view) {
    elementListList.forEach(e->e.bindCtrlMapping(view)); }

  @Override
  public void addToFront() {
    elementListList.forEach(e->e.addToFront());
  }
}
