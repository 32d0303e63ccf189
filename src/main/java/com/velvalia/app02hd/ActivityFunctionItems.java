/*
 * Shows a single-choice list of the strings passed as "FunctionItems", with the "SelectedItem" row
 * checked. Tapping a row returns its position together with the "channel" value the screen was
 * started with, then finishes at once. The back button finishes without setting a result, so the
 * caller gets Activity.RESULT_CANCELED.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

public class ActivityFunctionItems extends Activity {

    private Context context = null;
    private String[] functionItems;
    private int selectedIndex;
    private int channel;

    /**
     * Created when the field is initialized, but it reads functionItems only when the list asks
     * for rows, which happens after onCreate has filled the array.
     */
    private FunctionItemsAdapter adapter = new FunctionItemsAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.advancedsetting_items_listview);
        TextView actionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
        TextView txvTips = (TextView) findViewById(R.id.txvTips);
        findViewById(R.id.actionBarBtnBack).setOnClickListener(backClickListener);

        ListView listView = (ListView) findViewById(R.id.lvContent);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Bundle bundle = getIntent().getExtras();
        functionItems = bundle.getStringArray("FunctionItems");
        selectedIndex = bundle.getInt("SelectedItem");
        channel = bundle.getInt("channel");
        String title = bundle.getString("title");
        String tips = bundle.getString("tips");

        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
        }

        // The tips panel appears only when tips text was passed and the list has exactly three
        // items.
        if (tips != null && functionItems != null && functionItems.length == 3) {
            txvTips.setText(tips);
            findViewById(R.id.llTips).setVisibility(View.VISIBLE);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The list is refreshed so the new check is drawn before the screen closes.
            selectedIndex = position;
            adapter.notifyDataSetChanged();
            Intent intent = new Intent();
            intent.putExtra("IndexOfFunctionItems", position);
            // The channel is sent back unchanged so the caller can tell which channel this pick
            // belongs to.
            intent.putExtra("channel", channel);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private class FunctionItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return functionItems.length;
        }

        @Override
        public Object getItem(int position) {
            return functionItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.advancedsetting_items_inflater_view, null);
            }

            TextView info = (TextView) convertView.findViewById(R.id.info);
            info.setText(functionItems[position]);

            // Rows without a CheckBox under that id are left without a check state.
            if (convertView.findViewById(R.id.checkstatus) instanceof CheckBox) {
                CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkstatus);
                // Set on every bind because recycled rows keep their previous check.
                cb.setChecked(position == selectedIndex);
            }

            return convertView;
        }

    }

}
