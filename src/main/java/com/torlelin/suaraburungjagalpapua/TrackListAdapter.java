/*
 * Binds a Playlist to a RecyclerView. The item count and the rows come from the current playlist,
 * and each row is a single TextView inflated from the given layout. Taps and context-menu requests
 * go to the two listeners with the row's adapter position. setPlaylist swaps the data and redraws
 * every row, and with no playlist the list is empty.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title, the current track in bold. A tap selects the track; a long
 * press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /**
     * The row layout must have a TextView as its root, since the inflated view is cast and used as
     * the title.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(TextView view) {
            super(view);
            title = view;
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Can be null: getItem and getItemCount check for it, and with a count of zero no row is ever
     * bound.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist can differ both in size and in which
        // track is current.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder rather than on every bind, and they read the
        // position when the event fires, so a recycled row reports its present index.
        final ViewHolder holder = new ViewHolder((TextView) inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        // A null or empty title falls back to the item's url.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // NORMAL is set explicitly because a recycled row that was bold would otherwise keep the
        // bold face.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
