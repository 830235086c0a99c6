package kd.epm.eb.business.expr;

import java.util.List;

public class Coordy {

    public Coordy() {
        // GAP: body to write
    }

    public Coordy(List dimensionList) {
        // GAP: body to write
    }
}
