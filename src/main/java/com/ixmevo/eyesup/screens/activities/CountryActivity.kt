/*
 * Shows a searchable list of countries, loaded by CountryCodePresenter and reported back through
 * the CountryListView callbacks (showLoading, onCountriesLoaded, showEmpty and the connection
 * calls). Text typed in the search box is passed to the adapter's filter, and a tap on a row comes
 * back through onCountryCodeSelected, which returns RESULT_OK and closes the screen. The presenter
 * is created and started in onCreate, then registered only between onStart and onStop.
 */
package com.ixmevo.eyesup.screens.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.CountryCodeAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.models.data.CountryCode
import com.ixmevo.eyesup.presenters.CountryCodePresenter
import com.ixmevo.eyesup.screens.views.CountryListView

/**
 * Country picker for the mobile number (VerifyMobileActivity, request 506): the server's countries,
 * filtered as the user types. The picked country goes back under "callingCode"; it carries the
 * country's short name, which the caller's presenter resolves to the country (loadCountryCode).
 */
class CountryActivity : BaseActivity(), CountryListView, CountryCodeAdapter.CountryCodeListener {

    /**
     * Set in onCreate, which runs before onStart and onStop, so register and unregister always
     * find it initialized.
     */
    private lateinit var presenter: CountryCodePresenter
    private lateinit var adapter: CountryCodeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country)
        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(this)

        // The activity implements CountryCodeAdapter.CountryCodeListener, which is how a tapped
        // row reaches onCountryCodeSelected.
        adapter = CountryCodeAdapter(this, this)
        val recycler = findViewById<RecyclerView>(R.id.countryRecycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each edit re-filters through the adapter's Filter, which does the filtering off
                // the main thread, so the list updates a moment after the keystroke.
                adapter.filter.filter(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The presenter receives this screen's lifecycle, alongside the view, when it is created.
        presenter = CountryCodePresenter(this, lifecycle)
        presenter.start()
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so the presenter is only registered while the screen
        // is visible.
        presenter.register()
    }

    override fun onStop() {
        super.onStop()
        presenter.unregister()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.toolbarLeftButton) {
            onBackPressed()
        } else {
            super.onClick(v)
        }
    }

    override fun onCountryCodeSelected(countryCode: CountryCode) {
        val data = Intent()
        data.putExtra("callingCode", countryCode.shortName)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onCountriesLoaded(countryCodes: List<CountryCode>?) {
        // A null result is treated as an empty list, so the empty message is shown and the adapter
        // is cleared rather than left holding old rows.
        val countries = countryCodes.orEmpty()
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<TextView>(R.id.emptyText).visibility = if (countries.isEmpty()) View.VISIBLE else View.GONE
        // This replaces the whole list; with an empty query the filter call below is skipped and
        // every country stays visible.
        adapter.setCountryCodes(countries)
        // A query typed while the list loaded still applies to the new list.
        val query = findViewById<EditText>(R.id.searchEditText).text
        if (query.isNotEmpty()) adapter.filter.filter(query)
    }

    override fun showLoading() {
        // Loading hides the empty message first, so the spinner and the message never show
        // together.
        findViewById<TextView>(R.id.emptyText).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun showEmpty() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<TextView>(R.id.emptyText).visibility = View.VISIBLE
    }

    override fun showConnected() {
        // The BaseActivity overload takes the CoordinatorLayout that hosts the connection message.
        showConnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    override fun showDisconnected() {
        showDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }
}
