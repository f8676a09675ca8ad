/*
 * Binds each position of the current Playlist to a row inflated from the given layout, hiding the
 * description when it is empty. Row clicks and context-menu requests go to the two listeners with
 * the holder's position at the time of the event. A null playlist shows as an empty list, and
 * setPlaylist swaps it and redraws every row.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout (its title and description views), the
 * current one in bold; hands taps and context menus on by position.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the two text views of one row so binding does not search the row again.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; replaced only through setPlaylist.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                        Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist may differ in size and current track.
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set; otherwise the playlist decides what an out-of-range
     * position gives.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder rather than per bind, and read the position when
        // the event fires, so they stay correct after rows move.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while the adapter is updating, and
                // the listener receives that value unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Called only for positions below getItemCount, which is 0 with a null playlist, so
        // playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both styles are set explicitly because recycled rows may still carry bold from a
        // previous track.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description leaves no empty space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
