// Stand-in for MTR's OptimizedModel: a RawModel uploaded when the model is made.
package org.mtr.mapping.mapper;

import java.util.List;

import org.mtr.mapping.render.model.RawModel;
import org.mtr.mapping.render.vertex.VertexAttributeMapping;

public class OptimizedModel {
    private final List<?> uploadedParts;

    public OptimizedModel(RawModel rawModel, VertexAttributeMapping mapping) { uploadedParts = rawModel.upload(mapping); }
}
