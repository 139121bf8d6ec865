/*
 * Binds a Playlist to RecyclerView rows and reports taps and long presses by adapter position,
 * leaving the actual work to the two listeners. The adapter only reads the playlist, whose current
 * index and playerState decide which row is marked. When either changes, the owner must call a
 * notify method before rows update. setPlaylist swaps the data and redraws every row.
 */
package com.garsavik.lagupopuler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The playlist rows. A row shows its track's title (and description where the row layout has
 * room); the current track is marked activated and shows a play or pause state icon while the
 * list is playing or paused. A tap calls onItemClick(position); a long press opens the row's
 * context menu through OnContextMenuCreateListener, and the chosen item reaches the activity's
 * onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnContextMenuCreateListener menuListener, Playlist playlist, int rowLayout) {
        // An activity context: the rows' context menus then go through the activity's window.
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new playlist may differ at any
        // position.
        notifyDataSetChanged();
    }

    /** Null for a bad row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are built for it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Each view is optional, because the row layout passed in decides which of title,
        // description and state exist; missing ones are skipped.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // GONE rather than INVISIBLE, so an empty description takes no space. Both branches
            // set visibility, so a recycled row never keeps the previous track's state.
            holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }
        // A row is current only while its position equals getCurrentIndex. With current index 2,
        // row 2 is activated and every other row is cleared when it is bound.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        if (holder.state != null) {
            // Preparing shows the play icon like Playing, and a non-current row gets a null state,
            // which hides the icon.
            AudioService.PlayerState state = current ? playlist.playerState : null;
            if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                holder.state.setImageResource(R.drawable.ic_play_black_24dp);
                holder.state.setContentDescription(inflater.getContext().getString(R.string.row_state_playing));
                holder.state.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlayerState.Paused) {
                holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.state.setContentDescription(inflater.getContext().getString(R.string.row_state_paused));
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so row content does not shift when the current
                // track changes.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A non-static inner class, so it reaches the adapter's listeners and inflater directly.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter is
                // updating, so the listener may receive -1.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The listener fills the menu itself and gets the same adapter position as a tap,
                // so -1 is possible here as well.
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
