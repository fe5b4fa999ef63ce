/*
 * Binds a list of AlarmItem records to RecyclerView rows built from the view_alarm layout. Each
 * row shows the message, a short date or time label and an unread badge, and in edit mode a delete
 * icon. Callers fill the list through add, insert and clear and switch modes with setEdit. None of
 * these notify the RecyclerView, so the caller must request a refresh before a change appears. Row
 * taps and delete taps go to the listeners set through setRecycleViewListener and setEditListener,
 * and a tap is dropped while its listener is null.
 */
package net.melnetor.elan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.AlarmViewHolder> implements View.OnClickListener
{
	/**
	 * Row position maps directly to an index in this list, so its order is the display order.
	 */
	private ArrayList<AlarmItem> items = new ArrayList<AlarmItem>();

	private EditDeleteListener editListener = null;
	private RecycleClickCallback recycleListener = null;
	/**
	 * Read only in onBindViewHolder, so a change reaches rows only as they are rebound.
	 */
	private boolean editMode = false;

	public AlarmAdapter(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ElanUtils.changeFont(context);
	}

	@Override
	public AlarmAdapter.AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView adds the row view itself.
		View view_root = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_alarm, parent, false);
		AlarmViewHolder holder = new AlarmViewHolder(view_root);

		return holder;
	}

	@Override
	public void onBindViewHolder(AlarmAdapter.AlarmViewHolder holder, final int position)
	{
		// A failure while binding, such as a malformed date or a null read flag, is only printed,
		// so a reused holder can keep text from the row it showed before.
		try {
			final AlarmItem item = getItem(position);
			holder.messageText.setText(item.getMsg());

			// The date is split at spaces, and the first part is compared with today. For "D T", T
			// is shown when D is today and D is shown otherwise. A value with no space works for
			// other days but throws on dates[1] when it matches today.
			String[] dates = item.getDate().split(" ");

			Date today = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String todayStr = sdf.format(today);

			String time = "";
			if (dates[0].equals(todayStr)) {
				time = dates[1];
				holder.dateText.setText(time);
			} else {
				time = dates[0];
				holder.dateText.setText(time);
			}

			// Only the exact string "Y" hides the badge; the default "N" or any other value shows
			// it.
			if (item.getReadFlag().equals("Y")) {
				holder.newImage.setVisibility(View.GONE);
			} else {
				holder.newImage.setVisibility(View.VISIBLE);
			}

			if (editMode) {
				holder.rightLayout.setVisibility(View.GONE);
				holder.deleteImage.setVisibility(View.VISIBLE);
			} else {
				holder.rightLayout.setVisibility(View.VISIBLE);
				holder.deleteImage.setVisibility(View.GONE);
			}

			// Listeners are set again on every bind because holders are reused for other items;
			// each closure keeps the item bound this time.
			holder.deleteImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (editListener != null) {
						editListener.editClickDelete(item.getIdx(), item.getFuidx());
					}
				}
			});

			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (recycleListener != null) {
						// Reports the position captured at bind time, which stays right only until
						// the list changes and the row is rebound.
						recycleListener.recycleClickView(position);
					}
				}
			});

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public long getItemId(int position) {
		// Parses idx as a long, so an empty or non-numeric idx throws NumberFormatException here.
		return Long.parseLong(items.get(position).getIdx());
	}

	public void add(AlarmItem item) {
		items.add(item);
	}

	/**
	 * Moves the item at position and every later one down by one; position must be from 0 to the
	 * list size.
	 */
	public void insert(AlarmItem item, int position) {
		items.add(position, item);
	}

	public AlarmItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onClick(View v)
	{
		Member profile = (Member) v.getTag();

		v.getId();
	}

	public void clear() {
		items.clear();
	}

	public void setEdit(boolean flag) {
		editMode = flag;
	}

	public void setEditListener(EditDeleteListener listener) {
		editListener = listener;
	}

	public void setRecycleViewListener(RecycleClickCallback listener) {
		recycleListener = listener;
	}

	public class AlarmViewHolder extends RecyclerView.ViewHolder
	{
		private RelativeLayout cardLayout;
		private TextView messageText = null;
		private TextView dateText = null;
		private ImageView newImage = null;
		private ImageView deleteImage = null;
		private LinearLayout rightLayout = null;

		public AlarmViewHolder(View view)
		{
			super(view);

			cardLayout = (RelativeLayout) view.findViewById(R.id.layoutCard);

			messageText = view.findViewById(R.id.txtMsg);
			dateText = view.findViewById(R.id.txtDate);
			newImage = (ImageView) view.findViewById(R.id.imgNew);

			deleteImage = (ImageView) view.findViewById(R.id.imgDelete);
			rightLayout = (LinearLayout) view.findViewById(R.id.layoutRight);
		}
	}


}
