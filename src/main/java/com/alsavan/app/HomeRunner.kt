/*
 * Runs a side-scrolling runner game on the home screen with Compose. HomeRunnerLayer keeps one
 * RunnerWorld and drives it from a frame loop that runs only while the layer is not externally
 * paused, not paused by the user, and the activity is resumed. Each frame steps the world by the
 * elapsed seconds, bumps a counter that redraws the Canvas, and copies score and phase into
 * Compose state for the text overlays. The canvas draws the scrolling ground, then obstacles,
 * pickups and player under a horizontal shake, then the unshaken HUD and flash. When the phase
 * turns DEAD, the score goes to RunnerStore and the best score is refreshed.
 */
package com.alsavan.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.min
import kotlin.math.sin

/** Tuning, in dp (scaled to px by the screen density at runtime). */
internal const val GRAVITY = 4600f
internal const val JUMP_V = 1060f
internal const val JUMP2_V = 900f
internal const val DIVE_V = 1900f
internal const val MAX_FALL = 2400f
internal const val GROUND_INSET = 88f
internal const val PLAYER_W = 26f
internal const val PLAYER_H = 32f

internal const val BASE_SPEED = 292f
internal const val SPEED_PER_DP = 0.052f
internal const val SPEED_ADD_CAP = 330f
internal const val GAP_BASE = 0.98f
internal const val GAP_RAMP = 0.22f
internal const val GAP_MIN = 0.76f
internal const val GAP_JITTER = 0.34f

/**
 * drawHud draws exactly this many hit-point squares and fills those with index below world.hp in
 * the accent colour.
 */
internal const val MAX_HP = 3
internal const val RUSH_MULTIPLIER = 1.45f
internal const val SLOW_MULTIPLIER = 0.65f

// Fixed colours for obstacles and pickups, independent of the theme.
private const val OBSTACLE_RED = 0xFFFF453A.toInt()
private const val SHIELD_GREEN = 0xFF32D74B.toInt()
private const val GROW_YELLOW = 0xFFFFD60A.toInt()
private const val RUSH_PURPLE = 0xFFBF5AF2.toInt()
private const val SLOW_BLUE = 0xFF0A84FF.toInt()

private val DarkInk = RunnerInk(
    true,
    AubTokens.black,
    Color(0xFF2C2C35),
    Color(0xFF2E2E36),
    Color.White,
    Color(0xFF8E8E93),
    Color.White,
    Color.White,
)

private val LightInk = RunnerInk(
    false,
    AubTokens.white,
    Color(0xFFA8A8B0),
    Color(0xFFE3E3E9),
    Color(0xFF333333),
    Color(0xFF8A8A8E),
    Color.Black,
    Color.Black,
)

/**
 * Home-screen runner game: the canvas with the world and HUD, the score
 * readout, the ready/game-over overlays and the pause/restart/close controls.
 */
