/*
 * Binds a fixed array of salutation strings to a spinner through the stock ArrayAdapter, so no
 * getView override is needed and rows follow the array's order.
 */
package dratebex.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import dratebex.app.R;

/**
 * Salutation spinner rows: ArrayAdapter inflates salut_row for both the closed spinner and the
 * dropdown and writes each salutation into its tvEntry.
 */
public class SalutationAdapter extends ArrayAdapter<String> {
    public SalutationAdapter(Context context, String[] objects) {
        super(context, R.layout.salut_row, R.id.tvEntry, objects);
    }
}
