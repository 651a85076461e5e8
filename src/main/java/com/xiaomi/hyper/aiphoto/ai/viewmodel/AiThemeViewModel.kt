/*
 * Holds two LiveData streams for a theme picker: a list of theme square cards, and the themes of
 * the selected card. init and initData post placeholder entries. updateList replaces the cards
 * with server data fetched for an image token, and updateThemePicker swaps in the themes of a
 * chosen card. Every update uses postValue, so these methods can be called off the main thread.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miui.gallery.util.BaseBuildUtil
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.arch.Resource
import com.xiaomi.hyper.aiphoto.ai.bean.ThemeInfos
import com.xiaomi.hyper.aiphoto.ai.bean.ThemeSet
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils

class AiThemeViewModel(application: Application) : AndroidViewModel(application) {

    private val _themeSqure = MutableLiveData<Resource<List<ThemeSquareItem>>>()
    val themeSqure: LiveData<Resource<List<ThemeSquareItem>>>
        get() = _themeSqure

    private val _theme = MutableLiveData<List<Theme>>()
    val theme: LiveData<List<Theme>>
        get() = _theme

    companion object {
        private const val SQUARE_COUNT_BASE: Int = 3
        /**
         * Six squares on large screens, three otherwise; initData uses this count to build its
         * placeholder cards.
         */
        private const val SQURE_COUNT_EXTEND: Int = SQUARE_COUNT_BASE * 2
    }

    /**
     * Turns each entry of themeSet.themes into a Theme whose themeName is the set's mainTheme; a
     * null or empty themes list yields an empty list.
     */
    private fun requestToTheme(themeSet: ThemeSet): List<Theme> {
        val result = arrayListOf<Theme>()
        themeSet.themes?.takeIf {
            it.isNotEmpty()
        }?.forEach {
            result.add(
                Theme(
                    it.themeId,
                    themeSet.mainTheme,
                    it.content,
                    it.imageUrl
                )
            )
        }
        return result
    }

    // 初始化点位
    fun init() {
        val themeList = arrayListOf<Theme>()
        // The range 0..3 is inclusive, so this posts four placeholder themes with ids "0" to "3"
        // and blank fields.
        for (i in 0..3) {
            themeList.add(Theme(i.toString(),"","",""))
        }
        _theme.postValue(themeList)
    }

    fun initData() {
        val result = arrayListOf<ThemeSquareItem>()
        val squareCount = if (BaseBuildUtil.isLargeScreen()) SQURE_COUNT_EXTEND else SQUARE_COUNT_BASE
        for (i in 0 until squareCount) {
            result.add(
                ThemeSquareItem(i, 999, "", "", listOf(), listOf())
            )
        }
        _themeSqure.postValue(Resource.success(result))
    }

    fun updateList(imageToken: String) {
        val result = RequestUtils.requestThemesInfos(imageToken)
        val list = arrayListOf<ThemeSquareItem>()
        // mData is cast to ThemeInfos only when mError is 0; a successful but empty list still
        // falls through to the network-failure toast below.
        if (result.mError == 0) {
            val themeInfo = result.mData as ThemeInfos
            for (theme: ThemeSet in themeInfo.themes) {
                list.add(
                    ThemeSquareItem(
                        theme.priority,
                        theme.type,
                        theme.mainTheme,
                        theme.subTheme,
                        theme.imageUrl,
                        requestToTheme(theme)
                    )
                )
            }
            _themeSqure.postValue(Resource.success(list))
            if (list.isNotEmpty())
                return
        } else if (result.mError == 10402) {
            _themeSqure.postValue(Resource.error(null))
            return
        } else {
            _themeSqure.postValue(Resource.success(list))
        }
        AiToastUtils.makeText(
            AiPhotoApp.sGetAndroidContext(),
            AiPhotoApp.sGetAndroidContext().getString(R.string.ai_network_failed)
        )


    }

    fun updateThemePicker(squareItem: ThemeSquareItem) {
        _theme.postValue(squareItem.themeSet)
    }

}
