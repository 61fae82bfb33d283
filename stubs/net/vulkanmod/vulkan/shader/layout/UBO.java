// Stand-in for VulkanMod's UBO: a uniform block's binding and size.
package net.vulkanmod.vulkan.shader.layout;

public class UBO {
    public final int binding;
    public final int size;

    public UBO(int binding, int size) {
        this.binding = binding;
        this.size = size;
    }
}
