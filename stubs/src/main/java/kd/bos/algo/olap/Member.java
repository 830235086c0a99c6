/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class Member extends OlapElement {

    private Dimension dimension = new Dimension();

    public Member() {
    }

    public Member(String name, Dimension dimension) {
        this.name = name;
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
