/*
 * Binds stored messages to list rows, with the owning fragment supplying the inflater context, the
 * strings and the click handling. Each row shows the recipient or the message link, the send time
 * and target app, and any notes. Outside VIEW status it also shows delete controls, and their
 * clicks go back to the fragment.
 */
package dratebex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import dratebex.app.R;
import dratebex.app.database.model.Message;
import dratebex.app.ui.fragment.MessagesFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessagesAdapter extends BaseAdapter {
	/**
	 * Held by reference, so delete also removes the entry from the caller's list.
	 */
	List<Message> data;
	MessagesFragment messagesFragment;

	public MessagesAdapter(List<Message> data, MessagesFragment messagesFragment) {
		this.data = data;
		this.messagesFragment=messagesFragment;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(messagesFragment.getActivity()).inflate(R.layout.list_item_message, null);
			holder.deleteYouSure = (ImageButton)convertView.findViewById(R.id.btnDeleteYouSureLIM);
			holder.upper = (TextView)convertView.findViewById(R.id.tvUpperLine);
			holder.bottom = (TextView)convertView.findViewById(R.id.tvBottomLine);
			holder.notes = (TextView)convertView.findViewById(R.id.tvNotesLIM);
			holder.delete = (Button)convertView.findViewById(R.id.btnDeleteLIM);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();

		}
		Message message = data.get(position);
		if (message != null && holder.upper!=null) {
			// If either the name or the email is missing, the row shows the message hash instead.
			if(message.getName()==null || message.getEmail()==null){
				holder.upper.setText("Link: "+message.getMessageHash());
			}else{
				holder.upper.setText(message.getName()+" ("+message.getEmail()+")");
			}
			// getTime is in seconds; the 1000L factor turns it into milliseconds using long
			// arithmetic, so 90 becomes 90000.
			String time = new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(message.getTime()*1000L));
			holder.bottom.setText(time+(message.getApp()==null?"":" "+messagesFragment.getString(R.string.send_to)+" "+message.getApp()));
			
			String notes=message.getNotes();
			// Visibility is set on every bind because a recycled row may still carry the state of
			// another message.
			holder.notes.setVisibility(notes!=null?View.VISIBLE:View.GONE);
			if(notes!=null)
				holder.notes.setText(notes);
			
			
			// In edit status the confirm button is shown and the delete button starts hidden. The
			// delete button carries its row position as a tag, so the single fragment listener can
			// tell which row was clicked.
			if(messagesFragment.getStatus()==MessagesFragment.Status.VIEW){
				holder.deleteYouSure.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);
			}else{
				holder.deleteYouSure.setVisibility(View.VISIBLE);
				holder.deleteYouSure.setOnClickListener(messagesFragment);
				holder.delete.setTag(position);
				holder.delete.setOnClickListener(messagesFragment);
				holder.delete.setVisibility(View.GONE);	
			}
			
		}
		return convertView;
	}
	/**
	 * Later rows move up by one index; notifying rebinds them so their delete tags get the new
	 * positions.
	 */
	public void delete(int position){
		data.remove(position);
		notifyDataSetChanged();
	}
	static class ViewHolder {
		public TextView upper;
		public TextView bottom;
		public ImageButton deleteYouSure;
		public Button delete;
		public TextView notes;
	}

}
