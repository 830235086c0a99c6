/*
 * Collects QFilter conditions for a query on a stack, where add pushes a separate top-level filter
 * and and/or merge a condition into the most recently pushed one. toArray and toList return the
 * filters in push order, ready to pass to query helpers. The variants that take a QFilter or
 * another QFBuilder call peek without an empty check, so something must be pushed first; and_null,
 * or_null and the field-based and/or push instead when the stack is empty.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import kd.bos.orm.query.QFilter;

/**
 * QFBuilder 为了方便追加QFilter 便于判断下的构造
 */
public class QFBuilder{

    /**
     * Bottom-to-top order is push order; only the top element receives and/or conditions.
     */
    private Stack<QFilter> filters = new Stack<>();

    public QFBuilder(){

    }

    public QFBuilder(String field,String qc,Object val){
        filters.push(new QFilter(field,qc,val));
    }

    public QFBuilder add(String field,String qc,Object val){
        filters.push(new QFilter(field,qc,val));
        return this;
    }

    public QFBuilder add(List<QFilter> ls){
        for (QFilter filter : ls) {
            filters.push(filter);
        }
        return this;
    }

    public QFBuilder add(QFilter f){
        filters.push(f);
        return this;
    }

    /**
     * On an empty stack the condition becomes the first filter; otherwise it is passed to the top
     * filter's and(), and its return value is ignored.
     */
    public QFBuilder and(String field,String qc,Object val){
        if(filters.isEmpty()){
            add(field,qc,val);
        }else {
            filters.peek().and(new QFilter(field, qc, val));
        }
        return this;
    }

    public QFBuilder or(String field,String qc,Object val){
        if(filters.isEmpty()){
            add(field,qc,val);
        }else {
            filters.peek().or(new QFilter(field, qc, val));
        }
        return this;
    }

    /**
     * Each filter of the other builder is passed in turn to this builder's top filter; an empty
     * stack here throws EmptyStackException.
     */
    public QFBuilder or(QFBuilder qfBuilder){
        for (QFilter qFilter : qfBuilder.toArray()) {
            filters.peek().or(qFilter);
        }
        return this;
    }

    public QFBuilder and(QFBuilder qfBuilder){
        for (QFilter qFilter : qfBuilder.toArray()) {
            filters.peek().and(qFilter);
        }
        return this;
    }

    public QFBuilder and(QFilter f){
        filters.peek().and(f);
        return this;
    }

    /**
     * Unlike and(QFilter), this tolerates an empty stack by pushing the filter as the first entry.
     */
    public QFBuilder and_null(QFilter f){
        if(filters.size()== 0){
            filters.push(f);
        }else{
            filters.peek().and(f);
        }
        return this;
    }

    public QFBuilder or_null(QFilter f){
        if(filters.size()== 0){
            filters.push(f);
        }else{
            filters.peek().or(f);
        }
        return this;
    }

    public QFBuilder or(QFilter f){
        filters.peek().or(f);
        return this;
    }

    public int size()
    {
        return filters.size();
    }

    public void clear(){
        filters.clear();
    }

    public QFilter[] toArray(){
        // Stack extends Vector, so the array follows insertion order.
        return filters.toArray(new QFilter[]{});
    }

    public List<QFilter> toList(){
        return Arrays.asList(toArray());
    }

    @Override
    public String toString(){
        return filters.toString();
    }

}
