/*
 * Prefills the username and server from the default preferences, checks that all three fields are
 * filled, and calls LoginViewModel.loginApi with LoginParams describing the device and the app.
 * The answer comes back once through loginEvent as an Event. Success is recognised by its message
 * text; the credentials are then saved where the sync and EMApplication read them, and the home
 * screen replaces this one. While a request runs, showProgress shows the progress bar and disables
 * the button.
 */
package com.dalledor.apps.iform.core.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager

import com.google.android.material.textfield.TextInputEditText
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.fcm.IformFirebaseMessagingService
import com.dalledor.apps.iform.core.server.ServerProxy
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.viewmodels.LoginViewModel
import com.evnevia.iformdomainsdk.domain.LoginParams

/**
 * The launcher: signs in with username, password and server (a host name, without https://). On
 * success the credentials go to the default preferences, where the sync reads them, and the home
 * screen opens; otherwise the server's message is shown.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var viewModel: LoginViewModel
    private lateinit var username: TextInputEditText
    private lateinit var password: TextInputEditText
    private lateinit var server: TextInputEditText
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Util.setToolBar(this, findViewById<Toolbar>(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.app_name), false)

        username = findViewById(R.id.et_username)
        password = findViewById(R.id.et_password)
        server = findViewById(R.id.et_server)
        message = findViewById(R.id.tv_login_message)
        // The androidx default file is the same one EMApplication reads "password" from at
        // start-up, so the stored password keys the user database on later launches.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        username.setText(prefs.getString("username", ""))
        server.setText(prefs.getString("serverName", ""))

        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        viewModel.loginEvent.observe(this, Observer { event ->
            val response = event.getContentIfNotHandled() ?: return@Observer
            showProgress(false)
            // Only this exact message counts as success; any other text, such as an error from the
            // server, is shown as is.
            if (response.responseMessage == "Login Successful") {
                prefs.edit()
                    .putString("username", username.text.toString().trim())
                    .putString("password", password.text.toString())
                    .putString("serverName", server.text.toString().trim())
                    .putBoolean("signedIn", true)
                    .apply()
                startActivity(Intent(this, HomeActivity::class.java))
                // Finishing here keeps Back on the home screen from returning to the login form.
                finish()
            } else {
                message.text = response.responseMessage
            }
        })

        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
    }

    private fun login() {
        val user = username.text.toString().trim()
        val pass = password.text.toString()
        val host = server.text.toString().trim()
        // A server field of only spaces trims to "" and stops here without a request.
        if (user.isEmpty() || pass.isEmpty() || host.isEmpty()) {
            message.setText(R.string.field_required)
            return
        }
        message.text = ""
        showProgress(true)
        viewModel.loginApi(user, pass, "https://$host", loginParams())
    }

    private fun loginParams(): LoginParams {
        // As the sync's own login: the package's name and version, or "" when unreadable.
        var appName = ""
        var appVersion = ""
        // The version is read first, so if the label lookup throws, the version is kept and the
        // name stays "".
        try {
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
        }
        // The device id comes from ServerProxy, and the model and OS release come from Build.
        return LoginParams(ServerProxy.getInstance().deviceId, Build.MODEL, Build.VERSION.RELEASE, appName, appVersion,
            IformFirebaseMessagingService.getToken_2(this))
    }

    private fun showProgress(show: Boolean) {
        findViewById<View>(R.id.pb_login).visibility = if (show) View.VISIBLE else View.GONE
        // The button is disabled while a request runs, so a second login cannot start until the
        // event arrives.
        findViewById<View>(R.id.btn_login).isEnabled = !show
    }
}
