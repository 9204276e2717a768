/*
 * Defines the usage events that can be reported, each with a bit mask that picks where it goes.
 * Every log overload ends in the enum version, which splits the constant's name at the first
 * double underscore into a category and an action. It then passes them, with the optional
 * extraInfo, to PlatformIface's reportKpi when bit 1 is set and to DeviceUsageUtility.reportUsage
 * when bit 2 is set. The String overloads first turn the text into a constant with valueOf. The
 * DATA__ strings are constants grouped by the event named in their prefix.
 */
package com.bn.nook.util;

import android.content.Context;
import android.util.DeviceUsageUtility;

import com.bn.nook.platform.PlatformIface;

// Flags per event: 1 = KPI, 2 = device usage, 3 = both.
public enum Usage {
    /**
     * The part before the first double underscore becomes the category and the rest the action, so
     * Oobe__video reports category Oobe and action video. Flags 2 sends it to device usage only.
     */
    Oobe__video(2),
    Oobe__device_register_start(1),
    Oobe__device_register_end(1),
    Oobe__device_register_error(1),
    Oobe__user_register_start(1),
    Oobe__user_register_end(1),
    Oobe__user_register_error(1),
    Oobe__done(2),

    AppLauncher__launchapp(2),

    CloudService__download(2),

    CloudService__sync_start(2),
    CloudService__sync_end(2),

    Shop__start(2),
    Shop__end(2),
    Shop__view(2),
    /**
     * Flags 3 sets both bits, so this event is sent to both reporters.
     */
    Shop__viewtype(3),
    Shop__sorttype(3),
    Shop__promo_show(2),
    Shop__promo_select(2),
    Shop__merch_show(3),
    Shop__merch_select(2),
    Shop__search_user(3),
    Shop__search_recent(2),
	Shop__search_suggestion(2),
    Shop__browse(2),
    Shop__list(2),
    Shop__ewishlist(2),
    Shop__history(2),
    Shop__more(2),
    Shop__download(2),
    Shop__product_detail(3),
    /**
     * Flags 1 sends this event to the KPI reporter only, never to device usage.
     */
    Shop__detail_initial_shown(1),
    Shop__detail_exit_press(1),
	Shop__product_overview(3),
	Shop__product_customerreview(3),
	Shop__product_editorialreview(3),
	Shop__product_morelikethis(3),
	
	Shop__product_discussions(2),
	Shop__product_screenshots(2),
	Shop__product_meetauthor(2),
	Shop__product_addwishlist(2),
	
	Shop__product_getsample(3),
	Shop__product_purchase(3),
	Shop__product_readinstore(2),
	Shop__product_read(2),
	Shop__product_archive(2),
	Shop__product_unarchive(2),
	Shop__product_delete(2),
	
	Shop__morelikethis_select(2),
	Shop__morethisauthor_select(2),
	Shop__moreinseries_select(2),
	Shop__list_select(2),
	Shop__category_select(2),
	Shop__browse_select(2),
	Shop__search_select(2),
	Shop__ewishlist_select(2),
	Shop__history_select(2),
    Shop__prod_select(1),
	

    Shop__instore_welcome(2),
    Shop__settings_password_toggle(2),

    Shop__department_picked(3),
    Shop__topseller_picked(2),
    Shop__reviews_sorted(2),

    Shop__app_started(1),
    Shop__storefront_loaded(1),
    Shop__storefront_list_tap(1),

    Shop__search_results_displayed(1),

    Shop__results_list_loaded(1),
    Shop__product_details(2),

    Social__like(2),
    Social__unlike(2),
    Social__rate_picked(2),
    Social__rate(2),
    Social__rate_review_picked(2),
    Social__rate_review(2),
    Social__recommend(2),
    Social__lendme_offer(2),
    Social__share_quote(2),
    Social__share_reading_status(2),
    Social__lendme_app(2),

    Social__lendme_settings(2),
    Social__lendme_view_type(2),
    Social__add_contact(2),
    Social__add_friend_item_selected(2),
    Social__lendme_app_start(2),
    Social__lendme_app_end(2),
    Social__lendme_app_friend_feed(2),
    Social__lendme_view_friend_borrowable_items(2),
    Social__lendme_view_all_shelf_items(2),
    Social__buy_confirmed(2),
    Social__lendme_borrow_from_list(2),
    Social__lendme_borrow_from_search_list(2),

    Library__start(3),
    Library__end(3),
    Library__item_addtohome(2),
    Library__item_addtoshelf(2),
    Library__item_removefromshelf(2),
	Library__item_archive(2),
    Library__item_unarchive(2),
    Library__item_download(2),
    Library__item_delete(2),
    Library__item_details(2),
    Library__item_read(3),
	Library__app_launched(3),
	
    Library__shelf_create(2),
    Library__shelf_rename(2),
    Library__shelf_delete(2),
    Library__shelf_edit(2),
	Library__sync(3),
	
