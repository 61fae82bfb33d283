/*
 * Replaces RawModel.upload entirely. The list it returns comes from MtrRendererBridge.upload,
 * given this model and the mapping argument, and the original body never runs.
 */
package com.selrarel.dhvulkan.mixin.mtr;

import com.selrarel.dhvulkan.compat.MtrRendererBridge;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.mtr.mapping.render.model.RawModel", remap = false)
public class MixinMtrRawModel {

    @Inject(method = "upload", at = @At("HEAD"), cancellable = true)
    private void upload(@Coerce Object mapping, CallbackInfoReturnable<List<?>> cir) {
        // Setting a return value on a cancellable callback also cancels the method.
        cir.setReturnValue(MtrRendererBridge.upload(this, mapping));
    }
}
