// Stand-in for MTR's OptimizedRenderer: its GL batching is not rebuilt.
package org.mtr.mapping.mapper;

/**
 * Every method only throws; MTR's renderer draws through OpenGL.
 */
public class OptimizedRenderer {
    public void beginReload() { throw new IllegalStateException("OpenGL is not available"); }
    public void finishReload() { throw new IllegalStateException("OpenGL is not available"); }
    public void queue(OptimizedModel model, GraphicsHolder graphics, int color, int light) { throw new IllegalStateException("OpenGL is not available"); }
    public void render(boolean translucent) { throw new IllegalStateException("OpenGL is not available"); }
}
