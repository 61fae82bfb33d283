/*
 * Adapts a builder-style API for images, framebuffers, render passes and pipelines onto a Vulkan
 * mod's drawer, which uses dynamic rendering. Native objects are wrapped, and private native
 * fields are read and written through the reflection helpers. Pipeline.Builder registers its
 * class_293 format in CUSTOM_FORMATS, which later makes attributes() produce vertex input
 * descriptions for it. GraphicsPipeline creates one native pipeline for each pair of target
 * formats and records each pipeline's sampler-name-to-slot map in VTextureSelector, whose lookup
 * resolves names against the selected pipeline. Renderer tracks whether rendering is open and
 * whether a RenderPass opened it, so each begin first ends what is open and each end applies that
 * pass's final layouts.
 */
package com.selrarel.dhvulkan.legacy;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_293;
import net.minecraft.class_296;
import net.vulkanmod.vulkan.Drawer;
import net.vulkanmod.vulkan.SwapChain;
import net.vulkanmod.vulkan.Vulkan;
import net.vulkanmod.vulkan.shader.layout.PushConstants;
import net.vulkanmod.vulkan.shader.layout.UBO;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRDynamicRendering;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderingAttachmentInfo;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.lwjgl.vulkan.VkViewport;

/**
 * Holder for static helpers and nested types only; the private constructor prevents instances.
 */
public final class LegacyGpu {
    private LegacyGpu() {}

    /**
     * Compares formats by reference, not equals, because it is backed by an IdentityHashMap. The
     * Pipeline.Builder constructor adds to it, attributes() reads it, and the shown code never
     * removes an entry.
     */
    private static final Set<class_293> CUSTOM_FORMATS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Returns null for a format no Pipeline.Builder registered. Otherwise it fills one description
     * per element, all on binding 0, with location equal to the element index. The buffer comes
     * from the thread's current MemoryStack without a push, so it stays valid only until the
     * caller's enclosing stack frame is popped.
     */
    public static VkVertexInputAttributeDescription.Buffer attributes(class_293 format) {
        if (!CUSTOM_FORMATS.contains(format)) return null;

        ImmutableList<class_296> elements = format.method_1357();
        VkVertexInputAttributeDescription.Buffer descriptions =
                VkVertexInputAttributeDescription.calloc(elements.size(), MemoryStack.stackGet());
        // Running offset of each element within a vertex. For example, if method_1387 returns 8
        // for the first element and 4 for the second, their offsets are 0 and 8, and a third
        // element starts at 12.
        int offset = 0;

        for (int i = 0; i < elements.size(); i++) {
            class_296 e = elements.get(i);
            int vkFormat;
            // Only five combinations of type and count are accepted, each matched to a fixed
            // Vulkan format. Any other element throws, so a registered format may contain only
            // these kinds of element.
            if (e.method_1386() == class_296.class_297.field_1625 && e.method_34451() == 4)
                vkFormat = VK10.VK_FORMAT_R16G16B16A16_UINT;
            else if (e.method_1386() == class_296.class_297.field_1624 && e.method_34451() == 4)
                vkFormat = VK10.VK_FORMAT_R8G8B8A8_UNORM;
            else if (e.method_1386() == class_296.class_297.field_1617 && e.method_34451() == 1)
                vkFormat = VK10.VK_FORMAT_R32_SINT;
            else if (e.method_1386() == class_296.class_297.field_1623 && e.method_34451() == 2)
                vkFormat = VK10.VK_FORMAT_R32G32_SFLOAT;
            else if (e.method_1386() == class_296.class_297.field_1623 && e.method_34451() == 3)
                vkFormat = VK10.VK_FORMAT_R32G32B32_SFLOAT;
            else throw new IllegalArgumentException("Unsupported DH vertex element: " + e);

            // Because location equals the element's index, shader input locations must follow the
            // order of the format's elements.
            descriptions.get(i).binding(0).location(i).format(vkFormat).offset(offset);
            offset += e.method_1387();
        }

        return descriptions;
    }

