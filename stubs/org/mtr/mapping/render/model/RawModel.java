// Stand-in for MTR's RawModel: meshes by material; upload() would build GL buffers.
package org.mtr.mapping.render.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mtr.mapping.render.batch.MaterialProperties;
import org.mtr.mapping.render.vertex.VertexAttributeMapping;

public class RawModel {
    private final Map<MaterialProperties, RawMesh> materialPropertiesToRawMesh = new HashMap<>();

    public void append(RawMesh mesh) { materialPropertiesToRawMesh.put(mesh.materialProperties, mesh); }

    /**
     * Always throws here; MTR's uploads the meshes into GL buffers.
     */
    public List<?> upload(VertexAttributeMapping mapping) { throw new IllegalStateException("OpenGL is not available"); }
}
