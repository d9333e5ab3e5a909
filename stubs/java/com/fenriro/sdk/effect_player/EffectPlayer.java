// Stand-in for the face-effect SDK's effect renderer (com.fenriro.sdk.effect_player): it tracks no
// faces, so the face limit is only kept.
package com.fenriro.sdk.effect_player;

public class EffectPlayer {
    private int mMaxFaces = 1;

    public void setMaxFaces(int maxFaces) {
        mMaxFaces = maxFaces;
    }
}
