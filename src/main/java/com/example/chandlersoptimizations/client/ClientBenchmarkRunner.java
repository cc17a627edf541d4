/*
 * Runs an automated client rendering benchmark that is configured entirely through
 * "chandlersoptimizations.benchmark.*" system properties and does nothing unless the enable
 * property is set. Each call to tick advances a static state machine: on the first call it
 * installs a frame-sample listener, turns the profiler on, then either uses the world already
 * loaded or opens a save and waits for it to load. Each selected Scenario then has its feature
 * toggles applied and the player pinned to a fixed spot, and it passes through settle, warmup and
 * measure phases that are counted in calls to tick. While measuring, the profiler callback feeds
 * every frame into a ScenarioMetrics, which turns its samples into report lines once the tick
 * limit or the renderable-section target is reached. After the last scenario, all report lines are
 * written to a text file and the client's running flag is cleared.
 */
package com.example.chandlersoptimizations.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.controller.PlayerControllerSP;
import net.minecraft.core.world.save.ISaveFormat;
import net.minecraft.core.world.save.SaveFile;
import net.minecraft.core.world.weather.Weathers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientBenchmarkRunner {
	private static final Logger LOGGER = LoggerFactory.getLogger("chandlersoptimizations.benchmark");
	/**
	 * Boolean.getBoolean is true only when the property's value is "true", ignoring case; any
	 * other value or no value makes tick return at once, so the whole class stays inert.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("chandlersoptimizations.benchmark");
	private static final int INITIAL_HOLD_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.initialHoldTicks", 300);
	private static final int ROTATE_RIGHT_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.rotateRightTicks", 600);
	private static final int ROTATE_LEFT_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.rotateLeftTicks", 300);
	private static final int FINAL_HOLD_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.finalHoldTicks", 1200);
	/**
	 * The default measurement length is exactly the scripted camera path: 300 + 600 + 300 + 1200 =
	 * 2400 ticks, so a non-target run ends just as the final hold ends.
	 */
	private static final int DEFAULT_MEASURE_TICKS = INITIAL_HOLD_TICKS + ROTATE_RIGHT_TICKS + ROTATE_LEFT_TICKS + FINAL_HOLD_TICKS;
	private static final int WARMUP_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.warmupTicks", 0);
	/**
	 * Used only outside target mode; in target mode getMeasurementLimitTicks returns
	 * TARGET_MAX_TICKS instead.
	 */
	private static final int MEASURE_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.measureTicks", DEFAULT_MEASURE_TICKS);
	private static final int SETTLE_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.settleTicks", 0);
	private static final String BENCHMARK_MODE = System.getProperty("chandlersoptimizations.benchmark.mode", "target").trim();
	private static final String RENDERER_MODE = System.getProperty("chandlersoptimizations.benchmark.rendererMode", "modded").trim();
	/**
	 * Because the mode defaults to "target", target mode is on unless some other mode string is
	 * given; "loadTarget" and "load" are accepted as the same mode.
	 */
	private static final boolean TARGET_MODE = isTargetMode(BENCHMARK_MODE);
	/**
	 * In target mode, measuring stops at the first tick after a frame reports at least this many
	 * renderable sections, or at TARGET_MAX_TICKS ticks, whichever comes first.
	 */
	private static final int TARGET_RENDERABLE_SECTIONS = Integer.getInteger("chandlersoptimizations.benchmark.targetRenderableSections", 12_000);
	private static final int TARGET_MAX_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.targetMaxTicks", 2400);
	private static final double TARGET_LAST_WINDOW_SECONDS = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.lastWindowSeconds", "5.0"));
	/**
	 * The window length is clamped to at least half a second before conversion: a setting of 0.1
	 * becomes 0.5 s, which is 500,000,000 ns, while the default 5.0 becomes 5,000,000,000 ns.
	 */
	private static final long TARGET_LAST_WINDOW_NANOS = (long) (Math.max(0.5D, TARGET_LAST_WINDOW_SECONDS) * 1_000_000_000L);
	/**
	 * An empty value means each scenario decides multi-draw; any other value overrides every
	 * scenario through Boolean.parseBoolean, so anything that is not "true" (ignoring case) forces
	 * it off.
	 */
	private static final String MULTIDRAW_OVERRIDE = System.getProperty("chandlersoptimizations.benchmark.multidraw", "").trim();
	/**
	 * Only positive values are applied to the game settings; the default -1 keeps the render
	 * distance the options already have.
	 */
	private static final int RENDER_DISTANCE_OVERRIDE = Integer.getInteger("chandlersoptimizations.benchmark.renderDistance", -1);
	/**
	 * Applied with setWorldTime at each scenario start so lighting is the same in every run.
	 */
	private static final long FIXED_WORLD_TIME = Long.getLong("chandlersoptimizations.benchmark.time", 6_000L);
	private static final double BENCHMARK_X = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.x", "19.5"));
	private static final double BENCHMARK_Z = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.z", "-17.5"));
	private static final double MOVE_X_PER_TICK = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.moveXPerTick", "0.0"));
	private static final double MOVE_Z_PER_TICK = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.moveZPerTick", "0.0"));
	/**
	 * This Y is only a lower bound: teleportBenchmarkPlayer raises it to 32 blocks above the
	 * terrain height at the start column when that is higher.
	 */
	private static final double BENCHMARK_Y = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.y", "198.0"));
	/**
	 * The yaw script starts here, turns right by RIGHT_TURN_DEGREES over ROTATE_RIGHT_TICKS, then
	 * back left by LEFT_TURN_DEGREES over ROTATE_LEFT_TICKS; see getBenchmarkYawForTick.
	 */
	private static final float START_YAW = Float.parseFloat(System.getProperty("chandlersoptimizations.benchmark.startYaw", "240.0"));
	private static final float RIGHT_TURN_DEGREES = Float.parseFloat(System.getProperty("chandlersoptimizations.benchmark.rightTurnDegrees", "90.0"));
	private static final float LEFT_TURN_DEGREES = Float.parseFloat(System.getProperty("chandlersoptimizations.benchmark.leftTurnDegrees", "45.0"));
	private static final float BENCHMARK_PITCH = Float.parseFloat(System.getProperty("chandlersoptimizations.benchmark.pitch", "0.0"));

	/**
	 * Each key becomes one MetricSample per scenario and is read from every frame sample with
	 * sample.get(key); the report helpers average, max and total return 0 for any key missing from
	 * this list, because find returns null for it.
	 */
	private static final String[] SUMMARY_KEYS = {
		"frame_ms", "fps", "prep_ms", "prep_housekeeping_ms", "prep_timer_ms", "prep_input_ms", "prep_network_ms",
		"prep_lighting_ms", "prep_display_ms", "prep_display_events_ms", "prep_display_keyboard_ms", "prep_display_mouse_ms",
		"prep_display_swap_ms", "prep_display_other_ms",
		"jvm_gc_events", "jvm_gc_ms", "jvm_safepoint_events", "jvm_safepoint_ms", "jvm_safepoint_sync_ms",
		"jvm_safepoint_supported", "jvm_heap_used_mib", "jvm_heap_used_delta_mib", "jvm_heap_committed_mib", "jvm_heap_max_mib",
		"jvm_main_thread_allocated_mib", "jvm_mesh_thread_allocated_mib", "jvm_thread_allocation_supported",
		"jvm_direct_buffer_count", "jvm_direct_buffer_count_delta", "jvm_direct_used_mib", "jvm_direct_used_delta_mib",
		"jvm_direct_capacity_mib", "jvm_direct_supported", "jvm_probe_ms", "prep_audio_ms", "prep_render_setup_ms",
		"prep_overlay_ms", "prep_render_finish_ms", "prep_gl_check_ms", "prep_benchmark_ms", "prep_profiler_ms", "prep_other_ms",
		"world_ms", "frustum_ms", "frustum_active_ms", "frustum_queue_ms", "frustum_snapshot_ms",
		"frustum_active_main_ms", "frustum_active_worker_ms", "frustum_active_worker_wasted_ms", "frustum_active_worker_wait_ms",
		"frustum_cells_checked", "frustum_cells_inside", "frustum_cells_outside", "frustum_cells_boundary",
		"frustum_sections_direct", "frustum_sections_coarse", "frustum_visibility_changes", "frustum_worker_submitted",
		"frustum_worker_completed", "frustum_worker_fallbacks", "frustum_worker_stale", "chunks_ms", "chunk_idle_budget_ms",
		"chunk_idle_total_ms", "chunk_idle_work_ms", "chunk_idle_wait_ms", "chunk_idle_slices", "chunk_idle_rebuilt",
		"chunk_idle_overrun_ms", "chunk_idle_overrun_events", "chunk_idle_operation_max_ms",
		"terrain_ms", "terrain_active_sort_ms", "renderer_reposition_ms", "renderer_reposition_calls", "renderer_reposition_skipped", "renderer_reposition_incremental", "renderer_reposition_full", "renderer_reposition_moved", "renderer_reposition_x_edges", "renderer_reposition_z_edges",
		"terrain_scan_ms", "terrain_submit_ms",
		"water_ms", "queued_chunks", "rebuilt_chunks", "sections_renderable", "sections_onscreen", "sections_onscreen_below_y128", "farthest_rendered_chunks", "sections_rendered_per_second", "solid_draws", "translucent_draws",
		"holes_filled_normal", "holes_filled_catchup", "holes_filled_reason_grid_reposition", "holes_filled_reason_frustum_pruned", "holes_filled_reason_frustum_rejected", "holes_filled_reason_frontier_delay", "normal_discovery_queued", "catchup_discovery_queued", "normal_frustum_rejected", "catchup_frustum_rejected", "dirty_backlog_total", "dirty_backlog_visible", "rebuild_budget_delayed",
		"block_dirty_commit_count", "block_dirty_latency_avg_ms", "block_dirty_latency_max_ms", "block_urgent_marked", "block_urgent_pending_cancelled", "block_urgent_sync_fallbacks",
		"async_planner_snapshot_ms", "async_planner_worker_ms", "async_planner_submitted", "async_planner_skipped", "async_planner_completed",
		"async_planner_matches", "async_planner_mismatches", "async_planner_stale", "async_planner_async_candidates", "async_planner_main_candidates",
		"async_planner_consumed_candidates", "async_planner_invalid_candidates", "async_planner_fallbacks",
		"async_mesh_prep_snapshot_ms", "async_mesh_prep_snapshot_max_ms", "async_mesh_prep_snapshot_slice_ms", "async_mesh_prep_snapshot_slice_max_ms",
		"async_mesh_prep_snapshot_partial", "async_mesh_prep_snapshot_cancelled", "async_mesh_prep_snapshot_pool_ms", "async_mesh_prep_snapshot_setup_ms", "async_mesh_prep_snapshot_lookup_ms", "async_mesh_prep_snapshot_climate_ms", "async_mesh_prep_snapshot_copy_ms",
		"async_mesh_prep_worker_ms", "async_mesh_prep_submitted",
		"async_mesh_prep_skipped", "async_mesh_prep_completed", "async_mesh_prep_matches", "async_mesh_prep_mismatches", "async_mesh_prep_stale",
		"async_mesh_prep_failures", "async_mesh_prep_worker_candidates", "async_mesh_prep_main_candidates", "async_mesh_prep_consumed", "async_mesh_prep_deferred", "async_mesh_prep_fallbacks", "async_mesh_prep_invalid", "async_mesh_prep_unsafe",
		"async_mesh_stage_pool_hits_total", "async_mesh_stage_pool_misses_total", "async_mesh_stage_pool_drops_total", "async_mesh_stage_pool_leased_buffers", "async_mesh_stage_pool_leased_mib", "async_mesh_stage_pool_retained_buffers", "async_mesh_stage_pool_retained_mib", "async_mesh_stage_pool_retained_limit_mib",
		"async_mesh_pipeline_pending", "async_mesh_pipeline_completed", "async_mesh_pipeline_available", "async_mesh_worker_busy",
		"chunk_scheduler_dirty", "chunk_scheduler_ready", "chunk_scheduler_admitted", "chunk_scheduler_events", "chunk_scheduler_admissions", "chunk_scheduler_completions", "chunk_scheduler_stale", "chunk_scheduler_urgent", "chunk_scheduler_urgent_ready", "chunk_scheduler_urgent_admitted", "chunk_scheduler_urgent_admissions", "chunk_scheduler_urgent_promotions", "chunk_scheduler_heap_ms", "chunk_scheduler_priority_pending", "chunk_scheduler_grid_pending", "chunk_scheduler_external_pending", "chunk_scheduler_external_merged", "chunk_scheduler_external_drained", "chunk_scheduler_external_drain_ms", "lighting_dirty_pending", "lighting_dirty_queued", "lighting_dirty_merged", "lighting_dirty_drained", "lighting_dirty_drain_ms", "direct_dirty_pending", "direct_dirty_queued", "direct_dirty_merged", "direct_dirty_drained", "direct_dirty_bulk_drained", "direct_dirty_drain_ms", "grid_cleanup_pending", "grid_cleanup_drained", "grid_cleanup_drain_ms", "chunk_scheduler_audit_missing", "chunk_scheduler_audit_ms"
	};

	/**
	 * A comma-separated list of scenario names; whitespace around each name is trimmed. It must
	 * stay declared above SCENARIOS, because static fields are initialized in textual order and
	 * createScenarios reads it.
	 */
	private static final String SCENARIO_FILTER = System.getProperty("chandlersoptimizations.benchmark.scenarios", "").trim();
	/**
	 * Built once during class initialization, so scenario selection cannot change after the class
	 * loads.
	 */
	private static final Scenario[] SCENARIOS = createScenarios();

	/**
	 * Set by the first enabled tick so that initialize runs only once, even when it stops the
	 * benchmark right away.
	 */
	private static boolean initialized = false;
	private static BenchmarkPhase phase = BenchmarkPhase.IDLE;
	/**
	 * Counts tick calls within the current phase; it is reset to 0 on each phase change and is the
	 * movement and camera clock while measuring.
	 */
	private static int phaseTicks = 0;
	/**
	 * Starts at -1 so that the first startNextScenario call moves to index 0.
	 */
	private static int scenarioIndex = -1;
	/**
	 * Recomputed by each teleport and then reused on every tick so the player keeps the same
	 * height for the whole scenario.
	 */
	private static double benchmarkBaseY = BENCHMARK_Y;
	private static SaveFile selectedSave = null;
	/**
	 * Non-null only during MEASURING; handleFrameSample drops samples while it is null, which
	 * keeps warmup and settle frames out of the results.
	 */
	private static ScenarioMetrics activeMetrics = null;
	/**
	 * Collects the header and every scenario report across the whole run; writeResultsFile writes
	 * it all at the end.
	 */
	private static final List<String> resultLines = new ArrayList<>();

	private ClientBenchmarkRunner() {
	}


	/**
	 * The checks are case-insensitive, so "TARGET" and "Load" both select target mode.
	 */
	private static boolean isTargetMode(String mode) {
		return "target".equalsIgnoreCase(mode) || "loadTarget".equalsIgnoreCase(mode) || "load".equalsIgnoreCase(mode);
	}

	private static Scenario[] createScenarios() {
		ArrayList<Scenario> scenarios = new ArrayList<>();
		// In target mode without an explicit scenario filter, run only the
		// frustum_priority_off scenario.
		if (TARGET_MODE && SCENARIO_FILTER.length() == 0) {
			scenarios.add(new Scenario("frustum_priority_off")
				.withMultiDrawRendering(true)
				.withBuildFrustumCulling(false));
			return scenarios.toArray(new Scenario[scenarios.size()]);
		}
		// An explicit filter builds each named scenario, e.g.
		// -Dchandlersoptimizations.benchmark.scenarios=no_eager_near_queue.
		if (SCENARIO_FILTER.length() != 0) {
			// Names that createScenarioByName does not know give null and are skipped silently,
			// while repeated names produce repeated runs; if nothing matches, the array is empty
			// and initialize stops the benchmark.
			String[] selectedNames = SCENARIO_FILTER.split(",");
			for (String selectedName : selectedNames) {
				Scenario scenario = createScenarioByName(selectedName.trim());
				if (scenario != null) {
					scenarios.add(scenario);
				}
			}
			return scenarios.toArray(new Scenario[scenarios.size()]);
		}

		// Default run: multi-draw on, frustum priority off.
		addScenario(scenarios, new Scenario("frustum_priority_off")
			.withMultiDrawRendering(true)
			.withBuildFrustumCulling(false));
		// When the filter is empty, addScenario always accepts, so this path yields the same
		// single scenario that target mode uses.
		return scenarios.toArray(new Scenario[scenarios.size()]);
	}

	/**
	 * Alias names map onto one canonical scenario name, e.g. "normal_load_speed" builds
	 * "all_options_normal", so reports and findScenario see the canonical name.
	 */
	private static Scenario createScenarioByName(String name) {
		if ("all_options_normal".equals(name) || "normal_load_speed".equals(name)) {
			return new Scenario("all_options_normal")
				.withMultiDrawRendering(true);
		}
		if ("all_options_aggressive".equals(name) || "aggressive_load_speed".equals(name)) {
			return new Scenario("all_options_aggressive")
				.withMultiDrawRendering(true)
				.withAggressiveLoadSpeed();
		}
		// Uses every Scenario default, which leaves multi-draw to the current game options.
		if ("current".equals(name)) {
			return new Scenario("current");
		}
		if ("vanilla".equals(name)) {
			return new Scenario("vanilla")
				.asVanillaRenderer();
		}
		if ("frustum_priority_off".equals(name)) {
			return new Scenario("frustum_priority_off")
				.withMultiDrawRendering(true)
				.withBuildFrustumCulling(false);
		}
		if ("hole_fill_off".equals(name)) {
			return new Scenario("hole_fill_off")
				.withoutHoleFilling();
		}
		if ("frustum_priority_off_hole_fill_off".equals(name)) {
			return new Scenario("frustum_priority_off_hole_fill_off")
				.withBuildFrustumCulling(false)
				.withoutHoleFilling();
		}
		if ("no_terrain_candidate_cache".equals(name)) {
			return new Scenario("no_terrain_candidate_cache")
				.withoutTerrainCandidateCache();
		}
		if ("no_catchup_cursor".equals(name)) {
			return new Scenario("no_catchup_cursor")
				.withoutCatchupCursor();
		}
		if ("no_catchup_queue_guard".equals(name)) {
			return new Scenario("no_catchup_queue_guard")
				.withoutCatchupQueueGuard();
		}
		if ("no_eager_near_queue".equals(name)) {
			return new Scenario("no_eager_near_queue")
				.withoutEagerNearQueue();
		}
		if ("no_adaptive_rebuild_budget".equals(name)) {
			return new Scenario("no_adaptive_rebuild_budget")
				.withoutAdaptiveRebuildBudget();
		}
		// An unrecognized name returns null; the caller skips it.
		return null;
	}

	/**
	 * Adds the scenario only if isScenarioSelected accepts its name.
	 */
	private static void addScenario(List<Scenario> scenarios, Scenario scenario) {
		if (isScenarioSelected(scenario.name)) {
			scenarios.add(scenario);
		}
	}

	/**
	 * An empty filter selects every name; otherwise the name must equal one trimmed entry of the
	 * comma-separated filter exactly, with case counting.
	 */
	private static boolean isScenarioSelected(String name) {
		if (SCENARIO_FILTER.length() == 0) {
			return true;
		}
		String[] selectedNames = SCENARIO_FILTER.split(",");
		for (String selectedName : selectedNames) {
			if (name.equals(selectedName.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing when disabled or given a null client; otherwise each call is one step of the
	 * phase machine, so the tick counts used throughout are counts of these calls.
	 */
	public static void tick(Minecraft minecraft) {
		if (!ENABLED || minecraft == null) {
			return;
		}

		if (!initialized) {
			initialize(minecraft);
		}

		switch (phase) {
			case LOADING_WORLD:
				// Waits until the world, the player and the global renderer all exist, because
				// applyScenario touches each of them.
				if (minecraft.currentWorld != null && minecraft.thePlayer != null && minecraft.renderGlobal != null) {
					startNextScenario(minecraft);
				}
				break;
			case SETTLING:
				updateBenchmarkPlayer(minecraft);
				// The pre-increment makes even a setting of 0 last exactly one tick: the first
				// call raises phaseTicks to 1, which is already at least 0. Warmup below behaves
				// the same way.
				if (++phaseTicks >= SETTLE_TICKS) {
					phase = BenchmarkPhase.WARMING_UP;
					phaseTicks = 0;
					LOGGER.info("Benchmark warmup started for scenario {}", SCENARIOS[scenarioIndex].name);
				}
				break;
			case WARMING_UP:
				updateBenchmarkPlayer(minecraft);
				if (++phaseTicks >= WARMUP_TICKS) {
					phase = BenchmarkPhase.MEASURING;
					phaseTicks = 0;
					// Metrics start fresh here, so only frames that arrive after warmup ends count
					// toward the scenario.
					activeMetrics = new ScenarioMetrics(SCENARIOS[scenarioIndex].name);
					LOGGER.info("Benchmark measurement started for scenario {}", SCENARIOS[scenarioIndex].name);
				}
				break;
			case MEASURING:
				// The player is placed before phaseTicks is incremented, so the first measuring
				// tick uses movement tick 0 and the camera script starts at START_YAW.
				updateBenchmarkPlayer(minecraft);
				phaseTicks++;
				// The target check comes first, so a scenario that reaches its target on the same
				// tick as the limit is still finished as a target hit.
				if (TARGET_MODE && activeMetrics != null && activeMetrics.hasReachedTarget()) {
					finishScenario(minecraft);
					break;
				}
				if (phaseTicks >= getMeasurementLimitTicks()) {
					finishScenario(minecraft);
				}
				break;
			case IDLE:
			case DONE:
			default:
				break;
		}
	}

	/**
	 * Sets the flag first so that a later tick will not run setup again, even when setup stops the
	 * benchmark.
	 */
	private static void initialize(Minecraft minecraft) {
		initialized = true;
		// The listener is registered before the profiler is switched on, so no frame samples are
		// lost; it is removed again in stopBenchmark.
		ClientProfilerState.setFrameSampleListener(ClientBenchmarkRunner::handleFrameSample);
		// toggleProfiler flips the state, so it is called only when the profiler is off, to avoid
		// turning an active profiler off.
		if (!ClientProfilerState.isProfilerEnabled()) {
			ClientProfilerState.toggleProfiler(minecraft);
		}

		// The first result line records every effective setting; "options" marks overrides that
		// were left unset.
		resultLines.clear();
		resultLines.add(String.format(Locale.US, "benchmark mode=%s rendererMode=%s save=latest x=%.1f y=%.1f z=%.1f moveX/ZPerTick=%.3f/%.3f settleTicks=%d warmupTicks=%d measureTicks=%d targetRenderableSections=%d targetMaxTicks=%d lastWindowSeconds=%.1f multidraw=%s renderDistance=%s startYaw=%.1f rightTurn=%.1f leftTurn=%.1f pitch=%.1f",
			TARGET_MODE ? "target" : BENCHMARK_MODE,
			RENDERER_MODE.length() == 0 ? "modded" : RENDERER_MODE,
			BENCHMARK_X,
			BENCHMARK_Y,
			BENCHMARK_Z,
			MOVE_X_PER_TICK,
			MOVE_Z_PER_TICK,
			SETTLE_TICKS,
			WARMUP_TICKS,
			getMeasurementLimitTicks(),
			TARGET_RENDERABLE_SECTIONS,
			TARGET_MAX_TICKS,
			TARGET_LAST_WINDOW_SECONDS,
			MULTIDRAW_OVERRIDE.length() == 0 ? "options" : MULTIDRAW_OVERRIDE,
			RENDER_DISTANCE_OVERRIDE > 0 ? Integer.toString(RENDER_DISTANCE_OVERRIDE) : "options",
			START_YAW,
			RIGHT_TURN_DEGREES,
			LEFT_TURN_DEGREES,
			BENCHMARK_PITCH));
		resultLines.add("scenarios=" + describeScenarios());

		// An empty scenario list can only come from a filter with no known names; the benchmark
		// stops before loading any world.
		if (SCENARIOS.length == 0) {
			LOGGER.error("Benchmark selected no scenarios from filter '{}'", SCENARIO_FILTER);
			stopBenchmark(minecraft);
			return;
		}

		// With a world and player already present, the first scenario is applied right away and
		// the LOADING_WORLD wait is skipped.
		if (minecraft.currentWorld != null && minecraft.thePlayer != null) {
			LOGGER.info("Benchmark starting in already-loaded world");
			startNextScenario(minecraft);
			return;
		}

		loadLatestWorld(minecraft);
	}

	/**
	 * Picks a save, starts it and leaves tick to poll in LOADING_WORLD until the world is ready;
	 * every failure path stops the benchmark.
	 */
	private static void loadLatestWorld(Minecraft minecraft) {
		ISaveFormat saveFormat = minecraft.getSaveFormat();
		if (saveFormat == null) {
			LOGGER.error("Benchmark could not access save format");
			stopBenchmark(minecraft);
			return;
		}

		// The list is copied so that sorting does not change the collection returned by the save
		// format; the first usable entry in SaveFile's natural order is chosen.
		List<SaveFile> saves = new ArrayList<>(saveFormat.getSaveFileList());
		Collections.sort(saves);
		for (SaveFile save : saves) {
			// Null, corrupted saves and saves that need conversion are skipped, so the benchmark
			// never opens a world that would need extra steps first.
			if (save != null && !save.isCorrupted() && !save.getNeedsConversion()) {
				selectedSave = save;
				break;
			}
		}

		if (selectedSave == null) {
			LOGGER.error("Benchmark found no usable save");
			stopBenchmark(minecraft);
			return;
		}

		LOGGER.info("Benchmark loading latest world {}", selectedSave.getFileName());
		// Closes any open screen and installs a single-player controller before starting the
		// world.
		minecraft.displayScreen(null);
		minecraft.playerController = new PlayerControllerSP(minecraft);
		minecraft.startWorld(selectedSave.getFileName(), getSaveDisplayName(selectedSave), 0L);
		// From here on tick waits for the world, the player and the renderer to exist before it
		// applies the first scenario.
		phase = BenchmarkPhase.LOADING_WORLD;
		phaseTicks = 0;
	}

	private static String getSaveDisplayName(SaveFile save) {
		String displayName = save.getDisplayName();
		// Falls back to the file name when the display name is null or blank.
		return displayName != null && !displayName.trim().isEmpty() ? displayName : save.getFileName();
	}

	/**
	 * Moves to the next scenario, or finishes the whole run once the index passes the end of
	 * SCENARIOS; it is called both after loading and after each finished scenario.
	 */
	private static void startNextScenario(Minecraft minecraft) {
		scenarioIndex++;
		if (scenarioIndex >= SCENARIOS.length) {
			finishBenchmark(minecraft);
			return;
		}

		Scenario scenario = SCENARIOS[scenarioIndex];
		applyScenario(minecraft, scenario);
		phase = BenchmarkPhase.SETTLING;
		phaseTicks = 0;
		LOGGER.info("Benchmark scenario {} applied ({})", scenario.name, scenario.describe());
	}

	/**
	 * Every toggle is reset and then set from the scenario, so no setting carries over from the
	 * previous scenario in the same run.
	 */
	private static void applyScenario(Minecraft minecraft, Scenario scenario) {
		ClientToggleState.resetDiagnosticToggles();
		ClientToggleState.setVanillaRendererBenchmarkMode(scenario.vanillaRenderer);
		ClientToggleState.setBuildFrustumCullingEnabled(scenario.buildFrustumCullingEnabled);
		ClientToggleState.setHoleFillingEnabled(scenario.holeFillingEnabled);
		ClientToggleState.setTerrainCandidateCacheEnabled(scenario.terrainCandidateCacheEnabled);
		ClientToggleState.setCatchupCursorEnabled(scenario.catchupCursorEnabled);
		ClientToggleState.setCatchupQueueGuardEnabled(scenario.catchupQueueGuardEnabled);
		ClientToggleState.setEagerNearQueueEnabled(scenario.eagerNearQueueEnabled);
		ClientToggleState.setAdaptiveRebuildBudgetEnabled(scenario.adaptiveRebuildBudgetEnabled);
		ClientToggleState.setAggressiveLoadSpeedEnabled(scenario.aggressiveLoadSpeedEnabled);
		if (minecraft.gameSettings != null) {
			// A null value means the scenario leaves multi-draw as the options have it; a
			// non-empty override replaces the scenario's choice in every case.
			Boolean multiDrawRenderingEnabled = scenario.multiDrawRenderingEnabled;
			if (MULTIDRAW_OVERRIDE.length() > 0) {
				multiDrawRenderingEnabled = Boolean.parseBoolean(MULTIDRAW_OVERRIDE);
			}
			if (multiDrawRenderingEnabled != null) {
				minecraft.gameSettings.enableMultiDrawRendering.value = multiDrawRenderingEnabled;
			}
		}
		if (RENDER_DISTANCE_OVERRIDE > 0 && minecraft.gameSettings != null) {
			minecraft.gameSettings.renderDistance.value = RENDER_DISTANCE_OVERRIDE;
		}

		// Runs after the vanilla-renderer toggle has been set, so the renderer it picks matches
		// the scenario.
		ClientToggleState.ensureSelectedTerrainRenderer(minecraft);
		if (minecraft.currentWorld != null) {
			// Fixed time and clear weather for 24,000 ticks keep the lighting and sky the same
			// from one scenario to the next.
			minecraft.currentWorld.setWorldTime(FIXED_WORLD_TIME);
			minecraft.currentWorld.weatherManager.overrideWeather(Weathers.OVERWORLD_CLEAR, 24_000L, 1.0F);
		}
		if (minecraft.thePlayer != null) {
			// Noclip with physics off and zero velocity stops gravity and collisions from moving
			// the player away from the scripted position.
			minecraft.thePlayer.setNoclip(true);
			minecraft.thePlayer.noPhysics = true;
			minecraft.thePlayer.xd = 0.0D;
			minecraft.thePlayer.yd = 0.0D;
			minecraft.thePlayer.zd = 0.0D;
		}

		// The teleport comes before loadRenderers, so the renderer reload happens with the player
		// already at the benchmark position.
		teleportBenchmarkPlayer(minecraft, BENCHMARK_X, BENCHMARK_Z);
		if (minecraft.renderGlobal != null) {
			minecraft.renderGlobal.loadRenderers();
		}
	}

	private static void teleportBenchmarkPlayer(Minecraft minecraft, double x, double z) {
		if (minecraft.currentWorld == null || minecraft.thePlayer == null) {
			return;
		}

		int blockX = (int) Math.floor(x);
		int blockZ = (int) Math.floor(z);
		// The base height is the higher of BENCHMARK_Y and 32 blocks above the terrain at the
		// start column: with the default 198 and a terrain height of 180 it becomes 212, and with
		// a height of 100 it stays 198.
		benchmarkBaseY = Math.max(BENCHMARK_Y, minecraft.currentWorld.getHeightValue(blockX, blockZ) + 32.0D);
		minecraft.thePlayer.moveTo(x, benchmarkBaseY, z, START_YAW, BENCHMARK_PITCH);
		// Setting the previous rotation equal to the current one keeps interpolation from blending
		// in the old view direction on the next frame.
		minecraft.thePlayer.yRotO = minecraft.thePlayer.yRot;
		minecraft.thePlayer.xRotO = minecraft.thePlayer.xRot;
		minecraft.thePlayer.xd = 0.0D;
		minecraft.thePlayer.yd = 0.0D;
		minecraft.thePlayer.zd = 0.0D;
	}

	/**
	 * Re-pins the player on every settle, warmup and measure tick; outside MEASURING the movement
	 * tick is 0, so the player stays at the start spot with START_YAW.
	 */
	private static void updateBenchmarkPlayer(Minecraft minecraft) {
		if (minecraft.currentWorld == null || minecraft.thePlayer == null) {
			return;
		}

		int movementTick = phase == BenchmarkPhase.MEASURING ? phaseTicks : 0;
		float yaw = getBenchmarkYawForTick(movementTick);
		// The position moves linearly by the per-tick offsets; with the default 0.0 offsets the
		// player stays still and only the yaw changes.
		minecraft.thePlayer.moveTo(BENCHMARK_X + MOVE_X_PER_TICK * movementTick,
			benchmarkBaseY,
			BENCHMARK_Z + MOVE_Z_PER_TICK * movementTick,
			yaw,
			BENCHMARK_PITCH);
		minecraft.thePlayer.yRotO = minecraft.thePlayer.yRot;
		minecraft.thePlayer.xRotO = minecraft.thePlayer.xRot;
		minecraft.thePlayer.xd = 0.0D;
		minecraft.thePlayer.yd = 0.0D;
		minecraft.thePlayer.zd = 0.0D;
	}

	/**
	 * Yaw follows four segments. With the defaults: ticks 0-299 hold 240; tick 600 is 300 ticks
	 * into the right turn, progress 0.5, so 240 + 90 × 0.5 = 285; tick 1050 is 150 ticks into the
	 * left turn, so 240 + 90 − 45 × 0.5 = 307.5; from tick 1200 on it holds at 285.
	 */
	private static float getBenchmarkYawForTick(int measureTick) {
		int clampedTick = Math.max(measureTick, 0);
		if (clampedTick < INITIAL_HOLD_TICKS) {
			return START_YAW;
		}
		clampedTick -= INITIAL_HOLD_TICKS;

		// The length check skips a segment of 0 ticks and so avoids dividing by zero.
		if (clampedTick < ROTATE_RIGHT_TICKS && ROTATE_RIGHT_TICKS > 0) {
			float progress = (float) clampedTick / ROTATE_RIGHT_TICKS;
			return START_YAW + RIGHT_TURN_DEGREES * progress;
		}
		clampedTick -= ROTATE_RIGHT_TICKS;

		if (clampedTick < ROTATE_LEFT_TICKS && ROTATE_LEFT_TICKS > 0) {
			float progress = (float) clampedTick / ROTATE_LEFT_TICKS;
			return START_YAW + RIGHT_TURN_DEGREES - LEFT_TURN_DEGREES * progress;
		}

		return START_YAW + RIGHT_TURN_DEGREES - LEFT_TURN_DEGREES;
	}

	/**
	 * Target mode uses TARGET_MAX_TICKS as a ceiling, because the run normally ends early when the
	 * target is hit.
	 */
	private static int getMeasurementLimitTicks() {
		return TARGET_MODE ? TARGET_MAX_TICKS : MEASURE_TICKS;
	}

	/**
	 * Frame-sample callback: samples count only while measuring and while the sample reports a
	 * loaded world, and each one is tagged with the current measuring tick.
	 */
	private static void handleFrameSample(ClientProfilerState.FrameSample sample) {
		if (phase == BenchmarkPhase.MEASURING && activeMetrics != null && sample.isWorldLoaded()) {
			activeMetrics.add(sample, phaseTicks);
		}
	}

	/**
	 * Appends the report to the result lines and logs it, then chains straight into the next
	 * scenario within the same tick.
	 */
	private static void finishScenario(Minecraft minecraft) {
		if (activeMetrics != null) {
			List<String> scenarioReport = activeMetrics.buildReport();
			resultLines.addAll(scenarioReport);
			LOGGER.info(String.join(System.lineSeparator(), scenarioReport));
		}

		activeMetrics = null;
		phase = BenchmarkPhase.IDLE;
		phaseTicks = 0;
		startNextScenario(minecraft);
	}

	/**
	 * Runs once after the last scenario; the file is written before the client is told to stop.
	 */
	private static void finishBenchmark(Minecraft minecraft) {
		writeResultsFile();
		LOGGER.info("Benchmark complete");
		stopBenchmark(minecraft);
	}

	private static void writeResultsFile() {
		// The relative path resolves against the process's working directory.
		File outputDir = new File("run/benchmark-results");
		if (!outputDir.exists() && !outputDir.mkdirs()) {
			LOGGER.warn("Benchmark could not create output directory {}", outputDir.getAbsolutePath());
			return;
		}
		File latestFile = new File(outputDir, "latest.txt");

		try {
			// Files.write with no open options creates or truncates the file, so each run replaces
			// the previous latest.txt.
			Files.write(latestFile.toPath(), resultLines, StandardCharsets.UTF_8);
			LOGGER.info("Benchmark results written to {}", latestFile.getAbsolutePath());
		} catch (IOException exception) {
			LOGGER.error("Benchmark could not write results file", exception);
		}
	}
	/**
	 * Comma-separated scenario names for the header line; empty when nothing was selected.
	 */
	private static String describeScenarios() {
		if (SCENARIOS.length == 0) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < SCENARIOS.length; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(SCENARIOS[i].name);
		}
		return builder.toString();
	}

	/**
	 * Shared end point for success and every failure path: marks DONE so further ticks do nothing,
	 * detaches the frame listener, leaves vanilla-renderer benchmark mode, and sets the client's
	 * running flag to false.
	 */
	private static void stopBenchmark(Minecraft minecraft) {
		phase = BenchmarkPhase.DONE;
		ClientProfilerState.setFrameSampleListener(null);
		ClientToggleState.setVanillaRendererBenchmarkMode(false);
		if (minecraft != null) {
			minecraft.running = false;
		}
	}

	/**
	 * Phases run in order LOADING_WORLD, SETTLING, WARMING_UP, MEASURING, and then either the next
	 * scenario's SETTLING or DONE; IDLE is the state before initialize and during the switch
	 * between scenarios.
	 */
	private enum BenchmarkPhase {
		IDLE,
		LOADING_WORLD,
		SETTLING,
		WARMING_UP,
		MEASURING,
		DONE
	}

	/**
	 * A set of feature toggles that applyScenario passes to ClientToggleState; every feature
	 * starts enabled except aggressive load speed and vanilla renderer, and the with/without
	 * methods return this so they can be chained.
	 */
	private static final class Scenario {
		private final String name;
		private boolean buildFrustumCullingEnabled = true;
		private boolean holeFillingEnabled = true;
		private boolean terrainCandidateCacheEnabled = true;
		private boolean catchupCursorEnabled = true;
		private boolean catchupQueueGuardEnabled = true;
		private boolean eagerNearQueueEnabled = true;
		private boolean adaptiveRebuildBudgetEnabled = true;
		private boolean aggressiveLoadSpeedEnabled = false;
		/**
		 * Boxed on purpose: null means leave the game setting as it is, unlike the primitive
		 * toggles, which always force a value.
		 */
		private Boolean multiDrawRenderingEnabled = null;
		private boolean vanillaRenderer = false;

		private Scenario(String name) {
			this.name = name;
		}

		private Scenario withBuildFrustumCulling(boolean enabled) {
			this.buildFrustumCullingEnabled = enabled;
			return this;
		}

		private Scenario withMultiDrawRendering(boolean enabled) {
			this.multiDrawRenderingEnabled = enabled;
			return this;
		}

		private Scenario withoutHoleFilling() {
			this.holeFillingEnabled = false;
			return this;
		}

		private Scenario asVanillaRenderer() {
			this.vanillaRenderer = true;
			return this;
		}

		private Scenario withoutTerrainCandidateCache() {
			this.terrainCandidateCacheEnabled = false;
			return this;
		}

		private Scenario withoutCatchupCursor() {
			this.catchupCursorEnabled = false;
			return this;
		}

		private Scenario withoutCatchupQueueGuard() {
			this.catchupQueueGuardEnabled = false;
			return this;
		}

		private Scenario withoutEagerNearQueue() {
			this.eagerNearQueueEnabled = false;
			return this;
		}

		private Scenario withoutAdaptiveRebuildBudget() {
			this.adaptiveRebuildBudgetEnabled = false;
			return this;
		}

		private Scenario withAggressiveLoadSpeed() {
			this.aggressiveLoadSpeedEnabled = true;
			return this;
		}

		/**
		 * Formats every toggle for the log and the report, printing "options" when multi-draw is
		 * left to the game settings.
		 */
		private String describe() {
			return String.format(Locale.US,
				"renderer=%s multiDraw=%s frustumPriority=%s holeFill=%s terrainCandidateCache=%s catchupCursor=%s catchupQueueGuard=%s eagerNearQueue=%s adaptiveRebuildBudget=%s aggressiveLoadSpeed=%s",
				vanillaRenderer ? "vanilla" : "modded",
				multiDrawRenderingEnabled == null ? "options" : multiDrawRenderingEnabled,
				buildFrustumCullingEnabled,
				holeFillingEnabled,
				terrainCandidateCacheEnabled,
				catchupCursorEnabled,
				catchupQueueGuardEnabled,
				eagerNearQueueEnabled,
				adaptiveRebuildBudgetEnabled,
				aggressiveLoadSpeedEnabled);
		}
	}

	/**
	 * Linear search by exact name; the first match is returned.
	 */
	private static Scenario findScenario(String name) {
		for (Scenario scenario : SCENARIOS) {
			if (scenario.name.equals(name)) {
				return scenario;
			}
		}
		return null;
	}

	/**
	 * Collects one scenario's frame samples: running sums and maximums per summary key, plus
	 * per-frame timestamps and frame times used for FPS, percentiles and the last-time window.
	 */
	private static final class ScenarioMetrics {
		private final String scenarioName;
		private final List<MetricSample> samples = new ArrayList<>();
		/**
		 * Parallel to frameTimesMs: index i in both lists is the same frame, which the window
		 * helpers rely on.
		 */
		private final List<Long> frameSampleTimesNanos = new ArrayList<>();
		private final List<Double> frameTimesMs = new ArrayList<>();
		private int frames = 0;
		private String terrainPath = "unknown";
		private ClientProfilerState.FrameSample lastSample = null;
		/**
		 * -1 marks that no sample has arrived yet; firstSampleNanos is set once, by the first add.
		 */
		private long firstSampleNanos = -1L;
		private long lastSampleNanos = -1L;
		private boolean targetReached = false;
		/**
		 * The target-hit fields stay at these values unless target mode sees the threshold
		 * reached; the report then treats the end of the run as the end point.
		 */
		private int targetReachedTick = -1;
		private int targetReachedFrame = -1;
		private long targetReachedNanos = -1L;
		private double targetReachedRenderableSections = 0.0D;
		private double targetReachedOnscreenSections = 0.0D;
		private double targetReachedFarthestChunks = 0.0D;

		private ScenarioMetrics(String scenarioName) {
			this.scenarioName = scenarioName;
			for (String key : SUMMARY_KEYS) {
				samples.add(new MetricSample(key));
			}
		}

		/**
		 * Called once per accepted frame; frames counts from 1, so the frame that hits the target
		 * stores its 1-based position.
		 */
		private void add(ClientProfilerState.FrameSample sample, int measurementTick) {
			frames++;
			terrainPath = sample.getTerrainPath();
			lastSample = sample;
			lastSampleNanos = sample.getCaptureTimeNanos();
			if (firstSampleNanos < 0L) {
				firstSampleNanos = lastSampleNanos;
			}
			frameSampleTimesNanos.add(lastSampleNanos);
			frameTimesMs.add(sample.get("frame_ms"));
			for (MetricSample metric : samples) {
				metric.add(sample.get(metric.key));
			}

			double renderableSections = sample.get("sections_renderable");
			// Latched once: later frames still add to the sums, but the hit tick, frame, time and
			// section counts keep the values from the first crossing.
			if (TARGET_MODE && !targetReached && renderableSections >= TARGET_RENDERABLE_SECTIONS) {
				targetReached = true;
				targetReachedTick = measurementTick;
				targetReachedFrame = frames;
				targetReachedNanos = lastSampleNanos;
				targetReachedRenderableSections = renderableSections;
				targetReachedOnscreenSections = sample.get("sections_onscreen");
				targetReachedFarthestChunks = sample.get("farthest_rendered_chunks");
			}
		}

		private boolean hasReachedTarget() {
			return targetReached;
		}

		/**
		 * Builds the scenario's report lines; the target line, FPS, percentiles and window figures
		 * stop at the target hit when there was one, while the averages, maximums and totals cover
		 * every measured frame.
		 */
		private List<String> buildReport() {
			ArrayList<String> lines = new ArrayList<>();
			// The empty first line separates this report from the header or the previous scenario
			// in the results file.
			lines.add("");
			lines.add(String.format(Locale.US, "scenario %s terrain=%s frames=%d", scenarioName, terrainPath, frames));
			Scenario scenario = findScenario(scenarioName);
			if (scenario != null) {
				lines.add("toggles " + scenario.describe());
			}

			if (TARGET_MODE) {
				// When the target was missed, ticks shows the limit and frames shows every frame,
				// because the hit fields were never set.
				lines.add(String.format(Locale.US,
					"target result reached=%s targetRenderable=%d elapsed=%.1fs ticks=%d frames=%d avgFps=%.1f last%.1fsFps=%.1f finalRenderable=%.0f finalVisibleEstimate=%.0f targetRenderableAtHit=%.0f targetVisibleEstimateAtHit=%.0f targetFarthestAtHit=%.1fc",
					targetReached,
					TARGET_RENDERABLE_SECTIONS,
					targetElapsedSeconds(),
					targetReached ? targetReachedTick : getMeasurementLimitTicks(),
					targetReached ? targetReachedFrame : frames,
					measuredFps(),
					TARGET_LAST_WINDOW_SECONDS,
					lastWindowFps(),
					last("sections_renderable"),
					last("sections_onscreen"),
					targetReachedRenderableSections,
					targetReachedOnscreenSections,
					targetReachedFarthestChunks));
			}

			// The p99 and p99.9 figures are nearest-rank values from percentile over frames up to
			// the end point; the window figures use only the last window before that end point.
			lines.add(String.format(Locale.US,
				"frame times avg=%.2fms worst1pct(p99)=%.2fms worst0.1pct(p99.9)=%.2fms max=%.2fms last%.1fsAvg=%.2fms last%.1fsP99=%.2fms last%.1fsP99.9=%.2fms",
				average("frame_ms"),
				framePercentileMs(0.99D),
				framePercentileMs(0.999D),
				max("frame_ms"),
				TARGET_LAST_WINDOW_SECONDS,
				lastWindowAverageFrameMs(),
				TARGET_LAST_WINDOW_SECONDS,
				lastWindowFramePercentileMs(0.99D),
				TARGET_LAST_WINDOW_SECONDS,
				lastWindowFramePercentileMs(0.999D)));

			lines.add(String.format(Locale.US,
				"summary fps=%.1f/%.1f world=%.1f/%.1fms chunks=%.1f/%.1fms terrain=%.1f/%.1fms scan=%.1f/%.1fms submit=%.1f/%.1fms",
				average("fps"), max("fps"),
				average("world_ms"), max("world_ms"),
				average("chunks_ms"), max("chunks_ms"),
				average("terrain_ms"), max("terrain_ms"),
				average("terrain_scan_ms"), max("terrain_scan_ms"),
				average("terrain_submit_ms"), max("terrain_submit_ms")));
			// Totals sum the per-frame values, and the "OK" flags are averages of per-frame
			// 0/1-style values, giving the share of frames that reported support.
			lines.add(String.format(Locale.US,
				"jvm totals gcN=%.0f gc=%.1fms safeN=%.0f safe=%.1fms safeSync=%.1fms heapAvg/Max=%.1f/%.1fMiB heapPeakDelta=%.1fMiB main/meshAlloc=%.1f/%.1fMiB directAvg/Max=%.1f/%.1fMiB directPeakDelta=%.1fMiB probeAvg/Max=%.3f/%.3fms safeOK=%.0f allocOK=%.0f directOK=%.0f",
				total("jvm_gc_events"), total("jvm_gc_ms"),
				total("jvm_safepoint_events"), total("jvm_safepoint_ms"), total("jvm_safepoint_sync_ms"),
				average("jvm_heap_used_mib"), max("jvm_heap_used_mib"), max("jvm_heap_used_delta_mib"),
				total("jvm_main_thread_allocated_mib"), total("jvm_mesh_thread_allocated_mib"),
				average("jvm_direct_used_mib"), max("jvm_direct_used_mib"), max("jvm_direct_used_delta_mib"),
				average("jvm_probe_ms"), max("jvm_probe_ms"),
				average("jvm_safepoint_supported"), average("jvm_thread_allocation_supported"), average("jvm_direct_supported")));
			lines.add(String.format(Locale.US,
				"grid recenter calls/skip/edge/full=%.0f/%.0f/%.0f/%.0f moved=%.0f x/zEdges=%.0f/%.0f repositionTotal/Max=%.3f/%.3fms grid/priorityPendingMax=%.0f/%.0f",
				total("renderer_reposition_calls"), total("renderer_reposition_skipped"), total("renderer_reposition_incremental"), total("renderer_reposition_full"),
				total("renderer_reposition_moved"), total("renderer_reposition_x_edges"), total("renderer_reposition_z_edges"),
				total("renderer_reposition_ms"), max("renderer_reposition_ms"),
				max("chunk_scheduler_grid_pending"), max("chunk_scheduler_priority_pending")));
			// The staging-pool figures come from the last frame alone and are not summed or
			// averaged.
			lines.add(String.format(Locale.US,
				"staging pool hits/misses/drops=%.0f/%.0f/%.0f live/free=%.0f/%.0f buffers live/free/cap=%.1f/%.1f/%.1fMiB",
				last("async_mesh_stage_pool_hits_total"), last("async_mesh_stage_pool_misses_total"), last("async_mesh_stage_pool_drops_total"),
				last("async_mesh_stage_pool_leased_buffers"), last("async_mesh_stage_pool_retained_buffers"),
				last("async_mesh_stage_pool_leased_mib"), last("async_mesh_stage_pool_retained_mib"), last("async_mesh_stage_pool_retained_limit_mib")));
			lines.add(String.format(Locale.US,
				"visibility estimate avg visibleSections=%.0f underY128=%.0f farthestRendered=%.1fc renderedPerSecond=%.0f/s",
				average("sections_onscreen"),
				average("sections_onscreen_below_y128"),
				average("farthest_rendered_chunks"),
				average("sections_rendered_per_second")));
			lines.add(String.format(Locale.US,
				"benchmark notes lastVisibleEstimate=%.0f lastUnderY128=%.0f lastFarthestRendered=%.1fc lastRenderedPerSecond=%.0f/s solid=%.0f trans=%.0f",
				last("sections_onscreen"),
				last("sections_onscreen_below_y128"),
				last("farthest_rendered_chunks"),
				last("sections_rendered_per_second"),
				last("solid_draws"),
				last("translucent_draws")));

			// Appends the full profiler breakdown of the final frame, indented under its own
			// heading.
			if (lastSample != null) {
				lines.add("last profiler frame:");
				for (String line : ClientProfilerState.formatProfilerLines(lastSample)) {
					lines.add("  " + line);
				}
			}
			return lines;
		}

		private double average(String key) {
			MetricSample sample = find(key);
			return sample == null ? 0.0D : sample.average();
		}

		/**
		 * The count check is needed because max starts at negative infinity; without it a key with
		 * no samples would print -Infinity.
		 */
		private double max(String key) {
			MetricSample sample = find(key);
			return sample == null || sample.count == 0 ? 0.0D : sample.max;
		}

		private double total(String key) {
			MetricSample sample = find(key);
			return sample == null ? 0.0D : sample.sum;
		}

		/**
		 * Reads the raw value from the last stored sample instead of the aggregates; it is 0
		 * before any frame arrives.
		 */
		private double last(String key) {
			return lastSample == null ? 0.0D : lastSample.get(key);
		}

		/**
		 * Seconds from the first sample to the target hit, or to the last sample; it is 0 with
		 * fewer than two distinct timestamps.
		 */
		private double targetElapsedSeconds() {
			if (firstSampleNanos < 0L || lastSampleNanos <= firstSampleNanos) {
				return 0.0D;
			}
			long endNanos = targetReached ? targetReachedNanos : lastSampleNanos;
			return (endNanos - firstSampleNanos) / 1_000_000_000.0D;
		}

		/**
		 * Counts intervals, not frames: 121 frames whose first and last timestamps are 2 s apart
		 * give 120 × 1e9 / 2e9 = 60 FPS. It falls back to the averaged per-frame fps with fewer
		 * than two samples or a zero span.
		 */
		private double measuredFps() {
			if (frameSampleTimesNanos.size() < 2 || lastSampleNanos <= firstSampleNanos) {
				return average("fps");
			}
			long endNanos = targetReached ? targetReachedNanos : lastSampleNanos;
			int frameCount = targetReached ? targetReachedFrame : frames;
			long spanNanos = endNanos - firstSampleNanos;
			return spanNanos <= 0L ? average("fps") : Math.max(frameCount - 1, 0) * 1_000_000_000.0D / spanNanos;
		}

		/**
		 * Same interval formula as measuredFps, restricted to frames whose timestamps fall within
		 * the window before the end point; if the target was hit, the window ends at the hit frame
		 * instead of the last frame.
		 */
		private double lastWindowFps() {
			int count = frameSampleTimesNanos.size();
			if (count < 2) {
				return average("fps");
			}
			long endNanos = targetReached ? targetReachedNanos : lastSampleNanos;
			long cutoffNanos = endNanos - TARGET_LAST_WINDOW_NANOS;
			int endIndex = count - 1;
			if (targetReachedFrame > 0) {
				endIndex = Math.min(targetReachedFrame - 1, count - 1);
			}
			int startIndex = endIndex;
			// Walks back from the end frame while the earlier frame is still inside the window:
			// with the end at 10.0 s and a 5 s window the cutoff is 5.0 s, so the window starts at
			// the earliest frame stamped at or after 5.0 s.
			while (startIndex > 0 && frameSampleTimesNanos.get(startIndex - 1).longValue() >= cutoffNanos) {
				startIndex--;
			}
			long startNanos = frameSampleTimesNanos.get(startIndex).longValue();
			long spanNanos = endNanos - startNanos;
			int framesInWindow = endIndex - startIndex + 1;
			return spanNanos <= 0L ? average("fps") : Math.max(framesInWindow - 1, 0) * 1_000_000_000.0D / spanNanos;
		}

		/**
		 * Percentile over all frames up to the end point.
		 */
		private double framePercentileMs(double percentile) {
			return percentile(frameTimesUpToEnd(), percentile);
		}

		private double lastWindowAverageFrameMs() {
			// An empty window falls back to the whole-scenario average frame time.
			ArrayList<Double> window = lastWindowFrameTimes();
			if (window.isEmpty()) {
				return average("frame_ms");
			}
			double total = 0.0D;
			for (Double value : window) {
				total += value.doubleValue();
			}
			return total / window.size();
		}

		private double lastWindowFramePercentileMs(double percentile) {
			return percentile(lastWindowFrameTimes(), percentile);
		}

		/**
		 * Copies frame times up to and including the target-hit frame, or all of them; the copy
		 * lets percentile sort without reordering the stored frameTimesMs.
		 */
		private ArrayList<Double> frameTimesUpToEnd() {
			int frameCount = targetReached ? targetReachedFrame : frames;
			int endExclusive = Math.min(frameCount, frameTimesMs.size());
			ArrayList<Double> values = new ArrayList<>(endExclusive);
			for (int i = 0; i < endExclusive; i++) {
				values.add(frameTimesMs.get(i));
			}
			return values;
		}

		/**
		 * Uses the same end-index and walk-back rules as lastWindowFps, so both figures describe
		 * the same frames; the size check on frameTimesMs keeps the copy within bounds.
		 */
		private ArrayList<Double> lastWindowFrameTimes() {
			int count = frameSampleTimesNanos.size();
			if (count == 0) {
				return new ArrayList<>();
			}
			long endNanos = targetReached ? targetReachedNanos : lastSampleNanos;
			long cutoffNanos = endNanos - TARGET_LAST_WINDOW_NANOS;
			int endIndex = count - 1;
			if (targetReachedFrame > 0) {
				endIndex = Math.min(targetReachedFrame - 1, count - 1);
			}
			int startIndex = endIndex;
			while (startIndex > 0 && frameSampleTimesNanos.get(startIndex - 1).longValue() >= cutoffNanos) {
				startIndex--;
			}
			ArrayList<Double> values = new ArrayList<>(Math.max(endIndex - startIndex + 1, 0));
			for (int i = startIndex; i <= endIndex && i < frameTimesMs.size(); i++) {
				values.add(frameTimesMs.get(i));
			}
			return values;
		}

		/**
		 * Nearest-rank percentile, sorting the given list in place: with 10 frames, 0.99 × 10
		 * rounds up to 10, giving index 9, the largest value, so p99 equals the maximum until
		 * there are enough frames. The clamp keeps the index inside the list for any percentile;
		 * an empty list gives 0.
		 */
		private static double percentile(ArrayList<Double> values, double percentile) {
			if (values.isEmpty()) {
				return 0.0D;
			}
			Collections.sort(values);
			int index = (int) Math.ceil(percentile * values.size()) - 1;
			index = Math.max(0, Math.min(index, values.size() - 1));
			return values.get(index).doubleValue();
		}

		/**
		 * Linear search over the summary samples, which are kept in SUMMARY_KEYS order; it returns
		 * null for a key that is not listed.
		 */
		private MetricSample find(String key) {
			for (MetricSample sample : samples) {
				if (sample.key.equals(key)) {
					return sample;
				}
			}
			return null;
		}
	}

	/**
	 * Running aggregate for one summary key: sum, count and maximum, with no per-frame history
	 * kept.
	 */
	private static final class MetricSample {
		private final String key;
		private double sum = 0.0D;
		/**
		 * Starts at negative infinity so that the first value always becomes the maximum, even a
		 * negative one.
		 */
		private double max = Double.NEGATIVE_INFINITY;
		private int count = 0;

		private MetricSample(String key) {
			this.key = key;
		}

		private void add(double value) {
			sum += value;
			max = Math.max(max, value);
			count++;
		}

		/**
		 * Returns 0 instead of NaN when no frame was recorded.
		 */
		private double average() {
			return count == 0 ? 0.0D : sum / count;
		}
	}
}
