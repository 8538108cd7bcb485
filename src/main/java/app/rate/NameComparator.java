/*
 * Orders Json items by their enname string through compareValues, which ranks null before any
 * string; non-Json items fail the cast.
 */
package app.rate;

import app.common.Json;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class NameComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T firstValue, T secondValue) {
        String first = ((Json)firstValue).getString("enname");
        String second = ((Json)secondValue).getString("enname");
        return ComparisonsKt.compareValues(first, second);
    }
}
