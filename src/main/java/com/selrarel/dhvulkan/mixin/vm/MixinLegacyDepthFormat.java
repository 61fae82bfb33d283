/*
 * Adds the sampled-image feature to the flags that Vulkan.findDepthFormat passes to
 * findSupportedFormat, so the depth format it requests must also support sampling.
 */
package com.selrarel.dhvulkan.mixin.vm;

import net.vulkanmod.vulkan.Vulkan;

import org.lwjgl.vulkan.VK10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = Vulkan.class, remap = false)
public class MixinLegacyDepthFormat {

    @ModifyArg(
            method = "findDepthFormat",
            at = @At(value = "INVOKE", target = "Lnet/vulkanmod/vulkan/Vulkan;findSupportedFormat(Ljava/nio/IntBuffer;II)I"),
            index = 2
    )
    private static int dhvulkan$sampledDepthFormat(int flags) {
        // Index 2 is the int after the IntBuffer, and OR-ing keeps every flag already requested
        // while adding the sampled-image bit.
        return flags | VK10.VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT;
    }
}
