// Stand-in for MTR's Face: a triangle's vertex indices.
package org.mtr.mapping.render.model;

public class Face {
    public final int[] vertices;

    public Face(int... vertices) { this.vertices = vertices; }
}
