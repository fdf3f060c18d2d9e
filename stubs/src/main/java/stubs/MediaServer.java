// Stand-in for the media/signalling server that QNRTPlayer.playUrl talks to: a small HTTP server on
// 127.0.0.1 that knows a set of named streams and answers an SDP offer for one of them.
//   POST /rtc/v1/play  JSON {sdp, streamurl, clientip} -> {code: 0, sdp} (unknown stream: code 404)
//   POST .../whep/<app>/<stream>  raw SDP (application/sdp) -> 201 + SDP answer (unknown: HTTP 404)
// A stream's name is the path of its URL: webrtc://127.0.0.1:PORT/app/stream -> "app/stream".
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaServer extends LoopbackServer {
    private static class Stream {
        final int width;
        final int height;
        final int frameRate;
        final boolean audio;

        Stream(int width, int height, int frameRate, boolean audio) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.audio = audio;
        }
    }

    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    public MediaServer addStream(String name, int width, int height, int frameRate, boolean audio) {
        streams.put(name, new Stream(width, height, frameRate, audio));
        return this;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "text/plain", "POST only");
        } else if (path.contains("whep")) {
            Stream stream = streams.get(path.substring(path.indexOf("whep") + 5));
            String answer = stream == null ? null : answer(body, stream);
            if (answer == null) {
                reply(exchange, stream == null ? 404 : 400, "text/plain", stream == null ? "stream not found" : "bad offer");
            } else {
                reply(exchange, 201, "application/sdp", answer);
            }
        } else if (path.equals("/rtc/v1/play")) {
            int code = 400;
            String answer = null;
            try {
                JSONObject request = new JSONObject(body);
                Stream stream = streams.get(URI.create(request.getString("streamurl")).getPath().substring(1));
                answer = stream == null ? null : answer(request.getString("sdp"), stream);
                code = stream == null ? 404 : answer == null ? 400 : 0;
            } catch (JSONException | IllegalArgumentException e) {
                answer = null;
            }
            reply(exchange, 200, "application/json", answer == null ? "{\"code\":" + code + "}"
                    : "{\"code\":0,\"sdp\":" + JSONObject.quote(answer) + "}");
        } else {
            reply(exchange, 404, "text/plain", "no such API");
        }
    }

    /**
     * Each recvonly m-line of the offer becomes a sendonly one for what the stream has (video with
     * its size and frame rate), with a host candidate; what the stream lacks becomes inactive.
     */
    private String answer(String offer, Stream stream) {
        if (offer == null || !offer.startsWith("v=0")) {
            return null;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=MediaServer\r\nt=0 0\r\n");
        String[] sections = offer.split("(?m)^(?=m=)");
        for (int i = 1; i < sections.length; i++) {
            String section = sections[i];
            boolean video = section.startsWith("m=video");
            boolean send = section.contains("a=recvonly") && (video || stream.audio);
            for (String line : section.split("\r?\n")) {
                if (line.startsWith("m=") && !send) {
                    sdp.append(line.replaceFirst(" 9 ", " 0 ")).append("\r\n");
                } else if (line.startsWith("m=") || line.startsWith("c=") || line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
                    sdp.append(line).append("\r\n");
                }
            }
            sdp.append(send ? "a=sendonly\r\n" : "a=inactive\r\n");
            if (send) {
                if (video) {
                    sdp.append("a=imageattr:96 send [x=").append(stream.width).append(",y=").append(stream.height).append("]\r\n")
                            .append("a=framerate:").append(stream.frameRate).append("\r\n");
                }
                sdp.append("a=ssrc:").append(1000 + i).append(" cname:mediaserver\r\n")
                        .append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(server.getAddress().getPort()).append(" typ host\r\n");
            }
        }
        return sdp.toString();
    }
}
