/*
 * Plain data for one category tab; prefId suffixes the stock-list preference key that
 * BackgroundService reads.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

public class CategoryTab {
    int pagerId;
    int prefId;
    String title;

    CategoryTab(int pagerId, int prefId, String title) {
        this.pagerId = pagerId;
        this.prefId = prefId;
        this.title = title;
    }
}
