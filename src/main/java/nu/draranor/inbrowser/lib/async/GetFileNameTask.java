/*
 * Works out the name, mime type, size and follow-on URL of a download, off the main thread, from a
 * request URL and a name taken from its path, and returns them as a DownloadFileInformation. The
 * name is cleaned first: a leading slash goes, a url= parameter is decoded into a target URL, and
 * the query string is dropped. Defaults are then filled in and a HEAD request on the shared OkHttp
 * client refines them from the Content-Length, Content-Disposition, Content-Type and Location
 * headers. If the request throws, a base64 data: URL is described from its own text instead.
 */
package nu.draranor.inbrowser.lib.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.model.DownloadFileInformation;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An asynchronous task that tries to find the correct filename and mime type by doing an HEAD
 * request on the url.
 */
public class GetFileNameTask extends AsyncTask<String, Void, DownloadFileInformation> {

    /**
     * Localized placeholder for the mime type; it stays in the result when no header or extension
     * gives a better one.
     */
    private String unknownText = "";

    public GetFileNameTask(Context context) {
        unknownText = context.getString(R.string.unknown_file_type);
    }

    @Override
    protected DownloadFileInformation doInBackground(String... values) {
        Response response = null;
        // values must hold at least the request URL and then a file name, and the name must be
        // non-empty because its first character is read.
        String url = values[0];
        String fileName = values[1];

        // Drops a leading slash, so "/a.pdf" becomes "a.pdf".
        if (fileName.charAt(0) == '/') {
            fileName = fileName.substring(1, fileName.length());
        }

        String nextURL = null;
        if (fileName.contains("url=")) {
            String[] split1 = url.split("url=");
            Log.d(GetFileNameTask.class.getSimpleName(), "split1 = " + Arrays.toString(split1));
            if (split1.length > 1) {
                String[] split2 = split1[1].split("&");
                Log.d(GetFileNameTask.class.getSimpleName(), "split2 = " + Arrays.toString(split2));
                try {
                    nextURL = URLDecoder.decode(split2[0], "UTF-8");
                    fileName = getFileNameFromLocationOrFailure(fileName, nextURL);
                } catch (Exception e) {
                }
            }
        }
        // Cuts a query string, so "a.pdf?x=1" becomes "a.pdf"; a name that starts with "?" is kept
        // whole, since splitting it would leave an empty first part.
        if (fileName.contains("?") && !fileName.startsWith("?")) {
            String[] splittedFileName = fileName.split("\\?");
            if (splittedFileName.length > 0) {
                fileName = splittedFileName[0];
            }
        }

        // These defaults are set before the request, so they are what is returned when the request
        // fails or its status is not successful.
        DownloadFileInformation info = new DownloadFileInformation();
        info.setMimetype(unknownText);
        info.setFileName(fileName);
        info.setNextURL(nextURL);
        // The download counts as https if either the request URL or the decoded target uses it.
        info.setHttps(url.startsWith("https") || (nextURL != null && nextURL.startsWith("https")));
        try {
            URL obj = new URL(url);
            OkHttpClient client = OkHttpHandler.getInstance();
            Request.Builder builder = new Request.Builder();
            // HEAD asks only for headers, so no body is transferred.
            builder.head();
            builder.url(obj);
            response = client.newCall(builder.build()).execute();
            Log.d(GetFileNameTask.class.getSimpleName(), "status = " + response.code());
            info.setStatus(response.code());
            if (info.isSuccessful()) {
                Headers headers = response.headers();
                String contentDisponse = getHeaderWithoutCasing(headers, "Content-Disposition");
                String contentType = getHeaderWithoutCasing(headers, "Content-Type");
                String contentLengthStr = getHeaderWithoutCasing(headers, "Content-Length");
                String locationURL = getHeaderWithoutCasing(headers, "Location");

                for (int i = 0, size = headers.size(); i < size; i++) {
                    Log.d(GetFileNameTask.class.getSimpleName(), headers.name(i) + ": " + headers.value(i));
                }

                // The length stays unset when the header is missing or is not a number.
                Long contentLength = null;
                if (!TextUtils.isEmpty(contentLengthStr)) {
                    try {
                        contentLength = Long.parseLong(contentLengthStr);
                    } catch (NumberFormatException e) {
                    }

                    if (contentLength != null) {
                        info.setFileLength(contentLength);
                    }
                }

                // Only attachment dispositions rename the file, and the last part that contains
                // filename= wins, so "attachment; filename=report.pdf" gives "report.pdf".
                if (!TextUtils.isEmpty(contentDisponse) && contentDisponse.contains("attachment;")) {
                    String[] splitted = contentDisponse.split(";");
                    for (String split : splitted) {
                        if (split.contains("filename=")) {
                            contentDisponse = split.replace("filename=", "").trim();
                        }
                    }
                    Log.d(GetFileNameTask.class.getSimpleName(), "fileName = " + contentDisponse);
                    if (!TextUtils.isEmpty(contentDisponse)) {
                        info.setFileName(contentDisponse);
                    }
                }
                // The mime type is the content type without its parameters: "text/html;
                // charset=utf-8" gives "text/html". Without Content-Type, the text from the name's
                // first dot is used instead, so "a.tar.gz" gives ".tar.gz".
                if (!TextUtils.isEmpty(contentType)) {
                    String[] typeData = contentType.split(";");
                    if (typeData.length >= 1) {
                        info.setMimetype(typeData[0]);
                    }
                } else if (!TextUtils.isEmpty(info.getFileName())) {
                    int contentTypeIndex = info.getFileName().indexOf(".");
                    if (contentTypeIndex > 0) {
                        info.setMimetype(info.getFileName().substring(contentTypeIndex));
                    }
                }

                // Location is used only when no target came from a url= parameter. It then sets
                // the https flag and takes the name from its last segment, falling back to the
                // cleaned path name.
                if (TextUtils.isEmpty(info.getNextURL()) && !TextUtils.isEmpty(locationURL)) {
                    info.setNextURL(locationURL);
                    info.setHttps(locationURL.startsWith("https"));
                    info.setFileName(getFileNameFromLocationOrFailure(fileName, locationURL));
                }
                // A name with no dot gets an extension added: first the one MimeTypeMap gives for
                // the mime type, otherwise the one taken from the request URL. For example
                // "download" with "application/pdf" becomes "download.pdf".
                if (!TextUtils.isEmpty(info.getFileName()) && !TextUtils.isEmpty(info.getMimetype())) {
                    String filename = info.getFileName();
                    String[] filenameParts = filename.split("\\.");
                    if (filenameParts.length <= 1) {
                        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                        String newExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(info.getMimetype());
                        if (newExt != null) {
                            info.setFileName(filename + "." + newExt);
                        } else if (ext != null) {
                            info.setFileName(filename + "." + ext);
                        }
                    }
                }
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Data URLs cannot be requested, so name, type and size are read from the URL itself
            if (!TextUtils.isEmpty(url) && url.startsWith("data:") && url.contains(";base64,")) {
                // For example "data:image/png;base64,..." splits into "data:image/png" and
                // "base64,...", which gives the mime type "image/png". The extension comes from
                // MimeTypeMap, or else from the text after "data:image/".
                String[] split = url.split(";");
                String mimeTypeString = split[0];
                String mimeType = mimeTypeString.substring("data:".length());
                String newExt = mimeTypeString.replace("data:image/", "");
                String possibleExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (possibleExt != null) {
                    newExt = possibleExt;
                }

                String base64Data = split[1].substring("base64,".length());
                info.setFileName("untitled." + newExt);
                // The length is first the base64 text length and is replaced by the decoded byte
                // count when decoding succeeds.
                info.setFileLength(base64Data.length());
                info.setMimetype(mimeType);
                // Status 200 is set by hand so that callers treat a data URL as a successful
                // lookup.
                info.setStatus(200);
                try {
                    byte[] decoded = Base64.decode(base64Data, Base64.DEFAULT);
                    info.setFileLength(decoded.length);
                    Log.d(GetFileNameTask.class.getSimpleName(), "base64 url = " + decoded);
                } catch (IllegalArgumentException invalid) {
                    // Not base64: the size stays the text length, and the download of it fails
                }
            }
        }
        Log.d(GetFileNameTask.class.getSimpleName(), "info = " + info.toString());
        return info;
    }

    private String getFileNameFromLocationOrFailure(String fallbackFileName, String nextURL) {
        String defaultReturnValue = fallbackFileName;
        if (URLUtil.isValidUrl(nextURL)) {
            int lastIndexOfSlash = nextURL.lastIndexOf("/");
            defaultReturnValue = nextURL.substring(lastIndexOfSlash + 1);
        }
        return defaultReturnValue;
    }

    /**
     * Tries the header name as given, then its lower-case form when the first lookup is null or
     * empty, and returns null when both miss.
     */
    private String getHeaderWithoutCasing(Headers headers, String key) {
        String value = headers.get(key);
        if (TextUtils.isEmpty(value)) {
            value = headers.get(key.toLowerCase());
        }
        return value;
    }
}
