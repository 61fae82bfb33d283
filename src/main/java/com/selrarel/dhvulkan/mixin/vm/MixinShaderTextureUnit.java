/*
 * After each apply on class_5944 returns, resets the active texture unit to 0, so a unit that
 * apply left selected does not carry over into later texture calls.
 */
package com.selrarel.dhvulkan.mixin.vm;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_5944;

import org.lwjgl.opengl.GL13;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_5944.class)
public class MixinShaderTextureUnit {
    @Inject(method = "apply", at = @At("RETURN"))
    private void defaultTextureUnit(CallbackInfo ci) {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
    }
}
