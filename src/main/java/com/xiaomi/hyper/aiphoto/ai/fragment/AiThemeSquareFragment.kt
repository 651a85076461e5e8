package com.xiaomi.hyper.aiphoto.ai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.miui.gallery.util.BaseBuildUtil
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.adapter.AiThemeAdapter
import com.xiaomi.hyper.aiphoto.ai.arch.Resource
import com.xiaomi.hyper.aiphoto.ai.arch.Status
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiThemeViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.ThemeSquareItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The theme square: one card per theme group of the AI image passed as "person_image", with
 * placeholder cards until the server's list arrives. A card opens the theme picker, the free
 * card the free creation page.
 */
class AiThemeSquareFragment : BaseFragment() {

    internal val aiThemeViewModel: AiThemeViewModel by lazy {
        ViewModelProvider(this)[AiThemeViewModel::class.java]
    }
    internal lateinit var mImage: AiImage
    private lateinit var mRecyclerView: RecyclerView

    /** False until the server's list was shown; onResume asks again while it is false. */
    private var mLoaded = false

    override fun getThemeRes(): Int {
        return R.style.GalleryTheme_AiFragment
    }

    override fun onInflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView = (inflater ?: LayoutInflater.from(requireContext()))
            .inflate(R.layout.ai_theme_square_page, container, false)
        // The activity must pass an AiImage under "person_image"; without it, this throws.
        mImage = activity?.intent?.getParcelableExtra("person_image")!!
        mRecyclerView = contentView.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = if (BaseBuildUtil.isLargeScreen()) {
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        } else {
            LinearLayoutManager(context)
        }
        aiThemeViewModel.themeSqure.observe(viewLifecycleOwner, AiThemeSquareFragmentObserver { resource ->
            showThemes(resource as Resource<*>)
        })
        aiThemeViewModel.initData()
        return contentView
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        actionBar?.title = getString(R.string.ai_theme_square_title)
    }

    override fun onResume() {
        super.onResume()
        if (!mLoaded) {
            lifecycleScope.launch(Dispatchers.IO) {
                updateListForRetry()
            }
        }
    }

    private fun showThemes(resource: Resource<*>) {
        val context = context ?: return
        if (resource.status == Status.ERROR) {
            // The AI image is no longer valid on the server, so no theme can use it.
            AiToastUtils.makeText(context, getString(R.string.ai_image_invalid, mImage.name))
            activity?.finish()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val themes = resource.data as? List<ThemeSquareItem> ?: return
        // Placeholder cards have type 999; any other list is the server's answer.
        mLoaded = themes.any { it.type != 999 }
        mRecyclerView.adapter = AiThemeAdapter(themes, context, mImage)
    }
}
