/*
 * Lists the messages stored in the app database and passes a tapped message to the host activity
 * through OnMessageSelectedListener. The Edit button toggles a VIEW or EDIT status. The adapter
 * receives this fragment and can read the status through getStatus. Deleting takes two taps: the
 * first reveals a confirm button in that row, and the second removes the item from the adapter and
 * from the database.
 */
package dratebex.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import dratebex.app.R;
import dratebex.app.adapter.MessagesAdapter;
import dratebex.app.database.DataSource;
import dratebex.app.database.model.Message;
import dratebex.app.iTalk24App;

import java.util.List;

public class MessagesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * This is the row whose confirm-delete button is currently visible. Only one row shows it at a
	 * time.
	 */
	RelativeLayout relativeLayout = null;

	Button btnEditTAMM;

	private MessagesAdapter messagesAdapter;

	private ListView listView;

	private OnMessageSelectedListener listener;

	private Status status;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnMessageSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMessageSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_messages, null);
		listView = (ListView) v.findViewById(R.id.messagesList);
		status = Status.VIEW;
		// The status is set before updateData, because the adapter built there may ask for it.
		updateData();
		btnEditTAMM = (Button) v.findViewById(R.id.btnEditTAMM);
		btnEditTAMM.setOnClickListener(this);
		return v;
	}

	/**
	 * Rebuilds the adapter from a fresh query of all messages, so changes made elsewhere appear
	 * after a call.
	 */
	public void updateData() {
		DataSource dataSource = ((iTalk24App) getActivity().getApplication()).getDataSource();
		List<Message> list = dataSource.messageDAO.getAllMessages();
		messagesAdapter = new MessagesAdapter(list, this);
		listView.setAdapter(messagesAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnEditTAMM:
			onEditClick();
			break;
		case R.id.btnDeleteYouSureLIM:
			onDeleteYouSureClick(v);
			break;
		case R.id.btnDeleteLIM:
			onDeleteClick(v);
			break;
		}
	}

	public static enum Status {
		VIEW, EDIT
	}

	public Status getStatus() {
		return status;
	}

	private void onEditClick() {
		String btnText;
		switch (status) {
		case VIEW:
			// The button label names the mode the user can switch back to: leaving VIEW shows
			// Done, and leaving EDIT shows Edit.
			btnText = getActivity().getResources().getString(R.string.btn_done);
			break;
		case EDIT:
		default:
			btnText = getActivity().getResources().getString(R.string.btn_edit);
		}
		btnEditTAMM.setText(btnText);
		status = status == Status.VIEW ? Status.EDIT : Status.VIEW;
		// Redraws the rows so the adapter can render them in the new mode.
		messagesAdapter.notifyDataSetChanged();
	}

	private void onDeleteYouSureClick(View v) {
		if (relativeLayout != null) {
			// Hides the confirm button on the previously opened row before another row opens.
			relativeLayout.findViewById(R.id.btnDeleteLIM).setVisibility(View.GONE);
		}
		relativeLayout = (RelativeLayout) v.getParent();
		relativeLayout.findViewById(R.id.btnDeleteLIM).setVisibility(View.VISIBLE);

	}

	private void onDeleteClick(View v) {
		// The button's tag holds the list position. The item is read before the adapter removes
		// it, so the same Message can then be deleted from the database.
		int position = (Integer) v.getTag();
		Message message = (Message) messagesAdapter.getItem(position);
		messagesAdapter.delete(position);

		DataSource dataSource = ((iTalk24App) getActivity().getApplication()).getDataSource();
		dataSource.messageDAO.deleteMessage(message);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Message message = (Message) messagesAdapter.getItem(position);
		listener.onMessageSelected(message);
	}

	public interface OnMessageSelectedListener {
		public void onMessageSelected(Message message);
	}
}
