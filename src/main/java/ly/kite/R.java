package ly.kite;

/**
 * The print SDK's resource ids that the app was built with; only its string ids are here.
 */
public final class R {
    /**
     * Holds only int keys for string resources; the class is final and declares no instance members,
     * so it is only read through its static fields. Each value must stay unique within this class,
     * because a lookup by id cannot tell apart two names that share a number.
     */
    public static final class string {
        /**
         * Every field is a static final int set from a literal, so the Java compiler copies the number
         * into each class that reads it. Changing a value here leaves callers that were compiled
         * earlier holding the old number until they are rebuilt as well, and the numbers must keep
         * matching the entries in the resource table.
         */
        public static final int CVV = 2131820545;
        public static final int Cancel = 2131820546;
        public static final int Card_Number = 2131820547;
        public static final int Continue_Shopping = 2131820548;
        public static final int Country = 2131820549;
        public static final int Description = 2131820550;
        public static final int Details = 2131820551;
        public static final int Done = 2131820552;
        public static final int Edit = 2131820553;
        /**
         * Ids are not contiguous: Edit is 2131820553 and Expires is 2131820555, so 2131820554 has no
         * name in this class. Nothing should derive one id from another by adding an offset.
         */
        public static final int Expires = 2131820555;
        public static final int Flip = 2131820556;
        public static final int Free = 2131820557;
        /**
         * Loading and loading (2131821084) differ only in case. Java names are case-sensitive, so
         * these are two separate constants with different ids, and using the wrong spelling fetches
         * the other string without any error.
         */
        public static final int Loading = 2131820559;
        public static final int Next = 2131820563;
        public static final int No_Results = 2131820565;
        public static final int OK = 2131820566;
        /**
         * ORDER_ID and Order_Id (2131820570) are likewise two separate ids. The same holds for
         * ORDER_SUMMARY and Order_Summary, and for PAYMENT_ID and Payment_Id.
         */
        public static final int ORDER_ID = 2131820567;
        public static final int ORDER_SUMMARY = 2131820568;
        public static final int Order_Id = 2131820570;
        public static final int Order_Summary = 2131820571;
        public static final int PAYMENT_ID = 2131820573;
        public static final int Pay = 2131820575;
        public static final int Payment_Id = 2131820576;
        public static final int Processing_ = 2131820577;
        public static final int Promotional_Discount = 2131820578;
        public static final int Quantity = 2131820579;
        public static final int Retry = 2131820580;
        public static final int Rotate = 2131820581;
        public static final int Save = 2131820582;
        public static final int Select_Image = 2131820583;
        public static final int Shipping = 2131820584;
        public static final int Size = 2131820590;
        public static final int Total = 2131820592;
        public static final int abc_action_bar_home_description = 2131820593;
        public static final int abc_action_bar_up_description = 2131820594;
        public static final int abc_action_menu_overflow_description = 2131820595;
        public static final int abc_action_mode_done = 2131820596;
        public static final int abc_activity_chooser_view_see_all = 2131820597;
        public static final int abc_activitychooserview_choose_application = 2131820598;

        public static final int abc_search_hint = 2131820623;
        public static final int abc_searchview_description_clear = 2131820624;
        public static final int abc_searchview_description_query = 2131820625;
        public static final int abc_searchview_description_search = 2131820626;
        public static final int abc_searchview_description_submit = 2131820627;
        public static final int abc_searchview_description_voice = 2131820628;
        public static final int abc_shareactionprovider_share_with = 2131820629;
        public static final int abc_shareactionprovider_share_with_application = 2131820630;
        public static final int abc_toolbar_collapse_description = 2131820631;
        public static final int action_logout = 2131820641;
        public static final int action_save_address = 2131820642;
        public static final int action_settings = 2131820643;
        public static final int add_address = 2131820646;

        public static final int add_more = 2131820648;
        public static final int address_book_empty = 2131820650;

        public static final int address_hint_text_city = 2131820652;
        public static final int address_hint_text_county_or_state = 2131820653;
        public static final int address_hint_text_line_1 = 2131820654;
        public static final int address_hint_text_line_2 = 2131820655;
        public static final int address_hint_text_postcode_or_zip = 2131820656;
        public static final int address_hint_text_recipient = 2131820657;

        public static final int app_name = 2131820752;
        public static final int country_search_hint = 2131820883;
        public static final int drawer_closed = 2131820913;
        public static final int drawer_open = 2131820914;
        public static final int feedback_email_recipient = 2131820959;
        public static final int feedback_email_subject = 2131820960;
        public static final int feedback_email_text = 2131820961;
        public static final int hello_world = 2131821015;
        public static final int image_selection_pack_title_format_string = 2131821028;
        public static final int loading = 2131821084;
        public static final int order_failure_message = 2131821258;

        public static final int photobook_instructions = 2131821301;

