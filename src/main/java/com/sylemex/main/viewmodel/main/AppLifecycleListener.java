/*
 * Passes lifecycle changes to an AppStateProvider and logs each one. ON_STOP is reported as a move
 * to background and ON_START as a move to foreground.
 */
package com.sylemex.main.viewmodel.main;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import core.common.logging.AppLog;
import core.common.data.state.provider.AppStateProvider;

import kotlin.jvm.internal.Intrinsics;

public final class AppLifecycleListener implements LifecycleObserver {
  public final AppStateProvider provider;

  public AppLifecycleListener(AppStateProvider provider) {
    Intrinsics.checkNotNullParameter(provider, "provider");

    this.provider = provider;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public final void onBackground() {
    // The provider is called before the log line, so a logged transition means the provider call
    // returned without throwing.
    this.provider.onBackground();
    AppLog.log.logger.info("onApplicationBackground");
  }

  /**
   * ON_START can follow ON_STOP many times, so the provider may receive repeated background and
   * foreground calls over the observer's life.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public final void onForeground() {
    this.provider.onForeground();
    AppLog.log.logger.info("onApplicationForeground");
  }
}
