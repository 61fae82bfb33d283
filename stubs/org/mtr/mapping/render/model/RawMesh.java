// Stand-in for MTR's RawMesh: one material's vertices and faces.
package org.mtr.mapping.render.model;

import java.util.ArrayList;
import java.util.List;

import org.mtr.mapping.render.batch.MaterialProperties;
import org.mtr.mapping.render.vertex.Vertex;

public class RawMesh {
    public final MaterialProperties materialProperties;
    public final List<Vertex> vertices = new ArrayList<>();
    public final List<Face> faces = new ArrayList<>();

    public RawMesh(MaterialProperties materialProperties) { this.materialProperties = materialProperties; }
}
