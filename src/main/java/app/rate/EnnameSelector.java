/*
 * Maps a currency Json to its enname code; RateRepository passes this shared instance to
 * joinToString to build comma-separated code lists.
 */
package app.rate;

import app.common.Json;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class EnnameSelector extends Lambda<String> implements Function1<Json,String> {
    public static final EnnameSelector instance = new EnnameSelector();
    EnnameSelector(){
        super(1);
    }
    @Override
    public final String invoke(Json it) {
        return it.getString("enname");
    }
}
