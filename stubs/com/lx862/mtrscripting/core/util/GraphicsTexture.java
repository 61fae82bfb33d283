// Stand-in for JCM's GraphicsTexture: a script-drawn image copied into a dynamic texture.
package com.lx862.mtrscripting.core.util;

import static org.lwjgl.opengl.GL33.*;

import java.awt.image.BufferedImage;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

import org.lwjgl.opengl.GL33;
import org.mtr.mapping.holder.NativeImageBackedTexture;

public class GraphicsTexture {
    public final NativeImageBackedTexture dynamicTexture;
    public final BufferedImage bufferedImage;
    /** The binding read on the render thread. */
    public int boundTexture;

    public GraphicsTexture(int width, int height) {
        dynamicTexture = new NativeImageBackedTexture(new class_1043(new class_1011(width, height)));
        bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // JCM queues this on the render thread; here it runs at once.
        Runnable onRenderThread = () -> {
            boundTexture = GL33.glGetInteger(GL_TEXTURE_BINDING_2D);
            GL33.glTexParameteriv(GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_RGBA, new int[]{GL_BLUE, GL_GREEN, GL_RED, GL_ALPHA});
        };
        onRenderThread.run();
    }

    public void upload() { upload(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()); }

    public void upload(int x, int y, int width, int height) {
        int w = bufferedImage.getWidth(), h = bufferedImage.getHeight();
        copyBuffer(bufferedImage, dynamicTexture, x, y, x, y, width, height, w, h, w, h);
    }

    private static void copyBuffer(BufferedImage source, NativeImageBackedTexture destination,
            int dx, int dy, int sx, int sy, int width, int height, int dw, int dh, int sw, int sh) {
        // Every copy throws in this stub, whereas JCM's copyBuffer writes the image's pixels into
        // the dynamic texture.
        throw new IllegalStateException("OpenGL is not available");
    }
}
