package com.example.chandlersoptimizations.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.block.model.BlockModelDispatcher;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.chunk.ChunkCache;

/**
 * What the view should hold and what the game shows of it: the overlay lines the game logs (profiler on P,
 * position and chunk cache on F3), and the number of sections with geometry the stand-in's own renderer makes
 * for a generated world.
 */
final class ViewFigures {
    private static final Pattern RENDERABLE = Pattern.compile("HUD\\| sections renderable (\\d+) ");
    private static final Pattern DIRTY = Pattern.compile("HUD\\| scheduler dirty (\\d+) ");
    private static final Pattern POSITION = Pattern.compile("HUD\\| x (-?[\\d.]+) y (-?[\\d.]+) z (-?[\\d.]+)");
    private static final Pattern CACHE = Pattern.compile("HUD\\| ChunkCache: (\\d+)");
    /** Overlay frames in a row that must agree before the view counts as settled. */
    private static final int SETTLED_FRAMES = 10;

    /** One overlay frame as logged. */
    record Frame(int renderable, int schedulerDirty, double x, double y, double z, int chunkCache) {
    }

    private ViewFigures() {
    }

    /**
     * Waits until, from the log position on, SETTLED_FRAMES overlay frames in a row show no dirty sections
     * left, the same renderable count and the same position; returns the last of them.
     */
    static Frame awaitSettled(GameProcess game, int from, long timeoutSeconds) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000L;
        List<Frame> frames = List.of();
        while (System.nanoTime() < deadline) {
            int length = game.logLength();
            frames = frames(game.logFrom(Math.max(from, length - 400_000)));
            if (frames.size() >= SETTLED_FRAMES) {
                Frame last = frames.get(frames.size() - 1);
                boolean settled = true;
                for (Frame frame : frames.subList(frames.size() - SETTLED_FRAMES, frames.size())) {
                    settled &= frame.schedulerDirty() == 0 && frame.renderable() == last.renderable()
                            && frame.x() == last.x() && frame.y() == last.y() && frame.z() == last.z();
                }
                if (settled) {
                    return last;
                }
            }
            Thread.sleep(250L);
        }
        throw new AssertionError("the view never settled; last frames " + frames.subList(Math.max(0, frames.size() - 3), frames.size())
                + "\n--- log tail ---\n" + game.tail());
    }

    /** The last complete overlay frame logged so far. */
    static Frame latest(GameProcess game) {
        List<Frame> frames = frames(game.logFrom(Math.max(0, game.logLength() - 100_000)));
        if (frames.isEmpty()) {
            throw new AssertionError("no overlay frame in the log\n--- log tail ---\n" + game.tail());
        }
        return frames.get(frames.size() - 1);
    }

    /** The complete overlay frames in a piece of log (the last, maybe unfinished, one is left out). */
    static List<Frame> frames(String log) {
        String[] pieces = log.split("HUD lines \\(");
        List<Frame> frames = new ArrayList<>();
        for (int i = 1; i < pieces.length - 1; ++i) {
            String piece = pieces[i];
            Matcher renderable = RENDERABLE.matcher(piece);
            Matcher dirty = DIRTY.matcher(piece);
            Matcher position = POSITION.matcher(piece);
            Matcher cache = CACHE.matcher(piece);
            if (renderable.find() && dirty.find() && position.find()) {
                frames.add(new Frame(Integer.parseInt(renderable.group(1)), Integer.parseInt(dirty.group(1)),
                        Double.parseDouble(position.group(1)), Double.parseDouble(position.group(2)),
                        Double.parseDouble(position.group(3)), cache.find() ? Integer.parseInt(cache.group(1)) : -1));
            }
        }
        return frames;
    }

    /**
     * Sections with geometry in the renderer grid around chunk (centreX, centreZ) at a render distance, for a
     * freshly generated world: each section of the (2r+1) x 8 x (2r+1) grid is run through the stand-in's block
     * models the way its chunk renderer does, with the same one-block border of neighbours.
     */
    static int sectionsWithGeometry(long seed, int centreX, int centreZ, int renderDistance) {
        WorldClient world = new WorldClient(null, "reference", seed);
        world.chunkProvider.setCurrentChunkOver(centreX, centreZ);
        TessellatorStandard tessellator = new TessellatorStandard(2 * 1024 * 1024);
        int sections = 0;
        for (int chunkX = centreX - renderDistance; chunkX <= centreX + renderDistance; ++chunkX) {
            for (int chunkZ = centreZ - renderDistance; chunkZ <= centreZ + renderDistance; ++chunkZ) {
                for (int sectionY = 0; sectionY < world.getHeightBlocks() / 16; ++sectionY) {
                    int x0 = chunkX * 16;
                    int y0 = sectionY * 16;
                    int z0 = chunkZ * 16;
                    ChunkCache cache = new ChunkCache(world, x0 - 1, y0 - 1, z0 - 1, x0 + 17, y0 + 17, z0 + 17);
                    BlockModel.setRenderBlocks(new RenderBlocks(cache));
                    boolean rendered = false;
                    for (int i = 0; i < 4096 && !rendered; ++i) {
                        int x = x0 + (i & 15);
                        int y = y0 + (i >> 8);
                        int z = z0 + ((i >> 4) & 15);
                        int id = cache.getBlockId(x, y, z);
                        if (id > 0) {
                            tessellator.startDrawingQuads();
                            rendered = BlockModelDispatcher.getInstance().getDispatch(Blocks.blocksList[id]).render(tessellator, x, y, z);
                            tessellator.reset();
                        }
                    }
                    if (rendered) {
                        ++sections;
                    }
                }
            }
        }
        return sections;
    }
}
