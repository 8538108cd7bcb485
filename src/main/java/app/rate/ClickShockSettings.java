/*
 * Reads and writes settings in KeyValueStore through the Companion singleton. getSetting and
 * putSetting pass any key straight through, while the click-shock flag always uses the fixed key
 * click_shock.
 */
package app.rate;

import app.common.AppUtils;
import app.common.KeyValueStore;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ClickShockSettings {

    private static String clickShockKey="click_shock";

    public static final Companion instance;

    static {
        instance=new ClickShockSettings.Companion(null);
    }

    public static final String getClickShockKey(){
        return clickShockKey;
    }

    public static final class Companion{
        private Companion(){
        }

        public Companion(DefaultConstructorMarker m){
            this();
        }

        public final String getSetting(String key){
            return KeyValueStore.Companion.get(key);
        }

        public final boolean isClickShock(){
            // true is passed as the fallback for this flag.
            return KeyValueStore.Companion.getBoolean(getClickShockKey(),true);
        }

        public final void putSetting(String key,String value){
            KeyValueStore.Companion.putDefault(KeyValueStore.Companion,key,value,0,4,null);
        }

        public final void setClickShock(boolean isSelected){
            // The flag is stored as the string "1" or "0", the same form the rate selection flags
            // use.
            KeyValueStore.Companion.putDefault(KeyValueStore.Companion,
                getClickShockKey(),AppUtils.helpers.choose(isSelected,"1","0"),0,4,null);
        }
    }
}