@Composable
fun HomeRunnerLayer(
    modifier: Modifier = Modifier,
    topInset: Dp,
    paused: Boolean,
    accent: Color = AubTokens.blue,
    onClose: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val palette = LocalAubPalette.current
    val background = MaterialTheme.colorScheme.background
    // The preset's bg is swapped for the theme background so the canvas matches the screen around
    // it; keying on isDark and background rebuilds the ink whenever the theme changes.
    val ink = remember(palette.isDark, background) {
        (if (palette.isDark) DarkInk else LightInk).copy(bg = background)
    }
    // One world instance lives across recompositions and is mutated in place by the frame loop,
    // resize, the tap handler and restart().
    val world = remember { RunnerWorld() }
    // This counter's only job is invalidation: the Canvas reads it, so each increment in the loop
    // forces a redraw.
    var frame by remember { mutableIntStateOf(0) }
    // The raw state holders are kept alongside the delegates so the tap handler can write the same
    // score and phase state the UI reads.
    val uiScoreState = remember { mutableIntStateOf(0) }
    var uiScore by uiScoreState
    val uiPhaseState = remember { mutableStateOf(RunnerPhase.READY) }
    var uiPhase by uiPhaseState
    // The stored best is read once, on first composition; after that it changes only when a run
    // ends.
    var best by remember { mutableIntStateOf(RunnerStore.best(context)) }
    val userPausedState = remember { mutableStateOf(false) }
    var userPaused by userPausedState
    val restartsState = remember { mutableIntStateOf(0) }
    var restarts by restartsState
    // A press that starts a run bumps restarts, as restart() does.
    val tapHandler = remember { HomeRunnerTapHandler(world, userPausedState, uiScoreState, uiPhaseState, restartsState) }

    // Stop the frame loop while the activity is not resumed.
    val lifecycle = (context as? ComponentActivity)?.lifecycle
    // Defaults to true, so without a ComponentActivity the loop depends on the two pause flags
    // alone.
    var resumed by remember { mutableStateOf(true) }
    if (lifecycle != null) {
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> resumed = true
                    Lifecycle.Event.ON_PAUSE -> resumed = false
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            // The returned object is the effect's disposal result, which runs when the lifecycle
            // key changes or the layer leaves composition.
            HomeRunnerLifecycleDisposable(lifecycle, observer)
        }
    }

    // Writes a UI mirror only when it differs from the world, keeping state writes to real
    // changes.
    fun syncUi() {
        if (world.score != uiScore) uiScore = world.score
        if (world.phase != uiPhase) uiPhase = world.phase
    }

    // Order matters: the world is reset before the UI mirrors are zeroed, so the overlay clears at
    // once. Bumping restarts relaunches the frame loop even when active did not change, which also
    // resets its frame timing.
    fun restart() {
        userPaused = false
        world.reset(RunnerPhase.RUNNING)
        uiScore = 0
        uiPhase = RunnerPhase.RUNNING
        restarts += 1
    }

    // For example, the user pausing, the caller passing paused, or ON_PAUSE each make this false,
    // and the loop effect then returns without stepping.
    val active = !paused && !userPaused && resumed
    // A change to either key cancels the running loop and starts a fresh one.
    LaunchedEffect(active, restarts) {
        if (!active) return@LaunchedEffect
        // Zero marks no previous frame, so the first step gets dt 0. Without this, resuming after
        // a five-second pause would step the world by five seconds at once.
        var last = 0L
        while (isActive) {
            // While the world needs no frames, it is polled every 160 ms instead of every vsync;
            // last is cleared so the idle time is not later counted as one huge step.
            if (!world.needsFrames()) {
                // Idle: poll slowly and restart frame timing on wake.
                delay(160L)
                last = 0L
                continue
            }
            withFrameNanos { now ->
                val dt = if (last == 0L) 0f else (now - last) / 1e9f
                last = now
                world.step(dt)
                frame++
                if (world.score != uiScore) uiScore = world.score
                if (world.phase != uiPhase) uiPhase = world.phase
            }
        }
    }

    // Runs on every phase change but submits only on DEATH, and it uses the world's own score
    // rather than the UI mirror.
    LaunchedEffect(uiPhase) {
        if (uiPhase == RunnerPhase.DEAD) {
            best = RunnerStore.submit(context, world.score)
        }
    }

    Box(modifier) {
        Canvas(
            Modifier
                .fillMaxSize()
                .onSizeChanged { size ->
                    world.resize(size.width.toFloat(), size.height.toFloat(), density)
                    syncUi()
                },
        ) {
            // Reading the frame counter redraws the canvas on every step.
            if (frame < 0) return@Canvas
            // topInset is converted to pixels here, inside the DrawScope, so the HUD sits below
            // the inset.
            drawRunner(world, accent, ink, topInset.toPx())
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = topInset + 8.dp, end = 18.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                uiScore.toString(),
                color = ink.text,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.game_best, best),
                color = ink.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        if (uiPhase == RunnerPhase.READY) {
            Text(
                stringResource(R.string.game_tap_start),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(bottom = 120.dp),
                color = ink.text.copy(alpha = 0.72f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }

        if (uiPhase == RunnerPhase.DEAD) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.game_restart),
                    color = ink.text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    uiScore.toString(),
                    modifier = Modifier.padding(top = 6.dp),
                    color = ink.text.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                )
            }
        }

        // While the caller has paused the layer, no touch surface is composed, so taps cannot
        // start or steer a run.
        if (!paused) {
            // Touch surface below the top inset.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(top = topInset)
                    // Keyed on userPaused, so the gesture detector restarts whenever the user
                    // toggles pause. A press on the ready or game-over screen starts a run; while
                    // running it jumps.
                    .pointerInput(userPaused, tapHandler),
            )
        }

        RunnerControls(
            paused = userPaused,
            canPause = uiPhase == RunnerPhase.RUNNING,
            ink = ink,
            onTogglePause = { userPaused = !userPaused },
            onRestart = { restart() },
            onClose = onClose,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp),
        )
    }
}

/** Copies the world's score and phase into the UI state objects, as the layer's own syncUi does. */
internal fun syncUi(world: RunnerWorld, uiScore: MutableIntState, uiPhase: MutableState<RunnerPhase>) {
    if (world.score != uiScore.intValue) uiScore.intValue = world.score
    if (world.phase != uiPhase.value) uiPhase.value = world.phase
}

