/*
 * Before SpriteUpdateUtil transitions the layouts of the images it has recorded, drops every null
 * entry and every image with id 0 from that shared static set.
 */
package com.selrarel.dhvulkan.mixin.vm;

import java.util.Set;

import net.vulkanmod.render.texture.SpriteUpdateUtil;
import net.vulkanmod.vulkan.texture.VulkanImage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpriteUpdateUtil.class, remap = false)
public class MixinSpriteUpdateLifetime {
    @Shadow @Final private static Set<VulkanImage> transitionedLayouts;

    @Inject(method = "transitionLayouts", at = @At("HEAD"))
    private static void discardFreedImages(CallbackInfo ci) {
        // An id of 0 is taken here to mean the image is gone, so such entries are removed before
        // transitionLayouts' own body runs.
        transitionedLayouts.removeIf(image -> image == null || image.getId() == 0L);
    }
}
