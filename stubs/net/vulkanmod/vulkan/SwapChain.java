// Stand-in for VulkanMod's SwapChain, without a window: an offscreen color image per frame and a
// depth image.
package net.vulkanmod.vulkan;

import net.vulkanmod.vulkan.texture.VulkanImage;

import static org.lwjgl.vulkan.VK10.*;

public class SwapChain extends Framebuffer {
    public final VulkanImage[] images = new VulkanImage[2];

    SwapChain(int width, int height) {
        this.width = width;
        this.height = height;
        this.format = VK_FORMAT_B8G8R8A8_UNORM;
        for (int i = 0; i < images.length; i++)
            images[i] = new VulkanImage.Builder(width, height).setFormat(format)
                    .setUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_TRANSFER_SRC_BIT).createVulkanImage();
        createDepthResources();
    }

    public long getImageView(int frame) { return images[frame].getImageView(); }
}
