/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read its items and
 * cursor, and each RowHolder forwards taps and context-menu requests, with its adapter position,
 * to the two listeners. setPlaylist swaps the playlist and redraws every row. A change made inside
 * the same Playlist, such as a new cursor or player state, shows only after the owner notifies the
 * adapter.
 */
package com.welrerel.Hi1Music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description; the current row is bold, prefixed with
 * its player state. A tap goes to the ItemClickListener, and a long press opens the window's
 * context menu, built by the ItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * May be null, which shows an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in both size and content.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to parent, because RecyclerView attaches rows itself; the parent still
        // supplies the layout parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Reached only when playlist is non-null, since getItemCount returns 0 otherwise.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        String prefix = "";
        // Playing and Paused get different prefixes; any other state, or a row that isn't current,
        // gets none.
        if (current && playlist.playerState == AudioService.PlayerState.Playing) {
            prefix = "\u25B6 ";
        } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            prefix = "\u275A\u275A ";
        }
        holder.title.setText(prefix + item.title);
        // Set on every bind because rows are recycled, so a row that was current earlier returns
        // to normal.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    /**
     * A row. Its context menu listener makes it long-clickable: a long press shows the menu
     * through the window, so a choice reaches the activity's onContextItemSelected.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound, so the listener must check the index.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Called on every long press, so the listener fills a fresh menu for that row.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
