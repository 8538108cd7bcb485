/*
 * Hosts a five-tab bottom navigation that switches between the fragments held by the activity's
 * fragment manager. At startup it collects the five tab TextViews, tags each with its index and a
 * click handler, then clicks the first one. A click shows the fragment at that index and hides the
 * rest. After commit, that fragment is attached as a MainActivityListener, the previous one is
 * released, and the tab bar and status bar are restyled. Fragment list order must therefore match
 * tab order, and every fragment must implement MainActivityListener.
 */
package com.ralvinia.calculator.activity

import com.ralvinia.calculator.ViewIds
import app.common.AppUtils
import app.common.CrashHandler
import app.common.Stats
import app.common.ViewUtils
import app.listener.MainActivityListener
import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralvinia.calculator.R

class MainActivity : AppCompatActivity() {

    /**
     * Tab views in the order used as fragment indices: standard, house, rate, more, me.
     */
    private var navItems: Array<TextView> = arrayOf()
    private var selectedIndex: Int = -1

    private var currentFragment: MainActivityListener? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        CrashHandler(this)
        initNavItems()
        setupNavClicks()
        logStartup()
    }

    private fun logStartup() {
        Stats.track(Stats.Category.Startup, "main")
    }

    /**
     * A back press is consumed with a toast unless the helper reports the activity_main_exit key
     * as throttled; only then does it reach the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!AppUtils.helpers.isThrottled("activity_main_exit")) {
                AppUtils.helpers.showToast(AppUtils.helpers.resolveString(R.string.main_exit_toast).toString(), false)
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Must run after initNavItems, because it reads navItems[0]. The final callOnClick selects the
     * first tab at startup.
     */
    private fun setupNavClicks() {
        navItems.forEachIndexed { i, it ->
            it.tag = i
            it.setOnClickListener { view ->
                val index = view.tag as Int
                showFragment(index)
                highlightNavItem(view as TextView)
            }
        }
        navItems[0].callOnClick()
    }

    /**
     * Fills the array only while it is empty, so repeated calls keep the same views.
     */
    private fun initNavItems() {
        if (navItems.isEmpty()) {
            navItems = arrayOf(
                findViewById(ViewIds.tv_standard),
                findViewById(ViewIds.tv_house),
                findViewById(ViewIds.tv_rate),
                findViewById(ViewIds.tv_more),
                findViewById(ViewIds.tv_me)
            )
        }
    }

    /**
     * All fragments are shown or hidden in one transaction. The listener calls go in runOnCommit,
     * so they run only after that change is committed.
     */
    private fun showFragment(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        val fragmentList = supportFragmentManager.fragments
        fragmentList.forEachIndexed { i, fragment ->
            if (i == index) {
                transaction.show(fragment)
            } else {
                transaction.hide(fragment)
            }
        }
        transaction.runOnCommit {
            // The cast throws ClassCastException if the fragment at this index does not implement
            // MainActivityListener.
            currentFragment = supportFragmentManager.fragments[index] as MainActivityListener
            currentFragment!!.attach(this)
            highlightNavItem(navItems[index]);
            // selectedIndex is -1 before the first selection, and equals index when the selected
            // tab is tapped again, so nothing is released then.
            if (selectedIndex > -1 && selectedIndex != index)
                (supportFragmentManager.fragments[selectedIndex] as MainActivityListener).release()
            selectedIndex = index
        }
        transaction.commit()
    }

    /**
     * Resets every tab to its normal icon and gray text, then gives the chosen tab orange text and
     * its selected icon, matched by view id. Any id other than the first four falls through to the
     * me icon. It runs from the click handler and again after the transaction commits.
     */
    private fun highlightNavItem(item: TextView) {
        navItems[0].setCompoundDrawables(
            null,
            AppUtils.helpers.getBoundedDrawable(R.drawable.nav_standard_nor_img),
            null,
            null
        )
        navItems[1].setCompoundDrawables(
            null,
            AppUtils.helpers.getBoundedDrawable(R.drawable.nav_house_nor_img),
            null,
            null
        )
        navItems[2].setCompoundDrawables(
            null,
            AppUtils.helpers.getBoundedDrawable(R.drawable.nav_rate_nor_img),
            null,
            null
        )
        navItems[3].setCompoundDrawables(
            null,
            AppUtils.helpers.getBoundedDrawable(R.drawable.nav_more_nor_img),
            null,
            null
        )
        navItems[4].setCompoundDrawables(
            null,
            AppUtils.helpers.getBoundedDrawable(R.drawable.nav_me_nor_img),
            null,
            null
        )
        navItems.forEach {
            it.setTextColor(AppUtils.helpers.getColor(R.color.gray_666))
        }
        item.setTextColor(AppUtils.helpers.getColor(R.color.orange))
        item.setCompoundDrawables(
            null,
            when (item.id) {
                findViewById<TextView>(ViewIds.tv_standard).id -> {
                    AppUtils.helpers.getBoundedDrawable(R.drawable.nav_standard_sel_img)
                }

                findViewById<TextView>(ViewIds.tv_house).id -> {
                    AppUtils.helpers.getBoundedDrawable(R.drawable.nav_house_sel_img)
                }

                findViewById<TextView>(ViewIds.tv_rate).id -> {
                    AppUtils.helpers.getBoundedDrawable(R.drawable.nav_rate_sel_img)
                }

                findViewById<TextView>(ViewIds.tv_more).id -> {
                    AppUtils.helpers.getBoundedDrawable(R.drawable.nav_more_sel_img)
                }

                else -> {
                    AppUtils.helpers.getBoundedDrawable(R.drawable.nav_me_sel_img)
                }
            },
            null,
            null
        )
        // The status bar color follows the tab: white for more, gray_f5 for me, and the title
        // color otherwise. The last argument is true only for the more and me tabs.
        ViewUtils.instance.applyStatusBarPadding(
            this,
            findViewById<ConstraintLayout>(ViewIds.cl_main),
            AppUtils.helpers.getColor(
                when (item.id) {
                    findViewById<TextView>(ViewIds.tv_more).id -> R.color.white
                    findViewById<TextView>(ViewIds.tv_me).id -> R.color.gray_f5
                    else -> R.color.common_title_back
                }
            ),
            item.id == findViewById<TextView>(ViewIds.tv_more).id || item.id == findViewById<TextView>(ViewIds.tv_me).id
        )
    }


}
