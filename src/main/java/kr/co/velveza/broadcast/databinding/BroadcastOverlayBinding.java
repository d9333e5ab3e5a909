/*
 * Gives typed access to the views of the broadcast_overlay layout, so callers reach them through
 * fields rather than their own ID lookups. The inflate methods build the tree from the layout and
 * pass its root to bind, and bind can also take a tree inflated elsewhere. bind finds every
 * required view by ID below the root, wraps the included beauty panel in its own
 * BeautyPanelBinding, and passes everything to the private constructor, so a caller never receives
 * a partly filled binding. If any lookup comes back null it throws NullPointerException naming
 * that ID. The root itself must be a FrameLayout, because it is cast both for getRoot and for
 * overlayRoot.
 */
package kr.co.velveza.broadcast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.velveza.broadcast.R;

/**
 * Each call to bind makes a new instance, so binding the same tree twice yields two objects that
 * point at the same views; the object holds nothing but these references and never changes after
 * construction.
 */
public final class BroadcastOverlayBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; typed FrameLayout because bind casts the root to
   * that class before storing it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout beautyPanelClip;

  /**
   * A nested binding rather than a View: the included panel's own children are reached through its
   * fields, and its root view through its getRoot.
   */
  @NonNull
  public final BeautyPanelBinding beautyPanelInclude;

  @NonNull
  public final AppCompatButton btnAllowPermission;

  @NonNull
  public final ImageView btnBeauty;

  @NonNull
  public final AppCompatButton btnBroadcast;

  @NonNull
  public final ImageButton btnCloseApp;

  @NonNull
  public final AppCompatButton btnEndBroadcast;

  @NonNull
  public final LinearLayout btnSwitchCamera;

  @NonNull
  public final TextView btnSwitchCameraDots;

  @NonNull
  public final TextView btnSwitchCameraLabel;

  @NonNull
  public final LinearLayout btnToggleMic;

  @NonNull
  public final TextView chatJumpBtn;

  @NonNull
  public final LinearLayout chatList;

  @NonNull
  public final FrameLayout chatOverlay;

  @NonNull
  public final ScrollView chatScroll;

  @NonNull
  public final LinearLayout chipMic;

  @NonNull
  public final View chipMicBar1;

  @NonNull
  public final View chipMicBar2;

  @NonNull
  public final View chipMicBar3;

  @NonNull
  public final LinearLayout chipMicLevelContainer;

  @NonNull
  public final TextView chipMicText;

  @NonNull
  public final TextView flashTimer;

  @NonNull
  public final TextView heartCount;

  @NonNull
  public final FrameLayout heartLayer;

  @NonNull
  public final LinearLayout liveBadge;

  @NonNull
  public final View liveDot;

  @NonNull
  public final TextView liveText;

  @NonNull
  public final TextView liveTime;

  @NonNull
  public final LinearLayout liveTopRight;

  /**
   * There are four bars here against three chipMicBar views above; all are typed as plain View, so
   * only View methods are available on them without a cast.
   */
  @NonNull
  public final View micBar1;

  @NonNull
  public final View micBar2;

  @NonNull
  public final View micBar3;

  @NonNull
  public final View micBar4;

  @NonNull
  public final TextView micLabel;

  @NonNull
  public final LinearLayout micLevelContainer;

  @NonNull
  public final TextView onAirExposure;

  @NonNull
  public final TextView onAirPay;

  @NonNull
  public final TextView onAirSelect;

  @NonNull
  public final LinearLayout onAirStatsRow;

  /**
   * Same object as rootView and getRoot(), since bind fills both from the one root it was given.
   */
  @NonNull
  public final FrameLayout overlayRoot;

  @NonNull
  public final LinearLayout permissionPanel;

  @NonNull
  public final FrameLayout productOverlayHost;

  @NonNull
  public final TextView salesDelta;

  @NonNull
  public final LinearLayout salesFloat;

  @NonNull
  public final TextView salesValue;

  @NonNull
  public final TextView sellerPromptBubble;

  @NonNull
  public final LinearLayout sellerPromptBubbleWrap;

  @NonNull
  public final LinearLayout statsOverlay;

  @NonNull
  public final TextView statusMessage;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView viewerCount;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded. Many parameters
   * share a type (TextView, View, LinearLayout), so if this list and the argument list in bind
   * drift out of order, the code still compiles but fields point at the wrong views; both lists
   * follow the field order.
   */
  private BroadcastOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout beautyPanelClip, @NonNull BeautyPanelBinding beautyPanelInclude,
      @NonNull AppCompatButton btnAllowPermission, @NonNull ImageView btnBeauty,
      @NonNull AppCompatButton btnBroadcast, @NonNull ImageButton btnCloseApp,
      @NonNull AppCompatButton btnEndBroadcast, @NonNull LinearLayout btnSwitchCamera,
      @NonNull TextView btnSwitchCameraDots, @NonNull TextView btnSwitchCameraLabel,
      @NonNull LinearLayout btnToggleMic, @NonNull TextView chatJumpBtn,
      @NonNull LinearLayout chatList, @NonNull FrameLayout chatOverlay,
      @NonNull ScrollView chatScroll, @NonNull LinearLayout chipMic, @NonNull View chipMicBar1,
      @NonNull View chipMicBar2, @NonNull View chipMicBar3,
      @NonNull LinearLayout chipMicLevelContainer, @NonNull TextView chipMicText,
      @NonNull TextView flashTimer, @NonNull TextView heartCount, @NonNull FrameLayout heartLayer,
      @NonNull LinearLayout liveBadge, @NonNull View liveDot, @NonNull TextView liveText,
      @NonNull TextView liveTime, @NonNull LinearLayout liveTopRight, @NonNull View micBar1,
      @NonNull View micBar2, @NonNull View micBar3, @NonNull View micBar4,
      @NonNull TextView micLabel, @NonNull LinearLayout micLevelContainer,
      @NonNull TextView onAirExposure, @NonNull TextView onAirPay, @NonNull TextView onAirSelect,
      @NonNull LinearLayout onAirStatsRow, @NonNull FrameLayout overlayRoot,
      @NonNull LinearLayout permissionPanel, @NonNull FrameLayout productOverlayHost,
      @NonNull TextView salesDelta, @NonNull LinearLayout salesFloat, @NonNull TextView salesValue,
      @NonNull TextView sellerPromptBubble, @NonNull LinearLayout sellerPromptBubbleWrap,
      @NonNull LinearLayout statsOverlay, @NonNull TextView statusMessage,
      @NonNull LinearLayout toolbar, @NonNull TextView viewerCount) {
    // Each field is assigned exactly once from a non-null argument, because bind checks every view
    // before calling here.
    this.rootView = rootView;
    this.beautyPanelClip = beautyPanelClip;
    this.beautyPanelInclude = beautyPanelInclude;
    this.btnAllowPermission = btnAllowPermission;
    this.btnBeauty = btnBeauty;
    this.btnBroadcast = btnBroadcast;
    this.btnCloseApp = btnCloseApp;
    this.btnEndBroadcast = btnEndBroadcast;
    this.btnSwitchCamera = btnSwitchCamera;
    this.btnSwitchCameraDots = btnSwitchCameraDots;
    this.btnSwitchCameraLabel = btnSwitchCameraLabel;
    this.btnToggleMic = btnToggleMic;
    this.chatJumpBtn = chatJumpBtn;
    this.chatList = chatList;
    this.chatOverlay = chatOverlay;
    this.chatScroll = chatScroll;
    this.chipMic = chipMic;
    this.chipMicBar1 = chipMicBar1;
    this.chipMicBar2 = chipMicBar2;
    this.chipMicBar3 = chipMicBar3;
    this.chipMicLevelContainer = chipMicLevelContainer;
    this.chipMicText = chipMicText;
    this.flashTimer = flashTimer;
    this.heartCount = heartCount;
    this.heartLayer = heartLayer;
    this.liveBadge = liveBadge;
    this.liveDot = liveDot;
    this.liveText = liveText;
    this.liveTime = liveTime;
    this.liveTopRight = liveTopRight;
    this.micBar1 = micBar1;
    this.micBar2 = micBar2;
    this.micBar3 = micBar3;
    this.micBar4 = micBar4;
    this.micLabel = micLabel;
    this.micLevelContainer = micLevelContainer;
    this.onAirExposure = onAirExposure;
    this.onAirPay = onAirPay;
    this.onAirSelect = onAirSelect;
    this.onAirStatsRow = onAirStatsRow;
    this.overlayRoot = overlayRoot;
    this.permissionPanel = permissionPanel;
    this.productOverlayHost = productOverlayHost;
    this.salesDelta = salesDelta;
    this.salesFloat = salesFloat;
    this.salesValue = salesValue;
    this.sellerPromptBubble = sellerPromptBubble;
    this.sellerPromptBubbleWrap = sellerPromptBubbleWrap;
    this.statsOverlay = statsOverlay;
    this.statusMessage = statusMessage;
    this.toolbar = toolbar;
    this.viewerCount = viewerCount;
  }

  /**
   * Returns the exact view handed to bind; after inflate that is the freshly inflated layout root,
   * which stays unattached unless inflate was asked to attach it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to build the root's layout parameters from,
   * and the root is returned unattached.
   */
  @NonNull
  public static BroadcastOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates broadcast_overlay, optionally adds it to parent, then binds it; a missing view
   * surfaces as the NullPointerException from bind, after the root has already been added to
   * parent when attachToParent is true.
   */
  @NonNull
  public static BroadcastOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when the caller asked to attach: the inflater then uses parent only to
    // build layout parameters and returns the layout root. Passing true would make it return
    // parent, which bind could not use, so attaching is done by hand below instead.
    View root = inflater.inflate(R.layout.broadcast_overlay, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups in bind search below root only, so binding after attaching finds the same views
    // it would before.
    return bind(root);
  }

  /**
   * Accepts any view tree made from broadcast_overlay, including one inflated elsewhere; nothing
   * is cached, so each call repeats every lookup.
   */
  @NonNull
  public static BroadcastOverlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break out of this labeled block skips the return at its end and lands on the error path
    // after it. id is assigned before each lookup so that path can name the view that failed. The
    // block cannot be left any other way, since its last statement returns.
    missingId: {
      id = R.id.beautyPanelClip;
      // findChildViewById searches the children of rootView and their descendants, returning null
      // when no view has the ID. The result is cast to the variable's type, so a view with this ID
      // but of another class would throw ClassCastException here rather than the missing-view
      // error.
      FrameLayout beautyPanelClip = ViewBindings.findChildViewById(rootView, id);
      if (beautyPanelClip == null) {
        break missingId;
      }

      id = R.id.beautyPanelInclude;
      // The include's root is taken as a plain View and, once known to be non-null, passed to
      // BeautyPanelBinding.bind; the field stores that binding, not this view.
      View beautyPanelInclude = ViewBindings.findChildViewById(rootView, id);
      if (beautyPanelInclude == null) {
        break missingId;
      }
      // Built before the remaining lookups, so if a later view turns out to be missing, this
      // nested binding has already been made and is simply dropped when the throw happens.
      BeautyPanelBinding binding_beautyPanelInclude = BeautyPanelBinding.bind(beautyPanelInclude);

      id = R.id.btnAllowPermission;
      AppCompatButton btnAllowPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnAllowPermission == null) {
        break missingId;
      }

      id = R.id.btnBeauty;
      ImageView btnBeauty = ViewBindings.findChildViewById(rootView, id);
      if (btnBeauty == null) {
        break missingId;
      }

      id = R.id.btnBroadcast;
      AppCompatButton btnBroadcast = ViewBindings.findChildViewById(rootView, id);
      if (btnBroadcast == null) {
        break missingId;
      }

      id = R.id.btnCloseApp;
      ImageButton btnCloseApp = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseApp == null) {
        break missingId;
      }

      id = R.id.btnEndBroadcast;
      AppCompatButton btnEndBroadcast = ViewBindings.findChildViewById(rootView, id);
      if (btnEndBroadcast == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      LinearLayout btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.btnSwitchCameraDots;
      TextView btnSwitchCameraDots = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCameraDots == null) {
        break missingId;
      }

      id = R.id.btnSwitchCameraLabel;
      TextView btnSwitchCameraLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCameraLabel == null) {
        break missingId;
      }

      id = R.id.btnToggleMic;
      LinearLayout btnToggleMic = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleMic == null) {
        break missingId;
      }

      id = R.id.chatJumpBtn;
      TextView chatJumpBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatJumpBtn == null) {
        break missingId;
      }

      id = R.id.chatList;
      LinearLayout chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.chatOverlay;
      FrameLayout chatOverlay = ViewBindings.findChildViewById(rootView, id);
      if (chatOverlay == null) {
        break missingId;
      }

      id = R.id.chatScroll;
      ScrollView chatScroll = ViewBindings.findChildViewById(rootView, id);
      if (chatScroll == null) {
        break missingId;
      }

      id = R.id.chipMic;
      LinearLayout chipMic = ViewBindings.findChildViewById(rootView, id);
      if (chipMic == null) {
        break missingId;
      }

      // chipMicBar1 to chipMicBar3 are looked up as plain View, so any view class satisfies them
      // and only their presence is checked.
      id = R.id.chipMicBar1;
      View chipMicBar1 = ViewBindings.findChildViewById(rootView, id);
      if (chipMicBar1 == null) {
        break missingId;
      }

      id = R.id.chipMicBar2;
      View chipMicBar2 = ViewBindings.findChildViewById(rootView, id);
      if (chipMicBar2 == null) {
        break missingId;
      }

      id = R.id.chipMicBar3;
      View chipMicBar3 = ViewBindings.findChildViewById(rootView, id);
      if (chipMicBar3 == null) {
        break missingId;
      }

      id = R.id.chipMicLevelContainer;
      LinearLayout chipMicLevelContainer = ViewBindings.findChildViewById(rootView, id);
      if (chipMicLevelContainer == null) {
        break missingId;
      }

      id = R.id.chipMicText;
      TextView chipMicText = ViewBindings.findChildViewById(rootView, id);
      if (chipMicText == null) {
        break missingId;
      }

      id = R.id.flashTimer;
      TextView flashTimer = ViewBindings.findChildViewById(rootView, id);
      if (flashTimer == null) {
        break missingId;
      }

      id = R.id.heartCount;
      TextView heartCount = ViewBindings.findChildViewById(rootView, id);
      if (heartCount == null) {
        break missingId;
      }

      id = R.id.heartLayer;
      FrameLayout heartLayer = ViewBindings.findChildViewById(rootView, id);
      if (heartLayer == null) {
        break missingId;
      }

      id = R.id.liveBadge;
      LinearLayout liveBadge = ViewBindings.findChildViewById(rootView, id);
      if (liveBadge == null) {
        break missingId;
      }

      id = R.id.liveDot;
      View liveDot = ViewBindings.findChildViewById(rootView, id);
      if (liveDot == null) {
        break missingId;
      }

      id = R.id.liveText;
      TextView liveText = ViewBindings.findChildViewById(rootView, id);
      if (liveText == null) {
        break missingId;
      }

      id = R.id.liveTime;
      TextView liveTime = ViewBindings.findChildViewById(rootView, id);
      if (liveTime == null) {
        break missingId;
      }

      id = R.id.liveTopRight;
      LinearLayout liveTopRight = ViewBindings.findChildViewById(rootView, id);
      if (liveTopRight == null) {
        break missingId;
      }

      // Each bar is a separate required lookup: a layout that had micBar1 to micBar3 but no
      // micBar4 would pass three checks and break out here, reporting micBar4.
      id = R.id.micBar1;
      View micBar1 = ViewBindings.findChildViewById(rootView, id);
      if (micBar1 == null) {
        break missingId;
      }

      id = R.id.micBar2;
      View micBar2 = ViewBindings.findChildViewById(rootView, id);
      if (micBar2 == null) {
        break missingId;
      }

      id = R.id.micBar3;
      View micBar3 = ViewBindings.findChildViewById(rootView, id);
      if (micBar3 == null) {
        break missingId;
      }

      id = R.id.micBar4;
      View micBar4 = ViewBindings.findChildViewById(rootView, id);
      if (micBar4 == null) {
        break missingId;
      }

      id = R.id.micLabel;
      TextView micLabel = ViewBindings.findChildViewById(rootView, id);
      if (micLabel == null) {
        break missingId;
      }

      id = R.id.micLevelContainer;
      LinearLayout micLevelContainer = ViewBindings.findChildViewById(rootView, id);
      if (micLevelContainer == null) {
        break missingId;
      }

      id = R.id.onAirExposure;
      TextView onAirExposure = ViewBindings.findChildViewById(rootView, id);
      if (onAirExposure == null) {
        break missingId;
      }

      id = R.id.onAirPay;
      TextView onAirPay = ViewBindings.findChildViewById(rootView, id);
      if (onAirPay == null) {
        break missingId;
      }

      id = R.id.onAirSelect;
      TextView onAirSelect = ViewBindings.findChildViewById(rootView, id);
      if (onAirSelect == null) {
        break missingId;
      }

      id = R.id.onAirStatsRow;
      LinearLayout onAirStatsRow = ViewBindings.findChildViewById(rootView, id);
      if (onAirStatsRow == null) {
        break missingId;
      }

      // findChildViewById never tests rootView itself, so the root is taken by cast instead of
      // lookup. A root that is not a FrameLayout throws ClassCastException here, after the earlier
      // lookups but before the later ones.
      FrameLayout overlayRoot = (FrameLayout) rootView;

      id = R.id.permissionPanel;
      LinearLayout permissionPanel = ViewBindings.findChildViewById(rootView, id);
      if (permissionPanel == null) {
        break missingId;
      }

      id = R.id.productOverlayHost;
      FrameLayout productOverlayHost = ViewBindings.findChildViewById(rootView, id);
      if (productOverlayHost == null) {
        break missingId;
      }

      id = R.id.salesDelta;
      TextView salesDelta = ViewBindings.findChildViewById(rootView, id);
      if (salesDelta == null) {
        break missingId;
      }

      id = R.id.salesFloat;
      LinearLayout salesFloat = ViewBindings.findChildViewById(rootView, id);
      if (salesFloat == null) {
        break missingId;
      }

      id = R.id.salesValue;
      TextView salesValue = ViewBindings.findChildViewById(rootView, id);
      if (salesValue == null) {
        break missingId;
      }

      id = R.id.sellerPromptBubble;
      TextView sellerPromptBubble = ViewBindings.findChildViewById(rootView, id);
      if (sellerPromptBubble == null) {
        break missingId;
      }

      id = R.id.sellerPromptBubbleWrap;
      LinearLayout sellerPromptBubbleWrap = ViewBindings.findChildViewById(rootView, id);
      if (sellerPromptBubbleWrap == null) {
        break missingId;
      }

      id = R.id.statsOverlay;
      LinearLayout statsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (statsOverlay == null) {
        break missingId;
      }

      id = R.id.statusMessage;
      TextView statusMessage = ViewBindings.findChildViewById(rootView, id);
      if (statusMessage == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reaching the return below means every lookup in this block found a view.
      id = R.id.viewerCount;
      TextView viewerCount = ViewBindings.findChildViewById(rootView, id);
      if (viewerCount == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the root is cast again for the
      // rootView field, so it and overlayRoot are the same object.
      return new BroadcastOverlayBinding((FrameLayout) rootView, beautyPanelClip,
          binding_beautyPanelInclude, btnAllowPermission, btnBeauty, btnBroadcast, btnCloseApp,
          btnEndBroadcast, btnSwitchCamera, btnSwitchCameraDots, btnSwitchCameraLabel, btnToggleMic,
          chatJumpBtn, chatList, chatOverlay, chatScroll, chipMic, chipMicBar1, chipMicBar2,
          chipMicBar3, chipMicLevelContainer, chipMicText, flashTimer, heartCount, heartLayer,
          liveBadge, liveDot, liveText, liveTime, liveTopRight, micBar1, micBar2, micBar3, micBar4,
          micLabel, micLevelContainer, onAirExposure, onAirPay, onAirSelect, onAirStatsRow,
          overlayRoot, permissionPanel, productOverlayHost, salesDelta, salesFloat, salesValue,
          sellerPromptBubble, sellerPromptBubbleWrap, statsOverlay, statusMessage, toolbar,
          viewerCount);
    }
    // The ID is turned into its full resource name, for example
    // "kr.co.velveza.broadcast:id/chatList", so the message says which view is missing. Only the
    // first missing view in lookup order is reported, even if more are absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that want to handle a layout lacking one of these views must catch
    // NullPointerException; no binding is returned in that case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
