/*
 * Copies a box of world data (a core region plus a two-block border) into flat arrays, then
 * answers WorldSource queries from those arrays without touching the World again. The constructor
 * sets the bounds, takes arrays from a shared pool and copies the world-wide brightness and
 * lightmap tables. CaptureState then fills the box in three stages: chunk lookup, per-column
 * climate copy and per-block copy. These can run all at once or spread over several time-budgeted
 * advance calls. Once a snapshot is no longer needed, releaseBuffers hands its arrays back to the
 * pool for reuse by later snapshots.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.block.material.Material;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.World;
import net.minecraft.core.world.WorldSource;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.ChunkSection;
import net.minecraft.core.world.season.SeasonManager;

final class MultiDrawWorldSnapshot implements WorldSource {
	/**
	 * The box reaches two blocks past the core on every side, so neighbour lookups made for core
	 * blocks resolve from the arrays instead of throwing; a 16-wide core gives a 20-wide box.
	 */
	private static final int BORDER = 2;
	/**
	 * Pool cap comes from a system property, default 32, clamped into 8..64; a setting of 100
	 * gives 64 and 2 gives 8.
	 */
	private static final int MAX_POOLED_BUFFERS = Math.max(8, Math.min(64,
		Integer.getInteger("chandlersoptimizations.asyncMeshSnapshotPoolLimit", 32)));
	/**
	 * Six light samples: the origin, the block above it and its four horizontal neighbours, stored
	 * in the slots overbrightOriginLightIndex returns.
	 */
	private static final int ORIGIN_LIGHT_SAMPLE_COUNT = 6;
	/**
	 * Shared by every snapshot on every thread; acquireBuffers and releaseBuffers synchronize on
	 * the deque itself.
	 */
	private static final ArrayDeque<Buffers> BUFFER_POOL = new ArrayDeque<>();

	/**
	 * World coordinates of the bordered box's lowest corner, always BORDER below the core minimum.
	 */
	private final int minX;
	private final int minY;
	private final int minZ;

	private final int coreMinX;
	private final int coreMinY;
	private final int coreMinZ;
	private final int coreSizeX;
	private final int coreSizeY;
	private final int coreSizeZ;

	private final int sizeX;
	private final int sizeY;
	private final int sizeZ;

	/**
	 * Y values outside 0..worldHeight-1 never index the arrays; the getters return fixed defaults
	 * for them instead.
	 */
	private final int worldHeight;
	private final int skyDarken;
	private final boolean retro;

	/**
	 * Per-block arrays of length sizeX*sizeY*sizeZ, laid out by index() with X fastest, then Z,
	 * then Y.
	 */
	private final short[] blockIds;
	private final byte[] metadata;
	private final byte[] skyLight;
	private final byte[] blockLight;
	private final TileEntity[] tileEntities;
	private final Biome[] biomes;

	/**
	 * One entry per column of the bordered box, laid out as localZ*sizeX+localX to match
	 * columnIndex.
	 */
	private final double[] temperatures;
	private final double[] humidities;
	private final float[] brightnessRamp;
	/**
	 * 256 entries: the world's lightmap value for each sky and block light pair, stored at
	 * sky*16+block.
	 */
	private final int[] lightmapCoordinates;
	private final byte[] originSkyLight = new byte[ORIGIN_LIGHT_SAMPLE_COUNT];
	private final byte[] originBlockLight = new byte[ORIGIN_LIGHT_SAMPLE_COUNT];
	private final SeasonManager seasonManager;
	/**
	 * Stays false until the block-copy stage finishes, even if tile entities were already found.
	 */
	private boolean containsTileEntities;
	/**
	 * Timings in nanoseconds; the chunk, climate and block totals add up across every advance
	 * call.
	 */
	private long bufferAcquireTimeNanos;
	private long setupTimeNanos;
	private long chunkLookupTimeNanos;
	private long climateCopyTimeNanos;
	private long blockCopyTimeNanos;

	/**
	 * Set by rawLightValue whenever it returns a positive level; only resetAccessedLitChunk clears
	 * it.
	 */
	private boolean accessedLitChunk;
	/**
	 * Stops a second releaseBuffers call from putting the same arrays into the pool twice.
	 */
	private boolean buffersReleased;

	private MultiDrawWorldSnapshot(World world, int coreX0, int coreY0, int coreZ0, int coreSizeX, int coreSizeY, int coreSizeZ,
			boolean deferCapture) {
		this.coreMinX = coreX0;
		this.coreMinY = coreY0;
		this.coreMinZ = coreZ0;
		this.coreSizeX = coreSizeX;
		this.coreSizeY = coreSizeY;
		this.coreSizeZ = coreSizeZ;

		this.minX = coreX0 - BORDER;
		this.minY = coreY0 - BORDER;
		this.minZ = coreZ0 - BORDER;
		this.sizeX = coreSizeX + BORDER * 2;
		this.sizeY = coreSizeY + BORDER * 2;
		this.sizeZ = coreSizeZ + BORDER * 2;
		this.worldHeight = world.getHeightBlocks();
		this.skyDarken = world.skyDarken;
		this.retro = world.isRetro();
		this.seasonManager = world.getSeasonManager();

		// For a 16x16x16 core the box is 20x20x20, so 8000 blocks and 400 columns.
		int blockCount = this.sizeX * this.sizeY * this.sizeZ;
		float[] worldBrightnessRamp = world.worldType.getBrightnessRamp();
		long stepStart = System.nanoTime();
		Buffers buffers = acquireBuffers(blockCount, this.sizeX * this.sizeZ, worldBrightnessRamp.length);
		this.bufferAcquireTimeNanos = System.nanoTime() - stepStart;
		this.blockIds = buffers.blockIds;
		this.metadata = buffers.metadata;
		this.skyLight = buffers.skyLight;
		this.blockLight = buffers.blockLight;
		this.tileEntities = buffers.tileEntities;
		this.biomes = buffers.biomes;
		this.temperatures = buffers.temperatures;
		this.humidities = buffers.humidities;
		this.brightnessRamp = buffers.brightnessRamp;
		this.lightmapCoordinates = buffers.lightmapCoordinates;
		stepStart = System.nanoTime();
		// Pooled arrays keep old contents, so the ramp is overwritten here from the current world
		// before any lookup uses it.
		System.arraycopy(worldBrightnessRamp, 0, this.brightnessRamp, 0, worldBrightnessRamp.length);
		captureLightmapCoordinates(world, this.lightmapCoordinates);
		captureOverbrightOriginLight(world);
		this.setupTimeNanos = System.nanoTime() - stepStart;

		// On the deferred path the block arrays hold only zeros and nulls until a CaptureState
		// finishes the block-copy stage.
		if (deferCapture) {
			return;
		}

		this.containsTileEntities = capture(world);
	}

	static MultiDrawWorldSnapshot capture(World world, int coreX0, int coreY0, int coreZ0, int coreSizeX, int coreSizeY, int coreSizeZ) {
		return new MultiDrawWorldSnapshot(world, coreX0, coreY0, coreZ0, coreSizeX, coreSizeY, coreSizeZ, false);
	}

	/**
	 * The caller keeps calling advance until it returns true and then calls finish, or calls
	 * release to abandon the capture and return the buffers.
	 */
	static CaptureState beginCapture(World world, int coreX0, int coreY0, int coreZ0, int coreSizeX, int coreSizeY, int coreSizeZ) {
		MultiDrawWorldSnapshot snapshot = new MultiDrawWorldSnapshot(world, coreX0, coreY0, coreZ0, coreSizeX, coreSizeY, coreSizeZ, true);
		return new CaptureState(snapshot, world);
	}

	int coreBlockCount() {
		return this.coreSizeX * this.coreSizeY * this.coreSizeZ;
	}

	/**
	 * Decodes a core voxel number with X fastest, then Z, then Y, like coreXAt, coreYAt and
	 * coreZAt; in a 16x16x16 core voxel 300 gives x 12, layer 18, z 2, y 1.
	 */
	int coreBlockIdAt(int coreVoxel) {
		int localX = coreVoxel % this.coreSizeX;
		int layerVoxel = coreVoxel / this.coreSizeX;
		int localZ = layerVoxel % this.coreSizeZ;
		int localY = layerVoxel / this.coreSizeZ;
		return this.getBlockId(this.coreMinX + localX, this.coreMinY + localY, this.coreMinZ + localZ);
	}

	boolean containsTileEntities() {
		return this.containsTileEntities;
	}

	long bufferAcquireTimeNanos() {
		return this.bufferAcquireTimeNanos;
	}

	long setupTimeNanos() {
		return this.setupTimeNanos;
	}

	long chunkLookupTimeNanos() {
		return this.chunkLookupTimeNanos;
	}

	long climateCopyTimeNanos() {
		return this.climateCopyTimeNanos;
	}

	long blockCopyTimeNanos() {
		return this.blockCopyTimeNanos;
	}

	void resetAccessedLitChunk() {
		this.accessedLitChunk = false;
	}

	boolean accessedLitChunk() {
		return this.accessedLitChunk;
	}

	/**
	 * The arrays stay referenced by this snapshot after they go back to the pool, so a later
	 * acquireBuffers can hand them to another snapshot and reads made from here may see that
	 * snapshot's data.
	 */
	void releaseBuffers() {
		if (this.buffersReleased) {
			return;
		}

		this.buffersReleased = true;
		releaseBuffers(new Buffers(
			this.blockIds,
			this.metadata,
			this.skyLight,
			this.blockLight,
			this.tileEntities,
			this.biomes,
			this.temperatures,
			this.humidities,
			this.brightnessRamp,
			this.lightmapCoordinates
		));
	}

	int coreXAt(int coreVoxel) {
		return this.coreMinX + coreVoxel % this.coreSizeX;
	}

	int coreYAt(int coreVoxel) {
		int layerVoxel = coreVoxel / this.coreSizeX;
		return this.coreMinY + layerVoxel / this.coreSizeZ;
	}

	int coreZAt(int coreVoxel) {
		int layerVoxel = coreVoxel / this.coreSizeX;
		return this.coreMinZ + layerVoxel % this.coreSizeZ;
	}

	/**
	 * An unlimited budget makes deadlineAfter return Long.MAX_VALUE, which deadlineReached never
	 * treats as reached, so one advance call runs every stage.
	 */
	private boolean capture(World world) {
		CaptureState state = new CaptureState(this, world);
		while (!state.advance(Long.MAX_VALUE)) {
			// Runs every stage to completion in one call.
		}
		state.finish();
		return this.containsTileEntities;
	}

	/**
	 * Holds the resume point of a staged capture: stage picks the step and stageIndex is the next
	 * item within it, reset to 0 at each stage change.
	 */
	static final class CaptureState {
		private static final int STAGE_CHUNK_LOOKUP = 0;
		private static final int STAGE_CLIMATE_COPY = 1;
		private static final int STAGE_BLOCK_COPY = 2;
		private static final int STAGE_COMPLETE = 3;
		/**
		 * Number of items copied between clock checks, so System.nanoTime is not called for every
		 * item; chunk lookup checks the clock after each chunk.
		 */
		private static final int CLIMATE_CHECK_INTERVAL = 32;
		private static final int BLOCK_CHECK_INTERVAL = 64;

		private MultiDrawWorldSnapshot snapshot;
		private World world;
		private final int minChunkX;
		private final int minChunkZ;
		private final int chunkCountX;
		private final int chunkCountZ;
		/**
		 * Indexed [x][z] relative to minChunkX and minChunkZ, covering each chunk the bordered box
		 * overlaps.
		 */
		private final Chunk[][] chunks;
		private int stage = STAGE_CHUNK_LOOKUP;
		private int stageIndex;
		private boolean foundTileEntity;

		private CaptureState(MultiDrawWorldSnapshot snapshot, World world) {
			this.snapshot = snapshot;
			this.world = world;
			// floorDiv maps negative coordinates to the right chunk: x -3 gives chunk -1, where
			// plain division would give 0.
			this.minChunkX = Math.floorDiv(snapshot.minX, 16);
			int maxChunkX = Math.floorDiv(snapshot.minX + snapshot.sizeX - 1, 16);
			this.minChunkZ = Math.floorDiv(snapshot.minZ, 16);
			int maxChunkZ = Math.floorDiv(snapshot.minZ + snapshot.sizeZ - 1, 16);
			this.chunkCountX = maxChunkX - this.minChunkX + 1;
			this.chunkCountZ = maxChunkZ - this.minChunkZ + 1;
			this.chunks = new Chunk[this.chunkCountX][this.chunkCountZ];
		}

		/**
		 * Returns true once capture is complete and false when the budget ran out first, in which
		 * case the caller calls again later. A finished stage is followed by a deadline check, so
		 * the next stage may only start on a later call.
		 */
		boolean advance(long budgetNanos) {
			if (this.snapshot == null) {
				throw new IllegalStateException("Mesh snapshot capture already released");
			}
			if (this.stage == STAGE_COMPLETE) {
				return true;
			}
			long stepStart = System.nanoTime();
			// A budget of zero or less makes the deadline now, so each stage stops at its first
			// clock check.
			long stepDeadline = deadlineAfter(stepStart, budgetNanos);
			while (this.stage != STAGE_COMPLETE) {
				if (this.stage == STAGE_CHUNK_LOOKUP) {
					if (!this.advanceChunkLookup(stepDeadline)) {
						return false;
					}
					this.stage = STAGE_CLIMATE_COPY;
					this.stageIndex = 0;
					if (deadlineReached(stepDeadline)) {
						return false;
					}
					continue;
				}
				if (this.stage == STAGE_CLIMATE_COPY) {
					if (!this.advanceClimateCopy(stepDeadline)) {
						return false;
					}
					this.stage = STAGE_BLOCK_COPY;
					this.stageIndex = 0;
					if (deadlineReached(stepDeadline)) {
						return false;
					}
					continue;
				}
				if (!this.advanceBlockCopy(stepDeadline)) {
					return false;
				}
				// containsTileEntities is published only here, once every block has been copied.
				this.snapshot.containsTileEntities = this.foundTileEntity;
				this.stage = STAGE_COMPLETE;
			}
			return true;
		}

		/**
		 * Detaches the snapshot, so a later release() does nothing and the caller becomes
		 * responsible for calling releaseBuffers on the returned snapshot.
		 */
		MultiDrawWorldSnapshot finish() {
			if (this.snapshot == null || this.stage != STAGE_COMPLETE) {
				throw new IllegalStateException("Mesh snapshot capture is not complete");
			}
			MultiDrawWorldSnapshot completed = this.snapshot;
			this.snapshot = null;
			this.world = null;
			return completed;
		}

		/**
		 * Lets the caller read the timing fields while capture is still in progress.
		 */
		MultiDrawWorldSnapshot snapshotForMetrics() {
			if (this.snapshot == null) {
				throw new IllegalStateException("Mesh snapshot capture already released");
			}
			return this.snapshot;
		}

		/**
		 * Can be called more than once; only the first call with a live snapshot returns its
		 * buffers to the pool.
		 */
		void release() {
			if (this.snapshot != null) {
				this.snapshot.releaseBuffers();
				this.snapshot = null;
			}
			this.world = null;
		}

		/**
		 * Walks chunks with Z fastest and checks the clock after each lookup. Returning stageIndex
		 * >= total reports success when the deadline hits right after the last chunk.
		 */
		private boolean advanceChunkLookup(long stepDeadline) {
			long stepStart = System.nanoTime();
			int total = this.chunkCountX * this.chunkCountZ;
			while (this.stageIndex < total) {
				int localChunkX = this.stageIndex / this.chunkCountZ;
				int localChunkZ = this.stageIndex % this.chunkCountZ;
				this.chunks[localChunkX][localChunkZ] = this.world.getChunkFromChunkCoords(this.minChunkX + localChunkX,
					this.minChunkZ + localChunkZ);
				this.stageIndex++;
				if (deadlineReached(stepDeadline)) {
					this.snapshot.chunkLookupTimeNanos += System.nanoTime() - stepStart;
					return this.stageIndex >= total;
				}
			}
			this.snapshot.chunkLookupTimeNanos += System.nanoTime() - stepStart;
			return true;
		}

		/**
		 * Walks columns with X fastest, the same order columnIndex reads them back in.
		 */
		private boolean advanceClimateCopy(long stepDeadline) {
			long stepStart = System.nanoTime();
			int total = this.snapshot.sizeX * this.snapshot.sizeZ;
			int sliceCount = 0;
			while (this.stageIndex < total) {
				int localX = this.stageIndex % this.snapshot.sizeX;
				int localZ = this.stageIndex / this.snapshot.sizeX;
				int worldX = this.snapshot.minX + localX;
				int worldZ = this.snapshot.minZ + localZ;
				Chunk chunk = this.chunkAt(worldX, worldZ);
				int chunkLocalX = worldX & 15;
				int chunkLocalZ = worldZ & 15;
				this.snapshot.temperatures[this.stageIndex] = chunk.getBlockTemperature(chunkLocalX, chunkLocalZ);
				this.snapshot.humidities[this.stageIndex] = chunk.getBlockHumidity(chunkLocalX, chunkLocalZ);
				this.stageIndex++;
				sliceCount++;
				if (sliceCount >= CLIMATE_CHECK_INTERVAL) {
					sliceCount = 0;
					if (deadlineReached(stepDeadline)) {
						this.snapshot.climateCopyTimeNanos += System.nanoTime() - stepStart;
						return this.stageIndex >= total;
					}
				}
			}
			this.snapshot.climateCopyTimeNanos += System.nanoTime() - stepStart;
			return true;
		}

		/**
		 * Blocks whose Y lies outside the world are skipped and keep the zeros and nulls left by
		 * clear or fresh allocation.
		 */
		private boolean advanceBlockCopy(long stepDeadline) {
			long stepStart = System.nanoTime();
			int total = this.snapshot.sizeX * this.snapshot.sizeY * this.snapshot.sizeZ;
			int sliceCount = 0;
			while (this.stageIndex < total) {
				int localX = this.stageIndex % this.snapshot.sizeX;
				int layerVoxel = this.stageIndex / this.snapshot.sizeX;
				int localZ = layerVoxel % this.snapshot.sizeZ;
				int localY = layerVoxel / this.snapshot.sizeZ;
				int worldY = this.snapshot.minY + localY;
				if (worldY >= 0 && worldY < this.snapshot.worldHeight) {
					this.copyBlock(localX, localY, localZ, worldY);
				}
				this.stageIndex++;
				sliceCount++;
				if (sliceCount >= BLOCK_CHECK_INTERVAL) {
					sliceCount = 0;
					if (deadlineReached(stepDeadline)) {
						this.snapshot.blockCopyTimeNanos += System.nanoTime() - stepStart;
						return this.stageIndex >= total;
					}
				}
			}
			this.snapshot.blockCopyTimeNanos += System.nanoTime() - stepStart;
			return true;
		}

		private void copyBlock(int localX, int localY, int localZ, int worldY) {
			int worldX = this.snapshot.minX + localX;
			int worldZ = this.snapshot.minZ + localZ;
			Chunk chunk = this.chunkAt(worldX, worldZ);
			int chunkLocalX = worldX & 15;
			int chunkLocalZ = worldZ & 15;
			// worldY >> 4 picks the 16-high section and worldY & 15 is the row within it; worldX &
			// 15 gives the in-chunk column even for negative X.
			ChunkSection section = chunk.getSection(worldY >> 4);
			int sectionLocalY = worldY & 15;
			int sectionIndex = ChunkSection.makeBlockIndex(chunkLocalX, sectionLocalY, chunkLocalZ);
			// Only the low 14 bits of the stored value are used as the block id; a section with no
			// blocks array reads as id 0.
			int blockId = section.blocks == null ? 0 : section.blocks[sectionIndex] & 0x3fff;
			int index = this.snapshot.index(localX, localY, localZ);

			this.snapshot.blockIds[index] = (short)blockId;
			// Metadata is copied only for non-zero ids; id 0 keeps the zero left by clear.
			if (blockId > 0 && section.data != null && section.data.data != null) {
				this.snapshot.metadata[index] = section.data.data[sectionIndex];
			}

			// A missing light map reads as level 0.
			this.snapshot.skyLight[index] = (byte)readNibble(section.skylightMap == null ? null : section.skylightMap.data, sectionIndex);
			this.snapshot.blockLight[index] = (byte)readNibble(section.blocklightMap == null ? null : section.blocklightMap.data, sectionIndex);
			this.snapshot.biomes[index] = section.getBiome(chunkLocalX, sectionLocalY, chunkLocalZ);

			// The chunk is asked for a tile entity only for ids flagged in Blocks.isEntityTile;
			// one non-null result is enough to set foundTileEntity.
			if (blockId > 0 && Blocks.isEntityTile[blockId]) {
				TileEntity tileEntity = chunk.getTileEntity(chunkLocalX, worldY, chunkLocalZ);
				this.snapshot.tileEntities[index] = tileEntity;
				this.foundTileEntity |= tileEntity != null;
			}
		}

		/**
		 * Works only for positions inside the bordered box; outside it the chunk grid index is out
		 * of range.
		 */
		private Chunk chunkAt(int worldX, int worldZ) {
			return this.chunks[Math.floorDiv(worldX, 16) - this.minChunkX][Math.floorDiv(worldZ, 16) - this.minChunkZ];
		}

		/**
		 * Guards against overflow: with now = Long.MAX_VALUE - 10 and a timeout of 100 the sum
		 * would wrap, so Long.MAX_VALUE (no deadline) is returned instead.
		 */
		private static long deadlineAfter(long now, long timeoutNanos) {
			if (timeoutNanos <= 0L) {
				return now;
			}
			if (timeoutNanos == Long.MAX_VALUE || Long.MAX_VALUE - now < timeoutNanos) {
				return Long.MAX_VALUE;
			}
			return now + timeoutNanos;
		}

		/**
		 * Long.MAX_VALUE means no deadline, so the clock is not read at all.
		 */
		private static boolean deadlineReached(long deadlineNanos) {
			return deadlineNanos != Long.MAX_VALUE && System.nanoTime() >= deadlineNanos;
		}
	}

	/**
	 * Samples (0,0,0), (0,1,0), (-1,0,0), (1,0,0), (0,0,-1) and (0,0,1) into slots 0 to 5, the
	 * same order overbrightOriginLightIndex maps to.
	 */
	private void captureOverbrightOriginLight(World world) {
		this.captureOriginLight(world, 0, 0, 0, 0);
		this.captureOriginLight(world, 1, 0, 1, 0);
		this.captureOriginLight(world, 2, -1, 0, 0);
		this.captureOriginLight(world, 3, 1, 0, 0);
		this.captureOriginLight(world, 4, 0, 0, -1);
		this.captureOriginLight(world, 5, 0, 0, 1);
	}

	private void captureOriginLight(World world, int index, int x, int y, int z) {
		this.originSkyLight[index] = (byte)world.getSavedLightValue(LightLayer.Sky, x, y, z);
		this.originBlockLight[index] = (byte)world.getSavedLightValue(LightLayer.Block, x, y, z);
	}

	/**
	 * Copies the full 16x16 table so that getLightmapCoord(sky, block) needs no World later.
	 */
	private static void captureLightmapCoordinates(World world, int[] lightmapCoordinates) {
		for (int skyLight = 0; skyLight < 16; skyLight++) {
			for (int blockLight = 0; blockLight < 16; blockLight++) {
				lightmapCoordinates[skyLight * 16 + blockLight] = world.getLightmapCoord(skyLight, blockLight);
			}
		}
	}

	/**
	 * Scans the pool for a set whose lengths match exactly, removes it and zeroes the per-block
	 * arrays. Climate, ramp and lightmap arrays are not cleared because construction and the
	 * climate stage overwrite them. On a miss, new arrays are allocated outside the lock.
	 */
	private static Buffers acquireBuffers(int blockCount, int columnCount, int brightnessRampLength) {
		synchronized (BUFFER_POOL) {
			Iterator<Buffers> iterator = BUFFER_POOL.iterator();
			while (iterator.hasNext()) {
				Buffers buffers = iterator.next();
				if (buffers.matches(blockCount, columnCount, brightnessRampLength)) {
					iterator.remove();
					buffers.clear();
					return buffers;
				}
			}
		}

		return new Buffers(blockCount, columnCount, brightnessRampLength);
	}

	/**
	 * Drops TileEntity and Biome references first so that pooled arrays do not keep those objects
	 * alive; when the pool already holds MAX_POOLED_BUFFERS sets, this one is discarded.
	 */
	private static void releaseBuffers(Buffers buffers) {
		buffers.clearReferences();
		synchronized (BUFFER_POOL) {
			if (BUFFER_POOL.size() < MAX_POOLED_BUFFERS) {
				BUFFER_POOL.addLast(buffers);
			}
		}
	}

	/**
	 * Two 4-bit values share each byte, the even index in the low half; index 5 reads the high
	 * half of byte 2.
	 */
	private static int readNibble(byte[] data, int index) {
		if (data == null) {
			return 0;
		}
		int value = data[index >> 1] & 255;
		return (index & 1) == 0 ? value & 15 : (value >> 4) & 15;
	}

	/**
	 * In a 20x20x20 box, local (1,2,3) maps to (2*20+3)*20+1 = 861.
	 */
	private int index(int localX, int localY, int localZ) {
		return (localY * this.sizeZ + localZ) * this.sizeX + localX;
	}

	/**
	 * Throws for positions outside the box rather than reading a wrong slot.
	 */
	private int indexForWorldPosition(int x, int y, int z) {
		int localX = x - this.minX;
		int localY = y - this.minY;
		int localZ = z - this.minZ;
		if (localX < 0 || localX >= this.sizeX || localY < 0 || localY >= this.sizeY || localZ < 0 || localZ >= this.sizeZ) {
			throw new IllegalArgumentException("Mesh snapshot access outside captured bounds: " + x + "," + y + "," + z);
		}
		return this.index(localX, localY, localZ);
	}

	private boolean containsWorldPosition(int x, int y, int z) {
		return x >= this.minX && x < this.minX + this.sizeX
			&& y >= this.minY && y < this.minY + this.sizeY
			&& z >= this.minZ && z < this.minZ + this.sizeZ;
	}

	/**
	 * Returns the origin sample slot for the six sampled offsets and -1 for all others; after the
	 * two vertical cases, any non-zero y cannot match.
	 */
	private static int overbrightOriginLightIndex(int x, int y, int z) {
		if (x == 0 && y == 0 && z == 0) {
			return 0;
		}
		if (x == 0 && y == 1 && z == 0) {
			return 1;
		}
		if (y != 0) {
			return -1;
		}
		if (x == -1 && z == 0) {
			return 2;
		}
		if (x == 1 && z == 0) {
			return 3;
		}
		if (x == 0 && z == -1) {
			return 4;
		}
		if (x == 0 && z == 1) {
			return 5;
		}
		return -1;
	}

	private int columnIndex(int x, int z) {
		int localX = x - this.minX;
		int localZ = z - this.minZ;
		if (localX < 0 || localX >= this.sizeX || localZ < 0 || localZ >= this.sizeZ) {
			throw new IllegalArgumentException("Mesh snapshot column access outside captured bounds: " + x + "," + z);
		}
		return localZ * this.sizeX + localX;
	}

	/**
	 * Y outside the world reads as id 0 with no bounds check, but X or Z outside the box still
	 * throws; & 65535 reads the stored short as unsigned.
	 */
	@Override
	public int getBlockId(int x, int y, int z) {
		if (y < 0 || y >= this.worldHeight) {
			return 0;
		}
		return this.blockIds[this.indexForWorldPosition(x, y, z)] & 65535;
	}

	@Override
	public Block<?> getBlock(int x, int y, int z) {
		return Blocks.getBlock(this.getBlockId(x, y, z));
	}

	@Override
	public TileEntity getTileEntity(int x, int y, int z) {
		if (y < 0 || y >= this.worldHeight) {
			return null;
		}
		return this.tileEntities[this.indexForWorldPosition(x, y, z)];
	}

	/**
	 * minLight raises the floor, and the result is clamped into 0..15 before it indexes the ramp.
	 */
	@Override
	public float getBrightness(int x, int y, int z, int minLight) {
		int light = Math.max(this.getLightValue(x, y, z), minLight);
		return this.brightnessRamp[Math.max(0, Math.min(15, light))];
	}

	/**
	 * On blocks flagged isLitInteriorSurface, each light layer is raised to the brightest of the
	 * six neighbours before the table lookup.
	 */
	@Override
	public int getLightmapCoord(int x, int y, int z, int minLight) {
		int skyLight = this.getSavedLightValue(LightLayer.Sky, x, y, z);
		int blockLight = Math.max(this.getSavedLightValue(LightLayer.Block, x, y, z), minLight);
		if (this.isLitInteriorSurface(x, y, z)) {
			skyLight = this.maxNeighborLight(LightLayer.Sky, x, y, z, skyLight, true);
			blockLight = this.maxNeighborLight(LightLayer.Block, x, y, z, blockLight, true);
		}
		return this.getLightmapCoord(skyLight, blockLight);
	}

	@Override
	public int getLightmapCoord(int skyLight, int blockLight) {
		int clampedSkyLight = Math.max(0, Math.min(15, skyLight));
		int clampedBlockLight = Math.max(0, Math.min(15, blockLight));
		return this.lightmapCoordinates[clampedSkyLight * 16 + clampedBlockLight];
	}

	/**
	 * No clamp is needed: getLightValue returns the larger of a value at or below 15 and a block
	 * nibble that is at least 0.
	 */
	@Override
	public float getLightBrightness(int x, int y, int z) {
		return this.brightnessRamp[this.getLightValue(x, y, z)];
	}

	/**
	 * Lit interior surfaces take the brightest of the neighbour above and the four horizontal
	 * ones; neither the block itself nor the one below is read.
	 */
	private int getLightValue(int x, int y, int z) {
		if (this.isLitInteriorSurface(x, y, z)) {
			int besideLightLevel = this.rawLightValue(x, y + 1, z);
			besideLightLevel = Math.max(besideLightLevel, this.rawLightValue(x + 1, y, z));
			besideLightLevel = Math.max(besideLightLevel, this.rawLightValue(x - 1, y, z));
			besideLightLevel = Math.max(besideLightLevel, this.rawLightValue(x, y, z + 1));
			return Math.max(besideLightLevel, this.rawLightValue(x, y, z - 1));
		}
		return this.rawLightValue(x, y, z);
	}

	/**
	 * Below the world is dark; above it is full sky minus skyDarken, never below 0. Inside, sky
	 * light is reduced by skyDarken before being compared with block light.
	 */
	private int rawLightValue(int x, int y, int z) {
		if (y < 0) {
			return 0;
		}
		if (y >= this.worldHeight) {
			return Math.max(0, 15 - this.skyDarken);
		}
		int skyLevel = (this.skyLight[this.indexForWorldPosition(x, y, z)] & 15) - this.skyDarken;
		int blockLevel = this.blockLight[this.indexForWorldPosition(x, y, z)] & 15;
		int lightValue = Math.max(skyLevel, blockLevel);
		if (lightValue > 0) {
			this.accessedLitChunk = true;
		}
		return lightValue;
	}

	/**
	 * Y outside the world counts as a lit interior surface, so light queries there read their
	 * neighbours instead.
	 */
	private boolean isLitInteriorSurface(int x, int y, int z) {
		if (y < 0 || y >= this.worldHeight) {
			return true;
		}
		Block<?> block = this.getBlock(x, y, z);
		return block != null && block.isLitInteriorSurface;
	}

	/**
	 * Takes the maximum of lightLevel and the six neighbours; the block below is read only when
	 * includeDown is true.
	 */
	private int maxNeighborLight(LightLayer lightLayer, int x, int y, int z, int lightLevel, boolean includeDown) {
		lightLevel = Math.max(lightLevel, this.getSavedLightValue(lightLayer, x, y + 1, z));
		if (includeDown) {
			lightLevel = Math.max(lightLevel, this.getSavedLightValue(lightLayer, x, y - 1, z));
		}
		lightLevel = Math.max(lightLevel, this.getSavedLightValue(lightLayer, x + 1, y, z));
		lightLevel = Math.max(lightLevel, this.getSavedLightValue(lightLayer, x - 1, y, z));
		lightLevel = Math.max(lightLevel, this.getSavedLightValue(lightLayer, x, y, z + 1));
		return Math.max(lightLevel, this.getSavedLightValue(lightLayer, x, y, z - 1));
	}

	@Override
	public int getBlockMetadata(int x, int y, int z) {
		if (y < 0 || y >= this.worldHeight) {
			return 0;
		}
		return this.metadata[this.indexForWorldPosition(x, y, z)] & 255;
	}

	@Override
	public Material getBlockMaterial(int x, int y, int z) {
		Block<?> block = this.getBlock(x, y, z);
		return block == null ? Material.air : block.getMaterial();
	}

	@Override
	public boolean isBlockOpaqueCube(int x, int y, int z) {
		Block<?> block = this.getBlock(x, y, z);
		return block != null && block.isSolidRender();
	}

	@Override
	public boolean isBlockNormalCube(int x, int y, int z) {
		Block<?> block = this.getBlock(x, y, z);
		return block != null && block.getMaterial().blocksMotion() && block.isCubeShaped();
	}

	@Override
	public double getBlockTemperature(int x, int z) {
		return this.temperatures[this.columnIndex(x, z)];
	}

	@Override
	public double getBlockHumidity(int x, int z) {
		return this.humidities[this.columnIndex(x, z)];
	}

	@Override
	public SeasonManager getSeasonManager() {
		return this.seasonManager;
	}

	@Override
	public Biome getBlockBiome(int x, int y, int z) {
		if (y < 0 || y >= this.worldHeight) {
			return null;
		}
		return this.biomes[this.indexForWorldPosition(x, y, z)];
	}

	/**
	 * Y is clamped into the world first, so a query one block above the top returns the top row. A
	 * position outside the box uses the origin samples when it matches one of the six offsets; any
	 * other outside position throws in indexForWorldPosition.
	 */
	@Override
	public int getSavedLightValue(LightLayer lightLayer, int x, int y, int z) {
		int clampedY = Math.max(0, Math.min(this.worldHeight - 1, y));
		if (!this.containsWorldPosition(x, clampedY, z)) {
			// Positions next to the world origin outside the snapshot use the samples taken at construction.
			int originSampleIndex = overbrightOriginLightIndex(x, clampedY, z);
			if (originSampleIndex >= 0) {
				byte value = lightLayer == LightLayer.Sky
					? this.originSkyLight[originSampleIndex]
					: this.originBlockLight[originSampleIndex];
				return value & 15;
			}
		}
		int lightIndex = this.indexForWorldPosition(x, clampedY, z);
		return lightLayer == LightLayer.Sky
			? this.skyLight[lightIndex] & 15
			: this.blockLight[lightIndex] & 15;
	}

	@Override
	public boolean isRetro() {
		return this.retro;
	}

	/**
	 * One set of capture arrays, pooled between snapshots; the lightmap array is always 256 long.
	 */
	private static final class Buffers {
		private final short[] blockIds;
		private final byte[] metadata;
		private final byte[] skyLight;
		private final byte[] blockLight;
		private final TileEntity[] tileEntities;
		private final Biome[] biomes;
		private final double[] temperatures;
		private final double[] humidities;
		private final float[] brightnessRamp;
		private final int[] lightmapCoordinates;

		private Buffers(int blockCount, int columnCount, int brightnessRampLength) {
			this(
				new short[blockCount],
				new byte[blockCount],
				new byte[blockCount],
				new byte[blockCount],
				new TileEntity[blockCount],
				new Biome[blockCount],
				new double[columnCount],
				new double[columnCount],
				new float[brightnessRampLength],
				new int[256]
			);
		}

		private Buffers(short[] blockIds, byte[] metadata, byte[] skyLight, byte[] blockLight, TileEntity[] tileEntities,
				Biome[] biomes, double[] temperatures, double[] humidities, float[] brightnessRamp, int[] lightmapCoordinates) {
			this.blockIds = blockIds;
			this.metadata = metadata;
			this.skyLight = skyLight;
			this.blockLight = blockLight;
			this.tileEntities = tileEntities;
			this.biomes = biomes;
			this.temperatures = temperatures;
			this.humidities = humidities;
			this.brightnessRamp = brightnessRamp;
			this.lightmapCoordinates = lightmapCoordinates;
		}

		/**
		 * Compares lengths only, so boxes with the same block count, column count and ramp length
		 * share arrays; index() uses the current snapshot's sizes, so the layout still fits.
		 */
		private boolean matches(int blockCount, int columnCount, int brightnessRampLength) {
			return this.blockIds.length == blockCount
				&& this.temperatures.length == columnCount
				&& this.brightnessRamp.length == brightnessRampLength;
		}

		private void clear() {
			Arrays.fill(this.blockIds, (short)0);
			Arrays.fill(this.metadata, (byte)0);
			Arrays.fill(this.skyLight, (byte)0);
			Arrays.fill(this.blockLight, (byte)0);
			Arrays.fill(this.tileEntities, null);
			Arrays.fill(this.biomes, null);
		}

		/**
		 * Leaves the primitive arrays as they are; clear zeroes them when the set is next
		 * acquired.
		 */
		private void clearReferences() {
			Arrays.fill(this.tileEntities, null);
			Arrays.fill(this.biomes, null);
		}
	}
}
