package com.selrarel.dhvulkan.mixin.vm;

import com.selrarel.dhvulkan.legacy.LegacyGpu;

import net.minecraft.class_293;
import net.vulkanmod.vulkan.shader.Pipeline;

import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts VulkanMod's vertex attribute-description path.
 * <p>
 * When LegacyGpu provides descriptors for the given vertex format they are
 * returned instead; otherwise VulkanMod's own descriptors are used.
 */
@Mixin(value = Pipeline.class, remap = false)
public class MixinLegacyVertexFormat {

    @Inject(method = "getAttributeDescriptions", at = @At("HEAD"), cancellable = true)
    private static void dhvulkan$integerAttributes(class_293 format,
            CallbackInfoReturnable<VkVertexInputAttributeDescription.Buffer> ci) {
        VkVertexInputAttributeDescription.Buffer attributes = LegacyGpu.attributes(format);
        // On null VulkanMod builds the descriptions as usual; a non-null buffer is returned as is
        // and skips that path.
        if (attributes != null) {
            ci.setReturnValue(attributes);
        }
    }
}
