// Stand-in for Minecraft's MatrixStack (intermediary name): its top entry only.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class class_4587 {
    private final class_4665 top = new class_4665();

    public void method_22904(double x, double y, double z) { top.position.translate((float) x, (float) y, (float) z); }
    public class_4665 method_23760() { return top; }

    /** An entry: the position and normal matrices. */
    public static final class class_4665 {
        private final Matrix4f position = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();

        public Matrix4f method_23761() { return position; }
        public Matrix3f method_23762() { return normal; }
    }
}
