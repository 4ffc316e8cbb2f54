package devotional.kannada.songs;

/**
 * Same steps as TrackInfoCallbackListener with no track info: artist, album, year and shoutcast
 * are always empty.
 */
final class EmptyTrackInfoTask implements Runnable {

    final Audio274125 owner;

    // capture info needed by callback
    final AudioItem item;

    /**
     * Constructor
     */
    EmptyTrackInfoTask(Audio274125 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // remove the progress dialog
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;

        // save some vrbls for the dialog
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;

        // Show the dialog window with the track info
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
