package com.zoho.livechat.android;

/**
 * String resources (R.string) under the names the code uses.
 */
public final class StringIds {
    public static final int action_card_button_label = R.string.action_card_button_label;
    public static final int articleLabel = R.string.articleLabel;
    public static final int defaultFileExtension = R.string.defaultFileExtension;
    public static final int inputCardDefaultLabel = R.string.inputCardDefaultLabel;
    public static final int max_selection_reached = R.string.maximum_selection_reached;
    public static final int maximum_selection_reached = R.string.maximum_selection_reached;
    public static final int minimum_selection_required = R.string.minimum_selection_required;
    public static final int picker_button_label = R.string.picker_button_label;
    public static final int resourceOpenFailed = R.string.resourceOpenFailed;
    public static final int siq_articles_count_many = R.string.siq_articles_count_many;
    public static final int siq_articles_count_single = R.string.siq_articles_count_single;
    public static final int siq_articles_sub_categories_count_one = R.string.siq_articles_sub_categories_count_one;
    public static final int siq_articles_sub_categories_counts = R.string.siq_articles_sub_categories_counts;
    public static final int submit = R.string.submit;
    public static final int typing_text = R.string.typing_text;
    public static final int cancel = R.string.cancel;

    private StringIds() {
    }
}
