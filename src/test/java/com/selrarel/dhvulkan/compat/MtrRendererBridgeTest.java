/*
 * Checks MTR's renderer and JCM's texture as this mod runs them. Queued models are drawn per pass
 * through the given vertex consumers, the queued matrix is copied, and a mesh's own light
 * overrides the queued one. A JCM texture reads VulkanMod's binding and uploads with red and blue
 * swapped. The layers are fields, so every model built by the helper shares them and assertions
 * compare them by identity.
 */
package com.selrarel.dhvulkan.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.lx862.mtrscripting.core.util.GraphicsTexture;

import java.util.List;

import net.minecraft.*;
import net.vulkanmod.gl.GlTexture;

import org.junit.jupiter.api.Test;
import org.mtr.mapping.holder.*;
import org.mtr.mapping.mapper.*;
import org.mtr.mapping.render.batch.MaterialProperties;
import org.mtr.mapping.render.model.*;
import org.mtr.mapping.render.shader.ShaderManager;
import org.mtr.mapping.render.tool.GlStateTracker;
import org.mtr.mapping.render.vertex.*;

class MtrRendererBridgeTest {
    private final class_1921 solid = new class_1921(), glass = new class_1921();

    /** One triangle per layer; glass is translucent and full-bright. */
    private RawModel model(boolean faces) {
        RawModel model = new RawModel();
        for (class_1921 layer : List.of(solid, glass)) {
            boolean bright = layer == glass;
            RawMesh mesh = new RawMesh(new MaterialProperties(new RenderLayer(layer), bright,
                    new VertexAttributeState(null, bright ? 0xF000F0 : null)));
            for (int i = 0; i < 3; i++) mesh.vertices.add(new Vertex(new Vector3f(i, 0, 0), new Vector3f(0, 1, 0), i, 0));
            // model(false) leaves the faces out, to check that such meshes upload nothing.
            if (faces) mesh.faces.add(new Face(0, 1, 2));
            model.append(mesh);
        }
        return model;
    }

    @Test
    void modelDrawsOpaqueThenTranslucentPassWhereQueued() {
        OptimizedRenderer renderer = new OptimizedRenderer();
        renderer.beginReload();
        new ShaderManager().reloadShaders();
        GlStateTracker.capture();
        GlStateTracker.assertProtected();
        GlStateTracker.restore();
        OptimizedModel model = new OptimizedModel(model(true), new VertexAttributeMapping());
        renderer.finishReload();
        class_4587 stack = new class_4587();
        stack.method_22904(10, 20, 30);
        class_4597.class_4598 out = new class_4597.class_4598();
        renderer.queue(model, new GraphicsHolder(stack, out), 0xFF336699, 0xA000A0);
        // Moved after queueing, so vertex 2 at (2, 0, 0) must come out at (12, 20, 30) rather than
        // (13, 21, 31); that proves the matrix was copied at queue time.
        stack.method_22904(1, 1, 1);

        renderer.render(false);
        assertEquals(List.of(solid), out.drawn);
        // The fields are the position, then r, g, b and a from 0xFF336699 (alpha 1), then u 2 and
        // v 0 of vertex 2, overlay 10 << 16, the queued light because solid's state has none, and
        // the normal.
        assertArrayEquals(new double[]{12, 20, 30, 0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1, 2, 0, 10 << 16, 0xA000A0, 0, 1, 0},
                out.vertices.get(solid).get(2));
        renderer.render(true);
        // A second translucent pass draws nothing more: glass keeps 3 vertices and its own light
        // 0xF000F0 rather than the queued 0xA000A0.
        renderer.render(true);
        assertEquals(List.of(solid, glass), out.drawn);
        assertEquals(0xF000F0, out.vertices.get(glass).get(0)[10]);
        assertEquals(3, out.vertices.get(glass).size());
    }

    @Test
    void jcmTextureReadsVulkanBindingAndUploadsRedBlueSwapped() {
        GlTexture.bindTexture(42);
        GraphicsTexture texture = new GraphicsTexture(4, 4);
        assertEquals(42, texture.boundTexture);
        texture.bufferedImage.setRGB(1, 2, 0x11223344);
        texture.bufferedImage.setRGB(3, 0, 1);
        // Uploads only the 1 by 1 region at (1, 2), so pixel (3, 0), set outside it, stays 0,
        // while ARGB 0x11223344 arrives as 0x11443322.
        texture.upload(1, 2, 1, 1);
        class_1011 image = texture.dynamicTexture.data.method_4525();
        assertEquals(0x11443322, image.method_4315(1, 2));
        assertEquals(0, image.method_4315(3, 0));
    }

    @Test
    void queueBranches() {
        OptimizedModel model = new OptimizedModel(model(true), new VertexAttributeMapping());
        class_4597.class_4598 out = new class_4597.class_4598(), other = new class_4597.class_4598();
        OptimizedRenderer renderer = new OptimizedRenderer(), second = new OptimizedRenderer();
        // A null matrix stack queues nothing. Each renderer keeps its own queue, so rendering the
        // first one leaves the second's parts waiting until second.render.
        renderer.queue(model, new GraphicsHolder(null, out), 0, 0);
        second.queue(model, new GraphicsHolder(new class_4587(), other), 0, 0);
        renderer.render(true);
        assertTrue(out.drawn.isEmpty() && other.drawn.isEmpty());
        second.render(true);
        assertEquals(List.of(solid, glass), other.drawn);

        // Meshes without faces are skipped at upload, which leaves no parts.
        assertTrue(model(false).upload(new VertexAttributeMapping()).isEmpty());
    }
}
