/*
 * RecyclerView adapter with two row types. Position 0 is the search row, and each later position
 * maps one index lower into the category name and id arrays. A tap on either kind builds an intent
 * for Search or Category and hands it to start, which opens it only when showInterstitial returns
 * false.
 */
package com.brirario.shared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirario.shared.R;
import com.brirario.shared.activity.Category;
import com.brirario.shared.activity.Search;
import com.brirario.shared.ads.AdSakti;

/**
 * The main page: a search row first, then one row per entry of R.array.category.
 */
public class AdapterMainPage extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SEARCH = 0, TYPE_CATEGORY = 1;

    private final Context context;
    private final AdSakti adSakti;
    /**
     * Parallel arrays from resources: category[i] is shown and categoryId[i] is sent. The id array
     * must be at least as long as the name array, because the row count comes from the names
     * alone.
     */
    private final String[] category, categoryId;
    /**
     * Null when the context is not an Activity; start then opens screens without a transition.
     */
    private Activity activity;

    public AdapterMainPage(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        category = context.getResources().getStringArray(R.array.category);
        categoryId = context.getResources().getStringArray(R.array.categoryid);
        // A non-activity context is allowed: the failed cast is logged and activity stays null.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_SEARCH : TYPE_CATEGORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SEARCH)
            return new SearchHolder(inflater.inflate(R.layout.adapter_main_search, parent, false));
        return new CategoryHolder(inflater.inflate(R.layout.adapter_main_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchHolder) {
            final EditText editTextSearch = ((SearchHolder) holder).editTextSearch;
            ((SearchHolder) holder).buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Search.class);
                    // The query is trimmed, and an empty one is still sent to Search as it is.
                    intent.putExtra("query", editTextSearch.getText().toString().trim());
                    start(intent);
                }
            });
        } else {
            // Row 0 holds search, so category rows read one index lower; for example, position 3
            // shows category[2] and sends categoryId[2].
            final String catname = category[position - 1];
            final String catid = categoryId[position - 1];
            ((CategoryHolder) holder).title.setText(catname);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Category.class);
                    intent.putExtra("category", catid);
                    intent.putExtra("catname", catname);
                    start(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row more than there are categories, for the search row; with an empty array only
        // search is shown.
        return category.length + 1;
    }

    /**
     * Shared by both row kinds. When showInterstitial returns true the tap opens nothing, and the
     * user has to tap again.
     */
    private void start(Intent intent) {
        if (!adSakti.showInterstitial()) {
            context.startActivity(intent);
            if (activity != null)
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    private class SearchHolder extends RecyclerView.ViewHolder {
        private final EditText editTextSearch;
        private final Button buttonSearch;

        private SearchHolder(View itemView) {
            super(itemView);
            editTextSearch = itemView.findViewById(R.id.editTextSearch);
            buttonSearch = itemView.findViewById(R.id.buttonSearch);
        }
    }

    private class CategoryHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        private CategoryHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
