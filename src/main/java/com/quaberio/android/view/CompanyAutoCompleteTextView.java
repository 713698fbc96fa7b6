/*
 * Provides a text field that looks up companies by alias over the network after each typed
 * character and shows the matches in its dropdown. The adapter's filter runs the lookup in
 * performFiltering, off the UI thread, and publishResults refills the adapter on the UI thread. An
 * empty result becomes one placeholder item, which getView draws as a no-results row. When a
 * lookup fails, a toast is shown and the list is left cleared.
 */
package com.quaberio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.R;
import com.quaberio.android.network.QuaberioInterface;
import com.quaberio.android.network.model.Company;

import java.util.List;

import retrofit.RetrofitError;

public class CompanyAutoCompleteTextView extends AutoCompleteTextView {
  /**
   * Created during field initialisation, which runs after the superclass constructor, so
   * getContext() already returns the context that was passed in.
   */
  ArrayAdapter<Company> companiesAdapter = new AutoCompleteCompanyAdapter(getContext());

  public CompanyAutoCompleteTextView(Context context) {
    super(context);
    init();
  }

  public CompanyAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CompanyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setAdapter(companiesAdapter);
    // A threshold of 1 starts a lookup as soon as one character has been typed.
    setThreshold(1);
  }

  public class AutoCompleteCompanyAdapter extends ArrayAdapter<Company> {
    private CustomFilter _customFilter = null;

    public AutoCompleteCompanyAdapter(Context context) {
      super(context, R.layout.company_autocomplete_item);
    }

    @Override
    public Filter getFilter() {
      // Built once and then reused, so every query goes through the same Filter instance.
      if (_customFilter == null) {
        _customFilter = new CustomFilter();
      }
      return _customFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      Company company = getItem(position);
      // A recycled row is used only if it has the layout this item needs.
      if (v == null || (v.findViewById(R.id.companyName) != null) != (company != null && company.isValid())) {
        // For example, a recycled no-results row has no companyName view, so reusing it for a
        // valid company would leave the name blank. The mismatch forces a fresh inflate.
        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (company != null && company.isValid()) {
          v = inflater.inflate(R.layout.company_autocomplete_item, null);
        } else {
          v = inflater.inflate(R.layout.company_autocomplete_item_noresults, null);
        }
      }
      if (company != null && company.isValid()) {
        TextView companyName = (TextView) v.findViewById(R.id.companyName);
        if (companyName != null) {
          companyName.setText(company.alias);
        }
      }

      return v;
    }

    public class CustomFilter extends Filter {
      @Override
      protected FilterResults performFiltering(CharSequence query) {
        FilterResults fr = null;
        if (query != null) {
          try {
            // Runs on the filter's worker thread, so the blocking network call does not stall the
            // UI.
            QuaberioInterface ct = new QuaberioInterface();
            List<Company> result = ct.findCompany(query.toString());
            if (result != null) {
              fr = new FilterResults();
              fr.values = result;
              fr.count = result.size();
            }
          } catch (Exception e) {
            try {
              // If the exception is not a RetrofitError, this cast throws, and the inner catch
              // shows the generic error message instead.
              RetrofitError rerror = (RetrofitError) e;
              if (rerror.isNetworkError()) {
                App.makeToast(App.getContext().getResources().getString(R.string.no_internet_msg));
              } else {
                App.makeToast(App.getContext().getResources()
                    .getString(R.string.unknown_error_msg));
              }
            } catch (Exception e2) {
              App.makeToast(App.getContext().getResources().getString(R.string.unknown_error_msg));
            }
          }
        }
        // Stays null when the query is null, the call fails or the call returns null, and
        // publishResults then invalidates the dropdown.
        return fr;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence query, FilterResults results) {
        // Clears first, so items from the previous query are removed before the new ones are
        // added.
        clear();
        if (results != null && results.values != null) {
          List<Company> companies = (List<Company>) results.values;
          for (Company company : companies) {
            add(company);
          }
          if (companies.size() > 0) {
            notifyDataSetChanged();
            return;
          } else {
            // An empty, invalid company shows the "no results" row
            add(new Company());
            notifyDataSetChanged();
            return;
          }
        }
        // Reached when the lookup failed, so the dropdown is invalidated rather than refreshed.
        notifyDataSetInvalidated();
      }
    }
  }
}