private fun DrawScope.drawRunner(
    world: RunnerWorld,
    accent: Color,
    ink: RunnerInk,
    hudTop: Float,
) {
    val density = world.density
    val ground = world.groundY

    // ---- world: background, dashed ground, obstacles (screen-shake) -----
    drawRect(ink.bg)
    // The dashes scroll with distance: dx starts at minus dist modulo one dash-plus-gap period. At
    // density 2 the period is 96 px, so dist 250 starts the first dash at -58 px. Dashes are drawn
    // until dx passes the width, and the last one is clipped to the width.
    val dash = 26f * density
    val gap = 22f * density
    var dx = -(world.dist % (dash + gap))
    while (dx < size.width) {
        drawLine(
            color = ink.line,
            start = Offset(dx, ground),
            end = Offset(min(dx + dash, size.width), ground),
            strokeWidth = 2f * density,
        )
        dx += dash + gap
    }

    val shakeX = if (world.shake > 0f) {
        // The sine runs at 90 rad/s, and its amplitude scales linearly with shake: 0.32 gives the
        // full 6 dp and 0.16 gives 3 dp.
        sin(world.elapsed * 90f) * 6f * density * (world.shake / 0.32f)
    } else 0f
    // Shake offsets the world layer only.
    drawContext.transform.translate(shakeX, 0f)
    try {
        // Obstacles stand on the ground line: b.x is the left edge and b.h the height above the
        // ground, both in pixels.
        for (b in world.blocks) {
            drawRect(
                color = Color(OBSTACLE_RED),
                topLeft = Offset(b.x, ground - b.h),
                size = Size(b.w, b.h),
            )
        }
        for (p in world.drops) {
            // Each pickup is centred on its position, with a 17 dp square and a glow of radius
            // 1.15 times that.
            val side = 17f * density
            // Soft round glow; light mode uses the darker edge colour.
            drawCircle(
                color = if (ink.isDark) p.kind.color.copy(alpha = 0.16f)
                else p.kind.edge.copy(alpha = 0.18f),
                radius = side * 1.15f,
                center = Offset(p.x, p.y),
            )
            // Diamond (45-degree square), outlined in light mode.
            withTransform({
                rotate(
                    degrees = 45f,
                    pivot = Offset(p.x, p.y),
                )
            }) {
                drawRect(
                    color = p.kind.color,
                    topLeft = Offset(p.x - side / 2f, p.y - side / 2f),
                    size = Size(side, side),
                )
                if (!ink.isDark) {
                    drawRect(
                        color = p.kind.edge,
                        topLeft = Offset(p.x - side / 2f, p.y - side / 2f),
                        size = Size(side, side),
                        style = Stroke(width = 2.4f * density),
                    )
                }
            }
        }
        drawPlayer(world, accent, ink, ground, density)
    } finally {
        drawContext.transform.translate(-shakeX, 0f)
    }

    // ---- HUD: hearts + buff timer bars (never affected by shake) --------
    drawHud(world, accent, ink, hudTop + 8f * density, density)

    // The flash overlay fades with world.flash; for example, flash 0.5 gives alpha 0.06.
    if (world.flash > 0f) {
        drawRect(ink.flash.copy(alpha = 0.12f * world.flash))
    }
}

