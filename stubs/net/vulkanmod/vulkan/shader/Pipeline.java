// Stand-in for VulkanMod's Pipeline: shaders and descriptor sets are not built; it keeps what it
// was given, the vertex attributes it would bind and a real layout for its push constants.
package net.vulkanmod.vulkan.shader;

import java.nio.LongBuffer;
import java.util.List;

import net.minecraft.class_293;
import net.minecraft.class_296;
import net.vulkanmod.vulkan.Framebuffer;
import net.vulkanmod.vulkan.Vulkan;
import net.vulkanmod.vulkan.shader.layout.PushConstants;
import net.vulkanmod.vulkan.shader.layout.UBO;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;

import static org.lwjgl.vulkan.VK10.*;

public class Pipeline {
    public final class_293 vertexFormat;
    public final String vertexShader;
    public final String fragmentShader;
    public final List<UBO> buffers;
    public final List<Sampler> samplers;
    public final PushConstants pushConstants;
    public final Framebuffer framebuffer;
    public final int[] attributeFormats;
    public final int[] attributeOffsets;
    public final long layout;

    Pipeline(Builder builder) {
        vertexFormat = builder.vertexFormat;
        vertexShader = builder.vertexShader;
        fragmentShader = builder.fragmentShader;
        buffers = builder.buffers;
        samplers = builder.samplers;
        pushConstants = builder.pushConstants;
        framebuffer = builder.framebuffer;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkVertexInputAttributeDescription.Buffer attributes = getAttributeDescriptions(vertexFormat);
            attributeFormats = new int[attributes.capacity()];
            attributeOffsets = new int[attributes.capacity()];
            for (int i = 0; i < attributeFormats.length; i++) {
                attributeFormats[i] = attributes.get(i).format();
                attributeOffsets[i] = attributes.get(i).offset();
            }
            VkPipelineLayoutCreateInfo info = VkPipelineLayoutCreateInfo.calloc(stack).sType$Default();
            if (pushConstants != null)
                info.pPushConstantRanges(VkPushConstantRange.calloc(1, stack)
                        .stageFlags(VK_SHADER_STAGE_ALL_GRAPHICS).size(pushConstants.buffer.capacity()));
            LongBuffer handle = stack.mallocLong(1);
            Vulkan.check(vkCreatePipelineLayout(Vulkan.getDevice(), info, null, handle));
            layout = handle.get(0);
        }
    }

    /** VulkanMod's own descriptions: normalized or float formats, packed in element order. */
    public static VkVertexInputAttributeDescription.Buffer getAttributeDescriptions(class_293 format) {
        List<class_296> elements = format.method_1357();
        VkVertexInputAttributeDescription.Buffer attributes =
                VkVertexInputAttributeDescription.calloc(elements.size(), MemoryStack.stackGet());
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            class_296 element = elements.get(i);
            int count = element.method_34451() - 1;
            int vkFormat = switch (element.method_1386()) {
                case field_1623 -> VK_FORMAT_R32_SFLOAT + 3 * count;
                case field_1624 -> count == 3 ? VK_FORMAT_R8G8B8A8_UNORM : VK_FORMAT_R8_UNORM + 7 * count;
                case field_1625 -> VK_FORMAT_R16_UNORM + 7 * count;
                case field_1617 -> VK_FORMAT_R32_SINT + 3 * count;
            };
            attributes.get(i).binding(0).location(i).format(vkFormat).offset(offset);
            offset += element.method_1387();
        }
        return attributes;
    }

    /**
     * This frees only the layout; VulkanMod's cleanUp also frees the pipelines and descriptor
     * objects it built.
     */
    public void cleanUp() {
        vkDestroyPipelineLayout(Vulkan.getDevice(), layout, null);
    }

    public static class Sampler {
        public final int binding;
        public final String type;
        public final String name;

        public Sampler(int binding, String type, String name) {
            this.binding = binding;
            this.type = type;
            this.name = name;
        }
    }

    public static class Builder {
        private final class_293 vertexFormat;
        private String vertexShader;
        private String fragmentShader;
        private List<UBO> buffers = List.of();
        private List<Sampler> samplers = List.of();
        private Framebuffer framebuffer;
        private PushConstants pushConstants;

        public Builder(class_293 vertexFormat) { this.vertexFormat = vertexFormat; }

        public void compileShaders(String vertexShader, String fragmentShader) {
            this.vertexShader = vertexShader;
            this.fragmentShader = fragmentShader;
        }

        public void setUniforms(List<UBO> buffers, List<Sampler> samplers) {
            this.buffers = buffers;
            this.samplers = samplers;
        }

        public Pipeline createPipeline() { return new Pipeline(this); }
    }
}
