// Stand-in for Minecraft's RenderSystem: under VulkanMod, the active unit is GlTexture's state.
package com.mojang.blaze3d.systems;

import net.vulkanmod.gl.GlTexture;

public class RenderSystem {
    public static void activeTexture(int texture) { GlTexture.activeTexture(texture); }
}
