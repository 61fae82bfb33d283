// Stand-in for VulkanMod's GlTexture: the OpenGL texture-unit state that VulkanMod tracks itself.
package net.vulkanmod.gl;

import org.lwjgl.opengl.GL13;

public class GlTexture {
    private static int activeTexture;
    private static int boundTextureId;
    /** The texture last bound on each unit. */
    public static final int[] boundTextures = new int[16];

    public static void activeTexture(int texture) { activeTexture = texture - GL13.GL_TEXTURE0; }

    public static void bindTexture(int id) {
        boundTextureId = id;
        boundTextures[activeTexture] = id;
    }
}
