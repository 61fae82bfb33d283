// Stand-in for VulkanMod's Framebuffer: the size, formats and images of a render target.
package net.vulkanmod.vulkan;

import net.vulkanmod.vulkan.texture.VulkanImage;

import static org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT;

public class Framebuffer {
    public int width;
    public int height;
    public int format;
    public int depthFormat;
    public VulkanImage depthAttachment;
    private VulkanImage colorAttachment;

    protected Framebuffer() {}

    /**
     * This is always null here because nothing sets it; VulkanMod's framebuffer creates a color
     * image.
     */
    public VulkanImage getColorAttachment() { return colorAttachment; }
    public VulkanImage getDepthAttachment() { return depthAttachment; }

    protected void createDepthResources() {
        depthFormat = Vulkan.findDepthFormat();
        depthAttachment = VulkanImage.createDepthImage(depthFormat, width, height,
                VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT, false, false);
    }
}
