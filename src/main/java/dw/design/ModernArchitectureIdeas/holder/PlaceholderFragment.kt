/*
 * Each fragment is one page of the detail pager. newInstance stores the image URL in the
 * fragment's arguments, which outlive a recreated fragment. onViewCreated reads the URL back and
 * has Picasso load it into imageView, with ic_thumbnail shown while it loads and if it fails.
 */
package dw.design.ModernArchitectureIdeas.holder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import dw.design.ModernArchitectureIdeas.R
import kotlinx.android.synthetic.main.fragment_detail.*

// One page of the detail pager: shows one image, ic_thumbnail until it loads or when it fails.
class PlaceholderFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs after onCreateView has inflated fragment_detail, so the synthetic imageView
        // lookup finds the view.
        Picasso.get()
            .load(arguments?.getString(ARG_IMAGE))
            .placeholder(R.drawable.ic_thumbnail)
            .error(R.drawable.ic_thumbnail)
            .into(imageView)
    }

    companion object {
        private const val ARG_IMAGE = "image"

        fun newInstance(image: String?) = PlaceholderFragment().apply {
            arguments = Bundle().apply { putString(ARG_IMAGE, image) }
        }
    }
}
