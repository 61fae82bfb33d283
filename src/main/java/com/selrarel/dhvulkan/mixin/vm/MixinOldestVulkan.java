package com.selrarel.dhvulkan.mixin.vm;

import com.selrarel.dhvulkan.legacy.LegacyGpu;

import net.vulkanmod.vulkan.Vulkan;

import org.lwjgl.vulkan.VK11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches for VulkanMod builds without a custom render pass system:
 *   - getRenderPass returns our pipeline render pass once it has been created,
 *   - the depth image is created sampleable and usable as a transfer source,
 *   - createRenderPass stores its attachments instead of discarding them,
 *   - the depth format must support being sampled.
 */
@Mixin(value = Vulkan.class, remap = false)
public class MixinOldestVulkan
{
    @Inject(method = "getRenderPass", at = @At("HEAD"), cancellable = true)
    private static void dhvulkan$pipelineRenderPass(CallbackInfoReturnable<Long> ci) {
        // Zero means the pipeline render pass is not created yet, so VulkanMod's own render pass
        // is returned.
        if (LegacyGpu.Renderer.pipelineRenderPass != 0L)
            ci.setReturnValue(LegacyGpu.Renderer.pipelineRenderPass);
    }

    /**
     * Argument 5 of createImage is the usage mask; bits are only added, so the original
     * depth-attachment usage stays.
     */
    @ModifyArg(
            method = "createDepthResources",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/vulkanmod/vulkan/memory/MemoryManager;createImage(IIIIIIILjava/nio/LongBuffer;Lorg/lwjgl/PointerBuffer;)V"),
            index = 5)
    private static int dhvulkan$sampleableDepth(int usage) {
        // SAMPLED lets shaders read depth, TRANSFER_SRC lets it be copied out.
        return usage | VK11.VK_IMAGE_USAGE_SAMPLED_BIT | VK11.VK_IMAGE_USAGE_TRANSFER_SRC_BIT;
    }

    /**
     * Every storeOp call in createRenderPass is forced to STORE, so the attachment contents
     * survive the pass end and can be read later; the incoming value is ignored.
     */
    @ModifyArg(
            method = "createRenderPass",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/VkAttachmentDescription;storeOp(I)Lorg/lwjgl/vulkan/VkAttachmentDescription;"),
            index = 0)
    private static int dhvulkan$preserveDepth(int store) {
        return VK11.VK_ATTACHMENT_STORE_OP_STORE;
    }

    /**
     * Requiring SAMPLED_IMAGE here means only formats that can be sampled are chosen, matching the
     * usage flag added above.
     */
    @ModifyArg(
            method = "findDepthFormat",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/vulkanmod/vulkan/Vulkan;findSupportedFormat(Ljava/nio/IntBuffer;II)I"),
            index = 2)
    private static int dhvulkan$sampledFormat(int flags) {
        return flags | VK11.VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT;
    }
}