        public static final int powered_by = 2131821307;
        public static final int print_these = 2131821332;
        public static final int review_and_edit_proceed_button_text = 2131821384;
        public static final int search_for_address = 2131821388;
        public static final int search_title = 2131821390;
        public static final int send_email_chooser_title = 2131821404;
        public static final int status_bar_notification_info_overflow = 2131821459;
        public static final int title_activity_address_book = 2131821484;
        public static final int title_activity_address_search = 2131821486;
        public static final int title_activity_checkout = 2131821487;
        public static final int title_activity_device_folder = 2131821488;
        public static final int title_activity_gallery = 2131821489;
        public static final int title_activity_instagram_gallery = 2131821490;
        public static final int title_activity_login = 2131821491;
        public static final int title_activity_order_receipt = 2131821492;
        public static final int title_create_phone_case = 2131821497;


        /**
         * From here on the fields are not sorted by value; for example address_search_dialog_title
         * (2131820659) comes before address_search_dialog_message (2131820658). The order of
         * declaration has no effect, and only each name and its value matter.
         */
        public static final int address_edit_proceed_button_text = 2131820651;
        public static final int address_search_dialog_title = 2131820659;
        public static final int address_search_dialog_message = 2131820658;
        public static final int address_search_hint_format_string = 2131820661;
        public static final int address_search_prompt = 2131820663;
        public static final int address_search_no_results = 2131820662;
        public static final int address_search_empty_results = 2131820660;
        public static final int alert_dialog_title_product_not_found = 2131820746;
        public static final int alert_dialog_message_product_not_found = 2131820724;
        public static final int alert_dialog_title_no_arguments = 2131820733;
        public static final int alert_dialog_message_no_arguments = 2131820704;
        public static final int alert_dialog_message_uploading_images = 2131820725;
        public static final int alert_dialog_title_create_order = 2131820726;
        public static final int alert_dialog_title_processing = 2131820745;
        public static final int alert_dialog_message_processing = 2131820723;
        public static final int alert_dialog_title_error_retrieving_products = 2131820728;
        public static final int alert_dialog_message_connectivity = 2131820697;
        public static final int alert_dialog_message_error_retrieving_products = 2131820700;
        public static final int alert_dialog_title_pack_not_full_format_string = 2131820744;
        public static final int alert_dialog_message_pack_not_full_format_string = 2131820721;
        public static final int alert_dialog_message_no_images_selected = 2131820708;
        public static final int alert_dialog_title_invalid_delivery_address = 2131820729;
        public static final int alert_dialog_message_invalid_delivery_address = 2131820701;
        public static final int alert_dialog_title_invalid_phone_number = 2131820731;
        public static final int alert_dialog_message_invalid_phone_number = 2131820703;
        public static final int alert_dialog_title_invalid_email_address = 2131820730;
        public static final int alert_dialog_message_invalid_email_address = 2131820702;
        public static final int alert_dialog_title_no_product = 2131820738;
        public static final int alert_dialog_message_no_product = 2131820715;
        public static final int alert_dialog_message_no_cropped_image_asset = 2131820707;
        public static final int alert_dialog_message_no_recipient = 2131820718;
        public static final int alert_dialog_message_no_line1 = 2131820710;
        public static final int alert_dialog_message_no_postal_code = 2131820714;
        public static final int alert_dialog_message_card_not_recognised = 2131820696;
        public static final int alert_dialog_message_card_expired = 2131820695;
        public static final int alert_dialog_item_pay_with_new_card = 2131820694;
        public static final int alert_dialog_item_pay_with_existing_card_format_string = 2131820693;
        public static final int alert_dialog_message_order_timeout = 2131820720;
        public static final int alert_dialog_title_order_timeout = 2131820743;
        public static final int alert_dialog_message_order_cancelled = 2131820719;
        public static final int alert_dialog_title_order_cancelled = 2131820741;
        public static final int alert_dialog_message_no_proof_of_payment = 2131820717;
        public static final int alert_dialog_message_no_payment_id = 2131820712;
        public static final int alert_dialog_message_no_paypal_confirmation = 2131820713;
        public static final int alert_dialog_title_order_submission_error = 2131820742;
        public static final int alert_dialog_title_oops = 2131820740;
        public static final int order_timeout_button_wait = 2131821266;
        public static final int order_timeout_button_give_up = 2131821265;
        public static final int order_submission_message_received = 2131821262;
        public static final int order_submission_message_processed = 2131821261;
        public static final int order_submission_message_uploading = 2131821263;
        public static final int order_submission_message_validated = 2131821264;
        public static final int review_and_edit_title_format_string = 2131821385;
        public static final int image_selection_title_format_string = 2131821030;
        public static final int image_selection_proceed_button_text = 2131821029;
        public static final int image_selection_clear_photos_format_string = 2131821027;
        public static final int order_submission_message_accepted = 2131821259;
        public static final int order_submission_message_posted = 2131821260;
        public static final int image_source_prompt = 2131821034;
        public static final int image_source_device = 2131821031;
        public static final int image_source_instagram = 2131821033;
        public static final int image_source_facebook = 2131821032;
        public static final int product_quantity_format_string = 2131821342;
        public static final int product_size_format_string_int = 2131821346;
        public static final int product_size_format_string_float = 2131821345;
        public static final int product_free_worldwide_shipping = 2131821338;
        public static final int product_free_shipping = 2131821337;
        public static final int product_shipping_format_string = 2131821343;
        public static final int product_shipping_summary_format_string = 2131821344;
        public static final int shipping_proceed_button_text = 2131821432;
        public static final int shipping_delivery_address_button_text = 2131821427;
        public static final int shipping_email_hint_text = 2131821428;
        public static final int shipping_phone_reason = 2131821431;
        public static final int shipping_phone_hint_text = 2131821430;
        public static final int shipping_email_reason = 2131821429;
        public static final int payment_promo_button_text_apply = 2131821283;
        public static final int payment_promo_hint = 2131821285;
        public static final int payment_credit_card_button_text = 2131821280;
        public static final int payment_credit_card_button_text_free = 2131821281;
        public static final int payment_paypal_button_text = 2131821282;
        public static final int card_error_invalid_number = 2131820792;
        public static final int card_error_invalid_expiry_date = 2131820791;
        public static final int card_error_invalid_cvv = 2131820790;
        public static final int destination_description_gbr = 2131820905;
        public static final int destination_description_europe = 2131820904;
        public static final int destination_description_rest_of_world = 2131820906;
        public static final int payment_promo_button_text_clear = 2131821284;
        public static final int alert_dialog_title_no_product_group_label = 2131820739;
        public static final int alert_dialog_message_no_product_group_label = 2131820716;
        public static final int alert_dialog_title_no_mask = 2131820737;
        public static final int alert_dialog_message_no_mask = 2131820711;
        public static final int alert_dialog_title_no_asset = 2131820734;
        public static final int alert_dialog_message_no_asset = 2131820705;
        public static final int alert_dialog_title_no_asset_list = 2131820735;
        public static final int alert_dialog_message_no_asset_list = 2131820706;
        public static final int phone_case_proceed_button_text = 2131821292;
        public static final int select_photo_from_device = 2131821399;
        public static final int select_photo_from_facebook = 2131821400;
        public static final int select_photo_from_instagram = 2131821401;
        public static final int alert_dialog_delete_photo_cancel_text = 2131820691;
        public static final int alert_dialog_delete_photo_confirm_text = 2131820692;
        public static final int alert_dialog_title_delete_photo = 2131820727;
        public static final int alert_dialog_message_delete_photo = 2131820699;
        public static final int button_text_edit_address = 2131820778;
        public static final int button_text_delete_address = 2131820777;
        public static final int custom_image_editor_agent_class_name = 2131820890;
        public static final int edit_image_title = 2131820916;
        public static final int edit_image_prompt_text = 2131820915;
        public static final int product_overview_start_button_text = 2131821341;
        public static final int alert_dialog_title_load_image = 2131820732;
        public static final int alert_dialog_message_could_not_load_image = 2131820698;
        public static final int alert_dialog_message_no_intent = 2131820709;
        public static final int alert_dialog_title_no_intent = 2131820736;
        public static final int title_activity_address_edit = 2131821485;
        public static final int button_symbol_increment = 2131820776;
        public static final int button_symbol_decrement = 2131820775;
        public static final int unit_pixels = 2131821539;
        public static final int unit_pixels_short = 2131821540;
        public static final int unit_inches = 2131821537;
        public static final int unit_inches_short = 2131821538;
        public static final int unit_centimeters = 2131821535;
        public static final int unit_centimeters_short = 2131821536;
        public static final int custom_typeface_file_name = 2131820891;
        public static final int title_image_source = 2131821501;
        public static final int title_payment = 2131821502;
        public static final int title_payment_source = 2131821504;
        public static final int title_payment_sandbox = 2131821503;
        public static final int title_payment_source_sandbox = 2131821505;
        public static final int analytics_event_callback_class_name = 2131820749;
        public static final int group_or_product_placeholder_image_url = 2131821012;
        public static final int product_overview_guarantee_title = 2131821340;
        public static final int product_overview_guarantee_text = 2131821339;
        public static final int credit_card_fragment_class_name = 2131820889;
        public static final int manual_add_address = 2131821092;
        public static final int alert_dialog_message_pricing_format_string = 2131820722;
        public static final int title_choose_product_group = 2131821496;
        public static final int title_photobook = 2131821506;

        public static final int title_activity_payment = 2131821493;
    }
}
