// Stand-in for Minecraft's VertexFormatElement (intermediary name): a component type and count.
package net.minecraft;

public class class_296 {
    private final class_297 type;
    private final int count;

    /**
     * Only type and count here; Minecraft's element also has a usage and an index.
     */
    public class_296(class_297 type, int count) {
        this.type = type;
        this.count = count;
    }

    public class_297 method_1386() { return type; }
    public int method_34451() { return count; }
    public int method_1387() { return type.size * count; }

    /** The component type, with its size in bytes. */
    public enum class_297 {
        field_1623(4), field_1624(1), field_1625(2), field_1617(4);

        final int size;

        class_297(int size) { this.size = size; }
    }
}
