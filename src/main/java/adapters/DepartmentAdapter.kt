/*
 * Backs a list view with a fixed list of departments. getView reuses convertView when one is
 * given, so every field it sets must be set again on each call.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.Department
import common.UiUtils

/** The rows of the department picker: each department's name, dimmed while nobody in it is online. */
class DepartmentAdapter(private val activity: Activity?, private val departments: List<Department>) : BaseAdapter() {

    override fun getCount(): Int = departments.size

    override fun getItem(position: Int): Department = departments[position]

    /**
     * Ids are just positions, so an id names a row, not a department.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity ?: parent.context).inflate(R.layout.siq_item_department, parent, false)
        val department = departments[position]
        val name = view.findViewById<TextView>(R.id.siq_department_name)
        name.text = department.name
        name.typeface = UiUtils.getRegularTypeface()
        // Alpha is set in both cases because a reused row may still carry 0.5 from an unavailable
        // department.
        name.alpha = if (department.isAvailable) 1f else 0.5f
        return view
    }
}
