/*
 * Lists LibraryInfo entries with one row each, showing the name, URL and license. The list is the
 * caller's own, getItem returns the entry at a position, and the position doubles as the item id.
 */
package tech.dalsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tech.dalsalor.android.R;
import tech.dalsalor.android.models.LibraryInfo;

/**
 * LibraryAdapter
 *
 */
public class LibraryAdapter extends BaseAdapter {

    private static final String TAG = LibraryAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Held by reference, so the row count follows the caller's list.
     */
    private final ArrayList<LibraryInfo> libraries;

    public LibraryAdapter(Context context, ArrayList<LibraryInfo> libraries) {

        this.context = context;
        this.libraries = libraries;

    }

    @Override
    public int getCount() {

        return libraries.size();

    }

    @Override
    public Object getItem(int position) {

        return libraries.get(position);

    }

    @Override
    public long getItemId(int position) {

        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater;

        // A row is inflated only when there is no recycled view to reuse.
        if(convertView == null) {

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) convertView = inflater.inflate(R.layout.item_library, parent, false);

        }

        assert convertView != null;
        TextView name = convertView.findViewById(R.id.item_library_text_view_name);
        TextView url = convertView.findViewById(R.id.item_library_text_view_url);
        TextView license = convertView.findViewById(R.id.item_library_text_view_license);

        // All three texts are set on every bind, so a recycled row never keeps text from an
        // earlier entry.
        name.setText(libraries.get(position).getName());
        url.setText(libraries.get(position).getUrl());
        license.setText(libraries.get(position).getLicense());

        return convertView;
    }
}
