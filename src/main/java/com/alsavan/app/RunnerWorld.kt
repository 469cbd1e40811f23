package com.alsavan.app

import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * All mutable sim state. Positions are in px (top-left origin, y down); the player
 * stands on [groundY] and jumps up.
 */
internal class RunnerWorld {
    var width = 0f
    var groundY = 0f
    var density = 3f

    /**
     * The player's column is fixed at 22% of the width; only the world scrolls.
     */
    val playerX get() = width * 0.22f
    var playerY = 0f        // height above the track (0 = standing)
    var vy = 0f
    var jumps = 0

    var hp = MAX_HP
    var invuln = 0f         // post-hit grace
    var shield = 0f         // seconds of green shield
    var grow = 0f           // seconds of size-up
    var rush = 0f           // seconds of speed-up
    var slow = 0f           // seconds of speed-down
    var flash = 0f          // screen flash on pickup/hit
    var shake = 0f

    var dist = 0f           // px scrolled; drives speed + score
    var elapsed = 0f        // total run time; drives difficulty ramp
    var score = 0

    var phase = RunnerPhase.READY
    val blocks = ArrayList<RunnerBlock>(16)
    val drops = ArrayList<RunnerDrop>(8)

    private var spawnIn = 0f
    private var dropIn = 0f
    private var bonus = 0   // combo blocks smashed with grow/shield add to score

    /** Current size scale — the avatar grows while Double Size is active. */
    val playerScale: Float get() = if (grow > 0f) 1.55f else 1f

    private fun dp(v: Float) = v * density

    fun resize(w: Float, h: Float, densityValue: Float) {
        if (w <= 0f || h <= 0f) return
        // Only a width change over 1px restarts the run; a height change just moves the ground.
        val changed = abs(w - width) > 1f
        density = densityValue
        width = w
        groundY = h - dp(GROUND_INSET)
        if (changed) reset(RunnerPhase.READY)
    }

    fun needsFrames() = phase == RunnerPhase.RUNNING || drops.isNotEmpty() ||
        flash > 0f || shake > 0f

    fun reset(next: RunnerPhase) {
        phase = next
        hp = MAX_HP
        score = 0
        bonus = 0
        playerY = 0f
        vy = 0f
        jumps = 0
        invuln = 0f
        shield = 0f; grow = 0f; rush = 0f; slow = 0f
        flash = 0f; shake = 0f
        elapsed = 0f; dist = 0f
        blocks.clear()
        drops.clear()
        spawnIn = 0.9f
        dropIn = 1.1f
    }

    fun tap() {
        when (phase) {
            RunnerPhase.READY, RunnerPhase.DEAD -> reset(RunnerPhase.RUNNING)
            // Grounded tap jumps, one airborne tap double-jumps, any further tap forces a fall of
            // at least 1900dp/s.
            RunnerPhase.RUNNING -> when {
                playerY <= 0.5f -> { vy = dp(JUMP_V); jumps = 1 }
                jumps < 2 -> { vy = dp(JUMP2_V); jumps = 2 }        // double jump
                else -> vy = minOf(vy, -dp(DIVE_V))               // plunge to the track
            }
        }
    }

