/*
 * Cancels capture, restore and assertProtected at their start, so the GL state tracker never
 * saves, reapplies or checks any state. These are void methods, so nothing has to stand in for a
 * result.
 */
package com.selrarel.dhvulkan.mixin.mtr;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.mtr.mapping.render.tool.GlStateTracker", remap = false)
public class MixinMtrGlState {

    @Inject(method = {"capture", "restore", "assertProtected"}, at = @At("HEAD"), cancellable = true)
    private static void state(CallbackInfo ci) {
        ci.cancel();
    }
}