private fun DrawScope.drawPlayer(
    world: RunnerWorld,
    accent: Color,
    ink: RunnerInk,
    ground: Float,
    density: Float,
) {
    // The player scale multiplies both dimensions, and the body is centred horizontally on
    // playerX.
    val s = world.playerScale
    val w = PLAYER_W * density * s
    val h = PLAYER_H * density * s
    val left = world.playerX - w / 2f
    // playerY is the height above the ground, counted upward, so the top edge is the ground minus
    // that height minus the body height.
    val top = ground - world.playerY - h

    // Shadow shrinks/fades with altitude.
    val height = (world.playerY / (130f * density)).coerceIn(0f, 1f)
    val shadowW = w * (1f - height * 0.45f)
    drawOval(
        color = ink.shadow.copy(alpha = 0.1f * (1f - height * 0.7f)),
        topLeft = Offset(left + w / 2f - shadowW / 2f, ground - 3f * density),
        size = Size(shadowW, 6f * density),
    )

    // Invulnerability blink.
    val blinking = world.invuln > 0f && world.shield <= 0f && (world.elapsed * 12f).toInt() % 2 == 0
    val body = if (blinking) accent.copy(alpha = 0.3f) else accent
    val corner = CornerRadius(6f * density)

    if (world.rush > 0f) {
        // Purple speed trail.
        for (i in 1..3) {
            drawRoundRect(
                color = Color(RUSH_PURPLE).copy(alpha = 0.28f / i),
                topLeft = Offset(left - i * 7f * density, top),
                size = Size(w, h),
                cornerRadius = corner,
            )
        }
    }
    // The body is drawn after the trail so the trail stays behind it, and the grow outline and
    // shield ring are drawn after it so they sit on top.
    drawRoundRect(body, Offset(left, top), Size(w, h), corner)
    if (world.grow > 0f) {
        // Yellow outline over the body.
        drawRoundRect(
            color = Color(GROW_YELLOW),
            topLeft = Offset(left, top),
            size = Size(w, h),
            cornerRadius = corner,
            style = Stroke(width = 2f * density),
        )
    }
    if (world.shield > 0f) {
        // The pulse swings between 0.1 and 1.0, so the ring's alpha swings between 0.285 and 0.6.
        val pulse = 0.55f + 0.45f * sin(world.elapsed * 8f)
        drawCircle(
            color = Color(SHIELD_GREEN).copy(alpha = 0.25f + 0.35f * pulse),
            radius = maxOf(w, h) * 0.95f,
            center = Offset(world.playerX, top + h / 2f),
            style = Stroke(width = 2f * density),
        )
    }
}

private fun DrawScope.drawHud(
    world: RunnerWorld,
    accent: Color,
    ink: RunnerInk,
    top: Float,
    density: Float,
) {
    // Hit points as small rounded squares.
    val heart = 12f * density
    val gap = 6f * density
    // Squares step 18 dp apart from a 16 dp margin, so three of them span from 16 to 66 dp.
    for (i in 0 until MAX_HP) {
        drawRoundRect(
            color = if (i < world.hp) accent else ink.ghost,
            topLeft = Offset(16f * density + i * (heart + gap), top),
            size = Size(heart, heart),
            cornerRadius = CornerRadius(3f * density),
        )
    }

    // Buff timers as thin bars that drain away.
    val barTop = top + heart + 10f * density
    val barW = 34f * density
    val barH = 3f * density
    var bx = 16f * density
    // Each bar shows remaining over full duration; for example, 2.5 s left of a 5 s pickup fills
    // half the bar. Expired buffs return early and do not advance bx, so active bars pack to the
    // left in the order shield, grow, rush, slow.
    fun bar(pick: RunnerPick, secs: Float) {
        if (secs <= 0f) return
        val frac = (secs / pick.seconds).coerceIn(0f, 1f)
        drawRect(
            color = pick.color.copy(alpha = 0.22f),
            topLeft = Offset(bx, barTop),
            size = Size(barW, barH),
        )
        drawRect(
            color = pick.color,
            topLeft = Offset(bx, barTop),
            size = Size(barW * frac, barH),
        )
        bx += barW + 6f * density
    }
    bar(RunnerPick.SHIELD, world.shield)
    bar(RunnerPick.GROW, world.grow)
    bar(RunnerPick.RUSH, world.rush)
    bar(RunnerPick.SLOW, world.slow)
}

@Composable
private fun RunnerControls(
    paused: Boolean,
    canPause: Boolean,
    ink: RunnerInk,
    onTogglePause: () -> Unit,
    onRestart: () -> Unit,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The first button's label switches between pause and resume. Restart is always enabled, and
    // close with its separator dot appears only when a close callback is given.
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        RunnerTextButton(
            text = stringResource(if (paused) R.string.game_resume else R.string.game_pause),
            color = ink.muted,
            enabled = canPause,
            onClick = onTogglePause,
        )
        RunnerDot(ink)
        RunnerTextButton(stringResource(R.string.game_restart), ink.muted, onClick = onRestart)
        if (onClose != null) {
            RunnerDot(ink)
            RunnerTextButton(stringResource(R.string.game_close), ink.muted, onClick = onClose)
        }
    }
}

@Composable
private fun RunnerDot(ink: RunnerInk) {
    Text(
        "·",
        modifier = Modifier.padding(horizontal = 2.dp),
        color = ink.muted.copy(alpha = 0.45f),
        fontSize = 12.sp,
    )
}

@Composable
private fun RunnerTextButton(
    text: String,
    color: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clipping comes before clickable so the press ripple follows the rounded shape, and padding
    // comes after so the padded area is also clickable. Disabled buttons fade to alpha 0.26.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = color.copy(alpha = if (enabled) 0.85f else 0.26f),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.sp,
    )
}
