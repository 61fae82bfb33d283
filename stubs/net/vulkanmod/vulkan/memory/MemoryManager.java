// Stand-in for VulkanMod's MemoryManager: creates real images with bound device memory.
package net.vulkanmod.vulkan.memory;

import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

import net.vulkanmod.vulkan.Vulkan;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;

import static org.lwjgl.vulkan.VK10.*;

public class MemoryManager {
    /** The usage each image was created with, which Vulkan cannot be asked for afterwards. */
    public static final Map<Long, Integer> imageUsages = new HashMap<>();

    public static void createImage(int width, int height, int mipLevels, int format, int tiling, int usage,
            int memProperties, LongBuffer pImage, PointerBuffer pMemory) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageCreateInfo info = VkImageCreateInfo.calloc(stack).sType$Default()
                    .imageType(VK_IMAGE_TYPE_2D).format(format).mipLevels(mipLevels).arrayLayers(1)
                    .samples(VK_SAMPLE_COUNT_1_BIT).tiling(tiling).usage(usage)
                    .sharingMode(VK_SHARING_MODE_EXCLUSIVE).initialLayout(VK_IMAGE_LAYOUT_UNDEFINED);
            info.extent().set(width, height, 1);
            Vulkan.check(vkCreateImage(Vulkan.getDevice(), info, null, pImage));

            VkMemoryRequirements requirements = VkMemoryRequirements.calloc(stack);
            vkGetImageMemoryRequirements(Vulkan.getDevice(), pImage.get(0), requirements);
            // Any allowed type will do: lavapipe has one memory type, device-local and host-visible.
            LongBuffer memory = stack.mallocLong(1);
            // memProperties is ignored and memory is allocated directly, while VulkanMod's
            // MemoryManager uses memProperties to choose the image memory.
            Vulkan.check(vkAllocateMemory(Vulkan.getDevice(), VkMemoryAllocateInfo.calloc(stack).sType$Default()
                    .allocationSize(requirements.size())
                    .memoryTypeIndex(Integer.numberOfTrailingZeros(requirements.memoryTypeBits())), null, memory));
            vkBindImageMemory(Vulkan.getDevice(), pImage.get(0), memory.get(0), 0);
            pMemory.put(0, memory.get(0));
            imageUsages.put(pImage.get(0), usage);
        }
    }
}
