/*
 * Backs a list widget whose rows show each employee's name and whether a card is registered.
 * setEmployees replaces the whole list and triggers a redraw. getView then creates or reuses a
 * row, keeps its ViewHolder in the root view's tag, and binds the employee to it. The row's
 * register button is routed to the parent AdapterView's item click, so pressing the button acts
 * like selecting the row.
 */
package com.valravik.arrow_puncher.list

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import com.valravik.arrow_puncher.R
import com.valravik.arrow_puncher.databinding.ListrowEmployeeBinding
import com.valravik.arrow_puncher.server.internal.ServerAPI.RegistrationEmployeeData

class EmployeeAdapter(context: Context) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)
    private val items = mutableListOf<RegistrationEmployeeData>()

    @SuppressLint("NotifyDataSetChanged")
    fun setEmployees(employees: Array<RegistrationEmployeeData>) {
        items.clear()
        items.addAll(employees)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): RegistrationEmployeeData = items[position]
    override fun getCount(): Int = items.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder = if (convertView == null) {
            ViewHolder(ListrowEmployeeBinding.inflate(layoutInflater, parent, false))
        }
        else {
            // Reused rows must carry the holder that was stored on the next line when they were
            // first created. A row view without it throws.
            convertView.tag as? ViewHolder ?: throw Exception("convertView has no tag")
        }
        holder.binding.root.tag = holder
        // This is null when the parent is not an AdapterView, and then the button click does
        // nothing.
        val parentAdapterView = parent as? AdapterView<*>
        holder.setItem(getItem(position)) {
            parentAdapterView?.performItemClick(holder.binding.root, position, getItemId(position))
        }
        return holder.binding.root
    }

    /**
     * The position is used as the id, so ids stay stable only until setEmployees replaces the
     * list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    private class ViewHolder(
        val binding: ListrowEmployeeBinding
    ) {
        private val textViewName = binding.textviewName
        private val textViewRegisterState = binding.textviewRegisterState
        private val buttonRegister = binding.buttonRegister

        fun setItem(item: RegistrationEmployeeData, onItemClick: () -> Unit) {
            textViewName.text = item.employee_name
            textViewRegisterState.setText(if(item.card) R.string.card_registered else R.string.card_unregistered)
            buttonRegister.setImageResource(if(item.card) R.drawable.button_registered else R.drawable.button_unregistered)
            buttonRegister.setOnClickListener { onItemClick() }
        }
    }

}
