/*
 * Checks the legacy GPU layer on top of VulkanMod. It covers depth images that can be sampled and
 * copied, the render pass Vulkan reports, and which passes mark the renderer active. It also
 * covers offscreen targets with their final layouts and cleanup, pipeline variants per
 * framebuffer, sampler resolution, vertex attribute formats, resize callbacks and sprite layout
 * transitions. The drawer and renderer are shared singletons, so tests put back the statics they
 * change: pipelineRenderPass, skipRendering, the light texture and the swap chain width.
 */
package com.selrarel.dhvulkan.legacy;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.class_293;
import net.minecraft.class_296;
import net.vulkanmod.render.texture.SpriteUpdateUtil;
import net.vulkanmod.vulkan.Drawer;
import net.vulkanmod.vulkan.SwapChain;
import net.vulkanmod.vulkan.Vulkan;
import net.vulkanmod.vulkan.memory.MemoryManager;
import net.vulkanmod.vulkan.shader.layout.PushConstants;
import net.vulkanmod.vulkan.shader.layout.UBO;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.vulkan.VK10.*;

class LegacyGpuTest {
    /**
     * The usage expected on both VulkanMod's depth image and the swap chain's depth attachment:
     * attachment plus sampled and transfer-source, so depth can be read by shaders and copied.
     */
    static final int DEPTH_SAMPLED_COPIED = VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT | VK_IMAGE_USAGE_SAMPLED_BIT | VK_IMAGE_USAGE_TRANSFER_SRC_BIT;
    final Drawer drawer = Drawer.getInstance();
    final LegacyGpu.Renderer renderer = LegacyGpu.Renderer.getInstance();

    static class_296 element(class_296.class_297 type, int count) { return new class_296(type, count); }

    static class_293 format(class_296... elements) { return new class_293(ImmutableList.copyOf(elements)); }

    /**
     * Every test pipeline gets a 64-byte uniform buffer at binding 0 and 16 bytes of push
     * constants; each descriptor gives a sampler binding, its name and the texture slot it reads.
     */
    static LegacyGpu.GraphicsPipeline pipeline(class_293 format, LegacyGpu.ImageDescriptor... images) {
        LegacyGpu.Pipeline.Builder builder = new LegacyGpu.Pipeline.Builder(format);
        builder.compileShaders("test", "test.vsh", "test.fsh");
        builder.setUniforms(List.of(new UBO(0, 64)), List.of(images));
        builder.pushConstants = new PushConstants(16);
        return builder.createGraphicsPipeline();
    }

    @Test
    void depthCanBeSampledAndCopied() {
        Vulkan.findDepthFormat();
        assertEquals(VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT | VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT, Vulkan.requiredFeatures);
        assertEquals(DEPTH_SAMPLED_COPIED, MemoryManager.imageUsages.get(Vulkan.depthImage));
        assertEquals(DEPTH_SAMPLED_COPIED, MemoryManager.imageUsages.get(Vulkan.getSwapChain().depthAttachment.getId()));
        // Both store ops must be STORE, or depth written during a pass would not be kept for
        // sampling or copying.
        assertArrayEquals(new int[]{VK_ATTACHMENT_STORE_OP_STORE, VK_ATTACHMENT_STORE_OP_STORE}, Vulkan.attachmentStoreOps);
    }

    @Test
    void renderPassIsThePipelineOnceCreated() {
        long own = Vulkan.getRenderPass();
        assertNotEquals(0L, own);
        // A non-zero pipelineRenderPass takes precedence over VulkanMod's own render pass, and
        // zero falls back to it, which is why the test resets it.
        LegacyGpu.Renderer.pipelineRenderPass = 42L;
        assertEquals(42L, Vulkan.getRenderPass());
        LegacyGpu.Renderer.pipelineRenderPass = 0L;
        assertEquals(own, Vulkan.getRenderPass());
    }

    @Test
    void vulkanModPassesMarkTheNativeScope() {
        drawer.beginFrame();
        drawer.initiateRenderPass();
        assertTrue(renderer.active);
        drawer.endRenderPass();
        assertFalse(renderer.active);
        drawer.beginRendering();
        assertTrue(renderer.active);
        drawer.endRenderPass();
        drawer.endFrame();

        // With skipRendering set, beginRendering must not mark the renderer active; the flag is
        // cleared before the assertion so it does not reach later tests.
        Drawer.skipRendering = true;
        drawer.beginRendering();
        Drawer.skipRendering = false;
        assertFalse(renderer.active);
    }

