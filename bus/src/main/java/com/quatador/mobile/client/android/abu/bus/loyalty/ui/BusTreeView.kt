/*
 * Draws a circular progress widget: a centre icon, a marker, a level caption in a text switcher
 * and up to five numbered experience slots spaced on a circle, plus a dialog TextView fed by a
 * nested statement controller. Callers drive it through bindTree, showEmptyTree, resetToStart,
 * showZeroLevel and collapseToCenter. bindTree compares the new level and filled count with the
 * lastLevel/lastCount pair saved by the previous call. From that it picks a plain redraw, a single
 * reveal, or a refill that chains reveal, fade, icon swap, Lottie playback and re-entry
 * animations. onMeasure turns the view's smaller side into all radii, sizes and guideline
 * positions, so these values read as zero before the first measure.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import com.airbnb.lottie.LottieAnimationView
import com.quatador.mobile.client.android.abu.bus.R
import model.BusTree
import units.dp
import views.fadeIn
import views.fadeOut
import kotlin.math.min

/**
 * The three constructors forward straight to ConstraintLayout; all set-up happens in the init
 * blocks and property initializers, which Kotlin runs top to bottom.
 */
class BusTreeView : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object

    /**
     * Bound to the constructing thread's Looper; it only carries the delayed refill step in
     * bindTree, and onDetachedFromWindow clears it.
     */
    private val viewHandler = Handler()

    init {
        // The layout must be inflated here, before the property initializers below call
        // findViewById; Kotlin runs initializers in declaration order, so moving this block lower
        // would leave those lookups without views.
        LayoutInflater.from(context).inflate(R.layout.view_bus_tree, this)
    }

    /**
     * Indexed in bindTreeIcon by level - 1, wrapped by the array size.
     */
    private val treeIconIds = arrayOf(
        R.drawable.bus_tree_level_1,
        R.drawable.bus_tree_level_2,
        R.drawable.bus_tree_level_3
    )

    /**
     * Two entries, so for plants level 3 wraps to index 0 and level 4 to index 1.
     */
    private val plantIconIds = arrayOf(
        R.drawable.bus_plant_level_1,
        R.drawable.bus_plant_level_2
    )

    private val zeroLevelIconId = R.drawable.bus_tree_zero_level
    private val defaultIconId = R.drawable.bus_tree_default_icon
    private val resetIconId = R.drawable.bus_tree_reset_icon

    /**
     * The five ring slots in slot order; slot i shows the number i + 1, so at most five steps of
     * progress are drawn whatever total says.
     */
    private val experienceViews = listOf(
        R.id.bus_tree_experience_1,
        R.id.bus_tree_experience_2,
        R.id.bus_tree_experience_3,
        R.id.bus_tree_experience_4,
        R.id.bus_tree_experience_5
    ).map {
        findViewById<BusTreeExperienceView>(it)
    }

    private val levelTextSwitcher: TextSwitcher = findViewById(R.id.bus_tree_level_switcher)
    /**
     * Guards setFactory: each call makes the switcher create and add two more children, and a
     * ViewSwitcher refuses more than two.
     */
    private var factoryInstalled = false

    private val centerImage: ImageView = findViewById(R.id.bus_tree_center_image)

    private val iconView: BusTreeIconImageView = findViewById(R.id.bus_tree_icon)

    private val markerImage: ImageView = findViewById(R.id.bus_tree_marker)

    private val dialogText: TextView = findViewById(R.id.bus_tree_dialog_text)
    /**
     * Assigned in the second init block and replaced by bindTree to match the tree type; it owns
     * the current statement list and rotation, so replacing it starts the rotation over.
     */
    private var statementController: StatementController

    private val outerStartGuideline: Guideline = findViewById(R.id.bus_tree_outer_start_guideline)
    private val outerEndGuideline: Guideline = findViewById(R.id.bus_tree_outer_end_guideline)
    private val innerStartGuideline: Guideline = findViewById(R.id.bus_tree_inner_start_guideline)
    private val innerEndGuideline: Guideline = findViewById(R.id.bus_tree_inner_end_guideline)

    /**
     * State from the previous bindTree; -1 in both marks that the next bindTree is a first draw.
     */
    private var lastLevel = -1
    private var lastCount = -1

    /**
     * Smaller of the measured sides; every size below scales from it, so all of them are 0 until
     * the view has been measured.
     */
    private val targetSize: Int
        get() {
            return min(measuredWidth, measuredHeight)
        }

    /**
     * Slot diameter as 50/360 of targetSize; with targetSize 720 this is 100 px, the slot text 44
     * px and the level text 36 px.
     */
    private val experienceViewSize: Int
        get() {
            return targetSize * 50 / 360
        }

    private val experienceViewTextSize: Int
        get() {
            return (targetSize * 22) / 360
        }

    /**
     * Radius of the circle through slot centres, leaving each slot's outer edge on the view's
     * edge: 720 / 2 - 100 / 2 = 310.
     */
    private val outerRadius: Int
        get() {
            return (targetSize / 2) - experienceViewSize / 2
        }

    /**
     * Radius for the marker ring, 1.2 slot diameters in from the edge: 720 / 2 - 100 * 6 / 5 =
     * 240, inside the slots' inner edge at 310 - 50 = 260.
     */
    private val innerRadius: Int
        get() {
            return (targetSize / 2) - (experienceViewSize * 6 / 5)
        }

    private val levelViewTextSize: Int
        get() {
            return (targetSize * 18) / 360
        }

    init {
        // Each tap shows the next statement of the current controller, or nothing while it has no
        // statement list.
        iconView.setOnClickListener {
            onIconClick(it)
        }

        levelTextSwitcher.setInAnimation(context, R.anim.bus_tree_level_in)
        levelTextSwitcher.setOutAnimation(context, R.anim.bus_tree_level_out)
        statementController = StatementController.TreeStatementController(context)
    }

    private fun onIconClick(v: View) {
        statementController.showStatement(dialogText)
    }

    /**
     * Lays out the ring for a level without animating. For standard trees the first count slots
     * switch to their second text, the rest show their number, slots past total are hidden, and
     * visible ones get alpha 1 and an angle. Custom trees hide all slots and move the marker to
     * the outer ring. It then passes the level and statements to the controller, which shows a new
     * statement only when the list changed.
     */
    private fun populateExperiences(
        level: Int,
        count: Int,
        total: Int,
        title: String,
        isCustom: Boolean,
        statements: List<String>,
        showTitle: Boolean
    ) {

        // Guards the division below; with total 0 every slot has idx >= total and is hidden
        // anyway.
        val divisor = if (total == 0) 1 else total

        // Integer step in degrees: total 5 gives 72, so slots sit at 0, 72, 144, 216 and 288;
        // total 7 gives 51, and only the five existing slots are placed, from 0 to 204.
        val angleRatio = 360 / divisor

        experienceViews.forEachIndexed { idx, experienceView ->
            if (isCustom) {
                experienceView.visibility = INVISIBLE
            } else {
                if (idx < count) {
                    experienceView.showSecondText()
                } else {
                    val firstText = "${(idx + 1)}"
                    experienceView.setFirstText(firstText)
                }

                // circleAngle only moves the slot because onMeasure gives every slot a
                // circleRadius.
                val lp = experienceView.layoutParams as LayoutParams
                if (idx >= total) {
                    experienceView.visibility = INVISIBLE
                } else {
                    experienceView.visibility = VISIBLE
                    experienceView.alpha = 1.0f
                    lp.circleAngle = (angleRatio * idx).toFloat()
                }
                // Reassigning the params is what makes the view pick up the changed angle on the
                // next layout.
                experienceView.layoutParams = lp
            }
        }

        levelTextSwitcher.visibility = VISIBLE
        // With showTitle false the switcher keeps its current text, so a reveal within one level
        // does not replay the caption animation.
        if (showTitle) {
            if (isCustom) {
                levelTextSwitcher.setText(title)
            } else {
                levelTextSwitcher.setText(context.getString(R.string.bus_tree_level_format, level))
            }
        }

        if (isCustom) {
            moveToOuterRing()
        } else {
            moveToInnerRing()
        }

        statementController.updateStatements(level, statements, dialogText)
    }

    /**
     * Fades every visible slot out, from alpha 1 to 0 over 350 ms, all together; the slots stay
     * VISIBLE at alpha 0 afterwards, ready for animateExperiencesIn.
     */
    private fun animateFadeIn() {
        val animArray = ArrayList<Animator>()
        experienceViews.forEach {
            if (it.visibility == VISIBLE) {
                // make sure the view will be visible
                it.alpha = 1.0f
                it.visibility = VISIBLE
                ObjectAnimator.ofFloat(it, View.ALPHA, 1.0f, 0.0f).apply {
                    duration = 350
                }.also(animArray::add)
            }
        }

        AnimatorSet().also { set ->
            set.playTogether(animArray)
            set.start()
        }
    }

    private fun moveToOuterRing() {
        ConstraintSet().let { cs ->
            cs.clone(this)
            cs.clear(markerImage.id, ConstraintSet.START)
            cs.clear(markerImage.id, ConstraintSet.END)
            cs.connect(markerImage.id, ConstraintSet.START, R.id.bus_tree_outer_start_guideline, ConstraintSet.START, 0)
            cs.connect(markerImage.id, ConstraintSet.END, R.id.bus_tree_outer_end_guideline, ConstraintSet.END, 0)
            val changeBounds = ChangeBounds().apply {
                duration = 300
                interpolator = OvershootInterpolator(1.25f)
            }
            // beginDelayedTransition has to come before applyTo so the transition records the old
            // bounds and animates the marker to the new ones, here with a slight overshoot.
            TransitionManager.beginDelayedTransition(this, changeBounds)
            cs.applyTo(this)
        }

        val lp = iconView.layoutParams as LayoutParams
        // A fifth of outerRadius, so 310 gives 62 px on each side.
        lp.marginStart = outerRadius / 5
        lp.marginEnd = outerRadius / 5
        iconView.layoutParams = lp
    }

    private fun ensureFactory() {
        if (!factoryInstalled) {
            // The factory reads levelViewTextSize when each child is created; onMeasure resizes
            // children that already exist.
            levelTextSwitcher.setFactory {
                createLevelView()
            }
            factoryInstalled = true
        }
        factoryInstalled = true
    }

    private fun createLevelView(): TextView {
        // Inflated without attaching, since the TextSwitcher adds the returned view itself; the
        // text size is in raw pixels so it tracks the measured view size.
        val tv = LayoutInflater.from(context)
            .inflate(R.layout.view_bus_tree_level_text, levelTextSwitcher, false) as TextView
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelViewTextSize.toFloat())
        tv.setPadding(
            16.dp,
            4.dp,
            16.dp,
            4.dp
        )

        return tv
    }

    /**
     * Place the marker image at the inner ring and set the icon margins from the inner radius.
     */
    private fun moveToInnerRing() {
        // Only change anchors if we’re currently at the OUTER ring.
        val lp = markerImage.layoutParams as? LayoutParams
        // Checking the current anchor keeps repeated inner-ring calls from starting a transition
        // that moves nothing; after collapseToCenter the marker is already on the inner
        // guidelines, so the transition is skipped there too.
        if (lp != null && lp.startToStart == R.id.bus_tree_outer_start_guideline) {
            ConstraintSet().let { cs ->
                cs.clone(this)
                cs.clear(markerImage.id, ConstraintSet.START)
                cs.clear(markerImage.id, ConstraintSet.END)
                cs.connect(markerImage.id, ConstraintSet.START, R.id.bus_tree_inner_start_guideline, ConstraintSet.START, 0)
                cs.connect(markerImage.id, ConstraintSet.END, R.id.bus_tree_inner_end_guideline, ConstraintSet.END, 0)
                val changeBounds = ChangeBounds().apply {
                    duration = 300
                    interpolator = LinearInterpolator()
                }
                TransitionManager.beginDelayedTransition(this, changeBounds)
                cs.applyTo(this)
            }
        }

        // Margins follow innerRadius: 240 / 5 = 48 px on each side.
        val lp2 = iconView.layoutParams as LayoutParams
        lp2.marginStart = innerRadius / 5
        lp2.marginEnd = innerRadius / 5
        iconView.layoutParams = lp2
    }

    /**
     * Standard trees get a drawable id by type and level; custom trees get their icon name, or the
     * default drawable when the name is null or empty. A String goes to the icon's text setters
     * and an Int to its resource setters. The change is animated over 350 ms only when onFinish is
     * given, with onMidExit passed along as is, and is immediate otherwise.
     */
    private fun bindTreeIcon(tree: BusTree, onMidExit: (() -> Unit)?, onFinish: (() -> Unit)?) {
        val isCustom = tree.isCustom
        val level = tree.level.number
        val iconName = tree.iconName

        val midcallback: (() -> Unit)? = onMidExit
        val finishcallback: (() -> Unit)? = onFinish
        // The branch below is picked by the runtime type of the chosen icon, since names and
        // drawable ids use separate icon view calls.
        when (val icon: Any = if (!isCustom) {
            val icons = when (tree.type) {
                BusTree.Type.Tree -> treeIconIds
                BusTree.Type.Plant -> {
                    plantIconIds
                } }
            // Levels past the icon count wrap around. For a tree with 3 icons, level 4 uses index
            // 0 and level 5 uses index 1; the empty tree (level 0) uses index 0.
            val index = (level - 1).coerceAtLeast(0) % icons.size
            icons[index]
        } else {
            if (iconName.isNullOrEmpty()) {
                defaultIconId
            } else {
                iconName
            }
        }) {
            is String -> {
                if (finishcallback != null) {
                    iconView.showIconText(icon, 350, midcallback, finishcallback)
                } else {
                    iconView.setIconText(icon)
                }
            }
            is Int -> {
                if (finishcallback != null) {
                    iconView.showIconRes(icon, 350, onMidExit = midcallback, onFinish = finishcallback)
                } else {
                    iconView.setIconRes(icon)
                }
            } }
    }

    /**
     * Fades the first total slots in one after another, 300 ms each, so five slots take 1500 ms;
     * slots from total on get no animator. The start listener sets every slot to alpha 0, so slots
     * waiting their turn stay hidden until their own animator runs, and onFinish runs when the
     * last one ends.
     */
    private fun animateExperiencesIn(total: Int, onFinish: (() -> Unit)?) {
        val animArray = ArrayList<Animator>()
        experienceViews.forEachIndexed { index, experienceView ->
            if (index < total) {
                experienceView.alpha = 1.0f
                experienceView.visibility = VISIBLE
                ObjectAnimator.ofFloat(experienceView, View.ALPHA, 0.0f, 1.0f).apply {
                    duration = 300
                }
            } else {
                null
            }?.let(animArray::add)
        }

        AnimatorSet().also { set ->
            set.playSequentially(animArray)
            set.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    experienceViews.forEach { it.alpha = 0.0f }
                }
                override fun onAnimationEnd(animation: Animator) {
                    onFinish?.invoke()
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            set.start()
        }
    }

    /** Binds the tree, animating from the previously shown level and progress. */
    fun bindTree(tree: BusTree, lottieAnimationView: LottieAnimationView, completion: () -> Unit) {
        // Restores the normal marker drawable, which collapseToCenter swaps for the collapsed one.
        markerImage.setImageResource(R.drawable.bus_tree_marker)
        // Needed before any branch below sets level text in the switcher.
        ensureFactory()

        // A fresh controller has no statement list, so the populateExperiences call in each branch
        // shows the first statement of the new list, and icon taps show nothing until then.
        statementController = when (tree.type) {
            BusTree.Type.Tree -> StatementController.TreeStatementController(context)
            BusTree.Type.Plant -> {
                StatementController.PlantStatementController(context)
            }
        }

        val levelNumber = tree.level.number
        val filled = tree.level.filled
        val total = tree.level.total

        // Worked cases with last state level 2, count 3: new (2, 4) is a reveal; (2, 3) or (3, 0)
        // is a refill; (1, 5) or (2, 1) falls to the else branch. canRefill is only tested when
        // canReveal is false, so at the same level it means the count is unchanged.
        val isFirstTree = (lastLevel == -1 && lastCount == -1)
        val canReveal = (lastLevel == levelNumber && lastCount < filled)
        val canRefill = (lastLevel <= levelNumber) && (lastLevel != levelNumber || lastCount <= filled)

        when {
            // First draw
            isFirstTree -> {
                populateExperiences(
                    level = levelNumber,
                    count = filled,
                    total = total,
                    title = tree.title,

                    isCustom = tree.isCustom,
                    statements = tree.statements,
                    showTitle = true
                )
                bindTreeIcon(tree, null, null)
                completion()
            }
            // Level is the same, just reveal progress
            canReveal -> {
                // Animates the slot just filled, index filled - 1, then redraws the ring and calls
                // completion. If filled - 1 is outside the five slots, getOrNull gives null and
                // neither the redraw nor completion runs.
                experienceViews.getOrNull(filled - 1)?.animateReveal(500) {
                    populateExperiences(
                        level = levelNumber,
                        count = filled,
                        total = total,
                        title = tree.title,
                        isCustom = tree.isCustom,
                        statements = tree.statements,
                        showTitle = false
                    )
                    completion()
                }
            }
            // Level went up, or progress is unchanged
            canRefill -> {
                // The lottie animation is shown from the icon's mid-exit callback; completion runs when it ends.
                lottieAnimationView.removeAllAnimatorListeners()
                lottieAnimationView.addAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        completion()
                    }
                })
                // Reveal the last visible experience view before switching the icon.
                val lastVisible = experienceViews.lastOrNull { it.visibility == VISIBLE }

                // Order: reveal lastVisible for 500 ms, wait 150 ms, then fade the slots out while
                // the icon changes. The icon's mid-exit starts the Lottie; its finish fades the
                // dialog, redraws the ring and, for standard trees, fades the slots back in.
                val refill: () -> Unit = {
                    val newIsCustom = tree.isCustom
                    viewHandler.postDelayed({
                        animateFadeIn()
                        bindTreeIcon(
                            tree,
                            onMidExit = {
                                lottieAnimationView.visibility = VISIBLE
                                lottieAnimationView.playAnimation()
                            },
                            onFinish = {
                                dialogText.fadeOut()
                                populateExperiences(
                                    level = levelNumber,
                                    count = filled,
                                    total = total,
                                    title = tree.title,
                                    isCustom = newIsCustom,
                                    statements = tree.statements,
                                    showTitle = true
                                )
                                if (newIsCustom.not()) {
                                    animateExperiencesIn(total, null)
                                }
                            }
                        )
                    }, 150)
                }
                // With no visible slot, as after a custom tree, the refill starts at once.
                if (lastVisible != null) lastVisible.animateReveal(500, refill) else refill()
            }
            // Going back to a lower level or less progress
            else -> {
                populateExperiences(
                    level = levelNumber,
                    count = filled,
                    total = total,
                    title = tree.title,
                    isCustom = tree.isCustom,
                    statements = tree.statements,
                    showTitle = true
                )
                // Only the icon animates here, with no mid-exit step; completion runs when its
                // swap finishes.
                bindTreeIcon(tree, null) { completion() }
            }
        }
        // Saved at once, so a bindTree made while the animations above still run compares against
        // these values.
        lastLevel = levelNumber
        lastCount = filled
    }

    fun showEmptyTree(lottieAnimationView: LottieAnimationView) {
        val emptyTree = BusTree("", 0, 9, "", "", false, "", null, emptyList(), 0)
        // Drawn through whichever branch the saved state selects, with an empty completion.
        bindTree(emptyTree, lottieAnimationView) { }
        // Resetting afterwards makes the next real bindTree a first draw, without entrance
        // animations.
        lastLevel = -1
        lastCount = lastLevel
    }

    /**
     * Shows the reset state without animation: reset caption, the controller's progress statement,
     * hidden slots, marker on the inner ring and the reset icon. Clearing lastLevel and lastCount
     * makes the next bindTree a first draw.
     */
    fun resetToStart() {
        ensureFactory()

        levelTextSwitcher.visibility = VISIBLE
        levelTextSwitcher.setText(context.getString(R.string.bus_tree_reset_title))

        statementController.showErrorStatement(dialogText)

        experienceViews.forEach { it.visibility = INVISIBLE }

        moveToInnerRing()

        iconView.setIconRes(resetIconId)
        markerImage.setImageResource(R.drawable.bus_tree_marker)
        lastLevel = -1
        lastCount = -1
    }


    /**
     * Shows level 0 with the locked statement, hidden slots and the zero-level icon. Unlike
     * resetToStart it leaves lastLevel and lastCount as they are, so the next bindTree still
     * compares against the last bound tree.
     */
    fun showZeroLevel() {
        ensureFactory()

        statementController.showRetryStatement(dialogText)

        experienceViews.forEach { it.visibility = INVISIBLE }

        levelTextSwitcher.visibility = VISIBLE
        levelTextSwitcher.setText(context.getString(R.string.bus_tree_level_format, 0))

        iconView.setIconRes(zeroLevelIconId)

        markerImage.setImageResource(R.drawable.bus_tree_marker)

        moveToInnerRing()
    }

    /**
     * Shows the start statement and hides slots, caption and icon. It then anchors the centre
     * image to the outer guidelines and the collapsed marker to the inner ones by editing layout
     * params directly, so nothing animates.
     */
    fun collapseToCenter() {
        ensureFactory()
        statementController.showStartStatement(dialogText)

        experienceViews.forEach { it.visibility = INVISIBLE }

        centerImage.layoutParams = (centerImage.layoutParams as LayoutParams).apply {
            startToStart = R.id.bus_tree_outer_start_guideline
            endToEnd = R.id.bus_tree_outer_end_guideline
        }

        levelTextSwitcher.visibility = INVISIBLE

        iconView.clearIcon()

        markerImage.setImageResource(R.drawable.bus_tree_marker_collapsed)

        markerImage.layoutParams = (markerImage.layoutParams as LayoutParams).apply {
            startToStart = R.id.bus_tree_inner_start_guideline
            endToEnd = R.id.bus_tree_inner_end_guideline
        }
    }

    /*----------------------------------------------------------------------------------------------
        Lifecycle / Measurement
    ----------------------------------------------------------------------------------------------*/

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops a pending refill step so it never runs on a detached view, and cancels the
        // controller's pending hide.
        viewHandler.removeCallbacksAndMessages(null)
        statementController.cancelPending()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure runs first so measuredWidth, measuredHeight and every size derived from
        // them hold this pass's values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val experienceViewSize = experienceViewSize
        val experienceViewTextSize = experienceViewTextSize
        // Switcher children keep the text size from when they were created, which is 0 before the
        // first measure, so they are resized here.
        for (i in 0 until levelTextSwitcher.childCount) {
            (levelTextSwitcher.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelViewTextSize.toFloat())
        }
        experienceViews.forEach {
            it.setFirstTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                experienceViewTextSize.toFloat()
            )
        }

        run {
            val diff = innerRadius
            // Guidelines are fractions of the width: with width 720 and innerRadius 240 they sit
            // at 120 / 720 ≈ 0.167 and 600 / 720 ≈ 0.833. Horizontal placement uses measuredWidth
            // even when the height is the smaller side.
            innerStartGuideline.setGuidelinePercent((measuredWidth / 2 - diff).toFloat() / measuredWidth)
            innerEndGuideline.setGuidelinePercent((measuredWidth / 2 + diff).toFloat() / measuredWidth)
        }

        run {
            val diff = outerRadius
            outerStartGuideline.setGuidelinePercent((measuredWidth / 2 - diff).toFloat() / measuredWidth)
            outerEndGuideline.setGuidelinePercent((measuredWidth / 2 + diff).toFloat() / measuredWidth)
        }

        // Slots become squares of experienceViewSize on a circle of outerRadius, at the angles set
        // by populateExperiences.
        experienceViews.forEach {
            (it.layoutParams as LayoutParams).apply {
                width = experienceViewSize
                height = experienceViewSize
                circleRadius = outerRadius
            }.also {
                lp ->
                it.layoutParams = lp
            }
        }
    }

    /**
     * Holds the current statement list and a rotation index, and shows one statement at a time in
     * the dialog view, hiding it 6 s later through its own Handler. Subclasses only map a level to
     * a list; the show methods replace the list and reset rotation to -1 so the next statement is
     * the first.
     */
    private abstract class StatementController(private val context: Context) {
        private var rotation: Int = 0
        private val handler = Handler()

        /**
         * Null until a list is set; showStatement does nothing while it is null.
         */
        private var statements: Statements? = null

        /**
         * Compared with != in updateStatements: data classes by their fields, objects by identity,
         * so DefaultStatements and EmptyStatements count as different although both read the same
         * string.
         */
        sealed class Statements {
            abstract fun getStatements(context: Context): List<String>

            data class LevelStatements(

                @ArrayRes val stringArrayRes: Int,
                val level: Int
            ) : Statements() {
                override fun getStatements(context: Context): List<String> {
                    return context.resources.getStringArray(stringArrayRes).toList()
                }
            }

            object DefaultStatements : Statements() {
                override fun getStatements(context: Context): List<String> {
                    val message = context.getString(R.string.bus_tree_default_statement)
                    return listOf(message)
                }
            }

            object EmptyStatements : Statements() {
                override fun getStatements(context: Context): List<String> {
                    val message = context.getString(R.string.bus_tree_default_statement)
                    return listOf(message)
                }
            }

            /**
             * Returns the caller's list as is; an empty list hides the dialog.
             */
            data class MaxLevel(val statements: List<String>) : Statements() {
                override fun getStatements(context: Context): List<String> {
                    return statements
                }
            }

            object ProgressStatements : Statements() {
                override fun getStatements(context: Context): List<String> {
                    val message = context.getString(R.string.bus_tree_progress_statement)
                    return listOf(message)
                }
            }

            object LockedStatements : Statements() {
                override fun getStatements(context: Context): List<String> {
                    val message = context.getString(R.string.bus_tree_locked_statement)
                    return listOf(message)
                }
            }
        }

        abstract fun statementsFor(context: Context, level: Int, maxLevelStatements: List<String>): Statements?

        fun updateStatements(level: Int, maxLevelStatements: List<String>, dialogTextView: TextView) {
            // Levels without a mapping fall back to DefaultStatements. Because LevelStatements and
            // MaxLevel are data classes, rebinding the same level with an equal list leaves the
            // rotation and the shown statement alone.
            val newStatements = statementsFor(context, level, maxLevelStatements) ?: Statements.DefaultStatements
            if (newStatements != statements) {
                // reset the statements
                statements = newStatements
                rotation = -1 // reset the rotation
                showStatement(dialogTextView)
            }
        }

        class TreeStatementController(context: Context) : StatementController(context) {
            /**
             * Tree levels 1 to 3 use resource arrays, level 4 uses the caller's list, and any
             * other level returns null.
             */
            override fun statementsFor(context: Context, level: Int, maxLevelStatements: List<String>): Statements? {
                return when (level) {
                    1 -> Statements.LevelStatements(R.array.bus_tree_statements_level_1, 1)
                    2 -> Statements.LevelStatements(R.array.bus_tree_statements_level_2, 2)
                    3 -> Statements.LevelStatements(R.array.bus_tree_statements_level_3, 3)
                    4 -> Statements.MaxLevel(maxLevelStatements)
                    else -> null
                }
            }
        }
        class PlantStatementController(context: Context) : StatementController(context) {
            /**
             * Plant levels 1 and 2 use resource arrays, level 3 uses the caller's list, and any
             * other level returns null.
             */
            override fun statementsFor(context: Context, level: Int, maxLevelStatements: List<String>): Statements? {
                return when (level) {
                    1 -> Statements.LevelStatements(R.array.bus_plant_statements_level_1, 1)
                    2 -> Statements.LevelStatements(R.array.bus_plant_statements_level_2, 2)
                    3 -> Statements.MaxLevel(maxLevelStatements)
                    else -> null
                }
            }
        }

        fun showStartStatement(dialogTextView: TextView) {
            rotation = -1
            statements = Statements.EmptyStatements
            showStatement(dialogTextView)
        }

        fun showStatement(dialogTextView: TextView) {
            if (statements == null) {
                return
            }

            val statement = nextStatement()
            // An empty or absent list hides the dialog at once, and no hide is scheduled.
            if (statement.isNullOrEmpty()) {
                dialogTextView.visibility = View.INVISIBLE
            } else {
                dialogTextView.fadeIn()
                dialogTextView.text = statement
                // fade out in 6 seconds
                handler.removeCallbacksAndMessages(null)
                // Cancelling first gives each new statement a full 6 s instead of letting the
                // previous statement's timer hide it early.
                handler.postDelayed(
                    {
                        hideStatement(dialogTextView)
                    },
                    6000
                )
            }
        }

        fun showErrorStatement(dialogTextView: TextView) {
            rotation = -1
            statements = Statements.ProgressStatements
            showStatement(dialogTextView)
        }

        fun showRetryStatement(dialogTextView: TextView) {
            rotation = -1
            statements = Statements.LockedStatements
            showStatement(dialogTextView)
        }

        private fun hideStatement(dialogTextView: TextView) {
            // Skips the fade when the dialog is already hidden.
            if (dialogTextView.visibility == View.VISIBLE) {
                dialogTextView.fadeOut()
            }
        }

        // Cycles through the current statements, one per call.
        private fun nextStatement(): String? {
            // The list is read again on every call, from resources for the resource-backed kinds.
            val list = statements?.getStatements(context)
            if (list.isNullOrEmpty()) {
                return null
            }
            // With three statements, rotation goes -1, 0, 1, 2, 0, so after a reset the first call
            // shows index 0.
            rotation = (rotation + 1) % list.size
            return list[rotation]
        }

        fun cancelPending() {
            handler.removeCallbacksAndMessages(null)
        }
    }
}
