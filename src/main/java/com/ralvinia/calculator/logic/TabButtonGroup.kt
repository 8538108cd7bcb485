/*
 * Makes a list of TextViews act as tabs with one highlighted at a time. Each button's tag is set
 * to its index, and a click highlights that button and passes the index as text under "id" in a
 * Json to the callback. The first button is clicked during construction, so the callback already
 * runs before the constructor returns.
 */
package com.ralvinia.calculator.logic

import app.common.AppUtils
import app.common.Json
import android.widget.TextView
import com.ralvinia.calculator.R

class TabButtonGroup(_buttons:ArrayList<TextView>, _clickCallback:(tag:Json)->Unit){
    private val buttons: ArrayList<TextView>;
    private val clickCallback:(tag:Json)->Unit;

    init {
        this.buttons = _buttons;
        this.clickCallback = _clickCallback;
        this.initButtons();
    }

    private fun initButtons(){
        for((index,b) in buttons.withIndex()){
            b.tag = index;
            b.setOnClickListener{view->

                highlight(view as TextView);
                clickCallback(Json.of("id", view.tag.toString()));
            }
        }
        buttons.get(0).callOnClick();
    }


    private fun highlight(item: TextView){
        buttons.forEach{b->
            b.setTextColor(AppUtils.helpers.getColor(R.color.gray));
            b.background = AppUtils.helpers.getBoundedDrawable(R.drawable.sharp_house_tab_back);
        }
        item.setTextColor(AppUtils.helpers.getColor(R.color.white));
        item.setBackgroundColor(AppUtils.helpers.getColor(R.color.gray));
    }
}
