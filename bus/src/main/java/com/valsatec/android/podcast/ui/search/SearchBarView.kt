/*
 * Wraps an inflated search layout as a custom view and forwards text, hint, focus, cursor, key and
 * click settings to its inner EditText. A text watcher installed at construction keeps the clear
 * button visible only while the input has text and clearEnabled is true. Tapping clear empties the
 * input, which runs that same watcher. The inner views are found lazily on first use, after
 * initViews has inflated the layout into this view.
 */
package com.valsatec.android.podcast.ui.search

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import resources.R

class SearchBarView : FrameLayout {

    interface ActionListener

    interface Callbacks

    /**
     * Gates the clear button in the text watcher; when false, every text change hides it.
     */
    private var clearEnabled = true

    /**
     * Resolved on first access, which happens in initViews right after inflation, so each finds a
     * child of the inflated layout.
     */
    private val searchInputHolder = lazy { findViewById<EditText>(R.id.search_input) }
    private val clearButtonHolder = lazy { findViewById<ImageView>(R.id.clear) }
    private val searchBarContainerHolder = lazy { findViewById<View>(R.id.search_bar_container) }

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    private fun initViews() {
        // Inflates with this view as root, so the layout's children are attached to this
        // FrameLayout and findViewById on it can reach them.
        View.inflate(context, R.layout.view_search_bar, this)

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Typing "a" shows the clear button and deleting back to "" hides it. INVISIBLE keeps
            // the button's space, so the layout does not shift.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (clearEnabled) {
                    clear.visibility = if (p0 != null && p0.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                } else {
                    clear.visibility = View.INVISIBLE
                }
            }
        })
        // Setting the text to null empties the field and fires onTextChanged, which hides the
        // button.
        clear.setOnClickListener { searchInput.text = null }
    }

    /**
     * Added watchers run alongside the clear-button watcher, which stays installed.
     */
    fun addSearchTextWatcher(watcher: TextWatcher) {
        searchInput.addTextChangedListener(watcher)
    }

    /**
     * Lasts only until the next text change, when the watcher sets the visibility again.
     */
    fun hideClearButton() {
        clear.visibility = View.INVISIBLE
    }

    fun getHintText(): String = searchInput.hint?.toString() ?: ""

    fun getText(): String = searchInput.text.toString()

    fun requestSearchFocus() {
        searchInput.requestFocus()
    }

    // drops the input background and shows the clear button only when there is text
    fun updateInputState() {
        // Resource id 0 removes the background.
        searchInput.setBackgroundResource(0)
        val hasText = !TextUtils.isEmpty(searchInput.text?.toString())
        clear.visibility = if (hasText) View.VISIBLE else View.INVISIBLE
    }

    fun setActionListener(listener: ActionListener) {
    }

    fun setCallbasks(callbacks: Callbacks) {
    }

    fun setCursorVisible(visible: Boolean) {
        searchInput.isCursorVisible = visible
    }

    fun setEditTextOnKeyListener(listener: OnKeyListener) {
        searchInput.setOnKeyListener(listener)
    }

    /**
     * Applies focusability to both this wrapper and the inner input.
     */
    override fun setFocusable(focusable: Boolean) {
        super.setFocusable(focusable)
        searchInput.isFocusable = focusable
    }

    fun setHintText(hintText: String) {
        searchInput.hint = hintText
    }

    /**
     * Clicks go to the input instead of this view; super is not called, so the FrameLayout itself
     * gets no listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        searchInput.setOnClickListener(l)
    }

    fun setOnInputFocusChangeListener(listener: OnFocusChangeListener) {
        searchInput.onFocusChangeListener = listener
    }

    /**
     * Like setEditTextOnKeyListener, this puts the key listener on the input rather than on this
     * view.
     */
    override fun setOnKeyListener(listener: OnKeyListener) {
        searchInput.setOnKeyListener(listener)
    }

    fun setSearchbarBackground(@DrawableRes resId: Int) {
        searchBarContainer.setBackgroundResource(resId)
    }

    fun setSelection(pos: Int) {
        searchInput.setSelection(pos)
    }

    fun setText(text: String?) {
        searchInput.setText(text)
    }

    /**
     * Overload of setHintText that takes a string resource instead of text.
     */
    fun setHintText(@StringRes resId: Int) {
        searchInput.setHint(resId)
    }

    /**
     * Each accessor unwraps its lazy holder, so the first read performs the view lookup.
     */
    private val clear: ImageView
        get() = clearButtonHolder.value
    private val searchBarContainer: View
        get() = searchBarContainerHolder.value
    private val searchInput: EditText
        get() = searchInputHolder.value
}
