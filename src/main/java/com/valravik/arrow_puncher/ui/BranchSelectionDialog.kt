/*
 * Shows a modal list of branches as buttons and reports exactly one outcome: the chosen branch id
 * through onSelected, or onCancelled. The init block decides whether the screen is compact, works
 * out a preferred height, and fills branchChoices with either an empty-state message or one button
 * per branch. onStart then shrinks text and margins on compact screens and sizes the window. The
 * cancel button, the back key and an outside tap all pass through cancel() to the
 * OnCancelListener, and the completed flag stops a second outcome from firing.
 */
package com.valravik.arrow_puncher.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.valravik.arrow_puncher.R
import com.valravik.arrow_puncher.databinding.DialogBranchSelectionBinding
import com.valravik.arrow_puncher.server.internal.ServerAPI
import kotlin.math.roundToInt

class BranchSelectionDialog(
  context: Context,
  employeeName: String,
  branches: List<ServerAPI.PunchBranch>,
  onSelected: (Int) -> Unit,
  onCancelled: () -> Unit
) : Dialog(context) {

  private val binding = DialogBranchSelectionBinding.inflate(layoutInflater)
  private val compact: Boolean
  private val desiredHeight: Int
  /**
   * Set by whichever outcome happens first, so a tap after selection or a cancel during dismissal
   * is ignored.
   */
  private var completed = false

  init {
    val metrics = context.resources.displayMetrics
    // Converts the screen height to dp; for example, 800 px at density 2 gives 400 dp, which is
    // below 420, so the layout is compact.
    compact = metrics.heightPixels / metrics.density < 420
    // Value in dp, with room for at most six rows: 3 branches give 250 + 228 = 478, 1 branch gives
    // 326 raised to 340, and 10 branches give 706, which onStart later caps at 680.
    desiredHeight = if (branches.isEmpty()) 340 else
      (250 + minOf(branches.size, 6) * 76).coerceAtLeast(340)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(binding.root)
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    window?.setDimAmount(0.45f)
    setCanceledOnTouchOutside(true)

    binding.employeeName.text =
      context.getString(R.string.branch_selection_employee, employeeName)
    binding.cancelButton.setOnClickListener { cancel() }
    // This listener is the only place onCancelled is called, so every cancel path reports through
    // it once.
    setOnCancelListener { if (!completed) { completed = true; onCancelled() } }

    if (branches.isEmpty()) {
      binding.branchChoices.addView(
        TextView(context).apply {
          setText(R.string.branch_selection_empty)
          setTextColor(context.getColor(R.color.branch_selection_secondary))
          setBackgroundColor(context.getColor(R.color.color8))
          textSize = 20f
          gravity = Gravity.CENTER
          setPadding(dp(20), dp(28), dp(20), dp(28))
        },
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
      )
    }

    branches.forEach { branch ->
      binding.branchChoices.addView(
        Button(context).apply {
          text = branch.name
          contentDescription = branch.name
          textSize = if (compact) 20f else 22f
          setTypeface(typeface, Typeface.BOLD)
          isAllCaps = false
          gravity = Gravity.CENTER
          minHeight = dp(if (compact) 56 else 64)
          minimumHeight = minHeight
          setPadding(dp(18), dp(12), dp(18), dp(12))
          setTextColor(context.getColor(R.color.white))
          setBackgroundResource(R.drawable.branch_selection_store_button)
          // Clears any theme tint so the drawable's own colors show unchanged.
          backgroundTintList = null
          setOnClickListener {
            if (!completed) {
              completed = true
              // dismiss() does not run the cancel listener, and completed is already true in any
              // case, so onCancelled is never called after a selection.
              dismiss()
              onSelected(branch.id)
            }
          }
        },
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(12) }
      )
    }
  }

  override fun onStart() {
    super.onStart()
    if (compact) {
      binding.root.setPadding(dp(8), dp(8), dp(8), dp(8))
      binding.selectionTitle.textSize = 20f
      binding.selectionTitle.layoutParams.height = dp(44)
      // The height was changed in place, so assigning the params back is what makes the view lay
      // out again.
      binding.selectionTitle.layoutParams = binding.selectionTitle.layoutParams
      binding.employeeName.textSize = 18f
      binding.employeeName.layoutParams =
        (binding.employeeName.layoutParams as LinearLayout.LayoutParams).apply {
          topMargin = dp(6)
        }
      binding.selectionMessage.textSize = 16f
      binding.selectionMessage.layoutParams =
        (binding.selectionMessage.layoutParams as LinearLayout.LayoutParams).apply {
          bottomMargin = dp(8)
        }
      binding.cancelButton.textSize = 18f
      binding.cancelButton.layoutParams =
        (binding.cancelButton.layoutParams as LinearLayout.LayoutParams).apply {
          height = dp(48)
          topMargin = dp(8)
          bottomMargin = 0
        }
    }
    val metrics = context.resources.displayMetrics
    // Width is the smaller of 720 dp and 92% of the screen. For height, 478 dp at density 2 is 956
    // px, which is capped at 860 px when the screen is 1000 px tall.
    window?.setLayout(
      minOf(dp(720), (metrics.widthPixels * 0.92f).roundToInt()),
      minOf(dp(minOf(680, desiredHeight)), (metrics.heightPixels * 0.86f).roundToInt())
    )
  }

  /**
   * Rounds to the nearest pixel; for example, 12 dp at density 1.5 gives 18 px.
   */
  private fun dp(value: Int): Int =
    (value * context.resources.displayMetrics.density).roundToInt()
}
