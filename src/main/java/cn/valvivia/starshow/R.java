package cn.valvivia.starshow;

public final class R {
    public static final class anim {
        public static final int move_playbotton_action=0x7f040000;
        public static final int move_playbotton_action1=0x7f040001;
        public static final int my_rotate_action=0x7f040002;
        public static final int my_scale_action=0x7f040003;
        public static final int my_translate_action=0x7f040004;
        public static final int myanim=0x7f040005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrowdown=0x7f020000;
        public static final int arrowup=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int btn_friend=0x7f020003;
        public static final int btn_more=0x7f020004;
        public static final int btn_movie=0x7f020005;
        public static final int btn_music=0x7f020006;
        public static final int btn_story=0x7f020007;
        public static final int btn_volumn_off=0x7f020008;
        public static final int btn_volumn_on=0x7f020009;
        public static final int close=0x7f02000a;
        public static final int friend_title=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int icon2=0x7f02000d;
        public static final int list_select=0x7f02000e;
        public static final int list_select_shape=0x7f02000f;
        public static final int listitem_bg=0x7f020010;
        public static final int menu=0x7f020011;
        public static final int more_title=0x7f020012;
        public static final int movie_title=0x7f020013;
        public static final int music_anim=0x7f020014;
        public static final int music_area=0x7f020015;
        public static final int music_area1=0x7f020016;
        public static final int music_play=0x7f020017;
        public static final int music_title=0x7f020018;
        public static final int musicitem_bg=0x7f020019;
        public static final int musicitem_bg1=0x7f02001a;
        public static final int pause=0x7f02001b;
        public static final int pause_movie=0x7f02001c;
        public static final int play=0x7f02001d;
        public static final int play_movie=0x7f02001e;
        public static final int seekbar_style=0x7f02001f;
        public static final int stop=0x7f020020;
        public static final int story_area=0x7f020021;
        public static final int story_area1=0x7f020022;
        public static final int story_loading=0x7f020023;
        public static final int story_title=0x7f020024;
        public static final int thumb=0x7f020025;
    }
    public static final class id {
        public static final int btnClose=0x7f070000;
        public static final int gallery=0x7f070006;
        public static final int gifView=0x7f07000e;
        public static final int ivArrowDown=0x7f070011;
        public static final int ivArrowUp=0x7f07000f;
        public static final int ivCdrom=0x7f07000c;
        public static final int ivContent=0x7f07000b;
        public static final int ivPic=0x7f070002;
        public static final int ivPlay=0x7f070003;
        public static final int ivTitle=0x7f070001;
        public static final int lvContent=0x7f070010;
        public static final int main_layout=0x7f070009;
        public static final int mainmenu_view=0x7f07000a;
        public static final int sbVideo=0x7f070004;
        public static final int story_area=0x7f070014;
        public static final int story_area1=0x7f070015;
        public static final int story_close=0x7f070012;
        public static final int story_content=0x7f070018;
        public static final int story_gallery=0x7f07001a;
        public static final int story_pic=0x7f070016;
        public static final int story_scrollView=0x7f070017;
        public static final int story_subject=0x7f070019;
        public static final int story_title=0x7f070013;
        public static final int svVideo=0x7f07000d;
        public static final int tvItemLabel=0x7f070007;
        public static final int tvItemName=0x7f070008;
        public static final int tvPlayStatus=0x7f070005;
    }
    public static final class layout {
        public static final int friend=0x7f030000;
        public static final int lv_music=0x7f030001;
        public static final int main=0x7f030002;
        public static final int mainmenu=0x7f030003;
        public static final int more=0x7f030004;
        public static final int more1=0x7f030005;
        public static final int movie=0x7f030006;
        public static final int music=0x7f030007;
        public static final int story=0x7f030008;
    }
    public static final class raw {
        public static final int menu_music_bg=0x7f050000;
        public static final int story_music_bg=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
        public static final int more_content=0x7f060002;
    }
}
