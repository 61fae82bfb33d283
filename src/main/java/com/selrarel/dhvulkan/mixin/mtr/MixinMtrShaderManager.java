/*
 * Cancels reloadShaders at its start, so the shader manager's own reload never runs and any
 * shaders it would build are never created.
 */
package com.selrarel.dhvulkan.mixin.mtr;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.mtr.mapping.render.shader.ShaderManager", remap = false)
public class MixinMtrShaderManager {

    @Inject(method = "reloadShaders", at = @At("HEAD"), cancellable = true)
    private void unusedGlShaders(CallbackInfo ci) {
        ci.cancel();
    }
}
