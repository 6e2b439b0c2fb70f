public interface TextStrings {

    // Music tracks 0..6, then the sound effects, which the script numbers from 0 (offset by 7).
    public static final String[] SOUND_FILES = {"bgm0", "bgm1", "bgm2", "bgm3", "bgm4", "bgm5", "bgm6",
            "se0", "se1", "se2", "se3", "se4", "se5", "se6"};

    // Sprites 0..35, backgrounds 36..51, title 52, menu items 53..55 and their selected forms
    // 56..58, text cursor 59, text and choice window 60.
    public static final String[] IMAGE_FILES = {
            "chr00", "chr01", "chr02", "chr03", "chr04", "chr05", "chr06", "chr07", "chr08", "chr09",
            "chr10", "chr11", "chr12", "chr13", "chr14", "chr15", "chr16", "chr17", "chr18", "chr19",
            "chr20", "chr21", "chr22", "chr23", "chr24", "chr25", "chr26", "chr27", "chr28", "chr29",
            "chr30", "chr31", "chr32", "chr33", "chr34", "chr35",
            "bg00", "bg01", "bg02", "bg03", "bg04", "bg05", "bg06", "bg07", "bg08", "bg09",
            "bg10", "bg11", "bg12", "bg13", "bg14", "bg15",
            "title", "menu0", "menu1", "menu2", "menu0s", "menu1s", "menu2s", "cursor", "window", "etc"};

    /**
     * With the mode menu on screen the soft keys show the first and the last of these, 選項 and 離開.
     */
    public static final String[] SOFTKEY_LABELS = {"選項", "確定", "重試", "結束", "否", "是", "返回", "取消", "確定", "離開"};

    // By soft key command: none, jump, save, options, hide window.
    public static final String[] COMMAND_LABELS = {null, "跳過", "存檔", "選項", "隱藏"};

    /**
     * The middle entry is a separator, so 是 sits at 0 and 否 at 2.
     */
    public static final String[] SELECT_LABELS = {"是", "／", "否"};

    /**
     * Each level is a pair of bar text and word: volume level n at 8 + 2n and 9 + 2n, speed level
     * n at 19 + 2n and 20 + 2n.
     */
    public static final String[] OPTION_TEXTS = {
            "選項",
            "存檔", "儲存目前的", "遊戲進度", "",
            "音樂音量", "調整背景", "音樂的大小",
            "□□□", "關", "■□□", "小", "■■□", "中", "■■■", "大",
            "文字速度", "調整文字", "顯示的速度",
            "□□□", "慢", "■□□", "普通", "■■□", "快", "■■■", "瞬間",
            "回到標題", "結束遊戲並", "回到標題畫面",
            "", "完成", "資料", "讀取", "存檔", "無資料"};

    public static final String[] MENU_ITEMS = {"存檔", "音樂音量", "文字速度", "回到標題"};

    public static final String[] NAME_LABELS = {"我", "小雪", "店長"};

    public static final String[] CHAPTER_TITLES = {"序章　雨夜", "第一章　約定", "終章　晴天"};
}
