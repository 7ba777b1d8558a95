/*
 * Shared view holder for the layer settings form: three check boxes, two text inputs, a spinner
 * and two labels, plus a bindable LayerSettingsViewModel. Subclasses such as
 * PrimaryFormBindingImpl resolve the views, implement setModel and run the two-way binding. The
 * static inflate methods inflate R.layout.formLayout and cast the result to this type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.R;
import com.google.android.material.textfield.TextInputEditText;

import app.layer.create.LayerSettingsViewModel;

public abstract class FormBindingBase extends ViewDataBinding {

  @NonNull
  public final CheckBox firstCheckBox;
  @NonNull
  public final CheckBox secondCheckBox;
  @NonNull
  public final CheckBox thirdCheckBox;
  @NonNull
  public final TextInputEditText firstTextInput;
  @NonNull
  public final TextInputEditText secondTextInput;
  @NonNull
  public final Spinner spinner;
  @NonNull
  public final TextView firstLabel;
  @NonNull
  public final TextView secondLabel;
  /**
   * Current model, written by the subclasses' setModel and null until then; the subclasses read it
   * on every bind and on every user edit.
   */
  @Bindable
  protected LayerSettingsViewModel model;

  /**
   * Views arrive in this fixed parameter order, and each subclass maps its bindings-array slots
   * onto it. Reordering these parameters needs the same change in every subclass constructor.
   */
  protected FormBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox firstCheckBox, CheckBox secondCheckBox, CheckBox thirdCheckBox,
      TextInputEditText firstTextInput, TextInputEditText secondTextInput, Spinner spinner,
      TextView firstLabel, TextView secondLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
    this.thirdCheckBox = thirdCheckBox;
    this.firstTextInput = firstTextInput;
    this.secondTextInput = secondTextInput;
    this.spinner = spinner;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
  }

  public abstract void setModel(@Nullable LayerSettingsViewModel model);

  @NonNull
  public static FormBindingBase inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the default binding component, which can be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FormBindingBase inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object bindingComponent) {
    // Throws ClassCastException if the binding registered for formLayout is not a FormBindingBase.
    return (FormBindingBase) ViewDataBinding.inflateInternal(inflater, R.layout.formLayout, root, attachToRoot, bindingComponent);
  }
}
