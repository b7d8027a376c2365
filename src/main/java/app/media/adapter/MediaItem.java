/*
 * Immutable record of one playable media entry, holding seventeen strings fixed at construction
 * and exposed only through getters. MediaAdapter reads the logo, name and number for each row. It
 * splits categoryNo on "|" to match category filters, so one item can belong to several
 * categories. The remaining fields share their names with the parameters of LinkResolver.resolve
 * and PlayerLauncher.launch, which take them as separate strings.
 */
package app.media.adapter;

public class MediaItem {
    /**
     * Every field is a String, including linkIndex and lastUpdate, so any parsing is left to the
     * reader; LinkResolver, for example, treats a non-numeric linkIndex as 0.
     */
    private final String mediaNo, mediaName, categoryNo, categoryName, description, mediaLogo, mediaUrl, mediaType,
            playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent, lastUpdate;

    /**
     * The parameter order must match the field order exactly, because every argument is a String
     * and the compiler cannot catch two swapped values.
     */
    public MediaItem(String mediaNo, String mediaName, String categoryNo, String categoryName, String description,
                     String mediaLogo, String mediaUrl, String mediaType, String playerType, String playerControl,
                     String openType, String patternText, String staticText, String linkIndex, String headers,
                     String userAgent, String lastUpdate) {
        this.mediaNo = mediaNo;
        this.mediaName = mediaName;
        this.categoryNo = categoryNo;
        this.categoryName = categoryName;
        this.description = description;
        this.mediaLogo = mediaLogo;
        this.mediaUrl = mediaUrl;
        this.mediaType = mediaType;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.patternText = patternText;
        this.staticText = staticText;
        this.linkIndex = linkIndex;
        this.headers = headers;
        this.userAgent = userAgent;
        this.lastUpdate = lastUpdate;
    }

    public String getMediaNo() { return mediaNo; }
    public String getMediaName() { return mediaName; }
    public String getCategoryNo() { return categoryNo; }
    public String getCategoryName() { return categoryName; }
    public String getDescription() { return description; }
    public String getMediaLogo() { return mediaLogo; }
    public String getMediaUrl() { return mediaUrl; }
    public String getMediaType() { return mediaType; }
    public String getPlayerType() { return playerType; }
    public String getPlayerControl() { return playerControl; }
    public String getOpenType() { return openType; }
    public String getPatternText() { return patternText; }
    public String getStaticText() { return staticText; }
    public String getLinkIndex() { return linkIndex; }
    public String getHeaders() { return headers; }
    public String getUserAgent() { return userAgent; }
    public String getLastUpdate() { return lastUpdate; }
}
