/*
 * Shows contacts in a list and narrows them by a text query. The adapter keeps the caller's full
 * list and its own filtered copy, which every list callback reads; search rebuilds the copy, and
 * notifyDataSetChanged recopies the full list into it whenever no query is active.
 */
package dratebex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dratebex.app.R;
import dratebex.app.ui.activity.SelectEmailActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {
	/**
	 * data is held by reference to the caller's list; searchData belongs to the adapter and holds
	 * the rows currently shown.
	 */
	private List<SelectEmailActivity.Contact> data,searchData;
	private Context context;
	private String search;
	
	public ContactsAdapter(List<SelectEmailActivity.Contact> data, Context context) {
		this.data = data;
		this.searchData=new ArrayList<SelectEmailActivity.Contact>(data);
		this.context = context;
	}
	public void search(String search){
		this.search=search;
		searchData.clear();
		// A blank or whitespace-only query shows every contact again and leaves isSearching false.
		if(search.trim().equalsIgnoreCase("")){
			searchData.addAll(data);
		}else{
			for(SelectEmailActivity.Contact contact : data){
				// Matching is a case-sensitive substring test on email or name, so the query "ann"
				// matches the name "Joanna" but not "Ann".
				if(contact.getEmail().contains(search) || contact.getName().contains(search)){
					searchData.add(contact);
				}
			}
		}
		notifyDataSetChanged();
	}
	public boolean isSearching(){
		return search!=null && !search.trim().equalsIgnoreCase("");
	}

	@Override
	public int getCount() {
		return searchData.size();
	}

	@Override
	public Object getItem(int position) {
		return searchData.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	/**
	 * While no query is active, the shown rows are recopied from data, so a caller that edits data
	 * and then calls this sees the change. During a search the filtered rows stay as they were
	 * until search runs again.
	 */
	@Override
	public void notifyDataSetChanged() {
		if(!isSearching()){
			searchData.clear();
			searchData.addAll(data);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
  			holder = new ViewHolder();
  			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_contact, null);
  			holder.name = (TextView)convertView.findViewById(R.id.tvNameLIC);
  			holder.email = (TextView)convertView.findViewById(R.id.tvEmailLIC);
  			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		SelectEmailActivity.Contact contact = searchData.get(position);
		if (contact != null && holder.name!=null) {
			holder.name.setText(contact.getName());
			holder.email.setText(contact.getEmail());
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView name;
		public TextView email;
		
	}

}
