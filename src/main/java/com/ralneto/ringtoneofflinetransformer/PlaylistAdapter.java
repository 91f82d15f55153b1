package com.ralneto.ringtoneofflinetransformer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows inflated from the screen's row layout: title and description,
 * the current track selected, and marked as playing or paused from playlist.playbackState. A click
 * goes to the ItemClickListener, a long press opens the row's context menu, which the
 * ItemContextMenuListener fills. Both get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;

	private final ItemClickListener itemClickListener;

	private final ItemContextMenuListener itemContextMenuListener;

	private final int rowLayoutResId;

	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ItemContextMenuListener itemContextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.itemContextMenuListener = itemContextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Shows another playlist (or none) and redraws the rows.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null without a playlist or for a position outside it.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
		final boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setSelected(current);
		if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
			holder.state.setImageResource(R.drawable.audio_row_playing);
			holder.state.setVisibility(View.VISIBLE);
		} else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(R.drawable.audio_row_paused);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;

		final TextView description;

		final ImageView state;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.audio_row_title);
			description = (TextView) view.findViewById(R.id.audio_row_description);
			state = (ImageView) view.findViewById(R.id.audio_row_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			itemContextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
