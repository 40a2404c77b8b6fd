/*
 * Shows a vertical list of floors as square rounded tiles and highlights the tile whose floor id
 * equals the current one. setFloorModels copies the given list into floorModels, which the inner
 * adapter reads, and posts a resize of the list to at most five rows. refresh sets the current
 * floor id and rebinds the rows so the highlight moves. A tap looks up the tapped model and passes
 * the current id and the tapped id to the click listener. The highlight itself changes only when
 * refresh is called.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.util.DensityUtil;
import com.midaza.gl.widget.IFloorView;

import java.util.ArrayList;
import java.util.List;

public class FloorView extends LinearLayout implements IFloorView {
    private ListView listView;
    /**
     * Backing list for the adapter. setFloorModels replaces its contents rather than the list
     * object, so the adapter keeps reading this instance.
     */
    private List<FloorDataModel> floorModels = new ArrayList<>();
    private FloorAdapter adapter = null;
    private Context context;
    private IFloorView.OnItemClickListener itemClickListener = null;
    /**
     * Set by refresh and compared with each model's floor id in getView to pick the highlighted
     * row.
     */
    private String currentFloorId = "";
    /**
     * Side length in pixels of each square row, and also the list's width; derived from 32 dp.
     */
    private int itemSize;
    private int selectedColor = Color.parseColor("#5898fa");
    /**
     * Pixel height of the gap between rows, derived from 0.5 dp; also used to compute the list
     * height.
     */
    private int dividerHeight;
    public FloorView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public FloorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initView();
    }

    public FloorView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        this.itemSize = DensityUtil.dp2px(this.context, 32.0f);
        this.dividerHeight = DensityUtil.dp2px(this.context, 0.5f);

        this.listView = new ListView(this.context);
        this.listView.setVerticalScrollBarEnabled(false);
        this.listView.setDividerHeight(dividerHeight);
        this.adapter = new FloorAdapter();
        this.listView.setAdapter(this.adapter);
        // Nothing happens without a listener. The listener gets the floor shown before the tap and
        // the tapped floor's id, and floorId stays empty if the position has no model.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (FloorView.this.itemClickListener != null) {
                    String floorId = "";
                    if (FloorView.this.adapter != null) {
                        FloorDataModel item = FloorView.this.adapter.getItem(position);
                        if (item != null) {
                            floorId = item.getFloorId();
                        }
                    }
                    FloorView.this.itemClickListener.onItemClick(FloorView.this.currentFloorId, floorId);
                }
            }
        });
        addView(this.listView);
    }

    /**
     * Rebinds the visible rows so getView re-checks which one matches the new id. A null id
     * matches no row, since equals(null) is false.
     */
    @Override
    public void refresh(String floorId) {
        this.currentFloorId = floorId;
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setEnable(Boolean enable) {
        // Unboxing throws if enable is null.
        setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach the adapter. A null
     * list throws in addAll.
     */
    @Override
    public void setFloorModels(List<FloorDataModel> floorModels) {
        this.floorModels.clear();
        this.floorModels.addAll(floorModels);
        if (this.listView != null) {
            // Runs later on the list's message queue and reads floorModels.size() at that point.
            // If setFloorModels is called twice before it runs, both resizes use the latest list.
            this.listView.post(new Runnable() {
                @Override
                public void run() {
                    // 列表高度最多显示5层
                    int rows = 5;
                    if (FloorView.this.floorModels.size() <= 5) {
                        rows = FloorView.this.floorModels.size();
                    }
                    // The height fits rows tiles plus the rows - 1 gaps between them. For example,
                    // with 8 floors rows is 5; at itemSize 96 px and 1 px dividers the list is
                    // 5*96 + 4*1 = 484 px high, and the rest scroll.
                    FloorView.this.listView.setLayoutParams(new LayoutParams(FloorView.this.itemSize, (FloorView.this.itemSize * rows) + ((rows - 1) * FloorView.this.dividerHeight)));
                }
            });
        }
        // Rebinds rows at once, before the posted resize runs.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void setOnItemClickListener(IFloorView.OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    /**
     * List row: centred text on a rounded rectangle whose fill colour marks the selected floor.
     * The corner radius becomes 3 dp in pixels in the constructor.
     */
    private class CustomTextView extends TextView {
        private float radius = 10f;
        private int color = Color.WHITE;
        private Paint paint = null;

        public CustomTextView(Context context) {
            super(context);
            // Each row is an itemSize square, matching the list width. The params are AbsListView
            // ones because the row is a ListView child.
            setLayoutParams(new AbsListView.LayoutParams(FloorView.this.itemSize, FloorView.this.itemSize));
            setGravity(Gravity.CENTER);
            this.radius = (float) DensityUtil.dp2px(context, 3.0f);
            initPaint();
        }

        private void initPaint() {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setDither(true);
            this.paint.setColor(Color.WHITE);
        }

        /**
         * onDraw paints with this colour: selectedColor for the selected row, white otherwise.
         */
        void updateSelected(boolean selected) {
            this.color = selected ? FloorView.this.selectedColor : Color.WHITE;
            // Selected rows get white text; others get black.
            setTextColor(selected ? Color.WHITE : Color.BLACK);
        }

        /**
         * Builds the rounded rectangle from four corner circles, a full-width band between the
         * corners, and top and bottom strips between the corners. For a 96 by 96 tile with radius
         * 9, the band spans y 9 to 87. super.onDraw then draws the text on top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int width = getWidth();
            this.paint.setColor(this.color);
            canvas.drawCircle(this.radius, this.radius, this.radius, this.paint);
            canvas.drawCircle(((float) width) - this.radius, this.radius, this.radius, this.paint);
            canvas.drawCircle(((float) width) - this.radius, ((float) height) - this.radius, this.radius, this.paint);
            canvas.drawCircle(this.radius, ((float) height) - this.radius, this.radius, this.paint);
            canvas.drawRect(0.0f, this.radius, (float) width, ((float) height) - this.radius, this.paint);
            canvas.drawRect(this.radius, 0.0f, ((float) width) - this.radius, this.radius, this.paint);
            canvas.drawRect(this.radius, ((float) height) - this.radius, ((float) width) - this.radius, (float) height, this.paint);
            super.onDraw(canvas);
        }
    }

    /**
     * Serves floorModels to the list and returns null for positions outside it, which both the
     * click handler and getView check.
     */
    private class FloorAdapter extends BaseAdapter {
        private FloorAdapter() {
        }

        @Override
        @Nullable
        public CharSequence[] getAutofillOptions() {
            return new CharSequence[0];
        }

        @Override
        public int getCount() {
            return FloorView.this.floorModels.size();
        }

        @Override
        public FloorDataModel getItem(int position) {
            return (position < 0 || position >= FloorView.this.floorModels.size()) ? null : FloorView.this.floorModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomTextView textView;
            // The cast holds because this adapter creates only CustomTextView rows.
            if (convertView == null) {
                textView = new CustomTextView(FloorView.this.context);
            } else {
                textView = (CustomTextView) convertView;
            }
            FloorDataModel item = getItem(position);
            if (item != null) {
                // Shows the model's getNameEn text and highlights the row whose floor id equals
                // currentFloorId.
                textView.setText(item.getNameEn());
                textView.updateSelected(item.getFloorId().equals(FloorView.this.currentFloorId));
            }
            return textView;
        }
    }
}
