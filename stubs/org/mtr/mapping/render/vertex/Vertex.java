// Stand-in for MTR's Vertex.
package org.mtr.mapping.render.vertex;

import org.mtr.mapping.holder.Vector3f;

public class Vertex {
    public Vector3f position, normal;
    public float u, v;

    public Vertex(Vector3f position, Vector3f normal, float u, float v) {
        this.position = position;
        this.normal = normal;
        this.u = u;
        this.v = v;
    }
}
