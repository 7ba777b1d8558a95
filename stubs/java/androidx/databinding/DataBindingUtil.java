// Stand-in for the androidx.databinding runtime, which no registry serves: the default component
// the binding classes inflate with. Nothing sets one, so it stays null.
package androidx.databinding;

public class DataBindingUtil {
    private static DataBindingComponent sDefaultComponent = null;

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }
}
