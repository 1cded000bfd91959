/*
 * Supplies grid or list cells that each show one image, loaded from a path in items. getView
 * reuses recycled cells through a ViewHolder stored in the view's tag. It loads each bitmap on the
 * calling thread with ResMgr.getBitmapPath, and the type passed depends on useFixedType.
 * ImageLoadTask does the same load in the background with type 4, and asyncLoadImage starts one
 * task per call.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.ResMgr;

import java.util.List;

//======================================================================================================================
public class StickerAdapter extends BaseAdapter {
    private List<String> items;
    private Context context;
    /**
     * Applied as layout params only when a cell is first inflated, so later changes affect only
     * newly inflated cells.
     */
    public int cellWidth, cellHeight;

    private int defaultType;
    private boolean useFixedType;

    //----------------------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Every position returns a null item and an id of 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        try {
            // A recycled view already carries its holder in the tag, so no inflation or lookup is
            // needed.
            if (convertView != null) {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_sticker, null);

                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.imageView);

                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(cellWidth, cellHeight);
                holder.imageView.setLayoutParams(lp);


                view.setTag(holder);
            }

            // Type 1 when useFixedType is set, otherwise defaultType.
            int type = (useFixedType) ? 1 : defaultType;
            // Loaded on the calling thread each time a cell is bound.
            Bitmap bitmap = ResMgr.getBitmapPath(items.get(position), type);
            holder.imageView.setImageBitmap(bitmap);

        } catch (Exception e) {
            // Errors are only logged; if inflation failed, the returned view is null.
            e.printStackTrace();
        }
        return view;
    }


    //==================================================================================================================
    private static class ViewHolder {
        ImageView imageView;
    }

    //==================================================================================================================
    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String path;
        private ViewHolder holder;

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        public ImageLoadTask(String _path, ViewHolder _holder) {
            this.path = _path;
            this.holder = _holder;
        }

        protected Bitmap loadBitmap(Void... params) {
            Bitmap bitmap = null;
            bitmap = ResMgr.getBitmapPath(this.path, 4);
            return bitmap;
        }

        protected void showBitmap(Bitmap result) {
            super.onPostExecute(result);
            // A null holder means the loaded bitmap is simply dropped.
            if (holder != null) {
                holder.imageView.setImageBitmap(result);
            }
        }

    }

    public static void asyncLoadImage(String _path, ViewHolder _holder) {
        new ImageLoadTask(_path, _holder).execute();
    }

}
//======================================================================================================================
