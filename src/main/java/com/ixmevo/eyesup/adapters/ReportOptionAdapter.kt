/*
 * Shows report options as checkbox rows, with at most one selected at a time. bindOption draws
 * each row's checkbox from whether its option equals selectedOption. It also stores the option in
 * the row view's tag and makes the adapter the row's click listener. onClick toggles
 * selectedOption and asks RecyclerView to redraw the old and new rows. It then passes the new
 * selection, or null when cleared, to the OptionSelectedListener.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.data.ReportOption

class ReportOptionAdapter(context: Context, private val listener: OptionSelectedListener):  ClickDebounceAdapter<RecyclerView.ViewHolder>(), View.OnClickListener{

    interface OptionSelectedListener {
        fun onOptionSelected(option: ReportOption?)
    }
    class OptionViewHolder(view: View): RecyclerView.ViewHolder(view)  {

        internal val checkImage = itemView.findViewById<ImageView>(R.id.checkImage)
        internal val optionText = itemView.findViewById<TextView>(R.id.optionText)
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * Assigning a new list triggers no redraw and leaves selectedOption as it was.
     */
    var options: MutableList<ReportOption> = mutableListOf()
    var selectedOption: ReportOption? = null
        private set

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createOptionViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindOption(holder as ReportOptionAdapter.OptionViewHolder, position)
    }

    private fun bindOption(holder: OptionViewHolder, position: Int) {
        val option = options[position]

        // Equality decides the box, so onClick only needs to redraw the rows whose match with
        // selectedOption changed.
        val checkResource = if (selectedOption == option) R.drawable.active_checkbox else R.drawable.inactive_checkbox
        holder.checkImage.setImageResource(checkResource)
        holder.optionText.text = option.text
        holder.checkImage.tag = option
        holder.itemView.tag = option
        holder.itemView.setOnClickListener(this)
    }

    fun createOptionViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = inflater.inflate(R.layout.row_report_option, parent, false)
        return OptionViewHolder(view)
    }

    override fun onClick(v: View?) {
        //check click debounce
        if (!isClickAllowed()) {
            return
        }

        // Example: with options [A, B, C] and A selected, tapping C redraws rows 0 and 2 and
        // reports C. Tapping C again clears the selection, redraws row 2 and reports null.
        val option: ReportOption = v?.tag as? ReportOption ?: return
        val position = options.indexOf(option)
        if (selectedOption == option) {
            //unselect
            selectedOption = null
        } else {
            //add selection
            val oldPosition = options.indexOf(selectedOption)
            selectedOption?.let { notifyItemChanged(oldPosition) }
            selectedOption = option
        }
        notifyItemChanged(position)
        listener.onOptionSelected(selectedOption)
    }

}
