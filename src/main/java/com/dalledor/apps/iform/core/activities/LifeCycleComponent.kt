package com.dalledor.apps.iform.core.activities

import androidx.lifecycle.LifecycleObserver

/**
 * Base of the components that do blocking work for a screen while observing its lifecycle.
 */
open class LifeCycleComponent : LifecycleObserver
