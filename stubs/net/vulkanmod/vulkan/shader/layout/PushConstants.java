// Stand-in for VulkanMod's PushConstants: the bytes pushed before a draw.
package net.vulkanmod.vulkan.shader.layout;

import java.nio.ByteBuffer;

public class PushConstants {
    public final ByteBuffer buffer;

    public PushConstants(int size) { buffer = ByteBuffer.allocateDirect(size); }
}
