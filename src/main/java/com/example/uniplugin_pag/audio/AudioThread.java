/*
 * Plays the audio track of a media file. init selects the first audio track and starts a
 * MediaCodec decoder and a stereo 16-bit AudioTrack. The decode loop runs on a thread created
 * through ThreadManager; it feeds extracted samples to the decoder and writes the PCM to the
 * track. stop and play toggle a pause flag that the loop polls, while release clears RELEASE,
 * destroys the named thread and frees the codec objects. init must finish before run, since the
 * loop returns at once without a decoder and runs only while RELEASE, which init sets, is true.
 */
package com.example.uniplugin_pag.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;

import com.example.uniplugin_pag.utils.ThreadManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class AudioThread {

    // 音频track
    private AudioTrack mAudioTrack;
    // 音频抽离器
    private MediaExtractor mExtractor;
    //  音频解码器
    private MediaCodec mDecoder;

    private final String TAG = "AudioDecoderThread";
    private static final int TIMEOUT_US = 10000;
    private boolean isPlaying = false;//是否正在播放
    /**
     * The worker loop runs while this flag is true; init sets it and release clears it, and run
     * leaves it unchanged.
     */
    private volatile boolean RELEASE = false;//是否允许线程运行
    private static final int PLAY_GAP = 10;

    private final ArrayDeque<Pair<byte[], Integer>> data = new ArrayDeque<>();

    /**
     * Sample rate of the selected audio track; it stays 0 until init reads it.
     */
    private int mSampleRate = 0;

    /*
     * 配置音频文件，解码器，track
     */
    public void init(String path) {
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed data source ends init here, leaving the decoder and track null, so the
            // worker returns at once.
            return;
        }

        MediaFormat format = null;
        // The first audio track is used; a file without one is not played.
        int trackIndex = -1;
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            String trackMime = mExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // A track that has no MIME string is skipped.
            if (trackMime != null && trackMime.startsWith("audio/")) {
                trackIndex = i;
                break;
            }
        }
        if (trackIndex < 0) {
            return;
        }
        format = mExtractor.getTrackFormat(trackIndex);

        // Only the selected track is returned by readSampleData in the decode loop.
        mExtractor.selectTrack(trackIndex);
        String mime = format.getString(MediaFormat.KEY_MIME);

        if (mime.startsWith("audio/")) {
            //取采样率
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }


        try {
            mDecoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if ((null == mDecoder)) {
            return;
        }
        mDecoder.configure(format, null, null, 0);

        mDecoder.start();

        // The track is always stereo 16-bit PCM, whatever the source's channel count.
        int minBufferSize = AudioTrack.getMinBufferSize(
                mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                mSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);

        mAudioTrack.play();
        isPlaying = true;//是否正在播放
        RELEASE = true;//允许线程运行

    }


    /**
     * 开始播放
     */
    public void run() {
        // The worker is registered under the name AudioThread, and release passes that same name
        // to ThreadManager.destroyThread. init must run first, because RELEASE is only set there.
        ThreadManager.getInstance().createThread("AudioThread", AACDecoderAndPlayRunnable);
    }

    public void stop() {
        // This only pauses playback; the worker keeps sleeping in 10 ms steps until play or
        // release.
        isPlaying = false;
    }

    // 播放
    public void play() {
        isPlaying = true;
    }

    /**
     * RELEASE is cleared first so the loop ends, then the thread is destroyed, and only then are
     * the codec objects freed.
     */
    public void release() {
        RELEASE = false;
        ThreadManager.getInstance().destroyThread("AudioThread");
        dis();
    }

    /**
     * Expects init to have created the decoder, extractor and track, since each is used without a
     * null check; the decoder and extractor are set to null here, so this can run once per init.
     */
    private void dis() {

        mDecoder.stop();
        mDecoder.release();
        mDecoder = null;


        mExtractor.release();
        mExtractor = null;


        mAudioTrack.stop();
        mAudioTrack.release();

    }

    Runnable AACDecoderAndPlayRunnable = new Runnable() {
        @Override
        public void run() {
            AACDecoderAndPlay();
        }
    };


    /**
     * Same decode loop as AudioPlayer; output is drained even when no input buffer is free.
     */
    private void AACDecoderAndPlay() {
        if (mDecoder == null) {
            return;
        }
        // Indices returned by the dequeue calls select entries in these arrays; the output array
        // is replaced when the decoder reports that its buffers changed.
        ByteBuffer[] codecInputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mDecoder.getOutputBuffers();
        // 定义缓存信息
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (RELEASE) {
            // 暂停时等待
            if (!isPlaying) {
                try {
                    // While paused, the loop sleeps 10 ms between checks of the flags.
                    Thread.sleep(PLAY_GAP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            /*
             * 向解码器输入数据，无可用输入缓冲区时重试
             * */
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            // Output is drained on every pass, whether or not a sample was queued.
            if (inIndex >= 0) {
                ByteBuffer buffer = codecInputBuffers[inIndex];
                int sampleSize = mExtractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples, so an empty
                // end-of-stream buffer is queued.
                if (sampleSize < 0) {
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                    // advance moves the extractor to the next sample for the next pass.
                    mExtractor.advance();
                }
            }


            /*
             * 取出解码数据
             * */
            int outIndex = mDecoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    //格式改变
                    MediaFormat mediaFormat = mDecoder.getOutputFormat();
                    // The playback rate follows the decoder's output sample rate once the output
                    // format is known.
                    mAudioTrack.setPlaybackRate(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    codecOutputBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    //用来保存pcm数据
                    ByteBuffer byteBuffer = codecOutputBuffers[outIndex];
                    // bufferInfo.size bytes of PCM are copied out before the buffer is returned to
                    // the decoder.
                    final byte[] chunk = new byte[bufferInfo.size];
                    byteBuffer.get(chunk); // Read the buffer all at once
                    byteBuffer.clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN
                    mAudioTrack.write(chunk, bufferInfo.offset, bufferInfo.offset + bufferInfo.size); // AudioTrack write data
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    break;
            }

            // All decoded frames have been rendered, we can stop playing now
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // The loop ends after the buffer flagged end of stream; the objects stay allocated
                // until release.
                break;
            }
        }
    }
}
