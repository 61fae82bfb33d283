// Stand-in for VulkanMod's VulkanImage: a real image, its memory and view on the device, with the
// layout it was last moved to. Samplers are not rebuilt.
package net.vulkanmod.vulkan.texture;

import java.nio.LongBuffer;

import net.vulkanmod.vulkan.Vulkan;
import net.vulkanmod.vulkan.memory.MemoryManager;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageViewCreateInfo;

import static org.lwjgl.vulkan.VK10.*;

public class VulkanImage {
    public final int format;
    public final int width;
    public final int height;
    public final int mipLevels;
    private final int aspect;
    private long id;
    private long memory;
    private long imageView;
    private int currentLayout = VK_IMAGE_LAYOUT_UNDEFINED;

    private VulkanImage(int format, int width, int height, int usage, int aspect) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.mipLevels = 1;
        this.aspect = aspect;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer image = stack.mallocLong(1);
            PointerBuffer allocation = stack.mallocPointer(1);
            MemoryManager.createImage(width, height, mipLevels, format, VK_IMAGE_TILING_OPTIMAL, usage,
                    VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT, image, allocation);
            id = image.get(0);
            memory = allocation.get(0);
        }
        imageView = createImageView(id, format, aspect, mipLevels);
    }

    public long getId() { return id; }
    public long getImageView() { return imageView; }

    public void free() {
        vkDestroyImageView(Vulkan.getDevice(), imageView, null);
        vkDestroyImage(Vulkan.getDevice(), id, null);
        vkFreeMemory(Vulkan.getDevice(), memory, null);
        id = 0;
        imageView = 0;
    }

    public static long createImageView(long image, int format, int aspect, int mipLevels) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageViewCreateInfo info = VkImageViewCreateInfo.calloc(stack).sType$Default()
                    .image(image).viewType(VK_IMAGE_VIEW_TYPE_2D).format(format);
            info.subresourceRange().aspectMask(aspect).levelCount(mipLevels).layerCount(1);
            LongBuffer view = stack.mallocLong(1);
            Vulkan.check(vkCreateImageView(Vulkan.getDevice(), info, null, view));
            return view.get(0);
        }
    }

    /**
     * linear and clamp are ignored here; VulkanMod uses them for the depth image's sampler.
     */
    public static VulkanImage createDepthImage(int format, int width, int height, int usage, boolean linear, boolean clamp) {
        return new VulkanImage(format, width, height, usage, VK_IMAGE_ASPECT_DEPTH_BIT);
    }

    /**
     * One broad barrier serves every pair of layouts, whereas VulkanMod picks access masks and
     * stages from the old and new layout.
     */
    public void transitionImageLayout(MemoryStack stack, VkCommandBuffer commandBuffer, int newLayout) {
        VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
                .oldLayout(currentLayout).newLayout(newLayout).image(id)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .srcAccessMask(VK_ACCESS_MEMORY_WRITE_BIT).dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT);
        barrier.subresourceRange().aspectMask(aspect).levelCount(mipLevels).layerCount(1);
        vkCmdPipelineBarrier(commandBuffer, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
                0, null, null, barrier);
        currentLayout = newLayout;
    }

    public static class Builder {
        final int width;
        final int height;
        int format = VK_FORMAT_R8G8B8A8_UNORM;
        int usage = VK_IMAGE_USAGE_SAMPLED_BIT;

        public Builder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Builder setFormat(int format) { this.format = format; return this; }
        public Builder setUsage(int usage) { this.usage = usage; return this; }
        /**
         * Both setters ignore their argument; VulkanMod's builder keeps them for the image's
         * sampler.
         */
        public Builder setLinearFiltering(boolean linear) { return this; }
        public Builder setClamp(boolean clamp) { return this; }

        public VulkanImage createVulkanImage() {
            return new VulkanImage(format, width, height, usage, VK_IMAGE_ASPECT_COLOR_BIT);
        }
    }
}