    /**
     * getDeclaredField searches only the given class, not its superclasses, so owner must be the
     * class that declares the field. A lookup failure becomes an IllegalStateException whose
     * message names owner.field.
     */
    static Field field(Class<?> owner, String name) {
        try { Field f = owner.getDeclaredField(name); f.setAccessible(true); return f; }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(owner.getName() + "." + name, e); }
    }

    /**
     * Wraps the checked exception so callers can use reflective reads inline.
     */
    static Object get(Field f, Object owner) {
        try { return f.get(owner); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /**
     * Field.set unboxes the value when the field is primitive, as when setImageView and
     * setCurrentLayout pass a boxed long or int.
     */
    static void set(Field f, Object owner, Object value) {
        try { f.set(owner, value); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /**
     * Copies format, size and mip count from the native image when wrapped. Layout and view are
     * read and written on the native object, so several wrappers of one image share the same
     * layout tracking.
     */
    public static final class VulkanImage {
        public final net.vulkanmod.vulkan.texture.VulkanImage nativeImage;
        public final int format;
        public final int width;
        public final int height;
        public final int mipLevels;
        public final int aspect;

        /**
         * Both fields are resolved once, when the class is initialised; if either is missing,
         * loading the class fails.
         */
        private static final Field LAYOUT = LegacyGpu.field(net.vulkanmod.vulkan.texture.VulkanImage.class, "currentLayout");
        private static final Field VIEW = LegacyGpu.field(net.vulkanmod.vulkan.texture.VulkanImage.class, "imageView");

        /**
         * The aspect is fixed at wrap time. For example, VK_FORMAT_D24_UNORM_S8_UINT yields depth
         * plus stencil, VK_FORMAT_D32_SFLOAT yields depth only, and VK_FORMAT_R8G8B8A8_UNORM
         * yields color.
         */
        private VulkanImage(net.vulkanmod.vulkan.texture.VulkanImage image) {
            this.nativeImage = image;
            this.format = image.format;
            this.width = image.width;
            this.height = image.height;
            this.mipLevels = image.mipLevels;
            // Depth formats get the depth aspect, combined depth/stencil formats also the stencil aspect
            this.aspect = format >= VK10.VK_FORMAT_D16_UNORM && format <= VK10.VK_FORMAT_D32_SFLOAT_S8_UINT
                    && format != VK10.VK_FORMAT_S8_UINT
                    ? VK10.VK_IMAGE_ASPECT_DEPTH_BIT | (format >= VK10.VK_FORMAT_D16_UNORM_S8_UINT ? VK10.VK_IMAGE_ASPECT_STENCIL_BIT : 0)
                    : VK10.VK_IMAGE_ASPECT_COLOR_BIT;
        }

        /**
         * A null image gives null, and every other call creates a new wrapper around the same
         * native image.
         */
        public static VulkanImage wrap(net.vulkanmod.vulkan.texture.VulkanImage image) {
            return image == null ? null : new VulkanImage(image);
        }

        public long getId() { return nativeImage.getId(); }
        public long getImageView() { return nativeImage.getImageView(); }
        public void setImageView(long view) { LegacyGpu.set(VIEW, nativeImage, view); }
        /**
         * Reads the native layout field on each call instead of caching it, so changes made
         * through any wrapper are seen here.
         */
        public int getCurrentLayout() { return (int) LegacyGpu.get(LAYOUT, nativeImage); }
        public void setCurrentLayout(int layout) { LegacyGpu.set(LAYOUT, nativeImage, layout); }
        public void free() { nativeImage.free(); }
        public static long createImageView(long image, int format, int aspect, int mips) {
            return net.vulkanmod.vulkan.texture.VulkanImage.createImageView(image, format, aspect, mips);
        }
        public static VulkanImage createDepthImage(int format, int w, int h, int usage, boolean linear, boolean clamp) {
            return wrap(net.vulkanmod.vulkan.texture.VulkanImage.createDepthImage(format, w, h, usage, linear, clamp));
        }

        /**
         * Records a barrier that moves all mip levels of layer 0 to newLayout, or records nothing
         * if the tracked layout already matches. Coming from UNDEFINED, the source is top-of-pipe
         * with no access, since earlier contents may be discarded. Any other layout uses
         * all-commands with full memory read and write, which orders the barrier after any earlier
         * use of the image.
         */
        public void transitionImageLayout(MemoryStack stack, VkCommandBuffer cmd, int newLayout) {
            int oldLayout = getCurrentLayout();
            if (oldLayout == newLayout) return;

            VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack)
                    .sType$Default()
                    .oldLayout(oldLayout)
                    .newLayout(newLayout)
                    .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                    .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                    .image(getId());
            barrier.subresourceRange()
                    .aspectMask(aspect)
                    .baseMipLevel(0)
                    .levelCount(mipLevels)
                    .baseArrayLayer(0)
                    .layerCount(1);
            barrier.srcAccessMask(oldLayout == VK10.VK_IMAGE_LAYOUT_UNDEFINED
                            ? 0 : VK10.VK_ACCESS_MEMORY_READ_BIT | VK10.VK_ACCESS_MEMORY_WRITE_BIT)
                    .dstAccessMask(VK10.VK_ACCESS_MEMORY_READ_BIT | VK10.VK_ACCESS_MEMORY_WRITE_BIT);

            VK10.vkCmdPipelineBarrier(cmd,
                    oldLayout == VK10.VK_IMAGE_LAYOUT_UNDEFINED
                            ? VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT : VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
                    VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
                    0, null, null, barrier);
            // The tracked layout changes as soon as the barrier is recorded, before the GPU runs
            // it, so later calls compare against the order in which commands are recorded.
            setCurrentLayout(newLayout);
        }

        public static Builder builder(int width, int height) {
            return new Builder(width, height);
        }

        /**
         * Passes each setting to the native builder and wraps the image it creates.
         */
        public static final class Builder {
            final net.vulkanmod.vulkan.texture.VulkanImage.Builder nativeBuilder;
            public Builder(int width, int height) { nativeBuilder = new net.vulkanmod.vulkan.texture.VulkanImage.Builder(width, height); }
            public Builder setFormat(int format) { nativeBuilder.setFormat(format); return this; }
            public Builder setUsage(int usage) { nativeBuilder.setUsage(usage); return this; }
            public Builder setLinearFiltering(boolean linear) { nativeBuilder.setLinearFiltering(linear); return this; }
            public Builder setClamp(boolean clamp) { nativeBuilder.setClamp(clamp); return this; }
            public VulkanImage createVulkanImage() { return wrap(nativeBuilder.createVulkanImage()); }
        }
    }

    /**
     * A native framebuffer that creates no images of its own: it only describes the attachments it
     * is given. A missing attachment gets format 0 (VK_FORMAT_UNDEFINED). The color attachment is
     * set by reflection and the depth attachment by direct assignment.
     */
    private static final class NativeTarget extends net.vulkanmod.vulkan.Framebuffer {
        NativeTarget(int width, int height, VulkanImage color, VulkanImage depth) {
            this.width = width;
            this.height = height;
            this.format = color == null ? 0 : color.format;
            this.depthFormat = depth == null ? 0 : depth.format;
            LegacyGpu.set(LegacyGpu.field(net.vulkanmod.vulkan.Framebuffer.class, "colorAttachment"),
                    this, color == null ? null : color.nativeImage);
            this.depthAttachment = depth == null ? null : depth.nativeImage;
        }
    }

    /**
     * Owns its color and depth wrappers; nativeTarget presents them to the drawer as one native
     * framebuffer.
     */
    public static final class Framebuffer {
        public final net.vulkanmod.vulkan.Framebuffer nativeTarget;
        final VulkanImage color;
        final VulkanImage depth;

        Framebuffer(int width, int height, VulkanImage color, VulkanImage depth) {
            nativeTarget = new NativeTarget(width, height, color, depth);
            this.color = color;
            this.depth = depth;
        }

        public VulkanImage getColorAttachment() { return color; }
        public VulkanImage getDepthAttachment() { return depth; }
        public int getWidth() { return nativeTarget.width; }
        public int getHeight() { return nativeTarget.height; }
        public void cleanUp() {
            // Unbinds these images from every texture slot before they are freed, so lookup cannot
            // return a freed image. The == comparison matches wrappers by identity.
            VTextureSelector.images.values().removeIf(image -> image == color || image == depth);
            if (color != null) color.free();
            if (depth != null) depth.free();
        }
        public static Builder builder(VulkanImage color, VulkanImage depth) { return new Builder(color, depth); }

        public static final class Builder {
            int width;
            int height;
            /**
             * Used only when build() has to create the color image.
             */
            int format = VK10.VK_FORMAT_R8G8B8A8_UNORM;
            boolean linear;
            VulkanImage color;
            VulkanImage depth;

            /**
             * May create a 32-bit float depth image usable as an attachment and for sampling.
             * Color is left null, so build() creates it.
             */
            public Builder(int width, int height, int attachments, boolean depthEnabled) {
                this.width = width;
                this.height = height;
                if (depthEnabled)
                    depth = VulkanImage.createDepthImage(VK10.VK_FORMAT_D32_SFLOAT, width, height,
                            VK10.VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT | VK10.VK_IMAGE_USAGE_SAMPLED_BIT, false, true);
            }

            /**
             * Takes its size from color, or from depth when color is null, so at least one of the
             * two must be non-null.
             */
            Builder(VulkanImage color, VulkanImage depth) {
                this.color = color;
                this.depth = depth;
                width = color != null ? color.width : depth.width;
                height = color != null ? color.height : depth.height;
            }

            public Builder setFormat(int format) { this.format = format; return this; }
            public Builder setLinearFiltering(boolean linear) { this.linear = linear; return this; }

            /**
             * Creates a clamped color image, usable as an attachment and for sampling, only when
             * none was supplied. Depth may remain null.
             */
            public Framebuffer build() {
                if (color == null)
                    color = VulkanImage.builder(width, height).setFormat(format)
                            .setUsage(VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK10.VK_IMAGE_USAGE_SAMPLED_BIT)
                            .setLinearFiltering(linear).setClamp(true)
                            .createVulkanImage();
                return new Framebuffer(width, height, color, depth);
            }
        }
    }

    /**
     * Creates no Vulkan object. It holds the load and store ops and final layouts that Renderer
     * applies when it begins and ends rendering, so cleanUp has nothing to release.
     */
    public static final class RenderPass {
        public final Framebuffer framebuffer;
        final AttachmentInfo color;
        final AttachmentInfo depth;

        RenderPass(Builder builder) {
            framebuffer = builder.framebuffer;
            color = builder.color;
            depth = builder.depth;
        }

        public void cleanUp() {}
        public static Builder builder(Framebuffer framebuffer) { return new Builder(framebuffer); }

        /**
         * By default the attachment is cleared on begin and stored on end. layout is the layout
         * endRenderPass moves the image to once rendering ends.
         */
        public static final class AttachmentInfo {
            int load = VK10.VK_ATTACHMENT_LOAD_OP_CLEAR;
            int store = VK10.VK_ATTACHMENT_STORE_OP_STORE;
            int layout;

            AttachmentInfo(int layout) { this.layout = layout; }
            public AttachmentInfo setOps(int load, int store) { this.load = load; this.store = store; return this; }
            public AttachmentInfo setFinalLayout(int layout) { this.layout = layout; return this; }
        }

        public static final class Builder {
            final Framebuffer framebuffer;
            final AttachmentInfo color = new AttachmentInfo(VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
            final AttachmentInfo depth = new AttachmentInfo(VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);

            Builder(Framebuffer framebuffer) { this.framebuffer = framebuffer; }
            public AttachmentInfo getColorAttachmentInfo() { return color; }
            public AttachmentInfo getDepthAttachmentInfo() { return depth; }
            /**
             * Sets the same load op on both attachments and leaves their store ops unchanged.
             */
            public Builder setLoadOp(int load) { color.load = load; depth.load = load; return this; }
            public RenderPass build() { return new RenderPass(this); }
        }
    }

    /**
     * binding, type and name become a native sampler; slot is the VTextureSelector slot that name
     * resolves to while the pipeline is selected.
     */
    public record ImageDescriptor(int binding, String type, String name, int slot) {}

    public static final class Pipeline {
        public static final class Builder {
            final class_293 format;
            String vertex;
            String fragment;
            List<UBO> ubos = List.of();
            List<ImageDescriptor> images = List.of();
            public PushConstants pushConstants;

            /**
             * Registers the format here, so attributes() already accepts it before any pipeline
             * built from this definition is created.
             */
            public Builder(class_293 format) {
                this.format = format;
                CUSTOM_FORMATS.add(format);
            }

            /**
             * Only stores the sources; compilation happens in GraphicsPipeline.bind when a native
             * pipeline is created.
             */
            public void compileShaders(String name, String vertex, String fragment) {
                this.vertex = vertex;
                this.fragment = fragment;
            }

            public void setUniforms(List<UBO> ubos, List<ImageDescriptor> images) {
                this.ubos = ubos;
                this.images = images;
            }

            /**
             * Native pipelines are built lazily on bind. The builder is referenced, not copied, so
             * later changes to it affect variants created afterwards.
             */
            public GraphicsPipeline createGraphicsPipeline() {
                return new GraphicsPipeline(this);
            }
        }
    }

    public static final class GraphicsPipeline {
        final Pipeline.Builder definition;
        final Map<Long, net.vulkanmod.vulkan.shader.Pipeline> variants = new HashMap<>();
        /**
         * The last pipeline returned by bind; the UBO upload and push-constant calls in Renderer
         * use it, so bind must come first. It is null again after cleanUp.
         */
        net.vulkanmod.vulkan.shader.Pipeline current;

        GraphicsPipeline(Pipeline.Builder definition) { this.definition = definition; }

        net.vulkanmod.vulkan.shader.Pipeline bind(net.vulkanmod.vulkan.Framebuffer target) {
            // One native pipeline per color/depth format pair of the bound target
            long key = ((long) target.format << 32) | (target.depthFormat & 0xFFFF_FFFFL);
            // The native pipeline is built only on the first bind for a key; after that, the
            // cached variant is returned.
            current = variants.computeIfAbsent(key, ignored -> {
                net.vulkanmod.vulkan.shader.Pipeline.Builder builder =
                        new net.vulkanmod.vulkan.shader.Pipeline.Builder(definition.format);
                builder.compileShaders(definition.vertex, definition.fragment);
                List<net.vulkanmod.vulkan.shader.Pipeline.Sampler> samplers = new ArrayList<>();
                Map<String, Integer> slots = new HashMap<>();
                // Each descriptor adds a sampler and a name-to-slot entry. If two descriptors
                // share a name, the later slot wins in the map.
                for (ImageDescriptor image : definition.images) {
                    samplers.add(new net.vulkanmod.vulkan.shader.Pipeline.Sampler(
                            image.binding(), image.type(), image.name()));
                    slots.put(image.name(), image.slot());
                }
                // Passes a separate mutable copy, because the definition's list may be the
                // immutable List.of default.
                builder.setUniforms(new ArrayList<>(definition.ubos), samplers);
                // These native builder fields are set by reflection, and the field is resolved
                // again each time a variant is created.
                LegacyGpu.set(LegacyGpu.field(builder.getClass(), "framebuffer"), builder, target);
                LegacyGpu.set(LegacyGpu.field(builder.getClass(), "pushConstants"), builder, definition.pushConstants);
                // Makes this slot map active before createPipeline runs, since pipelineSlots can
                // only be keyed once the created pipeline exists.
                VTextureSelector.active = slots;
                net.vulkanmod.vulkan.shader.Pipeline created = builder.createPipeline();
                VTextureSelector.pipelineSlots.put(created, slots);
                return created;
            });
            return current;
        }

        public PushConstants getPushConstants() { return definition.pushConstants; }
        /**
         * Removes each variant's slot map, then destroys it. A later bind rebuilds variants from
         * the unchanged definition.
         */
        public void cleanUp() {
            for (net.vulkanmod.vulkan.shader.Pipeline pipeline : variants.values()) {
                VTextureSelector.pipelineSlots.remove(pipeline);
                pipeline.cleanUp();
            }
            variants.clear();
            current = null;
        }
    }

    /**
     * Resolves sampler names in two steps: pipeline to name-to-slot map, then slot to image.
     * active holds the map of the last selected pipeline, which is empty if none is registered.
     */
    public static final class VTextureSelector {
        static final Map<Integer, VulkanImage> images = new HashMap<>();
        static final Map<net.vulkanmod.vulkan.shader.Pipeline, Map<String, Integer>> pipelineSlots =
                new IdentityHashMap<>();
        static Map<String, Integer> active = Map.of();

        public static void selectPipeline(net.vulkanmod.vulkan.shader.Pipeline pipeline) {
            active = pipelineSlots.getOrDefault(pipeline, Map.of());
        }

        /**
         * Returns null for a name the active pipeline doesn't sample, and the native white texture
         * when the name has a slot with no image bound. With active {"tex"=0} and slot 0 empty,
         * lookup("tex") gives white and lookup("other") gives null.
         */
        public static net.vulkanmod.vulkan.texture.VulkanImage lookup(String name) {
            Integer slot = active.get(name);
            if (slot == null) return null;
            VulkanImage image = images.get(slot);
            return image == null ? net.vulkanmod.vulkan.texture.VTextureSelector.getWhiteTexture() : image.nativeImage;
        }

        public static void bindTexture(int slot, VulkanImage image) { images.put(slot, image); }
        /**
         * Slot 2 holds the light texture. It is stored locally for lookup and also passed to the
         * native selector.
         */
        public static void setLightTexture(VulkanImage image) {
            images.put(2, image);
            net.vulkanmod.vulkan.texture.VTextureSelector.setLightTexture(image == null ? null : image.nativeImage);
        }
        /**
         * Slot 2 is read back from the native selector, wrapped anew each time; other slots come
         * from the local map.
         */
        public static VulkanImage getBoundTexture(int slot) {
            return slot == 2 ? VulkanImage.wrap(net.vulkanmod.vulkan.texture.VTextureSelector.getLightTexture()) : images.get(slot);
        }
        public static VulkanImage getWhiteTexture() { return VulkanImage.wrap(net.vulkanmod.vulkan.texture.VTextureSelector.getWhiteTexture()); }
    }

    /**
     * Single instance. active means rendering is open. pass is the RenderPass that opened it, or
     * null when the drawer's own target is open.
     */
    public static final class Renderer {
        private static final Renderer INSTANCE = new Renderer();
        /**
         * The drawer's bound framebuffer: begin writes it, endRenderPass reads it to remember the
         * main target, and bindGraphicsPipeline reads it to pick a variant.
         */
        static final Field BOUND = LegacyGpu.field(Drawer.class, "boundFramebuffer");
        /** Zero until the caller that creates the pipeline render pass sets it. */
        public static long pipelineRenderPass;
        final List<Runnable> resizeCallbacks = new ArrayList<>();
        int lastWidth;
        int lastHeight;
        boolean active;
        RenderPass pass;
        net.vulkanmod.vulkan.Framebuffer mainTarget;

        public static Renderer getInstance() { return INSTANCE; }
        public static Drawer getDrawer() { return Drawer.getInstance(); }
        public static VkCommandBuffer getCommandBuffer() { return Drawer.getCommandBuffer(); }
        public void addOnResizeCallback(Runnable callback) { resizeCallbacks.add(callback); }
        /**
         * Marks rendering that the drawer opened on its own target, so the next endRenderPass ends
         * it and remembers that target.
         */
        public static void nativeBegin() { INSTANCE.active = true; INSTANCE.pass = null; }
        public static void nativeEnd() { INSTANCE.active = false; }

        /**
         * Compares the swapchain size with the last size seen. lastWidth and lastHeight start at
         * 0, so the first call with a real size runs every callback. Iterating over a copy lets a
         * callback register another without a ConcurrentModificationException.
         */
        public void checkResize() {
            SwapChain swapChain = Vulkan.getSwapChain();
            if (swapChain.width != lastWidth || swapChain.height != lastHeight) {
                lastWidth = swapChain.width;
                lastHeight = swapChain.height;
                for (Runnable callback : List.copyOf(resizeCallbacks)) callback.run();
            }
        }

        /**
         * Does nothing when no rendering is open. For the drawer's own target, it remembers the
         * bound framebuffer as mainTarget for rebindMainTarget. For a RenderPass, the final-layout
         * barriers are recorded only after rendering ends, outside the rendering scope.
         */
        public void endRenderPass() {
            if (!active) return;
            if (pass == null) {
                mainTarget = (net.vulkanmod.vulkan.Framebuffer) LegacyGpu.get(BOUND, Drawer.getInstance());
                KHRDynamicRendering.vkCmdEndRenderingKHR(getCommandBuffer());
            } else {
                KHRDynamicRendering.vkCmdEndRenderingKHR(getCommandBuffer());
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    Framebuffer f = pass.framebuffer;
                    if (f.color != null) f.color.transitionImageLayout(stack, getCommandBuffer(), pass.color.layout);
                    if (f.depth != null) f.depth.transitionImageLayout(stack, getCommandBuffer(), pass.depth.layout);
                }
            }
            active = false;
            pass = null;
        }

        /**
         * Ends any open rendering first, which also captures mainTarget if the drawer's target was
         * open. It then moves both attachments into attachment layouts, where a matching layout
         * records no barrier. Finally it begins rendering with the pass's ops and remembers the
         * pass so endRenderPass applies its final layouts.
         */
        public void beginRendering(RenderPass renderPass, Framebuffer target) {
            endRenderPass();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                if (target.color != null) target.color.transitionImageLayout(stack, getCommandBuffer(), VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
                if (target.depth != null) target.depth.transitionImageLayout(stack, getCommandBuffer(), VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
                begin(target.nativeTarget, target.color == null ? 0 : target.color.getImageView(),
                        target.depth == null ? 0 : target.depth.getImageView(),
                        renderPass.color.load, renderPass.depth.load, renderPass.color.store, renderPass.depth.store, stack);
            }
            pass = renderPass;
            active = true;
        }

        /**
         * A view handle of 0 leaves that attachment out. Render area, viewport and scissor all
         * cover the whole target. Color clears to 0 in every channel, depth to 1 and stencil to 0,
         * which matters only with a clear load op.
         */
        void begin(net.vulkanmod.vulkan.Framebuffer target, long color, long depth, int colorLoad, int depthLoad, int colorStore, int depthStore, MemoryStack stack) {
            VkRenderingInfo info = VkRenderingInfo.calloc(stack).sType$Default().layerCount(1);
            info.renderArea().offset().set(0, 0);
            info.renderArea().extent().set(target.width, target.height);

            if (color != 0) {
                VkRenderingAttachmentInfo.Buffer colorInfo = VkRenderingAttachmentInfo.calloc(1, stack)
                        .sType$Default()
                        .imageView(color)
                        .imageLayout(VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                        .loadOp(colorLoad)
                        .storeOp(colorStore);
                colorInfo.clearValue().color()
                        .float32(0, 0)
                        .float32(1, 0)
                        .float32(2, 0)
                        .float32(3, 0);
                info.pColorAttachments(colorInfo);
            }

            if (depth != 0) {
                VkRenderingAttachmentInfo depthInfo = VkRenderingAttachmentInfo.calloc(stack)
                        .sType$Default()
                        .imageView(depth)
                        .imageLayout(VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL)
                        .loadOp(depthLoad)
                        .storeOp(depthStore);
                depthInfo.clearValue().depthStencil().set(1, 0);
                info.pDepthAttachment(depthInfo);
            }

            KHRDynamicRendering.vkCmdBeginRenderingKHR(getCommandBuffer(), info);
            // Records target as the drawer's bound framebuffer, so bindGraphicsPipeline selects
            // the variant for its formats.
            LegacyGpu.set(BOUND, Drawer.getInstance(), target);

            VkViewport.Buffer viewport = VkViewport.calloc(1, stack)
                    .x(0)
                    .y(0)
                    .width(target.width)
                    .height(target.height)
                    .minDepth(0)
                    .maxDepth(1);
            VK10.vkCmdSetViewport(getCommandBuffer(), 0, viewport);

            VkRect2D.Buffer scissor = VkRect2D.calloc(1, stack);
            scissor.offset().set(0, 0);
            scissor.extent().set(target.width, target.height);
            VK10.vkCmdSetScissor(getCommandBuffer(), 0, scissor);
        }

        /**
         * Resumes the main target with load and store ops, keeping what was drawn before. If
         * mainTarget was never captured, the swapchain is used. Only depth is transitioned here;
         * the color view is the swapchain image of the current frame, or the target's color
         * attachment.
         */
        public void rebindMainTarget() {
            endRenderPass();
            net.vulkanmod.vulkan.Framebuffer target = mainTarget == null ? Vulkan.getSwapChain() : mainTarget;
            // A new wrapper still sees the native image's current layout, because the layout is
            // read through reflection.
            VulkanImage depth = VulkanImage.wrap(target.getDepthAttachment());
            try (MemoryStack stack = MemoryStack.stackPush()) {
                if (depth != null) depth.transitionImageLayout(stack, getCommandBuffer(), VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
                long color = target instanceof SwapChain swapChain ? swapChain.getImageView(Drawer.getCurrentFrame())
                        : target.getColorAttachment().getImageView();
                begin(target, color, depth == null ? 0 : depth.getImageView(), VK10.VK_ATTACHMENT_LOAD_OP_LOAD, VK10.VK_ATTACHMENT_LOAD_OP_LOAD,
                        VK10.VK_ATTACHMENT_STORE_OP_STORE, VK10.VK_ATTACHMENT_STORE_OP_STORE, stack);
            }
            pass = null;
            active = true;
        }

        /**
         * Picks the variant for whichever framebuffer the drawer has bound, so rendering must
         * begin before this call. The slot map is selected before the native pipeline is bound.
         */
        public void bindGraphicsPipeline(GraphicsPipeline pipeline) {
            net.vulkanmod.vulkan.Framebuffer target = (net.vulkanmod.vulkan.Framebuffer) LegacyGpu.get(BOUND, Drawer.getInstance());
            net.vulkanmod.vulkan.shader.Pipeline nativePipeline = pipeline.bind(target);
            VTextureSelector.selectPipeline(nativePipeline);
            Drawer.getInstance().bindPipeline(nativePipeline);
        }

        /**
         * Both use the pipeline from the last bindGraphicsPipeline, so they must follow it.
         */
        public void uploadAndBindUBOs(GraphicsPipeline pipeline) { Drawer.getInstance().uploadAndBindUBOs(pipeline.current); }
        public void pushConstants(GraphicsPipeline pipeline) { Drawer.getInstance().pushConstants(pipeline.current); }
    }
}
