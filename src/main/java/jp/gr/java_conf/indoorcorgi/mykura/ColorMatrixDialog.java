/*
 * Shows a grid of color swatches and reports the tapped color to an OnColorChangedListener before
 * closing. The constructor converts the dp sizes to pixels. Once the grid has a width,
 * onWindowFocusChanged picks the column count, row count and swatch size, attaches the click
 * listener and refreshes the adapter. getColor maps a grid position to a color from those counts
 * and is used both to paint each cell and to report the pick.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatDialog;

public class ColorMatrixDialog extends AppCompatDialog {
    public ColorMatrixDialog(Context context, OnColorChangedListener listener) {
        super(context);
        metrics = getContext().getResources().getDisplayMetrics();
        // Converts dp to px: at density 3, cells need 150 px and gaps need 15 px.
        minGridSize = (int) (metrics.density * MIN_GRID_DP);
        gridSpace  = (int) (metrics.density * GRID_SPACE_DP);
        this.mListener = listener;
    }

    private LayoutInflater li;
    DisplayMetrics metrics;
    private int minGridSize;
    private int gridSpace;
    private int gridSize = 10;
    private final int MAX_NCOL = 6;
    private final int BASE_NROW = 13;
    /**
     * Before layout the grid shows one column of BASE_NROW cells; onWindowFocusChanged replaces
     * these values.
     */
    private int nCol = 1;
    private int nRow = BASE_NROW;

    Button bCancel;
    GridView gvColorMatrix;

    private final int MULTI_ROW_CRITERIA = 4;
    private final int MIN_GRID_DP = 50;
    private final int GRID_SPACE_DP = 5;
    private final int HV_OFFSET = 1;
    private final int LV_OFFSET = 1;
    private final double HV = 0.95;
    private final double LV = 0.75;
    private final boolean HV_ONLY = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_colormatrix);

        bCancel = findViewById(R.id.button_Cancel);
        gvColorMatrix = findViewById(R.id.gridView_ColorMatrix);
        gvColorMatrix.setAdapter(adapter);

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        int totalSize = gvColorMatrix.getWidth();
        // A 1080 px grid at density 3 gives 1080 / 165 = 6 columns and cells of 1080 / 6 - 15 =
        // 165 px. A 400 px grid at density 2 gives 3 columns, so nRow doubles to 26 and cells are
        // 123 px.
        nCol = totalSize / (minGridSize + gridSpace);
        if (nCol > MAX_NCOL) {
            nCol = MAX_NCOL;
        }
        if (nCol < MULTI_ROW_CRITERIA) {
            nRow = BASE_NROW * 2;
        }
        gvColorMatrix.setNumColumns(nCol);
        gvColorMatrix.setHorizontalSpacing(gridSpace);
        gvColorMatrix.setVerticalSpacing(gridSpace);
        gridSize = totalSize / nCol - gridSpace;

        // The click listener is attached only here, after the counts that getColor needs are set.
        gvColorMatrix.setOnItemClickListener(gridOnItemClickListener);
        adapter.notifyDataSetChanged();
    }

    int getColor(int position) {
        int nCol = this.nCol;
        int row;
        int col;
        int hueSteps;

        // Wide grids use one grid row per color row, which gives 12 hue rows below the gray row.
        if (nCol >= MULTI_ROW_CRITERIA) {
            row = position / nCol;
            col = position % nCol;
            hueSteps = nRow - 1;
        } else {
            // narrow grids spread each color row over two grid rows
            row = position / (nCol * 2);
            col = position % (nCol * 2);
            // With 3 columns each logical row spans 6 cells, and hueSteps is 26 / 2 - 1 = 12,
            // matching the wide layout; position 7 maps to row 1, column 1.
            hueSteps = nRow / 2 - 1;
            nCol *= 2;
        }

        int maxCol = nCol - 1;

        // Gray runs from black in column 0 to white in the last column; column 3 of 6 has value
        // 0.6.
        if (row == 0) {
            // first row is a gray scale
            return Color.HSVToColor(new float[]{0.0f, 0.0f, (float) col / maxCol});
        }
        // Hue rows are 360 / 12 = 30 degrees apart, so row 1 has hue 0 and row 12 has hue 330.
        return getColorH(col, maxCol, (row - 1) * 360.0f / hueSteps);
    }

    int getColorH(int step, int maxStep, float hue) {
        // Saturation rises from 1/(maxStep+1) up to 1 across a row, so no hue cell is gray; the
        // value is fixed at 0.95.
        float sV = (float) (step + 1) / (maxStep + 1);
        return Color.HSVToColor(new float[]{hue, sV, 0.95f});
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;

    ColorMatrixAdapter adapter =  new ColorMatrixAdapter();
    private class ColorMatrixAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // 13 cells before layout, and 6 x 13 = 78 with six columns.
            return nCol * nRow;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused; each one is sized to a square gridSize cell and recolored
            // for its position.
            if (null == convertView) convertView = new View(getContext());
            convertView.setLayoutParams(new AbsListView.LayoutParams(gridSize, gridSize));

            convertView.setBackgroundColor(getColor(position));

            return convertView;
        }
    }

    AdapterView.OnItemClickListener gridOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Recomputes the same color the cell was painted with, reports it, then closes.
            int color = getColor(position);
            mListener.colorChanged(color);
            dismiss();
        }
    };
}
