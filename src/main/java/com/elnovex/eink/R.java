package com.elnovex.eink;

public final class R {
    private R() {
        // Private constructor.
    }

    /**
     * Definition string.
     */
    public static final class string {
        /**
         * Ebenap Penset String Penshow.
         */
        public static final int ebenap_penset_string_penshow = 0x7f0c007f;
        /**
         * Ebenap Penset String Pensize.
         */
        public static final int ebenap_penset_string_pensize = 0x7f0c0080;

        private string() {
            // Private constructor.
        }
    }

    /**
     * Definition layout.
     */
    public static final class layout {
        /**
         * Elnovex Penset.
         */
        public static final int elnovex_penset = 0x7f090023;
        /**
         * Elnovex Penset Gridview Item.
         */
        public static final int elnovex_penset_gridview_item = 0x7f090024;

        private layout() {
            // Private constructor.
        }
    }

    /**
     * Definition id.
     */
    public static final class id {
        /**
         * Ebenap Penset Color Choose Item.
         */
        public static final int ebenap_penset_color_choose_item = 0x7f07005b;
        /**
         * Ebenap Penset Color Choose Panel.
         */
        public static final int ebenap_penset_color_choose_panel = 0x7f07005c;
        /**
         * Ebenap Penset Font Show Image.
         */
        public static final int ebenap_penset_font_show_image = 0x7f07005d;
        /**
         * Ebenap Penset Penname Brush.
         */
        public static final int ebenap_penset_penname_brush = 0x7f07005e;
        /**
         * Ebenap Penset Penname Mark.
         */
        public static final int ebenap_penset_penname_mark = 0x7f07005f;
        /**
         * Ebenap Penset Penname Oilpen.
         */
        public static final int ebenap_penset_penname_oilpen = 0x7f070060;
        /**
         * Ebenap Penset Penname Pen.
         */
        public static final int ebenap_penset_penname_pen = 0x7f070061;
        /**
         * Ebenap Penset Penname Pencil.
         */
        public static final int ebenap_penset_penname_pencil = 0x7f070062;
        /**
         * Ebenap Penset Regulate Color Panel.
         */
        public static final int ebenap_penset_regulate_color_panel = 0x7f070063;
        /**
         * Ebenap Penset Seekbar Width.
         */
        public static final int ebenap_penset_seekbar_width = 0x7f070064;
        /**
         * Ebenap Penset Text Width.
         */
        public static final int ebenap_penset_text_width = 0x7f070065;
        /**
         * Edit Text.
         */
        public static final int edit_text = 0x7f070067;

        private id() {
            // Private constructor.
        }
    }

