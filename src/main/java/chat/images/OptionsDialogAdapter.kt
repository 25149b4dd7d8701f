/*
 * Keeps an append-only list of options for a RecyclerView. addOption appends and notifies, and
 * each row's click is resolved to its current position at tap time before it reaches the listener.
 */
package chat.images

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import common.UiUtils
import hg.OptionItem

/** The rows (icon and title) of the chat's options dialog; a tap reports the row's position. */
class OptionsDialogAdapter : RecyclerView.Adapter<OptionsDialogAdapter.OptionHolder>() {

    private val options = ArrayList<OptionItem>()
    /**
     * Null until set, so taps before then are ignored.
     */
    private var onOptionClick: ((Int) -> Unit)? = null

    fun addOption(option: OptionItem) {
        options.add(option)
        // The new option sits at the last index, so the third one added notifies position 2.
        notifyItemInserted(options.size - 1)
    }

    fun setOnOptionClickListener(listener: (Int) -> Unit) {
        onOptionClick = listener
    }

    fun getItem(position: Int): OptionItem = options[position]

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder =
        OptionHolder(LayoutInflater.from(parent.context).inflate(R.layout.siq_item_option, parent, false))

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = options[position]
        holder.icon.setImageResource(option.iconRes)
        holder.title.text = option.title
        holder.title.typeface = UiUtils.getRegularTypeface()
        holder.itemView.setOnClickListener {
            // Read at tap time because the holder may have been rebound or moved since binding.
            // NO_POSITION, during a pending update or after detaching, drops the tap.
            val current = holder.bindingAdapterPosition
            if (current != RecyclerView.NO_POSITION) onOptionClick?.invoke(current)
        }
    }

    class OptionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.siq_option_icon)
        val title: TextView = itemView.findViewById(R.id.siq_option_title)
    }
}
