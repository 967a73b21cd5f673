/*
 * Mutable holder for facts gathered about one download: HTTP status, file name, length, MIME type,
 * a next URL and whether it uses HTTPS. Callers fill it through setters, and isSuccessful judges
 * the status alone.
 */
package nu.draranor.inbrowser.lib.model;

public class DownloadFileInformation {

    private int status;
    private String fileName;
    private long fileLength;
    private String mimetype;
    private String nextURL;

    private boolean isHttps;

    public DownloadFileInformation() {
    }

    @Override
    public String toString() {
        // nextURL and isHttps are left out of the text.
        return "DownloadFileInformation{" +
                "status=" + status +
                ", fileName='" + fileName + '\'' +
                ", fileLength=" + fileLength +
                ", mimetype='" + mimetype + '\'' +
                '}';
    }

    /**
     * The range is inclusive, so 200 and 301 pass, while 302 or an unset status of 0 fail.
     */
    public boolean isSuccessful() {
        return status >= 200 && status <= 301;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getNextURL() {
        return nextURL;
    }

    public void setNextURL(String nextURL) {
        this.nextURL = nextURL;
    }


    public boolean isHttps() {
        return isHttps;
    }

    public void setHttps(boolean https) {
        isHttps = https;
    }

}
