/*
 * Stores calculator history rows of command line, result and time in the history table, with each
 * statement's values bound as parameters. saveHistory deletes any row with the same command line
 * before inserting, so saving an expression again leaves one row for it. getHistory returns up to
 * 200 rows, highest id first; the limit caps only the read, not what is kept.
 */
package app.rate;

import app.common.AppUtils;
import app.common.Database;
import app.common.Json;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;

public final class HistoryRepository{

    public static final Companion instance=new Companion(null);

    public static final class Companion{
        private Companion(){
        }

        public Companion(DefaultConstructorMarker marker){
            this();
        }

        public final void saveHistory(String cmdline,String result){
            Database.Companion.exec("delete from history where cmdline=?",new String[]{cmdline});
            Database.Companion.exec("insert into history (cmdline,result,addtime) values (?,?,?)",
                    new String[]{cmdline,result,AppUtils.helpers.formatTimeOffset(0L)});
        }

        public final void clearHistory(){
            Database.Companion.execDefault(Database.Companion,"delete from history",null,2,null);
        }
        public final void deleteHistory(String id){
            Database.Companion.exec("delete from history where id=?",new String[]{id});
        }
        public final ArrayList<Json> getHistory(){
            return Database.Companion.queryDefault(Database.Companion,"select id,cmdline,result,addtime from history order by "+"id desc limit 200",null,2,null);
        }
    }
}
