// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.block.model;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;

/** Maps each block kind to its model; kinds without an entry get a plain cube. */
public class BlockModelDispatcher {
    private static final BlockModelDispatcher INSTANCE = new BlockModelDispatcher();

    private final Map<Block<?>, BlockModel<?>> dispatch = new IdentityHashMap<>();
    private final BlockModel<?> emptyModel = new BlockModelEmpty<>(null);

    private BlockModelDispatcher() {
        this.addDispatch(new BlockModelGrass<>(Blocks.GRASS));
        this.addDispatch(new BlockModelFluid<>(Blocks.WATER));
        this.addDispatch(new BlockModelLeaves<>(Blocks.LEAVES));
        this.addDispatch(new BlockModelCrossedSquares<>(Blocks.TALLGRASS));
    }

    public static BlockModelDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void addDispatch(BlockModel<?> model) {
        this.dispatch.put(model.block, model);
    }

    public synchronized BlockModel<?> getDispatch(Block<?> block) {
        if (block == null) {
            return this.emptyModel;
        }
        BlockModel<?> model = this.dispatch.get(block);
        if (model == null) {
            model = new BlockModelStandard<>(block);
            this.dispatch.put(block, model);
        }
        return model;
    }
}
