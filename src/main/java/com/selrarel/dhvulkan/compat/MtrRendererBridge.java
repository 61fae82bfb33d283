package com.selrarel.dhvulkan.compat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws MTR's optimized models through Minecraft's vertex consumers; MTR is not on the compile path, so reflection. */
public final class MtrRendererBridge {
    /** A mesh as uploaded: vertices as {x, y, z, nx, ny, nz, u, v}; a null color or light means the queued one. */
    private record Part(class_1921 layer, boolean translucent, Integer color, Integer light, List<float[]> vertices, List<int[]> faces) {}

    /**
     * One queued draw of a part, with matrix copies taken at queue time; its color and light apply
     * only where the part's own are null.
     */
    private record Queued(Part part, Matrix4f position, Matrix3f normal, int color, int light, class_4597 provider) {}

    /** Weak keys: a renderer dropped with parts still queued does not keep them alive. */
    private static final Map<Object, List<Queued>> QUEUES = new WeakHashMap<>();

    /**
     * Searches from the runtime class upward, so fields declared in a superclass are found; when a
     * name is shadowed, the nearest declaration wins.
     */
    public static Object get(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // Declared higher up, if anywhere.
            }
        }
        throw new NoSuchFieldException(owner.getClass().getName() + "." + name);
    }

    /** The mapping only lays out MTR's GL buffers, which are not used here. */
    public static List<?> upload(Object rawModel, Object mapping) {
        try {
            List<Part> parts = new ArrayList<>();
            for (Object mesh : ((Map<?, ?>) get(rawModel, "materialPropertiesToRawMesh")).values()) {
                List<?> faces = (List<?>) get(mesh, "faces");
                // A mesh without faces yields no part, so a model made only of such meshes uploads
                // an empty list.
                if (faces.isEmpty()) continue;
                // Copied now, so later edits of the RawModel do not reach what was uploaded.
                List<float[]> vertices = new ArrayList<>();
                for (Object v : (List<?>) get(mesh, "vertices")) {
                    Vector3f p = (Vector3f) get(get(v, "position"), "data"), n = (Vector3f) get(get(v, "normal"), "data");
                    vertices.add(new float[]{p.x, p.y, p.z, n.x, n.y, n.z, (float) get(v, "u"), (float) get(v, "v")});
                }
                List<int[]> triangles = new ArrayList<>();
                for (Object face : faces) triangles.add(((int[]) get(face, "vertices")).clone());
                Object material = get(mesh, "materialProperties"), state = get(material, "vertexAttributeState");
                // MTR's layer wrapper is reached through its getter, and its data field holds
                // Minecraft's layer.
                Object layer = material.getClass().getMethod("getBlazeRenderType").invoke(material);
                parts.add(new Part((class_1921) get(layer, "data"), (boolean) get(material, "translucent"),
                        (Integer) get(state, "color"), (Integer) get(state, "lightmapUV"), vertices, triangles));
            }
            return parts;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read MTR model", e);
        }
    }

    public static void queue(Object renderer, Object model, Object graphics, int color, int light) {
        try {
            class_4587 stack = (class_4587) get(graphics, "matrixStack");
            // As in MTR: without a matrix stack there is nowhere to place the model.
            if (stack == null) return;
            // Copies, since the caller keeps moving its stack.
            Matrix4f position = new Matrix4f(stack.method_23760().method_23761());
            Matrix3f normal = new Matrix3f(stack.method_23760().method_23762());
            class_4597 provider = (class_4597) get(graphics, "vertexConsumerProvider");
            // Queueing the same model again adds its parts again; nothing merges duplicates.
            List<Queued> queue = QUEUES.computeIfAbsent(renderer, r -> new ArrayList<>());
            for (Object part : (List<?>) get(model, "uploadedParts")) {
                queue.add(new Queued((Part) part, position, normal, color, light, provider));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read MTR queue arguments", e);
        }
    }

    public static void render(Object renderer, boolean translucent) {
        List<Queued> queue = QUEUES.get(renderer);
        if (queue == null) return;
        // Translucent parts wait for the translucent pass, and then come after the opaque ones.
        for (boolean pass : translucent ? new boolean[]{false, true} : new boolean[]{false}) {
            for (Iterator<Queued> it = queue.iterator(); it.hasNext(); ) {
                Queued q = it.next();
                if (q.part.translucent != pass) continue;
                // Removed before drawing, so a part is drawn once; a repeated call finds nothing
                // left.
                it.remove();
                draw(q);
            }
        }
        // Translucent parts left by an opaque pass keep the entry for the next translucent one.
        if (queue.isEmpty()) QUEUES.remove(renderer);
    }

    private static void draw(Queued q) {
        Part part = q.part;
        // Color is packed ARGB: 0xFF336699 gives red 0x33/255, green 0x66/255, blue 0x99/255 and
        // alpha 1.
        int c = part.color != null ? part.color : q.color;
        int light = part.light != null ? part.light : q.light;
        class_4588 buffer = q.provider.getBuffer(part.layer);
        // Each face index picks a vertex, so a three-index face emits three vertices; an index
        // past the list throws.
        for (int[] face : part.faces) for (int index : face) {
            float[] d = part.vertices.get(index);
            Vector3f p = q.position.transformPosition(new Vector3f(d[0], d[1], d[2]));
            Vector3f n = q.normal.transform(new Vector3f(d[3], d[4], d[5]));
            buffer.method_22912(p.x, p.y, p.z)
                    .method_22915((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, (c >>> 24) / 255f)
                    .method_22913(d[6], d[7]).method_22922(10 << 16).method_22916(light)
                    .method_22914(n.x, n.y, n.z).method_1344();
        }
        // An immediate provider would otherwise keep the vertices until something flushes the layer.
        if (q.provider instanceof class_4597.class_4598 immediate) immediate.method_22994(part.layer);
    }
}
