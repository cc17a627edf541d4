/*
 * Replaces the client's fixed-size chunk cache with a square ring buffer whose size follows the
 * configured render distance, and addresses its slots by floorMod of chunk coordinates. Most entry
 * points first call ensureChunkCacheCapacity, which rebuilds the array when the setting changes
 * and saves and unloads chunks that fall outside the new square. setCurrentChunkOver moves the
 * centre that canChunkExist tests against. provideChunk loads or generates a chunk, evicts the
 * slot's previous occupant and triggers population of neighbours. The last lookup is memoised in
 * lastQueriedChunk and its coordinates, and steps that replace or move slot contents reset that
 * memo.
 */
package com.example.chandlersoptimizations.mixin;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.world.chunk.provider.ChunkProviderStatic;
import net.minecraft.core.world.ProgressListener;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.EmptyChunk;
import net.minecraft.core.world.chunk.IChunkLoader;
import net.minecraft.core.world.chunk.provider.IChunkProvider;
import net.minecraft.core.world.generate.chunk.ChunkGenerator;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ChunkProviderStatic.class)
public abstract class ChunkProviderStaticMixin {
	@Unique
	private static final Logger CHANDLERSOPTIMIZATIONS_LOGGER = LogUtils.getLogger();
	/**
	 * Added to render distance plus one in getCacheMaxOffset.
	 */
	@Unique
	private static final int CHANDLERSOPTIMIZATIONS_MESH_NEIGHBOR_BORDER_CHUNKS = 1;

	@Shadow
	public abstract void populate(IChunkProvider chunkProvider, int chunkX, int chunkZ);

	@Shadow
	@Final
	public Chunk blankChunk;
	@Shadow
	public ChunkGenerator chunkGenerator;
	@Shadow
	@Final
	private IChunkLoader chunkLoader;
	@Shadow
	@Final
	private World worldObj;
	@Shadow
	int lastQueriedChunkXPos;
	@Shadow
	int lastQueriedChunkZPos;
	@Shadow
	private Chunk lastQueriedChunk;
	@Shadow
	private int curChunkX;
	@Shadow
	private int curChunkY;

	/**
	 * Slot of (x, z) is floorMod(x) + floorMod(z) * diameter, so positions that differ by a
	 * multiple of the diameter share a slot and isChunkLoaded tells them apart with isAtLocation.
	 * The array has length zero until the first ensureChunkCacheCapacity call builds it.
	 */
	@Unique
	private Chunk[] chandlersoptimizations$chunks = new Chunk[0];
	@Unique
	private int chandlersoptimizations$chunkDiameter = 0;
	/**
	 * Render distance the buffer was last built for, stored after clamping to at least 2 and
	 * compared with the setting to detect changes.
	 */
	@Unique
	private int chandlersoptimizations$chunkRadius = 0;

	@Overwrite
	public void setCurrentChunkOver(int chunkX, int chunkZ) {
		// Moving the centre changes which positions canChunkExist accepts, so the memoised lookup
		// is dropped; the slots keep their chunks until they are evicted or the buffer is resized.
		if (curChunkX != chunkX || curChunkY != chunkZ) {
			lastQueriedChunk = null;
			lastQueriedChunkXPos = Integer.MIN_VALUE;
			lastQueriedChunkZPos = Integer.MIN_VALUE;
		}

		curChunkX = chunkX;
		curChunkY = chunkZ;
		// Runs after the centre is updated, so a resize triggered here keeps chunks relative to
		// the new centre.
		chandlersoptimizations$ensureChunkCacheCapacity();
	}

	@Overwrite
	public boolean canChunkExist(int chunkX, int chunkZ) {
		chandlersoptimizations$ensureChunkCacheCapacity();
		// Example: render distance 16 with the centre at 0,0 accepts chunk coordinates -18 to 18
		// on each axis.
		int maxOffset = chandlersoptimizations$getCacheMaxOffset(chandlersoptimizations$chunkRadius);
		return chunkX >= curChunkX - maxOffset && chunkZ >= curChunkY - maxOffset
			&& chunkX <= curChunkX + maxOffset && chunkZ <= curChunkY + maxOffset;
	}

