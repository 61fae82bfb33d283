// Stand-in for MTR's holder of Minecraft's NativeImageBackedTexture.
package org.mtr.mapping.holder;

import net.minecraft.class_1043;

public final class NativeImageBackedTexture {
    public final class_1043 data;

    public NativeImageBackedTexture(class_1043 data) { this.data = data; }
}
