package com.dalledor.apps.iform.core.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dalledor.apps.iform.core.UserTimeoutHelper
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.server.SyncLifeCycleComponent
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.viewmodels.IdleTimeoutViewModel
import com.dalledor.apps.iform.core.viewmodels.IdleTimeoutViewModelFactory

/**
 * Base of the signed-in screens: when the user has not touched the screen for the company's idle
 * interval (attribute user_mobile_timeout_interval), the user is switched. Touches inside dialogs do
 * not reach the activity, so screens restart the timer when their alerts close.
 */
open class IdleTimeoutActivity : AppCompatActivity() {

    protected lateinit var mIdleTimeoutViewModel: IdleTimeoutViewModel
    protected lateinit var mIdleTimeoutTimer: IdleTimeoutTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIdleTimeoutTimer = IdleTimeoutTimer { Util.switchUser(this) }
        mIdleTimeoutViewModel = ViewModelProviders.of(this, IdleTimeoutViewModelFactory(RepositoriesObject))
            .get(IdleTimeoutViewModel::class.java)
        // Loaded here and again after every sync, so a changed interval is picked up.
        mIdleTimeoutViewModel.companyData.observe(this, Observer {
            val component = SyncLifeCycleComponent()
            lifecycle.addObserver(component)
            mIdleTimeoutTimer.interval = component.getTimeOutInterval()
            lifecycle.removeObserver(component)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                mIdleTimeoutTimer.startTimer()
            }
        })
        mIdleTimeoutViewModel.loadCompanyInfo()
    }

    override fun onResume() {
        super.onResume()
        mIdleTimeoutTimer.startTimer()
    }

    override fun onPause() {
        super.onPause()
        mIdleTimeoutTimer.stopTimer()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        UserTimeoutHelper.touch()   // the sync checks the same interval against this
        mIdleTimeoutTimer.startTimer()
    }

    // The toolbar's up arrow goes back (the screens have no parent declared).
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Runs onTimeout once [interval] ms after the last startTimer; an interval of -1 (none set)
     * never times out.
     */
    class IdleTimeoutTimer(private val onTimeout: () -> Unit) {
        var interval = -1L
        private val handler = Handler(Looper.getMainLooper())
        private val timeout = Runnable { onTimeout() }

        fun startTimer() {
            handler.removeCallbacks(timeout)
            if (interval > 0) {
                handler.postDelayed(timeout, interval)
            }
        }

        fun stopTimer() {
            handler.removeCallbacks(timeout)
        }
    }
}