	@Overwrite
	public void regenerateChunk(int chunkX, int chunkZ) {
		chandlersoptimizations$ensureChunkCacheCapacity();
		// The index is computed before the generator check; with no generator the method returns
		// without touching the slot.
		int chunkIndex = chandlersoptimizations$getChunkIndex(chunkX, chunkZ);

		if (chunkGenerator == null) {
			return;
		}

		Chunk newChunk = chunkGenerator.generate(chunkX, chunkZ);
		newChunk.fixMissingBlocks();
		// The occupant may be this position's old chunk or a chunk at another position sharing the
		// slot; either way it is unloaded before being replaced.
		if (chandlersoptimizations$chunks[chunkIndex] != null) {
			chandlersoptimizations$chunks[chunkIndex].onUnload();
		}
		chandlersoptimizations$chunks[chunkIndex] = newChunk;
		newChunk.onLoad();
		// The replaced chunk may be the cached last lookup.
		lastQueriedChunk = null;
		lastQueriedChunkXPos = Integer.MIN_VALUE;
		lastQueriedChunkZPos = Integer.MIN_VALUE;

		// A chunk is populated once it and its +X, +Z and +X+Z neighbours are loaded; the three
		// checks below apply the same rule to the west, north and north-west neighbours, for which
		// this chunk may complete the 2x2 square.
		if (!chandlersoptimizations$chunks[chunkIndex].isTerrainPopulated) {
			if (isChunkLoaded(chunkX + 1, chunkZ + 1) && isChunkLoaded(chunkX, chunkZ + 1) && isChunkLoaded(chunkX + 1, chunkZ)) {
				populate((IChunkProvider) this, chunkX, chunkZ);
			}
		}

		if (isChunkLoaded(chunkX - 1, chunkZ) && !provideChunk(chunkX - 1, chunkZ).isTerrainPopulated && isChunkLoaded(chunkX - 1, chunkZ + 1) && isChunkLoaded(chunkX, chunkZ + 1) && isChunkLoaded(chunkX - 1, chunkZ)) {
			populate((IChunkProvider) this, chunkX - 1, chunkZ);
		}

		if (isChunkLoaded(chunkX, chunkZ - 1) && !provideChunk(chunkX, chunkZ - 1).isTerrainPopulated && isChunkLoaded(chunkX + 1, chunkZ - 1) && isChunkLoaded(chunkX, chunkZ - 1) && isChunkLoaded(chunkX + 1, chunkZ)) {
			populate((IChunkProvider) this, chunkX, chunkZ - 1);
		}

		if (isChunkLoaded(chunkX - 1, chunkZ - 1) && !provideChunk(chunkX - 1, chunkZ - 1).isTerrainPopulated && isChunkLoaded(chunkX - 1, chunkZ - 1) && isChunkLoaded(chunkX, chunkZ - 1) && isChunkLoaded(chunkX - 1, chunkZ)) {
			populate((IChunkProvider) this, chunkX - 1, chunkZ - 1);
		}
	}

	@Overwrite
	public boolean isChunkLoaded(int chunkX, int chunkZ) {
		chandlersoptimizations$ensureChunkCacheCapacity();
		// Positions outside the centred square count as not loaded even when a chunk occupies
		// their slot.
		if (!canChunkExist(chunkX, chunkZ)) {
			return false;
		}

		if (chunkX == lastQueriedChunkXPos && chunkZ == lastQueriedChunkZPos && lastQueriedChunk != null) {
			return true;
		}

		Chunk chunk = chandlersoptimizations$chunks[chandlersoptimizations$getChunkIndex(chunkX, chunkZ)];
		// The blank chunk is not checked with isAtLocation, so it counts as loaded for any
		// in-range position whose slot holds it; a real chunk must match the exact coordinates
		// because other positions map to the same slot.
		return chunk == blankChunk || chunk != null && chunk.isAtLocation(chunkX, chunkZ);
	}

