// Stand-in for Minecraft's ShaderProgram (intermediary name): apply() binds its samplers on units
// 0..n-1, leaving the last one active.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import net.vulkanmod.gl.GlTexture;

import org.lwjgl.opengl.GL13;

public class class_5944 {
    private final int[] samplers;

    public class_5944(int... samplers) { this.samplers = samplers; }

    /**
     * Minecraft's restores the earlier active unit afterwards.
     */
    public void apply() {
        for (int i = 0; i < samplers.length; i++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            GlTexture.bindTexture(samplers[i]);
        }
    }
}
