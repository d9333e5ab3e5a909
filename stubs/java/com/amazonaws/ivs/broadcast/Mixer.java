// Stand-in for a live-streaming session's mixer (com.amazonaws.ivs.broadcast). It keeps the
// session's slots, binds only attached devices to slots that exist, and swaps a slot's settings
// on transition. There is no compositor behind it, so nothing is drawn or mixed and a transition
// takes effect at once.
package com.amazonaws.ivs.broadcast;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Mixer {
    private final List<Device> attachedDevices;
    private final List<BroadcastConfiguration.Mixer.Slot> slots;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Mixer(List<Device> attachedDevices, BroadcastConfiguration.Mixer.Slot[] slots) {
        this.attachedDevices = attachedDevices;
        this.slots = new ArrayList<>(Arrays.asList(slots));
    }

    public boolean bind(Device device, String slotName) {
        return attachedDevices.contains(device) && indexOf(slotName) >= 0;
    }

    public BroadcastConfiguration.Mixer.Slot[] getSlots() {
        return slots.toArray(new BroadcastConfiguration.Mixer.Slot[0]);
    }

    public boolean transition(String slotName, BroadcastConfiguration.Mixer.Slot slot, double duration, Runnable onComplete) {
        int index = indexOf(slotName);
        if (index < 0) {
            return false;
        }
        slots.set(index, slot);
        if (onComplete != null) {
            mainHandler.post(onComplete);
        }
        return true;
    }

    private int indexOf(String slotName) {
        for (int i = 0; i < slots.size(); i++) {
            if (Objects.equals(slots.get(i).getName(), slotName)) {
                return i;
            }
        }
        return -1;
    }
}