    Library__select_search_result(2),
    Library__mv_books(3),
    Library__mv_magazines(3),
    Library__mv_newspapers(3),
    Library__mv_docs(3),
    Library__mv_lendme(3),
    Library__mv_myshelves(3),
    Library__mv_search(3),
    Library__mv_apps(3),
    Library__mv_all(3),
    Library__mv_subscriptions(3),
    Library__mv_kids(3),
    Library__mv_archived(3),
    Library__mv_stackitemset(3),
    Library__mv_shelfitemset(3),
    Library__mv_unsupported(3),
    Library__mediaview(3),
    Library__sorttype(3),
    Library__viewtype(3),
    Library__search(2),
	

    // KPI
    Library__update_finished(1),
    /**
     * Flags 1 on each of these means they skip device usage.
     */
    Library__search_box_pressed(1),
    Library__list_scrolled(1),
    Library__prod_single_tapped(1),

    Home__application_start(2),
    Home__application_end(2),
    Home__start(2),
    Home__end(2),
    Home__reading_now_clicked(2),
    Home__share_action_clicked(2),
    Home__new_reads_item_clicked(2),
    Home__see_library_clicked(2),
    Home__friends_activity_item_clicked(2),
    Home__BN_picked_item_clicked(2),
    Home__BN_top_100_item_clicked(2),
    Home__see_all_friends_activity_clicked(2),
    Home__see_all_BN_picks_clicked(2),
    Home__see_all_BN_top_100_list_clicked(2),

    Home__status_bar_book_icon_clicked(2),
    Home__download(2),
    Home__set_wallpaper(2),

    Home__settings_clear_recent_reads(2),
    Home__settings_clear_daily_shelf(2),
    Home__settings_show_recommendations(2),
    Home__settings_show_lend_me_offers(2),
    Home__settings_show_recently_opened(2),
    Home__settings_newspaper_issues(2),
    Home__settings_show_magazines(2),
    Home__settings_show_recent_widgets_panel(2),

    Home__currently_reading_header_selected(2),
    Home__currently_reading_footer_selected(2),
    Home__more_item_ean_selected(2),
    Home__more_item_media_item_selected(2),
    Home__more_item_media_partner_sign_on_selected(2),

    // HomeWidgets
    HomeWidgets__books_widget_launched(2),
    HomeWidgets__newsstand_widget_launched(2),
    HomeWidgets__apps_widget_launched(2),
    HomeWidgets__music_apps_widget_launched(2),
    HomeWidgets__movie_apps_widget_launched(2),
    HomeWidgets__load_products_more_like_this(2),
    HomeWidgets__more_like_this_tapped(2),
    HomeWidgets__load_curated_list(2),
    HomeWidgets__curated_list_tapped(2),

    /**
     * Flags 3 on most reader events means each page turn or tap makes two reports.
     */
    Reader__line_margins_change(3),
    Reader__line_spacing_change(3),
    Reader__background_color_change(3),
    Reader__font_size_change(3),
    Reader__font_type_change(3),
    Reader__publisher_settings_change(3),
    Reader__publisher_settings_on(3),
    Reader__publisher_settings_off(3),
    Reader__qsguide_read(3),
    Reader__user_guide_read(3),
    Reader__product_opened(3),
    Reader__product_closed(3),
    Reader__page_turned(3),
    Reader__text_highlighted(3),
    Reader__text_highlight_removed(3),
    Reader__bookmark_removed(3),
    Reader__bookmark_added(3),
    Reader__all_bookmarks_removed(3),
    Reader__note_added(3),
    Reader__note_edited(3),
    Reader__note_removed(3),
    Reader__search_while_reading(3),
    Reader__annotation_added(3),
    Reader__annotation_removed(3),
    Reader__all_annotations_removed(3),
    Reader__previousPage_HardKey(3),
    Reader__nextPage_HardKey(3),
    Reader__activity_shown(3),
    Reader__text_loaded(3),
    Reader__next_page_tap(3),
    Reader__prev_page_tap(3),
    Reader__menu_activiate_tap(3),
    Reader__next_page_swipe(3),
    Reader__prev_page_swipe(3),
    Reader__page_seeker_moved(3),
    Reader__content_btn_press(3),
    Reader__discover_btn_press(3),
    Reader__context_btn_press(3),
    Reader__search_btn_press(3),
    Reader__search_initiated(2),
    Reader__share_btn_press(3),
    Reader__text_btn_press(3),
    Reader__brightness_btn_press(3),
    Reader__font_size_press(3),
    Reader__font_type_press(3),
    Reader__publisher_defaults_press(3),
    Reader__text_dialog_shown(3),
    Reader__contents_tab_press(3),
    Reader__bookmarks_tab_press(3),
    Reader__notes_tab_press(3),

    GSearch__start(2),
    GSearch__search_user(2),
    GSearch__header_select(2),

