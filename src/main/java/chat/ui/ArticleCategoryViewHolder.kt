/*
 * Fills one category row with a title, an article count, a sub-category count, a theme-dependent
 * icon and a click callback. Views are looked up once. The init block applies the background and
 * typefaces, so bind sets only per-item content. Because rows are reused, bind sets every
 * visibility, padding and listener it touches on each call. The separator pair between the counts
 * is toggled by the private show and hide helpers as each count is checked.
 */
package chat.ui

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import shapes.BackgroundShaper
import common.UiUtils

/**
 * When onCategoryClick is null, tapping the row does nothing.
 */
class ArticleCategoryViewHolder(itemView: View, private val onCategoryClick: ((SalesIQResource.Category) -> Unit)?) : RecyclerView.ViewHolder(itemView) {
    private val titleView: MobilistenTextView = itemView.findViewById(ViewIds.siq_category_title)
    private val articlesCountView: MobilistenTextView = itemView.findViewById(ViewIds.siq_articles_count)
    private val subCategoriesCountView: MobilistenTextView = itemView.findViewById(ViewIds.siq_articles_sub_categories_count)
    private val articleAndSubCategorySpacer = itemView.findViewById<View>(ViewIds.siq_article_and_sub_category_spacer)
    private val subCategorySeparator = itemView.findViewById<View>(ViewIds.siq_article_and_sub_category_separator)
    private val categoryParent: ConstraintLayout
    private val iconView: ImageView

    /**
     * The background, typefaces and icon lookup do not depend on the bound category, so they run
     * once per holder and not on each bind.
     */
    init {
        categoryParent = itemView.findViewById(ViewIds.siq_article_category_parent)
        BackgroundShaper.applyFillBackground(categoryParent, ThemeUtils.resolveColor(categoryParent.getContext(), ColorIds.article_category_background_color))
        val regular = UiUtils.getRegularTypeface()
        subCategoriesCountView.setTypeface(regular)
        titleView.setTypeface(regular)
        articlesCountView.setTypeface(regular)
        iconView = itemView.findViewById(ViewIds.siq_article_or_category_icon)
    }

    private fun hideSeparators() {
        BackgroundShaper.hide(subCategorySeparator)
        BackgroundShaper.hide(articleAndSubCategorySpacer)
    }

    private fun showSeparators() {
        BackgroundShaper.show(subCategorySeparator)
        BackgroundShaper.show(articleAndSubCategorySpacer)
    }

    /**
     * index is the row's position. Only index 0 gets 16 dp of top padding, and every other row
     * gets 12 dp.
     */
    fun bind(category: SalesIQResource.Category, index: Int) {
        // The spacer is reset before the count checks. The show or hide helper calls below decide
        // its final state.
        articleAndSubCategorySpacer.setVisibility(View.GONE)

        // The comparison ignores case, and a null mode compares false, so any mode other than dark
        // gets the light icon.
        if ("DARK".equals(ThemeUtils.getThemeMode(iconView.getContext()), ignoreCase = true)) {
            iconView.setImageResource(ChatDrawables.category_icon_dark)
        } else {
            iconView.setImageResource(ChatDrawables.category_icon_light)
        }

        itemView.setPadding(itemView.getPaddingLeft(), if (index == 0) UiUtils.dpToPx(16f) else UiUtils.dpToPx(12f), itemView.getPaddingRight(), itemView.getPaddingBottom())
        titleView.setText(LiveChatUtil.unescapeHtml(category.title))

        // A count of 1 uses the singular string. A count of 3 is formatted into the plural string.
        // Zero or a negative count hides the view.
        if (category.articlesCount > 0) {
            val articleText = if (category.articlesCount>1) String.format(
                itemView.getResources().getString(StringIds.siq_articles_count_many), category.articlesCount
            ) else itemView.getResources().getString(StringIds.siq_articles_count_single)
            articlesCountView.setText(articleText)
            BackgroundShaper.show(articlesCountView)
            showSeparators()
        } else {
            BackgroundShaper.hide(articlesCountView)
            hideSeparators()
        }

        // This else also calls hideSeparators, so the separators stay shown only when both counts
        // are above zero. For example, 4 articles and 0 sub-categories shows them above and hides
        // them here.
        if (category.subCategoriesCount > 0) {
            val subCategoryText = if (category.subCategoriesCount > 1) String.format(
                articlesCountView.getContext().getString(StringIds.siq_articles_sub_categories_counts), category.subCategoriesCount
            ) else articlesCountView.getContext().getString(StringIds.siq_articles_sub_categories_count_one)
            subCategoriesCountView.setText(subCategoryText)
            subCategoriesCountView.setVisibility(View.VISIBLE)
        } else {
            subCategoriesCountView.setVisibility(View.GONE)
            hideSeparators()
        }


        // The listener is replaced on each bind, so it reports the category bound now and not one
        // from an earlier recycle.
        itemView.setOnClickListener { view ->
            onCategoryClick?.invoke(category)
        }
    }
}
