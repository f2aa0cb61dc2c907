/*
 * Builds a full-screen backdrop inside a FrameLayout and plays its video muted and looping. addTo
 * picks one bottom layer: the video if its asset opens, else the bundled image, else a theme
 * gradient. It then always stacks a Shade on top. For video, the TextureView's surface callbacks
 * start the player, refit it on resize and release it on destruction, while the owning screen
 * calls resume, pause and release.
 */
package org.lanvania.wwhd;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.github.obleno.ds.android.HomeUi;

import java.io.IOException;

/**
 * The rich-HOME backdrop: plays looping launcher/bg.mp4 and falls back to launcher/background.jpg
 * or a simple theme gradient if needed, adding a dark shade on top for contrast.
 */
final class LauncherBackground {
    private final Activity activity;
    private final HomeUi ui;

    private TextureView video;
    private MediaPlayer player;
    private Surface surface;

    LauncherBackground(Activity activity, HomeUi ui) {
        this.activity = activity;
        this.ui = ui;
    }

    void addTo(FrameLayout overlay, boolean shadeRight) {
        // Opening the descriptor only probes whether the video exists; start opens it again for
        // playback.
        boolean video = true;
        try { var fd = activity.getAssets().openFd("launcher/bg.mp4"); if (fd != null) fd.close(); }
        catch (IOException e) { video = false; }
        // Decoded only when there is no video; a failed load falls through to the gradient.
        final Bitmap poster = video ? null : ui.loadAsset("launcher/background.jpg");
        if (video) {
            this.video = new TextureView(activity);
            this.video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                // The player needs a SurfaceTexture to draw on, so it is created here.
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { start(surface); }
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { fit(); }
                // Returning true lets the TextureView free its SurfaceTexture after the player and
                // Surface are released.
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { release(); return true; }
                public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
            });
            overlay.addView(this.video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (poster != null) {
            ImageView bg = new ImageView(activity);
            bg.setImageBitmap(poster);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            overlay.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            View bg = new View(activity);
            bg.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{ui.theme.bg, ui.theme.surface, ui.theme.bg}
            ));
            overlay.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Dark shade so text stays legible over a busy background.
        View shade = new View(activity);
        shade.setBackground(new Shade(shadeRight));
        overlay.addView(shade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void start(SurfaceTexture surface) {
        try (AssetFileDescriptor fd = activity.getAssets().openFd("launcher/bg.mp4")) {
            player = new MediaPlayer();
            // Offset and length pick out the video within the package file that the descriptor
            // covers; try-with-resources closes the descriptor after the source is set.
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            this.surface = new Surface(surface);
            player.setSurface(this.surface);
            player.setLooping(true);
            player.setVolume(0f, 0f);
            // fit waits for the prepared video size, and playback begins only after preparing.
            player.setOnPreparedListener(mp -> { fit(); mp.start(); });
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure, including MediaPlayer state exceptions, frees whatever was created and
            // leaves the player null.
            release();
        }
    }

    /** Center-crop like ImageView. */
    private void fit() {
        // Called from both the prepared listener and size changes, so it skips until a prepared
        // player and a laid-out view both exist.
        if (player == null || video == null || video.getWidth() == 0) return;
        float vw = player.getVideoWidth(), vh = player.getVideoHeight();
        if (vw <= 0 || vh <= 0) return;
        float w = video.getWidth(), h = video.getHeight();
        // The larger ratio makes the video cover the view in both directions, overflowing in one.
        float scale = Math.max(w / vw, h / vh);
        Matrix m = new Matrix();
        // TextureView already stretches the video to the view, so the factors are relative to that
        // stretch. A 1920x1080 video in a 1000x500 view gives scale 0.5208 and factors 1.0 and
        // 1.125, cutting the top and bottom evenly.
        m.setScale((vw * scale) / w, (vh * scale) / h, w / 2f, h / 2f);
        video.setTransform(m);
    }

    /**
     * These do nothing without a player, as with the image or gradient layer or after release.
     */
    void resume() { if (player != null) player.start(); }
    void pause() { if (player != null && player.isPlaying()) player.pause(); }
    /**
     * Nulling the player makes later resume, pause and fit calls safe no-ops. The surface it drew
     * on is released with it.
     */
    void release() {
        if (player != null) { player.release(); player = null; }
        if (surface != null) { surface.release(); surface = null; }
    }

    /** Dark side and bottom fades; the gradients are rebuilt when the bounds change. */
    static final class Shade extends Drawable {
        private final Paint side = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint foot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint right = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * -1 matches no real size, so the first draw builds the shaders.
         */
        private int width = -1;
        private int height = -1;

        /**
         * When true, the left fade is narrower and lighter and a darker right-edge fade is added.
         */
        private final boolean menuRight;

        Shade(boolean shadeRight) {
            this.menuRight = shadeRight;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();

            if (width != b.width() || height != b.height()) {
                width = b.width();
                height = b.height();

                // Gradient ends are absolute coordinates taken from the bounds, hence the rebuild
                // on a size change; CLAMP extends the end colors.
                side.setShader(menuRight
                        ? new LinearGradient(b.left, 0, b.left + width * 0.50f, 0,
                            new int[]{0xB0000000, 0x50000000, 0x00000000},
                            new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP)
                        : new LinearGradient(b.left, 0, b.left + width * 0.62f, 0,
                            new int[]{0xC0000000, 0x60000000, 0x00000000},
                            new float[]{0f, 0.60f, 1f}, Shader.TileMode.CLAMP));
                right.setShader(new LinearGradient(b.right, 0, b.right - width * 0.42f, 0,
                        new int[]{0xE0000000, 0xA0000000, 0x00000000},
                        new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                // Covers the bottom 30% of the height, clear at its top and darkest at the bottom
                // edge.
                foot.setShader(new LinearGradient(0, b.bottom - height * 0.30f, 0, b.bottom,
                        new int[]{0x00000000, 0x90000000}, null, Shader.TileMode.CLAMP));
            }

            // Left fade; with the menu on the right, a right fade as well.
            canvas.drawRect(b, side);

            if (menuRight) {
                canvas.drawRect(b, right);
            }

            // Bottom fade.
            canvas.drawRect(b.left, b.bottom - height * 0.30f, b.right, b.bottom, foot);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
