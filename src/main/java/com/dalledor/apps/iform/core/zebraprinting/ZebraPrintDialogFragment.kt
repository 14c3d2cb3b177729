/*
 * A dialog for choosing a Bluetooth Zebra printer and printing one record to it. onCreateDialog
 * reads the record id, builds the view model from hand-made repositories, fills the device list
 * from the view model's printers LiveData and starts discovery. onStart runs once the AlertDialog
 * exists, so it can fetch the positive button and take over its click. That click shows progress
 * and asks the view model to print to the chosen MAC address. The fragment itself receives the
 * selection, error and completion callbacks, and both errors and completion dismiss it.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.interfaces.PrintFinishedCallback
import com.dalledor.apps.iform.core.interfaces.Printer
import com.dalledor.apps.iform.core.repositories.SqlDataFieldDao
import com.dalledor.apps.iform.core.repositories.SqlDataFieldRepository
import com.dalledor.apps.iform.core.repositories.SqlElementDao
import com.dalledor.apps.iform.core.repositories.SqlElementRepository
import com.dalledor.apps.iform.core.repositories.SqlPageDao
import com.dalledor.apps.iform.core.repositories.SqlPageRepository
import com.dalledor.apps.iform.core.repositories.SqlRecordDao
import com.dalledor.apps.iform.core.repositories.SqlRecordRepository
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeDao
import com.dalledor.apps.iform.core.viewmodels.ZebraPrintDialogViewModel
import com.dalledor.apps.iform.core.viewmodels.ZebraPrintDialogViewModelFactory

class ZebraPrintDialogFragment: DialogFragment(), ZebraConnectionAdapter.PrinterClickListener,
    ZebraPrintErrorCallback, PrintFinishedCallback {
    private var printer: Printer<ZebraPrintSpecs>? = null
    /**
     * Stays 0 when no arguments bundle was set.
     */
    private var recordId: Long = 0
    private lateinit var viewModel: ZebraPrintDialogViewModel
    /**
     * Written by onPrinterSelected and read only when Print is pressed.
     */
    private var macAddress: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.also { bundle ->
            recordId = bundle.getLong(IDENTIFIER_KEY)
        }

        // The root is null because the view is handed to the AlertDialog through setView instead
        // of being attached to a parent.
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_zebra_print_dialog, null)

        // Build the view model's dependencies by hand.
        val elementAttributeDao = SqlElementAttributeDao()
        val elementDao = SqlElementDao(elementAttributeDao)
        val recordRepository = SqlRecordRepository(SqlRecordDao())
        val elementRepository = SqlElementRepository(elementDao)
        val pageRepository = SqlPageRepository(SqlPageDao())
        val dataFieldRepository = SqlDataFieldRepository(SqlDataFieldDao(elementDao))
        // ViewModelProviders scopes the view model to this fragment. The factory is used only when
        // no instance exists yet, so the repositories built above may go unused.
        viewModel = ViewModelProviders.of(
            this,
            ZebraPrintDialogViewModelFactory(
                recordRepository, elementRepository, pageRepository, dataFieldRepository
            )
        ).get(ZebraPrintDialogViewModel::class.java)

        // The list starts empty, and the printers observer below appends to it through addDevices.
        val devicesList = ArrayList<BluetoothDevice>()
        val adapter = ZebraConnectionAdapter(
            devicesList, this, ""
        )
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_bluetooth_devices)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }

        viewModel.printers.observe(this, Observer { printers ->
            adapter.addDevices(printers)
        })
        viewModel.discoverPrinters()

        return AlertDialog.Builder(context!!).apply {
            setTitle(R.string.zebra_choose_printer)
            // No listener is set here, because AlertDialog's built-in handler would close the
            // dialog on click. The real listener is attached in onStart.
            setPositiveButton(R.string.print, null)
            setNegativeButton(R.string.cancel_button) { _, _ ->
                dismiss()
            }
            setView(view)
        }.create()
    }

    /**
     * Errors that arrive after the dialog has stopped showing are ignored. Error types other than
     * the two matched below give an empty message.
     */
    override fun onError(error: ZebraPrintError) {
        dialog?.let { dialog ->
            if (dialog.isShowing) {
                val message = when (error) {
                    is ZebraPrintError.MissingZpl -> {
                        getString(R.string.zebra_missing_zpl_file)
                    }
                    is ZebraPrintError.ConnectionError -> {
                        getString(R.string.zebra_cannot_connect)
                    }
                    else -> ""
                }

                val fragment = AlertDialogFragment()
                fragment.arguments = Bundle(2).apply {
                    putString("alert_fragment_message_key", message)
                    putBoolean("show_cancel_button_key", false)
                }
                // The alert goes on the activity's fragment manager because this dialog is
                // dismissed on the next line.
                fragment.show(activity!!.supportFragmentManager, "alert_dialog_fragment")
                dismiss()
            }
        }
    }

    /**
     * Called by the adapter when a device row is clicked. A later click replaces the earlier
     * address.
     */
    override fun onPrinterSelected(macAddress: String) {
        this.macAddress = macAddress
    }

    override fun onStart() {
        super.onStart()
        // The cast holds because onCreateDialog returns an AlertDialog. getButton returns the
        // button only once the dialog has been shown, which is already so in onStart.
        val dialog = dialog as AlertDialog
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.rv_bluetooth_devices)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.pg_printing)
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            // Disabled so the button cannot start a second job. It is never re-enabled, since
            // printFinished or onError ends the dialog.
            positiveButton.isEnabled = false
            // Show progress bar
            dialog.setTitle(R.string.printing)
            recyclerView?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
            // Print to the selected printer
            printer = ZebraPrinter(macAddress)
            viewModel.print(
                printer!!,
                recordId,
                this@ZebraPrintDialogFragment,
                this@ZebraPrintDialogFragment
            )
        }

    }

    /**
     * Called when printing completes and closes the dialog.
     */
    override fun printFinished() {
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The argument key callers use to pass the record id, read with getLong in onCreateDialog.
         */
        const val IDENTIFIER_KEY = "record_id"
    }
}
