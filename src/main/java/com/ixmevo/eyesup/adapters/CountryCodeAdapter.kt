/*
 * Lists CountryCode entries in a RecyclerView, filters them by name or either short name, and
 * reports a tapped entry to a CountryCodeListener. setCountryCodes fills both the full list and
 * the displayed list. getFilter narrows the displayed list from the full one, and each bind
 * attaches a click listener for that row's entry.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.haipq.android.flagkit.FlagImageView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.data.CountryCode

class CountryCodeAdapter(context: Context, val listener: CountryCodeListener?) : ClickDebounceAdapter<CountryCodeAdapter.CountryViewHolder>(), Filterable {

    /**
     * Holds the full list that filtering searches. filteredCountryCodes is what getItemCount and
     * binding read.
     */
    private var countryCodes : MutableList<CountryCode> = ArrayList()
    private var filteredCountryCodes : MutableList<CountryCode> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        return createCountryViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        bindCountryCode(holder, position)
    }

    override fun getItemCount(): Int {
        return filteredCountryCodes.size
    }

    /**
     * A new click listener is attached on each bind and captures this position's CountryCode, so a
     * recycled row reports the entry it now shows. The callback runs only when isClickAllowed()
     * returns true.
     */
    fun bindCountryCode(holder: CountryViewHolder, i: Int) {
        val countryCode = filteredCountryCodes[i]

        holder.countryNameView.text = countryCode.name
        holder.countryCodeView.text = countryCode.callingCode
        holder.flagView.setCountryCode(countryCode.shortName)

        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if(isClickAllowed()) {
                    listener?.onCountryCodeSelected(countryCode)
                }
            }
        })
    }

    /**
     * Each list gets its own copy of the input, so later changes to the caller's list do not reach
     * the adapter, and any earlier filter result is dropped.
     */
    fun setCountryCodes(listCountryCode: List<CountryCode>) {
        countryCodes = ArrayList(listCountryCode)
        filteredCountryCodes = ArrayList(listCountryCode)
        notifyDataSetChanged()
    }

    fun createCountryViewHolder(parent: ViewGroup, i: Int): CountryViewHolder {
        val view = inflater.inflate(R.layout.item_country_code, parent, false)
        return CountryViewHolder(view)
    }

    override fun getFilter(): Filter {
        return object: Filter() {
            /**
             * The local filteredCountryCodes shadows the field, which stays unchanged until
             * publishResults. A non-empty query is upper-cased and matched as a substring of name,
             * then shortName, then shortName2. The else-if chain adds each entry at most once, so
             * "us" becomes "US" and matches "Australia" by name alone.
             */
            override fun performFiltering(query: CharSequence?): Filter.FilterResults {
                val filterResults = Filter.FilterResults()

                if (query != null && query.isNotEmpty()) {
                    val queryString = query.toString().toUpperCase()

                    val filteredCountryCodes = ArrayList<CountryCode>()
                    for (countryCode in countryCodes) {
                        if(countryCode.name?.toUpperCase()?.contains(queryString) ?: false) {
                            filteredCountryCodes.add(countryCode)
                        } else if (countryCode.shortName?.toUpperCase()?.contains(queryString) ?: false) {
                            filteredCountryCodes.add(countryCode)
                        } else if (countryCode.shortName2?.toUpperCase()?.contains(queryString) ?: false) {
                            filteredCountryCodes.add(countryCode)
                        }
                    }
                    filterResults.count = filteredCountryCodes.size
                    filterResults.values = filteredCountryCodes
                } else {
                    // A null or empty query returns the full list object itself.
                    filterResults.count = countryCodes.size
                    filterResults.values = countryCodes
                }

                return filterResults
            }

            /**
             * The result is assigned without copying, so after an empty query both fields point to
             * the same list object until setCountryCodes replaces them.
             */
            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
                if(results.values != null) {
                    filteredCountryCodes = results.values as MutableList<CountryCode>
                    notifyDataSetChanged()
                }
            }
        }
    }


    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val countryNameView: TextView = itemView.findViewById(R.id.countryName)
        val countryCodeView: TextView = itemView.findViewById(R.id.countryCode)
        val flagView: FlagImageView = itemView.findViewById(R.id.flagView)

    }

    interface CountryCodeListener {
        fun onCountryCodeSelected(countryCode: CountryCode)
    }

}
