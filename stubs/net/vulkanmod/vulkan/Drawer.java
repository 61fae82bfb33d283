// Stand-in for VulkanMod's Drawer: records a frame on one real command buffer, opens dynamic
// rendering on the swap chain and resolves a pipeline's samplers. Pipelines are not bound on the
// device; what reached the Drawer is kept so a caller can see it.
package net.vulkanmod.vulkan;

import java.util.LinkedHashMap;
import java.util.Map;

import net.vulkanmod.vulkan.shader.Pipeline;
import net.vulkanmod.vulkan.texture.VTextureSelector;
import net.vulkanmod.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRDynamicRendering;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkRenderingAttachmentInfo;
import org.lwjgl.vulkan.VkRenderingInfo;

import static org.lwjgl.vulkan.VK10.*;

public class Drawer {
    private static Drawer INSTANCE;
    public static boolean skipRendering;
    private static int currentFrame;
    private final VkCommandBuffer commandBuffer = Vulkan.allocateCommandBuffer();
    private Framebuffer boundFramebuffer;
    public Pipeline boundPipeline;
    public Pipeline uniformsUploadedFor;
    public final Map<String, VulkanImage> samplerImages = new LinkedHashMap<>();

    public static Drawer getInstance() {
        if (INSTANCE == null) INSTANCE = new Drawer();
        return INSTANCE;
    }

    public static VkCommandBuffer getCommandBuffer() { return getInstance().commandBuffer; }
    public static int getCurrentFrame() { return currentFrame; }

    public void beginFrame() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Vulkan.check(vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
                    .flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)));
        }
    }

    /**
     * This submits and then waits until the device is idle, and no image is presented; VulkanMod's
     * endFrame presents the swap-chain image.
     */
    public void endFrame() {
        Vulkan.submit(commandBuffer);
        currentFrame = (currentFrame + 1) % Vulkan.getSwapChain().images.length;
    }

    public void initiateRenderPass() { beginSwapChain(); }
    public void beginRendering() { beginSwapChain(); }

    private void beginSwapChain() {
        if (skipRendering) return;
        SwapChain swapChain = Vulkan.getSwapChain();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            swapChain.images[currentFrame].transitionImageLayout(stack, commandBuffer, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
            swapChain.depthAttachment.transitionImageLayout(stack, commandBuffer, VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
            VkRenderingInfo info = VkRenderingInfo.calloc(stack).sType$Default().layerCount(1)
                    .pColorAttachments(VkRenderingAttachmentInfo.calloc(1, stack).sType$Default()
                            .imageView(swapChain.getImageView(currentFrame)).imageLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                            .loadOp(VK_ATTACHMENT_LOAD_OP_CLEAR).storeOp(VK_ATTACHMENT_STORE_OP_STORE))
                    .pDepthAttachment(VkRenderingAttachmentInfo.calloc(stack).sType$Default()
                            .imageView(swapChain.depthAttachment.getImageView()).imageLayout(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL)
                            .loadOp(VK_ATTACHMENT_LOAD_OP_CLEAR).storeOp(VK_ATTACHMENT_STORE_OP_STORE));
            info.renderArea().extent().set(swapChain.width, swapChain.height);
            info.pDepthAttachment().clearValue().depthStencil().depth(1);
            KHRDynamicRendering.vkCmdBeginRenderingKHR(commandBuffer, info);
        }
        boundFramebuffer = swapChain;
    }

    public void endRenderPass() {
        if (skipRendering) return;
        KHRDynamicRendering.vkCmdEndRenderingKHR(commandBuffer);
    }

    public void bindPipeline(Pipeline pipeline) {
        boundPipeline = pipeline;
        samplerImages.clear();
        for (Pipeline.Sampler sampler : pipeline.samplers)
            samplerImages.put(sampler.name, VTextureSelector.getTexture(sampler.name));
    }

    /**
     * This only records which pipeline was passed, with no uniform upload and no descriptor set
     * bound, unlike VulkanMod, where this call does both.
     */
    public void uploadAndBindUBOs(Pipeline pipeline) {
        uniformsUploadedFor = pipeline;
    }

    public void pushConstants(Pipeline pipeline) {
        if (pipeline.pushConstants != null)
            vkCmdPushConstants(commandBuffer, pipeline.layout, VK_SHADER_STAGE_ALL_GRAPHICS, 0, pipeline.pushConstants.buffer);
    }
}
