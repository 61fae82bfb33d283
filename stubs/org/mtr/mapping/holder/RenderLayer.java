// Stand-in for MTR's holder of Minecraft's RenderLayer.
package org.mtr.mapping.holder;

import net.minecraft.class_1921;

public final class RenderLayer {
    public final class_1921 data;

    public RenderLayer(class_1921 data) { this.data = data; }
}
