/*
 * Typed view holder for the segments panel layout. It keeps final references to the panel's two
 * text inputs, card, fragment container, segments seekbar with its touch indicator, spinner, label
 * and row container, plus a bindable LayerSettingsViewModel. The static inflate methods inflate
 * R.layout.segmentsPanelLayout through ViewDataBinding and cast the result to this type, so the
 * cast succeeds only if the binding registered for that layout extends this class. Subclasses
 * supply setModel.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.miberen.mapapp.R;
import com.miberen.mapapp.view.SegmentsSeekbar;
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView;
import com.google.android.material.textfield.TextInputEditText;

import app.layer.create.LayerSettingsViewModel;

public abstract class SegmentsPanelBinding extends ViewDataBinding {

  @NonNull
  public final TextInputEditText firstTextInput;
  @NonNull
  public final TextInputEditText secondTextInput;
  @NonNull
  public final CardView cardPanel;
  @NonNull
  public final FragmentContainerView fragmentContainer;
  @NonNull
  public final SegmentsSeekbar segmentsSeekbar;
  @NonNull
  public final SegmentsSeekbarTouchIndicatorView segmentsIndicator;
  @NonNull
  public final Spinner spinner;
  @NonNull
  public final TextView label;
  @NonNull
  public final LinearLayout container;
  @Bindable
  protected LayerSettingsViewModel model;

  /**
   * _localFieldCount goes to the base class as the number of observables it tracks; the caller
   * resolves the views, and they are stored once in final fields.
   */
  protected SegmentsPanelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputEditText firstTextInput, TextInputEditText secondTextInput, CardView cardPanel,
      FragmentContainerView fragmentContainer, SegmentsSeekbar segmentsSeekbar,
      SegmentsSeekbarTouchIndicatorView segmentsIndicator, Spinner spinner, TextView label,
      LinearLayout container) {
    super(_bindingComponent, _root, _localFieldCount);
    this.firstTextInput = firstTextInput;
    this.secondTextInput = secondTextInput;
    this.cardPanel = cardPanel;
    this.fragmentContainer = fragmentContainer;
    this.segmentsSeekbar = segmentsSeekbar;
    this.segmentsIndicator = segmentsIndicator;
    this.spinner = spinner;
    this.label = label;
    this.container = container;
  }

  /**
   * Null is allowed by the annotation, so an implementation has to handle a detached model.
   */
  public abstract void setModel(@Nullable LayerSettingsViewModel model);

  @NonNull
  public static SegmentsPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component, which may be null, and then defers to the four-argument
    // overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SegmentsPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object bindingComponent) {
    // attachToRoot follows LayoutInflater: when it is true and root is non-null, the inflated view
    // is added to root.
    return (SegmentsPanelBinding) ViewDataBinding.inflateInternal(inflater, R.layout.segmentsPanelLayout, root, attachToRoot, bindingComponent);
  }
}
