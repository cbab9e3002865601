/*
 * Adapts two parallel arrays to list rows: the names set the row count through the base
 * ArrayAdapter, and getView fills each list_cell row's title and value from the same index, so the
 * values array must be at least as long as the names array.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ListAdapter extends ArrayAdapter<String>
{
    private final Activity context;
    private final String[] itemName;
    private final String[] itemValue;

    public ListAdapter(Activity context, String[] itemName, String[] itemValue)
    {
        super(context, R.layout.list_cell, itemName);

        this.context = context;
        this.itemName = itemName;
        this.itemValue = itemValue;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call; the recycled view passed in is not reused.
        View rowView = inflater.inflate(R.layout.list_cell, null, true);

        TextView txtTitle = rowView.findViewById(R.id.title);
        TextView txtValue = rowView.findViewById(R.id.value);

        txtTitle.setText(itemName[position]);
        txtValue.setText(itemValue[position]);

        return rowView;
    }
}
