/*
 * Sorts added source-target pairs into connected groups so that the many-to-many check runs per
 * group. nodeToGraphMap points each node, source or target alike, at its current Graph. addLine
 * looks up both ends, merges their groups when both are known, and keeps graphs holding each live
 * group once.
 */
package kd.epm.eb.business.bailorg.graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GraphHouse<K, V> {

    Set<Graph<K, V>> graphs = new HashSet<>();
    Map<Object, Graph<K, V>> nodeToGraphMap = new HashMap<>(16);

    public void addLine(K source, V target){

        Graph<K, V> sourceRelGraph = nodeToGraphMap.get(source);
        Graph<K, V> targetRelGraph = nodeToGraphMap.get(target);

        Graph<K, V> graph;

        // Both ends are already known, so both groups leave the set before merging; otherwise the
        // absorbed target group would linger as a separate entry.
        if (sourceRelGraph != null && targetRelGraph != null) {
            graphs.remove(sourceRelGraph);
            graphs.remove(targetRelGraph);

            graph = combineGraph(sourceRelGraph, targetRelGraph, nodeToGraphMap);
        } else if(sourceRelGraph != null){
            graph = sourceRelGraph;
        } else if(targetRelGraph != null){
            graph = targetRelGraph;
        } else {
            graph = new Graph<>();
        }

        // 重新加入
        graphs.add(graph);


        graph.addLine(new ForwardLine<>(source, target));
        // 记录映射
        nodeToGraphMap.put(source, graph);
        nodeToGraphMap.put(target, graph);
    }

    private Graph<K, V> combineGraph(Graph<K, V> sourceRelGraph, Graph<K, V> targetRelGraph, Map<Object, Graph<K, V>> nodeToGraphMap) {
        // The two nodes already share one group, so nothing is merged or remapped.
        if (sourceRelGraph == targetRelGraph) {
            return sourceRelGraph;
        }
        // Merges into the source group by appending the target group's lines, then repoints every
        // node of those lines to the source group.
        sourceRelGraph.addLines(targetRelGraph.lines);

        for (ForwardLine<K, V> line : targetRelGraph.lines) {
            nodeToGraphMap.put(line.source, sourceRelGraph);
            nodeToGraphMap.put(line.target, sourceRelGraph);
        }

        return sourceRelGraph;
    }

    public ForwardLine<K, V> isExistMoreToMore(){
        if(graphs != null){
            // Hash set iteration order is not fixed, so when several groups qualify, the line
            // returned may differ between runs.
            for(Graph<K, V> graph : graphs){
                ForwardLine<K, V> line = graph.isExistMoreToMore();
                if(line != null){
                    return line;
                }
            }
        }
        return null;
    }
}
