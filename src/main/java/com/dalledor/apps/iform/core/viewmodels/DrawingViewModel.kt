/*
 * Hands a drawn bitmap to the file repository for saving, off the main thread.
 */
package com.dalledor.apps.iform.core.viewmodels

import android.graphics.Bitmap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DrawingViewModel(private val repositoriesHolder: RepositoriesHolder) : ViewModel() {

    fun saveBitmapToStorage(bitmap: Bitmap) {
        // Runs on the IO dispatcher and reports nothing back, so callers get no signal of success
        // or failure; the coroutine is tied to viewModelScope.
        viewModelScope.launch(Dispatchers.IO) {
                repositoriesHolder.fileRepository.saveBitmap(bitmap, "Drawing")
        }
    }

}
