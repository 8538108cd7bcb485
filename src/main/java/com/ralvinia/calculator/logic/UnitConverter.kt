/*
 * Converts one value into every unit of a category; the category's list of Json units comes from a
 * string-array resource chosen by the constructor name, and an unknown name leaves the list empty.
 * convert finds the source unit, maps the input to a base value and then back out to each unit. It
 * writes "result", "display" and "selected" into the same Json objects it returns. Most categories
 * scale by each unit's "value" factor, while temperature goes through Celsius with toBase and
 * fromBase.
 */
package com.ralvinia.calculator.logic

import app.common.AppUtils
import app.common.Json
import app.common.Logger
import com.ralvinia.calculator.R
import kotlin.math.pow

class UnitConverter(_name:String){
    private val category:String;
    private var units:ArrayList<Json> = arrayListOf();

    private val unitsByCategory:Map<String,ArrayList<Json>> = mapOf(
        "temperature" to AppUtils.helpers.getStringArrayList(R.array.temperature),
        "speed" to AppUtils.helpers.getStringArrayList(R.array.speed),
        "time" to AppUtils.helpers.getStringArrayList(R.array.time),
        "capacity" to AppUtils.helpers.getStringArrayList(R.array.capacity),
        "power" to AppUtils.helpers.getStringArrayList(R.array.power),
        "length" to AppUtils.helpers.getStringArrayList(R.array.length),
        "area" to AppUtils.helpers.getStringArrayList(R.array.area),
        "volume" to AppUtils.helpers.getStringArrayList(R.array.volume),
    )
    init {
        this.category = _name;

        if(unitsByCategory.containsKey(_name)){
            // units is the map's list itself, so values written by one convert call stay on these
            // objects until the next call overwrites them; an index past the end falls back to the
            // first unit.
            this.units = unitsByCategory.get(category)!!;
        }
    }

    fun convert(index:Int, valueInput:Double) : ArrayList<Json>{
        var fromIndex = index;
        if(index >= units.size)
            fromIndex = 0;

        if(units.size == 0)
            return units;

        val fromUnit = units.get(fromIndex);

        // With factors, input 2 in a unit whose value is 1000 gives base 2000, and a unit whose
        // value is 0.01 then gets 2000 / 0.01 = 200000.
        val base = when(category){
            "temperature" -> toBase(valueInput, fromUnit.getString("tag"));
            else -> valueInput * fromUnit.getDouble("value");
        }

        for(item in units){
            val reverse = when(category){
                "temperature" -> fromBase(base, item.getString("tag"));
                else -> base / item.getDouble("value");
            }
            item.put("result",reverse);
            Logger.log(reverse.toString()+"->"+formatValue(reverse));
            item.put("display",formatValue(reverse));
            item.put("selected",false);
        }
        // Every unit was just marked false, so only the source unit ends up selected.
        fromUnit.put("selected",true);

        return units;
    }

    // converts a temperature of the given unit to Celsius
    private fun toBase(value: Double,tag: String):Double{
        // A tag matching no branch passes through unchanged. temp_fahrenheit 212 gives (212 - 32)
        // / 1.8 = 100, temp_lan 491.67 gives about 0, and temp_lees 80 gives 100.
        var value_ = value;
        when(tag){
            "temp_lan" -> {value_ = value_ * 5/9; value_ -= 273.15}
            "temp_kelvin" -> {value_ -= 273.15}
            "temp_fahrenheit" -> {value_ = (value_-32) / 1.8}
            "temp_lees" -> {value_ /= 0.8;}
            else -> {}
        }
        return value_;
    }

    // converts a temperature in Celsius to the given unit
    private fun fromBase(value:Double,tag:String) : Double{
        var value_ = value;
        when(tag){
            "temp_lan" -> {value_ = (value_+273.15) * 9/5}
            "temp_kelvin" -> {value_ += 273.15;}
            "temp_fahrenheit" -> {value_ *= 1.8; value_ += 32}
            "temp_lees" -> {value_ *= 0.8}
            else -> {}
        }
        return value_;
    }

    private fun formatValue(value: Double):String{
        val abs = Math.abs(value);
        val boundary = 6;

        // Magnitudes above 10^6 or below 10^-6, including 0, take the Double.toString path, and
        // any exponent is split off so only the mantissa is formatted to 6 places and trimmed. For
        // 0, "0.0" passes through trimNumber unchanged and trimZeros makes it "0".
        val decimal = when{
            (abs > 10.0.pow(boundary) || abs < 0.1.pow(boundary)) -> trimNumber(value.toString())
            else -> AppUtils.helpers.formatNumber(value,boundary);
        };

        val decimals = decimal.lowercase();
        return if(decimals.contains("e")){
            val parts = decimals.split('e');
            HelperHolder.trimZeros(AppUtils.helpers.formatNumber(AppUtils.helpers.toDoubleOrZero(parts[0]), boundary)) + "e" + parts[1];
        } else {
            HelperHolder.trimZeros(decimals);
        }
    }

    private fun trimNumber(text:String):String{
        if(!text.contains('.'))
            return text;

        val parts = text.split('.');
        val i = AppUtils.helpers.toIntOrZero(parts[0]);
        val decimalPart = parts[1];

        return when{
            (i>0 && decimalPart.length > 6) -> AppUtils.helpers.formatNumber(AppUtils.helpers.toDoubleOrZero(text),6)
            else -> text;
        }
    }

}
