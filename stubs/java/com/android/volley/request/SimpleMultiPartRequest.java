package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Volley fork's com.android.volley.request.SimpleMultiPartRequest (the fork is
 * served by no registry). Sends the string params and the files, each under the part name the
 * caller gives, as multipart/form-data; the answer's body is handed over as a String. A file that
 * cannot be read goes to the ErrorListener.
 */
public class SimpleMultiPartRequest extends Request<String> {

    private static final String BOUNDARY = "volley-standin-" + Long.toHexString(System.nanoTime());

    private final Response.Listener<String> listener;
    private final Map<String, String> stringParams = new LinkedHashMap<String, String>();
    private final Map<String, String> files = new LinkedHashMap<String, String>();

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public void addStringParam(String name, String value) {
        stringParams.put(name, value);
    }

    public void addFile(String name, String filePath) {
        files.put(name, filePath);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> param : stringParams.entrySet()) {
            write(out, "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                    + param.getValue() + "\r\n");
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            File f = new File(file.getValue());
            String type = URLConnection.guessContentTypeFromName(f.getName());
            write(out, "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + f.getName() + "\"\r\n"
                    + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
            FileInputStream in = new FileInputStream(f);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            write(out, "\r\n");
        }
        write(out, "--" + BOUNDARY + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected String parseResponse(String body) {
        return body;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
