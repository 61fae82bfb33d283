// Stand-in for MTR's ShaderManager: its GL shaders are not rebuilt.
package org.mtr.mapping.render.shader;

public class ShaderManager {
    public void reloadShaders() { throw new IllegalStateException("OpenGL is not available"); }
}
