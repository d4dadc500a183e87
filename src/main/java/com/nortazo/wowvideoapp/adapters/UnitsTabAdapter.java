/*
 * Feeds a units tab view with one tab per unit, giving each tab a label from its unit number, an
 * availability flag and click handling. A palette of three drawables is filled once from the
 * colour theme, and tabs take colours from it in turn by position. Unlike the unit-parts tabs, the
 * colour depends only on the position, not on changes in unit number.
 */
package com.nortazo.wowvideoapp.adapters;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.views.other.UnitsTabView;

import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class UnitsTabAdapter implements UnitsTabView.UnitsTabItemProvider {
    /**
     * Always three slots. They stay 0 if the list is empty when the adapter is built.
     */
    private final int[] itemColors;
    private final List<WOWApiModel.Unit> units;
    private final String colourTheme;
    private final Function2<Integer, WOWApiModel.Unit, kotlin.Unit> onItemClickCallback;

    public UnitsTabAdapter(List<WOWApiModel.Unit> unitsList, String colourTheme, Function2<? super Integer, ? super WOWApiModel.Unit, kotlin.Unit> onItemClickCallback) {
        Intrinsics.checkNotNullParameter(unitsList, "unitsList");
        this.units = unitsList;
        this.colourTheme = colourTheme;
        this.onItemClickCallback = (Function2<Integer, WOWApiModel.Unit, kotlin.Unit>) onItemClickCallback;
        // Sized to the palette, not to the list, because getItemColor reduces the position mod 3.
        this.itemColors = new int[3];
        assignItemColors();
    }

    private final void assignItemColors() {
        // Nothing is assigned for an empty list, so every slot stays 0.
        if (this.units.isEmpty()) {
            return;
        }
        String theme = this.colourTheme;
        // Checked for null first because a switch on a null String throws NullPointerException.
        if (theme != null) {
            switch (theme) {
                case "bronze":
                case "silver":
                case "gold": {
                    int[] colors = this.itemColors;
                    colors[0] = R.drawable.rect_bronze_gradient_small;
                    colors[1] = R.drawable.rect_silver_gradient_small;
                    colors[2] = R.drawable.rect_gold_gradient_small;
                    return;
                }
                case "orange":
                case "green": {
                    int[] colors = this.itemColors;
                    colors[0] = R.drawable.rect_orange;
                    colors[1] = R.drawable.rect_green;
                    colors[2] = R.drawable.rect_blue;
                    return;
                }
                // Unknown themes leave the switch and fall through to the default palette below.
                default:
                    break;
            }
        }
        // Reached for a null theme or an unmatched one.
        int[] colors = this.itemColors;
        colors[0] = R.drawable.rect_red;
        colors[1] = R.drawable.rect_blue;
        colors[2] = R.drawable.rect_yellow;
    }

    @Override
    public String getItemLabel(int position) {
        return String.valueOf(this.units.get(position).getUnitNumber());
    }

    @Override
    public int getItemColor(int position) {
        // Example: position 4 gives 4 % 3 = 1, which is blue in the default palette.
        return this.itemColors[position % 3];
    }

    @Override
    public void onItemClick(int position) {
        Function2<Integer, WOWApiModel.Unit, kotlin.Unit> callback = this.onItemClickCallback;
        // A null callback makes clicks do nothing; otherwise it receives the boxed position and
        // that unit.
        if (callback != null) {
            callback.invoke(Integer.valueOf(position), this.units.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return this.units.size();
    }

    @Override
    public boolean isItemAvailable(int position) {
        return this.units.get(position).getAvailable();
    }
}
