// Stand-in for the face-effect SDK's result of Player.reload (com.fenriro.sdk.player): the effect
// as it stands after the reload.
package com.fenriro.sdk.player;

import com.fenriro.sdk.effect_player.Effect;

public class ReloadResult {
    private final Effect mEffect;

    ReloadResult(Effect effect) {
        mEffect = effect;
    }

    public Effect effect() {
        return mEffect;
    }
}
