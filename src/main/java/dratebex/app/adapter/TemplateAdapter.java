/*
 * Shows template names through an ArrayAdapter, using one row layout for both the closed view and
 * the drop-down.
 */
package dratebex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dratebex.app.R;
import dratebex.app.database.model.Template;

import java.util.List;

public class TemplateAdapter extends ArrayAdapter<Template> {
    public TemplateAdapter(Context context, int resource) {
        super(context, resource);
    }

    public TemplateAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public TemplateAdapter(Context context, int resource, Template[] objects) {
        super(context, resource, objects);
    }

    public TemplateAdapter(Context context, int resource, int textViewResourceId, Template[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * The List constructors use the given list as the backing store. The array constructors wrap
     * the array in a fixed-size list, so add or remove on those adapters throws
     * UnsupportedOperationException.
     */
    public TemplateAdapter(Context context, int resource, List<Template> objects) {
        super(context, resource, objects);
    }

    public TemplateAdapter(Context context, int resource, int textViewResourceId, List<Template> objects) {
        super(context, resource, textViewResourceId, objects);
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
    /**
     * Both getView and getDropDownView route here, so every row is inflated from salut_row
     * whatever resource ids the constructors received. A recycled view reuses its holder, and a
     * null template leaves the view's previous text in place.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.salut_row, null);
            holder.tvEntry = (TextView)convertView.findViewById(R.id.tvEntry);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        Template template = getItem(position);
        if (template != null && holder.tvEntry!=null) {
            holder.tvEntry.setText(template.getName());
        }
        return convertView;
    }
    static class ViewHolder {
        public TextView tvEntry;
    }
}
