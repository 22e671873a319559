/*
 * Receives the result of an image download, on the download's own thread.
 */
package jp.maru.android.maad;

public interface MaAdImageListener {
    void onReceiveMaAdImage(MaAdImageView view);
    void onFailedToReceiveMaAdImage(MaAdImageView view);
}
