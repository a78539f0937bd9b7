/*
 * Builds a multipart/form-data upload on top of CustomResponseRequest. The constructor fixes the
 * file, the optional JSON fields and the part's file name; getBodyContentType announces the
 * boundary; and getBody assembles every part in memory. The boundary is made once per instance, so
 * the header and the body always agree.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantara.android.sdk.api.HeaderHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;

/** Uploads one file as multipart/form-data (part "file"), with the body's fields as extra parts. */
public class CustomMultipartRequest extends CustomResponseRequest {
    private final String boundary = "lantara-" + System.currentTimeMillis();
    private final File file;
    private final String fileName;
    private final JsonObject fields;

    public CustomMultipartRequest(int method, String url, Map<String, String> headers, File file,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(method, url, headers, file, null, listener, errorListener);
    }

    public CustomMultipartRequest(int method, String url, Map<String, String> headers, File file, JsonObject fields,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, headers, null, listener, errorListener);
        this.file = file;
        this.fields = fields;
        // headers must be non-null. An X-File-Name header wins over the file's own name: header
        // "avatar.jpg" with a file named tmp123 gives filename="avatar.jpg".
        this.fileName = headers.containsKey(HeaderHelper.FILE_NAME) ? headers.get(HeaderHelper.FILE_NAME) : file.getName();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (fields != null) {
                for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                    // Each field is written as its own text part before the file. getAsString
                    // needs a JSON primitive value, and a JSON object value throws.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                            + field.getValue().getAsString() + "\r\n");
                }
            }
            // The MIME type is guessed from the chosen file name's extension, so "avatar.jpg"
            // gives image/jpeg. An unrecognized name falls back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(fileName);
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
            // The whole file is read into memory, and a read failure makes getBody return null.
            out.write(Files.readAllBytes(file.toPath()));
            // The CRLF ends the file's bytes, and the trailing -- marks the closing delimiter.
            write(out, "\r\n--" + boundary + "--\r\n");
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(Charset.forName("UTF-8")));
    }
}
