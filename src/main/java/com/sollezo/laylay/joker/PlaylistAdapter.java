/*
 * Adapts a Playlist to RecyclerView rows inflated from the layout id given to the constructor. The
 * playlist may be absent, and setPlaylist swaps it and redraws the whole list. onCreateViewHolder
 * wires each row's click and long press to the two listeners once. onBindViewHolder reads the
 * item, the current index and the playback state from the playlist on every bind, so the list
 * changes only when the adapter is notified.
 */
package com.sollezo.laylay.joker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist: title, a second line (description, else artist) and, on the
 * current row, the playback state. A click plays the row; a long press opens the activity's
 * context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three views once per inflated row; the row layout must contain all three ids.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            subtitle = (TextView) row.findViewById(R.id.track_row_subtitle);
            state = (ImageView) row.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then returns 0, so onBindViewHolder, which does not check for
     * null, is never called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length, order and current
        // index.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null without a playlist or out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        // The position is read when the click happens, not when the row is bound, so it stays
        // right after rows move; it is RecyclerView.NO_POSITION (-1) for a row being removed.
        holder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    /**
     * The current row is bold; while it is not stopped it shows a play or pause mark in the
     * title's colour.
     */
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // An empty or null description falls back to the artist; description "" with artist "A"
        // shows "A".
        String second = item.description != null && item.description.length() > 0 ? item.description : item.artist;
        holder.subtitle.setText(second);
        // When both are empty the line is removed, so the row shrinks to the title.
        holder.subtitle.setVisibility(second != null && second.length() > 0 ? View.VISIBLE : View.GONE);
        AudioService.PlaybackState state = playlist.playbackState;
        // Paused shows the pause mark and every other state shows the play arrow; every row gets
        // an icon, but only the current one shows it.
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ?
                R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        // Reads the title colour after the typeface is set, so the mark matches the title.
        holder.state.setColorFilter(holder.title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up on every row.
        holder.state.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
    }
}