    /**
     * Definition drawable.
     */
    public static final class drawable {
        /**
         * Btn Center Normal.
         */
        public static final int btn_center_normal = 0x7f060070;
        /**
         * Btn Center Press.
         */
        public static final int btn_center_press = 0x7f060071;
        /**
         * Btn Center Selector.
         */
        public static final int btn_center_selector = 0x7f060072;
        /**
         * Btn Left Normal.
         */
        public static final int btn_left_normal = 0x7f060073;
        /**
         * Btn Left Press.
         */
        public static final int btn_left_press = 0x7f060074;
        /**
         * Btn Left Selector.
         */
        public static final int btn_left_selector = 0x7f060075;
        /**
         * Btn Only Normal.
         */
        public static final int btn_only_normal = 0x7f060076;
        /**
         * Btn Only Press.
         */
        public static final int btn_only_press = 0x7f060077;
        /**
         * Btn Only Selector.
         */
        public static final int btn_only_selector = 0x7f060078;
        /**
         * Btn Right Normal.
         */
        public static final int btn_right_normal = 0x7f060079;
        /**
         * Btn Right Press.
         */
        public static final int btn_right_press = 0x7f06007a;
        /**
         * Btn Right Selector.
         */
        public static final int btn_right_selector = 0x7f06007b;
        /**
         * Eben Candidate Button Left Normal.
         */
        public static final int eben_candidate_button_left_normal = 0x7f0600aa;
        /**
         * Eben Candidate Button Left Press.
         */
        public static final int eben_candidate_button_left_press = 0x7f0600ab;
        /**
         * Eben Candidate Button Middle Normal.
         */
        public static final int eben_candidate_button_middle_normal = 0x7f0600ac;
        /**
         * Eben Candidate Button Middle Press.
         */
        public static final int eben_candidate_button_middle_press = 0x7f0600ad;
        /**
         * Eben Candidate Button Right Normal.
         */
        public static final int eben_candidate_button_right_normal = 0x7f0600ae;
        /**
         * Eben Candidate Button Right Press.
         */
        public static final int eben_candidate_button_right_press = 0x7f0600af;
        /**
         * Eben Enter.
         */
        public static final int eben_enter = 0x7f0600b0;
        /**
         * Eben Paste.
         */
        public static final int eben_paste = 0x7f0600b1;
        /**
         * Eben Paste Normal.
         */
        public static final int eben_paste_normal = 0x7f0600b2;
        /**
         * Eben Paste Press.
         */
        public static final int eben_paste_press = 0x7f0600b3;
        /**
         * Eben Text Box Bg.
         */
        public static final int eben_text_box_bg = 0x7f0600b4;
        /**
         * Ebenap Penset Bg.
         */
        public static final int ebenap_penset_bg = 0x7f0600b5;
        /**
         * Ebenap Penset Brush.
         */
        public static final int ebenap_penset_brush = 0x7f0600b6;
        /**
         * Ebenap Penset Brush Off.
         */
        public static final int ebenap_penset_brush_off = 0x7f0600b7;
        /**
         * Ebenap Penset Btn Normal.
         */
        public static final int ebenap_penset_btn_normal = 0x7f0600b8;
        /**
         * Ebenap Penset Btn Press.
         */
        public static final int ebenap_penset_btn_press = 0x7f0600b9;
        /**
         * Ebenap Penset Btn Src A.
         */
        public static final int ebenap_penset_btn_src_a = 0x7f0600ba;
        /**
         * Ebenap Penset Btn Src B.
         */
        public static final int ebenap_penset_btn_src_b = 0x7f0600bb;
        /**
         * Ebenap Penset Btn Style.
         */
        public static final int ebenap_penset_btn_style = 0x7f0600bc;
        /**
         * Ebenap Penset Color Normal.
         */
        public static final int ebenap_penset_color_normal = 0x7f0600bd;
        /**
         * Ebenap Penset Color Press.
         */
        public static final int ebenap_penset_color_press = 0x7f0600be;
        /**
         * Ebenap Penset Custom Color Bg.
         */
        public static final int ebenap_penset_custom_color_bg = 0x7f0600bf;
        /**
         * Ebenap Penset No Custom Color.
         */
        public static final int ebenap_penset_no_custom_color = 0x7f0600c2;
        /**
         * Ebenap Penset Mark.
         */
        public static final int ebenap_penset_mark = 0x7f0600c0;
        /**
         * Ebenap Penset Mark Off.
         */
        public static final int ebenap_penset_mark_off = 0x7f0600c1;
        /**
         * Ebenap Penset Oilpen.
         */
        public static final int ebenap_penset_oilpen = 0x7f0600c3;
        /**
         * Ebenap Penset Oilpen Off.
         */
        public static final int ebenap_penset_oilpen_off = 0x7f0600c4;
        /**
         * Ebenap Penset Pen.
         */
        public static final int ebenap_penset_pen = 0x7f0600c5;
        /**
         * Ebenap Penset Pen Off.
         */
        public static final int ebenap_penset_pen_off = 0x7f0600c6;
        /**
         * Ebenap Penset Pencil.
         */
        public static final int ebenap_penset_pencil = 0x7f0600c7;
        /**
         * Ebenap Penset Pencil Off.
         */
        public static final int ebenap_penset_pencil_off = 0x7f0600c8;
        /**
         * Ebenap Penset Rectext Left Bg.
         */
        public static final int ebenap_penset_rectext_left_bg = 0x7f0600c9;
        /**
         * Ebenap Penset Rectext Line Bg.
         */
        public static final int ebenap_penset_rectext_line_bg = 0x7f0600ca;
        /**
         * Ebenap Penset Rectext Mid Bg.
         */
        public static final int ebenap_penset_rectext_mid_bg = 0x7f0600cb;
        /**
         * Ebenap Penset Rectext Right Bg.
         */
        public static final int ebenap_penset_rectext_right_bg = 0x7f0600cc;
        /**
         * Ebenap Penset Rectext Short Bg.
         */
        public static final int ebenap_penset_rectext_short_bg = 0x7f0600cd;
        /**
         * Ebenap Penset Seekbar Bg Panel.
         */
        public static final int ebenap_penset_seekbar_bg_panel = 0x7f0600ce;
        /**
         * Ebenap Penset Seekbar Style.
         */
        public static final int ebenap_penset_seekbar_style = 0x7f0600cf;
        /**
         * Ebenap Penset Show Bg.
         */
        public static final int ebenap_penset_show_bg = 0x7f0600d0;
        /**
         * Ebenap Penset Thumb.
         */
        public static final int ebenap_penset_thumb = 0x7f0600d1;
        /**
         * Ebenap Penset Thume Normal.
         */
        public static final int ebenap_penset_thume_normal = 0x7f0600d2;
        /**
         * Ebenap Penset Thume Press.
         */
        public static final int ebenap_penset_thume_press = 0x7f0600d3;
        /**
         * Ebenap Penset Verseekbar Thums.
         */
        public static final int ebenap_penset_verseekbar_thums = 0x7f0600d4;
        /**
         * Ic Sysbar Pen.
         */
        public static final int ic_sysbar_pen = 0x7f0600da;
        /**
         * Select Text End.
         */
        public static final int select_text_end = 0x7f06011a;
        /**
         * Select Text Start.
         */
        public static final int select_text_start = 0x7f06011b;
        /**
         * Selection Item Northeast Down.
         */
        public static final int selection_item_northeast_down = 0x7f06011c;
        /**
         * Selection Item Northeast Up.
         */
        public static final int selection_item_northeast_up = 0x7f06011d;
        /**
         * Selection Item Northwest Down.
         */
        public static final int selection_item_northwest_down = 0x7f06011e;
        /**
         * Selection Item Northwest Up.
         */
        public static final int selection_item_northwest_up = 0x7f06011f;
        /**
         * Selection Item Southeast Down.
         */
        public static final int selection_item_southeast_down = 0x7f060120;
        /**
         * Selection Item Southeast Up.
         */
        public static final int selection_item_southeast_up = 0x7f060121;
        /**
         * Selection Item Southwest Down.
         */
        public static final int selection_item_southwest_down = 0x7f060122;
        /**
         * Selection Item Southwest Up.
         */
        public static final int selection_item_southwest_up = 0x7f060123;

        private drawable() {
            // Private constructor.
        }
    }

    /**
     * Definition dimen.
     */
    public static final class dimen {
        /**
         * Copy Paste Font Size.
         */
        public static final int copy_paste_font_size = 0x7f050052;
        /**
         * Line Space.
         */
        public static final int linespace = 0x7f05005c;
        /**
         * Select Width.
         */
        public static final int select_width = 0x7f05006c;

        private dimen() {
            // Private constructor.
        }
    }

    /**
     * Definition color.
     */
    public static final class color {
        /**
         * Select Color.
         */
        public static final int select_color = 0x7f04005f;

        private color() {
            // Private constructor.
        }
    }

}
