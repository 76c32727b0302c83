/*
 * Shows the stored takes from the database in a list, sends a tapped row to the host activity, and
 * manages an edit mode with a two-tap delete per row. The adapter is built with this fragment, and
 * onClick handles both the edit toggle and the rows' delete button ids. The host must implement
 * OnTakeSelectedListener.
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
import dratebex.app.adapter.TakesAdapter;
import dratebex.app.database.model.Take;
import dratebex.app.iTalk24App;

import java.io.File;
import java.util.List;

public class TakesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private OnTakeSelectedListener listener;
    private ListView listView;
    /**
     * The current mode, exposed through getStatus. Every new view starts in VIEW, and onEditClick
     * switches it between VIEW and EDIT.
     */
    private Status status;
    Button btnEditTAMT;

    public enum Status {VIEW, EDIT}
    private TakesAdapter takesAdapter;
    /**
     * The row currently showing its delete button, so that at most one row shows it at a time.
     */
    private RelativeLayout relativeLayout = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnTakeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTakeSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_takes, null);

        listView = (ListView) view.findViewById(R.id.takesList);
        status = Status.VIEW;

        List<Take> list = ((iTalk24App) getActivity().getApplication()).getDataSource().takeDAO.getAllTakes();

        takesAdapter = new TakesAdapter(list, this);
        listView.setAdapter(takesAdapter);
        listView.setOnItemClickListener(this);

        btnEditTAMT = (Button) view.findViewById(R.id.btnEditTAMT);
        btnEditTAMT.setOnClickListener(this);

        return view;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Builds a new adapter from a fresh query instead of changing the old one. The current status
     * is left as it is.
     */
    public void updateData() {
        List<Take> list = ((iTalk24App) getActivity().getApplication()).getDataSource().takeDAO.getAllTakes();

        takesAdapter = new TakesAdapter(list, this);
        listView.setAdapter(takesAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEditTAMT:
                onEditClick();
                break;
            case R.id.btnDeleteYouSureLIT:
                onDeleteYouSureClick(v);
                break;
            case R.id.btnDeleteLIT:
                onDeleteClick(v);
                break;
            default:
                break;
        }
    }

    private void onEditClick() {
        // The label shows the action the next press will take: "done" while in edit mode, "edit"
        // while viewing.
        btnEditTAMT.setText(status == Status.VIEW ? getActivity().getResources().getString(R.string.btn_done) :
                getActivity().getResources().getString(R.string.btn_edit));
        status = status == Status.VIEW ? Status.EDIT : Status.VIEW;
        // Redraws the rows after the mode changes.
        takesAdapter.notifyDataSetChanged();
    }

    private void onDeleteYouSureClick(View v) {
        // The first tap on a row's confirm button puts the previously armed row back to showing
        // its duration, then arms this row by showing its delete button.
        if (relativeLayout != null) {
            relativeLayout.findViewById(R.id.btnDeleteLIT).setVisibility(View.GONE);
            relativeLayout.findViewById(R.id.tvDurationLIT).setVisibility(View.VISIBLE);
        }
        relativeLayout = (RelativeLayout) v.getParent();
        relativeLayout.findViewById(R.id.btnDeleteLIT).setVisibility(View.VISIBLE);
        relativeLayout.findViewById(R.id.tvDurationLIT).setVisibility(View.GONE);
    }

    private void onDeleteClick(View v) {
        // The delete button's tag must be the row position as an Integer; anything else fails on
        // this cast.
        int itemPos = (Integer) v.getTag();
        ((View) v.getParent()).findViewById(R.id.tvDurationLIT).setVisibility(View.VISIBLE);

        Take take = (Take) takesAdapter.getItem(itemPos);
        // The recording is removed from disk first, then from the adapter by position, then from
        // the database. The result of file.delete is not checked.
        File file = new File(NewMessageFragment.convertRelativeToAbsoluteFilename(take.getFilename()));
        file.delete();
        takesAdapter.delete(itemPos);
        ((iTalk24App) getActivity().getApplication()).getDataSource().takeDAO.deleteTake(take);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's Take is passed to the host whatever the current mode.
        listener.onTakeSelected((Take) takesAdapter.getItem(position));
    }

    public interface OnTakeSelectedListener {
        public void onTakeSelected(Take take);
    }
}
