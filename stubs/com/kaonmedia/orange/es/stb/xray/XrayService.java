// Stand-in for the set-top box player's info service (a device, not rebuilt here): only its info
// object, with the player's field names: c the video codec, f the audio codec.
package com.kaonmedia.orange.es.stb.xray;

public class XrayService {
    public static class b {
        private final String c, f;

        public b(String videoCodec, String audioCodec) { c = videoCodec; f = audioCodec; }
    }
}
