/*
 * Shows a list of NameRecord entries as rows of text and reports taps by row index. The adapter
 * keeps the list reference it was given, so the row count and row text follow that list. Each
 * holder remembers the position it was last bound to, and a row click passes that stored position
 * to the registered listener.
 */
package com.lorsatec.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.atomslabs.camsees.gcm.R;

import app.device.protocol.NameRecord;

import java.util.ArrayList;

public class WifiListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<NameRecord> wifiList;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public WifiListAdapter(ArrayList<NameRecord> list) {
        this.wifiList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WifiViewHolder holder = null;

        // Only view type 0 gets a holder. getItemViewType is not overridden, so RecyclerView
        // always asks for type 0.
        if(viewType == 0) {
            View itemView = View.inflate(parent.getContext(), R.layout.item_wifi_matter, null);
            holder = new WifiViewHolder(itemView);
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return wifiList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WifiViewHolder) {
            ((WifiViewHolder) holder).bind(position);
        }
    }

    public class WifiViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        private int position;
        public WifiViewHolder(View itemView) {
            super(itemView);

            // The handler reads position only when the row is clicked, so a recycled view reports
            // whatever bind stored last.
            itemView.setOnClickListener(new ItemClickHandler());

            nameText = itemView.findViewById(R.id.tv_wifi_name);
        }

        private void bind(int position) {
            this.position = position;
            // The name bytes are decoded with the platform default charset and shown untrimmed,
            // unlike the trimmed spinner names in the dialog.
            nameText.setText(new String(wifiList.get(position).nameBytes));
        }

        private class ItemClickHandler implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemClick(position);
                }
            }
        }
    }

}
