package jp.gr.java_conf.indoorcorgi.mykura;

/**
 * Values of the settings kept in the "preference" file.
 */
public final class SPref {
    /**
     * Hour of the daily notification for each key_daily_time_index. The default index 2 is
     * 7 o'clock.
     */
    static final int[] DAILY_TIME_INDEX_TO_HOUR =
            {5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};

    private SPref() {
    }
}
