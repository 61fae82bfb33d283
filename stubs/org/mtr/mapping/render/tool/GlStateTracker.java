// Stand-in for MTR's GlStateTracker: saves and checks raw GL state.
package org.mtr.mapping.render.tool;

public class GlStateTracker {
    public static void capture() { throw new IllegalStateException("OpenGL is not available"); }
    public static void restore() { throw new IllegalStateException("OpenGL is not available"); }
    public static void assertProtected() { throw new IllegalStateException("OpenGL is not available"); }
}
