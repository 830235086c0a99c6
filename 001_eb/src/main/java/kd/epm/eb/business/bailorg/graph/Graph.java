/*
 * Holds the directed lines of one connected group and checks whether they form a many-to-many
 * relation, meaning at least two distinct sources and at least two distinct targets.
 */
package kd.epm.eb.business.bailorg.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.utils.CollectionUtils;

public class Graph<K, V> {

    List<ForwardLine<K, V>> lines = new ArrayList<>();

    public void addLine(ForwardLine<K, V> line) {
        this.lines.add(line);
    }

    public void addLines(List<ForwardLine<K, V>> lines) {
        this.lines.addAll(lines);
    }

    /**
     * Walks lines in insertion order and returns the first line at which both seen sets exceed
     * one: A->X, A->Y, B->Y returns B->Y. Returns null for fewer than two lines or when no such
     * line exists.
     */
    public ForwardLine<K, V> isExistMoreToMore(){
        if(CollectionUtils.isNotEmpty(lines) && lines.size()>1){
            Set<K> sources = new HashSet<>(lines.size());
            Set<V> targets = new HashSet<>(lines.size());

            for(ForwardLine<K, V> line : lines){
                sources.add(line.getSource());
                targets.add(line.getTarget());

                if(sources.size()>1 && targets.size() > 1){
                    return line;
                }
            }
        }
        return null;
    }
}
