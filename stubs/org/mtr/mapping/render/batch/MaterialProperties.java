// Stand-in for MTR's MaterialProperties.
package org.mtr.mapping.render.batch;

import org.mtr.mapping.holder.RenderLayer;
import org.mtr.mapping.render.vertex.VertexAttributeState;

public class MaterialProperties {
    public final boolean translucent;
    public final VertexAttributeState vertexAttributeState;
    private final RenderLayer renderLayer;

    public MaterialProperties(RenderLayer renderLayer, boolean translucent, VertexAttributeState vertexAttributeState) {
        this.renderLayer = renderLayer;
        this.translucent = translucent;
        this.vertexAttributeState = vertexAttributeState;
    }

    public RenderLayer getBlazeRenderType() { return renderLayer; }
}
