package kd.epm.eb.business.analysiscanvas.item;

public class SliderItemService {
}
