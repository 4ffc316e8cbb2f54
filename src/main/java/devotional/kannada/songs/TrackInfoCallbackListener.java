package devotional.kannada.songs;

final class TrackInfoCallbackListener implements TrackInfoCallback {

    final Audio274125 owner;

    // capture info needed by callback
    final AudioItem item;

    /**
     * Constructor
     */
    TrackInfoCallbackListener(Audio274125 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        // remove the progress dialog
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;

        // values used by the track info dialog
        this.owner.trackInfoTitle = item.title;
        // A null info gives empty strings for artist, album and year, the same values
        // EmptyTrackInfoTask sets.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";

        }
        // Always emptied, whatever info is.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;

        // Show the dialog window with the track info
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
