/*
 * Renders a PAG animation frame by frame onto the input surface of an H.264 encoder and muxes the
 * encoded video into an MP4, together with audio samples copied unchanged from a music file.
 * encoder drives the sequence. prepare builds the encoder, a PAGPlayer drawing on its surface, the
 * muxer and the audio extractor. Then, for each frame, encoded output is drained and the next
 * frame is rendered. A final drain runs to end of stream before the audio is copied, and release
 * runs in finally. The muxer starts inside drainEncoder when the encoder first reports its format,
 * so audio can only be written after that.
 */
package com.example.uniplugin_pag.audio;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.example.uniplugin_pag.utils.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.libpag.PAGFile;
import org.libpag.PAGPlayer;
import org.libpag.PAGSurface;

public class PagEncode {
    private static final String TAG = "PagEncode";
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    /**
     * Frame rate declared to the encoder; the frame count is taken from the PAG file's own rate.
     */
    private static final int FPS = 20;              // 20 fps
    private static final int IFRAME_INTERVAL = 10; // I帧间隔10s
    private PAGFile mpagFile;//Pag文件
    /**
     * Number of frames to render, derived from the PAG duration and frame rate.
     */
    public int totalFrames;
    private int videoTrack;
    /**
     * Muxer track index for the audio copied from the music file; drainEncoder sets it.
     */
    private int mAudioTrack;

    public String mp4_path;
    private String music_path;
    private MediaCodec mMediacoder;
    /**
     * Target bit rate in bits per second, 8,000,000.
     */
    private int mBitRate = 8000000;
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted;

    private PAGPlayer pagPlayer;

    private MediaExtractor audioExtractor;

    public PagEncode(PAGFile mpagFile, String music_path, String mp4_path) {
        this.mpagFile = mpagFile;
        this.music_path = music_path;
        this.mp4_path = mp4_path;
        FileUtils.createOrExistsFile(mp4_path);
        // duration() is in microseconds, so 3,000,000 µs at 30 fps gives 3,000,000 × 30 /
        // 1,000,000 = 90 frames; any fraction is truncated.
        totalFrames = (int) (this.mpagFile.duration() * this.mpagFile.frameRate() / 1000000f);
    }

