/*
 * Rows are drawn from a Playlist that may be null, which gives zero rows, and setPlaylist swaps it
 * and redraws every row. Each RowHolder makes its row the target of both taps and context-menu
 * requests and forwards the row's adapter position to the two listeners given at construction.
 * Rows are inflated from a layout resource the caller chooses, and that layout has to contain the
 * row_title, row_description and row_current views that RowHolder looks up.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description and a marker on the
 * current track. A tap and a long press are handed to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than a changed range.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null out of range. */
    public Object getItem(int position) {
        // With no playlist, every position gives null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist means onBindViewHolder, which calls
        // playlist.isCurrentIndex, is only reached once a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // INVISIBLE rather than GONE keeps the marker's space, so rows with and without the marker
        // keep the same layout.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        /**
         * The row view itself takes clicks and long presses, so the whole row is the touch target.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and the listener gets it as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen fills the menu itself; the adapter only supplies the position of the row
            // that was long-pressed.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
