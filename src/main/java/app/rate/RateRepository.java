/*
 * Keeps the converter's currency catalogue and the selection state over it. A fixed list of 35
 * currencies is built once into a static cache, while per-currency selection flags and the default
 * code are stored as strings in KeyValueStore. getRates filters the cache by those flags,
 * getGroupedRates turns the whole catalogue into a header-and-row list, and loadRates hands the
 * default plus the other selected codes to RateFetcher. ensureRates seeds first-run state: the
 * normal group selected and CNY as default.
 */
package app.rate;

import app.common.AppUtils;
import app.common.Json;
import app.common.KeyValueStore;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.ralvinia.calculator.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

// RateRepository: currency list, default currency and selected currencies of the rate converter
public final class RateRepository{

    public static final Companion instance=new Companion(null);

    /**
     * Static and shared by all callers; getRatesCache and getRates(false, ...) hand out this same
     * list rather than a copy, so a caller that adds or removes entries changes later results.
     */
    private static ArrayList<Json> ratesCache=new ArrayList<>();

    // currencies listed in the normal group
    private static final String[] currencyCodes=new String[]{"CNY","USD","JPY","EUR","GBP","CHF","CAD","AUD","NZD","ZAR","HKD"};

    public static final ArrayList getRatesCache(){
            return ratesCache;
        }

    public static final String[] getCurrencyCodes(){
        return currencyCodes;
    }

    public static final class Companion{
        private Companion(){
        }

        public Companion(DefaultConstructorMarker marker){
            this();
        }

