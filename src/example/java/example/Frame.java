// The start: what the host does for one frame, with the mod loaded as Fabric would load it, then
// an MTR model and a JCM texture.
package example;

import com.google.common.collect.ImmutableList;
import com.lx862.mtrscripting.core.util.GraphicsTexture;
import com.selrarel.dhvulkan.legacy.LegacyGpu;

import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1921;
import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.vulkanmod.vulkan.Drawer;
import net.vulkanmod.vulkan.SwapChain;
import net.vulkanmod.vulkan.Vulkan;
import net.vulkanmod.vulkan.memory.MemoryManager;
import net.vulkanmod.vulkan.shader.layout.PushConstants;
import net.vulkanmod.vulkan.shader.layout.UBO;
import org.mtr.mapping.holder.RenderLayer;
import org.mtr.mapping.holder.Vector3f;
import org.mtr.mapping.mapper.GraphicsHolder;
import org.mtr.mapping.mapper.OptimizedModel;
import org.mtr.mapping.mapper.OptimizedRenderer;
import org.mtr.mapping.render.batch.MaterialProperties;
import org.mtr.mapping.render.model.Face;
import org.mtr.mapping.render.model.RawMesh;
import org.mtr.mapping.render.model.RawModel;
import org.mtr.mapping.render.vertex.Vertex;
import org.mtr.mapping.render.vertex.VertexAttributeMapping;
import org.mtr.mapping.render.vertex.VertexAttributeState;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Runs one host frame end to end and prints what each step left behind, so the output can be read
 * against what LegacyGpuTest and MtrRendererBridgeTest assert.
 */