    /** Advance one frame of [rawDt] seconds. */
    fun step(rawDt: Float) {
        val dt = rawDt.coerceIn(0f, 0.05f)   // clamp hitches so nothing tunnels
        // A zero or negative frame leaves every timer and position untouched.
        if (dt <= 0f) return
        elapsed += dt
        if (flash > 0f) flash = (flash - dt).coerceAtLeast(0f)
        if (shake > 0f) shake = (shake - dt).coerceAtLeast(0f)

        // Flash and shake still decay outside RUNNING, so needsFrames can become false.
        if (phase != RunnerPhase.RUNNING) {
            if (phase == RunnerPhase.DEAD) {
                // Pickups keep falling after the run ends, but can't be collected.
                var k = drops.size - 1
                while (k >= 0) {
                    val d = drops[k]
                    d.vy += dp(1400f) * dt
                    d.x += d.vx * dt
                    d.y += d.vy * dt
                    if (d.y > groundY) drops.removeAt(k)
                    k--
                }
            }
            return
        }

        invuln = (invuln - dt).coerceAtLeast(0f)
        shield = (shield - dt).coerceAtLeast(0f)
        grow = (grow - dt).coerceAtLeast(0f)
        rush = (rush - dt).coerceAtLeast(0f)
        slow = (slow - dt).coerceAtLeast(0f)

        // Base 292dp/s gains 0.052 per dp travelled, capped at +330 (622dp/s after about 6346dp).
        // Rush ×1.45 overrides slow ×0.65.
        val speed = (min(dist / density * SPEED_PER_DP, SPEED_ADD_CAP) + BASE_SPEED) *
            (if (rush > 0f) RUSH_MULTIPLIER else if (slow > 0f) SLOW_MULTIPLIER else 1f) * density
        val shift = speed * dt
        dist += shift

        // Player physics.
        if (playerY > 0f || vy != 0f) {
            // Gravity is 4600dp/s², and fall speed is capped at 2400dp/s.
            vy -= dp(GRAVITY) * dt
            if (vy < -dp(MAX_FALL)) vy = -dp(MAX_FALL)
            playerY += vy * dt
            // Landing clears jumps so the next tap is a ground jump again.
            if (playerY <= 0f) { playerY = 0f; vy = 0f; jumps = 0 }
        }

        // Spawn blocks with a shrinking random gap (denser as you go).
        spawnIn -= dt
        if (spawnIn <= 0f) {
            spawnBlock()
            spawnIn = nextGap()
        }

        // Scroll blocks; drop the ones gone off the left edge.
        var i = blocks.size - 1
        // Walking backwards keeps the remaining indices valid after removeAt.
        while (i >= 0) {
            val b = blocks[i]
            b.x -= shift
            if (b.x + b.w < -dp(20f)) blocks.removeAt(i)
            i--
        }

        // Power-ups.
        dropIn -= dt
        // The next pickup arrives 1.7–3.2s later.
        if (dropIn <= 0f) { spawnDrop(); dropIn = Random.nextFloat() * 1.5f + 1.7f }
        updateDrops(dt)

        resolveCollisions()
        // One point per 12dp scrolled plus smash bonus, e.g. 1200dp and bonus 5 gives 105.
        val s = (dist / density / 12f).toInt() + bonus
        if (s != score) score = s
    }

    private fun nextGap(): Float {
        // The base gap shrinks from 0.98s to 0.76s over the first 100s, plus up to 0.34s jitter,
        // and is never below 0.76s.
        val t = min(elapsed / 100f, 1f)
        val gap = GAP_BASE - t * GAP_RAMP
        return max(gap + Random.nextFloat() * GAP_JITTER, GAP_MIN)
    }

    private fun spawnBlock() {
        // Weights: crate 40%, block 26%, slab 20%, pillar 14%.
        val r = Random.nextFloat()
        val (wDp, hDp) = when {
            r < 0.40f -> 24f to 30f   // crate
            r < 0.66f -> 18f to 48f   // block
            r < 0.86f -> 38f to 26f   // slab
            else -> 22f to 58f        // pillar
        }
        blocks.add(RunnerBlock(x = width + dp(30f), w = dp(wDp), h = dp(hDp)))
    }

