// Stand-in for VulkanMod's SpriteUpdateUtil: moves updated sprite images back to a readable layout.
package net.vulkanmod.render.texture;

import java.util.HashSet;
import java.util.Set;

import net.vulkanmod.vulkan.Drawer;
import net.vulkanmod.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;

import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL;

public class SpriteUpdateUtil {
    private static final Set<VulkanImage> transitionedLayouts = new HashSet<>();

    public static void addTransitionedLayout(VulkanImage image) { transitionedLayouts.add(image); }

    public static void transitionLayouts() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (VulkanImage image : transitionedLayouts) {
                if (image.getId() == 0) throw new IllegalStateException("Sprite image was freed");
                image.transitionImageLayout(stack, Drawer.getCommandBuffer(), VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            }
        }
        transitionedLayouts.clear();
    }
}
