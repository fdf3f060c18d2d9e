/*
 * Sends one HTTP request with an optional UTF-8 text body and reads the reply as a single string.
 * The constructor fixes the method, URL and body, and optional setters add Content-Type and
 * Content-Encoding headers before send. send returns the response text only for 200 or 201;
 * otherwise it returns null. In that case the status code, or -1 for I/O failures, is left in
 * getResponseCode, and the reason in getErrorMessage. A success stores code 0 rather than 200.
 */
package com.qiniu.droid.rtplayer.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

public class HttpMessageSender {
    private final String httpMethod;
    private final String url;
    private final String body;
    private String errorMessage;
    private int responseCode;

    private String contentType;
    private String contentEncoding;

    public HttpMessageSender(String method, String url, String body) {
        httpMethod = method;
        this.url = url;
        this.body = body;
    }

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token; an empty stream gives "".
     */
    private String readStream(InputStream stream) {
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * Each call opens its own connection and disconnects it in finally. responseCode is rewritten
     * on every path, but errorMessage keeps its last value after a success.
     */
    public String send(boolean isGzipped) {
        String response = null;
        HttpURLConnection connection = null;
        try {
            URL obj = new URL(url);
            connection = (HttpURLConnection) obj.openConnection();

            // A null body becomes zero bytes, which later skips the write step entirely.
            byte[] bodyByte = new byte[0];
            if (body != null) {
                bodyByte = body.getBytes("UTF-8");
            }

            connection.setRequestMethod(httpMethod);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Connect and read each wait at most 8 seconds; running out lands in the
            // SocketTimeoutException branch.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);

            boolean usePOST = httpMethod.equals("POST");
            if (usePOST) {
                connection.setDoOutput(true);
                // The fixed length is the uncompressed size, so it is declared only for plain
                // bodies; a gzipped body is left to the connection's default handling.
                if (!isGzipped) {
                    connection.setFixedLengthStreamingMode(bodyByte.length);
                }
            }

            //make some HTTP header nicety
            if (contentType == null) {
                // With no explicit type, the body is labelled as UTF-8 plain text, matching the
                // getBytes encoding above.
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // send(true) does not add a gzip header by itself; only this setter puts
            // Content-Encoding on the request.
            if (contentEncoding != null) {
                connection.setRequestProperty("Content-Encoding", contentEncoding);
            }

            //send the POST out
            if (usePOST && bodyByte.length > 0) {
                OutputStream out = connection.getOutputStream();
                if (isGzipped) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Compresses in memory first; closing the GZIP stream writes its trailer, so
                    // the bytes are complete before toByteArray.
                    GZIPOutputStream gzos = new GZIPOutputStream(bos);
                    gzos.write(bodyByte);
                    gzos.close();
                    byte[] compressed = bos.toByteArray();
                    out.write(compressed);
                } else {
                    out.write(bodyByte);
                }
                out.flush();
                out.close();
            }

            // This call blocks until the server answers, and it sends the request if nothing was
            // written yet.
            int http_responseCode = connection.getResponseCode();
            // Only 200 and 201 count as success; a 204 or a 302, for example, is stored as an
            // error with that code.
            if (http_responseCode != HttpURLConnection.HTTP_OK && http_responseCode != HttpURLConnection.HTTP_CREATED) {
                String error;
                // The error stream can be null when the server sends no body, hence the fallback
                // text naming the URL.
                InputStream inputStream = connection.getErrorStream();
                if (inputStream != null) {
                    error = readStream(inputStream);
                    inputStream.close();
                } else {
                    error = "NO ERROR RESPONSE FOR " + url;
                }
                responseCode = http_responseCode;
                errorMessage = error;
                PlayerLog.logError("sendHttpMessage: response code = " + responseCode + ", response = " + errorMessage);
            } else {
                responseCode = 0;
                InputStream inputStream = connection.getInputStream();
                response = readStream(inputStream);
                inputStream.close();
            }
        } catch (SocketTimeoutException e) {
            responseCode = -1;
            errorMessage = e.getMessage();
            PlayerLog.logError("SocketTimeoutException: " + e.getMessage());
        } catch (IOException e) {
            responseCode = -1;
            errorMessage = e.getMessage();
            PlayerLog.logError("IOException: " + e.getMessage());
        } finally {
            // Disconnecting also closes the connection's streams when a write or read failed.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
