// Stand-in for MTR's GraphicsHolder: where a model is drawn.
package org.mtr.mapping.mapper;

import net.minecraft.class_4587;
import net.minecraft.class_4597;

public class GraphicsHolder {
    private final class_4587 matrixStack;
    private final class_4597 vertexConsumerProvider;

    public GraphicsHolder(class_4587 matrixStack, class_4597 vertexConsumerProvider) {
        this.matrixStack = matrixStack;
        this.vertexConsumerProvider = vertexConsumerProvider;
    }
}
