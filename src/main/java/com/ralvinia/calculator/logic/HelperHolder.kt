/*
 * Stateless helpers: a reflective call of a handler method named by a string, which catches and
 * drops any exception such as a missing method or a non-Json tag; trailing-zero removal for
 * decimal text; and a ParamMap of app identifiers.
 */
package com.ralvinia.calculator.logic

import app.common.AppUtils
import app.common.Json
import android.view.View
import com.ralvinia.calculator.R
import com.ralvinia.commonlib.device.ParamMap

class HelperHolder {
    companion object {
        fun invokeTagHandler(obj:Any, name:String, v:View){
            try {
                val declaredMethod = obj.javaClass.getDeclaredMethod(name, View::class.java, Json::class.java);
                declaredMethod.isAccessible = true;
                declaredMethod.invoke(obj,v,v.tag as Json)
            }
            catch(e:Exception){
            }
        }

        fun trimZeros(decimal: String): String {
            return when{
                // Zeros are trimmed only when a dot exists: "2.500" gives "2.5" and "3.000" gives
                // "3", but "100" stays.
                decimal.contains('.') -> decimal.trimEnd('0').trimEnd('.');
                else -> decimal;
            }
        }

        fun buildParams() : ParamMap {
            val params = ParamMap();
            params.put("developerid",0);
            params.put("appname",AppUtils.helpers.resolveString(R.string.app_name));
            params.put("package","com.ralvinia.calculator");
            return params;
        }
    }
}
