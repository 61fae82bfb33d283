// The start: what the host does for one frame, with the mod loaded as Fabric would load it.
package example;

import com.google.common.collect.ImmutableList;
import com.selrarel.dhvulkan.legacy.LegacyGpu;

import java.util.List;

import net.minecraft.class_293;
import net.minecraft.class_296;
import net.vulkanmod.vulkan.Drawer;
import net.vulkanmod.vulkan.SwapChain;
import net.vulkanmod.vulkan.Vulkan;
import net.vulkanmod.vulkan.memory.MemoryManager;
import net.vulkanmod.vulkan.shader.layout.PushConstants;
import net.vulkanmod.vulkan.shader.layout.UBO;

import static org.lwjgl.vulkan.VK10.*;

public class Frame {
    public static void main(String[] args) {
        SwapChain swapChain = Vulkan.getSwapChain();
        System.out.printf("VulkanMod depth: format %d found with features 0x%x, image usage 0x%x%n",
                Vulkan.depthFormat, Vulkan.requiredFeatures, MemoryManager.imageUsages.get(Vulkan.depthImage));
        System.out.printf("swap chain depth: format %d, usage 0x%x; render pass store ops %d, %d%n",
                swapChain.depthFormat, MemoryManager.imageUsages.get(swapChain.depthAttachment.getId()),
                Vulkan.attachmentStoreOps[0], Vulkan.attachmentStoreOps[1]);

        Drawer drawer = Drawer.getInstance();
        drawer.beginFrame();
        drawer.beginRendering();

        LegacyGpu.Framebuffer target = new LegacyGpu.Framebuffer.Builder(256, 256, 1, true).build();
        LegacyGpu.RenderPass.Builder passBuilder = LegacyGpu.RenderPass.builder(target);
        passBuilder.getColorAttachmentInfo().setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
        LegacyGpu.RenderPass pass = passBuilder.build();

        class_293 format = new class_293(ImmutableList.of(new class_296(class_296.class_297.field_1625, 4),
                new class_296(class_296.class_297.field_1624, 4), new class_296(class_296.class_297.field_1617, 1)));
        LegacyGpu.Pipeline.Builder pipelineBuilder = new LegacyGpu.Pipeline.Builder(format);
        pipelineBuilder.compileShaders("terrain", "terrain.vsh", "terrain.fsh");
        pipelineBuilder.setUniforms(List.of(new UBO(0, 64)), List.of(
                new LegacyGpu.ImageDescriptor(1, "sampler2D", "uLightMap", 2),
                new LegacyGpu.ImageDescriptor(2, "sampler2D", "uNoise", 3)));
        pipelineBuilder.pushConstants = new PushConstants(16);
        LegacyGpu.GraphicsPipeline pipeline = pipelineBuilder.createGraphicsPipeline();
        LegacyGpu.VulkanImage lightMap = LegacyGpu.VulkanImage.builder(16, 16).setUsage(VK_IMAGE_USAGE_SAMPLED_BIT).createVulkanImage();
        LegacyGpu.VTextureSelector.bindTexture(2, lightMap);

        LegacyGpu.Renderer renderer = LegacyGpu.Renderer.getInstance();
        renderer.beginRendering(pass, target);
        renderer.bindGraphicsPipeline(pipeline);
        renderer.uploadAndBindUBOs(pipeline);
        renderer.pushConstants(pipeline);
        System.out.printf("pipeline for formats %d/%d: vertex attribute formats %s%n", target.nativeTarget.format,
                target.nativeTarget.depthFormat, java.util.Arrays.toString(drawer.boundPipeline.attributeFormats));
        drawer.samplerImages.forEach((name, image) -> System.out.printf("sampler %s -> %s%n", name,
                image == lightMap.nativeImage ? "light map" : image == LegacyGpu.VTextureSelector.getWhiteTexture().nativeImage ? "white" : image));

        renderer.rebindMainTarget();
        System.out.printf("after the pass: color layout %d, depth layout %d%n",
                target.getColorAttachment().getCurrentLayout(), target.getDepthAttachment().getCurrentLayout());
        drawer.endRenderPass();
        drawer.endFrame();
        System.out.println("frame submitted and run");
    }
}
