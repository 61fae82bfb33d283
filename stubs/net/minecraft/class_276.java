// Stand-in for Minecraft's Framebuffer (intermediary name): its size and color texture id.
package net.minecraft;

public class class_276 {
    public final int field_1482;
    public final int field_1481;
    private final int colorAttachment;

    public class_276(int width, int height, int colorAttachment) {
        this.field_1482 = width;
        this.field_1481 = height;
        this.colorAttachment = colorAttachment;
    }

    public int method_30277() { return colorAttachment; }
}
