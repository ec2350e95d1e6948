package com.taobao.weappplus_sdk;

public final class R 
{
    public static final class anim 
    {
        public static final int hide_input = 2131034136;
		
        public static final int show_input = 2131034143;
    }
    public static final class color 
    {
        public static final int bm_weex_sdk_input_ensure_nomal = 2131492878;
		
        public static final int bm_weex_sdk_input_ensure_press = 2131492879;
    }
    public static final class drawable 
    {		
		//keyboard
        public static final int bg_keyboardview = 2130837594;
		
        public static final int bg_keyboardview_yes = 2130837595;
		
        public static final int error = 2130837601;
		
        public static final int icon_delete_32dp = 2130837616;
        public static final int icon_enter_32dp = 2130837617;
        public static final int icon_hide_keyboard = 2130837618;
        public static final int img_keyboard_normal = 2130837621;
        public static final int img_keyboard_pressed = 2130837622;
		
		//image		
        public static final int loadding0001 = 2130837624;
        public static final int loadding0002 = 2130837625;
        public static final int loadding0003 = 2130837626;
        public static final int loadding0004 = 2130837627;
        public static final int loadding0005 = 2130837628;
        public static final int loadding0006 = 2130837629;
        public static final int loadding0007 = 2130837630;
        public static final int loadding0008 = 2130837631;
        public static final int loadding0009 = 2130837632;
        public static final int loadding0010 = 2130837633;
        public static final int loadding0011 = 2130837634;
        public static final int loadding0012 = 2130837635;
        public static final int loadding0013 = 2130837636;
        public static final int loadding0014 = 2130837637;
        public static final int loadding0015 = 2130837638;
        public static final int loadding0016 = 2130837639;
        public static final int loadding0017 = 2130837640;
        public static final int loadding0018 = 2130837641;
        public static final int loadding0019 = 2130837642;
        public static final int loadding0020 = 2130837643;
        public static final int loadding0021 = 2130837644;
        public static final int loadding0022 = 2130837645;
        public static final int loadding0023 = 2130837646;
        public static final int loadding0024 = 2130837647;
        public static final int loadding0025 = 2130837648;
        public static final int loadding0026 = 2130837649;
        public static final int loadding0027 = 2130837650;
        public static final int loadding0028 = 2130837651;
		
        public static final int sdk_bmloading = 2130837666;		
        public static final int weexerror = 2130837673;
    }
    public static final class id 
    {
        public static final int iv_loading = 2131558667;
    }
    public static final class layout 
    {
        public static final int sdk_layout_bmloading = 2130968655;
    }
    public static final class xml 
    {
        public static final int idcard_keyboard = 2131099651;
    }
}
