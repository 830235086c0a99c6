package kd.epm.eb.business.analysiscanvas.item;

public class DupontItemService {
}
