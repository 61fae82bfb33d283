// Stand-in for MTR's holder of Minecraft's Vector3f.
package org.mtr.mapping.holder;

public final class Vector3f {
    public final org.joml.Vector3f data;

    public Vector3f(float x, float y, float z) { data = new org.joml.Vector3f(x, y, z); }
}
