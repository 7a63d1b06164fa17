/*
 * Measures and places children in wrapping rows. onMeasure walks the children once, summing each
 * row's width and keeping the tallest child per row to size the view. onLayout repeats the same
 * walk to position them, using the measuredWidth and measuredHeight that onMeasure set, so both
 * passes must break rows at the same points. Both skip GONE children, which take neither space nor
 * spacing.
 */
package com.bratatro.citygroup.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * Lays its children out left to right and starts a new row when the next one does not fit,
 * with 8dp between children and between rows.
 */
class FlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    /**
     * Converted once at construction and truncated: at density 2.0 it is 16 px, and at 1.5 it is
     * 12 px.
     */
    private val spacing = (8 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Under an UNSPECIFIED width the spec size gives no limit, so every child stays on a
        // single row.
        val wraps = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        var width = 0
        var height = 0
        var rowWidth = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The rowWidth > 0 test puts a child wider than maxWidth on a row of its own instead
            // of wrapping before it. Example: maxWidth 200, spacing 16, row 120 and next child 80
            // give 120 + 16 + 80 = 216 > 200, so a new row starts.
            if (rowWidth > 0 && wraps && rowWidth + spacing + child.measuredWidth > maxWidth) {
                width = maxOf(width, rowWidth)
                height += rowHeight + spacing
                rowWidth = 0
                rowHeight = 0
            }
            // Spacing goes only between neighbours, never before a row's first child.
            rowWidth += if (rowWidth > 0) spacing + child.measuredWidth else child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        width = maxOf(width, rowWidth)
        height += rowHeight
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val right = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // x already includes the trailing spacing, so this matches the onMeasure break when
            // the laid-out width equals the measured one.
            if (x > paddingLeft && x + child.measuredWidth > right) {
                x = paddingLeft
                y += rowHeight + spacing
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
