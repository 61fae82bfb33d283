// Stand-in for VulkanMod's VTextureSelector: the images its shaders sample by name.
package net.vulkanmod.vulkan.texture;

import net.vulkanmod.vulkan.Vulkan;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkImageSubresourceRange;

import static org.lwjgl.vulkan.VK10.*;

public class VTextureSelector {
    private static VulkanImage whiteTexture;
    private static VulkanImage lightTexture;

    /** The lightmap for Sampler2; every other name gets the white texture. */
    public static VulkanImage getTexture(String name) {
        // Textures bound on units are ignored; VulkanMod returns the image bound on the unit that
        // the sampler name refers to.
        return "Sampler2".equals(name) && lightTexture != null ? lightTexture : getWhiteTexture();
    }

    public static void setLightTexture(VulkanImage texture) { lightTexture = texture; }
    public static VulkanImage getLightTexture() { return lightTexture; }

    public static VulkanImage getWhiteTexture() {
        if (whiteTexture == null) {
            whiteTexture = new VulkanImage.Builder(1, 1)
                    .setUsage(VK_IMAGE_USAGE_SAMPLED_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT).createVulkanImage();
            Vulkan.submitNow(commandBuffer -> {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    whiteTexture.transitionImageLayout(stack, commandBuffer, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
                    vkCmdClearColorImage(commandBuffer, whiteTexture.getId(), VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                            VkClearColorValue.calloc(stack).float32(stack.floats(1, 1, 1, 1)),
                            VkImageSubresourceRange.calloc(stack).aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1));
                    whiteTexture.transitionImageLayout(stack, commandBuffer, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
                }
            });
        }
        return whiteTexture;
    }
}
