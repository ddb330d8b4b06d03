package com.fentaria.backup.xuyu.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.fentaria.backup.xuyu.R

/** A spinner with a message (a string resource) shown while the image tools work. */
class ProgressDialogFragment : DialogFragment() {

    // Set by setDismissWhenShown(true) when a dismiss comes before the dialog is on screen; it then closes as
    // soon as it starts.
    private var dismissWhenShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_progress, container, false)
        view.findViewById<TextView>(R.id.tv_progress_message).setText(requireArguments().getInt(KEY_MESSAGE))
        return view
    }

    override fun onStart() {
        super.onStart()
        if (dismissWhenShown) dismissAllowingStateLoss()
    }

    fun show(manager: FragmentManager, messageResId: Int, cancelable: Boolean) {
        dismissWhenShown = false
        arguments = Bundle().apply { putInt(KEY_MESSAGE, messageResId) }
        isCancelable = cancelable
        show(manager, TAG)
    }

    fun setDismissWhenShown(dismissWhenShown: Boolean) {
        this.dismissWhenShown = dismissWhenShown
    }

    companion object {
        private const val TAG = "ProgressDialogFragment"
        private const val KEY_MESSAGE = "message"

        fun newInstance() = ProgressDialogFragment()
    }
}
