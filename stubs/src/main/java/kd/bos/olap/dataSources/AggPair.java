/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

/** A child member of an aggregation and its operator ("+", "-", "*", "/"; "~" and "^" add nothing). */
public class AggPair {

    private String number;
    private String aggOprt;

    public AggPair() {
    }

    public AggPair(String number, Object value) {
        this.number = number;
    }

    public AggPair(String number, String aggOprt) {
        this.number = number;
        this.aggOprt = aggOprt;
    }

    public String getNumber() {
        return number;
    }

    public String getAggOprt() {
        return aggOprt;
    }
}
