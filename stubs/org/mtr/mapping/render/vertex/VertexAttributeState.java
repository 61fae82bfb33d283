// Stand-in for MTR's VertexAttributeState: per-material values, null when unset.
package org.mtr.mapping.render.vertex;

public class VertexAttributeState {
    public final Integer color, lightmapUV;

    public VertexAttributeState(Integer color, Integer lightmapUV) {
        this.color = color;
        this.lightmapUV = lightmapUV;
    }
}
