// Stand-in for Minecraft's NativeImage (intermediary name): pixels in ABGR, in memory.
package net.minecraft;

public class class_1011 {
    private final int width;
    private final int[] pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void method_4305(int x, int y, int color) { pixels[y * width + x] = color; }
    /**
     * Here an x past the width reads into the next row; NativeImage throws instead.
     */
    public int method_4315(int x, int y) { return pixels[y * width + x]; }
}
