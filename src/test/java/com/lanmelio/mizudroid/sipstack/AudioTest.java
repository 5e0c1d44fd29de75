package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.audio.vad.VoiceActivityDetector;
import com.lanmelio.mizudroid.app.ContactsUploadTest;
import pcm.AudioSamples;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

/** The SDK's audio, streaming and recording, and the VAD: volume, routing, playing, tones, the VAD and its AGC. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    SipStack stack;

    SipStack stack() {
        stack = new SipStack();
        assertTrue(stack.API_Init(RuntimeEnvironment.getApplication()));
        return stack;
    }

    final List<SipStack> stacks = new ArrayList<SipStack>();

    @After
    public void stop() {
        if (stack != null) stack.API_Stop(true, false, 0);
        for (SipStack each : stacks) each.API_Stop(true, false, 0);
    }

    /** A call from 1001 to 1002 that both see speaking on line 1. */
    SipStack[] answeredCall() throws Exception {
        SipStack a = CallTest.registered("1001"), b = CallTest.registered("1002");
        stacks.add(a);
        stacks.add(b);
        assertTrue(a.API_Call(-1, "1002"));
        assertTrue(waitUntil(() -> b.API_GetStatus(1).startsWith("Incoming")));
        assertTrue(b.API_Accept());
        assertTrue(waitUntil(() -> a.API_GetStatus(1).equals("Speaking") && b.API_GetStatus(1).equals("Speaking")));
        return new SipStack[]{a, b};
    }

    /** A WAV and a PCM stream played into 1002's call reach 1001 as RTP, whose recording of the call holds them; streaming a stream stays refused by the licence check. */
    @Test
    public void soundPlayedIntoACallIsHeardAndRecordedByThePeer() throws Exception {
        SipStack[] call = answeredCall();
        SipStack a = call[0], b = call[1];
        short[] tone = new short[32000];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (i % 8 < 4 ? 8000 : -8000);
        File file = wav("tone.wav", 16000, tone);
        assertTrue(a.API_VoiceRecord(1, 2, "call.wav", 1));
        assertTrue(b.API_PlaySound(1, file.getAbsolutePath(), false, true, 1));
        assertTrue(b.API_StreamSoundBuff(1, square(8000, 8000), 8000));
        assertTrue(waitUntil(() -> b.GetPhone().injected.get(1).size() == 0));
        Thread.sleep(300);
        assertFalse(b.API_StreamSoundStream(1, 1, new java.io.ByteArrayInputStream(new byte[320])));
        assertTrue(b.API_GetNotifications().contains("POPUP,-1,ERROR, streaming is not enabled by the licence"));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertTrue(a.API_Hangup(1));
        assertTrue(waitUntil(() -> a.API_GetLastCallDetails().endsWith("/recordings/call.wav")));
        assertFalse(a.GetPhone().audioFocus.focused);
        byte[] recording = Files.readAllBytes(new File(a.API_GetLastRecFileName()).toPath());
        int loud = 0;
        for (int i = 44; i + 1 < recording.length; i += 2) if (Math.abs(AudioSamples.readSample(recording, i)) > 6000) loud++;
        assertTrue("loud samples: " + loud, loud > 18000);
    }

    /** A mono 16-bit WAV of samples at rate. */
    public static File wav(String name, int rate, short[] samples) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF\0\0\0\0WAVEfmt ".getBytes("US-ASCII"));
        for (int value : new int[]{16, 1 | 1 << 16, rate, rate * 2, 2 | 16 << 16}) for (int i = 0; i < 4; i++) out.write(value >> 8 * i);
        out.write("data".getBytes("US-ASCII"));
        for (int i = 0; i < 4; i++) out.write(samples.length * 2 >> 8 * i);
        for (short sample : samples) {
            out.write(sample);
            out.write(sample >> 8);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** 16-bit PCM frames of a square wave of this amplitude. */
    public static byte[] square(int amplitude, int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes; i += 2) AudioSamples.writeSample(i % 16 < 8 ? amplitude : -amplitude, pcm, i);
        return pcm;
    }

    @Test
    public void volumeSpeakerAndDeviceGoThroughAudioManager() {
        SipStack s = stack();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        assertTrue(s.API_SetVolume(1, 60));
        assertEquals(Math.round(max * 0.6f), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(Math.round(Math.round(max * 0.6f) * 100f / max), s.API_GetVolume(1));
        assertTrue(s.API_SetSpeakerMode(true));
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(s.API_IsLoudspeaker());
        assertEquals("speaker", s.API_GetAudioDevice(1));
        assertTrue(s.API_SetAudioDevice(1, "earpiece"));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("earpiece", s.API_GetAudioDevice(1));
    }

    @Test
    public void wavFilePlaysToTheSpeakerAndToneThroughToneGenerator() throws Exception {
        SipStack s = stack();
        short[] samples = new short[1600];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i * 7);
        File file = wav("play.wav", 16000, samples);
        final ByteArrayOutputStream heard = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            if (format.getSampleRate() == 16000) synchronized (heard) {
                heard.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            assertTrue(s.API_PlayFile(file.getAbsolutePath()));
            assertTrue(waitUntil(() -> heard.size() >= 3200));
            byte[] pcm = heard.toByteArray();
            assertEquals(7 * 1000, AudioSamples.readSample(pcm, 2000));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        assertTrue(s.API_PlayTone(ToneGenerator.TONE_DTMF_5));
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void missingFileDoesNotPlay() {
        assertFalse(stack().API_PlayFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.wav").getAbsolutePath()));
    }

    @Test
    public void vadReportsTalkForLoudFramesAndSilenceForQuietOnes() {
        SipStack s = stack();
        s.GetPhone().callAudioStart(1);
        s.GetPhone().callAudioIn(1, square(3000, 320), 320);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        for (int i = 0; i < 5; i++) s.GetPhone().callAudioIn(1, square(3000, 320), 320);
        assertTrue(s.API_VAD(), s.API_VAD().contains("remote,talk,2"));
        for (int i = 0; i < 30; i++) s.GetPhone().callAudioIn(1, square(20, 320), 320);
        assertTrue(s.API_VAD(), s.API_VAD().contains("remote,silence,-2"));
        assertEquals("silence,-2", s.API_VAD(1));
    }

    /** 1 s of talk, then 2 s of silence (20 ms a buffer, the clock moved along): silence comes after the hang-over and holds (one flip). */
    @Test
    public void vadSilenceHoldsAfterTalk() {
        SipStack s = stack();
        s.GetPhone().callAudioStart(1);
        int silent = 0;
        for (int i = 0; i < 150; i++) {
            s.GetPhone().callAudioIn(1, i < 50 ? square(3000, 320) : new byte[320], 320);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            if (i >= 50 && s.API_VAD(1).startsWith("silence")) silent++;
        }
        assertEquals(1, s.GetPhone().vadIn.changeCount);
        assertTrue("silent buffers: " + silent, silent >= 65);
        assertTrue(s.API_VAD(), s.API_VAD().contains("remote,silence,"));
    }

    @Test
    public void recordingsAreUploadedOverSftpAndDeleted() throws Exception {
        SipStack s = stack();
        assertTrue(s.API_VoiceRecord(1, 2, "up.wav", 1));
        assertTrue(s.API_VoiceRecord(0, 2, "", 1));
        File rec = new File(s.API_GetLastRecFileName());
        File dir = Files.createTempDirectory("rec").toFile();
        SshServer server = ContactsUploadTest.sftpServer(dir);
        try {
            SipSettings.contactSyncUrl = "sftp://Sync:PassWord@127.0.0.1:" + server.getPort() + "/";
            assertTrue(s.API_RecFiles_Upload());
            File uploaded = new File(dir, "up.wav");
            assertTrue(waitUntil(() -> uploaded.length() == 44));
            assertEquals(new String(Files.readAllBytes(rec.toPath()), "ISO-8859-1"), new String(Files.readAllBytes(uploaded.toPath()), "ISO-8859-1"));
        } finally {
            server.stop();
        }
        assertTrue(s.API_RecFiles_Del());
        assertFalse(rec.exists());
    }

    /** The AGC of modes 3 and 5 scales exactly the frame it analyses, here the second of a 320-byte buffer. */
    @Test
    public void automaticGainScalesTheWholeFrameInModes3And5() {
        SipSettings settings = new SipSettings();
        settings.callCount = 1;
        for (int mode : new int[]{3, 5}) {
            VoiceActivityDetector vad = new VoiceActivityDetector(true, settings, mode, "out");
            vad.processFrame(square(1000, 320), 160);
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            vad.autoGain = 2.0F;
            byte[] pcm = square(1000, 320);
            vad.processFrame(pcm, 160);
            assertEquals(-1000, AudioSamples.readSample(pcm, 158));
            for (int i = 160; i < 320; i += 2) assertEquals(2 * AudioSamples.readSample(square(1000, 320), i), AudioSamples.readSample(pcm, i));
        }
    }
}
