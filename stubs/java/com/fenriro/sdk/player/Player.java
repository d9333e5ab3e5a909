// Stand-in for the face-effect SDK's player (com.fenriro.sdk.player). It renders nothing: camera
// input and surface output are only held. An effect is a directory holding a config.json with a
// JSON object; load gives it ACTIVE, any other path ERROR. reload writes the given config into the
// loaded effect's config.json and reads the effect again.
package com.fenriro.sdk.player;

import com.fenriro.sdk.effect_player.Effect;
import com.fenriro.sdk.effect_player.EffectPlayer;
import com.fenriro.sdk.effect_player.EffectStatus;
import com.fenriro.sdk.input.CameraInput;
import com.fenriro.sdk.output.SurfaceOutput;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Player {
    private static final String CONFIG = "config.json";

    private final EffectPlayer mEffectPlayer = new EffectPlayer();
    private CameraInput mInput;
    private SurfaceOutput mOutput;
    private RenderStatusCallback mRenderStatusCallback;
    private Effect mEffect;

    public interface RenderStatusCallback {
        void onRenderStatus(boolean rendering, long timestampNs);
    }

    public synchronized void use(CameraInput input, SurfaceOutput output) {
        mInput = input;
        mOutput = output;
    }

    public synchronized void use(SurfaceOutput output) {
        mOutput = output;
    }

    public void play() {
        notifyRenderStatus(true);
    }

    public void pause() {
        notifyRenderStatus(false);
    }

    public synchronized void close() {
        mInput = null;
        mOutput = null;
        mEffect = null;
    }

    public synchronized void setRenderStatusCallback(RenderStatusCallback callback) {
        mRenderStatusCallback = callback;
    }

    public EffectPlayer getEffectPlayer() {
        return mEffectPlayer;
    }

    public synchronized Effect load(String path) {
        mEffect = read(path);
        return mEffect;
    }

    public synchronized ReloadResult reload(String config, boolean sync) {
        Effect current = mEffect;
        if (current == null || current.status() != EffectStatus.ACTIVE) {
            return new ReloadResult(current);
        }
        try (FileOutputStream out = new FileOutputStream(new File(current.url(), CONFIG))) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
            mEffect = read(current.url());
        } catch (IOException e) {
            mEffect = new Effect(current.url(), EffectStatus.ERROR);
        }
        return new ReloadResult(mEffect);
    }

    private void notifyRenderStatus(boolean rendering) {
        RenderStatusCallback callback = mRenderStatusCallback;
        if (callback != null) {
            callback.onRenderStatus(rendering, System.nanoTime());
        }
    }

    private static Effect read(String path) {
        File config = new File(path, CONFIG);
        if (!new File(path).isDirectory() || !config.isFile()) {
            return new Effect(path, EffectStatus.ERROR);
        }
        try {
            new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            return new Effect(path, EffectStatus.ACTIVE);
        } catch (IOException | JSONException e) {
            return new Effect(path, EffectStatus.ERROR);
        }
    }
}