    DrpReader__product_closed(2),
    DrpReader__product_opened(2),
    DrpReader__sideload_product_opened(2),
    DrpReader__article_view_launched(2),
    DrpReader__article_opened(2),
    DrpReader__article_viewed(2),
    DrpReader__page_turned(2),
    DrpReader__article_changed(2),
    DrpReader__bookmark_removed(2),
    DrpReader__bookmark_added(2),
    
    //ProductView usages
    ProductView__Large_Cover_Shown(2),
    /**
     * This lone semicolon ends the constant list, so new events go above it. Each name must
     * contain a double underscore: without one, the split in log yields a single element, and
     * reading event[1] throws ArrayIndexOutOfBoundsException.
     */
    ;

    // OOBE event values
    public static final String DATA__OOBE_VIDEO__ERROR = "-1";
    /**
     * These two are negative numbers held as strings, unlike the word values around them.
     */
    public static final String DATA__OOBE_VIDEO__SKIPPED = "-2";
    public static final String DATA__OOBE_DONE__home = "home";
    public static final String DATA__OOBE_DONE__guide = "guide";
    public static final String DATA__OOBE_DONE__shop = "shop";
    public static final String DATA__OOBE_DONE__tutorials = "tutorials";
    public static final String DATA__OOBE_DONE__promo_trials = "promo_trials";

    /**
     * This has the same text as DATA__OOBE_DONE__home, so equal strings can mean different things
     * depending on the event they go with.
     */
    public static final String DATA__SOCIAL_FROM__home = "home";
    public static final String DATA__SOCIAL_FROM__feed = "feed";
    public static final String DATA__SOCIAL_FROM__contact = "contact";
    public static final String DATA__SOCIAL_FROM__nook_friends = "nook_friends";
    public static final String DATA__SOCIAL_FROM__product_details = "product_details";
    public static final String DATA__SOCIAL_FROM__nook_social = "nook_social";
    public static final String DATA__SOCIAL_FROM__end_of_book = "end_of_book";
    public static final String DATA__SOCIAL_FROM__lend_me = "lend_me";
    public static final String DATA__SOCIAL_FROM__library = "library";
    public static final String DATA__SOCIAL_FROM__epub_reader = "epub_reader";
    public static final String DATA__SOCIAL_FROM__drp_reader = "drp_reader";

    /**
     * Both reporters get the same category, action and extraInfo. The KPI report is made before
     * the device usage report.
     */
    public static void log(Context context, Usage usage, String extraInfo) {
        // The limit of 2 keeps any later double underscore inside the action. Library__mv_books
        // gives ["Library", "mv_books"], and single underscores stay in the action as they are.
        String[] event = usage.name().split("__", 2);
        String category = event[0];
        String action = event[1];

        // A bit test, not an equality check. Flags 3 passes this test and the next one, while
        // flags 0 would report nothing.
        if ((usage.flags & KPI) != 0) {
            PlatformIface.getImpl().reportKpi(context, category, action, extraInfo);
        }
        // This test is independent of the one above, so an exception thrown by the KPI call stops
        // this report too.
        if ((usage.flags & DEVICEUSAGE) != 0) {
            DeviceUsageUtility.reportUsage(context, category, action, extraInfo);
        }
    }

    /**
     * Passes a null extraInfo, which goes on unchanged to whichever reporters the flags select.
     */
    public static void log(Context context, Usage usage) {
        Usage.log(context, usage, null);
    }

    /**
     * Unlike the enum overload, this one never lets an exception reach the caller. Any failure is
     * printed and the call returns quietly.
     */
    public static void log(Context context, String usage, String extraInfo) {
        try {
            // valueOf needs the exact, case-sensitive constant name. "Shop__start" resolves, while
            // "shop__start" throws IllegalArgumentException and null throws NullPointerException.
            // Both are caught below.
            Usage usageEnum = Usage.valueOf(usage);
            Usage.log(context, usageEnum, extraInfo);
        }
        catch (Exception ex) {
            // The catch also covers exceptions thrown inside the enum log call, such as from the
            // reporters. So a failed report looks the same as an unknown name: a printed stack
            // trace and no report.
            ex.printStackTrace();
        }
    }

    /**
     * Goes through the String overload, so an unknown name is only printed, never thrown.
     */
    public static void log(Context context, String usage) {
        Usage.log(context, usage, null);
    }

    /**
     * These bit values are what the constructor arguments combine: 1 is KPI, 2 is DEVICEUSAGE, and
     * 3 is both.
     */
    private static final int KPI = 1;
    private static final int DEVICEUSAGE = 2;

    /**
     * Set once per constant by the constructor and only read by log afterwards.
     */
    private int flags;

    /**
     * Runs once for each constant when the enum class is first initialised, storing that
     * constant's mask.
     */
    Usage(int flags) {
        this.flags = flags;
    }
}
