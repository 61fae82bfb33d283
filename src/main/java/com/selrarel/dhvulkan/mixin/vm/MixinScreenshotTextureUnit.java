/*
 * Makes takeScreenshot run with texture unit 0 active and puts the caller's unit back afterwards.
 * The unit active on entry is read from VulkanMod state and held in one static field between the
 * head hook and the return hook.
 */
package com.selrarel.dhvulkan.mixin.vm;

import com.selrarel.dhvulkan.compat.VulkanTextureState;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_318;

import org.lwjgl.opengl.GL13;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_318.class)
public class MixinScreenshotTextureUnit {
    /**
     * Holds the enum form, such as GL_TEXTURE0 + 3, which RenderSystem.activeTexture takes back
     * directly.
     */
    @Unique private static int dhvulkan$previousTextureUnit;

    @Inject(method = "takeScreenshot", at = @At("HEAD"))
    private static void beforeRead(class_276 target, CallbackInfoReturnable<class_1011> cir) {
        dhvulkan$previousTextureUnit = VulkanTextureState.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
    }

    @Inject(method = "takeScreenshot", at = @At("RETURN"))
    private static void afterRead(class_276 target, CallbackInfoReturnable<class_1011> cir) {
        // RETURN hooks fire only on a normal return, so if takeScreenshot throws, unit 0 stays
        // active.
        RenderSystem.activeTexture(dhvulkan$previousTextureUnit);
    }
}
