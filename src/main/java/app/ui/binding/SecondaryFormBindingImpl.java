/*
 * Binds the form layout in both directions to a LayerSettingsViewModel, with the same view wiring
 * as PrimaryFormBindingImpl except that the third check box takes only its checked state and
 * visibility from the model, not its text. Model notifications set bits in mDirtyFlags through
 * onChangeModel. executeBindings snapshots and clears those bits under synchronized(this), reads
 * just the flagged getters and writes the matching views. Six InverseBindingListener fields push
 * user edits back into the model setters. The bit numbering differs from the primary form's, so
 * masks cannot be copied between the two.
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

public class SecondaryFormBindingImpl extends FormBindingBase {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * The label ids map to slots 7 and 8 of the nine-slot array; executeBindings never writes either
   * label.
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
   * mapBindings fills nine slots: 0 is the root LinearLayout, 1 to 6 are the bound inputs, check
   * boxes and spinner, and 7 and 8 are the labels.
   */
  public SecondaryFormBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private SecondaryFormBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
      View root,
      Object[] bindings) {
    // Tracks one observable, the model, under local field 0; the slot-to-parameter order follows
    // the base constructor's signature.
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
    // Resets each tag that mapBindings used for lookup, so later reads see null.
    this.firstCheckBox.setTag(null);
    this.secondCheckBox.setTag(null);
    this.thirdCheckBox.setTag(null);
    this.firstTextInput.setTag(null);
    this.secondTextInput.setTag(null);
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.spinner.setTag(null);
    // Links the binding to its root view before the first bind is queued.
    setRootTag(root);
    // Overwrites the initial -1 with 0x100, this class's full-rebind bit, which every write mask
    // contains.
    invalidateAll();
  }
  /**
   * Toggling the first box sends its state to setCachable; nothing happens when no model is set.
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
      LayerSettingsViewModel model = SecondaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setCachable(((boolean) (modelCachable)));
      }
    }
  };
  /**
   * The second box feeds setOverlay under the same null-model check.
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
      LayerSettingsViewModel model = SecondaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setOverlay(((boolean) (modelOverlay)));
      }
    }
  };
  /**
   * The third box feeds setEnabled; its visibility follows termsVisibility, but its text is not
   * bound here.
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
      LayerSettingsViewModel model = SecondaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setEnabled(((boolean) (modelEnabled)));
      }
    }
  };
  /**
   * Each text change in the first input is copied whole into setName.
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
      LayerSettingsViewModel model = SecondaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setName(((String) (modelName)));
      }
    }
  };
  /**
   * Copies the second input into setLocalCacheName; that input is disabled whenever cachable is
   * false.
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
      LayerSettingsViewModel model = SecondaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setLocalCacheName(((String) (modelLocalCacheName)));
      }
    }
  };
  /**
   * Sends the selected position to setFormatIndex; the position is -1 when nothing is selected.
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
      LayerSettingsViewModel model = SecondaryFormBindingImpl.this.model;
      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {

        model.setFormatIndex(modelFormatIndex);
      }
    }
  };
  // dirty flag
  private long mDirtyFlags = -1L;

  /**
   * Moves the subscription from the previous model to the new one, then sets 0x1, which every mask
   * contains, so each bound view is refreshed. A null model leaves unchecked boxes, null text,
   * position 0 and visibility 0 (View.VISIBLE).
   */
  @Override
  public void setModel(@Nullable LayerSettingsViewModel Model) {
    updateRegistration(0, Model);
    this.model = Model;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    // Observers of the model variable are told first; the view update itself waits for the
    // scheduled executeBindings.
    notifyPropertyChanged(BR.model);
    super.requestRebind();
  }

  /**
   * A true result makes the base class schedule a rebind; only local id 0 is used in this class.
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
   * Bits here: _all 0x1, name 0x2, cachable 0x4, localCacheName 0x8, formatIndex 0x10, overlay
   * 0x20, enabled 0x40 and termsVisibility 0x80, with 0x100 for invalidateAll. termsText has no
   * bit, so its notifications return false and request nothing.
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
    } else if (fieldId == BR.termsVisibility) {
      synchronized (this) {
        mDirtyFlags |= 0x80L;
      }
      return true;
    }
    return false;
  }

  /**
   * Snapshotting and clearing under the lock means bits set during this pass survive for the next
   * one.
   */
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // The locals stay at these values when the model is null; a skipped read is never followed by
    // a write, since each write tests its read's mask.
    boolean modelCachable = false;
    boolean modelOverlay = false;
    int modelTermsVisibility = 0;
    boolean modelEnabled = false;
    java.lang.String modelName = null;
    java.lang.String modelLocalCacheName = null;
    int modelFormatIndex = 0;
    LayerSettingsViewModel model = this.model;

    // 0x1ff spans all nine bits. Example: toggling overlay in the model sets 0x20; only 0x121
    // matches, so isOverlay is read and only secondCheckBox is updated.
    if ((dirtyFlags & 0x1ffL) != 0) {

      if (((dirtyFlags & 0x181L) != 0)) {

        // read model.getTermsVisibility()
        if (model != null) {
          modelTermsVisibility = model.getTermsVisibility();
        }
      }
      if (((dirtyFlags & 0x141L) != 0)) {

        // read model.isEnabled()
        if (model != null) {
          modelEnabled = model.isEnabled();
        }
      }
      if (((dirtyFlags & 0x121L) != 0)) {

        // read model.isOverlay()
        if (model != null) {
          modelOverlay = model.isOverlay();
        }
      }
      if (((dirtyFlags & 0x105L) != 0)) {

        // read model.isCachable()
        if (model != null) {
          modelCachable = model.isCachable();
        }
      }
      if (((dirtyFlags & 0x103L) != 0)) {

        // read model.getName()
        if (model != null) {
          modelName = model.getName();
        }
      }
      if (((dirtyFlags & 0x109L) != 0)) {

        // read model.getLocalCacheName()
        if (model != null) {
          modelLocalCacheName = model.getLocalCacheName();
        }
      }
      if (((dirtyFlags & 0x111L) != 0)) {

        // read model.getFormatIndex()
        if (model != null) {
          modelFormatIndex = model.getFormatIndex();
        }
      }
    }
    // One cachable value both checks the first box and enables or disables secondTextInput.
    if ((dirtyFlags & 0x105L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.firstCheckBox, modelCachable);
      this.secondTextInput.setEnabled(modelCachable);
    }
    // Listeners are attached only on full rebinds, so ordinary property changes do not reattach
    // them.
    if ((dirtyFlags & 0x100L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.firstCheckBox, null, firstCheckListener);
      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.secondCheckBox, null, secondCheckListener);
      androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.thirdCheckBox, null, thirdCheckListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.firstTextInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged) null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged) null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged) null, firstTextListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.secondTextInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged) null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged) null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged) null, secondTextListener);
      androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected) null, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected) null, spinnerListener);
    }
    if ((dirtyFlags & 0x121L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.secondCheckBox, modelOverlay);
    }
    if ((dirtyFlags & 0x141L) != 0) {

      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.thirdCheckBox, modelEnabled);
    }
    // Visibility comes straight from the model's int, so it must be a View visibility constant.
    if ((dirtyFlags & 0x181L) != 0) {

      this.thirdCheckBox.setVisibility(modelTermsVisibility);
    }
    if ((dirtyFlags & 0x103L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.firstTextInput, modelName);
    }
    if ((dirtyFlags & 0x109L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.secondTextInput, modelLocalCacheName);
    }
    // formatIndex is used as an adapter position, matching what spinnerListener writes.
    if ((dirtyFlags & 0x111L) != 0) {

      androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, modelFormatIndex);
    }
  }

  /**
   * Any set bit means executeBindings still has work.
   */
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
   * Assigning 0x100 replaces any pending property bits, which are redundant because the
   * full-rebind bit already covers every read and write.
   */
  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x100L;
    }
    requestRebind();
  }

  /**
   * Returns true only for BR.model; any other id is ignored and reported as false. A non-null
   * value must be a LayerSettingsViewModel, or the cast throws.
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
