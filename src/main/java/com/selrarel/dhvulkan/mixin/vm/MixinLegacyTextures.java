/*
 * Lets LegacyGpu supply its own image for a texture name, and falls back to VulkanMod's normal
 * getTexture lookup when LegacyGpu has none.
 */
package com.selrarel.dhvulkan.mixin.vm;

import com.selrarel.dhvulkan.legacy.LegacyGpu;

import net.vulkanmod.vulkan.texture.VTextureSelector;
import net.vulkanmod.vulkan.texture.VulkanImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VTextureSelector.class, remap = false)
public class MixinLegacyTextures {

    @Inject(method = "getTexture", at = @At("HEAD"), cancellable = true)
    private static void dhvulkan$customSampler(String name,
            CallbackInfoReturnable<VulkanImage> ci) {
        VulkanImage image = LegacyGpu.VTextureSelector.lookup(name);
        if (image != null) {
            // Setting the return value on this cancellable callback ends getTexture early, so the
            // original lookup never runs.
            ci.setReturnValue(image);
        }
    }
}
