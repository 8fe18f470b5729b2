/*
 * Binds each RecyclerView row to the track at the same index of the held Playlist, which is read
 * in place, so a different playlist appears only after setPlaylist. Taps and context-menu requests
 * are passed to the two listeners as adapter positions, and the activity maps them to tracks.
 */
package com.sellerex.adzanmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap plays a row and a
 * long press opens the activity's context menu for it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private final int currentColor;
	/**
	 * May be null, and then getItemCount reports 0, so no row is bound.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
		// Read once here, so every row bound later reuses this colour.
		this.currentColor = context.getResources().getColor(R.color.row_current);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new list may differ in size and in which track is current.
		notifyDataSetChanged();
	}

	public Object getItem(int index) {
		// Gives null for a missing playlist or an index outside it, such as -1.
		return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// A track whose title is null or empty shows its uri instead.
		holder.title.setText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Colour 0 is transparent, which resets a recycled view that last showed the current
		// track.
		holder.itemView.setBackgroundColor(current ? currentColor : 0);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		RowHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is passed on as is; during an update it can be
			// RecyclerView.NO_POSITION.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
