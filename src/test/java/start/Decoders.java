package start;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Robolectric has no media decoders. A device decodes MP3; with no decoder the player enables no renderer and may end
 * a track at once, before it knows the track's duration. The decoder registered here gives the audio renderer a codec
 * for the track, so a renderer is enabled; it makes no sound.
 */
public final class Decoders {
    private Decoders() {
    }

    public static void registerMp3Decoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2))
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(4096, 4608, (in, out) -> in.position(in.limit())));
    }
}
