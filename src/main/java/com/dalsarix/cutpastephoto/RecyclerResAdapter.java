/*
 * Shows a RecyclerView strip with one tile per entry of the drawable id array, which is stored as
 * given rather than copied. Each tile's ImageView is looked up once in its ViewHolder and reused
 * across rebinds. Tile alpha is worked out from the unlocked flag on every bind, so setUnlocked
 * changes the flag and then forces all tiles to rebind. A tap reports the tile's position at click
 * time, together with its drawable id, to the single registered listener.
 */
package com.dalsarix.cutpastephoto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The background strip: one square tile per drawable id. While locked, the tiles from position 7
 * on are dimmed, the positions that AddBackgroundActivity treats as locked.
 */
public class RecyclerResAdapter extends RecyclerView.Adapter<RecyclerResAdapter.ViewHolder> {

    private static final int FIRST_LOCKED_POSITION = 7;

    public interface OnItemClickListener {
        void onImageClick(int pos, int imgID);
    }

    private final Context context;
    private final int[] resIds;
    private boolean unlocked;
    /**
     * Null until setListner is called, and taps are ignored while it is null.
     */
    private OnItemClickListener listner;

    public RecyclerResAdapter(Context context, int[] resIds, boolean unlocked) {
        this.context = context;
        this.resIds = resIds;
        this.unlocked = unlocked;
    }

    public void setListner(OnItemClickListener listner) {
        this.listner = listner;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        // Tiles already on screen keep their old alpha until they are bound again, so every tile
        // is rebound here.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_background, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.image.setImageResource(resIds[position]);
        // With the strip locked, positions 0..6 stay at full alpha and positions 7 and beyond are
        // drawn at 0.4. Once unlocked, every tile is at 1.0.
        holder.image.setAlpha(!unlocked && position >= FIRST_LOCKED_POSITION ? 0.4f : 1.0f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured from the bind, because a
                // recycled or moved holder may no longer sit at the bound position. It is
                // NO_POSITION while the item is gone or a layout is pending, and such taps are
                // dropped.
                int pos = holder.getAdapterPosition();
                if (listner != null && pos != RecyclerView.NO_POSITION) {
                    listner.onImageClick(pos, resIds[pos]);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return resIds.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.tile_img);
        }
    }
}
