/*
 * Binds recorded takes to list rows, with the fragment supplying the inflater context, the strings
 * and the click handling. A row shows the recording time, the duration in minutes and seconds, and
 * a marker for takes not yet sent. Outside VIEW status it also shows delete controls, and their
 * clicks go back to the fragment.
 */
package dratebex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import dratebex.app.R;
import dratebex.app.database.model.Take;
import dratebex.app.ui.fragment.TakesFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakesAdapter extends BaseAdapter {
	List<Take> data;
	TakesFragment takesFragment;

	public TakesAdapter(List<Take> data, TakesFragment takesFragment) {
		this.data = data;
		this.takesFragment=takesFragment;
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
			convertView = LayoutInflater.from(takesFragment.getActivity()).inflate(R.layout.list_item_take, null);
			holder.deleteYouSure = (ImageButton)convertView.findViewById(R.id.btnDeleteYouSureLIT);
			holder.notSended= (ImageView)convertView.findViewById(R.id.ivMessageNotSended);
			holder.name = (TextView)convertView.findViewById(R.id.tvNameLIT);
			holder.duration= (TextView)convertView.findViewById(R.id.tvDurationLIT);
			holder.delete = (Button)convertView.findViewById(R.id.btnDeleteLIT);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();

		}
		Take take = data.get(position);
		if (take != null && holder.name!=null) {
			// getTime is in seconds and is scaled to milliseconds before formatting.
			String time=new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(take.getTime()*1000L));
			holder.name.setText(time);
			
			// duration is in milliseconds. For 125000 the minute part is 2 and the second part is
			// 5, giving "02 <minutes> 05 <seconds>". For 45000 the minute part is 0 and is
			// dropped, giving "45 <seconds>".
			long duration=take.getDuration();
			String durationFormated="";
			if(duration/1000L/60L>0L)
				durationFormated+=String.format("%02d %s ", duration/1000L/60L, takesFragment.getString(R.string.minutes));
			durationFormated+=String.format("%02d %s", duration/1000L%60L, takesFragment.getString(R.string.seconds));
			holder.duration.setText(durationFormated);
			// INVISIBLE rather than GONE keeps the marker's space, so sent and unsent rows line
			// up.
			holder.notSended.setVisibility(take.isSended()?View.INVISIBLE:View.VISIBLE);
			// In edit status the confirm button is shown, and the delete button is hidden and
			// tagged with its position for the fragment's listener. Only the VIEW branch forces
			// the duration visible; the edit branch leaves its visibility as it was.
			if(takesFragment.getStatus()==TakesFragment.Status.VIEW){
				holder.deleteYouSure.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);
				holder.duration.setVisibility(View.VISIBLE);
			}else{
				holder.deleteYouSure.setVisibility(View.VISIBLE);
				holder.deleteYouSure.setOnClickListener(takesFragment);
				holder.delete.setTag(position);
				holder.delete.setOnClickListener(takesFragment);
				holder.delete.setVisibility(View.GONE);	
			}
			
		}
		return convertView;
	}
	/**
	 * The list is held by reference, so this also removes the take from the caller's list. It then
	 * rebinds the rows so their position tags stay current.
	 */
	public void delete(int position){
		data.remove(position);
		notifyDataSetChanged();
	}
	static class ViewHolder {
		public TextView name;
		public Button delete;
		public ImageButton deleteYouSure;
		public ImageView notSended;
        public TextView duration;
	}

}
