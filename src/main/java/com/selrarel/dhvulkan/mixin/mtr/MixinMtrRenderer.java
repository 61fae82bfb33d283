/*
 * Routes OptimizedRenderer's per-model queueing and per-pass drawing to MtrRendererBridge and
 * skips their original bodies, while beginReload and finishReload become no-ops. queue passes the
 * model, graphics, colour and light through unchanged, and render passes the translucent flag. The
 * bridge therefore decides what is drawn in each pass, and it receives the renderer instance on
 * both calls.
 */
package com.selrarel.dhvulkan.mixin.mtr;

import com.selrarel.dhvulkan.compat.MtrRendererBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.mtr.mapping.mapper.OptimizedRenderer", remap = false)
public class MixinMtrRenderer {
    @Inject(method = {"beginReload", "finishReload"}, at = @At("HEAD"), cancellable = true)
    private void reload(CallbackInfo ci) {
        ci.cancel();
    }

    @Inject(method = "queue", at = @At("HEAD"), cancellable = true)
    private void queue(
            @Coerce Object model,
            @Coerce Object graphics,
            int color,
            int light,
            CallbackInfo ci) {
        MtrRendererBridge.queue(this, model, graphics, color, light);
        ci.cancel();
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void render(boolean translucent, CallbackInfo ci) {
        MtrRendererBridge.render(this, translucent);
        ci.cancel();
    }

}