public class Frame {
    public static void main(String[] args) {
        SwapChain swapChain = Vulkan.getSwapChain();
        // depthCanBeSampledAndCopied expects the required features to be the depth-attachment and
        // sampled-image bits, the depth image usage to add sampled and transfer-source bits, and
        // both store ops to be STORE.
        System.out.printf("VulkanMod depth: format %d found with features 0x%x, image usage 0x%x%n",
                Vulkan.depthFormat, Vulkan.requiredFeatures, MemoryManager.imageUsages.get(Vulkan.depthImage));
        System.out.printf("swap chain depth: format %d, usage 0x%x; render pass store ops %d, %d%n",
                swapChain.depthFormat, MemoryManager.imageUsages.get(swapChain.depthAttachment.getId()),
                Vulkan.attachmentStoreOps[0], Vulkan.attachmentStoreOps[1]);

        // The VulkanMod frame and its main pass open first; the offscreen pass below runs inside
        // them, and rebindMainTarget returns to the main target before endRenderPass closes it.
        Drawer drawer = Drawer.getInstance();
        drawer.beginFrame();
        drawer.beginRendering();

        // A 256 by 256 target with a depth attachment; the boolean chooses depth, as with the
        // color and colorDepth targets in pipelineSamplersAndVariants.
        LegacyGpu.Framebuffer target = new LegacyGpu.Framebuffer.Builder(256, 256, 1, true).build();
        LegacyGpu.RenderPass.Builder passBuilder = LegacyGpu.RenderPass.builder(target);
        // The color attachment ends shader-readable so it can be sampled after the pass; the
        // layout printout after rebindMainTarget shows what it reached.
        passBuilder.getColorAttachmentInfo().setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
        LegacyGpu.RenderPass pass = passBuilder.build();

        // The component sizes of 2, 1 and 4 bytes declared in class_297 give elements of 8, 4 and
        // 4 bytes, so the offsets are 0, 8 and 12. Through this builder the elements come out as
        // R16G16B16A16_UINT, R8G8B8A8_UNORM and R32_SINT, as
        // integerAttributesForRegisteredFormatsOnly asserts for the same three elements.
        class_293 format = new class_293(ImmutableList.of(new class_296(class_296.class_297.field_1625, 4),
                new class_296(class_296.class_297.field_1624, 4), new class_296(class_296.class_297.field_1617, 1)));
        LegacyGpu.Pipeline.Builder pipelineBuilder = new LegacyGpu.Pipeline.Builder(format);
        pipelineBuilder.compileShaders("terrain", "terrain.vsh", "terrain.fsh");
        // uLightMap reads texture slot 2 and uNoise reads slot 3. Only slot 2 gets an image below,
        // so the sampler printout shows the light map for uLightMap and the white texture for
        // uNoise, the fallback pipelineSamplersAndVariants asserts for an empty slot.
        pipelineBuilder.setUniforms(List.of(new UBO(0, 64)), List.of(
                new LegacyGpu.ImageDescriptor(1, "sampler2D", "uLightMap", 2),
                new LegacyGpu.ImageDescriptor(2, "sampler2D", "uNoise", 3)));
        pipelineBuilder.pushConstants = new PushConstants(16);
        LegacyGpu.GraphicsPipeline pipeline = pipelineBuilder.createGraphicsPipeline();
        LegacyGpu.VulkanImage lightMap = LegacyGpu.VulkanImage.builder(16, 16).setUsage(VK_IMAGE_USAGE_SAMPLED_BIT).createVulkanImage();
        // Bound before the pipeline is bound, the same order pipelineSamplersAndVariants uses
        // before it reads samplerImages.
        LegacyGpu.VTextureSelector.bindTexture(2, lightMap);

        LegacyGpu.Renderer renderer = LegacyGpu.Renderer.getInstance();
        // The pass and target come first, because the pipeline variant is built for the bound
        // framebuffer's formats. Then come the pipeline, its uniform buffers and its push
        // constants.
        renderer.beginRendering(pass, target);
        renderer.bindGraphicsPipeline(pipeline);
        renderer.uploadAndBindUBOs(pipeline);
        renderer.pushConstants(pipeline);
        System.out.printf("pipeline for formats %d/%d: vertex attribute formats %s%n", target.nativeTarget.format,
                target.nativeTarget.depthFormat, java.util.Arrays.toString(drawer.boundPipeline.attributeFormats));
        drawer.samplerImages.forEach((name, image) -> System.out.printf("sampler %s -> %s%n", name,
                image == lightMap.nativeImage ? "light map" : image == LegacyGpu.VTextureSelector.getWhiteTexture().nativeImage ? "white" : image));

        // Puts the drawer back on the swap chain, as rendersIntoATargetAndBackToTheMainTarget
        // checks; the layouts printed next are the ones the offscreen pass left.
        renderer.rebindMainTarget();
        System.out.printf("after the pass: color layout %d, depth layout %d%n",
                target.getColorAttachment().getCurrentLayout(), target.getDepthAttachment().getCurrentLayout());
        drawer.endRenderPass();
        drawer.endFrame();
        System.out.println("frame submitted and run");

        // MTR: a model with an opaque and a translucent mesh, queued on a renderer, then both passes.
        class_1921 solid = new class_1921(), glass = new class_1921();
        // Two meshes, each with three vertices along the x axis and one triangle. Only glass is
        // translucent, and the null color and light in the vertex state mean the queued values
        // apply.
        RawModel rawModel = new RawModel();
        for (class_1921 layer : List.of(solid, glass)) {
            RawMesh mesh = new RawMesh(new MaterialProperties(new RenderLayer(layer), layer == glass, new VertexAttributeState(null, null)));
            for (int i = 0; i < 3; i++) mesh.vertices.add(new Vertex(new Vector3f(i, 0, 0), new Vector3f(0, 1, 0), i, 0));
            mesh.faces.add(new Face(0, 1, 2));
            rawModel.append(mesh);
        }
        OptimizedRenderer mtr = new OptimizedRenderer();
        class_4587 matrices = new class_4587();
        // Moves the model up 64; queueing copies the matrix, so later moves of this stack would
        // not reach it.
        matrices.method_22904(0, 64, 0);
        class_4597.class_4598 buffers = new class_4597.class_4598();
        // A color of -1 is 0xFFFFFFFF, opaque white; 0xF000F0 is the light value the test gives
        // full-bright glass.
        mtr.queue(new OptimizedModel(rawModel, new VertexAttributeMapping()), new GraphicsHolder(matrices, buffers), -1, 0xF000F0);
        // The opaque pass draws only solid, and the translucent pass then draws glass; drawn parts
        // leave the queue. The printout reads 3 and 0, then 3 and 3, and getOrDefault covers a
        // layer that has no entry yet.
        for (boolean translucent : new boolean[]{false, true}) {
            mtr.render(translucent);
            System.out.printf("MTR %s pass: solid layer %d vertices, glass layer %d vertices%n", translucent ? "translucent" : "opaque",
                    buffers.vertices.getOrDefault(solid, List.of()).size(), buffers.vertices.getOrDefault(glass, List.of()).size());
        }

        // JCM: a script texture uploaded into its dynamic texture.
        GraphicsTexture jcm = new GraphicsTexture(4, 4);
        // ARGB 0x11223344 has alpha 0x11, red 0x22, green 0x33 and blue 0x44. The texture's pixels
        // start at zero, so the first print is 0, and the test expects 0x11443322 after upload,
        // with red and blue swapped.
        jcm.bufferedImage.setRGB(1, 1, 0x11223344);
        class_1011 pixels = jcm.dynamicTexture.data.method_4525();
        System.out.printf("JCM pixel (1,1): 0x%08x before upload, ", pixels.method_4315(1, 1));
        // The no-argument form uploads the whole image, from 0, 0 to its width and height.
        jcm.upload();
        System.out.printf("0x%08x after%n", pixels.method_4315(1, 1));
    }
}
