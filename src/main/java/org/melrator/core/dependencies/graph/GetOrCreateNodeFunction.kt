package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.model.MavenCoordinate

internal class GetOrCreateNodeFunction(
    private val allNodesMap: Map<Triple<MavenCoordinate, Set<MavenCoordinate>, Map<String, String>>, DependencyNode>
) : (MavenCoordinate, Set<MavenCoordinate>, Map<String, String>) -> DependencyNode {
    /**
     * Nodes are keyed by coordinate, dependency set and properties together, so the same
     * coordinate with different deps or props gets a distinct node.
     */
    override fun invoke(coord: MavenCoordinate, deps: Set<MavenCoordinate>, props: Map<String, String>): DependencyNode {
        return DependencyGraphBuilder.getOrCreateNode(allNodesMap, coord, deps, props)
    }
}
