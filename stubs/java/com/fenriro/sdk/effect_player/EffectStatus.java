// Stand-in for the face-effect SDK's effect status (com.fenriro.sdk.effect_player).
package com.fenriro.sdk.effect_player;

public enum EffectStatus {
    ACTIVE,
    ERROR
}
