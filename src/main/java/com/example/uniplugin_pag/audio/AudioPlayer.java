/*
 * Plays the audio track of a media file by decoding it with MediaExtractor and MediaCodec and
 * streaming the PCM into an AudioTrack on a worker thread. init selects the first audio track,
 * starts the decoder and starts the track playing. run then launches the decode loop, which polls
 * two volatile flags that stop, play and release set from other threads. release stops and joins
 * the worker before it frees the decoder, extractor and track. init must finish before run,
 * because the loop returns at once when no decoder exists.
 */
package com.example.uniplugin_pag.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioPlayer {

    // 音频track
    private AudioTrack mAudioTrack;
    // 音频抽离器
    private MediaExtractor mExtractor;
    //  音频解码器
    private MediaCodec mMediacoder;
    // 音频线程
    private Thread mAudioThread;

    private final String TAG = "AudioPlayer";
    /**
     * Each dequeue call waits at most 10,000 µs, that is 10 ms, for a codec buffer.
     */
    private static final int TIMEOUT_US = 10000;
    private volatile boolean isPlaying = false;//是否正在播放
    /**
     * While RELEASE is true the worker loop keeps running; while isPlaying is false it only sleeps
     * PLAY_GAP (10 ms) per pass, which is how stop pauses playback.
     */
    private volatile boolean RELEASE = false;//是否允许线程运行
    private static final int PLAY_GAP = 10;
    public static AudioPlayer mInstance;

    /*
     * 配置音频文件，解码器，track
     */
    public void init(String path) {
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat format = null;
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            format = mExtractor.getTrackFormat(i);
            // The first track whose MIME begins with audio/ is selected and the loop ends, leaving
            // format holding that track's format.
            if (mExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                //选择第i个通道
                mExtractor.selectTrack(i);
                break;
            }
        }
        // format stays null only for a file with no tracks at all.
        if (format == null) {
            return;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        int mSampleRate = 0;
        int mChannelCount = 2;
        // When the format is not audio, the sample rate stays 0 and the channel count stays 2.
        if (mime.startsWith("audio/")) {
            //取采样率
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }


        try {
            mMediacoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if ((null == mMediacoder)) {
            return;
        }
        // With no output surface, no crypto and flags 0, the codec is configured as a decoder that
        // returns PCM through its output buffers.
        mMediacoder.configure(format, null, null, 0);

        mMediacoder.start();

        // The track is 16-bit PCM, mono for a mono source and stereo otherwise.
        int channelConfig = mChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // getMinBufferSize returns the smallest stream buffer, in bytes, that the platform accepts
        // for this rate, channel layout and 16-bit encoding.
        int minBufferSize = AudioTrack.getMinBufferSize(
                mSampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);

        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                mSampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);

        Log.i(TAG, "init: mAudioTrack" + mAudioTrack);

        // In stream mode the track starts playing now and outputs sound as the worker writes PCM
        // into it.
        mAudioTrack.play();
        isPlaying = true;//是否正在播放
        RELEASE = true;//允许线程运行
    }


    /**
     * 开始播放
     */
    public void run() {
        // destroyThread clears both flags and discards any earlier worker, so the flags are set
        // back to true afterwards; setting them first would let the new loop exit on its first
        // check.
        destroyThread();
        isPlaying = true;
        RELEASE = true;
        // After destroyThread the reference is always null, so each call starts a new worker.
        if (mAudioThread == null) {
            mAudioThread = new Thread(AACDecoderAndPlayRunnable);
            mAudioThread.start();
        }
    }

    /**
     * stop only pauses: the worker keeps looping and sleeping, and play resumes decoding where the
     * decoder left off.
     */
    public void stop(){
        isPlaying = false;
    }
    // 播放
    public void play() {
        isPlaying = true;
    }

    /**
     * The worker is stopped and joined before dis frees the decoder, extractor and track that the
     * worker uses.
     */
    public void release() {
        RELEASE = false;
        isPlaying = false;
        destroyThread();
        dis();
    }

    /**
     * 停止
     */
    private void destroyThread() {
        try {
            isPlaying = false;
            RELEASE = false;
            // Any existing worker gets the 500 ms wait, the interrupt and a join; the
            // reference is dropped in every case.
            if (mAudioThread != null) {
                try {
                    // The 500 ms sleep lets the worker see the cleared flags before the interrupt;
                    // an interrupt during the loop's own sleep is caught and printed there, and
                    // the loop then rechecks RELEASE.
                    Thread.sleep(500);
                    mAudioThread.interrupt();
                    mAudioThread.join();
                } catch (Exception e) {
                    mAudioThread = null;
                    e.printStackTrace();
                }
            }
            mAudioThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mAudioThread = null;
        }
    }

    /**
     * The decoder and extractor fields are set to null after release, so a second call skips them.
     */
    private void dis() {
        if (mMediacoder != null) {
            Log.i(TAG, "dis: " + mMediacoder);
            mMediacoder.stop();
            mMediacoder.release();
            mMediacoder = null;
        }

        if (mExtractor != null) {
            Log.i(TAG, "dis: " + mExtractor);
            mExtractor.release();
            mExtractor = null;
        }

        if (mAudioTrack != null) {
            Log.i(TAG, "dis: " + mAudioTrack);
            mAudioTrack.stop();
            mAudioTrack.release();
        }
    }

    Runnable AACDecoderAndPlayRunnable = new Runnable() {
        @Override
        public void run() {
            AACDecoderAndPlay();
        }
    };


    /**
     * Each pass queues at most one compressed sample into the decoder and takes out at most one
     * decoded buffer, both with the 10 ms timeout.
     */
    private void AACDecoderAndPlay() {
        if (mMediacoder == null) {
            return;
        }
        // The buffer indices returned by dequeueInputBuffer and dequeueOutputBuffer select entries
        // in these arrays.
        ByteBuffer[] codecInputBuffers = mMediacoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mMediacoder.getOutputBuffers();
        // 定义缓存信息
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // RELEASE and isPlaying are volatile fields written from other threads, so the loop sees
        // a change on its next pass.
        while (RELEASE) {
            // 暂停时等待
            if (!isPlaying) {
                try {
                    Thread.sleep(PLAY_GAP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            /*
             * 向解码器输入数据
             * */
            int inIndex = mMediacoder.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer buffer = codecInputBuffers[inIndex];
                int sampleSize = mExtractor.readSampleData(buffer, 0);
                // At end of input readSampleData returns a negative size, and an empty buffer
                // flagged end of stream tells the decoder to flush what it still holds.
                if (sampleSize < 0) {
                    mMediacoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    // The extractor's sample time becomes the buffer's presentation time, and
                    // advance moves the extractor to the next sample for the next pass.
                    mMediacoder.queueInputBuffer(inIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                }
            }

            /*
             * 取出解码数据
             * */
            int outIndex = mMediacoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            // The negative status codes are handled first; any other value is the index of a
            // filled output buffer.
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    //格式改变
                    MediaFormat mediaFormat = mMediacoder.getOutputFormat();
                    // The track's playback rate follows the decoder's output sample rate, for
                    // example 44,100 Hz for a 44.1 kHz stream.
                    mAudioTrack.setPlaybackRate(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    codecOutputBuffers = mMediacoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    //用来保存pcm数据
                    ByteBuffer byteBuffer = codecOutputBuffers[outIndex];
                    // The chunk holds bufferInfo.size bytes copied from the buffer's current
                    // position.
                    final byte[] chunk = new byte[bufferInfo.size];
                    byteBuffer.get(chunk); // Read the buffer all at once
                    byteBuffer.clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN
                    mAudioTrack.write(chunk, bufferInfo.offset, bufferInfo.offset + bufferInfo.size); // AudioTrack write data
                    // Releasing with render false hands the buffer back to the decoder for reuse.
                    mMediacoder.releaseOutputBuffer(outIndex, false);
                    break;
            }

            // All decoded frames have been rendered, we can stop playing now
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // After the end-of-stream buffer the worker thread ends; the decoder, extractor
                // and track stay allocated until release.
                break;
            }
        }
    }
}