	@Overwrite
	public Chunk provideChunk(int chunkX, int chunkZ) {
		chandlersoptimizations$ensureChunkCacheCapacity();
		// Fast path for repeated lookups of one position; a null memo never matches.
		if (chunkX == lastQueriedChunkXPos && chunkZ == lastQueriedChunkZPos && lastQueriedChunk != null) {
			return lastQueriedChunk;
		}

		// While the world is finding its spawn point, out-of-range positions are not rejected:
		// isChunkLoaded then returns false and the chunk is loaded into the slot, evicting
		// whatever held it.
		if (!worldObj.findingSpawnPoint && !canChunkExist(chunkX, chunkZ)) {
			return blankChunk;
		}

		int chunkIndex = chandlersoptimizations$getChunkIndex(chunkX, chunkZ);
		if (!isChunkLoaded(chunkX, chunkZ)) {
			// The slot is shared with another chunk position; save and drop whatever occupies it
			Chunk evictedChunk = chandlersoptimizations$chunks[chunkIndex];
			if (evictedChunk != null) {
				// Only chunks that report needing a save are written before they are unloaded.
				if (evictedChunk.needsSaving(true)) {
					chandlersoptimizations$saveChunk(evictedChunk);
				}
				evictedChunk.onUnload();
			}

			Chunk chunk;
			// loadChunk returns the blank chunk when there is no loader or the loader throws, so
			// generation only happens when the loader itself returned null.
			if ((chunk = chandlersoptimizations$loadChunk(chunkX, chunkZ)) == null) {
				if (chunkGenerator != null) {
					chunk = chunkGenerator.generate(chunkX, chunkZ);
					chunk.fixMissingBlocks();
				} else {
					chunk = blankChunk;
				}
			}

			chandlersoptimizations$chunks[chunkIndex] = chunk;
			if (chandlersoptimizations$chunks[chunkIndex] != null) {
				chandlersoptimizations$chunks[chunkIndex].onLoad();
			}

			if (!chandlersoptimizations$chunks[chunkIndex].isTerrainPopulated) {
				if (isChunkLoaded(chunkX + 1, chunkZ + 1) && isChunkLoaded(chunkX, chunkZ + 1) && isChunkLoaded(chunkX + 1, chunkZ)) {
					populate((IChunkProvider) this, chunkX, chunkZ);
				}
			}

			if (isChunkLoaded(chunkX - 1, chunkZ) && !provideChunk(chunkX - 1, chunkZ).isTerrainPopulated && isChunkLoaded(chunkX - 1, chunkZ + 1) && isChunkLoaded(chunkX, chunkZ + 1) && isChunkLoaded(chunkX - 1, chunkZ)) {
				populate((IChunkProvider) this, chunkX - 1, chunkZ);
			}

			if (isChunkLoaded(chunkX, chunkZ - 1) && !provideChunk(chunkX, chunkZ - 1).isTerrainPopulated && isChunkLoaded(chunkX + 1, chunkZ - 1) && isChunkLoaded(chunkX, chunkZ - 1) && isChunkLoaded(chunkX + 1, chunkZ)) {
				populate((IChunkProvider) this, chunkX, chunkZ - 1);
			}

			if (isChunkLoaded(chunkX - 1, chunkZ - 1) && !provideChunk(chunkX - 1, chunkZ - 1).isTerrainPopulated && isChunkLoaded(chunkX - 1, chunkZ - 1) && isChunkLoaded(chunkX, chunkZ - 1) && isChunkLoaded(chunkX - 1, chunkZ)) {
				populate((IChunkProvider) this, chunkX - 1, chunkZ - 1);
			}

			// The weather effect runs only for chunks freshly loaded or generated here, never for
			// memo or slot hits.
			if (worldObj.getCurrentWeather() != null) {
				worldObj.getCurrentWeather().doChunkLoadEffect(worldObj, chunk);
			}
		}

		// The memo holds the slot's content, which may be the blank chunk.
		lastQueriedChunkXPos = chunkX;
		lastQueriedChunkZPos = chunkZ;
		lastQueriedChunk = chandlersoptimizations$chunks[chunkIndex];
		return chandlersoptimizations$chunks[chunkIndex];
	}

