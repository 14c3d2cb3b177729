/*
 * A vertical, checkable option button that shows an optional icon above a label and reports taps
 * along with its checked state. A tap runs performClick, which flips the flag before the click
 * listener set in init fires. setChecked refreshes the drawable state, so the toggle background
 * can draw the checked look.
 */
package com.dalledor.apps.iform.core.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dalledor.apps.iform.core.R

class SelectButton : LinearLayout, Checkable {

    private val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)

    private var mIsSelected: Boolean = false
    private val mOptionIcon: ImageView
    private val mOptionLabel: TextView
    private var mClickListener: SelectButtonClickListener? = null
    private lateinit var mKeyValue: String

    /**
     * Backed by a lateinit field, so reading it before any assignment throws
     * UninitializedPropertyAccessException.
     */
    var keyValue: String
        get() = mKeyValue
        set(value) {
            mKeyValue = value
        }

    interface SelectButtonClickListener {
        fun onSelectButtonClick(button: SelectButton, isChecked: Boolean)
    }

    constructor (context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor (context: Context, attrs: AttributeSet?, defStyle: Int) : this(context, attrs, defStyle, 0)
    constructor (context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    init {
        orientation = VERTICAL
        background = resources.getDrawable(R.drawable.btn_toggle_bg, null)
        // Inflating with attachToRoot returns this button itself
        val view = LayoutInflater.from(context).inflate(R.layout.select_button, this, true)
        // Inflating with attachToRoot returns this button, so the listener sits on the button and
        // runs from super.performClick after toggle has flipped the state. With no listener set, a
        // tap still toggles.
        view.setOnClickListener { if (mClickListener != null) mClickListener!!.onSelectButtonClick(this@SelectButton, isChecked) }

        mOptionIcon = view.findViewById(R.id.iv_option_icon)
        mOptionLabel = view.findViewById(R.id.tv_option_label)
    }

    fun setIcon(optionIcon: Drawable) {
        mOptionIcon.visibility = View.VISIBLE
        mOptionIcon.setImageDrawable(optionIcon)
    }

    fun getLabel(): TextView {
        return mOptionLabel
    }

    fun clearIcon() {
        mOptionIcon.visibility = View.GONE
        mOptionIcon.setImageDrawable(null)
    }

    override fun isChecked(): Boolean {
        return mIsSelected
    }

    override fun toggle() {
        isChecked = !mIsSelected
    }

    /**
     * Setting the flag here does not call the click listener. It only reruns onCreateDrawableState
     * so the background matches.
     */
    override fun setChecked(selected: Boolean) {
        mIsSelected = selected
        refreshDrawableState()
    }

    fun setLabel(label: String){
        mOptionLabel.text = label
        // The size is in scaled pixels and the color is opaque black, overriding the layout's
        // styling each time a label is set.
        mOptionLabel.textSize = 14f
        mOptionLabel.setTextColor(Color.rgb(0, 0, 0))
    }

    fun setButtonListener(l: SelectButtonClickListener?) {
        mClickListener = l
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved because mergeDrawableStates writes into free space in the
        // array, and CHECKED_STATE adds exactly one entry.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE)
        }
        return drawableState
    }

    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }


}
