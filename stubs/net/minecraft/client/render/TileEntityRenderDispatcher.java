// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.block.entity.TileEntity;

/** Knows which block entity kinds have a special renderer. */
public class TileEntityRenderDispatcher {
    public static TileEntityRenderDispatcher instance = new TileEntityRenderDispatcher();

    private final Map<Class<?>, Object> renderers = new HashMap<>();

    public boolean hasRenderer(TileEntity tileEntity) {
        return tileEntity != null && this.renderers.containsKey(tileEntity.getClass());
    }
}
