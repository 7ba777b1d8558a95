/*
 * Keeps the layer settings form and a LayerSettingsViewModel in step in both directions. Model
 * property-change callbacks reach onFieldChange, which sets one bit per property in mDirtyFlags.
 * executeBindings later snapshots those bits, calls only the getters whose bits are set and writes
 * the results into the check boxes, text inputs and spinner. Six InverseBindingListener fields
 * carry user edits back through the matching model setters. mDirtyFlags is the state these paths
 * share, and it is guarded by synchronized(this) in every method that touches it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.miberen.mapapp.BR;
import com.miberen.mapapp.R;

import app.layer.create.LayerSettingsViewModel;

public class PrimaryFormBindingImpl extends FormBindingBase {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps the two label ids to slots 7 and 8 of the bindings array; executeBindings never writes
   * either label.
   */
  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

  static {
    sViewsWithIds.put(R.id.secondLabel, 7);
    sViewsWithIds.put(R.id.firstLabel, 8);
  }
  // views
  @NonNull
  private final LinearLayout rootLayout;

  /**
   * mapBindings fills nine slots: 0 is the root LinearLayout, 1 to 6 are the inputs, check boxes
   * and spinner, and 7 and 8 are the labels.
   */
  public PrimaryFormBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private PrimaryFormBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
      View root,
      Object[] bindings) {
    // The count 1 is the single observable tracked: the model, which setModel registers as local
    // field 0.
    super(bindingComponent, root, 1
        , (android.widget.CheckBox) bindings[2]
        , (android.widget.CheckBox) bindings[5]
        , (android.widget.CheckBox) bindings[6]
        , (com.google.android.material.textfield.TextInputEditText) bindings[1]
        , (com.google.android.material.textfield.TextInputEditText) bindings[3]
        , (android.widget.Spinner) bindings[4]
        , (android.widget.TextView) bindings[8]
        , (android.widget.TextView) bindings[7]
    );
    // Clears the tags that mapBindings used to find each view, so the views' tags read as null
    // afterwards.
    this.firstCheckBox.setTag(null);
    this.secondCheckBox.setTag(null);
    this.thirdCheckBox.setTag(null);
    this.firstTextInput.setTag(null);
    this.secondTextInput.setTag(null);
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.spinner.setTag(null);
    // Stores this binding on the root view so it can be retrieved from that view later.
    setRootTag(root);
    // Sets the flags to 0x200, which every write mask below contains, so the first pass reads
    // every property and attaches all six listeners.
    invalidateAll();
  }
  /**
   * Called when the user toggles the first box; copies the checked state into setCachable. With no
   * model attached, the toggle stays on the view but reaches nothing.
   */
  @Nullable
  private InverseBindingListener firstCheckListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of model.isCachable()
      boolean modelCachable = firstCheckBox.isChecked();
      // model is not null
      boolean modelJavaLangObjectNull = false;
      // model
      LayerSettingsViewModel model = PrimaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setCachable(((boolean) (modelCachable)));
      }
    }
  };
  /**
   * The second box writes overlay under the same null-model rule.
   */
  @Nullable
  private InverseBindingListener secondCheckListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of model.isOverlay()
      boolean modelOverlay = secondCheckBox.isChecked();
      // model is not null
      boolean modelJavaLangObjectNull = false;
      // model
      LayerSettingsViewModel model = PrimaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setOverlay(((boolean) (modelOverlay)));
      }
    }
  };
  /**
   * The third box writes enabled; it is also the box whose text and visibility executeBindings
   * takes from the model's terms properties.
   */
  @Nullable
  private InverseBindingListener thirdCheckListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of model.isEnabled()
      boolean modelEnabled = thirdCheckBox.isChecked();
      // model is not null
      boolean modelJavaLangObjectNull = false;
      // model
      LayerSettingsViewModel model = PrimaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setEnabled(((boolean) (modelEnabled)));
      }
    }
  };
  /**
   * Runs on each text change of the first input and stores the whole text through setName.
   */
  @Nullable
  private InverseBindingListener firstTextListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of model.getName()
      String modelName = TextViewBindingAdapter.getTextString(firstTextInput);
      // model is not null
      boolean modelJavaLangObjectNull = false;
      // model
      LayerSettingsViewModel model = PrimaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setName(((String) (modelName)));
      }
    }
  };
  /**
   * Stores the second input's text through setLocalCacheName; that input accepts edits only while
   * cachable is true, as set in executeBindings.
   */
  @Nullable
  private InverseBindingListener secondTextListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of model.getLocalCacheName()
      String modelLocalCacheName = TextViewBindingAdapter.getTextString(secondTextInput);
      // model is not null
      boolean modelJavaLangObjectNull = false;
      // model
      LayerSettingsViewModel model = PrimaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setLocalCacheName(((String) (modelLocalCacheName)));
      }
    }
  };
  /**
   * Writes the selected position as formatIndex; AdapterView reports -1 when nothing is selected,
   * and that value is passed on unchanged.
   */
  @Nullable
  private InverseBindingListener spinnerListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Inverse of model.getFormatIndex()
      int modelFormatIndex = spinner.getSelectedItemPosition();
      // model is not null
      boolean modelJavaLangObjectNull = false;
      // model
      LayerSettingsViewModel model = PrimaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setFormatIndex(modelFormatIndex);
      }
    }
  };
  // dirty flag
  private long mDirtyFlags = -1L;

  /**
   * updateRegistration(0, ...) moves the property-change subscription from the old model to the
   * new one. Bit 0x1 is in every mask, so swapping the model, even to null, refreshes every bound
   * view. A null model gives unchecked boxes, null text, position 0 and visibility 0, which is
   * View.VISIBLE.
   */
  @Override
  public void setModel(@Nullable LayerSettingsViewModel Model) {
    updateRegistration(0, Model);
    this.model = Model;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    // Signals observers of this binding's model variable, then schedules executeBindings instead
    // of running it here.
    notifyPropertyChanged(BR.model);
    super.requestRebind();
  }

  /**
   * Only local field 0, the model, is registered; returning true asks the base class to schedule a
   * rebind.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0:
        return onChangeModel((LayerSettingsViewModel) object, fieldId);
    }
    return false;
  }

  /**
   * Bit layout: _all 0x1 (shared with a model swap), name 0x2, cachable 0x4, localCacheName 0x8,
   * formatIndex 0x10, overlay 0x20, enabled 0x40, termsText 0x80 and termsVisibility 0x100; 0x200
   * belongs to invalidateAll. An id not listed returns false and triggers no rebind.
   */
  private boolean onChangeModel(LayerSettingsViewModel model, int fieldId) {
    if (fieldId == BR._all) {
      synchronized (this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    } else if (fieldId == BR.name) {
      synchronized (this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    } else if (fieldId == BR.cachable) {
      synchronized (this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    } else if (fieldId == BR.localCacheName) {
      synchronized (this) {
        mDirtyFlags |= 0x8L;
      }
      return true;
    } else if (fieldId == BR.formatIndex) {
      synchronized (this) {
        mDirtyFlags |= 0x10L;
      }
      return true;
    } else if (fieldId == BR.overlay) {
      synchronized (this) {
        mDirtyFlags |= 0x20L;
      }
      return true;
    } else if (fieldId == BR.enabled) {
      synchronized (this) {
        mDirtyFlags |= 0x40L;
      }
      return true;
    } else if (fieldId == BR.termsText) {
      synchronized (this) {
        mDirtyFlags |= 0x80L;
      }
      return true;
    } else if (fieldId == BR.termsVisibility) {
      synchronized (this) {
        mDirtyFlags |= 0x100L;
      }
      return true;
    }
    return false;
  }

  /**
   * Copies and clears the flags under the lock, so a property change that arrives during this pass
   * sets a fresh bit and is handled by the next pass.
   */
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // These fallbacks are used when the model is null. Each write below tests the same mask as its
    // read, so a skipped read is never followed by a write.
    boolean modelCachable = false;
    boolean modelOverlay = false;
    int modelTermsVisibility = 0;
    boolean modelEnabled = false;
    java.lang.CharSequence modelTermsText = null;
    java.lang.String modelName = null;
    java.lang.String modelLocalCacheName = null;
    int modelFormatIndex = 0;
    LayerSettingsViewModel model = this.model;

    // 0x3ff spans all ten bits, and each inner mask is one property bit plus 0x1 and 0x200.
    // Example: a name change sets 0x2; 0x2 & 0x203 is nonzero while every other mask gives zero,
    // so only getName runs and only firstTextInput is rewritten.
    if ((dirtyFlags & 0x3ffL) != 0) {

      if (((dirtyFlags & 0x301L) != 0)) {

        // read model.getTermsVisibility()
        if (model != null) {
          modelTermsVisibility = model.getTermsVisibility();
        }
      }
      if (((dirtyFlags & 0x241L) != 0)) {

        // read model.isEnabled()
        if (model != null) {
          modelEnabled = model.isEnabled();
        }
      }
      if (((dirtyFlags & 0x221L) != 0)) {

        // read model.isOverlay()
        if (model != null) {
          modelOverlay = model.isOverlay();
        }
      }
      if (((dirtyFlags & 0x281L) != 0)) {

        // read model.getTermsText()
        if (model != null) {
          modelTermsText = model.getTermsText();
        }
      }
      if (((dirtyFlags & 0x205L) != 0)) {

        // read model.isCachable()
        if (model != null) {
          modelCachable = model.isCachable();
        }
      }
      if (((dirtyFlags & 0x203L) != 0)) {

        // read model.getName()
        if (model != null) {
          modelName = model.getName();
        }
      }
      if (((dirtyFlags & 0x209L) != 0)) {

        // read model.getLocalCacheName()
        if (model != null) {
          modelLocalCacheName = model.getLocalCacheName();
        }
      }
      if (((dirtyFlags & 0x211L) != 0)) {

        // read model.getFormatIndex()
        if (model != null) {
          modelFormatIndex = model.getFormatIndex();
        }
      }
    }
    // cachable drives two views: it checks the first box and enables secondTextInput, so with
    // cachable false the local cache name cannot be edited.
    if ((dirtyFlags & 0x205L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.firstCheckBox, modelCachable);
      this.secondTextInput.setEnabled(modelCachable);
    }
    // Listeners are attached only when bit 0x200 is set, which happens on the first pass and after
    // any later invalidateAll, never on a plain property change.
    if ((dirtyFlags & 0x200L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.firstCheckBox, null, firstCheckListener);
      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.secondCheckBox, null, secondCheckListener);
      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.thirdCheckBox, null, thirdCheckListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.firstTextInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged) null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged) null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged) null, firstTextListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.secondTextInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged) null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged) null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged) null, secondTextListener);
      androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected) null, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected) null, spinnerListener);
    }
    if ((dirtyFlags & 0x221L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.secondCheckBox, modelOverlay);
    }
    if ((dirtyFlags & 0x241L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.thirdCheckBox, modelEnabled);
    }
    // The third box's label text comes from termsText, separate from its checked state (enabled)
    // and its visibility (termsVisibility).
    if ((dirtyFlags & 0x281L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.thirdCheckBox, modelTermsText);
    }
    // The int goes straight to setVisibility, so the model must return View.VISIBLE, INVISIBLE or
    // GONE.
    if ((dirtyFlags & 0x301L) != 0) {

      this.thirdCheckBox.setVisibility(modelTermsVisibility);
    }
    if ((dirtyFlags & 0x203L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.firstTextInput, modelName);
    }
    if ((dirtyFlags & 0x209L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.secondTextInput, modelLocalCacheName);
    }
    if ((dirtyFlags & 0x211L) != 0) {

      androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, modelFormatIndex);
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Assigns rather than ORs: pending property bits can be dropped because 0x200 already forces
   * every read, every write and the listener attachment.
   */
  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x200L;
    }
    requestRebind();
  }

  /**
   * Only BR.model is accepted, and any other id returns false. A value of another type throws
   * ClassCastException, while null detaches the model.
   */
  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    if (BR.model == variableId) {
      setModel((LayerSettingsViewModel) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

}
