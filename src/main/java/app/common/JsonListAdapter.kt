/*
 * Shows a List of Json in an AdapterView. Each row's view comes from the supplied lambda, which
 * gets the recycled view and the row's Json, and each row's id is simply its position.
 */
package app.common

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class JsonListAdapter(private val list: List<Json>,
                      private val getView: (convertView: View?, json: Json) -> View
                      ) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(i: Int): Any = list[i]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getView.invoke(convertView, this.getItem(position) as Json)
    }

}
