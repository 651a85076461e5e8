/*
 * Turns a list of theme entries into cards for a RecyclerView and adds one footer after them.
 * getItemViewType picks each card's layout from the entry's type, and onCreateViewHolder and
 * onBindViewHolder must use the same mapping: 998 is the footer, 999 is the default placeholder, 2
 * is the free-creation card, and any other type is a normal three-image theme card. Free and
 * normal cards open a page when tapped and log a click. They also log an exposure each time they
 * are bound. Blur and touch animation are set up once per holder, when it is created.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.anim.AnimParams
import com.miui.gallery.util.anim.FolmeUtil
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.ThemeSquareItem
import miuix.theme.token.BlurToken
import miuix.view.MiuiBlurUiHelper

class AiThemeAdapter(
    private val themes: List<ThemeSquareItem>, val context: Context, private val image: AiImage
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {}

    /**
     * The extra slot is the footer, so an empty theme list still gives a count of 1: position 0
     * equals themes.size and gets the footer type.
     */
    override fun getItemCount(): Int {
        return themes.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position, themes.size, gets 998 (999 - 1). This keeps the footer apart
        // from the placeholder type 999 that an entry can carry.
        return if (position == themes.size) {
            999 - 1
        } else {
            themes[position].type
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AiThemeAdapter.FooterViewHolder) {
            // 大屏下页脚占满整行
            if (BaseBuildUtil.isLargeScreen()) {
                // The cast needs the RecyclerView to be laid out by a StaggeredGridLayoutManager.
                // The full-span flag is only set on large screens. On other screens the footer
                // keeps whatever span the layout manager gives it.
                val layoutParams = holder.itemView.layoutParams
                (layoutParams as StaggeredGridLayoutManager.LayoutParams).apply {
                    isFullSpan = true
                }
            }
            return
        }
        // Reached only for positions below themes.size, so this index stays in range.
        val theme = themes[position]
        if (theme.type == 2) {
            val freeViewHolder = holder as FreeThemeViewHolder
            val imageView = freeViewHolder.imageView
            // Reads the first URL by direct index, so a type 2 entry needs a non-empty imageUrl
            // list.
            Glide.with(AiPhotoApp.sGetAndroidContext()).load(theme.imageUrl[0])
                .diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(imageView)
            val title = freeViewHolder.title
            title.text = theme.title
            // The title and the whole card do the same thing: open the free-creation page for the
            // image passed to the constructor. A tap on the title triggers the title's own
            // listener.
            title.setOnClickListener {
                IntentUtils.jumpToFreeCreationPage(context, image)
                // The position is captured when the card is bound. A card whose position later
                // moves without a rebind reports the old index.
                trackItemClick(theme, position)
            }
            freeViewHolder.itemView.setOnClickListener {
                IntentUtils.jumpToFreeCreationPage(context, image)
                trackItemClick(theme, position)
            }
            trackItemExpose(theme, position)
            return
        }
        // The placeholder shows only a bundled drawable. It has no click listener and logs no
        // exposure.
        if (theme.type == 999) {
            val defaultHolder = holder as DefaultViewHolder
            Glide.with(AiPhotoApp.sGetAndroidContext())
                .load(context.getDrawable(R.drawable.ai_default_theme_item_bg)).centerCrop()
                .thumbnail(0.2f).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(defaultHolder.imageView)
            return
        }
        // Safe only because onCreateViewHolder's else branch creates a ThemeViewHolder for every
        // type not handled above.
        val themeViewHolder = holder as ThemeViewHolder
        val imageView0 = themeViewHolder.imageView0
        // A missing URL at any of the three slots clears it rather than throwing. See
        // loadThemeImage.
        loadThemeImage(imageView0, AiGalleryUtil.safeGetListValue(theme.imageUrl, 0))

        val imageView1 = themeViewHolder.imageView1
        loadThemeImage(imageView1, AiGalleryUtil.safeGetListValue(theme.imageUrl, 1))

        val imageView2 = themeViewHolder.imageView2
        loadThemeImage(imageView2, AiGalleryUtil.safeGetListValue(theme.imageUrl, 2))

        themeViewHolder.title.text = theme.title
        themeViewHolder.subTitle.text = theme.subTitle
        // The action button and the whole card both open the theme pick page for this theme, so
        // either tap logs the same click.
        themeViewHolder.button.apply {
            setOnClickListener {
                IntentUtils.jumpToThemePickPage(this@AiThemeAdapter.context, image, theme)
                trackItemClick(theme, position)
            }
        }

        themeViewHolder.itemView.setOnClickListener {
            IntentUtils.jumpToThemePickPage(context, image, theme)
            trackItemClick(theme, position)
        }

        // 曝光埋点
        trackItemExpose(theme, position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        // Each branch here must match a branch in onBindViewHolder. Otherwise the casts there
        // would get the wrong holder class.
        return when (viewType) {
            999 - 1 -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ai_theme_square_footer, parent, false)
                FooterViewHolder(this, view)
            }

            999 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ai_defalut_theme_item, parent, false)
                DefaultViewHolder(this, view)
            }

            2 -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ai_free_theme_item, parent, false)
                FreeThemeViewHolder(this, view)
            }

            else -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.ai_normal_theme_item, parent, false)
                ThemeViewHolder(this, view)
            }
        }
    }

    /**
     * Holds the views of a normal theme card. Its init block decides once, for the holder's
     * lifetime, whether the text container is blurred or gets a plain background.
     */
    class ThemeViewHolder(private val adapter: AiThemeAdapter, itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val imageView0: ImageView = itemView.findViewById(R.id.theme_image_0)
        val imageView1: ImageView = itemView.findViewById(R.id.theme_image_1)
        val imageView2: ImageView = itemView.findViewById(R.id.theme_image_2)
        val title: TextView = itemView.findViewById(R.id.title)
        val subTitle: TextView = itemView.findViewById(R.id.subtitle)
        val button: Button = itemView.findViewById(R.id.action)
        private val container: View = itemView.findViewById(R.id.content_layout0)
        private val blurBg: View = itemView.findViewById(R.id.blur_bg)
        private val mBlurHelper: MiuiBlurUiHelper

        init {
            // The two state callbacks do nothing. Only onCreateBlurParams has an effect: it gives
            // the blur a dark blend colour and blend mode with the value 66.
            mBlurHelper = MiuiBlurUiHelper(adapter.context, this.container, false, object : MiuiBlurUiHelper.BlurStateCallback {
                override fun onBlurEnableStateChanged(enable: Boolean) {
                    // No Implement
                }

                override fun onBlurApplyStateChanged(applied: Boolean) {
                    // No Implement
                }

                override fun onCreateBlurParams(miuiBlurUiHelper: MiuiBlurUiHelper) {
                    miuiBlurUiHelper.setBlurParams(BlurToken.BlendColor.Dark.DEFAULT, BlurToken.BlendMode.Dark.DEFAULT, 66)
                }
            })
            // When blur is supported, all three calls turn it on for the container. Otherwise the
            // blur_bg layer is hidden and the container gets a fixed drawable in its place.
            if (AiGalleryUtil.isSupportBlur(adapter.context)) {
                mBlurHelper.setSupportBlur(true)
                mBlurHelper.setEnableBlur(true)
                mBlurHelper.applyBlur(true)
            } else {
                blurBg.visibility = View.GONE
                container.setBackgroundResource(R.drawable.ai_theme_normal_text_container_bg)
            }

            // Gives the card a press animation with scale 0.98, alpha 1 and a fully transparent
            // tint.
            FolmeUtil.setCustomTouchAnim(
                itemView, AnimParams.Builder().setAlpha(1f).setTint(0f, 0f, 0f, 0f).setScale(0.98f).build(), null, null, true
            )
        }
    }

    /**
     * 默认布局的VH
     */
    class DefaultViewHolder(adapter: AiThemeAdapter, itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.default_image)
    }

    /**
     * 自由创作的viewholder
     */
    class FreeThemeViewHolder(private val adapter: AiThemeAdapter, itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the views of a free-creation card. Here blur is applied to the title view, not to
         * a container.
         */
        val imageView: ImageView = itemView.findViewById(R.id.theme_image)
        val title: TextView = itemView.findViewById(R.id.title)
        private val mBlurHelper: MiuiBlurUiHelper

        init {
            mBlurHelper = MiuiBlurUiHelper(adapter.context, title, false, object : MiuiBlurUiHelper.BlurStateCallback {
                override fun onBlurEnableStateChanged(enable: Boolean) {
                    // No Implement
                }

                override fun onBlurApplyStateChanged(applied: Boolean) {
                    // No Implement
                }

                override fun onCreateBlurParams(miuiBlurUiHelper: MiuiBlurUiHelper) {
                    // The blend colour is worked out from the title's current background and two
                    // fixed colours. That is why the title's background must already exist when
                    // the blur params are requested.
                    miuiBlurUiHelper.setBlurParams(
                        MiuiBlurUiHelper.getFinalBlendColorForViewByBackgroundColor(adapter.context, title.background, intArrayOf(Color.parseColor("#1AFAFAFA"), Color.parseColor("#00FFFFFF"))), BlurToken.BlendMode.Dark.DEFAULT, 66
                    )
                }
            })
            // Rounds the title's corners with the value 16 before its background is replaced in
            // the branch below.
            AiGalleryUtil.setRoundRect(title, 16)
            // Each branch gives the title a different background drawable, depending on whether
            // blur is supported.
            if (AiGalleryUtil.isSupportBlur(adapter.context)) {
                mBlurHelper.setSupportBlur(true)
                mBlurHelper.setEnableBlur(true)
                mBlurHelper.applyBlur(true)
                title.setBackgroundResource(R.drawable.ai_free_theme_item_text_bg)
            } else {
                title.setBackgroundResource(R.drawable.ai_free_theme_item_text_bg_no_blur)
            }

            FolmeUtil.setCustomTouchAnim(
                itemView, AnimParams.Builder().setAlpha(1f).setTint(0f, 0f, 0f, 0f).setScale(0.98f).build(), null, null, true
            )
        }
    }

    /**
     * The footer holder keeps no view references. Binding it only changes its span.
     */
    class FooterViewHolder(adapter: AiThemeAdapter, itemView: View) :
        RecyclerView.ViewHolder(itemView)

    /**
     * A null URL clears the view, so a recycled card shows no picture of its earlier theme.
     */
    private fun loadThemeImage(imageView: ImageView, url: String?) {
        /**
         * Both branches go through the application-wide context rather than the adapter's context.
         */
        if (url != null) {
            Glide.with(AiPhotoApp.sGetAndroidContext()).load(url).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView)
        } else {
            Glide.with(AiPhotoApp.sGetAndroidContext()).clear(imageView)
        }
    }

    /**
     * 卡片点击埋点
     */
    private fun trackItemClick(theme: ThemeSquareItem, position: Int) {
        // Shared by every tapped card. A type 0 entry is reported with the normal-creation source
        // and any other type with the free-creation source, so a type 2 free card and any other
        // non-zero type both count as free. The location is one-based, so position 0 is sent as 1.
        val params = HashMap<String, Any>()
        params["tip"] = "1386.8.1.1.35482"
        params["page_type"] = if (theme.type == 0) AiTrackUtils.AI_NORMAL_CRATION_SOURCE else AiTrackUtils.AI_FREE_CREATION_SOURCE
        params["subject_location_level1"] = position + 1
        params["subject_name_level1"] = theme.title
        TrackController.trackClick(params)
    }

    /**
     * 卡片曝光埋点
     */
    private fun trackItemExpose(theme: ThemeSquareItem, position: Int) {
        // Builds the same keys as trackItemClick, changing only the tip value and the tracking
        // call. It runs on every bind, so a card that scrolls back into view is reported again.
        val params = HashMap<String, Any>()
        params["tip"] = "1386.8.1.1.35520"
        params["page_type"] = if (theme.type == 0) AiTrackUtils.AI_NORMAL_CRATION_SOURCE else AiTrackUtils.AI_FREE_CREATION_SOURCE
        params["subject_location_level1"] = position + 1
        params["subject_name_level1"] = theme.title
        TrackController.trackExpose(params)
    }
}
