// Stand-in for MTR's VertexAttributeMapping: how MTR lays out its GL vertex buffers.
package org.mtr.mapping.render.vertex;

public class VertexAttributeMapping {}
