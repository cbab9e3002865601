/*
 * Adapts three parallel arrays to list_cell_image rows: the names set the row count through the
 * base ArrayAdapter, and getView fills each row's title and value and picks its icon from the
 * matching imageType entry. All three arrays are read at the same index, so the values and types
 * must be at least as long as the names.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListImageAdapter extends ArrayAdapter<String>
{
    private final Activity context;
    private final String[] itemName;
    private final String[] itemValue;
    private final Integer[] imageType;

    public ListImageAdapter(Activity context, String[] itemName, String[] itemValue, Integer[] imageType)
    {
        super(context, R.layout.list_cell_image, itemName);

        this.context = context;
        this.itemName = itemName;
        this.itemValue = itemValue;
        this.imageType = imageType;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call; the recycled view passed in is not reused.
        View rowView = inflater.inflate(R.layout.list_cell_image, null, true);

        TextView txtTitle = rowView.findViewById(R.id.title);
        TextView txtValue = rowView.findViewById(R.id.value);
        ImageView imgView = rowView.findViewById(R.id.imageView);

        txtTitle.setText(itemName[position]);
        txtValue.setText(itemValue[position]);

        // The value -1 shows the minus icon and 1 shows the plus icon; any other value clears the
        // icon and gives a grey title at 16 sp.
        switch (imageType[position])
        {
            case -1: imgView.setImageResource(R.drawable.minus);
                break;

            case 1: imgView.setImageResource(R.drawable.plus);
                break;

            default: {
                imgView.setImageDrawable(null);
                txtTitle.setTextColor(Color.GRAY);
                txtTitle.setTextSize(16);
            }
                break;
        }

        return rowView;
    }
}
