package moe.zendezo;

/**
 * What the download screens ask of DownloadService. did is a task's id.
 */
interface Downloader {
    void start(String did);
    void pause(String did);
    void forcePause(String did);
    void delete(String did);
    void reDownload(String did);
    void update(String did, String url);
    void rename(String did, String oldPath, String newPath, String newName);
    void merge(String did);
    void ffmpeg(String did);
    String getDetail(String did);
    int getProgress(String did);
    void playAll();
    void pauseAll();
    boolean isRunning();
}
