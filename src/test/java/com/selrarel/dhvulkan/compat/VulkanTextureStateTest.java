/*
 * Checks that GL texture queries, screenshots and shader apply all read and leave VulkanMod's
 * GlTexture state, meaning the active unit and the per-unit bindings. Each test sets the unit it
 * depends on first, because that state is static and shared.
 */
package com.selrarel.dhvulkan.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_276;
import net.minecraft.class_318;
import net.minecraft.class_5944;
import net.vulkanmod.gl.GlTexture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL13.*;

class VulkanTextureStateTest {
    @Test
    void answersFromVulkanModsTextureState() {
        RenderSystem.activeTexture(GL_TEXTURE2);
        GlTexture.bindTexture(9);
        assertEquals(GL_TEXTURE2, VulkanTextureState.glGetInteger(GL_ACTIVE_TEXTURE));
        assertEquals(9, VulkanTextureState.glGetInteger(GL_TEXTURE_BINDING_2D));
        // Only the two queried names are answered; any other name, GL_TEXTURE_2D here, throws
        // instead of returning a default.
        assertThrows(IllegalArgumentException.class, () -> VulkanTextureState.glGetInteger(GL_TEXTURE_2D));
    }

    @Test
    void screenshotReadsOnUnitZeroAndRestoresTheUnit() {
        RenderSystem.activeTexture(GL_TEXTURE3);
        // With unit 3 active, texture 77 must still land on unit 0, and unit 3 must be active
        // again afterwards.
        class_318.takeScreenshot(new class_276(4, 2, 77));
        assertEquals(77, GlTexture.boundTextures[0]);
        assertNotEquals(77, GlTexture.boundTextures[3]);
        assertEquals(GL_TEXTURE3, VulkanTextureState.glGetInteger(GL_ACTIVE_TEXTURE));
    }

    @Test
    void shaderApplyLeavesUnitZeroActive() {
        // Texture 7 lands on unit 2, yet unit 0 must be the active one after apply.
        new class_5944(5, 6, 7).apply();
        assertEquals(7, GlTexture.boundTextures[2]);
        assertEquals(GL_TEXTURE0, VulkanTextureState.glGetInteger(GL_ACTIVE_TEXTURE));
    }
}
