/*
 * Runs a countdown on the text view by reposting a Runnable on the view's own message queue,
 * handing each tick and the finish to an MCountDownTimer. Assigning timer copies its duration and
 * interval into the view. start() then begins ticking and cancel() stops it. The remaining time
 * lives in millisInFuture, and cancel() sets it to minus one interval to mark the countdown as
 * cancelled.
 */
package com.bratatro.citygroup.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.widget.TextView

class CountDownTextView : AppCompatTextView {

    var millisInFuture: Long = 0

    private var countDownInterval: Long = 0

    var timer: MCountDownTimer? = null
        set(timer) {
            field = timer
            this.millisInFuture = timer!!.millisInFuture
            this.countDownInterval = timer.countDownInterval
        }

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}



    @Synchronized
    fun cancel() {
        this.millisInFuture = (-this.countDownInterval)
        this.removeCallbacks(countDown)
    }

    @Synchronized
    fun start() {
        this.removeCallbacks(countDown)
        // Adds one interval up front because run() subtracts first, so the first onTick reports
        // the full time: 3000 becomes 4000, then 3000.
        this.millisInFuture += countDownInterval
        this.post(countDown)
    }

    // Ticks once per interval; timeOver only fires when the countdown ran out rather than being cancelled.
    private val countDown = object : Runnable{
        override fun run() {
            millisInFuture -= countDownInterval
            val timer = timer
            if (timer != null) {
                if (millisInFuture > 0) {
                    timer.onTick(this@CountDownTextView, millisInFuture)
                    removeCallbacks(this)
                    postDelayed(this, countDownInterval)
                } else {
                    // A countdown that runs out lands between minus one interval and zero and
                    // passes here, while a cancelled one drops to minus two intervals, so timeOver
                    // is skipped for it.
                    if (millisInFuture > -countDownInterval) {
                        timer.timeOver(this@CountDownTextView)
                    }
                    timer.onFinish(this@CountDownTextView)
                    cancel()
                }
            } else {
                cancel()
            }
            return
        }

    }

    abstract class MCountDownTimer(val millisInFuture: Long, val countDownInterval: Long) {
        abstract fun onTick(view: TextView, millisUntilFinished: Long)
        abstract fun onFinish(view: TextView)
        open fun timeOver(view: TextView) {
        }
    }

}
