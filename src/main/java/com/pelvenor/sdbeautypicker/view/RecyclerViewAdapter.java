package com.pelvenor.sdbeautypicker.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;

import java.util.ArrayList;

/**
 * The style carousel: one picture and name per style. A tap makes that style the one Generate
 * uses, saves its position for the next start and marks it.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<String> mNames;
    private final ArrayList<Integer> mImages;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public RecyclerViewAdapter(Context context, ArrayList<String> names, ArrayList<Integer> images) {
        mContext = context;
        mNames = names;
        mImages = images;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.image.setImageResource(mImages.get(position));
        holder.name.setText(mNames.get(position));
        holder.itemView.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(mContext, R.color.yellow_500) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(view -> {
            int clicked = holder.getAdapterPosition();
            if (Utils.DBG) Log.d("sdbeautypicker", "onClick: style " + mNames.get(clicked));
            Utils.setStyle(clicked);
            SharedPreferences.Editor editor = mContext.getSharedPreferences(Utils.SPStyle, Context.MODE_PRIVATE).edit();
            editor.putInt(Utils.SPStyle, clicked);
            editor.apply();
            int previous = selectedPosition;
            selectedPosition = clicked;
            if (previous != RecyclerView.NO_POSITION) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(clicked);
        });
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_view);
            name = itemView.findViewById(R.id.name);
        }
    }
}
