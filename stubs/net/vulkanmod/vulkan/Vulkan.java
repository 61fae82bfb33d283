// Stand-in for VulkanMod's Vulkan (an older build): creates one real device, here on lavapipe,
// with VK_KHR_dynamic_rendering, an offscreen swap chain, the depth image and the render pass.
package net.vulkanmod.vulkan;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.function.Consumer;

import net.vulkanmod.vulkan.memory.MemoryManager;
import net.vulkanmod.vulkan.texture.VulkanImage;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

import static org.lwjgl.vulkan.VK10.*;

public class Vulkan {
    private static final VkDevice device;
    private static final VkQueue queue;
    private static final long commandPool;
    private static final SwapChain swapChain;
    private static long renderPass;
    public static int depthFormat;
    public static long depthImage;
    /** What the last format search and render pass asked for, so a caller can see it. */
    public static int requiredFeatures;
    public static int[] attachmentStoreOps;

    static {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack).sType$Default()
                    .pApplicationInfo(VkApplicationInfo.calloc(stack).sType$Default().apiVersion(VK12.VK_API_VERSION_1_2));
            PointerBuffer handle = stack.mallocPointer(1);
            check(vkCreateInstance(instanceInfo, null, handle));
            VkInstance instance = new VkInstance(handle.get(0), instanceInfo);
            IntBuffer count = stack.ints(1);
            // This takes the first physical device reported, whereas VulkanMod checks devices for
            // suitability before choosing one.
            vkEnumeratePhysicalDevices(instance, count, handle);
            VkPhysicalDevice physicalDevice = new VkPhysicalDevice(handle.get(0), instance);

            vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice, count, null);
            VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.calloc(count.get(0), stack);
            vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice, count, families);
            int family = 0;
            while ((families.get(family).queueFlags() & VK_QUEUE_GRAPHICS_BIT) == 0) family++;

            // Only dynamic rendering is enabled; VulkanMod's device also enables the swap-chain
            // extension that presenting needs.
            VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack).sType$Default()
                    .pNext(VkPhysicalDeviceDynamicRenderingFeaturesKHR.calloc(stack).sType$Default().dynamicRendering(true).address())
                    .pQueueCreateInfos(VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
                            .queueFamilyIndex(family).pQueuePriorities(stack.floats(1f)))
                    .ppEnabledExtensionNames(stack.pointers(stack.UTF8(KHRDynamicRendering.VK_KHR_DYNAMIC_RENDERING_EXTENSION_NAME)));
            check(vkCreateDevice(physicalDevice, deviceInfo, null, handle));
            device = new VkDevice(handle.get(0), physicalDevice, deviceInfo);
            vkGetDeviceQueue(device, family, 0, handle);
            queue = new VkQueue(handle.get(0), device);

            LongBuffer pool = stack.mallocLong(1);
            check(vkCreateCommandPool(device, VkCommandPoolCreateInfo.calloc(stack).sType$Default()
                    .flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT).queueFamilyIndex(family), null, pool));
            commandPool = pool.get(0);
        }
        // The size is fixed here, while VulkanMod's swap chain takes its size from the window.
        swapChain = new SwapChain(854, 480);
        createDepthResources();
        createRenderPass();
    }

    public static void check(int result) {
        if (result != VK_SUCCESS) throw new IllegalStateException("Vulkan error " + result);
    }

    /** Records commands on a one-time command buffer and waits until the device has run them. */
    public static void submitNow(Consumer<VkCommandBuffer> commands) {
        VkCommandBuffer commandBuffer = allocateCommandBuffer();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            check(vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default()));
            commands.accept(commandBuffer);
            submit(commandBuffer);
        }
        vkFreeCommandBuffers(device, commandPool, commandBuffer);
    }

    public static VkCommandBuffer allocateCommandBuffer() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer handle = stack.mallocPointer(1);
            check(vkAllocateCommandBuffers(device, VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
                    .commandPool(commandPool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1), handle));
            return new VkCommandBuffer(handle.get(0), device);
        }
    }

    /** Ends the command buffer, runs it and waits, so a recording the device rejects shows at once. */
    public static void submit(VkCommandBuffer commandBuffer) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            check(vkEndCommandBuffer(commandBuffer));
            check(vkQueueSubmit(queue, VkSubmitInfo.calloc(stack).sType$Default().pCommandBuffers(stack.pointers(commandBuffer)), VK_NULL_HANDLE));
            check(vkQueueWaitIdle(queue));
        }
    }

    public static VkDevice getDevice() { return device; }
    public static SwapChain getSwapChain() { return swapChain; }
    public static long getRenderPass() { return renderPass; }

    public static int findDepthFormat() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            return findSupportedFormat(stack.ints(VK_FORMAT_D32_SFLOAT, VK_FORMAT_D32_SFLOAT_S8_UINT, VK_FORMAT_D24_UNORM_S8_UINT),
                    VK_IMAGE_TILING_OPTIMAL, VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT);
        }
    }

    private static int findSupportedFormat(IntBuffer formats, int tiling, int features) {
        requiredFeatures = features;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkFormatProperties properties = VkFormatProperties.calloc(stack);
            for (int i = 0; i < formats.capacity(); i++) {
                vkGetPhysicalDeviceFormatProperties(device.getPhysicalDevice(), formats.get(i), properties);
                int supported = tiling == VK_IMAGE_TILING_LINEAR ? properties.linearTilingFeatures() : properties.optimalTilingFeatures();
                if ((supported & features) == features) return formats.get(i);
            }
        }
        throw new IllegalStateException("No supported format");
    }

    static void createDepthResources() {
        depthFormat = findDepthFormat();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer image = stack.mallocLong(1);
            MemoryManager.createImage(swapChain.width, swapChain.height, 1, depthFormat, VK_IMAGE_TILING_OPTIMAL,
                    VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT, image, stack.mallocPointer(1));
            depthImage = image.get(0);
        }
    }

    static void createRenderPass() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkAttachmentDescription.Buffer attachments = VkAttachmentDescription.calloc(2, stack);
            // The color attachment ends in COLOR_ATTACHMENT_OPTIMAL because nothing is presented;
            // VulkanMod's swap-chain pass ends it in PRESENT_SRC_KHR.
            attachments.get(0).format(swapChain.format).samples(VK_SAMPLE_COUNT_1_BIT)
                    .loadOp(VK_ATTACHMENT_LOAD_OP_CLEAR).storeOp(VK_ATTACHMENT_STORE_OP_STORE)
                    .stencilLoadOp(VK_ATTACHMENT_LOAD_OP_DONT_CARE).stencilStoreOp(VK_ATTACHMENT_STORE_OP_DONT_CARE)
                    .finalLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
            attachments.get(1).format(depthFormat).samples(VK_SAMPLE_COUNT_1_BIT)
                    .loadOp(VK_ATTACHMENT_LOAD_OP_CLEAR).storeOp(VK_ATTACHMENT_STORE_OP_DONT_CARE)
                    .stencilLoadOp(VK_ATTACHMENT_LOAD_OP_DONT_CARE).stencilStoreOp(VK_ATTACHMENT_STORE_OP_DONT_CARE)
                    .finalLayout(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
            attachmentStoreOps = new int[]{attachments.get(0).storeOp(), attachments.get(1).storeOp()};

            VkSubpassDescription.Buffer subpass = VkSubpassDescription.calloc(1, stack)
                    .pipelineBindPoint(VK_PIPELINE_BIND_POINT_GRAPHICS).colorAttachmentCount(1)
                    .pColorAttachments(VkAttachmentReference.calloc(1, stack).attachment(0).layout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL))
                    .pDepthStencilAttachment(VkAttachmentReference.calloc(stack).attachment(1).layout(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL));
            LongBuffer pass = stack.mallocLong(1);
            check(vkCreateRenderPass(device, VkRenderPassCreateInfo.calloc(stack).sType$Default()
                    .pAttachments(attachments).pSubpasses(subpass), null, pass));
            renderPass = pass.get(0);
        }
    }
}
