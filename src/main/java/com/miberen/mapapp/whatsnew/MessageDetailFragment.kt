package com.miberen.mapapp.whatsnew

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.miberen.mapapp.R

/** One message in full: its date, title and text (argument [MessageArgs.getItemKey]). */
class MessageDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.whatsnew_message_detail, container, false)
        requireArguments().getParcelable<Message>(MessageArgs.getItemKey())?.let {
            v.findViewById<TextView>(R.id.tv_date).text = it.dateText
            v.findViewById<TextView>(R.id.tv_title).text = it.title
            v.findViewById<TextView>(R.id.tv_body).text = it.body
        }
        return v
    }
}
