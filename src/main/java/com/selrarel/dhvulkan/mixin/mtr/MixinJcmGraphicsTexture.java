/*
 * Keeps the target texture class off direct OpenGL calls. In its constructor lambda, the binding
 * query is answered from VulkanMod state and the swizzle call is checked but not applied.
 * copyBuffer is replaced by a per-pixel copy into the texture's image that swaps red and blue
 * itself, doing the channel swap the swizzle asked for.
 */
package com.selrarel.dhvulkan.mixin.mtr;

import com.selrarel.dhvulkan.compat.MtrRendererBridge;
import com.selrarel.dhvulkan.compat.VulkanTextureState;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.lx862.mtrscripting.core.util.GraphicsTexture", remap = false)
public class MixinJcmGraphicsTexture {
    @Redirect(method = "lambda$new$0", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33;glGetInteger(I)I"))
    private int binding(int key) {
        return VulkanTextureState.glGetInteger(key);
    }

    @Redirect(method = "lambda$new$0", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33;glTexParameteriv(II[I)V"))
    private void swizzle(int target, int key, int[] value) {
        // Only the one swizzle that swaps red and blue on a 2D texture is accepted. Any other call
        // throws rather than being dropped, because the copy below performs just that swap.
        if (target != GL11.GL_TEXTURE_2D || key != GL33.GL_TEXTURE_SWIZZLE_RGBA ||
                !Arrays.equals(value, new int[]{GL11.GL_BLUE, GL11.GL_GREEN, GL11.GL_RED, GL11.GL_ALPHA})) {
            throw new UnsupportedOperationException("Unexpected JCM texture swizzle");
        }
    }

    @Inject(method = "copyBuffer", at = @At("HEAD"), cancellable = true)
    private static void pixels(
            BufferedImage source, @Coerce Object destination, int dx, int dy,
            int sx, int sy, int width, int height, int dw, int dh, int sw, int sh, CallbackInfo ci) {
        try {
            // The destination's data field is read through MtrRendererBridge, and its method_4525
            // yields the image to write into.
            class_1011 image = ((class_1043) MtrRendererBridge.get(destination, "data")).method_4525();
            if (image == null) throw new IllegalStateException("JCM dynamic texture has no pixels");
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                int argb = source.getRGB(sx + x, sy + y);
                // Alpha and green stay in place while the outer colour bytes swap: 0x80112233
                // becomes 0x80002200 | 0x11 | 0x330000 = 0x80332211.
                int abgr = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
                image.method_4305(dx + x, dy + y, abgr);
            }
            // The original copyBuffer is skipped only when the copy finishes; an exception above
            // leaves it uncancelled and propagates.
            ci.cancel();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