        // fills the cache with all supported currencies on first use
        private final ArrayList<Json> buildRateList(){
            // A non-empty cache is returned as is, so the entries below are added only once; a
            // cache emptied by a caller would be filled again.
            if(!(getRatesCache().isEmpty())){
                return getRatesCache();
            }
            // USD comes first and the rest follow alphabetically; this order carries into getRates
            // and into the normal group of getGroupedRates, neither of which re-sorts it.
            getRatesCache().add(Json.Companion.of("enname","USD","name", AppUtils.helpers.resolveString(R.string.rate_currency_item_usd)));
            getRatesCache().add(Json.Companion.of("enname","AED","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_aed)));
            getRatesCache().add(Json.Companion.of("enname","AUD","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_aud)));
            getRatesCache().add(Json.Companion.of("enname","BRL","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_brl)));
            getRatesCache().add(Json.Companion.of("enname","CAD","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_cad)));
            getRatesCache().add(Json.Companion.of("enname","CHF","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_chf)));
            getRatesCache().add(Json.Companion.of("enname","CNY","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_cny)));
            getRatesCache().add(Json.Companion.of("enname","CZK","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_czk)));
            getRatesCache().add(Json.Companion.of("enname","DKK","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_dkk)));
            getRatesCache().add(Json.Companion.of("enname","EUR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_eur)));
            getRatesCache().add(Json.Companion.of("enname","GBP","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_gbp)));
            getRatesCache().add(Json.Companion.of("enname","HKD","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_hkd)));
            getRatesCache().add(Json.Companion.of("enname","IDR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_idr)));
            getRatesCache().add(Json.Companion.of("enname","INR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_inr)));
            getRatesCache().add(Json.Companion.of("enname","ISK","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_isk)));
            getRatesCache().add(Json.Companion.of("enname","JPY","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_jpy)));
            getRatesCache().add(Json.Companion.of("enname","KRW","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_krw)));
            getRatesCache().add(Json.Companion.of("enname","KZT","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_kzt)));
            getRatesCache().add(Json.Companion.of("enname","LKR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_lkr)));
            getRatesCache().add(Json.Companion.of("enname","MOP","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_mop)));
            getRatesCache().add(Json.Companion.of("enname","MYR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_myr)));
            getRatesCache().add(Json.Companion.of("enname","NOK","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_nok)));
            getRatesCache().add(Json.Companion.of("enname","NPR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_npr)));
            getRatesCache().add(Json.Companion.of("enname","NZD","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_nzd)));
            getRatesCache().add(Json.Companion.of("enname","PHP","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_php)));
            getRatesCache().add(Json.Companion.of("enname","PLN","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_pln)));
            getRatesCache().add(Json.Companion.of("enname","QAR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_qar)));
            getRatesCache().add(Json.Companion.of("enname","RON","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_ron)));
            getRatesCache().add(Json.Companion.of("enname","RUB","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_rub)));
            getRatesCache().add(Json.Companion.of("enname","SAR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_sar)));
            getRatesCache().add(Json.Companion.of("enname","SEK","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_sek)));
            getRatesCache().add(Json.Companion.of("enname","SGD","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_sgd)));
            getRatesCache().add(Json.Companion.of("enname","THB","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_thb)));
            getRatesCache().add(Json.Companion.of("enname","TWD","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_twd)));
            getRatesCache().add(Json.Companion.of("enname","ZAR","name",AppUtils.helpers.resolveString(R.string.rate_currency_item_zar)));
            return getRatesCache();
        }

        private final String getDefaultRate(){
            // ensureRates treats an empty string here as no default yet.
            return KeyValueStore.Companion.get("rate_default");
        }

        // getRates with default arguments; bit 2 of mask means no excluded currency
        public static ArrayList getRatesDefault(Companion companion,boolean isOnlySelected,String exclude,int mask,Object marker){
            if((mask & 2)!=0){
                exclude="";
            }
            return companion.getRates(isOnlySelected,exclude);
        }

        // comma separated codes of the selected currencies except the given one
        private final String joinEnnamesExcept(String exclude){
            // Mask 2 makes getRatesDefault use an empty exclude, so this yields every selected
            // currency and the loop below does the excluding.
            Iterable selected=getRatesDefault(this,true,null,2,null);
            Collection destination=new ArrayList();
            for(Object elem:selected){
                if(!(Intrinsics.areEqual(((Json)elem).getString("enname"),exclude))){
                    destination.add(elem);
                }
            }
            // Joins with commas and no prefix or suffix; the -1 limit means no truncation, so
            // "..." is never appended. Example: selected USD, CNY, EUR with exclude CNY gives
            // "USD,EUR".
            return CollectionsKt.joinToString(destination,",","","",-1,"...",EnnameSelector.instance);
        }

        private final void selectDefaultRates(){
            // Marks each of the 11 normal-group currencies as selected; the other 24 flags are
            // left untouched.
            Iterator iterator=this.splitByGroup().getFirst().iterator();
            while(iterator.hasNext()){
                Json rate=(Json)iterator.next();
                RateRepository.instance.setRateSelected(rate.getString("enname"),true);
            }
            // The default is written last because ensureRates checks only it: if this step never
            // ran, seeding runs again and simply rewrites the same flags.
            this.setDefaultRate("CNY");
        }

        /**
         * Partitions the full catalogue, selected or not, by membership in currencyCodes, keeping
         * cache order in both lists: first holds the 11 normal currencies, second the other 24.
         * The lists are new on each call, so sorting them leaves the cache alone.
         */
        private final Pair<List<Json>,List<Json>> splitByGroup(){
            List normal=new ArrayList();
            List other=new ArrayList();
            for(Object el:getRatesDefault(this,false,null,2,null)){
                List next=ArraysKt.contains(RateRepository.getCurrencyCodes(),((Json)el).getString("enname"))?normal:other;
                next.add(el);
            }
            return new Pair(normal,other);
        }

        public final void ensureRates(){
            // Only an empty default triggers seeding, so once any default is stored, later calls
            // leave the selections as they are.
            if(getDefaultRate().length()==0){
                this.selectDefaultRates();
            }
        }

        public final ArrayList<Json> getGroupedRates(){
            // Header rows carry only groupname and rate rows carry enname and name, so the two
            // kinds differ by their keys.
            ArrayList result=new ArrayList();
            Pair<List<Json>,List<Json>> groups=this.splitByGroup();
            result.add(Json.Companion.of("groupname",AppUtils.helpers.resolveString(R.string.rate_currency_group_normal)));
            Iterator normalIterator=groups.getFirst().iterator();
            while(normalIterator.hasNext()){
                Json rate=(Json)normalIterator.next();
                result.add(rate);
            }
            // Only the other group is sorted by code; the normal group keeps cache order, so it
            // runs USD, AUD, CAD, CHF, CNY and so on, not the currencyCodes order.
            CollectionsKt.sortWith(groups.getSecond(),new NameComparator());
            String last="";
            Iterator otherIterator=groups.getSecond().iterator();
            while(otherIterator.hasNext()){
                Json it=(Json)otherIterator.next();

                String key=String.valueOf(it.getString("enname").charAt(0));
                if(!(Intrinsics.areEqual(last,key))){
                    result.add(Json.Companion.of("groupname",key));
                    last=key;
                }
                result.add(it);
            }
            return result;
        }

        public final ArrayList<Json> getRates(boolean isOnlySelected,String exclude){
            ArrayList rates=this.buildRateList();
            // The unfiltered case returns the cache itself.
            if(!isOnlySelected){
                return rates;
            }
            ArrayList filtered=new ArrayList();

            ArrayList selected=new ArrayList();
            // Selection is read from KeyValueStore on every call, one lookup per catalogue entry,
            // and the result keeps cache order.
            for(Object elem:getRatesCache()){
                if(RateRepository.instance.isRateSelected(((Json)elem).getString("enname"))){
                    selected.add(elem);
                }
            }

            Iterator iterator=selected.iterator();
            while(iterator.hasNext()){
                Json it=(Json)iterator.next();
                // areEqual is null-safe, so a null exclude removes nothing, and neither does the
                // empty string that getRatesDefault passes.
                if(!(Intrinsics.areEqual(it.getString("enname"),exclude))){
                    filtered.add(it);
                }
            }
            return filtered;
        }

        public final boolean isRateSelected(String enname){
            // The code is lower-cased for the key, so USD reads rate_select_usd, and false is
            // passed as the fallback.
            String key=("rate_select_"+enname.toLowerCase());
            return KeyValueStore.Companion.getBooleanDefault(KeyValueStore.Companion,key,false,2,null);
        }

        public final void loadRates(Function3<? super ArrayList<Json>,? super Json,? super Json,Unit> callback){
            // Example: with default CNY and the first-run selection, the fetch gets CNY and
            // "USD,AUD,CAD,CHF,EUR,GBP,HKD,JPY,NZD,ZAR", the other selected codes in cache order.
            String defaultEnname=this.getDefaultRate();
            String ennamesExcept=this.joinEnnamesExcept(defaultEnname);
            RateFetcher.Companion.fetchRates(true,defaultEnname,ennamesExcept,callback);
        }

        public final void setDefaultRate(String enname){
            KeyValueStore.Companion.putDefault(KeyValueStore.Companion,"rate_default",enname,0,4,null);
        }

        public final void setRateSelected(String enname, boolean isSelected){
            // This must lower-case the same way as isRateSelected, or writes and reads would use
            // different keys; the flag is stored as "1" or "0".
            String lower = enname.toLowerCase();
            String key=("rate_select_"+lower);
            KeyValueStore.Companion.putDefault(KeyValueStore.Companion,key,isSelected?"1":"0",0,4,null);
        }

    }
}
