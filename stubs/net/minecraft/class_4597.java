// Stand-in for Minecraft's VertexConsumerProvider (intermediary name) and its immediate kind.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** Keeps, per layer, each vertex given as {x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz}, and the layers drawn. */
    class class_4598 implements class_4597 {
        public final Map<class_1921, List<double[]>> vertices = new LinkedHashMap<>();
        public final List<class_1921> drawn = new ArrayList<>();

        @Override public class_4588 getBuffer(class_1921 layer) {
            List<double[]> out = vertices.computeIfAbsent(layer, l -> new ArrayList<>());
            double[] v = new double[14];
            return new class_4588() {
                public class_4588 method_22912(double x, double y, double z) { return set(0, x, y, z); }
                public class_4588 method_22915(float r, float g, float b, float a) { return set(3, r, g, b, a); }
                public class_4588 method_22913(float u, float w) { return set(7, u, w); }
                public class_4588 method_22922(int overlay) { return set(9, overlay); }
                public class_4588 method_22916(int light) { return set(10, light); }
                public class_4588 method_22914(float x, float y, float z) { return set(11, x, y, z); }
                public void method_1344() { out.add(v.clone()); }

                private class_4588 set(int at, double... values) {
                    System.arraycopy(values, 0, v, at, values.length);
                    return this;
                }
            };
        }

        /**
         * Only records the layer. Minecraft's Immediate also draws and clears that layer's
         * buffered vertices here.
         */
        public void method_22994(class_1921 layer) { drawn.add(layer); }
    }
}
