/*
 * Feeds a units tab view with one tab for each unit part, giving each tab a label, a background
 * drawable, an availability flag and click handling. The constructor picks a palette of three
 * drawables from the colour theme. It then walks the parts in list order and moves to the next
 * palette colour each time the unit number changes, so all parts of one unit share a colour.
 * Clicks are passed to an optional callback along with the tapped part. Colours are computed only
 * once, so getItemColor is valid only for positions below the list size at construction.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.views.other.UnitsTabView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class UnitPartsTabAdapter implements UnitsTabView.UnitsTabItemProvider {
    /**
     * One drawable resource id per part, indexed by list position.
     */
    private final int[] itemColors;
    private final List<WOWApiModel.UnitPart> unitParts;
    private final Context context;
    /**
     * May be null, in which case clicks do nothing.
     */
    private final Function2<Integer, WOWApiModel.UnitPart, Unit> onItemClickCallback;
    /**
     * May be null; a null or unrecognised theme gets the red, blue and yellow palette.
     */
    private final String colourTheme;

    public UnitPartsTabAdapter(Context context, List<WOWApiModel.UnitPart> unitPartsList, String colourTheme, Function2<? super Integer, ? super WOWApiModel.UnitPart, Unit> onItemClickCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(unitPartsList, "unitPartsList");
        this.context = context;
        this.unitParts = unitPartsList;
        this.colourTheme = colourTheme;
        this.onItemClickCallback = (Function2<Integer, WOWApiModel.UnitPart, Unit>) onItemClickCallback;
        this.itemColors = new int[unitPartsList.size()];
        assignItemColors();
    }

    /**
     * Example with the default palette and unit numbers 1, 1, 2, 3, 4: the colours are red, red,
     * blue, yellow, then red again once the index wraps.
     */
    private final void assignItemColors() {
        int[] colors;
        // An empty list leaves the zero-length array untouched.
        if (!this.unitParts.isEmpty()) {
            String theme = this.colourTheme;
            if (theme != null) {
                // Checked for null first because a switch on a null String throws
                // NullPointerException.
                switch (theme) {
                    case "orange":
                    case "green":
                        colors = new int[]{R.drawable.rect_orange, R.drawable.rect_green, R.drawable.rect_blue};
                        break;
                    case "silver":
                    case "bronze":
                    case "gold":
                        colors = new int[]{R.drawable.rect_bronze_gradient_small, R.drawable.rect_silver_gradient_small, R.drawable.rect_gold_gradient_small};
                        break;
                    default:
                        colors = new int[]{R.drawable.rect_red, R.drawable.rect_blue, R.drawable.rect_yellow};
                        break;
                }
            } else {
                colors = new int[]{R.drawable.rect_red, R.drawable.rect_blue, R.drawable.rect_yellow};
            }
            // Seeded with the first part's unit number, so part 0 always gets colors[0].
            Integer unitNumber = this.unitParts.get(0).getUnitNumber();
            int index = 0;
            int lastIndex = this.unitParts.size() - 1;
            if (index <= lastIndex) {
                int colorIndex = 0;
                while (true) {
                    // Move to the next colour each time the unit number changes
                    if (!Intrinsics.areEqual(this.unitParts.get(index).getUnitNumber(), unitNumber)) {
                        int nextIndex = colorIndex + 1;
                        // Wraps after the third colour, so a fourth unit reuses the first colour.
                        colorIndex = nextIndex % colors.length;
                        unitNumber = this.unitParts.get(index).getUnitNumber();
                    }
                    this.itemColors[index] = colors[colorIndex];
                    // The loop ends right after it colours the last index.
                    if (index != lastIndex) {
                        index++;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public String getItemLabel(int position) {
        WOWApiModel.UnitPart unitPart = this.unitParts.get(position);
        Integer partNumber = unitPart.getPartNumber();
        // Example: unit 2, part 3 gives "2.3"; a part number of 0 or null gives just "2".
        return partNumber != null && partNumber.intValue() > 0 ? unitPart.getUnitNumber() + "." + unitPart.getPartNumber() : String.valueOf(unitPart.getUnitNumber());
    }

    @Override
    public int getItemColor(int position) {
        return this.itemColors[position];
    }

    @Override
    public void onItemClick(int position) {
        Function2<Integer, WOWApiModel.UnitPart, Unit> callback = this.onItemClickCallback;
        if (callback != null) {
            // The position is boxed to match the callback's Integer parameter.
            callback.invoke(Integer.valueOf(position), this.unitParts.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return this.unitParts.size();
    }

    @Override
    public boolean isItemAvailable(int position) {
        return this.unitParts.get(position).getAvailable();
    }
}