    //    1.初始化pagFile的宽高，码率，帧率，编码类型
//    2.初始化编码器和PAG播放器
//    3.初始化混合器和音频抽离器
    private void prepare() {
        int width = mpagFile.width();
        int height = mpagFile.height();
        // 宽高取偶数
        width = width % 2 == 1 ? width - 1 : width;
        height = height % 2 == 1 ? height - 1 : height;
//          1.初始化pagFile的宽高，码率，帧率，编码类型
        try {
            mMediacoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        // 配置编码器
        mMediacoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        if (pagPlayer == null) {
            // The input surface is created after configure and before start, as MediaCodec
            // requires; frames the player draws onto it become encoder input.
            PAGSurface surface = PAGSurface.FromSurface(mMediacoder.createInputSurface());
            pagPlayer = new PAGPlayer();
            pagPlayer.setSurface(surface);
            pagPlayer.setComposition(mpagFile);
            pagPlayer.setProgress(0);
        }
        mMediacoder.start();

        try {
            // The muxer is only created here; drainEncoder starts it once the encoder reports its
            // output format.
            mMuxer = new MediaMuxer(mp4_path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        try {
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(music_path);
            // Track 0 of the music file is selected, and drainEncoder adds the format of that same
            // index to the muxer.
            audioExtractor.selectTrack(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // videoTrack stays -1 until drainEncoder adds the video track.
        videoTrack = -1;
        mMuxerStarted = false;
    }

    /**
     * Stopping the muxer finalizes the MP4; the audio extractor is released in drainAcc instead.
     */
    private void release() {
        if (mMediacoder != null) {
            mMediacoder.stop();
            mMediacoder.release();
            mMediacoder = null;
        }
        if (mMuxer != null) {
            mMuxer.stop();
            mMuxer = null;
        }
        pagPlayer = null;
    }


    /**
     * Copies the music file's compressed samples into the muxer's audio track without decoding
     * them. It stops when the file ends or a sample's time passes the animation duration, and it
     * needs the muxer already started by drainEncoder. With a duration of 5,000,000 µs, the first
     * sample stamped after that is still written and then the loop stops.
     */
    @SuppressLint("WrongConstant")
    private void drainAcc() {
        MediaCodec.BufferInfo mMediacoderBufferInfo = new MediaCodec.BufferInfo();
        // 256 KiB holds one sample at a time, and the same buffer is reused for every read.
        ByteBuffer inputBuffer = ByteBuffer.allocate(1024 * 256);
        long dur = pagPlayer.duration();

        // 写入音频数据，直到读完或超过视频时长
        boolean sawEOS = false;
        while (!sawEOS) {
            // Each sample is read into the buffer starting at byte 100, and info.offset is set to
            // the same 100 so the muxer reads the sample from there.
            mMediacoderBufferInfo.offset = 100;
            mMediacoderBufferInfo.size = audioExtractor.readSampleData(inputBuffer, 100);
            if (mMediacoderBufferInfo.size > 0) {
                mMediacoderBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                mMediacoderBufferInfo.flags = audioExtractor.getSampleFlags();

                mMuxer.writeSampleData(mAudioTrack, inputBuffer, mMediacoderBufferInfo);
                // 读取下一帧
                audioExtractor.advance();
                if (mMediacoderBufferInfo.presentationTimeUs > dur) {
                    sawEOS = true;
                }
            } else {
                // A size of 0 or -1 means no sample is left, which ends the copy.
                sawEOS = true;
            }

        }
        audioExtractor.release();
        mMediacoderBufferInfo.size = 0;


    }


    /**
     * Maps frame i to progress i / total, so frame 45 of 90 gives 0.5; flush then draws that frame
     * onto the encoder's input surface.
     */
    private void generateSurfaceFrame(int frameIndex) {
        int totalFrames = (int) (mpagFile.duration() * mpagFile.frameRate() / 1000000);
        float progress = (frameIndex % totalFrames) * 1.0f / totalFrames;
        pagPlayer.setProgress(progress);
        pagPlayer.flush();
    }

    /**
     * Moves all currently available encoded output into the muxer. With endOfStream false it
     * returns as soon as the encoder has nothing within 30 ms. With true it first signals end of
     * input, then keeps waiting until the end-of-stream buffer has been handled.
     */
    private void drainEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 30000;

        MediaCodec.BufferInfo mMediacoderBufferInfo = new MediaCodec.BufferInfo();
        if (endOfStream) {
            mMediacoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mMediacoder.getOutputBuffers();
        while (true) {
            // 延时
            int encoderStatus = mMediacoder.dequeueOutputBuffer(mMediacoderBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 暂无输出：未结束时退出，结束时继续等待EOS
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mMediacoder.getOutputBuffers();
                // After refreshing the array the method returns, and any remaining output is taken
                // on the next call.
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mMediacoder.getOutputFormat();

                // now that we have the Magic Goodies, start the muxer
                videoTrack = mMuxer.addTrack(newFormat);

                // Tracks can only be added before start, so the audio track is added here together
                // with video; its samples follow later in drainAcc.
                MediaFormat format = audioExtractor.getTrackFormat(0);
                mAudioTrack = mMuxer.addTrack(format);


                mMuxer.start();
                mMuxerStarted = true;
                if (!endOfStream) {
                    break;
                }
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mMediacoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    mMediacoderBufferInfo.size = 0;
                }
                if (mMediacoderBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mMediacoderBufferInfo.offset);
                    encodedData.limit(mMediacoderBufferInfo.offset + mMediacoderBufferInfo.size);

                    mMuxer.writeSampleData(videoTrack, encodedData, mMediacoderBufferInfo);
                }
                // The buffer goes back to the encoder whether or not its data was written.
                mMediacoder.releaseOutputBuffer(encoderStatus, false);

                if ((mMediacoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }

    }

    /**
     * Receives the 0-based index of the frame just rendered and the total frame count, so pro runs
     * from 0 to totalFrames - 1.
     */
    public interface processCallback {
        void onCallback(int pro, int totalFrames);
    }

    public void encoder(processCallback callback) {
        try {
            prepare();

            // Each iteration first drains pending encoded output and then renders frame i, so the
            // encoder's output is emptied before new input arrives.
            for (int i = 0; i < totalFrames; i += 1) {
                // 抽取编码数据
                drainEncoder(false);
                // 渲染一帧到编码器
                generateSurfaceFrame(i);
                callback.onCallback(i,totalFrames);
            }
            // The final drain writes the remaining video and the end-of-stream buffer, and the
            // audio is copied after that; release runs in finally even if a step throws.
            drainEncoder(true);
            drainAcc();
        } finally {
            release();
        }


    }
}
