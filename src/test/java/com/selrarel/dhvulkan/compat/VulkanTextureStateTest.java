package com.selrarel.dhvulkan.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_276;
import net.minecraft.class_318;
import net.minecraft.class_5944;
import net.vulkanmod.gl.GlTexture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VulkanTextureStateTest {
    @Test
    void answersFromVulkanModsTextureState() {
        RenderSystem.activeTexture(33986);
        GlTexture.bindTexture(9);
        assertEquals(33986, VulkanTextureState.glGetInteger(34016));
        assertEquals(9, VulkanTextureState.glGetInteger(32873));
        assertThrows(IllegalArgumentException.class, () -> VulkanTextureState.glGetInteger(3553));
    }

    @Test
    void screenshotReadsOnUnitZeroAndRestoresTheUnit() {
        RenderSystem.activeTexture(33987);
        class_318.takeScreenshot(new class_276(4, 2, 77));
        assertEquals(77, GlTexture.boundTextures[0]);
        assertNotEquals(77, GlTexture.boundTextures[3]);
        assertEquals(33987, VulkanTextureState.glGetInteger(34016));
    }

    @Test
    void shaderApplyLeavesUnitZeroActive() {
        new class_5944(5, 6, 7).apply();
        assertEquals(7, GlTexture.boundTextures[2]);
        assertEquals(33984, VulkanTextureState.glGetInteger(34016));
    }
}
