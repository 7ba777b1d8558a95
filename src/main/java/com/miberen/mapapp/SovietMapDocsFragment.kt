/*
 * Shows a page of map documentation links, where tapping one of six text views opens its PDF
 * through a view intent. onCreateView keeps the context and registers this fragment as click
 * listener on each view, and onClick turns the tapped view's id into a web address with
 * getDocumentUrl and starts the activity.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import pages.BaseFragment
import app.geo.logError

class SovietMapDocsFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set in onCreateView; a click does nothing while it is still null.
     */
    private var context: Context? = null

    override fun onCreateView(ctx: Context, inflater: LayoutInflater, container: ViewGroup?): View {
        this.context = ctx

        val ll = inflater.inflate(R.layout.fragment_soviet_map_docs, container, false)
        val resIds = arrayOf(R.id.tv_symbols_25k_100k, R.id.tv_symbols_200k, R.id.tv_symbols_500k,
                R.id.tv_abbreviations, R.id.tv_transliteration, R.id.tv_translations)
        for (i in resIds.indices) {
            ll.findViewById<TextView>(resIds.get(i)).setOnClickListener(this)
        }

        return ll
    }

    override fun onClick(v: View) {
        val ctx: Context = context ?: return
        try {
            val url: String? = getDocumentUrl(v)
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.data = Uri.parse(url)
            ctx.startActivity(viewIntent)
        } catch (e: Exception) {
            e.logError()
        }
    }

    /**
     * Each registered view id maps to one document address; any other id gives null.
     */
    private fun getDocumentUrl(view: View): String? {
        return when (view.id) {
            R.id.tv_symbols_25k_100k -> "http://203.0.113.10/Soviet_Maps_Info/Symbolization_Soviet_Maps_25K-100K.pdf"
            R.id.tv_symbols_200k -> "http://203.0.113.10/Soviet_Maps_Info/Symbolization-Soviet-Maps-200K.pdf"
            R.id.tv_symbols_500k -> "http://203.0.113.10/Soviet_Maps_Info/Symbolization-Soviet-Maps-500K.pdf"
            R.id.tv_abbreviations -> "http://203.0.113.10/Soviet_Maps_Info/Topographic_abbreviations.pdf"
            R.id.tv_transliteration -> "http://203.0.113.10/Soviet_Maps_Info/Russian_Alphabet_Transliteration.pdf"
            R.id.tv_translations -> "http://203.0.113.10/Soviet_Maps_Info/Translations_of_selected_map_terms.pdf"
            else -> null
        }
    }

    companion object
}
