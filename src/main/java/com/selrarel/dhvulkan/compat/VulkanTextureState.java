/*
 * Answers two OpenGL texture-state queries by reading VulkanMod's static GlTexture fields through
 * reflection instead of calling the driver. Both fields are resolved once when the class loads, so
 * a missing field fails on first use of this class rather than on each query.
 */
package com.selrarel.dhvulkan.compat;

import java.lang.reflect.Field;

import net.vulkanmod.gl.GlTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public final class VulkanTextureState {
    private static final Field ACTIVE = field("activeTexture");
    private static final Field BOUND = field("boundTextureId");

    public static int glGetInteger(int key) {
        try {
            return switch (key) {
                // The stored value is used as a unit index, so it is offset into the enum form:
                // index 2 becomes GL_TEXTURE0 + 2.
                case GL13.GL_ACTIVE_TEXTURE -> GL13.GL_TEXTURE0 + ACTIVE.getInt(null);
                case GL11.GL_TEXTURE_BINDING_2D -> BOUND.getInt(null);
                default -> throw new IllegalArgumentException("Unsupported texture state: " + key);
            };
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read VulkanMod texture state", e);
        }
    }

    private static Field field(String name) {
        try {
            Field result = GlTexture.class.getDeclaredField(name);
            result.setAccessible(true);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot access VulkanMod texture state", e);
        }
    }
}
