package devotional.kannada.songs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * RecyclerView adapter showing a Playlist's titles and descriptions in the screen's row layout; a
 * downloaded or downloading item's description ends with that cache state.
 * The current track is marked (activated row, bold title) while something is playing or paused.
 * Row clicks and context menus are passed on to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuPopulator menuPopulator;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            ContextMenuPopulator menuPopulator, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuPopulator = menuPopulator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at position, or null for a bad position or no list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
        holder.itemView.setActivated(current);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The row's cache state, from the map AudioService plays cached files from.
        AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        String description = item.description;
        if (cached.downloaded || cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            String state = inflater.getContext().getString(cached.downloaded ? R.string.status_downloaded : R.string.status_downloading);
            description = TextUtils.isEmpty(description) ? state : description + " - " + state;
        }
        if (TextUtils.isEmpty(description)) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        }
    }

    /** A row: its two text views, with click and context-menu hooks. */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            description = (TextView) view.findViewById(R.id.description_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuPopulator.populateContextMenu(menu, position);
            }
        }
    }
}
