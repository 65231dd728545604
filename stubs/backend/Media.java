// Part of the stand-in of the app's XML backend (see StubBackend.java), for tests and the device console;
// not the real server. The bytes it serves besides XML: placeholder PNGs, the placeholder update file,
// tiny HLS playlists and segments, SRT subtitles, the speed-test file, and the Blowfish encryption of
// live-TV stream URLs.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Media {
    private Media() {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Backgrounds and screenshots under image_url: a plain dark-blue rectangle. */
    static final byte[] BACKGROUND_PNG = placeholderPng(320, 180, new Color(0x2E, 0x5C, 0x8A));

    /** Posters (a phone's page background too): a plain dark-purple rectangle. */
    static final byte[] POSTER_PNG = placeholderPng(320, 180, new Color(0x5B, 0x3A, 0x82));

    /** Every other image (row thumbnails, icons, logos): a plain rectangle of one of these colours, none of them
     * a background's, a poster's or one of the app's own. */
    static final byte[][] PNGS = {
        placeholderPng(320, 180, new Color(0xC0, 0x6A, 0x2B)),    // amber
        placeholderPng(320, 180, new Color(0x3C, 0x9D, 0x5D)),    // green
        placeholderPng(320, 180, new Color(0x1F, 0x9E, 0xA6)),    // teal
        placeholderPng(320, 180, new Color(0xB8, 0x3B, 0x6E)),    // rose
        placeholderPng(320, 180, new Color(0x7F, 0x8C, 0x2A)),    // olive
    };

    /** What /app/update.apk serves unless a test sets a file: a placeholder, not this app's signed APK. */
    static final byte[] UPDATE_FILE = "PK\3\4 stand-in update file, not a signed APK".getBytes(StandardCharsets.US_ASCII);

    /** One HLS segment: 20 MPEG-TS null packets (valid packets, no picture). */
    static final byte[] TS_SEGMENT = tsSegment(20);

    /** The file the speed test downloads: 400 KB of fixed pseudo-random bytes. */
    static final byte[] SPEED_FILE = speedFile(400 * 1024);

    /** A two-segment HLS playlist; the segment names are relative to the playlist's URL. */
    static final String PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    /** The image at this path under image_url: its colour follows the path (the sum of its characters, which
     * tells the neighbours in the stand-in's rows apart). */
    static byte[] image(String path) {
        if (path.contains("/backgrounds/") || path.contains("/screenshots/")) {
            return BACKGROUND_PNG;
        }
        if (path.contains("/posters/")) {
            return POSTER_PNG;
        }
        return PNGS[path.chars().sum() % PNGS.length];
    }

    static byte[] placeholderPng(int w, int h, Color colour) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static byte[] tsSegment(int packets) {
        byte[] b = new byte[188 * packets];
        for (int p = 0; p < packets; p++) {
            int o = p * 188;
            b[o] = 0x47;                // sync byte
            b[o + 1] = 0x1F;            // PID 0x1FFF: null packet
            b[o + 2] = (byte) 0xFF;
            b[o + 3] = 0x10;            // payload only
            for (int i = 4; i < 188; i++) {
                b[o + i] = (byte) 0xFF;
            }
        }
        return b;
    }

    static byte[] speedFile(int size) {
        byte[] b = new byte[size];
        new Random(42).nextBytes(b);
        return b;
    }

    /** Real SRT text with three cues naming the title and the language. */
    static String srt(String title, String language) {
        return "1\n00:00:00,000 --> 00:00:04,000\n" + title + "\n\n"
                + "2\n00:00:05,000 --> 00:00:08,000\nSubtitles: " + language + "\n\n"
                + "3\n00:00:09,000 --> 00:00:12,000\nMelviZo stand-in backend\n";
    }

    /**
     * The live-TV crypt_url: Base64 (standard, padded) of an 8-byte random IV followed by the
     * Blowfish/CBC/PKCS5Padding encryption of the text, keyed with the UTF-8 bytes of key
     * (what TvExoPlayerActivityNative decrypts with the key of its native library).
     */
    static String encrypt(String text, String key) {
        byte[] iv = new byte[8];
        RANDOM.nextBytes(iv);
        try {
            Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"),
                    new IvParameterSpec(iv));
            byte[] cipherText = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[8 + cipherText.length];
            System.arraycopy(iv, 0, all, 0, 8);
            System.arraycopy(cipherText, 0, all, 8, cipherText.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
