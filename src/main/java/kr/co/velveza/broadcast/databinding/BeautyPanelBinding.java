/*
 * Binds the beauty_panel layout, whose root LinearLayout also serves as the panel view. The layout
 * holds a scroll container, a slider container, a title and a close text. inflate creates the tree
 * and passes it to bind. bind checks the four children in order, throws on the first one missing,
 * and otherwise returns an instance with every field non-null.
 */
package kr.co.velveza.broadcast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.velveza.broadcast.R;

public final class BeautyPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView, because bind assigns it from the root by cast, so changes
   * to either are changes to the one view.
   */
  @NonNull
  public final LinearLayout beautyPanel;

  @NonNull
  public final ScrollView beautyScroll;

  @NonNull
  public final LinearLayout beautySliders;

  @NonNull
  public final TextView beautyTitle;

  @NonNull
  public final TextView btnBeautyClose;

  private BeautyPanelBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout beautyPanel,
      @NonNull ScrollView beautyScroll, @NonNull LinearLayout beautySliders,
      @NonNull TextView beautyTitle, @NonNull TextView btnBeautyClose) {
    this.rootView = rootView;
    this.beautyPanel = beautyPanel;
    this.beautyScroll = beautyScroll;
    this.beautySliders = beautySliders;
    this.beautyTitle = beautyTitle;
    this.btnBeautyClose = btnBeautyClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BeautyPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BeautyPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only used for layout params here. Attaching is left to addView, so bind always
    // gets the panel root. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.beauty_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BeautyPanelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before any child lookup, so a root that is not a LinearLayout throws
      // ClassCastException at once, before any missing-view check. id is still unassigned at this
      // point, which is legal because no break can come before the first assignment to id.
      LinearLayout beautyPanel = (LinearLayout) rootView;

      id = R.id.beautyScroll;
      ScrollView beautyScroll = ViewBindings.findChildViewById(rootView, id);
      if (beautyScroll == null) {
        break missingId;
      }

      id = R.id.beautySliders;
      // beautySliders has the same type as the root, but it is found by id among the descendants.
      // It is therefore a distinct view, not the root itself.
      LinearLayout beautySliders = ViewBindings.findChildViewById(rootView, id);
      if (beautySliders == null) {
        break missingId;
      }

      id = R.id.beautyTitle;
      TextView beautyTitle = ViewBindings.findChildViewById(rootView, id);
      if (beautyTitle == null) {
        break missingId;
      }

      id = R.id.btnBeautyClose;
      TextView btnBeautyClose = ViewBindings.findChildViewById(rootView, id);
      if (btnBeautyClose == null) {
        break missingId;
      }

      return new BeautyPanelBinding((LinearLayout) rootView, beautyPanel, beautyScroll, beautySliders, beautyTitle, btnBeautyClose);
    }
    // The message uses the full resource name of the last id tried, which is the first one that
    // was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