	@Overwrite
	public boolean saveChunks(boolean saveImmediately, ProgressListener progressUpdate) {
		chandlersoptimizations$ensureChunkCacheCapacity();
		int saved = 0;
		int dirtyCount = 0;
		// The first pass counts dirty chunks only when a listener exists, giving the percentage a
		// denominator; the second pass writes them.
		if (progressUpdate != null) {
			for (Chunk chunk : chandlersoptimizations$chunks) {
				if (chunk != null && chunk.needsSaving(saveImmediately)) {
					dirtyCount++;
				}
			}
		}

		int progressCount = 0;
		for (Chunk chunk : chandlersoptimizations$chunks) {
			if (chunk != null && chunk.needsSaving(saveImmediately)) {
				chandlersoptimizations$saveChunk(chunk);
				chunk.isModified = false;

				// Without saveImmediately the method stops after the second write and returns
				// false; written chunks are marked unmodified first, so the next call moves on to
				// the remaining ones.
				if (++saved == 2 && !saveImmediately) {
					return false;
				}

				// Progress is reported every tenth write, e.g. 10 writes of 40 dirty chunks gives
				// 25 percent; the dirtyCount check avoids dividing by zero.
				if (progressUpdate != null && ++progressCount % 10 == 0 && dirtyCount > 0) {
					progressUpdate.progressStagePercentage(progressCount * 100 / dirtyCount);
				}
			}
		}

		return true;
	}

	@Overwrite
	public void unloadAllChunks() {
		chandlersoptimizations$ensureChunkCacheCapacity();
		for (Chunk chunk : chandlersoptimizations$chunks) {
			if (chunk != null) {
				chunk.onUnload();
			}
		}

		// Slots and memo are cleared so no unloaded chunk is returned again, and without a
		// generator a later loader miss yields the blank chunk.
		Arrays.fill(chandlersoptimizations$chunks, null);
		lastQueriedChunk = null;
		lastQueriedChunkXPos = Integer.MIN_VALUE;
		lastQueriedChunkZPos = Integer.MIN_VALUE;
		chunkGenerator = null;
		System.gc();
	}

	@Overwrite
	public String getInfoString() {
		chandlersoptimizations$ensureChunkCacheCapacity();
		// Reports the slot count, e.g. 1369 for render distance 16 (37 by 37).
		return "ChunkCache: " + chandlersoptimizations$chunks.length;
	}

	// Resizes the chunk ring buffer when the render distance changes, keeping chunks that stay in range
	@Unique
	private void chandlersoptimizations$ensureChunkCacheCapacity() {
		int configuredRenderDistance = chandlersoptimizations$getConfiguredRenderDistance();
		// A zero-length array means the buffer was never built, so it is built even when the
		// radius already matches.
		if (configuredRenderDistance == chandlersoptimizations$chunkRadius && chandlersoptimizations$chunks.length != 0) {
			return;
		}

		// Example: setting 8 gives max offset 10, diameter 21 and 441 slots; settings below 2 are
		// clamped to 2, giving diameter 9.
		int newRadius = Math.max(2, configuredRenderDistance);
		int newMaxOffset = chandlersoptimizations$getCacheMaxOffset(newRadius);
		int newDiameter = newMaxOffset * 2 + 1;
		Chunk[] newChunks = new Chunk[newDiameter * newDiameter];

		if (chandlersoptimizations$chunks.length != 0) {
			for (Chunk chunk : chandlersoptimizations$chunks) {
				// The blank chunk can fill many slots and belongs to no position, so it is not
				// carried over and those slots start empty.
				if (chunk == null || chunk == blankChunk) {
					continue;
				}

				// Chunks outside the new square around the current centre are handed to saveChunk
				// whether or not they are dirty, then unloaded.
				if (!chandlersoptimizations$isWithinChunkRange(chunk.xPosition, chunk.zPosition, newMaxOffset)) {
					chandlersoptimizations$saveChunk(chunk);
					chunk.onUnload();
					continue;
				}

				// The kept positions span exactly newDiameter consecutive values per axis, so each
				// kept chunk lands in its own slot.
				int newIndex = chandlersoptimizations$getChunkIndex(chunk.xPosition, chunk.zPosition, newDiameter);
				newChunks[newIndex] = chunk;
			}
		}

		chandlersoptimizations$chunks = newChunks;
		chandlersoptimizations$chunkDiameter = newDiameter;
		chandlersoptimizations$chunkRadius = newRadius;

		// The memo may point at a chunk that was just unloaded, so it is reset along with the new
		// array.
		lastQueriedChunk = null;
		lastQueriedChunkXPos = Integer.MIN_VALUE;
		lastQueriedChunkZPos = Integer.MIN_VALUE;
	}

