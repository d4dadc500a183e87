/*
 * Shows a book's unit parts in a RecyclerView, one cell per part, labelled from string templates
 * with the book title, unit number and part number. Pictures are prefetched into Picasso's cache
 * when the adapter is built, then loaded per cell behind a progress bar that fades out as the
 * picture fades in. Parts marked unavailable are dimmed and ignore taps. Cell heights come from
 * the HeightProvider, and taps on available parts go to the OnUnitClickListener.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel;
import com.nortazo.wowvideoapp.download.backendapi.WOWApiResourceResolver;
import com.nortazo.wowvideoapp.ui.TouchAreaHelper;
import com.nortazo.wowvideoapp.scaling.ViewUtils;

import java.util.List;
import java.util.Map;

public class UnitPartsAdapter  extends RecyclerView.Adapter<UnitPartsAdapter.UnitViewHolder> {

    public interface OnUnitClickListener {
        void onUnitClick(int position, WOWApiModel.UnitPart part);
    }

    public interface HeightProvider {
        int getCellHeight(int position);
    }


    public class UnitViewHolder extends RecyclerView.ViewHolder {
        final View unitView;
        final ConstraintLayout mainLayout;
        final ImageView picture;
        final TextView label;
        final ProgressBar progressBar;

        /**
         * Example: an unavailable part shows its label and picture at 0.4 opacity, an available
         * one at 1.0.
         */
        final float alphaDisabled = 0.4f;
        boolean available = true;

        UnitViewHolder(View unitView) {
            super(unitView);
            this.unitView = unitView;
            this.mainLayout = unitView.findViewById(R.id.unitCellMainLayout);
            this.picture = unitView.findViewById(R.id.unitCellPicture);
            this.label = unitView.findViewById(R.id.unitCellLabel);
            this.progressBar = unitView.findViewById(R.id.unitCellProgressBar);
        }

        private void applyAlpha() {
            float alpha = getAlpha();
            this.label.setAlpha(alpha);
            this.picture.setAlpha(alpha);
        }

        float getAlpha() {
            return this.available ? 1.0f : alphaDisabled;
        }

        /**
         * Setting the flag reapplies alpha at once, so a recycled cell does not keep the opacity
         * of its previous part.
         */
        void setAvailable(boolean value) {
            this.available = value;
            this.applyAlpha();
        }
    }

    private final Book book;
    private final List<WOWApiModel.UnitPart> unitParts;
    private final HeightProvider heightProvider;
    private final OnUnitClickListener clickListener;

    public UnitPartsAdapter(
            Book selectedBook,
            List<WOWApiModel.UnitPart> parts,
            HeightProvider heightProvider,
            OnUnitClickListener clickListener,
            Context context
    ) {
        this.book = selectedBook;
        this.unitParts = parts;
        this.heightProvider = heightProvider;
        this.clickListener = clickListener;

        this.preloadPictures(parts, context);
    }


    private void animateIn(UnitViewHolder holder) {
        // The picture fades to the holder's own alpha, so an unavailable part ends at 0.4 rather
        // than full opacity.
        TouchAreaHelper.instance.fadeIn(holder.picture, holder.getAlpha()).start();
        TouchAreaHelper.instance.fadeOut(holder.progressBar).start();
    }


    /**
     * fetch() downloads into Picasso's cache with no target, so later binds can load from the
     * cache; parts whose resolved URI is not a valid URL are skipped.
     */
    private void preloadPictures(List<WOWApiModel.UnitPart> parts, Context context) {
        for (WOWApiModel.UnitPart part: parts) {
            String uri = WOWApiResourceResolver.INSTANCE.extractPictureUri(context, part.getPictureURIs());
            if (!URLUtil.isValidUrl(uri)) {
                continue;
            }
            Picasso.get().load(uri).fetch();
        }
    }

    @Override
    public void onBindViewHolder(UnitViewHolder holder, int position) {

        Context context = holder.unitView.getContext();

        WOWApiModel.UnitPart unitPart = unitParts.get(position);

        ViewGroup.LayoutParams layoutParams = holder.mainLayout.getLayoutParams();
        // The height from the provider is written straight into the existing layout params of the
        // main layout.
        layoutParams.height = heightProvider.getCellHeight(position);

        String bookTitle = book.getBookTitle();
        // A book without a title falls back to the default title string, so the templates never
        // receive null.
        if (bookTitle == null) {
            bookTitle = context.getResources().getString(R.string.books_default_book_title);
        }

        // Bonus parts use only the unit number. A missing or zero part number leaves the part out,
        // so unit 3 part 0 gets the template with book title and 3, while unit 3 part 2 gets the
        // full template with book title, 3 and 2.
        String labelText;
        if (unitPart.isBonus()){
            labelText = String.format(
                    context.getString(
                            R.string.unit_part_bonus_title_template
                    ),
                    unitPart.getUnitNumber());
        } else {
            if (unitPart.getPartNumber() == null || unitPart.getPartNumber() == 0) {
                labelText = String.format(context.getString(
                        R.string.unit_part_skip_part_number_title_template
                ), bookTitle, unitPart.getUnitNumber());
            } else {
                labelText = String.format(context.getString(
                                R.string.unit_part_title_template
                ), bookTitle, unitPart.getUnitNumber(), unitPart.getPartNumber());
            }
        }

        // The whole label, book title included, is upper-cased after formatting, using the default
        // locale.
        holder.label.setText(labelText.toUpperCase());


        Map<String, String> pictureURIs = unitPart.getPictureURIs();

        String pictureUri = WOWApiResourceResolver.INSTANCE.extractPictureUri(context, pictureURIs);

        // Availability is set before the picture load starts, so the fade-in in the callbacks uses
        // the right target alpha.
        holder.setAvailable(unitPart.getAvailable());

        // Without a valid URL, any pending load for the recycled cell is cancelled and the
        // placeholder is shown at once, with no progress bar.
        if (!URLUtil.isValidUrl(pictureUri)) {
            Picasso.get().cancelRequest(holder.picture);
            holder.picture.setImageResource(R.drawable.unit_placeholder);
            holder.picture.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else {
            // The progress bar stays visible until the picture has loaded or failed
            holder.picture.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);

            // noFade turns off Picasso's own fade because animateIn does the fading; both
            // callbacks end in animateIn, and the error path first swaps in the placeholder.
            Picasso.get()
                    .load(pictureUri)
                    .fit()
                    .centerInside()
                    .noFade()
                    .into(holder.picture, new Callback() {
                        @Override
                        public void onSuccess() {
                            animateIn(holder);
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.picture.setImageResource(R.drawable.unit_placeholder);
                            animateIn(holder);
                        }
                    });
        }

        // The listener is set again on every bind and captures this part, so it refers to the part
        // the cell currently shows.
        holder.unitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener == null || !unitPart.getAvailable()) return;
                // getAdapterPosition is read at tap time, so it reflects moves since binding and
                // is RecyclerView.NO_POSITION if the item has been removed.
                clickListener.onUnitClick(holder.getAdapterPosition(), unitPart);
            }
        });


    }

    @Override
    public UnitViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View unitView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.unit_cell,
                viewGroup,
                false
        );
        // The inflated root is cast to ViewGroup, so the unit_cell layout must have a ViewGroup at
        // its root.
        ViewUtils.scaleHierarchy((ViewGroup)unitView);
        return new UnitViewHolder(unitView);
    }

    @Override
    public int getItemCount() {
        return this.unitParts.size();
    }

}
