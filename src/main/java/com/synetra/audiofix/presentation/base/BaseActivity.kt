/*
 * Holds the activity-scoped PlayerViewModel and handles results of activities started from here.
 * After the settings screen, it toasts whether every permission in PERMISSIONS is now held. After
 * a successful pick, it stores the chosen video URI in PlayerViewModel and then navigates the
 * nav_host_fragment graph to the player.
 */
package com.synetra.audiofix.presentation.base

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import com.synetra.audiofix.R
import com.synetra.audiofix.domain.utils.PERMISSIONS
import com.synetra.audiofix.domain.utils.READ_REQUEST_CODE
import com.synetra.audiofix.presentation.player.PlayerViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import pub.devrel.easypermissions.EasyPermissions

abstract class BaseActivity : AppCompatActivity() {

    // Inject ViewModel
    val viewModel: PlayerViewModel by viewModel()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 16061: returned from the app settings screen, 42: video picked from the gallery
        if (requestCode == 16061) {
            Toast.makeText(
                this, getString(
                    R.string.returned_from_app_settings_to_activity,
                    if (EasyPermissions.hasPermissions(this, *PERMISSIONS))
                        "yes"
                    else
                        "no"
                ),
                Toast.LENGTH_LONG
            ).show()
        }
        // Both the request code and RESULT_OK must match. A cancelled pick, or a result with no
        // data URI, leaves the ViewModel and the screen unchanged.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                viewModel.setVideoUri(uri)
                findNavController(R.id.nav_host_fragment).navigate(R.id.player_fragment)
            }
        }
    }
}
