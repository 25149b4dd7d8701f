/*
 * Wraps a row view and adds no fields or binding, so the view shows exactly as inflated.
 */
package chat.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