    @Test
    void offscreenPassEndsInItsFinalLayoutsAndCleanUpUnbindsSlots() {
        LegacyGpu.Framebuffer target = new LegacyGpu.Framebuffer.Builder(64, 32, 1, true).build();
        // LOAD keeps the earlier contents. The layouts asserted after endFrame are the final
        // layouts set here: color for sampling and depth for copying.
        LegacyGpu.RenderPass.Builder builder = LegacyGpu.RenderPass.builder(target).setLoadOp(VK_ATTACHMENT_LOAD_OP_LOAD);
        builder.getColorAttachmentInfo().setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
        builder.getDepthAttachmentInfo().setFinalLayout(VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL);
        drawer.beginFrame();
        renderer.beginRendering(builder.build(), target);
        renderer.endRenderPass();
        drawer.endFrame();
        assertEquals(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL, target.getColorAttachment().getCurrentLayout());
        assertEquals(VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, target.getDepthAttachment().getCurrentLayout());

        // cleanUp must unbind any slot that holds one of its attachments, slot 7 here, and must
        // zero both image ids.
        LegacyGpu.VTextureSelector.bindTexture(7, target.getColorAttachment());
        target.cleanUp();
        assertNull(LegacyGpu.VTextureSelector.getBoundTexture(7));
        assertEquals(0L, target.getColorAttachment().getId());
        assertEquals(0L, target.getDepthAttachment().getId());
    }

