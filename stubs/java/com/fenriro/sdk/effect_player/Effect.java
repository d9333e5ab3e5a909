// Stand-in for the face-effect SDK's loaded effect (com.fenriro.sdk.effect_player): the path it
// was loaded from and whether it loaded.
package com.fenriro.sdk.effect_player;

public class Effect {
    private final String mUrl;
    private final EffectStatus mStatus;

    public Effect(String url, EffectStatus status) {
        mUrl = url;
        mStatus = status;
    }

    public EffectStatus status() {
        return mStatus;
    }

    public String url() {
        return mUrl;
    }
}
