/*
 * Runs a guide made of a pager of full-screen pages, one per drawable in backgroundIds, with a row
 * of small indicator dots. initWelcomes builds the page views once and makes the last page open
 * MainActivity. initView then adds one dot per page and selects the first. The adapter serves the
 * prebuilt views, and the page listener moves the selected state from the previous dot, tracked in
 * select, to the new one.
 */
package com.bratatro.citygroup.module.mine.about

import android.content.Intent
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.module.main.MainActivity
import com.github.carecluse.superutil.ConvertUtils

class GuideActivity : BaseActivity() {

    /**
     * Prebuilt pages, indexed the same way as backgroundIds and tagImgList.
     */
    private val views = ArrayList<View>()
    private val backgroundIds =
        intArrayOf(R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3)
    private val tagImgList = ArrayList<ImageView>()
    /**
     * Index of the dot currently marked selected; it starts at 0 to match the dot selected in
     * initView.
     */
    private var select = 0

    override fun initView() {
        super.initView()
        setContentView(R.layout.activity_guide)

        initWelcomes()

        val params =
            LinearLayout.LayoutParams(ConvertUtils.dp2px(8f), ConvertUtils.dp2px(8f))
        params.setMargins(ConvertUtils.dp2px(5f), 0, ConvertUtils.dp2px(5f), 0)
        backgroundIds.forEach {
            val imageView = ImageView(this)
            imageView.layoutParams = params
            imageView.setImageResource(R.drawable.sltd_yindao_tag)
            tagImgList.add(imageView)
            findViewById<LinearLayout>(R.id.tag_lay).addView(imageView)
        }
        // Needs at least one entry in backgroundIds, otherwise this index throws.
        tagImgList[0].isSelected = true
    }

    override fun initAction() {
        findViewById<ViewPager>(R.id.viewpager).adapter = MyPagerAdapter()

        findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                if (tagImgList.size != 0) {
                    // Unselects the old dot before recording the new position, so exactly one dot
                    // stays selected.
                    tagImgList[select].isSelected = false
                    select = position
                    tagImgList[select].isSelected = true
                }
            }
        })
    }

    private fun initWelcomes() {
        val inflater = LayoutInflater.from(this)
        for (index in backgroundIds.indices) {
            val view = inflater.inflate(R.layout.item_firststart, null)
            view.setBackgroundResource(backgroundIds[index])
            views.add(view)
        }

        // Only the last page is clickable; tapping it replaces the guide with MainActivity and
        // fades between them.
        views[backgroundIds.size - 1].setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    inner class MyPagerAdapter : PagerAdapter() {

        override fun getCount() = views.size

        /**
         * No page is inflated here; the same prebuilt instance is added and later removed, which
         * is why isViewFromObject can compare by identity.
         */
        override fun instantiateItem(container: View, position: Int): Any {
            (container as ViewPager).addView(views[position])
            return views[position]
        }

        override fun destroyItem(container: View, position: Int, obj: Any) {
            (container as ViewPager).removeView(views[position])
        }

        override fun isViewFromObject(view: View, obj: Any) = view === obj

    }

}