    @Test
    void rendersIntoATargetAndBackToTheMainTarget() {
        // A target built from a color image with no depth attachment.
        LegacyGpu.Framebuffer target = LegacyGpu.Framebuffer.builder(LegacyGpu.VulkanImage.builder(16, 16)
                .setUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT).createVulkanImage(), null).build();
        LegacyGpu.GraphicsPipeline pipeline = pipeline(format(element(class_296.class_297.field_1623, 3)));
        drawer.beginFrame();
        drawer.beginRendering();
        renderer.beginRendering(LegacyGpu.RenderPass.builder(target).build(), target);
        renderer.bindGraphicsPipeline(pipeline);
        renderer.uploadAndBindUBOs(pipeline);
        renderer.pushConstants(pipeline);
        // The renderer drives the drawer: the drawer's bound pipeline and the one its uniforms
        // were uploaded for are both the variant built for this target's framebuffer.
        assertSame(pipeline.current, drawer.boundPipeline);
        assertSame(pipeline.current, drawer.uniformsUploadedFor);
        assertSame(target.nativeTarget, pipeline.current.framebuffer);
        renderer.rebindMainTarget();
        // BOUND names the drawer's bound-target field, read through LegacyGpu.get; after
        // rebindMainTarget it holds the swap chain.
        assertSame(Vulkan.getSwapChain(), LegacyGpu.get(LegacyGpu.Renderer.BOUND, drawer));
        drawer.endRenderPass();
        drawer.endFrame();
        target.cleanUp();
        pipeline.cleanUp();
    }

    @Test
    void pipelineSamplersAndVariants() {
        // setLightTexture fills slot 2, which uLight reads. Nothing is bound to slot 9, so uEmpty
        // resolves to VulkanMod's white texture.
        LegacyGpu.GraphicsPipeline pipeline = pipeline(format(element(class_296.class_297.field_1623, 2)),
                new LegacyGpu.ImageDescriptor(1, "sampler2D", "uLight", 2),
                new LegacyGpu.ImageDescriptor(2, "sampler2D", "uEmpty", 9));
        LegacyGpu.VulkanImage light = LegacyGpu.VulkanImage.builder(4, 4).createVulkanImage();
        LegacyGpu.VTextureSelector.setLightTexture(light);
        LegacyGpu.Framebuffer color = new LegacyGpu.Framebuffer.Builder(8, 8, 1, false).build();
        LegacyGpu.Framebuffer colorDepth = new LegacyGpu.Framebuffer.Builder(8, 8, 1, true).build();

        drawer.beginFrame();
        renderer.beginRendering(LegacyGpu.RenderPass.builder(color).build(), color);
        renderer.bindGraphicsPipeline(pipeline);
        assertSame(light.nativeImage, drawer.samplerImages.get("uLight"));
        assertSame(net.vulkanmod.vulkan.texture.VTextureSelector.getWhiteTexture(), drawer.samplerImages.get("uEmpty"));
        // A name the pipeline does not declare is VulkanMod's own.
        assertSame(light.nativeImage, net.vulkanmod.vulkan.texture.VTextureSelector.getTexture("Sampler2"));
        // Binding the same pipeline for a color-and-depth target builds a second variant, so two
        // exist, and the current one carries that target's depth format.
        renderer.beginRendering(LegacyGpu.RenderPass.builder(colorDepth).build(), colorDepth);
        renderer.bindGraphicsPipeline(pipeline);
        renderer.endRenderPass();
        drawer.endFrame();
        assertEquals(2, pipeline.variants.size());
        assertEquals(colorDepth.nativeTarget.depthFormat, pipeline.current.framebuffer.depthFormat);
        LegacyGpu.VTextureSelector.setLightTexture(null);
        pipeline.cleanUp();
    }

    @Test
    void integerAttributesForRegisteredFormatsOnly() {
        // Component sizes of 2, 1, 4, 4 and 4 bytes give element sizes of 8, 4, 4, 8 and 12, so
        // the offsets are 0, 8, 12, 16 and 24. The 2-byte and 4-byte integer elements become UINT
        // and SINT because this format went through LegacyGpu's builder.
        class_293 format = format(element(class_296.class_297.field_1625, 4), element(class_296.class_297.field_1624, 4),
                element(class_296.class_297.field_1617, 1), element(class_296.class_297.field_1623, 2), element(class_296.class_297.field_1623, 3));
        var pipeline = pipeline(format).bind(Vulkan.getSwapChain());
        assertArrayEquals(new int[]{VK_FORMAT_R16G16B16A16_UINT, VK_FORMAT_R8G8B8A8_UNORM, VK_FORMAT_R32_SINT,
                VK_FORMAT_R32G32_SFLOAT, VK_FORMAT_R32G32B32_SFLOAT}, pipeline.attributeFormats);
        assertArrayEquals(new int[]{0, 8, 12, 16, 24}, pipeline.attributeOffsets);

        // The same 2-byte element in a format built only through VulkanMod's builder stays
        // normalized, as R16G16B16A16_UNORM.
        var unregistered = new net.vulkanmod.vulkan.shader.Pipeline.Builder(format(element(class_296.class_297.field_1625, 4))).createPipeline();
        assertArrayEquals(new int[]{VK_FORMAT_R16G16B16A16_UNORM}, unregistered.attributeFormats);

        class_293 unsupported = format(element(class_296.class_297.field_1623, 1));
        // LegacyGpu's builder accepts a single float component, but VulkanMod's attribute
        // descriptions reject it with IllegalArgumentException.
        new LegacyGpu.Pipeline.Builder(unsupported);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            assertThrows(IllegalArgumentException.class, () -> net.vulkanmod.vulkan.shader.Pipeline.getAttributeDescriptions(unsupported));
        }
    }

    @Test
    void resizeCallbacksRunWhenTheSwapChainSizeChanges() {
        int[] calls = {0};
        renderer.addOnResizeCallback(() -> calls[0]++);
        // The first check counts as a change and runs the callback, and the unchanged size on the
        // second runs nothing. The width change below runs it again, for two calls in all.
        renderer.checkResize();
        renderer.checkResize();
        assertEquals(1, calls[0]);
        SwapChain swapChain = Vulkan.getSwapChain();
        // The width is put back right away so later tests see the original swap chain size.
        swapChain.width++;
        renderer.checkResize();
        swapChain.width--;
        assertEquals(2, calls[0]);
    }

    @Test
    void freedSpriteImagesAreDroppedBeforeTheirTransition() {
        LegacyGpu.VulkanImage freed = LegacyGpu.VulkanImage.builder(4, 4).createVulkanImage();
        LegacyGpu.VulkanImage live = LegacyGpu.VulkanImage.builder(4, 4).createVulkanImage();
        freed.free();
        // The freed image and a null entry both sit in the transition list; transitionLayouts must
        // skip them and still move the live image to SHADER_READ_ONLY_OPTIMAL.
        SpriteUpdateUtil.addTransitionedLayout(freed.nativeImage);
        SpriteUpdateUtil.addTransitionedLayout(null);
        SpriteUpdateUtil.addTransitionedLayout(live.nativeImage);
        drawer.beginFrame();
        SpriteUpdateUtil.transitionLayouts();
        drawer.endFrame();
        assertEquals(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL, live.getCurrentLayout());
        live.free();
    }
}
