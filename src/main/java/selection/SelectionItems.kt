package selection

import android.os.Parcel
import android.os.Parcelable
import app.dialogs.ExpandableListDialogFragment
import app.geo.FormattedValue

/** List items of the selection dialogs that carry more than a string or a number. */
object SelectionItems {

    /** A unit offered by the option dialogs; the choice comes back as this item. */
    class TypeItem(val type: FormattedValue.GroupType) : ExpandableListDialogFragment.ListItem() {

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(type.ordinal)
        }

        companion object CREATOR : Parcelable.Creator<TypeItem> {
            override fun createFromParcel(p: Parcel) = TypeItem(FormattedValue.GroupType.values()[p.readInt()])

            override fun newArray(size: Int): Array<TypeItem?> = arrayOfNulls(size)
        }
    }
}
