package com.alsavan.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 首页小游戏的按下手势：未暂停时把按下交给 [world] 并同步 UI 状态；
 * 若按下前游戏不在运行中，则把 restarts 计数加一。
 */
internal class HomeRunnerTapHandler(
  private val world: RunnerWorld,
  /** 用户是否手动暂停。 */
  private val userPausedState: MutableState<Boolean>,
  private val uiScoreState: MutableIntState,
  private val uiPhaseState: MutableState<RunnerPhase>,
  private val restartsState: MutableIntState,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(
      onPress = {
        if (!userPausedState.value) {
          // The phase is read before tap() because tap() may change it. restarts only increases for
          // presses made while the world was not RUNNING.
          val wasNotRunning = world.phase != RunnerPhase.RUNNING
          world.tap()
          syncUi(world, uiScoreState, uiPhaseState)
          if (wasNotRunning) {
            restartsState.intValue = restartsState.intValue + 1
          }
        }
      },
    )
  }
}
