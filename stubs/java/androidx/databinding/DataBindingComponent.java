// Stand-in for the androidx.databinding runtime, which no registry serves (databinding-common holds
// only Observable, Bindable and CallbackRegistry): the component type the binding classes take.
package androidx.databinding;

public interface DataBindingComponent {
}
