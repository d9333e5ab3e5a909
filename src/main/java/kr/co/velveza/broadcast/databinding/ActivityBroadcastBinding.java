/*
 * Holds typed references to the views of the activity_broadcast layout so callers reach them
 * through fields instead of repeated lookups. The inflate overloads build the view tree and pass
 * it to bind, which resolves every reference once and throws if one is absent. getRoot returns the
 * top FrameLayout, the view to show or attach.
 */
package kr.co.velveza.broadcast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.velveza.broadcast.R;
import kr.co.velveza.broadcast.ui.FixedSizeFrameLayout;
import kr.co.velveza.broadcast.ui.RoundRectMaskView;

public final class ActivityBroadcastBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BroadcastOverlayBinding overlay;

  @NonNull
  public final FixedSizeFrameLayout previewHolder;

  /**
   * This is the same object as rootView, because bind takes it by casting the root instead of
   * looking it up by id.
   */
  @NonNull
  public final FrameLayout previewRoot;

  @NonNull
  public final RoundRectMaskView previewRoundMask;

  private ActivityBroadcastBinding(@NonNull FrameLayout rootView,
      @NonNull BroadcastOverlayBinding overlay, @NonNull FixedSizeFrameLayout previewHolder,
      @NonNull FrameLayout previewRoot, @NonNull RoundRectMaskView previewRoundMask) {
    this.rootView = rootView;
    this.overlay = overlay;
    this.previewHolder = previewHolder;
    this.previewRoot = previewRoot;
    this.previewRoundMask = previewRoundMask;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBroadcastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBroadcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout params from a non-null parent
    // without attaching the view. When attachToParent is true, parent must be non-null, or the
    // addView call throws.
    View root = inflater.inflate(R.layout.activity_broadcast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBroadcastBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the view that was not
    // found. The code after the block turns that id into the exception message.
    missingId: {
      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }
      // The overlay child is wrapped in its own nested binding before previewHolder is looked up,
      // so the order of checks here decides which failure is reported first.
      BroadcastOverlayBinding binding_overlay = BroadcastOverlayBinding.bind(overlay);

      id = R.id.previewHolder;
      FixedSizeFrameLayout previewHolder = ViewBindings.findChildViewById(rootView, id);
      if (previewHolder == null) {
        break missingId;
      }

      FrameLayout previewRoot = (FrameLayout) rootView;

      id = R.id.previewRoundMask;
      RoundRectMaskView previewRoundMask = ViewBindings.findChildViewById(rootView, id);
      if (previewRoundMask == null) {
        break missingId;
      }

      return new ActivityBroadcastBinding((FrameLayout) rootView, binding_overlay, previewHolder,
          previewRoot, previewRoundMask);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
