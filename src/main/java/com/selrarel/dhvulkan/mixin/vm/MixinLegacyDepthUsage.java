/*
 * Adds sampled and transfer-source usage to the depth image built in
 * Framebuffer.createDepthResources, so shaders can read that depth and it can be copied from.
 */
package com.selrarel.dhvulkan.mixin.vm;

import net.vulkanmod.vulkan.Framebuffer;

import org.lwjgl.vulkan.VK10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = Framebuffer.class, remap = false)
public class MixinLegacyDepthUsage {

    @ModifyArg(method = "createDepthResources",
            at = @At(value = "INVOKE", target = "Lnet/vulkanmod/vulkan/texture/VulkanImage;createDepthImage(IIIIZZ)Lnet/vulkanmod/vulkan/texture/VulkanImage;"),
            index = 3)
    private int dhvulkan$sampleableDepth(int usage) {
        // Index 3 is the fourth int of createDepthImage, and OR-ing keeps the original usage bits.
        return usage | VK10.VK_IMAGE_USAGE_SAMPLED_BIT
                | VK10.VK_IMAGE_USAGE_TRANSFER_SRC_BIT;
    }
}
