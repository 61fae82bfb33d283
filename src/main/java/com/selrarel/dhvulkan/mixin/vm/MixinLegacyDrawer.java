/*
 * Hooks VulkanMod's Drawer so LegacyGpu.Renderer learns when rendering begins and ends, and
 * LegacyGpu's texture selector sees each pipeline before Drawer binds it.
 */
package com.selrarel.dhvulkan.mixin.vm;

import com.selrarel.dhvulkan.legacy.LegacyGpu;

import net.vulkanmod.vulkan.Drawer;
import net.vulkanmod.vulkan.shader.Pipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Drawer.class, remap = false)
public class MixinLegacyDrawer {

    @Inject(method = {"initiateRenderPass", "beginRendering"}, at = @At("RETURN"))
    private void dhvulkan$nativeBegin(CallbackInfo ci) {
        // nativeBegin runs only after initiateRenderPass or beginRendering has returned, and not
        // at all for frames Drawer marks to skip.
        if (!Drawer.skipRendering) {
            LegacyGpu.Renderer.nativeBegin();
        }
    }

    @Inject(method = "endRenderPass", at = @At("RETURN"))
    private void dhvulkan$nativeEnd(CallbackInfo ci) {
        LegacyGpu.Renderer.nativeEnd();
    }

    @Inject(method = "bindPipeline", at = @At("HEAD"))
    private void dhvulkan$selectSamplers(Pipeline pipeline, CallbackInfo ci) {
        // Because this runs at HEAD, the selection is made before Drawer's own binding code.
        LegacyGpu.VTextureSelector.selectPipeline(pipeline);
    }
}