    private fun spawnDrop() {
        val r = Random.nextFloat()
        // Weights: shield 30%, grow 25%, rush 23%, slow 22%.
        val kind = when {
            r < 0.30f -> RunnerPick.SHIELD
            r < 0.55f -> RunnerPick.GROW
            r < 0.78f -> RunnerPick.RUSH
            else -> RunnerPick.SLOW
        }
        // Aim 28–92dp above the ground, landing after 0.82–1.06s of flight.
        val height = Random.nextFloat() * 64f + 28f
        // Thrown from a random spot across the top toward the player's column.
        val startX = (Random.nextFloat() * 0.7f + 0.15f) * width
        val targetX = playerX + (Random.nextFloat() - 0.5f) * dp(52f)
        val startY = -dp(24f)                                      // thrown from above the screen
        val targetY = groundY - dp(height)
        val t = Random.nextFloat() * 0.24f + 0.82f
        val g = dp(1400f)
        // vx and vy solve x0 + vx·t and y0 + vy·t + g·t²/2 so the continuous arc meets the target
        // at time t.
        drops.add(
            RunnerDrop(
                x = startX,
                y = startY,
                vx = (targetX - startX) / t,                        // reaches the target x at t
                vy = (targetY - startY - g * 0.5f * t * t) / t,     // and the target height at t
                kind = kind,
            ),
        )
    }

    /** Pickups fall along their arc; touching the player collects them. */
    private fun updateDrops(dt: Float) {
        val g = dp(1400f)
        val picker = playerBox().inflate(dp(8f))   // a little forgiveness on the grab
        var k = drops.size - 1
        while (k >= 0) {
            val d = drops[k]
            d.vy += g * dt
            d.x += d.vx * dt
            d.y += d.vy * dt
            val r = dp(9f)
            if (d.x + r > picker.left && d.x - r < picker.right &&
                d.y + r > picker.top && d.y - r < picker.bottom
            ) {
                // A grab in the same frame wins over the ground-miss test.
                applyPick(d.kind); drops.removeAt(k)
            } else if (d.y > groundY - dp(2f)) {
                drops.removeAt(k)                       // missed it off the field
            }
            k--
        }
    }

    private fun applyPick(kind: RunnerPick) {
        when (kind) {
            RunnerPick.SHIELD -> { shield = RunnerPick.SHIELD.seconds; flash = 0.25f }
            RunnerPick.GROW -> { grow = RunnerPick.GROW.seconds; flash = 0.25f }
            RunnerPick.RUSH -> { rush = RunnerPick.RUSH.seconds; flash = 0.4f }
            RunnerPick.SLOW -> { slow = RunnerPick.SLOW.seconds; flash = 0.2f }
        }
    }

    private fun resolveCollisions() {
        // Shrinking the player 3dp and blocks 2dp per side forgives grazes. Blocks stand on the
        // ground, so only the player's bottom against the block top needs testing.
        val box = playerBox().inflate(-dp(3f))
        var i = blocks.size - 1
        while (i >= 0) {
            val b = blocks[i]
            val bx = b.x + dp(2f)
            val bRight = b.x + b.w - dp(2f)
            val bTop = groundY - b.h
            if (box.right > bx && box.left < bRight && box.bottom > bTop) {
                // Grow outranks shield (+5 vs +3). While invuln is active, overlapping blocks are
                // left in place and do no harm.
                when {
                    grow > 0f -> { blocks.removeAt(i); bonus += 5; flash = 0.18f }
                    shield > 0f -> { blocks.removeAt(i); bonus += 3; flash = 0.18f }
                    invuln <= 0f -> { blocks.removeAt(i); damage() }
                }
            }
            i--
        }
    }

    private fun damage() {
        hp--
        invuln = 1.1f
        shake = 0.32f
        flash = 0.5f
        // hp never goes below 0; DEAD halts the run until the next tap.
        if (hp <= 0) { hp = 0; phase = RunnerPhase.DEAD }
    }

    /** The character's footprint, in world px. */
    private fun playerBox(): Rect {
        val s = playerScale
        // A 26×32dp box, about 40×50dp while grow scales it by 1.55.
        val w = dp(PLAYER_W) * s
        val h = dp(PLAYER_H) * s
        val bottom = groundY - playerY
        val half = w / 2f
        return Rect(playerX - half, bottom - h, playerX + half, bottom)
    }
}
