// Stand-in for Minecraft's ScreenshotRecorder (intermediary name): reads a framebuffer's color
// texture, bound on the active unit, into an image of its size.
package net.minecraft;

import net.vulkanmod.gl.GlTexture;

public class class_318 {
    public static class_1011 takeScreenshot(class_276 framebuffer) {
        GlTexture.bindTexture(framebuffer.method_30277());
        // Left blank here; Minecraft's reads the texture into it and flips it vertically.
        return new class_1011(framebuffer.field_1482, framebuffer.field_1481);
    }
}
