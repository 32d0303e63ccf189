/*
 * Supplies a RecyclerView with one row per entry of a camera-name array, each row inflated from a
 * layout and showing the name in a text view. A tap on a row reports that row's position to an
 * optional listener, which can be set after construction. The holder stores the position it was
 * last bound to, so a recycled row reports its current index.
 */
package com.lorsatec.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.atomslabs.camsees.gcm.R;

public class CameraListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String[] cameraNames;
    private OnItemClickListener listener;

    public CameraListAdapter(String[] cameraNames) {
        this.cameraNames = cameraNames;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A holder is built only for view type 0, which is what the adapter's default
        // getItemViewType returns since it is not overridden here; any other type yields null.
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            View view = View.inflate(parent.getContext(), R.layout.item_camera_matter, null);
            holder = new CameraViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // cameraNames must be non-null; the constructor keeps the caller's array reference, and
        // its length is the row count.
        return cameraNames.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CameraViewHolder) {
            ((CameraViewHolder)holder).bindName(position);
        }
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        /**
         * Index from the last bindName call, read by the click listener when the row is tapped.
         */
        private int position;

        public CameraViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new ItemClickListener());
            nameView = (TextView) itemView.findViewById(R.id.tv_cam_name);
        }

        private void bindName(int position) {
            this.position = position;
            nameView.setText(cameraNames[position]);
        }

        private class ItemClickListener implements View.OnClickListener{
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (listener != null) {
                    listener.onItemSelected(position);
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemSelected(int position);
    }
}
