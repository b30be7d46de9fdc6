/*
 * Shows a list of Stock items in a RecyclerView as cards and adds one invisible card after the
 * last item. Every row, the spacer included, is inflated from the same card layout. Rows below the
 * list size are filled by each Stock's bindView; the spacer row is never bound and stays hidden,
 * but it still takes up a card's space.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class StockListAdapter extends RecyclerView.Adapter<StockListAdapter.ViewHolder> {
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_FOOT_SPACE = TYPE_NORMAL + 1;
    /**
     * Number of spacer rows added after the data.
     */
    private static final int FOOT_SPACE = 1;

    private Context context;
    private ArrayList<Stock> stockList;
    private LayoutInflater layoutInflater;
    /**
     * The RecyclerView this adapter is attached to, or null while it is detached.
     */
    private RecyclerView rv = null;

    StockListAdapter(Context context, ArrayList<Stock> list) {
        this.context = context;
        this.stockList = list;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        this.rv = rv;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        this.rv = null;
    }

    @Override
    public int getItemCount() {
        // A list of 3 items gives 4 rows: positions 0 to 2 are stocks and position 3 is the
        // spacer; an empty list still shows the spacer.
        return stockList.size() + FOOT_SPACE;
    }

    @Override
    public int getItemViewType(int position) {
        // 最終行以外はNORMAL、最終行は余白
        if (position < stockList.size()) {
            return TYPE_NORMAL;
        }
        return TYPE_FOOT_SPACE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.card_stock, parent, false);

        ViewHolder holder = new ViewHolder(view);
        if (viewType == TYPE_FOOT_SPACE) {
            // INVISIBLE rather than GONE, so the card's height stays as blank space.
            holder.cv.setVisibility(View.INVISIBLE);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The spacer position has no Stock, so nothing is bound there.
        if (position < stockList.size()) {
            stockList.get(position).bindView(holder);
        }
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView tvTitle;
        ImageView ivMain;
        TextView tvUpdate;
        TextView tvPreExpire;
        TextView tvExpire;
        TextView tvPostExpire;
        TextView tvWish;
        TextView tvAmount;
        TextView tvUnit;

        ViewHolder(View view){
            super(view);
            // This cast requires the root view of the card layout to be a CardView.
            cv = (CardView)view;
            tvTitle = view.findViewById(R.id.textView_Title);
            ivMain = view.findViewById(R.id.imageView_Main);
            tvUpdate = view.findViewById(R.id.textView_Update);
            tvPreExpire = view.findViewById(R.id.textView_PreExpire);
            tvExpire = view.findViewById(R.id.textView_Expire);
            tvPostExpire = view.findViewById(R.id.textView_PostExpire);
            tvWish = view.findViewById(R.id.textView_Wish);
            tvAmount = view.findViewById(R.id.textView_Amount);
            tvUnit = view.findViewById(R.id.textView_Unit);
        }
    }
}