	@Unique
	private int chandlersoptimizations$getConfiguredRenderDistance() {
		Minecraft minecraft = Minecraft.getMinecraft();
		if (minecraft == null || minecraft.gameSettings == null || minecraft.gameSettings.renderDistance == null) {
			// Fallback render distance when the client, its settings or the option is not
			// available.
			return 32;
		}

		return minecraft.gameSettings.renderDistance.value;
	}

	// Extra border ring so neighbouring chunks needed for meshing stay cached. The cache is centred
	// on the player's chunk, but the renderer grid is placed around the camera block (from the first
	// block of a chunk it reaches one chunk further back) and follows it only every few blocks, so
	// the grid's edge can lie one chunk beyond the render distance: one more ring covers that.
	@Unique
	private int chandlersoptimizations$getCacheMaxOffset(int renderDistance) {
		// Render distance 16 gives offset 18 and a 37x37 ring.
		return Math.max(0, renderDistance + 1 + CHANDLERSOPTIMIZATIONS_MESH_NEIGHBOR_BORDER_CHUNKS);
	}

	@Unique
	private boolean chandlersoptimizations$isWithinChunkRange(int chunkX, int chunkZ, int maxOffset) {
		return chunkX >= curChunkX - maxOffset && chunkZ >= curChunkY - maxOffset
			&& chunkX <= curChunkX + maxOffset && chunkZ <= curChunkY + maxOffset;
	}

	@Unique
	private int chandlersoptimizations$getChunkIndex(int chunkX, int chunkZ) {
		return chandlersoptimizations$getChunkIndex(chunkX, chunkZ, chandlersoptimizations$chunkDiameter);
	}

	@Unique
	private int chandlersoptimizations$getChunkIndex(int chunkX, int chunkZ, int diameter) {
		// floorMod keeps negative coordinates in range, e.g. chunk -1 with diameter 37 maps to 36
		// rather than -1.
		int modX = Math.floorMod(chunkX, diameter);
		int modZ = Math.floorMod(chunkZ, diameter);
		return modX + modZ * diameter;
	}

	@Unique
	private Chunk chandlersoptimizations$loadChunk(int chunkX, int chunkZ) {
		if (chunkLoader == null) {
			// Returning the blank chunk rather than null makes provideChunk skip generation when
			// there is no loader.
			return blankChunk;
		}

		try {
			Chunk chunk = chunkLoader.loadChunk(worldObj, chunkX, chunkZ);
			if (chunk != null) {
				chunk.lastSaveTime = worldObj.getWorldTime();
			}
			return chunk;
		} catch (Exception exception) {
			CHANDLERSOPTIMIZATIONS_LOGGER.error("Error loading chunk at X:{}, Z:{}", chunkX, chunkZ, exception);
			return blankChunk;
		}
	}

	@Unique
	private void chandlersoptimizations$saveChunk(Chunk chunk) {
		// The blank chunk and empty chunks are never written; save failures are only logged, so
		// callers still go on to unload the chunk.
		if (chunkLoader == null || chunk == null || chunk == blankChunk || chunk instanceof EmptyChunk) {
			return;
		}

		try {
			chunk.lastSaveTime = worldObj.getWorldTime();
			chunkLoader.saveChunk(worldObj, chunk);
		} catch (IOException exception) {
			CHANDLERSOPTIMIZATIONS_LOGGER.error("Error saving chunk at X:{}, Z:{}", chunk.xPosition, chunk.zPosition, exception);
		}
	}
}
